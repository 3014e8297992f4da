package game;

class GameData {
    int pending = 0;
    ShotParams[] shots;
    int count;
    int index;
    int total;
    static short maxLevels = 12;
    static short[][] levelTable = {
            {100, 190, 270},
            {80, 120, 180},
            {60, 100, 160}
    };    
    /**
     * Counters start at zero, and shots stays null until assigned.
     */
    GameData() {
        count = 0;
        total = 0;
        index = 0;
    }
}
