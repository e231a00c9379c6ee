package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts unnamed.WRAPPER in MicroEmulator's headless mode (once per JVM), presses keys and reads
 * the MIDlet's state. Its classes come from the emulator's class loader, so they are reached by
 * reflection.
 */
final class Emulator {
	/**
	 * Negative key codes, as the emulated device sends them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static DisplayAccess display;
	static Object game;
	static Class<?> bubbleGame;

	/** Starts unnamed.WRAPPER; options (such as --propertiesjad) follow the class name. */
	static void start(String... options) {
		// 8 is the length of first. Extra options go after the class name.
		String[] args = new String[options.length + 8];
		// A 240 by 320 screen, the size the tests use for their off-screen images.
		String[] first = {"--resizableDevice", "240", "320", "--logCallLocation", "false", "--appclasspath", "target/classes", "unnamed.WRAPPER"};
		System.arraycopy(first, 0, args, 0, first.length);
		System.arraycopy(options, 0, args, first.length, options.length);
		// The game loop's own screen switches ask for several repaints at once; MicroEmulator's
		// dispatcher can throw on such a burst while it takes a paint off its queue. A frame rate
		// cap makes it wait briefly before each paint, so the burst merges into one.
		EventDispatcher.maxFps = 20;
		Headless.main(args);
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Keys are only sent once the portal menu shows.
		waitFor("the portal menu", () -> current() != null && name(current()).equals("unnamed.GameMenuCanvas"));
	}

	/** Starts the MIDlet, takes the portal's Start and waits for the game's main menu. */
	static void startGame() {
		start();
		// FIRE takes Start, the first item.
		press(FIRE);
		waitFor("the game", () -> name(current()).equals("engine.BubbleGame"));
		game = current();
		bubbleGame = game.getClass();
		waitFor("the main menu", () -> state() == 0);
	}

	/**
	 * Switches the game's screen on the event thread, as a key would. From another thread the
	 * repaints that a switch asks for can meet MicroEmulator's event dispatcher mid-paint, where
	 * it throws.
	 */
	static void setState(int state) {
		display.getDisplay().callSerially(() -> call(game, "setState", state));
		settle();
	}

	/** The game's screen, once a screen switch has finished. */
	static int state() {
		// Reading state mid-switch could catch the screen being left.
		waitFor("the screen switch", () -> !(Boolean) get(game, "switching"));
		return get(game, "state");
	}

	static int[] grid() {
		return get(bubbleGame, "ballGrid");
	}

	/** Whether the board holds the level's layout (an empty cell may still be -2, drawn as a pop once). */
	static void assertLayout(int level) {
		int[] row = ((int[][]) get(bubbleGame, "levelLayouts"))[level];
		int[] grid = grid();
		for (int i = 0; i < grid.length; i++) {
			// -2 is folded into -1. Cells past the layout row must be empty.
			assertEquals("cell " + i, Math.max(i < row.length ? row[i] : -1, -1), Math.max(grid[i], -1));
		}
	}

	static int musicState() {
		Player player = get(type("engine.BaseCanvas"), "bgmPlayer");
		return player.getState();
	}

	static String savedInts() {
		return Arrays.toString((int[]) call(type("unnamed.Resources"), "loadInts", 2));
	}

	static Object current() {
		return display.getCurrent();
	}

	static String name(Object o) {
		return o.getClass().getName();
	}

	/** Presses and releases a key, then waits until the events it caused have run. */
	static void press(int... keys) {
		for (int key : keys) {
			// Pressed and released, so no key stays held. settle lets the next key see the screen
			// this one opened.
			display.keyPressed(key);
			display.keyReleased(key);
			settle();
		}
	}

	/** Waits for the events queued so far, then for those they queued (such as a new screen). */
	static void settle() {
		CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(() -> display.getDisplay().callSerially(done::countDown));
		try {
			// A 10 s bound fails the test instead of hanging it.
			assertTrue("events run", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 15 s. The failure names the screen then current.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " on " + current(), System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static Class<?> type(String name) {
		try {
			// The MIDlet's own loader is used. The test's loader would give another copy of the
			// class, with other statics.
			return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		// Walks up the superclasses, so inherited private fields are found as well.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** A field of an object, or a static field when target is a Class. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object target, String name) {
		try {
			return (T) field(target, name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T call(Object target, String name, Object... args) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method matching name and argument count wins, whatever the overloads.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return (T) m.invoke(target, args);
					} catch (ReflectiveOperationException e) {
						// The cause is unwrapped, so a failure shows the game's own exception.
						throw new AssertionError(e.getCause() != null ? e.getCause() : e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}
}
