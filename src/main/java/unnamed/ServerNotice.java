package unnamed;

/**
 * A notice from the server: a name and an address, shown in a popup.
 */
public final class ServerNotice {
    public ServerNotice(String name, String address) {
        MainCanvas.pushPopup(name, address);
    }
}
