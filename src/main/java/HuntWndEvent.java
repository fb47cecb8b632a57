/*
 * Main-window listener: closing calls Hunt.shutdown, and activation moves keyboard focus to the
 * main view.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HuntWndEvent extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
	Hunt.shutdown();
    }

    public void windowActivated(WindowEvent e) {
	Hunt.getMainView().requestFocus();
    }
}
