/*
 * Edits a text input item's value in a full-screen TextBox. The constructor copies the item's
 * hint, length limit, mode and value, then shows itself as its own command listener. OK writes the
 * text back to the item and returns to the main canvas. Cancel clears the box and returns, leaving
 * the item unchanged. Smiles, offered only for unrestricted input, opens an image grid overlay.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.yapp.mobile.Yapp;

public final class MessageEditBox extends TextBox implements CommandListener {
	/** Смайлики */
	public final Command smilesCommand = new Command(Strings.get("smiles"),
			Command.EXIT, 1);
	/** Отмена */
	public final Command cancelCommand = new Command(Strings.get("cancel"),
			Command.BACK, 1);
	/** Ok */
	public final Command okCommand = new Command(Strings.get("ok"),
			Command.OK, 1);
	/** Редактируемый элемент */
	private TextInputItem editedItem;

	/**
	 * Конструктор
	 * 
	 * @param item Элемент редактирования
	 */
	public MessageEditBox(TextInputItem item) {
		super(item.hint, "", item.maxLength, item.inputMode);

		this.editedItem = item;

		// A null item value starts the editor empty.
		if (item.value != null) {
			setString(item.value);
		} else {
			setString("");
		}

		addCommand(cancelCommand);
		addCommand(okCommand);
		if (item.inputMode == TextField.ANY) {
			addCommand(smilesCommand);
		}
		setCommandListener(this);

		Yapp.display.setCurrent(this);
	}

	/** {@inheritDoc} */
	public final void commandAction(Command c, Displayable d) {
		if (c.equals(okCommand)) {
			editedItem.value = getString(); // Задаем значение
			Yapp.display.setCurrent(MainCanvas.instance);
			// The browser paints only while needsRedraw is set, so without this the screen would
			// keep its old content.
			Yapp.browser.needsRedraw = true;
		} else if (c.equals(cancelCommand)) {
			setString("");
			Yapp.display.setCurrent(MainCanvas.instance);
			Yapp.browser.needsRedraw = true;
		} else if (c.equals(smilesCommand)) {
			MainCanvas.overlay = new ImageGridView(this);
		}
	}
}
