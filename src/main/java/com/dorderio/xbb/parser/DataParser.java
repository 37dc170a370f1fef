/*
 * Converts server JSON responses into the app's model objects, one static method per kind of
 * response. Each method takes an already parsed JSONObject, walks a fixed key path and copies
 * string values into setters, keeping no state between calls, so the methods can be called in any
 * order on the same or different roots. Some responses nest their entries as "section.list"
 * (topic, disease, share, flag_diseases, hospital), others under "data" as an array, an object or
 * an object holding "lists". Absent keys are mostly skipped rather than failing, while a present
 * key with an unexpected shape throws JSONException to the caller.
 */
package com.dorderio.xbb.parser;

import com.dorderio.xbb.model.Case;
import com.dorderio.xbb.model.Consult;
import com.dorderio.xbb.model.ConsultMessage;
import com.dorderio.xbb.model.DataStatus;
import com.dorderio.xbb.model.Depart;
import com.dorderio.xbb.model.Disease;
import com.dorderio.xbb.model.FirstLevel;
import com.dorderio.xbb.model.Hospital;
import com.dorderio.xbb.model.ImageUrl;
import com.dorderio.xbb.model.Order;
import com.dorderio.xbb.model.Reason;
import com.dorderio.xbb.model.SecondLevel;
import com.dorderio.xbb.model.Share;
import com.dorderio.xbb.model.Strategy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods are static and the class has no fields; a key that exists but holds the wrong kind
 * of value (an object where an array is read, for instance) throws out of the whole call instead
 * of skipping the one entry.
 */
public class DataParser {

	// 解析基础数据
	public static DataStatus getDataStatus(JSONObject root)
			throws JSONException {
		// Each of the three status fields is set only when its key is present, so a root without
		// "message" leaves that setter uncalled; the result is never null.
		DataStatus data = new DataStatus();
		if (root.has("success")) {
			data.setSuccess(root.getString("success"));
		}
		if (root.has("error_code")) {
			data.setErrorCode(root.getString("error_code"));
		}
		if (root.has("message")) {
			data.setMessage(root.getString("message"));
		}
		return data;
	}

	// 解析图片链接
	public static List<ImageUrl> getImgs(JSONObject json) throws JSONException {
		// Returns an empty list when "topic" or "topic.list" is absent; otherwise one ImageUrl per
		// array entry, even when that entry carries none of the four keys.
		List<ImageUrl> urls = new ArrayList<ImageUrl>();
		if (json.has("topic")) {
			JSONObject data = json.getJSONObject("topic");
			if (data.has("list")) {
				JSONArray array = data.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.getJSONObject(i);
					ImageUrl iu = new ImageUrl();
					if (jo.has("img")) {
						iu.setImg(jo.getString("img"));
					}
					if (jo.has("url")) {
						iu.setUrl(jo.getString("url"));
					}
					if (jo.has("name")) {
						// The entry's "name" is stored as the title name, and "alias" is kept
						// separately.
						iu.setTitleName(jo.getString("name"));
					}
					if (jo.has("alias")) {
						iu.setAlias(jo.getString("alias"));
					}
					urls.add(iu);
				}
			}
		}
		return urls;
	}

	// 解析症状列表
	public static List<FirstLevel> getSymptoms(JSONObject json)
			throws JSONException {
		// Builds a two-level tree: for example
		// {"disease":{"list":[{"id":"1","name":"A","data":[{"id":"11"},{"id":"12"}]}]}} yields one
		// FirstLevel with id "1" holding two SecondLevels with ids "11" and "12".
		List<FirstLevel> firstLevels = new ArrayList<FirstLevel>();
		if (json.has("disease")) {
			JSONObject data = json.getJSONObject("disease");
			if (data.has("list")) {
				JSONArray array = data.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.getJSONObject(i);
					FirstLevel fe = new FirstLevel();
					if (jo.has("id")) {
						fe.setLevelId(jo.getString("id"));
					}
					if (jo.has("name")) {
						fe.setLevelName(jo.getString("name"));
					}
					// When an entry has no "data" array, setSecondLevels is never called for it,
					// so callers cannot rely on a list being set.
					if (jo.has("data")) {
						List<SecondLevel> secondLevels = new ArrayList<SecondLevel>();
						JSONArray dataArr = jo.getJSONArray("data");
						for (int j = 0; j < dataArr.length(); j++) {
							SecondLevel se = new SecondLevel();
							JSONObject d = dataArr.getJSONObject(j);
							if (d.has("id")) {
								se.setLevelId(d.getString("id"));
							}
							if (d.has("name")) {
								se.setLevelName(d.getString("name"));
							}
							secondLevels.add(se);
						}
						fe.setSecondLevels(secondLevels);
					}
					firstLevels.add(fe);
				}
			}
		}
		return firstLevels;
	}

	// 解析攻略列表
	public static List<Strategy> getStrategies(JSONObject json)
			throws JSONException {
		// Same field mapping as parserStra, but read from "share.list" instead of "data.lists";
		// returns an empty list when either key is missing.
		List<Strategy> strategies = new ArrayList<Strategy>();
		if (json.has("share")) {
			JSONObject data = json.getJSONObject("share");
			if (data.has("list")) {
				JSONArray array = data.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.getJSONObject(i);
					Strategy strategy = new Strategy();
					if (jo.has("title")) {
						strategy.setTitle(jo.getString("title"));
					}
					// The server's "fee" becomes the cost, "description" the content and, further
					// down, "start_fee" the serve price.
					if (jo.has("fee")) {
						strategy.setCost(jo.getString("fee"));
					}
					if (jo.has("hospital_name")) {
						strategy.setHospital(jo.getString("hospital_name"));
					}
					if (jo.has("time")) {
						strategy.setTime(jo.getString("time"));
					}
					if (jo.has("description")) {
						strategy.setContent(jo.getString("description"));
					}
					if (jo.has("url")) {
						strategy.setUrl(jo.getString("url"));
					}
					if(jo.has("start_fee")){
						strategy.setServePrice(jo.getString("start_fee"));
					}
					strategies.add(strategy);
				}
			}
		}
		return strategies;
	}

	// 解析 flag_diseases 列表
	public static List<Depart> getDeparts(JSONObject json) throws JSONException {
		// Reads "flag_diseases.list" into Depart objects, storing each "id" as the disease id;
		// unlike parseDeparts it also copies "logo".
		List<Depart> departs = new ArrayList<Depart>();
		if (json.has("flag_diseases")) {
			JSONObject data = json.getJSONObject("flag_diseases");
			if (data.has("list")) {
				JSONArray array = data.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.getJSONObject(i);
					Depart disease = new Depart();
					if (jo.has("id")) {
						disease.setDiseaseId(jo.getString("id"));
					}
					if (jo.has("name")) {
						disease.setName(jo.getString("name"));
					}
					if (jo.has("logo")) {
						disease.setLogo(jo.getString("logo"));
					}
					departs.add(disease);
				}
			}
		}
		return departs;
	}

	// 解析医院列表
	public static List<Hospital> parserHoss(JSONObject json)
			throws JSONException {
		// Unlike most parsers here, every Hospital field is always set, with "" standing in for a
		// missing key; the mapping matches parseHospitals, but this one reads "hospital.list" and
		// returns an empty list rather than null when keys are absent.
		List<Hospital> list = new ArrayList<Hospital>();
		if (json.has("hospital")) {
			JSONObject data = json.getJSONObject("hospital");
			if (data.has("list")) {
				JSONArray array = data.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					Hospital hos = new Hospital();
					JSONObject jo = array.getJSONObject(i);
					hos.setHospitalId(jo.has("id") ? jo.getString("id") : "");
					hos.setName(jo.has("name") ? jo.getString("name") : "");
					hos.setPhoto(jo.has("photo") ? jo.getString("photo") : "");
					hos.setLogo(jo.has("logo") ? jo.getString("logo") : "");
					hos.setEnName(jo.has("english_name") ? jo
							.getString("english_name") : "");
					hos.setGrade(jo.has("grade") ? jo.getString("grade") : "");
					list.add(hos);
				}
			}
		}
		return list;
	}

	// 解析订单数据
	public static List<Order> getOrders(JSONObject json) throws JSONException {
		// Here "data" is read directly as an array of orders; without it the list is empty.
		List<Order> orders = new ArrayList<Order>();
		if (json.has("data")) {
			JSONArray array = json.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				Order order = new Order();
				if (jo.has("order_id")) {
					order.setOrderId(jo.getString("order_id"));
				}
				if (jo.has("title")) {
					order.setTitle(jo.getString("title"));
				}
				if (jo.has("total_fee")) {
					order.setPrice(jo.getString("total_fee"));
				}
				if (jo.has("status")) {
					order.setStatus(jo.getString("status"));
				}
				if (jo.has("create_time")) {
					order.setTime(jo.getString("create_time"));
				}
				if (jo.has("content")) {
					order.setContent(jo.getString("content"));
				}
				if (jo.has("url")) {
					order.setUrl(jo.getString("url"));
				}
				if (jo.has("cancel_reason")) {
					order.setCancelReason(jo.getString("cancel_reason"));
				}
				// The evaluated flag becomes true only when "is_review" reads exactly "1"; "0",
				// "2" or "true" all give false, and a missing key leaves the setter uncalled.
				if (jo.has("is_review")) {
					String isReview = jo.getString("is_review");
					if (isReview == null) {
						order.setHasEva(false);
					} else {
						order.setHasEva(jo.getString("is_review").equals("1"));
					}
				}
				// The nested "user" object supplies the agent shown on the order: photo, name and
				// "count" as the agent number.
				if (jo.has("user")) {
					JSONObject u = jo.getJSONObject("user");
					if (u.has("photo")) {
						order.setAgentImageUrl(u.getString("photo"));
					}
					if (u.has("name")) {
						order.setAgentName(u.getString("name"));
					}
					if (u.has("count")) {
						order.setAgentNumber(u.getString("count"));
					}
				}
				// Only the "grade" of the nested "review" object is kept.
				if (jo.has("review")) {
					JSONObject u = jo.getJSONObject("review");
					if (u.has("grade")) {
						order.setGrade(u.getString("grade"));
					}
				}
				orders.add(order);
			}
		}
		return orders;
	}

	/**
	 * 解析订单相关的描述
	 */
	public static Reason parseReason(JSONObject json) throws JSONException {
		// Always returns a Reason, possibly with nothing set; the bad-review and cancel maps are
		// read only at keys "1", "2" and "3", so any fourth option the server sends is ignored.
		Reason reason = new Reason();
		if (json.has("data")) {
			JSONObject data = json.getJSONObject("data");
			if (data.has("order_bad_review_type")) {
				JSONObject jo = data.getJSONObject("order_bad_review_type");
				if (jo.has("1")) {
					reason.setFinishReason1(jo.getString("1"));
				}
				if (jo.has("2")) {
					reason.setFinishReason2(jo.getString("2"));
				}
				if (jo.has("3")) {
					reason.setFinishReason3(jo.getString("3"));
				}
			}
			if (data.has("order_cancel_type")) {
				JSONObject jo = data.getJSONObject("order_cancel_type");
				if (jo.has("1")) {
					reason.setCancelReason1(jo.getString("1"));
				}
				if (jo.has("2")) {
					reason.setCancelReason2(jo.getString("2"));
				}
				if (jo.has("3")) {
					reason.setCancelReason3(jo.getString("3"));
				}
			}
		}
		return reason;
	}

	/**
	 * Returns null when "data" is absent, so callers must check before use; otherwise a Share with
	 * whichever of content, url, pic and invite code are present.
	 */
	public static Share parseInvite(JSONObject json) throws JSONException {
		Share share = null;
		if (json.has("data")) {
			share = new Share();
			JSONObject jo = json.getJSONObject("data");
			if (jo.has("content")) {
				share.setContent(jo.getString("content"));
			}
			if (jo.has("url")) {
				share.setUrl(jo.getString("url"));
			}
			if (jo.has("pic")) {
				share.setImage(jo.getString("pic"));
			}
			if(jo.has("invite_code")){
				share.setInviteCode(jo.getString("invite_code"));
			}
		}
		return share;
	}

	/**
	 * Returns the integer count under "data.cnt", or 0 when it is absent or unparseable.
	 */
	public static int parseCheck(JSONObject json) throws JSONException {
		int check = 0;
		if (json.has("data")) {
			JSONObject jo = json.getJSONObject("data");
			if (jo.has("cnt")) {
				// For example "cnt":"3" gives 3, while "3.5" or "" throw NumberFormatException,
				// which is caught and printed, leaving the result at 0, so 0 cannot tell a real
				// zero from bad input.
				try {
					check = Integer.parseInt(jo.getString("cnt"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return check;
	}

	/**
	 * 解析医院列表
	 */
	public static List<Hospital> parseHospitals(JSONObject json)
			throws JSONException {
		// Returns null when "data" or "data.lists" is missing but an empty list when "lists" is an
		// empty array, so callers can tell the two apart; each field falls back to "" like
		// parserHoss.
		List<Hospital> hospitals = null;
		if (json.has("data")) {
			JSONObject data = json.getJSONObject("data");
			if (data.has("lists")) {
				JSONArray lists = data.getJSONArray("lists");
				hospitals = new ArrayList<Hospital>();
				for (int i = 0; i < lists.length(); i++) {
					Hospital hos = new Hospital();
					JSONObject jo = lists.getJSONObject(i);
					hos.setHospitalId(jo.has("id") ? jo.getString("id") : "");
					hos.setName(jo.has("name") ? jo.getString("name") : "");
					hos.setPhoto(jo.has("photo") ? jo.getString("photo") : "");

					hos.setLogo(jo.has("logo") ? jo.getString("logo") : "");
					hos.setEnName(jo.has("english_name") ? jo
							.getString("english_name") : "");
					hos.setGrade(jo.has("grade") ? jo.getString("grade") : "");
					hospitals.add(hos);
				}
			}
		}
		return hospitals;
	}

	/**
	 * Reads "data.lists" into Depart objects with only id and name; no logo is copied, unlike
	 * getDeparts.
	 */
	public static List<Depart> parseDeparts(JSONObject json)
			throws JSONException {
		List<Depart> departs = new ArrayList<Depart>();
		if (json.has("data")) {
			JSONObject data = json.getJSONObject("data");
			if (data.has("lists")) {
				JSONArray array = data.getJSONArray("lists");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.getJSONObject(i);
					Depart disease = new Depart();
					if (jo.has("id")) {
						disease.setDiseaseId(jo.getString("id"));
					}
					if (jo.has("name")) {
						disease.setName(jo.getString("name"));
					}
					departs.add(disease);
				}
			}
		}
		return departs;
	}

	/**
	 * Same shape and keys as parseDeparts, but builds Disease objects.
	 */
	public static List<Disease> parserDisease(JSONObject json)
			throws JSONException {
		List<Disease> diseases = new ArrayList<Disease>();
		if (json.has("data")) {
			JSONObject data = json.getJSONObject("data");
			if (data.has("lists")) {
				JSONArray array = data.getJSONArray("lists");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.getJSONObject(i);
					Disease disease = new Disease();
					if (jo.has("id")) {
						disease.setDiseaseId(jo.getString("id"));
					}
					if (jo.has("name")) {
						disease.setName(jo.getString("name"));
					}
					diseases.add(disease);
				}
			}
		}
		return diseases;
	}

	/**
	 * Same field mapping as getStrategies, taken from "data.lists" instead of "share.list".
	 */
	public static List<Strategy> parserStra(JSONObject json)
			throws JSONException {
		List<Strategy> strategies = new ArrayList<Strategy>();
		if (json.has("data")) {
			JSONObject data = json.getJSONObject("data");
			if (data.has("lists")) {
				JSONArray array = data.getJSONArray("lists");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.getJSONObject(i);
					Strategy strategy = new Strategy();
					if (jo.has("title")) {
						strategy.setTitle(jo.getString("title"));
					}
					if (jo.has("fee")) {
						strategy.setCost(jo.getString("fee"));
					}
					if (jo.has("hospital_name")) {
						strategy.setHospital(jo.getString("hospital_name"));
					}
					if (jo.has("time")) {
						strategy.setTime(jo.getString("time"));
					}
					if (jo.has("description")) {
						strategy.setContent(jo.getString("description"));
					}
					if (jo.has("url")) {
						strategy.setUrl(jo.getString("url"));
					}
					if(jo.has("start_fee")){
						strategy.setServePrice(jo.getString("start_fee"));
					}
					strategies.add(strategy);
				}
			}
		}
		return strategies;
	}

	/**
	 * Returns null without "data"; otherwise "data" is an array of cases whose "desc", "material",
	 * "drug" and "effect" values are JSON text in a string, parsed a second time into text, voice
	 * URL, voice length and image URLs for each section.
	 */
	public static List<Case> parserCase(JSONObject json) throws JSONException {
		List<Case> cases = null;
		if (json.has("data")) {
			cases = new ArrayList<Case>();
			JSONArray array = json.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				Case mCase = new Case();
				JSONObject jo = array.getJSONObject(i);
				if (jo.has("id")) {
					mCase.setCaseId(jo.getString("id"));
				}
				if (jo.has("stime")) {
					mCase.setTime(jo.getString("stime"));
				}
				if (jo.has("check")) {
					mCase.setCheck(jo.getString("check"));
				}
				if (jo.has("hospital_id")) {
					mCase.setHos(jo.getString("hospital_id"));
				}
				if (jo.has("department_id")) {
					mCase.setDepart(jo.getString("department_id"));
				}
				if (jo.has("disease_id")) {
					mCase.setDisease(jo.getString("disease_id"));
				}
				if (jo.has("desc")) {
					// An empty string skips the section; malformed text makes the JSONObject
					// constructor throw JSONException, which is not caught here, so one bad case
					// aborts the whole list.
					String jsonText = jo.getString("desc");
					if (jsonText != null && !jsonText.equals("")) {
						JSONObject content = new JSONObject(jsonText);
						if (content != null) {
							if (content.has("text")) {
								mCase.setDisDes(content.getString("text"));
							}
							if (content.has("voice")) {
								mCase.setDisDesVoiceUrl(content
										.getString("voice"));
							}

							if (content.has("voice_length")) {
								mCase.setDisDesVoiceLength(content
										.getString("voice_length"));
							}
							if (content.has("imgs")) {
								List<String> urls = new ArrayList<String>();
								// The setter sits inside the try, so if "imgs" is not an array or
								// an entry is not an object, the disease image list is dropped
								// entirely and setBqImgUrls is never called.
								try {
									JSONArray array2 = content
											.getJSONArray("imgs");
									for (int j = 0; j < array2.length(); j++) {
										JSONObject imgs = array2
												.getJSONObject(j);
										if (imgs.has("img")) {
											urls.add(imgs.getString("img"));
										}
									}
									mCase.setBqImgUrls(urls);
								} catch (Exception e) {
									// 图片列表格式错误时忽略
								}
							}
						}
					}
				}
				// The "material" section fills the check fields: description, voice URL, voice
				// length and images.
				if (jo.has("material")) {
					String jsonText = jo.getString("material");
					if (jsonText != null && !jsonText.equals("")) {
						JSONObject content = new JSONObject(jsonText);
						if (content != null) {
							if (content.has("text")) {
								mCase.setCheckDes(content.getString("text"));
							}
							if (content.has("voice")) {
								mCase.setCheckVoiceUrl(content
										.getString("voice"));
							}

							if (content.has("voice_length")) {
								mCase.setCheckVoiceLength(content
										.getString("voice_length"));
							}
							if (content.has("imgs")) {
								List<String> urls = new ArrayList<String>();
								try {
									JSONArray array2 = content
											.getJSONArray("imgs");
									for (int j = 0; j < array2.length(); j++) {
										JSONObject imgs = array2
												.getJSONObject(j);
										if (imgs.has("img")) {
											urls.add(imgs.getString("img"));
										}
									}
								} catch (Exception e) {
									// 保留已解析的图片
								}
								// Set after the catch, so images read before a failure are kept:
								// imgs [{"img":"a"},5] fails at the second entry yet still stores
								// ["a"].
								mCase.setCheckImgUrls(urls);
							}
						}
					}
				}
				// The "drug" section fills the medicine fields, with the same partial-image
				// behaviour as "material".
				if (jo.has("drug")) {
					String jsonText = jo.getString("drug");
					if (jsonText != null && !jsonText.equals("")) {
						JSONObject content = new JSONObject(jsonText);
						if (content != null) {
							if (content.has("text")) {
								mCase.setMeDes(content.getString("text"));
							}
							if (content.has("voice")) {
								mCase.setMeVoiceUrl(content.getString("voice"));
							}

							if (content.has("voice_length")) {
								mCase.setMeVoiceLength(content
										.getString("voice_length"));
							}
							if (content.has("imgs")) {
								List<String> urls = new ArrayList<String>();
								try {
									JSONArray array2 = content
											.getJSONArray("imgs");
									for (int j = 0; j < array2.length(); j++) {
										JSONObject imgs = array2
												.getJSONObject(j);
										if (imgs.has("img")) {
											urls.add(imgs.getString("img"));
										}
									}
								} catch (Exception e) {
									// 保留已解析的图片
								}
								mCase.setMeImgUrls(urls);
							}
						}
					}
				}
				// The "effect" section fills the result fields, again keeping images parsed before
				// any failure.
				if (jo.has("effect")) {
					String jsonText = jo.getString("effect");
					if (jsonText != null && !jsonText.equals("")) {
						JSONObject content = new JSONObject(jsonText);
						if (content != null) {
							if (content.has("text")) {
								mCase.setReDes(content.getString("text"));
							}
							if (content.has("voice")) {
								mCase.setReVoiceUrl(content.getString("voice"));
							}

							if (content.has("voice_length")) {
								mCase.setReVoiceLength(content
										.getString("voice_length"));
							}
							if (content.has("imgs")) {
								List<String> urls = new ArrayList<String>();
								try {
									JSONArray array2 = content
											.getJSONArray("imgs");
									for (int j = 0; j < array2.length(); j++) {
										JSONObject imgs = array2
												.getJSONObject(j);
										if (imgs.has("img")) {
											urls.add(imgs.getString("img"));
										}
									}
								} catch (Exception e) {
									// 保留已解析的图片
								}
								mCase.setReImgUrls(urls);
							}
						}
					}
				}
				cases.add(mCase);
			}
		}
		return cases;
	}

	public static List<Consult> parserConsult(JSONObject json)
			throws JSONException {
		// Returns null without "data"; each consult's optional "illcase" becomes a nested Case
		// holding only time, hospital, department, disease and the desc text and voice, with no
		// case id, images or other sections.
		List<Consult> consults = null;
		if (json.has("data")) {
			JSONArray array = json.getJSONArray("data");
			consults = new ArrayList<Consult>();
			for (int i = 0; i < array.length(); i++) {
				Consult consult = new Consult();
				JSONObject jo = array.getJSONObject(i);
				if (jo.has("id")) {
					consult.setConsultId(jo.getString("id"));
				}
				if (jo.has("title")) {
					consult.setTitle(jo.getString("title"));
				}
				if (jo.has("status")) {
					consult.setStatus(jo.getString("status"));
				}
				if (jo.has("create_time")) {
					consult.setTime(jo.getString("create_time"));
				}
				// The consult's "type" is stored through setHelp.
				if (jo.has("type")) {
					consult.setHelp(jo.getString("type"));
				}
				if (jo.has("illcase")) {
					JSONObject jo2 = jo.getJSONObject("illcase");
					Case mCase = new Case();
					if (jo2.has("stime")) {
						mCase.setTime(jo2.getString("stime"));
					}
					if (jo2.has("hospital_id")) {
						mCase.setHos(jo2.getString("hospital_id"));
					}
					if (jo2.has("department_id")) {
						mCase.setDepart(jo2.getString("department_id"));
					}
					if (jo2.has("disease_id")) {
						mCase.setDisease(jo2.getString("disease_id"));
					}
					if (jo2.has("stime")) {
						mCase.setTime(jo2.getString("stime"));
					}
					if (jo2.has("desc")) {
						String jsonText = jo2.getString("desc");
						if (jsonText != null && !jsonText.equals("")) {
							// As in parserCase, desc text that is not valid JSON throws out of the
							// method and loses every consult in the response.
							JSONObject content = new JSONObject(jsonText);
							if (content != null) {
								if (content.has("text")) {
									mCase.setDisDes(content.getString("text"));
								}
								if (content.has("voice")) {
									mCase.setDisDesVoiceUrl(content
											.getString("voice"));
								}

								if (content.has("voice_length")) {
									mCase.setDisDesVoiceLength(content
											.getString("voice_length"));
								}
							}
						}
					}
					consult.setmCase(mCase);
				}
				consults.add(consult);
			}
		}
		return consults;
	}

	/**
	 * Returns null without "data"; otherwise one ConsultMessage per array entry, with "reply"
	 * holding JSON text that is parsed again for text, voice URL and voice length.
	 */
	public static List<ConsultMessage> parserMessages(JSONObject json)
			throws JSONException {
		List<ConsultMessage> messages = null;
		if (json.has("data")) {
			messages = new ArrayList<ConsultMessage>();
			JSONArray array = json.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				ConsultMessage message = new ConsultMessage();
				if (jo.has("id")) {
					message.setMessageId(jo.getString("id"));
				}
				if (jo.has("cid")) {
					message.setConsultId(jo.getString("cid"));
				}
				if (jo.has("create_time")) {
					message.setTime(jo.getString("create_time"));
				}
				// The replier's "re_uid" is stored through setAcc and "re_photo" as the photo URL.
				if (jo.has("re_uid")) {
					message.setAcc(jo.getString("re_uid"));
				}
				if (jo.has("re_photo")) {
					message.setPhotoUrl(jo.getString("re_photo"));
				}
				if (jo.has("reply")) {
					String jsonText = jo.getString("reply");
					// An empty reply leaves text and voice unset, while an unparseable one throws
					// and ends the whole parse.
					if (jsonText != null && !jsonText.equals("")) {
						JSONObject content = new JSONObject(jsonText);
						if (content != null) {
							if (content.has("text")) {
								message.setText(content.getString("text"));
							}
							if (content.has("voice")) {
								message.setVoiceUrl(content.getString("voice"));
							}
							if (content.has("voice_length")) {
								message.setVoiceLength(content
										.getString("voice_length"));
							}
						}
					}
				}
				messages.add(message);
			}
		}
		return messages;
	}

	/**
	 * Same mapping as a single entry of parserMessages, but "data" here is one object instead of
	 * an array; returns null when "data" is absent.
	 */
	public static ConsultMessage parserSingleMessages(JSONObject json)
			throws JSONException {
		ConsultMessage message = null;
		if (json.has("data")) {
			JSONObject jo = json.getJSONObject("data");
			message = new ConsultMessage();
			if (jo.has("id")) {
				message.setMessageId(jo.getString("id"));
			}
			if (jo.has("cid")) {
				message.setConsultId(jo.getString("cid"));
			}
			if (jo.has("create_time")) {
				message.setTime(jo.getString("create_time"));
			}
			if (jo.has("re_uid")) {
				message.setAcc(jo.getString("re_uid"));
			}
			if (jo.has("re_photo")) {
				message.setPhotoUrl(jo.getString("re_photo"));
			}
			if (jo.has("reply")) {
				String jsonText = jo.getString("reply");
				// Empty reply text is skipped; text that is not valid JSON throws JSONException to
				// the caller instead of returning a partial message.
				if (jsonText != null && !jsonText.equals("")) {
					JSONObject content = new JSONObject(jsonText);
					if (content != null) {
						if (content.has("text")) {
							message.setText(content.getString("text"));
						}
						if (content.has("voice")) {
							message.setVoiceUrl(content.getString("voice"));
						}
						if (content.has("voice_length")) {
							message.setVoiceLength(content
									.getString("voice_length"));
						}
					}
				}
			}
		}
		return message;
	}
}
