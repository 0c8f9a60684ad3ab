/*
 * Checks the career profile against the game's own save and load code and the unlock bookkeeping
 * that setStateReady runs after a race. One phone is started for the class, and before each test
 * the first save blob is cleared and the profile reloaded, so each test starts from the new-career
 * values, such as the round bonus of 1000, that the sums below build on. The helpers reach private
 * fields through Phone.get and Phone.set. The race helper writes the engine's result fields before
 * setStateReady reads them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The career profile's rules: its saved form and the unlocking after each race. */
public class ProfileTest {

	static TrickGame game;

	@BeforeClass
	public static void startPhone() throws Exception {
		// Started once for the class, so the tests share this game and every static field it
		// keeps.
		game = Phone.startToMenu();
	}

	@Before
	public void newProfile() throws Exception {
		// With slot 0 empty, loadProfile falls back to a new career, which is why later sums start
		// at 1000 coins.
		game.saveBlobs[0] = null;
		game.loadProfile();
	}

	static byte[] flags() throws Exception {
		// nodeFlags belongs to the game object, so it is read from the instance. The array
		// returned is the game's own, so tests can write into it as well as read it.
		return (byte[]) Phone.get(game, "nodeFlags");
	}

	static int[][] states() throws Exception {
		// A Class owner makes Phone.get read the static field with a null owner. The returned
		// array is the live table, so assignments to its rows change the game's state.
		return (int[][]) Phone.get(TrickGame.class, "nodeStates");
	}

	@Test
	public void theSavedProfileReadsBackAndAShortOrCorruptOneGivesANewCareer() throws Exception {
		// Puts one distinct value into each part of the profile the test checks: engine scores,
		// the trick arrays, the selected index, a node flag and the private character index.
		GameScreen engine = GameCanvas.gameEngine;
		engine.roundBonus = 4321;
		engine.bestScore = 777;
		engine.bestRacers = new short[] {3, 5};
		TrickGame.trickBought[6] = 1;
		TrickGame.trickStage[6] = 4;
		TrickGame.selectedIndex = 2;
		flags()[3] = 3;
		Phone.set(TrickGame.class, "characterIndex", (byte) 5);
		game.saveProfile();
		// Kept to build a truncated copy from later.
		byte[] saved = game.saveBlobs[0];

		// Some values are changed so that loadProfile must restore them from the blob. bestScore
		// and trickStage are left as they are, so their asserts only show that they survive.
		engine.roundBonus = 0;
		engine.bestRacers = null;
		TrickGame.trickBought[6] = 0;
		TrickGame.selectedIndex = 0;
		Phone.set(TrickGame.class, "characterIndex", (byte) 0);
		game.loadProfile();
		assertEquals(4321, engine.roundBonus);
		assertEquals(777, engine.bestScore);
		assertArrayEquals(new short[] {3, 5}, engine.bestRacers);
		assertEquals(1, TrickGame.trickBought[6]);
		assertEquals(4, TrickGame.trickStage[6]);
		assertEquals(2, TrickGame.selectedIndex);
		assertEquals(3, flags()[3]);
		// Phone.get returns a boxed Byte, so the expected value is cast to byte for the two
		// objects to be equal.
		assertEquals((byte) 5, Phone.get(TrickGame.class, "characterIndex"));

		// A one-byte blob is too short for a profile, so the load resets to the new career: 1000
		// coins and cleared node flags.
		game.saveBlobs[0] = new byte[] {7};
		game.loadProfile();
		assertEquals("a short blob gives a new career", 1000, engine.roundBonus);
		assertEquals(0, flags()[3]);

		// This copy keeps the start of a real save and loses only its last five bytes. roundBonus
		// is set to 1 first, so reading 1000 afterwards shows the reset happened.
		byte[] cut = new byte[saved.length - 5];
		System.arraycopy(saved, 0, cut, 0, cut.length);
		game.saveBlobs[0] = cut;
		engine.roundBonus = 1;
		game.loadProfile();
		assertEquals("so does a corrupt one", 1000, engine.roundBonus);
		assertNull(engine.bestRacers);
		// A new career owns the first two tricks only.
		assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0, 0}, TrickGame.trickBought);
	}

	/**
	 * Fakes the end of a race. The bonus flag, the place and a score of 100 go into the engine,
	 * and the node goes into both the current and the selected node. setStateReady(won) then runs
	 * the game's after-race bookkeeping.
	 */
	static void race(boolean bonus, int node, int place, boolean won) throws Exception {
		GameCanvas.gameEngine.hasBonus = bonus;
		GameCanvas.gameEngine.rankPlace = place;
		GameCanvas.gameEngine.totalScore = 100;
		Phone.set(TrickGame.class, "currentNode", node);
		Phone.set(TrickGame.class, "selectedNode", node);
		game.setStateReady(won);
	}

	@Test
	public void eachWonRaceUnlocksTheNextAsTheChainGoes() throws Exception {
		// A lost race with a bonus puts 4 in the node's second state and sets no flag. Only the
		// score is paid, so the coins go from 1000 to 1100.
		race(true, 0, 1, false);
		assertEquals("a lost challenge is only marked raced", 4, states()[0][1]);
		assertEquals(0, flags()[0]);
		assertEquals(1000 + 100, GameCanvas.gameEngine.roundBonus);

		// Won with the bonus: bit 2 joins the 4, and the coins grow by the score plus the 300
		// bonus, 1100 + 100 + 300 = 1500.
		race(true, 0, 1, true);
		assertEquals(4 | 2, states()[0][1]);
		assertEquals("the first challenge opens the first stage", 1, flags()[0]);
		assertEquals("its bonus is paid", 1100 + 100 + 300, GameCanvas.gameEngine.roundBonus);

		// Bit 2 is set by hand before the stage race. Second place without a bonus then adds bits
		// 8 and 4 and pays 100 plus a reward of 400, so the coins go from 1500 to 2000.
		flags()[0] |= 2;
		race(false, 0, 2, true);
		assertEquals(2 | 1 | 8 | 4, flags()[0]);
		assertEquals("the first stage unlocks the second challenge", 1, states()[1][0]);
		assertEquals(2, Phone.get(TrickGame.class, "nodeStateCount"));
		assertEquals("second place pays its reward", 1500 + 100 + 400, GameCanvas.gameEngine.roundBonus);

		race(true, 1, 1, true);
		assertEquals("the second challenge opens the second stage", 1, flags()[1]);
		assertEquals(2, states()[2][0]);

		// Winning the second stage alone leaves the count at 3. Only after node 2's challenge is
		// won does the same stage win raise the count to 4 and add node 3, with flag 2 set and
		// flag 4 still clear.
		race(false, 1, 1, true);
		assertEquals("the second stage needs the third challenge won", 3, Phone.get(TrickGame.class, "nodeStateCount"));
		assertEquals(0, flags()[2]);
		race(true, 2, 1, true);
		race(false, 1, 1, true);
		assertEquals(4, Phone.get(TrickGame.class, "nodeStateCount"));
		assertEquals(3, states()[3][0]);
		assertTrue(flags()[2] != 0);
		assertFalse(flags()[4] != 0);
	}

	@Test
	public void winningTheRaceThatReachesTheFinalStageOpensTheFinalChallenge() throws Exception {
		// Fills the node table by hand: each node 0 to 7 holds its own number and 7, except node
		// 4, which holds -1 twice. With the count at 8 and finalStageReached set, the win on node
		// 7 is the race that reaches the final stage.
		for (int node = 0; node < 8; node++) {
			states()[node] = node == 4 ? new int[] {-1, -1} : new int[] {node, 7};
		}
		Phone.set(TrickGame.class, "nodeStateCount", 8);
		GameCanvas.gameEngine.finalStageReached = true;
		race(false, 7, 1, true);
		// Builds the results screen for this race directly instead of racing to it.
		ItemList results = game.createScreen(130, game.mainMenuScreen);
		// Handling the left command, which issues 1025, moves the game to the briefing screen 112
		// and appends node 8, taking the count from 8 to 9.
		assertEquals("no shopping offer first", 1025, results.leftCommand.linked);
		game.handleCommand(results.leftCommand, results);
		assertEquals(112, Phone.current().extraHeight);
		assertEquals(8, states()[8][0]);
		assertEquals(9, Phone.get(TrickGame.class, "nodeStateCount"));
		// finalStageUnlocked is static and the phone is shared, so it is cleared for any test that
		// runs after this one.
		GameCanvas.finalStageUnlocked = false;
	}
}
