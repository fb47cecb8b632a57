/*
 * Menu whose addMenu overloads create an item, optionally with a keyboard shortcut, set its action
 * command, add it and return the added item.
 */
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;

public class HuntMenu extends Menu {
    HuntMenu() {}
    HuntMenu(String label) {
	super(label);
    }

    public MenuItem addMenu(String label, MenuShortcut s, String cmd) {
	MenuItem mi = new MenuItem(label, s);
	mi.setActionCommand(cmd);
	return add(mi);
    }

    public MenuItem addMenu(String label, String cmd) {
	MenuItem mi = new MenuItem(label);
	mi.setActionCommand(cmd);	
	return add(mi);
    }
}
