/*
 * Acts as the static hub of a networked game client: it holds the protocol and map-glyph
 * constants, big-endian byte helpers, the local player's state decoded from status packets, the
 * connection settings kept in hunt_setup.def, and the window and session objects. main calls
 * load() and then opens the login window. login_server or make_newuser then builds the session,
 * then the windows, and then sends the login request. get_status_information fills the static
 * player fields, which the views read through the getters. shutdown records window bounds, logs
 * off, stops the receive task and saves the settings, so every piece of state here is shared
 * process-wide through static fields.
 */
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * Has only static members and is never instantiated here, so every caller sees one shared player,
 * session and window set.
 */
public class Hunt {

    /**
     * Charset used to decode the fixed-width, NUL-padded weapon and item names in status packets.
     */
    public static final String SYSTEM_CHARSET = "EUC_JP";

    /* Client network behavior depend constants */
    public static final int SENDMAP_CHUNK = 1000;
    public static final int DEFAULT_PORT = 10001;
    public static final int VIEW_LIMIT = 5;
    public static final int VIEW_WIDTH = 5;

    /* Game play depend constants */
    public static final int USERNAME_LEN = 16;
    public static final int PASSWORD_LEN = 16;
    public static final int SCORE_LIMIT = 999999999;

    public static final int ANIMALNAME_LEN = 16;

    public static final int WEAPON_MAX = 2;
    public static final int WEAPONNAME_LEN = 32;

    public static final int ITEM_MAX = 4;
    public static final int ITEMNAME_LEN = 32;

    public static final int HIGEMESG_LEN = 255;

    public static final int HIREABLE_NPC_TYPE = 3;

    /* Network packet define */
    public static final int HPROTOCOL_VERSION      = 4;

    public static final byte HSERV_RESULT          = 0;
    public static final byte HSERV_STATUS          = 3;
    public static final byte HSERV_MAP             = 4;
    public static final byte HSERV_MAPANDSTATUS    = 6;

    public static final byte HSERV_MESG            = 16;
    public static final byte HSERV_SYSMESG         = 17;

    public static final byte HSERV_WHO             = 32;

    public static final byte HSERV_BBS_HEADER      = 40;
    public static final byte HSERV_BBS_BODY        = 41;
    public static final byte HSERV_BBS_BODYEND     = 42;

    public static final byte HSERV_EFFECT_DAMAGE   = 48;
    public static final byte HSERV_EFFECT_DEATH    = 49;
    public static final byte HSERV_EFFECT_DIGGING  = 50;
    public static final byte HSERV_EFFECT_FALL     = 51;

    public static final byte HSERV_TRANSMAP_START  = 56;
    public static final byte HSERV_TRANSMAP_CHUNK  = 57;
    public static final byte HSERV_SENDMAIL        = 58;
    public static final byte HSERV_SENDMAILBODY    = 59;
    public static final byte HSERV_SENDEND         = 60;

    public static final byte HCLIT_LOGIN          = 0;
    public static final byte HCLIT_MOVE           = 1;
    public static final byte HCLIT_CHDIR          = 2;
    public static final byte HCLIT_FIRE           = 3;
    public static final byte HCLIT_ITEM           = 4;
    public static final byte HCLIT_PICK           = 5;
    public static final byte HCLIT_PAY            = 6;
    public static final byte HCLIT_BUY            = 7;

    public static final byte HCLIT_MESG           = 16;
    public static final byte HCLIT_MESG2U         = 17;
    public static final byte HCLIT_MESG2ALL       = 18;

    public static final byte HCLIT_WHO            = 32;
    public static final byte HCLIT_REQWEAPON      = 33;
    public static final byte HCLIT_REQITEM        = 34;
    public static final byte HCLIT_WRITEMESG      = 35;
    public static final byte HCLIT_DROPOBJ        = 36;
    public static final byte HCLIT_CHANGEANIMAL   = 37;

    public static final byte HCLIT_STOREANIMAL    = 40;
    public static final byte HCLIT_STOREOBJ       = 41;
    public static final byte HCLIT_CHANGEMYSHOP   = 42;
    public static final byte HCLIT_DISCARDMYSHOPOBJ = 43;
    public static final byte HCLIT_DESTROYMYSHOP  = 44;
    public static final byte HCLIT_LISTMYSHOP     = 45;
    public static final byte HCLIT_REQANIMAL      = 46;
    public static final byte HCLIT_LISTLIVEANIMAL = 47;

    public static final byte HCLIT_TRANSFERSCORE  = 48;

    public static final byte HCLIT_BBS_POST       = 49;
    public static final byte HCLIT_BBS_LIST       = 50;
    public static final byte HCLIT_BBS_READ       = 51;
    public static final byte HCLIT_SENDMAIL       = 52;
    public static final byte HCLIT_SENDMAILBODY   = 53;
    public static final byte HCLIT_SENDEND        = 54;
    public static final byte HCLIT_LISTMAIL       = 55;
    public static final byte HCLIT_READMAIL       = 56;
    public static final byte HCLIT_DELETEMAIL     = 57;

    public static final byte HCLIT_LOGOFF         = 58;

    public static final byte HCLIT_NEWUSER        = 59;
    public static final byte HCLIT_DELUSER        = 60;

    public static final byte HCLIT_MAP_INVALID    = 63;

    /**
     * Map cells are single printable ASCII bytes, so a map row can be handled as plain text.
     */
    public static final byte HCLIT_MAP_ROAD       = (byte)' ';
    public static final byte HCLIT_MAP_TREE       = (byte)'!';
    public static final byte HCLIT_MAP_ROCK       = (byte)'*';
    public static final byte HCLIT_MAP_ITEM       = (byte)'$';
    public static final byte HCLIT_MAP_SHOP       = (byte)'@';
    public static final byte HCLIT_MAP_USERSHOP   = (byte)'+';
    public static final byte HCLIT_MAP_WALL       = (byte)'#';
    public static final byte HCLIT_MAP_ANIMAL     = (byte)'a';
    public static final byte HCLIT_MAP_DEADANIMAL = (byte)'%';

    /**
     * Player glyphs differ by facing, one per direction.
     */
    public static final byte HCLIT_PLAYER_N       = (byte)'A';
    public static final byte HCLIT_PLAYER_S       = (byte)'V';
    public static final byte HCLIT_PLAYER_W       = (byte)'<';
    public static final byte HCLIT_PLAYER_E       = (byte)'>';
    public static final byte HCLIT_PLAYER_NONE    = (byte)' ';

    public static final byte HCLIT_GUARD_N        = (byte)'^';
    public static final byte HCLIT_GUARD_S        = (byte)'v';
    public static final byte HCLIT_GUARD_W        = (byte)'d';
    public static final byte HCLIT_GUARD_E        = (byte)'b';

    public static final byte HCLIT_NPC_N          = (byte)'N';
    public static final byte HCLIT_NPC_S          = (byte)'S';
    public static final byte HCLIT_NPC_W          = (byte)'W';
    public static final byte HCLIT_NPC_E          = (byte)'E';

    /* Common definition */
    public static final byte DIRECTION_N          = (byte)0;
    public static final byte DIRECTION_W          = (byte)1;
    public static final byte DIRECTION_E          = (byte)2;
    public static final byte DIRECTION_S          = (byte)3;

    /* Virtual keys */
    public static final byte MOVE_FORWARD  = 0;
    public static final byte MOVE_BACKWARD = 1;
    public static final byte MOVE_LEFT     = 2;
    public static final byte MOVE_RIGHT    = 3;

    /* Begin of unsigned byte(0-255) operation for Java */
    public static final int ntohs(byte[] p, int nidx)
    {
            // Masking with 255 turns each signed Java byte into 0..255 before shifting; bytes
            // 0x01,0x02 give (1<<8)|2 = 258.
            return ((p[nidx] & 255) << 8) |
                    (p[nidx+1] & 255);
    }

    public static final long ntohl(byte[] p, int nidx)
    {
            // Uses long masks so a high first byte such as 0xFF yields a positive value up to
            // 4294967295 instead of a negative int.
            return ((p[nidx] & 255L) << 24) |
                    ((p[nidx+1] & 255L) << 16) |
                    ((p[nidx+2] & 255L) << 8) |
                    (p[nidx+3] & 255L);
    }

    public static final void htons(int n, byte[] p, int nidx)
    {
            // Writes only the low 16 bits, most significant byte first, the inverse of ntohs; 258
            // becomes 0x01,0x02.
            p[nidx]   = (byte)((n & 0xff00) >> 8);
            p[nidx+1] = (byte)(n & 0xff);
    }

    public static final void htonl(long n, byte[] p, int nidx)
    {
            // Keeps the low 32 bits of n in network order, matching what ntohl reads back.
            p[nidx]   = (byte)((n & 0xff000000L)>>24);
            p[nidx+1] = (byte)((n & 0xff0000L)>>16);
            p[nidx+2] = (byte)((n & 0xff00L)>>8);
            p[nidx+3] = (byte)(n & 0xffL);
    }
    /* End of unsigned byte(0-255) operation for Java */

    /* my information */
    public static final int getType() { return yourType; }
    public static final int getHungry() { return nowHungry; }
    public static final int getDir() { return nowDir; }
    public static final int getX() { return nowX; }
    public static final int getY() { return nowY; }
    public static final long getHP() { return nowHP; }
    public static final long getScore() { return nowScore; }
    public static final long getCrime() { return nowCrime; }
    public static final int getWeaponLeft(int ndx) { return nowWeaponLeft[ndx]; }
    public static final int getItemLeft(int ndx) { return nowItemLeft[ndx]; }
    /**
     * An unset slot reads as "?" so the views never get null.
     */
    public static final String getWeapon(int ndx) { if (nowWeapon[ndx] == null) return "?"; else return nowWeapon[ndx]; }
    public static final String getItem(int ndx) { if (nowItem[ndx] == null) return "?"; else return nowItem[ndx]; }
    public static void setType(int ntype) { yourType = ntype; }
    public static void setHungry(int hungry) { nowHungry = hungry; }
    public static void setDir(int ndir) { nowDir = ndir; }
    public static void setX(int nx) { nowX = nx; }
    public static void setY(int ny) { nowY = ny; }
    public static void setHP(long nHP) { nowHP = nHP; }
    public static void setScore(long nScore) { nowScore = nScore; }
    public static void setCrime(long nCrime) { nowCrime = nCrime; }
    public static void setWeaponLeft(int ndx, int nleft) { nowWeaponLeft[ndx] = nleft; }
    public static void setItemLeft(int ndx, int nleft) { nowItemLeft[ndx] = nleft; }
    /**
     * Scans the 32-byte field backwards for the last non-NUL byte, so only trailing padding is
     * dropped. An all-NUL field leaves max at -1 and yields an empty string. A missing charset
     * stores "?" instead of failing.
     */
    public static void setWeapon(int ndx, byte[] mesg, int nidx) {
        try
        {
            int max;
            for (max=WEAPONNAME_LEN - 1; max >= 0; max--)
                if (mesg[nidx + max] != '\0')
                    break;

            nowWeapon[ndx] = new String(mesg, nidx, max + 1, SYSTEM_CHARSET);
        }
        catch(UnsupportedEncodingException e)
        {
            nowWeapon[ndx] = "?";
        }
    }

    /**
     * Same trailing-NUL trim as setWeapon, over an ITEMNAME_LEN-byte field.
     */
    public static void setItem(int ndx, byte[] mesg, int nidx) {
        try
        {
            int max;
            for (max=ITEMNAME_LEN - 1; max >= 0; max--)
                if (mesg[nidx + max] != '\0')
                    break;

            nowItem[ndx] = new String(mesg, nidx, max + 1, SYSTEM_CHARSET);
        }
        catch(UnsupportedEncodingException e)
        {
            nowItem[ndx] = "?";
        }
    }

    /**
     * Relies on fall-through: W runs all three increments (3), S two (2), E one (1), and N or any
     * unknown code stays 0, giving the clockwise numbering.
     */
    static public final int dir2num(int ndir)
    {
        int n = 0;
        switch(ndir)
        {
        case DIRECTION_W: ++n;
        case DIRECTION_S: ++n;
        case DIRECTION_E: ++n;
        break;
        case DIRECTION_N:
        default:
        break;
        }
        return n;
    }

    /**
     * Inverse of dir2num; any number outside 1..3 maps to north.
     */
    static public final int num2dir(int n)
    {
        int ndir = DIRECTION_N;
        switch(n)
        {
        case 3: ndir = DIRECTION_W; break;
        case 2: ndir = DIRECTION_S; break;
        case 1: ndir = DIRECTION_E; break;
        case 0:
        default:
            ndir = DIRECTION_N;
            break;
        }
        return ndir;
    }

    /**
     * Copies characters of s into outstr until one of the delimiter characters. It returns the
     * text after that delimiter, or null if none was found or s was null. For example, getToken("a
     * b c", " ", buf) sets buf to "a" and returns "b c". getToken("abc", " ", buf) sets buf to
     * "abc" and returns null. Adjacent delimiters produce an empty token.
     */
    public static String getToken(final String s, final String delimiter,
          StringBuffer outstr)
    {
        // Clearing first means a null s still leaves an empty token, which callers test as
        // "nothing parsed".
        outstr.setLength(0);
        if (s != null)
        {
            StringCharacterIterator sc = new StringCharacterIterator(s);

            char c;
            for (c = sc.first(); (c != CharacterIterator.DONE && delimiter.indexOf(c) == -1); c = sc.next())
            {
                outstr.append(c);
            }

            if (c != CharacterIterator.DONE)
            {
                // Steps past the delimiter so the remainder starts after it; a trailing delimiter
                // returns an empty string, not null.
                c = sc.next();

                return s.substring(sc.getIndex());
            }
        }
        return null;
    }

    /**
     * Decodes one status block starting at p[n] and returns the offset just past it. The layout is
     * 1 byte of type and hunger, X and Y as 2 bytes each, HP, score and crime as 4 bytes each, and
     * 1 byte of direction. Then come two 32-byte weapon names, two 2-byte weapon counts, four
     * 32-byte item names and four 2-byte item counts, 222 bytes in all.
     */
    public static int get_status_information(byte[] p, int n)
    {
            byte    cwk;
            // The low nibble holds the player type and the high nibble the hunger level, so 0x25
            // gives type 5 and hunger 2.
            cwk = p[n++];
            setType(cwk & 0x0f);
            setHungry((cwk & 0xf0) >> 4);
            setX(ntohs(p,n)); n += 2;
            setY(ntohs(p,n)); n += 2;
            setHP(ntohl(p,n)); n += 4;
            setScore(ntohl(p,n)); n += 4;
            setCrime(ntohl(p,n)); n += 4;
            // The direction byte is stored as-is; it is expected to be one of the DIRECTION_
            // codes.
            setDir(p[n++]);
            int i;
            // The names of every slot come before any counts, so the offset advances by a whole
            // name field per slot and then by 2 bytes per count.
            for (i = 0; i < Hunt.WEAPON_MAX; i++,n+=Hunt.WEAPONNAME_LEN)
                setWeapon(i, p, n);
            for (i = 0; i < Hunt.WEAPON_MAX; i++,n+=2)
                setWeaponLeft(i, ntohs(p,n));
            for (i = 0; i < Hunt.ITEM_MAX; i++,n+=Hunt.ITEMNAME_LEN)
                setItem(i, p, n);
            for (i = 0; i < Hunt.ITEM_MAX; i++,n+=2)
                setItemLeft(i, ntohs(p,n));

            return n;       // offset just past the status block
    }

    /* Main Frame handling routine. */
    static Frame     mainWnd;
    static Component mainView, statusView, messageView;
    static Rectangle mainWndBounds, statusViewBounds, messageViewBounds;
    /**
     * Connection shared by the receive and send tasks; make_session creates all three together.
     */
    static pktio     session;
    static RecvTask  rtask;
    static SendTask  stask;

    /* User setup information */
    static String HostName;
    static String UserName;
    static String PassWord;
    static int HostPort;

    /* User current information */
    static int  nowDir;
    static int  nowX, nowY;
    static long nowHP;
    static long nowScore;
    static long nowCrime;
    /**
     * Array sizes follow WEAPON_MAX and ITEM_MAX, the same slot counts get_status_information
     * walks, so an index past them throws.
     */
    static int[] nowWeaponLeft = new int[WEAPON_MAX];
    static int[] nowItemLeft = new int[ITEM_MAX];
    static String[] nowWeapon = new String[WEAPON_MAX];
    static String[] nowItem = new String[ITEM_MAX];
    static int  nowHungry;
    static int  yourType;

    public static Component getMainView() { return mainView; }
    public static Component getStatusView() { return statusView; }
    public static Component getMessageView() { return messageView; }

    public static RecvTask getRecvTask() { return rtask; }
    public static SendTask getSendTask() { return stask; }

    public static String getHostName() { return HostName; }
    public static int getHostPort() { return HostPort; }
    public static String getUserName() { return UserName; }
    public static String getPassWord() { return PassWord; }

    public static void setHostName(String s) { HostName = s; }
    public static void setHostPort(int n) { HostPort = n; }
    /**
     * Truncates by characters, not encoded bytes, to at most USERNAME_LEN (16).
     */
    public static void setUserName(String s)
    { if (s.length() > Hunt.USERNAME_LEN)
        UserName = s.substring(0, Hunt.USERNAME_LEN);
      else
        UserName = s;
    }

    /**
     * Truncated to PASSWORD_LEN like the user name; it is held only in memory and save() never
     * writes it.
     */
    public static void setPassWord(String s)
    { if (s.length() > Hunt.PASSWORD_LEN)
        PassWord = s.substring(0, Hunt.PASSWORD_LEN);
      else
        PassWord = s;
    }

    /**
     * Does nothing before make_client has built the message view, so early calls are dropped
     * silently.
     */
    public static void display_message(String s)
    {
        if (messageView != null)
        {
                HuntMessageView hview = (HuntMessageView)messageView;
                hview.display(s);
        }
    }

    /**
     * Hands the effect code and duration to the main view, and runs only after make_client has
     * created the views.
     */
    public static void set_effect(int n, long nspan)
    {
        if (messageView != null)
        {
                HuntMainView hview = (HuntMainView)mainView;
                hview.setEffect(n, nspan);
        }
    }

    /**
     * Returns focus to the main view first so game keys keep working after text entry. Null or
     * empty text is not sent, and nothing is sent before a session exists.
     */
    public static void send_message(String s)
    {
        mainWnd.toFront();
        mainView.requestFocus();
        if (stask != null && s != null && s.length() > 0)
            stask.send(s);
    }

    /**
     * Expects text such as "mail bob,Hello\n": the first token (up to space or comma) is the
     * command word, then the recipient up to a comma, then the title up to a newline. That example
     * opens a mail window titled "MAIL TO:bob>Hello". Without a trailing newline the rest of the
     * text still becomes the title.
     */
    public static void doWriteMail(String s)
    {
        StringBuffer work = new StringBuffer();
        s = getToken(s, " ,", work);
        // Each stage continues only if the previous token was non-empty, and a null remainder
        // yields an empty token, so a short or malformed command opens nothing.
        if (work.length() > 0)
        {
            s = getToken(s, ",", work);
            if (work.length() > 0)
            {
                String username = work.toString();
                s = getToken(s, "\n", work);
                if (work.length() > 0)
                {
                    String title = "MAIL TO:";
                    title += username;
                    title += ">";
                    title += work.toString();
                    HuntWriteWnd wnd = new HuntWriteWnd(title, false);
                    wnd.setVisible(true);
                    wnd.toFront();
                }
            }
        }
    }

    /**
     * Expects "command title\n"; the title becomes the window caption, and the flag is true as in
     * reply_article, unlike the mail paths.
     */
    public static void doPostArticle(String s)
    {
        StringBuffer work = new StringBuffer();
        s = getToken(s, " ,", work);
        if (work.length() > 0)
        {
                s = getToken(s, "\n", work);
                if (work.length() > 0)
                {
                        HuntWriteWnd wnd = new HuntWriteWnd(work.toString(), true);
                        wnd.setVisible(true);
                        wnd.toFront();
                }
        }
    }

    /**
     * Steps bi past the break opportunities inside a line, on to the next boundary that ends a
     * text line: one right after a "\n", or the end of the text (DONE once that is passed).
     */
    static int nextLineEnd(BreakIterator bi, String text)
    {
        int pos = bi.next();
        // bi.next() from a valid position always moves forward, so pos is at least 1 whenever it
        // is not DONE, and charAt(pos - 1) stays in range.
        while (pos != BreakIterator.DONE && pos < text.length() && text.charAt(pos - 1) != '\n')
            pos = bi.next();
        return pos;
    }

    /**
     * The first four segments are treated as header. One starting with "Subject: " supplies the
     * subject after those 9 characters, without its line end. Header segments are not quoted.
     * Each segment is one whole text line, taken up to the next line end by nextLineEnd.
     */
    public static void reply_mail(String username, String mesg)
    {
        String      subject = "";
        BreakIterator bi = BreakIterator.getLineInstance();
        bi.setText(mesg);
        int spos = bi.first();
        int epos = nextLineEnd(bi, mesg);
        int reserve_line = 4;
        // Stops after four segments or at the end of the text; a message with four or fewer lines
        // leaves epos at DONE and nothing is quoted.
        while (reserve_line > 0 && epos != BreakIterator.DONE)
        {
            String work = mesg.substring(spos, epos);
            if (work.indexOf("Subject: ") == 0)
            {
                subject = work.substring(9).trim();
            }

            reserve_line --;
            spos = epos;
            epos = nextLineEnd(bi, mesg);
        }

        String work = new StringBuffer().append("MAIL TO:").append(username).append(">Re:").toString();
        // Drops an existing "Re:", "RE:" or "re:" before adding one, so replies do not stack
        // prefixes. "Re: hi" becomes "MAIL TO:bob>Re: hi", and "hi" becomes "MAIL TO:bob>Re:hi".
        if (subject.indexOf("Re:") != 0 && subject.indexOf("RE:") != 0 && subject.indexOf("re:") != 0)
            work = new StringBuffer().append(work).append(subject).toString();
        else
            work = new StringBuffer().append(work).append(subject.substring(3)).toString();

        HuntWriteWnd wnd = new HuntWriteWnd(work, false);

        // Continues from the segment after the header, so quoted lines start at the fifth line.
        while (epos != BreakIterator.DONE)
        {
            work = mesg.substring(spos, epos);
            // A segment is never empty here because epos is past spos. Already quoted lines get a
            // bare ">" (">x" becomes ">>x"), and others get "> ".
            if (work.charAt(0) == '>')
                wnd.addText(new StringBuffer().append(">").append(work).toString());
            else
                wnd.addText(new StringBuffer().append("> ").append(work).toString());

            spos = epos;
            epos = nextLineEnd(bi, mesg);
        }

        wnd.setVisible(true);
        wnd.toFront();
    }

    /**
     * Same header scan and quoting as reply_mail, but the caption is just "Re:" plus the subject,
     * with no "MAIL TO:" recipient part, and the window is opened with true.
     */
    public static void reply_article(String mesg)
    {
        String      subject = "";
        BreakIterator bi = BreakIterator.getLineInstance();
        bi.setText(mesg);
        int spos = bi.first();
        int epos = nextLineEnd(bi, mesg);
        int reserve_line = 4;
        while (reserve_line > 0 && epos != BreakIterator.DONE)
        {
            String work = mesg.substring(spos, epos);
            if (work.indexOf("Subject: ") == 0)
            {
                subject = work.substring(9).trim();
            }

            reserve_line --;
            spos = epos;
            epos = nextLineEnd(bi, mesg);
        }

        String work = "Re:";
        if (subject.indexOf("Re:") != 0 && subject.indexOf("RE:") != 0 && subject.indexOf("re:") != 0)
            work = new StringBuffer().append(work).append(subject).toString();
        else
            work = new StringBuffer().append(work).append(subject.substring(3)).toString();

        HuntWriteWnd wnd = new HuntWriteWnd(work, true);

        while (epos != BreakIterator.DONE)
        {
            work = mesg.substring(spos, epos);
            if (work.charAt(0) == '>')
                wnd.addText(new StringBuffer().append(">").append(work).toString());
            else
                wnd.addText(new StringBuffer().append("> ").append(work).toString());

            spos = epos;
            epos = nextLineEnd(bi, mesg);
        }

        wnd.setVisible(true);
        wnd.toFront();
    }

    /**
     * Loads hunt_help.sjis from the resources next to obj's class, decodes it as Shift-JIS, and
     * shows it line by line between begin and end markers. A read error is shown in the view, and
     * the end marker is still printed.
     */
    public static void view_help(Object obj)
    {
           HuntMessageView hview = (HuntMessageView)messageView;
           hview.display("==== command list begin ====");
           InputStream fis;
           try
           {
                fis = obj.getClass().getResourceAsStream("hunt_help.sjis");
                InputStreamReader isr = new InputStreamReader(fis, "SJIS");
                BufferedReader fin = new BufferedReader(isr);
                String wkline;
                while ((wkline = fin.readLine()) != null)
                {
                    hview.display(wkline);
                }
                fin.close();
           }
           catch (IOException e)
           {
                hview.display(new StringBuffer().append("view_help:").append(e.getLocalizedMessage()).toString());
           }

           hview.display("==== command list end ====");
    }

    /**
     * Both tasks share one pktio. Only the receive task is started here, and the send task is used
     * later by direct calls such as tryLogin.
     */
    static void make_session()
    {
        session = new pktio(HostName, HostPort);
        rtask   = new RecvTask(session);
        stask   = new SendTask(session);
        rtask.start();
    }

    /**
     * Builds the windows without touching the network. Saved bounds win; otherwise the status view
     * sits to the right of the main window and the message view below it.
     */
    static void make_client() // not session
    {
        mainWnd = new Frame(new StringBuffer("Hunter-online client [").append(UserName).append("]").toString());
        mainWnd.setLayout(new FlowLayout());
        mainWnd.addWindowListener(new HuntWndEvent());
        mainView = new HuntMainView();
        mainWnd.add(mainView);
        mainWnd.setResizable(false);
        // pack() must come before getBounds() so r holds the real window size used to place the
        // other views.
        mainWnd.pack();
        if (mainWndBounds != null)
            mainWnd.setLocation(mainWndBounds.x, mainWndBounds.y);
        Rectangle r = mainWnd.getBounds();      //get dialog size

        statusView = new HuntStatusView();
        // The size applies only when no bounds were saved, because setBounds replaces it.
        statusView.setSize(220, 300);
        if (statusViewBounds != null)
                statusView.setBounds(statusViewBounds);
        else
                statusView.setLocation(r.x + r.width, r.y);
        statusView.setVisible(true);

        messageView = new HuntMessageView();
        if (messageViewBounds != null)
                messageView.setBounds(messageViewBounds);
        else
                messageView.setLocation(r.x, r.y + r.height);
        messageView.setVisible(true);

        mainWnd.setVisible(true);
        mainWnd.toFront();
    }

    /**
     * The order matters: the session must exist before the windows that read from it, and stask
     * must exist before the login request is sent.
     */
    public static void login_server()
    {
            make_session();
            make_client();
            stask.tryLogin(UserName, PassWord);
    }

    /**
     * Same setup order as login_server, but it sends a new-user request with the chosen role type.
     */
    public static void make_newuser(int nRoleType)
    {
            make_session();
            make_client();
            stask.makeNewUser(UserName, PassWord, nRoleType);
    }

    /**
     * Rotates one step counter-clockwise in the N,E,S,W numbering and wraps N (0) to W (3). It
     * only sends the request; nowDir changes when the next status update arrives.
     */
    public static void turnLeft() // counter clock wise
    {
            int n = Hunt.dir2num(Hunt.getDir());
            if (n > 0)
                    stask.doChangeDirection(Hunt.num2dir(n - 1)); // counter clock
            else
                    stask.doChangeDirection(Hunt.num2dir(3));
    }

    /**
     * Clockwise step; W (3) wraps to N (0), and E (1) becomes S (2).
     */
    public static void turnRight() // clock wise
    {
            int n = Hunt.dir2num(Hunt.getDir());
            if (n + 1 < 4)
                    stask.doChangeDirection(Hunt.num2dir(n + 1)); // clock
            else
                    stask.doChangeDirection(Hunt.num2dir(0));
    }

    /**
     * Writes "x y width height", or an empty line when r is null, so each rectangle keeps its own
     * line and load_rect stays aligned. Write errors are ignored.
     */
    static void save_rect(BufferedWriter ofile, Rectangle r)
    {
        try
        {
            if (r != null)
                ofile.write(new StringBuffer().append(Integer.toString(r.x)).append(" ").
                            append(Integer.toString(r.y)).           append(" ").
                            append(Integer.toString(r.width)).       append(" ").
                            append(Integer.toString(r.height)).      toString());
            ofile.newLine();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Writes hunt_setup.def in the order load() reads it: host, port, user name, then one line
     * each for the main, status and message window bounds.
     */
    public static void save()
    {
            try
            {
                BufferedWriter ofile = new BufferedWriter(new FileWriter("hunt_setup.def"));
                ofile.write(HostName); ofile.newLine();
                ofile.write(Integer.toString(HostPort)); ofile.newLine();
                ofile.write(UserName); ofile.newLine();
                save_rect(ofile, mainWndBounds);
                save_rect(ofile, statusViewBounds);
                save_rect(ofile, messageViewBounds);
                ofile.close();
            }
            catch (IOException e)
            {
                System.out.println("fail to save setup-file!");
            }
    }

    /**
     * Reads one line as four space-separated integers; "10 20 300 200" gives
     * Rectangle(10,20,300,200). End of file, an empty line or a missing field yields null, so the
     * window falls back to its default placement.
     */
    static Rectangle load_rect(BufferedReader ifile)
    {
           String work;
           try
           {
             if ((work = ifile.readLine()) != null && work.length() > 0)
             {
               StringBuffer outstr = new StringBuffer();
               work = getToken(work, " ", outstr); if (outstr.length() == 0) return null;
               int x = Integer.parseInt(outstr.toString());
               work = getToken(work, " ", outstr); if (outstr.length() == 0) return null;
               int y = Integer.parseInt(outstr.toString());
               work = getToken(work, " ", outstr); if (outstr.length() == 0) return null;
               int width = Integer.parseInt(outstr.toString());
               work = getToken(work, " ", outstr); if (outstr.length() == 0) return null;
               int height = Integer.parseInt(outstr.toString());
               return new Rectangle(x, y, width, height);
             }
           }
           catch(IOException e)
           {
           }

           return null;
    }

    /**
     * Resets to defaults first, so a missing or short setup file (FileNotFoundException is an
     * IOException) leaves the port at DEFAULT_PORT and empty host and user names.
     */
    public static void load()
    {
            HostName = "";
            HostPort = Hunt.DEFAULT_PORT;
            UserName = "";

            mainWndBounds = null;
            statusViewBounds = null;
            messageViewBounds = null;
            try
            {
                BufferedReader ifile = new BufferedReader(new FileReader("hunt_setup.def"));
                String work;
                if ((work = ifile.readLine()) != null) HostName = work;
                if ((work = ifile.readLine()) != null) HostPort = Integer.parseInt(work);
                if ((work = ifile.readLine()) != null) UserName = work;
                mainWndBounds = load_rect(ifile);
                statusViewBounds = load_rect(ifile);
                messageViewBounds = load_rect(ifile);
                ifile.close();
            }
            catch (IOException e)
            {
            }
    }

    /**
     * Saves each window's bounds before disposing it so that save() writes the final positions. It
     * then sends the logoff, stops the receive task and writes the setup file.
     */
    public static void shutdown()
    {
            // The message and status views are cast to Frame, so they must be top-level windows
            // for this to work.
            Frame wnd = (Frame)getMessageView();
            messageViewBounds = wnd.getBounds();
            wnd.dispose();

            wnd = (Frame)getStatusView();
            statusViewBounds = wnd.getBounds();
            wnd.dispose();

            mainWndBounds = mainWnd.getBounds();
            mainWnd.dispose();

            stask.doLogoff();

            rtask.terminate_task();
            save();
            Thread.yield();
    }

    /**
     * Stops the receive task if one was started, then exits with status 0 even though the
     * termination is abnormal.
     */
    public static void abort()
    {
            System.out.println("Abnormal termination.");
            if (rtask != null)
            {
                rtask.terminate_task();
                Thread.yield();
            }
            System.exit(0);
    }

    /**
     * Clears the session references and runs load() before the login window opens, so the saved
     * host, port and user name are in place first.
     */
    public static void main(String[] args)
    {
        session = null;
        stask   = null;
        rtask   = null;

        load();
        HuntLoginWnd loginwnd = new HuntLoginWnd();
        loginwnd.setVisible(true);
    }
}
