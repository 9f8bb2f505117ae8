package com.talnero.data;

/**
 * One route under my lines: the start and destination place names plus the number of sources on
 * that line, as filled by MySourceModule.loadLines.
 */
public class LineItem {
	private String start;
	private String dest;
	private int count;

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
