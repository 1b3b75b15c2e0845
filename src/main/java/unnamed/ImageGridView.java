package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.yapp.mobile.Yapp;

/**
 * Grid picker of smileys. Picking one inserts its first text at the caret of the edit box
 * it was opened from.
 */
public final class ImageGridView {
	private int selectedIndex;
	private int columns = 0;
	private int rows = 0;
	public static int cellWidth = 16;
        public static int rowHeight;
	public int offsetX = 0;
        public int offsetY = 0;

	private MessageEditBox textBox;

	public ImageGridView(MessageEditBox textBox) {
		selectedIndex = 0;

		this.textBox = textBox;
		// screenWidth must be at least cellWidth, or columns is zero and the divisions below
		// fail.
		columns = ScreenConstants.screenWidth / cellWidth;
		rows = Images.smileys.length/ columns;
		// One more row for the images left over
		rows += Images.smileys.length % columns > 0 ? 1 : 0;

		Yapp.display.setCurrent(MainCanvas.instance);
	}

	public final void handleKey(int key, int gameAction) {
		if (key == '2' || gameAction == Canvas.UP) {
			// Move one row up, wrapping to the last row
			int wrapped = Images.smileys.length - Images.smileys.length % columns + selectedIndex;
			selectedIndex = (selectedIndex - columns < 0) ? wrapped >= Images.smileys.length ? wrapped - columns : wrapped : selectedIndex - columns;
			return;
		}
		if (key == '8' || gameAction == Canvas.DOWN) {
			// Move one row down, wrapping to the first row
			int wrapped = selectedIndex - columns * rows + columns;
			selectedIndex = (selectedIndex + columns >= Images.smileys.length) ? wrapped >= 0 ? wrapped : wrapped + columns : selectedIndex + columns;
			return;
		}
		if (key == '4' || gameAction == Canvas.LEFT) {
			if (--selectedIndex < 0) {
				selectedIndex = Images.smileys.length - 1;
			}
			return;
		}
		if (key == '6' || gameAction == Canvas.RIGHT) {
			if (++selectedIndex >= Images.smileys.length) {
				selectedIndex = 0;
			}
			return;
		}

		// Insert at the caret, then go back to the edit box and clear MainCanvas.overlay.
		if (key == ScreenConstants.rightSoftKey) {
			textBox.insert(Images.smileys[selectedIndex].texts.
									 firstElement().toString(),
									 textBox.getCaretPosition());
			Yapp.display.setCurrent(textBox);
			MainCanvas.overlay = null;
			return;
		}
		if (key == ScreenConstants.leftSoftKey) {
			Yapp.display.setCurrent(textBox);
			MainCanvas.overlay = null;
			return;
		}
		if (key == '0') {
			Yapp.browser.toggleHeader();
		}
	}

	public final void paint(Graphics g) {
		// Save current clip
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int top = Yapp.browser.getHeaderHeight();

		// Clip according to active viewport and translate coordinates - the rest of the
		// layout code doesn't need to know that the active viewport is smaller than
		// the screen - it always layouts itself beginning from top (0,0) coordinate.
		g.setClip(0, Yapp.browser.getHeaderHeight(), ScreenConstants.screenWidth,
					 Yapp.browser.computeViewHeight());
		g.translate(0, top);

                g.setColor(Yapp.browser.currentPage.backgroundColor);
                g.fillRect(0,0,ScreenConstants.screenWidth, Yapp.browser.computeViewHeight());

                // rowHeight must be set before painting because it is a divisor below. Centers the
                // grid vertically: content 200, rowHeight 20 and 4 rows give 60. The offset is
                // clamped at 0 when the grid is taller.
                offsetY = Yapp.browser.computeViewHeight()/2 - (rowHeight*rows)/2;
                if (offsetY < 0) offsetY = 0;

                int scrolledRows = 0;
                // One-based row of the selection. If it lies below the rows that fit, the grid
                // scrolls up by the excess, so that row is the last one shown. With 5 rows fitting
                // and row 7 selected, it scrolls by 2 rows.
                int row = selectedIndex / columns + 1;
                int displayRows = Yapp.browser.computeViewHeight()/rowHeight;
                if ( row>displayRows) {
                        scrolledRows = row - displayRows;
                }
                offsetY -= scrolledRows*rowHeight;

		// Centers the columns: width 170 and cellWidth 16 give 10 columns and offset 5.
		offsetX = (ScreenConstants.screenWidth / 2) - ((cellWidth * columns) / 2);

                for (int i = 0; i< rows; i++) {
                        for (int j = 0; j< columns; j++) {
                                int index = columns*i + j;
                                if (index >= Images.smileys.length) {
                                        break;
                                }

                                // Centers each image in its cell. The selection frame adds a
                                // 2-pixel margin around it.
                                int dx = cellWidth/2 - Images.smileys[index].image.getWidth()/2;
                                int dy = rowHeight/2 - Images.smileys[index].image.getHeight()/2;

                                if (index == selectedIndex) {
                                        g.setColor(0);
                                        g.drawRect(offsetX+dx-2, offsetY+dy-2, Images.smileys[index].image.getWidth()+4, Images.smileys[index].image.getHeight()+4);
                                }
                                g.drawImage(Images.smileys[index].image, offsetX+dx, offsetY+dy , 0);
                                offsetX += cellWidth;
                        }

                        offsetY += rowHeight;
                        if (offsetY > Yapp.browser.computeViewHeight()) {
                                break;
                        }

                        offsetX = (ScreenConstants.screenWidth / 2) - ((cellWidth * columns) / 2);
                }

		// Restore translation
		g.translate(0, -top);

		// Restore clipping
		g.setClip(clipX, clipY, clipW, clipH);

		// Soft keys are drawn in screen coordinates and only while the header is not hidden.
		if (!Yapp.browser.headerHidden) {
			MainCanvas.drawSoftKeys(g,
                                                         Images.smileys[selectedIndex].title,
                                                         Strings.get("cancel"),
														 Strings.get("ok"), false, "", false);
		}

	}
}
