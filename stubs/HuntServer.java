//
//  HuntServer: a stand-in for the game server, NOT the real one.
//
//  A small in-memory server that speaks the client's protocol (../shared/PROTOCOL.md) so that
//  every job of the client can be run here. It is no part of the product, the Maven build or the
//  jar. Start it with:  java stubs/HuntServer.java [port]   (port 10001 unless given)
//  It listens on 127.0.0.1, serves each connection on its own thread and forgets everything
//  when it stops. The game rules behind the shop and trade requests belong to the real server:
//  they are only answered with a SYSMESG that names the request.
//
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HuntServer {
	static final Charset CHARSET = Charset.forName("EUC-JP");

	// The world: '#' wall, '!' tree, '*' rock, '$' item box, '@' shop, '+' user shop, ' ' road.
	// 'a' (an animal) and 'N' (the NPC) stand on road; they go into the player layer.
	static final String[] WORLD = {
		"########################################",
		"#      !!        *        $            #",
		"#  $   !!             !!      *        #",
		"#               *     !!          !    #",
		"#   ***     $                     !    #",
		"#                   @                  #",
		"#  !!!                   $        **   #",
		"#          +                           #",
		"#     *           !!!                  #",
		"#   $        !              !          #",
		"#            !        a         $      #",
		"#   !!                          !!     #",
		"#              $         *             #",
		"#      **                              #",
		"#                                  $   #",
		"#  !          N                        #",
		"#  !                   !!!        *    #",
		"#        $                             #",
		"#                a        $     !      #",
		"#   **                                 #",
		"#           !!!          *             #",
		"#                               a      #",
		"#     $                !               #",
		"#            *         !        $      #",
		"#   !                                  #",
		"#   !       $              ***         #",
		"#                 !!                   #",
		"#     *                         !      #",
		"#                $       !             #",
		"########################################",
	};
	static final String[] ANIMAL_NAMES = { "Bambi", "Boar", "Rabbit" };

	// Facing codes as the client has them: 0 N, 1 W, 2 E, 3 S.
	static final int[] DX = { 0, -1, 1, 0 };
	static final int[] DY = { -1, 0, 0, 1 };
	static final String[] DIR_NAME = { "N", "W", "E", "S" };
	static final String[] MOVE_NAME = { "forward", "backward", "left", "right" };
	static final String[] OBJ_TYPE = { "weapon", "item" };

	static int width, height;
	static byte[] world;
	static boolean[] hole;
	static List<Thing> things = new ArrayList<>();
	static Map<String, Account> accounts = new LinkedHashMap<>();
	static List<Mail> board = new ArrayList<>();

	// Something standing on the map that is not a player: an animal, the NPC or a user shop.
	static class Thing {
		int x, y;
		byte glyph;
		String name;
		int crime;	// high nibble kind, low nibble colour

		Thing(int px, int py, char g, String n, int c) {
			x = px; y = py; glyph = (byte)g; name = n; crime = c;
		}
	}

	static class Mail {
		String from, subject;
		long time;
		List<String> lines = new ArrayList<>();
	}

	static class Account {
		String name, password;
		int type;	// 0 hunter, 1 guard
		int x, y, dir;
		long hp = 100, score = 1000, crime = 0;
		int hunger = 3;
		String[] weapon = { "Rifle", "Shotgun" };
		int[] weaponLeft = { 20, 10 };
		String[] item = { "Shovel", "Food", "Medicine", "Trap" };
		int[] itemLeft = { 3, 5, 2, 1 };
		List<Mail> mailbox = new ArrayList<>();
		Conn conn;	// null while off-line
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10001;
		make_world();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("HuntServer (stand-in) listening on 127.0.0.1:" + port);
		for (;;) {
			new Conn(server.accept()).start();
		}
	}

	static void make_world() {
		height = WORLD.length;
		width = WORLD[0].length();
		world = new byte[width * height];
		hole = new boolean[width * height];
		int nanimal = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				char c = WORLD[y].charAt(x);
				if (c == 'a') {
					things.add(new Thing(x, y, 'a', ANIMAL_NAMES[nanimal], (nanimal << 4) | 3));
					nanimal++;
					c = ' ';
				} else if (c == 'N') {
					things.add(new Thing(x, y, 'N', "Ranger", 0x02));
					c = ' ';
				} else if (c == '+') {
					things.add(new Thing(x, y, '+', "Old shop", 0));
				}
				world[x + y * width] = (byte)c;
			}
		}
	}

	static int wrap(int n, int size) {
		return ((n % size) + size) % size;
	}

	static Account player_at(int x, int y) {
		for (Account a : accounts.values())
			if (a.conn != null && a.x == x && a.y == y)
				return a;
		return null;
	}

	static Thing thing_at(int x, int y) {
		for (Thing t : things)
			if (t.x == x && t.y == y)
				return t;
		return null;
	}

	static boolean is_free(int x, int y) {
		byte c = world[x + y * width];
		return (c == ' ' || c == '$') && player_at(x, y) == null && thing_at(x, y) == null;
	}

	// The first free road cell, scanning the world from its middle.
	static void place(Account a) {
		for (int i = 0; i < width * height; i++) {
			int n = (i + (height / 2) * width + width / 2) % (width * height);
			if (world[n] == ' ' && is_free(n % width, n / width)) {
				a.x = n % width;
				a.y = n / width;
				return;
			}
		}
	}

	//
	//  packet building
	//
	static void put16(ByteArrayOutputStream p, int n) {
		p.write(n >> 8); p.write(n);
	}

	static void put32(ByteArrayOutputStream p, long n) {
		p.write((int)(n >> 24)); p.write((int)(n >> 16)); p.write((int)(n >> 8)); p.write((int)n);
	}

	// A fixed field of len bytes: the string cut to len, then padded with pad.
	static void putfixed(ByteArrayOutputStream p, String s, int len, int pad) {
		byte[] b = s.getBytes(CHARSET);
		int n = Math.min(b.length, len);
		p.write(b, 0, n);
		for (; n < len; n++)
			p.write(pad);
	}

	// A length byte, then the text cut to max bytes.
	static void puttext(ByteArrayOutputStream p, String s, int max) {
		byte[] b = s.getBytes(CHARSET);
		int n = Math.min(b.length, max);
		p.write(n);
		p.write(b, 0, n);
	}

	static String getstring(byte[] p, int off, int len) {
		int n = len;
		while (n > 0 && (p[off + n - 1] == 0 || p[off + n - 1] == ' '))
			n--;
		return new String(p, off, n, CHARSET);
	}

	// A length byte at off, then that many bytes of text.
	static String gettext(byte[] p, int off) {
		return new String(p, off + 1, p[off] & 255, CHARSET);
	}

	static long get32(byte[] p, int off) {
		return ((p[off] & 255L) << 24) | ((p[off + 1] & 255L) << 16) | ((p[off + 2] & 255L) << 8) | (p[off + 3] & 255L);
	}

	static byte[] status_block(Account a) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write((a.hunger << 4) | (a.type & 0x0f));
		put16(p, a.x);
		put16(p, a.y);
		put32(p, a.hp);
		put32(p, a.score);
		put32(p, a.crime);
		p.write(a.dir);
		for (String w : a.weapon)
			putfixed(p, w, 32, 0);
		for (int n : a.weaponLeft)
			put16(p, n);
		for (String i : a.item)
			putfixed(p, i, 32, 0);
		for (int n : a.itemLeft)
			put16(p, n);
		return p.toByteArray();
	}

	// The 5 x 5 in front of a: cell (col, row) is position + row*forward + (col-2)*right.
	static byte[] map_block(Account a) {
		byte[] terrain = new byte[25], who = new byte[25], crime = new byte[25];
		String[] names = new String[25];
		int f = a.dir;
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5; col++) {
				int i = col + row * 5;
				int x = wrap(a.x + row * DX[f] - (col - 2) * DY[f], width);
				int y = wrap(a.y + row * DY[f] + (col - 2) * DX[f], height);
				terrain[i] = world[x + y * width];
				who[i] = ' ';
				names[i] = "";
				Account other = player_at(x, y);
				Thing t = thing_at(x, y);
				if (other != null) {
					who[i] = (byte)(other.type == 0 ? "A<>V" : "^dbv").charAt(other.dir);
					names[i] = other.name;
					crime[i] = (byte)(other.type == 0 ? 0 : 4);
				} else if (t != null) {
					who[i] = t.glyph;
					names[i] = t.name;
					crime[i] = (byte)t.crime;
				}
			}
		}
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(terrain, 0, 25);
		p.write(who, 0, 25);
		for (String n : names)
			putfixed(p, n, 16, ' ');
		p.write(crime, 0, 25);
		return p.toByteArray();
	}

	static void send_mapandstatus(Account a) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.writeBytes(status_block(a));
		p.writeBytes(map_block(a));
		a.conn.send(6, p);
	}

	static void update_all() {
		for (Account a : accounts.values())
			if (a.conn != null)
				send_mapandstatus(a);
	}

	static void sysmesg(Account a, String s) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		puttext(p, s, 255);
		a.conn.send(17, p);
	}

	static void mesg(Account to, String from, String s) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		putfixed(p, from, 16, 0);
		puttext(p, s, 255);
		to.conn.send(16, p);
	}

	static int distance(int a, int b, int size) {
		int d = Math.abs(a - b);
		return Math.min(d, size - d);
	}

	//
	//  one connection
	//
	static class Conn extends Thread {
		Socket sock;
		DataInputStream in;
		OutputStream out;
		Account acc;
		Mail draft;		// a mail or article whose lines are still coming
		String draftTo;		// the mail's addressee, null for an article
		int endLater = -1;	// end packet that finishes a read of a missing mail or article

		Conn(Socket s) throws IOException {
			sock = s;
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
		}

		// Header: opcode in the low 6 bits, bits 8-9 of the payload length in the high 2.
		synchronized void send(int op, ByteArrayOutputStream payload) {
			byte[] c = compress(payload.toByteArray());
			byte[] pkt = new byte[c.length + 2];
			pkt[0] = (byte)((op & 0x3f) | ((c.length & 0x300) >> 2));
			pkt[1] = (byte)c.length;
			System.arraycopy(c, 0, pkt, 2, c.length);
			try {
				out.write(pkt);
				out.flush();
			} catch (IOException e) {
				System.out.println("send: " + e.getMessage());
			}
		}

		void send(int op) {
			send(op, new ByteArrayOutputStream());
		}

		public void run() {
			try {
				for (;;) {
					int h0 = in.readUnsignedByte();
					int len = in.readUnsignedByte() | ((h0 & 0xc0) << 2);
					byte[] data = new byte[len];
					in.readFully(data);
					byte[] p = uncompress(data);
					synchronized (HuntServer.class) {
						try {
							if (!request(h0 & 0x3f, p))
								break;
						} catch (RuntimeException e) {
							log("bad request " + (h0 & 0x3f) + ": " + e);
						}
					}
					if (endLater >= 0) {
						// The client registers its read window only after the request went out
						// and drops an end packet that comes before, so give it a moment.
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						send(endLater);
						endLater = -1;
					}
				}
			} catch (IOException e) {
			}
			synchronized (HuntServer.class) {
				if (acc != null) {
					System.out.println(acc.name + " off-line");
					acc.conn = null;
					acc = null;
					update_all();
				}
			}
			try {
				sock.close();
			} catch (IOException e) {
			}
		}

		void log(String s) {
			System.out.println((acc != null ? acc.name : "-") + " " + s);
		}

		// Handles one request; false closes the connection.
		boolean request(int op, byte[] p) {
			if (acc == null) {
				if (op != 0 && op != 59) {
					log("request " + op + " before login, ignored");
					return true;
				}
				return login(op, p);
			}
			switch (op) {
			case 1: {
				int m = p[0] & 3;
				log("MOVE " + MOVE_NAME[m]);
				move(m);
				break;
			}
			case 2:
				log("CHDIR " + DIR_NAME[p[0] & 3]);
				acc.dir = p[0] & 3;
				update_all();
				break;
			case 3:
				log("FIRE weapon " + p[0]);
				fire(p[0]);
				break;
			case 4:
				log("ITEM " + p[0]);
				use_item(p[0]);
				break;
			case 5:
				log("PICK");
				pick();
				break;
			case 16:
			case 18: {
				String text = gettext(p, 0);
				log((op == 16 ? "MESG " : "MESG2ALL ") + text);
				for (Account a : accounts.values())
					if (a.conn != null && (op == 18 ||
					    (distance(a.x, acc.x, width) <= 5 && distance(a.y, acc.y, height) <= 5)))
						mesg(a, acc.name, text);
				break;
			}
			case 17: {
				String to = getstring(p, 0, 16);
				String text = gettext(p, 16);
				log("MESG2U to " + to + ": " + text);
				Account a = accounts.get(to);
				if (a != null && a.conn != null)
					mesg(a, acc.name, text);
				else
					sysmesg(acc, to + " is not here");
				break;
			}
			case 32:
				log("WHO");
				for (Account a : accounts.values()) {
					ByteArrayOutputStream w = new ByteArrayOutputStream();
					putfixed(w, a.name, 16, 0);
					put32(w, a.score);
					w.write(a.conn != null ? 1 : 0);
					w.write(a.type != 0 ? 1 : 0);
					send(32, w);
				}
				break;
			case 49:
			case 52: {
				draft = new Mail();
				draft.from = acc.name;
				draft.time = System.currentTimeMillis() / 1000;
				int n = op == 52 ? 16 : 0;
				draftTo = op == 52 ? getstring(p, 0, 16) : null;
				draft.subject = gettext(p, n);
				log((op == 52 ? "SENDMAIL to " + draftTo + ": " : "BBS_POST ") + draft.subject);
				break;
			}
			case 53: {
				String line = gettext(p, 0);
				log("SENDMAILBODY " + line);
				if (draft != null)
					draft.lines.add(line);
				break;
			}
			case 54:
				log("SENDEND");
				send_end();
				break;
			case 50:
			case 55: {
				List<Mail> list = op == 50 ? board : acc.mailbox;
				log(op == 50 ? "BBS_LIST" : "LISTMAIL");
				if (list.isEmpty())
					sysmesg(acc, op == 50 ? "no article" : "no mail");
				for (int i = 0; i < list.size(); i++)
					sysmesg(acc, (i + 1) + ": " + list.get(i).from + " " + list.get(i).subject);
				break;
			}
			case 51:
			case 56: {
				int n = p[0] & 255;
				List<Mail> list = op == 51 ? board : acc.mailbox;
				log((op == 51 ? "BBS_READ " : "READMAIL ") + n);
				if (n < 1 || n > list.size()) {
					// The client's read window waits for the end packet, so finish the read.
					sysmesg(acc, (op == 51 ? "no article " : "no mail ") + n);
					endLater = op == 51 ? 42 : 60;
					break;
				}
				Mail m = list.get(n - 1);
				ByteArrayOutputStream h = new ByteArrayOutputStream();
				putfixed(h, m.from, 16, 0);
				put32(h, m.time);
				puttext(h, m.subject, 255);
				send(op == 51 ? 40 : 58, h);
				for (String line : m.lines) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					puttext(b, line, 255);
					send(op == 51 ? 41 : 59, b);
				}
				send(op == 51 ? 42 : 60);
				break;
			}
			case 57: {
				int n = p[0] & 255;
				log("DELETEMAIL " + n);
				if (n >= 1 && n <= acc.mailbox.size()) {
					acc.mailbox.remove(n - 1);
					sysmesg(acc, "mail " + n + " deleted");
				} else {
					sysmesg(acc, "no mail " + n);
				}
				break;
			}
			case 58:
				log("LOGOFF");
				return false;
			default:
				other(op, p);
				break;
			}
			return true;
		}

		boolean login(int op, byte[] p) {
			String name = getstring(p, 0, 16);
			String password = getstring(p, 16, 16);
			Account a = accounts.get(name);
			boolean ok;
			if (op == 0) {
				System.out.println(name + " LOGIN");
				ok = a != null && a.password.equals(password) && a.conn == null;
			} else {
				System.out.println(name + " NEWUSER class " + (p[32] == 0 ? "Animal Hunter" : "Guard of Honor"));
				ok = a == null && name.length() > 0;
				if (ok) {
					a = new Account();
					a.name = name;
					a.password = password;
					a.type = p[32] == 0 ? 0 : 1;
					place(a);
					accounts.put(name, a);
				}
			}
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write(ok ? 0 : 1);
			send(0, r);
			if (!ok)
				return true;
			if (player_at(a.x, a.y) != null)
				place(a);
			acc = a;
			a.conn = this;
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			put16(s, width);
			put16(s, height);
			send(56, s);
			for (int n = 0; n < world.length; n += 1000) {
				ByteArrayOutputStream c = new ByteArrayOutputStream();
				c.write(world, n, Math.min(1000, world.length - n));
				send(57, c);
			}
			update_all();
			return true;
		}

		void move(int m) {
			int f = acc.dir;
			int dx = DX[f], dy = DY[f];
			switch (m) {
			case 1: dx = -dx; dy = -dy; break;	// backward
			case 2: dx = DY[f]; dy = -DX[f]; break;	// left
			case 3: dx = -DY[f]; dy = DX[f]; break;	// right
			}
			int x = wrap(acc.x + dx, width), y = wrap(acc.y + dy, height);
			if (is_free(x, y)) {
				acc.x = x;
				acc.y = y;
				if (hole[x + y * width]) {
					hole[x + y * width] = false;
					send(51);
				}
			}
			update_all();
		}

		void fire(int n) {
			if (n < 1 || n > 2)
				return;
			if (acc.weaponLeft[n - 1] <= 0) {
				sysmesg(acc, acc.weapon[n - 1] + " is empty");
				return;
			}
			acc.weaponLeft[n - 1]--;
			for (int k = 1; k <= 4; k++) {
				int x = wrap(acc.x + k * DX[acc.dir], width), y = wrap(acc.y + k * DY[acc.dir], height);
				Account a = player_at(x, y);
				Thing t = thing_at(x, y);
				if (a != null) {
					a.hp -= 10;
					a.conn.send(48);
					if (a.hp <= 0) {
						a.conn.send(49);
						a.hp = 100;
					}
					break;
				}
				if (t != null && t.glyph == 'a') {
					t.glyph = '%';
					break;
				}
			}
			update_all();
		}

		void use_item(int n) {
			if (n < 1 || n > 4 || acc.itemLeft[n - 1] <= 0)
				return;
			acc.itemLeft[n - 1]--;
			send(50);
			hole[wrap(acc.x + DX[acc.dir], width) + wrap(acc.y + DY[acc.dir], height) * width] = true;
			send_mapandstatus(acc);
		}

		void pick() {
			int i = acc.x + acc.y * width;
			if (world[i] == '$') {
				world[i] = ' ';
				acc.itemLeft[0]++;
				sysmesg(acc, "picked up an item box: " + acc.item[0] + " x" + acc.itemLeft[0]);
				update_all();
			} else {
				sysmesg(acc, "nothing to pick up here");
			}
		}

		void send_end() {
			if (draft == null)
				return;
			if (draftTo == null) {
				board.add(draft);
				sysmesg(acc, "article " + board.size() + " posted");
			} else if (accounts.containsKey(draftTo)) {
				accounts.get(draftTo).mailbox.add(draft);
				sysmesg(acc, "mail sent to " + draftTo);
			} else {
				sysmesg(acc, "no such user " + draftTo);
			}
			draft = null;
		}

		// The requests whose rules belong to the real server: named back with their fields.
		void other(int op, byte[] p) {
			String r, s;
			switch (op) {
			case 6: r = "PAY"; s = "pay"; break;
			case 7: r = "BUY"; s = "buy " + OBJ_TYPE[p[0] & 1] + " x" + (p[1] & 255); break;
			case 33: r = "REQWEAPON"; s = "weapon list"; break;
			case 34: r = "REQITEM"; s = "item list"; break;
			case 35: r = "WRITEMESG"; s = "write message: " + gettext(p, 0); break;
			case 36: r = "DROPOBJ"; s = "drop " + OBJ_TYPE[p[0] & 1] + " slot " + (p[1] & 255) + ": " + gettext(p, 2); break;
			case 37: r = "CHANGEANIMAL"; s = "name animal " + getstring(p, 0, 16); break;
			case 40: r = "STOREANIMAL"; s = "store animal price " + get32(p, 0); break;
			case 41: r = "STOREOBJ"; s = "store " + OBJ_TYPE[p[0] & 1] + " part " + (p[1] & 255) + " cost " + get32(p, 2); break;
			case 42: r = "CHANGEMYSHOP"; s = "change shop name to " + getstring(p, 0, 16); break;
			case 43: r = "DISCARDMYSHOPOBJ"; s = "discard " + OBJ_TYPE[p[0] & 1] + " slot " + (p[1] & 255); break;
			case 44: r = "DESTROYMYSHOP"; s = "destroy my shop"; break;
			case 45: r = "LISTMYSHOP"; s = "list my shop"; break;
			case 46: r = "REQANIMAL"; s = "animal list"; break;
			case 47: r = "LISTLIVEANIMAL"; s = "live animal list"; break;
			case 48: r = "TRANSFERSCORE"; s = "transfer " + get32(p, 16) + " to " + getstring(p, 0, 16); break;
			default: r = "UNKNOWN"; s = "unknown request " + op; break;
			}
			log(r + " " + s);
			sysmesg(acc, s);
		}
	}

	// A byte with the high nibble 0xF marks a run: 0xF0 | (count-1), then the byte.
	static byte[] compress(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; ) {
			int run = 1;
			while (i + run < in.length && run < 16 && in[i + run] == in[i])
				run++;
			if (run > 2 || (in[i] & 0xf0) == 0xf0) {
				out.write(0xf0 | (run - 1));
				out.write(in[i]);
			} else {
				for (int k = 0; k < run; k++)
					out.write(in[i]);
			}
			i += run;
		}
		return out.toByteArray();
	}

	static byte[] uncompress(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			if ((in[i] & 0xf0) != 0xf0) {
				out.write(in[i]);
			} else if (i + 1 < in.length) {
				for (int k = (in[i] & 0xf) + 1; k > 0; k--)
					out.write(in[i + 1]);
				i++;
			}
		}
		return out.toByteArray();
	}
}
