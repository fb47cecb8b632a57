import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The game server's end of one client connection, for the tests: it reads the client's packets
 * and writes the server's, as ../shared/PROTOCOL.md lays them out.
 */
class TestServer implements AutoCloseable {
    final ServerSocket listen;
    Socket sock;
    DataInputStream in;
    OutputStream out;

    TestServer() throws IOException {
        listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Hunt.setHostName("127.0.0.1");
        Hunt.setHostPort(listen.getLocalPort());
    }

    void accept() throws IOException {
        sock = listen.accept();
        sock.setSoTimeout(5000);
        in = new DataInputStream(sock.getInputStream());
        out = sock.getOutputStream();
    }

    /** Logs the client in as the login window does, answers RESULT 0 and shows a first world. */
    static TestServer login(String user) throws Exception {
        TestServer s = new TestServer();
        Hunt.setUserName(user);
        Hunt.setPassWord("pw");
        Hunt.login_server();
        s.accept();
        s.read();
        s.send(Hunt.HSERV_RESULT, (byte)0);
        s.send(Hunt.HSERV_MAPANDSTATUS, bytes(status(0x30, 10, 20, 0), map("#########################", "  A                      ")));
        waitFor("first status", () -> Hunt.getX() == 10);
        return s;
    }

    /** The next packet from the client: its opcode, then its payload uncompressed. */
    byte[] read() throws IOException {
        int h0 = in.readUnsignedByte();
        byte[] data = new byte[in.readUnsignedByte() | (h0 & 0xc0) << 2];
        in.readFully(data);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(h0 & 0x3f);
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xf0) != 0xf0)
                p.write(data[i]);
            else
                for (int n = (data[i++] & 0xf) + 1; n > 0; n--)
                    p.write(data[i]);
        }
        return p.toByteArray();
    }

    /** Sends one packet; each byte whose high nibble is 0xF goes out as a run of one. */
    void send(int op, byte... payload) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        for (byte b : payload) {
            if ((b & 0xf0) == 0xf0)
                p.write(0xf0);
            p.write(b);
        }
        byte[] c = p.toByteArray();
        byte[] pkt = new byte[c.length + 2];
        pkt[0] = (byte)(op | (c.length & 0x300) >> 2);
        pkt[1] = (byte)c.length;
        System.arraycopy(c, 0, pkt, 2, c.length);
        out.write(pkt);
    }

    /** Shuts the client down as closing its main window does, unless the connection did. */
    public void close() throws Exception {
        RecvTask r = Hunt.getRecvTask();
        if (r.isAlive())
            Hunt.shutdown();
        r.join(2000);
        for (Frame f : Frame.getFrames())
            f.dispose();
        if (sock != null)
            sock.close();
        listen.close();
    }

    /** Joins the parts into one array: strings as their bytes, arrays as they are, numbers as one byte. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object p : parts)
            b.writeBytes(p instanceof String ? ((String)p).getBytes() : p instanceof byte[] ? (byte[])p : new byte[] { ((Number)p).byteValue() });
        return b.toByteArray();
    }

    /** Bytes of s, NUL-padded to len. */
    static byte[] field(String s, int len) {
        return Arrays.copyOf(s.getBytes(), len);
    }

    /** A status block: hunter or guard in the low nibble of typeHunger, hunger in the high. */
    static byte[] status(int typeHunger, int x, int y, int dir) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(typeHunger);
        d.writeShort(x);
        d.writeShort(y);
        d.writeInt(90);
        d.writeInt(1500);
        d.writeInt(7);
        d.writeByte(dir);
        d.write(field("Rifle", 32));
        d.write(field("Bow", 32));
        d.writeShort(20);
        d.writeShort(5);
        for (String item : new String[] { "Shovel", "Food", "Trap", "Rope" })
            d.write(field(item, 32));
        for (int n = 1; n <= 4; n++)
            d.writeShort(n);
        return b.toByteArray();
    }

    /** A map block: terrain and player layers of 25 characters; every player is named bob. */
    static byte[] map(String terrain, String who) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(terrain.getBytes());
        b.writeBytes(who.getBytes());
        for (int i = 0; i < 25; i++)
            b.writeBytes(String.format("%-16s", who.charAt(i) == ' ' ? "" : "bob").getBytes());
        b.writeBytes(new byte[25]);
        return b.toByteArray();
    }

    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (cond.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    static String messages() {
        return ((HuntMessageView)Hunt.getMessageView()).messageList.getText();
    }

    /** The showing frame of the given class, once it is there. */
    static <T extends Frame> T frame(Class<T> type) throws InterruptedException {
        Frame[] found = new Frame[1];
        waitFor(type.getName(), () -> {
            for (Frame f : Frame.getFrames())
                if (type.isInstance(f) && f.isShowing())
                    found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /**
     * Runs action on the event thread, as a click does, waits for the modal dialog it opens,
     * checks its title and presses the named button there too, as the user would. A press from
     * another thread could close the dialog before its modal loop starts, and the loop then waits
     * for ever.
     */
    static void answer(Runnable action, String title, String button) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        EventQueue.invokeLater(() -> { action.run(); done.countDown(); });
        Dialog[] found = new Dialog[1];
        waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog)w).getTitle()))
                    found[0] = (Dialog)w;
            return found[0] != null;
        });
        Button b = button(found[0], button);
        EventQueue.invokeAndWait(() -> {
            for (ActionListener l : b.getActionListeners())
                l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
        });
        done.await(5, TimeUnit.SECONDS);
    }

    static Button button(Container c, String label) {
        for (Component k : c.getComponents()) {
            if (k instanceof Button && label.equals(((Button)k).getLabel()))
                return (Button)k;
            Button inner = k instanceof Container ? button((Container)k, label) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }
}
