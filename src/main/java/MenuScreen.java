/*
 * Shows the main or pause menu as a titled list of the items in ITEMS, some of them hidden, and
 * moves a wrapping cursor over the visible ones. Sound, high scores and exit are handled here; a
 * play item hides the menu and hands control to the game through resumeGame. Every key sets
 * Storage.fullRepaint, so the frame redraws the background under the changed menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu and the pause menu, drawn over the game's background: up and down move, select
 * chooses.
 */
public class MenuScreen {
   /**
    * The items by their Storage ids: 6 play or continue, 7 new game, 3 sound, 4 high scores, 5
    * exit.
    */
   private static final int[] ITEMS = {6, 7, 3, 4, 5};
   private final GameMIDlet frame;
   boolean visible;
   /**
    * 1 the main menu, 2 the pause menu.
    */
   private int mode;
   private int cursor;
   /**
    * While true, any key just returns to the list.
    */
   private boolean showScores;

   MenuScreen(GameMIDlet frame) {
      this.frame = frame;
   }

   void show(int mode) {
      this.mode = mode;
      this.visible = true;
      this.showScores = false;
      // Index 0 is item 6, which is always shown.
      this.cursor = 0;
      Storage.fullRepaint = true;
      if (mode == 2) {
         // The game was under way: continue takes it up where it was.
         Storage.setOption(7, 1);
      }
   }

   /**
    * Item 7 shows only once there is progress to wipe.
    */
   private static boolean shown(int item) {
      return item != 7 || Storage.menuItems[7] == 1;
   }

   private static String label(int item) {
      switch (item) {
         case 6:
            return Resources.getText(Storage.menuItems[6] == 1 ? 14 : 8);
         case 7:
            return Resources.getText(15);
         case 3:
            return Resources.getText(16 + Storage.getOption(3));
         case 4:
            return Resources.getText(18);
         default:
            return Resources.getText(19);
      }
   }

   void keyPressed(int keyCode, int action) {
      if (this.showScores) {
         this.showScores = false;
      } else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
         do {
            // Wraps backward past hidden items; item 6 is always shown, so the loop ends. With
            // item 7 hidden, up from the sound item visits indexes 1 and then 0.
            this.cursor = (this.cursor + ITEMS.length - 1) % ITEMS.length;
         } while (!shown(ITEMS[this.cursor]));
      } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
         do {
            this.cursor = (this.cursor + 1) % ITEMS.length;
         } while (!shown(ITEMS[this.cursor]));
      } else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == CommandBar.LEFT) {
         this.choose(ITEMS[this.cursor]);
      }

      Storage.fullRepaint = true;
   }

   private void choose(int item) {
      switch (item) {
         case 3:
            // Flips the option between 0 and 1, which also picks text 16 or 17 for the label.
            Storage.setOption(3, 1 - Storage.getOption(3));
            this.frame.updateSound();
            break;
         case 4:
            this.showScores = true;
            break;
         case 5:
            this.frame.exit();
            break;
         default:
            // The menu is hidden before resumeGame, so the game may show it again from there.
            this.visible = false;
            Storage.selectedItem = item;
            GameMIDlet.game.resumeGame();
      }
   }

   void paint(Graphics g) {
      if (this.showScores) {
         GameMIDlet.highScores.paint(g);
         return;
      }

      int h = WaterWorld.uiFont.getHeight() + 4;
      int count = 0;
      for (int i = 0; i < ITEMS.length; i++) {
         if (shown(ITEMS[i])) {
            count++;
         }
      }

      // A box three quarters of the screen wide, with one row for the title and one per visible
      // item, centred both ways.
      int w = GameMIDlet.screenWidth * 3 >> 2;
      int x = GameMIDlet.screenWidth - w >> 1;
      int y = GameMIDlet.screenHeight - h * (count + 1) >> 1;
      paintBox(x, y, w, h * (count + 1), g);
      // Text id 0 titles the main menu, and 1 the pause menu.
      g.drawString(Resources.getText(this.mode - 1), GameMIDlet.screenWidth >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);

      for (int i = 0; i < ITEMS.length; i++) {
         if (shown(ITEMS[i])) {
            y += h;
            if (i == this.cursor) {
               g.setColor(2454494);
               g.fillRect(x + 2, y, w - 3, h);
            }

            g.setColor(16711422);
            g.drawString(label(ITEMS[i]), GameMIDlet.screenWidth >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
         }
      }
   }

   /**
    * The box the menu and the high-score tables stand in, in the colours of the game's pages; the
    * colour is left on the text colour.
    */
   static void paintBox(int x, int y, int w, int h, Graphics g) {
      g.setFont(WaterWorld.uiFont);
      g.setColor(8159636);
      g.fillRect(x, y, w, h);
      g.setColor(11068128);
      g.drawRect(x, y, w, h);
      g.setColor(16711422);
   }
}
