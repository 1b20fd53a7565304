/*
 * Checks that MoPacket returns records in push order, that getters on an empty packet or on a
 * record of another type return a sentinel or null without consuming anything, and that failed
 * pushes and oversized stored lengths change neither the size nor the data read.
 */
package com.lenovo.mi.plato.comm;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoPacketTest {

	@Test
	public void recordsComeBackInPushOrder() {
		MoPacket empty = new MoPacket();
		// An empty packet holding one int32 reaches size 9, which pushInt32 returns.
		assertEquals(9, empty.pushInt32(7));

		MoPacket p = new MoPacket();
		p.pushInt32(-123456);
		p.pushShort((short) -300);
		p.pushFloat(3.25f);
		p.pushDouble(-2.5e-7);
		p.pushString("grüße 你好", "utf-8");
		p.pushByteArray(new byte[] { 1, 2, 3, 4 }, 3);

		assertEquals(-123456, p.getInt32());
		assertEquals(-300, p.getShort());
		assertEquals(3.25f, p.getFloat(), 0f);
		assertEquals(-2.5e-7, p.getDouble(), 0d);
		assertEquals("grüße 你好", p.getString());
		assertArrayEquals(new byte[] { 1, 2, 3 }, p.getByteArray());
		// Reading every record drains the packet to size 0.
		assertEquals(0, p.getSize());
	}

	@Test
	public void wrongTypeOrEmptyReturnsSentinelAndConsumesNothing() {
		MoPacket empty = new MoPacket();
		assertEquals(-9999999, empty.getInt32());
		assertEquals(-9999, empty.getShort());
		assertEquals(-9999999f, empty.getFloat(), 0f);
		assertEquals(-9999999d, empty.getDouble(), 0d);
		assertNull(empty.getString());
		assertNull(empty.getByteArray());

		MoPacket p = new MoPacket();
		p.pushString("wrong type", "utf-8");
		int size = p.getSize();
		assertEquals(-9999999, p.getInt32());
		assertEquals(-9999, p.getShort());
		assertEquals(-9999999f, p.getFloat(), 0f);
		assertEquals(-9999999d, p.getDouble(), 0d);
		assertNull(p.getByteArray());
		assertEquals(size, p.getSize());
		assertEquals("wrong type", p.getString());
	}

	@Test
	public void badByteArrayPushesLeaveSizeUnchanged() {
		MoPacket p = new MoPacket();
		p.pushShort((short) 1);
		int size = p.getSize();
		assertEquals(size, p.pushByteArray(null, 1));
		assertEquals(size, p.pushByteArray(new byte[2], 0));
		// A null array, a zero count and a count past the array's end each return the unchanged
		// size.
		assertEquals(size, p.pushByteArray(new byte[2], 3));
	}

	@Test
	public void storedLengthLargerThanRemainderReturnsNull() {
		MoPacket s = new MoPacket();
		s.pushString("abc", "utf-8");
		// Writing 9 into byte 4 of the 8-byte packet makes getString return null without consuming
		// anything.
		s.data[4] = 9;
		assertNull(s.getString());
		assertEquals(8, s.getSize());

		MoPacket b = new MoPacket();
		b.pushByteArray(new byte[] { 5, 6 }, 2);
		b.data[4] = 3;
		assertNull(b.getByteArray());
		assertEquals(7, b.getSize());
	}
}
