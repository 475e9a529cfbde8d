package com.syrono.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrono.androiddialer.CallLogJobsTest;
import com.welrarel.config.ConnectionParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The call log's rules: a call without duration that repeats the last one is not saved again,
 * the route filters, and the trigger that keeps the newest twenty rows, also after an upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogRulesTest {
	private final CallLogDatabase store = new CallLogDatabase(RuntimeEnvironment.getApplication());

	private static ConnectionParams call(String number, String duration) {
		return CallLogJobsTest.call("Carol", number, ConnectionParams.OUTGOING_CALL, duration);
	}

	@Test
	public void aRepeatWithoutDurationIsNotSavedAgain() {
		assertTrue(store.insertCall(call("5550001", "0")) > 0);
		assertEquals(-1, store.insertCall(call("5550001", "0")));
		assertTrue(store.insertCall(call("5550001", "5000")) > 0);
		assertTrue(store.insertCall(call("5550002", "")) > 0);

		assertTrue(store.insertCallWithRoute(call("5550009", ""), 3) > 0);
		assertEquals(-1, store.insertCallWithRoute(call("5550009", "0"), 3));
		assertTrue(store.insertCallWithRoute(call("5550009", "0"), 2) > 0);
		assertTrue(store.insertCallWithRoute(call("5550009", "7000"), 3) > 0);
	}

	@Test
	public void routesFilterAndOnlyTheNewestTwentyStay() {
		for (int i = 1; i <= 25; i++) {
			store.insertCallWithRoute(call("555" + i, "1000"), i % 2 == 0 ? 2 : 3);
		}
		List<ConnectionParams> all = store.getCallsOfType(1);
		assertEquals(20, all.size());
		assertEquals("55525", all.get(0).getNumber());
		assertEquals("5556", all.get(19).getNumber());
		assertEquals(10, store.getCallsOfType(2).size());
		assertEquals("55524", store.getCallsOfType(2).get(0).getNumber());
		assertEquals(10, store.getCallsOfType(3).size());
		assertEquals(0, store.getCallsOfType(4).size());
		assertEquals(all.size(), store.getAllCalls().size());

		// a raised database version reruns creation over the existing tables and trigger
		store.onUpgrade(store.getWritableDatabase(), 1, 2);
		store.insertCallWithRoute(call("55526", "1000"), 2);
		assertEquals(20, store.getCallsOfType(1).size());
	}
}
