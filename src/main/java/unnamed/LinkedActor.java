package unnamed;

public class LinkedActor extends Actor {
   public int bossId = -1;
}
