/*
 * Draws a full-screen menu: a fixed title bar, then a greeting line, an optional logo and the list
 * of LabeledCommand items, which scroll together below the title. Images are cached and rebuilt
 * only when the canvas width changes. Key presses move the selection or scroll the view, and the
 * fire key passes the selected command to the controller's handleCommand.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class which is used by the controller to display a list of menu
 * items.
 */

public final class GameMenuCanvas extends Canvas {
	private final Font font;
	/**
	 * Used for the greeting line; isItemVisible also counts its height, so the two must stay the
	 * same font.
	 */
	private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final int fontHeight;
	private final int originY;
	private final int itemHeight;
	private final int textColor;
	private final int focusedColor;
	private final int targetColor;
	private final int focusedTextColor;
	private final Image logoImage;

	/**
	 * Returns null if the resource cannot be loaded, so every caller checks for null and drawing
	 * goes on without that image.
	 */
	private static Image loadImage(String resource) {
		Image image = null;
		try {
			image = Image.createImage(resource);
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Stays 0 when the icon image is missing, so item height and text indent then depend on the
	 * font alone.
	 */
	private int iconSize;
	private Image iconImage;

	/**
	 * The icon image is a horizontal strip of square icons; clipping to one square and shifting
	 * the strip left by icon * iconSize shows only icon number icon.
	 */
	private void drawIcon(Graphics graphics, int icon, int x, int y) {
		if (this.iconImage != null) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.setClip(x, y, this.iconSize, this.iconSize);
			graphics.drawImage(this.iconImage, x - icon * this.iconSize, y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	private Image listImage;

	/**
	 * All items are drawn once, unfocused, into an off-screen image; paint then draws only the
	 * selected item again on top.
	 */
	private Image buildListImage() {
		int width = getWidth();
		if (listImage == null || listImage.getWidth() != width) {
			listImage = Image.createImage(width, items.length * itemHeight);
			Graphics graphics = listImage.getGraphics();
			graphics.setFont(font);
			for (int i = 0; i < items.length; i++) {
				drawItem(items[i], graphics, width, i, 0, 0, 0, textColor);
			}
		}
		return listImage;
	}

	/**
	 * Item index sits at yShift + itemHeight * index, and its text starts at 5 + iconSize + 5 to
	 * clear the icon. The icon is picked from the command's title string, with 3 for any title not
	 * listed.
	 */
	private void drawItem(LabeledCommand item, Graphics graphics, int width, int index, int yShift, int bgColor, int fgColor, int textColor) {
		int y = yShift + (this.itemHeight) * index;
		graphics.setColor(bgColor);
		graphics.fillRect(0, y, width, this.itemHeight);
		graphics.setColor(fgColor);
		graphics.drawRect(0, y, width, this.itemHeight);
		String title = item.getTitle();
		drawIcon(graphics, "cmd:start".equals(title) ? 1 : "cmd:login".equals(title) ? 2 : "cmd:exit".equals(title) ? 6 : "cmd:help".equals(title) ? 4 : "cmd:community".equals(title) ? 5 : 3, 5, y + (this.itemHeight - this.iconSize) / 2);
		graphics.setColor(textColor);
		graphics.drawString(item.getLabel(), 5 + this.iconSize + 5, y + (this.itemHeight - this.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	private Image titleImage;

	private Image buildTitleImage() {
		String title = getTitle();
		if (title == null) {
			return null;
		}
		int width = getWidth();
		if (titleImage == null || titleImage.getWidth() != width) {
			// Bar height is the larger of icon and font height plus 3 pixels above and below, e.g.
			// 16 and 20 give 26.
			int titleHeight = ((this.iconSize > this.font.getHeight()) ? (this.iconSize) : (this.font.getHeight())) + (3 + 3);
			titleImage = Image.createImage(width, titleHeight);
			Graphics graphics = titleImage.getGraphics();
			graphics.setColor(0x282828);
			graphics.fillRect(0, 0, width, titleHeight);
			graphics.setColor(0x3B3B3B);
			graphics.drawLine(0, titleHeight - 1, width, titleHeight - 1);
			drawIcon(graphics, 0, 4, 3);
			graphics.setFont(font);
			graphics.setColor(0xFF9905);
			graphics.drawString(title, 4 + this.iconSize + 4, (titleHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		return titleImage;
	}

	private int selectedIndex;
	private final LabeledCommand[] items;
	private final GameController controller;

	/**
	 * Constructs a menu canvas for the specified controller.
	 * @param controller handles the activated menu item.
	 * @param items the menu items.
	 */

	public GameMenuCanvas(GameController controller, LabeledCommand[] items) {
		super.setTitle("Game Menu");
		super.setFullScreenMode(true);
		this.controller = controller;
		this.items = items;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		this.fontHeight = font.getHeight();
		this.originY = 0;
		this.textColor = 0x499BD5;
		this.focusedTextColor = 0x499BD5;
		this.focusedColor = 0x0E283A;
		this.targetColor = 0x323232;
		this.logoImage = loadImage("/hovr/hovr.png");
		this.iconImage = loadImage("/hovr/icon.png");
		if (iconImage != null) {
			iconSize = iconImage.getHeight();
		}
		// Each row is the larger of font and icon height plus 2 pixels of padding on each side,
		// e.g. font 20 and icons 16 give 24.
		this.itemHeight = ((fontHeight > iconSize) ? fontHeight : iconSize) + (2 + 2);
	}

	/**
	 * Vertical shift of the scrolling content; it is 0 or negative, and moves in steps of
	 * itemHeight.
	 */
	private int scrollOffset;

	protected final void paint(Graphics graphics) {
		int width = getWidth();
		int height = getHeight();
		int y = 0;
		graphics.setColor(0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		Image image = buildTitleImage();
		if (image != null) {
			graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
			y += image.getHeight();
			// Clipping below the title keeps the scrolled content from drawing over the fixed
			// title bar.
			graphics.setClip(0, image.getHeight(), width, (getHeight() - image.getHeight()));
		}
		// Translating after the title is drawn makes only the greeting, logo and list scroll.
		graphics.translate(0, scrollOffset);
		String username = null;
		String[] data = RecordHelper.readUserData();
		// The user name is shown only when the stored user data has exactly three entries.
		if (data != null && data.length == 3) {
			username = data[0];
		}
		graphics.setColor(textColor);
		graphics.setFont(smallFont);
		String greeting = "Unregistered";
		if (username != null) {
			greeting = "Welcome " + username;
		}
		graphics.drawString(greeting, width - smallFont.stringWidth(greeting) - 5, y, Graphics.TOP | Graphics.LEFT);
		y += smallFont.getHeight();
		Image logo = logoImage;
		if (logo != null) {
			graphics.drawImage(logo, (width - logo.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
			y += logo.getHeight();
		}
		image = buildListImage();
		if (image != null) {
			graphics.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
			graphics.setFont(font);
			drawItem(items[selectedIndex], graphics, width, selectedIndex, y, focusedColor, targetColor, focusedTextColor);
			y += image.getHeight();
		}
	}

	/**
	 * Process events from the keypad.
	 * @param keyCode the key pressed.
	 */

	protected final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
		case Canvas.LEFT:
			this.moveUp();
			return;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			this.moveDown();
			return;
		case Canvas.FIRE:
			this.activateSelected();
			return;
		default:
			switch (keyCode) {
			case Canvas.KEY_NUM2:
				this.moveUp();
				break;
			case Canvas.KEY_NUM8:
				this.moveDown();
				break;
			case Canvas.KEY_NUM5:
				this.activateSelected();
				break;
			}
		}
	}

	/**
	 * The command is read before the null check, so the check does not guard the array access.
	 */
	private final void activateSelected() {
		LabeledCommand command = items[selectedIndex];
		if (items != null) {
			controller.handleCommand(command);
		}
	}

	/**
	 * If the next item would fall outside the visible band, the view scrolls one row instead and
	 * the selection stays put, so a later press selects it.
	 */
	private final void moveDown() {
		if (selectedIndex + 1 < items.length) {
			if (isItemVisible(selectedIndex + 1)) {
				selectedIndex++;
			} else {
				this.scrollOffset -= itemHeight;
			}
			repaint();
		}
	}

	private final void moveUp() {
		if (selectedIndex - 1 >= 0) {
			if (isItemVisible(selectedIndex - 1)) {
				selectedIndex--;
			} else {
				this.scrollOffset += itemHeight;
				if (scrollOffset > 0) scrollOffset = 0;
			}
		} else {
			this.scrollOffset += itemHeight;
			if (scrollOffset > 0) scrollOffset = 0;
		}
		repaint();
	}

	/**
	 * Computes the item's top in screen pixels as scrollOffset plus greeting, title and logo
	 * heights plus item * itemHeight. It is visible only if that top is at least one row from the
	 * top and two rows still fit below it; e.g. with itemHeight 24 and canvas height 200, a top of
	 * 160 fails because 160 + 48 > 200.
	 */
	private boolean isItemVisible(int item) {
		int height = scrollOffset;
		height += smallFont.getHeight();
		Image title = buildTitleImage();
		if (title != null) {
			height += title.getHeight();
		}
		if (logoImage != null) height += logoImage.getHeight();
		if ((height += item * itemHeight) < itemHeight) return false;
		if (height + (itemHeight << 1) > getHeight()) return false;
		return true;
	}

	/**
	 * Full-screen mode is set again each time the canvas is shown.
	 */
	protected final void showNotify() {
		super.setFullScreenMode(true);
	}
}
