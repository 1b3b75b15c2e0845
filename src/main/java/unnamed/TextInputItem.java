/*
 * Single-line text field for forms. It draws a plain or focused background image, then the hint,
 * the value, or one asterisk per character for a password. Editing is handed to a MessageEditBox
 * when the item is activated, and save writes the value as modified UTF-8. Its width and vertical
 * text offset come from the field image size and the current font.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextInputItem extends FormItem {
	public String hint = "";
	private int padding = 0;
	private int offsetY = 0;

	/**
	 * Shared by every instance, so changing it recolours all fields.
	 */
	public static int textColor = 3947580;

	public int inputMode = 0;
	/**
	 * The three-argument constructor keeps this default of 512.
	 */
	public short maxLength = 512;

	/**
	 * A non-positive maxLength falls back to 512.
	 */
	public TextInputItem(final String hint, final String value, final short maxLength, final int inputMode) {
		this.initLayout();
		this.hint = hint;
		this.value = value;
		this.maxLength = ((maxLength > 0) ? maxLength : 512);
		this.inputMode = inputMode;
	}

	public TextInputItem(final String hint, final String value, final int inputMode) {
		this.initLayout();
		this.hint = hint;
		this.value = value;
		this.inputMode = inputMode;
	}

	private void initLayout() {
		this.width = Images.fieldImage.getWidth();
		this.padding = 2;
		// Centres one text line in the field image: a 20-pixel field with a 14-pixel line gives
		// offsetY 3.
		this.offsetY = (Images.fieldImage.getHeight() - TextRenderer.lineHeight(TextRenderer.getFont())) / 2;
	}

	public final void paint(Graphics g) {
		this.paint(g, false);
	}

	public final void paintSelected(Graphics g) {
		this.paint(g, true);
	}

	/**
	 * Keys are ignored here because editing happens in the MessageEditBox opened by activate.
	 */
	public final void onKey(int keyCode, int action) {
	}

	public final boolean isSelectable() {
		return true;
	}

	public final void activate() {
		new MessageEditBox(this);
	}

	public final void save(DataOutputStream stream) throws IOException {
		stream.writeUTF(this.value);
	}

	private void paint(Graphics g, boolean focused) {
		String displayText = this.hint;
		// A null or empty value shows the hint instead.
		if ((this.value != null) && (this.value.length() > 0)) {
			displayText = this.value;
			// password mode shows one asterisk per character
			if (this.inputMode == TextField.PASSWORD) {
				displayText = "";
				for (int i = 0; i < this.value.length(); i++) {
					displayText = displayText + "*";
				}
			}
		}
		if (focused) {
			g.drawImage(Images.fieldFocusedImage, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(Images.fieldImage, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
		}
		// A null hint with no value leaves only the background; the text starts at padding 2 and
		// is limited to width minus 2.
		if (displayText != null) {
			TextRenderer.drawText(g, this.posX + this.padding, this.posY + this.offsetY, this.width - 2, displayText, false, textColor);
		}
	}
}
