/*
 * Opens a TCP connection with a 100 ms read timeout and exchanges framed packets over it. Each
 * packet has a two-byte header followed by a run-length-compressed payload. The header holds a
 * six-bit message type in the low bits of byte 0 and a ten-bit payload length, split between the
 * top two bits of byte 0 and all of byte 1. send_packet_c compresses the caller's bytes from
 * offset 2 into sendbuffer and writes header and payload. receive_packet_c reads the header, then
 * the payload, uncompresses it and rewrites the header with the uncompressed length; sendbuffer is
 * shared by every send, and buf, recvbuffer and uncompbuffer by every receive.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class pktio
{
    final static int PACKET_DATA_MAX = 1024;
    final static int PACKET_HEADER_MAX = 2;
    final static int PACKET_MAX = (PACKET_HEADER_MAX + PACKET_DATA_MAX);

    Socket sock;
    InputStream in_sock;
    OutputStream out_sock;
    byte[]   sendbuffer;
    byte[]   recvbuffer;
    byte[]   uncompbuffer;
    byte[]   buf;
    /**
     * Set by receive_data when it gave up on a timeout before reading any byte; receive_packet_c
     * uses it to tell an idle line from a failure.
     */
    boolean bread_timeout;

    pktio
    (
        String  host,
        int     port
    )
    {
        try {
            sock = new Socket(host, port);
            // Reads block at most 100 ms, so an idle receive returns with a timeout instead of
            // waiting forever.
            sock.setSoTimeout( 100 );

            in_sock = sock.getInputStream();
            out_sock = sock.getOutputStream();

            // a byte with its high nibble set compresses to two, so the worst case is twice the data
            sendbuffer = new byte[PACKET_HEADER_MAX + PACKET_DATA_MAX * 2];
            recvbuffer = new byte[PACKET_DATA_MAX];
            uncompbuffer = new byte[PACKET_DATA_MAX];
            buf = new byte[PACKET_HEADER_MAX];
        } catch (java.net.UnknownHostException ex) {
            // On any setup failure the buffers stay unallocated and Hunt.abort is called.
            System.out.println(ex.getLocalizedMessage());
            Hunt.abort();
        } catch (java.net.SocketException ex) {
            System.out.println(ex.getLocalizedMessage());
            Hunt.abort();
        } catch (java.io.IOException ex) {
            System.out.println(ex.getLocalizedMessage());
            Hunt.abort();
        }
    }

    /**
     * Encodes nsize bytes; nsize must be at least 1, since the first byte is read unconditionally.
     * A byte whose high nibble is not F stands for itself, and the pair 0xF0|k, c stands for k+1
     * copies of c. Runs of three or more, and any byte whose high nibble is F even alone, become
     * pairs; runs of one or two stay literal. For example, 41 41 41 41 42 becomes F3 41 42, and a
     * single F5 becomes F0 F5. Returns the encoded length.
     */
    int
    compress
    (
        byte[]  indata,
        int     ibase,
        byte[]  outdata,
        int     obase,
        int     nsize
    )
    {
        int     count;
        byte    c;
        int     nidx, oidx;
        int     n;

        count = 1;
        nidx = ibase;
        oidx = obase;
        c = indata[nidx++];
        n = nsize-1;
        while (n > 0) {
            if ( indata[nidx] == c ) {
                // A pair holds at most 16 copies, so a 17th equal byte flushes FF c and starts a
                // new run of one with itself.
                if ( count == 16 ) {
                    outdata[oidx++] = (byte)0xff;
                    outdata[oidx++] = c;
                    count = 1;
                } else {
                    count++;
                }
            } else {
                if ( count > 2 || 
                     (c & 0xf0) == 0xf0 ) {
                    outdata[oidx++] = (byte)(0xf0 | (count - 1));
                    outdata[oidx++] = c;
                } else {
                    for(; count > 0; count--) {
                        outdata[oidx++] = c;
                    }
                }
                count = 1;
                // Takes the byte that broke the run without advancing; the shared nidx++ below
                // moves past it.
                c = indata[nidx];
            }
            nidx++;
            n--;
        }

        // Flushes the run still open when the input ends, by the same rule as inside the loop.
        if ( count > 2 || 
             ( c & 0xf0 ) == 0xf0 ) {
            outdata[oidx++] = (byte)(0xf0 | (count - 1));
            outdata[oidx++] = c;
        } else {
            for ( ; count > 0; count--) {
                outdata[oidx++] = c;
            }
        }

        return oidx-obase;
    }

    /**
     * Reverses compress, stopping at the end of outdata and clipping any run that would pass it.
     * An escape byte with no value byte after it ends decoding. Returns the number of bytes
     * written.
     */
    int uncompress
    (
        byte[]  indata,
        int     ibase, 
        byte[]  outdata, 
        int     obase, 
        int     nsize
    )
    {
        int     count;
        byte    c;
        int     nidx, oidx;
        int     n;

        nidx = ibase;
        oidx = obase;
        n = nsize;
        while (n > 0) {
            c = indata[nidx++];
            n--;
            if ( (c & 0xf0) != 0xf0 ) {
                if ( oidx >= outdata.length ) {
                    break;
                }
                outdata[oidx++] = c;
            } else {
                count = (c & 0xf)+1;
                if (n > 0) {
                    c = indata[nidx++];
                    n--;
                    for ( ; count > 0 && oidx < outdata.length; count--) {
                        outdata[oidx++] = c;
                    }
                } else {
                    break;
                }
            }
        }
        return oidx-obase;
    }

    //
    //  non compress
    //
    public boolean send_data(byte[] data, int nsize)
    {
        boolean ret;

        ret = false;
        try {
            // A zero length writes nothing and still counts as success.
            if ( nsize > 0 ) {
                out_sock.write(data, 0, nsize);
            }
            ret = true;
        } catch (java.io.IOException ex) {
            System.out.println("send_data :" + ex.getLocalizedMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Expects the type in data[0] and the payload from data[2]; data[1] is not read, since the
     * length is computed here.
     */
    public boolean send_packet_c(byte[] data, int nsize)
    {
        int sendsize = 0;
        int compress_size;

        if ( nsize > 0 ) {
            compress_size = compress(data, 2, sendbuffer, 2, nsize);
            // the header holds 10 bits of length, so a longer payload can't be sent
            if ( compress_size <= 0 || compress_size > 0x3ff ) {
                return false;
            }
            sendsize = PACKET_HEADER_MAX+compress_size;
            sendbuffer[0] = data[0];
            // Length bits 0–7 go in byte 1 and bits 8–9 into bits 6–7 of byte 0. For example,
            // length 0x2A5 gives byte 1 = 0xA5 and sets 0x80 in byte 0.
            sendbuffer[1] = (byte)(compress_size & 0xff);
            sendbuffer[0] &= (byte)0x3f;
            sendbuffer[0] |= (byte)((compress_size & 0x300) >> 2);
        } else {
            // An empty payload is sent as a bare header with length zero.
            sendsize = PACKET_HEADER_MAX;
            sendbuffer[0] = (byte)(data[0] & 0x3f);
            sendbuffer[1] = 0;
        }

        return send_data(sendbuffer, sendsize);
    }

    //
    //  reads all nsize bytes; a timeout before the first byte is reported in bread_timeout,
    //  one after it waits on for the rest
    //
    public boolean receive_data(byte[] data, int nsize)
    {
        boolean ret;
        int total, n;
        
        ret = false;
        bread_timeout = false;
        total = 0;
        while ( total < nsize ) {
            try {
                n = in_sock.read(data, total, nsize - total);
                // End of stream stops reading, so the call reports failure.
                if ( n <= 0 ) {
                    break;
                }
                total += n;
            } catch (java.io.IOException ex) {
                // A read timeout is recognised by the exception's message text.
                if (ex.getMessage().compareTo("Read timed out") == 0) {
                    if ( total > 0 ) {
                        continue;
                    }
                    bread_timeout = true;
                } else { 
                    System.out.println("receive_data :" + ex.getLocalizedMessage());
                }
                break;
            }
        }
        if ( total == nsize ) {
            ret = true;
        }
        return ret;
    }

    public boolean receive_packet_c(byte[] data, int nsize)
    {
        int n, nwk;
        boolean ret;

        ret = false;
        if ( receive_data(buf, PACKET_HEADER_MAX) ) {
            // Rebuilds the ten-bit length: header 0x85 0xA5 gives 0xA5 + (0x80 << 2) = 0x2A5. The
            // result is at most 1023, which fits recvbuffer.
            n = buf[1] & 0xff;
            n += (buf[0] & 0xc0) << 2;
            if ( n > 0 ) {
                // the header is in, so a timeout before the payload waits on for it
                do {
                    ret = receive_data(recvbuffer, n);
                } while ( !ret && bread_timeout );
                if ( ret ) {
                    nwk = uncompress(recvbuffer, 0, uncompbuffer, 0, n);
                    // The decoded length is cut to both nsize and the space after the two header
                    // bytes in data, so the copy stays within data.
                    if ( nwk > nsize ) {
                        nwk = nsize;
                    }
                    if ( nwk > data.length - PACKET_HEADER_MAX ) {
                        nwk = data.length - PACKET_HEADER_MAX;
                    }
                    System.arraycopy(uncompbuffer, 0, data, PACKET_HEADER_MAX, nwk);
                    // The returned header carries the uncompressed length, not the length that
                    // came over the wire.
                    data[1] = (byte)(nwk & 0xff);
                    data[0] = (byte)(buf[0] & 0x3f);
                    data[0] |= (byte)((nwk & 0x300) >> 2);
                    ret = true;
                }
            } else {
                // An empty packet's header is passed through unchanged.
                data[0] = buf[0];
                data[1] = buf[1];
                ret = true;
            }
        } else {
            // A timeout before any header byte returns success with an all-zero header, which
            // callers read as no packet; any other failure returns false.
            if (bread_timeout) {
                data[0] = 0;
                data[1] = 0;
                ret = true;
            }
        }
        return ret;
    }
}
