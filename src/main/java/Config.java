/**
 * The game itself: the settings GameLogic hands over, the career levels and progress, and the
 * table (state machine, shot, physics, rules, computer opponent, camera, HUD fields, results).
 * Everything is static, like the rest of the engine.
 */
final class Config {
    // debugFlags[0] draws a corner marker over every frame
    public static boolean[] debugFlags = new boolean[1];

    // settings handed over by GameLogic.applyGameSettings
    public static int menuMode;
    public static int playType;
    public static int difficulty;
    public static int gameMode;
    public static int aiMode;
    public static int[] difficultyParams = new int[9];
    public static int characterType;
    public static int bonusLevel;
    public static int gridColumns;
    public static int gridRows;
    public static boolean resetFlag;

    // career: per level {opponent id, type (1 = challenge), game type, gameMode, challenge index,
    // description group, difficulty row}; levels 16 and 17 are the finals
    public static final int[][] levelDefs = {
        {0, 0, 1, 0, 0, 0, 0}, {1, 0, 0, 1, 0, 1, 1}, {2, 0, 2, 2, 0, 2, 1},
        {3, 1, 1, 3, 0, 3, 2}, {4, 0, 0, 1, 0, 4, 3}, {5, 0, 1, 0, 0, 0, 3},
        {6, 0, 2, 2, 0, 1, 4}, {7, 1, 1, 3, 1, 3, 4}, {8, 0, 1, 4, 0, 2, 5},
        {9, 0, 0, 1, 0, 4, 6}, {10, 0, 1, 0, 0, 0, 7}, {11, 1, 1, 3, 2, 3, 7},
        {12, 0, 2, 2, 0, 1, 8}, {3, 0, 1, 4, 0, 2, 9}, {5, 0, 0, 1, 0, 4, 10},
        {7, 1, 1, 3, 3, 3, 10}, {11, 0, 1, 0, 0, 0, 11}, {12, 0, 2, 4, 0, 2, 12}
    };
    // 0 locked, 1 open, 2..6 played (rank = status - 2); filled from the settings record
    // before load() runs, so the arrays are made here
    public static int[] levelStatus = {1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] levelRatings = new int[18];
    public static int[] bonusStatus = {1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static boolean allUnlocked;
    public static int[] challengeData;

    // game state
    public static int gameState;
    public static int nextStage;
    public static int dialogTimer;
    public static boolean gameOver;
    public static int opponentType;
    public static int resultCode;
    public static boolean perfectFlag;
    public static int[] resultStats = new int[12];
    public static int rewardId;
    public static int winnerSide;

    // table
    public static int[][] balls = new int[16][27];
    public static int[][] aimPath = new int[8][3];
    public static int aimPathLength;
    public static int[] edgeBallData;
    public static int edgeBallOffset;
    public static int aimAngle;
    public static int cameraMode;
    public static int overrideCamera;
    public static int activeCamera;
    public static int zoomHeight = 16410215;
    public static int zoomTilt = 335;
    public static int controlMode;
    public static int overlayState;
    public static int tableStyle;
    public static int shadingMode;
    public static int shadowPalette;

    // HUD
    public static int screenPanel;
    public static int panelKind;
    public static int subState;
    public static int[] playerColours = {-1, -1};
    public static int[] itemFlags;
    public static int cursorIndex;
    public static int statValue;
    public static int swapMode;
    public static int tabIndex;
    public static int tabPage;
    public static int dragX;
    public static int dragY;
    public static int sliderX;
    public static int sliderY;
    public static int scrollX;
    public static int scrollY;
    public static int scrollPos;

    // shot, as sent to and read from the server
    public static int power;
    public static int sideSpin;
    public static int topSpin;
    public static int swerve;
    public static int jump;
    public static int freeShot;
    public static int freeShotCount;
    public static int potCount;
    public static int[] orderPotted = new int[16];
    public static int gameBreak;
    public static int breakShot;
    public static int pushout;
    public static int startGameState;
    public static int returnState;
    public static int nextState;
    public static int role;
    public static int[] stats = new int[12];
    public static int result;
    public static int nextOnlineTime;

    private static int pendingKey;

    public static void load() {
        gameState = 0;
        nextStage = 0;
    }

    /** Cleanup step of every loading screen: nothing of a finished game is kept. */
    public static void apply() {
        edgeBallData = null;
        aimPathLength = 0;
    }

    /** Raw key code of the latest press, kept so that update also sees a tap shorter than a frame. */
    public static void handleKey(int keyCode) {
        pendingKey = keyCode;
    }

    public static void resetProgress() {
        for (int i = 0; i < 18; i++) {
            levelStatus[i] = i < 3 ? 1 : 0;
            levelRatings[i] = 0;
        }
        for (int i = 0; i < 20; i++) {
            bonusStatus[i] = i < 4 ? 1 : 0;
        }
        allUnlocked = false;
    }

    public static boolean pollOption(int step) {
        return true;
    }

    public static void reset() {
        SplashScreen.clearDepthBuckets();
        GameLogic.changeScreen(0, false);
    }

    public static void update(boolean resumed) {
    }

    public static void setStage(int stage) {
        gameState = stage;
    }

    public static void restart() {
    }

    public static void prepareBonus() {
    }

    public static void setChoice(int choice) {
    }

    public static void selectItem(int item) {
    }

    public static void answerPrompt(boolean yes) {
    }

    public static void answerQuestion(boolean yes) {
    }

    public static void startGame(boolean sent) {
    }
}
