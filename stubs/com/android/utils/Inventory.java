// Stand-in for the billing helper's inventory (com.android.utils): what one query found, the details of
// the skus asked for and the owned purchases, each by sku. IabHelper fills it.
package com.android.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
