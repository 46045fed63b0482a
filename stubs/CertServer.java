// Stand-in for the cert server that EnjCert signs in to, written from EnjCert's side of the protocol;
// it is not the real server. Run: java stubs/CertServer.java PORT [KEYSTORE.p12 for TLS]
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Listens on the given port, over TLS when a keystore follows, and serves each connection on a
 * thread: after a three-byte greeting it reads little-endian length-prefixed frames and answers
 * type-1 frames with a new ID, AES-encrypted twice.
 */
public class CertServer {
	public static void main(String[] args) throws Exception {
		ServerSocket server;
		if (args.length > 1) {
			System.setProperty("javax.net.ssl.keyStore", args[1]);
			System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
			server = SSLServerSocketFactory.getDefault().createServerSocket(Integer.parseInt(args[0]));
		} else {
			server = new ServerSocket(Integer.parseInt(args[0]));
		}
		System.out.println("listening " + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] hello = new byte[3];
			in.readFully(hello);
			System.out.println("hello " + new String(hello));
			while (true) {
				byte[] header = new byte[5];
				in.readFully(header);
				byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
				in.readFully(body);
				System.out.println("frame " + header[4] + " " + new String(body));
				if (header[4] == 1) {
					String authID = UUID.randomUUID().toString();
					String key2 = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
					byte[] id = Arrays.copyOf(authID.getBytes(), (authID.length() + 15) / 16 * 16);
					String hex = encrypt(encrypt(id, new String(body)).getBytes(), key2);
					byte[] reply = (key2 + hex).getBytes();
					out.write(ByteBuffer.allocate(5 + reply.length).order(ByteOrder.LITTLE_ENDIAN)
							.putInt(reply.length).put((byte) 2).put(reply).array());
					out.flush();
					System.out.println("issued " + authID);
				}
			}
		} catch (Exception ex) {
			System.out.println("closed " + ex);
		}
	}

	static String encrypt(byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
		return HexFormat.of().formatHex(cipher.doFinal(data));
	}
}
