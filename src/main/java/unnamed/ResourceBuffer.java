package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceBuffer 
{
  public int spriteCount;
    
  public int partCount;

  public short[] spriteX;

  public short[] spriteY;

  public short[] spriteWidth;

  public short[] spriteHeight;

  public short[] spriteSrcX;

  public short[] spriteSrcY;

  public short[] spriteSrcW;

  public short[] spriteSrcH;

  public short[] spriteAnchorX;

  public short[] spriteAnchorY;

  public short[] partX;

  public short[] partY;

  public short[] partWidth;

  public short[] partHeight;

  public byte[] partFrames;

  public byte[] partFlags;

  public byte[][] partPixelsA;

  public byte[][] partPixelsB;

  public byte[][] partPixelsC;

  public byte[][] partPixelsD;


  public ResourceBuffer(DataInputStream dataStream, int v1, int v2) throws IOException
  {
    int endian = 0;
    byte b0 = dataStream.readByte();
    byte b1 = dataStream.readByte();
    byte b2 = dataStream.readByte();
    // Header is the bytes 'V', 'S' and a version byte; a mismatch is only logged and reading goes
    // on.
    if(86 != b0)
      System.out.println("VASSERT failed ::'V' == v");
    if(83 != b1)
      System.out.println("VASSERT failed ::'S' == s");
    if(117 != b2)
      System.out.println("VASSERT failed ::_SPRITE_DATA_VERSION_ == version");
    endian = dataStream.readByte();
    // A zero flag byte means the shorts read below must be byte-swapped after reading.
    endian = endian == 0 ? 1 : 0;
    spriteCount = dataStream.readByte();
    partCount = dataStream.readByte();
    // Counts are stored as unsigned bytes; for example byte -56 becomes 200, so up to 255 entries.
    if(spriteCount < 0)
      spriteCount += 256;
    if(partCount < 0)
      partCount += 256;
    spriteX = new short[spriteCount];
    this.spriteY = new short[spriteCount];
    spriteWidth = new short[spriteCount];
    spriteHeight = new short[spriteCount];
    spriteSrcX = new short[spriteCount];
    spriteSrcY = new short[spriteCount];
    spriteSrcW = new short[spriteCount];
    spriteSrcH = new short[spriteCount];
    this.spriteAnchorX = new short[spriteCount];
    spriteAnchorY = new short[spriteCount];
    // Each field is stored as one column for all sprites in turn, so this loop order must match
    // the file layout.
    for(int index = 0; index < spriteCount; index++)
      spriteX[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      this.spriteY[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteWidth[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteHeight[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteSrcX[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteSrcY[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteSrcW[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteSrcH[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      this.spriteAnchorX[index] = dataStream.readShort();
    for(int index = 0; index < spriteCount; index++)
      spriteAnchorY[index] = dataStream.readShort();
    // Swapping happens after all columns are read, since the stream reads big-endian shorts.
    if(endian != 0)
    {
      for(int index = 0; index < spriteCount; index++)
      {
        spriteX[index] = BaseCanvas.swapShortBytes(spriteX[index]);
        this.spriteY[index] = BaseCanvas.swapShortBytes(this.spriteY[index]);
        spriteWidth[index] = BaseCanvas.swapShortBytes(spriteWidth[index]);
        spriteHeight[index] = BaseCanvas.swapShortBytes(spriteHeight[index]);
        spriteSrcX[index] = BaseCanvas.swapShortBytes(spriteSrcX[index]);
        spriteSrcY[index] = BaseCanvas.swapShortBytes(spriteSrcY[index]);
        spriteSrcW[index] = BaseCanvas.swapShortBytes(spriteSrcW[index]);
        spriteSrcH[index] = BaseCanvas.swapShortBytes(spriteSrcH[index]);
        this.spriteAnchorX[index] = BaseCanvas.swapShortBytes(this.spriteAnchorX[index]);
        spriteAnchorY[index] = BaseCanvas.swapShortBytes(spriteAnchorY[index]);
      }
    }
    // With no parts the part arrays stay null, so readers must check partCount first.
    if(partCount > 0)
    {
      partX = new short[partCount];
      partY = new short[partCount];
      partWidth = new short[partCount];
      partHeight = new short[partCount];
      partFrames = new byte[partCount];
      partFlags = new byte[partCount];
      for(int index = 0; index < partCount; index++)
        partX[index] = dataStream.readShort();
      for(int index = 0; index < partCount; index++)
        partY[index] = dataStream.readShort();
      for(int index = 0; index < partCount; index++)
        partWidth[index] = dataStream.readShort();
      for(int index = 0; index < partCount; index++)
        partHeight[index] = dataStream.readShort();
      for(int index = 0; index < partCount; index++)
        partFrames[index] = dataStream.readByte();
      for(int index = 0; index < partCount; index++)
        partFlags[index] = dataStream.readByte();
      // Only the short columns are swapped; frames and flags are single bytes.
      if(endian != 0)
        for(int index = 0; index < partCount; index++)
        {
          partX[index] = BaseCanvas.swapShortBytes(partX[index]);
          partY[index] = BaseCanvas.swapShortBytes(partY[index]);
          partWidth[index] = BaseCanvas.swapShortBytes(partWidth[index]);
          partHeight[index] = BaseCanvas.swapShortBytes(partHeight[index]);
        }
      partPixelsA = new byte[partCount][];
      partPixelsB = new byte[partCount][];
      partPixelsC = new byte[partCount][];
      partPixelsD = new byte[partCount][];
      for(int index = 0; index < partCount; index++)
      {
        // The stored frame count is unsigned, up to 255.
        int frameCount = partFrames[index] & 0xFF;
        partPixelsA[index] = new byte[frameCount];
        partPixelsB[index] = new byte[frameCount];
        partPixelsC[index] = new byte[frameCount];
        partPixelsD[index] = new byte[frameCount];
        // Per part, all A bytes come before all B, C and D bytes.
        for(int frame = 0; frame < frameCount; frame++)
          partPixelsA[index][frame] = dataStream.readByte();
        for(int frame = 0; frame < frameCount; frame++)
          partPixelsB[index][frame] = dataStream.readByte();
        for(int frame = 0; frame < frameCount; frame++)
          partPixelsC[index][frame] = dataStream.readByte();
        for(int frame = 0; frame < frameCount; frame++)
          partPixelsD[index][frame] = dataStream.readByte();
      }
    }
  }
}
