package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.yapp.mobile.Yapp;

/**
 * Класс оформления экранного меню
 */
public final class MenuItem {

	public static int bgColor = 0xFFFFFF; // Цвет выпадающего меню

	public static int borderColor = 0xc7c7c7; // Цвет ограничительной рамки

	public static int selectBorderColor = 0xc90000; // Обводка выбранного пункта

	public static int selectBgColor = 0xecf7ff; // Цвет фона выбранного пункта

	public static int disabledTextColor = 0xc0c0c0; // Цвет отключенного текста

	public static int textColor = 0x3c3c3c; // Цвет текста

	/** Тип меню */
	public byte type;

	/** Заголовок меню */
	public String title = "";

	/** Возможность использования */
	public boolean enabled = true;

	/** Состояние пункта меню */
	public boolean expanded = false;

	/** Данные, отправляемые при выборе пункта */
	public byte[] data;

	/** Дочерние элементы меню */
	public final Vector children;

	/** Индекс выбранного пункта */
	public int selectedIndex = 0;

	/**
	 * Конструктор
	 * 
	 * @param title Заголовок меню
	 */
	public MenuItem(String title)
	{
		this.title = title;
		children = new Vector();
	}

	/**
	 * Конструктор
	 * 
	 * @param type Тип
	 * @param title Заголовок меню
	 */
	public MenuItem(byte type, String title)
	{
		this.type = type;
		this.title = title;
		// Types under 100 get a growable child list; others start with capacity 0.
		if (type < 100)
		{
			children = new Vector();
		}
		else
		{
			children = new Vector(0);
		}
	}

	/**
	 * Конструктор
	 * 
	 * @param title Заголовок меню
	 * @param data Данные, отправляемые при выборе пункта
	 */
	public MenuItem(String title, byte[] data)
	{
		this.title = title;
		this.data = data;
		children = new Vector(0);
	}

	/**
	 * Добавление дочернего пункта меню
	 * 
	 * @param mi Пункт меню
	 */
	public final void addChild(MenuItem mi)
	{
		children.addElement(mi);
	}

	/**
	 * Возвращает true, если есть дочерние элементы
	 * 
	 * @return true, если есть дочерние элементы
	 */
	private boolean hasChildren()
	{
		return (children != null && children.size() > 0); // Если есть дочерние
															// элементы
	}

	/**
	 * Определить ширину текста
	 * 
	 * @param mi Пункт меню
	 * 
	 * @return Возвращает ширину текста
	 */
	private static int maxTextWidth(MenuItem mi)
	{
		// Besides measuring, this moves the selection off a disabled item, so each paint keeps the
		// selection on enabled items.
		int ret = 0;
		int c = 0;
		String val;
		for (int i = 0; i < mi.children.size(); i++)
		{
			c = 0;
			MenuItem active = (MenuItem)mi.children.elementAt(i);
			// Если выбран отключенный пункт, сдвигаем выбор
			if (!active.enabled)
			{
				if (mi.selectedIndex == i)
				{
					moveSelection(mi, true);
				}
			}
			val = active.title; // Если есть дочерние элементы, добавляем >
			if (active.hasChildren())
			{
				val += " > ";
			} // Рассчитываем ширину
			c = TextRenderer.textWidth(val, TextRenderer.getFont()); // Если
																		// больше
																		// чем
																		// текущее
																		// значение,
																		// изменяем
																		// его
			if (c > ret)
			{
				ret = c;
			}
		}
		return ret;
	}

	/**
	 * Обработка клавиш при открытом меню
	 * 
	 * @param keyCode код клавиши
	 * @param keyVal игровое действие клавиши
	 */
	public static void handleMenuKey(int keyCode, int keyVal)
	{
		if (keyCode == '2' || keyVal == Canvas.UP)
		{
			moveSelection(MainCanvas.rootMenu, false); // Выбираем предыдущий
														// элемент
		}
		else if (keyCode == '8' || keyVal == Canvas.DOWN)
		{
			moveSelection(MainCanvas.rootMenu, true); // Переходим к следующему
														// элементу
		}
		else
		{
			// menuVisible takes the result: true while a submenu opens or collapses, false when a
			// leaf fires or nothing is left to collapse, which closes the menu and resets it
			// below.
			if ((keyCode == '5' || keyCode == '6' || keyVal == Canvas.FIRE || keyVal == Canvas.RIGHT || keyCode == ScreenConstants.leftSoftKey))
			{
				// Нажатие на пункт
				Yapp.browser.menuVisible = expandSelected(MainCanvas.rootMenu);
			}
			else if (keyCode == ScreenConstants.rightSoftKey || keyCode == '4'
					|| keyVal == Canvas.LEFT)
			{
				// Назад
				Yapp.browser.menuVisible = collapseSelected(MainCanvas.rootMenu);
			} // Если меню закрыто, восстановим состояния дочерних элементов
				// корневого меню
			if (!Yapp.browser.menuVisible)
			{
				resetSelection(MainCanvas.rootMenu);
			}
		}
	}

	/**
	 * Рисует меню с заданными координатами
	 * 
	 * @param g Graphics графический контекст
	 * @param mi Пункт меню, для которого будет производиться отрисовка
	 * @param x X координата начала
	 * @param y Y координата начала
	 */
	public static void paintMenu(Graphics g, MenuItem mi, int x, int y)
	{
		MenuItem active;
		String val;
		int padding = 4; // Отступ
		int border = 2; // Граница
		int c = Images.footerImage.getHeight() - 4;
		// Width example: widest title 80, arrow 8 give 80 + 2 * 4 + 2 + 8 + 4 = 102, and the
		// filled box adds another 8.
		int menuBoxWidth = maxTextWidth(mi) + (padding * 2) + border; // ширина
																		// текста
																		// с
																		// отступами
																		// и
																		// границей
		int clipX;
		int clipY;
		int clipW;
		int clipH;
		int flagPadding = 4; // Отступ для стрелки
		menuBoxWidth += Images.arrow.getWidth() + flagPadding; // Если меню
																// не помещается
																// по ширине
																// экрана,
																// сдвигаем его
																// влево
		if (x + (menuBoxWidth + padding * 2) > ScreenConstants.screenWidth)
		{
			x = ScreenConstants.screenWidth - (menuBoxWidth + padding * 2);
			if (x < 0)
			{
				x = 0;
			}
		} // Если строка не помещается на экране по вертикали
		if (y + TextRenderer.getLineHeight() > ScreenConstants.screenHeight)
		{
			y = ScreenConstants.screenHeight - y;
			if (y < 0)
			{
				y = 0;
			}
		}
		// The menu hangs from the footer top. Example: screen 320, 5 rows of 20, footer 40, y 0
		// give 320 - 100 - 8 - 36 = 176.
		int yPos = ScreenConstants.screenHeight - (TextRenderer.getLineHeight() * mi.children.size())
				- (padding * 2) - c - y; // Верх меню: от низа экрана вычитаем
											// все пункты, отступы и нижнюю
											// панель
		g.setColor(bgColor);
		g.fillRect(x, yPos, menuBoxWidth + padding * 2, TextRenderer.getLineHeight() * mi.children.size()
				+ padding * 2); // Заливаем область меню цветом bgColor
		g.setColor(borderColor); // Прорисовка рамки
		g.drawRect(x + 2, yPos + 2, menuBoxWidth + border * 2 - 1, TextRenderer.getLineHeight() * mi.children.size()
				+ padding - 1); // Сохраняем область отсечения
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight(); // Настраиваем область отсечения на меню
		g.setClip(x, yPos, menuBoxWidth + padding * 2, TextRenderer.getLineHeight() * mi.children.size() + padding
				* 2); // Восстанавливаем прежнюю область отсечения
		g.setClip(clipX, clipY, clipW, clipH);
		int selY = y;
		int selInt = -1;
		for (int i = 0; i < mi.children.size(); i++)
		{
			active = (MenuItem)mi.children.elementAt(i); // Находим заголовок
															// элемента
			val = active.title;
			int childX = x + padding;
			int childY = yPos + padding + (i * TextRenderer.getLineHeight());
			if (mi.selectedIndex == i)
			{ // Выделяем выбранный пункт
				g.setColor(selectBorderColor);
				g.drawRect(childX, childY, menuBoxWidth - 1, TextRenderer.getLineHeight() - 1);
				g.setColor(selectBgColor);
				g.fillRect(childX + 1, childY + 1, menuBoxWidth - 2, TextRenderer.getLineHeight() - 2);
				// Rows below the selected one are added to selY, so the bottom-anchored submenu is
				// lifted to that row. Example: 5 rows of 20 with row 1 selected add 60.
				selY += TextRenderer.getLineHeight() * (mi.children.size() - i - 1);
			}
			if (active.hasChildren())
			{
				if (mi.selectedIndex == i)
				{ // Если выделен пункт, рисуем выбранную стрелку
					g.drawImage(Images.arrowSelected, x + menuBoxWidth
							+ padding - Images.arrowSelected.getWidth()
							- padding, childY + TextRenderer.getLineHeight() / 2
							- Images.arrowSelected.getHeight() / 2, 0); // Обычный
																		// пункт
				}
				else
				{
					g.drawImage(Images.arrow, x + menuBoxWidth + padding
							- Images.arrow.getWidth() - padding, childY + TextRenderer.getLineHeight() / 2
							- Images.arrow.getHeight() / 2, 0);
				}
				if (active.expanded)
				{ // Запоминаем раскрытое подменю
					selInt = i;
				}
			}
			if (active.enabled)
			{ // отрисовка доступного текста меню
				TextRenderer.drawText(g, x + border + 1 + padding, childY, val, textColor);
			}
			else
			{ // отрисовка отключенного текста
				TextRenderer.drawText(g, x + border + 1 + padding, childY, val, disabledTextColor);
			}
		}

		if (selInt > -1)
		{ // Если есть открытое подменю, рисуем
			// Only the expanded child is drawn, at x equal to this box's width, recursing down the
			// expanded chain.
			paintMenu(g, (MenuItem)mi.children.elementAt(selInt), menuBoxWidth + padding * 2, selY);
		}
	}

	/**
	 * Перемещение выбора по пунктам меню
	 * 
	 * @param mi Пункт меню
	 * @param inc True - вперед, false - назад
	 */
	private static void moveSelection(MenuItem mi, boolean inc)
	{
		// Needs a non-empty child list. When the selected child is expanded, the keys move inside
		// that submenu instead, down the expanded chain as expandSelected and paintMenu follow it.
		MenuItem active = (MenuItem)mi.children.elementAt(mi.selectedIndex);
		if (active.expanded)
		{ // Выбор перемещается внутри раскрытого подменю
			moveSelection(active, inc);
			return;
		}
		if (inc)
		{ // Вперед
			mi.selectedIndex++;
		}
		else
		{ // Назад
			mi.selectedIndex--;
		}
		// Wraps at both ends. Disabled items are skipped by recursing, so at least one item must
		// be enabled.
		if (mi.selectedIndex == mi.children.size())
		{ // После последнего пункта переходим к первому
			mi.selectedIndex = 0;
		}
		else if (mi.selectedIndex < 0)
		{ // Перед первым пунктом переходим к последнему
			mi.selectedIndex = mi.children.size() - 1;
		}
		active = (MenuItem)mi.children.elementAt(mi.selectedIndex);
		if (!active.enabled)
		{ // Пропускаем отключенный пункт
			moveSelection(mi, inc);
		}
	}

	/**
	 * Сворачивает раскрытое подменю выбранного пункта
	 * 
	 * @param mi Пункт меню
	 * 
	 * @return true, если подменю было свернуто
	 */
	private static boolean collapseSelected(MenuItem mi)
	{
		// Collapses one level only. With nothing expanded, the selection returns to the first item
		// and false closes the menu.
		MenuItem active = (MenuItem)mi.children.elementAt(mi.selectedIndex); // Находим
																				// выбранный
																				// дочерний
																				// пункт
		if (active.expanded)
		{ // Если раскрыто - сворачиваем и сбрасываем выбор
			active.selectedIndex = 0;
			active.expanded = false;
			return true;
		}
		mi.selectedIndex = 0;
		return false;
	}

	/**
	 * Разворачивать сверток
	 * 
	 * @param mi Пункт меню
	 * 
	 * @return true, если развернуто
	 */
	private static boolean expandSelected(MenuItem mi)
	{
		// Walks down already expanded submenus to the selected item there. A leaf closes the menu
		// after its action.
		MenuItem active = (MenuItem)mi.children.elementAt(mi.selectedIndex);
		if (active.hasChildren())
		{
			if (active.expanded)
			{ // Currently expanded
				return expandSelected(active);
			}
			active.expanded = true;
			return true;
		}
		else
		{ // Восстановим настройки
			active.selectedIndex = 0;
			active.expanded = false;
		} // Пункты с типом больше 100 обрабатываются сервисом
		// Types above 100 go to the current session's service, and data bytes go to
		// PacketDispatcher; one item can do both.
		if (active.type > 100)
		{
			ServiceAccount.getCurrentSession().getCursorNode().handleMenuAction(active.type);
		}
		if (active.data != null)
		{
			// Передаем данные пункта
			PacketDispatcher.handleMessage(active.data);
		}
		return false;
	}

	/**
	 * Настройки всех дочерних, включая сами себя, в базовое состояние
	 * 
	 * @param mi Пункт меню
	 */
	private static void resetSelection(MenuItem mi)
	{
		// Follows the expanded chain, collapsing each level and selecting its first item.
		MenuItem active = (MenuItem)mi.children.elementAt(mi.selectedIndex); // находим
																				// дочерний
																				// активный
																				// элемент
		if (active.expanded)
		{
			mi.selectedIndex = 0;
			active.expanded = false;
			resetSelection(active);
		}
		else
		{
			mi.selectedIndex = 0;
		}
	}

	/**
	 * Стереть все дочерние
	 */
	public final void clearChildren()
	{
		children.removeAllElements();
	}

}
