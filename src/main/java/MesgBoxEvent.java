/*
 * Records how a dialog was dismissed: the OK command sets ok and disposes the dialog, while CANCEL
 * or closing the window only disposes it, leaving ok false as set at construction.
 */
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MesgBoxEvent extends WindowAdapter implements ActionListener {
    Dialog dialog;
    boolean ok;

    MesgBoxEvent(Dialog p) {
	dialog = p;
	ok = false;
    }

    public void actionPerformed(ActionEvent e) {
	String cmd = e.getActionCommand();
	if (cmd.equals("OK")) {
	    ok = true;
	    dialog.dispose();
	} else if (cmd.equals("CANCEL")) {
	    dialog.dispose();
	}
    }

    public void windowClosing(WindowEvent e) {
	dialog.dispose();
    }

    public boolean isok() {
	return ok;
    }
}
