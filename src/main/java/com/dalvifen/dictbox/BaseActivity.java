/*
 * Common base for the app's activities. On create it turns the stored theme choice into a
 * night-mode setting and registers with the app object, and each lifecycle callback reports to
 * that object. On resume it marks itself resumed, rebuilds the ad banner inside the view found by
 * findAdContainer, and then hides the viewAdsContainer view if the user is upgraded. Subclasses
 * can override findAdContainer to supply another container, or set adBlocked to suppress the
 * banner.
 */
package com.dalvifen.dictbox;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.dalvifen.dictbox.newiap.UpgradedToPremiumActivity;
import com.dalvifen.dictboxxth.R;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Changed only by updateDarkMode, so isDarkMode returns false until that method has run.
     */
    protected boolean darkMode = false;
    /**
     * True from onResume until onPause.
     */
    public boolean resumed = false;
    protected ViewGroup adContainer;
    protected boolean adBlocked;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        int themeMode = ApiUtils.getThemeMode(getApplicationContext());

        // 0 follows the system, 1 forces light and 2 forces dark; any other value leaves the night
        // mode as it was. setDefaultNightMode is static, so the choice applies to the whole app
        // and not only to this activity.
        switch (themeMode)
        {
            case 0:
                // system default
                getDelegate().setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 1:
                // light
                getDelegate().setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 2:
                // dark mode
                getDelegate().setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
                break;
        }


        DictBoxApp.getInstance().setMainActivity(this);
        DictBoxApp.logSelectContent("activity", this.getClass().getSimpleName(), "oncreate");
    }


    @Override
    protected void onDestroy() {
        DictBoxApp.getInstance().clearMainActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        DictBoxApp.getInstance().onMainActivityPaused(this);
        // Cleared before super.onPause, so the flag is already false while the platform pause work
        // runs.
        this.resumed = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        DictBoxApp.getInstance().onMainActivityResumed(this);
        updateAdBanner();
        hideAdsIfPremium();

    }

    /**
     * The container is emptied on every call, so repeated resumes never stack banners. It is
     * hidden when the user is upgraded, when adBlocked is set, or when ads are not yet
     * initialised. If getBannerAd returns null, the container stays empty and keeps whatever
     * visibility it had before.
     */
    void updateAdBanner()
    {
        Log.d("text", "checkToShowHideAdbanner:" +  DictBoxApp.getInstance().upgradedFlag);


        adContainer = findAdContainer();
        if (adContainer == null)
            return;

        adContainer.removeAllViews();

        if (DictBoxApp.isUpgraded() ||
                adBlocked ||
                !DictBoxApp.getInstance().adsInitialized) {
            adContainer.setVisibility(View.GONE);
        }
        else {
            Log.d("text", "checkToShowHideAdbanner_now");

            adContainer .setBackgroundColor(Color.TRANSPARENT);

            View adView = DictBoxApp.getInstance().getBannerAd(this);
            if (adView == null)
                return;
            // A banner view that is still attached to another parent cannot be added to a second
            // one, because Android throws in that case, so it is detached first.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adContainer.addView(adView);

            adContainer.setVisibility(View.VISIBLE);

        }



    }


    @Override
    protected void onStart() {
        super.onStart();
        DictBoxApp.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        DictBoxApp.getInstance().onActivityStopped(this);
        super.onStop();
    }
    /**
     * Does nothing unless the user is upgraded. In that case it hides the viewAdsContainer view
     * and sets the app's purchased flag. Any exception is ignored, including a cast failure when
     * that view is not a LinearLayout.
     */
    public void hideAdsIfPremium()
    {
        boolean upgraded = DictBoxApp.getInstance().isUpgraded();
        if (upgraded)
        try
        {
            LinearLayout baseLayout = (LinearLayout) this.findViewById(R.id.viewAdsContainer);
            if (baseLayout != null)
                baseLayout.setVisibility(View.GONE);
            DictBoxApp.getInstance().purchased = true;
        }catch(Exception ex)
        {

        }
    }
    public float pixelsToDp(int pixels)
    {


        //First get the WindowManager and then the default display
        android.view.Display display=getWindowManager().getDefaultDisplay();

        //get the device metrics
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        //now calculate the dp from the screen density
        float dp=((float)pixels)/getResources().getDisplayMetrics().density;
        return dp;

    }
    public void updateDarkMode() {
        // Keeps only the night bits of uiMode; an undefined night state leaves darkMode unchanged.
        int mode = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;

        switch (mode) {
            case Configuration.UI_MODE_NIGHT_YES:
                darkMode = true;
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                darkMode = false;
                break;

        }

    }
    public boolean isDarkMode() {



        return darkMode;
    }

    public void openPremiumScreen() {
        startActivity(new Intent(this, UpgradedToPremiumActivity.class));
        // The new screen slides up while this one stays in place.
        overridePendingTransition(R.anim.slide_up, R.anim.stay);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns null when the layout has no viewAdsContainer, and updateAdBanner then does nothing.
     */
    public ViewGroup findAdContainer() {
        return  (ViewGroup) this.findViewById(R.id.viewAdsContainer);

    }
}
