/*
 * Acts as the MIDlet entry point and keeps no fields of its own; everything it reads or decides is
 * stored in static fields on MenuScreen. The first startApp call copies application properties
 * into those fields, loads the saved profile and records, shows a GameView and fixes the start of
 * the current day. run is the body of a background thread that performs the online exchange chosen
 * by MenuScreen.onlineTask and reports completion through requestDone. playerUpdate reacts to the
 * audio device being lost or regained.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class App extends MIDlet implements Runnable, PlayerListener {

    public App() {
    }

    public final void startApp() throws MIDletStateChangeException {
        // The guard makes startApp run its setup once, so a resume after pauseApp neither reloads
        // profile and records nor replaces the current screen.
        if (MenuScreen.app == null) {
            MenuScreen.app = this;
            MenuScreen.locale = getAppProperty(MenuScreen.langPackName);
            // moreGamesEnabled is set true only for a present, non-empty URL property, and the
            // status check below still turns it off when the status property is absent or "off".
            if (getAppProperty(MenuScreen.moreGamesUrlKey)!= null && !getAppProperty(MenuScreen.moreGamesUrlKey).equals("")) {
                MenuScreen.moreGamesEnabled = true;
            }
            if (getAppProperty(MenuScreen.moreGamesStatusKey) == null || getAppProperty(MenuScreen.moreGamesStatusKey).equals("off")) {
                MenuScreen.moreGamesEnabled = false;
            }
            // Only the exact value "no" clears hasFullVersion; a missing or other value leaves it
            // as it was.
            if (getAppProperty(MenuScreen.leaderboardName)!= null && getAppProperty(MenuScreen.leaderboardName).equals(new String("no"))) {
                MenuScreen.hasFullVersion = false;
            }
            // setupDone is the leaderboard flag too: with it, pages 14 and 18 lead on to the online boards (page 21)
            MenuScreen.setupDone = MenuScreen.hasFullVersion;
            if (getAppProperty(MenuScreen.vendorKey)!= null) {
                MenuScreen.vendor = getAppProperty(MenuScreen.vendorKey);
            }
            MenuScreen.version = getAppProperty("MIDlet-Version");
            try {
                // A missing or non-numeric property makes parseInt throw, and the catch falls back
                // to 60000.
                MenuScreen.connectionTimeout = Integer.parseInt(getAppProperty(MenuScreen.connectionTimeoutKey));
            } catch (Exception e) {
                MenuScreen.connectionTimeout = 60000;
            }
            try {
                MenuScreen.loadProfile();
            } catch (Exception e) {
            }
            MenuScreen.requestedMode = 0;
            MenuScreen.loadRecords();
            MenuScreen.display = Display.getDisplay(MenuScreen.app);
            MenuScreen.display.setCurrent(new GameView(true, this));
            MenuScreen.loadConfig();
            if (getAppProperty(MenuScreen.hiscoreHtmlName) != null) MenuScreen.serverUrl = getAppProperty(MenuScreen.hiscoreHtmlName);
            // dayStartSeconds briefly holds milliseconds here and is overwritten below with whole
            // seconds.
            MenuScreen.dayStartSeconds = System.currentTimeMillis();
            MenuScreen.startDate = new Date(MenuScreen.dayStartSeconds);
            MenuScreen.calendar = Calendar.getInstance();
            MenuScreen.calendar.setTime(MenuScreen.startDate);
            // Moves the time to 00:00:01 of today in the default time zone; the millisecond field
            // is not reset, so the division by 1000 drops it: 14:30:12.345 becomes 00:00:01.345,
            // then seconds since the epoch.
            MenuScreen.calendar.set(Calendar.HOUR_OF_DAY, 0);
            MenuScreen.calendar.set(Calendar.MINUTE, 0);
            MenuScreen.calendar.set(Calendar.SECOND, 1);
            MenuScreen.startDate = MenuScreen.calendar.getTime();
            MenuScreen.dayStartSeconds = MenuScreen.startDate.getTime() / 1000;
            if(MenuScreen.profileName != null && MenuScreen.profileName.equals("")) {
                MenuScreen.profileName = null;
            }
            if(MenuScreen.nickname == null) {
                MenuScreen.nameRequired = true;
            }
            if(MenuScreen.nickname != null && MenuScreen.nickname.equals("")) {
                MenuScreen.nameRequired = true;
            }
        }
    }

    public final void pauseApp() {
        // The capture flags are raised only in game mode 3 with an existing view; audio stops in
        // every case.
        if (MenuScreen.gameMode == 3 && MenuScreen.gameView != null) {
            MenuScreen.gameView.captureScreen = true;
            MenuScreen.gameView.screenshotTaken = true;
        }
        MenuScreen.stopAudio();
    }

    public final void destroyApp(boolean flag) throws MIDletStateChangeException {
    }

    public final void run() {
        try {
            // refreshPending stays true while the exchange runs; the two lines after the try run
            // even when it throws, so requestDone is always set and refreshPending cleared.
            MenuScreen.lastActivityTime = System.currentTimeMillis();
            MenuScreen.refreshPending = true;
            switch (MenuScreen.onlineTask) {
                case 0:
                    if (MenuScreen.profileName == null || MenuScreen.profileName.equals("")) {
                        // With no profile name a new registration is made under the nickname and
                        // the returned name is stored; otherwise the existing profile logs in.
                        MenuScreen.profileName = MenuScreen.register(MenuScreen.nickname);
                    } else {
                        MenuScreen.login(MenuScreen.profileName);
                    }
                    // Error code 1 skips every follow-up request; a pending name change is cleared
                    // only after changeName returns without throwing.
                    if (MenuScreen.requestError != 1) {
                        if (MenuScreen.nameChangePending) {
                            MenuScreen.changeName();
                            MenuScreen.nameChangePending = false;
                        }
                        if (MenuScreen.profileName != null) {
                            MenuScreen.sendResults();
                            MenuScreen.loadStats(MenuScreen.selectedMode, MenuScreen.selectedVariant, MenuScreen.canContinue);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
        }
        MenuScreen.requestDone = true;
        MenuScreen.refreshPending = false;
    }

    public final void playerUpdate(Player player, String e, Object obj) {
		if (e == PlayerListener.DEVICE_UNAVAILABLE) {
            // On loss, playerUnavailable becomes true only when track 0 is current, so only that
            // case is restarted when the device returns.
            MenuScreen.playerUnavailable = (MenuScreen.currentTrack == 0);
			MenuScreen.stopPlayer();
		} else if (e == PlayerListener.DEVICE_AVAILABLE && MenuScreen.playerUnavailable) {
			// Clearing the flag first makes a repeated availability event do nothing.
			MenuScreen.playerUnavailable = false;
			MenuScreen.stopPlayer();
			MenuScreen.setInitialized(0);
		}
    }
}
