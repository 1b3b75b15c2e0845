package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.yapp.mobile.Yapp;

public class LoginTest {

    @BeforeClass
    public static void start() throws Exception {
        AppHost.startServer();
        AppHost.startMidlet();
    }

    /** Types the number and password into the login page and presses its connect button. */
    static void login(String number, String password) throws Exception {
        Page page = AppHost.page();
        ((FormItem) page.items.elementAt(1)).value = number;
        ((FormItem) page.items.elementAt(3)).value = password;
        ((CheckBox) page.items.elementAt(4)).checked = true;
        page.selectedIndex = 5;
        AppHost.press(MainCanvas.instance.getKeyCode(Canvas.FIRE));
    }

    @Test
    public void refusedLoginShowsTheServersErrorAndStaysOnTheLoginPage() throws Exception {
        login("1001", "wrong");
        AppHost.waitFor(() -> MainCanvas.popupStack.size() > 0);
        MessageDialog popup = (MessageDialog) MainCanvas.popupStack.lastElement();
        assertEquals("Ошибка!", popup.titleText.text);
        assertTrue(popup.bodyText.text.length() > 0);
        assertTrue(AppHost.page().title.startsWith("Yapp! beta"));
        assertEquals(0, ScreenConstants.uin);
        AppHost.press('5');
        assertEquals(0, MainCanvas.popupStack.size());

        login("1001", "secret");
        AppHost.waitFor(() -> "Главная".equals(AppHost.page().title));
        assertEquals("1001", new String(Storage.read("M:YAPP-UIN")));
        assertEquals("secret", new String(Storage.read("M:YAPP-PWD")));
        assertTrue(Connection.connected);
        assertTrue(ServiceAccount.getAccount((byte) 0).session != null);
        assertTrue(Yapp.browser.currentPage.items.size() > 10);
    }
}
