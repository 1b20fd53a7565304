// Example use of the library: java -cp target/classes example/Example.java [host] [port]

import com.lenovo.mi.plato.comm.ITransportCallback;
import com.lenovo.mi.plato.comm.MoPacket;
import com.lenovo.mi.plato.comm.MoTransport;

public class Example implements ITransportCallback {

	/**
	 * Counts packets delivered to onPacket; the wait loop and the exit code check it against two.
	 */
	private int received = 0;

	public void onPacket(MoTransport trans, MoPacket pack) {
		received++;
		// Reads the string first because the packets sent later in main push it before the int.
		System.out.println("onPacket: " + pack.getString() + " " + pack.getInt32());
	}
	public void onDestroy(MoTransport trans) { System.out.println("onDestroy"); }
	public void onConnected(MoTransport trans) { System.out.println("onConnected"); }
	public void onDisconnecte(MoTransport trans) { System.out.println("onDisconnecte"); }
	public void onNetError(MoTransport trans, String info) { System.out.println("onNetError: " + info); }

	public static void main(String[] args) throws InterruptedException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9014;
		Example cb = new Example();
		MoTransport trans = new MoTransport();
		trans.setCallBack(cb);
		// connect returns false on failure, and the run then ends with status 1.
		if (!trans.connect(host, port)) {
			System.exit(1);
		}

		MoPacket pack = new MoPacket();
		pack.pushInt32(-42);
		pack.pushShort((short) 7);
		pack.pushFloat(1.5f);
		pack.pushDouble(3.14159);
		pack.pushString("héllo", "utf-8");
		// Stores the first three bytes of the array.
		pack.pushByteArray(new byte[] { 1, 2, 3 }, 3);
		// Blocks until the answer arrives; the getters read its records in push order, so an
		// echoing peer prints back the values sent.
		MoPacket answer = trans.sendAndRecv(pack);
		System.out.println("int32: " + answer.getInt32());
		System.out.println("short: " + answer.getShort());
		System.out.println("float: " + answer.getFloat());
		System.out.println("double: " + answer.getDouble());
		System.out.println("string: " + answer.getString());
		System.out.println("bytes: " + java.util.Arrays.toString(answer.getByteArray()));

		for (int i = 1; i <= 2; i++) {
			MoPacket p = new MoPacket();
			p.pushString("packet", "utf-8");
			p.pushInt32(i);
			trans.sendPacket(p);
		}
		long end = System.currentTimeMillis() + 5000;
		while (cb.received < 2 && System.currentTimeMillis() < end) {
			if (!trans.recvPacket()) {
				// No whole packet was ready, so pause briefly instead of spinning.
				Thread.sleep(10);
			}
		}
		trans.close();
		// Status 0 only when both packets arrived before the five-second deadline.
		System.exit(cb.received == 2 ? 0 : 1);
	}
}
