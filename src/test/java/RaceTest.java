/*
 * Races the first career challenge with real key presses, then a bought stage that is lost and
 * retried. Each test picks up where the one before left the phone: the method names carry a letter
 * prefix and the class is sorted by name, so a to h run in that order and none of them works
 * alone. Pilot and hit send the game's key codes, which the assertions show as -1 up, -2 down, -3
 * left braking, -4 right speeding up and -5 fire boosting. The tests then read the engine's fields
 * and the rendered screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first challenge raced from its briefing, then a bought stage lost and retried. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

	static TrickGame game;

	@BeforeClass
	public static void newCareer() throws Exception {
		game = Phone.startToMenu();
		Phone.newCareer();
	}

	static GameScreen race() {
		return GameCanvas.gameEngine;
	}

	@Test
	public void a_theHintPageComesFirstThenTheCountdownAndTheRivalsStartOneByOne() throws Exception {
		// SOFT1 on the first briefing opens the race's hint page, screen 8.
		Phone.press("SOFT1");
		ItemList hint = Phone.waitForScreen(8);
		assertNotNull("the hint picture", ((Widget) hint.items.elementAt(0)).content);
		assertTrue(((Widget) hint.items.elementAt(0)).content instanceof Image);
		assertEquals("Right speeds up, left brakes.", ((Widget) hint.items.elementAt(1)).content);
		// backRequested turns true once the race has loaded, and only then does SELECT start it.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return race().backRequested;
			}
		}, 10000);
		Phone.press("SELECT");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.instance.state == 1;
			}
		}, 5000);
		assertTrue(race().countdownSprite.visible);
		int startAnim = race().countdownSprite.currentAnim;
		StringBuilder order = new StringBuilder();
		// Slots 0 and 1 are the two rivals, counted as started once their targetSpeed is above 0.
		// Slot 2 is the player, started when startDelay reaches -1. The 5 ms poll records the
		// start order and notes any change of the countdown animation along the way.
		boolean[] started = new boolean[3];
		boolean signalChanged = false;
		while (order.length() < 3) {
			for (int i = 0; i < 2; i++) {
				if (!started[i] && race().racers[i].targetSpeed > 0) {
					started[i] = true;
					order.append(i);
				}
			}
			if (!started[2] && race().startDelay == -1) {
				started[2] = true;
				order.append('P');
			}
			signalChanged |= race().countdownSprite.currentAnim != startAnim;
			Phone.sleep(5);
		}
		assertEquals("the rivals from the front, the player last", "10P", order.toString());
		BufferedImage screen = Phone.screen();
		// Pixels are read from the 240 by 320 screen. y 250 lies in the ground, and at y 205 the
		// verge's colour must match at the middle and at the left edge.
		assertFalse("the plain start sector has the ground's colour", (screen.getRGB(5, 250) & 0xffffff) == 0);
		assertEquals("and its grass verge", screen.getRGB(120, 205), screen.getRGB(5, 205));
		assertTrue("the start signal changed", signalChanged);
		// There are two rivals, so racerCount plus the player makes three cars.
		assertEquals("the player starts at the back", 3, GameCanvas.gameEngine.racerCount + 1);
	}

	@Test
	public void b_passingTheRivalMovesThePlaceUp() throws Exception {
		final GameScreen g = race();
		long end = System.currentTimeMillis() + 60000;
		while (g.player.posX < g.opponent.posX + 30 && System.currentTimeMillis() < end) {
			Pilot.step(false, 0, true);
		}
		Pilot.key(0);
		Phone.sleep(200);
		// The expected frame follows from the rival's order. For example, with racerCount 2 and
		// the rival's order 1, the frame must be 0.
		assertEquals("first place, ahead of the last rival", g.racerCount - g.opponent.order - 1, g.placeSprite.frame);
	}

	@Test
	public void c_atTheJumpOnlyOwnedTricksAreOfferedAndALandedComboScores() throws Exception {
		final GameScreen g = race();
		long end = System.currentTimeMillis() + 60000;
		// Drives with no trick key until the jump offers its trick choice, or a minute passes.
		while (!(Boolean) Pilot.field("choosingTrick") && System.currentTimeMillis() < end) {
			Pilot.step(false, 0, true);
		}
		// Slot 0, the up choice, holds trick 0. The -1 in slots 2 and 3 marks tricks the new
		// career does not own.
		short[] choices = (short[]) Pilot.field("trickChoices");
		assertEquals("up offers Superman, owned", 0, choices[0]);
		assertEquals("Heel Clicker is not owned", -1, choices[2]);
		assertEquals(-1, choices[3]);
		// The loop notes whether game state 6, taken by the assertion as the landed-trick
		// snapshot, appears before the race is back in state 1.
		game.gridWidth = 256;
		game.gridHeight = 256;
		boolean snapshot = false;
		while (GameScreen.gameState != 1 && System.currentTimeMillis() < end) {
			// -1 is the up key, so Pilot picks the up trick while none is selected, and it keeps
			// balancing.
			Pilot.step(false, -1, true);
			snapshot |= GameScreen.gameState == 6;
		}
		assertTrue("a landed trick was caught on camera", snapshot);
		byte count = (Byte) Pilot.field("trickCount");
		assertTrue("a trick landed", count >= 1);
		short[] points = (short[]) Pilot.field("trickPoints");
		int sum = 0;
		for (short p : points) {
			sum += p;
		}
		// The expected combo is the sum of every trickPoints slot times trickCount; for example
		// 100 and 120 with two tricks give 440.
		assertEquals("the combo is the sum times the tricks", sum * count, g.totalScore);
	}

	@Test
	public void d_theFinishShowsTheResultsAndTheWonChallengePaysAndOpensTheFirstStage() throws Exception {
		// The coins before the finish must grow by more than the 300 bonus, because the trick
		// score is paid too.
		int coins = race().roundBonus;
		Pilot.raceTo(130, false, -1, true);
		ItemList results = Phone.current();
		// Each results row is a Widget whose content is a label Widget and a value Widget. Row 1
		// is the place, and rows 3 to 5 are the trick score, the bonus and the total.
		Object[] place = (Object[]) ((Widget) results.items.elementAt(1)).content;
		assertEquals("Place", ((Widget) place[0]).content);
		int rank = race().rankPlace;
		// The place names start at index 16 of uiStrings, so place 1 reads entry 16.
		assertEquals(TrickGame.uiStrings[15 + rank], ((Widget) place[1]).content);
		Object[] score = (Object[]) ((Widget) results.items.elementAt(3)).content;
		Object[] bonus = (Object[]) ((Widget) results.items.elementAt(4)).content;
		Object[] total = (Object[]) ((Widget) results.items.elementAt(5)).content;
		int tricks = Integer.parseInt((String) ((Widget) score[1]).content);
		assertTrue("the tricks scored", tricks > 0);
		assertEquals("the challenge's bonus", "300", ((Widget) bonus[1]).content);
		assertEquals(Integer.toString(tricks + 300), ((Widget) total[1]).content);
		assertTrue(race().roundBonus > coins + 300);
		assertEquals("the first stage is open", 1, ((byte[]) Phone.get(game, "nodeFlags"))[0]);
		// After the left command's first image index is checked, SOFT1 leads to screen 135 and
		// SOFT2 from there to the map, screen 110.
		assertEquals(6, results.leftCommand.imageIndices[0]);
		Phone.press("SOFT1");
		Phone.waitForScreen(135);
		Phone.press("SOFT2");
		Phone.waitForScreen(110);
	}

	@Test
	public void e_aBoughtStageStartsFromItsHintPages() throws Exception {
		ItemList map = Phone.current();
		// The focused map row is the first stage, and the first element of its content is the
		// stage's name.
		assertEquals("Dust Valley", ((Object[]) map.focusedItem.content)[0]);
		// The first SOFT1 adds bit 2 to the won challenge's 1, making 3. The second opens the hint
		// page.
		Phone.press("SOFT1");
		assertEquals(3, ((byte[]) Phone.get(game, "nodeFlags"))[0]);
		Phone.press("SOFT1");
		Phone.waitForScreen(8);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return race().backRequested;
			}
		}, 10000);
		Phone.press("SELECT");
		// This stage shows a second page, 6611, after the hint. SELECT on it starts the race,
		// which counts as running once the player's start delay reaches -1.
		Phone.waitForScreen(6611);
		Phone.press("SELECT");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.instance.state == 1 && race().startDelay == -1;
			}
		}, 10000);
	}

	@Test
	public void f_theRampThrowsTheCarUpAndTheBarrierCrashesIt() throws Exception {
		// Holds lane 73 until flag 0x40 is set, then lane 38 until 0x80 is set; the messages name
		// these airborne and crash.
		assertTrue("airborne off the ramp", hit(73, 0x40));
		Phone.sleep(1000);
		assertTrue("crash", hit(38, 0x80));
		Phone.sleep(1000);
	}

	@Test
	public void g_theKeysSteerSpeedUpBrakeAndBoost() throws Exception {
		final GameScreen g = race();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Waits until neither the 0x40 nor the 0x80 flag from the test before is still
				// set, so the steering checks start from plain driving.
				return (g.player.flags & 0xc0) == 0;
			}
		}, 5000);
		int y = g.player.posY;
		Pilot.key(-2);
		Phone.sleep(500);
		assertTrue("down steers down", g.player.posY > y + 5);
		Pilot.key(-1);
		Phone.sleep(3000);
		// Three seconds of holding up must not take posY above -10.
		assertTrue("the top wall holds the car on the track", g.player.posY >= -10);
		Pilot.key(-2);
		Phone.sleep(800);
		Pilot.key(0);
		Phone.sleep(300);
		Pilot.key(-4);
		Phone.sleep(300);
		// The target speed is read 300 ms after each press: 1500 with right held and 500 with left
		// held.
		assertEquals("right speeds up", 1500, g.player.targetSpeed);
		Pilot.key(-3);
		Phone.sleep(300);
		assertEquals("left brakes", 500, g.player.targetSpeed);
		Pilot.key(0);
		// speedValue is the energy that fire spends, so five short taps of 100 ms must lower it.
		int energy = g.speedValue;
		for (int i = 0; i < 5; i++) {
			Pilot.key(-5);
			Phone.sleep(100);
			Pilot.key(0);
			Phone.sleep(40);
		}
		assertTrue("fire boosts while energy lasts", g.speedValue < energy);
	}

	/** Keeps the car's lane at y until the flags show the obstacle's effect. */
	static boolean hit(int y, int flag) {
		GameScreen g = race();
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if ((g.player.flags & flag) != 0) {
				Pilot.key(0);
				return true;
			}
			// A band of 3 on each side of y keeps the key from flipping between up and down. The
			// key is released as soon as the flag shows.
			Pilot.key(g.player.posY < y - 3 ? -2 : g.player.posY > y + 3 ? -1 : 0);
			Phone.sleep(20);
		}
		return false;
	}

	@Test
	public void h_aLostStageOffersRetryWhichStartsItAgain() throws Exception {
		// Races to the results with balancing off. The check counts animation 37 as the fall that
		// an unbalanced trick ends in.
		long end = System.currentTimeMillis() + 120000;
		boolean fell = false;
		while (Phone.current() == null || Phone.current().extraHeight != 130) {
			assertTrue(System.currentTimeMillis() < end);
			// Pilot brakes while Level.exitRequested is false. On course 0 it also brakes before
			// the camera follows, while the player is less than 100 past the rival, so the player
			// does not finish first.
			Pilot.step(!Level.exitRequested || Pilot.racing() && race().courseIndex == 0 && !race().cameraFollowing
					&& race().player.posX < race().opponent.posX + 100, -1, false);
			fell |= Pilot.racing() && race().player.currentAnim == 37;
		}
		Pilot.key(0);
		assertTrue("a trick not balanced ends in a fall", fell);
		assertFalse("not first", race().rankPlace == 1);
		ItemList results = Phone.current();
		// Command 17 is Retry. SOFT1 leads to screen 126, and a second SOFT1 leads back to the
		// hint page, where frameCount still 1 shows it is the same stage.
		assertEquals("Retry", 17, results.leftCommand.linked);
		Phone.press("SOFT1");
		Phone.waitForScreen(126);
		Phone.press("SOFT1");
		assertSame(Phone.waitForScreen(8), Phone.current());
		assertEquals("the same stage", 1, GameCanvas.frameCount);
	}
}
