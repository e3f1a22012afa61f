// Stand-in for the billing helper's product details (com.android.utils): the store's details JSON of one sku.
package com.android.utils;

public class SkuDetails {
    private final String mJson;

    SkuDetails(String json) {
        mJson = json;
    }

    public String getJson() { return mJson; }
}
