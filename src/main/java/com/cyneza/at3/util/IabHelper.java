/*
 * Wraps the Play in-app billing service (API version 3, type inapp) for setup, listing owned
 * items, buying and consuming. startSetup binds the service and stores its interface in mService,
 * which later calls read. A null or lost service makes query, purchase launch and consume report
 * code 6 through their catch blocks. A purchase spans two calls: launchPurchaseFlow saves the
 * request code and listener, and handleActivityResult, fed from onActivityResult, completes it.
 * Purchase data is kept only if verify accepts its signature.
 */
package com.cyneza.at3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

public class IabHelper {
	static final String TAG = "IabHelper";
	boolean mDebugLog;
	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Query and consume listeners are posted here, so they run on the main thread after the call
	 * returns.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set only when a buy intent is launched; handleActivityResult ignores results whose request
	 * code differs.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

	void logDebug(String msg) { if (mDebugLog) Log.d(TAG, msg); }

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) { mService = null; }

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = 6;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) { }
				listener.onIabSetupFinished(new IabResult(response));
			}
		};
		// If binding fails, onServiceConnected never runs, so the listener is told code 3 right
		// away.
		if (!mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE)) listener.onIabSetupFinished(new IabResult(3));
	}

	public void dispose()
	{
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		final Inventory inv = new Inventory();
		int response = 6;
		try {
			// One call with a null continuation token, so only the first page the service returns
			// is read.
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			response = owned.getInt("RESPONSE_CODE");
			// Data and signature lists pair by index, and entries that fail verify are skipped;
			// the loop does nothing unless the response is 0.
			for (int i = 0; response == 0 && i < data.size(); ++i) {
				if (verify(data.get(i), signatures.get(i))) inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			}
		} catch (Exception e) {
			// Purchases added before the failure stay in inv and still reach the listener
			// alongside code 6.
			response = 6;
		}
		final IabResult result = new IabResult(response);
		mHandler.post(new Runnable() {
			public void run() { listener.onQueryInventoryFinished(result, inv); }
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		int response = 6;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The result arrives at act's onActivityResult with this request code and must be
				// passed to handleActivityResult.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) { }
		// Reached on a non-zero response or any exception; the listener is called at once with no
		// purchase.
		listener.onIabPurchaseFinished(new IabResult(response), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode) return false;
		int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA"), signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				if (verify(purchaseData, signature)) purchase = new Purchase(purchaseData, signature);
			} catch (Exception e) { }
		}
		// A 0 response without a verified purchase becomes 6, e.g. RESULT_CANCELED carrying code
		// 0; a code 1 stays 1.
		if (purchase == null && response == 0) response = 6;
		logDebug("Purchase result: " + response);
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		int response = 6;
		try {
			response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
		} catch (Exception e) { }
		final IabResult result = new IabResult(response);
		mHandler.post(new Runnable() {
			public void run() { listener.onConsumeFinished(purchase, result); }
		});
	}

	/**
	 * Decodes the stored key on each call and checks a SHA1withRSA signature over the data's
	 * default-charset bytes. Any exception, such as one from a malformed key or from null data,
	 * gives false, so a bad key rejects every purchase.
	 */
	boolean verify(String purchaseData, String signature)
	{
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
