package unnamed;

import javax.microedition.lcdui.Graphics;

/**класс разделитель между элементами
 */

public final class SpacerItem extends FormItem {

	/**
	 * 
	 * отрисовка разделителя
	 * @param g Graphics для отрисовки
	 */
	public final void paint(Graphics g)
	{
		g.drawImage(Images.spacerImage, posX, posY, 0);
	}

	/** {@inheritDoc} */
	public final void onKey(int keyCode, int keyVal)
	{
	}

	/** {@inheritDoc} */
	public final boolean isSelectable()
	{
		// Never selectable, so the link searches in BrowserCanvas skip spacers.
		return false;
	}

	/** {@inheritDoc} */
	public final void paintSelected(Graphics g)
	{
	}

}
