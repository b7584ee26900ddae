/*
 * Walks through choosing web dictionaries for a language, then reordering and removing them, and
 * checks the saved ONLINE_DICTS preference after each step through titles(). The add action of
 * ReOrderActivity opens the language list, and a language item starts the list of sites for that
 * language. The site switches are flipped, and that screen is paused and stopped before the
 * preference is read. An online lookup then shows one tab per saved site, and drags on the reorder
 * list move or remove entries.
 */
package com.dalvifen.dictbox;

import static com.dalvifen.dictbox.AppServerSupport.drag;
import static com.dalvifen.dictbox.AppServerSupport.startServer;
import static com.dalvifen.dictbox.AppServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.WebDictsLangActivity;
import com.dalvifen.dictbox.activity.WebDictsOfLangActivity;
import com.dalvifen.dictboxxth.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** D4: web dictionaries are chosen by language, then reordered and removed. */
@RunWith(RobolectricTestRunner.class)
public class WebDictsJobsTest {

    /**
     * Joins the title of each saved dictionary with commas in stored order, for example
     * Wikipedia,Wiktionary; an empty array gives an empty string.
     */
    static String titles() throws Exception {
        JSONArray saved = DictBoxApp.getPreferences().getJSONArray(PrefKeys.ONLINE_DICTS);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < saved.length(); i++)
            sb.append(i > 0 ? "," : "").append(saved.getJSONObject(i).getString("title"));
        return sb.toString();
    }

    @Test
    public void chooseReorderAndRemoveWebDictionaries() throws Exception {
        startServer();
        ReOrderActivity manager = Robolectric.buildActivity(ReOrderActivity.class, new Intent()).setup().get();
        shadowOf(manager).clickMenuItem(R.id.action_add);
        Intent langsIntent = shadowOf(manager).getNextStartedActivity();

        WebDictsLangActivity langs = Robolectric.buildActivity(WebDictsLangActivity.class, langsIntent).setup().get();
        ListView langList = langs.findViewById(R.id.listViewDicts);
        // Two languages load; item 1 carries the code vi, as the next check confirms.
        waitFor(() -> langList.getAdapter() != null && langList.getAdapter().getCount() == 2);
        langList.performItemClick(null, 1, 1);
        Intent ofLangIntent = shadowOf(langs).getNextStartedActivity();
        assertEquals("vi", ofLangIntent.getStringExtra("mLangCode"));

        ActivityController<WebDictsOfLangActivity> ofLang =
                Robolectric.buildActivity(WebDictsOfLangActivity.class, ofLangIntent).setup();
        ListView dictList = ofLang.get().findViewById(R.id.listViewDicts);
        waitFor(() -> dictList.getAdapter() != null && dictList.getChildCount() == 2);
        ((SwitchCompat) dictList.getChildAt(0).findViewById(R.id.switchButton)).performClick();
        ((SwitchCompat) dictList.getChildAt(1).findViewById(R.id.switchButton)).performClick();
        // The screen is paused and stopped before the saved titles are read back from the
        // preference.
        ofLang.pause().stop();
        assertEquals("Wikipedia,Wiktionary", titles());

        // A saved site switched off and on again stays, and keeps its tab in an online lookup.
        ActivityController<WebDictsOfLangActivity> reopened =
                Robolectric.buildActivity(WebDictsOfLangActivity.class, ofLangIntent).setup();
        ListView sites = reopened.get().findViewById(R.id.listViewDicts);
        waitFor(() -> sites.getAdapter() != null && sites.getChildCount() == 2);
        SwitchCompat site = sites.getChildAt(1).findViewById(R.id.switchButton);
        // Two clicks switch the second site off and then on again; the saved list and its order
        // stay unchanged.
        site.performClick();
        site.performClick();
        reopened.pause().stop();
        assertEquals("Wikipedia,Wiktionary", titles());
        DictBoxApp.putPreference(PrefKeys.USER_UPGRADED, true);
        ViewPager tabs = Robolectric.buildActivity(OnlineActivity.class, OnlineScreensJobsTest.onlineDictsIntent(0, "apple"))
                .setup().get().findViewById(R.id.viewPager);
        // Two tabs, the first titled Wikipedia, match the two saved sites in their saved order.
        assertEquals(2, tabs.getAdapter().getCount());
        assertEquals("Wikipedia", tabs.getAdapter().getPageTitle(0));

        ActivityController<ReOrderActivity> again = Robolectric.buildActivity(ReOrderActivity.class, new Intent()).setup();
        ListView order = again.get().findViewById(R.id.dragSortListView);
        // Dragging row 0 onto row 1 with false as the last argument swaps them; the drag below
        // passes true and leads to a confirmation and a removal.
        drag(order, 0, 1, false);
        assertEquals("Wiktionary,Wikipedia", titles());

        // Delete on a checked row asks about it by name, quoted once.
        ((CheckBox) order.getChildAt(0).findViewById(R.id.checkBoxSelection)).setChecked(true);
        again.get().findViewById(R.id.tv_Delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The message names the checked row's title, quoted once.
        assertEquals("Are you sure you want to delete 'Wiktionary'?", shadowOf(ask).getMessage().toString());
        // No keeps the entry, and the box is unchecked again so it plays no part in the drag
        // below.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ((CheckBox) order.getChildAt(0).findViewById(R.id.checkBoxSelection)).setChecked(false);

        // Row 1 is now Wikipedia; dragging it with the remove flag brings up a dialog, and Yes
        // followed by an idle looper removes it.
        drag(order, 1, 1, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        again.pause().stop();
        assertEquals("Wiktionary", titles());
    }
}
