/*
 * Holds one order. It is Serializable, so the whole order can be written into a Bundle or Intent
 * extra. Most fields are text, including status and price, and hasEva is the only boolean.
 */
package com.dorderio.xbb.model;

import java.io.Serializable;

/**
 * 订单
 */
public class Order implements Serializable {
	/**
	 * A fixed serialVersionUID stops deserialization from failing after a recompile that leaves
	 * the fields unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String orderId;
	private String title;
	// html
	private String content;
	// 0:服务进行中 1:未支付 2:已完成 3:已取消
	private String status;
	// yyyy-MM-dd HH:mm:ss
	private String time;
	private String url;
	/**
	 * price is a String, so any sum or comparison must parse it first and handle text that is not
	 * a number.
	 */
	private String price;
	private String agentImageUrl;
	private String agentName;
	private String agentNumber;
	private String grade;
	/**
	 * cancelReason is an independent field and is not cleared when status changes.
	 */
	private String cancelReason;
	// 是否已评价
	private boolean hasEva;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Status codes are strings, so test them with "3".equals(status) and the like. A null status
	 * matches none of the four codes.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getAgentImageUrl() {
		return agentImageUrl;
	}

	public void setAgentImageUrl(String agentImageUrl) {
		this.agentImageUrl = agentImageUrl;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getAgentNumber() {
		return agentNumber;
	}

	public void setAgentNumber(String agentNumber) {
		this.agentNumber = agentNumber;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getCancelReason() {
		return cancelReason;
	}

	public void setCancelReason(String cancelReason) {
		this.cancelReason = cancelReason;
	}

	/**
	 * The getter is named with the is- prefix used for booleans. A new Order reads false until
	 * setHasEva(true).
	 */
	public boolean isHasEva() {
		return hasEva;
	}

	public void setHasEva(boolean hasEva) {
		this.hasEva = hasEva;
	}
}
