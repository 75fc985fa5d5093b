/**
 * The game itself: the settings GameLogic hands over, the career levels and progress, and the
 * table (state machine, shot, physics, rules, computer opponent, camera, HUD fields, results).
 * Everything is static, like the rest of the engine. Positions and speeds are 16.16 fixed point
 * in table units: x -100..100 across, y -200..200 along, ball radius 6.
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
        {3, 1, 1, 3, 0, 3, 2}, {4, 0, 0, 1, 0, 4, 3}, {5, 0, 1, 0, 0, 5, 3},
        {6, 0, 2, 2, 0, 6, 4}, {7, 1, 1, 3, 1, 3, 4}, {8, 0, 2, 4, 0, 7, 5},
        {9, 0, 0, 1, 0, 8, 6}, {10, 0, 1, 0, 0, 9, 7}, {11, 1, 1, 3, 2, 3, 7},
        {12, 0, 2, 2, 0, 10, 8}, {3, 0, 2, 4, 0, 11, 9}, {5, 0, 0, 1, 0, 12, 10},
        {7, 1, 1, 3, 3, 3, 10}, {11, 0, 1, 0, 0, 9, 11}, {12, 0, 2, 4, 0, 10, 12}
    };
    // 0 locked, 1 open, 2..6 won (rank = status - 2, 0 best); filled from the settings record
    // before load() runs, so the arrays are made here
    public static int[] levelStatus = {1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // how often each level has been played
    public static int[] levelRatings = new int[18];
    // challenge tables: 0 locked, 1 open, 2 done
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
    /**
     * Six counters per side, side 0 at 0..5 and side 1 at 6..11: shots, balls potted, fouls,
     * longest run, visits that potted, and that count as a percentage of the shots.
     */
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
    public static int[] itemFlags = {2048, 0};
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

    // the shot, as sent to and read from the server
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

    /**
     * Radius and diameter in 16.16: D is 12 units, the distance between two touching centres.
     */
    static final int R = 6 << 16, D = 12 << 16;
    // pocket centres, for the computer's aim
    private static final int[][] POCKETS = {{-99, -199}, {99, -199}, {-103, 0}, {103, 0}, {-99, 199}, {99, 199}};
    private static final int[] CAMERAS = {0, 13, 14, 16, 17, 24};
    /**
     * Each recorded frame takes 48 ints (height, x and y of 16 balls), so 400 frames take 19200
     * ints.
     */
    private static final int REPLAY_FRAMES = 400;

    private static int pendingKey;
    // who plays each side: 0 this phone's player, 1 the computer, 2 the player on the other phone
    private static int[] sideKind = new int[2];
    private static boolean ballInHand;
    private static boolean inKitchen;
    private static int firstHit;
    private static int potStart;
    private static int shooter;
    private static int runLength;
    private static int[] fouls = new int[2];
    private static int aimStep;
    private static int strokeTimer;
    private static int aiTimer;
    private static int aiTarget = -1;
    private static int replayLength;
    private static int replayReturn;
    private static boolean menuWanted;
    private static int lowestAtShot = 1;
    private static boolean groupDone;
    private static int messageScreen;
    private static int lessonCount;
    private static int lesson;
    private static boolean remoteShot;
    private static boolean tutorialShot;
    private static int pendingWinner;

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

    /** Points the HUD counter at the chosen challenge table: balls to pot and shots allowed. */
    public static void prepareBonus() {
        if (playType == 1 && challengeData != null) {
            // the shots allowed: two more than the balls to pot
            itemFlags[1] = challengeData[challengeData[bonusLevel]] + 2;
        }
        cursorIndex = 0;
        statValue = 0;
        gameOver = false;
    }

    // ---------------------------------------------------------------- setting up a game

    /** Loading phase 1: who plays, the table look, the HUD kind and the rack. */
    public static boolean pollOption(int step) {
        edgeBallData = new int[REPLAY_FRAMES * 48];
        tableStyle = gameMode;
        shadingMode = menuMode == 0 ? GameLogic.selectedLevel % 5 : gameMode;
        shadowPalette = shadingMode;
        subState = gameMode == 1 ? 1 : gameMode == 2 || gameMode == 4 ? 2 : 0;
        screenPanel = playType == 1 ? 1 : GameLogic.returnToHome ? 2 : 0;
        panelKind = menuMode == 0 ? 0 : menuMode == 5 ? 1 : 5;
        sideKind[0] = 0;
        sideKind[1] = menuMode == 5 ? 2 : 1;
        if (menuMode != 0 || playType != 0) {
            // outside career matches the computer plays a middle row of the difficulty table
            int[] middle = {5, 1, 60, 34, -2, 1, 0, 4000, 37};
            System.arraycopy(middle, 0, difficultyParams, 0, 9);
        }
        prepareBonus();
        return true;
    }

    /** Starts table play: the first frame, with the menu of the table (screen 0) on top. */
    public static void reset() {
        SplashScreen.clearDepthBuckets();
        GameLogic.changeScreen(0, false);
        for (int i = 0; i < 12; i++) {
            resultStats[i] = 0;
        }
        fouls[0] = fouls[1] = 0;
        gameOver = false;
        resultCode = 0;
        rack();
        ballInHand = inKitchen = true;
        breakShot = 1;
        freeShot = freeShotCount = pushout = runLength = statValue = lesson = 0;
        controlMode = aimAngle = 0;
        power = 24;
        // who breaks; a message says so (or gives the table's goal) and its OK starts play
        opponentType = menuMode == 5 ? (GameSync.isFirstPlayer ? 0 : 1) : playType == 1 || (MathTables.nextRandom() & 3) != 0 ? 0 : 1;
        remoteShot = menuMode == 5 && !GameSync.noGames;
        shooter = -1;
        messageScreen = playType == 1 || menuMode == 0 ? 28 : menuMode == 5 ? 23 : 33;
        // returnToHome starts the tutorial at 45; otherwise state 17 opens the message screen.
        gameState = nextStage = GameLogic.returnToHome ? 45 : 17;
    }

    /** Puts the balls of the game type (or of the challenge table) on the table. */
    static void rack() {
        for (int i = 0; i < 16; i++) {
            int[] b = balls[i];
            for (int k = 0; k < 27; k++) {
                b[k] = 0;
            }
            b[25] = i;
        }
        potCount = 0;
        playerColours[0] = playerColours[1] = -1;
        balls[0][21] = 1;
        // x is left 0 by the clearing loop, so the cue ball starts at (0, -150).
        balls[0][1] = -150 << 16;
        if (playType == 1) {
            int pos = challengeData[bonusLevel];
            for (int k = 0; k < challengeData[pos]; k++) {
                int n = challengeData[pos + 3 + 3 * k];
                // The record at challengeData[bonusLevel] is a ball count followed by x + 100, y +
                // 200 and the number for each ball, so stored positions are non-negative. The
                // shift binds after the subtraction.
                place(n, challengeData[pos + 1 + 3 * k] - 100 << 16, challengeData[pos + 2 + 3 * k] - 200 << 16);
            }
            return;
        }
        // rows of the triangle from the apex on the foot spot; 9-ball uses a diamond of 9
        int[] order = gameMode == 2 || gameMode == 4 ? new int[] {1, 2, 3, 4, 9, 5, 6, 7, 8}
                : new int[] {1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15};
        int[] rows = order.length == 9 ? new int[] {1, 2, 3, 2, 1} : new int[] {1, 2, 3, 4, 5};
        int k = 0;
        for (int r = 0; r < rows.length; r++) {
            // Half the row's width in radii, which centres the row on x 0; the diamond narrows
            // again after its third row.
            int width = order.length == 9 && r > 2 ? 4 - r : r;
            for (int c = 0; c < rows[r]; c++) {
                // 681057 is about 10.39 in 16.16, which is 12 * sqrt(3) / 2, so neighbouring rows
                // touch; the apex sits at y 100.
                place(order[k++], (c * 12 - width * 6) << 16, (100 << 16) + r * 681057);
            }
        }
        if (gameMode == 0) {
            for (int i = 1; i < 16; i++) {
                // In game type 0, balls[n][25] holds 1 for balls 1-7, 3 for 9-15 and 8 for the 8;
                // the rules still go by the ball number n.
                balls[i][25] = i < 8 ? 1 : i > 8 ? 3 : 8;
            }
        }
    }

    private static void place(int n, int x, int y) {
        balls[n][0] = x;
        balls[n][1] = y;
        balls[n][21] = 1;
    }

    public static void restart() {
        reset();
    }

    // ---------------------------------------------------------------- states

    /** Goes to a game state, doing what entering it needs. */
    public static void setStage(int stage) {
        gameState = stage;
        // the key that answered a menu is not a key of play
        pendingKey = 0;
        if (stage >= 45 && stage <= 61) {
            // in the tutorial, leaving the lesson's screen goes on with the lesson's step
            nextStage = stage;
        }
        switch (stage) {
            case 0:
                // a new rack: the side chosen to break places the cue ball
                rack();
                breakShot = 1;
                ballInHand = inKitchen = true;
                // Entering 26 at once starts the first visit.
                setStage(26);
                break;
            case 26:
                if (sideKind[opponentType] == 2 || remoteShot) {
                    // online: the other phone plays; after a shot of this phone the turn is handed over
                    if (shooter == 0 && !remoteShot) {
                        role = 1;
                        nextState = returnState = 35;
                        System.arraycopy(resultStats, 0, stats, 0, 12);
                        GameSync.setMode(13);
                    } else {
                        setStage(35);
                    }
                    return;
                }
                // the start of a visit
                controlMode = sideKind[opponentType] == 0 ? 0 : 2;
                aiTimer = 0;
                aiTarget = -1;
                sideSpin = topSpin = tabIndex = tabPage = 0;
                // gameState is set directly, so the entry actions of setStage(11) do not run here.
                gameState = ballInHand ? 11 : 3;
                traceAim();
                break;
            case 32:
                // asked again during a replay, it returns where the first ask would; during the
                // replay of the deciding shot, the game still ends after it
                startReplay(nextStage == 32 ? replayReturn : nextStage == 12 ? -1 : nextStage);
                break;
            case 11:
                // the foul message (menu exit 8): the incoming player takes the cue ball in hand
                ballInHand = true;
                controlMode = sideKind[opponentType] == 0 ? 0 : 2;
                aiTimer = 0;
                GameCanvas.setScreenMode(6);
                break;
            case 35:
                controlMode = 2;
                aimPathLength = 0;
                break;
            case 39:
                if (GameCanvas.screenMode == 6) {
                    openMenu(1);
                    if (menuMode == 5 && gameOver) {
                        // online, after the badges are claimed: who won, then the game-over menu
                        GameLogic.changeScreen(17, true);
                    }
                }
                break;
            case 43:
                openMenu(34);
                break;
            case 44:
                // the connection is lost: a key held across the change does not answer its message
                SoundManager.keyState = 0;
                break;
            case 60:
                overrideCamera = 16;
                tutorialShot = false;
                break;
            case 40:
                if (controlMode == 2) {
                    setChoice(0);
                } else {
                    openMenu(13);
                }
                break;
            default:
                break;
        }
    }

    /** Opens a screen of the in-game menu; play goes on at nextStage when it is left with exit 0. */
    private static void openMenu(int screen) {
        menuWanted = false;
        nextStage = gameState;
        GameCanvas.setScreenMode(7);
        if (screen != 1) {
            GameLogic.changeScreen(screen, true);
        }
    }

    /** One frame of table play. */
    public static void update(boolean resumed) {
        // The press is taken once, so it counts for one frame only.
        int hit = bit(pendingKey);
        pendingKey = 0;
        int held = SoundManager.keyState;
        if (resumed && gameState != 39) {
            menuWanted = true;
        }
        if (dialogTimer > 0) {
            dialogTimer--;
            hit = held = 0;
        }
        if ((hit & 0x1800) != 0) {
            int c = 0;
            while (CAMERAS[c] != cameraMode && c < CAMERAS.length - 1) {
                c++;
            }
            // Bit 4096 steps forward and 2048 back through CAMERAS; a cameraMode not in the list
            // counts as its last entry.
            cameraMode = CAMERAS[(c + ((hit & 4096) != 0 ? 1 : CAMERAS.length - 1)) % CAMERAS.length];
        }
        if ((hit & 32) != 0 && (gameState == 3 || gameState == 11 || gameState >= 7 && gameState <= 9 || gameState == 12
                || gameState == 32 || gameState == 35)) {
            menuWanted = true;
        }
        if (menuWanted && !GameSync.isSendingTurn()) {
            // the in-game menu stops GameSync, so it waits until the turn has been sent
            openMenu(1);
            return;
        }
        if (menuMode == 5) {
            // nothing else runs GameSync while the table is shown
            GameSync.update();
            GameSync.sendOnlineInGame(GameSync.userId, GameSync.gameId);
        }
        if (controlMode == 2) {
            hit = held = 0;
            if (sideKind[opponentType] == 1) {
                computerTurn();
            }
        }
        dragX = dragY = 0;
        switch (gameState) {
            case 11:
                moveCueBall(held);
                if ((hit & 80) != 0 && cueBallFits()) {
                    SoundManager.playTrack(6, 1);
                    ballInHand = false;
                    gameState = 3;
                    traceAim();
                }
                break;
            case 3:
                aim(held);
                if (lesson != 0) {
                    tutorial(hit, held);
                } else if ((hit & 16) != 0) {
                    gameState = 5;
                } else if ((hit & 64) != 0) {
                    gameState = 4;
                }
                break;
            case 4:
                spin(held);
                if ((hit & 64) != 0) {
                    // the left soft key steps through the cue-ball options: jump 1-3, swerve 1-3, none
                    int option = tabIndex == 0 ? 1 : (tabIndex - 1) * 3 + tabPage + 2;
                    // Seven steps in all: none, jump 1-3 (tabIndex 1), swerve 1-3 (tabIndex 2).
                    // After swerve 3 the option is 7, which wraps to none.
                    tabIndex = option > 6 ? 0 : (option - 1) / 3 + 1;
                    tabPage = option > 6 ? 0 : (option - 1) % 3;
                } else if ((hit & 48) != 0) {
                    gameState = 3;
                }
                break;
            case 5:
                setPower(held);
                if ((hit & 16) != 0) {
                    shoot();
                } else if ((hit & 64) != 0) {
                    gameState = 3;
                } else if ((hit & 32) != 0) {
                    gameState = 4;
                }
                break;
            case 7:
                if (--strokeTimer <= 0) {
                    gameState = 8;
                }
                break;
            case 8:
                strike();
                gameState = 9;
                break;
            case 9:
                record();
                if (!simulate()) {
                    endOfShot();
                }
                break;
            case 12:
            case 32:
                // Each update plays one recorded frame of 48 ints; fire (bits 80) skips the rest.
                if ((edgeBallOffset += 48) >= replayLength * 48 || (hit & 80) != 0) {
                    if (replayReturn < 0) {
                        endGame(pendingWinner);
                    } else {
                        setStage(replayReturn);
                    }
                }
                break;
            case 17:
                openMenu(messageScreen);
                break;
            case 35:
                waitForRemoteShot();
                break;
            default:
                tutorial(hit, held);
                break;
        }
        aimAngle &= 2047;
        // Full power, 42, shows as 0 on the scroll. Spin of up to 34 maps to a slider of up to 8.
        scrollPos = 42 - power;
        scrollX = sideSpin;
        scrollY = topSpin;
        sliderX = sideSpin * 8 / 34;
        sliderY = topSpin * 8 / 34;
    }

    /**
     * The practice tutorial, states 45-61: a lesson text (in-game menu screen 29, whose OK goes on
     * to the next state) or a step the player does on the table (opened from screen 30), after
     * which the next lesson is shown; 61 closes it (screen 31).
     */
    private static void tutorial(int hit, int held) {
        int done = 0;
        switch (gameState) {
            case 45: case 46: case 48: case 50: case 52: case 53: case 55: case 57: case 59:
                openMenu(29);
                return;
            case 47:
                moveCueBall(held);
                done = (hit & 80) != 0 && cueBallFits() ? 1 : 0;
                break;
            case 49:
            case 51:
                // these lessons are played in the aiming state, where the cue and its line are
                // drawn: turning the cue coarsely, then finely
                lesson = gameState;
                gameState = 3;
                traceAim();
                break;
            case 3:
                // Counts frames with left or right held (lesson 49) or up or down held (51); after
                // 21 of them the lesson is done.
                lessonCount += (held & (lesson == 49 ? 3 : 12)) != 0 ? 1 : 0;
                if (lessonCount > 20) {
                    gameState = lesson;
                    lesson = 0;
                    done = 1;
                }
                break;
            case 54:
            case 56:
                spin(held);
                done = (hit & 16) != 0 && (gameState == 54 ? sideSpin : topSpin) != 0 ? 1 : 0;
                break;
            case 58:
                setPower(held);
                done = (hit & 16) != 0 ? 1 : 0;
                break;
            case 60:
                if (!tutorialShot && (hit & 16) != 0) {
                    strike();
                    tutorialShot = true;
                } else if (tutorialShot && !simulate()) {
                    done = 1;
                }
                break;
            default:
                return;
        }
        if (done != 0) {
            lessonCount = 0;
            // setStage records the new state in nextStage, so leaving the lesson text resumes
            // there.
            setStage(gameState + 1);
            openMenu(gameState == 61 ? 31 : 29);
        }
    }

    /**
     * Online, while the other phone plays: polls the server (GameSync mode 11) and, when a new shot
     * is there, plays it from the positions and settings it was taken with; the rules then run
     * here just as they ran there.
     */
    private static void waitForRemoteShot() {
        if (GameSync.command == 3) {
            // mode 11 has read the game: it is stopped, and polled again later while nothing is new
            GameSync.command = 0;
            GameSync.stop();
            // The next poll comes no sooner than 4000 ms from now.
            GameSync.deadline = GameCanvas.elapsedMillis() + 4000;
            if (!GameSync.noGames) {
                int[] v = GameSync.values;
                // The side whose user id took the shot becomes both shooter and the side to play.
                shooter = opponentType = v[0] == GameSync.userId ? 0 : 1;
                for (int i = 0; i < 16; i++) {
                    balls[i][0] = GameSync.ballData[i * 3];
                    balls[i][1] = GameSync.ballData[i * 3 + 1];
                    balls[i][21] = GameSync.ballData[i * 3 + 2];
                    // Height and speed are cleared so the shot starts from rest.
                    balls[i][2] = balls[i][3] = balls[i][4] = 0;
                }
                power = v[1];
                sideSpin = v[2];
                topSpin = v[3];
                swerve = v[4];
                jump = v[5];
                aimAngle = v[6] & 2047;
                playerColours[0] = v[7];
                playerColours[1] = v[8];
                freeShot = v[9];
                freeShotCount = v[10];
                gameBreak = v[12];
                breakShot = v[13];
                pushout = v[14];
                remoteShot = false;
                startGame(true);
                return;
            }
        }
        if (GameSync.state == 0 && GameSync.deadline < GameCanvas.elapsedMillis()) {
            GameSync.setMode(11);
        }
    }

    /** Queues a badge (online) that the player does not have yet; it is shown and claimed later. */
    private static void award(int badge) {
        // A negative badge means none, so conditional callers pass -1.
        if (badge < 0 || GameLogic.unlockedFlags[GameLogic.spriteMap[badge]]) {
            return;
        }
        for (int i = 0; i < GameLogic.repeatCount; i++) {
            if (GameLogic.stageOrder[i] == badge) {
                return;
            }
        }
        GameLogic.stageOrder[GameLogic.repeatCount++] = badge;
        GameLogic.unlockedFlags[GameLogic.spriteMap[badge]] = true;
    }

    /** The key-state bit of a raw key code, as SoundManager maps it. */
    private static int bit(int code) {
        switch (code) {
            case -1: case 50: return 4;
            case -2: case 56: return 8;
            case -3: case 52: return 1;
            case -4: case 54: return 2;
            case -5: case 53: return 16;
            case -6: return 64;
            case -7: return 32;
            case 55: return 2048;
            case 57: return 4096;
            default: return 0;
        }
    }

    private static void moveCueBall(int held) {
        int step = 2 << 16;
        int x = balls[0][0] + ((held & 2) != 0 ? step : (held & 1) != 0 ? -step : 0);
        int y = balls[0][1] + ((held & 4) != 0 ? step : (held & 8) != 0 ? -step : 0);
        dragX = (held & 3) != 0 ? 1 : 0;
        x = Math.max(-94 << 16, Math.min(94 << 16, x));
        // A cue ball in hand in the kitchen stays at or behind y -100.
        y = Math.max(-194 << 16, Math.min((inKitchen ? -100 : 194) << 16, y));
        if (inKitchen && gameMode == 0) {
            // UK rules: inside the D, radius 50 around the middle of the baulk line
            long dx = x, dy = y + (100 << 16);
            int d = MathTables.sqrt((int) ((dx * dx + dy * dy) >> 32)) ;
            if (d > 50) {
                x = (int) (dx * 50 / d);
                y = (int) (dy * 50 / d) - (100 << 16);
            }
        }
        if (x != balls[0][0] || y != balls[0][1]) {
            balls[0][0] = x;
            balls[0][1] = y;
            traceAim();
        }
    }

    private static boolean cueBallFits() {
        for (int i = 1; i < 16; i++) {
            if (balls[i][21] != 0 && distance(0, i) < D) {
                return false;
            }
        }
        return true;
    }

    private static void aim(int held) {
        if ((held & 3) != 0) {
            // Turning speeds up by one step a frame while held, from 3 to 16 of the 2048 units of
            // a turn. Up and down turn by 1.
            aimStep = Math.min(16, aimStep + 1);
            aimAngle += (held & 1) != 0 ? aimStep : -aimStep;
            dragX = 1;
        } else {
            aimStep = 3;
            if ((held & 12) != 0) {
                aimAngle += (held & 4) != 0 ? -1 : 1;
            }
        }
        aimAngle &= 2047;
        if ((held & 15) != 0) {
            traceAim();
        }
    }

    private static void spin(int held) {
        if ((held & 3) != 0) {
            sideSpin += (held & 2) != 0 ? 2 : -2;
            dragX = (held & 2) != 0 ? 1 : -1;
        }
        if ((held & 12) != 0) {
            topSpin += (held & 4) != 0 ? 2 : -2;
            dragY = 1;
        }
        // The spin stays within a circle of 34: (30, 30) gives d 42 and becomes (24, 24).
        int d = MathTables.sqrt(sideSpin * sideSpin + topSpin * topSpin);
        if (d > 34) {
            sideSpin = sideSpin * 34 / d;
            topSpin = topSpin * 34 / d;
        }
    }

    /** Up and down held change the power, 0..42. */
    private static void setPower(int held) {
        if ((held & 4) != 0) {
            power = MathTables.clampTo42(power + 1);
        } else if ((held & 8) != 0) {
            power = MathTables.clampNonNegative(power - 1);
        }
        dragY = (held & 12) != 0 ? 1 : 0;
    }

    /** Fire on the power screen: a push-out may be declared first; then the shot is played. */
    private static void shoot() {
        startGameState = gameState;
        jump = tabIndex == 1 ? tabPage + 1 : 0;
        swerve = tabIndex == 2 ? tabPage + 1 : 0;
        gameBreak = breakShot == 1 ? 1 : 0;
        if (menuMode == 5) {
            // GameSync sends the shot, then plays it here (startGame) or asks for a push-out (40)
            gameState = 34;
            pushout = 0;
            GameSync.setMode(12);
        } else if (gameMode == 4 && breakShot == -1) {
            setStage(40);
        } else {
            pushout = 0;
            startGame(false);
        }
    }

    /** Plays the shot that is set up (sent: it has also gone to the server). */
    public static void startGame(boolean sent) {
        gameState = 7;
        strokeTimer = 6;
    }

    /** The cue hits the ball: speed along the aim, spin, jump; the shot's record starts. */
    private static void strike() {
        // shooter keeps the side of this stroke for endOfShot and for the online hand-over.
        shooter = opponentType;
        int[] c = balls[0];
        // The speed is (-sin, cos) of aimAngle times power; 512 is a quarter of the 2048-unit
        // circle.
        c[3] = -MathTables.sinTable[aimAngle] * power;
        c[4] = MathTables.sinTable[(aimAngle + 512) & 2047] * power;
        // Top spin waits in c[5] until the first contact, where collide adds it along the line of
        // centres.
        c[5] = topSpin * power * 964;
        c[6] = sideSpin;
        c[7] = jump * (5 << 14);
        c[8] = swerve;
        SoundManager.playTrack(breakShot == 1 ? 4 : 5, 1);
        firstHit = -1;
        potStart = potCount;
        replayLength = 0;
        // The lowest ball and the state of the shooter's group are judged as the table stood at
        // the stroke, not as it ends.
        lowestAtShot = lowestBall();
        groupDone = playerColours[shooter] >= 0 && cleared(playerColours[shooter]);
        resultStats[shooter * 6]++;
    }

    // ---------------------------------------------------------------- physics

    // lengths in 1/64 units keep the squares within MathTables.sqrt's int range
    private static int distance(int i, int j) {
        int dx = balls[j][0] - balls[i][0] >> 10, dy = balls[j][1] - balls[i][1] >> 10;
        return MathTables.sqrt(dx * dx + dy * dy) << 10;
    }

    private static int speed(int[] b) {
        int vx = b[3] >> 10, vy = b[4] >> 10;
        return b[3] == 0 && b[4] == 0 ? 0 : MathTables.sqrt(vx * vx + vy * vy) << 10;
    }

    /** One frame of ball motion; returns false when every ball has stopped. */
    static boolean simulate() {
        int fastest = 0;
        for (int i = 0; i < 16; i++) {
            if (balls[i][21] != 0) {
                fastest = Math.max(fastest, speed(balls[i]));
            }
        }
        boolean airborne = balls[0][2] > 0 || balls[0][7] > 0;
        if (fastest == 0 && !airborne) {
            return false;
        }
        // Substeps of at most 3 units, half a radius, so no ball can pass through another within
        // one: a speed of 10 units a frame gives 4 substeps of 2.5.
        int steps = 1 + fastest / (3 << 16);
        for (int s = 0; s < steps; s++) {
            for (int i = 0; i < 16; i++) {
                int[] b = balls[i];
                if (b[21] != 0 && (b[3] != 0 || b[4] != 0)) {
                    b[0] += b[3] / steps;
                    b[1] += b[4] / steps;
                    cushion(i);
                }
            }
            for (int i = 0; i < 16; i++) {
                for (int j = i + 1; j < 16; j++) {
                    // A cue ball more than 8 units up passes over the other balls.
                    if (balls[i][21] != 0 && balls[j][21] != 0 && (i != 0 || balls[0][2] < 8 << 16)) {
                        collide(i, j, steps);
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            friction(balls[i]);
        }
        // the cue ball's flight on a jump shot, and its curve on a swerve shot
        int[] c = balls[0];
        if (c[2] > 0 || c[7] > 0) {
            c[2] += c[7];
            // Gravity takes 1 << 14 a frame. On landing a third of the downward speed comes back,
            // and less than 1 << 14 ends the bounce.
            c[7] -= 1 << 14;
            if (c[2] <= 0) {
                c[2] = 0;
                c[7] = -c[7] / 3 < 1 << 14 ? 0 : -c[7] / 3;
            }
        }
        // Swerve bends only before the first contact and only with side spin: each frame the speed
        // turns by bend / v of its perpendicular.
        if (c[8] != 0 && firstHit < 0 && c[6] != 0) {
            int v = speed(c);
            if (v > 0) {
                int bend = c[8] * c[6] * 160;
                c[3] += (int) (-(long) c[4] * bend / v);
                c[4] += (int) ((long) c[3] * bend / v);
            }
        }
        return true;
    }

    private static void friction(int[] b) {
        if (b[21] == 0) {
            b[3] = b[4] = 0;
            return;
        }
        // Friction takes 1/64 of the speed plus a fixed 16384 (a quarter unit) a frame; a ball at
        // or below that stops.
        b[3] -= b[3] >> 6;
        b[4] -= b[4] >> 6;
        int v = speed(b);
        if (v <= 16384) {
            b[3] = b[4] = 0;
        } else {
            b[3] -= (int) ((long) b[3] * 16384 / v);
            b[4] -= (int) ((long) b[4] * 16384 / v);
        }
    }

    /** Cushions reflect the ball; crossing the cushion line at a pocket mouth pots it. */
    private static void cushion(int i) {
        int[] b = balls[i];
        int x = b[0] >> 16, y = b[1] >> 16;
        boolean pocket = false;
        // 94 is the side cushion line for a ball centre (100 minus the radius). |y| under 12 is a
        // middle pocket mouth, over 186 a corner.
        if (Math.abs(b[0]) > 94 << 16) {
            if (Math.abs(y) < 12 || Math.abs(y) > 186) {
                pocket = true;
            } else {
                // The ball is mirrored about the cushion line, so x 96 comes back to 92, and its
                // speed is cut to three quarters.
                b[0] = (b[0] > 0 ? 188 << 16 : -188 << 16) - b[0];
                b[3] = -b[3] * 3 / 4;
                rail(b, 4);
            }
        }
        if (!pocket && Math.abs(b[1]) > 194 << 16) {
            // At an end cushion, |x| over 86 is a corner mouth.
            if (Math.abs(x) > 86) {
                pocket = true;
            } else {
                b[1] = (b[1] > 0 ? 388 << 16 : -388 << 16) - b[1];
                b[4] = -b[4] * 3 / 4;
                rail(b, 3);
            }
        }
        if (pocket) {
            b[21] = 0;
            b[3] = b[4] = b[2] = b[7] = 0;
            // orderPotted is a ring of 16, so potted() can find only the last 16 pots since
            // potStart.
            orderPotted[potCount++ & 15] = i;
            SoundManager.playTrack(7, 1);
            SoundManager.vibrate();
        }
    }

    /** A cushion hit; side spin on the cue ball adds speed along the cushion (index 3 x, 4 y). */
    private static void rail(int[] b, int along) {
        if (b == balls[0] && b[6] != 0) {
            // The spin adds once, in proportion to the speed, and is then used up.
            b[along] += (int) ((long) speed(b) * b[6] / 110);
            b[6] = 0;
        }
        SoundManager.playTrack(2, 1);
    }

    /**
     * Equal masses: the balls are taken back to the moment of contact within this step, the speeds
     * along the line of centres are exchanged (restitution 0.95), and the step is finished. Lengths
     * and speeds are 16.16 fixed point; t and the unit vector of the line of centres are 16.16 too.
     */
    private static void collide(int i, int j, int steps) {
        int[] a = balls[i];
        int[] b = balls[j];
        long px = b[0] - a[0];
        long py = b[1] - a[1];
        long dd = px * px + py * py;
        long dmin = (long) D * D;
        if (dd >= dmin) {
            return;
        }
        // the part t of the step since contact solves |p - w t| = D, w the relative motion of a step;
        // in 1/64 units the products stay within a long
        long wx = (long) (b[3] - a[3]) / steps >> 10;
        long wy = (long) (b[4] - a[4]) / steps >> 10;
        long w2 = wx * wx + wy * wy;
        long q = (px >> 10) * wx + (py >> 10) * wy;
        long t = 0;
        if (w2 > 0) {
            // This takes the larger root. dmin - dd has 32 fraction bits, and >> 20 brings it to
            // the 12 bits of 1/64 units squared, like q and w2. The << 16 makes t 16.16, held to
            // one whole step.
            t = (q + root(q * q + w2 * (dmin - dd >> 20)) << 16) / w2;
            t = Math.min(1 << 16, Math.max(0, t));
        }
        long ax = a[0] - ((long) a[3] * t / steps >> 16);
        long ay = a[1] - ((long) a[4] * t / steps >> 16);
        long bx = b[0] - ((long) b[3] * t / steps >> 16);
        long by = b[1] - ((long) b[4] * t / steps >> 16);
        long len = root((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
        long nx = 1 << 16;
        long ny = 0;
        if (len != 0) {
            nx = (bx - ax << 16) / len;
            ny = (by - ay << 16) / len;
        }
        long rel = (a[3] - b[3]) * nx + (a[4] - b[4]) * ny >> 16;
        // Only balls closing on each other exchange speed; separating ones are only kept apart.
        if (rel > 0) {
            // With equal masses the exchange is (1 + e) / 2 of the closing speed: (1 + 0.95) / 2 =
            // 39/40.
            long imp = rel * 39 / 40;
            a[3] -= (int) (imp * nx >> 16);
            a[4] -= (int) (imp * ny >> 16);
            b[3] += (int) (imp * nx >> 16);
            b[4] += (int) (imp * ny >> 16);
            if (i == 0 && firstHit < 0) {
                firstHit = j;
                // follow or draw: the top spin drives the cue ball on along the line of centres
                a[3] += (int) (a[5] * nx >> 16);
                a[4] += (int) (a[5] * ny >> 16);
                a[5] = 0;
            }
            SoundManager.playTrack(rel > 3 << 16 ? 1 : 3, 1);
        }
        // finish the step with the new speeds, never closer than touching
        ax += (long) a[3] * t / steps >> 16;
        ay += (long) a[4] * t / steps >> 16;
        bx += (long) b[3] * t / steps >> 16;
        by += (long) b[4] * t / steps >> 16;
        long gap = root((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
        if (gap < D) {
            // Each ball moves half the overlap plus one, so they end at least D apart.
            long push = (D - gap) / 2 + 1;
            ax -= nx * push >> 16;
            ay -= ny * push >> 16;
            bx += nx * push >> 16;
            by += ny * push >> 16;
        }
        a[0] = (int) ax;
        a[1] = (int) ay;
        b[0] = (int) bx;
        b[1] = (int) by;
    }

    /** The square root of a long, by MathTables.sqrt on the value shifted into the int range. */
    private static long root(long v) {
        if (v <= 0) {
            return 0;
        }
        int shift = 0;
        // The shift goes in even amounts so the root can shift back by half.
        while (v >> shift > Integer.MAX_VALUE) {
            shift += 2;
        }
        return (long) MathTables.sqrt((int) (v >> shift)) << (shift >> 1);
    }

    /** Keeps the positions of this frame for the replay. */
    private static void record() {
        if (edgeBallData != null && replayLength < REPLAY_FRAMES) {
            int o = replayLength++ * 48;
            for (int i = 0; i < 16; i++) {
                // A height of -655360 (-10 << 16) marks a ball off the table in the record.
                edgeBallData[o + i * 3] = balls[i][21] != 0 ? balls[i][2] : -655360;
                edgeBallData[o + i * 3 + 1] = balls[i][0];
                edgeBallData[o + i * 3 + 2] = balls[i][1];
            }
        }
    }

    private static void startReplay(int back) {
        replayReturn = back;
        edgeBallOffset = 0;
        overrideCamera = cameraMode == 17 ? 17 : 16;
        // With nothing recorded, play returns at once; back -1, the game's end, is left to
        // endGame.
        if (replayLength == 0 && back >= 0) {
            setStage(back);
        }
    }

    // ---------------------------------------------------------------- aim line

    /** Traces the aim: cushion bounces, the ghost ball and where both balls go after contact. */
    static void traceAim() {
        long px = balls[0][0], py = balls[0][1];
        long dx = -MathTables.sinTable[aimAngle & 2047], dy = MathTables.sinTable[(aimAngle + 512) & 2047];
        int n = 0;
        aimPath[n][0] = (int) px;
        aimPath[n][1] = (int) py;
        aimPath[n++][2] = 0;
        // At most three cushions are traced before the line stops.
        for (int bounce = 0; bounce < 3; bounce++) {
            // nearest ball along the line
            long best = Long.MAX_VALUE;
            int hitBall = -1;
            for (int j = 1; j < 16; j++) {
                if (balls[j][21] == 0) {
                    continue;
                }
                long cx = balls[j][0] - px, cy = balls[j][1] - py;
                // proj is the distance along the aim and perp the distance from the line; a centre
                // closer than D to the line is hit.
                long proj = (cx * dx + cy * dy) >> 16;
                long perp = Math.abs(cx * dy - cy * dx) >> 16;
                if (proj > 0 && perp < D) {
                    // This finds the ghost ball. D squared has 32 fraction bits; after >> 16 the
                    // root has 8, and << 8 brings it back to 16.16.
                    long t = proj - ((long) MathTables.sqrt((int) ((((long) D * D) - perp * perp) >> 16)) << 8);
                    if (t < best) {
                        best = t;
                        hitBall = j;
                    }
                }
            }
            // the cushion line the ball reaches first
            long tx = dx == 0 ? Long.MAX_VALUE : (((dx > 0 ? 94L : -94L) << 16) - px << 16) / dx;
            long ty = dy == 0 ? Long.MAX_VALUE : (((dy > 0 ? 194L : -194L) << 16) - py << 16) / dy;
            long tc = Math.min(tx, ty);
            if (hitBall >= 0 && best <= tc) {
                long gx = px + (dx * best >> 16), gy = py + (dy * best >> 16);
                // Ghost and object ball are D apart, so this is the unit line of centres. The cue
                // ball leaves along the aim minus that part (ux, uy) and the object ball along the
                // line; both are drawn 40 units long.
                long nx = ((balls[hitBall][0] - gx) << 16) / D, ny = ((balls[hitBall][1] - gy) << 16) / D;
                long dot = (dx * nx + dy * ny) >> 16;
                long ux = dx - (nx * dot >> 16), uy = dy - (ny * dot >> 16);
                setPath(n++, gx, gy, 0xE0000000);
                setPath(n++, gx + ux * 40, gy + uy * 40, 0);
                setPath(n++, balls[hitBall][0], balls[hitBall][1], 0);
                setPath(n++, balls[hitBall][0] + nx * 40, balls[hitBall][1] + ny * 40, 0);
                aimPathLength = n;
                return;
            }
            px += dx * tc >> 16;
            py += dy * tc >> 16;
            if (tx < ty) {
                dx = -dx;
            } else {
                dy = -dy;
            }
            setPath(n++, px, py, bounce == 2 ? 0xD0000000 : 0x10000000);
        }
        aimPathLength = n;
    }

    private static void setPath(int s, long x, long y, int flags) {
        aimPath[s][0] = (int) x;
        aimPath[s][1] = (int) y;
        aimPath[s][2] = flags;
    }

    // ---------------------------------------------------------------- rules

    /** 0 or 1 for the two groups of 8-ball (1-7, 9-15), 2 for the 8. */
    private static int group(int n) {
        return n < 8 ? 0 : n > 8 ? 1 : 2;
    }

    private static boolean cleared(int g) {
        for (int i = 1; i < 16; i++) {
            if (balls[i][21] != 0 && group(i) == g) {
                return false;
            }
        }
        return true;
    }

    private static int lowestBall() {
        for (int i = 1; i < 16; i++) {
            if (balls[i][21] != 0) {
                return i;
            }
        }
        return 0;
    }

    private static boolean potted(int n) {
        for (int k = potStart; k < potCount; k++) {
            if (orderPotted[k & 15] == n) {
                return true;
            }
        }
        return false;
    }

    /** The balls have stopped: fouls, pots, the next visit or the end of the game. */
    static void endOfShot() {
        int me = shooter, other = 1 - me;
        int own = playerColours[me];
        boolean nineBall = gameMode == 2 || gameMode == 4;
        boolean cueIn = potted(0);
        boolean foul = cueIn || firstHit < 0 && pushout == 0;
        boolean ownPot = false;
        int pots = 0;
        if (playType == 1) {
            endOfChallengeShot(foul);
            return;
        }
        if (!foul && pushout == 0) {
            if (nineBall) {
                foul = firstHit != lowestAtShot;
            } else if (freeShot == 0 || gameMode != 0) {
                // On an open table only the 8 hit first is a foul, and not on the break. With a
                // group, that group must be hit first, the 8 counting once the group was cleared
                // at the stroke. freeShot in game type 0 allows any first ball.
                foul = own < 0 ? group(firstHit) == 2 && breakShot != 1 : group(firstHit) != own && !(groupDone && firstHit == 8);
            }
        }
        for (int k = potStart; k < potCount; k++) {
            int n = orderPotted[k & 15];
            if (n == 0) {
                continue;
            }
            pots++;
            // In 9-ball every pot counts; on an open table, any ball but the 8.
            if (nineBall || group(n) == own || own < 0 && group(n) < 2) {
                ownPot = true;
            }
        }
        resultStats[me * 6 + 1] += pots;
        if (menuMode == 5 && sideKind[me] == 0 && pots > 0 && !foul) {
            // badges of online play: a ball on the break, three balls in one visit
            award(breakShot == 1 ? 2 : -1);
            award(runLength + pots >= 3 ? 1 : -1);
        }
        if (cueIn) {
            cueBallBack();
        }
        // the 8 (8-ball) or the 9 (9-ball) decides the game
        if (potted(nineBall ? 9 : 8)) {
            if (breakShot == 1 && !nineBall && !foul) {
                // the 8 on the break: racked again, the same side breaks
                gameState = 20;
                openMenu(24);
                return;
            }
            // A 9 that goes down on a foul or a push-out is spotted again at (0, 100).
            if (nineBall && (foul || pushout != 0)) {
                place(9, 0, 100 << 16);
            } else {
                // An 8 down wins only without a foul and with the shooter's group cleared before
                // the stroke.
                endGame(foul || !nineBall && !groupDone ? other : me);
                return;
            }
        }
        if (!foul && own < 0 && ownPot && breakShot != 1 && !nineBall) {
            // an open table is decided by the first ball of a group that went down
            for (int k = potStart; k < potCount; k++) {
                int g = group(orderPotted[k & 15]);
                if (g < 2) {
                    playerColours[me] = g;
                    playerColours[other] = 1 - g;
                    break;
                }
            }
        }
        if (foul) {
            fouls[me]++;
            resultStats[me * 6 + 2]++;
        }
        runLength = ownPot && !foul ? runLength + pots : 0;
        resultStats[me * 6 + 3] = Math.max(resultStats[me * 6 + 3], runLength);
        if (ownPot && !foul) {
            resultStats[me * 6 + 4]++;
        }
        // resultStats[me * 6] was counted at the stroke, so the divisor is at least 1.
        resultStats[me * 6 + 5] = resultStats[me * 6 + 4] * 100 / resultStats[me * 6];
        boolean wasBreak = breakShot == 1;
        // -1 marks the shot after the break, where game type 4 allows a push-out.
        breakShot = wasBreak ? -1 : 0;
        if (foul) {
            freeShot = 0;
            nextVisit(other, true);
        } else if (pushout != 0) {
            // after a push-out the other side chooses who plays on
            pushout = 0;
            ballInHand = false;
            opponentType = other;
            if (sideKind[other] == 1) {
                answerPrompt(true);
            } else {
                openMenu(15);
            }
        } else if (ownPot) {
            freeShot = 0;
            nextVisit(me, false);
        } else if (gameMode == 0 && freeShotCount > 1) {
            // UK rules: the second visit after a foul
            freeShotCount = 0;
            freeShot = 0;
            nextVisit(me, false);
        } else {
            freeShotCount = 0;
            freeShot = 0;
            nextVisit(other, false);
        }
    }

    /** Hands the table to a side; after a foul the rules of the game type apply. */
    private static void nextVisit(int side, boolean afterFoul) {
        opponentType = side;
        ballInHand = afterFoul;
        inKitchen = false;
        if (afterFoul && gameMode == 0) {
            // UK rules: two visits; the cue ball is played from the D only when it went down
            freeShot = 1;
            freeShotCount = 2;
            ballInHand = !cueBallOnTable();
            inKitchen = ballInHand;
            if (!ballInHand && sideKind[side] == 0 && menuMode != 5) {
                // (online the choice could not reach the other phone: play goes on from here)
                openMenu(14);
                return;
            }
        }
        // Otherwise a foul handing the table to this phone's player shows screen 19, and state 26
        // runs when it is left.
        if (afterFoul && sideKind[side] == 0 && gameMode != 0) {
            gameState = 26;
            openMenu(19);
            return;
        }
        setStage(26);
    }

    private static boolean cueBallOnTable() {
        return balls[0][21] != 0 && !potted(0);
    }

    /** In the UK foul dialog: 0 play from here, 1 take the cue ball in the D, 2 the offender plays again. */
    public static void selectItem(int item) {
        if (item == 1) {
            ballInHand = inKitchen = true;
        } else if (item == 2) {
            opponentType = 1 - opponentType;
            freeShot = freeShotCount = 0;
        }
        GameCanvas.setScreenMode(6);
        setStage(26);
    }

    /** Push-out dialog (9-ball, the shot after the break): 1 declares the shot a push-out. */
    public static void setChoice(int choice) {
        pushout = choice;
        breakShot = 0;
        GameCanvas.setScreenMode(6);
        startGame(false);
    }

    /** After a push-out: true, the side asked plays on from here; false, the shot goes back. */
    public static void answerPrompt(boolean yes) {
        if (!yes) {
            opponentType = 1 - opponentType;
        }
        GameCanvas.setScreenMode(6);
        setStage(26);
    }

    /** Concede dialog of the pause menu: true gives the game to the other side. */
    public static void answerQuestion(boolean yes) {
        if (yes) {
            // the game-over screens start with the loser's message (38)
            messageScreen = 38;
            endGame(1);
        } else {
            GameCanvas.setScreenMode(6);
            setStage(nextStage);
        }
    }

    // ---------------------------------------------------------------- challenges

    /** A potted cue ball comes back to the baulk end, to be placed again. */
    private static void cueBallBack() {
        balls[0][21] = 1;
        balls[0][0] = 0;
        balls[0][1] = -150 << 16;
    }

    /** A challenge: pot every ball within the shots allowed, the 8 last, without a foul. */
    private static void endOfChallengeShot(boolean foul) {
        statValue++;
        // The 8 down while other balls remain ends the challenge.
        boolean eightEarly = potted(8) && !cleared8Rest();
        if (potted(0)) {
            cueBallBack();
        }
        if (foul || eightEarly) {
            endGame(1);
        } else if (lowestBall() == 0) {
            endGame(0);
        } else if (statValue >= itemFlags[1]) {
            endGame(1);
        } else {
            ballInHand = false;
            setStage(26);
        }
    }

    private static boolean cleared8Rest() {
        for (int i = 1; i < 16; i++) {
            if (i != 8 && balls[i][21] != 0) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- end of the game

    /** The game is over: results, progress, and the result screens of the in-game menu. */
    static void endGame(int winner) {
        // The replay runs in state 12, so the call at its end finishes the game instead of
        // replaying again.
        if (gameState == 9 && replayLength > 0) {
            // the deciding shot is shown again first
            pendingWinner = winner;
            startReplay(-1);
            gameState = 12;
            return;
        }
        winnerSide = winner;
        // the result texts name the side of opponentType
        opponentType = winner;
        gameOver = true;
        resultCode = winner == 0 ? 2 : 1;
        // resultStats[7] is side 1's potted count.
        perfectFlag = winner == 0 && fouls[0] == 0 && resultStats[7] == 0;
        rewardId = -1;
        System.arraycopy(resultStats, 0, stats, 0, 12);
        if (menuMode == 5) {
            result = winner == 0 ? 1 : 0;
            award(winner == 0 ? 0 : -1);
        }
        int level = GameLogic.selectedLevel;
        if (menuMode == 0 && playType == 0) {
            levelRatings[level]++;
            if (winner == 0) {
                // Rank 0 is a perfect game. Otherwise it is 1 plus own fouls plus a quarter of the
                // opponent's pots, at most 4: one foul and 5 opponent pots give 3.
                int rank = perfectFlag ? 0 : Math.min(4, 1 + fouls[0] + resultStats[7] / 4);
                // The best rank is kept; a worse win does not replace it.
                if (levelStatus[level] < 2 || levelStatus[level] > 2 + rank) {
                    levelStatus[level] = 2 + rank;
                }
                // A win of rank 0 or 1 on levels 0-15 opens challenge level + 4, within
                // bonusStatus 4..19.
                if (level < 16 && rank < 2 && bonusStatus[level + 4] == 0) {
                    rewardId = level + 4;
                    bonusStatus[rewardId] = 1;
                }
            }
            GameLogic.saveSettings();
        } else if (playType == 1 && winner == 0) {
            bonusStatus[bonusLevel] = 2;
            if (menuMode == 0 && levelStatus[level] < 2) {
                levelStatus[level] = 2;
            }
            GameLogic.saveSettings();
        }
        setStage(39);
        nextStage = 39;
        openMenu(1);
        int screen;
        if (messageScreen == 38) {
            screen = 38;
        } else if (menuMode == 0 && playType == 0 || playType == 1) {
            screen = rewardId >= 0 ? 36 : winner == 0 ? 26 : 27;
        } else if (menuMode == 5) {
            // badges earned are shown and claimed first (menu03 exit 24, GameSync mode 8)
            returnState = 39;
            screen = GameLogic.repeatCount > 0 ? 34 : 17;
            // the result is sent after openMenu(1), which stops GameSync
            GameSync.setMode(14);
        } else {
            screen = gameMode == 0 ? 11 : gameMode == 1 ? 12 : 16;
        }
        GameLogic.changeScreen(screen, true);
    }

    // ---------------------------------------------------------------- the computer

    /** The computer's visit: it places the cue ball, turns the cue to its shot, sets power, shoots. */
    private static void computerTurn() {
        aiTimer++;
        if (gameState == 11 && aiTimer > 15) {
            placeCueBall();
            ballInHand = false;
            SoundManager.playTrack(6, 1);
            gameState = 3;
            aiTimer = 0;
            aiTarget = -1;
        } else if (gameState == 3 && aiTimer > 10) {
            if (aiTarget < 0) {
                aiTarget = chooseShot(balls[0][0], balls[0][1], true) & 2047;
            }
            // diff is the shortest turn, -1024..1023. The cue turns at most 24 a frame, and power
            // is set once it points at the target.
            int diff = ((aiTarget - aimAngle + 3072) & 2047) - 1024;
            aimAngle += Math.max(-24, Math.min(24, diff));
            aimAngle &= 2047;
            traceAim();
            if (diff == 0) {
                power = aiPower;
                gameState = 5;
                aiTimer = 0;
            }
        } else if (gameState == 5 && aiTimer > 12) {
            shoot();
        }
    }

    private static int aiPower;
    private static int aiScore;

    /** Tries spots in the legal area and keeps the one with the best shot. */
    private static void placeCueBall() {
        int bestX = 0, bestY = -150 << 16, best = -1;
        for (int x = -80; x <= 80; x += 20) {
            // Spots are tried every 20 units: in the kitchen up to y -110, and for game type 0
            // within the D (50 squared is 2500).
            for (int y = -180; y <= (inKitchen ? -110 : 180); y += 20) {
                balls[0][0] = x << 16;
                balls[0][1] = y << 16;
                if (inKitchen && gameMode == 0 && x * x + (y + 100) * (y + 100) > 2500 || !cueBallFits()) {
                    continue;
                }
                chooseShot(balls[0][0], balls[0][1], false);
                if (aiScore > best) {
                    best = aiScore;
                    bestX = x << 16;
                    bestY = y << 16;
                }
            }
        }
        // The last spot tried is replaced by the best one; with no scoring spot it is (0, -150).
        balls[0][0] = bestX;
        balls[0][1] = bestY;
        traceAim();
    }

    /** The legal balls for the side to play. */
    private static boolean legalTarget(int n) {
        if (gameMode == 2 || gameMode == 4) {
            return n == lowestBall();
        }
        if (playType == 1) {
            return n != 8 || cleared8Rest();
        }
        int own = playerColours[opponentType];
        if (own < 0) {
            return group(n) < 2;
        }
        return cleared(own) ? n == 8 : group(n) == own;
    }

    /** True when no ball but the two named lies within a ball's width of the segment. */
    private static boolean clear(long ax, long ay, long bx, long by, int skip1, int skip2) {
        long sx = bx - ax >> 16, sy = by - ay >> 16, len2 = sx * sx + sy * sy;
        for (int j = 0; j < 16; j++) {
            if (j == skip1 || j == skip2 || balls[j][21] == 0) {
                continue;
            }
            long cx = balls[j][0] - ax >> 16, cy = balls[j][1] - ay >> 16;
            long t = cx * sx + cy * sy;
            long cross = cx * sy - cy * sx;
            // t between 0 and len2 puts the ball beside the segment, and cross squared under 144
            // len2 puts it within 12 units, one ball width.
            if (t > 0 && t < len2 && cross * cross < 144 * len2) {
                return false;
            }
        }
        return true;
    }

    /**
     * The best pot from the cue ball at (cx, cy): ghost ball G = ball - 2R along the pocket line,
     * scored by the cut and the distances. Returns the aim angle (with the player's error when
     * aiming for real) and sets aiPower and aiScore.
     */
    private static int chooseShot(int cx, int cy, boolean forReal) {
        aiScore = 0;
        int angle = aimAngle, near = Integer.MAX_VALUE;
        aiPower = 20;
        for (int j = 1; j < 16; j++) {
            if (balls[j][21] == 0 || !legalTarget(j)) {
                continue;
            }
            int d0 = distance(0, j);
            if (d0 < near && clear(cx, cy, balls[j][0], balls[j][1], 0, j)) {
                near = d0;
                angle = angleTo(balls[j][0] - cx, balls[j][1] - cy);
                aiPower = Math.min(42, 10 + (d0 >> 16) / 12);
            }
            for (int p = 0; p < 6; p++) {
                long px = (long) POCKETS[p][0] << 16, py = (long) POCKETS[p][1] << 16;
                long ux = px - balls[j][0], uy = py - balls[j][1];
                // After >> 8 the squares have 16 fraction bits, >> 16 leaves units squared, the
                // root gives units, and << 16 returns 16.16.
                long len = MathTables.sqrt((int) ((ux >> 8) * (ux >> 8) + (uy >> 8) * (uy >> 8) >> 16)) << 16;
                if (len < 1 << 16) {
                    continue;
                }
                long gx = balls[j][0] - ux * D / len, gy = balls[j][1] - uy * D / len;
                long ax = gx - cx, ay = gy - cy;
                long dist = MathTables.sqrt((int) ((ax >> 8) * (ax >> 8) + (ay >> 8) * (ay >> 8) >> 16)) << 16;
                if (dist < 1 << 16) {
                    continue;
                }
                // cos has 16 fraction bits, so 9000 is about 0.137, allowing cuts up to about 82
                // degrees.
                long cos = ((ax >> 8) * (ux >> 8) + (ay >> 8) * (uy >> 8)) / ((dist >> 8) * (len >> 8) >> 16);
                if (cos < 9000 || !clear(cx, cy, gx, gy, 0, j) || !clear(balls[j][0], balls[j][1], px, py, 0, j)) {
                    continue;
                }
                // Straighter and shorter shots score higher.
                int score = (int) (cos * 400 / ((dist + len) >> 16));
                if (score > aiScore) {
                    aiScore = score;
                    angle = angleTo((int) ax, (int) ay);
                    aiPower = Math.min(42, 12 + (int) ((dist + len * 2) >> 16) / 14);
                }
            }
        }
        if (forReal) {
            // A setting of 0 or below falls back to 60.
            int accuracy = difficultyParams[2] > 0 ? difficultyParams[2] : 60;
            // The error is a remainder of nextRandom: accuracy 60 gives a divisor of 6.
            angle += MathTables.nextRandom() % (1 + (100 - accuracy) / 8);
        }
        return angle;
    }

    /** The aim angle of a direction: (-sin a, cos a) points along (dx, dy). */
    static int angleTo(int dx, int dy) {
        int a = MathTables.atan2Angle(-(dx >> 16), dy >> 16);
        int best = a;
        long bestErr = Long.MAX_VALUE;
        // atan2Angle gives a first estimate. The 33 angles around it are tested against the sine
        // table, keeping the forward one whose cross product with (dx, dy) is smallest.
        for (int t = a - 16; t <= a + 16; t++) {
            long err = Math.abs((long) -MathTables.sinTable[t & 2047] * dy - (long) MathTables.sinTable[(t + 512) & 2047] * dx);
            long along = (long) -MathTables.sinTable[t & 2047] * dx + (long) MathTables.sinTable[(t + 512) & 2047] * dy;
            if (along > 0 && err < bestErr) {
                bestErr = err;
                best = t;
            }
        }
        return best & 2047;
    }
}
