/*
 * Checks the rules under the client: run-length compression and the ten-bit packet length in
 * pktio, splitting with Hunt.getToken, coordinate wrapping in HuntPos, and DumpBuffer's hex dump.
 * The pktio tests open a local ServerSocket with a backlog of one, so pktio's constructor can
 * connect before accept is called.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on: packet framing and compression, tokens, wrapping, dumps. */
public class RulesTest {

    @Test
    public void compressionRoundTripsRunsMarkerBytesAndLoneBytes() throws Exception {
        byte[] data = new byte[60];
        Arrays.fill(data, 0, 40, (byte)'a');                // a run longer than 16
        data[40] = (byte)0xf3;                              // a lone byte that looks like a marker
        Arrays.fill(data, 41, 44, (byte)0xf5);
        data[44] = 'b'; data[45] = 'b';                     // a pair stays as it is
        for (int i = 46; i < 60; i++)
            data[i] = (byte)i;
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            pktio p = new pktio("127.0.0.1", ss.getLocalPort());
            byte[] packed = new byte[200];
            int n = p.compress(data, 0, packed, 0, data.length);
            // The 40 'a's become runs of 16, 16 and 8 at two bytes each (6). The lone 0xf3 and the
            // three 0xf5s each need a marker plus the byte (2 + 2). The pair stays two bytes, and
            // the 14 bytes 46 to 59 are copied unchanged.
            assertEquals(6 + 2 + 2 + 2 + 14, n);
            byte[] back = new byte[200];
            assertEquals(data.length, p.uncompress(packed, 0, back, 0, n));
            assertArrayEquals(data, Arrays.copyOf(back, data.length));
            p.sock.close();
        }
    }

    @Test
    public void packetOverTwoHundredFiftyFiveBytesCrossesTheSocket() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            pktio p = new pktio("127.0.0.1", ss.getLocalPort());
            Socket peer = ss.accept();
            byte[] out = new byte[1024];
            out[0] = Hunt.HCLIT_SENDMAILBODY;
            for (int i = 0; i < 600; i++)
                out[2 + i] = (byte)(i % 200);
            p.send_packet_c(out, 600);

            DataInputStream in = new DataInputStream(peer.getInputStream());
            byte[] wire = new byte[602];
            in.readFully(wire);
            // 600 = 0x258 needs ten bits. Its top two bits (0x2) sit in bits 6 and 7 of the opcode
            // byte as 0x80, and 0x58 fills the second byte. Values i % 200 stop at 199, so nothing
            // is compressed and 602 bytes cross.
            assertEquals(Hunt.HCLIT_SENDMAILBODY | 0x80, wire[0] & 0xff);   // 600 = 0x258
            assertEquals(0x58, wire[1] & 0xff);

            peer.getOutputStream().write(wire);
            byte[] got = new byte[1024];
            p.receive_packet_c(got, 1024);
            // Only the low six bits of the first byte are the opcode; the high two belong to the
            // length.
            assertEquals(Hunt.HCLIT_SENDMAILBODY, got[0] & 0x3f);
            assertArrayEquals(Arrays.copyOfRange(out, 2, 602), Arrays.copyOfRange(got, 2, 602));

            // The same packet in three parts, each after more than the 100 ms read timeout:
            // half the header, the rest of it with half the payload, then the rest.
            Thread writer = new Thread(() -> {
                try {
                    for (int[] part : new int[][] { { 0, 1 }, { 1, 300 }, { 300, 602 } }) {
                        Thread.sleep(150);
                        peer.getOutputStream().write(wire, part[0], part[1] - part[0]);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            Arrays.fill(got, (byte)0);
            writer.start();
            do      // timeouts, each as a packet of two zero header bytes, then the whole packet
                assertTrue(p.receive_packet_c(got, 1024));
            while (got[0] == 0 && got[1] == 0);
            // Bytes that arrive across timeouts are kept, so a header split 1 and 299 bytes is put
            // back together unchanged.
            assertArrayEquals(Arrays.copyOfRange(wire, 0, 2), Arrays.copyOfRange(got, 0, 2));
            assertArrayEquals(Arrays.copyOfRange(out, 2, 602), Arrays.copyOfRange(got, 2, 602));
            writer.join();

            // Bytes that look like run markers take two bytes each: 1200 does not fit the header.
            for (int i = 0; i < 600; i++)
                out[2 + i] = (byte)(0xf1 + i % 2);
            // Alternating 0xf1 and 0xf2 never form a run, so each takes a marker, and 1200 exceeds
            // the 1023 that ten length bits hold.
            assertFalse(p.send_packet_c(out, 600));
            peer.close();
            p.sock.close();
        }
    }

    @Test
    public void getTokenSplitsAtTheFirstDelimiter() {
        StringBuffer token = new StringBuffer();
        // The token is what precedes the first delimiter and the result is what follows it. With
        // no delimiter the whole input becomes the token and null is returned, and a leading
        // delimiter gives an empty token.
        assertEquals("20 30", Hunt.getToken("10 20 30", " ", token));
        assertEquals("10", token.toString());
        assertNull(Hunt.getToken("word", " ", token));
        assertEquals("word", token.toString());
        assertEquals("", Hunt.getToken("end,", " ,", token));
        assertEquals("end", token.toString());
        assertEquals(" b", Hunt.getToken(", b", " ,", token));
        assertEquals("", token.toString());
        // A null input also returns null and clears the token left from the previous call.
        assertNull(Hunt.getToken(null, " ", token));
        assertEquals("", token.toString());
    }

    @Test
    public void positionsWrapAroundTheWorld() {
        HuntWorldMap.make(100, 50);
        HuntPos pos = new HuntPos(-3, 55);
        // Coordinates are reduced modulo the size make set: -3 + 100 = 97 and 55 - 50 = 5.
        assertEquals(97, pos.get_x());
        assertEquals(5, pos.get_y());
        pos.set_pos(105, -1);
        assertEquals(5, pos.get_x());
        assertEquals(49, pos.get_y());
    }

    @Test
    public void dumpAppendsHexLinesWithTheirOffsets() throws Exception {
        byte[] data = { 0, 1, 2, 10, (byte)0xff, 5, 6, 7, 8, 9 };
        DumpBuffer.dump(data, data.length);
        List<String> lines = Files.readAllLines(Paths.get("dump.txt"));
        // A dump starts with a ==== line, then at most eight bytes per line in unpadded lowercase
        // hex, ending in a colon and the offset of the line's first byte. Only the last three
        // lines are compared, since the file may hold earlier dumps.
        assertEquals(List.of("====", "0 1 2 a ff 5 6 7 :0", "8 9 :8"), lines.subList(lines.size() - 3, lines.size()));

        // As when dump.txt could not be opened: the dump is skipped, the caller goes on.
        java.io.FileOutputStream opened = DumpBuffer.outputStream;
        DumpBuffer.outputStream = null;
        try {
            DumpBuffer.dump(data, data.length);
        } finally {
            DumpBuffer.outputStream = opened;
        }
    }
}
