import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu jobs, in order on one run of the program: each test starts on the main menu and ends there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static int num(String field) throws Exception { return ((Number) Emu.get(field)).intValue(); }

	@Test
	public void a_firstRunGoesThroughTheLanguageMenuAndSoundSetupToTheMainMenu() throws Exception {
		Emu.start("MIDlet-Version: 2.3.4");
		Emu.waitPage(0); // logo, loading, then the language menu: no language saved yet
		Emu.choose(1);
		Emu.waitPage(1); // loading task 1 built the menus in French, then the sound set-up page
		assertEquals(1, num("languageIndex"));
		assertEquals(1, ((byte[]) Emu.get("stateBytes"))[0]); // the texts' language key
		Emu.choose(2); // continue: splash page, then the main menu
		Emu.waitPage(2);
		java.util.Vector<?> list = (java.util.Vector<?>) Emu.call("newList"); // a list measures all its entries
		Emu.call("addButton", list, 0, 0, 0, 400, 60, 20);
		Emu.call("addButton", list, 0, 10, 70, 100, 50, 20);
		assertEquals(120, ((int[]) list.elementAt(0))[4]);
	}

	@Test
	public void b_optionsToggleSoundAndVibrationAndSaveThemOnTheWayOut() throws Exception {
		Emu.choose(4);
		Emu.waitPage(3);
		Emu.tap(500, 160); // right half of the sound row
		assertEquals(171, ((int[]) Emu.get("soundLabelIds"))[num("soundIndex")]); // "sound on"
		Emu.key(-2);
		Emu.key(-4);
		assertEquals(174, ((int[]) Emu.get("vibrationLabelIds"))[num("vibrationIndex")]); // "vibration on"
		((int[]) Emu.get("scores"))[0] = 7; // as a finished round leaves them
		((byte[]) Emu.get("headerBytes"))[3] = 1;
		Emu.choose(6); // back: saves the profile
		Emu.waitPage(2);
	}

	@Test
	public void c_languageChosenInOptionsReloadsFontsAndTexts() throws Exception {
		Emu.choose(4);
		Emu.waitPage(3);
		Object font = Emu.get("textFont");
		Emu.choose(3);
		Emu.waitPage(0);
		Emu.choose(2); // Italian: loading task 6, then back to the options
		Emu.waitPage(3);
		assertEquals(2, num("languageIndex"));
		assertEquals(2, ((byte[]) Emu.get("stateBytes"))[0]);
		assertNotSame(font, Emu.get("textFont"));
		Emu.choose(6);
		Emu.waitPage(2);
	}

	@Test
	public void d_helpPagesScrollAndTheAboutPageShowsTheVersion() throws Exception {
		Emu.choose(5);
		Emu.waitPage(10);
		Emu.choose(0);
		Emu.waitPage(11);
		Emu.set("totalHeight", 400); // our help texts are one line; a long page scrolls
		Emu.key(-2);
		int y = num("scrollY");
		assertTrue(y > 0);
		Emu.key(-1);
		assertTrue(num("scrollY") < y);
		Emu.choose(0);
		Emu.waitPage(10);
		Emu.choose(5);
		Emu.waitPage(11);
		String about = Emu.get("textLines").toString();
		assertTrue(about, about.contains("v2.3.4") && !about.contains("#MIDlet-Version#"));
		Emu.choose(0);
		Emu.waitPage(10);
		Emu.choose(6);
		Emu.waitPage(2);
	}

	@Test
	public void e_achievementsCursorWrapsOverElevenCells() throws Exception {
		Emu.choose(1);
		Emu.waitPage(17);
		assertEquals(0, num("itemCursor"));
		Emu.key(-3); // left from column 0 wraps to column 3
		assertEquals(3, num("itemCursor"));
		Emu.key(-1); // up wraps to row 2, whose cell 11 does not exist: the last cell
		assertEquals(10, num("itemCursor"));
		Emu.key(-4); // right past the short row: its first cell
		assertEquals(8, num("itemCursor"));
		Emu.choose(0);
		Emu.waitPage(2);
	}

	@Test
	public void f_settingsLanguageAndScoresAreReadBackAtTheNextStart() throws Exception {
		int[] scores = (int[]) Emu.get("scores");
		Emu.set("vibrationIndex", (byte) 0);
		Emu.set("languageIndex", -1);
		scores[0] = 0;
		Emu.call("loadProfile"); // what App.startApp runs
		assertEquals(1, num("vibrationIndex"));
		assertEquals(2, num("languageIndex"));
		assertEquals(7, scores[0]);
	}

	@Test
	public void g_resetScoresAfterTheConfirmationZeroesAndSavesThem() throws Exception {
		int[] scores = (int[]) Emu.get("scores");
		Emu.choose(4);
		Emu.waitPage(3);
		Emu.choose(4);
		Emu.waitPage(5); // "reset scores?"
		Emu.choose(0);
		Emu.waitPage(3);
		assertEquals(0, scores[0]);
		assertEquals(0, ((byte[]) Emu.get("headerBytes"))[3]);
		scores[0] = 9;
		Emu.call("loadProfile");
		assertEquals(0, scores[0]);
		Emu.choose(6);
		Emu.waitPage(2);
	}

	@Test
	public void h_quitEndsTheMidlet() throws Exception {
		Object app = MIDletBridge.getCurrentMIDlet();
		short[] pageDown = ((short[][]) Emu.get("menuRows"))[1];
		Emu.pointer(0, pageDown[0] + 5, pageDown[1] + 5);
		Emu.waitFor(() -> num("currentSection") == 7); // held, the arrow repeats
		Emu.pointer(2, pageDown[0] + 5, pageDown[1] + 5);
		Emu.choose(7);
		Emu.waitPage(6);
		Emu.choose(0);
		// read here, not on the host's event thread, which serves a MIDlet no more once it is destroyed
		for (long end = System.currentTimeMillis() + 60000; MIDletBridge.getCurrentMIDlet() == app && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertNotSame(app, MIDletBridge.getCurrentMIDlet()); // notifyDestroyed reached the host
		assertTrue((Boolean) Emu.get("exitRequested")); // the frame loop stops
	}
}
