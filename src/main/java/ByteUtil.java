/**
 * Combines two bytes at offset, high byte first, into a signed 16-bit value.
 */
public final class ByteUtil {
	public static final short readShort(byte[] data, int offset) {
		return (short)((data[offset++] << 8 & 0xFF00) | (data[offset] & 0x00FF));
	}
}
