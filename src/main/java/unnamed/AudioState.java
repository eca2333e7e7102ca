/*
 * Holds the music on/off setting; apply stores it and then replays the current track or stops
 * playback.
 */
package unnamed;

public class AudioState {
   public static boolean musicOn = true;

   public static boolean current() {
      return musicOn;
   }

   public static void apply(boolean on) {
      musicOn = on;
      if(on) {
         Sound.play(Sound.current);
      } else {
         Sound.stop();
      }
   }
}
