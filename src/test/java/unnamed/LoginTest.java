/*
 * Tests the login page in name order, each test going on from the state the one before left: the
 * forgotten-password link first, then a refused and an accepted login, then the main menu and the
 * settings page. login fills the form's fields by index and fires its connect button; BrowserTest
 * and MessengerTest reuse it for their own logins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.yapp.mobile.Yapp;

/**
 * Name order is needed because only b logs in, and c works on the logged-in home page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @BeforeClass
    public static void start() throws Exception {
        AppHost.startServer();
        AppHost.startMidlet();
    }

    /** Types the number and password into the login page and presses its connect button. */
    static void login(String number, String password) throws Exception {
        // Items 1 and 3 hold the number and password, 4 is the checkbox and 5 the connect button;
        // values are written straight into the fields.
        Page page = AppHost.page();
        ((FormItem) page.items.elementAt(1)).value = number;
        ((FormItem) page.items.elementAt(3)).value = password;
        ((CheckBox) page.items.elementAt(4)).checked = true;
        page.selectedIndex = 5;
        AppHost.press(MainCanvas.instance.getKeyCode(Canvas.FIRE));
    }

    @Test
    public void a_theForgottenPasswordLinkSendsTheNumberAndBackReturnsToTheLoginPage() throws Exception {
        BrowserTest.select(Strings.get("forget_password"));
        BrowserTest.press(BrowserTest.FIRE);
        BrowserTest.title("Восстановление пароля");
        ((FormItem) AppHost.page().items.elementAt(1)).value = "1001";
        BrowserTest.select("Напомнить");
        BrowserTest.press(BrowserTest.FIRE);
        BrowserTest.title("Пароль отправлен");
        assertTrue(BrowserTest.text(1).startsWith("Подсказка для номера 1001:"));
        // Two back presses go from "Пароль отправлен" through the recovery form to the login page.
        BrowserTest.press(ScreenConstants.rightSoftKey, ScreenConstants.rightSoftKey);
        assertTrue(AppHost.page().title.startsWith("Yapp! beta"));
    }

    @Test
    public void b_refusedLoginShowsTheServersErrorAndStaysOnTheLoginPage() throws Exception {
        login("1001", "wrong");
        MessageDialog popup = BrowserTest.popup();
        assertEquals("Ошибка!", popup.titleText.text);
        assertEquals("Неправильный номер или пароль", popup.bodyText.text);
        assertTrue(AppHost.page().title.startsWith("Yapp! beta"));
        // A refused login leaves uin at 0.
        assertEquals(0, ScreenConstants.uin);
        // '5' closes the error popup.
        AppHost.press('5');
        assertEquals(0, MainCanvas.popupStack.size());

        login("1001", "secret");
        AppHost.waitFor(() -> "Главная".equals(AppHost.page().title));
        // After the accepted login the number and password are found in storage.
        assertEquals("1001", new String(Storage.read("M:YAPP-UIN")));
        assertEquals("secret", new String(Storage.read("M:YAPP-PWD")));
        assertTrue(Connection.connected);
        assertTrue(ServiceAccount.getAccount((byte) 0).session != null);
        assertTrue(Yapp.browser.currentPage.items.size() > 10);
    }

    @Test
    public void c_afterTheLoginTheMainMenuStaysOnTheFirstPageAndSettingsSwitchTheGroups() throws Exception {
        Page home = AppHost.page();
        BrowserTest.menu(0);
        assertEquals(0, PageHistory.history.size());
        assertEquals(home, AppHost.page());

        BrowserTest.menu(4);
        BrowserTest.title("Настройки");
        assertTrue(((FormItem) AppHost.page().items.elementAt(19)).text.endsWith("Выключено"));
        // Firing item 20 switches the session to the flat list and item 19's text from "Выключено"
        // to "Включено".
        AppHost.page().selectedIndex = 20;
        BrowserTest.press(BrowserTest.FIRE);
        assertTrue(ServiceAccount.getAccount((byte) 0).session instanceof ContactFlat);
        assertTrue(((FormItem) AppHost.page().items.elementAt(19)).text.endsWith("Включено"));
    }
}
