/*
 * Modal dialog helpers: MessageBox shows multi-line text with YES/NO or OK buttons and reports
 * whether OK was chosen, and InputBox asks for one line of text. Both use one MesgBoxEvent as
 * window and button listener, center the packed dialog on screen, block in setVisible until that
 * listener disposes it, then read the outcome from it.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;

class MesgBox {
    /**
     * Splits the text at each newline into one label per line in a single column; "a\nb" gives two
     * labels, and a trailing newline adds an empty last label.
     */
    static void make_text_labels(Dialog dialog, String s) {
	int ns = 0;
	int pos = s.indexOf('\n');
	Panel panel = new Panel(new GridLayout(0, 1));
	while (pos != -1) {
	    String wk = s.substring(ns, pos);
	    panel.add(new Label(wk));
	    ns = pos + 1;
	    pos = s.indexOf('\n', ns);
	}
	// The text after the last newline, or the whole text when there is none, still needs its own
	// label.
	String wk = s.substring(ns);
	panel.add(new Label(wk));
	dialog.add(panel, "Center");
    }

    public static boolean MessageBox(Frame w,
				     String message,
				     String title,
				     Image icon,
				     boolean ask) {
	Dialog dialog = new Dialog(w, title, true);
	MesgBoxEvent msgevent = new MesgBoxEvent(dialog);
	dialog.addWindowListener(msgevent);
	if (icon != null) {
	    dialog.add(new MesgBoxImage(icon), "West");
	}
	make_text_labels(dialog, message);

	if (ask) {
	    Panel panel = new Panel();
	    Button button = new Button("YES");
	    // YES uses the command OK, so MesgBoxEvent treats it the same as the lone OK button below.
	    button.setActionCommand("OK");
	    button.addActionListener(msgevent);
	    panel.add(button);
	    button = new Button("N O");
	    button.setActionCommand("CANCEL");
	    button.addActionListener(msgevent);
	    panel.add(button);
	    dialog.add(panel, "South");
	} else {
	    Panel panel = new Panel();
	    Button button = new Button("OK");
	    button.setActionCommand("OK");
	    button.addActionListener(msgevent);
	    panel.add(button);
	    dialog.add(panel, "South");
	}
	dialog.pack();
	
	// center the dialog on the screen
	Toolkit tk = Toolkit.getDefaultToolkit();
	Dimension sz = dialog.getSize();
	Dimension scsz = tk.getScreenSize();
	// A 1024-wide screen and a 300-wide dialog give x = 362.
	dialog.setLocation((scsz.width - sz.width) / 2,
			   (scsz.height - sz.height) / 2);
	dialog.setVisible(true);
	dialog.toFront();
	// Closing the dialog from its title bar leaves this false, the same as choosing NO.
	return msgevent.isok();
    }

    public static String InputBox(Frame w, String message, String title, Image icon) {
	Dialog dialog = new Dialog(w, title, true);
	MesgBoxEvent msgevent = new MesgBoxEvent(dialog);
	dialog.addWindowListener(msgevent);
	if (icon != null) {
	    dialog.add(new MesgBoxImage(icon), "West");
	}
	Panel panel = new Panel();
	TextField text = new TextField(40);
	panel.add(new Label(message));
	panel.add(text);
	dialog.add(panel, "Center");

	panel = new Panel();
	Button button = new Button("OK");
	button.setActionCommand("OK");
	button.addActionListener(msgevent);
	panel.add(button);
	button = new Button("CANCEL");
	button.setActionCommand("CANCEL");
	button.addActionListener(msgevent);
	panel.add(button);
	dialog.add(panel, "South");
	dialog.pack();

	// center the dialog on the screen
	Toolkit tk = Toolkit.getDefaultToolkit();
	Dimension sz = dialog.getSize();
	Dimension scsz = tk.getScreenSize();
	dialog.setLocation((scsz.width - sz.width) / 2, (scsz.height - sz.height) / 2);
	dialog.setVisible(true);
	dialog.toFront();

	// The field's text can still be read after the dialog is disposed; CANCEL or closing the
	// window yields null.
	if (msgevent.isok()) {
	    return text.getText();
	} else {
	    return null;
	}
    }
}
