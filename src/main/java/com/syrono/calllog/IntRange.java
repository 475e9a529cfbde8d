package com.syrono.calllog;

/**
 * Mutable pair of int bounds; both default to zero until set. A text, such as a rule's DTMF
 * digits, may go with them.
 */
public class IntRange {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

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
