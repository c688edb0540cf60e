/*
 * Loads texts, images and data by numeric id from the jar. The texts file is parsed into a table
 * on first use. Other resources are read whole into byte arrays and kept in held until
 * closeArchive, so a repeated read costs no jar access. A missing resource or a failed read is
 * raised as a RuntimeException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's texts, images and data streams by id: texts from /texts.txt ("id=text" a line, # a
 * comment), everything else from /res/id in the jar.
 */
public class Resources {
   /**
    * Built on the first getText and kept for the run.
    */
   private static Hashtable texts;
   /**
    * Resources read since the last closeArchive, so that a stream read twice in a row (the fish
    * frames once a palette) is read from the jar once.
    */
   private static final Hashtable held = new Hashtable();

   static String getText(int id) {
      if (texts == null) {
         texts = new Hashtable();
         String all;
         try {
            all = new String(read("/texts.txt"), "UTF-8");
         } catch (IOException e) {
            throw new RuntimeException(e.toString());
         }

         int start = 0;
         while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
               end = all.length();
            }

            int eq = all.indexOf('=', start);
            // A text keeps its spaces: some end in one to stand before the next.
            if (all.charAt(start) != '#' && eq > start && eq < end) {
               // A non-numeric id throws NumberFormatException; an id seen twice keeps its last
               // text.
               texts.put(new Integer(Integer.parseInt(all.substring(start, eq))), all.substring(eq + 1, end));
            }

            start = end + 1;
         }
      }

      // null for an id the file lacks.
      return (String)texts.get(new Integer(id));
   }

   /**
    * The text with {0}, {1}, ... replaced by the arguments.
    */
   static String format(int id, String[] args) {
      StringBuffer text = new StringBuffer(getText(id));
      for (int i = 0; i < args.length; i++) {
         String mark = "{" + i + "}";
         // Only the first occurrence of each mark is replaced: "{0} of {1}" with 3 and 10 gives "3
         // of 10".
         int at = text.toString().indexOf(mark);
         if (at >= 0) {
            text.delete(at, at + mark.length());
            text.insert(at, args[i]);
         }
      }

      return text.toString();
   }

   static Image loadImage(int id) {
      byte[] data = readBytes(id);
      return Image.createImage(data, 0, data.length);
   }

   /**
    * A stream over the whole resource in memory, so that read and skip deliver all they are asked.
    */
   static DataInputStream openStream(int id) {
      return new DataInputStream(new ByteArrayInputStream(readBytes(id)));
   }

   static byte[] readBytes(int id) {
      Integer key = new Integer(id);
      byte[] data = (byte[])held.get(key);
      if (data == null) {
         try {
            data = read("/res/" + id);
         } catch (IOException e) {
            throw new RuntimeException("resource " + id + ": " + e);
         }

         // Kept until closeArchive, so memory grows with each distinct id read.
         held.put(key, data);
      }

      return data;
   }

   static void closeArchive() {
      held.clear();
   }

   private static byte[] read(String name) throws IOException {
      InputStream in = Resources.class.getResourceAsStream(name);
      if (in == null) {
         throw new IOException("no " + name);
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      // read returns -1 at the end, which ends the loop; the buffer is never empty, so a return of
      // 0 does not occur.
      while ((n = in.read(buffer)) > 0) {
         out.write(buffer, 0, n);
      }

      in.close();
      return out.toByteArray();
   }
}
