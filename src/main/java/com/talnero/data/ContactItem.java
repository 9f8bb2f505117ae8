package com.talnero.data;

import java.io.Serializable;

/**
 * A Serializable holder for one contact list entry: id, type, name, head file, pubtime, group, a
 * photo resource id, the last message and an unread count. Being Serializable, it can be carried
 * in an Intent extra.
 */
public class ContactItem implements Serializable {
	/**
	 * A fixed version id keeps stored or passed instances readable while the field set stays the
	 * same.
	 */
	private static final long serialVersionUID = 1L;
	private String contactId;
	private String contactType;
	private String contactName;
	private String headFile;
	private String pubtime;
	private String group;
	private int photo;
	private String lastMsg;
	private int msgCount;

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getHeadFile() {
		return headFile;
	}

	public void setHeadFile(String headFile) {
		this.headFile = headFile;
	}

	public String getPubtime() {
		return pubtime;
	}

	public void setPubtime(String pubtime) {
		this.pubtime = pubtime;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public int getPhoto() {
		return photo;
	}

	public void setPhoto(int photo) {
		this.photo = photo;
	}

	public String getLastMsg() {
		return lastMsg;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}

	/**
	 * 列表中显示的名称
	 */
	public String getLabel() {
		// Always the contact name, so a null name gives a null label.
		return contactName;
	}

	/**
	 * 在线状态, 0不显示状态图标
	 */
	public int getStatus() {
		// Always 0, so no entry ever shows a status icon.
		return 0;
	}
}
