/*
 * Holds the content of an invite share as four plain strings (text, image, link and invite code),
 * each returned exactly as it was set, null included.
 */
package com.dorderio.xbb.model;

/**
 * 邀请分享内容
 */
public class Share {
	private String content;
	private String image;
	private String url;
	private String inviteCode;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}
}
