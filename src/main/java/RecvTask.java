//
//  メッセージ受信スレッド
//
public class RecvTask extends Thread
{
    /**
     * Connection that run reads each packet from.
     */
    pktio   session;
    /**
     * Stop flag set by terminate_task from another thread; volatile so the loop in run sees the
     * change on its next pass.
     */
    volatile boolean    req_end;
    /**
     * Window for mail or articles, supplied through set_readwnd from another thread; doMailHeader
     * waits until it is set, and doMailBodyEnd clears it after showing it.
     */
    volatile HuntReadWnd   hreadwnd;
    /**
     * Holds the latest packet: bytes 0 and 1 are the header, with the message type in the low six
     * bits of byte 0, and the payload starts at offset 2. Every handler reads its fields from here
     * in place.
     */
    byte[]  buffer;

    //
    //  コンストラクタ
    //
    RecvTask
    (
        pktio   ss
    )
    {
        session = ss;
        req_end = false;
        hreadwnd = null;
        buffer = new byte[1024];
    }

    /**
     * Hands over the window that the next mail or article header and body lines are written into.
     */
    public
    void
    set_readwnd
    (
        HuntReadWnd  wnd
    )
    {
        hreadwnd = wnd;
    }

    //
    //  サーバメッセージ処理
    //
    void
    doServerResult
    (
    )
    {
        // The first payload byte (offset 2) is the result code: zero means the login was accepted,
        // anything else ends the program.
        if ( buffer[2] == 0 ) {
            System.out.println("success to login.");
        } else {
            System.out.println("Fail to login server!");
            Hunt.abort();
        }
    }

    //
    //  マップ更新メッセージ処理
    //
    void
    doMapUpdate
    (
    )
    {
        HuntMainView mainview;
        mainview = (HuntMainView)Hunt.getMainView();
        // Map data begins right after the two-byte header.
        mainview.get_map_information(buffer, 2);
        mainview.repaint();
    }

    //
    //  ステータス更新メッセージ処理
    //
    void
    doStatusUpdate
    (
    )
    {
        HuntStatusView   hstat;
        hstat = (HuntStatusView)Hunt.getStatusView();
        Hunt.get_status_information(buffer, 2);
        hstat.getStatus().repaint();
    }

    //
    //  マップ＆ステータス更新メッセージ処理
    //
    void
    doMapAndStatusUpdate
    (
    )
    {
        HuntStatusView   hstat;
        HuntMainView     mainview;
        int n;

        hstat = (HuntStatusView)Hunt.getStatusView();
        mainview = (HuntMainView)Hunt.getMainView();

        // Status data comes first in the payload and the map follows it. Each reader returns the
        // offset just past what it consumed, so swapping these two calls would parse each part
        // from the wrong place.
        n = 2;
        n = Hunt.get_status_information(buffer, n);
        n = mainview.get_map_information(buffer, n);

        mainview.repaint();
        hstat.getStatus().repaint();
    }

    //
    //  一般メッセージ受信
    //
    void
    doReceiveMessage
    (
    )
    {
        int n;
        String   username, message, work;
        int   nlen;

        n = 2;
        try {
            // Payload layout: a fixed USERNAME_LEN-byte name, one length byte, then that many
            // bytes of text, all decoded as EUC-JP; an unsupported encoding shows "?" instead.
            username = new String(buffer, n, Hunt.USERNAME_LEN, "EUC_JP");
        } catch (java.io.UnsupportedEncodingException ex) {
            username = "?";
        }
        n += Hunt.USERNAME_LEN;

        work = username;
        work += " tell you,";
        // Masking gives 0..255, so lengths above 127 are not read as negative. With length 0 only
        // the name and " tell you," are shown.
        nlen = buffer[n++] & 0xff;
        if ( nlen > 0 ) {
            try {
                message = new String(buffer, n, nlen, "EUC_JP");
            } catch (java.io.UnsupportedEncodingException ex) {
                message = "?";
            }
            work += message;
        }
        Hunt.display_message(work);
    }

    //
    //  システムメッセージ受信
    //
    void
    doReceiveSystemMessage
    (
    )
    {
        int n;
        String   message;
        int   nlen;

        n = 2;
        // One length byte, then the text; a zero length displays nothing at all.
        nlen = buffer[n++] & 0xff;
        if ( nlen > 0 ) {
            try {
                message = new String(buffer, n, nlen, "EUC_JP");
            } catch (java.io.UnsupportedEncodingException ex) {
                message = "?";
            }
            Hunt.display_message(message);
        }
    }

    //
    //  user 情報受信
    //
    void
    doWhoList
    (
    )
    {
        int n;
        String   username, work;
        long wk_score;
        java.text.DecimalFormat  form;

        // Payload layout: name, a four-byte score, then an online flag and a guard flag in
        // consecutive bytes.
        n = 2;
        try {
            username = new String(buffer, n, Hunt.USERNAME_LEN, "EUC_JP");
        } catch (java.io.UnsupportedEncodingException ex) {
            username = "?";
        }
        n += Hunt.USERNAME_LEN;

        wk_score = Hunt.ntohl(buffer, n);
        n += 4;

        work = "<";
        // The guard flag is the second of the two flag bytes, though it is printed first. For
        // example, online 1, guard 0 and score 120 give "<HUNTER:name 120Point ON-Line >".
        if ( buffer[n+1] != 0 ) {
            work += "GUARD :";
        } else {
            work += "HUNTER:";
        }
        work += username;

        work += " ";

        // Plain digits with no grouping separator and at least one digit, so a score of zero
        // prints as "0".
        form = new java.text.DecimalFormat("#########0");
        work += form.format(wk_score);
        work += "Point ";

        if ( buffer[n] != 0 ) {
            work += "ON-Line >";
        } else {
            work += "Off-Line>";
        }
        Hunt.display_message(work);
    }

    //
    //  damage 効果
    //
    void
    doEffectDamage
    (
    )
    {
        // Damage and digging pass 200 to set_effect; death and the fall into a hole pass 500.
        Hunt.set_effect(1, 200L);
    }

    //
    //  death 効果
    //
    void
    doEffectDeath
    (
    )
    {
        Hunt.set_effect(2, 500L);
    }

    //
    //  digging 効果
    //
    void
    doEffectDigging
    (
    )
    {
        Hunt.set_effect(3, 200L);
    }

    //
    //  落とし穴効果
    //
    void
    doEffectFallInHole
    (
    )
    {
        Hunt.set_effect(4, 500L);
    }

    //
    //  マップ転送開始通知
    //
    void
    doTransMapStart
    (
    )
    {
        int n;
        int w, h;

        n = 2;
        // Width, then height, two bytes each at offsets 2 and 4, read through Hunt.ntohs.
        w = Hunt.ntohs(buffer, n);
        n += 2;
        h = Hunt.ntohs(buffer, n);
        n += 2;

        HuntWorldMap.make(w, h);
    }

    //
    //  マップ転送
    //
    void
    doTransMapChunk
    (
    )
    {
        // Every chunk hands Hunt.SENDMAP_CHUNK bytes from offset 2 to HuntWorldMap.trans, whatever
        // the packet's length field says.
        HuntWorldMap.trans(buffer, 2, Hunt.SENDMAP_CHUNK);
    }

    //
    //  メールヘッダ受信
    //
    void
    doMailHeader
    (
        int bbsmode
    )
    {
        int n;
        String   username, work;
        String subject;

        // Spins, yielding the CPU, until another thread calls set_readwnd. Since this runs on the
        // receive thread, no further packets are read while it waits.
        while (hreadwnd == null) {
            Thread.yield();
        }

        subject = "";
        // Header layout: name at offset 2, a four-byte time at 18, the subject length at 22 and
        // the subject from 23.
        n = buffer[22] & 0xff;
        if (n > 0) {
            try {
                subject = new String(buffer, 23, n, "EUC_JP");
            } catch (java.io.UnsupportedEncodingException ex) {
                subject = "?";
            }
        }

        n = 2;
        try {
            username = new String(buffer, n, Hunt.USERNAME_LEN, "EUC_JP");
        } catch (java.io.UnsupportedEncodingException ex) {
            username = "?";
        }

        // Articles (bbsmode nonzero) are titled "Article [name]subject"; mail is titled "From
        // name".
        if ( bbsmode != 0 ) {
            work = "Article [";
            work += username;
            work += "]";
            work += subject;
        } else {
            work = "From ";
            work += username;
        }
        hreadwnd.setTitle(work);

        work = "From ";
        work += username;
        work += "\nDate:";

        java.text.DateFormat df = 
            java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.FULL,
                                                     java.text.DateFormat.FULL);
        // The time field counts seconds and Date takes milliseconds, hence the factor; multiplying
        // by 1000L keeps the product in long arithmetic.
        java.util.Date ntime = new java.util.Date(Hunt.ntohl(buffer,18)*1000L);

        work += df.format(ntime);

        work += "\nSubject: ";
        work += subject;
        work += "\n\n";
        hreadwnd.addText(work);
    }

    //
    //  メール本文受信
    //
    void
    doMailBody
    (
    )
    {
        int n;
        String   work;

        // Body lines that arrive with no window set are dropped. Each line has one length byte at
        // offset 2, its text from offset 3, and gets a newline appended.
        if (hreadwnd != null) {
            n = buffer[2] & 0xff;
            work = "";
            if (n > 0) {
                try {
                    work = new String(buffer, 3, n, "EUC_JP");
                } catch (java.io.UnsupportedEncodingException ex) {
                    work = "?";
                }
            }
            work += "\n";
            hreadwnd.addText(work);
        }
    }

    //
    //  メール本文受信終了
    //
    void
    doMailBodyEnd
    (
    )
    {
        // Shows the finished message read-only, then clears the window so the next header waits
        // for a new one from set_readwnd.
        if (hreadwnd != null) {
            hreadwnd.setEditable(false);
            hreadwnd.setVisible(true);
            hreadwnd.toFront();
            hreadwnd = null;
        }
    }

    //
    //  メッセージ処理
    //
    void
    process_response
    (
    )
    {
        // Masking off the two high bits, which carry length bits, leaves the message type.
        switch ( buffer[0] & 0x3f ) {
            //  サーバからのメッセージ
        case Hunt.HSERV_RESULT:
            doServerResult();
            break;
            //  ステータス更新
        case Hunt.HSERV_STATUS:
            doStatusUpdate();
            break;
            //  マップ更新
        case Hunt.HSERV_MAP:
            doMapUpdate();
            break;
        case Hunt.HSERV_MAPANDSTATUS:
            doMapAndStatusUpdate();
            break;
            //  メッセージ受信
        case Hunt.HSERV_MESG:
            doReceiveMessage();
            break;
            //  システムメッセージ受信
        case Hunt.HSERV_SYSMESG:
            doReceiveSystemMessage();
            break;
            //  who リスト
        case Hunt.HSERV_WHO:
            doWhoList();
            break;
            //  記事ヘッダ受信
        case Hunt.HSERV_BBS_HEADER:
            doMailHeader(1);
            break;
            //  メールヘッダ受信
        case Hunt.HSERV_SENDMAIL:
            doMailHeader(0);
            break;
            //  メール本文受信
        case Hunt.HSERV_BBS_BODY:
        // Article and mail bodies share one layout and one handler; only their headers differ.
        case Hunt.HSERV_SENDMAILBODY:
            doMailBody();
            break;
            //  メール本文受信終了
        case Hunt.HSERV_BBS_BODYEND:
        case Hunt.HSERV_SENDEND:
            doMailBodyEnd();
            break;
            //  damage 効果
        case Hunt.HSERV_EFFECT_DAMAGE:
            doEffectDamage();
            break;
            //  death 効果
        case Hunt.HSERV_EFFECT_DEATH:
            doEffectDeath();
            break;
            //  digging
        case Hunt.HSERV_EFFECT_DIGGING:
            doEffectDigging();
            break;
            //  落とし穴
        case Hunt.HSERV_EFFECT_FALL:
            doEffectFallInHole();
            break;
            //  マップ転送開始
        case Hunt.HSERV_TRANSMAP_START:
            doTransMapStart();
            break;
            //  マップ転送
        case Hunt.HSERV_TRANSMAP_CHUNK:
            doTransMapChunk();
            break;
        default:
            // Prints the whole first byte, length bits included.
            System.out.println("What's? ["+Integer.toHexString(buffer[0] & 0xff)+"]");
            break;
        }
    }

    public
    void
    terminate_task
    (
    )
    {
        // run sees this only between packets; the socket's short read timeout makes an idle
        // receive return regularly, so the flag is checked often.
        req_end = true;
    }

    public
    void
    run
    (
    )
    {
        while ( req_end == false ) {
            // False means the peer closed or a read failed, so the whole program is shut down and
            // this thread ends.
            if ( !session.receive_packet_c(buffer, 1024) ) {
                System.out.println("Connection closed.");
                Hunt.shutdown();
                break;
            }
            // An all-zero header is what receive_packet_c returns after a read timeout with no
            // data, so nothing is dispatched.
            if ( buffer[0] != 0 || buffer[1] != 0 ) {
                process_response();
            }
        }
    }
}
