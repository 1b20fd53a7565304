package com.lenovo.mi.plato.comm;

import java.util.zip.CRC32;

/**
 * Byte conversions for MoPacket and MoTransport. Values go on the wire big-endian; byteToShort and
 * byteToFloat read little-endian because their callers reverse the bytes with convert first.
 */
public class TypeTransfer {

	public static byte[] intToByteArray(int i) {
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	public static int byteToInt(byte[] b) {
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static byte[] shorttoByteArray(short s) {
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	/**
	 * The low byte is b[0]. For example, {0x2C, 0x01} gives 0x012C = 300.
	 */
	public static short byteToShort(byte[] b) {
		return (short) (((b[1] & 0xff) << 8) | (b[0] & 0xff));
	}

	public static byte[] floatToByteArray(float f) {
		return intToByteArray(Float.floatToIntBits(f));
	}

	public static float byteToFloat(byte[] b) {
		// byteToInt reads big-endian; reverseBytes turns that into a little-endian read, matching
		// byteToShort.
		return Float.intBitsToFloat(Integer.reverseBytes(byteToInt(b)));
	}

	public static byte[] doubleToByteArray(double d) {
		long l = Double.doubleToLongBits(d);
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			// i = 0 takes bits 56 to 63, so the most significant byte comes first.
			b[i] = (byte) (l >> (56 - 8 * i));
		}
		return b;
	}

	public static double getdouble(byte[] b) {
		long l = 0;
		for (int i = 0; i < 8; i++) {
			l = (l << 8) | (b[i] & 0xff);
		}
		return Double.longBitsToDouble(l);
	}

	// Reverses the first n bytes of b in place.
	public static void swapByte(byte[] b, int n) {
		// An n of 0 or 1 leaves b unchanged; an n above b.length throws.
		for (int i = 0, j = n - 1; i < j; i++, j--) {
			byte t = b[i];
			b[i] = b[j];
			b[j] = t;
		}
	}

	public static void convert(byte[] b, int n) {
		swapByte(b, n);
	}

	// Standard CRC-32 of all of b, as java.util.zip.CRC32 computes it.
	public static int Calc_crc32(byte[] b) {
		CRC32 crc = new CRC32();
		crc.update(b);
		// The cast keeps the low 32 bits, so CRCs above Integer.MAX_VALUE come out negative.
		return (int) crc.getValue();
	}
}
