package com.google.android.gms.tagmanager;

import android.content.Context;

import java.util.Map;

/**
 * Keeps the top-level "referrer" of a data layer update, as InstallReferrerService does with its
 * intent extra.
 */
class ReferrerListener implements DataLayer.DataLayerListener {
    private final Context context;

    ReferrerListener(Context context) {
        this.context = context;
    }

    @Override
    public void onDataChanged(Map<String, Object> update) {
        Object referrer = update.get("referrer");
        if (referrer != null) {
            ReferrerHandler.handleReferrer(this.context, referrer.toString());
        }
    }
}
