package com.talnero.data;

/**
 * A plain holder for a contact row with cid, contact type, username and head. It has no logic, and
 * every field starts null.
 */
public class ContactRow {
	private String cid;
	private String contactType;
	private String username;
	private String head;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}
}
