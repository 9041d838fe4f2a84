import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cuts one image into tiles of tileWidth by tileHeight and draws one tile at a time at clipX,
 * clipY.
 */
class TileGrid {

    short tileIndex, tileHeight, tileWidth, tileCount;
    int clipX, clipY;
    short[] tileCoords;
	Image image;

	TileGrid(final ImageSheet imgTemplate, final short tileWidth, final short tileHeight) {
		this.image = imgTemplate.image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		Image image = this.image;
		final int n = image.getWidth();
		final int n2 = image.getHeight();
		int n3 = 0;
		int n4;
		final short tileCount = this.tileCount = imgTemplate.tileCount;
		final short[] tileCoords = this.tileCoords = new short[n4 = tileCount << 1];
        // Tile coordinates run row by row and stop after tileCount pairs.
        for (short i = 0; i < n2; i += tileHeight) {
			for (short j = 0; j < n; j += tileWidth) {
				if (n3 < n4) {
					tileCoords[n3 ++] = j;
					tileCoords[n3 ++] = i;
				}
			}
		}
	}
	
	void release() {
		image = null;
	}

	void paintTile(final Graphics g) {
		// Clipping to one tile and shifting the image draws only tile tileIndex.
		g.setClip(clipX, clipY, tileWidth, tileHeight);
		final int n = tileIndex << 1;
        g.drawImage(image, clipX - tileCoords[n], clipY - tileCoords[n + 1], Graphics.TOP | Graphics.LEFT);
	}
	
	void setPosition(final int x, final int y) {
		this.clipX = x;
		this.clipY = y;
	}

}
