import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class StartupTest {
	@Test
	public void firstRunReachesTheLanguageMenuThenSoundSetupThenMainMenu() throws Exception {
		Emu.start();
		Emu.waitPage(0);
		Emu.key(-5);
		Emu.waitPage(1);
		Emu.key(-2);
		Emu.key(-5);
		Emu.waitPage(2);
		assertEquals(0, ((Number) Emu.get("languageIndex")).intValue());
	}
}
