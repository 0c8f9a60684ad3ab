/*
 * Tests sprites from the bank loaded when the phone starts. It checks that a one-shot animation
 * ends once and raises one marker drop, that a looping animation wraps, that copies of one
 * template draw in their own colour, and how box collision and point containment treat overlap,
 * touching and outside points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites of the bank "/spr" as the game loads it at start-up. */
public class SpriteTest {

	/**
	 * Indexes into Sprite.templates used by the tests below.
	 */
	static final int CAR = 2, STARTER = 10, MARKER = 11, BUMP = 13;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.startToMenu();
	}

	@Test
	public void aOneShotAnimationEndsOnceAndALoopingOneWraps() throws Exception {
		GameScreen screen = GameScreen.instance;
		// A new Level starts pendingHead at 0, so the marker drop can be counted.
		screen.course = new Level();
		screen.markerSprite = GameScreen.createSprite(MARKER, true, -1);
		Sprite marker = new Sprite(screen.markerSprite);
		marker.applyAnimation(0);
		// Animation 0 lasts 20 steps, and the 21st step ends it and sets currentAnim to -1.
		for (int step = 0; step < 20; step++) {
			marker.advanceFrame();
			assertEquals(0, marker.currentAnim);
		}
		assertEquals(0, ((Byte) Phone.get(screen.course, "pendingHead")).intValue());
		marker.advanceFrame();
		assertEquals("ended", -1, marker.currentAnim);
		assertEquals("onAnimationEnd dropped the marker", 1, ((Byte) Phone.get(screen.course, "pendingHead")).intValue());
		// Two more steps after the end leave pendingHead at 1, so the end handler runs once.
		marker.advanceFrame();
		marker.advanceFrame();
		assertEquals("and only once", 1, ((Byte) Phone.get(screen.course, "pendingHead")).intValue());

		// Animation 1 loops over two frames: five steps give 1, 0, 1, 0, 1, and the sprite stays
		// in animation 1.
		Sprite starter = GameScreen.createSprite(STARTER, true, 1);
		int[] frames = new int[5];
		for (int i = 0; i < frames.length; i++) {
			starter.advanceFrame();
			frames[i] = starter.frame;
		}
		assertEquals("1,0,1,0,1", "10101", "" + frames[0] + frames[1] + frames[2] + frames[3] + frames[4]);
		assertEquals(1, starter.currentAnim);
	}

	@Test
	public void aCopyDrawsItsTemplatesFramesInItsOwnColour() throws Exception {
		final Image canvas = Image.createImage(120, 40);
		final int[] pixels = new int[3];
		// Drawing runs on the display thread. The fixed 500 ms sleep below is the only wait before
		// the pixels are read.
		DeviceManager.getDisplay().callSerially(new Runnable() {
			public void run() {
				ImageRenderer.graphics = canvas.getGraphics();
				for (int c = 0; c < 3; c++) {
					Sprite car = new Sprite(Sprite.templates[CAR]);
					car.visible = true;
					// Colour indexes 0, 2 and 5 for the three cars, drawn 40 pixels apart.
					car.colorIndex = c == 0 ? 0 : c == 1 ? 2 : 5;
					car.posX = 20 + 40 * c;
					car.posY = 26;
					car.draw(0, 0);
					int[] rgb = new int[1];
					// Samples one pixel at the car's x and 12 pixels above its posY of 26.
					canvas.getRGB(rgb, 0, 1, 20 + 40 * c, 14, 1, 1);
					pixels[c] = rgb[0] & 0xffffff;
				}
			}
		});
		Phone.sleep(500);
		assertEquals("green", 0x20a030, pixels[0]);
		assertEquals("red", 0xd02020, pixels[1]);
		assertEquals("blue", 0x2040d0, pixels[2]);
	}

	@Test
	public void boxesCollideAndContainOnlyWhereTheyOverlap() {
		// All three copies start at the same position. At x 15 the boxes overlap and collide both
		// ways. At x 30 they are apart. At (5, 10) the boxes only touch edges, which does not
		// count.
		Sprite a = new Sprite(Sprite.templates[BUMP]);
		Sprite near = new Sprite(Sprite.templates[BUMP]);
		Sprite apart = new Sprite(Sprite.templates[BUMP]);
		near.posX = 15;
		apart.posX = 30;
		assertTrue(a.collidesWith(near));
		assertTrue(near.collidesWith(a));
		assertFalse(a.collidesWith(apart));
		apart.posX = 5;
		apart.posY = 10;
		assertFalse("boxes only touching below", a.collidesWith(apart));
		// Relative to a at its start position, (9, 4) is inside, while x 10 and y -6 fall outside.
		assertTrue(a.contains(9, 4));
		assertFalse(a.contains(10, 0));
		assertFalse(a.contains(0, -6));
	}
}
