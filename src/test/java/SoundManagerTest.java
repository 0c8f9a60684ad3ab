/*
 * Feeds loadSounds hand-built banks and inspects its private static fields through reflection. A
 * bank starts with a short giving the number of entries. Each entry has a type byte, then its
 * data, then a short count of ids followed by that many id bytes and a closing short. Type 5 is a
 * tone with byte, short and byte parameters and becomes a short array. Type 4 carries raw bytes.
 * The second test reloads the menu track under a new index while it plays and checks its player is
 * kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class SoundManagerTest {

	@Test
	public void loadSoundsMapsTrackAndEffectIdsAndStopsAtAnUnknownType() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Four entries. The unknown third entry stops reading, so the fourth is never loaded.
		out.writeShort(4);
		out.writeByte(5);                 // a tone for id 1 and effect id 5
		out.writeByte(60);
		out.writeShort(200);
		out.writeByte(80);
		out.writeShort(2);
		out.writeByte(1);
		out.writeByte(5);
		out.writeShort(0);
		out.writeByte(4);                 // audio for id 0
		// The length is written one less than the number of bytes that follow, as the second test
		// does with midi.length - 1.
		out.writeShort(3);
		out.write(new byte[] {1, 2, 3, 0});
		out.writeShort(1);
		out.writeByte(0);
		out.writeShort(0);
		out.writeByte(9);                 // unknown: reading stops here
		out.writeByte(4);
		out.writeShort(1);
		out.write(new byte[] {7, 0});
		out.writeShort(1);
		out.writeByte(1);
		out.writeShort(0);
		SoundManager.loadSounds(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		int[] map = (int[]) field("soundMap");
		// Ids 1 and 5 map to sound 0, the tone, and id 0 maps to sound 1, the audio. Ids 2 to 4
		// were never listed and hold -1.
		assertArrayEquals(new int[] {1, 0, -1, -1, -1, 0}, Arrays.copyOf(map, 6));
		Object[] sounds = (Object[]) field("sounds");
		assertTrue(sounds[0] instanceof short[]);
		assertArrayEquals(new byte[] {1, 2, 3, 0}, (byte[]) sounds[1]);
		assertNull("nothing after the unknown type", sounds[3]);
	}

	@Test
	public void aTrackAskedForAgainWhileItPlaysGoesOnWhenItsIdMapsToAnotherSound() throws Exception {
		Phone.startToMenu();
		Object menuTrack = field("currentPlayer");
		assertEquals(0, SoundManager.loopSoundId);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(2);
		out.writeByte(5);                 // sound 0: a tone for id 1
		out.writeByte(60);
		out.writeShort(200);
		out.writeByte(80);
		out.writeShort(1);
		out.writeByte(1);
		out.writeShort(0);
		// Takes the menu track's bytes from the bank loaded at start, where they sit at index 0,
		// and puts them at index 1 here.
		byte[] midi = (byte[]) ((Object[]) field("sounds"))[0];
		out.writeByte(4);                 // sound 1: the menu track for id 0
		out.writeShort(midi.length - 1);
		out.write(midi);
		out.writeShort(1);
		out.writeByte(0);
		out.writeShort(0);
		SoundManager.loadSounds(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Id 0 now maps to sound 1, a different index from the one that started the track. The
		// same player object afterwards shows playback went on.
		SoundManager.playSound(0);
		assertSame("not released and started again", menuTrack, field("currentPlayer"));
		assertEquals(0, SoundManager.loopSoundId);
	}

	/**
	 * Reads a private static field of SoundManager by name.
	 */
	private static Object field(String name) throws Exception {
		Field f = SoundManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
