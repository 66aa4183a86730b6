/*
 * Main screen that lets the user start a Swedish or English stream or close it, with the waveform
 * and animation drawn on the soundView surface. One ComClientTCP is created here and reused for
 * every switch. Each switch stops the running stream, sets the language id that WebStore looks up,
 * starts a new worker and updates the button icons to mark the selection.
 */
package com.galvalia.com.ghscommentator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

	private SoundPainter _painter;
	private ComClientTCP _client;
	
	private TextView _ipv;
	private TextView _pv;
	
	private ImageButton _swedishButton;
	private ImageButton _englishButton;
	private ImageButton _closeButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
        // Compares a fixed calendar date with the current time only to log the outcome; nothing
        // else depends on it.
        Date d = new Date();
        Calendar cal = Calendar.getInstance(); 
        cal.set(116, 2, 1);
        if (!cal.before(d)) {
        	Log.d("main", "too old");
        } else {
        	Log.d("main", "time is ok");
        }

		SurfaceView sw = findViewById(R.id.soundView);
		_painter = new SoundPainter(getApplicationContext(), sw);	
		
		_swedishButton = findViewById(R.id.sweButton);
		_swedishButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	                openSwedish(v);
	            }
		});
		_englishButton = findViewById(R.id.engButton);
		_englishButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	                openEnglish(v);
	            }
		});

		_closeButton = findViewById(R.id.closeButton);
		_closeButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	                closeCommunication(v);
	            }
		});
		
		// Built after the painter so its worker feeds the same view the buttons control.
		_client = new ComClientTCP(_painter);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Redraws when focus returns so the surface shows the current waveform and frame even when
		// no stream or animation is running.
		if (hasFocus) {
			_painter.paint();
		}
	}

	public void openSwedish(View v) {
		// stop current comm if active....
		if(_client.isOpen()) {
			_client.stop();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// open comm with parameters giving swedish text.
		_client.setLanguage("SE");
		// start() looks up the id just set; if the list has no usable entry for it, the worker
		// ends at once and isOpen() turns false, while the icons still show the selection.
		_client.start();
		_swedishButton.setBackgroundResource(R.drawable.sweden_icon_sel);
		_englishButton.setBackgroundResource(R.drawable.uk_icon);
	}

	public void openEnglish(View v) {
		// stop current comm if active....
		if(_client.isOpen()) {
			_client.stop();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// open comm with parameters giving english text.
		_client.setLanguage("EN");
		_client.start();
		_swedishButton.setBackgroundResource(R.drawable.sweden_icon);
		_englishButton.setBackgroundResource(R.drawable.uk_icon_sel);
	}

	/**
	 * Only signals the worker; audio stops once its current read returns, and the view is then
	 * reset to a flat line.
	 */
	public void closeCommunication(View v) {
		// close comm
		_client.stop();
		_swedishButton.setBackgroundResource(R.drawable.sweden_icon);
		_englishButton.setBackgroundResource(R.drawable.uk_icon);
	}
	
}
