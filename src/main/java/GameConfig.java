/**
 * Static fields hold game-wide settings and counters, such as starting lives, score, difficulty
 * and on/off flags. There are no accessors, so any class reads and assigns them directly.
 */
final class GameConfig {
    
    // Global game settings
    static boolean musicEnabled = true;

    static int startLives = 2;

    static int score = 0;
    static boolean vibrateEnabled = true;
    static boolean hintsEnabled = true;
    
    static boolean debugMode = false ;
    static boolean showFps   = true  ;

    static int difficulty = 1;
    static boolean fullscreen = true;
    static boolean paused = false;
    static boolean tutorialShown = true;
    static boolean cheatsEnabled = false;
    static boolean infiniteAmmo = false;
    static boolean godMode = false;
}
