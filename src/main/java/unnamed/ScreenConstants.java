package unnamed;

/**
 * Screen size, keys and the settings and login values the screens share.
 */
public final class ScreenConstants {
    public static int screenWidth = 176;
    public static int screenHeight = 220;

    /** Soft-key codes; 0 until DeviceId.detect() or the '#' '#' capture sets them */
    public static int leftSoftKey = 0;
    public static int rightSoftKey = 0;
    /** 5 makes every key act once, without repeat */
    public static int keyMode = 0;

    public static boolean soundOn = true;
    public static boolean vibroOn = true;
    public static int colorScheme = 0;

    /** Number and password the connection carries */
    public static int uin = 0;
    public static String password = "";
    /** Number and password kept by "Запомнить" */
    public static int savedUin = 0;
    public static String savedPassword = "";
    public static boolean autoLogin = false;
    /** Bumped on every new connection, so a stale reader does not flag the new one failed */
    public static int connectionGeneration = 0;

    public static String version = "1.0";
    public static String deviceName = System.getProperty("microedition.platform");
    public static boolean messengerEnabled = false;

    public static int tabCount = AppConfig.serviceCount;
    public static int tabWidth = screenWidth / tabCount;
    public static String[] tabLabels = AppConfig.tabLabels;
    /** Accounts whose icons the bottom bar shows, in order; a negative slot is empty */
    public static byte[] onlineSlots = {0, 1, 2};
}
