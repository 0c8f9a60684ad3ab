/*
 * Starts the phone and polls the canvas state until it reaches 2. It takes one screenshot during
 * state -1 and one during state -3, each 300 ms after first seeing that state. It then checks the
 * colours in those shots, the rows of the main menu, the menu track and the menu background
 * colour.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartUpTest {

	@Test
	public void showsSplashThenLoadingPictureThenTheMainMenuWithItsTrack() throws Exception {
		Phone.start();
		BufferedImage splash = null, loading = null;
		// If state -1 or -3 is never seen while polling, its screenshot stays null and the colour
		// checks below fail.
		while (GameCanvas.instance == null || GameCanvas.instance.state != 2) {
			int state = GameCanvas.instance == null ? 0 : GameCanvas.instance.state;
			if (state == -1 && splash == null) {
				// The delay lets the state's picture be drawn before the capture.
				Phone.sleep(300);
				splash = Phone.screen();
			} else if (state == -3 && loading == null) {
				Phone.sleep(300);
				loading = Phone.screen();
			}
			Phone.sleep(20);
		}
		assertEquals("white splash screen", 0xffffff, splash.getRGB(5, 5) & 0xffffff);
		assertEquals("splash picture in the middle", 0xc03030, splash.getRGB(120, 160) & 0xffffff);
		assertEquals("loading screen", 2377373, loading.getRGB(5, 5) & 0xffffff);
		assertEquals("loading picture in the middle", 0x2c4a7c, loading.getRGB(120, 160) & 0xffffff);

		Phone.waitForMenu();
		// Gives the menu time to draw and its track time to start before they are checked.
		Phone.sleep(1500);
		ItemList menu = Phone.current();
		int[] rows = new int[menu.items.size()];
		for (int i = 0; i < rows.length; i++) {
			// Each row is identified by the id it links to.
			rows[i] = ((Widget) menu.items.elementAt(i)).linked;
		}
		// Quick race, Play, More games, Settings, Help, About, Exit.
		assertArrayEquals(new int[] {1011, 12, 18, 7, 1020, 14, 79}, rows);
		assertEquals("menu track", 0, SoundManager.loopSoundId);
		assertEquals("menu background", 0x1c3050, Phone.screen().getRGB(5, 200) & 0xffffff);
	}
}
