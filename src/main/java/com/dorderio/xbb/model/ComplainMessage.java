/*
 * Holds one message attached to a complaint or share so it can be shown on the device. Its fields
 * are plain values set through setters, and time is text, so it must be parsed before any
 * arithmetic.
 */
package com.dorderio.xbb.model;

/**
 * 投诉/分享补充的一条消息（本地显示用）
 */
public class ComplainMessage {
	private String orderId;
	// 文字内容
	private String content;
	// 本地语音文件路径
	private String fileDir;
	// 时长，整秒
	private String time;
	// 1 文字, 2 语音
	private int msgType;

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileDir() {
		return fileDir;
	}

	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * A new message has msgType 0, which is neither text nor voice, until setMsgType is called.
	 */
	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
}
