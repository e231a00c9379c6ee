package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws cells cut from tile images.
 */
public final class TileMap {
	private Image[] tiles = new Image[2];
	private boolean[] wholeImage = new boolean[2];
	private int anchor = Graphics.TOP | Graphics.LEFT;
	private int tileCount;
	private int cellWidth;
	private int cellHeight;
	private int offsetX = 0;

	private int offsetY = 0;
	private int[] cellX;

	private int[] cellY;
	private int[] cellTile;

	private int cellTotal = 0;

	public TileMap() {
	}

	/**
	 * Constructs a TileMap from an image cut into a grid of cells.
	 *
	 * @param source the source image.
	 * @param columns the number of columns.
	 * @param rows the number of rows.
	 */
	public TileMap(Image source, int columns, int rows) {
		int width = source.getWidth();
		int height = source.getHeight();
		// Each cell is the image size divided by the column and row counts, e.g. 64x32 with 4 and
		// 2 gives 16x16 cells.
		addTiles(source, 0, 0, width, height, width / columns, height / rows);
	}

	private void addTiles(Image source, int rectX, int rectY, int rectWidth, int rectHeight, int rectWidthDiv, int rectHeightDiv) {
		int widthSrc = source.getWidth();
		int heightSrc = source.getHeight();
		// All cells share one size; a later image must divide into cells of the size already set.
		if (rectWidth <= 0 || rectHeight <= 0 || rectX + rectWidth > widthSrc || rectY + rectHeight > heightSrc || rectWidthDiv <= 0 || rectHeightDiv <= 0 || rectWidth % rectWidthDiv != 0 || rectHeight % rectHeightDiv != 0 || (this.cellWidth > 0 && rectWidthDiv != this.cellWidth) || (this.cellHeight > 0 && rectHeightDiv != this.cellHeight)) throw new IllegalArgumentException();
		if (tileCount >= tiles.length) {
			Image[] newTiles = new Image[tiles.length << 1];
			boolean[] newWholeImage = new boolean[newTiles.length];
			System.arraycopy(this.tiles, 0, newTiles, 0, tiles.length);
			System.arraycopy(this.wholeImage, 0, newWholeImage, 0, wholeImage.length);
			this.tiles = newTiles;
			this.wholeImage = newWholeImage;
		}
		this.tiles[this.tileCount] = source;
		// True when the image is exactly one cell, so drawCell draws it whole without clipping.
		wholeImage[tileCount++] = rectWidth == rectWidthDiv && rectHeight == rectHeightDiv;
		this.cellWidth = rectWidthDiv;
		this.cellHeight = rectHeightDiv;
		int columns = rectWidth / this.cellWidth;
		int rows = rectHeight / this.cellHeight;
		int cells = this.cellTotal + columns * rows;
		int cellCapacity = (this.cellX != null) ? (this.cellX.length) : (cells);
		// Grows capacity by doubling until it holds all cells.
		for (; cellCapacity < cells; cellCapacity <<= 1) {
		}
		if (this.cellX == null || cellCapacity > this.cellX.length) {
			int[] newCellX = new int[cellCapacity];
			if (this.cellX != null) {
				System.arraycopy(this.cellX, 0, newCellX, 0, this.cellTotal);
			}
			this.cellX = newCellX;
			int[] newCellY = new int[cellCapacity];
			if (this.cellY != null) {
				System.arraycopy(this.cellY, 0, newCellY, 0, this.cellTotal);
			}
			this.cellY = newCellY;
			int[] newCellTile = new int[cellCapacity];
			if (this.cellTile != null) {
				System.arraycopy(this.cellTile, 0, newCellTile, 0, this.cellTotal);
			}
			this.cellTile = newCellTile;
		}
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				// Cell coordinates are relative to their own image, whose index is stored
				// alongside.
				this.cellX[this.cellTotal] = i * this.cellWidth;
				this.cellY[this.cellTotal] = j * this.cellHeight;
				this.cellTile[this.cellTotal] = this.tileCount - 1;
				this.cellTotal++;
			}
		}
		// Recomputes offsets since the cell size may have just been set.
		setAnchor(this.anchor);
	}

	/**
	 * Sets the anchor used when drawing cells.
	 *
	 * @param newAnchor the new anchor.
	 */
	public final void setAnchor(int newAnchor) {
		this.anchor = newAnchor;
		this.offsetX = 0;
		this.offsetY = 0;
		if ((newAnchor & Graphics.HCENTER) != 0) {
			this.offsetX = -(this.cellWidth >> 1);
		} else if ((newAnchor & Graphics.RIGHT) != 0) {
			this.offsetX = -this.cellWidth;
		}
		if ((newAnchor & Graphics.VCENTER) != 0) {
			this.offsetY = -(this.cellHeight >> 1);
		} else if ((newAnchor & Graphics.BOTTOM) != 0) {
			this.offsetY = -this.cellHeight;
		}
	}

	/**
	 * Draws the specified cell of a TileMap object referenced by g.
	 *
	 * @param g the Graphics context in which to draw.
	 * @param cell the TileMap cell.
	 * @param x the x coordinate in the context's coordinate space at
	 * which to place the TileMap.
	 * @param y the y coordinate in the context's coordinate space at
	 * which to place the TileMap.
	 */
	public final void drawCell(Graphics g, int cell, int x, int y) {
		int tile = this.cellTile[cell];
		if (this.wholeImage[tile]) {
			g.drawImage(this.tiles[tile], x, y, this.anchor);
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Clips to the one cell, then shifts the whole image so that cell lands under the clip.
		g.clipRect(x + this.offsetX, y + this.offsetY, this.cellWidth, this.cellHeight);
		g.drawImage(this.tiles[tile], x + this.offsetX - this.cellX[cell], y + this.offsetY - this.cellY[cell], Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

}
