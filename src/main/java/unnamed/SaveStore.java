/*
 * Saves the game's progress and high-score table to one record-store record and reads them back
 * into the same static fields. save writes these fields in a fixed order: level id, hero score,
 * item counts, weapon flags, event switches, event counters, scores, then score names. load must
 * read them in exactly that order. Int arrays go through writeInts and readInts, which store a
 * short length before the values, so a saved array of another size still reads back in step.
 * exists only looks for the store named by NAME, and load checks it before opening the store it is
 * given.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// the saved game and score table, in one record of a record store
public class SaveStore {
   private static final String NAME = "CS_GAME";

   public static boolean exists() {
      // listRecordStores gives null when the MIDlet has no stores yet, so the null check in the
      // loop guard makes that case return false.
      String[] names = RecordStore.listRecordStores();
      for(int i = 0; names != null && i < names.length; ++i) {
         if(NAME.equals(names[i])) {
            return true;
         }
      }

      return false;
   }

   public static void save(String name, int record) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(GameCanvas.levelId);
         // A missing hero saves a score of 0, so the record layout is the same before and after a
         // hero exists.
         out.writeInt(GameCanvas.player == null ? 0 : GameCanvas.player.score);
         writeInts(out, Hero.items);
         for(int i = 0; i < GameCanvas.weaponUnlocked.length; ++i) {
            out.writeBoolean(GameCanvas.weaponUnlocked[i]);
         }

         writeInts(out, Events.switches);
         writeInts(out, Events.counters);
         writeInts(out, GameCanvas.scores);
         for(int i = 0; i < GameCanvas.scoreNames.length; ++i) {
            // writeUTF needs a string, so empty slots are written as "". After a load they come
            // back as "", not null.
            out.writeUTF(GameCanvas.scoreNames[i] == null ? "" : GameCanvas.scoreNames[i]);
         }

         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(name, true);
         // Record ids start at 1. If the store holds fewer records than the id asked for, the data
         // is appended instead of replaced. For example, a new empty store with record 1 takes
         // addRecord, which gives id 1.
         if(store.getNumRecords() < record) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(record, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // false when there is no save
   public static boolean load(String name, int record) {
      if(!exists()) {
         return false;
      }

      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         byte[] data = store.getRecord(record);
         store.closeRecordStore();
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         GameCanvas.levelId = in.readInt();
         // A hero is created here so that the score read next has an object to go into, even when
         // loading from the title.
         if(GameCanvas.player == null) {
            GameCanvas.player = new Hero();
         }

         GameCanvas.player.score = in.readInt();
         readInts(in, Hero.items);
         for(int i = 0; i < GameCanvas.weaponUnlocked.length; ++i) {
            GameCanvas.weaponUnlocked[i] = in.readBoolean();
         }

         readInts(in, Events.switches);
         readInts(in, Events.counters);
         readInts(in, GameCanvas.scores);
         for(int i = 0; i < GameCanvas.scoreNames.length; ++i) {
            GameCanvas.scoreNames[i] = in.readUTF();
         }
         return true;
      } catch (Exception e) {
         // Short or unreadable data returns false. Fields read before the failure keep the values
         // they were just given.
         return false;
      }
   }

   private static void writeInts(DataOutputStream out, int[] values) throws Exception {
      out.writeShort(values.length);
      for(int i = 0; i < values.length; ++i) {
         out.writeInt(values[i]);
      }
   }

   private static void readInts(DataInputStream in, int[] values) throws Exception {
      // Every stored value is read, but only those that fit are kept, so the stream stays aligned
      // for the next field. For example, 5 stored values into a 3-slot array keeps the first 3 and
      // skips 2. Slots beyond the stored count keep their current values.
      int n = in.readShort();
      for(int i = 0; i < n; ++i) {
         int v = in.readInt();
         if(i < values.length) {
            values[i] = v;
         }
      }
   }
}
