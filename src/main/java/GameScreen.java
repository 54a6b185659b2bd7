import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    public static boolean labelsSwapped = false;

    public static final String[] directionKeys =
            {"2", "8", "4", "6"};

    public static byte playerIndex;

    boolean started = false;

    public byte lineOffset = 0;

    // Colours of the visible menu rows, top to bottom
    public static final int[] paletteOffsets = {0, 0, 12845056, 0, 0};

    private static int reservedValue = 0;
    private static int accentColor = 16777011;
    private static int defaultTextColor = paletteOffsets[1];
    private static int dimColor = paletteOffsets[1];
    private static int highlightColor = paletteOffsets[2];
    private static int alternateColor = 10057472;
    public static int textColor = defaultTextColor;
    public static int secondaryColor = dimColor;

    private static int textBaseY = 35;
    private static byte maxTextLines = 5;
    private static short wrapWidth;
    private static short textY = 65;
    private short lineSpacing = 18;
    private byte visibleRadius = 5;
    private static short textX = 8;

    protected int topBarWidth;
    protected int menuTop;
    protected int minCharCode = 65;
    protected int maxCharCode = 93;
    protected int columnWidth = 0;
    protected int fontHeight = 0;

    public static byte pickedIndex = 0;
    public static byte steerInput = 0;
    public static int healthAtPit = 0;
    public static long tyreAllowance = 400000L;
    public static long lapStart = 0L;
    public String lastTimeText;
    public static long gameStart = 0L;
    public static long pauseStart = 0L;
    public static long timerOrigin = 0L;
    public static long pitEndTime = 0L;
    public static long repairStart = 0L;
    public static long repairWait = 0L;
    public static long clockBase = 0L;
    public static long lastSecondTick = 0L;
    public static boolean playerWon = false;
    public static boolean seriesOver = false;
    public static boolean plainTime = false;
    public static long raceTime;
    public static long bestTime = 5940000L;

    public static long[] bestTimes;
    public static String[] bestNames;
    public static String[] rankNames;
    public static int[] rankScores;
    public static long[][] raceResults;
    public static byte playerRank;
    public static String[] raceNames;
    public static int[][] standings;
    public static int[][] savedStandings;

    public static byte secondTicks = 0;
    public static boolean skipPaint = false;
    protected static boolean running = false;
    public static long pausedTotal = 0L;
    private static long enterTime = 0L;
    public static boolean hasSave;
    public static boolean championshipStarted = false;
    public static boolean editingName = false;
    public static byte levelSelect;
    public static byte levelBase = 101;
    public static byte creditIndex;
    public static byte selectedItem;
    public static byte nameBase = 111;
    public static boolean inChampionship = false;
    public static boolean singleRace = false;
    public static boolean inRace = false;
    public static boolean racing = false;
    public static boolean roundOver = false;
    public static byte savedLapCount;

    public final byte[] mainMenuItems = {-75, -74, -123, -125, -124};
    public static final byte[] introItems = {-119, -105, -46, -47};
    public static byte[] singleRaceItems = {-115, -53, -52};
    public final byte[] confirmItems = {-113, -112};
    public static byte[] raceItems = {-111, -110, -109, -108, -107, -106};
    public static byte[] settingsItems = {-116, -119, -105, -46, -104};
    public static byte[] levelItems = {-102, -101, -62, -47};
    public static byte[] levelSelectItems = {
        -100, -99, -98, -97, -96, -95, -94, -93, -92, -91, -90, -89, -88, -87, -86, -85, -84, -83};
    public static byte[] difficultyItems = new byte[0];
    public static byte[] tyreItems = {-76, -78, -77};
    public static byte[] emptyItems = new byte[0];
    public static byte[] noItems = new byte[0];
    public static byte[] currentMenu;

    public byte[][] menuStack;
    public byte stackDepth = 0;
    public byte[] cursorStack;
    public static byte cursorIndex = 0;
    public static byte subState;
    public byte[] stateStack;

    public static int[] rainX;
    public static int[] rainY;
    public static byte[] rainLength;
    public static byte rainCount = 80;

    public static boolean raining = false;
    public static boolean wasRaining = false;
    public static int eventTimer = -1;
    public static byte eventId;
    public static byte lastEvent = 13;
    public static byte eventKind;
    public static boolean eventActive = false;
    public static byte eventCount = 0;
    public static byte[] usedEvents = {-1, -1, -1, -1, -1};

    public static byte letterCursor = 0;
    public static byte[] letterIndices =
            {1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    long lastBlink = 0L;
    long blinkMs = 350L;
    boolean cursorVisible = false;
    public static long frameSleepMs = 0L;

    public short loadStep = 0;
    public static byte screenState = 0;

    public static int canvasWidth;
    public static int canvasHeight;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cameraRight = cameraX + canvasWidth;
    public static int cameraBottom = cameraX + canvasHeight;
    public int prevCameraX = 0;
    public int prevCameraY = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    private Game game;
    private static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lineStep = boldFont.getHeight() - 3;
    private static int scrollOffset;
    private static int lastTextEnd;
    public static Font defaultFont;
    public static Font boldDefaultFont;
    public static Car playerCar;
    String currentText = null;
    public static short camStepX;
    public static short camStepY;
    public static short centerOffsetX = (short) (canvasWidth >> 1);
    public static short centerOffsetY = (short) (canvasHeight >> 1);
    public static final byte[] placePoints =
            {10, 8, 6, 5, 4, 3};
    public static int rollValue = -1;
    public static LoaderThread gameLoop;
    public static Thread loopThread;
    public static boolean finishing = false;
    short finishTimer = 0;
    public static Car savedCar;
    public boolean keyDown = false;
    public int pendingKey = 0;

    public static byte glyphWidth;
    public static byte glyphHeight;
    public static byte rowHeight;
    public static byte charSpacing;
    public static byte rowSpacing;

    public static StringBuffer textBuffer = new StringBuffer();

    public byte volumeLevel = 10;

    public static boolean firstFrame = true;

    public static byte loadedBackdrop = -1;

    int logoRadius = 0;
    int logoStep = 2;
    int logoBackground = 16777215;
    int logoRing = 0;
    public static byte flashFrames = -1;

    public short steerTarget = 0;
    public short steerOffset = 0;
    public static byte introFrames = 0;
    public static long nowMs = 0L;
    public static byte loadProgress;
    public byte idleCount = 10;

    static Image topBarImage = null;

    public GameScreen(Game game) {
        setFullScreenMode(true);
        this.game = game;
        screenWidth = getWidth();
        screenHeight = 204;
        centerX = screenWidth >> 1;
        canvasHeight = screenHeight;
        canvasWidth = screenWidth;
        camStepX = (short) (canvasWidth >> 3);
        camStepY = (short) (canvasHeight >> 3);
        centerOffsetX = (short) (canvasWidth >> 1);
        centerOffsetY = (short) (canvasHeight >> 1);
        playerIndex = GameMap.maxSprites;

        defaultFont = Font.getDefaultFont();
        boldDefaultFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());

        subState = 0;
        raceResults = new long[6][2];
        bestTimes = new long[18];
        bestNames = new String[18];
        rankNames = new String[5];
        rankScores = new int[5];
        savedStandings = new int[6][2];
        raceNames = new String[6];
        standings = new int[6][2];
        menuStack = new byte[12][];
        cursorStack = new byte[12];
        stateStack = new byte[12];
        usedEvents = new byte[5];
        wrapWidth = (short) (canvasWidth - 10);
        rainX = new int[rainCount];
        rainY = new int[rainCount];
        rainLength = new byte[rainCount];

        try {
            Assets.loadIndex();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public final void init() {
        columnWidth = maxCharWidth();
        fontHeight = boldDefaultFont.getHeight();
        started = true;
        skipPaint = false;
    }

    public final void start() {
        running = true;
        setScreen((byte) 1);
        loadStep = 0;
        run();
    }

    public final void loadLevel(byte level) {
        GameMap.loadLevel(level, this);

        prevCameraX = cameraX;
        prevCameraY = cameraY;
        updateCamera(Car.globalHeading);

        for (byte i = 0; i < GameMap.spriteCount; i++) {
            Car.resetCar(GameMap.sprites[i]);
        }

        clockBase = 0L;
        gameStart = nowMs;
        pauseStart = 0L;
        lapStart = 0L;
        introFrames = 62;
        Car.leadingFlag = false;
        Car.inputBits = 0;
        finishing = false;
    }

    // Called once the finish delay has run out
    public final void showResults() {
        playerCar = savedCar;

        if (roundOver && inRace && !racing) {
            subState = 9;
            computeRanking();
            Assets.savePlayer();
            Assets.saveSettings();
            setMessage(Assets.getString((short) -80));
            setScreen((byte) 6);
            GameMap.singleMode = false;
            return;
        }
        if (roundOver && racing) {
            Assets.playMusic(null, (byte) 0);
            subState = 12;
            if (bestTime < bestTimes[GameMap.levelIndex]) {
                bestTimes[GameMap.levelIndex] = bestTime;
                bestNames[GameMap.levelIndex] = Assets.getString((short) (selectedItem - nameBase));
            }
            finishRace();
            setMessage(Assets.getString((short) -64));
            bestTime = 5940000L;
            setScreen((byte) 6);
        }
    }

    public final void finishRound(byte unused) {
        pauseStart = nowMs;
        if (!finishing) {
            finishing = true;
            finishTimer = 20;
            playerCar.topSpeed = (short) (playerCar.topSpeed >> 1);
            playerCar.maxSpeed = playerCar.topSpeed;
            savedCar = playerCar;
            playerCar = null;
            roundOver = true;
        }
    }

    public final void handlePitStopKey(int i) {
        if (i != 21 && i != 22 && i != -22 && i != -21 && i < 0) {
            i = getGameAction(i);
        }
        if (i - 48 == eventId) {
            eventActive = false;
            if (eventCount < 2) {
                GameMap.sprites[selectedItem].phase = cursorIndex;
            }
            if (eventCount == 4) {
                eventId = 12;
                eventActive = false;
                repairStart = nowMs;
                for (byte j = 0; j < GameMap.spriteCount; j++) {
                    Car c = GameMap.sprites[j];
                    Car.setupSpeed(c, (byte) 2);
                    if (j == selectedItem) {
                        if (healthAtPit < c.baseSpeed * 20 / 100) {
                            repairWait = 7000L;
                        } else if (healthAtPit >= c.baseSpeed * 20 / 100 && healthAtPit < c.baseSpeed * 45 / 100) {
                            repairWait = 5000L;
                        } else if (healthAtPit < c.baseSpeed * 70 / 100 && healthAtPit >= c.baseSpeed * 45 / 100) {
                            repairWait = 3000L;
                        } else {
                            repairWait = 0L;
                        }
                    }
                }
            }
            if (eventCount < 5) {
                Assets.playMusic(null, (byte) 1);
            } else if (eventCount == 5) {
                pitEndTime = nowMs;
                playerCar.wheelLost = false;
                lastEvent = 12;
                eventCount = 0;
                setScreen((byte) 0);
                if (GameMap.lapCount > 4) {
                    GameMap.sprites[selectedItem].lapEnergy = tyreAllowance * (GameMap.lapCount / 2);
                } else {
                    GameMap.sprites[selectedItem].lapEnergy = tyreAllowance;
                }
                Car car = GameMap.sprites[selectedItem];
                car.speed = car.baseSpeed;
                Car.setupSpeed(car, (byte) 2);
                pitEndTime = System.currentTimeMillis();
                setSpeed(raining, car);
                setScreen((byte) 0);
                currentMenu = introItems;
                subState = 1;
                cursorIndex = 0;
                repairStart = 0L;
                Assets.playMusic(null, (byte) 2);
            }
        }
        switch (i) {
            case 2:
                if (eventCount < 2) {
                    cursorIndex--;
                    if (subState == 6 && inRace) {
                        if (cursorIndex < 1) {
                            cursorIndex = (byte) (currentMenu.length - 1);
                            return;
                        }
                        break;
                    }
                    if (cursorIndex < 0) {
                        cursorIndex = (byte) (currentMenu.length - 1);
                        return;
                    }
                }
                break;

            case 5:
                if (eventCount < 2) {
                    cursorIndex++;
                    if (subState == 6 && inRace) {
                        if (cursorIndex > currentMenu.length - 1) {
                            cursorIndex = 1;
                            return;
                        }
                        break;
                    }
                    if (cursorIndex > currentMenu.length - 1) {
                        cursorIndex = 0;
                    }
                }
                break;

            default:
                break;
        }
    }

    public final void handleKeyDown(int i) {
        if (i != 21 && i != 22 && i != -22 && i != -21) {
            if (i < 0) {
                i = getGameAction(i);
            }
        } else {
            stackDepth++;
            enterState(true);
            Assets.stopMusic();
            if (Assets.musicEnabled) {
                Assets.playMusic(null, (byte) 0);
            }
        }
        switch (i) {
            case 1:
            case 50:
                Car.inputBits |= 4;
                Car.leadingFlag = true;
                return;

            case 2:
            case 52:
                if (!finishing) {
                    steerInput = -2;
                }
                Car.inputBits |= 2;
                return;

            case 5:
            case 54:
                if (!finishing) {
                    steerInput = 2;
                }
                Car.inputBits |= 1;
                return;

            case 6:
            case 56:
                Car.inputBits |= 8;
                Car.inputBits &= ~4;
                Car.leadingFlag = false;
                if (playerCar != null) {
                    playerCar.boostTimer = 0;
                    return;
                }
                break;

            case 8:
            case 53:
                return;

            case 35:
                return;

            case 42:
                return;

            case 48:
                return;

            case 49:
                if (!finishing) {
                    steerInput = -2;
                }
                Car.inputBits |= 6;
                Car.leadingFlag = true;
                return;

            case 51:
                if (!finishing) {
                    steerInput = 2;
                }
                Car.inputBits |= 5;
                Car.leadingFlag = true;
                return;

            case 55:
                if (!finishing) {
                    steerInput = -2;
                }
                Car.inputBits |= 0xa;
                Car.leadingFlag = false;
                if (playerCar != null) {
                    playerCar.boostTimer = 0;
                    return;
                }
                break;

            case 57:
                if (!finishing) {
                    steerInput = 2;
                }
                Car.inputBits |= 9;
                Car.leadingFlag = false;
                if (playerCar != null) {
                    playerCar.boostTimer = 0;
                }
                break;

            default:
                break;
        }
    }

    public final void handleGameKey(int i) {
        skipPaint = false;
        if (screenState == 2) {
            switch (i) {
                case -22:
                case -20:
                case 8:
                case 20:
                case 22:
                case 53:
                    if (currentMenu == difficultyItems) {
                        stackDepth--;
                        subState = stateStack[stackDepth];
                        currentMenu = menuStack[stackDepth];
                        cursorIndex = cursorStack[stackDepth];
                    } else if (currentMenu[cursorIndex] == -75) {
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        inChampionship = true;
                        Assets.loadSettings();
                        if (!championshipStarted) {
                            currentMenu = raceItems;
                            subState = 3;
                            cursorStack[stackDepth] = cursorIndex;
                            cursorIndex = 0;
                            stackDepth++;
                            for (int k3 = 0; k3 < 6; k3++) {
                                standings[k3][0] = 0;
                                standings[k3][1] = -111 + k3;
                            }
                            for (int l3 = 0; l3 < 2; l3++) {
                                for (int j4 = 0; j4 < 6; j4++) {
                                    savedStandings[j4][l3] = standings[j4][l3];
                                }
                            }
                        } else {
                            currentMenu = confirmItems;
                            subState = 2;
                            cursorStack[stackDepth] = cursorIndex;
                            cursorIndex = 0;
                            stackDepth++;
                        }
                    } else if (currentMenu[cursorIndex] == -112) {
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        currentMenu = raceItems;
                        subState = 3;
                        cursorStack[stackDepth] = cursorIndex;
                        cursorIndex = 0;
                        stackDepth++;
                        for (int j = 0; j < 6; j++) {
                            if (savedStandings[j][1] == selectedItem - nameBase && savedStandings[j][0] > rankScores[4]) {
                                rankScores[4] = savedStandings[j][0];
                                rankNames[4] = Assets.getString((short) savedStandings[j][1]);
                                for (int k4 = 0; k4 < 5; k4++) {
                                    if (rankScores[k4] < rankScores[4]) {
                                        int i2 = rankScores[k4];
                                        String s2 = rankNames[k4];
                                        rankScores[k4] = rankScores[4];
                                        rankNames[k4] = rankNames[4];
                                        for (int i5 = k4 + 1; i5 < 5; i5++) {
                                            int j3 = rankScores[i5];
                                            String s3 = rankNames[i5];
                                            rankScores[i5] = i2;
                                            rankNames[i5] = s2;
                                            i2 = j3;
                                            s2 = s3;
                                        }
                                        break;
                                    }
                                }
                            }
                            standings[j][0] = 0;
                            standings[j][1] = -111 + j;
                        }
                        for (int l = 0; l < 2; l++) {
                            for (int j2 = 0; j2 < 6; j2++) {
                                savedStandings[j2][l] = standings[j2][l];
                            }
                        }
                    } else if (currentMenu[cursorIndex] == -113) {
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        currentMenu = raceItems;
                        subState = 5;
                        cursorStack[stackDepth] = cursorIndex;
                        cursorIndex = 0;
                        stackDepth++;
                        Assets.loadChampSettings();
                        for (int l1 = 0; l1 < 2; l1++) {
                            for (int k2 = 0; k2 < 6; k2++) {
                                standings[k2][l1] = savedStandings[k2][l1];
                            }
                        }
                        for (int i1 = 0; i1 < 6; i1++) {
                            for (int l2 = 1 + i1; l2 < 6; l2++) {
                                if (standings[i1][0] < standings[l2][0]) {
                                    int j5 = standings[i1][1];
                                    int i3 = standings[i1][0];
                                    standings[i1][0] = standings[l2][0];
                                    standings[i1][1] = standings[l2][1];
                                    standings[l2][0] = i3;
                                    standings[l2][1] = j5;
                                }
                            }
                        }
                        setMessage(Assets.getString((short) -103));
                        setScreen((byte) 6);
                    } else if (currentMenu[cursorIndex] == -74) {
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        singleRace = true;
                        currentMenu = singleRaceItems;
                        subState = 18;
                        cursorStack[stackDepth] = cursorIndex;
                        cursorIndex = 0;
                        stackDepth++;
                        Assets.loadSettings();
                    } else if (currentMenu[cursorIndex] == -115) {
                        GameMap.levelNumber = levelSelect;
                        GameMap.levelIndex = (byte) (GameMap.levelNumber - 1);
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        currentMenu = levelItems;
                        subState = 6;
                        cursorStack[stackDepth] = cursorIndex;
                        cursorIndex = 0;
                        stackDepth++;
                    } else if (currentMenu == singleRaceItems && cursorIndex == 1) {
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        currentMenu = raceItems;
                        subState = 3;
                        cursorStack[stackDepth] = cursorIndex;
                        cursorIndex = (byte) (0 + selectedItem);
                        stackDepth++;
                    } else if (currentMenu == singleRaceItems && cursorIndex == 2) {
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        currentMenu = levelSelectItems;
                        subState = 7;
                        cursorStack[stackDepth] = cursorIndex;
                        cursorIndex = (byte) (0 + levelSelect - 1);
                        stackDepth++;
                    } else if (currentMenu[cursorIndex] == -65) {
                        Assets.stopMusic();
                        Game.instance.quit();
                    } else if (currentMenu[cursorIndex] == -124) {
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        currentMenu = settingsItems;
                        subState = 4;
                        cursorStack[stackDepth] = cursorIndex;
                        cursorIndex = 0;
                        stackDepth++;
                    } else if (currentMenu[cursorIndex] == -116) {
                        GameMap.lapCount++;
                        if (GameMap.lapCount > 10) {
                            GameMap.lapCount = 3;
                        }
                        savedLapCount = GameMap.lapCount;
                    } else if (currentMenu[cursorIndex] == -120) {
                        Assets.effectsEnabled = !Assets.effectsEnabled;
                        if (!Assets.musicEnabled) {
                            Assets.stopMusic();
                        }
                    } else if (currentMenu[cursorIndex] == -119) {
                        Assets.musicEnabled = !Assets.musicEnabled;
                        Assets.stopMusic();
                        if (Assets.musicEnabled) {
                            Assets.playMusic(null, (byte) 0);
                        }
                    } else if (currentMenu[cursorIndex] == -105) {
                        Car.autoAccelerate = !Car.autoAccelerate;
                    } else if (currentMenu[cursorIndex] == -46) {
                        Assets.hintsEnabled = !Assets.hintsEnabled;
                    } else if (currentMenu[cursorIndex] == -104) {
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        currentMenu = raceItems;
                        subState = 3;
                        cursorStack[stackDepth] = cursorIndex;
                        editingName = true;
                        cursorIndex = 0;
                        stackDepth++;
                    } else if (currentMenu[cursorIndex] == -123) {
                        currentText = substitute(Assets.getString((short) -127), directionKeys);
                        setMessage(currentText);
                        setScreen((byte) 6);
                        subState = 16;
                    } else if (currentMenu[cursorIndex] == -122) {
                        setMessage(Assets.getString((short) -69) + "\n" + Assets.getString((short) -68) + Assets.version + "\n" + Assets.getString((short) -72) + "\n" + Assets.getString((short) -70) + "\n" + Assets.getString((short) -71));
                        setScreen((byte) 6);
                    } else if (currentMenu[cursorIndex] == -125) {
                        creditIndex = 0;
                        setMessage(Assets.getString((short) -54) + "\n\n" + Assets.getString((short) (-100 + creditIndex)) + "\n\n" + bestNames[creditIndex] + "    " + formatTime(bestTimes[creditIndex]));
                        stateStack[stackDepth] = subState;
                        subState = 13;
                        setScreen((byte) 5);
                        stackDepth++;
                    } else if (currentMenu == levelSelectItems) {
                        levelSelect = currentMenu[cursorIndex];
                        levelSelect += levelBase;
                        if (singleRace) {
                            stackDepth--;
                            subState = stateStack[stackDepth];
                            currentMenu = menuStack[stackDepth];
                            cursorIndex = cursorStack[stackDepth];
                        } else {
                            GameMap.levelNumber = levelSelect;
                            GameMap.levelIndex = (byte) (GameMap.levelNumber - 1);
                            stateStack[stackDepth] = subState;
                            menuStack[stackDepth] = currentMenu;
                            currentMenu = levelItems;
                            subState = 6;
                            cursorStack[stackDepth] = cursorIndex;
                            cursorIndex = 0;
                            stackDepth++;
                        }
                    } else if (currentMenu[cursorIndex] == -62) {
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        currentMenu = difficultyItems;
                        subState = 8;
                        cursorStack[stackDepth] = cursorIndex;
                        cursorIndex = 0;
                        stackDepth++;
                        if (Assets.panelImage == null) {
                            try {
                                Assets.panelImage = Assets.loadSprite(21);
                            } catch (Exception doNothing) {
                            }
                        }
                    } else if (currentMenu[cursorIndex] == -102) {
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        cursorStack[stackDepth] = cursorIndex;
                        cursorIndex = 0;
                        stackDepth++;
                        GameMap.singleMode = true;
                        GameMap.lapCount = 1;
                        loadLevel(GameMap.levelNumber);

                        for (byte k = 0; k < GameMap.maxSprites; k++) {
                            Car.driveCar(GameMap.sprites[k], (short) 0);
                        }

                        setScreen((byte) 0);
                        if (Assets.effectsEnabled) {
                            Assets.stopMusic();
                        }
                        currentMenu = introItems;
                        subState = 1;
                        cursorIndex = 0;
                        inRace = true;
                        pausedTotal = 0L;
                    } else if (currentMenu[cursorIndex] == -101) {
                        GameMap.singleMode = false;
                        GameMap.maxSprites = 6;
                        GameMap.lapCount = savedLapCount;
                        stateStack[stackDepth] = subState;
                        menuStack[stackDepth] = currentMenu;
                        stackDepth++;
                        racing = true;
                        pausedTotal = 0L;
                        setScreen((byte) 6);
                        currentMenu = emptyItems;
                        subState = 15;
                        cursorStack[stackDepth] = cursorIndex;
                        cursorIndex = 0;
                        if (!inRace) {
                            raceResults[5][1] = selectedItem;
                            raceNames[5] = Assets.getString((short) (selectedItem - nameBase));
                            for (int j3 = 0; j3 < 6; j3++) {
                                if (j3 > selectedItem) {
                                    raceResults[j3 - 1][1] = j3;
                                    raceNames[j3 - 1] = Assets.getString((short) (j3 - nameBase));
                                } else if (j3 < selectedItem) {
                                    raceResults[j3][1] = j3;
                                    raceNames[j3] = Assets.getString((short) (j3 - nameBase));
                                }
                            }
                            playerRank = 6;
                        }
                        setMessage(Assets.getString((short) -80));
                        inRace = true;
                    } else if (currentMenu == raceItems) {
                        if (inChampionship && !editingName) {
                            selectedItem = currentMenu[cursorIndex];
                            selectedItem += nameBase;
                            stateStack[stackDepth] = subState;
                            menuStack[stackDepth] = currentMenu;
                            subState = 5;
                            cursorStack[stackDepth] = cursorIndex;
                            cursorIndex = 0;
                            stackDepth++;
                            championshipStarted = true;
                            levelSelect = 1;
                            GameMap.levelNumber = levelSelect;
                            GameMap.levelIndex = (byte) (GameMap.levelNumber - 1);
                            Assets.savePlayer();
                            Assets.saveChampSettings();
                            setMessage(Assets.getString((short) -103));
                            setScreen((byte) 6);
                        } else if (singleRace && !editingName) {
                            selectedItem = currentMenu[cursorIndex];
                            selectedItem += nameBase;
                            stackDepth--;
                            subState = stateStack[stackDepth];
                            currentMenu = menuStack[stackDepth];
                            cursorIndex = cursorStack[stackDepth];
                        } else if (editingName) {
                            selectedItem = currentMenu[cursorIndex];
                            selectedItem += nameBase;
                            stateStack[stackDepth] = subState;
                            menuStack[stackDepth] = currentMenu;
                            subState = 3;
                            cursorStack[stackDepth] = cursorIndex;
                            editingName = true;
                            for (int s3 = 0; s3 < letterIndices.length; s3++) {
                                letterIndices[s3] = 0;
                            }
                            // Turn the stored name back into alphabet positions
                            String s4 = Assets.getString((short) (selectedItem - nameBase));
                            for (int i4 = 0; i4 < s4.length(); i4++) {
                                for (int l4 = 0; l4 < Assets.charset.length; l4++) {
                                    if (Assets.charset[l4] == s4.charAt(i4)) {
                                        letterIndices[i4] = (byte) l4;
                                    }
                                }
                            }
                            cursorIndex = 0;
                            stackDepth++;
                            setScreen((byte) 7);
                            letterCursor = 0;
                        }
                    } else if (currentMenu == tyreItems) {
                        pickedIndex = cursorIndex;
                        loadLevel(GameMap.levelNumber);
                        for (byte k = 0; k < GameMap.maxSprites; k++) {
                            Car.driveCar(GameMap.sprites[k], (short) 0);
                        }
                        setScreen((byte) 0);
                        if (Assets.effectsEnabled) {
                            Assets.stopMusic();
                        }
                        currentMenu = introItems;
                        subState = 1;
                        cursorIndex = 0;
                    } else if (currentMenu[cursorIndex] == -47) {
                        stackDepth = 0;
                        Assets.saveSettings();
                        subState = stateStack[stackDepth];
                        currentMenu = menuStack[stackDepth];
                        cursorIndex = cursorStack[stackDepth];
                        inChampionship = false;
                        inRace = false;
                        racing = false;
                        singleRace = false;
                        GameMap.singleMode = false;
                        plainTime = false;
                        rollValue = -1;
                        Assets.loadSettings();
                        setScreen((byte) 2);
                    }
                    break;

                case -21:
                case 21:
                    if (subState == 0) {
                        Assets.stopMusic();
                        Game.instance.quit();
                        break;
                    }
                    if (subState != 4 && subState != 2 && subState != 3 && subState != 6 && subState != 7 && subState != 8 && subState != 18) {
                        if (subState == 11) {
                            stackDepth--;
                            subState = stateStack[stackDepth];
                            currentMenu = menuStack[stackDepth];
                            cursorIndex = cursorStack[stackDepth];
                            setScreen((byte) 6);
                            setMessage(Assets.getString((short) -80));
                            break;
                        }
                        if (subState == 1) {
                            stackDepth--;
                            setScreen((byte) 0);
                            if (Assets.effectsEnabled) {
                                Assets.stopMusic();
                            }
                            subState = 1;
                            Assets.saveSettings();
                            if (introFrames > 0) {
                                pausedTotal = 0L;
                                break;
                            }
                            pausedTotal += System.currentTimeMillis() - enterTime;
                        }
                        break;
                    }
                    if (currentMenu == levelItems && inRace) {
                        break;
                    }
                    stackDepth--;
                    if (subState == 4) {
                        editingName = false;
                    }
                    if (stackDepth == 0) {
                        inChampionship = false;
                        singleRace = false;
                        editingName = false;
                        inRace = false;
                        racing = false;
                        plainTime = false;
                        rollValue = -1;
                        pausedTotal = 0L;
                    }
                    if (subState == 4) {
                        Assets.saveSettings();
                    }
                    if (currentMenu == difficultyItems && racing) {
                        racing = false;
                        inRace = false;
                    }
                    subState = stateStack[stackDepth];
                    currentMenu = menuStack[stackDepth];
                    cursorIndex = cursorStack[stackDepth];
                    if (subState == 5) {
                        setScreen((byte) 6);
                    }
                    break;

                case 1:
                case 50:
                    if (subState != 11) {
                        cursorIndex--;
                        if (subState == 6 && inRace) {
                            if (cursorIndex < 1) {
                                cursorIndex = (byte) (currentMenu.length - 1);
                            }
                            break;
                        }
                        if (cursorIndex < 0) {
                            cursorIndex = (byte) (currentMenu.length - 1);
                        }
                    }
                    break;

                case 2:
                case 52:
                    if (subState == 8) {
                        GameMap.difficulty--;
                        if (GameMap.difficulty < 0) {
                            GameMap.difficulty = 4;
                        }
                    }
                    if (subState == 11) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = (byte) (currentMenu.length - 1);
                        }
                    }
                    break;

                case 5:
                case 54:
                    if (subState == 8) {
                        GameMap.difficulty++;
                        if (GameMap.difficulty > 4) {
                            GameMap.difficulty = 0;
                        }
                    }
                    if (subState == 11) {
                        cursorIndex++;
                        if (cursorIndex > currentMenu.length - 1) {
                            cursorIndex = 0;
                        }
                    }
                    break;

                case 6:
                case 56:
                    if (subState != 11) {
                        cursorIndex++;
                        if (subState == 6 && inRace) {
                            if (cursorIndex > currentMenu.length - 1) {
                                cursorIndex = 1;
                            }
                            break;
                        }
                        if (cursorIndex > currentMenu.length - 1) {
                            cursorIndex = 0;
                        }
                    }
                    break;

                default:
                    break;
            }
            return;
        }
        if (screenState != 6 && screenState != 5) {
            if (screenState == 7) {
                switch (i) {
                    case -22:
                    case -20:
                    case 8:
                    case 20:
                    case 22:
                    case 53:
                        letterCursor++;
                        if (letterCursor > letterIndices.length - 1) {
                            letterCursor = 0;
                        }
                        break;

                    case -21:
                    case 21: {
                        stackDepth--;
                        subState = stateStack[stackDepth];
                        currentMenu = menuStack[stackDepth];
                        String s = "";
                        for (byte l6 = 0; l6 < letterIndices.length; l6++) {
                            if (Assets.charset[letterIndices[l6]] == '_') {
                                s = s + " ";
                            } else {
                                s = s + Assets.charset[letterIndices[l6]];
                            }
                        }
                        Assets.setString((byte) (-111 + selectedItem), s);
                        Assets.savePlayer();
                        cursorIndex = cursorStack[stackDepth];
                        setScreen((byte) 2);
                        break;
                    }

                    case 1:
                    case 50:
                        letterIndices[letterCursor]++;
                        if (letterIndices[letterCursor] > Assets.charset.length - 1) {
                            letterIndices[letterCursor] = 0;
                        }
                        break;

                    case 2:
                    case 52:
                        letterCursor--;
                        if (letterCursor < 0) {
                            letterCursor = (byte) (letterIndices.length - 1);
                        }
                        break;

                    case 5:
                    case 54:
                        letterCursor++;
                        if (letterCursor > letterIndices.length - 1) {
                            letterCursor = 0;
                        }
                        break;

                    case 6:
                    case 56:
                        letterIndices[letterCursor]--;
                        if (letterIndices[letterCursor] < 0) {
                            letterIndices[letterCursor] = (byte) (Assets.charset.length - 1);
                        }
                        break;

                    default:
                        break;
                }
                return;
            }
            if (screenState == 11) {
                if (i == 21 || i == -21) {
                    Assets.effectsEnabled = false;
                    Assets.musicEnabled = false;
                    setScreen((byte) 1);
                }
                if (i == 22 || i == 53 || i == 8 || i == -22) {
                    Assets.effectsEnabled = false;
                    Assets.musicEnabled = true;
                    setScreen((byte) 1);
                }
            }
            return;
        }
        switch (i) {
            case -22:
            case -20:
            case 8:
            case 20:
            case 22:
            case 53:
                if (subState == 5) {
                    stateStack[stackDepth] = subState;
                    menuStack[stackDepth] = currentMenu;
                    currentMenu = levelItems;
                    subState = 6;
                    cursorStack[stackDepth] = cursorIndex;
                    cursorIndex = 0;
                    stackDepth++;
                    GameMap.levelNumber = levelSelect;
                    GameMap.levelIndex = (byte) (GameMap.levelNumber - 1);
                    setScreen((byte) 2);
                } else if (currentMenu == emptyItems) {
                    GameMap.themeIndex = GameMap.themeTable[GameMap.levelIndex];
                    if (rollValue < 0) {
                        if (GameMap.themeIndex != 1) {
                            rollValue = Math.abs(Car.random.nextInt() % 101);
                        } else {
                            rollValue = Math.abs(Car.random.nextInt() % 10);
                        }
                    }
                    stateStack[stackDepth] = subState;
                    menuStack[stackDepth] = currentMenu;
                    currentMenu = tyreItems;
                    subState = 11;
                    cursorStack[stackDepth] = cursorIndex;
                    if (rollValue > 50) {
                        cursorIndex = 0;
                    } else {
                        cursorIndex = 1;
                    }
                    stackDepth++;
                    setMessage(Assets.getString((short) -79));
                    setScreen((byte) 2);
                } else if (subState == 9) {
                    stackDepth--;
                    subState = stateStack[stackDepth];
                    currentMenu = menuStack[stackDepth];
                    cursorIndex = 1;
                    setScreen((byte) 2);
                } else if (subState == 12) {
                    if (playerWon) {
                        playerWon = false;
                    } else if (inChampionship) {
                        stackDepth -= 3;
                        inRace = false;
                        racing = false;
                        if (!seriesOver) {
                            subState = stateStack[stackDepth];
                            currentMenu = menuStack[stackDepth];
                            cursorIndex = 0;
                            setScreen((byte) 6);
                            setMessage(Assets.getString((short) -103));
                        } else {
                            subState = 19;
                        }
                    } else if (singleRace) {
                        stackDepth = 0;
                        subState = stateStack[stackDepth];
                        currentMenu = menuStack[stackDepth];
                        cursorIndex = cursorStack[stackDepth];
                        inChampionship = false;
                        inRace = false;
                        racing = false;
                        singleRace = false;
                        setScreen((byte) 2);
                    }
                } else if (subState == 19) {
                    stackDepth = 0;
                    Assets.saveSettings();
                    subState = stateStack[stackDepth];
                    currentMenu = menuStack[stackDepth];
                    cursorIndex = cursorStack[stackDepth];
                    inChampionship = false;
                    inRace = false;
                    racing = false;
                    singleRace = false;
                    GameMap.singleMode = false;
                    plainTime = false;
                    seriesOver = false;
                    rollValue = -1;
                    Assets.loadSettings();
                    championshipStarted = false;
                    levelSelect = 1;
                    GameMap.levelNumber = levelSelect;
                    GameMap.levelIndex = (byte) (GameMap.levelNumber - 1);
                    Assets.saveChampSettings();
                    setScreen((byte) 2);
                } else if (screenState == 6) {
                    setMessage(
                            Assets.getString((short) -69) + "\n" +
                            Assets.getString((short) -68) + Assets.version + "\n" +
                            Assets.getString((short) -72) + "\n" +
                            Assets.getString((short) -70) + "\n" +
                            Assets.getString((short) -71));
                    subState = 17;
                    screenState = 6;
                }
                break;

            case -21:
            case 21:
                if (subState != 16 && subState != 17) {
                    if (subState == 5) {
                        stackDepth = 0;
                        subState = stateStack[stackDepth];
                        currentMenu = menuStack[stackDepth];
                        cursorIndex = cursorStack[stackDepth];
                        inChampionship = false;
                        inRace = false;
                        racing = false;
                        singleRace = false;
                        GameMap.singleMode = false;
                        setScreen((byte) 2);
                    } else if (subState == 13) {
                        stackDepth--;
                        subState = stateStack[stackDepth];
                        setScreen((byte) 2);
                    } else if (subState == 14) {
                        stackDepth--;
                        subState = stateStack[stackDepth];
                        setScreen((byte) 2);
                    } else if (currentMenu == noItems) {
                        stackDepth--;
                        subState = stateStack[stackDepth];
                        currentMenu = menuStack[stackDepth];
                        cursorIndex = cursorStack[stackDepth];
                        setMessage(Assets.getString((short) -80));
                        setScreen((byte) 6);
                    }
                    break;
                }
                subState = 0;
                setScreen((byte) 2);
                break;

            case 2:
            case 52:
                if (screenState == 5 && subState == 13) {
                    creditIndex--;
                    if (creditIndex == -1) {
                        creditIndex = 17;
                    }
                    setMessage(Assets.getString((short) -54) + "\n\n" + Assets.getString((short) (-100 + creditIndex)) + "\n\n" + bestNames[creditIndex] + "   " + formatTime(bestTimes[creditIndex]));
                }
                break;

            case 5:
            case 54:
                if (screenState == 5 && subState == 13) {
                    creditIndex++;
                    if (creditIndex == 18) {
                        creditIndex = 0;
                    }
                    setMessage(Assets.getString((short) -54) + "\n\n" + Assets.getString((short) (-100 + creditIndex)) + "\n\n" + bestNames[creditIndex] + "   " + formatTime(bestTimes[creditIndex]));
                }
                break;

            case 6:
            case 56:
                if (screenState == 6) {
                    if (scrollOffset != lastTextEnd && lastTextEnd != currentText.length()) {
                        scrollOffset = lastTextEnd;
                    } else {
                        scrollOffset = 0;
                    }
                }
                if (subState == 13) {
                    subState = 14;
                } else if (subState == 14) {
                    creditIndex = 0;
                    setMessage(Assets.getString((short) -54) + "\n\n" + Assets.getString((short) (-100 + creditIndex)) + "\n\n" + bestNames[creditIndex] + "    " + formatTime(bestTimes[creditIndex]));
                    subState = 13;
                }
                break;

            default:
                break;
        }
    }

    public final void keyPressed(int i) {
        keyDown = false;
        try {
            if (i < 0 && i != 21 && i != 22 && i != 20 && i != -21 && i != -22 && i != -20) {
                i = getGameAction(i);
            }
        } catch (Exception exception) {
        }
        if (screenState == 0) {
            pendingKey = i;
            return;
        }
        if (screenState == 10) {
            handlePitStopKey(i);
            return;
        }
        if (screenState == 2 || screenState == 6 || screenState == 7 || screenState == 5 || screenState == 11 || screenState == 1) {
            handleGameKey(i);
        }
    }

    public final void keyReleased(int i) {
        steerInput = 0;
        if (i < 0) {
            i = getGameAction(i);
        }
        pendingKey = 0;
        switch (i) {
            case 1:
            case 50:
                Car.inputBits &= ~4;
                return;

            case 2:
            case 52:
                Car.inputBits &= ~2;
                Car.leadingFlag = true;
                return;

            case 5:
            case 53:
            case 54:
                Car.inputBits &= ~1;
                Car.leadingFlag = true;
                return;

            case 6:
            case 56:
                Car.inputBits &= ~8;
                return;

            case 49:
                Car.inputBits = (byte) (Car.inputBits & ~4 & ~2);
                Car.leadingFlag = true;
                return;

            case 51:
                Car.inputBits = (byte) (Car.inputBits & ~4 & ~1);
                Car.leadingFlag = true;
                return;

            case 55:
                Car.inputBits = (byte) (Car.inputBits & ~8 & ~2);
                return;

            case 57:
                Car.inputBits = (byte) (Car.inputBits & ~8 & ~1);
                break;

            default:
                break;
        }
    }

    public static final void drawSprite(Graphics g, int x, int y, int i, int j, int k) {
        short px = Actor.tileMaps[i][k][0];
        short py = Actor.tileMaps[i][k][1];
        Image im = Assets.normalImages[j];
        short w1 = Actor.tileMaps[i][k][2];
        short h1 = Actor.tileMaps[i][k][3];
        g.setClip(x, y, w1, h1);
        if (i == 7) {
            g.setClip(x, y, w1, h1);
        }
        g.drawImage(im, x - px, y - py, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawSpriteWithWheels(Graphics g, int x, int y, int i, int j, int k) {
        short px = Actor.tileMaps[i][k][0];
        short py = Actor.tileMaps[i][k][1];
        short w1 = Actor.tileMaps[i][k][2];
        short h1 = Actor.tileMaps[i][k][3];
        g.setClip(x, y, w1, h1);
        if (i == 7) {
            g.setClip(x, y, w1, h1);
        }
        g.drawImage(Assets.normalImages[j], x - px, y - py, 20);

        int steer = k - 6;
        int toclw = Actor.animTable[k][10] + (Actor.tileMaps[i][k][2] >> 1) - (Actor.tileMaps[9][0][2] >> 1);
        int totw = Actor.animTable[k][11] + (Actor.tileMaps[i][k][3] >> 1) - (Actor.tileMaps[9][0][3] >> 1);

        int torw = Actor.animTable[k][12] + (Actor.tileMaps[i][k][2] >> 1) - (Actor.tileMaps[9][0][2] >> 1);
        int tobw = Actor.animTable[k][13] + (Actor.tileMaps[i][k][3] >> 1) - (Actor.tileMaps[9][0][3] >> 1);

        int tolw = Actor.animTable[k][14] + (Actor.tileMaps[i][k][2] >> 1) - (Actor.tileMaps[9][0][2] >> 1);
        int toiw = Actor.animTable[k][15] + (Actor.tileMaps[i][k][3] >> 1) - (Actor.tileMaps[9][0][3] >> 1);

        int tolfw = Actor.animTable[k][16] + (Actor.tileMaps[i][k][2] >> 1) - (Actor.tileMaps[9][0][2] >> 1);
        int tolfwh = Actor.animTable[k][17] + (Actor.tileMaps[i][k][3] >> 1) - (Actor.tileMaps[9][0][3] >> 1);

        g.setClip(x + toclw, y + totw, Actor.tileMaps[9][0][2], Actor.tileMaps[9][0][3]);
        g.drawImage(Assets.normalImages[6], x + toclw - (steer * Actor.tileMaps[9][0][2]), y + totw - (0
                * Actor.tileMaps[9][0][3]), Graphics.TOP | Graphics.LEFT);

        g.setClip(x + torw, y + tobw, Actor.tileMaps[9][0][2], Actor.tileMaps[9][0][3]);
        g.drawImage(Assets.normalImages[6], x + torw - (steer * Actor.tileMaps[9][0][2]), y + tobw - (0
                * Actor.tileMaps[9][0][3]), Graphics.TOP | Graphics.LEFT);

        g.setClip(x + tolw, y + toiw, Actor.tileMaps[9][0][2], Actor.tileMaps[9][0][3]);
        g.drawImage(Assets.normalImages[6], x + tolw - (steer * Actor.tileMaps[9][0][2]), y + toiw - (0
                * Actor.tileMaps[9][0][3]), Graphics.TOP | Graphics.LEFT);

        g.setClip(x + tolfw, y + tolfwh, Actor.tileMaps[9][0][2], Actor.tileMaps[9][0][3]);
        g.drawImage(Assets.normalImages[6], x + tolfw - (steer * Actor.tileMaps[9][0][2]), y + tolfwh - (0
                * Actor.tileMaps[9][0][3]), Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawSpriteScaled(Graphics g, int i, int j, int k, int l, int i1, Car car) {
        short word0 = Actor.tileMaps[k][i1][0];
        short word1 = Actor.tileMaps[k][i1][1];
        short w = Actor.tileMaps[k][i1][2];
        short h = Actor.tileMaps[k][i1][3];
        g.setClip(i, j, w * Math.abs(car.velocity) / 570, h);
        g.drawImage(Assets.normalImages[l], i - word0, j - word1, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawText(Graphics g, String wrdStrg, int x, int y, int hA) {
        byte len = (byte) wrdStrg.length();
        if (screenState == 10) {
            for (byte i1 = 0; i1 < len; i1++) {
                int cy = x - (byte) (wrdStrg.charAt(i1) - 46) * glyphWidth;
                g.setClip(x, y, glyphWidth, glyphHeight);
                g.drawImage(Assets.normalImages[8], cy, y, Graphics.TOP | Graphics.LEFT);
                x += glyphWidth + charSpacing;
            }
        } else {
            if ((hA & 8) != 0) {
                x -= len * (glyphWidth + charSpacing);
            }
            for (byte i1 = 0; i1 < len; i1++) {
                int cy = x - (byte) (wrdStrg.charAt(i1) - 46) * glyphWidth;
                g.setClip(x, y, glyphWidth, glyphHeight);
                g.drawImage(Assets.normalImages[8], cy, y, Graphics.TOP | Graphics.LEFT);
                x += glyphWidth + charSpacing;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawHud(Graphics g, Car car) {
        short w = Actor.tileMaps[7][0][3];
        short h = Actor.tileMaps[4][0][3];
        drawSprite(g, 2, screenHeight - h - 4, 4, 7, 0);
        drawSpriteScaled(g, 2, screenHeight - w - h - 4, 7, 7, 0, car);
        drawCarCondition(g, car, h);
    }

    public final void drawStatus(Graphics g, Car car) {
        long l = pitEndTime - timerOrigin;
        long l1;
        if (pauseStart > 0L) {
            l1 = pauseStart - gameStart - pausedTotal;
        } else {
            l1 = nowMs - gameStart - pausedTotal;
        }

        plainTime = true;
        String s = formatTime(l1);
        drawHud(g, car);
        if (lapStart > 0L && car.lapIndex > 1) {
            plainTime = false;
            lastTimeText = formatTime(car.lapTimes[car.lapIndex - 2]);
            if (GameMap.singleMode) {
                raceTime = car.lapTimes[car.lapIndex - 2];
            } else if (car.lapTimes[car.lapIndex - 2] < bestTime) {
                bestTime = car.lapTimes[car.lapIndex - 2];
            }
            drawText(g, lastTimeText, screenWidth - 1, screenHeight - rowHeight - 2, 8);
        } else {
            drawText(g, s, screenWidth - 1, screenHeight - rowHeight - 2, 8);
        }

        if (System.currentTimeMillis() - pitEndTime < 4000L) {
            plainTime = false;
            drawText(g, formatTime(l), screenWidth - 1, screenHeight >> 1, 8);
            plainTime = false;
        }

        byte b;
        b = car.lapIndex;
        if (b > GameMap.lapCount) {
            b = GameMap.lapCount;
        }
        if (b == 0) {
            b = 1;
        }

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(b);
        textBuffer.append("/");
        textBuffer.append(GameMap.lapCount);
        drawText(g, textBuffer.toString(), screenWidth - 1, 2, Graphics.RIGHT);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(car.place);
        textBuffer.append(".");
        drawText(g, textBuffer.toString(), screenWidth - 1, 2 + rowHeight, 8);

        if (car.turning) {
            short w1 = Actor.tileMaps[6][0][2];
            short h1 = Actor.tileMaps[6][0][3];
            drawSprite(g, screenWidth / 2 - w1 / 2, screenHeight - h1 - 16, 6, 7, 0);
        }
        if (finishing) {
            short w3 = Actor.tileMaps[5][0][2];
            drawSprite(g, (screenWidth / 2) - w3 / 2, 32, 5, 7, 0);
        }
    }

    public static final String formatTime(long l) {
        long seconds = l / 1000L;
        String s = seconds / 60L + ":";
        int i = (int) (seconds % 60L);
        if (i < 10) {
            s = s + "0";
        }
        s = s + i;
        if (!plainTime) {
            s = s + ".";
            int ms = (int) (l / 1L % 1000L);
            if (ms < 10) {
                s = s + "00";
            } else if (ms >= 10 && ms < 100) {
                s = s + "0";
            }
            s = s + ms;
        }
        return s;
    }

    public static final void drawTrackImage(Graphics g, int i, int j, byte k) {
        if (loadedBackdrop != k) {
            try {
                Assets.backgroundImage = Image.createImage("/t" + k + ".png");
                loadedBackdrop = k;
            } catch (IOException ioexception) {
            }
        }
        g.setClip(i, j, Actor.tileMaps[11][k][2], Actor.tileMaps[11][k][3]);
        g.drawImage(Assets.backgroundImage, i, j, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void drawMinimap(Graphics g, int i, int j) {
        drawTrackImage(g, i, j, GameMap.levelIndex);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xff0000);
        for (byte l = 0; l < GameMap.spriteCount; l++) {
            Actor a = GameMap.sprites[l];
            g.setColor(Assets.palette[a.direction]);
            if (a.speed > 0) {
                if (a == playerCar) {
                    g.fillRect(i + a.posX / GameMap.tilesAcross - 3, j + a.posY / GameMap.tilesDown - 3, 6, 6);
                } else {
                    g.fillRect(i + a.posX / GameMap.tilesAcross - 2, j + a.posY / GameMap.tilesDown - 2, 4, 4);
                }
            }
        }
    }

    public final void paint(Graphics g) {
        frameSleepMs = 0L;
        if (running) {
            if (screenState == 0 || screenState == 10) {
                long l = System.currentTimeMillis();
                GameMap.drawTiles(g);
                drawEntitiesLayer(g, (byte) 0);
                Car.drawEffects(g, (byte) 0);
                GameMap.drawOverlays(g);
                drawEntitiesLayer(g, (byte) 1);
                Car.drawEffects(g, (byte) 1);
                drawStatus(g, GameMap.sprites[playerIndex]);
                if (flashFrames >= 0) {
                    drawFlash(g);
                }
                frameSleepMs = 60L - (System.currentTimeMillis() - l);

                if (screenState == 10) {
                    try {
                        if (Assets.frameImage == null) {
                            Assets.frameImage = Assets.loadSprite(18);
                        }
                    } catch (Exception exception) {
                    }
                    drawPitStop(g);
                } else if (introFrames <= 0) {
                    drawMinimap(g, 0, 0);
                }

                if (frameSleepMs > 0L) {
                    try {
                        Thread.sleep(frameSleepMs);
                    } catch (InterruptedException exception) {
                    }
                } else {
                    Thread.yield();
                }
                if (raining && screenState == 0 && racing) {
                    if (eventTimer > -1) {
                        eventTimer++;
                    }
                    drawRain(g, cameraX - prevCameraX, cameraY - prevCameraY);
                }

                if (introFrames > 0) {
                    drawStartLights(g);
                    GameMap.sprites[playerIndex].place = playerRank;
                }
            } else if (screenState == 1 || screenState == 11) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (Assets.titleImage != null) {
                    int imgWidth = Assets.titleImage.getWidth();
                    Assets.titleImage.getHeight();
                    int imgPosX = (screenWidth / 2) - (imgWidth / 2);
                    if (topBarImage == null) {
                        try {
                            topBarImage = Assets.loadIcon(8);
                        } catch (Exception _ex) {
                        }
                    }
                    topBarWidth = topBarImage.getWidth();
                    menuTop = 35;

                    if (loadStep < 200) {
                        g.setColor(logoBackground);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        if (logoRadius < screenHeight && logoRadius >= 0) {
                            logoRadius += logoStep;
                            if (logoStep < 10) {
                                logoStep++;
                            }
                            if (logoRadius > (screenHeight >> 1)) {
                                logoRadius += logoStep;
                            }
                        } else {
                            logoRadius = -10;
                            if (loadStep < 130) {
                                loadStep = 130;
                            }
                        }
                        if (logoRadius > 0) {
                            g.setColor(logoRing);
                            if (logoRadius != 0) {
                                // Checkerboard wipe that uncovers the logo
                                int i2 = (screenWidth >> 1) - (logoRadius >> 1);
                                int l = (screenHeight >> 1) - (logoRadius >> 1);
                                for (; i2 > 0; i2 -= 2 * logoRadius) {
                                }
                                for (; l > 0; l -= 2 * logoRadius) {
                                }
                                g.setClip(centerX - (logoRadius >> 1), (screenHeight >> 1) - (logoRadius >> 1), logoRadius, logoRadius);
                                g.drawImage(Assets.titleImage, centerX, screenHeight >> 1, 3);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                for (int j = i2 - logoRadius; j < screenWidth; j += 2 * logoRadius) {
                                    for (int k = l; k < screenHeight; k += 2 * logoRadius) {
                                        g.fillRect(j, k, logoRadius, logoRadius);
                                        g.fillRect(j + logoRadius, k + logoRadius, logoRadius, logoRadius);
                                    }
                                }
                            }
                        } else {
                            g.drawImage(Assets.titleImage, centerX, screenHeight >> 1, 3);
                        }
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawSky(g);
                        g.drawImage(Assets.titleImage, imgPosX, 3, 20);
                        if (screenState == 11) {
                            drawTwoLabels(g, Assets.getString((short) -50), Assets.getString((short) -49));
                            setMessage(Assets.getString((short) -48));
                            drawCurrentText(g, 0, textX, screenHeight - 40);
                        }
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, screenHeight - 2, loadProgress * screenWidth / 100, screenHeight);
            } else if (screenState == 2 && !skipPaint) {
                drawMenuBackground(g);
                drawTopBar(g);

                g.setFont(boldFont);
                short ty = 0;
                byte i1;
                if ((i1 = (byte) (currentMenu.length > 3 ? visibleRadius / 2 : 1)) == 1) {
                    ty = lineSpacing;
                }
                int i = 0;
                int k;
                if ((k = paletteOffsets.length / 2 - i1) < 0) {
                    k = 0;
                }

                if (subState != 8 && subState != 11) {
                    for (byte b3 = (byte) (cursorIndex - i1); b3 <= (byte) (cursorIndex + i1); b3++) {
                        byte b4 = b3;
                        if (b3 < 0) {
                            b4 = (byte) (currentMenu.length + b3);
                        } else if (b3 > currentMenu.length - 1) {
                            b4 = (byte) (b3 - currentMenu.length);
                        }
                        String s;
                        if (currentMenu[b4] != -102 && inRace || !inRace) {
                            s = Assets.getString(currentMenu[b4]);
                        } else {
                            i = 1;
                            s = Assets.getString(currentMenu[b4]);
                        }
                        if (currentMenu[b4] == -116) {
                            s = Assets.getString(currentMenu[b4]) + " " + GameMap.lapCount;
                        }
                        if (currentMenu[b4] == -120) {
                            if (Assets.effectsEnabled) {
                                s = Assets.getString(currentMenu[b4]) + Assets.getString((short) -118);
                            } else {
                                s = Assets.getString(currentMenu[b4]) + Assets.getString((short) -117);
                            }
                        }
                        if (currentMenu[b4] == -119) {
                            if (Assets.musicEnabled) {
                                s = Assets.getString(currentMenu[b4]) + Assets.getString((short) -118);
                            } else {
                                s = Assets.getString(currentMenu[b4]) + Assets.getString((short) -117);
                            }
                        }
                        if (currentMenu[b4] == -105) {
                            if (Car.autoAccelerate) {
                                s = Assets.getString(currentMenu[b4]) + Assets.getString((short) -118);
                            } else {
                                s = Assets.getString(currentMenu[b4]) + Assets.getString((short) -117);
                            }
                        }
                        if (currentMenu[b4] == -46) {
                            if (Assets.hintsEnabled) {
                                s = Assets.getString(currentMenu[b4]) + Assets.getString((short) -118);
                            } else {
                                s = Assets.getString(currentMenu[b4]) + Assets.getString((short) -117);
                            }
                        }

                        if (i != 0) {
                            g.setColor(7368581);
                            i = 0;
                        } else {
                            g.setColor(paletteOffsets[k]);
                        }
                        g.drawString(s, textX, textY + ty, Graphics.TOP | Graphics.LEFT);
                        ty += lineSpacing;
                        k++;
                    }
                }
                if (subState == 8) {
                    int j2 = (screenWidth - 30) / 5;
                    g.setColor(0);
                    setMessage(Assets.getString((short) -58));
                    lastTextEnd = drawCurrentText(g, scrollOffset, textX, textBaseY);
                    short l2 = (short) boldFont.stringWidth(Assets.getString((short) -56));
                    g.drawString(Assets.getString((short) -56), screenWidth - l2, (screenHeight >> 1) + Assets.panelImage.getHeight(), 20);
                    g.drawString(Assets.getString((short) -57), 4, (screenHeight >> 1) + Assets.panelImage.getHeight(), 20);
                    g.setColor(8881834);
                    g.drawRect(8, (screenHeight >> 1) + 2 + 25, 3, 10);
                    g.drawRect(15 + 5 * j2 + 4, (screenHeight >> 1) + 2 + 25, 3, 10);
                    // Difficulty slider
                    for (int k2 = 0; k2 < 5; k2++) {
                        g.setColor(8881834);
                        g.drawRect(k2 - 4 + 15 + k2 * j2 + k2, (screenHeight >> 1) + 2 + 25, j2, 10);
                        if (k2 == GameMap.difficulty) {
                            g.setColor(highlightColor);
                        }
                        g.fillRect(k2 - 4 + 15 + k2 * j2 + k2 + 1, (screenHeight >> 1) + 2 + 25, j2 - 1, 10);
                    }
                }
                if (subState == 3 && editingName) {
                    g.setColor(textColor);
                    g.drawString(Assets.getString((short) -63), 30, menuTop + 10, 20);
                    int nameDevelop = currentMenu[cursorIndex] + nameBase;
                    drawSpriteWithWheels(g, screenWidth / 2 + 20, screenHeight / 2, 0, nameDevelop, 8);
                    g.setClip(0, 0, screenWidth, screenHeight);
                } else if (subState == 3 && !editingName) {
                    g.setColor(0xffffff);
                    int nameDevelop = currentMenu[cursorIndex] + nameBase;
                    drawSpriteWithWheels(g, screenWidth / 2 + 20, screenHeight / 2, 0, nameDevelop, 8);
                    g.setClip(0, 0, screenWidth, screenHeight);
                } else if (subState == 18) {
                    g.setColor(7368581);
                    int l2 = boldFont.stringWidth(Assets.getString((byte) (-111 + selectedItem)));
                    g.drawString(Assets.getString((byte) (-111 + selectedItem)), centerX - (l2 >> 1), 40, 20);
                    int l3 = boldFont.stringWidth(Assets.getString((byte) (-100 + levelSelect - 1)));
                    g.drawString(Assets.getString((byte) (-100 + levelSelect - 1)),
                            centerX - (l3 >> 1), 40 + lineStep + 2, 20);
                } else if (subState == 11) {
                    drawTyreMenu(g, rollValue);
                } else if (subState == 7) {
                    drawTrackImage(g, centerX + (screenWidth >> 2) - (Actor.tileMaps[11][cursorIndex][2] >> 1) + 4,
                            (screenHeight >> 1) - (Actor.tileMaps[11][cursorIndex][3] >> 1), cursorIndex);
                } else if (subState == 6) {
                    try {
                        if (Assets.backgroundImage == null) {
                            Assets.backgroundImage = Assets.loadIcon(9);
                        }
                    } catch (Exception exception) {
                    }
                    drawTrackImage(g, centerX + (screenWidth >> 2) - (Actor.tileMaps[11][levelSelect - 1][2] >> 1) + 4, screenHeight >> 1, (byte) (levelSelect - 1));
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(7368581);
                    g.drawString(Assets.getString((byte) (-100 + levelSelect - 1)),
                            centerX + (screenWidth >> 2) - (Actor.tileMaps[11][levelSelect - 1][2] >> 1) - 17,
                            menuTop + 5, 20);
                }

                String s1 = null;
                if (subState == 0) {
                    s1 = Assets.getString((short) -65);
                }
                if (subState == 4 || subState == 2 || subState == 3 || subState == 6 || subState == 7 || subState == 8 || subState == 1
                        || subState == 10 || subState == 11 || subState == 5 || subState == 18) {
                    s1 = Assets.getString((short) -66);
                }
                if (subState != 8 && subState != 10) {
                    if (subState == 6 && inRace) {
                        drawTwoLabels(g, Assets.getString((short) -67), "");
                    } else {
                        drawTwoLabels(g, Assets.getString((short) -67), s1);
                    }
                } else {
                    drawTwoLabels(g, Assets.getString((short) -114), s1);
                }
                g.setClip(screenWidth / 2 - 3, screenHeight - 14, 7, 12);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (firstFrame) {
                    Assets.playMusic(null, (byte) 0);
                    firstFrame = false;
                }
            } else if (screenState != 6 && screenState != 5) {
                if (screenState == 7) {
                    drawMenuBackground(g);
                    drawTopBar(g);
                    g.setColor(secondaryColor);
                    g.drawString(Assets.getString((short) -63), 30, menuTop + 10, 20);

                    short x = (short) ((screenWidth >> 1) - 40);
                    for (byte i2 = 0; i2 < letterIndices.length; i2++) {
                        if (i2 == letterCursor && cursorVisible) {
                            g.setColor(highlightColor);
                        } else {
                            g.setColor(secondaryColor);
                        }
                        g.drawChar(Assets.charset[letterIndices[i2]], x, textBaseY + 4 * lineSpacing + 4, Graphics.TOP | Graphics.HCENTER);
                        x += 9;
                    }
                    if (System.currentTimeMillis() - lastBlink >= blinkMs) {
                        lastBlink = System.currentTimeMillis();
                        cursorVisible = !cursorVisible;
                    }
                    drawTwoLabels(g, Assets.getString((short) -67), Assets.getString((short) -128));
                    g.setClip(screenWidth / 2 - 8, screenHeight - 11, 6, 7);
                    g.drawImage(Assets.arrowsImage, screenWidth / 2 - 7 - 8, screenHeight - 11, 20);
                    g.setClip(screenWidth / 2 + 3, screenHeight - 11, 6, 7);
                    g.drawImage(Assets.arrowsImage, screenWidth / 2 - 13 + 3, screenHeight - 11, 20);
                    g.setClip(screenWidth / 2 - 3, screenHeight - 14, 7, 12);
                    g.drawImage(Assets.arrowsImage, screenWidth / 2 - 3, screenHeight - 14, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            } else {
                if (playerWon) {
                    drawOutro(g);
                    setMessage("");
                    g.setColor(accentColor);
                } else if (seriesOver && subState == 19) {
                    drawOutro(g);
                    for (int m1 = 0; m1 < 6; m1++) {
                        if (standings[m1][1] + nameBase == selectedItem) {
                            setMessage(Assets.getString((short) -61)
                                    + (m1 + 1)
                                    + ". " + Assets.getString((short) -60));
                        }
                    }
                    g.setColor(accentColor);
                } else {
                    drawMenuBackground(g);
                    drawTopBar(g);
                    g.setColor(textColor);
                }
                if (playerWon) {
                    lastTextEnd = drawCurrentText(g, scrollOffset, textX, textBaseY - 15);
                } else {
                    lastTextEnd = drawCurrentText(g, scrollOffset, textX, textBaseY);
                }
                if (lastTextEnd != currentText.length() || scrollOffset != 0) {
                    g.setClip((screenWidth >> 1) - 2, screenHeight - 8, 7, 5);
                }
                if (subState == 5) {
                    // Championship standings
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setFont(plainFont);
                    for (int l4 = 0; l4 < 6; l4++) {
                        g.setColor(dimColor);
                        if (standings[l4][1] + nameBase == selectedItem) {
                            g.setColor(highlightColor);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawString((l4 + 1) + ".", textX - 2, menuTop + 2 * lineStep - 10 + l4 * lineStep, 0);
                        g.drawString(Assets.getString((short) standings[l4][1]), textX + 1 * columnWidth, menuTop + 2 * lineStep - 10 + l4 * lineStep, 0);
                        g.drawString(standings[l4][0] + "", screenWidth - 4 * columnWidth, menuTop + 2 * lineStep - 10 + l4 * lineStep, 0);
                    }
                    drawTwoLabels(g, Assets.getString((short) -114), Assets.getString((short) -126));
                } else if (subState == 14) {
                    drawMenuBackground(g);
                    drawTopBar(g);
                    g.setFont(plainFont);
                    g.setColor(textColor);
                    setMessage(Assets.getString((short) -55));
                    lastTextEnd = drawCurrentText(g, scrollOffset, textX, textBaseY);
                    for (int m8 = 0; m8 < 5; m8++) {
                        g.setColor(textColor);
                        g.drawString((m8 + 1) + ".", textX - 2, menuTop + 2 * lineStep + m8 * lineStep, 0);
                        g.drawString(rankNames[m8], textX + 1 * columnWidth, menuTop + 2 * lineStep + m8 * lineStep, 0);
                        g.drawString(rankScores[m8] + "", screenWidth - 4 * columnWidth, menuTop + 2 * lineStep + m8 * lineStep, 0);
                    }
                    g.setClip(screenWidth / 2 - 3, screenHeight - 7, 7, 12);
                    if (Assets.arrowsImage == null) {
                        Assets.arrowsImage = Assets.loadSprite(26);
                    }
                    g.drawImage(Assets.arrowsImage, screenWidth / 2 - 3, screenHeight - 14, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawTwoLabels(g, "", Assets.getString((short) -66));
                } else if (subState != 9 && subState != 12 && subState != 15) {
                    if (subState == 19) {
                        drawTwoLabels(g, Assets.getString((short) -114), "");
                    } else if (subState == 10) {
                        drawTwoLabels(g, Assets.getString((short) -114), Assets.getString((short) -66));
                    } else if (subState == 16) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawTwoLabels(g, Assets.getString((short) -122), Assets.getString((short) -66));
                        g.setClip(screenWidth / 2 - 3, screenHeight - 7, 7, 12);
                        g.drawImage(Assets.arrowsImage, screenWidth / 2 - 3, screenHeight - 14, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else if (subState == 13) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawTwoLabels(g, "", Assets.getString((short) -66));
                        g.setClip(screenWidth / 2 - 3, screenHeight - 7, 7, 12);
                        g.drawImage(Assets.arrowsImage, screenWidth / 2 - 3, screenHeight - 14, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Left and right arrows beside the record entry
                        lineOffset = 0;
                        int a1 = boldFont.getHeight();
                        int j3 = (20 - a1 >> 1) + textBaseY + 2 * a1 + (a1 >> 1) - 5;
                        int i4 = (centerX >> 2) + 2;
                        for (int k8 = 0; lineOffset < (a1 >> 1) && k8 < a1; k8++) {
                            g.drawLine(i4, j3 - lineOffset, i4, j3 + lineOffset);
                            lineOffset++;
                            i4++;
                        }
                        lineOffset--;
                        int i5 = screenWidth - ((centerX >> 2) + 2);
                        for (int k8 = 0; lineOffset >= 0 && k8 < a1; k8++) {
                            g.drawLine(i5, j3 - lineOffset, i5, j3 + lineOffset);
                            lineOffset--;
                            i5++;
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawTwoLabels(g, "", Assets.getString((short) -66));
                        g.setClip(screenWidth / 2 - 3, screenHeight - 7, 7, 12);
                        g.drawImage(Assets.arrowsImage, screenWidth / 2 - 3, screenHeight - 14, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                } else {
                    // Race result table
                    if (!playerWon) {
                        g.setFont(plainFont);
                        setMessage("");
                        for (int k = 0; k < 6; k++) {
                            g.setColor(textColor);
                            if (raceNames[k] == Assets.getString((short) (selectedItem - nameBase))) {
                                g.setColor(highlightColor);
                            }
                            g.drawString((k + 1) + ".", textX - 2, menuTop + 2 * lineStep + k * lineStep, 0);
                            g.drawString(raceNames[k], textX + 1 * columnWidth, menuTop + 2 * lineStep + k * lineStep, 0);
                            if (subState == 9) {
                                g.drawString(formatTime(raceResults[k][0]),
                                        screenWidth - 4 * columnWidth - 20,
                                        menuTop + 2 * lineStep + k * lineStep,
                                        0);
                            } else if (subState == 12 && inChampionship) {
                                g.drawString(placePoints[k] + "",
                                        screenWidth - 4 * columnWidth,
                                        menuTop + 2 * lineStep + k * lineStep,
                                        0);
                            }
                        }
                    }
                    drawTwoLabels(g, Assets.getString((short) -114), "");
                }
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        game.display.callSerially(this);
    }

    private static final void drawOutro(Graphics graphics) {
        try {
            if (Assets.outroImage == null) {
                Assets.normalImages[10] = null;
                Assets.normalImages[9] = null;
                System.gc();

                Assets.outroImage = Image.createImage("/outro.png");
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(9534896);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(Assets.outroImage, screenWidth >> 1,
                    screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    public final void drawFlash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (flashFrames % 2 == 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        flashFrames--;
    }

    public static final void updateVisibility(Actor a) {
        if (a.posY <= (cameraY - 32) || a.posY >= (cameraBottom + 32) || a.posX <= (cameraX - 32) || a.posX >= (cameraRight + 32)) {
            a.active = false;
        } else {
            a.active = true;
        }
    }

    public final void drawEntitiesLayer(Graphics g, byte layer) {
        for (int i = 0; i < GameMap.collectibleCount; i++) {
            Actor actor = (Actor) GameMap.collectibles.elementAt(i);
            if (actor.active && actor.state == layer && actor.layer != 16) {
                drawEntity(g, actor);
            }
        }

        for (int k = 0; k < GameMap.spriteCount; k++) {
            Car car = GameMap.sprites[k];
            if (k != selectedItem) {
                wearTyres(car);
            }
            if (car.active && car.state == layer) {
                Car.drawCar(g, car, cameraX, cameraY);
                if (GameMap.sprites[k].hitTimer > 0) {
                    car.hitTimer--;
                }
            }
        }

        for (int k = 0; k < GameMap.collectibleCount; k++) {
            Actor actor = (Actor) GameMap.collectibles.elementAt(k);
            if (actor.layer == 16) {
                drawEntity(g, actor);
            }
        }
    }

    public static final void drawLostWheel(Graphics g, byte b1, int i1, int j1, byte b2,
            int k1, int l1, byte b3, short w1, int speed, boolean obr) {
        int sx = i1 + Actor.animTable[b1][b2];
        int sy = j1 + Actor.animTable[b1][b2 + 1];

        int i2 = k1 - cameraX;
        int j2 = l1 - cameraY;

        if (obr) {
            g.setClip(i2, j2, Actor.tileMaps[9][0][2], Actor.tileMaps[9][0][3]);
            g.drawImage(Assets.normalImages[6],
                    i2 - (b3 * Actor.tileMaps[9][0][2]), j2,
                    Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        byte c = 3;
        if (Car.random.nextInt() % 2 > 0) {
            g.setColor(0xffff00);
        } else {
            g.setColor(0xffffff);
        }

        short a = Car.addAngle(w1, (short) (Car.random.nextInt() % 70));
        short b = Car.addAngle(w1, (short) (Car.random.nextInt() % 70));

        int speed2 = -speed, s = speed2 > 0 ? c : -c;
        if (speed2 != 0) {
            int s2 = speed2 / 100 + s;
            int sin1 = (s2 * Car.sinTable[a]) / Car.scaleFactor;
            int cos1 = (s2 * Car.cosTable[a]) / Car.scaleFactor;
            int sin2 = (s2 * Car.sinTable[b]) / Car.scaleFactor;
            int cos2 = (s2 * Car.cosTable[b]) / Car.scaleFactor;
            g.drawLine(sx, sy, sx + sin1, sy + cos1);
            g.drawLine(sx, sy, sx + sin2, sy + cos2);
            g.drawLine(sx, sy, sx + sin1, sy + cos2);
        }
    }

    public static final void drawEntity(Graphics g, Actor actor) {
        if (actor.kind == selectedItem) {
            if (((Car) actor).animIndex == 2) {
                GameMap.pitMenuShown = false;
            }
            if (((Car) actor).animIndex == 10) {
                GameMap.lapCountArmed = true;
            }
        }
        if (inRace && !racing && actor.kind == 0 && ((Car) actor).animIndex == 10) {
            GameMap.lapCountArmed = true;
        }

        int i2 = actor.posX - cameraX;
        int j2 = actor.posY - cameraY;

        int cposX = i2;
        int cposY = j2;

        if (actor.layer == 0 || actor.layer == 1) {
            i2 -= Actor.tileMaps[actor.layer][actor.frame][2] >> 1;
            j2 -= Actor.tileMaps[actor.layer][actor.frame][3] >> 1;
        }
        int w1 = Actor.tileMaps[actor.layer][actor.frame][2];
        int h1 = Actor.tileMaps[actor.layer][actor.frame][3];

        int i4 = i2;
        int j4 = j2;

        if (i2 < 0) {
            w1 += i2;
            i2 = 0;
        }
        if (j2 < 0) {
            h1 += j2;
            j2 = 0;
        }
        if (i2 + w1 > screenWidth) {
            w1 = (short) (screenWidth - i2);
        }
        if (j2 + h1 > screenHeight) {
            h1 = (short) (screenHeight - j2);
        }
        if (w1 >= 1 && h1 >= 1) {
            int j3 = Actor.tileMaps[actor.layer][actor.frame][0];
            short l3 = Actor.tileMaps[actor.layer][actor.frame][1];
            if (actor.layer < 13) {
                g.setClip(i2, j2, w1, h1);
                Image image = Assets.normalImages[actor.direction];
                if (actor.direction <= 5) {
                    if (actor.frame != 0 && actor.frame != 12) {
                        if (actor.frame < 6 || actor.frame > 18) {
                            j3 -= Actor.tileMaps[actor.layer][1][0];
                            image = Assets.pressedImages[actor.direction];
                        }
                    } else {
                        j3 = 0;
                        image = Assets.hoverImages[actor.direction];
                    }
                }
                g.drawImage(image, i4 - j3, j4 - l3, Graphics.TOP | Graphics.LEFT);

                if (actor.layer == 0) {
                    // Wheels: front pair follows the steering input, rear pair the body frame
                    int i5;
                    if ((i5 = actor.frame - 6) < 0) {
                        i5 += 24;
                    }
                    int front;
                    int rear = front = i5 % 12;
                    if (actor.kind == selectedItem || inRace && !racing) {
                        front += steerInput;
                    }
                    if (front < 0) {
                        front = 12 + front;
                    } else if (front > 11) {
                        front -= 12;
                    }

                    Car cr = (Car) actor;
                    byte[] a = Actor.animTable[actor.frame];
                    short ww = Actor.tileMaps[9][0][2];
                    short w = (short) (ww >> 1);
                    short hh = Actor.tileMaps[9][0][3];
                    short h = (short) (hh >> 1);
                    int toclw = cposX + a[10] - w;
                    int totw = cposY + a[11] - h;

                    int torw = cposX + a[12] - w;
                    int tobw = cposY + a[13] - h;

                    int tolw = cposX + a[14] - w;
                    int toiw = cposY + a[15] - h;

                    int tolfw = cposX + a[16] - w;
                    int tolfwh = cposY + a[17] - h;

                    if (!cr.wheelLost || cr.recoverDir != 10) {
                        g.setClip(toclw, totw, ww, hh);
                        g.drawImage(Assets.normalImages[6], toclw - front * ww, totw, 20);
                    }
                    if (!cr.wheelLost || cr.recoverDir != 12) {
                        g.setClip(torw, tobw, ww, hh);
                        g.drawImage(Assets.normalImages[6], torw - front * ww, tobw, 20);
                    }
                    if (!cr.wheelLost || cr.recoverDir != 14) {
                        g.setClip(tolw, toiw, ww, hh);
                        g.drawImage(Assets.normalImages[6], tolw - rear * ww, toiw, 20);
                    }
                    if (!cr.wheelLost || cr.recoverDir != 16) {
                        g.setClip(tolfw, tolfwh, ww, hh);
                        g.drawImage(Assets.normalImages[6], tolfw - rear * ww, tolfwh, 20);
                    }
                    if (cr.wheelLost) {
                        drawLostWheel(g, cr.frame, cposX, cposY, cr.recoverDir, cr.wheelX, cr.wheelY, cr.recoverStep, cr.targetHeading, cr.velocity, cr.recovering);
                    }
                }
            } else if (actor.layer != 13) {
                if (actor.layer == 14) {
                    g.setClip(i2, j2, 32, 28);
                    g.setColor(0xC0C0C0);
                    g.fillRect(i4, j4 + 2, 2, 32 - 4);
                } else if (actor.layer == 15) {
                    g.setClip(i2, j2, 28, 32);
                    g.setColor(0xC0C0C0);
                    g.fillRect(i4 + 2, j4, 32 - 4, 2);
                } else if (actor.layer == 16) {
                    g.setClip(i2, j2, 32, 32);
                    g.drawImage(Assets.normalImages[11], i4 - j3, j4 - l3,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    int sx = 0;
                    int sy = 0;
                    if (actor.layer != 17 && actor.layer != 19) {
                        sy = 18;
                    } else {
                        sx = 18;
                    }
                    if (actor.layer != 17 && actor.layer != 18) {
                        actor.score++;
                        if (actor.score > 11) {
                            actor.score = 0;
                        }
                    } else {
                        actor.score--;
                        if (actor.score < 0) {
                            actor.score = 11;
                        }
                    }
                    byte ft = (byte) ((actor.score / 2 + 2) % 6 > 2 ? 0 : 1);
                    byte ft2 = (byte) ((actor.score / 2 + 1) % 6 > 2 ? 0 : 1);
                    byte ft3 = (byte) ((actor.score / 2 + 0) % 6 > 2 ? 0 : 1);
                    g.setClip(i2, j2, w1, h1);
                    g.drawImage(Assets.normalImages[actor.direction + ft2], i4 - j3, j4 - l3,
                            Graphics.TOP | Graphics.LEFT);

                    int w2 = Actor.tileMaps[actor.layer][actor.frame][2];
                    int h2 = Actor.tileMaps[actor.layer][actor.frame][3];
                    int px = actor.posX - cameraX - sx;
                    int py = actor.posY - cameraY - sy;
                    if (px < 0) {
                        w2 += px;
                        px = 0;
                    }
                    if (py < 0) {
                        h2 += py;
                        py = 0;
                    }

                    g.setClip(px, py, w2, h2);
                    g.drawImage(Assets.normalImages[actor.direction + ft], i4 - sx - j3, j4 - sy - l3,
                            Graphics.TOP | Graphics.LEFT);

                    short w5 = Actor.tileMaps[actor.layer][actor.frame][2];
                    short h5 = Actor.tileMaps[actor.layer][actor.frame][3];
                    g.setClip(actor.posX - cameraX + sx, actor.posY - cameraY + sy, w5, h5);
                    g.drawImage(Assets.normalImages[actor.direction + ft3], i4 + sx - j3, j4 + sy - l3,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
    }

    private final void updateCamera(int dir) {
        int k = 1;
        if (introFrames > 0 && Math.abs(steerTarget - steerOffset) > 2) {
            k = 3;
        }

        if (steerTarget > steerOffset) {
            steerOffset += k;
        } else if (steerTarget < steerOffset) {
            steerOffset -= k;
        }

        int x = GameMap.sprites[playerIndex].posX;
        int y = GameMap.sprites[playerIndex].posY;
        cameraX = x - centerOffsetX - (camStepX + steerOffset) * Car.sinTable[dir] / Car.scaleFactor;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (playerCar != null && playerCar.boostTimer > 15) {
            cameraX += playerCar.boostTimer % 2;
            cameraY += playerCar.boostTimer % 2;
        }
        cameraRight = cameraX + canvasWidth;
        if (cameraRight > GameMap.mapWidthPixels) {
            cameraRight = GameMap.mapWidthPixels;
            cameraX = cameraRight - canvasWidth;
        }

        cameraY = y - centerOffsetY - (camStepY + steerOffset) * Car.cosTable[dir] / Car.scaleFactor;
        if (cameraY < 0) {
            cameraY = 0;
        }
        cameraBottom = cameraY + canvasHeight;
        if (cameraBottom > GameMap.mapHeightPixels) {
            cameraBottom = GameMap.mapHeightPixels;
            cameraY = cameraBottom - canvasHeight;
        }
    }

    public final void showNotify() {
        Car.inputBits = 0;
        if (started) {
            if (screenState == 0) {
                stackDepth++;
                enterState(true);
            }
            skipPaint = false;
        }
    }

    public final void hideNotify() {
        Assets.stopMusic();
    }

    public final void run() {
        if (running) {
            nowMs = System.currentTimeMillis();
            if (lastSecondTick + 1000L < nowMs) {
                lastSecondTick = nowMs;
                secondTicks = 0;
            }
            if (screenState != 0 && screenState != 10) {
                if (screenState == 1) {
                    try {
                        if (loadStep == 0) {
                            gameLoop = new LoaderThread();
                            loopThread = new Thread(gameLoop);
                            loopThread.setPriority(Thread.MIN_PRIORITY);
                            gameLoop.ready = true;
                            loopThread.start();
                            Assets.titleImage = Assets.loadSprite(20);
                            Assets.loadLanguage();
                        } else if (loadStep < 151) {
                            Thread.sleep(30L);
                        } else if (loadStep == 151) {
                            Object obj = new Object();
                            InputStream in;
                            if ((in = obj.getClass().getResourceAsStream("/logo.png")) != null) {
                                Assets.titleImage = Image.createImage("/logo.png");
                                in.close();
                            }
                            try {
                                int a = 0;
                                do {
                                    Thread.sleep(10L);
                                    a++;
                                } while (keyDown && a < 50);
                            } catch (Exception _ex) {
                            }
                        } else if (loadStep == 199) {
                            Assets.titleImage = Assets.loadSprite(19);
                            loadProgress = 5;
                        } else if (loadStep == 201) {
                            Assets.open("tbase");
                            Assets.loadChampSettings();
                            loadProgress = 10;
                        } else if (loadStep == 202) {
                            loadProgress = 50;
                        } else if (loadStep == 203) {
                            loadProgress = 80;
                        } else if (loadStep == 204) {
                            loadProgress = 92;
                            Thread.sleep(10L);
                            loopThread = null;
                        } else if (loadStep == 205) {
                            Assets.menuBackgroundImage = Assets.loadSprite(22);
                            Assets.arrowsImage = Assets.loadSprite(26);
                            Car.scaleTables();
                            loadProgress = 94;
                        } else if (loadStep == 206) {
                            init();
                            loadProgress = 100;
                        } else if (loadStep == 207) {
                            setScreen((byte) 11);
                        } else if (loadStep == 300) {
                            Assets.titleImage = null;
                            setScreen((byte) 2);
                            subState = 0;
                            currentMenu = mainMenuItems;
                            initRain();
                        }
                        loadStep++;
                    } catch (Exception _ex) {
                    }
                } else if (screenState == 2) {
                    try {
                        Thread.sleep(25L);
                    } catch (Exception _ex) {
                    }
                }
            } else {
                if (pendingKey != 0) {
                    handleKeyDown(pendingKey);
                }
                if (introFrames == 0) {
                    if (clockBase > 0L) {
                        long l = nowMs - clockBase;
                        gameStart += l;
                        if (lapStart > 0L) {
                            lapStart += l;
                        }
                        for (byte m = 0; m < GameMap.spriteCount; m++) {
                            GameMap.sprites[m].totalTime += l;
                        }
                        clockBase = 0L;
                    }
                    if (nowMs - lapStart > 5000L) {
                        lapStart = 0L;
                    }

                    if ((nowMs - gameStart - pausedTotal) % 40000L > 35000L) {
                        eventTimer = -1;
                    }

                    if ((nowMs - gameStart - pausedTotal) % 40000L > 19000L
                            && (nowMs - gameStart - pausedTotal) % 40000L < 21000L && eventTimer == -1) {
                        changeWeather();
                    }

                    for (byte m = 0; m < GameMap.spriteCount; m++) {
                        Car.saveState(GameMap.sprites[m]);
                    }

                    Car.updateCars();
                    if (playerCar != null) {
                        steerTarget = (byte) (-playerCar.velocity / 100 * 6);
                    }
                    if (playerCar != null) {
                        Car.steer(playerCar, Car.inputBits);
                    }
                    Car.checkRaceEnd();
                    Car.updateRivals();

                    prevCameraX = cameraX;
                    prevCameraY = cameraY;
                    updateCamera(Car.globalHeading);

                    for (byte m = 0; m < GameMap.spriteCount; m++) {
                        if (GameMap.sprites[m].active) {
                            Car.updateSmoke(GameMap.sprites[m]);
                        }
                    }
                } else {
                    if (introFrames == 62 && racing) {
                        // Measure the distance to the leader for the intro camera pan
                        updateCamera(Car.globalHeading);
                        int oldCamY = cameraY;
                        byte b4 = playerIndex;
                        for (byte i4 = 0; i4 < GameMap.spriteCount; i4++) {
                            Car.advanceTile(GameMap.sprites[i4]);
                        }
                        Car.updatePlaces();
                        byte b6;
                        for (b6 = 0; b6 < GameMap.spriteCount && GameMap.sprites[b6].place != 1; b6++) {
                        }

                        playerIndex = b6;
                        updateCamera(Car.globalHeading);
                        steerOffset = (short) Math.abs(oldCamY - cameraY);

                        playerIndex = b4;
                        steerOffset += 30;
                        updateCamera(Car.globalHeading);
                    }
                    updateCamera(Car.globalHeading);

                    gameStart = nowMs;
                    clockBase = 0L;
                    for (byte m = 0; m < GameMap.spriteCount; m++) {
                        GameMap.sprites[m].totalTime = nowMs;
                    }
                    introFrames--;
                }
                for (short i1 = 0; i1 < GameMap.collectibleCount; i1++) {
                    updateVisibility((Actor) GameMap.collectibles.elementAt(i1));
                }
                for (short k1 = 0; k1 < GameMap.spriteCount; k1++) {
                    updateVisibility(GameMap.sprites[k1]);
                }
                if (finishing) {
                    finishTimer--;
                    if (finishTimer == 0) {
                        showResults();
                    }
                }
                Car.updatePlaces();
            }
        }
        repaint();
    }

    private final int maxCharWidth() {
        int j = 0;
        for (int i = minCharCode; i < maxCharCode; i++) {
            int k;
            if ((k = boldDefaultFont.charWidth((char) i)) > j) {
                j = k;
            }
        }
        return j;
    }

    public final String substitute(String s, String as[]) {
        String s1 = s;
        int j = 0;
        for (int i = 0; i < as.length; i++) {
            String s2 = "%" + i;
            if ((j = s1.indexOf(s2, j)) > -1) {
                s1 = s1.substring(0, j) + as[i] + s1.substring(j + s2.length(), s1.length());
            }
        }
        System.out.println(" \t\t\tkva je ot" + s1);
        return s1;
    }

    // Start lights shown during the countdown
    public final void drawStartLights(Graphics g) {
        short h4 = Actor.tileMaps[8][3][3];
        short w2 = Actor.tileMaps[8][2][2];
        short h2 = Actor.tileMaps[8][2][3];
        short w3 = Actor.tileMaps[8][0][2];
        short h3 = Actor.tileMaps[8][0][3];
        int tw = 4 * w2 + 5 * w3;
        int rx = centerX - tw / 2;

        for (byte b1 = 0; b1 < 5; b1++) {
            if (raining && screenState == 0 && racing) {
                eventTimer++;
                if (eventTimer % 20 == 0) {
                    drawRain(g, cameraX - prevCameraX, cameraY - prevCameraY);
                }
            }

            int ww = 0;
            if (introFrames > 0 && introFrames / 8 <= 4 - b1) {
                ww = 1;
            }
            if (introFrames == 8 * (5 - b1)) {
                if (b1 < 4) {
                    Assets.playMusic(null, (byte) 3);
                } else {
                    Assets.playMusic(null, (byte) 4);
                }
            }

            drawSprite(g, rx, 0, 8, 7, 3);
            drawSprite(g, rx, 0 + h4, 8, 7, 0);
            drawSprite(g, rx, 0 + h4 + h3, 8, 7, 0);
            drawSprite(g, rx, 0 + h4 + 2 * h3, 8, 7, 4);
            if (b1 < 4) {
                drawSprite(g, rx + w3, 0 + h4 + h3 / 2 - h2 / 2, 8, 7, 2);
                drawSprite(g, rx + w3, 0 + h4 + 3 * h3 / 2 - h2 / 2, 8, 7, 2);
            }
            if (ww != 0) {
                drawSprite(g, rx, 0 + h4, 8, 7, 1);
                drawSprite(g, rx, 0 + h4 + h3, 8, 7, 1);
            }
            rx += w3 + w2;
        }
    }

    public final void drawTyreMenu(Graphics g, int f) {
        g.setClip(0, 0, screenWidth, screenHeight);

        try {
            if (Assets.frameImage == null) {
                Assets.frameImage = Assets.loadSprite(18);
            }
            if (Assets.bannerImage == null) {
                Assets.bannerImage = Assets.loadIcon(20);
            }
        } catch (Exception _ex) {
        }

        int h = Assets.bannerImage.getWidth();
        int g1 = Assets.bannerImage.getHeight();

        g.setClip(10, (screenHeight >> 1) - 15, h >> 1, 50);
        g.drawImage(Assets.bannerImage, 10, (screenHeight >> 1) - 15, 20);
        g.setClip(screenWidth - 10 - (h >> 1), (screenHeight >> 1) - 15, h >> 1, 50);
        g.drawImage(Assets.bannerImage, screenWidth - 10 - h, (screenHeight >> 1) - 15, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(8881834);
        g.fillRect(10 + (h >> 1) + 5,
                (screenHeight >> 1) - 15 + g1 / 4,
                screenWidth - 2 * (10 + (h >> 1) + 5), 3);

        g.fillRect(10 + (h >> 1) + 5,
                (screenHeight >> 1) - 15 + 3 * g1 / 4,
                screenWidth - 2 * (10 + (h >> 1) + 5), 3);

        g.fillRect(10 + (h >> 1) + 5,
                (screenHeight >> 1) - 15 + g1 / 4, 2, 7);

        g.fillRect(screenWidth - 1 * (10 + (h >> 1) + 5) - 2,
                (screenHeight >> 1) - 15 + g1 / 4, 2, 7);

        g.fillRect(10 + (h >> 1) + 5,
                (screenHeight >> 1) - 15 + 3 * g1 / 4 - 4, 2, 7);

        g.fillRect(screenWidth - 1 * (10 + (h >> 1) + 5) - 2,
                (screenHeight >> 1) - 15 + 3 * g1 / 4 - 4, 2, 7);

        g.setColor(0);

        setMessage(Assets.getString((short) -79));
        lastTextEnd = drawCurrentText(g, scrollOffset, textX, textBaseY);
        int l = f * (screenWidth - 2 * (10 + (h >> 1) + 5) - 12) / 100;
        g.setClip(0, 0, screenWidth, screenHeight);

        g.fillRect(10 + (h >> 1) + 5 + 3 + l, (screenHeight >> 1) - 15 + g1 / 4 + 4,
                6, (screenHeight >> 1) - 15 + 3 * g1 / 4 - ((screenHeight >> 1) - 15 + g1 / 4) - 5);

        String s = Assets.getString(currentMenu[cursorIndex]);

        int l2 = boldFont.stringWidth(s);
        int hh = boldFont.getHeight();

        g.setColor(11974105);
        g.fillRect(centerX >> 1, screenHeight - 4 * hh, centerX, 20);

        g.setColor(0);
        g.setClip(10 + (h >> 3), screenHeight - 4 * hh + 11, Assets.frameImage.getWidth() >> 1, Assets.frameImage.getHeight());
        g.drawImage(Assets.frameImage, 10 + (h >> 3) + (Assets.frameImage.getWidth() >> 1), screenHeight - 4 * hh + 11, 17);

        g.setClip(0, 0, screenWidth, screenHeight);

        g.translate(0, 5);
        g.drawString(s, centerX - l2 / 2, (20 - hh >> 1) + screenHeight - 4 * hh + 5, Graphics.TOP | Graphics.LEFT);

        lineOffset = 0;
        int oy = (20 - hh >> 1) + screenHeight - 4 * hh + (hh >> 1);
        int ox = 10 + (h >> 1) + 5;
        for (int k7 = 0; lineOffset < (hh >> 1) && k7 < hh; k7++) {
            g.drawLine(ox, oy - lineOffset, ox, oy + lineOffset);
            lineOffset++;
            ox++;
        }
        lineOffset--;
        int ox2 = screenWidth - 1 * (10 + (h >> 1) + 5) - 2 - (hh >> 1);
        for (int k7 = 0; lineOffset >= 0 && k7 < hh; k7++) {
            g.drawLine(ox2, oy - lineOffset, ox2, oy + lineOffset);
            lineOffset--;
            ox2++;
        }
        g.translate(0, -5);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void drawPitStop(Graphics g) {
        if (nowMs - repairStart > repairWait && !eventActive) {
            do {
                eventId = (byte) Math.abs(Car.random.nextInt() % 10);
            } while (eventId == lastEvent);
            lastEvent = eventId;
            boolean isValid;
            do {
                isValid = true;
                eventKind = (byte) Math.abs(Car.random.nextInt() % 5);
                if (eventCount == 0 && eventKind == 4) {
                    isValid = false;
                }
                for (int j2 = 0; j2 < eventCount; j2++) {
                    if (usedEvents[j2] == eventKind) {
                        isValid = false;
                    }
                    if (eventKind == 4 && eventCount < 4) {
                        isValid = false;
                    }
                }
            } while (!isValid);
            usedEvents[eventCount] = eventKind;
            eventCount++;
            eventActive = true;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int i3 = screenHeight / 32;
        int k2 = screenWidth / 32;
        int j3 = screenWidth / 5;
        int xOffset = screenWidth % j3 / 2;
        for (int i2 = 0; i2 <= k2; i2++) {
            for (int k1 = 0; k1 <= i3; k1++) {
                g.setClip(i2 * 32, k1 * 32, 32, 32);
                g.drawImage(Assets.iconImages[1], i2 * 32, k1 * 32, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int l1 = 0; l1 < 4; l1++) {
            for (int l2 = 0; l2 <= j3; l2++, l2++) {
                if ((l1 == 1 || l1 == 3) && l2 == 0) {
                    l2++;
                }
                g.setColor(0xffffff);
                g.fillRect(l2 * 5 - xOffset, 3 + l1 * 5, 5, 5);
            }
        }
        int playerCenterX = (screenWidth >> 1) - Actor.tileMaps[2][0][2] / 2;
        int playerCenterY = screenHeight - Actor.tileMaps[2][0][3];
        drawSprite(g, playerCenterX, playerCenterY, 2, 9, 0);
        if (System.currentTimeMillis() - repairStart > repairWait) {
            for (int l3 = 0; l3 < 4; l3++) {
                boolean good = true;
                for (int i1 = 0; i1 < eventCount - 1; i1++) {
                    if (usedEvents[i1] == l3) {
                        good = false;
                    }
                }
                if (good) {
                    int animX = playerCenterX + Actor.buffer[0 + 2 * l3] - (Actor.tileMaps[3][l3][2] >> 1);
                    int animY = playerCenterY + Actor.buffer[0 + 2 * l3 + 1] - (Actor.tileMaps[3][l3][3] >> 1);
                    if (eventCount < 5 && eventId != 12) {
                        drawSprite(g, animX, animY, 3, 10, l3);
                    }
                }
            }

            playerCar.velocity = 0;

            switch (eventKind) {
                case 0:
                    if (eventId != 12) {
                        drawText(g, "" + eventId, playerCenterX + Actor.buffer[0 + 2 * eventKind],
                                playerCenterY + Actor.buffer[0 + 2 * eventKind + 1], 16);
                    }
                    break;

                case 1:
                    if (eventId != 12) {
                        drawText(g, "" + eventId, playerCenterX + Actor.buffer[0 + 2 * eventKind],
                                playerCenterY + Actor.buffer[0 + 2 * eventKind + 1], 16);
                    }
                    break;

                case 2:
                    if (eventId != 12) {
                        drawText(g, "" + eventId, playerCenterX + Actor.buffer[0 + 2 * eventKind],
                                playerCenterY + Actor.buffer[0 + 2 * eventKind + 1], 16);
                    }
                    break;

                case 3:
                    if (eventId != 12) {
                        drawText(g, "" + eventId, playerCenterX + Actor.buffer[0 + 2 * eventKind],
                                playerCenterY + Actor.buffer[0 + 2 * eventKind + 1], 16);
                    }
                    break;

                case 4:
                    if (eventId != 12) {
                        drawText(g, "" + eventId, playerCenterX + Actor.tileMaps[2][0][2] / 2,
                                playerCenterY + Actor.tileMaps[2][0][3] / 2, 0);
                    }
                    break;

                default:
                    break;
            }
        } else {
            g.setClip(6, 27, Assets.frameImage.getWidth(), Assets.frameImage.getHeight());
            g.drawImage(Assets.frameImage, 6 - (Assets.frameImage.getWidth() >> 1), 27, 20);

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.drawRect(6 + (Assets.frameImage.getWidth() >> 1), 30, centerX - 6 - (Assets.frameImage.getWidth() >> 1), Assets.frameImage.getHeight() - 6);
            g.setColor(14925056);
            g.fillRect(6 + (Assets.frameImage.getWidth() >> 1) + 1, 31,
                    (centerX - 6 - (Assets.frameImage.getWidth() >> 1) - 2) * (int) (repairWait - (System.currentTimeMillis() - repairStart)) / 7000,
                    Assets.frameImage.getHeight() - 6 - 2);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        if (eventCount < 2) {
            String s = Assets.getString(currentMenu[cursorIndex]);
            int l2 = boldFont.stringWidth(s);
            int hh = boldFont.getHeight();
            g.setColor(0xffffff);
            g.fillRect(centerX >> 1, 3, centerX, 20);

            g.setColor(0);
            g.setClip((centerX >> 1) + 1, 4, Assets.frameImage.getWidth() >> 1, Assets.frameImage.getHeight());
            g.drawImage(Assets.frameImage, (centerX >> 1) + 1, 4, 20);
            g.setClip(0, 0, screenWidth, screenHeight);

            g.drawString(s, centerX - (l2 / 2 + Assets.frameImage.getWidth() / 6) + hh, (20 - hh >> 1) + 3 + 1, Graphics.TOP | Graphics.LEFT);

            lineOffset = 0;
            int oy = (20 - hh >> 1) + 3 + (hh >> 1);
            int ox = (centerX >> 1) + 2 + 3 * (hh >> 1);
            for (int k7 = 0; lineOffset < (hh >> 1) && k7 < hh; k7++) {
                g.drawLine(ox, oy - lineOffset, ox, oy + lineOffset);
                lineOffset++;
                ox++;
            }
            lineOffset--;
            int ox2 = 3 * (centerX >> 1) - hh + 4;
            for (int k7 = 0; lineOffset >= 0 && k7 < hh; k7++) {
                g.drawLine(ox2, oy - lineOffset, ox2, oy + lineOffset);
                lineOffset--;
                ox2++;
            }
        }

        long l2 = nowMs - timerOrigin;
        plainTime = true;
        String s3 = formatTime(l2);

        g.setClip(0, 0, screenWidth, screenHeight);
        drawText(g, s3, centerX + screenWidth / 8, 27, 4);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void changeWeather() {
        eventTimer = 0;
        wasRaining = raining;
        byte b1;
        if ((b1 = (byte) (Math.abs(Car.random.nextInt() % 101) + 20)) < rollValue) {
            raining = true;
        } else {
            raining = false;
        }
        for (byte i = 0; i < GameMap.spriteCount; i++) {
            Car car = GameMap.sprites[i];
            setSpeed(raining, car);
            if (wasRaining != raining && i != selectedItem) {
                assignAi(car);
            }
        }
    }

    public final void drawRain(Graphics g, int i, int j) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(12500424);
        int lim;
        if (eventTimer > 0 && eventTimer < 30) {
            lim = 40;
        } else if (eventTimer >= 30 && eventTimer < 60) {
            lim = 20;
        } else {
            lim = 0;
        }
        for (int j1 = lim / 2; j1 < rainCount - lim / 2; j1++) {
            g.drawLine(rainX[j1], rainY[j1], rainX[j1] + rainLength[j1], rainY[j1] + rainLength[j1]);
            rainX[j1] += 5;
            rainY[j1] += 5;

            if (rainX[j1] > screenWidth || rainY[j1] > screenHeight || rainX[j1] < 0 || rainY[j1] < 0) {
                if (j1 < (rainCount >> 1)) {
                    rainX[j1] = Math.abs(Car.random.nextInt() % screenWidth);
                    rainY[j1] = Math.abs(Car.random.nextInt() % (screenHeight / 5));
                } else {
                    rainX[j1] = Math.abs(Car.random.nextInt() % (screenWidth / 5));
                    rainY[j1] = Math.abs(Car.random.nextInt() % screenHeight);
                }
            }
        }
    }

    public final void initRain() {
        for (int i = 0; i < rainCount; i++) {
            rainX[i] = Math.abs(Car.random.nextInt() % screenWidth);
            rainY[i] = Math.abs(Car.random.nextInt() % screenHeight);
            rainLength[i] = (byte) (Math.abs(Car.random.nextInt() % 4) + 1);
        }
    }

    public static final void setScreen(byte a) {
        screenState = a;
        if (screenState != 2 && screenState == 0) {
            if (screenState == 0 && Assets.effectsEnabled) {
                Assets.stopMusic();
            }
            return;
        }
        if (!firstFrame) {
            if (!Assets.effectsEnabled) {
                Assets.stopMusic();
            }
            Assets.playMusic(null, (byte) 0);
        }
        clockBase = nowMs;
    }

    private final void drawTopBar(Graphics g) {
        int x;
        int countX = (x = (screenWidth - topBarWidth) / 2 + 1) / 2;
        for (int b = 0; b <= countX; b++) {
            g.setClip(b * 2, 0, 2, menuTop);
            g.drawImage(topBarImage, b * 2, 0, 20);
            g.setClip(screenWidth - x + b * 2, 0, 2, menuTop);
            g.drawImage(topBarImage, screenWidth - x + b * 2, 0, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(topBarImage, centerX, menuTop / 2, 3);
    }

    private final void drawMenuBackground(Graphics g) {
        g.setColor(11974105);
        g.fillRect(0, 0, screenWidth, screenHeight - fontHeight - 6);
        if (currentMenu != difficultyItems) {
            if (Assets.menuBackgroundImage == null) {
                Assets.menuBackgroundImage = Assets.loadSprite(22);
            }
            int ih = Assets.menuBackgroundImage.getHeight();
            int ch = screenHeight / ih;
            for (int i = 0; i < ch; i++) {
                g.drawImage(Assets.menuBackgroundImage, 0, i * ih, 20);
            }
        } else if (currentMenu == difficultyItems) {
            g.drawImage(Assets.panelImage, centerX, screenHeight >> 1, 3);
        }

        g.setColor(7368581);
        g.fillRect(0, screenHeight - fontHeight - 6, screenWidth, 2);
        g.setColor(12500424);
        g.fillRect(0, screenHeight - fontHeight - 4, screenWidth, fontHeight + 4);
    }

    private final void drawSky(Graphics g) {
        fillGradient(g, 0, 0, screenWidth, screenHeight, 80, 86, 117, 236, 236, 246, 2);
    }

    public static final void fillGradient(Graphics g, int i, int j, int k, int l, int a, int b, int c, int aa, int bb, int cc, int d) {
        if (a == aa && b == bb && c == cc) {
            g.setColor(a, b, c);
            g.fillRect(i, j, k - i, l - j);
            return;
        }
        int span;

        if ((span = (d == 1) ? (k - i) : (l - j)) > 0) {
            int stepR = ((aa - a) << 3) / span;
            int stepG = ((bb - b) << 3) / span;
            int stepB = ((cc - c) << 3) / span;

            int band = Math.max(Math.max(Math.abs(stepR), Math.abs(stepG)), Math.abs(stepB)) / 3;
            if (band <= 0) {
                band = 1;
            }
            int pos = 0;

            for (; pos < span; pos += band) {
                int colR = a + ((pos * stepR) >> 3);
                int colG = b + ((pos * stepG) >> 3);
                int colB = c + ((pos * stepB) >> 3);
                g.setColor(colR, colG, colB);
                if (d == 1) {
                    g.fillRect(i + pos, j, band, l - j);
                } else {
                    g.fillRect(i, j + pos, k - i, band);
                }
            }
        }
    }

    // Word-wrapped text; returns the index where drawing stopped
    private final int drawWrappedText(Graphics g, String s, int start, int maxLines, int width, int x, int y, int flag) {
        int j1 = start;
        int k1 = start;
        int l1 = 0;
        int i2 = 0;
        int currentFlag = flag;
        int j2 = flag;
        int k3 = start;
        int l3 = start;
        while (k1 < s.length() && l1 < maxLines) {
            char c = s.charAt(k1);
            int widthAfter = i2 += boldFont.charWidth(c);
            currentFlag = j2;
            k3 = c == ' ' ? k1 : k3;
            j2 = c == '\n' ? flag : c == '\u0003' ? 8 : c == '\u0002' ? 1 : c == '\u0001' ? 4 : j2;
            if (i2 >= width) {
                if (l3 <= k3) {
                    k1 = k3;
                }
                if (s.charAt(j1) == ' ') {
                    j1++;
                }
                if (j1 < k1) {
                    String s1 = s.substring(j1, k1);
                    int i3 = currentFlag == 1 ? x + (width >> 1) : currentFlag == 8 ? x + width : x;
                    if (screenState == 11) {
                        g.setColor(0x000000);
                        g.drawString(s1, i3 - 1, y, Graphics.TOP | currentFlag);
                        g.drawString(s1, i3 + 1, y, Graphics.TOP | currentFlag);
                        g.drawString(s1, i3, y - 1, Graphics.TOP | currentFlag);
                        g.drawString(s1, i3, y + 1, Graphics.TOP | currentFlag);
                        g.setColor(0xffffff);
                        g.drawString(s1, i3, y, Graphics.TOP | currentFlag);
                    } else if (subState == 19) {
                        g.setColor(0x000000);
                        g.drawString(s1, i3 - 1, y, Graphics.TOP | currentFlag);
                        g.drawString(s1, i3 + 1, y, Graphics.TOP | currentFlag);
                        g.drawString(s1, i3, y - 1, Graphics.TOP | currentFlag);
                        g.drawString(s1, i3, y + 1, Graphics.TOP | currentFlag);
                        g.setColor(16777011);
                        g.drawString(s1, i3, y, Graphics.TOP | currentFlag);
                    } else {
                        g.drawString(s1, i3, y, Graphics.TOP | currentFlag);
                    }
                    int next;
                    if (i2 >= width && (i2 < width || c != ' ') || widthAfter != i2) {
                        next = k1;
                    } else {
                        k1++;
                        next = k1;
                    }
                    j1 = next;
                    l3 = next + 1;
                    y += lineStep;
                    l1++;
                    i2 = 0;
                    continue;
                }
                String s2 = s.substring(k1, j1);
                int j3 = currentFlag == 1 ? x + (width >> 1) : currentFlag == 8 ? x + width : x;
                if (screenState == 11) {
                    g.setColor(0x000000);
                    g.drawString(s2, j3 - 1, y, Graphics.TOP | currentFlag);
                    g.drawString(s2, j3 + 1, y, Graphics.TOP | currentFlag);
                    g.drawString(s2, j3, y - 1, Graphics.TOP | currentFlag);
                    g.drawString(s2, j3, y + 1, Graphics.TOP | currentFlag);
                    g.setColor(0xffffff);
                    g.drawString(s2, j3, y, Graphics.TOP | currentFlag);
                } else if (subState == 19) {
                    g.setColor(0x000000);
                    g.drawString(s2, j3 - 1, y, Graphics.TOP | currentFlag);
                    g.drawString(s2, j3 + 1, y, Graphics.TOP | currentFlag);
                    g.drawString(s2, j3, y - 1, Graphics.TOP | currentFlag);
                    g.drawString(s2, j3, y + 1, Graphics.TOP | currentFlag);
                    g.setColor(16777011);
                    g.drawString(s2, j3, y, Graphics.TOP | currentFlag);
                } else {
                    g.drawString(s2, j3, y, Graphics.TOP | currentFlag);
                }
                l3 = j1 + 1;
                k1 = j1;
                y += lineStep;
                l1++;
                i2 = 0;
                continue;
            }
            if (c != '\n' && currentFlag == j2) {
                k1++;
                continue;
            }
            if (s.charAt(j1) == ' ') {
                j1++;
            }
            String s3 = s.substring(j1, k1);
            int x3 = currentFlag == 1 ? x + (width >> 1) : currentFlag == 8 ? x + width : x;
            if (screenState == 11) {
                g.setColor(0x000000);
                g.drawString(s3, x3 - 1, y, Graphics.TOP | currentFlag);
                g.drawString(s3, x3 + 1, y, Graphics.TOP | currentFlag);
                g.drawString(s3, x3, y - 1, Graphics.TOP | currentFlag);
                g.drawString(s3, x3, y + 1, Graphics.TOP | currentFlag);
                g.setColor(0xffffff);
                g.drawString(s3, x3, y, Graphics.TOP | currentFlag);
            } else if (subState == 19) {
                g.setColor(0x000000);
                g.drawString(s3, x3 - 1, y, Graphics.TOP | currentFlag);
                g.drawString(s3, x3 + 1, y, Graphics.TOP | currentFlag);
                g.drawString(s3, x3, y - 1, Graphics.TOP | currentFlag);
                g.drawString(s3, x3, y + 1, Graphics.TOP | currentFlag);
                g.setColor(16777011);
                g.drawString(s3, x3, y, Graphics.TOP | currentFlag);
            } else {
                g.drawString(s3, x3, y, Graphics.TOP | currentFlag);
            }
            int next;
            if (i2 >= width && (i2 < width || c != ' ') || widthAfter != i2) {
                next = k1;
            } else {
                k1++;
                next = k1;
            }
            j1 = next;
            l3 = next + 1;
            y += lineStep;
            l1++;
            i2 = 0;
        }
        if (k1 == s.length() && j1 < k1) {
            String s4 = s.substring(j1, k1);
            int x4 = currentFlag == 1 ? x + (width >> 1) : currentFlag == 8 ? x + width : x;
            if (screenState == 11) {
                g.setColor(0x000000);
                g.drawString(s4, x4 - 1, y, Graphics.TOP | currentFlag);
                g.drawString(s4, x4 + 1, y, Graphics.TOP | currentFlag);
                g.drawString(s4, x4, y - 1, Graphics.TOP | currentFlag);
                g.drawString(s4, x4, y + 1, Graphics.TOP | currentFlag);
                g.setColor(0xffffff);
                g.drawString(s4, x4, y, Graphics.TOP | currentFlag);
            } else if (subState == 19) {
                g.setColor(0x000000);
                g.drawString(s4, x4 - 1, y, Graphics.TOP | currentFlag);
                g.drawString(s4, x4 + 1, y, Graphics.TOP | currentFlag);
                g.drawString(s4, x4, y - 1, Graphics.TOP | currentFlag);
                g.drawString(s4, x4, y + 1, Graphics.TOP | currentFlag);
                g.setColor(16777011);
                g.drawString(s4, x4, y, Graphics.TOP | currentFlag);
            } else {
                g.drawString(s4, x4, y, Graphics.TOP | currentFlag);
            }
            j1 = k1;
        }
        return j1;
    }

    private final int drawCurrentText(Graphics g, int j, int x, int y) {
        return drawWrappedText(g, currentText, j, maxTextLines, wrapWidth, x, y, 1);
    }

    private final void setMessage(String s) {
        currentText = s;
        lastTextEnd = 0;
        scrollOffset = 0;
    }

    public final void enterState(boolean first) {
        screenState = 2;
        cursorIndex = 0;
        if (screenState != 2) {
            screenState = 2;
            cursorIndex = 0;
            if (hasSave) {
                currentMenu = mainMenuItems;
                subState = 0;
            } else {
                currentMenu = introItems;
                subState = 1;
            }
        }
        enterTime = System.currentTimeMillis();
    }

    public static final void drawTwoLabels(Graphics g, String s, String s1) {
        if (playerWon) {
            g.setColor(accentColor);
        } else {
            g.setColor(textColor);
        }

        String s2;
        String s3;
        if (labelsSwapped) {
            s2 = s;
            s3 = s1;
        } else {
            s2 = s1;
            s3 = s;
        }

        short x = (short) boldFont.stringWidth(s3);
        int mm = lineStep + 3;
        if (screenState == 11) {
            g.setColor(0x000000);
            g.drawString(s3, screenWidth - x - 1, screenHeight - mm, 20);
            g.drawString(s2, 3, screenHeight - mm, 20);
            g.drawString(s3, screenWidth - x + 1, screenHeight - mm, 20);
            g.drawString(s2, 5, screenHeight - mm, 20);
            g.drawString(s3, screenWidth - x, screenHeight - mm - 1, 20);
            g.drawString(s2, 4, screenHeight - mm - 1, 20);
            g.drawString(s3, screenWidth - x, screenHeight - mm + 1, 20);
            g.drawString(s2, 4, screenHeight - mm + 1, 20);

            g.setColor(0xffffff);
            g.drawString(s3, screenWidth - x, screenHeight - mm, 20);
            g.drawString(s2, 4, screenHeight - mm, 20);
            return;
        }
        g.drawString(s3, screenWidth - x, screenHeight - mm, 20);
        g.drawString(s2, 4, screenHeight - mm, 20);
    }

    public static final void decrementPlaces(byte byte0) {
        for (byte byte1 = 0; byte1 < GameMap.spriteCount; byte1++) {
            if (GameMap.sprites[byte1].place > byte0) {
                GameMap.sprites[byte1].place--;
            }
        }
    }

    public static final void finishRace() {
        rollValue = -1;
        for (byte b1 = (byte) (Car.placeCount - 1); b1 > -1; b1--) {
            byte b3 = Car.rankList[b1].place;
            Car.rankList[b1].place = (byte) (GameMap.spriteCount + 1);
            decrementPlaces(b3);
        }

        if (inChampionship) {
            for (int b2 = 0; b2 < GameMap.spriteCount; b2++) {
                switch (GameMap.sprites[b2].place) {
                    case 1:
                        savedStandings[b2][0] += 10;
                        savedStandings[b2][1] = -111 + b2;
                        break;

                    case 2:
                        savedStandings[b2][0] += 8;
                        savedStandings[b2][1] = -111 + b2;
                        break;

                    case 3:
                        savedStandings[b2][0] += 6;
                        savedStandings[b2][1] = -111 + b2;
                        break;

                    case 4:
                        savedStandings[b2][0] += 5;
                        savedStandings[b2][1] = -111 + b2;
                        break;

                    case 5:
                        savedStandings[b2][0] += 4;
                        savedStandings[b2][1] = -111 + b2;
                        break;

                    case 6:
                        savedStandings[b2][0] += 3;
                        savedStandings[b2][1] = -111 + b2;
                        break;

                    default:
                        break;
                }
            }

            for (int l = 0; l < 2; l++) {
                for (int i = 0; i < GameMap.spriteCount; i++) {
                    standings[i][l] = savedStandings[i][l];
                }
            }

            for (int k = 0; k < 6; k++) {
                for (int j = 1 + k; j < 6; j++) {
                    if (standings[k][0] < standings[j][0]) {
                        int l1 = standings[k][1];
                        int i2 = standings[k][0];
                        standings[k][0] = standings[j][0];
                        standings[k][1] = standings[j][1];
                        standings[j][0] = i2;
                        standings[j][1] = l1;
                    }
                }
            }

            levelSelect++;
            GameMap.levelNumber++;
            GameMap.levelIndex = (byte) (GameMap.levelNumber - 1);
            if (GameMap.levelNumber > 18) {
                seriesOver = true;
                for (int i1 = 0; i1 < 6; i1++) {
                    if (savedStandings[i1][1] == selectedItem - nameBase && savedStandings[i1][0] > rankScores[4]) {
                        rankScores[4] = savedStandings[i1][0];
                        rankNames[4] = Assets.getString((short) savedStandings[i1][1]);
                        for (int j2 = 0; j2 < 5; j2++) {
                            if (rankScores[j2] < rankScores[4]) {
                                int j1 = rankScores[j2];
                                String s = rankNames[j2];
                                rankScores[j2] = rankScores[4];
                                rankNames[j2] = rankNames[4];
                                for (int k2 = j2 + 1; k2 < 5; k2++) {
                                    int i3 = rankScores[k2];
                                    String s1 = rankNames[k2];
                                    rankScores[k2] = j1;
                                    rankNames[k2] = s;
                                    j1 = i3;
                                    s = s1;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            Assets.savePlayer();
            Assets.saveChampSettings();
            Assets.saveSettings();
        }

        for (int j3 = 0; j3 < GameMap.spriteCount; j3++) {
            if (GameMap.sprites[j3].place == 1 && j3 == selectedItem) {
                playerWon = true;
            }
            raceNames[GameMap.sprites[j3].place - 1] = Assets.getString((short) (-111 + j3));
        }
    }

    public static final void computeRanking() {
        boolean flag = false;
        if (raceTime < bestTimes[GameMap.levelIndex]) {
            if (bestTimes[GameMap.levelIndex] - raceTime > 500L) {
                flag = true;
            }
            bestTimes[GameMap.levelIndex] = raceTime;
            bestNames[GameMap.levelIndex] = Assets.getString((short) (selectedItem - nameBase));
        }
        raceResults[selectedItem][0] = raceTime;
        raceResults[selectedItem][1] = selectedItem;
        raceNames[selectedItem] = Assets.getString((short) (selectedItem - nameBase));
        // Invent rival times around the track record
        for (int b1 = 0; b1 < 6; b1++) {
            if (b1 != selectedItem) {
                if (flag) {
                    raceResults[b1][0] = bestTimes[GameMap.levelIndex] + 800L + Car.random.nextLong() % 1000L;
                } else {
                    long cc;
                    if (Math.abs(cc = Car.random.nextLong() % 2000L) > 1000L) {
                        raceResults[b1][0] = bestTimes[GameMap.levelIndex] + Math.abs(cc);
                    } else {
                        raceResults[b1][0] = bestTimes[GameMap.levelIndex] + cc;
                    }
                }
                raceResults[b1][1] = b1;
                raceNames[b1] = Assets.getString((short) (b1 - nameBase));
            }
        }

        for (int i1 = 0; i1 < 6; i1++) {
            for (int l = i1 + 1; l < 6; l++) {
                if (raceResults[l][0] < raceResults[i1][0]) {
                    long l1 = raceResults[i1][0];
                    long l2 = raceResults[i1][1];
                    String s = raceNames[i1];
                    raceResults[i1][0] = raceResults[l][0];
                    raceResults[i1][1] = raceResults[l][1];
                    raceNames[i1] = raceNames[l];
                    raceResults[l][0] = l1;
                    raceResults[l][1] = l2;
                    raceNames[l] = s;
                }
            }
        }

        for (int j1 = 0; j1 < 6; j1++) {
            if (raceResults[j1][0] == raceTime) {
                playerRank = (byte) j1;
                return;
            }
        }
    }

    public static final void setSpeed(boolean speedOn, Car car) {
        if (speedOn) {
            if (car.phase == 0) {
                Car.skidThreshold = (short) (9000 + GameMap.speedBonusTable[2] * 750);
                Car.skidTurnCap = (byte) (15 + GameMap.speedBonusTable[2] * 4);
                return;
            }
            Car.skidThreshold = (short) (9000 + GameMap.speedBonusTable[1] * 750);
            Car.skidTurnCap = (byte) (15 + GameMap.speedBonusTable[1] * 4);
            Car.setupSpeed(car, (byte) 0);
            return;
        }
        Car.skidThreshold = (short) (9000 + GameMap.speedBonusTable[0] * 750);
        Car.skidTurnCap = (byte) (15 + GameMap.speedBonusTable[0] * 4);
        Car.setupSpeed(car, (byte) 0);
    }

    public static final void wearTyres(Car car) {
        if (racing) {
            if (Math.abs(car.velocity) > 250) {
                car.lapEnergy -= Math.abs(car.velocity);
            }
            if (car.lapEnergy < -150000L) {
                Car.loseWheel(car);
            }
        }
    }

    public static final void drawCarCondition(Graphics g, Car car, int ww) {
        if (racing) {
            byte factor;
            if (GameMap.lapCount > 4) {
                factor = (byte) (GameMap.lapCount / 2);
            } else {
                factor = 1;
            }

            if (Math.abs(car.velocity) > 250) {
                car.lapEnergy -= Math.abs(car.velocity);
            }

            if (car.lapEnergy > 300000 * factor) {
                g.setColor(5635586);
            } else if (car.lapEnergy >= 150000 * factor && car.lapEnergy <= 300000 * factor) {
                g.setColor(16711424);
            } else if (car.lapEnergy > 0L && car.lapEnergy < 150000 * factor) {
                g.setColor(16687618);
            } else {
                g.setColor(16711680);
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            for (int x = 1; x < 5; x++) {
                g.fillRect(screenWidth - Actor.tileMaps[10][0][2] - 2 + Actor.scratch[0 + 2 * x],
                        Actor.scratch[1 + 2 * x] + screenHeight - glyphHeight - Actor.tileMaps[10][0][3] - 10, 3, 5);
            }

            car.topSpeed = car.topSpeed;
            if (car.speed < car.baseSpeed * 20 / 100) {
                g.setColor(16711680);
            } else if (car.speed >= car.baseSpeed * 20 / 100 && car.speed < car.baseSpeed * 45 / 100) {
                g.setColor(16687618);
            } else if (car.speed < car.baseSpeed * 70 / 100 && car.speed >= car.baseSpeed * 45 / 100) {
                g.setColor(16711424);
            } else {
                g.setColor(5635586);
            }

            g.fillRect(screenWidth - Actor.tileMaps[10][0][2] - 2 + Actor.scratch[0],
                    Actor.scratch[1] + screenHeight - glyphHeight - Actor.tileMaps[10][0][3] - 10, 2, 32);

            drawSprite(g, screenWidth - Actor.tileMaps[10][0][2] - 2, screenHeight - glyphHeight - Actor.tileMaps[10][0][3] - 10, 10, 7, 0);

            if (car.lapEnergy < -150000L) {
                Car.loseWheel(car);
            }
        }
    }

    public static final void assignAi(Car car) {
        if (!raining) {
            if (rollValue < 30) {
                car.phase = (byte) (Math.abs(Car.random.nextInt() % 2) + 1);
                return;
            }
            if (rollValue >= 30 && rollValue < 60) {
                car.phase = (byte) Math.abs(Car.random.nextInt() % 2);
                return;
            }
            car.phase = 0;
            return;
        }
        car.phase = 0;
    }
}
