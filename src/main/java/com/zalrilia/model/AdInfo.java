/*
 * Copies one ad object from the server's JSON into private fields that are exposed only through
 * getters, so an AdInfo does not change after it is built.
 */
package com.zalrilia.model;

import org.json.JSONObject;

/**
 * One ad as the ad server lists it.
 * kind: section key in A_RAN_SEC mode (1 hidden for the day by "not today", 2 recorded in history).
 * padNum: section key in A_SECTION mode. showFlag: null, "null" or "true" = stored.
 * adType: 1 install, 2 rectangle 4:3, 3 banner 16:2. xButton: "true" close button, other text a
 * countdown, null or "" the caller's choice. probability: weight of the random pick.
 */
public class AdInfo {

	private int adId;
	private int index;
	private int kind;
	private int padNum;
	private String showFlag;
	private int order;
	private int end;
	private int probability;
	private int adType;
	private String xButton;
	private String packageName;
	private String imageUrl;
	private String linkUrl;

	public AdInfo(JSONObject json) {
		// optInt yields 0 for every missing or non-numeric number field.
		adId = json.optInt("adId");
		index = json.optInt("index");
		kind = json.optInt("kind");
		padNum = json.optInt("padNum");
		// Checks isNull first because optString turns a JSON null into the text "null"; the check
		// keeps a JSON null as a Java null.
		showFlag = json.isNull("show") ? null : json.optString("show");
		order = json.optInt("order");
		end = json.optInt("end");
		probability = json.optInt("probability");
		adType = json.optInt("adType");
		xButton = json.isNull("xButton") ? null : json.optString("xButton");
		packageName = json.isNull("packageName") ? null : json.optString("packageName");
		// A missing imageUrl or linkUrl key gives null through the fallback argument.
		imageUrl = json.optString("imageUrl", null);
		linkUrl = json.optString("linkUrl", null);
	}

	public int getAdId() {
		return adId;
	}

	public int getIndex() {
		return index;
	}

	public int getKind() {
		return kind;
	}

	public int getPadNum() {
		return padNum;
	}

	public String getShowFlag() {
		return showFlag;
	}

	public int getOrder() {
		return order;
	}

	public int getEnd() {
		return end;
	}

	public int getProbability() {
		return probability;
	}

	public int getAdType() {
		return adType;
	}

	public String getXButton() {
		return xButton;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}
}
