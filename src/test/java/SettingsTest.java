import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void soundAndLanguageAreTheSameAfterARestart() throws Exception {
		// Each phase runs in its own phone on the same directory, so only stored settings carry
		// over.
		File home = Files.createTempDirectory("phone").toFile();
		Phone.runInOwnPhone(home, "SettingsTest", "changeSoundAndLanguage");
		Phone.runInOwnPhone(home, "SettingsTest", "seeThemAgain");
	}

	/**
	 * Opens menu entry 7, whose focused row is linked to 8, and steps the sound with RIGHT. From
	 * index 2 the mode goes 3, then wraps to 0, then to 1, so there are four levels. Mode 0 stops
	 * the menu track and mode 1 starts it again.
	 */
	public static void changeSoundAndLanguage() throws Exception {
		Phone.startToMenu();
		Phone.select(7);
		ItemList settings = Phone.waitForScreen(7);
		Widget sound = settings.focusedItem;
		assertEquals(8, sound.linked);
		assertEquals("the sound starts at IIII", 2, sound.getIndex());
		Phone.press("RIGHT");
		assertEquals(3, GameCanvas.getMode(0));
		Phone.press("RIGHT");
		assertEquals("Off", 0, GameCanvas.getMode(0));
		assertEquals("Off stops the menu track", -1, SoundManager.loopSoundId);
		Phone.press("RIGHT");
		assertEquals(1, GameCanvas.getMode(0));
		assertEquals("II starts it again", 0, SoundManager.loopSoundId);
		// LEFT then RIGHT leaves the sound at 1. DOWN moves to the language row and RIGHT selects
		// language index 1.
		Phone.press("LEFT", "RIGHT");
		Phone.press("DOWN", "RIGHT");
		assertEquals(1, GameCanvas.langIndex);
		assertEquals("every label in Chinese", "设置", GameCanvas.textTable[3]);
		// Returns to the menu before the phone ends; seeThemAgain relies on the values having been
		// stored by this point.
		Phone.press("SOFT2");
		Phone.waitForMenu();
	}

	public static void seeThemAgain() throws Exception {
		Phone.startToMenu();
		assertEquals(1, GameCanvas.getMode(0));
		assertEquals(1, GameCanvas.langIndex);
		assertEquals("设置", GameCanvas.textTable[3]);
	}
}
