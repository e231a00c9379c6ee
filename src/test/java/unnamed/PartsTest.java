/*
 * Checks three helpers directly in the running emulator: how ScrollingText breaks and scrolls
 * text, which cell counts TileMap accepts, and how LimitedInputStream stops at its limit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text, tile and stream parts that the screens and the sign-in rest on. */
public class PartsTest {
	@BeforeClass
	public static void startMidlet() {
		start();
	}

	@Test
	public void scrollingTextWrapsAtSpacesAndScrollsWithinBounds() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 60; i++) text.append("word").append(i).append(' ');
		ScrollingText panel = new ScrollingText(text.toString(), null, 240, 300);
		int lines = get(panel, "lineCount");
		short[][] bounds = get(panel, "lineBounds");
		assertTrue(lines > 3);
		for (int i = 0; i + 1 < lines; i++) {
			// Each line ends just before a space and the next starts just after it, so breaks fall
			// only at spaces, and no line is wider than 240.
			assertEquals(' ', text.charAt(bounds[i][0] + bounds[i][1]));
			assertEquals(bounds[i][0] + bounds[i][1] + 1, bounds[i + 1][0]);
			assertTrue(bounds[i][2] <= 240);
		}
		int bottom = (int) get(panel, "contentHeight") - 300;
		panel.scrollBy(-5);
		assertEquals(0, (int) get(panel, "scrollOffset"));
		panel.scrollBy(100000);
		// Scrolling clamps at 0 above and at contentHeight minus the 300-pixel height below.
		assertEquals(Math.max(bottom, 0), (int) get(panel, "scrollOffset"));

		ScrollingText shortText = new ScrollingText("Back", null, 240, 300);
		shortText.scrollBy(50);
		assertEquals(0, (int) get(shortText, "scrollOffset"));

		ScrollingText paragraphs = new ScrollingText("One\n\nTwo", null, 240, 300);
		// The blank line between the paragraphs counts as a line of its own.
		assertEquals(3, (int) get(paragraphs, "lineCount"));
	}

	@Test
	public void tileMapRefusesCellsThatDoNotDivideTheImage() {
		Image image = Image.createImage(30, 16);
		// 30 is not a multiple of 4 and 16 not of 32, so both throw; 2 and 1 divide evenly.
		assertThrows(IllegalArgumentException.class, () -> new TileMap(image, 4, 1));
		assertThrows(IllegalArgumentException.class, () -> new TileMap(image, 1, 32));
		new TileMap(image, 2, 1);
	}

	@Test
	public void limitedInputStreamNeverReadsPastItsLimit() throws IOException {
		LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(new byte[10]), 6);
		assertEquals(0, in.read());
		assertEquals(2, in.skip(2));
		// Of the limit of 6, one byte was read and two skipped, so only 3 come back although 64
		// were asked for.
		assertEquals(3, in.read(new byte[64], 0, 64));
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(new byte[64], 0, 64));
		assertEquals(0, in.skip(5));
	}
}
