package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item of a page. Each item paints itself; a selectable one is activated by FIRE.
 */
public abstract class FormItem {
    public int posX = 0;
    public int posY = 0;
    public int width = 0;
    public int height = 0;
    public String text = "";
    public String value;
    /** The action payload: a server request or a local command */
    public byte[] data;
    /** Icon records of the page attach to the items with the same key */
    public byte key;
    public Image iconImage;

    public abstract void paint(Graphics g);

    public abstract void paintSelected(Graphics g);

    public void onKey(int keyCode, int keyVal) {
    }

    public boolean acceptsKeys() {
        return false;
    }

    public abstract boolean isSelectable();

    /**
     * FIRE on the item: hands its payload on.
     */
    public void activate() {
        if (data != null) {
            PacketDispatcher.handleMessage(data);
        }
    }

    /**
     * Writes the item's value into a submitted form; items without a value write nothing.
     */
    public void save(DataOutputStream out) throws IOException {
    }

    /**
     * Called before the item is laid out again.
     */
    public void reset() {
    }
}
