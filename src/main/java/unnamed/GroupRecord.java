package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A group of the roster. In the grouped view its row is followed by its entries while it is
 * expanded; FIRE on the row expands or collapses it.
 */
public final class GroupRecord extends ContactActions {
    /** Group id of "Не в списке": it exists only on the phone, so nothing about it is sent */
    private static final int NOT_IN_LIST = 999999999;
    private static final Command backCommand = new Command("Назад", Command.BACK, 0);

    public final int id;
    public String name;
    /** The entries of the group, sorted; the flat view keeps its entries in its own list */
    public final ContactList contacts;
    public boolean expanded = true;

    public GroupRecord(ServiceAccount account, int id, String name, int capacity) {
        super(account);
        this.id = id;
        this.name = name;
        this.contacts = new ContactList(capacity, true);
    }

    /**
     * Puts the entry into this group of the account's current roster: the grouped view files it
     * here, the flat view in its one list.
     */
    public final void add(Contact contact) {
        contact.groupId = this.id;
        this.getRoster().addEntry(contact);
    }

    public final int getOnlineCount() {
        int count = 0;
        for (int i = 0; i < this.contacts.size(); i++) {
            if (!((Contact) this.contacts.elementAt(i)).isOffline()) {
                count++;
            }
        }
        return count;
    }

    /**
     * By name, ignoring case; groups sort before entries.
     */
    public final int compareOrder(ContactActions other) {
        if (!(other instanceof GroupRecord)) {
            return -1;
        }
        return this.name.toLowerCase().compareTo(((GroupRecord) other).name.toLowerCase());
    }

    public final boolean matches(ContactActions other) {
        return other instanceof GroupRecord && ((GroupRecord) other).id == this.id;
    }

    /**
     * Information, rename for a group the server lists, delete, "Очистить" (delete the group's
     * users), then the add submenu, own status and the main menu.
     */
    public final MenuItem buildActionMenu() {
        MenuItem menu = new MenuItem("Меню");
        menu.addChild(ContactActions.infoMenu);
        if (this.id != NOT_IN_LIST) {
            menu.addChild(ContactActions.renameMenu);
        }
        menu.addChild(ContactActions.deleteMenu);
        menu.addChild(ContactActions.clearMenu);

        MenuItem addMenu = new MenuItem("Добавить");
        addMenu.addChild(ContactActions.userMenu);
        addMenu.addChild(ContactActions.groupMenu);
        menu.addChild(addMenu);

        menu.addChild(ContactActions.myStatusMenu);
        menu.addChild(ContactActions.mainMenu);
        return menu;
    }

    /**
     * A group has no chat.
     */
    public final MessageListScreen getChatScreen() {
        return null;
    }

    /**
     * A group has no chat, so there is nothing to write to.
     */
    public final void writeMessage() {
    }

    /**
     * A group row is always shown.
     */
    public final boolean isShown() {
        return true;
    }

    public final Displayable createRenameBox() {
        TextBox textBox = new TextBox("Новое название группы", this.name, Math.max(25, this.name.length()), TextField.ANY);
        textBox.addCommand(ContactActions.cancelCommand);
        textBox.addCommand(ContactActions.renameCommand);
        return textBox;
    }

    /**
     * Groups are not moved; null opens nothing.
     */
    public final Displayable createMoveToGroupList() {
        return null;
    }

    /**
     * Deletes the group together with its users.
     */
    public final Displayable createDeleteDialog() {
        Alert alert = new Alert("Удаление", "Удалить группу " + this.name + " и всех пользователей в ней?", null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(ContactActions.cancelCommand);
        alert.addCommand(ContactActions.deleteItemCommand);
        return alert;
    }

    public final int getGroupId() {
        return this.id;
    }

    public final Displayable createInfoBox() {
        Form form = new Form("Информация");
        form.append(new StringItem("Группа: ", this.name));
        form.append(new StringItem("Пользователей: ", Integer.toString(this.contacts.size())));
        form.append(new StringItem("В сети: ", Integer.toString(this.getOnlineCount())));
        form.addCommand(backCommand);
        return form;
    }

    /**
     * A group has no history; null opens nothing.
     */
    public final Displayable createHistoryBox() {
        return null;
    }

    /**
     * Requests are sent for entries only; null opens nothing.
     */
    public final Displayable createGroupPicker() {
        return null;
    }

    public final void setDisplayName(String name) {
        this.name = name;
    }

    /**
     * Requests are sent for entries only.
     */
    public final void sendRequestTo(int groupId) {
    }

    /**
     * Groups are not moved.
     */
    public final void moveToGroup(int groupId) {
    }

    /**
     * Packet 152 for this group (a negative groupId) or the given one. whole 1 (the delete
     * dialog) deletes the group and its users, wire mode 0; whole 0 ("Очистить") only its users,
     * wire mode 1. "Не в списке" is cleared on the phone alone.
     */
    public final void removeEntry(int groupId, byte whole) {
        int target = groupId < 0 ? this.id : groupId;
        int mode = whole == 1 ? 0 : 1;
        if (target == NOT_IN_LIST) {
            this.getRoster().removeGroup(target, mode);
            return;
        }

        OutPacket packet = this.account.createPacket((short) 152);
        packet.writeInt(target);
        packet.writeInt(mode);
        Connection.send(packet);
    }

    /**
     * Packet 151: the group id and the new name.
     */
    public final void applyName(String name) {
        OutPacket packet = this.account.createPacket((short) 151);
        packet.writeInt(this.id);
        packet.writeString(name);
        Connection.send(packet);
    }

    public final String getDisplayName() {
        return this.name;
    }

    /**
     * FIRE on the group row expands or collapses it.
     */
    public final void activate() {
        this.expanded = !this.expanded;
    }

    /**
     * A group is never a chat partner, so the flat wrapper carries no group row over.
     */
    public final boolean isOffline() {
        return true;
    }
}
