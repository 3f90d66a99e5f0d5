import static org.junit.Assert.*;
import java.util.*;
import org.junit.Test;

/** "More games" and the buy page hand the URLs of the app properties to platformRequest. */
public class OnlineUrlTest {
	static final String MORE = "http://127.0.0.1:9/more", BUY = "http://127.0.0.1:9/buy";

	@Test
	public void moreGamesAndBuyReachPlatformRequestWithThePropertyUrlAndTheTrialStaysLocked() throws Exception {
		// MicroEmulator answers platformRequest with this info message
		List<String> requested = Collections.synchronizedList(new ArrayList<String>());
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> requested.add(text));
		Emu.start("more_games_url: " + MORE, "more_games_status: on");
		// the buy URL as GameView reads it from the trial property at start; its presence turns the lock on
		Emu.set("extraText", BUY);
		Emu.set("demoMode", true);
		Emu.toMainMenu();
		Emu.key(-2);
		Emu.key(-2);
		Emu.fire();
		Emu.waitFor(() -> requested.size() == 1);
		assertTrue(requested.get(0).endsWith(" " + MORE));
		for (int i = 0; i < 4; i++) Emu.key(-2);
		Emu.fire();
		Emu.waitPage(20);
		Emu.fire();
		Emu.waitFor(() -> requested.size() == 2);
		assertTrue(requested.get(1).endsWith(" " + BUY));
		assertEquals(true, Emu.get("demoMode"));
	}
}
