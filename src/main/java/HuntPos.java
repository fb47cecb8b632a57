/**
 * Map coordinate pair that wraps around the edges of HuntWorldMap's size when built from two
 * values or set with set_pos, while set_x and set_y store values unwrapped. Each axis is shifted
 * by at most one map size: with width 100, x = -3 becomes 97 and x = 105 becomes 5.
 */
public class HuntPos {
    int x;
    int y;

    HuntPos() {
	x = 0;
	y = 0;
    }

    HuntPos(int px, int py) {
	x = px;
	y = py;
	adjust_pos();
    }

    public int get_x() {
	return x;
    }

    public int get_y() {
	return y;
    }

    public void set_x(int n) {
	x = n;
    }

    public void set_y(int n) {
	y = n;
    }

    public void set_pos(int px, int py) {
	x = px;
	y = py;
	adjust_pos();
    }

    public void adjust_pos() {
	if (x < 0)
	    x = HuntWorldMap.getWidth() + x;
	else if (x >= HuntWorldMap.getWidth())
	    x -= HuntWorldMap.getWidth();
	
	if (y < 0)
	    y = HuntWorldMap.getHeight() + y;
	else if (y >= HuntWorldMap.getHeight())
	    y -= HuntWorldMap.getHeight();
    }
}
