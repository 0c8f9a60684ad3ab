import java.lang.reflect.Field;

/**
 * Drives a race through the game canvas's own keys: it keeps a lane beside the rival, taps right
 * and fire, or brakes; at the big jump it picks a trick and taps against the balance needle.
 */
final class Pilot {

	static int held;
	static int tick;

	static GameScreen race() {
		return GameCanvas.gameEngine;
	}

	static Object field(String name) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(race());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void key(int code) {
		if (held != code) {
			if (held != 0) {
				GameCanvas.instance.keyReleased(held);
			}
			if (code != 0) {
				GameCanvas.instance.keyPressed(code);
			}
			held = code;
		}
	}

	static boolean racing() {
		return GameCanvas.instance.state == 1 && race().opponent != null;
	}

	/** One step of about a quarter frame. trickKey 0 picks no trick; brake drives at braking speed. */
	static void step(boolean brake, int trickKey, boolean balance) {
		Phone.sleep(25);
		if (!racing()) {
			key(0);
			return;
		}
		GameScreen g = race();
		if ((Boolean) field("choosingTrick")) {
			key((Byte) field("selectedTrick") < 0 ? trickKey : 0);
		} else if ((Boolean) field("balancing")) {
			int b = (Integer) field("balance"), speed = (Integer) field("balanceSpeed");
			boolean vertical = (Boolean) field("balanceVertical");
			key(!balance ? 0 : speed > 0 && b > -800 ? (vertical ? -1 : -3) : speed < 0 && b < 800 ? (vertical ? -2 : -4) : 0);
		} else if (GameScreen.gameState == 1 && brake) {
			key(-3);
		} else if (GameScreen.gameState == 1) {
			int lane = g.opponent.posY - g.groundY < 42 ? 72 : 12;
			tick++;
			key(g.player.posY < lane - 6 ? -2 : g.player.posY > lane + 6 ? -1 : tick % 3 == 0 ? 0
					: g.speedValue > 0 && g.opponent.posX > g.player.posX - 40 ? -5 : -4);
		} else {
			key(0);
		}
	}

	/** Drives until the race is over and the game shows the given screen. */
	static void raceTo(int screen, boolean brake, int trickKey, boolean balance) {
		long end = System.currentTimeMillis() + 180000;
		while (Phone.current() == null || Phone.current().extraHeight != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the race did not end");
			}
			step(brake, trickKey, balance);
		}
		key(0);
	}
}
