/*
 * Reads a loan's loaned_assets; when the key is missing, a fresh empty array is returned but not
 * stored in the bean.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/**
 * A loan of assets: loaned_assets holds {asset: {id}} records.
 */
public class AssetLoanBean extends EntityBeanObject {

    public JSONArray getLoanedAssets() {
        JSONArray assets = optJSONArray("loaned_assets");
        return assets == null ? new JSONArray() : assets;
    }
}
