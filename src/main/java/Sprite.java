import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An animated picture cut from the sprite bank "/spr". The bank holds image entries (each with
 * up to six colour variants as patch lists, decoded on demand) and sprite templates. A template
 * has frames (source box in its image and an offset from the sprite position) and animations
 * (steps of a frame and a vertical offset, looping or one-shot). Copies share the template's
 * frames and animations and keep their own position, animation state and colour.
 */
public class Sprite {

	static final int COLOURS = 6;

	static Sprite[] templates;
	private static byte[][] imageEntries;
	private static byte[] variantCounts;
	private static Image[] decoded;
	private static byte[] decodedFlags;

	int id;
	int imageId;
	int flags;
	int frameIndex;
	byte kind;
	byte anim = -1;
	int colorIndex;

	int posX;
	int posY;
	/** Vertical draw offset in 8.8 fixed point. */
	int subY;
	/** Vertical offset of the current animation step, in pixels. */
	int offsetY;
	boolean visible;
	boolean interactive;

	/** Per frame: source x, source y, width, height, offset x, offset y. */
	short[][] frames;
	private boolean[] animLoops;
	/** Per animation: pairs of frame and vertical offset. */
	private byte[][] animSteps;
	int frame;
	int frameWidth;
	int frameHeight;
	int currentAnim = -1;
	int animFrame = -1;

	public Sprite() {
	}

	public Sprite(final Sprite template) {
		copy(template);
		visible = template.visible;
	}

	private void copy(final Sprite template) {
		id = template.id;
		imageId = template.imageId;
		flags = template.flags;
		frameIndex = template.frameIndex;
		frames = template.frames;
		animLoops = template.animLoops;
		animSteps = template.animSteps;
		frameWidth = template.frameWidth;
		frameHeight = template.frameHeight;
	}

	static void initImages(final int count) {
		imageEntries = new byte[count][];
		variantCounts = new byte[count];
		decoded = new Image[count * COLOURS];
		decodedFlags = new byte[count * COLOURS];
	}

	/**
	 * Keeps each image entry (the layout ImageRenderer.readFrame reads) as raw bytes, so an image
	 * and its colour variants can be decoded when drawn and dropped again.
	 */
	static void loadImages(final DataInputStream in) throws IOException {
		for (int i = 0; i < imageEntries.length; i++) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			final byte header = in.readByte();
			final short size = in.readShort();
			out.writeByte(header);
			out.writeShort(size);
			variantCounts[i] = 1;
			if (size > 0) {
				final byte[] data = new byte[size];
				in.readFully(data);
				out.write(data);
				if ((header & 2) != 0) {
					final short count = in.readShort();
					out.writeShort(count);
					variantCounts[i] = (byte) count;
					for (int v = 1; v < count; v++) {
						int patches = in.readByte() & 255;
						out.writeByte(patches);
						if (patches == 0) {
							patches = in.readShort();
							out.writeShort(patches);
						}
						final byte[] list = new byte[patches * 3];
						in.readFully(list);
						out.write(list);
					}
				}
			}
			imageEntries[i] = bytes.toByteArray();
		}
	}

	static void allocate(final int count) {
		templates = new Sprite[count];
	}

	static void finishLoading() {
		System.gc();
	}

	static void compactImages() {
		System.gc();
	}

	private static Image image(final int id, int colour) {
		if (colour >= variantCounts[id]) {
			colour = variantCounts[id] - 1;
		}
		final int slot = id * COLOURS + colour;
		if (decoded[slot] == null) {
			ImageRenderer.readFrame(new DataInputStream(new ByteArrayInputStream(imageEntries[id])),
					decoded, decodedFlags, id * COLOURS, colour, true);
		}
		return decoded[slot];
	}

	static void loadImage(final int id) {
		image(id, 0);
	}

	static void freeImage(final int id) {
		for (int c = 0; c < COLOURS; c++) {
			decoded[id * COLOURS + c] = null;
		}
	}

	/** The copy just made from template i draws its image, so that image is made ready. */
	static void releaseTemplate(final int i) {
		loadImage(templates[i].imageId);
	}

	/** Drops the decoded colour variants; the base images stay. */
	static void clearCache() {
		for (int slot = 0; slot < decoded.length; slot++) {
			if (slot % COLOURS != 0) {
				decoded[slot] = null;
			}
		}
	}

	/**
	 * Template record: image id, flags, the frames (six shorts each), then the animations, each a
	 * loop flag and its steps (frame and vertical offset).
	 */
	final void load(final DataInputStream in) throws IOException {
		imageId = in.readByte() & 255;
		flags = in.readByte() & 255;
		frames = new short[in.readByte() & 255][6];
		for (int f = 0; f < frames.length; f++) {
			for (int k = 0; k < 6; k++) {
				frames[f][k] = in.readShort();
			}
		}
		final int count = in.readByte() & 255;
		animLoops = new boolean[count];
		animSteps = new byte[count][];
		for (int a = 0; a < count; a++) {
			animLoops[a] = in.readBoolean();
			in.readFully(animSteps[a] = new byte[(in.readByte() & 255) * 2]);
		}
		showFrame(0);
	}

	/**
	 * Actor record of a sector file: template id, position, obstacle flags, kind and the
	 * animation to start (-1 for none).
	 */
	final void read(final DataInputStream in) throws IOException {
		copy(templates[in.readByte() & 255]);
		posX = in.readShort();
		posY = in.readShort();
		flags = in.readByte() & 255;
		kind = in.readByte();
		anim = in.readByte();
	}

	private void showFrame(final int f) {
		frame = f;
		frameWidth = frames[f][2];
		frameHeight = frames[f][3];
	}

	void init() {
		reset();
		interactive = true;
	}

	void reset() {
		currentAnim = -1;
		animFrame = -1;
		frame = 0;
		offsetY = 0;
	}

	/** Shows or hides the sprite; its callers know this as setLooping. */
	void setLooping(final boolean shown) {
		visible = shown;
	}

	/** Arms animation id; the next advanceFrame shows its first step. */
	public void applyAnimation(final int id) {
		currentAnim = id;
		animFrame = -1;
	}

	final void setAnimation(final int id) {
		applyAnimation(id);
	}

	/**
	 * One step of the running animation. A looping one wraps; a one-shot one ends with
	 * currentAnim at -1 and tells GameScreen which animation ended.
	 */
	final void advanceFrame() {
		if (currentAnim < 0 || currentAnim >= animSteps.length || animSteps[currentAnim].length == 0) {
			return;
		}
		final byte[] steps = animSteps[currentAnim];
		if (++animFrame * 2 >= steps.length) {
			if (!animLoops[currentAnim]) {
				final int ended = currentAnim;
				currentAnim = -1;
				offsetY = 0;
				GameScreen.instance.onAnimationEnd(this, ended);
				return;
			}
			animFrame = 0;
		}
		showFrame(steps[animFrame * 2] & 255);
		offsetY = steps[animFrame * 2 + 1];
	}

	final void animate() {
		advanceFrame();
	}

	final void stop() {
		currentAnim = -1;
	}

	/** Draws the current frame at the sprite position moved by (dx, dy), in its colour. */
	final void draw(final int dx, final int dy) {
		if (!visible) {
			return;
		}
		final short[] f = frames[frame];
		ImageRenderer.graphics.drawRegion(image(imageId, colorIndex), f[0], f[1], f[2], f[3], 0, posX + dx + f[4],
				posY + dy + f[5], 20);
	}

	final int leftEdge() {
		return frames[frame][4];
	}

	final int rightEdge() {
		return frames[frame][4] + frames[frame][2];
	}

	final boolean contains(final int x, final int y) {
		final short[] f = frames[frame];
		return x >= posX + f[4] && x < posX + f[4] + f[2] && y >= posY + f[5] && y < posY + f[5] + f[3];
	}

	final boolean collidesWith(final Sprite other) {
		final short[] f = frames[frame];
		final short[] g = other.frames[other.frame];
		return posX + f[4] < other.posX + g[4] + g[2] && other.posX + g[4] < posX + f[4] + f[2]
				&& posY + f[5] < other.posY + g[5] + g[3] && other.posY + g[5] < posY + f[5] + f[3];
	}

	final int getHeight() {
		return frameHeight;
	}

	final int getPadding() {
		return frames[frame][5];
	}
}
