package unnamed;

import javax.microedition.media.Manager;

import ru.yapp.mobile.Yapp;

/**
 * Vibration and the two sounds (0 login, 1 message), each only while switched on.
 */
public final class Alerts {

    public static void vibrate() {
        if (ScreenConstants.vibroOn && Yapp.display != null) {
            Yapp.display.vibrate(400);
        }
    }

    public static void playSound(int sound) {
        if (!ScreenConstants.soundOn) {
            return;
        }
        try {
            Manager.playTone(sound == 0 ? 72 : 84, 200, 80);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a vibration still running.
     */
    public static void reset() {
        if (Yapp.display != null) {
            Yapp.display.vibrate(0);
        }
    }
}
