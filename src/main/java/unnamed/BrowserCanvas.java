package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Страница
 */
public final class BrowserCanvas
{

	/** Предыдущая страница */
	public Page previousPage = null;

	/** Текущая страница */
	public Page currentPage = null;

	/** Страница библиотеки, открытая без подключения */
	public Page offlinePage = null;

	/** Вводимый текст */
	public String inputText = "";

	/** Форма передана */
	public boolean submitted = false;

	/** Заголовок страницы скрыт */
	public boolean headerHidden = false;

	/** Показать всплывающее окно */
	public boolean menuVisible = false;

	/** Необходимо перерисовать страницу */
	public boolean needsRedraw = true;

	/** Положение полосы прокрутки */
	public int scrollY = 0;

	/** Высота области для элементов */
	public int viewHeight = ScreenConstants.screenHeight;

	public boolean skipNextNavigation = false; /** отбросить следующую пришедшую страницу */

	/**
	 * Caches and returns the content height: the whole screen while the menu is open, otherwise
	 * the band between header and footer. Example: screen 320, header 30, footer 40 give 280 - 30
	 * = 250.
	 */
	public final int computeViewHeight()
	{
		viewHeight = (menuVisible ? ScreenConstants.screenHeight : getFooterTop() - getHeaderHeight());
		return viewHeight;
	}

	/**
	 * A new page starts with no typed text and not submitted, so the previous page's soft keys and
	 * key handling do not carry over.
	 */
	public final void setPage(Page page)
	{
		// Страница библиотеки считается открытой, пока она на экране
		if (page != offlinePage)
		{
			offlinePage = null;
		}
		currentPage = page;
		inputText = "";
		submitted = false;
		needsRedraw = true;
	}

	public final void paint(Graphics g)
	{
		// Painting is skipped unless something set needsRedraw, and the flag is cleared before
		// drawing.
		if (!needsRedraw)
			return;
		needsRedraw = false;

		g.setColor(currentPage.backgroundColor);
		g.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
		FormItem formItem;
		// The canvas field scrollY is reused as the screen y of the content top, that is the
		// header height, not as the page scroll.
		scrollY = getHeaderHeight();
		viewHeight = computeViewHeight();
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight(); // сохраняем область отсечения

		// Page y maps to screen y by this offset. Example: header 30 and page scroll 100 give -70,
		// so an item at posY 100 is drawn at y 30.
		int offset = -currentPage.scrollY + scrollY;
		// The clip keeps items, even partly visible ones, out of the header and footer.
		g.setClip(0, scrollY, ScreenConstants.screenWidth, viewHeight);

		g.translate(0, offset);

		if (currentPage.items.size() > 0)
		{
			for (int i = 0; i < currentPage.items.size(); i++)
			{
				formItem = (FormItem)currentPage.items.elementAt(i);
				// An item is drawn when it crosses the top edge, crosses the bottom edge, or lies
				// wholly inside the window.
				if (((formItem.posY < currentPage.scrollY) && ((formItem.posY + formItem.height) > currentPage.scrollY)) || ((formItem.posY < currentPage.scrollY + viewHeight) && ((formItem.posY + formItem.height) > currentPage.scrollY + viewHeight)) || ((formItem.posY >= currentPage.scrollY) && ((formItem.posY + formItem.height) <= currentPage.scrollY + viewHeight)))
				{
					if (formItem instanceof TextItem)
					{

						((TextItem)formItem).clipTop = currentPage.scrollY; //в случае текста нужно убрать часть, вышедшую за пределы окна
						((TextItem)formItem).clipBottom = currentPage.scrollY + viewHeight;

					}
					if (i == currentPage.selectedIndex)
					{
						formItem.paintSelected(g);
					}
					else
					{
						formItem.paint(g);
					}
				}
			}
		}

		// Restore transformation/clip.
		g.translate(0, -offset);
		g.setClip(cx, cy, cw, ch);
		// The scroll bar and soft keys use screen coordinates, so they come after the translation
		// and clip are undone; the menu comes last to lie on top.
		paintScrollBarArea(g);
		paintMenu(g);
	}

	/**
	 * Рисуем полосу прокрутки
	 * 
	 * @param g
	 *            графический контекст
	 */
	private void paintScrollBarArea(Graphics g)
	{
		drawScrollBar(g, currentPage.totalHeight, currentPage.scrollY);
	}

	/**
	 * The thumb length is view * view / total and its offset is scrolled * view / total, clamped
	 * to the track end. Example: view 200, page 800, scrolled 300 give length 50 at offset 75.
	 */
	public final void drawScrollBar(Graphics g, int totalHeight, int scrolled) // Рисуем полосу прокрутки
	{
		int bl = 0; // Длина полосы
		if (totalHeight > viewHeight)
		{
			bl = (viewHeight * viewHeight) / totalHeight;
		}
		else
		{
			bl = viewHeight;
		}
		int bb = 0; // Сдвиг полосы
		if (totalHeight <= 0)
		{
			bb = 0;
		}
		else
		{
			bb = (scrolled * viewHeight) / totalHeight;
			if (bb + bl > viewHeight)
			{
				bb = viewHeight - bl;
			}
		}

		// Рисуем фон полосы
		int trackWidth = Images.scrollTrack.getWidth(); // Ширина изображения

		int tx = ScreenConstants.screenWidth - trackWidth; // X положение полосы

		g.drawRegion(Images.scrollTrack, 0, 0, trackWidth, viewHeight, 0, tx, scrollY, Graphics.TOP | Graphics.LEFT);

		// Теперь рисуем саму полосу
		int barWidth = Images.scrollThumb.getWidth(); // Ширина полосы

		tx = ScreenConstants.screenWidth - barWidth; // X положение полосы

		g.drawRegion(Images.scrollThumb, 0, 0, barWidth, bl, 0, tx, scrollY + bb, Graphics.TOP | Graphics.LEFT);
	}

	private void paintMenu(Graphics g)
	{
		// The right label is "Назад" with history, empty without it, and "Отмена" while the menu
		// is open or after a submit.
		if (!headerHidden || menuVisible)
		{
			String strSelect = "Выбрать";
			String strBack = "Назад";
			if (!menuVisible)
			{
				strSelect = "Меню";
			}
			if (!menuVisible && !submitted)
			{
				if (PageHistory.history.size() < 1)
				{
					// Если нет элементов в истории, правая подпись остаётся пустой
					strBack = "";
				}
			}
			else
			{
				// У нас всегда есть возможность выйти из всплывающего окна, даже
				// если история пуста
				strBack = "Отмена";
			}
			MainCanvas.drawSoftKeys(g, currentPage.title, strSelect, strBack, headerHidden, inputText, submitted);
		}
		if (menuVisible)
		{
			MenuItem.paintMenu(g, MainCanvas.rootMenu, 0, 0);
		}
	}

	/**
	 * With the menu open every key goes to the menu. Otherwise the left soft key opens it, and
	 * after a submit only the right soft key acts. A redraw is always requested.
	 */
	public final void handleKey(int keyCode, int keyVal)
	{
		// Если мы в режиме всплывающего меню
		if (menuVisible)
		{
			if (MainCanvas.rootMenu == null)
			{
				// Меню ещё нет, только перерисовываем экран
			}
			else
			{
				MenuItem.handleMenuKey(keyCode, keyVal);
			}
		}
		else
		{

			FormItem activeItem = null;
			if (currentPage.selectedIndex >= 0)
			{
				if (currentPage.items.elementAt(currentPage.selectedIndex) != null)
				{
					if (((FormItem)currentPage.items.elementAt(currentPage.selectedIndex)).isSelectable())
					{
						activeItem = (FormItem)currentPage.items.elementAt(currentPage.selectedIndex);
					}
				}
			}

			if (keyCode == ScreenConstants.leftSoftKey)
			{
				// Левая мягкая клавиша - меню
				MainCanvas.buildRootMenu();
				menuVisible = true;
			}
			else
			{ // Если еще нет формы передачи
				if (!submitted)
				{
					if (keyCode == ScreenConstants.rightSoftKey)
					{ // Переходим назад, только если история не пуста
						if (PageHistory.history.size() > 0)
						{
							// Marks the page as submitted, so navigation keys are ignored until
							// setPage or the right soft key clears it.
							submitted = true;
							skipNextNavigation = false;
							PageHistory.goBack(false); // Переходим назад по истории
						}
						// если ключ 2, или вверх
					}
					else if (keyCode == '2' || keyVal == Canvas.UP)
					{
						selectPrevious(); // если ключ 8, или вниз
					}
					else if (keyCode == '8' || keyVal == Canvas.DOWN)
					{
						selectNext(); // если ключ 4, или лево
					}
					else if (keyCode == '4' || keyVal == Canvas.LEFT)
					{
						// Элемент под курсором (активный элемент может не быть активным)
						if (activeItem != null && activeItem.acceptsKeys())
						{
							activeItem.onKey(keyCode, keyVal);
						}
						else
						{
							// перелистываем страницу
							pageUp();
						}
						// если ключ 6, или впраов
					}
					else if (keyCode == '6' || keyVal == Canvas.RIGHT)
					{
						// Если нажатие клавиши активно на элементе,
						// оставляем его обрабатывать событие
						if (activeItem != null && activeItem.acceptsKeys())
						{
							activeItem.onKey(keyCode, keyVal);
						}
						else
						{
							// перелистываем страницу
							pageDown();
						}
						// если ключ 0
					}
					else if (keyCode == '0')
					{
						// переключаем отображение хедера
						toggleHeader();
						// активация элемента
					}
					else if (keyVal == Canvas.FIRE)
					{
						if (activeItem != null)
						{
							inputText = "";
							activeItem.activate();
						}
					}
				}
				else if (keyCode == ScreenConstants.rightSoftKey)
				{
					this.skipNextNavigation = true;
					submitted = false;
					inputText = "";
				}
			}
		}

		needsRedraw = true;
	}

	/**
	 * Moves down one view but never past the last full view. Example: page 1000, view 250, scroll
	 * 400 becomes 650, and 600 is clamped to 750. A page that fits is reset to 0.
	 */
	private void pageDown()
	{
		int vh = computeViewHeight();
		if (vh < currentPage.totalHeight)
		{
			if (currentPage.scrollY + vh >= currentPage.totalHeight - vh)
			{
				currentPage.scrollY = currentPage.totalHeight - vh;
			}
			else
			{
				currentPage.scrollY += vh;
			}
		}
		if (currentPage.scrollY > 0)
		{
			vh = computeViewHeight();
		}
		if (vh < currentPage.totalHeight)
		{
			if (currentPage.scrollY + vh > currentPage.totalHeight)
			{
				currentPage.scrollY = currentPage.totalHeight - vh;
			}
		}
		else
		{
			currentPage.scrollY = 0;
		}
		needsRedraw = true;
	}

	private void pageUp()
	{
		int vh = computeViewHeight();
		if (currentPage.scrollY >= vh)
		{
			currentPage.scrollY -= vh;
		}
		else
		{
			currentPage.scrollY = 0;
		}
		needsRedraw = true;
	}

	/**
	 * With the selection in view, steps to the previous selectable item, otherwise to the last one
	 * in view. A target above the window top is not taken; the page scrolls up 40 px instead,
	 * stopping at 0.
	 */
	private void selectPrevious()
	{
		int vh = computeViewHeight();
		int i = 0;
		if (isCurrentVisible())
		{
			i = findPrevLink();
		}
		else
		{
			i = findLastVisible(currentPage.scrollY, vh);
		}
		if (i != -1 && ((FormItem)currentPage.items.elementAt(i)).posY >= currentPage.scrollY)
		{
			currentPage.selectedIndex = i;
		}
		else
		{
			if (currentPage.scrollY > 0)
			{
				currentPage.scrollY -= 40;
				if (currentPage.scrollY <= 0)
				{
					currentPage.scrollY = 0;
				}
			}
		}
		needsRedraw = true;
	}

	/**
	 * The target is taken only if its top is inside the window. Otherwise the page scrolls down 40
	 * px, not past the end, and selectNextLink is tried.
	 */
	private void selectNext()
	{
		int vh = computeViewHeight();
		int i = 0;
		if (isCurrentVisible())
		{
			i = findNextLink();
		}
		else
		{
			i = findFirstVisible(currentPage.scrollY, vh);
		}
		if (i != -1 && ((FormItem)currentPage.items.elementAt(i)).posY < currentPage.scrollY + vh)
		{ // Если следующая ссылка видна
			FormItem active = (FormItem)currentPage.items.elementAt(i);
			currentPage.selectedIndex = i;
			if (active.posY + active.height > currentPage.scrollY + vh)
			{
				vh = computeViewHeight();
				if (active.posY + active.height > currentPage.scrollY + vh)
				{
					// Aligns the item bottom with the window bottom. Example: posY 900, height 60,
					// view 250 give scroll 710.
					currentPage.scrollY = active.posY + active.height - vh;
				}
			}
		}
		else
		{
			// Следующая ссылка не видна
			if (vh < currentPage.totalHeight)
			{
				currentPage.scrollY += 40;
			}
			if ((currentPage.scrollY + vh > currentPage.totalHeight) && (vh < currentPage.totalHeight))
			{
				// Не прокручиваем ниже конца страницы
				currentPage.scrollY = currentPage.totalHeight - vh;
			}
			selectNextLink();
		}
		needsRedraw = true;
	}

	/**
	 * Выбрать следующую ссылку, если есть следующая ссылка, расположенная ниже
	 * текущей (YPOS), выбираем ее
	 */
	private void selectNextLink()
	{
		int vh = computeViewHeight();
		int i = findNextLink();
		if (i != -1)
		{
			// With nothing selected any next item is taken; otherwise only one whose bottom fits
			// in the window.
			if (currentPage.selectedIndex == -1 || ((FormItem)currentPage.items.elementAt(i)).posY + ((FormItem)currentPage.items.elementAt(i)).height <= currentPage.scrollY + vh)
			{
				currentPage.selectedIndex = i;
			}
		}
	}

	/**
	 * Если текущий элемент страницы видим.
	 * 
	 * @return если текущий элемент видим, то true, иначе false
	 */
	private boolean isCurrentVisible()
	{
		// Если текущий элемент страницы видим
		if (currentPage.selectedIndex > -1 && ((FormItem)currentPage.items.elementAt(currentPage.selectedIndex)).posY + ((FormItem)currentPage.items.elementAt(currentPage.selectedIndex)).height > currentPage.scrollY && ((FormItem)currentPage.items.elementAt(currentPage.selectedIndex)).posY < currentPage.scrollY + computeViewHeight())
			return true;
		return false;
	}

	/**
	 * Найти следующий активный элемент
	 * 
	 * @return если следующий активный элемент найден, то его индекс, иначе -1
	 */
	private int findNextLink()
	{
		if (null != currentPage && currentPage.items.size() > 0)
		{
			FormItem active;
			int i;
			boolean found = false;
			// The index advances only on a miss, so the loop ends with i on the match.
			// selectedIndex -1 makes the search start at item 0.
			for (i = currentPage.selectedIndex + 1; i < currentPage.items.size() && !found;)
			{
				active = (FormItem)currentPage.items.elementAt(i);
				if (null != active && active.isSelectable())
				{
					found = true;
				}
				else
				{
					i++;
				}
			}
			if (found)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Найти первый видимый активный элемент
	 * 
	 * @param area верхняя граница видимой области
	 * @param vh высота видимой области
	 * @return если активный элемент найден, то его индекс, иначе -1
	 */
	private int findFirstVisible(int area, int vh)
	{
		if (null != currentPage && currentPage.items.size() > 0)
		{
			int i;
			boolean found;
			found = false;
			for (i = 0; i < currentPage.items.size() && !found;)
			{
				FormItem item = (FormItem)currentPage.items.elementAt(i);
				if (item.posY + item.height > area && item.posY < area + vh && item.isSelectable())
				{
					found = true;
				}
				else
				{
					i++;
				}
			}
			if (found)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Найти предыдущую активную ссылку
	 * 
	 * @return если найден, то индекс, иначе -1
	 */
	private int findPrevLink()
	{
		if (null != currentPage && currentPage.items.size() > 0)
		{
			FormItem active;
			int i;
			boolean found = false;
			for (i = currentPage.selectedIndex - 1; i >= 0 && !found;)
			{
				active = (FormItem)currentPage.items.elementAt(i);
				if (active != null && active.isSelectable())
				{
					found = true;
				}
				else
				{
					i--;
				}
			}
			if (found)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Последний видимый активный элемент
	 * 
	 * @param area верхняя граница видимой области
	 * @param vh высота видимой области
	 * @return индекс, если активный элемент найден, иначе -1
	 */
	private int findLastVisible(int area, int vh)
	{
		if (null != currentPage && currentPage.items.size() > 0)
		{
			int i;
			boolean found;
			found = false;
			for (i = currentPage.items.size() - 1; i >= 0 && !found;)
			{
				FormItem item = (FormItem)currentPage.items.elementAt(i);
				if (item.posY + item.height > area && item.posY < area + vh && item.isSelectable())
				{
					found = true;
				}
				else
				{
					i--;
				}
			}
			if (found)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Сохранение набранных имени и пароля
	 */
	public final void saveLogin()
	{
		// Save the new username and password to the settings.
		FormItem items[] = new FormItem[currentPage.items.size()];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = (FormItem)currentPage.items.elementAt(i);
		}
		// Depends on the login page layout: item 1 is the name, item 3 the password, item 4 a
		// CheckBox. A shorter page or another type at 4 throws.
		boolean saveLogin = ((CheckBox)items[4]).checked;

		String name = "";
		byte accountId = ServiceAccount.getCurrentIndex();
		ServiceAccount.getAccount(accountId);
		if (null != items[1].value)
		{
			name = items[1].value;
		}
		// The name is always stored, empty when null, under a key built from the account index,
		// e.g. "M:MESSENGER2-UIN" for account 2.
		Storage.saveBytes("M:MESSENGER" + accountId + "-UIN", name.getBytes());
		String pass = ""; // Пароль обрезается до 8 символов
		if (null != items[3].value)
		{
			// The password is cut to 8 characters: "secret123" becomes "secret12".
			int passLength = items[3].value.length() > 8 ? 8 : items[3].value.length();
			if (passLength <= 0)
			{
				passLength = 0;
			}
			pass = items[3].value.substring(0, passLength);
		}
		// The password is kept only when the box is checked; otherwise an empty one is stored, but
		// the typed one is still sent below.
		if (saveLogin)
		{
			Storage.saveBytes("M:MESSENGER" + accountId + "-PWD", pass.getBytes());
		}
		else
		{
			Storage.saveBytes("M:MESSENGER" + accountId + "-PWD", "".getBytes());
		}
		ServiceAccount currentAccount = ServiceAccount.getCurrentAccount();
		submitted = true;
		currentAccount.sendLogin(name, pass); // Отправляем информацию об аутентификации
		needsRedraw = true;
	}

	/**
	 * Получение высоты верхней части страницы
	 * 
	 * @return высота
	 */
	public final int getHeaderHeight()
	{
		if (headerHidden)
		{ // Если заголовок скрыт
			return 0;
		}
		return Images.headerImage.getHeight();
	}

	/**
	 * Верхняя граница нижней панели
	 * 
	 * @return координата Y верхней границы нижней панели
	 */
	public final int getFooterTop()
	{
		if (headerHidden)
		{
			return ScreenConstants.screenHeight;
		}
		return (ScreenConstants.screenHeight - Images.footerImage.getHeight());
	}

	/**
	 * 
	 * скрыть заголовок
	 * 
	 * @param headerHidden
	 *            от/до
	 */
	private void setHeaderHidden(boolean headerHidden)
	{
		this.headerHidden = headerHidden;
		viewHeight = computeViewHeight();
		scrollY = getHeaderHeight();
	}

	/**
	 * Отображение/скрытие заголовка
	 */
	public final void toggleHeader()
	{
		setHeaderHidden(!headerHidden);
	}

}
