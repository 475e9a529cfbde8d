/*
 * Shows stored call records in a list that a spinner filters by call type. Tapping a row returns
 * that row's number to the calling activity and closes this screen. A long press starts a
 * selection mode, shown by check boxes and a delete button, and back or delete works on the
 * checked rows. The selectionMode flag and selectAllLabel are shared state: the back, key and menu
 * callbacks read them to decide what to do.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import com.syrono.calllog.CallLogAdapter;
import com.syrono.calllog.CallLogDatabase;
import com.ringer.dialerplus.R;
import com.welrarel.config.ConnectionParams;

public class CallLogActivity2 extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener
{
	private ListView callLogList;
	private CallLogAdapter adapter;
	private ImageButton deleteButton;
	/**
	 * Set by a long press and cleared by back; it decides whether back leaves selection mode and
	 * whether the menu key reaches super.
	 */
	private boolean selectionMode;
	private Spinner callTypeSpinner;
	private CallLogDatabase store;
	/**
	 * The text of the only menu item, which is also the toggle state: onPrepareOptionsMenu works
	 * it out from the rows' check marks and onOptionsItemSelected flips it.
	 */
	private String selectAllLabel = "Select all";

	@Override
	public void onBackPressed()
	{
		// The first back while selecting only hides the check boxes and the delete button; a later
		// back finishes the activity with the exit animation.
		if (adapter != null && selectionMode)
		{
			deleteButton.setVisibility(View.INVISIBLE);
			selectionMode = false;
			adapter.setCheckable(false);
			adapter.notifyDataSetChanged();
		} else
		{
			super.onBackPressed();
			this.overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == deleteButton)
		{
			if (adapter != null)
			{
				ConnectionParams temp;
				// getCount() is read again on each pass, so the bound shrinks as checked rows are
				// removed.
				for (int i = 0; i < adapter.getCount(); i++)
				{
					temp = adapter.getItem(i);
					if (temp.isChecked())
					{
						// Deleting by the item's id before removing it from the adapter keeps the
						// stored log and the visible list in step.
						store.deleteCall(temp.getId());
						adapter.remove(temp);
						// Removing a row shifts the rows after it down by one, so the index steps
						// back to check the new occupant. For example, if rows 0 and 1 are both
						// checked, removing row 0 moves the old row 1 to index 0, and i-- followed
						// by i++ tests index 0 again rather than skipping it.
						i--;
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.call_log_layout2);
		this.overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		callLogList = (ListView) this.findViewById(R.id.call_log_list);
		callLogList.setOnItemClickListener(this);
		adapter = new CallLogAdapter(this, 0, callLogList);
		callLogList.setOnItemLongClickListener(this);
		deleteButton = (ImageButton) this.findViewById(R.id.delete);
		callTypeSpinner = (Spinner) this.findViewById(R.id.call_type);
		ArrayAdapter<CharSequence> spinAdapter = ArrayAdapter.createFromResource(this, R.array.call_type, android.R.layout.simple_spinner_item);
		spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		callTypeSpinner.setAdapter(spinAdapter);
		callTypeSpinner.setOnItemSelectedListener(this);
		store = new CallLogDatabase(this);

		// This label is added as a full-screen content view and set as the list's empty view, so
		// the list shows it only while the adapter holds no rows.
		TextView emptyTextView = new TextView(this);
		emptyTextView.setText("No Call Log Found");
		emptyTextView.setTextSize(18);
		emptyTextView.setGravity(android.view.Gravity.CENTER);
		this.addContentView(emptyTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		callLogList.setEmptyView(emptyTextView);

		callLogList.setAdapter(adapter);
		deleteButton.setOnClickListener(this);
		// The first fill uses type 1, the same code that the spinner's "All" entry loads.
		List<ConnectionParams> list = new CallLogDatabase(this).getCallsOfType(1);
		adapter.addItems(list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(selectAllLabel);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent i = new Intent();
		// The caller reads the number from the "log-data" extra of a RESULT_OK result.
		i.putExtra("log-data", adapter.getItem(position).getNumber());
		this.setResult(RESULT_OK, i);
		this.finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (adapter != null)
		{
			deleteButton.setVisibility(View.VISIBLE);
			adapter.setCheckable(true);
			selectionMode = true;
			adapter.notifyDataSetChanged();
			// Returning true marks the long press as consumed, so no item click is delivered for
			// it.
			return true;
		} else
		{
			return false;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		
		if (callTypeSpinner.getSelectedItem() != null)
		{
			String selectedText = String.valueOf(callTypeSpinner.getSelectedItem());
			
			// Spinner text is matched by prefix: "All" gives type 1, "Voip" type 2 and "Regular"
			// type 3. Any other entry leaves the list as it is. Each branch clears the adapter
			// first so that rows are not appended twice.
			if (selectedText.startsWith("All"))
			{
				adapter.clear();
				List<ConnectionParams> list = new CallLogDatabase(this).getCallsOfType(1);
				adapter.addItems(list);
				adapter.notifyDataSetChanged();
			} else if (selectedText.startsWith("Voip"))
			{
				adapter.clear();
				List<ConnectionParams> list = new CallLogDatabase(this).getCallsOfType(2);
				adapter.addItems(list);
				adapter.notifyDataSetChanged();
			} else if (selectedText.startsWith("Regular"))
			{
				adapter.clear();
				List<ConnectionParams> list = new CallLogDatabase(this).getCallsOfType(3);
				adapter.addItems(list);
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (adapter != null)
		{
			// The current label tells which way to toggle: "Select all" checks every row, and any
			// other label unchecks them all.
			if (selectAllLabel.equals("Select all"))
			{
				adapter.setAllChecked(true);
				selectAllLabel = "Uncheck all";
			} else
			{
				adapter.setAllChecked(false);
				selectAllLabel = "Select all";
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt each time it is prepared. The label becomes "Select all" if any row
		// is unchecked, and "Uncheck all" otherwise, which also covers an empty list, where the
		// loop never runs.
		menu.clear();
		if (adapter != null)
		{
			ConnectionParams temp;
			boolean flag = false;
			for (int i = 0; i < adapter.getCount(); i++)
			{
				temp = adapter.getItem(i);
				if (!temp.isChecked())
				{
					flag = true;
					selectAllLabel = "Select all";
					break;
				}
			}
			if (!flag)
			{
				selectAllLabel = "Uncheck all";
			}
		}
		menu.add(selectAllLabel);
		return super.onPrepareOptionsMenu(menu);
	}

	// The menu key is swallowed unless the list is in selection mode.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (selectionMode)
			{
				return super.onKeyUp(keyCode, event);
			} else
			{
				// Returning true without calling super reports the key as handled and skips the
				// activity's default key-up handling.
				return true;
			}
		} else
		{
			return super.onKeyUp(keyCode, event);
		}
	}
}
