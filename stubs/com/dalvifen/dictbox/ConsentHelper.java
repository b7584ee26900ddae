// Stand-in for the consent helper over the consent SDK (not served): no consent region, so ads may be requested and no form shows.
package com.dalvifen.dictbox;

import android.app.Activity;
import android.content.Context;

import consent.ConsentError;

public class ConsentHelper {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(ConsentError error);
    }

    private static ConsentHelper instance;

    public static synchronized ConsentHelper getInstance(Context context) {
        if (instance == null)
            instance = new ConsentHelper();
        return instance;
    }

    /** Nothing to ask: the listener hears at once that no error happened. */
    public void requestConsent(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public boolean canRequestAds() {
        return true;
    }

    public boolean isPrivacyOptionsRequired() {
        return false;
    }

    public void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
