package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import ru.yapp.mobile.Yapp;

public final class GroupChooser extends Form implements CommandListener {
    private TextMenuItem groups;
    private ChoiceGroup choices = new ChoiceGroup("", 1);
    private Command cancelCommand = new Command(Strings.get("cancel"), 3, 0);
    private Command okCommand = new Command(Strings.get("ok"), 4, 0);

    public GroupChooser(TextMenuItem groups) {
        super("");

        this.append(this.choices);
        this.groups = groups;
        for (int i = 0; i < groups.options.length; i++) {
            this.choices.append(groups.options[i], null);
            if (groups.value.equals(this.choices.getString(i))) {
                this.choices.setSelectedIndex(i, true);
            }
        }

        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        Yapp.display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.okCommand)) {
            this.groups.value = this.choices.getString(this.choices.getSelectedIndex());
        }

        Yapp.display.setCurrent(MainCanvas.instance);
        Yapp.browser.needsRedraw = true;
    }
}
