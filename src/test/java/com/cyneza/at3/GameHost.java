/*
 * Runs InAppActivity through one purchase under Robolectric against a given billing service. It
 * doubles as a test whose key and product index can come from system properties.
 */
package com.cyneza.at3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
	static ActivityController<InAppActivity> start(InAppBillingService store, String pKey, int productIdx) throws Exception
	{
		ShadowInAppActivity.last = null;
		// Makes the activity's bindService deliver the given store object as the billing binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), store);
		ActivityController<InAppActivity> controller = Robolectric.buildActivity(InAppActivity.class, new Intent().putExtra("pKey", pKey).putExtra("product_idx", productIdx)).create();
		// Runs everything posted to the main looper, such as query results, before looking for a
		// launched purchase screen.
		shadowOf(Looper.getMainLooper()).idle();
		var request = shadowOf(controller.get()).getLastIntentSenderRequest();
		// Only when a purchase screen was launched is the store's result fed back under the same
		// request code: RESULT_OK if paid, RESULT_CANCELED otherwise.
		if (request != null) {
			controller.get().onActivityResult(request.requestCode, store.paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, store.purchaseScreenResult());
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}

	@Test
	public void run() throws Exception
	{
		InAppBillingService store = new InAppBillingService();
		start(store, System.getProperty("pKey", store.publicKey()), Integer.getInteger("product_idx", 10)).destroy();
	}
}
