package unnamed;

// Stands; the hero facing it and pressing FIRE starts its event (Hero.updateLogic).
public class NpcActor extends Actor {
   public void updateLogic() {
   }
}
