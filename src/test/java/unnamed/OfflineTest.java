/*
 * Runs the program once with no server and nothing saved, then drives it through key presses in
 * name order, so each test starts from the screen the previous one left. The library test ends by
 * returning to the start page, where the request test finds the register entry. The exit test runs
 * last and checks that no later key is handled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.yapp.mobile.Yapp;

/** From a start without the server and nothing saved; "Выход" comes last, since it ends the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfflineTest {

    @BeforeClass
    public static void start() throws Exception {
        AppHost.startMidlet();
    }

    @Test
    public void libraryWithNothingSavedShowsItsTextPage() throws Exception {
        BrowserTest.menu(0);
        BrowserTest.title("Библиотека");
        assertTrue(BrowserTest.text(0).startsWith("Выберете часть книги"));
        // The right soft key leads back from the library to the start page.
        BrowserTest.press(ScreenConstants.rightSoftKey);
        assertTrue(AppHost.page().title.startsWith("Yapp! beta"));
    }

    @Test
    public void requestWithoutTheServerShowsTheConnectionError() throws Exception {
        BrowserTest.select(Strings.get("register"));
        BrowserTest.press(BrowserTest.FIRE);
        MessageDialog popup = BrowserTest.popup();
        assertEquals(Strings.get("connection_error"), popup.titleText.text);
        // A failed connection leaves the browser's submitted flag unset.
        assertFalse(Yapp.browser.submitted);
        BrowserTest.press('7');
        // Pressing '7' closes the error popup and leaves no popup open.
        assertEquals(0, MainCanvas.popupStack.size());
    }

    @Test
    public void withExitTheProgramEnds() throws Exception {
        BrowserTest.press(ScreenConstants.leftSoftKey, BrowserTest.UP, BrowserTest.FIRE);
        assertFalse(PacketReader.running);
        // The selection is recorded before the key, to compare after it.
        int selected = AppHost.page().selectedIndex;
        // the canvas thread has ended, so the key is never taken
        MainCanvas.instance.keyPressed(MainCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        // This is time the canvas thread would need to handle the key if it were still running.
        Thread.sleep(300);
        assertEquals(selected, AppHost.page().selectedIndex);
    }
}
