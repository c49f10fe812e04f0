/*
 * Holds the data for one list row: a long id, a name, a date and a text string, a msgType, and
 * drawable resource ids for the head and tail images. ChatMsgViewAdapter copies these into a
 * chat_msg_row. Every field starts at Java's default (0 or null) until its setter is called.
 */
package com.zalvetra.smartcaijiao;

/**
 * One row of the screens' lists: head icon, name, text, date and, for pickers, a tail mark.
 */
public class ChatMsgEntity {
	private long id;
	private String name;
	private String date;
	private String text;
	private int msgType;
	private int idHead;
	private int idTail;

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Casts the long id to int, which keeps only its low 32 bits, so larger ids come back changed;
	 * getlongId returns the full value.
	 */
	public int getId() {
		return (int) id;
	}

	public long getlongId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setIdHead(int idHead) {
		this.idHead = idHead;
	}

	public int getIdHead() {
		return idHead;
	}

	// 0 (never set) shows no tail mark.
	public void setIdTail(int idTail) {
		this.idTail = idTail;
	}

	public int getIdTail() {
		return idTail;
	}
}
