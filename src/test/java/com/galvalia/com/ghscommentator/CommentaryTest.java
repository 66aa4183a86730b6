/*
 * Launches the app against local commentary streams and a local IP directory, then checks through
 * Robolectric's audio and canvas shadows what is played, painted and shown. An audio listener,
 * registered before each test, records every played buffer and compares it with the painter's data
 * at that moment. Streaming runs on other threads, so helpers poll with short sleeps, and teardown
 * closes the activity before stopping the servers.
 */
package com.galvalia.com.ghscommentator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvalia.com.ghscommentator.stubs.CommentaryStream;
import com.galvalia.com.ghscommentator.stubs.IpDirectory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CommentaryTest {

	// the last buffer of each is short: 4000 bytes in buffers of 1600, 5000 in buffers of 2204
	static final byte[] SWEDISH = wav(8000, 440, 2000);
	static final byte[] ENGLISH = wav(11025, 660, 2500);

	private final ByteArrayOutputStream _played = new ByteArrayOutputStream();
	/**
	 * Counts played buffers that differed from the painter's data; assertPlays expects none.
	 */
	private final AtomicInteger _unpainted = new AtomicInteger();
	private CommentaryStream _swedish;
	private CommentaryStream _english;
	private IpDirectory _directory;
	private Activity _activity;

	/**
	 * Writes the standard 44-byte WAV header for 16-bit mono PCM, then a sine tone. SWEDISH's 2000
	 * samples give 4000 data bytes, a RIFF size of 4036 and 4044 bytes in all.
	 */
	static byte[] wav(int rate, double hz, int samples) {
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
		for (int i = 0; i < samples; i++)
			wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
		return wav.array();
	}

	@Before
	public void startStreams() throws IOException {
		_swedish = new CommentaryStream(SWEDISH);
		_english = new CommentaryStream(ENGLISH);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			_played.write(data, 0, data.length);
			byte[] painted = ReflectionHelpers.getField(ReflectionHelpers.getField(_activity, "_painter"), "_data");
			// An odd-length buffer is compared with one zero byte appended, so 1601 played bytes
			// must match 1602 painted ones.
			if (!Arrays.equals(Arrays.copyOf(data, data.length + data.length % 2), painted))
				_unpainted.incrementAndGet();
		});
	}

	@After
	public void stopAll() throws Exception {
		// Closing through the button and waiting 300 ms lets the activity stop its client before
		// the streams and directory are stopped.
		if (_activity != null) {
			_activity.findViewById(R.id.closeButton).performClick();
			Thread.sleep(300);
		}
		_swedish.stop();
		_english.stop();
		_directory.stop();
	}

	private void open(String directory, int button) throws Exception {
		// The old directory stops first because its stop clears the proxy properties that the new
		// directory's constructor sets.
		if (_directory != null)
			_directory.stop();
		_directory = new IpDirectory(directory);
		_activity = StartTest.launch();
		_activity.findViewById(button).performClick();
	}

	private String both() {
		return "SE:" + _swedish.getAddress() + ";EN:" + _english.getAddress();
	}

	/**
	 * Polls for up to about 10 s. If too few bytes arrived, copyOf pads with zeros, so the
	 * caller's comparison fails instead of throwing.
	 */
	private byte[] played(int bytes) throws InterruptedException {
		for (int i = 0; i < 100 && _played.size() < bytes; i++)
			Thread.sleep(100);
		return Arrays.copyOf(_played.toByteArray(), bytes);
	}

	private ComClientTCP client() {
		return ReflectionHelpers.getField(_activity, "_client");
	}

	/** How many of the last lines the painter drew (all of them for 0) leave the baseline. */
	private int waveLines(int last) {
		// Holding the lock keeps the painter from drawing while this shared canvas's line history
		// is read.
		SurfaceHolder holder = ((SurfaceView) _activity.findViewById(R.id.soundView)).getHolder();
		Canvas canvas = holder.lockCanvas();
		try {
			ShadowCanvas shadow = shadowOf(canvas);
			int count = shadow.getLinePaintHistoryCount();
			int wave = 0;
			for (int i = last == 0 ? 0 : count - last; i < count; i++)
				if (shadow.getDrawnLine(i).stopY != canvas.getHeight() / 2)
					wave++;
			return wave;
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	private void assertPlays(CommentaryStream stream, byte[] wav, int rate) throws InterruptedException {
		byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
		// Expects one full loop of the PCM plus one buffer that wraps back to its start. For
		// SWEDISH that is 4000 + 1600 = 5600 bytes, and the last 1600 repeat the first.
		byte[] live = new byte[pcm.length + stream.getBufferSize()];
		for (int i = 0; i < live.length; i++)
			live[i] = pcm[i % pcm.length];
		assertArrayEquals(live, played(live.length));
		assertEquals(0, _unpainted.get());
		// The client must use the rate and buffer size the stream announced, and must answer in
		// the bc=..;dt=..; form.
		assertEquals(rate, HSAudioFormat.SAMPLE_RATE);
		assertEquals(stream.getBufferSize(), HSAudioFormat.getBufferSize());
		assertTrue(stream.getAnswers(), stream.getAnswers().matches("bc=\\d+;dt=\\d+;.*"));
		assertTrue(waveLines(0) > 0);
	}

	@Test
	public void swedishPlaysTheSwedishStream() throws Exception {
		open(both(), R.id.sweButton);
		assertPlays(_swedish, SWEDISH, 8000);
		assertEquals(R.drawable.sweden_icon_sel, StartTest.background(_activity, R.id.sweButton));
		assertEquals(R.drawable.uk_icon, StartTest.background(_activity, R.id.engButton));
	}

	@Test
	public void englishPlaysTheEnglishStream() throws Exception {
		open(both(), R.id.engButton);
		assertPlays(_english, ENGLISH, 11025);
		assertEquals(R.drawable.sweden_icon, StartTest.background(_activity, R.id.sweButton));
		assertEquals(R.drawable.uk_icon_sel, StartTest.background(_activity, R.id.engButton));
	}

	@Test
	public void closeEndsTheStream() throws Exception {
		open(both(), R.id.sweButton);
		played(_swedish.getBufferSize());
		_activity.findViewById(R.id.closeButton).performClick();
		assertFalse(client().isOpen());
		Thread.sleep(500);
		// Two readings 500 ms apart must agree, so nothing plays after close, though something
		// played before it.
		int size = _played.size();
		Thread.sleep(500);
		assertTrue(size > 0);
		assertEquals(size, _played.size());
		// The last 512 lines drawn must all lie on the baseline.
		assertEquals(0, waveLines(512));
		assertEquals(R.drawable.sweden_icon, StartTest.background(_activity, R.id.sweButton));
		assertEquals(R.drawable.uk_icon, StartTest.background(_activity, R.id.engButton));
	}

	@Test
	public void switchingDropsTheOldStream() throws Exception {
		CountDownLatch switched = new CountDownLatch(1);
		CountDownLatch dropped = new CountDownLatch(1);
		// A hand-written loopback server plays Swedish as silent 1600-byte buffers at 8000 Hz, so
		// the test decides when the old stream's next data arrives.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
					out.write("1600:8000\n".getBytes(StandardCharsets.US_ASCII));
					out.write(new byte[1600]);
					// the old stream's read waits for its next buffer until the switch has started the new one
					switched.await();
					out.write(new byte[1600]);
					// Sends a buffer after each read of the client's answers. The loop ends when
					// the client closes (read gives -1) or the socket fails, and either way
					// dropped is then released.
					while (socket.getInputStream().read(new byte[100]) > 0) {
						Thread.sleep(100);
						out.write(new byte[1600]);
					}
				} catch (IOException | InterruptedException e) {
					// the client went away
				}
				dropped.countDown();
			}).start();
			open("SE:" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + ";EN:" + _english.getAddress(), R.id.sweButton);
			played(1);
			_activity.findViewById(R.id.engButton).performClick();
			switched.countDown();
			// The old connection must end within 3 s, while the client stays open on English.
			assertTrue(dropped.await(3, TimeUnit.SECONDS));
			assertTrue(client().isOpen());
		}
	}

	@Test
	public void clientClosesWhenTheServerEndsTheStream() throws Exception {
		open(both(), R.id.sweButton);
		played(_swedish.getBufferSize());
		_swedish.stop();
		for (int i = 0; i < 20 && client().isOpen(); i++)
			Thread.sleep(100);
		assertFalse(client().isOpen());
	}

	private void assertCloses(String directory) throws Exception {
		open(directory, R.id.sweButton);
		for (int i = 0; i < 50 && client().isOpen(); i++)
			Thread.sleep(100);
		assertFalse(client().isOpen());
	}

	@Test
	public void clientClosesWhenNoStreamCanBeHad() throws Exception {
		assertCloses("EN:" + _english.getAddress());
		assertCloses("SE:0.0.0.0:0;EN:" + _english.getAddress());
		// Neither real stream was ever connected, so the client did not fall back to English.
		assertEquals(0, _swedish.getConnections() + _english.getConnections());
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
					out.write("no settings\n".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					// the client went away
				}
			}).start();
			assertCloses("SE:" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
		}
		assertEquals(0, _played.size());
	}
}
