/*
 * Shows an optional image as a selectable form entry. paint draws it at the item's position, and
 * paintSelected also draws a frame around it. The static scaleImage makes a resized copy of any
 * image. Key presses are ignored, and the image field starts null, so nothing is drawn until
 * something assigns it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends FormItem {
	public int alignment = 0;
	public Image image = null;
	public byte[] imageData;

	public ImageItem(byte alignment) {
		this.alignment = alignment;
	}

	public ImageItem(byte[] data, int alignment) {
		this.imageData = data;
		this.alignment = alignment;
	}

	public final void paint(Graphics graphics) {
		if (this.image != null) {
			graphics.drawImage(this.image, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void paintSelected(Graphics graphics) {
		if (this.image != null) {
			graphics.drawImage(this.image, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
			// Width is refreshed from the image so the frame below fits it; with a null image the
			// previous width is kept.
			this.width = this.image.getWidth();
		}
		graphics.setColor(13831690);
		// drawRect covers width+1 pixels, so starting one pixel up and left outlines the item with
		// a one-pixel margin: for width 20 at posX 10 the sides fall at x 9 and x 30.
		graphics.drawRect(this.posX - 1, this.posY - 1, this.width + 1, this.height + 1);
	}

	public final void onKey(int keyCode, int action) {
	}

	public final boolean isSelectable() {
		return true;
	}

	// Nearest-neighbour rescale; a zero size falls back to the configured defaults
	public static Image scaleImage(Image source, int targetWidth, int targetHeight) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		if (targetWidth == 0) {
			targetWidth = ScreenConstants.screenWidth;
		}
		if (targetHeight == 0) {
			targetHeight = ScreenConstants.screenHeight - Images.headerImage.getHeight() - Images.footerImage.getHeight();
		}
		Image scaled = Image.createImage(targetWidth, targetHeight);
		Graphics graphics = scaled.getGraphics();
		for (int row = 0; row < targetHeight; row++) {
			for (int col = 0; col < targetWidth; col++) {
				graphics.setClip(col, row, 1, 1);
				// The clip exposes only pixel (col,row), and shifting the source left by
				// col*sourceWidth/targetWidth puts the matching source column there: shrinking 100
				// to 50 wide, col 10 draws the source at x -10, so source pixel 20 shows.
				graphics.drawImage(source, col - col * sourceWidth / targetWidth, row - row * sourceHeight / targetHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Returns an immutable copy of the mutable drawing buffer.
		return Image.createImage(scaled);
	}
}
