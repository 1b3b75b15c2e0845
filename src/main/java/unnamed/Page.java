package unnamed;

import java.util.Vector;

/**
 * A page of the browser: its items, title, scroll position and the selected item.
 */
public final class Page {
    /** Service icons sent with the login */
    public static IconItem[] icons;

    public String title;
    public Vector items = new Vector();
    public int id;
    /** A modal page is kept in history when left */
    public boolean modal = true;
    /** A page for the offline library */
    public boolean cacheable = false;
    public int version;
    /** 1 browser page, 2 messenger account (param is its index) */
    public byte type = 1;
    public byte param;
    public int selectedIndex = -1;
    public int scrollY = 0;
    public boolean laidOut = false;
    public int totalHeight = 0;
    /** Layout width, less the scroll bar */
    public int width = ScreenConstants.screenWidth - Images.scrollTrack.getWidth() - 2;
    public int backgroundColor = MainCanvas.backgroundColor;
    /** The "Дополнительно" menu */
    public MenuItem menu;

    public Page(String title) {
        this.title = title;
    }

    public Page(String title, byte type, byte param) {
        this.title = title;
        this.type = type;
        this.param = param;
    }

    public final void addItem(FormItem item) {
        items.addElement(item);
    }

    public final void setVersion(int version) {
        this.version = version;
    }
}
