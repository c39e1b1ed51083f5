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
            String[] fields = split(line);
            if (fields[0].equals("T")) {
                if (teamId >= 0) {
                    rosters[teamId] = new PlayerInfo[count];
                    System.arraycopy(roster, 0, rosters[teamId], 0, count);
                }
                if (fields.length == 1 || ++teamId >= 30) {
                    break;
                }
                LineupSlot team = new LineupSlot();
                team.city = fields[1];
                team.name = fields[2];
                team.displayName = fields[3];
                team.wins = Integer.parseInt(fields[4]);
                team.losses = Integer.parseInt(fields[5]);
                teams[teamId] = team;
                count = 0;
            } else {
                PlayerInfo p = new PlayerInfo();
                p.id = (short) (teamId * 15 + count);
                p.jerseyNumber = Integer.parseInt(fields[1]);
                p.firstName = fields[2];
                p.lastName = fields[3];
                p.shortName = fields[4];
                p.height = Integer.parseInt(fields[5]);
                // Lengths and speeds are written in hundredths and kept in 16.16.
                p.topSpeed = Integer.parseInt(fields[6]) * 65536 / 100;
                p.cruiseSpeed = Integer.parseInt(fields[7]) * 65536 / 100;
                p.radius = Integer.parseInt(fields[8]) * 65536 / 100;
                p.jump = Integer.parseInt(fields[9]) * 65536 / 100;
                p.jumpApex = Integer.parseInt(fields[10]) * 65536 / 100;
                p.grabRange = Integer.parseInt(fields[11]) * 65536 / 100;
                p.reach = Integer.parseInt(fields[12]) * 65536 / 100;
                p.holdLimit = Integer.parseInt(fields[13]);
                p.anticipation = Integer.parseInt(fields[14]);
                p.awareness = Integer.parseInt(fields[15]);
                p.closeRange = Integer.parseInt(fields[16]);
                p.midRange = Integer.parseInt(fields[17]);
                p.longRange = Integer.parseInt(fields[18]);
                p.dunking = Integer.parseInt(fields[19]);
                p.handling = Integer.parseInt(fields[20]);
                p.interception = Integer.parseInt(fields[21]);
                p.passing = Integer.parseInt(fields[22]);
                p.reaction = Integer.parseInt(fields[23]);
                p.stealing = Integer.parseInt(fields[24]);
                p.ballHandling = Integer.parseInt(fields[25]);
                p.shooting = Integer.parseInt(fields[26]);
                p.dribble = Integer.parseInt(fields[27]);
                p.defence = Integer.parseInt(fields[28]);
                p.offenseRebounding = Integer.parseInt(fields[29]);
                p.defenseRebounding = Integer.parseInt(fields[30]);
                p.verticalAlign = Integer.parseInt(fields[31]);
                p.offsetX = Integer.parseInt(fields[32]);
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
