/*
 * Picks the main menu's exit row, confirms on screen 15, and checks that the MIDlet ends through
 * notifyDestroyed with run state -1 and no platformRequest URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

	@Test
	public void exitYesEndsTheMidlet() throws Exception {
		Phone.startToMenu();
		Phone.select(79);
		Phone.waitForScreen(15);
		Phone.press("SOFT1");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.destroyed;
			}
		}, 5000);
		assertEquals(-1, GameCanvas.instance.runState);
		assertTrue(Phone.requests.isEmpty());
	}
}
