package engine;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import unnamed.WRAPPER;

/**
 * The Class MainMIDlet is the first class to be executed, which in this case is
 * mostly used to initialize some static variables and the one main thread on
 * which all the following methods will run.
 */
public class MainMIDlet extends MIDlet implements Runnable
{

	/** The instance of this MIDlet. */
	private static MainMIDlet instance = null;
	/** The screen in/with which the game is playing. */
	private static BubbleGame screen = null;
	
	/** The variable is true if a fullscreen canvas mode was preset. It is false
	 * otherwise. */
	private static boolean fullScreen = true;
	
	/** The Constant mediumFont. All the fonts are static/reusable.
	 * It is initialized medium and normal for general texts in the game. */
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** The large font at plain style. */
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);
	
	/** The screen's total (physical) width. */
	private static int screenWidth;
	/** The screen's total (physical) height. */
	private static int screenHeight;
	/** Horizontal offset that centres a 240x320 area on the screen. */
	public static int offsetX;
	/** Vertical offset that centres a 240x320 area on the screen. */
	public static int offsetY;
	/** The main canvas layer - what it says. */
	private static BaseCanvas gameScreen;

	static {
		// Queries font metrics and creates throwaway objects once at class load; the results are
		// discarded.
		mediumFont.getHeight();
		largeFont.getHeight();
		new Vector<>();
		new Random();
	}

	/** Instantiates a new main MIDlet. */
	public MainMIDlet()
	{
		instance = this;
	}

	/*
	 * On the first start the game screen is created, shown and the game thread
	 * is started.
	 */
	public void startApp()
	{

		// Only the first start creates the screen and the single game thread; resuming after a
		// pause skips this so no second loop is started.
		if (screen == null)
		{
			screen = new BubbleGame();
			Display.getDisplay(this).setCurrent(screen);
			new Thread(this).start();
		}
		
		BaseCanvas.resumeMusic();
	}

	public void pauseApp()
	{
		BaseCanvas.pauseMusic();
	}

	public void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Destroys the MIDlet, hands it over to the unnamed-WRAPPER and releases
	 * the instance.
	 */
	public static void shutdown()
	{

		// The instance is released only after it is passed on, so shutdown must not be called
		// twice or before the constructor has run.
		instance.destroyApp(true);
		WRAPPER.launch(instance);
		instance = null;
	}

	public void run()
	{

		screen.runLoop();
	}

	/**
	 * Sets the game screen and other canvas information. After calling this
	 * method, the width, height & offset can be retrieved from static vars
	 * immediately everywhere.
	 * 
	 * @param b
	 *            the new game screen
	 */
	public static void setGameScreen(BaseCanvas b)
	{

		gameScreen = b;
		gameScreen.setFullScreenMode(fullScreen);
		screenWidth = gameScreen.getWidth();
		screenHeight = gameScreen.getHeight();
		// The shift halves the difference with floor rounding, so a screen smaller than 240x320
		// gives a negative offset; e.g. width 176 gives (176-240)>>1 = -32, width 241 gives 0.
		offsetX = (screenWidth - 240) >> 1;
		offsetY = (screenHeight - 320) >> 1;
	}
}
