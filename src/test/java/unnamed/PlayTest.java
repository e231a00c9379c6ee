/*
 * Plays the game on one running MIDlet by writing board, level and aim straight into the game's
 * fields, pressing keys, then reading the board back. Each test restarts play on level 0 with
 * idleTicks cleared; setting idleTicks to 999 brings on a timed drop, which the tests detect by
 * the counter falling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing: aim, fire, snap, pop, fall, the timed drop, level clear, win and lose. */
public class PlayTest {
	@BeforeClass
	public static void startMidlet() {
		startGame();
		press(FIRE);
		waitFor("play", () -> state() == 1);
	}

	@Before
	public void newGame() {
		set(bubbleGame, "level", 0);
		setState(1);
		set(bubbleGame, "idleTicks", 0);
	}


	/** Empties the board, then puts balls: cell, colour, cell, colour, ... */
	static void board(int... cellColours) {
		int[] grid = grid();
		Arrays.fill(grid, -1);
		// board(6, 1) leaves only cell 6 filled, with colour 1; -1 marks an empty cell.
		for (int i = 0; i < cellColours.length; i += 2) grid[cellColours[i]] = cellColours[i + 1];
	}

	static void fire(int colour) {
		set(bubbleGame, "shotColor", colour);
		press(FIRE);
		// Waits until the ball is back in state 0, then pauses 120 ms before the board is read.
		waitFor("the ball to land", () -> (int) get(get(bubbleGame, "ball"), "state") == 0);
		sleep(120);
	}

	@Test
	public void aimingStepsWheelAndBallTogether() {
		Class<?> wheel = type("unnamed.Wheel");
		press(LEFT);
		int step = get(wheel, "frameIndex");
		// One LEFT step moves the wheel below frame 22, and Ball's table index follows the wheel's
		// frame.
		assertTrue(step < 22);
		assertEquals(step, (int) get(type("unnamed.Ball"), "tableIndex"));
		set(wheel, "imageIndex", 0);
		call(game, "onGameKey", 32);
		call(game, "onGameKey", 4);
		assertEquals(0, (int) get(wheel, "imageIndex"));

		// One step right of vertical shows step 21's frame mirrored.
		Image[] frames = get(wheel, "frameImages");
		frames[21] = Image.createImage(12, 12);
		Graphics g = frames[21].getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 12, 12);
		set(wheel, "frameIndex", 23);
		Image shot = Image.createImage(240, 320);
		call(get(bubbleGame, "wheel"), "paint", shot.getGraphics());
		int[] rgb = new int[1];
		shot.getRGB(rgb, 0, 1, 115, 299, 1, 1);
		// Frame 23 draws frame 21 mirrored, so the red fill shows at (115, 299).
		assertEquals(0xFFFF0000, rgb[0]);
	}

	@Test
	public void firedBallBouncesOffWallAndSnapsToTopRow() {
		board();
		set(type("unnamed.Wheel"), "frameIndex", 5);
		set(type("unnamed.Ball"), "tableIndex", 5);
		set(bubbleGame, "shotColor", 2);
		press(FIRE);
		Object ball = get(bubbleGame, "ball");
		boolean[] bounced = {false};
		waitFor("the ball to land", () -> {
			bounced[0] |= (int) get(ball, "phase") == 1;
			return (int) get(ball, "state") == 0;
		});
		sleep(120);
		// Aimed at table index 5, the ball passes phase 1 in flight, then lands in cell 5 alone.
		assertTrue(bounced[0]);
		int[] grid = grid();
		for (int i = 0; i < grid.length; i++) assertEquals("cell " + i, i == 5 ? 2 : -1, grid[i]);

		// At the top row beside the taken leftmost cell, the ball takes a free neighbour.
		board(0, 1);
		set(type("unnamed.Ball"), "tableIndex", 22);
		set(bubbleGame, "shotColor", 2);
		// Placing the ball by hand in flight makes it reach the top row beside the taken cell 0.
		press(FIRE);
		set(type("unnamed.Ball"), "posX", 2600);
		set(type("unnamed.Ball"), "posY", 2400);
		waitFor("the ball to land", () -> (int) get(ball, "state") == 0);
		assertEquals(2, grid()[1]);
	}

	@Test
	public void threeOfOneColourPopAndCutOffClusterFalls() {
		board(6, 1);
		fire(1);
		assertEquals(1, grid()[6]);
		// Two of one colour stay: the shot sticks at cell 19 and nothing pops.
		assertEquals(1, grid()[19]);

		board(0, 3, 5, 1, 6, 1, 17, 2, 29, 2);
		fire(1);
		int[] grid = grid();
		for (int cell : new int[] {5, 6, 19, 17, 29}) assertTrue("cell " + cell, grid[cell] < 0);
		assertEquals(3, grid[0]);
		int[] dropped = get(bubbleGame, "fallCells");
		// The shot lands at 19 beside 5 and 6, making three of colour 1, which pop; 17 and 29 fall
		// in that order, while cell 0 stays.
		assertEquals("[17, 29]", Arrays.toString(Arrays.copyOf(dropped, 2)));
	}

	@Test
	public void timedDropPushesBoardDownTwoRows() {
		board(0, 3, 27, 4);
		set(bubbleGame, "idleTicks", 999);
		waitFor("the drop", () -> (int) get(bubbleGame, "idleTicks") < 999);
		int[] grid = grid();
		assertEquals(3, grid[25]);
		assertEquals(4, grid[52]);
		assertEquals(-1, grid[27]);
		// The board moves down by 25 cells, two rows: 0 goes to 25 and 27 to 52, and all 25 freed
		// cells at the top are filled.
		for (int i = 0; i < 25; i++) assertTrue(grid[i] >= 0);

		// On the last level the new balls keep to the nine ball colours.
		set(bubbleGame, "level", 7);
		for (int drop = 0; drop < 3; drop++) {
			set(bubbleGame, "idleTicks", 999);
			waitFor("the drop", () -> (int) get(bubbleGame, "idleTicks") < 999);
			// Three drops on level 7 never bring in a colour of 9 or more.
			for (int i = 0; i < 25; i++) assertTrue("cell " + i, grid[i] < 9);
		}
	}

	@Test
	public void clearedLevelShowsDialogAndLeftSoftLoadsNext() {
		board(5, 1, 6, 1);
		fire(1);
		assertEquals(Boolean.TRUE, get(game, "gameOver"));
		// Clearing the board ends the level and raises level to 1 before the dialog is left.
		assertEquals(1, (int) get(bubbleGame, "level"));
		press(LEFT_SOFT);
		assertEquals(Boolean.FALSE, get(game, "gameOver"));
		assertLayout(1);
	}

	@Test
	public void lastLevelLeadsToMainMenuAndStartPlaysAgain() {
		set(bubbleGame, "level", 7);
		board(5, 1, 6, 1);
		fire(1);
		// Clearing level 7 raises level to 8.
		assertEquals(8, (int) get(bubbleGame, "level"));
		press(LEFT_SOFT);
		assertEquals(0, state());
		press(FIRE);
		assertEquals(1, state());
		assertEquals(Boolean.FALSE, get(game, "gameOver"));
		// Start after the last level begins again at level 0.
		assertLayout(0);
		press(FIRE);
		// Ball state 1 shows a shot is in flight, so firing works again.
		assertEquals(1, (int) get(get(bubbleGame, "ball"), "state"));
	}

	@Test
	public void ballInBottomRowsLosesAndFireRetries() {
		set(bubbleGame, "level", 2);
		board(172, 1);
		sleep(200);
		// A ball in cell 172 still leaves play running after 200 ms; 187 and 180 lose.
		assertEquals(1, state());
		board(187, 1);
		waitFor("the lose screen", () -> state() == 6);
		press(FIRE);
		board(180, 1);
		waitFor("the lose screen", () -> state() == 6);
		press(FIRE);
		assertEquals(1, state());
		// FIRE on the lose screen retries the same level, 2.
		assertLayout(2);

		// A timed drop that pushes a ball past the bottom row loses too.
		board(170, 1);
		set(bubbleGame, "idleTicks", 999);
		waitFor("the lose screen", () -> state() == 6);
	}
}
