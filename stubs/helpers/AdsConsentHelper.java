// Stand-in for the ads consent form (the consent SDK is not served): nothing to show.
package helpers;

import android.app.Activity;
import android.util.Log;

public class AdsConsentHelper {
    private static final AdsConsentHelper instance = new AdsConsentHelper();

    public static AdsConsentHelper getInstance() {
        return instance;
    }

    public void showConsent(Activity activity, boolean force) {
        Log.d("AdsConsent", "no consent form here");
    }
}
