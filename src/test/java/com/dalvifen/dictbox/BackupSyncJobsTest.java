/*
 * Drives the account and backup/sync screens under Robolectric and checks what reaches the remote
 * Firebase database by reading it back directly. Before each test, AsyncTasks are set to run
 * inline. The main looper is then advanced with idle so that posted callbacks and later uploads
 * get to run. After each test the FirebaseManager and WordListManager singletons are dropped, so
 * the next test builds fresh ones. The helper signIn completes sign-in by replaying the result of
 * the activity the screen started, and remote reads one database path synchronously.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvifen.dictbox.activity.AccountActivity;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictboxxth.R;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Jobs G1, G2: sign in and out, then backup and sync of word lists through the remote store. */
@RunWith(RobolectricTestRunner.class)
public class BackupSyncJobsTest {
    /**
     * Path prefix of the signed-in user's words in the remote store. Each child key is the list
     * name, two underscores, then the word, as in "Bookmarks__apple".
     */
    static final String USER_WORDS = "words/user@localhost/";

    @Before
    public void runTasksInPlace() {
        // With Runnable::run, every AsyncTask does its background work on the test thread when it
        // is executed. Only its results posted to the main looper still need idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void forgetSingletons() throws Exception {
        // The FirebaseManager singleton sits in a private static field, so reflection is the only
        // way to reset it.
        Field instance = FirebaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Unregister before clearing; otherwise the old instance stays subscribed on the default
        // EventBus and keeps receiving events during later tests, alongside the new one.
        if (instance.get(null) != null)
            EventBus.getDefault().unregister(instance.get(null));
        instance.set(null, null);
        WordListManager.instance = null;
    }

    static void idle(int seconds) {
        // idleFor advances the paused main looper's clock by the given seconds and runs every task
        // due by then. idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A tap on the screen's sign-in button, answered by the sign-in screen. */
    static void signIn(Activity activity) {
        activity.findViewById(R.id.btnLogin).performClick();
        // The button is expected to start the sign-in screen for a result; the request is taken
        // from the shadow so its intent can be replayed.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in activity is built with that intent and run through setup, where it sets its
        // result code and data.
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        // That result is handed back to the calling screen as onActivityResult would receive it,
        // followed by a one-second idle for the follow-up work.
        shadowOf(activity).receiveResult(request.intent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
        idle(1);
    }

    static Object remote(String path) {
        // A one-element array lets the anonymous listener hand the value back to this method.
        final Object[] value = new Object[1];
        // The single-value listener is called on the main looper, so the idle(0) below is what
        // delivers it. A path with no data gives null from getValue, which the pear-deletion check
        // relies on.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(
                new com.google.firebase.database.ValueEventListener() {
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }

                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }
                });
        idle(0);
        return value[0];
    }

    @Test
    public void signInAndOutOnTheAccountScreen() {
        // Before sign-in, a freshly built account screen shows the signed-out container.
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topViewContainer).getVisibility());

        signIn(activity);

        assertEquals("user@localhost", ((TextView) activity.findViewById(R.id.user_email)).getText().toString());
        assertTrue(FirebaseManager.getInstance().isLoggedIn());
        assertEquals(View.GONE, activity.findViewById(R.id.topViewContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogout).getVisibility());
        // Sign-in is expected to leave a dialog showing and to write a user record under users/
        // with the name "Local User".
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Local User", ((Map) remote("users/user@localhost")).get("name"));

        activity.findViewById(R.id.btnLogout).performClick();
        idle(1);

        assertFalse(FirebaseManager.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topViewContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnLogout).getVisibility());
    }

    @Test
    public void wordsGoUpComeDownAndARestoreBringsTheListBack() {
        WordList bookmarks = WordListManager.getInstance().bookmarks;
        bookmarks.logWord("apple");
        DictBoxApp.putPreference(PrefKeys.USER_UPGRADED, true);
        BackupSyncActivity activity = Robolectric.buildActivity(BackupSyncActivity.class).setup().get();
        signIn(activity);

        ((View) activity.findViewById(R.id.switchAutoBackup)).performClick();
        idle(1);
        assertEquals("apple", ((Map) remote(USER_WORDS + "Bookmarks__apple")).get("word"));

        bookmarks.logWord("pear");
        // After each local change, four seconds of main-looper time are allowed for the change to
        // reach the remote store.
        idle(4);
        Map pear = (Map) remote(USER_WORDS + "Bookmarks__pear");
        assertEquals("Bookmarks", pear.get("list"));
        bookmarks.logWord("apple");
        idle(4);
        // Logging apple a second time raises its remote count to 2. Firebase returns whole numbers
        // as Long, hence 2L.
        assertEquals(2L, ((Map) remote(USER_WORDS + "Bookmarks__apple")).get("count"));

        Map plum = new HashMap();
        plum.put("word", "plum");
        plum.put("count", 3);
        plum.put("timestamp", 1700000000L);
        plum.put("list", "Bookmarks");
        // A direct write to the remote store, as another device would make. Sync must bring plum
        // down with its count of 3.
        FirebaseDatabase.getInstance().getReference().child(USER_WORDS + "Bookmarks__plum").setValue(plum);
        idle(4);
        assertTrue(bookmarks.containsWord("plum"));
        assertEquals(3, bookmarks.findByWord("plum").count);
        // A list not known here comes down as one of the user's lists.
        Map road = new HashMap();
        road.put("word", "road");
        road.put("timestamp", 1700000000L);
        road.put("list", "Travel");
        FirebaseDatabase.getInstance().getReference().child(USER_WORDS + "Travel__road").setValue(road);
        // The Travel word is checked only at the end, after the list is shown following a restart.
        idle(4);

        bookmarks.deleteWord("pear");
        idle(4);
        // Deleting locally removes the remote child, so remote() reads null.
        assertNull(remote(USER_WORDS + "Bookmarks__pear"));

        // The list's monitor is held while clearing, so the clear cannot interleave with other
        // code that synchronizes on the same list.
        synchronized (bookmarks) {
            bookmarks.words.clear();
        }
        // Restore refills the list from the remote store. Apple and plum come back; pear does not,
        // because its remote copy was deleted. Afterwards the restoring flag is false and the
        // button is enabled again.
        activity.findViewById(R.id.btnRestore).performClick();
        idle(1);
        assertTrue(bookmarks.containsWord("apple"));
        assertTrue(bookmarks.containsWord("plum"));
        assertFalse(bookmarks.containsWord("pear"));
        assertFalse(FirebaseManager.getInstance().restoring);
        assertTrue(activity.findViewById(R.id.btnRestore).isEnabled());
        WordListTestSupport.assertUserListShownAfterRestart("Travel", "road");
    }

    /** Actions not yet sent are kept in the preferences and sent after a restart. */
    @Test
    public void queuedActionsSurviveARestart() throws Exception {
        // Sets up the state of a signed-in user whose first sync is done, without going through
        // sign-in.
        DictBoxApp.putPreference(PrefKeys.USER_ID, "user@localhost");
        DictBoxApp.putPreference(PrefKeys.FIRST_SYNC_DONE, true);
        FirebaseManager manager = FirebaseManager.getInstance();
        Map info = new HashMap();
        info.put("word", "fig");
        info.put("creation-date", "2024-01-02-03-04-05");
        Map action = new HashMap();
        action.put("word-info", info);
        action.put("word_action", PrefKeys.ACTION_ADD);
        action.put("list", "History");
        assertTrue(manager.initRemoteSync(true));
        // The action queue is private, so it is reached by reflection. The added map has the shape
        // the manager sends: a word-info map, a word_action and a list name.
        Field queue = FirebaseManager.class.getDeclaredField("uncommittedActions");
        queue.setAccessible(true);
        ((java.util.List) queue.get(manager)).add(action);
        // Pushing is expected to persist the queue in the preferences under "uncommittedactions"
        // as well as send it.
        manager.pushUncommittedActions();
        assertNotNull(DictBoxApp.getPreferences().optJSONArray("uncommittedactions"));

        // Dropping the singletons stands for a restart. The new manager, once initRemoteSync runs,
        // must load the saved queue and send fig.
        forgetSingletons();
        FirebaseManager.getInstance().initRemoteSync(true);
        idle(1);

        Map fig = (Map) remote(USER_WORDS + "History__fig");
        assertEquals("fig", fig.get("word"));
        assertEquals("History", fig.get("list"));
    }

    /** With sync on, it picks up again when the app starts anew: words added afterwards reach the remote store. */
    @Test
    public void syncPicksUpAgainWhenTheMainScreenStarts() throws Exception {
        // The app is pointed at the local AppServer before the main screen starts.
        AppServerSupport.startServer();
        DictBoxApp.putPreference(PrefKeys.USER_ID, "user@localhost");
        DictBoxApp.putPreference(PrefKeys.SYNC_ENABLED, true);
        DictBoxApp.putPreference(PrefKeys.FIRST_SYNC_DONE, true);
        // Nothing here calls initRemoteSync, so the upload of kiwi shows the main screen's start
        // resumed sync on its own.
        Robolectric.buildActivity(MainActivity.class).setup();

        WordListManager.getInstance().bookmarks.logWord("kiwi");
        idle(5);

        assertEquals("kiwi", ((Map) remote(USER_WORDS + "Bookmarks__kiwi")).get("word"));
    }
}
