/*
 * A user message read by Gson from its @Expose fields. Its read state is kept as bits in readFlag.
 * Its group is looked up from groupID on first use and then cached. The checked state, the
 * extended state and the cached group are local UI state and are not part of the JSON.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A message for the user, with its group, type and read state.
 *
 */
public class Message implements Serializable {

	/**
	 * readFlag starts at UNREAD_FLAG (2); isRead tests only the READ_FLAG bit, so a value of 3
	 * counts as read.
	 */
	public static final int UNREAD_FLAG = 2;
	public static final int READ_FLAG = 1;

	public static final int READ_FLAGS_MASK = 3;

	@Expose	@SerializedName("id")		private long	id;
	@Expose	@SerializedName("date")		private long	date = 0;
	@Expose	@SerializedName("title")	private String	title = "";
	@Expose	@SerializedName("message")	private String	message = "";
	@Expose	@SerializedName("group")	private int		groupID = 0;
	@Expose	@SerializedName("type")		private int		type = -1;

	private boolean isChecked = false;
	private MessageGroup group = null;
	boolean isExtended = true;

	@Expose @SerializedName("readFlag")	private int readFlag = UNREAD_FLAG;

	//region Getters/Setters

	public Date getDateTime() {
		return new Date(this.date);
	}

	public MessageGroup getGroup() {
		// Looked up once and cached; an unknown id gives UNDEF.
		if (this.group == null) this.group = MessageGroup.fromServerId(this.groupID);
		return this.group;
	}

	public long getId() {
		return id;
	}

	public String getMessage() {
		// A null message from the JSON is returned as an empty string.
		return message == null ? "" : message;
	}

	public int getReadFlag() {
		return readFlag;
	}

	public long getDate() {
		return date;
	}
	public String getTitle() {
		return this.title;
	}

	public MessageType getMessageType() {
		return MessageType.fromServerId(this.type);
	}

	public boolean isChecked() {
		return this.isChecked;
	}

	public boolean isExtended() {
		return this.isExtended;
	}

	public boolean isRead(){
		return (readFlag & READ_FLAG) == READ_FLAG;
	}

	public void setChecked(boolean checked) {
		this.isChecked = checked;
	}

	void setReadFlag(Integer readFlag) {
		// A null argument leaves the current flag unchanged.
		if( readFlag != null ) {
			this.readFlag = readFlag;
		}
	}

	//endregion
}
