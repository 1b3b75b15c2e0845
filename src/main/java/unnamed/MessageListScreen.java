/*
 * Holds one contact's chat history as an ordered list of messages and drives its screen.
 * addMessage inserts messages in order and counts unread ones, the key handler scrolls or pages
 * the selection, and paint draws the visible window. Three fields carry the view state: selected
 * (the highlighted index, -1 for none), firstVisible (the top index) and scrollOffset (pixels
 * scrolled inside a tall message). ensureVisible reconciles them after each move. Text typed in a
 * MessageEditBox returns through commandAction. There it is sent through the contact, or queued
 * while the account status is 0, and a local copy is added to the history.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ru.yapp.mobile.Yapp;

public final class MessageListScreen implements CommandListener {
    /**
     * Kept sorted by Message.compareTo, and every index field refers to a position in this vector.
     */
    private final Vector messages;
    private final Contact contact;
    private int firstVisible;
    /**
     * A value of -1 means no message is selected, and selectedMessage then returns null.
     */
    private int selected = -1;

    /**
     * Pixels hidden above the top of the first visible message. They are nonzero only while
     * stepping through a message taller than one scroll step.
     */
    private int scrollOffset;
    /**
     * Counts non-service messages not yet read. addMessage raises it and a marking fetchMessage
     * lowers it.
     */
    public int unreadCount = 0;
    // Messages typed while the connection was lost; sent before the next message.
    private Vector pendingMessages = new Vector();

    public MessageListScreen(Contact contact) {
        this.contact = contact;
        messages = new Vector();
    }

    /**
     * Insertion walks back from the end past every message that compares greater, so the new
     * message lands after equal ones. Example: with three messages where only the last compares
     * greater, i stops at 1 and the message is inserted at 2.
     */
    public final void addMessage(final Message message) {
        int i;
        if (messages.size() > 0) {
            // Walk back from the end to keep the list ordered.
            for (i = messages.size() - 1;
                    i >= 0 && ((Message) messages.elementAt(i)).compareTo(message) > 0;
                    i--) {
            }
        } else {
            i = -1;
        }

        messages.insertElementAt(message, ++i);
        if (!message.service && !message.read) {
            ++unreadCount;
        }

        // The view jumps to the new message when it lands above the top, or when it is the first
        // unread, unhighlighted message while getState() is not 2. Otherwise the selection moves
        // on one only when the insert lands at most one place past it. That keeps the same message
        // selected when the insert lands before it, and follows a message added right after it.
        if (firstVisible > i || (ServiceAccount.getState() != 2 && !message.highlighted && unreadCount == 1)) {
            firstVisible = i;
            scrollOffset = 0;
            this.selected = i;
            ensureVisible();
        } else {
            if (i - this.selected <= 1) {
                ++this.selected;
                ensureVisible();
            }

        }
    }

    /**
     * With mark true, an unread non-service message is marked read and unreadCount drops. The
     * layout methods pass false, so measuring never marks anything read.
     */
    private Message fetchMessage(final int index, boolean mark) {
        final Message message = (Message) messages.elementAt(index);
        if (!message.service && !message.read && mark) {
            message.read = true;
            --unreadCount;
        }

        return message;
    }

    public final void clear() {
        unreadCount = 0;
        messages.removeAllElements();
        // Nothing is selected or scrolled in an empty history.
        selected = -1;
        firstVisible = 0;
        scrollOffset = 0;
    }

    /**
     * Only the edit box's OK and smiley commands do anything; every path ends on the main canvas.
     * Empty or whitespace-only text is dropped, and tildes become hyphens before the text is sent,
     * queued or stored.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        final MessageEditBox messageEditBox = (MessageEditBox) displayable;
        if (command == messageEditBox.okCommand) {
            final String text;
            if ((text = messageEditBox.getString()) != null && text.length() > 0) {
                if (text.trim().length() > 0) {
                    final String replace = text.replace('~', '-');

                    try {
                        // Status 0 is treated as disconnected: the text is queued, and a popup
                        // says it will go out on reconnect.
                        if (contact.account.status == 0) {
                            final StringBuffer sb = new StringBuffer();
                            sb.append("Соединение с ");
                            sb.append(contact.account.getServiceName());

                            sb.append(" потеряно. Сообщение будет отправлено при повторном подключении.");
                            MainCanvas.pushPopup("Ошибка", sb.toString());
                            pendingMessages.addElement(replace);
                        } else {
                            // Each queued text leaves the queue once it is sent, so a failure
                            // part way does not send the earlier ones twice.
                            while (pendingMessages.size() > 0) {
                                contact.send((String) pendingMessages.elementAt(0));
                                pendingMessages.removeElementAt(0);
                            }
                            contact.send(replace);
                        }

                        // The local copy is added whether the text was sent or queued.
                        addMessage(new Message(MessageCodec.encode(replace), true, false, true, System.currentTimeMillis(), true));
                    }

                    catch (IOException ex) {
                        ex.printStackTrace();
                        // A text that could not be sent is queued and shown like one typed while
                        // the connection is lost.
                        pendingMessages.addElement(replace);
                        addMessage(new Message(MessageCodec.encode(replace), true, false, true, System.currentTimeMillis(), true));
                        MainCanvas.pushPopup(Strings.get("connection_error"), ex.toString());
                    }
                }
            }
        } else if (command == messageEditBox.smilesCommand) {
            // Puts an image grid bound to this edit box over the main canvas, which becomes
            // current below.
            MainCanvas.overlay = new ImageGridView(messageEditBox);
        }

        Yapp.display.setCurrent(MainCanvas.instance);
    }

    /**
     * Key codes 48 to 57 are the digit keys '0' to '9'. Game
     * actions 1, 2, 5, 6 and 8 are up, left, right, down and fire.
     */
    public final void onKeyAction(final int keyCode, final int gameAction) {
        Displayable displayable = null;
        // Soft keys are checked before the digit switch. Left builds this chat's menu and shows it
        // as the browser's root menu. Right clears the account's handler, which leaves the chat.
        if (keyCode == ScreenConstants.leftSoftKey) {
            MainCanvas.rootMenu = createMenu();
            Yapp.browser.menuVisible = true;
            return;
        }
        if (keyCode == ScreenConstants.rightSoftKey) {
            contact.account.setHandler(null);
            return;
        }
        switch (keyCode) {
            case 48: {
                Yapp.browser.toggleHeader();
                break;
            }
            case 50: {
                final ServiceAccount service = contact.account;
                final ContactScreen session = service.session;
                // Keys '2' and '8' move the roster selection (true for '2', false for '8') and
                // switch straight to the chat of the entry under the cursor. Keys '3' and '9'
                // switch only when cycleNext reports success.
                service.moveSelection(true);
                service.setHandler((session.getCursorNode()).getChatScreen());
                break;
            }
            case 51: {
                final ServiceAccount service = contact.account;
                final ContactScreen session = service.session;
                if (session.cycleNext(true)) {
                    service.setHandler((session.getCursorNode()).getChatScreen());
                }
                break;
            }
            case 52: {
                pageUp();
                break;
            }
            case 53: {
                // Key '5' opens the input box filled with the selected message's text, which is
                // how quoting works; with no message selected it opens empty.
                displayable = createInputBox(selectedMessage() == null ? null : selectedMessage().getText());
                break;
            }
            case 54: {
                pageDown();
                break;
            }
            case 56: {
                final ServiceAccount service = contact.account;
                final ContactScreen session = service.session;
                service.moveSelection(false);
                service.setHandler((session.getCursorNode()).getChatScreen());
                break;
            }
            case 57: {
                final ServiceAccount service = contact.account;
                final ContactScreen session = service.session;
                if (session.cycleNext(false)) {
                    service.setHandler((session.getCursorNode()).getChatScreen());
                }
                break;
            }
            default: {
                // Keys that are not handled digits fall back to game actions.
                switch (gameAction) {
                    case 1: {
                        scrollUp();
                        break;
                    }
                    case 2: {
                        pageUp();
                        break;
                    }
                    case 5: {
                        pageDown();
                        break;
                    }
                    case 6: {
                        scrollDown();
                        break;
                    }
                    case 8: {
                        displayable = createInputBox(null);
                        break;
                    }
                }
                break;
            }
        }
        if (displayable != null) {
            displayable.setCommandListener(this);
            // The edit box already made itself current; showing it again takes the key input
            // from its text in MicroEmulator.
            if (Yapp.display.getCurrent() != displayable) {
                Yapp.display.setCurrent(displayable);
            }
        }
    }

    /**
     * When the selection is below the top, the first press only jumps it to the top. A further
     * press walks back one message at a time, spending the view height below the header row.
     * Example: view 200, header row 20, messages 60 high: free goes 180, 120, 60, 0, -60, so the
     * selection moves up four.
     */
    private void pageUp() {
        if (selected <= firstVisible) {
            if (selected > 0) {
                int free = Yapp.browser.computeViewHeight() - contact.account.itemHeight;
                do {
                    --selected;
                    free -= selectedMessage().getHeight();
                } while (free >= 0 && selected > 0);

                ensureVisible();
            }

        } else {
            selected = firstVisible;
        }
    }

    /**
     * Mirrors pageUp. First the selection jumps to the last message that fully fits. From there it
     * walks forward, subtracting each height before stepping past it, and ensureVisible clamps a
     * selection that runs past the end to the last message.
     */
    private void pageDown() {
        // An empty chat has no message to page to.
        if (messages.size() == 0) {
            return;
        }
        final int lastFull = -1 + lastVisibleIndex();
        if (selected < lastFull) {
            selected = lastFull;
            return;
        }
        if (selected < messages.size()) {
            int free = Yapp.browser.computeViewHeight() - contact.account.itemHeight;
            do {
                free -= selectedMessage().getHeight();
                ++selected;
            } while (free >= 0 && selected < messages.size());

            ensureVisible();
        }

    }

    /**
     * Returns the index of the first message from firstVisible that does not fully fit under the
     * header row, or the last index when all fit. Example: 180 pixels free and heights of 60 give
     * 120, 60, 0, -60, so it returns firstVisible + 3.
     */
    private int lastVisibleIndex() {
        int max = Yapp.browser.computeViewHeight() - contact.account.itemHeight;
        max -= firstVisibleMessage().getHeight();

        int i = firstVisible;
        while (max >= 0 && i < messages.size() - 1) {
            max -= fetchMessage(++i, false).getHeight();
        }

        return i;
    }

    /**
     * step is the view height less three text lines. While scrollOffset is positive, a press
     * scrolls inside the current message and snaps to its top when less than a step remains.
     * Otherwise the selection moves up one, wrapping from the first message (or none) to the last,
     * and a message taller than a step is entered at its bottom.
     */
    private void scrollUp() {
        final short step = (short) (Yapp.browser.computeViewHeight() - 3 * TextRenderer.getLineHeight());
        if (scrollOffset > 0) {
            if (scrollOffset < step) {
                scrollOffset = 0;
                return;
            }
            scrollOffset -= step;
        } else {
            if (selected <= 0) {
                selected = messages.size();
            }

            --selected;
            if (selectedMessage() != null && selectedMessage().getHeight() > step) {
                scrollOffset = selectedMessage().getHeight() - step;
            }

            ensureVisible();
        }
    }

    /**
     * When the selected message extends past scrollOffset plus a step, the press scrolls a step,
     * clamped to that message's height minus a step. If the selection sits below the top message,
     * it first moves on one, and wraps to 0 past the end. Otherwise the selection advances,
     * wrapping from the last message to the first, and no selection starts at the last message.
     */
    private void scrollDown() {
        final short step = (short) (Yapp.browser.computeViewHeight() - 3 * TextRenderer.getLineHeight());
        // Without a selected message the branch below picks one.
        if (selectedMessage() != null && scrollOffset + step < selectedMessage().getHeight()) {
            if (firstVisible < selected) {
                ++selected;
            }

            if (selected >= messages.size()) {
                selected = 0;
            } else {
                scrollOffset += step;
                if (scrollOffset > selectedMessage().getHeight() - step) {
                    scrollOffset = selectedMessage().getHeight() - step;
                }
            }
        } else {
            scrollOffset = 0;
            if (selected < 0) {
                selected = messages.size() - 1;
            } else {
                ++selected;
                if (selected >= messages.size()) {
                    selected = 0;
                }
            }

            // A message taller than the whole view, selected below the top, becomes the top itself
            // so that its start is shown.
            if (firstVisible < selected && selectedMessage().getHeight() > Yapp.browser.computeViewHeight()) {
                firstVisible = selected;
            }
        }

        ensureVisible();
    }

    // Moves firstVisible so that the selected message fits on screen.
    private void ensureVisible() {
        // A selection past the end is clamped to the last message, which also becomes the top. On
        // an empty list both become -1.
        if (selected >= messages.size()) {
            final int size = messages.size() - 1;
            firstVisible = size;
            selected = size;
            return;
        }

        // A selection at or above the top simply becomes the new top.
        if (selected <= firstVisible) {
            firstVisible = selected;
            return;
        }


        // Starts one past the selection because the loop decrements first, so the selected
        // message's height is subtracted first. It stops at the first message too, for a
        // firstVisible of -1 that paint has not reset yet.
        int i = selected + 1;
        // Example: 180 pixels free, selection 5, firstVisible 2, heights of 70. h goes 110, 40,
        // then -30 at i=3, so firstVisible becomes 4.
        int h = Yapp.browser.computeViewHeight() - contact.account.itemHeight;

        do {
            h -= fetchMessage(--i, false).getHeight();
        }
        while (h >= 0 && i > 0 && i != firstVisible);

        // Everything from firstVisible to the selection fits, so firstVisible stays. Otherwise the
        // view starts just after the message that overflowed, or at the selection when that
        // message alone overflows.
        if (h >= 0) {
            return;
        }

        if (i == selected) {
            firstVisible = selected;
            return;
        }

        firstVisible = i + 1;
    }

    /**
     * Draws the contact's icon, name and status as a header row, then the messages from
     * firstVisible down, shifted up by scrollOffset, until one starts below the footer. The loop
     * still visits every message to total the heights and the height above the view for the scroll
     * bar. Because it fetches with mark set, every message counts as read once painted, drawn or
     * not.
     */
    public final void paint(final Graphics graphics) {
        final ServiceAccount service = contact.account;
        final int itemY = Yapp.browser.getHeaderHeight();

        // A firstVisible of -1, which ensureVisible leaves on an empty list, is reset here before
        // drawing.
        if (firstVisible < 0) {
            firstVisible = 0;
            scrollOffset = 0;
        }

        graphics.setColor(MainCanvas.backgroundColor);
        graphics.fillRect(0, itemY, ScreenConstants.screenWidth, Yapp.browser.computeViewHeight());
        graphics.drawImage(contact.getIcon(), 2, itemY, 0);
        final int stringWidth;
        stringWidth = TextRenderer.textWidth(contact.name, TextRenderer.getFont());
        TextRenderer.drawText(graphics, 4 + service.itemWidth, itemY + service.itemHeight / 2 - TextRenderer.lineHeight(TextRenderer.getFont(true)) / 2, contact.name);
        // The status, in brackets, is drawn two pixels after the name. The name is centred on the
        // header row using the height of getFont(true), and the status using the default line
        // height.
        TextRenderer.drawText(graphics, service.itemWidth + 4 + stringWidth + 2, itemY + service.itemHeight / 2 - TextRenderer.getLineHeight() / 2, new StringBuffer(26).append(" (").append(Contact.statusNames[contact.status]).append(")").toString());

        int maxScroll = Yapp.browser.getFooterTop();
        int currentY = itemY + service.itemHeight - scrollOffset;
        // The clip keeps messages off the header row, and it is reset to the full screen before
        // the scroll bar is drawn.
        graphics.setClip(0, itemY + service.itemHeight, ScreenConstants.screenWidth, Yapp.browser.computeViewHeight());

        int firstIdx = firstVisible;
        int totalContentHeight = 0;
        int accumulatedOffset = 0;
        boolean startRendering = false;

        for (int m = 0; m < messages.size(); m++) {
            if (m == firstIdx) {
                // The scroll bar position is the total height of the messages above the view plus
                // scrollOffset.
                accumulatedOffset += scrollOffset;
                startRendering = true;
            }

            Message msg = fetchMessage(m, true);
            totalContentHeight += msg.getHeight();

            if (startRendering) {
                if (currentY > maxScroll) {
                    startRendering = false;
                } else {
                    // Message.paint returns the y where the next message starts, and the selected
                    // message is drawn highlighted.
                    currentY = msg.paint(graphics, (short) currentY, msg == selectedMessage());

                    if (!msg.read) {
                        msg.read = true;
                    }
                }
            } else if (m < firstIdx) {
                accumulatedOffset += msg.getHeight();
            }
        }

        graphics.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
        Yapp.browser.drawScrollBar(graphics, totalContentHeight, accumulatedOffset);
    }

    private Message selectedMessage() {
        if (selected >= 0 && selected < messages.size()) {
            return (Message) messages.elementAt(selected);
        }
        return null;
    }

    private Message firstVisibleMessage() {
        if (firstVisible < 0 || firstVisible >= messages.size()) {
            return null;
        }
        return (Message) messages.elementAt(firstVisible);
    }

    /**
     * While the account status is 0, it returns null after a popup, so callers show nothing.
     * Otherwise it returns a MessageEditBox that holds up to 1024 characters, is prefilled with
     * text and already has this screen as its listener.
     */
    private Displayable createInputBox(final String text) {
        if (contact.account.status == 0) {
            // If we're trying to open the input box and we're not connected, show an error.
            final StringBuffer error = new StringBuffer();
            error.append(contact.account.getServiceName());
            error.append(": пользователь не подключен к сети. Установите статус пользователя, отличный от Offline, чтобы попытаться подключиться.");

            MainCanvas.pushPopup("Ошибка", error.toString());
            return null;
        }
        final TextInputItem textInputItem = new TextInputItem("", text, (short) 1024, 0);
        final MessageEditBox messageEditBox;
        (messageEditBox = new MessageEditBox(textInputItem)).setCommandListener(this);
        return messageEditBox;
    }

    /**
     * Quote appears only when a message is selected, detach or attach depends on whether the
     * account holds the contact, and clear messages appears only for a non-empty history. The item
     * ids match cases in ContactActions.handleMenuAction.
     */
    private MenuItem createMenu() {
        final MenuItem menuItem;
        (menuItem = new MenuItem("Пажощ меню")).addChild(ContactActions.writeMenu);
        if (selectedMessage() != null) {
            menuItem.addChild(ContactActions.quoteMenu);
        }
        if (contact.account.containsContact(contact)) {
            menuItem.addChild(ContactActions.detachMenu);
        } else {
            menuItem.addChild(ContactActions.attachMenu);
        }
        menuItem.addChild(ContactActions.infoMenu);
        menuItem.addChild(ContactActions.myStatusMenu);
        if (messages.size() > 0) {
            menuItem.addChild(ContactActions.clearMessagesMenu);
        }
        return menuItem;
    }
}
