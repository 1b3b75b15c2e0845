/*
 * This test drives the settings page through AppHost key presses. It checks that each setting
 * takes effect at once, then restarts the midlet and checks that the values come back from
 * Storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

import ru.yapp.mobile.Yapp;

public class SettingsTest {

    /** Selects the settings page item at the index and presses FIRE on it. */
    private static void fire(int index) throws Exception {
        // The selection is set directly instead of being stepped with DOWN presses.
        AppHost.page().selectedIndex = index;
        // The key code comes from the canvas's own mapping of FIRE.
        AppHost.press(MainCanvas.instance.getKeyCode(Canvas.FIRE));
    }

    private static String label(int index) {
        return ((FormItem) AppHost.page().items.elementAt(index)).text;
    }

    @Test
    public void settingsChangeAtOnceAndSurviveARestart() throws Exception {
        AppHost.startMidlet();
        // root menu "Настройки": left soft key, two down, FIRE
        AppHost.press(ScreenConstants.leftSoftKey);
        for (int i = 0; i < 2; i++) {
            AppHost.press(MainCanvas.instance.getKeyCode(Canvas.DOWN));
        }
        AppHost.press(MainCanvas.instance.getKeyCode(Canvas.FIRE));
        assertEquals("Настройки", AppHost.page().title);

        ((FormItem) AppHost.page().items.elementAt(1)).value = TextRenderer.LARGE;
        fire(2);
        assertEquals(6, TextRenderer.fontSize);
        assertEquals(Font.SIZE_LARGE, ((TextItem) AppHost.page().items.elementAt(0)).font.getSize());

        ((FormItem) AppHost.page().items.elementAt(4)).value = ColorSchemes.getNames()[1];
        fire(5);
        assertEquals(1, ScreenConstants.colorScheme);
        assertEquals(MainCanvas.backgroundColor, AppHost.page().backgroundColor);
        // The scheme change must alter the background colour itself, not just the scheme index.
        assertFalse(MainCanvas.backgroundColor == 0xF5FDFF);

        fire(7);
        assertTrue(Backlight.lightOn);
        // Item 6 is the label of the toggle fired at item 7. The same pairing, label at the fired
        // index minus one, holds for the checks below.
        assertTrue(label(6).endsWith(Strings.get("on")));
        ((FormItem) AppHost.page().items.elementAt(9)).value = "40%";
        fire(10);
        assertEquals(40, Backlight.getLevel());

        fire(13);
        assertEquals("Звук: Выключен", label(12));
        fire(15);
        assertEquals("Вибрация: Выключена", label(14));
        fire(18);
        assertTrue(ServiceAccount.isHideOffline());
        assertEquals("Скрывать offline контакты: Включено", label(17));

        // "Выход" and a new start read the settings back from Storage
        Yapp midlet = Yapp.yapp;
        // These fields are reset to the opposite of what the test set, so the asserts after the
        // restart can only pass if the values are read back from Storage.
        Yapp.yapp = null;
        TextRenderer.fontSize = 0;
        Backlight.lightOn = false;
        ScreenConstants.soundOn = true;
        ScreenConstants.vibroOn = true;
        // startApp is not public, so it is called through reflection with access forced.
        Method startApp = Yapp.class.getDeclaredMethod("startApp");
        startApp.setAccessible(true);
        startApp.invoke(midlet);
        assertEquals(6, TextRenderer.fontSize);
        assertTrue(Backlight.lightOn);
        assertFalse(ScreenConstants.soundOn);
        assertFalse(ScreenConstants.vibroOn);
        // Hide-offline is stored as the short 1.
        assertEquals(1, Storage.readShort("S:MESSENGER-HIDEOFFLINE"));
    }
}
