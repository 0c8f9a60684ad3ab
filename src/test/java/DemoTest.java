/*
 * Runs the game with the demo properties set. The main menu has no quick race row, and shop
 * purchases only show a DEMO message. Exit goes through a demo end screen that hands DemoURL to
 * the phone before the MIDlet is destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The demo flavour, as the app properties DemoMode and DemoURL give it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

	static TrickGame game;

	@BeforeClass
	public static void startTheDemo() throws Exception {
		game = Phone.startToMenu("DemoMode: on", "DemoURL: http://localhost/full-game");
	}

	@Test
	public void a_theMenuHasNoQuickRaceAndTheShopSellsNothing() throws Exception {
		ItemList menu = Phone.current();
		for (Object row : menu.items) {
			assertFalse("no quick race", ((Widget) row).linked == 1011);
		}
		Phone.newCareer();
		Phone.press("SOFT2");
		Phone.waitForMenu();
		((byte[]) Phone.get(TrickGame.class, "upgradeBought"))[1] = 1;
		game.saveProfile();
		Phone.select(12);
		Phone.waitForScreen(110);
		Phone.press("0");
		Phone.waitForScreen(111);
		Phone.press("DOWN", "DOWN", "SOFT1");
		assertEquals("DEMO", Phone.get(game, "messageText"));
		assertEquals("no trick bought", 0, TrickGame.trickBought[2]);
		assertEquals(1000, GameCanvas.gameEngine.roundBonus);
		// Cleared so that the next DEMO message can only come from the quad purchase.
		Phone.set(game, "messageText", "");
		Phone.press("RIGHT", "DOWN", "DOWN", "SOFT1");
		assertEquals("DEMO", Phone.get(game, "messageText"));
		assertEquals("no quad bought", 0, ((byte[]) Phone.get(TrickGame.class, "upgradeBought"))[2]);
		Phone.press("UP", "SOFT1");
		assertEquals("an owned quad is still selected", 1, TrickGame.selectedIndex);
		Phone.press("SOFT2");
		Phone.waitForScreen(110);
		Phone.press("SOFT2");
		Phone.waitForMenu();
	}

	@Test
	public void b_exitLeadsToTheDemoEndWhichHandsTheUrlToThePhone() {
		Phone.select(79);
		Phone.waitForScreen(15);
		Phone.press("SOFT1");
		Phone.waitForScreen(21);
		Phone.press("SOFT1");
		// Waits up to five seconds for destruction. Exactly one request must have reached the
		// phone, and it must be the DemoURL.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.destroyed;
			}
		}, 5000);
		assertEquals("http://localhost/full-game", Phone.requests.get(0));
		assertTrue(Phone.requests.size() == 1);
	}
}
