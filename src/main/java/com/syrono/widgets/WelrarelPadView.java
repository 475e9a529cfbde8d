package com.syrono.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The incoming-call pad: a handle in the middle is dragged to the answer target on the right
 * (target 0) or to the decline target on the left (target 2).
 */
public class WelrarelPadView extends View {
	public interface OnTriggerListener {
		void onGrabbed(View v, int handle);

		void onReleased(View v, int handle);

		void onTrigger(View v, int target);

		void onGrabbedStateChange(View v, int handle);

		void onFinishFinalAnimation();
	}

	public static final int TARGET_ANSWER = 0;
	public static final int TARGET_DECLINE = 2;
	private static final int NO_TARGET = -1;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTriggerListener listener;
	private int pointsMultiplier = 1;
	private int pingCount;
	private float handleOffset;
	private boolean grabbed;

	public WelrarelPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		this.listener = listener;
	}

	public void setPointsMultiplier(int multiplier) {
		pointsMultiplier = multiplier;
	}

	/**
	 * Pulses the ring around the handle once, to draw the eye while the phone rings.
	 */
	public void ping() {
		pingCount++;
		invalidate();
	}

	public void reset(boolean animate) {
		grabbed = false;
		handleOffset = 0;
		invalidate();
		if (listener != null) {
			listener.onFinishFinalAnimation();
		}
	}

	private int targetAt(float offset) {
		if (offset > getWidth() / 4f) {
			return TARGET_ANSWER;
		}
		if (offset < -getWidth() / 4f) {
			return TARGET_DECLINE;
		}
		return NO_TARGET;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float offset = event.getX() - getWidth() / 2f;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			grabbed = Math.abs(offset) < getHeight() / 2f;
			if (grabbed && listener != null) {
				listener.onGrabbed(this, 0);
				listener.onGrabbedStateChange(this, 1);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (grabbed) {
				handleOffset = offset;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (grabbed && listener != null) {
				listener.onReleased(this, 0);
				listener.onGrabbedStateChange(this, 0);
				int target = targetAt(offset);
				if (target != NO_TARGET) {
					listener.onTrigger(this, target);
				}
			}
			grabbed = false;
			handleOffset = 0;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 4f;
		float centerY = getHeight() / 2f;
		paint.setColor(Color.rgb(46, 160, 67));
		canvas.drawCircle(getWidth() - radius * 1.5f, centerY, radius, paint);
		paint.setColor(Color.rgb(200, 40, 40));
		canvas.drawCircle(radius * 1.5f, centerY, radius, paint);
		paint.setColor(Color.LTGRAY);
		float ring = radius * (1 + (pingCount % 2) * pointsMultiplier / 40f);
		canvas.drawCircle(getWidth() / 2f + handleOffset, centerY, ring, paint);
	}
}
