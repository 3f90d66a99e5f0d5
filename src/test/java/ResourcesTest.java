/*
 * Starts the emulator, marks every id from 0 to 507 for loading and loads them in one commitLoad,
 * then checks each kind through the program's own calls: images and fonts must build, texts and
 * MIDI must parse, and tracks, loop files and level headers must have the sizes their readers
 * imply. It then swaps in a hand-made loop block to check the exact bytes readLevel builds, and
 * finally feeds loadRecords an empty index, which must throw.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.sound.midi.MidiSystem;
import org.junit.Test;

/** Every id the code asks for loads and decodes through the program's own loader (/header, /res0). */
public class ResourcesTest {
	@Test
	public void everyRequestedIdLoadsAndDecodes() throws Exception {
		Emu.start();
		Emu.waitPage(0);
		// Every flag must be set before commitLoad, since that single call loads all flagged ids.
		for (int id = 0; id <= 507; id++)
			Emu.call("setFlag", id, id <= 124 && id != 45 ? 2 : 1); // images decoded, the rest kept raw
		Emu.call("commitLoad");
		for (int id = 0; id <= 124; id++)
			if (id != 45)
				assertNotNull("image " + id, Emu.call("getImage", id));
		assertTrue("sine table", ((byte[]) Emu.call("loadBytes", 45)).length >= 256);
		for (int id = 125; id <= 149; id++)
			assertNotNull("font " + id, Emu.call("createFont", Emu.call("loadBytes", id), 18, -2, 0, 0xFFFFFF));
		for (int id = 151; id <= 284; id++) // the string ids the code asks for
			if (id != 169 && id != 185 && id != 214 && id != 217 && (id < 280 || id == 284))
				assertNotNull("text " + id, Emu.call("loadText", id));
		assertTrue(((String) Emu.call("loadText", 242)).contains("#MIDlet-Version#"));
		for (int id = 476; id <= 507; id++)
			MidiSystem.getSequence(new ByteArrayInputStream((byte[]) Emu.call("loadBytes", id)));
		Object reader = Emu.cls("RecordReader").getConstructor().newInstance();
		// 435 bytes is 29 × 15, one byte per coarse tile of a track.
		for (int id = 286; id <= 311; id++)
			assertEquals("track " + id, 435, ((byte[]) Emu.on(reader, "read", id)).length);
		Object level = Emu.cls("GameLevel").getConstructor(int.class).newInstance(1);
		for (int slot = 0; slot < 6; slot++) {
			int length = ((byte[]) Emu.call("loadBytes", 312 + slot)).length;
			// lineData is cleared first so that the non-null check proves this readLevel call
			// wrote it.
			Emu.set(level, "lineData", null);
			Emu.on(reader, "readLevel", slot, level);
			int points = (Integer) Emu.get(level, "pointCount");
			assertTrue("loops " + (312 + slot), points > 1 && Emu.get(level, "lineData") != null);
			// 4 leading bytes plus 8 per point; with 4 points the file must be 4 + 32 = 36 bytes
			// long.
			assertEquals("loops " + (312 + slot), 4 + 8 * points, length);
		}
		// two loops of two points each: every segment, the closing ones too, ends with its point's four bytes
		((byte[][]) Emu.get("dataBlocks"))[((int[]) Emu.get("indexMap"))[312]] = new byte[] { 2, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		Emu.on(reader, "readLevel", 0, level);
		assertArrayEquals(new byte[] { 1, 2, 1, 5, 6, 7, 8, 5, 6, 1, 1, 2, 3, 4, 9, 10, 0, 13, 14, 15, 16, 13, 14, 0, 9, 10, 11, 12 },
				(byte[]) Emu.get(level, "lineData"));
		for (int map = 1; map <= 2; map++) {
			int length = ((byte[]) Emu.call("loadBytes", 317 + map)).length;
			Object header = Emu.cls("LevelHeader").getConstructor().newInstance();
			Emu.on(reader, "load", map, 29, 15, header);
			int pairs = (Short) Emu.get(header, "count") + (Integer) Emu.get(header, "count2");
			// One count byte, two bytes for the second count, then two bytes per (col, row) pair;
			// 5 pairs and no others give 3 + 10 = 13 bytes.
			assertEquals("header " + (317 + map), 3 + 2 * pairs, length);
		}
		// a resource index cut short is reported, not taken as loaded
		Emu.set("initDone", false);
		// An empty stream makes the index's first read fail at once.
		Emu.set("resourceStream", new DataInputStream(new ByteArrayInputStream(new byte[0])));
		try {
			Emu.call("loadRecords");
			fail("a cut index loads");
		} catch (RuntimeException e) {
			assertFalse((Boolean) Emu.get("initDone"));
		}
	}
}
