/*
 * Implements a modal menu dialog of up to five text options, optionally headed by a title and a
 * subtitle. A caller sets the titles and options, activation sizes the dialog and builds its
 * fonts, and attachTo centres it in a host container. handleKey moves the highlighted row or arms
 * a selection. handleEvent then reports the chosen index and its value, or a cancel, to the host
 * through handleMessage and removes the dialog from the owner. Rows are 17 pixels apart with a
 * 19-pixel highlight, and getOptionY, onActivate and paint must agree on that spacing.
 */
package unnamed;

import java.io.IOException;

public final class Normal extends Container {
   private String title;
   private String subtitle;
   private String[] options;
   private int[] optionValues;
   private int selectedIndex;
   private int optionCount;
   private boolean pendingSelect;
   private BitmapFont titleFont;
   private BitmapFont font;
   private int maxOptionWidth;
   private Rect cursorBounds;
   private Rect itemBounds;
   /**
    * Receives the result messages; attachTo must set it before handleEvent runs.
    */
   private Container host;

   public Normal(BaseCanvas owner) {
      super(owner, Container.SINGLE);
      this.cursorBounds = new Rect();
      this.itemBounds = new Rect();
      // Capacity five matches the bound checked in addOption; the first two slots start with
      // default strings whose values are 0.
      this.options = new String[5];
      this.optionValues = new int[5];
      this.classId = 1003;
      this.options[0] = BaseCanvas.getString(142);
      this.options[1] = BaseCanvas.getString(143);
      this.options[3] = null;
      this.options[2] = null;
      this.optionCount = 2;
      this.selectedIndex = 0;
      this.pendingSelect = false;
   }

   public final void onActivate() throws IOException {
      super.onActivate();
      // Height is 17 per option, 17 each for the title and subtitle, plus 24; two options with a
      // title give 34 + 17 + 24 = 75.
      int height = this.optionCount * 17;
      if (this.title != null) {
         height += 17;
      }

      if (this.subtitle != null) {
         height += 17;
      }

      height += 24;
      this.resize(160, height);
      VectorBuffer canvas = (VectorBuffer) this.owner;
      // The fonts are created only here, so paint and the width measurement below rely on
      // onActivate having run.
      this.font = canvas.createFont(8, 12, 9);
      this.titleFont = canvas.createFont(8, 14, 9);
      // Rows are at least 98 wide and widen to the longest option plus 4 pixels of padding.
      this.maxOptionWidth = 98;

      for (int i = 0; i < this.optionCount; ++i) {
         if (this.font.measureText(this.options[i]) + 4 > this.maxOptionWidth) {
            this.maxOptionWidth = this.font.measureText(this.options[i]) + 4;
         }
      }

      // Subtraction binds before the shift, so this centres the row in the content width.
      int cursorX = this.getContentWidth() - this.maxOptionWidth >> 1;
      int cursorY = this.getOptionY(this.selectedIndex);
      this.cursorBounds.set(cursorX, cursorY, this.maxOptionWidth, 19);
   }

   public final void onDeactivate() throws IOException {
      super.onDeactivate();
   }

   public final boolean handleKey(int code, int action) throws IOException {
      int cursorX;
      int cursorY;
      switch (action) {
         case 131072:
            // Action 131072 steps back and wraps from the first option to the last; 262144 below
            // steps forward and wraps to 0.
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
               this.selectedIndex = this.optionCount - 1;
            }

            cursorX = this.getContentWidth() - this.maxOptionWidth >> 1;
            cursorY = this.getOptionY(this.selectedIndex);
            // Invalidating both before and after moving the cursor marks the old row and the new
            // row for redraw.
            this.invalidateCursor();
            this.cursorBounds.set(cursorX, cursorY, this.maxOptionWidth, 19);
            this.invalidateCursor();
            this.repaint();
            break;
         case 262144:
            ++this.selectedIndex;
            if (this.selectedIndex >= this.optionCount) {
               this.selectedIndex = 0;
            }

            cursorX = this.getContentWidth() - this.maxOptionWidth >> 1;
            cursorY = this.getOptionY(this.selectedIndex);
            this.invalidateCursor();
            this.cursorBounds.set(cursorX, cursorY, this.maxOptionWidth, 19);
            this.invalidateCursor();
            this.repaint();
            break;
         case 524288:
         case 134217728:
            // Only arms the selection; the matching action must also reach handleEvent for it to
            // be delivered.
            this.pendingSelect = true;
            this.repaint();
      }

      return true;
   }

   public final boolean handleEvent(int code, int action) throws IOException {
      switch (action) {
         case 524288:
         case 134217728:
            if (this.pendingSelect) {
               // Message ids 0 to 4 carry the chosen option index with its stored value, so the id
               // 5 used below cannot clash with them.
               this.host.handleMessage(0 + this.selectedIndex, this.optionValues[this.selectedIndex], null);
               this.pendingSelect = false;
               this.close();
            }
            break;
         case 268435456:
            this.host.handleMessage(5, 0, null);
            this.close();
            break;
         default:
            break;
      }

      return true;
   }

   public final void paint(Canvas2 canvas) {
      super.paint(canvas);
      int originX = this.getX() + this.getContentX();
      int originY = this.getY() + this.getContentY();
      canvas.translate(originX, originY);
      int rowY = 12;
      int textX;
      if (this.title != null) {
         textX = this.getContentWidth() - this.titleFont.measureText(this.title) >> 1;
         this.titleFont.drawText(canvas, this.title, textX, 12);
      }

      if (this.subtitle != null) {
         rowY += 17;
         textX = this.getContentWidth() - this.titleFont.measureText(this.subtitle) >> 1;
         this.titleFont.drawText(canvas, this.subtitle, textX, 29);
      }

      // Centres the text vertically in a 19-pixel row: a line height of 12 gives (19 - 12 + 1) >>
      // 1 = 4.
      int textOffsetY = (19 - this.font.lineHeight + 1) >> 1;
      // Options start one row below the title row whether or not a title is set, matching
      // getOptionY.
      rowY += 17;

      int x;
      for (int i = 0; i < this.optionCount; ++i) {
         x = this.getContentWidth() - this.maxOptionWidth >> 1;
         this.itemBounds.set(x, rowY, this.maxOptionWidth, 19);
         if (this.selectedIndex == i) {
            canvas.fillRect(this.itemBounds, -11240008);
         }

         String option;
         if ((option = this.options[i]) != null) {
            x = this.getContentWidth() - this.font.measureText(option) >> 1;
            this.font.drawText(canvas, option, x, rowY + textOffsetY);
         }

         rowY += 17;
      }

      // Undoing the translation before drawOverlay leaves the overlay in the owner's coordinates.
      canvas.translate(-originX, -originY);
      ((VectorBuffer) this.owner).drawOverlay(canvas, true, true);
   }

   public final void onShow(int time) throws IOException {
   }

   public final void close() {
      this.owner.removeWindow(this);
   }

   public final void setTitleIds(int titleId, int subtitleId) {
      this.setTitles(titleId > -1 ? BaseCanvas.getString(titleId) : null,
            subtitleId > -1 ? BaseCanvas.getString(subtitleId) : null);
   }

   public final void setTitles(String title, String subtitle) {
      if (title != null) {
         // Stores copies of the strings; a null argument clears that heading.
         this.title = new String(title);
      } else {
         this.title = null;
      }

      if (subtitle != null) {
         this.subtitle = new String(subtitle);
      } else {
         this.subtitle = null;
      }

   }

   /**
    * Centres the dialog in the host's content area using its current size, so it should come after
    * onActivate's resize; a 176 by 200 area and a 160 by 75 dialog give (8, 62).
    */
   public final void attachTo(Container host) {
      this.host = host;
      this.setLocation(this.host.getContentWidth() - this.getWidth() >> 1, this.host.getContentHeight() - this.getHeight() >> 1);
   }

   /**
    * Does not check the index range, and it uses the maxOptionWidth computed by onActivate.
    */
   public final void setSelectedIndex(int index) {
      this.selectedIndex = index;
      int cursorX = this.getContentWidth() - this.maxOptionWidth >> 1;
      int cursorY = this.getOptionY(this.selectedIndex);
      this.cursorBounds.set(cursorX, cursorY, this.maxOptionWidth, 19);
   }

   private void invalidateCursor() {
      this.invalidateClip(this.cursorBounds);
   }

   public final void addOptionById(int textId, int index, int value) {
      this.addOption(BaseCanvas.getString(textId), index, value);
   }

   /**
    * The assert only prints, and an index of 5 or more then fails on the array store. optionCount
    * grows to cover the index, so skipped slots stay null and are drawn as empty rows.
    */
   public final void addOption(String text, int index, int value) {
      if (index >= 5) {
         System.out.println("VASSERT failed ::iOptionIndex < kMaxOptions");
      }

      this.options[index] = text;
      this.optionValues[index] = value;
      this.optionCount = Math.max(this.optionCount, index + 1);
   }

   /**
    * With a subtitle, option 0 sits at 12 + 34 = 46; without one, at 29.
    */
   private int getOptionY(int index) {
      return 12 + 17 * (this.subtitle != null ? 2 : 1) + 17 * index;
   }
}
