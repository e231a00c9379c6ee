package unnamed;

import engine.MainMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Wraps the game MIDlet and hands control to the game controller on its
 * first start.
 */

public class WRAPPER extends MainMIDlet {
	/**
	 * Shared across instances, so a second start of any WRAPPER sees whether the game controller
	 * is still running.
	 */
	private static boolean active = false;
	private Displayable previousDisplayable;
	private boolean started;

	/**
	 * Starts the game controller for the specified MIDlet, or destroys the
	 * MIDlet if it is not a WRAPPER.
	 * @param midlet the MIDlet to start.
	 */
	public static void launch(MIDlet midlet) {
		if (midlet instanceof WRAPPER) {
			active = true;
			GameController game = new GameController(midlet);
			game.setAppId("00000000000000000");
			game.setWrapper((WRAPPER) midlet);
			game.launch();
		} else {
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Exits the MIDlet.
	 */
	public final void exit() {
		active = false;
		notifyDestroyed();
	}

	/**
	 * Starts the MIDlet.
	 */

	public void startApp() {
		// Only the first call builds a controller; later calls resume the wrapped MIDlet, and only
		// once the game has exited or a restart cleared the flag.
		if (started) {
			if (!active) {
				if (previousDisplayable != null) {
					Display.getDisplay(this).setCurrent(previousDisplayable);
				}
				try {
					super.startApp();
				} catch (Exception e) {
				}
			}
		} else {
			active = true;
			started = true;
			// Captured before the game changes the screen, so a later resume can put it back.
			this.previousDisplayable = Display.getDisplay(this).getCurrent();
			GameController game = new GameController(this);
			game.setAppId("00000000000000000");
			game.setWrapper(this);
			game.start();
		}
	}

	/**
	 * Re-starts the MIDlet.
	 */

	public final void restart() {
		// Clearing the flag first makes startApp take the resume branch instead of returning
		// without doing anything.
		active = false;
		try {
			startApp();
		} catch (Exception e) {
			throw new Error(e.getMessage());
		}
	}

}
