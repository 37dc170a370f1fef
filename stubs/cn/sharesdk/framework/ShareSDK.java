// Stand-in for ShareSDK's ShareSDK (cn.sharesdk.framework): the sharing SDK is not rebuilt; sharing goes through Android's share sheet (see OnekeyShare), which needs no setup.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private ShareSDK() {
	}

	/** Nothing to prepare: Android's share sheet needs no app keys or platform setup. */
	public static void initSDK(Context context) {
	}
}
