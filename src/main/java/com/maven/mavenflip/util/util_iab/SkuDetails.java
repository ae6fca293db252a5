/*
 * Immutable product record: keeps the item type and raw JSON as given, and reads productId, title
 * and price from the JSON once, in the constructor.
 */
package com.maven.mavenflip.util.util_iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the in-app billing service, read from the JSON that getSkuDetails returns.
 */
public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String title;
    private final String price;
    private final String json;

    /**
     * Throws JSONException only when the text is not a JSON object; missing keys become empty
     * strings through optString.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        title = o.optString("title");
        price = o.optString("price");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // Prints the raw JSON, so fields not parsed here still show.
        return "SkuDetails:" + json;
    }
}
