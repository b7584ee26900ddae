/*
 * Checks the premium purchase screen against a BillingProcessor whose owned purchases are kept in
 * a SharedPreferences store named by BillingProcessor.STORE, which the test can write into
 * directly. openPremiumScreen follows the Intent that CameraActivity.openPremiumScreen starts,
 * builds the premium screen from it and idles the main looper before returning. The tests then
 * press the buy and restore buttons and check four things: the upgrade flag, the stored
 * USER_UPGRADED preference, the status text and the latest toast.
 */
package com.dalvifen.dictbox.newiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.activity.CameraActivity;
import com.dalvifen.dictboxxth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** H2: the premium screen over the billing stand-in, which never completes a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {

    private UpgradedToPremiumActivity openPremiumScreen() {
        // Opened the way every screen opens it: BaseActivity.openPremiumScreen.
        CameraActivity from = Robolectric.buildActivity(CameraActivity.class).setup().get();
        from.openPremiumScreen();
        // The premium screen is built from the exact Intent the camera screen started, so its
        // target and extras are the ones the app sends.
        Intent intent = shadowOf(from).getNextStartedActivity();
        UpgradedToPremiumActivity screen = Robolectric.buildActivity(UpgradedToPremiumActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private String status(UpgradedToPremiumActivity screen) {
        return ((TextView) screen.findViewById(R.id.textStatus)).getText().toString();
    }

    @Test
    public void buyingAndRestoringStayUnpaid() {
        UpgradedToPremiumActivity screen = openPremiumScreen();
        assertEquals("Subscribe: Yearly", ((TextView) screen.findViewById(R.id.btnSubscribe)).getText().toString());
        assertTrue(screen.billingManager.isBillingReady());

        // Subscribe and buy-once never complete a purchase here, so only the restore press gives a
        // visible result, the toast checked below.
        screen.findViewById(R.id.btnSubscribe).performClick();
        screen.findViewById(R.id.btnBuyOnce).performClick();
        screen.findViewById(R.id.btnRestore).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("No previous purchases were found.", ShadowToast.getTextOfLatestToast());
        assertFalse(DictBoxApp.isUpgraded());
        // The default of true means this assertion passes only if false is actually stored under
        // USER_UPGRADED.
        assertFalse(DictBoxApp.getPreferences().optBoolean(PrefKeys.USER_UPGRADED, true));
        assertEquals(screen.getString(R.string.text_premium_inactive), status(screen));
    }

    @Test
    public void onlyARenewingSubscriptionOrTheNoAdsPurchaseUpgrades() {
        // The owned purchases are written into the stand-in's store here, by the test alone.
        Context context = DictBoxApp.getInstance();
        // Records a monthly subscription as false, meaning not renewing, and a restore must not
        // upgrade on it. commit() writes synchronously, so the store is filled before the restore
        // reads it.
        context.getSharedPreferences(BillingProcessor.STORE, Context.MODE_PRIVATE).edit()
                .putBoolean("subscription:sub.monthly", false).commit();
        UpgradedToPremiumActivity screen = openPremiumScreen();
        screen.findViewById(R.id.btnRestore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a cancelled subscription does not count", DictBoxApp.isUpgraded());

        // Adding the one-time no-ads product as true is enough for the next restore to upgrade the
        // app, show the success toast and switch the status to active.
        context.getSharedPreferences(BillingProcessor.STORE, Context.MODE_PRIVATE).edit()
                .putBoolean("product:onenoads", true).commit();
        screen.findViewById(R.id.btnRestore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DictBoxApp.isUpgraded());
        assertEquals("All purchases have been restored.", ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.text_premium_active), status(screen));
    }
}
