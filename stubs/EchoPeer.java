// Stand-in for the real server that MoTransport talks to, which is not part of this project.
// It listens on the loopback address and writes back every byte it reads, so each frame a
// client sends comes back as the same frame. Run: java stubs/EchoPeer.java [port] (default 9014).

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoPeer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9014;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("EchoPeer listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> echo(s)).start();
		}
	}

	private static void echo(Socket s) {
		try (Socket sock = s) {
			sock.getInputStream().transferTo(sock.getOutputStream());
		} catch (IOException e) {
			System.out.println("connection ended: " + e.getMessage());
		}
	}
}
