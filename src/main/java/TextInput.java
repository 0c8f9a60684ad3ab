/**
 * Phone-keypad text entry buffer.
 * Maps each digit key to a set of letters; multiple presses cycle through
 * the letters for that key. A 1-second idle timeout advances the cursor position.
 */
public final class TextInput {

	/** All possible key-to-letter mappings, flattened. */
	private static String keyChars = "01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9";

	/** Number of characters each digit key maps to (indexed by digit 0–9). */
	private static int[] keyCharCounts = { 1, 1, 4, 4, 4, 4, 4, 5, 4, 5 };

	/** Start index of each key's characters within keyChars. */
	private static int[] keyStarts;

	/** Screen X position used for centering the input text. */
	private static int anchorX;

	/** Screen Y position of the input text. */
	private static int anchorY;

	/** Current cursor position in the buffer (0-based). */
	private static int cursor;

	/** Character buffer holding up to 7 characters. */
	private static char[] buffer = new char[7];

	/** Blink counter used to toggle the cursor visibility. */
	private static int blinkCounter;

	/** Final text entered (set when input is confirmed). Null if confirmed with an empty buffer. */
	private static String result;

	/** Key code of the most recent digit keypress. */
	private static int lastKey;

	/** Timestamp of the last keypress (used for multi-tap timeout detection). */
	private static int lastKeyTime;

	/** Number of times the current key has been tapped since last timeout. */
	private static int tapCount;

	/** Saved menu command widget shown to the right before input started. */
	private static Widget savedWidget;

	/** Set on delete: true if the cursor was not already at the start. */
	public static boolean edited = false;

	// -------------------------------------------------------------------------
	// Initialise
	// -------------------------------------------------------------------------

	/**
	 * Begin text input.
	 *
	 * @param title       Unused.
	 * @param cx          Unused.
	 * @param cy          Y position for the text entry display.
	 * @param initial     Pre-existing text to edit (null = blank).
	 * @param list        Owning ItemList (its softkeys are managed here).
	 * @param keepCommand If true, keep the existing right-command widget.
	 */
	public static void begin(String title, int cx, int cy, String initial, ItemList list, boolean keepCommand) {
		// The right command is saved so that deleting back to slot 0 can restore it. An empty
		// start shows a single '.' slot.
		savedWidget = list.rightCommand;
		if (initial == null || initial.length() == 0) {
			initial = ".";
			result = "";
			if (!keepCommand) {
				list.rightCommand = null;
			}
		}

		anchorX = 0;
		anchorY = cy;

		// At most 6 characters are copied, so the cursor can still step into index 6, the last of
		// the 7 buffer slots.
		int len = Math.min(6, initial.length());
		for (int i = 0; i < len; i++) {
			char c = Character.toUpperCase(initial.charAt(i));
			// '.' marks an empty slot, so characters outside A-Z and 0-9 are stored as empty.
			if ((c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
				c = '.';
			}
			buffer[i] = c;
		}
		// The cursor always ends on a '.' slot. "AB" leaves the cursor at 1, then opens slot 2 as
		// "AB.". A blank start stays at slot 0.
		cursor = Math.max(0, len - 1);
		if (buffer[cursor] != '.') {
			buffer[++cursor] = '.';
		}

		// Backdates the last keypress by the full idle timeout. With tapCount 0, nothing advances.
		// The int cast truncates, but draw takes differences the same way, so they stay correct
		// across wraparound.
		lastKeyTime = (int) System.currentTimeMillis() - 1000;
		tapCount = 0;

		// These are prefix sums of keyCharCounts: starts are 0,1,2,6,10,14,18,22,27,31, so key 7
		// begins at 'P'.
		int start = 0;
		keyStarts = new int[keyCharCounts.length];
		for (int i = 0; i < keyStarts.length; i++) {
			keyStarts[i] = start;
			start += keyCharCounts[i];
		}

		list.busy = true;
	}

	// -------------------------------------------------------------------------
	// Input handling
	// -------------------------------------------------------------------------

	/**
	 * Handle a keypress during text input.
	 *
	 * @param key  Key code ('0'–'9', or negative special key codes).
	 * @param list The owning ItemList.
	 * @return true to continue editing; false if input is complete.
	 */
	public static boolean handleKey(int key, ItemList list) {
		if (key >= '0' && key <= '9') {
			lastKeyTime = (int) System.currentTimeMillis();

			// Pressing a different digit while a letter is pending commits that letter and opens
			// the next slot. At index 6 the last slot is overwritten instead.
			if (lastKey != key && tapCount > 0) {
				tapCount = 0;
				if (cursor < 6) {
					buffer[++cursor] = '.';
				}
			}

			// Typing replaces the right command once with a header widget for text-table entry 56.
			// iconIndex must be set by hand because the constructor resets it to -1, and this
			// check reads it.
			if (list.rightCommand == null || list.rightCommand.iconIndex != 56) {
				list.rightCommand = new Widget(0, 56, null);
				list.rightCommand.iconIndex = 56;
				list.updateSoftKeys();
				list.reset();
			}

			lastKey = key;
			int digit = key - '0';
			// Taps cycle through the key's letters and then its digit: key 2 gives A, B, C, 2,
			// then A again.
			int slot = keyStarts[digit] + ((tapCount) % keyCharCounts[digit]);
			buffer[cursor] = keyChars.charAt(slot);
			tapCount++;
			return true;
		}

		switch (key) {
		case -7:
			// Delete clears the letter at the cursor, or else steps the cursor back and clears that
			// slot. Reaching slot 0 restores the saved right command.
			edited = (cursor != 0);
			if (cursor > 0 && buffer[cursor] == '.') cursor--;
			buffer[cursor] = '.';
			tapCount = 0;
			// A zero tap count keeps draw from advancing, and the next tap starts a new letter in
			// this slot.
			lastKeyTime = 0;
			if (cursor == 0) {
				list.rightCommand = savedWidget;
				list.updateSoftKeys();
				list.reset();
				return true;
			}
			return true;

		case -6:
		case -5:
			// Confirming an empty buffer sets result to null but stays in edit mode.
			if (buffer[0] == '.') {
				result = null;
				return true;
			}
			// The trailing '.' slot is left out: "AB." with cursor 2 gives "AB". A pending letter
			// at the cursor is kept.
			int end = cursor + 1;
			if (buffer[cursor] == '.') {
				end--;
			}
			result = new String(buffer, 0, end);
			return false;

		default:
			return true;
		}
	}

	/** Return the entered text, or null if input was confirmed empty. */
	public static String getResult() {
		return result;
	}

	// -------------------------------------------------------------------------
	// Drawing
	// -------------------------------------------------------------------------

	/** Draw the current text buffer with a blinking cursor. */
	public static void draw() {
		// After one second without a tap, a pending letter is committed and a new '.' slot opened,
		// never past index 6.
		int elapsed = (int) System.currentTimeMillis() - lastKeyTime;
		if (tapCount > 0 && elapsed > 1000 && cursor < 6) {
			cursor++;
			tapCount = 0;
			buffer[cursor] = '.';
		}

		// Of every 8 frames, 5 draw the cursor slot and 3 hide it (counter values 0 to 2).
		boolean showCursor = (++blinkCounter & 7) > 2;
		int displayEnd = showCursor ? cursor + 1 : cursor;

		// Width includes the cursor slot so the centred text doesn't shift while it blinks.
		int len = cursor + 1;
		int totalWidth = BitmapFont.stringWidth(1, buffer, 0, len);
		int startX = anchorX - totalWidth / 2;

		BitmapFont.drawChars(buffer, false, 0, displayEnd, startX, anchorY, 36);
	}
}
