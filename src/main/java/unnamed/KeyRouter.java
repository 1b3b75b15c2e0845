/*
 * Routes keys for the account and contact screen and paints that screen under a soft-key bar.
 * MainCanvas passes keys here when screenIndex is 2 and calls paintScreen from its paint.
 * handleKey always sets needsRedraw afterwards. paintScreen draws only while that flag is set and
 * then clears it, so one input gives one frame. drawStatusIcons is called from
 * MainCanvas.drawSoftKeys and puts one icon per connected account in the bottom bar in place of
 * the clock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.yapp.mobile.Yapp;

public final class KeyRouter {
    /**
     * Set by handleKey and MainCanvas.requestRedraw and cleared at the end of paintScreen; it
     * starts true so the first paint draws.
     */
    public static boolean needsRedraw = true;
    /**
     * When false, drawStatusIcons draws nothing and returns false, so the clock stays in the
     * middle of the bottom bar.
     */
    public static boolean showPopupIcons = true;

    /**
     * Digits are matched by their MIDP key codes, 48 for KEY_NUM0 up to 57 for KEY_NUM9. Game
     * actions use the Canvas constants 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE. Any exception
     * from a handler is printed and swallowed, so even a failing action still ends with a redraw
     * request.
     */
    public static void handleKey(int keyCode, int gameAction) {
        ServiceAccount account = ServiceAccount.getCurrentAccount();

        try {
            if (ServiceAccount.isIdle()) {
                // Keys 4 and 6 skip the account switch so they reach the browser whatever game
                // action the device gives them; any other key switches accounts on LEFT or RIGHT.
                if (keyCode != 52 && keyCode != 54) {
                    switch (gameAction) {
                        case 2:
                            ServiceAccount.previousAccount();
                            break;
                        case 5:
                            ServiceAccount.nextAccount();
                            break;
                        default:
                            Yapp.browser.handleKey(keyCode, gameAction);
                            break;
                    }
                } else {
                    Yapp.browser.handleKey(keyCode, gameAction);
                }
            } else {
                ContactScreen session = account.session;
                if (session != null && !Yapp.browser.menuVisible) {
                    MessageListScreen dialog;
                    // In state 2 an open message list takes every key, soft keys included, before
                    // any other rule below.
                    if (ServiceAccount.getState() == 2 && (dialog = session.host.handler) != null) {
                        dialog.onKeyAction(keyCode, gameAction);
                    } else if (keyCode == ScreenConstants.leftSoftKey) {
                        // The session's action menu becomes the root menu; while menuVisible is
                        // set, later keys go to MenuItem.handleMenuKey instead of this branch.
                        MainCanvas.rootMenu = session.getActionMenu();
                        Yapp.browser.menuVisible = true;
                    } else if (keyCode == ScreenConstants.rightSoftKey) {
                        // Switches to the browser screen (index 1) before stepping back through
                        // the page history.
                        MainCanvas.screenIndex = 1;
                        PageHistory.goBack(false);
                    } else {
                        // Digit keys act as shortcuts: 2 and 8 move the account selection, 4 and 6
                        // move the session by -5 and +5, 3 and 9 call cycleNext with true and
                        // false, and 0, 1, 5 and 7 toggle views. Any other key falls through to
                        // the game-action switch.
                        switch (keyCode) {
                            case 48:
                                Yapp.browser.toggleHeader();
                                break;
                            case 49:
                                account.toggleGroups();
                                break;
                            case 50:
                                account.moveSelection(true);
                                break;
                            case 51:
                                session.cycleNext(true);
                                break;
                            case 52:
                                session.move(-5);
                                break;
                            case 53:
                                account.toggleSessionWrapper();
                                break;
                            case 54:
                                session.move(5);
                                break;
                            case 55:
                                account.toggleHideOffline();
                                break;
                            case 56:
                                account.moveSelection(false);
                                break;
                            case 57:
                                session.cycleNext(false);
                                break;
                            default:
                                switch (gameAction) {
                                    case 1:
                                        session.moveForward();
                                        break;
                                    case 2:
                                        ServiceAccount.previousAccount();
                                        break;
                                    case 5:
                                        ServiceAccount.nextAccount();
                                        break;
                                    case 6:
                                        session.moveBackward();
                                        break;
                                    case 8: {
                                        // FIRE activates the entry under the cursor; if there is
                                        // none, nothing happens.
                                        ContactActions act = session.getCursorNode();
                                        if (act != null) {
                                            act.activate();
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                        }
                    }
                } else if (MainCanvas.rootMenu != null) {
                    // Reached when there is no session or a menu is open; with a null root menu
                    // the key is dropped.
                    MenuItem.handleMenuKey(keyCode, gameAction);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        needsRedraw = true;
    }

    /**
     * Counts connected accounts first because the row is centred on that count. With three, x
     * starts at 30, so the icons go at half the width minus 30, 20 and 10, six pixels below the
     * footer top. Only accounts listed in onlineSlots with a non-negative index are drawn. The
     * result tells drawSoftKeys whether to drop the clock.
     */
    public static boolean drawStatusIcons(Graphics g) {
        int count = 0;

        if (showPopupIcons) {
            try {
                for (byte i = 0; i < ServiceAccount.getAccountCount(); i++) {
                    ServiceAccount acc = ServiceAccount.getAccount(i);
                    if (acc.isConnected()) {
                        count++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (count > 0) {
                int x = 10 * count;

                for (int i = 0; i < ScreenConstants.onlineSlots.length; i++) {
                    if (ScreenConstants.onlineSlots[i] >= 0) {
                        ServiceAccount account = ServiceAccount.getAccount(ScreenConstants.onlineSlots[i]);
                        if (account.isConnected()) {
                            g.drawImage(account.messageIconInstance,
                                    (ScreenConstants.screenWidth / 2) - x,
                                    Yapp.browser.getFooterTop() + 6, 0);
                            x -= 10;
                        }
                    }
                }
            }
        }

        return count > 0;
    }


    /**
     * Paints the browser when no account is active, otherwise the current session if one exists,
     * then the soft-key bar, then any open menu on top.
     */
    public static void paintScreen(Graphics g) {
        if (!needsRedraw) return;

        if (ServiceAccount.isIdle()) {
            Yapp.browser.paint(g);
        } else {
            ContactScreen session = ServiceAccount.getCurrentSession();
            if (session != null) {
                session.paint(g);
            }
        }

        // The bar is also drawn while a menu is open, even with the header hidden.
        if (!Yapp.browser.headerHidden || Yapp.browser.menuVisible) {
            String leftKey = "Выбрать";
            String rightKey = "Назад";

            // The left label switches from the select text to the menu text only while no menu is
            // open.
            if (!Yapp.browser.menuVisible) {
                leftKey = "Меню";
            }

            // The right label is blank when the history is empty, the back text otherwise, and the
            // cancel text while a menu is open or a request is submitted.
            if (!Yapp.browser.menuVisible && !Yapp.browser.submitted) {
                if (PageHistory.history.size() < 1) {
                    rightKey = "";
                }
            } else {
                rightKey = "Отмена";
            }
            MainCanvas.drawSoftKeys(g,
                    ServiceAccount.getTitle(),
                    leftKey, rightKey,
                    Yapp.browser.headerHidden,
                    Yapp.browser.inputText,
                    Yapp.browser.submitted);
        }

        if (Yapp.browser.menuVisible) {
            MenuItem.paintMenu(g, MainCanvas.rootMenu, 0, 0);
        }

        needsRedraw = false;
    }
}
