/*
 * Holds one chat message for the chat list: time text, sender name, body, and either a drawable
 * resource id or a server file name for the head image.
 */
package com.talnero.data;

public class ChatMsgEntity {
	private String date;
	private boolean isComMsg;
	private String name;
	private String text;
	private int headImg;
	private String headImageFile;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getHeadImg() {
		return headImg;
	}

	public void setHeadImg(int headImg) {
		this.headImg = headImg;
	}

	public String getHeadImageFile() {
		return headImageFile;
	}

	public void setHeadImageFile(String headImageFile) {
		this.headImageFile = headImageFile;
	}

	/**
	 * Returns isComMsg, which ChatMsgViewAdapter uses to pick the left or right layout and view
	 * type 0 or 1.
	 */
	public boolean getMsgType() {
		return isComMsg;
	}

	/**
	 * isComMsg为true表示收到的消息, false为本人发出
	 */
	public void setMsgType(boolean isComMsg) {
		this.isComMsg = isComMsg;
	}
}
