import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameLogic {
    private static final byte[] levelLinks = {0, 0, 15, 1, 2, 2, 0, 3, 1, 1, 0, 4, 5, 4, 1, 6, 3, 5, 2, 7, 4, 3, 2, 8, 9, 7, 3,
            10, 6, 8, 4, 10, 7, 9, 5, 11, 8, 6, 5, 12, 12, 11, 7, 13, 10, 12, 8, 13, 11, 10, 9, 14, 16, 14, 11, 15, 13,
            17, 12, 15, 16, 17, 14, 0, 17, 13, 16, 0, 14, 16, 17, 0};
    private static int selectedOption = -1;
    private static int soundOn = 0;
    private static int vibrationOn = 1;
    public static int repaintFlag = 0;
    public static int screenId = 0;
    private static StringBuffer pathBuffer = null;
    private static StringBuffer nameBuffer = null;
    private static byte[] scriptData = null;
    private static int dataPos = 0;
    private static int scriptPos = 0;
    private static int actionTableOffset = 0;
    private static int spriteStart = 0;
    private static int spriteEnd = 0;
    private static int activeScript = 0;
    private static byte[] spriteBytes = null;
    private static short[] softkeyTexts = new short[2];
    private static ByteStringBuilder tempBuffer = new ByteStringBuilder(16);
    private static ByteStringBuilder currentText;
    private static ByteStringBuilder scratchBuffer;
    private static int sliceOffset;
    private static int sliceLength;
    private static Graphics currentGraphics = null;
    private static Sprite[] sprites = null;
    private static ByteStringBuilder wideBuffer;
    private static short[] textWidths = new short[40];
    private static int textCharPos;
    private static int textWordCount;
    private static short[] lineBreaks = new short[300];
    private static int scrollPos;
    private static int scrollMax;
    private static int scrollStep;
    private static int lastTextKey;
    private static int[] savedVars = new int[256];
    public static int[] gameVars = new int[256];
    private static byte[] varFlags = new byte[256];
    private static int selectionIndex = 0;
    private static int cameraMode = 0;
    private static boolean pendingCall = false;
    private static int callReturnPos = 0;
    private static int returnScreen = 0;
    public static int subState = 0;
    private static int[] scrollRange = new int[10];
    private static int[] coordBuffer = new int[8];
    private static Image loadingImage;
    private static Graphics loadingGraphics;
    private static ByteStringBuilder loadingText;
    private static int headerHeight;
    private static int lastFont;
    private static int lastFontFrame;
    private static int menuMode;
    private static int gameMode;
    private static int levelType;
    public static int difficulty;
    private static int characterType;
    public static int currentLevelId;
    private static int tableIndex;
    private static int bonusLevel;
    public static boolean showIntro;
    public static boolean resultPending;
    private static int[][] difficultyTable = {{2, 1, 20, 10, -5, 0, 0, 10000, 25}, {3, 1, 25, 15, -5, 0, 0, 9000, 25},
            {3, 1, 30, 20, -2, 0, 0, 8000, 50}, {3, 1, 30, 20, -2, 0, 0, 8000, 50}, {4, 1, 40, 25, 1, 0, 0, 7000, 25},
            {4, 1, 50, 28, 1, 0, 0, 6000, 5}, {5, 1, 60, 34, -2, 1, 0, 4000, 37}, {6, 1, 62, 45, -2, 1, 0, 3000, 37},
            {6, 1, 75, 55, -2, 1, 0, 2000, 37}, {7, 2, 84, 67, 0, 1, 0, 1000, 12}, {8, 2, 90, 80, 0, 1, 1, 100, 25},
            {8, 3, 96, 90, 0, 1, 1, 100, 25}, {10, 3, 100, 100, 0, 1, 1, 100, 12}};
    private static final byte[] levelGrid = {3, 0, 2, 1, 4, 1, 1, 2, 3, 2, 5, 2, 0, 3, 2, 3, 4, 3, 6, 3, 1, 4, 3, 4, 5, 4, 2,
            5, 4, 5, 3, 6, 0, 5, 6, 5, 0, 0};
    private static final byte[] bonusGrid = {0, 0, 1, 0, 2, 0, 3, 0, 0, 1, 1, 1, 2, 1, 3, 1, 0, 2, 1, 2, 2, 2, 3, 2, 0, 3, 1,
            3, 2, 3, 3, 3, 0, 4, 1, 4, 2, 4, 3, 4};
    public static Sprite[] photoSprites = new Sprite[80];
    public static Sprite[] portraitSprites = new Sprite[80];
    public static int[] portraitIds = new int[80];
    public static int portraitCount;
    public static int[] loadedIds = new int[40];
    public static int loadedCount;
    public static int loadedExtra;
    public static boolean listDirty;
    public static boolean[] unlockedFlags = new boolean[28];
    public static final int[] spriteMap = {1, 2, 3, 4, 5, 6, 7, 7, 17, 18, 19, 20, 20, 20, 20, 20, 21, 22, 23, 24, 24, 24, 24,
            24, 24, 24, 24, 24, 24, 20, 20, 20, 20, 20, 0, 7, 7, 7, 7, 7, 7, 25, 26, 27, 9, 10, 11, 12, 13, 14, 15, 16,
            8};
    private static final short[] portraitLayout = {6, 516, 772, 1028, 1284, 1540, 1796, -30716, 1, 256, 512, 768, 1024, 1280, 1536,
            1792, 2048, 515, 771, 1027, -31485, 520, 776, 1032, -31480, 5, 2, 7};
    public static int[] stageOrder = new int[53];
    public static int repeatCount;
    public static int repeatIndex;
    private static Sprite loadingBar;
    public static int selectedLevel;
    public static int selectedVariant;
    private static int savedTarget;
    public static int credits;
    public static Sprite faceSprites;
    private static Sprite badgeSprite;
    private static int menuItemCount;
    public static int menuCursor;
    private static int scrollTop;
    private static int visibleRows;
    private static int totalRows;
    public static int[] digits = new int[9];
    private static int digitCursor;
    private static int faceFrame;
    private static int pendingFaceFrame;
    private static int forcedAction = -1;
    public static boolean hasSaveData = false;
    public static boolean returnToHome;
    private static boolean helpShown = false;
    private static int sessionCount = 0;
    private static boolean registered = false;
    public static boolean pendingFirstPick = false;
    public static boolean firstPicked = false;
    public static boolean pendingSecondPick = false;
    public static boolean secondPicked = false;
    public static int[] levelIds = new int[40];
    private static boolean[] levelLocked = new boolean[40];
    private static char[][] levelNamesA = new char[40][20];
    private static int[] levelRanks = new int[40];
    private static boolean[] levelUnlocked = new boolean[40];
    private static int[] levelStars = new int[40];
    private static int savedCount;
    private static int[] levelIdsB = new int[40];
    private static char[][] levelNamesB = new char[40][20];
    private static boolean[] levelFlagB = new boolean[40];
    public static int[] levelTiers = new int[40];
    private static int savedCountB;
    private static int pendingMenuDelay = -1;
    private static int pendingPick = -1;
    private static int pendingDefault = -1;
    public static boolean firstRun = false;
    private static int timerDelay = -1;
    private static int timerTarget = -1;
    private static int pendingExit = -1;
    private static boolean optionsOpen;
    private static int optionCursor;
    private static int optionCount;
    private static int[] optionActions = new int[18];
    private static long lastToggleTime = 0L;
    private static String appVersion;
    public static boolean autoExit = false;
    public static int autoExitDelay = 10;
    private static int holdFrames;
    public static ProductScreen menuScreen;

    static {
        int[] firstPoint = {-1, -1};
        int[] secondPoint = {-1, -1};
    }

    public static void initialize(GameCanvas gameCanvas) {
        pathBuffer = new StringBuffer(32);
        nameBuffer = new StringBuffer(32);
        loadingBar = Sprite.loadSprite("/loading.spr");
        loadingImage = Image.createImage(240, 48);
        loadingGraphics = loadingImage.getGraphics();
        for (int i = 0; i < 256; i++) {
            savedVars[i] = 0;
        }
        if (loadSettings() == 0) {
            firstRun = true;
        }
        initRenderer(selectedOption);
        lastFontFrame = lastFont = -1;
        wideBuffer = new ByteStringBuilder(2048);
        scratchBuffer = new ByteStringBuilder();
        new ByteStringBuilder();
        loadingText = new ByteStringBuilder();
    }

    public static void enterState(int screen, int type, int extra) {
        switch (type) {
            case 0:
                screenId = screen;
                for (int i = 0; i < 256; i++) {
                    gameVars[i] = 0;
                    varFlags[i] = 0;
                }
                pathBuffer.setLength(0);
                pathBuffer.insert(0, "/menu00.bin");
                pathBuffer.setCharAt(5, (char) ((screenId / 10) + 48));
                pathBuffer.setCharAt(6, (char) ((screenId % 10) + 48));
                scriptData = ResourceLoader.loadBytes(pathBuffer.toString());
                switch (screenId) {
                    case 1:
                        Backdrop.setMode(3);
                        break;
                    case 2:
                        Backdrop.setMode(4);
                        break;
                    case 3:
                        Backdrop.setMode(5);
                        break;
                    default:
                        break;
                }
                dataPos = (scriptData[12] & 255) | ((scriptData[13] & 255) << 8);
                sprites = new Sprite[readDataByte()];
                for (int i = 0; i < sprites.length; i++) {
                    readString(pathBuffer);
                    readString(nameBuffer);
                    if (pathBuffer.length() > 0) {
                        if (nameBuffer.length() > 0) {
                            byte[] loadBytes = ResourceLoader.loadBytes(nameBuffer.toString());
                            int entrySize = (loadBytes[4] & 255) | ((loadBytes[5] & 255) << 8);
                            sprites[i] = Sprite.loadFromBytes(pathBuffer.toString(), loadBytes, 8, entrySize / 3, (loadBytes.length - 8) / entrySize);
                            System.gc();
                        } else {
                            sprites[i] = Sprite.loadSprite(pathBuffer.toString());
                        }
                    }
                    readString(pathBuffer);
                }
                System.gc();
                return;
            case 1:
                if (screenId == 1) {
                    spriteEnd = (scriptData[8] & 255) | ((scriptData[9] & 255) << 8);
                    Object[] imageArr = new Object[5];
                    imageArr[0] = sprites[scriptData[spriteEnd] & 255].saveFrame(0);
                    imageArr[1] = imageArr[0];
                    imageArr[2] = imageArr[0];
                    imageArr[3] = imageArr[0];
                    imageArr[4] = sprites[scriptData[spriteEnd + 6] & 255].saveFrame(0);
                    menuScreen.setResources(imageArr);
                    menuScreen.parseData(ResourceLoader.loadBytes("/moregames"));
                }
                spriteBytes = new byte[(((scriptData[8] & 255) | ((scriptData[9] & 255) << 8)) - ((scriptData[6] & 255) | ((scriptData[7] & 255) << 8)))];
                int requestedScreen = extra;
                switch (screenId) {
                    case 1:
                        showIntro = false;
                        resultPending = false;
                        returnToHome = false;
                        appVersion = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                        if (Config.menuMode == 5 && Config.gameState != 44) {
                            requestedScreen = 30;
                            GameSync.setMode(18);
                        }
                        break;
                    case 2:
                        if (firstRun) {
                            requestedScreen = 1;
                            break;
                        }
                        requestedScreen = 0;
                        break;
                    default:
                        break;
                }
                int startScreen = requestedScreen;
                if (requestedScreen <= 0) {
                    startScreen = scriptData[16] & 255;
                }
                if (screenId == 3) {
                    startScreen = 39;
                }
                setScreen(startScreen, false);
                repaintFlag = 10;
                GameCanvas.overlayVisible = true;
                return;
            case 2:
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (screenId == 1) {
                    if (faceSprites == null) {
                        faceSprites = Sprite.loadSprite("/faces.spr");
                    }
                    if (Config.challengeData == null) {
                        Config.challengeData = ResourceLoader.loadIntArray("/chall.chl");
                        return;
                    }
                }
                break;
            case 8:
                if (badgeSprite == null) {
                    badgeSprite = Sprite.loadSprite("/badge.spr");
                }
                if (screenId == 3) {
                    repeatCount = 0;
                    repeatIndex = 0;
                }
                if (screenId == 1) {
                    Config.resetFlag = false;
                }
                break;
            default:
                break;
        }
    }

    public static void releaseResources() {
        if (scriptData != null) {
            switch (screenId) {
                case 1:
                    showLoadingBar();
                    break;
                case 2:
                    showLoadingBar();
                    break;
                case 3:
                    showLoadingBar();
                    break;
                default:
                    break;
            }
            saveSettings();
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
            sprites = null;
        }
        scriptData = null;
        spriteBytes = null;
        System.gc();
    }

    public static void tick(int keyCode, boolean forceRepaint) {
        if (forceRepaint) {
            repaintFlag = 4;
        } else if (holdFrames > 0) {
            holdFrames--;
        }
        if (timerDelay > 0) {
            timerDelay--;
        }
        if (pendingMenuDelay > 0) {
            if (--pendingMenuDelay == 2) {
                pendingPick = -1;
            }
            if (pendingMenuDelay <= 0) {
                setScreen(pendingDefault, false);
            } else {
                repaintFlag = 1;
            }
        } else {
            // keep only the highest-priority key
            if ((keyCode & 0x50) != 0) {
                keyCode = 64;
            }
            if ((keyCode & 0x20) != 0) {
                keyCode = 32;
            }
            if ((keyCode & 4) != 0) {
                keyCode = 4;
            }
            if ((keyCode & 8) != 0) {
                keyCode = 8;
            }
            if ((keyCode & 1) != 0) {
                keyCode = 1;
            }
            if ((keyCode & 2) != 0) {
                keyCode = 2;
            }
            int keys = keyCode;
            keyHandling: {
                if (callReturnPos > 0) {
                    scriptPos = callReturnPos;
                    int exitRequested = 0;
                    int exitCode = 0;
                    int nextScreen = -1;
                    int consumedKeys = 0;
                    int header = scriptData[scriptPos] & 0xff | (scriptData[scriptPos + 1] & 0xff) << 8 | (scriptData[scriptPos + 2] & 0xff) << 16
                            | (scriptData[scriptPos + 3] & 0xff) << 24;
                    scriptPos += 4;
                    int moves = header;
                    int keyHandler = header >>> 24;
                    for (int remaining = readScriptByte(); remaining > 0; remaining -= 2) {
                        int command = readScriptByte();
                        int argument = readScriptByte();
                        int extraArg = 0;
                        if ((command & 0x80) != 0) {
                            int conditionVar = readScriptByte();
                            extraArg = readScriptByte();
                            remaining -= 2;
                            if (gameVars[conditionVar] == 0) {
                                argument = extraArg;
                            }
                        }
                        int op = command & 0xf;
                        int keyBit = command >> 4 & 7;
                        if (op == 7 || op == 9 || op == 8) {
                            extraArg = readScriptByte();
                            remaining--;
                        }
                        if ((keys & 1 << keyBit) != 0) {
                            switch (op) {
                                case 0:
                                    applyVars(true);
                                case 1:
                                    returnScreen = subState;
                                    nextScreen = argument;
                                    break;
                                case 2:
                                    applyVars(true);
                                case 3:
                                    nextScreen = returnScreen;
                                    break;
                                case 4:
                                    gameVars[argument]++;
                                    if (gameVars[argument] >= (varFlags[argument] & 0x3f)) {
                                        if ((varFlags[argument] & 0x80) == 0) {
                                            gameVars[argument] = (varFlags[argument] & 0x3f) - 1;
                                            break;
                                        }
                                        gameVars[argument] -= varFlags[argument] & 0x3f;
                                    }
                                    break;
                                case 5:
                                    gameVars[argument]--;
                                    if (gameVars[argument] < 0) {
                                        if ((varFlags[argument] & 0x80) == 0) {
                                            gameVars[argument] = 0;
                                            break;
                                        }
                                        gameVars[argument] = (varFlags[argument] & 0x3f) - 1;
                                    }
                                    break;
                                case 6:
                                    exitRequested = 1;
                                    exitCode = argument;
                                    applyVars(true);
                                    break;
                                case 7:
                                case 8:
                                case 9:
                                    savedVars[extraArg] = argument;
                                    break;
                                default:
                                    break;
                            }
                            consumedKeys |= 1 << keyBit;
                        }
                    }
                    if (keyHandler != 255) {
                        keys = handleKey(screenId, subState, keys, keyHandler);
                    }
                    keys &= ~consumedKeys;
                    if (nextScreen >= 0) {
                        changeScreen(nextScreen, true);
                    }
                    if (exitRequested != 0) {
                        handleExit(screenId, exitCode);
                        break keyHandling;
                    }
                    if (cameraMode != 0) {
                        // each direction carries a signed 6-bit step in the header
                        if ((keys & 1) != 0) {
                            selectionIndex += moves << 14 >> 26;
                        }
                        if ((keys & 2) != 0) {
                            selectionIndex += moves << 8 >> 26;
                        }
                        if ((keys & 4) != 0) {
                            selectionIndex += moves << 26 >> 26;
                        }
                        if ((keys & 8) != 0) {
                            selectionIndex += moves << 20 >> 26;
                        }
                        if (scrollRange[7] > 0) {
                            int target = scriptData[scrollRange[9] + (selectionIndex << 1)] & 0xff | (scriptData[scrollRange[9] + (selectionIndex << 1) + 1] & 0xff) << 8;
                            while (target < scrollRange[6] && scrollRange[5] > 0) {
                                scrollRange[5]--;
                                scrollRange[6] = scriptData[scrollRange[9] + (scrollRange[5] << 1)] & 0xff | (scriptData[scrollRange[9] + (scrollRange[5] << 1) + 1] & 0xff) << 8;
                            }
                            while (target > scrollRange[6] + scrollRange[8] && scrollRange[5] < scrollRange[7]) {
                                scrollRange[5]++;
                                scrollRange[6] = scriptData[scrollRange[9] + (scrollRange[5] << 1)] & 0xff | (scriptData[scrollRange[9] + (scrollRange[5] << 1) + 1] & 0xff) << 8;
                            }
                        }
                    }
                }
                if (scrollRange[7] < 0) {
                    if ((keys & 4) != 0 && (scrollPos -= scrollStep) < 0) {
                        scrollPos = 0;
                    }
                    if ((keys & 8) != 0 && scrollPos + scrollStep < scrollMax) {
                        scrollPos += scrollStep;
                    }
                }
                updateCounter(keys, 1, 0);
                if (cameraMode == 0) {
                    updateCounter(keys, 4, 5);
                }
                if (scrollRange[7] > 0) {
                    if (scrollRange[5] > 0) {
                        if (gameVars[250] != 1) {
                            repaintFlag++;
                        }
                        gameVars[250] = 1;
                    } else {
                        if (gameVars[250] != 0) {
                            repaintFlag++;
                        }
                        gameVars[250] = 0;
                    }
                    if (scrollRange[5] < scrollRange[7]) {
                        if (gameVars[251] != 1) {
                            repaintFlag++;
                        }
                        gameVars[251] = 1;
                    } else {
                        if (gameVars[251] != 0) {
                            repaintFlag++;
                        }
                        gameVars[251] = 0;
                    }
                } else if (scrollStep != 0) {
                    if (scrollPos > 0) {
                        if (gameVars[250] != 1) {
                            repaintFlag++;
                        }
                        gameVars[250] = 1;
                    } else {
                        if (gameVars[250] != 0) {
                            repaintFlag++;
                        }
                        gameVars[250] = 0;
                    }
                    if (scrollPos + scrollStep < scrollMax) {
                        if (gameVars[251] != 1) {
                            repaintFlag++;
                        }
                        gameVars[251] = 1;
                    } else {
                        if (gameVars[251] != 0) {
                            repaintFlag++;
                        }
                        gameVars[251] = 0;
                    }
                }
            }
            if (keyCode != 0) {
                repaintFlag = 1;
            }
            int menu = screenId;
            int state = subState;
            done: {
                repaint: switch (menu) {
                    case 1:
                        switch (state) {
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                                if (pendingFaceFrame != -1) {
                                    faceFrame = pendingFaceFrame;
                                    pendingFaceFrame = -1;
                                }
                                repaintFlag = 1;
                                break;
                            case 23:
                            case 24:
                            case 27:
                            case 28:
                                if (GameSync.deadline < GameCanvas.elapsedMillis() && GameSync.state == 0 && GameSync.userId > 0) {
                                    GameSync.sendOnline(GameSync.userId);
                                    GameSync.deadline = GameCanvas.elapsedMillis() + 4000;
                                }
                                break;
                            case 26:
                                repaintFlag = 1;
                                if (GameSync.command == 3) {
                                    changeScreen(30, false);
                                    GameSync.setMode(5);
                                    GameSync.command = 3;
                                    Config.resetFlag = true;
                                }
                                break;
                            case 30:
                                repaintFlag = 1;
                                break;
                            case 34:
                                if (GameCanvas.totalFrames % 4 == 0) {
                                    gameVars[1] ^= 1;
                                    break repaint;
                                }
                                break;
                            default:
                                break;
                        }
                        break done;
                    case 3:
                        switch (state) {
                            case 29:
                            case 32:
                            case 35:
                                break;
                            default:
                                break done;
                        }
                        break;
                    default:
                        break done;
                }
                repaintFlag = 1;
            }
            if (autoExit && --autoExitDelay < 0) {
                SoundManager.playTrack(0, 2);
                autoExitDelay = 10;
                autoExit = false;
            }
        }
        GameSync.update();
        MathTables.nextRandom();
    }

    public static void paint(Graphics graphics) {
        currentGraphics = graphics;
        if (repaintFlag > 0) {
            repaintFlag--;
            switch (screenId) {
                case 1:
                    currentGraphics.setClip(0, 0, 240, 304);
                    currentGraphics.setColor(6732731);
                    currentGraphics.fillRect(0, 0, 240, 304);
                    break;
                case 2:
                    currentGraphics.setClip(0, 0, 240, 304);
                    currentGraphics.setColor(6732731);
                    currentGraphics.fillRect(0, 0, 240, 304);
                    break;
                default:
                    break;
            }
            if (activeScript >= 0) {
                dataPos = activeScript;
                int font = readDataByte();
                int fontStyle = readDataByte();
                readDataByte();
                readDataByte();
                readDataByte();
                readDataByte();
                int backgroundId = readDataByte();
                int softkeyLayout = readDataByte();
                readDataByte();
                int skip = readDataByte();
                dataPos = (dataPos += skip) + 2;
                int skip2 = readDataByte();
                dataPos += skip2;
                int skip3 = readDataByte();
                dataPos += skip3;
                copySpriteData();
                runScript(0, 0, 0, 0);
                if (backgroundId != 255) {
                    copySpriteData();
                    int frameOffset;
                    int height = measureHeight(frameOffset = spriteBytes[backgroundId << 1] & 0xff | (spriteBytes[(backgroundId << 1) + 1] & 0xff) << 8);
                    drawFrame(frameOffset, true, 0, 304 - height, 240, height, 0);
                }
                currentGraphics.setClip(0, 0, 240, 304);
                currentText = selectText(softkeyTexts[0], 0);
                drawText((softkeyLayout & 0xf) + 1, 304 - (softkeyLayout >> 4), font, currentText, sliceOffset, sliceLength, fontStyle, 36);
                currentText = selectText(softkeyTexts[1], 0);
                drawText(240 - ((softkeyLayout & 0xf) + 1), 304 - (softkeyLayout >> 4), font, currentText, sliceOffset, sliceLength, fontStyle, 40);
            }
            int menu = screenId;
            int state = subState;
            currentGraphics.setClip(0, 0, 240, 304);
            switch (menu) {
                case 1:
                    switch (state) {
                        case 16:
                        case 18:
                            {
                                int cellWidth;
                                int cellHeight;
                                int originX;
                                int originY;
                                int cellCount;
                                int[] statuses;
                                byte[] grid;
                                if (state == 16) {
                                    cellWidth = 26;
                                    cellHeight = 23;
                                    originX = 29;
                                    originY = 118;
                                    cellCount = 18;
                                    if (!Config.allUnlocked) {
                                        cellCount -= 2;
                                    }
                                    statuses = Config.levelStatus;
                                    grid = levelGrid;
                                } else {
                                    cellWidth = 48;
                                    cellHeight = 30;
                                    originX = 24;
                                    originY = 127;
                                    cellCount = 20;
                                    statuses = Config.bonusStatus;
                                    grid = bonusGrid;
                                }
                                for (int cell = 0; cell < cellCount; cell++) {
                                    int frame = 0;
                                    switch (statuses[cell]) {
                                        case 0:
                                            frame = 5;
                                            break;
                                        case 1:
                                            if (state == 16) {
                                                switch (Config.levelDefs[cell][1]) {
                                                    case 0:
                                                        frame = 3;
                                                        break;
                                                    case 1:
                                                        frame = 6;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            frame = 6;
                                            break;
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                            frame = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    sprites[1].drawFrame(currentGraphics, originX + grid[cell << 1] * cellWidth + (cellWidth >> 1),
                                            originY + grid[(cell << 1) + 1] * cellHeight + (cellHeight >> 1), frame, 0, 20);
                                }
                                int cursor;
                                if (state == 16) {
                                    cursor = selectedLevel;
                                } else {
                                    cursor = selectedVariant;
                                }
                                sprites[0].drawFrame(currentGraphics, originX + grid[cursor << 1] * cellWidth + (cellWidth >> 1),
                                        originY + grid[(cursor << 1) + 1] * cellHeight + (cellHeight >> 1), 15 + (GameCanvas.totalFrames << 5) % 360 / 120, 0,
                                        20);
                                if (state == 18) {
                                    return;
                                }
                                break;
                            }
                        case 23:
                        case 24:
                            if (optionsOpen) {
                                int rowHeight;
                                int titleHeight = rowHeight = sprites[0].frameHeight(13);
                                int panelHeight = titleHeight + 12 + optionCount * (rowHeight + 5);
                                int panelY = 152 - (panelHeight >> 1);
                                Sprite.cellOrder[0] = 0;
                                Sprite.cellOrder[1] = 3;
                                Sprite.cellOrder[2] = 6;
                                Sprite.cellOrder[3] = 1;
                                Sprite.cellOrder[4] = 4;
                                Sprite.cellOrder[5] = 7;
                                Sprite.cellOrder[6] = 2;
                                Sprite.cellOrder[7] = 5;
                                Sprite.cellOrder[8] = 8;
                                sprites[0].drawGrid(currentGraphics, 24, panelY, 192, panelHeight, Sprite.cellOrder);
                                panelY += 6;
                                selectSprite(1, 0);
                                int lineHeight = Backdrop.getLineHeight();
                                currentText = selectText(32, 0);
                                currentGraphics.setClip(0, 0, 240, 304);
                                drawText(120, panelY + (rowHeight - lineHeight >> 1), 1, currentText, sliceOffset, sliceLength, 0, 17);
                                int rowY = panelY + (titleHeight + 5);
                                for (int option = 0; option < optionCount; option++) {
                                    if (optionCursor == option) {
                                        Sprite.cellOrder[0] = 12;
                                        Sprite.cellOrder[1] = 13;
                                        Sprite.cellOrder[2] = 14;
                                    } else {
                                        Sprite.cellOrder[0] = 9;
                                        Sprite.cellOrder[1] = 10;
                                        Sprite.cellOrder[2] = 11;
                                    }
                                    currentGraphics.setClip(0, 0, 240, 304);
                                    sprites[0].drawBar(currentGraphics, 30, rowY, 180, Sprite.cellOrder);
                                    currentGraphics.setClip(0, 0, 240, 304);
                                    currentText = selectText(optionActions[option * 3], optionActions[option * 3 + 1]);
                                    selectSprite(1, 0);
                                    drawText(120, rowY + (rowHeight - Backdrop.getLineHeight() >> 1), 1, currentText, sliceOffset, sliceLength, 0, 17);
                                    rowY += rowHeight + 5;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void drawTextAt(Graphics graphics, int x, int y, int textId, int index, int anchor) {
        currentGraphics = graphics;
        currentText = selectText(textId, index);
        drawText(x, y, 1, currentText, sliceOffset, sliceLength, 0, anchor);
    }

    private static String readString(StringBuffer buffer) {
        char c;
        buffer.setLength(0);
        int length = 0;
        while (true) {
            c = (char) readDataByte();
            if (c == '\u0000') {
                break;
            }
            buffer.insert(length, c);
            length++;
        }
        return buffer.toString();
    }

    private static int readScriptByte() {
        int b = scriptData[scriptPos] & 255;
        scriptPos++;
        return b;
    }

    private static int readDataByte() {
        int b = scriptData[dataPos] & 255;
        dataPos++;
        return b;
    }

    // ids with the high bit set refer to segments of the text built in wideBuffer
    private static ByteStringBuilder selectText(int textId, int index) {
        if ((textId & 0x8000) != 0) {
            int segment = 0;
            sliceOffset = 0;
            for (; segment < index; segment++) {
                sliceOffset += textWidths[segment];
            }
            sliceLength = textWidths[index];
            return wideBuffer;
        }
        Backdrop.loadText(textId + index, scratchBuffer);
        sliceOffset = 0;
        sliceLength = scratchBuffer.getLength();
        return scratchBuffer;
    }

    private static void drawText(int x, int y, int font, ByteStringBuilder text, int offset, int length, int frame, int anchor) {
        Backdrop.setGraphics(currentGraphics);
        selectSprite(font, frame);
        Backdrop.drawRegion(text, offset, length, x, y, anchor);
    }

    public static int getStatValue() {
        return (scriptData[spriteEnd + 6 + 1] & 255) + scriptData[spriteEnd + 6 + 4];
    }

    // draws a 9-slice style grid, repeating the middle column and row to fill the area
    private static void drawGrid(int offset, int x, int y, int width, int height, int columns, int rows) {
        int[] colWidths = {0, 0, 0};
        int[] rowHeights = {0, 0, 0};
        offset += 2;
        int start = offset;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (row == 0) {
                    colWidths[col] = measureWidth(offset);
                }
                if (col == 0) {
                    rowHeights[row] = measureHeight(offset);
                }
                offset += measureSize(offset);
            }
        }
        int cellOffset = start;
        int drawY = y;
        for (int row = 0; row < rows; row++) {
            int repeatY = 1;
            if (row == 1) {
                repeatY = (height - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
            }
            int rowStart = cellOffset;
            for (; repeatY > 0; repeatY--) {
                int drawX = x;
                cellOffset = rowStart;
                for (int col = 0; col < columns; col++) {
                    int repeatX = 1;
                    if (col == 1) {
                        repeatX = (width - (colWidths[0] + colWidths[2])) / colWidths[1] + 1;
                    }
                    for (; repeatX > 0; repeatX--) {
                        int cellWidth = colWidths[col];
                        int cellHeight = rowHeights[row];
                        if (col == 1 && repeatX == 1) {
                            cellWidth = (width - (colWidths[0] + colWidths[2])) % colWidths[1];
                        }
                        if (row == 1 && repeatY == 1) {
                            cellHeight = (height - (rowHeights[0] + rowHeights[2])) % rowHeights[1];
                        }
                        drawFrame(cellOffset, false, drawX, drawY, cellWidth, cellHeight, 0);
                        drawX += colWidths[col];
                    }
                    if (col == 1) {
                        drawX = x + width - colWidths[2];
                    }
                    cellOffset += measureSize(cellOffset);
                }
                drawY += rowHeights[row];
            }
            if (row == 1) {
                drawY = y + height - rowHeights[2];
            }
        }
    }

    private static int measureWidth(int offset) {
        int width = 0;
        switch (spriteBytes[offset] & 255) {
            case 1:
                width = sprites[spriteBytes[offset + 2] & 255].frameWidth(spriteBytes[offset + 3] & 255);
                break;
            case 3:
                width = sprites[spriteBytes[offset + 2] & 255].frameWidth(0);
                break;
            case 4:
            case 10:
                offset += 2;
                for (int col = 0; col < 3; col++) {
                    width += measureWidth(offset);
                    offset += measureSize(offset);
                }
                break;
            case 5:
                width = spriteBytes[offset + 2] & 255;
                break;
            case 6:
                width = sprites[spriteBytes[offset + 2] & 255].frameWidth(0) * (spriteBytes[offset + 3] & 255);
                break;
            case 7:
            case 8:
            case 12:
                width = spriteBytes[offset + 2] & 255;
                break;
            case 11:
                offset += 2;
                width = measureWidth(offset);
                break;
            default:
                break;
        }
        return width;
    }

    private static int measureHeight(int offset) {
        int height = 0;
        switch (spriteBytes[offset] & 255) {
            case 1:
                height = sprites[spriteBytes[offset + 2] & 255].frameHeight(spriteBytes[offset + 3] & 255);
                break;
            case 3:
                height = sprites[spriteBytes[offset + 2] & 255].frameHeight(0);
                break;
            case 4:
                offset += 2;
                for (int row = 0; row < 3; row++) {
                    height += measureHeight(offset);
                    for (int col = 0; col < 3; col++) {
                        offset += measureSize(offset);
                    }
                }
                break;
            case 5:
                height = spriteBytes[offset + 3] & 255;
                break;
            case 6:
                height = sprites[spriteBytes[offset + 2] & 255].frameHeight(0);
                break;
            case 7:
            case 8:
            case 12:
                height = spriteBytes[offset + 3] & 255;
                break;
            case 10:
                offset += 2;
                height = measureHeight(offset);
                break;
            case 11:
                offset += 2;
                for (int row = 0; row < 3; row++) {
                    height += measureHeight(offset);
                    offset += measureSize(offset);
                }
                break;
            default:
                break;
        }
        return height;
    }

    private static void drawFrame(int offset, boolean sized, int x, int y, int width, int height, int align) {
        currentGraphics.setClip(x, y, width, height);
        int anchor;
        if (align == 1) {
            x += width;
            anchor = 24;
        } else if (align == 2) {
            x += width / 2;
            anchor = 17;
        } else {
            anchor = 20;
        }
        switch (spriteBytes[offset] & 255) {
            case 1:
                if (spriteBytes[offset + 1] != 0) {
                    sprites[spriteBytes[offset + 2] & 255].drawFrame(currentGraphics, x, y, spriteBytes[offset + 3] & 255, spriteBytes[offset + 4] & 255, anchor);
                    return;
                }
                break;
            case 3:
                if (spriteBytes[offset + 1] != 0) {
                    sprites[spriteBytes[offset + 2] & 255].drawFrame(currentGraphics, x, y, 0, spriteBytes[offset + 3] & 255, anchor);
                    return;
                }
                break;
            case 4:
                if (spriteBytes[offset + 1] != 0) {
                    drawGrid(offset, x, y, width, height, 3, 3);
                    return;
                }
                break;
            case 5:
                if (spriteBytes[offset + 1] != 0) {
                    if (!sized) {
                        width = spriteBytes[offset + 2] & 255;
                        height = spriteBytes[offset + 3] & 255;
                    }
                    currentGraphics.setClip(0, 0, 240, 304);
                    if (spriteBytes[offset + 13] < 0) {
                        currentGraphics.setColor(spriteBytes[offset + 10] & 255, spriteBytes[offset + 11] & 255, spriteBytes[offset + 12] & 255);
                        currentGraphics.fillRect(x + 1, y + 1, width, height);
                    }
                    currentGraphics.setColor(spriteBytes[offset + 4] & 255, spriteBytes[offset + 5] & 255, spriteBytes[offset + 6] & 255);
                    currentGraphics.fillRect(x, y, width, height);
                    currentGraphics.setColor(spriteBytes[offset + 7] & 255, spriteBytes[offset + 8] & 255, spriteBytes[offset + 9] & 255);
                    currentGraphics.drawRect(x, y, width - 1, height - 1);
                    return;
                }
                break;
            case 6:
                if (spriteBytes[offset + 1] != 0) {
                    int value;
                    if ((value = (spriteBytes[offset + 5] & 255) << 24 | (spriteBytes[offset + 6] & 255) << 16 | (spriteBytes[offset + 7] & 255) << 8
                            | spriteBytes[offset + 8] & 255) < spriteBytes[offset + 4]) {
                        width = value * width / spriteBytes[offset + 4];
                    }
                    currentGraphics.setClip(x, y, width, height);
                    for (int count = spriteBytes[offset + 3] & 255; count > 0; count--) {
                        sprites[spriteBytes[offset + 2] & 255].drawFrame(currentGraphics, x, y, 0, spriteBytes[offset + 9] & 255, anchor);
                        x += sprites[spriteBytes[offset + 2] & 255].frameWidth(0);
                    }
                }
                break;
            case 7:
                if (spriteBytes[offset + 1] != 0) {
                    currentText = selectText((spriteBytes[offset + 4] & 255) << 8 | spriteBytes[offset + 5] & 255, spriteBytes[offset + 6] & 255);
                    drawText(x, y, spriteBytes[offset + 7] & 255, currentText, sliceOffset, sliceLength, spriteBytes[offset + 8] & 255, 0x10 | anchor);
                    return;
                }
                break;
            case 8:
                if (spriteBytes[offset + 1] != 0) {
                    currentText = selectText((spriteBytes[offset + 4] & 255) << 8 | spriteBytes[offset + 5] & 255, spriteBytes[offset + 6] & 255);
                    int key = offset << 16 | ((spriteBytes[offset + 4] & 255) << 8 | spriteBytes[offset + 5] & 255) + (spriteBytes[offset + 6] & 255);
                    // re-wrap the text only when a different text is shown here
                    if (lastTextKey != key) {
                        lastTextKey = key;
                        selectSprite(spriteBytes[offset + 7] & 255, 0);
                        Backdrop.wrapText(currentText, sliceOffset, sliceLength, lineBreaks, width, 124);
                        scrollMax = lineBreaks[0];
                        scrollStep = height / Backdrop.getLineHeight();
                    }
                    Backdrop.setGraphics(currentGraphics);
                    selectSprite(spriteBytes[offset + 7] & 255, spriteBytes[offset + 8] & 255);
                    int lines = MathTables.min(scrollStep, scrollMax - scrollPos);
                    Backdrop.drawWrappedText(currentText, lineBreaks, scrollPos + 1, lines, x, y, anchor);
                    return;
                }
                break;
            case 10:
                if (spriteBytes[offset + 1] != 0) {
                    drawGrid(offset, x, y, width, height, 3, 1);
                    return;
                }
                break;
            case 11:
                if (spriteBytes[offset + 1] != 0) {
                    drawGrid(offset, x, y, width, height, 1, 3);
                    return;
                }
                break;
            case 12:
                if (spriteBytes[offset + 1] != 0) {
                    int value = (spriteBytes[offset + 6] & 255) << 24 | (spriteBytes[offset + 7] & 255) << 16 | (spriteBytes[offset + 8] & 255) << 8
                            | spriteBytes[offset + 9] & 255;
                    tempBuffer.clear();
                    tempBuffer.appendInt(value);
                    int length = tempBuffer.getLength();
                    drawText(x, y, spriteBytes[offset + 4] & 255, tempBuffer, 0, length, spriteBytes[offset + 5] & 255, 0x10 | anchor);
                }
                break;
            default:
                break;
        }
    }

    private static int measureSize(int offset) {
        int size = 0;
        switch (spriteBytes[offset] & 255) {
            case 1:
                size = 5;
                break;
            case 3:
                size = 4;
                break;
            case 4:
                offset += 2;
                size += 2;
                for (int cell = 0; cell < 9; cell++) {
                    size += measureSize(offset);
                }
                break;
            case 5:
                size = 15;
                break;
            case 6:
                size = 10;
                break;
            case 7:
                size = 9;
                break;
            case 8:
                size = 13;
                break;
            case 10:
            case 11:
                offset += 2;
                size += 2;
                for (int cell = 0; cell < 3; cell++) {
                    size += measureSize(offset);
                }
                break;
            default:
                break;
        }
        return size;
    }

    private static void copySpriteData() {
        System.arraycopy(scriptData, spriteStart, spriteBytes, 0, spriteEnd - spriteStart);
    }

    private static void readSpriteData(boolean apply) {
        int count = readDataByte();
        for (int i = 0; i < count; i++) {
            int entry = readDataByte();
            int skip = readDataByte() + 1;
            int target = skip + (spriteBytes[entry << 1] & 255 | (spriteBytes[(entry << 1) + 1] & 255) << 8);
            int flags = readDataByte();
            int sourceVar = 0;
            if ((flags & 0x80) != 0) {
                sourceVar = readDataByte();
            }
            int n = 0;
            while (n < (flags & 7)) {
                int value;
                if ((flags & 0x80) != 0) {
                    value = gameVars[sourceVar] >> ((flags & 7) - 1 - n << 3) & 255;
                } else {
                    value = readDataByte();
                }
                if (apply) {
                    if ((flags & 0x20) != 0) {
                        spriteBytes[target] |= (byte) value;
                    } else {
                        spriteBytes[target] = (byte) value;
                    }
                }
                n++;
                target++;
            }
        }
    }

    private static int runScript(int itemIndex, int flags, int parentX, int parentY) {
        int[] rect = coordBuffer;
        int type = readDataByte();
        for (int n = 0; n < 4; n++) {
            int value = (scriptData[dataPos] & 255) | ((scriptData[dataPos + 1] & 255) << 8);
            dataPos += 2;
            rect[n] = value;
        }
        if ((flags & 1) != 0) {
            flags = 0;
            rect[0] -= scrollRange[1];
            rect[1] -= scrollRange[6];
            if (scrollRange[7] > 0 && (rect[1] < 0 || rect[1] >= scrollRange[8])) {
                flags = 2;
            }
        }
        rect[0] += parentX;
        rect[1] += parentY;
        int childX = rect[0];
        int childY = rect[1];
        int frameId;
        int childCount;
        int layout;
        if ((type & 3) < 2) {
            int selectedFrame = 255;
            frameId = 255;
            childCount = readDataByte();
            if ((type & 0x80) != 0) {
                frameId = readDataByte();
            }
            if ((type & 0x40) != 0) {
                selectedFrame = readDataByte();
            }
            if (pendingCall && selectedFrame != 255) {
                frameId = selectedFrame;
            }
            if ((type & 0x20) != 0) {
                readDataByte();
                flags = 1;
            }
            if ((type & 0x10) != 0) {
                childX -= scrollRange[1];
            }
            System.arraycopy(rect, 0, rect, 4, 4);
            layout = 0;
        } else {
            if ((type & 3) == 3) {
                // template instance: patch the template data and run it as a child
                int templateId = readDataByte();
                copySpriteData();
                readSpriteData(true);
                if ((type & 0x80) != 0) {
                    if (cameraMode == 0 || pendingMenuDelay >= 0 && pendingPick == itemIndex || pendingMenuDelay < 0 && selectionIndex == itemIndex || timerDelay > 0 && timerTarget == itemIndex) {
                        pendingCall = true;
                        callReturnPos = dataPos;
                    }
                    dataPos += 4;
                    int skip = readDataByte();
                    dataPos += skip;
                    itemIndex++;
                }
                int returnPos = dataPos;
                dataPos = (scriptData[actionTableOffset + (templateId << 1)] & 255) | ((scriptData[actionTableOffset + (templateId << 1) + 1] & 255) << 8);
                readDataByte();
                readSpriteData(pendingCall);
                runScript(itemIndex, flags, childX, childY);
                pendingCall = false;
                copySpriteData();
                dataPos = returnPos;
                return itemIndex;
            }
            frameId = readDataByte();
            layout = readDataByte();
            childCount = 0;
        }
        if (frameId != 255 && (flags & 2) == 0) {
            int frameOffset = (spriteBytes[frameId << 1] & 255) | ((spriteBytes[(frameId << 1) + 1] & 255) << 8);
            int widget = layout >> 2;
            int[] colors = {16711680, 16776960, 16777215, 0};
            switch (screenId) {
                case 1:
                    switch (widget) {
                        case 10:
                            {
                                int faceY = rect[1];
                                if (subState == 16) {
                                    faceY += 24;
                                }
                                currentGraphics.setClip(rect[0], faceY, rect[2], rect[3]);
                                faceSprites.drawFrame(currentGraphics, rect[0], faceY, faceFrame >> 1, 0, 20);
                                break;
                            }
                        case 11:
                            {
                                int mapWidth = sprites[1].frameWidth(39);
                                int mapHeight = sprites[1].frameHeight(39);
                                String shiftText = String.valueOf(0);
                                int shift = Integer.parseInt(shiftText);
                                currentGraphics.setClip(rect[0] + (rect[2] - mapWidth >> 1), rect[1] + (rect[3] - mapHeight >> 1) + shift, mapWidth, mapHeight);
                                sprites[1].drawFrame(currentGraphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1) + shift, 39, 0, 20);
                                int pos = Config.challengeData[selectedVariant];
                                int markerCount = Config.challengeData[pos];
                                pos++;
                                int marker = 0;
                                while (marker < markerCount) {
                                    int markerX = Config.challengeData[pos + 1] * rect[2] / 400;
                                    int markerY = Config.challengeData[pos] * rect[3] / 200;
                                    sprites[1].drawFrame(currentGraphics, rect[0] + markerX, rect[1] + markerY + shift, 40 + Config.challengeData[pos + 2], 0, 20);
                                    marker++;
                                    pos += 3;
                                }
                                break;
                            }
                        case 12:
                            {
                                if (subState != 23 && subState != 24) {
                                    break;
                                }
                                int itemCount;
                                char[][] names;
                                int[] ids;
                                boolean[] marks;
                                int[] ranks;
                                boolean[] locks;
                                if (subState == 23) {
                                    itemCount = menuItemCount;
                                    names = levelNamesA;
                                    ids = levelStars;
                                    marks = levelUnlocked;
                                    ranks = levelRanks;
                                    locks = levelLocked;
                                } else {
                                    itemCount = savedCountB;
                                    names = levelNamesB;
                                    ids = levelIdsB;
                                    marks = levelFlagB;
                                    ranks = levelTiers;
                                    locks = null;
                                }
                                int checkWidth = sprites[1].frameWidth(38);
                                sprites[1].frameWidth(34);
                                int arrowHeight = sprites[1].frameHeight(32);
                                resetText();
                                int listX = rect[0];
                                int listY = rect[1];
                                int innerHeight;
                                visibleRows = (innerHeight = rect[3] - (arrowHeight << 1)) / 55;
                                int gap = (innerHeight - visibleRows * 55) / (visibleRows + 1);
                                Sprite.cellOrder[0] = 0;
                                Sprite.cellOrder[1] = 3;
                                Sprite.cellOrder[2] = 6;
                                Sprite.cellOrder[3] = 1;
                                Sprite.cellOrder[4] = 4;
                                Sprite.cellOrder[5] = 7;
                                Sprite.cellOrder[6] = 2;
                                Sprite.cellOrder[7] = 5;
                                Sprite.cellOrder[8] = 8;
                                currentGraphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                                if (scrollTop > 0) {
                                    sprites[1].drawFrame(currentGraphics, listX + (rect[2] >> 1), listY, 32, 0, 17);
                                }
                                int rowY = listY + (gap + arrowHeight);
                                int row = 0;
                                int item = scrollTop;
                                while (row < visibleRows && item < itemCount) {
                                    char[] name = names[item];
                                    int length = 0;
                                    while (length < 20 && name[length] != '\0') {
                                        wideBuffer.setCharAt(textCharPos, name[length]);
                                        length++;
                                        textCharPos++;
                                    }
                                    textWidths[textWordCount] = (short) length;
                                    textWordCount++;
                                    int cellX = listX;
                                    int cellY = rowY;
                                    if (item == menuCursor) {
                                        Sprite.cellOrder[0] = 21;
                                        Sprite.cellOrder[1] = 24;
                                        Sprite.cellOrder[2] = 27;
                                        Sprite.cellOrder[3] = 22;
                                        Sprite.cellOrder[4] = 25;
                                        Sprite.cellOrder[5] = 28;
                                        Sprite.cellOrder[6] = 23;
                                        Sprite.cellOrder[7] = 26;
                                        Sprite.cellOrder[8] = 29;
                                    } else {
                                        Sprite.cellOrder[0] = 0;
                                        Sprite.cellOrder[1] = 3;
                                        Sprite.cellOrder[2] = 6;
                                        Sprite.cellOrder[3] = 1;
                                        Sprite.cellOrder[4] = 4;
                                        Sprite.cellOrder[5] = 7;
                                        Sprite.cellOrder[6] = 2;
                                        Sprite.cellOrder[7] = 5;
                                        Sprite.cellOrder[8] = 8;
                                    }
                                    sprites[0].drawGrid(currentGraphics, cellX, cellY, rect[2], 55, Sprite.cellOrder);
                                    currentGraphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                                    int portrait;
                                    if ((portrait = findPortrait(ids[item])) >= 0 && portraitSprites[portrait] != null) {
                                        portraitSprites[portrait].drawFrame(currentGraphics, cellX + 26, cellY + 13 + 2, 0, 0, 3);
                                    } else {
                                        sprites[1].drawFrame(currentGraphics, cellX + 26, cellY + 13 + 2, 44, 0, 3);
                                    }
                                    cellX += 52;
                                    selectSprite(0, 0);
                                    int lineHeight = Backdrop.getLineHeight();
                                    currentText = selectText(32768, row);
                                    drawText(cellX, cellY + (27 - lineHeight >> 1), 0, currentText, sliceOffset, sliceLength, 0, 20);
                                    int iconX = listX;
                                    cellY += 27;
                                    int rankFrame;
                                    switch (ranks[item]) {
                                        case 0:
                                            rankFrame = 35;
                                            break;
                                        case 1:
                                            rankFrame = 34;
                                            break;
                                        case 2:
                                            rankFrame = 36;
                                            break;
                                        default:
                                            rankFrame = -1;
                                            break;
                                    }
                                    if (rankFrame != -1) {
                                        sprites[1].drawFrame(currentGraphics, iconX + 26, cellY + 13, rankFrame, 0, 3);
                                    }
                                    iconX += 52;
                                    if (locks != null) {
                                        int lockIndex;
                                        if (locks[item]) {
                                            lockIndex = 1;
                                        } else {
                                            lockIndex = 0;
                                        }
                                        currentText = selectText(305, lockIndex);
                                    } else if (ranks[item] == -1) {
                                        currentText = selectText(68, 19);
                                    } else {
                                        currentText = selectText(68, 20);
                                    }
                                    selectSprite(0, 0);
                                    drawText(iconX, cellY + (27 - Backdrop.getLineHeight() >> 1), 0, currentText, sliceOffset, sliceLength, 0, 20);
                                    int checkX = listX + rect[2] - checkWidth - 3;
                                    int checkFrame;
                                    if (marks[item]) {
                                        checkFrame = 38;
                                    } else {
                                        checkFrame = 37;
                                    }
                                    sprites[1].drawFrame(currentGraphics, checkX + (checkWidth >> 1), cellY + 13, checkFrame, 0, 20);
                                    row++;
                                    item++;
                                    rowY += gap + 55;
                                }
                                if (scrollTop + visibleRows < totalRows) {
                                    sprites[1].drawFrame(currentGraphics, listX + (rect[2] >> 1), rect[1] + rect[3] - arrowHeight, 33, 0, 17);
                                }
                                break;
                            }
                        case 13:
                            {
                                int startX = rect[0] + (rect[2] - 135 >> 1);
                                int middleY = rect[1] + (rect[3] >> 1);
                                resetText();
                                appendChar(95);
                                currentGraphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                                currentText = selectText(32768, 0);
                                drawText(startX + digitCursor * 15, middleY + 3, 2, currentText, sliceOffset, sliceLength, 0, 36);
                                for (int n = 0; n < 9; n++) {
                                    appendChar(digits[n] + 48);
                                    currentText = selectText(32768, n + 1);
                                    drawText(startX + n * 15, middleY, 2, currentText, sliceOffset, sliceLength, 0, 36);
                                }
                                break;
                            }
                        case 14:
                            {
                                int frame = GameCanvas.elapsedMs * 218 >> 16 & 1;
                                currentGraphics.setClip(0, 0, 240, 304);
                                sprites[0].drawFrame(currentGraphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), frame + 18, 0, 20);
                                break;
                            }
                        case 15:
                            {
                                int frame = (GameCanvas.elapsedMs * 218 >> 16) % 3;
                                currentGraphics.setClip(0, 0, 240, 304);
                                sprites[0].drawFrame(currentGraphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), frame + 15, 0, 20);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (widget) {
                        case 10:
                            {
                                int portrait = -1;
                                currentGraphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                                if (Config.gameState >= 45 && Config.gameState <= 61 || Config.playType == 1 && Config.gameState != 42) {
                                    if (faceSprites != null) {
                                        faceSprites.drawFrame(currentGraphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), 13, 0, 3);
                                    }
                                    break;
                                }
                                if (Config.menuMode != 1) {
                                    if (Config.menuMode != 5 && (Config.opponentType == 1 || subState == 28 || subState == 26 || subState == 27)) {
                                        if (faceSprites != null) {
                                            faceSprites.drawFrame(currentGraphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), faceFrame >> 1, 0, 3);
                                        }
                                    } else {
                                        if (Config.opponentType == 0) {
                                            portrait = findPortrait(GameSync.userId);
                                        } else if (Config.menuMode == 5) {
                                            portrait = findPortrait(GameSync.opponentId);
                                        }
                                        if (portrait != -1) {
                                            if (photoSprites[portrait] != null) {
                                                photoSprites[portrait].drawFrame(currentGraphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), 0, 0, 3);
                                            } else if (portraitSprites[portrait] != null) {
                                                portraitSprites[portrait].drawFrame(currentGraphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), 0, 0, 3);
                                            }
                                        } else if (faceSprites != null) {
                                            faceSprites.drawFrame(currentGraphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), 14, 0, 3);
                                        }
                                    }
                                }
                                break;
                            }
                        case 12:
                            {
                                int frame = GameCanvas.elapsedMs * 218 >> 16 & 1;
                                currentGraphics.setClip(0, 0, 240, 304);
                                sprites[1].drawFrame(currentGraphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), frame + 18, 0, 20);
                                break;
                            }
                        case 13:
                            {
                                int frame = (GameCanvas.elapsedMs * 218 >> 16) % 3;
                                currentGraphics.setClip(0, 0, 240, 304);
                                sprites[1].drawFrame(currentGraphics, rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), frame + 15, 0, 20);
                                break;
                            }
                        case 14:
                            {
                                int eventId = stageOrder[repeatIndex];
                                int badge = spriteMap[eventId];
                                currentGraphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                                int centerX = rect[0] + (rect[2] >> 1);
                                int centerY = rect[1] + (rect[3] >> 1);
                                int badgeFrame;
                                int badgeLevel;
                                boolean plus;
                                if (badge >= 0 && badge < 28) {
                                    badgeFrame = portraitLayout[badge] & 0xf;
                                    badgeLevel = portraitLayout[badge] >> 8 & 0xf;
                                    plus = (portraitLayout[badge] >> 15 & 1) != 0;
                                } else {
                                    badgeFrame = 9;
                                    badgeLevel = 0;
                                    plus = false;
                                }
                                badgeSprite.drawFrame(currentGraphics, centerX, centerY, badgeFrame, 0, 20);
                                if (badgeLevel > 0) {
                                    resetText();
                                    appendChar(badgeLevel + 48);
                                    if (plus) {
                                        appendChar(43);
                                    }
                                    currentText = selectText(32768, 0);
                                    drawText(centerX, centerY - 10, 2, currentText, 0, 1, 0, 1);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            drawFrame(frameOffset, layout != 2, rect[0], rect[1], rect[2], rect[3], layout & 3);
        }
        for (int n = 0; n < childCount; n++) {
            itemIndex = runScript(itemIndex, flags, childX, childY);
        }
        return itemIndex;
    }

    private static void applyVars(boolean save) {
        if (activeScript >= 0) {
            int returnPos = dataPos;
            dataPos = activeScript;
            dataPos += 9;
            int count = readDataByte() / 6;
            for (int n = 0; n < count; n++) {
                int varIndex = readDataByte();
                int varFlag = readDataByte();
                varFlags[varIndex] = (byte) varFlag;
                int value = (scriptData[dataPos] & 255) | ((scriptData[dataPos + 1] & 255) << 8) | ((scriptData[dataPos + 2] & 255) << 16)
                        | ((scriptData[dataPos + 3] & 255) << 24);
                dataPos += 4;
                // flagged vars are persisted in savedVars, others get their initial value
                if ((varFlag & 0x40) != 0) {
                    if (save) {
                        savedVars[value] = gameVars[varIndex];
                    } else {
                        gameVars[varIndex] = savedVars[value];
                    }
                } else if (!save) {
                    gameVars[varIndex] = value;
                }
            }
            dataPos = returnPos;
        }
    }

    private static void setSoftkeyTexts(int left, int right) {
        softkeyTexts[0] = (short) left;
        softkeyTexts[1] = (short) right;
    }

    public static void changeScreen(int target, boolean leaving) {
        if (forcedAction >= 0) {
            target = forcedAction;
            forcedAction = -1;
        }
        if (screenId == 1 && GameSync.userId == 0 && (target == 27 || target == 25 || target == 26 || target == 23 || target == 24)) {
            target = 36;
        }
        setScreen(target, leaving);
    }

    public static void setScreen(int target, boolean leaving) {
        if (forcedAction >= 0) {
            target = forcedAction;
            forcedAction = -1;
        }
        if (leaving) {
            switch (screenId) {
                case 1:
                    switch (subState) {
                        case 3:
                            {
                                applyLanguage(selectedOption, true);
                                saveSettings();
                                break;
                            }
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            switch (selectionIndex) {
                                case 0:
                                    menuMode = 2;
                                    break;
                                case 1:
                                    menuMode = 0;
                                    break;
                                case 2:
                                    menuMode = 1;
                                    break;
                                case 3:
                                    menuMode = 5;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                        case 10:
                            switch (selectionIndex) {
                                case 0:
                                    menuMode = 3;
                                    break;
                                case 1:
                                    menuMode = 0;
                                    break;
                                case 2:
                                    menuMode = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if (subState == 0) {
                        applyLanguage(selectedOption = savedVars[0], false);
                        break;
                    }
                    if (subState == 1) {
                        soundOn = gameVars[0] ^ 1;
                        savedVars[1] = soundOn;
                        if (soundOn != 0) {
                            SoundManager.setSoundEnabled(true);
                        } else {
                            SoundManager.setSoundEnabled(false);
                        }
                        lastToggleTime = System.currentTimeMillis();
                    }
                    break;
                case 3:
                    if (subState == 7) {
                        applyLanguage(selectedOption, true);
                    }
                    break;
                default:
                    break;
            }
        }
        int redirect;
        resolved: {
            none: switch (screenId) {
                case 1:
                    switch (target) {
                        case 0:
                            if (GameSync.serviceEnabled && !helpShown && sessionCount < 1) {
                                sessionCount++;
                                helpShown = true;
                                saveSettings();
                                redirect = 37;
                                break;
                            }
                            if (menuScreen != null && menuScreen.isEnabled()) {
                                break none;
                            }
                            redirect = 1;
                            break;
                        case 4:
                            if (!GameSync.serviceEnabled) {
                                redirect = registered ? 6 : 7;
                                break;
                            }
                            GameSync.stop();
                            if (!registered) {
                                redirect = 5;
                                break;
                            }
                            break none;
                        case 9:
                            if (credits != 0) {
                                redirect = 10;
                                break;
                            }
                            break none;
                        default:
                            break none;
                    }
                    break resolved;
                default:
                    break;
            }
            redirect = -1;
        }
        if (redirect != -1) {
            target = redirect;
        }
        scrollMax = 0;
        scrollPos = 0;
        scrollStep = 0;
        selectionIndex = 0;
        pendingCall = false;
        callReturnPos = -1;
        lastTextKey = -1;
        subState = target;
        repaintFlag = 1;
        pendingMenuDelay = -1;
        pendingPick = -1;
        timerTarget = -1;
        actionTableOffset = scriptData[4] & 0xff | (scriptData[5] & 0xff) << 8;
        spriteStart = scriptData[6] & 0xff | (scriptData[7] & 0xff) << 8;
        spriteEnd = scriptData[8] & 0xff | (scriptData[9] & 0xff) << 8;
        scriptPos = scriptData[2] & 0xff | (scriptData[3] & 0xff) << 8;
        if (subState < (scriptData[scriptPos] & 0xff)) {
            scriptPos++;
            int screenOffset = scriptData[scriptPos + (subState << 1)] & 0xff | (scriptData[scriptPos + (subState << 1) + 1] & 0xff) << 8;
            activeScript = screenOffset;
            scriptPos = screenOffset + 8;
            cameraMode = readScriptByte();
            int skip = readScriptByte();
            scriptPos = (scriptPos += skip) + 2;
            setSoftkeyTexts((scriptData[activeScript + 2] & 0xff) << 8 | scriptData[activeScript + 3] & 0xff, (scriptData[activeScript + 4] & 0xff) << 8 | scriptData[activeScript + 5] & 0xff);
            int axis = 0;
            int base = 0;
            while (axis < 2) {
                scrollRange[base] = 0;
                scrollRange[base + 1] = 0;
                scrollRange[base + 2] = -1;
                int size;
                if ((size = readScriptByte()) > 0) {
                    scrollRange[base + 2] = readScriptByte();
                    int first = scriptData[scriptPos] & 0xff | (scriptData[scriptPos + 1] & 0xff) << 8;
                    scriptPos += 2;
                    scrollRange[base + 3] = first;
                    scrollRange[base + 4] = scriptPos;
                    scriptPos += size - 3;
                }
                axis++;
                base += 5;
            }
        } else {
            activeScript = -1;
        }
        for (int i = 0; i < 256; i++) {
            gameVars[i] = 0;
            varFlags[i] = 0;
        }
        int menu = screenId;
        int state = subState;
        int exitCode = pendingExit;
        pendingExit = -1;
        new StringBuffer().append("onExitNow(").append(menu).append(",").append(exitCode).append(")").toString();
        if (exitCode >= 0) {
            switch (menu) {
                case 1:
                    switch (exitCode) {
                        case 0:
                            if (menuMode == 1 || menuMode == 5 || menuMode == 3) {
                                levelType = 0;
                            }
                            applyGameSettings();
                            GameCanvas.setScreenMode(5);
                            break;
                        case 1:
                            {
                                saveSettings();
                                GameCanvas.setState(4);
                                break;
                            }
                        case 2:
                            if (menuItemCount > 0) {
                                GameSync.gameId = levelIds[menuCursor];
                                GameSync.opponentId = levelStars[menuCursor];
                                switch (levelRanks[menuCursor]) {
                                    case 0:
                                        difficulty = 1;
                                        gameMode = 1;
                                        break;
                                    case 1:
                                        difficulty = 0;
                                        gameMode = 0;
                                        break;
                                    case 2:
                                        difficulty = 2;
                                        gameMode = 2;
                                        break;
                                    default:
                                        break;
                                }
                                GameSync.resetShotId();
                                applyGameSettings();
                                GameSync.setMode(10);
                                changeScreen(30, true);
                                break;
                            }
                            changeScreen(23, false);
                            break;
                        case 3:
                            {
                                resultPending = true;
                                applyGameSettings();
                                Config.prepareBonus();
                                faceFrame = pendingFaceFrame = Config.levelDefs[selectedLevel][0] << 1;
                                GameCanvas.setScreenMode(5);
                                break;
                            }
                        case 5:
                            switch (menuMode) {
                                case 0:
                                    changeScreen(16, true);
                                    break;
                                case 1:
                                    changeScreen(12, true);
                                    break;
                                case 2:
                                    {
                                        int unlocked = 0;
                                        for (int n = 0; n < 18; n++) {
                                            if (Config.levelStatus[n] != 0) {
                                                unlocked++;
                                            }
                                        }
                                        selectedLevel = (selectedLevel = MathTables.nextRandom() % unlocked) < 0 ? -selectedLevel : selectedLevel;
                                        showIntro = true;
                                        if (Config.levelDefs[selectedLevel][1] == 1) {
                                            bonusLevel = selectedVariant = Config.levelDefs[selectedLevel][4];
                                        }
                                        menuMode = 0;
                                        levelType = Config.levelDefs[selectedLevel][1];
                                        difficulty = Config.levelDefs[selectedLevel][2];
                                        gameMode = Config.levelDefs[selectedLevel][3];
                                        currentLevelId = Config.levelDefs[selectedLevel][0];
                                        faceFrame = pendingFaceFrame = Config.levelDefs[selectedLevel][0] << 1;
                                        tableIndex = Config.levelDefs[selectedLevel][6];
                                        GameSync.resetShotId();
                                        applyGameSettings();
                                        GameCanvas.setScreenMode(5);
                                        break;
                                    }
                                case 3:
                                    changeScreen(12, true);
                                    break;
                                case 4:
                                    changeScreen(18, true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            if (Config.bonusStatus[selectedVariant] != 0) {
                                changeScreen(19, true);
                                break;
                            }
                            changeScreen(18, true);
                            break;
                        case 7:
                            if (Config.levelStatus[selectedLevel] != 0) {
                                if (Config.levelDefs[selectedLevel][1] == 1) {
                                    selectedVariant = Config.levelDefs[selectedLevel][4];
                                    changeScreen(19, true);
                                    break;
                                }
                                changeScreen(17, true);
                                break;
                            }
                            changeScreen(16, true);
                            break;
                        case 8:
                            GameCanvas.setScreenMode(8);
                            break;
                        case 9:
                            changeScreen(30, true);
                            GameSync.setMode(2);
                            break;
                        case 10:
                            changeScreen(30, true);
                            GameSync.setMode(3);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (exitCode) {
                        case 0:
                            GameCanvas.setScreenMode(2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (exitCode) {
                        case 0:
                            if (Config.gameState == 39) {
                                GameCanvas.setScreenMode(3);
                                break;
                            }
                            GameCanvas.setScreenMode(6);
                            Config.setStage(Config.nextStage);
                            break;
                        case 1:
                            GameCanvas.setScreenMode(3);
                            break;
                        case 3:
                        case 6:
                            Config.setChoice(1);
                            break;
                        case 4:
                        case 5:
                            Config.setChoice(0);
                            break;
                        case 7:
                        case 9:
                            Config.restart();
                            GameCanvas.setScreenMode(6);
                            break;
                        case 8:
                            Config.dialogTimer = 25;
                            Config.setStage(11);
                            break;
                        case 10:
                            GameCanvas.setScreenMode(3);
                            break;
                        case 11:
                            GameCanvas.setScreenMode(6);
                            if (Config.gameState == 20) {
                                Config.setStage(0);
                                break;
                            }
                            Config.setStage(26);
                            break;
                        case 13:
                            Config.selectItem(0);
                            break;
                        case 14:
                            Config.selectItem(1);
                            break;
                        case 15:
                            Config.selectItem(2);
                            break;
                        case 16:
                            Config.answerPrompt(true);
                            break;
                        case 17:
                            Config.answerPrompt(false);
                            break;
                        case 18:
                            Config.answerQuestion(true);
                            break;
                        case 19:
                            Config.answerQuestion(false);
                            break;
                        case 21:
                            GameCanvas.setScreenMode(3);
                            menuMode = Config.menuMode;
                            if (Config.menuMode == 4) {
                                forcedAction = 18;
                                break;
                            }
                            forcedAction = 16;
                            break;
                        case 22:
                            GameCanvas.setScreenMode(6);
                            Config.setStage(32);
                            break;
                        case 23:
                            if (returnToHome) {
                                returnToHome = false;
                                GameCanvas.setScreenMode(3);
                                break;
                            }
                            Config.restart();
                            break;
                        case 24:
                            if (++repeatIndex < repeatCount) {
                                changeScreen(34, true);
                                break;
                            }
                            repeatIndex = 0;
                            changeScreen(32, true);
                            GameSync.setMode(8);
                            break;
                        case 26:
                            GameSync.setMode(9);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        switch (menu) {
            case 1:
                switch (state) {
                    case 3:
                        gameVars[0] = soundOn ^ 1;
                        gameVars[1] = vibrationOn ^ 1;
                        gameVars[2] = selectedOption;
                        gameVars[3] = 10 + selectedOption;
                        break;
                    case 9:
                    case 10:
                        menuMode = 0;
                        break;
                    case 12:
                    case 14:
                        if (menuMode == 3) {
                            gameVars[1] = 201;
                        } else {
                            gameVars[1] = 205;
                        }
                        switch (difficulty) {
                            case 0:
                                gameVars[0] = 206;
                                selectionIndex = 0;
                                break;
                            case 1:
                                gameVars[0] = 207;
                                selectionIndex = 1;
                                break;
                            case 2:
                                gameVars[0] = 208;
                                selectionIndex = 2;
                                break;
                            default:
                                break;
                        }
                        switch (state) {
                            case 14:
                                menuMode = 5;
                                if (levelTiers[menuCursor] != -1) {
                                    switch (levelTiers[menuCursor]) {
                                        case 0:
                                            difficulty = 1;
                                            gameMode = 1;
                                            break;
                                        case 1:
                                            difficulty = 0;
                                            gameMode = 0;
                                            break;
                                        case 2:
                                            difficulty = 2;
                                            gameMode = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    GameSync.opponentId = levelIdsB[menuCursor];
                                    GameSync.setMode(9);
                                    changeScreen(30, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        selectedVariant = 0;
                        gameVars[0] = selectionIndex = characterType;
                        gameVars[2] = 0;
                        switch (menuMode) {
                            case 0:
                                gameVars[1] = 213;
                                break;
                            case 1:
                                gameVars[1] = 205;
                                break;
                            case 2:
                                gameVars[1] = 202;
                                break;
                            case 3:
                                gameVars[1] = 201;
                                break;
                            case 4:
                                gameVars[1] = 204;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 16:
                        if (!pendingFirstPick && !pendingSecondPick) {
                            updateLevelInfo();
                            faceFrame = pendingFaceFrame;
                            break;
                        }
                        changeScreen(33, true);
                        break;
                    case 17:
                        gameVars[0] = 3 * Config.levelDefs[selectedLevel][5];
                        if (Config.levelRatings[selectedLevel] > 0) {
                            if (Config.levelStatus[selectedLevel] == 1) {
                                gameVars[0]++;
                            } else {
                                gameVars[0] += 2;
                            }
                        }
                        break;
                    case 18:
                        updateBonusInfo();
                        faceFrame = pendingFaceFrame;
                        break;
                    case 19:
                        if (menuMode == 4) {
                            gameVars[1] = 204;
                        } else {
                            gameVars[1] = 213;
                        }
                        bonusLevel = selectedVariant;
                        gameVars[0] = selectedVariant;
                        break;
                    case 20:
                        resetText();
                        beginText();
                        appendText(198, 0);
                        if (appVersion != null) {
                            appendString(appVersion);
                        }
                        endText();
                        gameVars[0] = 32768;
                        break;
                    case 22:
                        switch (savedVars[20]) {
                            case 1:
                                gameVars[0] = 35;
                                gameVars[1] = 0;
                                gameVars[2] = 52;
                                gameVars[3] = 0;
                                break;
                            case 2:
                                gameVars[0] = 36;
                                gameVars[1] = 0;
                                gameVars[2] = 53;
                                gameVars[3] = 0;
                                break;
                            case 3:
                                gameVars[0] = 37;
                                gameVars[1] = 0;
                                gameVars[2] = 54;
                                gameVars[3] = 0;
                                break;
                            case 4:
                                gameVars[0] = 37;
                                gameVars[1] = 1;
                                gameVars[2] = 55;
                                gameVars[3] = 0;
                                break;
                            case 5:
                                gameVars[0] = 37;
                                gameVars[1] = 2;
                                gameVars[2] = 56;
                                gameVars[3] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                        resetList(savedCount);
                        loadFriendList(false);
                        GameSync.deadline = GameCanvas.elapsedMillis() + 4000;
                        break;
                    case 24:
                        resetList(savedCountB);
                        loadChallengeList(false);
                        GameSync.deadline = GameCanvas.elapsedMillis() + 4000;
                        break;
                    case 25:
                        GameSync.stop();
                        break;
                    case 26:
                        if (GameSync.userId > 0 && GameSync.authResult != 0) {
                            GameSync.setMode(4);
                            break;
                        }
                        if (GameSync.loginAvailable) {
                            GameSync.setMode(0);
                            changeScreen(28, true);
                        }
                        break;
                    case 27:
                        GameSync.stop();
                        GameSync.deadline = GameCanvas.elapsedMillis() + 4000;
                        if (GameSync.userId > 0 && GameSync.authResult != 0) {
                            resetList(1);
                            gameVars[200] = 1;
                            gameVars[201] = 2;
                            break;
                        }
                        if (GameSync.loginAvailable) {
                            GameSync.setMode(0);
                            changeScreen(28, true);
                        }
                        break;
                    case 28:
                        digitCursor = 0;
                        GameSync.deadline = GameCanvas.elapsedMillis() + 4000;
                        break;
                    case 29:
                        GameCanvas.lastKey = 0;
                        break;
                    case 32:
                        faceFrame = 26;
                        break;
                    case 33:
                        if (pendingFirstPick) {
                            gameVars[0] = 0;
                            pendingFirstPick = false;
                            firstPicked = true;
                        } else {
                            gameVars[0] = 1;
                            pendingSecondPick = false;
                            secondPicked = true;
                        }
                        faceFrame = 26;
                        break;
                    case 40:
                        if (menuItemCount == 0) {
                            changeScreen(23, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (state) {
                    case 0:
                        if ((selectionIndex = selectedOption) >= 0 && selectionIndex <= 4) {
                            break;
                        }
                        selectionIndex = 0;
                        break;
                    case 1:
                        gameVars[0] = soundOn ^ 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (state) {
                    case 1:
                        GameSync.stop();
                        if (Config.menuMode == 5) {
                            if (!Config.gameOver) {
                                changeScreen(4, true);
                                break;
                            }
                            changeScreen(3, true);
                            break;
                        }
                        if (Config.menuMode != 4 && Config.playType != 1) {
                            if (!Config.gameOver) {
                                changeScreen(2, true);
                            }
                            break;
                        }
                        if (!Config.gameOver) {
                            changeScreen(6, true);
                            break;
                        }
                        changeScreen(5, true);
                        break;
                    case 7:
                        gameVars[0] = soundOn ^ 1;
                        gameVars[1] = vibrationOn ^ 1;
                        gameVars[2] = selectedOption;
                        gameVars[3] = 10 + selectedOption;
                        break;
                    case 9:
                        switch (savedVars[20]) {
                            case 1:
                                gameVars[0] = 35;
                                gameVars[1] = 0;
                                gameVars[2] = 52;
                                gameVars[3] = 0;
                                break;
                            case 2:
                                gameVars[0] = 36;
                                gameVars[1] = 0;
                                gameVars[2] = 53;
                                gameVars[3] = 0;
                                break;
                            case 3:
                                gameVars[0] = 37;
                                gameVars[1] = 0;
                                gameVars[2] = 54;
                                gameVars[3] = 0;
                                break;
                            case 4:
                                gameVars[0] = 37;
                                gameVars[1] = 1;
                                gameVars[2] = 55;
                                gameVars[3] = 0;
                                break;
                            case 5:
                                gameVars[0] = 37;
                                gameVars[1] = 2;
                                gameVars[2] = 56;
                                gameVars[3] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        selectionIndex = 1;
                        break;
                    case 11:
                    case 12:
                    case 16:
                    case 17:
                        resetText();
                        gameVars[0] = 32768;
                        gameVars[1] = 0;
                        beginText();
                        switch (Config.menuMode) {
                            case 0:
                                {
                                    if (Config.opponentType == 0) {
                                        appendText(481, 0);
                                        break;
                                    }
                                    new StringBuffer().append("MGO: ").append(currentLevelId).toString();
                                    appendText(485, currentLevelId);
                                    break;
                                }
                            case 1:
                            case 5:
                                if (Config.opponentType == 0) {
                                    appendText(481, 0);
                                    break;
                                }
                                appendText(481, 1);
                                break;
                            default:
                                break;
                        }
                        if (state != 11 && state != 12) {
                            appendText(499, 0);
                        } else {
                            appendText(516, 0);
                        }
                        endText();
                        break;
                    case 18:
                        selectionIndex = 1;
                        break;
                    case 23:
                        if (Config.opponentType == 1) {
                            gameVars[0] = 20;
                            break;
                        }
                        gameVars[0] = 19;
                        break;
                    case 25:
                        if (Config.gameState == 39) {
                            SoundManager.currentTrack = 0;
                            setSoftkeyTexts(30, 31);
                        } else {
                            setSoftkeyTexts(31, 126);
                        }
                        gameVars[100] = Config.resultStats[0];
                        gameVars[101] = Config.resultStats[1];
                        gameVars[102] = Config.resultStats[2];
                        gameVars[103] = Config.resultStats[3];
                        gameVars[104] = Config.resultStats[4];
                        gameVars[105] = Config.resultStats[5];
                        gameVars[106] = Config.resultStats[6];
                        gameVars[107] = Config.resultStats[7];
                        gameVars[108] = Config.resultStats[8];
                        gameVars[109] = Config.resultStats[9];
                        gameVars[110] = Config.resultStats[10];
                        gameVars[111] = Config.resultStats[11];
                        break;
                    case 26:
                    case 27:
                        gameVars[0] = 321;
                        if (Config.resultCode != 2) {
                            gameVars[0] = 381;
                        } else if (completionState() == 1 && !firstPicked) {
                            pendingFirstPick = true;
                        } else if (completionState() == 2 && !secondPicked) {
                            pendingSecondPick = true;
                        }
                        if (Config.playType == 0) {
                            gameVars[1] = 3 * Config.levelDefs[selectedLevel][5];
                            if (Config.resultCode == 2) {
                                if (Config.levelRatings[selectedLevel] > 1) {
                                    if (Config.perfectFlag) {
                                        gameVars[1]++;
                                    } else {
                                        gameVars[1] += 2;
                                    }
                                }
                                break;
                            }
                            if (Config.levelRatings[selectedLevel] == 2) {
                                gameVars[1]++;
                                break;
                            }
                            if (Config.levelRatings[selectedLevel] > 2) {
                                gameVars[1] += 2;
                            }
                            break;
                        }
                        if (Config.menuMode == 4) {
                            gameVars[1] = 40 + selectedVariant;
                            break;
                        }
                        gameVars[1] = 39;
                        break;
                    case 28:
                        if (Config.playType == 1) {
                            gameVars[0] = 100;
                            gameVars[1] = selectedVariant;
                            break;
                        }
                        gameVars[0] = 441;
                        gameVars[1] = 3 * Config.levelDefs[selectedLevel][5];
                        if (Config.playType == 0 && Config.levelRatings[selectedLevel] > 0) {
                            if (Config.levelStatus[selectedLevel] == 1) {
                                gameVars[1]++;
                            } else {
                                gameVars[1] += 2;
                            }
                        }
                        break;
                    case 29:
                    case 31:
                        gameVars[0] = 57;
                        switch (Config.gameState) {
                            case 45:
                                gameVars[1] = 0;
                                break;
                            case 46:
                            case 47:
                                gameVars[1] = 1;
                                break;
                            case 48:
                            case 49:
                                gameVars[1] = 2;
                                break;
                            case 50:
                            case 51:
                                gameVars[1] = 3;
                                break;
                            case 52:
                                gameVars[1] = 4;
                                break;
                            case 53:
                                gameVars[1] = 5;
                                break;
                            case 55:
                            case 56:
                                gameVars[1] = 6;
                                break;
                            case 57:
                            case 58:
                                gameVars[1] = 7;
                                break;
                            case 59:
                            case 60:
                                gameVars[1] = 8;
                                break;
                            case 61:
                                gameVars[1] = 9;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 33:
                        if (Config.opponentType == 0) {
                            gameVars[0] = 6;
                            break;
                        }
                        gameVars[0] = 7;
                        break;
                    case 36:
                        gameVars[0] = Config.rewardId;
                        break;
                    case 37:
                    case 38:
                        if (Config.winnerSide == 0) {
                            gameVars[0] = 50;
                            break;
                        }
                        gameVars[0] = 51;
                        break;
                    case 39:
                        gameVars[0] = (MathTables.nextRandom() & 0xffff) % 10;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        applyVars(false);
    }

    private static void updateCounter(int keys, int decreaseKey, int base) {
        if (scrollRange[base + 2] > 0) {
            if ((keys & decreaseKey) != 0) {
                scrollRange[base]--;
                if (scrollRange[base] < 0) {
                    scrollRange[base] = 0;
                }
            }
            if ((keys & decreaseKey + decreaseKey) != 0) {
                scrollRange[base]++;
                if (scrollRange[base] > scrollRange[base + 2]) {
                    scrollRange[base] = scrollRange[base + 2];
                }
            }
            scrollRange[base + 1] = scriptData[scrollRange[base + 4] + (scrollRange[base] << 1)] & 0xff | (scriptData[scrollRange[base + 4] + (scrollRange[base] << 1) + 1] & 0xff) << 8;
        }
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    private static int loadSettings() {
        int missing = 0;
        byte[] data;
        if ((data = ResourceLoader.loadRecord("rms")) != null) {
            int pos = 0;
            selectedOption = readInt(data, 0);
            pos += 4;
            soundOn = readInt(data, 4);
            pos += 4;
            characterType = readInt(data, 8);
            pos += 4;
            difficulty = readInt(data, 12);
            pos += 4;
            selectedLevel = readInt(data, 16);
            pos += 4;
            savedTarget = readInt(data, 20);
            pos += 4;
            credits = readInt(data, 24);
            pos += 4;
            registered = readInt(data, 28) != 0;
            pos += 4;
            hasSaveData = readInt(data, 32) == 1;
            pos += 4;
            pendingFirstPick = readInt(data, 36) != 0;
            pos += 4;
            firstPicked = readInt(data, 40) != 0;
            pos += 4;
            pendingSecondPick = readInt(data, 44) != 0;
            pos += 4;
            secondPicked = readInt(data, 48) != 0;
            pos += 4;
            for (int n = 0; n < 18; n++) {
                Config.levelStatus[n] = readInt(data, pos);
                pos += 4;
            }
            int n = 0;
            while (n < 18) {
                Config.levelRatings[n] = readInt(data, pos);
                n++;
                pos += 4;
            }
            int bonus = 0;
            while (bonus < 20) {
                Config.bonusStatus[bonus] = readInt(data, pos);
                bonus++;
                pos += 4;
            }
            for (int flag = 0; flag < 28; flag++) {
                if (readInt(data, pos) == 1) {
                    unlockedFlags[flag] = true;
                } else {
                    unlockedFlags[flag] = false;
                }
                pos += 4;
            }
            GameSync.userId = readInt(data, pos);
            pos += 4;
            for (int b = 0; b < 20; b++) {
                GameSync.password[b] = (byte) readInt(data, pos);
                pos += 4;
            }
            if ((vibrationOn = readInt(data, pos)) == 1) {
                SoundManager.setVibrationEnabled(true);
            }
            pos += 4;
            sessionCount = readInt(data, pos);
        } else {
            SoundManager.setVibrationEnabled(true);
            missing = 1;
        }
        byte[] photo;
        if ((photo = ResourceLoader.loadRecord("facebook_image")) != null && readInt(photo, 0) != 0) {
            portraitCount = 0;
            portraitSprites[portraitCount] = GameSync.parseResponse(photo, photo.length, portraitCount);
            portraitIds[portraitCount] = GameSync.userId;
            portraitCount++;
        }
        return missing;
    }

    public static int saveSettings() {
        int failed = 0;
        byte[] data = new byte[1024];
        int pos = 0;
        writeInt(data, 0, selectedOption);
        pos += 4;
        writeInt(data, 4, soundOn);
        pos += 4;
        writeInt(data, 8, characterType);
        pos += 4;
        writeInt(data, 12, difficulty);
        pos += 4;
        writeInt(data, 16, selectedLevel);
        pos += 4;
        writeInt(data, 20, savedTarget);
        pos += 4;
        writeInt(data, 24, credits);
        pos += 4;
        writeInt(data, 28, registered ? 1 : 0);
        pos += 4;
        writeInt(data, 32, hasSaveData ? 1 : 0);
        pos += 4;
        writeInt(data, 36, pendingFirstPick ? 1 : 0);
        pos += 4;
        writeInt(data, 40, firstPicked ? 1 : 0);
        pos += 4;
        writeInt(data, 44, pendingSecondPick ? 1 : 0);
        pos += 4;
        writeInt(data, 48, secondPicked ? 1 : 0);
        pos += 4;
        for (int n = 0; n < 18; n++) {
            writeInt(data, pos, Config.levelStatus[n]);
            pos += 4;
        }
        int n = 0;
        while (n < 18) {
            writeInt(data, pos, Config.levelRatings[n]);
            n++;
            pos += 4;
        }
        int bonus = 0;
        while (bonus < 20) {
            writeInt(data, pos, Config.bonusStatus[bonus]);
            bonus++;
            pos += 4;
        }
        for (int flag = 0; flag < 28; flag++) {
            if (unlockedFlags[flag]) {
                writeInt(data, pos, 1);
            } else {
                writeInt(data, pos, 0);
            }
            pos += 4;
        }
        writeInt(data, pos, GameSync.userId);
        pos += 4;
        if (GameSync.password != null) {
            for (int b = 0; b < 20; b++) {
                writeInt(data, pos, GameSync.password[b]);
                pos += 4;
            }
        }
        writeInt(data, pos, vibrationOn);
        pos += 4;
        writeInt(data, pos, sessionCount);
        if (!ResourceLoader.saveRecord("rms", data, 1024)) {
            failed = 1;
        }
        return failed;
    }

    private static void showLoadingBar() {
        if (headerHeight == 0) {
            (currentGraphics = loadingGraphics).setClip(0, 0, 240, 48);
            currentGraphics.setColor(6732731);
            currentGraphics.fillRect(0, 0, 240, 304);
            loadingText = selectText(29, 0);
            drawText(120, 0, 2, loadingText, sliceOffset, sliceLength, 0, 17);
            headerHeight = (scriptData[spriteEnd + 12 + 1] & 0xff) + scriptData[spriteEnd + 12 + 4];
        }
    }

    public static void paintLoading(Graphics graphics, int progress, int total) {
        loadingImage.getHeight();
        graphics.setClip(0, 0, 240, 304);
        graphics.setColor(6732731);
        graphics.fillRect(0, 0, 240, 304);
        if (headerHeight > 0) {
            graphics.drawImage(loadingImage, 0, 181, 20);
        }
        loadingBar.drawFrame(graphics, 120, 166, 0, 0, 20);
        if (progress > 0) {
            if (progress > total) {
                progress = total;
            }
            graphics.setClip(26, 0, loadingBar.frameWidth(1), 304);
            loadingBar.drawFrame(graphics, 120 - loadingBar.frameWidth(1) * (total - progress) / total, 166, 1, 0, 20);
        }
    }

    private static int handleKey(int menu, int state, int keys, int action) {
        switch (menu) {
            case 1:
                switch (action) {
                    case 1:
                    case 2:
                    case 3:
                        {
                            int label;
                            if (action == 1) {
                                label = 206;
                                difficulty = 0;
                            } else if (action == 2) {
                                label = 207;
                                difficulty = 1;
                            } else {
                                label = 208;
                                difficulty = 2;
                            }
                            if (gameVars[0] != label) {
                                gameVars[0] = label;
                                repaintFlag++;
                            }
                            break;
                        }
                    case 4:
                    case 5:
                    case 6:
                        if (action == 4) {
                            characterType = 0;
                        } else if (action == 5) {
                            characterType = 1;
                        } else {
                            characterType = 2;
                        }
                        if (gameVars[0] != characterType) {
                            gameVars[0] = characterType;
                            repaintFlag++;
                        }
                        if ((keys & 0x40) != 0) {
                            handleKey(menu, state, keys, 7);
                            break;
                        }
                        if ((keys & 0x20) != 0) {
                            handleKey(menu, state, keys, 12);
                        }
                        break;
                    case 8:
                        if ((keys & 0xf) != 0) {
                            int column = selectedVariant % 4;
                            int row = selectedVariant / 4;
                            if ((keys & 4) != 0) {
                                row = (row + 5 - 1) % 5;
                            } else if ((keys & 8) != 0) {
                                row = (row + 1) % 5;
                            } else if ((keys & 1) != 0) {
                                column = (column + 4 - 1) % 4;
                            } else if ((keys & 2) != 0) {
                                column = (column + 1) % 4;
                            }
                            selectedVariant = column + (row << 2);
                        }
                        break;
                    case 9:
                        if ((keys & 0xf) != 0) {
                            // four neighbours per level: left, right, up, down
                            int link = selectedLevel << 2;
                            if ((keys & 4) != 0) {
                                link += 2;
                            } else if ((keys & 8) != 0) {
                                link += 3;
                            } else if ((keys & 1) == 0 && (keys & 2) != 0) {
                                link++;
                            }
                            if (levelLinks[link] != 16 && levelLinks[link] != 17 || Config.allUnlocked) {
                                selectedLevel = levelLinks[link];
                            }
                            updateLevelInfo();
                        }
                        break;
                    case 10:
                        if ((keys & 0x20) != 0) {
                            if (menuMode == 4) {
                                changeScreen(18, true);
                            } else {
                                changeScreen(16, true);
                            }
                        }
                        break;
                    case 11:
                        if ((keys & 0x20) != 0) {
                            switch (savedVars[20]) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    changeScreen(21, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 12:
                        if ((keys & 0x20) != 0) {
                            if (savedVars[21] == 2) {
                                changeScreen(9, true);
                            } else {
                                changeScreen(4, true);
                            }
                        }
                        break;
                    case 13:
                        {
                            if ((keys & 0x40) == 0 && (keys & 0x10) == 0) {
                                if ((keys & 0x20) != 0) {
                                    changeScreen(9, true);
                                }
                                break;
                            }
                            Config.resetProgress();
                            saveSettings();
                            changeScreen(9, true);
                            break;
                        }
                    case 14:
                        if ((keys & 0x40) != 0) {
                            if (credits == 0) {
                                changeScreen(32, false);
                                saveSettings();
                            } else {
                                changeScreen(15, false);
                            }
                        }
                        break;
                    case 15:
                        if ((keys & 0x40) == 0 && (keys & 0x10) == 0) {
                            break;
                        }
                        returnToHome = true;
                        faceFrame = 26;
                        selectedLevel = 0;
                        menuMode = 0;
                        levelType = 0;
                        difficulty = 1;
                        gameMode = 0;
                        applyGameSettings();
                        GameCanvas.setScreenMode(5);
                        break;
                    case 16:
                        if ((keys & 0x40) != 0) {
                            switch (savedVars[21]) {
                                case 2:
                                    changeScreen(9, true);
                                    break;
                                default:
                                    changeScreen(15, true);
                                    break;
                            }
                        }
                        break;
                    case 30:
                        if ((keys & 3) != 0) {
                            gameVars[0] ^= 1;
                            if ((soundOn = gameVars[0] ^ 1) != 0) {
                                SoundManager.setSoundEnabled(true);
                                SoundManager.playTrack(0, 2);
                            } else {
                                SoundManager.setSoundEnabled(false);
                            }
                        }
                        break;
                    case 31:
                        if ((keys & 3) != 0) {
                            gameVars[1] ^= 1;
                            if ((vibrationOn = gameVars[1] ^ 1) != 1) {
                                SoundManager.setVibrationEnabled(false);
                            } else {
                                SoundManager.setVibrationEnabled(true);
                                SoundManager.vibrate();
                            }
                        }
                        break;
                    case 34:
                        if ((keys & 2) != 0) {
                            gameVars[2] = (gameVars[2] + 1) % 5;
                        } else if ((keys & 1) != 0) {
                            gameVars[2] = (gameVars[2] + 4) % 5;
                        }
                        selectedOption = gameVars[2];
                        gameVars[3] = 10 + gameVars[2];
                        break;
                    case 50:
                        if (menuCursor > 0) {
                            menuCursor--;
                            switch (subState) {
                                case 23:
                                    loadFriendList(false);
                                    break;
                                case 24:
                                    loadChallengeList(false);
                                    break;
                                default:
                                    break;
                            }
                            selectionIndex = 0;
                            repaintFlag = 1;
                        }
                        break;
                    case 51:
                        if (menuCursor < menuItemCount - 1) {
                            menuCursor++;
                            switch (subState) {
                                case 23:
                                    loadFriendList(false);
                                    break;
                                case 24:
                                    loadChallengeList(false);
                                    break;
                                default:
                                    break;
                            }
                            selectionIndex = 0;
                            repaintFlag = 1;
                        }
                        break;
                    case 52:
                        if ((keys & 0x40) != 0) {
                            if (GameSync.userId > 0 && GameSync.authResult != 0) {
                                changeScreen(30, true);
                                GameSync.setMode(2);
                            } else if (GameSync.loginAvailable) {
                                GameSync.setMode(0);
                                changeScreen(36, true);
                            }
                        }
                        break;
                    case 53:
                        changeScreen(30, true);
                        GameSync.setMode(7);
                        break;
                    case 55:
                        if ((keys & 0x40) != 0) {
                            GameSync.setMode(6);
                        }
                        break;
                    case 56:
                    case 57:
                    case 58:
                        {
                            if ((keys & 0x40) != 0) {
                                int label;
                                if (action == 56) {
                                    label = 206;
                                    difficulty = 0;
                                } else if (action == 57) {
                                    label = 207;
                                    difficulty = 1;
                                } else {
                                    label = 208;
                                    difficulty = 2;
                                }
                                if (gameVars[0] != label) {
                                    gameVars[0] = label;
                                    repaintFlag++;
                                }
                                GameSync.opponentId = levelIdsB[menuCursor];
                                GameSync.setMode(9);
                                break;
                            }
                            int label;
                            if (action == 56) {
                                label = 206;
                                difficulty = 0;
                            } else if (action == 57) {
                                label = 207;
                                difficulty = 1;
                            } else {
                                label = 208;
                                difficulty = 2;
                            }
                            if (gameVars[0] != label) {
                                gameVars[0] = label;
                                repaintFlag++;
                            }
                            break;
                        }
                    case 59:
                        if (GameSync.userId > 0 && GameSync.authResult != 0) {
                            changeScreen(30, true);
                            GameSync.setMode(3);
                            break;
                        }
                        if (GameSync.loginAvailable) {
                            GameSync.setMode(0);
                            changeScreen(36, true);
                        }
                        break;
                    case 60:
                        if ((keys & 0x40) != 0) {
                            changeScreen(30, true);
                            GameSync.setMode(18);
                        }
                        break;
                    case 62:
                        if (optionsOpen) {
                            handleOptionsKey(menu, keys);
                            break;
                        }
                        if ((keys & 0xc) != 0) {
                            moveListCursor(keys);
                            break;
                        }
                        if ((keys & 0x40) != 0) {
                            if (totalRows > 0) {
                                openOptions(2);
                                break;
                            }
                            openOptions(1);
                            break;
                        }
                        handleLobbyKey(menu, state, keys);
                        break;
                    case 63:
                        if (optionsOpen) {
                            handleOptionsKey(menu, keys);
                            break;
                        }
                        if ((keys & 0xc) != 0) {
                            moveListCursor(keys);
                            break;
                        }
                        if ((keys & 0x40) != 0) {
                            if (totalRows > 0) {
                                openOptions(4);
                                break;
                            }
                            openOptions(3);
                            break;
                        }
                        handleLobbyKey(menu, state, keys);
                        break;
                    case 64:
                        if ((keys & 0x40) != 0) {
                            if (state == 26) {
                                changeScreen(25, true);
                                break;
                            }
                            changeScreen(26, true);
                            break;
                        }
                        handleLobbyKey(menu, state, keys);
                        break;
                    case 65:
                        {
                            int pages;
                            if ((pages = totalRows - visibleRows + 1) < 1) {
                                pages = 1;
                            }
                            if ((keys & 4) != 0) {
                                scrollTop = (scrollTop + pages - 1) % pages;
                            } else if ((keys & 8) != 0) {
                                scrollTop = (scrollTop + 1) % pages;
                            }
                            handleLobbyKey(menu, state, keys);
                            break;
                        }
                    case 66:
                        if ((keys & 0x40) != 0) {
                            changeScreen(29, false);
                        }
                        handleLobbyKey(menu, state, keys);
                        break;
                    case 67:
                        if (GameCanvas.lastKey >= 48 && GameCanvas.lastKey <= 57) {
                            digits[digitCursor] = GameCanvas.lastKey - 48;
                            digitCursor++;
                            GameCanvas.lastKey = 0;
                            keys = 0;
                            repaintFlag++;
                        } else if ((keys & 0x40) != 0) {
                            handleKey(menu, state, keys, 53);
                        } else if ((keys & 0x20) != 0) {
                            changeScreen(28, true);
                        } else if ((keys & 1) != 0) {
                            digitCursor--;
                        } else if ((keys & 2) != 0) {
                            digitCursor++;
                        }
                        if (digitCursor >= 9) {
                            digitCursor = 8;
                        }
                        if (digitCursor < 0) {
                            digitCursor = 0;
                        }
                        break;
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 80:
                        if (digitCursor < 9) {
                            gameVars[digitCursor] = digits[digitCursor] = action - 71 + 1;
                            if (digits[digitCursor] == 10) {
                                digits[digitCursor] = 0;
                                gameVars[digitCursor] = 0;
                            }
                            digitCursor++;
                        }
                        changeScreen(29, false);
                        break;
                    case 81:
                        if (digitCursor > 0) {
                            digitCursor--;
                            digits[digitCursor] = 0;
                            gameVars[digitCursor] = 10;
                        }
                        changeScreen(29, false);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (action) {
                    case 30:
                        if ((keys & 3) != 0) {
                            gameVars[0] ^= 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (action) {
                    case 2:
                        if ((keys & 0x40) != 0) {
                            Config.setStage(Config.gameState + 1);
                            if (Config.gameState == 61) {
                                changeScreen(31, true);
                            } else {
                                switch (Config.gameState) {
                                    case 47:
                                    case 49:
                                    case 51:
                                    case 54:
                                    case 56:
                                    case 58:
                                    case 60:
                                        changeScreen(30, true);
                                        break;
                                    default:
                                        changeScreen(29, true);
                                        break;
                                }
                            }
                        }
                        break;
                    case 30:
                        if ((keys & 3) != 0 && System.currentTimeMillis() - lastToggleTime >= 1200L) {
                            lastToggleTime = System.currentTimeMillis();
                            gameVars[0] ^= 1;
                            if ((soundOn = gameVars[0] ^ 1) != 0) {
                                SoundManager.setSoundEnabled(true);
                                SoundManager.playTrack(1, 1);
                            } else {
                                SoundManager.setSoundEnabled(false);
                            }
                        }
                        break;
                    case 31:
                        if ((keys & 3) != 0) {
                            gameVars[1] ^= 1;
                            if ((vibrationOn = gameVars[1] ^ 1) != 1) {
                                SoundManager.setVibrationEnabled(false);
                            } else {
                                SoundManager.setVibrationEnabled(true);
                                SoundManager.vibrate();
                            }
                        }
                        break;
                    case 34:
                        if ((keys & 0x42) != 0) {
                            gameVars[2] = (gameVars[2] + 1) % 5;
                        } else if ((keys & 1) != 0) {
                            gameVars[2] = (gameVars[2] + 4) % 5;
                        }
                        selectedOption = gameVars[2];
                        gameVars[3] = 10 + gameVars[2];
                        break;
                    case 35:
                        if (Config.gameState == 39) {
                            if ((keys & 0x40) != 0) {
                                GameCanvas.setScreenMode(3);
                            }
                            break;
                        }
                        if ((keys & 0x20) != 0) {
                            changeScreen(1, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return keys;
    }

    private static void handleExit(int menu, int exitCode) {
        new StringBuffer().append("onExit(").append(menu).append(",").append(exitCode).append(")").toString();
        pendingExit = exitCode;
        switch (menu) {
            case 1:
                changeScreen(35, true);
                return;
            case 2:
                changeScreen(2, true);
                return;
            case 3:
                changeScreen(0, true);
                break;
            default:
                break;
        }
    }

    public static void startQuickMatch() {
        menuMode = 5;
        levelType = 0;
        if (!GameSync.noGames || Config.resetFlag) {
            switch (GameSync.values[11]) {
                case 0:
                    difficulty = 1;
                    gameMode = 1;
                    break;
                case 1:
                    difficulty = 0;
                    gameMode = 0;
                    break;
                case 2:
                    difficulty = 2;
                    gameMode = 2;
                    break;
                default:
                    break;
            }
        }
        applyGameSettings();
        GameCanvas.setScreenMode(5);
    }

    private static void resetList(int count) {
        menuCursor = 0;
        visibleRows = 1;
        totalRows = count;
        scrollTop = 0;
        listDirty = false;
        optionsOpen = false;
    }

    private static void handleLobbyKey(int menu, int state, int keys) {
        if ((keys & 2) != 0) {
            switch (state) {
                case 23:
                    {
                        handleKey(menu, state, 64, 59);
                        return;
                    }
                case 24:
                    changeScreen(25, true);
                    return;
                case 25:
                case 26:
                    changeScreen(28, true);
                    return;
                case 27:
                    changeScreen(28, true);
                    return;
                case 28:
                    if (GameSync.userId > 0) {
                        handleKey(menu, state, 64, 52);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if ((keys & 1) != 0) {
            switch (state) {
                case 23:
                    changeScreen(28, true);
                    return;
                case 24:
                    {
                        handleKey(menu, state, 64, 52);
                        return;
                    }
                case 25:
                case 26:
                    {
                        handleKey(menu, state, 64, 59);
                        return;
                    }
                case 27:
                    changeScreen(25, true);
                    return;
                case 28:
                    if (GameSync.userId > 0) {
                        changeScreen(25, true);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if ((keys & 0x20) != 0) {
            changeScreen(4, true);
        }
    }

    private static boolean moveListCursor(int keys) {
        if ((keys & 0xc) != 0 && totalRows != 0) {
            if ((keys & 4) != 0) {
                menuCursor = (menuCursor + totalRows - 1) % totalRows;
            } else if ((keys & 8) != 0) {
                menuCursor = (menuCursor + 1) % totalRows;
            }
            if (menuCursor < scrollTop) {
                scrollTop = menuCursor;
            }
            if (menuCursor >= scrollTop + visibleRows) {
                scrollTop = menuCursor - visibleRows + 1;
            }
            return true;
        }
        return false;
    }

    private static void handleOptionsKey(int menu, int keys) {
        if ((keys & 0x40) != 0) {
            switch (optionActions[optionCursor * 3 + 2]) {
                case 1:
                    handleExit(menu, 2);
                    return;
                case 2:
                    optionsOpen = false;
                    changeScreen(40, true);
                    return;
                case 3:
                    optionsOpen = false;
                    handleExit(menu, 9);
                    return;
                case 4:
                    optionsOpen = false;
                    handleExit(menu, 10);
                    return;
                case 5:
                    changeScreen(14, true);
                    break;
                default:
                    break;
            }
            return;
        }
        if ((keys & 0x20) != 0) {
            optionsOpen = false;
            return;
        }
        if ((keys & 4) != 0) {
            optionCursor = (optionCursor + optionCount - 1) % optionCount;
            return;
        }
        if ((keys & 8) != 0) {
            optionCursor = (optionCursor + 1) % optionCount;
        }
    }

    // each option is a triple: text group, text index, action
    private static void openOptions(int kind) {
        optionsOpen = true;
        optionCursor = 0;
        int count = 0;
        switch (kind) {
            case 2:
                optionActions[0] = 68;
                optionActions[1] = 17;
                optionActions[2] = 1;
                optionActions[3] = 68;
                optionActions[4] = 16;
                optionActions[5] = 2;
                count += 2;
                break;
            case 4:
                optionActions[0] = 68;
                if (levelTiers[menuCursor] == -1) {
                    optionActions[1] = 19;
                } else {
                    optionActions[1] = 20;
                }
                optionActions[2] = 5;
                count++;
                break;
            default:
                break;
        }
        optionActions[count * 3] = 68;
        optionActions[count * 3 + 1] = 30;
        switch (kind) {
            case 1:
            case 2:
                optionActions[count * 3 + 2] = 3;
                break;
            case 3:
            case 4:
                optionActions[count * 3 + 2] = 4;
                break;
            default:
                break;
        }
        count++;
        optionCount = count;
    }

    public static void applyGameSettings() {
        Config.characterType = characterType;
        Config.menuMode = menuMode;
        Config.playType = levelType;
        Config.difficulty = difficulty;
        Config.bonusLevel = bonusLevel;
        switch (menuMode) {
            case 1:
            case 3:
            case 5:
                switch (difficulty) {
                    case 0:
                        gameMode = 1;
                        break;
                    case 1:
                        gameMode = 0;
                        break;
                    case 2:
                        gameMode = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                gameMode = 3;
                break;
            default:
                break;
        }
        Config.gameMode = gameMode;
        if (menuMode == 0 && levelType == 0) {
            for (int i = 0; i < 9; i++) {
                Config.difficultyParams[i] = difficultyTable[tableIndex][i];
            }
        }
        switch (gameMode) {
            case 0:
                Config.aiMode = 0;
                break;
            case 1:
                Config.aiMode = 2;
                break;
            case 2:
                Config.aiMode = 1;
                break;
            case 3:
                Config.aiMode = 3;
                break;
            case 4:
                Config.aiMode = 4;
                break;
            default:
                break;
        }
        Config.gridColumns = 13;
        Config.gridRows = 13;
    }

    private static void updateLevelInfo() {
        gameVars[0] = 0;
        gameVars[1] = Config.levelStatus[selectedLevel] - 2;
        if (gameVars[1] < 0) {
            gameVars[1] = 5;
        }
        gameVars[2] = Config.levelDefs[selectedLevel][0];
        if (Config.levelDefs[selectedLevel][1] == 0) {
            gameVars[3] = Config.levelDefs[selectedLevel][2];
        } else {
            gameVars[3] = 3;
        }
        int averageRank;
        if (Config.levelStatus[0] == 1 && Config.levelStatus[1] == 1 && Config.levelStatus[2] == 1) {
            averageRank = -1;
        } else {
            int rated = 0;
            int total = 0;
            for (int i = 0; i < 18; i++) {
                if (Config.levelStatus[i] >= 2 && Config.levelStatus[i] <= 6) {
                    total += Config.levelStatus[i] - 2;
                    rated++;
                }
            }
            averageRank = total / rated;
            if (total * 1000 / rated % 1000 >= 500) {
                averageRank++;
            }
        }
        gameVars[4] = averageRank + 19;
        if (averageRank == -1) {
            gameVars[7] = 0;
            gameVars[6] = 31;
        } else {
            gameVars[7] = 1;
            gameVars[6] = 238;
        }
        levelType = Config.levelDefs[selectedLevel][1];
        difficulty = Config.levelDefs[selectedLevel][2];
        gameMode = Config.levelDefs[selectedLevel][3];
        currentLevelId = Config.levelDefs[selectedLevel][0];
        tableIndex = Config.levelDefs[selectedLevel][6];
        pendingFaceFrame = Config.levelDefs[selectedLevel][0] << 1;
        gameVars[5] = 1;
        if (Config.levelStatus[selectedLevel] == 0) {
            pendingFaceFrame |= 1;
            gameVars[5] = 0;
        }
        Config.allUnlocked = true;
        for (int i = 0; i < 16; i++) {
            if (Config.levelStatus[i] == 0 || Config.levelStatus[i] == 1 || Config.levelStatus[i] == 6 || Config.levelStatus[i] == 5) {
                Config.allUnlocked = false;
                break;
            }
        }
        int blocked = 0;
        for (int i = 0; i < 16; i++) {
            if (Config.levelStatus[i] == 0 || Config.levelStatus[i] == 1) {
                blocked = 1;
            }
            if (blocked == 0 && Config.levelStatus[i + 1] == 0) {
                switch (i) {
                    case 2:
                        Config.levelStatus[3] = 1;
                        Config.levelStatus[4] = 1;
                        Config.levelStatus[5] = 1;
                        break;
                    case 5:
                        Config.levelStatus[6] = 1;
                        Config.levelStatus[7] = 1;
                        Config.levelStatus[8] = 1;
                        Config.levelStatus[9] = 1;
                        break;
                    case 9:
                        Config.levelStatus[10] = 1;
                        Config.levelStatus[11] = 1;
                        Config.levelStatus[12] = 1;
                        break;
                    case 12:
                        Config.levelStatus[13] = 1;
                        Config.levelStatus[14] = 1;
                        break;
                    case 14:
                        Config.levelStatus[15] = 1;
                        break;
                    case 15:
                        Config.levelStatus[16] = 1;
                        Config.levelStatus[17] = 1;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void updateBonusInfo() {
        for (int i = 0; i < 16; i++) {
            if (Config.bonusStatus[i + 4] == 0 && (Config.levelStatus[i] == 2 || Config.levelStatus[i] == 3)) {
                Config.bonusStatus[i + 4] = 1;
            }
        }
        bonusLevel = savedTarget;
        levelType = 1;
        difficulty = 1;
        pendingFaceFrame = 26;
        gameVars[5] = 1;
        if (Config.bonusStatus[savedTarget] == 0) {
            gameVars[5] = 0;
        }
    }

    public static void refreshBadges() {
        for (int i = 0; i < 28; i++) {
            unlockedFlags[i] = false;
        }
        for (int i = 0; i < 53; i++) {
            if (GameSync.isReady(0, i)) {
                int eventId = GameSync.readInt(0, i);
                int badge = spriteMap[eventId];
                unlockedFlags[badge] = true;
            }
        }
    }

    public static void loadFriendList(boolean reload) {
        repaintFlag = 2;
        if (reload) {
            loadedExtra = 0;
            loadedCount = 0;
            menuItemCount = savedCount = GameSync.findFreeRow(40);
            for (int i = 0; i < menuItemCount; i++) {
                levelIds[i] = GameSync.readInt(i, 0);
                if (GameSync.readInt(i, 2) == 0) {
                    levelLocked[i] = true;
                } else {
                    levelLocked[i] = false;
                }
                byte[] name = GameSync.readBytes(i, 3);
                decodeUtf8(levelNamesA[i], name, 20);
                levelRanks[i] = GameSync.readInt(i, 4);
                if (GameSync.readInt(i, 5) == 0) {
                    levelUnlocked[i] = false;
                } else {
                    levelUnlocked[i] = true;
                }
                levelStars[i] = GameSync.readInt(i, 6);
            }
            if (GameSync.userId > 0) {
                loadedIds[loadedCount] = GameSync.userId;
                loadedCount++;
            }
            GameSync.reset();
        }
        menuItemCount = savedCount;
        listDirty = false;
        updateListFlag();
        resetList(savedCount);
    }

    private static void updateListFlag() {
        if (menuItemCount > 0 && menuCursor < menuItemCount) {
            gameVars[180] = 1;
            return;
        }
        gameVars[180] = 0;
    }

    public static void loadChallengeList(boolean reload) {
        if (reload) {
            loadedExtra = 0;
            loadedCount = 0;
            menuItemCount = savedCountB = GameSync.findFreeRow(40);
            for (int i = 0; i < menuItemCount; i++) {
                levelIdsB[i] = GameSync.readInt(i, 0);
                byte[] name = GameSync.readBytes(i, 1);
                decodeUtf8(levelNamesB[i], name, 20);
                if (GameSync.readInt(i, 2) == 0) {
                    levelFlagB[i] = false;
                } else {
                    levelFlagB[i] = true;
                }
                levelTiers[i] = GameSync.readInt(i, 3);
            }
            GameSync.reset();
        }
        menuItemCount = savedCountB;
        updateListFlag();
    }

    public static void setRegistered(boolean value) {
        if (registered == value) {
            return;
        }
        registered = value;
        saveSettings();
    }

    private static int completionState() {
        int cleared = 0;
        int allBest = 1;
        for (int i = 0; i < 18; i++) {
            if (Config.levelStatus[i] != 0 && Config.levelStatus[i] != 1) {
                cleared++;
                if (Config.levelStatus[i] != 2) {
                    allBest = 0;
                }
            }
        }
        if (cleared == 16) {
            return 1;
        }
        if (cleared == 18 && allBest != 0) {
            return 2;
        }
        return 0;
    }

    private static void decodeUtf8(char[] out, byte[] bytes, int maxLength) {
        int length;
        if (bytes == null) {
            length = 0;
        } else {
            int end;
            for (end = 0; end < bytes.length && bytes[end] != 0; end++) {}
            length = end;
            if (end > 20) {
                length = 20;
            }
        }
        int count = 0;
        int pos = 0;
        while (pos < length) {
            if ((bytes[pos] & 0x80) != 0) {
                int size;
                for (size = 1; (bytes[pos] & 1 << 7 - size) != 0 && size < 7; size++) {}
                int code = bytes[pos] & (1 << 7 - size) - 1;
                while (size > 1) {
                    code = code << 6 | bytes[pos + 1] & 0x3f;
                    size--;
                    pos++;
                }
                out[count] = (char) code;
            } else {
                out[count] = (char) bytes[pos];
            }
            count++;
            pos++;
        }
        for (; count < 20; count++) {
            out[count] = '\0';
        }
    }

    public static void resetText() {
        textWordCount = 0;
        textCharPos = 0;
    }

    public static void beginText() {
        textWidths[textWordCount] = 0;
    }

    public static void endText() {
        textWordCount++;
    }

    private static void appendText(int id, int index) {
        Backdrop.loadText(id + index, currentText);
        int length = currentText.getLength();
        textWidths[textWordCount] += length;
        int i = 0;
        while (i < length) {
            wideBuffer.setCharAt(textCharPos, currentText.charAt(i));
            i++;
            textCharPos++;
        }
    }

    public static void appendString(String text) {
        int length = text.length();
        textWidths[textWordCount] += length;
        int i = 0;
        while (i < length) {
            wideBuffer.setCharAt(textCharPos, text.charAt(i));
            i++;
            textCharPos++;
        }
    }

    public static void appendNumber(int value) {
        int divisor;
        for (divisor = 1; value / divisor > 9; divisor *= 10) {}
        while (divisor > 0) {
            wideBuffer.setCharAt(textCharPos, (char) (48 + value / divisor % 10));
            divisor /= 10;
            textCharPos++;
            textWidths[textWordCount]++;
        }
    }

    private static void appendChar(int character) {
        textWidths[textWordCount] = 1;
        wideBuffer.setCharAt(textCharPos, (char) character);
        textCharPos++;
        textWordCount++;
    }

    public static int findPortrait(int id) {
        if (id == 0) {
            return -1;
        }
        for (int i = 0; i < 80; i++) {
            if (portraitIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static void applyLanguage(int language, boolean redrawHeader) {
        Backdrop.setLanguage(language);
        if (redrawHeader) {
            headerHeight = 0;
            showLoadingBar();
        }
    }

    private static boolean initRenderer(int option) {
        boolean fallback = false;
        try {
            Backdrop.setMidlet(GameCanvas.midlet);
            Backdrop.loadHeader(ResourceLoader.loadBytes("/hdr"));
            int language;
            if ((language = Backdrop.resolveLanguage(option)) < 0) {
                selectedOption = language = -1 - language;
                fallback = true;
            }
            Backdrop.setLanguage(language);
            Backdrop.setMode(2);
            menuScreen = new BackdropScreen();
        } catch (Exception e) {}
        return fallback;
    }

    public static short[] wrapMessage() {
        selectSprite(0, 0);
        return Backdrop.wrapText(currentText = selectText(314, 0), 238);
    }

    public static void drawMessage(short[] lines) {
        Backdrop.drawWrappedText(currentText, lines, 1, lines[0], 120, 304 - Backdrop.getLineHeight() * (lines[0] + 1), 17);
    }

    private static void selectSprite(int font, int frame) {
        if (font != lastFont || frame != lastFontFrame) {
            sprites[scriptData[spriteEnd + font * 6] & 0xff].saveFrame(frame);
            lastFont = font;
            lastFontFrame = frame;
        }
    }
}
