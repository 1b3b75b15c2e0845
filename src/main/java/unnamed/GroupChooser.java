/*
 * Shows a single-choice list of a text menu item's options, preselects the one equal to its
 * current value, and makes itself current as soon as it is built. OK copies the selected option's
 * string into the item's value. Both commands return to the main canvas and flag the browser for a
 * redraw.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import ru.yapp.mobile.Yapp;

public final class GroupChooser extends Form implements CommandListener {
    private TextMenuItem menuItem;
    private ChoiceGroup choices = new ChoiceGroup("", Choice.EXCLUSIVE);
    private Command cancelCommand = new Command(Strings.get("cancel"), Command.CANCEL, 0);
    private Command okCommand = new Command(Strings.get("ok"), Command.OK, 0);

    public GroupChooser(TextMenuItem menuItem) {
        super("");

        this.append(this.choices);
        this.menuItem = menuItem;
        for (int i = 0; i < menuItem.options.length; i++) {
            this.choices.append(menuItem.options[i], null);
            // menuItem.value must be non-null, since equals is called on it.
            if (menuItem.value.equals(this.choices.getString(i))) {
                this.choices.setSelectedIndex(i, true);
            }
        }

        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        Yapp.display.setCurrent(this);
    }

    /**
     * Any command other than OK leaves the item's value unchanged.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.okCommand)) {
            this.menuItem.value = this.choices.getString(this.choices.getSelectedIndex());
        }

        Yapp.display.setCurrent(MainCanvas.instance);
        Yapp.browser.needsRedraw = true;
    }
}
