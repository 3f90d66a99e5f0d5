/*
 * Drives GameLevel directly, with no track data loaded: level() walls off the whole grid and opens
 * a small corridor map, then each test sets tiles, counters or car kinds by hand. run() advances
 * the clock in 50 ms substeps through applyInput(null), swipe() sends one steering gesture, and
 * frames() calls update() once per frame. The tests check movement, eating, goals, catches,
 * respawns and power timing by tracing positions and counters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameLevelTest {

	private static final int GOAL_L = 14 * 57 + 34;
	private GameLevel g;

	/** All walls except row 5 (cols 1..40) and col 10 (rows 1..5); player at (2, 5) moving; cars shut in (0, 0). */
	private void level() {
		g = new GameLevel(1);
		for (int i = 0; i < g.tiles.length; i++) {
			g.tiles[i] = 4;
		}
		for (int c = 1; c <= 40; c++) {
			g.tiles[5 * 57 + c] = 0;
		}
		for (int r = 1; r <= 5; r++) {
			g.tiles[r * 57 + 10] = 0;
		}
		// Cell (0, 0) is a wall bounded by walls and the grid edge, so stepCar finds no way out
		// and a car given a speed stays far from the player; the cars' kinds start at 0, parked.
		put(g.player, 2, 5);
		for (int i = 0; i < 4; i++) {
			put(g.cars[i], 0, 0);
		}
		g.road.speed = 64;
		g.road.lives = 2;
		// Setting started directly, not by a swipe, leaves lapStart at 0, so car release times
		// count from clock 0.
		g.started = true;
	}

	private static void put(GameLevel.Mover m, int col, int row) {
		m.x = col * 8 + 4;
		m.y = row * 8 + 4;
	}

	private void run(int ms) {
		// Each pass is one 50 ms substep: at speed 64 it gives 3200 / 1000 = 3 units, with 200
		// kept in rem, so 3.2 units per pass.
		for (int t = 0; t < ms; t += 50) {
			g.clock.prevTime = g.clock.lastTime;
			g.clock.lastTime += 50;
			g.applyInput(null);
		}
	}

	private void swipe(int gesture) {
		SwipeInput s = new SwipeInput();
		s.gesture = gesture;
		g.applyInput(s);
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++) {
			g.update();
		}
	}

	@Test
	public void movesOnlyThroughOpenCellsAndTurnsAtCentres() {
		level();
		g.started = false;
		run(500);
		assertEquals(20, g.player.x);
		// Gesture 1 is left (direction 2), the reverse of the current direction 0, so the turn is
		// immediate.
		swipe(1);
		run(1000);
		assertEquals("stopped by the wall at col 0", 12, g.player.x);
		assertTrue(g.road.blocked);
		swipe(8);
		run(2000);
		assertEquals("col 1 has no way up", 44, g.player.y);
		swipe(4);
		// About 19 units from x 12 reach x 31, before the col 10 centre at x 84, so the up request
		// waits for that crossing.
		run(300);
		swipe(8);
		run(2000);
		assertEquals("turned up at the crossing", 84, g.player.x);
		assertEquals(12, g.player.y);
		assertEquals(1, g.road.direction);
	}

	@Test
	public void eatingCountsEachHalfAndPowerWeakensCars() {
		level();
		g.tiles[5 * 57 + 3] = 0x41;
		g.tiles[5 * 57 + 4] = 0x42;
		g.tiles[5 * 57 + 35] = 0x41;
		g.leftRemaining = g.leftPending = g.rightRemaining = 1;
		g.carStates[1].kind = 1;
		swipe(4);
		// About 44 units from x 20 cross cells 3 and 4: 10 + 50 = 60, the big item weakens car 1
		// and both left counts reach zero.
		run(700);
		assertEquals(1, g.tiles[5 * 57 + 3]);
		assertEquals(2, g.tiles[5 * 57 + 4]);
		assertEquals(0, g.leftRemaining);
		assertEquals(0, g.leftPending);
		assertEquals(1, g.rightRemaining);
		assertEquals(60, g.score);
		assertEquals(2, g.carStates[1].kind);
		assertTrue(g.clock.timeLeft > 0);
		assertTrue("left goal opens", (g.tiles[GOAL_L] & 0x40) != 0);
		run(4000);
		assertEquals(0, g.rightRemaining);
		assertEquals(70, g.score);
	}

	/** Row 5 and col 34 down to the left goal (34, 14); one item at (3, 5), one already eaten at (5, 5). */
	private void goalLevel(int startCol) {
		level();
		for (int r = 5; r <= 14; r++) {
			g.tiles[r * 57 + 34] = 0;
		}
		g.tiles[GOAL_L] = 3;
		g.tiles[5 * 57 + 3] = 0x41;
		g.tiles[5 * 57 + 5] = 1;
		g.leftRemaining = 1;
		put(g.player, startCol, 5);
		swipe(4);
		// The last request is down, so the player keeps going right and can turn down only at col
		// 34.
		swipe(2);
		run(8000);
	}

	@Test
	public void goalOnlyWhenHalfIsEmptyThenSwapsAndRefills() {
		// Starting at col 4 skips the item at col 3, so leftRemaining stays 1 and the goal cell
		// scores nothing.
		goalLevel(4);
		assertEquals(34 * 8 + 4, g.player.x);
		assertEquals(14 * 8 + 4, g.player.y);
		assertEquals(0, g.goalSide);
		assertEquals(0, g.leftTrackOffset);
		goalLevel(2);
		assertEquals(1, g.goalSide);
		assertEquals(1, g.leftTrackOffset);
		// refill scans cols 0..28 and restores both kind 1 tiles, the one already eaten included.
		assertEquals(2, g.leftRemaining);
		assertEquals(0x41, g.tiles[5 * 57 + 3]);
		assertEquals(0x41, g.tiles[5 * 57 + 5]);
		assertEquals(3, g.tiles[GOAL_L]);
		assertEquals(1000, g.goalBonus);
		assertEquals(1010, g.score);
		g.update();
		assertEquals("goalSide lasts one frame", 0, g.goalSide);
		run(500);
		assertEquals(0, g.goalSide);
		assertEquals(1, g.leftTrackOffset);
	}

	@Test
	public void weakCarCaughtGivesRisingBonusCappedAt3200() {
		level();
		for (int k = 1; k <= 9; k++) {
			g.cars[0].x = g.player.x;
			g.cars[0].y = g.player.y;
			g.carStates[0].kind = 2;
			// The weak car takes 1 step and the player 3; the car steps first, so hits() catches
			// it 1 unit away.
			run(50);
			assertEquals(2, g.state);
			assertEquals(3, g.carStates[0].kind);
			assertEquals(400 * Math.min(k, 8), g.bonus);
			frames(17);
			assertEquals(2, g.state);
			frames(1);
			assertEquals(0, g.state);
			assertTrue("bonus still shown after the freeze", g.bonus > 0);
		}
		// catches is reset only by a big item, so the ninth catch pays the 3200 cap again.
		assertEquals(400 * (1 + 2 + 3 + 4 + 5 + 6 + 7 + 8 + 8), g.score);
		assertEquals(2, g.road.lives);
		frames(10);
		assertEquals(0, g.bonus);
	}

	@Test
	public void caughtCarGoesHomeTheShortestWayThenChasesAgain() {
		level();
		for (int r = 6; r <= 10; r++) { // the cars' home (28, 10) below row 5
			g.tiles[r * 57 + 28] = 0;
		}
		g.road.speed = 0;
		g.cars[0].x = g.player.x;
		g.cars[0].y = g.player.y;
		g.carStates[0].kind = 2;
		run(50);
		frames(18);
		run(1900); // 31 cells of 8 units at 128 units/s take 1.94 s
		assertEquals(3, g.carStates[0].kind);
		run(100);
		assertEquals(1, g.carStates[0].kind);
		assertTrue(Math.abs(g.cars[0].x - (28 * 8 + 4)) + Math.abs(g.cars[0].y - (10 * 8 + 4)) <= 8);
	}

	@Test
	public void normalCarCostsALifeThenRespawnsOrEndsTheRun() {
		level();
		g.cars[1].x = g.player.x;
		g.cars[1].y = g.player.y;
		g.carStates[1].kind = 1;
		run(50);
		assertEquals(1, g.state);
		assertEquals(1, g.road.lives);
		assertTrue(!g.started);
		int x = g.player.x;
		run(1000);
		assertEquals(x, g.player.x);
		frames(63);
		assertEquals(63, g.countdown);
		assertEquals(1, g.state);
		frames(32);
		// Countdown 95 with lives 1 resets everyone to the default start cell (28, 22).
		assertEquals("respawned before countdown 96", 0, g.state);
		assertEquals(0, g.countdown);
		assertEquals(28 * 8 + 4, g.player.x);

		level();
		g.road.lives = 0;
		g.cars[1].x = g.player.x;
		g.cars[1].y = g.player.y;
		g.carStates[1].kind = 1;
		run(50);
		assertEquals(-1, g.road.lives);
		frames(200);
		// Lives of -1 fail the lives >= 0 test, so the countdown grows with no reset.
		assertEquals("no lives left: the run stays in state 1", 1, g.state);
	}

	@Test
	public void powerAndParkedCarsRunOnLevelTime() {
		level();
		g.carStates[1].kind = 2;
		g.clock.timeLeft = 1000;
		g.started = false;
		run(2000);
		assertEquals(1000, g.clock.timeLeft);
		g.started = true;
		run(900);
		assertEquals(2, g.carStates[1].kind);
		run(200);
		assertEquals(0, g.clock.timeLeft);
		assertEquals(1, g.carStates[1].kind);
		assertEquals(0, g.carStates[3].kind);
		// nowTime includes the 2000 ms run while not started, so the clock reaches 9000 here.
		run(9000 - 3100);
		assertEquals("car 3 leaves after 9 s", 1, g.carStates[3].kind);
	}
}
