/*
 * Measures and draws strings using glyphs cut from one image. Call readMetrics before measuring or
 * drawing, because it fills the glyph table that every other method reads. Each table int packs a
 * glyph's source x and y, advance, height and vertical offset. Characters below 33 take the fixed
 * space width, and table entries of -1 add nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BitmapFont {
  private Image image = null;
  private int[] glyphTable = null;

  public int lineHeight = 0;
  public int charSpacing = 0;
  public int spaceWidth = 0;
  
    public BitmapFont(Image i) {
       image = i;

    }

  public final void readMetrics(DataInputStream in) throws IOException {
	lineHeight = in.readUnsignedByte();
	lineHeight = in.readUnsignedByte();
	charSpacing = in.readUnsignedByte();
	spaceWidth = in.readUnsignedByte();
	// The table holds 223 entries, one for each character code from 33 to 255, so entry c - 33
	// belongs to char c.
	glyphTable = new int[223];

	for (int i = 0; i < 223; i++) {
	  glyphTable[i] = in.readInt();
	}
  }

  public final int unpackImageX(final int glyph) {
	return glyph & 0xff;
  }

  public final int unpackImageY(final int glyph) {
	return (glyph & 0xff00) >> 8;
  }

  public final int unpackAdvance(final int glyph) {
	// Bits 16 to 21 hold the advance, 0 to 63, which is also the width of the region drawn from
	// the image.
	return (glyph & 0x3f0000) >> 16;
  }

  public final int unpackHeight(final int glyph) {
	return (glyph & 0x7c00000) >> 22;
  }

  public final int unpackOffsetY(final int glyph) {
	// The unsigned shift keeps the top bit from sign-extending, so the offset stays between 0 and
	// 31.
	return (glyph & 0xf8000000) >>> 27;
  }

  public final int measureText(String s) {
	return measureRange(s, 0, s.length());
  }

  public final int measureRange(String s, int start, int length) {
	int width = 0;
	
	// The end is clamped to the string length; start itself is not checked.
	int end = start + length;
	if (end > s.length()) {
	  end = s.length();
	}
	
	for (int i = start; i < end; i++) {
	  char c;
	  if ((c = s.charAt(i)) >= 33) {
		int glyph;
		if ((glyph = glyphTable[c - 33]) != -1) {
		  // Spacing is added after every glyph, including the last one. With advance 5 and spacing
		  // 1, "AB" measures 12.
		  width += unpackAdvance(glyph) + charSpacing;
		}
	  } else {
		width += spaceWidth;
	  }
	}
	return width;
  }

    public final void drawText(Canvas2 canvas, String s, int x, int y) {

	for (int i = 0; i != s.length(); i++) {
	  char c;
	  if ((c = s.charAt(i)) >= 33) {
		int glyph;
		if ((glyph = glyphTable[c - 33]) != -1) {
		  canvas.drawImageRegion(this.image, x, y + unpackOffsetY(glyph), unpackAdvance(glyph),
				 unpackHeight(glyph),
				 unpackImageX(glyph), unpackImageY(glyph));
		  x += unpackAdvance(glyph) + charSpacing;
		}
	  } else {
		x += spaceWidth;
	  }
	}
  }//drawText()
  
}//BitmapFont
