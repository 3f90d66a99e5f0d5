/*
 * Writes the placeholder data files the program reads into src/main/resources: header, res0 (all
 * 508 ids, one slot each), the two touch-row PNGs and rotation.png. Run from the repo root:
 * java tools/MakeResources.java
 * Ids: 0-124 images (type 1), 45 sine table, 125-149 fonts, 150-285 strings (type 5), 286-475
 * level data, 476-507 one-note MIDI files. Layouts as MenuScreen.loadRecords/readFont and
 * RecordReader/GameLevel read them.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

public class MakeResources {
	static final String OUT = "src/main/resources/";
	static final int N = 508;
	// left half (coarse cols 0..14) of the 29 x 15 track; cols 15..28 mirror cols 13..0
	static final String[] MAZE = { "###############", "#..............", "#.#.#####.#.###", "#..............",
			"#.#.###.#.###.#", "#.#.#.....#....", "#...#.###.#.###", "###.#...#...#..", "#...###.#.#.#.#",
			"#.#.....#.#....", "#.#.###.#.###.#", "#..............", "#.#.#####.#.###", "#..............", "###############" };
	static final String CHARS = " !'+,-./0123456789:?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	// 5x7 dots per glyph from '!' to 'Z': 7 rows, one base-32 digit (5 bits, left dot = 16) each
	static final String DOTS = "44444044480000044v4400000648000v00000000cc122488gehjlphe4c4444eeh1248vu11e11u26aiv22vgu11he6"
			+ "8guhhev124888ehhehheehhf12c0cc0cc0eh12404ehhvhhhuhhuhhuehggghesihhhisvgguggvvggugggehgnhhfhhhvhhhe44444e72222ichik"
			+ "okihggggggvhrllhhhhhpljhhehhhhheuhhugggehhhliduhhukihfgge11uv444444hhhhhhehhhhha4hhhlllahha4ahhhha4444v1248gv";

	public static void main(String[] args) throws Exception {
		byte[][] res = new byte[N][];
		int[] type = new int[N];
		// images: {first id, last id, frame w, frame h, columns, rows}
		int[][] imgs = { { 0, 0, 22, 22, 7, 2 }, { 1, 1, 20, 20, 8, 4 }, { 2, 2, 20, 20, 11, 2 }, { 3, 3, 20, 35, 4, 1 },
				{ 4, 4, 20, 53, 4, 1 }, { 5, 5, 20, 70, 4, 1 }, { 6, 7, 640, 360, 1, 1 }, { 8, 10, 400, 50, 1, 1 },
				{ 11, 11, 72, 72, 1, 1 }, { 12, 12, 1, 4, 1, 1 }, { 13, 13, 4, 1, 1, 1 }, { 14, 17, 4, 4, 1, 1 },
				{ 18, 18, 55, 56, 3, 1 }, { 19, 19, 37, 37, 4, 3 }, { 20, 20, 1, 2, 1, 1 }, { 21, 26, 40, 40, 1, 1 },
				{ 27, 28, 34, 34, 4, 1 }, { 29, 29, 8, 8, 1, 1 }, { 30, 30, 20, 20, 10, 7 }, { 31, 31, 19, 20, 2, 1 },
				{ 32, 32, 6, 6, 1, 1 }, { 33, 33, 10, 10, 1, 1 }, { 34, 41, 40, 20, 1, 1 }, { 42, 42, 8, 13, 22, 1 },
				{ 43, 43, 21, 34, 12, 2 }, { 44, 44, 11, 9, 1, 2 }, { 46, 47, 300, 80, 1, 1 }, { 48, 48, 40, 80, 1, 1 },
				{ 49, 50, 300, 80, 1, 1 }, { 51, 51, 640, 360, 1, 1 }, { 52, 53, 31, 26, 1, 1 }, { 54, 56, 30, 20, 1, 1 },
				{ 93, 102, 40, 40, 1, 1 }, { 103, 123, 120, 60, 1, 1 }, { 124, 124, 640, 360, 1, 1 } };
		for (int[] s : imgs)
			for (int id = s[0]; id <= s[1]; id++)
				res[id] = png(sheet(id, s[2], s[3], s[4], s[5]));
		for (int l = 0; l < 12; l++) { // per language: title, start overlay, time-up banner
			res[57 + 3 * l] = png(sheet(57, 122, 29, 1, 1));
			res[58 + 3 * l] = png(sheet(58, 108, 40, 1, 1));
			res[59 + 3 * l] = png(sheet(59, 126, 28, 1, 1));
		}
		for (int id = 0; id < 125; id++)
			type[id] = 1;
		type[45] = 0;
		res[45] = new byte[256];
		for (int i = 0; i < 256; i++)
			res[45][i] = (byte) Math.round(127 * Math.sin(Math.PI * i / 128));
		for (int id = 125; id < 150; id++)
			res[id] = font(id > 125 && id % 2 == 0 ? 3 : 2);
		String[] lang = { "ENGLISH", "FRENCH", "ITALIAN", "GERMAN", "SPANISH", "RUSSIAN", "POLISH", "PORTUGUESE", "LANGUAGE AB",
				"LANGUAGE CT", "LANGUAGE CE", "LANGUAGE BR" };
		int[] langIds = { 151, 153, 155, 152, 154, 159, 162, 156, 166, 167, 168, 164 };
		String[] text = new String[286];
		for (int i = 0; i < 12; i++)
			text[langIds[i]] = lang[i];
		text[166] = new StringBuilder(lang[8]).reverse().toString(); // its button is always drawn right to left
		String[] labels = { "170=SOUND SETUP", "171=SOUND ON", "173=SOUND OFF", "174=VIBRATION ON", "175=VIBRATION OFF",
				"176=CONTINUE", "177=PLAY", "178=ACHIEVEMENTS", "179=MORE GAMES", "180=LEADERBOARDS", "181=OPTIONS",
				"182=HELP", "183=FULL VERSION", "184=QUIT", "192=5 LIVES", "193=10 LIVES", "194=PAUSED", "195=RESUME",
				"196=RESTART", "197=MAIN MENU", "200=QUIT", "207=TAP CONTROLS", "208=SWIPE CONTROLS", "209=MODE A",
				"210=MODE B", "211=LANGUAGE", "212=RESET", "213=QUIT?", "215=BACK", "216=OK", "218=BEST SCORES",
				"219=CHANGE NAME", "234=SERVER MESSAGE", "235=ENTER NAME", "236=CONNECT TO THE SERVER?",
				"237=NETWORK ERROR", "242=PROGRAM VERSION #MIDlet-Version#", "246=LEAVE GAME?", "250=GET THE FULL VERSION?",
				"251=NO", "252=YES", "253=LOADING", "254=.", "267=ACHIEVEMENTS", "268=MY RANK", "270=TOP SCORES",
				"272=NO SCORE YET", "273=NO SCORES", "274=COULD NOT CONNECT", "275=PLEASE WAIT", "276=RESET SCORES?",
				"277=RESTART?", "278=THANKS FOR PLAYING", "279=GET THE FULL VERSION?", "284=HELP PAGE 2" };
		for (String s : labels)
			text[Integer.parseInt(s.substring(0, 3))] = s.substring(4);
		for (int i = 0; i < 6; i++) {
			text[186 + i] = "GAME TYPE " + (i + 1);
			text[201 + i] = "HELP " + (i + 1);
		}
		for (int i = 0; i < 7; i++)
			text[220 + i] = text[227 + i] = "BOARD " + (i + 1);
		for (int i = 0; i < 4; i++)
			text[238 + i] = "HELP PAGE " + (i + 1);
		text[238] += "\n#image:1"; // help pictures are ids 103..123
		for (int i = 0; i < 12; i++)
			text[255 + i] = "ACHIEVEMENT " + (i + 1);
		for (int id = 150; id < 286; id++) {
			type[id] = 5;
			res[id] = (text[id] != null ? text[id] : "TEXT " + id).getBytes("UTF-8");
		}
		levels(res);
		for (int n = 0; n < 32; n++) { // one-note format-0 MIDI, music tracks hold longer
			int len = n == 0 || n == 21 || n == 23 || n == 28 ? 384 : 144; // ticks, 96 per beat
			res[476 + n] = bytes(new int[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 13, 0,
					0x90, 60 + n % 24, 100, 0x80 | len >> 7, len & 127, 0x80, 60 + n % 24, 64, 0, 0xFF, 0x2F, 0 });
		}
		new File(OUT).mkdirs();
		DataOutputStream h = new DataOutputStream(new FileOutputStream(OUT + "header"));
		DataOutputStream r = new DataOutputStream(new FileOutputStream(OUT + "res0"));
		h.writeInt(N);
		h.writeInt(N);
		h.write(new byte[] { 1, 12 }); // one state key (language), 12 values; no entry keyed
		for (int id = 0; id < N; id++) {
			if (type[id] != 0)
				h.write(new byte[] { 1, (byte) type[id] });
			else
				h.write(0);
			r.writeInt(res[id].length);
			r.write(res[id]);
		}
		h.writeShort(1);
		h.writeUTF("/res0");
		h.writeInt(N);
		h.close();
		r.close();
		ImageIO.write(sheet(8, 400, 56, 1, 1), "png", new File(OUT + "select_touch1_big.png"));
		ImageIO.write(sheet(9, 400, 56, 1, 1), "png", new File(OUT + "select_touch2_big.png"));
		ImageIO.write(sheet(124, 200, 100, 1, 1), "png", new File(OUT + "rotation.png"));
	}

	// cols x rows frames of w x h, each one plain shade of the id's hue with a darker 1 px border;
	// image 0 (track tiles): frame 0 = black floor, frames 1.. = blue walls
	static BufferedImage sheet(int id, int w, int h, int cols, int rows) {
		BufferedImage img = new BufferedImage(w * cols, h * rows, BufferedImage.TYPE_INT_RGB);
		int n = cols * rows;
		for (int k = 0; k < n; k++) {
			float hue = id == 0 ? 0.62f : id * 0.137f % 1, b = id == 0 && k == 0 ? 0.06f : 0.45f + 0.5f * k / Math.max(1, n - 1);
			int fill = Color.HSBtoRGB(hue, 0.6f, b), edge = Color.HSBtoRGB(hue, 0.6f, b * 0.5f + 0.1f);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(k % cols * w + x, k / cols * h + y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? edge : fill);
		}
		return img;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	static byte[] bytes(int[] v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	// readFont layout: glyph count, chars, 5 metric bytes per glyph (width, height, yOffset,
	// xOffset, extra advance), then alpha bitmaps; dots drawn 2 x 2, height 14
	static byte[] font(int yOff) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int n = CHARS.length();
		d.writeShort(n);
		for (int i = 0; i < n; i++)
			d.writeChar(CHARS.charAt(i));
		for (int i = 0; i < n; i++)
			d.write(i == 0 ? new byte[5] : new byte[] { 10, 14, (byte) yOff, 0, 0 });
		for (int i = 1; i < n; i++) {
			int g = CHARS.indexOf(Character.toUpperCase(CHARS.charAt(i))) - 1;
			for (int y = 0; y < 14; y++)
				for (int x = 0; x < 10; x++)
					d.write((Character.digit(DOTS.charAt(g * 7 + y / 2), 32) >> 4 - x / 2 & 1) * 255);
		}
		return b.toByteArray();
	}

	static boolean wall(int c, int r) { // coarse tile (c, r) of the 29 x 15 track
		return MAZE[r].charAt(c < 15 ? c : 28 - c) == '#';
	}

	static boolean fineWall(int c, int r) { // fine cell of the 57 x 29 grid, as GameLevel derives it
		return wall(c >> 1, r >> 1) || wall(c + 1 >> 1, r >> 1) || wall(c >> 1, r + 1 >> 1) || wall(c + 1 >> 1, r + 1 >> 1);
	}

	static void levels(byte[][] res) throws IOException {
		for (int t = 0; t < 13; t++) { // tracks: wall frame 1 + t, floor frame 0
			res[286 + t] = new byte[435];
			res[299 + t] = new byte[435];
			for (int r = 0; r < 15; r++)
				for (int c = 0; c < 29; c++)
					if (wall(c, r))
						res[c < 15 ? 286 + t : 299 + t][c < 15 ? 15 * r + c : 14 * r + c - 15] = (byte) (1 + t);
		}
		// loops (fine cells): A = top ring, B = bottom ring
		int[] loops = { 2, 2, 54, 2, 54, 6, 2, 6, 2, 22, 54, 22, 54, 26, 2, 26 };
		for (int s = 0; s < 6; s++) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.write(new byte[] { 4, 0, 0, 0 });
			for (int i = 0; i < 16; i += 2)
				d.writeInt(loops[i] << 24 | loops[i + 1] << 16);
			res[312 + s] = b.toByteArray();
		}
		// 318 (mapId 1): player start, four car homes; 319 (itemMapId 2): big items, small items
		int[] special = { 28, 22, 26, 10, 28, 10, 30, 10, 28, 14 }, big = { 2, 2, 2, 26, 54, 2, 54, 26 };
		res[318] = header(special, new int[0]);
		ByteArrayOutputStream small = new ByteArrayOutputStream();
		for (int r = 0; r < 29; r++)
			for (int c = 0; c < 57; c++)
				if (!fineWall(c, r) && !has(special, c, r) && !has(big, c, r) && !(r == 14 && (c == 22 || c == 34))) {
					small.write(c);
					small.write(r);
				}
		byte[] s = small.toByteArray();
		int[] si = new int[s.length];
		for (int i = 0; i < s.length; i++)
			si[i] = s[i];
		res[319] = header(big, si);
		for (int id = 320; id < 476; id++)
			res[id] = new byte[3];
	}

	static boolean has(int[] cells, int c, int r) {
		for (int i = 0; i < cells.length; i += 2)
			if (cells[i] == c && cells[i + 1] == r)
				return true;
		return false;
	}

	// readHeader layout: u8 n1, n1 (col, row) pairs, u16 little-endian n2, n2 pairs
	static byte[] header(int[] a, int[] b) {
		byte[] o = new byte[3 + a.length + b.length];
		o[0] = (byte) (a.length / 2);
		o[1 + a.length] = (byte) (b.length / 2);
		o[2 + a.length] = (byte) (b.length / 2 >> 8);
		for (int i = 0; i < a.length; i++)
			o[1 + i] = (byte) a[i];
		for (int i = 0; i < b.length; i++)
			o[3 + a.length + i] = (byte) b[i];
		return o;
	}
}
