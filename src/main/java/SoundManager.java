import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * All playback goes through one static current player; the single listener instance is created at
 * class load, and its constructor picks the volume table for the platform.
 */
public final class SoundManager implements PlayerListener{

	/**
	 * Maps a sound id to an index in sounds; -1 marks an id with no sound.
	 */
	private static int[] soundMap = null;

	private static boolean volumeWorkaroundW910i = false; // for some SE phones

	private static boolean volumeWorkaroundZ750i = false; // for some SE phones

	/**
	 * Indexed by the argument of setVolume, so that argument must be 0 to 2.
	 */
	private static byte[] volumeLevels = { 33, 66, 100 };

	/**
	 * Stays -1 until setVolume runs; while negative, startPlayer leaves the player's own volume
	 * unchanged.
	 */
	private static int volume = -1;

	private static Object[] sounds;

	private static final String[] mimeTypes = { "midi", "x-wav", "mpeg",
			"basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };

	private static Player currentPlayer;

	public static int loopSoundId = -1;

	private static final SoundManager listener = new SoundManager();

	public SoundManager() {
		try {
			String platform;
			// Without a platform property the default volume table is kept.
			if ((platform = System.getProperty("microedition.platform")) == null)
				return;

			if (platform.toUpperCase().startsWith("SONYERICSSONK770")) {
			} else if (platform.toUpperCase().startsWith("SONYERICSSONK850I")) {
			} else if (platform.toUpperCase().startsWith("SONYERICSSONW910I")) {
				volumeWorkaroundW910i = true;
			} else
				if (platform.toUpperCase().startsWith("SONYERICSSONZ750I")) {
					volumeWorkaroundZ750i = true;
				}

			if (volumeWorkaroundW910i || volumeWorkaroundZ750i)
				SoundManager.volumeLevels = new byte[] { 55, 75, 99 };

			if (platform.toUpperCase().startsWith("NOKIA6288"))
				SoundManager.volumeLevels = new byte[] { 5, 55, 100 };
		} catch (Exception e) {
		}
	}

	/**
	 * Only a player in state 400 (started) is changed here; a new player gets the level in
	 * startPlayer before it starts.
	 */
	public static void setVolume(final int vol) {
		SoundManager.volume = SoundManager.volumeLevels[vol];

		if (SoundManager.currentPlayer != null
				&& SoundManager.currentPlayer.getState() == Player.STARTED) {
			final VolumeControl control = (VolumeControl) SoundManager.currentPlayer
					.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(SoundManager.volume);
			}
		}
	}

	public static void stopSound() {
		releasePlayer();
	}

	/**
	 * Each step has its own try, so a failing stop still lets deallocate and close run.
	 */
	private static final void releasePlayer() {
		if (SoundManager.currentPlayer != null) {
			try {
				SoundManager.currentPlayer.stop();
			} catch (final Exception e) {
			}
			try {
				SoundManager.currentPlayer.deallocate();
			} catch (final Exception e) {
			}
			try {
				SoundManager.currentPlayer.close();
			} catch (final Exception e) {
			}
			SoundManager.currentPlayer = null;
		}

		// Cleared even when there is no player.
		SoundManager.loopSoundId = -1;
	}

	/**
	 * Ids 0 and 1 loop forever; higher ids are SFX and play once.
	 */
	public static void playSound(final int idx) {
		if (soundMap == null || idx < 0 || idx >= soundMap.length
				|| soundMap[idx] < 0) {
			return;
		}

		// Nothing plays while GameCanvas.getMode(0) returns 0.
		if (GameCanvas.getMode(0) == 0) {
			return;
		}

		// Check if it's an SFX sound
		final boolean isSfx = idx > 1 ? true : false;

		// Get actual sound entry from idx
		final int soundIdx = soundMap[idx];

		try {
			// While a player is started, a new SFX never interrupts it; a non-SFX request replaces
			// it.
			if (SoundManager.loopSoundId >= 0) {
				if (SoundManager.currentPlayer != null
						&& SoundManager.currentPlayer.getState() == Player.STARTED) {
					// Requested sound is currently playing - no action needed
					if (idx == SoundManager.loopSoundId) {
						return;
					} else if (isSfx) {
						// A sound is playing - do not interrupt it with a new
						// SFX
						return;
					} else
						// Not SFX, release previous player
						releasePlayer();
				}
				// The previous sound has stopped on its own, so no sound counts as looping.
				SoundManager.loopSoundId = -1;
			}

			if (SoundManager.currentPlayer != null)
				releasePlayer();

			// Entries are either audio bytes with a trailing MIME byte or a three-value tone.
			if (sounds[soundIdx] instanceof byte[]) {
				// Sound is a typical audio type
				final byte[] data = (byte[]) sounds[soundIdx];
				SoundManager.currentPlayer = createPlayer(data);
				if (SoundManager.currentPlayer != null) {
					// Apply looping
					handleLoop(SoundManager.currentPlayer, idx);
				}

				if (startPlayer(SoundManager.currentPlayer)) {
					// Successfully started playing
					SoundManager.loopSoundId = idx;
				} else {
					// Failed to start, remove listener & invalidate player
					SoundManager.loopSoundId = -1;
					SoundManager.currentPlayer.removePlayerListener(listener);
					SoundManager.currentPlayer = null;
				}
			} else {
				// Sound is a single tone - play immediately
				final short[] tone = (short[]) sounds[soundIdx];
				try {
					// Arguments are note, duration in ms and volume; tones never touch
					// currentPlayer or loopSoundId.
					Manager.playTone(tone[0], tone[1], tone[2]);
				} catch (final Exception e) {
				}
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * The volume is set after prefetch and before start, so playback begins at the chosen level.
	 * On failure the player is closed and false returned; it must not be reused.
	 */
	private static boolean startPlayer(final Player player) {
		if (player != null) {
			try {
				player.addPlayerListener(listener);
				player.prefetch();

				if (SoundManager.volume >= 0) {
					final VolumeControl control = (VolumeControl) player
							.getControl("VolumeControl");
					if (control != null) {
						control.setLevel(SoundManager.volume);
					}
				}

				player.start();
				return true;
			} catch (final Exception e) {
			}
		}

		if (player != null) {
			try {
				player.removePlayerListener(listener);
			} catch (final Exception e) {
			}
			try {
				player.close();
			} catch (final Exception e) {
			}
		}
		return false;
	}

	/**
	 * Example: 101 bytes ending in 1 give a 100-byte stream of type "audio/x-wav". Returns null if
	 * the player cannot be realized.
	 */
	private static final Player createPlayer(final byte[] data) {
		Player player = null;
		// The last byte of the data is the index of its MIME type
		final InputStream is = new ByteArrayInputStream(data, 0,
				data.length - 1);
		try {
			player = Manager.createPlayer(is,
					"audio/" + mimeTypes[data[data.length - 1]]);
			player.realize();
			player.addPlayerListener(listener);
		} catch (final Exception e) {
			// Free player instance
			try {
				// If createPlayer threw, player is still null; the resulting exception is caught
				// below.
				player.close();
				player = null;
			} catch (final Exception ex) {
				player = null;
			}
		} finally {
			try {
				is.close();
			} catch (final IOException e) {
			}
		}

		return player;
	}

	private static final void handleLoop(final Player player, final int idx) {

		// A loop count of -1 repeats without end.
		player.setLoopCount(idx <= 1 ? -1 : 1);
	}

	/**
	 * Per sound: a type byte, its data, a short count of ids, that many id bytes, then an ignored
	 * short. An unknown type stops reading. Errors inside one sound are swallowed.
	 */
	public static final void loadSounds(final DataInputStream dis) {
		try {
			Object entry = null;
			final int soundCount = dis.readShort();

			SoundManager.sounds = new Object[soundCount];
			soundMap = new int[128];

			for (int i = 0; i < soundMap.length; i++) {
				soundMap[i] = -1;
			}

			for (int i = 0; i < soundCount; ++i) {
				try {
					final byte type = dis.readByte();
					switch (type) {
					case 4: // audio data
					{
						final int size = dis.readShort();
						// The extra byte is the MIME index, not counted in size.
						entry = new byte[size + 1];
						dis.readFully((byte[]) entry);
					}
						break;

					case 5: // tone
						entry = new short[3];
						((short[]) entry)[0] = dis.readByte();
						((short[]) entry)[1] = dis.readShort();
						((short[]) entry)[2] = dis.readByte();
						break;

					default:
						return;
					}
					int mapCount = dis.readShort();
					// Stored only once the id count is read; if an earlier read fails, the entry
					// stays null.
					SoundManager.sounds[i] = entry;

					while (mapCount-- > 0) {
						// Map an ID to sound index
						final byte id = dis.readByte();
						soundMap[id] = i;
					}
					dis.readShort(); // skipped
				} catch (final Exception e) {
				}
			}
		} catch (final Throwable thrown) {
			throw throwUnchecked(thrown);
		}
	}

	public final void playerUpdate(final Player player, final String event,
			final Object eventData) {
		// Workaround for volume handling on some Sony Ericsson models
		if (volumeWorkaroundW910i || volumeWorkaroundZ750i) {
			// On these phones the level is forced back to volume + 1 after every change, e.g. 75
			// is held at 76.
			if (event.equals("volumeChanged")) {
				final VolumeControl control = (VolumeControl) player
						.getControl("VolumeControl");
				if (control != null) {
					final int level = control.getLevel();
					if (level != SoundManager.volume + 1)
						control.setLevel(SoundManager.volume + 1);
				}
			}
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(final Throwable thrown) throws T {
		// The unchecked cast lets a checked exception leave without being declared.
		throw (T) thrown;
	}
}
