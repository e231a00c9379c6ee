/*
 * Draws a wheel: a base image, a frame image chosen by frameIndex, a line from the base to a tip
 * point, a second line when the angle is far to a side, and an animated sprite. Keys 4 and 32 step
 * frameIndex through the same 45-entry tables Ball uses and recompute the line points. loadImages
 * must run before paint or onKey, since both use the sprite, and setup fixes the base at (120,
 * 295). The frame, image and base state is static and shared by every Wheel, while the line points
 * and images belong to each instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Wheel {
   /**
    * Holds frames 0 to 22; paint shows frames 23 to 44 by mirroring these.
    */
   private static final Image[] frameImages;
   /**
    * Indexes both tables and the frames, from 0 to 44; 22 is the middle, where cosTable is 0.
    */
   private static int frameIndex;
   private static int imageIndex;
   private static int baseX;
   private static int baseY;
   private Image[] wheelImages = new Image[4];
   private Sprite sprite = null;
   private static int[] cosTable;
   private static int[] sinTable;
   /**
    * The far end of the line drawn from the base; in the side ranges it is pinned to x 24 or 216.
    */
   private int tipX = 0;
   private int tipY = 0;
   private int endX = 0;
   private int endY = 0;
   /**
    * startX and startY are the start of the second line, which begins where the first line meets a
    * side.
    */
   private static int startY = 0;
   private static int startX = 0;

   public final void loadImages() {
      for(int i = 0; i < 23; ++i) {
         frameImages[i] = Resources.loadCachedImage("p" + i + ".png");
      }

      // The four base images come from entries 4, 3, 2 and 1 of the ingame file, in that order.
      this.wheelImages[0] = Resources.loadImageAt("ingame", Resources.ingameOffsets[4]);
      this.wheelImages[1] = Resources.loadImageAt("ingame", Resources.ingameOffsets[3]);
      this.wheelImages[2] = Resources.loadImageAt("ingame", Resources.ingameOffsets[2]);
      this.wheelImages[3] = Resources.loadImageAt("ingame", Resources.ingameOffsets[1]);
      // The sprite is cut into 35 x 41 frames taken from entry 6.
      this.sprite = new Sprite(Resources.loadImageAt("ingame", Resources.ingameOffsets[6]), 35, 41);
   }

   public final void paint(Graphics g) {
      g.drawImage(this.wheelImages[imageIndex], baseX, baseY, 3);
      if(frameIndex <= 22) {
         g.drawImage(frameImages[frameIndex], baseX, baseY, 3);
      } else {
         // frames past the middle are the mirrored images of the first half: step 22 + d shows 22 - d
         g.drawRegion(frameImages[44 - frameIndex], 0, 0, frameImages[44 - frameIndex].getWidth(), frameImages[44 - frameIndex].getHeight(), Sprite.TRANS_MIRROR, baseX, baseY, 3);
      }

      g.setColor(13225678);
      g.drawLine(baseX, baseY, this.tipX, this.tipY);
      // The second line is drawn only in the ranges where onKey set startX and endX.
      if(frameIndex >= 33 || frameIndex <= 11) {
         g.drawLine(startX, startY, this.endX, this.endY - 34);
      }

      g.setStrokeStyle(Graphics.DOTTED);
      this.sprite.paint(g);
   }

   public final void onKey(int keyCode) {
      switch(keyCode) {
      case 4:
         // Wraps from 0 to 44.
         frameIndex = (frameIndex > 0?frameIndex:cosTable.length) - 1;
         // imageIndex cycles over 0..3 like key 32, wrapping from 0 to 3.
         imageIndex = (imageIndex > 0?imageIndex:this.wheelImages.length) - 1;
         // For 33 to 44 the cos value is positive. Worked for 44 with baseY 295: 104*1150/1112 is
         // 107, so tipY is 188; endX is 120 - 1112*270/16/100 = 120 - 187 = -67; endY is 295 -
         // (194 << 1) = -93.
         if(frameIndex >= 33) {
            startX = 216;
            this.tipX = 216;
            this.tipY = startY = baseY - 104 * sinTable[frameIndex] / cosTable[frameIndex];
            this.endX = baseX - cosTable[frameIndex] * 270 / 16 / 100;
            this.endY = baseY - (sinTable[frameIndex] * 270 / 16 / 100 << 1);
         } else if(frameIndex <= 11) {
            startX = 24;
            this.tipX = 24;
            this.tipY = startY = baseY + 104 * sinTable[frameIndex] / cosTable[frameIndex];
            this.endX = baseX - cosTable[frameIndex] * 270 / 16 / 100;
            this.endY = baseY - (sinTable[frameIndex] * 270 / 16 / 100 << 1);
         } else {
            this.tipX = baseX + cosTable[frameIndex] * 270 / 16 / 100;
            this.tipY = baseY - sinTable[frameIndex] * 270 / 16 / 100;
         }
         break;
      case 32:
         // Wraps from 44 to 0. The points below use the same formulas as key 4.
         frameIndex = frameIndex < cosTable.length - 1?frameIndex + 1:0;
         imageIndex = imageIndex < 3?imageIndex + 1:0;
         if(frameIndex >= 33) {
            startX = 216;
            this.tipX = 216;
            this.tipY = startY = baseY - 104 * sinTable[frameIndex] / cosTable[frameIndex];
            this.endX = baseX - cosTable[frameIndex] * 270 / 16 / 100;
            this.endY = baseY - (sinTable[frameIndex] * 270 / 16 / 100 << 1);
         } else if(frameIndex <= 11) {
            startX = 24;
            this.tipX = 24;
            this.tipY = startY = baseY + 104 * sinTable[frameIndex] / cosTable[frameIndex];
            this.endX = baseX - cosTable[frameIndex] * 270 / 16 / 100;
            this.endY = baseY - (sinTable[frameIndex] * 270 / 16 / 100 << 1);
         } else {
            this.tipX = baseX + cosTable[frameIndex] * 270 / 16 / 100;
            this.tipY = baseY - sinTable[frameIndex] * 270 / 16 / 100;
         }
      }

      // Runs for every key code, not only 4 and 32.
      this.sprite.nextFrame();
   }

   /**
    * Sets the base at (120, 295) and the tip 25 px above it.
    */
   public final void setup(int width, int height) {
      baseX = 120;
      baseY = 295;
      this.tipX = 120;
      this.tipY = 270;
      this.sprite.setPosition(136, 269);
   }

   /**
    * Returns to the middle frame with the tip straight above the base at y 0. imageIndex and the
    * side-line points keep their values.
    */
   public final void reset() {
      frameIndex = 22;
      this.tipX = baseX;
      this.tipY = 0;
   }

   static {
      frameImages = new Image[23];
      frameIndex = 22;
      imageIndex = 0;
      baseX = 0;
      baseY = 0;
      // Same tables as Ball, so a given index gives the same step pair in both classes.
      cosTable = new int[]{-1112, -1070, -1029, -986, -941, -894, -848, -800, -750, -701, -651, -600, -547, -494, -442, -387, -333, -278, -222, -168, -112, -56, 0, 56, 112, 168, 222, 278, 333, 387, 442, 494, 547, 600, 651, 701, 750, 800, 848, 894, 941, 986, 1029, 1070, 1112};
      sinTable = new int[]{1150, 1189, 1226, 1261, 1294, 1326, 1357, 1386, 1413, 1438, 1462, 1483, 1504, 1522, 1538, 1552, 1565, 1576, 1584, 1592, 1597, 1598, 1400, 1598, 1597, 1592, 1584, 1576, 1565, 1552, 1538, 1522, 1504, 1483, 1462, 1438, 1413, 1386, 1357, 1326, 1294, 1261, 1226, 1189, 1150};
   }
}
