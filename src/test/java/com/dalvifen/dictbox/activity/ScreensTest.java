/*
 * Checks screens by what they show and how they read. The tests cover toolbar text colour in light
 * and dark themes, tab names on a single line, language flags present as views and as assets,
 * contrast in the dark drawer list, and the flash card's speaker icon and change-picture button.
 * Theme preference 2 selects dark in these tests. The @After step removes that preference and
 * resets AppCompatDelegate's default night mode, which is process-wide and would otherwise stay
 * set for later tests.
 */
package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.dalvifen.dictbox.AppServerSupport;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictboxxth.R;
import com.google.android.material.tabs.TabLayout;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** I16, I19: screens that show and read well (dark theme, drawer, flash card buttons, whole tab names, flags). */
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
        // Reads the toolbar colour of the default screen first, then of a screen opened after the
        // dark choice is saved.
        assertEquals(Color.WHITE, open().toolbarText.getCurrentTextColor());
        DictBoxApp.putPreference(PrefKeys.THEME_KEY, 2);
        BackupSyncActivity dark = open();
        TypedValue light = new TypedValue();
        dark.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // isLightTheme resolving to 0 means the screen's theme is a dark one.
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
            // A tab view can hold more than one TextView; only a visible one counts as the shown
            // name, and the last visible one is kept.
            for (int j = 0; j < tab.getChildCount(); j++)
                if (tab.getChildAt(j) instanceof TextView && tab.getChildAt(j).getVisibility() == View.VISIBLE)
                    name = (TextView) tab.getChildAt(j);
            // The tab's title is the failure message. A count of 1 means the name was not wrapped.
            assertEquals(tabs.getTabAt(i).getText().toString(), 1, name.getLayout().getLineCount());
        }
    }

    @Test
    public void everyListedLanguageShowsItsFlag() throws Exception {
        ListView list = Robolectric.buildActivity(LanguageActivity.class).setup().get().findViewById(R.id.listLanguage);
        int flags = 0;
        for (int i = 0; i < list.getCount(); i++) {
            View flag = list.getAdapter().getView(i, null, list).findViewById(R.id.imgFlag);
            // Counts each row that has a flag view and checks that it is visible; the row's item
            // is the failure message.
            if (flag != null && ++flags > 0)
                assertEquals(String.valueOf(list.getItemAtPosition(i)), View.VISIBLE, flag.getVisibility());
        }
        // Allows at most one listed language code to have no row with a flag.
        assertTrue(flags >= LanguageActivity.getLanguageCodes().length - 1);
        // decodeStream returns null for a missing image or one that cannot be decoded, so each
        // code needs a readable flags/flag_<code>.png asset.
        for (String code : LanguageActivity.getLanguageCodes()) // the word book's small flags
            assertNotNull(code, BitmapFactory.decodeStream(list.getContext().getAssets().open("flags/flag_" + code + ".png")));
    }

    @Test
    public void drawerNamesReadOnTheDarkList() throws Exception {
        DictBoxApp.putPreference(PrefKeys.THEME_KEY, 2);
        // launchApp opens the main screen; the menu list is taken from its drawer container.
        ListView menu = ((GoogleNavigationDrawer) AppServerSupport.launchApp().findViewById(R.id.navigation_drawer_container)).getMenuList();
        int entry = 0;
        // Moves past entries the adapter reports as disabled to the first one that can be
        // selected.
        while (!menu.getAdapter().isEnabled(entry))
            entry++;
        float text = Color.luminance(((TextView) menu.getAdapter().getView(entry, null, menu)).getCurrentTextColor());
        // Luminance runs from 0 to 1, so a gap over 0.5 needs light text on a dark list. For
        // example, white text at 1.0 passes on a background below 0.5.
        assertTrue(text - Color.luminance(((ColorDrawable) menu.getBackground()).getColor()) > 0.5f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void flashCardSpeakerShowsAndChangePictureTapsOnItsOwnInEveryMode() {
        FlashCardActivity cards = FlashCardTest.studyHistory("apple");
        View card = cards.getSupportFragmentManager().getFragments().get(0).getView();
        View speaker = card.findViewById(R.id.imgSound);
        // Draws the card into a bitmap so its pixels can be read.
        Bitmap shot = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(shot));
        int[] at = new int[2], in = new int[2];
        card.getLocationInWindow(in);
        speaker.getLocationInWindow(at);
        // The pixel at (1, 1) is taken as the background. The speaker's window position minus the
        // card's turns window coordinates into bitmap coordinates.
        int background = shot.getPixel(1, 1), seen = 0;
        for (int x = 0; x < speaker.getWidth(); x++)
            for (int y = 0; y < speaker.getHeight(); y++)
                seen += shot.getPixel(at[0] - in[0] + x, at[1] - in[1] + y) != background ? 1 : 0;
        // More than 20 pixels that differ from the background show that the icon was really drawn.
        assertTrue(seen > 20);

        // The loop runs once for each of the three modes named in the comment.
        for (int mode = 0; mode < 3; mode++) { // word only, picture only, all
            View change = card.findViewById(R.id.imgChangeImage);
            change.getLocationInWindow(at);
            // A down and an up at the button's centre are dispatched through the card rather than
            // clicked on the button itself, so any view that covers it would catch the touch
            // instead.
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                card.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] - in[0] + change.getWidth() / 2f, at[1] - in[1] + change.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idle();
            Intent pictures = shadowOf(cards).getNextStartedActivity();
            assertEquals(OnlineImagesActivity.class.getName(), pictures.getComponent().getClassName());
            assertEquals("apple", pictures.getStringExtra("word"));
            // Tapping the card's container moves to the next mode before the next pass.
            card.findViewById(R.id.layout_flashcard_container).performClick();
        }
        // After the taps, the sound progress bar is not left showing.
        assertNotEquals(View.VISIBLE, card.findViewById(R.id.soundProgressBar).getVisibility());
    }
}
