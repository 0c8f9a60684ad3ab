/*
 * Answers Yes to More games. The game must hand one URL under the portal address to the phone, be
 * destroyed within five seconds and end with runState at -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {

	@Test
	public void yesHandsTheUrlToThePhoneAndEndsTheGame() throws Exception {
		Phone.startToMenu();
		Phone.select(18);
		Phone.waitForScreen(10);
		Phone.press("SOFT1");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.destroyed;
			}
		}, 5000);
		assertEquals(1, Phone.requests.size());
		assertTrue(Phone.requests.get(0).startsWith("http://portal.example/"));
		assertEquals(-1, GameCanvas.instance.runState);
	}
}
