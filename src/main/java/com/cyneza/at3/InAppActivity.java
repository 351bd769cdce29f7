package com.cyneza.at3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cyneza.at3.util.IabHelper;
import com.cyneza.at3.util.IabResult;
import com.cyneza.at3.util.Inventory;
import com.cyneza.at3.util.Purchase;

public class InAppActivity extends Activity {
    private final static int TAG_IN_APP = 2;
    
    // In App 결과값
    private static final int Fail_Type_cancel_purchase = 0;
    private static final int Fail_Type_invalid_signature = 1;
    
	// Debug tag, for logging
    static private String TAG = "AT3 IN APP";
        
    IabHelper mHelper;
    final String mTestDeveloperPayload = "payload";	
    
    // SKU for the full version in-app product
    static final String SKU_FULL_VER = "com.cyneza.at3.fullver";

    // SKUs for our in-app purchases
    static final String[] SKU_CASH = {
            "com.cyneza.at3.cash0"
    };

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
    IabHelper.OnIabPurchaseFinishedListener  mPurchaseFinishedListener;

    int product_idx;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initBilling();
	}

	ProgressDialog dialog;
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	    Log.d(TAG, "Destroying helper.");
	    if (dialog!=null)
	    {
	    	dialog.dismiss();
	    }	    
	    dialog = null;
	    
	    if (mHelper != null) 
	    {
	    	mHelper.dispose();
	    }
		mHelper = null;
	}
	
	private void initBilling()
	{
		final Intent i = getIntent();
		String pKey = i.getExtras().get("pKey").toString();
		product_idx = i.getExtras().getInt("product_idx");
		
		if (pKey==null || pKey.length()<2)
    	{
    		InAppFail(Fail_Type_cancel_purchase);
    		finish();
    		return;
    	}
		
		// The Base64-encoded RSA public key of the app is passed in by the caller
		Log.d(TAG, "Creating IAB helper.");
	    mHelper = new IabHelper(this, pKey);	    
	    
	    // enable debug logging (for a production application, you should set this to false).
	    mHelper.enableDebugLogging(false);
	
	    // Listener that's called when we finish querying the items and subscriptions we own
	    mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	            Log.d(TAG, "Query inventory finished.");	            
	            if (mHelper == null)
	            {
	            	InAppFail(Fail_Type_cancel_purchase);
	                finish();
	                return;
	            }

	            // Is it a failure?
	            if (result.isFailure()) {
	            	InAppFail(Fail_Type_cancel_purchase);
	                finish();
	                return;
	            }	            
	            Log.d(TAG, "Query inventory was successful.");

	            // Check for cash delivery -- if we own cash, we should fill them up
	            boolean hasPurchased = false;
	            for (int i=0; i<SKU_CASH.length; ++i)
	            {	            	
		            Purchase cashPurchase = inventory.getPurchase(SKU_CASH[i]);	            
		            if (cashPurchase != null && verifyDeveloperPayload(cashPurchase)) 
		            {
		                mHelper.consumeAsync(inventory.getPurchase(SKU_CASH[i]), mConsumeFinishedListener);
		                hasPurchased = true;	                
		                break;
		            }
	            }
	            
	            if (hasPurchased==false)
	            {
		            if (product_idx==10) // full ver
		            	buyFullVer();
		            else
		            	buyCash(product_idx);
	            }	            
	        }
	    };
	    
	    // Callback for when a purchase is finished
	    mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	            if (mHelper == null)
	            {
	            	InAppFail(Fail_Type_cancel_purchase);
	                finish();
	                return;
	            }
	            if (result.isFailure()) {
	            	InAppFail(Fail_Type_cancel_purchase);
	                finish();
	                return;
	            }
	            if (!verifyDeveloperPayload(purchase)) {
	            	InAppFail(Fail_Type_invalid_signature);	            	
	                finish();
	                return;
	            }

	            Log.d(TAG, "Purchase successful.");	            
	            
	            if (purchase.getSku().equals(SKU_FULL_VER)) 
	            {
	            	Log.d(TAG, "Purchase successful. Provisioning.");
	                
	                if (dialog!=null)
	                	dialog.dismiss();
	        	    dialog = null;
	            	InAppSuccessFullVer(purchase.getSignature(), purchase.getOriginalJson(), purchase.getDeveloperPayload());
	                finish();	            	
	            }
	            else
	            {
		            for (int i=0; i<SKU_CASH.length; ++i)
		            {
		            	if (purchase.getSku().equals(SKU_CASH[i])) 
		                {	            		                	
		            		mHelper.consumeAsync(purchase, mConsumeFinishedListener);	            		                
		                    break;
		                }
		            }
	            } 
	        }
	    };
	    
	    mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	        public void onConsumeFinished(Purchase purchase, IabResult result) {
	            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
	            if (mHelper == null)
	            {
	            	InAppFail(Fail_Type_cancel_purchase);
	                finish();
	                return;
	            }
	            
	            
	            if (result.isSuccess()) 
	            {
	            	Log.d(TAG, "Consumption successful. Provisioning.");
	                	
                	if (dialog!=null)
                    	dialog.dismiss();
            	    dialog = null;
            	    
                	InAppSuccessCash(purchase.getSignature(), purchase.getOriginalJson(), purchase.getDeveloperPayload());
	                finish();
	            }
	            else 
	            {
	            	InAppFail(Fail_Type_cancel_purchase);
	            	finish();
	            }
	            Log.d(TAG, "End consumption flow.");
	            
	        }
	    };
	
	    // Start setup. This is asynchronous and the specified listener
	    // will be called once setup completes.
	    Log.d(TAG, "Starting setup.");
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(IabResult result) {
	            Log.d(TAG, "Setup finished.");
	
	            if (!result.isSuccess()) {
	                // Oh noes, there was a problem.	            	
	            	InAppFail(Fail_Type_cancel_purchase);	            	
	                finish();
	                return;
	            }
	
	            // Have we been disposed of in the meantime? If so, quit.
	            if (mHelper == null)
	            {	            	            	
	            	InAppFail(Fail_Type_cancel_purchase);
	                finish();
	                return;
	            }
	
	            // IAB is fully set up. Now, let's get an inventory of stuff we own.
	            Log.d(TAG, "Setup successful. Querying inventory.");
	            mHelper.queryInventoryAsync(mGotInventoryListener);
	        }
	    });				
	}
	
	private void buyCash(int idx)
	{
		mHelper.launchPurchaseFlow(this, SKU_CASH[idx], RC_REQUEST, mPurchaseFinishedListener, mTestDeveloperPayload);
	}
	
	private void buyFullVer()
	{
		mHelper.launchPurchaseFlow(this, SKU_FULL_VER, RC_REQUEST, mPurchaseFinishedListener, mTestDeveloperPayload);		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	   
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper == null) 
		{
			InAppFail(Fail_Type_cancel_purchase);
        	finish();
			return;
		}

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
			InAppFail(Fail_Type_cancel_purchase);
        	finish();
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			dialog = ProgressDialog.show(this, "", getResources().getString(R.string.wait), true);
			
		}
	}

	
	/** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) 
    {
        String payload = p.getDeveloperPayload();
        return payload.equals(mTestDeveloperPayload);
    }
        
    private void InAppFail(int Fail_type)
    {
    	if (product_idx==10)
    		InAppFailFullVer(Fail_type);
    	else
    		InAppFailCash(Fail_type);
    }

    
    // 완전 버전
    public native void InAppSuccessFullVer(String signature, String originalJson, String deveJson);
    public native void InAppFailFullVer(int Fail_type);
	
	// 현금
    public native void InAppSuccessCash(String signature, String originalJson, String deveJson);    
	public native void InAppFailCash(int Fail_type);
}
