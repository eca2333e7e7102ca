package unnamed;

// the game's settings; GameCanvas only keeps one instance of it
public class GameSettings {
}
