/*
 * Checks which game callback InAppActivity reports on each purchase path, read from
 * ShadowInAppActivity.last, with one store per test instance.
 */
package com.cyneza.at3;

import static com.cyneza.at3.ShadowInAppActivity.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {
	InAppBillingService mStore = new InAppBillingService();

	public InAppActivityTest() throws Exception { }

	ActivityController<InAppActivity> buy(int productIdx) throws Exception
	{
		mStore.paid = true;
		return GameHost.start(mStore, mStore.publicKey(), productIdx);
	}

	@Test
	public void buysFullVersionAndDestroyUnbinds() throws Exception
	{
		ActivityController<InAppActivity> controller = buy(10);
		// The arguments must contain fullver and end with payload as the last argument.
		assertTrue(last, last.matches("InAppSuccessFullVer\\(.+fullver.+, payload\\)"));
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		// Destroying must dismiss the latest dialog and unbind exactly one service connection.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void buysAndConsumesCash() throws Exception
	{
		buy(0);
		assertTrue(last, last.matches("InAppSuccessCash\\(.+cash0.+, payload\\)"));
		// No owned purchase remains in the store, so the cash purchase was consumed.
		assertTrue(mStore.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void deliversOwnedCashWithoutBuying() throws Exception
	{
		mStore.paid = true;
		// A paid cash0 purchase is recorded before the activity starts, so with index 10 asked
		// for, no purchase screen opens and cash success is reported.
		mStore.getBuyIntent(3, "", "com.cyneza.at3.cash0", "inapp", "payload");
		mStore.purchaseScreenResult();
		assertNull(shadowOf(buy(10).get()).getLastIntentSenderRequest());
		assertTrue(last, last.startsWith("InAppSuccessCash("));
	}

	@Test
	public void failuresReachTheGame() throws Exception
	{
		// The store is unpaid and the key is not the store's, so the failure call must carry 0.
		GameHost.start(mStore, "k", 10);
		assertEquals("InAppFailFullVer(0)", last);
		GameHost.start(mStore, mStore.publicKey(), 0);
		assertEquals("InAppFailCash(0)", last);
		mStore.paid = true;
		// Paid now, but the key belongs to another service, so no signature verifies.
		GameHost.start(mStore, new InAppBillingService().publicKey(), 10);
		assertEquals("InAppFailFullVer(0)", last);
	}
}
