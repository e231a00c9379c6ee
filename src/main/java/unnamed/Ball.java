/*
 * Moves and draws a ball whose position is kept in hundredths of a pixel: paint and getX/getY
 * divide by 100, so posX 12000 is x 120. The position and the table index that picks each step are
 * static and shared by every Ball, while image, state and phase belong to each instance. onKey
 * picks a step pair from the two tables, update applies it on each call while state is 1, and
 * reset puts the ball back at (120, 287) pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ball {
   private static final Image[] ballImages;
   /**
    * cosTable and sinTable hold 45 entries each and are read at the same tableIndex, giving the x
    * and y step for one update.
    */
   private static int[] cosTable;
   private static int[] sinTable;
   private static int posX = 0;
   private static int posY = 0;
   public int imageIndex = 0;
   public int state = 0;
   public int phase = 0;
   /**
    * Starts at 22, the middle entry, where the x step is 0.
    */
   private static int tableIndex = 22;

   /**
    * Fills slots 8 down to 0 with ball0.png to ball8.png through the shared cache; a file that
    * fails to load leaves its slot null.
    */
   public static void loadImages() {
      for(int i = 9; --i >= 0; ) {
         ballImages[i] = Resources.loadCachedImage("ball" + i + ".png");
      }

   }

   /**
    * Does nothing unless state is 1. In phase 0, x moves by the table step; reaching 24 px (2400)
    * on the left sets phase 1 and 216 px (21600) on the right sets phase 2, and from then on x
    * moves the opposite way. Phase 3 stops x and holds y at 24 px.
    */
   public final void update() {
      if(this.state == 1) {
         if(this.phase == 0) {
            posX += cosTable[tableIndex];
            if(posX <= 2400) {
               this.phase = 1;
            }

            if(posX >= 21600) {
               this.phase = 2;
            }
         }

         // This also runs in the same call that set phase 1 or 2 and cancels that call's x step.
         // Example: posX 2450 with step -112 reaches 2338 and sets phase 1, then goes back to 2450
         // and rises by 112 on each later call.
         if(this.phase == 1 || this.phase == 2) {
            posX -= cosTable[tableIndex];
         }

         posY -= sinTable[tableIndex];
         // y only decreases, by the sin step on each call. From the reset value 28700 at index 22
         // (step 1400) it takes 19 calls to reach 2400.
         if(posY <= 2400) {
            posY = 2400;
            this.phase = 3;
         }

      }
   }

   public final void paint(Graphics g) {
      Image image = ballImages[this.imageIndex];
      int x;
      int y;
      if(this.state == 1) {
         x = posX / 100;
         // The position that collisions use; at the reset y of 287 pixels it matches the static
         // position below.
         y = posY / 100;
      } else {
         x = 120;
         y = 287;
      }

      // Anchor 3 combines HCENTER and VCENTER, so (x, y) is the centre of the image.
      g.drawImage(image, x, y, 3);
   }

   public static void onKey(int keyCode) {
      switch(keyCode) {
      case 4:
         // Key 4 moves one entry down, wrapping from 0 to 44; key 32 moves one entry up, wrapping
         // from 44 to 0; other codes change nothing.
         tableIndex = (tableIndex > 0?tableIndex:cosTable.length) - 1;
         break;
      case 32:
         tableIndex = tableIndex < cosTable.length - 1?tableIndex + 1:0;
      }

   }

   /**
    * Sets only the position; tableIndex keeps its value until resetIndex is called.
    */
   public static void reset(int width, int height) {
      posX = 12000;
      posY = 28700;
   }

   public static int getX() {
      return posX / 100;
   }

   public static int getY() {
      return posY / 100;
   }

   public static int getCos() {
      return cosTable[tableIndex];
   }

   public static int getSin() {
      return sinTable[tableIndex];
   }

   public static void resetIndex() {
      tableIndex = 22;
   }

   static {
      ballImages = new Image[9];
      cosTable = new int[]{-1112, -1070, -1029, -986, -941, -894, -848, -800, -750, -701, -651, -600, -547, -494, -442, -387, -333, -278, -222, -168, -112, -56, 0, 56, 112, 168, 222, 278, 333, 387, 442, 494, 547, 600, 651, 701, 750, 800, 848, 894, 941, 986, 1029, 1070, 1112};
      sinTable = new int[]{1150, 1189, 1226, 1261, 1294, 1326, 1357, 1386, 1413, 1438, 1462, 1483, 1504, 1522, 1538, 1552, 1565, 1576, 1584, 1592, 1597, 1598, 1400, 1598, 1597, 1592, 1584, 1576, 1565, 1552, 1538, 1522, 1504, 1483, 1462, 1438, 1413, 1386, 1357, 1326, 1294, 1261, 1226, 1189, 1150};
   }
}
