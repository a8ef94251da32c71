/*
 * Tests UnixDomainSocket end to end against a real AF_UNIX server channel bound to a socket file
 * in a fresh temporary directory. Before each test, setUp binds the server, connects the client
 * and accepts the peer channel, so every test starts with one connected pair. Tests write on one
 * end, read on the other, and use helper threads to deliver data after a delay or to drain a large
 * payload. tearDown closes the client, the peer and the server, then deletes the socket file and
 * its directory.
 */
package net.ixralia.pool.postgresql.unix.tests;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import net.ixralia.pool.postgresql.unix.UnixDomainSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Functional tests for {@link UnixDomainSocket} using a real
 * {@code AF_UNIX} stream socket: read/write with timeouts, large writes, and
 * blocking-read interruption on close.
 */
public class UnixDomainSocketTests {

	/**
	 * A new temporary directory per test keeps the socket path unique, so a leftover file from
	 * another run cannot make bind fail.
	 */
	private Path tempDir;
	private Path socketPath;
	private ServerSocketChannel server;
	private SocketChannel serverSide;
	private UnixDomainSocket client;

	@BeforeEach
	void setUp() throws Exception {
		// Binding the server before connecting the client is required, because binding creates the
		// socket file the client connects to.
		tempDir = Files.createTempDirectory("uds-test");
		socketPath = tempDir.resolve("test.sock");
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(socketPath));

		client = new UnixDomainSocket(socketPath);
		client.connect(UnixDomainSocketAddress.of(socketPath), 0);
		// accept runs after connect and returns the queued connection, so setUp needs no extra
		// thread.
		serverSide = server.accept();
	}

	@AfterEach
	void tearDown() {
		closeQuietly(client);
		closeQuietly(serverSide);
		closeQuietly(server);
		// The socket file is deleted before the directory, because deleteIfExists fails on a
		// directory that is not empty.
		try {
			Files.deleteIfExists(socketPath);
			Files.deleteIfExists(tempDir);
		} catch (IOException ignored) {
			// best effort cleanup
		}
	}

	/**
	 * The client side must actually be connected through a UNIX domain socket
	 * (AF_UNIX), not fall back to a TCP loopback connection.
	 */
	@Test
	void connectionUsesUnixDomainSocketNotTcp() throws Exception {
		// The accepted channel's local address is the bound endpoint, so it is checked for both
		// its address type and its exact path.
		SocketAddress serverPeer = serverSide.getLocalAddress();
		Assertions.assertInstanceOf(UnixDomainSocketAddress.class, serverPeer,
				"expected a UNIX domain socket, got: " + serverPeer);
		Assertions.assertFalse(serverPeer instanceof InetSocketAddress, "must not be a TCP socket");
		Assertions.assertEquals(socketPath, ((UnixDomainSocketAddress) serverPeer).getPath());
	}

	@Test
	void readReceivesWrittenData() throws Exception {
		byte[] message = "hello".getBytes(StandardCharsets.UTF_8);
		serverSide.write(ByteBuffer.wrap(message));

		InputStream in = client.getInputStream();
		Assertions.assertTimeoutPreemptively(Duration.ofSeconds(3),
				() -> Assertions.assertArrayEquals(message, in.readNBytes(message.length)));
	}

	@Test
	void readTimesOutWhenNoDataArrives() throws Exception {
		// With a 300 ms timeout, the 250 ms floor below allows some timer slack, and the 3 s
		// preemptive limit catches a read that ignores the timeout and blocks forever.
		client.setSoTimeout(300);
		InputStream in = client.getInputStream();

		Assertions.assertTimeoutPreemptively(Duration.ofSeconds(3), () -> {
			long start = System.nanoTime();
			Assertions.assertThrows(SocketTimeoutException.class, () -> in.read());
			long elapsedMs = (System.nanoTime() - start) / 1_000_000;
			Assertions.assertTrue(elapsedMs >= 250, "read returned too early (" + elapsedMs + "ms), SO_TIMEOUT not honored");
		});
	}

	@Test
	void readReturnsDataArrivingBeforeTimeout() throws Exception {
		client.setSoTimeout(2000);
		InputStream in = client.getInputStream();

		// The 200 ms delay is well inside the 2000 ms timeout, so the read has to wait for the
		// byte rather than time out.
		Thread sender = new Thread(() -> {
			sleep(200);
			writeQuietly(serverSide, "X");
		});
		sender.start();

		Assertions.assertTimeoutPreemptively(Duration.ofSeconds(3), () -> Assertions.assertEquals('X', in.read()));
		sender.join(1000);
	}

	@Test
	void readWithInfiniteTimeoutBlocksThenReturns() throws Exception {
		client.setSoTimeout(0);
		InputStream in = client.getInputStream();

		Thread sender = new Thread(() -> {
			sleep(300);
			writeQuietly(serverSide, "Y");
		});
		sender.start();

		Assertions.assertTimeoutPreemptively(Duration.ofSeconds(3), () -> Assertions.assertEquals('Y', in.read()));
		sender.join(1000);
	}

	/**
	 * Writes a payload larger than the socket send buffer, so the peer has to
	 * drain concurrently: the payload is pushed by the client while another
	 * thread reads on the other side.
	 */
	@Test
	void writeHandlesLargePayload() throws Exception {
		// Four MiB is taken to be larger than the send buffer, so the write cannot finish unless
		// the drainer keeps reading. The (byte) i pattern cycles through 0 to 255 (for example, i
		// = 256 gives 0), so bytes that arrive out of order or duplicated make the final array
		// comparison fail.
		int size = 4 * 1024 * 1024;
		byte[] payload = new byte[size];
		for (int i = 0; i < size; i++) {
			payload[i] = (byte) i;
		}

		ByteBuffer received = ByteBuffer.allocate(size);
		Thread drainer = new Thread(() -> {
			try {
				// The loop stops when the buffer is full or when read returns -1 at end of stream.
				while (received.hasRemaining() && serverSide.read(received) >= 0) {
					// drain
				}
			} catch (IOException ignored) {
				// connection closed
			}
		});
		drainer.start();

		OutputStream out = client.getOutputStream();
		Assertions.assertTimeoutPreemptively(Duration.ofSeconds(10), () -> out.write(payload));

		// The join makes sure the drainer has finished before the buffer is checked. If no bytes
		// remain, exactly size bytes arrived.
		drainer.join(5000);
		Assertions.assertFalse(received.hasRemaining(), "server did not receive the whole payload");
		Assertions.assertArrayEquals(payload, received.array());
	}

	/**
	 * A read blocked with an infinite timeout must not outlive the socket: closing
	 * the socket must unblock it.
	 */
	@Test
	void closeUnblocksBlockedRead() throws Exception {
		client.setSoTimeout(0); // infinite, the read only ends because of the close
		InputStream in = client.getInputStream();

		AtomicReference<Throwable> failure = new AtomicReference<>();
		// The latch only shows that the thread has started, not that read is already blocked,
		// hence the sleep before close.
		CountDownLatch reading = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			reading.countDown();
			try {
				in.read();
			} catch (IOException expected) {
				// expected once the socket is closed
			} catch (Throwable t) {
				// Any throwable other than an IOException is recorded here and fails the final
				// assertion.
				failure.set(t);
			}
		});
		reader.start();
		reading.await();
		sleep(300); // let the read get parked before closing

		client.close();
		reader.join(3000);

		Assertions.assertFalse(reader.isAlive(), "read did not unblock when the socket was closed");
		Assertions.assertEquals(null, failure.get(), "read failed with an unexpected throwable");
	}

	@Test
	void readReturnsMinusOneOnEndOfStream() throws Exception {
		client.setSoTimeout(1000);
		InputStream in = client.getInputStream();
		// Closing the peer ends the stream, so read must return -1 well before the 1000 ms
		// timeout.
		serverSide.close();

		Assertions.assertTimeoutPreemptively(Duration.ofSeconds(3), () -> Assertions.assertEquals(-1, in.read()));
	}

	private static void writeQuietly(SocketChannel channel, String text) {
		try {
			channel.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
		} catch (IOException ignored) {
			// connection closed
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
			// interrupt.
			Thread.currentThread().interrupt();
		}
	}

	private static void closeQuietly(AutoCloseable closeable) {
		// The null check covers fields left unset when setUp fails partway through.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignored) {
				// best effort cleanup
			}
		}
	}
}
