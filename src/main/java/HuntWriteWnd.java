/*
 * Editable text window for composing an article or a mail; its title and the barticle flag decide,
 * through HuntWriteWndEvent, what happens to the text on close.
 */
import java.awt.Frame;
import java.awt.TextArea;

public class HuntWriteWnd extends Frame {
    TextArea tarea;

    HuntWriteWnd(String s, boolean barticle) {
	super(s);
	addWindowListener(new HuntWriteWndEvent(barticle));
	tarea = new TextArea(25, 80);
	add(tarea);
	pack();
    }

    public void addText(String s) {
	tarea.append(s);
    }

    public String getText() {
	return tarea.getText();
    }
}
