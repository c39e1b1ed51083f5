/*
 * Simulates one court player tick by tick in 16.16 fixed point. update first replays the animation
 * events of the current move, which can queue actions or change state. It then runs the per-state
 * motion (running toward runTarget, jump arcs, glides, knockback slides) and finally turns the
 * heading with updateSteer. Input arrives as bit masks through applyFlags, which moves between
 * states with setState, and setState picks the move number and the jump and glide values that
 * update later reads. act, called separately, carries out what update queued (shots, dunks,
 * passes, fumbles, steals) against the Ball and the Pitch. basketDir, basketDistance and zoneCache
 * are caches that position changes mark stale, and readState and writeState must list the same
 * fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One racer. Its position on the court is the field `position`: every distance, clamp and steer
 * target in this class is measured from it. `velocityVec` is the unit direction of travel and
 * `speed` its size. `state` picks the behaviour in update() and setState(), and `moveId` picks the
 * maneuver those states play. Values are 16.16 fixed point, so 65536 is one.
 */
public final class Racer {
    /**
     * Supplies animations, teams, fouls, the clock and options. world.owner is also the random
     * source for every roll in this class, so world must be bound by enterWorld before update, act
     * or readState run.
     */
    public Pitch world;
    private Vec3 scratchA;
    private Vec3 scratchB;
    private Vec3 scratchOffset;
    private Vec3 scratchImpulse;
    private Vec3 scratchRel;
    private Vec3 scratchPerp;
    private Vec3 scratchDiff;
    private Vec3 scratchSteer;
    private Vec3 scratchStepTarget;
    private Vec3 scratchDir;
    private Vec3 scratchBackDir;
    private Vec3 scratchCheck;
    private Vec3 scratchToPoint;
    private Vec3 scratchTarget;
    private Vec3 scratchDist;
    private Vec3 scratchBlockPush;
    private Vec3 scratchBasket;
    private Vec3 scratchLocal;
    private Vec3 scratchToOther;
    private Vec3 scratchSep;
    private Vec3 scratchPush;
    private Vec3 scratchProj;
    private Vec3 scratchNorm;
    private Vec3 scratchTargetOff;
    private Vec3 scratchRelPos;
    private Vec3 scratchSide;
    private Vec3 scratchLead;
    public Vec3 scratchHeading;
    private Vec3 scratchPullBack;
    private Vec3 scratchHalf;
    private Vec3 scratchBias;
    private Vec3 courtCenter;
    private Vec3 scratchToMate;
    private Vec3 clampedPos;
    private Vec3 scratchBallPos;
    private Vec3 scratchReceiverPos;
    private Vec3 scratchBounce;
    private Vec3 scratchToBasket;
    private Vec3 scratchHit;
    private Vec3 scratchOtherOff;
    private Vec3 scratchLateral;
    public Vec3 scratchStep;
    /**
     * Its state field is read throughout: brain state 5 lifts the court clamps on running, stops
     * braking and makes canAct false, and brain states 2 and 3 also make canAct false.
     */
    public PlayerAi brain;
    /**
     * Ratings such as topSpeed, cruiseSpeed, jumpApex, jump, radius, reaction and the shooting
     * ranges. enterWorld sets it to null, so setInfo has to run before update or any of the chance
     * and reach checks.
     */
    public PlayerInfo info;
    public Ball ballRef;
    public int[] interceptRoots;
    /**
     * Per-racer counters. The slots written here are 2 and 3 (the frameMs clock), 10 and 11, 14
     * and 15, and 16 on a successful blocker.
     */
    public int[] statsArray;
    /**
     * One-element out buffer that computeShotChance fills and act then passes to ball.shoot as the
     * timing value.
     */
    private int[] shotTiming;
    /**
     * Chooses the goal point that basketDir, computeTargetOffset(true, …), steerToward(false) and
     * the dunk waypoint use: +833867 on x when true, −833867 when false.
     */
    public boolean facingForward;
    /**
     * Team side, compared with world.possession, with other racers' side for fouls and collisions,
     * and with the current player's side for the difficulty scaling.
     */
    public boolean side;
    public Vec3 position;
    public Vec3 spareVec;
    /**
     * savedPos and waypoint are the start and end of the straight glide that update case 7/19
     * interpolates while this racer holds the ball.
     */
    public Vec3 savedPos;
    /**
     * Cached horizontal unit vector toward the facing goal point. Read it through getBasketDir or
     * after checking basketDirStale; setState case 5 and the lateral vectors in computeStep and
     * pickAction rely on that.
     */
    public Vec3 basketDir;
    public Vec3 heading;
    /**
     * The direction updateSteer turns heading toward. Running states write speed-scaled axis
     * velocities here, other code writes raw offsets, and updateSteer normalises it before use.
     */
    public Vec3 desiredDir;
    /**
     * Displacement applied in state 17. setState resets it on every entry, and makePass reads the
     * receiver's motion as its velocity when predicting where to throw.
     */
    public Vec3 motion;
    /**
     * Ground-plane point the running states move toward; update retires each axis separately once
     * it is passed.
     */
    public Vec3 runTarget;
    /**
     * Direction of travel, normalised by setMoveTarget and knockBack. setState case 20 replaces it
     * with a shorter diagonal.
     */
    public Vec3 velocityVec;
    public Vec3 waypoint;
    /**
     * Scratch perpendicular written by getStrafeMove.
     */
    public Vec3 perpDir;
    public Vec3 pushVec;
    /**
     * Height of the jump arc, written by updateJump and by the arc code in states 8, 14 and 15,
     * and reset to 0 by every setState.
     */
    public int elevation;
    public int speed;
    /**
     * Heading as an angle. updateSteer and setHeadingFrom keep it in 0..411775, treating 411775 as
     * one full turn, and derive heading from it.
     */
    public int headingAngle;
    /**
     * Start of a cooldown: canIntercept and canBlock refuse while tick − lastHitTick < 250.
     */
    public int lastHitTick;
    /**
     * Vertical launch speed for the arcs of states 5 and 8, set in setState. States 7 and 19
     * derive theirs from jumpApex instead.
     */
    public int launchSpeed;
    /**
     * Selects the per-tick behaviour. Changes go through setState, which also rewrites 18 to 7;
     * readState loads it directly.
     */
    public int state;
    /**
     * Tick given to the last setState. Elapsed-time checks in update, the glide and the state
     * 14/15 arc measure from it.
     */
    public int stateStart;
    public int moveId;
    /**
     * Animation time reached at the last update, so countEventsInRange only reports events between
     * it and the new time.
     */
    public int moveTick;
    public int moveStart;
    /**
     * jumpApex and glideTime are set by setState for states 7, 18 and 19 and read by the arc and
     * glide in update case 7/19. glideTime uses the same tick scaling as the glide progress, ticks
     * × 66.
     */
    public int jumpApex;
    public int glideTime;
    /**
     * Tick at which the arc starts. setState zeroes it for states 5, 7/18/19 and 8, an animation
     * event sets it, and the arc code only runs while it is positive.
     */
    public int takeoffTick;
    /**
     * basketDistance and zoneCache are the cached results of updateBasketDir and getBasketZone.
     * basketDirStale and zoneStale mark them invalid after any move.
     */
    public int basketDistance;
    public int zoneCache;
    /**
     * Input bits. 0x20 makes update accelerate, 0x1000 selects strafing, and 0x8000 selects state
     * 3 and moves 11, 12, 13 and 25; see applyFlags.
     */
    public int flags;
    public int slot;
    /**
     * Set by animation events, by updateJump's descent or by requestAction. act clears it and
     * performs the state's shot or dunk, or nothing.
     */
    public boolean pendingAction;
    /**
     * While true, update moves takeoffTick forward each tick so the arc in states 7 and 19 holds
     * its height.
     */
    public boolean hanging;
    /**
     * Cleared on entering state 7/18/19, and in state 5 after dribbling. applyFlags refuses the
     * 0x20 bit while it is false, and canAct is false for a ball holder without it.
     */
    public boolean canSteer;
    public boolean hasDribbled;
    public boolean basketDirStale;
    public boolean zoneStale;
    public boolean manualControl;
    /**
     * Queued by the fumble roll in setState case 20; act consumes it together with pushVec.
     */
    public boolean pendingFumble;
    /**
     * Set from isBeyondThreePointLine when bit 0x1 starts an action, and read by act for the
     * shot's points argument.
     */
    public boolean threePointShot;
    /**
     * When true, updateSteer replaces desiredDir with velocityVec while moving. setState turns it
     * off on every entry, and state 2 turns it back on.
     */
    public boolean faceMotion;
    /**
     * passTarget is faced in state 6, and an animation event copies it into passReceiver, which
     * makes the next act call makePass. stealer is set on the ball holder by a defender's event
     * and consumed by the holder's act.
     */
    public Racer passTarget;
    public Racer passReceiver;
    public Racer stealer;
    
    {
        // Allocated once and reused each tick. Scratch vectors hold nothing between calls, and
        // methods sharing one (scratchToOther, scratchRelPos) overwrite each other's value.
        brain = new PlayerAi();
        info = null;
        ballRef = null;
        // Root count and two solutions from BaseCanvas.solveIntercept.
        interceptRoots = new int[3];
        statsArray = null;
        shotTiming = new int[1];
        position = new Vec3();
        spareVec = new Vec3();
        savedPos = new Vec3();
        basketDir = new Vec3();
        heading = new Vec3();
        desiredDir = new Vec3();
        motion = new Vec3();
        runTarget = new Vec3();
        velocityVec = new Vec3();
        waypoint = new Vec3();
        perpDir = new Vec3();
        pushVec = new Vec3();
        scratchA = new Vec3();
        scratchB = new Vec3();
        scratchOffset = new Vec3();
        scratchImpulse = new Vec3();
        scratchRel = new Vec3();
        scratchPerp = new Vec3();
        scratchDiff = new Vec3();
        scratchSteer = new Vec3();
        scratchStepTarget = new Vec3();
        scratchDir = new Vec3();
        scratchBackDir = new Vec3();
        scratchCheck = new Vec3();
        scratchToPoint = new Vec3();
        scratchTarget = new Vec3();
        scratchDist = new Vec3();
        scratchBlockPush = new Vec3();
        scratchBasket = new Vec3();
        scratchLocal = new Vec3();
        scratchToOther = new Vec3();
        scratchSep = new Vec3();
        scratchPush = new Vec3();
        scratchProj = new Vec3();
        scratchNorm = new Vec3();
        scratchTargetOff = new Vec3();
        scratchRelPos = new Vec3();
        scratchSide = new Vec3();
        scratchLead = new Vec3();
        scratchHeading = new Vec3();
        scratchPullBack = new Vec3();
        scratchHalf = new Vec3();
        scratchBias = new Vec3();
        // Target that steerTo aims at when entering states 14 and 15.
        courtCenter = new Vec3(256, 0, 256);
        scratchToMate = new Vec3();
        clampedPos = new Vec3();
        scratchBallPos = new Vec3();
        scratchReceiverPos = new Vec3();
        scratchBounce = new Vec3();
        scratchToBasket = new Vec3();
        scratchHit = new Vec3();
        scratchOtherOff = new Vec3();
        scratchLateral = new Vec3();
        scratchStep = new Vec3();
    }
    
    /**
     * A new racer is not usable until enterWorld binds world and ballRef and setInfo supplies info
     * and statsArray.
     */
    public Racer() {
        super();
    }
    
    /**
     * Keep in step with resetToDefaults; this also binds the world, ballRef and brain and clears
     * info.
     */
    public final void enterWorld(final Pitch world, final Ball ballRef, final int lastHitTick) throws IOException {
        this.info = null;
        this.world = world;
        this.ballRef = ballRef;
        // −1 matches no case in update's state switch, so the racer does nothing until a setState.
        this.state = -1;
        this.speed = 0;
        this.launchSpeed = 0;
        // -250 makes every "tick − lastHitTick < 250" cooldown already expired at tick 0.
        this.lastHitTick = -250;
        this.flags = 0;
        this.pendingAction = false;
        this.passReceiver = null;
        this.passTarget = null;
        this.stealer = null;
        this.headingAngle = 0;
        // Heading (1,0,0) is what angle 0 produces in setHeadingFrom and updateSteer, so
        // headingAngle and heading agree.
        this.heading.set(65536, 0, 0);
        this.desiredDir.copyFrom(this.heading);
        this.canSteer = true;
        this.hasDribbled = false;
        this.basketDistance = 0;
        this.basketDir.set(0, 0, 0);
        this.basketDirStale = true;
        this.zoneStale = true;
        this.manualControl = false;
        this.pendingFumble = false;
        this.pushVec.set(0, 0, 0);
        // With moveId −1, update skips animation events until setMove gives a real move.
        this.moveId = -1;
        this.moveStart = 0;
        this.brain.attach(world, this);
    }
    
    /**
     * Call this after enterWorld, which clears info. slot is the index tryShootingFoul uses to
     * pick the matching opponent.
     */
    public final void setInfo(final int slot, final PlayerInfo info, final int[] statsArray, final boolean side) {
        this.info = info;
        this.statsArray = statsArray;
        this.side = side;
        this.slot = slot;
    }
    
    /**
     * Height follows h = v·t − 240845·t², where v is the launch speed passed in launchSpeed and t is the
     * scaled time since takeoffTick. slope is the derivative of that curve, because 481689 is twice
     * 240845. While this racer holds the ball, outside state 7, the arc past its top and lower
     * than 5000 sets pendingAction (consumed by act) and calls world.stopMeter on every such
     * tick. Otherwise landing clamps h to 0 and returns to state 0, either in state 5 or once the
     * maneuver's duration has passed. elevation is never left negative.
     */
    private void updateJump(final int launchSpeed, final int tick) {
        // Ticks since takeoffTick, moved to 16.16 and scaled by 66/65536. For example, 1000
        // ticks gives t = 66000, a little over 1.0.
        final int time = BaseCanvas.fixedMul(tick - this.takeoffTick << 16, 66);
        // Example: jumpApex 65536 gives a launch speed of about 251280 in setState. slope reaches
        // 0 at t ≈ 34190, about 518 ticks after takeoff, where height is about 65536, and height
        // goes below 0 again near 1036 ticks.
        final int timeSq = BaseCanvas.fixedMul(time, time);
        final int slope = launchSpeed + BaseCanvas.fixedMul(-481689, time);
        int height = BaseCanvas.fixedMul(launchSpeed, time) + BaseCanvas.fixedMul(-240845, timeSq);
        // This branch only applies to a holder falling near the ground. It releases the action
        // through pendingAction instead of landing, so while this racer stays holder the landing
        // check below is skipped.
        if (7 != this.state && slope < 0 && height < 5000 && this.ballRef.handler == this) {
            this.pendingAction = true;
            this.world.stopMeter();
            if (height < 0) {
                height = 0;
            }
        }
        else if (height < 0) {
            height = 0;
            // State 5 returns to 0 on the first tick the arc is below ground. Other states wait
            // until the move's animation has run for its full duration, with elevation held at 0.
            if (5 == this.state || tick - this.stateStart >= this.world.getAnimDuration(this.moveId)) {
                this.setState(0, tick);
            }
        }
        this.elevation = height;
        // The meter receives the scaled time on every call, whether or not it was made active.
        this.world.setMeterValue(time);
    }
    
    /**
     * Called once per tick per racer. Animation events run first and may call setState, so the
     * state switch below already sees any new state, and steering runs last on the desiredDir that
     * the state code and auto-face wrote. frameMs feeds the stats clock and the hang freeze, while
     * dt scales speed and turning.
     */
    public final void update(final Racer controlled, final int tick, final int frameMs, final int dt) throws IOException {
        // Manual control belongs only to the racer passed in as controlled; any other racer loses
        // it here.
        if (this.manualControl && controlled != this) {
            this.manualControl = false;
        }
        // The cast keeps only the low 16 bits of frameMs. Every 1000 units in slot 3 adds one to slot
        // 2, for example 990 + 25 leaves slot 2 +1 and slot 3 at 15. setInfo must have supplied
        // statsArray before the first update.
        this.statsArray[3] += (short)frameMs;
        if (this.statsArray[3] >= 1000) {
            ++this.statsArray[2];
            this.statsArray[3] -= 1000;
        }
        // Pitch holds animations 0-30 only, so move -1 (none) has no events.
        if (this.moveId >= 0 && this.moveId < 31) {
            // animationTime is sampled once, and moveTick then stores it so the next tick counts
            // only newer events.
            final int time = this.world.animationTime(this, tick);
            final int count = this.world.countEventsInRange(this.moveId, this.moveTick, time);
            this.moveTick = time;
            // animation events passed since the previous tick
            for (int i = 0; i < count; ++i) {
                final int event = this.world.getEventId(this.moveId, i);
                if (event != 1396856841 && event != -196898883 && event != 1158516032) {
                    switch (event) {
                        case -1760683980:
                            this.hanging = false;
                            break;
                        case -1519619913:
                            this.setState(2, tick);
                            break;
                        case -1236687124:
                            this.world.tipJumpBall(this, tick);
                            break;
                        case -1062034221:
                            this.setState(0, tick);
                            break;
                        case -852150587:
                            // Starts the arc clock for updateJump. The meter is shown only for the
                            // current player with option 23 on.
                            this.takeoffTick = tick;
                            if (this == this.world.currentPlayer && ((VectorBuffer)this.world.owner).getOption(23) != 0) {
                                this.world.setMeterActive(true);
                            }
                            break;
                        case 296876602: {
                            final Racer handler;
                            if ((handler = this.ballRef.handler) != null) {
                                // Marks this racer on the ball holder. The holder's next act tries
                                // the steal with tryStealBall and clears stealer either way. With
                                // no holder the event does nothing.
                                handler.stealer = this;
                            }
                            break;
                        }
                        case 557322702:
                            // For the current player with option 23 on, this event doesn't release
                            // the action; updateJump's descent or requestAction sets pendingAction
                            // instead.
                            if (this == this.world.currentPlayer && ((VectorBuffer)this.world.owner).getOption(23) != 0) {
                                break;
                            }
                            this.pendingAction = true;
                            break;
                        case 574021816:
                            this.pendingAction = true;
                            // Queues the action and freezes the arc through hanging until the
                            // −1760683980 event clears it.
                            this.hanging = true;
                            this.world.sendEvent(500);
                            break;
                        case 1159191206:
                            this.world.beginInboundPlay(this, tick);
                            break;
                        case 1365257524:
                            this.pendingAction = true;
                            break;
                        case 1395520005:
                            this.world.beginDeadBall(this, tick);
                            break;
                        case 1440277441:
                            this.takeoffTick = tick;
                            // Like the takeoff event above, except that the meter starts only in
                            // state 19.
                            if (this == this.world.currentPlayer && this.state == 19 && ((VectorBuffer)this.world.owner).getOption(23) != 0) {
                                this.world.setMeterActive(true);
                            }
                            break;
                        case 1677192755:
                            // Handing passTarget over to passReceiver is what makes act call
                            // makePass.
                            this.passReceiver = this.passTarget;
                            break;
                        case 1838503717:
                        case 2001343022:
                            this.takeoffTick = tick;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        final int elapsed = tick - this.stateStart;
        switch (this.state) {
            case 20: {
                // The angle grows with elapsed time: fixedDiv by 43712512 divides the ticks by
                // 667, and the product scales the result to 411774, so 667 ticks turn by 411774,
                // the full-turn size in updateSteer. heading is copied directly, skipping the
                // gradual turn, and velocityVec itself is not rotated.
                final int angle = BaseCanvas.fixedMul(BaseCanvas.fixedDiv(tick - this.stateStart << 16, 43712512), 411774);
                final int cos = BaseCanvas.fixedCos(angle);
                final int sin = BaseCanvas.fixedSin(angle);
                this.desiredDir.x = BaseCanvas.fixedMul(this.velocityVec.x, cos) + BaseCanvas.fixedMul(this.velocityVec.z, sin);
                this.desiredDir.z = BaseCanvas.fixedMul(this.velocityVec.z, cos) - BaseCanvas.fixedMul(this.velocityVec.x, sin);
                this.desiredDir.y = 0;
                this.heading.copyFrom(this.desiredDir);
            }
            // falls through
            case 2:
            case 3:
            case 4: {
                // Acceleration and braking both use 458752, seven units of speed per unit of dt.
                // Example: dt 3277 (0.05) adds or removes about 22938 per tick, so reaching a
                // topSpeed of 196608 (3.0) takes about 9 ticks.
                int accel = 458752;
                // States 2 and 20 cap at topSpeed and state 4 at cruiseSpeed. State 3 overrides
                // both with half topSpeed and half the acceleration.
                int maxSpeed = (this.state != 2 && this.state != 20) ? this.info.cruiseSpeed : this.info.topSpeed;
                if (this.state == 3) {
                    accel >>= 1;
                    maxSpeed = this.info.topSpeed >> 1;
                }
                if ((this.flags & 0x20) != 0x0) {
                    this.speed += BaseCanvas.fixedMul(accel, dt);
                }
                else if (this == this.ballRef.handler || this == controlled) {
                    if (this.brain.state != 5) {
                        this.speed -= BaseCanvas.fixedMul(458752, dt);
                    }
                    else {
                        this.speed = 0;
                    }
                }
                else {
                    this.speed = 0;
                }
                if (this.speed > maxSpeed) {
                    this.speed = maxSpeed;
                }
                else if (this.speed <= 0 && (this.flags & 0x20) == 0x0) {
                    this.speed = 0;
                    if (this.state == 2) {
                        this.setState(0, tick);
                    }
                    else if (this.state == 4) {
                        this.setState(1, tick);
                    }
                    else if (this.state == 3) {
                        this.setState(0, tick);
                    }
                    break;
                }
                // While strafing, the move is re-picked each tick from the angle between heading
                // and velocityVec.
                if (this.state == 4) {
                    final int move;
                    if ((move = this.getStrafeMove()) != this.moveId) {
                        this.setMove(move, tick);
                    }
                }
                else if (this.state == 3 && elapsed >= 1700) {
                    this.applyFlags(32768, tick, false);
                }
                // Distance for this tick, split across the axes by velocityVec below.
                final int step = BaseCanvas.fixedMul(this.speed, dt);
                if (this.state != 20) {
                    // Each axis advances toward runTarget separately, by at least one unit so a
                    // rounded-down step can't stall it. Once an axis passes its target, the target
                    // is moved to the current value and that axis is dropped from velocityVec,
                    // leaving the rest of the motion on the other axis.
                    if (this.position.x != this.runTarget.x) {
                        // desiredDir gets this axis's velocity, so steering faces the direction of
                        // travel and a finished axis contributes 0.
                        this.desiredDir.x = BaseCanvas.fixedMul(this.velocityVec.x, this.speed);
                        int stepX = BaseCanvas.fixedMul(this.velocityVec.x, step);
                        if (stepX == 0) {
                            stepX = ((this.velocityVec.x > 0) ? 1 : -1);
                        }
                        this.position.x += stepX;
                        if (this.velocityVec.x > 0) {
                            if (this.position.x > this.runTarget.x) {
                                this.runTarget.x = this.position.x;
                                this.velocityVec.x = 0;
                                this.velocityVec.normalize();
                            }
                        }
                        else if (this.position.x < this.runTarget.x) {
                            this.runTarget.x = this.position.x;
                            this.velocityVec.x = 0;
                            this.velocityVec.normalize();
                        }
                        // The position is kept inside ±906074 in x and ±466616 in z, except in
                        // brain state 5.
                        if (this.brain.state != 5) {
                            this.position.x = BaseCanvas.clamp(this.position.x, -906074, 906074);
                        }
                    }
                    else {
                        this.desiredDir.x = 0;
                    }
                    if (this.position.z != this.runTarget.z) {
                        this.desiredDir.z = BaseCanvas.fixedMul(this.velocityVec.z, this.speed);
                        int stepZ = BaseCanvas.fixedMul(this.velocityVec.z, step);
                        if (stepZ == 0) {
                            stepZ = ((this.velocityVec.z > 0) ? 1 : -1);
                        }
                        this.position.z += stepZ;
                        if (this.velocityVec.z > 0) {
                            if (this.position.z > this.runTarget.z) {
                                this.runTarget.z = this.position.z;
                                this.velocityVec.z = 0;
                                this.velocityVec.normalize();
                            }
                        }
                        else if (this.position.z < this.runTarget.z) {
                            this.runTarget.z = this.position.z;
                            this.velocityVec.z = 0;
                            this.velocityVec.normalize();
                        }
                        if (this.brain.state != 5) {
                            this.position.z = BaseCanvas.clamp(this.position.z, -466616, 466616);
                        }
                    }
                    else {
                        this.desiredDir.z = 0;
                    }
                }
                else {
                    this.desiredDir.copyFrom(this.velocityVec);
                    this.desiredDir.scale(step);
                    this.position.add(this.desiredDir);
                    this.position.x = BaseCanvas.clamp(this.position.x, -906074, 906074);
                    this.position.z = BaseCanvas.clamp(this.position.z, -466616, 466616);
                    this.position.y = 0;
                }
                // Both axes done means the target is reached. Clearing 0x20 lets the next tick
                // brake and leave the running state.
                if (this.desiredDir.x == 0 && this.desiredDir.z == 0 && dt != 0) {
                    this.applyFlags(32, tick, false);
                }
                // Position may have changed, so basketDir and the zone are recomputed on their
                // next read.
                this.basketDirStale = true;
                this.zoneStale = true;
                break;
            }
            case 5: {
                // setState zeroes takeoffTick, so the arc waits for the takeoff animation event.
                if (this.takeoffTick > 0) {
                    this.updateJump(this.launchSpeed, tick);
                }
                break;
            }
            case 6: {
                // Only desiredDir is set; updateSteer turns toward the pass target gradually.
                if (this.passTarget != null) {
                    this.steerToRacer(this.passTarget);
                }
                break;
            }
            case 19:
            case 7: {
                if (this.hanging) {
                    // Moving takeoffTick forward by the same frameMs the clock advances by keeps tick −
                    // takeoffTick fixed, so hanging holds the arc at its current height.
                    this.takeoffTick += frameMs;
                }
                if (this.takeoffTick > 0) {
                    // Same launch formula as state 5, but driven by jumpApex instead of
                    // info.jumpApex; setState fills jumpApex when entering 7/18/19.
                    this.updateJump(BaseCanvas.fixedSqrt(BaseCanvas.fixedMul(963378, this.jumpApex)), tick);
                }
                if (this.ballRef.handler == this) {
                    // The holder glides in a straight line from savedPos to waypoint. The fraction
                    // is progress/glideTime, using the same tick scaling as updateJump.
                    final int progress = BaseCanvas.fixedMul(elapsed << 16, 66);
                    // progress equals glideTime after glideTime/66 ticks from stateStart, e.g.
                    // 72090 gives about 1092 ticks, and at that point position is exactly
                    // waypoint.
                    this.scratchB.assignDifference(this.waypoint, this.savedPos);
                    this.scratchB.scale(BaseCanvas.fixedDiv(progress, this.glideTime));
                    this.position.assignSum(this.savedPos, this.scratchB);
                    this.basketDirStale = true;
                    this.zoneStale = true;
                }
                break;
            }
            case 8: {
                if (this.takeoffTick > 0) {
                    // Same arc formula as updateJump with the launchSpeed set in setState 8, but
                    // without the holder release. On landing after the animation, a racer still
                    // moving resumes running toward a point one unit ahead along velocityVec;
                    // otherwise it returns to state 0.
                    final int time = BaseCanvas.fixedMul(tick - this.takeoffTick << 16, 66);
                    final int timeSq = BaseCanvas.fixedMul(time, time);
                    int height;
                    if ((height = BaseCanvas.fixedMul(this.launchSpeed, time) + BaseCanvas.fixedMul(-240845, timeSq)) < 0) {
                        height = 0;
                        if (elapsed >= this.world.getAnimDuration(this.moveId)) {
                            if (this.speed > 0) {
                                this.setState(2, tick);
                                this.scratchA.copyFrom(this.position);
                                this.scratchA.add(this.velocityVec);
                                this.setMoveTarget(this.scratchA, true);
                            }
                            else {
                                this.setState(0, tick);
                            }
                        }
                    }
                    this.elevation = height;
                }
                // Horizontal travel continues at the speed setState 8 reduced, clamped to the same
                // court bounds as running.
                this.position.x += BaseCanvas.fixedMul(BaseCanvas.fixedMul(this.speed, this.velocityVec.x), dt);
                this.position.z += BaseCanvas.fixedMul(BaseCanvas.fixedMul(this.speed, this.velocityVec.z), dt);
                this.position.x = BaseCanvas.clamp(this.position.x, -906074, 906074);
                this.position.z = BaseCanvas.clamp(this.position.z, -466616, 466616);
                this.basketDirStale = true;
                this.zoneStale = true;
                break;
            }
            case 10: {
                // State 10 lasts 500 ticks from stateStart and then returns to 0.
                if (elapsed >= 500) {
                    this.setState(0, tick);
                }
                break;
            }
            case 14:
            case 15: {
                // Fixed launch speed 229376 (3.5) measured from stateStart: the peak is about
                // 54600, reached near 473 ticks. The case sets no exit, and the height stays at 0
                // after landing.
                final int time = BaseCanvas.fixedMul(tick - this.stateStart << 16, 66);
                final int timeSq = BaseCanvas.fixedMul(time, time);
                int height;
                if ((height = BaseCanvas.fixedMul(229376, time) + BaseCanvas.fixedMul(-240845, timeSq)) < 0) {
                    height = 0;
                }
                this.elevation = height;
                break;
            }
            case 17: {
                // Slide after knockBack. The step uses the speed before this tick's decay of seven
                // units per unit dt, and the slide ends at speed 0 without a state change.
                this.motion.copyFrom(this.velocityVec);
                this.motion.scale(BaseCanvas.fixedMul(this.speed, dt));
                this.speed -= BaseCanvas.fixedMul(dt, 458752);
                if (this.speed < 0) {
                    this.speed = 0;
                }
                this.position.add(this.motion);
                this.basketDirStale = true;
                this.zoneStale = true;
                break;
            }
            default:
                break;
        }
        // Auto-face: with 0x8000 set, the holder on the side matching world.possession (1 means
        // side true) turns away from the goal point.
        if ((this.flags & 0x8000) != 0x0 && this.world.possession != 0 && this.ballRef.handler == this && this.side == (this.world.possession == 1)) {
            if (this.basketDirStale) {
                this.updateBasketDir();
            }
            this.desiredDir.x = -this.basketDir.x;
            this.desiredDir.y = 0;
            this.desiredDir.z = -this.basketDir.z;
        }
        // Runs for every state, airborne ones included.
        this.updateSteer(tick, dt);
    }
    
    /**
     * Each bit of bits is handled in the order below, so one call with several bits sees the state
     * left by the earlier ones. Most bits act only when on is true. 0x20, 0x1000, 0x40 and 0x8000
     * also undo their effect when on is false.
     */
    public final void applyFlags(final int bits, final int tick, final boolean on) {
        // Only the ball holder standing, running or in state 3 can start the action.
        if ((bits & 0x1) != 0x0 && on && (this.state == 0 || this.state == 2 || this.state == 3) && this.ballRef.handler == this) {
            // threePointShot must be read before the 0x8000 clear, which can move the racer from state 3
            // to 2.
            this.threePointShot = this.isBeyondThreePointLine();
            if ((this.flags & 0x8000) != 0x0) {
                this.applyFlags(32768, tick, false);
            }
            // pickAction returns 5, 7, 18 or 19; setState turns 18 into state 7 with move 20.
            final int action = this.pickAction(tick);
            this.setState(action, tick);
            // peakTime is when updateJump's slope v − 481689·t reaches 0, the top of the arc.
            // State 19 uses the same launch formula as update.
            if (this == this.world.currentPlayer && (action == 5 || action == 19) && ((VectorBuffer)this.world.owner).getOption(23) != 0) {
                int peakTime;
                if (action == 5) {
                    peakTime = BaseCanvas.fixedDiv(this.launchSpeed, 481689);
                }
                else {
                    peakTime = BaseCanvas.fixedDiv(BaseCanvas.fixedSqrt(BaseCanvas.fixedMul(963378, this.jumpApex)), 481689);
                }
                this.world.setMeterTarget(peakTime);
            }
            // Clearing 0x20 keeps the running code from accelerating in the new state.
            this.flags &= 0xFFFFFFDF;
        }
        // Bits 0x4, 0x8, 0x10 and 0x40 also clear 0x20 before switching, so a held move input
        // doesn't carry into the new state.
        if ((bits & 0x4) != 0x0 && on && (this.state == 0 || this.state == 2)) {
            this.flags &= 0xFFFFFFDF;
            this.setState(6, tick);
        }
        if ((bits & 0x8) != 0x0 && on && this.state >= 0 && this.state <= 4) {
            this.flags &= 0xFFFFFFDF;
            this.setState(8, tick);
        }
        if ((bits & 0x10) != 0x0 && on && this.state >= 0 && this.state <= 4) {
            this.flags &= 0xFFFFFFDF;
            this.setState(9, tick);
        }
        if ((bits & 0x20) != 0x0 && this.state >= 0 && this.state <= 4) {
            if (on) {
                // Without canSteer the move bit is refused, so update treats the racer as not
                // pushing.
                if (this.canSteer) {
                    this.flags |= 0x20;
                    // 0x1000 decides between running (2) and strafing (4). States 2 and 3 already
                    // run and keep their state.
                    if (this.state != 2 && this.state != 3 && (this.flags & 0x1000) == 0x0) {
                        this.setState(2, tick);
                    }
                    else if (this.state != 4 && (this.flags & 0x1000) != 0x0) {
                        this.setState(4, tick);
                    }
                }
                else {
                    this.flags &= 0xFFFFFFDF;
                }
            }
            else {
                this.flags &= 0xFFFFFFDF;
            }
        }
        // 0x1000 applies in any state but only changes 0 to 1 and 2 to 4, or back when cleared.
        // The flag stays recorded for later 0x20 presses.
        if ((bits & 0x1000) != 0x0) {
            if (on) {
                this.flags |= 0x1000;
                if (this.state == 0) {
                    this.setState(1, tick);
                }
                else if (this.state == 2) {
                    this.setState(4, tick);
                }
                // requestTip(5) goes out only for the current player, each time the bit is turned
                // on.
                if (this == this.world.currentPlayer) {
                    this.world.requestTip(5);
                }
            }
            else {
                this.flags &= 0xFFFFEFFF;
                if (this.state == 1) {
                    this.setState(0, tick);
                }
                else if (this.state == 4) {
                    this.setState(2, tick);
                }
            }
        }
        if ((bits & 0x40) != 0x0) {
            if (on) {
                if (this.state == 0 || this.state == 2) {
                    this.flags &= 0xFFFFFFDF;
                    this.setState(11, tick);
                }
            }
            else if (this.state == 11) {
                this.setState(0, tick);
            }
        }
        if ((bits & 0x80) != 0x0 && on && (this.state == 0 || this.state == 2)) {
            this.callNearestTeammate(tick);
        }
        // Bits 0x100 to 0x800 enter states 12 to 15 from any state, with no state check.
        if ((bits & 0x100) != 0x0 && on) {
            this.setState(12, tick);
        }
        if ((bits & 0x200) != 0x0 && on) {
            this.setState(13, tick);
        }
        if ((bits & 0x400) != 0x0 && on) {
            this.setState(14, tick);
        }
        if ((bits & 0x800) != 0x0 && on) {
            this.setState(15, tick);
        }
        if ((bits & 0x8000) != 0x0) {
            if (on) {
                // The mode bit acts only on a real change. Re-entering the current state lets
                // setState re-pick its move, since the moves of state 0 depend on 0x8000.
                if ((this.flags & 0x8000) == 0x0) {
                    this.flags |= 0x8000;
                    if (this.state == 2) {
                        this.setState(3, tick);
                    }
                    else if (this.state == 0) {
                        this.setState(this.state, tick);
                    }
                }
            }
            else if ((this.flags & 0x8000) != 0x0) {
                this.flags &= 0xFFFF7FFF;
                if (this.state == 3) {
                    this.setState(2, tick);
                }
                else if (this.state == 0 || this.state == 1) {
                    this.setState(this.state, tick);
                }
            }
        }
        // 0x4000 starts state 20 only while the holder is running in state 2.
        if ((bits & 0x4000) != 0x0 && on && this.state == 2 && this == this.ballRef.handler) {
            this.setState(20, tick);
        }
    }
    
    /**
     * True within 3 units (196608) of the facing goal point in x and 4 units in distance (1048576
     * is 4 squared), both measured from the racer's position.
     */
    public final boolean isInPostRange() {
        final int distSq = this.computeTargetOffset(true, this.scratchOffset);
        return Math.abs(this.scratchOffset.x) <= 196608 && distSq <= 1048576;
    }
    
    /**
     * Ground-plane overload; y is forced to 0.
     */
    public final void setMoveTarget(final int x, final int z, final boolean b) {
        this.scratchImpulse.set(x, 0, z);
        this.setMoveTarget(this.scratchImpulse, b);
    }
    
    /**
     * A target more than 46341 ahead along basketDir is swapped for a point that blends the raw
     * offset with a sideways unit on the target's side, both weighted 46341. Targets that are
     * closer or behind pass through unchanged.
     */
    public final void computeStep(final Vec3 target, final Vec3 out) {
        if (this.basketDirStale) {
            this.updateBasketDir();
        }
        // scratchPerp is basketDir rotated a quarter turn in the x-z plane. Example: basketDir
        // (1,0,0) and a target 2 ahead and 1 toward +z give rel (2,0,1) and perp (0,0,1). The
        // sideways term is positive, so out = position + (1.41, 0, 1.41), closer and further to
        // the side than the target.
        this.scratchPerp.x = -this.basketDir.z;
        this.scratchPerp.y = 0;
        this.scratchPerp.z = this.basketDir.x;
        this.scratchRel.assignDifference(target, this.position);
        if (Vec3.dot(this.basketDir, this.scratchRel) > 46341) {
            if (Vec3.dot(this.scratchPerp, this.scratchRel) > 0) {
                out.x = BaseCanvas.fixedMul(this.scratchPerp.x, 46341) + BaseCanvas.fixedMul(this.scratchRel.x, 46341);
                out.z = BaseCanvas.fixedMul(this.scratchPerp.z, 46341) + BaseCanvas.fixedMul(this.scratchRel.z, 46341);
                out.y = 0;
            }
            else {
                out.x = BaseCanvas.fixedMul(-this.scratchPerp.x, 46341) + BaseCanvas.fixedMul(this.scratchRel.x, 46341);
                out.z = BaseCanvas.fixedMul(-this.scratchPerp.z, 46341) + BaseCanvas.fixedMul(this.scratchRel.z, 46341);
                out.y = 0;
            }
            out.add(this.position);
        }
        else {
            out.copyFrom(target);
        }
    }
    
    public final void tryShootingFoul(final int tick, final int dt) {
        // The opponent team is fetched once and scanned in slot order 0 to 4.
        final Team roster = this.world.getOpponentTeam(this);
        // For the player with world flag 512, foul 13 always goes to the opponent in the
        // player's own slot, with no distance check or roll.
        if (this == this.world.currentPlayer && this.world.isOptionSet(512)) {
            this.world.foul(13, roster.getPlayer(this.slot), this, tick);
            return;
        }
        for (int i = 0; i < 5; ++i) {
            final Racer other;
            // Only opponents in state 8 within a squared distance of 97429 (about 1.22 units)
            // count. Chance = 0.15·(1 − (awareness − 50)·1337/65536) + 0.05: awareness 50 gives
            // 13106 (0.2) and awareness 100 about 3079, so aware defenders foul less. The first
            // defender whose roll succeeds is fouled and the scan stops.
            if ((other = roster.getPlayer(i)).state == 8) {
                this.scratchDiff.assignDifference(this.position, other.position);
                if (this.scratchDiff.lengthSquared() <= 97429) {
                    final int chance = BaseCanvas.fixedMul(65536 - BaseCanvas.fixedMul(other.info.awareness - 50 << 16, 1337), 9830) + 3276;
                    if (this.world.owner.nextRandomBelow(65536) < chance) {
                        this.world.foul(13, other, this, tick);
                        return;
                    }
                }
            }
        }
    }
    
    public final void setMoveTarget(final Vec3 target, final boolean flag) {
        // Airborne, knocked and spin states ignore new targets, so runTarget and velocityVec keep
        // their values.
        switch (this.state) {
            case 5:
            case 7:
            case 8:
            case 12:
            case 13:
            case 17:
            case 19:
            case 20: {
                return;
            }
            default: {
                this.runTarget.set(target.x, 0, target.z);
                // In state 3 the target is first bent sideways by computeStep.
                if (this.state == 3) {
                    this.computeStep(target, this.scratchStepTarget);
                    this.runTarget.set(this.scratchStepTarget.x, 0, this.scratchStepTarget.z);
                }
                else {
                    this.runTarget.set(target.x, 0, target.z);
                }
                this.scratchSteer.assignDifference(this.runTarget, this.position);
                // Each non-zero axis gets at least 1024 (1/64 unit), so a tiny offset still leaves
                // a component on that axis; the shift by 2 scales both axes alike and doesn't
                // change the direction. Example: offset (3, 0.001) becomes (3, 0.0156) before
                // normalising, so z keeps a small share and update still finishes that axis.
                if (this.scratchSteer.x > 0) {
                    this.scratchSteer.x = Math.max(this.scratchSteer.x, 1024);
                }
                else if (this.scratchSteer.x < 0) {
                    this.scratchSteer.x = Math.min(this.scratchSteer.x, -1024);
                }
                if (this.scratchSteer.z > 0) {
                    this.scratchSteer.z = Math.max(this.scratchSteer.z, 1024);
                }
                else if (this.scratchSteer.z < 0) {
                    this.scratchSteer.z = Math.min(this.scratchSteer.z, -1024);
                }
                this.scratchSteer.x <<= 2;
                this.scratchSteer.z <<= 2;
                this.velocityVec.copyFrom(this.scratchSteer);
                this.velocityVec.normalize();
            }
        }
    }
    
    public final void tickBrain(final int tick, final int dt) {
        // The brain gets the current player, not this racer, as its argument.
        this.brain.thinkPlayer(this.world.currentPlayer, tick, dt);
    }
    
    /**
     * refuse forces a refusal. Otherwise the human player always accepts and others ask the brain.
     * Possession is cleared and setHandler is called either way.
     */
    public final void takeBall(final Ball ball, final int tick, final int dt, final boolean refuse) throws IOException {
        // accepted stays true for an unforced catch by the current player, or when the brain
        // agrees to the catch.
        boolean accepted = true;
        if (refuse) {
            accepted = false;
        }
        else if (this != this.world.currentPlayer) {
            accepted = this.brain.onBallHeld(ball, tick, dt);
        }
        // Slots 10 and 11 count only while time is left. The choice depends on whether the last
        // shooter is on this racer's side. Slots 14 and 15 pair this racer with the other side's
        // last shooter.
        if (accepted && ball.state == 4) {
            if (this.world.gameClock > 0) {
                if (ball.lastShooter != null && ball.lastShooter.side == this.side) {
                    ++this.statsArray[10];
                }
                else {
                    ++this.statsArray[11];
                }
            }
        }
        else if (accepted && ball.state == 3 && ball.lastShooter != null && ball.lastShooter.side != this.side) {
            ++this.statsArray[14];
            ++ball.lastShooter.statsArray[15];
            this.world.announce(4, tick);
        }
        // pendingAction and passReceiver are cleared before setHandler, so a shot or pass queued
        // before the catch can't fire in the next act.
        this.world.clampSelectionDisplayTimer();
        this.pendingAction = false;
        this.passReceiver = null;
        ball.setHandler(this, accepted, tick, dt);
    }
    
    /**
     * Every position write through here marks both caches stale; code that writes position
     * directly sets the flags itself.
     */
    public final void setPosition(final int x, final int z) {
        this.position.set(x, 0, z);
        this.basketDirStale = true;
        this.zoneStale = true;
    }
    
    public final void setPosition(final Vec3 point) {
        this.setPosition(point.x, point.z);
    }
    
    public final Vec3 getBasketDir() {
        if (this.basketDirStale) {
            this.updateBasketDir();
        }
        return this.basketDir;
    }
    
    /**
     * A stale cache is refreshed and the new distance returned at once, so callers don't see an
     * old value.
     */
    public final int getBasketDistance() {
        if (this.basketDirStale) {
            return this.updateBasketDir();
        }
        return this.basketDistance;
    }
    
    /**
     * The zone of the reverse direction is cached until zoneStale is set. BaseCanvas.zoneOf reads
     * x/z through the x/y fields.
     */
    public final int getBasketZone() {
        // zoneOf gets the direction away from the goal point, not toward it, and the cache is
        // refreshed at most once per stale mark.
        if (this.zoneStale) {
            this.scratchDir.copyFrom(this.getBasketDir());
            this.scratchBackDir.x = -this.scratchDir.x;
            this.scratchBackDir.y = -this.scratchDir.z;
            this.zoneCache = BaseCanvas.zoneOf(this.scratchBackDir, this.facingForward);
            this.zoneStale = false;
        }
        return this.zoneCache;
    }
    
    /**
     * The arc height is cleared, and state 0 is entered with start tick 0; tick is not used.
     */
    public final void setFacing(final boolean facingForward, final int tick) {
        this.elevation = 0;
        this.facingForward = facingForward;
        this.setState(0, 0);
        this.setState(0, 0);
    }
    
    /**
     * The racer on the half away from the facing goal point counts as beyond. On the goal's half,
     * |x| of 655192 or more counts only when |z| reaches 439458. The band from 359452 to 655192
     * also counts at least about 7.24 units (3434289 squared) from the goal point, and |x| under
     * 359452 counts as beyond.
     */
    public final boolean isBeyondThreePointLine() {
        if (this.position.x >= 0) {
            if (!this.facingForward) {
                return true;
            }
        }
        else if (this.facingForward) {
            return true;
        }
        final int absX;
        if ((absX = Math.abs(this.position.x)) >= 655192) {
            if (Math.abs(this.position.z) >= 439458) {
                return true;
            }
            return false;
        }
        // At z = 0 the arc meets this band's inner edge: x = 359452 is 474415 from the goal point,
        // about 7.24 units. So x = 400000 on the goal's half is inside the line.
        if (absX >= 359452) {
            if (Math.abs(this.position.z) >= 439458) {
                return true;
            }
            final int basketX = (this.position.x >= 0) ? 833867 : -833867;
            this.scratchCheck.x = this.position.x - basketX;
            this.scratchCheck.y = this.position.z;
            if (this.scratchCheck.lengthSquared() >= 3434289) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    public final boolean isNearBasket() {
        // x = 0 counts as the −x half here. Near means within about 2.13 units (298378 squared) of
        // the facing goal point, and only on that goal's half.
        if (this.facingForward == this.position.x > 0) {
            final int offset = 833867 - Math.abs(this.position.x);
            final int offsetSq = BaseCanvas.fixedMul(offset, offset);
            if (offsetSq + BaseCanvas.fixedMul(this.position.z, this.position.z) <= 298378) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean canIntercept(final Vec3 point, final int radius, final int tick) {
        // The 250-tick cooldown and the sliding state 17 both rule out any reach check.
        if (tick - this.lastHitTick < 250) {
            return false;
        }
        if (this.state == 17) {
            return false;
        }
        int jumpHeight;
        if (this.state == 8) {
            jumpHeight = BaseCanvas.fixedMul(163840, this.info.jump);
        }
        else {
            jumpHeight = BaseCanvas.fixedMul(131072, this.info.jump);
        }
        // Only x and z are compared against reach. The height check below uses elevation and
        // info.jump, at 2.5 jumps in state 8 and 2 otherwise.
        this.scratchTarget.set(this.position.x, 81920, this.position.z);
        this.scratchToPoint.assignDifference(point, this.scratchTarget);
        final int reach = radius + this.info.radius;
        // Horizontal reach is the given radius plus info.radius. Example: radius 7990 and
        // info.radius 32768 give a reach of 40758, about 0.62 units.
        if (BaseCanvas.fixedMul(this.scratchToPoint.x, this.scratchToPoint.x) + BaseCanvas.fixedMul(this.scratchToPoint.z, this.scratchToPoint.z) <= BaseCanvas.fixedMul(reach, reach)) {
            if (this.elevation - radius > point.y) {
                return false;
            }
            if (this.elevation + jumpHeight + radius < point.y) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    public final int distanceSquaredTo(final Vec3 point) {
        this.scratchDist.assignDifference(point, this.position);
        return this.scratchDist.lengthSquared();
    }
    
    /**
     * facingSide picks the goal point on the facing side (true) or the other one. Writes the offset to it
     * and returns its squared length.
     */
    public final int computeTargetOffset(final boolean facingSide, final Vec3 out) {
        if (this.facingForward) {
            out.x = facingSide ? 833867 : -833867;
        }
        else {
            out.x = facingSide ? -833867 : 833867;
        }
        out.x -= this.position.x;
        out.y = 0;
        // Goal points lie on z = 0, so the z offset is just −z.
        out.z = -this.position.z;
        return BaseCanvas.fixedMul(out.x, out.x) + BaseCanvas.fixedMul(out.z, out.z);
    }
    
    /**
     * Re-enters the current state on any handler change, so setState re-picks the move for holding
     * or not holding the ball. Strafing and state 3 drop back to 2, and states 1 and 11 drop to 0.
     * canSteer and hasDribbled reset for the new possession.
     */
    public final void onHandlerChange(final Ball ball, final int tick, final boolean gained) {
        this.canSteer = true;
        this.hasDribbled = false;
        if (this.state == 0 || this.state == 2) {
            this.setState(this.state, tick);
        }
        else if (this.state == 1 || this.state == 11) {
            this.setState(0, tick);
        }
        else if (this.state == 4) {
            this.setState(2, tick);
        }
        else if (this.state == 3) {
            this.setState(2, tick);
        }
    }
    
    public final void act(final Ball ball, final Vec3 ballPos, final int tick, final int dt) throws IOException {
        if (this == this.world.currentPlayer) {
            boolean b;
            if (this.facingForward) {
                // The current player gets tip 2 when past 359452 on x toward the facing goal
                // point.
                b = (this.position.x >= 359452);
            }
            else {
                b = (this.position.x <= -359452);
            }
            if (b) {
                this.world.requestTip(2);
            }
        }
        if (this.state == 17) {
            // A sliding racer (state 17) holding the ball loses it with no push, and nothing else
            // happens in this call.
            if (ball.handler == this) {
                this.scratchBlockPush.set(0, 0, 0);
                ball.knockLoose(this, this, this.scratchBlockPush, tick, dt);
            }
            return;
        }
        // stealer is consumed once, whether or not the steal succeeds.
        if (this.stealer != null) {
            final Racer stealer = this.stealer;
            this.stealer = null;
            if (ball.tryStealBall(this, stealer, tick, dt)) {
                this.pendingAction = false;
                this.passReceiver = null;
                return;
            }
        }
        this.world.placePlayer(this, tick, ballPos);
        // The queued action is consumed whatever the state. Only states 5, 19 and 7 act on it; in
        // any other state the flag is dropped with nothing done.
        if (this.pendingAction) {
            this.pendingAction = false;
            if (this.state == 5 || this.state == 19) {
                // The points argument is 2 when threePointShot was set by bit 0x1, else 1.
                // Defenders count for every racer but the current player. Java evaluates arguments
                // left to right, so computeShotChance fills shotTiming[0] before it is read.
                ball.shoot(0, this.computeShotChance(this.shotTiming, this != this.world.currentPlayer), this.shotTiming[0], this.threePointShot ? 2 : 1, tick, dt);
                this.lastHitTick = tick;
                this.tryShootingFoul(tick, dt);
                return;
            }
            if (this.state == 7) {
                // State 7 covers moves 18, 19 and 20, since setState stores state 18 as 7. The
                // blocker scan only runs while this racer still holds the ball.
                int blocked = 0;
                final int mass = this.getMass();
                if (this.ballRef.handler == this) {
                    final Team roster = this.world.getOpponentTeam(this);
                    for (int i = 0; i < 5; ++i) {
                        final Racer other;
                        // A defender in state 8 who wins canBlock blocks the move. The blocker's
                        // slot 16 is counted and play goes to that defender with a push of 3 along
                        // its heading.
                        if ((other = roster.getPlayer(i)).state == 8 && other.canBlock(this.ballRef, tick)) {
                            this.scratchBlockPush.copyFrom(other.heading);
                            this.scratchBlockPush.scale(196608);
                            ++other.statsArray[16];
                            this.ballRef.markBlocked(this, other, this.scratchBlockPush, tick, dt);
                            blocked = 1;
                            break;
                        }
                    }
                }
                if (blocked == 0) {
                    // Move 20 throws through ball.shoot with a timing of 65536 and defenders
                    // counted; other moves dunk with getMass.
                    if (this.moveId == 20) {
                        ball.shoot(262144, this.computeShotChance(null, true), 65536, 6, tick, dt);
                    }
                    else {
                        ball.dunk(mass, tick, dt);
                    }
                }
                // The cooldown starts whether or not the move was blocked.
                this.lastHitTick = tick;
                return;
            }
        }
        else {
            // With no queued action, a pending pass wins over a pending fumble; each is handled
            // once and returns.
            if (this.passReceiver != null) {
                this.makePass(ball, tick, dt);
                this.lastHitTick = tick;
                return;
            }
            // pushVec was filled when state 20 rolled a fumble.
            if (this.pendingFumble) {
                this.pendingFumble = false;
                this.lastHitTick = tick;
                ball.knockLoose(this, this, this.pushVec, tick, dt);
                ball.startLooseBall(tick);
                return;
            }
            // The two racer-driven follow-ups above run even while the ball's isPassing is set;
            // only these start-time updates wait.
            if (ball.isPassing) {
                return;
            }
            // In brain state 5 the handler time updates only while bit 0x20 is set; in state 12 it
            // updates on each call that gets this far.
            if (this.brain.state == 5) {
                if ((this.flags & 0x20) != 0x0) {
                    ball.setHandlerTime(this, tick);
                }
            }
            else if (this.state == 12) {
                ball.setHandlerTime(this, tick);
            }
        }
    }
    
    /**
     * ownHalf aims at the goal point on the side of center the racer stands on; false uses the facing
     * side.
     */
    public final void steerToward(final boolean ownHalf) {
        // ownHalf true uses the sign of x, with x = 0 counting as +x. Only desiredDir changes, and
        // updateSteer turns toward it.
        final boolean towardPlusX = ownHalf ? (this.position.x >= 0) : this.facingForward;
        this.scratchBasket.x = towardPlusX ? 833867 : -833867;
        this.scratchBasket.y = 0;
        this.scratchBasket.z = 0;
        this.desiredDir.assignDifference(this.scratchBasket, this.position);
    }
    
    public final void steerToBall(final Ball ball) {
        // Only desiredDir changes; unlike steerTo, the heading isn't snapped.
        this.desiredDir.assignDifference(ball.position, this.position);
    }
    
    public final void steerToRacer(final Racer racer) {
        this.desiredDir.assignDifference(racer.position, this.position);
    }
    
    public final void steerTo(final Vec3 point) {
        // Snaps heading and headingAngle at once. desiredDir stays the raw offset, so the next
        // updateSteer sees an aligned heading.
        this.desiredDir.assignDifference(point, this.position);
        this.setHeadingFrom(this.desiredDir);
    }
    
    /**
     * info.grabRange is compared with a squared length. The direction must be within 60° of the
     * heading (dot ≥ 0.5).
     */
    public final boolean inReach(final Vec3 point, final int range) {
        // Height is ignored, since y is zeroed before the length and direction checks.
        this.scratchLocal.assignDifference(point, this.position);
        this.scratchLocal.y = 0;
        if (this.scratchLocal.lengthSquared() <= this.info.grabRange) {
            this.scratchLocal.normalize();
            if (Vec3.dot(this.scratchLocal, this.heading) >= 32768) {
                return true;
            }
        }
        return false;
    }
    
    public final boolean isApproaching(final Racer other) {
        // Writes scratchToOther, which resolveOverlap also uses. A racer ahead of the heading
        // always counts; one behind counts only within radius, which is 59930 (about 0.91) at
        // anticipation 50 and about 599006 (9.14) at anticipation 100.
        this.scratchToOther.assignDifference(other.position, this.position);
        if (Vec3.dot(this.scratchToOther, this.heading) > 0) {
            return true;
        }
        final int radius = 59930 + BaseCanvas.fixedMul(539372, (this.info.anticipation - 50) * 1310);
        return this.scratchToOther.lengthSquared() <= BaseCanvas.fixedMul(radius, radius);
    }
    
    public final boolean resolveOverlap(final Racer other, final int tick, final int dt) {
        final int reachSum;
        // reachSum depends on each racer's current move through getReach.
        final int reachSumSq = BaseCanvas.fixedMul(reachSum = other.getReach() + this.getReach(), reachSum);
        // If the other racer can't act, no separation or contact happens at all.
        if (!other.canAct()) {
            return false;
        }
        this.scratchToOther.assignDifference(other.position, this.position);
        this.scratchToOther.y = 0;
        final int distSq;
        // distSq > 0 keeps fixedSqrt and the division away from a zero distance.
        if ((distSq = this.scratchToOther.lengthSquared()) <= reachSumSq && distSq > 0) {
            // These dots use the unnormalised offset, taken before scratchToOther is rescaled
            // below.
            final int approach = Vec3.dot(this.velocityVec, this.scratchToOther);
            final int otherApproach = Vec3.dot(other.velocityVec, this.scratchToOther);
            final int headOn = Vec3.dot(other.velocityVec, this.velocityVec);
            final int distance;
            if ((distance = BaseCanvas.fixedSqrt(distSq)) > 0) {
                // scratchToOther becomes half the overlap along the line between them. Example:
                // reachSum 1.0 and distance 0.6 give a vector of 0.2, and each racer moves 0.2
                // apart, or the other moves the full 0.4 when this racer can't act. other passed
                // canAct above, so it always moves.
                this.scratchToOther.scale(BaseCanvas.fixedDiv(65536, distance));
                this.scratchToOther.scale(reachSum - distance >> 1);
                if (other.canAct()) {
                    this.scratchSep.assignSum(other.position, this.scratchToOther);
                    if (!this.canAct()) {
                        this.scratchSep.add(this.scratchToOther);
                    }
                    other.setPosition(this.scratchSep);
                }
                if (this.canAct()) {
                    this.scratchSep.assignDifference(this.position, this.scratchToOther);
                    if (!other.canAct()) {
                        this.scratchSep.subtract(this.scratchToOther);
                    }
                    this.setPosition(this.scratchSep);
                }
                // Teammates are only separated.
                if (other.side == this.side) {
                    return true;
                }
                final Racer handler = this.ballRef.handler;
                // headOn < −56756 (about −0.87) means the two travel nearly opposite each other.
                // The roll from nextRandomBelow(1000) gets +250 when this racer's cached
                // basketDistance exceeds 219744. Contact needs the ball holder running in state 2
                // at exactly topSpeed with a roll under 500.
                if (headOn < -56756) {
                    int roll = this.world.owner.nextRandomBelow(1000);
                    if (this.basketDistance > 219744) {
                        roll += 250;
                    }
                    if (other == handler && other.state == 2 && other.speed == other.info.topSpeed && roll < 500) {
                        boolean standing = false;
                        // Fouls 12 and 11 are called only while ballRef.isPassing is set. Which
                        // one depends on whether the knocked racer was nearly standing (speed
                        // under one, states 0–4).
                        if (this.speed < 65536 && this.state <= 4) {
                            standing = true;
                        }
                        // The push points from the holder toward this racer. knockBack takes its
                        // length, the half-overlap times half the holder's speed, as the new
                        // speed, and the holder keeps 0.75 of its speed.
                        this.scratchToOther.scale(-other.speed >> 1);
                        this.knockBack(tick, this.scratchToOther);
                        other.speed = BaseCanvas.fixedMul(other.speed, 49152);
                        if (this.ballRef.isPassing) {
                            if (standing) {
                                this.world.foul(12, other, this, tick);
                            }
                            else {
                                this.world.foul(11, this, other, tick);
                            }
                        }
                    }
                    else if (this == handler && this.state == 2 && this.speed == this.info.topSpeed && roll < 500) {
                        boolean otherStanding = false;
                        if (other.speed < 65536 && other.state <= 4) {
                            otherStanding = true;
                        }
                        // Mirror case, with this racer as the running holder.
                        this.scratchToOther.scale(this.speed >> 1);
                        other.knockBack(tick, this.scratchToOther);
                        this.speed = BaseCanvas.fixedMul(this.speed, 49152);
                        if (this.ballRef.isPassing) {
                            if (otherStanding) {
                                this.world.foul(12, this, other, tick);
                            }
                            else {
                                this.world.foul(11, other, this, tick);
                            }
                        }
                    }
                    else {
                        // Any other head-on contact slows both to 0.75 of their speed.
                        other.speed = BaseCanvas.fixedMul(other.speed, 49152);
                        this.speed = BaseCanvas.fixedMul(this.speed, 49152);
                    }
                }
                else {
                    // approach is the unnormalised offset projected on velocityVec, so it must be
                    // at least half a unit. Moving into a racer in state 11 sends the mover to
                    // state 10 for 500 ticks; otherwise the mover keeps 0.75 of its speed. The
                    // second test does the same for the other racer moving back along the offset.
                    if (approach >= 32768) {
                        if (other.state == 11) {
                            this.setState(10, tick);
                        }
                        else {
                            this.speed = BaseCanvas.fixedMul(this.speed, 49152);
                        }
                    }
                    if (otherApproach <= -32768) {
                        if (this.state == 11) {
                            other.setState(10, tick);
                        }
                        else {
                            other.speed = BaseCanvas.fixedMul(other.speed, 49152);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Can't act: in the jump, knock or spin states, while holding the ball with steering locked,
     * or in brain states 2, 3 or 5.
     */
    public final boolean canAct() {
        return this.state != 5 && this.state != 7 && this.state != 17 && this.state != 19 && this.state != 20 && (this != this.ballRef.handler || this.canSteer) && this.brain.state != 5 && this.brain.state != 2 && this.brain.state != 3;
    }
    
    public final void knockBack(final int tick, final Vec3 push) {
        // A racer in state 7 isn't knocked back.
        if (this.state == 7) {
            return;
        }
        this.scratchPush.copyFrom(push);
        this.scratchPush.y = 0;
        // The push's length becomes the speed. setState case 17 doesn't reset speed, so setting it
        // first keeps it.
        this.speed = this.scratchPush.normalize();
        this.velocityVec.copyFrom(this.scratchPush);
        // desiredDir is the reverse of push, so the racer turns to face where the push came from
        // while sliding.
        this.desiredDir.copyFrom(push);
        this.desiredDir.scale(-65536);
        this.setState(17, tick);
    }
    
    public final boolean canBlock(final Ball ball, final int tick) {
        if (tick - this.lastHitTick < 250) {
            return false;
        }
        // A loose ball is tested against a plane 0.4 units (26214) ahead along the heading. The
        // ball must be within 7990 of that plane, at a height from −7990 to 2.5·jump + 7990 above
        // elevation, and within radius + 7990 sideways.
        if (ball.handler == null) {
            this.scratchProj.copyFrom(this.heading);
            this.scratchProj.scale(26214);
            this.scratchProj.add(this.position);
            this.scratchNorm.assignDifference(ball.position, this.scratchProj);
            int along;
            if (Math.abs(along = Vec3.dot(this.heading, this.scratchNorm)) <= 7990) {
                this.scratchNorm.copyFrom(this.heading);
                this.scratchNorm.scale(-along);
                this.scratchNorm.add(ball.position);
                this.scratchProj.y = this.elevation;
                this.scratchNorm.subtract(this.scratchProj);
                if (this.scratchNorm.y >= -7990 && this.scratchNorm.y <= BaseCanvas.fixedMul(this.info.jump, 163840) + 7990) {
                    final int ballY = this.scratchNorm.y;
                    this.scratchNorm.y = 0;
                    final int reach = 7990 + this.info.radius;
                    if (this.scratchNorm.lengthSquared() > BaseCanvas.fixedMul(reach, reach)) {
                        return false;
                    }
                    this.scratchNorm.y = ballY;
                    // Once the ball is in reach the cooldown starts, even if the roll below fails.
                    this.lastHitTick = tick;
                    // The chance is reaction out of rollRange: 200 normally, and for racers not on
                    // the current player's side 400 at difficulty 0 and 300 at difficulty 1.
                    // Example: reaction 80 gives 40% at 200 and 20% at 400.
                    int rollRange = 200;
                    if (this.side != this.world.currentPlayer.side) {
                        switch (this.world.difficulty) {
                            case 0: {
                                rollRange = 400;
                                break;
                            }
                            case 1: {
                                rollRange += 100;
                                break;
                            }
                        }
                    }
                    if (this.world.owner.nextRandomBelow(rollRange) < this.info.reaction) {
                        return true;
                    }
                }
            }
        }
        else {
            // A held ball counts when it is within reach + 7990 on the ground plane and elevation
            // plus 2.5·jump reaches 191763 (about 2.93).
            final int reach = this.getReach() + 7990;
            this.scratchTargetOff.assignDifference(ball.position, this.position);
            this.scratchTargetOff.y = 0;
            if (this.scratchTargetOff.lengthSquared() <= BaseCanvas.fixedMul(reach, reach) && this.elevation + BaseCanvas.fixedMul(163840, this.info.jump) >= 191763) {
                // The cooldown check passes when tick − lastHitTick ≥ 250. Setting lastHitTick to tick +
                // 750 therefore blocks this racer for 1000 ticks after a try at a held ball.
                this.lastHitTick = tick + 750;
                // Same roll with larger ranges: 400, or 700 and 550 for the other side at
                // difficulty 0 and 1.
                int rollRange = 400;
                if (this.side != this.world.currentPlayer.side) {
                    switch (this.world.difficulty) {
                        case 0: {
                            rollRange = 700;
                            break;
                        }
                        case 1: {
                            rollRange = 550;
                            break;
                        }
                    }
                }
                if (this.world.owner.nextRandomBelow(rollRange) < this.info.reaction) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public final boolean tryIntercept(final Vec3 ballPos, final Vec3 ballVel, final Racer passer, final int tick) {
        if (this.canIntercept(ballPos, 7990, tick)) {
            // The cooldown starts as soon as the ball is in reach, before any roll.
            this.lastHitTick = tick;
            this.scratchRelPos.assignDifference(ballPos, passer.position);
            // farShot means the ball is at least about 6.1 units (2435735 squared) from the
            // passer.
            final int farShot = (this.scratchRelPos.lengthSquared() >= 2435735) ? 1 : 0;
            // Needs the ball moving against the heading, into the racer's front, unless it is a
            // far shot.
            if (Vec3.dot(ballVel, this.heading) < 0 || farShot != 0) {
                // The chance out of 98304 (1.5) is (interception − 50 + awareness − 50)·668, times
                // 1.5 for far shots. Example: interception 80 and awareness 70 give 33400, about
                // 34%, or about 51% far. The passer then resists with (passing − 50)·1337 out of
                // 65536, e.g. passing 80 gives 40110, about 61%, cut to 0.75 of that for far
                // shots.
                int chance = BaseCanvas.fixedMul(this.info.interception - 50 + (this.info.awareness - 50) << 16, 668);
                if (farShot != 0) {
                    chance = BaseCanvas.fixedMul(chance, 98304);
                }
                if (this.world.owner.nextRandomBelow(98304) < chance) {
                    int resist = BaseCanvas.fixedMul(passer.info.passing - 50 << 16, 1337);
                    if (farShot != 0) {
                        resist = BaseCanvas.fixedMul(resist, 49152);
                    }
                    if (this.world.owner.nextRandomBelow(65536) < resist) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Within √589824 of the passing racer, the ball is redirected at ballPos, one
     * heading-perpendicular unit off to a random side, at half of ballVel's length.
     */
    public final boolean tryDeflect(final Vec3 ballPos, final Vec3 ballVel, final Racer passer, final Ball ball, final int tick) throws IOException {
        this.scratchRelPos.assignDifference(passer.position, this.position);
        // 589824 is 3 units squared, measured from this racer to the passer.
        if (this.scratchRelPos.lengthSquared() <= 589824) {
            this.scratchSide.x = this.heading.z;
            this.scratchSide.z = -this.heading.x;
            this.scratchSide.y = 0;
            this.scratchRelPos.assignDifference(ballPos, this.position);
            if (this.world.owner.nextRandomBelow(2) == 0) {
                this.scratchRelPos.add(this.scratchSide);
            }
            else {
                this.scratchRelPos.subtract(this.scratchSide);
            }
            this.scratchRelPos.normalize();
            // The new speed is half of ballVel's length, and dt 0 is passed to knockLoose.
            this.scratchRelPos.scale(BaseCanvas.fixedMul(ballVel.fixedLength(), 32768));
            ball.knockLoose(ball.lastShooter, this, this.scratchRelPos, tick, 0);
            return true;
        }
        return false;
    }
    
    /**
     * Constant; passed to dunk.
     */
    public final int getMass() {
        return 65536;
    }
    
    public final int getRangeChance() {
        int chance;
        // distance is the straight distance to the facing goal point. Each rating becomes skill =
        // (rating − 50)·1337/65536, about (rating − 50)/49: close 0.7 + 0.3·skill, mid 0.3 +
        // 0.6·skill, long 0.2 + 0.5·skill.
        final int distance = BaseCanvas.fixedSqrt(this.computeTargetOffset(true, this.scratchLead));
        final int closeChance = 45875 + BaseCanvas.fixedMul(19660, BaseCanvas.fixedMul(this.info.closeRange - 50 << 16, 1337));
        final int midChance = 19660 + BaseCanvas.fixedMul(39321, BaseCanvas.fixedMul(this.info.midRange - 50 << 16, 1337));
        final int longChance = 13107 + BaseCanvas.fixedMul(32768, BaseCanvas.fixedMul(this.info.longRange - 50 << 16, 1337));
        if (distance <= 139837) {
            chance = closeChance;
        }
        else if (distance <= 319628) {
            // blend is 1 at 139837 and 0 at 319628, since 23889 is one over the band width.
            // Example: at 229732, midway, blend ≈ 32770, and ratings of 50 give (0.7 + 0.3)/2 =
            // 0.5.
            final int blend = BaseCanvas.fixedMul(319628 - distance, 23889);
            chance = BaseCanvas.fixedMul(closeChance, blend) + BaseCanvas.fixedMul(midChance, 65536 - blend);
        }
        else if (distance <= 439458) {
            // Same blend from mid to long between 319628 and 439458.
            final int blend = BaseCanvas.fixedMul(439458 - distance, 35842);
            chance = BaseCanvas.fixedMul(midChance, blend) + BaseCanvas.fixedMul(longChance, 65536 - blend);
        }
        else {
            // Past 439458 the falloff starts at 1.0 and drops by about 0.098 per unit (0.9 ×
            // 7167/65536). Beyond 599261 the long-range chance is replaced by falloff × 0.25,
            // whatever the rating.
            final int falloff = BaseCanvas.fixedMul(58982, 65536 - BaseCanvas.fixedMul(distance - 439458, 7167)) + 6554;
            chance = BaseCanvas.fixedMul(falloff, longChance);
            if (distance > 599261) {
                chance = BaseCanvas.fixedMul(falloff, 16384);
            }
        }
        return chance;
    }
    
    /**
     * This is the product of a timing factor, getRangeChance and a defender factor. With option 23
     * on, the player's timing is 0.5 + |elevation|/jumpApex, and timingOut[0] receives that ratio. Otherwise
     * timing is 1 and timingOut[0] is 65536. With option 23 off, the player gets 1.25 times
     * getRangeChance.
     */
    public final int computeShotChance(final int[] timingOut, final boolean checkDefenders) {
        int defenseFactor = 65536;
        int timing;
        // Only the current player with option 23 on uses jump timing.
        if (this == this.world.currentPlayer && ((VectorBuffer)this.world.owner).getOption(23) != 0) {
            final int ratio = BaseCanvas.fixedDiv(Math.abs(this.elevation), this.info.jumpApex);
            if (timingOut != null) {
                timingOut[0] = ratio;
            }
            // Example: elevation equal to jumpApex gives ratio 65536 and timing 1.5, while a
            // release at half the apex gives 1.0.
            timing = 32768 + BaseCanvas.fixedMul(ratio, 65536);
        }
        else {
            timing = 65536;
            if (timingOut != null) {
                timingOut[0] = 65536;
            }
        }
        int rangeChance = this.getRangeChance();
        // With option 23 off, the current player gets no timing factor and the 1.25 boost instead.
        if (this.world.currentPlayer == this && ((VectorBuffer)this.world.owner).getOption(23) == 0) {
            rangeChance = BaseCanvas.fixedMul(rangeChance, 81920);
        }
        if (checkDefenders) {
            final Team roster = this.world.getOpponentTeam(this);
            Racer closest = null;
            int closestAhead = Integer.MAX_VALUE;
            // offset makes ahead the distance along the heading from this racer. Only opponents
            // level with or in front count, and the nearest along that line is taken, whatever its
            // sideways distance.
            final int offset = -Vec3.dot(this.position, this.heading);
            for (int i = 0; i < 5; ++i) {
                final Racer other;
                final int ahead;
                if ((ahead = Vec3.dot((other = roster.getPlayer(i)).position, this.heading) + offset) >= 0 && (closest == null || ahead < closestAhead)) {
                    closest = other;
                    closestAhead = ahead;
                }
            }
            if (closest != null) {
                final int heightDiff = closest.info.height - this.info.height;
                // defenseFactor = 1 − clamp(2 − ahead, 0, 1)·(0.15 + 0.45·skill +
                // 0.15·clamp(heightDiff/12, −1, 1)), with skill from this racer's awareness.
                // Example: a defender 1.5 ahead, same height, awareness 50 gives 1 − 0.5·0.15 =
                // 0.925; one 2 or more ahead has no effect.
                defenseFactor = 65536 - BaseCanvas.fixedMul(BaseCanvas.clamp(131072 - closestAhead, 0, 65536),
                        9830 + BaseCanvas.fixedMul(29491, BaseCanvas.fixedMul(this.info.awareness - 50 << 16, 1337))
                        + BaseCanvas.fixedMul(BaseCanvas.clamp(BaseCanvas.fixedMul(heightDiff << 16, 5461), -65536, 65536), 9830));
            }
            else {
                defenseFactor = 65536;
            }
        }
        int result = BaseCanvas.fixedMul(BaseCanvas.fixedMul(timing, rangeChance), defenseFactor);
        // Racers not on the current player's side get 0.6 of the result at difficulty 0 and 0.75
        // at difficulty 1.
        if (this.side != this.world.currentPlayer.side) {
            switch (this.world.difficulty) {
                case 0: {
                    result = BaseCanvas.fixedMul(result, 39321);
                    break;
                }
                case 1: {
                    result = BaseCanvas.fixedMul(result, 49152);
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Reach grows with the move: moves 0, 15 and 25 (running and state 3) use 1.75 × radius, move
     * 3 (state 9) 2 ×, and moves 4, 5, 8, 9 and 11 (strafing and state 1) 1.5 ×. Other moves use
     * the plain radius.
     */
    public final int getReach() {
        switch (this.moveId) {
            case 0:
            case 15:
            case 25: {
                return BaseCanvas.fixedMul(this.info.radius, 114688);
            }
            case 3: {
                return BaseCanvas.fixedMul(this.info.radius, 131072);
            }
            case 4:
            case 5:
            case 8:
            case 9:
            case 11: {
                return BaseCanvas.fixedMul(this.info.radius, 98304);
            }
            default: {
                return this.info.radius;
            }
        }
    }
    
    /**
     * 0, 1 or 2. With no holder it depends on ballRef.state. Close to the holder it is 1 only while
     * the holder jumps; 262144 and beyond gives 2.
     */
    public final int getDefenseLevel() {
        final Racer handler;
        if ((handler = this.ballRef.handler) == null) {
            if (this.ballRef.state == 1) {
                return 0;
            }
            return 1;
        }
        final int distSq;
        // 152233 is about 1.52 units squared, and 262144 is 2 units squared.
        if ((distSq = this.distanceSquaredTo(handler.position)) <= 152233) {
            final int state;
            if ((state = handler.state) == 5 || state == 7 || state == 18 || state == 19) {
                return 1;
            }
            return 0;
        }
        else {
            if (distSq >= 262144) {
                return 2;
            }
            return 1;
        }
    }
    
    /**
     * Only standing or running racers react, and state 10 ends after 500 ticks in update.
     */
    public final void onBallOut(final int tick) {
        if (this.state == 2 || this.state == 0) {
            this.setState(10, tick);
        }
    }
    
    public final void onRelease(final int tick) {
        this.setState(0, tick);
    }
    
    /**
     * Fields must be read in exactly writeState's order. world must already be bound, since
     * readPlayerRef goes through it, and info, statsArray and ballRef keep their current values.
     */
    public final void readState(final DataInputStream dataInputStream) throws IOException {
        // The two header ints written by writeState are read and discarded without checks.
        dataInputStream.readInt();
        dataInputStream.readInt();
        this.brain.load(dataInputStream);
        this.facingForward = dataInputStream.readBoolean();
        this.side = dataInputStream.readBoolean();
        this.passTarget = this.world.readPlayerRef(dataInputStream);
        this.slot = dataInputStream.readInt();
        this.elevation = dataInputStream.readInt();
        this.position.readFrom(dataInputStream);
        this.heading.readFrom(dataInputStream);
        this.desiredDir.readFrom(dataInputStream);
        this.motion.readFrom(dataInputStream);
        this.faceMotion = dataInputStream.readBoolean();
        this.speed = dataInputStream.readInt();
        this.headingAngle = dataInputStream.readInt();
        this.launchSpeed = dataInputStream.readInt();
        this.lastHitTick = dataInputStream.readInt();
        this.state = dataInputStream.readInt();
        this.stateStart = dataInputStream.readInt();
        this.moveId = dataInputStream.readInt();
        this.moveTick = dataInputStream.readInt();
        this.moveStart = dataInputStream.readInt();
        this.pendingAction = dataInputStream.readBoolean();
        this.passReceiver = this.world.readPlayerRef(dataInputStream);
        this.stealer = this.world.readPlayerRef(dataInputStream);
        this.runTarget.readFrom(dataInputStream);
        this.velocityVec.readFrom(dataInputStream);
        this.flags = dataInputStream.readInt();
        this.savedPos.readFrom(dataInputStream);
        this.waypoint.readFrom(dataInputStream);
        this.jumpApex = dataInputStream.readInt();
        this.glideTime = dataInputStream.readInt();
        this.takeoffTick = dataInputStream.readInt();
        this.hanging = dataInputStream.readBoolean();
        this.canSteer = dataInputStream.readBoolean();
        this.hasDribbled = dataInputStream.readBoolean();
        this.basketDistance = dataInputStream.readInt();
        this.basketDir.readFrom(dataInputStream);
        this.zoneCache = dataInputStream.readInt();
        this.manualControl = dataInputStream.readBoolean();
        this.pendingFumble = dataInputStream.readBoolean();
        this.pushVec.readFrom(dataInputStream);
        // Cached values are loaded but marked stale, so they are recomputed from the loaded
        // position.
        this.basketDirStale = true;
        this.zoneStale = true;
    }
    
    public final void writeState(final DataOutputStream dataOutputStream) throws IOException {
        // Two header ints, which readState reads past.
        dataOutputStream.writeInt(296358452);
        dataOutputStream.writeInt(14);
        this.brain.save(dataOutputStream);
        dataOutputStream.writeBoolean(this.facingForward);
        dataOutputStream.writeBoolean(this.side);
        this.world.writePlayerRef(this.passTarget, dataOutputStream);
        dataOutputStream.writeInt(this.slot);
        dataOutputStream.writeInt(this.elevation);
        this.position.writeTo(dataOutputStream);
        this.heading.writeTo(dataOutputStream);
        this.desiredDir.writeTo(dataOutputStream);
        this.motion.writeTo(dataOutputStream);
        dataOutputStream.writeBoolean(this.faceMotion);
        dataOutputStream.writeInt(this.speed);
        dataOutputStream.writeInt(this.headingAngle);
        dataOutputStream.writeInt(this.launchSpeed);
        dataOutputStream.writeInt(this.lastHitTick);
        dataOutputStream.writeInt(this.state);
        dataOutputStream.writeInt(this.stateStart);
        dataOutputStream.writeInt(this.moveId);
        dataOutputStream.writeInt(this.moveTick);
        dataOutputStream.writeInt(this.moveStart);
        dataOutputStream.writeBoolean(this.pendingAction);
        this.world.writePlayerRef(this.passReceiver, dataOutputStream);
        this.world.writePlayerRef(this.stealer, dataOutputStream);
        this.runTarget.writeTo(dataOutputStream);
        this.velocityVec.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.flags);
        this.savedPos.writeTo(dataOutputStream);
        this.waypoint.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.jumpApex);
        dataOutputStream.writeInt(this.glideTime);
        dataOutputStream.writeInt(this.takeoffTick);
        dataOutputStream.writeBoolean(this.hanging);
        dataOutputStream.writeBoolean(this.canSteer);
        dataOutputStream.writeBoolean(this.hasDribbled);
        dataOutputStream.writeInt(this.basketDistance);
        this.basketDir.writeTo(dataOutputStream);
        dataOutputStream.writeInt(this.zoneCache);
        dataOutputStream.writeBoolean(this.manualControl);
        dataOutputStream.writeBoolean(this.pendingFumble);
        this.pushVec.writeTo(dataOutputStream);
    }
    
    public final void setHeadingFrom(final Vec3 dir) {
        int angle = 0;
        this.scratchHeading.copyFrom(dir);
        // Near-axis directions, with the other component under 256 (1/256 unit), snap to the
        // quarter angles 0, 102944, 205887 and 308831 instead of calling atan2.
        if (Math.abs(this.scratchHeading.z) < 256) {
            angle = ((this.scratchHeading.x >= 0) ? 0 : 205887);
        }
        else if (Math.abs(this.scratchHeading.x) < 256) {
            angle = ((this.scratchHeading.z >= 0) ? 102944 : 308831);
        }
        else {
            // Scaling both axes by 4 doesn't change the direction being normalised.
            this.scratchHeading.x <<= 2;
            this.scratchHeading.z <<= 2;
            this.scratchHeading.normalize();
            angle = BaseCanvas.fixedAtan2(this.scratchHeading.z, this.scratchHeading.x);
        }
        this.headingAngle = angle;
        // heading = (cos(−a), 0, −sin(−a)) = (cos a, 0, sin a), the unit vector at angle a from +x
        // toward +z. Example: dir (0, 0, −5) gives 308831 and heading (0, 0, −1).
        final int cos = BaseCanvas.fixedCos(-angle);
        final int sin = BaseCanvas.fixedSin(-angle);
        this.heading.x = cos;
        this.heading.y = 0;
        this.heading.z = -sin;
    }
    
    public final void setMove(final int moveId, final int moveStart) {
        this.moveStart = moveStart;
        // moveTick resets only for a real move; −1 leaves it, and update skips events for −1.
        if ((this.moveId = moveId) != -1) {
            this.moveTick = 0;
        }
    }
    
    /**
     * Every entry clears motion, faceMotion and elevation and records stateStart. It then picks
     * the move number, which setMove stores at the end. Case 5 reads basketDir and basketDistance as
     * cached and doesn't refresh them.
     */
    public final void setState(final int state, final int stateStart) {
        int move = -1;
        this.motion.reset();
        this.state = state;
        this.stateStart = stateStart;
        this.faceMotion = false;
        this.elevation = 0;
        switch (this.state) {
            case 0:
            case 10: {
                this.speed = 0;
                // A holder that can steer and has dribbled, outside brain state 5, gets move 14,
                // and any other holder 16. Non-holders in the 0x8000 mode get 13 when the sign of
                // z matches facingForward and 12 otherwise; everyone else gets 1.
                if (this.ballRef.handler == this) {
                    if (this.canSteer && this.hasDribbled && this.brain.state != 5) {
                        move = 14;
                        break;
                    }
                    move = 16;
                    break;
                }
                if ((this.flags & 0x8000) != 0x0) {
                    move = ((this.position.z > 0 == this.facingForward) ? 13 : 12);
                    break;
                }
                move = 1;
                break;
            }
            case 1: {
                this.speed = 0;
                move = 9;
                break;
            }
            case 2: {
                this.faceMotion = true;
                this.elevation = 0;
                if (this.ballRef.handler == this) {
                    this.hasDribbled = true;
                    if ((this.flags & 0x8000) != 0x0) {
                        // Re-enters as state 3 with the same start. The return skips the setMove
                        // at the end, since the inner call already made it.
                        this.setState(3, stateStart);
                        return;
                    }
                    move = 15;
                    break;
                }
                move = 0;
                break;
            }
            case 3: {
                this.faceMotion = false;
                if (this.ballRef.handler == this) {
                    move = 25;
                    break;
                }
                // State 3 needs the ball; without it the racer falls back to 0.
                this.setState(0, stateStart);
                return;
            }
            case 4: {
                move = this.getStrafeMove();
                break;
            }
            case 5: {
                final int facing = Vec3.dot(this.heading, this.basketDir);
                // Launch speed chosen so the arc in updateJump peaks at info.jumpApex. The top of
                // v·t − 240845·t² is v²/963380, and 963378 is that divisor. It must change
                // together with the gravity constant in updateJump, in state 8 and in cases 14/15
                // of update.
                this.launchSpeed = BaseCanvas.fixedSqrt(BaseCanvas.fixedMul(963378, this.info.jumpApex));
                // Facing the goal (dot ≥ 0) gives move 17. Facing away, a racer under 139837 from
                // the goal with height 81 or more gets 24 or 22 at random, a current player beyond
                // 319628 gets 17, and anyone else gets 22.
                if (facing >= 0) {
                    move = 17;
                }
                else if (this.basketDistance < 139837 && this.info.height >= 81) {
                    move = ((this.world.owner.nextRandomBelow(2) == 0) ? 24 : 22);
                }
                else if (this == this.world.currentPlayer && this.basketDistance > 319628) {
                    move = 17;
                }
                else {
                    move = 22;
                }
                // The arc waits for the takeoff animation event, and a racer who dribbled loses
                // steering for the jump.
                this.takeoffTick = 0;
                this.canSteer = !this.hasDribbled;
                this.steerToward(false);
                break;
            }
            case 6: {
                move = 21;
                break;
            }
            case 18:
            case 19:
            case 7: {
                // State 18 is stored as 7 with move 20, 19 keeps its number, and state 7 picks 18
                // or 19 by whether speed is under one.
                if (this.state == 18) {
                    move = 20;
                }
                else if (this.state == 19) {
                    move = 23;
                }
                else if (this.speed < 65536) {
                    move = 18;
                }
                else {
                    move = 19;
                }
                if (this.state != 19) {
                    this.state = 7;
                }
                this.takeoffTick = 0;
                this.hanging = false;
                this.canSteer = false;
                switch (move) {
                    case 18:
                    case 19: {
                        this.jumpApex = 67994;
                        this.glideTime = 72090;
                        break;
                    }
                    case 20: {
                        this.jumpApex = 42597;
                        this.glideTime = 43909;
                        break;
                    }
                    case 23: {
                        this.jumpApex = this.info.jumpApex;
                        this.glideTime = 43909;
                        break;
                    }
                }
                if (move >= 18 && move <= 19) {
                    // Moves 18/19 lerp jumpApex toward 199753 as jump falls. Jump 65536 leaves
                    // 67994, and jump 0 gives 199753.
                    this.jumpApex = 199753 - BaseCanvas.fixedMul(199753 - this.jumpApex, this.info.jump);
                }
                // savedPos fixes the glide start for update's interpolation.
                this.savedPos.copyFrom(this.position);
                // Move 23 aims 3/4·glideTime·speed ahead. The others aim at the goal point on the
                // facing side. Both end pulled back toward savedPos by radius + 14981, three times
                // that for move 20.
                if (move == 23) {
                    this.waypoint.copyFrom(this.velocityVec);
                    this.waypoint.scale(BaseCanvas.fixedMul(this.glideTime * 3 >> 2, this.speed));
                    this.waypoint.add(this.position);
                }
                else {
                    this.waypoint.set(this.facingForward ? 833867 : -833867, 0, 0);
                }
                // Example: radius 32768 gives a pull-back of 47749, about 0.73 units, or 143247
                // for move 20.
                int pullBack = this.info.radius + 14981;
                if (move == 20) {
                    pullBack *= 3;
                }
                this.scratchPullBack.assignDifference(this.savedPos, this.waypoint);
                this.scratchPullBack.normalize();
                this.waypoint.addScaled(this.scratchPullBack, pullBack);
                this.steerToward(false);
                break;
            }
            case 8: {
                int apex = this.info.jumpApex;
                this.takeoffTick = 0;
                if (this.speed > 0) {
                    if (Vec3.dot(this.velocityVec, this.heading) <= 0) {
                        this.speed = 0;
                    }
                    else {
                        // Moving along the heading adds up to a third of jumpApex at top speed.
                        // Moving against it zeroes the speed. The horizontal speed then keeps
                        // 46341/65536.
                        apex += BaseCanvas.fixedMul(BaseCanvas.fixedMul(21845, this.info.jumpApex), BaseCanvas.fixedDiv(this.speed, this.info.topSpeed));
                    }
                }
                // Example: at topSpeed with jumpApex 65536 the apex becomes about 87381 (1.33),
                // and the racer keeps 46341/65536, about 0.71, of its speed.
                this.launchSpeed = BaseCanvas.fixedSqrt(BaseCanvas.fixedMul(963378, apex));
                this.speed = BaseCanvas.fixedMul(46341, this.speed);
                move = 2;
                break;
            }
            case 9: {
                move = 3;
                break;
            }
            case 11: {
                this.speed = 0;
                move = 6;
                break;
            }
            case 12: {
                move = 27;
                break;
            }
            case 13: {
                move = 28;
                break;
            }
            case 14: {
                move = 29;
                this.steerTo(this.courtCenter);
                break;
            }
            case 15: {
                move = 30;
                this.steerTo(this.courtCenter);
                break;
            }
            case 17: {
                move = 7;
                this.elevation = 0;
                break;
            }
            case 20: {
                move = 26;
                this.scratchHalf.y = 0;
                // scratchBias is velocityVec turned a quarter, and half = (v − bias)/2 points
                // between v and −bias. Example: v = (1,0,0) gives bias (0,0,1) and half (0.5, 0,
                // −0.5). velocityVec becomes that shorter diagonal, and runTarget lies 10 units
                // (655360) along it.
                this.scratchBias.x = -this.velocityVec.z;
                this.scratchBias.z = this.velocityVec.x;
                this.scratchBias.y = 0;
                this.scratchHalf.x = this.velocityVec.x - this.scratchBias.x >> 1;
                this.scratchHalf.z = this.velocityVec.z - this.scratchBias.z >> 1;
                this.velocityVec.copyFrom(this.scratchHalf);
                this.runTarget.copyFrom(this.scratchHalf);
                this.runTarget.scale(655360);
                this.runTarget.add(this.position);
                // Rolls above 32768 alert the markers. Rolls below fumbleChance queue a fumble,
                // pushing the ball back by 0.75–1.0 of the new direction. For example, handling 50
                // gives 32768, so every remaining roll fumbles; handling 100 never does.
                final int fumbleChance = BaseCanvas.fixedMul(65536 - BaseCanvas.fixedMul(this.info.handling - 50 << 16, 1337), 32768);
                final int roll;
                if ((roll = this.world.owner.nextRandomBelow(65536)) > 32768) {
                    final Team roster = this.world.getOpponentTeam(this);
                    for (int i = 0; i < 5; ++i) {
                        final Racer other;
                        if ((other = roster.getPlayer(i)).brain.isGuarding(this)) {
                            other.brain.tryJuke(this, stateStart);
                        }
                    }
                }
                else if (roll < fumbleChance) {
                    this.pushVec.copyFrom(this.velocityVec);
                    this.pushVec.scale(-(this.world.owner.nextRandomBelow(16384) + 65536 - 16384));
                    this.pendingFumble = true;
                }
                this.desiredDir.copyFrom(this.velocityVec);
                this.desiredDir.scale(-65536);
                break;
            }
            default:
                break;
        }
        // The move is applied last, with stateStart as its start tick.
        this.setMove(move, stateStart);
    }
    
    /**
     * basketDir becomes the horizontal unit vector from the position to the goal point on the
     * facing side. basketDistance holds that distance, which getBasketDistance returns.
     */
    public final int updateBasketDir() {
        if (this.facingForward) {
            this.basketDir.set(833867, 0, 0);
        }
        else {
            this.basketDir.set(-833867, 0, 0);
        }
        this.basketDir.subtract(this.position);
        this.basketDir.y = 0;
        this.basketDistance = this.basketDir.normalize();
        this.basketDirStale = false;
        return this.basketDistance;
    }
    
    /**
     * Picks the closest teammate by squared distance, with ties keeping the earlier slot, and
     * tells that teammate's brain to mark this racer.
     */
    public final void callNearestTeammate(final int tick) {
        Racer nearest = null;
        int nearestDistSq = 0;
        final Team roster = this.world.getOwnTeam(this);
        for (int i = 0; i < 5; ++i) {
            final Racer other;
            if ((other = roster.getPlayer(i)) != this) {
                this.scratchToMate.assignDifference(this.position, other.position);
                final int distSq = this.scratchToMate.lengthSquared();
                if (nearest == null || distSq < nearestDistSq) {
                    nearestDistSq = distSq;
                    nearest = other;
                }
            }
        }
        nearest.brain.markPlayer(this, null, tick);
    }
    
    public final void makePass(final Ball ball, final int tick, final int dt) {
        final Racer receiver = this.passReceiver;
        // A pass whose passer no longer holds the ball is dropped.
        if (ball.handler != this) {
            this.passReceiver = null;
            return;
        }
        // Read before world.onPass runs.
        final int fromInbound = (this.brain.state == 5) ? 1 : 0;
        this.world.onPass(ball, this, tick);
        // Counts only in brain state 5, with 120000 or less on the clock and period 3 or later.
        if (fromInbound != 0 && this.world.gameClock <= 120000 && this.world.period >= 3) {
            this.world.markClutchPlay();
        }
        this.scratchBallPos.copyFrom(ball.position);
        this.scratchBallPos.y = 0;
        this.scratchReceiverPos.copyFrom(receiver.position);
        this.scratchReceiverPos.y = 0;
        this.passReceiver = null;
        int flightTime;
        // interceptRoots receives the root count and two solutions. When two exist and the first is
        // negative, the later one is used. A failed solve falls back to the receiver's current
        // spot with time 131072.
        if (BaseCanvas.solveIntercept(this.scratchReceiverPos, receiver.motion, this.scratchBallPos, 786432, this.interceptRoots)) {
            // solveIntercept gets the receiver's ground position and motion, the ball's ground
            // position and a speed of 786432 (12 units per unit time).
            final int count = this.interceptRoots[0];
            flightTime = this.interceptRoots[1];
            final int second = this.interceptRoots[2];
            if (count > 1 && flightTime < 0) {
                flightTime = second;
            }
            // The predicted catch point is the receiver's position plus motion × flightTime.
            this.clampedPos.copyFrom(receiver.motion);
            this.clampedPos.scale(flightTime);
            this.clampedPos.add(receiver.position);
            this.clampedPos.y = 0;
        }
        else {
            flightTime = 131072;
            this.clampedPos.copyFrom(receiver.position);
        }
        // keep the target point inside the court bounds
        if (this.clampedPos.x <= -938842 && this.scratchReceiverPos.x > -938842) {
            // When the prediction passes x 938842 while the receiver is inside, the path from
            // receiver to point is cut at 906074, the running clamp, keeping its slope. Example:
            // receiver at x 13, point at x 15 with z offset 2 give ratio ≈ 0.41 and a new point at
            // x 13.83, z offset ≈ 0.83. The z bounds below work the same way with 499384 and
            // 466616.
            final int edgeX = -906074;
            this.scratchBounce.assignDifference(this.clampedPos, this.scratchReceiverPos);
            final int ratio = BaseCanvas.fixedDiv(edgeX - this.scratchReceiverPos.x, this.scratchBounce.x);
            this.scratchBounce.z = BaseCanvas.fixedMul(ratio, this.scratchBounce.z);
            this.scratchBounce.x = edgeX - this.scratchReceiverPos.x;
            this.clampedPos.assignSum(this.scratchBounce, this.scratchReceiverPos);
        }
        else if (this.clampedPos.x >= 938842 && this.scratchReceiverPos.x < 938842) {
            final int edgeX = 906074;
            this.scratchBounce.assignDifference(this.clampedPos, this.scratchReceiverPos);
            final int ratio = BaseCanvas.fixedDiv(edgeX - this.scratchReceiverPos.x, this.scratchBounce.x);
            this.scratchBounce.z = BaseCanvas.fixedMul(ratio, this.scratchBounce.z);
            this.scratchBounce.x = edgeX - this.scratchReceiverPos.x;
            this.clampedPos.assignSum(this.scratchBounce, this.scratchReceiverPos);
        }
        if (this.clampedPos.z <= -499384 && this.scratchReceiverPos.z > -499384) {
            final int edgeZ = -466616;
            this.scratchBounce.assignDifference(this.clampedPos, this.scratchReceiverPos);
            final int ratio = BaseCanvas.fixedDiv(edgeZ - this.scratchReceiverPos.z, this.scratchBounce.z);
            this.scratchBounce.x = BaseCanvas.fixedMul(ratio, this.scratchBounce.x);
            this.scratchBounce.z = edgeZ - this.scratchReceiverPos.z;
            this.clampedPos.assignSum(this.scratchBounce, this.scratchReceiverPos);
        }
        else if (this.clampedPos.z >= 499384 && this.scratchReceiverPos.z < 499384) {
            final int edgeZ = 466616;
            this.scratchBounce.assignDifference(this.clampedPos, this.scratchReceiverPos);
            final int ratio = BaseCanvas.fixedDiv(edgeZ - this.scratchReceiverPos.z, this.scratchBounce.z);
            this.scratchBounce.x = BaseCanvas.fixedMul(ratio, this.scratchBounce.x);
            this.scratchBounce.z = edgeZ - this.scratchReceiverPos.z;
            this.clampedPos.assignSum(this.scratchBounce, this.scratchReceiverPos);
        }
        // The receiver runs to the unperturbed point; the error below only moves the ball's
        // target.
        receiver.brain.moveToward(this.clampedPos, tick);
        // Passers under 75 miss with chance 1 − passing/75, e.g. passing 60 gives 52428 (0.8) and
        // a 20% miss. The miss offset is up to half a unit on x, and z gets the same or the
        // mirrored offset depending on the tick's parity.
        if (this.info.passing < 75 && this.world.owner.nextRandomBelow(65536) > BaseCanvas.fixedDiv(this.info.passing, 75)) {
            final int error = this.world.owner.nextRandomBelow(65536) - 32768;
            this.clampedPos.x += error;
            this.clampedPos.z += ((tick & 0x1) != 0x0) ? (-error) : error;
        }
        ball.passBall(receiver, this.clampedPos, flightTime, tick, dt);
    }
    
    public final int getStrafeMove() {
        // The 0x8000 mode gives 11. Otherwise a dot of 46341 (about 0.71) or more gives 8, a dot
        // of −0.71 or less gives 4, and sideways travel gives 4 or 5 by which side of the heading
        // velocityVec points to.
        final int alignment = Vec3.dot(this.heading, this.velocityVec);
        if ((this.flags & 0x8000) != 0x0) {
            return 11;
        }
        if (alignment >= 46341) {
            return 8;
        }
        if (alignment <= -46341) {
            return 4;
        }
        this.perpDir.set(this.heading.z, 0, -this.heading.x);
        if (Vec3.dot(this.perpDir, this.velocityVec) < 0) {
            return 4;
        }
        return 5;
    }
    
    /**
     * Default action 5. When standing close to the goal point, a strong enough jump and positive
     * dunking skill give 7. Standing farther away always gives 5. When moving not away from the
     * goal (the player may be up to 46341 off), the closeness value picks 7, then 18, then 19 above
     * speed one.
     */
    public final int pickAction(final int tick) {
        int action = 5;
        final int distSq = this.computeTargetOffset(true, this.scratchToBasket);
        // Same skill scaling as getRangeChance. Dunking 50 gives 0, so a standing dunk needs
        // dunking above 50.
        final int dunkSkill = BaseCanvas.fixedMul(this.info.dunking - 50 << 16, 1337);
        // Standing within about 1.22 units (97429 squared), the dunk needs jumpApex + 2.5·jump +
        // 0.2·skill + a random part under 7990 to reach 215733 (about 3.29).
        if (this.speed == 0 && distSq <= 97429) {
            if (this.info.jumpApex + BaseCanvas.fixedMul(this.info.jump, 163840) + BaseCanvas.fixedMul(dunkSkill, 13107) + this.world.owner.nextRandomBelow(7990) >= 215733 && dunkSkill > 0) {
                action = 7;
            }
        }
        else {
            if (this.speed == 0) {
                return 5;
            }
            // getBasketDistance also refreshes basketDir, which the dot product and the lane
            // vector below read.
            final int distance = this.getBasketDistance();
            // dunkRange is about 3.3 units, cut to 0.75 or 0.9 of that for racers not on the
            // current player's side at difficulty 0 or 1.
            int dunkRange = 216268;
            if (this.side != this.world.currentPlayer.side) {
                switch (this.world.difficulty) {
                    case 0: {
                        dunkRange = BaseCanvas.fixedMul(dunkRange, 49152);
                        break;
                    }
                    case 1: {
                        dunkRange = BaseCanvas.fixedMul(dunkRange, 58982);
                        break;
                    }
                }
            }
            if (Vec3.dot(this.basketDir, this.velocityVec) > ((this == this.world.currentPlayer) ? -46341 : 0)) {
                final int closeness = Math.max(0, BaseCanvas.fixedDiv(dunkRange - distance, dunkRange));
                // For example, dunking 90 gives skill 53480, so 7 needs a distance of at most
                // about 0.816·dunkRange.
                if (65536 - closeness <= dunkSkill) {
                    action = 7;
                }
                else if (closeness > 0) {
                    action = 18;
                }
                else if (this.speed > 65536) {
                    return 19;
                }
                if (action == 7) {
                    final Team roster = this.world.getOpponentTeam(this);
                    int blockers = 0;
                    this.scratchLateral.x = -this.basketDir.z;
                    this.scratchLateral.z = this.basketDir.x;
                    this.scratchLateral.y = 0;
                    // count defenders standing in the lane towards the basket
                    for (int i = 0; i < 5; ++i) {
                        final Racer other;
                        final int along;
                        // A defender counts when its projection onto basketDir lies from 0 up to
                        // the distance to the goal and its sideways offset is within the two
                        // reaches. Three or more give 19; two, or one with dunking under 90, or
                        // |x| past the goal point give 18.
                        if ((along = BaseCanvas.distanceAlong((other = roster.getPlayer(i)).position, this.position, this.basketDir, this.scratchHit)) >= 0 && along < distance) {
                            this.scratchOtherOff.assignDifference(other.position, this.position);
                            if (Math.abs(Vec3.dot(this.scratchLateral, this.scratchOtherOff)) <= this.getReach() + other.getReach()) {
                                ++blockers;
                            }
                        }
                    }
                    if (blockers > 2) {
                        action = 19;
                    }
                    else if (blockers > 1 || (blockers > 0 && this.info.dunking < 90) || Math.abs(this.position.x) > 833867) {
                        action = 18;
                    }
                }
            }
        }
        return action;
    }
    
    /**
     * Turns the heading toward desiredDir by rate = min(1, 4·dt), so dt of a quarter or more snaps
     * fully. A nearly parallel target ahead just takes the heading and leaves it unchanged.
     */
    public final void updateSteer(final int tick, final int dt) {
        // In faceMotion states, entered through state 2, a moving racer faces its velocity.
        if (this.faceMotion && this.speed > 0 && this.velocityVec.lengthSquared() > 0) {
            this.desiredDir.copyFrom(this.velocityVec);
        }
        this.desiredDir.normalize();
        final int alignment = Vec3.dot(this.heading, this.desiredDir);
        // A cross product under 256 with a positive dot means the racer already faces the target,
        // so desiredDir is replaced by the heading and nothing turns.
        if (Math.abs(BaseCanvas.fixedMul(-this.heading.z, this.desiredDir.x) + BaseCanvas.fixedMul(this.heading.x, this.desiredDir.z)) < 256 && alignment > 0) {
            this.desiredDir.copyFrom(this.heading);
            return;
        }
        this.scratchStep.set(0, 0, 0);
        // rate is dt·4, capped at one.
        final int rate = Math.min(65536, dt << 2);
        int targetAngle;
        if (Math.abs(this.desiredDir.z) < 256) {
            targetAngle = ((this.desiredDir.x >= 0) ? 0 : 205887);
        }
        else if (Math.abs(this.desiredDir.x) < 256) {
            targetAngle = ((this.desiredDir.z >= 0) ? 102944 : 308831);
        }
        else {
            targetAngle = BaseCanvas.fixedAtan2(this.desiredDir.z, this.desiredDir.x);
        }
        int turn;
        // turn takes the short way round. Example: headingAngle 0 and target 308831 give turn
        // 308831, wrapped to −102944; with rate one, headingAngle becomes −102944 and wraps to
        // 308831.
        if ((turn = targetAngle - this.headingAngle) > 205887) {
            turn -= 411775;
        }
        else if (turn < -205887) {
            turn += 411775;
        }
        this.headingAngle += BaseCanvas.fixedMul(turn, rate);
        if (this.headingAngle > 411775) {
            this.headingAngle -= 411775;
        }
        else if (this.headingAngle < 0) {
            this.headingAngle += 411775;
        }
        final int angle = this.headingAngle;
        final int cos = BaseCanvas.fixedCos(-angle);
        final int sin = BaseCanvas.fixedSin(-angle);
        this.heading.x = cos;
        this.heading.y = 0;
        this.heading.z = -sin;
    }
    
    /**
     * Same reset as enterWorld, but keeps world, ballRef, info and moveStart.
     */
    public final void resetToDefaults() {
        this.state = -1;
        this.speed = 0;
        this.launchSpeed = 0;
        this.lastHitTick = -250;
        this.flags = 0;
        this.pendingAction = false;
        this.passReceiver = null;
        this.passTarget = null;
        this.stealer = null;
        this.headingAngle = 0;
        this.heading.set(65536, 0, 0);
        this.desiredDir.copyFrom(this.heading);
        this.canSteer = true;
        this.hasDribbled = false;
        this.basketDistance = 0;
        this.basketDir.set(0, 0, 0);
        this.basketDirStale = true;
        this.zoneStale = true;
        this.manualControl = false;
        this.pendingFumble = false;
        this.pushVec.set(0, 0, 0);
        this.moveId = -1;
    }
    
    public final boolean isInControl() {
        // These are the same states from which bit 0x1 can start an action.
        return this.state == 0 || this.state == 2 || this.state == 3;
    }
    
    public final void requestAction() {
        // Only arms the action in the jump states; act performs it on its next call.
        if (this.state == 5 || this.state == 19) {
            this.pendingAction = true;
        }
    }
}
