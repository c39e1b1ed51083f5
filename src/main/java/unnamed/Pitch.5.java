/*
 * Runs the match screen's view and control layer for the controlled player. Held direction keys
 * become movement, or, while flag 11 or 12 is set, a directional pass or a switch of the
 * controlled player. Pitch positions are projected into screen pixels through a perspective map,
 * and per-player icons, name labels and off-screen arrows are chosen from fixed-point scores. The
 * clock is split into cached digits, and the header bars are drawn from team names and the players
 * near the ball. The methods share currentPlayer, lastPassIndex, activeSlot, the per-direction
 * targetIndex and candidateScore arrays, gameTime and one static scratch rectangle.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class Pitch extends Container {
    private static final int[] frameIds = { 332, 0, 333, 341, 337, 335, 327, 328, 329, 340, 338, 336, 326, 330, 0, 334 };
    private static final int[] frameDurations = { 533, 1100, 800, 967, 500, 467, 1967, 5367, 567, 1967, 1300, 567, 567, 567, 833, 567, 833, 1367, 2333, 2267, 1633, 467, 1667, 1600, 1433, 667, 667, 4667, 2500, 2167, 2000 };
    private static final int[] PLAY_TABLE = new int[] { 9, 12, 7, 2, 15, 5, 12, 1, 13, 13, 7, 13, 5, 15, 6, 8, 12, 4, 14, 0, 3, 11, 4, 4, 4, 8, 8, 6, 10, 7, 7 };
    private static final int[] FOUL_FLAGS = new int[] { 5, 6, 4, -1, 3, 12, -1, -1, 10, 8, 13, 8, 7, 9 };
    /**
     * First icon of each six-icon row in iconImages; pickUnitIcon adds an offset of 0 to 5 to one
     * of these.
     */
    private static final int[] rowOffsets = new int[] { 0, 6, 12 };
    private Vec3 aimVector = new Vec3(0, 0, 0);
    private static final int[] keyTableB = new int[] { 1053877900, 1924190721, 1674852851, -659122621, -640863542, 691770244, -1691240324, -2138353103, 1732954392 };
    private static final boolean[] flags = new boolean[] { false, false, false, false, false, false, true, false, true };
    /**
     * The bit set of held directions is kept in animFrameA rather than in these arrays.
     */
    private int[] lastPlayerTimes = new int[4];
    private Player2[] slotPlayers = new Player2[4];
    /**
     * Shared by every mapPointToRect caller, so each caller reads its result before the next
     * projection overwrites it.
     */
    private static Rect scratchRect;
    private short[] order = new short[5];
    public Player2 currentPlayer;
    public Team homeTeam;
    public Team awayTeam;
    private Ball ball;
    private int gameTime;
    /**
     * Index into the controlled team that reassignSelection steps backwards, wrapping from 0 to 4.
     */
    private int lastPassIndex;
    public int activeSlot;
    public int focusIndex2;
    private int nextTimeout;
    private int cachedAimDistance;
    public int controlMode;
    /**
     * Despite its name, holds a gameTime stamp; handleMoveInput fires a catch-up event once more
     * than 500 ms have passed since it, then resets it to 0.
     */
    private int cursorRow;
    private short[][] playTable;
    private short[][] actionTable;
    private int pauseState;
    private int lastRedrawTime;
    /**
     * One team index per direction slot (0 to 3), filled elsewhere; choosing a slot sets every
     * other entry to -1.
     */
    private int[] targetIndex;
    /**
     * Fixed-point score per direction slot; drawUnitLabel picks the label frame row from it.
     */
    private int[] candidateScore;
    /**
     * Countdown set to 750 after a switch and 3000 after a pass; drawUnitLabel draws frames only
     * while it is 0 or below.
     */
    private int actionFrame;
    private int pendingFlags;
    public Shape ballSprite;
    public Image backgroundImage;
    public boolean autoTargeting;
    private int lockedSlot;
    private Rect boardRect;
    /**
     * Bit set of held directions; bits are ORed in on press and cleared on release.
     */
    private int animFrameA;
    /**
     * Last elapsed second split into dragStartX and dragStartY; 255 forces the next value to be
     * split again.
     */
    private int animTickB;
    /**
     * Cached minutes and seconds from the last split, so unchanged digits are not recomputed.
     */
    private int colorG;
    private int colorB;
    /**
     * Tenths-of-a-second digit, used only in the last minute.
     */
    private int ballCount;
    private int cameraShakeB;
    private int hostScoreOnes;
    private int guestScoreTens;
    private int guestScoreOnes;
    private int dragStartX;
    private int dragStartY;
    private Image[] iconImages;
    private Geometry lineupContext;
    private BitmapFont bodyFont;
    private BitmapFont alertFont;
    private BitmapFont attackButton;
    private BitmapFont bodyFont2;
    private BitmapFont backButton;
    private BitmapFont infoButton;
    private Image backgroundImage2;
    private Image logoImage;
    private Image cursorImage;
    private Shape logPanel;
    private Shape messagePanel;
    private String playText;
    private int cameraOffsetX;
    private int cameraOffsetY;
    private int[] animInfo;
    private int[] statsBuffer;
    private Rect headerRect;
    private Vec3 matchupVec;
    private VectorBuffer gameCore;
    private String hintText;
    private String awayName;

    /**
     * The messagePanel x positions 118 and 61 match the right edges of the home and away names
     * drawn by applyPlayerEffect. Event type 5 plays sound 3 only while flag 19 is 0; other events
     * choose between sounds 5 and 7 on a roughly even random split. Type 0 skips setClock.
     */
    private void showTurnEvent(Ball ball, Player2 player, int index, int eventType, int tick) {
        this.messagePanel.setHidden(true);
        this.messagePanel.setAnimation(0, tick);
        if (player.teamSide) {
            this.homeTeam.showPlayer(player, index, tick);
            this.messagePanel.setPosition(118, 6);
        } else {
            this.awayTeam.showPlayer(player, index, tick);
            this.messagePanel.setPosition(61, 6);
        }
        if (eventType == 5) {
            if (this.gameCore.getFlag(19) == 0) {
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
            this.setClock(eventType, tick);
        }
    }

    /**
     * Moves the selection off `from` and `to` by stepping lastPassIndex backwards through the five
     * team indices. With requireHuman, it keeps stepping until the current player is the team's
     * slot-0 player. When that player is itself `from` or `to`, a diagnostic is printed and the
     * requirement is dropped.
     */
    private void reassignSelection(Player2 from, Player2 to, boolean requireHuman) {
        // Flag 4 chooses which team is treated as the controlled one.
        Team team = this.hasFlag(4) ? this.homeTeam : this.awayTeam;
        if (requireHuman && (to == team.getPlayerSlot(0) || from == team.getPlayerSlot(0))) {
            System.out.println("VASSERT_MSG failed ::false | GameWindow.ensureNotHuman: no home pg");
            requireHuman = false;
        }
        // Each pass moves back one index. activeSlot is pushed back too when the step lands on it,
        // so the two never point at the same index.
        while (true) {
            if (this.currentPlayer == from || this.currentPlayer == to) {
                if (--this.lastPassIndex < 0) {
                    this.lastPassIndex = 4;
                }
                this.currentPlayer = team.getPlayerAt(this.lastPassIndex);
            }
            if (!requireHuman) return;
            if (this.currentPlayer == team.getPlayerSlot(0)) return;
            if (--this.lastPassIndex < 0) {
                this.lastPassIndex = 4;
            }
            this.currentPlayer = team.getPlayerAt(this.lastPassIndex);
            if (this.activeSlot == this.lastPassIndex) {
                if (--this.activeSlot < 0) {
                    this.activeSlot += 5;
                }
            }
        }
    }

    /**
     * Ignored entirely while flag 7 is set. A press with a nonzero mask marks the player as active
     * (hasBall), and nothing but releases is recorded until that happens.
     */
    private void handleMoveInput(int dirMask, boolean pressed) {
        if (this.hasFlag(7)) {
            return;
        }
        // Bit 0x1000 of the player's flags decides the last argument to applyInput.
        boolean noSpecial = (this.currentPlayer.flags & 0x1000) == 0;
        if (dirMask != 0 && pressed) {
            this.currentPlayer.hasBall = true;
        }
        if (!this.currentPlayer.hasBall) {
            if (dirMask != 0 && !pressed) {
                this.animFrameA &= ~dirMask;
            }
            return;
        }
        if (pressed) {
            this.animFrameA |= dirMask;
        } else {
            this.animFrameA &= ~dirMask;
        }
        // After more than 500 ms since the stored stamp, sends event 1 to the ball handler or
        // event 8 to anyone else. Clearing the stamp makes this fire once.
        if (this.cursorRow > 0 && this.gameTime - this.cursorRow > 500) {
            if (this.ball.handler == this.currentPlayer) {
                this.currentPlayer.handleEvents(1, this.gameTime, true);
            } else {
                this.currentPlayer.handleEvents(8, this.gameTime, true);
            }
            this.cursorRow = 0;
        }
        // While flag 11 or 12 is set, a press picks a direction slot instead of moving; the
        // movement branch below is skipped for that press.
        if (pressed && (this.hasFlag(11) || this.hasFlag(12))) {
            Player2 target = null;
            Team team = this.currentPlayer.teamSide ? this.homeTeam : this.awayTeam;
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
                target = team.getPlayerAt(this.targetIndex[slot]);
                for (int j = 0; j < 4; ++j) {
                    if (j == slot) continue;
                    this.targetIndex[j] = -1;
                }
            }
            if (target != null) {
                // Flag 12 switches control to the target. Otherwise, with a ball handler present,
                // the handler passes to the target. With no target, or no handler, the press does
                // nothing further.
                if (this.hasFlag(12)) {
                    this.currentPlayer = target;
                    this.lastPassIndex = this.currentPlayer.slotIndex;
                    this.endSlide(this.gameTime);
                    this.actionFrame = 750;
                    return;
                }
                if (this.ball.handler != null) {
                    this.setSubstitutionPending(true);
                    this.ball.handler.passTarget = target;
                    this.ball.handler.handleEvents(4, this.gameTime, true);
                    this.clearPlayerStats(this.gameTime);
                    this.actionFrame = 3000;
                    return;
                }
            }
        } else if (this.animFrameA != 0) {
            int dx = 0;
            int dz = 0;
            // Each group of bits gives one axis a unit step of 65536: 0x51 and 0xA2 are left and
            // right, 0x34 and 0xC8 are minus and plus z. Bit 0x10 is in both 0x51 and 0x34, so it
            // gives a diagonal step of (-1, -1).
            if ((this.animFrameA & 0x51) != 0) {
                dx = -65536;
            } else if ((this.animFrameA & 0xA2) != 0) {
                dx = 65536;
            }
            if ((this.animFrameA & 0x34) != 0) {
                dz = -65536;
            } else if ((this.animFrameA & 0xC8) != 0) {
                dz = 65536;
            }
            // The target is one unit from the player's current x and z in the held direction;
            // event 32 carries whether any direction is held.
            this.currentPlayer.applyInput(this.currentPlayer.position.xCoord + dx, this.currentPlayer.position.zCoord + dz, noSpecial);
            this.currentPlayer.handleEvents(32, this.gameTime, true);
        } else {
            this.currentPlayer.handleEvents(32, this.gameTime, false);
        }
    }

    /**
     * Picks one of three six-icon rows. Row 1 is for players with verticalAlign of 90 or more, and
     * row 2 overrides it for teammates other than the current player. The offset 3 means "not
     * decided yet"; players on the other side keep it.
     */
    private void pickUnitIcon(Player2 player, IconSlot slot) {
        int iconOffset = 3;
        int rowGroup = 0;
        if (player.attributes.verticalAlign >= 90) {
            rowGroup = 1;
        }
        if (player.teamSide == this.currentPlayer.teamSide) {
            if (player == this.currentPlayer) {
                if (this.hasFlag(7)) {
                    iconOffset = 2;
                } else if (this.ball.handler == player) {
                    // For the ball handler, a fixed-point score maps to offsets in bands: 0 or
                    // below gives 2, up to 0.2 gives 5, up to 0.5 gives 1, up to 0.8 gives 4, and
                    // above that 0. For example, a score of 20000 gives offset 1, so row 1 shows
                    // icon 6 + 1 = 7.
                    int score;
                    if (this.autoTargeting && ((VectorBuffer) this.owner).getFlag(22) != 0) {
                        // With auto targeting and flag 22, the score is either the cached aim
                        // distance while a slot is locked, or one minus the pressure score.
                        score = this.lockedSlot == -1 ? 65536 - player.getPressureScore(null, false) : this.cachedAimDistance;
                    } else {
                        score = 65536 - BaseCanvas.fixedMul(81920, player.getDefenseScore());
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
                } else if (this.currentPlayer.teamSide == (this.controlMode == -1)) {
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
                    score = player.getPressureScore(null, true);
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
    private void updateTimerDisplay(int totalMs, int elapsedMs, boolean flag) {
        // Elapsed time rounds up to whole seconds, while the total adds 99 ms first. For example,
        // 61950 ms becomes 62049, which is 62 s, shown as 1 minute and 2 seconds.
        int elapsedSec = (elapsedMs + 999) / 1000;
        totalMs += 99;
        int totalSec = totalMs / 1000;
        // The elapsed digits are shown only while below the total; otherwise 255 marks them as
        // cleared.
        if (elapsedSec < totalSec) {
            if (elapsedSec != this.animTickB) {
                this.dragStartX = elapsedSec / 10;
                this.dragStartY = elapsedSec % 10;
                this.animTickB = elapsedSec;
            }
        } else {
            this.animTickB = 255;
        }
        int minutes = totalSec / 60;
        int seconds = totalSec % 60;
        // Under one minute this runs on every call, because the tenths digit changes within a
        // second. For example, 4500 ms becomes 4599, giving 4 s and a tenths digit of 5.
        if (seconds != this.colorB || minutes != this.colorG || minutes == 0) {
            if (minutes == 0) {
                if (seconds != this.colorB) {
                    this.guestScoreTens = seconds / 10;
                    this.guestScoreOnes = seconds % 10;
                }
                this.ballCount = (totalMs % 1000) / 100;
                if (totalMs > 0 && totalMs < 1000 && this.ballCount < 0) {
                    this.ballCount = 0;
                }
            } else {
                this.cameraShakeB = minutes / 10;
                this.hostScoreOnes = minutes % 10;
                this.guestScoreTens = seconds / 10;
                this.guestScoreOnes = seconds % 10;
            }
            this.colorG = minutes;
            this.colorB = seconds;
        }
    }

    /**
     * Sums two halves: a distance falloff from 0.5 at distance 0 to 0 at 1877685 and beyond, and a
     * rating term of (5 - rating) × 0.2 / 2. The sum is scaled by the current player's offsetX /
     * 100. For example, distance 0, rating 5 and offsetX 100 give 0.5 (32768).
     */
    private int computeUnitScore(Player2 player, int dist) {
        Team team = player.teamSide ? this.homeTeam : this.awayTeam;
        int half = Math.max(0, BaseCanvas.fixedDiv(1877685 - dist, 1877685)) >> 1;
        int result = BaseCanvas.fixedMul(
                half + (BaseCanvas.fixedMul(5 - team.getRating(player.slotIndex) << 16, 13107) >> 1),
                BaseCanvas.fixedDiv(currentPlayer.attributes.offsetX, 100));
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
    private void drawUnitLabel(Canvas2 canvas, Player2 player, int index, Vec3 pos) {
        int labelDx = 0;
        int labelDy = 0;
        short screenX = BaseCanvas.fixedToShort(pos.xCoord);
        int screenY = BaseCanvas.fixedToShort(pos.yCoord);
        int relX = screenX - this.boardRect.x;
        int relY = screenY - this.boardRect.y;
        int labelSpare = 0;
        int lineHeight = this.bodyFont.lineHeight;
        int spareA = 0;
        int spareB = 0;
        // Expected to run only during flag 11 or 12 or the post-action countdown; otherwise it
        // prints a diagnostic and draws anyway.
        if (!this.hasFlag(11) && !this.hasFlag(12) && this.actionFrame <= 0) {
            System.out.println("VASSERT failed ::gameStateFlagGet(kGameStateFlags_bBulletTimePass) == true || gameStateFlagGet(kGameStateFlags_bBulletTimeDefense) == true || m_iBulletTimeSelectionDisplayTimer > 0");
        }
        int textMode;
        String label;
        // Flag 16 picks the text: 2 gives initial and last name, 1 gives the jersey number, and
        // anything else gives localized string 80 + slotIndex.
        switch (textMode = ((VectorBuffer) this.owner).getFlag(16)) {
            case 2: {
                label = String.valueOf(player.attributes.firstName.charAt(0)) + "." + player.attributes.lastName;
                break;
            }
            case 1: {
                label = String.valueOf(String.valueOf("")) + player.attributes.jerseyNumber;
                break;
            }
            default: {
                label = BaseCanvas.getString(80 + player.slotIndex);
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
        int textWidth = this.bodyFont.measureText(label);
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
            textOffset = -frameX;
        } else if (frameX + textOffset + textWidth > this.boardRect.width) {
            textOffset -= frameX + textOffset + textWidth - this.boardRect.width;
        }
        // Keeps a line of text room above the frame and keeps the frame above the bottom edge.
        if (relY - lineHeight < 0) {
            screenY = this.boardRect.y + lineHeight;
        } else if (relY + frameHeight >= this.boardRect.height) {
            screenY = this.boardRect.height - frameHeight + this.boardRect.y;
        }
        if (this.actionFrame <= 0) {
            int iconX = frameWidth - this.cursorImage.getWidth() >> 1;
            int iconY = frameHeight - this.cursorImage.getHeight() >> 1;
            canvas.drawImage(this.cursorImage, frameX + iconX, screenY + iconY);
            this.logPanel.paintFrame(canvas, frameX, screenY, frameSlot);
        }
        // Blinks the label of the selected slot
        if (player.slotIndex == this.activeSlot && (this.hasFlag(11) || this.hasFlag(12)) && (this.gameTime - this.lastRedrawTime & 0x40) != 0) {
            return;
        }
        int textX = frameX + textOffset;
        int textY = screenY - lineHeight;
        // The same text drawn one pixel up-left and one down-right in attackButton gives an
        // outline behind the bodyFont text.
        this.attackButton.drawText(canvas, label, textX - 1, textY - 1);
        this.attackButton.drawText(canvas, label, textX + 1, textY + 1);
        this.bodyFont.drawText(canvas, label, textX, textY);
    }

    /**
     * Draws an edge arrow toward a player. The dominant axis of the position relative to the board
     * center picks the frame: 9 right, 11 left, 10 down, 8 up.
     */
    private void drawCursorPointer(Canvas2 canvas, Player2 player, Vec3 pos) {
        int pressure = player.getPressureScore(null, false);
        int spare = 0;
        int cursorX = BaseCanvas.fixedToInt(pos.xCoord);
        int cursorY = BaseCanvas.fixedToInt(pos.yCoord);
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
        int spriteFrame = frame;
        sprite.paintFrame(canvas, x, y, spriteFrame);
        return sprite.getFrameWidth(spriteFrame) + 1;
    }

    // Returns false when the point falls outside the visible board.
    public final boolean projectToScreen(Vec3 pos, Vec3 out) {
        // The point is inside only if it falls in the half-open board rectangle; the result is
        // written in 16.16 form.
        this.mapPointToRect(pos, scratchRect);
        int screenX = scratchRect.x + this.cameraOffsetX;
        int screenY = scratchRect.y + this.cameraOffsetY;
        if (screenX >= this.boardRect.x && screenY >= this.boardRect.y && screenX < this.boardRect.x + this.boardRect.width && screenY < this.boardRect.y + this.boardRect.height) {
            out.xCoord = screenX << 16;
            out.yCoord = screenY << 16;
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
        out.xCoord = clampedX << 16;
        out.yCoord = clampedY << 16;
        return true;
    }

    // Perspective projection of a pitch position into pixel coordinates.
    public final void mapPointToRect(Vec3 pos, Rect out) {
        // zScale grows linearly with depth and blends the horizontal factor between 13697024 at
        // zScale 0 (z = -499384) and 15204352 at zScale 1.0, so x spreads wider with depth. The
        // vertical factor is constant, and height lifts the point by y × 946061.
        int zScale = BaseCanvas.fixedMul(pos.zCoord + 499384, 4300);
        int blended = BaseCanvas.fixedMul(13697024, 65536 - zScale) + BaseCanvas.fixedMul(15204352, zScale);
        int mappedX = BaseCanvas.fixedMul(blended, 4574);
        int mappedY = BaseCanvas.fixedMul(7536640, 4300);
        out.x = 263 + BaseCanvas.fixedToInt(BaseCanvas.fixedMul(pos.xCoord, mappedX));
        out.y = 65 + BaseCanvas.fixedToInt(BaseCanvas.fixedMul(pos.zCoord, mappedY));
        out.width = 4;
        out.height = 4;
        out.y -= BaseCanvas.fixedToInt(BaseCanvas.fixedMul(pos.yCoord, 946061));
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
     * Draws the score strip. Team names are right-aligned to x 61 and 118, awayName and hintText
     * are centered on 74 and 131, and playText starts at 164, two pixels further left once
     * focusIndex2 exceeds 4.
     */
    private void applyPlayerEffect(Canvas2 canvas) {
        LineupSlot slot;
        int rowY = this.backgroundImage2.getHeight() - this.backButton.lineHeight >> 1;
        canvas.drawImage(this.backgroundImage2, 0, 0);
        slot = this.lineupContext.getLineupSlot(this.awayTeam.teamId);
        int awayNameWidth = this.backButton.measureText(slot.displayName);
        this.backButton.drawText(canvas, slot.displayName, 61 - awayNameWidth, rowY);
        String awayNameText = this.awayName;
        int awayMidWidth = this.backButton.measureText(awayNameText);
        this.backButton.drawText(canvas, awayNameText, 74 - (awayMidWidth >> 1), rowY);
        slot = this.lineupContext.getLineupSlot(this.homeTeam.teamId);
        int homeNameWidth = this.backButton.measureText(slot.displayName);
        this.backButton.drawText(canvas, slot.displayName, 118 - homeNameWidth, rowY);
        String hintTextValue = this.hintText;
        int hintWidth = this.backButton.measureText(hintTextValue);
        this.backButton.drawText(canvas, hintTextValue, 131 - (hintWidth >> 1), rowY);
        int infoX = 164;
        if (this.focusIndex2 > 4) {
            infoX -= 2;
        }
        this.infoButton.drawText(canvas, this.playText, infoX, this.backgroundImage2.getHeight() - this.infoButton.lineHeight >> 1);
    }

    /**
     * Draws a 15-pixel header and, only while a player is controlled and pauseState is -1, that
     * player's short name at x 5. Opposite it goes either a teammate holder's name with the logo
     * between them, or the opposing handler's name in alertFont.
     */
    private void drawTitleBar(Canvas2 canvas) {
        this.headerRect.set(0, 0, this.getContentX(), 15);
        canvas.fillRect(this.headerRect, 0);
        canvas.drawLine(0, this.headerRect.y, this.headerRect.width, this.headerRect.y, -3224882);
        if (this.currentPlayer != null && this.pauseState == -1) {
            PlayerInfo info = this.currentPlayer.attributes;
            Object spare = null;
            String otherName = null;
            BitmapFont otherFont = null;
            int otherFlag = 0;
            int spareA = 0;
            int spareB = 0;
            int textY = 15 - this.bodyFont2.lineHeight >> 1;
            int spareC = 0;
            int otherWidth = 0;
            String nameText = info.shortName;
            int nameWidth = this.bodyFont2.measureText(nameText);
            Player2 handler;
            if ((handler = this.ball.handler) != null) {
                if (handler.teamSide == this.currentPlayer.teamSide) {
                    Player2 holder;
                    if ((holder = this.findBallHolder()) != null) {
                        otherName = holder.attributes.shortName;
                        otherWidth = this.bodyFont2.measureText(otherName);
                        otherFont = this.bodyFont2;
                        otherFlag = 1;
                    }
                } else {
                    otherName = handler.attributes.shortName;
                    otherWidth = this.alertFont.measureText(otherName);
                    otherFont = this.alertFont;
                }
            }
            if (otherWidth > 0) {
                int available = this.getContentX() - 10;
                if (otherFlag != 0) {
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
                nameText = truncateToWidth(nameText, nameLimit, this.bodyFont2);
                String otherTrunc = truncateToWidth(otherName, otherLimit, otherFont);
                // The second name is right-aligned 5 pixels from the content edge, and the logo is
                // centered in the gap between the two names.
                int otherX = this.getContentX() - otherLimit - 5;
                otherFont.drawText(canvas, otherTrunc, otherX, textY);
                if (otherFlag != 0) {
                    int logoX = 5 + nameLimit + (otherX - (5 + nameLimit) - this.logoImage.getWidth() >> 1);
                    canvas.drawImage(this.logoImage, logoX, 15 - this.logoImage.getHeight());
                }
            }
            this.bodyFont2.drawText(canvas, nameText, 5, textY);
        }
    }

}
