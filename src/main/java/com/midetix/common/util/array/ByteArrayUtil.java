/*
 * Stores ints, unsigned shorts and booleans in byte arrays big-endian, and each reader undoes its
 * writer at the same offset.
 */
package com.midetix.common.util.array;

/**
 * Reads and writes numbers in byte arrays, most significant byte first.
 */
public class ByteArrayUtil {

	public static int readInt(byte[] data, int off) {
		// The & 0xFF masks stop sign extension: without them a byte 0x80 would become 0xFFFFFF80
		// and overwrite the higher bytes in the OR.
		return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16)
				| ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
	}

	public static void writeInt(byte[] data, int off, int value) {
		// The cast keeps only the low 8 bits of each shift, so 0x12345678 is written as 12 34 56
		// 78.
		data[off] = (byte) (value >>> 24);
		data[off + 1] = (byte) (value >>> 16);
		data[off + 2] = (byte) (value >>> 8);
		data[off + 3] = (byte) value;
	}

	/**
	 * Unsigned, 0..65535: offsets inside pages of up to 65536 bytes pass 32767.
	 */
	public static int readShort(byte[] data, int off) {
		return ((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF);
	}

	public static void writeShort(byte[] data, int off, int value) {
		// Only the low 16 bits are kept: 70000 (0x11170) is written as 11 70 and read back as
		// 4464.
		data[off] = (byte) (value >>> 8);
		data[off + 1] = (byte) value;
	}

	public static boolean readBoolean(byte[] data, int off) {
		// Any nonzero byte reads as true, not only the 1 that writeBoolean stores.
		return data[off] != 0;
	}

	public static void writeBoolean(byte[] data, int off, boolean value) {
		data[off] = (byte) (value ? 1 : 0);
	}

	public static byte[] intToByte(int value) {
		byte[] data = new byte[4];
		writeInt(data, 0, value);
		return data;
	}
}
