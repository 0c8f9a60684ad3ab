/*
 * Plays a quick race from a new career and checks that it leaves the saved career bytes and the
 * stage's trick stats as they were. The career is made and saved first and its blob copied. Pilot
 * then drives the race until the game is back on the main menu with run state 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest {

	@Test
	public void aQuickRaceLeavesTheCareerUntouchedAndEndsOnTheMainMenu() throws Exception {
		TrickGame game = Phone.startToMenu();
		Phone.newCareer();
		assertEquals("an empty name becomes the default", "RACER1", game.getPlayerName(0));
		Phone.press("SOFT2");
		Phone.waitForMenu();
		byte[] career = game.saveBlobs[0].clone();

		Phone.select(1011);
		Phone.waitForScreen(8);
		assertEquals("a regular stage", 1, GameCanvas.frameCount % 2);
		assertTrue(game.noStats);
		Phone.startRace();
		long end = System.currentTimeMillis() + 150000;
		while (GameCanvas.instance.state == 1 || GameCanvas.instance.runState != 3
				|| Phone.current() != game.mainMenuScreen) {
			assertTrue("the race ends", System.currentTimeMillis() < end);
			Pilot.step(false, -1, true);
		}
		Pilot.key(0);
		assertArrayEquals("the career is as it was", career, game.saveBlobs[0]);
		game.loadProfile();
		assertEquals(1000, GameCanvas.gameEngine.roundBonus);
		// frameCount holds the raced stage here, so the time in that stage's stats row must still
		// be 0.
		assertEquals(0, ((int[][]) Phone.get(TrickGame.class, "trickStats"))[GameCanvas.frameCount][0]);
	}
}
