/*
 * Tests the word reminder flow across its parts. The reminder screen's switch, plus button and
 * list picker write preferences and arm ReminderScheduler. Calling its AlarmReceiver by hand posts
 * one notification per call. The two dialog fragments report the user's choices to their
 * listeners. Word lists are built with WordListTestSupport.listOf. Each test ends by reloading the
 * lists and cancelling the scheduler, so an armed reminder does not carry into the next test.
 * idle() runs main-looper work; dialogs shown through fragment transactions need this before their
 * views can be read.
 */
package com.dalvifen.dictbox.activity;

import static com.dalvifen.dictbox.WordListTestSupport.listOf;
import static com.dalvifen.dictbox.WordListTestSupport.loadDictionaries;
import static com.dalvifen.dictbox.WordListTestSupport.reloadLists;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppServerSupport;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.flashcard.NotificationDialogFragment;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.WordListDialog;
import reminder.ReminderScheduler;

/** C5: the word reminder screen, the scheduled reminders it sets, and the reminder dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WordReminderTest {
    @After
    public void forgetLists() {
        reloadLists();
        ReminderScheduler.getInstance().cancel();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Delivers the alarm broadcast directly with an empty Intent, then returns the newest posted
     * notification, or null if none has been posted. Notifications from earlier calls stay in the
     * manager's list, so the last entry is taken as the one from this call.
     */
    Notification fireReminder() {
        new ReminderScheduler.AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void chosenListIsRemindedWordByWordSkippingRememberedWords() throws Exception {
        // Bookmarks holds three words, and Remembered holds "beta", which the reminders are
        // expected to skip.
        listOf("Bookmarks", "alpha", "beta", "gamma");
        listOf("Remembered", "beta");
        WordReminderActivity activity = Robolectric.buildActivity(WordReminderActivity.class).setup().get();

        ((SwitchCompat) activity.findViewById(R.id.switchButton)).setChecked(true);
        assertTrue(DictBoxApp.getPreferences().optBoolean("NOTIFICATION_ENABLED"));
        assertTrue(ReminderScheduler.getInstance().isActive());
        // One press of the plus button must leave the per-day count at 4, as asserted below.
        activity.findViewById(R.id.btnPlus).performClick();
        assertEquals(4, DictBoxApp.getPreferences().optInt("NUMBERNOTIFYWORDPERDAY"));

        ListView lists = activity.findViewById(R.id.listWords);
        // Row 0 of the list picker is expected to be Bookmarks, with its word count of three at
        // the end of the label.
        assertTrue(((TextView) lists.getAdapter().getView(0, null, lists).findViewById(R.id.tv_word)).getText().toString().endsWith("(3 words)"));
        shadowOf(lists).performItemClick(0);
        assertEquals("Bookmarks", DictBoxApp.getPreferences().optString(PrefKeys.SELECTED_WORDLIST));
        // Choosing a list schedules the next alarm with the system AlarmManager while the
        // scheduler stays active.
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertTrue(ReminderScheduler.getInstance().isActive());

        // The first alarm reminds "alpha". The notification's tap Intent carries the word and a
        // flag marking the launch as coming from a notification.
        Notification first = fireReminder();
        assertEquals("alpha", shadowOf(first).getContentTitle().toString());
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals("alpha", open.getStringExtra("word"));
        assertTrue(open.getBooleanExtra("open_from_notification", false));
        // The second alarm reminds "gamma": "beta" is passed over because it is in Remembered.
        assertEquals("gamma", shadowOf(fireReminder()).getContentTitle().toString());
        assertTrue(ReminderScheduler.getInstance().isActive());

        // Starting the app from the launcher keeps the reminder while it is on, and sets none when off.
        startMainScreen();
        assertTrue(ReminderScheduler.getInstance().isActive());
        ((SwitchCompat) activity.findViewById(R.id.switchButton)).setChecked(false);
        assertFalse(ReminderScheduler.getInstance().isActive());
        startMainScreen();
        assertFalse(ReminderScheduler.getInstance().isActive());
    }

    /**
     * Starts the app as the launcher does, through the package's launch Intent, after
     * AppServerSupport.startServer() has run.
     */
    void startMainScreen() throws Exception {
        AppServerSupport.startServer();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    @Test
    public void reminderDialogShowsThePlainMeaningAndReportsTheChoice() throws Exception {
        // The dictionaries must be loaded so that getPlainMeaning can find "apple".
        loadDictionaries();
        // A bare AppCompatActivity only hosts the fragment, so none of the app's own screens take
        // part.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<String> said = new ArrayList<>();
        ReminderDialogFragment dialog = new ReminderDialogFragment();
        dialog.setWord("apple");
        dialog.setListener(new ReminderDialogFragment.ReminderListener() {
            public void onRemember(String word) {
                said.add("remember " + word);
            }

            public void onDone(String word) {
                said.add("done " + word);
            }
        });
        dialog.show(host.getSupportFragmentManager(), "WordReminderAlertDialog");
        // Lets the show transaction commit, so that getView() below is not null.
        idle();

        String meaning = ((TextView) dialog.getView().findViewById(R.id.tvWordSimplyMeaning)).getText().toString();
        String plain = DictionaryManager.getInstance().getPlainMeaning("apple");
        assertTrue(plain.length() > 0);
        // The dialog shortens long meanings: above 100 characters it shows only the first 99. For
        // example, a 150-character meaning appears as characters 0 to 98.
        assertEquals(plain.length() > 100 ? plain.substring(0, 99) : plain, meaning);
        dialog.getView().findViewById(R.id.btnRemember).performClick();
        // Only the remember callback fires, exactly once, with the word that was set on the
        // dialog.
        assertEquals(List.of("remember apple"), said);
    }

    @Test
    public void notificationDialogStoresTheSwitchAndOffersTheListsWithCounts() {
        // History gets two words so that its row shows "(2 words)".
        listOf("History", "one", "two");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<WordListItem> picked = new ArrayList<>();
        NotificationDialogFragment dialog = new NotificationDialogFragment();
        dialog.setListener(new WordListDialog.WordListDialogListener() {
            public void onWordListSelected(WordListItem item) {
                picked.add(item);
            }

            public void onWordListAction(WordListItem item) {
            }

            public void onDismissed(String tag) {
            }

            public void onWordCopied(WordListItem item, String word) {
            }
        });
        dialog.show(host.getSupportFragmentManager(), "NotificationDialog");
        idle();

        ((SwitchCompat) dialog.getView().findViewById(R.id.switchButton)).setChecked(true);
        // Turning on the dialog's switch stores the same NOTIFICATION_ENABLED preference that the
        // reminder screen sets.
        assertTrue(DictBoxApp.getPreferences().optBoolean("NOTIFICATION_ENABLED"));
        ListView lists = dialog.getView().findViewById(R.id.listWords);
        // History is expected at position 1, not 0. The listener receives a WordListItem whose
        // fileName is the list name, whose type is 7, and whose display name ends with the word
        // count.
        shadowOf(lists).performItemClick(1);
        assertEquals("History", picked.get(0).fileName);
        assertEquals(7, picked.get(0).type);
        assertTrue(picked.get(0).name.endsWith("(2 words)"));
    }
}
