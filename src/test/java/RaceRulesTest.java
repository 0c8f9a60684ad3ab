/*
 * Calls the race engine's private end-of-race and scoring methods by reflection with hand-set
 * inputs, then reads what they leave behind: the win flag, the combo score, the place and the
 * stats. One phone is started and a profile loaded for the class. won() writes level, place,
 * bonus, challenge and landing into the shared engine before endGame. finish() builds a separate
 * GameScreen, loads it on the test thread by calling LoaderThread.run directly, and runs one
 * update with the race marked finished.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a race ends by: who wins, what a trick combo scores, the places, the best time. */
public class RaceRulesTest {

	static TrickGame game;

	@BeforeClass
	public static void startPhone() throws Exception {
		game = Phone.startToMenu();
		game.loadProfile();
	}

	/**
	 * Takes the first declared method with that name, whatever its parameters, so the arguments
	 * must fit that one method. Only the target's own class is searched.
	 */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * A bonusType of -1 means no bonus and a challengeScore of -1 means no challenge. The goal is
	 * fixed at 3, so a score of 3 meets it and 2 does not. The landed flag goes into the private
	 * qualified field.
	 */
	static boolean won(int level, int place, int bonusType, boolean landed, int challengeScore) throws Exception {
		GameScreen race = GameCanvas.gameEngine;
		GameCanvas.frameCount = level;
		race.rankPlace = place;
		race.hasBonus = bonusType >= 0;
		race.bonusType = (byte) bonusType;
		race.challengeMode = challengeScore >= 0 ? 1 : 0;
		race.challengeScore = challengeScore;
		race.challengeGoal = 3;
		set(race, "qualified", landed);
		call(race, "endGame", true);
		return (Boolean) Phone.get(game, "isWinScreen");
	}

	@Test
	public void earlyStagesNeedFirstPlaceLaterOnesTheTopThreeAndChallengesTheirOwnGoal() throws Exception {
		assertTrue(won(1, 1, -1, false, -1));
		assertFalse("second is not enough early on", won(5, 2, -1, false, -1));
		assertTrue("third is enough from level 6", won(7, 3, -1, false, -1));
		assertFalse(won(15, 4, -1, false, -1));
		// With bonus type 4, third place with a landed trick wins while first place without one
		// loses, so the landing counts for more than the place.
		assertTrue("bonus type 4 wants a landed trick", won(0, 3, 4, true, -1));
		assertFalse("first place alone is not enough there", won(0, 1, 4, false, -1));
		// In challenge mode, third place wins with a score of 3 that equals the goal, and first
		// place loses with 2.
		assertTrue("a trick show wants its goal", won(4, 3, 0, false, 3));
		assertFalse(won(4, 1, 0, true, 2));
	}

	@Test
	public void aComboScoresTheSumOfItsTricksTimesTheLandedOnesAndACrashZero() throws Exception {
		// The points hold 100 and 120 with zero slots between them. trickCount is 3, yet
		// computeScore returns 2 landed, and the score is the sum 220 times 2, which gives 440.
		GameScreen race = GameCanvas.gameEngine;
		set(race, "trickPoints", new short[] {100, 0, 120, 0});
		set(race, "trickCount", (byte) 3);
		GameScreen.restarting = false;
		assertEquals("two landed", 2, call(race, "computeScore"));
		assertEquals(440, Phone.get(race, "trickScore"));
		// With restarting set, the same points score 0. The flag is static on the shared engine,
		// so it is cleared again afterwards.
		GameScreen.restarting = true;
		call(race, "computeScore");
		assertEquals(0, Phone.get(race, "trickScore"));
		GameScreen.restarting = false;
	}

	static GameScreen finish(boolean ahead) throws Exception {
		GameCanvas.frameCount = 1;
		// A separate engine from GameCanvas.gameEngine. Because LoaderThread.run is called
		// directly, loading is done on this thread before the fields below are set.
		GameScreen race = new GameScreen(game);
		new LoaderThread(race).run();
		race.finished = true;
		race.backRequested = false;
		// The rival is the second racer, at 1000 shifted left by 8 as the fixedX fields are kept.
		// The player is put 100 ahead of it at 1100, or 100 behind it at 900.
		race.opponent = race.racers[1];
		race.opponent.fixedX = 1000 << 8;
		race.player.fixedX = (ahead ? 1100 : 900) << 8;
		GameScreen.startScript(1, (short) 0, (short) 0);
		race.update();
		return race;
	}

	@Test
	public void theFinishPlacesThePlayerByTheRivalItMetLastAndKeepsTheBestTime() throws Exception {
		// noStats is false so recordTrickStat writes, and stats row 1 is the level 1 that finish()
		// sets.
		game.noStats = false;
		GameScreen race = finish(true);
		assertTrue(race.cameraFollowing);
		assertEquals("ahead of the last rival: first", 1, race.rankPlace);
		int[][] stats = (int[][]) Phone.get(TrickGame.class, "trickStats");
		assertEquals(1, stats[1][1]);
		assertEquals("behind it: second", 2, finish(false).rankPlace);
		assertEquals("the place improves", 1, stats[1][1]);

		// The time is cleared first. recordTrickStat keeps the lower time and the better place
		// apart: 900 with place 3, then 1000 with place 1, leaves time 900 and place 1. A later
		// 800 replaces the 900.
		stats[1][0] = 0;
		game.recordTrickStat(900, 3);
		game.recordTrickStat(1000, 1);
		assertEquals("the faster time stays", 900, stats[1][0]);
		assertEquals("the better place is kept apart", 1, stats[1][1]);
		game.recordTrickStat(800, 2);
		assertEquals(800, stats[1][0]);
		// With noStats set, as a quick race has it, even a faster 100 is not recorded.
		game.noStats = true;
		game.recordTrickStat(100, 1);
		assertEquals("a quick race records nothing", 800, stats[1][0]);
	}
}
