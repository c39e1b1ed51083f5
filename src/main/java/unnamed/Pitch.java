/*
 * Pitch is the full-screen match view. It holds both Team objects, the Ball, the clocks, the
 * player and portrait slots, fonts, images and many fixed lookup tables. The constructor builds
 * the working arrays and vectors. loadElement then sizes the view to the screen and creates its
 * fonts, and freeElement drops those references again. Game and shot time are both measured from
 * periodStartTime, and updateClockWarnings turns the time left into countdown beeps and a single
 * buzzer. Every sound goes through playSound, which respects the mute field and a canvas option.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * A Container subclass whose owner canvas must be a GameCanvas, because both the constructor and
 * playSound cast it to that type.
 */
public final class Pitch
extends Container {
    /**
     * Sixteen entries, two of them zero. Every value in PLAY_TABLE lies between 0 and 15, so any
     * PLAY_TABLE entry can index this array.
     */
    private static final int[] frameIds = new int[]{332, 0, 333, 341, 337, 335, 327, 328, 329, 340, 338, 336, 326, 330, 0, 334};
    /**
     * Has 31 entries, the same count as PLAY_TABLE, activeFlags and eventTable, so one index i can
     * address the matching slot in all four.
     */
    private static final int[] frameDurations = new int[]{533, 1100, 800, 967, 500, 467, 1967, 5367, 567, 1967, 1300, 567, 567, 567, 833, 567,
            833, 1367, 2333, 2267, 1633, 467, 1667, 1600, 1433, 667, 667, 4667, 2500, 2167, 2000};
    /**
     * Its 31 values all fall in 0..15, so any entry can be used as an index into frameIds.
     */
    private static final int[] PLAY_TABLE = new int[]{9, 12, 7, 2, 15, 5, 12, 1, 13, 13, 7, 13, 5, 15, 6, 8, 12, 4, 14, 0, 3, 11, 4, 4, 4,
            8, 8, 6, 10, 7, 7};
    /**
     * Some entries are -1 where the other entries are non-negative values.
     */
    private static final int[] actionMap = new int[]{5, 6, 4, -1, 3, 12, -1, -1, 10, 8, 13, 8, 7, 9};
    private static final int[] rowOffsets = new int[]{0, 6, 12};
    /**
     * Made once per instance and reused, so callers overwrite its coordinates in place rather than
     * allocating a new Rect.
     */
    private Rect viewRect = new Rect(0, 0, 0, 0);
    private Vec3 aimVector = new Vec3(0, 0, 0);
    /**
     * Thirty packed int values; the negative numbers come from Java's signed int holding a high
     * top byte.
     */
    private static final int[] colorPalette = new int[]{-15132391, -14184103, -1092811, -13948117, -5026996, -14334810, -14393437,
            -15461356, -14536877, -3135687, -1974828, -13937004, -998841, -14139286, -15461356, -14127536, -14606047,
            -12757650, -15461356, -12816434, -13930586, -13684945, -1918584, -15461356, -11383644, -14606047, -14396088,
            -5036487, -14537394, -14726554};
    /**
     * Static, so one Rect is shared by every Pitch instance and persists after freeElement.
     */
    private static Rect mapRect = new Rect();
    private static Vec3 cameraTarget = new Vec3();
    /**
     * Same length as keyTableB and flags, nine entries each.
     */
    private static final int[] keyTableA = new int[]{-410736520, -257623320, 2131235237, -999637483, 1770260123, -1825377841, 729320493,
            -1671988633, -18433438};
    private static final int[] keyTableB = new int[]{1053877900, 1924190721, 1674852851, -659122621, -640863542, 691770244, -1691240324,
            -2138353103, 1732954392};
    /**
     * Nine entries in step with keyTableA and keyTableB.
     */
    private static final boolean[] flags = new boolean[]{false, false, false, false, false, false, true, false, true};
    /**
     * lastPlayerIds, lastPlayerTimes and slotPlayers are parallel arrays of four, so entry i of
     * each describes the same slot.
     */
    private int[] lastPlayerIds = new int[4];
    private int[] lastPlayerTimes = new int[4];
    private Player2[] slotPlayers = new Player2[4];
    /**
     * The animTable arrays are filled in the static block. Each holds four rows of byte pairs, and
     * within one table every row has the same length.
     */
    private static final byte[][][] animTableA;
    private static final byte[][][] animTableB;
    private static final byte[][][] animTableC;
    private static final byte[][][] animTableD;
    private static final byte[][][] animTableE;
    private static final byte[][][] animTableF;
    private static final byte[][][] animTableG;
    private static final byte[][][] animTableH;
    private static final byte[][][] animTableI;
    private static final byte[][][] animTableJ;
    private Vec3 cameraPos = new Vec3();
    /**
     * Static scratch objects shared by all instances, so their contents stay valid only until the
     * next use overwrites them.
     */
    private static Rect scratchRect;
    private static Vec3 scratchVec;
    /**
     * A short holds at most 32767, which is more than enough for these small counts and indexes.
     */
    private short[] order = new short[5];
    /**
     * pendingFrom and pendingTo are parallel ten-slot arrays, and pendingCount says how many
     * leading pairs are filled. It starts at 0, so a new Pitch has nothing pending.
     */
    private short[] pendingFrom = new short[10];
    private short[] pendingTo = new short[10];
    private short pendingCount = 0;
    private Vec3 startPosition;
    private Vec3 ballPosition;
    private Rect drawRect;
    private Rect clipRect;
    public Player2 currentPlayer;
    public Team homeTeam;
    public Team awayTeam;
    private Ball ball;
    private int lastTickA;
    private int lastSpawnTime;
    /**
     * Public state that the owning canvas can read and write directly, so any change to its
     * meaning has to be matched there.
     */
    public int selectedIndex;
    public int ballInPlay;
    public int controlMode;
    public int gameClock;
    public int shotClock;
    /**
     * Stays at the default 0 until another method sets it.
     */
    private int soundQueueB;
    private int pageIndex;
    private int foulStatus;
    private int shotFlag;
    public int columnOffset;
    public int meterY;
    private int gameMode;
    private int actionFrame;
    private int jumpBallTimer;
    private int focusIndex;
    /**
     * updateClockWarnings only ever lowers this value. A beep plays when the whole seconds left
     * drop below it, so each second beeps once and nothing is heard until something raises it
     * again.
     */
    private int beepLevel;
    public int periodNumber;
    private int stepCounterA;
    private int stepCounterB;
    private int animFrameA;
    private int animFrameB;
    private int animTickA;
    private int animTickB;
    private int animTickA2;
    private int animTickB2;
    private int animFrameC;
    private int animFrameD;
    private int dialogTicks;
    private int dialogIndex;
    private short[][] playTable;
    private short[][] actionTable;
    private short[][] activeLineups;
    private short[][] activeBenches;
    private Vec3 aimPosition;
    private int dialogRow;
    /**
     * updateClockWarnings runs only while this is -1.
     */
    private int activeSlot;
    private int dialogCol;
    /**
     * Stays at the default 0 until another method sets it.
     */
    private int jumpBallTime;
    private int dragStartX;
    private int[] lineupIndices;
    private int[] benchIndices;
    private int dragStartY;
    private int attackPhase;
    private int menuTextWidth;
    /**
     * Starts at -1 in the constructor rather than at the default 0.
     */
    private int lockedSlot;
    private int lastAngle;
    private int currentAngle;
    public Shape loadingScreen;
    public Image logoImage;
    /**
     * A public flag that is not set in the constructor, so it starts false.
     */
    public boolean initialized;
    public int[] statsBuffer;
    public int scrollX;
    public int scrollY;
    private int meterCenter;
    private int lastPlayStart;
    private int touchEndX;
    private int awayCenterX;
    public Player2 activeUnit;
    private int awayCenterY;
    private int cachedAimDistance;
    private Rect headerRect;
    private int cooldownEnd;
    private int flagBits;
    private int foulFlags;
    /**
     * The start time for both the game and shot countdowns in updateClockWarnings. It is read in
     * the same units as BaseCanvas.currentTime(), with clock values in milliseconds.
     */
    private int periodStartTime;
    private int pageCount;
    private int aimX;
    private int nextTimeout;
    private int aimY;
    private int lastPassIndex;
    private int enemyTextId;
    private int foulPlayMode;
    private int enemyCount;
    private int attackTicks;
    private int awayWins;
    private int awayLosses;
    private int homeFouls;
    private int awayFouls;
    private int phaseCount;
    private Rect menuBackgroundRect;
    private int pauseStartTime;
    private int swishY;
    private int hostScoreOnes;
    private int guestScoreOnes;
    private int guestScoreTens;
    private int cameraShakeB;
    private String titleText;
    private String hintText;
    private String statusMessage;
    private boolean isActive;
    private boolean hasSubstituted;
    private boolean isMuted;
    private boolean foulCalled;
    private int menuSelection;
    /**
     * Two rows of sixteen Shape slots, allocated in the constructor and left empty until filled
     * elsewhere.
     */
    private Shape[][] animSprites;
    private byte[][] dataBlobs;
    /**
     * Three PortraitSlot objects, each starting with no image, no player and loaded false.
     */
    private PortraitSlot homePortrait;
    private PortraitSlot awayPortrait;
    private PortraitSlot extraPortrait;
    /**
     * Sixteen entries, the same number that freeElement loops over when it clears the array.
     */
    private Image[] iconImages;
    private int menuY;
    private int menuItemCount;
    private int jumpOwner;
    private int hostPossession;
    private Geometry lineupContext;
    private Shape[] panelArray;
    public VectorBuffer vectorBuffer;
    private BitmapFont smallFont;
    private BitmapFont smallFontAlt;
    private BitmapFont smallFontHighlight;
    private BitmapFont smallFontDim;
    private BitmapFont smallFontWarn;
    private BitmapFont smallFontInfo;
    private BitmapFont largeFont;
    private BitmapFont largeFontAlt;
    private Shape ballSprite;
    private Shape infoPanel;
    private Shape confirmButton;
    private BitmapFont tinyFont;
    private Image ballImage;
    public int frameCounter;
    private Image highlightImage;
    private Image arrowImage;
    private Image arrowImage2;
    private Image[] effectImages;
    private Image buzzerImage;
    private Shape leftButton;
    private Image pitchImage;
    private Image crowdBottomImage;
    private Image cornerBadgeImage;
    private Image cursorImage;
    private Image backgroundImage2;
    private Image overlayImage;
    private Shape logPanel;
    private int ballCount;
    private Shape messagePanel;
    private Container tutorialWindow;
    private String awayName;
    private int cameraOffsetX;
    private int cameraOffsetY;
    public boolean autoTargeting;
    private Container dialogScreen;
    /**
     * Static fields set in the static block rather than at declaration, so they already hold their
     * values before any constructor reads them.
     */
    private static int entryFieldStart;
    private static int entryFieldDuration;
    private static int entryFieldFrame;
    private static int entryFieldCount;
    private static int phaseIdle;
    private static int phaseWalk;
    private static int phaseRun;
    private static int phaseHold;
    /**
     * Sized 31 × entryFieldCount in the constructor. With entryFieldCount set to 3, that gives 93
     * ints, three for each of the 31 entries.
     */
    private int[] eventData;
    private boolean[] activeFlags;
    private int[][] eventTable;
    private int[] playNumber;
    private Rect boardRect;
    private Rect listRect;
    private Vec3 matchupVec;
    private String helpText;
    private GameCanvas gameCanvas;
    private StringBuffer textBuffer;
    private String footerText;
    public String subtitleText;
    /**
     * Built once, so a digit d from 0 to 9 maps to its text as digitLabels[d] without building a
     * new String each time.
     */
    private static final String[] digitLabels;

    static {
        // Thirty pairs of packed int values, kept only in this local array inside the static
        // block.
        int[][] colorPairs = {{16765980, 14825278}, {12293972, 33609}, {15885617, 481929}, {13439041, 465185},
                {10059085, 12001081}, {27575, 9821}, {16627752, 4952268}, {15537739, 27575}, {16359452, 10848},
                {13504065, 2235935}, {16694068, 9821}, {15537995, 27575}, {16627751, 5514627}, {6458043, 9821},
                {16359451, 12528695}, {12849456, 681278}, {32851, 20612}, {13439041, 9821}, {37810, 2505111},
                {16019234, 31425}, {32198, 465185}, {13151092, 27575}, {16359451, 4073088}, {14825278, 2235935},
                {3750294, 465185}, {11713214, 2301728}, {16695841, 24625}, {3750295, 13504065}, {7122655, 9821},
                {12154950, 20612}};
        animTableA = new byte[][][]{{{22, 40}, {27, 41}, {30, 43}, {32, 42}, {43, 35}, {41, 42}, {33, 45}, {26, 44}, {22, 41},
                {17, 38}},
                {{43, 40}, {42, 39}, {48, 38}, {60, 43}, {51, 28}, {51, 34}, {50, 39}, {45, 41}, {43, 40}, {43, 39}},
                {{39, 34}, {35, 34}, {30, 32}, {29, 31}, {23, 26}, {24, 31}, {31, 30}, {35, 34}, {39, 34}, {44, 33}},
                {{23, 34}, {22, 37}, {14, 39}, {3, 35}, {12, 32}, {10, 38}, {13, 40}, {19, 38}, {21, 35}, {21, 32}}};
        animTableB = new byte[][][]{{{31, 32}, {31, 37}, {27, 44}, {31, 42}, {29, 38}, {30, 38}},
                {{42, 29}, {43, 34}, {53, 37}, {45, 37}, {38, 37}, {35, 37}},
                {{32, 27}, {32, 31}, {34, 31}, {32, 34}, {33, 34}, {32, 35}},
                {{20, 29}, {20, 33}, {11, 35}, {18, 37}, {24, 36}, {27, 36}}};
        animTableC = new byte[][][]{{{40, 29}, {39, 18}, {39, 10}, {39, 9}, {34, 9}, {33, 9}, {33, 13}, {33, 12}, {33, 11},
                {33, 13}, {33, 13}},
                {{29, 25}, {35, 16}, {33, 9}, {34, 7}, {43, 8}, {43, 8}, {42, 12}, {42, 10}, {42, 10}, {42, 10},
                {42, 10}},
                {{24, 25}, {24, 17}, {24, 10}, {24, 8}, {28, 6}, {30, 7}, {29, 10}, {29, 10}, {29, 10}, {29, 10},
                {29, 10}},
                {{22, 29}, {27, 19}, {30, 11}, {28, 9}, {20, 8}, {20, 8}, {21, 12}, {21, 12}, {21, 12}, {21, 12},
                {21, 12}}};
        animTableD = new byte[][][]{{{30, 37}, {30, 35}, {30, 29}, {30, 18}, {30, 21}, {30, 16}, {33, 9}},
                {{43, 34}, {44, 32}, {45, 26}, {42, 19}, {36, 17}, {35, 15}, {42, 8}},
                {{33, 31}, {32, 28}, {32, 23}, {32, 17}, {33, 16}, {33, 14}, {30, 7}},
                {{20, 34}, {19, 31}, {18, 25}, {21, 18}, {26, 17}, {27, 15}, {21, 8}}};
        animTableE = new byte[][][]{{{26, 35}, {33, 30}, {36, 31}, {35, 15}, {34, 9}, {32, 7}, {33, 4}, {35, 4}, {34, 6},
                {35, 23}, {35, 36}, {30, 35}, {28, 36}},
                {{43, 33}, {39, 28}, {40, 27}, {34, 14}, {29, 10}, {29, 7}, {33, 3}, {32, 4}, {33, 6}, {35, 22},
                {39, 33}, {37, 34}, {38, 35}},
                {{36, 29}, {30, 27}, {28, 27}, {28, 14}, {29, 10}, {30, 7}, {30, 3}, {29, 4}, {29, 6}, {28, 22},
                {28, 32}, {33, 32}, {34, 32}},
                {{21, 30}, {24, 29}, {22, 29}, {29, 15}, {34, 10}, {34, 7}, {30, 4}, {31, 5}, {29, 6}, {28, 23},
                {24, 35}, {26, 33}, {25, 33}}};
        animTableF = new byte[][][]{{{32, 34}}, {{38, 32}}, {{31, 30}}, {{24, 32}}};
        animTableG = new byte[][][]{{{27, 38}, {27, 13}, {27, 13}, {27, 13}, {27, 13}, {27, 13}, {27, 13}, {27, 13}, {28, 5},
                {45, 13}, {45, 13}, {45, 13}, {45, 13}, {31, 36}, {31, 36}},
                {{32, 40}, {15, 16}, {15, 16}, {15, 16}, {15, 16}, {15, 16}, {15, 16}, {15, 16}, {34, 5}, {43, 10},
                {43, 10}, {43, 10}, {43, 10}, {36, 35}, {36, 35}},
                {{36, 38}, {37, 18}, {37, 18}, {37, 18}, {37, 18}, {37, 18}, {37, 18}, {37, 18}, {34, 4}, {20, 9},
                {20, 9}, {20, 9}, {20, 9}, {33, 34}, {33, 34}},
                {{31, 37}, {47, 14}, {47, 14}, {47, 14}, {47, 14}, {47, 14}, {47, 14}, {47, 14}, {29, 5}, {18, 13},
                {18, 13}, {18, 13}, {18, 13}, {26, 34}, {26, 34}}};
        // A local four-row table with the same layout as the animTable fields, made inside the
        // static block.
        byte[][][] extraOffsets = {{{29, 35}, {27, 9}, {27, 9}, {27, 9}, {27, 9}, {46, 15}, {46, 15}, {46, 15}, {29, 4}, {29, 4},
                {37, 8}, {37, 8}, {28, 35}, {28, 35}},
                {{41, 33}, {37, 9}, {37, 9}, {37, 9}, {37, 9}, {33, 13}, {33, 13}, {33, 13}, {36, 3}, {36, 3}, {23, 9},
                {23, 9}, {25, 38}, {25, 38}},
                {{34, 30}, {35, 8}, {35, 8}, {35, 8}, {35, 8}, {17, 15}, {17, 15}, {17, 15}, {34, 3}, {34, 3}, {26, 11},
                {26, 11}, {36, 39}, {36, 39}},
                {{23, 31}, {27, 8}, {27, 8}, {27, 8}, {27, 8}, {31, 17}, {31, 17}, {31, 17}, {28, 4}, {28, 4}, {41, 10},
                {41, 10}, {37, 36}, {37, 36}}};
        animTableH = new byte[][][]{{{25, 35}, {25, 39}, {25, 50}, {25, 46}, {25, 39}, {25, 35}},
                {{42, 33}, {43, 37}, {44, 48}, {44, 44}, {43, 37}, {42, 34}},
                {{37, 29}, {37, 32}, {37, 41}, {37, 38}, {37, 32}, {37, 30}},
                {{22, 30}, {21, 34}, {19, 44}, {20, 40}, {20, 34}, {21, 31}}};
        animTableI = new byte[][][]{{{23, 33}, {24, 31}, {24, 32}, {25, 37}, {25, 47}, {24, 51}, {25, 44}, {24, 38}, {24, 33}},
                {{40, 33}, {39, 31}, {40, 31}, {40, 36}, {39, 46}, {39, 51}, {39, 44}, {39, 38}, {39, 33}},
                {{40, 29}, {38, 28}, {38, 28}, {37, 32}, {37, 42}, {38, 45}, {38, 39}, {38, 33}, {38, 29}},
                {{24, 29}, {24, 28}, {24, 28}, {24, 33}, {24, 42}, {24, 46}, {24, 40}, {24, 34}, {24, 30}}};
        animTableJ = new byte[][][]{{{38, 30}, {34, 6}, {32, 4}, {31, 3}, {30, 4}, {30, 7}, {33, 15}, {29, 24}, {26, 34}},
                {{47, 26}, {40, 4}, {37, 8}, {35, 4}, {36, 5}, {39, 8}, {40, 15}, {42, 23}, {36, 38}},
                {{27, 19}, {29, 5}, {31, 3}, {32, 3}, {34, 4}, {32, 6}, {30, 14}, {37, 22}, {36, 35}},
                {{16, 27}, {22, 5}, {25, 5}, {28, 2}, {26, 5}, {23, 8}, {22, 17}, {26, 22}, {27, 35}}};
        // These are set here, after the tables, because Java runs a static block's statements in
        // order. The entryField and phase values are in place before any instance exists.
        scratchRect = new Rect();
        scratchVec = new Vec3();
        entryFieldStart = 0;
        entryFieldDuration = 1;
        entryFieldFrame = 2;
        entryFieldCount = 3;
        phaseIdle = 0;
        phaseWalk = 1;
        phaseRun = 2;
        phaseHold = 3;
        // The ten strings are ordered so that each index equals the digit it spells.
        digitLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    }

    /**
     * Builds every working array and vector up front, so later per-frame code can reuse them
     * instead of allocating. owner must be a GameCanvas, or the cast throws ClassCastException.
     * lineupContext is stored as given.
     */
    public Pitch(BaseCanvas owner, Geometry lineupContext) {
        super(owner, 0);
        new Vec3();
        startPosition = new Vec3();
        ballPosition = new Vec3();
        drawRect = new Rect();
        clipRect = new Rect();
        ball = new Ball();
        playTable = new short[2][5];
        actionTable = new short[2][10];
        activeLineups = new short[2][5];
        activeBenches = new short[2][10];
        aimPosition = new Vec3();
        lineupIndices = new int[4];
        benchIndices = new int[4];
        currentAngle = 0;
        statsBuffer = new int[5];
        headerRect = new Rect();
        menuBackgroundRect = new Rect();
        animSprites = new Shape[2][16];
        dataBlobs = new byte[2][];
        homePortrait = new PortraitSlot();
        awayPortrait = new PortraitSlot();
        extraPortrait = new PortraitSlot();
        iconImages = new Image[16];
        panelArray = new Shape[16];
        vectorBuffer = new VectorBuffer();
        effectImages = new Image[3];
        // entryFieldCount was already set to 3 by the static block, so this makes 93 ints.
        eventData = new int[31 * entryFieldCount];
        activeFlags = new boolean[31];
        eventTable = new int[31][];
        playNumber = new int[13];
        boardRect = new Rect();
        listRect = new Rect();
        matchupVec = new Vec3();
        textBuffer = new StringBuffer();
        footerText = new String();
        subtitleText = new String();
        autoTargeting = false;
        // updateInterval is inherited from Container, and here it is set to 1000.
        updateInterval = 1000;
        gameCanvas = (GameCanvas) owner;
        this.lineupContext = lineupContext;
        homeTeam = new Team();
        awayTeam = new Team();
        isActive = true;
        hasSubstituted = false;
        isMuted = false;
        menuSelection = -1;
        // Clears flag 9 at construction time.
        setFlag(9, false);
        lastAngle = 0;
        frameCounter = 0;
        lockedSlot = -1;
    }

    /**
     * Adds nothing of its own and only runs the Container initialisation.
     */
    public final void initElement() throws IOException {
        super.initElement();
    }

    /**
     * Plays only when not muted and the canvas option is nonzero, so muting overrides the option.
     */
    public final void playSound(int soundId) {
        if (isMuted) {
            return;
        }
        // For an id outside 0..7 this only prints a message and returns nothing. Execution carries
        // on to the option check, and the call may still reach canvas.playSound.
        if (soundId < 0 || soundId >= 8) {
            System.out.println("VASSERT failed ::iSound >= 0 && iSound < kSoundID_Count");
        }
        // option 24 is the sound setting
        if (((GameCanvas) canvas).getOption(24) != 0) {
            canvas.playSound(soundId, 0);
        }
    }

    /**
     * Sizes the view to the current screen size at load time, so a screen size change needs
     * another load to resize it.
     */
    public final void loadElement() throws IOException {
        super.loadElement();
        setSize(canvas.getScreenWidth(), canvas.getScreenHeight());
        setPosition(0, 0);
        GameCanvas game = (GameCanvas) canvas;
        // Each createFont call passes three ints. largeFont and largeFontAlt get separate objects
        // built from the same arguments 10, 12 and 11.
        largeFont = game.createFont(10, 12, 11);
        smallFont = game.createFont(8, 12, 9);
        smallFontAlt = game.createFont(8, 15, 9);
        smallFontHighlight = game.createFont(8, 13, 9);
        smallFontDim = game.createFont(8, 14, 9);
        smallFontWarn = game.createFont(8, 16, 9);
        smallFontInfo = game.createFont(8, 17, 9);
        largeFontAlt = game.createFont(10, 12, 11);
        game.createFont(10, 15, 11);
        game.createFont(10, 16, 11);
        game.createFont(10, 17, 11);
        game.createFont(10, 13, 11);
        BaseCanvas.currentTime();
    }

    /**
     * Frees canvas resources first and then drops its own references. Teams, ball and event arrays
     * become null, and loadElement here does not rebuild them, so a freed Pitch must not run match
     * code again.
     */
    public final void freeElement() throws IOException {
        System.out.println("GameWindow::freeElement");
        Object cleared = null;
        canvas.freeResources();
        if (awayTeam != null) {
            awayTeam = null;
        }
        if (homeTeam != null) {
            homeTeam = null;
        }
        if (ball != null) {
            ball = null;
        }
        eventData = null;
        activeFlags = null;
        eventTable = null;
        // The arrays stay allocated and only their sixteen entries are cleared, matching their
        // size in the constructor.
        if (iconImages != null) {
            for (int i = 0; i < 16; i++) {
                iconImages[i] = null;
            }
        }
        if (panelArray != null) {
            for (int i = 0; i < 16; i++) {
                panelArray[i] = null;
            }
        }
        if (vectorBuffer != null) {
            vectorBuffer = null;
        }
        smallFont = null;
        smallFontAlt = null;
        smallFontHighlight = null;
        smallFontDim = null;
        smallFontWarn = null;
        smallFontInfo = null;
        largeFont = null;
        largeFontAlt = null;
        ballSprite = null;
        infoPanel = null;
        confirmButton = null;
        tinyFont = null;
        ballImage = null;
        highlightImage = null;
        arrowImage = null;
        arrowImage2 = null;
        leftButton = null;
        pitchImage = null;
        crowdBottomImage = null;
        cornerBadgeImage = null;
        cursorImage = null;
        backgroundImage2 = null;
        logPanel = null;
        messagePanel = null;
        // loadingScreen is released before its reference is dropped, unlike the other fields,
        // which are only set to null.
        if (loadingScreen != null) {
            loadingScreen.release();
            loadingScreen = null;
        }
        logoImage = null;
        // Releases the shared BaseCanvas image cache, then lets Container free its part. The gc
        // request comes last, once every reference is gone.
        BaseCanvas.releaseCache(BaseCanvas.imageCache);
        super.freeElement();
        System.gc();
    }

    // Beeps once per second during the last seconds of the game or shot clock, and sounds the buzzer when the shot clock runs out.
    private void updateClockWarnings() {
        // Both clocks count down from periodStartTime. For example, with gameClock 60000,
        // shotClock 24000, periodStartTime 0 and now 20500, gameLeft is 39500 and shotLeft is
        // 3500.
        int now = BaseCanvas.currentTime();
        // Nothing runs while flag 2 is set or while activeSlot holds any value other than -1.
        if (!isFlagSet(2) && activeSlot == -1) {
            int gameLeft = gameClock - (now - periodStartTime);
            int shotLeft = shotClock - (now - periodStartTime);
            int min = Math.min(gameLeft, shotLeft);
            // The 20 ms is taken off before the window test. Continuing the example, min becomes
            // 3480, so the beep window covers raw time left between 20 and 5040 ms.
            min -= 20;
            if (min > 0 && min < 5020) {
                // Integer division gives whole seconds, so 3480 becomes 3. If beepLevel was 4, one
                // beep plays and beepLevel becomes 3. A later call with the same value stays
                // silent.
                int seconds = min / 1000;
                if (beepLevel > seconds) {
                    System.out.println(new StringBuffer().append("beep: ").append(seconds).toString());
                    beepLevel = seconds;
                    playSound(2);
                }
            }
            // Flag 25 latches once the shot clock reaches zero, so the buzzer sounds on one call
            // only. It stays set until something clears it, and flag 3 blocks the buzzer
            // altogether.
            if (!isFlagSet(3) && !isFlagSet(25) && shotLeft <= 0) {
                setFlag(25, true);
                playSound(0);
            }
        }
    }

    /**
     * An inner class, so each PortraitSlot holds a link to its Pitch. The fields are public and
     * start empty, with loaded false.
     */
    private final class PortraitSlot {
        public Image image;
        public Player2 player = null;
        public boolean loaded = false;
    }
}
