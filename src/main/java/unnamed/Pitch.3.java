/*
 * Runs a basketball match screen: it loads assets in stages, starts a match or resumes one from a
 * saved stream, and reacts to fouls, scores, timeouts and possession changes reported by the ball
 * and players. The caller passes increasing stage numbers to getDefaultSize and gets back a
 * loading percentage. start or restore must come after loading, because they use shapes such as
 * messagePanel that loading creates. Each game event updates shared state (controlMode, shotClock,
 * foulStatus, ballState and bits set through setActionBit), then asks both teams to set up a
 * restart and gives the ball its new play state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pitch extends Container
{
	/**
	 * Animation resource id for each loading stage 0–15; a zero entry means no animation is loaded
	 * for that stage (stages 1 and 14).
	 */
	private static final int[] frameIds = new int[] {
		0x14C, 0x000, 0x14D, 0x155, 0x151, 0x14F, 0x147, 0x148,
		0x149, 0x154, 0x152, 0x150, 0x146, 0x14A, 0x000, 0x14E };
	private static final int[] frameDurations = new int[] {
		'\u0215', '\u044c', '\u0320', '\u03c7', '\u01f4', '\u01d3', '\u07af', '\u14f7',
		'\u0237', '\u07af', '\u0514', '\u0237', '\u0237', '\u0237', '\u0341', '\u0237',
		'\u0341', '\u0557', '\u091d', '\u08db', '\u0661', '\u01d3', '\u0683', '\u0640',
		'\u0599', '\u029b', '\u029b', '\u123b', '\u09c4', '\u0877', '\u07d0'};

	private static final int[] PLAY_TABLE = new int[] {9, 12, 7, 2, 0xf, 5, 12, 1,
	                                                   0xd, 0xd, 7, 0xd, 5, 0xf, 6, 8,
	                                                   0xc, 4, 0xe, 0, 3, 0xb, 4, 4,
	                                                   4, 8, 8, 6, 0xa, 7, 7};

	/**
	 * Indexed by foul type 0–13. While bit 2 of flagBits is set, a foul whose entry is
	 * non-negative is dropped unless the bit named by that entry is also set; -1 entries are never
	 * filtered.
	 */
	private static final int FOUL_FLAGS[] = new int[] { 5, 6, 4, -1, 3, 12, -1, -1, 10, 8, 13, 8, 7, 9 };

	private Vec3 aimVector = new Vec3(0, 0, 0);
	private static final int[] keyTableA = new int[] {
		-410736520, -257623320, 2131235237, -999637483, 1770260123, -1825377841, 729320493, -1671988633, -18433438};

	private int lastPlayerTimes[] = new int[4];
	private int[] candidateIndex;
	/**
	 * Filled during restore while bit 11 is set: each of the four entries scores the team player
	 * at candidateIndex by distance to the ball holder, or 65536 when the holder is gone.
	 */
	private int[] candidateScore;
	private Player2[] slotPlayers = new Player2[4];
	private static final byte[][][] animTableA;
	private static final byte[][][] animTableG;
	private static final byte[][][] animTableI;
	private static GameData gameData;
	private short[] playerCounters = new short[5];
	private short counterTotal = 0;

	public Player2 currentPlayer;
	public Team homeTeam;
	public Team awayTeam;
	private Ball ball;
	private int gameTime;
	private int lastPassIndex;
	public int activeSlot;
	public int selectedIndex;
	public int focusIndex2;
	public int gameClock;
	/**
	 * Set back to 24000 by resetShotTimer; fouls of type 9–11 raise it to at least 14000 instead.
	 */
	public int shotClock;
	private int cooldownEnd;
	/**
	 * 1 while the home side has the ball, -1 for the away side, 0 while neither has it, as during
	 * a restart.
	 */
	public int controlMode;
	public int lastPlayStart;
	private int lastTickA;
	private int jumpBallTime;
	private int homeFouls;
	private int awayFouls;
	private int beepLevel;
	public int ballInPlay;
	private int flagBits;
	private int jumpBallTimer;
	private int cursorRow;
	private int foulDeadline;
	/**
	 * Signed player encoding: 1 + index for home, -1 - index for away, 0 for no fouler; for
	 * example home index 2 gives 3 and away index 2 gives -3.
	 */
	private int foulerIndex;
	/**
	 * Holds the fouled shooter in the same signed encoding as foulerIndex, set only when a foul
	 * sets bit 15.
	 */
	private int enemyCount;
	/**
	 * Set to 2 by shooting fouls, or 3 when the shooter was attempting a three; handleEvent sets
	 * it to 1 while bit 15 is set.
	 */
	private int foulStatus;
	private short[][] playTable;
	private short[][] actionTable;
	private short[][] activeLineups;
	private short[][] activeBenches;
	/**
	 * Holds a spot rather than a speed: the ball position for foul type 2 and timeouts, the
	 * fouler's position for other fouls, and reset when there is no fouler.
	 */
	private Vec3 ballVelocity;
	/**
	 * The last foul type, which may be relabelled to 13, or -1 after a timeout or a made basket.
	 */
	private int ballState;
	private int pauseState;
	private int actionFrame;
	private int pendingFlags;
	private int animStartTime;
	public Shape ballSprite;
	public Image backgroundImage;
	private int lockedSlot;
	public Player2 activeUnit;
	private int animFrameB;
	private int animTickA;
	private int lastUpdateTime2;
	private int animTickB;
	private int colorG;
	private int colorB;
	private boolean hasSubstituted;
	private boolean foulCalled;
	private Shape[][] animSprites;
	private byte[][] dataBlobs;
	private UnitIcon homeIndicator;
	private UnitIcon awayIndicator;
	private UnitIcon ballIndicator;
	private Image[] iconImages;
	private int dialogIndex;
	private int dialogRow;
	private int dialogCol;
	private Geometry lineupContext;

	public ZoneMap loadingScreen;

	private Shape leftButton;
	private Shape bottomPanel;
	private Shape confirmButton;
	private BitmapFont textFont;
	private Image backgroundImage2;
	private Image logoImage;
	private Image ballImage;
	private Image highlightImage;
	private Image[] effectImages;
	private Image pitchImage;
	private Shape infoPanel;
	private Image arrowImage;
	private Image crowdBottomImage;
	private Image arrowImage2;
	private Image cornerBadgeImage;
	private Image buzzerImage;
	private Image cursorImage;
	private Shape logPanel;
	private Shape messagePanel;
	private String playText;

	public boolean initialized;

	private int[] statsBuffer;
	private Vec3 matchupVec;

	/**
	 * Runs one loading stage per call and returns progress: stages 0–15 return the stage itself,
	 * later stages return fixed values, and any stage past 34 finishes with 100. Stages 0–15 load
	 * animations, 16 builds the court image, 18–34 load UI, sounds, lineups, animation info and
	 * clocks.
	 */
	public final int getDefaultSize(int stage) throws IOException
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
						this.dataBlobs[0] = BaseCanvas.loadBytes(318, this.dialogIndex);
						this.dataBlobs[1] = BaseCanvas.loadBytes(319, this.dialogRow);
					}
					System.out.println("Loading Animation " + animIndex + ", Stage: " + stage);

					// A zero id skips loading and leaves that sprite slot unchanged.
					if (frameIds[stage] != 0)
					{
						// Sprite set 0 uses the palette chosen by dialogIndex and set 1 the
						// palette chosen by dialogRow, so each animation is loaded once per
						// palette.
						this.animSprites[0][animIndex] = this.owner.loadAnimation(frameIds[stage], 1, this.dataBlobs[0], frameIds[stage], 0);
						this.animSprites[1][animIndex] = this.owner.loadAnimation(frameIds[stage], 1, this.dataBlobs[1], frameIds[stage], 0);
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

				this.infoPanel = this.owner.loadShape(320, 9, -1, -1, 320, 10);
				// The 528×139 court strip is built once and filled black first, so any area the
				// pieces do not cover stays black.
				this.pitchImage = Image.createImage(528, 139);
				Graphics graphics;
				(graphics = this.pitchImage.getGraphics()).setColor(0);
				graphics.fillRect(0, 0, 528, 139);
				int drawX = 0;
				byte[] palette = BaseCanvas.loadBytes(324, this.dialogIndex);

				for(int i = 0; i < 4; ++i)
				{
					Image piece = this.owner.getPalettedImage(320, 5 + i, palette);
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
				// and at x 528 on the right; all three are chosen by dialogIndex.
				graphics.drawImage(this.owner.getImage(321, 0 + this.dialogIndex), 263, 65, Graphics.HCENTER|Graphics.VCENTER);

				BaseCanvas.clearCaches(BaseCanvas.CLEAR_IMAGES);
				System.gc();
				System.gc();
				graphics.drawImage(this.owner.getImage(322, 0 + this.dialogIndex), 0, 0, Graphics.LEFT|Graphics.TOP);

				BaseCanvas.clearCaches(BaseCanvas.CLEAR_IMAGES);
				System.gc();
				System.gc();
				graphics.drawImage(this.owner.getImage(323, 0 + this.dialogIndex), 528, 0, Graphics.RIGHT|Graphics.TOP);

				BaseCanvas.clearCaches(BaseCanvas.CLEAR_IMAGES);
				System.gc();
				System.gc();
				// This last clear keeps sprites and drops everything else loaded so far.
				BaseCanvas.clearCaches(BaseCanvas.CLEAR_ALL & ~BaseCanvas.CLEAR_SPRITES);
				System.gc();
				return 20;
			}
			case 17:
				return 21;
			case 18:
				// The owner is cast to its concrete type to build the font; spacing -2 draws the
				// glyphs closer together.
				this.textFont = ((MicroMachines)this.owner).createFont(0, -1, 1);
				this.textFont.spacing = -2;
				this.confirmButton = this.owner.loadShape(315, 6, -1, -1, 315, 7);
				this.leftButton = this.owner.loadShape(315, 2, -1, -1, 315, 3);
				this.bottomPanel = this.owner.loadShape(315, 4, -1, -1, 315, 5);
				this.backgroundImage2 = this.owner.getImage(312, 1);
				this.logoImage = this.owner.getImage(312, 2);
				this.logPanel = this.owner.loadShape(312, 6, -1, -1, 312, 7);
				this.cursorImage = this.owner.getImage(312, 8);
				System.gc();
				return 25;
			case 19:
				this.arrowImage2 = this.owner.getImage(312, 3);
				this.cornerBadgeImage = this.owner.getImage(312, 4);
				this.buzzerImage = this.owner.getImage(312, 5);
				this.messagePanel = this.owner.loadShape(312, 42, -1, -1, 312, 43);
				System.gc();
				return 30;
			case 20:
				return 35;
			case 21:
				this.drawScoreboard(true, true);
				return 40;
			case 22:
				return 45;
			case 23:
				this.arrowImage = this.owner.getImage(320, 11);
				this.crowdBottomImage = this.owner.getImage(320, 12);
				// The ball is reset against both teams, so homeTeam and awayTeam must already
				// exist at this stage.
				this.ball.reset(this, this.homeTeam, this.awayTeam);
				System.gc();
				return 55;
			case 24:
				this.ballSprite = this.owner.loadShape(317, 17, -1, -1, 317, 18);
				this.backgroundImage = this.owner.getImage(317, 19);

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

				BaseCanvas.clearCaches(BaseCanvas.CLEAR_ALL & ~BaseCanvas.CLEAR_SPRITES);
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
				this.loadCourt(this.dialogIndex, this.dialogRow);
				return 95;
			case 34:
				// The game clock starts from dialogCol with a full 24000 shot clock.
				this.updateTimerDisplay(this.dialogCol, 24000, true);
				return 98;
			default:
				this.loadingScreen.load(this.owner, 0);
				this.lastUpdateTime2 = BaseCanvas.getElapsedTime();
				this.animFrameB = 0;
				this.gameTime = 0;
				this.animTickB = 255;
				this.colorG = 255;
				this.colorB = 255;
				return 100;
		}
	}

	/**
	 * Sets up a new match from loaded assets; a second call only prints the assertion and carries
	 * on. Bits 4 and 5 record whether the home and away sides are automatic.
	 */
	public final void start(int selectedIndex, int homeSetting, int awaySetting, boolean homeAuto, boolean awayAuto, int startTime) throws IOException
	{
		if (this.initialized)
		{
			System.out.println("VASSERT failed ::m_bGameInitialized == false");
		}

		System.out.println("Begin...");
		this.lastUpdateTime2 = startTime;
		this.animFrameB = 0;
		this.gameTime = 0;
		this.selectedIndex = selectedIndex;
		this.focusIndex2 = -1;
		this.setActionBit(4, homeAuto);
		this.setActionBit(5, awayAuto);
		this.homeFouls = 0;
		this.awayFouls = 0;
		this.hasSubstituted = false;
		this.foulCalled = false;
		this.setActionBit(27, false);
		this.messagePanel.setHidden(false);
		this.computeKeyMask();
		this.jumpBallTimer = 0;
		this.cursorRow = 0;
		// The owner is cast to read option 14.
		this.ballInPlay = ((MicroMachines)this.owner).getOption(14);
		this.initCourt();
		this.initPlayers();
		this.lockedSlot = -1;
		this.cooldownEnd = -1;
		// Each team gets the tables at its own index: 0 for home, 1 for away.
		this.homeTeam.setPrimary(this.playTable[0]);
		this.homeTeam.setSecondary(this.actionTable[0]);
		this.homeTeam.setPrimary(this.activeLineups[0]);
		this.homeTeam.setSecondary(this.activeBenches[0]);
		this.awayTeam.setPrimary(this.playTable[1]);
		this.awayTeam.setSecondary(this.actionTable[1]);
		this.awayTeam.setPrimary(this.activeLineups[1]);
		this.awayTeam.setSecondary(this.activeBenches[1]);
		this.loadAssets();
		// Set last, so the initialized check in start and restore only fires after a full setup.
		this.initialized = true;
		System.gc();
	}

	/**
	 * Writes a magic int, a version int, both team ids and selectedIndex before saveState; restore
	 * reads in exactly this order, so the two must stay in step.
	 */
	public final void save(DataOutputStream stream) throws IOException
	{
		stream.writeInt(2005406260);
		stream.writeInt(536870964);
		stream.writeShort(this.homeTeam.teamId);
		stream.writeShort(this.awayTeam.teamId);
		stream.writeInt(this.selectedIndex);
		this.saveState(stream);
	}

	/**
	 * Resumes a match from save's stream. A wrong magic or version only prints and continues; the
	 * team ids and selectedIndex are read and discarded, and loadState supplies the rest.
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
		this.animFrameB = 0;
		this.animTickA = 0;
		this.lastUpdateTime2 = startTime;
		// Fouls are zeroed and then taken from each team's foulCount after loadState.
		this.homeFouls = 0;
		this.awayFouls = 0;
		this.activeUnit = null;
		this.hasSubstituted = false;
		this.foulCalled = false;
		this.messagePanel.setHidden(false);
		this.homeFouls = this.homeTeam.foulCount;
		this.awayFouls = this.awayTeam.foulCount;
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
		this.pickUnitIcon(this.currentPlayer, this.homeIndicator);
		// When the side opposing currentPlayer holds the ball, ballIndicator marks the holder and
		// awayIndicator is hidden. Otherwise findBallHolder's player gets awayIndicator, unless
		// bit 11 or 12 is set.
		if (this.ball.holder != null && this.ball.holder.isHome != this.currentPlayer.isHome)
		{
			this.pickUnitIcon(this.ball.holder, this.ballIndicator);
			this.ballIndicator.visible = true;
			this.awayIndicator.visible = false;
		}
		else
		{
			this.ballIndicator.visible = false;
			Player2 holder = this.findBallHolder();
			if (holder != null && !this.hasFlag(11) && !this.hasFlag(12))
			{
				this.pickUnitIcon(holder, this.awayIndicator);
				this.awayIndicator.visible = true;
			}
		}
		// Below 4 uses string 37 + focusIndex2 (a -1 set by start gives string 36). Above 4
		// prefixes a count, so 6 gives "3" followed by string 43. Exactly 4 uses string 43 alone.
		if (this.focusIndex2 < 4)
		{
			this.playText = BaseCanvas.getString(37 + this.focusIndex2);
		}
		else if(this.focusIndex2 > 4)
		{
			this.playText = new StringBuffer().append(this.focusIndex2 - 4 + 1).append(BaseCanvas.getString(43)).toString();
		}
		else
		{
			this.playText = BaseCanvas.getString(43);
		}

		this.initCourt();
		this.initPlayers();
		// The scoreboard's second argument is true when no free-throw status is pending or bit 15
		// is set.
		this.drawScoreboard(true, this.foulStatus == 0 || this.hasFlag(15));
		// Candidate scores are rebuilt from current distances to the ball holder, since only their
		// indices carry over.
		if (this.hasFlag(11) && this.ball.holder != null)
		{
			Team team = this.ball.holder.isHome ? this.homeTeam : this.awayTeam;

			for(int i = 0; i < 4; ++i)
			{
				if (this.ball.holder != null && this.hasFlag(11))
				{
					Player2 candidate = team.getPlayer(this.candidateIndex[i]);
					this.matchupVec.setDifference(this.ball.holder.position, candidate.position);
					this.candidateScore[i] = this.computeUnitScore(candidate, this.matchupVec.length());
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
	 * Reads flagBits directly; the bit must be 0–31.
	 */
	public final boolean isFlagSet(int bit)
	{
		if((this.flagBits & 1 << bit) != 0)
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
	public final void foul(int foulType, Player2 fouler, Player2 shooter, int time)
	{
		int newShotClock = 24000;
		if (!this.hasFlag(20) && !this.hasFlag(22) && !this.hasFlag(15))
		{
			if (this.gameClock != 0 || foulType == 8)
			{
				// While bit 2 is set, the FOUL_FLAGS filter drops fouls whose required bit is not
				// set.
				if (this.isFlagSet(2) && FOUL_FLAGS[foulType] >= 0 && !this.isFlagSet(FOUL_FLAGS[foulType]))
				{
					return;
				}

				if (fouler == null)
				{
					System.out.println("VASSERT failed ::pFouler != null");
				}

				this.clearPlayerStats(time);
				this.endSlide(time);
				this.playSound(6);
				boolean homeGetsBall = true;
				boolean restartPlay = true;
				if (fouler != null)
				{
					if (fouler.isHome)
					{
						// Same signed encoding as in the field: home index 0 gives 1, away index 0
						// gives -1.
						this.foulerIndex = 1 + fouler.index;
					}
					else
					{
						this.foulerIndex = -1 - fouler.index;
					}
				}
				else
				{
					this.foulerIndex = 0;
				}

				this.enemyCount = 0;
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
								if (fouler.isHome == (this.controlMode == 1))
								{
									fouler.stats[15] += 1;
								}
								else
								{
									newShotClock = this.shotClock;
								}
							}

							homeGetsBall = !fouler.isHome;
						}
						else
						{
							if (this.controlMode == 0)
							{
								System.out.println("VASSERT_MSG failed ::m_eHasPossession != kPossessionType_Neither | You need to provide a player...");
							}

							// With no fouler, the ball goes to home only when away had it
							// (controlMode -1).
							homeGetsBall = this.controlMode == -1;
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
						int points = this.ball.shotZone == 1 ? 2 : 3;
						this.showTurnEvent(this.ball, shooter, points, 7, time);
						homeGetsBall = !shooter.isHome;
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

						Team foulingTeam = fouler.isHome ? this.homeTeam : this.awayTeam;
						if (foulType == 12)
						{
							fouler.stats[15] += 1;
						}

						homeGetsBall = !fouler.isHome;
						// addFoul returns the fouling team's total, and its second argument is
						// false only for type 12. A total of 5 or more on a non-shooting player
						// gives foulStatus 2 and a full shot clock.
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
									this.foulStatus = 2;
									this.setActionBit(15, true);
								}
							}
							else
							{
								this.foulStatus = 2;
								this.setActionBit(15, true);
								restartPlay = false;
								foulType = 13;
							}
						}
						else
						{
							if(shooter.isThreePointAttempt())
							{
								this.foulStatus = 3;
							}
							else
							{
								this.foulStatus = 2;
							}

							this.setActionBit(15, true);
							restartPlay = false;
							foulType = 13;
						}

						// Once free throws are pending, the fouled shooter is stored, the active
						// slot is cleared and the ball is set with no players.
						if (this.hasFlag(15))
						{
							if (shooter.isHome)
							{
								this.enemyCount = 1 + shooter.index;
							}
							else
							{
								this.enemyCount = -1 - shooter.index;
							}

							if (this.enemyCount == 0)
							{
								System.out.println("VASSERT failed ::m_iFouledShooterIndex != 0");
							}

							this.activeSlot = -1;
							this.ball.setPlayState(false, false, (Player2)null, (Player2)null);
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
				this.ballState = foulType;
				if (fouler != null)
				{
					if (foulType == 2)
					{
						this.ballVelocity.copyFrom(this.ball.position);
					}
					else
					{
						this.ballVelocity.copyFrom(fouler.position);
					}
				}
				else
				{
					this.ballVelocity.reset();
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
					this.controlMode = 0;
					Player2 homePlayer = this.homeTeam.setupRestart(homeGetsBall, time);
					Player2 awayPlayer = this.awayTeam.setupRestart(!homeGetsBall, time);
					this.ball.setInbounder(homePlayer != null ? homePlayer : awayPlayer);
					this.reassignSelection(homePlayer, awayPlayer, false);
					this.ball.setPlayState(false, false, homePlayer, awayPlayer);
					this.activeSlot = -1;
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
		if (this.ball.holder != null && this.ball.holder.isHome == home)
		{
			Team team;
			if ((team = home ? this.homeTeam : this.awayTeam).timeoutsLeft > 0)
			{
				this.homeTeam.callTimeout(home, time);
				this.awayTeam.callTimeout(!home, time);
				this.setActionBit(28, true);
				this.setActionBit(29, home);
				if (!this.hasFlag(15) && !this.hasFlag(9) && !this.hasFlag(20))
				{
					this.setActionBit(30, true);
					this.ballState = -1;
					this.ballVelocity.copyFrom(this.ball.position);
					this.setActionBit(2, true);
					this.setActionBit(3, true);
					this.setActionBit(23, false);
					this.controlMode = 0;
					Player2 homePlayer = this.homeTeam.setupRestart(home, time);
					Player2 awayPlayer = this.awayTeam.setupRestart(!home, time);
					this.ball.setInbounder(homePlayer != null ? homePlayer : awayPlayer);
					this.reassignSelection(homePlayer, awayPlayer, false);
					// These two calls use gameTime rather than the time argument.
					this.endSlide(this.gameTime);
					this.clearPlayerStats(this.gameTime);
					this.actionFrame = 0;
					this.ball.setPlayState(false, false, homePlayer, awayPlayer);
					this.activeSlot = -1;
				}
			}
			return;
		}
	}

	public final void changePossession(Ball source, Player2 player, int time)
	{
		boolean isHome = player.isHome;
		boolean hadPossession;
		// Bit 7 is used once: it is cleared and bit 6 takes the side of the new holder, which
		// isTimerRunning then reports.
		if (this.hasFlag(7))
		{
			this.setActionBit(7, false);
			this.setActionBit(6, isHome);
		}

		hadPossession = this.controlMode != 0;
		int previousMode = this.controlMode;
		this.setActionBit(28, false);
		// Possession changes when nobody had the ball, when the other side had it, or when bit 1
		// (set by setClock ticks 3 and 4) forces a change even for the same side.
		if (this.controlMode == 0 || isHome != (this.controlMode == 1) || this.hasFlag(1))
		{
			if (isHome)
			{
				this.homeTeam.gainPossession(source, player, time);  // Possession changed to home team
				this.awayTeam.losePossession(source, player, time);
				this.controlMode = 1;
			}
			else
			{
				this.awayTeam.gainPossession(source, player, time);
				this.homeTeam.losePossession(source, player, time);
				this.controlMode = -1;
			}

			// Bit 0 is set only when both the player and the ball are on the positive-x half for a
			// player attacking right, or on the negative-x half otherwise.
			if (player.attacksRight)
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

		if (player.isHome == this.currentPlayer.isHome)
		{
			if (this.activeSlot == -1)
			{
				// The slot starts at 0 and skips lastPassIndex, wrapping past 4; for example, slot
				// 4 equal to lastPassIndex moves to 5 and wraps to 0.
				this.activeSlot = 0;
			}

			if (this.activeSlot == this.lastPassIndex && ++this.activeSlot >= 5)
			{
				this.activeSlot -= 5;
			}
		}
		else
		{
			this.activeSlot = -1;
		}

		this.setActionBit(2, false);
		this.setActionBit(3, false);
		this.setActionBit(23, false);
		this.ball.setPlayState(true, true, (Player2)null, (Player2)null);
		// ballIndicator is shown only when the opposing side of currentPlayer holds the ball.
		if (player.isHome != this.currentPlayer.isHome)
		{
			this.pickUnitIcon(player, this.ballIndicator);
			this.ballIndicator.visible = true;
		}
		else
		{
			this.ballIndicator.visible = false;
		}
	}

	/**
	 * Ignores every argument and only drops activeUnit.
	 */
	public final void clearSelection(Ball source, Player2 player, int arg2, int arg3, int arg4)
	{
		this.activeUnit = null;
	}

	/**
	 * Scores a basket or free throw. Events 1, 5 and 6 count 2 points, event 2 counts 3, and any
	 * other event is treated as a free throw worth 1, which sets bit 30 when no free throws
	 * remain.
	 */
	public final void handleEvent(Ball source, Player2 player, int eventType, int time)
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
				if (this.foulStatus == 0)
				{
					this.setActionBit(30, true);
				}
			}
		}
		else
		{
			points = 2;
		}

		this.showTurnEvent(source, player, points, eventType, time);
		this.animStartTime = time;
		// With bit 15 still set, free throws continue with foulStatus 1; a positive foulStatus
		// alone starts a timeout break instead of an inbound.
		if (this.hasFlag(15))
		{
			this.foulStatus = 1;
			return;
		}

		if (this.foulStatus > 0)
		{
			this.beginTimeoutBreak(player, time);
			return;
		}

		this.resetShotTimer(source, player, time);
		this.setActionBit(23, true);
		this.setActionBit(3, true);
		this.ballState = -1;
		if (this.focusIndex2 < 3)
		{
			this.setActionBit(2, this.gameClock <= 60000);
		}
		else
		{
			this.setActionBit(2, this.gameClock <= 120000);
		}

		this.setActionBit(2, true);
		this.controlMode = 0;
		// After a made basket, the scorer's opponents get the restart: home receives
		// !player.isHome, and away the opposite.
		Player2 homePlayer = this.homeTeam.setupRestart(!player.isHome, time);
		Player2 awayPlayer = this.awayTeam.setupRestart(player.isHome, time);
		this.reassignSelection(homePlayer, awayPlayer, this.hasFlag(4) ? homePlayer != null : awayPlayer != null);
		this.ball.setPlayState(false, false, homePlayer, awayPlayer);
		this.activeSlot = -1;

		// place the inbounding team's first player on the baseline
		Team inboundTeam = !player.isHome ? this.homeTeam : this.awayTeam;
		Player2 starter = inboundTeam.getStarter(0);
		// The inbounding starter is placed at x ±807770 according to its attack direction and y
		// 262144; the position and the mover's target get the same point.
		int offsetX = starter.attacksRight ? -807770 : 807770;
		starter.setPosition(offsetX, 262144);
		starter.mover.moveTo(offsetX, 262144);
		if (this.currentPlayer == player)
		{
			player.highlighted = false;
		}
	}

	/**
	 * Prints an assertion when possession does not match the player's side, then refills the shot
	 * clock to 24000, sets beepLevel to 6, clears bit 25 and restarts the play timer.
	 */
	public final void resetShotTimer(Ball source, Player2 player, int time)
	{
		if (this.controlMode == 1 != player.isHome)
		{
			System.out.println("VASSERT failed ::(m_eHasPossession == kPossessionType_HomeTeam) == pPlayer.isHomeTeam()");
		}

		this.shotClock = 24000;
		this.beepLevel = 6;
		this.setActionBit(25, false);
		this.lastPlayStart = time;
	}

	/**
	 * jumpBallTime falls 2000 after time; ticks 3 and 4 set bit 1, which makes the next
	 * changePossession run the gain logic even for the same side.
	 */
	public final void setClock(int tick, int time)
	{
		this.lastTickA = tick;
		this.jumpBallTime = time + 2000;
		if (tick == 3 || tick == 4)
		{
			this.setActionBit(1, true);
		}
	}
	/**
	 * Reports bit 6, which changePossession copies from the holder's side when bit 7 is set.
	 */
	public final boolean isTimerRunning()
	{
		return this.hasFlag(6);
	}
}
