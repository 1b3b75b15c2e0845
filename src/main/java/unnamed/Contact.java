package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A roster entry: a uin, the name shown for it, its status and, in ContactActions.groupId, the id
 * of its group. Its chat is made on first use.
 */
public class Contact extends ContactActions {
    /**
     * Indexed by status code. The status list of ContactActions.createStatusList shows them in
     * this order, so an index is also the code sent.
     */
    public static final String[] statusNames = {
            "Offline", "Online", "Отошел", "Недоступен", "Занят", "Не беспокоить", "Свободен для чата",
            "Невидимый", "Злой", "Депрессия", "Дома", "На работе", "Обедаю", "Не в списке"};

    /** Group id of "Не в списке", the group of entries the server does not list */
    private static final int NOT_IN_LIST = 999999999;
    /** No key sends this code, so onKeyAction acts on the game action alone */
    private static final int NO_KEY = Integer.MIN_VALUE;
    private static final Command backCommand = new Command("Назад", Command.BACK, 0);

    /** Numbers the entries as they are made; the number breaks ties between equal names */
    private static int created = 0;

    public final String uin;
    public String name;
    public byte status;
    /**
     * This entry's chat. MessengerRoster points a copy made for its view at the chat of the entry
     * it copies, so both show the same conversation.
     */
    public MessageListScreen chatScreen;
    /** Messages received and sent, for the history box; clearing the chat keeps them */
    private final Vector log = new Vector();

    public Contact(ServiceAccount account, String uin, String name, int groupId, byte status) {
        super(account);
        this.uin = uin;
        this.name = name;
        this.groupId = groupId;
        this.status = status;
        this.sortIndex = ++created;
    }

    public final MessageListScreen getChatScreen() {
        if (this.chatScreen == null) {
            this.chatScreen = new MessageListScreen(this);
        }
        return this.chatScreen;
    }

    public final int getUnreadCount() {
        return this.chatScreen == null ? 0 : this.chatScreen.unreadCount;
    }

    public final void addMessage(Message message) {
        this.log.addElement(message);
        this.getChatScreen().addMessage(message);
    }

    /**
     * 0 for online, free for chat and invisible, 1 for the away-like statuses, 2 for offline and 3
     * for "Не в списке": a lower rank sorts first.
     */
    public final int getRank() {
        switch (this.status) {
            case 1:
            case 6:
            case 7:
                return 0;
            case 0:
                return 2;
            case 13:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * By name, ignoring case; equal names keep the order the entries were made in. Entries sort
     * after anything that is not an entry.
     */
    public int compareTo(ContactActions other) {
        if (!(other instanceof Contact)) {
            return 1;
        }

        Contact contact = (Contact) other;
        int rv = this.name.toLowerCase().compareTo(contact.name.toLowerCase());
        if (rv != 0) {
            return rv;
        }
        return this.sortIndex - contact.sortIndex;
    }

    public final int compareOrder(ContactActions other) {
        return this.compareTo(other);
    }

    public final boolean matches(ContactActions other) {
        return other instanceof Contact && this.uin.equals(((Contact) other).uin);
    }

    public final Image getIcon() {
        return this.account.getStatusIcon(this.status);
    }

    public final boolean isOffline() {
        return this.status == 0;
    }

    /**
     * Whether the entry takes a row: with hide-offline on, an offline entry without unread
     * messages does not (the same test as ContactScreen.paintEntries).
     */
    public final boolean isShown() {
        return !ServiceAccount.isHideOffline() || this.status != 0 || this.getUnreadCount() != 0;
    }

    /**
     * An entry the server does not list (status 13) is offered "Переместить в группу" as a request
     * to add it to a group instead of renaming and moving.
     */
    public final MenuItem buildActionMenu() {
        MenuItem menu = new MenuItem("Меню");
        menu.addChild(ContactActions.writeMenu);
        menu.addChild(ContactActions.infoMenu);
        menu.addChild(ContactActions.historyMenu);
        if (this.status == 13) {
            menu.addChild(ContactActions.moveToGroupMenuAlt);
        } else {
            menu.addChild(ContactActions.renameMenu);
            menu.addChild(ContactActions.moveToGroupMenu);
        }
        menu.addChild(ContactActions.deleteMenu);
        if (this.account.containsContact(this)) {
            menu.addChild(ContactActions.detachMenu);
        } else {
            menu.addChild(ContactActions.attachMenu);
        }

        MenuItem addMenu = new MenuItem("Добавить");
        addMenu.addChild(ContactActions.userMenu);
        addMenu.addChild(ContactActions.groupMenu);
        menu.addChild(addMenu);

        menu.addChild(ContactActions.myStatusMenu);
        menu.addChild(ContactActions.mainMenu);
        return menu;
    }

    /**
     * Opens the chat and its input box, as FIRE does inside the chat.
     */
    public final void writeMessage() {
        MessageListScreen chat = this.getChatScreen();
        this.account.setHandler(chat);
        chat.onKeyAction(NO_KEY, 8);
    }

    /**
     * Packet 104: the uin and the text with "\r\n" line breaks.
     */
    public final void send(String text) throws IOException {
        String plain = MessageCodec.encode(text);
        StringBuffer wire = new StringBuffer(plain.length() + 8);
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (c == '\n') {
                wire.append('\r');
            }
            wire.append(c);
        }

        OutPacket packet = this.account.createPacket((short) 104);
        packet.writeString(this.uin);
        packet.writeString(wire.toString());
        Connection.send(packet);
        this.log.addElement(new Message(plain, true, false, true, System.currentTimeMillis(), true));
    }

    public final Displayable createRenameBox() {
        TextBox textBox = new TextBox("Новое имя", this.name, Math.max(50, this.name.length()), TextField.ANY);
        textBox.addCommand(ContactActions.cancelCommand);
        textBox.addCommand(ContactActions.renameCommand);
        return textBox;
    }

    public final Displayable createMoveToGroupList() {
        return this.createGroupList("Переместить в группу", ContactActions.moveCommand);
    }

    public final Displayable createGroupPicker() {
        return this.createGroupList("Отправить запрос в группу", ContactActions.sendRequestCommand);
    }

    /**
     * The groups in getGroupAt order, so the selected index is the one commandAction looks up, with
     * this entry's group preselected. Choosing a group runs the command at once. No groups gives a
     * popup and null.
     */
    private Displayable createGroupList(String title, Command command) {
        ContactScreen roster = this.getRoster();
        Vector names = new Vector();
        int selected = -1;
        GroupRecord groupRecord;
        while ((groupRecord = roster.getGroupAt(names.size())) != null) {
            if (groupRecord.id == this.groupId) {
                selected = names.size();
            }
            names.addElement(groupRecord.name);
        }

        if (names.size() == 0) {
            MainCanvas.pushPopup("Ошибка", "Нет ни одной группы");
            return null;
        }

        String[] items = new String[names.size()];
        names.copyInto(items);
        List list = new List(title, List.IMPLICIT, items, null);
        if (selected >= 0) {
            list.setSelectedIndex(selected, true);
        }
        list.addCommand(ContactActions.cancelCommand);
        list.addCommand(command);
        list.setSelectCommand(command);
        return list;
    }

    public final Displayable createDeleteDialog() {
        Alert alert = new Alert("Удаление", "Удалить пользователя " + this.name + "?", null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(ContactActions.cancelCommand);
        alert.addCommand(ContactActions.deleteItemCommand);
        return alert;
    }

    public final int getGroupId() {
        return this.groupId;
    }

    public final Displayable createInfoBox() {
        Form form = new Form("Информация");
        form.append(new StringItem("Номер: ", this.uin));
        form.append(new StringItem("Имя: ", this.name));
        form.append(new StringItem("Статус: ", Contact.statusNames[this.status]));
        GroupRecord groupRecord = this.getRoster().findGroup(this.groupId);
        if (groupRecord != null) {
            form.append(new StringItem("Группа: ", groupRecord.name));
        }
        form.addCommand(backCommand);
        return form;
    }

    /**
     * Every message received and sent in this session, oldest first.
     */
    public final Displayable createHistoryBox() {
        Form form = new Form("История: " + this.name);
        if (this.log.size() == 0) {
            form.append("Сообщений нет");
        }
        for (int i = 0; i < this.log.size(); i++) {
            Message message = (Message) this.log.elementAt(i);
            String label = (message.own ? "Я" : this.name) + " (" + message.getTimeText() + "):\n";
            form.append(new StringItem(label, message.getText() + "\n"));
        }
        form.addCommand(backCommand);
        return form;
    }

    public final void setDisplayName(String name) {
        this.name = name;
    }

    /**
     * Packet 105 with this uin and the chosen group: a request to add the entry to the list.
     */
    public final void sendRequestTo(int groupId) {
        this.getRoster().sendAddUser(this.uin, groupId);
    }

    /**
     * Packet 109: the uin and the new group id.
     */
    public final void moveToGroup(int groupId) {
        OutPacket packet = this.account.createPacket((short) 109);
        packet.writeString(this.uin);
        packet.writeInt(groupId);
        Connection.send(packet);
    }

    /**
     * Packet 111 with the uin; both arguments concern groups and are not used here. An entry the
     * server does not list (status 13) is only dropped from the roster.
     */
    public final void removeEntry(int groupId, byte mode) {
        if (this.status == 13 || this.groupId == NOT_IN_LIST) {
            this.getRoster().removeEntry(this.uin);
            return;
        }

        OutPacket packet = this.account.createPacket((short) 111);
        packet.writeString(this.uin);
        Connection.send(packet);
    }

    /**
     * Packet 108: the uin and the new name.
     */
    public final void applyName(String name) {
        OutPacket packet = this.account.createPacket((short) 108);
        packet.writeString(this.uin);
        packet.writeString(name);
        Connection.send(packet);
    }

    public final String getDisplayName() {
        return this.name;
    }

    /**
     * FIRE on the entry opens its chat.
     */
    public final void activate() {
        this.account.setHandler(this.getChatScreen());
    }
}
