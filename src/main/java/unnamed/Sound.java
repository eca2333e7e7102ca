/*
 * Plays one MIDI track at a time from /snd. It keeps the open Player and its track number so that
 * asking again for the playing track does nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
   public static int current = -1;
   private static Player player;

   // plays /snd/N.mid when music is on; GameCanvas.playerUpdate loops it
   public static void play(int n) {
      if(!AudioState.musicOn) {
         return;
      }

      // The same track with a live player is left alone, so calling play every frame never
      // restarts the music.
      if(player != null && current == n) {
         return;
      }

      stop();
      current = n;
      try {
         InputStream in = Sound.class.getResourceAsStream("/snd/" + n + ".mid");
         player = Manager.createPlayer(in, "audio/midi");
         // The canvas gets the player's events, which is how the end of the track is seen.
         player.addPlayerListener(GameCanvas.instance);
         player.start();
      } catch (Throwable e) {
         // no sound device: the game goes on silently
         player = null;
      }
   }

   public static void stop() {
      if(player != null) {
         try {
            player.close();
         } catch (Throwable e) {
         }
         player = null;
      }
   }
}
