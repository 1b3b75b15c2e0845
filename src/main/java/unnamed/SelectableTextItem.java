package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.yapp.mobile.Yapp;

/**
 * TextItem that can be selected by user using navigation keys
 */
public final class SelectableTextItem
		extends TextItem {
	public int selectedTextColor = 0x000000;
	public static int selectedBackground = 0x1871B2;

	public SelectableTextItem(byte key, int textColor, int selectedTextColor,
							  String text, byte style, boolean inline) {
		super(key, textColor, text, style, inline);
		this.selectedTextColor = selectedTextColor;
	}

	public SelectableTextItem(String text, byte[] data) {
		// This variant keeps the text and uses selectedBackground as its text color.
		super((byte) 68, selectedBackground, text, (byte) 0, false);
		this.data = data;
	}

	public final void paint(Graphics g) {
		paintWords(g, false);
	}

	public final void paintSelected(Graphics g) {
		paintWords(g, true);
	}

	public final boolean isSelectable() {
		return true;
	}

	private void paintWords(Graphics g, boolean selected) {
		// Optional image
		if (image != null) {
			g.drawImage(image, posX, posY+offsetY, Graphics.LEFT |
						 Graphics.TOP);
		}

		if (lines == null) {
			return;
		}

		int y = 0;

		// Lines
		for (int i = 0; i < lines.size(); i++) {
			y = ((Integer) lineYs.elementAt(i)).intValue();

			// Only lines inside the half-open band from clipTop to clipBottom are drawn.
			if (y < clipTop || y >= clipBottom) {
				continue;
			}

			// The background under each line is filled first, across that line's text width only.
			// This lets a line switch between selected and plain without leftover pixels.
			g.setColor(selected ? selectedBackground : Yapp.browser.currentPage.backgroundColor);
			g.fillRect(((Integer) lineXs.elementAt(i)).intValue(), y,
					   TextRenderer.textWidth(lines.elementAt(i).toString(), font), font.getHeight());

			TextRenderer.drawText(g, ( (Integer) lineXs.elementAt(i)).intValue(),
					y, lines.elementAt(i).toString(),
					font, (selected ? selectedTextColor : textColor));
		}
	}
}
