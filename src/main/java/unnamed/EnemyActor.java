package unnamed;

public class EnemyActor extends Actor {
}
