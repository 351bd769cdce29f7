/*
 * Parses purchase JSON for the product id, developer payload and token, keeping the raw JSON and
 * signature as given; invalid JSON throws JSONException.
 */
package com.cyneza.at3.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mSku, mDeveloperPayload, mToken, mOriginalJson, mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString turns a missing key into an empty string, not null.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
