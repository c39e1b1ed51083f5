/*
 * Simulates one ball in 16.16 fixed point, where 65536 is 1. While a player holds it, the
 * handler's act call places it each frame. Otherwise update splits the frame into sub-steps, and
 * advance integrates motion, resolves floor, rim and backboard-box contacts, decides shots and
 * lets nearby players take the ball. Shots, dunks, passes, knocks and blocks set velocity and the
 * integer state: -1 held, 0 shot or dunk in flight, 1 pass, 2 loose, 3 knocked loose, 4 after a
 * miss or board hit. contestLooseBall predicts where a loose ball lands and sends up to four of
 * the nearest players after it. reset must run first, since it binds game and teams and builds the
 * box faces, and load needs game already set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Ball {

    static {
        new Vec3(0, 65536, 0);
        new Vec3(0, 65536, 0);
        upVector = new Vec3(0, 65536, 0);
    }

    /**
     * Filled by game.computeTargetPosition in beginInbound and then copied into position.
     */
    private Vec3 startPosition;

    /**
     * Aim point of the current shot: the hoop center, plus either a type-0 offset or a random miss
     * offset, set by shoot and dunk.
     */
    private Vec3 shotTarget;
    /**
     * Pass vector in passBall; its y is read into deltaY and then zeroed, so fixedLength gives
     * horizontal distance only.
     */
    private Vec3 passDelta;
    private Vec3 passTarget;
    private Vec3 knockPush;
    /**
     * Vector from ball to shot target in attemptShot; its x may be pushed outward by the side
     * offset before velocity is derived from it.
     */
    private Vec3 shotPath;
    /**
     * Position before the current integration step in advance.
     */
    private Vec3 prevBall;
    /**
     * Working copies of velocity and position for one step; collideWithPlane and the scoring code
     * change them in place, and advance writes them back only at the end of the step.
     */
    private Vec3 stepVelocity;
    private Vec3 nextPosition;
    /**
     * Center of the hoop at the end of the court the ball is on, rebuilt each step while a shot is
     * undecided.
     */
    private Vec3 aimPoint;
    private Vec3 deltaVector;
    private Vec3 tempDelta;
    private Vec3 spareVector;
    private Vec3 projectedPosition;
    /**
     * Scratch arrays for contestLooseBall: squared distances from the landing spot and the
     * matching players, sorted nearest first, ten entries for the five players of each team.
     */
    public int[] distances;
    public Racer[] candidates;

    /**
     * Unit direction of travel used to back the ball out of the floor or a box face.
     */
    private Vec3 sweepVector;
    /**
     * Unit upward normal, (0, 65536, 0), shared by every ball; floor bounces are reflected about
     * it.
     */
    private static final Vec3 upVector;
    private Vec3 rimCenter;
    private Vec3 contactOffset;

    /**
     * Center of the backboard box at the positive-x end; collideWithPlane mirrors x for the other
     * end.
     */
    private Vec3 boardCenter;
    private Vec3 planeCenter;
    private Vec3 planeNormal;
    /**
     * Plane constant chosen so that dot(p, planeNormal) + planeDistance is the signed distance of
     * p from the face being tested.
     */
    private int planeDistance;
    /**
     * Per box face: extent along each axis, zero on the face's own normal axis, which the overlap
     * tests skip; offset of the face center from boardCenter; and outward normal. Built in reset.
     */
    private Vec3[] planeBounds ;
    private Vec3[] planeOffsets;
    private Vec3[] planeNormals;

    private Vec3 rimDirection;
    private Vec3 rimPoint;
    private Vec3 rimNormal;
    private Vec3 contactPoint;
    private Vec3 slideTemp;
    private Vec3 bounceTemp;
    
    public Pitch game;
    public Team homeTeam;
    public Team awayTeam;
    public Racer handler;
    /**
     * Player the pickup loop in advance skips: the passer or shooter just after release, so the
     * ball does not snap straight back. scoreBasket also receives it as the shooter.
     */
    public Racer ignoredPlayer;
    /**
     * When a team's interceptable flag is false, only its exception player, if set, may pick up a
     * free ball in advance.
     */
    public Racer homeExceptionPlayer;
    public Racer awayExceptionPlayer;
    /**
     * Last passer; credited with an assist if a shot comes within 4500 of the pass, and charged a
     * stat when one of its passes is intercepted.
     */
    public Racer assistPlayer;
    /**
     * Player charged with an out-of-bounds foul; its side also decides which pickup rules apply in
     * advance.
     */
    public Racer lastTouchPlayer;
    public Racer lastShooter;
    public Vec3 position;
    public Vec3 velocity;
    public Vec3[] trailNodes;
    /**
     * -1 held (setHandler), 0 shot or dunk in flight, 1 pass in flight, 2 loose, 3 knocked loose
     * (knockLoose), 4 after a miss or a box-face hit; isLive treats 2 and above as loose.
     */
    public int state;
    /**
     * Timestamp of the last pass, and how long after it the passer stays ignored; see passBall.
     */
    public int passTime;
    public int minHoldTime;
    public int shotTime;
    public int handlerStartTime;
    public int knockTime;
    public int shotType;
    public boolean homeInterceptable;
    public boolean awayInterceptable;
    public boolean isPassing;
    public boolean shotDecided;
    public boolean scored;
    public boolean bounced;
    public boolean enteredRim;
    /**
     * Set only by recordTrail; while false, updateTrail leaves the nodes alone.
     */
    public boolean trailActive;

	/**
	 * Allocates every scratch vector once so advance and the collision code reuse them. The face
	 * arrays get their vectors only in reset and trailNodes only in initTrail, so reset must run
	 * before advance, collideWithPlane or getTrailNode.
	 */
	public Ball() {

        startPosition = new Vec3();
        shotTarget = new Vec3();
        passDelta = new Vec3();
        passTarget = new Vec3();
        knockPush = new Vec3();
        new Vec3();
        shotPath = new Vec3();
        prevBall = new Vec3();
        stepVelocity = new Vec3();
        nextPosition = new Vec3();
        aimPoint = new Vec3();
        deltaVector = new Vec3();
        tempDelta = new Vec3();
        spareVector = new Vec3();
        projectedPosition = new Vec3();
        distances = new int[10];
        candidates = new Racer[10];
        sweepVector = new Vec3();
        rimCenter = new Vec3();
        contactOffset = new Vec3();
        new Vec3();
        new Vec3();
        new Vec3();
        boardCenter = new Vec3();
        planeCenter = new Vec3();
        planeNormal = new Vec3();
        planeBounds = new Vec3[6];
        planeOffsets = new Vec3[6];
        planeNormals = new Vec3[6];
        rimDirection = new Vec3();
        rimPoint = new Vec3();
        rimNormal = new Vec3();
        contactPoint = new Vec3();
        slideTemp = new Vec3();
        bounceTemp = new Vec3();
        position = new Vec3();
        velocity = new Vec3();
        trailNodes = new Vec3[3];
    }

    /**
     * Binds the ball to a game and its teams and returns it to a loose, unowned state with no
     * pending shot: shotDecided is true, so advance makes no score checks until the next shot. New
     * face vectors are allocated on every call.
     */
    public final void reset(final Pitch game, final Team homeTeam, final Team awayTeam) {
        this.game = game;
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        handler = null;
        ignoredPlayer = null;
        state = 2;
        homeInterceptable = true;
        awayInterceptable = true;
        homeExceptionPlayer = null;
        awayExceptionPlayer = null;
        lastTouchPlayer = null;
        assistPlayer = null;
        lastShooter = null;
        isPassing = false;
        knockTime = 0;
        shotDecided = true;
        scored = false;
        bounced = false;
        enteredRim = false;
        for (int i = 0; i < 6; i++) {
            planeBounds[i] = new Vec3();
            planeOffsets[i] = new Vec3();
            planeNormals[i] = new Vec3();
        }
        // The box is 3278 deep in x, 79901 tall and 119852 wide. Faces 0 and 1 sit at x offsets 0
        // and 3278 and the others at the midpoint 1639; faces 2 and 3 sit at y ±39950 and faces 4
        // and 5 at z ±59926, about half the height and width. Every normal points outward.
        planeBounds[0].set(0, 79901, 119852);
        planeOffsets[0].set(0, 0, 0);
        planeNormals[0].set(-65536, 0, 0);
        planeBounds[1].set(0, 79901, 119852);
        planeOffsets[1].set(3278, 0, 0);
        planeNormals[1].set(65536, 0, 0);
        planeBounds[2].set(3278, 0, 119852);
        planeOffsets[2].set(1639, 39950, 0);
        planeNormals[2].set(0, 65536, 0);
        planeBounds[3].set(3278, 0, 119852);
        planeOffsets[3].set(1639, -39951, 0);
        planeNormals[3].set(0, -65536, 0);
        planeBounds[4].set(3278, 79901, 0);
        planeOffsets[4].set(1639, 0, -59926);
        planeNormals[4].set(0, 0, -65536);
        planeBounds[5].set(3278, 79901, 0);
        planeOffsets[5].set(1639, 0, 59926);
        planeNormals[5].set(0, 0, 65536);
        initTrail();
    }

    /**
     * gameTimestamp is the time at the end of the frame and frameTicks its length as advance uses
     * it. A held ball is only placed by its handler; a free ball is stepped, then placed by any
     * handler that took it during the steps, and finally the trail is updated or hidden.
     */
    public final void update(int gameTimestamp, int frameTicks) throws IOException {
        int stepCount;
        // Saved so a shot or dunk (state 0) that ends during this frame, by a score, miss, block
        // or catch, switches the game meter off.
        int startState = state;
        if (handler != null) {
            handler.act(this, position, gameTimestamp, frameTicks);
        }else {
            int maxStep = 1310;
            int tickScale = 20;
            // Squared distance from the point (±833867, 0) in x/z. Outside that radius the sub-step
            // length and tickScale are halved, so collisions there are checked at a finer grain.
            int rimDx = 833867 - Math.abs(position.x);
            if (BaseCanvas.fixedMul(rimDx, rimDx) + BaseCanvas.fixedMul(position.z, position.z) > 389663) {
                maxStep = 655;
                tickScale = 10;
            }
            // Split long frames into fixed sub-steps spread over the elapsed time
            if (frameTicks > maxStep) {
                stepCount = frameTicks / maxStep;
                int totalTicks = stepCount * tickScale;
                // scale is always tickScale << 16, so each sub-step moves the timestamp on by
                // tickScale. For example, frameTicks 3000 with maxStep 1310 gives stepCount 2,
                // totalTicks 40 and scale 20 << 16. The loop runs twice, at start+20 and start+40,
                // and the remaining 380 ticks run below at start+40.
                int scale = (totalTicks << 16) / stepCount;
                int accumulated = 0;
                int localStartTime = gameTimestamp - totalTicks;
                // The loop runs while more than maxStep is left, so it may run a different number
                // of times than stepCount. Whatever remains, from 1 to maxStep ticks, is handled
                // by the single advance below.
                while (frameTicks > maxStep) {
                    accumulated += scale;
                    frameTicks -= maxStep;
                    advance(localStartTime + (accumulated >> 16), maxStep);
                }
                // Move the timestamp to the end of the sub-stepped span so the remainder step and
                // act both use the same time.
                gameTimestamp = localStartTime + totalTicks;
            }
            if (frameTicks > 0) {
                advance(gameTimestamp, frameTicks);
            }
            if (startState == 0 && startState != state) {
                game.setMeterActive(false);
            }
            // advance can hand the ball to a player through takeBall. Carry it again so its
            // position follows the new handler in the same frame.
            if (handler != null) {
                handler.act(this, position, gameTimestamp, frameTicks);
            }
        }
        stepCount = 0;
        // The trail is shown only while a shot or dunk is in flight.
        if (state == 0) {
            updateTrail();
        }else {
            clearTrail();
        }
    }

    /**
     * Gives possession to newHandler. If the previous toucher was on the other side, the game's
     * hold count and play start are reset. onHandlerChange runs before act places the ball at the
     * new handler, and a pass reception also calls game.changePossession.
     */
    public final void setHandler(final Racer newHandler, final boolean isPassing, final int gameTimestamp, final int frameTicks) throws IOException {
        // A current handler only prints a diagnostic and is then overwritten without
        // releaseHandler being called for it.
        if (handler != null) {
            System.out.println("VASSERT failed ::m_pHandler == null");
        }
        if (lastTouchPlayer != null && lastTouchPlayer.side != newHandler.side) {
            game.resetHold();
            game.lastPlayStart = gameTimestamp;
        }
        lastShooter = null;
        handler = newHandler;
        // -1 falls to the default case of advance, so the ball is not integrated while held.
        state = -1;
        lastTouchPlayer = newHandler;
        shotDecided = true;
        scored = false;
        newHandler.onHandlerChange(this, gameTimestamp, true);
        handler.act(this, position, gameTimestamp, frameTicks);
        this.isPassing = isPassing;
        handlerStartTime = gameTimestamp;
        if (isPassing) {
            game.changePossession(this, newHandler, gameTimestamp);
        }
    }

    /**
     * Does nothing unless player is the current handler. Position and velocity are left as they
     * were, so callers set the new velocity afterward.
     */
    public final void releaseHandler(final Racer player, final int gameTimestamp, final int frameTicks) {
        if (handler != player) {
            return;
        }
        handler.onHandlerChange(this, gameTimestamp, false);
        handler = null;
        isPassing = false;
        ignoredPlayer = null;
        state = 2;
    }

    public final void setHandlerTime(final Racer player, final int gameTimestamp) {
        if (player != handler && handler != null) {
            System.out.println("VASSERT failed ::pPlayer == m_pHandler || m_pHandler == null");
        }
        handlerStartTime = gameTimestamp;
    }

    /**
     * With no handler this prints a diagnostic and still returns the time since the last recorded
     * handlerStartTime.
     */
    public final int timeSinceTouch(final int gameTimestamp) {
        if (handler == null) {
            System.out.println("VASSERT failed ::m_pHandler != null");
        }
        return gameTimestamp - handlerStartTime;
    }

    public final boolean isLive() {
        if (state >= 2) {
            return true;
        }
        return false;
    }

    /**
     * A held ball moves with its handler, so the handler's motion vector stands in for velocity.
     */
    public final Vec3 getMotionVector() {
        if (handler == null) {
            return velocity;
        }
        return handler.motion;
    }

    public final void stopMotion() {
        velocity.reset();
    }

    /**
     * An out-of-range index prints a diagnostic, and the array access then throws.
     */
    public final Vec3 getTrailNode(final int trailIndex) {
        if (trailIndex < 0 || trailIndex >= 3) {
            System.out.println("VASSERT failed ::iIndex>=0 && iIndex<kNumTrailNodes");
        }
        return trailNodes[trailIndex];
    }

    public final void initTrail() {
        trailActive = false;
        for (int i = 0; i < 3; i++) {
            trailNodes[i] = new Vec3();
        }
    }

    /**
     * Collapses all three nodes onto the ball and turns the trail on; updateTrail spreads them out
     * on later frames while state is 0.
     */
    public final void recordTrail() {
        trailActive = true;
        for (int i = 0; i < 3; i++) {
            trailNodes[i].copyFrom(position);
        }
    }

    public final void clearTrail() {
        trailActive = false;
    }

    /**
     * Walks backward from the ball: each node is one step of velocity scaled by 5000 behind the
     * previous one, so node 0 is nearest the ball. Raising simVelocity.y each step bends the walk
     * into a curve instead of a straight line.
     */
    public final void updateTrail() {
        if (trailActive) {
            Vec3 endCap = new Vec3(position);
            Vec3 simVelocity;
            (simVelocity = new Vec3(velocity)).scale(5000);
            // 240844 is about half of the 481689 per-unit velocity drop in advance, so this is the
            // half-acceleration term for a step of 5000.
            int iDeltaVertical = BaseCanvas.fixedMul(240844, BaseCanvas.fixedMul(5000, 5000));
            for (int i = 0; i < 3; i++) {
                endCap.subtract(simVelocity);
                simVelocity.y += iDeltaVertical;
                trailNodes[i].copyFrom(endCap);
            }
        }
    }

    /**
     * Controls pickups in advance: a team whose flag is false can take a free ball only through
     * its exception player. passBall resets both flags to true with no exceptions.
     */
    public final void setPassLimits(final boolean homeInterceptable, final boolean awayInterceptable, final Racer homeExceptionPlayer, final Racer awayExceptionPlayer) {
        this.homeInterceptable = homeInterceptable;
        this.awayInterceptable = awayInterceptable;
        this.homeExceptionPlayer = homeExceptionPlayer;
        this.awayExceptionPlayer = awayExceptionPlayer;
    }

    /**
     * False only when that team is barred from pickups and also has no exception player.
     */
    public final boolean canPassTo(final boolean isHomeTeam) {
        if (isHomeTeam) {
            if (!homeInterceptable && homeExceptionPlayer == null) {
                return false;
            }
            return true;
        }else {
            if (!awayInterceptable && awayExceptionPlayer == null) {
                return false;
            }
            return true;
        }
    }

    public final void beginJumpBall(final boolean tossUp) {
        if (handler != null) {
            releaseHandler(handler, 0, 0);
        }
        state = 2;
        ignoredPlayer = null;
        assistPlayer = null;
        lastTouchPlayer = null;
        if (tossUp) {
            // Tossed: starts at height 32768 with upward speed 425983. Otherwise it rests at 7990,
            // the height collideWithPlane treats as floor contact, with no speed.
            position.set(0, 32768, 0);
            velocity.set(0, 425983, 0);
        }else {
            position.set(0, 7990, 0);
            velocity.reset();
        }
        System.out.println("BEGIN_JUMP_BALL");
    }

    public final void beginInbound(final Racer inbounder) {
        if (handler != null) {
            releaseHandler(handler, 0, 0);
        }
        state = 2;
        ignoredPlayer = null;
        assistPlayer = null;
        lastTouchPlayer = null;
        game.computeTargetPosition(inbounder, startPosition);
        setPosition(startPosition);
        // Same limits as isOutOfBounds, which compares strictly, so a ball clamped onto a limit
        // does not count as out.
        position.x = BaseCanvas.clamp(position.x, -938842, 938842);
        position.z = BaseCanvas.clamp(position.z, -499384, 499384);
        game.clearBallHandler(this);
        velocity.set(0, 131072, 0);
        System.out.println("BEGIN_INBOUND_POSSESION");
    }

    public final void giveBallTo(final Racer newBallHandler, final int gameTimestamp) throws IOException {
        if (handler != null) {
            releaseHandler(handler, gameTimestamp, 0);
        }
        newBallHandler.applyFlags(57341, gameTimestamp, false);
        newBallHandler.takeBall(this, gameTimestamp, 0, true);
        // Cleared after takeBall returns, so the new holder starts with no last toucher, assist or
        // ignored player, whatever takeBall set.
        ignoredPlayer = null;
        assistPlayer = null;
        lastTouchPlayer = null;
    }

    /**
     * Picks a shot target and hands it to attemptShot. For type 0, nScale and tossSignX act as
     * fixed-point multipliers for a fixed offset; for other types, nScale is accuracy and sets the
     * radius of a random miss at a random angle.
     */
    public final void shoot(final int shotSpeed, int nScale, int tossSignX, final int eType, final int gameTimestamp, final int frameTicks) {
        if (handler == null) {
            System.out.println("VASSERT failed ::m_pHandler != null");
        }
        if (eType != 1 && eType != 5 && eType != 6 && eType != 2 && eType != 0) {
            System.out.println("VASSERT failed ::iEventType == GameWindow.kEventType_2Pointer || iEventType == GameWindow.kEventType_Dunk || iEventType == GameWindow.kEventType_LayUp || iEventType == GameWindow.kEventType_3Pointer || iEventType == GameWindow.kEventType_FoulShot");
        }
        lastShooter = handler;
        // Target starts at the center of the hoop the handler faces, at height 199753.
        shotTarget.x = handler.facingForward ? 833867 : -833867;
        shotTarget.y = 199753;
        shotTarget.z = 0;
        if (eType == 0) {
            int offsetX = 14981;
            int offsetZ = 0;

            // About 79898, that is 14981 divided by 12288 in fixed point. nScale scales the z
            // offset and tossSignX the x offset, each with its sign flipped at one end so the
            // offset mirrors.
            offsetX = BaseCanvas.fixedDiv(14981, 12288);
            if (!handler.facingForward) {
                nScale = -nScale;
            }else {
                tossSignX = -tossSignX;
            }
            offsetZ = BaseCanvas.fixedMul(offsetX, nScale);
            offsetX = BaseCanvas.fixedMul(offsetX, tossSignX);
            shotTarget.x += offsetX;
            shotTarget.z += offsetZ;
        }else {
            // Lower accuracy widens the random miss radius around the rim
            int difficulty = 65536;
            int scale = 0;
            int range;
            // Example: nScale 40000 leaves difficulty 25536, in the third band, so the radius is
            // 6656 plus a random value below 8192. nScale of 65536 or more takes the first band,
            // with zero base radius.
            if ((difficulty -= nScale) <= 0) {
                range = 1;
                scale = 0;
            }else if (difficulty <= 13107) {
                range = 8192;
                scale = 4352;
            }else if (difficulty <= 32768) {
                range = 8192;
                scale = 6656;
            }else if (difficulty <= 52429) {
                range = 8192;
                scale = 9216;
            }else {
                range = 8192;
                scale = 14981;
            }
            // difficulty is reused here as the miss radius.
            difficulty = game.owner.nextRandomBelow(range) + scale;
            int iRad;
            // The random angle below 411775 turns the radius into offsets: sine goes to x and
            // cosine to z.
            int iCos = BaseCanvas.fixedMul(BaseCanvas.fixedSin(iRad = game.owner.nextRandomBelow(411775)), difficulty);
            int iSin = BaseCanvas.fixedMul(BaseCanvas.fixedCos(iRad), difficulty);
            shotTarget.x += iCos;
            shotTarget.z += iSin;
        }
        attemptShot(shotTarget, shotSpeed, tossSignX, eType, gameTimestamp, frameTicks);
    }

    /**
     * Dunks skip attemptShot: the ball is placed 7990 above the hoop center, moving straight down
     * at 262144, with state 0 and shotDecided false.
     */
    public final void dunk(final int tossSignX, final int gameTimestamp, final int frameTicks) {
        Racer dunker = handler;
        shotTime = gameTimestamp;
        shotType = 5;
        releaseHandler(dunker, gameTimestamp, frameTicks);
        ignoredPlayer = dunker;
        shotDecided = false;
        scored = false;
        bounced = false;
        enteredRim = false;
        System.out.println("...dunk...");
        // Same counter attemptShot increments for types 1, 5 and 6.
        dunker.statsArray[4]++;
        game.clearSelection(this, dunker, 65536, 5, gameTimestamp);
        shotTarget.x = dunker.facingForward ? 833867 : -833867;
        shotTarget.y = 199753;
        shotTarget.z = 0;
        // With x and z on the hoop center, hDist in collideWithPlane is 0, so enteredRim is set
        // once a step ends below rim height inside the ±7990 band. The decision in advance then
        // finds zero horizontal distance and scores, unless a block comes first.
        position.copyFrom(shotTarget);
        position.y += 7990;
        velocity.set(0, -262144, 0);
        state = 0;
    }

    /**
     * Releases the handler and launches the ball toward target, with the passer ignored for
     * minHoldTime and state 1. A long pass may put a guarding defender into sub-state 7.
     */
    public final void passBall(final Racer dstPlayer, final Vec3 target, final int flightTime, final int passTime, final int frameTicks) {
        if (dstPlayer == null) {
            System.out.println("VASSERT failed ::pDstPlayer != null");
        }
        if (handler == null) {
            System.out.println("VASSERT failed ::m_pHandler != null");
        }
        if (handler == dstPlayer) {
            System.out.println("VASSERT failed ::m_pHandler != pDstPlayer");
        }
        Racer passer = handler;
        releaseHandler(handler, passTime, frameTicks);
        setPassLimits(true, true, null, null);
        ignoredPlayer = passer;
        assistPlayer = passer;
        lastShooter = passer;
        lastTouchPlayer = passer;
        this.passTime = passTime;
        // Converts flight time to timestamp units: 65536 becomes 1000 and 32768 becomes 500. A
        // flightTime of zero or less gives no hold window.
        minHoldTime = flightTime * 1000 >> 16;
        System.out.println("PASS");
        passTarget.copyFrom(target);
        // Pass height at the target is always 98304, whatever y the caller gave.
        passTarget.y = 98304;
        passDelta.assignDifference(passTarget, position);
        int deltaY = passDelta.y;
        passDelta.y = 0;
        int distance;
        if ((distance = passDelta.fixedLength()) <= 0) {
            System.out.println("VASSERT_MSG failed ::fpDeltaMagnitude > 0 | Overflow...");
        }
        int passSpeed = 524288;
        int iFlightTimeSec = flightTime;
        int clearanceHeight = 131072;
        // Passes under 393216 use the divisor 262144 half the time, and so does every pass from a
        // passer whose brain.state is 3; this halves the first lift term at 530.
        if (distance < 393216 && game.owner.nextRandomBelow(100) < 50) {
            clearanceHeight = 262144;
        }
        if (distance >= 655360) {
            passSpeed = 655360;
        }
        if (passer.brain.state == 3) {
            clearanceHeight = 262144;
        }
        // With no flight time given, it comes from speed: for example, distance 786432 uses speed
        // 655360 and gives 78643, about 1.2.
        if (iFlightTimeSec <= 0) {
            iFlightTimeSec = BaseCanvas.fixedDiv(distance, passSpeed);
        }else {
            BaseCanvas.fixedDiv(distance, iFlightTimeSec);
        }
        if (iFlightTimeSec <= 0) {
            System.out.println("VASSERT failed ::fpTimeIntersect > 0");
        }
        int inverseTime = BaseCanvas.fixedDiv(65536, iFlightTimeSec);
        velocity.x = BaseCanvas.fixedMul(passDelta.x, inverseTime);
        // With divisor 131072 (2) the first term is 481689·T/2, the lift that exactly offsets the
        // constant drop over T, so the ball climbs deltaY in time T. Divisor 262144 gives half
        // that lift.
        velocity.y = BaseCanvas.fixedDiv(BaseCanvas.fixedMul(481689, iFlightTimeSec), clearanceHeight) + BaseCanvas.fixedMul(deltaY, inverseTime);
        velocity.z = BaseCanvas.fixedMul(passDelta.z, inverseTime);
        state = 1;
        // Long passes give the defenders of the receiver a chance to react
        if (distance >= 655360) {
            Team defenders = game.getOpponentTeam(dstPlayer);
            for (int i = 0; i < 5; i++) {
                Racer potentialStealer;
                if ((potentialStealer = defenders.getPlayer(i)).brain.isGuarding(dstPlayer)) {
                    // Example: anticipation 90 gives (40 << 16) × 1337 = 53480, a chance of about
                    // 20% against 262144. Anticipation of 50 or less never succeeds.
                    int iStealRating = BaseCanvas.fixedMul(potentialStealer.info.anticipation - 50 << 16, 1337);
                    if (game.owner.nextRandomBelow(262144) < iStealRating) {
                        // The first guarding defender that wins the roll gets sub-state 7, and no
                        // more defenders are checked.
                        potentialStealer.brain.applySubState(7, passTime);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the ball leaves holder by a steal or a knock. A foul, a failed roll,
     * a protected holder state, the same side, a barred team or being out of reach all return
     * false.
     */
    public final boolean tryStealBall(final Racer holder, final Racer stealer, final int gameTimestamp, final int frameTicks) throws IOException {
        if (handler == null) {
            return false;
        }
        if (holder != handler) {
            System.out.println("VASSERT failed ::pBallHandler == m_pHandler");
        }
        // Holders in these states cannot be stolen from.
        switch (holder.state) {
            case 5:
            case 7:
            case 17:
            case 18:
                return false;
            default:
                if (stealer.side == holder.side) {
                    return false;
                }
                // side true is checked against the home flag, matching how advance compares side
                // with team == homeTeam.
                if (stealer.side) {
                    if (!homeInterceptable) {
                        return false;
                    }
                }else if (!awayInterceptable) {
                    return false;
                }
                int foul = 0;
                // Nothing happens outside steal range 7990. Inside it, the foul path happens
                // mostly for stealers below 95.
                if (stealer.inReach(position, 7990)) {
                    // Example: stealing 80 gives fixedDiv(80, 950) ≈ 5518, so rolls 5519 to 6553,
                    // about 16%, take the foul path.
                    if (stealer.info.stealing < 95 && game.owner.nextRandomBelow(6554) > BaseCanvas.fixedDiv(stealer.info.stealing, 950)) {
                        foul = 1;
                    }
                    if (foul != 0) {
                        // The foul attempt is avoided with a roll below anticipation out of 200;
                        // for example, anticipation 60 avoids it 30% of the time. Otherwise foul
                        // 10 is called below.
                        if (game.owner.nextRandomBelow(200) < stealer.info.anticipation) {
                            return false;
                        }
                    }else {
                        int iStealThreshold = 200;
                        // Only stealers on the other side from game.currentPlayer get a higher
                        // threshold: difficulty 0 uses 400, 1 uses 300, and others keep 200. A
                        // steal needs a roll below stealing, then the handler must fail a
                        // ballHandling roll out of 200. For example, stealing 80 at 200 passes
                        // 40%, and ballHandling 70 then lets 65% through.
                        if (stealer.side != game.currentPlayer.side) {
                            switch (game.difficulty) {
                                case 0:
                                    iStealThreshold = 400;
                                    break;
                                case 1:
                                    iStealThreshold += 100;
                                    break;
                            }
                        }
                        if (game.owner.nextRandomBelow(iStealThreshold) >= stealer.info.stealing) {
                            return false;
                        }
                        if (game.owner.nextRandomBelow(200) < handler.info.ballHandling) {
                            return false;
                        }
                    }
                    Racer previousHandler = handler;
                    // A full steal gives 40% direct possession and 60% a knocked ball that
                    // everyone contests. The foul path calls a violation instead.
                    if (foul == 0) {
                        if (game.owner.nextRandomBelow(100) < 40) {
                            releaseHandler(holder, gameTimestamp, frameTicks);
                            stealer.takeBall(this, gameTimestamp, frameTicks, false);
                            stealer.statsArray[14]++;
                            previousHandler.statsArray[15]++;
                            game.announce(4, gameTimestamp);
                        }else {
                            // Knock direction runs from the stealer through the ball, at
                            // horizontal speed 131072, with y replaced by a small upward 32768.
                            knockPush.assignDifference(position, stealer.position);
                            knockPush.normalize();
                            knockPush.scale(131072);
                            knockPush.y = 32768;
                            knockLoose(handler, stealer, knockPush, gameTimestamp, frameTicks);
                            contestLooseBall(knockPush, position, gameTimestamp);
                            holder.onBallOut(gameTimestamp);
                        }
                        return true;
                    }
                    game.foul(10, stealer, holder, gameTimestamp);
                }
                return false;
        }
    }

    /**
     * Proceeds when holder equals the handler, both null included, or when holder is lastShooter
     * and nobody holds the ball. state 3 and knockTime start the 500-tick no-pickup window in
     * advance.
     */
    public final void knockLoose(final Racer holder, final Racer toucher, final Vec3 knockVelocity, final int gameTimestamp, final int frameTicks) {
        if (holder != handler && (holder != lastShooter || handler != null)) {
            return;
        }
        lastShooter = holder;
        lastTouchPlayer = toucher;
        ignoredPlayer = null;
        if (holder != null) {
            releaseHandler(holder, gameTimestamp, frameTicks);
        }
        state = 3;
        knockTime = gameTimestamp;
        velocity.copyFrom(knockVelocity);
    }

    /**
     * Ends a shot or hold by a block: releaseHandler acts only if currentHandler holds the ball,
     * the shot is marked decided and not scored, the given velocity is copied, and chasers are
     * sent.
     */
    public final void markBlocked(final Racer currentHandler, final Racer blocker, final Vec3 velocity, final int gameTimestamp, final int frameTicks) {
        if (blocker == null) {
            System.out.println("VASSERT failed ::pBlockedBy != null");
        }
        releaseHandler(currentHandler, gameTimestamp, frameTicks);
        state = 2;
        shotDecided = true;
        scored = false;
        lastTouchPlayer = blocker;
        this.velocity.copyFrom(velocity);
        ignoredPlayer = null;
        contestLooseBall(this.velocity, position, gameTimestamp);
        game.announce(3, gameTimestamp);
        game.playSound(1);
    }

    public final void setPosition(final Vec3 position) {
        this.position.copyFrom(position);
    }

    public final void setPositionCoords(final int xPos, final int yPos, final int zPos) {
        position.set(xPos, yPos, zPos);
    }

    /**
     * Sends chasers to where the current trajectory lands, without changing the ball.
     */
    public final void startLooseBall(final int gameTimestamp) {
        contestLooseBall(velocity, position, gameTimestamp);
    }

    /**
     * Reads the record save writes, in the same order. A wrong magic or version only prints a
     * diagnostic, and reading continues. game must already be set, since player references are
     * resolved through it. assistPlayer, lastShooter and the shot target are not in the record, so
     * they keep their values from before load.
     */
    public final void load(final DataInputStream loadStream) throws IOException {
        int iMagicID = loadStream.readInt();
        int iVersion = loadStream.readInt();
        if (iMagicID != -290844108) {
            System.out.println("VASSERT failed ::iMagicID == kSavedGame_BallMagicID");
        }
        if (iVersion != 9) {
            System.out.println("VASSERT failed ::iVersion == kSavedGame_BallVersion");
        }
        handler = game.readPlayerRef(loadStream);
        ignoredPlayer = game.readPlayerRef(loadStream);
        homeExceptionPlayer = game.readPlayerRef(loadStream);
        awayExceptionPlayer = game.readPlayerRef(loadStream);
        lastTouchPlayer = game.readPlayerRef(loadStream);
        position.readFrom(loadStream);
        velocity.readFrom(loadStream);
        state = loadStream.readInt();
        passTime = loadStream.readInt();
        minHoldTime = loadStream.readInt();
        shotTime = loadStream.readInt();
        handlerStartTime = loadStream.readInt();
        knockTime = loadStream.readInt();
        shotType = loadStream.readInt();
        homeInterceptable = loadStream.readBoolean();
        awayInterceptable = loadStream.readBoolean();
        isPassing = loadStream.readBoolean();
        shotDecided = loadStream.readBoolean();
        scored = loadStream.readBoolean();
        bounced = loadStream.readBoolean();
        enteredRim = loadStream.readBoolean();
    }

    /**
     * load reads these fields in exactly this order, after the magic number and version 9.
     */
    public final void save(final DataOutputStream saveStream) throws IOException {
        saveStream.writeInt(-290844108);
        saveStream.writeInt(9);
        game.writePlayerRef(handler, saveStream);
        game.writePlayerRef(ignoredPlayer, saveStream);
        game.writePlayerRef(homeExceptionPlayer, saveStream);
        game.writePlayerRef(awayExceptionPlayer, saveStream);
        game.writePlayerRef(lastTouchPlayer, saveStream);
        position.writeTo(saveStream);
        velocity.writeTo(saveStream);
        saveStream.writeInt(state);
        saveStream.writeInt(passTime);
        saveStream.writeInt(minHoldTime);
        saveStream.writeInt(shotTime);
        saveStream.writeInt(handlerStartTime);
        saveStream.writeInt(knockTime);
        saveStream.writeInt(shotType);
        saveStream.writeBoolean(homeInterceptable);
        saveStream.writeBoolean(awayInterceptable);
        saveStream.writeBoolean(isPassing);
        saveStream.writeBoolean(shotDecided);
        saveStream.writeBoolean(scored);
        saveStream.writeBoolean(bounced);
        saveStream.writeBoolean(enteredRim);
    }

    /**
     * Releases the shooter, counts the attempt and sets a velocity that reaches target after
     * flight time T. With shotSpeed 0, T comes from an arc whose apex height depends on horizontal
     * distance; otherwise T is the straight-line distance divided by shotSpeed.
     */
    public final void attemptShot(final Vec3 target, final int shotSpeed, final int tossSignX, final int eType, final int gameTimestamp, final int frameTicks) {
        if (handler == null) {
            System.out.println("VASSERT failed ::m_pHandler != null");
        }
        Racer shooter = handler;
        shotTime = gameTimestamp;
        shotType = eType;
        releaseHandler(handler, gameTimestamp, frameTicks);
        ignoredPlayer = shooter;
        shotDecided = false;
        scored = false;
        bounced = false;
        enteredRim = false;
        lastTouchPlayer = shooter;
        System.out.println(new StringBuffer().append("...attemptShot...").append(eType).toString());
        int[] shooterStats = shooter.statsArray;
        // Type 2 counts in slot 6, types 1, 5 and 6 in slot 4, and everything else in slot 8; the
        // diagnostic names type 0 as the foul shot.
        if (eType == 2) {
            shooterStats[6]++;
        }else {
            if (eType != 1 && eType != 5 && eType != 6) {
                if (eType != 0) {
                    System.out.println("VASSERT failed ::iEventType == GameWindow.kEventType_FoulShot");
                }
                shooterStats[8]++;
            }else {
                shooterStats[4]++;
            }
        }
        game.clearSelection(this, shooter, tossSignX, eType, gameTimestamp);
        shotPath.assignDifference(target, position);
        int iFlightMagnitude;
        // The 196608 minimum affects T only on the shotSpeed path; the arc path prints it and
        // nothing else.
        if ((iFlightMagnitude = shotPath.fixedLength()) < 196608) {
            iFlightMagnitude = 196608;
        }
        int iFlightTimeSec;
        if (shotSpeed == 0) {
            // Flight time = rise to the arc apex plus fall from the apex to the target
            int apexY = 0;
            if ((apexY = computeArcHeight(BaseCanvas.fixedSqrt(BaseCanvas.fixedMul(shotPath.x, shotPath.x) + BaseCanvas.fixedMul(shotPath.z, shotPath.z)))) - position.y <= 0) {
                System.out.println("VASSERT failed ::fpDeltaY > 0");
            }
            int riseSpeedSquared;
            // 963378 is twice 481689, so this is the squared upward speed needed to climb to the
            // apex. Its root times 8916, about 65536²/481689, the fixed-point reciprocal of
            // 481689, gives the rise time.
            if ((riseSpeedSquared = BaseCanvas.fixedMul(apexY - position.y, 963378)) <= 0) {
                System.out.println("VASSERT failed ::fpVelY > 0");
            }
            int riseTime = BaseCanvas.fixedMul(BaseCanvas.fixedSqrt(riseSpeedSquared), 8916);
            int iDeltaDown;
            if ((iDeltaDown = target.y - apexY) >= 0) {
                System.out.println("VASSERT failed ::fpDeltaY < 0");
            }
            // Adds the fall term: the square root of the drop from apex to target times 4458, half
            // of 8916.
            iFlightTimeSec = riseTime + BaseCanvas.fixedSqrt(BaseCanvas.fixedMul(-iDeltaDown, 4458));
            System.out.println(new StringBuffer().append("SHOOT time intersection: ").append(iFlightTimeSec).append(" (").append(iFlightMagnitude).append(")").toString());
        }else {
            iFlightTimeSec = BaseCanvas.fixedDiv(iFlightMagnitude, shotSpeed);
        }
        int iFlightTimeSecSqr = BaseCanvas.fixedMul(iFlightTimeSec, iFlightTimeSec);
        int timeFactor = BaseCanvas.fixedDiv(65536, iFlightTimeSec);
        byte byScrambleOrthogonal = 0;
        // Type 1 gets the side offset one time in four and type 6 three times in four.
        if (eType == 1) {
            if (game.owner.nextRandomBelow(4) == 0) {
                byScrambleOrthogonal = 1;
            }
        }else if (eType == 6 && game.owner.nextRandomBelow(4) != 0) {
            byScrambleOrthogonal = 1;
        }
        if (byScrambleOrthogonal != 0) {
            // 17084 + 17084 / 0.5 = 17084 + 34168 = 51252. It lengthens the x travel, away from
            // court center on the target's side.
            int sideOffset = 17084 + BaseCanvas.fixedDiv(17084, 32768);
            if (target.x > 0) {
                shotPath.x += sideOffset;
            }else {
                shotPath.x -= sideOffset;
            }
        }
        velocity.x = BaseCanvas.fixedMul(shotPath.x, timeFactor);
        // vy = (dy + 240844·T²)/T: under the constant drop of 481689 the ball is at the target
        // height after T, and x and z cover the path evenly.
        velocity.y = BaseCanvas.fixedMul(shotPath.y + BaseCanvas.fixedMul(240844, iFlightTimeSecSqr), timeFactor);
        velocity.z = BaseCanvas.fixedMul(shotPath.z, timeFactor);
        state = 0;
    }

    /**
     * One integration step of length frameTicks ending at gameTimestamp, then the out-of-bounds
     * check and pickups. A held ball (state -1) skips the integration, and with a handler set the
     * later checks do nothing.
     */
    public final void advance(final int gameTimestamp, final int frameTicks) throws IOException {
        physics: {
            switch (state) {
                case 0:
                case 2:
                case 3:
                case 4:
                    break;
                case 1:
                    // Once the pass's hold time has passed, the passer may touch it again, any
                    // pass restriction lifts, and chasers are sent if nobody has it.
                    if (gameTimestamp - passTime >= minHoldTime) {
                        if (ignoredPlayer != null) {
                            ignoredPlayer = null;
                        }
                        if (game.isPassRestricted()) {
                            game.setPassRestricted(false);
                        }
                        if (handler == null) {
                            contestLooseBall(velocity, position, gameTimestamp);
                        }
                    }
                    break;
                default:
                    break physics;
            }
            // Explicit step: position moves with the velocity from the start of the step, and
            // velocity then loses 481689 per unit of frameTicks.
            prevBall.copyFrom(position);
            position.addScaled(velocity, frameTicks);
            velocity.y += BaseCanvas.fixedMul(-481689, frameTicks);
            stepVelocity.copyFrom(velocity);
            nextPosition.copyFrom(position);

            // The floor pass runs first; the second call runs only when the floor pass reports no
            // hit. A bounce counts as out of bounds only if someone touched the ball last, and
            // either game.possession is set or the ball is a pass.
            if ((collideWithPlane(prevBall, nextPosition, stepVelocity, true, gameTimestamp) || collideWithPlane(prevBall, nextPosition, stepVelocity, false, gameTimestamp)) && lastTouchPlayer != null && (game.possession != 0 || state == 1) && isOutOfBounds()) {
                game.foul(2, lastTouchPlayer, null, gameTimestamp);
                lastTouchPlayer = null;
            }
            if (!shotDecided) {
                aimPoint.set(nextPosition.x > 0 ? 833867 : -833867, 199753, 0);
                deltaVector.assignDifference(nextPosition, aimPoint);
                deltaVector.y = 0;
                // The ball is falling and is below height 191763, so this is the single decision
                // point for a tracked shot. After this, shotDecided stops any further score checks.
                if (stepVelocity.y < 0 && nextPosition.y < 191763) {
                    shotDecided = true;
                    // A score needs the horizontal squared distance to the aim point to be under
                    // 3424, and enteredRim must have been set by a downward pass near the rim height
                    // in collideWithPlane.
                    if (deltaVector.lengthSquared() < 3424 && enteredRim) {
                        System.out.println(new StringBuffer().append("SCORED (").append(state).append(")").toString());
                        scored = true;
                        // Keeps 0.75 of vertical speed, clamped between -262144 and -32768, and
                        // drops x and z motion, so the ball falls straight through the hoop center
                        // it is snapped to.
                        stepVelocity.scale(49152);
                        stepVelocity.x = 0;
                        stepVelocity.y = BaseCanvas.clamp(stepVelocity.y, -262144, -32768);
                        stepVelocity.z = 0;
                        position.x = aimPoint.x;
                        position.z = aimPoint.z;
                        // An assist needs a shot within 4500 of the last pass.
                        if (assistPlayer != null && shotTime - passTime < 4500) {
                            System.out.println("ASSIST.");
                            assistPlayer.statsArray[12]++;
                        }
                        game.scoreBasket(this, ignoredPlayer, shotType, gameTimestamp);
                        state = 2;
                    }else {
                        System.out.println(new StringBuffer().append("MISSED (").append(state).append(")").toString());
                        if (state != 4) {
                            state = 4;
                            contestLooseBall(stepVelocity, nextPosition, gameTimestamp);
                        }
                        if (shotType == 0) {
                            game.beginTimeoutBreak(ignoredPlayer, gameTimestamp);
                        }
                    }
                    ignoredPlayer = null;
                }else if (bounced && Vec3.dot(stepVelocity, deltaVector) >= 0) {
                    // Moving away from the rim after a bounce: miss unless the fall still passes through the hoop
                    int missed = 1;
                    if (deltaVector.lengthSquared() < 3424) {
                        // apexTime = vy·8916 is the time to the top of the remaining arc, negative
                        // if already falling, and apexY is the height there. iDisc is then twice
                        // the apex-to-rim drop over the acceleration, positive when the apex is
                        // above the rim.
                        int apexTime = BaseCanvas.fixedMul(stepVelocity.y, 8916);
                        int apexY = nextPosition.y + (BaseCanvas.fixedMul(stepVelocity.y, apexTime) + BaseCanvas.fixedMul(-240845, BaseCanvas.fixedMul(apexTime, apexTime)));
                        int iDisc;
                        // A non-positive discriminant clears missed too, so the shot is not
                        // ruled a miss on this step.
                        if ((iDisc = BaseCanvas.fixedMul((aimPoint.y - apexY) << 1, -8916)) > 0) {
                            int iRoot;
                            // apexTime + iRoot is when the ball falls back to rim height;
                            // tempDelta is its horizontal offset from the hoop then, and inside
                            // 3424 the shot is still alive.
                            if ((iRoot = BaseCanvas.fixedSqrt(iDisc)) + apexTime >= 0) {
                                tempDelta.copyFrom(stepVelocity);
                                tempDelta.scale(apexTime + iRoot);
                                tempDelta.add(deltaVector);
                                tempDelta.y = 0;
                                if (tempDelta.lengthSquared() < 3424) {
                                    missed = 0;
                                }
                            }
                        }else {
                            missed = 0;
                        }
                    }
                    if (missed != 0) {
                        state = 4;
                        contestLooseBall(stepVelocity, nextPosition, gameTimestamp);
                    }
                }
            }
            // nextPosition and stepVelocity may have been moved or reflected by the collision and
            // scoring code. They replace the raw integrated values only here.
            position.copyFrom(nextPosition);
            velocity.copyFrom(stepVelocity);
        }

        // Runs on every free step, not only after bounces. The foul goes to lastTouchPlayer once,
        // and clearing it stops a repeat call.
        if (handler == null && lastTouchPlayer != null) {
            if (isOutOfBounds()) {
                game.foul(2, lastTouchPlayer, null, gameTimestamp);
                lastTouchPlayer = null;
            }
        }
        // For 500 ticks after knockLoose knocks the ball loose, nobody can pick it up. This
        // stops the stripper from regaining it at once.
        if (state == 3 && gameTimestamp - knockTime < 500) {
            return;
        }
        if (handler == null) {
            // Home is checked before away, and players in index order; break stops only the
            // current team's player loop.
            for (int iTeam = 0; iTeam < 2; iTeam++) {
                Team team = iTeam == 0 ? homeTeam : awayTeam;
                Racer exceptionPlayer = iTeam == 0 ? homeExceptionPlayer : awayExceptionPlayer;
                boolean canIntercept;
                if ((canIntercept = iTeam == 0 ? homeInterceptable : awayInterceptable)) {
                    for (int i = 0; i < 5; i++) {
                        Racer player;
                        if ((player = team.getPlayer(i)) != ignoredPlayer) {
                            boolean takesBall = false;
                            boolean isHandHeightClose;
                            // 15980 is the wider hand-reach radius; most paths below also need the
                            // tighter 7990.
                            if (isHandHeightClose = player.canIntercept(position, 15980, gameTimestamp)) {
                                // lastTouchPlayer.side differs from this team, so this branch
                                // handles players of the team that did not touch the ball last.
                                if (lastTouchPlayer != null && lastTouchPlayer.side != (team == homeTeam)) {
                                    // A shot in flight meets a player in state 8 who passes
                                    // canBlock: handleBlock reflects it about the player's
                                    // heading.
                                    if (state == 0 && player.state == 8) {
                                        if (player.canBlock(this, gameTimestamp)) {
                                            handleBlock(player, player.heading, gameTimestamp);
                                            break;
                                        }
                                    }else if (state == 1) {
                                        // An intercepted pass either becomes a loose ball through
                                        // tryDeflect, or is caught, charging the passer and
                                        // crediting the player with a steal.
                                        if (takesBall = player.tryIntercept(position, velocity, assistPlayer, gameTimestamp)) {
                                            if (player.tryDeflect(position, velocity, assistPlayer, this, gameTimestamp)) {
                                                contestLooseBall(velocity, position, gameTimestamp);
                                                break;
                                            }
                                            assistPlayer.statsArray[15]++;
                                            player.statsArray[14]++;
                                            game.announce(4, gameTimestamp);
                                        }
                                    }else if (isLive() && player.canIntercept(position, 7990, gameTimestamp)) {
                                        takesBall = true;
                                    }
                                }else if (state == 1 && isHandHeightClose) {
                                    // With a pass restriction set, only the passer's intended
                                    // passTarget may catch it.
                                    if (!game.isPassRestricted() || player == assistPlayer.passTarget) {
                                        takesBall = true;
                                    }
                                }else if (player.canIntercept(position, 7990, gameTimestamp)) {
                                    takesBall = true;
                                }
                                if (takesBall) {
                                    game.setPassRestricted(false);
                                    ignoredPlayer = null;
                                    player.takeBall(this, gameTimestamp, frameTicks, false);
                                    if (state == 1) {
                                        game.playSound(1);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }else if (exceptionPlayer != null) {
                    // Ignored-player and exception-player must differ; otherwise only a diagnostic
                    // is printed.
                    if (exceptionPlayer == ignoredPlayer) {
                        System.out.println("VASSERT failed ::pExceptionHandler != m_pIgnoreCollision");
                    }
                    if (exceptionPlayer.canIntercept(position, 7990, gameTimestamp)) {
                        ignoredPlayer = null;
                        exceptionPlayer.takeBall(this, gameTimestamp, frameTicks, false);
                        if (state == 1) {
                            game.playSound(1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Predicts where the ball reaches height 0 under the constant drop of 481689, with no bounces,
     * and lets up to four of the closest players roll to chase that point.
     */
    public final void contestLooseBall(final Vec3 velocity, final Vec3 position, final int gameTimestamp) {
        int chance = 0;
        int iDiscrim;
        // Discriminant vy² + 2·481689·y, since 131072 is 2.
        if ((iDiscrim = BaseCanvas.fixedMul(velocity.y, velocity.y) + BaseCanvas.fixedMul(481689, BaseCanvas.fixedMul(131072, position.y))) < 0) {
            System.out.println("VASSERT failed ::fpRoot >= 0");
        }
        int iRoot = BaseCanvas.fixedSqrt(iDiscrim);
        // The two roots are (vy ∓ root)/481689, using 8916 as the reciprocal; the larger is the
        // future landing time.
        int iRootA = BaseCanvas.fixedMul(-velocity.y + iRoot, -8916);
        int iRootB = BaseCanvas.fixedMul(-velocity.y - iRoot, -8916);
        int predictedTime;
        if (iRootA > iRootB) {
            predictedTime = iRootA;
        }else {
            predictedTime = iRootB;
        }
        if (predictedTime <= 0) {
            System.out.println("VASSERT failed ::fpTime > 0");
        }
        // Landing spot on the floor
        projectedPosition.x = position.x + BaseCanvas.fixedMul(predictedTime, velocity.x);
        projectedPosition.z = position.z + BaseCanvas.fixedMul(predictedTime, velocity.z);
        projectedPosition.y = 0;
        // Entries 0 to 4 are the home players and 5 to 9 the away players.
        for (int i = 0; i < 10; i++) {
            Racer player;
            if (i < 5) {
                player = homeTeam.getPlayer(i);
            }else {
                player = awayTeam.getPlayer(i - 5);
            }
            spareVector.assignDifference(player.position, projectedPosition);
            distances[i] = spareVector.lengthSquared();
            candidates[i] = player;
        }
        // Exchange sort ascending by squared distance, so index 0 ends as the nearest player.
        for (int i = 0; i < 9; i++) {
            for (int j = i + 1; j < 10; j++) {
                if (distances[i] > distances[j]) {
                    int tmpDistance = distances[i];
                    Racer tmpPlayer = candidates[i];
                    distances[i] = distances[j];
                    candidates[i] = candidates[j];
                    distances[j] = tmpDistance;
                    candidates[j] = tmpPlayer;
                }
            }
        }
        int chasers = 0;
        // At most 4 players are sent to chase. A player whose brain.state is neither 0 nor 1 has
        // no chance.
        for (int i = 0; i < 10 && chasers < 4; i++) {
            Racer player;
            // brain.state 1 rolls on offenseRebounding and 0 on defenseRebounding; for example, 70
            // sends the player 70% of the time.
            if ((player = candidates[i]).brain.state == 1) {
                chance = player.info.offenseRebounding;
            }else if (player.brain.state == 0) {
                chance = player.info.defenseRebounding;
            }else {
                chance = 0;
            }
            if (game.owner.nextRandomBelow(100) < chance) {
                player.brain.chaseTarget(projectedPosition, gameTimestamp);
                chasers++;
            }
        }
    }

    /**
     * Resolves at most one contact per call, changing pos and vel in place and returning true on a
     * hit. With isOnLeftSide true it tests the floor, then the rim and box at the positive-x end
     * (x at least 812998); false tests only the rim and box at the negative-x end.
     */
    public final boolean collideWithPlane(final Vec3 prevBall, final Vec3 pos, final Vec3 vel, final boolean isOnLeftSide, final int gameTimestamp) {
        boolean collided = false;
        // Floor bounce
        if (isOnLeftSide && pos.y <= 7990) {
            // The shift scales every component equally, so normalize still gives the same
            // direction.
            sweepVector.copyFrom(vel);
            sweepVector.x <<= 2;
            sweepVector.y <<= 2;
            sweepVector.z <<= 2;
            sweepVector.normalize();
            int dist = 7990 - pos.y;
            int count = 5;
            // Backs the ball up along its travel by the depth below 7990, up to five times, then
            // forces height 7991, so the loop always ends above 7990.
            do {
                pos.addScaled(sweepVector, -dist);
                if (--count == 0) {
                    pos.y = 7991;
                }
            } while (pos.y <= 7990);
            // Example: with bounciness 48496, a downward speed of 100000 comes back up at about
            // 74000; horizontal speed keeps 50000/65536, about 0.76.
            reflect(vel, upVector, 48496);
            vel.x = BaseCanvas.fixedMul(vel.x, 50000);
            vel.z = BaseCanvas.fixedMul(vel.z, 50000);
            collided = true;
            return collided;
        }
        if (isOnLeftSide) {
            // Away from the end's x band there is no rim or box to hit.
            if (pos.x < 812998) {
                return false;
            }
        }else if (pos.x > -812998) {
            return false;
        }
        // Rim contact
        if (Math.abs(pos.y - 199753) <= 7990) {
            rimCenter.set(isOnLeftSide ? 833867 : -833867, 199753, 0);
            int hDist = 0;
            rimDirection.assignDifference(pos, rimCenter);
            rimDirection.y = 0;
            if (rimDirection.x != 0 || rimDirection.z != 0) {
                hDist = rimDirection.normalize();
                // Nearest point on a horizontal ring of radius 15502 around the hoop center.
                // rimNormal points from that ring point to the ball, and contactPoint lies 521
                // along it.
                rimPoint.assignScaled(rimDirection, 15502);
                rimPoint.add(rimCenter);
                rimNormal.assignDifference(pos, rimPoint);
                rimNormal.normalize();
                contactPoint.assignScaled(rimNormal, 521);
                contactPoint.add(rimPoint);
                contactOffset.assignDifference(pos, contactPoint);
                // Contact needs squared distance under 974 from contactPoint and motion toward the
                // ring; the reflection keeps 24576/65536 = 0.375 of the normal speed.
                if (contactOffset.lengthSquared() < 974 && Vec3.dot(vel, rimNormal) < 0) {
                    reflect(vel, rimNormal, 24576);
                    if (ignoredPlayer != null) {
                        game.resetShotTimer(this, ignoredPlayer, gameTimestamp);
                    }
                    bounced = true;
                    collided = true;
                }
            }
            // hDist stays 0 when the ball is exactly over the center, which also counts as inside
            // the rim.
            if (hDist < 7990 && pos.y < 199753 && vel.y < 0) {
                enteredRim = true;
            }
            if (collided) {
                // A rim bounce clears game.possession, so that path returns before the box faces
                // are tested.
                game.possession = 0;
                return collided;
            }
        }
        // Backboard box faces
        boardCenter.x = 858941;
        boardCenter.y = 219728;
        boardCenter.z = 0;
        sweepVector.copyFrom(vel);
        sweepVector.x <<= 2;
        sweepVector.y <<= 2;
        sweepVector.z <<= 2;
        sweepVector.normalize();
        // Faces are tried in index order, and the first hit returns.
        for (int face = 0; face < 6; face++) {
            planeCenter.copyFrom(boardCenter);
            planeCenter.add(planeOffsets[face]);
            if (!isOnLeftSide) {
                planeCenter.x = -planeCenter.x;
            }
            byte overlaps = 1;
            // Coarse test: on each axis with a nonzero extent, the ball must be within the half
            // extent plus a 7990 margin of the face center.
            for (int axis = 0; axis < 3; axis++) {
                if (planeBounds[face].getComponent(axis) != 0) {
                    int halfExtent = planeBounds[face].getComponent(axis) >> 1;
                    if (pos.getComponent(axis) < planeCenter.getComponent(axis) - halfExtent - 7990 || pos.getComponent(axis) > planeCenter.getComponent(axis) + halfExtent + 7990) {
                        overlaps = 0;
                        break;
                    }
                }
            }
            if (overlaps != 0) {
                planeNormal.copyFrom(planeNormals[face]);
                if (!isOnLeftSide) {
                    planeNormal.x = -planeNormal.x;
                }
                planeDistance = -Vec3.dot(planeNormal, planeCenter);
                int dist;
                if (Math.abs(dist = Vec3.dot(pos, planeNormal) + planeDistance) <= 7990) {
                    int iNormalDotDelta;
                    // At an angle (|sweep·n| > 512), the ball backs up along its travel in steps
                    // of 128 while still over the face and within 7990 of its plane. Nearly
                    // parallel motion is taken as a corner: the face is skipped if the ball moves
                    // away from it, else the ball is pushed out along the normal to 7990 from the
                    // plane.
                    if (Math.abs(iNormalDotDelta = Vec3.dot(sweepVector, planeNormal)) > 512) {
                        byte overFace = 0;
                        do {
                            pos.addScaled(sweepVector, -128);
                            overFace = 1;
                            for (int axis = 0; axis < 3; axis++) {
                                if (planeBounds[face].getComponent(axis) != 0) {
                                    int halfExtent = planeBounds[face].getComponent(axis) >> 1;
                                    if (pos.getComponent(axis) < planeCenter.getComponent(axis) - halfExtent || pos.getComponent(axis) > planeCenter.getComponent(axis) + halfExtent) {
                                        overFace = 0;
                                        break;
                                    }
                                }
                            }
                        } while (overFace != 0 && Math.abs(Vec3.dot(pos, planeNormal) + planeDistance) <= 7990);
                    }else {
                        System.out.println("Assuming corner...");
                        if (iNormalDotDelta > 0) {
                            continue;
                        }
                        pos.addScaled(planeNormal, 7990 - dist);
                    }
                    System.out.println(new StringBuffer().append("Plane[").append(face).append("]...").toString());
                    // Keeps half (32768) of the normal speed; a box hit during an undecided shot
                    // sets state 4.
                    reflect(vel, planeNormal, 32768);
                    if (!shotDecided) {
                        state = 4;
                    }
                    bounced = true;
                    collided = true;
                    return collided;
                }
            }
        }
        return false;
    }

    /**
     * vel += normal·(−(65536 + bounciness)·(vel·normal)/|normal|²): the normal component is
     * reversed and scaled by bounciness/65536, and the tangential part is kept. Example with
     * upVector and 48496: vel.y −100000 becomes about +73999.
     */
    public final void reflect(final Vec3 vel, final Vec3 normal, final int bounciness) {
        int iDot = Vec3.dot(vel, normal);
        int iDoubleInvRestitution = 65536 + bounciness;
        int impulse = BaseCanvas.fixedMul(-iDoubleInvRestitution, iDot);
        impulse = BaseCanvas.fixedDiv(impulse, normal.lengthSquared());
        slideTemp.copyFrom(normal);
        slideTemp.scale(impulse);
        vel.add(slideTemp);
    }

    /**
     * A ball past a limit counts only while it is not moving back inward on that axis: x 940000
     * with velocity.x below 0 is not out.
     */
    public final boolean isOutOfBounds() {
        if (velocity.x <= 0 && position.x < -938842 || velocity.x >= 0 && position.x > 938842 || velocity.z <= 0 && position.z < -499384 || velocity.z >= 0 && position.z > 499384) {
            return true;
        }
        return false;
    }

    /**
     * Acts only while a shot is in flight or after a miss or box hit (state 0 or 4); at other
     * times it does nothing.
     */
    public final void handleBlock(final Racer blocker, final Vec3 direction, final int gameTimestamp) {
        if (blocker == null) {
            System.out.println("VASSERT failed ::pBlockBy != null");
        }
        if (state == 0 || state == 4) {
            // A falling ball at or above 191763, the decision height in advance, with goaltending
            // active gives foul 8 instead of a block stat.
            if (game.isGoaltendingActive() && velocity.y < 0 && position.y >= 191763) {
                game.foul(8, blocker, lastTouchPlayer, gameTimestamp);
            }else if (!game.isBlockIgnored()) {
                blocker.statsArray[16]++;
                game.announce(3, gameTimestamp);
                game.playSound(1);
            }
            ignoredPlayer = null;
            state = 2;
            shotDecided = true;
            scored = false;
            // For a unit direction this mirrors velocity about the plane with that normal; a
            // quarter (16384) is kept, and y is zeroed before chasers are sent.
            int dotProduct = Vec3.dot(direction, velocity);
            bounceTemp.copyFrom(direction);
            bounceTemp.scale(-(dotProduct << 1));
            velocity.add(bounceTemp);
            velocity.scale(16384);
            velocity.y = 0;
            lastTouchPlayer = blocker;
            contestLooseBall(velocity, position, gameTimestamp);
        }
    }

    /**
     * Returns the apex height for a shot of the given horizontal distance, rising piecewise
     * linearly over five distance bands.
     */
    public final int computeArcHeight(final int distance) {
        // Apex height of the shot arc, interpolated between distance bands
        int y0;
        int x0;
        int x1;
        int y1;
        if (distance < 99877) {
            y0 = 259679;
            y1 = 259679;
            x0 = 0;
            x1 = 99877;
        }else if (distance < 199754) {
            y1 = 259679;
            y0 = 319628;
            x0 = 99877;
            x1 = 199754;
        }else if (distance < 296681) {
            y0 = 399506 - 19977;
            y1 = 319628;
            x0 = 199754;
            x1 = 296681;
        }else if (distance < 499384) {
            y0 = 465042 - 39954;
            y1 = 379529;
            x0 = 296681;
            x1 = 499384;
        }else {
            y0 = 519351;
            y1 = 425088;
            x0 = 499384;
            x1 = 1772709;
        }
        // The factor runs from 0 at x0 to 65536 at x1 and weights y0, so each band gives y1 at its
        // near end and y0 at its far end. The bands join: 259679 up to 99877, then 319628 at
        // 199754, 379529 at 296681, 425088 at 499384 and 519351 at 1772709. Example: distance
        // 149815 gives a factor near 32768 and a height near 289653.
        int iStartFactor = BaseCanvas.fixedDiv(distance - x0, x1 - x0);
        return BaseCanvas.fixedMul(y0, iStartFactor) + BaseCanvas.fixedMul(y1, 65536 - iStartFactor);
    }

}
