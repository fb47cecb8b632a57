/*
 * Checks that Hunt.save and Hunt.load round-trip the host, port, user name and window bounds. It
 * also checks that the login window is filled from them and rejects a port that is not a number,
 * and that load keeps the defaults for a short or malformed file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The login window and the setup file it is filled from. */
public class StartTest {

    @Test
    public void loginWindowShowsTheSavedSetup() throws Exception {
        Hunt.setHostName("game.example");
        Hunt.setHostPort(10123);
        Hunt.setUserName("alice");
        Hunt.mainWndBounds = new Rectangle(1, 2, 300, 400);
        // A null bounds is saved so that load gives null back, while the bounds that are set come
        // back equal.
        Hunt.statusViewBounds = null;
        Hunt.messageViewBounds = new Rectangle(5, 6, 7, 8);
        Hunt.save();
        Hunt.load();
        assertEquals(new Rectangle(1, 2, 300, 400), Hunt.mainWndBounds);
        assertNull(Hunt.statusViewBounds);
        assertEquals(new Rectangle(5, 6, 7, 8), Hunt.messageViewBounds);

        HuntLoginWnd wnd = new HuntLoginWnd();
        wnd.setVisible(true);
        assertEquals("game.example", wnd.hostaddr.getText());
        assertEquals("10123", wnd.hostport.getText());
        assertEquals("alice", wnd.username.getText());

        // A port that is no number: an error, and the window stays up to correct it.
        wnd.hostport.setText("abc");
        Button login = TestServer.button(wnd, "Login");
        // The error dialog is modal, so it is answered through TestServer.answer on the event
        // thread.
        TestServer.answer(() -> wnd.actionPerformed(new ActionEvent(login, ActionEvent.ACTION_PERFORMED, "LOGIN")), "Error", "OK");
        assertTrue(wnd.isShowing());
        Button close = TestServer.button(wnd, "Close");
        // Close is called through its listener, and the window is disposed, not just hidden.
        close.getActionListeners()[0].actionPerformed(new ActionEvent(close, ActionEvent.ACTION_PERFORMED, "CLOSE"));
        assertFalse(wnd.isDisplayable());
    }

    @Test
    public void loadOfAShortFileKeepsTheDefaults() throws Exception {
        Files.write(Paths.get("hunt_setup.def"), "onlyhost\n".getBytes());
        Hunt.load();
        assertEquals("onlyhost", Hunt.getHostName());
        assertEquals(Hunt.DEFAULT_PORT, Hunt.getHostPort());
        assertEquals("", Hunt.getUserName());
        assertNull(Hunt.mainWndBounds);

        // The bounds line has three numbers instead of four, so it is ignored and mainWndBounds
        // stays null, while the port line before it is still read.
        Files.write(Paths.get("hunt_setup.def"), "h\n10002\nbob\n10 20 30\n".getBytes());
        Hunt.load();
        assertEquals(10002, Hunt.getHostPort());
        assertNull(Hunt.mainWndBounds);
        // Removing the file means later loads in other tests do not pick up this setup.
        Files.delete(Paths.get("hunt_setup.def"));
    }
}
