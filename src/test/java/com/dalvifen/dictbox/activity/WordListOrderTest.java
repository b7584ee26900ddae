/*
 * Drives the list-management screen through Robolectric the way a user would: it adds lists
 * through the name dialog, drags a row, renames a checked row and deletes another, and checks each
 * step against the "wordlist-info" array in the app preferences. The helpers share the main
 * looper. idle() runs posted work, so a dialog fragment is attached before answerNameDialog looks
 * it up by tag. laidOut() must run before any getChildAt call, because an unmeasured ListView has
 * no child rows. reloadLists() runs after each test.
 */
package com.dalvifen.dictbox.activity;

import static com.dalvifen.dictbox.WordListTestSupport.listOf;
import static com.dalvifen.dictbox.WordListTestSupport.reloadLists;
import static com.dalvifen.dictbox.WordListTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictboxxth.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** C3: managing word lists (WordListOrderActivity, opened from the star dialog's "Manage lists" row). */
@RunWith(RobolectricTestRunner.class)
public class WordListOrderTest {
    @After
    public void forgetLists() {
        reloadLists();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the list names in stored order. A missing array gives an empty result, because the
     * null check is part of the loop condition. Each entry must be a JSON object, since
     * optJSONObject returns null otherwise and the call on it would then throw.
     */
    List<String> storedLists() {
        List<String> names = new ArrayList<>();
        JSONArray info = DictBoxApp.getPreferences().optJSONArray("wordlist-info");
        for (int i = 0; info != null && i < info.length(); i++)
            names.add(info.optJSONObject(i).optString("name"));
        return names;
    }

    /**
     * Searches the view tree depth-first for the first EditText. It returns the view itself when
     * it is one, and null when no descendant is. The instanceof test in the loop condition stops
     * the search at leaf views without casting them.
     */
    EditText editor(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editor(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Types a name into the name dialog and presses OK. */
    void answerNameDialog(WordListOrderActivity activity, String name) {
        // Runs pending main-looper work so the fragment shown by the preceding menu or button
        // click is attached before it is looked up by tag.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddNewBookMarkDialog");
        // The text box is found by searching the whole dialog window, so this works whatever the
        // dialog's layout nesting is.
        editor(dialog.getDialog().getWindow().getDecorView()).setText(name);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the OK handler finish before the caller reads the stored lists.
        idle();
    }

    /** Lays the list out again, so its rows show the adapter as it now is. */
    ListView laidOut(ListView list) {
        // An exact 480 by 800 pixel pass is enough room for the two rows these tests create;
        // without a measure and layout the list has no child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * The position indexes laid-out child views, which match adapter positions only while the list
     * is scrolled to the top.
     */
    void check(ListView list, int position, boolean checked) {
        ((CheckBox) laidOut(list).getChildAt(position).findViewById(R.id.checkBoxSelection)).setChecked(checked);
    }

    @Test
    public void listsAreCreatedReorderedRenamedAndDeleted() throws Exception {
        final WordListOrderActivity activity = Robolectric.buildActivity(WordListOrderActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        answerNameDialog(activity, "Travel");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        answerNameDialog(activity, "Food");
        // A third add with a name already in use leaves the stored names unchanged, as the
        // assertion below shows.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        answerNameDialog(activity, "Food");
        assertEquals(List.of("Travel", "Food"), storedLists());
        // Puts one word in each list so the rename can be shown to keep a list's contents.
        listOf("Travel", "road");
        listOf("Food", "bread");

        // drag the first row below the last one
        ListView lists = laidOut((ListView) activity.findViewById(R.id.dragSortListView));
        // The press is 5 pixels below the first row's top and the release is 2 pixels above the
        // second row's bottom, so the drop lands inside the last row and the stored order becomes
        // swapped.
        float y = lists.getChildAt(0).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        lists.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        lists.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, lists.getChildAt(1).getBottom() - 2, 0));
        assertEquals(List.of("Food", "Travel"), storedLists());

        check(lists, 0, true);
        activity.findViewById(R.id.tv_Rename).performClick();
        answerNameDialog(activity, "Meals");
        // The test polls the stored names until "Meals" appears, rather than asserting straight
        // away.
        waitFor(() -> storedLists().contains("Meals"));
        assertEquals(List.of("Meals", "Travel"), storedLists());
        // The lists are reloaded before the lookup, so the word is checked in freshly loaded
        // lists.
        reloadLists();
        assertTrue(WordListManager.getInstance().getWordList("Meals").containsWord("bread"));

        // the renamed list stays checked: only Travel is to go
        check(lists, 0, false);
        check(lists, 1, true);
        activity.findViewById(R.id.tv_Delete).performClick();
        // Confirms the deletion prompt, which is the latest alert dialog shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Meals"), storedLists());
        // Deleting a list removes its JSON file from the data folder as well as its preference
        // entry.
        assertFalse(new File(WordListManager.getDataFolder("") + "/Travel.json").exists());
    }
}
