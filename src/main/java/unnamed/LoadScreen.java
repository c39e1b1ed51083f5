package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public final class LoadScreen extends Body
{
  public BitmapFont renderer;

  private String text;

  private int alignment;

  private int textIndex;

  private int x;

  private int y;

  public int width;

  public int height;

  private int padX;

  private int padY;

  private int textWidth;

  private int textY;

  private boolean wrapText;

  private int savedIndex;

  public LoadScreen(BaseCanvas baseCanvas)
  {
    super(baseCanvas);
    textIndex = -1;
    wrapText = true;
    classId = 1;
  }

  public LoadScreen(BaseCanvas baseCanvas, int properties[])
  {
    super(baseCanvas);
    alignment = properties[3];
    textIndex = properties[4];
    wrapText = properties[11] != 0;
    x = properties[5];
    y = properties[6];
    width = properties[7];
    height = properties[8];
    padX = properties[9];
    padY = properties[10];
    text = null;
    classId = 1;
  }

  public final void setText(String text, boolean resize) throws IOException
  {
    if(text == null)
      return;
    // Compares references, so an equal string in a new object is still copied and the index reset.
    if(text != this.text)
    {
      this.text = new String(text);
      int iVersion;
      if((iVersion = text.indexOf("%version")) >= 0)
      {
        // "%version" is 8 characters, so the text resumes right after the placeholder.
        this.text = (new StringBuffer()).append(text.substring(0, iVersion)).append(((MIDlet)super.owner.host).getAppProperty("MIDlet-Version")).append(text.substring(iVersion + 8)).toString();
      }
      this.text.length();
      textIndex = -1;
    }
    if(resize && renderer != null)
    {
      // Measures the text with the version filled in, plus one pixel of margin on each side.
      textWidth = renderer.measureText(this.text) + 2;
      if(alignment == 1)
        textWidth++;
      textY = renderer.lineHeight;
      setSize(textWidth, textY);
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

  public final void paint(Canvas2 canvas2)
  {
    int x = 1;
    super.paint(canvas2);
    canvas2.translate(super.bounds.x, super.bounds.y);
    canvas2.translate(contentRect.x, contentRect.y);
    String tempText;
    int textWidth;
    // With no set text the indexed string is drawn, measured fresh since textWidth was not set for
    // it.
    if((tempText = text) == null && textIndex >= 0)
    {
      (tempText = BaseCanvas.getString(textIndex)).length();
      textWidth = renderer.measureText(tempText);
    } else
    {
      textWidth = this.textWidth - 2;
    }
    if(tempText != null)
    {
      switch(alignment)
      {
      default:
        break;

      case 1: // '\001'
        // Centers within the stored width; for example 40 and 31 give (40-31+1)>>1 = 5.
        x = this.textWidth - textWidth + 1 >> 1;
        break;

      case 2: // '\002'
        x = this.textWidth - textWidth;
        break;
      }
      renderer.drawText(canvas2, tempText, x, 1);
    }
    canvas2.translate(-contentRect.x, -contentRect.y);
    canvas2.translate(-super.bounds.x, -super.bounds.y);
  }

  public final void readExtra(DataInputStream dataStream) throws IOException
  {
    // Three leading ints in the record are skipped.
    dataStream.readInt();
    dataStream.readInt();
    dataStream.readInt();
    alignment = dataStream.readShort();
    textIndex = dataStream.readShort();
    x = dataStream.readShort();
    y = dataStream.readShort();
    width = dataStream.readShort();
    height = dataStream.readShort();
    padX = dataStream.readShort();
    padY = dataStream.readShort();
    wrapText = dataStream.readBoolean();
    // Kept so reset can restore the loaded index after setText cleared it.
    savedIndex = textIndex;
  }

  public final void onActivate() throws IOException
  {
    // The stored y, x, height, width and pads are passed in this order.
    renderer = super.owner.loadSprite(y, x, height, width, padY, padX);
    if(textIndex >= 0)
      setTextIndex(textIndex, wrapText);
    else
      setText(text, wrapText);
  }

  public final void onDeactivate()
  {
    text = null;
    renderer = null;
    textIndex = savedIndex;
  }

}
