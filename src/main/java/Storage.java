/*
 * Each named record store holds a single record, record 1. Reads load it whole through
 * openInput(). Writes are buffered in memory by openOutput() and written out only by close().
 * Because the buffer and its name are static, only one write can be pending: a second openOutput()
 * before close() replaces the first buffer. Options are read from the "options" record once,
 * cached, and rewritten in full on every change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Records in the phone's record stores, one store a name, and the state that the frame shares with
 * the game: options, menu items and the tick count.
 */
public class Storage {
   /**
    * Advanced by the frame loop every few seconds.
    */
   static int tickCount;
   /**
    * Set when the whole screen must be painted again; the frame clears it when it does.
    */
   static boolean fullRepaint;
   /**
    * Menu item states: item 6 is 1 for "Play" and 0 for "Continue"; item 7 ("New game") shows
    * while it is 1.
    */
   static final int[] menuItems = new int[8];
   static int selectedItem;
   /**
    * Option 3: 0 sound on, 1 off. Option 7: 1 when play resumes where it was.
    */
   private static int[] options;
   private static String outputName;
   private static ByteArrayOutputStream output;

   /**
    * Opens the named record for reading; throws when there is none.
    */
   static DataInputStream openInput(String name) throws Exception {
      // false means the store is not created, so a missing store throws here and callers treat
      // that as no saved data.
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
         // The record is copied into memory, so the store can be closed in the finally block
         // before the caller reads the stream.
         return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      } finally {
         store.closeRecordStore();
      }
   }

   /**
    * Starts a new content for the named record; close() writes it.
    */
   static DataOutputStream openOutput(String name) {
      outputName = name;
      output = new ByteArrayOutputStream();
      return new DataOutputStream(output);
   }

   static void close() throws Exception {
      if (output != null) {
         byte[] data = output.toByteArray();
         // Cleared before writing, so a second close() with no new openOutput() does nothing, even
         // if this write throws.
         output = null;
         RecordStore store = RecordStore.openRecordStore(outputName, true);
         try {
            // A freshly created store has no records, and the first addRecord gets ID 1, which is
            // the ID openInput() reads; later saves overwrite it in place.
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }
      }
   }

   static int getOption(int option) {
      // Loaded only on first use; every later call reads the cache.
      if (options == null) {
         options = new int[8];
         try {
            DataInputStream in = openInput("options");
            for (int i = 0; i < options.length; i++) {
               // A record shorter than eight ints makes readInt throw, keeping the values already
               // read and leaving the rest at 0.
               options[i] = in.readInt();
            }
         } catch (Exception e) {
            // No options saved yet: all stay 0.
         }
      }

      return options[option];
   }

   static void setOption(int option, int value) {
      // Loads the cache first, so the rewrite below keeps every other saved option rather than
      // writing zeros over them.
      getOption(option);
      options[option] = value;
      try {
         DataOutputStream out = openOutput("options");
         for (int i = 0; i < options.length; i++) {
            out.writeInt(options[i]);
         }

         // A failed write is swallowed, but the cached value has already changed, so the new
         // setting holds until the game restarts.
         close();
      } catch (Exception e) {
      }
   }

   static void setMenuItem(int item, int value) {
      menuItems[item] = value;
   }

   /**
    * The menu item that closed the menu last.
    */
   static int getSelectedItem() {
      return selectedItem;
   }
}
