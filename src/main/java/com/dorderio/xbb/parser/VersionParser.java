/*
 * Reads update information from the "data" object of a response into a Version, copying only the
 * keys that are present.
 */
package com.dorderio.xbb.parser;

import com.dorderio.xbb.model.Version;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本的解析
 * 
 */
public class VersionParser {
	/**
	 * Returns null when the root has no "data" key, so callers must null-check; otherwise the
	 * result holds only the fields found.
	 */
	public static Version parser(JSONObject jsonRoot) throws JSONException {
		Version v = null;
		if (jsonRoot.has("data")) {
			v = new Version();
			JSONObject jsonObject = jsonRoot.getJSONObject("data");
			if (jsonObject.has("status")) {
				// Read as an int; a value that can't be read as a number throws JSONException to
				// the caller.
				v.setStatus(jsonObject.getInt("status"));
			}
			if (jsonObject.has("new_features")) {
				v.setNewFeatures(jsonObject.getString("new_features"));
			}
			if (jsonObject.has("download_url")) {
				v.setDownloadUrl(jsonObject.getString("download_url"));
			}
			if (jsonObject.has("latest_version")) {
				// The latest_version key is stored through setLastVersion.
				v.setLastVersion(jsonObject.getString("latest_version"));
			}
			if (jsonObject.has("least_version")) {
				v.setLeastVersion(jsonObject.getString("least_version"));
			}
		}
		return v;
	}
}
