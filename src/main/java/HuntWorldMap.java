/**
 * Static store for the world map as one row-major byte array, cell (x, y) at x + y * width, so
 * width 80 puts (3, 2) at 163. make allocates the array and restarts filling; trans then appends
 * incoming chunks in order, clipped to the space left, and does nothing before make or once full:
 * with 100 cells and 90 written, a 20-byte chunk copies only 10.
 */
public class HuntWorldMap {
    static byte worldmap[] = null;
    static int mapwidth = 0;
    static int mapheight = 0;
    static int writepos = 0;
    static int totalsize = 0;

    public static int getWidth() {
	return mapwidth;
    }

    public static int getHeight() {
	return mapheight;
    }

    public static byte get(int x, int y) {
	return worldmap[x + y * mapwidth];
    }

    public static void set(int x, int y, byte c) {
	worldmap[x + y * mapwidth] = c;
    }

    public static boolean isexist() {
	return worldmap !=null;
    }

    public static void make(int w, int h) {
	writepos = 0;
	totalsize = w*h;
	worldmap = new byte[totalsize];
	mapwidth = w;
	mapheight = h;
    }

    public static void trans(byte[] p, int base, int n) {
	if (writepos < totalsize && worldmap != null) {
	    int ntrans = n;
	    if (writepos + ntrans > totalsize)
		ntrans = totalsize - writepos;
	    System.arraycopy(p, base, worldmap, writepos, ntrans);
	    writepos += ntrans;
	}
    }
}
