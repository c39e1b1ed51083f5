/*
 * Runs the match-side logic of a game panel. It picks target spots and chosen players from the
 * ball's and both teams' positions, swaps player ids between lineup and bench arrays, and moves
 * the pause overlay between its sub-states. setPauseState is the hub of the overlay: it tears down
 * the previous dialog or tutorial window, loads and fills a new one, then records the new state,
 * so every overlay change should go through it. The substitution helpers share per-team short
 * arrays indexed 0 for home and 1 for away. The selection helpers write their choice into
 * currentPlayer, lastPassIndex or activeSlot.
 */
package unnamed;

import java.io.IOException;

public final class GameWindow extends Panel {
    private static final int[] frameIds = {
        332, 0, 333, 341, 337, 335, 327, 328,
        329, 340, 338, 336, 326, 330, 0, 334
    };
    private static final int[] frameDurations = {
        533, 1100, 800, 967, 500, 467, 1967, 5367,
        567, 1967, 1300, 567, 567, 567, 833, 567,
        833, 1367, 2333, 2267, 1633, 467, 1667, 1600,
        1433, 667, 667, 4667, 2500, 2167, 2000
    };

    private static final int[] PLAY_TABLE = {
        9, 12, 7, 2, 15, 5, 12, 1, 13, 13, 7, 13, 5, 15, 6, 8, 12, 4, 14, 0,
        3, 11, 4, 4, 4, 8, 8, 6, 10, 7, 7
    };

    private static final int[] FOUL_FLAGS = {
        5, 6, 4, -1, 3, 12, -1, -1, 10, 8, 13, 8, 7, 9
    };

    private static final int[] rowOffsets = {
        0, 6, 12
    };

    private Rect viewRect = new Rect(0, 0, 0, 0);
    private Vector3 aimVector = new Vector3(0, 0, 0);

    /**
     * Widget ids of the nine stat labels that applyPauseValues fills for the away team
     * (teamStats[0]). keyTableB holds the matching ids for the home team, in the same order as the
     * values array.
     */
    private static final int[] keyTableA = {
        -410736520, -257623320, 2131235237, -999637483, 1770260123, -1825377841, 729320493, -1671988633, -18433438
    };

    private static final int[] keyTableB = {
        1053877900, 1924190721, 1674852851, -659122621, -640863542, 691770244, -1691240324, -2138353103, 1732954392
    };

    // marks which stat values are shown as percentages
    private static final boolean[] flags = {
        false, false, false, false, false, false, true, false, true
    };

    /**
     * Scratch buffers for selectBestDefender, sized for the four teammates other than
     * currentPlayer. lastPlayerIds holds each candidate's score, lastPlayerTimes the candidate
     * indexes sorted by that score, and slotPlayers the candidates themselves.
     */
    private int[] lastPlayerIds = new int[4];
    private int[] lastPlayerTimes = new int[4];
    private Player[] slotPlayers = new Player[4];
    private static final byte[][][] animTableB;
    private static final byte[][][] animTableC;
    private static final byte[][][] animTableD;
    /**
     * Parallel queue of up to ten substitutions, with pendingFrom[i] leaving and pendingTo[i]
     * entering. pendingCount is how many are held, and setPauseState(12) consumes them from the
     * end.
     */
    private short[] pendingFrom = new short[10];
    private short[] pendingTo = new short[10];
    private short pendingCount = 0;
    public Player currentPlayer;
    public Team homeTeam;
    public Team awayTeam;
    private Ball ball;
    private int lastPassIndex;
    public int activeSlot;
    public int selectedIndex;
    public int focusIndex2;
    public int gameClock;
    public int controlMode;
    public int ballInPlay;
    private int jumpBallTimer;
    private int enemyCount;
    private int foulStatus;
    private int attackTicks;
    /**
     * Per-team player id arrays indexed 0 for home and 1 for away. swapPlayers and the find
     * methods use playTable/actionTable when not active and activeLineups/activeBenches when
     * active; the first of each pair holds the five on court and the second the bench.
     */
    private short[][] playTable;
    private short[][] actionTable;
    private short[][] activeLineups;
    private short[][] activeBenches;
    private Vector3 ballVelocity;
    private int ballState;
    private int pauseState;
    private int pathStep;
    private int lastUpdateTime;
    private int[] candidateScore;
    private int pendingFlags;
    private int focusIndex;
    public Player activeUnit;
    private Rect boardRect;
    private int awayCenterX;
    private int awayCenterY;
    private int awayWins;
    private int awayLosses;
    private Rect listRect;
    private int menuSelection;
    private int menuItemCount;
    private int menuTextWidth;
    private int pauseStartTime;
    private int soundQueueB;
    private boolean isMuted;
    private int pageIndex;
    private TeamDirectory lineupContext;
    private Font bodyFont;
    private Panel tutorialWindow;
    private Panel dialogScreen;
    private int[] statsBuffer;

    /**
     * Writes a target position into target, chosen by ballState and ballVelocity's x and z. For
     * example, ballState 2 with ballVelocity.x = 1,000,000 gives x = 1004378, because 1,000,000 ≥
     * 938842. Every branch ends with y = 65536.
     */
    public final void computeTargetPosition(Player player, Vector3 target) {
        if (ballState != -1 && ballState != 8) {
            if (ballState == 2) {
                // Picks which edge to pin. Past ±938842 in x, the target sits at ±1004378 with z
                // clamped to ±499384. Otherwise x is clamped and z goes to ±564920 by the sign of
                // ballVelocity.z.
                if (Math.abs(ballVelocity.x) >= 938842) {
                    target.x = ballVelocity.x >= 0 ? 1004378 : -1004378;
                    target.z = Util.clamp(ballVelocity.z, -499384, 499384);
                } else {
                    target.x = Util.clamp(ballVelocity.x, -938842, 938842);
                    target.z = ballVelocity.z >= 0 ? 564920 : -564920;
                }
            } else {
                // States below 4, other than 2, take x only from the player's attacksRight, as
                // ±65536. States 4 and up clamp x to ±559311.
                if (ballState < 4) {
                    target.x = player.attacksRight ? 65536 : -65536;
                    target.z = ballVelocity.z >= 0 ? 564920 : -564920;
                } else {
                    target.x = Util.clamp(ballVelocity.x, -559311, 559311);
                    target.z = ballVelocity.z >= 0 ? 564920 : -564920;
                }
            }
        } else if (hasFlag(28)) {
            target.x = Util.clamp(ballVelocity.x, -559311, 559311);
            // Once gameClock is at most 120000 and focusIndex2 is 3 or more, x is kept at least
            // 359452 toward the attacking side. For attacksRight, an x of 100000 is raised to
            // 359452; for the other side, -100000 is lowered to -359452.
            if (gameClock <= 120000 && focusIndex2 >= 3) {
                int limitX = player.attacksRight ? 359452 : -359452;
                if (player.attacksRight) {
                    if (limitX > target.x) {
                        target.x = limitX;
                    }
                } else {
                    if (limitX < target.x) {
                        target.x = limitX;
                    }
                }
            }
            target.z = ballVelocity.z >= 0 ? 564920 : -564920;
        } else {
            target.x = !player.attacksRight ? 1004378 : -1004378;
            target.z = 262144;
        }
        target.y = 65536;
    }

    /**
     * Scans the five team slots, skipping the player itself. Only a strictly smaller distance
     * replaces the current pick, so ties keep the lower slot.
     */
    public final Player findNearestTeammate(Player player) {
        Team team = player.onHomeTeam ? homeTeam : awayTeam;
        Player nearest = null;
        int bestDist = 0;
        for (int i = 0; i < 5; i++) {
            Player other;
            if ((other = team.playerAt(i)) != player) {
                int dist = player.distanceTo(other.position);
                if (nearest == null || dist < bestDist) {
                    nearest = other;
                    bestDist = dist;
                }
            }
        }
        return nearest;
    }

    public final Team getOpponentTeam(Player player) {
        if (player.onHomeTeam) {
            return awayTeam;
        }
        return homeTeam;
    }

    public final Team getOwnTeam(Player player) {
        if (player.onHomeTeam) {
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
        this.pageIndex = 0;
        if (dialogScreen != null) {
            restoreDialog(dialogScreen);
            dialogScreen.dispose();
            dialogScreen = null;
        }

        // Cleanup keyed on the state being left. Leaving 14 for -1 clears action bit 9, which
        // entering 14 set. Leaving 15 detaches and disposes the tutorial window, so case 15 can
        // build a fresh one.
        switch (this.pauseState) {
            case 2:
            case 6:
                if (this.pageIndex == 0) {
                    this.pageIndex = 1;
                }
                break;
            case 14:
                if (subState == -1) {
                    setActionBit(9, false);
                }
                break;
            case 15:
                if (this.tutorialWindow != null) {
                    ((Widget) this).owner.removeWindow(tutorialWindow);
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
            // -1 closes the overlay: sound stops, pageIndex becomes -1 and action bit 26 is
            // cleared.
            if (subState == -1) {
                ((Widget) this).owner.stopSound();
                this.pageIndex = -1;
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
                this.pauseStartTime = Util.now();
                switch (subState) {
                    case 0:
                    case 11:
                        break;
                    case 1:
                        // State 1 keeps the state being left in pathStep before the main menu is
                        // shown.
                        this.pathStep = this.pauseState;
                        break;
                    case 2:
                        // Loads window 4 of group 314. The title text id comes from the owner's
                        // variant, with -1 and 0 sharing 198.
                        this.dialogScreen = ((Widget) this).owner.loadWindow(314, 4);
                        switch (((GameCanvas) ((Widget) this).owner).variant) {
                            case -1:
                            case 0:
                                this.soundQueueB = 198;
                                break;
                            case 1:
                                this.soundQueueB = 199;
                                break;
                            case 2:
                                this.soundQueueB = 200;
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
                        this.dialogScreen = ((Widget) this).owner.loadWindow(314, 5);
                        // States 3 to 7 share window 5, each with its own title id from 152
                        // through 156.
                        switch (subState) {
                            case 3:
                                this.soundQueueB = 152;
                                break;
                            case 4:
                                this.soundQueueB = 153;
                                break;
                            case 5:
                                this.soundQueueB = 154;
                                break;
                            case 6:
                                this.soundQueueB = 155;
                                break;
                            case 7:
                                this.soundQueueB = 156;
                                break;
                            default:
                                break;
                        }
                        break setup;
                    // States 9 and 10 share window 6 and differ only in title id; applyPauseValues
                    // fills its stat labels.
                    case 9:
                        this.soundQueueB = 158;
                        this.dialogScreen = ((Widget) this).owner.loadWindow(314, 6);
                        if (this.dialogScreen != null) {
                            this.applyPauseValues(this.dialogScreen);
                        }
                        break setup;
                    case 10:
                        this.soundQueueB = 157;
                        this.dialogScreen = ((Widget) this).owner.loadWindow(314, 6);
                        if (this.dialogScreen != null) {
                            this.applyPauseValues(this.dialogScreen);
                        }
                        break setup;
                    // Pops the most recently queued substitution: pendingCount is decremented
                    // first, then used as the index. The team is home if it holds the outgoing id,
                    // else away. With pendingCount 0, nothing is popped and no dialog is loaded.
                    case 12:
                        this.pageIndex = 1;
                        if (this.pendingCount > 0) {
                            --this.pendingCount;
                            Team team = homeTeam.getPlayerById(pendingFrom[this.pendingCount]) != null ? homeTeam : awayTeam;
                            this.dialogScreen = ((Widget) this).owner.loadWindow(314, 0);
                            RosterEntry incoming = team.getPlayerById(pendingTo[this.pendingCount]);
                            RosterEntry outgoing = team.getPlayerById(pendingFrom[this.pendingCount]);
                            // Each line is string 101 followed by the number, first name and last
                            // name, separated by spaces.
                            String outgoingText = new StringBuffer().append(Util.getString(101)).append(outgoing.number).append(" ")
                                    .append(outgoing.firstName).append(" ").append(outgoing.lastName).toString();
                            String incomingText = new StringBuffer().append(Util.getString(101)).append(incoming.number).append(" ")
                                    .append(incoming.firstName).append(" ").append(incoming.lastName).toString();
                            if (this.dialogScreen != null) {
                                Label outgoingLabel;
                                if ((outgoingLabel = (Label) this.dialogScreen.findChild(-1634635731)) != null) {
                                    outgoingLabel.setText(outgoingText, false);
                                }

                                Label incomingLabel;
                                if ((incomingLabel = (Label) this.dialogScreen.findChild(-376028997)) != null) {
                                    incomingLabel.setText(incomingText, false);
                                }

                                // Disables the icon of the side not substituting. A home
                                // substitution disables -1601970876, which is the away icon filled
                                // below; an away one disables 959426110.
                                int buttonId = team.isHomeTeam ? -1601970876 : 959426110;
                                Widget button;
                                if ((button = (ImageWidget) this.dialogScreen.findChild(buttonId)) != null) {
                                    button.enabled = false;
                                }
                            }
                        }
                        break setup;
                    case 13:
                        // Flag 29 picks which of the two team icons is disabled. Flags 15, 9 or 20
                        // also clear action bit 28.
                        this.soundQueueB = 178;
                        this.dialogScreen = ((Widget) this).owner.loadWindow(314, 7);
                        if (this.dialogScreen != null) {
                            Widget button;
                            if (this.hasFlag(29)) {
                                button = (ImageWidget) this.dialogScreen.findChild(-1601970876);
                            } else {
                                button = (ImageWidget) this.dialogScreen.findChild(959426110);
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
                        this.pageIndex = 1;
                        this.setActionBit(9, true);
                        break setup;
                    case 15:
                        // Built only when no tutorial window is open and focusIndex is not -1. The
                        // text id is 297 + focusIndex, so focusIndex 2 loads 299.
                        if (this.tutorialWindow == null && this.focusIndex != -1) {
                            this.tutorialWindow = ((Widget) this).owner.loadWindow(314, 9);
                            if (this.tutorialWindow == null) {
                                System.out.println("VASSERT failed ::m_pTutorialWindow != null");
                            }

                            // The window is laid out first so its label and header heights are
                            // known. The text view then gets the full client width and the height
                            // left below those two.
                            this.tutorialWindow.layout();
                            Widget label = (Label) this.tutorialWindow.findChild(-1917550175);
                            Widget header = (Panel) this.tutorialWindow.findChild(911288515);
                            Label controlsLabel = (Label) this.tutorialWindow.findChild(1871715184);
                            TextView tutorial = (TextView) this.tutorialWindow.findChild(-1964401314);
                            if (label == null) {
                                System.out.println("VASSERT failed ::pLabel != null");
                            }

                            if (header == null) {
                                System.out.println("VASSERT failed ::pHeader != null");
                            }

                            if (tutorial == null) {
                                System.out.println("VASSERT failed ::pTutorial != null");
                            }

                            tutorial.setBounds(this.tutorialWindow.getClientWidth(),
                                    this.tutorialWindow.getClientHeight() - (label.getHeight() + header.getHeight()));
                            tutorial.loadText(297 + this.focusIndex);
                            // Mode 0 shows text 97. Otherwise it shows 94 when (controlMode == 1)
                            // matches hasFlag(4), else 95. So mode 1 with flag 4 set gives 94, and
                            // mode 2 with flag 4 set gives 95.
                            if (this.controlMode == 0) {
                                controlsLabel.setTextId(97, true);
                            } else {
                                controlsLabel.setTextId(this.controlMode == 1 == this.hasFlag(4) ? 94 : 95, true);
                            }

                            // The text is laid out before the controls label copies its width.
                            // pack then sizes the window to fit before it is added to the owner.
                            tutorial.layout();
                            controlsLabel.layoutBox.setBounds(tutorial.getWidth(), controlsLabel.layoutBox.getHeight());
                            this.tutorialWindow.pack();
                            ((Widget) this).owner.addWindow(this.tutorialWindow);
                        }
                        break setup;
                    default:
                        System.out.println("VASSERT_MSG failed ::false | GameWindow.setPauseState: Unknown Pause State");
                        break setup;
                }

                // states 0, 1 and 11 open the pause main menu
                this.pageIndex = 1;
                System.out.println("SETTING PAUSE STATE MainMenu");
                this.isMuted = false;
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
                    if ((textWidth = this.bodyFont.measureText(Util.getString(177 + i)) + 20) >
                      this.menuTextWidth) {
                        this.menuTextWidth = textWidth;
                    }
                }
            }
        }

        // Labels shared by the dialog windows. Each id is looked up and filled only when the
        // current window has it.
        if (dialogScreen != null) {
            Label homeScoreLabel;
            if ((homeScoreLabel = (Label) this.dialogScreen.findChild(171915688)) != null) {
                homeScoreLabel.setText(new StringBuffer().append("").append(homeTeam.score).toString(), false);
            }
            Label awayScoreLabel;
            if ((awayScoreLabel = (Label) this.dialogScreen.findChild(-1166668295)) != null) {
                awayScoreLabel.setText(new StringBuffer().append("").append(awayTeam.score).toString(), false);
            }
            Label firstRecordLabel;
            if ((firstRecordLabel = (Label) this.dialogScreen.findChild(-1922065238)) != null) {
                // Records appear as "(a-b)", for example "(12-5)".
                firstRecordLabel.setText(new StringBuffer().append("(").append(this.awayCenterX).append("-").append(this.awayCenterY).append(")").toString(), false);
            }
            Label secondRecordLabel;
            if ((secondRecordLabel = (Label) this.dialogScreen.findChild(-1850493700)) != null) {
                secondRecordLabel.setText(new StringBuffer().append("(").append(this.awayWins).append("-").append(awayLosses).append(")").toString(), false);
            }
            Label homeCityLabel;
            if ((homeCityLabel = (Label) this.dialogScreen.findChild(-2110825374)) != null) {
                // The directory is keyed by each team's timeoutsLeft value, which also offsets the
                // icons' startY below.
                homeCityLabel.setText(this.lineupContext.lookup(homeTeam.timeoutsLeft).city, false);
            }
            Label awayNameLabel;
            if ((awayNameLabel = (Label) this.dialogScreen.findChild(-954312709)) != null) {
                awayNameLabel.setText(this.lineupContext.lookup(awayTeam.timeoutsLeft).name, false);
            }
            Label homeNameLabel;
            if ((homeNameLabel = (Label) this.dialogScreen.findChild(508172559)) != null) {
                homeNameLabel.setText(this.lineupContext.lookup(homeTeam.timeoutsLeft).name, false);
            }
            Label titleLabel;
            // soundQueueB is used as the title's text id. States that do not set it keep the id it
            // already held, and -1 skips the title.
            if (this.soundQueueB != -1 && (titleLabel = (Label) this.dialogScreen.findChild(1764233584)) != null) {
                titleLabel.setTextId(this.soundQueueB, false);
            }
            ImageWidget homeIcon;
            if ((homeIcon = (ImageWidget) this.dialogScreen.findChild(959426110)) != null) {
                homeIcon.startY += homeTeam.timeoutsLeft;
            }
            ImageWidget awayIcon;
            if ((awayIcon = (ImageWidget) this.dialogScreen.findChild(-1601970876)) != null) {
                awayIcon.startY += awayTeam.timeoutsLeft;
            }
            prepareWidget((Widget) this.dialogScreen);
            this.dialogScreen.layout();
        }

        // pauseState is written only after the new window is filled, so everything above still
        // sees the state being left.
        this.lastUpdateTime = Util.now();
        this.pauseState = subState;
        this.clearPendingInput();
        this.refreshLayout();
    }

    /**
     * Fills nine stat labels per team from collectStats output. teamStats[1] gets home and
     * teamStats[0] away; pass 0 writes to the keyTableA ids and pass 1 to keyTableB.
     */
    private void applyPauseValues(Panel panel) throws IOException {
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
                Label label = (Label) panel.findChild(keys[k]);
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
        Team team = this.currentPlayer.onHomeTeam ? homeTeam : awayTeam;
        int bestIndex = -1;
        int score = 0;
        int bestScore = 0;

        // basketX is on the side opposite attacksRight, and (toBasketX, toBasketZ) runs from the
        // ball to (basketX, 0).
        int basketX = this.currentPlayer.attacksRight ? -833867 : 833867;

        int toBasketZ = -ball.position.z;
        int toBasketX = basketX - ball.position.x;

        for (int i = 0; i < 5; i++) {
            Player player;
            if ((player = team.playerAt(i)) == this.currentPlayer && skipCurrent) {
                continue;
            }

            // Players whose blendState.state is 5 are never picked.
            if (player.blendState.state != 5) {
                int dx = player.position.x - ball.position.x;
                int dz = player.position.z - ball.position.z;
                score = (int) Util.lengthSquared(dx, dz);
                // players behind the ball relative to the basket count as farther away
                if (Util.fixedMul(toBasketZ, dz) + Util.fixedMul(toBasketX, dx) < 0) {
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
        this.currentPlayer = team.playerAt(this.lastPassIndex);
    }

    public final void setActiveSlot(int newSlot) {
        // The range check only logs; newSlot is stored regardless.
        if (newSlot < 0 || newSlot >= 5) {
            System.out.println("VASSERT failed ::iNewIndex >= 0 && iNewIndex < Game.kTeamSize");
        }

        this.activeSlot = newSlot;
    }

    /**
     * Sets activeSlot to a teammate of currentPlayer. In team mode 1 it is the one furthest toward
     * its attacking side by x. Otherwise the four teammates are scored by facing and rank, and the
     * highest score wins.
     */
    public final void selectBestDefender() {
        Player best = null;
        Team team = this.getOwnTeam(this.currentPlayer);

        if (team.mode == 1) {
            for (int i = 0; i < 5; i++) {
                Player candidate;
                if ((candidate = team.playerAt(i)) == this.currentPlayer) {
                    continue;
                }

                // The test uses candidate.attacksRight: larger x wins when true, smaller x when
                // false. The first teammate seeds best.
                if (best == null || (candidate.attacksRight ? (candidate.position.x > best.position.x)
                                       : (candidate.position.x < best.position.x))) {
                    best = candidate;
                }
            }
        } else {
            boolean attacksRight = this.currentPlayer.attacksRight;
            int count = 0;

            int i;
            Player candidate;
            for (i = 0; i < 5; i++) {
                if ((candidate = team.playerAt(i)) != this.currentPlayer) {
                    this.slotPlayers[count] = candidate;
                    int dx = candidate.position.x - this.currentPlayer.position.x;
                    int dz = candidate.position.z - this.currentPlayer.position.z;
                    int distance = (int) Util.lengthSquared(dx, dz);
                    // dot projects the offset onto currentPlayer.direction. alignment is dot
                    // squared over squared distance, and a teammate on the same spot counts as
                    // 0x10000.
                    int dot = Util.fixedMul(dx, this.currentPlayer.direction.x) +
                                Util.fixedMul(dz, this.currentPlayer.direction.z);
                    int alignment;
                    if (distance == 0) {
                        alignment = 0x10000;
                    } else {
                        alignment = Util.fixedDiv(Util.fixedMul(dot, dot), distance);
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
                    int rank = team.indexOf(candidate.slot) << 16;
                    this.lastPlayerIds[count] = Util.fixedMul(Util.fixedMul(0, 6554), 19661) +
                                               Util.fixedMul(Util.fixedMul(rank, 655360), 45875);
                    this.lastPlayerIds[count] = Util.fixedMul(this.lastPlayerIds[count], alignment);
                    this.lastPlayerTimes[count] = count;
                    ++count;
                }
            }

            // Exactly four entries are expected because currentPlayer is skipped, and the scratch
            // arrays hold only four.
            if (count != 4) {
                System.out.println("VASSERT failed ::iPlayerNum == Game.kTeamSize - 1");
            }

            // Sorts the index array lastPlayerTimes so the scores it points to fall from first to
            // last. Equal scores are not swapped, and element 0 then points at the highest-scoring
            // teammate in slotPlayers.
            for (i = 0; i < 3; ++i) {
                for (int j = i; j < 4; ++j) {
                    if (this.lastPlayerIds[this.lastPlayerTimes[i]] <
                        this.lastPlayerIds[this.lastPlayerTimes[j]]) {
                        int swap = this.lastPlayerTimes[i];
                        this.lastPlayerTimes[i] = this.lastPlayerTimes[j];
                        this.lastPlayerTimes[j] = swap;
                    }
                }
            }

            best = this.slotPlayers[this.lastPlayerTimes[0]];
        }

        this.activeSlot = best.slot;
    }

    public final boolean isSubstitutionPending() {
        return this.hasFlag(10);
    }

    public final void setSubstitutionPending(boolean pending) {
        this.setActionBit(10, pending);
    }

    public final boolean isTutorialActive() {
        return this.hasFlag(15);
    }

    /**
     * Hands the ball to player, pins the lead player's blend target to its own position, then
     * passes the ball to the leader at that spot. Action bit 2 is cleared at the end.
     */
    public final void tipJumpBall(Player player, int time) throws IOException {
        System.out.println((new StringBuffer()).append("tipJumpBall -- ").append(player).toString());
        Team team = player.onHomeTeam ? homeTeam : awayTeam;
        Player leader = team.getLeadPlayer(0);
        ball.setPassLimits(true, true, null, null);
        ball.setHandler(player, false, time, 0);
        leader.blendState.setTarget(leader.position, time);
        ball.passBall(leader, leader.position, 65536, time, 0);
        this.setActionBit(2, false);
    }

    public final void beginInboundPlay(Player player, int time) {
        // Resets jumpBallTimer and sets action bit 17; player and time are not read.
        this.jumpBallTimer = 0;
        this.setActionBit(17, true);
    }

    public final void beginDeadBall(Player player, int time) {
        this.setActionBit(18, true);
    }

    public final void beginTimeoutBreak(Player player, int time) {
        // Acts only when foulStatus is positive: it sets bit 19 and a deadline 2500 after time, so
        // time 10000 gives attackTicks 12500.
        if (this.foulStatus > 0) {
            this.setActionBit(19, true);
            this.attackTicks = time + 2500;
        }
    }

    public final boolean isShotClockRunning() {
        return this.hasFlag(5);
    }

    public final boolean isReplayActive() {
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

        if (active && (!this.isPlayerAvailable((int) benchPlayers[bench], home) || !this.isEligibleForFoulShot(lineup[position], home))) {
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
     * enemyCount encodes the foul shooter: positive n means home slot n - 1, negative n means away
     * slot -n - 1, and 0 means none. For example, -2 checks away slot 1. Returns false only when
     * that shooter's info.id equals playerId.
     */
    public final boolean isEligibleForFoulShot(short playerId, boolean home) {
        if (this.enemyCount != 0) {
            Player shooter;
            if (this.enemyCount > 0) {
                shooter = this.homeTeam.playerAt(this.enemyCount - 1);
            } else {
                shooter = this.awayTeam.playerAt(-this.enemyCount - 1);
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
     * True only when player's team is level or behind and ballInPlay is nonzero. Then gameClock
     * under 15000 is enough; otherwise the extended time must reach 96000, because periods must be
     * at least 4 for (periods >> 2) * 2 to be positive.
     */
    public final boolean isIntentionalFoulSituation(Player player) {
        Team ownTeam = this.getOwnTeam(player);
        Team opponentTeam = this.getOpponentTeam(player);
        if (ownTeam.score <= opponentTeam.score && this.ballInPlay != 0) {
            int clock = this.gameClock;
            if (this.gameClock < 15000) {
                return true;
            }

            // With focusIndex2 below 3, each step up to 3 adds selectedIndex. Clock 30000,
            // focusIndex2 1 and selectedIndex 40000 give 110000, so periods is 4 and possessions
            // 2: true. With focusIndex2 3 and clock 30000, periods is 1: false.
            int remaining = clock + (this.focusIndex2 < 3 ? (3 - this.focusIndex2) * this.selectedIndex : 0);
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
     * activeUnit is set before setBallHandler runs.
     */
    public final void reassignSelection(Player player, Ball ball, Vector3 target, int time) {
        this.activeUnit = player;
        this.setBallHandler(player, time, target);
    }
}
