/*
 * Signs in through the portal's Login form against a local SignInServer: first refused, then with
 * the server stopped, then accepted. The tests run in name order, and each reads the saved user
 * data back through RecordHelper to see whether anything was stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Emulator.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import signin.SignInServer;

/** Portal Login against the sign-in stand-in: refused, no server, then signed in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	static HttpServer server;
	static int port;

	@BeforeClass
	public static void startMidlet() throws IOException {
		// Port 0 picks a free port; it is kept so the third test can start the server there again.
		server = SignInServer.start(0);
		port = server.getAddress().getPort();
		File jad = File.createTempFile("signin", ".jad");
		jad.deleteOnExit();
		// The temporary JAD supplies Sign-In-URL, which signIn reads as a MIDlet property.
		Files.write(jad.toPath(), ("Sign-In-URL: http://localhost:" + port + "/signin\n").getBytes("UTF-8"));
		start("--propertiesjad", jad.getAbsolutePath());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** Chooses Login on the portal menu, fills in the form and presses OK. */
	static void login(String name, String password) {
		Object menu = current();
		Object[] items = get(menu, "items");
		while (!"cmd:login".equals(call(items[(int) get(menu, "selectedIndex")], "getTitle"))) press(DOWN);
		press(FIRE);
		Object controller = get(menu, "controller");
		((TextField) get(controller, "loginField")).setString(name);
		((TextField) get(controller, "passwordField")).setString(password);
		// Sends okCommand as if OK were pressed, which makes the controller run signIn.
		display.commandAction(get(controller, "okCommand"), (Displayable) current());
	}

	static String[] userData() {
		return call(type("unnamed.RecordHelper"), "readUserData");
	}

	static String alertAfterLogin(String name, String password) {
		Object menu = current();
		login(name, password);
		waitFor("an alert", () -> current() instanceof Alert);
		String message = ((Alert) current()).getString();
		// Puts the menu back and lets the events run, so the next test starts on it.
		display.setCurrent((Displayable) menu);
		settle();
		return message;
	}

	@Test
	public void a_emptyPasswordIsRefusedAndStaysUnregistered() {
		assertEquals("Sign-in refused", alertAfterLogin("ann", ""));
		// readUserData returns null when the store cannot be opened without creating it, so
		// nothing was saved.
		assertNull(userData());
	}

	@Test
	public void b_noServerShowsConnectionError() {
		server.stop(0);
		assertEquals("Connection refused", alertAfterLogin("ann", "secret"));
		assertNull(userData());
	}

	@Test
	public void c_signInGreetsUser() throws IOException {
		server = SignInServer.start(port);
		login("ann", "secret");
		waitFor("the menu", () -> name(current()).equals("unnamed.GameMenuCanvas"));
		String[] data = userData();
		assertEquals("ann", data[0]);
		assertEquals(36, data[1].length());
		assertEquals("app 00000000000000000", data[2]);
	}
}
