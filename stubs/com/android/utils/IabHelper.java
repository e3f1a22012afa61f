// Stand-in for Google Play In-app Billing and its helper (com.android.utils.IabHelper); the store is not
// rebuilt. Setup succeeds and listeners are called back at once; each sku asked for is a product; the store
// owns nothing (it answers unpaid) until its purchase screen, an activity started for result, answers paid.
// What the store owns is kept in the app's shared preferences "store", by purchase token. Signatures are
// verified for real: SHA1withRSA with the base64 X.509 RSA public key.
package com.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mPublicKey;
    private boolean mDebugLog;
    private String mDebugTag;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Calls back success at once in this stub, unlike the library's IabHelper, which first binds
     * to the Play billing service and reports setup later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Runs and calls back on the caller's thread here; the library's helper queries on a
     * background thread and posts its result to the main thread.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotAsync();
        Inventory inv = new Inventory();
        for (Purchase purchase : owned()) {
            if (verify(purchase)) inv.mPurchaseMap.put(purchase.getSku(), purchase);
        }
        if (querySkuDetails) {
            for (String sku : moreItemSkus) {
                inv.mSkuMap.put(sku, new SkuDetails("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\"}"));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        checkNotAsync();
        for (Purchase purchase : owned()) {
            if (purchase.getSku().equals(sku)) {
                listener.onIabPurchaseFinished(new IabResult(7, "Item already owned: " + sku), null);
                return;
            }
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // Starts a plain activity for result, whereas the library's helper gets a buy intent from
        // the billing service and starts it with startIntentSenderForResult.
        act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", extraData), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        int response = data == null ? 1 : data.getIntExtra("RESPONSE_CODE", 1);
        if (resultCode != Activity.RESULT_OK || response != 0) {
            listener.onIabPurchaseFinished(new IabResult(response == 0 ? 1 : response, "Purchase not made."), null);
            return true;
        }
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase;
        try {
            purchase = new Purchase("inapp", json, signature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(6, "Bad purchase data: " + e.getMessage()), null);
            return true;
        }
        store().edit().putString(purchase.getToken(), new JSONArray().put(json).put(signature).toString()).apply();
        if (verify(purchase)) {
            listener.onIabPurchaseFinished(new IabResult(0, "Purchase successful."), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(6, "Signature verification failed for sku " + purchase.getSku()), purchase);
        }
        return true;
    }

    /**
     * Consumes and calls back on the caller's thread, while the library's helper consumes on a
     * background thread and calls back on the main thread.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkNotAsync();
        if (store().contains(purchase.getToken())) {
            store().edit().remove(purchase.getToken()).apply();
            listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned: " + purchase.getSku()));
        }
    }

    public void disposeWhenFinished() {
        mPurchaseListener = null;
    }

    private void checkNotAsync() throws IabAsyncInProgressException {
        if (mPurchaseListener != null) throw new IabAsyncInProgressException("The purchase screen is still open.");
    }

    private SharedPreferences store() {
        return mContext.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    private List<Purchase> owned() {
        List<Purchase> purchases = new ArrayList<>();
        for (Object kept : store().getAll().values()) {
            try {
                JSONArray a = new JSONArray((String) kept);
                purchases.add(new Purchase("inapp", a.getString(0), a.optString(1)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return purchases;
    }

    private boolean verify(Purchase purchase) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            sig.update(purchase.getOriginalJson().getBytes());
            return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            if (mDebugLog) Log.d(mDebugTag, "Signature verification failed: " + e);
            return false;
        }
    }
}
