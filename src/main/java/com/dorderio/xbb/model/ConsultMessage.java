/*
 * Maps one consultation message onto a row of consult_message through the ahibernate annotations.
 * @Table names the table, each @Column names the column its field is stored in, and @Id marks the
 * local key.
 */
package com.dorderio.xbb.model;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

/**
 * 咨询中的一条消息，id 为本地库中的行号
 */
@Table(name = "consult_message")
public class ConsultMessage {
	/**
	 * A new message has id 0, the int default, until a value is set. This key is separate from
	 * messageId.
	 */
	@Id
	@Column(name = "id")
	private int id;
	@Column(name = "consultId")
	private String consultId;
	// 服务器端消息id
	@Column(name = "messageId")
	private String messageId;
	// yyyy-MM-dd HH:mm:ss
	@Column(name = "time")
	private String time;
	// "0" 为自己发的消息
	@Column(name = "acc")
	private String acc;
	@Column(name = "text")
	private String text;
	@Column(name = "voiceUrl")
	private String voiceUrl;
	// 秒
	@Column(name = "voiceLength")
	private String voiceLength;
	@Column(name = "photoUrl")
	private String photoUrl;
	// "1" 已读, "0" 未读
	@Column(name = "hasRead")
	private String hasRead;

	/**
	 * Only id is an int. Every other column here, including voiceLength and hasRead, is stored and
	 * returned as text.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getConsultId() {
		return consultId;
	}

	public void setConsultId(String consultId) {
		this.consultId = consultId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAcc() {
		return acc;
	}

	public void setAcc(String acc) {
		this.acc = acc;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

	public String getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(String voiceLength) {
		this.voiceLength = voiceLength;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	/**
	 * hasRead is a String, so test it with "1".equals(hasRead), not ==. A null value then counts
	 * as not read.
	 */
	public String getHasRead() {
		return hasRead;
	}

	public void setHasRead(String hasRead) {
		this.hasRead = hasRead;
	}
}
