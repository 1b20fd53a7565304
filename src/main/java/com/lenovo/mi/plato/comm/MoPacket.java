/*
 * Builds and parses a flat byte buffer of typed records. Each record is a one-byte type tag, a
 * four-byte length made by TypeTransfer.intToByteArray, and the value bytes. A push method appends
 * a record by copying the whole buffer into a new array that is five bytes plus the value longer,
 * then returns the new size. A get method reads the record at the front, checks its tag and cuts
 * it off, so values must be read back in the order they were pushed; too few bytes or another tag
 * gives a sentinel (-9999999, -9999 or null) and consumes nothing.
 */
package com.lenovo.mi.plato.comm;

import java.io.UnsupportedEncodingException;

public class MoPacket {

	/**
	 * Tags stored as the first byte of each record; every getter compares data[0] with one of them
	 * before consuming anything.
	 */
	private byte T_INT_32    = 1;
	private byte T_SHORT     = 2;
	private byte T_FLOAT     = 3;
	private byte T_DOUBLE    = 4;
	private byte T_STRING    = 5;
	private byte T_BYTEARRAY = 6;

	private int ver = 0;
	private int type = 0;

	/**
	 * After each push or successful get, data holds exactly size bytes, and an emptied packet has
	 * data null and size 0; both are public because MoTransport assigns them when it hands over a
	 * received payload.
	 */
	public byte[] data = null;
	public int size = 0;
	private int idx = 0;





	public MoPacket() {
		data = null;
		size = 0;
		idx = 0;
	}

	// ***************push methode***********************

	/**
	 * @param 为添加的参数
	 * @return 包的大小
	 * @see 添加4字节int型
	 */
	public int pushInt32(int i) {
		byte[] i_data = TypeTransfer.intToByteArray(i);
		int d_len = 4;
		if (i_data.length > 0) {

			// Example on an empty packet: temp is 0+4+5 = 9 bytes, with the tag at 0, the length 4
			// at 1..4 and the value at 5..8, and 9 is returned; a following pushShort grows it to
			// 16.
			byte[] temp = new byte[size + i_data.length + 5];

			if (data != null)
				System.arraycopy(data, 0, temp, 0, data.length);
			// The new record starts at the old size, right after the copied bytes.
			temp[size] = T_INT_32;
			byte[] da_len = TypeTransfer.intToByteArray(d_len);
			System.arraycopy(da_len, 0, temp, size + 1, da_len.length);

			System.arraycopy(i_data, 0, temp, size + 5, i_data.length);
			data = null;
			size = temp.length;
			data = temp;
			temp = null;
			da_len = null;

		}
		return size;
	}

	/**
	 * @param 为添加的参数
	 * @return 包的大小
	 * @see 添加2字节shor型
	 */
	public int pushShort(short i) {
		byte[] i_data = TypeTransfer.shorttoByteArray(i);
		int d_len = 2;

		if (i_data.length > 0) {

			// A short record takes 7 bytes: tag, four length bytes, two value bytes.
			byte[] temp = new byte[size + i_data.length + 5];

			if (data != null)
				System.arraycopy(data, 0, temp, 0, data.length);
			temp[size] = T_SHORT;
			byte[] da_len = TypeTransfer.intToByteArray(d_len);
			System.arraycopy(da_len, 0, temp, size + 1, da_len.length);

			System.arraycopy(i_data, 0, temp, size + 5, i_data.length);
			data = null;
			size = temp.length;
			data = temp;
			temp = null;
			da_len = null;
		}

		return size;
	}

	/**
	 * @param 为添加的参数
	 * @return 包的大小
	 * @see 添加8字节double型
	 */
	public int pushDouble(double i) {
		byte[] i_data = TypeTransfer.doubleToByteArray(i);
		int d_len = 8;

		if (i_data.length > 0) {

			// A double record takes 13 bytes, the minimum getDouble checks for.
			byte[] temp = new byte[size + i_data.length + 5];

			if (data != null)
				System.arraycopy(data, 0, temp, 0, data.length);
			temp[size] = T_DOUBLE;
			byte[] da_len = TypeTransfer.intToByteArray(d_len);
			System.arraycopy(da_len, 0, temp, size + 1, da_len.length);

			System.arraycopy(i_data, 0, temp, size + 5, i_data.length);
			data = null;
			size = temp.length;
			data = temp;
			temp = null;
			da_len = null;

		}

		return size;
	}

	/**
	 * @param 为添加的参数
	 * @return 包的大小
	 * @see 添加4字节float型
	 */
	public int pushFloat(float i) {
		byte[] i_data = TypeTransfer.floatToByteArray(i);
		int d_len = 4;
		if (i_data.length > 0) {

			// Same 9-byte layout as pushInt32, differing only in the tag and the conversion.
			byte[] temp = new byte[size + i_data.length + 5];

			if (data != null)
				System.arraycopy(data, 0, temp, 0, data.length);
			temp[size] = T_FLOAT;
			byte[] da_len = TypeTransfer.intToByteArray(d_len);
			System.arraycopy(da_len, 0, temp, size + 1, da_len.length);

			System.arraycopy(i_data, 0, temp, size + 5, i_data.length);
			data = null;
			size = temp.length;
			data = temp;
			temp = null;

		}

		return size;
	}

	/**
	 * @param byte[] ，int 型
	 * @return 包的大小
	 * @see 添加二进制数组（ 参数1：数组，参数2：长度）
	 */
	public int pushByteArray(byte[] array, int asize) {
		int d_len = asize;

		// Only the first asize bytes of array are copied. A null array, an asize of zero or less,
		// or an array shorter than asize appends nothing and returns the unchanged size, so a
		// zero-length byte array is never written.
		if ((array != null) && (asize > 0)
				&& (array.length >= asize)

		) {
			byte[] temp = new byte[size + asize + 5];
			if (data != null)
				System.arraycopy(data, 0, temp, 0, data.length);

			temp[size] = T_BYTEARRAY;
			byte[] da_len = TypeTransfer.intToByteArray(d_len);
			System.arraycopy(da_len, 0, temp, size + 1, da_len.length);

			System.arraycopy(array, 0, temp, size + 5, asize);
			data = null;
			size = temp.length;
			data = temp;
			temp = null;
			da_len = null;

		}

		return size;
	}

	/**
	 * @param 字符串参数
	 * @see 添加字符串，返回包的大小；
	 * */

	public int pushString(String str, String charset) {

		int d_len = 0;

		// A null string or charset appends nothing.
		if ((str != null) && (charset != null)) {
			byte[] str_data;
			try {
				// The length field holds the encoded byte count, not the character count, so it
				// depends on charset.
				str_data = str.getBytes(charset);
				d_len = str_data.length;
				// An empty string is written as a record of length 0, so reads stay aligned.
				byte[] temp = new byte[size + str_data.length + 5];

				if (data != null)
					System.arraycopy(data, 0, temp, 0, size);
				temp[size] = T_STRING;
				byte[] da_len = TypeTransfer.intToByteArray(d_len);
				System.arraycopy(da_len, 0, temp, size + 1, da_len.length);

				System.arraycopy(str_data, 0, temp, size + 5, str_data.length);
				data = null;
				size = temp.length;
				data = temp;
				temp = null;
				da_len = null;
			} catch (UnsupportedEncodingException e) {
				// An unknown charset is reported here and nothing is appended.
				e.printStackTrace();
			}

		}

		return size;
	}

	// ***************get data methode***********************

	/**
	 * @return int 32 型数据
	 */
	public int getInt32() {

		// Nine bytes are needed: tag, four length bytes, four value bytes; the length field is not
		// read and the record is always taken as 9 bytes.
		if ((data == null) || (size < 9)) {
			return -9999999;
		}
		// Only the front record is checked, so a record of another type stays in place and blocks
		// every getter but the matching one.
		byte type = data[0];

		if (type != T_INT_32) {
			return -9999999;
		}
		byte[] i_temp = new byte[4];
		System.arraycopy(data, 5, i_temp, 0, 4);

		// With exactly 9 bytes left the buffer becomes empty (null, 0); otherwise the tail is
		// copied to a new array, so size 16 leaves 7.
		if (size - 9 > 0) {
			byte[] d_temp = new byte[size - 9];
			System.arraycopy(data, 9, d_temp, 0, size - 9);
			size = size - 9;
			data = null;
			data = d_temp;
		} else {
			data = null;
			size = 0;
		}

		int result = TypeTransfer.byteToInt(i_temp);
		i_temp = null;
		return result;
	}

	/**
	 * @return string 数据
	 */

	public String getString() {

		// Five bytes cover the tag and length; the payload length comes from the record itself.
		if ((data == null) || (size < 5)) {
			return null;
		}
		byte type = data[0];

		if (type != T_STRING) {
			return null;
		}
		byte[] size_a = new byte[4];
		System.arraycopy(data, 1, size_a, 0, 4);
		// bytesSize is the encoded byte count written by pushString.
		int bytesSize = TypeTransfer.byteToInt(size_a);
		// The length read from the record is checked against both size and the array, so a corrupt
		// length returns null without consuming anything; length 0 is an empty string.
		if (bytesSize < 0 || bytesSize > size - 5 || bytesSize > data.length - 5) {
			return null;
		}

		byte[] result = new byte[bytesSize];
		System.arraycopy(data, 5, result, 0, bytesSize);

		// Example: size 20 with bytesSize 6 consumes 11 bytes and keeps 9.
		if (size - bytesSize - 5 > 0) {
			byte[] d_temp = new byte[size - 5 - bytesSize];
			System.arraycopy(data, 5 + bytesSize, d_temp, 0, size - 5 - bytesSize);

			size = size - 5 - bytesSize;

			data = null;
			data = d_temp;
		} else {
			data = null;
			size = 0;
		}

		String res = null;
		try {
			res = new String(result, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * @return float 数据
	 */

	public float getFloat() {
		// Same 9-byte layout as getInt32, but the value bytes pass through TypeTransfer.convert
		// before byteToFloat.
		if ((data == null) || (size < 9)) {
			return -9999999;
		}
		byte type = data[0];

		if (type != T_FLOAT) {
			return -9999999;
		}
		byte[] i_temp = new byte[4];
		System.arraycopy(data, 5, i_temp, 0, 4);

		// convert
		TypeTransfer.convert(i_temp, 4);

		if (size - 9 > 0) {
			byte[] d_temp = new byte[size - 9];
			System.arraycopy(data, 9, d_temp, 0, size - 9);
			size = size - 9;
			data = null;
			data = d_temp;
		} else {
			data = null;
			size = 0;
		}

		float result = TypeTransfer.byteToFloat(i_temp);
		i_temp = null;
		return result;
	}

	/**
	 * @return short 数据
	 */

	public short getShort() {
		// Short records are 7 bytes, and the sentinel here is -9999 so it fits in a short.
		if ((data == null) || (size < 7)) {
			return -9999;
		}
		byte type = data[0];

		if (type != T_SHORT) {
			return -9999;
		}
		byte[] i_temp = new byte[2];
		System.arraycopy(data, 5, i_temp, 0, 2);

		TypeTransfer.convert(i_temp, 2);

		if (size - 7 > 0) {
			byte[] d_temp = new byte[size - 7];
			System.arraycopy(data, 7, d_temp, 0, size - 7);
			size = size - 7;
			data = null;
			data = d_temp;
		} else {
			data = null;
			size = 0;
		}

		short result = TypeTransfer.byteToShort(i_temp);
		i_temp = null;
		return result;
	}

	/**
	 * @return double 数据
	 */

	public double getDouble() {
		// Double records are 13 bytes: tag, length, eight value bytes.
		if ((data == null) || (size < 13)) {
			return -9999999;
		}
		byte type = data[0];

		if (type != T_DOUBLE) {
			return -9999999;
		}
		byte[] i_temp = new byte[8];
		System.arraycopy(data, 5, i_temp, 0, 8);

		if (size - 13 > 0) {
			byte[] d_temp = new byte[size - 13];
			System.arraycopy(data, 13, d_temp, 0, size - 13);
			size = size - 13;
			data = null;
			data = d_temp;
		} else {
			data = null;
			size = 0;
		}

		double result = TypeTransfer.getdouble(i_temp);
		i_temp = null;
		return result;
	}

	/**
	 * @return byte[]型数据
	 */

	public byte[] getByteArray()

	{

		if ((data == null) || (size < 5))

		{

			return null;

		}

		byte type = data[0];

		if (type != T_BYTEARRAY)

		{

			return null;

		}

		byte[] size_a = new byte[4];

		System.arraycopy(data, 1, size_a, 0, 4);

		int bytesSize = TypeTransfer.byteToInt(size_a);

		// Unlike getString, a length of 0 is rejected here, matching pushByteArray, which never
		// writes one; a rejected record leaves the buffer unchanged.
		if (bytesSize <= 0 || bytesSize > size - 5 || bytesSize > data.length - 5) {
			return null;
		}
		byte[] result = new byte[bytesSize];

		System.arraycopy(data, 5, result, 0, bytesSize);

		if (size - bytesSize - 5 > 0) {
			byte[] d_temp = new byte[size - 5 - bytesSize];

			System.arraycopy(data, 5 + bytesSize, d_temp, 0, size - 5 - bytesSize);

			size = size - 5 - bytesSize;

			data = null;
			data = d_temp;
		} else {
			data = null;
			size = 0;
		}
		return result;

	}

	/**
	 * Bytes not yet consumed by the getters; MoTransport uses this as the payload length when
	 * framing.
	 */
	public int getSize() {
		return size;
	}

}
