package com.welrarel.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrarel.audio2.JitterBuffer;
import com.welrarel.config.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The media rules: which RTP sequence numbers are played, what the decoder is given, and how
 * the jitter buffer collects audio for the player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
	@Test
	public void sequenceTrackerWaitsForTwoInARowThenDropsRepeatsAndFollowsWrapAndResync() {
		SequenceTracker tracker = new SequenceTracker();
		assertFalse(tracker.accept(100));
		assertFalse(tracker.accept(200));
		assertTrue(tracker.accept(201));
		assertTrue(tracker.accept(202));
		assertFalse(tracker.accept(202));
		assertTrue(tracker.accept(205));

		tracker = new SequenceTracker();
		tracker.accept(65534);
		assertTrue(tracker.accept(65535));
		assertTrue(tracker.accept(1));

		tracker = new SequenceTracker();
		tracker.accept(10);
		assertTrue(tracker.accept(11));
		// a jump of thousands is taken only when the number after it follows
		assertFalse(tracker.accept(20000));
		assertTrue(tracker.accept(20001));
		assertTrue(tracker.accept(20002));
	}

	@Test
	public void decodingTakesOnlyTheValidBytesAndTheOneByteEmptyFrame() {
		AudioCodec.setCodecType(0);
		assertEquals(0, new AudioCodec().decode(new byte[1], 1, 0).length);

		AppSettings.getInstance(RuntimeEnvironment.getApplication());
		List<byte[]> forwarded = new ArrayList<byte[]>();
		DirectAudioEngine engine = new DirectAudioEngine(RuntimeEnvironment.getApplication(), forwarded::add);
		byte[] frame = { 1, 2, 3, 4, 5, 6, 7, 8 };
		engine.playFrame(frame, 4, 1, 0);
		engine.stop();
		assertEquals(4, forwarded.get(0).length);
		JitterBuffer buffer = ReflectionHelpers.getField(engine, "jitterBuffer");
		assertEquals(8, buffer.drain().length);
	}

	@Test
	public void jitterBufferAmplifiesCollectsDropsWhatDoesNotFitAndDrains() {
		JitterBuffer buffer = new JitterBuffer(null);
		buffer.append(new byte[] { 16, 39 }, 1);
		buffer.append(new byte[] { 48, 117 }, 2);
		assertArrayEquals(new byte[] { (byte) 164, 56, (byte) 0xFF, 0x7F }, buffer.drain());
		assertEquals(0, buffer.drain().length);

		buffer.append(new byte[1000], 3);
		buffer.append(new byte[300], 4);
		buffer.append(new byte[280], 5);
		assertEquals(1280, buffer.drain().length);
	}
}
