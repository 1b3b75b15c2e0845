/*
 * Draws a checkbox form item as a square box filled according to its state, with its label text to
 * the right. Both paint methods share paintBox and differ only in the focus flag; activate flips
 * the state and requests a browser redraw, and save writes that state.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.yapp.mobile.Yapp;

/**
 * Represents checkbox on web page
 */
public final class CheckBox
		extends FormItem {
	public static int colorBackground = 0xffffff;
	public static int colorHighlight = 0xecf7ff;
	public static int colorBorder = 0xd7d7d7;
	public static int colorBorderFocused = 0xc90000;
	public static int colorChecked = 0xeba3a3;

	public boolean checked = false;


	public CheckBox(String label, boolean checked) {
		text = label;
		this.checked = checked;
		posX = 2;
	}

	public final void paint(Graphics g) {
		paintBox(g, false);
	}

	public final void paintSelected(Graphics g) {
		paintBox(g, true);
	}

	public final void onKey(int key, int gameAction) {}

	public final boolean isSelectable() {
		return true;
	}

	public final void activate() {
		checked = !checked;
		Yapp.browser.needsRedraw = true;
	}

	public final void save(DataOutputStream ds)
			throws IOException {
		// One byte per checkbox: 1 when checked, 0 when not.
		ds.writeByte(checked ? 1 : 0);
	}

	private void paintBox(Graphics g, boolean focused) {
		// Fill
		width = height;
		// The checked color takes priority over the focus highlight.
		g.setColor(checked ? colorChecked :
        (focused ? colorHighlight : colorBackground));
		g.fillRect(posX, posY, width, height);

		// Frame rectangle
		g.setColor(focused ? colorBorderFocused : colorBorder);
		// drawRect covers width plus one pixels, so one is subtracted to match the filled area.
		g.drawRect(posX, posY, width - 1, height - 1);

		// Text to the right of the box
		TextRenderer.drawText(g, posX + width + TextRenderer.gap,
				posY + (height - TextRenderer.lineHeight(TextRenderer.getFont())) / 2,
				ScreenConstants.screenWidth - width, text, false,
                    0);
	}
}
