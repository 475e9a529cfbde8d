package com.syrono.calllog;

/**
 * Mutable pair of int bounds; both default to zero until set.
 */
public class IntRange {

	private int end;

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	private int start;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}
}
