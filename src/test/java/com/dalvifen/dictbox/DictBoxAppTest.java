/*
 * Checks two things: preferences saved before onCreate runs again are read back, and a removed key
 * stays absent. It also checks that isUpgraded follows only the USER_UPGRADED preference and not
 * the instance fields isUpgraded, upgradedFlag or purchased.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictBoxAppTest {
    @Test
    public void preferencesAreReadBackAfterARestart() {
        DictBoxApp app = (DictBoxApp) RuntimeEnvironment.getApplication();
        DictBoxApp.putPreference(PrefKeys.FONT_SIZE, 18);
        DictBoxApp.putPreference(PrefKeys.THEME_KEY, 2);
        // THEME_KEY is removed before the save, so it must be missing after the reload.
        DictBoxApp.removePreference(PrefKeys.THEME_KEY);
        DictBoxApp.savePreferences();

        // Running onCreate again stands for a restart and re-reads the saved preferences.
        app.onCreate();

        assertEquals(18, DictBoxApp.getPreferences().optInt(PrefKeys.FONT_SIZE));
        assertFalse(DictBoxApp.getPreferences().has(PrefKeys.THEME_KEY));
    }

    @Test
    public void onlyTheRecordedPurchaseUpgrades() {
        DictBoxApp app = DictBoxApp.getInstance();
        app.isUpgraded = true;
        app.upgradedFlag = true;
        app.purchased = true;
        // All three fields set to true still give false.
        assertFalse(DictBoxApp.isUpgraded());

        DictBoxApp.putPreference(PrefKeys.USER_UPGRADED, true);
        assertTrue(DictBoxApp.isUpgraded());
    }
}
