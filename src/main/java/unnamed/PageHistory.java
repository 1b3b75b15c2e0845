/*
 * Keeps a back stack of pages, moves the browser between them, decodes binary page data into Page
 * objects, and builds several fixed pages. navigate lays out the target page and records the
 * screen being left on the shared history Vector. It records a Messenger placeholder when that
 * screen is index 2, or the current page when it is modal, and then shows the target. goBack
 * either pops the newest entry or jumps to the oldest one and empties the stack. readPage parses a
 * fixed field order with readBytes for length-prefixed blobs, and the show methods assemble pages
 * and hand them to navigate. All state is static, spread over history, Yapp.browser,
 * MainCanvas.screenIndex and ServiceAccount.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import ru.yapp.mobile.Yapp;

public final class PageHistory {

    /**
     * Back stack whose last element is the newest entry. navigate only ever adds the page being
     * left or a Messenger placeholder, never the page being opened.
     */
    public static Vector history = new Vector();

    /**
     * Runs navigate and then tags the newest history entry with param. That entry is the page or
     * placeholder that was current before, not the page just opened. The precondition is that
     * history is non-empty afterwards, because lastElement on an empty Vector throws
     * NoSuchElementException.
     */
    public static void push(Page page, byte param) {
        navigate(page);
        ((Page) history.lastElement()).param = param;
    }

    public static void navigate(Page page) {
        // One-shot flag: a call that finds it set only clears it. That call does no layout, adds
        // nothing to history, changes no page and leaves screenIndex alone.
        if (Yapp.browser.skipNextNavigation) {
            Yapp.browser.skipNextNavigation = false;
        } else {
            // Layout runs once per page, so pages restored from history or already shown are not
            // laid out again.
            if (!page.laidOut) {
                ItemLayout.layoutAll(page);
            }
            // screenIndex still holds the type of the screen being left. Leaving the messenger (2)
            // pushes a placeholder carrying the current account index, so goBack can return to
            // that account. Otherwise only a modal current page is pushed. For example, going from
            // modal A to non-modal B and then to C stores only A, so going back from C returns to
            // A.
            switch (MainCanvas.screenIndex) {
                case 2:
                    history.addElement(new Page("Messenger", (byte) 2, ServiceAccount.getCurrentIndex()));
                    break;
                default:
                    if (Yapp.browser.currentPage != null && Yapp.browser.currentPage.modal) {
                        history.addElement(Yapp.browser.currentPage);
                    }   break;
            }
            // A type 2 page selects the account given by its param and replaces the browser page
            // only when the account state is 0. Either way, screenIndex becomes the new page's
            // type once this switch finishes.
            switch (page.type) {
                case 2:
                    ServiceAccount.setCurrentIndex(page.param);
                    if (ServiceAccount.getState() == 0) {
                        Yapp.browser.setPage(page);
                    }   break;
                default:
                    Yapp.browser.setPage(page);
                    break;
            }   MainCanvas.screenIndex = page.type;
        }
    }

    /**
     * clearAll picks index 0 and empties the stack, while otherwise the last entry is popped. With
     * history [A,B,C], goBack(false) shows C and leaves [A,B], and goBack(true) shows A and leaves
     * an empty stack. With an empty history nothing happens at all.
     */
    public static void goBack(boolean clearAll) {
        int index = clearAll ? 0 : history.size() - 1;
        if (history.size() > 0) {
            Page page = (Page) history.elementAt(index);
            // Saves the scroll offset of a cacheable page as decimal text under "B:POSITION",
            // where restoreOrShowLibrary reads it back. Yapp.browser.currentPage must be non-null
            // here.
            if (Yapp.browser.currentPage.cacheable) {
                Storage.saveBytes("B:POSITION", new StringBuffer().append("").append(Yapp.browser.currentPage.scrollY).toString().getBytes());
            }

            // A placeholder of type 2 restores the messenger by setting screenIndex, the account
            // index and its state directly, without setting a browser page. Any other entry is
            // laid out if needed and shown, and screenIndex is left unchanged in that branch.
            switch (page.type) {
                case 2:
                    MainCanvas.screenIndex = 2;
                    ServiceAccount.setCurrentIndex(page.param);
                    ServiceAccount.updateState();
                    Yapp.browser.submitted = false;
                    break;
                default:
                    if (!page.laidOut) {
                        ItemLayout.layoutAll(page);
                    }   Yapp.browser.setPage(page);
            }   if (clearAll) {
                // The entry is removed only after it has been shown.
                history.removeAllElements();
            } else {
                history.removeElementAt(index);
            }
        }
    }

    /**
     * Clears the pending input text and the submitted flag, and asks for a redraw.
     */
    public static void resetState() {
        Yapp.browser.inputText = "";
        Yapp.browser.submitted = false;
        Yapp.browser.needsRedraw = true;
    }

    /**
     * Fields must be read in exactly the order written, since every record has its own length and
     * one misread shifts all later fields. Any read or image decoding failure propagates as an
     * exception and no page is returned.
     */
    public static Page readPage(byte[] data, boolean activateBrowser) throws Exception {
        // screenIndex changes before parsing starts, so it stays at 1 even if parsing then throws.
        if (activateBrowser) {
            MainCanvas.screenIndex = 1;
        }

        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteInput);
        // Layout read in order: UTF title, int id, modal byte, cacheable byte, int version, short
        // item count, item records, short icon count, icon records, short menu count, menu
        // entries.
        String text = in.readUTF();
        Page page = new Page(text);
        page.id = in.readInt();
        // Only a byte value of exactly 1 counts as true, and every other value gives false.
        page.modal = in.readByte() == 1;
        page.cacheable = in.readByte() == 1;
        page.setVersion(in.readInt());
        // The count is a signed short, so a negative value makes the loop run zero times.
        short count = in.readShort();

        // item records, each starting with its type byte
        for (int index = 0; index < count; ++index) {
            // Each case must consume every field of its record. Type 9 and unknown types read
            // nothing beyond the type byte, so such records must carry no payload.
            switch (in.readByte()) {
                case 1:
                    byte actionType = in.readByte();
                    text = in.readUTF();
                    String target = in.readUTF();
                    ActionItem actionItem = new ActionItem(actionType, text, target);
                    // readBytes yields null when the blob length is zero or unusable, so an item's
                    // data may be null.
                    actionItem.data = readBytes(in);
                    page.addItem(actionItem);
                    break;
                case 2:
                    byte textType = in.readByte();
                    int textArg = in.readInt();
                    text = in.readUTF();
                    byte textOption = in.readByte();
                    byte textFlag = in.readByte();
                    // Unlike the page flags, any nonzero textFlag counts as true.
                    page.addItem(new TextItem(textType, textArg, text, textOption, textFlag != 0));
                    break;
                case 3:
                    byte selectType = in.readByte();
                    int selectArg1 = in.readInt();
                    int selectArg2 = in.readInt();
                    text = in.readUTF();
                    byte selectOption = in.readByte();
                    byte selectFlag = in.readByte();
                    SelectableTextItem selectableItem = new SelectableTextItem(selectType, selectArg1, selectArg2, text, selectOption, selectFlag != 0);
                    selectableItem.data = readBytes(in);
                    page.addItem(selectableItem);
                    break;
                case 4:
                    text = in.readUTF();
                    String inputValue = in.readUTF();
                    short maxLength = in.readShort();
                    int constraints = in.readInt();
                    page.addItem(new TextInputItem(text, inputValue, maxLength, constraints));
                    break;
                case 5:
                    text = in.readUTF();
                    String selected = in.readUTF();
                    TextMenuItem menuItem = new TextMenuItem(text, selected);
                    // The option count is a signed byte, which limits a menu to 127 options.
                    int optionCount = in.readByte();
                    String[] options = new String[optionCount];

                    for (int optionIndex = 0; optionIndex < optionCount; ++optionIndex) {
                        text = in.readUTF();
                        options[optionIndex] = text;
                    }

                    menuItem.options = options;
                    page.addItem(menuItem);
                    break;
                case 6:
                    text = in.readUTF();
                    // The box is checked only when the byte is exactly 1.
                    int checked = in.readByte();
                    page.addItem(new CheckBox(text, checked == 1));
                    break;
                case 7:
                    byte alignment = in.readByte();
                    ImageItem imageItem = new ImageItem(alignment);
                    imageItem.data = readBytes(in);
                    int imageLength = in.readInt();
                    // The length is checked against the bytes still unread before allocating. A
                    // negative or oversized length stops parsing with EOFException rather than
                    // allocating a huge array or reading past the end.
                    if (imageLength < 0 || imageLength > in.available()) {
                        throw new EOFException();
                    }
                    byte[] imageBytes = new byte[imageLength];
                    in.readFully(imageBytes);
                    ByteArrayInputStream imageInput = new ByteArrayInputStream(imageBytes);
                    // createImage decodes the bytes as an image in a format the platform supports,
                    // and a decoding failure aborts readPage.
                    Image image = Image.createImage(imageInput);
                    imageInput.close();
                    imageItem.image = image;
                    imageItem.width = image.getWidth();
                    imageItem.height = image.getHeight();
                    page.addItem(imageItem);
                    break;
                case 8:
                    byte buttonType = in.readByte();
                    text = in.readUTF();
                    ButtonItem buttonItem = new ButtonItem(buttonType, text);
                    buttonItem.data = readBytes(in);
                    page.addItem(buttonItem);
                    break;
                // These types add nothing to the page.
                case 9:
                default:
                    break;
                case 10:
                    page.addItem(new SpacerItem());
                    break;
                case 11:
                    short boxX = in.readShort();
                    short boxY = in.readShort();
                    short boxWidth = in.readShort();
                    short boxHeight = in.readShort();
                    text = in.readUTF();
                    BoxItem boxItem = new BoxItem(boxX, boxY, boxWidth, boxHeight, text);
                    page.addItem(boxItem);
            }
        }
        count = in.readShort();

        // icon records, attached to the items with a matching key
        for (int index = 0; index < count; ++index) {
            // Only icon records of type 9 carry a payload here, and other types consume just their
            // type byte.
            byte recordType = in.readByte();
            switch (recordType) {
                case 9:
                    byte key = in.readByte();
                    int length = in.readInt();
                    if (length < 0 || length > in.available()) {
                        throw new EOFException();
                    }
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    ByteArrayInputStream iconInput = new ByteArrayInputStream(bytes);
                    Image icon = Image.createImage(iconInput);
                    iconInput.close();

                    // The icon goes to every item whose key matches. If no item matches, the icon
                    // is decoded and then discarded, and null slots in the item list are skipped.
                    for (int itemIndex = 0; itemIndex < page.items.size(); ++itemIndex) {
                        FormItem item = (FormItem) page.items.elementAt(itemIndex);
                        if (item != null && item.key == key) {
                            item.iconImage = icon;
                        }
                    }
                    break;
            }
        }
        // The extra menu is built fresh for every parsed page and is enabled only when at least
        // one entry follows.
        MenuItem extraMenu = new MenuItem((byte) 5, "Дополнительно");
        extraMenu.clearChildren();
        short menuCount = in.readShort();
        if (menuCount > 0) {
            extraMenu.enabled = true;

            for (int menuIndex = 0; menuIndex < menuCount; ++menuIndex) {
                MenuItem entry = new MenuItem(in.readUTF());
                entry.data = readBytes(in);
                extraMenu.addChild(entry);
            }
        } else {
            extraMenu.enabled = false;
        }

        page.menu = extraMenu;
        return page;
    }

    /**
     * Reads an int length followed by that many bytes. It returns null for a length of zero or
     * less, for a length larger than the unread bytes, or for any exception. The length int is
     * consumed even when null is returned, so a zero length keeps the stream aligned, but the
     * bytes of a rejected oversized blob are not skipped.
     */
    public static byte[] readBytes(DataInputStream in) {
        try {
            int length = in.readInt();
            if (length <= 0 || length > in.available()) {
                return null;
            } else {
                byte[] bytes = new byte[length];
                in.read(bytes);
                return bytes;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The number and password fields are prefilled from saved values, and the remember box is
     * checked when a number is saved.
     */
    public static void showLoginForm() {
        Page page = new Page(new StringBuffer().append("Yapp! beta, ").append(ScreenConstants.version).toString());
        page.addItem(new TextItem(Strings.get("yapp_number")));
        page.addItem(new TextInputItem(Strings.get("type_your_number"), ScreenConstants.savedUin > 0 ? Integer.toString(ScreenConstants.savedUin) : "", TextField.NUMERIC));
        page.addItem(new TextItem(Strings.get("password")));
        page.addItem(new TextInputItem(Strings.get("type_your_password"), ScreenConstants.savedPassword.length() > 0? ScreenConstants.savedPassword : "", TextField.PASSWORD));
        page.addItem(new CheckBox(Strings.get("remember"), ScreenConstants.savedUin > 0));
        page.addItem(new ButtonItem(Strings.get("connect"), new byte[]{1, 0, 99}));
        page.addItem(new SpacerItem());
        page.addItem(new SelectableTextItem(Strings.get("register"), new byte[]{0, 6, -91}));
        page.addItem(new SelectableTextItem(Strings.get("forget_password"), new byte[]{0, 14, 117}));
        page.addItem(new SelectableTextItem(Strings.get("cant_login"), new byte[]{1, 0, 97}));
        // Counting from 0, index 5 is the connect button (after two labels, two inputs and the
        // checkbox) and index 7 is the register entry after the spacer. Saved credentials
        // therefore put the focus straight on connect.
        page.selectedIndex = ScreenConstants.savedUin > 0? 5 : 7;
        navigate(page);
        // The cached image is released only after the login page has been shown.
        if (Images.cachedImage != null) {
            Images.cachedImage = null;
        }

    }

    /**
     * A non-modal page is not pushed to history when navigating away from it, so going back skips
     * this error page.
     */
    public static void showNoGprsError() {
        Page page = new Page(Strings.get("cant_login"));
        page.modal = false;
        page.addItem(new TextItem(Strings.get("Вероятно у Вас неправильно настроен GPRS. Эту проблему Вы сможете решить одним из следующих способов:\n\n1). Зайти на наш сайт www.yapp.ru и в разделе \"Помощь\" ознакомиться с подробной инструкцией как правильно настроить Ваш телефон.\n\n2). Зайти в любой салон связи, где Вам помогут настроить GPRS-Internet.\n\n3). Обратиться к Вашему сотовому оператору с просьбой прислать настройки GPRS-Internet для Вашего телефона.\n\nПотратьте минуту своего времени, и Вам откроется мир Yapp! с более чем 20 развлекательными сервисами\n\nYapp! Общайся иначе! Знакомься быстрее!")));

        navigate(page);
    }

    /**
     * The key-help page has an empty title and, being non-modal, is also skipped by goBack.
     */
    public static void showHelp() {
        Page page = new Page("");
        page.modal = false;
        page.addItem(new TextItem("Как пользоваться:\n\nВ режиме контакт-листа:\n\nцентр джойстика – открыть диалог или закрыть\\открыть группу.\nджойстик вверх и вниз - перейти между пользователями или группами.\nджойстик влево и вправо - перейти между Yapp! Live, Аськой и М-Агентом.\n\n1 - переключить вид с группами <-> без групп.\n2 и 8 - перейти вверх <-> вниз к ближайшему прикрепленному пользователю.\n3 и 9 - перейти вверх <-> вниз к пользователю с непрочитанным сообщением.\n4 и 6 - перейти на 5 контактов вверх <-> вниз.\n5 - открыть последнее непрочитанное сообщение.\n7 – скрыть - открыть оффлайн контакты\n\nВ режиме общения:\n\nцентр джойстика – написать сообщение.\nджойстик вверх и вниз – листать историю сообщений по одной строке.\nджойстик влево и вправо - листать историю сообщений по пять строк.\n\n2 и 8 - перейти вверх <-> вниз к ближайшему прикрепленному пользователю, открыть его чат.\n3 и 9 - перейти вверх <-> вниз к пользователю с непрочитанным сообщением, открыть его чат.\n5 - цитировать текущее сообщение.\n\nВажно:\n\nЧтобы войти в Аську или М-Агент, введите номер и пароль Аськи или логин и пароль М-Агента."));

        navigate(page);
    }

    /**
     * Does nothing when an offline page is already held in memory. Otherwise it restores the
     * stored web page, or shows a library placeholder when none is stored.
     */
    public static void restoreOrShowLibrary() {
        if (Yapp.browser.offlinePage == null) {
            byte[] data;
            if ((data = Storage.read("B:WEBPAGE")) != null) {
                try {
                    // Passes false so parsing does not switch screenIndex to the browser before
                    // the page is known to be readable.
                    Page page = readPage(data, false);
                    ItemLayout.layoutAll(page);
                    byte[] position = Storage.read("B:POSITION");

                    // A missing or non-numeric position makes new String or parseInt throw, which
                    // is caught here. The page then opens at its default scroll offset instead of
                    // failing.
                    try {
                        page.scrollY = Integer.parseInt(new String(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The restored page is kept as offlinePage, so later calls skip reloading it
                    // from storage.
                    Yapp.browser.offlinePage = page;
                    navigate(Yapp.browser.offlinePage);
                } catch (Exception e) {
                    // If stored data cannot be parsed, nothing is shown and offlinePage stays
                    // null, so the next call tries again.
                    e.printStackTrace();
                    return;
                }
            } else {
                Page page = new Page("Библиотека");
                page.modal = false;
                page.addItem(new TextItem("Выберете часть книги для чтения и она станет доступна для чтения в \"Offline\" без подключения, или доступа к сети."));
                navigate(page);
            }
        }
    }

    /**
     * Lists each setting with its current value, each followed by a change button carrying its own
     * byte code.
     */
    public static void showSettings() {
        Page page = new Page(Strings.get("preferences"));
        page.modal = false;
        String fontName = Strings.get("small");
        // Font sizes 0, 3 and 6 map to small, middle and large, and any other value falls back to
        // the small label set above.
        switch (TextRenderer.fontSize) {
            case 0:
                fontName = Strings.get("small");
                break;
            case 3:
                fontName = Strings.get("middle");
                break;
            case 6:
                fontName = Strings.get("large");
        }

        page.addItem(new TextItem(new StringBuffer().append(Strings.get("font")).append(":").toString()));
        TextMenuItem fontMenu = new TextMenuItem(Strings.get("font"), fontName);
        fontMenu.options = new String[]{Strings.get("small"), Strings.get("middle"), Strings.get("large")};

        page.addItem(fontMenu);
        page.addItem(new ButtonItem(Strings.get("change"), new byte[]{1, 0, 40}));
        page.addItem(new TextItem(new StringBuffer().append(Strings.get("color_scheme")).append(":").toString()));
        // ScreenConstants.colorScheme must be a valid index into the names array, or this lookup
        // throws.
        TextMenuItem schemeMenu = new TextMenuItem(Strings.get("color_scheme"), ColorSchemes.getNames()[ScreenConstants.colorScheme]);

        schemeMenu.options = ColorSchemes.getNames();
        page.addItem(schemeMenu);
        page.addItem(new ButtonItem(Strings.get("change"), new byte[]{1, 0, 43}));
        page.addItem(new TextItem(new StringBuffer().append(Strings.get(("light_control"))).append(": ").append(Backlight.lightOn ? Strings.get("on") : Strings.get("off")).toString()));
        page.addItem(new ButtonItem(Strings.get("change"), new byte[]{1, 0, 41}));
        page.addItem(new TextItem(Strings.get("brightness_tip")));
        // The current backlight level is shown as, for example, "40%", while the options run from
        // 0% to 100% in steps of 10.
        TextMenuItem brightnessMenu = new TextMenuItem(Strings.get("brightness"), new StringBuffer().append(Integer.toString(Backlight.getLevel())).append("%").toString());
        brightnessMenu.options = new String[]{"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"};
        page.addItem(brightnessMenu);
        page.addItem(new ButtonItem(Strings.get("change"), new byte[]{1, 0, 42}));

        page.addItem(new TextItem("Вы можете включить, либо выключить звук, который играет при получении сообщения и удачном входе в Yapp!"));
        page.addItem(new TextItem(new StringBuffer().append("Звук: ").append(ScreenConstants.soundOn ? "Включен" : "Выключен").toString()));
        page.addItem(new ButtonItem(Strings.get("change"), new byte[]{1, 0, 50}));
        page.addItem(new TextItem(new StringBuffer().append("Вибрация: ").append(ScreenConstants.vibroOn ? "Включена" : "Выключена").toString()));
        page.addItem(new ButtonItem(Strings.get("change"), new byte[]{1, 0, 49}));
        page.addItem(new TextItem("Настройки Messenger'а"));
        page.addItem(new TextItem(new StringBuffer().append("Скрывать offline контакты: ").append(ServiceAccount.isHideOffline() ? "Включено" : "Выключено").toString()));
        page.addItem(new ButtonItem(Strings.get("change"), new byte[]{1, 0, 55}));
        ServiceAccount account = ServiceAccount.getCurrentAccount();
        ContactScreen session;
        // The grouping toggle appears only when the current account has an active session.
        if ((session = account.session) != null) {
            // The label reads off ("Выключено") when the session is grouped and on ("Включено")
            // when it is flat.
            page.addItem(new TextItem(new StringBuffer().append("Не отображать группы в текущем мессенджере (").append(account.getServiceName()).append("): ").append(session.isGrouped() ? "Выключено" : "Включено").toString()));
            page.addItem(new ButtonItem(Strings.get("change"), new byte[]{1, 0, 56}));
        }

        navigate(page);
    }
}
