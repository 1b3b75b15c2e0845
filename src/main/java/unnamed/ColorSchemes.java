package unnamed;

import ru.yapp.mobile.Yapp;

/**
 * Colour schemes: each row holds the background, text, menu background, menu text, selection
 * background, current tab label and other tab label colours.
 */
public final class ColorSchemes {
    private static final String[] names = {"Светлая", "Серая", "Зелёная"};
    private static final int[][] schemes = {
        {0xF5FDFF, 0x3C3C3C, 0xFFFFFF, 0x3C3C3C, 0xECF7FF, 0xC90000, 0x3C3C3C},
        {0xEEEEEE, 0x202020, 0xFFFFFF, 0x202020, 0xDDDDDD, 0x0050A0, 0x404040},
        {0xF0FFF0, 0x204020, 0xFFFFFF, 0x204020, 0xD8F0D8, 0x008000, 0x406040},
    };

    public static String[] getNames() {
        return names;
    }

    /**
     * Sets the colours the screens draw with; the open pages take the new background.
     */
    public static void apply(int index) {
        int[] scheme = schemes[index];
        MainCanvas.backgroundColor = scheme[0];
        TextRenderer.textColor = scheme[1];
        TextMenuItem.textColor = scheme[1];
        MenuItem.bgColor = scheme[2];
        MenuItem.textColor = scheme[3];
        MenuItem.selectBgColor = scheme[4];
        CheckBox.colorHighlight = scheme[4];
        if (Yapp.browser.currentPage != null) {
            Yapp.browser.currentPage.backgroundColor = scheme[0];
        }
        for (int i = 0; i < PageHistory.history.size(); i++) {
            ((Page) PageHistory.history.elementAt(i)).backgroundColor = scheme[0];
        }
        MainCanvas.requestRedraw();
    }

    /**
     * 69 is the current tab label colour, 70 the other tabs'.
     */
    public static int getColor(int id) {
        return schemes[ScreenConstants.colorScheme][id == 69 ? 5 : 6];
    }
}
