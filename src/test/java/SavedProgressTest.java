/*
 * Runs two phases in separate phones that share one temporary home directory, so the second phase
 * sees only what the first wrote to storage. playACareer picks a character and a name through key
 * presses and reaches screen 112. It then sets scores, a bought trick, node flags and states, and
 * a trick stat, and saves both profile and game. findItAgain restarts, opens the same menu entry
 * and checks that each value came back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SavedProgressTest {

	@Test
	public void theCareerIsAllThereAfterARestart() throws Exception {
		// A fresh directory means no record from an earlier run can satisfy the checks.
		File home = Files.createTempDirectory("phone").toFile();
		Phone.runInOwnPhone(home, "SavedProgressTest", "playACareer");
		Phone.runInOwnPhone(home, "SavedProgressTest", "findItAgain");
	}

	public static void playACareer() throws Exception {
		TrickGame game = Phone.startToMenu();
		Phone.select(12);
		Phone.waitForScreen(121);
		// findItAgain expects these presses to end up as character index 1 and player name "AJ".
		Phone.press("RIGHT", "SOFT1");
		Phone.waitForScreen(120);
		Phone.press("2", "5", "SOFT1");
		Phone.waitForScreen(122);
		Phone.press("SOFT1");
		Phone.waitForScreen(112);
		// What a few races and purchases would have given.
		GameCanvas.gameEngine.roundBonus = 2345;
		GameCanvas.gameEngine.bestScore = 640;
		GameCanvas.gameEngine.bestRacers = new short[] {1, 0};
		// The expected array later also has entries 0 and 1 set, which this method does not write,
		// so those come from the game itself.
		TrickGame.trickBought[3] = 1;
		TrickGame.selectedIndex = 0;
		((byte[]) Phone.get(game, "nodeFlags"))[0] = 3;
		// Read reflectively because the field is not visible, and row 1 plus a count of 2 are set
		// together so both states are counted.
		int[][] states = (int[][]) Phone.get(TrickGame.class, "nodeStates");
		states[1] = new int[] {1, 0};
		Phone.set(TrickGame.class, "nodeStateCount", 2);
		// The second phase looks for 900 in the row of trickStats indexed by
		// GameCanvas.frameCount.
		game.recordTrickStat(900, 2);
		// Both save calls are made, and the second phase checks values that each of them stores.
		game.saveProfile();
		game.saveGame();
	}

	public static void findItAgain() throws Exception {
		TrickGame game = Phone.startToMenu();
		Phone.select(12);
		ItemList map = Phone.waitForScreen(110);
		assertEquals("start, the first stage and the second challenge", 3, map.items.size());
		assertEquals("AJ", game.getPlayerName(0));
		assertEquals(1, ((Byte) Phone.get(TrickGame.class, "characterIndex")).intValue());
		assertEquals(2345, GameCanvas.gameEngine.roundBonus);
		assertEquals(640, GameCanvas.gameEngine.bestScore);
		assertArrayEquals(new short[] {1, 0}, GameCanvas.gameEngine.bestRacers);
		assertArrayEquals(new byte[] {1, 1, 0, 1, 0, 0, 0, 0}, TrickGame.trickBought);
		assertEquals(3, ((byte[]) Phone.get(game, "nodeFlags"))[0]);
		int[][] stats = (int[][]) Phone.get(TrickGame.class, "trickStats");
		assertEquals(900, stats[GameCanvas.frameCount][0]);
	}
}
