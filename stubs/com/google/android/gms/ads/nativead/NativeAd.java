// Stand-in for the Mobile Ads native ad (play-services-ads is not served); no ad is ever loaded here.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
