import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class SoundManagerTest {

	@Test
	public void loadSoundsMapsIdsZeroAndOneAndStopsAtAnUnknownType() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(4);
		out.writeByte(5);                 // a tone for id 1
		out.writeByte(60);
		out.writeShort(200);
		out.writeByte(80);
		out.writeShort(1);
		out.writeByte(1);
		out.writeShort(0);
		out.writeByte(4);                 // audio for id 0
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

		assertArrayEquals(new int[] {1, 0}, (int[]) field("soundMap"));
		Object[] sounds = (Object[]) field("sounds");
		assertTrue(sounds[0] instanceof short[]);
		assertArrayEquals(new byte[] {1, 2, 3, 0}, (byte[]) sounds[1]);
		assertNull("nothing after the unknown type", sounds[3]);
	}

	private static Object field(String name) throws Exception {
		Field f = SoundManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
