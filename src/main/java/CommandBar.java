/*
 * Holds at most two commands, one per soft key, and turns a soft-key press into
 * GameMIDlet.game.onCommand. paint draws each held command as its icon, or else as shadowed label
 * text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The soft-key bar along the bottom of the game's screen: an OK command on the left soft key, any
 * other on the right.
 */
public class CommandBar {
   /**
    * The key codes this bar treats as the left and right soft keys.
    */
   static final int LEFT = -6;
   static final int RIGHT = -7;
   private Command left;
   private Image leftIcon;
   private Command right;
   private Image rightIcon;

   void add(Command command, Image icon) {
      // A second command for the same side replaces the first.
      if (command.getCommandType() == Command.OK) {
         this.left = command;
         this.leftIcon = icon;
      } else {
         this.right = command;
         this.rightIcon = icon;
      }
   }

   void remove(Command command) {
      if (command == this.left) {
         // Only the command is cleared; paint skips a side with no command, so the old icon is
         // never drawn.
         this.left = null;
      }

      if (command == this.right) {
         this.right = null;
      }
   }

   /**
    * Hands a soft key's command to the game; false when the key is no soft key.
    */
   boolean keyPressed(int keyCode) {
      Command command;
      if (keyCode == LEFT) {
         command = this.left;
      } else if (keyCode == RIGHT) {
         command = this.right;
      } else {
         return false;
      }

      if (command != null) {
         GameMIDlet.game.onCommand(command);
      }

      // A soft key counts as handled even with no command, so it never reaches the game's own key
      // handler.
      return true;
   }

   void paint(Graphics g) {
      g.setFont(WaterWorld.uiFont);
      int y = GameMIDlet.screenHeight - 2;
      this.paint(this.left, this.leftIcon, 2, y, Graphics.LEFT | Graphics.BOTTOM, g);
      this.paint(this.right, this.rightIcon, GameMIDlet.screenWidth - 2, y, Graphics.RIGHT | Graphics.BOTTOM, g);
   }

   private void paint(Command command, Image icon, int x, int y, int anchor, Graphics g) {
      if (command != null) {
         if (icon != null) {
            g.drawImage(icon, x, y, anchor);
         } else {
            // Dark under light, so the label reads on any picture.
            g.setColor(0);
            g.drawString(command.getLabel(), x + 1, y + 1, anchor);
            g.setColor(16777215);
            g.drawString(command.getLabel(), x, y, anchor);
         }
      }
   }
}
