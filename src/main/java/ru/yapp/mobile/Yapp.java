package ru.yapp.mobile;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Backlight;
import unnamed.BrowserCanvas;
import unnamed.MainCanvas;
import unnamed.PacketReader;
import unnamed.PageHistory;
import unnamed.ScreenConstants;
import unnamed.Storage;
import unnamed.TextRenderer;

/**
 * The MIDlet: loads the saved settings, shows the splash (screen 0), then the login page.
 */
public final class Yapp extends MIDlet {
	public static Display display;
	public static BrowserCanvas browser;
	public static Yapp yapp;
	/** Referral id from the JAD, sent with the login */
	public static String referralId = "";

	protected final void startApp() {
		// Coming back from pauseApp or setMinimized(true) only shows the canvas again.
		if (yapp != null) {
			display.setCurrent(MainCanvas.instance);
			return;
		}
		yapp = this;
		display = Display.getDisplay(this);
		if (getAppProperty("Referral-Id") != null) {
			referralId = getAppProperty("Referral-Id");
		}
		short fontSize = Storage.readShort("S:FONT-SIZE");
		if (fontSize >= 0) {
			TextRenderer.fontSize = fontSize;
		}
		Backlight.lightOn = Storage.readShort("S:LIGHT-CONTROL") > 0;
		ScreenConstants.soundOn = Storage.readShort("S:SOUND") != 0;
		ScreenConstants.vibroOn = Storage.readShort("S:VIBRO") != 0;
		byte[] uin = Storage.read("M:YAPP-UIN");
		byte[] password = Storage.read("M:YAPP-PWD");
		try {
			ScreenConstants.savedUin = Integer.parseInt(new String(uin));
		} catch (Exception e) {
			ScreenConstants.savedUin = 0;
		}
		ScreenConstants.savedPassword = password == null ? "" : new String(password);
		browser = new BrowserCanvas();
		MainCanvas canvas = new MainCanvas();
		MainCanvas.screenIndex = 0;
		display.setCurrent(canvas);
		new Timer().schedule(new TimerTask() {
			public void run() {
				ScreenConstants.tabWidth = ScreenConstants.screenWidth / ScreenConstants.tabCount;
				PageHistory.showLoginForm();
			}
		}, 1500);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		MainCanvas.stop();
		PacketReader.running = false;
	}

	/**
	 * Hides the program (menu "Свернуть"); showing it again returns to the canvas.
	 */
	public static void setMinimized(boolean minimized) {
		display.setCurrent(minimized ? null : MainCanvas.instance);
	}

	/**
	 * Ends the program (menu "Выход").
	 */
	public final void destroy() {
		destroyApp(true);
		notifyDestroyed();
	}
}
