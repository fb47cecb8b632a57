/*
 * Covers a session from login to logoff against a TestServer: the login and new-user packets, how
 * status, map and world-map packets fill Hunt's state and views, the packets that keys and talk
 * send, effect flashes, and saving on disconnect. The client's receive thread applies server
 * packets asynchronously, so checks of its state poll with TestServer.waitFor. Each test after the
 * first two starts from TestServer.login, and TestServer.close shuts the client down afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Logging in, the world the server shows, keys, effects, talk and leaving. */
public class SessionTest {

    @Test
    public void loginSendsNameAndPasswordAndShowsTheFirstWorld() throws Exception {
        try (TestServer s = new TestServer()) {
            Hunt.setUserName("alice");
            Hunt.setPassWord("secret");
            Hunt.login_server();
            s.accept();
            assertArrayEquals(TestServer.bytes(Hunt.HCLIT_LOGIN, TestServer.field("alice", 16), TestServer.field("secret", 16), 0, 4), s.read());

            s.send(Hunt.HSERV_RESULT, (byte)0);
            // 0x21 carries type 1 in its low nibble and hunger index 2 in its high nibble, which
            // the panel names Hungry. It is followed by x 12, y 34 and direction byte 2.
            s.send(Hunt.HSERV_MAPANDSTATUS, TestServer.bytes(TestServer.status(0x21, 12, 34, 2),
                    TestServer.map("#########################", "  b                      ")));
            TestServer.waitFor("status", () -> Hunt.getY() == 34);
            assertEquals(12, Hunt.getX());
            assertEquals(Hunt.DIRECTION_E, Hunt.getDir());
            assertEquals(1, Hunt.getType());
            assertEquals("Hungry", HuntStatusPanel.hungryMesg[Hunt.getHungry()]);
            assertEquals(90, Hunt.getHP());
            assertEquals("Bow", Hunt.getWeapon(1));
            assertEquals(4, Hunt.getItemLeft(3));
            HuntMainView view = (HuntMainView)Hunt.getMainView();
            // Column 2 of the first row is where the player layer holds 'b'. Its name comes back
            // space-padded to 16, as TestServer.map writes it.
            assertEquals('b', view.map2char(2, 0));
            assertEquals("bob             ", view.PLAYERNAME(2, 0));
            assertTrue(Hunt.getStatusView().isShowing() && Hunt.getMessageView().isShowing());
        }
    }

    @Test
    public void newUserSendsTheClassByte() throws Exception {
        try (TestServer s = new TestServer()) {
            Hunt.setUserName("gina");
            Hunt.setPassWord("pw");
            Hunt.make_newuser(1);
            s.accept();
            byte[] p = s.read();
            // The layout opens as a login packet does, except that index 33 holds the chosen
            // class, 1 here, where the login sends 0.
            assertEquals(49, p.length);
            assertEquals(Hunt.HCLIT_NEWUSER, p[0]);
            assertArrayEquals(TestServer.field("gina", 16), Arrays.copyOfRange(p, 1, 17));
            assertEquals(1, p[33]);
            assertEquals(4, p[34]);
            assertEquals(' ', p[48]);
        }
    }

    @Test
    public void statusMapAndWorldMapUpdateTheViews() throws Exception {
        try (TestServer s = TestServer.login("alice")) {
            s.send(Hunt.HSERV_STATUS, TestServer.status(0x40, 1, 1, 0));
            TestServer.waitFor("status", () -> Hunt.getX() == 1);
            // 0x40 puts hunger index 4 in the high nibble, named Full.
            assertEquals("Full", HuntStatusPanel.hungryMesg[Hunt.getHungry()]);

            // A 40 x 30 world in two chunks, the last one short: row y holds the digit y % 10.
            s.send(Hunt.HSERV_TRANSMAP_START, (byte)0, (byte)40, (byte)0, (byte)30);
            byte[] world = new byte[1200];
            for (int i = 0; i < world.length; i++)
                world[i] = (byte)('0' + i / 40 % 10);
            s.send(Hunt.HSERV_TRANSMAP_CHUNK, Arrays.copyOf(world, 1000));
            s.send(Hunt.HSERV_TRANSMAP_CHUNK, Arrays.copyOfRange(world, 1000, 1200));
            TestServer.waitFor("world map", () -> HuntWorldMap.writepos == 1200);
            assertEquals(40, HuntWorldMap.getWidth());
            // Index 26 * 40 + 10 = 1050 lies in the second chunk, which starts at 1000.
            assertEquals('6', HuntWorldMap.get(10, 26));     // from the short last chunk
            assertEquals('4', HuntWorldMap.get(0, 24));
            s.send(Hunt.HSERV_MAP, TestServer.map("!***$" + "*****" + "*#***" + "*****" + "*****",
                    "  A               >      "));
            HuntMainView view = (HuntMainView)Hunt.getMainView();
            TestServer.waitFor("map", () -> view.MAP(4, 0) == '$');

            // Facing N from (1,1): row r, column c of the view is world (c - 1, 1 - r), wrapped.
            view.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
            // Row 0, column 0 is world (-1, 1), wrapped to x 39; row 0, column 4 is (3, 1).
            assertEquals('!', HuntWorldMap.get(39, 1));
            assertEquals('$', HuntWorldMap.get(3, 1));
            // Row 4, column 1 is (0, -3), wrapped to y 27.
            assertEquals('*', HuntWorldMap.get(0, 27));
            // The marker at index 18 of the who layer is row 3, column 3, world (2, -2), that is
            // (2, 28).
            assertEquals('8', HuntWorldMap.get(2, 28));     // a player hides the rock under it
            // The '#' at row 2, column 1 is world (0, -1), that is (0, 29), where the old digit
            // remains.
            assertEquals('9', HuntWorldMap.get(0, 29));     // walls are not stored
        }
    }

    /**
     * Hands a KEY_PRESSED event straight to every key listener on the main view, so no keyboard
     * focus is needed.
     */
    static void press(int key) {
        Component view = Hunt.getMainView();
        KeyEvent e = new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : view.getKeyListeners())
            l.keyPressed(e);
    }

    @Test
    public void keysSendMovesTurnsFirePickAndItems() throws Exception {
        try (TestServer s = TestServer.login("alice")) {
            int[][] cases = {
                { KeyEvent.VK_UP, Hunt.HCLIT_MOVE, Hunt.MOVE_FORWARD },
                { KeyEvent.VK_J, Hunt.HCLIT_MOVE, Hunt.MOVE_BACKWARD },
                { KeyEvent.VK_A, Hunt.HCLIT_MOVE, Hunt.MOVE_LEFT },
                { KeyEvent.VK_NUMPAD3, Hunt.HCLIT_MOVE, Hunt.MOVE_RIGHT },
                { KeyEvent.VK_LEFT, Hunt.HCLIT_CHDIR, Hunt.DIRECTION_W },
                { KeyEvent.VK_CONTROL, Hunt.HCLIT_FIRE, 1 },
                { KeyEvent.VK_SPACE, Hunt.HCLIT_FIRE, 2 },
                { KeyEvent.VK_4, Hunt.HCLIT_ITEM, 4 },
            };
            for (int[] c : cases) {
                press(c[0]);
                assertArrayEquals(KeyEvent.getKeyText(c[0]), new byte[] { (byte)c[1], (byte)c[2] }, s.read());
            }
            press(KeyEvent.VK_COMMA);
            assertArrayEquals(new byte[] { Hunt.HCLIT_PICK }, s.read());

            // Setting W first fixes the facing that L turns from, and the turn is sent as the
            // absolute direction N.
            Hunt.setDir(Hunt.DIRECTION_W);
            press(KeyEvent.VK_L);
            assertArrayEquals(new byte[] { Hunt.HCLIT_CHDIR, Hunt.DIRECTION_N }, s.read());
        }
    }

    @Test
    public void effectsFlashTheViewAndClear() throws Exception {
        try (TestServer s = TestServer.login("alice")) {
            HuntMainView view = (HuntMainView)Hunt.getMainView();
            for (int effect = 1; effect <= 4; effect++) {
                // The four effect opcodes are consecutive from HSERV_EFFECT_DAMAGE and set
                // playEffect to 1 through 4. Each clears back to 0 on its own, so the next starts
                // from a clear view.
                s.send(Hunt.HSERV_EFFECT_DAMAGE + effect - 1);
                int expected = effect;
                TestServer.waitFor("effect " + effect, () -> view.playEffect == expected);
                TestServer.waitFor("end of effect " + effect, () -> view.playEffect == 0);
            }
            s.send(Hunt.HSERV_EFFECT_DAMAGE);
            s.send(Hunt.HSERV_EFFECT_DEATH);
            // A second effect sent while the first still plays replaces it, so playEffect ends at
            // 2.
            TestServer.waitFor("death over damage", () -> view.playEffect == 2);
        }
    }

    @Test
    public void talkGoesOutAndMessagesAndWhoShowUp() throws Exception {
        try (TestServer s = TestServer.login("alice")) {
            Hunt.send_message("hello");
            // Plain text goes out as opcode 16 with a length byte. The s prefix sends the same, t
            // adds the 16-byte target field under 17, and b uses 18.
            assertArrayEquals(new byte[] { 16, 5, 'h', 'e', 'l', 'l', 'o' }, s.read());
            Hunt.send_message("s hi");
            assertArrayEquals(new byte[] { 16, 2, 'h', 'i' }, s.read());
            Hunt.send_message("t bob hi");
            assertArrayEquals(TestServer.bytes(17, TestServer.field("bob", 16), 2, "hi"), s.read());
            Hunt.send_message("b all");
            assertArrayEquals(new byte[] { 18, 3, 'a', 'l', 'l' }, s.read());
            Hunt.send_message("/w");
            assertArrayEquals(new byte[] { Hunt.HCLIT_WHO }, s.read());

            s.send(Hunt.HSERV_MESG, TestServer.bytes(TestServer.field("bob", 16), 2, "hi"));
            s.send(Hunt.HSERV_SYSMESG, (byte)4, (byte)'d', (byte)'o', (byte)'w', (byte)'n');
            String long200 = "x".repeat(200);      // a length byte over 127
            s.send(Hunt.HSERV_MESG, TestServer.bytes(TestServer.field("bob", 16), 200, long200));
            s.send(Hunt.HSERV_SYSMESG, TestServer.bytes(200, long200));
            // A who entry is the name field, a four-byte score (0, 0, 4, 0xd2 is 1234), then two
            // bytes: 1 and 1 show as GUARD and ON-Line, and 0 and 0 as HUNTER and Off-Line.
            s.send(Hunt.HSERV_WHO, TestServer.bytes(TestServer.field("bob", 16), 0, 0, 4, 0xd2, 1, 1));
            s.send(Hunt.HSERV_WHO, TestServer.bytes(TestServer.field("al", 16), 0, 0, 0, 9, 0, 0));
            String bob = "bob" + "\0".repeat(13), al = "al" + "\0".repeat(14);
            // Names keep their NUL padding in the view, and the 200-character texts appear whole,
            // so their length bytes are read unsigned.
            String expected = bob + " tell you,hi\ndown\n" + bob + " tell you," + long200 + "\n" + long200 + "\n<GUARD :" + bob + " 1234Point ON-Line >\n<HUNTER:" + al + " 9Point Off-Line>\n";
            TestServer.waitFor("messages", () -> TestServer.messages().equals(expected));
        }
    }

    @Test
    public void quitSendsLogoffAndTheServerClosingShutsDownAndSaves() throws Exception {
        try (TestServer s = TestServer.login("alice")) {
            Hunt.send_message("/q");
            assertArrayEquals(new byte[] { Hunt.HCLIT_LOGOFF }, s.read());
            s.sock.close();
            Hunt.getRecvTask().join(5000);
            assertFalse(Hunt.getMainView().isDisplayable() || Hunt.getMessageView().isDisplayable());
            List<String> saved = Files.readAllLines(Paths.get("hunt_setup.def"));
            // The setup file holds host, port and user name, then x y width height for the main
            // window, six lines in all.
            assertEquals(List.of("127.0.0.1", Integer.toString(s.listen.getLocalPort()), "alice"), saved.subList(0, 3));
            Rectangle r = Hunt.mainWndBounds;
            assertEquals(r.x + " " + r.y + " " + r.width + " " + r.height, saved.get(3));
            assertEquals(6, saved.size());
        }
    }
}
