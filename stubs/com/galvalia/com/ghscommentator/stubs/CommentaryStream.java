/*
 * Stand-in for one commentary stream, for tests: a TCP server on a loopback port serving a 16-bit mono PCM
 * WAV as a live stream. On each connection it sends the welcome line "<buffer bytes>:<sample rate>" together
 * with the first of the PCM's buffers of 100 ms (the last one of the WAV shorter), then each next one when its
 * time has come at the WAV's rate, over and over, and keeps what the client answers ("bc=<count>;dt=<ms>;").
 */
package com.galvalia.com.ghscommentator.stubs;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class CommentaryStream {

	private final ServerSocket _server;
	private final byte[] _pcm;
	private final int _rate;
	private final int _bufferSize;
	private final StringBuffer _answers = new StringBuffer();
	private final AtomicInteger _connections = new AtomicInteger();
	private volatile boolean _running = true;

	public CommentaryStream(byte[] wav) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		byte[] pcm = null;
		int rate = 0;
		for (int at = 12; at + 8 <= wav.length; at += 8 + in.getInt(at + 4)) {
			String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
			if (id.equals("fmt ")) {
				if (in.getShort(at + 8) != 1 || in.getShort(at + 10) != 1 || in.getShort(at + 22) != 16)
					throw new IOException("not 16-bit mono PCM");
				rate = in.getInt(at + 12);
			} else if (id.equals("data")) {
				pcm = Arrays.copyOfRange(wav, at + 8, at + 8 + in.getInt(at + 4));
			}
		}
		if (pcm == null || rate <= 0)
			throw new IOException("not a WAV");
		_pcm = pcm;
		_rate = rate;
		_bufferSize = rate / 10 * 2;
		_server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept).start();
	}

	/** "ip:port", as the IP directory lists it. */
	public String getAddress() {
		return _server.getInetAddress().getHostAddress() + ":" + _server.getLocalPort();
	}

	private void accept() {
		while (_running) {
			try {
				Socket socket = _server.accept();
				_connections.incrementAndGet();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			new Thread(() -> {
				try {
					for (int c; (c = in.read()) >= 0; )
						_answers.append((char) c);
				} catch (IOException e) {
					// the connection is gone
				}
			}).start();
			OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 1 << 16);
			out.write((_bufferSize + ":" + _rate + "\n").getBytes(StandardCharsets.US_ASCII));
			long start = System.currentTimeMillis();
			long sent = 0;
			int at = 0;
			while (_running) {
				int count = Math.min(_bufferSize, _pcm.length - at);
				long due = start + sent * 1000 / (2L * _rate);
				Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
				out.write(_pcm, at, count);
				out.flush();
				sent += count;
				at = (at + count) % _pcm.length;
			}
		} catch (IOException | InterruptedException e) {
			// the client went away, or the stream stopped
		}
	}

	public int getBufferSize() {
		return _bufferSize;
	}

	public String getAnswers() {
		return _answers.toString();
	}

	public int getConnections() {
		return _connections.get();
	}

	public void stop() throws IOException {
		_running = false;
		_server.close();
	}
}
