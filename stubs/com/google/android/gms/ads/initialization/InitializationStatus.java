// Stand-in for the Mobile Ads SDK's initialization status (not served): carries nothing here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
