/*
 * Fixed 64-by-64 canvas that draws the given icon scaled to fill it.
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

class MesgBoxImage extends Canvas {
    Image image;

    MesgBoxImage(Image p) {
	image = p;
	setSize(64, 64);
    }

    public void paint(Graphics g) {
	g.drawImage(image, 0, 0, 64, 64, this);
    }
}
