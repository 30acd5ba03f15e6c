/*
 * Turns one packed byte array into PNG images: buildPng splices a fixed header, a frame's IHDR
 * CRC, one palette block, the frame's raw data and a fixed trailer into one buffer. loadTiles
 * caches such images per frame and palette, while drawTileAnchored otherwise rebuilds a single
 * shared image when the frame or palette changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet that rebuilds PNG images from packed frame data and palettes.
 */
public final class SpriteSheet {
	/** store entire data in this one big array */
	protected byte[] data;
	/** number of frames (columns) */
	byte cols;
	/** number of palettes (rows) and size of one palette block */
	int rows, blockSize;
	private int dataOffset = 0;
	Image image;
	/** preloaded tiles */
	private Image[] tiles;

	int lastRow;
	int lastCol;

	public SpriteSheet(byte[] data) {
		this.data = data;
		cols = data[2];

		// Frame records are 12 bytes each from offset 4, and the palette block size follows them;
		// with 2 frames it is read from offsets 28 and 29.
		blockSize = ByteUtil.readShort(data, 4 + 12 * cols);

		// The palette count is the unsigned byte after that size, and palette blocks begin one
		// byte later.
		rows = data[4 + 12 * cols + 2] & 0xFF;

		tiles = new Image[cols * rows];
		
		lastRow = lastCol = -1;
	}

	/**
	 * Passing -1 for col or row covers every frame or palette; loadTiles(-1, 0) builds each frame
	 * with palette 0 and skips tiles already built.
	 */
	public final void loadTiles(int col, int row) {
		int colFrom = 0, colTo = cols - 1;
		int rowFrom = 0, rowTo = rows - 1;
		if (col != -1) {
			colTo = colFrom = col;
		}
		if (row != -1) {
			rowTo = rowFrom = row;
		}

		for (int r = rowFrom; r <= rowTo; r++) {
			for (int c = colFrom; c <= colTo; c++) {
				if (null == tiles[r * cols + c]) {
					byte[] buffer = buildPng(c, r);
					tiles[r * cols + c] = Image.createImage(buffer, 0,
							buffer.length);
				}
			}
		}
	}

	private final byte[] buildPng(int frame, int tile) {
		// Each frame record holds width at +0, height at +2, raw data offset at +4, raw length at
		// +6 and the IHDR CRC at +8; the length is masked so it reads unsigned.
		final int rawImageDataLength = ByteUtil.readShort(data, 4 + 12 * frame
				+ 6) & 0xFFFF;
		final byte[] buffer = new byte[PNG_HEADER.length + 4 + blockSize
				+ rawImageDataLength + PNG_TRAILER.length];
		System.arraycopy(PNG_HEADER, 0, buffer, 0, PNG_HEADER.length);
		// header chunk CRC
		System.arraycopy(data, 4 + 12 * frame + 8, buffer, PNG_HEADER.length,
				4);
		// palette
		System.arraycopy(data, 4 + 12 * cols + blockSize * tile + 3, buffer,
				PNG_HEADER.length + 4, blockSize);
		// raw image data
		System.arraycopy(data, dataOffset
				+ (ByteUtil.readShort(data, 4 + 12 * frame + 4) & 0xFFFF),
				buffer, PNG_HEADER.length + 4 + blockSize, rawImageDataLength);
		// trailer
		System.arraycopy(PNG_TRAILER, 0, buffer, PNG_HEADER.length + 4
				+ blockSize + rawImageDataLength, PNG_TRAILER.length);
		// set width, height and bit depth
		buffer[18] = data[1 + 12 * frame + 3];
		// IHDR width sits at indices 16 to 19 and height at 20 to 23, so only their two low bytes
		// are replaced, copied from the frame's big-endian shorts.
		buffer[19] = data[2 + 12 * frame + 3];
		buffer[22] = data[3 + 12 * frame + 3];
		buffer[23] = data[4 + 12 * frame + 3];
		buffer[24] = data[3];
		return buffer;
	}

	final int getFrameHeight(int no) {
		return ByteUtil.readShort(data, 4 + 12 * no + 2);
	}

	final int getFrameWidth(int no) {
		return ByteUtil.readShort(data, 4 + 12 * no);
	}

	final void drawTile(Graphics g, int col, int row, int x, int y) {
		drawTileAnchored(g, col, row, x, y, Graphics.TOP | Graphics.LEFT);
	}

	final void drawTileAnchored(Graphics g, int col, int row, int x, int y,
			int anchor) {
		if (null != tiles[col + cols * row]) {
			g.drawImage(tiles[col + cols * row], x, y, anchor);
				return;
		}
		if (col != lastCol || row != lastRow || null == this.image) {
            byte[] buffer = buildPng(col, row);
            // The previous image is dropped and collected before the new one is decoded, so both
            // are not held at once.
            image = null;
            System.gc();
            image = Image.createImage(buffer, 0, buffer.length);
            
            lastCol = col;
            lastRow = row;
		}
		g.drawImage(image, x, y, anchor);
	}

	
	
	private static byte[] PNG_HEADER = { /* signature */(byte) 0x89,
			0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
			/* length=13 */0x00, 0x00, 0x00, 0x0D,
			/* 'IHDR' */0x49, 0x48, 0x44, 0x52,
			/* width=30 */0x00, 0x00, 0x00, 0x1E,
			/* height=16 */0x00, 0x00, 0x00, 0x10,
			/* bitDepth=8 */8,
			/* colorType=3 */3,
			/* compressionMethod=0 */0,
			/* filterMethod=0 */0,
			/* interlaceMethod */0 };

	private static byte[] PNG_TRAILER = { 0x00, 0x00, 0x00,
			0x00,
			/* end=IEND */0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42,
			0x60, (byte) 0x82 };

}
