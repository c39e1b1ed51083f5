/*
 * Runs and draws one match screen. onShow clamps the frame time and then takes one of two paths.
 * When flag 26 is set it steps a pause-state machine (menus, results, the free-throw aim meter).
 * Otherwise it advances the play sequence: tip-off countdown, jump ball, free-throw setup and
 * release, or ordinary team updates. paint centres a camera on the ball or its holder, draws the
 * court, then draws players, ball and side panels in depth order, then the HUD and any pause
 * overlay. Shared state lives in numbered flags read by hasFlag and written by setActionBit, plus
 * pauseState, gameTime and the fixed-point aim values used by both the shot logic and the meter
 * drawing.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * paint ends by calling super.paint, so whatever the Container base draws lands on top of the
 * court, HUD and pause menu.
 */
public final class Pitch extends Container
{
    /**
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
     * Static, so it is shared by every instance. It holds the court image size plus 66 extra rows
     * above it and bounds the camera clamp in paint.
     */
    private static Rect mapRect = new Rect();
    private static Vec3 cameraTarget = new Vec3();
    
    private int[] lastPlayerIds = new int[4];
    private int[] lastPlayerTimes = new int[4];
    private Player2[] slotPlayers = new Player2[4];
    
    private Vec3 cameraPos = new Vec3();
    private static Vec3 scratchPointB;
    private short[] order = new short[5];
    
    private short pendingCount = 0;
    
    private static final int[] frameIds = { 0x14C, 0, 0x14D, 0x155, 0x151, 0x14F, 0x147, 0x148, 0x149, 0x154, 0x152, 0x150, 0x146, 0x14A, 0, 0x14E };
    private static final int[] frameDurations = { 533, 1100, 800, 967, 500, 467, 1967, 5367, 567, 1967, 1300, 567, 567, 567, 833, 567, 833, 1367, 2333, 2267, 1633, 467, 1667, 1600, 1433, 667, 667, 4667, 2500, 2167, 2000 };
    private static final int[] keyTableA = { -410736520, -257623320, 2131235237, -999637483, 1770260123, -1825377841, 729320493, -1671988633, -18433438 };
    private static final int[] keyTableB = { 1053877900, 1924190721, 1674852851, -659122621, -640863542, 691770244, -1691240324, -2138353103, 1732954392 };
    
    /**
     * The user's player. The aim meter moves and is drawn only when the ball holder is this
     * player, and computer aim is chosen only when the holder is on the other side.
     */
    public Player2 currentPlayer;
    public Team homeTeam;
    public Team awayTeam;
    
    private Ball ball;
 
    private int gameTime;
    /**
     * While this is zero the teams are not updated in onShow.
     */
    public int gameClock;
    /**
     * Set to 1 or -1 from the free-throw shooter's teamSide when the shooter receives the ball.
     */
    public int controlMode;
    
    /**
     * -1 means the tip-off countdown is still running; any other value is a time compared against
     * gameTime once the jump ball has begun.
     */
    private int jumpBallTime;
    /**
     * Signed shooter code: a positive n is home player n-1, a negative -n is away player n-1, and
     * 0 means none. For example, 3 selects home index 2 and -1 selects away index 0.
     */
    private int freeThrowShooter;
    /**
     * Decremented once per released free throw; reaching zero hands play back to both teams.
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
    private short[][] pointTable;
    
    private int ballState;
    /**
     * Chooses both what onShow does while paused and what paintPauseMenu draws; unknown values
     * only log a message.
     */
    private int pauseState;
    
    private int[] candidateScore;
    private int pendingFlags;
    /**
     * Start time passed to the animated info panel layers, so they play from this moment.
     */
    private int animStartTime;
    
    /**
     * Screen area the camera centres on; its size drives the clamp in paint.
     */
    private Rect boardRect;
    
    private int animFrameB;
    /**
     * Per-frame step derived from the clamped frame time; the aim meter uses it so its speed
     * follows real time, not frame count.
     */
    private int animTickA;
    /**
     * appTime from the previous onShow, used to measure the frame delta.
     */
    private int lastUpdateTime2;
    private Rect listRect;
    private int menuSelection;
    private int menuItemCount;
    private int menuTextWidth;
    private int pauseStartTime;
    private int lastSpawnTime;
    
    /**
     * Set by the activate command and cleared by command 1. While false the menu draws no
     * highlight and every item uses alertFont.
     */
    private boolean isActive;
    /**
     * When true, the next activation sets foulCalled instead of re-enabling controls.
     */
    private boolean hasSubstituted;
    /**
     * Once set, every onShow switches to another screen instead of running play.
     */
    private boolean foulCalled;
    /**
     * Stays 0 until the first activate or resume command; after that, every onShow invalidates the
     * whole window.
     */
    private int pageIndex;
    
    /**
     * Indexed [side][sprite]: side 0 is teamSide true, and the sprite index comes from
     * PLAY_TABLE[blendIn].
     */
    private Shape[][] animSprites;
    private Indicator homeIndicator;
    private Indicator awayIndicator;
    private Indicator ballIndicator;
    
    /**
     * Tip-off countdown origin; the cue window and jump ball start are measured from it.
     */
    private int tipOffTime;
    private int dialogIndex;
    private int dialogRow;
    private int dialogCol;
    
    private Geometry lineupContext;
    
    private BitmapFont bodyFont;
    private BitmapFont alertFont;
    /**
     * Font used only for statusMessage, drawn at y 150 at the end of paint.
     */
    private BitmapFont attackButton;
    
    private Image ballImage;
    private Image highlightImage;
    private Image[] effectImages;
    private Image pitchImage;
    private Shape infoPanel;
    /**
     * Tiled in a row above the court image, with crowdBottomImage tiled directly beneath it.
     */
    private Image arrowImage;
    private Image crowdBottomImage;
    /**
     * Frame of the aim meter; its inner area is the image size minus a 2-pixel border on each
     * side.
     */
    private Image buzzerImage;
    
    /**
     * Canvas translation used while drawing the world; paint undoes it before drawing the HUD.
     */
    private int cameraOffsetX;
    private int cameraOffsetY;
    private int[] orderBuffer;
    /**
     * Thirteen sort keys: indices 0 to 9 are players, 10 and 11 are the side panels, and 12 is the
     * ball. Each key is a depth in the upper 24 bits with the entry index in the low byte.
     */
    private int[] drawOrder;
    private Rect clipRect;
    private Rect menuBackgroundRect;
    private String statusMessage;
    /**
     * Only used here to draw its overlay beneath the pause menu list.
     */
    private VectorBuffer gameCore;

    private static final byte[][][] animTableA2;

    private static final byte[][][] animTableB2;

    /**
     * Maps a player's blendIn, which the asserts in paint expect to be 0 to 30, to the sprite
     * index in animSprites. It has 31 entries, one per blendIn value.
     */
    private static final int[] PLAY_TABLE = { 9, 12, 7, 2, 15, 5, 12, 1, 13, 13, 7, 13, 5, 15, 6, 8, 12, 4, 14, 0, 3, 11, 4, 4, 4, 8, 8, 6, 10, 7, 7 };
    private static final int[] FOUL_FLAGS = { 5, 6, 4, -1, 3, 12, -1, -1, 10, 8, 13, 8, 7, 9 };
    private static final int[] rowOffsets = { 0, 6, 12 };

// METHODS    
    
    
    public final void onShow(int appTime) throws IOException
    {
        // pageIndex becomes nonzero on the first activate or resume and never goes back to 0 in
        // this code, so from then on every frame repaints fully.
        if(pageIndex != 0)
            invalidate();
        
        checkBeepDistance();
        ((VectorBuffer) ((RandomSource)this).application).tick();
        
        if(appTime < lastUpdateTime2)
            System.out.println("VASSERT failed ::iAppTime >= m_iLastTime");
        
        // Clamped to 150 ms so a long stall advances the meter as one 150 ms frame; a 400 ms gap
        // counts as 150.
        animFrameB = Math.min(appTime - lastUpdateTime2, 150);
        lastUpdateTime2 = appTime;
        
        // Converts the clamped delta to fixed point and scales it by 66, giving the per-frame step
        // the aim meter adds or subtracts.
        animTickA = BaseCanvas.fixedMul(BaseCanvas.intToFixed(animFrameB), 66);
        
        // Pause state 15 stops updateState as well; every other pause state keeps it running.
        if(!hasFlag(26) || pauseState != 15)
            updateState();
        
        // While paused, none of the play sequence below runs and updateFrame is skipped; each
        // state either returns or breaks to the return after the switch.
        if(hasFlag(26))
        {
            switch(pauseState)
            {
                // Menu states do nothing per frame; the paused key handlers drive them.
                case 0: // '\0'
                case 1: // '\001'
                case 11: // '\013'
                    return;
                    
                case 2: // '\002'
                    // State 2 closes itself 5000 ms after pauseStartTime.
                    if(BaseCanvas.getElapsedTime() - pauseStartTime > 5000)
                    {
                        setPauseState(-1);
                        return;
                    }
                    break;
                    
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 9: // '\t'
                case 10: // '\n'
                case 12: // '\f'
                case 13: // '\r'
                    return;
                    
                case 7: // '\007'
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
                        // Scores are stored in lineupContext only when titleText is 1 or 2; apply
                        // then runs for every titleText.
                        if((app = (VectorBuffer) ((RandomSource)this).application).titleText == 2 || app.titleText == 1)
                            lineupContext.setScore(homeTeam.colorIndex, awayTeam.colorIndex, homeTeam.score, awayTeam.score);
                        
                        lineupContext.apply(lineupContext.select(app.titleText));
                        return;
                    }
                    break;
                    
                case 14: // '\016'
                {
                    // Aim meter speed depends on the shooter's skill
                    Player2 handler = ball.handler;
                    // Shooting skill is taken relative to 50. At exactly 50 the subtracted term is
                    // zero, so the speed starts at 0x10000; higher skill gives a smaller value and
                    // a slower meter.
                    int speed = 0x10000 - BaseCanvas.fixedMul(handler.attributes.shooting - 50 << 16, 1337);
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
                            aimY += BaseCanvas.fixedMul(speed, animTickA);
                            if(aimY >= 0x10000)
                            {
                                aimY = 0x10000 - (aimY - 0x10000);
                                setActionBit(13, false);
                            }
                        } else
                        {
                            aimY -= BaseCanvas.fixedMul(speed, animTickA);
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
                    handler.handleEvents(512, gameTime, true);
                    return;
                }
                    
                case 15: // '\017'
                    return;
                    
                default:
                    // Unknown states only log; control still reaches the return after the switch.
                    System.out.println("VASSERT_MSG failed ::false | GameWindow.onIdle: Unknown Pause State");
                    break;
            }
            return;
        }    
            
        // foulCalled is not cleared here, so the switch repeats each frame. titleText 1 goes to
        // screen 24 when the lineup is complete and to 23 otherwise, titleText 2 always goes to
        // 24, and anything else goes to 6.
        if(foulCalled)
        {
            switch(((VectorBuffer) ((RandomSource)this).application).titleText)
            {
                case 1: // '\001'
                    if(lineupContext.isComplete())
                        ((VectorBuffer) ((RandomSource)this).application).switchScreen(24, true, true);
                    else
                        ((VectorBuffer) ((RandomSource)this).application).switchScreen(23, true, true);
                    return;

                case 2: // '\002'
                    ((VectorBuffer) ((RandomSource)this).application).switchScreen(24, true, true);
                    return;

                default:
                    ((VectorBuffer) ((RandomSource)this).application).switchScreen(6, false, true);
                    return;
            }
        }
        
        if(hasFlag(21))
        {
            // Flag 21 holds for 3750 ms of game time from lastSpawnTime, then clears itself and
            // flag 22 and reloads assets.
            if(gameTime - lastSpawnTime >= 3750)
            {
                lastSpawnTime = 0;
                setActionBit(21, false);
                setActionBit(22, false);
                loadAssets();
            }
        } else if(hasFlag(17))
        {
            // Flag 17 opens the aim phase. It pauses in state 14 with a random starting aimY and
            // meter direction, and sets flag 14 so the meter shows the first, vertical-marker
            // phase.
            setActionBit(17, false);
            setActionBit(30, false);
            setPauseState(14);
            
            aimY = ((RandomSource)this).application.random(0x10000);
            setActionBit(13, ((RandomSource)this).application.random(2) == 1);
            setActionBit(14, true);
            Player2 handler;
            // The aim is chosen in advance only when the holder is not on the user's side.
            if((handler = ball.handler).teamSide != currentPlayer.teamSide)
            {
                // Computer shooter: pick its aim, perfect when the skill roll succeeds
                boolean perfect;
                int spread;
                // The skill roll succeeds with about shooting percent chance (shooting 70 gives
                // roughly 70 in 100). Success gives spread 0, a dead-centre horizontal aim;
                // failure puts the aim at least 8192 off centre.
                if(perfect = ((RandomSource)this).application.random(100) < handler.attributes.shooting)
                    spread = 0;
                else
                    spread = 8192 + ((RandomSource)this).application.random(16384);
                // The spread is applied left or right of 32768 with equal chance.
                aiAimX = 32768 + spread * (((RandomSource)this).application.random(2) != 0 ? -1 : 1);
                // Vertical aim always wobbles around the centre, whatever the skill roll.
                aiAimY = 32768 + ((RandomSource)this).application.random(8192) * (((RandomSource)this).application.random(2) != 0 ? -1 : 1);
                // Copied into the live aim values so the meter drawing and the release in the flag
                // 18 branch use the chosen aim.
                aimX = aiAimX;
                aimY = aiAimY;
            }
            
            // The aim phase returns here and skips the pending-item check and updateFrame for this
            // frame.
            invalidate();
            return;
            
        } else if(hasFlag(18))
        {
            // Flag 18 releases one free throw, using the aim's offset from centre.
            setActionBit(18, false);
            Player2 shooter = freeThrowShooter > 0 ? homeTeam.getPlayer(freeThrowShooter - 1) : awayTeam.getPlayer(-freeThrowShooter - 1);
            
            // A centred aim gives offsets 0,0; aimX 40960 gives a horizontal offset of 8192.
            int offsetX = aimX - 32768;
            int offsetY = aimY - 32768;
            ball.shoot(0, offsetX, offsetY, 0, gameTime, 0);
            
            // After the last throw, controls come back, the ball is reset and flag 20 is cleared
            // so onKeyDown again passes play keys on. Both teams then resume from the shooter.
            if(--freeThrowsLeft == 0)
            {
                setControlsEnabled(true, true);
                ball.reset(true, true, null, null);
                setActionBit(20, false);
                ballState = -1;
                homeTeam.resume(shooter, gameTime);
                awayTeam.resume(shooter, gameTime);
                freeThrowShooter = 0;
            }
        } else if(hasFlag(19))
        {
            // Flag 19 waits until gameTime passes freeThrowStartTime before handing the ball to
            // the shooter.
            if(gameTime > freeThrowStartTime)
            {
                setActionBit(19, false);
                Player2 shooter = freeThrowShooter > 0 ? homeTeam.getPlayer(freeThrowShooter - 1) : awayTeam.getPlayer(-freeThrowShooter - 1);

                ball.giveTo(shooter, false, gameTime, 0);
                controlMode = shooter.teamSide ? 1 : -1;
                shooter.handleEvents(256, gameTime, true);
                shooter.blendState.setState(7, gameTime);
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
                    ball.startJumpBall(true);
                    setActionBit(30, false);
                    startPhase(8, gameTime);
                }
                else if(gameTime >= tipOffTime + 6000 - 3000)
                    playCue(0);
            }
            else
            {
                if(!hasFlag(8))
                {
                    // Once a jump ball is under way and flag 8 is clear, doJumpBall runs when
                    // gameTime is more than 1250 ms past jumpBallTime minus 2000.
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
        
        // When items are queued the game pauses in state 12; with nothing queued, processPending
        // runs directly.
        if(hasFlag(30))
        {
            if(pendingCount > 0)
                setPauseState(12);
            else
                processPending(gameTime);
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
                BitmapFont font = bodyFont;
                int fillColor = -14479352;
                int borderColor = -3750202;
                canvas.fillRect(listRect, fillColor);
                canvas.drawRect(listRect, borderColor);
                
                // Centres menuItemCount rows of 16 pixels in the list box; a 120-pixel box with 4
                // items starts (120 - 64) / 2 = 28 pixels down.
                int itemY = listRect.y + (listRect.height - menuItemCount * 16 >> 1);
                int highlightX = listRect.x + 20;
                // Centres a line of text in the 19-pixel highlight bar; with a line height of 11
                // the offset is (19 - 11 + 1) >> 1 = 4.
                int textOffset = 19 - font.lineHeight + 1 >> 1;
                // Centred column menuTextWidth wide. It later clips the 221-pixel highlight so the
                // bar never spills past the text column.
                menuBackgroundRect.set(listRect.x + (listRect.width - menuTextWidth >> 1), 0, menuTextWidth, 16);
                for(int item = 0; item < menuItemCount; item++)
                {
                    // Default labels come from string 177 upward. State 11 replaces items 0 to 2
                    // with strings 180, 185 and 183.
                    String string = BaseCanvas.getString(177 + item);
                    boolean enabled = true;
                    if(pauseState == 11)
                        switch(item)
                        {
                            case -1:
                                string = BaseCanvas.getString(175);
                                break;
                                
                            case 0:
                                string = BaseCanvas.getString(180);
                                break;
                                
                            case 1:
                                // In state 11, item 1 is greyed out whenever titleText is above
                                // zero.
                                if(((VectorBuffer) ((RandomSource)this).application).titleText > 0)
                                    enabled = false;
                                string = BaseCanvas.getString(185);
                                break;
                                
                            case 2:
                                string = BaseCanvas.getString(183);
                                break;
                        }
                    else if(item == 1)
                    {
                        // In the normal menu, item 1 is enabled only when flag 28 is clear,
                        // someone holds the ball, the holder's side equals flag 4 and the matching
                        // team still has timeouts.
                        if(!hasFlag(28) && ball.handler != null && ball.handler.teamSide == hasFlag(4))
                        {
                            Team team = hasFlag(4) ? homeTeam : awayTeam;
                            if(team.timeouts == 0)
                                enabled = false;
                        } else
                        {
                            enabled = false;
                        }
                    }
                    int textWidth = bodyFont.stringWidth(string);
                    // The selected item gets the clipped highlight bar. The clip is restored
                    // before drawing the text, so the label itself is never clipped.
                    if(item == menuSelection && isActive)
                    {
                        menuBackgroundRect.y = itemY;
                        canvas.save();
                        canvas.setClip(menuBackgroundRect);
                        clipRect.set(highlightX, itemY, 221, 19);
                        canvas.fillRect(clipRect, 5537208);
                        int textX = listRect.x + (listRect.width - textWidth >> 1);
                        canvas.restore();
                        bodyFont.drawString(canvas, string, textX, itemY + textOffset);
                    } else
                    {
                        BitmapFont itemFont;
                        // Disabled items, and every item while the window is inactive, use
                        // alertFont.
                        itemFont = enabled && isActive ? bodyFont : alertFont;
                        itemFont.drawString(canvas, string, listRect.x + (listRect.width - textWidth >> 1), itemY + textOffset);
                    }
                    itemY += 16;
                }
                
                // The overlay is drawn after the list, so it appears on top of the menu.
                gameCore.drawOverlay(canvas, true, true);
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
                    if(currentPlayer.facingLeft)
                        meterX = getWidth() - buzzerImage.getWidth() - 3;
                    int meterY = getHeight() - 15 - 3 - buzzerImage.getHeight();
                    canvas.drawImage(buzzerImage, meterX, meterY);
                    int characterColor = -589953;
                    int backgroundColor = 0;
                    // Moves inside the 2-pixel frame border; the inner size below is the image
                    // size minus 4.
                    meterX += 2;
                    meterY += 2;
                    
                    int buzzerWidthb = buzzerImage.getWidth() - 4;
                    int buzzerHeightb = buzzerImage.getHeight() - 4;
                    int markerValue = hasFlag(14) ? aimY : aimX;

                    // The centre dot marks the 32768 target on both axes.
                    canvas.drawPoint(meterX + (buzzerWidthb >> 1), meterY + (buzzerHeightb >> 1), -1);
                    // The marker is placed at markerValue's fraction of the inner width, so 0x8000
                    // on a 40-pixel meter lands at 20.
                    int lineX = meterX + BaseCanvas.fixedToInt(BaseCanvas.fixedMul(markerValue, BaseCanvas.intToFixed(buzzerWidthb)));
                    canvas.drawLine(lineX, meterY, lineX, meterY + buzzerHeightb, hasFlag(14) ? characterColor : -29921);
                    // In the second phase, aimX is frozen as the vertical marker and aimY is drawn
                    // as a moving horizontal line.
                    if(!hasFlag(14))
                    {
                        int lineY = meterY + BaseCanvas.fixedToInt(BaseCanvas.fixedMul(aimY, BaseCanvas.intToFixed(buzzerHeightb)));
                        canvas.drawLine(meterX, lineY, meterX + buzzerWidthb, lineY, characterColor);
                    }
                    // Only the meter area is marked dirty, so each frame repaints just that
                    // region.
                    clipRect.set(meterX, meterY, buzzerWidthb, buzzerHeightb);
                    markDirty(clipRect);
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
        if(indicator.visible && indicator.target != null)
        {
            Image image = indicator.image;
            project(indicator.target.position, viewRect);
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
        // The camera follows a loose ball, or the holder's position with z forced to 65536.
        if(ball.handler == null)
            cameraTarget.set(ball.position);
        else
        {
            cameraTarget.set(ball.handler.position);
            cameraTarget.z = 65536;
        }
        project(cameraTarget, viewRect);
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
        paintIndicator(canvas, awayIndicator);
        paintIndicator(canvas, homeIndicator);
        paintIndicator(canvas, ballIndicator);
        
        int tileX = 0;
        // The tiled rows sit at negative y, inside the extra band above the court image, with the
        // arrow row above the crowd row.
        int tileY = -(arrowImage.getHeight() + crowdBottomImage.getHeight());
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
            canvas.drawImage(arrowImage, tileX, tileY);
        } while((tileX += arrowImage.getWidth()) < mapRect.width);
        
        int bottomX = 0;
        int bottomY = tileY + arrowImage.getHeight();
        do
        {
            canvas.drawImage(crowdBottomImage, bottomX, bottomY);
        } while((bottomX += crowdBottomImage.getWidth()) < mapRect.width);
        
        // Board area below the court image is filled with the home team's colour.
        if(cameraOffsetY + height < boardRect.y + boardRect.height)
        {
            viewRect.y = height;
            viewRect.height = boardRect.y + boardRect.height - viewRect.y;
            canvas.fillRect(viewRect, teamColors[homeTeam.colorIndex]);
        }
        // The highlight is drawn under the ball at ground level (z 0), before any sprite, so it
        // always lies beneath them.
        aimVector.set(ball.position);
        aimVector.z = 0;
        project(aimVector, viewRect);
        
        canvas.drawImage(highlightImage, viewRect.x - (highlightImage.getWidth() >> 1), viewRect.y - (highlightImage.getHeight() >> 1));
        
        for(int index = 0; index < 10; index++)
        {
            Player2 player;
            if(index < 5)
                player = homeTeam.getPlayer(index);
            else
                player = awayTeam.getPlayer(index - 5);
            
            // Clearing the low byte drops fine depth and stores the index there: a y of 0x1234 for
            // entry 7 gives the key 0x1207.
            drawOrder[index] = player.position.y & 0xffffff00 | index & 255;
        }
        int depthBias;
        depthBias = 0;
        
        Vec3 direction;
        
        // When the holder moves mostly along y in the negative direction, the ball's depth is
        // lowered by 16384 so it sorts, and is drawn, earlier.
        if(ball.handler != null && Math.abs((direction = ball.handler.direction).y) > Math.abs(direction.x))
            depthBias = direction.y >= 0 ? 0 : -16384;
        
        drawOrder[12] = ball.position.y + depthBias & 0xffffff00 | 0xc;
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
                Player2 player;
                Vec3 facing;
                // The frame follows the dominant facing axis. Mostly along y gives 2 when y is 0
                // or less, else 0; mostly along x gives 3 when x is 0 or less, else 1. A tie
                // counts as mostly along y.
                int frame = Math.abs((facing = (player = entry < 5 ? homeTeam.getPlayer(entry) : awayTeam.getPlayer(entry - 5)).direction).x) <= Math.abs(facing.y) ? facing.y <= 0 ? 2 : 0 : facing.x <= 0 ? 3 : 1;
                // The asserts only log; an out-of-range blendIn still indexes PLAY_TABLE on the
                // next lines.
                if(player.blendIn < 0)
                    System.out.println("VASSERT failed ::pPlayer.m_eBlendIn >= 0");
                
                if(player.blendIn >= 31)
                    System.out.println("VASSERT failed ::pPlayer.m_eBlendIn < _Player.kAnimation_Count");
                
                int side = player.teamSide ? 0 : 1;
                Shape shape;
                (shape = animSprites[side][PLAY_TABLE[player.blendIn]]).setAnimation(frame, player.handMove);
                shape.update(gameTime);
                aimVector.set(player.position);
                // Players are projected at their elevation, so jumps lift the sprite on screen.
                aimVector.z = player.elevation;
                project(aimVector, viewRect);
                shape.draw(canvas, viewRect.x, viewRect.y);
            } else
            switch(entry)
            {
            case 10: // '\n'
                // When the ball is at the rim the panels are skipped here and drawn around the
                // ball in entry 12 instead.
                if(!ball.atRim)
                {
                    infoPanel.setAnimation(0, 0);
                    infoPanel.draw(canvas, 2, -3);
                    infoPanel.setAnimation(1, animStartTime);
                    infoPanel.update(gameTime);
                    infoPanel.draw(canvas, 2, -3);
                    infoPanel.setAnimation(2, animStartTime);
                    infoPanel.update(gameTime);
                    infoPanel.draw(canvas, 2, -3);
                }
                break;
                
            case 11: // '\013'
                if(!ball.atRim)
                {
                    infoPanel.setAnimation(3, 0);
                    infoPanel.draw(canvas, 455, -3);
                    infoPanel.setAnimation(4, animStartTime);
                    infoPanel.update(gameTime);
                    infoPanel.draw(canvas, 455, -3);
                    infoPanel.setAnimation(5, animStartTime);
                    infoPanel.update(gameTime);
                    infoPanel.draw(canvas, 455, -3);
                }
                break;
                
            case 12: // '\f'
                project(ball.position, viewRect);
                // At the rim, panel layers 0/1 and 3/4 go behind the ball and layers 2 and 5 are
                // drawn after it, so the ball appears between them.
                if(ball.atRim)
                {
                    infoPanel.setAnimation(0, 0);
                    infoPanel.draw(canvas, 2, -3);
                    infoPanel.setAnimation(1, animStartTime);
                    infoPanel.update(gameTime);
                    infoPanel.draw(canvas, 2, -3);
                    infoPanel.setAnimation(3, 0);
                    infoPanel.draw(canvas, 455, -3);
                    infoPanel.setAnimation(4, animStartTime);
                    infoPanel.update(gameTime);
                    infoPanel.draw(canvas, 455, -3);
                }
                canvas.drawImage(ballImage, viewRect.x - (ballImage.getWidth() >> 1), viewRect.y - (ballImage.getHeight() >> 1));
                // Three trail points, each with its own effect image, are drawn after the ball.
                if(ball.showTrail)
                    for(int trail = 0; trail < 3; trail++)
                    {
                        project(ball.trailPoint(trail), viewRect);
                        canvas.drawImage(effectImages[trail], viewRect.x - (effectImages[trail].getWidth() >> 1), viewRect.y - (effectImages[trail].getHeight() >> 1));
                    }
                
                if(ball.atRim)
                {
                    infoPanel.setAnimation(2, animStartTime);
                    infoPanel.update(gameTime);
                    infoPanel.draw(canvas, 2, -3);
                    infoPanel.setAnimation(5, animStartTime);
                    infoPanel.update(gameTime);
                    infoPanel.draw(canvas, 455, -3);
                }
                break;
                
            default:
                System.out.println("VASSERT failed ::false");
                break;
            }
        }
        
        // Removes the world translation, so the HUD, menu and status text use screen coordinates.
        canvas.translate(-cameraOffsetX, -cameraOffsetY);
        paintHud(canvas);
        if(hasFlag(26))
            paintPauseMenu(canvas);
        
        // The status message is drawn only when one is set, at a fixed position after the pause
        // overlay.
        if(statusMessage != null)
            attackButton.drawString(canvas, statusMessage, 0, 150);
        super.paint(canvas);
    }
    
    // Key Handling
    
    @Override
    public final boolean onKeyDown(int pressed, int key) throws IOException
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
                invalidate();
            } else
                setPauseState(-1);
        } else if(!hasFlag(20))
            return onPlayKeyDown(pressed, key);
        
        // Returns false after the pause key, or when flag 20 blocks play input.
        return false;
    }
    
    @Override
    public final boolean onKeyUp(int pressed, int key) throws IOException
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
            // On activation, a pending substitution turns into foulCalled. Otherwise controls are
            // re-enabled, with the second argument true only when no free throws remain or flag 15
            // is set.
            case 0: // '\0'
                if(hasSubstituted)
                    foulCalled = true;
                else
                    setControlsEnabled(true, freeThrowsLeft == 0 || hasFlag(15));
                
                System.out.println("kWindowEvent_Activate");
                if(pageIndex == 0)
                    pageIndex = 1;
                
                isActive = true;
                break;

            case 1: // '\001'
                isActive = false;
                break;

            // Command 3 pauses only if the game is not already paused.
            case 3: // '\003'
                if(!hasFlag(26))
                    setPauseState(0);
                break;
                
            case 4: // '\004'
                System.out.println("kWindowEvent_Resume");
                if(pageIndex == 0)
                    pageIndex = 1;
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
                    ((VectorBuffer) ((RandomSource)this).application).postCommand(1001, true);
                else
                    ((VectorBuffer) ((RandomSource)this).application).exitGame();
                return true;
            }
            invalidate();
        }
        
        return true;
    }

    /**
     * Only stores its three arguments in dialogIndex, dialogRow and dialogCol; nothing else
     * changes.
     */
    public final void setViewport(int left, int top, int right)
    {
    dialogIndex = left;
    dialogRow = top;
    dialogCol = right;
    }

}
