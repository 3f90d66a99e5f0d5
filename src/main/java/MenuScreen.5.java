/*
 * Routes menu input for a J2ME game. onEvent receives an event code, the menu it came from and the
 * chosen item, and it works out which menu that is by comparing the menu by reference with entries
 * of addNeighbor2. Event 0 acts on a chosen item, event 2 repeats a few of those actions, and
 * event 3 returns from a menu to an earlier one. All the state is held in static fields shared
 * with the rest of the program, so the menu flow runs on flags such as preloadedHandlers,
 * returnMenu, fromGameMenu, fromPlayMenu, setupDone and nameRequired: one screen writes them and a
 * later screen reads them when it is confirmed or left. The very first event is not handled; it is
 * recorded along with a timestamp.
 */
import java.util.Vector;
import javax.microedition.lcdui.game.Sprite;

/**
 * Everything onEvent reads and writes is static, so every caller and every screen works on one
 * shared copy of the menu state rather than on a MenuScreen instance.
 */
public final class MenuScreen {
   /**
    * This is the only instance field, and onEvent never reads it.
    */
   public int[][] sizePairs = {{1, 1}, {4, 2}, {6, 2}, {20, 4}, {20, 4}, {20, 4}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};
   /**
    * onEvent compares parent with these entries using ==, not by content. The array must hold at
    * least 22 entries before the first event that gets past the gate, because indexes up to 21 are
    * read. Null entries are allowed, since comparing a menu with null just fails.
    */
   public static Vector[] addNeighbor2;
   public static int selectedItem;
   public static boolean menuEnabled = false;
   /**
    * There are twelve cache slots, and onEvent only ever sets entries to null. Leaving menu 14
    * drops slots 0–3 and 7, resuming from menu 13 drops 4, 6 and 9, and backing out of menu 3
    * drops slot 5.
    */
   public static Vector[] cachedMenus = new Vector[12];
   /**
    * Decides what confirming menu 5 or menu 19 does. onEvent sets it to 0 from menu 21, to 5 from
    * menu 3, and to 9, 4 or 6 from menu 13, and the later handler switches on the stored value.
    */
   public static int preloadedHandlers = 0;
   public static int scrollX;
   public static int scrollY;
   public static int scrollLimit;
   public static boolean gameRunning = false;
   public static int nextState = 0;
   public static Sprite buttonSprite;
   public static byte menuFlags = 0;
   public static int cachedEventCount = 0;
   public static int tickCount = 0;
   public static Sprite previewSprite;
   public static Sprite overlaySprite;
   public static byte selectedEntry = 0;
   public static byte selectedSlot = 0;
   public static byte firstCode = 110;
   public static byte secondCode = 114;
   public static byte thirdCode = 117;
   /**
    * While this is true, leaving options (menu 10) or menu 3 goes back to menu 13 instead of menu
    * 2. Menu 13 sets it, and any event 0 from a menu other than 10 clears it.
    */
   public static boolean fromGameMenu = false;
   public static boolean pendingSave = false;
   public static boolean blur = false;
   public static boolean pendingEvent = true;
   /**
    * -1 means that no event has been recorded yet. The first event whose mode is not -1 stores the
    * current time here, so afterwards the recording branch is never taken again.
    */
   public static long decayRate = -1L;
   /**
    * renderHeight, particleOverloadThreshold and pendingMode hold the event code, the menu and the
    * item of that first recorded event.
    */
   public static int renderHeight;
   public static Vector particleOverloadThreshold;
   public static int pendingMode;
   public static boolean quitFlag = false;
   public static boolean quitToMenu = false;
   /**
    * Read when item 1 of menu 20 is chosen. A value of 1 resets gameView if a game is running and
    * then ends the game, 2 starts a new game, and any other value only clears the quit flags.
    */
   public static int exitAction = 0;
   /**
    * Records which menu asked to quit: 0 for menu 6, 1 for menu 2 and 2 for menu 13. Case 11 of
    * item 1 on menu 5 uses it to show that same menu again.
    */
   public static int returnMenu = 0;
   public static byte upperBound = 127;
   public static byte lowerBound = 0;
   public static MatchConfig matchConfig;
   public static int notAnimating;
   public static int loadStage = 0;
   public static GameView gameView;
   public static boolean traceEnabled = false;
   /**
    * A language's position in this array is its number. Item n of menu 0 stores n in
    * languageIndex, so item 3 selects "de".
    */
   public static final String[] languages = {"en", "fr", "it", "de", "es", "ru", "pl", "pt", "ab", "ct", "ce", "br"};
   public static App app;
   public static TextInput nameInput;
   public static boolean fromPlayMenu;
   public static int selectedMode;
   public static int selectedVariant;
   public static boolean primaryChoice;
   public static boolean maxBloom;
   public static boolean nameRequired;
   public static boolean showIntro;
   public static boolean loadFinished;
   public static int listScroll;
   /**
    * onEvent treats -1 as "no language chosen yet". Menu 0 uses this to choose the first-run path,
    * and back on menu 0 is ignored until a language has been picked.
    */
   public static int languageIndex;
   public static boolean demoMode;
   public static boolean setupDone;
   /**
    * Set to 200, together with selectedItem = -1, whenever menu 21 or menu 14 picks a play option.
    * The one exception is item 1 of menu 14, which leaves both as they are.
    */
   public static int menuTimeout;
   public static String playerName;

   public static final void onEvent(int event, Vector parent, int mode) throws Exception {
      // The first event is only recorded; while it is pending, later events are ignored.
      if (decayRate == -1L && mode != -1) {
         // blur stays true after the first event is recorded, so the check below drops every later
         // event for as long as blur remains set. A mode of -1 never gets recorded and goes
         // straight to that check.
         blur = true;
         pendingEvent = true;
         decayRate = System.currentTimeMillis();
         renderHeight = event;
         particleOverloadThreshold = parent;
         pendingMode = mode;
         return;
      }
      if (blur) {
         return;
      }

      // Event 2 handles menus 20, 15, 5 and 18. Each test compares parent by reference, so only
      // the block for that one menu runs, unless addNeighbor2 holds the same menu twice.
      if (event == 2) {
         // Does the same as item 0 on menu 20 under event 0: it raises quitFlag and leaves
         // quitToMenu untouched.
         if (parent == addNeighbor2[20]) {
            notAnimating = 5;
            quitFlag = true;
         }
         if (parent == addNeighbor2[15]) {
            // A name is accepted only if it still has characters after trim(). The stored
            // playerName is whatever key() returns, spaces included. A blank entry puts the
            // previous name back in the input, or empty text if there is no previous name.
            String str = nameInput.key();
            str = str.trim();
            if (str.length() > 0) {
               playerName = nameInput.key();
               nameInput.left();
               // maxBloom is raised only when nameRequired was false. In both cases nameRequired
               // is then cleared and menu 14 is shown.
               if (!nameRequired) {
                  maxBloom = true;
               }
               nameRequired = false;
               selectFirstSelectable(addNeighbor2[14]);
            } else {
               nameInput.left();
               if (playerName != null) {
                  nameInput.setText(playerName);
               } else {
                  nameInput.setText("");
               }
            }
         }
         // The same dispatch as item 0 of menu 5 under event 0, except that value 10 has no branch
         // here, so it does nothing.
         if (parent == addNeighbor2[5]) {
            switch (preloadedHandlers) {
               case 0:
                  loadFinished = false;
                  // Value 0 clears loadFinished before it starts the App runnable on a new thread.
                  // It then opens menu 16 and turns showIntro off, so the next time play is chosen
                  // from menu 21 the code skips showing menu 5.
                  new Thread(app).start();
                  selectFirstSelectable(addNeighbor2[16]);
                  showIntro = false;
                  break;
               case 1:
               case 2:
                  selectFirstSelectable(addNeighbor2[14]);
                  break;
               case 5:
                  // Value 5 comes from item 4 of menu 3. onWaveStart runs before the code goes
                  // back to menu 3.
                  onWaveStart();
                  selectFirstSelectable(addNeighbor2[3]);
                  break;
               case 8:
               case 9:
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
            }
         }
         if (parent == addNeighbor2[18]) {
            // Cycles through the slots 0..5, skipping slot 2.
            selectedSlot = selectedSlot < 5 ? ++selectedSlot : (byte) 0;
            // The increment happens only when the slot is below 5, and the skip is checked after
            // it. So from 1 the slot becomes 2 and is then bumped to 3, from 4 it becomes 5, and
            // from 5 it wraps to 0.
            if (selectedSlot == 2) {
               selectedSlot++;
            }
            System.currentTimeMillis();
         }
      }
      // Under event 0, mode selects which branch runs inside each menu's block. Items that have no
      // case leave the state as it is.
      if (event == 0) {
         if (parent == addNeighbor2[20]) {
            // Item 0 raises quitFlag. Item 1 clears both quit flags and then performs exitAction,
            // and it resets gameView first only when gameRunning is set.
            switch (mode) {
               case 0:
                  notAnimating = 5;
                  quitFlag = true;
                  break;
               case 1:
                  notAnimating = 5;
                  quitFlag = false;
                  quitToMenu = false;
                  switch (exitAction) {
                     case 1:
                        if (gameRunning) {
                           gameView.reset();
                        }
                        endGame();
                        break;
                     case 2:
                        startGame(true);
                        break;
                  }
                  break;
            }
         }

         if (parent == addNeighbor2[21]) {
            // Any event 0 from menu 21 resets cachedEventCount and listScroll to zero, whichever
            // item is chosen.
            cachedEventCount = 0;
            listScroll = 0;
            switch (mode) {
               case 0:
                  selectFirstSelectable(addNeighbor2[18]);
                  break;
               // Items 1 and 2 differ only in primaryChoice, and both reset preloadedHandlers to
               // 0. While showIntro is set, menu 5 is shown. Otherwise the recursive onEvent(2,
               // menu 5, 0) takes the value-0 branch at once, which starts the App thread and
               // opens menu 16.
               case 1:
                  menuTimeout = 200;
                  selectedItem = -1;
                  preloadedHandlers = 0;
                  primaryChoice = true;
                  if (showIntro) {
                     selectFirstSelectable(addNeighbor2[5]);
                     break;
                  }
                  // The recursive call passes through the gate at the top again. It is handled
                  // only because decayRate is already set and blur is false; otherwise it would be
                  // recorded or dropped.
                  onEvent(2, addNeighbor2[5], 0);
                  break;
               case 2:
                  menuTimeout = 200;
                  selectedItem = -1;
                  preloadedHandlers = 0;
                  primaryChoice = false;
                  if (showIntro) {
                     selectFirstSelectable(addNeighbor2[5]);
                     break;
                  }
                  onEvent(2, addNeighbor2[5], 0);
                  break;
               case 3:
                  selectFirstSelectable(addNeighbor2[14]);
                  break;
            }
         }

         if (parent == addNeighbor2[16]) {
            switch (mode) {
               case 0:
                  // Column 4 of rows 4 and 5 is zeroed before returning to menu 21. Menus 18 and
                  // 11 follow the same pattern with rows 2–3 and rows 6–7.
                  topActivity[4][4] = 0;
                  topActivity[5][4] = 0;
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
            }
         }
         // Both items branch on the preloadedHandlers value left by the menu that opened menu 5.
         // For value 10, item 0 sets traceEnabled and item 1 clears it, and both then call
         // openOptions(false).
         if (parent == addNeighbor2[5]) {
            if (mode == 0) {
               switch (preloadedHandlers) {
                  case 0:
                     loadFinished = false;
                     new Thread(app).start();
                     selectFirstSelectable(addNeighbor2[16]);
                     showIntro = false;
                     break;
                  case 1:
                  case 2:
                     selectFirstSelectable(addNeighbor2[14]);
                     break;
                  case 5:
                     onWaveStart();
                     selectFirstSelectable(addNeighbor2[3]);
                     break;
                  case 8:
                  case 9:
                     selectFirstSelectable(addNeighbor2[21]);
                     break;
                  case 10:
                     traceEnabled = true;
                     openOptions(false);
                     break;
               }
            }
            if (mode == 1) {
               switch (preloadedHandlers) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                     selectFirstSelectable(addNeighbor2[14]);
                     break;
                  case 5:
                     selectFirstSelectable(addNeighbor2[3]);
                     break;
                  case 8:
                  case 9:
                     selectFirstSelectable(addNeighbor2[21]);
                     break;
                  case 10:
                     traceEnabled = false;
                     openOptions(false);
                     break;
                  // Value 11 shows the menu that issued the quit, picked by returnMenu. For
                  // example, returnMenu 2, set by item 5 of menu 13, shows menu 13. Menu 5 is then
                  // shown again with the extra true argument.
                  case 11:
                     switch (returnMenu) {
                        case 0:
                           showScreen(addNeighbor2[6], 0);
                           break;
                        case 1:
                           showScreen(addNeighbor2[2], 0);
                           break;
                        case 2:
                           showScreen(addNeighbor2[13], 0);
                           break;
                     }
                     showScreen(addNeighbor2[5], 0, true);
                     break;
               }
            }
         }

         if (parent == addNeighbor2[18]) {
            switch (mode) {
               case 0:
                  topActivity[2][4] = 0;
                  topActivity[3][4] = 0;
                  // setupDone decides whether menu 18 goes back to menu 14 or on to menu 21. Every
                  // play option in menu 14 makes the same test, in reverse, to decide whether menu
                  // 18 is shown first.
                  if (!setupDone) {
                     selectFirstSelectable(addNeighbor2[14]);
                     break;
                  }
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
            }
         }
         if (parent == addNeighbor2[15]) {
            switch (mode) {
               case 0:
                  {
                     String str2 = nameInput.key();
                     str2 = str2.trim();
                     if (str2.length() > 0) {
                        playerName = nameInput.key();
                        nameInput.left();
                        if (!nameRequired) {
                           maxBloom = true;
                        }
                        nameRequired = false;
                        selectFirstSelectable(addNeighbor2[14]);
                        break;
                     }
                     nameInput.left();
                     if (playerName != null) {
                        nameInput.setText(playerName);
                        break;
                     }
                     nameInput.setText("");
                     break;
                  }
               // Item 1 discards the typed text. Flags are saved only when nameRequired is set and
               // hasFeature(7) is true. With nameRequired set, the code returns to menu 2 with
               // pendingSave cleared, because menu 2 opened menu 15 directly without going through
               // menu 14.
               case 1:
                  nameInput.left();
                  nameInput.setText("");
                  try {
                     if (nameRequired && hasFeature(7)) {
                        addFlag(7, 2);
                        setFlag(6, 2);
                        saveData();
                     }
                  } catch (Exception ignored) {}
                  if (nameRequired) {
                     pendingSave = false;
                     selectFirstSelectable(addNeighbor2[2]);
                     break;
                  }
                  selectFirstSelectable(addNeighbor2[14]);
                  break;
            }
         }
         // Runs before the menu 13 block sets the flag. Because parent is menu 10 when options is
         // left, the flag is still intact when its item 6 decides where to return.
         if (parent != addNeighbor2[10]) {
            fromGameMenu = false;
         }
         if (parent == addNeighbor2[0]) {
            // Read before languageIndex changes. The first choice, starting from -1, sets
            // nextState to 1, and any later choice sets nextState to 6; both show menu 7. A mode
            // outside 0..11 keeps the old language but still reloads the credits.
            boolean firstLanguage = languageIndex == -1;
            if (mode > -1 && mode < languages.length) {
               languageIndex = mode;
            }
            loadCredits();
            if (firstLanguage) {
               nextState = 1;
               showScreen(addNeighbor2[7], 0);
            } else {
               nextState = 6;
               showScreen(addNeighbor2[7], 0);
            }
         }
         // Called for every event 0, with true only when the event came from menu 4.
         selectMusic(parent == addNeighbor2[4]);

         if (parent == addNeighbor2[1]) {
            // Menus are unloaded for any item of menu 1, but only item 2 goes on, to menu 9.
            unloadMenus();
            switch (mode) {
               case 2:
                  showScreen(addNeighbor2[9], 1);
                  break;
            }
         }
         if (parent == addNeighbor2[6]) {
            // Item 1 asks to quit with returnMenu 0, so a later case 11 on menu 5 shows menu 6
            // again.
            switch (mode) {
               case 0:
                  endGame();
                  break;
               case 1:
                  notAnimating = 5;
                  quitFlag = true;
                  quitToMenu = true;
                  returnMenu = 0;
                  break;
               case 2:
                  selectFirstSelectable(addNeighbor2[2]);
                  break;
            }
         }
         // Items 0–5 pass their own number to applyOption and open menu 11. Item 6 saves the
         // options and returns according to fromGameMenu, exactly as back does under event 3.
         if (parent == addNeighbor2[10]) {
            switch (mode) {
               case 0:
                  applyOption(0);
                  selectFirstSelectable(addNeighbor2[11]);
                  break;
               case 1:
                  applyOption(1);
                  selectFirstSelectable(addNeighbor2[11]);
                  break;
               case 2:
                  applyOption(2);
                  selectFirstSelectable(addNeighbor2[11]);
                  break;
               case 3:
                  applyOption(3);
                  selectFirstSelectable(addNeighbor2[11]);
                  break;
               case 4:
                  applyOption(4);
                  selectFirstSelectable(addNeighbor2[11]);
                  break;
               case 5:
                  applyOption(5);
                  selectFirstSelectable(addNeighbor2[11]);
                  break;
               case 6:
                  saveOptions();
                  if (fromGameMenu) {
                     selectFirstSelectable(addNeighbor2[13]);
                     break;
                  }
                  selectFirstSelectable(addNeighbor2[2]);
                  break;
            }
         }
         if (parent == addNeighbor2[2]) {
            // Item 3 opens name entry (menu 15) instead of menu 14 while nameRequired is set. Item
            // 7 clears gameRunning before it shows menu 6, so going back from menu 6 then returns
            // to menu 2 rather than menu 13.
            switch (mode) {
               case 0:
                  showScreen(addNeighbor2[4], 4);
                  break;
               case 1:
                  fromPlayMenu = false;
                  showScreen(addNeighbor2[17], 4);
                  break;
               case 2:
                  notAnimating = 5;
                  quitFlag = true;
                  quitToMenu = true;
                  returnMenu = 1;
                  break;
               case 3:
                  if (nameRequired) {
                     showScreen(addNeighbor2[15], 4);
                     break;
                  }
                  showScreen(addNeighbor2[14], 4);
                  break;
               case 4:
                  showScreen(addNeighbor2[3], 4);
                  break;
               case 5:
                  showScreen(addNeighbor2[10], 4);
                  break;
               case 6:
                  showScreen(addNeighbor2[20], 4);
                  break;
               case 7:
                  showScreen(addNeighbor2[6], 4);
                  gameRunning = false;
                  break;
            }
         }
         if (parent == addNeighbor2[14]) {
            cachedEventCount = 0;
            listScroll = 0;
            switch (mode) {
               case 0:
                  nameInput.left();
                  if (playerName == null) {
                     nameInput.setText("");
                  } else {
                     nameInput.setText(playerName);
                  }
                  selectFirstSelectable(addNeighbor2[15]);
                  break;
               // Items 1–7 set selectedSlot, selectedMode, selectedVariant and selectedEntry as a
               // group. For n ≥ 3, item n gives slot n−2, mode n−2, variant 0 and entry n−1; item
               // 5, for example, gives 3, 3, 0, 4. Item 2 is mode 0 with variant 1. Item 4 is the
               // only way to select slot 2, because cycling in menu 18 skips it.
               case 1:
                  selectedSlot = 0;
                  selectedMode = 0;
                  selectedVariant = 0;
                  selectedEntry = 0;
                  if (!setupDone) {
                     selectFirstSelectable(addNeighbor2[18]);
                     break;
                  }
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
               case 2:
                  selectedSlot = 0;
                  menuTimeout = 200;
                  selectedItem = -1;
                  selectedMode = 0;
                  selectedVariant = 1;
                  selectedEntry = 1;
                  if (!setupDone) {
                     selectFirstSelectable(addNeighbor2[18]);
                     break;
                  }
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
               case 3:
                  selectedSlot = 1;
                  menuTimeout = 200;
                  selectedItem = -1;
                  selectedMode = 1;
                  selectedVariant = 0;
                  selectedEntry = 2;
                  if (!setupDone) {
                     selectFirstSelectable(addNeighbor2[18]);
                     break;
                  }
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
               case 4:
                  selectedSlot = 2;
                  menuTimeout = 200;
                  selectedItem = -1;
                  selectedMode = 2;
                  selectedVariant = 0;
                  selectedEntry = 3;
                  if (!setupDone) {
                     selectFirstSelectable(addNeighbor2[18]);
                     break;
                  }
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
               case 5:
                  selectedSlot = 3;
                  menuTimeout = 200;
                  selectedItem = -1;
                  selectedMode = 3;
                  selectedVariant = 0;
                  selectedEntry = 4;
                  if (!setupDone) {
                     selectFirstSelectable(addNeighbor2[18]);
                     break;
                  }
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
               case 6:
                  selectedSlot = 4;
                  menuTimeout = 200;
                  selectedItem = -1;
                  selectedMode = 4;
                  selectedVariant = 0;
                  selectedEntry = 5;
                  if (!setupDone) {
                     selectFirstSelectable(addNeighbor2[18]);
                     break;
                  }
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
               case 7:
                  selectedSlot = 5;
                  menuTimeout = 200;
                  selectedItem = -1;
                  selectedMode = 5;
                  selectedVariant = 0;
                  selectedEntry = 6;
                  if (!setupDone) {
                     selectFirstSelectable(addNeighbor2[18]);
                     break;
                  }
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
               // Item 8 saves the flags, drops cachedMenus 0–3 and 7, and returns to menu 2. Back
               // on menu 14 under event 3 does the same.
               case 8:
                  try {
                     addFlag(7, 2);
                     setFlag(6, 2);
                     saveData();
                  } catch (Exception ignored) {}
                  cachedMenus[0] = null;
                  cachedMenus[1] = null;
                  cachedMenus[2] = null;
                  cachedMenus[3] = null;
                  cachedMenus[7] = null;
                  pendingSave = false;
                  selectFirstSelectable(addNeighbor2[2]);
                  break;
            }
         }
         if (parent == addNeighbor2[4]) {
            // Items 0–5 load a preset into matchConfig and then open menu 7 with nextState 3.
            // nonCombatTimer takes the item number, and among nonCombatElapsed only index 0
            // differs between presets. In demoMode only item 0 runs; items 1–5 open menu 20 and
            // leave matchConfig unchanged. Item 6 returns to menu 2.
            switch (mode) {
               case 0:
                  matchConfig.addEffect = true;
                  matchConfig.Bloom = false;
                  matchConfig.CEdGroupData2 = 231;
                  matchConfig.startIndex = 5;
                  matchConfig.nonCombatTimer = 0;
                  matchConfig.nonCombatElapsed[0] = 63;
                  matchConfig.nonCombatElapsed[1] = 1000;
                  matchConfig.nonCombatElapsed[2] = 2000;
                  matchConfig.nonCombatElapsed[3] = 3000;
                  matchConfig.nonCombatElapsed[4] = 6000;
                  selectFirstSelectable(addNeighbor2[7]);
                  nextState = 3;
                  break;
               case 1:
                  if (demoMode) {
                     showScreen(addNeighbor2[20], 4);
                     break;
                  }
                  matchConfig.addEffect = true;
                  matchConfig.Bloom = false;
                  matchConfig.CEdGroupData2 = 117;
                  matchConfig.startIndex = 10;
                  matchConfig.nonCombatTimer = 1;
                  matchConfig.nonCombatElapsed[0] = 75;
                  matchConfig.nonCombatElapsed[1] = 1000;
                  matchConfig.nonCombatElapsed[2] = 2000;
                  matchConfig.nonCombatElapsed[3] = 3000;
                  matchConfig.nonCombatElapsed[4] = 6000;
                  selectFirstSelectable(addNeighbor2[7]);
                  nextState = 3;
                  break;
               case 2:
                  if (demoMode) {
                     showScreen(addNeighbor2[20], 4);
                     break;
                  }
                  matchConfig.addEffect = false;
                  matchConfig.Bloom = false;
                  matchConfig.CEdGroupData2 = 240;
                  matchConfig.startIndex = 10;
                  matchConfig.nonCombatTimer = 2;
                  matchConfig.nonCombatElapsed[0] = 63;
                  matchConfig.nonCombatElapsed[1] = 1000;
                  matchConfig.nonCombatElapsed[2] = 2000;
                  matchConfig.nonCombatElapsed[3] = 3000;
                  matchConfig.nonCombatElapsed[4] = 6000;
                  selectFirstSelectable(addNeighbor2[7]);
                  nextState = 3;
                  break;
               case 3:
                  if (demoMode) {
                     showScreen(addNeighbor2[20], 4);
                     break;
                  }
                  matchConfig.addEffect = true;
                  matchConfig.Bloom = false;
                  matchConfig.CEdGroupData2 = 281;
                  matchConfig.startIndex = 5;
                  matchConfig.nonCombatTimer = 3;
                  matchConfig.nonCombatElapsed[0] = 96;
                  matchConfig.nonCombatElapsed[1] = 1000;
                  matchConfig.nonCombatElapsed[2] = 2000;
                  matchConfig.nonCombatElapsed[3] = 3000;
                  matchConfig.nonCombatElapsed[4] = 6000;
                  selectFirstSelectable(addNeighbor2[7]);
                  nextState = 3;
                  break;
               case 4:
                  if (demoMode) {
                     showScreen(addNeighbor2[20], 4);
                     break;
                  }
                  matchConfig.addEffect = true;
                  matchConfig.Bloom = true;
                  matchConfig.CEdGroupData2 = 240;
                  matchConfig.startIndex = 10;
                  matchConfig.nonCombatTimer = 4;
                  matchConfig.nonCombatElapsed[0] = 75;
                  matchConfig.nonCombatElapsed[1] = 1000;
                  matchConfig.nonCombatElapsed[2] = 2000;
                  matchConfig.nonCombatElapsed[3] = 3000;
                  matchConfig.nonCombatElapsed[4] = 6000;
                  selectFirstSelectable(addNeighbor2[7]);
                  nextState = 3;
                  break;
               case 5:
                  if (demoMode) {
                     showScreen(addNeighbor2[20], 4);
                     break;
                  }
                  matchConfig.addEffect = true;
                  matchConfig.Bloom = false;
                  matchConfig.CEdGroupData2 = 24;
                  matchConfig.startIndex = 10;
                  matchConfig.nonCombatTimer = 5;
                  matchConfig.nonCombatElapsed[0] = 75;
                  matchConfig.nonCombatElapsed[1] = 1000;
                  matchConfig.nonCombatElapsed[2] = 2000;
                  matchConfig.nonCombatElapsed[3] = 3000;
                  matchConfig.nonCombatElapsed[4] = 6000;
                  selectFirstSelectable(addNeighbor2[7]);
                  nextState = 3;
                  break;
               case 6:
                  selectFirstSelectable(addNeighbor2[2]);
                  break;
            }
         }
         if (parent == addNeighbor2[13]) {
            // Set before the switch, so whichever submenu reads fromGameMenu on the way out
            // returns to menu 13.
            fromGameMenu = true;
            switch (mode) {
               case 0:
                  // Item 0 resumes play. It zeroes two topActivity entries, sets row 8 to 1, drops
                  // three cached menus and unloads menus. If gameView exists it is marked for
                  // repaint, and then resumeGame is called.
                  topActivity[0][4] = 0;
                  topActivity[1][4] = 0;
                  topActivity[8][4] = 1;
                  cachedMenus[4] = null;
                  cachedMenus[6] = null;
                  cachedMenus[9] = null;
                  unloadMenus();
                  if (gameView != null) {
                     gameView.paintemptyflag = false;
                     gameView.repaintPending = true;
                  }
                  notAnimating = 3;
                  resumeGame();
                  break;
               case 1:
                  // Items 1, 6 and 7 all go through the prompt in menu 19, storing 9, 4 or 6 in
                  // preloadedHandlers so that item 1 of that prompt knows which action to take.
                  unloadMenus();
                  preloadedHandlers = 9;
                  showScreen(addNeighbor2[19], 0);
                  break;
               case 5:
                  notAnimating = 5;
                  quitFlag = true;
                  quitToMenu = true;
                  returnMenu = 2;
                  break;
               case 6:
                  preloadedHandlers = 4;
                  showScreen(addNeighbor2[19], 0);
                  break;
               case 7:
                  preloadedHandlers = 6;
                  showScreen(addNeighbor2[19], 0);
                  break;
            }
         }
         // Item 0 returns to menu 13. For item 1, value 4 opens menu 7 with nextState 4 and
         // loadStage 2, value 6 ends the game, and value 9 restarts gameView (if present) and sets
         // notAnimating to 3. Any other value does nothing.
         if (parent == addNeighbor2[19]) {
            switch (mode) {
               case 0:
                  showScreen(addNeighbor2[13], 0);
                  break;
               case 1:
                  if (preloadedHandlers == 4) {
                     selectFirstSelectable(addNeighbor2[7]);
                     nextState = 4;
                     loadStage = 2;
                     break;
                  }
                  if (preloadedHandlers == 6) {
                     endGame();
                     break;
                  }
                  if (preloadedHandlers == 9) {
                     if (gameView != null) {
                        gameView.restart();
                     }
                     notAnimating = 3;
                  }
                  break;
            }
         }
         if (parent == addNeighbor2[3]) {
            // Item 3 opens language choice (menu 0). Item 4 routes through menu 5 with value 5,
            // which later calls onWaveStart. Item 6 unloads menus and returns to menu 2.
            switch (mode) {
               case 3:
                  selectFirstSelectable(addNeighbor2[0]);
                  break;
               case 4:
                  preloadedHandlers = 5;
                  selectFirstSelectable(addNeighbor2[5]);
                  break;
               case 6:
                  unloadMenus();
                  selectFirstSelectable(addNeighbor2[2]);
                  break;
            }
         }
         if (parent == addNeighbor2[17]) {
            // Releases the thirteen ids 255–267, saves the flags and then clears pendingSave.
            // Because pendingSave is cleared inside the try, an exception leaves it set, while the
            // sprites are dropped either way.
            try {
               int[] pathinfo = new int[]{255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267};
               freeResources(pathinfo, 1);
               addFlag(7, 2);
               setFlag(6, 2);
               saveData();
               pendingSave = false;
            } catch (Exception ignored) {}
            previewSprite = null;
            overlaySprite = null;
            // fromPlayMenu picks the return target, menu 4 or menu 2. Item 1 of menu 2 sets it to
            // false before opening menu 17.
            if (fromPlayMenu) {
               showScreen(addNeighbor2[4], 4);
            } else {
               showScreen(addNeighbor2[2], 4);
            }
         }
         // Only item 0 has an action: it zeroes two topActivity entries and returns to options
         // (menu 10).
         if (parent == addNeighbor2[11]) {
            switch (mode) {
               case 0:
                  topActivity[6][4] = 0;
                  topActivity[7][4] = 0;
                  selectFirstSelectable(addNeighbor2[10]);
                  break;
            }
         }
      }
      // Under event 3 no block reads mode. Each menu goes to a fixed earlier menu or to one chosen
      // by a flag.
      if (event == 3) {
         // Clears both quit flags like item 1 of menu 20, but does not run exitAction.
         if (parent == addNeighbor2[20]) {
            notAnimating = 5;
            quitFlag = false;
            quitToMenu = false;
         }
         if (parent == addNeighbor2[6]) {
            // Goes back to menu 13 while a game is running, and to menu 2 otherwise.
            if (gameRunning) {
               selectFirstSelectable(addNeighbor2[13]);
            } else {
               selectFirstSelectable(addNeighbor2[2]);
            }
         }
         // Back from menu 2 opens menu 6 but, unlike item 7, leaves gameRunning as it is.
         if (parent == addNeighbor2[2]) {
            showScreen(addNeighbor2[6], 4);
         }
         if (parent == addNeighbor2[4]) {
            selectFirstSelectable(addNeighbor2[2]);
         }
         if (parent == addNeighbor2[10]) {
            saveOptions();
            if (fromGameMenu) {
               selectFirstSelectable(addNeighbor2[13]);
            } else {
               selectFirstSelectable(addNeighbor2[2]);
            }
         }
         if (parent == addNeighbor2[11]) {
            selectFirstSelectable(addNeighbor2[10]);
         }
         if (parent == addNeighbor2[3]) {
            // Also drops cachedMenus[5], which item 6 of menu 3 under event 0 keeps.
            unloadMenus();
            cachedMenus[5] = null;
            if (fromGameMenu) {
               selectFirstSelectable(addNeighbor2[13]);
            } else {
               selectFirstSelectable(addNeighbor2[2]);
            }
         }
         // Back from language choice is ignored while languageIndex is -1, so a language must be
         // picked before menu 3 can be reached again.
         if (parent == addNeighbor2[0] && languageIndex != -1) {
            selectFirstSelectable(addNeighbor2[3]);
         }
         if (parent == addNeighbor2[17]) {
            // Unlike event 0, pendingSave is cleared before the save, so it ends up false even if
            // saving fails.
            pendingSave = false;
            try {
               int[] pathinfo2 = new int[]{255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267};
               freeResources(pathinfo2, 1);
               addFlag(7, 2);
               setFlag(6, 2);
               saveData();
            } catch (Exception ignored) {}
            previewSprite = null;
            overlaySprite = null;
            if (fromPlayMenu) {
               showScreen(addNeighbor2[4], 4);
            } else {
               showScreen(addNeighbor2[2], 4);
            }
         }
         if (parent == addNeighbor2[14]) {
            // Mirrors item 8 of menu 14. pendingSave is cleared both before and after the save
            // block.
            pendingSave = false;
            try {
               addFlag(7, 2);
               setFlag(6, 2);
               saveData();
            } catch (Exception ignored) {}
            cachedMenus[0] = null;
            cachedMenus[1] = null;
            cachedMenus[2] = null;
            cachedMenus[3] = null;
            cachedMenus[7] = null;
            pendingSave = false;
            selectFirstSelectable(addNeighbor2[2]);
         }
         if (parent == addNeighbor2[21]) {
            selectFirstSelectable(addNeighbor2[14]);
         }
         if (parent == addNeighbor2[16]) {
            selectFirstSelectable(addNeighbor2[21]);
         }
         // Values 0–4, 8 and 9 lead to menu 21 and value 5 leads to menu 3. Any other value, such
         // as 10 or 11, leaves the screen unchanged.
         if (parent == addNeighbor2[5]) {
            switch (preloadedHandlers) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
               case 5:
                  selectFirstSelectable(addNeighbor2[3]);
                  break;
               case 8:
               case 9:
                  selectFirstSelectable(addNeighbor2[21]);
                  break;
            }
         }
         if (parent == addNeighbor2[18]) {
            // buttonSprite is dropped only when backing out of menu 18. Item 0 under event 0 keeps
            // it.
            buttonSprite = null;
            if (!setupDone) {
               selectFirstSelectable(addNeighbor2[14]);
            } else {
               selectFirstSelectable(addNeighbor2[21]);
            }
         }
         if (parent == addNeighbor2[15]) {
            // The same as item 1 of menu 15 under event 0: the text is discarded, flags are saved
            // only if nameRequired and hasFeature(7) are both true, and the method exits back to
            // menu 2 while nameRequired is set.
            nameInput.left();
            nameInput.setText("");
            try {
               if (nameRequired && hasFeature(7)) {
                  addFlag(7, 2);
                  setFlag(6, 2);
                  saveData();
               }
            } catch (Exception ignored) {}
            if (nameRequired) {
               pendingSave = false;
               selectFirstSelectable(addNeighbor2[2]);
               return;
            }
            selectFirstSelectable(addNeighbor2[14]);
         }
      }
   }
}
