/*
 * Draws a sprite either as a whole Image, when spriteData is null, or as frames cut from a sprite
 * sheet that spriteData describes, optionally playing a timed animation. animIndex -1 means a
 * static frame; otherwise frameIndex is a step in the animation and drawFrame is the sheet frame
 * it maps to. Changes of frame or animation recompute drawFrame, then frameBounds, drawBounds and
 * transform, in that order because the bounds read drawFrame. advanceTime turns a time into a
 * frame, and paintAt draws from the cached drawBounds and transform. Flag bits select mirroring in
 * x (2) and y (1), reverse playback (4) and hiding (8).
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Shape {

   public ResourceBuffer spriteData;
   public Image image;
   /**
    * Scratch rectangle for paintAt, so drawing at another point never disturbs drawBounds.
    */
   public Rect renderBounds = new Rect();
   /**
    * Logical box of the frame or of the whole animation, read by the sprite size getters.
    */
   public Rect frameBounds = new Rect();
   /**
    * Box of the trimmed image region that is actually blitted at posX and posY.
    */
   public Rect drawBounds = new Rect();
   public int posX;
   public int posY;
   public int flags;
   public int animIndex;
   public int frameIndex;
   public int drawFrame;
   /**
    * Time last passed to advanceTime; startTime and endTime use the same units.
    */
   public int elapsedTime;
   public int startTime;
   public int endTime;
   /**
    * Canvas flip bits derived by updateFlags; 0 means the image is drawn unflipped.
    */
   public int transform;

   public Shape(Image image, ResourceBuffer spriteData) {
      this.image = image;
      this.spriteData = spriteData;
      this.animIndex = -1;
      // animIndex -1 and a drawFrame of 0 make a new shape show sheet frame 0, or the whole image
      // when there is no sprite data.
      this.updateFrameBounds();
      this.updateDrawBounds();
      this.updateFlags();
   }

   /**
    * Later calls that read image or spriteData will see null.
    */
   public final void release() {
      this.image = null;
      this.spriteData = null;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.updateFrameBounds();
      this.updateDrawBounds();
   }

   // Full length of the animation in milliseconds.
   public final int getAnimDuration(int anim) {
      if (this.spriteData == null) {
         System.out.println("VASSERT failed ::m_spriteData != null");
      }

      if (anim >= this.spriteData.animCount) {
         System.out.println("VASSERT failed ::iAnim < m_spriteData.iAnimCount");
      }

      // The rate in the low six bits must not be 0, because the duration divides by it; 12 frames
      // at 24 give 12 * 1000 / 24 = 500.
      int frameRate = this.spriteData.animFlags[anim] & 63;
      return (this.spriteData.animLength[anim] & 0xFF) * 1000 / frameRate;
   }

   public final int getSpriteWidth() {
      return this.frameBounds.width;
   }

   public final int getSpriteHeight() {
      return this.frameBounds.height;
   }

   /**
    * Places the logical box so its origin point lands on posX, posY: a static frame uses the
    * sprite's anchor and full size, and an animation uses its own origin and size. With flag 2,
    * width 20 and originX 5 become originX 14, mirroring the box around the point.
    */
   public final void computeFrameBounds(Rect bounds, int posX, int posY) {
      if (this.spriteData == null) {
         bounds.set(posX, posY, this.image.getWidth(), this.image.getHeight());
      } else {
         int originX;
         int originY;
         short width;
         short height;
         if (this.animIndex == -1) {
            originX = this.spriteData.spriteAnchorX[this.drawFrame];
            originY = this.spriteData.spriteAnchorY[this.drawFrame];
            width = this.spriteData.spriteFullWidth[this.drawFrame];
            height = this.spriteData.spriteFullHeight[this.drawFrame];
         } else {
            originX = this.spriteData.animOriginX[this.animIndex];
            originY = this.spriteData.animOriginY[this.animIndex];
            width = this.spriteData.animWidth[this.animIndex];
            height = this.spriteData.animHeight[this.animIndex];
         }

         if ((this.flags & 2) != 0) {
            originX = width - 1 - originX;
         }

         if ((this.flags & 1) != 0) {
            originY = height - 1 - originY;
         }

         bounds.set(posX - originX, posY - originY, width, height);
      }
   }

   /**
    * Places the trimmed image region; the origin is the anchor minus the trim, so anchor 10 and
    * trim 2 at posX 100 give x 92. In an animation the frame's own flips and offset apply first
    * and the shape's flips after, so two flips cancel, as in updateFlags.
    */
   public final void computeDrawBounds(Rect bounds, int posX, int posY) {
      if (this.spriteData == null) {
         bounds.set(posX, posY, this.image.getWidth(), this.image.getHeight());
      } else {
         int originX = this.spriteData.spriteAnchorX[this.drawFrame]
               - this.spriteData.spriteTrimX[this.drawFrame];
         int originY = this.spriteData.spriteAnchorY[this.drawFrame]
               - this.spriteData.spriteTrimY[this.drawFrame];
         short width = this.spriteData.spriteWidth[this.drawFrame];
         short height = this.spriteData.spriteHeight[this.drawFrame];
         if (this.animIndex != -1) {
            if ((this.spriteData.animFlips[this.animIndex][this.frameIndex] & 2) != 0) {
               originX = width - 1 - originX;
            }

            if ((this.spriteData.animFlips[this.animIndex][this.frameIndex] & 1) != 0) {
               originY = height - 1 - originY;
            }

            originX -= this.spriteData.animOffsetX[this.animIndex][this.frameIndex];
            originY -= this.spriteData.animOffsetY[this.animIndex][this.frameIndex];
         }

         if ((this.flags & 2) != 0) {
            originX = width - 1 - originX;
         }

         if ((this.flags & 1) != 0) {
            originY = height - 1 - originY;
         }

         bounds.set(posX - originX, posY - originY, width, height);
      }
   }

   /**
    * Shapes that are static or have no sprite data count as finished at once, and looping
    * animations (bit 64) never finish; the rest finish once the time last passed to advanceTime
    * passes endTime.
    */
   public final boolean isFinished(int time) {
      if (this.spriteData != null && this.animIndex != -1) {
         if ((this.spriteData.animFlags[this.animIndex] & 64) != 0) {
            return false;
         } else {
            return this.elapsedTime > this.endTime;
         }
      } else {
         return true;
      }
   }

   // Passing false hides the shape, true shows it again.
   public final void setVisible(boolean visible) {
      if (!visible) {
         this.flags |= 8;
      } else {
         // -9 clears only bit 8.
         this.flags &= -9;
      }

   }

   public final boolean isVisible() {
      return (this.flags & 8) == 0;
   }

   public final void setAnimation(int anim, int startTime) {
      // Switching to static keeps the sheet frame now on screen by copying drawFrame into
      // frameIndex.
      if (anim == -1) {
         this.animIndex = anim;
         this.frameIndex = this.drawFrame;
         this.startTime = startTime;
         this.endTime = this.startTime;
         this.updateFrameBounds();
         this.updateDrawBounds();
         this.updateFlags();
      } else {
         this.frameIndex = 0;
         this.startTime = startTime;
         this.endTime = this.startTime + this.getAnimDuration(anim);
         // animIndex is set before advanceTime, which returns early while it is -1; advanceTime
         // then measures the earlier elapsed time against the new start to place the frame.
         this.animIndex = anim;
         this.advanceTime(this.elapsedTime);
         // advanceTime refreshes the caches only when the frame index changes, so they are
         // refreshed here every time.
         this.updateDrawFrame();
         this.updateFrameBounds();
         this.updateDrawBounds();
         this.updateFlags();
      }
   }

   /**
    * Without an animation the index names a sheet frame, and with one it names a step within the
    * animation; without sprite data nothing happens.
    */
   public final void setFrame(int frameIndex) {
      if (this.spriteData != null) {
         this.frameIndex = frameIndex;
         this.updateDrawFrame();
         this.updateFrameBounds();
         this.updateDrawBounds();
         this.updateFlags();
      }
   }

   public final boolean advanceTime(int elapsedTime) {
      if (this.animIndex == -1) {
         return false;
      } else {
         if (this.spriteData == null) {
            System.out.println("VASSERT failed ::m_spriteData != null");
         }

         if (this.animIndex >= this.spriteData.animCount) {
            System.out.println("VASSERT failed ::m_iAnim < m_spriteData.iAnimCount");
         }

         boolean hasChanged = false;
         int previousFrame = this.frameIndex;
         this.elapsedTime = elapsedTime;
         // The frame is the elapsed time times the rate (the low 6 bits of animFlags) divided by
         // 1000. For example, 250 ms at 24 gives frame 6. Flag 4 plays the frames backwards.
         int frame = (this.elapsedTime - this.startTime)
               * (this.spriteData.animFlags[this.animIndex] & 63) / 1000;
         if ((this.flags & 4) != 0) {
            // Reversing maps step 0 to the last frame; with length 8, frame 2 becomes 5.
            frame = (this.spriteData.animLength[this.animIndex] & 0xFF) - frame - 1;
         }

         if ((this.spriteData.animFlags[this.animIndex] & 64) != 0) {
            // Java's remainder keeps the dividend's sign, so negative frames are brought back into
            // range; with length 8, -2 becomes 6 and 11 becomes 3.
            frame %= (this.spriteData.animLength[this.animIndex] & 0xFF);
            if (frame < 0) {
               frame += (this.spriteData.animLength[this.animIndex] & 0xFF);
            }

            this.frameIndex = frame;
         } else if (frame < 0) {
            this.frameIndex = 0;
         } else if (frame >= (this.spriteData.animLength[this.animIndex] & 0xFF)) {
            this.frameIndex = (this.spriteData.animLength[this.animIndex] & 0xFF) - 1;
         } else {
            this.frameIndex = frame;
         }

         if (this.frameIndex < 0) {
            System.out.println("VASSERT failed ::m_iFrame >= 0");
         }

         if (this.frameIndex >= (this.spriteData.animLength[this.animIndex] & 0xFF)) {
            System.out.println("VASSERT failed ::m_iFrame < m_spriteData.animLength[m_iAnim]");
         }

         // Returns true only when the frame index changed, and the caches are recomputed only
         // then.
         if (previousFrame != this.frameIndex) {
            hasChanged = true;
            this.updateDrawFrame();
            this.updateFrameBounds();
            this.updateDrawBounds();
            this.updateFlags();
         }

         return hasChanged;
      }
   }

   public final boolean paint(Canvas2 canvas) {
      return this.paintAt(canvas, this.posX, this.posY);
   }

   public final boolean paintAt(Canvas2 canvas, int x, int y) {
      boolean drawn;
      if ((this.flags & 8) != 0) {
         return false;
      } else {
         this.renderBounds.set(this.drawBounds);
         // Drawing at another point recomputes the box into renderBounds only, leaving posX, posY
         // and drawBounds unchanged.
         if (x != this.posX || y != this.posY) {
            this.computeDrawBounds(this.renderBounds, x, y);
         }

         // Without sprite data the whole image is drawn; otherwise only the region at the frame's
         // sheet position is drawn, flipped when transform is not 0.
         if (this.spriteData == null) {
            if (this.transform == 0) {
               drawn = canvas.drawImage(this.image, this.renderBounds.x, this.renderBounds.y);
            } else {
               drawn = canvas.drawImageFlipped(this.image, this.renderBounds.x,
                     this.renderBounds.y, this.transform);
            }
         } else if (this.transform == 0) {
            drawn = canvas.drawImageRegion(this.image, this.renderBounds.x, this.renderBounds.y,
                  this.renderBounds.width, this.renderBounds.height,
                  this.spriteData.spriteX[this.drawFrame], this.spriteData.spriteY[this.drawFrame]);
         } else {
            drawn = canvas.drawImageRegionFlipped(this.image, this.renderBounds.x,
                  this.renderBounds.y, this.renderBounds.width, this.renderBounds.height,
                  this.spriteData.spriteX[this.drawFrame], this.spriteData.spriteY[this.drawFrame],
                  this.transform);
         }

         return drawn;
      }
   }

   /**
    * Draws any sheet frame at x, y using only its anchor and trim, ignoring the animation, the
    * flip flags and the hidden bit.
    */
   public final boolean paintFrame(Canvas2 canvas, int x, int y, int frame) {
      if (this.spriteData == null) {
         System.out.println("VASSERT failed ::m_spriteData != null");
      }

      if (frame >= this.spriteData.spriteCount) {
         System.out.println("VASSERT failed ::iPaintFrame < m_spriteData.iFrameCount");
      }

      if (this.image == null) {
         System.out.println("VASSERT failed ::m_image != null");
      }

      return canvas.drawImageRegion(this.image,
            x - (this.spriteData.spriteAnchorX[frame] - this.spriteData.spriteTrimX[frame]),
            y - (this.spriteData.spriteAnchorY[frame] - this.spriteData.spriteTrimY[frame]),
            this.spriteData.spriteWidth[frame], this.spriteData.spriteHeight[frame],
            this.spriteData.spriteX[frame], this.spriteData.spriteY[frame]);
   }

   public final void updateFrameBounds() {
      this.computeFrameBounds(this.frameBounds, this.posX, this.posY);
   }

   /**
    * Fills drawBounds, which paintAt copies.
    */
   public final void updateDrawBounds() {
      this.computeDrawBounds(this.drawBounds, this.posX, this.posY);
   }

   /**
    * Must run before the bounds updates, since both compute methods read drawFrame.
    */
   public final void updateDrawFrame() {
      if (this.animIndex == -1) {
         this.drawFrame = this.frameIndex;
      } else {
         if (this.spriteData == null) {
            System.out.println("VASSERT failed ::m_spriteData != null");
         }

         this.drawFrame = this.spriteData.animFrames[this.animIndex][this.frameIndex];
      }
   }

   /**
    * The shape's flip and the frame's own flip are combined with exclusive or, so a frame stored
    * flipped inside a flipped shape draws unflipped.
    */
   public final void updateFlags() {
      this.transform = 0;
      if (this.spriteData != null && this.animIndex != -1) {
         byte frameFlags = this.spriteData.animFlips[this.animIndex][this.frameIndex];
         if ((this.flags & 2) != 0 ^ (frameFlags & 2) != 0) {
            this.transform |= Integer.MIN_VALUE;
         }

         if ((this.flags & 1) != 0 ^ (frameFlags & 1) != 0) {
            this.transform |= 1073741824;
         }
      } else {
         if ((this.flags & 2) != 0) {
            this.transform |= Integer.MIN_VALUE;
         }

         if ((this.flags & 1) != 0) {
            this.transform |= 1073741824;
         }
      }

   }

   /**
    * Returns the full, untrimmed width from the sheet data, not the width of the drawn region.
    */
   public final int getFrameWidth(int frame) {
      if (this.spriteData == null) {
         System.out.println("VASSERT failed ::m_spriteData != null");
      }

      if (frame >= this.spriteData.spriteCount) {
         System.out.println("VASSERT failed ::uiPaintFrame < m_spriteData.iFrameCount");
      }

      return this.spriteData.spriteFullWidth[frame];
   }

   public final int getFrameHeight(int frame) {
      if (this.spriteData == null) {
         System.out.println("VASSERT failed ::m_spriteData != null");
      }

      if (frame >= this.spriteData.spriteCount) {
         System.out.println("VASSERT failed ::uiPaintFrame < m_spriteData.iFrameCount");
      }

      return this.spriteData.spriteFullHeight[frame];
   }
}
