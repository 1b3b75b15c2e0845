/*
 * Keeps one lazily built account object per messenger service, plus shared static state: the
 * selected index, a hide-offline flag kept in Storage, and a three-value state (idle, connected,
 * chat open). Each account loads its icons from service-specific resources and falls back to
 * service 0's. It sends login, contact-list and status packets tagged with its index, and turns
 * server replies into a grouped or flat contact session or into error popups. Switching accounts
 * pushes the new account's login form onto PageHistory, and buildLoginForm recomputes the state
 * first so that fields appear only when idle.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import ru.yapp.mobile.Yapp;

public final class ServiceAccount {
	/**
	 * Slots are filled on first request by getAccount; the length comes from
	 * AppConfig.serviceCount, and indices are bytes.
	 */
	private static final ServiceAccount[] accounts = new ServiceAccount[AppConfig.serviceCount];
	private static byte currentIndex = 0;

	/**
	 * Read once when the class loads; any stored value above zero means offline contacts are
	 * hidden.
	 */
	private static boolean hideOffline = Storage.readShort("S:MESSENGER-HIDEOFFLINE") > 0;

	private static final byte S_IDLE = 0;
	private static final byte S_CONNECTED = 1;
	private static final byte S_CHAT_OPEN = 2;

	private static byte state = S_IDLE;

	public static ServiceAccount getAccount(final byte idx) {
		// A constructor exception is swallowed and leaves the slot null, so this returns null and
		// a later call tries to build the account again.
		if (ServiceAccount.accounts[idx] == null) {
			try {
				ServiceAccount.accounts[idx] = new ServiceAccount(idx);
			} catch (final Exception e) {
			}
		}
		return ServiceAccount.accounts[idx];
	}

	public static int getAccountCount() {
		return ServiceAccount.accounts.length;
	}

	public static byte getCurrentIndex() {
		return ServiceAccount.currentIndex;
	}

	public static ServiceAccount getCurrentAccount() {
		return getAccount(ServiceAccount.currentIndex);
	}

	public static ContactScreen getCurrentSession() {
		return getAccount(ServiceAccount.currentIndex).session;
	}

	public static synchronized void previousAccount() {
		final byte oldIndex = ServiceAccount.currentIndex;
		// Wraps to the last index: with three services, index 0 becomes 3 here and the decrement
		// below gives 2.
		if (ServiceAccount.currentIndex <= 0) {
			ServiceAccount.currentIndex = (byte) ServiceAccount.accounts.length;
		}
		--ServiceAccount.currentIndex;
		// With a single service the index does not move, so no form is pushed; otherwise the new
		// account's login form goes onto the history together with the index being left.
		if (oldIndex != ServiceAccount.currentIndex) {
			PageHistory.push(getCurrentAccount().buildLoginForm(), oldIndex);
		}
	}

	public static synchronized void nextAccount() {
		final byte oldIndex = ServiceAccount.currentIndex;
		++ServiceAccount.currentIndex;
		// Past the last index it wraps to 0, for example from 2 to 0 with three services.
		if (ServiceAccount.currentIndex >= ServiceAccount.accounts.length) {
			ServiceAccount.currentIndex = 0;
		}
		if (oldIndex != ServiceAccount.currentIndex) {
			PageHistory.push(getCurrentAccount().buildLoginForm(), oldIndex);
		}
	}

	public static synchronized void setCurrentIndex(final int idx) {
		// Out-of-range values are ignored and the selection stays as it was.
		if (idx >= 0 && idx < ServiceAccount.accounts.length) {
			ServiceAccount.currentIndex = (byte) idx;
		}
	}

	public static void updateState() {
		// Service 0 always counts as connected here; any other service is idle exactly when it has
		// no session. A chat-open state is overwritten with connected.
		if (ServiceAccount.currentIndex > 0 && getCurrentSession() == null) {
			ServiceAccount.state = S_IDLE;
		} else {
			ServiceAccount.state = S_CONNECTED;
		}
	}

	public final byte serviceIndex;
	public byte status;
	public ContactScreen session;
	public MessageListScreen handler;

	public final ContactList contacts = new ContactList(8, false);
	private int pendingCount;

	/**
	 * Both sizes are taken from the first status icon in the constructor.
	 */
	public final short itemWidth;
	public final short itemHeight;

	private Image[] statusIcons;
	private final Image[] groupIcons;

	public Image messageIconInstance;

	/**
	 * Stored by sendLogin so onError can log in again and getTitle can show the UIN.
	 */
	private String uin;
	private String password;

	/**
	 * Once the session reports it can send, switches a grouped session to the flat view, or otherwise
	 * a flat one to the grouped view. Exceptions, including a null view, are only printed.
	 */
	public final void toggleGroups() {
		try {
			if (this.session != null && this.session.canSend()) {
				if (this.session.isGrouped()) {
					this.session = this.session.toFlatView();
				} else {
					this.session = this.session.toGroupedView();
				}
				this.session.normalizeCursor();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unwraps a MessengerRoster back to its root, or wraps the current session. The cast must
	 * match the session's shape: the groups view when it is grouped, the flat view when it is
	 * not. A null session ends up in the catch.
	 */
	public final void toggleSessionWrapper() {
		try {
			if (this.session instanceof MessengerRoster) {
				this.session = ((MessengerRoster) this.session).root;
			} else if (this.session.isGrouped()) {
				this.session = new MessengerRoster((ContactGroups) this.session);
			} else {
				this.session = new MessengerRoster((ContactFlat) this.session);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private ServiceAccount(final byte serviceIndex) {
		this.serviceIndex = serviceIndex;
		this.status = 0;
		// Service 0 starts with status 1, every other service with 0.
		if (serviceIndex == 0) {
			this.status = 1;
		}
		this.groupIcons = new Image[3];
		// A missing group icon is borrowed from service 0, which getAccount builds first if
		// needed; for service 0 itself the slot stays null.
		for (int iconIdx = 0; iconIdx < this.groupIcons.length; ++iconIdx) {
			try {
				this.groupIcons[iconIdx] = Image.createImage("/messager/" + AppConfig.serviceFolders[serviceIndex] + "/groups/" + iconIdx + ".png");
			} catch (final Exception e) {
				if (serviceIndex != 0) {
					this.groupIcons[iconIdx] = getAccount((byte) 0).groupIcons[iconIdx];
				}
			}
		}
		int loadedIcons = 0;
		final Image[] tempIcons = new Image[15];
		try {
			// Icons are numbered from 0 and loading stops at the first that fails, so loadedIcons
			// counts the unbroken run of existing files.
			for (int statusIdx = 0; statusIdx < tempIcons.length; ++statusIdx) {
				tempIcons[statusIdx] = Image.createImage("/messager/" + AppConfig.serviceFolders[serviceIndex] + "/status/" + statusIdx + ".png");
				++loadedIcons;
			}
		} catch (final Exception e) {}
		// services without their own status icons share those of the first service
		if (loadedIcons == 0) {
			if (serviceIndex != 0) {
				this.statusIcons = getAccount((byte) 0).statusIcons;
			}
		} else {
			this.statusIcons = new Image[loadedIcons];
			System.arraycopy(tempIcons, 0, this.statusIcons, 0, loadedIcons);
		}
		try {
			// Falls back to the shared icon loaded by the static block.
			this.messageIconInstance = Image.createImage("/messager/" + AppConfig.serviceFolders[serviceIndex] + "/message.png");
		} catch (final Exception e) {
			this.messageIconInstance = ServiceAccount.messageIcon;
		}
		// Status icon 0 must exist, either the account's own or one shared from service 0;
		// otherwise this throws and getAccount returns null.
		this.itemWidth = (short) this.statusIcons[0].getWidth();
		this.itemHeight = (short) this.statusIcons[0].getHeight();
	}

	public final OutPacket createPacket(final short command) {
		// The service index always follows the command, ahead of any fields the caller adds;
		// sendLogin uses 101, requestContacts 103 and sendStatus 107.
		final OutPacket packet = new OutPacket(command);
		packet.writeByte(this.serviceIndex);
		return packet;
	}

	public final void sendLogin(final String login, final String passwd) {
		final OutPacket packet = createPacket((short) 101);
		// Credentials are kept in memory before sending so onError can repeat the login.
		this.uin = login;
		this.password = passwd;
		packet.writeString(login);
		packet.writeString(passwd);
		Connection.send(packet);
	}

	public final void onLoginResponse(final DataInputStream stream) throws IOException {
		final String errorText;
		// An empty error string means success; service 0 then does nothing more, while other
		// services request their contact list.
		if ((errorText = stream.readUTF()).equals("")) {
			if (this.serviceIndex != 0) {
				requestContacts();
			}
			return;
		}
		Yapp.browser.submitted = false;
		// a wrong-password error clears the saved password
		if ((errorText.indexOf("\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 ") >= 0 || errorText.indexOf("\u041d\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439") >= 0) && errorText.indexOf("\u043f\u0430\u0440\u043e\u043b\u044c") >= 0) {
			Storage.saveBytes("M:MESSENGER" + this.serviceIndex + "-PWD", "".getBytes());
			this.password = null;
		}
		// Every non-empty error ends in this popup, after the optional password reset above.
		MainCanvas.pushPopup("\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438", errorText);
	}

	private void requestContacts() {
		Connection.send(createPacket((short) 103));
	}

	public final void loadSession(final DataInputStream stream) {
		try {
			// A per-service NOGROUPS setting above zero selects the flat view; both constructors
			// read the contact list from the stream.
			if (Storage.readShort("S:MESSENGER" + this.serviceIndex + "-NOGROUPS") > 0) {
				this.session = new ContactFlat(this, stream);
			} else {
				this.session = new ContactGroups(this, stream);
			}
			// Only idle is promoted, so a chat-open state survives a contact-list reload.
			if (ServiceAccount.state == S_IDLE) {
				ServiceAccount.state = S_CONNECTED;
			}
		} catch (final Exception e) {
			MainCanvas.pushPopup("\u041e\u0448\u0438\u0431\u043a\u0430", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432 \u0434\u043b\u044f \u0441\u0435\u0440\u0432\u0438\u0441\u0430 " + getServiceName());
			e.printStackTrace();
		}
		// Runs after both success and failure, so the browser's submitted flag is cleared either
		// way.
		Yapp.browser.submitted = false;
	}

	public final String getServiceName() {
		return AppConfig.serviceNames[this.serviceIndex];
	}

	public static void loadSession(final byte serviceIndex, final DataInputStream stream) {
		getAccount(serviceIndex).loadSession(stream);
	}

	public final void onError(final DataInputStream stream) throws IOException {
		String errorText = null;
		// The message is optional; an empty stream leaves errorText null.
		if (stream.available() > 0) {
			errorText = stream.readUTF();
		}
		this.status = 0;
		if (errorText != null) {
			MainCanvas.pushPopup("\u041e\u0448\u0438\u0431\u043a\u0430", errorText);
			// With a message, the error is shown and, if sendLogin stored credentials earlier, the
			// login is resent while the global state is left alone; without one the state drops to
			// idle.
			if (this.uin != null && this.password != null) {
				sendLogin(this.uin, this.password);
			}
			return;
		}
		ServiceAccount.state = S_IDLE;
	}

	public final void sendStatus(final byte newStatus) {
		final OutPacket packet;
		(packet = createPacket((short) 107)).writeByte(newStatus);
		Connection.send(packet);
	}

	public final void readStatus(final DataInputStream stream) throws IOException {
		this.status = stream.readByte();
	}

	public final void toggleHideOffline() {
		setHideOffline(!ServiceAccount.hideOffline);
		// ensureCurrent runs only when hiding is switched on and a session exists.
		if (ServiceAccount.hideOffline && this.session != null) {
			this.session.ensureCurrent();
		}
	}

	public final void addContact(final ContactActions contact) {
		this.contacts.addItem(contact);
	}

	public final void removeContact(final ContactActions contact) {
		final int pos;
		if ((pos = this.contacts.indexOfItem(contact)) >= 0) {
			// pendingCount shrinks only when the removed position lies from 1 to pendingCount
			// inclusive; removing position 0 leaves it unchanged.
			if (pos <= this.pendingCount && pos != 0) {
				--this.pendingCount;
			}
			this.contacts.removeElementAt(pos);
		}
	}

	public final void moveSelection(final boolean backward) {
		final ContactScreen roster;
		if ((roster = this.session) != null && this.contacts.size() > 0) {
			final ContactActions currentItem = roster.getCursorNode();
			int pos;
			// A cursor node not in the list restarts at the first contact; otherwise the position
			// wraps: with three contacts, backward from 0 gives 2 and forward from 2 gives 0.
			if ((pos = this.contacts.indexOfItem(currentItem)) < 0) {
				pos = 0;
			} else if (backward) {
				pos = ((pos > 0) ? pos : this.contacts.size()) - 1;
			} else {
				++pos;
				if (pos >= this.contacts.size()) {
					pos = 0;
				}
			}
			final ContactActions newContact = (ContactActions) this.contacts.elementAt(pos);
			roster.selectNode(newContact);
		}
	}

	public final boolean containsContact(final ContactActions contact) {
		return this.contacts.contains(contact);
	}

	public final Image getStatusIcon(final int status) {
		try {
			// An index outside the array, or a null array, gives the blank 16x16 emptyIcon instead
			// of throwing.
			return this.statusIcons[status];
		} catch (final Exception e) {
			return ServiceAccount.emptyIcon;
		}
	}

	public final Image getGroupIcon(final int index) {
		// Unlike getStatusIcon, an index outside 0..2 throws here, and for service 0 a slot can be
		// null.
		return this.groupIcons[index];
	}

	public static boolean isHideOffline() {
		return ServiceAccount.hideOffline;
	}

	private static void setHideOffline(final boolean flag) {
		ServiceAccount.hideOffline = flag;
		// Stored as short 1 or 0 under the same key that is read when the class loads.
		Storage.saveValue("S:MESSENGER-HIDEOFFLINE", flag ? ((short) 1) : ((short) 0));
	}

	/**
	 * This initializer runs before the static block below; if it were moved after that block, the
	 * null would overwrite the loaded icon.
	 */
	private static Image messageIcon = null;

	static {
		try {
			// If loading fails the icon stays null, and accounts without their own message.png
			// then get null as well.
			ServiceAccount.messageIcon = Image.createImage("/messager/message.png");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static Image getMessageIcon() {
		return ServiceAccount.messageIcon;
	}

	public static boolean isIdle() {
		return ServiceAccount.state == S_IDLE;
	}

	public static byte getState() {
		return ServiceAccount.state;
	}

	/**
	 * Blank mutable image that getStatusIcon returns for missing statuses.
	 */
	private static final Image emptyIcon = Image.createImage(16, 16);

	public final void setHandler(final MessageListScreen handler) {
		this.handler = handler;
		// A non-null handler means a chat is open, and clearing it returns to
		// connected.
		ServiceAccount.state = ((handler == null) ? S_CONNECTED : S_CHAT_OPEN);
	}

	public static boolean isUinRequired() {
		return true;
	}

	private static String getUinHint() {
		return "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0437\u0434\u0435\u0441\u044c \u0441\u0432\u043e\u0439 UIN";
	}

	public final boolean isConnected() {
		return this.session != null && this.session.isOnline();
	}

	public final Page buildLoginForm() {
		// The state is recomputed first so the switch below matches the current session.
		updateState();
		final Page page = new Page(this.getServiceName(), (byte) 2, this.serviceIndex);
		// Only the idle state adds login fields; in the connected or chat-open state the page
		// holds just its title.
		switch (ServiceAccount.state) {
			case S_IDLE: {
				// The saved UIN and password are decoded with the platform default charset;
				// missing records become empty strings.
				final byte[] uin = Storage.read("M:MESSENGER" + this.serviceIndex + "-UIN");
				final byte[] password = Storage.read("M:MESSENGER" + this.serviceIndex + "-PWD");
				final String loginUin = (uin == null) ? "" : new String(uin);
				final String loginPassword = (password == null) ? "" : new String(password);
				// Set to 1, which in the add order below is the UIN input.
				page.selectedIndex = 1;
				page.addItem(new TextItem(isUinRequired() ? "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0432\u0430\u0448 \u043d\u043e\u043c\u0435\u0440" : "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0432\u0430\u0448 UIN"));
				// isUinRequired always returns true, so the numeric input mode is used.
				page.addItem(new TextInputItem(getUinHint(), loginUin, isUinRequired() ? TextField.NUMERIC : TextField.NON_PREDICTIVE));
				page.addItem(new TextItem("\u0412\u0430\u0448 \u043f\u0430\u0440\u043e\u043b\u044c"));
				// TextField.PASSWORD makes TextInputItem mask the value with asterisks.
				page.addItem(new TextInputItem("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0437\u0434\u0435\u0441\u044c \u0441\u0432\u043e\u0439 \u043f\u0430\u0440\u043e\u043b\u044c", loginPassword, TextField.PASSWORD));
				// Checked whenever a password record exists in Storage.
				page.addItem(new CheckBox("\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u044c", password != null));
				// The last byte, 101, is the same command that sendLogin sends.
				page.addItem(new ButtonItem("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f", new byte[] { 1, 0, 101 }));
				break;
			}
			default:
				break;
		}
		return page;
	}

	public static String[] getStatusNames() {
		return Contact.statusNames;
	}

	public static String getTitle() {
		try {
			final ServiceAccount account = getCurrentAccount();
			// A null account from getAccount makes this throw, which gives the fixed fallback
			// title.
			if (account.uin == null || account.uin.length() == 0) {
				return account.getServiceName();
			}
			return account.getServiceName() + " - " + account.uin;
		} catch (final Exception e) {
			return "Messenger";
		}
	}
}
