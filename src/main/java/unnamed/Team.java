package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One side of a match: five Racers on court, the roster they are drawn from, one int[17] stats
 * array per roster player, and the score, team fouls and timeouts. A player's index (0..4, the
 * Racer's slot) never changes; his position (0 point guard .. 4 centre) is his place in order,
 * which lists roster indexes by position and then the bench. The players' AI is in offence
 * (PlayerAi state 0) or defence (1) from possession to possession, stands (2) at jump balls, free
 * throws and the buzzer, and inbounds in state 5; offensive players head for their position's zone
 * in the ZoneMap.
 */
public final class Team {
    public int score;
    public int teamId;
    public int timeouts;
    public int fouls;
    // Read by the AI and the match (mode 1, sweeperMode true); nothing sets them.
    public int mode;
    public boolean sweeperMode;
    public int size;
    public boolean isHomeTeam;
    private Racer[] players;
    private PlayerInfo[] roster;
    private int[][] stats;
    private int[] order;
    private Team opponent;
    private TeamDirectory directory;
    private Pitch game;
    private Vec3 spot;

    public Team() {
        players = new Racer[5];
        spot = new Vec3();
    }

    /**
     * Index -1 keeps the directory and the match for the team-wide data; indexes 0..4 each bring one
     * Racer into the match with the ball, which also attaches its AI.
     */
    public final void loadLineup(TeamDirectory directory, Pitch game, Ball ball, int index, boolean home) throws IOException {
        isHomeTeam = home;
        if (index < 0) {
            this.directory = directory;
            this.game = game;
            return;
        }
        players[index] = new Racer();
        players[index].enterWorld(game, ball, 0);
    }

    /**
     * Takes the team's roster from the directory and starts the match state with reset. Each player
     * guards the opponent with his index.
     */
    public final void loadTeam(int teamId, boolean home, Team opponent) {
        this.teamId = teamId;
        this.isHomeTeam = home;
        this.opponent = opponent;
        roster = directory.getRoster(teamId);
        size = roster.length;
        reset();
        for (int i = 0; i < 5; i++) {
            players[i].brain.guard = opponent.players[i];
        }
    }

    /**
     * Clears the score, fouls and stats, gives back the timeouts and puts the roster's first five
     * on court in roster order, each with a player's match state as he entered the match.
     */
    public final void reset() {
        score = 0;
        fouls = 0;
        timeouts = 6;
        stats = new int[size][17];
        order = new int[size];
        for (int k = 0; k < size; k++) {
            order[k] = k;
        }
        for (int i = 0; i < 5; i++) {
            players[i].resetToDefaults();
            players[i].setInfo(i, roster[i], stats[i], isHomeTeam);
        }
    }

    public final Racer getPlayer(int index) {
        return players[index];
    }

    public final Racer getPlayerByPosition(int position) {
        for (int i = 0; i < 5; i++) {
            if (players[i].info == roster[order[position]]) {
                return players[i];
            }
        }
        return null;
    }

    public final int positionOf(int index) {
        int position = 0;
        while (roster[order[position]] != players[index].info) {
            position++;
        }
        return position;
    }

    /**
     * How far this team's player at index is from the opponent he guards, as a squared length. The
     * opponent's AI reads it as how open its own player with that index is.
     */
    public final int matchupDistanceSquared(int index) {
        Vec3 a = players[index].position;
        Vec3 b = opponent.players[index].position;
        return (int) BaseCanvas.lengthSquared(a.x - b.x, a.z - b.z);
    }

    public final PlayerInfo getPlayerById(short id) {
        for (int k = 0; k < size; k++) {
            if (roster[k].id == id) {
                return roster[k];
            }
        }
        return null;
    }

    /**
     * Fills out with the sums of every roster player's stats.
     */
    public final void collectStats(int[] out) {
        for (int j = 0; j < 17; j++) {
            int sum = 0;
            for (int k = 0; k < size; k++) {
                sum += stats[k][j];
            }
            out[j] = sum;
        }
    }

    /**
     * Writes the ids of the five on court by position into ids.
     */
    public final void getLineup(short[] ids) {
        for (int p = 0; p < 5; p++) {
            ids[p] = roster[order[p]].id;
        }
    }

    /**
     * Writes the bench ids into ids; places past the roster get -1.
     */
    public final void getBench(short[] ids) {
        for (int b = 0; b < ids.length; b++) {
            ids[b] = b + 5 < size ? roster[order[b + 5]].id : -1;
        }
    }

    /**
     * inId takes outId's place in order. Coming from the bench, he also takes over the Racer that
     * played outId; two players on court just trade positions.
     */
    public final void substitute(short inId, short outId, int time) {
        int in = placeOf(inId);
        int out = placeOf(outId);
        int k = order[in];
        order[in] = order[out];
        order[out] = k;
        if (in >= 5) {
            for (int i = 0; i < 5; i++) {
                if (players[i].info == roster[order[in]]) {
                    players[i].setInfo(i, roster[k], stats[k], isHomeTeam);
                }
            }
        }
    }

    private int placeOf(short id) {
        int place = 0;
        while (roster[order[place]].id != id) {
            place++;
        }
        return place;
    }

    public final void tickPlayers(int time, int dt) {
        for (int i = 0; i < 5; i++) {
            players[i].tickBrain(time, dt);
        }
    }

    public final void moveTeam(Racer controlled, Ball ball, int time, int frameMs, int dt) throws IOException {
        for (int i = 0; i < 5; i++) {
            players[i].update(controlled, time, frameMs, dt);
        }
    }

    /**
     * Third per-frame pass. tickPlayers and moveTeam already run each player's AI and movement, and
     * nothing else per player is left to run here.
     */
    public final void advanceTeam(int time, int dt) {
    }

    /**
     * Runs on dead-ball frames while the restart waits; the AI states set by the restart carry the
     * players, so there is nothing to add.
     */
    public final void update(int time) {
    }

    /**
     * Home attacks +x in periods 0 and 1 and -x from period 2 on, the away team the other way. At
     * a jump ball (periods 0 and 4 on) everyone stands in his zone and the centre (position 4) is
     * placed at the centre circle and returned. Otherwise the side that lost the opening tip
     * inbounds in periods 1 and 2 and the side that won it in period 3: its point guard goes behind
     * its own baseline and is returned, and the other side returns null.
     */
    public final Racer setupPeriodStart(int period, int time) {
        boolean facing = isHomeTeam == period < 2;
        boolean jumpBall = period == 0 || period >= 4;
        boolean inbounds = !jumpBall && (period == 3) == (game.homeWonTip() == isHomeTeam);
        int set = game.zoneMap.getDefaultSet(teamId);
        fouls = 0;
        for (int i = 0; i < 5; i++) {
            Racer player = players[i];
            player.setFacing(facing, time);
            game.zoneMap.getZonePos(set, game.zoneMap.getPlayerPos(set, positionOf(i)), spot);
            player.setPosition(facing ? spot.x : -spot.x, spot.z);
            if (jumpBall) {
                player.brain.setState(2, time);
            } else if (inbounds) {
                attack(player, time);
            } else {
                player.brain.setState(1, time);
            }
        }
        Racer first = getPlayerByPosition(jumpBall ? 4 : 0);
        if (jumpBall) {
            first.setPosition(facing ? -32768 : 32768, 0);
            return first;
        }
        if (inbounds) {
            first.brain.setState(5, time);
            first.setPosition(facing ? -906074 : 906074, 131072);
            return first;
        }
        return null;
    }

    /**
     * The side with the ball inbounds with its point guard and heads for its zones; the other side
     * defends.
     */
    public final Racer setupRestart(boolean hasBall, int time) {
        if (!hasBall) {
            losePossession(null, null, time);
            return null;
        }
        gainPossession(null, null, time);
        Racer inbounder = getPlayerByPosition(0);
        inbounder.brain.setState(5, time);
        return inbounder;
    }

    public final void gainPossession(Ball ball, Racer holder, int time) {
        for (int i = 0; i < 5; i++) {
            attack(players[i], time);
        }
    }

    public final void losePossession(Ball ball, Racer holder, int time) {
        for (int i = 0; i < 5; i++) {
            players[i].brain.setState(1, time);
        }
    }

    /**
     * Offence, heading for the zone of the player's position.
     */
    private void attack(Racer player, int time) {
        int set = game.zoneMap.getDefaultSet(teamId);
        player.brain.setState(0, time);
        player.brain.setZoneIndex(set, game.zoneMap.getPlayerPos(set, positionOf(player.slot)), time);
    }

    /**
     * Everyone stands while the throws are taken; the shooter's team puts him on the free-throw
     * line, which runs through the elbow zone 6, in front of the basket he attacks, and the first
     * throw follows as the later ones do, through the match's beginTimeoutBreak.
     */
    public final void setupFreeThrows(Racer shooter, Racer fouler, boolean b, int time) {
        for (int i = 0; i < 5; i++) {
            players[i].brain.setState(2, time);
        }
        if (shooter.side == isHomeTeam) {
            game.zoneMap.getZonePos(game.zoneMap.getDefaultSet(teamId), 6, spot);
            shooter.setPosition(shooter.facingForward ? spot.x : -spot.x, 0);
            game.beginTimeoutBreak(shooter, time);
        }
    }

    /**
     * After the last throw the shooter's team plays offence and the other team defence.
     */
    public final void resumeAfterFreeThrows(Racer shooter, int time) {
        if (shooter.side == isHomeTeam) {
            gainPossession(null, shooter, time);
        } else {
            losePossession(null, shooter, time);
        }
    }

    /**
     * At the buzzer the players stop and stand.
     */
    public final void resetPositions(int time) {
        for (int i = 0; i < 5; i++) {
            players[i].brain.setState(2, time);
        }
    }

    /**
     * Called once the game is over; TeamDirectory.setScore records the result, and the team keeps
     * nothing of it.
     */
    public final void setWinner(boolean won) {
    }

    public final void callTimeout(boolean byThisTeam, int time) {
        if (byThisTeam) {
            timeouts--;
        }
    }

    /**
     * The fouler gets a personal foul (stats 13); the team total rises only when the foul counts
     * for the team, and is returned.
     */
    public final int addFoul(Racer fouler, boolean countsForTeam, int time) {
        fouler.statsArray[13]++;
        if (countsForTeam) {
            fouls++;
        }
        return fouls;
    }

    /**
     * Adds the points and the made shot to the scorer's stats: 9 free throws, 5 two-pointers, 7
     * three-pointers.
     */
    public final void addScore(Racer scorer, int points, int time) {
        score += points;
        scorer.statsArray[points == 1 ? 9 : points == 2 ? 5 : 7]++;
    }

    /**
     * The roster, names and ids come from loadLineup/loadTeam, which the match runs before a
     * restore; this keeps the rest, the players' Racers included, in the order load reads it.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(score);
        out.writeInt(fouls);
        out.writeInt(timeouts);
        for (int k = 0; k < size; k++) {
            out.writeInt(order[k]);
            for (int j = 0; j < 17; j++) {
                out.writeInt(stats[k][j]);
            }
        }
        for (int i = 0; i < 5; i++) {
            out.writeInt(order[placeOf(players[i].info.id)]);
            players[i].writeState(out);
        }
    }

    public final void load(DataInputStream in) throws IOException {
        score = in.readInt();
        fouls = in.readInt();
        timeouts = in.readInt();
        for (int k = 0; k < size; k++) {
            order[k] = in.readInt();
            for (int j = 0; j < 17; j++) {
                stats[k][j] = in.readInt();
            }
        }
        for (int i = 0; i < 5; i++) {
            int k = in.readInt();
            players[i].readState(in);
            players[i].setInfo(i, roster[k], stats[k], isHomeTeam);
        }
    }
}
