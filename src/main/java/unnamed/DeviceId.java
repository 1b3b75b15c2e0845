package unnamed;

import java.util.Random;

/**
 * The phone's platform: its soft-key codes and a stable id of this installation.
 */
public final class DeviceId {

    public static void detect() {
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            platform = "";
        }
        if (platform.startsWith("SIE")) {
            ScreenConstants.leftSoftKey = -1;
            ScreenConstants.rightSoftKey = -4;
        } else if (platform.startsWith("Motorola") || platform.startsWith("MOT")) {
            ScreenConstants.leftSoftKey = -21;
            ScreenConstants.rightSoftKey = -22;
        } else {
            // Nokia, Sony Ericsson, Samsung and MicroEmulator
            ScreenConstants.leftSoftKey = -6;
            ScreenConstants.rightSoftKey = -7;
        }
    }

    /**
     * Made once and kept in Storage.
     */
    public static String getId() {
        byte[] id = Storage.read("S:DEVICE-ID");
        if (id == null) {
            id = Long.toString(System.currentTimeMillis(), 36).concat(Integer.toString(new Random().nextInt() & 0xFFFF, 36)).getBytes();
            Storage.saveBytes("S:DEVICE-ID", id);
        }
        return new String(id);
    }
}
