/*
 * Full-screen canvas that owns the frame loop, key input and top-level painting. The constructor
 * starts a thread running run(). Each pass of run takes the latest key and sends it to the
 * overlay, the browser (screen 1) or KeyRouter (screen 2), then calls tick() and requests a
 * repaint. keyPressed runs on the UI thread and hands keys over only through the volatile
 * pressedKey and pendingKey fields, after popups, the double-'*' lock and the double-'#' soft-key
 * capture have had their turn. paint chooses the screen by screenIndex, then draws the topmost
 * popup and remembers it for keyPressed.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ru.yapp.mobile.Yapp;

public final class MainCanvas extends Canvas implements Runnable {
    public static int dotColor = 0xFFFFFF;
    public static int backgroundColor = 0xF5FDFF;
    public static int textColor = 0xFFFFFF;

    /**
     * Selects what paint draws and where run sends keys: 0 splash, 1 browser, 2 KeyRouter, 5 wait
     * message; any other value draws only popups.
     */
    public static int screenIndex = 0;
    public static MainCanvas instance = null;
    public static long lastInputTime = System.currentTimeMillis();
    public Calendar calendar = Calendar.getInstance();
    public static MenuItem rootMenu;
    public static ImageGridView overlay;
    /**
     * Queued MessageDialogs; the last element is the one painted and answered.
     */
    public static Vector popupStack = new Vector();
    private boolean locked = false;

    /**
     * Cleared by stop(); run exits once its current pass ends.
     */
    private static boolean running = true;

    private static String clockText = "";
    /**
     * Header scroll position, shared with drawSoftKeys and reset when screenIndex changes; tick
     * advances it.
     */
    public static int scrollOffset = 0;

    private int lastScreenIndex = 0;
    private long lastClockUpdate = 0;
    private boolean starPressed = false;
    private boolean hashPressed = false;
    /**
     * Both timers count seconds and are decremented by tick; starTimer governs the '*' state and
     * hashTimer the '#' state.
     */
    private int starTimer = 0;
    /**
     * 0 means idle, 1 waits for the new left soft key, and 2 waits for the right one.
     */
    private int codeStage = 0;
    private int hashTimer = 0;
    /**
     * pressedKey is the key held now (0 for none) and drives auto-repeat; pendingKey is a fresh
     * press that run has not handled yet.
     */
    private volatile int pressedKey = 0;
    private volatile int pendingKey = 0;
    private MessageDialog activePopup = null;
    /**
     * Milliseconds a key must be held before run repeats it; it drops to 100 after the first
     * repeat and returns to 500 on release.
     */
    private int holdDelay = 500;
    /**
     * Number of progress bars drawn, from 0 to 3.
     */
    private static int dotFrame = 0;

    public MainCanvas() {
        instance = this;
        setFullScreenMode(true);
        new Thread(this).start();

        // A soft-key code of 0 means it is unknown, so the device is probed.
        if (ScreenConstants.leftSoftKey == 0 || ScreenConstants.rightSoftKey == 0) {
            DeviceId.detect();
        }
    }

    public static void pushPopup(String title, String text) {
        popupStack.addElement(new MessageDialog(title, text));
    }

    /**
     * Rebuilds the root menu in display order; the two messenger entries come first, and only when
     * messenger is enabled.
     */
    public static void buildRootMenu() {
        rootMenu = new MenuItem("root");
        if (ScreenConstants.messengerEnabled) {
            rootMenu.addChild(new MenuItem(Strings.get("main_menu"),
                    Connection.buildCommand((short) 8, "")));
            rootMenu.addChild(new MenuItem(Strings.get("messenger"),
                    Connection.buildCommand((short) 199, "")));
        }
        rootMenu.addChild(new MenuItem("Библиотека", Connection.buildCommand((short) 51, "")));
        rootMenu.addChild(LibraryMenu.create());
        rootMenu.addChild(new MenuItem("Настройки", Connection.buildCommand((short) 52, "")));
        // The disabled placeholder keeps its slot when the current page has no menu; otherwise the
        // page's own menu takes its place.
        MenuItem extras = new MenuItem((byte) 5, "Дополнительно");
        
        extras.enabled = false;
        if (Yapp.browser.currentPage != null && Yapp.browser.currentPage.menu != null) {
            extras = Yapp.browser.currentPage.menu;
        }
        rootMenu.addChild(extras);
        rootMenu.addChild(new MenuItem("Свернуть", Connection.buildCommand((short) 54, "")));
        rootMenu.addChild(new MenuItem("Выход", Connection.buildCommand((short) 53, "")));
    }

    public final void paint(Graphics g) {
        // While locked nothing is painted, popups included.
        if (locked) return;

        if (screenIndex != lastScreenIndex) {
            lastScreenIndex = screenIndex;
            scrollOffset = 0;
        }

        // An overlay covers the whole screen and also hides any popup.
        if (overlay != null) {
            overlay.paint(g);
            return;
        }

        switch (screenIndex) {
            case 0:
                // Only the splash screen refreshes the stored screen size from the canvas.
                ScreenConstants.screenWidth = getWidth();
                ScreenConstants.screenHeight = getHeight();
                g.setColor(backgroundColor);
                g.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                if (Images.splash != null) {
                    g.drawImage(Images.splash, ScreenConstants.screenWidth / 2, ScreenConstants.screenHeight / 2, 3);
                }
                String url = "www.portal.example";
                TextRenderer.drawText(g,
                        ScreenConstants.screenWidth / 2 - TextRenderer.textWidth(url, TextRenderer.getFont()) / 2,
                        ScreenConstants.screenHeight - TextRenderer.getLineHeight() - 1,
                        url, 0xD30E0A);
                break;
            case 1:
                Yapp.browser.paint(g);
                break;
            case 2:
                KeyRouter.paintScreen(g);
                break;
            case 5:
                g.setColor(backgroundColor);
                g.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                g.setColor(textColor);
                String wait = Strings.get("please_wait");
                TextRenderer.drawText(g,
                        ScreenConstants.screenWidth / 2 - TextRenderer.textWidth(wait, TextRenderer.getFont()) / 2,
                        ScreenConstants.screenHeight / 2 - TextRenderer.getLineHeight() / 2,
                        wait);
                break;
        }

        // The popup painted here becomes activePopup, which keyPressed answers; an empty stack
        // clears it.
        if (popupStack.size() > 0) {
            activePopup = (MessageDialog) popupStack.lastElement();
            activePopup.paint(g);
        } else {
            activePopup = null;
        }
    }

    /**
     * Bar heights less five pixels give the band used to centre text vertically. The status icon
     * sits at the top bar's right edge, inset by a padding of one twentieth of width plus height,
     * e.g. (240 + 320) / 20 = 28. An empty middleText shows progress bars while submitted,
     * otherwise the clock, unless drawStatusIcons drew icons.
     */
    public static void drawSoftKeys(Graphics g, String header, String leftKey, String rightKey, boolean hideCenter, String middleText, boolean isSubmitted) {
        int topBarHeight = Images.topBar.getHeight() - 1 - 4;
        int bottomBarHeight = Images.bottomBar.getHeight() - 1 - 4;

        g.drawImage(Images.topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
        int padding = (ScreenConstants.screenWidth + ScreenConstants.screenHeight) / 20;
        if (Connection.connected) {
            g.drawImage(Images.iconOnline, Images.topBar.getWidth() - Images.iconOnline.getWidth() - padding, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(Images.iconOffline, Images.topBar.getWidth() - Images.iconOffline.getWidth() - padding, 0, Graphics.TOP | Graphics.LEFT);
        }

        // The header is clipped to the top bar width less the icon width and 30 pixels; the
        // returned offset is kept for the next frame.
        scrollOffset = TextRenderer.drawScrollingText(g, 1,
                (topBarHeight - TextRenderer.getLineHeight()) / 2,
                Images.topBar.getWidth() - Images.iconOnline.getWidth() - 30,
                header, true, textColor, scrollOffset, 2);

        g.drawImage(Images.bottomBar, 0, (ScreenConstants.screenHeight - Images.bottomBar.getHeight()), Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawText(g, 1,
                (ScreenConstants.screenHeight - bottomBarHeight) + ((bottomBarHeight - TextRenderer.lineHeight(TextRenderer.getFont(true))) / 2),
                leftKey, true, textColor);

        int rightWidth = TextRenderer.textWidth(rightKey, TextRenderer.getFont(true));
        TextRenderer.drawText(g,
                (ScreenConstants.screenWidth - rightWidth) - 1 - 2,
                (ScreenConstants.screenHeight - bottomBarHeight) + ((bottomBarHeight - TextRenderer.lineHeight(TextRenderer.getFont(true))) / 2),
                rightKey, true, textColor);

        if (!hideCenter) {
            String centerText = middleText;
            if (middleText.equals("")) {
                if (isSubmitted) {
                    // animated progress bars while a request is pending
                    g.setColor(dotColor);
                    // Each bar is a sixth of the width wide and a tenth of the bar image tall, at
                    // least 1. With a 30-pixel bar, dotHeight is 3 and the bars stack upward at
                    // height - 9, - 15 and - 21.
                    int dotWidth = ScreenConstants.screenWidth / 6;
                    int dotX = (ScreenConstants.screenWidth / 2) - (dotWidth / 2);
                    int dotHeight = Images.bottomBar.getHeight() / 10;
                    if (dotHeight <= 0) dotHeight = 1;
                    int dotY = ScreenConstants.screenHeight - (Images.bottomBar.getHeight() / 2) + (dotHeight * 2);
                    for (int i = 0; i < dotFrame; i++) {
                        g.fillRect(dotX, dotY, dotWidth, dotHeight);
                        dotY -= dotHeight * 2;
                    }
                } else {
                    centerText = clockText;
                    if (KeyRouter.drawStatusIcons(g)) {
                        centerText = "";
                    }
                }
            }
            if (centerText.length() > 0) {
                rightWidth = TextRenderer.textWidth(centerText, TextRenderer.getFont(true));
                TextRenderer.drawText(g,
                        (ScreenConstants.screenWidth - rightWidth) / 2,
                        (ScreenConstants.screenHeight - bottomBarHeight) + ((bottomBarHeight - TextRenderer.lineHeight(TextRenderer.getFont(true))) / 2),
                        centerText, true, textColor);
            }
        }
    }


    /**
     * Called on every pass of run; the block guarded by the 1000 ms check runs about once a
     * second.
     */
    private void tick() {
        long now = System.currentTimeMillis();

        // The offset rises once a second up to 3, then on every pass, so the header holds still
        // for about three seconds before scrolling.
        if (scrollOffset > 2) {
            scrollOffset++;
        }

        if (now - lastClockUpdate >= 1000) {
            if (scrollOffset <= 2) {
                scrollOffset++;
            }
            // With starTimer at zero, a first '*' is forgotten at the next once-a-second tick, so
            // both presses must fall between two ticks. After a lock toggle starTimer is 5, which
            // keeps the next first '*' alive for up to five seconds.
            starTimer = (starTimer > 0) ? starTimer - 1 : starTimer;
            if (starTimer == 0) {
                starPressed = false;
            }
            hashTimer = (hashTimer > 0) ? hashTimer - 1 : hashTimer;
            // When the 5 s window runs out, soft-key capture started by '#' '#' is abandoned, and a
            // lone '#' is forgotten.
            if (hashTimer == 0) {
                codeStage = 0;
                hashPressed = false;
            }
            // Restores the backlight keep-on while locked, because keyPressed clears it on every
            // press.
            if (locked) {
                Backlight.keepOn = true;
            }

            // While a request is submitted the bar count steps 0, 1, 2, 3, 0 once a second.
            if (Yapp.browser.submitted) {
                dotFrame = (dotFrame + 1) % 4;
            } else {
                dotFrame = 0;
            }
            requestRedraw();
            // The clock is 24-hour HH:MM with zero padding, e.g. 9:05 becomes 09:05.
            calendar.setTime(new Date(now));
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            clockText = (hour < 10 ? "0" + hour : "" + hour);
            clockText += (min < 10 ? ":0" + min : ":" + min);
            lastClockUpdate = now;
        }
    }


    public final void keyPressed(int key) {
        pressedKey = key;
        lastInputTime = System.currentTimeMillis();
        // Each press restarts the hold timer used for auto-repeat and clears the backlight
        // keep-on, which tick restores while locked.
        Backlight.keepOn = false;

        if (activePopup != null) {
            // A popup consumes every key. An accepted key closes it. Otherwise a popup with data
            // dispatches that data and is removed, and one without data stays.
            // The popup removed is the one shown, even when another was pushed since.
            if (activePopup.acceptsKey(key)) {
                synchronized (popupStack) {
                    popupStack.removeElement(activePopup);
                    activePopup = null;
                    requestRedraw();
                }
                return;
            }
            if (activePopup.data != null) {
                try {
                    PacketDispatcher.handleMessage(activePopup.data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                popupStack.removeElement(activePopup);
                activePopup = null;
            }
            return;
        }


        // pressing '*' twice toggles the key lock
        if (key == KEY_STAR) {
            // The second '*' toggles the lock and clears starPressed. When this unlocks, none of
            // the flags checked below holds, so that '*' is also passed on as a key.
            if (starPressed) {
                setLocked(!locked);
                starTimer = 5;
                starPressed = false;
            } else {
                starPressed = true;
            }
        } else {
            starPressed = false;
        }

        // after '#' is pressed twice, the next two keys become the soft keys
        if (codeStage == 1) {
            ScreenConstants.leftSoftKey = key;
            hashTimer = 5;
            codeStage++;
            return;
        }
        if (codeStage == 2) {
            ScreenConstants.rightSoftKey = key;
            codeStage = 0;
            return;
        }
        if (key == KEY_POUND) {
            // The second '#' starts capture; unless locked or a '*' is pending, that '#' is itself
            // passed on as a key.
            if (hashPressed) {
                codeStage++;
                hashTimer = 5;
                hashPressed = false;
            } else {
                hashPressed = true;
            }
        } else {
            hashPressed = false;
        }

        // A first '*' or '#', and every key while locked, is kept from run.
        if (hashPressed || starPressed || locked) return;
        pendingKey = key;
    }

    public final void keyReleased(int key) {
        // Ends auto-repeat and restores the initial hold delay.
        pressedKey = 0;
        holdDelay = 500;
    }

    public static void requestRedraw() {
        Yapp.browser.needsRedraw = true;
        KeyRouter.needsRedraw = true;
    }

    /**
     * Locking also keeps the backlight on.
     */
    private void setLocked(boolean value) {
        locked = value;
        Backlight.keepOn = value;
    }

    public final void showNotify() {
        // Clears any held key so repeat does not resume when the canvas comes back into view.
        pressedKey = 0;
        super.setFullScreenMode(true);
        super.showNotify();
    }

    public static void stop() {
        running = false;
    }


    /**
     * Returns 0 when getGameAction throws, as it can for a code that is not a valid key, so
     * handlers then see no game action.
     */
    private int toGameAction(int key) {
        int result = 0;
        try {
            result = getGameAction(key);
        } catch (Exception e) {
        }
        return result;
    }

    public final void run() {
        while (running) {
            long now = System.currentTimeMillis();
            // A fresh press is handled at once; a held key repeats once held longer than
            // holdDelay. lastInputTime is set only in keyPressed, so after the first repeat at 500
            // ms the 100 ms limit has already passed and the key repeats on every pass until
            // release.
            if ((pendingKey != 0) || (pressedKey != 0 && System.currentTimeMillis() - lastInputTime > holdDelay)) {
                // While the canvas is hidden, a pending key stays queued until it is shown.
                if (isShown()) {
                    int key = (pendingKey != 0) ? pendingKey : pressedKey;
                    if (pendingKey == 0) {
                        holdDelay = 100;
                    }
                    // Taken before it is handled, so a key pressed meanwhile is not lost.
                    pendingKey = 0;
                    int gameAction = toGameAction(key);

                    if (overlay != null) {
                        overlay.handleKey(key, gameAction);
                    } else if (screenIndex == 1) {
                        Yapp.browser.handleKey(key, gameAction);
                    } else if (screenIndex == 2) {
                        KeyRouter.handleKey(key, gameAction);
                    }

                    // In key mode 5 each handled key gets a release call straight away, so a held
                    // key is never repeated.
                    if (ScreenConstants.keyMode == 5) {
                        super.keyReleased(pressedKey);
                        keyReleased(pressedKey);
                    }
                }
            }

            tick();
            repaint();

            // Sleeps out the rest of a 40 ms pass, which caps the loop at about 25 passes a
            // second.
            int elapsed = (int) (System.currentTimeMillis() - now);
            if (elapsed < 40) {
                try {
                    Thread.sleep(40 - elapsed);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
