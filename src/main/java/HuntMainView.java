/*
 * Draws the game screen on one canvas: a 600x300 pseudo-3D view of the 5x5 cells ahead of the
 * player on the left, and a 9x9 tile map to its right. get_map_information fills four per-cell
 * buffers from a received byte array. paint composes everything off screen, drawing either a flat
 * effect colour or the 3D view (nearest rows last), then the overview. The overview reads the
 * surrounding world map, overlays the current view rotated to the facing direction, and writes
 * seen terrain back to the world map. setEffect starts a HuntMainViewTimer thread that calls
 * clearEffect once its span has elapsed.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

public class HuntMainView extends Canvas {
	// 画面レイアウト
	static final int MAINVIEW_WIDTH=600;
	static final int MAINVIEW_HEIGHT=300;
	static final int MAINVIEW_CENTERX=MAINVIEW_WIDTH/2; // 300
	static final int MAINVIEW_CENTERY=MAINVIEW_HEIGHT/2; // 150
	static final int OVERVIEW_WIDTH=9;
	static final int OVERVIEW_CENTER=OVERVIEW_WIDTH/2; // 4
	/**
	 * The overview is 9 cells of 16 pixels, 144 wide; with its left edge at 300+300+8 = 608 it
	 * ends exactly at this width of 752.
	 */
	static final int CANVAS_WIDTH=752;
	static final int CANVAS_HEIGHT=MAINVIEW_HEIGHT;

	// 視界幅テーブル
	static final int[] ViewWidth={ 480, 240, 120, 60, 30 };

	// dir_pattern
	static final int[][] dirPattern={
		{ 1, 2, 3, 0 },
		{ 3, 1, 0, 2 },
		{ 2, 0, 1, 3 },
		{ 0, 3, 2, 1 }
	};

	/**
	 * Indexed by the low nibble of a hunter, guard or NPC crime byte, so that nibble must stay
	 * within 0..4.
	 */
	static final Color userColor[]={
		new Color(255,255,255),	// white
		new Color(128,128,128),	// gray
		new Color(128,128,0),	// dark yellow
		new Color(255,0,0),	// red
		new Color(0,255,255),	// cyan
	};

	/**
	 * Indexed by the low nibble of an animal's crime byte, so that nibble must stay within 0..5.
	 */
	static final Color moralColor[]={
		new Color(255,255,255),  // White
		new Color(128,128,128),	// gray
		new Color(255,255,0),	// yellow
		new Color(0,255,0),    // Green
		new Color(255,0,0),    // Red
		new Color(0,255,255)	// cyan
	};

	/**
	 * Fills the upper half of the 3D view and is also the name text colour for user shops.
	 */
	static final Color skyColor=new Color(0,0,127);
	/**
	 * Overview background for cells outside the current view.
	 */
	static final Color darkblueColor=new Color(0,0,64);

	// データバッファ
	byte[] mapBuffer;
	/**
	 * Object layer of the 5x5 view; a space means no object, so MAP's terrain shows instead.
	 */
	byte[] mapplayerBuffer;
	/**
	 * Sixteen bytes per cell holding the name decoded by PLAYERNAME.
	 */
	byte[] detailBuffer;
	/**
	 * One byte per cell: the high nibble picks a vehicle, NPC type or animal image, the low nibble
	 * a label colour and the overview status.
	 */
	byte[] crimeBuffer;

	// 概観描画用
	byte[] ovbuffer;
	/**
	 * Low nibble of the crime byte for cells covered by the view, 0 elsewhere; chooses overview
	 * colours.
	 */
	byte[] statbuffer;
	/**
	 * 1 for overview cells covered by the current view, 0 elsewhere; chooses blue versus dark blue
	 * backgrounds.
	 */
	byte[] viewbuffer;

	// overview
	Image[] ovImgObject, ovImgHunter, ovImgGuard, ovImgNPC;

	// メイン描画用Image
        HuntImg imgTree,imgRock,imgShop,imgWall,imgItemBox,imgUserShop;
        /**
         * Six images indexed by the high nibble of an animal's crime byte.
         */
        HuntImg[] imgAnimal;
        HuntImg imgDeadAnimal;
        HuntImg[] imgHunter;
        HuntImg[] imgGuard;
        /**
         * imgNPC is indexed [NPC type][facing] and imgVehicle [vehicle number - 1][facing].
         */
        HuntImg[][] imgNPC,imgVehicle;

	/**
	 * 0 draws the 3D view; 1..4 replace it with a flat colour in paint, and 2 has priority in
	 * setEffect.
	 */
	int playEffect;
	long effectSpan;
	long effectStart;
	/**
	 * The running timer, kept so a priority effect can interrupt it.
	 */
	HuntMainViewTimer vtimer;

	/**
	 * Places r on the leftmost of five equal cells of one depth row so the middle cell, reached
	 * after two translations by width, is centred at (300,150). For width 480: x = 300-240 = 60,
	 * shifted left by 960 to -900, so the cells start at -900, -420, 60, 540 and 1020, and the
	 * first and last lie wholly off screen.
	 */
	static void calc_baserect(Rectangle r,int width,int height) {
		int x = MAINVIEW_CENTERX - (width / 2);
		int y = MAINVIEW_CENTERY - (height / 2);
		r.setBounds(x-width*2,y,width,height);
	}

	// 地形
	byte MAP(int x,int y) {
		// Cells are stored row-major with y as depth from the player (0 nearest, drawn largest)
		// and x across the view.
		return(mapBuffer[x+y*Hunt.VIEW_WIDTH]);
	};

	// 地形、Player情報
	byte MAPPLAYER(int x,int y) {
		return(mapplayerBuffer[x+y*Hunt.VIEW_WIDTH]);
	}

	// Player情報
	String PLAYERNAME(int x,int y) {
		try {
			// Each cell owns a fixed 16-byte slice at (x+y*VIEW_WIDTH)*16, decoded as EUC-JP
			// without trimming, so any padding bytes stay in the string; if the charset is
			// unavailable the name becomes "?".
			return(new String(detailBuffer,(x+y*Hunt.VIEW_WIDTH)*16,16,"EUC-JP"));
		} catch ( UnsupportedEncodingException e ) {
			return("?");
		}
	}

	byte PLAYERCRIME(int x,int y) {
		return(crimeBuffer[x+y*Hunt.VIEW_WIDTH]);
	}

	/**
	 * Returns the object character when one is present, otherwise the terrain, so in the overview
	 * players and animals hide the ground beneath them.
	 */
	byte map2char(int x,int y) {
		byte c;
		c = MAPPLAYER(x,y);
		if ( c == ' ' )
			c = MAP(x,y);
		return(c);
	}

	// Constructor
  	HuntMainView() {
		Toolkit tk = getToolkit();
		String wkname;
		int i;
		// Pads indices to two digits, e.g. 3 becomes "03", giving names such as tile/ovobj03.png.
		DecimalFormat dform = new DecimalFormat("00");

		// マップバッファ
		mapBuffer=new byte[25];
		mapplayerBuffer=new byte[25];
		detailBuffer=new byte[16*25];
		crimeBuffer=new byte[25];

		// overview
		ovbuffer=new byte[OVERVIEW_WIDTH*OVERVIEW_WIDTH];
		statbuffer=new byte[OVERVIEW_WIDTH*OVERVIEW_WIDTH];
		viewbuffer=new byte[OVERVIEW_WIDTH*OVERVIEW_WIDTH];

		ovImgObject=new Image[10];
		ovImgHunter=new Image[4];
		ovImgGuard  =new Image[4];
		ovImgNPC  =new Image[4];

		// overview image
		for ( i=0; i < 10; ++i ) {
			wkname = new StringBuffer().append("tile/ovobj").append(dform.format(i)).append(".png").toString();
			ovImgObject[i]=tk.getImage(this.getClass().getResource(wkname));
		}

		// hunter
		for ( i=0; i < 4; ++i ) {
			wkname = new StringBuffer().append("tile/ovhunter").append(dform.format(i)).append(".png").toString();
			ovImgHunter[i]=tk.getImage(this.getClass().getResource(wkname));
			wkname = new StringBuffer().append("tile/ovguard").append(dform.format(i)).append(".png").toString();
			ovImgGuard[i] =tk.getImage(this.getClass().getResource(wkname));
			wkname = new StringBuffer().append("tile/ovnpc").append(dform.format(i)).append(".png").toString();
			ovImgNPC[i]=tk.getImage(this.getClass().getResource(wkname));
		}

		for ( i=0; i < 25; ++i ) {
			// '?' matches no terrain case, so before the first update the 3D view shows no terrain
			// and the overview shows tile 0.
			mapBuffer[i] = '?';
			// A 0 byte is not ' ', so until data arrives each cell takes the object branch of
			// draw_oneobject, matches no case and draws nothing.
			mapplayerBuffer[i]=0;
			crimeBuffer[i]=0;
		}

		for ( i=0; i < 16*25; ++i ) {
			detailBuffer[i]=' ';
		}

		imgTree=new HuntImg(this,tk,"tree.png");
		imgRock=new HuntImg(this,tk,"rock.png");
		imgShop=new HuntImg(this,tk,"shop.png");
		imgWall=new HuntImg(this,tk,"wall.png");
		imgItemBox=new HuntImg(this,tk,"itembox.png");
		imgUserShop=new HuntImg(this,tk,"usershop.png");

		imgAnimal = new HuntImg[6];
		for ( i=0; i < 6; ++i ) {
			wkname=new StringBuffer().append("animal").append(dform.format(i)).append(".png").toString();
			imgAnimal[i]=new HuntImg(this,tk,wkname);
		}

		imgDeadAnimal=new HuntImg(this,tk,"deadanimal.png");
		imgHunter=new HuntImg[4];
		imgGuard=new HuntImg[4];
		int j;
		imgNPC = new HuntImg[3][4];
		imgVehicle = new HuntImg[5][4];
		for( i=0; i < 4; ++i ) {
                        wkname = new StringBuffer().append("hunter").append(dform.format(i)).append(".png").toString();
                        imgHunter[i]=new HuntImg(this,tk,wkname);
			wkname = new StringBuffer().append("guard").append(dform.format(i)).append(".png").toString();
			imgGuard[i]=new HuntImg(this,tk,wkname);
			for ( j=0; j < 3; ++j ) {
				// Names follow npcTT-FF.png with j the NPC type and i the facing, e.g.
				// npc01-02.png fills imgNPC[1][2].
				wkname = new StringBuffer().append("npc").append(dform.format(j)).append("-").append(dform.format(i)).append(".png").toString();
				imgNPC[j][i]=new HuntImg(this,tk,wkname);
			}
			for ( j=0; j < 5; ++j ) {
				// Same scheme: vehicle02-03.png fills imgVehicle[2][3], drawn for vehicle number 3
				// facing 3.
				wkname = new StringBuffer().append("vehicle").append(dform.format(j)).append("-").append(dform.format(i)).append(".png").toString();
				imgVehicle[j][i]=new HuntImg(this,tk,wkname);
			}
		}

		playEffect = 0;
		vtimer=null;

		// Keys reach HuntMainViewKeyEvent only while this canvas has keyboard focus.
		addKeyListener(new HuntMainViewKeyEvent());
		setSize(CANVAS_WIDTH,CANVAS_HEIGHT);
	}

	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void paint(Graphics g) {
		Dimension winsz=getSize();
		// A fresh off-screen image the size of the canvas is built on each paint and copied in one
		// drawImage at the end.
		Image off_scr = createImage(winsz.width,winsz.height);
		Graphics offg = off_scr.getGraphics();

		// 白で塗りつぶし
		offg.setColor(Color.white);
		offg.fillRect(0,0,winsz.width,winsz.height);

		// Any positive playEffect hides the 3D view; 1..4 pick a fill colour, other values leave
		// that area white. The overview is drawn in every case.
		if ( playEffect > 0 ) {
			Color c = null;
			switch( playEffect ) {
			case 1:
				c = Color.pink;
				break;
			case 2:
				c = Color.red;
				break;
			case 3:
				c = Color.gray;
				break;
			case 4:
				c = Color.blue;
				break;
			default:
				break;
			}
			if ( c != null ) {
				offg.setColor(c);
				offg.fillRect(0,0,MAINVIEW_WIDTH,MAINVIEW_HEIGHT);
			}
		} else {
			draw_mainview(offg);
		}

		// オーバービュー
		draw_overview(offg,MAINVIEW_CENTERX+MAINVIEW_CENTERX+8,0);

		g.drawImage(off_scr,0,0,this);
		offg.dispose();
	}

	// Main Viewを描画
	void draw_mainview(Graphics g) {
		Graphics offg;
		Rectangle r;
		int y,i,ey;

		// Clipped to 600x300 so near cells extending past the edges cannot spill onto the
		// overview.
		offg=g.create(0,0,MAINVIEW_WIDTH,MAINVIEW_HEIGHT);
		r = new Rectangle();

		// 地平線描画
		offg.setColor(skyColor);
		offg.fillRect(0,0,MAINVIEW_WIDTH,MAINVIEW_HEIGHT/2);
		offg.setColor(Color.black);
		offg.fillRect(0,MAINVIEW_HEIGHT/2,MAINVIEW_WIDTH,MAINVIEW_HEIGHT/2);

		// Draws depth rows from farthest (4, width 30) to nearest (0, width 480) so nearer sprites
		// cover farther ones.
		for ( y=4; y >= 0; --y ) {
			calc_baserect(r,ViewWidth[y],ViewWidth[y]);

			// grid表示
			ey=r.y+r.height-1;
			offg.setColor(Color.white);
			offg.drawLine(0,ey,MAINVIEW_WIDTH-1,ey);

			for ( i=0; i < 5; ++i ) {
				// Skips the player's own cell, the middle of the nearest row.
				if ( y != 0 || i != 2 )
					draw_oneobject(offg,i,y,r);
				r.translate(ViewWidth[y],0);
			}
		}
		offg.dispose();
	}

	// 一つのオブジェクトを描画
	void draw_oneobject(Graphics g,int x,int y,Rectangle r) {
		byte c;

		c=MAPPLAYER(x,y);
		if ( c == ' ' ) {
			// Not player
			HuntImg img=null;

			switch(MAP(x,y)) {
			case '#':
				img=imgWall;
				break;
			case '*':
				img=imgRock;
				break;
			case '@':
				img=imgShop;
				break;
			case '!':
				img=imgTree;
				break;
			case '$':
				img=imgItemBox;
				break;
			default:
				break;
			}
			if ( img != null )
				img.draw(g,r);
		} else {
			// player
			HuntImg img=null;
			String imgname=null;
			Color fgcolor=null;
			Color bgcolor=null;
			int np=0;
			byte nwk;
			byte vehicle=0;

			// Hunter letters A, <, >, V and guard letters ^, d, b, v select a facing via
			// dirPattern: the row is the viewer's direction, the column the letter (A or ^ 0, < or
			// d 1, > or b 2, V or v 3), and the result indexes the four-image array.
			switch(c) {
			case 'A':
				np=dirPattern[Hunt.getDir()][0];
				img=imgHunter[np];
				nwk=PLAYERCRIME(x,y);

				// E.g. nwk = 0x23: vehicle 2 draws imgVehicle[1] over the hunter and the label
				// background is userColor[3], red; a vehicle value v needs an image at v-1, so
				// only 1..5 have one.
				vehicle=(byte)((nwk&0xf0)>>4);
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;
			case '>':
				np=dirPattern[Hunt.getDir()][2];
				img=imgHunter[np];
				nwk=PLAYERCRIME(x,y);

				vehicle=(byte)((nwk&0xf0)>>4);
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;
			case '<':
				np=dirPattern[Hunt.getDir()][1];
				img=imgHunter[np];

				nwk=PLAYERCRIME(x,y);

				vehicle=(byte)((nwk&0xf0)>>4);
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;
			case 'V':
				np=dirPattern[Hunt.getDir()][3];
				img=imgHunter[np];
				nwk=PLAYERCRIME(x,y);

				vehicle=(byte)((nwk&0xf0)>>4);
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;

			case '^':
				np=dirPattern[Hunt.getDir()][0];
				img=imgGuard[np];
				nwk=PLAYERCRIME(x,y);

				vehicle=(byte)((nwk&0xf0)>>4);
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;
			case 'b':
				np=dirPattern[Hunt.getDir()][2];
				img=imgGuard[np];
				nwk=PLAYERCRIME(x,y);

				vehicle=(byte)((nwk&0xf0)>>4);
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;
			case 'd':
				np=dirPattern[Hunt.getDir()][1];
				img=imgGuard[np];
				nwk=PLAYERCRIME(x,y);
				vehicle=(byte)((nwk&0xf0)>>4);
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;
			case 'v':
				np=dirPattern[Hunt.getDir()][3];
				img=imgGuard[np];
				nwk=PLAYERCRIME(x,y);
				vehicle=(byte)((nwk&0xf0)>>4);
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;

			case 'N':
				// NPC
				if ( PLAYERCRIME(x,y) == 0 )
					// NPCがいないときは表示しない
					break;

				nwk=PLAYERCRIME(x,y);
				// The high nibble selects the NPC type row (0..2); vehicle stays 0 here, so no
				// vehicle is drawn over NPCs.
				img=imgNPC[nwk>>4][dirPattern[Hunt.getDir()][0]];
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;
			case 'E':
				// NPC
				if ( PLAYERCRIME(x,y) == 0 )
					// NPCがいないときは表示しない
					break;

				nwk=PLAYERCRIME(x,y);
				img=imgNPC[nwk>>4][dirPattern[Hunt.getDir()][2]];
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;
			case 'W':
				if ( PLAYERCRIME(x,y) == 0 )
					// NPCがいないときは表示しない
					break;

				// NPC
				nwk=PLAYERCRIME(x,y);
				img=imgNPC[nwk>>4][dirPattern[Hunt.getDir()][1]];
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;
			case 'S':
				if ( PLAYERCRIME(x,y) == 0 )
					// NPCがいないときは表示しない
					break;

				// NPC
				nwk=PLAYERCRIME(x,y);
				img=imgNPC[nwk>>4][dirPattern[Hunt.getDir()][3]];
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.black;
				bgcolor=userColor[nwk&0xf];
				break;

			case 'a':
				// 動物
				nwk=PLAYERCRIME(x,y);
				// High nibble picks one of six animal images, low nibble a moralColor label
				// background.
				img=imgAnimal[nwk>>4];
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.blue;
				bgcolor=moralColor[nwk&0xf];
				break;
			case '%':
				img=imgDeadAnimal;
				imgname=PLAYERNAME(x,y);
				fgcolor=Color.blue;
				bgcolor=Color.pink;
				break;
			case '+':
				img=imgUserShop;
				imgname=PLAYERNAME(x,y);
				fgcolor=skyColor;
				bgcolor=Color.green;
				break;
			default:
				break;
			}
			// Nothing is drawn without an image, as for unknown letters or NPC cells with a 0
			// crime byte; cases that read a name draw it as a label.
			if ( img != null ) {
				if ( imgname != null )
					img.draw(g,r,imgname,fgcolor,bgcolor);
				else
					img.draw(g,r);

				if ( vehicle > 0 ) {
					// np holds the facing set by the hunter or guard case, so the vehicle faces
					// the same way as its rider.
					imgVehicle[vehicle-1][np].draw(g,r);
				}
			}
		}
	}

	/**
	 * Builds and draws the 9x9 map at (basex, basey), 16 pixels per cell, centred on Hunt.getX(),
	 * Hunt.getY(); it also stores terrain seen in the current view into HuntWorldMap, so the view
	 * buffers should already hold the latest get_map_information data.
	 */
	void draw_overview(Graphics g,int basex,int basey) {
		int row,col,md;
		int screenX,screenY;
		int wrapX,wrapY,worldY;
		HuntPos pos = new HuntPos();

		// overviewの情報設定
		if ( HuntWorldMap.isexist() ) {
			// 現在位置のX,Yを得る
			worldY = Hunt.getY()-OVERVIEW_CENTER;
			//  表示範囲のmapを設定
			for ( row=0; row < OVERVIEW_WIDTH; ++row ) {
				// Each coordinate is passed through HuntPos and the adjusted x and y read back
				// before lookup; x restarts at the left edge for every row.
				wrapX = Hunt.getX()-OVERVIEW_CENTER;
				for ( col=0; col < OVERVIEW_WIDTH; ++col ) {
					pos.set_pos(wrapX,worldY);
					wrapX = pos.get_x();
					wrapY = pos.get_y();
					ovbuffer[col+row*OVERVIEW_WIDTH]=HuntWorldMap.get(wrapX,wrapY);
					wrapX = wrapX + 1;
				}
				worldY = worldY + 1;
			}
		} else {
			// mapが無い場合
			for ( row=0; row < OVERVIEW_WIDTH*OVERVIEW_WIDTH; ++row ) {
				// Without a world map, every cell outside the view shows as an empty tile.
				ovbuffer[row]=' ';
			}
		}

		// Cleared on every call so only cells of the current view carry a status and the in-view
		// flag.
		for ( row=0; row < OVERVIEW_WIDTH*OVERVIEW_WIDTH; ++row ) {
			statbuffer[row]=0;
			viewbuffer[row]=0;
		}

		int vleft,vtop;
		switch( Hunt.getDir() ) {
		// Facing N, forward is up. View (0,0) goes to index 2+4*9=38, and view row 4 goes to
		// the top row.
		case Hunt.DIRECTION_N:
			vleft = OVERVIEW_CENTER - Hunt.VIEW_WIDTH/2;
			vtop  = OVERVIEW_CENTER;
			for ( row=0; row < 5; ++row ) {
				for ( col=0; col < Hunt.VIEW_WIDTH; ++col ) {
					md = (vleft+col)+vtop*OVERVIEW_WIDTH;
					ovbuffer[md]=map2char(col,row);
					// Keeps only the low nibble, the same value that picks label colours in the 3D
					// view.
					statbuffer[md]=(byte)(PLAYERCRIME(col,row) & 0x0f);
					viewbuffer[md]=1;

				}
				--vtop;
			}
			break;
		// Facing S, forward is down and columns mirror: x=6-col, y=4+row.
		case Hunt.DIRECTION_S:
			vleft = OVERVIEW_CENTER + Hunt.VIEW_WIDTH/2;
			vtop  = OVERVIEW_CENTER;
			for ( row=0; row < 5; ++row ) {
				for ( col=0; col < Hunt.VIEW_WIDTH; ++col ) {
					md = (vleft-col)+vtop*OVERVIEW_WIDTH;
					ovbuffer[md]=map2char(col,row);
					statbuffer[md]=(byte)(PLAYERCRIME(col,row) & 0x0f);
					viewbuffer[md]=1;
				}
				++vtop;
			}
			break;
		// Facing E, forward is right: x=4+row, y=2+col.
		case Hunt.DIRECTION_E:
			vleft = OVERVIEW_CENTER;
			vtop  = OVERVIEW_CENTER - Hunt.VIEW_WIDTH/2;
			for ( row=0; row < 5; ++row ) {
				for ( col=0; col < Hunt.VIEW_WIDTH; ++col ) {
					md = (vleft)+(vtop+col)*OVERVIEW_WIDTH;
					ovbuffer[md]=map2char(col,row);
					statbuffer[md]=(byte)(PLAYERCRIME(col,row) & 0x0f);
					viewbuffer[md]=1;
				}
				++vleft;
			}
			break;
		// Facing W, forward is left: x=4-row, y=6-col.
		case Hunt.DIRECTION_W:
			vleft = OVERVIEW_CENTER;
			vtop  = OVERVIEW_CENTER + Hunt.VIEW_WIDTH/2;
			for ( row=0; row < 5; ++row ) {
				for ( col=0; col < Hunt.VIEW_WIDTH; ++col ) {
					md = (vleft)+(vtop-col)*OVERVIEW_WIDTH;
					ovbuffer[md]=map2char(col,row);
					statbuffer[md]=(byte)(PLAYERCRIME(col,row) & 0x0f);
					viewbuffer[md]=1;
				}
				--vleft;
			}
			break;
		// For any other direction value nothing is overlaid and the grid shows only world map
		// data.
		default:
			break;
		}

		// Writes the combined grid back, storing only '!', '$', '*', '+', '%' and ' '; any other
		// byte, such as a hunter, guard, NPC or animal letter from the view, '#', '@' or '?',
		// leaves the world map cell as it was.
		if ( HuntWorldMap.isexist() ) {
			// ここでマップ更新
			worldY = Hunt.getY()-OVERVIEW_CENTER;
			for ( row=0; row < OVERVIEW_WIDTH; ++row ) {
				wrapX = Hunt.getX()-OVERVIEW_CENTER;
				for ( col=0; col < OVERVIEW_WIDTH; ++col ) {
					byte savemap=ovbuffer[col+row*OVERVIEW_WIDTH];
					pos.set_pos(wrapX,worldY);
					// Here worldY itself takes the adjusted y, and the row increment below builds
					// on that value.
					wrapX = pos.get_x(); worldY = pos.get_y();
					switch( savemap ) {
					case '!':
					case '$':
					case '*':
					case '+':
					case '%':
					case ' ':
						HuntWorldMap.set(wrapX,worldY,savemap);
						break;
					default:
						break;
					}
					wrapX = wrapX + 1;
				}
				worldY = worldY + 1;
			}
		}

		screenX = basex; screenY = basey;
		for ( row=0; row < OVERVIEW_WIDTH; ++row ) {
			screenX = basex;

			for ( col=0; col < OVERVIEW_WIDTH; ++col ) {
				int offset = col+row*OVERVIEW_WIDTH;
				byte c=ovbuffer[offset];
				int obj_idx=0;
				Image img=null;
				// In-view cells get a blue background, others dark blue; some cases below override
				// it.
				Color objColor=(viewbuffer[offset]!=0) ? Color.blue : darkblueColor;

				switch( c ) {
				default:
					img = ovImgObject[0];
					break;
				case ' ':
					img = ovImgObject[1];
					break;
				case '!':
					img = ovImgObject[2];
					break;
				case '*':
					img = ovImgObject[3];
					break;
				case '@':
					img = ovImgObject[5];
					break;
				case '$':
					img = ovImgObject[4];
					break;
				case '#':
					img = ovImgObject[7];
					objColor = Color.black;
					break;
				case '+':
					img = ovImgObject[6];
					break;
				case '%':
					img = ovImgObject[9];
					objColor = Color.black;
					break;
				case 'a':
					img = ovImgObject[8];
					// Animal status 1..5 maps to dark grey, yellow, green, red and cyan; any other
					// value keeps the view background.
					switch( statbuffer[offset] ) {
					case 1:
						objColor = Color.darkGray;
						break;
					case 2:
						objColor = Color.yellow;
						break;
					case 3:
						objColor=Color.green;
						break;
					case 4:
						objColor=Color.red;
						break;
					case 5:
						objColor=Color.cyan;
						break;
					default:
						objColor=(viewbuffer[offset]!=0) ? Color.blue : darkblueColor;
						break;
					}
					break;
				// Falls through on purpose, counting increments: '>' reaches the image line with
				// obj_idx 3, '<' with 2, 'A' with 1 and 'V' with 0.
				case '>':
					++obj_idx;
				case '<':
					++obj_idx;
				case 'A':
					++obj_idx;
				case 'V':
					img = ovImgHunter[obj_idx];
					// Status 0 or above 4 keeps the view background.
					switch( statbuffer[offset] ) {
					case 0:
						break;
					case 1:
						if ( viewbuffer[offset]!=0 )
							objColor = Color.gray;
						else
							objColor = Color.darkGray;
						break;
					case 2:
						objColor = Color.yellow;
						break;
					case 3:
						objColor = Color.red;
						break;
					case 4:
						objColor = Color.cyan;
						break;
					default:
						break;
					}
					break;
				// Same counting: 'E' 3, 'W' 2, 'N' 1, 'S' 0; status 4 gives cyan, any other value
				// yellow.
				case 'E':
					++obj_idx;
				case 'W':
					++obj_idx;
				case 'N':
					++obj_idx;
				case 'S':
					img = ovImgNPC[obj_idx];
					objColor = (statbuffer[offset]==4) ? Color.cyan : Color.yellow;
					break;
				// Same counting for guards: 'b' 3, 'd' 2, '^' 1, 'v' 0.
				case 'b':
					++obj_idx;
				case 'd':
					++obj_idx;
				case '^':
					++obj_idx;
				case 'v':
					img = ovImgGuard[obj_idx];
					objColor = (statbuffer[offset]==4) ? Color.cyan : Color.yellow;
					break;
				}
				g.setColor(objColor);
				// Background square first, then the tile image over it in the same 16-pixel cell.
				g.fillRect(screenX,screenY,16,16);
				if ( img != null ) {
					g.drawImage(img,screenX,screenY,this);
				}

				screenX = screenX + 16;
			}

			screenY = screenY + 16;
		}
	}

	/**
	 * Copies one 475-byte view record starting at p[n] into the four buffers in order and returns
	 * the offset just past it, e.g. n = 10 returns 485. Does not repaint. System.arraycopy throws
	 * IndexOutOfBoundsException if fewer bytes remain, possibly after earlier buffers were already
	 * overwritten.
	 */
	public int get_map_information(byte[] p,int n) {
		int nbyte=25; // 5*5のデータなので

		// [0-24]
		System.arraycopy(p,n,mapBuffer,0,nbyte);
		n += nbyte;

		// [25-49]
		System.arraycopy(p,n,mapplayerBuffer,0,nbyte);
		n += nbyte;

		// [50-449]
		System.arraycopy(p,n,detailBuffer,0,nbyte*16);
		n += nbyte*16;

		// [450-474]
		System.arraycopy(p,n,crimeBuffer,0,nbyte);
		n += nbyte;

		return(n);
	}

	/**
	 * Effect 2 takes priority: unless already active it interrupts the running timer, which then
	 * ends without clearing, and starts a new one with nspan. Any other effect starts only when
	 * none is active, so a request during an active effect is ignored, as is a second 2 during
	 * effect 2.
	 */
	public void setEffect(int n,long nspan) {
		if ( n == 2 ) {
			if ( playEffect != 2 ) {
				// 異常状態優先
				if ( vtimer != null )
					vtimer.interrupt();

				playEffect=n;
				repaint();
				vtimer=new HuntMainViewTimer(this,nspan);
				vtimer.start();
			}
		} else {
			if ( playEffect == 0 ) {
				playEffect=n;
				repaint();
				vtimer=new HuntMainViewTimer(this,nspan);
				vtimer.start();
			}
		}
	}

	/**
	 * Called by the timer thread once its span ends; returns to the 3D view and schedules a
	 * repaint.
	 */
	public void clearEffect() {
		playEffect=0;
		repaint();
	}

};
