/*
 * Serves fixed zone data for a single zone set: ten zone positions, one shared squared radius, and
 * a table that maps five player slots to zone indices. load only sets the set count to one, so
 * calls made before load see numSets 0 and print the set asserts. Set arguments are only checked
 * and never pick data.
 */
package unnamed;

import java.io.IOException;

public final class ZoneMap
{
  public int numSets = 0;

  private static int defaultNumSets = 1;

  private static int zoneRadiusSquared = 390175;

  private static int[][] zonePositions = { { 334233, 0 }, { 379453, -339476 }, { 739246, -469238 }, { 379453, 339476 }, { 739246, 469238 }, { 709099, 0 }, { 559677, -159908 }, { 778568, -159908 }, { 559677, 159908 }, { 778568, 159908 } };

  private static int[] playerPosIndex = { 0, 1, 3, 8, 7 };


  public final void load(BaseCanvas canvas, int type) throws IOException {
      numSets = defaultNumSets;
  }

  public final int getZoneRadiusSquared(int iSet, int iZone)
  {
    if(iSet >= numSets)
      System.out.println("VASSERT failed ::iSet < m_iNumSets");
    return zoneRadiusSquared;
  }

  public final void getZonePos(int iSet, int iZone, Vec3 pos)
  {
    if(iSet >= numSets)
      System.out.println("VASSERT failed ::iSet < m_iNumSets");
    if(iZone >= zonePositions.length)
      System.out.println("VASSERT failed ::iZone < kZonePos.length");
    // The two stored values become x and z, with y 0; an index past the table prints the assert
    // and then throws on the array access.
    pos.set(zonePositions[iZone][0], 0, zonePositions[iZone][1]);
  }

  public final int getZoneCount(int iSet)
  {
    return zonePositions.length;
  }

  public final int getPlayerPos(int iSet, int iPlayerPos)
  {
    if(iSet >= numSets)
      System.out.println("VASSERT failed ::iSet < m_iNumSets");
    if(iPlayerPos >= 5)
      System.out.println("VASSERT failed ::iPlayerPos < Game.kTeamSize");
    return playerPosIndex[iPlayerPos];
  }

  public final int getDefaultSet(int index)
  {
    return 0;
  }
}
