/*
 * Canvas that draws the player's status as text lines: HP with a hunger label, position, score and
 * facing, then each weapon and item with its remaining count. Hunger labels are five lines of a
 * Shift-JIS resource, read on every construction into a static array shared by all instances, with
 * English fallbacks on an I/O error. Each paint draws into an off-screen image and copies it in
 * one step.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

class HuntStatusPanel extends Canvas {
    /**
     * Indexed by Hunt.getDir(), so that value must be 0 to 3.
     */
    static final String direction[] = {
	"N", "W", "E", "S"
    };
    /**
     * Indexed by Hunt.getHungry(), so that value must be 0 to 4.
     */
    static String hungryMesg[] = new String[5];

    HuntStatusPanel() {
	try {
	    InputStream fis = getClass().getResourceAsStream("hungry.sjis");
	    InputStreamReader isr = new InputStreamReader(fis, "SJIS");
	    BufferedReader fin = new BufferedReader(isr);
	    for (int i=0; i<5; i++) {
		hungryMesg[i] = fin.readLine();
		// A resource with fewer than five lines leaves "?" for each missing label.
		if (hungryMesg[i] == null)
		    hungryMesg[i] = "?";
	    }
	    fin.close();
	} catch (IOException e) {
	    hungryMesg[0] = "Near death";
	    hungryMesg[1] = "Very hungry";
	    hungryMesg[2] = "Hungry";
	    hungryMesg[3] = "Good";
	    hungryMesg[4] = "Full";
	}
    }

    /**
     * Skips the default background clear; together with the off-screen image this avoids flicker.
     */
    public void update(Graphics g) {
	paint(g);
    }

    public void paint(Graphics g) {
	Dimension winsz = getSize();
	Image off_scr = createImage(winsz.width, winsz.height);
	Graphics offg = off_scr.getGraphics();
	
	offg.setColor(Color.gray);
	offg.fillRect(0, 0, winsz.width, winsz.height);
	// Formats coordinates as plain integers without grouping separators, so 1234 prints as "1234".
	DecimalFormat form = new DecimalFormat("###0");
	FontMetrics fm = offg.getFontMetrics();
	int nheight = fm.getHeight();
	int y;
	int n;
	// The first baseline sits one font height down so the top line is not clipped, and each later
	// line adds another height.
	y = nheight;

	offg.setColor(Color.white);
	String work;
	
	// Type 0 selects the [H] layout, which adds the Crime count before the position; any other
	// value selects [G].
	if (Hunt.getType() != 0) {
	    work = "[G] HP:";
	    work += Long.toString(Hunt.getHP());
	    work += " ";
	    work += hungryMesg[Hunt.getHungry()];
	    offg.drawString(work, 0, y);
	    y += nheight;
	    
	    work = "X:";
	    work += form.format(Hunt.getX());
	    work += " Y:";
	    work += form.format(Hunt.getY());
	    offg.drawString(work, 0, y);
	    y += nheight;
	    work = "Score:";
	    work += Long.toString(Hunt.getScore());
	    offg.drawString(work, 0, y);
	    y += nheight;
	    work = "Direction:";
	    work += direction[Hunt.getDir()];
	    offg.drawString(work, 0, y);
	    y += nheight;
	} else {
	    work = "[H] HP:";
	    work += Long.toString(Hunt.getHP());
	    work += " ";
	    work += hungryMesg[Hunt.getHungry()];
	    offg.drawString(work, 0, y);
	    y += nheight;
	    
	    work = "Crime:";
	    work += Long.toString(Hunt.getCrime());
	    work += " X:";
	    work += form.format(Hunt.getX());
	    work += " Y:";
	    work += form.format(Hunt.getY());
	    offg.drawString(work, 0, y);
	    y += nheight;
	    work = "Score:";
	    work += Long.toString(Hunt.getScore());
	    offg.drawString(work, 0, y);
	    y += nheight;
	    work = "Direction:";
	    work += direction[Hunt.getDir()];
	    offg.drawString(work, 0, y);
	    y += nheight;
	}
	
	for (int i=0; i<Hunt.WEAPON_MAX; i++) {
	    // Labels are 1-based, so slot 0 appears as W1, and likewise I1 for items below.
	    n = i + 1;
	    work = "W";
	    work += Integer.toString(n);
	    work += ":";
	    work += Hunt.getWeapon(i);
	    work += "(";
	    work += Integer.toString(Hunt.getWeaponLeft(i));
	    work += ")";
	    offg.drawString(work, 0, y);
	    y += nheight;
	}
	for (int i=0; i<Hunt.ITEM_MAX; i++) {
	    n = i + 1;
	    work = "I";
	    work += Integer.toString(n);
	    work += ":";
	    work += Hunt.getItem(i);
	    work += "(";
	    work += Integer.toString(Hunt.getItemLeft(i));
	    work += ")";
	    offg.drawString(work, 0, y);
	    y += nheight;
	}

	g.drawImage(off_scr, 0, 0, this);
	offg.dispose();
    }
}
