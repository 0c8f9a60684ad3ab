import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every resource file the game reads into the directory given as the only argument: the
 * language list and texts, the font, the main data "/l", the sprite bank "/spr", the pictures and
 * the level files. The art is placeholder boxes of one colour, in the sizes the code relies on.
 * Run by the build: java src/gen/ResourceGenerator.java target/classes
 */
public class ResourceGenerator {

	static File dir;

	static final int LEVELS = 17;
	static final int TRICKS = 8;
	static final int NODES = 9;
	/** Colour c of the car; vehicle v races in colour TrickGame.displayOrder[v]. */
	static final int[] CAR_COLOURS = {0x20a030, 0xf0f0f0, 0xd02020, 0xe0d020, 0x303030, 0x2040d0};

	public static void main(String[] args) throws IOException {
		dir = new File(args[0]);
		dir.mkdirs();
		writeLanguages();
		writeFont();
		writeSplash();
		writeMainData();
		writePictures();
		writeSprites();
		Levels.write();
	}

	static DataOutputStream open(String name) throws IOException {
		return new DataOutputStream(new FileOutputStream(new File(dir, name)));
	}

	// ---------------------------------------------------------------- images

	/** A PNG of w x h cells, each cell filled with one of the colours; 0 is transparent. */
	static byte[] png(int cellW, int cellH, int cols, int... colours) throws IOException {
		return boxes(cellW, cellH, 0, 0, cellW, cellH, cols, colours);
	}

	/** As png, but each colour fills only a boxW x boxH box at boxX, boxY in its cell. */
	static byte[] boxes(int cellW, int cellH, int boxX, int boxY, int boxW, int boxH, int cols, int... colours)
			throws IOException {
		int rows = (colours.length + cols - 1) / cols;
		BufferedImage img = new BufferedImage(cellW * cols, cellH * rows, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < colours.length; i++) {
			int argb = colours[i] == 0 ? 0 : 0xff000000 | colours[i];
			for (int x = 0; x < boxW; x++) {
				for (int y = 0; y < boxH; y++) {
					img.setRGB(i % cols * cellW + boxX + x, i / cols * cellH + boxY + y, argb);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** One image entry as ImageRenderer.readImage and readFrame take it: header, size, PNG. */
	static void image(DataOutputStream out, byte[] png) throws IOException {
		out.writeByte(0);
		out.writeShort(png.length);
		out.write(png);
	}

	static void emptyImage(DataOutputStream out) throws IOException {
		out.writeByte(0);
		out.writeShort(0);
	}

	static void imageFile(String name, byte[] png) throws IOException {
		DataOutputStream out = open(name);
		image(out, png);
		out.close();
	}

	/**
	 * A frame entry with one colour variant per palette: the base PNG plus, for each further
	 * variant, the list of bytes that differ from the base (readFrame's patch lists).
	 */
	static void paletteImage(DataOutputStream out, int w, int h, int[][] palettes, int[] pixels)
			throws IOException {
		byte[][] pngs = new byte[palettes.length][];
		for (int v = 0; v < palettes.length; v++) {
			int[] pal = palettes[v];
			byte[] r = new byte[pal.length], g = new byte[pal.length], b = new byte[pal.length];
			for (int i = 0; i < pal.length; i++) {
				r[i] = (byte) (pal[i] >> 16);
				g[i] = (byte) (pal[i] >> 8);
				b[i] = (byte) pal[i];
			}
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
					new IndexColorModel(8, pal.length, r, g, b, 0));
			img.getRaster().setPixels(0, 0, w, h, pixels);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bytes);
			pngs[v] = bytes.toByteArray();
		}
		out.writeByte(palettes.length > 1 ? 2 : 0);
		out.writeShort(pngs[0].length);
		out.write(pngs[0]);
		if (palettes.length > 1) {
			out.writeShort(palettes.length);
			for (int v = 1; v < palettes.length; v++) {
				ByteArrayOutputStream list = new ByteArrayOutputStream();
				DataOutputStream patches = new DataOutputStream(list);
				int count = 0;
				for (int i = 0; i < pngs[0].length; i++) {
					if (pngs[v][i] != pngs[0][i]) {
						patches.writeShort(i);
						patches.writeByte(pngs[v][i]);
						count++;
					}
				}
				out.writeByte(0);
				out.writeShort(count);
				out.write(list.toByteArray());
			}
		}
	}

	// ---------------------------------------------------------------- texts

	static void writeLanguages() throws IOException {
		DataOutputStream out = open("lang");
		out.writeShort(2);
		out.writeUTF("en");
		out.writeUTF("zh");
		out.close();
		writeText("en", Texts.EN);
		writeText("zh", Texts.ZH);
	}

	static void writeText(String code, String[][] blocks) throws IOException {
		DataOutputStream out = open("text__" + code + ".txt");
		for (String[] block : blocks) {
			out.writeShort(block.length);
			for (String s : block) {
				out.writeUTF(s);
			}
		}
		out.close();
	}

	/** Two glyphs sharing one two-frame entry; text is drawn with the phone's own font. */
	static void writeFont() throws IOException {
		DataOutputStream out = open("font");
		out.writeShort(2);
		byte[] glyph = png(1, 1, 1, 0xffffff);
		out.writeByte(2);
		out.writeShort(glyph.length);
		out.write(glyph);
		out.writeShort(2);
		out.writeByte(0);
		out.writeShort(0);
		out.writeUTF("");
		out.writeUTF("");
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeUTF("A");
		out.writeShort(1);
		out.writeByte(8);
		out.writeByte(12);
		out.close();
	}

	static void writeSplash() throws IOException {
		DataOutputStream out = open("lm");
		image(out, png(200, 120, 1, 0x2c4a7c));
		image(out, png(160, 100, 1, 0xc03030));
		out.close();
	}

	// ---------------------------------------------------------------- main data "/l"

	/** Map level L is at NODE_X[L], NODE_Y[L] on the 400 x 100 world map. */
	static int nodeX(int level) {
		return 20 + level * 21;
	}

	static int nodeY(int level) {
		return level == 0 ? 50 : level % 2 == 1 ? 25 : 75;
	}

	static void writeMainData() throws IOException {
		DataOutputStream out = open("l");
		out.writeByte(16);
		out.writeByte(0);
		image(out, png(160, 24, 1, 0x806020));   // 0 title bar over the menus
		emptyImage(out);                         // 1
		emptyImage(out);                         // 2
		image(out, png(16, 8, 1, 0xffffff, 0xffffff)); // 3 up arrow over down arrow
		image(out, png(8, 12, 2, 0xffffff, 0xffffff)); // 4 left arrow beside right arrow
		emptyImage(out);                         // 5 tile sheet, from /bg<n>
		image(out, png(70, 9, 1, 0xffffff));     // 6 digit strip, 10 cells
		for (int i = 7; i < 16; i++) {
			emptyImage(out);
		}
		out.writeByte(LEVELS - 1);
		out.writeByte(0);
		out.writeShort(4 * (LEVELS + 1));
		for (int level = 0; level <= LEVELS; level++) {
			out.writeShort(Math.max(-160, Math.min(0, 120 - nodeX(level))));
			out.writeShort(nodeX(level));
			out.writeShort(nodeY(level));
			out.writeShort(0);
		}
		out.writeByte(Sprites.CURSOR);
		out.writeShort(64);    // snapshot chance of a single trick, of 256
		out.writeShort(128);   // snapshot chance of a combo, of 256
		out.writeShort(0);
		// Tricks: offered id, pushes, unused, damping digits, follow-up, points, animation.
		out.writeShort(TRICKS);
		int[] anims = {36, 35, 13, 34, 41, 46, 40, 45};
		for (int t = 0; t < TRICKS; t++) {
			int[] data = {t + 1, 40 + t * 10, 40 + t * 10, 0, 0, 3333, t ^ 4, 100 + 20 * t, anims[t]};
			for (int v : data) {
				out.writeShort(v);
			}
			out.writeShort(0);
		}
		// Vehicles: price, unused.
		int[] vehiclePrices = {0, 1500, 3000, 5000, 8000, 12000};
		out.writeShort(vehiclePrices.length);
		for (int price : vehiclePrices) {
			out.writeInt(price);
			out.writeInt(0);
			out.writeShort(0);
		}
		// Stages: price, place needed, rewards for places 1 to 3.
		out.writeShort(LEVELS / 2);
		for (int node = 0; node < LEVELS / 2; node++) {
			out.writeInt(400 + 300 * node);
			out.writeInt(node < 3 ? 1 : 3);
			out.writeShort(0);
			for (int place = 1; place <= 3; place++) {
				out.writeInt((800 + 400 * node) / place);
				out.writeShort(0);
			}
		}
		out.writeShort(LEVELS / 2);
		for (int node = 0; node < LEVELS / 2; node++) {
			out.writeUTF("icon_stage");
			out.writeShort(0);
		}
		// Challenges: game level, rider, bonus coins, bonus type (4: land any trick).
		out.writeShort(NODES);
		for (int node = 0; node < NODES; node++) {
			out.writeShort(2 * node);
			out.writeShort(node % 6);
			out.writeShort(300 + 200 * node);
			out.writeShort(node % 3 == 0 ? 4 : 0);
			out.writeShort(0);
		}
		// Trick prices: the four basic tricks, then each further extra trick.
		int[] trickPrices = {300, 800, 1200, 1800, 2500, 3500};
		out.writeShort(trickPrices.length);
		for (int price : trickPrices) {
			out.writeInt(price);
			out.writeShort(0);
		}
		// Sounds: id 0 the menu track, id 1 the race track, both MIDI.
		out.writeShort(2);
		for (int id = 0; id < 2; id++) {
			byte[] midi = midi(id == 0 ? new int[] {60, 64, 67, 72} : new int[] {57, 60, 64, 69, 64, 60});
			out.writeByte(4);
			out.writeShort(midi.length);
			out.write(midi);
			out.writeByte(0);
			out.writeShort(1);
			out.writeByte(id);
			out.writeShort(0);
		}
		out.close();
	}

	/** A one-track MIDI file playing the notes in turn. */
	static byte[] midi(int[] notes) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int note : notes) {
			track.write(new byte[] {0, (byte) 0x90, (byte) note, 0x50, 0x60, (byte) 0x80, (byte) note, 0x40});
		}
		track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		out.write(track.toByteArray());
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- pictures

	static void writePictures() throws IOException {
		imageFile("bg", png(240, 320, 1, 0x1c3050));
		imageFile("w", png(400, 100, 1, 0x4a7a3a));
		imageFile("icon_trick", png(48, 48, 2, 0xd08020, 0xf0b050));
		// Also the yellow quad's shop row, where its second cell starts 3 px left of the row.
		imageFile("icon_atv", boxes(48, 48, 5, 2, 38, 38, 2, 0xe0d020, 0xe0d020));
		imageFile("icon_newmail", png(48, 48, 2, 0x3080d0, 0x60b0f0));
		imageFile("icon_awards", png(48, 48, 2, 0xa040c0, 0xd070f0));
		String[] vehicles = {"rd", "bl", "gr", "wh", "bk"};
		int[] vehicleColours = {0xd02020, 0x2040d0, 0x20a030, 0xf0f0f0, 0x303030};
		for (int i = 0; i < vehicles.length; i++) {
			// The shop row shows the second 53 px cell through a 48 px clip; its text starts 42 px in.
			imageFile("icon_atv_" + vehicles[i], boxes(53, 48, 0, 2, 38, 38, 2, vehicleColours[i], vehicleColours[i]));
		}
		for (int i = 1; i <= 6; i++) {
			imageFile("icon_character" + i, png(38, 38, 1, 0x404040 + 0x201008 * i));
		}
		imageFile("icon_ok", png(16, 16, 1, 0xffffff));
		imageFile("icon_lock", png(16, 16, 1, 0x808080));
		imageFile("icon_stage", png(40, 40, 1, 0x3a6a8a));
		for (int i = 1; i <= 8; i++) {
			imageFile("tutorial" + i, png(200, 80, 1, 0x205060 + 0x101010 * i));
		}
	}

	// ---------------------------------------------------------------- sprite bank "/spr"

	static void writeSprites() throws IOException {
		DataOutputStream out = open("spr");
		Sprites.write(out);
		out.close();
	}
}

/**
 * The sprite bank: image entries (the car's with six colour variants), then the templates, each
 * an image id, flags, frames (source box and offset) and animations (loop flag, frame and
 * vertical step per tick).
 */
class Sprites {
	static final int CURSOR = 0, ICONS = 1, CAR = 2, SHADOW = 3, SKID = 4, EXHAUST = 5, TRAIL = 6,
			TRAIL_FAST = 7, PLACE = 8, COUNTDOWN = 9, STARTER = 10, MARKER = 11, LIGHT = 12, BUMP = 13,
			RAMP = 14, BARRIER = 15, PAD = 16, FLAG = 17;

	static final int[] TRICK_ANIMS = {36, 35, 13, 34, 41, 46, 40, 45};

	static void write(DataOutputStream out) throws IOException {
		out.writeByte(FLAG + 1);
		ResourceGenerator.image(out, ResourceGenerator.png(12, 12, 6, 0xf0e040, 0xffffff, 0x40d040, 0x808080, 0xe04040, 0x404040));
		int[] icons = new int[16];
		for (int i = 0; i < 16; i++) {
			icons[i] = i < 8 ? 0x3060a0 + 0x100c00 * i : 0xf0c040;
		}
		ResourceGenerator.image(out, ResourceGenerator.png(24, 24, 8, icons));
		carImage(out);
		ResourceGenerator.image(out, ResourceGenerator.png(36, 8, 1, 0x202020));
		ResourceGenerator.image(out, ResourceGenerator.png(8, 4, 1, 0x806040));
		ResourceGenerator.image(out, ResourceGenerator.png(8, 8, 1, 0xb0b0b0));
		ResourceGenerator.image(out, ResourceGenerator.png(12, 3, 1, 0x503820));
		ResourceGenerator.image(out, ResourceGenerator.png(12, 3, 1, 0xa08050));
		ResourceGenerator.image(out, ResourceGenerator.png(14, 12, 6, 0xf0d020, 0xc0c0c0, 0xc08040, 0x40a0e0, 0x60c060, 0xa060c0));
		ResourceGenerator.image(out, ResourceGenerator.png(20, 20, 3, 0xe02020, 0xe0e020, 0x20e020));
		ResourceGenerator.image(out, ResourceGenerator.png(12, 30, 2, 0x8040a0, 0xc070e0));
		ResourceGenerator.image(out, ResourceGenerator.png(16, 16, 1, 0xff8000));
		ResourceGenerator.image(out, ResourceGenerator.png(24, 24, 3, 0xffff80, 0x80ffff, 0xff80ff));
		ResourceGenerator.image(out, ResourceGenerator.png(20, 10, 1, 0x8a6a3a));
		ResourceGenerator.image(out, ResourceGenerator.png(24, 16, 1, 0xc09050));
		ResourceGenerator.image(out, ResourceGenerator.png(12, 24, 1, 0xd03030));
		ResourceGenerator.image(out, ResourceGenerator.png(24, 12, 1, 0x30c0f0));
		ResourceGenerator.image(out, ResourceGenerator.png(6, 40, 1, 0xffffff));

		out.writeShort(FLAG + 1);
		template(out, CURSOR, 7, cells(6, 12, 12, -6, -6), new int[0][]);
		template(out, ICONS, 7, cells(16, 24, 24, 2, 6), new int[0][]);
		template(out, CAR, 0x10, cells(5, 40, 28, -20, -26), carAnimations());
		template(out, SHADOW, 7, cells(1, 36, 8, -18, -4), new int[0][]);
		template(out, SKID, 7, cells(1, 8, 4, -4, -2),
				new int[][] {{0, 0, 0, 0, 0}, {1, 0, 0}, {0, 0, 0, 0, 0}});
		template(out, EXHAUST, 7, cells(1, 8, 8, -8, -4),
				new int[][] {{0, 0, 0, 0, -1}, {1, 0, 0, 0, 1}, {0, 0, 0, 0, 1, 0, 1}});
		short[][] marks = new short[60][];
		for (int f = 0; f < 60; f++) {
			marks[f] = new short[] {0, 0, (short) (4 + 2 * (f % 5)), 3, 0, (short) (f / 20 - 1)};
		}
		template(out, TRAIL, 7, marks, new int[0][]);
		template(out, TRAIL_FAST, 7, marks, new int[0][]);
		template(out, PLACE, 7, cells(6, 14, 12, 0, 0), new int[0][]);
		template(out, COUNTDOWN, 7, cells(3, 20, 20, -10, -10), new int[][] {
				{1, 0, 0}, {0, 1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 2, 0}, {1, 1, 0}, {0, 2, 0, 2, 0, 2, 0}});
		template(out, STARTER, 7, cells(2, 12, 30, -6, -30), new int[][] {{1, 0, 0}, {1, 1, 0, 0, 0}});
		template(out, MARKER, 7, cells(1, 16, 16, -8, -8), new int[][] {repeat(0, 0, 20, false)});
		template(out, LIGHT, 7, cells(3, 24, 24, -12, -12),
				new int[][] {{1, 0, 0}, {1, 1, 0}, {1, 2, 0}});
		template(out, BUMP, 0, cells(1, 20, 10, -10, -5), new int[0][]);
		template(out, RAMP, 2, cells(1, 24, 16, -12, -8), new int[0][]);
		template(out, BARRIER, 3, cells(1, 12, 24, -6, -12), new int[0][]);
		template(out, PAD, 6, cells(1, 24, 12, -12, -6), new int[0][]);
		template(out, FLAG, 7, cells(1, 6, 40, -3, -40), new int[0][]);
	}

	/** The car in six colours: a body box over a dark wheel strip, in five poses. */
	static void carImage(DataOutputStream out) throws IOException {
		int w = 200, h = 28;
		int[] pixels = new int[w * h];
		int[][] bodies = {{4, 8, 32, 12}, {4, 4, 32, 14}, {4, 10, 32, 10}, {10, 2, 20, 20}, {0, 12, 40, 8}};
		for (int f = 0; f < 5; f++) {
			int[] b = bodies[f];
			for (int x = b[0]; x < b[0] + b[2]; x++) {
				for (int y = b[1]; y < b[1] + b[3]; y++) {
					pixels[y * w + f * 40 + x] = 1;
				}
				for (int y = b[1] + b[3]; y < Math.min(h, b[1] + b[3] + 6); y++) {
					pixels[y * w + f * 40 + x] = 2;
				}
			}
		}
		int[][] palettes = new int[6][];
		for (int c = 0; c < 6; c++) {
			palettes[c] = new int[] {0, ResourceGenerator.CAR_COLOURS[c], 0x181818, 0};
		}
		ResourceGenerator.paletteImage(out, w, h, palettes, pixels);
	}

	/** The car's animations 0 to 52; those the race never starts stay empty. */
	static int[][] carAnimations() {
		int[][] anims = new int[53][];
		for (int a = 0; a < anims.length; a++) {
			anims[a] = new int[] {0};
		}
		for (int a : new int[] {0, 1, 2, 21, 32}) {
			anims[a] = new int[] {1, 0, 0};
		}
		anims[4] = new int[] {1, 4, 0, 3, 0};
		anims[52] = anims[4];
		anims[5] = repeat(1, 0, 4, false);
		anims[6] = repeat(2, 0, 4, false);
		anims[8] = new int[] {1, 3, 0};
		anims[10] = repeat(3, 0, 6, false);
		anims[12] = repeat(4, 0, 6, false);
		for (int a : TRICK_ANIMS) {
			anims[a] = repeat(3, 0, 30, false);
		}
		anims[15] = repeat(0, 0, 4, false);
		anims[16] = new int[] {1, 2, 0};
		anims[17] = new int[] {1, 1, 0};
		anims[24] = anims[16];
		anims[25] = anims[17];
		anims[19] = repeat(4, 0, 8, false);
		anims[37] = repeat(4, 0, 10, false);
		anims[38] = repeat(0, 0, 8, false);
		anims[27] = repeat(1, 0, 4, false);
		anims[28] = repeat(2, 0, 4, false);
		for (int a : new int[] {29, 30, 31, 50, 51}) {
			anims[a] = repeat(0, 0, 5, false);
		}
		anims[42] = repeat(1, 0, 12, false);
		anims[43] = repeat(2, 0, 12, false);
		anims[22] = jump(3, 1);
		anims[23] = jump(5, 1);
		anims[47] = jump(6, 1);
		anims[48] = jump(4, 4);
		anims[49] = jump(2, 0);
		return anims;
	}

	/** A one-shot arc: the offset climbs and falls back, so it sums to zero. */
	static int[] jump(int height, int frame) {
		int[] a = new int[1 + 2 * (2 * height + 1)];
		for (int dy = -height; dy <= height; dy++) {
			a[1 + 2 * (dy + height)] = frame;
			a[2 + 2 * (dy + height)] = dy;
		}
		return a;
	}

	static int[] repeat(int frame, int dy, int steps, boolean loop) {
		int[] a = new int[1 + 2 * steps];
		a[0] = loop ? 1 : 0;
		for (int s = 0; s < steps; s++) {
			a[1 + 2 * s] = frame;
			a[2 + 2 * s] = dy;
		}
		return a;
	}

	/** n frames cut from a row-wrapped grid of w x h cells (8 to a row), all with one offset. */
	static short[][] cells(int n, int w, int h, int offX, int offY) {
		short[][] frames = new short[n][];
		for (int f = 0; f < n; f++) {
			frames[f] = new short[] {(short) (f % 8 * w), (short) (f / 8 * h), (short) w, (short) h, (short) offX, (short) offY};
		}
		return frames;
	}

	static void template(DataOutputStream out, int image, int flags, short[][] frames, int[][] anims) throws IOException {
		out.writeByte(image);
		out.writeByte(flags);
		out.writeByte(frames.length);
		for (short[] f : frames) {
			for (short v : f) {
				out.writeShort(v);
			}
		}
		out.writeByte(anims.length);
		for (int[] a : anims) {
			out.writeBoolean(a[0] != 0);
			out.writeByte((a.length - 1) / 2);
			for (int k = 1; k < a.length; k++) {
				out.writeByte(a[k]);
			}
		}
	}
}

/** The 19 text blocks of each language, in the order the game reads them. */
class Texts {
	static String[] block(int size, String... strings) {
		String[] b = new String[size];
		for (int i = 0; i < size; i++) {
			b[i] = i < strings.length ? strings[i] : "";
		}
		return b;
	}

	static final String[][] EN = {
		block(73, "OK", "Exit", "", "Settings", "Play", "Retry", "Continue", "Help", "About", "", "", "Language",
				"English", "Quit", "Back", "Select", "Change", "Resume", "Sound", "", "", "", "Off", "Yes", "No", "",
				"", "", "High scores", "", "Delete all data?", "", "", "No scores yet", "Locked", "", "", "", "", "",
				"", "", "", "", "", "", "Turn the sound on?", "", "", "Name", "Rename", "Delete", "Are you sure?",
				"Type your name", "", "", "Clear", "", "Quick race", "Shop", "Levels", "Practice", "Open all",
				"Reset", "Choose your rider", "Race!", "", "", "Map", "Buy", "Reset progress", "Restart race", "Level"),
		block(18, "Garage", "", "Dust Valley", "", "Red Canyon", "", "Pine Ridge", "", "Salt Flats", "",
				"Rock Garden", "", "Mud Creek", "", "Dune Sea", "", "Summit Run"),
		block(18, "Shop: tricks and quads", "", "Gentle dirt hills", "", "Narrow red rock", "", "Jumps between pines",
				"", "Fast and flat", "", "Boulders everywhere", "", "Slippery mud", "", "Sand and ramps", "",
				"The last climb"),
		// Hints, in the slots TrickGame's hint pages read: level 0, level 1 (two pages), level 2
		// (two pages), then level + 2 up to level 8, and level + 1 from level 9.
		block(18, "Right speeds up, left brakes.*Up and down steer.",
				"Win this stage to earn coins.*Fire boosts while energy lasts.",
				"At the big jump press a direction*to start a trick.",
				"Finish ahead of Lena to win.",
				"Keep the needle in the meter*to land your trick.",
				"Stay ahead of the pack.", "Land 3 tricks to win the show.",
				"Launch pads fly you far.", "Land a trick to win.", "Ramps throw you high.*Barriers make you crash.",
				"Only the top three get paid.", "Score the tricks you need.", "Watch for the mud.",
				"Land a trick to win.", "Use the dunes to fly.", "Finish in the top three to win.", "One last climb.",
				"The final race."),
		block(8, "Superman", "Nac-Nac", "Heel Clicker", "Cliffhanger", "Double Grab", "Can-Can", "Lazy Boy", "Backflip"),
		block(6, "Red quad|Stock", "Blue quad|+500 a race", "Yellow quad|+1000 a race", "Green quad|+2000 a race",
				"White quad|+3000 a race", "Black quad|+5000 a race"),
		block(9, "First flight", "Beat Lena", "Trick show", "Kurt's jump", "", "Rosa's show", "Tom's jump",
				"Beat Lena again", "The final"),
		block(9, "Land any trick at the big jump*to earn your first coins.",
				"Lena wants a race.*Finish first to win.", "Land 3 tricks in the*trick show to win.",
				"Kurt bets you can't land*a trick at his jump.", "", "Rosa wants to see*4 tricks. Show her.",
				"Land a trick at Tom's jump.", "Lena is back.*Finish in the top three.",
				"The final race.*Finish in the top three."),
		block(0),
		block(18, "", "Trick score", "Trick!", "Double combo!", "Combo!", "Combo!", "Combo!", "Combo!", "Combo!",
				"Combo!", "Combo!", "Combo!", "Combo!", "Combo!", "Combo!", "Combo!", "Combo!", "Combo!"),
		block(6, "Max", "Lena", "Kurt", "Yuki", "Rosa", "Tom"),
		block(48, "Not enough coins!", "", "Best", "Press 5 to start", "coins", "learned", "Price", "Total earned",
				"Best combo", "Best combo score", "Best times", "place", "", "Loading...",
				"Press the number keys to type your name.", "Place", "1st", "2nd", "3rd", "4th", "5th", "6th",
				"Tricks", "Bonus", "Total", "Keep practising your tricks!", "New tricks wait in the shop.",
				"PAUSED", "Quit to the main menu?", "Exit the game?", "", "",
				"You have coins to spend. Go shopping?", "Buy the four basic tricks first!", "Shop",
				"Quads", "Challenges", "Records", "In use", "", "Learn the controls", "Rider", "Racer",
				"RACER", "More games", "Exit and open the browser?", "", "Visit our site?"),
		block(5, "Right speeds up and left brakes.", "Up and down steer across the track.",
				"Fire boosts while your energy lasts.", "Ramps throw you up;\nbarriers make you crash.",
				"Finish in the place the stage asks for."),
		block(7, "At the big jump, arrows\nshow your tricks.", "Press a direction (or 1, 3, 7, 9)\nfor a trick.",
				"Keep the needle inside the meter.", "Land before the red bar runs out.",
				"Press against the drift\nto keep your balance.", "Two tricks in one jump\nmultiply the score.",
				"Great tricks are sometimes\ncaught on camera."),
		block(3, "Buy stages on the map with coins.", "Win stages to unlock challenges.",
				"Buy tricks and quads in the shop."),
		block(6, "How to race", "Tricks", "Balance", "Combos", "Snapshots", "Career"),
		block(6, "This is not in the demo.", "DEMO", "Demo version", "",
				"Thanks for playing the demo!*Get the full game for every stage.", "Full game"),
		block(2, "Race, jump and land tricks.", "Win stages to earn coins."),
		block(1, "A quad racing game."),
	};

	static final String[][] ZH = {
		block(73, "确定", "退出", "", "设置", "开始", "重试", "继续", "帮助", "关于", "", "", "语言",
				"中文", "结束", "返回", "选择", "更改", "回到比赛", "声音", "", "", "", "关", "是", "否", "",
				"", "", "高分榜", "", "删除所有数据？", "", "", "还没有成绩", "未开放", "", "", "", "", "",
				"", "", "", "", "", "", "打开声音？", "", "", "名字", "改名", "删除", "确定吗？",
				"输入名字", "", "", "清除", "", "快速比赛", "商店", "关卡", "练习", "全部开放",
				"重置", "选择车手", "出发！", "", "", "地图", "购买", "重置进度", "重新比赛", "关卡"),
		block(18, "车库", "", "尘土谷", "", "红峡谷", "", "松树岭", "", "盐滩", "",
				"石头园", "", "泥溪", "", "沙丘海", "", "山顶赛"),
		block(18, "商店：特技和四轮车", "", "平缓的土坡", "", "狭窄的红岩", "", "松林间的跳跃",
				"", "又快又平", "", "到处是巨石", "", "湿滑的泥地", "", "沙子和跳台", "",
				"最后的攀登"),
		// The hints, in the same slots as in English.
		block(18, "右键加速，左键刹车。*上下键转向。",
				"赢下这一关来赚金币。*能量够时按确定键加速。",
				"在大跳台按方向键*开始特技。",
				"比莲娜先到终点就赢。",
				"让指针留在表内*才能完成特技。",
				"保持领先。", "完成3个特技赢得表演。",
				"弹射台让你飞得很远。", "完成一个特技就赢。", "跳台把你抛高。*路障会让你摔车。",
				"只有前三名有奖金。", "完成需要的特技数。", "小心泥地。",
				"完成一个特技就赢。", "利用沙丘起飞。", "进入前三名就赢。", "最后的攀登。",
				"最终比赛。"),
		block(8, "超人", "侧踢", "碰脚跟", "悬崖挂", "双抓", "康康舞", "懒人躺", "后空翻"),
		block(6, "红色四轮车|标准", "蓝色四轮车|每场+500", "黄色四轮车|每场+1000", "绿色四轮车|每场+2000",
				"白色四轮车|每场+3000", "黑色四轮车|每场+5000"),
		block(9, "初次飞行", "战胜莲娜", "特技表演", "库尔特的跳台", "", "罗莎的表演", "汤姆的跳台",
				"再战莲娜", "决赛"),
		block(9, "在大跳台完成任意特技*赚到第一笔金币。",
				"莲娜要和你比赛。*拿第一名就赢。", "在特技表演中*完成3个特技。",
				"库尔特打赌你在他的跳台*做不出特技。", "", "罗莎想看4个特技。*做给她看。",
				"在汤姆的跳台完成特技。", "莲娜又来了。*进入前三名。",
				"最终比赛。*进入前三名。"),
		block(0),
		block(18, "", "特技得分", "特技！", "双连击！", "连击！", "连击！", "连击！", "连击！", "连击！",
				"连击！", "连击！", "连击！", "连击！", "连击！", "连击！", "连击！", "连击！", "连击！"),
		block(6, "马克斯", "莲娜", "库尔特", "由纪", "罗莎", "汤姆"),
		block(48, "金币不够！", "", "最佳", "按5开始", "金币", "已学会", "价格", "总收入",
				"最佳连击", "最佳连击得分", "最佳时间", "名", "", "载入中……",
				"用数字键输入你的名字。", "名次", "第1名", "第2名", "第3名", "第4名", "第5名", "第6名",
				"特技", "奖励", "总计", "继续练习你的特技！", "商店里有新特技。",
				"暂停", "回到主菜单？", "退出游戏？", "", "",
				"你有金币可以花。去商店吗？", "先买齐四个基本特技！", "商店",
				"四轮车", "挑战", "记录", "使用中", "", "学习操作", "车手", "赛车手",
				"车手", "更多游戏", "退出游戏，打开浏览器？", "", "访问我们的网站？"),
		block(5, "右键加速，左键刹车。", "上下键在赛道上转向。",
				"能量够时按确定键加速。", "跳台把你抛起；路障让你摔车。",
				"拿到这一关要求的名次。"),
		block(7, "在大跳台，箭头显示你的特技。", "按方向键（或1、3、7、9）做特技。",
				"让指针留在表内。", "在红条用完前落地。",
				"往反方向按来保持平衡。", "一次跳跃两个特技得分翻倍。",
				"精彩的特技有时会被拍下来。"),
		block(3, "在地图上用金币购买关卡。", "赢下关卡来解锁挑战。",
				"在商店购买特技和四轮车。"),
		block(6, "怎样比赛", "特技", "平衡", "连击", "快照", "生涯"),
		block(6, "试玩版没有这个内容。", "试玩", "试玩版", "",
				"感谢试玩！*获取完整版玩所有关卡。", "完整版"),
		block(2, "比赛、跳跃、完成特技。", "赢下关卡赚金币。"),
		block(1, "一个四轮车比赛游戏。"),
	};
}

/**
 * The level files "/l0" to "/l16", each with its sector maps "/b<id>", sector files "/sec<id>"
 * and the tile sheets "/bg<style>". A level is two courses (three from level 6), each a looping
 * track sector with bumps, a ramp, a barrier and a launch pad, entered through a plain start
 * sector; after the flag comes the run-up to the big jump, and on the last course the finish.
 * Challenges of the score kind are one course driven in rounds.
 */
class Levels {
	static final int TRACK_W = 30, ROWS = 5, END_W = 30;
	/** Per tile style: dirt, grass, strip, finish line. */
	static final int[][] COLOURS = {{0xa07040, 0x4a8a3a, 0xe0c040, 0xf0f0f0}, {0xd8c080, 0x9a9a50, 0xf08040, 0xf0f0f0},
			{0x705030, 0x3a6a2a, 0xc0e040, 0xf0f0f0}};
	/** Winning the last regular stage opens the final challenge. */
	static final int LAST_STAGE = ResourceGenerator.LEVELS - 2;

	static boolean scoreChallenge(int level) {
		return level == 4 || level == 10;
	}

	static void write() throws IOException {
		for (int style = 0; style < 3; style++) {
			ResourceGenerator.imageFile("bg" + style, ResourceGenerator.png(26, 26, 4, COLOURS[style]));
		}
		for (int level = 0; level < ResourceGenerator.LEVELS; level++) {
			writeLevel(level);
		}
	}

	static void writeLevel(int level) throws IOException {
		int base = 4 * level;
		boolean score = scoreChallenge(level);
		int courses = score ? 1 : level < 6 ? 2 : 3;
		track(base, level);
		end(base + 1, level, 0);
		end(base + 2, level, 1);
		map(base + 3, false, TRACK_W, level % 3, new int[0][]);
		DataOutputStream intro = ResourceGenerator.open("sec" + (base + 3));
		intro.write(new byte[15]);
		intro.close();

		DataOutputStream out = ResourceGenerator.open("l" + level);
		out.writeShort(4);
		out.write(new byte[] {(byte) base, (byte) (base + 1), (byte) (base + 2), (byte) (base + 3)});
		out.writeByte(Sprites.ICONS);
		out.writeByte(1);
		out.writeShort(26);
		out.writeByte(courses);
		for (int c = 0; c < courses; c++) {
			course(out, c == courses - 1 || score ? 2 : 1);
		}
		out.writeShort(22);
		out.writeInt(0x80b0e0);
		out.writeInt(0x6a8a3a);
		out.writeInt(COLOURS[level % 3][0]);   // the plain start sector, in the dirt colour
		ResourceGenerator.image(out, ResourceGenerator.png(240, 120, 1, 0x5a7ab0 + 0x081008 * (level % 3)));
		ResourceGenerator.image(out, ResourceGenerator.png(12, 100, 2, 0x404040, 0xf0f0f0));
		ResourceGenerator.image(out, ResourceGenerator.png(100, 12, 1, 0x404040, 0xf0f0f0));
		ResourceGenerator.image(out, ResourceGenerator.png(100, 8, 1, 0x303060));
		ResourceGenerator.image(out, ResourceGenerator.png(6, 10, 1, 0xffff00));
		ResourceGenerator.image(out, ResourceGenerator.png(60, 6, 1, 0x303030, 0x40c0ff));
		ResourceGenerator.image(out, ResourceGenerator.png(64, 6, 1, 0x303030, 0x40ff60));
		out.writeByte(Sprites.CAR);
		out.writeByte(Sprites.SHADOW);
		out.writeByte(score ? 1 : courses);
		out.writeByte(2);
		out.writeByte(Sprites.TRAIL);
		out.writeByte(Sprites.TRAIL_FAST);
		out.writeByte(Sprites.EXHAUST);
		out.writeByte(Sprites.PLACE);
		out.writeByte(Sprites.COUNTDOWN);
		out.writeByte(Sprites.STARTER);
		out.writeByte(Sprites.MARKER);
		out.writeByte(Sprites.LIGHT);
		short[] numbers = {
			(short) (TRACK_W * 26 + 110), 10,   // the starter's place
			0, 0,                               // top margin, lap bonus
			42, 43, 0, 3,                       // finish poses: winner, others, back markers; rank
			(short) (score ? 1 : 0), 3, (short) (level == 4 ? 3 : 4)}; // score challenge, rounds, goal
		for (short n : numbers) {
			out.writeShort(n);
		}
		out.writeBoolean(level == LAST_STAGE);
		out.writeBoolean(true);
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(20);
		short[] race = {40, 40, 48, 20, 16, 24, 32}; // bounce divisors, arc scale, boost step, speed divisors
		for (short n : race) {
			out.writeShort(n);
		}
		// Script 0 launches the big jump, script 1 is the finish line.
		out.writeShort(2);
		for (int action = 1; action <= 2; action++) {
			out.writeShort(14);
			for (int v : new int[] {1, 0, 45, 0, action, 0, 0}) {
				out.writeShort(v);
			}
		}
		out.close();
	}

	/** One Level.load record: the fixed part, then tagged values. */
	static void course(DataOutputStream out, int endLayer) throws IOException {
		out.writeByte(0);
		out.writeByte(1);
		shorts(out, 1280, 700, 1000, 500);   // speeds: normal, on grass, on strips, braking
		out.writeShort(400);                   // steering
		out.writeShort(5);                     // slide frames
		out.writeShort(0);                     // rivals use their own acceleration
		out.writeByte(60);                     // rival boosts when the player leads by this
		out.writeByte(150);                    // and slows when it leads by this
		shorts(out, 100, 80, 110);             // rival speed in % per ground
		out.writeShort(125);
		out.writeShort(70);
		out.writeShort(14);
		out.writeByte(2);
		out.writeByte(3);
		out.writeByte(3);                      // the next course is entered 200 px in
		out.writeShort(200);
		out.writeByte(9);
		out.writeByte(endLayer);
		out.writeByte(13);
		out.writeShort(40);
		out.writeByte(20);
		out.writeShort(150);
		out.writeByte(21);
		out.writeByte(1);
		out.writeByte(22);
		out.writeShort(40);
		out.writeByte(23);
		out.writeInt(0x304020);
		out.writeByte(24);
		shorts(out, 260, 520, 780);
		out.writeByte(28);
		out.writeByte(1);
		out.writeByte(31);
		out.writeShort(40);
		out.writeByte(32);
		out.writeByte(Sprites.SKID);
		out.writeByte(36);
		out.writeInt(0x604830);
		out.writeByte(38);
		out.writeInt(endLayer == 2 ? 180 : 240);
	}

	static void shorts(DataOutputStream out, int... values) throws IOException {
		out.writeShort(values.length);
		for (int v : values) {
			out.writeShort(v);
		}
	}

	/** A map: grass verges, dirt between, and the extra tiles given as {column, row, tile}. */
	static void map(int id, boolean cached, int width, int style, int[][] extra) throws IOException {
		DataOutputStream out = ResourceGenerator.open("b" + id);
		out.writeByte(cached ? 1 : 0);
		out.writeShort(width * 26);
		out.writeShort(ROWS * 26);
		out.writeShort(256);
		out.writeByte(style);
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(width);
		out.writeShort(ROWS);
		byte[] tiles = new byte[width * ROWS];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < ROWS; y++) {
				tiles[y * width + x] = (byte) (y == 0 || y == ROWS - 1 ? 2 : 1);
			}
		}
		for (int[] e : extra) {
			tiles[e[1] * width + e[0]] = (byte) e[2];
		}
		out.write(tiles);
		out.writeByte(2);      // tile 3 is sheet frame 2, tile 4 frame 3
		out.writeByte(1);
		out.writeShort(3);
		out.writeByte(3);
		out.writeShort(4);
		out.writeByte(4);
		out.writeByte(0);
		out.writeShort(2);     // grass slows (16), the strips speed up (1)
		out.writeByte(2);
		out.writeByte(16);
		out.writeByte(3);
		out.writeByte(1);
		out.writeShort(0);
		out.writeShort(0);
		out.close();
	}

	/** The looping track sector: its map, the rival's path and the obstacles. */
	static void track(int id, int level) throws IOException {
		int shift = level * 37 % 120;
		map(id, true, TRACK_W, level % 3, new int[][] {{12, 2, 3}, {13, 2, 3}, {22, 1, 3}, {23, 3, 3}});
		DataOutputStream out = ResourceGenerator.open("sec" + id);
		out.writeByte(0);
		out.writeShort(0);
		int[][] path = {{100, 66}, {250, 40}, {400, 90}, {550, 50}, {700, 80}};
		out.writeShort(path.length);
		out.writeShort(path.length);
		for (int i = 0; i < path.length; i++) {
			out.writeInt(path[i][0] << 12 | path[i][1]);
			out.writeShort(i < path.length - 1 ? 1 : 0);
			if (i < path.length - 1) {
				out.writeByte(i + 1);
			}
		}
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		int[][] obstacles = {{Sprites.BUMP, 120, 40, 0}, {Sprites.RAMP, 260, 95, 2}, {Sprites.BARRIER, 400, 60, 3},
				{Sprites.PAD, 540, 35, 6}, {Sprites.BUMP, 660, 100, 1}};
		out.writeShort(obstacles.length);
		for (int[] o : obstacles) {
			actor(out, o[0], o[1] + shift, o[2], o[3]);
		}
		out.close();
	}

	/** The stretch after the flag: the run-up to the big jump (script 0) or the finish (script 1). */
	static void end(int id, int level, int script) throws IOException {
		map(id, false, END_W, level % 3, script == 0 ? new int[0][]
				: new int[][] {{6, 1, 4}, {6, 2, 4}, {6, 3, 4}});
		DataOutputStream out = ResourceGenerator.open("sec" + id);
		out.writeByte(0);
		out.writeShort(1);
		out.writeInt((script == 0 ? 8 : 6) | script << 24);
		out.writeShort(ROWS | 1 << 6);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(script);
		if (script == 1) {
			actor(out, Sprites.FLAG, 6 * 26, 26, 7);
		}
		out.writeShort(0);
		out.writeShort(0);
		out.close();
	}

	static void actor(DataOutputStream out, int template, int x, int y, int flags) throws IOException {
		out.writeByte(template);
		out.writeShort(x);
		out.writeShort(y);
		out.writeByte(flags);
		out.writeByte(-1);
		out.writeByte(-1);
	}
}
