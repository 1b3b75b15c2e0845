package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import ru.yapp.mobile.Yapp;

/**
 * Bookmarks of the offline library: each record holds the id and title of a saved part, and the
 * server sends that part again when the bookmark is opened.
 */
public final class LibraryMenu {
    private static final String STORE = "B:LIBRARY";

    /**
     * Saves a bookmark of the current page (local command 5).
     */
    public LibraryMenu() {
        Page page = Yapp.browser.currentPage;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(page.id);
            out.writeUTF(page.title);
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The library submenu of the root menu.
     */
    public static MenuItem create() {
        MenuItem menu = new MenuItem("Закладки");
        menu.addChild(new MenuItem("Сохранить закладку", Connection.buildCommand((short) 5, "")));
        menu.addChild(new MenuItem("Мои закладки", Connection.buildCommand((short) 6, "")));
        return menu;
    }

    /**
     * A page listing the saved bookmarks; each opens its part (local command 7).
     */
    public static Page createPage() {
        Page page = new Page("Мои закладки");
        page.modal = false;
        for (int index = 0; ; index++) {
            byte[] record = readRecord(index);
            if (record == null) {
                break;
            }
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                short pageId = (short) in.readInt();
                page.addItem(new SelectableTextItem(in.readUTF(), Connection.buildCommand((short) 7, "[i:7][s:" + pageId + "][i:" + index + "][b:0]")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return page;
    }

    /**
     * The bookmark at the index, in the order saved; null past the last.
     */
    public static byte[] readRecord(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] record = null;
            int found = 0;
            for (int id = 1; id < store.getNextRecordID(); id++) {
                try {
                    byte[] bytes = store.getRecord(id);
                    if (found++ == index) {
                        record = bytes;
                        break;
                    }
                } catch (Exception deleted) {
                }
            }
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }
}
