/*
 * Runs the whole game on one full-screen canvas: a frame thread calls repaint and serviceRepaints
 * about every frameDelayMs milliseconds, and paint updates and then draws whatever the integer
 * state selects, from the logo and menus through loading, play, dialogue, cut-scenes, game over
 * and credits. changeState is the switch point: it runs a release hook for the state being left,
 * then a setup hook for the new one, and paint skips drawing when an update has already changed
 * state. Level actors live in a fixed pool of 125 slots, threaded into an active list and a free
 * list through nextActor and prevActor, and records are activated and retired each frame from
 * camera visibility. A level loads in numbered steps on a background thread while the progress bar
 * counts frames. Per-actor state is packed into a Hashtable keyed by level, so it can be restored
 * when a level is entered again. Nearly all state is static and shared by these paths, so the
 * order of calls matters.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
   /**
    * The hero object; resetActors keeps it across levels and puts it back in slot 0 of actors.
    */
   public static Hero player;
   /**
    * State code that paint dispatches on; switch it through changeState so the release and setup
    * hooks run.
    */
   public static int state;
   /**
    * The state before the last changeState call; help, the quit prompt, the music prompt and
    * others return to it when closed.
    */
   public static int prevState;
   public static Graphics graphics;
   public static DirectGraphics directGraphics;
   public static boolean loading;
   public static boolean soundMuted = false;
   /**
    * Frames spent in the current state; changeState resets it to 0, and the logo and About screens
    * step it.
    */
   public static int stateFrame;
   public static GameSettings settings = SettingsProvider.get();
   public static GameData gameData = GameData.getInstance();
   public static GameMap level;
   public static Effects effects = new Effects();
   /**
    * -1 while the level has no boss; syncLevelActors sets it from word 15 of the class-200 record.
    */
   public static short bossActorId = -1;
   public static GameCanvas instance;
   public static short gameOverTimer = 0;
   private static Image background;
   public static Image logo1;
   public static Image logo2;
   public static Image logo3;
   private static boolean scrolling = false;
   private static int tmpA = 0;
   private static int tmpB = 0;
   private static int tmpC = 0;
   private static int tmpD = 0;
   private static Image bgImageA = null;
   private static Image scrollImage = null;
   private static Image bgImageB = null;
   public static Image menuSprite = null;
   public static Image imageD = null;
   public static Image imageX = null;
   private static Image imageR = null;
   public static short animTick;
   private static short scrollOffset = 0;
   private static String pressAnyKeyText = "Press any key";
   /**
    * The index of each entry is the command id that handleInput receives; the empty entry at index
    * 2 is skipped by updateSelection.
    */
   public static final String[] mainMenuItems = {"Play", "Resume", "", "Help", "About", "Exit"};
   public static final String[] pauseMenuItems = {"Resume", "Help", "Menu"};
   public static int menuCursor;
   public static boolean noRecordShown;
   public static String noRecordText = "No Record";
   public static boolean savePromptShown;
   public static String saveWarningText = "New game will delete the data!";
   private static int loadStep;
   private static int loadTick;
   /**
    * Pan speed per step in 1/256-pixel units, so 1280 moves 5 pixels per frame.
    */
   public static int panSpeed = 1280;
   public static int camDx;
   public static int camDy;
   public static int targetX;
   public static int targetY;
   /**
    * camX and camY hold the panned screen centre in 1/256 pixels; targetX and targetY must use the
    * same scale.
    */
   public static int camX;
   public static int camY;
   public static int camSteps;
   /**
    * Tells startLevel how to enter the level once loading ends: 0 new game, 1 enter again with
    * stats reset, 2 arrive through startLevelWithState.
    */
   public static byte nextAction;
   /**
    * Record index that enterGame activates first; the free list starts at slot 0, so this record
    * takes the slot that holds the player object.
    */
   private static int heroRecord = 0;
   private static int hintTick = 0;
   private static int spareCounter = 0;
   private static int spareOffset = 0;
   private static int spareIndex = 0;
   private static Image musicImage = null;
   private static Image imageT = null;
   private static String[] hintTexts = {"Make full use of terrain can dodge enemy's attack effectively.",
         "You can pass the gate by open the switch.",
         "Tap 7 to switch weapons, Tap 9 to use the medical kit and restore your HP."};
   private static Image pbImage1 = null;
   private static Image pbImage2 = null;
   private static int splashTick = 0;
   private static int hintIndex = 0;
   /**
    * Shared wrapped-text buffer used by help, About, loading hints and the kill tally; each
    * owner's release hook sets it to null.
    */
   public static String[] textLines;
   private static int helpPages;
   /**
    * Current help page. drawDialogBox also writes a character index here as scratch, and
    * drawHelpText folds any out-of-range value back into the page range.
    */
   public static int textPage = 0;
   public static Image ifMusicImage;
   public static boolean levelFlag;
   public static int weaponIndex = 0;
   public static boolean[] weaponUnlocked = new boolean[3];
   public static Image hudBar = null;
   public static Image spareImage = null;
   public static Image selectBox = null;
   public static Image weapons1 = null;
   public static Image weapons2 = null;
   public static Image bulletCount = null;
   public static Image numbers = null;
   public static Image dangerImage = null;
   public static int blinkTick = 0;
   /**
    * Countdown in milliseconds that renderCommon shows while showToast is set; the story screen
    * reuses it as a frame counter.
    */
   public static int toastTimer = 0;
   public static boolean showToast = false;
   public static boolean toastPaused = false;
   public static boolean toastFlip = true;
   public static short dialogType;
   public static short dialogSpeaker;
   public static short dialogSide;
   public static short dialogPortrait;
   public static short dialogLine;
   public static Actor dialogActor;
   public static String dialogText;
   private static int dialogLines;
   private static short[] dialogSigns;
   private static int dialogColor;
   private static int savedColor;
   /**
    * textStart and textEnd bound the page of text being drawn. The draw routines shrink textEnd to
    * where the box fills up, and the update routines move textStart to it for the next page.
    */
   private static int textStart;
   private static int textEnd;
   private static int textPrev;
   private static int[][] levelTable;
   private static int[] dialogBox;
   private static int[] choiceBox;
   private static int autoAdvanceTick;
   public static int pendingCode;
   private static int[] tableB;
   private static int dialogCursor;
   private static String[] menuItems;
   private static short[][] dialogScripts;
   private static String dialogStr;
   public static byte selectedIndex;
   private static short[] dialogSigns2;
   /**
    * Scroll window over menuItems: rows rowOffset to rowOffset + visibleRows - 1 are drawn, out of
    * maxRows.
    */
   private static byte visibleRows;
   private static byte maxRows;
   private static byte rowOffset;
   public static int unusedAu = 0;
   public static AnimationPlayer actorPanel;
   public static int killCount = 0;
   public static AnimationPlayer cachedPanel;
   public static Image imageN = null;
   public static int lastStateCode = 0;
   public static int flashTick = 0;
   public static boolean flashActive = false;
   public static boolean inputBlocked;
   public static int lastKey;
   private static long frameStart;
   public static boolean running = true;
   public static int frameDelayMs = 60;
   public static int extraDelay = 0;
   private static int[] neededAnimations;
   private static int[] staleAnimations;
   public static int prevLevel = -1;
   public static int levelId = 0;
   /**
    * Link arrays indexed by slot and shared by two lists: the active list starts at activeHead and
    * the free list at freeHead; -1 ends either list.
    */
   public static int[] nextActor;
   public static int[] prevActor;
   public static int activeHead;
   public static int freeHead;
   /**
    * Draw-order links that drawActors rebuilds every frame.
    */
   public static int[] sortNext;
   /**
    * Next slot to visit, saved before each actor update, so an actor can leave the active list
    * during its own update without breaking the walk.
    */
   public static int nextIndex;
   /**
    * For each level record, the slot it occupies, or -1 while it is inactive.
    */
   public static short[] actorSlots;
   /**
    * For each level record, the map-cell mask of its activation rectangle, computed once by
    * enterGame.
    */
   public static long[] visibility;
   public static Actor[] actors = new Actor[125];
   /**
    * Class id for the next actor activated without a record; createActor uses it and sets it back
    * to -1.
    */
   public static int pendingClass;
   public static boolean flashScreen;
   public static int frameCounter;
   public static boolean cameraReset;
   public static int currentScript;
   public static int scriptFrame;
   public static int scriptTick;
   public static int scriptFocusId;
   public static Actor scriptFocus;
   private static int pendingX;
   private static int pendingY;
   private static int pendingEntry;
   private static boolean pendingReplay;
   /**
    * Saved actor and tile states keyed by the decimal string of packKey; entries outlive level
    * switches until clearStates.
    */
   private static Hashtable stateStore;
   public static Image[] hudImages;
   public static Image[] borderImages;
   public static Image[] leftEdgeImages;
   public static Image[] topEdgeImages;
   public static Image screenImage;
   public static Image[] arrowImages;
   public static Image[] numberImages;
   public static Image statImage;
   public static int statScroll;
   public static final int[] statRects;
   private static int statItem;
   private static int savedMusic;
   public static int pendingResume;
   public static boolean paused;
   public static long playTime;
   public static long playStart;
   public static int gaugeW;
   public static int gaugeH;
   public static int[] scoreValues;
   public static int unusedCj;
   public static int unusedY;
   /**
    * Six-row high-score table ordered from highest, kept in step with scoreNames.
    */
   public static int[] scores;
   public static String[] scoreNames;
   public static TextInput nameEntry;
   public static boolean hasHighScore;
   private static String storyText;
   private static String[] storyLines;
   private static int storyY;
   private static int storyLineCount;
   public static Image storyImage;
   public static Image storyImage2;
   public static Image storyOverlay;
   public static boolean storyLoading;
   private static byte unusedBl;
   private static short textAlpha;
   public static short storyDuration;
   public static BossActor bossActor;
   public static boolean bonusActive;
   public static short killTotal;
   private static String[] helpTexts;
   private static String[] aboutTexts;
   private final String helpPath;
   private static int pauseW;
   private static int pauseH;
   public static boolean devMode;

   public GameCanvas() {
      // Help and About texts are read before any state can open those screens.
      helpPath = "/bin/help_about.bin";
      instance = this;
      this.setFullScreenMode(true);
      gameData.init();
      this.readHelpFile();
      // The initial state is 0, so this runs the logo release hook and then loads the logos.
      changeState(0);
      Events.init();
      gameData.loadResources();
      gameData.loadTables();
      loadImages();

      // Rows without a name get an empty name and a score of 0, so the score list can draw and
      // compare every row.
      for(int i = 0; i < scoreNames.length; ++i) {
         if(scoreNames[i] == null) {
            scoreNames[i] = "";
            scores[i] = 0;
         }
      }

      SaveStore.load("CS_GAME", 1);
      // The frame thread starts last, so the first paint sees all static state already set up.
      new Thread(this).start();
   }

   public static void changeState(int newState) {
      // prevState is taken before any hook runs, so screens that return to prevState go back to
      // the state being left.
      prevState = state;
      stateFrame = 0;
      // The leave hooks run before the enter hooks, so the old state's images and windows are
      // dropped before the new state loads its own.
      switch(prevState) {
      case 0:
         releaseLogo();
         break;
      case 2:
         unloadMenu();
         break;
      case 3:
         releaseLoading();
         break;
      case 4:
         leavePlay();
         break;
      case 7:
         accumulatePlayTime();
         break;
      case 8:
         closeMenu();
         break;
      case 9:
         resetHelp();
         break;
      case 10:
         releaseAbout();
         break;
      case 15:
         releaseTalk();
         break;
      case 16:
         resetInput();
         break;
      case 17:
         endCameraPan();
         break;
      case 18:
         releaseChoiceBox();
         break;
      case 21:
         releaseMusicIcons();
         break;
      case 25:
         resetText();
         break;
      case 26:
         resetMenuText();
         break;
      case 27:
         resetStory();
         break;
      case 28:
         noOp();
         break;
      case 29:
         closePauseWindow();
         break;
      default:
         break;
      }

      // States without a case here, such as 19, 99 and 100, change with no setup hook.
      state = newState;
      switch(newState) {
      case 0:
         loadLogo();
         break;
      case 2:
         initMenu();
         break;
      case 3:
         initLoading();
         break;
      case 4:
         loadAnimations();
         break;
      case 7:
         startMusic();
         break;
      case 8:
         showQuitPrompt();
         break;
      case 9:
         initHelp();
         break;
      case 10:
         initAbout();
         break;
      case 15:
         initTalk();
         break;
      case 16:
         noOpDialog();
         break;
      case 17:
         startCameraPan();
         break;
      case 18:
         initChoiceBox();
         break;
      case 20:
         loadStats();
         break;
      case 21:
         loadMusicIcons();
         break;
      case 22:
         initMusicIcons();
         break;
      case 23:
         startGameOver();
         break;
      case 25:
         initScoreBoard();
         break;
      case 26:
         initNameEntry();
         break;
      case 27:
         startStory();
         break;
      case 28:
         initCredits();
         break;
      case 29:
         openPauseWindow();
         break;
      default:
         break;
      }
   }

   private static void startGameOver() {
      // Shows Game Over for 30 frames, about 1.8 s at the default 60 ms frame.
      gameOverTimer = 30;
   }

   private static void loadLogo() {
      logo1 = Util.loadImage("logo_1");
      logo2 = Util.loadImage("logo_2");
      logo3 = Util.loadImage("logo_3");
   }

   private static void releaseLogo() {
      background = null;
      logo1 = null;
      logo2 = null;
      logo3 = null;
   }

   private static void updateLogo() {
      // Each logo gets 20 frames. A missing image falls through to the next branch: with logo2
      // null, logo3 shows from frame 20 to 59. Each image is dropped once the next one is shown.
      stateFrame++;
      if(stateFrame < 20 && logo1 != null) {
         background = logo1;
      } else if(stateFrame < 40 && logo2 != null) {
         background = logo2;
         logo1 = null;
      } else if(stateFrame < 60 && logo3 != null) {
         background = logo3;
         logo2 = null;
      } else {
         logo2 = null;
         // After frame 60, or when no later logo exists, the main menu opens, and the release hook
         // clears what is left.
         changeState(2);
      }
   }

   private static void drawLogo(Graphics graphics) {
      // White background behind the centred logo.
      fillBackground(graphics, 16777215);
      if(background != null) {
         graphics.drawImage(background, Screen.centerX, Screen.centerY, 3);
      }
   }

   private static void initMenu() {
      // The countdown and the text fields are reset because renderCommon and the text screens read
      // these shared fields.
      toastTimer = 0;
      toastPaused = false;
      showToast = false;
      tmpA = 0;
      tmpB = 0;
      tmpC = 0;
      tmpD = 0;
      textLines = null;
      Sound.play(0);
      savePromptShown = false;
      menuCursor = 1;
      ifMusicImage = null;
      musicImage = null;
      background = Util.loadImage("fengmian");
      menuSprite = Util.loadImage("MCHAR");
      int width = 156;
      int height = 84;
      int x = 10;
      int y = 104;
      menuItems = mainMenuItems;
      // Five of the six entries are visible at once; setDialogRange puts the highlight on entry 0.
      setDialogRange((byte)5, (byte)menuItems.length);
      ScreenEffects.activeIndex = ScreenEffects.addWindow(x, y, width, height, 1, ScreenEffects.colorPrimary, 3);
   }

   private static void unloadMenu() {
      cachedPanel = null;
      background = null;
      imageR = null;
      scrollImage = null;
      bgImageA = null;
      menuSprite = null;
      animTick = 0;
      ScreenEffects.clearWindows();
   }

   private static void updateMenu() {
      // The highlighted entry is passed as the command id, then the selection is moved for the
      // next frame.
      handleInput(dialogCursor);
      updateSelection();
   }

   private static void drawMenu(Graphics graphics) {
      if(background != null) {
         // Behind the overwrite prompt, black replaces the title image.
         if(savePromptShown) {
            fillBackground(graphics, 0);
         } else {
            graphics.drawImage(background, 0, 0, 20);
         }
      }

      graphics.setColor(16777215);
      if(scrolling) {
         // scrollImage rises 3 pixels per frame and stops when the offset equals 66, after 22
         // frames. The test is for equality, so the offset must start at a multiple of 3.
         graphics.drawImage(scrollImage, Screen.centerX, Screen.height - scrollOffset, 17);
         scrollOffset += 3;
         if(scrollOffset == 66) {
            scrolling = false;
         }
      }

      if(!scrolling) {
         // The no-record notice takes priority over the prompt and the title until any key clears
         // it in handleInput.
         if(noRecordShown) {
            fillBackground(graphics, 0);
            Util.drawPrompt(graphics, noRecordText, null, null, 16711680, 16777215);
         } else if(savePromptShown) {
            int x = Screen.centerX;
            int y = Screen.centerY - Screen.defaultFont.getHeight();
            Util.drawText(graphics, saveWarningText, x, y + 3, 33, 16777215, -1);
            graphics.setColor(2302755);
            graphics.drawLine(x / 2, y, x / 2 + x, y);
            drawMenuItems(graphics, new int[]{0, x, y, 60, 60}, 16777215, -1, 17);
         } else {
            drawTitle(graphics);
         }
      }
   }

   private static void drawTitle(Graphics graphics) {
      animTick++;
      animTick %= 100;
      graphics.setColor(65280);
      graphics.setFont(Screen.defaultFont);
      // menuSprite holds six rows of equal height, one per main menu entry; the row for
      // dialogCursor is drawn centred at y 205 with anchor 33 (HCENTER | BOTTOM).
      graphics.drawRegion(menuSprite, 0, dialogCursor * (menuSprite.getHeight() / 6), menuSprite.getWidth(), menuSprite.getHeight() / 6, 0, Screen.centerX, 205, 33);
      // The clip is reset so later drawing is not limited.
      graphics.setClip(0, 0, Screen.width, Screen.height);
   }

   public static boolean moveCursor(int maxItems) {
      // Key 5 moves up and key 10 moves down, both wrapping: with 3 items, up from 0 gives 2 and
      // down from 2 gives 0. Only an up move returns true.
      if(Keys.pressed(5)) {
         menuCursor = menuCursor == 0?maxItems - 1:menuCursor - 1;
         return true;
      } else {
         if(Keys.pressed(10)) {
            menuCursor = menuCursor == maxItems - 1?0:menuCursor + 1;
         }

         return false;
      }
   }

   public static void handleInput(int commandId) {
      // While the no-record notice shows, it takes the whole frame; any key hides it.
      if(noRecordShown) {
         if(Keys.anyPressed()) {
            noRecordShown = false;
         }
         return;
      }

      if(savePromptShown) {
         // 20480 is the mask of bits 4096 and 16384. Cursor 0 is Yes and starts the story over the
         // saved game; otherwise the main menu is built again.
         if(Keys.pressed(20480)) {
            if(dialogCursor == 0) {
               changeState(27);
            } else {
               ScreenEffects.clearWindows();
               initMenu();
               savePromptShown = false;
            }
         }
         return;
      }

      if(Keys.pressed(20480)) {
         // Keys are cleared so this press does not also act on the screen opened next.
         Keys.clear();
         switch(commandId) {
         case 0:
            // In devMode, Play only prints a message when isEmulator returns true.
            if(isEmulator() && devMode) {
               System.out.println("\u4e0d\u80fd\u5728\u6a21\u62df\u5668\u4e0a\u8fd0\u884c");
               return;
            }

            // An existing save turns Play into an overwrite prompt that starts on No (cursor 1);
            // without a save the story starts at once.
            if(SaveStore.exists()) {
               savePromptShown = true;
               ScreenEffects.clearWindows();
               int width = 136;
               int height = 69;
               int x = 10;
               int y = (Screen.height - height) / 2;
               menuItems = new String[]{"Yes", "No"};
               setDialogRange((byte)2, (byte)menuItems.length);
               ScreenEffects.activeIndex = ScreenEffects.addWindow(x + 10, y, width, height, 1, ScreenEffects.colorPrimary, 3);
               dialogCursor = 1;
            } else {
               changeState(27);
            }
            return;
         case 1:
            // Resume reloads the save. On success, nextAction 1 makes startLevel enter levelId
            // again after loading; otherwise the no-record notice is shown.
            if(SaveStore.load("CS_GAME", 1)) {
               nextAction = 1;
               switchLevel(levelId);
               break;
            }
            noRecordShown = true;
            return;
         case 3:
            changeState(9);
            break;
         case 4:
            changeState(10);
            break;
         case 5:
            changeState(8);
            break;
         case 15:
            changeState(100);
            break;
         case 16:
            changeState(100);
            break;
         default:
            break;
         }
      }
   }

   private static void showQuitPrompt() {
      int width = 156;
      int height = 69;
      int x = 10;
      int y = (Screen.height - height) / 2;
      menuItems = new String[]{"Yes", "No"};
      setDialogRange((byte)2, (byte)menuItems.length);
      // The cursor starts on No, index 1.
      dialogCursor = 1;
      ScreenEffects.activeIndex = ScreenEffects.addWindow(x + 5, y, width - 10, height, 1, ScreenEffects.colorPrimary, 3);
   }

   private static void closeMenu() {
      ScreenEffects.clearWindows();
   }

   private static void updateQuitPrompt() {
      updateSelection();
      if(Keys.pressed(16384)) {
         // Yes clears running: drawQuitPrompt stops drawing, and the frame thread leaves its loop
         // and calls exitGame. No returns to the state the prompt came from.
         if(dialogCursor == 0) {
            running = false;
         } else {
            changeState(prevState);
         }
      }
   }

   private static void drawQuitPrompt(Graphics graphics) {
      if(!running) {
         return;
      }

      fillBackground(graphics, 0);
      if(background != null) {
         graphics.drawImage(background, 0, 0, 20);
      }

      int x = Screen.centerX;
      int y = Screen.centerY - Screen.defaultFont.getHeight() + 6;
      Util.drawText(graphics, "Quit or Not?", x, y, 33, 16777215, -1);
      graphics.setColor(2302755);
      // The divider runs from half the centre x to one and a half times it, for example from 44 to
      // 132 when centerX is 88.
      graphics.drawLine(x / 2, y, x / 2 + x, y);
      // boxCoords layout shared by the menu and choice routines: index 1 is x, index 2 is y, index
      // 3 is width and index 4 is height.
      drawMenuItems(graphics, new int[]{0, x, y, 60, 60}, 16777215, -1, 17);
   }

   private static void startBackgroundLoad() {
      // A separate thread calls advanceLoading until loadStep reaches 100 while paint keeps
      // animating the progress screen; an exception prints its trace and ends the thread.
      new Thread() {
         public void run() {
            try {
               while(GameCanvas.getProgress() < 100) {
                  GameCanvas.tickLoadingStep();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }.start();
   }

   private static void startCameraPan() {
      // Addition binds tighter than the shift, so the screen centre in pixels is scaled to 1/256
      // units: Camera.x 100 with width 176 gives (100 + 88) << 8 = 48128.
      camX = Camera.x + Screen.width / 2 << 8;
      camY = Camera.y + Screen.height / 2 << 8;
      // camDx and camDy are panSpeed split along the direction to the target.
      int angle = Util.angle(targetX - camX, targetY - camY);
      camDx = Util.projectX(panSpeed, angle);
      camDy = Util.projectY(panSpeed, angle);
      if(panSpeed <= 0) {
         panSpeed = 1280;
      }

      // The step count is the pixel distance divided by the pixel speed: 100 pixels at panSpeed
      // 1280 (5 pixels) gives 20 steps. Integer division drops any remainder.
      camSteps = Util.distance(Math.abs(camX - targetX) >> 8, Math.abs(camY - targetY) >> 8) / (panSpeed >> 8);
   }

   private static void endCameraPan() {
   }

   private void stepCamera() {
      // When the steps run out, the event runner (state 16) takes over. Each remaining step adds
      // the deltas, gives the pixel position to Camera.moveTo and runs a full level update.
      if(camSteps == 0) {
         changeState(16);
      } else {
         --camSteps;
         camX += camDx;
         camY += camDy;
         Camera.moveTo(camX >> 8, camY >> 8);
         updateLevel();
      }
   }

   private void drawScene(Graphics graphics) {
      renderCommon(graphics);
   }

   public static void enterGame() {
      // New Actor objects and fresh lists come first, because the activation below takes slots
      // from the free list.
      resetActors();
      initActorLists();

      // Each record's activation rectangle (data words 10 to 13) becomes a cell mask once here, so
      // updateActorLogic can test it cheaply every frame. Every record starts with no slot (-1).
      for(int i = 0; i < GameData.actorCount; ++i) {
         actorSlots[i] = -1;
         readActivationRect(i, Actor.rectBuffer);
         visibility[i] = computeVisibilityMask(Actor.rectBuffer);
      }

      Camera.frozen = false;
      ScreenEffects.clearSlotValues();
      // The hero record is activated first and takes slot 0, where resetActors put the player
      // object.
      activateActor(heroRecord, true);
      player.spawn();
      Actor.globalCounter = 0;
      Events.active = false;
      player.centerCamera();
      Camera.follow(false);
      Events.actionTasks = 0;
      Events.moveTasks = 0;
      // cameraReset is passed to the next level.update and cleared after it.
      cameraReset = true;
      ScreenEffects.highlightX = 0;
      ScreenEffects.highlightY = 0;
      Keys.clear();
      level.update(Camera.x, Camera.y, cameraReset);
      playTime = System.currentTimeMillis();
      // The boss id is cleared before syncLevelActors looks for a boss in the new level's records.
      bossActorId = -1;
      bossActor.reset();
      syncLevelActors();
      SaveStore.save("CS_GAME", 1);
      System.gc();
   }

   public static void startLevel() {
      // Only the first weapon is available when a level starts. Switches of type 2 are cleared,
      // while other switch types keep their values.
      weaponUnlocked[0] = true;
      weaponUnlocked[1] = false;
      weaponUnlocked[2] = false;
      levelFlag = false;

      for(int i = 0; i < Events.switches.length; ++i) {
         if(Events.switchTypes[i] == 2) {
            Events.switches[i] = 0;
         }
      }

      scriptFocus = null;
      weaponIndex = 0;
      // nextAction 0 is a new game and zeroes stats, score and Hero.items[3]. 1 enters again with
      // stats reset. 2 is a level transition: the player is placed at the pending position and
      // entry, saved states are restored, and with pendingReplay the event runner (16) starts
      // instead of play.
      switch(nextAction) {
      case 0:
         enterGame();
         player.resetStats();
         player.score = 0;
         Hero.items[3] = 0;
         changeState(4);
         SaveStore.save("CS_GAME", 1);
         break;
      case 1:
         enterGame();
         player.resetStats();
         player.centerCamera();
         Camera.follow(false);
         changeState(4);
         break;
      case 2:
         enterGame();
         player.setPosition(pendingX, pendingY);
         player.placeAt(player.findEntry(pendingEntry));
         player.setState(0, -1, true);
         // updateActorLogic runs before restoreStates so the records in view are active;
         // restoreStates skips records that have no slot.
         updateActorLogic();
         restoreStates(levelId);
         player.centerCamera();
         Camera.follow(false);
         if(pendingReplay) {
            lastStateCode = -1;
            changeState(16);
            break;
         }
         lastStateCode = -2;
         changeState(4);
         break;
      default:
         break;
      }

      if(levelId == 0) {
         // Effect slot 6 is set only on level 0.
         ScreenEffects.effectCounts[6] = 1;
      } else {
         ScreenEffects.effectCounts[6] = 0;
      }

      Keys.clear();
      Camera.follow(false);
      // Saved again after the branch, so the stored game matches the level just entered.
      SaveStore.save("CS_GAME", 1);
      playLevelMusic();
   }

   private static void playLevelMusic() {
      // Levels 0, 7, 8 and 9 use track 3; levels 1, 4 and 6 use track 5; levels 2, 3 and 5 use
      // track 4. Any other id starts no track.
      if(levelId == 0 || levelId == 7 || levelId == 8 || levelId == 9) {
         Sound.play(3);
      }

      if(levelId == 1 || levelId == 4 || levelId == 6) {
         Sound.play(5);
      }

      if(levelId == 2 || levelId == 5 || levelId == 3) {
         Sound.play(4);
      }
   }

   private static void initLoading() {
      // Picks a hint with Util.random(0, 2) and wraps it to 136 pixels for drawHelpText.
      hintIndex = Util.random(0, 2);
      textLines = Util.wrapText(hintTexts[hintIndex], Screen.defaultFont, 136);

      // The loader thread advances loadStep and paint advances loadTick; both restart at 0 before
      // the thread starts.
      loadStep = 0;
      loadTick = 0;
      splashTick = 0;
      hintTick = 0;
      startBackgroundLoad();
   }

   private static void releaseLoading() {
      ScreenEffects.clearWindows();
      pbImage1 = null;
      pbImage2 = null;
   }

   private static void updateProgress() {
      // loadTick climbs by one per frame up to 100, so the loading screen lasts at least 100
      // frames (about 6 s at 60 ms) even when the loader is faster. The level starts only when
      // both counters have reached 100.
      if(loadTick < 100) {
         loadTick++;
      }

      if(loadTick >= 100 && loadStep >= 100) {
         loadTick = 0;
         startLevel();
      }
   }

   private static void drawProgress(Graphics graphics) {
      fillBackground(graphics, 0);
      graphics.setColor(16776960);
      if(pbImage1 == null) {
         pbImage1 = Util.loadImage("PB1");
      }

      if(pbImage2 == null) {
         pbImage2 = Util.loadImage("PB2");
      }

      // The hint is drawn with the help text routine, three lines per page.
      drawHelpText(graphics, Screen.centerX, 30);
      graphics.drawRegion(pbImage2, 0, 0, pbImage1.getWidth(), pbImage1.getHeight(), 0, Screen.centerX - pbImage1.getWidth() / 2, 188, 20);
      // The filled image is cut to loadTick percent of its width: a 120-pixel bar at tick 25 shows
      // 30 pixels.
      graphics.drawRegion(pbImage1, 0, 0, pbImage1.getWidth() * loadTick / 100, pbImage1.getHeight(), 0, Screen.centerX - pbImage1.getWidth() / 2, 188, 20);
      ++splashTick;
   }

   public static void initHelp() {
      // Only the first help string is used, wrapped to 136 pixels.
      textLines = Util.wrapText(helpTexts[0], Screen.defaultFont, 136);

      int width = 156;
      int height = 187;
      ScreenEffects.activeIndex = ScreenEffects.addWindow(10 + 5, (Screen.height - height) / 2, width - 10, height - 15, 1, ScreenEffects.colorPrimary, 3);
   }

   public static void resetHelp() {
      textLines = null;
      textPage = 0;
      ScreenEffects.clearWindows();
   }

   public static void updateHelpScroll() {
      // Key 8192 returns to prevState, and keys 8 and 4 page forward and back within 0 to
      // helpPages - 1.
      if(Keys.pressed(8192)) {
         changeState(prevState);
      }

      if(Keys.pressed(8)) {
         if(textPage < helpPages - 1) {
            ++textPage;
         }
      } else if(Keys.pressed(4) && textPage > 0) {
         --textPage;
      }
   }

   public static void drawHelp(Graphics graphics) {
      fillBackground(graphics, 0);
      if(background != null) {
         graphics.drawImage(background, 0, 0, 20);
      }

      ScreenEffects.drawWindows(graphics);
      int x = Screen.centerX;
      // The title's y is entry 2 of the active window's record plus 10.
      int y = ScreenEffects.windows[ScreenEffects.activeIndex][2] + 10;
      Util.drawText(GameCanvas.graphics, "Help", x, y, 17, 16777215, -1);
      graphics.setColor(2302755);
      graphics.drawLine(x / 2, y + 20, x / 2 + x, y + 20);
      drawHelpText(graphics, x, y + 40 + 20);
      Util.drawText(graphics, Screen.softKeyLabels[1], 156, 170, 40, 2302755, 16777215);
   }

   private static void drawHelpText(Graphics graphics, int xPos, int yPos) {
      // Three lines per page, rounded up: 7 lines give 6 / 3 + 1 = 3 pages. An empty array still
      // gives one page, because -1 / 3 is 0 in Java.
      helpPages = (textLines.length - 1) / 3 + 1;
      if(textPage >= helpPages || textPage < 0) {
         // An out-of-range page, such as a character index left by drawDialogBox, is folded back:
         // page 5 of 3 becomes (5 + 3) % 3 = 2.
         textPage = (textPage + helpPages) % helpPages;
      }

      int first = textPage * 3;

      for(int line = 0; line < 3 && first + line < textLines.length; ++line) {
         Util.drawText(graphics, textLines[first + line], xPos, yPos + (Screen.lineHeight + 3) * line, 33, 16777215, -1);
      }

      // "<<" shows except on the first page and ">>" except on the last.
      if(textPage != 0) {
         Util.drawText(graphics, "<<", Screen.centerX - Screen.charWidth, 170, 40, 2302755, 16777215);
      }

      if(textPage != helpPages - 1) {
         Util.drawText(graphics, ">>", Screen.centerX + Screen.charWidth, 170, 36, 2302755, 16777215);
      }
   }

   public static void initAbout() {
      // About text is wrapped wider than help text, at 166 pixels.
      textLines = Util.wrapText(aboutTexts[0], Screen.defaultFont, 166);
      int width = 156;
      int height = 187;
      ScreenEffects.activeIndex = ScreenEffects.addWindow(10 + 5, (Screen.height - height) / 2, width - 10, height, 1, ScreenEffects.colorPrimary, 3);
   }

   public static void releaseAbout() {
      textLines = null;
      ScreenEffects.clearWindows();
   }

   public static void updateAbout() {
      // Key 8192 returns to the screen About was opened from.
      stateFrame += 2;
      if(Keys.pressed(8192)) {
         changeState(prevState);
      }
   }

   public static void drawAbout(Graphics graphics) {
      fillBackground(graphics, 0);
      if(background != null) {
         graphics.drawImage(background, 0, 0, 20);
      }

      int x = Screen.centerX;
      int y = ScreenEffects.windows[ScreenEffects.activeIndex][2] + 10;
      graphics.setColor(2302755);
      if(textLines != null) {
         graphics.setColor(16777215);
         graphics.setFont(Screen.defaultFont);
         Util.drawLines(textLines, Screen.centerX, y + 10, 16777215, -1, 33);
         // The font is left at altFont, so later text drawn with this Graphics uses it.
         graphics.setFont(Screen.altFont);
      }

      Util.drawText(graphics, Screen.softKeyLabels[1], 166, 203, 40, 2302755, 16777215);
   }

   public static void startMusic() {
      ifMusicImage = null;
      // playStart marks entry to state 7, and accumulatePlayTime adds the milliseconds elapsed
      // since then when state 7 is left.
      playStart = System.currentTimeMillis();
      AudioState.apply(AudioState.current());
   }

   public static void accumulatePlayTime() {
      playTime += System.currentTimeMillis() - playStart;
   }

   public static void updatePauseMenu() {
      moveCursor(pauseMenuItems.length);
      // Either 4096 or 16384 confirms. Resume goes back to play, or to the event runner when
      // pendingResume is 1, which is then cleared. Help opens state 9, which returns here. Menu
      // opens the back-to-menu confirmation (99).
      if(Keys.pressed(4096) || Keys.pressed(16384)) {
         switch(menuCursor) {
         case 0:
            if(pendingResume == 1) {
               pendingResume = 0;
               changeState(16);
               break;
            }
            changeState(4);
            break;
         case 1:
            changeState(9);
            break;
         case 2:
            changeState(99);
            break;
         default:
            break;
         }
      }
   }

   public static void drawPauseMenu(Graphics graphics) {
      fillBackground(graphics, 0);

      for(int i = 0; i < pauseMenuItems.length; ++i) {
         Util.drawText(graphics, pauseMenuItems[i], Screen.centerX, 69 + (Screen.lineHeight + 5) * i, 17, 8421504, -1);
      }

      // The selected entry is drawn again in green over its grey copy.
      Util.drawText(graphics, pauseMenuItems[menuCursor], Screen.centerX, 69 + (Screen.lineHeight + 5) * menuCursor, 17, 65280, -1);
      graphics.setColor(16777215);
      graphics.drawString("Ok", 5, 203, 36);
   }

   private static void updateGameOver() {
      // During the countdown, any key ends it at once and unloads the level together with its
      // animations and sprites.
      if(gameOverTimer > 0) {
         --gameOverTimer;
         if(Keys.anyPressed()) {
            gameOverTimer = 0;
            unloadLevel(true);
         }
      } else {
         // After the countdown, 4096 resets the boss and reloads the same levelId through the
         // loading state with nextAction 1; 8192 opens the main menu.
         if(Keys.pressed(4096)) {
            if(bossActor != null) {
               bossActor.reset();
            }

            pendingReplay = false;
            nextAction = 1;
            changeState(3);
         }

         if(Keys.pressed(8192)) {
            changeState(2);
         }
      }
   }

   private static void drawGameOver(Graphics graphics) {
      fillBackground(graphics, 0);
      if(gameOverTimer > 0) {
         Util.drawText(graphics, "Game Over", Screen.centerX, Screen.centerY, 33, 16777215, 2302755);
      } else {
         Util.drawPrompt(graphics, "Resume the game?", "Yes", "No", 16777215, 2302755);
      }
   }

   private static void loadMusicIcons() {
      // Icons load only when missing, so entering the state again reuses them.
      if(ifMusicImage == null) {
         ifMusicImage = Util.loadImage("ifMusic");
      }

      if(musicImage == null) {
         musicImage = Util.loadImage("MusicImg");
      }
   }

   private static void releaseMusicIcons() {
      ifMusicImage = null;
      musicImage = null;
      ScreenEffects.clearWindows();
   }

   private static void updateMusicPrompt() {
      // 20480 turns music on and starts the level's track; 8192 stops the music. Both return to
      // the state the prompt came from.
      if(Keys.pressed(20480)) {
         AudioState.musicOn = true;
         playLevelMusic();
         changeState(prevState);
      } else if(Keys.pressed(8192)) {
         AudioState.musicOn = false;
         Sound.stop();
         changeState(prevState);
      }
   }

   private static void drawMusicPrompt(Graphics graphics) {
      fillBackground(graphics, 0);
      graphics.setColor(16777215);
      graphics.drawString("Turn on the music?", Screen.centerX, 108, 33);
      graphics.drawString("Yes", 0, Screen.height, 36);
      graphics.drawString("No", Screen.width, Screen.height, 40);
      graphics.drawImage(musicImage, Screen.centerX, 44, 3);
   }

   private static void initMusicIcons() {
      if(ifMusicImage == null) {
         ifMusicImage = Util.loadImage("ifMusic");
      }

      if(musicImage == null) {
         musicImage = Util.loadImage("MusicImg");
      }
   }

   private static void updateMusicChoice() {
      // Either answer clears the windows and opens the main menu; only AudioState.musicOn differs.
      if(Keys.pressed(4096)) {
         AudioState.musicOn = true;
         ScreenEffects.clearWindows();
         changeState(2);
      } else if(Keys.pressed(8192) | Keys.pressed(16384)) {
         AudioState.musicOn = false;
         ScreenEffects.clearWindows();
         changeState(2);
      }
   }

   private static void drawMusicChoice(Graphics graphics) {
      fillBackground(graphics, 0);
      graphics.setColor(16777215);
      graphics.drawString("Turn on the music?", Screen.centerX, 108, 33);
      graphics.drawString("Yes", 0, Screen.height, 36);
      graphics.drawString("No", Screen.width, Screen.height, 40);
      graphics.drawImage(musicImage, Screen.centerX, 44, 3);
   }

   private static void loadAnimations() {
      Animation.prepare(GameData.sprites);
   }

   private static void leavePlay() {
   }

   private static void updateGameplay() {
      // Whether a script was running is taken before the update, which may end it, so the skip key
      // applies only to a script that was running at the start of the frame.
      boolean hadScript = currentScript >= 0;
      updateLevel();
      checkScriptSkip(hadScript);
   }

   private static void updatePlaying() {
      // The level update still runs in the frame that opens the pause menu.
      if(Keys.pressed(8192)) {
         changeState(7);
      }

      updateGameplay();
   }

   private static void drawWeaponHud(Graphics g) {
      int x = 4;
      int rowY = 7;
      // The world is drawn first. HUD images load on first use and then stay loaded.
      renderCommon(g);
      if(hudBar == null) {
         hudBar = Util.loadImage("UI1");
      }

      if(selectBox == null) {
         selectBox = Util.loadImage("SelectBox");
      }

      if(weapons1 == null) {
         weapons1 = Util.loadImage("Weapons1");
      }

      if(weapons2 == null) {
         weapons2 = Util.loadImage("Weapons2");
      }

      if(bulletCount == null) {
         bulletCount = Util.loadImage("BulletCount");
      }

      if(numbers == null) {
         numbers = Util.loadImage("LNumbers");
      }

      if(dangerImage == null) {
         dangerImage = Util.loadImage("danger");
      }

      g.drawImage(hudBar, 0, Screen.height, 36);

      // Weapons1 and Weapons2 are strips of four frames of equal width. The first three frames of
      // Weapons1 are drawn side by side, then the Weapons2 frame for weaponIndex is drawn over its
      // own position.
      for(int i = 0; i < 3; ++i) {
         g.drawRegion(weapons1, i * (weapons1.getWidth() / 4) + 1, 0, weapons1.getWidth() / 4, weapons1.getHeight(), 0,
               x + i * (weapons1.getWidth() / 4), Screen.height - weapons1.getHeight() - 4, 0);
      }

      g.drawRegion(weapons2, weaponIndex * (weapons2.getWidth() / 4), 0, weapons2.getWidth() / 4, weapons2.getHeight(), 0,
            x + weaponIndex * (weapons2.getWidth() / 4), Screen.height - weapons2.getHeight() - 4, 0);
      // The fourth frame comes from Weapons2 while Hero.items[3] is above 0, and from Weapons1
      // otherwise.
      if(Hero.items[3] > 0) {
         g.drawRegion(weapons2, weapons2.getWidth() / 4 * 3 + 2, 0, weapons2.getWidth() / 4, weapons2.getHeight(), 0,
               hudBar.getWidth() - weapons2.getWidth() / 4 * 3, Screen.height - weapons2.getHeight() - 5, 0);
      } else {
         g.drawRegion(weapons1, weapons1.getWidth() / 4 * 3 + 2, 0, weapons1.getWidth() / 4, weapons1.getHeight(), 0,
               hudBar.getWidth() - weapons1.getWidth() / 4 * 3, Screen.height - weapons1.getHeight() - 5, 0);
      }

      g.setColor(16777215);
      Image digits = hudImages[3];
      Util.drawNumber(g, digits, String.valueOf(Hero.items[3]), new int[]{0, 89, 193, 100, hudImages[3].getHeight()});
      short[] stats = player.attributes;
      // The danger overlay shows while attribute 1 is under a third of attribute 2, for example
      // below 30 of 90; blinkTick % 2 picks one of two 30-pixel rows each frame.
      if(stats[1] < stats[2] / 3) {
         g.drawRegion(dangerImage, 0, blinkTick % 2 * 30, 84, 30, 0, 0, 46, 0);
      }

      blinkTick++;
   }

   public static final void renderCommon(Graphics graphics) {
      // Drawing order: clear the screen, update the shake, then draw the world, effects, lines and
      // windows, with the countdown on top.
      fillBackground(graphics, 0);
      ScreenEffects.updateShake();
      drawWorld(graphics);
      ScreenEffects.drawEffects(graphics);
      ScreenEffects.drawLines(graphics);
      ScreenEffects.drawWindows(graphics);
      if(showToast) {
         graphics.setClip(0, 0, Screen.width, Screen.height);
         // The colour alternates every frame between white and 10027059, so the countdown flashes.
         if(toastFlip) {
            graphics.setColor(16777215);
            toastFlip = false;
         } else {
            graphics.setColor(10027059);
            toastFlip = true;
         }

         graphics.setFont(Screen.largeFont);
         graphics.drawString(formatTime(toastTimer), Screen.centerX, 90, 33);
         graphics.setFont(Screen.defaultFont);
         // The countdown drops by 70 per frame unless toastPaused is set. Once below 0 it hides
         // and opens game over (state 23): 7000 ms lasts 101 frames.
         if(!toastPaused) {
            toastTimer -= 70;
         }

         if(toastTimer < 0) {
            showToast = false;
            changeState(23);
         }
      }
   }

   private static String formatTime(long timeMs) {
      // Whole seconds only, and larger units are left out when zero: 3725000 ms is 3725 s, which
      // gives "1Hour2Minute5Second", and 42000 gives "42Second".
      String s1 = "";
      long seconds = timeMs / 1000L;
      if(seconds / 3600L > 0L) {
         s1 += (seconds / 3600L) + "Hour";
         seconds %= 3600L;
      }

      if(seconds / 60L > 0L) {
         s1 += (seconds / 60L) + "Minute";
         seconds %= 60L;
      }

      return s1 + seconds + "Second";
   }

   private void updateCutScene() {
      // Steps actors and the script directly, without the Effects.updateAll and camera follow that
      // updateLevel does; cameraReset is used up here as well.
      updateActorLogic();
      advanceScript();
      level.update(Camera.x, Camera.y, cameraReset);
      cameraReset = false;
      checkScriptSkip(true);
   }

   private void drawCutScene(Graphics graphics) {
      renderCommon(graphics);
   }

   private static void initChoiceBox() {
      // Text, marks, choices and per-choice scripts all come from choice set selectedIndex.
      dialogStr = GameData.dialogTexts[selectedIndex];
      dialogSigns2 = GameData.dialogMarks[selectedIndex];
      menuItems = GameData.dialogChoices[selectedIndex];
      dialogScripts = GameData.dialogScripts[selectedIndex];
      textStart = 0;
      textEnd = dialogStr.length();
      // Three rows scroll when there are three or more choices; otherwise two rows are shown.
      if(menuItems.length >= 3) {
         setDialogRange((byte)3, (byte)menuItems.length);
      } else {
         setDialogRange((byte)2, (byte)menuItems.length);
      }

      int width = 156;
      int height = 52;
      int x = 10;
      int y = Screen.height - height - 10;
      // Two windows: the question box at the bottom (activeIndex) and the centred choice list
      // (focusIndex). releaseChoiceBox removes both.
      ScreenEffects.activeIndex = ScreenEffects.addWindow(x, y, width, height, 6, ScreenEffects.colorPrimary, 3);
      dialogBox = new int[]{0, x, y, width, height};
      int choiceW = 76;
      int choiceH = 41;
      int choiceX = 50;
      int choiceY = Screen.centerY - choiceH / 2;
      ScreenEffects.focusIndex = ScreenEffects.addWindow(choiceX, choiceY, choiceW, choiceH, 6, ScreenEffects.colorPrimary, 3);
      choiceBox = new int[]{0, choiceX, choiceY, choiceW, choiceH};
      Keys.clear();
   }

   private static void releaseChoiceBox() {
      Keys.clear();
      ScreenEffects.removeWindow(ScreenEffects.activeIndex);
      ScreenEffects.removeWindow(ScreenEffects.focusIndex);
   }

   private static void setDialogRange(byte visible, byte max) {
      // Starting any list puts the cursor and the scroll back at the top.
      visibleRows = visible;
      maxRows = max;
      dialogCursor = 0;
      rowOffset = 0;
   }

   public static void updateSelection() {
      // Keys 4 and 1 move up and keys 8 and 2 move down, pressed or held, wrapping over menuItems'
      // length; keys are cleared after each move.
      if(Keys.pressed(4) || Keys.held(4) || Keys.pressed(1) || Keys.held(1)) {
         // Moving up from entry 3 reaches index 2, which is empty in mainMenuItems, so the skip
         // loop goes on to 1; moving up from 0 wraps to the last entry.
         dialogCursor--;
         if(dialogCursor == -1) {
            dialogCursor = menuItems.length - 1;
         }

         // skip the empty slots of the title menu
         while(mainMenuItems[dialogCursor] == "" || mainMenuItems[dialogCursor] == null) {
            dialogCursor--;
         }

         Keys.clear();
         return;
      }

      if(Keys.pressed(8) || Keys.held(8) || Keys.pressed(2) || Keys.held(2)) {
         dialogCursor++;
         if(dialogCursor == menuItems.length) {
            dialogCursor = 0;
         }

         // Moving down from 1 skips the empty index 2 and lands on 3; the modulo keeps the skip
         // inside the array.
         while(mainMenuItems[dialogCursor] == "" || mainMenuItems[dialogCursor] == null) {
            dialogCursor++;
            dialogCursor %= mainMenuItems.length;
         }

         Keys.clear();
      }
   }

   private static void updateChoiceBox() {
      // Actors keep updating while the choice is shown; input waits until ScreenEffects reports
      // that the windows have finished opening.
      updateActors();
      if(!ScreenEffects.windowsDone) {
         return;
      }

      if(!Keys.pressed(1) && !Keys.held(1)) {
         if(Keys.pressed(2) || Keys.held(2)) {
            dialogCursor++;
            // Moving down past the visible rows scrolls by one: with 5 choices and 3 rows, going
            // from 2 to 3 sets rowOffset to 1. Passing the last choice wraps to 0 and resets the
            // scroll.
            if(dialogCursor >= visibleRows && dialogCursor <= maxRows && rowOffset + visibleRows < maxRows) {
               rowOffset++;
            }

            if(dialogCursor == menuItems.length) {
               dialogCursor = 0;
               rowOffset = 0;
            }

            Keys.clear();
         }
      } else {
         // Moving up above the window scrolls it back. From 0 the cursor goes to the last choice
         // and the window to the end of the list, for example rowOffset 5 - 3 = 2.
         dialogCursor--;
         if(dialogCursor < rowOffset) {
            rowOffset--;
         }

         if(dialogCursor == -1) {
            dialogCursor = menuItems.length - 1;
            rowOffset = (byte)(maxRows - visibleRows);
         }

         Keys.clear();
      }

      // Key 8 pages the question text: the next page starts at textEnd, or back at 0 once the end
      // has been shown.
      if(Keys.pressed(8)) {
         if(textEnd == dialogStr.length()) {
            textStart = 0;
            textEnd = dialogStr.length();
         } else {
            textPrev = textStart;
            textStart = textEnd;
            textEnd = dialogStr.length();
         }

         Keys.clear();
      }

      if(Keys.pressed(16384)) {
         // Confirming stores the chosen index in GameData.choiceResults for this choice set and
         // hands control back to the event runner.
         GameData.choiceResults[selectedIndex] = dialogCursor;
         changeState(16);
         Keys.clear();
      }
   }

   private static void drawChoiceBox(Graphics graphics) {
      renderCommon(graphics);
      // Text and choices appear only after the windows have opened.
      if(ScreenEffects.windowsDone) {
         drawRichText(graphics, dialogStr, dialogSigns2, 4, dialogBox, 65535);
         drawChoices(graphics, choiceBox, 65535, 11010048);
      }
   }

   private static void drawMenuItems(Graphics graphics, int[] boxCoords, int textColor, int shadowColor, int anchor) {
      int x = boxCoords[1];
      int y = boxCoords[2] + 3;
      int lineHeight = Screen.lineHeight;

      // Only the visible rows are drawn; row - rowOffset gives the row on screen.
      for(int row = rowOffset; row < visibleRows + rowOffset; ++row) {
         if(dialogCursor == row) {
            // The selected row gets an arrow on each side, pushed out by a third of a width
            // estimated as text length times charWidth.
            int textWidth = menuItems[row].length() * Screen.charWidth;
            graphics.drawImage(arrowImages[0], x - arrowImages[0].getWidth() - textWidth / 3, y + lineHeight * (row - rowOffset), anchor);
            graphics.drawImage(arrowImages[1], x + arrowImages[1].getWidth() + textWidth / 3, y + lineHeight * (row - rowOffset), anchor);
         }

         Util.drawText(graphics, menuItems[row], x, y + lineHeight * (row - rowOffset), anchor, textColor, shadowColor);
      }
   }

   private static void drawChoices(Graphics graphics, int[] boxCoords, int textColor, int shadowColor) {
      int x = boxCoords[1];
      int y = boxCoords[2] + 3;
      int width = boxCoords[3];
      int lineHeight = Screen.lineHeight;

      for(int row = rowOffset; row < visibleRows + rowOffset; ++row) {
         if(dialogCursor == row) {
            // The selected choice is drawn with colour 126 instead of textColor.
            Util.drawTextInBox(graphics, menuItems[row], x, y + lineHeight * (row - rowOffset), width, Screen.lineHeight, 126, shadowColor);
         } else {
            Util.drawTextInBox(graphics, menuItems[row], x, y + lineHeight * (row - rowOffset), width, Screen.lineHeight, textColor, shadowColor);
         }
      }
   }

   private static void drawRichText(Graphics g, String str, short[] textEffects, int maxLines, int[] boxCoords, int outlineColor) {
      // Draws textStart to textEnd one character at a time, applying marks and breaks. Unlike
      // drawDialogBox, it wraps on the width of each single character, not on words.
      int x = boxCoords[1];
      int y = boxCoords[2] + 3;
      int line = 0;
      g.setColor(dialogColor);
      g.setFont(Screen.defaultFont);

      for(int charIdx = textStart; charIdx < textEnd; ++charIdx) {
         boolean newLine = false;
         int offset = 0;
         int count = 0;
         // each text mark is a triple: character index, mark type, argument
         while(count < textEffects.length / 3) {
            // Only the first mark at this index takes effect, because the loop stops after a
            // match. Type 0 breaks the line, 2 sets colour and font from text style arg, 3
            // restores style 0, and 1 does nothing here.
            if(charIdx != textEffects[offset + 0]) {
               offset += 3;
               count++;
               continue;
            }

            switch(textEffects[offset + 1]) {
            case 0:
               newLine = true;
               break;
            case 1:
               break;
            case 2: {
               short style = textEffects[offset + 2];
               g.setColor(getDialogColor(style));
               g.setFont(getDialogFont(style));
               break;
            }
            case 3:
               g.setColor(getDialogColor(0));
               g.setFont(getDialogFont(0));
               break;
            default:
               System.out.println("matchDialogSign():no match the dialog text sign = " + textEffects[count + 1]);
               break;
            }
            break;
         }

         char ch = str.charAt(charIdx);
         // A break comes from a type-0 mark, or when the next character would cross the box's
         // right edge (x plus width).
         if(newLine || x + g.getFont().charWidth(ch) > boxCoords[1] + boxCoords[3]) {
            line++;
            x = boxCoords[1];
            y += Screen.lineHeight;
            // Past maxLines, textEnd is cut to this character, which ends the loop; the next page
            // starts here.
            if(line >= maxLines) {
               textEnd = charIdx;
               continue;
            }
         }

         savedColor = g.getColor();
         // A non-negative outlineColor draws the character four times, one pixel left, right, down
         // and up, and then the main colour over them.
         if(outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawChar(ch, x + 1, y, 20);
            g.drawChar(ch, x - 1, y, 20);
            g.drawChar(ch, x, y + 1, 20);
            g.drawChar(ch, x, y - 1, 20);
         }

         g.setColor(savedColor);
         g.drawChar(ch, x, y, 20);
         x += g.getFont().charWidth(ch);
         // Reaching the last character marks the whole string as shown.
         if(charIdx == str.length() - 1) {
            textEnd = str.length();
         }
      }
   }

   public static void createActorPanel(int action) {
      // Action -1 means no portrait. The panel is built once from the portrait animation and kept
      // until releaseTalk releases it.
      if(action != -1) {
         short animId = GameData.portraitAnimation;
         int x = 80;
         int y = 148;
         if(dialogSide == 1) {
            x = 116;
         }

         if(actorPanel == null) {
            actorPanel = new AnimationPlayer(GameData.animations[animId], x, y, action);
         }
      }
   }

   private static void initTalk() {
      // Speaker, text and marks are looked up in the event data by index; each mark takes three
      // words, so dialogLines counts the marks.
      dialogActor = Events.findActor(dialogSpeaker);
      dialogText = Events.texts[dialogLine];
      dialogSigns = Events.textMarks[dialogLine];
      dialogLines = dialogSigns.length / 3;
      createActorPanel(dialogPortrait);
      textStart = 0;
      textEnd = dialogText.length();
      dialogColor = 16777215;
      // Types 0, 2 and 3 use a box at the bottom and type 1 a centred box. The window drawn is
      // larger than the text area kept in dialogBox.
      switch(dialogType) {
      case 0:
      case 2:
      case 3: {
         int width = 156;
         int height = 31;
         int x = 10;
         int y = Screen.height - height - 10 - 4;
         ScreenEffects.activeIndex = ScreenEffects.addWindow(x - 10, y - 10, width + 20, height + 22, 6, ScreenEffects.colorPrimary, 3);
         dialogBox = new int[]{0, x - 5, y - 8, width, height};
         break;
      }
      case 1: {
         int width = 136;
         int height = 51;
         int x = 20;
         int y = Screen.centerY - height / 2;
         height += 30;
         width += 10;
         ScreenEffects.activeIndex = ScreenEffects.addWindow(x, y, width - 20, height - 20, 6, ScreenEffects.colorPrimary, 3);
         dialogBox = new int[]{0, x + 5, y, width - 30, height};
         break;
      }
      default:
         break;
      }
   }

   private static void releaseTalk() {
      dialogActor = null;
      dialogText = null;
      dialogLines = 0;
      dialogSigns = null;
      levelTable = null;
      dialogBox = null;
      tableB = null;
      if(actorPanel != null) {
         actorPanel.release();
         actorPanel = null;
      }
   }

   public static void updateActors() {
      for(int index = activeHead; index >= 0; index = nextIndex) {
         // The next slot is saved before the update, so an actor that deactivates itself does not
         // break the walk.
         nextIndex = nextActor[index];
         actors[index].update();
      }
   }

   private static void updateTalk() {
      updateActors();
      if(!ScreenEffects.windowsDone) {
         return;
      }

      switch(dialogType) {
      // Type 2 lines advance on their own: after 19 frames without a confirm (about 1.1 s at 60
      // ms), bit 16384 is set in Keys.state, the same way pressKey records that key.
      case 2:
         if(Keys.pressed(16384)) {
            autoAdvanceTick = 0;
            break;
         }
         autoAdvanceTick++;
         // auto-advance after a short delay
         if(autoAdvanceTick > 18) {
            autoAdvanceTick = 0;
            Keys.state |= 0x4000;
         }
         break;
      default:
         break;
      }

      // Confirm closes the dialogue through resumeWindow and state 16 once all the text has been
      // shown. Otherwise the next page starts at textEnd and keeps the colour the last page ended
      // with.
      if(Keys.pressed(16384)) {
         if(textEnd == dialogText.length()) {
            ScreenEffects.resumeWindow(ScreenEffects.activeIndex);
            changeState(16);
         } else {
            textStart = textEnd;
            textEnd = dialogText.length();
            dialogColor = savedColor;
         }

         Keys.clear();
      }
   }

   private static void drawTalk(Graphics graphics) {
      renderCommon(graphics);
      switch(dialogType) {
      case 0:
      case 2:
      case 3:
         // Side 0 puts the portrait at x 55; any other side flips it and puts it at x 126. Each
         // page shows two text lines.
         if(dialogSide == 0) {
            if(ScreenEffects.windowsDone) {
               if(actorPanel != null) {
                  actorPanel.setX(55);
                  actorPanel.setY(158);
                  drawPanel(graphics, actorPanel);
               }

               drawDialogBox(graphics, 2, -1, dialogBox, 2302755);
            }
            break;
         }

         if(ScreenEffects.windowsDone) {
            if(actorPanel != null) {
               actorPanel.setFlip(-1);
               actorPanel.setX(126);
               actorPanel.setY(158);
               drawPanel(graphics, actorPanel);
            }

            drawDialogBox(graphics, 2, -1, dialogBox, 2302755);
         }
         break;
      case 1:
         if(ScreenEffects.windowsDone) {
            drawDialogBox(graphics, 2, -1, dialogBox, 2302755);
         }
         break;
      default:
         break;
      }
   }

   public static void drawDialogBox(Graphics graphics, int maxLines, int startLine, int[] boxCoords, int outlineColor) {
      int x = boxCoords[1] + 4;
      int y = boxCoords[2] + 8;
      int line = 0;
      // A startLine above 0 puts a red highlight behind that text row; drawTalk passes -1, which
      // skips it.
      if(startLine > 0) {
         graphics.setColor(16711680);
         graphics.fillRect(x, y + startLine * Screen.lineHeight, boxCoords[3], Screen.lineHeight);
      }

      // Drawing starts from dialogColor, which carries the colour from one page to the next.
      graphics.setColor(dialogColor);
      graphics.setFont(Screen.defaultFont);

      for(int charIdx = textStart; charIdx < textEnd; ++charIdx) {
         boolean newLine = false;
         int offset = 0;
         int count = 0;
         while(count < dialogSigns.length / 3) {
            if(charIdx != dialogSigns[offset + 0]) {
               offset += 3;
               count++;
               continue;
            }

            switch(dialogSigns[offset + 1]) {
            case 0:
               newLine = true;
               break;
            case 1:
               // A type 1 mark sets the speaker's expression to its argument minus 1, when there
               // is a speaker.
               if(dialogActor != null) {
                  dialogActor.setExpression(dialogSigns[offset + 2] - 1);
               }
               break;
            case 2: {
               short style = dialogSigns[offset + 2];
               graphics.setColor(getDialogColor(style));
               graphics.setFont(getDialogFont(style));
               break;
            }
            case 3:
               graphics.setColor(getDialogColor(0));
               graphics.setFont(getDialogFont(0));
               break;
            default:
               System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[count + 1]);
               break;
            }
            break;
         }

         char ch = dialogText.charAt(charIdx);
         // wrap before a word that would not fit on the current line
         if(ch == ' ') {
            // textPage is reused as scratch for the index of the space. The word after the space
            // is measured, or the rest of the text when it is the last word, and if it would cross
            // the right edge the line breaks at this space.
            textPage = charIdx;
            String rest = dialogText.substring(textPage + 1);
            if(rest != null && rest.length() > 0) {
               int space = rest.indexOf(32);
               if(space > -1) {
                  char[] word = rest.substring(0, space).toCharArray();
                  if(x + graphics.getFont().charsWidth(word, 0, word.length) > boxCoords[1] + boxCoords[3]) {
                     newLine = true;
                  }
               } else if(x + graphics.getFont().charsWidth(rest.toCharArray(), 0, rest.toCharArray().length) > boxCoords[1] + boxCoords[3]) {
                  newLine = true;
               }
            }
         }

         if(newLine) {
            line++;
            x = boxCoords[1] + 4;
            y += Screen.lineHeight;
            // Past maxLines, the page ends at this character and the loop stops.
            if(line >= maxLines) {
               textEnd = charIdx;
               continue;
            }
         }

         savedColor = graphics.getColor();
         // A space at the start of a line is neither drawn nor counted in x.
         if(ch != ' ' || x != boxCoords[1] + 4) {
            if(outlineColor >= 0) {
               graphics.setColor(outlineColor);
               graphics.drawChar(ch, x + 1, y, 20);
               graphics.drawChar(ch, x - 1, y, 20);
               graphics.drawChar(ch, x, y + 1, 20);
               graphics.drawChar(ch, x, y - 1, 20);
            }

            graphics.setColor(savedColor);
            graphics.drawChar(ch, x, y, 20);
            x += graphics.getFont().charWidth(ch);
            if(charIdx == dialogText.length() - 1) {
               textEnd = dialogText.length();
            }
         }
      }

      // The colour at the end goes into savedColor, which updateTalk copies into dialogColor for
      // the next page.
      savedColor = graphics.getColor();
   }

   public static Font getDialogFont(int fontType) {
      // Column 1 of a text style picks the font: 0 default, 1 alt, 2 large; any other value falls
      // back to the default font.
      switch(GameData.textStyles[fontType][1]) {
      case 0:
         return Screen.defaultFont;
      case 1:
         return Screen.altFont;
      case 2:
         return Screen.largeFont;
      default:
         return Screen.defaultFont;
      }
   }

   public static int getDialogColor(int colorType) {
      // Column 0 of a text style is a palette index, and 0 means white (0xFFFFFF).
      short sta = GameData.textStyles[colorType][0];
      switch(sta) {
      case 0:
         return 16777215;
      default:
         return Screen.palette[sta];
      }
   }

   public static boolean drawPanelAndCheck(Graphics g, AnimationPlayer canvas) {
      // Steps the animation, draws it and reports whether it is in state 4; null gives false.
      if(canvas == null) {
         return false;
      }

      canvas.update();
      canvas.drawWith(g, null);
      if(canvas.hasState(4)) {
         return true;
      }
      return false;
   }

   public static void drawPanel(Graphics g, AnimationPlayer panel) {
      // Draws the current frame first and then steps, the reverse of drawPanelAndCheck.
      if(panel != null) {
         panel.draw(g);
         panel.update();
      }
   }

   private static void noOpDialog() {
   }

   private static void resetInput() {
      // Leaving the event runner clears Events.active and any pending keys.
      Events.active = false;
      Keys.clear();
   }

   private static void updateLevelScore() {
      // Events run only while no kill tally is shown.
      if(!bonusActive) {
         Events.update();
      }

      // During the tally, the first key press jumps the count to killTotal; the next press ends
      // the tally and adds 100 per kill, so 12 kills add 1200.
      if(bossActor != null && bonusActive && Keys.anyPressed()) {
         if(killCount < killTotal) {
            killCount = killTotal;
            return;
         }

         bonusActive = false;
         player.score += killTotal * 100;
         killCount = 0;
      }
   }

   private static void drawLevelScore(Graphics graphics) {
      renderCommon(graphics);
      // In this state actors are also updated from the draw routine.
      updateActors();
      if(bossActor != null && bonusActive) {
         String summary = "Enemy Killed: " + killCount + " X 100 | Level Score: " + killCount * 100;
         // The count rises by one per frame up to killTotal, so the summary counts up; the string
         // is built before the increment.
         ++killCount;
         if(killCount > killTotal) {
            killCount = killTotal;
         }

         Util.fillAlphaRect(graphics, 0, 100, Screen.width, 60, -1507646685);
         textLines = Util.wrapText(summary, Screen.defaultFont, 136);
         Util.drawLines(textLines, 10, 110, 65310, 0, 20);
      }
   }

   public void paint(Graphics graphics) {
      if(!running) {
         return;
      }

      GameCanvas.graphics = graphics;
      // While the canvas is hidden, the state machine is frozen and a pause screen shows. Key 8192
      // resumes and, if music is on, restarts the track saved by hideNotify.
      if(paused) {
         GameCanvas.graphics.setColor(0);
         GameCanvas.graphics.fillRect(0, 0, Screen.width, Screen.height);
         GameCanvas.graphics.setColor(16777215);
         GameCanvas.graphics.drawString("Pause", Screen.centerX, Screen.centerY, 17);
         GameCanvas.graphics.drawString("Back", Screen.width - 5, Screen.height, 40);
         if(Keys.pressed(8192)) {
            paused = false;
            if(AudioState.musicOn) {
               Sound.play(savedMusic);
            }
         }
         return;
      }

      directGraphics = DirectUtils.getDirectGraphics(GameCanvas.graphics);
      ScreenEffects.effectCounts = ScreenEffects.getSlotValues();
      // Each state runs its update and then draws only if the update left the state unchanged.
      // After a switch, the old state's draw could touch resources its release hook just cleared;
      // the new state draws on the next frame.
      switch(state) {
      case 0:
         updateLogo();
         if(state == 0) {
            drawLogo(GameCanvas.graphics);
         }
         break;
      case 2:
         updateMenu();
         if(state == 2) {
            drawMenu(GameCanvas.graphics);
         }
         break;
      case 3:
         updateProgress();
         if(state == 3) {
            drawProgress(GameCanvas.graphics);
         }
         break;
      case 4:
         updatePlaying();
         if(state == 4) {
            drawWeaponHud(GameCanvas.graphics);
         }
         break;
      case 7:
         updatePauseMenu();
         if(state == 7) {
            drawPauseMenu(GameCanvas.graphics);
         }
         break;
      case 8:
         updateQuitPrompt();
         if(state == 8) {
            drawQuitPrompt(GameCanvas.graphics);
         }
         break;
      case 9:
         updateHelpScroll();
         if(state == 9) {
            drawHelp(GameCanvas.graphics);
         }
         break;
      case 10:
         updateAbout();
         if(state == 10) {
            drawAbout(GameCanvas.graphics);
         }
         break;
      case 15:
         updateTalk();
         if(state == 15) {
            drawTalk(GameCanvas.graphics);
         }
         break;
      case 16:
         updateLevelScore();
         if(state == 16) {
            drawLevelScore(GameCanvas.graphics);
         }
         break;
      case 17:
         stepCamera();
         if(state == 17) {
            drawScene(GameCanvas.graphics);
         }
         break;
      case 18:
         updateChoiceBox();
         if(state == 18) {
            drawChoiceBox(GameCanvas.graphics);
         }
         break;
      case 19:
         updateCutScene();
         if(state == 19) {
            drawCutScene(GameCanvas.graphics);
         }
         break;
      case 20:
         updateStats();
         if(state == 20) {
            drawStats(GameCanvas.graphics);
         }
         break;
      case 21:
         updateMusicPrompt();
         if(state == 21) {
            drawMusicPrompt(GameCanvas.graphics);
         }
         break;
      case 22:
         updateMusicChoice();
         if(state == 22) {
            drawMusicChoice(GameCanvas.graphics);
         }
         break;
      case 23:
         updateGameOver();
         if(state == 23) {
            drawGameOver(GameCanvas.graphics);
         }
         break;
      case 25:
         updateScoreList();
         if(state == 25) {
            drawScoreList(GameCanvas.graphics);
         }
         break;
      case 26:
         updateNameEntry();
         if(state == 26) {
            drawFinalScore(GameCanvas.graphics);
         }
         break;
      case 27:
         updateStory();
         if(state == 27) {
            drawStory(GameCanvas.graphics);
         }
         break;
      case 28:
         updateCredits();
         if(state == 28) {
            drawCredits(GameCanvas.graphics);
         }
         break;
      case 29:
         // State 29 does its work in its setup hook. The next frame switches to play, and leaving
         // 29 runs closePauseWindow.
         changeState(4);
         break;
      case 99:
         updateBackToMenu();
         if(state == 99) {
            drawBackToMenu(GameCanvas.graphics);
         }
         break;
      case 100:
         updateFinalPrompt();
         if(state == 100) {
            drawFinalPrompt(GameCanvas.graphics);
         }
         break;
      default:
         break;
      }

      // The flash lasts seven frames: the post-increment test first passes when flashTick was 6.
      if(flashActive && flashTick++ > 5) {
         flashActive = false;
         flashTick = 0;
      }
   }

   private void updateBackToMenu() {
      if(Keys.pressed(4096)) {
         // Confirming drops the whole level, zeroes score and Hero.items[3], clears switches,
         // counters and saved actor states, then opens the main menu. 8192 goes back to the pause
         // menu.
         unloadLevel(true);
         if(player != null) {
            player.score = 0;
            Hero.items[3] = 0;
         }
         levelFlag = false;
         clearStates();
         changeState(2);
      }
      if(Keys.pressed(8192)) {
         changeState(7);
      }
   }

   private void drawBackToMenu(Graphics g) {
      fillBackground(g, 0);
      Util.drawText(g, "Back to main menu?", Screen.centerX, Screen.centerY, 33, 240895, -1);
      g.drawString("Ok", 0, Screen.height, 36);
      g.drawString("Back", Screen.width, Screen.height, 40);
   }

   public void keyPressed(int keyCode) {
      // While inputBlocked is set, presses and releases are ignored; Keys.map turns the device
      // code into a bit of the shared mask.
      if(inputBlocked) {
         return;
      }

      int code = Keys.map(keyCode);
      lastKey = keyCode;
      pressKey(code);
   }

   public static void pressKey(int code) {
      // Static, so game code can inject a press; Keys.apply receives the full mask after the bit
      // is set.
      Keys.state |= code;
      if(Debug.logKeys) {
         System.out.print("press -----> ");
      }

      Keys.apply(Keys.state);
   }

   public void keyReleased(int keyCode) {
      if(inputBlocked) {
         return;
      }

      int code = Keys.map(keyCode);
      lastKey = 0;
      releaseKey(code);
   }

   public static void releaseKey(int code) {
      // Clears only this key's bit, so other held keys stay down.
      Keys.state &= ~code;
      if(Debug.logKeys) {
         System.out.print("release <----- ");
      }

      Keys.apply(Keys.state);
   }

   public void run() {
      long idleTime = 0L;
      while(running) {
         // The deadline is taken before paint runs, and the loop then yields until it is within
         // extraDelay of it. A frame therefore lasts at least frameDelayMs - extraDelay
         // milliseconds, about 16 frames per second with 60 and 0; a slower paint starts the next
         // frame at once.
         long frameEnd = System.currentTimeMillis() + frameDelayMs;
         frameStart = System.currentTimeMillis();
         Keys.update();
         this.repaint();
         this.serviceRepaints();
         while(frameEnd > System.currentTimeMillis() + extraDelay) {
            Thread.yield();
         }
      }

      // Leaving the loop means running was cleared, and the application is destroyed from this
      // thread.
      if(!running) {
         exitGame();
      }
   }

   public static void exitGame() {
      running = false;
      CMIDlet.instance.destroyApp(true);
   }

   public static void fillBackground(Graphics graphics, int color) {
      // The clip is reset to the full screen before filling, which also undoes any clip left by
      // earlier drawing.
      graphics.setColor(color);
      graphics.setClip(0, 0, Screen.width, Screen.height);
      graphics.fillRect(0, 0, Screen.width, Screen.height);
   }

   private static int advanceLoading() {
      // Each call is one step, and only steps 1, 15, 25, 59 and 80 do work; the rest only count
      // toward 100. Step 1 unloads the old level but keeps animations and sprites (resetPlayer
      // false), then frees the ids Animation.unusedIds returns for prevLevel.
      if(loadStep == 1) {
         unloadLevel(false);
         if(prevLevel != -1) {
            staleAnimations = Animation.unusedIds(prevLevel);
            Animation.unload(staleAnimations, GameData.animations, GameData.sprites);
         }
      } else if(loadStep == 15) {
         MapLoader loader = MapLoader.getInstance();
         loader.load(levelId, "/bin/map.bin");
         level = new GameMap(loader);
      } else if(loadStep == 25) {
         // Step 25 records the animation ids the level needs, which step 59 loads and prepares.
         neededAnimations = Animation.requiredIds(levelId);
      } else if(loadStep == 59) {
         Animation.load("/bin/animation.bin", neededAnimations, GameData.animations, GameData.sprites);
         Animation.prepare(GameData.sprites);
      } else if(loadStep == 80) {
         // Step 80 loads the level's event data and game data and prepares the map.
         Events.loadLevel(levelId);
         gameData.loadLevel(levelId);
         GameMap.prepare(levelId);
      }

      ++loadStep;
      lastStateCode = loadStep;
      return loadStep;
   }

   public static void unloadLevel(boolean resetPlayer) {
      // Drops all per-level tables. The layer gets resetPlayer too, and animations and sprites are
      // freed only when it is true.
      GameData.actorData = null;
      GameData.actorOffsets = null;
      actorSlots = null;
      visibility = null;
      if(level != null) {
         level.layer.release(resetPlayer);
      }

      releaseAnimations(resetPlayer);
      GameData.scriptLengths = null;
      GameData.scriptActorCounts = null;
      GameData.scriptActors = null;
      GameData.scriptData = null;
      // -1 marks that no script is running, as advanceScript, checkScriptSkip and skipScript
      // expect.
      currentScript = -1;
      scriptFrame = -1;
      scriptFocusId = -1;
      Events.levelData = null;
      Events.levelExtra = null;
      Events.texts = null;
      Effects.clear();
      Effects.items = null;
      killTotal = 0;
      bonusActive = false;
      System.gc();
   }

   public static void releaseAnimations(boolean resetPlayer) {
      // With false, nothing is released.
      if(resetPlayer) {
         for(int i = 0; i < GameData.animationCount; ++i) {
            if(GameData.animations[i] != null) {
               GameData.animations[i].release();
               GameData.animations[i] = null;
               System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
            }
         }

         for(int i = 0; i < GameData.sprites.length; ++i) {
            if(GameData.sprites[i] != null) {
               GameData.sprites[i].release();
               GameData.sprites[i] = null;
            }
         }

         MapLoader.cache = null;
      }
   }

   public static short getActorClass(int actorIndex) {
      // Word 0 of a record is its type, an index into GameData.classIds, and a record starts at
      // actorOffsets[index] in the flat actorData array. A negative index gives -1.
      if(actorIndex < 0) {
         return -1;
      }

      short[] dataArr = GameData.actorData;
      return dataArr[0 + GameData.actorOffsets[actorIndex]];
   }

   public static void setActorClass(int actorIndex) {
      // Sets the class for the next activation that has no record; createActor uses it up and
      // resets it to -1.
      pendingClass = GameData.classIds[getActorClass(actorIndex)];
   }

   // takes a shell from the free list and pushes it onto the active list
   public static Actor activateActor(int actorIndex, boolean isTemporary) {
      // The new actor takes the head of the free list. Only if its init succeeds is the slot
      // unlinked from the free list and pushed onto the front of the active list, so the newest
      // activation is visited first; if init fails, the slot stays free. A record index of -1
      // makes a temporary actor whose class comes from pendingClass.
      Debug.check(freeHead >= 0, "No available actor shells!");
      Debug.check(actorIndex < 0 || actorSlots[actorIndex] < 0, "actor #" + actorIndex + " has been already activated.");
      short slot = (short)freeHead;
      createActor(actorIndex, slot, isTemporary);
      if(slot < 0) {
         return null;
      }

      if(actors[slot].init(slot, actorIndex, isTemporary)) {
         if(actorIndex >= 0) {
            actorSlots[actorIndex] = slot;
         }

         freeHead = nextActor[slot];
         if(freeHead >= 0) {
            prevActor[freeHead] = -1;
         }

         nextActor[slot] = activeHead;
         if(activeHead >= 0) {
            prevActor[activeHead] = slot;
         }

         activeHead = slot;
         Debug.countActor();
         return actors[slot];
      }
      return null;
   }

   public static final void createActor(int actorIndex, int slot, boolean isTemporary) {
      // An activation that is not temporary needs a record.
      if(actorIndex < 0 && !isTemporary) {
         return;
      }

      int classId;
      if(actorIndex >= 0) {
         // A record with flag bit 2 set is skipped unless the activation is temporary;
         // updateActorLogic clears this bit when a record that also has 0x40 goes out of view.
         if((GameData.actorData[2 + GameData.actorOffsets[actorIndex]] & 2) != 0 && !isTemporary) {
            return;
         }

         short type = GameData.actorData[0 + GameData.actorOffsets[actorIndex]];
         classId = GameData.classIds[type];
      } else {
         classId = pendingClass;
      }

      if(classId < 0) {
         Debug.log("ClassID \u4e0d\u5b58\u5728 ");
         return;
      }

      // Known class ids get a subclass and all others a plain Actor, except that the player object
      // is kept when it already sits in the slot.
      switch(classId) {
      case 2:
         actors[slot] = new NpcActor();
         break;
      case 3:
         actors[slot] = new BossActor();
         break;
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 68:
         actors[slot] = new EnemyActor();
         break;
      case 27:
      case 28:
      case 52:
      case 53:
      case 54:
      case 55:
      case 201:
         actors[slot] = new LinkedActor();
         break;
      default:
         if(actors[slot] != player) {
            actors[slot] = new Actor();
         }
         break;
      }

      // Each actor built here starts unlinked, and any pending class is used up.
      actors[slot].linkId = -1;
      if(pendingClass >= 0) {
         pendingClass = -1;
      }
   }

   public static Actor deactivateActor(int slot) {
      // The actor is asked to detach first. Only then is it unlinked from the active list,
      // patching its neighbours or activeHead, and pushed onto the head of the free list, so this
      // slot is reused next; its record goes back to -1.
      int actorId = actors[slot].actorId;
      Debug.check(actorId < 0 || actorSlots[actorId] >= 0, "actor " + actorId + " has not been activated yet.");
      if(actors[slot].detach()) {
         if(actorId >= 0) {
            actorSlots[actorId] = -1;
         }

         if(prevActor[slot] >= 0) {
            nextActor[prevActor[slot]] = nextActor[slot];
         } else {
            activeHead = nextActor[slot];
         }

         if(nextActor[slot] >= 0) {
            prevActor[nextActor[slot]] = prevActor[slot];
         }

         prevActor[slot] = -1;
         nextActor[slot] = freeHead;
         if(freeHead >= 0) {
            prevActor[freeHead] = slot;
         }

         freeHead = slot;
         --Debug.activeActors;
         if(Debug.trackActors) {
            Debug.log(" -- _active_actors_count " + Debug.activeActors);
         }

         return actors[slot];
      }
      return null;
   }

   public static Actor getOrActivateActor(int actorIndex) {
      // A new actor is activated as temporary and spawned at once; scripts and boss links use this
      // to get a live actor for a record.
      if(actorSlots[actorIndex] < 0) {
         activateActor(actorIndex, true).spawn();
      }

      return actors[actorSlots[actorIndex]];
   }

   public static void drawWorld(Graphics graphics) {
      // When ScreenEffects hides the map, only actors and the health bar are drawn.
      if(ScreenEffects.hidesMap()) {
         drawActors(graphics);
         drawHealthBar(graphics);
      } else {
         level.draw(graphics, Camera.x, Camera.y);
         if(flashScreen) {
            // flashScreen alternates four white frames and four black ones over the map: counter
            // values 0 to 3 give white and 4 to 7 give black.
            if(frameCounter++ % 8 >= 4) {
               fillBackground(graphics, 0);
            } else {
               fillBackground(graphics, 16777215);
            }
         }

         // The boss is drawn under the other actors.
         if(bossActorId != -1) {
            bossActor.draw(graphics);
         }

         drawActors(graphics);
         // Effects are skipped while the kill tally is shown.
         if(!bonusActive) {
            effects.drawBack(graphics);
            effects.drawFront(graphics);
            ScreenEffects.drawEffects(graphics);
         }

         drawHealthBar(graphics);
      }
   }

   public static void drawActors(Graphics graphics) {
      // insertion sort of the drawable actors by layer, linked through sortNext
      int listHead = -1;

      // Only actors with a non-negative layer that pass hasFlags(0x80000008) are sorted. The order
      // is by rising layer, so higher layers draw later and appear on top, and a new actor goes in
      // front of earlier ones of equal layer.
      for(int current = activeHead; current >= 0; current = nextActor[current]) {
         int layer = actors[current].layer;
         if(layer >= 0 && actors[current].hasFlags(-2147483640)) {
            int next = listHead;
            int prev = -1;
            for(; next >= 0 && actors[next].layer < layer; next = sortNext[next]) {
               prev = next;
            }

            if(prev < 0) {
               listHead = current;
            } else {
               sortNext[prev] = current;
            }

            sortNext[current] = next;
         }
      }

      nextIndex = listHead;

      while(nextIndex >= 0) {
         // Class ids 52 and 201 are not drawn here.
         short actorClass = GameData.classIds[actors[nextIndex].typeId];
         if(actorClass != 52 && actorClass != 201) {
            actors[nextIndex].draw(graphics);
         }

         nextIndex = sortNext[nextIndex];
      }
   }

   public static void updateLevel() {
      // Order: activation and actor logic, effects, then either the running script or the camera
      // follow (fixed during a pan), and the map last, using the camera position just set.
      updateActorLogic();
      Effects.updateAll();
      if(currentScript >= 0) {
         advanceScript();
      } else if(state == 17) {
         Camera.follow(false);
      } else {
         Camera.follow(true);
      }

      level.update(Camera.x, Camera.y, cameraReset);
      cameraReset = false;
   }

   private static void resetActors() {
      // Every slot gets a new Actor after any sprite it held is released; the player object
      // survives but loses its sprite and goes back into slot 0.
      for(int i = 0; i < actors.length; ++i) {
         if(actors[i] != null && actors[i].sprite != null) {
            actors[i].sprite.release();
            actors[i].sprite = null;
         }
         actors[i] = new Actor();
      }

      if(player == null) {
         player = new Hero();
      }

      player.sprite = null;
      actors[0] = player;
   }

   private static void initActorLists() {
      if(Debug.trackActors) {
         Debug.activeActors = 0;
      }

      // All 125 slots are chained in order into the free list, slot 0 first, and the active list
      // is left empty.
      for(int i = 0; i < 125; ++i) {
         nextActor[i] = i + 1;
         prevActor[i] = i - 1;
         actors[i].linkId = -1;
      }

      prevActor[0] = -1;
      nextActor[124] = -1;
      activeHead = -1;
      freeHead = 0;
   }

   // activates or deactivates level actors by visibility, then updates the active ones
   private static void updateActorLogic() {
      // The view's cell mask gives the coarse test and an exact rectangle intersection the fine
      // one. A record should be active when its flag bit 4 is set or both tests pass. Records are
      // walked from the last index down.
      long mask = computeVisibilityMask(Camera.viewRect);
      for(int count = GameData.actorCount - 1; count >= 0; --count) {
         short flagsAttr = GameData.actorData[2 + GameData.actorOffsets[count]];

         boolean alwaysActive = (flagsAttr & 4) == 4;
         boolean inArea = (visibility[count] & mask) != 0L;
         boolean onScreen = Util.intersects(Camera.viewRect, readActivationRect(count, Actor.rectBuffer));
         boolean shouldBeActive = alwaysActive || inArea && onScreen;
         boolean shouldBeInactive = !shouldBeActive;
         short slot = actorSlots[count];
         short type = GameData.actorData[0 + GameData.actorOffsets[count]];
         short classId = GameData.classIds[type];
         // Class ids 52 and 201 are left out of this activation pass.
         if(classId != 52 && classId != 201) {
            if(shouldBeActive) {
               Actor actor;
               if(slot < 0 && (actor = activateActor(count, false)) != null) {
                  try {
                     actor.spawn();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            } else if(shouldBeInactive) {
               Actor actor;
               if(slot >= 0 && (actor = deactivateActor(slot)) != null) {
                  actor.despawn();
               }

               // When a record with both 0x40 and 0x02 (66) goes inactive, bit 2 is cleared in its
               // data so createActor will build it again.
               if((flagsAttr & 0x42) == 66) {
                  Actor.setData(count, (short)2, flagsAttr & ~2);
               }
            }
         }
      }

      // Each active actor gets one kind of update: script steps while a script plays and the actor
      // has a part; move or action steps while events have such tasks; otherwise the normal
      // update, logic and physics.
      boolean scripted = scriptFrame >= 0 && currentScript >= 0;
      int current = activeHead;
      while(current >= 0) {
         nextIndex = nextActor[current];
         Actor actor = actors[current];
         if(GameData.classIds[actor.typeId] != 52 && GameData.classIds[actor.typeId] != 201) {
            if(scripted && actor.scriptIndex >= 0) {
               actor.update();
               actor.updateScript();
            } else if(Events.moveTasks > 0 && actor.moving && state != 19) {
               actor.update();
               actor.updateMove();
               // When the move tasks run out and the focused event has finished, the event runner
               // (16) resumes, and the rest of the list waits for the next frame.
               if(!Events.updateMoves() && Events.focus != null && Events.focus.finished) {
                  changeState(16);
                  return;
               }
            } else if(Events.actionTasks > 0 && actor.acting && state != 19) {
               actor.updateAction();
               // The same hand-back happens when the action tasks run out.
               if(!Events.updateActions() && Events.focus != null && Events.focus.finished) {
                  changeState(16);
                  return;
               }
            } else {
               actor.update();
               // During a camera pan the player stands still while the others keep acting.
               if(state == 17) {
                  if(actor != player) {
                     actor.updateLogic();
                     actor.updatePhysics();
                  }
               } else {
                  // With event tasks pending, reaching the player ends the pass, so actors after
                  // it in the list are not updated this frame.
                  if((Events.actionTasks > 0 || Events.moveTasks > 0) && actor == player) {
                     return;
                  }

                  actor.updateLogic();
                  actor.updatePhysics();
                  // If the actor's logic switched to the event runner, the pass stops at once.
                  if(state == 16) {
                     return;
                  }

                  // Camera.target, when set, is centred instead of the player.
                  if(Camera.target != null) {
                     Camera.target.centerCamera();
                  } else if(player == actor) {
                     player.centerCamera();
                  }
               }
            }
         }
         current = nextIndex;
      }

      // Boss links are updated only when the pass runs to the end.
      if(bossActorId != -1) {
         bossActor.updateLinks();
      }
   }

   // one bit per 256-unit map cell, row by row
   public static long computeVisibilityMask(short[] rect) {
      // Each 256-by-256 cell gets bit row * cols + col. With a 1024-wide layer (cols 4), a
      // rectangle from x 300 to 600 in row 0 sets bits 1 and 2, mask 6. The rectangle is clamped
      // to the layer first, and (width - 1) >> 8 subtracts before shifting. Bits stay distinct
      // only while the layer has at most 64 cells.
      long mask = 0L;
      int maxCol = level.layer.width - 1 >> 8;
      int maxRow = level.layer.height - 1 >> 8;
      int right = rect[2] >> 8;
      if(right > maxCol) {
         right = maxCol;
      }

      int bottom = rect[3] >> 8;
      if(bottom > maxRow) {
         bottom = maxRow;
      }

      int top = rect[1] >> 8;
      if(top < 0) {
         top = 0;
      }

      int left = rect[0] >> 8;
      if(left < 0) {
         left = 0;
      }

      int cols = maxCol + 1;
      long rowBit = 1L << top * cols;
      for(; top <= bottom; top++) {
         for(int col = left; col <= right; col++) {
            mask |= rowBit << col;
         }
         rowBit <<= cols;
      }

      return mask;
   }

   public static short[] readActivationRect(int actorIndex, short[] buffer) {
      // Copies record words 10 to 13, read as left, top, right and bottom by
      // computeVisibilityMask, into the caller's buffer. The buffer passed is often the shared
      // Actor.rectBuffer, which the next call overwrites.
      System.arraycopy(GameData.actorData, GameData.actorOffsets[actorIndex] + 10, buffer, 0, 4);
      return buffer;
   }

   public static int findScriptForActor(int actorId) {
      // Returns the first script that lists the record, or -1.
      for(int i = 0; i < GameData.scriptCount; ++i) {
         for(int n = 0; n < GameData.scriptActorCounts[i]; ++n) {
            if(GameData.scriptActors[i][n] == actorId) {
               return i;
            }
         }
      }

      return -1;
   }

   public static void startScript() {
      // Every active actor loses its script part first. Then each actor of currentScript is
      // activated if needed, given its index in the script and step 0, and runs its first step.
      for(int current = activeHead; current >= 0; current = nextActor[current]) {
         actors[current].scriptIndex = -1;
      }

      scriptFrame = 0;
      scriptTick = 0;

      for(int n = 0; n < GameData.scriptActorCounts[currentScript]; ++n) {
         Actor actor = getOrActivateActor(GameData.scriptActors[currentScript][n]);
         actor.scriptIndex = n;
         actor.scriptStep = 0;
         actor.updateScript();
      }

      // scriptFocus must be set before the first advanceScript, since its property 16399 is read
      // here; values 0 and 1 select transition mode 0.
      if(scriptFocus.getProperty(16399) == 0 || scriptFocus.getProperty(16399) == 1) {
         ScreenEffects.setTransitionMode(0);
      }
   }

   public static void endScript() {
      currentScript = -1;
      scriptFrame = -1;
      scriptTick = -1;
      // scriptFocusId is read before it is cleared, and the focus actor is switched off if it is
      // still active.
      short focusActorSlot = actorSlots[scriptFocusId];
      if(focusActorSlot >= 0) {
         actors[focusActorSlot].setActive(false);
      }

      scriptFocusId = -1;
      scriptFocus = null;
      ScreenEffects.setTransitionMode(3);
      // If the player had a part, its script state and action are reset, and only the flag bits in
      // 0x300000ff survive.
      if(player.scriptIndex >= 0) {
         player.resetScript();
         player.setState(0, -1, true);
         player.flags &= 0x300000ff;
         player.setParam(1077936128);
      }
   }

   public static void skipScript() {
      // Runs whole level updates in a loop, without drawing, until advanceScript passes the
      // script's length and endScript clears the counters.
      while(currentScript >= 0 && scriptFrame >= 0) {
         updateLevel();
      }
   }

   public static void checkScriptSkip(boolean hadScript) {
      // Skipping needs a focus whose property 16399 is 0, a script running at the start of the
      // frame, and key 4096.
      if(scriptFocus != null && scriptFocus.getProperty(16399) == 0 && hadScript && Keys.pressed(4096)) {
         skipScript();
      }
   }

   public static void advanceScript() {
      // The first call after currentScript is set only starts the script, moving the frame from -1
      // to 0.
      if(scriptFrame < 0) {
         startScript();
      } else {
         // Slow motion advances a frame on every third call, so nine calls give three frames. At
         // normal speed each call is one frame and scriptTick grows by 3, so the tick stays about
         // three times the frame in both modes.
         if(ScreenEffects.slowMotion) {
            ++scriptTick;
            if(scriptTick % 3 == 0) {
               ++scriptFrame;
            }
         } else {
            scriptTick += 3;
            ++scriptFrame;
         }

         // Past the last frame the script ends, and the cut-scene state (19) returns to the state
         // it came from.
         if(scriptFrame >= GameData.scriptLengths[currentScript]) {
            endScript();
            if(state == 19) {
               changeState(prevState);
            }
         } else if(scriptFocus.getProperty(16399) != 2 && scriptFocus.getProperty(16399) != 1) {
            Camera.focusX = scriptFocus.posX >> 8;
            Camera.focusY = scriptFocus.posY >> 8;
            if(scriptFocus.scriptStep == 0) {
               Camera.follow(true);
            } else {
               Camera.follow(false);
            }
         } else {
            Camera.follow(true);
            if(scriptFocus.getProperty(16399) == 1) {
               player.centerCamera();
            }
         }
      }
   }

   public static void startLevelWithState(int targetLevel, int x, int y, int entry, boolean replay) {
      // The arrival position and entry are kept for startLevel's nextAction 2 path. The current
      // level's actors are then written back to their records and saved in stateStore under the
      // level being left, before the switch.
      pendingX = x;
      pendingY = y;
      pendingEntry = entry;
      pendingReplay = replay;
      clearActorsForLevel();
      saveActorStates(levelId);
      nextAction = 2;
      switchLevel(targetLevel);
   }

   public static void switchLevel(int newLevel) {
      // prevLevel lets the loader free the animations the old level no longer needs.
      prevLevel = levelId;
      levelId = newLevel;
      changeState(3);
   }

   private static final void clearActorsForLevel() {
      // For actors that pass hasFlags(0x80000014), flags, pixel position (posX >> 8), facing and
      // action go into record words 2, 8, 9, 7 and 3.
      for(int slot = activeHead; slot >= 0; slot = nextActor[slot]) {
         Actor current = actors[slot];
         if(current != null && current.hasFlags(-2147483628)) {
            Actor.setData(current.actorId, (short)2, current.flags);
            Actor.setData(current.actorId, (short)8, current.posX >> 8);
            Actor.setData(current.actorId, (short)9, current.posY >> 8);
            Actor.setData(current.actorId, (short)7, current.facing);
            Actor.setData(current.actorId, (short)3, current.action);
         }
      }
   }

   private static final void saveActorStates(int targetLevel) {
      for(int slot = activeHead; slot >= 0; slot = nextActor[slot]) {
         Actor actor = actors[slot];
         if(actor != null && actor.hasFlags(-2147483628)) {
            // getSaveLayout gives two byte arrays, property ids and attribute indices. Their
            // values are stored flat with properties first, so 3 properties and 2 attributes give
            // a short[5]. restoreStates reads them in the same order, so the layout must not
            // change between save and restore.
            byte[][] layout = actor.getSaveLayout();
            if(layout != null) {
               // A layout without exactly two rows is reported and skipped.
               if(layout.length != 2) {
                  System.out.println("ERROR: " + actor + ", \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
                  continue;
               }

               int propCount = layout[0] == null?0:layout[0].length;
               int attrCount = layout[1] == null?0:layout[1].length;
               short[] data = new short[propCount + attrCount];
               int pos = 0;
               if(layout[0] != null) {
                  for(int n = 0; n < propCount; ++n) {
                     data[pos++] = actor.getProperty(layout[0][n]);
                  }
               }

               if(layout[1] != null) {
                  for(int n = 0; n < attrCount; ++n) {
                     data[pos++] = actor.attributes[layout[1][n]];
                  }
               }

               storeState(0, targetLevel, actor.actorId, data);
            }
         }
      }
   }

   // bits 30-31: record type, 24-29: level, 0-23: entity key
   public static final int packKey(int type, int levelKey, int entityId) {
      // For example, type 0, level 5 and actor 42 give 5 << 24 | 42 = 83886122. Levels above 63
      // and keys wider than 24 bits are masked and share keys with smaller values.
      return (type & 3) << 30 | (levelKey & 63) << 24 | entityId & 16777215;
   }

   public static final void storeState(int type, int levelKey, int entityId, short[] saveData) {
      // A later save under the same key replaces the earlier one.
      stateStore.put(String.valueOf(packKey(type, levelKey, entityId)), saveData);
   }

   private static final void restoreStates(int currentLevel) {
      Enumeration stateKeyEnumeration = stateStore.keys();
      while(stateKeyEnumeration.hasMoreElements()) {
         String compositeKey = (String)stateKeyEnumeration.nextElement();
         // The key is parsed back and matched on its level bits; >> 24 & 63 drops the type bits,
         // so a type 1 key for level 2 gives 66 & 63 = 2.
         int packed = Integer.parseInt(compositeKey);
         if(currentLevel == (packed >> 24 & 63)) {
            int type = packed >> 30 & 3;
            int entityKey = packed & 16777215;
            short[] stateData = (short[])stateStore.get(compositeKey);
            switch(type) {
            case 0: {
               // Type 0 entries apply only to records that are active now.
               if(actorSlots[entityKey] < 0) {
                  continue;
               }

               Actor targetActor = actors[actorSlots[entityKey]];
               if(targetActor != null && targetActor.hasFlags(-2147483628)) {
                  byte[][] stateDef = targetActor.getSaveLayout();
                  if(stateDef != null) {
                     int pos = 0;
                     if(stateDef[0] != null) {
                        int length = stateDef[0].length;
                        for(int idx0 = 0; idx0 < length; ++idx0) {
                           short value = stateData[pos++];
                           Actor.setData(targetActor.actorId, stateDef[0][idx0], value);
                           // Properties 2, 8, 9, 7 and 3 also update the live actor's flags,
                           // position (pixels shifted back to 1/256 units), facing and action.
                           if(stateDef[0][idx0] == 2) {
                              targetActor.flags = value;
                           } else if(stateDef[0][idx0] == 8) {
                              targetActor.posX = value << 8;
                           } else if(stateDef[0][idx0] == 9) {
                              targetActor.posY = value << 8;
                           } else if(stateDef[0][idx0] == 7) {
                              targetActor.facing = value;
                              targetActor.setFacing(targetActor.facing);
                           } else if(stateDef[0][idx0] == 3) {
                              targetActor.action = value;
                              targetActor.setAction(targetActor.action);
                           }
                        }
                     }

                     // Attributes stay unchanged for actors that pass hasFlags(0x80000080).
                     if(targetActor.hasFlags(-2147483520) || stateDef[1] == null) {
                        continue;
                     }

                     int length = stateDef[1].length;
                     for(int idx1 = 0; idx1 < length; ++idx1) {
                        targetActor.attributes[stateDef[1][idx1]] = stateData[pos++];
                     }
                  }
               }
               continue;
            }
            case 1:
               // A type 1 entry is a tile. The entity key splits into two 12-bit fields (bits 12
               // to 23 and 0 to 11), which go to setTile with stateData[0] and stateData[1].
               level.layer.setTile(stateData[0], entityKey >> 12 & 4095, entityKey & 4095, stateData[1]);
               continue;
            default:
               continue;
            }
         }
      }
   }

   public static void loadImages() {
      // Only missing entries are loaded, so repeated calls are cheap; indexes 1, 4 and 5 of
      // hudImages are not filled here.
      if(hudImages == null) {
         hudImages = new Image[9];
      }

      if(hudImages[0] == null) {
         hudImages[0] = Util.loadImage("face");
      }

      if(hudImages[8] == null) {
         hudImages[8] = Util.loadImage("r_hp");
      }

      if(hudImages[2] == null) {
         hudImages[2] = Util.loadImage("hp");
      }

      if(hudImages[3] == null) {
         hudImages[3] = Util.loadImage("suzi");
      }

      if(hudImages[6] == null) {
         hudImages[6] = Util.loadImage("shoulei");
      }

      if(hudImages[7] == null) {
         hudImages[7] = Util.loadImage("fengshu");
      }

      if(borderImages == null) {
         borderImages = new Image[4];
      }

      if(borderImages[0] == null) {
         borderImages[0] = Util.loadImage("border");
         int width = borderImages[0].getWidth();
         int height = borderImages[0].getHeight();
         // The copies come from Image.createImage transforms: 1 is mirror plus 180° rotation (a
         // vertical flip), 2 a horizontal mirror and 3 a 180° rotation, giving four orientations
         // from one image.
         borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 1);
         borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 2);
         borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 3);
      }

      if(leftEdgeImages == null) {
         leftEdgeImages = new Image[2];
      }

      if(leftEdgeImages[0] == null) {
         leftEdgeImages[0] = Util.loadImage("L_edge");
         int width = leftEdgeImages[0].getWidth();
         int height = leftEdgeImages[0].getHeight();
         leftEdgeImages[1] = Image.createImage(leftEdgeImages[0], 0, 0, width, height, 3);
      }

      if(topEdgeImages == null) {
         topEdgeImages = new Image[2];
      }

      if(topEdgeImages[0] == null) {
         topEdgeImages[0] = Util.loadImage("T_edge");
         int width = topEdgeImages[0].getWidth();
         int height = topEdgeImages[0].getHeight();
         topEdgeImages[1] = Image.createImage(topEdgeImages[0], 0, 0, width, height, 3);
      }

      if(arrowImages == null) {
         arrowImages = new Image[2];
      }

      if(arrowImages[0] == null) {
         arrowImages[0] = Util.loadImage("arrow");
         int width = arrowImages[0].getWidth();
         int height = arrowImages[0].getHeight();
         // The right-hand menu arrow is the left one mirrored.
         arrowImages[1] = Image.createImage(arrowImages[0], 0, 0, width, height, 2);
      }

      if(numberImages == null) {
         numberImages = new Image[2];
      }

      if(numberImages[0] == null) {
         numberImages[0] = Util.loadImage("num1");
      }

      if(numberImages[1] == null) {
         numberImages[1] = Util.loadImage("num2");
      }
   }

   public static void drawHealthBar(Graphics graphics) {
      // Not drawn in states 15 and 19.
      if(state != 15 && state != 19) {
         int x1 = 55;
         int x2 = 54;
         if(hudImages[0] != null) {
            int barY1 = 16;
            int barY2 = 31;
            graphics.drawImage(hudImages[0], 0, 0, 20);
            // With property 16402 equal to 1, two bars show: altStats[3] over attribute 2, and
            // attribute 1 over attribute 2 plus 200.
            if(player.getProperty(16402) == 1) {
               graphics.setColor(16466191);
               graphics.drawRegion(hudImages[2], 0, 0, hudImages[2].getWidth() * player.altStats[3] / player.attributes[2], hudImages[2].getHeight(), 0, x1, barY1, 20);
               graphics.drawRegion(hudImages[8], 0, 0, hudImages[8].getWidth() * player.attributes[1] / (player.attributes[2] + 200), hudImages[8].getHeight(), 0, x2, barY2, 20);
            } else {
               graphics.setColor(16466191);
               if(player.attributes[1] > 0) {
                  // The bar width is the image width times attribute 1 over attribute 2, so a
                  // 60-pixel bar at 45 of 90 shows 30 pixels; at 0 nothing is drawn.
                  graphics.drawRegion(hudImages[2], 0, 0, hudImages[2].getWidth() * player.attributes[1] / player.attributes[2], hudImages[2].getHeight(), 0, x1, barY1, 20);
               }
            }

            graphics.drawImage(hudImages[6], 2, 56, 20);
            int digitW = hudImages[3].getWidth() / 10;
            int digitH = hudImages[3].getHeight();
            // The number box is the digit count times a tenth of the digit strip's width, and
            // halving then doubling rounds it down to an even value.
            int w1 = String.valueOf(player.attributes[37]).length() * digitW >> 1;
            Util.drawNumber(graphics, hudImages[3], String.valueOf(player.attributes[37]), new int[]{0, 39, 60, w1 << 1, digitH});
            int w2 = String.valueOf(player.score).length() * digitW >> 1;
            Util.drawNumber(graphics, hudImages[3], String.valueOf(player.score), new int[]{0, 41, 80, w2 << 1, digitH});
         }
      }
   }

   public static void clearStates() {
      // Resets every switch and counter and forgets all saved actor and tile states.
      for(int i = 0; i < Events.switches.length; ++i) {
         Events.switches[i] = 0;
      }

      for(int i = 0; i < Events.counters.length; ++i) {
         Events.counters[i] = 0;
      }

      stateStore.clear();
   }

   private static void updateStats() {
      if(Keys.pressed(8192)) {
         changeState(4);
      }
   }

   private static void drawStats(Graphics g) {
      g.drawImage(statImage, 0, 0, 0);
      g.setColor(0);
      g.drawString(player.attributes[19] + "", 141, 36, 0);
      g.drawString(player.attributes[7] + "/" + player.attributes[15], 141, 59, 0);
      g.drawString(player.attributes[1] + "/" + player.attributes[2], 76, 92, 0);
      g.drawString(player.attributes[3] + "/" + player.attributes[4], 76, 112, 0);
      g.drawString(player.attributes[5] + "", 76, 134, 0);
      g.drawString(player.attributes[6] + "", 76, 155, 0);
      if(statItem >= 0) {
         // The item description scrolls left by 2 pixels per frame from statRects[3], and starts
         // over once it has moved past its own width.
         int textWidth = Marquee.draw(g, Events.descriptions[2 * statItem + 1], statScroll -= 2, statRects[0], statRects[1], statRects[2], statRects[3], 20);
         if(-statScroll > textWidth) {
            statScroll = statRects[3];
         }
      }
   }

   private static void loadStats() {
      if(statImage == null) {
         statImage = Util.loadImage("UIshuxing");
      }

      // Events.descriptions is read in pairs, and the odd entry of the current item is shown.
      statItem = Events.currentItem();
      statScroll = statRects[3];
   }

   public void hideNotify() {
      // The playing track is remembered, and paint freezes until the player resumes.
      savedMusic = Sound.current;
      paused = true;
   }

   public void showNotify() {
   }

   public void playerUpdate(Player mediaPlayer, String event, Object data) {
      // At end of media the player is rewound to the start; a failed seek is ignored.
      if(event.equals("endOfMedia")) {
         try {
            mediaPlayer.setMediaTime(0L);
         } catch (Exception ex) {
         }
      }
   }

   public static void initScoreBoard() {
      int width = 156;
      int height = 187;
      ScreenEffects.activeIndex = ScreenEffects.addWindow(10, (Screen.height - height) / 2, width, height, 1, ScreenEffects.colorPrimary, 3);
   }

   public static void resetText() {
      textLines = null;
      textPage = 0;
      ScreenEffects.clearWindows();
   }

   public static void updateScoreList() {
      // Either soft key saves, then returns to the pause menu if that was the previous state,
      // otherwise to the main menu.
      if(Keys.pressed(4096)) {
         SaveStore.save("CS_GAME", 1);
         if(prevState == 7) {
            changeState(7);
         } else {
            changeState(2);
         }
      }

      if(Keys.pressed(8192)) {
         SaveStore.save("CS_GAME", 1);
         if(prevState == 7) {
            changeState(7);
         } else {
            changeState(2);
         }
      }
   }

   public static int findScoreRank(int score) {
      // Returns the first row whose score is strictly lower, or -1, so equal scores rank below:
      // with [500, 400, 300, 0, 0, 0], a score of 400 gets rank 2 and 299 gets rank 3.
      int rank = -1;

      for(int i = 0; i < 6; ++i) {
         if(score > scores[i]) {
            rank = i;
            break;
         }
      }

      return rank;
   }

   public static void insertScore(int score, String entryName) {
      // Rows from the rank down shift by one and the sixth row is dropped. The caller must make
      // sure the rank is not -1, as updateNameEntry does through hasHighScore.
      int rank = findScoreRank(score);

      for(int i = 5; i > rank; --i) {
         scores[i] = scores[i - 1];
         scoreNames[i] = scoreNames[i - 1];
      }

      scores[rank] = score;
      scoreNames[rank] = entryName;
   }

   public static void drawScoreList(Graphics g) {
      fillBackground(g, 0);
      ScreenEffects.drawWindows(g);
      int x = Screen.centerX;
      int y = ScreenEffects.windows[ScreenEffects.activeIndex][2] + 10;
      Font font = Screen.defaultFont;
      int titleWidth = font.stringWidth("Score List");
      g.setColor(2302755);
      g.drawLine(x / 2, y + 20, x / 2 + x, y + 20);
      ScreenEffects.drawLines(g);
      Util.drawText(g, "Score List:", (Screen.width - titleWidth) / 2, y, 0, 0, 10180602);
      g.setColor(4252415);

      for(int i = 0; i < 6; ++i) {
         // Each row is centred on a width built from the name and the score.
         int rowWidth = font.stringWidth(scores[i] + ":") + font.stringWidth(scoreNames[i]);
         g.drawString(scoreNames[i] + ":", (Screen.width - rowWidth) / 2, y + 20 + i * 20, 0);
         g.drawString(scores[i] + "", (Screen.width - rowWidth) / 2 + font.stringWidth(scoreNames[i]) + 3, y + 20 + i * 20, 0);
      }

      g.setColor(16777215);
      Util.drawText(g, Screen.softKeyLabels[1], 161, 183, 40, 2302755, 16777215);
   }

   public static void initNameEntry() {
      int width = 156;
      int height = 104;
      ScreenEffects.activeIndex = ScreenEffects.addWindow(10, (Screen.height - height) / 2, width, height, 1, ScreenEffects.colorPrimary, 3);
      nameEntry.setup(20, 50, 100, 30, 16711680, 0, 16777215);
      hasHighScore = false;
      // The name field is shown only when the score would enter the table.
      if(findScoreRank(player.score) != -1) {
         hasHighScore = true;
      }
   }

   public static void resetMenuText() {
      textLines = null;
      textPage = 0;
      ScreenEffects.clearWindows();
   }

   private static void updateNameEntry() {
      // Without a high score, either soft key opens the main menu.
      if(!hasHighScore) {
         if(Keys.pressed(4096)) {
            changeState(2);
         }

         if(Keys.pressed(8192)) {
            changeState(2);
         }
      } else {
         // 4096 inserts the score, using "No Name" for an empty entry, and shows the list.
         if(Keys.pressed(4096)) {
            if(nameEntry.text.length() == 0) {
               nameEntry.text = "No Name";
            }

            insertScore(player.score, nameEntry.text);
            changeState(25);
         }

         // 8192 leaves for the menu only in mode 0 with an empty field; in mode 1 it drops back to
         // mode 0.
         if(Keys.pressed(8192)) {
            if(nameEntry.mode == 0) {
               if(nameEntry.text == null || nameEntry.text.length() <= 0) {
                  changeState(2);
               }
            } else if(nameEntry.mode == 1) {
               nameEntry.mode = 0;
            }
         }

         nameEntry.update();
      }
   }

   public static void drawFinalScore(Graphics g) {
      fillBackground(g, 0);
      if(background != null) {
         g.drawImage(background, 0, 0, 20);
      }

      ScreenEffects.drawWindows(g);
      ScreenEffects.drawLines(g);
      Util.drawText(g, "Current Score: " + player.score, 5, 5, 20, 4252415, -1);
      if(hasHighScore) {
         nameEntry.draw(g);
      }
   }

   private static void initCredits() {
      if(AudioState.musicOn) {
         Sound.play(5);
      }

      // The text starts at the bottom of the 148-pixel clip area.
      storyY = 148;
      storyLineCount = (storyLines = Util.wrapText(storyText, Screen.defaultFont, 136)).length;
   }

   private static void noOp() {
   }

   private static void drawCredits(Graphics g) {
      g.fillRect(0, 0, Screen.width, Screen.height);
      g.setClip(0, 0, Screen.width, 148);

      // Lines are drawn 25 pixels apart.
      for(int i = 0; i < storyLineCount; ++i) {
         g.setColor(16777215);
         g.setFont(Screen.defaultFont);
         g.drawString(storyLines[i], Screen.centerX, storyY + i * 25, 17);
      }

      g.setClip(0, 0, Screen.width, Screen.height);
      Util.drawText(g, Screen.softKeyLabels[1], 166, 190, 40, 2302755, 16777215);
      // Holding 20480 scrolls four times faster, 8 pixels per frame instead of 2.
      if(Keys.held(20480)) {
         storyY -= 8;
      } else {
         storyY -= 2;
      }

      // The credits end when the last line has left the top: with 5 lines, going from 148 to below
      // -125 takes 137 frames at normal speed.
      if(storyY < -25 * storyLineCount) {
         changeState(2);
         System.out.println("\u7ec8\u7ed3");
      }
   }

   private static void updateCredits() {
      if(Keys.pressed(8192)) {
         changeState(2);
      }
   }

   private static void resetStory() {
      textLines = null;
      storyImage = null;
      storyImage2 = null;
      storyLoading = false;
      storyOverlay = null;
      storyDuration = 2;
   }

   private static void updateStory() {
      // toastTimer grows by 2 per frame. The story ends when it passes storyDuration - 15, or on
      // key 2048, and a new game then loads level 0. With storyDuration 100 that happens after 43
      // frames, since 86 > 85.
      toastTimer += 2;
      if(toastTimer > storyDuration - 15 || Keys.pressed(2048)) {
         resetStory();
         nextAction = 0;
         switchLevel(0);
      }
   }

   private static void drawStory(Graphics g) {
   }

   private static void startStory() {
      // Clears switches, counters and saved actor states, so the new game starts with none of
      // them.
      storyLoading = true;
      toastTimer = 0;
      unloadMenu();
      clearStates();
      nextAction = 0;
      storyLoading = false;
      storyImage = Util.loadImage("story");
      storyImage2 = Util.loadImage("story2");
      storyOverlay = Util.loadImage("s_s");
   }

   public static boolean hasFlag(byte flag) {
      // True when any bit of flag is set in GameData.flags.
      return (GameData.flags & flag) != 0;
   }

   public static void syncLevelActors() {
      boolean found = false;
      // A known boss id is loaded and started again, with its timer taken from its property 5.
      if(bossActorId != -1) {
         found = true;
         bossActor.load(bossActorId);
         bossActor.phase = -1;
         bossActor.timer = bossActor.getProperty(5);
         bossActor.start();
      }

      for(int idx = GameData.actorCount - 1; idx >= 0; --idx) {
         short type = GameData.actorData[0 + GameData.actorOffsets[idx]];
         short classId = GameData.classIds[type];
         // Otherwise the first class-200 record found, scanning from the end, gives the boss id in
         // word 15.
         if(classId == 200 && !found) {
            bossActorId = GameData.actorData[15 + GameData.actorOffsets[idx]];
            bossActor.load(bossActorId);
            bossActor.phase = -1;
            bossActor.timer = bossActor.getProperty(5);
            bossActor.start();
            // restart the scan so linked actors before this one are found too
            idx = GameData.actorCount;
            found = true;
         } else if((classId == 52 || classId == 201) && found) {
            // Class 52 and 201 records attach to the boss when their bossId matches its actorId.
            // An inactive one is activated and takes the head of the free list, which is why slot
            // is read from freeHead first.
            int slot = freeHead;
            LinkedActor linked;
            if(actorSlots[idx] >= 0) {
               slot = actorSlots[idx];
               linked = (LinkedActor)actors[slot];
            } else {
               linked = (LinkedActor)getOrActivateActor(idx);
            }

            if(linked.bossId == bossActor.actorId) {
               bossActor.attach(slot);
            }
         }
      }
   }

   private void readHelpFile() {
      // Reads from /bin/help_about.bin an int count followed by that many UTF strings for help,
      // then another count and the strings for About, printing each one. Any error prints its
      // trace and leaves the arrays filled only as far as reading got.
      DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/bin/help_about.bin"));
      try {
         int count = dis.readInt();
         helpTexts = new String[count];
         for(int i = 0; i < count; ++i) {
            helpTexts[i] = dis.readUTF();
            System.out.println(helpTexts[i]);
         }

         int count2 = dis.readInt();
         aboutTexts = new String[count2];
         for(int i = 0; i < count2; ++i) {
            aboutTexts[i] = dis.readUTF();
            System.out.println(aboutTexts[i]);
         }

         dis.close();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         dis = null;
      }
   }

   public static void openPauseWindow() {
      // Music stops unless the previous state was the pause menu.
      if(AudioState.musicOn && prevState != 7) {
         Sound.stop();
      }

      ScreenEffects.activeIndex = ScreenEffects.addWindow((Screen.width - pauseW) / 2, (Screen.height - pauseH) / 2, pauseW, pauseH, 1, -1879048192, 3);
   }

   public static void closePauseWindow() {
      textLines = null;
      // Resumes the window and, when music is on, restarts track 0.
      ScreenEffects.resumeWindow(ScreenEffects.activeIndex);
      if(AudioState.musicOn) {
         Sound.play(0);
      }
   }

   public static final boolean isEmulator() {
      // Returns true if either of two classes named by byte arrays can be loaded, or if total
      // memory equals 8000000 bytes. A ClassNotFoundException from either probe is caught and
      // ignored.
      boolean detected = false;

      try {
         if(!detected && Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116})) != null) {
            detected = true;
         }
      } catch (ClassNotFoundException e) {
      }

      try {
         if(!detected && Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114})) != null) {
            detected = true;
         }
      } catch (ClassNotFoundException e) {
      }

      if(!detected && Runtime.getRuntime().totalMemory() == 8000000L) {
         detected = true;
      }

      return detected;
   }

   private static void updateFinalPrompt() {
      // 4096 only clears the keys, and 8192 returns to the previous state.
      if(Keys.pressed(4096)) {
         Keys.clear();
      }

      if(Keys.pressed(8192)) {
         Keys.clear();
         changeState(prevState);
      }
   }

   private static void drawFinalPrompt(Graphics g) {
      fillBackground(g, 0);
      g.setColor(16711680);
      // One of two fixed header texts is picked by whether dialogCursor is 15.
      Util.drawText(g, dialogCursor == 15?"\u8fdb\u5165QQ\u6e38\u620f\u4e2d\u5fc3":"\u8fdb\u5165\u66f4\u591a\u6e38\u620f\u9891\u9053", Screen.centerX, Screen.centerY - 20, 33, 16711680, -1);
      Util.drawText(g, "Close the game?", Screen.centerX, Screen.centerY + 5, 33, 16711680, -1);
      Util.drawText(g, "Yes", 2, 203, 36, 65280, -1);
      Util.drawText(g, "No", 174, 203, 40, 65280, -1);
   }

   public static int getProgress() {
      // The loader thread polls this to know when to stop.
      return loadStep;
   }

   public static int tickLoadingStep() {
      return advanceLoading();
   }

   static {
      // The link arrays match the 125-entry actors pool and are filled by initActorLists.
      nextActor = new int[125];
      prevActor = new int[125];
      sortNext = new int[125];
      GameMap.reset();
      pendingClass = -1;
      flashScreen = false;
      frameCounter = 0;
      cameraReset = true;
      stateStore = new Hashtable();
      statScroll = 0;
      // Marquee area passed to Marquee.draw; entry 3 is also where the scroll starts.
      statRects = new int[]{29, 180, 176, 76};
      savedMusic = 0;
      pendingResume = 0;
      paused = false;
      gaugeW = 40;
      gaugeH = 48;
      scoreValues = new int[6];
      unusedCj = 1;
      unusedY = 0;
      scores = new int[6];
      scoreNames = new String[6];
      nameEntry = new TextInput();
      hasHighScore = false;
      storyText = "Black Leech\u2019s conspiracy was destroyed.|Peace and order were finally restored in the city. | Our plain-clothes police Jack was also promoted.| What has he done? Let\u2019s wait and see!|";
      storyLines = new String[50];
      storyY = 300;
      storyLineCount = 0;
      unusedBl = 0;
      textAlpha = 255;
      bossActor = new BossActor();
      bonusActive = false;
      killTotal = 0;
      helpTexts = null;
      aboutTexts = null;
      pauseW = 166;
      pauseH = 198;
      devMode = false;
   }
}
