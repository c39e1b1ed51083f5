/*
 * Runs a two-team ball match on a court: it holds both teams, the ball, the game and shot clocks,
 * foul and possession state, and a word of action bits read through hasFlag and written through
 * setActionBit. updateFrame is the per-tick driver. It scales the frame step, runs down the
 * clocks, moves the teams and then the ball, updates the on-screen indicators and raises
 * violations or the end-of-clock sequence. loadAssets resets that state before each restart and
 * sets up either a jump ball or an inbound. saveState and loadState stream the same fields in one
 * fixed order. placePlayer turns a player's animation frame into a pixel-offset anchor point.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class Pitch extends Container {
    private static final int[] frameIds = {332, 0, 333, 341, 337, 335, 327, 328, 329, 340, 338, 336, 326, 330, 0, 334};

    /**
     * One entry per animation id (31 entries), the same indexing as PLAY_TABLE.
     */
    private static final int[] frameDurations = {533, 1100, 800, 967, 500, 467, 1967, 5367, 567, 1967, 1300, 567, 567, 567, 833, 567, 833, 1367, 2333, 2267, 1633, 467, 1667, 1600, 1433, 667, 667, 4667, 2500, 2167, 2000};
    /**
     * Maps an animation id (0 to 30) to a column of animSprites, so several animations can share
     * one sprite pool entry.
     */
    private static final int[] PLAY_TABLE = {9, 12, 7, 2, 15, 5, 12, 1, 13, 13, 7, 13, 5, 15, 6, 8, 12, 4, 14, 0, 3, 11, 4, 4, 4, 8, 8, 6, 10, 7, 7};
    private static final int[] FOUL_FLAGS = {5, 6, 4, -1, 3, 12, -1, -1, 10, 8, 13, 8, 7, 9};
    private Rect viewRect = new Rect(0, 0, 0, 0);
    private FixedVec3 aimVector = new FixedVec3(0, 0, 0);
    private static final int[] keyTableA = {-410736520, -257623320, 2131235237, -999637483, 1770260123, -1825377841, 729320493, -1671988633, -18433438};

    private static final int[] keyTableB = {1053877900, 1924190721, 1674852851, -659122621, -640863542, 691770244, -1691240324, -2138353103, 1732954392};
    private int[] lastPlayerIds = new int[4];
    private int[] lastPlayerTimes = new int[4];

    private Player2[] slotPlayers = new Player2[4];
    /**
     * Each of these tables is indexed [direction 0..3][frame][0 or 1]; placePlayer reads entry 0
     * as an x pixel offset centred on 32 and entry 1 as a y offset measured from 55.
     */
    private static final byte[][][] animTableA;
    private static final byte[][][] animTableB;
    private static final byte[][][] animTableC;
    private static final byte[][][] animTableD;
    private static final byte[][][] animTableA2;
    private static final byte[][][] animTableB2;
    private static final byte[][][] animTableG;
    private static final byte[][][] animTableH;
    private static final byte[][][] animTableI;
    private static final byte[][][] animTableJ;
    /**
     * Reused output vector: updateFrame fills it through placePlayer for activeUnit and then
     * copies it into the ball position.
     */
    private FixedVec3 cameraPos = new FixedVec3();
    private static Rect scratchRect;
    private short pendingCount = 0;
    public Player2 currentPlayer;
    public Team homeTeam;
    public Team awayTeam;
    private Ball ball;
    /**
     * Match time, advanced only by the scaled step in updateFrame; lastPlayStart, lastRedrawTime,
     * lastSpawnTime and dialogTicks are all stamped from it and compared against it.
     */
    private int gameTime;
    private int lastPassIndex;
    public int activeSlot;
    public int selectedIndex;
    public int focusIndex2;
    /**
     * Counts down by the frame step and is clamped at zero; it stays frozen while action bit 2 is
     * set.
     */
    public int gameClock;
    /**
     * Runs down like gameClock but is frozen by action bit 3; loadAssets resets it to 24000.
     */
    public int shotClock;
    private int nextTimeout;
    private int cooldownEnd;
    private int touchEndX;
    private int cachedAimDistance;
    /**
     * Possession side: 1 when the home side (teamSide true) has the ball, -1 for the other side, 0
     * right after loadAssets.
     */
    public int controlMode;
    public int lastPlayStart;
    private int lastTickA;
    private int jumpBallTime;
    /**
     * Holds a snapshot of homeTeam.changeCount; updateFrame compares the two to decide when to
     * call initCourt.
     */
    private int homeFouls;
    /**
     * Snapshot of awayTeam.changeCount, compared in the same way to decide on initPlayers.
     */
    private int awayFouls;
    private int beepLevel;
    public int ballInPlay;
    private int flagBits;
    private int jumpBallTimer;
    private int cursorRow;
    private int foulPending;
    /**
     * Encoded like readPlayerRef values: positive means home player index+1, negative means away
     * player -(index+1).
     */
    private int foulerIndex;
    /**
     * Same signed encoding as foulerIndex; while action bit 15 is set it names the player the ball
     * goes to.
     */
    private int enemyCount;
    private int foulStatus;
    private int attackTicks;
    private int aimY;
    private int aimX;
    private int scoreValue;
    private int levelIndex;
    /**
     * This table and the three after it have two rows, one per side. Rows hold 5 or 10 shorts, and
     * saveState and loadState stream them interleaved.
     */
    private short[][] playTable;
    private short[][] actionTable;
    private short[][] activeLineups;
    private short[][] activeBenches;
    private FixedVec3 ballVelocity;
    private int ballState;
    private int pauseState;
    private int pathStep;
    private int lastUpdateTime;
    private int lastRedrawTime;
    private int[] candidateIndex;
    private int[] candidateScore;
    private int actionFrame;
    private int pendingFlags;
    private int fadeTicks;
    private int focusIndex;
    private int actionMask;
    public Image backgroundImage;
    public boolean autoTargeting;
    private int currentAngle;
    private int lastAngle;
    private int lockedSlot;
    private int meterCenter;
    public Player2 activeUnit;
    private int stepCounterA;
    private int stepCounterB;
    private Rect boardRect;
    private int animFrameA;
    private int animFrameB;
    private int animTickA;
    private int lastSpawnTime;
    private Shape[][] animSprites;
    private PlayerIndicator homeIndicator;
    private PlayerIndicator awayIndicator;
    private PlayerIndicator ballIndicator;
    private int dialogTicks;
    private Shape messagePanel;
    private String playText;
    private int[] statsBuffer;

    /**
     * Starts the anchor at the player's x and z with courtY as height, then adds a per-frame
     * offset scaled by perspective. The offset comes from a table chosen by animation id and by
     * facing direction. The int parameter is not read.
     */
    public final void placePlayer(Player2 player, int i, FixedVec3 fixedVec3) {
        fixedVec3.xCoord = player.position.xCoord;
        fixedVec3.yCoord = player.courtY;
        fixedVec3.zCoord = player.position.zCoord;
        // These checks only print a line. An out-of-range animId still reaches PLAY_TABLE and
        // throws ArrayIndexOutOfBoundsException.
        if (player.animId < 0) {
            System.out.println("VASSERT failed ::pPlayer.m_eBlendIn >= 0");
        }
        if (player.animId >= 31) {
            System.out.println("VASSERT failed ::pPlayer.m_eBlendIn < _Player.kAnimation_Count");
        }
        int i2 = player.animId;
        // Row 0 of animSprites holds the home side's sprites and row 1 the other side's.
        int directionToIndex = player.teamSide ? 0 : 1;
        Shape poolEntry = animSprites[directionToIndex][PLAY_TABLE[i2]];
        int directionToIndex2 = 0;
        FixedVec3 fixedVec32 = player.facing;
        // The dominant facing axis picks a direction. x wins only when strictly larger, so ties go
        // to the z branch. Example: facing (3,0,-5) has |3| < |5| and z < 0, so the direction is 2
        // and z is decremented by one raw unit.
        if (Math.abs(fixedVec32.xCoord) > Math.abs(fixedVec32.zCoord)) {
            if (fixedVec32.xCoord > 0) {
                directionToIndex2 = 1;
            } else {
                directionToIndex2 = 3;
            }
            fixedVec3.zCoord++;
        } else if (fixedVec32.zCoord > 0) {
            directionToIndex2 = 0;
            fixedVec3.zCoord++;
        } else {
            directionToIndex2 = 2;
            fixedVec3.zCoord--;
        }
        // The animation is re-seated and then advanced to the current gameTime, so frameIndex
        // describes this moment before any table lookup.
        poolEntry.setAnimation(directionToIndex2, player.animTime);
        poolEntry.advanceTime(this.gameTime);
        int frameIndex2 = poolEntry.frameIndex;
        // Zeroed first so that animation ids with no table fall through with both offsets at zero.
        this.stepCounterA = 0;
        this.stepCounterB = 0;
        byte[][][] bArr = (byte[][][]) null;
        // Animation ids that share a table are grouped. Each assert bound is the number of frames
        // that table holds for a direction.
        switch (i2) {
            case 1:
            case 16:
                if (frameIndex2 < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frameIndex2 >= 1) {
                    System.out.println("VASSERT failed ::iFrame < 1");
                }
                bArr = animTableB2;
                break;
            case 2:
            case 29:
            case 30:
                if (frameIndex2 < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frameIndex2 >= 9) {
                    System.out.println("VASSERT failed ::iFrame < 9");
                }
                bArr = animTableJ;
                break;
            case 3:
                if (frameIndex2 < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frameIndex2 >= 10) {
                    System.out.println("VASSERT failed ::iFrame < 10");
                }
                bArr = animTableA;
                break;
            case 14:
            case 25:
            case 26:
            case 27:
                if (frameIndex2 < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frameIndex2 >= 9) {
                    System.out.println("VASSERT failed ::iFrame < 9");
                }
                bArr = animTableI;
                break;
            case 15:
                if (frameIndex2 < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frameIndex2 >= 6) {
                    System.out.println("VASSERT failed ::iFrame < 6");
                }
                bArr = animTableH;
                break;
            case 17:
            case 22:
            case 23:
            case 24:
                if (frameIndex2 < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frameIndex2 >= 11) {
                    System.out.println("VASSERT failed ::iFrame < 11");
                }
                bArr = animTableC;
                break;
            case 19:
                if (frameIndex2 < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frameIndex2 >= 15) {
                    System.out.println("VASSERT failed ::iFrame < 15");
                }
                bArr = animTableG;
                break;
            case 20:
                if (frameIndex2 < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frameIndex2 >= 13) {
                    System.out.println("VASSERT failed ::iFrame < 13");
                }
                bArr = animTableA2;
                break;
            case 21:
                if (frameIndex2 < 0) {
                    System.out.println("VASSERT failed ::iFrame >= 0");
                }
                if (frameIndex2 >= 6) {
                    System.out.println("VASSERT failed ::iFrame < 6");
                }
                bArr = animTableB;
                break;
            case 28:
                // This case clamps instead of asserting, so frames 7 and later reuse frame 6 of
                // animTableD.
                if (frameIndex2 >= 7) {
                    frameIndex2 = 6;
                }
                bArr = animTableD;
                break;
        }
        // With no table, stepCounterA stays 0, so the x shift below becomes (0-32) units times
        // scale rather than zero.
        if (bArr != null) {
            this.stepCounterA = bArr[directionToIndex2][frameIndex2][0];
            this.stepCounterB = bArr[directionToIndex2][frameIndex2][1];
        }
        // Horizontal and vertical offsets use separate scale factors taken from the player's
        // position.
        int scale = getScale(player.position);
        int computeScale = computeScale(player.position);
        // The pixel offset is shifted into fixed point before scaling. Example: stepCounterA 40
        // gives (40-32)<<16, eight units, times scale.
        fixedVec3.xCoord += Util.fixedMul(this.stepCounterA - 32 << 16, scale);
        // A zero y entry means "no data" and gives a flat +65536 instead of (55-0) scaled units.
        if (this.stepCounterB != 0) {
            fixedVec3.yCoord += Util.fixedMul(55 - this.stepCounterB << 16, computeScale);
        } else {
            fixedVec3.yCoord += 65536;
        }
    }

    /**
     * Reads the signed reference that writePlayerRef writes. 0 is null, n > 0 is home player n-1,
     * and n < 0 is away player -n-1. Example: -3 resolves to away player 2.
     */
    public final Player2 readPlayerRef(DataInputStream dataInputStream) throws IOException {
        int readInt = dataInputStream.readInt();
        if (readInt == 0) {
            return null;
        }
        if (readInt > 0) {
            return this.homeTeam.getPlayer(readInt - 1);
        }
        return this.awayTeam.getPlayer((-readInt) - 1);
    }

    public final void writePlayerRef(Player2 player2, DataOutputStream dataOutputStream) throws IOException {
        int i;
        // Inverse of readPlayerRef; the +1 and -1 keep index 0 distinct from the null value 0.
        if (player2 == null) {
            i = 0;
        } else if (player2.teamSide) {
            i = player2.teamIndex + 1;
        } else {
            i = (-player2.teamIndex) - 1;
        }
        dataOutputStream.writeInt(i);
    }

    /**
     * Must read in exactly the order saveState writes. A bad magic or version only prints a line,
     * so reading continues and later fields may be misaligned.
     */
    private void loadState(DataInputStream dataInputStream) throws IOException {
        int readInt = dataInputStream.readInt();
        int readInt2 = dataInputStream.readInt();
        if (readInt != 2005406260) {
            System.out.println("VASSERT failed ::iMagicID == kSavedGame_MagicID");
        }
        if (readInt2 != 536870964) {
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
        this.activeSlot = dataInputStream.readInt();
        this.selectedIndex = dataInputStream.readInt();
        this.focusIndex2 = dataInputStream.readInt();
        this.gameClock = dataInputStream.readInt();
        this.shotClock = dataInputStream.readInt();
        this.nextTimeout = dataInputStream.readInt();
        this.cooldownEnd = dataInputStream.readInt();
        this.touchEndX = dataInputStream.readInt();
        this.cachedAimDistance = dataInputStream.readInt();
        this.controlMode = dataInputStream.readInt();
        this.lastPlayStart = dataInputStream.readInt();
        this.lastTickA = dataInputStream.readInt();
        this.jumpBallTime = dataInputStream.readInt();
        this.homeFouls = dataInputStream.readInt();
        this.awayFouls = dataInputStream.readInt();
        this.beepLevel = dataInputStream.readInt();
        this.foulPending = dataInputStream.readInt();
        this.foulerIndex = dataInputStream.readInt();
        this.enemyCount = dataInputStream.readInt();
        this.foulStatus = dataInputStream.readInt();
        this.attackTicks = dataInputStream.readInt();
        this.aimY = dataInputStream.readInt();
        this.aimX = dataInputStream.readInt();
        this.scoreValue = dataInputStream.readInt();
        this.levelIndex = dataInputStream.readInt();
        this.lastSpawnTime = dataInputStream.readInt();
        this.lastRedrawTime = dataInputStream.readInt();
        // The candidateIndex, playTable, actionTable, activeLineups and activeBenches arrays must
        // already be allocated, because loading writes into them in place.
        for (int readInt3 = 0; readInt3 < 4; readInt3++) {
            this.candidateIndex[readInt3] = dataInputStream.readInt();
        }
        this.currentAngle = dataInputStream.readInt();
        this.lastAngle = dataInputStream.readInt();
        this.lockedSlot = dataInputStream.readInt();
        this.actionMask = dataInputStream.readInt();
        // For each side, five interleaved pairs (playTable, activeLineups) come first, then ten
        // pairs (actionTable, activeBenches).
        for (int readInt4 = 0; readInt4 < 2; readInt4++) {
            for (int readInt5 = 0; readInt5 < 5; readInt5++) {
                this.playTable[readInt4][readInt5] = dataInputStream.readShort();
                this.activeLineups[readInt4][readInt5] = dataInputStream.readShort();
            }
            for (int readInt6 = 0; readInt6 < 10; readInt6++) {
                this.actionTable[readInt4][readInt6] = dataInputStream.readShort();
                this.activeBenches[readInt4][readInt6] = dataInputStream.readShort();
            }
        }
        // Fields not read here, such as stepCounterA, animFrameA or activeUnit, keep whatever
        // values they had before the load.
        this.ballVelocity.readFrom(dataInputStream);
        this.ballState = dataInputStream.readInt();
        this.pauseState = dataInputStream.readInt();
        this.pathStep = dataInputStream.readInt();
        this.lastUpdateTime = dataInputStream.readInt();
        this.flagBits = dataInputStream.readInt();
        this.jumpBallTimer = dataInputStream.readInt();
        this.cursorRow = dataInputStream.readInt();
        this.ballInPlay = dataInputStream.readInt();
        this.pendingFlags = dataInputStream.readInt();
        this.fadeTicks = dataInputStream.readInt();
        this.focusIndex = dataInputStream.readInt();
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
        dataOutputStream.writeInt(this.activeSlot);
        dataOutputStream.writeInt(this.selectedIndex);
        dataOutputStream.writeInt(this.focusIndex2);
        dataOutputStream.writeInt(this.gameClock);
        dataOutputStream.writeInt(this.shotClock);
        dataOutputStream.writeInt(this.nextTimeout);
        dataOutputStream.writeInt(this.cooldownEnd);
        dataOutputStream.writeInt(this.touchEndX);
        dataOutputStream.writeInt(this.cachedAimDistance);
        dataOutputStream.writeInt(this.controlMode);
        dataOutputStream.writeInt(this.lastPlayStart);
        dataOutputStream.writeInt(this.lastTickA);
        dataOutputStream.writeInt(this.jumpBallTime);
        dataOutputStream.writeInt(this.homeFouls);
        dataOutputStream.writeInt(this.awayFouls);
        dataOutputStream.writeInt(this.beepLevel);
        dataOutputStream.writeInt(this.foulPending);
        dataOutputStream.writeInt(this.foulerIndex);
        dataOutputStream.writeInt(this.enemyCount);
        dataOutputStream.writeInt(this.foulStatus);
        dataOutputStream.writeInt(this.attackTicks);
        dataOutputStream.writeInt(this.aimY);
        dataOutputStream.writeInt(this.aimX);
        dataOutputStream.writeInt(this.scoreValue);
        dataOutputStream.writeInt(this.levelIndex);
        dataOutputStream.writeInt(this.lastSpawnTime);
        dataOutputStream.writeInt(this.lastRedrawTime);
        // Only the four candidateIndex entries are written; candidateScore is not part of the
        // stream.
        for (int writeInt = 0; writeInt < 4; writeInt++) {
            dataOutputStream.writeInt(this.candidateIndex[writeInt]);
        }
        dataOutputStream.writeInt(this.currentAngle);
        dataOutputStream.writeInt(this.lastAngle);
        dataOutputStream.writeInt(this.lockedSlot);
        dataOutputStream.writeInt(this.actionMask);
        for (int i = 0; i < 2; i++) {
            for (int i2 = 0; i2 < 5; i2++) {
                dataOutputStream.writeShort(this.playTable[i][i2]);
                dataOutputStream.writeShort(this.activeLineups[i][i2]);
            }
            for (int i3 = 0; i3 < 10; i3++) {
                dataOutputStream.writeShort(this.actionTable[i][i3]);
                dataOutputStream.writeShort(this.activeBenches[i][i3]);
            }
        }
        this.ballVelocity.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.ballState);
        dataOutputStream.writeInt(this.pauseState);
        dataOutputStream.writeInt(this.pathStep);
        dataOutputStream.writeInt(this.lastUpdateTime);
        dataOutputStream.writeInt(this.flagBits);
        dataOutputStream.writeInt(this.jumpBallTimer);
        dataOutputStream.writeInt(this.cursorRow);
        dataOutputStream.writeInt(this.ballInPlay);
        dataOutputStream.writeInt(this.pendingFlags);
        dataOutputStream.writeInt(this.fadeTicks);
        dataOutputStream.writeInt(this.focusIndex);
    }

    /**
     * Fits boardRect to the scoreboard size. When arg1 is set, the rectangle starts 19 down and
     * loses 34 in height. Example: 240 high becomes (0, 19, w, 206). arg2 is not read.
     */
    private void drawScoreboard(boolean arg1, boolean arg2) {
        int scoreboardX = scoreboardX();
        int scoreboardY = scoreboardY();
        if (arg1) {
            scoreboardY -= 19;
            scoreboardY -= 15;
            this.boardRect.setBounds(0, 19, scoreboardX, scoreboardY);
        } else {
            this.boardRect.setBounds(0, 0, scoreboardX, scoreboardY);
        }
    }

    private void updateFrame(int arg0) throws IOException {
        // i is the integer time step and i2 the fixed-point step; each later branch rescales both
        // together.
        int i = this.animFrameB;
        int i2 = this.animTickA;
        refreshPlayers();
        // Bits 11 and 12 mark a hold phase and a delay phase, both timed from lastRedrawTime. When
        // neither phase has ended, time is slowed: bit 12 gives 3/4 speed and bit 11 alone gives
        // 1/4. Example: i = 40 becomes 30 under bit 12, or 10 under bit 11.
        if (hasFlag(11) || hasFlag(12)) {
            int i3 = this.gameTime - this.lastRedrawTime;
            // The hold ends when the handler's holdLimit has elapsed or the game clock hits zero.
            // With no handler, only the clock can end it.
            if (hasFlag(11) && ((this.ball.handler != null && i3 >= this.ball.handler.attributes.holdLimit) || this.gameClock == 0)) {
                finishHold(this.gameTime);
            } else if (hasFlag(12) && (i3 >= 1000 || this.gameClock == 0)) {
                finishDelay(this.gameTime);
            } else {
                if (hasFlag(12)) {
                    i *= 3;
                    i2 *= 3;
                }
                i >>= 2;
                i2 >>= 2;
            }
        } else if (this.actionFrame > 0) {
            this.actionFrame -= i;
        }
        // With option 22 on, no locked slot and auto-targeting enabled, both steps are multiplied
        // by meterCenter as a fixed-point factor.
        if (((VectorBuffer) this.owner).getOption(22) != 0 && this.lockedSlot < 0 && this.autoTargeting) {
            int fixedMul = Util.fixedMul(i2, this.meterCenter);
            i = Util.fixedToInt(Util.fixedMul(Util.intToFixed(i), this.meterCenter));
            i2 = fixedMul;
        }
        // This slowdown replaces all earlier scaling with half the raw values. It applies when the
        // current player's side has possession, the ball state is 0, the clock is running and
        // under 3000.
        if (this.currentPlayer.teamSide == (this.controlMode == 1) && this.ball.state == 0 && this.gameClock < 3000 && !hasFlag(2)) {
            i = this.animFrameB >> 1;
            i2 = this.animTickA >> 1;
        }
        this.gameTime += i;
        if (!hasFlag(2)) {
            // Bit 2 freezes the game clock, and bit 3 below freezes the shot clock. Both clamp at
            // zero.
            this.gameClock = Math.max(this.gameClock - i, 0);
        }
        if (!hasFlag(3)) {
            this.shotClock = Math.max(this.shotClock - i, 0);
        }
        // The teams tick, move and advance before the ball updates, and collisions are checked
        // last. Each stage therefore sees positions from the stage before in this frame.
        this.homeTeam.tickPlayers(this.gameTime, i2);
        this.awayTeam.tickPlayers(this.gameTime, i2);
        this.homeTeam.moveTeam(this.currentPlayer, this.ball, this.gameTime, i, i2);
        this.awayTeam.moveTeam(this.currentPlayer, this.ball, this.gameTime, i, i2);
        this.homeTeam.advanceTeam(this.gameTime, i2);
        this.awayTeam.advanceTeam(this.gameTime, i2);
        this.ball.update(this.gameTime, i2);
        checkPlayerCollisions(this.gameTime, i2);
        if (this.ball.handler == null && this.ball.state == 1) {
            setActionBit(30, false);
        }
        // When a pass reaches a teammate of the current player, control and lastPassIndex move to
        // the receiver.
        if (this.ball.isPassing) {
            Player2 obj = null;
            if ((obj = this.ball.handler) != null && obj != this.currentPlayer && obj.teamSide == this.currentPlayer.teamSide) {
                this.lastPassIndex = obj.teamIndex;
                this.currentPlayer = obj;
            }
        }
        // Uses the non-short-circuit &, which gives the same boolean result here. A defender is
        // chosen only while the current player holds the ball outside both timed phases.
        if (this.currentPlayer == this.ball.handler && !hasFlag(11) & !hasFlag(12)) {
            selectBestDefender();
        }
        // The home indicator follows the current player unless a foul is being handled. Bit 15
        // (ball award pending) counts as no foul here.
        if (this.foulStatus == 0 || hasFlag(15)) {
            pickUnitIcon(this.currentPlayer, this.homeIndicator);
            this.homeIndicator.visible = true;
            this.homeIndicator.player = this.currentPlayer;
        } else {
            this.homeIndicator.visible = false;
            setAutoPlay(false);
        }
        Player2 findBallHolder = findBallHolder();
        if (findBallHolder != null && (this.foulStatus == 0 || hasFlag(15)) && !hasFlag(11)) {
            pickUnitIcon(findBallHolder, this.awayIndicator);
            this.awayIndicator.visible = true;
            this.awayIndicator.player = findBallHolder;
        } else {
            this.awayIndicator.visible = false;
        }
        Player2 player2 = this.ball.handler;
        // The ball indicator is only retargeted when the opponent holds the ball. It is not made
        // visible here.
        if (player2 == null || player2.teamSide == this.currentPlayer.teamSide || (this.foulStatus != 0 && !hasFlag(15))) {
            this.ballIndicator.visible = false;
        } else {
            this.ballIndicator.player = player2;
        }
        if (this.ball.isPassing) {
            // The value of action bit 0 before it is recomputed. A set-to-clear change then raises
            // foul(0).
            boolean hasFlag = hasFlag(0);
            Player2 player24 = this.ball.handler;
            if (player24 != null) {
                // With a handler, bit 0 is set only when the handler and the ball are both on the
                // side that the facing direction points to.
                if (player24.facingLeft) {
                    setActionBit(0, player24.position.xCoord > 0 && this.ball.position.xCoord > 0);
                } else {
                    setActionBit(0, player24.position.xCoord < 0 && this.ball.position.xCoord < 0);
                }
            } else {
                boolean z = false;
                // With no handler, the facing of slot 0 on the side named by controlMode decides.
                // Bit 0 is only set on this path, never cleared. An earlier bit is also ignored if
                // the last toucher belongs to the other side.
                Player2 player25 = this.controlMode == 1 ? this.homeTeam.getPlayer(0) : this.awayTeam.getPlayer(0);
                if (player25.facingLeft) {
                    if (this.ball.position.xCoord > 0) {
                        z = true;
                    } else {
                        z = false;
                    }
                } else if (this.ball.position.xCoord < 0) {
                    z = true;
                } else {
                    z = false;
                }
                if (z) {
                    setActionBit(0, z);
                }
                Player2 player26 = this.ball.lastTouchPlayer;
                if (hasFlag && player26 != null && player26.teamSide != player25.teamSide) {
                    hasFlag = false;
                }
            }
            if (!hasFlag(0)) {
                if (hasFlag) {
                    foul(0, player24, null, this.gameTime);
                } else if (this.gameTime > this.lastPlayStart + 8000) {
                    foul(1, player24, null, this.gameTime);
                }
            }
        }
        if (hasFlag(15)) {
            // Decodes enemyCount with the signed scheme of readPlayerRef to find who receives the
            // awarded ball.
            Player2 player27 = this.enemyCount > 0 ? this.homeTeam.getPlayer(this.enemyCount - 1) : this.awayTeam.getPlayer((-this.enemyCount) - 1);
            int i3 = player27.state;
            // The award waits until the receiver is not in states 5, 7, 17 or 18 and the ball is
            // off state 0 and below 32768 in height. Then possession, matchups and action bits are
            // set at once.
            if (i3 != 5 && i3 != 7 && i3 != 18 && i3 != 17 && this.ball.state != 0 && this.ball.position.yCoord < 32768) {
                Player2 player28 = this.foulerIndex > 0 ? this.homeTeam.getPlayer(this.foulerIndex - 1) : this.awayTeam.getPlayer((-this.foulerIndex) - 1);
                this.ball.giveBallTo(player27, this.gameTime);
                this.controlMode = player27.teamSide ? 1 : -1;
                this.homeTeam.assignOpponent(player27, player28, false, this.gameTime);
                this.awayTeam.assignOpponent(player27, player28, false, this.gameTime);
                setActionBit(15, false);
                setActionBit(20, true);
                setActionBit(30, true);
                drawScoreboard(true, false);
                clearPendingInput();
                if (player27 == this.currentPlayer) {
                    requestAction(1);
                }
            }
        } else {
            // At shot-clock zero, holding the ball always counts. A loose ball counts only in
            // state 4 while below 167793 in height. The last toucher is blamed when nobody holds
            // it.
            if (this.shotClock == 0) {
                boolean z2 = false;
                if (this.ball.handler != null) {
                    z2 = true;
                } else {
                    int i4 = this.ball.state;
                    if (i4 == 0) {
                        z2 = false;
                    } else if (i4 == 4) {
                        z2 = this.ball.position.yCoord < 167793;
                    }
                }
                if (z2) {
                    Player2 player29 = this.ball.handler;
                    if (player29 == null) {
                        player29 = this.ball.lastTouchPlayer;
                    }
                    foul(4, player29, null, this.gameTime);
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
                if (this.ball.handler != null || (this.ball.state != 0 && this.ball.position.yCoord < 65536)) {
                    int i5 = this.homeTeam.changeCount;
                    int i6 = this.awayTeam.changeCount;
                    setActionBit(22, true);
                    // lastSpawnTime uses 0 as "not yet stamped" (loadAssets resets it), so only
                    // the first qualifying frame records the time.
                    if (this.lastSpawnTime == 0) {
                        this.lastSpawnTime = this.gameTime;
                    }
                    if (this.ball.handler != null) {
                        this.ball.releaseHandler(this.ball.handler, 0, 0);
                    }
                    this.ball.setPassLimits(false, false, null, null);
                    this.ball.stopMotion();
                    this.homeTeam.resetPositions(this.gameTime);
                    this.awayTeam.resetPositions(this.gameTime);
                    // Bit 21 finishes at once when focusIndex2 is under 3 or both changeCounts
                    // match. Otherwise, 1500 after the stamp, both clocks freeze and pause state 7
                    // is entered.
                    if (this.focusIndex2 < 3 || i5 == i6) {
                        setActionBit(21, true);
                    } else if (this.gameTime - this.lastSpawnTime > 1500) {
                        setActionBit(2, true);
                        setActionBit(3, true);
                        setPauseState(7);
                    }
                }
            }
        }
        updateMeter(this.currentPlayer.position, i);
        handleMoveInput(0, true);
        // When the panel's animation reports completion at frame 1 or later, changed rosters are
        // rebuilt and the changeCount snapshots resynced. A panel still on frame 0 is unhidden
        // instead.
        if (this.messagePanel.isVisible()) {
            if (this.messagePanel.advanceTime(this.gameTime)) {
                if (this.messagePanel.frameIndex >= 1) {
                    if (this.homeFouls != this.homeTeam.changeCount) {
                        initCourt();
                    }
                    if (this.awayFouls != this.awayTeam.changeCount) {
                        initPlayers();
                    }
                    this.homeFouls = this.homeTeam.changeCount;
                    this.awayFouls = this.awayTeam.changeCount;
                }
            } else if (this.messagePanel.isFrameActive(0)) {
                this.messagePanel.setHidden(false);
            }
        }
        // activeUnit is a one-shot request. Its anchor is copied to the ball and the field
        // cleared, so it must be set again each frame it is needed.
        if (this.activeUnit != null) {
            placePlayer(this.activeUnit, this.gameTime, this.cameraPos);
            this.activeUnit = null;
            this.ball.setPosition(this.cameraPos);
        } else {
            this.stepCounterA = 0;
            this.stepCounterB = 0;
        }
    }

    /**
     * Resets per-restart state. focusIndex2 is incremented first, so every later test sees the new
     * value. Example: -1 becomes 0 and leads to a jump ball.
     */
    private void loadAssets() throws IOException {
        // The game clock restarts from selectedIndex, while the shot clock always restarts at
        // 24000.
        this.gameClock = this.selectedIndex;
        this.focusIndex2++;
        this.shotClock = 24000;
        this.beepLevel = 6;
        setActionBit(25, false);
        this.nextTimeout = -1;
        this.cooldownEnd = -1;
        this.jumpBallTime = -1;
        this.touchEndX = -1;
        this.lastSpawnTime = 0;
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
        this.foulStatus = 0;
        this.foulerIndex = 0;
        this.enemyCount = 0;
        this.foulPending = 0;
        this.ballState = -1;
        setActionBit(1, false);
        this.lastRedrawTime = 0;
        this.actionFrame = 0;
        this.activeSlot = -1;
        this.animFrameA = 0;
        this.activeUnit = null;
        // Each team picks a starter for this focusIndex2. Either may be null, and the inbound
        // branch relies on that.
        Player2 selectStarter = this.homeTeam.selectStarter(this.focusIndex2, this.gameTime);
        Player2 selectStarter2 = this.awayTeam.selectStarter(this.focusIndex2, this.gameTime);
        this.ball.setPassLimits(false, false, selectStarter, selectStarter2);
        this.controlMode = 0;
        setActionBit(2, true);
        setActionBit(3, true);
        setActionBit(23, false);
        this.homeFouls = this.homeTeam.changeCount;
        this.awayFouls = this.awayTeam.changeCount;
        // Jump ball when focusIndex2 is 0 or at least 4. The controlled player comes from the side
        // chosen by bit 4, and its slot among the first five becomes lastPassIndex. If it is
        // absent, lastPassIndex keeps its old value.
        if (this.focusIndex2 == 0 || this.focusIndex2 >= 4) {
            this.currentPlayer = hasFlag(4) ? selectStarter : selectStarter2;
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
            this.dialogTicks = this.gameTime;
        } else {
            // Otherwise an inbound goes to the home starter if present, else the away one.
            // focusIndex2 1 and 3 take the ball side from bit 6, while 2 uses the opposite side.
            reassignSelection(selectStarter, selectStarter2, hasFlag(4) ? selectStarter != null : selectStarter2 != null);
            this.ball.beginInbound(selectStarter != null ? selectStarter : selectStarter2);
            boolean z = false;
            if (this.focusIndex2 == 1) {
                if (hasFlag(6)) {
                    z = true;
                }
            } else if (this.focusIndex2 == 2) {
                if (hasFlag(6)) {
                    z = false;
                } else {
                    z = true;
                }
            } else if (hasFlag(6)) {
                z = true;
            }
            this.ball.setPositionCoords(z ? 971610 : -971610, 65536, 131072);
        }
        setPauseState(-1);
        setPauseState(-1);
        // Label text: values below 4 use string 37+focusIndex2, 4 uses string 43 alone, and above
        // 4 a number is prefixed. Example: 6 gives "3" followed by string 43.
        if (this.focusIndex2 < 4) {
            this.playText = Util.getString(37 + this.focusIndex2);
        } else if (this.focusIndex2 > 4) {
            this.playText = new StringBuffer().append(this.focusIndex2 - 4 + 1).append(Util.getString(43)).toString();
        } else {
            this.playText = Util.getString(43);
        }
        updateTimerDisplay(this.gameClock, this.shotClock, false);
        // Values 0 to 3 map to pause states 2 to 5, and every later value shares state 6.
        if (this.focusIndex2 < 4) {
            setPauseState(2 + this.focusIndex2);
        } else {
            setPauseState(6);
        }
        ((VectorBuffer) this.owner).attach(this);
    }
}
