/*
 * Plays frame-based animations described by an Animation's packed short tables onto a MIDP
 * Graphics. setAnimation picks an inclusive frame range from animRanges and setFrame maps a frame
 * to an element list through the four-entry rows of frames, so one of them must run before
 * advance, paint or the marker methods. advance counts ticks, steps or loops frames and reports
 * each new frame's displacement through moveBy. paint walks the frame's four-entry element records
 * and dispatches them to the shape and image painters, which mirror by getFlip and shift by the
 * subclass offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimationPlayer {
   public int frameCount;
   private Animation data;
   private int animationIndex;
   public int frame;
   public int loopFrame;
   private int frameTick;
   private int frameIndex;
   /**
    * Reused result buffer: each getMarker call overwrites and returns this same array.
    */
   private int[] point = new int[4];

   public AnimationPlayer(Animation data){
      this.data = data;
   }

   public final void setAnimation(int anim){
      this.animationIndex = anim;
      int c = animationIndex << 1;
      // animRanges holds inclusive start/end pairs; a range 10..14 gives 5 frames.
      this.frameCount = data.animRanges[c + 1] - data.animRanges[c] + 1;
      setFrame(0);
   }

   public final void setFrame(int frame){
      this.frame = frame;
      this.frameTick = 0;
      int c = data.animRanges[animationIndex << 1] + frame;
      // Each frames row is {element list index, duration in ticks, dx, dy}, hence the shift by 2.
      frameIndex = data.frames[c << 2];
   }

   // Counts the elements of type 15 (markers) in the current frame.
   public final int countMarkers(){
      int c = 0;
      int i = data.frameElements[frameIndex << 1];
      short j = data.frameElements[(frameIndex << 1) + 1];

      while (i < j) {
         // Skips the type id, x and y entries so the fourth entry, the element type, is tested.
         ++i; 
         ++i;
         ++i;
         if((byte)data.elements[i++] == 15) ++c;
      }

      return c;
   }

   // Returns {x, y, width, height} of the n-th marker of the current frame, or null.
   public final int[] getMarker(int markerIndex) {
      int found = -1;
      int pos = data.frameElements[frameIndex << 1];
      short end = data.frameElements[(frameIndex << 1) + 1];

      short typeId;
      int x;
      int y;
      do {
         if(pos >= end) return null;
         typeId = data.elements[pos++];
         x = data.elements[pos++];
         y = data.elements[pos++];
      } while((byte)data.elements[pos++] != 15 || ++found != markerIndex);

      // For markers the first entry indexes width/height pairs in markerSizes.
      int i = typeId << 1;
      this.point[2] = data.markerSizes[i];
      this.point[3] = data.markerSizes[i + 1];
      byte flip;
      // Mirroring keeps the box covering the reflected span: x 5, width 10 becomes -15, covering
      // -15..-5 instead of 5..15.
      if((flip = this.getFlip()) == 1) x = -x - this.point[2];
      else if(flip == 2) y = -y - this.point[3];

      this.point[0] = x;
      this.point[1] = y;
      return this.point;
   }

   public final void advance() {
      int c = data.animRanges[animationIndex << 1] + frame;
      if(frameTick < data.frames[(c << 2) + 1]) ++frameTick;
      else{
         if(frame >= this.frameCount - 1) {
            // A negative loopFrame ends the animation; frame and tick are left unchanged, so later
            // calls keep reaching onAnimationEnd until the subclass changes animation.
            if(loopFrame < 0) {
               onAnimationEnd();
               return;
            }

            // Set one below loopFrame so setFrame(frame + 1) lands on it; loopFrame 0 restarts the
            // range.
            frame = loopFrame - 1;
         }

         setFrame(frame + 1);
         // Recomputed for the new frame, whose dx/dy are applied when the frame is entered.
         c = data.animRanges[animationIndex << 1] + frame;
         short dx = data.frames[(c << 2) + 2];
         short dy = data.frames[(c << 2) + 3];
         this.moveBy(getFlip() == 1?-dx:dx, getFlip() == 2?-dy:dy);
         // The switching call counts as the new frame's first tick, since setFrame reset it to 0.
         ++frameTick;
      }
   }

   public final void paint(Graphics g) {
      int pos = data.frameElements[frameIndex << 1];
      short end = data.frameElements[(frameIndex << 1) + 1];
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      while(pos < end) {
         short typeId = data.elements[pos++];
         this.paintElement(g, data.elements[pos++], data.elements[pos++], typeId, (byte)data.elements[pos++]);
         // paintImage narrows the clip with clipRect, so the original clip is restored before each
         // next element.
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }

   // Even types are images (image set in bits 3-7, flip in bits 1-2); odd types are shapes.
   public final void paintElement(Graphics g, int x, int y, int index, byte type) {
      if((type & 1) == 0) {
         // Example type 26: (26 & 248) >> 3 = 3 is the image set and (26 & 7) >> 1 = 1 the flip.
         this.paintImage(g, x, y, (byte)((type & 248) >> 3), index, (byte)((type & 7) >> 1));
      } else {
         if(type == 1 || type == 3) {
            int offset = index * 5;
            this.paintArc(g, x, y, data.arcs[offset], data.arcs[offset + 1], data.arcs[offset + 2], data.arcs[offset + 3], data.arcs[offset + 4], type == 3);
            return;
         }

         if(type == 5) {
            index *= 3;
            this.paintLine(g, x, y, data.lines[index], data.lines[index + 1], data.lines[index + 2]);
            return;
         }

         if(type != 7 && type != 9) {
            if(type != 11 && type != 13) return;

            index *= 5;
            this.paintRoundRect(g, x, y, data.roundRects[index], data.roundRects[index + 1], data.roundRects[index + 2], data.roundRects[index + 3], data.roundRects[index + 4], type == 13);
         } else {
            index *= 3;
            this.paintRect(g, x, y, data.rects[index], data.rects[index + 1], data.rects[index + 2], type == 9);
         }
      }

   }

   public final void paintImage(Graphics g, int x, int y, byte imageSet, int index, byte flip) {
      // imageRects rows are {srcX, srcY, width, height}.
      int pos = index << 2;

      int srcX = data.imageRects[pos++];
      int srcY = data.imageRects[pos++];
      short width = data.imageRects[pos++];
      short height = data.imageRects[pos];
      byte playerFlip = this.getFlip();
      byte effectiveFlip;
      // A flip equal to the player's cancels out; a flip and a different nonzero player flip are
      // refused.
      if(flip == playerFlip) {
         effectiveFlip = 0;
      } else {
         if(flip != 0 && playerFlip != 0) {
            System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
            return;
         }

         if(flip != 0) {
            effectiveFlip = flip;
         } else {
            effectiveFlip = playerFlip;
         }
      }

      if(playerFlip == 1) {
         x = -x - width;
      } else if(playerFlip == 2) {
         y = -y - height;
      }

      if(data.usesRegions) {
         // Region mode: each image set holds rows {image id, x, y, width, height} indexed relative
         // to that set's imageBase entry.
         int[] region = ((int[][])data.elementImages.elementAt(imageSet))[index - data.imageBase[imageSet]];
         int drawX = x + this.getOffsetX();
         int drawY = y + this.getOffsetY();
         byte transform = 0;
         // 2 and 1 are the MIDP Sprite mirror and mirror-rotate-180 transforms (horizontal and
         // vertical flip); anchor 20 is TOP | LEFT.
         if(effectiveFlip == 1 || effectiveFlip == 3)  transform = 2;
         else if(effectiveFlip == 2 || effectiveFlip == 3) transform = 1;

         g.drawRegion(data.imageLoader.getRegionImage(data.imageSource, region[0]), region[1], region[2], region[3], region[4], transform, drawX, drawY, 20);
      } else {
         Image img = data.imageLoader.getImage(data.imageSource, ((Integer)data.elementImages.elementAt(imageSet)).intValue());
         if(effectiveFlip == 1) {
            // The whole image is drawn mirrored, so the source rectangle moves too: image width
            // 100, srcX 10, width 20 gives srcX 70.
            srcX = img.getWidth() - width - srcX;
         } else if(effectiveFlip == 2) {
            srcY = img.getHeight() - height - srcY;
         }

         x += this.getOffsetX();
         y += this.getOffsetY();
         g.clipRect(x, y, width, height);
         byte t = 0;
         if(effectiveFlip == 1 || effectiveFlip == 3)    t = 2;
         else if(effectiveFlip == 2 || effectiveFlip == 3)   t = 1;

         // Draws the full image shifted so the source rectangle lands at x, y, relying on the clip
         // above to hide the rest.
         g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x - srcX, y - srcY, 20);
      }

   }

   public final void paintArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, int color, boolean filled) {
      byte n;
      if((n = this.getFlip()) == 1) x = -x - width;
      else if(n == 2) y = -y - height;

      x += this.getOffsetX();
      y += this.getOffsetY();
      g.setColor(color);
      if(filled) g.fillArc(x, y, width, height, startAngle, arcAngle);
      else g.drawArc(x, y, width, height, startAngle, arcAngle);
   }

   public final void paintLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
      byte flip;
      // Lines mirror only the endpoints, since they have no width to subtract.
      if((flip = this.getFlip()) == 1) {
         x1 = -x1; 
         x2 = -x2;
      } else if(flip == 2) {
         y1 = -y1;
         y2 = -y2;
      }

      x1 += this.getOffsetX();
      x2 += this.getOffsetX();
      y1 += this.getOffsetY();
      y2 += this.getOffsetY();
      g.setColor(color);
      g.drawLine(x1, y1, x2, y2);
   }

   public final void paintRect(Graphics g, int x, int y, int width, int height, int color, boolean filled) {
      g.setColor(color);
      byte n;
      if((n = this.getFlip()) == 1) x = -x - width;
      else if(n == 2) y = -y - height;

      x += this.getOffsetX();
      y += this.getOffsetY();
      if(filled) g.fillRect(x, y, width, height);
      else g.drawRect(x, y, width, height);
   }

   public final void paintRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight, int color, boolean filled) {
      byte n;
      if((n = this.getFlip()) == 1) x = -x - width;
      else if(n == 2) y = -y - height;

      x += this.getOffsetX();
      y += this.getOffsetY();
      g.setColor(color);
      if(filled) g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
      else g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   /**
    * Subclass hooks: offsets place drawing on screen, moveBy receives per-frame displacement,
    * getFlip returns 0 none, 1 horizontal, 2 vertical.
    */
   public abstract int getOffsetX();

   public abstract int getOffsetY();

   public abstract void moveBy(int dx, int dy);

   public abstract byte getFlip();

   public abstract void onAnimationEnd();
}
