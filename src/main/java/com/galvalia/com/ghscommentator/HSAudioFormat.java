/*
 * Holds process-wide, mutable audio settings shared by the TCP client and the painter, and builds
 * AudioTrack instances from them. It also has Deflater/Inflater helpers for byte arrays. The
 * client overwrites SAMPLE_RATE and BUFFER_SIZE from the server welcome before asking for a track,
 * so a new track always reflects the last settings stored.
 */
package com.galvalia.com.ghscommentator;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class HSAudioFormat {

	/**
	 * Default until a server welcome replaces it; SoundPainter also scales its waveform by this
	 * value.
	 */
	public static int SAMPLE_RATE = 6000;
	public static final int SAMPLE_SIZE = 16;
	public static final int NOF_CHANNELS = 1;
	public static int BUFFER_SIZE = 1200;
	
	public static AudioTrack getAudioTrack() {
		Log.d("HSAudioFormat", "Creating audiotrack with samplerate=" + SAMPLE_RATE + " and buffer size=" + BUFFER_SIZE);
		// Mono 16-bit PCM in streaming mode; the same BUFFER_SIZE serves as the track's buffer
		// size and as the client's read size.
		return new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT,
							getBufferSize(), AudioTrack.MODE_STREAM);
	}
	
	public static int getBufferSize() {
		return BUFFER_SIZE;
	}
	
	/**
	 * Drains the deflater 1024 bytes at a time until it reports finished; if closing the output
	 * stream fails, the input is returned unchanged.
	 */
	public static byte[] compress(byte[] buffer) {
		Deflater deflater = new Deflater();
		deflater.setLevel(Deflater.BEST_SPEED);
		deflater.setInput(buffer);
		deflater.finish();

		ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer.length);
		byte[] buf = new byte[1024];

		while (!deflater.finished()) {
			int c = deflater.deflate(buf);
			bos.write(buf, 0, c);
		}
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return buffer;
		}
		return bos.toByteArray();
	}

	/**
	 * Returns the inflated bytes, or null if the data is malformed or if the last inflate call
	 * yielded no bytes, as happens when input runs out before the stream is finished.
	 */
	public static byte[] uncompress(byte[] buffer) {
		byte[] res = null;

		Log.d("HSAudio", "Decompressing " + buffer.length + " bytes of data");
		// Decompressor
		Inflater decompressor = new Inflater();
		decompressor.setInput(buffer);

		// Create an expandable byte array to hold the decompressed data
		ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer.length);

		// Decompress the data
		byte[] buf = new byte[4096];
		int nor = 1; // as long as were not at the end we keep on reading.
		while (!decompressor.finished() && nor > 0) {
			try {
				nor = decompressor.inflate(buf);
				Log.d("HSAudio", "Inflated " + nor + " bytes");
				bos.write(buf, 0, nor);
			} catch (DataFormatException e) {
				Log.d("HSAudio", "Error decompressing data buffer");
				return res;
			}
		}
		try {
			bos.close();
			if (nor == 0)
				return res;
		} catch (IOException e) {
			Log.d("HSAudio", "Error closing bos");
			return res;
		}

		// Get the decompressed data
		res = bos.toByteArray();
		return res;
	}

	public static void setSampleRate(float rate) {
		// The fraction is truncated; for example, 8000.9 becomes 8000.
		SAMPLE_RATE = (int)rate;		
	}

	public static void setBufferSize(int size) {
		BUFFER_SIZE = size;		
	}
}
