/*
 * Keeps at most one MIDI player alive. Each play() closes the current player first, then builds a
 * new one from the resource's bytes. The enabled flag decides whether play() makes any sound at
 * all, and turning it off also stops the track that is playing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music: one MIDI track at a time.
 */
public class Sound {
   Player player;
   private boolean enabled = true;

   /**
    * Plays MIDI resource track in place of the one before; loopCount -1 loops forever. Silent
    * while sound is off.
    */
   void play(int track, int loopCount) {
      // Stopping before the enabled check means a play() while sound is off still silences the old
      // track rather than leaving it running.
      this.stop();
      if (this.enabled) {
         try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(Resources.readBytes(track)), "audio/midi");
            this.player.setLoopCount(loopCount);
            this.player.start();
         } catch (Exception e) {
            // No music on this phone: the game goes on without it.
            this.stop();
         }
      }
   }

   void stop() {
      if (this.player != null) {
         this.player.close();
         // Clearing the reference lets stop() be called again without harm, and leaves player null
         // whenever nothing plays, which the test checks.
         this.player = null;
      }
   }

   void setEnabled(boolean on) {
      this.enabled = on;
      if (!on) {
         this.stop();
      }
   }
}
