/*
 * The maze round: player, four chasers, items, goals, lives and score.
 *
 * Data this class relies on (placeholder layout of our own):
 * - tiles[row * 57 + col], 29 rows x 57 cols, 8 map units per cell, cell centre = 8 * col + 4.
 *   Columns 0..28 are the left half, 29..56 the right half. tile & 0xbf is the kind:
 *   0 floor, 1 small item, 2 big item, 3 goal, 4 wall (never drawn). Bit 0x40 = drawn: an item
 *   still there, or an open goal. An eaten item keeps its kind with 0x40 cleared so a refill
 *   can put it back.
 * - Walls come from the track records 286 (left) and 299 (right), read in load(): 435 bytes =
 *   coarse tile frames, 15 rows x 29 cols of 22 px. Coarse (C, R) is byte 15R + C of record
 *   286 for C < 15 and byte 14R + C - 15 of record 299 for C >= 15. Frame 0 = floor, any other
 *   frame = wall. Fine cell (c, r) sits on coarse (c >> 1 .. (c + 1) >> 1, r >> 1 .. (r + 1) >> 1)
 *   and is a wall when any of those coarse tiles is. All 13 tracks of a side (286..298,
 *   299..311) must share one floor/wall pattern: a goal swaps the art, not the walls.
 * - Goal cells are fixed: left half's goal at (34, 14), right half's goal at (22, 14) (where
 *   GameScreen draws the goal labels); both must be floor.
 * - mapData.data (RecordReader.load 318 + mapId - 1): (col, row) byte pairs: player start, then the four
 *   car homes. itemData.data: big item cells; itemData.data2: small item cells (col, row pairs).
 *   Cells missing from the lists fall back to (28, 22) for the player and (28, 10) for cars.
 *   mapId 1 and itemMapId 2 are records 318 and 319. A cell in both item lists is a big item.
 * - Fine (2C, 2R) is drawn on the centre of coarse (C, R); odd fine cells lie between two coarse
 *   tiles. The grid does not wrap: outside it counts as wall. Car 0 starts out; cars 1..3 leave
 *   home 3, 6 and 9 s after the start. The lineData loops (record 312 + slot) are not used.
 * - clock.offsetX / offsetY (5, 38) put a 20 px sprite at a cell centre in GameScreen's mapping.
 */
import java.util.Random;

public final class GameLevel {

	public static final class Clock { public long prevTime, lastTime, timeLeft; public int offsetX = 5, offsetY = 38; public boolean flip; }
	public static final class Road { public int speed, lives, direction, lane; public boolean blocked; }
	/** Player (x, y), car (x, y, kind) and car state (kind, facing) holder. */
	public static final class Mover { public int x, y, kind, facing; }

	private static final int[] DX = {1, 0, -1, 0}, DY = {0, -1, 0, 1};
	private static final int GOAL_L = 14 * 57 + 34, GOAL_R = 14 * 57 + 22, WALL = 4;
	private static final int PLAYER_SPEED = 64, CAR_SPEED = 56, WEAK_SPEED = 32, BACK_SPEED = 128;
	private static final int FREEZE = 18, RESPAWN = 95, BONUS_HOLD = 4, GOAL_POINTS = 1000;

	public RecordReader trackData = new RecordReader();
	public int trackCount, trackIndex, mapId = 1, itemMapId = 2;
	public LevelHeader mapData = new LevelHeader(), itemData = new LevelHeader();
	public int leftRemaining, rightRemaining, leftPending, rightPending;
	public int leftTrackOffset, rightTrackOffset;
	public int difficulty, state, stepRate, substeps = 1, phase, countdown, goalSide;
	public boolean started;
	public Clock clock = new Clock();
	public Road road = new Road();
	public Mover player = new Mover();
	public Mover[] cars = new Mover[4], carStates = new Mover[4];
	public long duration = 180000L, nowTime, lapStart, goalBonus, bonus, score;
	public byte[] tiles = new byte[29 * 57];
	public int[][] zones = new int[7][3];
	public byte[] lineData;
	public byte firstByte, secondByte, lastByte, lastSecondByte;
	public int pointCount, lineIndex;

	private Random random;
	private int startLives, width, height, want = -1, pcell, catches, flipMs;
	private boolean leftOn = true, rightOn = true;
	/** Start cells (row * 57 + col): player, then the four car homes. */
	private int[] start = {22 * 57 + 28, 10 * 57 + 28, 10 * 57 + 28, 10 * 57 + 28, 10 * 57 + 28};
	private int[] rem = new int[5];
	/** Per returning car: distance of every cell to its home. */
	private int[][] back = new int[4][];

	public GameLevel(int seed) {
		random = new Random(seed);
		for (int i = 0; i < 4; i++) {
			cars[i] = new Mover();
			carStates[i] = new Mover();
		}
		for (int z = 0; z < 7; z++) {
			zones[z][2] = 127;
		}
	}

	public void setStart(int lives) {
		startLives = lives;
		road.lives = lives;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public void setFlags(boolean left, boolean right) {
		leftOn = left;
		rightOn = right;
	}

	public void setActive(boolean on) {
		started = false;
	}

	public void setSeed(long seed) {
		random.setSeed(seed);
	}

	public void release() {
		tiles = null;
		lineData = null;
		back = new int[4][];
		mapData.data = mapData.data2 = itemData.data = itemData.data2 = null;
	}

	/** A fresh round: walls from tracks 286 / 299, items and start cells from the headers. */
	public void load(int slot) {
		byte[] a = trackData.read(286), b = trackData.read(299);
		tiles = new byte[29 * 57];
		for (int row = 0; row < 29; row++) {
			for (int col = 0; col < 57; col++) {
				tiles[row * 57 + col] = wall(a, b, col, row) ? (byte) WALL : 0;
			}
		}
		mark(itemData.data2, 0x41);
		mark(itemData.data, 0x42);
		tiles[GOAL_L] = tiles[GOAL_R] = 3;
		byte[] m = mapData.data;
		for (int k = 0; m != null && k < 5 && 2 * k + 1 < m.length; k++) {
			start[k] = m[2 * k + 1] * 57 + m[2 * k];
		}
		refill(true);
		refill(false);
		road.lives = startLives;
		road.speed = PLAYER_SPEED;
		for (int z = 0; z < 7; z++) {
			zones[z][2] = 127;
		}
		score = bonus = goalBonus = 0;
		goalSide = leftTrackOffset = rightTrackOffset = 0;
		nowTime = lapStart = clock.lastTime;
		duration = 180000L;
		phase = state = countdown = catches = 0;
		substeps = 1;
		started = false;
		reset();
	}

	/** Once per frame: clears goalSide and runs the fall, respawn, freeze and bonus counters. */
	public void update() {
		goalSide = 0;
		if (state == 1) {
			if (++countdown >= RESPAWN && road.lives >= 0) {
				reset();
				state = countdown = 0;
			}
		} else if (state == 2) {
			if (++countdown >= FREEZE) {
				state = countdown = 0;
			}
		} else if (state == 0 && bonus > 0 && ++countdown > BONUS_HOLD) {
			bonus = countdown = 0;
		}
	}

	public void setElapsed(int ms) {
		flipMs += ms;
		if (flipMs >= 100) {
			flipMs -= 100;
			clock.flip = !clock.flip;
		}
	}

	/** A swipe steers (and starts the round); null runs one substep from prevTime to lastTime. */
	public void applyInput(SwipeInput s) {
		if (s != null) {
			int g = s.gesture, d = g == 4 ? 0 : g == 8 ? 1 : g == 1 ? 2 : g == 2 ? 3 : -1;
			if (d >= 0) {
				want = d;
				if (!started) {
					started = true;
					lapStart = nowTime;
				}
			}
			return;
		}
		int dt = (int) (clock.lastTime - clock.prevTime);
		nowTime = clock.lastTime;
		stepRate = road.speed;
		for (int i = 0; i < 4; i++) {
			stepRate = Math.max(stepRate, speed(i));
		}
		if (state != 0 || !started || dt <= 0) {
			return;
		}
		if (clock.timeLeft > 0 && (clock.timeLeft -= dt) <= 0) {
			clock.timeLeft = 0;
			setKinds(2, 1);
		}
		for (int i = 1; i < 4; i++) {
			if (carStates[i].kind == 0 && nowTime - lapStart >= 3000L * i) {
				carStates[i].kind = clock.timeLeft > 0 ? 2 : 1;
			}
		}
		int[] n = new int[5];
		int most = 0;
		for (int k = 0; k < 5; k++) {
			rem[k] += (k < 4 ? speed(k) : road.speed) * dt;
			n[k] = rem[k] / 1000;
			rem[k] %= 1000;
			most = Math.max(most, n[k]);
		}
		for (int u = 0; u < most && state == 0; u++) {
			for (int k = 0; k < 5 && state == 0; k++) {
				if (u < n[k]) {
					if (k < 4) {
						stepCar(k);
					} else {
						stepPlayer();
					}
					hits();
				}
			}
		}
	}

	private int speed(int i) {
		int k = carStates[i].kind;
		return k == 1 ? CAR_SPEED : k == 2 ? WEAK_SPEED : k == 3 ? BACK_SPEED : 0;
	}

	private void setKinds(int from, int to) {
		for (int i = 0; i < 4; i++) {
			if (carStates[i].kind == from) {
				carStates[i].kind = to;
			}
		}
	}

	private boolean canGo(Mover m, int d) {
		int col = (m.x >> 3) + DX[d], row = (m.y >> 3) + DY[d];
		return col >= 0 && col < 57 && row >= 0 && row < 29 && (tiles[row * 57 + col] & 0xbf) != WALL;
	}

	private static boolean centred(Mover m) {
		return (m.x & 7) == 4 && (m.y & 7) == 4;
	}

	private void stepPlayer() {
		int d = road.direction;
		if (want == (d ^ 2)) {
			d = want;
		}
		if (centred(player)) {
			if (want >= 0 && canGo(player, want)) {
				d = want;
			}
			road.blocked = !canGo(player, d);
		}
		road.direction = d;
		if (road.blocked) {
			return;
		}
		player.x += DX[d];
		player.y += DY[d];
		road.lane = player.x >> 3;
		int cell = (player.y >> 3) * 57 + (player.x >> 3);
		if (cell != pcell) {
			pcell = cell;
			enter(cell);
		}
	}

	private void stepCar(int i) {
		Mover c = cars[i], l = carStates[i];
		int d = l.facing;
		if (centred(c)) {
			int cell = (c.y >> 3) * 57 + (c.x >> 3);
			if (l.kind == 3 && cell == start[i + 1]) {
				l.kind = 1;
			}
			int best = -1, low = Integer.MAX_VALUE, r = random.nextInt(4);
			for (int k = 0; k < 4; k++) {
				int e = (r + k) & 3;
				if (e != (d ^ 2) && canGo(c, e)) {
					int v = l.kind == 3 && back[i] != null ? back[i][cell + DY[e] * 57 + DX[e]] : 0;
					if (v < low) {
						best = e;
						low = v;
					}
				}
			}
			if (best < 0 && canGo(c, d ^ 2)) {
				best = d ^ 2;
			}
			if (best < 0) {
				return;
			}
			l.facing = d = best;
		}
		c.x += DX[d];
		c.y += DY[d];
	}

	/** A car meeting the player: normal costs a life, weak gives a bonus and returns home. */
	private void hits() {
		for (int i = 0; i < 4 && state == 0; i++) {
			int k = carStates[i].kind;
			if ((k == 1 || k == 2) && Math.abs(cars[i].x - player.x) < 6 && Math.abs(cars[i].y - player.y) < 6) {
				countdown = 0;
				if (k == 1) {
					state = 1;
					road.lives--;
					started = false;
				} else {
					state = 2;
					catches++;
					bonus = 400 * Math.min(catches, 8);
					score += bonus;
					carStates[i].kind = 3;
					back[i] = distances(start[i + 1]);
				}
			}
		}
	}

	private void enter(int cell) {
		int t = tiles[cell], k = t & 0xbf;
		boolean left = cell % 57 < 29;
		if ((t & 0x40) != 0 && (k == 1 || k == 2)) {
			tiles[cell] = (byte) k;
			if (k == 1) {
				score += 10;
				if (left) leftRemaining--; else rightRemaining--;
			} else {
				score += 50;
				if (left) leftPending--; else rightPending--;
				catches = 0;
				setKinds(1, 2);
				clock.timeLeft = 6000L;
			}
			if (done(left)) {
				tiles[left ? GOAL_L : GOAL_R] = 0x43;
			}
		} else if ((cell == GOAL_L || cell == GOAL_R) && done(cell == GOAL_L)) {
			left = cell == GOAL_L;
			if (left) {
				leftTrackOffset = (leftTrackOffset + 1) % 13;
			} else {
				rightTrackOffset = (rightTrackOffset + 1) % 13;
			}
			refill(left);
			goalBonus = GOAL_POINTS;
			score += goalBonus;
			lapStart = nowTime;
			goalSide = left ? 1 : 2;
		}
	}

	private boolean done(boolean left) {
		return left ? leftOn && leftRemaining == 0 && leftPending == 0 : rightOn && rightRemaining == 0 && rightPending == 0;
	}

	/** Puts back every item of a half, recounts it and closes its goal (opened when empty). */
	private void refill(boolean left) {
		int small = 0, big = 0;
		for (int row = 0; row < 29; row++) {
			for (int col = left ? 0 : 29; col < (left ? 29 : 57); col++) {
				int i = row * 57 + col, k = tiles[i] & 0xbf;
				if (k == 1 || k == 2) {
					tiles[i] = (byte) (k | 0x40);
					if (k == 1) small++; else big++;
				}
			}
		}
		if (left) {
			leftRemaining = small;
			leftPending = big;
		} else {
			rightRemaining = small;
			rightPending = big;
		}
		tiles[left ? GOAL_L : GOAL_R] = (byte) (done(left) ? 0x43 : 3);
	}

	/** Player and cars back to their start cells; car 0 out, the others parked. */
	private void reset() {
		for (int k = 0; k < 5; k++) {
			Mover m = k == 0 ? player : cars[k - 1];
			m.x = start[k] % 57 * 8 + 4;
			m.y = start[k] / 57 * 8 + 4;
			rem[k] = 0;
			if (k > 0) {
				carStates[k - 1].kind = k == 1 ? 1 : 0;
				carStates[k - 1].facing = 1;
				back[k - 1] = null;
			}
		}
		pcell = start[0];
		road.lane = player.x >> 3;
		road.direction = 2;
		road.blocked = false;
		want = -1;
		clock.timeLeft = 0;
	}

	private void mark(byte[] cells, int value) {
		for (int j = 0; cells != null && j + 1 < cells.length; j += 2) {
			tiles[cells[j + 1] * 57 + cells[j]] = (byte) value;
		}
	}

	/** Fine cell (col, row) is a wall when a coarse track tile under it is not frame 0. */
	private static boolean wall(byte[] a, byte[] b, int col, int row) {
		for (int r = row >> 1; r <= (row + 1) >> 1; r++) {
			for (int c = col >> 1; c <= (col + 1) >> 1; c++) {
				byte[] t = c < 15 ? a : b;
				int i = c < 15 ? 15 * r + c : 14 * r + c - 15;
				if (t != null && i < t.length && t[i] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** Steps from every cell to target through open cells (breadth first). */
	private int[] distances(int target) {
		int[] dist = new int[29 * 57], queue = new int[29 * 57];
		for (int i = 0; i < dist.length; i++) {
			dist[i] = 9999;
		}
		dist[target] = 0;
		queue[0] = target;
		for (int head = 0, tail = 1; head < tail; head++) {
			int i = queue[head];
			for (int d = 0; d < 4; d++) {
				int col = i % 57 + DX[d], row = i / 57 + DY[d], j = row * 57 + col;
				if (col >= 0 && col < 57 && row >= 0 && row < 29 && (tiles[j] & 0xbf) != WALL && dist[j] > dist[i] + 1) {
					dist[j] = dist[i] + 1;
					queue[tail++] = j;
				}
			}
		}
		return dist;
	}
}
