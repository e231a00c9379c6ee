/*
 * Thread that runs the loading steps in order (begin, load resources, initGame) and then marks
 * loading as done on the canvas.
 */
package unnamed;

import engine.BaseCanvas;

public final class LoaderThread extends Thread {
   private final BaseCanvas canvas;

   public LoaderThread(BaseCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      BaseCanvas.beginLoading(this.canvas);
      BaseCanvas.loadResources(this.canvas);
      this.canvas.initGame();
      // Set last, so the flag is true only after initGame has returned.
      BaseCanvas.setLoadDone(this.canvas, true);
   }
}
