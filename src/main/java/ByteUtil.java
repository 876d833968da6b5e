/**
 * Reads and writes numbers in byte arrays, big-endian (network order).
 */
public class ByteUtil {

	/**
	 * Writes an int in four bytes.
	 * @param data The byte array.
	 * @param offset Where the first byte goes.
	 * @param value The value.
	 */
	public static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		// writeShort keeps only the low 16 bits, so 0x12345678 is written as 12 34 56 78.
		writeShort(data, offset + 2, value);
	}

	/**
	 * Writes the low 16 bits of a value in two bytes.
	 * @param data The byte array.
	 * @param offset Where the first byte goes.
	 * @param value The value.
	 */
	public static void writeShort(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	/**
	 * Reads an int from four bytes.
	 * @param data The byte array.
	 * @param offset Where the first byte is.
	 * @return The value.
	 */
	public static int readInt(byte[] data, int offset) {
		// Both halves are read unsigned, so the low half cannot smear sign bits over the high one;
		// the shift restores the sign, so FF FF FF FF gives -1.
		return (readShort(data, offset) << 16) | readShort(data, offset + 2);
	}

	/**
	 * Reads an unsigned short from two bytes.
	 * @param data The byte array.
	 * @param offset Where the first byte is.
	 * @return The value, 0 to 65535.
	 */
	public static int readShort(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
	}
}
