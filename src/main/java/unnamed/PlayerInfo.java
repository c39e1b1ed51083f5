package unnamed;

/**
 * One roster player: jersey number, names, id and ratings. Ratings are 0..99 centred on 50. The
 * fields marked 16.16 are fixed-point lengths and speeds in court metres: topSpeed and cruiseSpeed
 * per second, radius, jump (a factor on reach height) and jumpApex (the apex height of a jump),
 * grabRange and reach (squared lengths). height is in inches and holdLimit in milliseconds.
 * TeamDirectory fills one from its roster line.
 */
public final class PlayerInfo {
    public short id;
    public int jerseyNumber;
    public String firstName;
    public String lastName;
    public String shortName;
    public int height;
    public int topSpeed;
    public int cruiseSpeed;
    public int radius;
    public int jump;
    public int jumpApex;
    public int grabRange;
    public int reach;
    public int holdLimit;
    public int anticipation;
    public int awareness;
    public int closeRange;
    public int midRange;
    public int longRange;
    public int dunking;
    public int handling;
    public int interception;
    public int passing;
    public int reaction;
    public int stealing;
    public int ballHandling;
    public int shooting;
    public int dribble;
    public int defence;
    public int offenseRebounding;
    public int defenseRebounding;
    public int verticalAlign;
    public int offsetX;
}
