package com.talnero.data;

/**
 * A plain holder for one source listing: title, detail, time, poster's user name, transDetail,
 * head image and rowid. All fields are Strings that start null, so any numbers or times arrive
 * already formatted as text.
 */
public class SourceItem {
	private String title;
	private String detail;
	private String time;
	private String userName;
	private String transDetail;
	private String head;
	private String rowid;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTransDetail() {
		return transDetail;
	}

	public void setTransDetail(String transDetail) {
		this.transDetail = transDetail;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getRowid() {
		return rowid;
	}

	public void setRowid(String rowid) {
		this.rowid = rowid;
	}
}
