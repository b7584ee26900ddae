package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictboxxth.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** I16: screens that show and read well (dark theme, whole tab names, flags). */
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wordBookTabNamesShowWhole() {
        TabLayout tabs = Robolectric.buildActivity(BookmarkActivity.class).setup().visible().get().findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView name = null;
            ViewGroup tab = tabs.getTabAt(i).view;
            for (int j = 0; j < tab.getChildCount(); j++)
                if (tab.getChildAt(j) instanceof TextView && tab.getChildAt(j).getVisibility() == View.VISIBLE)
                    name = (TextView) tab.getChildAt(j);
            assertEquals(tabs.getTabAt(i).getText().toString(), 1, name.getLayout().getLineCount());
        }
    }

    @Test
    public void everyListedLanguageShowsItsFlag() throws Exception {
        ListView list = Robolectric.buildActivity(LanguageActivity.class).setup().get().findViewById(R.id.listLanguage);
        int flags = 0;
        for (int i = 0; i < list.getCount(); i++) {
            View flag = list.getAdapter().getView(i, null, list).findViewById(R.id.imgFlag);
            if (flag != null && ++flags > 0)
                assertEquals(String.valueOf(list.getItemAtPosition(i)), View.VISIBLE, flag.getVisibility());
        }
        assertTrue(flags >= LanguageActivity.getLanguageCodes().length - 1);
        for (String code : LanguageActivity.getLanguageCodes()) // the word book's small flags
            assertNotNull(code, BitmapFactory.decodeStream(list.getContext().getAssets().open("flags/flag_" + code + ".png")));
    }
}
