/*
 * Holds one home-page banner entry as a row of ylxs_imageurl through the ahibernate annotations,
 * with text columns for the image, the target, the title and the alias.
 */
package com.dorderio.xbb.model;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

/**
 * 首页轮播图
 */
@Table(name = "ylxs_imageurl")
public class ImageUrl {
	/**
	 * id is the table key and has no accessor, so code outside this class cannot read or set it
	 * directly.
	 */
	@Id
	@Column(name = "id")
	private int id;
	// 图片地址
	@Column(name = "img")
	private String img;
	// 点击打开的地址
	@Column(name = "url")
	private String url;
	@Column(name = "titleName")
	private String titleName;
	// "share" / "recommend" 有特殊处理
	@Column(name = "alias")
	private String alias;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	/**
	 * alias is text, so compare it with "share".equals(alias); a null alias matches neither
	 * special value.
	 */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
