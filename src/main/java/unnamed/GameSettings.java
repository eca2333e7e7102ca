package unnamed;

// the game's settings, empty; SettingsProvider hands out its one instance (GameCanvas.settings)
public class GameSettings {
}
