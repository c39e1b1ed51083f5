/*
 * Pitch is the full-screen match view. It holds both Team objects, the Ball, the clocks, the
 * player and portrait slots, fonts, images and many fixed lookup tables. The constructor builds
 * the working arrays and vectors. onActivate then sizes the view to the screen and creates its
 * fonts, and onDeactivate drops those references again. Game and shot time are both measured from
 * lastAppTime, and updateClockWarnings turns the time left into countdown beeps and a single
 * buzzer. Every sound goes through playSound, which stays silent once leavingMatch is set and
 * respects a canvas option.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Container subclass whose owner canvas must be a VectorBuffer, because both the constructor and
 * playSound cast it to that type.
 */
public final class Pitch
extends Container {
    /**
     * Sixteen entries. Every value in PLAY_TABLE lies between 0 and 15, so any PLAY_TABLE entry
     * can index this array.
     *
     * Animation resource id for each loading stage 0–15. Stages 1 and 14 load the sprites of
     * moves 7 and 18, which are drawn like any other.
     */
    private static final int[] frameIds = new int[]{332, 331, 333, 341, 337, 335, 327, 328, 329, 340, 338, 336, 326, 330, 339, 334};
    /**
     * Has 31 entries, the same count as PLAY_TABLE, animLoops and animEvents, so one index i can
     * address the matching slot in all four.
     *
     * One entry per animation id (31 entries), the same indexing as PLAY_TABLE.
     */
    private static final int[] frameDurations = new int[]{533, 1100, 800, 967, 500, 467, 1967, 5367, 567, 1967, 1300, 567, 567, 567, 833, 567,
            833, 1367, 2333, 2267, 1633, 467, 1667, 1600, 1433, 667, 667, 4667, 2500, 2167, 2000};
    /**
     * Its 31 values all fall in 0..15, so any entry can be used as an index into frameIds.
     *
     * Maps a player's moveId, which the asserts in paint expect to be 0 to 30, to the sprite
     * index in animSprites. It has 31 entries, one per moveId value.
     *
     * Maps an animation id (0 to 30) to a column of animSprites, so several animations can share
     * one sprite pool entry.
     */
    private static final int[] PLAY_TABLE = new int[]{9, 12, 7, 2, 15, 5, 12, 1, 13, 13, 7, 13, 5, 15, 6, 8, 12, 4, 14, 0, 3, 11, 4, 4, 4,
            8, 8, 6, 10, 7, 7};
    /**
     * Some entries are -1 where the other entries are non-negative values.
     *
     * Indexed by foul type 0–13. While bit 2 of optionBits is set, a foul whose entry is
     * non-negative is dropped unless the bit named by that entry is also set; -1 entries are never
     * filtered.
     */
    private static final int[] FOUL_FLAGS = new int[]{5, 6, 4, -1, 3, 12, -1, -1, 10, 8, 13, 8, 7, 9};
    /**
     * First icon of each six-icon row in iconImages; pickUnitIcon adds an offset of 0 to 5 to one
     * of these.
     */
    private static final int[] rowOffsets = new int[]{0, 6, 12};
    /**
     * Made once per instance and reused, so callers overwrite its coordinates in place rather than
     * allocating a new Rect.
     *
     * Scratch rectangle reused for every project() call and for the margin fills in paint; each
     * use overwrites it, so no value survives between steps.
     */
    private Rect viewRect = new Rect(0, 0, 0, 0);
    /**
     * Scratch point for projecting a position after its z has been replaced (ground highlight at z
     * 0, players at their elevation), so the source vectors are left unchanged.
     */
    private Vec3 aimVector = new Vec3(0, 0, 0);
    /**
     * Thirty packed int values; the negative numbers come from Java's signed int holding a high
     * top byte.
     */
    private static final int[] teamColors = new int[]{-15132391, -14184103, -1092811, -13948117, -5026996, -14334810, -14393437,
            -15461356, -14536877, -3135687, -1974828, -13937004, -998841, -14139286, -15461356, -14127536, -14606047,
            -12757650, -15461356, -12816434, -13930586, -13684945, -1918584, -15461356, -11383644, -14606047, -14396088,
            -5036487, -14537394, -14726554};
    /**
     * Static, so one Rect is shared by every Pitch instance and persists after onDeactivate.
     *
     * Static, so it is shared by every instance. It holds the court image size plus 66 extra rows
     * above it and bounds the camera clamp in paint.
     */
    private static Rect mapRect = new Rect();
    private static Vec3 cameraTarget = new Vec3();
    /**
     * Same length as keyTableB and flags, nine entries each.
     *
     * Body ids of the nine stat labels that applyPauseValues fills for the away team
     * (teamStats[0]). keyTableB holds the matching ids for the home team, in the same order as the
     * values array.
     */
    private static final int[] keyTableA = new int[]{-410736520, -257623320, 2131235237, -999637483, 1770260123, -1825377841, 729320493,
            -1671988633, -18433438};
    private static final int[] keyTableB = new int[]{1053877900, 1924190721, 1674852851, -659122621, -640863542, 691770244, -1691240324,
            -2138353103, 1732954392};
    /**
     * Nine entries in step with keyTableA and keyTableB.
     */
    // marks which stat values are shown as percentages
    private static final boolean[] flags = new boolean[]{false, false, false, false, false, false, true, false, true};
    /**
     * passScores, passOrder and passCandidates are parallel arrays of four, so entry i of
     * each describes the same slot.
     *
     * Scratch buffers for selectBestPassTarget, sized for the four teammates other than
     * currentPlayer. passScores holds each candidate's score, passOrder the candidate
     * indexes sorted by that score, and passCandidates the candidates themselves.
     */
    private int[] passScores = new int[4];
    /**
     * The bit set of held directions is kept in inputBits rather than in these arrays.
     */
    private int[] passOrder = new int[4];
    private Racer[] passCandidates = new Racer[4];
    /**
     * The animTable arrays are filled in the static block. Each holds four rows of byte pairs, and
     * within one table every row has the same length.
     *
     * Each of these tables is indexed [direction 0..3][frame][0 or 1]; placePlayer reads entry 0
     * as an x pixel offset centred on 32 and entry 1 as a y offset measured from 55.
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
    /**
     * Reused output vector: updateFrame fills it through placePlayer for activeUnit and then
     * copies it into the ball position.
     */
    private Vec3 ballAnchor = new Vec3();
    /**
     * Static scratch objects shared by all instances, so their contents stay valid only until the
     * next use overwrites them.
     *
     * Shared by every mapPointToRect caller, so each caller reads its result before the next
     * projection overwrites it.
     */
    private static Rect scratchRect;
    /**
     * Shared scratch point; each clampToScreen or projectToScreen call may overwrite it, so every
     * marker is drawn straight after the call that filled it.
     */
    private static Vec3 scratchPointB;
    /**
     * A short holds at most 32767, which is more than enough for these small counts and indexes.
     *
     * Permutation of the five positions built by reorderStartPositions; positions that need a
     * substitution are placed first.
     */
    private short[] order = new short[5];
    /**
     * pendingFrom and pendingTo are parallel ten-slot arrays, and pendingCount says how many
     * leading pairs are filled. It starts at 0, so a new Pitch has nothing pending.
     *
     * Parallel arrays of player identities recorded by reorderStartPositions when a starter is
     * moved back; pendingCount counts the used entries, at most five per side.
     *
     * Parallel queue of up to ten substitutions, with pendingFrom[i] leaving and pendingTo[i]
     * entering. pendingCount is how many are held, and setPauseState(12) consumes them from the
     * end.
     */
    private short[] pendingFrom = new short[10];
    private short[] pendingTo = new short[10];
    private short pendingCount = 0;
    private Vec3 screenPos;
    private Vec3 rimTarget;
    private Rect meterRect;
    private Rect clipRect;
    /**
     * The user's player. The aim meter moves and is drawn only when the ball holder is this
     * player, and computer aim is chosen only when the holder is on the other side.
     */
    public Racer currentPlayer;
    public Team homeTeam;
    public Team awayTeam;
    private Ball ball;
    /**
     * Match time, advanced only by the scaled step in updateFrame; lastPlayStart, bulletTimeStart,
     * periodEndTime and tipOffTime are all stamped from it and compared against it.
     */
    private int gameTime;
    /**
     * Index into the controlled team that reassignSelection steps backwards, wrapping from 0 to 4.
     */
    private int lastPassIndex;
    /**
     * Public state that the owning canvas can read and write directly, so any change to its
     * meaning has to be matched there.
     */
    public int passTargetIndex;
    public int periodLength;
    public int period;
    /**
     * While this is zero the teams are not updated in onShow.
     *
     * Counts down by the frame step and is clamped at zero; it stays frozen while action bit 2 is
     * set.
     */
    public int gameClock;
    /**
     * Set back to 24000 by resetShotTimer; fouls of type 9–11 raise it to at least 14000 instead.
     *
     * Runs down like gameClock but is frozen by action bit 3; startPeriod resets it to 24000.
     */
    public int shotClock;
    /**
     * Stays at the default 0 until another method sets it.
     */
    private int nextTimeout;
    private int meterCaptionEnd;
    private int touchEndX;
    private int meterStopScore;
    /**
     * Set to 1 or -1 from the free-throw shooter's side when the shooter receives the ball.
     *
     * 1 while the home side has the ball, -1 for the away side, 0 while neither has it, as during
     * a restart.
     *
     * Possession side: 1 when the home side (side true) has the ball, -1 for the other side, 0
     * right after startPeriod.
     */
    public int possession;
    public int lastPlayStart;
    private int announcedEvent;
    /**
     * -1 means the tip-off countdown is still running; any other value is a time compared against
     * gameTime once the jump ball has begun.
     */
    private int jumpBallTime;
    /**
     * Holds a snapshot of homeTeam.score; updateFrame compares the two to decide when to
     * call updateHomeScoreText.
     */
    private int shownHomeScore;
    /**
     * Snapshot of awayTeam.score, compared in the same way to decide on updateAwayScoreText.
     */
    private int shownAwayScore;
    /**
     * updateClockWarnings only ever lowers this value. A beep plays when the whole seconds left
     * drop below it, so each second beeps once and nothing is heard until something raises it
     * again.
     */
    private int beepLevel;
    public int difficulty;
    private int optionBits;
    private int jumpBallTimer;
    /**
     * Despite its name, holds a gameTime stamp; handleMoveInput fires a catch-up event once more
     * than 500 ms have passed since it, then resets it to 0.
     *
     * Holds the gameTime at which the holder pressed confirm; onPlayKeyUp compares against it and then
     * sets it back to 0.
     */
    private int confirmPressTime;
    private int foulDeadline;
    /**
     * Signed player encoding: 1 + index for home, -1 - index for away, 0 for no fouler; for
     * example home index 2 gives 3 and away index 2 gives -3.
     *
     * Encoded like readPlayerRef values: positive means home player index+1, negative means away
     * player -(index+1).
     */
    private int foulerIndex;
    /**
     * Signed shooter code: a positive n is home player n-1, a negative -n is away player n-1, and
     * 0 means none. For example, 3 selects home index 2 and -1 selects away index 0.
     *
     * Holds the fouled shooter in the same signed encoding as foulerIndex, set only when a foul
     * sets bit 15.
     *
     * Same signed encoding as foulerIndex; while action bit 15 is set it names the player the ball
     * goes to.
     */
    private int freeThrowShooter;
    /**
     * Decremented once per released free throw; reaching zero hands play back to both teams.
     *
     * Set to 2 by shooting fouls, or 3 when the shooter was attempting a three; handleEvent sets
     * it to 1 while bit 15 is set.
     */
    private int freeThrowsLeft;
    private int freeThrowStartTime;
    /**
     * Fixed-point fractions from 0 to 0x10000 with 32768 as the centre. The shot uses each value's
     * offset from 32768, and the meter scales them to its width and height.
     */
    private int aimY;
    private int aimX;
    /**
     * Computer-chosen aim, copied into aimX and aimY when the shooter is not on the user's side.
     */
    private int aiAimX;
    private int aiAimY;
    /**
     * This table and the three after it have two rows, one per side. Rows hold 5 or 10 shorts, and
     * saveState and loadState stream them interleaved.
     *
     * Per-team player id arrays indexed 0 for home and 1 for away. swapPlayers and the find
     * methods use playTable/actionTable when not active and activeLineups/activeBenches when
     * active; the first of each pair holds the five on court and the second the bench.
     */
    private short[][] playTable;
    private short[][] actionTable;
    private short[][] activeLineups;
    private short[][] activeBenches;
    /**
     * Holds a spot rather than a speed: the ball position for foul type 2 and timeouts, the
     * fouler's position for other fouls, and reset when there is no fouler.
     */
    private Vec3 restartSpot;
    /**
     * The last foul type, which may be relabelled to 13, or -1 after a timeout or a made basket.
     */
    private int lastFoulType;
    /**
     * updateClockWarnings runs only while this is -1.
     *
     * Chooses both what onShow does while paused and what paintPauseMenu draws; unknown values
     * only log a message.
     *
     * Selects which branch of onPausedKeyDown runs; -1 is passed to setPauseState to leave the
     * pause menu.
     */
    private int pauseState;
    private int returnPauseState;
    /**
     * Stays at the default 0 until another method sets it.
     */
    private int pauseChangeTime;
    private int bulletTimeStart;
    /**
     * One team index per direction slot (0 to 3), filled elsewhere; choosing a slot sets every
     * other entry to -1.
     *
     * One entry per marker slot 0..3; -1 means the slot is empty and draws no marker.
     */
    private int[] candidateIndex;
    /**
     * Filled during restore while bit 11 is set: each of the four entries scores the team player
     * at candidateIndex by distance to the ball holder, or 65536 when the holder is gone.
     *
     * Fixed-point score per direction slot; drawUnitLabel picks the label frame row from it.
     */
    private int[] candidateScore;
    /**
     * Countdown set to 750 after a switch and 3000 after a pass; drawUnitLabel draws frames only
     * while it is 0 or below.
     */
    private int selectionDisplayTimer;
    private int pendingTips;
    private int shownTips;
    /**
     * Starts at -1 in the constructor rather than at the default 0.
     */
    private int currentTip;
    /**
     * Start time passed to the animated info panel layers, so they play from this moment.
     */
    private int animStartTime;
    private int actionBits;
    public Shape meterShape;
    public Image meterHighlight;
    /**
     * A public flag that is not set in the constructor, so it starts false.
     */
    public boolean meterActive;
    public int[] meterGradientValues;
    public int meterX;
    public int meterY;
    private int meterTarget;
    private int meterValue;
    private int meterTime;
    private int meterTimeScale;
    public Racer activeUnit;
    private int frameOffsetX;
    private int frameOffsetY;
    /**
     * Screen area the camera centres on; its size drives the clamp in paint.
     */
    private Rect boardRect;
    /**
     * Bit set of held directions; bits are ORed in on press and cleared on release.
     */
    private int inputBits;
    private int frameStep;
    /**
     * Per-frame step derived from the clamped frame time; the aim meter uses it so its speed
     * follows real time, not frame count.
     */
    private int fixedFrameStep;
    /**
     * The start time for both the game and shot countdowns in updateClockWarnings. It is read in
     * the same units as BaseCanvas.getElapsedTime(), with clock values in milliseconds.
     *
     * appTime from the previous onShow, used to measure the frame delta.
     */
    private int lastAppTime;
    /**
     * Last elapsed second split into shotClockTens and shotClockOnes; 255 forces the next value to be
     * split again.
     */
    private int shotClockSeconds;
    /**
     * Cached minutes and seconds from the last split, so unchanged digits are not recomputed.
     */
    private int clockMinutes;
    private int clockSeconds;
    /**
     * Tenths-of-a-second digit, used only in the last minute.
     */
    private int clockTenths;
    private int minuteTens;
    private int minuteOnes;
    private int secondTens;
    private int secondOnes;
    private int shotClockTens;
    private int shotClockOnes;
    private int homeWins;
    private int homeLosses;
    private int awayWins;
    private int awayLosses;
    private Rect listRect;
    private int menuSelection;
    private int menuItemCount;
    private int menuTextWidth;
    /**
     * Keys arriving within 300 ms of this time are ignored in most pause states.
     */
    private int pauseStartTime;
    private int dialogTitleId;
    private int periodEndTime;
    private String foulerName;
    private String foulText;
    private String foulCountText;
    /**
     * Set by the activate command and cleared by command 1. While false the menu draws no
     * highlight and every item uses smallFontAlt.
     */
    private boolean isActive;
    /**
     * When true, the next activation sets leavingMatch instead of re-enabling controls.
     */
    private boolean leaveOnActivate;
    /**
     * Once set, every onShow switches to another screen instead of running play.
     */
    private boolean leavingMatch;
    /**
     * Set by a confirm key in onPausedKeyDown and cleared again by the next call of either
     * handler, so it stands for one confirmation only.
     */
    private boolean confirmPending;
    /**
     * Stays 0 until the first activate or resume command; after that, every onShow invalidates the
     * whole window.
     */
    private int repaintState;
    /**
     * Two rows of sixteen Shape slots, allocated in the constructor and left empty until filled
     * elsewhere.
     *
     * Indexed [side][sprite]: row 0 is side true, and the sprite index comes from
     * PLAY_TABLE[moveId].
     */
    private Shape[][] animSprites;
    private byte[][] dataBlobs;
    /**
     * Three Indicator objects, each starting with no image, no player and visible false.
     */
    private Indicator userIndicator;
    private Indicator passTargetIndicator;
    private Indicator holderIndicator;
    /**
     * Sixteen entries, the same number that onDeactivate loops over when it clears the array.
     */
    private Image[] iconImages;
    /**
     * Tip-off countdown origin; the cue window and jump ball start are measured from it.
     */
    private int tipOffTime;
    private int homeTeamId;
    private int awayTeamId;
    private int initialClock;
    private TeamDirectory lineupContext;
    private Shape[] panelArray;
    public ZoneMap zoneMap;
    private BitmapFont smallFont;
    private BitmapFont smallFontAlt;
    /**
     * BitmapFont used only for statusMessage, drawn at y 150 at the end of paint.
     */
    private BitmapFont smallFontHighlight;
    private BitmapFont smallFontDim;
    private BitmapFont smallFontWarn;
    private BitmapFont smallFontInfo;
    private BitmapFont largeFont;
    private BitmapFont largeFontAlt;
    private Shape clockDigits;
    private Shape shotClockDigits;
    private Shape warningDigits;
    private BitmapFont textFont;
    private Image scoreBarImage;
    public int hudOffsetX;
    private Image logoImage;
    private Image ballImage;
    private Image highlightImage;
    private Image[] effectImages;
    private Image pitchImage;
    private Shape hoopShape;
    /**
     * Tiled in a row above the court image, with crowdBottomImage tiled directly beneath it.
     */
    private Image crowdTopImage;
    private Image crowdBottomImage;
    private Image foulPanelImage;
    private Image cornerBadgeImage;
    /**
     * Frame of the aim meter; its inner area is the image size minus a 2-pixel border on each
     * side.
     */
    private Image buzzerImage;
    private Image cursorImage;
    private Shape logPanel;
    private int menuY;
    private Shape messagePanel;
    private Container tutorialWindow;
    private String playText;
    /**
     * Canvas translation used while drawing the world; paint undoes it before drawing the HUD.
     */
    private int cameraOffsetX;
    private int cameraOffsetY;
    public boolean initialized;
    private Container dialogScreen;
    /**
     * Static fields set in the static block rather than at declaration, so they already hold their
     * values before any constructor reads them.
     */
    // Layout of the per-animation info block and of each event record
    private static int infoDurationOffset;
    private static int infoEventCountOffset;
    private static int infoFirstEventOffset;
    private static int infoStride;
    private static int eventIdOffset;
    private static int eventTimeOffset;
    private static int eventLoopsOffset;
    private static int eventStride;
    /**
     * Sized 31 × infoStride in the constructor. With infoStride set to 3, that gives 93
     * ints, three for each of the 31 entries.
     *
     * Per animation: duration, event count, and the index of the first event matched by the last
     * countEventsInRange call.
     */
    private int[] animInfo;
    /**
     * True for an animation when at least one of its events carries the loop flag.
     */
    private boolean[] animLoops;
    private int[][] animEvents;
    /**
     * Thirteen sort keys: indices 0 to 9 are players, 10 and 11 are the side panels, and 12 is the
     * ball. Each key is a depth in the upper 24 bits with the entry index in the low byte.
     */
    private int[] drawOrder;
    /**
     * Reused as a scratch rectangle: header clip area, corner countdown box and menu rows to
     * invalidate.
     */
    private Rect headerRect;
    private Rect menuBackgroundRect;
    private Vec3 matchupVec;
    private String statusMessage;
    /**
     * Only used here to draw its overlay beneath the pause menu list.
     */
    private VectorBuffer gameCanvas;
    private StringBuffer numberBuffer;
    private String homeScoreText;
    public String awayScoreText;
    /**
     * Built once, so a digit d from 0 to 9 maps to its text as digitStrings[d] without building a
     * new String each time.
     */
    private static final String[] digitStrings;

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
        // order. The info and event offsets are in place before any instance exists.
        scratchRect = new Rect();
        scratchPointB = new Vec3();
        infoDurationOffset = 0;
        infoEventCountOffset = 1;
        infoFirstEventOffset = 2;
        infoStride = 3;
        eventIdOffset = 0;
        eventTimeOffset = 1;
        eventLoopsOffset = 2;
        eventStride = 3;
        // The ten strings are ordered so that each index equals the digit it spells.
        digitStrings = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    }

    /**
     * Builds every working array and vector up front, so later per-frame code can reuse them
     * instead of allocating. owner must be a VectorBuffer, or the cast throws ClassCastException.
     * lineupContext is stored as given.
     */
    public Pitch(BaseCanvas owner, TeamDirectory lineupContext) {
        super(owner, 0);
        new Vec3();
        screenPos = new Vec3();
        rimTarget = new Vec3();
        meterRect = new Rect();
        clipRect = new Rect();
        ball = new Ball();
        playTable = new short[2][5];
        actionTable = new short[2][10];
        activeLineups = new short[2][5];
        activeBenches = new short[2][10];
        restartSpot = new Vec3();
        candidateIndex = new int[4];
        candidateScore = new int[4];
        actionBits = 0;
        meterGradientValues = new int[5];
        boardRect = new Rect();
        listRect = new Rect();
        animSprites = new Shape[2][16];
        dataBlobs = new byte[2][];
        userIndicator = new Indicator();
        passTargetIndicator = new Indicator();
        holderIndicator = new Indicator();
        iconImages = new Image[16];
        panelArray = new Shape[16];
        zoneMap = new ZoneMap();
        effectImages = new Image[3];
        // infoStride was already set to 3 by the static block, so this makes 93 ints.
        animInfo = new int[31 * infoStride];
        animLoops = new boolean[31];
        animEvents = new int[31][];
        drawOrder = new int[13];
        headerRect = new Rect();
        menuBackgroundRect = new Rect();
        matchupVec = new Vec3();
        numberBuffer = new StringBuffer();
        homeScoreText = new String();
        awayScoreText = new String();
        initialized = false;
        // classId is inherited from Body, and here it is set to 1000.
        classId = 1000;
        gameCanvas = (VectorBuffer) owner;
        this.lineupContext = lineupContext;
        homeTeam = new Team();
        awayTeam = new Team();
        isActive = true;
        leaveOnActivate = false;
        leavingMatch = false;
        repaintState = -1;
        // Clears flag 9 at construction time.
        setActionBit(9, false);
        animStartTime = 0;
        hudOffsetX = 0;
        currentTip = -1;
    }

    /**
     * Plays only when leavingMatch is clear and the canvas option is nonzero, so leavingMatch
     * overrides the option.
     */
    public final void playSound(int soundId) {
        if (leavingMatch) {
            return;
        }
        // For an id outside 0..7 this only prints a message and returns nothing. Execution carries
        // on to the option check, and the call may still reach canvas.playSound.
        if (soundId < 0 || soundId >= 8) {
            System.out.println("VASSERT failed ::iSound >= 0 && iSound < kSoundID_Count");
        }
        // option 24 is the sound setting
        if (((VectorBuffer) owner).getOption(24) != 0) {
            owner.playSound(soundId, 0);
        }
    }

    /**
     * Sizes the view to the current screen size at load time, so a screen size change needs
     * another load to resize it.
     */
    public final void onActivate() throws IOException {
        super.onActivate();
        setSize(owner.getScreenWidth(), owner.getViewHeight());
        setLocation(0, 0);
        VectorBuffer game = (VectorBuffer) owner;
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
        BaseCanvas.getElapsedTime();
    }

    /**
     * Frees canvas resources first and then drops its own references. Teams, ball and event arrays
     * become null, and onActivate here does not rebuild them, so a freed Pitch must not run match
     * code again.
     */
    public final void onDeactivate() throws IOException {
        System.out.println("GameWindow::freeElement");
        owner.releaseSounds();
        if (awayTeam != null) {
            awayTeam = null;
        }
        if (homeTeam != null) {
            homeTeam = null;
        }
        if (ball != null) {
            ball = null;
        }
        animInfo = null;
        animLoops = null;
        animEvents = null;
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
        if (zoneMap != null) {
            zoneMap = null;
        }
        smallFont = null;
        smallFontAlt = null;
        smallFontHighlight = null;
        smallFontDim = null;
        smallFontWarn = null;
        smallFontInfo = null;
        largeFont = null;
        largeFontAlt = null;
        clockDigits = null;
        shotClockDigits = null;
        warningDigits = null;
        textFont = null;
        scoreBarImage = null;
        logoImage = null;
        ballImage = null;
        highlightImage = null;
        hoopShape = null;
        crowdTopImage = null;
        crowdBottomImage = null;
        foulPanelImage = null;
        cornerBadgeImage = null;
        buzzerImage = null;
        logPanel = null;
        messagePanel = null;
        // meterShape is released before its reference is dropped, unlike the other fields,
        // which are only set to null.
        if (meterShape != null) {
            meterShape.release();
            meterShape = null;
        }
        meterHighlight = null;
        // Releases the shared BaseCanvas image cache, then lets Container free its part. The gc
        // request comes last, once every reference is gone.
        BaseCanvas.clearCaches(BaseCanvas.CLEAR_IMAGES);
        super.onDeactivate();
        System.gc();
    }

    // Beeps once per second during the last seconds of the game or shot clock, and sounds the buzzer when the shot clock runs out.
    private void updateClockWarnings() {
        // Both clocks count down from lastAppTime. For example, with gameClock 60000,
        // shotClock 24000, lastAppTime 0 and now 20500, gameLeft is 39500 and shotLeft is
        // 3500.
        int now = BaseCanvas.getElapsedTime();
        // Nothing runs while flag 2 is set or while pauseState holds any value other than -1.
        if (!hasFlag(2) && pauseState == -1) {
            int gameLeft = gameClock - (now - lastAppTime);
            int shotLeft = shotClock - (now - lastAppTime);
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
            if (!hasFlag(3) && !hasFlag(25) && shotLeft <= 0) {
                setActionBit(25, true);
                playSound(0);
            }
        }
    }

    /*
     * Runs and draws one match screen. onShow clamps the frame time and then takes one of two paths.
     * When flag 26 is set it steps a pause-state machine (menus, results, the free-throw aim meter).
     * Otherwise it advances the play sequence: tip-off countdown, jump ball, free-throw setup and
     * release, or ordinary team updates. paint centres a camera on the ball or its holder, draws the
     * court, then draws players, ball and side panels in depth order, then the HUD and any pause
     * overlay. Shared state lives in numbered flags read by hasFlag and written by setActionBit, plus
     * pauseState, gameTime and the fixed-point aim values used by both the shot logic and the meter
     * drawing.
     *
     * paint ends by calling super.paint, so whatever the Container base draws lands on top of the
     * court, HUD and pause menu.
     */

    public final void onShow(int appTime) throws IOException
    {
        // repaintState becomes nonzero on the first activate or resume and never goes back to 0 in
        // this code, so from then on every frame repaints fully.
        if(repaintState != 0)
            repaintAll();
        
        updateClockWarnings();
        ((VectorBuffer) owner).tick();
        
        if(appTime < lastAppTime)
            System.out.println("VASSERT failed ::iAppTime >= m_iLastTime");
        
        // Clamped to 150 ms so a long stall advances the meter as one 150 ms frame; a 400 ms gap
        // counts as 150.
        frameStep = Math.min(appTime - lastAppTime, 150);
        lastAppTime = appTime;
        
        // Converts the clamped delta to fixed point and scales it by 66, giving the per-frame step
        // the aim meter adds or subtracts.
        fixedFrameStep = BaseCanvas.fixedMul(BaseCanvas.intToFixed(frameStep), 66);
        
        // Pause state 15 stops showPendingTip as well; every other pause state keeps it running.
        if(!hasFlag(26) || pauseState != 15)
            showPendingTip();
        
        // While paused, none of the play sequence below runs and updateFrame is skipped; each
        // state either returns or breaks to the return after the switch.
        if(hasFlag(26))
        {
            switch(pauseState)
            {
                // Menu states do nothing per frame; the paused key handlers drive them.
                case 0:
                case 1:
                case 11:
                    return;
                    
                case 2:
                    // State 2 closes itself 5000 ms after pauseStartTime.
                    if(BaseCanvas.getElapsedTime() - pauseStartTime > 5000)
                    {
                        setPauseState(-1);
                        return;
                    }
                    break;
                    
                case 3:
                case 4:
                case 5:
                case 6:
                case 9:
                case 10:
                case 12:
                case 13:
                    return;
                    
                case 7:
                    // Flag 27 makes the result recording happen only once, although state 7
                    // reaches this code every frame.
                    if(!hasFlag(27))
                    {
                        setActionBit(27, true);
                        int homeScore = homeTeam.score;
                        int awayScore = awayTeam.score;
                        // A tie marks neither team as winner.
                        homeTeam.setWinner(homeScore > awayScore);
                        awayTeam.setWinner(awayScore > homeScore);
                        
                        VectorBuffer app;
                        // Scores are stored in lineupContext only when gameMode is 1 or 2; apply
                        // then runs for every gameMode.
                        if((app = (VectorBuffer) owner).gameMode == 2 || app.gameMode == 1)
                            lineupContext.setScore(homeTeam.teamId, awayTeam.teamId, homeTeam.score, awayTeam.score);
                        
                        lineupContext.apply(lineupContext.select(app.gameMode));
                        return;
                    }
                    break;
                    
                case 14:
                {
                    // Aim meter speed depends on the shooter's skill
                    Racer handler = ball.handler;
                    // Shooting skill is taken relative to 50. At exactly 50 the subtracted term is
                    // zero, so the speed starts at 0x10000; higher skill gives a smaller value and
                    // a slower meter.
                    int speed = 0x10000 - BaseCanvas.fixedMul(handler.info.shooting - 50 << 16, 1337);
                    int minSpeed = 0xAAAB;
                    // Remaps the skill speed into a range that starts at minSpeed, so even a
                    // strong shooter's meter keeps moving.
                    speed = minSpeed + BaseCanvas.fixedMul(speed, 0x20000 - minSpeed);
                    // Only the user's own shooter gets a moving meter. For any other holder the
                    // pause ends at once and the handler receives event 512, shooting with the aim
                    // chosen when the phase began.
                    if(handler == currentPlayer)
                    {
                        if(hasFlag(13))
                        {
                            // Flag 13 set means aimY rises. A value past 0x10000 is reflected back
                            // by the overshoot and the direction flips; for example 0xFF00 plus a
                            // step of 0x300 reaches 0x10200 and becomes 0xFE00.
                            aimY += BaseCanvas.fixedMul(speed, fixedFrameStep);
                            if(aimY >= 0x10000)
                            {
                                aimY = 0x10000 - (aimY - 0x10000);
                                setActionBit(13, false);
                            }
                        } else
                        {
                            aimY -= BaseCanvas.fixedMul(speed, fixedFrameStep);
                            if(aimY <= 0)
                            {
                                // The same reflection at the bottom: a value of -0x200 becomes
                                // 0x200 and the meter starts rising.
                                aimY = -aimY;
                                setActionBit(13, true);
                            }
                        }
                        break;
                    }
                    setPauseState(-1);
                    handler.applyFlags(512, gameTime, true);
                    return;
                }
                    
                case 15:
                    return;
                    
                default:
                    // Unknown states only log; control still reaches the return after the switch.
                    System.out.println("VASSERT_MSG failed ::false | GameWindow.onIdle: Unknown Pause State");
                    break;
            }
            return;
        }    
            
        // leavingMatch is not cleared here, so the switch repeats each frame. gameMode 1 goes to
        // screen 24 when the lineup is complete and to 23 otherwise, gameMode 2 always goes to
        // 24, and anything else goes to 6.
        if(leavingMatch)
        {
            switch(((VectorBuffer) owner).gameMode)
            {
                case 1:
                    if(lineupContext.isComplete())
                        ((VectorBuffer) owner).switchScreen(24, true, true);
                    else
                        ((VectorBuffer) owner).switchScreen(23, true, true);
                    return;

                case 2:
                    ((VectorBuffer) owner).switchScreen(24, true, true);
                    return;

                default:
                    ((VectorBuffer) owner).switchScreen(6, false, true);
                    return;
            }
        }
        
        if(hasFlag(21))
        {
            // Flag 21 holds for 3750 ms of game time from periodEndTime, then clears itself and
            // flag 22 and reloads assets.
            if(gameTime - periodEndTime >= 3750)
            {
                periodEndTime = 0;
                setActionBit(21, false);
                setActionBit(22, false);
                startPeriod();
            }
        } else if(hasFlag(17))
        {
            // Flag 17 opens the aim phase. It pauses in state 14 with a random starting aimY and
            // meter direction, and sets flag 14 so the meter shows the first, vertical-marker
            // phase.
            setActionBit(17, false);
            setActionBit(30, false);
            setPauseState(14);
            
            aimY = owner.nextRandomBelow(0x10000);
            setActionBit(13, owner.nextRandomBelow(2) == 1);
            setActionBit(14, true);
            Racer handler;
            // The aim is chosen in advance only when the holder is not on the user's side.
            if((handler = ball.handler).side != currentPlayer.side)
            {
                // Computer shooter: pick its aim, perfect when the skill roll succeeds
                boolean perfect;
                int spread;
                // The skill roll succeeds with about shooting percent chance (shooting 70 gives
                // roughly 70 in 100). Success gives spread 0, a dead-centre horizontal aim;
                // failure puts the aim at least 8192 off centre.
                if(perfect = owner.nextRandomBelow(100) < handler.info.shooting)
                    spread = 0;
                else
                    spread = 8192 + owner.nextRandomBelow(16384);
                // The spread is applied left or right of 32768 with equal chance.
                aiAimX = 32768 + spread * (owner.nextRandomBelow(2) != 0 ? -1 : 1);
                // Vertical aim always wobbles around the centre, whatever the skill roll.
                aiAimY = 32768 + owner.nextRandomBelow(8192) * (owner.nextRandomBelow(2) != 0 ? -1 : 1);
                // Copied into the live aim values so the meter drawing and the release in the flag
                // 18 branch use the chosen aim.
                aimX = aiAimX;
                aimY = aiAimY;
            }
            
            // The aim phase returns here and skips the pending-item check and updateFrame for this
            // frame.
            repaintAll();
            return;
            
        } else if(hasFlag(18))
        {
            // Flag 18 releases one free throw, using the aim's offset from centre.
            setActionBit(18, false);
            Racer shooter = freeThrowShooter > 0 ? homeTeam.getPlayer(freeThrowShooter - 1) : awayTeam.getPlayer(-freeThrowShooter - 1);
            
            // A centred aim gives offsets 0,0; aimX 40960 gives a horizontal offset of 8192.
            int offsetX = aimX - 32768;
            int offsetY = aimY - 32768;
            ball.shoot(0, offsetX, offsetY, 0, gameTime, 0);
            
            // After the last throw, controls come back, the ball is reset and flag 20 is cleared
            // so handleKey again passes play keys on. Both teams then resume from the shooter.
            if(--freeThrowsLeft == 0)
            {
                fitBoardRect(true, true);
                ball.setPassLimits(true, true, null, null);
                setActionBit(20, false);
                lastFoulType = -1;
                homeTeam.resumeAfterFreeThrows(shooter, gameTime);
                awayTeam.resumeAfterFreeThrows(shooter, gameTime);
                freeThrowShooter = 0;
            }
        } else if(hasFlag(19))
        {
            // Flag 19 waits until gameTime passes freeThrowStartTime before handing the ball to
            // the shooter.
            if(gameTime > freeThrowStartTime)
            {
                setActionBit(19, false);
                Racer shooter = freeThrowShooter > 0 ? homeTeam.getPlayer(freeThrowShooter - 1) : awayTeam.getPlayer(-freeThrowShooter - 1);

                ball.setHandler(shooter, false, gameTime, 0);
                possession = shooter.side ? 1 : -1;
                shooter.applyFlags(256, gameTime, true);
                shooter.brain.setState(7, gameTime);
                // Flag 14 set so that the next aim phase begins in its first stage.
                setActionBit(14, true);
            }
        } else if(hasFlag(7))
        {
            // Countdown phase. Cue 0 plays from 3000 ms until 6000 ms after tipOffTime; at 6000 ms
            // the jump ball starts and phase 8 begins.
            if(jumpBallTime == -1)
            {
                if(gameTime >= tipOffTime + 6000)
                {
                    System.out.println("GW:: BeginJumpBall 2");
                    ball.beginJumpBall(true);
                    setActionBit(30, false);
                    announce(8, gameTime);
                }
                else if(gameTime >= tipOffTime + 6000 - 3000)
                    requestTip(0);
            }
            else
            {
                if(!hasFlag(8))
                {
                    // Once a jump ball is under way and flag 8 is clear, doJumpBall runs when
                    // gameTime is more than 750 ms past jumpBallTime minus 2000.
                    if(gameTime - (jumpBallTime - 2000) > 750)
                    {
                        System.out.println("GW:: doJumpBall 1");
                        doJumpBall(false);
                    }
                }
            }
        } else if(hasFlag(2) && !hasFlag(15) && !hasFlag(23) && gameClock != 0)
        {
            // Teams advance only when none of the special phases above applies, flag 2 is set,
            // flags 15 and 23 are clear and the clock is nonzero.
            homeTeam.update(gameTime);
            awayTeam.update(gameTime);
        }
        
        // When items are queued the game pauses in state 12; with nothing queued, reorderStartPositions
        // runs directly.
        if(hasFlag(30))
        {
            if(pendingCount > 0)
                setPauseState(12);
            else
                reorderStartPositions(gameTime);
        }
        
        // updateFrame is skipped on every paused frame, including state 14.
        if(!hasFlag(26))
            updateFrame(appTime);
        return;
    }
    
    /**
     * Draws the overlay for the current pause state. States 0, 1 and 11 draw the menu list, state
     * 14 draws the aim meter for the user's shooter, and all other states draw nothing.
     */
    public final void paintPauseMenu(Canvas2 canvas)
    {
        switch(pauseState)
        {
            case 0:
            case 1:
            case 11:
                int fillColor = -14479352;
                int borderColor = -3750202;
                canvas.fillRect(listRect, fillColor);
                canvas.drawRectOutline(listRect, borderColor);
                
                // Centres menuItemCount rows of 16 pixels in the list box; a 120-pixel box with 4
                // items starts (120 - 64) / 2 = 28 pixels down.
                int itemY = listRect.y + (listRect.height - menuItemCount * 16 >> 1);
                int highlightX = listRect.x + 20;
                // Centres a line of text in the 19-pixel highlight bar; with a line height of 11
                // the offset is (19 - 11 + 1) >> 1 = 4.
                int textOffset = 19 - smallFont.lineHeight + 1 >> 1;
                // Centred column menuTextWidth wide. It later clips the 221-pixel highlight so the
                // bar never spills past the text column.
                menuBackgroundRect.set(listRect.x + (listRect.width - menuTextWidth >> 1), 0, menuTextWidth, 16);
                for(int item = 0; item < menuItemCount; item++)
                {
                    // Default labels come from string 177 upward. State 11 replaces items 0 to 2
                    // with strings 180, 185 and 183.
                    String label = BaseCanvas.getString(177 + item);
                    boolean enabled = true;
                    if(pauseState == 11)
                        switch(item)
                        {
                            case -1:
                                label = BaseCanvas.getString(175);
                                break;
                                
                            case 0:
                                label = BaseCanvas.getString(180);
                                break;
                                
                            case 1:
                                // In state 11, item 1 is greyed out whenever gameMode is above
                                // zero.
                                if(((VectorBuffer) owner).gameMode > 0)
                                    enabled = false;
                                label = BaseCanvas.getString(185);
                                break;
                                
                            case 2:
                                label = BaseCanvas.getString(183);
                                break;
                        }
                    else if(item == 1)
                    {
                        // In the normal menu, item 1 is enabled only when flag 28 is clear,
                        // someone holds the ball, the holder's side equals flag 4 and the matching
                        // team still has timeouts.
                        if(!hasFlag(28) && ball.handler != null && ball.handler.side == hasFlag(4))
                        {
                            Team team = hasFlag(4) ? homeTeam : awayTeam;
                            if(team.timeouts == 0)
                                enabled = false;
                        } else
                        {
                            enabled = false;
                        }
                    }
                    int textWidth = smallFont.measureText(label);
                    // The selected item gets the clipped highlight bar. The clip is restored
                    // before drawing the text, so the label itself is never clipped.
                    if(item == menuSelection && isActive)
                    {
                        menuBackgroundRect.y = itemY;
                        canvas.pushClipState();
                        canvas.isVisible(menuBackgroundRect);
                        headerRect.set(highlightX, itemY, 221, 19);
                        canvas.fillRect(headerRect, 5537208);
                        int textX = listRect.x + (listRect.width - textWidth >> 1);
                        canvas.popClip();
                        smallFont.drawText(canvas, label, textX, itemY + textOffset);
                    } else
                    {
                        BitmapFont itemFont;
                        // Disabled items, and every item while the window is inactive, use
                        // smallFontAlt.
                        itemFont = enabled && isActive ? smallFont : smallFontAlt;
                        itemFont.drawText(canvas, label, listRect.x + (listRect.width - textWidth >> 1), itemY + textOffset);
                    }
                    itemY += 16;
                }
                
                // The overlay is drawn after the list, so it appears on top of the menu.
                gameCanvas.drawOverlay(canvas, true, true);
                break;
                
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 13:
                return;
                
            case 12:
                return;
                
            case 14:
                // Free throw aim meter
                if(ball.handler == currentPlayer)
                {
                    // The meter sits bottom-left, or bottom-right when the user's player faces
                    // left, with a 3-pixel margin and 15 pixels clear of the bottom edge.
                    int meterX = 3;
                    if(currentPlayer.facingForward)
                        meterX = getWidth() - buzzerImage.getWidth() - 3;
                    int meterY = getHeight() - 15 - 3 - buzzerImage.getHeight();
                    canvas.drawImage(buzzerImage, meterX, meterY);
                    int markerColor = -589953;
                    // Moves inside the 2-pixel frame border; the inner size below is the image
                    // size minus 4.
                    meterX += 2;
                    meterY += 2;
                    
                    int innerWidth = buzzerImage.getWidth() - 4;
                    int innerHeight = buzzerImage.getHeight() - 4;
                    int markerValue = hasFlag(14) ? aimY : aimX;

                    // The centre dot marks the 32768 target on both axes.
                    canvas.drawPoint(meterX + (innerWidth >> 1), meterY + (innerHeight >> 1), -1);
                    // The marker is placed at markerValue's fraction of the inner width, so 0x8000
                    // on a 40-pixel meter lands at 20.
                    int lineX = meterX + BaseCanvas.fixedToInt(BaseCanvas.fixedMul(markerValue, BaseCanvas.intToFixed(innerWidth)));
                    canvas.drawLine(lineX, meterY, lineX, meterY + innerHeight, hasFlag(14) ? markerColor : -29921);
                    // In the second phase, aimX is frozen as the vertical marker and aimY is drawn
                    // as a moving horizontal line.
                    if(!hasFlag(14))
                    {
                        int lineY = meterY + BaseCanvas.fixedToInt(BaseCanvas.fixedMul(aimY, BaseCanvas.intToFixed(innerHeight)));
                        canvas.drawLine(meterX, lineY, meterX + innerWidth, lineY, markerColor);
                    }
                    // Only the meter area is marked dirty, so each frame repaints just that
                    // region.
                    headerRect.set(meterX, meterY, innerWidth, innerHeight);
                    invalidateClip(headerRect);
                    return;
                }
                // When the holder is not the user's player, nothing is drawn.
                break;
                
            case 15:
                return;
                
            default:
                System.out.println("VASSERT_MSG failed ::false | GameWindow.paint: Unknown Pause State");
                break;
        }
        
        return;
    }
    
    /**
     * Draws the indicator image centred on its target's projected position, only when it is
     * visible and has a target; this overwrites viewRect.
     */
    private void paintIndicator(Canvas2 canvas, Indicator indicator)
    {
        if(indicator.visible && indicator.player != null)
        {
            Image image = indicator.image;
            mapPointToRect(indicator.player.position, viewRect);
            canvas.drawImage(image, viewRect.x - (image.getWidth() >> 1), viewRect.y - (image.getHeight() >> 1));
        }
    }
    
    /**
     * Draws the world through a translated canvas in this order: court, indicators, crowd rows,
     * margin fills, ball highlight, then the depth-sorted players, panels and ball. It then
     * removes the translation and draws the HUD, pause overlay and status text.
     */
    public final void paint(Canvas2 canvas)
    {
        int width = pitchImage.getWidth();
        int height = pitchImage.getHeight();
        // The map height includes 66 rows above the court image, matching the +66 added to the
        // vertical offset below.
        mapRect.set(0, 0, width, height + 66);
        // The camera follows a loose ball, or the holder's position with y forced to 65536.
        if(ball.handler == null)
            cameraTarget.copyFrom(ball.position);
        else
        {
            cameraTarget.copyFrom(ball.handler.position);
            cameraTarget.y = 65536;
        }
        mapPointToRect(cameraTarget, viewRect);
        cameraOffsetX = viewRect.x;
        cameraOffsetY = viewRect.y;
        
        int halfWidth = boardRect.width >> 1;
        int halfHeight = boardRect.height >> 1;
        // The clamp keeps the view inside the map. With a board width of 240 and a map width of
        // 500, the camera x stays between 120 and 380. A map narrower than the board is pinned so
        // its left edge meets the board's left edge.
        if(mapRect.width > boardRect.width)
        {
            if(cameraOffsetX < halfWidth)
                cameraOffsetX = halfWidth;
            else
            if(cameraOffsetX > mapRect.width - halfWidth)
                cameraOffsetX = mapRect.width - halfWidth;
        } else
        {
            cameraOffsetX = halfWidth;
        }
        if(mapRect.height > boardRect.height)
        {
            if(cameraOffsetY < halfHeight)
                cameraOffsetY = halfHeight;
            else
            if(cameraOffsetY > mapRect.height - halfHeight)
                cameraOffsetY = mapRect.height - halfHeight;
        } else
        {
            // A map shorter than the board is centred vertically instead.
            cameraOffsetY = mapRect.height >> 1;
        }
        // Turns the camera point into a translation that puts it at the board centre; the +66
        // makes room for the rows above the court.
        cameraOffsetX = boardRect.x + (boardRect.width >> 1) - cameraOffsetX;
        cameraOffsetY = boardRect.y + (boardRect.height >> 1) - cameraOffsetY + 66;
        canvas.translate(cameraOffsetX, cameraOffsetY);
        canvas.drawImage(pitchImage, 0, 0);
        // Indicators are drawn right after the court, so every sprite covers them.
        paintIndicator(canvas, passTargetIndicator);
        paintIndicator(canvas, userIndicator);
        paintIndicator(canvas, holderIndicator);
        
        int tileX = 0;
        // The tiled rows sit at negative y, inside the extra band above the court image, with the
        // arrow row above the crowd row.
        int tileY = -(crowdTopImage.getHeight() + crowdBottomImage.getHeight());
        viewRect.x = -cameraOffsetX;
        viewRect.width = boardRect.width;
        // If the top of the tile band is still below the top of the board, the gap above it is
        // filled with black.
        if(tileY + cameraOffsetY > boardRect.y)
        {
            viewRect.y = boardRect.y - cameraOffsetY;
            viewRect.height = tileY - viewRect.y;
            canvas.fillRect(viewRect, 0);
        }
        // The do-while draws at least one tile even when a tile is wider than the map.
        do
        {
            canvas.drawImage(crowdTopImage, tileX, tileY);
        } while((tileX += crowdTopImage.getWidth()) < mapRect.width);
        
        int bottomX = 0;
        int bottomY = tileY + crowdTopImage.getHeight();
        do
        {
            canvas.drawImage(crowdBottomImage, bottomX, bottomY);
        } while((bottomX += crowdBottomImage.getWidth()) < mapRect.width);
        
        // Board area below the court image is filled with the home team's colour.
        if(cameraOffsetY + height < boardRect.y + boardRect.height)
        {
            viewRect.y = height;
            viewRect.height = boardRect.y + boardRect.height - viewRect.y;
            canvas.fillRect(viewRect, teamColors[homeTeam.teamId]);
        }
        // The highlight is drawn under the ball at ground level (y 0), before any sprite, so it
        // always lies beneath them.
        aimVector.copyFrom(ball.position);
        aimVector.y = 0;
        mapPointToRect(aimVector, viewRect);
        
        canvas.drawImage(highlightImage, viewRect.x - (highlightImage.getWidth() >> 1), viewRect.y - (highlightImage.getHeight() >> 1));
        
        for(int index = 0; index < 10; index++)
        {
            Racer player;
            if(index < 5)
                player = homeTeam.getPlayer(index);
            else
                player = awayTeam.getPlayer(index - 5);
            
            // Clearing the low byte drops fine depth and stores the index there: a z of 0x1234 for
            // entry 7 gives the key 0x1207.
            drawOrder[index] = player.position.z & 0xffffff00 | index & 255;
        }
        int depthBias;
        depthBias = 0;
        
        Vec3 direction;
        
        // When the holder moves mostly along z in the negative direction, the ball's depth is
        // lowered by 16384 so it sorts, and is drawn, earlier.
        if(ball.handler != null && Math.abs((direction = ball.handler.heading).z) > Math.abs(direction.x))
            depthBias = direction.z >= 0 ? 0 : -16384;
        
        drawOrder[12] = ball.position.z + depthBias & 0xffffff00 | 0xc;
        // The two panel entries have depth 0, so they sort ahead of every entry with a positive
        // depth.
        drawOrder[10] = 10;
        drawOrder[11] = 11;
        
        // Sort by depth in the upper bits; the low byte keeps the entry index
        for(int outer = 0; outer < 12; outer++)
            for(int inner = outer; inner < 13; inner++)
                if((drawOrder[outer] & 0xffffff00) > (drawOrder[inner] & 0xffffff00))
                {
                    // The inner loop starts at outer, but a swap needs strictly different depths,
                    // so the XOR swap never pairs an entry with itself, which would zero it.
                    drawOrder[outer] ^= drawOrder[inner];
                    drawOrder[inner] ^= drawOrder[outer];
                    drawOrder[outer] ^= drawOrder[inner];
                }
        
        for(int slot = 0; slot < 13; slot++)
        {
            int entry;
            // The low byte selects what to draw: below 10 is a player, 10 and 11 are the side
            // panels and 12 is the ball.
            if((entry = drawOrder[slot] & 0xff) < 10)
            {
                Racer player;
                Vec3 facing;
                // The frame follows the dominant facing axis. Mostly along z gives 2 when z is 0
                // or less, else 0; mostly along x gives 3 when x is 0 or less, else 1. A tie
                // counts as mostly along z.
                int frame = Math.abs((facing = (player = entry < 5 ? homeTeam.getPlayer(entry) : awayTeam.getPlayer(entry - 5)).heading).x) <= Math.abs(facing.z) ? facing.z <= 0 ? 2 : 0 : facing.x <= 0 ? 3 : 1;
                // The asserts only log; an out-of-range moveId still indexes PLAY_TABLE on the
                // next lines.
                if(player.moveId < 0)
                    System.out.println("VASSERT failed ::pPlayer.m_eBlendIn >= 0");
                
                if(player.moveId >= 31)
                    System.out.println("VASSERT failed ::pPlayer.m_eBlendIn < _Player.kAnimation_Count");
                
                int side = player.side ? 0 : 1;
                Shape shape;
                (shape = animSprites[side][PLAY_TABLE[player.moveId]]).setAnimation(frame, player.moveStart);
                shape.advanceTime(gameTime);
                aimVector.copyFrom(player.position);
                // Players are projected at their elevation, so jumps lift the sprite on screen.
                aimVector.y = player.elevation;
                mapPointToRect(aimVector, viewRect);
                shape.paintAt(canvas, viewRect.x, viewRect.y);
            } else
            switch(entry)
            {
            case 10:
                // When the ball is at the rim the panels are skipped here and drawn around the
                // ball in entry 12 instead.
                if(!ball.scored)
                {
                    hoopShape.setAnimation(0, 0);
                    hoopShape.paintAt(canvas, 2, -3);
                    hoopShape.setAnimation(1, animStartTime);
                    hoopShape.advanceTime(gameTime);
                    hoopShape.paintAt(canvas, 2, -3);
                    hoopShape.setAnimation(2, animStartTime);
                    hoopShape.advanceTime(gameTime);
                    hoopShape.paintAt(canvas, 2, -3);
                }
                break;
                
            case 11:
                if(!ball.scored)
                {
                    hoopShape.setAnimation(3, 0);
                    hoopShape.paintAt(canvas, 455, -3);
                    hoopShape.setAnimation(4, animStartTime);
                    hoopShape.advanceTime(gameTime);
                    hoopShape.paintAt(canvas, 455, -3);
                    hoopShape.setAnimation(5, animStartTime);
                    hoopShape.advanceTime(gameTime);
                    hoopShape.paintAt(canvas, 455, -3);
                }
                break;
                
            case 12:
                mapPointToRect(ball.position, viewRect);
                // At the rim, panel layers 0/1 and 3/4 go behind the ball and layers 2 and 5 are
                // drawn after it, so the ball appears between them.
                if(ball.scored)
                {
                    hoopShape.setAnimation(0, 0);
                    hoopShape.paintAt(canvas, 2, -3);
                    hoopShape.setAnimation(1, animStartTime);
                    hoopShape.advanceTime(gameTime);
                    hoopShape.paintAt(canvas, 2, -3);
                    hoopShape.setAnimation(3, 0);
                    hoopShape.paintAt(canvas, 455, -3);
                    hoopShape.setAnimation(4, animStartTime);
                    hoopShape.advanceTime(gameTime);
                    hoopShape.paintAt(canvas, 455, -3);
                }
                canvas.drawImage(ballImage, viewRect.x - (ballImage.getWidth() >> 1), viewRect.y - (ballImage.getHeight() >> 1));
                // Three trail points, each with its own effect image, are drawn after the ball.
                if(ball.trailActive)
                    for(int trail = 0; trail < 3; trail++)
                    {
                        mapPointToRect(ball.getTrailNode(trail), viewRect);
                        canvas.drawImage(effectImages[trail], viewRect.x - (effectImages[trail].getWidth() >> 1), viewRect.y - (effectImages[trail].getHeight() >> 1));
                    }
                
                if(ball.scored)
                {
                    hoopShape.setAnimation(2, animStartTime);
                    hoopShape.advanceTime(gameTime);
                    hoopShape.paintAt(canvas, 2, -3);
                    hoopShape.setAnimation(5, animStartTime);
                    hoopShape.advanceTime(gameTime);
                    hoopShape.paintAt(canvas, 455, -3);
                }
                break;
                
            default:
                System.out.println("VASSERT failed ::false");
                break;
            }
        }
        
        // Removes the world translation, so the HUD, menu and status text use screen coordinates.
        canvas.translate(-cameraOffsetX, -cameraOffsetY);
        drawHud(canvas);
        if(hasFlag(26))
            paintPauseMenu(canvas);
        
        // The status message is drawn only when one is set, at a fixed position after the pause
        // overlay.
        if(statusMessage != null)
            smallFontHighlight.drawText(canvas, statusMessage, 0, 150);
        super.paint(canvas);
    }
    
    // Key Handling
    
    @Override
    public final boolean handleKey(int pressed, int key) throws IOException
    {
        // While paused, every key goes to the pause handler, the pause key included.
        if(hasFlag(26))
            return onPausedKeyDown(pressed, key);
        
        // The pause key opens pause state 0 and forces a full repaint.
        if(key == 0x10000000)
        {
            if(!hasFlag(26))
            {
                setPauseState(0);
                repaintAll();
            } else
                setPauseState(-1);
        } else if(!hasFlag(20))
            return onPlayKeyDown(pressed, key);
        
        // Returns false after the pause key, or when flag 20 blocks play input.
        return false;
    }
    
    @Override
    public final boolean handleEvent(int pressed, int key) throws IOException
    {
        if(hasFlag(26))
            return onPausedKeyUp(pressed, key);
        
        // Releasing the pause key is consumed so the play handler never sees it.
        if(key == 0x10000000)
            return true;
        
        return onPlayKeyUp(pressed, key);
    }
    
    // CMD Handling
    
    @Override
    public final boolean handleCommand(int command, int lparam, Object data) throws IOException
    {
        switch(command)
        {
            // On activation, a pending substitution turns into leavingMatch. Otherwise controls are
            // re-enabled, with the second argument true only when no free throws remain or flag 15
            // is set.
            case 0:
                if(leaveOnActivate)
                    leavingMatch = true;
                else
                    fitBoardRect(true, freeThrowsLeft == 0 || hasFlag(15));
                
                System.out.println("kWindowEvent_Activate");
                if(repaintState == 0)
                    repaintState = 1;
                
                isActive = true;
                break;

            case 1:
                isActive = false;
                break;

            // Command 3 pauses only if the game is not already paused.
            case 3:
                if(!hasFlag(26))
                    setPauseState(0);
                break;
                
            case 4:
                System.out.println("kWindowEvent_Resume");
                if(repaintState == 0)
                    repaintState = 1;
                break;
        }
        // Always returns false, whatever the command.
        return false;
    }
    
    // MSG Handling
    
    @Override
    public final boolean handleMessage(int latch, int wparam, Object data) throws IOException
    {
        // The elapsed time read here is discarded.
        BaseCanvas.getElapsedTime();
    quitCheck:
        {
            // Acts only in pause states 0 or 1 with menu item 6 selected; otherwise it just
            // returns true.
            if(pauseState != 0 && pauseState != 1 || menuSelection != 6)
                break quitCheck;
            
            if(latch == 0)
            {
                // latch 0 either posts command 1001, when flag 22 is set and 21 is clear, or exits
                // the game. Any other latch value repaints the menu.
                if(hasFlag(22) && !hasFlag(21))
                    ((VectorBuffer) owner).postCommand(1001, true);
                else
                    ((VectorBuffer) owner).exitGame();
                return true;
            }
            repaintAll();
        }
        
        return true;
    }

    /**
     * Only stores its three arguments in homeTeamId, awayTeamId and initialClock; nothing else
     * changes.
     */
    public final void setMatchup(int homeId, int awayId, int periodTime)
    {
    homeTeamId = homeId;
    awayTeamId = awayId;
    initialClock = periodTime;
    }

    /*
     * Runs a basketball match screen: it loads assets in stages, starts a match or resumes one from a
     * saved stream, and reacts to fouls, scores, timeouts and possession changes reported by the ball
     * and players. The caller passes increasing stage numbers to loadStage and gets back a
     * loading percentage. start or restore must come after loading, because they use shapes such as
     * messagePanel that loading creates. Each game event updates shared state (possession, shotClock,
     * freeThrowsLeft, lastFoulType and bits set through setActionBit), then asks both teams to set up a
     * restart and gives the ball its new play state.
     */

    /**
     * Runs one loading stage per call and returns progress: stages 0–15 return the stage itself,
     * later stages return fixed values, and any stage past 34 finishes with 100. Stages 0–15 load
     * animations, 16 builds the court image, 18–34 load UI, sounds, lineups, animation info and
     * clocks.
     */
    public final int loadStage(int stage) throws IOException
    {
        System.gc();
        System.out.println("GW::load  stage = " + stage);
        switch(stage)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            {
                int animIndex = stage;
                int progress = stage;
                if (animIndex < 16)  // Load anims
                {
                    if (animIndex == 0)
                    {
                        System.out.println("Loading palettes...");
                        // Both palettes load only at stage 0 and stay in dataBlobs until stage 16
                        // clears them, so stages 1–15 depend on stage 0 having run first.
                        this.dataBlobs[0] = BaseCanvas.loadBytes(318, this.homeTeamId);
                        this.dataBlobs[1] = BaseCanvas.loadBytes(319, this.awayTeamId);
                    }
                    System.out.println("Loading Animation " + animIndex + ", Stage: " + stage);

                    // A zero id skips loading and leaves that sprite slot unchanged.
                    if (frameIds[stage] != 0)
                    {
                        // Sprite set 0 uses the palette chosen by homeTeamId and set 1 the
                        // palette chosen by awayTeamId, so each animation is loaded once per
                        // palette.
                        this.animSprites[0][animIndex] = this.owner.loadImageFrameFromBytes(frameIds[stage], 1, this.dataBlobs[0], frameIds[stage], 0);
                        this.animSprites[1][animIndex] = this.owner.loadImageFrameFromBytes(frameIds[stage], 1, this.dataBlobs[1], frameIds[stage], 0);
                    }

                    // Caches are cleared and garbage collected after every animation, so only the
                    // finished sprites stay alive between stages.
                    BaseCanvas.clearCaches(BaseCanvas.CLEAR_IMAGES | BaseCanvas.CLEAR_RESOURCES);
                    System.gc();
                    System.gc();
                }
                System.out.println("iProgress = " + progress);
                return progress;
            }
            case 16:
            {
                this.dataBlobs[0] = null;
                this.dataBlobs[1] = null;
                this.ballImage = this.owner.getImage(320, 0);
                this.highlightImage = this.owner.getImage(320, 4);

                for(int i = 0; i < 3; ++i)
                {
                    this.effectImages[i] = this.owner.getImage(320, 1 + i);
                }

                this.hoopShape = this.owner.loadImageFrame(320, 9, -1, -1, 320, 10);
                // The 528×139 court strip is built once and filled black first, so any area the
                // pieces do not cover stays black.
                this.pitchImage = Image.createImage(528, 139);
                Graphics graphics;
                (graphics = this.pitchImage.getGraphics()).setColor(0);
                graphics.fillRect(0, 0, 528, 139);
                int drawX = 0;
                byte[] palette = BaseCanvas.loadBytes(324, this.homeTeamId);

                for(int i = 0; i < 4; ++i)
                {
                    Image piece = this.owner.createImageFromBytes(320, 5 + i, palette);
                    BaseCanvas.clearCaches(BaseCanvas.CLEAR_IMAGES);
                    graphics.drawImage(piece, drawX, 0, Graphics.LEFT|Graphics.TOP);
                    // mirror the piece onto the right half of the image
                    if(528 - drawX - piece.getWidth() >= 264)
                    {
                        // Transform 2 is the mirror transform. The copy lands at 528 - drawX -
                        // width and is drawn only when that spot is in the right half (x ≥ 264).
                        // For example, a 100-wide first piece at drawX 0 mirrors to x 428.
                        graphics.drawRegion(piece, 0, 0, piece.getWidth(), piece.getHeight(), 2, 528 - drawX - piece.getWidth(), 0, Graphics.LEFT|Graphics.TOP);
                    }

                    // Advancing by each width makes the four pieces sit edge to edge from the
                    // left.
                    drawX += piece.getWidth();
                }

                System.gc();
                System.gc();
                // A centre image goes at (263,65), then edge images are anchored at the left edge
                // and at x 528 on the right; all three are chosen by homeTeamId.
                graphics.drawImage(this.owner.getImage(321, 0 + this.homeTeamId), 263, 65, Graphics.HCENTER|Graphics.VCENTER);

                BaseCanvas.clearCaches(BaseCanvas.CLEAR_IMAGES);
                System.gc();
                System.gc();
                graphics.drawImage(this.owner.getImage(322, 0 + this.homeTeamId), 0, 0, Graphics.LEFT|Graphics.TOP);

                BaseCanvas.clearCaches(BaseCanvas.CLEAR_IMAGES);
                System.gc();
                System.gc();
                graphics.drawImage(this.owner.getImage(323, 0 + this.homeTeamId), 528, 0, Graphics.RIGHT|Graphics.TOP);

                BaseCanvas.clearCaches(BaseCanvas.CLEAR_IMAGES);
                System.gc();
                System.gc();
                // This last clear keeps sprites and drops everything else loaded so far.
                BaseCanvas.clearCaches(BaseCanvas.CLEAR_ALL & ~BaseCanvas.CLEAR_FONTS);
                System.gc();
                return 20;
            }
            case 17:
                return 21;
            case 18:
                // The owner is cast to its concrete type to build the font; spacing -2 draws the
                // glyphs closer together.
                this.textFont = ((VectorBuffer)this.owner).createFont(0, -1, 1);
                this.textFont.charSpacing = -2;
                this.warningDigits = this.owner.loadImageFrame(315, 6, -1, -1, 315, 7);
                this.clockDigits = this.owner.loadImageFrame(315, 2, -1, -1, 315, 3);
                this.shotClockDigits = this.owner.loadImageFrame(315, 4, -1, -1, 315, 5);
                this.scoreBarImage = this.owner.getImage(312, 1);
                this.logoImage = this.owner.getImage(312, 2);
                this.logPanel = this.owner.loadImageFrame(312, 6, -1, -1, 312, 7);
                this.cursorImage = this.owner.getImage(312, 8);
                System.gc();
                return 25;
            case 19:
                this.foulPanelImage = this.owner.getImage(312, 3);
                this.cornerBadgeImage = this.owner.getImage(312, 4);
                this.buzzerImage = this.owner.getImage(312, 5);
                this.messagePanel = this.owner.loadImageFrame(312, 42, -1, -1, 312, 43);
                System.gc();
                return 30;
            case 20:
                return 35;
            case 21:
                this.fitBoardRect(true, true);
                return 40;
            case 22:
                return 45;
            case 23:
                this.crowdTopImage = this.owner.getImage(320, 11);
                this.crowdBottomImage = this.owner.getImage(320, 12);
                // The ball is reset against both teams, so homeTeam and awayTeam must already
                // exist at this stage.
                this.ball.reset(this, this.homeTeam, this.awayTeam);
                System.gc();
                return 55;
            case 24:
                this.meterShape = this.owner.loadImageFrame(317, 17, -1, -1, 317, 18);
                this.meterHighlight = this.owner.getImage(317, 19);

                for(int i = 0; i < 16; ++i)
                {
                    this.iconImages[i] = this.owner.getImage(317, 0 + i);
                }

                System.gc();
                return 65;
            case 25:
                for(int i = 0; i < 8; ++i)
                {
                    this.owner.loadSound(325, 0 + i, i, "audio/amr");
                }

                BaseCanvas.clearCaches(BaseCanvas.CLEAR_ALL & ~BaseCanvas.CLEAR_FONTS);
                System.gc();
                return 68;
            case 26:
                System.out.println("Loading teams...");
                // Index -1 loads the team-wide part of each lineup; stages 27–31 then load single
                // players.
                this.homeTeam.loadLineup(this.lineupContext, this, this.ball, -1, true);
                this.awayTeam.loadLineup(this.lineupContext, this, this.ball, -1, false);
                return 70;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            {
                // For example, stage 29 loads player 2 of both teams and returns 77.
                int playerIndex = stage - 27;
                this.homeTeam.loadLineup(this.lineupContext, this, this.ball, playerIndex, true);
                this.awayTeam.loadLineup(this.lineupContext, this, this.ball, playerIndex, false);
                return 75 + playerIndex;
            }
            case 32:
                this.loadAnimationInfo();
                return 85;
            case 33:
                this.loadTeams(this.homeTeamId, this.awayTeamId);
                return 95;
            case 34:
                // The game clock starts from initialClock with a full 24000 shot clock.
                this.updateTimerDisplay(this.initialClock, 24000, true);
                return 98;
            default:
                this.zoneMap.load(this.owner, 0);
                this.lastAppTime = BaseCanvas.getElapsedTime();
                this.frameStep = 0;
                this.gameTime = 0;
                this.shotClockSeconds = 255;
                this.clockMinutes = 255;
                this.clockSeconds = 255;
                return 100;
        }
    }

    /**
     * Sets up a new match from loaded assets; a second call only prints the assertion and carries
     * on. Bits 4 and 5 record whether the user plays the home and away sides.
     */
    public final void start(int periodTime, int homeSetting, int awaySetting, boolean homeHuman, boolean awayHuman, int startTime) throws IOException
    {
        if (this.initialized)
        {
            System.out.println("VASSERT failed ::m_bGameInitialized == false");
        }

        System.out.println("Begin...");
        this.lastAppTime = startTime;
        this.frameStep = 0;
        this.gameTime = 0;
        this.periodLength = periodTime;
        this.period = -1;
        this.setActionBit(4, homeHuman);
        this.setActionBit(5, awayHuman);
        this.shownHomeScore = 0;
        this.shownAwayScore = 0;
        this.leaveOnActivate = false;
        this.leavingMatch = false;
        this.setActionBit(27, false);
        this.messagePanel.setVisible(false);
        this.readOptionBits();
        this.jumpBallTimer = 0;
        this.confirmPressTime = 0;
        // The owner is cast to read option 14.
        this.difficulty = ((VectorBuffer)this.owner).getOption(14);
        this.updateHomeScoreText();
        this.updateAwayScoreText();
        this.meterTime = -1;
        this.meterCaptionEnd = -1;
        // Each team gets the tables at its own index: 0 for home, 1 for away.
        this.homeTeam.getLineup(this.playTable[0]);
        this.homeTeam.getBench(this.actionTable[0]);
        this.homeTeam.getLineup(this.activeLineups[0]);
        this.homeTeam.getBench(this.activeBenches[0]);
        this.awayTeam.getLineup(this.playTable[1]);
        this.awayTeam.getBench(this.actionTable[1]);
        this.awayTeam.getLineup(this.activeLineups[1]);
        this.awayTeam.getBench(this.activeBenches[1]);
        this.startPeriod();
        // Set last, so the initialized check in start and restore only fires after a full setup.
        this.initialized = true;
        System.gc();
    }

    /**
     * Writes a magic int, a version int, both team ids and periodLength before saveState; restore
     * reads in exactly this order, so the two must stay in step.
     */
    public final void save(DataOutputStream stream) throws IOException
    {
        stream.writeInt(2005406260);
        stream.writeInt(536870964);
        stream.writeShort(this.homeTeam.teamId);
        stream.writeShort(this.awayTeam.teamId);
        stream.writeInt(this.periodLength);
        this.saveState(stream);
    }

    /**
     * Resumes a match from save's stream. A wrong magic or version only prints and continues; the
     * team ids and periodLength are read and discarded, and loadState supplies the rest.
     */
    public final void restore(DataInputStream stream, int startTime) throws IOException
    {
        if (this.initialized)
        {
            System.out.println("VASSERT failed ::m_bGameInitialized == false");
        }

        int magicId = stream.readInt();
        int version = stream.readInt();
        if (magicId != 2005406260)
        {
            System.out.println("VASSERT failed ::iMagicID == kSavedGame_MagicID");
        }

        if (version != 536870964)
        {
            System.out.println("VASSERT failed ::iVersion == kSavedGame_Version");
        }

        // These reads only move the stream past the header fields that save writes.
        stream.readShort();
        stream.readShort();
        stream.readInt();
        System.out.println("Resume...");
        this.loadState(stream);
        this.frameStep = 0;
        this.fixedFrameStep = 0;
        this.lastAppTime = startTime;
        // The score snapshots are zeroed and then taken from each team's score after loadState.
        this.shownHomeScore = 0;
        this.shownAwayScore = 0;
        this.activeUnit = null;
        this.leaveOnActivate = false;
        this.leavingMatch = false;
        this.messagePanel.setVisible(false);
        this.shownHomeScore = this.homeTeam.score;
        this.shownAwayScore = this.awayTeam.score;
        // pauseState is cleared to -1 before the saved value is applied again, and a saved -1 is
        // applied as 0.
        int savedPauseState = this.pauseState;
        this.pauseState = -1;
        if (savedPauseState == -1)
        {
            this.setPauseState(0);
        }
        else
        {
            this.setPauseState(savedPauseState);
        }
        this.updateTimerDisplay(this.gameClock, this.shotClock, false);
        this.pickUnitIcon(this.currentPlayer, this.userIndicator);
        // When the side opposing currentPlayer holds the ball, holderIndicator marks the holder and
        // passTargetIndicator is hidden. Otherwise findPassTarget's player gets passTargetIndicator, unless
        // bit 11 or 12 is set.
        if (this.ball.handler != null && this.ball.handler.side != this.currentPlayer.side)
        {
            this.pickUnitIcon(this.ball.handler, this.holderIndicator);
            this.holderIndicator.visible = true;
            this.passTargetIndicator.visible = false;
        }
        else
        {
            this.holderIndicator.visible = false;
            Racer holder = this.findPassTarget();
            if (holder != null && !this.hasFlag(11) && !this.hasFlag(12))
            {
                this.pickUnitIcon(holder, this.passTargetIndicator);
                this.passTargetIndicator.visible = true;
            }
        }
        // Below 4 uses string 37 + period (a -1 set by start gives string 36). Above 4
        // prefixes a count, so 6 gives "3" followed by string 43. Exactly 4 uses string 43 alone.
        if (this.period < 4)
        {
            this.playText = BaseCanvas.getString(37 + this.period);
        }
        else if(this.period > 4)
        {
            this.playText = new StringBuffer().append(this.period - 4 + 1).append(BaseCanvas.getString(43)).toString();
        }
        else
        {
            this.playText = BaseCanvas.getString(43);
        }

        this.updateHomeScoreText();
        this.updateAwayScoreText();
        // The scoreboard's second argument is true when no free-throw status is pending or bit 15
        // is set.
        this.fitBoardRect(true, this.freeThrowsLeft == 0 || this.hasFlag(15));
        // Candidate scores are rebuilt from current distances to the ball holder, since only their
        // indices carry over.
        if (this.hasFlag(11) && this.ball.handler != null)
        {
            Team team = this.ball.handler.side ? this.homeTeam : this.awayTeam;

            for(int i = 0; i < 4; ++i)
            {
                if (this.ball.handler != null && this.hasFlag(11))
                {
                    Racer candidate = team.getPlayer(this.candidateIndex[i]);
                    this.matchupVec.assignDifference(this.ball.handler.position, candidate.position);
                    this.candidateScore[i] = this.computeUnitScore(candidate, this.matchupVec.fixedLength());
                }
                else
                {
                    this.candidateScore[i] = 65536;
                }
            }
        }

        this.updateFoulText();
        this.initialized = true;
    }

    /**
     * Reads optionBits directly; the bit must be 0–31.
     */
    public final boolean isOptionSet(int bit)
    {
        if((this.optionBits & 1 << bit) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Ignored when bit 20, 22 or 15 is set, or when the game clock is zero for any foul but type
     * 8. Otherwise it records the fouler, picks the side that gets the ball, may start free
     * throws, and unless free throws follow, sets up a restart for both teams.
     */
    public final void foul(int foulType, Racer fouler, Racer shooter, int time)
    {
        int newShotClock = 24000;
        if (!this.hasFlag(20) && !this.hasFlag(22) && !this.hasFlag(15))
        {
            if (this.gameClock != 0 || foulType == 8)
            {
                // While bit 2 is set, the FOUL_FLAGS filter drops fouls whose required bit is not
                // set.
                if (this.isOptionSet(2) && FOUL_FLAGS[foulType] >= 0 && !this.isOptionSet(FOUL_FLAGS[foulType]))
                {
                    return;
                }

                if (fouler == null)
                {
                    System.out.println("VASSERT failed ::pFouler != null");
                }

                this.endBulletTimePass(time);
                this.endBulletTimeDefense(time);
                this.playSound(6);
                boolean homeGetsBall = true;
                boolean restartPlay = true;
                if (fouler != null)
                {
                    if (fouler.side)
                    {
                        // Same signed encoding as in the field: home index 0 gives 1, away index 0
                        // gives -1.
                        this.foulerIndex = 1 + fouler.slot;
                    }
                    else
                    {
                        this.foulerIndex = -1 - fouler.slot;
                    }
                }
                else
                {
                    this.foulerIndex = 0;
                }

                this.freeThrowShooter = 0;
                switch(foulType)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    {
                        if (fouler != null)
                        {
                            if(foulType == 2)
                            {
                                // A type-2 foul by the side in possession adds to the fouler's
                                // stat 15; a foul by the other side keeps the current shot clock
                                // instead of 24000.
                                if (fouler.side == (this.possession == 1))
                                {
                                    fouler.statsArray[15] += 1;
                                }
                                else
                                {
                                    newShotClock = this.shotClock;
                                }
                            }

                            homeGetsBall = !fouler.side;
                        }
                        else
                        {
                            if (this.possession == 0)
                            {
                                System.out.println("VASSERT_MSG failed ::m_eHasPossession != kPossessionType_Neither | You need to provide a player...");
                            }

                            // With no fouler, the ball goes to home only when away had it
                            // (possession -1).
                            homeGetsBall = this.possession == -1;
                        }
                        break;
                    }
                    case 7:
                    {
                        System.out.println("VASSERT failed ::false");
                        break;
                    }
                    case 8:
                    {
                        if (shooter == null)
                        {
                            System.out.println("VASSERT failed ::pShooter != null");
                        }

                        // Shot zone 1 scores 2 points, any other zone 3, and the shooter's
                        // opponents get the ball.
                        int points = this.ball.shotType == 1 ? 2 : 3;
                        this.awardPoints(this.ball, shooter, points, 7, time);
                        homeGetsBall = !shooter.side;
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                    {
                        // This case deliberately falls through into the 12/13 handling. For
                        // example, a shot clock of 9000 becomes 14000, while 20000 stays as it is.
                        newShotClock = Math.max(this.shotClock, 14000);
                    }
                    case 12:
                    case 13:
                    {
                        if (fouler == null)
                        {
                            System.out.println("VASSERT failed ::pFouler != null");
                        }

                        if (shooter == null)
                        {
                            System.out.println("VASSERT failed ::pShooter != null");
                        }

                        Team foulingTeam = fouler.side ? this.homeTeam : this.awayTeam;
                        if (foulType == 12)
                        {
                            fouler.statsArray[15] += 1;
                        }

                        homeGetsBall = !fouler.side;
                        // addFoul returns the fouling team's total, and its second argument is
                        // false only for type 12. A total of 5 or more on a non-shooting player
                        // gives freeThrowsLeft 2 and a full shot clock.
                        int teamFouls = foulingTeam.addFoul(fouler, foulType != 12, time);
                        int shooterState;
                        // States 5 and 18 give 3 for a three-point attempt and 2 otherwise; states
                        // 7 and 17 give 2. All four cancel the restart and relabel the foul as
                        // type 13.
                        if ((shooterState = shooter.state) != 5 && shooterState != 18)
                        {
                            if (shooterState != 7 && shooterState != 17)
                            {
                                if (teamFouls >= 5)
                                {
                                    newShotClock = 24000;
                                    this.freeThrowsLeft = 2;
                                    this.setActionBit(15, true);
                                }
                            }
                            else
                            {
                                this.freeThrowsLeft = 2;
                                this.setActionBit(15, true);
                                restartPlay = false;
                                foulType = 13;
                            }
                        }
                        else
                        {
                            if(shooter.isBeyondThreePointLine())
                            {
                                this.freeThrowsLeft = 3;
                            }
                            else
                            {
                                this.freeThrowsLeft = 2;
                            }

                            this.setActionBit(15, true);
                            restartPlay = false;
                            foulType = 13;
                        }

                        // Once free throws are pending, the fouled shooter is stored, the active
                        // slot is cleared and the ball is set with no players.
                        if (this.hasFlag(15))
                        {
                            if (shooter.side)
                            {
                                this.freeThrowShooter = 1 + shooter.slot;
                            }
                            else
                            {
                                this.freeThrowShooter = -1 - shooter.slot;
                            }

                            if (this.freeThrowShooter == 0)
                            {
                                System.out.println("VASSERT failed ::m_iFouledShooterIndex != 0");
                            }

                            this.passTargetIndex = -1;
                            this.ball.setPassLimits(false, false, null, null);
                        }
                        break;
                    }
                    default:
                    {
                        System.out.println("VASSERT failed ::false");
                    }
                }
                // Stores the foul type after any relabelling to 13, so later code sees the
                // free-throw form.
                this.lastFoulType = foulType;
                if (fouler != null)
                {
                    if (foulType == 2)
                    {
                        this.restartSpot.copyFrom(this.ball.position);
                    }
                    else
                    {
                        this.restartSpot.copyFrom(fouler.position);
                    }
                }
                else
                {
                    this.restartSpot.reset();
                }

                this.setActionBit(23, false);
                this.setActionBit(2, true);
                this.setActionBit(3, true);
                this.shotClock = newShotClock;
                this.beepLevel = 6;
                this.setActionBit(25, false);
                // Each team gets an opposite restart flag, and the inbounder is the home player
                // when one is returned, otherwise the away player.
                if (restartPlay)
                {
                    // A restart before the first possession settles the opening tip: the side
                    // given the ball takes it, as changePossession records for a caught tip.
                    if (this.hasFlag(7))
                    {
                        this.setActionBit(7, false);
                        this.setActionBit(6, homeGetsBall);
                    }
                    this.possession = 0;
                    Racer homePlayer = this.homeTeam.setupRestart(homeGetsBall, time);
                    Racer awayPlayer = this.awayTeam.setupRestart(!homeGetsBall, time);
                    this.ball.beginInbound(homePlayer != null ? homePlayer : awayPlayer);
                    this.reassignSelection(homePlayer, awayPlayer, false);
                    this.ball.setPassLimits(false, false, homePlayer, awayPlayer);
                    this.passTargetIndex = -1;
                    this.setActionBit(30, true);
                }

                this.updateFoulText();
                // The foul's follow-up is held until 2500 after the time of the foul.
                this.foulDeadline = time + 2500;
                return;
            }
        }
    }

    /**
     * Handles a timeout: only the side holding the ball can call it, and only with timeouts left.
     * Both teams are told, with opposite flags; bit 28 marks the timeout and bit 29 records
     * whether home called it. The restart is skipped while bit 15, 9 or 20 is set.
     */
    public final void resetPlay(boolean home, int time)
    {
        if (this.ball.handler != null && this.ball.handler.side == home)
        {
            Team team;
            if ((team = home ? this.homeTeam : this.awayTeam).timeouts > 0)
            {
                this.homeTeam.callTimeout(home, time);
                this.awayTeam.callTimeout(!home, time);
                this.setActionBit(28, true);
                this.setActionBit(29, home);
                if (!this.hasFlag(15) && !this.hasFlag(9) && !this.hasFlag(20))
                {
                    this.setActionBit(30, true);
                    this.lastFoulType = -1;
                    this.restartSpot.copyFrom(this.ball.position);
                    this.setActionBit(2, true);
                    this.setActionBit(3, true);
                    this.setActionBit(23, false);
                    this.possession = 0;
                    Racer homePlayer = this.homeTeam.setupRestart(home, time);
                    Racer awayPlayer = this.awayTeam.setupRestart(!home, time);
                    this.ball.beginInbound(homePlayer != null ? homePlayer : awayPlayer);
                    this.reassignSelection(homePlayer, awayPlayer, false);
                    // These two calls use gameTime rather than the time argument.
                    this.endBulletTimeDefense(this.gameTime);
                    this.endBulletTimePass(this.gameTime);
                    this.selectionDisplayTimer = 0;
                    this.ball.setPassLimits(false, false, homePlayer, awayPlayer);
                    this.passTargetIndex = -1;
                }
            }
            return;
        }
    }

    public final void changePossession(Ball source, Racer player, int time)
    {
        boolean isHome = player.side;
        boolean hadPossession;
        // Bit 7 is used once: it is cleared and bit 6 takes the side of the new holder, which
        // homeWonTip then reports.
        if (this.hasFlag(7))
        {
            this.setActionBit(7, false);
            this.setActionBit(6, isHome);
        }

        hadPossession = this.possession != 0;
        int previousMode = this.possession;
        this.setActionBit(28, false);
        // Possession changes when nobody had the ball, when the other side had it, or when bit 1
        // (set by announce events 3 and 4) forces a change even for the same side.
        if (this.possession == 0 || isHome != (this.possession == 1) || this.hasFlag(1))
        {
            if (isHome)
            {
                this.homeTeam.gainPossession(source, player, time);  // Possession changed to home team
                this.awayTeam.losePossession(source, player, time);
                this.possession = 1;
            }
            else
            {
                this.awayTeam.gainPossession(source, player, time);
                this.homeTeam.losePossession(source, player, time);
                this.possession = -1;
            }

            // Bit 0 is set only when both the player and the ball are on the positive-x half for a
            // player attacking right, or on the negative-x half otherwise.
            if (player.facingForward)
            {
                this.setActionBit(0, player.position.x > 0 && this.ball.position.x > 0);
            }
            else
            {
                this.setActionBit(0, player.position.x < 0 && this.ball.position.x < 0);
            }

            this.lastPlayStart = time;
            this.setActionBit(1, false);
            // The shot clock resets only on a true turnover from one side to the other; taking the
            // ball after a dead ball (previousMode 0) does not reset it.
            if ((previousMode == 0 || isHome != (previousMode == 1)) && hadPossession)
            {
                this.resetShotTimer(source, player, time);
            }
        }

        if (player.side == this.currentPlayer.side)
        {
            if (this.passTargetIndex == -1)
            {
                // The slot starts at 0 and skips lastPassIndex, wrapping past 4; for example, slot
                // 4 equal to lastPassIndex moves to 5 and wraps to 0.
                this.passTargetIndex = 0;
            }

            if (this.passTargetIndex == this.lastPassIndex && ++this.passTargetIndex >= 5)
            {
                this.passTargetIndex -= 5;
            }
        }
        else
        {
            this.passTargetIndex = -1;
        }

        this.setActionBit(2, false);
        this.setActionBit(3, false);
        this.setActionBit(23, false);
        this.ball.setPassLimits(true, true, null, null);
        // holderIndicator is shown only when the opposing side of currentPlayer holds the ball.
        if (player.side != this.currentPlayer.side)
        {
            this.pickUnitIcon(player, this.holderIndicator);
            this.holderIndicator.visible = true;
        }
        else
        {
            this.holderIndicator.visible = false;
        }
    }

    /**
     * Ignores every argument and only drops activeUnit.
     */
    public final void clearSelection(Ball source, Racer player, int arg2, int eventType, int time)
    {
        this.activeUnit = null;
    }

    /**
     * Scores a basket or free throw. Events 1, 5 and 6 count 2 points, event 2 counts 3, and any
     * other event is treated as a free throw worth 1, which sets bit 30 when no free throws
     * remain.
     */
    public final void scoreBasket(Ball source, Racer player, int eventType, int time)
    {
        int points;
        if (eventType != 1 && eventType != 5 && eventType != 6)
        {
            if (eventType == 2)
            {
                points = 3;
            }
            else
            {
                if (eventType != 0)
                {
                    System.out.println("VASSERT failed ::eEvent == kEventType_FoulShot");
                }

                points = 1;
                if (this.freeThrowsLeft == 0)
                {
                    this.setActionBit(30, true);
                }
            }
        }
        else
        {
            points = 2;
        }

        this.awardPoints(source, player, points, eventType, time);
        this.animStartTime = time;
        // With bit 15 still set, free throws continue with freeThrowsLeft 1; a positive freeThrowsLeft
        // alone starts a timeout break instead of an inbound.
        if (this.hasFlag(15))
        {
            this.freeThrowsLeft = 1;
            return;
        }

        if (this.freeThrowsLeft > 0)
        {
            this.beginTimeoutBreak(player, time);
            return;
        }

        this.resetShotTimer(source, player, time);
        this.setActionBit(23, true);
        this.setActionBit(3, true);
        this.lastFoulType = -1;
        if (this.period < 3)
        {
            this.setActionBit(2, this.gameClock <= 60000);
        }
        else
        {
            this.setActionBit(2, this.gameClock <= 120000);
        }

        this.possession = 0;
        // After a made basket, the scorer's opponents get the restart: home receives
        // !player.side, and away the opposite.
        Racer homePlayer = this.homeTeam.setupRestart(!player.side, time);
        Racer awayPlayer = this.awayTeam.setupRestart(player.side, time);
        this.reassignSelection(homePlayer, awayPlayer, this.hasFlag(4) ? homePlayer != null : awayPlayer != null);
        this.ball.setPassLimits(false, false, homePlayer, awayPlayer);
        this.passTargetIndex = -1;

        // place the inbounding team's first player on the baseline
        Team inboundTeam = !player.side ? this.homeTeam : this.awayTeam;
        Racer starter = inboundTeam.getPlayerByPosition(0);
        // The inbounding starter is placed at x ±807770 according to its attack direction and y
        // 262144; the position and the mover's target get the same point.
        int offsetX = starter.facingForward ? -807770 : 807770;
        starter.setPosition(offsetX, 262144);
        starter.brain.setTargetPoint(offsetX, 262144);
        if (this.currentPlayer == player)
        {
            player.manualControl = false;
        }
    }

    /**
     * Prints an assertion when possession does not match the player's side, then refills the shot
     * clock to 24000, sets beepLevel to 6, clears bit 25 and restarts the play timer.
     */
    public final void resetShotTimer(Ball source, Racer player, int time)
    {
        if (this.possession == 1 != player.side)
        {
            System.out.println("VASSERT failed ::(m_eHasPossession == kPossessionType_HomeTeam) == pPlayer.isHomeTeam()");
        }

        this.shotClock = 24000;
        this.beepLevel = 6;
        this.setActionBit(25, false);
        this.lastPlayStart = time;
    }

    /**
     * jumpBallTime falls 2000 after time; events 3 and 4 set bit 1, which makes the next
     * changePossession run the gain logic even for the same side.
     */
    public final void announce(int eventId, int time)
    {
        this.announcedEvent = eventId;
        this.jumpBallTime = time + 2000;
        if (eventId == 3 || eventId == 4)
        {
            this.setActionBit(1, true);
        }
    }
    /**
     * Reports bit 6, which changePossession copies from the holder's side when bit 7 is set.
     */
    public final boolean homeWonTip()
    {
        return this.hasFlag(6);
    }

    /*
     * Runs a two-team ball match on a court: it holds both teams, the ball, the game and shot clocks,
     * foul and possession state, and a word of action bits read through hasFlag and written through
     * setActionBit. updateFrame is the per-tick driver. It scales the frame step, runs down the
     * clocks, moves the teams and then the ball, updates the on-screen indicators and raises
     * violations or the end-of-clock sequence. startPeriod resets that state before each restart and
     * sets up either a jump ball or an inbound. saveState and loadState stream the same fields in one
     * fixed order. placePlayer turns a player's animation frame into a pixel-offset anchor point.
     */

    /**
     * Starts the anchor at the player's x and z with its elevation as height, then adds a per-frame
     * offset scaled by perspective. The offset comes from a table chosen by animation id and by
     * facing direction. The int parameter is not read.
     */
    public final void placePlayer(Racer player, int time, Vec3 anchor) {
        anchor.x = player.position.x;
        anchor.y = player.elevation;
        anchor.z = player.position.z;
        // These checks only print a line. An out-of-range moveId still reaches PLAY_TABLE and
        // throws ArrayIndexOutOfBoundsException.
        if (player.moveId < 0) {
            System.out.println("VASSERT failed ::pPlayer.m_eBlendIn >= 0");
        }
        if (player.moveId >= 31) {
            System.out.println("VASSERT failed ::pPlayer.m_eBlendIn < _Player.kAnimation_Count");
        }
        int moveId = player.moveId;
        // Row 0 of animSprites holds the home side's sprites and row 1 the other side's.
        int side = player.side ? 0 : 1;
        Shape poolEntry = animSprites[side][PLAY_TABLE[moveId]];
        int direction = 0;
        Vec3 heading = player.heading;
        // The dominant facing axis picks a direction. x wins only when strictly larger, so ties go
        // to the z branch. Example: facing (3,0,-5) has |3| < |5| and z < 0, so the direction is 2
        // and z is decremented by one raw unit.
        if (Math.abs(heading.x) > Math.abs(heading.z)) {
            if (heading.x > 0) {
                direction = 1;
            } else {
                direction = 3;
            }
            anchor.z++;
        } else if (heading.z > 0) {
            direction = 0;
            anchor.z++;
        } else {
            direction = 2;
            anchor.z--;
        }
        // The animation is re-seated and then advanced to the current gameTime, so frameIndex
        // describes this moment before any table lookup.
        poolEntry.setAnimation(direction, player.moveStart);
        poolEntry.advanceTime(this.gameTime);
        int frame = poolEntry.frameIndex;
        // Zeroed first so that animation ids with no table fall through with both offsets at zero.
        this.frameOffsetX = 0;
        this.frameOffsetY = 0;
        byte[][][] offsets = null;
        // Animation ids that share a table are grouped. Each assert bound is the number of frames
        // that table holds for a direction.
        switch (moveId) {
            case 1:
            case 16:
                if (frame < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frame >= 1) {
                    System.out.println("VASSERT failed ::iFrame < 1");
                }
                offsets = animTableF;
                break;
            case 2:
            case 29:
            case 30:
                if (frame < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frame >= 9) {
                    System.out.println("VASSERT failed ::iFrame < 9");
                }
                offsets = animTableJ;
                break;
            case 3:
                if (frame < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frame >= 10) {
                    System.out.println("VASSERT failed ::iFrame < 10");
                }
                offsets = animTableA;
                break;
            case 14:
            case 25:
            case 26:
            case 27:
                if (frame < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frame >= 9) {
                    System.out.println("VASSERT failed ::iFrame < 9");
                }
                offsets = animTableI;
                break;
            case 15:
                if (frame < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frame >= 6) {
                    System.out.println("VASSERT failed ::iFrame < 6");
                }
                offsets = animTableH;
                break;
            case 17:
            case 22:
            case 23:
            case 24:
                if (frame < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frame >= 11) {
                    System.out.println("VASSERT failed ::iFrame < 11");
                }
                offsets = animTableC;
                break;
            case 19:
                if (frame < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frame >= 15) {
                    System.out.println("VASSERT failed ::iFrame < 15");
                }
                offsets = animTableG;
                break;
            case 20:
                if (frame < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frame >= 13) {
                    System.out.println("VASSERT failed ::iFrame < 13");
                }
                offsets = animTableE;
                break;
            case 21:
                if (frame < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frame >= 6) {
                    System.out.println("VASSERT failed ::iFrame < 6");
                }
                offsets = animTableB;
                break;
            case 28:
                // This case clamps instead of asserting, so frames 7 and later reuse frame 6 of
                // animTableD.
                if (frame >= 7) {
                    frame = 6;
                }
                offsets = animTableD;
                break;
        }
        // With no table, frameOffsetX stays 0, so the x shift below becomes (0-32) units times
        // scale rather than zero.
        if (offsets != null) {
            this.frameOffsetX = offsets[direction][frame][0];
            this.frameOffsetY = offsets[direction][frame][1];
        }
        // Horizontal and vertical offsets use separate scale factors taken from the player's
        // position.
        int xScale = getScale(player.position);
        int yScale = computeScale(player.position);
        // The pixel offset is shifted into fixed point before scaling. Example: frameOffsetX 40
        // gives (40-32)<<16, eight units, times scale.
        anchor.x += BaseCanvas.fixedMul(this.frameOffsetX - 32 << 16, xScale);
        // A zero y entry means "no data" and gives a flat +65536 instead of (55-0) scaled units.
        if (this.frameOffsetY != 0) {
            anchor.y += BaseCanvas.fixedMul(55 - this.frameOffsetY << 16, yScale);
        } else {
            anchor.y += 65536;
        }
    }

    /**
     * Reads the signed reference that writePlayerRef writes. 0 is null, n > 0 is home player n-1,
     * and n < 0 is away player -n-1. Example: -3 resolves to away player 2.
     */
    public final Racer readPlayerRef(DataInputStream dataInputStream) throws IOException {
        int ref = dataInputStream.readInt();
        if (ref == 0) {
            return null;
        }
        if (ref > 0) {
            return this.homeTeam.getPlayer(ref - 1);
        }
        return this.awayTeam.getPlayer((-ref) - 1);
    }

    public final void writePlayerRef(Racer player, DataOutputStream dataOutputStream) throws IOException {
        int ref;
        // Inverse of readPlayerRef; the +1 and -1 keep index 0 distinct from the null value 0.
        if (player == null) {
            ref = 0;
        } else if (player.side) {
            ref = player.slot + 1;
        } else {
            ref = (-player.slot) - 1;
        }
        dataOutputStream.writeInt(ref);
    }

    /**
     * Must read in exactly the order saveState writes. A bad magic or version only prints a line,
     * so reading continues and later fields may be misaligned.
     */
    private void loadState(DataInputStream dataInputStream) throws IOException {
        int magicId = dataInputStream.readInt();
        int version = dataInputStream.readInt();
        if (magicId != 2005406260) {
            System.out.println("VASSERT failed ::iMagicID == kSavedGame_MagicID");
        }
        if (version != 536870964) {
            System.out.println("VASSERT failed ::iVersion == kSavedGame_Version");
        }
        // The current player is read before the teams are loaded, so it resolves against team
        // objects whose contents are replaced right after.
        this.currentPlayer = readPlayerRef(dataInputStream);
        this.homeTeam.load(dataInputStream);
        this.awayTeam.load(dataInputStream);
        this.ball.load(dataInputStream);
        this.gameTime = dataInputStream.readInt();
        this.lastPassIndex = dataInputStream.readInt();
        this.passTargetIndex = dataInputStream.readInt();
        this.periodLength = dataInputStream.readInt();
        this.period = dataInputStream.readInt();
        this.gameClock = dataInputStream.readInt();
        this.shotClock = dataInputStream.readInt();
        this.nextTimeout = dataInputStream.readInt();
        this.meterCaptionEnd = dataInputStream.readInt();
        this.touchEndX = dataInputStream.readInt();
        this.meterStopScore = dataInputStream.readInt();
        this.possession = dataInputStream.readInt();
        this.lastPlayStart = dataInputStream.readInt();
        this.announcedEvent = dataInputStream.readInt();
        this.jumpBallTime = dataInputStream.readInt();
        this.shownHomeScore = dataInputStream.readInt();
        this.shownAwayScore = dataInputStream.readInt();
        this.beepLevel = dataInputStream.readInt();
        this.foulDeadline = dataInputStream.readInt();
        this.foulerIndex = dataInputStream.readInt();
        this.freeThrowShooter = dataInputStream.readInt();
        this.freeThrowsLeft = dataInputStream.readInt();
        this.freeThrowStartTime = dataInputStream.readInt();
        this.aimY = dataInputStream.readInt();
        this.aimX = dataInputStream.readInt();
        this.aiAimX = dataInputStream.readInt();
        this.aiAimY = dataInputStream.readInt();
        this.periodEndTime = dataInputStream.readInt();
        this.bulletTimeStart = dataInputStream.readInt();
        // The candidateIndex, playTable, actionTable, activeLineups and activeBenches arrays must
        // already be allocated, because loading writes into them in place.
        for (int i = 0; i < 4; i++) {
            this.candidateIndex[i] = dataInputStream.readInt();
        }
        this.meterTarget = dataInputStream.readInt();
        this.meterValue = dataInputStream.readInt();
        this.meterTime = dataInputStream.readInt();
        this.actionBits = dataInputStream.readInt();
        // For each side, five interleaved pairs (playTable, activeLineups) come first, then ten
        // pairs (actionTable, activeBenches).
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 5; slot++) {
                this.playTable[side][slot] = dataInputStream.readShort();
                this.activeLineups[side][slot] = dataInputStream.readShort();
            }
            for (int slot = 0; slot < 10; slot++) {
                this.actionTable[side][slot] = dataInputStream.readShort();
                this.activeBenches[side][slot] = dataInputStream.readShort();
            }
        }
        // Fields not read here, such as frameOffsetX, inputBits or activeUnit, keep whatever
        // values they had before the load.
        this.restartSpot.readFrom(dataInputStream);
        this.lastFoulType = dataInputStream.readInt();
        this.pauseState = dataInputStream.readInt();
        this.returnPauseState = dataInputStream.readInt();
        this.pauseChangeTime = dataInputStream.readInt();
        this.optionBits = dataInputStream.readInt();
        this.jumpBallTimer = dataInputStream.readInt();
        this.confirmPressTime = dataInputStream.readInt();
        this.difficulty = dataInputStream.readInt();
        this.pendingTips = dataInputStream.readInt();
        this.shownTips = dataInputStream.readInt();
        this.currentTip = dataInputStream.readInt();
    }

    /**
     * Writes the same magic and version pair that loadState checks, then every field in the same
     * order. Any field added here must be added at the same position there.
     */
    private void saveState(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(2005406260);
        dataOutputStream.writeInt(536870964);
        writePlayerRef(this.currentPlayer, dataOutputStream);
        this.homeTeam.save(dataOutputStream);
        this.awayTeam.save(dataOutputStream);
        this.ball.save(dataOutputStream);
        dataOutputStream.writeInt(this.gameTime);
        dataOutputStream.writeInt(this.lastPassIndex);
        dataOutputStream.writeInt(this.passTargetIndex);
        dataOutputStream.writeInt(this.periodLength);
        dataOutputStream.writeInt(this.period);
        dataOutputStream.writeInt(this.gameClock);
        dataOutputStream.writeInt(this.shotClock);
        dataOutputStream.writeInt(this.nextTimeout);
        dataOutputStream.writeInt(this.meterCaptionEnd);
        dataOutputStream.writeInt(this.touchEndX);
        dataOutputStream.writeInt(this.meterStopScore);
        dataOutputStream.writeInt(this.possession);
        dataOutputStream.writeInt(this.lastPlayStart);
        dataOutputStream.writeInt(this.announcedEvent);
        dataOutputStream.writeInt(this.jumpBallTime);
        dataOutputStream.writeInt(this.shownHomeScore);
        dataOutputStream.writeInt(this.shownAwayScore);
        dataOutputStream.writeInt(this.beepLevel);
        dataOutputStream.writeInt(this.foulDeadline);
        dataOutputStream.writeInt(this.foulerIndex);
        dataOutputStream.writeInt(this.freeThrowShooter);
        dataOutputStream.writeInt(this.freeThrowsLeft);
        dataOutputStream.writeInt(this.freeThrowStartTime);
        dataOutputStream.writeInt(this.aimY);
        dataOutputStream.writeInt(this.aimX);
        dataOutputStream.writeInt(this.aiAimX);
        dataOutputStream.writeInt(this.aiAimY);
        dataOutputStream.writeInt(this.periodEndTime);
        dataOutputStream.writeInt(this.bulletTimeStart);
        // Only the four candidateIndex entries are written; candidateScore is not part of the
        // stream.
        for (int i = 0; i < 4; i++) {
            dataOutputStream.writeInt(this.candidateIndex[i]);
        }
        dataOutputStream.writeInt(this.meterTarget);
        dataOutputStream.writeInt(this.meterValue);
        dataOutputStream.writeInt(this.meterTime);
        dataOutputStream.writeInt(this.actionBits);
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 5; slot++) {
                dataOutputStream.writeShort(this.playTable[side][slot]);
                dataOutputStream.writeShort(this.activeLineups[side][slot]);
            }
            for (int slot = 0; slot < 10; slot++) {
                dataOutputStream.writeShort(this.actionTable[side][slot]);
                dataOutputStream.writeShort(this.activeBenches[side][slot]);
            }
        }
        this.restartSpot.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.lastFoulType);
        dataOutputStream.writeInt(this.pauseState);
        dataOutputStream.writeInt(this.returnPauseState);
        dataOutputStream.writeInt(this.pauseChangeTime);
        dataOutputStream.writeInt(this.optionBits);
        dataOutputStream.writeInt(this.jumpBallTimer);
        dataOutputStream.writeInt(this.confirmPressTime);
        dataOutputStream.writeInt(this.difficulty);
        dataOutputStream.writeInt(this.pendingTips);
        dataOutputStream.writeInt(this.shownTips);
        dataOutputStream.writeInt(this.currentTip);
    }

    /**
     * Fits boardRect to the window size. When withBars is set, the rectangle starts 19 down and
     * loses 34 in height. Example: 240 high becomes (0, 19, w, 206). controlsEnabled is not read.
     */
    private void fitBoardRect(boolean withBars, boolean controlsEnabled) {
        int width = getWidth();
        int height = getHeight();
        if (withBars) {
            height -= 19;
            height -= 15;
            this.boardRect.set(0, 19, width, height);
        } else {
            this.boardRect.set(0, 0, width, height);
        }
    }

    private void updateFrame(int appTime) throws IOException {
        // step is the integer time step and fixedStep the fixed-point step; each later branch rescales both
        // together.
        int step = this.frameStep;
        int fixedStep = this.fixedFrameStep;
        markDirtyIfPending();
        // Bits 11 and 12 mark a hold phase and a delay phase, both timed from bulletTimeStart. When
        // neither phase has ended, time is slowed: bit 12 gives 3/4 speed and bit 11 alone gives
        // 1/4. Example: step = 40 becomes 30 under bit 12, or 10 under bit 11.
        if (hasFlag(11) || hasFlag(12)) {
            int elapsed = this.gameTime - this.bulletTimeStart;
            // The hold ends when the handler's holdLimit has elapsed or the game clock hits zero.
            // With no handler, only the clock can end it.
            if (hasFlag(11) && ((this.ball.handler != null && elapsed >= this.ball.handler.info.holdLimit) || this.gameClock == 0)) {
                endBulletTimePass(this.gameTime);
            } else if (hasFlag(12) && (elapsed >= 1000 || this.gameClock == 0)) {
                endBulletTimeDefense(this.gameTime);
            } else {
                if (hasFlag(12)) {
                    step *= 3;
                    fixedStep *= 3;
                }
                step >>= 2;
                fixedStep >>= 2;
            }
        } else if (this.selectionDisplayTimer > 0) {
            this.selectionDisplayTimer -= step;
        }
        // With option 22 on, a running meter (meterTime below 0) and meterActive set, both steps
        // are multiplied by meterTimeScale as a fixed-point factor.
        if (((VectorBuffer) this.owner).getOption(22) != 0 && this.meterTime < 0 && this.meterActive) {
            int scaledFixedStep = BaseCanvas.fixedMul(fixedStep, this.meterTimeScale);
            step = BaseCanvas.fixedToInt(BaseCanvas.fixedMul(BaseCanvas.intToFixed(step), this.meterTimeScale));
            fixedStep = scaledFixedStep;
        }
        // This slowdown replaces all earlier scaling with half the raw values. It applies when the
        // current player's side has possession, the ball state is 0, the clock is running and
        // under 3000.
        if (this.currentPlayer.side == (this.possession == 1) && this.ball.state == 0 && this.gameClock < 3000 && !hasFlag(2)) {
            step = this.frameStep >> 1;
            fixedStep = this.fixedFrameStep >> 1;
        }
        this.gameTime += step;
        if (!hasFlag(2)) {
            // Bit 2 freezes the game clock, and bit 3 below freezes the shot clock. Both clamp at
            // zero.
            this.gameClock = Math.max(this.gameClock - step, 0);
        }
        if (!hasFlag(3)) {
            this.shotClock = Math.max(this.shotClock - step, 0);
        }
        // The teams tick, move and advance before the ball updates, and collisions are checked
        // last. Each stage therefore sees positions from the stage before in this frame.
        this.homeTeam.tickPlayers(this.gameTime, fixedStep);
        this.awayTeam.tickPlayers(this.gameTime, fixedStep);
        this.homeTeam.moveTeam(this.currentPlayer, this.ball, this.gameTime, step, fixedStep);
        this.awayTeam.moveTeam(this.currentPlayer, this.ball, this.gameTime, step, fixedStep);
        this.homeTeam.advanceTeam(this.gameTime, fixedStep);
        this.awayTeam.advanceTeam(this.gameTime, fixedStep);
        this.ball.update(this.gameTime, fixedStep);
        checkPlayerCollisions(this.gameTime, fixedStep);
        if (this.ball.handler == null && this.ball.state == 1) {
            setActionBit(30, false);
        }
        // When a pass reaches a teammate of the current player, control and lastPassIndex move to
        // the receiver.
        if (this.ball.isPassing) {
            Racer receiver = null;
            if ((receiver = this.ball.handler) != null && receiver != this.currentPlayer && receiver.side == this.currentPlayer.side) {
                this.lastPassIndex = receiver.slot;
                this.currentPlayer = receiver;
            }
        }
        // Uses the non-short-circuit &, which gives the same boolean result here. A defender is
        // chosen only while the current player holds the ball outside both timed phases.
        if (this.currentPlayer == this.ball.handler && !hasFlag(11) & !hasFlag(12)) {
            selectBestPassTarget();
        }
        // The home indicator follows the current player unless a foul is being handled. Bit 15
        // (ball award pending) counts as no foul here.
        if (this.freeThrowsLeft == 0 || hasFlag(15)) {
            pickUnitIcon(this.currentPlayer, this.userIndicator);
            this.userIndicator.visible = true;
            this.userIndicator.player = this.currentPlayer;
        } else {
            this.userIndicator.visible = false;
            setMeterActive(false);
        }
        Racer passTarget = findPassTarget();
        if (passTarget != null && (this.freeThrowsLeft == 0 || hasFlag(15)) && !hasFlag(11)) {
            pickUnitIcon(passTarget, this.passTargetIndicator);
            this.passTargetIndicator.visible = true;
            this.passTargetIndicator.player = passTarget;
        } else {
            this.passTargetIndicator.visible = false;
        }
        Racer handler = this.ball.handler;
        // The ball indicator is only retargeted when the opponent holds the ball. It is not made
        // visible here.
        if (handler == null || handler.side == this.currentPlayer.side || (this.freeThrowsLeft != 0 && !hasFlag(15))) {
            this.holderIndicator.visible = false;
        } else {
            this.holderIndicator.player = handler;
        }
        if (this.ball.isPassing) {
            // The value of action bit 0 before it is recomputed. A set-to-clear change then raises
            // foul(0).
            boolean wasInFrontcourt = hasFlag(0);
            Racer holder = this.ball.handler;
            if (holder != null) {
                // With a handler, bit 0 is set only when the handler and the ball are both on the
                // side that the facing direction points to.
                if (holder.facingForward) {
                    setActionBit(0, holder.position.x > 0 && this.ball.position.x > 0);
                } else {
                    setActionBit(0, holder.position.x < 0 && this.ball.position.x < 0);
                }
            } else {
                boolean inFrontcourt = false;
                // With no handler, the facing of slot 0 on the side named by possession decides.
                // Bit 0 is only set on this path, never cleared. An earlier bit is also ignored if
                // the last toucher belongs to the other side.
                Racer attacker = this.possession == 1 ? this.homeTeam.getPlayer(0) : this.awayTeam.getPlayer(0);
                if (attacker.facingForward) {
                    if (this.ball.position.x > 0) {
                        inFrontcourt = true;
                    } else {
                        inFrontcourt = false;
                    }
                } else if (this.ball.position.x < 0) {
                    inFrontcourt = true;
                } else {
                    inFrontcourt = false;
                }
                if (inFrontcourt) {
                    setActionBit(0, inFrontcourt);
                }
                Racer lastToucher = this.ball.lastTouchPlayer;
                if (wasInFrontcourt && lastToucher != null && lastToucher.side != attacker.side) {
                    wasInFrontcourt = false;
                }
            }
            if (!hasFlag(0)) {
                if (wasInFrontcourt) {
                    foul(0, holder, null, this.gameTime);
                } else if (this.gameTime > this.lastPlayStart + 8000) {
                    foul(1, holder, null, this.gameTime);
                }
            }
        }
        if (hasFlag(15)) {
            // Decodes freeThrowShooter with the signed scheme of readPlayerRef to find who receives the
            // awarded ball.
            Racer shooter = this.freeThrowShooter > 0 ? this.homeTeam.getPlayer(this.freeThrowShooter - 1) : this.awayTeam.getPlayer((-this.freeThrowShooter) - 1);
            int shooterState = shooter.state;
            // The award waits until the receiver is not in states 5, 7, 17 or 18 and the ball is
            // off state 0 and below 32768 in height. Then possession, matchups and action bits are
            // set at once.
            if (shooterState != 5 && shooterState != 7 && shooterState != 18 && shooterState != 17 && this.ball.state != 0 && this.ball.position.y < 32768) {
                Racer fouler = this.foulerIndex > 0 ? this.homeTeam.getPlayer(this.foulerIndex - 1) : this.awayTeam.getPlayer((-this.foulerIndex) - 1);
                this.ball.giveBallTo(shooter, this.gameTime);
                this.possession = shooter.side ? 1 : -1;
                this.homeTeam.setupFreeThrows(shooter, fouler, false, this.gameTime);
                this.awayTeam.setupFreeThrows(shooter, fouler, false, this.gameTime);
                setActionBit(15, false);
                setActionBit(20, true);
                setActionBit(30, true);
                fitBoardRect(true, false);
                clearPendingInput();
                if (shooter == this.currentPlayer) {
                    requestTip(1);
                }
            }
        } else {
            // At shot-clock zero, holding the ball always counts. A loose ball counts only in
            // state 4 while below 167793 in height. The last toucher is blamed when nobody holds
            // it.
            if (this.shotClock == 0) {
                boolean violation = false;
                if (this.ball.handler != null) {
                    violation = true;
                } else {
                    int state = this.ball.state;
                    if (state == 0) {
                        violation = false;
                    } else if (state == 4) {
                        violation = this.ball.position.y < 167793;
                    }
                }
                if (violation) {
                    Racer offender = this.ball.handler;
                    if (offender == null) {
                        offender = this.ball.lastTouchPlayer;
                    }
                    foul(4, offender, null, this.gameTime);
                }
            }
            updateTimerDisplay(this.gameClock, this.shotClock, false);
            // At game-clock zero, bit 24 ensures sound 4 plays only once. The stop sequence waits
            // until the ball is held or low, and bit 21 stops it from repeating.
            if (this.gameClock == 0 && !hasFlag(21)) {
                if (!hasFlag(24)) {
                    setActionBit(24, true);
                    playSound(4);
                }
                if (this.ball.handler != null || (this.ball.state != 0 && this.ball.position.y < 65536)) {
                    int homeScore = this.homeTeam.score;
                    int awayScore = this.awayTeam.score;
                    setActionBit(22, true);
                    // periodEndTime uses 0 as "not yet stamped" (startPeriod resets it), so only
                    // the first qualifying frame records the time.
                    if (this.periodEndTime == 0) {
                        this.periodEndTime = this.gameTime;
                    }
                    if (this.ball.handler != null) {
                        this.ball.releaseHandler(this.ball.handler, 0, 0);
                    }
                    this.ball.setPassLimits(false, false, null, null);
                    this.ball.stopMotion();
                    this.homeTeam.resetPositions(this.gameTime);
                    this.awayTeam.resetPositions(this.gameTime);
                    // Bit 21 finishes at once when period is under 3 or both scores
                    // match. Otherwise, 1500 after the stamp, both clocks freeze and pause state 7
                    // is entered.
                    if (this.period < 3 || homeScore == awayScore) {
                        setActionBit(21, true);
                    } else if (this.gameTime - this.periodEndTime > 1500) {
                        setActionBit(2, true);
                        setActionBit(3, true);
                        setPauseState(7);
                    }
                }
            }
        }
        updateMeter(this.currentPlayer.position, step);
        handleMoveInput(0, true);
        // When the panel's animation reports completion at frame 1 or later, changed score texts are
        // rebuilt and the score snapshots resynced. A panel still on frame 0 is unhidden
        // instead.
        if (this.messagePanel.isVisible()) {
            if (this.messagePanel.advanceTime(this.gameTime)) {
                if (this.messagePanel.frameIndex >= 1) {
                    if (this.shownHomeScore != this.homeTeam.score) {
                        updateHomeScoreText();
                    }
                    if (this.shownAwayScore != this.awayTeam.score) {
                        updateAwayScoreText();
                    }
                    this.shownHomeScore = this.homeTeam.score;
                    this.shownAwayScore = this.awayTeam.score;
                }
            } else if (this.messagePanel.isFinished(0)) {
                this.messagePanel.setVisible(false);
            }
        }
        // activeUnit is a one-shot request. Its anchor is copied to the ball and the field
        // cleared, so it must be set again each frame it is needed.
        if (this.activeUnit != null) {
            placePlayer(this.activeUnit, this.gameTime, this.ballAnchor);
            this.activeUnit = null;
            this.ball.setPosition(this.ballAnchor);
        } else {
            this.frameOffsetX = 0;
            this.frameOffsetY = 0;
        }
    }

    /**
     * Resets per-restart state. period is incremented first, so every later test sees the new
     * value. Example: -1 becomes 0 and leads to a jump ball.
     */
    private void startPeriod() throws IOException {
        // The game clock restarts from periodLength, while the shot clock always restarts at
        // 24000.
        this.gameClock = this.periodLength;
        this.period++;
        this.shotClock = 24000;
        this.beepLevel = 6;
        setActionBit(25, false);
        this.nextTimeout = -1;
        this.meterCaptionEnd = -1;
        this.jumpBallTime = -1;
        this.touchEndX = -1;
        this.periodEndTime = 0;
        setActionBit(10, false);
        setActionBit(11, false);
        setActionBit(12, false);
        setActionBit(28, false);
        setActionBit(24, false);
        setActionBit(21, false);
        setActionBit(22, false);
        setActionBit(20, false);
        setActionBit(17, false);
        setActionBit(18, false);
        setActionBit(19, false);
        setActionBit(15, false);
        setActionBit(16, false);
        setActionBit(30, true);
        this.freeThrowsLeft = 0;
        this.foulerIndex = 0;
        this.freeThrowShooter = 0;
        this.foulDeadline = 0;
        this.lastFoulType = -1;
        setActionBit(1, false);
        this.bulletTimeStart = 0;
        this.selectionDisplayTimer = 0;
        this.passTargetIndex = -1;
        this.inputBits = 0;
        this.activeUnit = null;
        // Each team picks a starter for this period. Either may be null, and the inbound
        // branch relies on that.
        Racer homeStarter = this.homeTeam.setupPeriodStart(this.period, this.gameTime);
        Racer awayStarter = this.awayTeam.setupPeriodStart(this.period, this.gameTime);
        this.ball.setPassLimits(false, false, homeStarter, awayStarter);
        this.possession = 0;
        setActionBit(2, true);
        setActionBit(3, true);
        setActionBit(23, false);
        this.shownHomeScore = this.homeTeam.score;
        this.shownAwayScore = this.awayTeam.score;
        // Jump ball when period is 0 or at least 4. The controlled player comes from the side
        // chosen by bit 4, and its slot among the first five becomes lastPassIndex. If it is
        // absent, lastPassIndex keeps its old value.
        if (this.period == 0 || this.period >= 4) {
            this.currentPlayer = hasFlag(4) ? homeStarter : awayStarter;
            Team team = hasFlag(4) ? this.homeTeam : this.awayTeam;
            int i = 0;
            while (true) {
                if (i < 5) {
                    if (this.currentPlayer != team.getPlayer(i)) {
                        i++;
                    } else {
                        this.lastPassIndex = i;
                        break;
                    }
                } else {
                    break;
                }
            }
            System.out.println("GW:: BeginJumpBall 1");
            this.ball.beginJumpBall(false);
            this.ball.setPassLimits(false, false, null, null);
            setActionBit(7, true);
            setActionBit(8, false);
            this.tipOffTime = this.gameTime;
        } else {
            // Otherwise an inbound goes to the home starter if present, else the away one.
            // period 1 and 3 take the ball side from bit 6, while 2 uses the opposite side.
            reassignSelection(homeStarter, awayStarter, hasFlag(4) ? homeStarter != null : awayStarter != null);
            this.ball.beginInbound(homeStarter != null ? homeStarter : awayStarter);
            boolean positiveX = false;
            if (this.period == 1) {
                if (hasFlag(6)) {
                    positiveX = true;
                }
            } else if (this.period == 2) {
                if (hasFlag(6)) {
                    positiveX = false;
                } else {
                    positiveX = true;
                }
            } else if (hasFlag(6)) {
                positiveX = true;
            }
            this.ball.setPositionCoords(positiveX ? 971610 : -971610, 65536, 131072);
        }
        setPauseState(-1);
        setPauseState(-1);
        // Label text: values below 4 use string 37+period, 4 uses string 43 alone, and above
        // 4 a number is prefixed. Example: 6 gives "3" followed by string 43.
        if (this.period < 4) {
            this.playText = BaseCanvas.getString(37 + this.period);
        } else if (this.period > 4) {
            this.playText = new StringBuffer().append(this.period - 4 + 1).append(BaseCanvas.getString(43)).toString();
        } else {
            this.playText = BaseCanvas.getString(43);
        }
        updateTimerDisplay(this.gameClock, this.shotClock, false);
        // Values 0 to 3 map to pause states 2 to 5, and every later value shares state 6.
        if (this.period < 4) {
            setPauseState(2 + this.period);
        } else {
            setPauseState(6);
        }
        ((VectorBuffer) this.owner).attach(this);
    }

    /*
     * Runs the match screen's view and control layer for the controlled player. Held direction keys
     * become movement, or, while flag 11 or 12 is set, a directional pass or a switch of the
     * controlled player. Pitch positions are projected into screen pixels through a perspective map,
     * and per-player icons, name labels and off-screen arrows are chosen from fixed-point scores. The
     * clock is split into cached digits, and the header bars are drawn from team names and the players
     * near the ball. The methods share currentPlayer, lastPassIndex, passTargetIndex, the per-direction
     * candidateIndex and candidateScore arrays, gameTime and one static scratch rectangle.
     */

    /**
     * The messagePanel x positions 118 and 61 match the right edges of the home and away names
     * drawn by drawScoreBar. Event type 5 plays sound 3 only while flag 19 is 0; other events
     * choose between sounds 5 and 7 on a roughly even random split. Type 0 skips announce.
     */
    private void awardPoints(Ball ball, Racer player, int points, int eventType, int tick) {
        this.messagePanel.setVisible(true);
        this.messagePanel.setAnimation(0, tick);
        if (player.side) {
            this.homeTeam.addScore(player, points, tick);
            this.messagePanel.setPosition(118, 6);
        } else {
            this.awayTeam.addScore(player, points, tick);
            this.messagePanel.setPosition(61, 6);
        }
        if (eventType == 5) {
            if (this.gameCanvas.getOption(19) == 0) {
                this.playSound(3);
            }
        } else if (this.owner.nextRandomBelow(100) <= 50) {
            this.playSound(5);
        } else {
            this.playSound(7);
        }
        // The panel is expected to clear 2.5 seconds after the event tick.
        this.nextTimeout = tick + 2500;
        if (eventType != 0) {
            this.announce(eventType, tick);
        }
    }

    /**
     * Moves the selection off `from` and `to` by stepping lastPassIndex backwards through the five
     * team indices. With requireHuman, it keeps stepping until the current player is the team's
     * slot-0 player. When that player is itself `from` or `to`, a diagnostic is printed and the
     * requirement is dropped.
     */
    private void reassignSelection(Racer from, Racer to, boolean requireHuman) {
        // Flag 4 chooses which team is treated as the controlled one.
        Team team = this.hasFlag(4) ? this.homeTeam : this.awayTeam;
        if (requireHuman && (to == team.getPlayerByPosition(0) || from == team.getPlayerByPosition(0))) {
            System.out.println("VASSERT_MSG failed ::false | GameWindow.ensureNotHuman: no home pg");
            requireHuman = false;
        }
        // Each pass moves back one index. passTargetIndex is pushed back too when the step lands on it,
        // so the two never point at the same index.
        while (true) {
            if (this.currentPlayer == from || this.currentPlayer == to) {
                if (--this.lastPassIndex < 0) {
                    this.lastPassIndex = 4;
                }
                this.currentPlayer = team.getPlayer(this.lastPassIndex);
            }
            if (!requireHuman) return;
            if (this.currentPlayer == team.getPlayerByPosition(0)) return;
            if (--this.lastPassIndex < 0) {
                this.lastPassIndex = 4;
            }
            this.currentPlayer = team.getPlayer(this.lastPassIndex);
            if (this.passTargetIndex == this.lastPassIndex) {
                if (--this.passTargetIndex < 0) {
                    this.passTargetIndex += 5;
                }
            }
        }
    }

    /**
     * Ignored entirely while flag 7 is set. A press with a nonzero mask marks the player as active
     * (manualControl), and nothing but releases is recorded until that happens.
     */
    private void handleMoveInput(int dirMask, boolean pressed) {
        if (this.hasFlag(7)) {
            return;
        }
        // Bit 0x1000 of the player's flags decides the last argument to setMoveTarget.
        boolean noSpecial = (this.currentPlayer.flags & 0x1000) == 0;
        if (dirMask != 0 && pressed) {
            this.currentPlayer.manualControl = true;
        }
        if (!this.currentPlayer.manualControl) {
            if (dirMask != 0 && !pressed) {
                this.inputBits &= ~dirMask;
            }
            return;
        }
        if (pressed) {
            this.inputBits |= dirMask;
        } else {
            this.inputBits &= ~dirMask;
        }
        // After more than 500 ms since the stored stamp, sends event 1 to the ball handler or
        // event 8 to anyone else. Clearing the stamp makes this fire once.
        if (this.confirmPressTime > 0 && this.gameTime - this.confirmPressTime > 500) {
            if (this.ball.handler == this.currentPlayer) {
                this.currentPlayer.applyFlags(1, this.gameTime, true);
            } else {
                this.currentPlayer.applyFlags(8, this.gameTime, true);
            }
            this.confirmPressTime = 0;
        }
        // While flag 11 or 12 is set, a press picks a direction slot instead of moving; the
        // movement branch below is skipped for that press.
        if (pressed && (this.hasFlag(11) || this.hasFlag(12))) {
            Racer target = null;
            Team team = this.currentPlayer.side ? this.homeTeam : this.awayTeam;
            int slot = -1;
            // Bit 4 is tested first, so a mask with several bits resolves in the order 4, 2, 8, 1.
            // For example, mask 6 picks slot 0.
            if ((dirMask & 4) != 0) {
                slot = 0;
            } else if ((dirMask & 2) != 0) {
                slot = 1;
            } else if ((dirMask & 8) != 0) {
                slot = 2;
            } else if ((dirMask & 1) != 0) {
                slot = 3;
            }
            if (slot != -1) {
                target = team.getPlayer(this.candidateIndex[slot]);
                for (int j = 0; j < 4; ++j) {
                    if (j == slot) continue;
                    this.candidateIndex[j] = -1;
                }
            }
            if (target != null) {
                // Flag 12 switches control to the target. Otherwise, with a ball handler present,
                // the handler passes to the target. With no target, or no handler, the press does
                // nothing further.
                if (this.hasFlag(12)) {
                    this.currentPlayer = target;
                    this.lastPassIndex = this.currentPlayer.slot;
                    this.endBulletTimeDefense(this.gameTime);
                    this.selectionDisplayTimer = 750;
                    return;
                }
                if (this.ball.handler != null) {
                    this.setPassRestricted(true);
                    this.ball.handler.passTarget = target;
                    this.ball.handler.applyFlags(4, this.gameTime, true);
                    this.endBulletTimePass(this.gameTime);
                    this.selectionDisplayTimer = 3000;
                    return;
                }
            }
        } else if (this.inputBits != 0) {
            int dx = 0;
            int dz = 0;
            // Each group of bits gives one axis a unit step of 65536: 0x51 and 0xA2 are left and
            // right, 0x34 and 0xC8 are minus and plus z. Bit 0x10 is in both 0x51 and 0x34, so it
            // gives a diagonal step of (-1, -1).
            if ((this.inputBits & 0x51) != 0) {
                dx = -65536;
            } else if ((this.inputBits & 0xA2) != 0) {
                dx = 65536;
            }
            if ((this.inputBits & 0x34) != 0) {
                dz = -65536;
            } else if ((this.inputBits & 0xC8) != 0) {
                dz = 65536;
            }
            // The target is one unit from the player's current x and z in the held direction;
            // event 32 carries whether any direction is held.
            this.currentPlayer.setMoveTarget(this.currentPlayer.position.x + dx, this.currentPlayer.position.z + dz, noSpecial);
            this.currentPlayer.applyFlags(32, this.gameTime, true);
        } else {
            this.currentPlayer.applyFlags(32, this.gameTime, false);
        }
    }

    /**
     * Picks one of three six-icon rows. Row 1 is for players with verticalAlign of 90 or more, and
     * row 2 overrides it for teammates other than the current player. The offset 3 means "not
     * decided yet"; players on the other side keep it.
     */
    private void pickUnitIcon(Racer player, Indicator slot) {
        int iconOffset = 3;
        int rowGroup = 0;
        if (player.info.verticalAlign >= 90) {
            rowGroup = 1;
        }
        if (player.side == this.currentPlayer.side) {
            if (player == this.currentPlayer) {
                if (this.hasFlag(7)) {
                    iconOffset = 2;
                } else if (this.ball.handler == player) {
                    // For the ball handler, a fixed-point score maps to offsets in bands: 0 or
                    // below gives 2, up to 0.2 gives 5, up to 0.5 gives 1, up to 0.8 gives 4, and
                    // above that 0. For example, a score of 20000 gives offset 1, so row 1 shows
                    // icon 6 + 1 = 7.
                    int score;
                    if (this.meterActive && ((VectorBuffer) this.owner).getOption(22) != 0) {
                        // With auto targeting and flag 22, the score is either the cached aim
                        // distance while a slot is locked, or one minus the pressure score.
                        score = this.meterTime == -1 ? 65536 - player.computeShotChance(null, false) : this.meterStopScore;
                    } else {
                        score = 65536 - BaseCanvas.fixedMul(81920, player.getRangeChance());
                    }
                    if (score <= 0) {
                        iconOffset = 2;
                    } else if (score <= 13107) {
                        iconOffset = 5;
                    } else if (score <= 32768) {
                        iconOffset = 1;
                    } else if (score <= 52429) {
                        iconOffset = 4;
                    } else {
                        iconOffset = 0;
                    }
                } else if (this.currentPlayer.side == (this.possession == -1)) {
                    iconOffset = 2;
                }
            } else {
                rowGroup = 2;
            }
            // Undecided teammates are scored by distance to the current player, and the current
            // player by pressure: 0.6 and above gives 2, 0.3 and above gives 1, and below that 0.
            if (iconOffset == 3) {
                int score;
                if (player != this.currentPlayer) {
                    this.matchupVec.assignDifference(player.position, this.currentPlayer.position);
                    score = this.computeUnitScore(player, this.matchupVec.fixedLength());
                } else {
                    score = player.computeShotChance(null, true);
                }
                if (score >= 39321) {
                    iconOffset = 2;
                } else {
                    iconOffset = score >= 19660 ? 1 : 0;
                }
            }
        }
        int iconIndex = rowOffsets[rowGroup] + iconOffset;
        slot.image = this.iconImages[iconIndex];
    }

    // Splits the clock values into the digits shown on screen.
    private void updateTimerDisplay(int gameClockMs, int shotClockMs, boolean flag) {
        // The shot clock rounds up to whole seconds, while the game clock adds 99 ms first. For example,
        // 61950 ms becomes 62049, which is 62 s, shown as 1 minute and 2 seconds.
        int shotSec = (shotClockMs + 999) / 1000;
        gameClockMs += 99;
        int clockSec = gameClockMs / 1000;
        // The shot clock digits are shown only while below the game clock; otherwise 255 marks them as
        // cleared.
        if (shotSec < clockSec) {
            if (shotSec != this.shotClockSeconds) {
                this.shotClockTens = shotSec / 10;
                this.shotClockOnes = shotSec % 10;
                this.shotClockSeconds = shotSec;
            }
        } else {
            this.shotClockSeconds = 255;
        }
        int minutes = clockSec / 60;
        int seconds = clockSec % 60;
        // Under one minute this runs on every call, because the tenths digit changes within a
        // second. For example, 4500 ms becomes 4599, giving 4 s and a tenths digit of 5.
        if (seconds != this.clockSeconds || minutes != this.clockMinutes || minutes == 0) {
            if (minutes == 0) {
                if (seconds != this.clockSeconds) {
                    this.secondTens = seconds / 10;
                    this.secondOnes = seconds % 10;
                }
                this.clockTenths = (gameClockMs % 1000) / 100;
                if (gameClockMs > 0 && gameClockMs < 1000 && this.clockTenths < 0) {
                    this.clockTenths = 0;
                }
            } else {
                this.minuteTens = minutes / 10;
                this.minuteOnes = minutes % 10;
                this.secondTens = seconds / 10;
                this.secondOnes = seconds % 10;
            }
            this.clockMinutes = minutes;
            this.clockSeconds = seconds;
        }
    }

    /**
     * Sums two halves: a distance falloff from 0.5 at distance 0 to 0 at 1877685 and beyond, and a
     * rating term of (5 - rating) × 0.2 / 2. The sum is scaled by the current player's offsetX /
     * 100. For example, distance 0, rating 5 and offsetX 100 give 0.5 (32768).
     */
    private int computeUnitScore(Racer player, int dist) {
        Team team = player.side ? this.homeTeam : this.awayTeam;
        int half = Math.max(0, BaseCanvas.fixedDiv(1877685 - dist, 1877685)) >> 1;
        int result = BaseCanvas.fixedMul(
                half + (BaseCanvas.fixedMul(5 - team.positionOf(player.slot) << 16, 13107) >> 1),
                BaseCanvas.fixedDiv(currentPlayer.info.offsetX, 100));
        // Beyond a distance of 10.0 (655360) the score is cut to three quarters.
        if (dist > 655360) {
            result = BaseCanvas.fixedMul(result, 49152);
        }
        return result;
    }

    /**
     * Draws a label above a target player, clamped inside boardRect, with a frame whose row (0, 4
     * or 8 plus index) comes from candidateScore: above 0.6, above 0.3, or lower.
     */
    private void drawUnitLabel(Canvas2 canvas, Racer player, int index, Vec3 pos) {
        short screenX = BaseCanvas.fixedToShort(pos.x);
        int screenY = BaseCanvas.fixedToShort(pos.y);
        int relX = screenX - this.boardRect.x;
        int relY = screenY - this.boardRect.y;
        int lineHeight = this.smallFont.lineHeight;
        // Expected to run only during flag 11 or 12 or the post-action countdown; otherwise it
        // prints a diagnostic and draws anyway.
        if (!this.hasFlag(11) && !this.hasFlag(12) && this.selectionDisplayTimer <= 0) {
            System.out.println("VASSERT failed ::gameStateFlagGet(kGameStateFlags_bBulletTimePass) == true || gameStateFlagGet(kGameStateFlags_bBulletTimeDefense) == true || m_iBulletTimeSelectionDisplayTimer > 0");
        }
        String label;
        // Flag 16 picks the text: 2 gives initial and last name, 1 gives the jersey number, and
        // anything else gives localized string 80 + slot.
        switch (((VectorBuffer) this.owner).getOption(16)) {
            case 2: {
                label = String.valueOf(player.info.firstName.charAt(0)) + "." + player.info.lastName;
                break;
            }
            case 1: {
                label = "" + player.info.jerseyNumber;
                break;
            }
            default: {
                label = BaseCanvas.getString(80 + player.slot);
            }
        }
        int score;
        int frameSlot;
        if ((score = this.candidateScore[index]) > 39321) {
            frameSlot = 0 + index;
        } else if (score > 19660) {
            frameSlot = 4 + index;
        } else {
            frameSlot = 8 + index;
        }
        int frameHeight = this.logPanel.getFrameHeight(frameSlot);
        int frameWidth = this.logPanel.getFrameWidth(frameSlot);
        int textWidth = this.smallFont.measureText(label);
        int textOffset = frameWidth - textWidth >> 1;
        int frameX;
        // The frame is centered on the player, but pinned to the left board edge or pulled back
        // from the right edge when it would cross them; the text offset is then clamped the same
        // way.
        if (relX < 0 || relX - (frameWidth >> 1) < 0) {
            frameX = this.boardRect.x;
        } else if (relX + frameWidth >= this.boardRect.width) {
            frameX = this.boardRect.width - frameWidth + this.boardRect.x;
        } else {
            frameX = screenX - (this.logPanel.getFrameWidth(frameSlot) >> 1);
        }
        if (frameX + textOffset < this.boardRect.x) {
            textOffset = this.boardRect.x - frameX;
        } else if (frameX + textOffset + textWidth > this.boardRect.x + this.boardRect.width) {
            textOffset -= frameX + textOffset + textWidth - this.boardRect.x - this.boardRect.width;
        }
        // Keeps a line of text room above the frame and keeps the frame above the bottom edge.
        if (relY - lineHeight < 0) {
            screenY = this.boardRect.y + lineHeight;
        } else if (relY + frameHeight >= this.boardRect.height) {
            screenY = this.boardRect.height - frameHeight + this.boardRect.y;
        }
        if (this.selectionDisplayTimer <= 0) {
            int iconX = frameWidth - this.cursorImage.getWidth() >> 1;
            int iconY = frameHeight - this.cursorImage.getHeight() >> 1;
            canvas.drawImage(this.cursorImage, frameX + iconX, screenY + iconY);
            this.logPanel.paintFrame(canvas, frameX, screenY, frameSlot);
        }
        // Blinks the label of the selected slot
        if (player.slot == this.passTargetIndex && (this.hasFlag(11) || this.hasFlag(12)) && (this.gameTime - this.bulletTimeStart & 0x40) != 0) {
            return;
        }
        int textX = frameX + textOffset;
        int textY = screenY - lineHeight;
        // The same text drawn one pixel up-left and one down-right in smallFontHighlight gives an
        // outline behind the smallFont text.
        this.smallFontHighlight.drawText(canvas, label, textX - 1, textY - 1);
        this.smallFontHighlight.drawText(canvas, label, textX + 1, textY + 1);
        this.smallFont.drawText(canvas, label, textX, textY);
    }

    /**
     * Draws an edge arrow toward a player. The dominant axis of the position relative to the board
     * center picks the frame: 9 right, 11 left, 10 down, 8 up.
     */
    private void drawCursorPointer(Canvas2 canvas, Racer player, Vec3 pos) {
        int pressure = player.computeShotChance(null, false);
        int cursorX = BaseCanvas.fixedToInt(pos.x);
        int cursorY = BaseCanvas.fixedToInt(pos.y);
        int dxNorm = BaseCanvas.intToFixed(cursorX - this.boardRect.x - (this.boardRect.width >> 1)) / (this.boardRect.width >> 1);
        int dyNorm = BaseCanvas.intToFixed(cursorY - this.boardRect.y - (this.boardRect.height >> 1)) / (this.boardRect.height >> 1);
        // Toggles between 0 and 1 every 8 ms of gameTime, making the arrow jitter by one pixel.
        int wobble = this.gameTime >> 3 & 1;
        int pointerFrame;
        if (Math.abs(dxNorm) > Math.abs(dyNorm)) {
            if (dxNorm > 0) {
                pointerFrame = 9;
                cursorX -= this.logPanel.getFrameWidth(9) - wobble;
            } else {
                pointerFrame = 11;
                cursorX += wobble;
            }
            if (cursorY > this.boardRect.y + this.boardRect.height - this.logPanel.getFrameHeight(pointerFrame)) {
                cursorY = this.boardRect.y + this.boardRect.height - this.logPanel.getFrameHeight(pointerFrame);
            }
        } else {
            if (dyNorm > 0) {
                pointerFrame = 10;
                cursorY -= this.logPanel.getFrameHeight(10) - wobble;
            } else {
                pointerFrame = 8;
                cursorY += wobble;
            }
            if (cursorX > this.boardRect.x + this.boardRect.width - this.logPanel.getFrameWidth(pointerFrame)) {
                cursorX = this.boardRect.x + this.boardRect.width - this.logPanel.getFrameWidth(pointerFrame);
            }
        }
        // Pressure above 0.6 moves the frame up two rows of four, and above 0.3 one row. For
        // example, a right arrow with pressure 45000 uses frame 1.
        if (pressure > 39321) {
            pointerFrame -= 8;
        } else if (pressure > 19660) {
            pointerFrame -= 4;
        }
        this.logPanel.paintFrame(canvas, cursorX, cursorY, pointerFrame);
    }

    /**
     * The extra pixel in the returned advance leaves a gap when sprites are drawn side by side.
     */
    private int drawSpriteAndAdvance(Canvas2 canvas, Shape sprite, int frame, int x, int y) {
        sprite.paintFrame(canvas, x, y, frame);
        return sprite.getFrameWidth(frame) + 1;
    }

    // Returns false when the point falls outside the visible board.
    public final boolean projectToScreen(Vec3 pos, Vec3 out) {
        // The point is inside only if it falls in the half-open board rectangle; the result is
        // written in 16.16 form.
        this.mapPointToRect(pos, scratchRect);
        int screenX = scratchRect.x + this.cameraOffsetX;
        int screenY = scratchRect.y + this.cameraOffsetY;
        if (screenX >= this.boardRect.x && screenY >= this.boardRect.y && screenX < this.boardRect.x + this.boardRect.width && screenY < this.boardRect.y + this.boardRect.height) {
            out.x = screenX << 16;
            out.y = screenY << 16;
            return true;
        }
        return false;
    }

    /**
     * Unlike projectToScreen, this always succeeds and lets the right and bottom edges (x + width,
     * y + height) through.
     */
    public final boolean clampToScreen(Vec3 pos, Vec3 out) {
        this.mapPointToRect(pos, scratchRect);
        int screenX = scratchRect.x + this.cameraOffsetX;
        int screenY = scratchRect.y + this.cameraOffsetY;
        int clampedX = BaseCanvas.clamp(screenX, this.boardRect.x, this.boardRect.x + this.boardRect.width);
        int clampedY = BaseCanvas.clamp(screenY, this.boardRect.y, this.boardRect.y + this.boardRect.height);
        out.x = clampedX << 16;
        out.y = clampedY << 16;
        return true;
    }

    // Perspective projection of a pitch position into pixel coordinates.
    public final void mapPointToRect(Vec3 pos, Rect out) {
        // zScale grows linearly with depth and blends the horizontal factor between 13697024 at
        // zScale 0 (z = -499384) and 15204352 at zScale 1.0, so x spreads wider with depth. The
        // vertical factor is constant, and height lifts the point by y × 946061.
        int zScale = BaseCanvas.fixedMul(pos.z + 499384, 4300);
        int blended = BaseCanvas.fixedMul(13697024, 65536 - zScale) + BaseCanvas.fixedMul(15204352, zScale);
        int mappedX = BaseCanvas.fixedMul(blended, 4574);
        int mappedY = BaseCanvas.fixedMul(7536640, 4300);
        out.x = 263 + BaseCanvas.fixedToInt(BaseCanvas.fixedMul(pos.x, mappedX));
        out.y = 65 + BaseCanvas.fixedToInt(BaseCanvas.fixedMul(pos.z, mappedY));
        out.width = 4;
        out.height = 4;
        out.y -= BaseCanvas.fixedToInt(BaseCanvas.fixedMul(pos.y, 946061));
    }

    public final int getScale(Vec3 pos) {
        return this.computeScale(pos);
    }

    /**
     * Ignores the position, so every point gets the same scale: the fixed-point reciprocal of the
     * height factor used in mapPointToRect.
     */
    public final int computeScale(Vec3 pos) {
        return BaseCanvas.fixedDiv(65536, 946061);
    }

    /**
     * Draws the score strip. Team names are right-aligned to x 61 and 118, awayScoreText and homeScoreText
     * are centered on 74 and 131, and playText starts at 164, two pixels further left once
     * period exceeds 4.
     */
    private void drawScoreBar(Canvas2 canvas) {
        LineupSlot slot;
        int rowY = this.scoreBarImage.getHeight() - this.largeFont.lineHeight >> 1;
        canvas.drawImage(this.scoreBarImage, 0, 0);
        slot = this.lineupContext.lookup(this.awayTeam.teamId);
        int awayNameWidth = this.largeFont.measureText(slot.displayName);
        this.largeFont.drawText(canvas, slot.displayName, 61 - awayNameWidth, rowY);
        String awayScore = this.awayScoreText;
        int awayScoreWidth = this.largeFont.measureText(awayScore);
        this.largeFont.drawText(canvas, awayScore, 74 - (awayScoreWidth >> 1), rowY);
        slot = this.lineupContext.lookup(this.homeTeam.teamId);
        int homeNameWidth = this.largeFont.measureText(slot.displayName);
        this.largeFont.drawText(canvas, slot.displayName, 118 - homeNameWidth, rowY);
        String homeScore = this.homeScoreText;
        int homeScoreWidth = this.largeFont.measureText(homeScore);
        this.largeFont.drawText(canvas, homeScore, 131 - (homeScoreWidth >> 1), rowY);
        int infoX = 164;
        if (this.period > 4) {
            infoX -= 2;
        }
        this.largeFontAlt.drawText(canvas, this.playText, infoX, this.scoreBarImage.getHeight() - this.largeFontAlt.lineHeight >> 1);
    }

    /**
     * Draws a 15-pixel header and, only while a player is controlled and pauseState is -1, that
     * player's short name at x 5. Opposite it goes either a teammate holder's name with the logo
     * between them, or the opposing handler's name in smallFontAlt.
     */
    private void drawTitleBar(Canvas2 canvas) {
        this.headerRect.set(0, 0, this.getContentWidth(), 15);
        canvas.fillRect(this.headerRect, 0);
        canvas.drawLine(0, this.headerRect.y, this.headerRect.width, this.headerRect.y, -3224882);
        if (this.currentPlayer != null && this.pauseState == -1) {
            PlayerInfo info = this.currentPlayer.info;
            String otherName = null;
            BitmapFont otherFont = null;
            int showLogo = 0;
            int textY = 15 - this.smallFontInfo.lineHeight >> 1;
            int otherWidth = 0;
            String nameText = info.shortName;
            int nameWidth = this.smallFontInfo.measureText(nameText);
            Racer handler;
            if ((handler = this.ball.handler) != null) {
                if (handler.side == this.currentPlayer.side) {
                    Racer holder;
                    if ((holder = this.findPassTarget()) != null) {
                        otherName = holder.info.shortName;
                        otherWidth = this.smallFontInfo.measureText(otherName);
                        otherFont = this.smallFontInfo;
                        showLogo = 1;
                    }
                } else {
                    otherName = handler.info.shortName;
                    otherWidth = this.smallFontAlt.measureText(otherName);
                    otherFont = this.smallFontAlt;
                }
            }
            if (otherWidth > 0) {
                int available = this.getContentWidth() - 10;
                if (showLogo != 0) {
                    available -= this.logoImage.getWidth() + 2;
                }
                // Shares the free width between both names
                int nameLimit;
                int otherLimit;
                // The shorter name gets up to half the space, and the longer one gets the rest but
                // never less than half. For example, with 100 free pixels and widths 30 and 80,
                // the limits are 30 and 70.
                if (nameWidth < otherWidth) {
                    nameLimit = Math.min(available >> 1, nameWidth);
                    otherLimit = Math.min(otherWidth, Math.max(available >> 1, available - nameLimit));
                } else {
                    otherLimit = Math.min(available >> 1, otherWidth);
                    nameLimit = Math.min(nameWidth, Math.max(available >> 1, available - otherLimit));
                }
                nameText = truncateToWidth(nameText, nameLimit, this.smallFontInfo);
                String otherTrunc = truncateToWidth(otherName, otherLimit, otherFont);
                // The second name is right-aligned 5 pixels from the content edge, and the logo is
                // centered in the gap between the two names.
                int otherX = this.getContentWidth() - otherLimit - 5;
                otherFont.drawText(canvas, otherTrunc, otherX, textY);
                if (showLogo != 0) {
                    int logoX = 5 + nameLimit + (otherX - (5 + nameLimit) - this.logoImage.getWidth() >> 1);
                    canvas.drawImage(this.logoImage, logoX, 15 - this.logoImage.getHeight());
                }
            }
            this.smallFontInfo.drawText(canvas, nameText, 5, textY);
        }
    }

    /*
     * Runs the match screen: it paints the in-game overlay and turns key presses into menu moves or
     * player actions. drawHud reads shared state that the key handlers and other code change: the flag
     * bits read through hasFlag, gameTime, and the timers jumpBallTime, meterCaptionEnd and
     * foulDeadline. Gameplay keys go through onPlayKeyDown and onPlayKeyUp, which set key bits, record press
     * times and start passes, shots, steals and jump balls. When paused, onPausedKeyDown moves the
     * menu cursor and changes pauseState, and sets confirmPending on a confirm key. onPausedKeyUp then reads
     * confirmPending and carries out the selected item, so the two are meant to be called in that order.
     *
     * Paints in a fixed order so that later layers cover earlier ones: world markers, then the
     * overlay, the bottom scoreboard, the clipped header, the corner countdown box, and last the
     * timed captions.
     */
    private void drawHud(Canvas2 canvas) {
        Racer player;

        if ((player = findPassTarget()) != null 
                && (freeThrowsLeft == 0 || hasFlag(15)) && !hasFlag(11)&& !hasFlag(12) 
                && !projectToScreen(player.position, scratchPointB) && clampToScreen(player.position, scratchPointB)) {
            drawCursorPointer(canvas, player, scratchPointB);
        }
        
        // Candidate markers show while flag 11 or 12 is set, or while selectionDisplayTimer is positive with
        // bit 256 clear; selectionDisplayTimer 300 contains 256 (300 = 256 + 44), so it shows none.
        if (hasFlag(11) || hasFlag(12) || selectionDisplayTimer > 0 && (selectionDisplayTimer & 256) == 0) {
            Team team = (currentPlayer.side) ? homeTeam : awayTeam;
            
            for (int i = 0; i < 4; i++) {
                if (candidateIndex[i] != -1) {
                    player = team.getPlayer(candidateIndex[i]);
                    // The position is copied into matchupVec and only the copy's y is replaced, so
                    // the player's own position object stays unchanged.
                    matchupVec.copyFrom(player.position);
                    matchupVec.y = 212992;

                    // Either test passing draws the marker; when projectToScreen returns true the
                    // projection call is skipped.
                    if (projectToScreen(matchupVec, scratchPointB)) {
                        drawUnitLabel(canvas, player, i, scratchPointB);
                    } else if (clampToScreen(matchupVec, scratchPointB)) {
                        drawUnitLabel(canvas, player, i, scratchPointB);
                    }
                }
            }
        }

        if (currentPlayer != null && (freeThrowsLeft == 0 || hasFlag(15)) && !hasFlag(26)
                && !hasFlag(11) && !hasFlag(12) && !projectToScreen(currentPlayer.position, scratchPointB)) {
            if (clampToScreen(currentPlayer.position, scratchPointB)) {
                drawCursorPointer(canvas, currentPlayer, scratchPointB);
            } else {
                // off screen: pin the marker to the bottom centre of the board
                scratchPointB.set2D(BaseCanvas.intToFixed(boardRect.width) >> 1, BaseCanvas.intToFixed(boardRect.y + boardRect.height));
                drawCursorPointer(canvas, currentPlayer, scratchPointB);
            }
        }

        if (!hasFlag(26)) {
            drawMeter(canvas);
        }

        // translate is cumulative, so the shift down to the bottom 15-pixel strip must be undone
        // exactly before the header is drawn.
        canvas.translate(0, getHeight() - 15);
        drawTitleBar(canvas);
        canvas.translate(0, -getHeight() + 15);
        headerRect.set(0, 0, scoreBarImage.getWidth(), scoreBarImage.getHeight());
        // The clip is saved before clipTo and restored afterwards, even when clipTo fails and
        // nothing in the header is drawn.
        canvas.pushClipState();

        if (canvas.isVisible(headerRect)) {
            canvas.translate(hudOffsetX, 0);
            drawScoreBar(canvas);

            if (messagePanel.isVisible()) {
                messagePanel.paint(canvas);
            }

            // A value of 255 hides this group. drawSpriteAndAdvance returns the width it drew, so each glyph
            // starts at 195 plus the widths drawn before it. clockMinutes 0 draws four glyphs with glyph
            // 11 third; any other value draws five with glyph 10 in the middle.
            if (clockMinutes != 255) {
                Shape panel = clockDigits;
                
                if(clockMinutes == 0){
                    int width = drawSpriteAndAdvance(canvas, panel, secondTens, 195, 6);
                    width += drawSpriteAndAdvance(canvas, panel, secondOnes, 195 + width, 6);
                    width += drawSpriteAndAdvance(canvas, panel, 11, 195 + width, 6);
                    drawSpriteAndAdvance(canvas, panel, clockTenths, 195 + width, 6);
                } else{
                    int width = drawSpriteAndAdvance(canvas, panel, minuteTens, 195, 6);
                    width += drawSpriteAndAdvance(canvas, panel, minuteOnes, 195 + width, 6);
                    width += drawSpriteAndAdvance(canvas, panel, 10, 195 + width, 6);
                    width += drawSpriteAndAdvance(canvas, panel, secondTens, 195 + width, 6);
                    drawSpriteAndAdvance(canvas, panel, secondOnes, 195 + width, 6);
                }
            }            
            
            if (shotClockSeconds != 255) {
                Shape panel = shotClockDigits;

                // blink when little time is left
                if (shotClock <= 5000 && !hasFlag(26)
                        && (BaseCanvas.getElapsedTime() >> 9 & 1) != 0) {
                    panel = warningDigits;
                }

                int width = drawSpriteAndAdvance(canvas, panel, shotClockTens, 226, 6);
                drawSpriteAndAdvance(canvas, panel, shotClockOnes, 226 + width, 6);
            }
            
            canvas.translate(-hudOffsetX, 0);
        }

        int tx = 0, ty = 0, textWidth;

        canvas.popClip();

        if (freeThrowsLeft == 0 || hasFlag(15)) {
            Shape panel = shotClockDigits;

            // The box holds two glyphs, each padded by 5; a panel width of 8 gives (8 + 5) * 2 =
            // 26. It is placed 5 px from the board's right edge and 3 px from its bottom.
            int boxWidth = (panel.getSpriteWidth() + 5) << 1;
            int boxHeight = panel.getSpriteHeight() + 6;
            int boxX = boardRect.x + boardRect.width - boxWidth - 5;
            int boxY = boardRect.y + boardRect.height - boxHeight - 3;
            headerRect.set(boxX, boxY, boxWidth, boxHeight);

            int showBox = 0;

            // The shot clock digits take priority below 10000. Otherwise, with clockMinutes 0 and clockSeconds
            // below 10, the score digits are shown, and a positive clockTenths adds one with a
            // carry: tens 2 and ones 9 become 3 and 0.
            if (shotClockSeconds != 255 && shotClock < 10000) {
                showBox = 1;
                tx = shotClockTens;
                ty = shotClockOnes;
            } else if (clockMinutes == 0 && clockSeconds < 10) {
                showBox = 1;
                tx = secondTens;
                ty = secondOnes;
                if (clockTenths > 0 && ++ty >= 10) {
                    ty -= 10;
                    ++tx;
                }
            }

            if (showBox != 0) {
                canvas.fillRect(headerRect, 0);
                canvas.drawRectOutline(headerRect, -3224882);
                // Blinks only for the values 1 to 5, that is, tens digit 0 and ones digit between
                // 1 and 5.
                if (tx == 0 && ty < 6 && ty > 0 && !hasFlag(26) 
                        && (BaseCanvas.getElapsedTime() >> 9 & 1) != 0) {
                    panel = warningDigits;
                }
                int digitX = headerRect.x + 5;
                // Minus binds tighter than shift, so this computes (height - glyph height) / 2 to
                // centre the digits vertically.
                int digitY = headerRect.y + (headerRect.height - panel.getSpriteHeight() >> 1);
                // The inner call draws the tens digit first and returns its width, which places
                // the ones digit right after it.
                drawSpriteAndAdvance(canvas, panel, ty, digitX
                        + drawSpriteAndAdvance(canvas, panel, tx, digitX, digitY), digitY);
            }
        }

        // Until jumpBallTime passes, a caption chosen by offsetting string 71 by announcedEvent is
        // centred two line heights below the board top.
        if (gameTime < jumpBallTime) {
            String caption = BaseCanvas
                    .getString(71 + announcedEvent);
            tx = textFont.measureText(caption);
            tx = boardRect.x + (boardRect.width - tx >> 1);
            ty = boardRect.y + (largeFont.lineHeight << 1);
            textFont.drawText(canvas, caption, tx, ty);
        }

        if (gameTime < meterCaptionEnd && meterActive) {
            String caption;
            int captionId;
            // The value equals meterTarget when meterValue matches it and shrinks as the two drift
            // apart. It is then divided by meterTarget, and the first threshold it reaches,
            // checked from highest down, picks string 70, 69, 68 or 67.
            int ratio = meterTarget
                    - Math.abs(meterTarget - meterValue);
            ratio = BaseCanvas
                    .fixedDiv(ratio, meterTarget);

            if (ratio >= 58982) {
                captionId = 70;
            } else if (ratio >= 49152) {
                captionId = 69;
            } else if (ratio >= 22937) {
                captionId = 68;
            } else {
                captionId = 67;
            }

            BitmapFont font;
            // The font depends on meterStopScore: zero or less uses smallFontInfo, up to 32768 uses
            // smallFontDim, and anything above uses smallFontWarn.
            if (meterStopScore <= 0) {
                font = smallFontInfo;
            } else if (meterStopScore <= 32768) {
                font = smallFontDim;
            } else {
                font = smallFontWarn;
            }

            caption = BaseCanvas.getString(captionId);
            textWidth = font.measureText(caption);
            tx = boardRect.x + (boardRect.width - textWidth >> 1);
            ty = boardRect.y + (boardRect.height * 3 >> 2);
            // Four copies in smallFontHighlight, each offset by one pixel, are drawn under the final
            // copy and form an outline around it.
            smallFontHighlight.drawText(canvas, caption, tx - 1, ty);
            smallFontHighlight.drawText(canvas, caption, tx + 1, ty);
            smallFontHighlight.drawText(canvas, caption, tx, ty - 1);
            smallFontHighlight.drawText(canvas, caption, tx, ty + 1);
            font.drawText(canvas, caption, tx, ty);
        }

        // While foulDeadline is ahead, the arrow panel sits at the board's bottom right with both
        // lines centred in it. The badge above it is drawn only when foulCountText is non-empty.
        if (gameTime < foulDeadline) {
            BitmapFont font = smallFontHighlight;
            int fw = foulPanelImage.getWidth();
            int fh = foulPanelImage.getHeight();
            int fx = boardRect.x + boardRect.width - fw;
            int fy = boardRect.y + boardRect.height - 3 - fh;
            canvas.drawImage(foulPanelImage, fx, fy);
            textWidth = font.measureText(foulerName);
            font.drawText(canvas, foulerName, fx + (fw - textWidth >> 1), fy + 2);
            textWidth = font.measureText(foulText);
            font.drawText(canvas, foulText, fx + (fw - textWidth >> 1),
                    fy + 18);
            
            if (foulCountText.length() > 0) {
                int badgeWidth = cornerBadgeImage.getWidth();
                int badgeHeight = cornerBadgeImage.getHeight();
                int badgeX = boardRect.x + boardRect.width - badgeWidth;
                int badgeY = fy - badgeHeight;
                BitmapFont bigFont = smallFontDim;
                canvas.drawImage(cornerBadgeImage, badgeX, badgeY);
                textWidth = bigFont.measureText(foulCountText);
                bigFont.drawText(canvas, foulCountText, badgeX + (badgeWidth - textWidth >> 1), badgeY + 3);
            }
        }
    }

    /**
     * Loads both teams, each given the other team, and then fills four record fields according to
     * gameMode. Modes -1 and 0 look up each team's record through lineupContext by teamId. Modes 1
     * and 2 read entries 14 and 15 of the stored record arrays. Any other mode leaves the fields
     * unchanged. homeWins and homeLosses receive the home team's wins and losses.
     */
    private void loadTeams(int homeTeamId, int awayTeamId) throws IOException {
        System.out.println("Compositing textures...");
        System.out.println(new StringBuffer().append("Loading team assets...").append(awayTeamId).append(" vs. ").append(homeTeamId).toString());
        homeTeam.loadTeam(homeTeamId, true, awayTeam);
        awayTeam.loadTeam(awayTeamId, false, homeTeam);

        switch (((VectorBuffer) owner).gameMode) {
        case -1:
        case 0:
            LineupSlot record = lineupContext.lookup(awayTeam.teamId);
            awayWins = record.wins;
            awayLosses = record.losses;
            record = lineupContext.lookup(homeTeam.teamId);
            homeWins = record.wins;
            homeLosses = record.losses;
            return;
        case 1:
        case 2:
            awayWins = lineupContext.awayRecord[14];
            awayLosses = lineupContext.awayRecord[15];
            homeWins = lineupContext.homeRecord[14];
            homeLosses = lineupContext.homeRecord[15];
            break;
        default:
            break;
        }
    }
    
    /**
     * Every branch returns false. Keys only change the menu cursor, confirmPending or pauseState;
     * onPausedKeyUp acts on the confirmed item afterwards.
     */
    private boolean onPausedKeyDown(int key, int action) throws IOException {
        confirmPending = false;

        switch (pauseState) {
        case 0:
        case 1:
        case 11:
            if (BaseCanvas.getElapsedTime() - pauseStartTime < 300) {
                return false;
            }

            // 131072 moves the cursor up one row and 262144 moves it down one row.
            switch (action) {
            case 131072:
            case 262144:
                int steps = action == 131072 ? -1 : 1;
                // The old row is invalidated before the cursor moves and the new row after it, so
                // both rows repaint.
                headerRect.set(listRect.x, menuY, listRect.width, 16);
                invalidateClip(headerRect);
                menuSelection += steps;
                // The cursor wraps around: with 7 items, -1 becomes 6 and 7 becomes 0.
                if (menuSelection < 0) {
                    menuSelection = menuItemCount - 1;
                } else if (menuSelection >= menuItemCount) {
                    menuSelection = 0;
                }

                // item 1 is skipped when it is not available
                if (pauseState == 0 || pauseState == 1) {
                    if (menuSelection == 1) {
                        // Item 1 stays selectable only when flag 28 is clear, the ball is held by
                        // the side that flag 4 names, and that side has timeouts left. A skip
                        // steps from 1 to 0 or 2, which needs no second wrap.
                        if (!hasFlag(28) 
                                && ball.handler != null 
                                && ball.handler.side == hasFlag(4)) {
                            if ((hasFlag(4) ? homeTeam
                                                : awayTeam).timeouts == 0) {
                                menuSelection += steps;
                            }
                        } else {
                            menuSelection += steps;
                        }
                    }
                } else if (pauseState == 11) {
                    if (menuSelection == 1) {
                        // In state 11, item 1 is skipped in every game mode above 0.
                        if (((VectorBuffer) owner).gameMode > 0) {
                            menuSelection += steps;
                        }
                    }
                }

                // Rows are 16 px apart, starting 26 px below the list top; selection 2 puts the
                // row at listRect.y + 58.
                menuY = listRect.y + 10 + 16
                        * (menuSelection + 1);
                headerRect.set(listRect.x,
                        menuY, listRect.width, 16);
                invalidateClip(headerRect);
                return false;

            case 524288:
            case 134217728:
                // Confirm keys only mark the choice and repaint the row; onPausedKeyUp performs
                // it.
                confirmPending = true;
                headerRect.set(listRect.x, menuY, listRect.width, 16);
                invalidateClip(headerRect);
                return false;

            case 268435456:
                // In state 11 this key moves the cursor to item 2 and confirms it. In other states
                // it leaves the menu through flag 9 (state 14), flag 28 (state 13), returnPauseState when
                // in state 1, or -1.
                if (pauseState == 11) {
                    confirmPending = true;
                    if (menuSelection != 2) {
                        headerRect.set(listRect.x, menuY,
                                listRect.width, 16);
                        invalidateClip(headerRect);
                        menuSelection = 2;
                    }
                    headerRect.set(listRect.x, menuY, listRect.width,
                            16);
                    invalidateClip(headerRect);
                    return false;
                } else if (hasFlag(9)) {
                    setPauseState(14);
                    return false;
                } else if (hasFlag(28)) {
                    setPauseState(13);
                    return false;
                } else if (pauseState == 11) {
                    setPauseState(1);
                    return false;
                } else if (pauseState == 1) {
                    setPauseState(returnPauseState);
                    return false;
                } else {
                    setPauseState(-1);
                    return false;
                }

            default:
                return false;
            }

        case 2:
        case 3:
        case 5:
        case 6:
        case 10:
        case 12:
        case 13:
            if (BaseCanvas.getElapsedTime() - pauseStartTime < 300) {
                return false;
            }

            // In these states a confirm key closes the pause menu and 268435456 returns to state
            // 1.
            switch (action) {
            case 524288:
            case 134217728:
                setPauseState(-1);
                return false;

            case 268435456:
                setPauseState(1);
                return false;

            default:
                return false;
            }

        // Confirm moves on to a follow-up state: 4 goes to 10, 7 to 9 and 9 to 11. 268435456
        // always goes back to state 1.
        case 4:
            if (BaseCanvas.getElapsedTime() - pauseStartTime < 300) {
                return false;
            }

            switch (action) {
            case 524288:
            case 134217728:
                setPauseState(10);
                return false;

            case 268435456:
                setPauseState(1);
                return false;

            default:
                return false;
            }

        case 7:
            if (BaseCanvas.getElapsedTime() - pauseStartTime < 300) {
                return false;
            }

            switch (action) {
            case 524288:
            case 134217728:
                setPauseState(9);
                return false;

            case 268435456:
                setPauseState(1);
                return false;

            default:
                return false;
            }

        case 9:
            if (BaseCanvas.getElapsedTime() - pauseStartTime < 300) {
                return false;
            }

            switch (action) {
            case 524288:
            case 134217728:
                setPauseState(11);
                return false;

            case 268435456:
                setPauseState(1);
                return false;

            default:
                return false;
            }

        // Unlike the other states, state 14 has no 300 ms guard. Confirm counts only when the key
        // is not 4096 and the holder is on currentPlayer's side. With flag 14 set, it copies aimY
        // into aimX, draws a new random aimY and randomises flag 13; otherwise the holder performs
        // action 512 and the menu closes.
        case 14:
            switch (action) {
            case 524288:
            case 134217728:
                Racer holder;
                if (key != 4096 && (holder = ball.handler).side == currentPlayer.side) {
                    if (hasFlag(14)) {
                        aimX = aimY;
                        setActionBit(14, false);
                        aimY = owner.nextRandomBelow(65536);
                        setActionBit(13, owner.nextRandomBelow(2) == 1);
                    } else {
                        holder.applyFlags(512, gameTime, true);
                        setPauseState(-1);
                    }
                }
                return false;

            case 268435456:
                setPauseState(0);
                return false;

            default:
                return false;
            }

        case 15:
            // These checks only print a message and do not stop execution.
            if (tutorialWindow == null) {
                System.out.println("VASSERT failed ::m_pTutorialWindow != null");
            }

            PagedTextView textView;
            if ((textView = (PagedTextView) tutorialWindow.findChild(-1964401314)) == null) {
                System.out.println("VASSERT failed ::pTextControl != null");
            }

            // Up and down page through the tutorial text; any confirm or back key closes it.
            switch (action) {
            case 131072:
                textView.scrollUp();
                tutorialWindow.repaintAll();
                return false;

            case 262144:
                textView.scrollDown();
                tutorialWindow.repaintAll();
                return false;

            case 524288:
            case 134217728:
            case 268435456:
                setPauseState(-1);
                return false;

            default:
                return false;
            }

        default:
            System.out.println("VASSERT_MSG failed ::false | GameWindow.onKeyPressed_Paused: unknown pause state");
            return false;
        }
    }
    /**
     * Hands the given screen id to the controller with both flags false.
     */
    private void openMenu(int screenId) throws IOException {
        ((VectorBuffer) owner).switchScreen(screenId, false, false);
    }
    /**
     * Carries out the item confirmed in onPausedKeyDown. It returns true when another screen or
     * dialog opens, and false when play or the pause menu continues.
     */
    private boolean onPausedKeyUp(int key, int action) throws IOException {
        if (confirmPending && (pauseState == 0 || pauseState == 1)) {
            confirmPending = false;

            switch (menuSelection) {
            case 0:
                if (hasFlag(9)) {
                    setPauseState(14);
                } else if (hasFlag(28)) {
                    setPauseState(13);
                } else if (pauseState == 1) {
                    setPauseState(returnPauseState);
                } else {
                    setPauseState(-1);
                }
                break;

            case 1:
                resetPlay(hasFlag(4), gameTime);
                // Sends an up-key press once the timeout is requested, moving the cursor off item
                // 1, as long as the 300 ms guard has passed.
                onPausedKeyDown(131072, 131072);
                break;

            case 2:
                openMenu(35);
                return true;

            case 3:
                openMenu(27);
                return true;

            case 4:
                openMenu(9);
                return true;

            case 5:
                openMenu(13);
                return true;

            case 6:
                ((VectorBuffer) owner).showDialog(this, 138, 139, 1);
                return true;
            }

        } else if (confirmPending && pauseState == 11) {
            confirmPending = false;

            switch (menuSelection) {
            case 0:
                openMenu(27);
                return true;

            case 1:
                if (((VectorBuffer) owner).gameMode <= 0) {
                    // Restarting the period is allowed only in game modes 0 and below.
                    resetMatch(BaseCanvas.getElapsedTime());
                    setPauseState(-1);
                }
                break;

            case 2:
                setPauseState(-1);
                leavingMatch = true;
                lineupContext.apply(lineupContext.select(((VectorBuffer) owner).gameMode));
                break;
            }
        }

        return false;
    }
    /**
     * Key 4096 is handled first and returns before action is examined. Direction actions set the
     * key bits 1 to 128, which onPlayKeyUp clears. Confirm starts a jump ball, a shot, a pass or a
     * switch, depending on who holds the ball.
     */
    private boolean onPlayKeyDown(int key, int action) throws IOException {
        switch (key) {
        case 4096:
            if (!hasFlag(7)) {
                currentPlayer.manualControl = true;

                // automatic control and our team does not have the ball
                if (possession == 0 && !ball.canPassTo(currentPlayer.side)) {
                    beginBulletTimeDefense(gameTime);
                // manual control and the player is not on the controlled side
                } else if (currentPlayer.side != (possession == 1) 
                        && possession != 0) {
                    beginBulletTimeDefense(gameTime);
                } else {
                    passOrSwitch(-1);
                }
            }
            return true;
        }

        switch (action) {
        case 32768:
            handleMoveInput(1, true);
            break;
        case 65536:
            handleMoveInput(2, true);
            break;
        case 131072:
            handleMoveInput(4, true);
            break;
        case 262144:
            handleMoveInput(8, true);
            break;

        case 1048576:
            handleMoveInput(16, true);
            break;
        case 2097152:
            handleMoveInput(32, true);
            break;
        case 4194304:
            handleMoveInput(64, true);
            break;
        case 8388608:
            handleMoveInput(128, true);
            break;

        case 524288:
        case 134217728:
            if (hasFlag(7)) {
                // jumpBallTime -1 means no jump ball is pending, so confirm does nothing while
                // flag 7 is set.
                if (jumpBallTime != -1) {
                    System.out.println("GW:: doJumpBall 2");
                    doJumpBall(true);
                }
            } else {
                if (ball.handler == currentPlayer) {
                    if (ball.handler.pickAction(gameTime) == 7) {
                        ball.handler.applyFlags(1, gameTime, true);
                    } else if (hasFlag(11)) {
                        endBulletTimePass(gameTime);
                        passToTarget();
                    } else {
                        currentPlayer.manualControl = true;
                        // Stores the press time; onPlayKeyUp uses it to tell a tap from a hold.
                        confirmPressTime = gameTime;
                    }
                } else if (ball.handler == null 
                        || ball.handler.side != currentPlayer.side 
                        || ball.handler.brain.state != 5) {
                    currentPlayer.manualControl = true;

                    switch (currentPlayer.getDefenseLevel()) {
                    case 0:
                        setAttackFlag();
                        break;
                    case 1:
                        currentPlayer.applyFlags(8, gameTime, true);
                        break;
                    default:
                        passOrSwitch(-1);
                        break;
                    }
                } else {
                    requestPass();
                    if (hasFlag(11)) {
                        endBulletTimePass(gameTime);
                    }
                }
            }
            break;

        case 16777216:
            currentPlayer.manualControl = true;
            passOrSwitch(-1);
            break;

        case 33554432:
            setHighFlag();
            break;
        case 67108864:
            // A holder in state 5 starts a duel against the player at the holder's slot on
            // the other team. Otherwise a steal is attempted.
            if (ball.handler != null && ball.handler.state == 5) {
                foul(10,
                        (!ball.handler.side) ? homeTeam
                                .getPlayer(ball.handler.slot)
                                : awayTeam
                                        .getPlayer(ball.handler.slot),
                        ball.handler, gameTime);
                break;
            }
            attemptSteal();
            break;
        }

        return true;
    }
    /**
     * Clears the same key bits that onPlayKeyDown set. On a confirm release by the holder outside
     * selection mode, a tap passes and a hold finishes the action.
     */
    private boolean onPlayKeyUp(int key, int action) throws IOException {
        switch (key) {
        case 4096:
            return true;
        }

        switch (action) {
        case 32768:
            handleMoveInput(1, false);
            break;

        case 65536:
            handleMoveInput(2, false);
            break;

        case 131072:
            handleMoveInput(4, false);
            break;

        case 262144:
            handleMoveInput(8, false);
            break;

        case 1048576:
            handleMoveInput(16, false);
            break;

        case 2097152:
            handleMoveInput(32, false);
            break;

        case 4194304:
            handleMoveInput(64, false);
            break;

        case 8388608:
            handleMoveInput(128, false);
            break;

        case 524288:
        case 134217728:
            if (ball.handler == currentPlayer && !hasFlag(11)) {
                // a short tap passes, a longer hold finishes the action
                if (gameTime - confirmPressTime <= 500) {
                    beginBulletTimePass(gameTime);
                } else {
                    // When setting 22 is non-zero, the shot is released through requestAction;
                    // otherwise action 1 runs with its flag false.
                    if (((VectorBuffer) owner).getOption(22) != 0) {
                        currentPlayer.requestAction();
                    } else {
                        currentPlayer.applyFlags(1, gameTime, false);
                    }

                    stopMeter();
                }
            }
            confirmPressTime = 0;
            break;
        }
        return true;
    }
    /**
     * Flag 8 is set on the first call and makes later calls do nothing until it is cleared. Each
     * team's player at index 4 takes part, the home one passed first to setPassLimits. Flag 4 names
     * the controlled team: controlledWins gives its player action 1024, whose animation tips the
     * ball, and the other player 2048; false gives them the other way round.
     */
    private void doJumpBall(boolean controlledWins) {
        if (!hasFlag(8)) {
            System.out.println(new StringBuffer()
                    .append("doJumpBall -- ").append(controlledWins)
                    .toString());

            setActionBit(8, true);
            setActionBit(30, false);

            if (hasFlag(4)) {
                Racer controlled, opponent;
                
                controlled = homeTeam.getPlayerByPosition(4);
                opponent = awayTeam.getPlayerByPosition(4);
                ball.setPassLimits(false, false, controlled, opponent);

                if (controlledWins) {
                    controlled.applyFlags(1024, gameTime, true);
                    opponent.applyFlags(2048, gameTime, true);
                } else {
                    opponent.applyFlags(1024, gameTime, true);
                    controlled.applyFlags(2048, gameTime, true);
                }
            } else {
                Racer controlled, opponent;
                
                controlled = awayTeam.getPlayerByPosition(4);
                opponent = homeTeam.getPlayerByPosition(4);
                ball.setPassLimits(false, false, opponent, controlled);

                if (controlledWins) {
                    controlled.applyFlags(1024, gameTime, true);
                    opponent.applyFlags(2048, gameTime, true);
                } else {
                    opponent.applyFlags(1024, gameTime, true);
                    controlled.applyFlags(2048, gameTime, true);
                }
            }
        }
    }
    /**
     * When the ball is on currentPlayer's side, a pass happens if currentPlayer holds it, or if a
     * teammate holds it in move kind 5 with bit 32 of flags clear. A loose ball or one held by
     * the other side changes the selection instead.
     */
    private void passOrSwitch(int animationState) {
        if (!hasFlag(7)) {
            Racer holder;
            if ((holder = ball.handler) != null
                    && holder.side == currentPlayer.side) {
                if (holder == currentPlayer) {
                    beginBulletTimePass(gameTime);
                } else if (holder
                        .brain.state == 5
                        && (holder.flags & 32) == 0) {
                    beginBulletTimePass(gameTime);
                }
            } else {
                selectClosestPlayer(true);
                markDirtyIfPending();
            }
        }
    }

    /**
     * Returns true in every case, so the canPass check in requestPass never returns early.
     */
    public final boolean canPass() {
        return true;
    }
    
    public final void resetHold() {
        setActionBit(0, false);
    }

    /**
     * When a teammate holds the ball, it aims the pass at currentPlayer. When currentPlayer holds
     * it, it aims at the player in passTargetIndex on the team that flag 4 picks; a passTargetIndex of -1
     * only logs a message. Action 4 starts unless the holder is in move kind 5 with bit 32 set.
     */
    private void requestPass() {
        if (!hasFlag(7)) {
            Racer holder;
            if ((holder = ball.handler) != null
                    && holder.side == currentPlayer.side) {
                if (holder != currentPlayer) {
                    if (!canPass()) {
                        return;
                    }
                    holder.passTarget = currentPlayer;
                } else {
                    if (passTargetIndex == -1) {
                        System.out
                                .println("VASSERT failed ::m_iPassToTargetIndex != -1");
                    }

                    holder.passTarget = (hasFlag(4)) ? homeTeam.getPlayer(passTargetIndex)
                            : awayTeam.getPlayer(passTargetIndex);
                }

                setPassRestricted(false);
                if (holder.brain.state != 5
                        || (holder.flags & 32) == 0) {
                    holder.applyFlags(4, gameTime, true);
                }

            } else {
                selectClosestPlayer(true);
                markDirtyIfPending();
            }
        }
    }

    /*
     * Keeps the match state for a two-team, five-a-side game and the helpers that drive it: the ball,
     * the human-controlled player, roster bookkeeping, on-screen texts and a timing meter.
     * Per-animation event tables are loaded once from resources into animInfo and animEvents. They are
     * then read in two steps: countEventsInRange records the first matching event, and getEventId or
     * getEventTime index from that event. The meter runs through setMeterActive, setMeterTarget,
     * setMeterValue, stopMeter, updateMeter and drawMeter, all sharing the meter fields. actionBits
     * holds exclusive modes such as bits 11 and 12, and requestTip with showPendingTip
     * queues one-shot actions that each switch to pause state 15.
     */


    public final void sendEvent(final int event) {
        ((VectorBuffer) owner).postEvent(event);
    }

    /**
     * Sends flag to the human player, but only when possession is nonzero. With attacking true the
     * event fires when the human's side equals (possession == 1); with attacking false it fires
     * when they differ. For example, possession 1 and a home-side human receive 16384 and 128 but
     * not 16.
     */
    private void setPendingFlag(final int flag, final boolean attacking) {
        if (possession == 0) {
            return;
        }

        if ( (currentPlayer.side == (possession == 1) ) == attacking ) {
            currentPlayer.manualControl = true;
            currentPlayer.applyFlags(flag, gameTime, true);
        }
    }

    private void attemptSteal() {
        setPendingFlag(16, false);
    }

    private void setHighFlag() {
        setPendingFlag(16384, true);
    }

    private void setAttackFlag() {
        setPendingFlag(128, true);
    }

    private void passToTarget() {
        // A pass is only issued from player states 0 and 2; any other state ignores the request.
        final int state = currentPlayer.state;

        if (state != 2 && state != 0) {
            return;
        }

        final Team team = getOwnTeam(currentPlayer);
        final Racer passTo = team.getPlayer(passTargetIndex);

        if (passTo == currentPlayer) {
            System.out.println("VASSERT failed ::pPassTo != m_pHuman");
        }

        setPassRestricted(false);
        // The receiver is stored in passTarget before event 4 is handled, so the handler can
        // find it.
        currentPlayer.passTarget = passTo;
        currentPlayer.applyFlags(4, gameTime, true);
    }

    /**
     * Builds the fouler's name line, the foul message and the foul-count line from string table
     * entries. foulerIndex must be set first and is signed: positive values pick home player
     * foulerIndex - 1, negative values pick away player -foulerIndex - 1. For example, 3 gives
     * home player 2 and -1 gives away player 0.
     */
    private void updateFoulText() {
        if (foulerIndex == 0) {
            System.out.println("VASSERT failed ::m_iFoulerIndex != 0");
        }

        if (foulerIndex == 0) {
            return;
        }

        Racer fouler;

        if (foulerIndex > 0) {
            fouler = homeTeam.getPlayer(foulerIndex - 1);
        }
        else {
            fouler = awayTeam.getPlayer(-foulerIndex - 1);
        }

        foulerName = new StringBuffer().append( BaseCanvas.getString( 62 ) ).append( fouler.info.jerseyNumber ).append( " " )
                        .append( fouler.info.firstName.charAt( 0 ) ).append( ". " ).append( fouler.info.lastName ).toString();

        // Six or more personal fouls replace the per-type text (48 + lastFoulType) with string 66.
        if (fouler.statsArray[ 13 ] >= 6) {
            foulText = BaseCanvas.getString( 66 );
        }
        else {
            foulText = BaseCanvas.getString( 48 + lastFoulType );
        }

        // Only foul types 9 and up get a count line; lower types leave it empty.
        if (lastFoulType < 9) {
            foulCountText = "";
            return;
        }

        // side true means the fouler is on the home team, so the home team's foul count is
        // used.
        final int teamFouls = fouler.side ? homeTeam.fouls : awayTeam.fouls;

        final String personalLabel = BaseCanvas.getString( 65 );
        final String teamLabel = BaseCanvas.getString( 64 );
        final String limitLabel = BaseCanvas.getString( 65 );

        final int[] stats = fouler.statsArray;

        if (stats[ 13 ] < 1) {
            System.out.println("VASSERT failed ::pStats[Game.kPlayerStats_iPersonalFouls] >= 1");
        }

        if (stats[ 13 ] > 6) {
            System.out.println("VASSERT failed ::pStats[Game.kPlayerStats_iPersonalFouls] <= 6");
        }

        // String 37 + n - 1 gives the text for count n. The personal count is always shown, and
        // the team count is added only between 1 and 4; at 5 or more string 65 is appended
        // instead.
        if (teamFouls >= 5) {
            foulCountText = new StringBuffer().append(BaseCanvas.getString(37 + stats[13] - 1)).append(" ").append(personalLabel).append(".  ").append(limitLabel).toString();
        }
        else if (teamFouls == 0) {
            foulCountText = new StringBuffer().append(BaseCanvas.getString(37 + stats[13] - 1)).append(personalLabel).append(".").toString();
        }
        else {
            foulCountText = new StringBuffer().append(BaseCanvas.getString(37 + stats[13] - 1)).append(personalLabel).append(". ").append(BaseCanvas.getString(37 + teamFouls - 1)).append(" ").append(teamLabel).toString();
        }
    }

    private void clearPendingInput() {
        inputBits = 0;
    }

    /**
     * Players 0-4 are home and 5-9 away. Starting the inner loop at i + 1 gives 45 distinct pairs
     * per call. Only the first player of a pair is checked with canAct.
     */
    private void checkPlayerCollisions(final int time, final int step) {
        for (int i = 0; i < 10; i ++) {
            Racer first;

            if (i < 5) {
                first = homeTeam.getPlayer(i);
            }
            else {
                first = awayTeam.getPlayer(i - 5);
            }

            if (!first.canAct()) {
                continue;
            }

            // each pair is tested once
            for (int j = i + 1; j < 10; j++) {

                Racer second;
                if (j < 5) {
                    second = homeTeam.getPlayer(j);
                }
                else {
                    second = awayTeam.getPlayer(j - 5);
                }

                first.resolveOverlap(second, time, step);
            }
        }
    }

    /**
     * passTargetIndex -1 means nobody is selected, so the result is null. Action bit 4 picks the
     * home team; otherwise the away team is used.
     */
    private Racer findPassTarget() {
        if (passTargetIndex != -1) {
            if (hasFlag(4)) {
                return homeTeam.getPlayer(passTargetIndex);
            }
            return awayTeam.getPlayer(passTargetIndex);
        }
        return null;
    }

    /**
     * Rebuilds optionBits so that bit i mirrors whether owner option i is nonzero, for options 2-10
     * and 12-13; bits 0, 1 and 11 are always left clear.
     */
    private void readOptionBits() {
        final VectorBuffer vb = (VectorBuffer) owner;

        optionBits = 0;

        for (int i = 2; i <= 10; i++) {
            if (vb.getOption( i ) != 0) {
                optionBits |= 1 << i;
            }
        }

        for (int i = 12; i <= 13; i++) {
            if (vb.getOption( i ) != 0) {
                optionBits |= 1 << i;
            }
        }
    }

    private void markDirtyIfPending() {
        // Only the low eight input bits mark the human player for an update.
        if ( (inputBits & 0xff) != 0 ) {
            currentPlayer.manualControl = true;
        }
    }

    /**
     * Starts the bit-11 mode, but only when it is not already on and the ball has a holder in an
     * active state. The defence mode is ended first so bits 11 and 12 are never set together. Bit 11
     * must be set before fillCandidates, because that is what makes candidates score by distance
     * to the holder. Action 4 is then requested.
     */
    private void beginBulletTimePass(final int time) {
        if (hasFlag(11) || null == ball.handler || !ball.handler.isInControl()) {
            return;
        }

        endBulletTimeDefense(time);
        setActionBit(11, true);
        fillCandidates(ball.handler.slot);

        bulletTimeStart = time;
        selectionDisplayTimer = 0;
        currentPlayer.manualControl = true;

        requestTip(4);
    }

    private void endBulletTimePass(final int time) {
        if (hasFlag(11)) {
            setActionBit(11, false);
        }
    }

    /**
     * Mirrors beginBulletTimePass for bit 12. It ends the pass mode first, so fillCandidates gives every
     * candidate the flat score 65536 instead of a distance score, and it requests action 7.
     */
    private void beginBulletTimeDefense(final int time) {
        if (hasFlag(12) || currentPlayer == null) {
            return;
        }

        endBulletTimePass(time);
        setActionBit(12, true);
        fillCandidates(currentPlayer.slot);

        bulletTimeStart = time;
        selectionDisplayTimer = 0;
        currentPlayer.manualControl = true;

        requestTip(7);
    }

    private void endBulletTimeDefense(final int time) {
        setActionBit(12, false);
    }

    /**
     * Caps selectionDisplayTimer at 250 so later uses never see more than that.
     */
    public final void clampSelectionDisplayTimer() {
        if (selectionDisplayTimer > 250) {
            selectionDisplayTimer = 250;
        }
    }

    /**
     * Fills up to four candidate slots from the human's team, skipping roster index exclude.
     * candidateIndex and candidateScore stay parallel, and count only advances on a filled
     * slot. For example, exclude 2 gives indices 0, 1, 3, 4.
     */
    private void fillCandidates(final int exclude) {
        Team team = null;
        if (currentPlayer.side) {
            team = homeTeam;
        }
        else {
            team = awayTeam;
        }

        int count = 0;
        for (int i = 0; i < 5 && count < 4; i++) {
            final Racer pawn = team.getPlayer(i);

            if (i == exclude) {
                continue;
            }

            candidateIndex[count] = i;

            if (ball.handler != null && hasFlag(11)) {
                matchupVec.assignDifference(pawn.position, ball.handler.position);
                candidateScore[ count ] = computeUnitScore( pawn, matchupVec.fixedLength() );
            }
            else {
                candidateScore[ count ] = 65536;
            }
            count ++;
        }
    }

    /**
     * Runs only when positionsChanged reports a difference and nothing is pending. For each side
     * it substitutes every position whose current player differs from the starting one. A player
     * who started on the bench is recorded in pendingFrom and pendingTo and sent back with
     * swapPlayers. Otherwise the start roster entries are swapped with the player's lineup slot.
     * Each case ends with Team.substitute, and one sound plays at the end.
     */
    private void reorderStartPositions(final int time) throws IOException {
        if (!positionsChanged()) {
            return;
        }

        for (int side = 0; side < 2; side++) {
            final Team team = side == 0 ? homeTeam : awayTeam;

            short swapped = 0;
            short ignorePlayer = -1;

            for (short pos = 0; pos < 5; pos++) {
                order[pos] = pos;
                if (playTable[side][pos] != activeLineups[side][pos]) {
                    boolean affected = true;

                    // At most one player per side may leave the starting lineup entirely; any
                    // change involving that player is skipped in the second pass.
                    if (!isEligibleForFoulShot(playTable[side][pos], team.isHomeTeam)) {
                        if (ignorePlayer != -1) {
                            System.out.println("VASSERT failed ::eIgnorePlayer == -1");
                        }
                        ignorePlayer = playTable[side][pos];
                    }

                    if (findBenchIndex(activeLineups[side][pos], team.isHomeTeam, false) > -1) {
                        affected = false;
                    }

                    // move affected positions to the front
                    if (affected) {
                        final short moved = order[swapped];
                        order[swapped] = order[pos];
                        order[pos] = moved;
                        swapped++;
                    }
                }
            }

            for (int i = 0; i < 5; i++) {
                final short pos = order[i];
                if (playTable[side][pos] == activeLineups[side][pos]) {
                    continue;
                }
                if (ignorePlayer == playTable[side][pos] || ignorePlayer == activeLineups[side][pos]) {
                    continue;
                }

                short gameStartPlayerIdentity = playTable[side][pos];
                short currentPlayerIdentity = activeLineups[side][pos];
                short benchIndex;

                if ((benchIndex = findBenchIndex( currentPlayerIdentity, team.isHomeTeam, false)) >= 0) {
                    pendingFrom[pendingCount] = currentPlayerIdentity;
                    pendingTo[  pendingCount] = gameStartPlayerIdentity;
                    pendingCount++;
                    swapPlayers(pos, benchIndex, team.isHomeTeam, false);
                }
                else {
                    short lineupPos;
                    if ((lineupPos = findLineupIndex(currentPlayerIdentity, team.isHomeTeam, false) ) < 0) {
                        System.out.println("VASSERT failed ::iBenchPos >= 0");
                    }

                    playTable[side][lineupPos] ^= playTable[side][pos];
                    playTable[side][pos] ^= playTable[side][lineupPos];
                    playTable[side][lineupPos] ^= playTable[side][pos];
                }
                team.substitute(currentPlayerIdentity, gameStartPlayerIdentity, time);
            }
        }
        playSound(4);
    }

    /**
     * Reports a change only when pendingCount is zero; once any substitution is recorded as
     * pending, this always returns false.
     */
    private boolean positionsChanged() {
        if (pendingCount == 0) {
            for (int i = 0; i < 5; i++) {
                if (activeLineups[0][i] != playTable[0][i] || activeLineups[1][i] != playTable[1][i]) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Restarts the match at the given time. Both teams and the counters are reset, the panel is
     * shown, rosters are loaded, assets are reloaded, score texts are refreshed and beginMatch
     * runs last.
     */
    private void resetMatch(final int time) throws IOException {

        homeTeam.reset();
        awayTeam.reset();

        lastAppTime = time;
        frameStep = 0;
        gameTime = 0;
        period = -1;
        shownHomeScore = 0;
        shownAwayScore = 0;
        leaveOnActivate = false;
        leavingMatch = false;
        setActionBit(27, false);
        messagePanel.setVisible(false);
        jumpBallTimer = 0;
        confirmPressTime = 0;
        lastPlayStart = 0;

        // The start roster and positions are loaded before the current ones, so the current roster
        // and positions are applied last.
        homeTeam.getLineup(playTable[0]);
        homeTeam.getBench(actionTable[0]);
        homeTeam.getLineup(activeLineups[0]);
        homeTeam.getBench(activeBenches[0]);
        awayTeam.getLineup(playTable[1]);
        awayTeam.getBench(actionTable[1]);
        awayTeam.getLineup(activeLineups[1]);
        awayTeam.getBench(activeBenches[1]);

        startPeriod();
        updateHomeScoreText();
        updateAwayScoreText();
        beginMatch();
    }

    /**
     * Ends a restart the way start ends once startPeriod has run.
     */
    private void beginMatch() {
        initialized = true;
        System.gc();
    }


    /**
     * Reads 31 animations from resource 316, entries 9 to 39. Each animation's duration comes from
     * frameDurations, and each event record holds an id, a time and a loop flag. An animation
     * counts as looping if any one of its events is flagged.
     */
    private void loadAnimationInfo() throws IOException {
        System.out.println("LOADING ANIMATION INFO!");

        for (int i = 0; i < 31; i ++) {
            final int infoStart = i * infoStride;
            animInfo[infoStart + infoDurationOffset] = frameDurations[i];
            animLoops[i] = false;

            final DataInputStream stream = BaseCanvas.openResource(316, 9 + i);

            animInfo[infoStart + infoEventCountOffset] = stream.readInt();

            if (animInfo[infoStart + infoEventCountOffset] <= 0) {
                System.out.println("VASSERT failed ::m_animationInfoData[ iDataStart + kAnimationInfo_NumEvents ] > 0");
            }

            animEvents[i] = new int[ animInfo[infoStart + infoEventCountOffset] * eventStride ];

            for (int j = 0; j < animInfo[infoStart + infoEventCountOffset]; j++) {
                final int k = j * eventStride;
                animEvents[i][k + eventIdOffset] = stream.readInt();
                // fixed-point time scaled by 1000 and truncated to an integer
                animEvents[i][k + eventTimeOffset] = BaseCanvas.fixedMul( stream.readInt(), 65536000 ) >> 16;
                animEvents[i][k + eventLoopsOffset] = stream.readBoolean() ? 1 : 0;

                if (animEvents[i][k + eventLoopsOffset] != 0) {
                    animLoops[i] = true;
                }
            }
            stream.close();
        }
    }

    public final int getAnimDuration(final int animation) {
        return animInfo[animation * infoStride + infoDurationOffset];
    }

    /**
     * Counts the events of an animation that fall between two times and
     * remembers the first of them.
     */
    public final int countEventsInRange(final int animation, int startTime, int endTime) {
        final int offs = animation * infoStride;

        final int eventCount = animInfo[offs + infoEventCountOffset];
        final int animDuration = animInfo[offs + infoDurationOffset];
        animInfo[offs + infoFirstEventOffset] = 0;
        int looping = 0;

        if (startTime > animDuration) {
            if (!animLoops[animation]) {
                return 0;
            }

            startTime %= animDuration;
            endTime %= animDuration;
            looping = 1;
        }
        else if (endTime > animDuration && animLoops[animation]) {
            endTime %= animDuration;
        }

        int lastEvent = -1;

        if (startTime < endTime) {
            for (int i = 0; i < eventCount; i++) {
                final int idx = i * eventStride;

                if ((looping == 0 || animEvents[animation][idx + eventLoopsOffset] != 0)
                        && animEvents[animation][idx + eventTimeOffset] >= startTime
                        && animEvents[animation][idx + eventTimeOffset] < endTime) {
                    if (lastEvent == -1) {
                        animInfo[offs + infoFirstEventOffset] = i;
                    }
                    lastEvent = i;
                }
            }

            return lastEvent - animInfo[offs + infoFirstEventOffset] + 1;
        }
        else if (startTime > endTime) {
            for (int i = 0; i < eventCount; i++) {
                final int idx = i * eventStride;

                if (animEvents[animation][idx + eventTimeOffset] >= startTime) {
                    if (lastEvent == -1) {
                        animInfo[offs + infoFirstEventOffset] = i;
                    }
                    lastEvent = i;
                }
                else if ( animEvents[animation][idx + eventTimeOffset] < endTime && animEvents[animation][idx + eventLoopsOffset] != 0 ) {
                    if (lastEvent == -1) {
                        animInfo[offs + infoFirstEventOffset] = i;
                    }
                    lastEvent = i;
                }
            }

            if (lastEvent == -1 || lastEvent >= animInfo[offs + infoFirstEventOffset]) {
                return lastEvent - animInfo[offs + infoFirstEventOffset] + 1;
            }
            return lastEvent + (eventCount - animInfo[offs + infoFirstEventOffset]);
        }
        else {
            for (int i = 0; i < eventCount; i++) {
                final int idx = i * eventStride;
                if ((looping == 0 || animEvents[animation][idx + eventLoopsOffset] != 0)
                        && animEvents[animation][idx + eventTimeOffset] == startTime) {
                    if (lastEvent == -1) {
                        animInfo[offs + infoFirstEventOffset] = i;
                    }
                    lastEvent = i;
                }
            }
            return lastEvent - animInfo[offs + infoFirstEventOffset] + 1;
        }
    }

    /**
     * Reads a field of the eventIndex-th event counted from the first event stored by the last
     * countEventsInRange call, wrapping past the end. For example, with first 3 of 5 events, index
     * 2 reads event 0. Out-of-range indices only print an assertion.
     */
    private int getEventValue(final int animation, final int eventIndex, final int fieldOffset) {
        final int offs = animation * infoStride;

        final int eventCount = animInfo[offs + infoEventCountOffset];

        if (eventIndex < 0) {
            System.out.println("VASSERT failed ::iEventIndex >= 0");
        }
        if (eventIndex >= eventCount) {
            System.out.println("VASSERT failed ::iEventIndex < iNumEvents");
        }

        int n = animInfo[offs + infoFirstEventOffset] + eventIndex;
        if (n >= eventCount) {
            n -= eventCount;
        }
        if (n < 0) {
            System.out.println("VASSERT failed ::n >= 0");
        }
        if (n >= eventCount) {
            System.out.println("VASSERT failed ::n < iNumEvents");
        }

        return animEvents[animation][(n * eventStride) + fieldOffset];
    }

    public final int getEventId(final int animation, final int eventIndex) {
        return getEventValue(animation, eventIndex, eventIdOffset);
    }

    public final int getEventTime(final int animation, final int eventIndex) {
        return getEventValue(animation, eventIndex, eventTimeOffset);
    }

    /**
     * The bit is cleared first and then set again only when on is true, so other bits are
     * left unchanged.
     */
    private void setActionBit(final int bit, final boolean on) {
        actionBits &= ~(1 << bit);
        actionBits |= on ? 1 << bit : 0;
    }

    private boolean hasFlag(final int bit) {
        if ((actionBits & (1 << bit) ) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless owner option 22 is on. meterTime only advances once stopMeter has set it
     * to 0, and the meter hides after 2000 time units. It also hides earlier when the ball is
     * loose or held by someone other than the human, unless the ball state is 0.
     */
    private void updateMeter(final Vec3 target, final int elapsed) {
        if (((VectorBuffer) owner).getOption( 22 ) == 0) {
            return;
        }

        if (meterActive) {
            if (meterTime >= 0) {
                meterTime += elapsed;
            }

            if (meterTime >= 2000 || ( ball.handler != currentPlayer && ball.state != 0)) {
                meterActive = false;
            }
        }
    }

    /**
     * Turning it off resets meterTime and meterCaptionEnd to -1, which lets setMeterValue update
     * again. Turning it on derives the radius and band sizes from the human's defence score in
     * 16.16 fixed point. The radius is clamped between 16384 and 49152, so a score of 65536 gives
     * 16384 and a score of 0 gives 49152.
     */
    public final void setMeterActive(final boolean on) {
        meterActive = on;

        if (!on) {
            meterTime = -1;
            meterCaptionEnd = -1;
            return;
        }

        final int defenseScore = currentPlayer.getRangeChance();
        meterTimeScale = Math.min( Math.max( 16384, 16384 + BaseCanvas.fixedMul( 32768, 65536 - defenseScore ) ), 49152 );

        final int[] stops = { 0, 13107, 32768, 52429, 65536 };
        final int scale = BaseCanvas.fixedDiv( 65536, BaseCanvas.fixedMul( defenseScore, 65536 ) );
        final int offset = BaseCanvas.fixedDiv( 32768, 65536 );
        int total = 0;
        final int low = 65536 - BaseCanvas.fixedMul( defenseScore, 98304 );
        final int high = 65536 - BaseCanvas.fixedMul( defenseScore, 32768 );

        // Each of the first four stops gets a band value; positive values have the running total
        // subtracted so the bands add up, and band 4 takes whatever is left of 65536.
        for (int i = 0; i < 4; i++)     {

            if (stops[i] >= low && stops[i] <= high) {
                meterGradientValues[i] = 65536 - (BaseCanvas.fixedMul(65536 - stops[i], scale) - offset);
            }
            else if (stops[i] >= low && total < 65536) {
                meterGradientValues[i] = 65536;
            }
            else {
                meterGradientValues[i] = 0;
            }

            if (meterGradientValues[i] < 0) {
                System.out.println("VASSERT failed ::m_afpMeterGradientValues[i] >= 0");
            }

            if (meterGradientValues[i] > 0) {
                meterGradientValues[i] -= total;
            }
            total += meterGradientValues[i];
        }

        if (total < 65536) {
            meterGradientValues[4] = 65536 - total;
        }
        else {
            meterGradientValues[4] = 0;
        }

        rimTarget.set( currentPlayer.facingForward ? 833867 : -833867, 199753, 0 );
        meterShape.setFrame(0);

        // The meter is anchored at the player's projected position; clampToScreen is used when the
        // projection reports failure.
        if (!projectToScreen(currentPlayer.position, screenPos)) {
            clampToScreen(currentPlayer.position, screenPos);
        }

        meterX = BaseCanvas.fixedToShort( screenPos.x );
        meterY = BaseCanvas.fixedToShort( screenPos.y );

        if (!projectToScreen(rimTarget, screenPos)) {
            clampToScreen(rimTarget, screenPos);
        }
        // The second projected point is the rim at the end the player's facing points to, and the
        // meter is raised by its own height.
        meterY -= meterShape.getSpriteHeight();

        // place the meter beside the player, away from the rim
        if (meterX < BaseCanvas.fixedToShort( screenPos.x )) {
            meterX -= meterShape.getSpriteWidth() << 1;
        }
        else    {
            meterX += meterShape.getSpriteWidth();
        }

        // The position is finally clamped so the whole sprite stays inside boardRect.
        if (meterY < boardRect.y) {
            meterY = boardRect.y;
        }
        else if (meterY + meterShape.getSpriteHeight() >= boardRect.y + boardRect.height) {
            meterY = (boardRect.y + boardRect.height) - meterShape.getSpriteHeight();
        }

        if (meterX < boardRect.x) {
            meterX = boardRect.x;
        }
        else if (meterX + meterShape.getSpriteWidth() >= boardRect.x + boardRect.width) {
            meterX = (boardRect.x + boardRect.width) - meterShape.getSpriteWidth();
        }
    }

    public final void setMeterTarget(final int target) {
        meterTarget = target;
        meterValue = 0;
    }

    /**
     * Values are ignored once stopMeter has started meterTime, so the stopped value stays fixed.
     */
    public final void setMeterValue(final int value) {
        if (meterTime < 0) {
            meterValue = value;
        }
    }

    /**
     * Only acts when a positive target is set. It starts meterTime at 0 and records a deadline and
     * meterStopScore. Closeness mirrors overshoot: target 1000 with value 950 or 1050 both give
     * closeness 950 and ratio 62259, which passes the 58982 threshold.
     */
    public final void stopMeter() {
        if (meterTarget > 0) {
            meterTime = 0;
            meterCaptionEnd = gameTime + 2000;
            meterStopScore = 65536 - currentPlayer.computeShotChance(null, false);

            final int closeness = meterTarget - Math.abs(meterTarget - meterValue);
            final int ratio = BaseCanvas.fixedDiv( closeness, meterTarget );

            // stopped within 90% of the target
            if (ratio >= 58982) {
                ball.recordTrail();
            }
        }
    }

    private void drawMeter(final Canvas2 canvas) {

        if (!meterActive) {
            return;
        }

        // An overshoot is drawn as the mirrored value, so target 1000 with value 1200 draws as
        // 800.
        int drawValue = meterValue;
        if (meterValue > meterTarget) {
            drawValue = (meterTarget << 1) - meterValue;
        }

        final int fill = BaseCanvas.fixedDiv( drawValue, meterTarget );

        meterShape.setFrame(0);
        meterShape.paintAt(canvas, meterX, meterY);

        meterShape.setFrame(1);
        meterRect.set(meterShape.drawBounds);

        meterRect.x += meterX;
        meterRect.y += meterY;

        final int maxHeight = meterRect.height;

        // Clip states are pushed and popped in pairs so the canvas clip is restored after the
        // bands.
        canvas.pushClipState();

        // clip to the filled part of the meter
        clipRect.set(meterRect);
        // The fill grows from the bottom: the clip starts (1 - fill) of the height down and covers
        // fill of it.
        clipRect.y += BaseCanvas.fixedToShort((65536 - fill) * clipRect.height);
        clipRect.height = BaseCanvas.fixedToShort(clipRect.height * fill);
        canvas.resetClip(clipRect);

        // Band i uses frame 1 + i and occupies meterGradientValues[i] of the full height, stacked
        // downward from the top. It is painted only where it overlaps the fill clip.
        for (int i = 0; i < 5; i++)  {
            canvas.pushClipState();
            meterRect.height = BaseCanvas.fixedToShort( maxHeight * meterGradientValues[i] );
            meterShape.setFrame(1 + i);

            if (meterRect.height > 0) {
                canvas.copyClipTo(clipRect);
                if (clipRect.height > 0 && clipRect.intersect(meterRect)) {
                    canvas.resetClip(clipRect);
                    meterShape.paintAt( canvas, meterX, meterY );
                }
            }

            meterRect.y += meterRect.height;
            canvas.popClip();
        }
        canvas.popClip();

        if (fill >= 58982) {
            canvas.drawImage( meterHighlight, meterX, meterY );
        }
    }

    /**
     * Requests need owner option 20. Each tip id is taken at most once, because
     * showPendingTip records it in shownTips.
     */
    public final void requestTip(final int tip) {
        if (((VectorBuffer) owner).getOption( 20 ) != 0 && (shownTips & (1 << tip)) == 0) {
            pendingTips |= 1 << tip;
        }
    }

    /**
     * Handles only the lowest pending action id from 0 to 7 per call. The id moves from pending to
     * done, becomes currentTip, and the pause state switches to 15.
     */
    private void showPendingTip() throws IOException {
        for (int i = 0; i < 8; i++) {
            if ((pendingTips & 1 << i) != 0) {
                shownTips |= 1 << i;
                pendingTips &= ~(1 << i);
                currentTip = i;

                setPauseState(15);
                return;
            }
        }
    }

    /**
     * Writes a value from 0 to 999 into out without leading zeros, one digitStrings entry per
     * digit; values of 1000 or more become 999. For example, 205 starts with divisor = 100 and appends
     * the entries for 2, 0 and 5.
     */
    private void formatNumber(int value, StringBuffer out) {
        if (value >= 1000) {
            value = 999;
        }

        int divisor;
        if (value >= 100) {
            divisor = 100;
        }
        else if (value >= 10) {
            divisor = 10;
        }
        else {
            divisor = 1;
        }

        out.setLength(0);

        while (divisor > 0) {
            final int digitIndex = value / divisor;
            value -= digitIndex * divisor;
            if (digitIndex < 10) {
                out.append(digitStrings[digitIndex]);
            }

            divisor /= 10;
        }
    }

    public final void updateHomeScoreText() {
        formatNumber(homeTeam.score, numberBuffer);
        homeScoreText = numberBuffer.toString();
    }

    public final void updateAwayScoreText() {
        formatNumber(awayTeam.score, numberBuffer);
        awayScoreText = numberBuffer.toString();
    }

    /**
     * Shortens the text until its measured width fits or length reaches 0. Each pass keeps length - 3
     * characters of the current string and appends "..."; for example, an 11-character name first
     * becomes 8 characters plus the ellipsis. Once fewer than three characters are counted, the
     * text stops changing.
     */
    public final String truncateToWidth(String text, final int maxWidth, final BitmapFont font) {
        int length = text.length();

        while (font.measureText(text) > maxWidth && length > 0) {
            if (length >= 3) {
                text = new StringBuffer().append(text.substring(0, length - 3)).append("...").toString();
            }
            length--;
        }

        return text;
    }

    /*
     * Runs the match-side logic of a game panel. It picks target spots and chosen players from the
     * ball's and both teams' positions, swaps player ids between lineup and bench arrays, and moves
     * the pause overlay between its sub-states. setPauseState is the hub of the overlay: it tears down
     * the previous dialog or tutorial window, loads and fills a new one, then records the new state,
     * so every overlay change should go through it. The substitution helpers share per-team short
     * arrays indexed 0 for home and 1 for away. The selection helpers write their choice into
     * currentPlayer, lastPassIndex or passTargetIndex.
     */

    /**
     * Writes a target position into target, chosen by lastFoulType and restartSpot's x and z. For
     * example, lastFoulType 2 with restartSpot.x = 1,000,000 gives x = 1004378, because 1,000,000 ≥
     * 938842. Every branch ends with y = 65536.
     */
    public final void computeTargetPosition(Racer player, Vec3 target) {
        if (lastFoulType != -1 && lastFoulType != 8) {
            if (lastFoulType == 2) {
                // Picks which edge to pin. Past ±938842 in x, the target sits at ±1004378 with z
                // clamped to ±499384. Otherwise x is clamped and z goes to ±564920 by the sign of
                // restartSpot.z.
                if (Math.abs(restartSpot.x) >= 938842) {
                    target.x = restartSpot.x >= 0 ? 1004378 : -1004378;
                    target.z = BaseCanvas.clamp(restartSpot.z, -499384, 499384);
                } else {
                    target.x = BaseCanvas.clamp(restartSpot.x, -938842, 938842);
                    target.z = restartSpot.z >= 0 ? 564920 : -564920;
                }
            } else {
                // States below 4, other than 2, take x only from the player's facingForward, as
                // ±65536. States 4 and up clamp x to ±559311.
                if (lastFoulType < 4) {
                    target.x = player.facingForward ? 65536 : -65536;
                    target.z = restartSpot.z >= 0 ? 564920 : -564920;
                } else {
                    target.x = BaseCanvas.clamp(restartSpot.x, -559311, 559311);
                    target.z = restartSpot.z >= 0 ? 564920 : -564920;
                }
            }
        } else if (hasFlag(28)) {
            target.x = BaseCanvas.clamp(restartSpot.x, -559311, 559311);
            // Once gameClock is at most 120000 and period is 3 or more, x is kept at least
            // 359452 toward the attacking side. For facingForward, an x of 100000 is raised to
            // 359452; for the other side, -100000 is lowered to -359452.
            if (gameClock <= 120000 && period >= 3) {
                int limitX = player.facingForward ? 359452 : -359452;
                if (player.facingForward) {
                    if (limitX > target.x) {
                        target.x = limitX;
                    }
                } else {
                    if (limitX < target.x) {
                        target.x = limitX;
                    }
                }
            }
            target.z = restartSpot.z >= 0 ? 564920 : -564920;
        } else {
            target.x = !player.facingForward ? 1004378 : -1004378;
            target.z = 262144;
        }
        target.y = 65536;
    }

    /**
     * Scans the five team slots, skipping the player itself. Only a strictly smaller distance
     * replaces the current pick, so ties keep the lower slot.
     */
    public final Racer findNearestTeammate(Racer player) {
        Team team = player.side ? homeTeam : awayTeam;
        Racer nearest = null;
        int bestDist = 0;
        for (int i = 0; i < 5; i++) {
            Racer other;
            if ((other = team.getPlayer(i)) != player) {
                int dist = player.distanceSquaredTo(other.position);
                if (nearest == null || dist < bestDist) {
                    nearest = other;
                    bestDist = dist;
                }
            }
        }
        return nearest;
    }

    public final Team getOpponentTeam(Racer player) {
        if (player.side) {
            return awayTeam;
        }
        return homeTeam;
    }

    public final Team getOwnTeam(Racer player) {
        if (player.side) {
            return homeTeam;
        }
        return awayTeam;
    }

    /**
     * Switches the pause overlay to subState, or closes it for -1. The old dialog is restored and
     * disposed first, then cleanup runs for the state being left, which this.pauseState still
     * holds. Next the new window is built and its shared labels filled. Only at the end is
     * pauseState updated, input cleared and layout refreshed.
     */
    public final void setPauseState(int subState) throws IOException {
        this.repaintState = 0;
        if (dialogScreen != null) {
            removeChild(dialogScreen);
            dialogScreen.dispose();
            dialogScreen = null;
        }

        // Cleanup keyed on the state being left. Leaving 14 for -1 clears action bit 9, which
        // entering 14 set. Leaving 15 detaches and disposes the tutorial window, so case 15 can
        // build a fresh one.
        switch (this.pauseState) {
            case 2:
            case 6:
                if (this.repaintState == 0) {
                    this.repaintState = 1;
                }
                break;
            case 14:
                if (subState == -1) {
                    setActionBit(9, false);
                }
                break;
            case 15:
                if (this.tutorialWindow != null) {
                    owner.removeWindow(tutorialWindow);
                    this.tutorialWindow.dispose();
                    this.tutorialWindow = null;
                }
                break;
            default:
                break;
        }
        System.gc();
        System.gc();
        // Labeled block: every dialog state exits with break setup, so only states 0, 1 and 11
        // reach the main-menu setup after the switch.
        setup: {
            // -1 closes the overlay: sound stops, repaintState becomes -1 and action bit 26 is
            // cleared.
            if (subState == -1) {
                owner.stopSound();
                this.repaintState = -1;
                this.setActionBit(26, false);
            } else {
                // This check only logs. Values with no case, such as 8 or 16, go on and end in the
                // default case, which also only logs.
                if (subState >= 16) {
                    System.out.println("VASSERT failed ::eSubState < kPauseSubState_Count");
                }

                // Entering any pause state sets bit 26, resets the menu cursor and stamps the
                // start time.
                this.setActionBit(26, true);
                this.menuSelection = 0;
                this.pauseStartTime = BaseCanvas.getElapsedTime();
                switch (subState) {
                    case 0:
                    case 11:
                        break;
                    case 1:
                        // State 1 keeps the state being left in returnPauseState before the main menu is
                        // shown.
                        this.returnPauseState = this.pauseState;
                        break;
                    case 2:
                        // Loads window 4 of group 314. The title text id comes from the owner's
                        // variant, with -1 and 0 sharing 198.
                        this.dialogScreen = owner.loadWindow(314, 4);
                        switch (((VectorBuffer) owner).gameMode) {
                            case -1:
                            case 0:
                                this.dialogTitleId = 198;
                                break;
                            case 1:
                                this.dialogTitleId = 199;
                                break;
                            case 2:
                                this.dialogTitleId = 200;
                                break;
                            default:
                                break;
                        }
                        break setup;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        this.dialogScreen = owner.loadWindow(314, 5);
                        // States 3 to 7 share window 5, each with its own title id from 152
                        // through 156.
                        switch (subState) {
                            case 3:
                                this.dialogTitleId = 152;
                                break;
                            case 4:
                                this.dialogTitleId = 153;
                                break;
                            case 5:
                                this.dialogTitleId = 154;
                                break;
                            case 6:
                                this.dialogTitleId = 155;
                                break;
                            case 7:
                                this.dialogTitleId = 156;
                                break;
                            default:
                                break;
                        }
                        break setup;
                    // States 9 and 10 share window 6 and differ only in title id; applyPauseValues
                    // fills its stat labels.
                    case 9:
                        this.dialogTitleId = 158;
                        this.dialogScreen = owner.loadWindow(314, 6);
                        if (this.dialogScreen != null) {
                            this.applyPauseValues(this.dialogScreen);
                        }
                        break setup;
                    case 10:
                        this.dialogTitleId = 157;
                        this.dialogScreen = owner.loadWindow(314, 6);
                        if (this.dialogScreen != null) {
                            this.applyPauseValues(this.dialogScreen);
                        }
                        break setup;
                    // Pops the most recently queued substitution: pendingCount is decremented
                    // first, then used as the index. The team is home if it holds the outgoing id,
                    // else away. With pendingCount 0, nothing is popped and no dialog is loaded.
                    case 12:
                        this.repaintState = 1;
                        if (this.pendingCount > 0) {
                            --this.pendingCount;
                            Team team = homeTeam.getPlayerById(pendingFrom[this.pendingCount]) != null ? homeTeam : awayTeam;
                            this.dialogScreen = owner.loadWindow(314, 0);
                            PlayerInfo incoming = team.getPlayerById(pendingTo[this.pendingCount]);
                            PlayerInfo outgoing = team.getPlayerById(pendingFrom[this.pendingCount]);
                            // Each line is string 101 followed by the number, first name and last
                            // name, separated by spaces.
                            String outgoingText = new StringBuffer().append(BaseCanvas.getString(101)).append(outgoing.jerseyNumber).append(" ")
                                    .append(outgoing.firstName).append(" ").append(outgoing.lastName).toString();
                            String incomingText = new StringBuffer().append(BaseCanvas.getString(101)).append(incoming.jerseyNumber).append(" ")
                                    .append(incoming.firstName).append(" ").append(incoming.lastName).toString();
                            if (this.dialogScreen != null) {
                                LoadScreen outgoingLabel;
                                if ((outgoingLabel = (LoadScreen) this.dialogScreen.findChild(-1634635731)) != null) {
                                    outgoingLabel.setText(outgoingText, false);
                                }

                                LoadScreen incomingLabel;
                                if ((incomingLabel = (LoadScreen) this.dialogScreen.findChild(-376028997)) != null) {
                                    incomingLabel.setText(incomingText, false);
                                }

                                // Disables the icon of the side not substituting. A home
                                // substitution disables -1601970876, which is the away icon filled
                                // below; an away one disables 959426110.
                                int buttonId = team.isHomeTeam ? -1601970876 : 959426110;
                                Body button;
                                if ((button = (ShapeBody) this.dialogScreen.findChild(buttonId)) != null) {
                                    button.enabled = false;
                                }
                            }
                        }
                        break setup;
                    case 13:
                        // Flag 29 picks which of the two team icons is disabled. Flags 15, 9 or 20
                        // also clear action bit 28.
                        this.dialogTitleId = 178;
                        this.dialogScreen = owner.loadWindow(314, 7);
                        if (this.dialogScreen != null) {
                            Body button;
                            if (this.hasFlag(29)) {
                                button = (ShapeBody) this.dialogScreen.findChild(-1601970876);
                            } else {
                                button = (ShapeBody) this.dialogScreen.findChild(959426110);
                            }

                            if (button != null) {
                                button.enabled = false;
                            }
                        }

                        if (this.hasFlag(15) || this.hasFlag(9) || this.hasFlag(20)) {
                            this.setActionBit(28, false);
                        }
                        break setup;
                    case 14:
                        // State 14 sets action bit 9, which leaving 14 for -1 clears again.
                        this.repaintState = 1;
                        this.setActionBit(9, true);
                        break setup;
                    case 15:
                        // Built only when no tutorial window is open and currentTip is not -1. The
                        // text id is 297 + currentTip, so currentTip 2 loads 299.
                        if (this.tutorialWindow == null && this.currentTip != -1) {
                            this.tutorialWindow = owner.loadWindow(314, 9);
                            if (this.tutorialWindow == null) {
                                System.out.println("VASSERT failed ::m_pTutorialWindow != null");
                            }

                            // The window is laid out first so its label and header heights are
                            // known. The text view then gets the full client width and the height
                            // left below those two.
                            this.tutorialWindow.activate();
                            Body label = (LoadScreen) this.tutorialWindow.findChild(-1917550175);
                            Body header = (Container) this.tutorialWindow.findChild(911288515);
                            LoadScreen controlsLabel = (LoadScreen) this.tutorialWindow.findChild(1871715184);
                            PagedTextView tutorial = (PagedTextView) this.tutorialWindow.findChild(-1964401314);
                            if (label == null) {
                                System.out.println("VASSERT failed ::pLabel != null");
                            }

                            if (header == null) {
                                System.out.println("VASSERT failed ::pHeader != null");
                            }

                            if (tutorial == null) {
                                System.out.println("VASSERT failed ::pTutorial != null");
                            }

                            tutorial.resize(this.tutorialWindow.getContentWidth(),
                                    this.tutorialWindow.getContentHeight() - (label.getHeight() + header.getHeight()));
                            tutorial.loadText(297 + this.currentTip);
                            // Mode 0 shows text 97. Otherwise it shows 94 when (possession == 1)
                            // matches hasFlag(4), else 95. So mode 1 with flag 4 set gives 94, and
                            // mode 2 with flag 4 set gives 95.
                            if (this.possession == 0) {
                                controlsLabel.setTextIndex(97, true);
                            } else {
                                controlsLabel.setTextIndex(this.possession == 1 == this.hasFlag(4) ? 94 : 95, true);
                            }

                            // The text is laid out before the controls label copies its width.
                            // pack then sizes the window to fit before it is added to the owner.
                            tutorial.activate();
                            controlsLabel.resize(tutorial.getWidth(), controlsLabel.getHeight());
                            this.tutorialWindow.pack();
                            owner.addWindow(this.tutorialWindow);
                        }
                        break setup;
                    default:
                        System.out.println("VASSERT_MSG failed ::false | GameWindow.setPauseState: Unknown Pause State");
                        break setup;
                }

                // states 0, 1 and 11 open the pause main menu
                this.repaintState = 1;
                System.out.println("SETTING PAUSE STATE MainMenu");
                this.confirmPending = false;
                // States 0 and 1 show seven items; state 11 shows three.
                if (subState != 0 && subState != 1) {
                    this.menuItemCount = 3;
                } else {
                    this.menuItemCount = 7;
                }

                this.listRect.width = 168;
                // The box is 168 wide, and its height is 16 per item plus one extra row plus 20:
                // seven items give 148, three give 84. The shift binds looser than the
                // subtraction, so a 240-wide board places it at boardRect.x + 36.
                this.listRect.height = (this.menuItemCount + 1) * 16 + 20;
                this.listRect.x = this.boardRect.x + (this.boardRect.width - this.listRect.width >> 1);
                this.listRect.y = this.boardRect.y + (this.boardRect.height - this.listRect.height >> 1);
                // Menu width starts at 98 and grows to the widest of the strings from 177 onward,
                // plus 20.
                this.menuTextWidth = 98;

                for (int i = 0; i < this.menuItemCount; ++i) {
                    int textWidth;
                    if ((textWidth = this.smallFont.measureText(BaseCanvas.getString(177 + i)) + 20) >
                      this.menuTextWidth) {
                        this.menuTextWidth = textWidth;
                    }
                }
            }
        }

        // Labels shared by the dialog windows. Each id is looked up and filled only when the
        // current window has it.
        if (dialogScreen != null) {
            LoadScreen homeScoreLabel;
            if ((homeScoreLabel = (LoadScreen) this.dialogScreen.findChild(171915688)) != null) {
                homeScoreLabel.setText(new StringBuffer().append("").append(homeTeam.score).toString(), false);
            }
            LoadScreen awayScoreLabel;
            if ((awayScoreLabel = (LoadScreen) this.dialogScreen.findChild(-1166668295)) != null) {
                awayScoreLabel.setText(new StringBuffer().append("").append(awayTeam.score).toString(), false);
            }
            LoadScreen homeRecordLabel;
            if ((homeRecordLabel = (LoadScreen) this.dialogScreen.findChild(-1922065238)) != null) {
                // Records appear as "(a-b)", for example "(12-5)".
                homeRecordLabel.setText(new StringBuffer().append("(").append(this.homeWins).append("-").append(this.homeLosses).append(")").toString(), false);
            }
            LoadScreen awayRecordLabel;
            if ((awayRecordLabel = (LoadScreen) this.dialogScreen.findChild(-1850493700)) != null) {
                awayRecordLabel.setText(new StringBuffer().append("(").append(this.awayWins).append("-").append(awayLosses).append(")").toString(), false);
            }
            LoadScreen homeCityLabel;
            if ((homeCityLabel = (LoadScreen) this.dialogScreen.findChild(-2110825374)) != null) {
                // The directory is keyed by each team's teamId value, which also offsets the
                // icons' imageIndex below.
                homeCityLabel.setText(this.lineupContext.lookup(homeTeam.teamId).city, false);
            }
            LoadScreen awayNameLabel;
            if ((awayNameLabel = (LoadScreen) this.dialogScreen.findChild(-954312709)) != null) {
                awayNameLabel.setText(this.lineupContext.lookup(awayTeam.teamId).name, false);
            }
            LoadScreen homeNameLabel;
            if ((homeNameLabel = (LoadScreen) this.dialogScreen.findChild(508172559)) != null) {
                homeNameLabel.setText(this.lineupContext.lookup(homeTeam.teamId).name, false);
            }
            LoadScreen titleLabel;
            // dialogTitleId is used as the title's text id. States that do not set it keep the id it
            // already held, and -1 skips the title.
            if (this.dialogTitleId != -1 && (titleLabel = (LoadScreen) this.dialogScreen.findChild(1764233584)) != null) {
                titleLabel.setTextIndex(this.dialogTitleId, false);
            }
            ShapeBody homeIcon;
            if ((homeIcon = (ShapeBody) this.dialogScreen.findChild(959426110)) != null) {
                homeIcon.imageIndex += homeTeam.teamId;
            }
            ShapeBody awayIcon;
            if ((awayIcon = (ShapeBody) this.dialogScreen.findChild(-1601970876)) != null) {
                awayIcon.imageIndex += awayTeam.teamId;
            }
            addLast(this.dialogScreen);
            this.dialogScreen.activate();
        }

        // pauseState is written only after the new window is filled, so everything above still
        // sees the state being left.
        this.pauseChangeTime = BaseCanvas.getElapsedTime();
        this.pauseState = subState;
        this.clearPendingInput();
        this.repaintAll();
    }

    /**
     * Fills nine stat labels per team from collectStats output. teamStats[1] gets home and
     * teamStats[0] away; pass 0 writes to the keyTableA ids and pass 1 to keyTableB.
     */
    private void applyPauseValues(Container panel) throws IOException {
        int[] values = new int[9];
        int[][] teamStats = new int[2][17];
        homeTeam.collectStats(teamStats[1]);
        awayTeam.collectStats(teamStats[0]);

        for (int i = 0; i < 2; i++) {
            int[] curStats = teamStats[i];
            // Entries 0 to 5 copy or sum raw counters. Entries 6 and 8 are integer percentages,
            // and a zero divisor gives 0.
            values[0] = curStats[11] + curStats[10];
            values[1] = curStats[12];
            values[2] = curStats[14];
            values[3] = curStats[16];
            values[4] = curStats[13];
            values[5] = curStats[15];

            int value;
            // With stats 5 = 3, 7 = 2, 4 = 6 and 6 = 4, this gives (3 + 2) * 100 / (6 + 4) = 50,
            // shown as "50%".
            if ((teamStats[i][4] + curStats[6]) != 0) {
                value = ((curStats[5] + curStats[7]) * 100) / (curStats[4] + curStats[6]);
            } else {
                value = 0;
            }

            values[6] = value;
            value = curStats[7];
            values[7] = value;

            if (curStats[6] != 0) {
                // With stat 7 = 2 and stat 6 = 4, this gives 200 / 4 = 50, again shown with a
                // percent sign.
                value = (values[7] * 100) / curStats[6];
            } else {
                value = 0;
            }

            values[8] = value;

            int[] keys = i == 0 ? keyTableA : keyTableB;
            // j and k always step together, so each value goes to the label id and percent flag at
            // the same position. A missing label is skipped.
            for (int j = 0, k = 0; j < 9; j++, k++) {
                LoadScreen label = (LoadScreen) panel.findChild(keys[k]);
                if (label != null) {
                    String text = new StringBuffer().append("").append(values[j]).toString();
                    if (flags[k]) {
                        text = new StringBuffer().append(text).append("%").toString();
                    }
                    label.setText(text, false);
                }
            }
        }

    }

    /**
     * Picks the player of currentPlayer's team with the lowest score, optionally skipping
     * currentPlayer. The score is the squared distance to the ball, and the pick is stored in
     * lastPassIndex and currentPlayer.
     */
    public final void selectClosestPlayer(boolean skipCurrent) {
        Team team = this.currentPlayer.side ? homeTeam : awayTeam;
        int bestIndex = -1;
        int score = 0;
        int bestScore = 0;

        // basketX is on the side opposite facingForward, and (toBasketX, toBasketZ) runs from the
        // ball to (basketX, 0).
        int basketX = this.currentPlayer.facingForward ? -833867 : 833867;

        int toBasketZ = -ball.position.z;
        int toBasketX = basketX - ball.position.x;

        for (int i = 0; i < 5; i++) {
            Racer player;
            if ((player = team.getPlayer(i)) == this.currentPlayer && skipCurrent) {
                continue;
            }

            // Players whose brain.state is 5 are never picked.
            if (player.brain.state != 5) {
                int dx = player.position.x - ball.position.x;
                int dz = player.position.z - ball.position.z;
                score = (int) BaseCanvas.lengthSquared(dx, dz);
                // players behind the ball relative to the basket count as farther away
                if (BaseCanvas.fixedMul(toBasketZ, dz) + BaseCanvas.fixedMul(toBasketX, dx) < 0) {
                    // Quadrupling means a player behind the ball at squared distance 100 scores
                    // 400, and so beats a player in front only when that player's score is above
                    // 400.
                    score <<= 2;
                }

                if (bestIndex < 0 || score < bestScore) {
                    bestScore = score;
                    bestIndex = i;
                }
            }
        }

        // bestIndex stays -1 when every player was skipped, and this check only logs.
        if (bestIndex < 0) {
            System.out.println("VASSERT failed ::iIndex >= 0");
        }

        this.lastPassIndex = bestIndex;
        this.currentPlayer = team.getPlayer(this.lastPassIndex);
    }

    public final void setPassTargetIndex(int newSlot) {
        // The range check only logs; newSlot is stored regardless.
        if (newSlot < 0 || newSlot >= 5) {
            System.out.println("VASSERT failed ::iNewIndex >= 0 && iNewIndex < Game.kTeamSize");
        }

        this.passTargetIndex = newSlot;
    }

    /**
     * Sets passTargetIndex to a teammate of currentPlayer. In team mode 1 it is the one furthest toward
     * its attacking side by x. Otherwise the four teammates are scored by facing and rank, and the
     * highest score wins.
     */
    public final void selectBestPassTarget() {
        Racer best = null;
        Team team = this.getOwnTeam(this.currentPlayer);

        if (team.mode == 1) {
            for (int i = 0; i < 5; i++) {
                Racer candidate;
                if ((candidate = team.getPlayer(i)) == this.currentPlayer) {
                    continue;
                }

                // The test uses candidate.facingForward: larger x wins when true, smaller x when
                // false. The first teammate seeds best.
                if (best == null || (candidate.facingForward ? (candidate.position.x > best.position.x)
                                       : (candidate.position.x < best.position.x))) {
                    best = candidate;
                }
            }
        } else {
            boolean attacksRight = this.currentPlayer.facingForward;
            int count = 0;

            int i;
            Racer candidate;
            for (i = 0; i < 5; i++) {
                if ((candidate = team.getPlayer(i)) != this.currentPlayer) {
                    this.passCandidates[count] = candidate;
                    int dx = candidate.position.x - this.currentPlayer.position.x;
                    int dz = candidate.position.z - this.currentPlayer.position.z;
                    int distance = (int) BaseCanvas.lengthSquared(dx, dz);
                    // dot projects the offset onto currentPlayer.heading. alignment is dot
                    // squared over squared distance, and a teammate on the same spot counts as
                    // 0x10000.
                    int dot = BaseCanvas.fixedMul(dx, this.currentPlayer.heading.x) +
                                BaseCanvas.fixedMul(dz, this.currentPlayer.heading.z);
                    int alignment;
                    if (distance == 0) {
                        alignment = 0x10000;
                    } else {
                        alignment = BaseCanvas.fixedDiv(BaseCanvas.fixedMul(dot, dot), distance);
                    }

                    // Teammates on the half matching attacksRight (x ≥ 0 when true, x ≤ 0 when
                    // false) keep their alignment, negated when behind (dot < 0). Others get
                    // -655360.
                    if ((!attacksRight || candidate.position.x >= 0) && (attacksRight || candidate.position.x <= 0)) {
                        if (dot < 0) {
                            alignment = -alignment;
                        }
                    } else {
                        alignment = -655360;
                    }

                    // rank is the team index of the candidate's slot shifted left 16 bits. The
                    // stored score is that rank scaled by the constants, then multiplied by
                    // alignment.
                    int rank = team.positionOf(candidate.slot) << 16;
                    this.passScores[count] = BaseCanvas.fixedMul(BaseCanvas.fixedMul(0, 6554), 19661) +
                                               BaseCanvas.fixedMul(BaseCanvas.fixedMul(rank, 655360), 45875);
                    this.passScores[count] = BaseCanvas.fixedMul(this.passScores[count], alignment);
                    this.passOrder[count] = count;
                    ++count;
                }
            }

            // Exactly four entries are expected because currentPlayer is skipped, and the scratch
            // arrays hold only four.
            if (count != 4) {
                System.out.println("VASSERT failed ::iPlayerNum == Game.kTeamSize - 1");
            }

            // Sorts the index array passOrder so the scores it points to fall from first to
            // last. Equal scores are not swapped, and element 0 then points at the highest-scoring
            // teammate in passCandidates.
            for (i = 0; i < 3; ++i) {
                for (int j = i; j < 4; ++j) {
                    if (this.passScores[this.passOrder[i]] <
                        this.passScores[this.passOrder[j]]) {
                        int swap = this.passOrder[i];
                        this.passOrder[i] = this.passOrder[j];
                        this.passOrder[j] = swap;
                    }
                }
            }

            best = this.passCandidates[this.passOrder[0]];
        }

        this.passTargetIndex = best.slot;
    }

    public final boolean isPassRestricted() {
        return this.hasFlag(10);
    }

    public final void setPassRestricted(boolean pending) {
        this.setActionBit(10, pending);
    }

    public final boolean isFreeThrowPending() {
        return this.hasFlag(15);
    }

    /**
     * Hands the ball to player, pins the lead player's blend target to its own position, then
     * passes the ball to the leader at that spot. Action bit 2 is cleared at the end.
     */
    public final void tipJumpBall(Racer player, int time) throws IOException {
        System.out.println((new StringBuffer()).append("tipJumpBall -- ").append(player).toString());
        Team team = player.side ? homeTeam : awayTeam;
        Racer leader = team.getPlayerByPosition(0);
        ball.setPassLimits(true, true, null, null);
        ball.setHandler(player, false, time, 0);
        leader.brain.moveToward(leader.position, time);
        ball.passBall(leader, leader.position, 65536, time, 0);
        this.setActionBit(2, false);
    }

    public final void beginInboundPlay(Racer player, int time) {
        // Resets jumpBallTimer and sets action bit 17; player and time are not read.
        this.jumpBallTimer = 0;
        this.setActionBit(17, true);
    }

    public final void beginDeadBall(Racer player, int time) {
        this.setActionBit(18, true);
    }

    public final void beginTimeoutBreak(Racer player, int time) {
        // Acts only when freeThrowsLeft is positive: it sets bit 19 and a deadline 2500 after time, so
        // time 10000 gives freeThrowStartTime 12500.
        if (this.freeThrowsLeft > 0) {
            this.setActionBit(19, true);
            this.freeThrowStartTime = time + 2500;
        }
    }

    public final boolean isAwayHuman() {
        return this.hasFlag(5);
    }

    public final boolean isHomeHuman() {
        return this.hasFlag(4);
    }

    /**
     * Swaps lineup[position] with benchPlayers[bench] for the home (index 0) or away (1) team. The
     * range checks only log. For the active arrays, the swap is refused with nothing changed when
     * the outgoing lineup player is the current foul shooter; isPlayerAvailable always returns
     * true.
     */
    public final boolean swapPlayers(int position, int bench, boolean home, boolean active) {
        int teamIndex = home ? 0 : 1;
        short[] lineup = active ? this.activeLineups[teamIndex] : this.playTable[teamIndex];
        short[] benchPlayers = active ? this.activeBenches[teamIndex] : this.actionTable[teamIndex];
        if (position < 0) {
            System.out.println("VASSERT failed ::iPosition >= 0");
        }

        if (position >= 5) {
            System.out.println("VASSERT failed ::iPosition < Game.kTeamSize");
        }

        if (bench < 0) {
            System.out.println("VASSERT failed ::iBench >= 0");
        }

        if (bench >= 10) {
            System.out.println("VASSERT failed ::iBench < (Game.kRosterSize - Game.kTeamSize)");
        }

        if (active && (!this.isPlayerAvailable(benchPlayers[bench], home) || !this.isEligibleForFoulShot(lineup[position], home))) {
            return false;
        } else {
            short swap = lineup[position];
            lineup[position] = benchPlayers[bench];
            benchPlayers[bench] = swap;
            return true;
        }
    }

    public final boolean isPlayerAvailable(int playerId, boolean home) {
        return true;
    }

    /**
     * freeThrowShooter encodes the foul shooter: positive n means home slot n - 1, negative n means away
     * slot -n - 1, and 0 means none. For example, -2 checks away slot 1. Returns false only when
     * that shooter's info.id equals playerId.
     */
    public final boolean isEligibleForFoulShot(short playerId, boolean home) {
        if (this.freeThrowShooter != 0) {
            Racer shooter;
            if (this.freeThrowShooter > 0) {
                shooter = this.homeTeam.getPlayer(this.freeThrowShooter - 1);
            } else {
                shooter = this.awayTeam.getPlayer(-this.freeThrowShooter - 1);
            }

            if (shooter == null) {
                System.out.println("VASSERT failed ::pFoulShooter != null");
            }

            if (shooter.info.id == playerId) {
                return false;
            }
        }

        return true;
    }

    public final boolean isTimeoutRequested() {
        return this.hasFlag(26);
    }

    /**
     * Both getters index directly with no range check, so callers must stay within the ranges
     * swapPlayers checks.
     */
    public final short getActiveLineupPlayer(int position, boolean home) {
        int teamIndex = home ? 0 : 1;
        return this.activeLineups[teamIndex][position];
    }

    public final short getActiveBenchPlayer(int bench, boolean home) {
        int teamIndex = home ? 0 : 1;
        return this.activeBenches[teamIndex][bench];
    }

    /**
     * Returns the lineup index 0 to 4 that holds playerId, or -1.
     */
    public final short findLineupIndex(short playerId, boolean home, boolean active) {
        int teamIndex = home ? 0 : 1;
        short[] lineup = active ? this.activeLineups[teamIndex] : this.playTable[teamIndex];

        for (short index = 0; index < 5; ++index) {
            if (lineup[index] == playerId) {
                return index;
            }
        }

        return -1;
    }

    public final short findBenchIndex(short playerId, boolean home, boolean active) {
        Team team = home ? homeTeam : awayTeam;
        int teamIndex = home ? 0 : 1;
        short[] benchPlayers = active ? this.activeBenches[teamIndex] : this.actionTable[teamIndex];

        // Searches team.size - 5 bench entries, the roster less the five on court, and returns -1
        // when the id is absent.
        for (short index = 0; index < team.size - 5; ++index) {
            if (benchPlayers[index] == playerId) {
                return index;
            }
        }

        return -1;
    }

    /**
     * True only when player's team is level or behind and difficulty is nonzero. Then gameClock
     * under 15000 is enough; otherwise the extended time must reach 96000, because periods must be
     * at least 4 for (periods >> 2) * 2 to be positive.
     */
    public final boolean isIntentionalFoulSituation(Racer player) {
        Team ownTeam = this.getOwnTeam(player);
        Team opponentTeam = this.getOpponentTeam(player);
        if (ownTeam.score <= opponentTeam.score && this.difficulty != 0) {
            int clock = this.gameClock;
            if (this.gameClock < 15000) {
                return true;
            }

            // With period below 3, each step up to 3 adds periodLength. Clock 30000,
            // period 1 and periodLength 40000 give 110000, so periods is 4 and possessions
            // 2: true. With period 3 and clock 30000, periods is 1: false.
            int remaining = clock + (this.period < 3 ? (3 - this.period) * this.periodLength : 0);
            int periods = remaining / 24000;
            int possessions = (periods >> 2) * 2;

            if (possessions > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The ball argument is not read; only activeUnit is cleared.
     */
    public final void clearBallHandler(Ball ball) {
        this.activeUnit = null;
    }

    /**
     * activeUnit is set before placePlayer runs.
     */
    public final void setActiveUnit(Racer player, Ball ball, Vec3 target, int time) {
        this.activeUnit = player;
        this.placePlayer(player, time, target);
    }

    /**
     * Ball asks this before calling a downward touch above the rim goaltending. It is the same
     * rule test that foul applies to foul type 8.
     */
    public final boolean isGoaltendingActive() {
        return !isOptionSet(2) || isOptionSet(FOUL_FLAGS[8]);
    }

    /**
     * A block is not counted while the match ignores fouls (bits 20, 22 and 15, as in foul).
     */
    public final boolean isBlockIgnored() {
        return hasFlag(20) || hasFlag(22) || hasFlag(15);
    }

    /**
     * Time into the player's current move: the move clock starts at moveStart, as placePlayer
     * seats the sprite animation.
     */
    public final int animationTime(Racer player, int time) {
        return time - player.moveStart;
    }

    /**
     * Racer reports the start of its pass here. Nothing in the code shows more for the match to
     * do, so it does nothing.
     */
    public final void onPass(Ball ball, Racer passer, int time) {
    }

    /**
     * Racer reports a late-game play by the inbounder here (brain state 5, period 3 or later, two
     * minutes or less). Nothing in the code shows what the match keeps of it.
     */
    public final void markClutchPlay() {
    }
}
