/*
 * Decodes one image from a stream whose header gives width, height, tile count and byte length,
 * reading through a static buffer that every load shares; createTiles wraps the result in a
 * TileGrid using width and height as the tile size.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

class ImageSheet {
    short width, height, tileCount;
    static byte[] buffer = new byte[1];
    Image image;

	/**
	 * Shrinks the shared buffer so the bytes of the largest image can be collected.
	 */
	static void resetBuffer() {
		buffer = new byte [ 1 ];
	}

	static ImageSheet load(final short id, final DataInputStream dataInputStream) throws Exception {
		final ImageSheet sheet = new ImageSheet();
		sheet.width = dataInputStream.readShort();
		sheet.height = dataInputStream.readShort();
		sheet.tileCount = dataInputStream.readShort();
		short length = dataInputStream.readShort();

        // Reused when large enough, so only the first length bytes belong to this image.
        if (length > buffer.length) {
            buffer = new byte[length];
		}
		Game.readBytes(dataInputStream, buffer, 0, length);
		sheet.image = Image.createImage(buffer, 0, length);
		return sheet;
	}
	
	void releaseImage() {
		image = null;
	}

	TileGrid createTiles() {
		return new TileGrid(this, width, height);
	}
	
}
