package com.syrono.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * An int setting chosen on a seek bar from 0 to 10.
 */
public class SeekBarPreference extends DialogPreference {
	private static final int MAX = 10;
	private SeekBar seekBar;
	private int progress;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(MAX);
		seekBar.setProgress(progress);
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			setProgress(seekBar.getProgress());
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		progress = restorePersistedValue ? getPersistedInt(progress) : (Integer) defaultValue;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		persistInt(progress);
	}
}
