/*
 * Checks the main menu, the help and about screens, sound, the in-game menu, and MIDlet pause and
 * resume on one running game. Tests may run in any order, so each first resets level, mute and
 * screen; the helpers reach play and in-game menu entries with the same keys a player uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu, help and about, sound, the in-game menu, and pause and resume of the MIDlet. */
public class GameMenusTest {
	@BeforeClass
	public static void startMidlet() {
		startGame();
	}

	@Before
	public void mainMenu() {
		set(bubbleGame, "level", 0);
		set(game, "muted", true);
		setState(0);
	}

	static void play(int level) {
		set(bubbleGame, "level", level);
		setState(1);
	}

	static void inGameMenu(int entry) {
		press(LEFT_SOFT);
		// Opens the in-game menu, state 5, then steps down until the wanted entry is selected and
		// activates it.
		assertEquals(5, state());
		while ((int) get(game, "gameMenuSelection") != entry) press(DOWN);
		press(FIRE);
	}

	@Test
	public void mainMenuWrapsBothWays() {
		press(UP);
		// UP from the first entry wraps to the last, so the menu holds entries 0 to 4.
		assertEquals(4, (int) get(game, "menuSelection"));
		press(DOWN);
		assertEquals(0, (int) get(game, "menuSelection"));
		press(DOWN);
		assertEquals(1, (int) get(game, "menuSelection"));

		// Each paint draws through the Graphics that it is given.
		Image shot = Image.createImage(240, 320);
		display.getDisplay().callSerially(() -> call(game, "paint", shot.getGraphics()));
		settle();
		int[] rgb = new int[1];
		shot.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// A new mutable image starts all white, so a changed corner pixel shows that paint drew on
		// the image it was given.
		assertNotEquals(0xFFFFFFFF, rgb[0]);
	}

	@Test
	public void helpAndAboutOpenAndRightSoftReturns() {
		press(DOWN, DOWN, FIRE);
		assertEquals(3, state());
		press(RIGHT_SOFT);
		assertEquals(0, state());
		press(UP, UP, FIRE);
		assertEquals(4, state());
		press(RIGHT_SOFT);
		assertEquals(0, state());
	}

	@Test
	public void soundToggleStartsOrStopsMusicAndIsSaved() {
		assertEquals(Player.PREFETCHED, musicState());
		press(DOWN, FIRE);
		assertEquals(false, get(game, "muted"));
		assertEquals(Player.STARTED, musicState());
		// Saved ints are the level, then the mute flag: level 0 unmuted gives [0, 0], muted again
		// [0, 1].
		assertEquals("[0, 0]", savedInts());
		press(FIRE);
		assertEquals(true, get(game, "muted"));
		assertEquals(Player.PREFETCHED, musicState());
		assertEquals("[0, 1]", savedInts());
	}

	@Test
	public void pauseAndResumeStopAndRestartMusic() {
		press(DOWN, FIRE);
		assertEquals(Player.STARTED, musicState());
		// Pausing moves the started player back to PREFETCHED; startApp starts it again.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(Player.PREFETCHED, musicState());
		try {
			MIDletBridge.getMIDletAccess().startApp();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertEquals(Player.STARTED, musicState());
	}

	@Test
	public void inGameMenuSavesAndLoadsTheLevel() {
		play(3);
		inGameMenu(0);
		assertEquals(1, state());
		// Entry 0 saved level 3, with sound still muted from the reset.
		assertEquals("[3, 1]", savedInts());
		play(5);
		inGameMenu(1);
		assertEquals(1, state());
		// Entry 1 brings back the saved level 3 over the level 5 in play.
		assertEquals(3, (int) get(bubbleGame, "level"));
		assertLayout(3);
	}

	@Test
	public void inGameMenuRestartsOrLeavesForMainMenu() {
		play(2);
		// A changed cell shows that restart, entry 2, reloads the level's layout.
		grid()[0] = 8;
		inGameMenu(2);
		assertEquals(1, state());
		assertLayout(2);
		inGameMenu(4);
		assertEquals(0, state());
	}

	@Test
	public void inGameSoundScreenTogglesAndReturnsToPlay() {
		play(0);
		inGameMenu(3);
		assertEquals(2, state());
		press(FIRE);
		assertEquals(false, get(game, "muted"));
		assertEquals(Player.STARTED, musicState());
		press(RIGHT_SOFT);
		assertEquals(1, state());
	}

	@Test
	public void rightSoftLeavesInGameMenuForPlayOrLoseScreen() {
		play(0);
		press(LEFT_SOFT, RIGHT_SOFT);
		assertEquals(1, state());
		// A ball in cell 180 ends in the lose screen; from there the in-game menu returns to state
		// 6, not to play.
		grid()[180] = 1;
		waitFor("the lose screen", () -> state() == 6);
		press(LEFT_SOFT);
		assertEquals(5, state());
		press(RIGHT_SOFT);
		assertEquals(6, state());
		assertTrue(get(game, "pauseImage") != null);
	}
}
