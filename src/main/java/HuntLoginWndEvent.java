/*
 * Disposes whichever window it listens to when that window is closed.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HuntLoginWndEvent extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
	e.getWindow().dispose();
    }
}
