package net.ixralia.pool.postgresql.unix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

/**
 * A {@link Socket} that reaches a server, such as PostgreSQL, through its
 * {@code AF_UNIX} socket file instead of TCP, so that code expecting a
 * {@code Socket} can be handed one. Reads honor {@code SO_TIMEOUT} and are
 * ended by {@link #close()}.
 */
public class UnixDomainSocket extends Socket {

	private final Path path;
	private SocketChannel channel;
	// One selector a direction, so that a read and a write in two threads never share a key.
	private Selector reads;
	private Selector writes;
	private volatile int timeout;

	public UnixDomainSocket(Path path) {
		this.path = path;
	}

	/**
	 * Connects to the socket file given to the constructor. A pool hands in the
	 * TCP address it would have used, so the endpoint is not read; nor is the
	 * timeout, since a local connect does not wait on a network.
	 */
	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		channel = SocketChannel.open(UnixDomainSocketAddress.of(path));
		// The JDK's socket adaptor is not supported for UNIX channels, so SO_TIMEOUT comes from a selector.
		channel.configureBlocking(false);
		reads = Selector.open();
		channel.register(reads, SelectionKey.OP_READ);
		writes = Selector.open();
		channel.register(writes, SelectionKey.OP_WRITE);
	}

	@Override
	public void setSoTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return receive(ByteBuffer.wrap(b, off, len));
			}
		};
	}

	@Override
	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				send(ByteBuffer.wrap(b, off, len));
			}
		};
	}

	@Override
	public void close() throws IOException {
		// A failed connect leaves no channel, and try-with-resources closes the socket all the same.
		if (channel != null) {
			channel.close();
			// Closing the selectors wakes a read or write waiting in another thread.
			reads.close();
			writes.close();
		}
		super.close();
	}

	private int receive(ByteBuffer buffer) throws IOException {
		if (!buffer.hasRemaining()) {
			return 0; // readNBytes asks for 0 bytes and must not wait for them
		}
		long deadline = System.nanoTime() + timeout * 1_000_000L;
		int count;
		while ((count = channel.read(buffer)) == 0) {
			// select also returns when woken, so the time left is measured against the deadline.
			long left = (deadline - System.nanoTime()) / 1_000_000;
			if (timeout > 0 && left <= 0) {
				throw new SocketTimeoutException("Read timed out");
			}
			await(reads, timeout > 0 ? left : 0);
		}
		return count;
	}

	private void send(ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			// SO_TIMEOUT is for reads alone: a write waits as long as the peer takes to drain.
			if (channel.write(buffer) == 0) {
				await(writes, 0);
			}
		}
	}

	private static void await(Selector selector, long millis) throws IOException {
		try {
			selector.select(millis);
			selector.selectedKeys().clear();
		} catch (ClosedSelectorException e) {
			// close() in another thread came before this select.
			throw new SocketException("Socket closed");
		}
	}
}
