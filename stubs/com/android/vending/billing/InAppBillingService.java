// Stand-in for the Play Store's billing service. It signs with its own key and is unpaid unless a test sets paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;

public class InAppBillingService extends IInAppBillingService.Stub {
	public boolean paid;
	KeyPair mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	String mSku, mPayload;
	int mPurchases;
	HashMap<String, String[]> mOwned = new HashMap<>();

	public InAppBillingService() throws Exception { }

	public String publicKey() { return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP); }

	public int isBillingSupported(int apiVersion, String packageName, String type) { return apiVersion == 3 && type.equals("inapp") ? 0 : 3; }

	/**
	 * Always answers 0 with a buy intent for an empty Intent, even for an already owned item,
	 * where Google Play's billing service returns an already-owned error.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		mSku = sku;
		mPayload = developerPayload;
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	public Intent purchaseScreenResult() throws Exception
	{
		if (!paid) return new Intent().putExtra("RESPONSE_CODE", 1);
		String token = "token" + ++mPurchases;
		String json = new JSONObject().put("productId", mSku).put("developerPayload", mPayload).put("purchaseToken", token).toString();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(mKeys.getPrivate());
		s.update(json.getBytes());
		String[] p = {json, Base64.encodeToString(s.sign(), Base64.NO_WRAP)};
		mOwned.put(token, p);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", p[0]).putExtra("INAPP_DATA_SIGNATURE", p[1]);
	}

	/**
	 * Ignores type and continuationToken and returns every owned item in one bundle.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] p : mOwned.values()) {
			data.add(p[0]);
			signatures.add(p[1]);
		}
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) { return mOwned.remove(purchaseToken) != null ? 0 : 8; }
}
