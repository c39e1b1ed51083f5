/*
 * Moves one object and tracks who holds it. While a Racer holds it (currentTarget), update lets
 * that racer's act place it. Otherwise update splits the frame into substeps of steerToward, which
 * applies gravity, resolves contacts through evadeOrCut and turnToward, and offers the object to
 * both rosters to catch. The launch methods (pursueWithLead, aimAt, beginPursuit, startEngagement,
 * retargetTo, switchTarget, pounceOn) release the holder, set a velocity and a state code.
 * interceptPath then predicts where the object lands and sends nearby racers there. init must run
 * first; readState and writeState share one field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * The many scratch vectors are reused by their methods, so no method here creates a vector after
 * init; each holds meaning only inside the call that fills it.
 */
public final class PursuitController {

	/**
	 * Time of the last notifyAction(9) from evadeOrCut, which spaces those calls at least 1000
	 * time units apart.
	 */
	public int lastSwitchTime;
	public GameWorld game;
	public RacerRoster ownTeam;
	public RacerRoster rivalTeam;
	public Node sceneNode;
	/**
	 * Racer holding the object; while non-null, update lets it position the object and runs no
	 * flight physics.
	 */
	public Racer currentTarget;
	/**
	 * Racer that last released or launched the object; the catch loops in steerToward skip it, and
	 * it is cleared on a catch, a landing or a timer expiry.
	 */
	public Racer lastTarget;
	public Racer primaryAlly;
	public Racer secondaryAlly;
	/**
	 * Set by startEngagement; state-1 catches credit its stats and compare against its
	 * currentTarget.
	 */
	public Racer pursuedEntity;
	/**
	 * Its side picks which roster's loop in steerToward uses the special catch rules; emitted and
	 * cleared when the object leaves bounds.
	 */
	public Racer nextTarget;
	/**
	 * retargetTo also accepts this racer as target, but only while nothing holds the object.
	 */
	public Racer pendingTarget;
	/**
	 * Time retargetTo entered state 3; catches are skipped for 500 units after it.
	 */
	public int stateTarget;
	public Vector3 position = new Vector3();
	public Vector3 velocity = new Vector3();
	/**
	 * Codes used here: -1 held (attachTarget), 0 launched by pursueWithLead or beginPursuit, 1
	 * timed flight from startEngagement, 2 loose, 3 deflected by retargetTo, 4 after contact or
	 * descent. steerToward runs physics only for 0 to 4.
	 */
	public int state;
	/**
	 * stateStartTime and stateDuration time state 1; the duration is in thousandths of a 65536
	 * unit, as startEngagement converts it.
	 */
	public int stateStartTime;
	public int stateDuration;
	public int pursuitTime;
	public int targetStartTime;
	/**
	 * Launch mode, passed to onLockOn and onSteal; a mode of 0 makes a missed descent call
	 * markLost.
	 */
	public int pursuitMode;
	/**
	 * canChase lets ownTeam racers catch and canFlank lets rivalTeam racers catch; when one is
	 * false, only primaryAlly or secondaryAlly is checked for that roster.
	 */
	public boolean canChase;
	public boolean canFlank;
	public boolean isCommitted;
	/**
	 * False after a launch; the descent and tracking checks in steerToward run only until the
	 * object first comes down, and then set it true.
	 */
	public boolean isSearching;
	/**
	 * Set when evadeOrCut records a contact and cleared at each launch; it gates the tracking
	 * check in steerToward and the contact return in evadeOrCut.
	 */
	public boolean hasSteered;
	/**
	 * Set when the object descends close to the fixed point; steerToward then counts the descent
	 * as a success.
	 */
	public boolean isOvershooting;

	private Vector3 tempVecC = new Vector3();
	private Vector3 steerVec = new Vector3();
	private Vector3 tempVecE = new Vector3();
	private Vector3 tempVecF = new Vector3();
	private Vector3 tempVecG = new Vector3();
	private Vector3 tempVecH = new Vector3();
	private Vector3 tempVecI = new Vector3();
	private Vector3 tempVecJ = new Vector3();
	private Vector3 tempVecK = new Vector3();
	private Vector3 tempVecL = new Vector3();
	private Vector3 tempVecM = new Vector3();
	private Vector3 tempVecN = new Vector3();
	private Vector3 tempVecO = new Vector3();
	/**
	 * Landing point predicted by interceptPath, with y always 0.
	 */
	private Vector3 targetOffset = new Vector3();
	/**
	 * lookupTable and candidates are sorted together by interceptPath, so entry i of one always
	 * belongs to entry i of the other.
	 */
	public int[] lookupTable = new int[10];
	public Racer[] candidates = new Racer[10];
	private Vector3 tempVecQ = new Vector3();

	/**
	 * Unit up vector (65536 is one), used as the ground normal for bounces.
	 */
	private static final Vector3 UP_VEC = new Vector3(0, 65536, 0);
	private Vector3 tempVecS = new Vector3();
	private Vector3 tempVecT = new Vector3();
	private Vector3 tempVecU = new Vector3();
	private Vector3 tempVecV = new Vector3();
	private Vector3 tempVecW = new Vector3();

	/**
	 * Plane offset of the box face being tested, so dot(p, normal) + lastDot is p's signed
	 * distance from that face.
	 */
	private int lastDot;

	/**
	 * Six boxes for evadeOrCut: boundsA holds each box's extents (a zero axis is not tested),
	 * boundsB its offset from a fixed base point, and boundsC its face normal. All are defined for
	 * the +x side and mirrored in x for the -x side.
	 */
	private Vector3[] boundsA = new Vector3[6];
	private Vector3[] boundsB = new Vector3[6];
	private Vector3[] boundsC = new Vector3[6];
	private Vector3 tempVecX = new Vector3();
	private Vector3 tempVecY = new Vector3();
	private Vector3 tempVecZ = new Vector3();
	private Vector3 tempVecAa = new Vector3();
	private Vector3 tempVecBb = new Vector3();
	private Vector3 tempVecCc = new Vector3();

	/**
	 * Must run before update or evadeOrCut, which read the bounds arrays. It leaves the object
	 * loose in state 2 with both rosters allowed to catch; position and velocity are not changed.
	 */
	public final void init(GameWorld gw, RacerRoster teamA, RacerRoster teamB, World w, Node scene) {
		game = gw;
		ownTeam = teamA;
		rivalTeam = teamB;
		sceneNode = scene;
		currentTarget = null;
		lastTarget = null;
		state = 2;
		canChase = true;
		canFlank = true;
		primaryAlly = null;
		secondaryAlly = null;
		nextTarget = null;
		pursuedEntity = null;
		pendingTarget = null;
		isCommitted = false;
		stateTarget = 0;
		isSearching = true;
		hasSteered = false;
		isOvershooting = false;

		for (int i = 0; i < 6; i++) {
			boundsA[i] = new Vector3();
			boundsB[i] = new Vector3();
			boundsC[i] = new Vector3();
		}
		// Boxes 0 and 1 face -x and +x; 2 and 3 face ±y and sit ±39950 in y; 4 and 5 face ±z and
		// sit ±59926 in z.
		boundsA[0].set(0, 79901, 119852);
		boundsB[0].set(0, 0, 0);
		boundsC[0].set(-65536, 0, 0);
		boundsA[1].set(0, 79901, 119852);
		boundsB[1].set(3278, 0, 0);
		boundsC[1].set(65536, 0, 0);
		boundsA[2].set(3278, 0, 119852);
		boundsB[2].set(1639, 39950, 0);
		boundsC[2].set(0, 65536, 0);
		boundsA[3].set(3278, 0, 119852);
		boundsB[3].set(1639, -39951, 0);
		boundsC[3].set(0, -65536, 0);
		boundsA[4].set(3278, 79901, 0);
		boundsB[4].set(1639, 0, -59926);
		boundsC[4].set(0, 0, -65536);
		boundsA[5].set(3278, 79901, 0);
		boundsB[5].set(1639, 0, 59926);
		boundsC[5].set(0, 0, 65536);
	}

	/**
	 * time and dt share units with the state timers. Substeps keep each physics step no longer
	 * than stepInterval, so fast motion cannot tunnel through the thin contact margins.
	 */
	public final void update(int time, int dt) throws IOException {
		int subSteps = 0;
		int prevState = state;
		if (currentTarget != null) {
			currentTarget.act(this, position, time, dt);
		} else {
			int maxSteps = 20;
			int stepInterval = 1310;
			// Squared horizontal distance from the point at x = ±833867, z = 0; beyond 389663 the
			// step shrinks to 327 with 5 time units per step, otherwise 1310 with 20.
			int lateralDist = 833867 - Math.abs(position.x);
			int distSq = FixedMath.mul(lateralDist, lateralDist) + FixedMath.mul(position.z, position.z);
			if (distSq > 389663) {
				maxSteps = 5;
				stepInterval = 327;
			}
			if (dt > stepInterval) {
				// Trace near the point with dt 3000: 3000/1310 is 2 full steps, so subSteps is 40,
				// subDt is 20 in 16.16, and the steps run at time-20 and time. dt drops to 380,
				// time returns to its input, and the remaining 380 is stepped last.
				subSteps = (dt / stepInterval) * maxSteps;
				int subDt = (subSteps << 16) / (dt / stepInterval);
				int bonus = 0;
				int baseAt = time - subSteps;
				while (dt > stepInterval) {
					bonus += subDt;
					steerToward(baseAt + (bonus >> 16), stepInterval);
					dt -= stepInterval;
				}
				time = baseAt + subSteps;
			}
			if (dt > 0) {
				steerToward(time, dt);
			}
			// Leaving state 0 during this update (a catch, landing or steal) clears the game's
			// pending flag.
			if (prevState == 0 && prevState != state) {
				game.clearPending();
			}
			// A catch inside the substeps sets currentTarget, so the new holder places the object
			// at once, using the leftover dt.
			if (currentTarget != null) {
				currentTarget.act(this, position, time, dt);
			}
		}
		Settings.syncNode(sceneNode, position);
	}

	/**
	 * Gives the object to target and sets state -1, so steerToward skips physics while it is held.
	 * If the previous nextTarget was on the other side, the game's timers restart first.
	 */
	public final void attachTarget(Racer target, boolean engage, int time, int subVel) throws IOException {
		if (nextTarget != null && nextTarget.side != target.side) {
			game.resetTimers();
			game.switchStamp = time;
		}
		pendingTarget = null;
		currentTarget = target;
		state = -1;
		nextTarget = target;
		isSearching = true;
		// The same hook releaseTarget calls, here with flag true; act then places the object
		// before the scene node is synced.
		target.onReleased(this, time, true);
		currentTarget.act(this, position, time, subVel);
		Settings.syncNode(sceneNode, position);
		isCommitted = engage;
		targetStartTime = time;
		if (engage) {
			game.onGrab(this, target, time);
		}
	}

	/**
	 * A no-op unless target is the current holder, so callers may pass any racer. It leaves state
	 * 2, which launch methods overwrite afterwards.
	 */
	public final void releaseTarget(Racer target, int time, int subVel) {
		if (currentTarget != target) {
			return;
		}
		currentTarget.onReleased(this, time, false);
		currentTarget = null;
		isCommitted = false;
		lastTarget = null;
		state = 2;
	}

	public final void setTargetStartTime(Racer entity, int time) {
		targetStartTime = time;
	}

	public final int elapsedSince(int timeMs) {
		return timeMs - targetStartTime;
	}

	/**
	 * True for states 2, 3 and 4; false while held (-1) or launched (0, 1).
	 */
	public final boolean isEngaged() {
		if (state >= 2) {
			return true;
		}
		return false;
	}

	/**
	 * While held, reports the holder's velocity, because the object's own velocity is not updated
	 * then.
	 */
	public final Vector3 getVelocity() {
		if (currentTarget == null) {
			return velocity;
		} else {
			return currentTarget.velocity;
		}
	}

	public final void resetVelocity() {
		velocity.setZero();
	}

	public final void setAllies(boolean chase, boolean flank, Racer primary, Racer secondary) {
		canChase = chase;
		canFlank = flank;
		primaryAlly = primary;
		secondaryAlly = secondary;
	}

	/**
	 * chase selects the own-team side. It returns false only when that roster is blocked and no
	 * ally stands in for it.
	 */
	public final boolean canPursue(boolean chase) {
		if (chase) {
			if (!canChase && primaryAlly == null) {
				return false;
			}
			return true;
		} else if (!canFlank && secondaryAlly == null) {
			return false;
		}
		return true;
	}

	/**
	 * midFlight places the object at height 32768 moving up at 425983; otherwise it rests at 7990,
	 * the ground height evadeOrCut bounces at.
	 */
	public final void reset(boolean midFlight) {
		if (currentTarget != null) {
			releaseTarget(currentTarget, 0, 0);
		}
		state = 2;
		lastTarget = null;
		pursuedEntity = null;
		nextTarget = null;
		if (midFlight) {
			position.set(0, 32768, 0);
			velocity.set(0, 425983, 0);
		} else {
			position.set(0, 7990, 0);
			velocity.setZero();
		}
		Settings.syncNode(sceneNode, position);
	}

	public final void chaseTarget(Racer entity) {
		if (currentTarget != null) {
			releaseTarget(currentTarget, 0, 0);
		}
		state = 2;
		lastTarget = null;
		pursuedEntity = null;
		nextTarget = null;
		// game.setupRacer writes a position into tempVecC. It is clamped to the x and z limits
		// isOutOfBounds uses, and then given an upward velocity of 131072.
		game.setupRacer(entity, tempVecC);
		applyVelocity(tempVecC);
		position.x = FixedMath.clamp(position.x, -938842, 938842);
		position.z = FixedMath.clamp(position.z, -499384, 499384);
		velocity.set(0, 131072, 0);
	}

	public final void flankTarget(Racer entity, int time) throws IOException {
		if (currentTarget != null) {
			releaseTarget(currentTarget, time, 0);
		}
		// After any release, entity.tryPass is called with its last flag true; the catch paths in
		// steerToward pass false.
		entity.applyFlags(65533, time, false);
		entity.tryPass(this, time, 0, true);
		lastTarget = null;
		pursuedEntity = null;
		nextTarget = null;
	}

	/**
	 * Builds an aim point at the fixed point on the holder's facing side, offsets it, then
	 * launches through pursueWithLead with drift as the power. Profile 0 adds a fixed offset;
	 * other profiles add a random miss.
	 */
	public final void aimAt(int speed, int aim, int drift, int profile, int time, int subVel) {
		pendingTarget = currentTarget;
		int rangeX = 0;
		int arc = 0;
		steerVec.x = currentTarget.facingForward ? 833867 : -833867;
		steerVec.y = 199753;
		steerVec.z = 0;
		if (profile == 0) {
			int driftScale = FixedMath.div(14981, 12288);
			// Negating aim when facing backward, or drift when facing forward, mirrors the offset
			// with the side.
			if (!currentTarget.facingForward) {
				aim = -aim;
			} else {
				drift = -drift;
			}
			arc = FixedMath.mul(driftScale, aim);
			rangeX = FixedMath.mul(driftScale, drift);
			steerVec.x += rangeX;
			steerVec.z += arc;
		} else {
			int perfect = 65536;
			// The leader's keys override aim: key 128 gives 131072, so miss is negative and the
			// shot is exact; key 256 gives -65536, so miss is 131072 and the widest tier applies.
			if (currentTarget != null && currentTarget == game.leader) {
				if (game.isKeyDown(128)) {
					aim = 131072;
				} else if (game.isKeyDown(256)) {
					aim = -65536;
				}
			}
			// miss = 65536 - aim picks the miss radius. Example: aim 45875 gives miss 19661, the
			// third tier, so the radius is 6656 plus rng.next(8192), in a random direction from
			// rng.next(411775).
			int miss = perfect - aim;
			int jitter;
			int passAccuracy;
			if (miss <= 0) {
				jitter = 1;
				passAccuracy = 0;
			} else if (miss <= 13107) {
				jitter = 8192;
				passAccuracy = 4352;
			} else if (miss <= 32768) {
				jitter = 8192;
				passAccuracy = 6656;
			} else if (miss <= 52429) {
				jitter = 8192;
				passAccuracy = 9216;
			} else {
				jitter = 8192;
				passAccuracy = 14981;
			}
			int plan = ((ActionGame) game).rng.next(jitter) + passAccuracy;
			int spread = ((ActionGame) game).rng.next(411775);
			arc = FixedMath.mul(FixedMath.sin(spread), plan);
			rangeX = FixedMath.mul(FixedMath.cos(spread), plan);
			steerVec.x += arc;
			steerVec.z += rangeX;
		}
		pursueWithLead(steerVec, speed, drift, profile, time, subVel);
	}

	/**
	 * Needs a holder, since its stats are read after the release. The object is dropped straight
	 * down from 7990 above the fixed point at -262144, in mode 5 with full power.
	 */
	public final void beginPursuit(int power, int time, int subVel) {
		Racer prevTarget = currentTarget;
		pursuitTime = time;
		pursuitMode = 5;
		releaseTarget(prevTarget, time, subVel);
		lastTarget = prevTarget;
		isSearching = false;
		hasSteered = false;
		isOvershooting = false;
		int[] stats = prevTarget.statsArray;
		stats[4] = stats[4] + 1;
		game.onLockOn(this, prevTarget, 65536, 5, time);
		steerVec.x = prevTarget.facingForward ? 833867 : -833867;
		steerVec.y = 199753;
		steerVec.z = 0;
		position.copyFrom(steerVec);
		position.y += 7990;
		velocity.set(0, -262144, 0);
		state = 0;
	}

	/**
	 * Throws the holder's object at launchPos raised to height 98304. Horizontal velocity covers
	 * the planar gap in travelTime, and vertical velocity adds g·t/arcDivisor to the height change
	 * per unit time. A divisor of 131072 lands on the target; 262144 halves the gravity term and
	 * gives a flatter arc.
	 */
	public final void startEngagement(Racer carrier, Vector3 launchPos, int flightTime, int time, int subVel) {
		Racer entity = currentTarget;
		releaseTarget(currentTarget, time, subVel);
		setAllies(true, true, null, null);
		lastTarget = entity;
		nextTarget = entity;
		pursuedEntity = entity;
		pendingTarget = entity;
		stateStartTime = time;
		// Converts flightTime to the timer scale: 65536 (one unit) becomes 1000.
		stateDuration = flightTime * 1000 >> 16;
		tempVecF.copyFrom(launchPos);
		tempVecF.y = 98304;
		tempVecE.setDiff(tempVecF, position);
		int deltaY = tempVecE.y;
		tempVecE.y = 0;
		int planarDist = tempVecE.length();
		int maxSpeed = 524288;
		int travelTime = flightTime;
		int arcDivisor = 131072;
		if (planarDist < 393216 && ((ActionGame) game).rng.next(100) < 50) {
			arcDivisor = 262144;
		}
		if (planarDist >= 655360) {
			maxSpeed = 655360;
		}
		if (entity.brain.role == 3) {
			arcDivisor = 262144;
		}
		// A non-positive flightTime is derived from distance at maxSpeed, which rises to 655360
		// for throws of 655360 or more.
		if (travelTime <= 0) {
			travelTime = FixedMath.div(planarDist, maxSpeed);
		}
		int invTime = FixedMath.div(65536, travelTime);
		velocity.x = FixedMath.mul(tempVecE.x, invTime);
		velocity.y = FixedMath.div(FixedMath.mul(481689, travelTime), arcDivisor)
				+ FixedMath.mul(deltaY, invTime);
		velocity.z = FixedMath.mul(tempVecE.z, invTime);
		state = 1;
		// On long throws, the first of the carrier's five allies targeting the carrier gets a
		// chance to react: a roll of rng.next(262144) below (agility - 50) · 1337. Agility 80
		// gives 40110, about 15%; agility 50 or lower never reacts. The first success issues
		// command 7 and ends the scan.
		if (planarDist >= 655360) {
			RacerRoster allies = game.rosterFor(carrier);
			for (int i = 0; i < 5; i++) {
				Racer candidate = allies.racerAt(i);
				if (candidate.brain.isTargetOf(carrier)) {
					int recovery = candidate.tuning.agility - 50;
					int jukeChance = FixedMath.mul(recovery << 16, 1337);
					if (((ActionGame) game).rng.next(262144) < jukeChance) {
						candidate.brain.command(7, time);
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the attacker steals or knocks the object loose. Entity states 5, 7,
	 * 18 and 19 are exempt, and the attacker's roster must be allowed to catch.
	 */
	public final boolean tryIntercept(Racer entity, Racer attacker, int time, int subVel) throws IOException {
		if (this.currentTarget == null) {
			return false;
		}
		switch (entity.state) {
			case 5:
			case 7:
			case 18:
			case 19:
				return false;
		}
		if (attacker.side == entity.side) {
			return false;
		}
		if (attacker.side) {
			if (!canChase) {
				return false;
			}
		} else if (!canFlank) {
			return false;
		}
		boolean passing = false;
		if (attacker.inReach(position, 7990)) {
			// passing is chosen when defense is below 95 and a roll out of 6554 beats defense/950.
			// With defense 50 that threshold is about 3449, so it holds a little under half the
			// time.
			if (attacker.tuning.defense < 95
					&& ((ActionGame) game).rng.next(6554) > FixedMath.div(attacker.tuning.defense, 950)) {
				passing = true;
			}
			if (passing) {
				if (((ActionGame) game).rng.next(200) < attacker.tuning.agility) {
					return false;
				}
			} else {
				// Against the leader's side the dive roll is out of 200; otherwise difficulty 0
				// widens it to 400 and difficulty 1 to 300. The roll must fall below the
				// attacker's defense, and then the holder's guard roll must fail.
				int diveChance = 200;
				if (attacker.side != game.leader.side) {
					switch (game.difficulty) {
						case 0:
							diveChance = 400;
							break;
						case 1:
							diveChance += 100;
							break;
						default:
							break;
					}
				}
				if (((ActionGame) game).rng.next(diveChance) >= attacker.tuning.defense) {
					return false;
				}
				if (((ActionGame) game).rng.next(200) < this.currentTarget.tuning.guard) {
					return false;
				}
			}
			Racer blocker = this.currentTarget;
			if (!passing) {
				// 40% of successful dives take the object outright and record stats 14/15 with
				// event 4. The rest knock it away from the attacker at length 131072 with lift
				// 32768 and predict its landing.
				if (((ActionGame) game).rng.next(100) < 40) {
					releaseTarget(entity, time, subVel);
					attacker.tryPass(this, time, subVel, false);
					attacker.statsArray[14]++;
					blocker.statsArray[15]++;
					game.recordEvent(4, time);
				} else {
					tempVecG.setDiff(position, attacker.position);
					tempVecG.normalize();
					tempVecG.scale(131072);
					tempVecG.y = 32768;
					retargetTo(this.currentTarget, attacker, tempVecG, time, subVel);
					interceptPath(tempVecG, position, time);
					entity.onBallOut(time);
				}
				return true;
			}
			// Reached only by a passing attempt that survived the agility roll, which emits event
			// 10 and returns false.
			game.emit(10, attacker, entity, time);
		}
		return false;
	}

	public final void retargetTo(Racer target, Racer to, Vector3 heading, int time, int subVel) {
		// Proceeds when target holds the object, or when target is pendingTarget and nothing holds
		// it. State 3 then suppresses catches for 500 units.
		if (target != currentTarget && (target != pendingTarget || currentTarget != null)) {
			return;
		}
		pendingTarget = target;
		nextTarget = to;
		lastTarget = null;
		if (target != null) {
			releaseTarget(target, time, subVel);
		}
		state = 3;
		stateTarget = time;
		velocity.copyFrom(heading);
	}

	/**
	 * Like retargetTo but without the catch delay: state 2 and search ended, so anyone in reach
	 * may catch on the next step.
	 */
	public final void switchTarget(Racer entity, Racer attacker, Vector3 heading, int time, int subVel) {
		releaseTarget(entity, time, subVel);
		state = 2;
		isSearching = true;
		nextTarget = attacker;
		velocity.copyFrom(heading);
		lastTarget = null;
		interceptPath(velocity, position, time);
		game.recordEvent(3, time);
		game.notifyAction(2);
	}

	/**
	 * Sets position, not velocity, and syncs the scene node.
	 */
	public final void applyVelocity(Vector3 vec) {
		position.copyFrom(vec);
		Settings.syncNode(sceneNode, position);
	}

	public final void refreshSteering(int time) {
		interceptPath(velocity, position, time);
	}

	public final void readState(DataInputStream in) throws IOException {
		// Reads and discards the two header ints writeState emits; the field order below must
		// match writeState exactly.
		in.readInt();
		in.readInt();
		currentTarget = game.readRacer(in);
		lastTarget = game.readRacer(in);
		primaryAlly = game.readRacer(in);
		secondaryAlly = game.readRacer(in);
		nextTarget = game.readRacer(in);
		position.readState(in);
		velocity.readState(in);
		state = in.readInt();
		stateStartTime = in.readInt();
		stateDuration = in.readInt();
		pursuitTime = in.readInt();
		targetStartTime = in.readInt();
		stateTarget = in.readInt();
		pursuitMode = in.readInt();
		canChase = in.readBoolean();
		canFlank = in.readBoolean();
		isCommitted = in.readBoolean();
		isSearching = in.readBoolean();
		hasSteered = in.readBoolean();
		isOvershooting = in.readBoolean();
		Settings.syncNode(sceneNode, position);
	}

	public final void writeState(DataOutputStream out) throws IOException {
		out.writeInt(-290844108);
		out.writeInt(8);
		game.writeRacer(currentTarget, out);
		game.writeRacer(lastTarget, out);
		game.writeRacer(primaryAlly, out);
		game.writeRacer(secondaryAlly, out);
		game.writeRacer(nextTarget, out);
		position.writeState(out);
		velocity.writeState(out);
		out.writeInt(state);
		out.writeInt(stateStartTime);
		out.writeInt(stateDuration);
		out.writeInt(pursuitTime);
		out.writeInt(targetStartTime);
		out.writeInt(stateTarget);
		out.writeInt(pursuitMode);
		out.writeBoolean(canChase);
		out.writeBoolean(canFlank);
		out.writeBoolean(isCommitted);
		out.writeBoolean(isSearching);
		out.writeBoolean(hasSteered);
		out.writeBoolean(isOvershooting);
	}

	/**
	 * Launches from the current holder, so one must exist. With speed 0 the flight time follows an
	 * arc through blendCurve's apex height; otherwise it is distance over speed, with distance
	 * floored at 196608. The mode picks the stat slot: 2 uses 6; 1, 5 and 6 use 4; any other uses
	 * 8.
	 */
	public final void pursueWithLead(Vector3 target, int speed, int power, int mode, int time, int subVel) {
		Racer prevTarget = currentTarget;
		pursuitTime = time;
		pursuitMode = mode;
		releaseTarget(prevTarget, time, subVel);
		nextTarget = prevTarget;
		lastTarget = prevTarget;
		isSearching = false;
		hasSteered = false;
		isOvershooting = false;
		int[] stats = prevTarget.statsArray;
		if (mode == 2) {
			stats[6]++;
		} else if (mode == 1 || mode == 5 || mode == 6) {
			stats[4]++;
		} else {
			stats[8]++;
		}
		game.onLockOn(this, prevTarget, power, mode, time);
		tempVecH.setDiff(target, position);
		int travelDist = Math.max(tempVecH.length(), 196608);
		int flightTime = 0;
		if (speed == 0) {
			// apex height for the horizontal distance to the target
			int apexY = blendCurve(FixedMath.sqrt(FixedMath.mul(tempVecH.x, tempVecH.x)
					+ FixedMath.mul(tempVecH.z, tempVecH.z)));
			// Flight time is the rise from the current height to the apex plus the fall from the
			// apex to target.y.
			int rise = apexY - position.y;
			int riseTime = FixedMath.sqrt(FixedMath.mul(rise, 963378));
			flightTime = FixedMath.mul(riseTime, 8916) + FixedMath.sqrt(FixedMath.mul(-(target.y - apexY), 4458));
		} else {
			flightTime = FixedMath.div(travelDist, speed);
		}
		int g = FixedMath.mul(flightTime, flightTime);
		int invTime = FixedMath.div(65536, flightTime);
		int errX = 0;
		// Mode 1 misaims 1 time in 4 and mode 6 3 times in 4, pushing the aim point 51252 further
		// out in x on the target's side.
		if (mode == 1) {
			if (((ActionGame) game).rng.next(4) == 0) {
				errX = 1;
			}
		} else if (mode == 6 && ((ActionGame) game).rng.next(4) != 0) {
			errX = 1;
		}
		if (errX != 0) {
			int off = 17084 + FixedMath.div(17084, 32768);
			if (target.x > 0) {
				tempVecH.x += off;
			} else {
				tempVecH.x -= off;
			}
		}
		velocity.x = FixedMath.mul(tempVecH.x, invTime);
		// 240844 is half the 481689 gravity steerToward applies, so vy = dy/t + g·t²/2/t carries
		// the object to target height after t.
		velocity.y = FixedMath.mul(tempVecH.y + FixedMath.mul(240844, g), invTime);
		velocity.z = FixedMath.mul(tempVecH.z, invTime);
		state = 0;
	}

	/**
	 * One physics step plus catch checks. States -1 and any value outside 0 to 4 skip the flight
	 * block and go straight to the catch checks.
	 */
	public final void steerToward(int time, int dt) throws IOException {
		flight: {
			switch (state) {
				case 0:
				case 2:
				case 3:
				case 4:
					break;
				case 1:
					// When the state-1 timer expires, the thrower may catch again, the pending
					// reset is dropped, and a loose object gets a fresh landing prediction.
					if (time - stateStartTime >= stateDuration) {
						if (lastTarget != null) {
							lastTarget = null;
						}
						if (game.pendingReset) {
							game.pendingReset = false;
						}
						if (currentTarget == null) {
							interceptPath(velocity, position, time);
						}
					}
					break;
				default:
					break flight;
			}
			// tempVecI keeps the pre-step position; the stepped values are copied into tempVecJ
			// and tempVecK so contacts can adjust them before they are committed.
			tempVecI.copyFrom(position);
			position.addScaled(velocity, dt);
			velocity.y += FixedMath.mul(-481689, dt);
			tempVecJ.copyFrom(velocity);
			tempVecK.copyFrom(position);
			// The +x call also handles the ground; the -x call runs only when the first finds no
			// contact.
			if (evadeOrCut(tempVecI, tempVecK, tempVecJ, true, time)
					|| evadeOrCut(tempVecI, tempVecK, tempVecJ, false, time)) {
				if (nextTarget != null && (game.isOvershooting != 0 || state == 1) && isOutOfBounds()) {
					game.emit(2, nextTarget, null, time);
					nextTarget = null;
				}
			}
			// Distances are taken to the fixed point on the side the object is currently over,
			// ignoring height.
			if (!isSearching) {
				tempVecL.set(tempVecK.x > 0 ? 833867 : -833867, 199753, 0);
				tempVecM.setDiff(tempVecK, tempVecL);
				tempVecM.y = 0;
				// The first descent below 191763 ends the search. Within squared distance 3424
				// after a close descent it counts as a steal: velocity drops to 0.75 and is
				// clamped, and state becomes 2. Otherwise it falls into state 4 with one landing
				// prediction.
				if (tempVecJ.y < 0 && tempVecK.y < 191763) {
					isSearching = true;
					int distSq2 = tempVecM.lengthSq();
					if (distSq2 < 3424 && isOvershooting) {
						tempVecJ.scale(49152);
						tempVecJ.x = FixedMath.clamp(tempVecJ.x, -32768, 32768);
						tempVecJ.y = FixedMath.clamp(tempVecJ.y, -262144, -32768);
						tempVecJ.z = FixedMath.clamp(tempVecJ.z, -32768, 32768);
						if (pursuedEntity != null && pursuitTime - stateStartTime < 4500) {
							pursuedEntity.statsArray[12]++;
						}
						game.onSteal(this, lastTarget, pursuitMode, time);
						state = 2;
					} else {
						if (state != 4) {
							state = 4;
							interceptPath(tempVecJ, tempVecK, time);
						}
						if (pursuitMode == 0) {
							game.markLost(lastTarget, time);
						}
					}
					lastTarget = null;
				} else if (hasSteered && Vector3.dot(tempVecJ, tempVecM) >= 0) {
					int trackAction = 1;
					int cutRange = tempVecM.lengthSq();
					if (cutRange < 3424) {
						int vyDamp = FixedMath.mul(tempVecJ.y, 8916);
						int apexY = tempVecK.y
								+ (FixedMath.mul(tempVecJ.y, vyDamp) + FixedMath.mul(-240845, FixedMath.mul(vyDamp, vyDamp)));
						int cutTerm = FixedMath.mul((tempVecL.y - apexY) << 1, -8916);
						if (cutTerm > 0) {
							int tCut = FixedMath.sqrt(cutTerm);
							if (tCut + vyDamp >= 0) {
								tempVecN.copyFrom(tempVecJ);
								tempVecN.scale(vyDamp + tCut);
								tempVecN.add(tempVecM);
								tempVecN.y = 0;
								if (tempVecN.lengthSq() < 3424) {
									trackAction = 0;
								}
							}
						} else {
							trackAction = 0;
						}
					}
					if (trackAction != 0) {
						state = 4;
						interceptPath(tempVecJ, tempVecK, time);
					}
				}
			}
			position.copyFrom(tempVecK);
			velocity.copyFrom(tempVecJ);
		}
		if (currentTarget == null && nextTarget != null) {
			if (isOutOfBounds()) {
				game.emit(2, nextTarget, null, time);
				nextTarget = null;
			}
		}
		// Right after retargetTo no one may catch, so a deflection is not caught by the racer it
		// bounced off.
		if (state == 3 && time - stateTarget < 500) {
			return;
		}
		// Own-team pass: nextTarget on side false uses the pounce and push rules; otherwise only a
		// reach test applies, 15980 in state 1 and 7990 elsewhere. A break leaves the rival pass
		// to run whenever nothing ends up held, for example after pounceOn.
		if (currentTarget == null) {
			if (canChase) {
				for (int i = 0; i < 5; i++) {
					Racer entity = ownTeam.racerAt(i);
					if (entity != lastTarget) {
						boolean catches = false;
						if (nextTarget != null && !nextTarget.side) {
							if (state == 0 && entity.state == 8) {
								if (entity.canCatch(this, time)) {
									pounceOn(entity, entity.bounceNormal, time);
									break;
								}
							} else if (state == 1) {
								if (catches = entity.tryIntercept(position, velocity, pursuedEntity, time)) {
									if (entity.tryPush(position, velocity, pursuedEntity, this, time)) {
										interceptPath(velocity, position, time);
										break;
									}
									pursuedEntity.statsArray[15]++;
									entity.statsArray[14]++;
									game.recordEvent(4, time);
								}
							} else if (isEngaged() && entity.canIntercept(position, 7990, time)) {
								catches = true;
							}
						} else if (state == 1 && entity.canIntercept(position, 15980, time)) {
							// While the game has a reset pending, only the racer equal to
							// pursuedEntity.currentTarget may catch a state-1 throw.
							if (!game.pendingReset || entity == pursuedEntity.currentTarget) {
								catches = true;
							}
						} else if (entity.canIntercept(position, 7990, time)) {
							catches = true;
						}
						if (catches) {
							game.pendingReset = false;
							lastTarget = null;
							entity.tryPass(this, time, dt, false);
							break;
						}
					}
				}
			} else if (primaryAlly != null && primaryAlly.canIntercept(position, 7990, time)) {
				lastTarget = null;
				primaryAlly.tryPass(this, time, dt, false);
			}
		}
		// Mirror of the own-team pass for rivalTeam, keyed on nextTarget side true. It returns
		// instead of breaking and calls notifyAction(2) for state-1 catches.
		if (currentTarget == null) {
			if (canFlank) {
				for (int i = 0; i < 5; i++) {
					Racer entity = rivalTeam.racerAt(i);
					if (entity != lastTarget) {
						boolean catches = false;
						if (nextTarget != null && nextTarget.side) {
							if (state == 0 && entity.state == 8) {
								if (entity.canCatch(this, time)) {
									pounceOn(entity, entity.bounceNormal, time);
									return;
								}
							} else if (state == 1) {
								if (catches = entity.tryIntercept(position, velocity, pursuedEntity, time)) {
									if (entity.tryPush(position, velocity, pursuedEntity, this, time)) {
										interceptPath(velocity, position, time);
										return;
									}
									pursuedEntity.statsArray[15]++;
									entity.statsArray[14]++;
									game.recordEvent(4, time);
								}
							} else if (isEngaged() && entity.canIntercept(position, 7990, time)) {
								catches = true;
							}
						} else if (state == 1 && entity.canIntercept(position, 15980, time)) {
							if (!game.pendingReset || entity == pursuedEntity.currentTarget) {
								catches = true;
							}
						} else if (entity.canIntercept(position, 7990, time)) {
							catches = true;
						}
						if (catches) {
							game.pendingReset = false;
							lastTarget = null;
							entity.tryPass(this, time, dt, false);
							if (state == 1) {
								game.notifyAction(2);
								return;
							}
							return;
						}
					}
				}
			} else if (secondaryAlly != null && secondaryAlly.canIntercept(position, 7990, time)) {
				lastTarget = null;
				secondaryAlly.tryPass(this, time, dt, false);
				if (state == 1) {
					game.notifyAction(2);
				}
			}
		}
	}

	/**
	 * Solves inPos.y + vy·t - g·t²/2 = 0 and takes the larger root, then places targetOffset at
	 * the horizontal position at that time. The ten racers are sorted by squared distance to it,
	 * and the nearest are tried in order until four accept.
	 */
	public final void interceptPath(Vector3 inDir, Vector3 inPos, int time) {
		int cutoffAhead = 0;
		int roleBonus = 0;

		int riseSpeed = FixedMath.sqrt(FixedMath.mul(inDir.y, inDir.y)
				+ FixedMath.mul(481689, FixedMath.mul(131072, inPos.y)));
		int interceptTimePos = FixedMath.mul(-inDir.y + riseSpeed, -8916);
		int interceptTimeNeg = FixedMath.mul(-inDir.y - riseSpeed, -8916);
		cutoffAhead = interceptTimePos > interceptTimeNeg ? interceptTimePos : interceptTimeNeg;
		targetOffset.x = inPos.x + FixedMath.mul(cutoffAhead, inDir.x);
		targetOffset.z = inPos.z + FixedMath.mul(cutoffAhead, inDir.z);
		targetOffset.y = 0;
		for (int i = 0; i < 10; i++) {
			Racer entity = i < 5 ? ownTeam.racerAt(i) : rivalTeam.racerAt(i - 5);
			tempVecO.setDiff(entity.position, targetOffset);
			lookupTable[i] = tempVecO.lengthSq();
			candidates[i] = entity;
		}
		// Exchange sort of ten entries, swapping both arrays together; ties keep roster order.
		for (int i = 0; i < 9; i++) {
			for (int j = i + 1; j < 10; j++) {
				if (lookupTable[i] > lookupTable[j]) {
					int tempDist = lookupTable[i];
					Racer tempEntity = candidates[i];
					lookupTable[i] = lookupTable[j];
					candidates[i] = candidates[j];
					lookupTable[j] = tempDist;
					candidates[j] = tempEntity;
				}
			}
		}
		int assigned = 0;
		for (int i = 0; i < 10 && assigned < 4; i++) {
			Racer racer = candidates[i];
			if (racer.brain.role == 1) {
				roleBonus = racer.tuning.chaseBias;
			} else {
				if (racer.brain.role == 0) {
					roleBonus = racer.tuning.hitBias;
				} else {
					roleBonus = 0;
				}
			}
			// Role 1 accepts with chance chaseBias% and role 0 with hitBias%. Other roles never
			// accept, so fewer than four may be sent.
			if (((ActionGame) game).rng.next(100) < roleBonus) {
				racer.brain.assign(targetOffset, time);
				assigned++;
			}
		}
	}

	/**
	 * Returns true on any contact and may rewrite nextPos and vel in place. The mirrored call also
	 * tests the ground; each call tests one x side, using the ring near the fixed point and the
	 * six boxes.
	 */
	public final boolean evadeOrCut(Vector3 posPrev, Vector3 nextPos, Vector3 vel, boolean mirrored, int time) {
		if (mirrored && nextPos.y <= 7990) {
			tempVecQ.copyFrom(vel);
			tempVecQ.x <<= 2;
			tempVecQ.y <<= 2;
			tempVecQ.z <<= 2;
			tempVecQ.normalize();
			int steps = 5;
			int dy = 7990 - nextPos.y;
			while (true) {
				// Backs off along the motion direction by the penetration depth, at most five
				// times, with the last pass forcing y to 7991 so the loop always ends above the
				// ground.
				nextPos.addScaled(tempVecQ, -dy);
				if (--steps == 0) {
					nextPos.y = 7991;
				}
				if (nextPos.y > 7990) {
					break;
				}
			}
			// Bounces up with strength 48496 and keeps about 76% of horizontal speed (50000 of
			// 65536).
			turnToward(vel, UP_VEC, 48496);
			vel.x = FixedMath.mul(vel.x, 50000);
			vel.z = FixedMath.mul(vel.z, 50000);
			return true;
		}
		if (mirrored) {
			if (nextPos.x < 812998) {
				return false;
			}
		} else if (nextPos.x > -812998) {
			return false;
		}
		// Ring test: a circle of radius 15502 around the fixed point at height 199753. Its surface
		// is probed 521 out from the nearest circle point and counts as touched within squared
		// distance 974; only motion into the surface bounces.
		if (Math.abs(nextPos.y - 199753) <= 7990) {
			tempVecS.set(mirrored ? 833867 : -833867, 199753, 0);
			int targetDist = 0;
			tempVecX.setDiff(nextPos, tempVecS);
			tempVecX.y = 0;
			if (tempVecX.x != 0 || tempVecX.z != 0) {
				targetDist = tempVecX.normalize();
				tempVecY.setScaled(tempVecX, 15502);
				tempVecY.add(tempVecS);
				tempVecZ.setDiff(nextPos, tempVecY);
				tempVecZ.normalize();
				tempVecAa.setScaled(tempVecZ, 521);
				tempVecAa.add(tempVecY);
				tempVecT.setDiff(nextPos, tempVecAa);
				int distSq = tempVecT.lengthSq();
				if (distSq < 974) {
					int avoidDot = Vector3.dot(vel, tempVecZ);
					if (avoidDot < 0) {
						turnToward(vel, tempVecZ, 24576);
						if (lastTarget != null) {
							game.onRimTouch(this, lastTarget, time);
						}
						hasSteered = true;
					}
				}
			}
			// targetDist stays 0 when the object is exactly above the point, which also counts as
			// close.
			if (targetDist < 7990 && nextPos.y < 199753 && vel.y < 0) {
				isOvershooting = true;
			}
			// hasSteered persists from any earlier contact, so every later step in this height
			// band returns true. Fast contacts (speed squared at least 524288) notify at most once
			// per 1000 units.
			if (hasSteered) {
				game.isOvershooting = 0;
				boolean shouldSwitch = false;
				int velSq = vel.lengthSq();
				if (velSq >= 524288 && lastSwitchTime + 1000 < time) {
					if (vel.y > 0 || nextPos.y < 199753) {
						shouldSwitch = true;
					}
					if (shouldSwitch) {
						lastSwitchTime = time;
						game.notifyAction(9);
					}
				}
				return true;
			}
		}
		// Base point for the boxes; boundsB offsets it, and the mirrored call negates x.
		tempVecU.x = 858941;
		tempVecU.y = 219728;
		tempVecU.z = 0;
		tempVecQ.copyFrom(vel);
		tempVecQ.x <<= 2;
		tempVecQ.y <<= 2;
		tempVecQ.z <<= 2;
		tempVecQ.normalize();
		for (int i = 0; i < 6; i++) {
			tempVecV.copyFrom(tempVecU);
			tempVecV.add(boundsB[i]);
			if (!mirrored) {
				tempVecV.x = -tempVecV.x;
			}
			boolean insideBox = true;
			for (int axis = 0; axis < 3; axis++) {
				if (boundsA[i].component(axis) == 0) {
					continue;
				}
				int halfExtent = boundsA[i].component(axis) >> 1;
				// Inside test with a 7990 margin on each axis with a nonzero extent.
				if (nextPos.component(axis) < tempVecV.component(axis) - halfExtent - 7990
						|| nextPos.component(axis) > tempVecV.component(axis) + halfExtent + 7990) {
					insideBox = false;
					break;
				}
			}
			if (insideBox) {
				tempVecW.copyFrom(boundsC[i]);
				if (!mirrored) {
					tempVecW.x = -tempVecW.x;
				}
				lastDot = -Vector3.dot(tempVecW, tempVecV);
				int dist = Vector3.dot(nextPos, tempVecW) + lastDot;
				if (Math.abs(dist) <= 7990) {
					int facing = Vector3.dot(tempVecQ, tempVecW);
					// When moving well along or against the face normal (|dot| > 512), the object
					// steps back 128 at a time until it leaves the unpadded box or is over 7990
					// from the face. Nearly parallel motion is pushed out along the normal to
					// exactly 7990.
					if (Math.abs(facing) > 512) {
						while (true) {
							nextPos.addScaled(tempVecQ, -128);
							insideBox = true;
							for (int axis = 0; axis < 3; axis++) {
								if (boundsA[i].component(axis) == 0) {
									continue;
								}
								int halfExtent = boundsA[i].component(axis) >> 1;
								if (nextPos.component(axis) < tempVecV.component(axis) - halfExtent
										|| nextPos.component(axis) > tempVecV.component(axis) + halfExtent) {
									insideBox = false;
									break;
								}
							}
							if (!insideBox) {
								break;
							}
							if (Math.abs(Vector3.dot(nextPos, tempVecW) + lastDot) > 7990) {
								break;
							}
						}
					} else if (facing > 512) {
						continue;
					} else {
						nextPos.addScaled(tempVecW, 7990 - dist);
					}
					// A half-strength bounce; outside the search phase it also moves to state 4.
					turnToward(vel, tempVecW, 32768);
					if (!isSearching) {
						state = 4;
					}
					hasSteered = true;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * v += -(1+s)·(v·n)/|n|²·n, where s = strength/65536. Example: unit n, v·n = -100 and strength
	 * 32768 give a correction of 150, so the normal part becomes +50. The direction of v is not
	 * checked here.
	 */
	public final void turnToward(Vector3 vel, Vector3 axis, int strength) {
		int preBounce = Vector3.dot(vel, axis);
		int f1 = 65536 + strength;
		int correction = FixedMath.div(FixedMath.mul(-f1, preBounce), axis.lengthSq());
		tempVecBb.copyFrom(axis);
		tempVecBb.scale(correction);
		vel.add(tempVecBb);
	}

	public final boolean isOutOfBounds() {
		// Out only when beyond a limit and not moving back in; zero speed on that axis counts as
		// out, for example x 950000 with vx 0.
		if ((velocity.x <= 0 && position.x < -938842) || (velocity.x >= 0 && position.x > 938842)) {
			return true;
		}
		if ((velocity.z <= 0 && position.z < -499384) || (velocity.z >= 0 && position.z > 499384)) {
			return true;
		}
		return false;
	}

	/**
	 * Acts only in states 0 and 4. The racer's bounceNormal, turned about y by a random angle of
	 * up to ±51472 wrapped into 0..411775, scales a -2(n·v) kick. Speed is then cut to between
	 * 0.25 and 0.375, and the object is flattened to the ground plane.
	 */
	public final void pounceOn(Racer agent, Vector3 pos, int time) {
		if (state != 0 && state != 4) {
			return;
		}
		// With autoPass on, a descending object still high up emits event 8 instead of scoring the
		// block.
		if (game.autoPass && velocity.y < 0 && position.y >= 191763) {
			game.emit(8, agent, nextTarget, time);
		} else {
			if (!game.locked) {
				agent.statsArray[16]++;
				game.recordEvent(3, time);
				game.notifyAction(2);
			}
		}
		lastTarget = null;
		state = 2;
		isSearching = true;
		int projectedDir = Vector3.dot(pos, velocity);
		tempVecCc.copyFrom(pos);
		int heading = ((ActionGame) game).rng.next(102944) - 51472;
		if (heading < 0) {
			heading += 411775;
		}
		int sinH = FixedMath.sin(heading);
		int cosH = FixedMath.cos(heading);
		int rotatedX = FixedMath.mul(cosH, tempVecCc.x) - FixedMath.mul(sinH, tempVecCc.z);
		tempVecCc.z = FixedMath.mul(sinH, tempVecCc.x) + FixedMath.mul(cosH, tempVecCc.z);
		tempVecCc.x = rotatedX;
		tempVecCc.scale(-(projectedDir << 1));
		velocity.add(tempVecCc);
		velocity.scale(16384 + ((ActionGame) game).rng.next(8192));
		velocity.y = 0;
		nextTarget = agent;
		interceptPath(velocity, position, time);
	}

	/**
	 * Piecewise-linear curve: within each band it runs from v2 at v3 to v1 at v4, and the bands
	 * join continuously: 259679 flat, then up to 319628, 379529, 425088 and 519351 at 1772709.
	 * Example: t 149815 is halfway through band two and gives about 289653.
	 */
	public final int blendCurve(int t) {
		int v1;
		int v2;
		int v3;
		int v4;
		if (t < 99877) {
			v1 = 259679;
			v2 = 259679;
			v3 = 0;
			v4 = 99877;
		} else if (t < 199754) {
			v2 = 259679;
			v1 = 319628;
			v3 = 99877;
			v4 = 199754;
		} else if (t < 296681) {
			v1 = 399506 - 19977;
			v2 = 319628;
			v3 = 199754;
			v4 = 296681;
		} else if (t < 499384) {
			v1 = 465042 - 39954;
			v2 = 379529;
			v3 = 296681;
			v4 = 499384;
		} else {
			v1 = 519351;
			v2 = 425088;
			v3 = 499384;
			v4 = 1772709;
		}

		int seg = FixedMath.div(t - v3, v4 - v3);
		return FixedMath.mul(v1, seg) + FixedMath.mul(v2, 65536 - seg);
	}
}
