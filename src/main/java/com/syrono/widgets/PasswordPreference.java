package com.syrono.widgets;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A password field: the text is masked, and while no password is saved the field says so.
 */
public class PasswordPreference extends EditTextPreference {
	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	public void setEmpty(boolean empty) {
		getEditText().setHint(empty ? "No password saved" : null);
	}
}
