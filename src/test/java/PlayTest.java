import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A round of game type 0 in the running program: steering, the round's rules, pause page, end of the run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static Object gs, level, road, player;
	static Object[] cars, carStates;
	static byte[] leftTrack1;

	static int i(Object o) { return ((Number) o).intValue(); }

	static long score() throws Exception { return (Long) Emu.get(level, "score"); }

	@BeforeClass
	public static void mainMenu() throws Exception {
		Emu.start();
		Emu.toMainMenu();
		// the left half's track after its first goal, read through the program's loader before a round uses it
		leftTrack1 = (byte[]) Emu.on(Emu.cls("RecordReader").getConstructor().newInstance(), "read", 287);
	}

	/** Each test starts in a running round, also after one that failed: from the pause page or a menu page. */
	@Before
	public void running() throws Exception {
		if (i(Emu.get("gameMode")) != 3) {
			if (Emu.page() == 13) resume();
			else play();
		}
		Emu.waitFor(() -> (Boolean) Emu.get(gs, "playing"));
	}

	/** Game type 0 from the main menu or the achievements page (both open the game types), until the intro is over. */
	static void play() throws Exception {
		Emu.fire();
		Emu.waitPage(4);
		Emu.fire();
		Emu.waitFor(() -> i(Emu.get("gameMode")) == 3);
		gs = Emu.get("gameView");
		level = Emu.get(gs, "level");
		road = Emu.get(level, "road");
		player = Emu.get(level, "player");
		cars = (Object[]) Emu.get(level, "cars");
		carStates = (Object[]) Emu.get(level, "carStates");
	}

	static void pause() throws Exception {
		Emu.tap(600, 320);
		Emu.waitPage(13);
	}

	static void resume() throws Exception {
		Emu.fire();
		Emu.waitFor(() -> i(Emu.get("gameMode")) == 3);
	}

	/** While paused: the chasers parked in the walled corner (0, 0), where they cannot move. */
	static void park() throws Exception {
		for (int k = 0; k < 4; k++) {
			Emu.set(carStates[k], "kind", 0);
			Emu.set(cars[k], "x", 4);
			Emu.set(cars[k], "y", 4);
		}
	}

	/** While paused: chasers parked, the player at the centre of (col, row) heading left. */
	static void place(int col, int row) throws Exception {
		park();
		Emu.set(player, "x", 8 * col + 4);
		Emu.set(player, "y", 8 * row + 4);
		Emu.set(road, "direction", 2);
		Emu.set(level, "want", 2);
		Emu.set(level, "started", true);
	}

	/** Chaser 0 (normal) just past the crossing (22, 22), heading right towards the player on row 22: it meets him before any turn. */
	static void chaser() throws Exception {
		Emu.set(cars[0], "x", 8 * 22 + 5);
		Emu.set(cars[0], "y", 8 * 22 + 4);
		Emu.set(carStates[0], "kind", 1);
		Emu.set(carStates[0], "facing", 0);
	}

	@Test
	public void a_arrowKeysAndSwipesSteer() throws Exception {
		pause();
		park();
		resume();
		Emu.key(-1); // from the start (28, 22) heading left: up at the first open crossing, (26, 22)
		Emu.waitFor(() -> i(Emu.get(road, "direction")) == 1);
		assertEquals(8 * 26 + 4, i(Emu.get(player, "x")));
		Emu.pointer(0, 200, 200);
		for (int x = 220; x <= 280; x += 20)
			Emu.pointer(1, x, 200);
		Emu.pointer(2, 280, 200);
		Emu.waitFor(() -> i(Emu.get(road, "direction")) == 0);
		assertTrue(i(Emu.get(player, "y")) < 8 * 22);
	}

	@Test
	public void b_itemsScoreAndCountGoalSwapsTrackPowerCatchesAndBeingCaughtCostsALife() throws Exception {
		pause();
		byte[] tiles = (byte[]) Emu.get(level, "tiles");
		for (int c = 0; c < 29; c++) // the left half eaten but for (24, 22)
			for (int r = 0; r < 29; r++)
				tiles[57 * r + c] &= 0xbf;
		tiles[57 * 22 + 24] = 0x41;
		Emu.set(level, "leftRemaining", 1);
		Emu.set(level, "leftPending", 0);
		place(25, 22);
		long before = score();
		resume();
		Emu.waitFor(() -> i(Emu.get(level, "leftRemaining")) == 0);
		assertEquals(before + 10, score());
		assertEquals("the left goal (34, 14) opens", 0x43, tiles[57 * 14 + 34]);

		pause();
		place(35, 14);
		resume();
		Emu.waitFor(() -> i(Emu.get(gs, "leftCount")) == 1);
		assertEquals(1, i(Emu.get(level, "leftTrackOffset")));
		assertTrue("the half is refilled", i(Emu.get(level, "leftRemaining")) > 200);
		Emu.waitFor(() -> java.util.Arrays.equals(leftTrack1, (byte[]) Emu.get(gs, "leftTrack")));

		pause();
		tiles[57 * 22 + 24] = 0x42;
		place(25, 22);
		chaser();
		before = score();
		resume();
		Emu.waitFor(() -> i(Emu.get(carStates[0], "kind")) == 3); // weak, caught, on its way home
		assertTrue(score() >= before + 50 + 400);
		// the bonus label's clip band (paintBar, stage 0) gives the clip back afterwards
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(640, 360).getGraphics();
		Emu.on(Emu.get(gs, "effects"), "paintBar", g, 100, 100, 3, new javax.microedition.lcdui.game.Sprite(javax.microedition.lcdui.Image.createImage(40, 34)), 0);
		assertEquals(640, g.getClipWidth());

		pause();
		place(25, 22);
		chaser();
		resume();
		Emu.waitFor(() -> i(Emu.get(level, "state")) == 1);
		assertEquals(4, i(Emu.get(road, "lives")));
		Emu.waitFor(() -> i(Emu.get(level, "state")) == 0);
		assertEquals("back at the start", 8 * 28 + 4, i(Emu.get(player, "x")));
	}

	@Test
	public void c_pausePageRestartsTheRoundAfterConfirming() throws Exception {
		pause();
		Emu.key(-2);
		Emu.fire();
		Emu.waitPage(19);
		Emu.key(-2);
		Emu.fire();
		Emu.waitFor(() -> i(Emu.get("gameMode")) == 3 && !(Boolean) Emu.get(gs, "playing"));
		assertEquals(0, score());
		assertEquals(5, i(Emu.get(road, "lives")));
		Emu.waitFor(() -> (Boolean) Emu.get(gs, "playing"));
	}

	@Test
	public void d_theLastLifeOrTheTimerEndsTheRunStoringBestScoreAndAchievements() throws Exception {
		pause();
		place(25, 22);
		chaser();
		Emu.set(road, "lives", 0);
		Emu.set(level, "score", 250000L);
		Emu.fire();
		Emu.waitPage(17);
		int[] scores = (int[]) Emu.get("scores");
		byte[] achievements = (byte[]) Emu.get("headerBytes");
		int best = (int) score();
		assertEquals(best, scores[0]);
		assertEquals("score above 200000", 1, achievements[0]);
		scores[0] = achievements[0] = 0;
		Emu.call("loadProfile"); // read back from the record store
		assertEquals(best, scores[0]);
		assertEquals(1, achievements[0]);

		running(); // from the achievements page, as after any run
		pause();
		Emu.set(gs, "elapsed", Emu.get(level, "duration"));
		Emu.fire();
		Emu.waitPage(17);
		assertEquals("time up in game type 0", 1, achievements[2]);
		assertEquals("the best score stays", best, scores[0]);
	}

	@Test
	public void e_pausePageQuitsAfterConfirming() throws Exception {
		pause();
		for (int k = 0; k < 6; k++) // row 7 (row 5 is hidden without a more-games URL)
			Emu.key(-2);
		Emu.fire();
		Emu.waitPage(19);
		Emu.key(-2);
		Emu.fire();
		Emu.waitFor(() -> (Boolean) Emu.get("exitRequested"));
	}
}
