/*
 * Parses one sprite and animation table from a stream into parallel arrays, indexed by sprite or
 * animation number. After a short header and an order byte, it reads unsigned sprite and animation
 * counts. Then each sprite field comes as a whole column of shorts, one field after another, and
 * the animation fields the same way, followed by per-animation frame lists. The stream must hold
 * exactly this layout, as each read follows the last with no lengths between columns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceBuffer 
{
  /**
   * Number of sprites, 0 to 255 after the unsigned fix; every sprite array has this length.
   */
  public int spriteCount;
    
  /**
   * Length of each animation array, 0 to 255.
   */
  public int animCount;

  public short[] spriteX;

  public short[] spriteY;

  public short[] spriteWidth;

  public short[] spriteHeight;

  public short[] spriteTrimX;

  public short[] spriteTrimY;

  public short[] spriteFullWidth;

  public short[] spriteFullHeight;

  public short[] spriteAnchorX;

  public short[] spriteAnchorY;

  public short[] animWidth;

  public short[] animHeight;

  public short[] animOriginX;

  public short[] animOriginY;

  public byte[] animLength;

  public byte[] animFlags;

  /**
   * One byte per frame for each animation, with the count taken from animLength; animFlips and
   * both offset arrays share this shape.
   */
  public byte[][] animFrames;

  public byte[][] animFlips;

  public byte[][] animOffsetX;

  public byte[][] animOffsetY;


  public ResourceBuffer(DataInputStream dataStream, int v1, int v2) throws IOException
  {
    int endian = 0;
    byte b0 = dataStream.readByte();
    byte b1 = dataStream.readByte();
    byte b2 = dataStream.readByte();
    // Header mismatches only print an assert message, and parsing continues with the next byte.
    if(86 != b0)
      System.out.println("VASSERT failed ::'V' == v");
    if(83 != b1)
      System.out.println("VASSERT failed ::'S' == s");
    if(117 != b2)
      System.out.println("VASSERT failed ::_SPRITE_DATA_VERSION_ == version");
    // A zero order byte sets endian to 1, which later runs every short through
    // BaseCanvas.swapShortBytes; any other value keeps the values as readShort returned them.
    endian = dataStream.readByte();
    endian = endian == 0 ? 1 : 0;
    spriteCount = dataStream.readByte();
    animCount = dataStream.readByte();
    // Counts are one stored byte read as signed, so 256 is added to negatives: a stored 0xC8 reads
    // as -56 and becomes 200.
    if(spriteCount < 0)
      spriteCount += 256;
    if(animCount < 0)
      animCount += 256;
    // Arrays are allocated before any column is read, so a zero count gives empty arrays and reads
    // nothing.
    spriteX = new short[spriteCount];
    this.spriteY = new short[spriteCount];
    spriteWidth = new short[spriteCount];
    spriteHeight = new short[spriteCount];
    spriteTrimX = new short[spriteCount];
    spriteTrimY = new short[spriteCount];
    spriteFullWidth = new short[spriteCount];
    spriteFullHeight = new short[spriteCount];
    this.spriteAnchorX = new short[spriteCount];
    spriteAnchorY = new short[spriteCount];
    // With 3 sprites, the x column takes 6 bytes, so the y column starts 6 bytes in and the height
    // column 18 bytes in.
    for(int index = 0; index < spriteCount; index++)
      spriteX[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      this.spriteY[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteWidth[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteHeight[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteTrimX[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteTrimY[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteFullWidth[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteFullHeight[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      this.spriteAnchorX[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteAnchorY[index] = dataStream.readShort();
    // Swapping waits until all ten columns are read, since byte order does not change how many
    // bytes each short takes.
    if(endian != 0)
    {
      for(int index = 0; index < spriteCount; index++)
      {
        spriteX[index] = BaseCanvas.swapShortBytes(spriteX[index]);
        this.spriteY[index] = BaseCanvas.swapShortBytes(this.spriteY[index]);
        spriteWidth[index] = BaseCanvas.swapShortBytes(spriteWidth[index]);
        spriteHeight[index] = BaseCanvas.swapShortBytes(spriteHeight[index]);
        spriteTrimX[index] = BaseCanvas.swapShortBytes(spriteTrimX[index]);
        spriteTrimY[index] = BaseCanvas.swapShortBytes(spriteTrimY[index]);
        spriteFullWidth[index] = BaseCanvas.swapShortBytes(spriteFullWidth[index]);
        spriteFullHeight[index] = BaseCanvas.swapShortBytes(spriteFullHeight[index]);
        this.spriteAnchorX[index] = BaseCanvas.swapShortBytes(this.spriteAnchorX[index]);
        spriteAnchorY[index] = BaseCanvas.swapShortBytes(spriteAnchorY[index]);
      }
    }
    // With no animations the animation arrays stay null, so readers must check animCount first.
    if(animCount > 0)
    {
      animWidth = new short[animCount];
      animHeight = new short[animCount];
      animOriginX = new short[animCount];
      animOriginY = new short[animCount];
      animLength = new byte[animCount];
      animFlags = new byte[animCount];
      for(int index = 0; index < animCount; index++)
        animWidth[index] = dataStream.readShort();
      for(int index = 0; index < animCount; index++)
        animHeight[index] = dataStream.readShort();
      for(int index = 0; index < animCount; index++)
        animOriginX[index] = dataStream.readShort();
      for(int index = 0; index < animCount; index++)
        animOriginY[index] = dataStream.readShort();
      // Lengths and flags are single bytes, so only the four short columns below are swapped.
      for(int index = 0; index < animCount; index++)
        animLength[index] = dataStream.readByte();
      for(int index = 0; index < animCount; index++)
        animFlags[index] = dataStream.readByte();
      if(endian != 0)
        for(int index = 0; index < animCount; index++)
        {
          animWidth[index] = BaseCanvas.swapShortBytes(animWidth[index]);
          animHeight[index] = BaseCanvas.swapShortBytes(animHeight[index]);
          animOriginX[index] = BaseCanvas.swapShortBytes(animOriginX[index]);
          animOriginY[index] = BaseCanvas.swapShortBytes(animOriginY[index]);
        }
      animFrames = new byte[animCount][];
      animFlips = new byte[animCount][];
      animOffsetX = new byte[animCount][];
      animOffsetY = new byte[animCount][];
      // Frame data follows all the animation header columns, one animation at a time.
      for(int index = 0; index < animCount; index++)
      {
        // The stored frame count is unsigned, up to 255.
        int frameCount = animLength[index] & 0xFF;
        animFrames[index] = new byte[frameCount];
        animFlips[index] = new byte[frameCount];
        animOffsetX[index] = new byte[frameCount];
        animOffsetY[index] = new byte[frameCount];
        // Per animation, all frame bytes come before all flip, x and y offset bytes.
        for(int frame = 0; frame < frameCount; frame++)
          animFrames[index][frame] = dataStream.readByte();
        for(int frame = 0; frame < frameCount; frame++)
          animFlips[index][frame] = dataStream.readByte();
        for(int frame = 0; frame < frameCount; frame++)
          animOffsetX[index][frame] = dataStream.readByte();
        for(int frame = 0; frame < frameCount; frame++)
          animOffsetY[index][frame] = dataStream.readByte();
      }
    }
  }
}
