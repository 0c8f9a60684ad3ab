/*
 * Drives one career through the emulated phone. The tests run in name order, a to e, and each one
 * starts on the screen the test before it left, so none of them can run alone. They create the
 * profile, reopen the map, buy a stage, shop, and then reset the career. Coins are read from the
 * engine's roundBonus, and saving is checked through TrickGame's save blobs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A career played on one phone: a new profile, the map, a stage bought, the shop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

	static TrickGame game;

	@BeforeClass
	public static void startPhone() throws Exception {
		game = Phone.startToMenu();
	}

	/**
	 * Gets the list nested in a grid or tabbed screen, which is the third element of the focused
	 * item's content array. The rider grid and each shop tab use it.
	 */
	static ItemList inner(ItemList screen) {
		return (ItemList) ((Object[]) screen.focusedItem.content)[2];
	}

	/**
	 * Gives the career's coin count as these tests read it. Tests write it directly when they need
	 * to afford dearer items.
	 */
	static int coins() {
		return GameCanvas.gameEngine.roundBonus;
	}

	@Test
	public void a_playWithNoCareerCreatesOne() throws Exception {
		Phone.select(12);
		ItemList riders = Phone.waitForScreen(121);
		ItemList grid = inner(riders);
		assertEquals("six portraits", 6, grid.items.size());
		// From portrait 0, the keys right, down and left end on index 3. That makes the grid three
		// portraits wide: 0 to 1, then 4, then 3.
		Phone.press("RIGHT", "DOWN", "LEFT");
		assertEquals(3, grid.selectedIndex);
		Phone.press("SOFT1");
		Phone.waitForScreen(120);
		assertEquals(3, ((Byte) Phone.get(TrickGame.class, "characterIndex")).intValue());
		// This key sequence, with the pause and the two SOFT2 presses, exercises the name entry
		// rules that the assertion message below states.
		Phone.press("2", "2", "2", "2", "3", "6", "6", "6", "4", "SOFT2", "4");
		Phone.sleep(1300);
		Phone.press("SOFT2");
		Phone.press("5", "7", "8", "9", "2");
		Phone.press("SOFT1");
		ItemList confirm = Phone.waitForScreen(122);
		assertEquals("2 taps to a digit, clear deletes the pending letter or the one before, seven at most", "2DOJPTA",
				((Widget) confirm.items.lastElement()).content);
		Phone.press("SOFT1");
		ItemList briefing = Phone.waitForScreen(112);
		// The expected value is whether uiStrings has entries, so the text is only required when
		// the strings were loaded.
		assertEquals("the first challenge's description", TrickGame.uiStrings.length > 0,
				((Widget) briefing.items.elementAt(1)).content.toString().startsWith("Land any trick"));
		// A new career starts with 1000 coins, the first two tricks owned and index 0 selected.
		assertEquals(1000, coins());
		assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0, 0}, TrickGame.trickBought);
		assertEquals(0, TrickGame.selectedIndex);
		assertEquals(1010, briefing.leftCommand.linked);
	}

	@Test
	public void b_playWithACareerShowsTheMapWithItsCursors() throws Exception {
		Phone.press("SOFT2");
		Phone.waitForMenu();
		Phone.select(12);
		ItemList map = Phone.waitForScreen(110);
		assertEquals("start and the first challenge", 2, map.items.size());
		assertEquals("focus on the challenge", 1, map.selectedIndex);
		// Twelve screenshots taken 110 ms apart cover about 1.3 s, so the focused node can be
		// caught in both blink phases.
		Phone.sleep(1500);
		int blinkOn = 0, blinkOff = 0;
		boolean start = false;
		for (int shot = 0; shot < 12; shot++) {
			BufferedImage screen = Phone.screen();
			start |= count(screen, 0x40d040) > 0;
			// A shot with at least 144 pixels of this colour in the top 130 rows counts as the off
			// phase. Any other shot counts as on.
			if (count(screen, 0x404040) >= 144) {
				blinkOff++;
			} else {
				blinkOn++;
			}
			Phone.sleep(110);
		}
		assertTrue("the start node is marked", start);
		assertTrue("the focused node blinks", blinkOn > 0 && blinkOff > 0);
		Phone.press("LEFT");
		assertEquals("focus moves left to the start", 0, map.selectedIndex);
		Phone.press("LEFT");
		assertEquals("and wraps to the rightmost node", 1, map.selectedIndex);
		assertEquals("2DOJPTA", game.getPlayerName(0));
		assertTrue("the coins in the header", count(Phone.screen(), 5177344) > 100);
	}

	@Test
	public void c_anOpenStageIsBoughtWhenTheCoinsSuffice() throws Exception {
		// Opens the first two stages by hand and saves them, so the map lists them when it is
		// reopened from the menu.
		byte[] flags = (byte[]) Phone.get(game, "nodeFlags");
		flags[0] = 1;
		flags[1] = 1;
		game.saveProfile();
		Phone.press("SOFT2");
		Phone.waitForMenu();
		Phone.select(12);
		ItemList map = Phone.waitForScreen(110);
		assertEquals("two open stages, the locked ones are not listed", 4, map.items.size());
		assertEquals("Red Canyon", ((Object[]) map.focusedItem.content)[0]);
		Phone.press("LEFT");
		Object[] row = (Object[]) map.focusedItem.content;
		assertEquals("Dust Valley", row[0]);
		// Before the purchase the row shows the price. The same array is checked again after
		// buying, when it holds the description instead.
		assertEquals("Price400金币", row[1]);
		assertEquals(69, map.leftCommand.imageIndices[0]);
		Phone.press("SOFT1");
		// Buying spends 400 of the 1000 coins, and the stage's flag goes from 1 to 3.
		assertEquals(600, coins());
		flags = (byte[]) Phone.get(game, "nodeFlags");
		assertEquals("open and bought", 3, flags[0]);
		assertEquals("- 400 coins", Phone.get(game, "messageText"));
		assertEquals("Gentle dirt hills", row[1]);
		Phone.press("RIGHT");
		assertEquals("Red Canyon", ((Object[]) map.focusedItem.content)[0]);
		Phone.press("SOFT1");
		// With 600 coins, the stage that costs 700 is refused. The coins and its flag stay as they
		// were, and a message says why.
		assertEquals("700 is too much", 600, coins());
		assertEquals(1, flags[1]);
		assertEquals("Not enough coins!", Phone.get(game, "messageText"));
	}

	@Test
	public void d_theShopSellsTricksAndQuads() throws Exception {
		Phone.press("0");
		ItemList shop = Phone.waitForScreen(111);
		assertEquals(1400, shop.focusedItem.linked);
		ItemList tricks = inner(shop);
		assertEquals("all eight tricks are listed", 8, tricks.items.size());
		Phone.sleep(300);
		BufferedImage screen = Phone.screen();
		for (int trick = 0; trick < 3; trick++) {
			// Trick icons are found by colour in the top 320 rows: 0x3060a0, 0x406ca0 and 0x5078a0
			// for tricks 0 to 2.
			assertTrue("the icon of trick " + trick, count(screen, 0x3060a0 + 0x100c00 * trick, 320) > 100);
		}
		assertEquals("15% learned", ((Object[]) ((Widget) tricks.items.elementAt(0)).content)[1]);
		Phone.press("DOWN", "DOWN");
		Phone.press("SOFT1");
		assertEquals(1, TrickGame.trickBought[2]);
		assertEquals(300, coins());
		Phone.press("DOWN", "DOWN");
		Phone.press("SOFT1");
		// Trick 4 is refused while trick 3 is still unowned. Buying trick 3 then spends the last
		// 300 coins.
		assertEquals("basic tricks first", "Buy the four basic tricks first!", Phone.get(game, "messageText"));
		assertEquals(0, TrickGame.trickBought[4]);
		Phone.press("UP");
		Phone.press("SOFT1");
		assertEquals(0, coins());
		Phone.press("DOWN");
		assertEquals("Price: 800 coins", ((Object[]) tricks.focusedItem.content)[1]);
		// Coins are raised by hand so the 800 extra can be bought: 5000 - 800 = 4200.
		GameCanvas.gameEngine.roundBonus = 5000;
		Phone.press("SOFT1");
		assertEquals(4200, coins());
		Phone.press("DOWN");
		assertEquals("the next extra costs more", "Price: 1200 coins", ((Object[]) tricks.focusedItem.content)[1]);
		Phone.press("UP");
		assertNull("no rebuying", shop.leftCommand);

		Phone.press("RIGHT");
		assertEquals(1401, shop.focusedItem.linked);
		Phone.press("DOWN");
		// The second quad costs 1500 (4200 - 1500 = 2700) and is put in use as soon as it is
		// bought.
		Phone.press("SOFT1");
		assertEquals(2700, coins());
		assertEquals("the bought quad is in use", 1, TrickGame.selectedIndex);
		assertEquals("In use +500 a race", ((Object[]) inner(shop).focusedItem.content)[1]);
		Phone.press("UP");
		Phone.press("SOFT1");
		assertEquals("an owned quad is selected again", 0, TrickGame.selectedIndex);
		assertEquals(2700, coins());

		Phone.press("RIGHT");
		assertEquals(1402, shop.focusedItem.linked);
		assertEquals("First flight", ((Object[]) inner(shop).focusedItem.content)[0]);
		Phone.press("RIGHT");
		assertEquals(1403, shop.focusedItem.linked);
		assertEquals("Total earned: 1000", ((Widget) inner(shop).items.elementAt(0)).content);
		Phone.press("RIGHT");
		assertEquals("tabs wrap", 1400, shop.focusedItem.linked);
		Phone.press("LEFT");
		assertEquals(1403, shop.focusedItem.linked);
		Phone.press("LEFT");
		// From this tab SOFT1 opens the briefing. SOFT2 there returns to the very same shop
		// object.
		Phone.press("SOFT1");
		ItemList briefing = Phone.waitForScreen(112);
		assertEquals(1010, briefing.leftCommand.linked);
		Phone.press("SOFT2");
		assertSame(shop, Phone.waitForScreen(111));
		assertFalse(game.saveBlobs[0].length < 2);
	}

	@Test
	public void e_resetProgressAsksFirstAndThenPlayStartsANewCareer() throws Exception {
		Phone.press("SOFT2");
		Phone.waitForScreen(110);
		Phone.press("SOFT2");
		Phone.waitForMenu();
		Phone.select(7);
		ItemList settings = Phone.waitForScreen(7);
		// Row 61 asks for confirmation on screen 17. No keeps the saved career, while Yes clears
		// it, so Play starts again at the rider choice.
		Phone.select(61);
		Phone.waitForScreen(17);
		Phone.press("SOFT2");
		assertSame("No keeps the career", settings, Phone.waitForScreen(7));
		assertTrue(game.saveBlobs[0].length > 1);
		Phone.select(61);
		Phone.waitForScreen(17);
		Phone.press("SOFT1");
		assertSame(settings, Phone.waitForScreen(7));
		Phone.press("SOFT2");
		Phone.waitForMenu();
		Phone.select(12);
		Phone.waitForScreen(121);
	}

	/**
	 * Counts the pixels in the top 130 rows whose colour, with alpha masked off, equals rgb.
	 */
	static int count(BufferedImage image, int rgb) {
		return count(image, rgb, 130);
	}

	static int count(BufferedImage image, int rgb, int height) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < height; y++) {
				if ((image.getRGB(x, y) & 0xffffff) == rgb) {
					n++;
				}
			}
		}
		return n;
	}
}
