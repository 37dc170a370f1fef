/*
 * Static helpers: a connectivity check, a fixed symptom list, hiding the soft keyboard, reading
 * the channel code and other manifest meta-data, and parsing yyyy-MM-dd dates. It also holds four
 * JSON builders for the sections of a Case. All four builders share one shape: "text", "voice",
 * "voice_length" and an "imgs" array of {"img": url}. Any null field becomes an empty string, and
 * a null Case gives "{}".
 */
package com.dorderio.xbb.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.model.Symptom;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XBBUtil {

    /**
     * Returns true as soon as any network reports CONNECTED, and false when there is no
     * connectivity service or no connected network.
     */
    public static boolean isConnectingToInternet(Context _context) {
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }

    /**
     * Builds a new list on each call with codes "1", "2" and "3" and fixed names, so callers may
     * change it freely.
     */
    public static List<Symptom> getSymptoms() {
        List<Symptom> list = new ArrayList<>();
        Symptom symptoms = new Symptom();
        symptoms.setCode("1");
        symptoms.setName("肺癌");
        list.add(symptoms);
        Symptom symptoms2 = new Symptom();
        symptoms2.setCode("2");
        symptoms2.setName("乳腺癌");
        list.add(symptoms2);
        Symptom symptoms3 = new Symptom();
        symptoms3.setCode("3");
        symptoms3.setName("子宫肌瘤");
        list.add(symptoms3);
        return list;
    }

    /**
     * Call only while the activity has a focused view, since the window token is read from
     * getCurrentFocus().
     */
    public static void closeKeyBoard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Reads the manifest meta-data entry "CHANNEL" and uses "ymkd" when it is missing or cannot be
     * read.
     */
    public static String getChannelCode(Context context) {
        String code = getMetaData(context, "CHANNEL");
        if (code == null) {
            code = "ymkd";
        }
        return code;
    }

    /**
     * Builds the description section from the getDisDes fields. For example, text "a", no voice,
     * null length and images [u1, null] give text "a", voice "", voice_length "" and imgs
     * [{"img":"u1"},{"img":""}].
     */
    public static String descToJson(Case mCase) throws JSONException {
        JSONObject jsonRoot = new JSONObject();
        if (mCase == null) {
            return jsonRoot.toString();
        }
        if (mCase.getDisDes() != null) {
            jsonRoot.put("text", mCase.getDisDes());
        } else {
            jsonRoot.put("text", "");
        }
        if (mCase.getDisDesVoiceUrl() != null) {
            jsonRoot.put("voice", mCase.getDisDesVoiceUrl());
        } else {
            jsonRoot.put("voice", "");
        }
        // The length is stored with the type its getter returns, so "voice_length" may hold a
        // number or, when it is missing, an empty string.
        if (mCase.getDisDesVoiceLength() != null) {
            jsonRoot.put("voice_length", mCase.getDisDesVoiceLength());
        } else {
            jsonRoot.put("voice_length", "");
        }
        JSONArray array = new JSONArray();
        // A null image list still writes an empty "imgs" array, so readers always find the key.
        if (mCase.getBqImgUrls() != null) {
            for (String imgUrl : mCase.getBqImgUrls()) {
                JSONObject jsonObject = new JSONObject();
                if (imgUrl != null) {
                    jsonObject.put("img", imgUrl);
                } else {
                    jsonObject.put("img", "");
                }
                array.put(jsonObject);
            }
        }
        jsonRoot.put("imgs", array);
        return jsonRoot.toString();
    }

    /**
     * Same output shape as descToJson, filled from the getRe* fields of the Case.
     */
    public static String reToJson(Case mCase) throws JSONException {
        JSONObject jsonRoot = new JSONObject();
        if (mCase == null) {
            return jsonRoot.toString();
        }
        if (mCase.getReDes() != null) {
            jsonRoot.put("text", mCase.getReDes());
        } else {
            jsonRoot.put("text", "");
        }
        if (mCase.getReVoiceUrl() != null) {
            jsonRoot.put("voice", mCase.getReVoiceUrl());
        } else {
            jsonRoot.put("voice", "");
        }
        if (mCase.getReVoiceLength() != null) {
            jsonRoot.put("voice_length", mCase.getReVoiceLength());
        } else {
            jsonRoot.put("voice_length", "");
        }
        JSONArray array = new JSONArray();
        if (mCase.getReImgUrls() != null) {
            for (String imgUrl : mCase.getReImgUrls()) {
                JSONObject jsonObject = new JSONObject();
                if (imgUrl != null) {
                    jsonObject.put("img", imgUrl);
                } else {
                    jsonObject.put("img", "");
                }
                array.put(jsonObject);
            }
        }
        jsonRoot.put("imgs", array);
        return jsonRoot.toString();
    }

    /**
     * Same output shape as descToJson, filled from the getCheck* fields of the Case.
     */
    public static String checkToJson(Case mCase) throws JSONException {
        JSONObject jsonRoot = new JSONObject();
        if (mCase == null) {
            return jsonRoot.toString();
        }
        if (mCase.getCheckDes() != null) {
            jsonRoot.put("text", mCase.getCheckDes());
        } else {
            jsonRoot.put("text", "");
        }
        if (mCase.getCheckVoiceUrl() != null) {
            jsonRoot.put("voice", mCase.getCheckVoiceUrl());
        } else {
            jsonRoot.put("voice", "");
        }
        if (mCase.getCheckVoiceLength() != null) {
            jsonRoot.put("voice_length", mCase.getCheckVoiceLength());
        } else {
            jsonRoot.put("voice_length", "");
        }
        JSONArray array = new JSONArray();
        if (mCase.getCheckImgUrls() != null) {
            for (String imgUrl : mCase.getCheckImgUrls()) {
                JSONObject jsonObject = new JSONObject();
                if (imgUrl != null) {
                    jsonObject.put("img", imgUrl);
                } else {
                    jsonObject.put("img", "");
                }
                array.put(jsonObject);
            }
        }
        jsonRoot.put("imgs", array);
        return jsonRoot.toString();
    }

    /**
     * Same output shape as descToJson, filled from the getMe* fields of the Case.
     */
    public static String meToJson(Case mCase) throws JSONException {
        JSONObject jsonRoot = new JSONObject();
        if (mCase == null) {
            return jsonRoot.toString();
        }
        if (mCase.getMeDes() != null) {
            jsonRoot.put("text", mCase.getMeDes());
        } else {
            jsonRoot.put("text", "");
        }
        if (mCase.getMeVoiceUrl() != null) {
            jsonRoot.put("voice", mCase.getMeVoiceUrl());
        } else {
            jsonRoot.put("voice", "");
        }
        if (mCase.getMeVoiceLength() != null) {
            jsonRoot.put("voice_length", mCase.getMeVoiceLength());
        } else {
            jsonRoot.put("voice_length", "");
        }
        JSONArray array = new JSONArray();
        if (mCase.getMeImgUrls() != null) {
            for (String imgUrl : mCase.getMeImgUrls()) {
                JSONObject jsonObject = new JSONObject();
                if (imgUrl != null) {
                    jsonObject.put("img", imgUrl);
                } else {
                    jsonObject.put("img", "");
                }
                array.put(jsonObject);
            }
        }
        jsonRoot.put("imgs", array);
        return jsonRoot.toString();
    }

    /**
     * Parses a yyyy-MM-dd string into a Calendar set to midnight of that day in the default time
     * zone. It logs the error and returns null when the text does not parse.
     */
    public static Calendar parserTime(String stringDate) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = null;
        try {
            date = df.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            return null;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        }
    }

    /**
     * Returns the meta-data value as a string, so numeric entries come back as their text form. A
     * missing key gives null, and so does any exception, including an app with no meta-data block,
     * where ai.metaData is null.
     */
    public static String getMetaData(Context context, String metaKey) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Log.i("xbb_tag", "ai : " + ai);
            Object value = ai.metaData.get(metaKey);
            if (value != null) {
                return value.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
