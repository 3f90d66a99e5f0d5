import static org.junit.Assert.*;
import java.util.Arrays;
import java.util.Vector;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** The name and the online boards, through the program's own network code against the stub server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	static HighScoreServer server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		server = HighScoreServer.start(0);
		port = server.port();
		Emu.start(serverKey() + ": http://127.0.0.1:" + port + "/");
		Emu.toMainMenu();
	}

	/** The app property that names the server: the key of game.jad's server URL line. */
	static String serverKey() throws Exception {
		for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("game.jad")))
			if (line.contains("http://127.0.0.1:8642/")) return line.substring(0, line.indexOf(':'));
		throw new AssertionError("no server URL in game.jad");
	}

	@AfterClass
	public static void stop() { server.stop(); }

	/** Moves the selection to the given row, fires it and waits for the given page. */
	static void choose(int row, int page) throws Exception {
		Emu.choose(row);
		Emu.waitPage(page);
	}

	static int sec() throws Exception { return (Integer) Emu.get("currentSection"); }

	/** Taps the OK row of the name page (rows 60 high from the page's top) and waits until its event has run. */
	static void tapOk() throws Exception {
		Emu.tap(320, ((int[]) ((Vector) Emu.get("currentScreen")).elementAt(0))[2]);
		Emu.waitFor(() -> !(Boolean) Emu.get("pendingRefresh"));
	}

	/** Types a name from the first cell as a user does: a symbol, then a pause until the cursor moves on. */
	static void type(String s) throws Exception {
		while ((Integer) Emu.get(Emu.get("nameInput"), "cursorPos") > 0) Emu.key(-3);
		for (char c : s.toCharArray()) {
			Emu.key(Character.toLowerCase(c));
			Emu.waitFor(() -> !(Boolean) Emu.get(Emu.get("nameInput"), "pending"));
		}
	}

	static String text() throws Exception { return Emu.get(Emu.get("nameInput"), "text").toString().trim(); }

	/** Opens board `row` of page 14 (21 -> `choice` -> message 5 -> OK), waits for the fetch and the given page. */
	static void fetch(int row, int choice, int page) throws Exception {
		choose(row, 21);
		choose(choice, 5);
		long before = (Long) Emu.get("lastActivityTime");
		Emu.fire();
		// the fetch thread has started and ended
		Emu.waitFor(() -> (Long) Emu.get("lastActivityTime") != before && !(Boolean) Emu.get("refreshPending") && (Boolean) Emu.get("requestDone"));
		Emu.waitPage(page);
	}

	@Test
	public void a_withoutTheUrlPropertiesTheMainMenuOffersNoMoreGamesOrBuyRow() throws Exception {
		String seen = "";
		for (int i = 0; i < 6; i++) {
			Emu.key(-2);
			seen += sec();
		}
		assertEquals("134577", seen);
	}

	@Test
	public void b_nameEntryRefusesABlankNameAndKeepsLettersDigitsSpace() throws Exception {
		choose(3, 15);
		tapOk();
		assertEquals(15, Emu.page());
		assertNull(Emu.get("nickname"));
		type("AB1 C");
		tapOk();
		Emu.waitPage(14);
		assertEquals("AB1 C", Emu.get("nickname"));
	}

	@Test
	public void c_fetchWithTheServerStoppedEndsInTheMessagePage() throws Exception {
		server.stop();
		fetch(1, 1, 5);
		assertEquals(400, Emu.get("delayFrames"));
		assertEquals(1, Emu.get("messageSlot"));
		choose(0, 14);
		server = HighScoreServer.start(port);
	}

	@Test
	public void d_retriedBoardRegistersSendsBestScoresAndShowsTheServersRanking() throws Exception {
		server.seed("TOP", 0, 9000);
		server.seed("LOW", 0, 100);
		((int[]) Emu.get("scores"))[0] = 4321;
		fetch(1, 1, 16);
		assertEquals(16, Emu.page());
		assertEquals(3, Emu.get("count"));
		assertArrayEquals(new Object[] { "TOP", "AB1 C", "LOW" }, Arrays.copyOf((Object[]) Emu.get("playerNames"), 3));
		assertEquals(4321, ((int[]) Emu.get("playerScores"))[1]);
		assertEquals(1, Emu.get("bestIndex"));
	}

	@Test
	public void e_changedNameReachesTheServer() throws Exception {
		choose(0, 21);
		choose(3, 14);
		choose(0, 15);
		assertEquals("AB1 C", text());
		type("     ");
		tapOk();
		assertEquals(15, Emu.page());
		assertEquals("AB1 C", text());
		type("ZED9 ");
		tapOk();
		Emu.waitPage(14);
		fetch(1, 2, 16);
		assertEquals("ZED9", ((Object[]) Emu.get("playerNames"))[1]);
	}

	@Test
	public void f_bestScoreViewerCyclesGameTypes013450() throws Exception {
		choose(0, 21);
		choose(0, 18);
		String seen = "" + Emu.get("menuIndex");
		for (int i = 0; i < 5; i++) {
			Emu.key(-4);
			seen += Emu.get("menuIndex");
		}
		assertEquals("013450", seen);
	}
}
