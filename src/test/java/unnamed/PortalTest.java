/*
 * Tests for the portal menu that drive one running MIDlet through the Emulator helpers and read
 * private fields by name. They run in name order because they share that MIDlet and its current
 * screen: a_ checks the freshly started menu and the cursor it leaves, b_ starts from that cursor,
 * and e_ ends the MIDlet, so it must come last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The portal menu: start, moving, Help and Back, the greeting, background tasks, Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest {
	/**
	 * The menu captured right after start, which e_ makes current again after d_ has left an Alert
	 * on screen.
	 */
	static Object portalMenu;

	@BeforeClass
	public static void startMidlet() {
		start();
		portalMenu = current();
	}

	/**
	 * Reads the menu's items array and calls getTitle on each entry, giving the title keys in
	 * display order.
	 */
	static String[] titles(Object menu) {
		Object[] items = get(menu, "items");
		String[] titles = new String[items.length];
		for (int i = 0; i < items.length; i++) titles[i] = call(items[i], "getTitle");
		return titles;
	}

	@Test
	public void a_startShowsUnregisteredMenuThatStopsAtEitherEnd() {
		Object menu = current();
		assertArrayEquals(new String[] {"cmd:start", "cmd:login", "cmd:help", "cmd:exit"}, titles(menu));
		assertNull(call(type("unnamed.RecordHelper"), "readUserData"));
		// With four items the index stays between 0 and 3: UP at 0 stays at 0, four DOWNs stop at
		// 3, and two UPs then give 1.
		press(UP);
		assertEquals(0, (int) get(menu, "selectedIndex"));
		assertEquals(0, (int) get(menu, "scrollOffset"));
		press(DOWN, DOWN, DOWN, DOWN);
		assertEquals(titles(menu).length - 1, (int) get(menu, "selectedIndex"));
		press(UP, UP);
		assertEquals(titles(menu).length - 3, (int) get(menu, "selectedIndex"));
	}

	@Test
	public void b_helpShowsItemsHelpAndBackReturns() {
		Object menu = current();
		while (!"cmd:help".equals(titles(menu)[(int) get(menu, "selectedIndex")])) press(DOWN);
		press(FIRE);
		Form help = (Form) current();
		// The help form holds one entry per menu item.
		assertEquals(titles(menu).length, help.size());
		assertEquals("Starts the game.", ((StringItem) help.get(0)).getText());
		Object controller = get(menu, "controller");
		display.commandAction(get(controller, "backCommand"), help);
		settle();
		assertTrue(current() == menu);
	}

	@Test
	public void c_greetingFollowsSavedUserData() {
		// A save with state "0" leaves readUserData null; one with state "1" yields the login and
		// the last two strings.
		new RecordSaveThread(RecordHelper.STORE_NAME, "url", "ann", "secret", "0", "t", "x", new byte[0]).run();
		assertNull(RecordHelper.readUserData());
		RecordSaveThread save = new RecordSaveThread(RecordHelper.STORE_NAME, "url", "ann", "secret", "1", "t", "x", new byte[] {1});
		save.run();
		assertNull(save.getError());
		assertArrayEquals(new String[] {"ann", "t", "x"}, RecordHelper.readUserData());
	}

	@Test
	public void d_failedTaskShowsErrorAndSucceededTaskAddsCommand() {
		GameController controller = new GameController(MIDletBridge.getCurrentMIDlet());
		controller.start();
		// An exception thrown from doWork is expected to reach the screen as the Alert text.
		BackgroundTask failing = new BackgroundTask(controller) {
			protected void doWork() {
				throw new IllegalStateException("no network");
			}
		};
		failing.setListener(new ChainedCallback(controller, null));
		failing.run();
		settle();
		assertEquals("no network", ((Alert) current()).getString());

		Command command = new Command("More", Command.SCREEN, 1);
		BackgroundTask succeeding = new BackgroundTask(controller);
		succeeding.setListener(new ChainedCallback(controller, new CommandAction(controller, command)));
		succeeding.run();
		Vector<?> commands = call(get(controller, "menu"), "getCommands");
		assertTrue(commands.contains(command));
	}

	@Test
	public void e_exitEndsMidlet() {
		display.setCurrent((Displayable) portalMenu);
		settle();
		// Four DOWNs stop on the last item, the exit entry.
		for (int i = 0; i < 4; i++) press(DOWN);
		display.keyPressed(FIRE);
		// Passes once the current MIDlet's name differs from the wrapper's.
		waitFor("the MIDlet to end", () -> !name(MIDletBridge.getCurrentMIDlet()).equals("unnamed.WRAPPER"));
	}
}
