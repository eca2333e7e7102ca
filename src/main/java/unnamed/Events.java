/*
 * Runs the level's scripted events as a small command interpreter. init reads switch types and
 * descriptions from data.bin, and loadLevel reads each event's command array, the entry event id
 * and texts from event.bin. start picks an event and enters state 16. update then advances it each
 * frame: it first lets actors finish their move and action tasks and waits for a wipe or flash,
 * then run executes commands until one hands control to another state or the event ends. event and
 * pos carry the place in the event across frames and states, and choice makes the answered
 * dialog's chosen option begin its own event.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// Runs the level's events (state 16): each event is a list of commands, an opcode and its ARGS arguments.
public class Events {
   public static boolean active;
   /**
    * The last actor given a move or action command; while tasks run, waiting() keeps the camera on
    * it.
    */
   public static Actor focus;
   /**
    * Actors still walking or acting; updateMoves and updateActions recount these on every waiting
    * frame, and any non-zero count holds run back.
    */
   public static int moveTasks;
   public static int actionTasks;
   public static int[] switches = new int[0];
   public static int[] switchTypes = new int[0];
   public static int[] counters = new int[0];
   public static String[] descriptions;
   public static String[] texts;
   public static short[][] textMarks;
   public static short[][] levelData;
   public static short[] levelExtra;

   // argument count of each opcode
   static final byte[] ARGS = {0, 5, 1, 3, 3, 2, 2, 2, 2, 3, 5, 1, 2, 1, 3, 1, 1};
   // the running event (null: none) and the index of its next command
   private static short[] event;
   /**
    * Index in event of the next opcode; it is advanced past a command before that command runs.
    */
   private static int pos;
   // the dialog whose answer is awaited, or -1
   private static int choice = -1;
   // the effect slot whose end is awaited, or -1
   private static int waitSlot = -1;
   /**
    * Record of the item last added by opcode 12, or -1 before any; read through currentItem.
    */
   private static int item = -1;

   public static void init() {
      try {
         // Section 0 holds the switch count with one type per switch, then a description count.
         DataInputStream in = GameData.section(GameData.readAll("/bin/data.bin"), 0);
         int n = in.readShort();
         switches = new int[n];
         switchTypes = new int[n];
         counters = new int[n];
         for(int i = 0; i < n; ++i) {
            switchTypes[i] = in.readShort();
         }

         n = in.readShort();
         // Each description entry reads two strings, so a count of 3 fills six slots.
         descriptions = new String[2 * n];
         for(int i = 0; i < 2 * n; ++i) {
            descriptions[i] = in.readUTF();
         }
      } catch (Exception e) {
         // A failed read leaves whatever arrays were already allocated.
         e.printStackTrace();
      }
   }

   public static void loadLevel(int level) {
      // Drops any event left from the previous level so it cannot resume in the new one.
      event = null;
      choice = -1;
      waitSlot = -1;
      try {
         DataInputStream in = GameData.section(GameData.readAll("/bin/event.bin"), level);
         // The first short is the entry event's id; update treats a negative value as no entry
         // event.
         levelExtra = new short[]{in.readShort()};
         levelData = new short[in.readShort()][];
         for(int e = 0; e < levelData.length; ++e) {
            // Each event is stored as its length followed by that many command shorts.
            levelData[e] = GameData.readShorts(in, in.readShort());
         }

         int n = in.readShort();
         texts = new String[n];
         textMarks = new short[n][];
         for(int t = 0; t < n; ++t) {
            texts[t] = in.readUTF();
            // Text marks come in triples, so a count of 2 reads six shorts.
            textMarks[t] = GameData.readShorts(in, 3 * in.readShort());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // called by actors: runs the event from the next frame on
   public static void start(int id) {
      // A running event is replaced only from state 4; in any other state a second start is
      // ignored.
      if(event != null && GameCanvas.state != 4) {
         return;
      }

      // begin must come before the state change so the first update finds the event set.
      begin(id);
      GameCanvas.changeState(16);
   }

   private static void begin(int id) {
      // A missing table or an out-of-range id gives a null event, and the next update then returns
      // to state 4.
      event = levelData != null && id >= 0 && id < levelData.length ? levelData[id] : null;
      pos = 0;
      choice = -1;
      waitSlot = -1;
   }

   public static void update() {
      if(event == null) {
         // the entry event runs once, when the level was entered with replay
         boolean entered = GameCanvas.lastStateCode == -1;
         if(entered) {
            GameCanvas.lastStateCode = 0;
         }

         if(!entered || levelExtra == null || levelExtra[0] < 0) {
            GameCanvas.changeState(4);
            return;
         }

         begin(levelExtra[0]);
      }

      active = true;
      // choice is set by opcode 2 before state 18; on return here the event named by the chosen
      // option's first short begins. For example, with choice 3 and choiceResults[3] = 1 it is
      // dialogScripts[3][1][0]. begin clears choice, so this happens once, and the rest of the
      // asking event is dropped.
      if(choice >= 0) {
         int d = choice;
         begin(GameData.dialogScripts[d][GameData.choiceResults[d]][0]);
      }

      if(!waiting()) {
         run();
      }
   }

   private static boolean waiting() {
      // Each active actor takes one step, moving before acting, and the tasks are recounted
      // afterwards so tasks that finished this frame free the event at once.
      if(moveTasks > 0 || actionTasks > 0) {
         for(int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i]) {
            Actor actor = GameCanvas.actors[i];
            if(actor.moving) {
               actor.updateMove();
            } else if(actor.acting) {
               actor.updateAction();
            }
         }

         updateMoves();
         updateActions();
         if(focus != null) {
            focus.centerCamera();
            Camera.follow(true);
         }

         if(moveTasks > 0 || actionTasks > 0) {
            return true;
         }
      }

      // Holds the event while the awaited effect slot is above zero; opcode 14 with a wipe sets
      // waitSlot to 2.
      if(waitSlot >= 0 && ScreenEffects.getSlotValues()[waitSlot] > 0) {
         return true;
      }

      waitSlot = -1;
      // A flash holds the event until flashActive clears; flashScreen is then dropped so later
      // frames pass.
      if(GameCanvas.flashScreen) {
         if(GameCanvas.flashActive) {
            return true;
         }
         GameCanvas.flashScreen = false;
      }

      return false;
   }

   private static void end() {
      event = null;
      GameCanvas.changeState(4);
   }

   // runs commands until one waits or the event ends
   private static void run() {
      // Commands that break let the loop go on in the same frame; those that return stop it until
      // a later update.
      while(event != null) {
         short[] e = event;
         int p = pos;
         // Reading past the end gives opcode 0, which ends the event.
         int op = p < e.length ? e[p] : 0;
         // Only moves (4) and actions (5) may be issued while tasks run, so several actors can
         // start together before the event waits.
         if(op != 4 && op != 5 && (moveTasks > 0 || actionTasks > 0)) {
            return;
         }

         // pos moves past the arguments before the command runs, so an event resumes after it when
         // its state returns to 16. For example, opcode 3 at p = 10 has three arguments, so pos
         // becomes 14. An opcode beyond ARGS advances only by one.
         pos = p + 1 + (op < ARGS.length ? ARGS[op] : 0);
         switch(op) {
         case 0:
            end();
            return;
         case 1:
            GameCanvas.dialogType = e[p + 1];
            GameCanvas.dialogSpeaker = e[p + 2];
            GameCanvas.dialogLine = e[p + 3];
            GameCanvas.dialogPortrait = e[p + 4];
            GameCanvas.dialogSide = e[p + 5];
            GameCanvas.changeState(15);
            return;
         case 2:
            choice = e[p + 1];
            GameCanvas.selectedIndex = (byte)choice;
            GameCanvas.changeState(18);
            return;
         case 3:
            // The shift turns pixels into the fixed-point form used for positions, with 8 fraction
            // bits, so 40 becomes 10240.
            GameCanvas.targetX = e[p + 1] << 8;
            GameCanvas.targetY = e[p + 2] << 8;
            GameCanvas.panSpeed = e[p + 3] << 8;
            GameCanvas.changeState(17);
            return;
         case 4: {
            // The actor is activated if it is not already; its task count and the focus update,
            // then the loop continues without waiting.
            Actor actor = GameCanvas.getOrActivateActor(e[p + 1]);
            actor.moveX = e[p + 2];
            actor.moveY = e[p + 3];
            actor.finished = false;
            actor.moving = true;
            ++moveTasks;
            focus = actor;
            break;
         }
         case 5: {
            Actor actor = GameCanvas.getOrActivateActor(e[p + 1]);
            actor.finished = false;
            actor.setAction(e[p + 2]);
            actor.acting = true;
            ++actionTasks;
            focus = actor;
            break;
         }
         case 6:
            GameCanvas.currentScript = e[p + 1];
            GameCanvas.scriptFocus = GameCanvas.getOrActivateActor(e[p + 2]);
            GameCanvas.scriptFocusId = e[p + 2];
            GameCanvas.scriptFrame = -1;
            GameCanvas.changeState(19);
            return;
         case 7:
            switches[e[p + 1]] = e[p + 2];
            break;
         case 8:
            // The event ends here unless the switch holds exactly the given value.
            if(switches[e[p + 1]] != e[p + 2]) {
               end();
               return;
            }
            break;
         case 9:
            GameCanvas.level.layer.setTile(0, e[p + 1], e[p + 2], e[p + 3]);
            // The tile change is also stored under a key of col << 12 | row, so column 3, row 5
            // gives 12293.
            GameCanvas.storeState(1, GameCanvas.levelId, e[p + 1] << 12 | e[p + 2], new short[]{0, e[p + 3]});
            GameCanvas.cameraReset = true;
            break;
         case 10:
            // The event is cleared before the level starts so it cannot resume there.
            event = null;
            GameCanvas.startLevelWithState(e[p + 1], e[p + 2], e[p + 3], e[p + 4], e[p + 5] != 0);
            return;
         case 11:
            // The argument is in seconds; 3 gives 3000 ms.
            GameCanvas.toastTimer = e[p + 1] * 1000;
            GameCanvas.toastPaused = false;
            GameCanvas.showToast = true;
            break;
         case 12:
            Hero.items[e[p + 1]] += e[p + 2];
            item = e[p + 1];
            break;
         case 13:
            GameCanvas.weaponUnlocked[e[p + 1]] = true;
            break;
         case 14:
            effect(e[p + 1], e[p + 2], e[p + 3]);
            // Returning lets waiting() hold the next command: the wipe through waitSlot, the flash
            // through the flash flags.
            if(e[p + 1] == 2 || e[p + 1] == 5) {
               // the wipe and the flash end before the event goes on
               return;
            }
            break;
         case 15:
            // a state that returns to 16 finds the event over when nothing follows
            if(pos >= e.length || e[pos] == 0) {
               event = null;
            }
            GameCanvas.changeState(e[p + 1]);
            return;
         case 16:
            remove(e[p + 1]);
            break;
         default:
            // An unknown opcode is only logged; pos has already moved one short past it.
            Debug.log("Events: unknown command " + op);
            break;
         }
      }
   }

   // kind: 0 snow, 1 curtain mode a, 2 wipe (direction a), 3 fade (a 1: in from black, 0: out to
   // black; speed b), 4 shake (amplitude a, b ms), 5 black/white flash
   private static void effect(int kind, int a, int b) {
      switch(kind) {
      case 0:
         ScreenEffects.setSlotValue(1, 5);
         break;
      case 1:
         ScreenEffects.setTransitionMode(a);
         break;
      case 2:
         ScreenEffects.setWipeRegion(0, 0, Screen.width, Screen.height, 8, true);
         ScreenEffects.startWipe((byte)a);
         // waiting() polls slot 2 until it falls to zero.
         waitSlot = 2;
         break;
      case 3:
         ScreenEffects.effectMode = 1;
         if(a == 1) {
            // start from full black, then clear it
            ScreenEffects.fadeSpeed = 255;
            // The draw goes into a throwaway 1×1 image, so only ScreenEffects' own values change
            // and nothing reaches the screen.
            ScreenEffects.drawFade(Image.createImage(1, 1).getGraphics(), 0, 0, 1, 1);
            ScreenEffects.effectMode = 0;
         }
         ScreenEffects.fadeSpeed = b;
         ScreenEffects.setSlotValue(1, 10);
         break;
      case 4:
         ScreenEffects.setShake(a, b);
         break;
      case 5:
         GameCanvas.flashScreen = true;
         GameCanvas.flashActive = true;
         GameCanvas.flashTick = 0;
         break;
      default:
         break;
      }
   }

   private static void remove(int record) {
      // Sets bit 2 in field 2 of the record itself, so the removal stays in the level's kept
      // records even when the actor is not active.
      Actor.setData(record, (short)2, GameData.actorData[GameData.actorOffsets[record] + 2] | 2);
      int slot = GameCanvas.actorSlots[record];
      // A slot below zero means the actor is not active, so there is nothing to deactivate.
      if(slot >= 0) {
         GameCanvas.actors[slot].flags |= 2;
         Actor actor = GameCanvas.deactivateActor(slot);
         if(actor != null) {
            actor.despawn();
         }
      }
   }

   // true while a MOVE task runs; the count follows the active actors still walking
   public static boolean updateMoves() {
      // Actors whose move has finished lose their moving flag here; this is the only place in this
      // class that clears it.
      int n = 0;
      for(int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i]) {
         Actor actor = GameCanvas.actors[i];
         if(actor.moving && actor.finished) {
            actor.moving = false;
         } else if(actor.moving) {
            ++n;
         }
      }

      moveTasks = n;
      return n > 0;
   }

   /**
    * Works like updateMoves for the acting flag and actionTasks.
    */
   public static boolean updateActions() {
      int n = 0;
      for(int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i]) {
         Actor actor = GameCanvas.actors[i];
         if(actor.acting && actor.finished) {
            actor.acting = false;
         } else if(actor.acting) {
            ++n;
         }
      }

      actionTasks = n;
      return n > 0;
   }

   public static Actor findActor(int record) {
      // An out-of-range record or unsized slot table gives null, as does an inactive record with
      // slot -1.
      if(record < 0 || GameCanvas.actorSlots == null || record >= GameCanvas.actorSlots.length) {
         return null;
      }

      int slot = GameCanvas.actorSlots[record];
      return slot >= 0 ? GameCanvas.actors[slot] : null;
   }

   public static int currentItem() {
      return item;
   }
}
