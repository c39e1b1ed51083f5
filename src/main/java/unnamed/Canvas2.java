/*
 * Wraps a Graphics with a movable origin, a clip rectangle kept in step with the Graphics clip,
 * and a growing dirty rectangle. Each drawing call adds the origin, tests or narrows the clip,
 * draws, and adds the part inside the clip to dirtyArea. A caller can therefore call
 * resetDirtyArea before a frame and read dirtyArea after it. Region draws save and restore the
 * clip on a stack, so pushClipState and popClip must pair.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Canvas2
{
  private Graphics graphics;
  
  /**
   * Current clip in surface coordinates, first the full surface; every change is copied to
   * graphics.
   */
  private Rect clip = new Rect();
  
  public Rect dirtyArea = new Rect();
  
  /**
   * Added to every drawing coordinate; translate shifts it, so a translate is undone with the
   * negated offsets.
   */
  public int originX;
  
  public int originY;
  
  private int width;
  
  public int height;
  
  /**
   * Shared working rect, overwritten by each drawing and clip call, so it must not be held across
   * calls.
   */
  private Rect scratchRect = new Rect();
  
  /**
   * All sixteen slots are allocated up front and filled with set, so clip nesting is limited to
   * sixteen levels.
   */
  private Rect[] clipStack = new Rect[16];
  
  private int clipDepth;
  
  public Canvas2(Graphics graphics, int width, int height)
  {
    this.graphics = graphics;
    this.width = width;
    this.height = height;
    clip.set(0, 0, width, height);
    for(int index = 0; index < 16; index++)
      clipStack[index] = new Rect();
  }
  
  public final boolean drawImage(Image image, int positionX, int positionY)
  {
    int x = positionX + originX;
    int y = positionY + originY;
    scratchRect.set(x, y, image.getWidth(), image.getHeight());
    // An image wholly outside the clip is skipped and returns false; otherwise scratchRect, as
    // intersect leaves it, is what gets marked dirty.
    if(scratchRect.intersect(clip))
    {
      graphics.drawImage(image, x, y, 20);
      addDirty(scratchRect);
      return true;
    } else
    {
      return false;
    }
  }
  
  public final boolean drawImageFlipped(Image image, int positionX, int positionY, int flags)
  {
    int x = positionX + originX;
    int y = positionY + originY;
    scratchRect.set(x, y, image.getWidth(), image.getHeight());
    if(scratchRect.intersect(clip))
    {
      if(flags != 0)
      {
        // Both top bits give transform 3, 0x80000000 alone gives 2, and 0x40000000 alone gives 1;
        // a nonzero value with neither bit prints the assert and still uses 1.
        int type = 0;
        if((flags & 0xc0000000) == 0xc0000000)
          type = 3;
        else if((flags & 0x80000000) != 0)
          type = 2;
        else
        {
          if((flags & 0x40000000) == 0)
            System.out.println("VASSERT failed ::(iFlags & kFlipFlag) != 0");
          type = 1;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), type, x, y, 20);
      } else
      {
        graphics.drawImage(image, x, y, 20);
      }
      addDirty(scratchRect);
      return true;
    } else
    {
      return false;
    }
  }
  
  public final boolean drawImageRegion(Image image, int positionX, int positionY, int width, int height, int offsetX, int offsetY)
  {
    int x = positionX + originX;
    int y = positionY + originY;
    scratchRect.set(x, y, width, height);
    // The clip is narrowed to the target box for this draw only, so the whole image can be drawn
    // with only the region showing; popClip restores it.
    pushClipState();
    if(intersectClip(scratchRect))
    {
      addDirty(scratchRect);
      // The shift puts the region at (x, y): with offsetX 16 and width 16 the image lands at x -
      // 16, so its columns 16 to 31 fill the box.
      graphics.drawImage(image, x - offsetX, y - offsetY, 20);
    }
    popClip();
    return true;
  }
  
  public final boolean drawImageRegionFlipped(Image image, int positionX, int positionY, int width, int height, int offsetX, int offsetY, int flags)
  {
    int x = positionX + originX;
    int y = positionY + originY;
    scratchRect.set(x, y, width, height);
    pushClipState();
    if(intersectClip(scratchRect))
    {
      addDirty(scratchRect);
      if(flags != 0)
      {
        int type = 0;
        if((flags & 0xc0000000) == 0xc0000000)
          type = 3;
        else if((flags & 0x80000000) != 0)
          type = 2;
        else
        {
          if((flags & 0x40000000) == 0)
            System.out.println("VASSERT failed ::(iFlags & kFlipFlag) != 0");
          type = 1;
        }
        graphics.drawRegion(image, offsetX, offsetY, width, height, type, x, y, 20);
      } else
      {
        graphics.drawImage(image, x - offsetX, y - offsetY, 20);
      }
    }
    popClip();
    return true;
  }
  
  public final boolean drawRectOutline(Rect rect, int color)
  {
    if(rect != null)
      scratchRect.set(rect.x + originX, rect.y + originY, rect.width, rect.height);
    else
    {
      // A null rect outlines the visible part of the whole surface, with the height cut by one.
      scratchRect.set(0, 0, width, height);
      scratchRect.intersect(clip);
      scratchRect.height--;
    }
    int colorSave = graphics.getColor();
    graphics.setColor(color);
    // Width and height are reduced by one because drawRect covers one pixel more than its
    // arguments.
    graphics.drawRect(scratchRect.x, scratchRect.y, scratchRect.width - 1, scratchRect.height - 1);
    graphics.setColor(colorSave);
    // The outline is already drawn; only its part inside the clip is marked dirty.
    if(scratchRect.intersect(clip))
    {
      addDirty(scratchRect);
      return true;
    } else
    {
      return false;
    }
  }
  
  public final boolean fillRect(Rect rect, int color)
  {
    if(rect != null)
      scratchRect.set(rect.x + originX, rect.y + originY, rect.width, rect.height);
    else
      scratchRect.set(0, 0, width, height);
    if(scratchRect.intersect(clip))
    {
      addDirty(scratchRect);
      int colorSave = graphics.getColor();
      graphics.setColor(color);
      graphics.fillRect(scratchRect.x, scratchRect.y, scratchRect.width, scratchRect.height);
      graphics.setColor(colorSave);
      return true;
    } else
    {
      return false;
    }
  }
  
  public final boolean drawLine(int startX, int startY, int endX, int endY, int color)
  {
    int xLeft = startX + originX;
    int yLeft = startY + originY;
    int xRight = endX + originX;
    int yRight = endY + originY;
    int colorSave = graphics.getColor();
    graphics.setColor(color);
    graphics.drawLine(xLeft, yLeft, xRight, yRight);
    graphics.setColor(colorSave);
    // The dirty box takes in both ends: a line from (2, 5) to (7, 1) marks x 2, y 1, width 6,
    // height 5.
    markDirty(Math.min(xLeft, xRight), Math.min(yLeft, yRight), Math.abs(xRight - xLeft) + 1, Math.abs(yRight - yLeft) + 1);
    return true;
  }
  
  public final boolean drawPoint(int pointX, int pointY, int color)
  {
    int x = pointX + originX;
    int y = pointY + originY;
    int colorSave = graphics.getColor();
    graphics.setColor(color);
    graphics.drawLine(x, y, x, y);
    graphics.setColor(colorSave);
    markDirty(x, y, 1, 1);
    return true;
  }
  
  public final void resetDirtyArea()
  {
    // A zero width marks the dirty area as empty, so the next addDirty copies instead of uniting.
    dirtyArea.width = 0;
  }
  
  public final void markDirty(int positionX, int positionY, int width, int height)
  {
    scratchRect.set(positionX, positionY, width, height);
    if(scratchRect.intersect(clip))
      addDirty(scratchRect);
  }
  
  // Grows the accumulated area in dirtyArea by the given rect
  public final void addDirty(Rect rect)
  {
    if(dirtyArea.width != 0)
      dirtyArea.union(rect);
    else
      dirtyArea.set(rect);
  }
  
  public final void setClipRect(Rect rect)
  {
    // Takes the rect as given, not limited to the surface, unlike resetClip and setClipArea.
    clip.set(rect);
    graphics.setClip(clip.x, clip.y, clip.width, clip.height);
  }
  
  public final void setClipArea(int positionX, int positionY, int width, int height)
  {
    scratchRect.set(positionX, positionY, width, height);
    resetClip(scratchRect);
  }
  
  public final void setOrigin(int originX, int originY)
  {
    this.originX = originX;
    this.originY = originY;
  }
  
  public final void translate(int offsetX, int offsetY)
  {
    originX += offsetX;
    originY += offsetY;
  }
  
  public final void pushClipState()
  {
    // Saves the clip by value into the next slot; the Graphics clip stays as it is until a later
    // intersect or pop.
    clipStack[clipDepth++].set(clip);
  }
  
  public final void popClip()
  {
    clip.set(clipStack[--clipDepth]);
    graphics.setClip(clip.x, clip.y, clip.width, clip.height);
  }
  
  public final void copyClipTo(Rect rect)
  {
    rect.set(clip);
  }
  
  public final boolean isVisible(Rect rect)
  {
    // The clip stays narrowed after this call, so a caller that needs the old clip must push it
    // first.
    scratchRect.set(rect.x + originX, rect.y + originY, rect.width, rect.height);
    return intersectClip(scratchRect);
  }
  
  public final boolean intersectClip(Rect rect)
  {
    boolean result = clip.intersect(rect);
    graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    return result;
  }
  
  public final void resetClip(Rect rect)
  {
    // Starts from the full surface, so a rect reaching past the edges is cut to it; null resets to
    // the full surface.
    clip.set(0, 0, width, height);
    if(rect != null)
      clip.intersect(rect);
    graphics.setClip(clip.x, clip.y, clip.width, clip.height);
  }
}
