package unnamed;

/**
 * A team's league record, as TeamDirectory.lookup returns it: city, name, the short displayName
 * shown in the score strip, and the won-lost record.
 */
public final class LineupSlot {
    public String city;
    public String name;
    public String displayName;
    public int wins;
    public int losses;
}
