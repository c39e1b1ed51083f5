/*
 * Represents a rectangular UI element with an outer bounds rectangle and an inner content
 * rectangle inset by margins, plus a one-pixel border when alignFlags bit 2 is set. load reads its
 * layout from a stream and passes any trailing data to readExtra. resize and setSize keep the two
 * rectangles consistent, and both end in updatePosition. updatePosition places the element from
 * its alignment and anchor, measured against the parent Container's content size, the owner's
 * screen or view size, or the prev element, and then asks the parent to lay out its children.
 * Coordinates in bounds are relative to the parent's content area, which getAbsoluteX and
 * getAbsoluteY resolve by walking parentGroup links.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Body {

   /**
    * Content area relative to the top-left of bounds: its x and y are the margins, plus one when a
    * border is drawn.
    */
   public Rect contentRect;
   /**
    * Outer rectangle; x and y are relative to the parent's content origin, and are used directly
    * when parentGroup is null.
    */
   public Rect bounds;

   public int marginX;
   public int marginY;

   public int id;
   public int alignFlags;

   public int anchorX;
   public int anchorY;

   public int layoutFlags;

   public boolean enabled;
   public boolean focusable;
   public boolean active;

   public int horizontalAlign;
   public int verticalAlign;

   public int horizontalAnchor;
   public int verticalAnchor;

   /**
    * Enclosing container; getAbsoluteX/Y walk its chain and updatePosition queries it, and null
    * means the element sits directly on the owner's screen.
    */
   public Container parentGroup;
   public Body next;
   /**
    * Preceding element; alignment values 4 to 6 position this element relative to it.
    */
   public Body prev;
   public int zOrder;
   public int classId;
   public BaseCanvas owner;
   public int fillColor;
   public int borderColor;

   public Body(BaseCanvas owner) {
      this.contentRect = new Rect();
      this.bounds = new Rect();
      this.owner = owner;
      // -1 marks zOrder and classId as unassigned; Normal, for one, sets its own classId.
      this.zOrder = -1;
      this.classId = -1;
      this.focusable = true;
      this.enabled = true;
      this.contentRect.reset();
      this.bounds.reset();
   }

   /**
    * Reads fields in a fixed order that the stream must follow: id, bounds, content size, margins,
    * four ints, enabled, the alignment and anchor settings, the anchor point, focusable, and then
    * subclass data. contentRect.x and y are not read and nothing is repositioned, so they keep
    * their earlier values until resize or setSize sets them.
    */
   public final void load(DataInputStream dataStream) throws IOException {
      this.id = dataStream.readInt();
      this.bounds.x = dataStream.readShort();
      this.bounds.y = dataStream.readShort();
      this.bounds.width = dataStream.readShort();
      this.bounds.height = dataStream.readShort();
      this.contentRect.width = dataStream.readShort();
      this.contentRect.height = dataStream.readShort();
      this.marginX = dataStream.readShort();
      this.marginY = dataStream.readShort();
      // The margin checks only print a message, and loading continues with a negative margin.
      if (this.marginX < 0) {
         System.out.println("VASSERT failed ::m_iMarginX >= 0");
      }

      if (this.marginY < 0) {
         System.out.println("VASSERT failed ::m_iMarginY >= 0");
      }

      this.alignFlags = dataStream.readInt();
      this.fillColor = dataStream.readInt();
      this.borderColor = dataStream.readInt();
      this.layoutFlags = dataStream.readInt();
      this.enabled = dataStream.readBoolean();
      this.horizontalAlign = dataStream.readShort();
      this.verticalAlign = dataStream.readShort();
      this.horizontalAnchor = dataStream.readShort();
      this.verticalAnchor = dataStream.readShort();
      this.anchorX = dataStream.readShort();
      this.anchorY = dataStream.readShort();
      this.focusable = dataStream.readBoolean();
      // Subclass hook; its bytes come after every base field in the stream.
      this.readExtra(dataStream);
   }

   /**
    * The fill is drawn before the outline so the outline stays on top, in fillColor and
    * borderColor.
    */
   public void paint(Canvas2 canvas) {
      if ((this.alignFlags & 1) != 0) {
         canvas.fillRect(this.bounds, this.fillColor);
      }

      if ((this.alignFlags & 2) != 0) {
         canvas.drawRectOutline(this.bounds, this.borderColor);
      }

   }

   /**
    * Empty by default; subclasses override it to read their extra fields from the same stream.
    */
   public void readExtra(DataInputStream dataStream) throws IOException {
   }

   public void onActivate() throws IOException {
   }

   /**
    * The hook runs first, so active is still false while onActivate executes, and it stays
    * unchanged if the hook throws.
    */
   public final void activate() throws IOException {
      this.onActivate();
      this.active = true;
   }

   public void onDeactivate() throws IOException {
   }

   /**
    * Same order as activate: active is still true while onDeactivate runs and is cleared only if
    * the hook returns normally.
    */
   public final void deactivate() throws IOException {
      this.onDeactivate();
      this.active = false;
   }

   /**
    * Takes the outer size and derives the content rectangle from it, the reverse of setSize. With
    * bit 2 set, width 50 and marginX 3 give content x 4 and width 50 - 6 - 2 = 42; without it, x 3
    * and width 44. The asserts only print, so an outer size smaller than the margins yields a
    * negative content size.
    */
   public void resize(int width, int height) {
      if (width < 0) {
         System.out.println("VASSERT failed ::iX >= 0");
      }

      if (height < 0) {
         System.out.println("VASSERT failed ::iY >= 0");
      }

      this.bounds.width = width;
      this.bounds.height = height;

      // The extra 1 and 2 reserve a one-pixel border on each side when the outline is drawn.
      if ((this.alignFlags & 2) != 0) {
         if (width < 2 + (this.marginX << 1)) {
            System.out.println("VASSERT failed ::iX >= 2+(m_iMarginX<<1)");
         }

         if (height < 2 + (this.marginY << 1)) {
            System.out.println("VASSERT failed ::iY >= 2+(m_iMarginY<<1)");
         }

         this.contentRect.x = 1 + this.marginX;
         this.contentRect.y = 1 + this.marginY;
         this.contentRect.width = this.bounds.width - (this.marginX << 1) - 2;
         this.contentRect.height = this.bounds.height - (this.marginY << 1) - 2;
      } else {
         if (width < this.marginX << 1) {
            System.out.println("VASSERT failed ::iX >= (m_iMarginX<<1)");
         }

         if (height < this.marginY << 1) {
            System.out.println("VASSERT failed ::iY >= (m_iMarginY<<1)");
         }

         this.contentRect.x = this.marginX;
         this.contentRect.y = this.marginY;
         this.contentRect.width = this.bounds.width - (this.marginX << 1);
         this.contentRect.height = this.bounds.height - (this.marginY << 1);
      }

      // Re-anchoring is needed because centred and far-edge anchors depend on the new width and
      // height.
      this.updatePosition();
   }

   /**
    * This is the reverse of resize: the content size is given and the outer size is derived.
    * Content 90, marginX 4 and bit 2 give an outer width of 100.
    */
   public void setSize(int width, int height) {
      if (width < 0) {
         System.out.println("VASSERT failed ::iX >= 0");
      }

      if (height < 0) {
         System.out.println("VASSERT failed ::iY >= 0");
      }

      this.contentRect.width = width;
      this.contentRect.height = height;
      if ((this.alignFlags & 2) != 0) {
         this.contentRect.x = 1 + this.marginX;
         this.contentRect.y = 1 + this.marginY;
         this.bounds.width = this.contentRect.width + (this.marginX << 1) + 2;
         this.bounds.height = this.contentRect.height + (this.marginY << 1) + 2;
      } else {
         this.contentRect.x = this.marginX;
         this.contentRect.y = this.marginY;
         this.bounds.width = this.contentRect.width + (this.marginX << 1);
         this.bounds.height = this.contentRect.height + (this.marginY << 1);
      }

      this.updatePosition();
   }

   public final void setAnchor(int x, int y) {
      this.anchorX = x;
      this.anchorY = y;
      this.updatePosition();
   }

   public final void setAlignment(int horizontal, int vertical) {
      this.horizontalAlign = horizontal;
      this.verticalAlign = vertical;
      this.updatePosition();
   }

   /**
    * Unlike setAnchor, translate and setLocation neither rerun updatePosition nor notify the
    * parent; a later updatePosition overwrites x or y on any axis whose alignment is not 0.
    */
   public final void translate(int x, int y) {
      this.bounds.x += x;
      this.bounds.y += y;
   }

   public final void setLocation(int x, int y) {
      this.bounds.x = x;
      this.bounds.y = y;
   }

   /**
    * Adds each ancestor's bounds.x and content offset to this element's bounds.x. For example,
    * bounds.x 10 inside a top-level parent at bounds.x 20 with contentRect.x 5 gives 35.
    */
   public final int getAbsoluteX() {
      int total = this.bounds.x;

      for (Container group = this.parentGroup; group != null; group = group.parentGroup) {
         total += group.bounds.x + group.contentRect.x;
      }

      return total;
   }

   public final int getAbsoluteY() {
      int total = this.bounds.y;

      for (Container group = this.parentGroup; group != null; group = group.parentGroup) {
         total += group.bounds.y + group.contentRect.y;
      }

      return total;
   }

   /**
    * Places the element on each axis whose alignment is not 0; alignment 0 leaves that coordinate
    * untouched. The anchor picks which point of the element sits on anchorX/anchorY: 2 is the
    * middle, 3 is the far edge, and 0 derives it from the alignment (2 and 5 give the middle, 3
    * and 4 the far edge). Alignment then adds a base: 2 adds half and 3 the whole of the parent's
    * getContentWidth or the screen width, and 4 to 6 add the container's start, middle or end. For
    * example, width 40, anchor 2, alignment 2, no parent, screen width 176 and anchorX 0 give x =
    * -20 + 88 = 68.
    */
   public final void updatePosition() {
      int offset;
      if (this.horizontalAlign != 0) {
         offset = 0;
         // Anchor values other than 0, 2 and 3 leave the offset at 0, so anchorX then marks the
         // element's left edge.
         switch (this.horizontalAnchor) {
            case 0:
               switch (this.horizontalAlign) {
                  case 2:
                  case 5:
                     offset = this.bounds.width >> 1;
                     break;
                  case 3:
                  case 4:
                     offset = this.bounds.width;
                     break;
               }
               break;
            case 2:
               offset = this.bounds.width >> 1;
               break;
            case 3:
               offset = this.bounds.width;
         }

         this.bounds.x = -offset + this.anchorX;
         // Alignment 1, or any value not listed here, adds no base, which leaves x equal to
         // anchorX minus the offset.
         switch (this.horizontalAlign) {
            case 2:
               if (this.parentGroup != null) {
                  this.bounds.x += this.parentGroup.getContentWidth() >> 1;
               } else {
                  this.bounds.x += this.owner.getScreenWidth() >> 1;
               }
               break;
            case 3:
               if (this.parentGroup != null) {
                  this.bounds.x += this.parentGroup.getContentWidth();
               } else {
                  this.bounds.x += this.owner.getScreenWidth();
               }
               break;
            // Cases 4 to 6 measure from prev, the preceding element, rather than from the parent,
            // and they add nothing when prev is null.
            case 4:
               if (this.prev != null) {
                  this.bounds.x += this.prev.getX();
               }
               break;
            case 5:
               if (this.prev != null) {
                  this.bounds.x += this.prev.getX() + (this.prev.getWidth() >> 1);
               }
               break;
            case 6:
               if (this.prev != null) {
                  this.bounds.x += this.prev.getX() + this.prev.getWidth();
               }
         }
      }

      // Mirrors the horizontal pass, but the top-level base is the owner's view height rather than
      // the screen width.
      if (this.verticalAlign != 0) {
         offset = 0;
         switch (this.verticalAnchor) {
            case 0:
               switch (this.verticalAlign) {
                  case 2:
                  case 5:
                     offset = this.bounds.height >> 1;
                     break;
                  case 3:
                  case 4:
                     offset = this.bounds.height;
                     break;
               }
               break;
            case 2:
               offset = this.bounds.height >> 1;
               break;
            case 3:
               offset = this.bounds.height;
         }

         this.bounds.y = -offset + this.anchorY;
         switch (this.verticalAlign) {
            case 2:
               if (this.parentGroup != null) {
                  this.bounds.y += this.parentGroup.getContentHeight() >> 1;
               } else {
                  this.bounds.y += this.owner.getViewHeight() >> 1;
               }
               break;
            case 3:
               if (this.parentGroup != null) {
                  this.bounds.y += this.parentGroup.getContentHeight();
               } else {
                  this.bounds.y += this.owner.getViewHeight();
               }
               break;
            case 4:
               if (this.prev != null) {
                  this.bounds.y += this.prev.getY();
               }
               break;
            case 5:
               if (this.prev != null) {
                  this.bounds.y += this.prev.getY() + (this.prev.getHeight() >> 1);
               }
               break;
            case 6:
               if (this.prev != null) {
                  this.bounds.y += this.prev.getY() + this.prev.getHeight();
               }
         }
      }

      // Every reposition makes the parent lay out its children again, so resize, setSize,
      // setAnchor and setAlignment all trigger a parent layout.
      if (this.parentGroup != null) {
         this.parentGroup.layoutChildren();
      }

   }

   /**
    * With a parent, the parent repaints just this child; without one, the element is repainted as
    * a top-level Container.
    */
   public void repaint() {
      if (this.parentGroup != null) {
         this.parentGroup.repaintChild(this);
      } else {
         ((Container) this).repaintAll();
      }

   }

   public final int getX() {
      return this.bounds.x;
   }

   public final int getY() {
      return this.bounds.y;
   }

   public final int getWidth() {
      return this.bounds.width;
   }

   public final int getHeight() {
      return this.bounds.height;
   }

   public final int getContentX() {
      return this.contentRect.x;
   }

   public final int getContentY() {
      return this.contentRect.y;
   }

   public final int getContentWidth() {
      return this.contentRect.width;
   }

   public final int getContentHeight() {
      return this.contentRect.height;
   }

   public final int getLeft() {
      return this.bounds.x;
   }

   public final int getTop() {
      return this.bounds.y;
   }
}
