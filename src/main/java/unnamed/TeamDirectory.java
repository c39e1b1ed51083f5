package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The league: 30 teams, ids 0..29, each with its record (LineupSlot) and a roster of up to 15
 * players, read from /teams.txt at construction. homeRecord and awayRecord are the two sides'
 * records kept by the season (mode 1) and playoff (mode 2) matches: entries 0..13 hold the score
 * margins of the games played, 14 the wins and 15 the losses.
 */
public final class TeamDirectory {
    public int[] homeRecord;
    public int[] awayRecord;
    // Record pairs by entry: 0 for the modes that keep none, 1 season, 2 playoffs.
    private int[][][] records;
    private LineupSlot[] teams;
    private PlayerInfo[][] rosters;

    /**
     * Reads the text file line by line. A "T" line starts the next team, and each "P" line after it
     * adds one player to that team's roster. Blank lines and lines starting with '#' are skipped.
     */
    public TeamDirectory() throws IOException {
        records = new int[3][2][16];
        apply(0);
        teams = new LineupSlot[30];
        rosters = new PlayerInfo[30][];
        InputStream in = getClass().getResourceAsStream("/teams.txt");
        if (in == null) {
            throw new IOException("/teams.txt");
        }
        StringBuffer text = new StringBuffer();
        for (int c; (c = in.read()) != -1; ) {
            text.append((char) c);
        }
        in.close();
        int teamId = -1;
        PlayerInfo[] roster = new PlayerInfo[15];
        int count = 0;
        // A final "T" stands in for the line after the last one, so the last roster is stored too.
        String all = text.append("\nT").toString();
        for (int start = 0, end; start < all.length(); start = end + 1) {
            if ((end = all.indexOf('\n', start)) < 0) {
                end = all.length();
            }
            String line = all.substring(start, end).trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] f = split(line);
            if (f[0].equals("T")) {
                if (teamId >= 0) {
                    rosters[teamId] = new PlayerInfo[count];
                    System.arraycopy(roster, 0, rosters[teamId], 0, count);
                }
                if (f.length == 1 || ++teamId >= 30) {
                    break;
                }
                LineupSlot team = new LineupSlot();
                team.city = f[1];
                team.name = f[2];
                team.displayName = f[3];
                team.wins = Integer.parseInt(f[4]);
                team.losses = Integer.parseInt(f[5]);
                teams[teamId] = team;
                count = 0;
            } else {
                PlayerInfo p = new PlayerInfo();
                p.id = (short) (teamId * 15 + count);
                p.jerseyNumber = Integer.parseInt(f[1]);
                p.firstName = f[2];
                p.lastName = f[3];
                p.shortName = f[4];
                p.height = Integer.parseInt(f[5]);
                // Lengths and speeds are written in hundredths and kept in 16.16.
                p.topSpeed = Integer.parseInt(f[6]) * 65536 / 100;
                p.cruiseSpeed = Integer.parseInt(f[7]) * 65536 / 100;
                p.radius = Integer.parseInt(f[8]) * 65536 / 100;
                p.jump = Integer.parseInt(f[9]) * 65536 / 100;
                p.jumpTime = Integer.parseInt(f[10]) * 65536 / 100;
                p.grabRange = Integer.parseInt(f[11]) * 65536 / 100;
                p.reach = Integer.parseInt(f[12]) * 65536 / 100;
                p.holdLimit = Integer.parseInt(f[13]);
                p.anticipation = Integer.parseInt(f[14]);
                p.awareness = Integer.parseInt(f[15]);
                p.closeRange = Integer.parseInt(f[16]);
                p.midRange = Integer.parseInt(f[17]);
                p.longRange = Integer.parseInt(f[18]);
                p.dunking = Integer.parseInt(f[19]);
                p.handling = Integer.parseInt(f[20]);
                p.interception = Integer.parseInt(f[21]);
                p.passing = Integer.parseInt(f[22]);
                p.reaction = Integer.parseInt(f[23]);
                p.stealing = Integer.parseInt(f[24]);
                p.ballHandling = Integer.parseInt(f[25]);
                p.shooting = Integer.parseInt(f[26]);
                p.dribble = Integer.parseInt(f[27]);
                p.defence = Integer.parseInt(f[28]);
                p.offenseRebounding = Integer.parseInt(f[29]);
                p.defenseRebounding = Integer.parseInt(f[30]);
                p.verticalAlign = Integer.parseInt(f[31]);
                p.offsetX = Integer.parseInt(f[32]);
                roster[count++] = p;
            }
        }
    }

    /**
     * Splits a line at its commas, trimming each field.
     */
    private static String[] split(String line) {
        int n = 1;
        for (int i = line.indexOf(','); i >= 0; i = line.indexOf(',', i + 1)) {
            n++;
        }
        String[] fields = new String[n];
        for (int i = 0, start = 0; i < n; i++) {
            int end = line.indexOf(',', start);
            if (end < 0) {
                end = line.length();
            }
            fields[i] = line.substring(start, end).trim();
            start = end + 1;
        }
        return fields;
    }

    public final LineupSlot lookup(int teamId) {
        return teams[teamId];
    }

    /**
     * The team's roster in file order; its first five are the starters, point guard first.
     */
    public final PlayerInfo[] getRoster(int teamId) {
        return rosters[teamId];
    }

    /**
     * Records a finished match: the winner gains a win and the loser a loss, both in the league
     * records and in homeRecord/awayRecord. A tie counts for neither.
     */
    public final void setScore(int homeId, int awayId, int homeScore, int awayScore) {
        addResult(teams[homeId], homeRecord, homeScore - awayScore);
        addResult(teams[awayId], awayRecord, awayScore - homeScore);
    }

    private static void addResult(LineupSlot team, int[] record, int margin) {
        if (record[14] + record[15] < 14) {
            record[record[14] + record[15]] = margin;
        }
        if (margin > 0) {
            team.wins++;
            record[14]++;
        } else if (margin < 0) {
            team.losses++;
            record[15]++;
        }
    }

    /**
     * The record entry a game mode keeps: 1 for the season, 2 for the playoffs, 0 for the others.
     */
    public final int select(int mode) {
        return mode == 1 || mode == 2 ? mode : 0;
    }

    /**
     * Makes the entry's record pair the one homeRecord, awayRecord and setScore use.
     */
    public final void apply(int entry) {
        homeRecord = records[entry][0];
        awayRecord = records[entry][1];
    }

    /**
     * True once the records hold all 14 games.
     */
    public final boolean isComplete() {
        return homeRecord[14] + homeRecord[15] >= 14 || awayRecord[14] + awayRecord[15] >= 14;
    }
}
