/*
 * Runs one player's computer-controlled behaviour each tick. thinkPlayer first lets
 * bendAroundBlocker refresh targetPos, then dispatches on state to thinkOffence, thinkDefence, the
 * user routines for a manually controlled player, or inline handling for states 2 to 5. Offence
 * moves through integer modes and defence through sub-states. setState, applyMode and
 * applySubState record the entry tick and set player flags, and the think methods change phase by
 * calling them again. Movement aims at moveTarget, possibly bent into targetPos, through
 * steerToward, where a result of 0 or -1 means arrival. Periodic choices wait decisionDelay ticks
 * from lastDecisionTick, and save and load stream the same fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Player AI behaviour composed of state, mode and sub-state
public final class PlayerAi
{
  private static final int[] kNeedCosTable = new int[] {0, 45945, -45945, 65536, -65536, 45945, -45945};
  private static final int[] kNeedSinTable = new int[] {0, -19195, -19195, -65536, -65536, -111877, -111877};

  /**
   * Point steered to in states 2 and 3 while the 0x20 moving flag, raised by steerToward and
   * cleared by stopMoving, is clear.
   */
  public static final Vec3 kFieldCentre = new Vec3(256, 0, 256);

  static
  {
    new Vec3();
    new Vec3();
    new Vec3();
  }

  public Pitch pitch;
  public Racer player;

  /**
   * Selects the think routine: 0 runs thinkOffence, 1 runs thinkDefence, and 2 to 5 are handled
   * inside thinkPlayer. setState changes it together with flags and mode or sub-state; assigning
   * it directly skips those steps.
   */
  public int state;
  public int stateTick;
  /**
   * Offence phase read by thinkOffence. Only the ball handler holds 8 and above, because
   * thinkOffence forces mode 8 on gaining the ball and mode 0 on losing it.
   */
  public int mode;
  /**
   * Defence phase read by thinkDefence. It is never left at 0, because applySubState stores 1
   * instead.
   */
  public int subState;
  /**
   * Shared by applyMode and applySubState, so modeTime in either think routine counts ticks since
   * whichever of the two changed last.
   */
  public int modeTick;

  /**
   * Opponent this player guards. isGuarding counts it only while helpTarget is null.
   */
  public Racer guard;
  /**
   * Ball handler this player was sent to help on by a teammate's assignGuard. thinkDefence drops
   * it once that racer no longer holds the ball.
   */
  public Racer helpTarget;
  /**
   * Opponent found guarding the racer passed to markPlayer. Mode 4 turns the player toward it.
   */
  public Racer defender;

  /**
   * Point actually steered to: a copy of moveTarget, or a point bent around a nearby player by
   * bendAroundBlocker.
   */
  public Vec3 targetPos;
  /**
   * Wanted destination in the ground plane. setTargetPoint writes only its x and z.
   */
  public Vec3 moveTarget;

  public int rating;
  /**
   * Zone indices handed to zoneMap.getZonePos by mode 8 entry, setZoneIndex and holdPosition. The
   * x of the result is mirrored when the player is not facing forward.
   */
  public int zoneDist;
  public int zoneX;
  /**
   * Minimum ticks between decisions, counted from lastDecisionTick. Mode 8 entry sets it from
   * shooting and difficulty, and sub-state 1 entry sets it from dribble.
   */
  public int decisionDelay;

  public int lastDecisionTick;
  public int passTick;
  /**
   * Set on entry to mode 9. It holds a tick count into the run, or -1, which sends ranks above 2
   * to look for a pass instead of waiting.
   */
  public int runDelay;

  // Scratch vectors
  private Vec3 scratchD = new Vec3();
  private Vec3 scratchE = new Vec3();
  private Vec3 scratchF = new Vec3();
  private Vec3 scratchG = new Vec3();
  private Vec3 scratchH = new Vec3();
  private Vec3 scratchI = new Vec3();
  private Vec3 scratchJ = new Vec3();
  private Vec3 scratchK = new Vec3();
  private Vec3 scratchL = new Vec3();
  private Vec3 scratchM = new Vec3();
  private Vec3 scratchN = new Vec3();
  private Vec3 scratchO = new Vec3();
  private Vec3 scratchP = new Vec3();
  private Vec3 scratchQ = new Vec3();
  private Vec3 scratchR = new Vec3();
  private Vec3 scratchS = new Vec3();
  private Vec3 scratchT = new Vec3();
  private Vec3 scratchU = new Vec3();
  private Vec3 scratchV = new Vec3();
  private Vec3 scratchW = new Vec3();
  private Vec3 scratchX = new Vec3();

  // Scratch vectors of single methods
  private Vec3 basketOffset;
  private Vec3 targetShift;
  private Vec3 shotTarget;
  private Vec3 toZoneCentre;
  private Vec3 zoneCentre;
  private Vec3 fromGuarded;
  private Vec3 guardedBasketOffset;
  private Vec3 fromTarget;
  private Vec3 toGuarded;
  private Vec3 toTarget;
  private Vec3 pathDir;
  private Vec3 pathPoint;

  /**
   * Every vector is allocated once here. Afterwards the methods only overwrite these objects, so
   * targetPos and moveTarget stay the same instances for the object's lifetime.
   */
  public PlayerAi()
  {
    new Vec3();
    new Vec3();
    new Vec3();
    new Vec3();
    new Vec3();
    new Vec3();
    new Vec3();
    new Vec3();
    new Vec3();
    this.basketOffset = new Vec3();
    this.targetShift = new Vec3();
    this.shotTarget = new Vec3();
    this.toZoneCentre = new Vec3();
    this.zoneCentre = new Vec3();
    this.fromGuarded = new Vec3();
    this.guardedBasketOffset = new Vec3();
    this.fromTarget = new Vec3();
    this.toGuarded = new Vec3();
    this.toTarget = new Vec3();
    this.pathDir = new Vec3();
    this.pathPoint = new Vec3();
    this.moveTarget = new Vec3();
    this.targetPos = new Vec3();

    this.state = 0;
    this.mode = 0;
    // Sub-state 1 is the resting defence phase, the same value applySubState stores when asked for
    // 0.
    this.subState = 1;
  }

  /**
   * Must run before the think, state and save or load methods, which all dereference pitch and
   * player.
   */
  public final void attach(Pitch game, Racer player)
  {
    this.pitch = game;
    this.player = player;
  }

  public final void setTargetPoint(int xPos, int zPos)
  {
    // Only x and z change, so any y already in moveTarget is kept. Copying into targetPos drops an
    // earlier bend until bendAroundBlocker runs at the start of the next thinkPlayer.
    this.moveTarget.x = xPos;
    this.moveTarget.z = zPos;
    this.targetPos.copyFrom(this.moveTarget);
  }

  // Ball grabbed; attacker reacts
  public final boolean onBallHeld(Ball ball, int tick, int elapsed)
  {
    // In state 5 the pitch recomputes this player's target and false is returned. Every other
    // state returns true with no change, and tick and elapsed are not read.
    if (this.state == 5)
    {
      this.pitch.computeTargetPosition(this.player, this.moveTarget);
      this.targetPos.copyFrom(this.moveTarget);
      return false;
    }
    return true;
  }

  public final void thinkPlayer(Racer actor, int tick, int elapsed)
  {
    // Runs before any branch, so every steerToward this tick aims at a targetPos that is either
    // bent for a blocker or reset to moveTarget.
    this.bendAroundBlocker(tick);

    // A manually controlled player gets only the user routines in states 0 and 1 and nothing in
    // other states. The moveTarget-based steering below is never run for it.
    if (actor == this.player && this.player.manualControl)
    {
      switch (this.state)
      {
        case 0:
          this.thinkUserOffence(tick, elapsed);
          return;
        case 1:
          this.thinkUserDefence(tick, elapsed);
          return;
        default:
          return;
      }
    }

    if (this.state == 0)
    {
      this.thinkOffence(actor, tick, elapsed);
      return;
    }

    if (this.state == 1)
    {
      this.thinkDefence(actor, tick, elapsed);
      return;
    }

    Ball ball = this.player.ballRef;

    switch (this.state)
    {
      case 2:
      case 3:
        if ((this.player.flags & 0x20) == 0)
        {
          this.player.steerTo(kFieldCentre);
        }
        break;
      case 4:
        // facingForward is compared with the boolean (ball x > 0), not with the x value.
        if (this.player.slot > 0 || this.player.facingForward == (ball.position.x > 0))
        {
          this.thinkOffence(actor, tick, elapsed);
        }
        break;
      // While no free throw is pending, a loose ball is chased; otherwise the player walks to
      // targetPos and acts on arrival. With a free throw pending, flags 0xDFFD are only cleared.
      case 5:
        if (!this.pitch.isFreeThrowPending())
        {
          if (ball.handler == null)
          {
            this.chaseBall(ball, tick);
            return;
          }

          // dist is 0 or -1 on arrival. -1 means steerToward has just cleared the moving flag, and
          // only then is steerToward(false) also called on the player.
          int dist = this.steerToward(this.targetPos, tick);
          if (dist <= 0)
          {
            if (dist < 0)
            {
              this.player.steerToward(false);
            }

            // On the actor's side, event 3 is sent. Otherwise, after more than 1500 ticks since
            // the ball was touched, the nearest teammate gets the ball when canPass allows:
            // passTarget is set before flag 0x0004 is raised, the same pair of steps mode 14 uses.
            if (this.player.side == actor.side)
            {
              this.pitch.sendEvent(3);
              return;
            }

            if (ball.timeSinceTouch(tick) > 1500)
            {
              Racer target = this.player.world.findNearestTeammate(this.player);
              if (this.pitch.canPass())
              {
                this.player.passTarget = target;
                this.player.applyFlags(0x0004, tick, true);
                return;
              }
            }
            break;
          }
        }
        else
        {
          this.player.applyFlags(0xDFFD, tick, false);
        }
        break;
    }
  }

  public final void setState(int newState, int tick)
  {
    // 0x9041 covers flags 0x8000, 0x1000, 0x0040 and 0x0001, which the modes and markOpponent
    // raise. They are dropped before every state change.
    this.player.applyFlags(0x9041, tick, false);
    this.state = newState;
    this.stateTick = tick;

    // States 0, 4 and 5 restart offence at mode 0, and state 1 restarts defence at sub-state 1.
    // States 2, 4 and 8 also stop movement.
    switch (this.state)
    {
      case 0:
        this.applyMode(0, tick);
        break;
      case 1:
        this.applySubState(0, tick);
        break;
      case 4:
        this.stopMoving(tick);
        this.applyMode(0, tick);
        break;
      case 8:
        this.stopMoving(tick);
        break;
      case 5:
        this.applyMode(0, tick);
        return;
      case 2:
        this.stopMoving(tick);
        break;
      default:
        break;
    }
  }

  public final void applyMode(int newMode, int tick)
  {
    // Entry into mode 8 can recurse straight into mode 9 or 10, so on return mode may differ from
    // newMode.
    this.mode = newMode;
    this.modeTick = tick;

    switch (newMode)
    {
      case 1:
        this.stopMoving(tick);
        break;
      case 4:
        // 0xDFFD clears every low flag except 0x2000 and 0x0002, and then 0x0040 is raised.
        // thinkOffence clears 0x0040 again when mode 4 ends after 2000 ticks.
        this.player.applyFlags(0xDFFD, tick, false);
        this.player.applyFlags(64, tick, true);
        break;
      case 9:
        {
          // The run target sits at x = 753960 on the side the player faces, with z = 0.
          int runX = 753960;
          Team team = this.pitch.getOwnTeam(this.player);
          if (!this.player.facingForward)
          {
            runX = -runX;
          }
          this.setTargetPoint(runX, 0);
          if (team.mode != 1 && this.pitch.owner.nextRandomBelow(65536) < 49152)
          {
            // Roughly 75% of the time (49152/65536), and never when mode is 1, runDelay
            // becomes a delay from 1000 to 2000 in steps of 100. Otherwise -1 marks "no delay".
            this.runDelay = 1000 + this.pitch.owner.nextRandomBelow(11) * 100;
          }
          else
          {
            this.runDelay = -1;
          }
          break;
        }
      case 8:
        {
          this.player.computeTargetOffset(true, this.scratchD);

          this.decisionDelay = 0x00C8;
          // Shooting 99 adds 0, so the delay is 200. Shooting 50 gives 400 and 1 gives 600.
          this.decisionDelay += 200 * (99 - this.player.info.shooting) / 49;

          // The difficulty scaling below applies only to racers not on pitch.currentPlayer's side.
          // Example: shooting 50 gives 400, which becomes 800 at difficulty 0 or 600 at difficulty
          // 1.
          if (this.player.side != this.pitch.currentPlayer.side)
          {
            switch (this.pitch.difficulty)
            {
              case 0:
                // Difficulty 0 doubles the delay; 1 multiplies it by 1.5 (0x18000). Other
                // difficulties leave it unchanged.
                this.decisionDelay <<= 1;
                break;
              case 1:
                // The delay is shifted into 16.16 before fixedMul and shifted back after: 400 <<
                // 16 times 1.5 gives 600.
                this.decisionDelay = BaseCanvas.fixedMul(this.decisionDelay << 16, 0x18000) >> 16;
                break;
            }
          }

          // This is the time left on the sooner of the game and shot clocks, passed on as timeLeft
          // to the decision helpers below.
          int timeLeft = Math.min(this.pitch.gameClock, this.pitch.shotClock);
          if (this.pitch.isIntentionalFoulSituation(this.player))
          {
            // 32768 is 0.5, so in an intentional-foul situation the delay is halved.
            this.decisionDelay = BaseCanvas.fixedMul(this.decisionDelay, 32768);
          }

          // Restamping here makes thinkOffence wait a full decisionDelay before its first periodic
          // decision in mode 8.
          this.lastDecisionTick = tick;

          Team team = this.pitch.getOwnTeam(this.player);
          // In team mode 1 the team's lowest getBasketDistance player takes the run. Ties keep the lower
          // index.
          if (team.mode == 1 && this.player != this.pitch.currentPlayer)
          {
            Racer lowest = null;
            for (int i = 0; i < 5; i++)
            {
              Racer candidate = team.getPlayer(i);
              if (lowest == null || candidate.getBasketDistance() < lowest.getBasketDistance())
              {
                lowest = candidate;
              }
            }
            if (lowest == this.player)
            {
              this.applyMode(9, tick);
              return;
            }
          }
          // Driving is tested before shooting. A racer that does neither heads to its zone
          // position, mirrored in x when it is not facing forward.
          if (this.shouldDrive(timeLeft))
          {
            this.applyMode(9, tick);
            return;
          }

          if (this.shouldShoot(timeLeft))
          {
            this.applyMode(10, tick);
            return;
          }

          this.pitch.zoneMap.getZonePos(this.zoneX, this.zoneDist, this.scratchE);

          if (!this.player.facingForward)
          {
            this.setTargetPoint(-this.scratchE.x, this.scratchE.z);
            return;
          }

          this.setTargetPoint(this.scratchE.x, this.scratchE.z);
          return;
        }
      case 10:
        // passTick is launchSpeed scaled by 8916 and then by 1000 (0x3E80000), returned as an
        // integer.
        this.passTick = BaseCanvas.fixedMul(BaseCanvas.fixedMul(this.player.launchSpeed, 8916), 0x3E80000) >> 16;
        // Clears the same flags as mode 4 and then raises 0x0001. thinkOffence keeps mode 10 only
        // while this player holds the ball and its state is 5.
        this.player.applyFlags(0xDFFD, tick, false);
        this.player.applyFlags(0x0001, tick, true);
        break;
      case 13:
        // Raises 0x8000 and targets the same run point as mode 9, but rolls no runDelay.
        // thinkOffence calls startShot after 3000 ticks or on arrival.
        this.player.applyFlags(0x8000, tick, true);
        {
          int runX = 753960;
          if (!this.player.facingForward)
          {
            runX = -runX;
          }
          this.setTargetPoint(runX, 0);
        }
        break;
      case 12:
        // Clears the moving flag. thinkOffence moves on to mode 10 once speed reaches 0.
        this.player.applyFlags(0x0020, tick, false);
        break;
      case 14:
        // Callers set player.passTarget before entering mode 14. The mode then holds until the
        // player's state returns to 0.
        this.player.applyFlags(0x0004, tick, true);
        break;
      case 0:
      default:
        break;
    }
  }

  public final void applySubState(int newSubState, int tick)
  {
    // modeTick is shared with applyMode, so a sub-state change also restarts offence mode timing.
    this.subState = newSubState;
    this.modeTick = tick;

    if (newSubState == 0)
    {
      this.subState = 1;
      newSubState = 1;
    }

    switch (newSubState)
    {
      case 1:
        {
          this.lastDecisionTick = tick;
          // Uses this racer's own dribble: 99 gives 500 ticks, 50 gives 1000 and 1 gives 1500.
          this.decisionDelay = 500 + 500 * (99 - this.player.info.dribble) / 49;
          return;
        }
      case 2:
        // Sub-states 2 and 3 raise 0x0008 and 0x0010. thinkDefence leaves 2 when the player's
        // state is back in 0 to 4, and leaves 3 when the state is no longer 9.
        this.player.applyFlags(0x0008, tick, true);
        break;
      case 3:
        this.player.applyFlags(0x0010, tick, true);
        break;
      // Sub-state 6 stops moving for the juke pause. Sub-state 4 clears 0x1000, so steerToward
      // passes true as the second setMoveTarget argument while chasing.
      case 6:
        this.stopMoving(tick);
        break;
      case 4:
        this.player.applyFlags(0x1000, tick, false);
        break;
    }
  }

  public final boolean isGuarding(Racer other)
  {
    // Only a defending racer guards anyone. A set helpTarget overrides guard, so a player helping
    // on someone no longer counts as guarding its own man.
    if (this.state != 1)
    {
      return false;
    }

    if (this.helpTarget == other)
    {
      return true;
    }

    if (this.guard == other && this.helpTarget == null)
    {
      return true;
    }

    return false;
  }

  public final void setZoneIndex(int newZoneX, int newZoneDist, int tick)
  {
    // Zones change only in states 0 and 4; any other state ignores the call without a message.
    if (this.state == 0 || this.state == 4)
    {
      ZoneMap zones = this.pitch.zoneMap;
      int zoneCount = zones.getZoneCount(newZoneX);
      // The distance index must be below getZoneCount(x). On failure only a message is printed and
      // the old zone is kept.
      if (zoneCount > newZoneDist)
      {
        int oldZoneDist = this.zoneDist;
        this.zoneDist = newZoneDist;
        this.zoneX = newZoneX;

        // Outside modes 0 and 8 the new zone is stored, but the running mode keeps its current
        // target.
        if (this.mode != 0 && this.mode != 8)
        {
          return;
        }

        // A change in the distance index drops the post flag 0x8000.
        if (newZoneDist != oldZoneDist)
        {
          this.player.applyFlags(0x8000, tick, false);
        }

        zones.getZonePos(newZoneX, newZoneDist, this.scratchE);

        if (!this.player.facingForward)
        {
          this.setTargetPoint(-this.scratchE.x, this.scratchE.z);
          return;
        }

        this.setTargetPoint(this.scratchE.x, this.scratchE.z);
        return;
      }

      System.out.println("VASSERT_MSG failed ::false | AI.setZoneIndex");
    }
  }

  public final void moveToward(Vec3 point, int tick)
  {
    // Mode 2 walks to the point and, on arrival, switches to mode 1, which faces the ball until
    // someone holds it.
    this.setTargetPoint(point.x, point.z);
    this.applyMode(2, tick);
  }

  public final void markPlayer(Racer target, Vec3 point, int tick)
  {
    // These checks only print, so a null target then throws NullPointerException at target.side.
    if (target == null) { System.out.println("VASSERT failed ::pPlayer != null"); }
    if (target.side != this.player.side) { System.out.println("VASSERT failed ::pPlayer.isHomeTeam() == m_pPlayer.isHomeTeam()"); }

    Team team = this.pitch.getOpponentTeam(this.player);
    this.defender = null;

    // The ball holder keeps its mode and target, and defender stays null.
    if (this.player.ballRef.handler == this.player)
    {
      return;
    }

    // The first opponent in slot order whose brain reports isGuarding(target) becomes defender.
    for (int i = 0; i < 5; i++)
    {
      Racer oppPlayer = team.getPlayer(i);
      if (oppPlayer.brain.isGuarding(target))
      {
        this.defender = oppPlayer;
        break;
      }
    }

    if (point != null)
    {
      this.setTargetPoint(point.x, point.z);
    }
    else
    {
      boolean facingForward = this.player.facingForward;
      this.scratchF.copyFrom(target.getBasketDir());
      // scratchG is the basket direction turned a quarter turn in the ground plane, mapping (x, z)
      // to (-z, x).
      this.scratchG.set(-this.scratchF.z, 0, this.scratchF.x);

      // Without a point, the spot is ahead of the target by 99884 toward its basket, offset
      // sideways by 39954. The side flips with team and the target's z sign.
      int forward = 99884;
      int side = 39954;

      this.scratchF.scale(forward);
      this.scratchG.scale(side);

      boolean onFarSide = target.position.z > 0;
      if (facingForward == onFarSide)
      {
        this.scratchG.x = -this.scratchG.x;
        this.scratchG.z = -this.scratchG.z;
      }

      this.scratchF.add(this.scratchG);

      int targetX = target.position.x + this.scratchF.x;
      int targetZ = target.position.z + this.scratchF.z;

      this.setTargetPoint(targetX, targetZ);
    }

    // Mode 3 walks to the spot and switches to mode 4, which turns toward defender for up to 2000
    // ticks.
    this.applyMode(3, tick);
  }

  public final void chaseTarget(Vec3 point, int tick)
  {
    // Offence uses mode 5 and defence uses sub-state 4. Both chase the loose ball and fall back
    // once someone holds it. Other states ignore the call.
    if (this.state == 0)
    {
      this.applyMode(5, tick);
      this.setTargetPoint(point.x, point.z);
    }
    else if (this.state == 1)
    {
      this.applySubState(4, tick);
      this.setTargetPoint(point.x, point.z);
    }
  }

  public final void tryJuke(Racer opponent, int tick)
  {
    // A juke is checked only against the opponent this defender guards, and only within squared
    // distance 152233.
    if (this.state == 1)
    {
      if (!this.isGuarding(opponent))
      {
        return;
      }

      this.scratchH.assignDifference(this.player.position, opponent.position);
      if (this.scratchH.lengthSquared() <= 152233)
      {
        // chance is about (dribble - 50) * 1337 out of 65536, using this defender's dribble. At 99
        // it is 65513, so the juke almost never lands. At 50 it is 0, and below 50 it is negative,
        // so every roll passes.
        int chance = BaseCanvas.fixedMul((this.player.info.dribble - 50) << 16, 0x0539);
        if (this.pitch.owner.nextRandomBelow(65536) >= chance)
        {
          System.out.println("JUKED!");
          // Sub-state 6 stops the defender, and thinkDefence returns it to sub-state 1 after 500
          // ticks.
          this.applySubState(6, tick);
        }
      }
    }
  }

  public final void load(DataInputStream loader) throws IOException
  {
    int id = loader.readInt();
    int version = loader.readInt();

    // A wrong magic id or version only prints a message, and the remaining fields are still read
    // with this layout. The read order must match save exactly.
    if (id != 0xFF001234)
    {
      System.out.println("VASSERT failed ::iMagicID == kSavedGame_AIMagicID");
    }

    if (version != 2)
    {
      System.out.println("VASSERT failed ::iVersion == kSavedGame_AIVersion");
    }

    this.state = loader.readInt();
    this.stateTick = loader.readInt();
    this.mode = loader.readInt();
    this.subState = loader.readInt();
    this.modeTick = loader.readInt();

    // Racer references go through the pitch, which resolves what writePlayerRef wrote. This needs
    // attach to have set pitch first.
    this.guard = this.pitch.readPlayerRef(loader);
    this.helpTarget = this.pitch.readPlayerRef(loader);
    this.defender = this.pitch.readPlayerRef(loader);

    this.moveTarget.readFrom(loader);
    this.targetPos.readFrom(loader);

    this.rating = loader.readInt();
    this.zoneDist = loader.readInt();
    this.zoneX = loader.readInt();
    this.decisionDelay = loader.readInt();
    this.lastDecisionTick = loader.readInt();
    this.passTick = loader.readInt();
    this.runDelay = loader.readInt();
  }

  public final void save(DataOutputStream saver) throws IOException
  {
    // The layout is magic id, version, five ints of state and timing, three racer references,
    // moveTarget and targetPos, then seven ints. load reads it back in exactly this order.
    saver.writeInt(0xFF001234);
    saver.writeInt(2);

    saver.writeInt(this.state);
    saver.writeInt(this.stateTick);
    saver.writeInt(this.mode);
    saver.writeInt(this.subState);
    saver.writeInt(this.modeTick);

    this.pitch.writePlayerRef(this.guard, saver);
    this.pitch.writePlayerRef(this.helpTarget, saver);
    this.pitch.writePlayerRef(this.defender, saver);

    this.moveTarget.writeTo(saver);
    this.targetPos.writeTo(saver);

    saver.writeInt(this.rating);
    saver.writeInt(this.zoneDist);
    saver.writeInt(this.zoneX);
    saver.writeInt(this.decisionDelay);
    saver.writeInt(this.lastDecisionTick);
    saver.writeInt(this.passTick);
    saver.writeInt(this.runDelay);
  }

  public final void thinkOffence(Racer actor, int tick, int elapsed)
  {
    Ball ball = this.player.ballRef;
    Pitch pitch = this.player.world;
    int modeTime = tick - this.modeTick;

    int timeLeft = Math.min(pitch.gameClock, pitch.shotClock);

    // Mode is first made to match possession. Gaining the ball enters decision mode 8 from any
    // lower mode, and losing it drops any mode from 8 up to 0.
    if (ball.handler == this.player)
    {
      if (this.mode < 8)
      {
        this.applyMode(8, tick);
      }
    }
    else
    {
      if (this.mode >= 8)
      {
        this.applyMode(0, tick);
      }
    }

    switch (this.mode)
    {
      case 2:
        // Only -1, returned on the tick movement stops at the target, moves mode 2 on to mode 1.
        if (this.steerToward(this.targetPos, tick) < 0)
        {
          this.applyMode(1, tick);
          return;
        }
        break;
      case 3:
        if (this.steerToward(this.targetPos, tick) < 0)
        {
          this.applyMode(4, tick);
          return;
        }
        break;
      case 4:
        if (this.defender != null)
        {
          this.player.steerToRacer(this.defender);
        }

        if (modeTime >= 2000)
        {
          this.applyMode(0, tick);
          this.player.applyFlags(64, tick, false);
          return;
        }
        break;
      case 1:
        // Mode 1 keeps facing the loose ball until someone holds it.
        if (ball.handler != null)
        {
          this.applyMode(0, tick);
          return;
        }
        else
        {
          this.player.steerToBall(this.player.ballRef);
          return;
        }
      case 5:
        this.chaseBall(this.player.ballRef, tick);
        // Once anyone holds the ball the chase ends and the current position becomes moveTarget,
        // unless it lies within 0x17C9 squared of the old one.
        if (this.player.ballRef.handler != null)
        {
          this.applyMode(0, tick);
          this.updateMoveTarget(this.player.position);
          return;
        }
        break;
      case 7:
        // Mode 7 ends when facingForward matches (ball x > 0). Until then the player walks to
        // targetPos and stops there.
        if (this.player.facingForward == (this.player.ballRef.position.x > 0))
        {
          this.applyMode(0, tick);
          return;
        }

        if (this.steerToward(this.targetPos, tick) < 0)
        {
          this.stopMoving(tick);
          return;
        }
        break;
      case 8:
        {
          // Standing players are sent back to their zone centre when they are outside its radius.
          if (this.player.state == 0)
          {
            this.holdPosition(tick);
          }

          if (this.steerToward(this.targetPos, tick) < 0)
          {
            this.stopMoving(tick);
          }

          // With 2000 or fewer ticks on the nearer clock the handler shoots at once, before
          // decisionDelay is checked.
          if (timeLeft <= 2000)
          {
            this.startShot(tick, timeLeft);
            return;
          }

          // A decision is made only once per decisionDelay ticks. lastDecisionTick then restarts the
          // wait, even when nothing was chosen.
          if (tick - this.lastDecisionTick >= this.decisionDelay)
          {
            Team team = this.pitch.getOwnTeam(this.player);
            // In team mode 1 a computer handler either takes the run itself, when it is closest to
            // its basket, or passes to that closest teammate.
            if (this.player != actor && team.mode == 1)
            {
              Racer lowest = null;
              for (int i = 0; i < 5; i++)
              {
                Racer candidate = team.getPlayer(i);
                if (lowest == null || candidate.getBasketDistance() < lowest.getBasketDistance())
                {
                  lowest = candidate;
                }
              }
              if (lowest == this.player)
              {
                this.applyMode(9, tick);
                return;
              }
              this.player.passTarget = lowest;
              this.applyMode(14, tick);
              return;
            }

            // shouldAct gates the whole choice. Shooting is tried first, then driving, then the
            // best pass; with no receiver, steerToward(false) is called.
            if (this.shouldAct(timeLeft))
            {
              if (this.shouldShoot(timeLeft))
              {
                this.startShot(tick, timeLeft);
              }
              else if (this.shouldDrive(timeLeft))
              {
                this.applyMode(9, tick);
              }
              else
              {
                Racer receiver = this.findPassTarget(tick);
                if (receiver != null)
                {
                  this.player.passTarget = receiver;
                  this.applyMode(14, tick);
                  return;
                }
                this.player.steerToward(false);
              }
            }
            this.lastDecisionTick = tick;
            return;
          }
          break;
        }
      case 9:
        {
          Team team = this.pitch.getOwnTeam(this.player);
          // positionOf turns the slot into a rank. Rank 0 may zero runDelay below, and ranks above
          // 2 look for a pass when there is no delay.
          int slot = team.positionOf(this.player.slot);
          boolean pastLine;

          // 833867 marks the line past which a run stops and looks for a pass. shouldShoot
          // uses the same value.
          if (this.player.facingForward)
          {
            pastLine = this.player.position.x > 833867;
          }
          else
          {
            pastLine = this.player.position.x < -833867;
          }

          int dist = this.steerToward(this.targetPos, tick);

          // 0x20000 is a squared distance of 2.0. A runner close to its target, and not past the
          // line, moves to the shot decision.
          if (dist <= 0x00020000 && !pastLine)
          {
            this.startShot(tick, timeLeft);
            return;
          }

          if (pastLine)
          {
            Racer receiver = this.findPassTarget(tick);
            if (receiver != null)
            {
              this.player.passTarget = receiver;
              this.applyMode(0x0E, tick);
              return;
            }

            this.applyMode(0, tick);
            return;
          }

          // runDelay -1 means no timed shot. Ranks above 2 try a pass and, failing that, re-enter
          // mode 8 through mode 0, which rerolls decisionDelay and may go straight to mode 9 or
          // 10. Ranks 0 to 2 keep running.
          if (this.runDelay < 0)
          {
            if (slot > 2)
            {
              Racer receiver = this.findPassTarget(tick);
              if (receiver != null)
              {
                this.player.passTarget = receiver;
                this.applyMode(0x0E, tick);
                return;
              }

              this.applyMode(0, tick);
              this.applyMode(8, tick);
              return;
            }
            break;
          }

          // runDelay holds a delay in ticks. Once it has elapsed, slot rank 0 zeroes it instead of
          // shooting.
          if (this.runDelay <= modeTime)
          {
            // Because 0 stays at or under modeTime, rank 0 re-enters this branch every tick and
            // keeps running until it nears the target or crosses the line.
            if (slot == 0)
            {
              this.runDelay = 0;
              return;
            }
            this.startShot(tick, timeLeft);
            return;
          }
          break;
        }
      case 10:
        // Mode 10 holds only while this player has the ball and its state is 5.
        if (this.player.ballRef.handler != this.player || this.player.state != 5)
        {
          this.applyMode(0, tick);
          return;
        }
        break;
      case 11:
        if (this.player.state == 0)
        {
          this.applyMode(0, tick);
          return;
        }
        break;
      case 12:
        // Waits for the player to stop before entering mode 10.
        if (this.player.speed == 0)
        {
          this.applyMode(10, tick);
          return;
        }
        break;
      case 13:
        {
          int dist = this.steerToward(this.targetPos, tick);
          // Ends with startShot after 3000 ticks, or when steerToward reports -1.
          if (modeTime < 3000 && dist >= 0)
          {
            break;
          }
          this.startShot(tick, timeLeft);
          return;
        }
      case 14:
        if (this.player.state == 0)
        {
          this.applyMode(0, tick);
          return;
        }
        break;
        default:
            // While 0x8000 is set, the player keeps facing the ball in post range when the ball's
            // state is -1 or 1, and drops the flag otherwise. Without the flag, the player holds
            // its zone, walks to targetPos, and raises 0x8000 when its state is 0 in post range
            // under the same ball states.
            if ((this.player.flags & 0x8000) != 0)
            {
              if (this.player.isInPostRange() && (this.player.ballRef.state == -1 || this.player.ballRef.state == 1))
              {
                this.player.steerToBall(this.player.ballRef);
              }
              else
              {
                this.player.applyFlags(32768, tick, false);
              }
              return;
            }
            this.holdPosition(tick);

            if (this.steerToward(this.targetPos, tick) < 0)
            {
              this.stopMoving(tick);
            }

            if (this.player.state == 0 && (this.player.ballRef.state == -1 || this.player.ballRef.state == 1) && this.player.isInPostRange())
            {
              this.player.applyFlags(32768, tick, true);
            }
            break;
    }
  }

  public final void thinkDefence(Racer actor, int tick, int elapsed)
  {
    Ball pBall = this.player.ballRef;
    int modeTime = tick - this.modeTick;

    switch (this.subState)
    {
      case 1:
        {
          Racer handler = pBall.handler;
          boolean steerToTarget = true;
          Racer marked = this.helpTarget;

          // A help target is only kept while they hold the ball.
          if (this.player.ballRef.handler != this.helpTarget)
          {
            this.helpTarget = null;
            marked = null;
          }
          else if (marked != null && marked.getBasketDistance() > 139837)
          {
            Racer pPrimary = this.findTeammateOf(marked);
            if (pPrimary == null)
            {
              System.out.println("VASSERT failed ::pPrimary != null");
            }

            if (pPrimary != null)
            {
              this.scratchK.assignDifference(pPrimary.position, marked.position);

              if (this.scratchK.lengthSquared() <= 97429 && Vec3.dot(this.scratchK, marked.getBasketDir()) > 0)
              {
                this.helpTarget = null;
                marked = null;
              }
            }
          }

          // Without a help target the regular guard is marked. If both are null, the else branch
          // below puts the spot at the origin.
          if (marked == null)
          {
            marked = this.guard;
          }

          if (marked != null)
          {
            // If the guarded handler has got past, a teammate is asked to help before the marking
            // flags are set.
            if (this.isBeatenBy(marked, tick))
            {
              this.assignGuard(marked, tick);
            }

            this.markOpponent(marked, tick);

            this.scratchI.copyFrom(marked.position);
            this.scratchI.y = 0;

            // When the marked racer stands on the half opposite its facing, the spot keeps its z
            // but takes a fixed x chosen by this player's slot: above 3, above 1, or the rest.
            if ((marked.facingForward && this.scratchI.x < 0) || (!marked.facingForward && this.scratchI.x > 0))
            {
              if (this.player.slot > 3)
              {
                this.scratchI.x = marked.facingForward ? 559311 : -559311;
              }
              else if (this.player.slot > 1)
              {
                this.scratchI.x = marked.facingForward ? 709126 : -709126;
              }
              else
              {
                this.scratchI.x = marked.facingForward ? 359452 : -359452;
              }
            }
            else
            {
              // The base standoff is 79907 plus half of (65536 - (dribble - 50) * 1337). Dribble
              // 50 gives 79907 + 32768 = 112675, and dribble 99 gives about 79918. The branches
              // below replace it by state, posting or position.
              int standoff = 79907 + BaseCanvas.fixedMul(32768, 65536 - (this.player.info.dribble - 50) * 0x00000539);

              if (marked.brain.state == 5)
              {
                standoff = 159814;
              }
              else if ((this.player.flags & 0x8000) != 0)
              {
                standoff = this.player.getReach() + marked.getReach();
              }
              else if ((marked.facingForward && this.scratchI.x < 0x00030000) || (!marked.facingForward && this.scratchI.x > -0x00030000))
              {
                standoff <<= 1;
              }
              else if (marked.state == 5 || marked.state == 18)
              {
                standoff = this.player.getReach() + marked.getReach() + 0x00001999;
              }

              this.scratchJ.copyFrom(marked.getBasketDir());
              // An off-ball racer that is not posting is covered according to its basket-zone gap
              // to the handler. The handler, or a posting racer, gets the full standoff and may be
              // cut off below.
              if (handler != marked && (marked.flags & 0x8000) == 0)
              {
                int gap = 0;
                if (handler != null)
                {
                  gap = Math.abs(handler.getBasketZone() - marked.getBasketZone());
                }

                // Players in the same or a neighbouring basket zone get the full standoff. Others get
                // half the marked player's distance to the basket.
                if (gap < 2)
                {
                  this.scratchI.addScaled(this.scratchJ, standoff);
                }
                else if (gap >= 2)
                {
                  this.scratchI.addScaled(this.scratchJ, marked.getBasketDistance() >> 1);
                }
              }
              else
              {
                this.scratchI.addScaled(this.scratchJ, standoff);

                this.scratchL.assignDifference(marked.position, this.player.position);

                // When within squared distance 97429, and the target offset is positive and points
                // against the direction to the marked racer, and the heading also opposes it (dot
                // at most -0.707), the spot is rebuilt from scratchN as player position minus
                // (scratchN - marked position).
                if (this.scratchL.lengthSquared() <= 97429 && this.player.computeTargetOffset(false, this.scratchM) > 0 && Vec3.dot(this.scratchM, this.scratchL) <= 0)
                {
                  this.scratchM.normalize();

                  if (Vec3.dot(this.scratchM, this.player.heading) <= -0x0000B505)
                  {
                    int fpDist = BaseCanvas.distanceAlong(marked.position, this.player.position, this.scratchM, this.scratchN);
                    if (fpDist > 0)
                    {
                      System.out.println("VASSERT failed ::fpDist <= 0");
                    }

                    this.scratchN.subtract(marked.position);
                    this.scratchI.assignDifference(this.player.position, this.scratchN);
                    this.scratchI.y = 0;
                  }
                }
              }

              // States 5 and 7 with a set takeoffTick return early, entering sub-state 2 if within
              // reach. In that case neither the target nor the steering is updated that tick.
              if (handler == marked)
              {
                switch (marked.state)
                {
                  case 5:
                    if (marked.takeoffTick > 0)
                    {
                      int thDist = this.player.getReach() + marked.getReach() + 0x00008000;

                      this.scratchL.assignDifference(this.scratchI, this.player.position);

                      // fixedMul(thDist, thDist) squares the reach sum so it compares with
                      // lengthSquared in the same units.
                      if (this.scratchL.lengthSquared() <= BaseCanvas.fixedMul(thDist, thDist))
                      {
                        this.applySubState(2, tick);
                      }
                      return;
                    }
                    break;
                  case 7:
                    // In state 7 the spot is pinned at x = ±833867, z = 0, the same x used as the
                    // run line in mode 9 and shouldShoot.
                    this.scratchI.x = marked.facingForward ? 833867 : -833867;
                    this.scratchI.y = 0;
                    this.scratchI.z = 0;

                    if (marked.takeoffTick > 0)
                    {
                      int thDist = this.player.getReach() + marked.getReach() + 0x00008000;

                      this.scratchL.assignDifference(this.scratchI, this.player.position);

                      if (this.scratchL.lengthSquared() <= BaseCanvas.fixedMul(thDist, thDist))
                      {
                        this.player.applyFlags(0x0020, tick, false);
                        this.applySubState(2, tick);
                      }
                      return;
                    }
                    break;
                  default:
                    // Interception is attempted at most once per decisionDelay ticks.
                    if (tick - this.lastDecisionTick >= this.decisionDelay)
                    {
                      if (this.canIntercept(marked))
                      {
                        // On success steerToTarget is cleared, so entry into sub-state 3 is not
                        // followed by a steer this tick.
                        steerToTarget = false;
                        this.applySubState(3, tick);
                      }

                      this.lastDecisionTick = tick;
                    }
                    break;
                }
              }
            }
          }
          else
          {
            System.out.println("VASSERT_MSG failed ::false | AI.thinkDefence");
            this.scratchI.set(0, 0, 0);
          }

          // The handler's spot is applied every tick. An off-ball spot goes through
          // updateMoveTarget, which ignores shifts under 0x17C9 squared.
          if (marked == handler)
          {
            this.setTargetPoint(this.scratchI.x, this.scratchI.z);
          }
          else
          {
            this.updateMoveTarget(this.scratchI);
          }

          if (steerToTarget)
          {
            this.steerToward(this.targetPos, tick);
          }

          int playerState = this.player.state;
          // Player states 0 and 1 face the ball and state 4 faces the marked racer. Other player
          // states are left alone.
          if (playerState != 0 && playerState != 1)
          {
            if (playerState == 4 && marked != null)
            {
              this.player.steerToRacer(marked);
              return;
            }
            break;
          }

          this.player.steerToBall(this.player.ballRef);
          return;
        }
      case 2:
        if (this.player.state >= 0 && this.player.state <= 4)
        {
          this.applySubState(1, tick);
          return;
        }
        break;
      case 3:
        if (this.player.state != 9)
        {
          this.applySubState(1, tick);
          return;
        }
        break;
      case 4:
        // Sub-state 4 ends when anyone holds the ball, and the current position becomes the
        // target, as in offence mode 5.
        this.chaseBall(this.player.ballRef, tick);

        if (this.player.ballRef.handler != null)
        {
          this.applySubState(0, tick);
          this.updateMoveTarget(this.player.position);
          return;
        }
        break;
      case 6:
        // This is the juke pause: 500 ticks after sub-state 6 is entered, the defender resumes
        // sub-state 1.
        if (modeTime >= 500)
        {
          this.applySubState(0, tick);
          return;
        }
        break;
      case 7:
        {
          // While the ball is loose after a pass, the defender stands 79907 from the receiver on
          // the ball's side and faces the ball. A held ball ends this sub-state.
          if (pBall.handler != null)
          {
            this.applySubState(1, tick);
            return;
          }

          // The receiver is the passTarget of the ball's assistPlayer. A null value prints a
          // message and returns to sub-state 1.
          Racer pTarget = pBall.assistPlayer.passTarget;
          if (pTarget == null)
          {
            System.out.println("VASSERT failed ::false");
            this.applySubState(1, tick);
            return;
          }

          this.scratchO.assignDifference(pBall.position, pTarget.position);
          this.scratchO.y = 0;
          this.scratchO.normalize();
          this.scratchO.scale(79907);
          this.scratchO.add(pTarget.position);

          this.setTargetPoint(this.scratchO.x, this.scratchO.z);

          if (this.steerToward(this.targetPos, tick) < 0)
          {
            this.stopMoving(tick);
          }

          this.player.steerToBall(pBall);
        }
        break;
        default:
            break;
    }
  }

  public final void thinkUserOffence(int tick, int elapsed)
  {
    // Flag upkeep only. A ball handler with state 0 in post range raises 0x8000, and a posting
    // player who leaves post range drops it.
    if (this.player.state == 0 && this.player == this.player.ballRef.handler)
    {
      if (this.player.isInPostRange())
      {
        this.player.applyFlags(32768, tick, true);
      }
    }
    else if ((this.player.flags & 0x8000) != 0)
    {
      if (!this.player.isInPostRange())
      {
        this.player.applyFlags(32768, tick, false);
      }
    }
  }

  public final void thinkUserDefence(int tick, int elapsed)
  {
    Racer handler = this.player.ballRef.handler;
    // With no handler, 0x1000 is dropped and nothing else happens.
    if (handler == null)
    {
      this.player.applyFlags(4096, tick, false);
      return;
    }

    this.scratchP.assignDifference(handler.position, this.player.position);
    // Within squared distance 0x40000, markOpponent decides 0x1000 and 0x8000. Farther away, only
    // 0x1000 is dropped.
    if (this.scratchP.lengthSquared() <= 0x00040000)
    {
      this.markOpponent(handler, tick);
    }
    else
    {
      this.player.applyFlags(4096, tick, false);
    }

    if (this.player.state == 1 || this.player.state == 4)
    {
      this.player.steerToRacer(handler);
    }

    // A guarded player who got past triggers assignGuard, as in thinkDefence.
    if (this.guard != null && this.isBeatenBy(this.guard, tick))
    {
      this.assignGuard(this.guard, tick);
    }
  }

  public final void startShot(int tick, int timeLeft)
  {
    // The user's player never shoots on its own.
    if (this.pitch.currentPlayer == this.player)
    {
      return;
    }

    // With 1500 or fewer ticks on the nearer clock the shot starts directly in mode 10.
    if (timeLeft <= 0x000005DC)
    {
      this.applyMode(10, tick);
      return;
    }

    int dist = this.player.computeTargetOffset(true, this.shotTarget);

    // Beyond 1558871 the player first enters mode 12 and stops, and mode 10 follows once its speed
    // is 0.
    if (dist > 1558871)
    {
      this.applyMode(12, tick);
      return;
    }

    this.applyMode(10, tick);
  }

  public final boolean canIntercept(Racer pTarget)
  {
    // The check only prints, so a null target then throws at pTarget.state.
    if (pTarget == null) { System.out.println("VASSERT failed ::pTarget != null"); }

    int targetState = pTarget.state;
    if (targetState != 0 && targetState != 2)
    {
      return false;
    }

    Ball ball = this.player.ballRef;

    if (ball.handler != pTarget) {
        System.out.println("VASSERT failed ::pBall.getHandler() == pTarget");
    }

    // '+' binds before '>>', so this is the average of defence and dribble: 80 and 60 give 70.
    int chance = this.player.info.defence + this.player.info.dribble >> 1;

    // 2D work in the ground plane: yCoord holds the world z
    this.scratchW.x = this.player.position.x;
    this.scratchW.y = this.player.position.z;

    this.scratchU.x = pTarget.position.x;
    this.scratchU.y = pTarget.position.z;

    int searchRange = 97429;
    this.scratchS.assignDifference(this.scratchU, this.scratchW);

    // The opponent must be within the squared range 97429, the same close-guard radius used in
    // isBeatenBy and thinkDefence.
    if (this.scratchS.lengthSquared() > searchRange)
    {
      return false;
    }

    this.scratchV.x = this.player.heading.x;
    this.scratchV.y = this.player.heading.z;

    // ahead is the target's component along this player's heading. At 0 or below, the target is
    // not in front.
    int ahead = Vec3.dot2D(this.scratchV, this.scratchS);
    if (ahead <= 0)
    {
      return false;
    }

    // The two perpendiculars of the heading test each side. The sideways part must not exceed
    // ahead, so the target lies within 45 degrees of the heading.
    this.scratchX.x = this.scratchV.y;
    this.scratchX.y = -this.scratchV.x;

    if (Vec3.dot2D(this.scratchX, this.scratchS) > ahead)
    {
      return false;
    }

    this.scratchX.x = -this.scratchV.y;
    this.scratchX.y = this.scratchV.x;

    if (Vec3.dot2D(this.scratchX, this.scratchS) > ahead)
    {
      return false;
    }

    // Negated, scratchS points from the target to this player. A negative dot with the target's
    // heading means the target faces away, which costs 50.
    this.scratchS.x = -this.scratchS.x;
    this.scratchS.y = -this.scratchS.y;

    this.scratchT.x = pTarget.heading.x;
    this.scratchT.y = pTarget.heading.z;

    if (Vec3.dot2D(this.scratchS, this.scratchT) < 0)
    {
      chance -= 0x32;
    }

    if (!pTarget.canSteer)
    {
      chance -= 0x0A;
    }

    if (this.player.motion.lengthSquared() > 0)
    {
      chance -= 0x0A;
    }

    // After the penalties the value is quartered: 70 with no penalty becomes 17, and the roll must
    // be at most 17. A negative value never intercepts, but 0 still passes on a roll of 0.
    chance >>= 2;

    if (chance < 0)
    {
      return false;
    }

    return this.player.world.owner.nextRandomBelow(0x64) <= chance;
  }

  public final boolean isBlocked(Vec3 point, Vec3 out)
  {
    return false;
  }

  public final boolean shouldShoot(int timeLeft)
  {
    Pitch pitch = this.player.world;
    BaseCanvas rng = pitch.owner;

    // The user's racer never gets an automatic shot decision.
    if (pitch.currentPlayer == this.player)
    {
      return false;
    }

    this.pitch.getOwnTeam(this.player).positionOf(this.player.slot);

    int xThreshold = 833867;
    boolean pastLine = false;

    if (this.player.facingForward)
    {
      pastLine = this.player.position.x > xThreshold;
    }
    else
    {
      pastLine = this.player.position.x < -xThreshold;
    }

    this.player.computeTargetOffset(true, this.basketOffset);

    // The computeTargetOffset call above must run even when the player is past the line, because it
    // fills basketOffset.
    if (pastLine)
    {
      return false;
    }

    // When facing forward, a basketOffset.x below -0xF9B rules the shot out. When not, the test is
    // mirrored to above 0xF9B.
    if (this.player.facingForward)
    {
      if (this.basketOffset.x < -0x00000F9B)
      {
        return false;
      }
    }
    else
    {
      if (this.basketOffset.x > 0x00000F9B)
      {
        return false;
      }
    }

    // 0x7D0 is 2000. At or under that, no roll is made. shouldAct uses the same cutoff.
    if (timeLeft <= 0x000007D0)
    {
      return true;
    }

    // The shot chance is scaled to a percentage and 20 is taken off. 0x8000 gives 0x8000 * 100 >>
    // 16 = 50, minus 20 is 30, so the roll below 100 must be under 30.
    int ticks = this.player.computeShotChance(null, true);

    ticks *= 0x64;
    ticks >>= 0x10;
    ticks -= 0x14;

    if (ticks <= 0)
    {
      return false;
    }

    return (rng.nextRandomBelow(0x64) < ticks);
  }

  public final boolean shouldDrive(int timeLeft)
  {
    if (this.pitch.currentPlayer == this.player)
    {
      return false;
    }

    Team team = this.pitch.getOwnTeam(this.player);
    int slot = team.positionOf(this.player.slot);

    int basketDist = this.player.getBasketDistance();
    // distNeed is basketDist times 0x1DBB times 100, taken as an integer against the stealing rating.
    int distNeed = BaseCanvas.fixedMul(BaseCanvas.fixedMul(basketDist, 0x1DBB), 0x00640000);

    PlayerInfo attribs = this.player.info;

    // Rank 0 within 139837 of its basket always drives, without a roll.
    if (slot == 0 && basketDist <= 139837)
    {
      return true;
    }
    if (distNeed >> 0x10 > attribs.stealing)
    {
      return false;
    }

    // Each attribute maps (attr - 50) into 16.16 at about 0.02 per point (0x539). The weights are
    // about 0.3, 0.6 and 0.1 (0x4CCD, 0x9999, 0x1999). An all-50 player scores 0 and never
    // drives past the slot-0 short case.
    int passScore = BaseCanvas.fixedMul((attribs.passing - 0x32) << 16, 0x0539);
    passScore = BaseCanvas.fixedMul(passScore, 0x00004CCD);
    int stealScore = BaseCanvas.fixedMul((attribs.stealing - 0x32) << 16, 0x0539);
    stealScore = BaseCanvas.fixedMul(stealScore, 0x00009999);
    int shotScore = BaseCanvas.fixedMul((attribs.shooting - 0x32) << 16, 0x0539);
    shotScore = BaseCanvas.fixedMul(shotScore, 0x00001999);
    int score = passScore + stealScore + shotScore;

    // scale = (timeLeft - 2000) / 22000. It is negative under 2000, which makes chance <= 0 and
    // returns false.
    int scale = BaseCanvas.fixedDiv(timeLeft - 0x000007D0, 0x000055F0);
    int chance = BaseCanvas.fixedMul(score, scale);
    // rate is (5 - rank) * 0.2: rank 0 gives about 1.0 and rank 4 about 0.2. Example: all three
    // attributes at 70 give a score near 26740. With timeLeft 13000, scale is 0.5, so rank 0 needs
    // a roll of at most about 13370 out of 65536.
    int rate = BaseCanvas.fixedMul((5 - slot) << 16, 0x00003333);

    chance = BaseCanvas.fixedMul(chance, rate);
    if (chance <= 0)
    {
      return false;
    }

    return (chance >= this.pitch.owner.nextRandomBelow(0x10000));
  }

  public final boolean shouldAct(int timeLeft)
  {
    if (this.pitch.currentPlayer == this.player)
    {
      return false;
    }

    // As in shouldShoot, 2000 or fewer ticks forces action without a roll.
    if (timeLeft <= 0x000007D0)
    {
      return true;
    }

    // A team in sweeperMode never acts through the roll below, only through the clock rule above.
    boolean sweeperMode = this.pitch.getOwnTeam(this.player).sweeperMode;

    if (!sweeperMode)
    {
      // The threshold starts at 25 and gains 25 under 15000 and another 25 under 10000. It loses
      // 50 when facingForward equals (x < 0). It can reach 0 or below, and then it never returns true.
      int threshold = 0x19;

      if (timeLeft < 0x00003A98)
      {
        threshold += 0x19;
      }

      if (timeLeft < 0x00002710)
      {
        threshold += 0x19;
      }

      // '<' binds before '==', so this compares facingForward with (x < 0).
      if (this.player.facingForward == this.player.position.x < 0)
      {
        threshold -= 0x32;
      }

      // Example: timeLeft 8000 gives a threshold of 75, or 25 after the facing penalty, and only
      // rolls below it act.
      if (this.pitch.owner.nextRandomBelow(0x64) < threshold)
      {
        return true;
      }
    }

    return false;
  }

  public final void updateMoveTarget(Vec3 point)
  {
    // A shift below 0x17C9 squared, the same dead zone steerToward uses, leaves moveTarget and
    // targetPos unchanged.
    this.targetShift.assignDifference(point, this.moveTarget);

    if (this.targetShift.lengthSquared() >= 0x000017C9)
    {
      this.setTargetPoint(point.x, point.z);
    }
  }

  public final void holdPosition(int tick)
  {
    // Acts only when the player's state is 0. The zone centre is mirrored in x when the player is
    // not facing forward.
    if (this.player.state == 0)
    {
      ZoneMap zones = this.pitch.zoneMap;

      zones.getZonePos(this.zoneX, this.zoneDist, this.zoneCentre);
      if (!this.player.facingForward)
      {
        this.zoneCentre.x = -this.zoneCentre.x;
      }

      this.toZoneCentre.assignDifference(this.zoneCentre, this.player.position);

      // Outside the zone's squared radius the zone centre becomes the target. Inside it, a player
      // without the ball just faces the ball.
      if (this.toZoneCentre.lengthSquared() > zones.getZoneRadiusSquared(this.zoneX, this.zoneDist))
      {
        this.setTargetPoint(this.zoneCentre.x, this.zoneCentre.z);
        return;
      }

      if (this.player != this.player.ballRef.handler)
      {
        this.player.steerToBall(this.player.ballRef);
      }
    }
  }

  public final Racer findPassTarget(int tick)
  {
    if (this.pitch.currentPlayer == this.player)
    {
      return null;
    }

    Racer bestTarget = null;
    Pitch pitch = this.player.world;
    Team ownTeam = pitch.getOwnTeam(this.player);
    Team oppTeam = pitch.getOpponentTeam(this.player);

    int bestChance = 0;
    // Each own slot except this player's is weighed by the opponent team's matchupDistanceSquared
    // for that slot.
    for (int slot = 0; slot < 5; slot++)
    {
      if (slot == this.player.slot)
      {
        continue;
      }

      // Only a strictly higher matchupDistanceSquared can replace the pick. Ties keep the earlier
      // slot, and a value of 0 is never picked.
      int chance = oppTeam.matchupDistanceSquared(slot);
      if (chance > bestChance)
      {
        // This uses the same (5 - level) * 0.2 scaling as shouldDrive, as a probability out of
        // 65536.
        int pickChance = BaseCanvas.fixedMul((5 - ownTeam.positionOf(slot)) << 16, 0x00003333);
        // pickChance is 65535 for rank 0 and 13107 for rank 4, so lower ranks are accepted more
        // often.
        if (this.pitch.owner.nextRandomBelow(0x10000) < pickChance)
        {
          Racer candidate = ownTeam.getPlayer(slot);
          // The candidate must be reachable and on the positive-x half when facingForward, or the
          // negative-x half otherwise.
          if (this.player.isApproaching(candidate) && (!this.player.facingForward || candidate.position.x > 0) && (this.player.facingForward || candidate.position.x < 0))
          {
            bestChance = chance;
            bestTarget = candidate;
          }
        }
      }
    }

    // Null when no slot qualifies. Callers then fall back to mode 0 and 8, or to
    // steerToward(false).
    return bestTarget;
  }

  public final void chaseBall(Ball ball, int tick)
  {
    // Predicts the height a time 0x199A (about 0.1) ahead as y + v*t + a*t*t/2 with a = -481689.
    // The constant term works out near -2408.
    int ballY = ball.position.y;
    int ballYV = BaseCanvas.fixedMul(ball.getMotionVector().y, 0x199A);
    int predictedY = ballY + ballYV;

    int ballYA = -481689;
    ballYA = BaseCanvas.fixedMul(ballYA, 0x199A);
    ballYA = BaseCanvas.fixedMul(ballYA, 0x199A) >> 1;

    predictedY += ballYA;

    int dist = this.steerToward(ball.position, tick);
    // The test dist <= reach << 1 also passes for the arrival results 0 and -1. Flag 0x0008 is
    // raised only while the predicted height is between 150733 and 242483.
    if (dist <= this.player.info.reach << 1 && predictedY < 242483 && predictedY > 150733)
    {
      this.player.applyFlags(8, tick, true);
    }
  }

  public final void stopMoving(int tick)
  {
    // Once 0x20 is cleared, the next arrival check in steerToward returns 0 rather than -1.
    this.player.applyFlags(32, tick, false);
  }

  public final int steerToward(Vec3 point, int tick)
  {
    // The result is -1 when arrival clears the moving flag, 0 when the player is already stopped
    // at the target, and otherwise a positive squared distance. Callers treat 0 and -1 as arrival.
    int dist = 0;
    this.scratchQ.assignDifference(point, this.player.position);
    this.scratchQ.y = 0;

    // markOpponent raises 0x1000 and applySubState(4) clears it. That flag decides the second
    // setMoveTarget argument below.
    boolean wantReverse = (this.player.flags & 0x1000) == 0;

    // When willCoastToTarget says momentum will carry the player to the target, steering is skipped and
    // the call reports arrival.
    if (this.willCoastToTarget())
    {
      if ((this.player.flags & 0x20) != 0)
      {
        this.player.applyFlags(32, tick, false);
        return -1;
      }
      return 0;
    }

    dist = this.scratchQ.lengthSquared();
    // Squared distances up to 0x17C9 count as arrived. A farther target is steered to and the
    // moving flag is raised.
    if (dist > 0x000017C9)
    {
      if (!this.player.canAct() || !this.isBlocked(point, this.scratchR))
      {
        this.player.setMoveTarget(point, wantReverse);
      }

      this.player.applyFlags(32, tick, true);

      // The distance is recomputed with fixedMul on each axis. If that rounds to 0, 256 is
      // returned, so the caller still sees movement in progress.
      dist = BaseCanvas.fixedMul(this.scratchQ.x, this.scratchQ.x) + BaseCanvas.fixedMul(this.scratchQ.z, this.scratchQ.z);
      if (dist == 0)
      {
        return 256;
      }

      return dist;
    }

    if ((this.player.flags & 0x20) != 0)
    {
      this.player.applyFlags(32, tick, false);
      return -1;
    }

    return 0;
  }

  public final boolean isBeatenBy(Racer pGuarding, int tick)
  {
    if (pGuarding == null) { System.out.println("VASSERT failed ::pGuarding != null"); }

    // Only the player's own guard can have beaten it, and only while that racer holds the ball.
    if (pGuarding != this.guard)
    {
      return false;
    }

    if (pGuarding != this.player.ballRef.handler)
    {
      return false;
    }

    this.fromGuarded.assignDifference(this.player.position, pGuarding.position);

    // dot <= 0 means this player is behind the guarded racer relative to its basket direction.
    // Then mode 9, a squared distance above 97429, or a target offset of at most 1370101 each
    // count as beaten.
    int dot = Vec3.dot(pGuarding.getBasketDir(), this.fromGuarded);
    if (dot <= 0 && (pGuarding.brain.mode == 9 || this.fromGuarded.lengthSquared() > 97429 || pGuarding.computeTargetOffset(true, this.guardedBasketOffset) <= 1370101))
    {
      return true;
    }

    return false;
  }

  public final void assignGuard(Racer target, int tick)
  {
    Team team = this.pitch.getOwnTeam(this.player);

    if (target == null) { System.out.println("VASSERT failed ::pPlayer != null"); }

    // If another computer teammate already helps on this target, nothing changes.
    for (int i = 0; i < 5; i++)
    {
      Racer teammate = team.getPlayer(i);
      if (teammate != this.player && teammate != this.pitch.currentPlayer && teammate.brain.helpTarget == target)
      {
        return;
      }
    }

    int bestDist = 0;
    Racer closest = null;
    // Otherwise the nearest other computer teammate gets helpTarget, with ties kept by the lower
    // index. Example: one teammate in front at 40000 and one behind at 25000 (counted as 50000),
    // so the one in front is picked.
    for (int i = 0; i < 5; i++)
    {
      Racer teammate = team.getPlayer(i);
      if (teammate == this.player || teammate == this.pitch.currentPlayer)
      {
        continue;
      }

      this.fromTarget.assignDifference(teammate.position, target.position);
      int dist;
      if (Vec3.dot(this.fromTarget, target.getBasketDir()) > 0)
      {
        dist = this.fromTarget.lengthSquared();
      }
      else
      {
        // Teammates behind the target, away from its basket, count double, so those in front are preferred.
        dist = this.fromTarget.lengthSquared() << 1;
      }

      if (closest == null || dist < bestDist)
      {
        bestDist = dist;
        closest = teammate;
      }
    }

    if (closest != null)
    {
      closest.brain.helpTarget = target;
    }
  }

  public final void markOpponent(Racer pGuarding, int tick)
  {
    boolean runFlag = false;

    if (pGuarding == null) { System.out.println("VASSERT failed ::pGuarding != null"); }

    this.toGuarded.assignDifference(pGuarding.position, this.player.position);

    // 0x1000 can be raised only while the guarded racer holds the ball or is posting, and is
    // within squared distance 0x40000.
    if ((pGuarding == this.player.ballRef.handler || (pGuarding.flags & 0x8000) != 0) && this.toGuarded.lengthSquared() <= 0x00040000)
    {
      this.toGuarded.normalize();

      // -0xB505 is about -0.707, so runFlag is set only when this player stands within 45 degrees of
      // the target's line to its basket.
      if (Vec3.dot(this.toGuarded, pGuarding.getBasketDir()) < -0x0000B505)
      {
        runFlag = true;
      }
    }

    this.player.applyFlags(4096, tick, runFlag);

    // 0x8000 follows 0x1000 only when the guarded racer is itself posting.
    if ((pGuarding.flags & 0x8000) == 0)
    {
      runFlag = false;
    }

    this.player.applyFlags(32768, tick, runFlag);
  }

  // True when the ball handler, moving at its current speed, will reach the target point
  public final boolean willCoastToTarget()
  {
    // Coasting applies only to the ball handler outside state 5. A speed of 0 never coasts.
    if (this.player == this.player.ballRef.handler && this.state != 5)
    {
      int playerSpeed = this.player.speed;
      if (playerSpeed == 0)
      {
        return false;
      }

      this.toTarget.assignDifference(this.targetPos, this.player.position);

      int along = Vec3.dot(this.toTarget, this.player.velocityVec);
      // If the squared projection of the target direction onto velocityVec is below the squared
      // distance, the result is false.
      if (BaseCanvas.fixedMul(along, along) < this.toTarget.lengthSquared())
      {
        return false;
      }

      // 0x2492 is about 1/7 in 16.16. brakeDist = v*t - 3.5*t*t with t = v/7, a distance covered under
      // steady braking. Its square is set against the squared distance, so both sides stay in
      // squared units.
      int brakeTime = BaseCanvas.fixedMul(playerSpeed, 0x2492);
      // Example: speed 7.0 gives a brakeTime of about 1.0 and a brakeDist of 7 - 3.5 = 3.5. A
      // target within that distance is reached by coasting.
      int brakeDist = BaseCanvas.fixedMul(playerSpeed, brakeTime) + BaseCanvas.fixedMul(-0x00038000, BaseCanvas.fixedMul(brakeTime, brakeTime));

      if (BaseCanvas.fixedMul(brakeDist, brakeDist) >= this.toTarget.lengthSquared())
      {
        return true;
      }
    }

    return false;
  }

  public final Racer findTeammateOf(Racer opponent)
  {
    Team team = this.pitch.getOwnTeam(this.player);
    // Returns the first teammate in slot order, other than this player, whose guard is opponent,
    // or null.
    for (int i = 0; i < 5; i++)
    {
      Racer teammate = team.getPlayer(i);
      if (teammate != this.player && teammate.brain.guard == opponent)
      {
        return teammate;
      }
    }
    return null;
  }

  // Bends the path around a player standing close to the move target
  public final void bendAroundBlocker(int tick)
  {
    Team team = this.pitch.getOwnTeam(this.player);
    Team oppTeam = this.pitch.getOpponentTeam(this.player);

    // A player that cannot act is never bent, and targetPos is reset to moveTarget at the end.
    if (this.player.canAct())
    {
      // Own team first, then opponents. The first obstacle within squared distance 0x10000 of
      // moveTarget bends the path and ends the search, so only one blocker is handled.
      for (int i = 0; i < 5 + 5; i++)
      {
        Racer other;
        if (i < 5)
        {
          other = team.getPlayer(i);
        }
        else
        {
          other = oppTeam.getPlayer(i - 5);
        }

        if (this.isObstacle(other))
        {
          this.pathDir.assignDifference(this.moveTarget, other.position);
          if (this.pathDir.lengthSquared() < 0x00010000)
          {
            this.pathDir.assignDifference(this.moveTarget, this.player.position);

            this.pathDir.normalize();

            BaseCanvas.distanceAlong(other.position, this.player.position, this.pathDir, this.pathPoint);

            this.targetPos.assignDifference(this.pathPoint, other.position);

            // targetPos briefly holds the blocker's offset from pathPoint. The detour is then
            // placed sqrt(offset squared + 0x10000) back from pathPoint along the path toward the
            // player.
            int radius = BaseCanvas.fixedSqrt(this.targetPos.lengthSquared() + 0x00010000);
            this.pathDir.scale(radius);

            this.targetPos.assignDifference(this.pathPoint, this.pathDir);

            return;
          }
        }
      }
    }

    // Without a blocker, targetPos returns to moveTarget, undoing a bend from an earlier tick.
    this.targetPos.copyFrom(this.moveTarget);
  }

  public final boolean isObstacle(Racer candidate)
  {
    // This player, racers that cannot act, and racers faster than 0x10000 are never obstacles.
    if (candidate == this.player)
    {
      return false;
    }

    if (!candidate.canAct())
    {
      return false;
    }

    if (candidate.speed > 0x00010000)
    {
      return false;
    }

    // In defence, the guard and help target are never steered around. Modes 2 and 3 in state 0 ignore
    // all blockers.
    if (this.state == 1)
    {
      if (candidate == this.guard || candidate == this.helpTarget)
      {
        return false;
      }
    }
    else if (this.state == 0 && (this.mode == 2 || this.mode == 3))
    {
      return false;
    }

    return true;
  }
}
