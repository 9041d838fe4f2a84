import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Record layout: width, height, tile count, byte length, then the encoded image bytes.
 */
class ImageSheet {
    short width, height, tileCount;
    /**
     * Shared read buffer that grows to the largest image loaded; resetBuffer shrinks it back to
     * one byte.
     */
    static byte[] buffer;
    Image image;

	static {
		ImageSheet.buffer = new byte[1];
	}

	static void resetBuffer() {
		ImageSheet.buffer = new byte [ 1 ];
	}

	static ImageSheet load(final short id, final DataInputStream dataInputStream) throws Exception {
		final ImageSheet clm = new ImageSheet();
		clm.width = dataInputStream.readShort();
		clm.height = dataInputStream.readShort();
		clm.tileCount = dataInputStream.readShort();
		short short2 = dataInputStream.readShort();

		byte[] buffer;
        // Reused when large enough, so only the first short2 bytes belong to this image.
        if (short2 > (buffer = ImageSheet.buffer).length) {
            buffer = (ImageSheet.buffer = new byte[short2]);
		}
		Game.readBytes(dataInputStream, buffer, 0, short2);
		clm.image = Image.createImage(ImageSheet.buffer, 0, short2);
		return clm;
	}
	
	void releaseImage() {
		image = null;
	}

	TileGrid createTiles() {
		return new TileGrid(this, width, height);
	}
	
}
