import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play, then each game type: the round loads and shows; back through the pause page's main-menu row. */
public class GameTypesTest {
	static int i(Object o) { return ((Number) o).intValue(); }

	@Test
	public void eachGameTypeLoadsAndShowsARoundAndTheTrialLockHoldsRowsOneToFive() throws Exception {
		Emu.start();
		Emu.toMainMenu();
		// row 2 (game type 2) is hidden on page 4; shown here to reach it
		Emu.call("setCheckbox", ((Object[]) Emu.get("menuScreens"))[4], 2, true);
		int[] lives = { 5, 10, 10, 5, 10, 10 };
		for (int type = 0; type < 6; type++) {
			Emu.fire();
			Emu.waitPage(4);
			for (int k = 0; k < type; k++)
				Emu.key(-2);
			Emu.fire();
			Emu.waitFor(() -> i(Emu.get("gameMode")) == 3);
			Object gs = Emu.get("gameView"), level = Emu.get(gs, "level");
			Emu.waitFor(() -> i(Emu.get(gs, "countdown")) < 70);
			assertEquals(type, i(Emu.get("saveSlot")));
			assertEquals(lives[type], i(Emu.get(Emu.get(level, "road"), "lives")));
			assertTrue(i(Emu.get(level, "leftRemaining")) > 0 && i(Emu.get(level, "rightRemaining")) > 0);
			if (type == 0) { // the same screen loads again after unloadLevel
				Emu.between(() -> { Emu.on(gs, "unloadLevel"); return Emu.on(gs, "loadResources"); });
				assertTrue(Emu.get(gs, "level") != null);
			}
			Emu.tap(600, 320);
			Emu.waitPage(13);
			for (int k = 0; k < 5; k++) // row 6, main menu (row 5 is hidden without a more-games URL)
				Emu.key(-2);
			Emu.fire();
			Emu.waitPage(19);
			Emu.key(-2);
			Emu.fire();
			Emu.waitPage(2);
			assertEquals(null, Emu.get("gameView"));
		}
		Emu.set("demoMode", true); // the trial lock on, as a trial key in the JAD sets it
		Emu.fire();
		Emu.waitPage(4);
		Emu.key(-2);
		Emu.fire();
		Emu.waitPage(20); // under the trial lock rows 1..5 open the upsell page
	}
}
