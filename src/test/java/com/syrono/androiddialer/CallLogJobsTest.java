package com.syrono.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ringer.dialerplus.R;
import com.syrono.calllog.CallLogDatabase;
import com.welrarel.config.ConnectionParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import standin.DeviceStandIns;

/**
 * The two call log screens: listing, filters, checking, deleting and picking a number.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogJobsTest {
	private final CallLogDatabase store = new CallLogDatabase(RuntimeEnvironment.getApplication());

	@Before
	public void contacts() {
		DeviceStandIns.install(RuntimeEnvironment.getApplication()).add("Carol", "5550001", null);
	}

	public static ConnectionParams call(String name, String number, int type, String duration) {
		ConnectionParams call = new ConnectionParams();
		call.setName(name);
		call.setNumber(number);
		call.setType(type);
		call.setNumberType("2");
		call.setDuration(duration);
		call.setDate(Long.toString(1700000000000L));
		return call;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	/** Opens the options menu, which names the item by what is checked, and clicks the item. */
	private static void clickMenuItem(Activity log) {
		Menu menu = new RoboMenu(log);
		log.onPrepareOptionsMenu(menu);
		log.onOptionsItemSelected(menu.getItem(0));
	}

	@Test
	public void callLogListsFiltersChecksDeletesAndReturnsANumber() {
		store.insertCallWithRoute(call("Carol", "5550001", ConnectionParams.OUTGOING_CALL, "65000"), 2);
		store.insertCallWithRoute(call("Dave", "5550002", ConnectionParams.INCOMING_CALL, "3723000"), 3);
		store.insertCallWithRoute(call("Unknown", "5550003", ConnectionParams.MISSED_CALL, "0"), 2);
		CallLogActivity2 log = Robolectric.buildActivity(CallLogActivity2.class).setup().get();
		ListView list = log.findViewById(R.id.call_log_list);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Dave", text(row, R.id.name));
		assertEquals("5550002", text(row, R.id.number));
		assertEquals("01 hrs 02 mins 03 secs", text(row, R.id.timer));
		assertTrue(text(row, R.id.type).length() > 0);
		assertTrue(text(row, R.id.duration).length() > 0);
		assertEquals(R.drawable.in_ico, shadowOf(((ImageView) row.findViewById(R.id.callType)).getBackground()).getCreatedFromResId());
		assertEquals("5550003", text(list.getAdapter().getView(0, null, list), R.id.number));

		Spinner filter = log.findViewById(R.id.call_type);
		int[] counts = { 2, 1, 3 };
		for (int i = 0; i < counts.length; i++) {
			filter.setSelection((i + 1) % 3);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(counts[i], list.getAdapter().getCount());
		}

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(View.VISIBLE, log.findViewById(R.id.delete).getVisibility());
		list.getAdapter().getView(0, null, list).findViewById(R.id.check).performClick();
		log.findViewById(R.id.delete).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, store.getCallsOfType(1).size());

		clickMenuItem(log);
		assertTrue(((ConnectionParams) list.getAdapter().getItem(1)).isChecked());
		clickMenuItem(log);
		assertTrue(!((ConnectionParams) list.getAdapter().getItem(1)).isChecked());

		list.performItemClick(null, 1, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());
		assertEquals("5550001", shadowOf(log).getResultIntent().getStringExtra("log-data"));
		assertTrue(log.isFinishing());
	}

	@Test
	public void firstCallLogDeletesByContextMenuSelectsAllAndReturnsANumber() {
		store.insertCall(call("Carol", "5550001", ConnectionParams.OUTGOING_CALL, "1000"));
		store.insertCall(call("Dave", "5550002", ConnectionParams.INCOMING_CALL, "2000"));
		store.insertCall(call("Erin", "5550003", ConnectionParams.INCOMING_CALL, "3000"));
		CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
		ListView list = log.findViewById(R.id.call_log_list);
		DeviceStandIns.await("the calls", () -> list.getAdapter().getCount() == 3);

		log.onContextItemSelected(contextItem(R.id.action_delete, 0));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("5550002", store.getLastCall().getNumber());

		clickMenuItem(log);
		assertTrue(((ConnectionParams) list.getAdapter().getItem(0)).isChecked());

		list.performItemClick(null, 1, 0);
		assertEquals("5550001", shadowOf(log).getResultIntent().getStringExtra("log-data"));

		log.onContextItemSelected(contextItem(R.id.action_delete_all, 0));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, store.getAllCalls().size());
	}
}
