/*
 * Starts the midlet and waits up to 20 seconds for a GameCanvas whose runState is 3. It then
 * checks that the canvas is a TrickGame, that it is the display's current screen, and that it is
 * still in runState 3 and shown half a second later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void theMidletShowsTheGameCanvasAndRunsItsLoop() throws Exception {
		Phone.start();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && GameCanvas.instance.runState == 3;
			}
		}, 20000);
		assertTrue(GameCanvas.instance instanceof TrickGame);
		assertSame(GameCanvas.instance, DeviceManager.getDisplay().getCurrent());
		// Checks that runState stays at 3 rather than passing through it.
		Phone.sleep(500);
		assertEquals("the game loop is in its menu state", 3, GameCanvas.instance.runState);
		assertTrue(GameCanvas.instance.isShown());
	}
}
