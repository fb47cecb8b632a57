/*
 * When a composing window closes, a modal YES/NO box asks whether to post or send; YES hands the
 * text to the send task, and the window is disposed either way, so NO discards the text.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HuntWriteWndEvent extends WindowAdapter {
    boolean barticle;

    HuntWriteWndEvent(boolean b) {
	barticle = b;
    }

    public void windowClosing(WindowEvent e) {
	HuntWriteWnd wnd = (HuntWriteWnd)e.getWindow();
	if (barticle) {
	    if (MesgBox.MessageBox(wnd, "Do you want to post article?",
				   "Post article", null, true)) {
		String subject = wnd.getTitle();
		String mesg = wnd.getText();
		Hunt.getSendTask().post_one_article(subject, mesg);
	    }
	} else {
	    if (MesgBox.MessageBox(wnd, "Do you want to send mail?",
				   "Send mail", null, true)) {
		// After dropping the first eight title characters, getToken with ">" fills work with the
		// user name, and a second call with a newline fills it with the second argument for
		// send_one_mail.
		String s = wnd.getTitle().substring(8);
		StringBuffer work = new StringBuffer();
		s = Hunt.getToken(s, ">", work);
		// An empty user name sends nothing.
		if (work.length() > 0) {
		    String username = work.toString();
		    s = Hunt.getToken(s, "\n", work);
		    String mesg = wnd.getText();
		    Hunt.getSendTask().send_one_mail(username,
						     work.toString(), mesg);
		}
	    }
	}
	wnd.dispose();
    }
}
