/*
 * Provides the shared actions for a roster entry. Each static menu item carries a byte id, and
 * handleMenuAction switches on that id. Some ids act at once on the owning account. The others
 * build a dialog, register this object as its listener and make it current. When a command on that
 * dialog fires, commandAction reads the dialog's text or list selection, passes it to the abstract
 * hooks or to the roster, then returns the display to the main canvas. Subclasses supply the
 * dialogs, the group id and the rename, move, delete and request operations, and they share the
 * account and its roster session through account.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.yapp.mobile.Yapp;

public abstract class ContactActions implements CommandListener {
    public int groupId;
    public int sortIndex;
    public final ServiceAccount account;
    /**
     * commandAction compares commands by identity, so these shared instances are what tell dialogs
     * apart. deleteCommand and deleteItemCommand share a label but lead to different removeEntry
     * modes. addContactCommand and addGroupCommand also share a label.
     */
    public static final Command acceptCommand = new Command("Принять", Command.OK, 0);
    public static final Command deleteCommand = new Command("Удалить", Command.OK, 0);
    public static final Command moveCommand = new Command("Переместить", Command.OK, 0);
    public static final Command renameCommand = new Command("Переименовать", Command.OK, 0);
    public static final Command deleteItemCommand = new Command("Удалить", Command.OK, 0);
    public static final Command sendRequestCommand = new Command("Отправить запрос", Command.OK, 0);
    public static final Command addContactCommand = new Command("Добавить", Command.OK, 0);
    public static final Command addGroupCommand = new Command("Добавить", Command.OK, 0);
    public static final Command changeStatusCommand = new Command("Изменить статус", Command.OK, 0);
    public static final Command cancelCommand = new Command("Отмена", Command.CANCEL, 0);

    /**
     * Each menu item's byte id is the case value that handleMenuAction switches on. For example,
     * moveToGroupMenu (105) opens the subclass's move list, while moveToGroupMenuAlt (107) opens
     * createGroupPicker.
     */
    public static final MenuItem renameMenu = new MenuItem((byte) 102, "Переименовать");
    public static final MenuItem infoMenu = new MenuItem((byte) 103, "Информация");
    public static final MenuItem historyMenu = new MenuItem((byte) 118, "История сообщений");
    public static final MenuItem deleteMenu = new MenuItem((byte) 104, "Удалить");
    public static final MenuItem moveToGroupMenu = new MenuItem((byte) 105, "Переместить в группу");
    public static final MenuItem moveToGroupMenuAlt = new MenuItem((byte) 107, "Переместить в группу");
    public static final MenuItem userMenu = new MenuItem((byte) 108, "Пользователя");
    public static final MenuItem groupMenu = new MenuItem((byte) 109, "Группу");
    public static final MenuItem clearMenu = new MenuItem((byte) 106, "Очистить");

    public static final MenuItem attachMenu = new MenuItem((byte) 119, "Прикрепить");
    public static final MenuItem detachMenu = new MenuItem((byte) 120, "Открепить");
    public static final MenuItem clearMessagesMenu = new MenuItem((byte) 121, "Очистить сообщения");
    public static final MenuItem quoteMenu = new MenuItem((byte) 122, "Цитировать");

    public static final MenuItem writeMenu = new MenuItem((byte) 101, "Написать");
    /**
     * Same label as writeMenu, but id 123 switches the account to this entry's chat screen instead
     * of calling writeMessage.
     */
    public static final MenuItem openChatMenu = new MenuItem((byte) 123, "Написать");
    /**
     * Unlike the items around it, this one carries a command built by Connection.buildCommand
     * rather than a byte id.
     */
    public static final MenuItem mainMenu = new MenuItem(Strings.get("main_menu"), Connection.buildCommand((short) 8, ""));
    public static final MenuItem myStatusMenu = new MenuItem((byte) 124, "Мой статус");

    public abstract int compareOrder(final ContactActions other);

    public abstract boolean matches(final ContactActions other);

    public ContactActions(final ServiceAccount account) {
        this.account = account;
    }

    /**
     * The roster for this entry is the account's session, and all group lookups and add requests
     * below go through it.
     */
    public final ContactScreen getRoster() {
        return account.session;
    }

    public abstract MenuItem buildActionMenu();

    public abstract MessageListScreen getChatScreen();

    public abstract void writeMessage();

    public abstract boolean isShown();

    public abstract Displayable createRenameBox();

    public abstract Displayable createMoveToGroupList();

    public abstract Displayable createDeleteDialog();

    /**
     * Builds a confirmation alert that names the entry's group. It returns null when the roster
     * has no group with that id, and handleMenuAction then shows nothing. Confirming fires
     * deleteCommand, which commandAction turns into removeEntry(-1, 0).
     */
    public final Displayable createDeleteGroupAlert() {
        final int groupId = this.getGroupId();
        final ContactScreen roster = getRoster();
        final GroupRecord groupRecord;
        if ((groupRecord = roster.findGroup(groupId)) == null) {
            return null;
        }

        final Alert alert = new Alert(new StringBuffer().append("Удалить всех пользователей из группы ").append(groupRecord.name).append("?").toString());
        alert.addCommand(ContactActions.cancelCommand);
        alert.addCommand(ContactActions.deleteCommand);
        return alert;
    }

    public abstract int getGroupId();

    public abstract Displayable createInfoBox();

    /**
     * The box accepts at most 50 characters and is numeric-only when the account reports that a
     * uin is required. Confirming fires addContactCommand, which sends the text together with this
     * entry's group id.
     */
    public final Displayable createUserIdBox() {
        final TextBox textBox;
        (textBox = new TextBox("Идентификатор пользователя ", "", 50, ServiceAccount.isUinRequired() ? TextField.NUMERIC : TextField.NON_PREDICTIVE)).addCommand(ContactActions.cancelCommand);
        textBox.addCommand(ContactActions.addContactCommand);
        return textBox;
    }

    /**
     * Static because it uses no entry state. The group name is capped at 25 characters and any
     * input is allowed.
     */
    public static Displayable createNewGroupBox() {
        final TextBox textBox;
        (textBox = new TextBox("Название новой группы ", "", 25, TextField.ANY)).addCommand(ContactActions.cancelCommand);
        textBox.addCommand(ContactActions.addGroupCommand);
        return textBox;
    }

    public abstract Displayable createHistoryBox();

    /**
     * Ids 101 and 119 to 123 act immediately, and the other handled ids build a screen. An id with
     * no case, or a builder that returns null, leaves the display unchanged. For example, 106
     * calls createDeleteGroupAlert, which returns null for an unknown group, so nothing is shown.
     */
    public final void handleMenuAction(final int type) {
        Displayable displayable = null;
        switch (type) {
            case 104: {
                displayable = createDeleteDialog();
                break;
            }
            case 103: {
                displayable = createInfoBox();
                break;
            }
            case 101: {
                writeMessage();
                break;
            }
            case 102: {
                displayable = createRenameBox();
                break;
            }
            case 105: {
                displayable = createMoveToGroupList();
                break;
            }
            case 106: {
                displayable = createDeleteGroupAlert();
                break;
            }
            case 107: {
                displayable = createGroupPicker();
                break;
            }
            case 108: {
                displayable = createUserIdBox();
                break;
            }
            case 109: {
                displayable = createNewGroupBox();
                break;
            }
            case 118: {
                displayable = createHistoryBox();
                break;
            }
            case 119: {
                // Attach and detach register or remove this entry itself with the account. The
                // chat menu offers one or the other, depending on whether the account already
                // contains the contact.
                account.addContact(this);
                break;
            }
            case 120: {
                account.removeContact(this);
                break;
            }
            case 121: {
                // Clears the account's current handler, not necessarily this entry's chat.
                account.handler.clear();
                break;
            }
            case 122: {
                final MessageListScreen chatScreen;
                if ((chatScreen = getChatScreen()) != null) {
                    // Forwards a '5' key press to the chat, which opens the input box prefilled
                    // with the selected message's text. Without a chat screen nothing happens.
                    chatScreen.onKeyAction(53, 0);
                }
                break;
            }
            case 123: {
                account.setHandler(getChatScreen());
                break;
            }
            case 124: {
                displayable = createStatusList();
                break;
            }
        }
        if (displayable != null) {
            // Registering this object as the listener routes the dialog's commands back to
            // commandAction.
            displayable.setCommandListener(this);
            Yapp.display.setCurrent(displayable);
        }
    }

    /**
     * Offers every status name as an implicit list. Choosing changeStatusCommand sends the
     * selected index as the new status byte.
     */
    public final Displayable createStatusList() {
        final String[] statusNames = ServiceAccount.getStatusNames();
        // It preselects the current status, so the list order must
        // match the status codes.
        List list = new List("Укажите новый статус", List.IMPLICIT, statusNames, null);
        list.setSelectedIndex(account.status, true);

        list.addCommand(ContactActions.cancelCommand);
        list.addCommand(ContactActions.changeStatusCommand);
        return list;
    }

    public abstract Displayable createGroupPicker();

    /**
     * Every command, cancel included, ends by returning to the main canvas when it exists. Cancel
     * matches no branch, so it only closes the dialog. An exception in any branch, such as a
     * ClassCastException when the displayable is not the expected TextBox or List, is printed and
     * swallowed, so the screen still switches back.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        try {
            if (command == ContactActions.renameCommand) {
                final String newName = ((TextBox) displayable).getString();
                // The name is applied before the local display name is updated. If applyName
                // throws, setDisplayName is skipped.
                applyName(newName);
                setDisplayName(newName);
            } else if (command == ContactActions.sendRequestCommand) {
                // The list index is taken as a position in the roster's group order, so the list
                // shown must present groups in that same order.
                sendRequestTo(getRoster().getGroupAt(((List) displayable).getSelectedIndex()).id);
            } else if (command == ContactActions.addContactCommand) {
                getRoster().sendAddUser(((TextBox) displayable).getString(), getGroupId());
            } else if (command == ContactActions.addGroupCommand) {
                getRoster().sendAddGroup(((TextBox) displayable).getString());
            } else if (command == ContactActions.deleteCommand) {
                // Both delete commands pass -1 as the group id. They differ only in the mode byte:
                // 0 for the group alert's confirmation, 1 for deleteItemCommand.
                removeEntry(-1, (byte) 0);
            } else if (command == ContactActions.deleteItemCommand) {
                removeEntry(-1, (byte) 1);
            } else if (command == ContactActions.moveCommand) {
                moveToGroup(getRoster().getGroupAt(((List) displayable).getSelectedIndex()).id);
            } else if (command == ContactActions.changeStatusCommand) {
                // The selected index is cast to a byte and used directly as the status code, which
                // relies on createStatusList's order.
                account.sendStatus((byte) ((List) displayable).getSelectedIndex());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MainCanvas.instance != null) {
            Yapp.display.setCurrent(MainCanvas.instance);
        }
    }

    public abstract void setDisplayName(final String name);

    public abstract void sendRequestTo(final int groupId);

    public abstract void moveToGroup(final int groupId);

    public abstract void removeEntry(final int groupId, final byte mode);

    public abstract void applyName(final String name);

    public abstract String getDisplayName();

    public abstract void activate();

    public abstract boolean isOffline();
}
