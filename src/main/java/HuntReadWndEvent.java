/*
 * Disposes a reading window when the user closes it.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HuntReadWndEvent extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
	e.getWindow().dispose();
    }
}
