/*
 * Turns binary messages into actions on the browser, the popups, the settings and the messenger
 * accounts. dispatch decodes server packets by opcode: some opcodes are handled directly, and the
 * rest name an account by its first byte and go to that account or to its contact session.
 * handleMessage takes locally produced bytes and, by their first byte, either sends the rest to
 * the server unchanged or runs it through handleCommand. handleCommand reads a short command and
 * works on the current page's form items, the stored settings and outgoing packets. The shared
 * flag Yapp.browser.submitted is set when a request goes out and cleared by some replies and
 * popups.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ru.yapp.mobile.Yapp;

public final class PacketDispatcher {

    public static void dispatch(int opcode, byte[] data) {
        // One DataInputStream serves every branch, and each branch reads its fields in a fixed
        // order. An IOException from a payload that is too short is caught at the end and printed,
        // and the packet is dropped.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(byteStream);
        try {
            if (opcode == 2) {
                String name = dis.readUTF();
                String address = dis.readUTF();
                new ServerNotice(name, address);
                return;
            }
            if (opcode == 3) {
                String phoneNumber = dis.readUTF();
                Yapp.yapp.platformRequest("tel:" + phoneNumber);
                return;
            }
            if (opcode == 4) {
                // Payload order is title UTF, body UTF, close digit byte, data blob, int image
                // length, then the image bytes. The image is decoded only when its length is
                // greater than 0; otherwise the dialog uses the screen-sized text layout.
                MessageDialog dialog = new MessageDialog();
                dialog.titleText = new TextItem(dis.readUTF());
                dialog.bodyText = new TextItem(dis.readUTF());
                dialog.closeDigit = dis.readByte();
                dialog.data = PageHistory.readBytes(dis);
                int imgLen = dis.readInt();
                if (imgLen > 0) {
                    byte[] imgData = new byte[imgLen];
                    dis.readFully(imgData);
                    ByteArrayInputStream imgBais = new ByteArrayInputStream(imgData);
                    Image img = Image.createImage(imgBais);
                    imgBais.close();
                    dialog.image = img;
                }
                // Both browser flags are cleared before the dialog is queued on popupStack, which
                // the canvas draws from.
                Yapp.browser.submitted = false;
                Yapp.browser.skipNextNavigation = false;
                MainCanvas.popupStack.addElement(dialog);
                return;
            }
            if (opcode == 66) {
                try {
                    // readPage takes the whole payload array, not the stream. Any exception is
                    // handled here: the history state is reset and an error dialog is shown,
                    // instead of the packet being dropped silently.
                    Page page = PageHistory.readPage(data, true);
                    PageHistory.navigate(page);
                    if (page.cacheable) {
                        // Only cacheable pages are stored. The stored scroll position is reset to
                        // "0" together with the new page bytes.
                        Storage.saveBytes("B:WEBPAGE", data);
                        Storage.saveBytes("B:POSITION", "0".getBytes());
                    }
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PageHistory.resetState();
                    MainCanvas.popupStack.addElement(new MessageDialog("Произошла непредвиденная ошибка",
                            "Произошла ошибка, отчет об ошибке отправлен администратору. Ошибка будет исправлена в скором времени."));
                    return;
                }
            }
            if (opcode == 99) {
                // The login reply parses its own copy of the payload, so nothing read from dis is
                // shared with it. Opcode 100 is deliberately ignored.
                handleLoginReply(data);
                return;
            }
            if (opcode == 100) {
                return;
            }

            // Every remaining opcode starts with an account id byte. A negative id is clamped, so
            // -1 selects account 0. An unknown account drops the packet.
            byte accountId = dis.readByte();
            if (accountId < 0) {
                accountId = 0;
            }
            ServiceAccount account = ServiceAccount.getAccount(accountId);
            if (account == null) {
                return;
            }
            if (opcode == 101) {
                account.onLoginResponse(dis);
                return;
            }
            if (opcode == 103) {
                account.loadSession(dis);
                return;
            }
            if (opcode == 107) {
                account.readStatus(dis);
                return;
            }
            if (opcode == 113) {
                account.onError(dis);
                return;
            }

            // The contact-list opcodes need the account to have an open session; otherwise they
            // are dropped. Any opcode not matched below falls through and does nothing.
            ContactScreen session = account.session;
            if (session == null) {
                return;
            }
            if (opcode == 104) {
                session.onSendMessage(dis);
                return;
            }
            if (opcode == 105) {
                session.onAddUser(dis);
                return;
            }
            if (opcode == 106) {
                session.onSyncEntries(dis);
                return;
            }
            if (opcode == 108) {
                session.onRenameUser(dis);
                return;
            }
            if (opcode == 109) {
                session.onMoveUser(dis);
                return;
            }
            if (opcode == 110) {
                session.onAddGroup(dis);
                return;
            }
            if (opcode == 111) {
                session.onDeleteUser(dis);
                return;
            }
            if (opcode == 112) {
                session.onEntryStatus(dis);
                return;
            }
            if (opcode == 117) {
                session.onEntryNameChanged(dis);
                return;
            }
            if (opcode == 151) {
                session.onRenameGroup(dis);
                return;
            }
            if (opcode == 152) {
                session.onDeleteGroup(dis);
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void handleMessage(byte[] rawData) {
        ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // The first byte picks the route, and the remaining length - 1 bytes become the
            // payload. Empty input fails on readByte and is only printed.
            byte type = dis.readByte();
            byte[] payload = new byte[rawData.length - 1];
            dis.readFully(payload);
            if (type == 0) {
                // Type 0 forwards the payload as a ready-made packet and marks the browser as
                // waiting. Every other type is treated as a local command.
                Connection.send(new OutPacket(payload));
                Yapp.browser.submitted = true;
                return;
            }
            handleCommand(payload);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    private static void sendSettings(byte[] headerData) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Collects the save output of each selectable item on the current page, in page order, as
        // the settings body.
        Vector items = Yapp.browser.currentPage.items;
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem) items.elementAt(i);
            if (item.isSelectable()) {
                item.save(dos);
            }
        }
        dos.flush();
        baos.flush();
        byte[] bodyData = baos.toByteArray();
        dos.close();
        baos.close();

        // Two header bytes, a new length, the rest after the 6-byte header, then the form values
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        // Suppose the header is 10 bytes and the body is 5. The output is header bytes 0-1, then
        // the int 4 + 5 = 9, then header bytes 6-9, then the 5 body bytes. Header bytes 2-5 are
        // replaced by the recomputed length.
        dos.write(headerData, 0, 2);
        dos.writeInt((headerData.length - 6) + bodyData.length);
        dos.write(headerData, 6, headerData.length - 6);
        dos.write(bodyData);
        dos.flush();
        baos.flush();

        Connection.send(new OutPacket(baos.toByteArray()));
        dos.close();
        baos.close();
    }

    private static void handleLoginReply(byte[] data) {
        // If the first two reads fail, status stays -1. That is nonzero, so the success branch
        // runs with empty text.
        byte status = -1;
        String text = "";
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            status = dis.readByte();
            text = dis.readUTF();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // A nonzero status means success. The sections below each sit in their own try, so a
        // failed section is printed and the next one goes on reading from wherever the stream
        // stopped.
        if (status != 0) {
            Yapp.browser.currentPage.modal = false;
            ScreenConstants.messengerEnabled = true;
            Alerts.reset();
            Alerts.playSound(0);

            try {
                // Icon table: a short count, then for each icon an int id, a data blob, an int
                // image length and the image bytes. Page.icons is replaced only when every icon
                // decodes.
                short iconCount = dis.readShort();
                IconItem[] icons = new IconItem[iconCount];
                for (int i = 0; i < iconCount; i++) {
                    icons[i] = new IconItem(dis.readInt());
                    icons[i].data = PageHistory.readBytes(dis);
                    int imgLen = dis.readInt();
                    byte[] imgData = new byte[imgLen];
                    dis.readFully(imgData);
                    ByteArrayInputStream imgBais = new ByteArrayInputStream(imgData);
                    Image img = Image.createImage(imgBais);
                    imgBais.close();
                    icons[i].icon = img;
                    icons[i].height = img.getHeight();
                }
                bais.close();
                Page.icons = icons;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                int sessionLen = dis.readInt();
                // The leading int is read but not passed on. The account id byte and the rest of
                // the stream go to ServiceAccount.loadSession.
                byte accountId = dis.readByte();
                ServiceAccount.loadSession(accountId, dis);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // Start page: an int length followed by that many page bytes. The page is laid out
                // before it is shown.
                int pageLen = dis.readInt();
                byte[] pageData = new byte[pageLen];
                dis.readFully(pageData);
                Page page = PageHistory.readPage(pageData, true);
                ItemLayout.layoutAll(page);
                PageHistory.navigate(page);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Status 1 also shows the server text as an information popup. Other nonzero statuses
            // finish silently.
            if (status == 1) {
                MainCanvas.pushPopup("Информация!", text);
                return;
            }
            return;
        }

        // Status 0 is a rejected login. The stored uin and password in memory are cleared, the
        // error text is shown and the messenger is turned off.
        ScreenConstants.uin = 0;
        ScreenConstants.password = "";
        MainCanvas.pushPopup("Ошибка!", text);
        Yapp.browser.submitted = false;
        ScreenConstants.messengerEnabled = false;
    }

    private static void handleCommand(byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        // The command is a short. Commands 2, 3, 7, 160, 651, 703 and 1001 skip one int after it
        // before reading their own fields.
        short cmd = dis.readShort();
        System.out.println(">> " + cmd);

        switch (cmd) {
            case 2: {
                dis.readInt();
                String name = dis.readUTF();
                String address = dis.readUTF();
                new ServerNotice(name, address);
                return;
            }
            case 3: {
                dis.readInt();
                String phoneNumber = dis.readUTF();
                Yapp.yapp.platformRequest("tel:" + phoneNumber);
                return;
            }
            case 5: {
                new LibraryMenu();
                return;
            }
            case 6: {
                PageHistory.navigate(LibraryMenu.createPage());
                return;
            }
            case 7: {
                // Fields are a page id short, a record index int and a password byte. The request
                // goes out as 5502 only when the library record exists and is not empty.
                dis.readInt();
                short pageId = dis.readShort();
                int index = dis.readInt();
                byte password = dis.readByte();
                byte[] buf = LibraryMenu.readRecord(index);
                if (buf != null && buf.length > 0) {
                    OutPacket request = new OutPacket((short) 5502);
                    request.writeShort(pageId);
                    request.writeByte(password);
                    request.writeBytes(buf);
                    Connection.send(request);
                    Yapp.browser.submitted = true;
                }
                return;
            }
            case 8: {
                PageHistory.goBack(true);
                MainCanvas.screenIndex = 1;
                return;
            }
            case 9: {
                int pageNum = dis.readInt();
                OutPacket earlyRequest = new OutPacket((short) 5501);
                // For example, pageNum 12 is encoded from "[s:1][i:12]" and sent as command 5501.
                earlyRequest.writeBytes(Connection.encode("[s:1][i:" + pageNum + "]"));
                Connection.send(earlyRequest);
                return;
            }
            case 40: {
                MainCanvas.screenIndex = 5;
                // Item 1 of the current page holds the font size choice. SMALL maps to 0, MEDIUM
                // to 3 and LARGE to 6; an unmatched value keeps the previous size.
                TextMenuItem fontSizeItem = (TextMenuItem) Yapp.browser.currentPage.items.elementAt(1);
                if (fontSizeItem.value.equals(TextRenderer.SMALL)) {
                    TextRenderer.fontSize = 0;
                } else if (fontSizeItem.value.equals(TextRenderer.MEDIUM)) {
                    TextRenderer.fontSize = 3;
                } else if (fontSizeItem.value.equals(TextRenderer.LARGE)) {
                    TextRenderer.fontSize = 6;
                }
                Storage.saveValue("S:FONT-SIZE", TextRenderer.fontSize);
                Images.reload();
                // Every page in history and the current page are marked unlaid and scrolled to the
                // top, so they re-wrap with the new font when shown.
                for (int i = 0; i < PageHistory.history.size(); i++) {
                    ((Page) PageHistory.history.elementAt(i)).laidOut = false;
                    ((Page) PageHistory.history.elementAt(i)).scrollY = 0;
                }
                Yapp.browser.currentPage.laidOut = false;
                Yapp.browser.currentPage.scrollY = 0;
                PageHistory.navigate(Yapp.browser.currentPage);
                return;
            }
            case 41: {
                // Turning the light on is skipped when the platform name contains "SAGEM", so on
                // those devices it stays off. The settings page is rebuilt either way.
                if (Backlight.lightOn) {
                    Backlight.lightOn = false;
                    Storage.saveValue("S:LIGHT-CONTROL", (short) 0);
                } else if (System.getProperty("microedition.platform").indexOf("SAGEM") <= -1) {
                    Backlight.lightOn = true;
                    Storage.saveValue("S:LIGHT-CONTROL", (short) 1);
                }
                PageHistory.showSettings();
                return;
            }
            case 42: {
                FormItem lightLevelItem;
                int level;
                // The value carries a one-character unit suffix
                if (Backlight.lightOn) {
                    lightLevelItem = (FormItem) Yapp.browser.currentPage.items.elementAt(9);
                    // The last character is cut off before parsing, so a three-character value
                    // parses as a two-digit level.
                    level = Integer.parseInt(lightLevelItem.value.substring(0, lightLevelItem.value.length() - 1));
                    Backlight.setLevel(level);
                    return;
                }
                // With the light off, the level is applied first and then the light is switched on
                // and saved, except on SAGEM platforms.
                lightLevelItem = (FormItem) Yapp.browser.currentPage.items.elementAt(9);
                level = Integer.parseInt(lightLevelItem.value.substring(0, lightLevelItem.value.length() - 1));
                Backlight.setLevel(level);
                if (System.getProperty("microedition.platform").indexOf("SAGEM") <= -1) {
                    Backlight.lightOn = true;
                    Storage.saveValue("S:LIGHT-CONTROL", (short) 1);
                    return;
                }
                return;
            }
            case 43: {
                MainCanvas.screenIndex = 5;
                TextMenuItem colorItem = (TextMenuItem) Yapp.browser.currentPage.items.elementAt(4);
                // The index of the option that equals the chosen value becomes the color scheme.
                // If no option matches, the scheme is unchanged; either way the images are
                // reloaded.
                for (int i = 0; i < colorItem.options.length; i++) {
                    if (colorItem.value.equals(colorItem.options[i])) {
                        ScreenConstants.colorScheme = i;
                        ColorSchemes.apply(i);
                    }
                }
                Images.reload();
                MainCanvas.screenIndex = 1;
                return;
            }
            case 49: {
                ScreenConstants.vibroOn = !ScreenConstants.vibroOn;
                // Toggles are stored as short 1 or 0 and then the settings page is rebuilt.
                Storage.saveValue("S:VIBRO", ScreenConstants.vibroOn ? (short) 1 : (short) 0);
                PageHistory.showSettings();
                return;
            }
            case 50: {
                ScreenConstants.soundOn = !ScreenConstants.soundOn;
                Storage.saveValue("S:SOUND", ScreenConstants.soundOn ? (short) 1 : (short) 0);
                PageHistory.showSettings();
                return;
            }
            case 51: {
                PageHistory.restoreOrShowLibrary();
                return;
            }
            case 52: {
                PageHistory.showSettings();
                return;
            }
            case 53: {
                Yapp.yapp.destroy();
                return;
            }
            case 54: {
                Yapp.setMinimized(true);
                return;
            }
            case 55: {
                // With no current account, only the settings page is redrawn.
                ServiceAccount account = ServiceAccount.getCurrentAccount();
                if (account != null) {
                    account.toggleHideOffline();
                }
                PageHistory.showSettings();
                return;
            }
            case 56: {
                ServiceAccount account = ServiceAccount.getCurrentAccount();
                if (account != null) {
                    account.toggleGroups();
                }
                PageHistory.showSettings();
                return;
            }
            case 96: {
                PageHistory.showHelp();
                return;
            }
            case 97: {
                PageHistory.showNoGprsError();
                return;
            }
            case 98: {
                // An int length is followed by the header bytes. The header is passed to
                // sendSettings, which rebuilds it around the page's form values.
                int len = dis.readInt();
                byte[] headerData = new byte[len];
                dis.read(headerData);
                sendSettings(headerData);
                Yapp.browser.submitted = true;
                return;
            }
            case 99: {
                try {
                    // Form items 1, 3 and 4 are the uin, the password and the remember checkbox. A
                    // uin that is not a number becomes 0.
                    ScreenConstants.uin = Integer.parseInt(((FormItem) Yapp.browser.currentPage.items.elementAt(1)).value);
                } catch (Exception ex) {
                    ScreenConstants.uin = 0;
                }
                ScreenConstants.password = ((FormItem) Yapp.browser.currentPage.items.elementAt(3)).value;
                // When the checkbox is unchecked, empty values overwrite any stored credentials.
                if (((CheckBox) Yapp.browser.currentPage.items.elementAt(4)).checked) {
                    Storage.saveBytes("M:YAPP-UIN", Integer.toString(ScreenConstants.uin).getBytes());
                    Storage.saveBytes("M:YAPP-PWD", ScreenConstants.password.getBytes());
                } else {
                    Storage.saveBytes("M:YAPP-UIN", "".getBytes());
                    Storage.saveBytes("M:YAPP-PWD", "".getBytes());
                }
                OutPacket loginRequest = new OutPacket((short) 99);
                // Fields are a byte, the device name, the screen width and height, the referral
                // id, the device id, and the auto-login flag as 1 or 0.
                String loginData = "[b:1][u:" + ScreenConstants.deviceName + "][i:" + ScreenConstants.screenWidth
                        + "][i:" + ScreenConstants.screenHeight + "][u:" + Yapp.referralId + "][u:" + DeviceId.getId()
                        + "][b:" + (ScreenConstants.autoLogin ? 1 : 0) + "]";
                loginRequest.writeBytes(Connection.encode(loginData));
                loginRequest.priority = true;
                Connection.send(loginRequest);
                Yapp.browser.inputText = "";
                Yapp.browser.submitted = true;
                return;
            }
            case 101: {
                Yapp.browser.saveLogin();
                return;
            }
            case 160: {
                // The uin is looked up in account 0's session. A missing contact is created in the
                // ungrouped group, with the uin as its name and status byte 13, before it is
                // selected and opened on screen 2.
                dis.readInt();
                int uin = dis.readInt();
                String uinStr = Integer.toString(uin);
                ServiceAccount account = ServiceAccount.getAccount((byte) 0);
                ContactScreen session = account.session;
                if (session != null) {
                    Contact contact = session.findEntry(uinStr);
                    if (contact == null) {
                        GroupRecord ungrouped = session.getOrCreateUngrouped();
                        contact = new Contact(account, uinStr, uinStr, ungrouped.id, (byte) 13);
                        ungrouped.add(contact);
                    }
                    if (contact != null) {
                        session.selectNode(contact);
                        ServiceAccount.setCurrentIndex(0);
                        ServiceAccount.updateState();
                        MainCanvas.screenIndex = 2;
                        account.addContact(contact);
                    }
                }
                // Cleared even when there is no session and nothing was opened.
                Yapp.browser.submitted = false;
                return;
            }
            case 199: {
                PageHistory.navigate(ServiceAccount.getCurrentAccount().buildLoginForm());
                return;
            }
            case 651: {
                dis.readInt();
                // Builds a page from three strings: the title and two text items.
                Page loginPage = new Page(dis.readUTF());
                loginPage.addItem(new TextItem(dis.readUTF()));
                loginPage.addItem(new TextItem(dis.readUTF()));
                PageHistory.navigate(loginPage);
                return;
            }
            case 703: {
                dis.readInt();
                OutPacket memInfo = new OutPacket();
                memInfo.setCommand((short) 703);
                // Echoes the int from the request and adds the runtime's total memory as a long.
                memInfo.writeInt(dis.readInt());
                memInfo.writeLong(Runtime.getRuntime().totalMemory());
                Connection.send(memInfo);
                Yapp.browser.submitted = true;
                return;
            }
            case 1001: {
                dis.readInt();
                String url = dis.readUTF();
                if (url.length() > 0) {
                    try {
                        // An empty URL is ignored. Because of short-circuiting, the extra byte is
                        // read only when platformRequest returns false, and a value of 1 still
                        // closes the app. Exceptions here end the command quietly.
                        if (Yapp.yapp.platformRequest(url) || dis.readByte() == 1) {
                            Yapp.yapp.destroy();
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            }
            // Unknown commands are ignored.
            default:
                return;
        }
    }
}
