/*
 * Tests MoTransport against a loopback ServerSocket whose accepted socket each test drives by
 * hand. The test class is the transport's callback, so its lists and counters record what the
 * transport reports. frame builds the expected wire bytes on its own, letting tests compare what
 * the transport writes and feed it split, joined or corrupted frames. recvPacket does not block,
 * so tests poll it with a deadline.
 */
package com.lenovo.mi.plato.comm;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MoTransportTest implements ITransportCallback {

	private ServerSocket server;
	private MoTransport t = new MoTransport();
	/**
	 * Filled by the callbacks below; tests read them to see what the transport reported.
	 */
	private List<MoPacket> packets = new ArrayList<>();
	private List<String> errors = new ArrayList<>();
	private int connected = 0;
	private int disconnected = 0;

	public void onPacket(MoTransport trans, MoPacket pack) { packets.add(pack); }
	public void onDestroy(MoTransport trans) { }
	public void onConnected(MoTransport trans) { connected++; }
	public void onDisconnecte(MoTransport trans) { disconnected++; }
	public void onNetError(MoTransport trans, String info) { errors.add(info); }

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		t.setCallBack(this);
	}

	@After
	public void tearDown() throws Exception {
		t.close();
		server.close();
	}

	// The wire format, built here on its own: head, CRC-32 of the length's bytes little-endian,
	// length, payload; all big-endian.
	private static byte[] frame(MoPacket p) {
		CRC32 crc = new CRC32();
		// Hashes the four length bytes in little-endian order: reverseBytes, then a big-endian
		// putInt.
		crc.update(ByteBuffer.allocate(4).putInt(Integer.reverseBytes(p.size)).array());
		// Twelve header bytes come first: the marker, the CRC at offset 4 and the length at offset
		// 8.
		return ByteBuffer.allocate(12 + p.size).put(new byte[] { 'M', '*', 'P', '^' })
				.putInt((int) crc.getValue()).putInt(p.size).put(p.data, 0, p.size).array();
	}

	private static MoPacket intPacket(int i) {
		MoPacket p = new MoPacket();
		p.pushInt32(i);
		return p;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// recvPacket does not block: poll it for at most ms milliseconds.
	private boolean poll(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Stops at the first call that delivers a packet; the 5 ms sleep keeps the loop from
			// spinning.
			if (t.recvPacket()) {
				return true;
			}
			Thread.sleep(5);
		}
		return false;
	}

	private Socket connectAndAccept() throws Exception {
		assertTrue(t.connect("127.0.0.1", server.getLocalPort()));
		return server.accept();
	}

	@Test(timeout = 20000)
	public void connectReportsStatusAndClose() throws Exception {
		assertEquals(TransportStatus.DISCONNECTED, t.getStatus());
		connectAndAccept();
		assertEquals(TransportStatus.CONNECTED, t.getStatus());
		assertEquals(1, connected);
		t.close();
		assertEquals(TransportStatus.DISCONNECTED, t.getStatus());
		assertEquals(1, disconnected);

		// Closing a freshly bound socket leaves a port with nothing listening, so connect fails
		// with one onNetError and no onConnected.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = gone.getLocalPort();
		gone.close();
		assertFalse(t.connect("127.0.0.1", port));
		assertEquals(1, errors.size());
		assertEquals(1, connected);
	}

	@Test(timeout = 20000)
	public void sendWritesOneFrame() throws Exception {
		MoPacket p = intPacket(-5);
		p.pushString("frame", "utf-8");
		byte[] expected = frame(p);
		// A transport that never connected refuses to send.
		assertFalse(new MoTransport().sendPacket(p));

		Socket peer = connectAndAccept();
		assertFalse(t.sendPacket(new MoPacket()));
		assertFalse(t.sendPacket(null));
		assertTrue(t.sendPacket(p));
		byte[] got = new byte[expected.length];
		new DataInputStream(peer.getInputStream()).readFully(got);
		assertArrayEquals(expected, got);
		assertEquals(0, peer.getInputStream().available());
	}

	@Test(timeout = 20000)
	public void receiveDeliversWholeFramesOnly() throws Exception {
		OutputStream out = connectAndAccept().getOutputStream();
		MoPacket a = intPacket(11);
		a.pushString("first", "utf-8");
		byte[] fa = frame(a);
		// Ten bytes, fewer than the 12-byte header, must not produce a packet.
		out.write(fa, 0, 10);
		out.flush();
		assertFalse(poll(200));
		out.write(fa, 10, fa.length - 10);
		out.flush();
		assertTrue(poll(5000));
		assertEquals(11, packets.get(0).getInt32());
		assertEquals("first", packets.get(0).getString());

		out.write(concat(frame(intPacket(22)), frame(intPacket(33))));
		out.flush();
		// Both frames arrive in one write, but each successful recvPacket delivers one: packets
		// grows to 2, then 3.
		assertTrue(poll(5000));
		assertEquals(2, packets.size());
		assertTrue(poll(5000));
		assertEquals(22, packets.get(1).getInt32());
		assertEquals(33, packets.get(2).getInt32());

		byte[] bad = frame(intPacket(44));
		// Flips a bit in the CRC field (bytes 4 to 7), so the frame must not be delivered.
		bad[5] ^= 1;
		out.write(bad);
		out.flush();
		assertFalse(poll(300));
		assertEquals(3, packets.size());
	}

	@Test(timeout = 30000)
	public void sendAndRecvReturnsTheAnswer() throws Exception {
		assertNull(t.sendAndRecv(intPacket(1)));
		Socket peer = connectAndAccept();
		Thread answer = new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(peer.getInputStream());
				byte[] head = new byte[12];
				in.readFully(head);
				MoPacket req = new MoPacket();
				// The length sits at offset 8 of the header; the reply carries the request's int
				// plus one, 41 becoming 42.
				req.size = ByteBuffer.wrap(head, 8, 4).getInt();
				req.data = new byte[req.size];
				in.readFully(req.data);
				MoPacket res = intPacket(req.getInt32() + 1);
				res.pushString("answer", "utf-8");
				peer.getOutputStream().write(frame(res));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		answer.start();
		MoPacket res = t.sendAndRecv(intPacket(41));
		assertEquals(42, res.getInt32());
		assertEquals("answer", res.getString());
		answer.join();

		// A peer that never answers ends the wait with null.
		assertNull(t.sendAndRecv(intPacket(2)));
	}

	@Test(timeout = 20000)
	public void pullOneFullPacketFillsCallersPacket() throws Exception {
		OutputStream out = connectAndAccept().getOutputStream();
		out.write(concat(frame(intPacket(1)), frame(intPacket(2))));
		out.flush();
		// poll returns once the first frame reaches onPacket; the second is expected to remain for
		// pullOneFullPacket.
		assertTrue(poll(5000));
		MoPacket mine = new MoPacket();
		// pullOneFullPacket fills the caller's packet instead of calling onPacket, and returns
		// false once no whole frame is left.
		assertTrue(t.pullOneFullPacket(mine));
		assertEquals(2, mine.getInt32());
		assertFalse(t.pullOneFullPacket(new MoPacket()));
	}

	@Test(timeout = 20000)
	public void reConnectGoesOnWithTheSamePeer() throws Exception {
		OutputStream first = connectAndAccept().getOutputStream();
		// Six bytes of a frame are left pending on the first connection.
		first.write(frame(intPacket(1)), 0, 6);
		first.flush();
		assertFalse(poll(200));

		// reConnect opens a new connection to the same server, calling onConnected a second time.
		assertTrue(t.reConnect());
		assertEquals(2, connected);
		Socket second = server.accept();
		second.getOutputStream().write(frame(intPacket(7)));
		assertTrue(poll(5000));
		// The packet from the second connection arrives intact, so the first connection's partial
		// bytes were not joined to it.
		assertEquals(7, packets.get(0).getInt32());
	}
}
