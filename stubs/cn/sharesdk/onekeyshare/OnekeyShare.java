// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare): shares through Android's share sheet (ACTION_SEND, text/plain).
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Collects what to share; show(Context) opens the system chooser with the title as subject and the
 * text followed by the url as the shared text. The image url and the site name are kept but not
 * sent (plain text share).
 */
public class OnekeyShare {

	private String title;
	private String text;
	private String imageUrl;
	private String url;
	private String site;
	private boolean ssoDisabled;

	/** No single sign-on through installed apps: the share sheet has no login step anyway. */
	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (title != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		StringBuilder body = new StringBuilder();
		if (text != null) {
			body.append(text);
		}
		if (url != null && url.length() > 0) {
			if (body.length() > 0) {
				body.append(' ');
			}
			body.append(url);
		}
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		Intent chooser = Intent.createChooser(send, "分享");
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
