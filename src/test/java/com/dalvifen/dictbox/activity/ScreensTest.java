package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictboxxth.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** I16: screens that show and read well (dark theme). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @After
    public void lightAgain() {
        DictBoxApp.removePreference(PrefKeys.THEME_KEY);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    BackupSyncActivity open() {
        return Robolectric.buildActivity(BackupSyncActivity.class).setup().get();
    }

    @Test
    public void titleReadsOnTheBarAndTheDarkChoiceShows() {
        assertEquals(Color.WHITE, open().toolbarText.getCurrentTextColor());
        DictBoxApp.putPreference(PrefKeys.THEME_KEY, 2);
        BackupSyncActivity dark = open();
        TypedValue light = new TypedValue();
        dark.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        assertEquals(Color.WHITE, dark.toolbarText.getCurrentTextColor());
    }
}
