/*
 * Fixed tables of the game: difficulty and damage scaling, the phases of the type 25 boss and one
 * row of stats per unit type, which GameWorld.spawnUnit copies into every unit it builds.
 * Distances and speeds are fixed point (256 per pixel), times are milliseconds.
 */
public final class GameData {
    /**
     * Percent applied to damage and health of combat units, indexed by difficulty - 1.
     */
    static final int[] difficultyScale = {100, 125, 150};
    /**
     * Row 2 scales the player's damage in tenths by strength level (attributes[0] - 1).
     */
    static final int[][] damageTable = {{10, 10, 10, 10}, {10, 10, 10, 10}, {10, 12, 14, 16}};
    /**
     * Type 25 phase lengths by health stage: row 0 the open window, row 1 the summon phase.
     */
    static final int[][] phaseDurations = {{3000, 2500, 2000}, {4000, 5000, 6000}};
    static final int[] summonCounts = {2, 3, 4};
    static final int[] phaseMusic = {100, 101, 102};

    // Columns of unitStats.
    static final int SET = 0;
    static final int FIRST_ACTION = 1;
    static final int HEALTH = 2;
    static final int MIN_DAMAGE = 3;
    static final int MAX_DAMAGE = 4;
    static final int MOVE_SPEED = 5;
    static final int STEP_SIZE = 6;
    static final int SIGHT = 7;
    static final int LEASH = 8;
    static final int STOP = 9;
    static final int MELEE = 10;
    static final int RANGED = 11;
    static final int GROWTH = 12;
    static final int IDLE = 13;
    static final int PURSUIT = 14;
    static final int DODGE = 15;
    /**
     * Five ascending cut points for chooseAiMode: min, ambush, flank, wander, retreat.
     */
    static final int THRESHOLDS = 16;
    static final int SKILL = 21;
    static final int RARE = 22;
    static final int ATTACK_TYPE = 23;
    static final int TIMER = 24;
    static final int MAX_STOCK = 25;
    /**
     * Three columns: the health, bonus and items a unit gives when it dies or breaks; a level's
     * unit line sets its own.
     */
    static final int REWARDS = 26;

    /**
     * One row per unit type (0 is the player; 11 and 13 are unused). Columns as named above.
     */
    static final int[][] unitStats = {
        // set act health min max move step sight leash stop melee ranged growth idle pursuit dodge  min amb flank wand retr skill rare atk timer stock rewards
        {0, 0, 1000, 40, 60, 640, 640, 0, 0, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0},
        {1, 0, 300, 20, 30, 384, 256, 25600, 102400, 12800, 4096, 20480, 10, 0, 0, 0, 20, 30, 45, 60, 95, 70, 10, 1, 0, 0, 20, 5, 0},
        {2, 0, 400, 25, 35, 384, 256, 25600, 102400, 12800, 4096, 20480, 10, 0, 0, 0, 25, 35, 50, 60, 95, 80, 10, 2, 0, 0, 20, 5, 0},
        {1, 0, 500, 20, 30, 320, 192, 25600, 102400, 12800, 4096, 20480, 20, 0, 0, 0, 20, 30, 45, 60, 95, 90, 0, 0, 0, 0, 30, 5, 0},
        {3, 0, 250, 15, 25, 320, 256, 38400, 102400, 12800, 4096, 30720, 10, 0, 0, 0, 30, 40, 50, 60, 95, 10, 0, 0, 0, 0, 20, 5, 0},
        {1, 0, 350, 20, 30, 448, 256, 25600, 102400, 12800, 4096, 20480, 10, 0, 0, 0, 25, 35, 50, 60, 95, 50, 30, 1, 0, 0, 20, 5, 0},
        {1, 0, 300, 20, 30, 384, 256, 25600, 102400, 12800, 4096, 20480, 10, 0, 0, 0, 20, 30, 45, 60, 95, 70, 10, 0, 0, 0, 20, 5, 0},
        {1, 0, 300, 20, 30, 384, 256, 25600, 0, 12800, 4096, 20480, 10, 0, 0, 0, 20, 30, 45, 60, 95, 70, 10, 0, 0, 0, 20, 5, 0},
        {1, 0, 300, 10, 15, 512, 256, 25600, 102400, 12800, 4096, 20480, 0, 0, 0, 0, 20, 30, 45, 60, 95, 100, 0, 0, 0, 0, 20, 5, 0},
        {1, 0, 300, 15, 25, 384, 256, 30720, 102400, 12800, 4096, 25600, 10, 0, 0, 0, 30, 40, 50, 60, 95, 0, 0, 0, 0, 0, 20, 5, 0},
        {6, 0, 6000, 40, 60, 0, 768, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {4, 0, 100, 40, 60, 1280, 1280, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3000, 0, 0, 0, 0},
        {5, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 1, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 5, 1},
        {5, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 1, 100, 80, 100, 0, 768, 25600, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 1, 100, 50, 50, 0, 0, 0, 0, 0, 0, 0, 1500, 1500, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 1, 400, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 1, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 500, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 5, 100, 60, 80, 0, 768, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 14, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, -1, 100, 8, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 12, 100, 60, 60, 0, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {7, 3, 6000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1500, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    private GameData() {
    }
}
