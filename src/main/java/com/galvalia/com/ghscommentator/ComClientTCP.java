/*
 * Streams raw 16-bit PCM audio from a TCP server chosen by language, plays it, and passes the same
 * bytes to a SoundPainter for the waveform view. start() spawns a worker that looks up host and
 * port through WebStore, connects, and reads a size:rate welcome line into HSAudioFormat. Only
 * then does it build the AudioTrack, because the track takes its format from those settings. The
 * loop reads, plays and reports back to the server until _open drops or a newer start() replaces
 * _thread. A slow read or a long session makes the worker call start() again to reconnect.
 */
package com.galvalia.com.ghscommentator;

import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;

public class ComClientTCP {
	
	private static final long MAX_DELAY_TIME = 500;  // reconnect if a read cycle takes longer than this time
	private static final long TIME_TO_RECONNECT = 110000; // reconnect after this time of continuous streaming
	private final SoundPainter _painter;
	/**
	 * Written by the UI thread through stop() and by the worker, hence volatile; besides _thread
	 * it is the only signal that ends the receive loop.
	 */
	private volatile boolean _open;
	/**
	 * Compared with the current thread in the loop, so a worker left from an earlier start() exits
	 * even if _open was set true again before it looked.
	 */
	private volatile Thread _thread; // the thread of the latest start()
	private String _host;
	private int _hostPort;
	private String _language;
	
	public ComClientTCP(SoundPainter painter) {
		_painter = painter;
		_open = false;
	}
	
	/**
	 * port must be a decimal string, or Integer.parseInt throws NumberFormatException.
	 */
	public void setParameters(String host, String port) {
		_host = host;
		_hostPort = Integer.parseInt(port);
		Log.d("ComClient", "set parameters to " + _host + ":" + _hostPort);
	}
	
	public String getLanguage() {
		return _language;
	}
	
	public void setLanguage(String language) {
		Log.d("ComClient", "Set language to " + language);
		_language = language;
	}
	
	/**
	 * _open is set before the worker exists so isOpen() is true at once; the worker clears it on
	 * any lookup, connect, welcome or read failure.
	 */
	public void start() {
		_open = true;
		
		// network connection and streaming run on their own thread
		Thread thread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						InputStream input = null;
						Socket socket = null;
						PrintStream out = null;
						
						// The lookup uses _language as set before start(); a failed lookup ends
						// the worker before any socket, track or animation is created.
						if(!getServerInfo(_language)) {
							_open = false;
						} else {
							try {
								socket = new Socket(_host, _hostPort);						
								input = socket.getInputStream();
								out = new PrintStream(socket.getOutputStream());
							} catch(IOException e) {
								e.printStackTrace();
								_open = false;
								return;
							}
							// The welcome must be parsed before getAudioTrack() and
							// getBufferSize() are called, since it replaces the sample rate and
							// buffer size they use.
							try {
								// get server info, like buffersize and sample rate
							    getWelcome(socket, true);
							} catch(IOException e) {
								e.printStackTrace();
								Log.d("ComClientTCP", "********** Failed to get welcome message from server!");
								_open = false;
								try {
									socket.close();
								} catch(IOException ce) {
									Log.d("ComClient", "Error closing client...");
								}
								return;
							}
							
							// get audiotrack now, so we can use right format
							AudioTrack track = HSAudioFormat.getAudioTrack();
				
							track.play();
							
							Log.d("ComClient", "Starting receiving cycle!");
							long deltaTime = System.currentTimeMillis();
							long startTime = deltaTime;
							_painter.startAnimation();
							boolean restart = false;
							while(_open && _thread == Thread.currentThread()) {
								// A fresh buffer each pass, sized from the buffer size the server
								// announced.
								byte[] buf = new byte[HSAudioFormat.getBufferSize()];
								try {
									int count = input.read(buf);
									if (count > 0) {
										// With an odd count, one extra byte comes from this
										// freshly allocated buffer (or from padding), and that
										// byte is always zero. For example, 1199 bytes read gives
										// 1200 for the painter, while only the 1199 real bytes
										// reach the track.
										_painter.setData(Arrays.copyOf(buf, count + count % 2)); // whole 16-bit samples
										track.write(buf, 0, count);
									} else if (count < 0) {
										_open = false; // the server closed the stream
									}
	                        		
	                        		long thisTime = System.currentTimeMillis();
	                        		int dt = (int)(thisTime - deltaTime);
	                        		
	                        		// Every pass reports the byte count and the milliseconds since
	                        		// the previous pass, for example bc=1200;dt=210;, including
	                        		// passes that read 0 or -1.
	                        		out.print("bc=" + count + ";dt=" + dt + ";");
	                        		out.flush();
	                        		
									// Example: a pass ending 600 ms after the previous one, or any
									// pass more than 110 s after the session began, sets restart
									// so the cleanup below reconnects.
									if((thisTime - deltaTime) > MAX_DELAY_TIME || (thisTime - startTime) > TIME_TO_RECONNECT) {
	                        			Log.d("ComClient", "Running late, reconnect!");
	                        			restart = true;
	                        			_open = false;
	                        		}
	                        		deltaTime = thisTime;                        		
								} catch(IOException e) {
									e.printStackTrace();
									_open = false;
								}
							}
							Log.d("ComClient", "Exiting cycle");
							track.stop();
							track.release();
							try {
								input.close();
								socket.close();
							} catch(IOException e) {
								Log.d("ComClient", "Error closing client...");
							}
							// After shutdown the painter gets 1024 zero bytes and one repaint, so
							// the view shows a flat line instead of the last audio.
							byte[] tmp = new byte[1024];
							for(int i=0; i<tmp.length; ++i)
								tmp[i] = 0;
							// Only a late or expired session restarts below; read errors, end of
							// stream and stop() leave the client closed.
							_painter.stopAnimation();
							_painter.setData(tmp);
							_painter.paint();
							// try to start again?
							if(restart)
								start();
						}
					}
				}
			);
		_thread = thread;
		thread.start();
	}
	
	/**
	 * Reads one line byte by byte up to '\n' or end of stream, expecting size:rate; for example,
	 * 1200:6000 sets a 1200-byte buffer at 6000 Hz. A stream that ends before any byte leaves the
	 * settings untouched, and extra fields after the rate are ignored. Missing, non-numeric, zero
	 * or negative values throw IOException, which start() treats as a failed connection.
	 */
	private void getWelcome(Socket socket, boolean store) throws IOException {
    	InputStream input = socket.getInputStream();
    	StringBuilder line = new StringBuilder();
    	int c;
    	while((c = input.read()) >= 0 && c != '\n')
    		line.append((char)c);
    	String settings = (c < 0 && line.length() == 0) ? null : line.toString().trim();
    	if(store && settings != null) {
    		String[] tmp = settings.split(":");
    		if(tmp.length < 2)
    			throw new IOException("Malformed settings: " + settings);
    		int size;
    		float rate;
    		try {
    			size = Integer.parseInt(tmp[0]);
    			rate = Float.parseFloat(tmp[1]);
    		} catch(NumberFormatException e) {
    			throw new IOException("Malformed settings: " + settings);
    		}
    		// !(rate > 0) also rejects NaN, which a plain rate <= 0 test would let through.
    		if(size <= 0 || !(rate > 0))
    			throw new IOException("Invalid settings size=" + size + " rate=" + rate);
    		Log.d("ComClientTCP", "Got new settings size=" + size + " rate=" + rate);
    		HSAudioFormat.setBufferSize(size);
    		HSAudioFormat.setSampleRate(rate);    		
    	}
	}

	/**
	 * Resolves the language id to ip:port through WebStore and stores it via setParameters. It
	 * returns false when the lookup yields nothing, has no port field, or either field starts with
	 * '0', as in an address of 0.0.0.0.
	 */
	private boolean getServerInfo(String lang) {
		boolean res = true;
		
		String ipPort = WebStore.getIP(lang);

		if (ipPort != null) {
			String[] tmp = ipPort.split(":");
			if (tmp.length > 1 && !tmp[0].startsWith("0") && !tmp[1].startsWith("0")) {
				String address = tmp[0];
				int port = Integer.parseInt(tmp[1]);
				setParameters(address, "" + port);
			} else {
				res = false;
			}
		} else {
			res = false;
		}

		return res;
	}
	
	/**
	 * Only clears the flag; the worker checks it at the top of its next pass, so shutdown waits
	 * for the current blocking read to return.
	 */
	public void stop() {
		_open = false;
	}
	
	public boolean isOpen() {
		return _open;
	}
}
