package unnamed;

/**
 * A notice from the server: a name and an address, shown in a popup.
 */
public final class ServerNotice {
    public final String name;
    public final String address;

    public ServerNotice(String name, String address) {
        this.name = name;
        this.address = address;
        MainCanvas.pushPopup(name, address);
    }
}
