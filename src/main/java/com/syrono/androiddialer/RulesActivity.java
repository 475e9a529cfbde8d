/*
 * Lets the user build the rule list below and keeps it in SharedPreferences. onCreate and onResume
 * read the stored string through loadRules, onResume rebuilds the list's adapter, and onPause
 * writes the in-memory list back through saveRules, so added rules persist only through that
 * pause. The add button opens a picker whose choice goes to promptRule, and addRule then appends
 * to both the rule list and the visible adapter. In storage a pause is a run of commas, a pin is
 * 'p', a wait is ';' and a DTMF rule is its digits.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.syrono.calllog.IntRange;
import com.ringer.dialerplus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits an ordered list of dial rules, each an IntRange whose start is a rule type code and whose
 * end is its value; a DTMF rule keeps its digits as the range's text. The list is persisted as
 * '|'-separated tokens.
 */
public class RulesActivity extends Activity implements View.OnClickListener {

	/**
	 * Rule type codes held as an IntRange's start; loading, saving, adding and display all branch
	 * on them.
	 */
	private static final short DUOPATH_ENTER_PIN = 51;
	private static final short DUOPATH_DTMF = 52;
	private static final short DUOPATH_WAIT = 53;
	private static final short DUOPATH_PAUSE = 54;

	/**
	 * Preference key under which saveRules writes and loadRules reads the joined rule string.
	 */
	private final String ruleStorageKey = "voilloduorules";

	private List<IntRange> rules;
	private ListView rulesList;

	ImageView addButton;
	private ArrayAdapter<String> rulesAdapter;
	private AlertDialog pickerDialog;
	private AlertDialog editDialog;

	private void loadRules() {

		SharedPreferences prefs = getSharedPreferences("com.welrarel.dialer.pref",
				MODE_PRIVATE);

		String rulesPref = prefs.getString(ruleStorageKey, "");

		// Clearing first makes repeated loads (onCreate, then onResume) replace the list instead
		// of doubling it.
		rules.clear();

		// split drops trailing empty strings, and any empty token still left is skipped below.
		String[] rulesSplit = rulesPref.split("\\|");

		for (int i = 0; i < rulesSplit.length; i++) {

			if (!rulesSplit[i].isEmpty()) {

				IntRange range = new IntRange();
				
				if (rulesSplit[i].charAt(0) == ',') {

					range = new IntRange();
					range.setStart(DUOPATH_PAUSE);
					// Each comma counts as two seconds, so ",,," loads as a 6-second pause,
					// matching saveRules' one comma per two seconds.
					range.setEnd(rulesSplit[i].length() * 2);

				} else if (rulesSplit[i].charAt(0) == 'p') {

					range = new IntRange();
					range.setStart(DUOPATH_ENTER_PIN);
					range.setEnd(0);

				} else if (rulesSplit[i].charAt(0) == ';') {

					range = new IntRange();
					range.setStart(DUOPATH_WAIT);
					range.setEnd(0);

				} else if (rulesSplit[i].charAt(0) >= '0'
						&& rulesSplit[i].charAt(0) <= '9'
						&& TextUtils.isDigitsOnly(rulesSplit[i])) {
					// Only a token made wholly of digits becomes a DTMF rule.
					range = new IntRange();
					range.setStart(DUOPATH_DTMF);
					// The digits stay text, so leading zeros and long numbers survive.
					range.setText(rulesSplit[i]);
				}

				if (range != null) {
					rules.add(range);
				}
			}
		}
	}

	private void addRule(IntRange range) {

		rules.add(range);

		String rule = null;

		if (range.getStart() == DUOPATH_PAUSE) {
			rule = Integer.toString(range.getEnd()) + " Sec Pause";

		} else if (range.getStart() == DUOPATH_DTMF) {
			rule = range.getText() + " Dtmf";

		} else if (range.getStart() == DUOPATH_WAIT) {
			rule = "Wait";
		} else if (range.getStart() == DUOPATH_ENTER_PIN) {
			rule = "Pin";
		}

		rulesAdapter.add(rule);
		rulesAdapter.notifyDataSetChanged();

	}

	/**
	 * Pause and DTMF rules need a value, so they open an input dialog and are added only when Okay
	 * is pressed with usable input. Wait and pin rules are added at once with end 0. An input
	 * dialog that is still showing is dismissed first.
	 */
	private void promptRule(final short type, String dialogTitle) {

		if (editDialog != null && editDialog.isShowing())
			editDialog.dismiss();

		if (type == DUOPATH_PAUSE || type == DUOPATH_DTMF) {

			AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);

			View view = getLayoutInflater().inflate(
					R.layout.edit_input_layout, null);
			inputDialog.setView(view);

			final EditText inputBox;
			inputBox = (EditText) view.findViewById(R.id.input_box);

			inputDialog.setTitle(dialogTitle);

			if (type == DUOPATH_PAUSE) {
				inputBox.setHint("Pause interval in seconds.");
			} else if (type == DUOPATH_DTMF) {
				inputBox.setHint("Dtmf number");
			}

			inputDialog.setNeutralButton("Okay",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String input = inputBox.getText().toString();
							IntRange range = new IntRange();
							range.setStart(type);

							// A DTMF number is kept as typed; a pause must fit an int.
							if (!input.isEmpty() && (type == DUOPATH_DTMF || isNumeric(input))) {
								range.setText(input);
								// For a pause, odd values of 2 or more drop by one: 7 becomes 6
								// and saves as ",,,". A value of 1 saves as one comma and reloads
								// as 2. A zero or negative pause writes no commas, so its token is
								// empty and loadRules skips it.
								int pauseTime = type == DUOPATH_PAUSE ? Integer.parseInt(input) : 0;
								if (type == DUOPATH_PAUSE) {
									// Pauses are stored in steps of two seconds
									if (pauseTime >= 2 && (pauseTime % 2 != 0))
										--pauseTime;

								}
								range.setEnd(pauseTime);
								addRule(range);
							}
						}
					});

			editDialog = inputDialog.create();
			editDialog.show();

		} else {
			IntRange range = new IntRange();
			range.setStart(type);
			range.setEnd(0);
			addRule(range);
		}
	}

	/**
	 * Appends each rule's token and a '|': a 4-second pause, a wait and DTMF "12" give ",,|;|12|".
	 * commit writes synchronously before onPause returns.
	 */
	private void saveRules() {

		String rulesPref = "";
		SharedPreferences prefs = getSharedPreferences("com.welrarel.dialer.pref",
				MODE_PRIVATE);
		for (int i = 0; i < rules.size(); i++) {

			IntRange range = rules.get(i);

			if (range.getStart() == DUOPATH_PAUSE) {
				for (int st = 0; st < range.getEnd(); st += 2) {
					rulesPref += ",";
				}

			} else if (range.getStart() == DUOPATH_WAIT) {
				rulesPref += ";";

			} else if (range.getStart() == DUOPATH_DTMF) {
				rulesPref += range.getText();
			} else if (range.getStart() == DUOPATH_ENTER_PIN) {
				rulesPref += "p";
			}

			rulesPref += "|";

		}

		prefs.edit().putString(ruleStorageKey, rulesPref).commit();

	}

	/**
	 * Labels are built in rule order, so a list position matches the index in rules.
	 */
	private ArrayAdapter<String> createRuleAdapter() {

		List<String> ruleList = new ArrayList<String>();

		for (int i = 0; i < rules.size(); i++) {

			IntRange range = rules.get(i);
			if (range.getStart() == DUOPATH_PAUSE) {
				ruleList.add(Integer.toString(range.getEnd()) + " Sec Pause");

			} else if (range.getStart() == DUOPATH_DTMF) {
				ruleList.add(range.getText());

			} else if (range.getStart() == DUOPATH_WAIT) {
				ruleList.add("Wait");

			} else if (range.getStart() == DUOPATH_ENTER_PIN) {
				ruleList.add("Pin");
			}
		}

		return new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, ruleList);

	}

	private void showAddRuleDialog() {
		if (pickerDialog != null && pickerDialog.isShowing())
			pickerDialog.dismiss();

		String[] rulesArr = { "Add Pause", "Add Wait", "Add Number", "Pin" };

		AlertDialog.Builder listPicker = new AlertDialog.Builder(this);

		View view = getLayoutInflater().inflate(
				R.layout.dialog_list_layout, null);
		listPicker.setView(view);
		listPicker.setTitle("Add Rules");

		ListView listView = (ListView) view.findViewById(R.id.listView1);
		ArrayAdapter<String> rulesAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, rulesArr);
		listView.setAdapter(rulesAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// pickerDialog is assigned right after create below, before any item can be
				// clicked.
				pickerDialog.dismiss();

				switch (position) {

				case 0: // Pause
					promptRule(DUOPATH_PAUSE, "PAUSE");
					break;

				case 1: // Wait
					promptRule(DUOPATH_WAIT, "WAIT");
					break;

				case 2: // Dtmf
					promptRule(DUOPATH_DTMF, "NUMBER");
					break;

				case 3: // Pin
					promptRule(DUOPATH_ENTER_PIN, "");
					break;
				}
			}
		});

		pickerDialog = listPicker.create();
		pickerDialog.show();
	}

	/**
	 * True only for text Integer.parseInt accepts: a signed value that fits in 32 bits, with an
	 * optional leading '-' or '+'.
	 */
	public boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == addButton) {
			showAddRuleDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.duopath_rules_list);

		addButton = (ImageView) findViewById(R.id.add);
		addButton.setOnClickListener(this);

		rules = new ArrayList<IntRange>();
		loadRules();
		rulesList = (ListView) findViewById(android.R.id.list);

	}

	@Override
	protected void onPause() {

		super.onPause();

		saveRules();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading picks up what onPause committed, and the adapter is rebuilt because addRule
		// writes to rulesAdapter directly.
		loadRules();
		rulesAdapter = createRuleAdapter();
		rulesList.setAdapter(rulesAdapter);
	}
}
