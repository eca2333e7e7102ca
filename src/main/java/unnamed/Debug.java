/*
 * Console debugging helpers: check prints its message only when the condition is false, and
 * countActor raises a running actor count, printing it when trackActors is set.
 */
package unnamed;

public class Debug {
   public static boolean logKeys = false;
   public static boolean trackActors = false;
   public static int activeActors = 0;

   public static void check(boolean condition, String message) {
      if(!condition) {
         System.out.println(message);
      }
   }

   public static void log(String message) {
      System.out.println(message);
   }

   public static void countActor() {
      ++activeActors;
      if(trackActors) {
         log(" ++ _active_actors_count " + activeActors);
      }
   }
}
