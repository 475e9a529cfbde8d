/*
 * Drives an on-screen dialing keypad that lives inside an Activity's layout. The constructor looks
 * up the digit, star, hash, delete and add views and registers this object as their click and
 * long-click handler. Each key press goes through pressKey, which plays a DTMF tone, edits the
 * number field at its cursor and then reports the tone and keycode to the KeyPressListener. The
 * add key opens a phone-number picker, and loadContactNumber turns the picker's result into a
 * number. The tone generator is shared by all keys and is freed through release.
 */
package com.syrono.androiddialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ringer.dialerplus.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Lint would suggest a SparseArray for the Integer-keyed dtmfTones map; the warning is silenced
 * and the HashMap kept.
 */
@SuppressLint("UseSparseArrays")
public class DialerKeypad implements View.OnClickListener, View.OnLongClickListener, android.widget.AdapterView.OnItemClickListener {

	/**
	 * Called once per digit, star or hash press, after the character is already in the field, with
	 * that key's ToneGenerator tone and KeyEvent keycode; delete and the long-press plus sign
	 * never reach it.
	 */
	public static interface KeyPressListener {
		public void pressKey(int tone, int keycode);
	}

	/**
	 * Maps each dialing key's view id to a pair {tone, keycode}. Only the twelve dialing keys are
	 * present, so delete and add play no tone and are never reported to the listener.
	 */
	private static final Map<Integer, int[]> dtmfTones = new HashMap<Integer, int[]>();

	static {
		dtmfTones.put(R.id.dialer_button_0, new int[] { ToneGenerator.TONE_DTMF_0, KeyEvent.KEYCODE_0 });
		dtmfTones.put(R.id.dialer_button_1, new int[] { ToneGenerator.TONE_DTMF_1, KeyEvent.KEYCODE_1 });
		dtmfTones.put(R.id.dialer_button_2, new int[] { ToneGenerator.TONE_DTMF_2, KeyEvent.KEYCODE_2 });
		dtmfTones.put(R.id.dialer_button_3, new int[] { ToneGenerator.TONE_DTMF_3, KeyEvent.KEYCODE_3 });
		dtmfTones.put(R.id.dialer_button_4, new int[] { ToneGenerator.TONE_DTMF_4, KeyEvent.KEYCODE_4 });
		dtmfTones.put(R.id.dialer_button_5, new int[] { ToneGenerator.TONE_DTMF_5, KeyEvent.KEYCODE_5 });
		dtmfTones.put(R.id.dialer_button_6, new int[] { ToneGenerator.TONE_DTMF_6, KeyEvent.KEYCODE_6 });
		dtmfTones.put(R.id.dialer_button_7, new int[] { ToneGenerator.TONE_DTMF_7, KeyEvent.KEYCODE_7 });
		dtmfTones.put(R.id.dialer_button_8, new int[] { ToneGenerator.TONE_DTMF_8, KeyEvent.KEYCODE_8 });
		dtmfTones.put(R.id.dialer_button_9, new int[] { ToneGenerator.TONE_DTMF_9, KeyEvent.KEYCODE_9 });
		dtmfTones.put(R.id.dialer_button_hash, new int[] { ToneGenerator.TONE_DTMF_P, KeyEvent.KEYCODE_POUND });
		dtmfTones.put(R.id.dialer_button_asterisk, new int[] { ToneGenerator.TONE_DTMF_S, KeyEvent.KEYCODE_STAR });
	}

	private Activity activity;
	private ToneGenerator toneGenerator;
	private KeyPressListener keyPressListener;

	// Buttons
	private LinearLayout zeroButton;
	private LinearLayout oneButton;
	private LinearLayout twoButton;
	private LinearLayout threeButton;
	private LinearLayout fourButton;
	private LinearLayout fiveButton;
	private LinearLayout sixButton;
	private LinearLayout sevenButton;
	private LinearLayout eightButton;
	private LinearLayout nineButton;
	private LinearLayout asteriskButton;
	private LinearLayout hashButton;
	private ImageButton deleteButton;
	private ImageButton addButton;

	// Number field
	private EditText numberField;
	// Entry name
	public TextView nameField;

	public DialerKeypad(Activity activity, KeyPressListener keyPressListener) {

		this.activity = activity;

		try {
			// ToneGenerator volume runs from 0 to 100, so 80 is fairly loud on the music stream.
			// If construction throws, toneGenerator stays null and the catch around each startTone
			// absorbs the resulting exception, so keys still type but make no sound.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
		} catch (Exception e) {
		}
		this.keyPressListener = keyPressListener;

		zeroButton = (LinearLayout) activity.findViewById(R.id.dialer_button_0);
		oneButton = (LinearLayout) activity.findViewById(R.id.dialer_button_1);
		twoButton = (LinearLayout) activity.findViewById(R.id.dialer_button_2);
		threeButton = (LinearLayout) activity.findViewById(R.id.dialer_button_3);
		fourButton = (LinearLayout) activity.findViewById(R.id.dialer_button_4);
		fiveButton = (LinearLayout) activity.findViewById(R.id.dialer_button_5);
		sixButton = (LinearLayout) activity.findViewById(R.id.dialer_button_6);
		sevenButton = (LinearLayout) activity.findViewById(R.id.dialer_button_7);
		eightButton = (LinearLayout) activity.findViewById(R.id.dialer_button_8);
		nineButton = (LinearLayout) activity.findViewById(R.id.dialer_button_9);
		asteriskButton = (LinearLayout) activity.findViewById(R.id.dialer_button_asterisk);
		hashButton = (LinearLayout) activity.findViewById(R.id.dialer_button_hash);
		deleteButton = (ImageButton) activity.findViewById(R.id.dialer_button_delete);
		addButton = (ImageButton) activity.findViewById(R.id.dialer_button_add);
		numberField = (EditText) activity.findViewById(R.id.dialer_number_field);
		nameField = (TextView) activity.findViewById(R.id.dialer_name_field);
		nameField.setSelected(true);

		// Set Button Listeners
		zeroButton.setOnClickListener(this);
		// Zero also takes a long press, which inserts a plus sign; delete's long press clears the
		// whole field.
		zeroButton.setOnLongClickListener(this);
		oneButton.setOnClickListener(this);
		twoButton.setOnClickListener(this);
		threeButton.setOnClickListener(this);
		fourButton.setOnClickListener(this);
		fiveButton.setOnClickListener(this);
		sixButton.setOnClickListener(this);
		sevenButton.setOnClickListener(this);
		eightButton.setOnClickListener(this);
		nineButton.setOnClickListener(this);
		asteriskButton.setOnClickListener(this);
		hashButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		deleteButton.setOnLongClickListener(this);
		addButton.setOnClickListener(this);

		// The field keeps its own touch handling, so a tap still moves the cursor, but the soft
		// keyboard is hidden straight after so that text only comes from the keypad.
		numberField.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				boolean onTouchEvent = numberField.onTouchEvent(event);

				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				try {
					imm.hideSoftInputFromWindow(numberField.getApplicationWindowToken(), 0);
				} catch (Exception e) {
				}

				return onTouchEvent;
			}
		});

		numberField.setOnFocusChangeListener(null);
	}

	/**
	 * Request code for the contact chooser opened by the add key; the hosting activity can match
	 * on it and pass the returned Intent to loadContactNumber.
	 */
	public final int contactRequestCode = 125;

	/**
	 * keycode decides how numberField changes at its selection start, while viewId picks the DTMF
	 * tone (100 ms) and decides whether the listener is told.
	 */
	private void pressKey(int keycode, int viewId) {

		// Asterisk key
		if (keycode == KeyEvent.KEYCODE_STAR) {

			if (dtmfTones.containsKey(viewId))
				try {
					toneGenerator.startTone(dtmfTones.get(viewId)[0], 100);
				} catch (Exception e) {
				}
			numberField.getText().insert(numberField.getSelectionStart(), "*");

			// Hash key
		} else if (keycode == KeyEvent.KEYCODE_POUND) {

			if (dtmfTones.containsKey(viewId))
				try {
					toneGenerator.startTone(dtmfTones.get(viewId)[0], 100);
				} catch (Exception e) {
				}

			numberField.getText().insert(numberField.getSelectionStart(), "#");

		} else if (keycode == KeyEvent.KEYCODE_DEL) {

			String strPhone = numberField.getText().toString();
			int length = strPhone.length();

			// cursorPos is the index of the character just left of the cursor; with the cursor at
			// the very start there is nothing to delete, so the field is left untouched.
			int cursorPos = numberField.getSelectionStart() - 1;
			if (cursorPos < 0) {
				return;
			}
			// The text is rebuilt rather than edited in place. For example, "1234" with the cursor
			// after "3" gives cursorPos 2 and newString "124", with the cursor put back between
			// "2" and "4". With a single character, clearing the field is the whole deletion.
			numberField.setText("");
			if (length > 1) {
				String newString = strPhone.substring(0, cursorPos) + strPhone.substring(cursorPos + 1);

				numberField.getText().insert(numberField.getSelectionStart(), newString);
				numberField.setSelection(cursorPos, cursorPos);
			}

			// Any other key inserts a digit 0 - 9
		} else {
			if (dtmfTones.containsKey(viewId))
				try {
					toneGenerator.startTone(dtmfTones.get(viewId)[0], 100);
				} catch (Exception e) {
				}
			// KEYCODE_0 through KEYCODE_9 are consecutive, so the offset gives the digit:
			// KEYCODE_7 minus KEYCODE_0 is 7, and '0' + 7 is '7'.
			numberField.getText().insert(numberField.getSelectionStart(),
					Character.toString((char) ('0' + (keycode - KeyEvent.KEYCODE_0))));
		}

		// Send the tone and the keycode to listener
		if (keyPressListener != null && dtmfTones.containsKey(viewId)) {
			final int[] toneAndCode = dtmfTones.get(viewId);
			keyPressListener.pressKey(toneAndCode[0], toneAndCode[1]);
		}
	}

	/**
	 * Frees the key tones; the activity calls this when it is destroyed.
	 */
	public void release() {
		if (toneGenerator != null)
			toneGenerator.release();
	}

	/**
	 * Returns the raw field text, which may include '*', '#' and a '+'.
	 */
	public String getNumber() {
		return numberField.getText().toString();
	}

	/**
	 * The picked URI's last path segment is used as the phone row's _ID. That row's NUMBER
	 * replaces the field with dashes, plus signs and spaces removed, so "+1 23-45" becomes
	 * "12345". Any exception, including a null Intent or URI, shows the warning dialog. An empty
	 * query result leaves the field unchanged.
	 */
	public void loadContactNumber(Intent data) {

		try {
			Uri contactData = data.getData();

			String lastPathSegment = contactData.getLastPathSegment();

			Cursor cursor = activity.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone._ID + "=?",
					new String[] { lastPathSegment }, null);

			int phoneIndex = cursor.getColumnIndex(
					ContactsContract.CommonDataKinds.Phone.NUMBER);

			if (cursor != null)
				try {
					if (cursor.moveToFirst()) {
						String number = cursor.getString(phoneIndex)
								.replace("-", "").replace("+", "")
								.replace(" ", "");
						numberField.setText("");
						numberField.append(number);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(activity);
					builder.setTitle("Warning");
					builder.setMessage("No number found for selected contact");
					dialog = builder.create();
					dialog.show();
				} finally {
					cursor.close();
				}
		} catch (Exception e) {
			builder = new AlertDialog.Builder(activity);
			builder.setTitle("Warning");
			builder.setMessage("No number found for selected contact");
			dialog = builder.create();
			dialog.show();
		}
	}

	public void setNumber(String number) {
		numberField.setText("");
		numberField.append(number);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.dialer_button_1:
			pressKey(KeyEvent.KEYCODE_1, view.getId());
			break;

		case R.id.dialer_button_2:
			pressKey(KeyEvent.KEYCODE_2, view.getId());
			break;

		case R.id.dialer_button_3:
			pressKey(KeyEvent.KEYCODE_3, view.getId());
			break;

		case R.id.dialer_button_4:

			pressKey(KeyEvent.KEYCODE_4, view.getId());

			break;
		case R.id.dialer_button_5:
			pressKey(KeyEvent.KEYCODE_5, view.getId());

			break;

		case R.id.dialer_button_6:

			pressKey(KeyEvent.KEYCODE_6, view.getId());

			break;

		case R.id.dialer_button_7:

			pressKey(KeyEvent.KEYCODE_7, view.getId());

			break;

		case R.id.dialer_button_8:

			pressKey(KeyEvent.KEYCODE_8, view.getId());

			break;

		case R.id.dialer_button_9:
			pressKey(KeyEvent.KEYCODE_9, view.getId());

			break;

		case R.id.dialer_button_asterisk:
			pressKey(KeyEvent.KEYCODE_STAR, view.getId());

			break;

		case R.id.dialer_button_0:
			pressKey(KeyEvent.KEYCODE_0, view.getId());

			break;

		case R.id.dialer_button_hash:

			pressKey(KeyEvent.KEYCODE_POUND, view.getId());

			break;

		case R.id.dialer_button_add:

			// ACTION_PICK on the phone data table lets the user choose a single number rather than
			// a whole contact.
			Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

			activity.startActivityForResult(
					Intent.createChooser(contactIntent, "Contact"),
					contactRequestCode);
			break;
		case R.id.dialer_button_delete:

			pressKey(KeyEvent.KEYCODE_DEL, view.getId());

			break;

		}
	}

	/**
	 * builder and dialog are shared by loadContactNumber's warnings and onItemClick, which
	 * dismisses whatever dialog is stored here.
	 */
	private AlertDialog.Builder builder;
	private ArrayAdapter<String> contactAdapter = null;
	private AlertDialog dialog = null;

	/**
	 * Handles user selections of items to dial
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		if (contactAdapter != null) {
			numberField.setText("");

			// Only the first line of the chosen item is used. It is trimmed and stripped of '+',
			// '-' and spaces; the dialog is dismissed even when no adapter is set.
			String number = contactAdapter.getItem(position).split("\n")[0]
					.trim().replace("+", "").replace("-", "").replace(" ", "");

			numberField.append(number);
		}

		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public boolean onLongClick(View view) {
		// Returning true consumes the long press so no click follows. Only zero and delete consume
		// it; any other view lets normal click handling go on.
		boolean stop = true;

		if (view == deleteButton) {
			numberField.setText("");
		} else if (view == zeroButton) {
			numberField.getText().insert(numberField.getSelectionStart(), "+");
		} else
			stop = false;
		return stop;
	}
}
