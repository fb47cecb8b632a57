/*
 * Message window with a read-only log above a one-line input field. Pressing Enter in the field
 * hands its text to Hunt.send_message, while display appends each incoming line to the log and
 * keeps it scrolled to the end.
 */
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HuntMessageView extends Frame implements ActionListener {
    TextArea messageList;
    TextField editWnd;

    HuntMessageView() {
	super("message");
	messageList = new TextArea(10, 80);
	messageList.setEditable(false);
	add(messageList, "Center");
	editWnd = new TextField();
	add(editWnd, "South");
	editWnd.addActionListener(this);
	setResizable(true);
	pack();
    }

    public void display(String s) {
	messageList.append(s);
	messageList.append("\n");
	// A caret position beyond the text length lands at the end, which scrolls the log to the
	// newest line.
	messageList.setCaretPosition(Integer.MAX_VALUE);
    }

    public void setFocus() {
	toFront();
	editWnd.requestFocus();
    }

    public void actionPerformed(ActionEvent e) {
	TextField hedit = (TextField)e.getSource();
	String mesg = hedit.getText();
	// Selecting the sent text lets the next typing replace it.
	hedit.selectAll();
	Hunt.send_message(mesg);	
    }
}
