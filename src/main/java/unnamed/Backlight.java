package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import ru.yapp.mobile.Yapp;

/**
 * Light control: while it is on (or the keys are locked) the display light is kept lit through
 * Display.flashBacklight.
 */
public final class Backlight {
    public static boolean lightOn = false;
    public static boolean keepOn = false;
    /** Brightness in percent, shown on the settings page */
    private static int level = 100;

    static {
        new Timer().schedule(new TimerTask() {
            public void run() {
                if ((lightOn || keepOn) && level > 0 && Yapp.display != null) {
                    Yapp.display.flashBacklight(5000);
                }
            }
        }, 0, 4000);
    }

    public static void setLevel(int percent) {
        level = percent;
    }

    public static int getLevel() {
        return level;
    }
}
