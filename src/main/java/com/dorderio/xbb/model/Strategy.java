/*
 * Holds one guide entry as a row of ylxs_strategy through the ahibernate annotations. Each field
 * is stored in the column its @Column names, and id is the table key.
 */
package com.dorderio.xbb.model;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

/**
 * 攻略
 */
@Table(name = "ylxs_strategy")
public class Strategy {
	/**
	 * id has no accessor, so code outside this class cannot read or set it directly. A new
	 * Strategy has id 0.
	 */
	@Id
	@Column(name = "id")
	private int id;
	@Column(name = "title")
	private String title;
	@Column(name = "url")
	private String url;
	@Column(name = "content")
	private String content;
	/**
	 * cost and servePrice are stored as text, so an amount must be parsed, with non-numeric text
	 * handled, before any arithmetic.
	 */
	@Column(name = "cost")
	private String cost;
	@Column(name = "servePrice")
	private String servePrice;
	@Column(name = "hospital")
	private String hospital;
	/**
	 * time is stored as text with no format fixed here. Parsing it, for example with
	 * YMBBUtil.parserTime, needs the pattern the text was written in.
	 */
	@Column(name = "time")
	private String time;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public void setServePrice(String servePrice) {
		this.servePrice = servePrice;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
