package unnamed;

/**
 * The messenger services: their folders under /messager/, names and tab labels.
 */
public final class AppConfig {
    public static final int serviceCount = 3;
    public static final String[] serviceFolders = {"yapp", "icq", "mra"};
    public static final String[] serviceNames = {"Yapp! Live", "Аська", "М-Агент"};
    public static final String[] tabLabels = {"Yapp!", "Аська", "М-Агент"};
}
