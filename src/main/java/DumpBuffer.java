/*
 * Appends hex dumps of byte arrays to a file opened once when the class loads, marking each dump
 * with a separator line and printing failures to standard output instead of throwing.
 */
import java.io.FileOutputStream;
import java.io.IOException;

public class DumpBuffer
{
    static FileOutputStream outputStream;
    static
    {
        // If opening fails, the stream stays null and every dump only prints a failure message.
        try { outputStream = new FileOutputStream("dump.txt", true); }
        catch (java.io.IOException error) { outputStream = null; }
    }
    // Appends the first length bytes as hex, eight per line, each line ending with ":" and the offset of its first byte.
    public static void dump(byte[] buffer, int length)
    {
        int count = 0, index;
        if (outputStream == null) { System.out.println("DumpBuffer fail."); return; }
        try {
            String work = "====\n";
            outputStream.write(work.getBytes());
            work = "";
            for (index = 0; index < length; index++) {
                // Masking stops negative bytes sign-extending, so -1 prints "ff"; there is no zero
                // padding.
                work += Integer.toHexString(buffer[index] & 0xff);
                work += " ";
                if (count == 7) {
                    // At count 7 the line holds eight bytes, so index 15 gives offset 8.
                    work += ":"+Integer.toString(index - count);
                    work += "\n";
                    outputStream.write(work.getBytes());
                    outputStream.flush();
                    work = "";
                    count = 0;
                } else {
                    count++;
                }
            }
            // Writes a partial last line: length 10 leaves count 2, offset 8.
            if (count > 0) {
                    work += ":"+Integer.toString(index - count);
                    work += "\n";
                    outputStream.write(work.getBytes());
                    outputStream.flush();
            }
        } catch (java.io.IOException error) { System.out.println("DumpBuffer fail."); }
    }    
}
