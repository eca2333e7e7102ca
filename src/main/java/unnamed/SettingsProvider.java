/*
 * Creates one shared GameSettings on the first get and returns that same object from then on.
 */
package unnamed;

public class SettingsProvider {
   private static GameSettings settings;

   public static GameSettings get() {
      if(settings == null) {
         settings = new GameSettings();
      }

      return settings;
   }
}
