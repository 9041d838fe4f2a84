/*
 * Cuts an image into a grid of fixed-size tiles and draws one of them at a set position. The
 * constructor records each tile's top-left corner, row by row, up to tileCount tiles. setPosition
 * fixes where the tile is drawn, and paintTile clips to one tile and shifts the image so that tile
 * tileIndex lands there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileGrid {

    short tileIndex, tileHeight, tileWidth, tileCount;
    int clipX, clipY;
    short[] tileCoords;
	Image image;

	TileGrid(final ImageSheet imgTemplate, final short tileWidth, final short tileHeight) {
		this.image = imgTemplate.image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		final int imageWidth = image.getWidth();
		final int imageHeight = image.getHeight();
		int n = 0;
		tileCount = imgTemplate.tileCount;
		tileCoords = new short[tileCount << 1];
        for (short y = 0; y < imageHeight; y += tileHeight) {
			for (short x = 0; x < imageWidth; x += tileWidth) {
				if (n < tileCoords.length) {
					tileCoords[n ++] = x;
					tileCoords[n ++] = y;
				}
			}
		}
	}
	
	void release() {
		image = null;
	}

	void paintTile(final Graphics g) {
		g.setClip(clipX, clipY, tileWidth, tileHeight);
		final int n = tileIndex << 1;
        g.drawImage(image, clipX - tileCoords[n], clipY - tileCoords[n + 1], Graphics.TOP | Graphics.LEFT);
	}
	
	void setPosition(final int x, final int y) {
		this.clipX = x;
		this.clipY = y;
	}

}
