/*
 * Calls from the frame into the game, which the MIDlet subclass implements.
 */
import javax.microedition.lcdui.Command;

/**
 * The game as the frame's menu, command bar and high-score view call it.
 */
public interface LevelSource {
   /**
    * The menu closed with a play item; Storage.getSelectedItem() tells which.
    */
   void resumeGame();

   /**
    * A soft key chose this command.
    */
   void onCommand(Command command);

   /**
    * For each high-score table, the text ids of its title and of its value label.
    */
   int[][] getKeyPairs();

   /**
    * How a score is shown in the high-score tables.
    */
   String formatNumber(int nr);
}
