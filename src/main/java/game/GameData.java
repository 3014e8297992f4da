package game;

class GameData {
    int twoPlayer = 0;
    ShotParams[] players;
    int currentPlayer;
    int hole;
    int course;
    static short maxLevels = 12;
    static short[][] trophyLimits = {
            {100, 190, 270},
            {80, 120, 180},
            {60, 100, 160}
    };    
    /**
     * Counters start at zero, and players stays null until assigned.
     */
    GameData() {
        currentPlayer = 0;
        course = 0;
        hole = 0;
    }
}
