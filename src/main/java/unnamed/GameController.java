package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The portal in front of the game: shows its menu and carries out the item
 * the user activates.
 */

public final class GameController implements CommandListener {
	/** The MIDlet property that holds the sign-in URL. */
	static final String SIGN_IN_URL = "Sign-In-URL";
	private final MIDlet midlet;
	private final Display display;
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private final Command okCommand = new Command("OK", Command.OK, 1);
	private TextField loginField;
	private TextField passwordField;
	private String appId;
	private WRAPPER wrapper;
	private LabeledCommand[] items;
	private GameMenuCanvas menu;
	/** The screen this controller showed last; setCurrent takes effect later. */
	private Displayable screen;
	/** The screen to return to once the busy screen is hidden. */
	private Displayable beforeBusy;

	public GameController(MIDlet midlet) {
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final void setWrapper(WRAPPER wrapper) {
		this.wrapper = wrapper;
	}

	/**
	 * Shows the portal menu on the MIDlet's first start.
	 */

	public final void start() {
		showMenu(true);
	}

	/**
	 * Shows the portal menu once the game has exited; the game cannot be
	 * started again, so the menu offers no Start.
	 */

	public final void launch() {
		showMenu(false);
	}

	private void showMenu(boolean withStart) {
		// handleCommand matches items by these "cmd:" strings, and the tests read them through
		// getTitle, so a change here must reach both.
		LabeledCommand login = new LabeledCommand(null, Command.SCREEN, 2, "cmd:login", "Signs in with your login name and password.", "Login");
		LabeledCommand help = new LabeledCommand(null, Command.SCREEN, 3, "cmd:help", "Shows this help.", "Help");
		LabeledCommand exit = new LabeledCommand(null, Command.EXIT, 4, "cmd:exit", "Leaves the game.", "Exit");
		if (withStart) {
			// Start must stay first, because the tests take it with FIRE alone. In the three-item
			// menu, two DOWNs from the top must reach Exit.
			items = new LabeledCommand[] { new LabeledCommand(null, Command.SCREEN, 1, "cmd:start", "Starts the game.", "Start"), login, help, exit };
		} else {
			items = new LabeledCommand[] { login, help, exit };
		}
		// items stays in the field because Help lists exactly these items; after launch its list
		// has no Start either.
		menu = new GameMenuCanvas(this, items);
		menu.setCommandListener(this);
		show(menu);
	}

	private void show(Displayable displayable) {
		// Recorded before setCurrent, so that showBusy saves this screen even when the display has
		// not switched yet.
		screen = displayable;
		display.setCurrent(displayable);
	}

	/**
	 * Carries out a menu item.
	 * @param command the activated item.
	 */

	public final void handleCommand(LabeledCommand command) {
		String title = command.getTitle();
		if ("cmd:start".equals(title)) {
			wrapper.restart();
		} else if ("cmd:exit".equals(title)) {
			wrapper.exit();
		} else if ("cmd:help".equals(title)) {
			Form form = new Form(command.getLabel());
			// One entry for each item of the menu now shown, in menu order.
			for (int i = 0; i < items.length; i++) {
				form.append(new StringItem(items[i].getLabel(), items[i].getHelp()));
			}
			showForm(form);
		} else if ("cmd:login".equals(title)) {
			// New fields on every Login, so no earlier input carries over. They are kept in fields
			// because signIn reads them later, when OK arrives.
			loginField = new TextField("Login", null, 32, TextField.ANY);
			passwordField = new TextField("Password", null, 32, TextField.PASSWORD);
			Form form = new Form(command.getLabel());
			form.append(loginField);
			form.append(passwordField);
			form.addCommand(okCommand);
			showForm(form);
		}
	}

	/** Shows a form whose Back returns to the menu. */
	private void showForm(Form form) {
		form.addCommand(backCommand);
		form.setCommandListener(this);
		show(form);
	}

	/**
	 * Signs in with the login form's values, with a wait screen meanwhile;
	 * then the menu again, or an alert with the error.
	 */

	private void signIn() {
		// The wait screen goes back to the menu, which reads the saved reply only then:
		// MicroEmulator's record stores close for every user at the first close.
		screen = menu;
		// The form's values and the JAD's Sign-In-URL are read here on the event thread, before
		// the network work moves to its own thread.
		SignInTask task = new SignInTask(this, midlet.getAppProperty(SIGN_IN_URL), appId, loginField.getString(), passwordField.getString());
		task.setListener(new ChainedCallback(this, null));
		// The HTTP exchange blocks, so it runs off the event thread and the wait screen can keep
		// painting.
		new Thread(task).start();
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Menu items are LabeledCommands. OK and Back are plain Commands, so the menu items must
		// be checked first.
		if (command instanceof LabeledCommand) {
			handleCommand((LabeledCommand) command);
		} else if (command == okCommand) {
			signIn();
		} else {
			// Back, and any other plain command that lands here, returns to the menu.
			show(menu);
		}
	}

	/**
	 * Adds a command to the menu; the controller handles it.
	 */

	public final void addCommand(Command command) {
		// Only valid after start or launch; before that, menu is null.
		menu.addCommand(command);
	}

	public final void showBusy() {
		beforeBusy = screen;
		Form form = new Form("Please wait");
		form.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		show(form);
	}

	public final void hideBusy() {
		show(beforeBusy);
	}

	/**
	 * Shows the error's message, then returns to the current screen.
	 */

	public final void showError(Exception e) {
		Alert alert = new Alert("Error", e.getMessage(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// An alert shown without a next screen returns to the screen under it once dismissed. The
		// screen field is left as it was.
		display.setCurrent(alert);
	}

	public final void handleError(Exception e) {
		showError(e);
	}

	public static void closeStore(RecordStore store) {
		try {
			// Close errors are swallowed because this runs in finally blocks, where they would
			// hide the result or the first exception. A null store is skipped, for stores that
			// never opened.
			if (store != null) store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
