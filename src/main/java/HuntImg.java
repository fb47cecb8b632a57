/*
 * Loads an image from the tile/ resource directory and draws it scaled to a rectangle. The
 * labelled draw paints the image first, then a background band one font-height tall along the
 * rectangle's top, with the trimmed text centred on that band.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

public class HuntImg {
    final static String TILEDIR = "tile/";
    ImageObserver imgob;
    Image draw_data;
    HuntImg(ImageObserver o, Toolkit tk, String data_name) {
	draw_data = tk.getImage(getClass().getResource(TILEDIR+data_name));
	imgob = o;
    }
    public void draw(Graphics g, Rectangle r) {
	if (draw_data != null)
	    g.drawImage(draw_data, r.x, r.y, r.width, r.height, imgob);
    }
    public void draw(Graphics g, Rectangle r, String s, Color fg, Color bg) {
	int x = r.x;
	int y = r.y;
	s = s.trim();
	FontMetrics fm = g.getFontMetrics();
	draw(g, r);
	if (s.length() > 0) {
	    int w = fm.stringWidth(s);
	    g.setColor(bg);
	    if (w > r.width) {
		// Text wider than the tile overhangs equally on both sides: 40-pixel text over a 32-pixel
		// tile starts 4 pixels left of the tile.
		x -= (w - r.width) / 2;
		g.fillRect(x, y, w, fm.getHeight());
	    }
	    else {
		g.fillRect(x, y, r.width, fm.getHeight());
		x += (r.width - w) / 2;
	    }
	    g.setColor(fg);
	    g.drawString(s, x, y + fm.getHeight() - fm.getMaxDescent());
	}
    }
}
