/*
 * Races the first challenge of a new career and pauses it in every way offered: the right soft
 * key, the phone showing another screen, and pauseApp. The tests run in name order on shared
 * state, most of them starting on pause menu screen 9. They check that the race stands still and
 * the sound stops, and that continue, restart and quit act on the right race and career.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pausing a race and what the pause menu offers; the phone hiding or pausing the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	static TrickGame game;

	@BeforeClass
	public static void raceTheFirstChallenge() throws Exception {
		game = Phone.startToMenu();
		Phone.newCareer();
		Phone.press("SOFT1");
		startAtTheHintPage();
	}

	/**
	 * Starts the race and waits 2.5 s before the tests press any keys.
	 */
	static void startAtTheHintPage() {
		Phone.startRace();
		Phone.sleep(2500);
	}

	static ItemList pauseMenu() {
		return Phone.waitForScreen(9);
	}

	@Test
	public void a_theRightSoftKeyPausesTheRaceAndShowsThePauseMenu() {
		Phone.press("SOFT2");
		ItemList pause = pauseMenu();
		assertSame(game.optionsScreen, pause);
		int[] rows = new int[pause.items.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((Widget) pause.items.elementAt(i)).linked;
		}
		// Continue, Restart race, Settings, Help, Quit.
		assertArrayEquals(new int[] {16, 17, 7, 1020, 5}, rows);
		assertEquals("sound stops", -1, SoundManager.loopSoundId);
		// The player's position is sampled 500 ms apart and must not change while paused.
		int x = GameCanvas.gameEngine.player.posX;
		Phone.sleep(500);
		assertEquals("the race stands still", x, GameCanvas.gameEngine.player.posX);
	}

	@Test
	public void b_settingsDuringARaceHaveOnlyTheSoundRow() {
		Phone.select(7);
		ItemList settings = Phone.waitForScreen(7);
		assertEquals(1, settings.items.size());
		assertEquals(8, ((Widget) settings.items.elementAt(0)).linked);
		Phone.press("SOFT2");
		pauseMenu();
	}

	@Test
	public void c_helpDuringARaceGoesBackToThePauseMenu() {
		Phone.select(1020);
		Phone.waitForScreen(123);
		Phone.press("SELECT");
		Phone.waitForScreen(2);
		Phone.press("SOFT2");
		Phone.waitForScreen(123);
		Phone.press("SOFT2");
		pauseMenu();
	}

	@Test
	public void d_continueGoesOnFromWhereTheRaceStopped() {
		final GameScreen race = GameCanvas.gameEngine;
		int x = race.player.posX;
		Phone.select(16);
		// Continue returns GameCanvas to state 1, the racing state.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.instance.state == 1;
			}
		}, 5000);
		Phone.sleep(700);
		assertSame(race, GameCanvas.gameEngine);
		// Progress of under 200 pixels in 700 ms shows the race went on from the stored position.
		assertTrue("on from where it stopped", race.player.posX > x && race.player.posX < x + 200);
		assertEquals("the race track plays", 1, SoundManager.loopSoundId);
	}

	@Test
	public void e_thePhoneHidingTheGamePausesItAndThePauseMenuIsThereAfter() {
		// Showing a Form hides the game canvas. When the game is resumed, the pause menu appears
		// instead of the race.
		DeviceManager.getDisplay().setCurrent(new Form("Incoming call"));
		Phone.sleep(1000);
		int x = GameCanvas.gameEngine.player.posX;
		Phone.sleep(500);
		assertEquals("paused while hidden", x, GameCanvas.gameEngine.player.posX);
		DeviceManager.resume();
		assertSame(game.optionsScreen, pauseMenu());
		assertFalse("not racing", GameCanvas.instance.state == 1);
	}

	@Test
	public void f_restartAsksAndStartsTheSameLevelAgainFromItsHintPage() {
		Phone.select(17);
		Phone.waitForScreen(126);
		Phone.press("SOFT2");
		pauseMenu();
		GameScreen old = GameCanvas.gameEngine;
		Phone.select(17);
		Phone.waitForScreen(126);
		Phone.press("SOFT1");
		Phone.waitForScreen(8);
		// Restart creates a new GameScreen and sets frameCount back to 0, which LoaderThread uses
		// as the level number to load.
		assertEquals(0, GameCanvas.frameCount);
		assertFalse(old == GameCanvas.gameEngine);
		startAtTheHintPage();
	}

	@Test
	public void g_quitAsksThenFreesTheRaceAndSavesTheCareer() throws Exception {
		GameScreen race = GameCanvas.gameEngine;
		// Sets a recognisable coin value so that loadProfile can prove the quit saved it.
		race.roundBonus = 4444;
		Phone.press("SOFT2");
		pauseMenu();
		Phone.select(5);
		Phone.waitForScreen(6);
		Phone.press("SOFT2");
		pauseMenu();
		Phone.select(5);
		Phone.waitForScreen(6);
		Phone.press("SOFT1");
		Phone.waitForScreen(6612);
		Phone.waitForMenu();
		// After the confirmation and screen 6612, the old race has dropped its course and racers.
		assertNull("the race is freed", race.course);
		assertNull(race.racers);
		game.loadProfile();
		assertEquals("the career was saved", 4444, GameCanvas.gameEngine.roundBonus);
	}

	@Test
	public void h_onTheMenusTheTrackComesBackASecondAfterTheGameIsShownAgain() {
		DeviceManager.getDisplay().setCurrent(new Form("Incoming call"));
		Phone.sleep(1000);
		// On the menus the track is sound 0. It stops while the game is hidden and must come back
		// within three seconds of resume.
		assertEquals("hidden, the track stops", -1, SoundManager.loopSoundId);
		DeviceManager.resume();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return SoundManager.loopSoundId == 0;
			}
		}, 3000);
	}

	@Test
	public void i_quittingAQuickRaceSavesNothing() throws Exception {
		// Keeps a copy of the saved career, because quitting a quick race must leave the blob
		// unchanged byte for byte.
		byte[] career = game.saveBlobs[0].clone();
		Phone.select(1011);
		startAtTheHintPage();
		GameCanvas.gameEngine.roundBonus = 5555;
		Phone.press("SOFT2");
		pauseMenu();
		Phone.select(5);
		Phone.waitForScreen(6);
		Phone.press("SOFT1");
		Phone.waitForMenu();
		assertArrayEquals(career, game.saveBlobs[0]);
	}

	@Test
	public void j_thePhonePausingTheMidletPausesTheRaceNotTheNextOneStartedOnTheMenus() throws Exception {
		MIDletAccess phone = MIDletBridge.getMIDletAccess();
		// A pauseApp on the menus must not carry over, so the quick race started afterwards still
		// reaches state 1.
		phone.pauseApp();
		phone.startApp();
		Phone.select(1011);
		startAtTheHintPage();
		assertEquals("a pause on the menus is not kept for the race", 1, GameCanvas.instance.state);
		// A pauseApp during the race shows the pause menu, and the race stands still until
		// Continue is chosen.
		phone.pauseApp();
		assertSame(game.optionsScreen, pauseMenu());
		phone.startApp();
		int x = GameCanvas.gameEngine.player.posX;
		Phone.sleep(500);
		assertEquals("the race stands still", x, GameCanvas.gameEngine.player.posX);
		Phone.select(16);
		Phone.sleep(1000);
		assertTrue("on from where it stopped", GameCanvas.gameEngine.player.posX > x);
	}
}
