/*
 * Draws one line of text in a bitmap font, either a literal string or a table entry from
 * BaseCanvas.getString, aligned left, centred or right. onActivate loads the font from the stored
 * ids and then sets the text, replacing the first %version with the MIDlet-Version property and
 * resizing to the measured text when sizing is asked. onDeactivate drops text and font and
 * restores the index read in readExtra.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public final class LoadScreen extends Body
{
  public BitmapFont font;

  private String text;

  private int alignment;

  private int textIndex;

  private int imageIndex;

  private int imageFile;

  public int maskIndex;

  public int maskFile;

  private int metricsIndex;

  private int metricsFile;

  private int textWidth;

  private int textHeight;

  private boolean autoSize;

  private int savedIndex;

  public LoadScreen(BaseCanvas baseCanvas)
  {
    super(baseCanvas);
    textIndex = -1;
    autoSize = true;
    classId = 1;
  }

  /**
   * Settings come from fixed slots: 3 alignment, 4 text index, 5 to 10 font ids, 11 sizing flag.
   */
  public LoadScreen(BaseCanvas baseCanvas, int properties[])
  {
    super(baseCanvas);
    alignment = properties[3];
    textIndex = properties[4];
    autoSize = properties[11] != 0;
    imageIndex = properties[5];
    imageFile = properties[6];
    maskIndex = properties[7];
    maskFile = properties[8];
    metricsIndex = properties[9];
    metricsFile = properties[10];
    text = null;
    classId = 1;
  }

  public final void setText(String text, boolean resize) throws IOException
  {
    if(text == null)
      return;
    // A different string object is copied and the index is cleared, so paint uses this text rather
    // than the table entry.
    if(text != this.text)
    {
      this.text = new String(text);
      int iVersion;
      if((iVersion = text.indexOf("%version")) >= 0)
      {
        // The eight characters of %version are skipped after the inserted version.
        this.text = (new StringBuffer()).append(text.substring(0, iVersion)).append(((MIDlet)super.owner.host).getAppProperty("MIDlet-Version")).append(text.substring(iVersion + 8)).toString();
      }
      textIndex = -1;
    }
    if(resize && font != null)
    {
      // Measures the text with the version filled in, plus one pixel of margin on each side.
      textWidth = font.measureText(this.text) + 2;
      if(alignment == 1)
        textWidth++;
      textHeight = font.lineHeight;
      setSize(textWidth, textHeight);
    }
  }

  public final void setTextIndex(int index, boolean resize) throws IOException
  {
    textIndex = index;
    if(index == -1)
      setText("", resize);
    else
      setText(BaseCanvas.getString(index), resize);
  }

  public final void paint(Canvas2 canvas)
  {
    int x = 1;
    super.paint(canvas);
    canvas.translate(super.bounds.x, super.bounds.y);
    canvas.translate(contentRect.x, contentRect.y);
    String shownText;
    int textWidth;
    // With no stored text but a valid index, the table string is measured here; otherwise the
    // stored width minus the two margin pixels is used.
    if((shownText = text) == null && textIndex >= 0)
    {
      (shownText = BaseCanvas.getString(textIndex)).length();
      textWidth = font.measureText(shownText);
    } else
    {
      textWidth = this.textWidth - 2;
    }
    if(shownText != null)
    {
      switch(alignment)
      {
      default:
        break;

      case 1:
        // Centred: with a box 51 wide and text 46 wide, x is (51 - 46 + 1) >> 1 = 3.
        x = this.textWidth - textWidth + 1 >> 1;
        break;

      case 2:
        x = this.textWidth - textWidth;
        break;
      }
      font.drawText(canvas, shownText, x, 1);
    }
    canvas.translate(-contentRect.x, -contentRect.y);
    canvas.translate(-super.bounds.x, -super.bounds.y);
  }

  public final void readExtra(DataInputStream dataStream) throws IOException
  {
    // Three leading ints are read and discarded, keeping the stream in step.
    dataStream.readInt();
    dataStream.readInt();
    dataStream.readInt();
    alignment = dataStream.readShort();
    textIndex = dataStream.readShort();
    imageIndex = dataStream.readShort();
    imageFile = dataStream.readShort();
    maskIndex = dataStream.readShort();
    maskFile = dataStream.readShort();
    metricsIndex = dataStream.readShort();
    metricsFile = dataStream.readShort();
    autoSize = dataStream.readBoolean();
    // Kept so onDeactivate can restore the index, since setText sets textIndex to -1 whenever it
    // takes a new string.
    savedIndex = textIndex;
  }

  public final void onActivate() throws IOException
  {
    // Each stored id pair is passed file first, as loadFont takes it.
    font = super.owner.loadFont(imageFile, imageIndex, maskFile, maskIndex, metricsFile, metricsIndex);
    if(textIndex >= 0)
      setTextIndex(textIndex, autoSize);
    else
      setText(text, autoSize);
  }

  public final void onDeactivate()
  {
    text = null;
    font = null;
    textIndex = savedIndex;
  }

}
