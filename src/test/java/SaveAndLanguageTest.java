/*
 * Checks the "op" record store through the game's own saveGame and readRecordStore on one phone
 * started before all tests, and checks how loadLanguageText handles text that cannot load.
 * readRecordStore returns false when it finds a record. A full record restores every saved value.
 * A four-byte record restores the sound mode and language and leaves the rest in memory as it was.
 * A deleted store returns true and changes nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The "op" record and the language text, on a running phone. */
public class SaveAndLanguageTest {

	static TrickGame game;

	@BeforeClass
	public static void startPhone() throws Exception {
		game = Phone.startToMenu();
	}

	@Test
	public void theOpRecordIsReadBackAsWrittenAndAShortOrMissingOneKeepsWhatItCan() throws Exception {
		GameCanvas.setMode(0, 3);
		// Language index 1 and sound mode 3 are both changed by the next block, so reading them
		// back proves they came from the record.
		GameCanvas.langIndex = 1;
		game.playerNames[0] = "ANNA";
		game.saveBlobs[0] = new byte[] {1, 2, 3};
		game.saveGame();

		// Every saved value is overwritten here, so each assert below can only pass if
		// readRecordStore put it back.
		GameCanvas.setMode(0, 1);
		GameCanvas.langIndex = 0;
		game.playerNames[0] = "X";
		game.saveBlobs[0] = null;
		assertFalse("a record was found", game.readRecordStore());
		assertEquals(3, GameCanvas.getMode(0));
		assertEquals(1, GameCanvas.langIndex);
		assertEquals("ANNA", game.playerNames[0]);
		assertArrayEquals(new byte[] {1, 2, 3}, game.saveBlobs[0]);

		// A record cut after the sound flags and the language keeps those two.
		RecordStore rs = RecordStore.openRecordStore("op", false);
		byte[] whole = rs.getRecord(1);
		// The four bytes give mode 1 and language 0, unlike the saved 3 and 1, so the asserts
		// below show both were read from the short record.
		rs.setRecord(1, new byte[] {1, 0, 0, 0}, 0, 4);
		rs.closeRecordStore();
		assertFalse(game.readRecordStore());
		assertEquals(1, GameCanvas.getMode(0));
		assertEquals(0, GameCanvas.langIndex);
		assertEquals("the rest is as it was", "ANNA", game.playerNames[0]);
		// Confirms that the full record was longer than four bytes, so the cut really dropped
		// data.
		assertTrue(whole.length > 4);

		RecordStore.deleteRecordStore("op");
		assertTrue("no record", game.readRecordStore());
		// Still 1 from the short read, so a missing store leaves the mode untouched.
		assertEquals(1, GameCanvas.getMode(0));
	}

	@Test
	public void aLanguageWhoseTextCannotLoadFallsBackToTheFirst() {
		String code = GameCanvas.langCodes[1];
		GameCanvas.langCodes[1] = "xx";
		GameCanvas.langIndex = 1;
		GameCanvas.loadLanguageText();
		// Restored before the asserts, so a failing assert cannot leave "xx" behind for other
		// tests.
		GameCanvas.langCodes[1] = code;
		assertEquals(0, GameCanvas.langIndex);
		assertEquals("Settings", GameCanvas.textTable[3]);
		assertEquals("II", GameCanvas.textTable[43]);
	}
}
