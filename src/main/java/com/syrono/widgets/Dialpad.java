package com.syrono.widgets;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

/**
 * The in-call keypad: twelve keys that report their DTMF tone and key code.
 */
public class Dialpad extends GridLayout implements View.OnClickListener {
	public interface OnDialKeyListener {
		void onDialKey(int tone, int keyCode);
	}

	private static final String LABELS = "123456789*0#";
	private static final int[] TONES = { ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
			ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
			ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0,
			ToneGenerator.TONE_DTMF_P };
	private static final int[] KEY_CODES = { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4,
			KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
			KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND };

	private OnDialKeyListener listener;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColumnCount(3);
		for (int i = 0; i < LABELS.length(); i++) {
			Button key = new Button(context);
			key.setText(LABELS.substring(i, i + 1));
			key.setTag(i);
			key.setOnClickListener(this);
			addView(key);
		}
	}

	public void setOnDialKeyListener(OnDialKeyListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View key) {
		int index = (Integer) key.getTag();
		if (listener != null) {
			listener.onDialKey(TONES[index], KEY_CODES[index]);
		}
	}
}
