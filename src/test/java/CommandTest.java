/*
 * Drives the client's message-line commands against a TestServer connection and checks the packet
 * each one sends, or the window, dialog or message text it produces. Each test logs in through
 * TestServer.login, types a line with Hunt.send_message, then reads the client's packet from the
 * socket or sends the server's reply packets and waits for the frame they open. The mail and
 * article steps depend on order: a write window must be showing before text is added, and closing
 * it with a YES answer is what sends the header, the body lines and the end packet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.junit.Test;

/** The commands typed on the message line: shop, trade, help, mail, board and reply. */
public class CommandTest {

    static byte[] bytes(Object... parts) {
        return TestServer.bytes(parts);
    }

    @Test
    public void shopAndTradeCommandsSendTheirPackets() throws Exception {
        // Each pair is a typed line and its exact packet. Numbers such as 500 go out as four
        // big-endian bytes (0, 0, 1, 0xf4 is 0x1f4). The type letter w becomes 0 and i becomes 1.
        // Free text is a length byte and then its bytes, so "take it" is 7 followed by the text,
        // and an absent text is a lone 0.
        Object[][] cases = {
            { "/s w 2 500", bytes(41, 0, 2, 0, 0, 1, 0xf4) },
            { "/s a 300", bytes(40, 0, 0, 1, 0x2c) },
            { "/c MyShop", bytes(42, TestServer.field("MyShop", 16)) },
            { "/d i 3", bytes(43, 1, 3) },
            { "/x", bytes(44) },
            { "/m", bytes(45) },
            { "/b i 3", bytes(7, 1, 3) },
            { "/p", bytes(6) },
            { "/t bob 100", bytes(48, TestServer.field("bob", 16), 0, 0, 0, 100) },
            { "/r w 1 take it", bytes(36, 0, 1, 7, "take it") },
            { "/r i 2", bytes(36, 1, 2, 0) },
            { "/i", bytes(34) },
            { "/l", bytes(33) },
            { "/a", bytes(46) },
            { "/*", bytes(47) },
            { "/n Rex", bytes(37, TestServer.field("Rex", 16)) },
            { "/e hello", bytes(35, 5, "hello") },
        };
        try (TestServer s = TestServer.login("alice")) {
            for (Object[] c : cases) {
                Hunt.send_message((String)c[0]);
                assertArrayEquals((String)c[0], (byte[])c[1], s.read());
            }
            // Each malformed line adds one bracketed error line to the message view, in this
            // order, and /r reports itself as the Drop command.
            for (String bad : new String[] { "/b q 3", "/s q 1 2", "/r a 1", "/r w" })
                Hunt.send_message(bad);
            assertEquals("[Buy command: syntax error]\n[Store command: illegal type]\n"
                    + "[Drop command: illegal type]\n[Drop command: no find slot number]\n", TestServer.messages());
        }
    }

    @Test
    public void helpVersionAndUnknownCommands() throws Exception {
        try (TestServer s = TestServer.login("alice")) {
            Hunt.send_message("/?");
            Hunt.send_message("/v");
            String help;
            // The expected help is the same Shift_JIS resource the client prints. The contains
            // check makes sure a real text was loaded, so the comparison is not between two empty
            // strings.
            try (InputStream in = Hunt.class.getResourceAsStream("hunt_help.sjis")) {
                help = new String(in.readAllBytes(), Charset.forName("SJIS"));
            }
            assertTrue(help.contains("/w"));
            assertEquals("==== command list begin ====\n" + help + "==== command list end ====\n"
                    + "Version 1.00 ($Revision$)\n", TestServer.messages());

            // An unknown command after either prefix opens a modal dialog titled Error, which
            // answer dismisses with OK.
            TestServer.answer(() -> Hunt.send_message("/z"), "Error", "OK");
            TestServer.answer(() -> Hunt.send_message("!z"), "Error", "OK");
        }
    }

    /** Closes a write window as the user does and answers YES. */
    static void closeAndSend(Frame wnd, String question) throws Exception {
        // Dispatching WINDOW_CLOSING runs the window's own listeners, so the confirmation dialog
        // titled question appears, and YES makes the window send what it holds.
        TestServer.answer(() -> wnd.dispatchEvent(new WindowEvent(wnd, WindowEvent.WINDOW_CLOSING)), question, "YES");
    }

    @Test
    public void mailAndArticlesAreWrittenSentAndRead() throws Exception {
        try (TestServer s = TestServer.login("alice")) {
            Hunt.send_message("!w bob,Hello");
            HuntWriteWnd mail = TestServer.frame(HuntWriteWnd.class);
            assertEquals("MAIL TO:bob>Hello", mail.getTitle());
            // Two lines become two body packets, each a length byte and the line without its
            // newline, then one end packet.
            mail.addText("line one\nline two");
            closeAndSend(mail, "Send mail");
            assertArrayEquals(bytes(Hunt.HCLIT_SENDMAIL, TestServer.field("bob", 16), 5, "Hello"), s.read());
            assertArrayEquals(bytes(Hunt.HCLIT_SENDMAILBODY, 8, "line one"), s.read());
            assertArrayEquals(bytes(Hunt.HCLIT_SENDMAILBODY, 8, "line two"), s.read());
            assertArrayEquals(bytes(Hunt.HCLIT_SENDEND), s.read());

            Hunt.send_message("!p Notice");
            HuntWriteWnd post = TestServer.frame(HuntWriteWnd.class);
            post.addText("all here");
            closeAndSend(post, "Post article");
            // A post carries only the length-prefixed subject after its opcode, and it reuses the
            // mail body and end opcodes for its text.
            assertArrayEquals(bytes(Hunt.HCLIT_BBS_POST, 6, "Notice"), s.read());
            assertArrayEquals(bytes(Hunt.HCLIT_SENDMAILBODY, 8, "all here"), s.read());
            assertArrayEquals(bytes(Hunt.HCLIT_SENDEND), s.read());

            Hunt.send_message("!l");
            assertArrayEquals(bytes(Hunt.HCLIT_LISTMAIL), s.read());
            Hunt.send_message("!a");
            assertArrayEquals(bytes(Hunt.HCLIT_BBS_LIST), s.read());
            Hunt.send_message("!d 3");
            assertArrayEquals(bytes(Hunt.HCLIT_DELETEMAIL, 3), s.read());

            Hunt.send_message("!r 2");
            assertArrayEquals(bytes(Hunt.HCLIT_READMAIL, 2), s.read());
            // The mail header from the server is a 16-byte sender field, four zero bytes, then a
            // length-prefixed subject.
            byte[] header = bytes(TestServer.field("carol", 16), 0, 0, 0, 0, 2, "Hi");
            s.send(Hunt.HSERV_SENDMAIL, header);
            s.send(Hunt.HSERV_SENDMAILBODY, bytes(4, "body"));
            s.send(Hunt.HSERV_SENDEND);
            HuntReadWnd read = TestServer.frame(HuntReadWnd.class);
            // The sender field is shown with its NUL padding: 5 letters plus 11 NULs make 16, so
            // titles and the From line include them.
            String carol = "carol" + "\0".repeat(11);
            assertEquals("From " + carol, read.getTitle());
            assertTrue(read.tarea.getText().startsWith("From " + carol + "\nDate:"));
            assertTrue(read.tarea.getText().endsWith("\nSubject: Hi\n\nbody\n"));
            read.dispose();

            Hunt.send_message("!f 1");
            assertArrayEquals(bytes(Hunt.HCLIT_BBS_READ, 1), s.read());
            String subject = "S".repeat(130);      // a length byte over 127
            // 130 must be read as unsigned, since a signed byte would give -126. The zero-length
            // body line leaves an empty line after the subject, so the text ends in three
            // newlines.
            s.send(Hunt.HSERV_BBS_HEADER, bytes(TestServer.field("carol", 16), 0, 0, 0, 0, 130, subject));
            s.send(Hunt.HSERV_BBS_BODY, bytes(0));
            s.send(Hunt.HSERV_BBS_BODYEND);
            HuntReadWnd article = TestServer.frame(HuntReadWnd.class);
            assertEquals("Article [" + carol + "]" + subject, article.getTitle());
            assertTrue(article.tarea.getText().endsWith("\nSubject: " + subject + "\n\n\n"));
        }
    }

    @Test
    public void replyCarriesTheSubjectSkipsTheHeaderAndQuotesWholeLines() throws Exception {
        try (TestServer s = TestServer.login("alice")) {
            Hunt.send_message("!r 1");
            // Discards the READMAIL request so the following reads see the reply's packets.
            s.read();
            s.send(Hunt.HSERV_SENDMAIL, bytes(TestServer.field("bob", 16), 0, 0, 0, 0, 2, "Hi"));
            s.send(Hunt.HSERV_SENDMAILBODY, bytes(11, "hello world"));
            s.send(Hunt.HSERV_SENDMAILBODY, bytes(4, ">old"));
            s.send(Hunt.HSERV_SENDEND);
            HuntReadWnd read = TestServer.frame(HuntReadWnd.class);
            read.actionPerformed(new ActionEvent(read, ActionEvent.ACTION_PERFORMED, "ReplyMail"));
            HuntWriteWnd mail = TestServer.frame(HuntWriteWnd.class);
            // The recipient keeps all 16 bytes of the sender field, 3 letters plus 13 NULs, and
            // the subject gains the Re: prefix.
            assertEquals("MAIL TO:bob" + "\0".repeat(13) + ">Re:Hi", mail.getTitle());
            // A line is quoted with "> ", but one already starting with > gets only one more >, so
            // ">old" becomes ">>old".
            assertEquals("> hello world\n>>old\n", mail.getText());
            closeAndSend(mail, "Send mail");
            assertArrayEquals(bytes(Hunt.HCLIT_SENDMAIL, TestServer.field("bob", 16), 5, "Re:Hi"), s.read());
            assertArrayEquals(bytes(Hunt.HCLIT_SENDMAILBODY, 13, "> hello world"), s.read());
            assertArrayEquals(bytes(Hunt.HCLIT_SENDMAILBODY, 5, ">>old"), s.read());
            // Skips any packets before the end packet so the next reads line up with the article
            // reply.
            while (s.read()[0] != Hunt.HCLIT_SENDEND)
                ;

            // Everything up to the first blank line is header and is not quoted, and a subject
            // already starting with Re: stays "Re:Hi" instead of being prefixed again.
            Hunt.reply_article("From bob\nDate:now\nSubject: Re:Hi\n\nline one\n");
            HuntWriteWnd post = TestServer.frame(HuntWriteWnd.class);
            assertEquals("Re:Hi", post.getTitle());
            assertEquals("> line one\n", post.getText());
            closeAndSend(post, "Post article");
            assertArrayEquals(bytes(Hunt.HCLIT_BBS_POST, 5, "Re:Hi"), s.read());
        }
    }
}
