/*
 * Drives one MIDlet run from the portal's Start into the game, through the game's exit prompt back
 * to the portal, then out through its Exit. The tests run in name order, and each starts from the
 * screen the one before it left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Portal Start into the game, then the game's exit prompt back to the portal and its Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameExitTest {
	@BeforeClass
	public static void startMidlet() {
		start();
	}

	@Test
	public void a_portalStartShowsLogoLoadingAndMainMenu() {
		press(FIRE);
		waitFor("the game", () -> name(current()).equals("engine.BubbleGame"));
		List<Integer> states = new ArrayList<>();
		waitFor("the main menu", () -> {
			int state = get(current(), "state");
			// Records a state only when it differs from the last one, so the list shows the order
			// of screens passed on the way to state 0.
			if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
			return state == 0;
		});
		assertEquals("[-4, -2, 0]", states.toString());
		game = current();
		// Waits for the screen switch to finish before loadDone is read.
		state();
		assertEquals(Boolean.TRUE, get(current(), "loadDone"));
	}

	@Test
	public void b_exitPromptBackReturnsToMainMenu() {
		press(UP, FIRE);
		assertEquals(7, (int) get(current(), "state"));
		press(RIGHT_SOFT);
		assertEquals(0, (int) get(current(), "state"));
	}

	@Test
	public void c_exitConfirmedReleasesMusicAndShowsPortalWithoutStart() {
		press(UP, FIRE, LEFT_SOFT);
		waitFor("the portal menu", () -> name(current()).equals("unnamed.GameMenuCanvas"));
		assertNull(get(type("engine.BaseCanvas"), "bgmPlayer"));
		Object[] items = get(current(), "items");
		// With Start gone, the portal menu holds three items.
		assertEquals(3, items.length);
		for (Object item : items) assertTrue(!"cmd:start".equals(call(item, "getTitle")));
	}

	@Test
	public void d_portalExitEndsMidlet() {
		press(DOWN, DOWN);
		// Only the press is sent and nothing settles, since the test waits for the MIDlet itself
		// to end.
		display.keyPressed(FIRE);
		waitFor("the MIDlet to end", () -> !name(MIDletBridge.getCurrentMIDlet()).equals("unnamed.WRAPPER"));
	}
}
