package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Элемент для сервисов немного отличается 
 */
public final class IconItem extends FormItem {

	public static int iconSize = 52; // Размер иконки

	public static int backgroundColor = 0x000000; // Цвет фона

	/** Индекс */
	public int index = 0;

	/** Иконка сервиса */
	public Image icon = null;

	/**
	 * Конструктор
	 * @param index
	 */
	public IconItem(int index)
	{
		this.index = index;
	}

	/**
	 * Если не выбран
	 * 
	 * @param g Graphics для отрисовки
	 */
	public final void paint(Graphics g)
	{
		g.drawImage(icon, posX, posY, 0);
	}

	/**
	 * Если выбран
	 * 
	 * @param g Graphics для отрисовки
	 */
	public final void paintSelected(Graphics g)
	{
		// The selected look is a full-width band of icon height plus 4 px, filled before the icon
		// is drawn over it.
		g.setColor(backgroundColor);
		g.fillRect(0, 0, ScreenConstants.screenWidth, icon.getHeight() + 4);
		g.drawImage(icon, posX, posY, 0);
	}

	/** {@inheritDoc} */
	public final void onKey(int keyCode, int keyVal)
	{
	}

	/** {@inheritDoc} */
	public final boolean isSelectable()
	{
		// Icons are always selectable, so link searches stop on them.
		return true;
	}

}
