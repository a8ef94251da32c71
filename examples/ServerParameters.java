import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.ixralia.pool.postgresql.unix.UnixDomainSocket;

/**
 * Connects to a PostgreSQL server through its socket file and prints the
 * parameters that the server reports until it is ready for queries, or its
 * error. It sends no password, so the socket needs trust or peer authentication.
 * <p>
 * {@code java -cp target/classes examples/ServerParameters.java SOCKET_FILE USER DATABASE}
 */
public class ServerParameters {

	public static void main(String[] args) throws IOException {
		Path socketFile = Path.of(args[0]);
		try (UnixDomainSocket socket = new UnixDomainSocket(socketFile)) {
			socket.connect(UnixDomainSocketAddress.of(socketFile), 0);
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();

			// StartupMessage: length, protocol 3.0, then name and value pairs ended by an empty name.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream startup = new DataOutputStream(bytes);
			startup.writeInt(0); // the length, set once it is known
			startup.writeInt(3 << 16);
			for (String text : new String[] { "user", args[1], "database", args[2], "" }) {
				startup.write(text.getBytes(StandardCharsets.UTF_8));
				startup.write(0);
			}
			byte[] message = bytes.toByteArray();
			ByteBuffer.wrap(message).putInt(0, message.length);
			out.write(message);

			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				// Each message is a type byte and a length that counts itself but not the type.
				char type = (char) in.readByte();
				byte[] content = new byte[in.readInt() - 4];
				in.readFully(content);
				// -1 keeps the empty value of a parameter such as application_name.
				String[] fields = new String(content, StandardCharsets.UTF_8).split("\0", -1);
				switch (type) {
				case 'S' -> System.out.println(fields[0] + " = " + fields[1]);
				case 'R' -> {
					if (ByteBuffer.wrap(content).getInt() != 0) {
						System.out.println("the server asks for a password: use trust or peer authentication");
						return;
					}
				}
				case 'E' -> {
					// Each field is a code letter and its text; M is the message.
					for (String field : fields) {
						if (field.startsWith("M")) {
							System.out.println(field.substring(1));
						}
					}
					return;
				}
				case 'Z' -> {
					out.write(new byte[] { 'X', 0, 0, 0, 4 }); // Terminate, so the server logs no lost client
					return;
				}
				default -> {
					// BackendKeyData and notices are not needed here.
				}
				}
			}
		}
	}
}
