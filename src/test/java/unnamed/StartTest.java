/*
 * This test starts the midlet and checks the login page: ten items, a text input at 1, a button at
 * 5 and item 7 selected. It then opens the root menu with the left soft key and checks its six
 * titles, with the fourth disabled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.yapp.mobile.Yapp;

public class StartTest {

    @Test
    public void startsOnTheLoginPageAndOpensTheRootMenu() throws Exception {
        AppHost.startMidlet();
        Page page = AppHost.page();
        assertTrue(page.title.startsWith("Yapp! beta, "));
        assertEquals(10, page.items.size());
        assertTrue(page.items.elementAt(1) instanceof TextInputItem);
        assertTrue(page.items.elementAt(5) instanceof ButtonItem);
        assertEquals(7, page.selectedIndex);

        AppHost.press(ScreenConstants.leftSoftKey);
        assertTrue(Yapp.browser.menuVisible);
        // before a login the menu holds no "Главное меню" and no "Messenger"
        String[] titles = {"Библиотека", "Закладки", "Настройки", "Дополнительно", "Свернуть", "Выход"};
        assertEquals(titles.length, MainCanvas.rootMenu.children.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((MenuItem) MainCanvas.rootMenu.children.elementAt(i)).title);
        }
        // Index 3 is "Дополнительно", which is present but disabled before a login.
        assertFalse(((MenuItem) MainCanvas.rootMenu.children.elementAt(3)).enabled);
    }
}
