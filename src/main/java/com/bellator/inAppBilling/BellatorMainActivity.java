/*
 * Bridges a Unity game to Google Play in-app billing through an IabHelper, and reports outcomes to
 * the Unity object "ControllerInAppBilling" via UnitySendMessage. inAppInit creates the helper
 * once. Its setup callback registers a purchases-updated receiver and starts an inventory query,
 * whose listener caches the Inventory and tells Unity the setup result. Purchases and consumes are
 * launched on the UI thread, their listeners send JSON results back, and getSkuDetails and
 * getPurchaseTry read synchronously from the cached inventory. Stopping or destroying the activity
 * disposes the helper, and from then on every listener returns early because mHelper is null.
 */
package com.bellator.inAppBilling;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.android.utils.IabBroadcastReceiver;
import com.android.utils.IabHelper;
import com.android.utils.IabResult;
import com.android.utils.Inventory;
import com.android.utils.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IabBroadcastListener so the receiver registered during setup can call
 * receivedBroadcast when purchases change.
 */
public class BellatorMainActivity extends UnityPlayerActivity implements  IabBroadcastReceiver.IabBroadcastListener{

    /**
     * Null before inAppInit and after DisposeAllResources. inAppInit treats non-null as already
     * initialized, and callbacks treat null as disposed.
     */
    private IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Set only when an inventory query succeeds; getSkuDetails and getPurchaseTry read it, and
     * inAppConsumeItem needs it non-null for real SKUs.
     */
    private Inventory mInventory;
    /**
     * Set from the setup result as soon as setup finishes, before the inventory arrives. The two
     * getters return "" while it is false.
     */
    private boolean pluginActivated = false;
    /**
     * Static so the static debugLog methods can read it; the most recent inAppInit call decides
     * it, and it stays false (no logging) until then.
     */
    private static boolean debugMode;
    /**
     * Passed to launchPurchaseFlow and matched in onActivityResult to route the purchase result
     * back to the helper.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Kept so receivedBroadcast can repeat the same inventory query that init made.
     */
    private String[] skusDetailsExecute;
    private static final String LOG_TAG = "BillingPlugin";
    /**
     * Null when the launching intent had no such extra, and "" after resetMessageFromNotification.
     */
    private String messageFromNotification;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //get message from notification
        try {
            // Any exception while reading the intent is swallowed, leaving the message null.
            Intent intent = getIntent();
            messageFromNotification = intent.getStringExtra("messageFromNotification");
        } catch (Exception e) {

        }
    }
    
    public String getMessageFromNotification() {
    	return this.messageFromNotification;
    }
    
    public void resetMessageFromNotification() {
    	this.messageFromNotification = "";
    }
    
    public void inAppInit(final String base64EncodedPublicKey, boolean debug, final String[] skus) {

        // A repeated call does no new setup and only reports the current flag. If setup is still
        // running, this reports false.
        if(mHelper != null)
        {
            UnityPlayer.UnitySendMessage("ControllerInAppBilling", "ListenerInAppInitPluginResult", String.valueOf(this.pluginActivated));
            return;
        }
        // Stored before setup starts, so a later broadcast can rebuild the same SKU query.
        this.skusDetailsExecute = skus;
        debugMode = debug;
        debugLog("inAppInit. debugMode: " + debugMode);
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        if(debugMode)
        {
            mHelper.enableDebugLogging(true, LOG_TAG);
        }

        // Setup runs asynchronously; if it fails, only pluginActivated changes and Unity receives
        // no message from this path.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
            public void onIabSetupFinished(IabResult result)
            { 
            	debugLog("IabHelper Init Finished " + result.isSuccess() + " " + result.getMessage());
                pluginActivated = result.isSuccess();
                if (result.isSuccess()) {
                    // Guards against the activity having been disposed while setup was running.
                    if (mHelper == null) return;
                    mBroadcastReceiver = new IabBroadcastReceiver(BellatorMainActivity.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    // The receiver is registered only after successful setup, which is why
                    // DisposeAllResources checks it for null.
                    registerReceiver(mBroadcastReceiver, broadcastFilter);
                    debugLog("Setup successful. Start Querying inventory.");
                    try {
                        // Asks for item details for the given SKUs with an empty second list; the
                        // result arrives in mGotInventoryListener.
                        mHelper.queryInventoryAsync(true, new ArrayList(Arrays.asList(skus)), new ArrayList(), mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        debugLog("Error querying inventory. Another async operation in progress.");
                    }
                }
            }
        });
    }

    /**
     * Shared by init and receivedBroadcast. On failure the previous inventory stays cached and
     * Unity hears nothing. On success the cache is replaced and Unity gets
     * ListenerInAppInitPluginResult again, including after every broadcast refresh.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            debugLog("Query inventory finished.");
            if (mHelper == null) return;
            if (result.isFailure()) {
                debugLog("Failed to query inventory: " + result);
                return;
            }
            debugLog("Success to query inventory: " + result);
            mInventory = inventory;
            UnityPlayer.UnitySendMessage("ControllerInAppBilling", "ListenerInAppInitPluginResult", String.valueOf(pluginActivated));
        }
    };
    
    /**
     * Returns at once; the result comes back through onActivityResult and then
     * mPurchaseFinishedListener, which echoes developerPayload to Unity.
     */
    public void inAppBuyItem(final String itemSku,final String developerPayload) {
       runOnUiThread(new Runnable() {
    	   public void run() {
			    try {
			    	debugLog("-----inAppBuyItem itemSku: "+itemSku);
			        mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, itemSku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
			        debugLog("~~~~~inAppBuyItem itemSku: "+itemSku);
			    } catch (IabHelper.IabAsyncInProgressException e) {
			        debugLog("Error launching purchase flow. Another async operation in progress.");
			    }		    	 
 	   }
        });

    }
    
    /**
     * A successful purchase sends {"sku","payload"} to ListenerInAppPurchaseFinished. A failure
     * with a purchase is only logged, except for the test SKU. A null purchase produces a message
     * only for the already-owned response.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            debugLog("-----mPurchaseFinishedListener");
            debugLog("Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (purchase != null) {
                if (!verifyDeveloperPayload(purchase)) {
                    debugLog("Error purchasing. Authenticity verification failed. " + purchase);
                    return;
                }
                if (result.isFailure()) {
            	  // For the static test SKU, Unity receives the same finished message even though
            	  // the result is a failure.
            	  if(purchase.getSku().equals("android.test.purchased") ){
            		  JSONObject jo = new JSONObject();
            		  try {
            		        jo.put("sku", purchase.getSku());
            		        jo.put("payload", purchase.getDeveloperPayload());
            		  } catch (JSONException e) {
            		          e.printStackTrace();
            		  }
                	  UnityPlayer.UnitySendMessage("ControllerInAppBilling", "ListenerInAppPurchaseFinished", jo.toString());
            	  }
            	  debugLog("Error purchasing : " + result + "   sku: " + purchase.getSku() + "   purchase: " + purchase);
            	return;
                }
                
                // If a put throws, the exception is printed and the partly filled object is still
                // sent.
                JSONObject jo = new JSONObject();
                try {
                        jo.put("sku", purchase.getSku());
                        jo.put("payload", purchase.getDeveloperPayload());
                } catch (JSONException e) {
                        e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("ControllerInAppBilling", "ListenerInAppPurchaseFinished", jo.toString());
            }
            else{
                // Only this response code is reported when no purchase came back; cancellations
                // and other errors send nothing to Unity.
                if(result.getResponse()==7){//ITEM_ALREADY_OWNED
                    UnityPlayer.UnitySendMessage("ControllerInAppBilling", "ListenerInAppTriesToBuyAlreadyOwnedProduct", "");
                }
            }
      }

    };
    
    /**
     * Returns "" before successful setup, "none" when the cached inventory has no details for the
     * SKU, and otherwise the details JSON. For example, an unlisted SKU after setup gives "none".
     */
    public String getSkuDetails(String sku) {

        debugLog("getSkuDetails Try: " + sku);
        String skuDetailsData = "";
        if(!pluginActivated)
            return skuDetailsData;

        if(mInventory.hasDetails(sku)){
            debugLog("getSkuDetails: " + mInventory.getSkuDetails(sku).getJson());
            skuDetailsData = mInventory.getSkuDetails(sku).getJson();
        } else {
            skuDetailsData = "none";
        }

        return skuDetailsData;

    }

    /**
     * Takes a SKU and returns the stored purchase JSON for it. The results are "" before setup and
     * "none" if the SKU isn't owned in the cached inventory.
     */
    public String getPurchaseTry(String purchase) {

        debugLog("getPurchaseTry: " + purchase);
        String purchaseData = "";
        if(!pluginActivated)
            return purchaseData;

        Purchase purchaseTry = mInventory.getPurchase(purchase);

        if(purchaseTry != null && verifyDeveloperPayload(purchaseTry)) {
            debugLog("getPurchase: " + purchaseTry.getOriginalJson());
            purchaseData = purchaseTry.getOriginalJson();
        } else {
            purchaseData = "none";
        }

        return purchaseData;
    }


    /**
     * The static test SKU is consumed from a locally built record, with no query. Other SKUs are
     * re-queried for a fresh Purchase first. With no cached inventory nothing runs and Unity gets
     * no consume result. The closing log line runs before any of the async work.
     */
    public void inAppConsumeItem(final String itemSku){
        debugLog("-----inAppConsumeItem " +itemSku);

        if(itemSku.equals("android.test.purchased"))
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    Purchase purchase = null;
                    try {
                        // The record is built from fixed JSON with an empty signature, so this
                        // path needs no inventory entry.
                        purchase = new Purchase("inapp", "{\"packageName\":\"com.jsket.tof\",\"orderId\":\"transactionId.android.test.purchased\",\"productId\":\"android.test.purchased\",\"developerPayload\":\"\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"inapp:com.jsket.tof:android.test.purchased\"}", "");
                        debugLog("Purchase android.test.purchased Finished");
                    } catch (JSONException e) {
                        debugLog("Purchase android.test.purchased  JSONException");
                        e.printStackTrace();
                    }

                    try {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        debugLog("Error consuming " + itemSku + ". Another async operation in progress.");
                    }
                }
            });
        }
        else if(mInventory != null){
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // This overload queries owned purchases without asking for SKU details; it
                    // does not update mInventory.
                    mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            debugLog("Query inventory finished.");
                            if (mHelper == null) return;

                            if (result.isFailure()) {
                                debugLog("Failed to query inventory: " + result);
                                return;
                            }

                            debugLog("Success to query inventory: " + result);
                            // If the SKU isn't currently owned, nothing is consumed and no consume
                            // result reaches Unity.
                            Purchase purchase = inv.getPurchase(itemSku);
                            boolean purchaseExist = (purchase != null);
                            debugLog("User is " + purchase + " " + (purchaseExist? "YES ": "NOT ") + itemSku);

                            if(purchase != null) {
                                debugLog("mHelper.consumeAsync Purchase: " + itemSku);
                                try {
                                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    debugLog("Error consuming " + purchase.getSku() + ". Another async operation in progress.");
                                }
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    debugLog("Error consuming. " + e);
                }

            }
        });
        }
        debugLog("~~~~~inAppConsumeItem " +itemSku);
    }

    /**
     * Both branches send the same report; Unity tells success from failure by the Result field.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            debugLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) return;

            if (result.isSuccess()) {
                debugLog("Purchase consumed: " + purchase.getSku());
                SendConsumeResult(purchase, result);
            } else {
                debugLog("Error consuming: " + purchase.getSku());
                SendConsumeResult(purchase, result);
            }
        }
    };

    /**
     * Result is always present and holds the helper's response code. The order, SKU, raw JSON and
     * signature are added only when a purchase is given.
     */
    protected void SendConsumeResult(Purchase purchase, IabResult result) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Result", result.getResponse());
            if(purchase != null) {
                jo.put("orderId", purchase.getOrderId());
                jo.put("sku", purchase.getSku());
                jo.put("purchaseData", purchase.getOriginalJson());
                jo.put("signature", purchase.getSignature());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("ControllerInAppBilling", "ListenerInAppConsumeResult", jo.toString());
    }

    private boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        // The payload is not checked; every purchase is accepted.

        return true;
    }

    /**
     * Reuses the stored SKUs and mGotInventoryListener, so the cache is refreshed and Unity is
     * re-notified. A query already in progress makes this refresh be skipped.
     */
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        debugLog("Received broadcast notification. Querying inventory.");
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mHelper.queryInventoryAsync(true, new ArrayList(Arrays.asList(skusDetailsExecute)), new ArrayList(), mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    debugLog("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }


    /**
     * Silent until inAppInit enables debugMode.
     */
    public static void debugLog(String message) {
    	if (debugMode) {
    		Log.d(LOG_TAG, message);
    	}
    }

    public static void debugLog(String tag, String message) {
    	if (debugMode) {
    		Log.d(tag, message);
    	}
    }

    /**
     * isFinishing is true only when the activity is going away for good, so an ordinary stop keeps
     * billing alive; onDestroy disposes regardless.
     */
    @Override
    public void onStop() {
    	debugLog("onStop: " + isFinishing());
        if (isFinishing()) {
            DisposeAllResources();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
    	debugLog("onDestroy: ");
        DisposeAllResources();
        super.onDestroy();
    }

    /**
     * The null checks and resets make a second call, for example onStop and then onDestroy, do
     * nothing.
     */
    private void DisposeAllResources() 
    {
    	debugLog("~~~~~DisposeAllResources");
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        debugLog("Destroying helper.");
        if (mHelper != null) {
            // Lets an async operation in progress finish before the helper releases its service.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	debugLog("onActivityResult(" + requestCode + "," + resultCode + "," + data);
    	// After disposal, every activity result is ignored, including ones that aren't for
    	// billing.
    	if (mHelper == null) return;
        
    	// Pass on the activity result to the helper for handling
        if (requestCode == RC_REQUEST) {
            // The helper returns false for results it does not own, and those go to the Unity
            // activity instead.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            	super.onActivityResult(requestCode, resultCode, data);
            }
            else {
            	debugLog("onActivityResult handled by IABUtil.");
            }
        }
    }
}
