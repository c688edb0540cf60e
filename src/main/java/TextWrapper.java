/*
 * Greedy word wrap: each line grows break by break until the next piece would be too wide, and
 * every newline forces a new line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks a text into lines that fit a width.
 */
public class TextWrapper {
   /**
    * Lines no wider than width, broken at spaces and at the text's own line breaks; a word wider
    * than width stands alone on its line.
    */
   static String[] wrap(String text, int width, Font font) {
      Vector lines = new Vector();
      int start = 0;
      int length = text.length();

      while (start < length) {
         int end = start;
         // Widen the line word by word while it fits.
         while (end < length && text.charAt(end) != '\n') {
            // The next break is the nearer of the next space and the next newline, or the end of
            // the text if neither is left. For "ab cd\nef" from 0, the breaks are 2, then 5; the
            // newline at 5 ends the line as "ab cd", and the next line starts at 6.
            int next = text.indexOf(' ', end + 1);
            int newline = text.indexOf('\n', end + 1);
            if (next < 0 || newline >= 0 && newline < next) {
               next = newline < 0 ? length : newline;
            }

            // The end > start test always takes the first word, so a word wider than width still
            // makes progress instead of looping forever.
            if (end > start && font.substringWidth(text, start, next - start) > width) {
               break;
            }

            end = next;
         }

         // trim drops the extra spaces left when several spaces sit at a break.
         String line = text.substring(start, end).trim();
         // Blank lines from consecutive newlines are dropped, not kept as empty lines.
         if (line.length() > 0) {
            lines.addElement(line);
         }

         // Steps past the space or newline that ended the line.
         start = end + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
