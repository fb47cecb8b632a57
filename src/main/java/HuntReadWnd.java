/*
 * Window for reading a mail or a BBS article, with one Reply menu item whose label and command
 * depend on the barticle flag. Choosing Reply passes the text area contents to Hunt.reply_mail or
 * Hunt.reply_article.
 */
import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HuntReadWnd extends Frame implements ActionListener {
    TextArea tarea;
    
    HuntReadWnd(boolean barticle) {
	MenuBar mb = new MenuBar();
	HuntMenu hm = new HuntMenu(barticle ? "BBS" : "Mail");
	hm.addActionListener(this);
	hm.addMenu("Reply", barticle ? "ReplyArticle" : "ReplyMail");
	mb.add(hm);
	setMenuBar(mb);

	tarea = new TextArea(25, 80);
	add(tarea);
	addWindowListener(new HuntReadWndEvent());
	pack();
    }

    public void addText(String s) {
	tarea.append(s);
    }

    public String getText() {
	return tarea.getText();
    }

    public void setEditable(boolean b) {
	tarea.setEditable(b);
    }

    public void actionPerformed(ActionEvent e) {
	String cmd = e.getActionCommand();
	if (cmd.compareTo("ReplyMail") == 0) {
	    String title = getTitle();
	    String mesg = tarea.getText();
	    // The first five characters of the window title are dropped, and the rest is passed along
	    // with the message text.
	    Hunt.reply_mail(title.substring(5), mesg);
	} else if (cmd.compareTo("ReplyArticle") == 0) {
	    String mesg = tarea.getText();
	    Hunt.reply_article(mesg);
	}
    }
}
