/*
 * Runs the match screen: it paints the in-game overlay and turns key presses into menu moves or
 * player actions. drawHud reads shared state that the key handlers and other code change: the flag
 * bits read through isFlagSet, gameTime, and the timers jumpBallTime, cooldownEnd and
 * iconHideTime. Gameplay keys go through onKeyDown and onKeyUp, which set key bits, record press
 * times and start passes, shots, steals and jump balls. When paused, handlePausedKey moves the
 * menu cursor and changes pauseState, and sets isMuted on a confirm key. handleHeldKey then reads
 * isMuted and carries out the selected item, so the two are meant to be called in that order.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class Pitch extends Container {
	private static final int[] frameIds = { 332, 0, 333, 341, 337, 335, 327, 328, 329, 340, 338, 336, 326, 330, 0, 334 };
	private static final int[] frameDurations = { 533, 1100, 800, 967, 500, 467, 1967, 5367, 567, 1967, 1300, 567, 567,
			567, 833, 567, 833, 1367, 2333, 2267, 1633, 467, 1667, 1600, 1433, 667, 667, 4667, 2500, 2167, 2000 };
	private static final int[] PLAY_TABLE = { 9, 12, 7, 2, 15, 5, 12, 1, 13, 13, 7, 13, 5, 15, 6, 8, 12, 4, 14, 0, 3, 11, 4, 4,
			4, 8, 8, 6, 10, 7, 7 };
	private static final int[] FOUL_FLAGS = { 5, 6, 4, -1, 3, 12, -1, -1, 10, 8, 13, 8, 7, 9 };
	private static final int[] rowOffsets = { 0, 6, 12 };
	private FixedVec3 aimVector = new FixedVec3(0, 0, 0);
	private static Rect mapRect = new Rect();
	private static final int[] keyTableA = { -410736520, -257623320, 2131235237, -999637483, 1770260123, -1825377841, 729320493,
			-1671988633, -18433438 };
	private static final boolean[] flags = { false, false, false, false, false, false, true, false, true };
	private int[] lastPlayerIds = new int[4];
	private int[] lastPlayerTimes = new int[4];
	private Player2[] slotPlayers = new Player2[4];
	private static final byte[][][] animTableD;
	private static final byte[][][] animTableA2;
	private static final byte[][][] animTableB2;
	private static final byte[][][] animTableG;
	private FixedVec3 cameraPos = new FixedVec3();
	/**
	 * Shared scratch point; each projectToScreen or isOccluded call may overwrite it, so every
	 * marker is drawn straight after the call that filled it.
	 */
	private static FixedVec3 scratchPointB;
	private FixedVec3 aimPosition;
	public Player2 currentPlayer;
	public Team homeTeam;
	public Team awayTeam;
	private Ball ball;
	private int gameTime;
	public int activeSlot;
	public int selectedIndex;
	public int shotClock;
	private int cooldownEnd;
	private int cachedAimDistance;
	public int controlMode;
	private int lastTickA;
	private int jumpBallTime;
	/**
	 * Holds the gameTime at which the holder pressed confirm; onKeyUp compares against it and then
	 * sets it back to 0.
	 */
	private int cursorRow;
	private int iconHideTime;
	private int foulStatus;
	private int aimY;
	private int aimX;
	private short[][] playTable;
	private short[][] actionTable;
	/**
	 * Selects which branch of handlePausedKey runs; -1 is passed to setPauseState to leave the
	 * pause menu.
	 */
	private int pauseState;
	private int pathStep;
	/**
	 * One entry per marker slot 0..3; -1 means the slot is empty and draws no marker.
	 */
	private int[] candidateIndex;
	private int[] candidateScore;
	private int actionFrame;
	private int pendingFlags;
	public Image backgroundImage;
	public boolean autoTargeting;
	private int currentAngle;
	private int lastAngle;
	private Rect boardRect;
	private int animTickB;
	private int colorG;
	private int colorB;
	private int ballCount;
	private int cameraShakeB;
	private int hostScoreOnes;
	private int guestScoreTens;
	private int guestScoreOnes;
	private int dragStartX;
	private int dragStartY;
	private int awayCenterX;
	private int awayCenterY;
	private int awayWins;
	private int awayLosses;
	private Rect listRect;
	private int menuSelection;
	private int menuItemCount;
	/**
	 * Keys arriving within 300 ms of this time are ignored in most pause states.
	 */
	private int pauseStartTime;
	private String titleText;
	private String subtitleText;
	private String footerText;
	private boolean foulCalled;
	/**
	 * Set by a confirm key in handlePausedKey and cleared again by the next call of either
	 * handler, so it stands for one confirmation only.
	 */
	private boolean isMuted;
	private Geometry lineupContext;
	private BitmapFont attackButton;
	private BitmapFont mediumFont;
	private BitmapFont cancelButton;
	private BitmapFont bodyFont2;
	private BitmapFont backButton;
	private Shape leftButton;
	private Shape bottomPanel;
	private Shape confirmButton;
	private BitmapFont textFont;
	private Image backgroundImage2;
	public int hudOffsetX;
	private Image arrowImage2;
	private Image cornerBadgeImage;
	private int menuY;
	private Shape messagePanel;
	private Container tutorialWindow;
	private int[] animInfo;
	private int[] statsBuffer;
	/**
	 * Reused as a scratch rectangle: header clip area, corner countdown box and menu rows to
	 * invalidate.
	 */
	private Rect headerRect;
	private FixedVec3 matchupVec;
	/**
	 * Paints in a fixed order so that later layers cover earlier ones: world markers, then the
	 * overlay, the bottom scoreboard, the clipped header, the corner countdown box, and last the
	 * timed captions.
	 */
	private void drawHud(Canvas2 canvas) {
		Player2 player;

		if ((player = getMarkedPlayer()) != null 
				&& (foulStatus == 0 || isFlagSet(15)) && !isFlagSet(11)&& !isFlagSet(12) 
				&& !isOccluded(player.position, scratchPointB) && projectToScreen(player.position, scratchPointB)) {
			drawPlayerMarker(canvas, player, scratchPointB);
		}
		
		// Candidate markers show while flag 11 or 12 is set, or while actionFrame is positive with
		// bit 256 clear; actionFrame 300 contains 256 (300 = 256 + 44), so it shows none.
		if (isFlagSet(11) || isFlagSet(12) || actionFrame > 0 && (actionFrame & 256) == 0) {
			Team team = (currentPlayer.teamSide) ? homeTeam : awayTeam;
			
			for (int i = 0; i < 4; i++) {
				if (candidateIndex[i] != -1) {
					player = team.getPlayer(candidateIndex[i]);
					// The position is copied into matchupVec and only the copy's y is replaced, so
					// the player's own position object stays unchanged.
					matchupVec.copyFrom(player.position);
					matchupVec.y = 212992;

					// Either test passing draws the marker; when isOccluded returns true the
					// projection call is skipped.
					if (isOccluded(matchupVec, scratchPointB)) {
						drawCandidateMarker(canvas, player, i, scratchPointB);
					} else if (projectToScreen(matchupVec, scratchPointB)) {
						drawCandidateMarker(canvas, player, i, scratchPointB);
					}
				}
			}
		}

		if (currentPlayer != null && (foulStatus == 0 || isFlagSet(15)) && !isFlagSet(26)
				&& !isFlagSet(11) && !isFlagSet(12) && !isOccluded(currentPlayer.position, scratchPointB)) {
			if (projectToScreen(currentPlayer.position, scratchPointB)) {
				drawPlayerMarker(canvas, currentPlayer, scratchPointB);
			} else {
				// off screen: pin the marker to the bottom centre of the board
				scratchPointB.set(BaseCanvas.toFixed(boardRect.width) >> 1, BaseCanvas.toFixed(boardRect.y + boardRect.height));
				drawPlayerMarker(canvas, currentPlayer, scratchPointB);
			}
		}

		if (!isFlagSet(26)) {
			drawOverlay(canvas);
		}

		// translate is cumulative, so the shift down to the bottom 15-pixel strip must be undone
		// exactly before the header is drawn.
		canvas.translate(0, getHeight() - 15);
		drawScoreboard(canvas);
		canvas.translate(0, -getHeight() + 15);
		headerRect.set(0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight());
		// The clip is saved before clipTo and restored afterwards, even when clipTo fails and
		// nothing in the header is drawn.
		canvas.saveClip();

		if (canvas.clipTo(headerRect)) {
			canvas.translate(hudOffsetX, 0);
			drawPanels(canvas);

			if (messagePanel.isVisible()) {
				messagePanel.paint(canvas);
			}

			// A value of 255 hides this group. drawNumber returns the width it drew, so each glyph
			// starts at 195 plus the widths drawn before it. colorG 0 draws four glyphs with glyph
			// 11 third; any other value draws five with glyph 10 in the middle.
			if (colorG != 255) {
				Shape panel = leftButton;
				
				if(colorG == 0){
					int width = drawNumber(canvas, panel, guestScoreTens, 195, 6);
					width += drawNumber(canvas, panel, guestScoreOnes, 195 + width, 6);
					width += drawNumber(canvas, panel, 11, 195 + width, 6);
					drawNumber(canvas, panel, ballCount, 195 + width, 6);
				} else{
					int width = drawNumber(canvas, panel, cameraShakeB, 195, 6);
					width += drawNumber(canvas, panel, hostScoreOnes, 195 + width, 6);
					width += drawNumber(canvas, panel, 10, 195 + width, 6);
					width += drawNumber(canvas, panel, guestScoreTens, 195 + width, 6);
					drawNumber(canvas, panel, guestScoreOnes, 195 + width, 6);
				}
			}			
			
			if (animTickB != 255) {
				Shape panel = bottomPanel;

				// blink when little time is left
				if (shotClock <= 5000 && !isFlagSet(26)
						&& (BaseCanvas.getTime() >> 9 & 1) != 0) {
					panel = confirmButton;
				}

				int width = drawNumber(canvas, panel, dragStartX, 226, 6);
				drawNumber(canvas, panel, dragStartY, 226 + width, 6);
			}
			
			canvas.translate(-hudOffsetX, 0);
		}

		int tx = 0, ty = 0, page;

		canvas.restoreClip();

		if (foulStatus == 0 || isFlagSet(15)) {
			Shape panel = bottomPanel;

			// The box holds two glyphs, each padded by 5; a panel width of 8 gives (8 + 5) * 2 =
			// 26. It is placed 5 px from the board's right edge and 3 px from its bottom.
			int iconWidth = (panel.getWidth() + 5) << 1;
			int iconHeight = panel.getHeight() + 6;
			int headerRx = boardRect.x + boardRect.width - iconWidth - 5;
			int headerRy = boardRect.y + boardRect.height - iconHeight - 3;
			headerRect.set(headerRx, headerRy, iconWidth, iconHeight);

			int number = 0;

			// The shot clock digits take priority below 10000. Otherwise, with colorG 0 and colorB
			// below 10, the score digits are shown, and a positive ballCount adds one with a
			// carry: tens 2 and ones 9 become 3 and 0.
			if (animTickB != 255 && shotClock < 10000) {
				number = 1;
				tx = dragStartX;
				ty = dragStartY;
			} else if (colorG == 0 && colorB < 10) {
				number = 1;
				tx = guestScoreTens;
				ty = guestScoreOnes;
				if (ballCount > 0 && ++ty >= 10) {
					ty -= 10;
					++tx;
				}
			}

			if (number != 0) {
				canvas.fillRect(headerRect, 0);
				canvas.drawRect(headerRect, -3224882);
				// Blinks only for the values 1 to 5, that is, tens digit 0 and ones digit between
				// 1 and 5.
				if (tx == 0 && ty < 6 && ty > 0 && !isFlagSet(26) 
						&& (BaseCanvas.getTime() >> 9 & 1) != 0) {
					panel = confirmButton;
				}
				int digitX = headerRect.x + 5;
				// Minus binds tighter than shift, so this computes (height - glyph height) / 2 to
				// centre the digits vertically.
				int digitY = headerRect.y + (headerRect.height - panel.getHeight() >> 1);
				// The inner call draws the tens digit first and returns its width, which places
				// the ones digit right after it.
				drawNumber(canvas, panel, ty, digitX
						+ drawNumber(canvas, panel, tx, digitX, digitY), digitY);
			}
		}

		// Until jumpBallTime passes, a caption chosen by offsetting string 71 by lastTickA is
		// centred two line heights below the board top.
		if (gameTime < jumpBallTime) {
			String caption = BaseCanvas
					.getString(71 + lastTickA);
			tx = textFont.stringWidth(caption);
			tx = boardRect.x + (boardRect.width - tx >> 1);
			ty = boardRect.y + (backButton.lineHeight << 1);
			textFont.drawString(canvas, caption, tx, ty);
		}

		if (gameTime < cooldownEnd && autoTargeting) {
			String caption;
			int label;
			// The value equals currentAngle when lastAngle matches it and shrinks as the two drift
			// apart. It is then divided by currentAngle, and the first threshold it reaches,
			// checked from highest down, picks string 70, 69, 68 or 67.
			int angle = currentAngle
					- Math.abs(currentAngle - lastAngle);
			angle = BaseCanvas
					.fixedDiv(angle, currentAngle);

			if (angle >= 58982) {
				label = 70;
			} else if (angle >= 49152) {
				label = 69;
			} else if (angle >= 22937) {
				label = 68;
			} else {
				label = 67;
			}

			BitmapFont font;
			// The font depends on cachedAimDistance: zero or less uses bodyFont2, up to 32768 uses
			// mediumFont, and anything above uses cancelButton.
			if ((page = cachedAimDistance) <= 0) {
				font = bodyFont2;
			} else if (page <= 32768) {
				font = mediumFont;
			} else {
				font = cancelButton;
			}

			caption = BaseCanvas.getString(label);
			page = font.stringWidth(caption);
			tx = boardRect.x + (boardRect.width - page >> 1);
			ty = boardRect.y + (boardRect.height * 3 >> 2);
			// Four copies in attackButton, each offset by one pixel, are drawn under the final
			// copy and form an outline around it.
			attackButton.drawString(canvas, caption, tx - 1, ty);
			attackButton.drawString(canvas, caption, tx + 1, ty);
			attackButton.drawString(canvas, caption, tx, ty - 1);
			attackButton.drawString(canvas, caption, tx, ty + 1);
			font.drawString(canvas, caption, tx, ty);
		}

		// While iconHideTime is ahead, the arrow panel sits at the board's bottom right with both
		// lines centred in it. The badge above it is drawn only when footerText is non-empty.
		if (gameTime < iconHideTime) {
			BitmapFont font = attackButton;
			int fw = arrowImage2.getWidth();
			int fh = arrowImage2.getHeight();
			int fx = boardRect.x + boardRect.width - fw;
			int fy = boardRect.y + boardRect.height - 3 - fh;
			canvas.drawImage(arrowImage2, fx, fy);
			page = font.stringWidth(titleText);
			font.drawString(canvas, titleText, fx + (fw - page >> 1), fy + 2);
			page = font.stringWidth(subtitleText);
			font.drawString(canvas, subtitleText, fx + (fw - page >> 1),
					fy + 18);
			
			if (footerText.length() > 0) {
				int badgeWidth = cornerBadgeImage.getWidth();
				int badgeHeight = cornerBadgeImage.getHeight();
				int badgeX = boardRect.x + boardRect.width - badgeWidth;
				int badgeY = fy - badgeHeight;
				BitmapFont bigFont = mediumFont;
				canvas.drawImage(cornerBadgeImage, badgeX, badgeY);
				page = bigFont.stringWidth(footerText);
				bigFont.drawString(canvas, footerText, badgeX + (badgeWidth - page >> 1), badgeY + 3);
			}
		}
	}

	/**
	 * Loads both teams, each given the other team, and then fills four record fields according to
	 * gameMode. Modes -1 and 0 look up each team's record through lineupContext by teamId. Modes 1
	 * and 2 read entries 14 and 15 of the stored record arrays. Any other mode leaves the fields
	 * unchanged. awayCenterX and awayCenterY receive the home team's wins and losses.
	 */
	private void loadCourt(int matchup, int stadium) throws IOException {
		System.out.println("Compositing textures...");
		System.out.println(new StringBuffer().append("Loading team assets...").append(stadium).append(" vs. ").append(matchup).toString());
		homeTeam.load(matchup, true, awayTeam);
		awayTeam.load(stadium, false, homeTeam);

		switch (((GameController) ((BaseWindow) this).app).gameMode) {
		case -1:
		case 0:
			Team team = lineupContext.get(awayTeam.teamId);
			awayWins = team.wins;
			awayLosses = team.losses;
			team = lineupContext.get(homeTeam.teamId);
			awayCenterX = team.wins;
			awayCenterY = team.losses;
			return;
		case 1:
		case 2:
			awayWins = lineupContext.awayRecord[14];
			awayLosses = lineupContext.awayRecord[15];
			awayCenterX = lineupContext.homeRecord[14];
			awayCenterY = lineupContext.homeRecord[15];
			break;
		default:
			break;
		}
	}
	
	/**
	 * Every branch returns false. Keys only change the menu cursor, isMuted or pauseState;
	 * handleHeldKey acts on the confirmed item afterwards.
	 */
	private boolean handlePausedKey(int keys, int inputMode) throws IOException {
		isMuted = false;

		switch (pauseState) {
		case 0:
		case 1:
		case 11:
			if (BaseCanvas.getTime() - pauseStartTime < 300) {
				return false;
			}

			// 131072 moves the cursor up one row and 262144 moves it down one row.
			switch (inputMode) {
			case 131072:
			case 262144:
				int steps = inputMode == 131072 ? -1 : 1;
				int y = menuY;
				// The old row is invalidated before the cursor moves and the new row after it, so
				// both rows repaint.
				headerRect.set(listRect.x, y, listRect.width, 16);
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
						if (!isFlagSet(28) 
								&& ball.holder != null 
								&& ball.holder.teamSide == isFlagSet(4)) {
							Team team;
							if ((team = (isFlagSet(4)) ? homeTeam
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
						if (((GameController) ((BaseWindow) this).app).gameMode > 0) {
							menuSelection += steps;
						}
					}
				}

				// Rows are 16 px apart, starting 26 px below the list top; selection 2 puts the
				// row at listRect.y + 58.
				menuY = listRect.y + 10 + 16
						* (menuSelection + 1);
				y = menuY;
				headerRect.set(listRect.x,
						y, listRect.width, 16);
				invalidateClip(headerRect);
				return false;

			case 524288:
			case 134217728:
				// Confirm keys only mark the choice and repaint the row; handleHeldKey performs
				// it.
				isMuted = true;
				y = menuY;
				headerRect.set(listRect.x, y, listRect.width, 16);
				invalidateClip(headerRect);
				return false;

			case 268435456:
				// In state 11 this key moves the cursor to item 2 and confirms it. In other states
				// it leaves the menu through flag 9 (state 14), flag 28 (state 13), pathStep when
				// in state 1, or -1.
				if (pauseState == 11) {
					isMuted = true;
					if (menuSelection != 2) {
						y = menuY;
						headerRect.set(listRect.x, y,
								listRect.width, 16);
						invalidateClip(headerRect);
						menuSelection = 2;
					}
					y = menuY;
					headerRect.set(listRect.x, y, listRect.width,
							16);
					invalidateClip(headerRect);
					return false;
				} else if (isFlagSet(9)) {
					setPauseState(14);
					return false;
				} else if (isFlagSet(28)) {
					setPauseState(13);
					return false;
				} else if (pauseState == 11) {
					setPauseState(1);
					return false;
				} else if (pauseState == 1) {
					setPauseState(pathStep);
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
			if (BaseCanvas.getTime() - pauseStartTime < 300) {
				return false;
			}

			// In these states a confirm key closes the pause menu and 268435456 returns to state
			// 1.
			switch (inputMode) {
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
			if (BaseCanvas.getTime() - pauseStartTime < 300) {
				return false;
			}

			switch (inputMode) {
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
			if (BaseCanvas.getTime() - pauseStartTime < 300) {
				return false;
			}

			switch (inputMode) {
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
			if (BaseCanvas.getTime() - pauseStartTime < 300) {
				return false;
			}

			switch (inputMode) {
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
			switch (inputMode) {
			case 524288:
			case 134217728:
				Player2 holder;
				if (keys != 4096 && (holder = ball.holder).teamSide == currentPlayer.teamSide) {
					if (isFlagSet(14)) {
						aimX = aimY;
						setFlag(14, false);
						aimY = ((BaseWindow) this).app.nextRandom(65536);
						setFlag(13, ((BaseWindow) this).app.nextRandom(2) == 1);
					} else {
						holder.doAction(512, gameTime, true);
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

			PagedTextView pTextControl;
			if ((pTextControl = (PagedTextView) tutorialWindow.findControl(-1964401314)) == null) {
				System.out.println("VASSERT failed ::pTextControl != null");
			}

			// Left and right page through the tutorial text; any confirm or back key closes it.
			switch (inputMode) {
			case 131072:
				pTextControl.prevPage();
				tutorialWindow.refresh();
				return false;

			case 262144:
				pTextControl.nextPage();
				tutorialWindow.refresh();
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
	private void openMenu(int inputMode) throws IOException {
		((GameController) ((BaseWindow) this).app).showScreen(inputMode, false, false);
	}
	/**
	 * Carries out the item confirmed in handlePausedKey. It returns true when another screen or
	 * dialog opens, and false when play or the pause menu continues.
	 */
	private boolean handleHeldKey(int key, int inputMode) throws IOException {
		if (isMuted && (pauseState == 0 || pauseState == 1)) {
			isMuted = false;

			switch (menuSelection) {
			case 0:
				if (isFlagSet(9)) {
					setPauseState(14);
				} else if (isFlagSet(28)) {
					setPauseState(13);
				} else if (pauseState == 1) {
					setPauseState(pathStep);
				} else {
					setPauseState(-1);
				}
				break;

			case 1:
				requestTimeout(isFlagSet(4), gameTime);
				// Sends an up-key press once the timeout is requested, moving the cursor off item
				// 1, as long as the 300 ms guard has passed.
				handlePausedKey(131072, 131072);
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
				((GameController) ((BaseWindow) this).app).showDialog(this, 138, 139, 1);
				return true;
			}

		} else if (isMuted && pauseState == 11) {
			isMuted = false;

			switch (menuSelection) {
			case 0:
				openMenu(27);
				return true;

			case 1:
				if (((GameController) ((BaseWindow) this).app).gameMode <= 0) {
					// Restarting the period is allowed only in game modes 0 and below.
					restartPeriod(BaseCanvas.getTime());
					setPauseState(-1);
				}
				break;

			case 2:
				setPauseState(-1);
				foulCalled = true;
				lineupContext.get(lineupContext.entryFor(((GameController) ((BaseWindow) this).app).gameMode));
				break;
			}
		}

		return false;
	}
	/**
	 * Key 4096 is handled first and returns before inputMode is examined. Direction modes set the
	 * key bits 1 to 128, which onKeyUp clears. Confirm starts a jump ball, a shot, a pass or a
	 * switch, depending on who holds the ball.
	 */
	private boolean onKeyDown(int key, int inputMode) throws IOException {
		switch (key) {
		case 4096:
			if (!isFlagSet(7)) {
				currentPlayer.jumpKick = true;

				// automatic control and our team does not have the ball
				if (controlMode == 0 && !ball.hasPossession(currentPlayer.teamSide)) {
					switchToNearest(gameTime);
				// manual control and the player is not on the controlled side
				} else if (currentPlayer.teamSide != (controlMode == 1) 
						&& controlMode != 0) {
					switchToNearest(gameTime);
				} else {
					passOrSwitch(-1);
				}
			}
			return true;
		}

		switch (inputMode) {
		case 32768:
			setKeyBit(1, true);
			break;
		case 65536:
			setKeyBit(2, true);
			break;
		case 131072:
			setKeyBit(4, true);
			break;
		case 262144:
			setKeyBit(8, true);
			break;

		case 1048576:
			setKeyBit(16, true);
			break;
		case 2097152:
			setKeyBit(32, true);
			break;
		case 4194304:
			setKeyBit(64, true);
			break;
		case 8388608:
			setKeyBit(128, true);
			break;

		case 524288:
		case 134217728:
			if (isFlagSet(7)) {
				// jumpBallTime -1 means no jump ball is pending, so confirm does nothing while
				// flag 7 is set.
				if (jumpBallTime != -1) {
					System.out.println("GW:: doJumpBall 2");
					doJumpBall(true);
				}
			} else {
				if (ball.holder == currentPlayer) {
					if (ball.holder.getActionState(gameTime) == 7) {
						ball.holder.doAction(1, gameTime, true);
					} else if (isFlagSet(11)) {
						selectCandidate(gameTime);
						confirmSelection();
					} else {
						currentPlayer.jumpKick = true;
						// Stores the press time; onKeyUp uses it to tell a tap from a hold.
						cursorRow = gameTime;
					}
				} else if (ball.holder == null 
						|| ball.holder.teamSide != currentPlayer.teamSide 
						|| ball.holder.currentMove.kind != 5) {
					currentPlayer.jumpKick = true;

					switch (currentPlayer.chooseAction()) {
					case 0:
						startShot();
						break;
					case 1:
						currentPlayer.doAction(8, gameTime, true);
						break;
					default:
						passOrSwitch(-1);
						break;
					}
				} else {
					requestPass();
					if (isFlagSet(11)) {
						selectCandidate(gameTime);
					}
				}
			}
			break;

		case 16777216:
			currentPlayer.jumpKick = true;
			passOrSwitch(-1);
			break;

		case 33554432:
			switchDefender();
			break;
		case 67108864:
			// A holder in state 5 starts a duel against the player at the holder's matchupIndex on
			// the other team. Otherwise a steal is attempted.
			if (ball.holder != null && ball.holder.state == 5) {
				startDuel(10,
						(!ball.holder.teamSide) ? homeTeam
								.getPlayer(ball.holder.matchupIndex)
								: awayTeam
										.getPlayer(ball.holder.matchupIndex),
						ball.holder, gameTime);
				break;
			}
			startSteal();
			break;
		}

		return true;
	}
	/**
	 * Clears the same key bits that onKeyDown set. On a confirm release by the holder outside
	 * selection mode, a tap passes and a hold finishes the action.
	 */
	private boolean onKeyUp(int key, int inputMode) throws IOException {
		switch (key) {
		case 4096:
			return true;
		}

		switch (inputMode) {
		case 32768:
			setKeyBit(1, false);
			break;

		case 65536:
			setKeyBit(2, false);
			break;

		case 131072:
			setKeyBit(4, false);
			break;

		case 262144:
			setKeyBit(8, false);
			break;

		case 1048576:
			setKeyBit(16, false);
			break;

		case 2097152:
			setKeyBit(32, false);
			break;

		case 4194304:
			setKeyBit(64, false);
			break;

		case 8388608:
			setKeyBit(128, false);
			break;

		case 524288:
		case 134217728:
			if (ball.holder == currentPlayer && !isFlagSet(11)) {
				// a short tap passes, a longer hold finishes the action
				if (gameTime - cursorRow <= 500) {
					passBall(gameTime);
				} else {
					// When setting 22 is non-zero, the shot is released through releaseShot;
					// otherwise action 1 runs with its flag false.
					if (((GameController) ((BaseWindow) this).app).getSetting(22) != 0) {
						currentPlayer.releaseShot();
					} else {
						currentPlayer.doAction(1, gameTime, false);
					}

					finishAction();
				}
			}
			cursorRow = 0;
			break;
		}
		return true;
	}
	/**
	 * Flag 8 is set on the first call and makes later calls do nothing until it is cleared. Each
	 * team's player at index 4 takes part. Flag 4 sets the order of the two players passed to
	 * setupJumpBall, and heading decides which one gets action 1024 and which gets 2048.
	 */
	private void doJumpBall(boolean heading) {
		if (!isFlagSet(8)) {
			System.out.println(new StringBuffer()
					.append("doJumpBall -- ").append(heading)
					.toString());

			setFlag(8, true);
			setFlag(30, false);

			if (isFlagSet(4)) {
				Player2 home, away;
				
				home = homeTeam.getPlayerAt(4);
				away = awayTeam.getPlayerAt(4);
				ball.setupJumpBall(false, false, home, away);

				if (heading) {
					home.doAction(1024, gameTime, true);
					away.doAction(2048, gameTime, true);
				} else {
					away.doAction(1024, gameTime, true);
					home.doAction(2048, gameTime, true);
				}
			} else {
				Player2 home, away;
				
				home = awayTeam.getPlayerAt(4);
				away = homeTeam.getPlayerAt(4);
				ball.setupJumpBall(false, false, away, home);

				if (heading) {
					home.doAction(1024, gameTime, true);
					away.doAction(2048, gameTime, true);
				} else {
					away.doAction(1024, gameTime, true);
					home.doAction(2048, gameTime, true);
				}
			}
		}
	}
	/**
	 * When the ball is on currentPlayer's side, a pass happens if currentPlayer holds it, or if a
	 * teammate holds it in move kind 5 with bit 32 of moveFlags clear. A loose ball or one held by
	 * the other side changes the selection instead.
	 */
	private void passOrSwitch(int animationState) {
		if (!isFlagSet(7)) {
			Player2 p;
			if ((p = ball.holder) != null
					&& p.teamSide == currentPlayer.teamSide) {
				if (p == currentPlayer) {
					passBall(gameTime);
				} else if (p
						.currentMove.kind == 5
						&& (p.moveFlags & 32) == 0) {
					passBall(gameTime);
				}
			} else {
				updateSelection(true);
				resetSelection();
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
		setFlag(0, false);
	}

	/**
	 * When a teammate holds the ball, it aims the pass at currentPlayer. When currentPlayer holds
	 * it, it aims at the player in activeSlot on the team that flag 4 picks; an activeSlot of -1
	 * only logs a message. Action 4 starts unless the holder is in move kind 5 with bit 32 set.
	 */
	private void requestPass() {
		if (!isFlagSet(7)) {
			Player2 p;
			if ((p = ball.holder) != null
					&& p.teamSide == currentPlayer.teamSide) {
				if (p != currentPlayer) {
					if (!canPass()) {
						return;
					}
					p.passTarget = currentPlayer;
				} else {
					if (activeSlot == -1) {
						System.out
								.println("VASSERT failed ::m_iPassToTargetIndex != -1");
					}

					p.passTarget = (isFlagSet(4)) ? homeTeam.getPlayer(activeSlot)
							: awayTeam.getPlayer(activeSlot);
				}

				setPassMode(false);
				if (p.currentMove.kind != 5
						|| (p.moveFlags & 32) == 0) {
					p.doAction(4, gameTime, true);
				}

			} else {
				updateSelection(true);
				resetSelection();
			}
		}
	}
}
