/*
 * Keeps the match state for a two-team, five-a-side game and the helpers that drive it: the ball,
 * the human-controlled player, roster bookkeeping, on-screen texts and a timing meter.
 * Per-animation event tables are loaded once from resources into animInfo and animEvents. They are
 * then read in two steps: countEventsInRange records the first matching event, and getEventId or
 * getEventTime index from that event. The meter runs through setAutoPlay, setMeterTarget,
 * setMeterValue, stopMeter, updateMeter and drawMeter, all sharing the meter fields. actionBits
 * holds exclusive modes such as bits 11 and 12, and requestAction with dispatchPendingAction
 * queues one-shot actions that each switch to pause state 15.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class Pitch extends Container {

	private static final int[] frameIds = { 332, 0, 333, 341, 337, 335, 327, 328, 329, 340, 338, 336, 326, 330, 0, 334 };
	private static final int[] frameDurations = { 533, 1100, 800, 967, 500, 467, 1_967, 5_367, 567, 1_967, 1_300, 567, 567, 567, 833, 567, 833, 1_367, 2_333, 2_267, 1_633, 467, 1_667, 1_600, 1_433, 667, 667, 4_667, 2_500, 2_167, 2_000 };
	private static final int[] FOUL_FLAGS = { 5, 6, 4, -1, 3, 12, -1, -1, 10, 8, 13, 8, 7, 9 };
	private static final int[] rowOffsets = { 0, 6, 12 };
	private FixedVec3 originVec = new FixedVec3(0, 0, 0);
	private static final int[] primaryValues = { -410736520, -257623320, 2131235237, -999637483, 1770260123, -1825377841, 729320493,
			-1671988633, -18433438 };
	private static final int[] secondaryValues = { 1053877900, 1924190721, 1674852851, -659122621, -640863542, 691770244, -1691240324,
			-2138353103, 1732954392 };
	private int[] lastPlayerTimes = new int[4];
	private Player2[] slotPlayers = new Player2[4];
	private static final byte[][][] animTableG;
	private static final byte[][][] animTableH;
	private static final byte[][][] animTableI;
	private static Rect scratchRect;

	/**
	 * Permutation of the five positions built by reorderStartPositions; positions that need a
	 * substitution are placed first.
	 */
	private short[] order = new short[5];
	/**
	 * Parallel arrays of player identities recorded by reorderStartPositions when a starter is
	 * moved back; pendingCount counts the used entries, at most five per side.
	 */
	private short[] pendingFrom = new short[10];
	private short[] pendingTo = new short[10];
	private short pendingCount = 0;
	private FixedVec3 screenPos;
	private FixedVec3 m_vXYShovePos1;
	private Rect meterRect;
	private Rect clipRect;

	public Player2 human;
	public Team homeTeam;
	public Team awayTeam;
	private Ball ball;
	private int iPauseState;
	public int selectedIndex;
	public int targetIndex;
	public int activeIndex;
	private int meterDeadline;
	private int meterBase;
	public int controlMode;
	private int phaseTime;
	private int phaseStep;
	private int flagBits;
	private int restartCount;
	private int restartTime;
	private int foulerIndex;
	private short[][] startRoster;
	private short[][] startPositions;
	private short[][] roster;
	private short[][] positions;
	private int foulType;
	private int pendingState;
	private int actionStartTime;
	private int[] candidateIndices;
	private int[] candidateScores;
	private int actionElapsed;
	private int pendingActions;
	private int doneActions;
	private int currentAction;
	private int actionBits;
	public Shape meterShape;
	public Image meterHighlight;
	public boolean meterActive;
	public int[] meterGradientValues;
	public int meterX;
	public int meterY;
	private int meterTarget;
	private int meterValue;
	private int meterTime;
	private int meterRadius;
	public Player2 player;
	private Rect screenBounds;
	private int inputBits;
	private int elapsedTicks;
	private int matchMode;
	private String foulerName;
	private String foulText;
	private String foulCountText;
	private boolean eventPending;
	private boolean eventHandled;
	private Shape messagePanel;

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
	 * Per animation: duration, event count, and the index of the first event matched by the last
	 * countEventsInRange call.
	 */
	private int[] animInfo;
	/**
	 * True for an animation when at least one of its events carries the loop flag.
	 */
	private boolean[] animLoops;
	private int[][] animEvents;
	private int[] workValues;
	private FixedVec3 distanceVec;
	private StringBuffer numberBuffer;
	private String homeScoreText;
	private String awayScoreText;
	private static final String[] digitStrings;


	public final void sendEvent(final int event) {
		((VectorBuffer) owner).postEvent(event);
	}

	/**
	 * Sends flag to the human player, but only when controlMode is nonzero. With set true the
	 * event fires when the human's teamSide equals (controlMode == 1); with set false it fires
	 * when they differ. For example, controlMode 1 and a home-side human receive 16384 and 128 but
	 * not 16.
	 */
	private void setPendingFlag(final int flag, final boolean set) {
		if (controlMode == 0) {
			return;
		}

		if ( (human.teamSide == (controlMode == 1) ) == set ) {
			human.needsUpdate = true;
			human.handleEvents(flag, iPauseState, true);
		}
	}

	private void clearPendingFlag() {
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
		final int iState = human.state;

		if (iState != 2 && iState != 0) {
			return;
		}

		final Team team = getOwnTeam(human);
		final Player2 passTo = team.getPlayer(selectedIndex);

		if (passTo == human) {
			System.out.println("VASSERT failed ::pPassTo != m_pHuman");
		}

		setSubstitutionPending(false);
		// The receiver is stored in deflectedByLOS before event 4 is handled, so the handler can
		// find it.
		human.deflectedByLOS = passTo;
		human.handleEvents(4, iPauseState, true);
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

		Player2 fouler;

		if (foulerIndex > 0) {
			fouler = homeTeam.getPlayer(foulerIndex - 1);
		}
		else {
			fouler = awayTeam.getPlayer(-foulerIndex - 1);
		}

		foulerName = new StringBuffer().append( BaseCanvas.getString( 62 ) ).append( fouler.attributes.animId ).append( " " )
		                .append( fouler.attributes.blendState.charAt( 0 ) ).append( ". " ).append( fouler.attributes.teamSide ).toString();

		// Six or more personal fouls replace the per-type text (48 + foulType) with string 66.
		if (fouler.stats[ 13 ] >= 6) {
			foulText = BaseCanvas.getString( 66 );
		}
		else {
			foulText = BaseCanvas.getString( 48 + foulType );
		}

		// Only foul types 9 and up get a count line; lower types leave it empty.
		if (foulType < 9) {
			foulCountText = "";
			return;
		}

		// teamSide true means the fouler is on the home team, so the home team's foul count is
		// used.
		final int teamFouls = fouler.teamSide ? homeTeam.fouls : awayTeam.fouls;

		final String s3 = BaseCanvas.getString( 65 );
		final String s5 = BaseCanvas.getString( 64 );
		final String s7 = BaseCanvas.getString( 65 );

		final int[] stats = fouler.stats;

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
			foulCountText = new StringBuffer().append(BaseCanvas.getString(37 + stats[13] - 1)).append(" ").append(s3).append(".  ").append(s7).toString();
		}
		else if (teamFouls == 0) {
			foulCountText = new StringBuffer().append(BaseCanvas.getString(37 + stats[13] - 1)).append(s3).append(".").toString();
		}
		else {
			foulCountText = new StringBuffer().append(BaseCanvas.getString(37 + stats[13] - 1)).append(s3).append(". ").append(BaseCanvas.getString(37 + teamFouls - 1)).append(" ").append(s5).toString();
		}
	}

	private void clearPendingInput() {
		inputBits = 0;
	}

	/**
	 * Players 0-4 are home and 5-9 away. Starting the inner loop at i3 + 1 gives 45 distinct pairs
	 * per call. Only the first player of a pair is checked with canBeTargeted.
	 */
	private void checkPlayerCollisions(final int timeDelta, final int displayDelta) {
		for (int i3 = 0; i3 < 10; i3 ++) {
			Player2 first;

			if (i3 < 5) {
				first = homeTeam.getPlayer(i3);
			}
			else {
				first = awayTeam.getPlayer(i3 - 5);
			}

			if (!first.canBeTargeted()) {
				continue;
			}

			// each pair is tested once
			for (int i4 = i3 + 1; i4 < 10; i4++) {

				Player2 second;
				if (i4 < 5) {
					second = homeTeam.getPlayer(i4);
				}
				else {
					second = awayTeam.getPlayer(i4 - 5);
				}

				first.collideWith(second, timeDelta, displayDelta);
			}
		}
	}

	/**
	 * selectedIndex -1 means nobody is selected, so the result is null. Action bit 4 picks the
	 * home team; otherwise the away team is used.
	 */
	private Player2 findBallHolder() {
		if (selectedIndex != -1) {
			if (hasFlag(4)) {
				return homeTeam.getPlayer(selectedIndex);
			}
			return awayTeam.getPlayer(selectedIndex);
		}
		return null;
	}

	/**
	 * Rebuilds flagBits so that bit i mirrors whether owner option i is nonzero, for options 2-10
	 * and 12-13; bits 0, 1 and 11 are always left clear.
	 */
	private void computeKeyMask() {
		final VectorBuffer vb = (VectorBuffer) owner;

		flagBits = 0;

		for (int i = 2; i <= 10; i++) {
			if (vb.getOption( i ) != 0) {
				flagBits |= 1 << i;
			}
		}

		for (int i = 12; i <= 13; i++) {
			if (vb.getOption( i ) != 0) {
				flagBits |= 1 << i;
			}
		}
	}

	private void markDirtyIfPending() {
		// Only the low eight input bits mark the human player for an update.
		if ( (inputBits & 0xff) != 0 ) {
			human.needsUpdate = true;
		}
	}

	/**
	 * Starts the bit-11 mode, but only when it is not already on and the ball has a holder in an
	 * active state. The slide mode is ended first so bits 11 and 12 are never set together. Bit 11
	 * must be set before fillCandidates, because that is what makes candidates score by distance
	 * to the holder. Action 4 is then requested.
	 */
	private void beginTackle(final int iTime) {
		if (hasFlag(11) || null == ball.holder || !ball.holder.isActiveState()) {
			return;
		}

		endSlide(iTime);
		setActionBit(11, true);
		fillCandidates(ball.holder.rosterIndex);

		actionStartTime = iTime;
		actionElapsed = 0;
		human.needsUpdate = true;

		requestAction(4);
	}

	private void endTackle(final int iTime) {
		if (hasFlag(11)) {
			setActionBit(11, false);
		}
	}

	/**
	 * Mirrors beginTackle for bit 12. It ends the tackle mode first, so fillCandidates gives every
	 * candidate the flat score 65536 instead of a distance score, and it requests action 7.
	 */
	private void beginSlide(final int iTime) {
		if (hasFlag(12) || human == null) {
			return;
		}

		endTackle(iTime);
		setActionBit(12, true);
		fillCandidates(human.rosterIndex);

		actionStartTime = iTime;
		actionElapsed = 0;
		human.needsUpdate = true;

		requestAction(7);
	}

	private void endSlide(final int iTime) {
		setActionBit(12, false);
	}

	/**
	 * Caps actionElapsed at 250 so later uses never see more than that.
	 */
	public final void clampActionFrame() {
		if (actionElapsed > 250) {
			actionElapsed = 250;
		}
	}

	/**
	 * Fills up to four candidate slots from the human's team, skipping roster index exclude.
	 * candidateIndices and candidateScores stay parallel, and count only advances on a filled
	 * slot. For example, exclude 2 gives indices 0, 1, 3, 4.
	 */
	private void fillCandidates(final int exclude) {
		Object previous = null;

		Team team = null;
		if (human.teamSide) {
			team = homeTeam;
		}
		else {
			team = awayTeam;
		}

		int count = 0;
		for (int i = 0; i < 5 && count < 4; i++) {
			final Player2 pawn = team.getPlayer(i);

			if (i == exclude) {
				continue;
			}

			candidateIndices[count] = i;

			if (ball.holder != null && hasFlag(11)) {
				distanceVec.setDifference(pawn.position, ball.holder.position);
				candidateScores[ count ] = computeUnitScore( pawn, distanceVec.length() );
			}
			else {
				candidateScores[ count ] = 65536;
			}
			count ++;
		}
	}

	/**
	 * Runs only when positionsChanged reports a difference and nothing is pending. For each side
	 * it substitutes every position whose current player differs from the starting one. A player
	 * who is still a starter is recorded in pendingFrom and pendingTo and sent back with
	 * moveToBench. Otherwise the start roster entries are swapped with the player's bench slot.
	 * Each case ends with Team.substitute, and one sound plays at the end.
	 */
	private void reorderStartPositions(final int time) throws IOException {
		if (!positionsChanged()) {
			return;
		}

		for (int side = 0; side < 2; side++) {
			final Team pTeam = side == 0 ? homeTeam : awayTeam;

			short swapped = 0;
			short ignorePlayer = -1;

			for (short pos = 0; pos < 5; pos++) {
				order[pos] = pos;
				if (startRoster[side][pos] != roster[side][pos]) {
					boolean affected = true;

					// At most one player per side may leave the starting lineup entirely; any
					// change involving that player is skipped in the second pass.
					if (!isStarter(startRoster[side][pos], pTeam.lineup)) {
						if (ignorePlayer != -1) {
							System.out.println("VASSERT failed ::eIgnorePlayer == -1");
						}
						ignorePlayer = startRoster[side][pos];
					}

					if (findStarterIndex(roster[side][pos], pTeam.lineup, false) > -1) {
						affected = false;
					}

					// move affected positions to the front
					if (affected) {
						order[swapped] ^= order[pos];
						order[pos] ^= order[swapped];
						order[swapped] ^= order[pos];
						swapped++;
					}
				}
			}

			for (int i2 = 0; i2 < 5; i2++) {
				final short pos = order[i2];
				if (startRoster[side][pos] == roster[side][pos]) {
					continue;
				}
				if (ignorePlayer == startRoster[side][pos] || ignorePlayer == roster[side][pos]) {
					continue;
				}

				short gameStartPlayerIdentity = startRoster[side][pos];
				short currentPlayerIdentity = roster[side][pos];
				int moves = 0;
				short starterIndex;

				if ((starterIndex = findStarterIndex( currentPlayerIdentity, pTeam.lineup, false)) >= 0) {
					pendingFrom[pendingCount] = currentPlayerIdentity;
					pendingTo[  pendingCount] = gameStartPlayerIdentity;
					pendingCount++;
					moveToBench(pos, starterIndex, pTeam.lineup, false);
				}
				else {
					short benchPos;
					if ((benchPos = findBenchSlot(currentPlayerIdentity, pTeam.lineup, false) ) < 0) {
						System.out.println("VASSERT failed ::iBenchPos >= 0");
					}

					startRoster[side][benchPos] ^= startRoster[side][pos];
					startRoster[side][pos] ^= startRoster[side][benchPos];
					startRoster[side][benchPos] ^= startRoster[side][pos];
				}
				pTeam.substitute(currentPlayerIdentity, gameStartPlayerIdentity, time);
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
			for (int i1 = 0; i1 < 5; i1++) {
				if (roster[0][i1] != startRoster[0][i1] || roster[1][i1] != startRoster[1][i1]) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Restarts the match in the given mode. Both teams and the counters are reset, the panel is
	 * shown, rosters are loaded, assets are reloaded, score texts are refreshed and beginMatch
	 * runs last.
	 */
	private void resetMatch(final int mode) throws IOException {

		homeTeam.reset();
		awayTeam.reset();

		matchMode = mode;
		elapsedTicks = 0;
		iPauseState = 0;
		activeIndex = -1;
		phaseTime = 0;
		phaseStep = 0;
		eventPending = false;
		eventHandled = false;
		setActionBit(27, false);
		messagePanel.setHidden(false);
		restartCount = 0;
		restartTime = 0;

		// The start roster and positions are loaded before the current ones, so the current roster
		// and positions are applied last.
		homeTeam.loadRoster(startRoster[0]);
		homeTeam.loadPositions(startPositions[0]);
		homeTeam.loadRoster(roster[0]);
		homeTeam.loadPositions(positions[0]);
		awayTeam.loadRoster(startRoster[1]);
		awayTeam.loadPositions(startPositions[1]);
		awayTeam.loadRoster(roster[1]);
		awayTeam.loadPositions(positions[1]);

		loadAssets();
		updateHomeScoreText();
		updateAwayScoreText();
		beginMatch();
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
		}
	}

	public final int getAnimDuration(final int iAnimation) {
		return animInfo[iAnimation * infoStride + infoDurationOffset];
	}

	/**
	 * Counts the events of an animation that fall between two times and
	 * remembers the first of them.
	 */
	public final int countEventsInRange(final int iAnimation, int iStartTime, int iEndTime) {
		final int offs = iAnimation * infoStride;

		final int eventCount = animInfo[offs + infoEventCountOffset];
		final int animDuration = animInfo[offs + infoDurationOffset];
		animInfo[offs + infoFirstEventOffset] = 0;
		int looping = 0;

		if (iStartTime > animDuration) {
			if (!animLoops[iAnimation]) {
				return 0;
			}

			iStartTime %= animDuration;
			iEndTime %= animDuration;
			looping = 1;
		}
		else if (iEndTime > animDuration && animLoops[iAnimation]) {
			iEndTime %= animDuration;
		}

		int iLastEvent = -1;

		if (iStartTime < iEndTime) {
			for (int i = 0; i < eventCount; i++) {
				final int idx = i * eventStride;

				if ((looping == 0 || animEvents[iAnimation][idx + eventLoopsOffset] != 0)
				        && animEvents[iAnimation][idx + eventTimeOffset] >= iStartTime
				        && animEvents[iAnimation][idx + eventTimeOffset] < iEndTime) {
					if (iLastEvent == -1) {
						animInfo[offs + infoFirstEventOffset] = i;
					}
					iLastEvent = i;
				}
			}

			return iLastEvent - animInfo[offs + infoFirstEventOffset] + 1;
		}
		else if (iStartTime > iEndTime) {
			for (int i = 0; i < eventCount; i++) {
				final int idx = i * eventStride;

				if (animEvents[iAnimation][idx + eventTimeOffset] >= iStartTime) {
					if (iLastEvent == -1) {
						animInfo[offs + infoFirstEventOffset] = i;
					}
					iLastEvent = i;
				}
				else if ( animEvents[iAnimation][idx + eventTimeOffset] < iEndTime && animEvents[iAnimation][idx + eventLoopsOffset] != 0 ) {
					if (iLastEvent == -1) {
						animInfo[offs + infoFirstEventOffset] = i;
					}
					iLastEvent = i;
				}
			}

			if (iLastEvent >= animInfo[offs + infoFirstEventOffset]) {
				return iLastEvent - animInfo[offs + infoFirstEventOffset] + 1;
			}
			return iLastEvent + (eventCount - animInfo[offs + infoFirstEventOffset]);
		}
		else {
			for (int i = 0; i < eventCount; i++) {
				final int idx = i * eventStride;
				if ((looping == 0 || animEvents[iAnimation][idx + eventLoopsOffset] != 0)
				        && animEvents[iAnimation][idx + eventTimeOffset] == iStartTime) {
					if (iLastEvent == -1) {
						animInfo[offs + infoFirstEventOffset] = i;
					}
					iLastEvent = i;
				}
			}
			return iLastEvent - animInfo[offs + infoFirstEventOffset] + 1;
		}
	}

	/**
	 * Reads a field of the iEventIndex-th event counted from the first event stored by the last
	 * countEventsInRange call, wrapping past the end. For example, with first 3 of 5 events, index
	 * 2 reads event 0. Out-of-range indices only print an assertion.
	 */
	private int getEventValue(final int iAnimation, final int iEventIndex, final int iFieldIndex) {
		final int offs = iAnimation * infoStride;

		final int iNumEvents = animInfo[offs + infoEventCountOffset];

		if (iEventIndex < 0) {
			System.out.println("VASSERT failed ::iEventIndex >= 0");
		}
		if (iEventIndex >= iNumEvents) {
			System.out.println("VASSERT failed ::iEventIndex < iNumEvents");
		}

		int n = animInfo[offs + infoFirstEventOffset] + iEventIndex;
		if (n >= iNumEvents) {
			n -= iNumEvents;
		}
		if (n < 0) {
			System.out.println("VASSERT failed ::n >= 0");
		}
		if (n >= iNumEvents) {
			System.out.println("VASSERT failed ::n < iNumEvents");
		}

		return animEvents[iAnimation][(n * eventStride) + iFieldIndex];
	}

	public final int getEventId(final int iAnimation, final int iEventIndex) {
		return getEventValue(iAnimation, iEventIndex, eventIdOffset);
	}

	public final int getEventTime(final int iAnimation, final int iEventIndex) {
		return getEventValue(iAnimation, iEventIndex, eventTimeOffset);
	}

	/**
	 * The bit is cleared first and then set again only when bIsActive is true, so other bits are
	 * left unchanged.
	 */
	private void setActionBit(final int iBitID, final boolean bIsActive) {
		actionBits &= ~(1 << iBitID);
		actionBits |= bIsActive ? 1 << iBitID : 0;
	}

	private boolean hasFlag(final int iBitID) {
		if ((actionBits & (1 << iBitID) ) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless owner option 22 is on. meterTime only advances once stopMeter has set it
	 * to 0, and the meter hides after 2000 time units. It also hides earlier when the ball is
	 * loose or held by someone other than the human, unless the ball state is 0.
	 */
	private void updateMeter(final FixedVec3 target, final int time) {
		if (((VectorBuffer) owner).getOption( 22 ) == 0) {
			return;
		}

		if (meterActive) {
			if (meterTime >= 0) {
				meterTime += time;
			}

			if (meterTime >= 2000 || ( ball.holder != human && ball.state != 0)) {
				meterActive = false;
			}
		}
	}

	/**
	 * Turning it off resets meterTime and meterDeadline to -1, which lets setMeterValue update
	 * again. Turning it on derives the radius and band sizes from the human's defence score in
	 * 16.16 fixed point. The radius is clamped between 16384 and 49152, so a score of 65536 gives
	 * 16384 and a score of 0 gives 49152.
	 */
	public final void setAutoPlay(final boolean onOff) {
		meterActive = onOff;

		if (!onOff) {
			meterTime = -1;
			meterDeadline = -1;
			return;
		}

		final int iDefenseScore = human.getDefenseScore();
		meterRadius = Math.min( Math.max( 16384, 16384 + BaseCanvas.fixedMul( 32768, 65536 - iDefenseScore ) ), 49152 );

		final int[] stops = { 0, 13107, 32768, 52429, 65536 };
		final int scale = BaseCanvas.fixedDiv( 65536, BaseCanvas.fixedMul( iDefenseScore, 65536 ) );
		final int offset = BaseCanvas.fixedDiv( 32768, 65536 );
		int total = 0;
		final int low = 65536 - BaseCanvas.fixedMul( iDefenseScore, 98304 );
		final int high = 65536 - BaseCanvas.fixedMul( iDefenseScore, 32768 );

		// Each of the first four stops gets a band value; positive values have the running total
		// subtracted so the bands add up, and band 4 takes whatever is left of 65536.
		for (int i = 0; i < 4; i++)	 {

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

		m_vXYShovePos1.set( human.direction ? 833867 : -833867, 199753, 0 );
		meterShape.setFrame(0);

		// The meter is anchored at the player's projected position; clampToBoard is used when the
		// projection reports failure.
		if (!screenToBoard(human.position, screenPos)) {
			clampToBoard(human.position, screenPos);
		}

		meterX = BaseCanvas.fixedToShort( screenPos.xCoord );
		meterY = BaseCanvas.fixedToShort( screenPos.yCoord );

		if (!screenToBoard(m_vXYShovePos1, screenPos)) {
			clampToBoard(m_vXYShovePos1, screenPos);
		}
		// The second projected point is the shove offset in front of the player's facing, and the
		// meter is raised by its own height.
		meterY -= meterShape.getSpriteHeight();

		// place the meter beside the player, away from the offset point
		if (meterX < BaseCanvas.fixedToShort( screenPos.xCoord )) {
			meterX -= meterShape.getSpriteWidth() << 1;
		}
		else    {
			meterX += meterShape.getSpriteWidth();
		}

		// The position is finally clamped so the whole sprite stays inside screenBounds.
		if (meterY < screenBounds.y) {
			meterY = screenBounds.y;
		}
		else if (meterY + meterShape.getSpriteHeight() >= screenBounds.y + screenBounds.height) {
			meterY = (screenBounds.y + screenBounds.height) - meterShape.getSpriteHeight();
		}

		if (meterX < screenBounds.x) {
			meterX = screenBounds.x;
		}
		else if (meterX + meterShape.getSpriteWidth() >= screenBounds.x + screenBounds.width) {
			meterX = (screenBounds.x + screenBounds.width) - meterShape.getSpriteWidth();
		}
	}

	public final void setMeterTarget(final int iTargetVal) {
		meterTarget = iTargetVal;
		meterValue = 0;
	}

	/**
	 * Values are ignored once stopMeter has started meterTime, so the stopped value stays fixed.
	 */
	public final void setMeterValue(final int iValue) {
		if (meterTime < 0) {
			meterValue = iValue;
		}
	}

	/**
	 * Only acts when a positive target is set. It starts meterTime at 0 and records a deadline and
	 * meterBase. Closeness mirrors overshoot: target 1000 with value 950 or 1050 both give
	 * closeness 950 and ratio 62259, which passes the 58982 threshold.
	 */
	public final void stopMeter() {
		if (meterTarget > 0) {
			meterTime = 0;
			meterDeadline = iPauseState + 2000;
			meterBase = 65536 - human.computeRating((int[]) null, false);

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
		int iDrawValue = meterValue;
		if (meterValue > meterTarget) {
			iDrawValue = (meterTarget << 1) - meterValue;
		}

		final int tp = BaseCanvas.fixedDiv( iDrawValue, meterTarget );

		meterShape.setFrame(0);
		meterShape.paintAt(canvas, meterX, meterY);

		meterShape.setFrame(1);
		meterRect.copyFrom(meterShape.initialBounds);

		meterRect.x += meterX;
		meterRect.y += meterY;

		final int iMaxHeight = meterRect.height;
		int drawn = 0;

		// Clip states are pushed and popped in pairs so the canvas clip is restored after the
		// bands.
		canvas.pushClipState();

		// clip to the filled part of the meter
		clipRect.copyFrom(meterRect);
		// The fill grows from the bottom: the clip starts (1 - tp) of the height down and covers
		// tp of it.
		clipRect.y += BaseCanvas.fixedToShort((65536 - tp) * clipRect.height);
		clipRect.height = BaseCanvas.fixedToShort(clipRect.height * tp);
		canvas.resetClip(clipRect);

		// Band i uses frame 1 + i and occupies meterGradientValues[i] of the full height, stacked
		// downward from the top. It is painted only where it overlaps the fill clip.
		for (int i = 0; i < 5; i++)  {
			canvas.pushClipState();
			meterRect.height = BaseCanvas.fixedToShort( iMaxHeight * meterGradientValues[i] );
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

		if (tp >= 58982) {
			canvas.drawImage( meterHighlight, meterX, meterY );
		}
	}

	/**
	 * Requests need owner option 20. Each action id is taken at most once, because
	 * dispatchPendingAction records it in doneActions.
	 */
	public final void requestAction(final int iParam) {
		if (((VectorBuffer) owner).getOption( 20 ) != 0 && (doneActions & (1 << iParam)) == 0) {
			pendingActions |= 1 << iParam;
		}
	}

	/**
	 * Handles only the lowest pending action id from 0 to 7 per call. The id moves from pending to
	 * done, becomes currentAction, and the pause state switches to 15.
	 */
	private void dispatchPendingAction() throws IOException {
		for (int i = 0; i < 8; i++) {
			if ((pendingActions & 1 << i) != 0) {
				doneActions |= 1 << i;
				pendingActions &= ~(1 << i);
				currentAction = i;

				setPauseState(15);
				return;
			}
		}
	}

	/**
	 * Writes a value from 0 to 999 into out without leading zeros, one digitStrings entry per
	 * digit; values of 1000 or more become 999. For example, 205 starts with a = 100 and appends
	 * the entries for 2, 0 and 5.
	 */
	private void formatNumber(int value, StringBuffer out) {
		int digits = 0;
		int pos = 0;

		if (value >= 1000) {
			value = 999;
		}

		int a;
		if (value >= 100) {
			a = 100;
		}
		else if (value >= 10) {
			a = 10;
		}
		else {
			a = 1;
		}

		out.setLength(0);

		while (a > 0) {
			final int digitIndex = value / a;
			value -= digitIndex * a;
			if (digitIndex < 10) {
				out.append(digitStrings[digitIndex]);
			}

			a /= 10;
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
	 * Shortens the name until its measured width fits or iLen reaches 0. Each pass keeps iLen - 3
	 * characters of the current string and appends "..."; for example, an 11-character name first
	 * becomes 8 characters plus the ellipsis. Once fewer than three characters are counted, the
	 * text stops changing.
	 */
	public final String truncateToWidth(String teamName, final int iColWidth, final BitmapFont font) {
		int iLen = teamName.length();

		while (font.measureText(teamName) > iColWidth && iLen > 0) {
			if (iLen >= 3) {
				teamName = new StringBuffer().append(teamName.substring(0, iLen - 3)).append("...").toString();
			}
			iLen--;
		}

		return teamName;
	}
}
