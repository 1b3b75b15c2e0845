/*
 * Loads the screens' pictures from PNG resources into static fields, once when the class
 * initialises and again on each reload() call. Fields assigned in one chain refer to the same
 * Image. A picture that fails to load becomes a blank 1×1 image, so no field is left null. The
 * smiley array is rebuilt from two parallel tables and one numbered resource per smiley, and the
 * first smiley's height then sets the picker's row height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The pictures the screens draw, loaded from PNG resources.
 */
public final class Images {

    /** A smiley of the picker: its picture, its codes and its name */
    public static final class Smiley {
        public Image image;
        public Vector texts = new Vector();
        public String title;
    }

    /**
     * Parallel to SMILEY_TITLES: index i pairs a code, a title and the resource smiles/i.png.
     * reload() sizes the array by this table, so the titles need at least as many entries.
     */
    private static final String[] SMILEY_CODES = {":-)", ";-)", ":-(", ":-D", ":-P", ":-O", ":-*", "8-)"};
    private static final String[] SMILEY_TITLES = {"Улыбка", "Подмигивание", "Грусть", "Смех", "Язык", "Удивление", "Поцелуй", "Круто"};

    public static Image topBar, headerImage, bottomBar, footerImage, tabBar;
    public static Image itemBgNormal, itemBgSelected, rowImage, fieldImage, fieldFocusedImage;
    public static Image arrow, arrowNormal, arrowSelected, iconImage, iconRight, iconEnd;
    public static Image iconOnline, iconOffline, splash, separator, spacerImage;
    public static Image scrollTrack, scrollThumb, buttonImage, actionImage, backgroundImage;
    /** Released once the login page is shown */
    public static Image cachedImage;
    public static Smiley[] smileys;

    static {
        reload();
    }

    /**
     * Loads every picture again, as after a change of font or colour scheme.
     */
    public static void reload() {
        topBar = headerImage = load("img/topbar");
        bottomBar = footerImage = load("img/bottombar");
        tabBar = load("img/tabbar");
        itemBgNormal = rowImage = load("img/row");
        itemBgSelected = load("img/row_selected");
        fieldImage = load("img/field");
        fieldFocusedImage = load("img/field_focused");
        arrow = arrowNormal = load("img/arrow");
        arrowSelected = load("img/arrow_selected");
        iconImage = load("img/icon");
        iconRight = load("img/icon_right");
        iconEnd = load("img/icon_end");
        iconOnline = load("img/online");
        iconOffline = load("img/offline");
        splash = load("img/splash");
        separator = spacerImage = load("img/separator");
        scrollTrack = load("img/scroll_track");
        scrollThumb = load("img/scroll_thumb");
        buttonImage = load("img/button");
        actionImage = load("img/action");
        backgroundImage = load("img/background");
        smileys = new Smiley[SMILEY_CODES.length];
        for (int i = 0; i < smileys.length; i++) {
            smileys[i] = new Smiley();
            smileys[i].image = load("smiles/" + i);
            smileys[i].texts.addElement(SMILEY_CODES[i]);
            smileys[i].title = SMILEY_TITLES[i];
        }
        // The row height is the first smiley's height plus 4, so a 16 px smiley gives 20; this
        // needs at least one smiley.
        ImageGridView.rowHeight = smileys[0].image.getHeight() + 4;
    }

    private static Image load(String name) {
        try {
            // A name such as img/row becomes /img/row.png.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return Image.createImage(1, 1);
        }
    }
}
