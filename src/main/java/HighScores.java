/*
 * Keeps two ranked lists of at most five scores. They are read from the record store when built
 * and rewritten whole after each entry that places. Only values[0] of an entry is stored, so
 * entries loaded from the record are one-element arrays. paint lays both tables out in one centred
 * box, using the game's text ids and number format.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The high-score tables, best first: table 0 the dive scores, table 1 the photo scores. They are
 * kept in the record "highscores".
 */
public class HighScores {
   static final int ENTRIES = 5;
   /**
    * tables[table][rank - 1] is an entry's values, or null where the table is not full.
    */
   private final int[][][] tables = new int[2][ENTRIES][];

   HighScores() {
      try {
         DataInputStream in = Storage.openInput("highscores");
         for (int t = 0; t < this.tables.length; t++) {
            // A count above ENTRIES throws inside the loop; the catch then leaves the later
            // entries and table empty.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
               this.tables[t][i] = new int[]{in.readInt()};
            }
         }
      } catch (Exception e) {
         // No tables saved yet: they start empty.
      }
   }

   /**
    * Enters the values in a table by values[0]; returns the rank they take, 1 the best, or
    * ENTRIES + 1 when they make no place.
    */
   int submit(int table, int[] values) {
      int[][] entries = this.tables[table];
      int rank = 0;
      // Equal scores stay ahead: with 300, 200, 100, a new 200 passes both the 300 and the old
      // 200, lands at index 2 and returns rank 3.
      while (rank < ENTRIES && entries[rank] != null && entries[rank][0] >= values[0]) {
         rank++;
      }

      if (rank < ENTRIES) {
         // Shifting down by one drops the fifth entry.
         System.arraycopy(entries, rank, entries, rank + 1, ENTRIES - rank - 1);
         entries[rank] = values;
         this.save();
      }

      return rank + 1;
   }

   private void save() {
      try {
         DataOutputStream out = Storage.openOutput("highscores");
         for (int t = 0; t < this.tables.length; t++) {
            int count = 0;
            // The first null ends a table, because entries fill from the top.
            while (count < ENTRIES && this.tables[t][count] != null) {
               count++;
            }

            out.writeInt(count);
            for (int i = 0; i < count; i++) {
               out.writeInt(this.tables[t][i][0]);
            }
         }

         Storage.close();
      } catch (Exception e) {
      }
   }

   /**
    * Both tables, each under its title with its value label, as the game names and formats them.
    */
   void paint(Graphics g) {
      int[][] pairs = GameMIDlet.game.getKeyPairs();
      int h = WaterWorld.uiFont.getHeight();
      int w = GameMIDlet.screenWidth - 8;
      // Centres 12 rows, a title row and five entry rows per table; the box adds 2 pixels around
      // them.
      int y = GameMIDlet.screenHeight - h * (ENTRIES + 1) * 2 >> 1;
      MenuScreen.paintBox(4, y - 2, w, h * (ENTRIES + 1) * 2 + 4, g);

      for (int t = 0; t < this.tables.length; t++) {
         g.drawString(Resources.getText(pairs[t][0]), 8, y, Graphics.TOP | Graphics.LEFT);
         g.drawString(Resources.getText(pairs[t][1]), w, y, Graphics.TOP | Graphics.RIGHT);
         for (int i = 0; i < ENTRIES; i++) {
            y += h;
            // Ranks not yet filled leave a blank row.
            if (this.tables[t][i] != null) {
               g.drawString((i + 1) + ".", 16, y, Graphics.TOP | Graphics.LEFT);
               g.drawString(GameMIDlet.game.formatNumber(this.tables[t][i][0]), w, y, Graphics.TOP | Graphics.RIGHT);
            }
         }

         y += h;
      }
   }
}
