/*
 * Checks that files placed in the Drive and Dropbox folders are listed by the list screens and
 * imported as word lists or restored as backups. Each test writes files under the app's files path
 * at drive/ or dropbox/, and those files are what the screens list. Before each test, AsyncTasks
 * run inline and the AppServer is started. After each test, the word lists, the stored Dropbox
 * token and AuthActivity.result are cleared, so no test inherits another's sign-in.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dalvifen.dictbox.activity.DriveListActivity;
import com.dalvifen.dictbox.activity.DropboxListActivity;
import com.dalvifen.dictbox.model.DropboxHelper;
import com.dalvifen.dictboxxth.R;
import com.dropbox.core.android.AuthActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import androidx.fragment.app.DialogFragment;

/** Job G3: a Drive file and a Dropbox backup listed and brought in. */
@RunWith(RobolectricTestRunner.class)
public class CloudFilesJobsTest {
    @Before
    public void runTasksInPlace() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppServerSupport.startServer();
    }

    @After
    public void forgetSingletons() {
        WordListManager.instance = null;
        // Clearing the token and the sign-in result makes the next test start unlinked from
        // Dropbox.
        DropboxHelper.clearToken();
        AuthActivity.result = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row and answers Yes to the question that follows. */
    static void tapAndConfirm(ListView list, int position) {
        // The row is clicked with a null view. The confirmation dialog this raises is the latest
        // dialog, and its positive button is pressed.
        list.performItemClick(null, position, position);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aDriveExportIsListedAndImported() throws Exception {
        File exports = new File(DictBoxApp.getFilesPath(), "drive/Dict Box/exports");
        // In the imported list name, the colons of the file name become underscores, so
        // "2024:01:02" becomes "2024_01_02". The tab separates a word from its notes.
        FileUtils.writeStringToFile(new File(exports, "Fruits - 2024:01:02-030405.txt"), "apple\ta fruit\nbanana", "UTF-8");
        FileUtils.writeStringToFile(new File(exports, "Animals.txt"), "cat", "UTF-8");

        DriveListActivity activity = Robolectric.buildActivity(DriveListActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.listWords);
        assertEquals(2, list.getAdapter().getCount());

        // The Fruits export is tapped at row 1, so Animals.txt is at row 0.
        tapAndConfirm(list, 1);

        WordList fruits = WordListManager.getInstance().findWordList("Fruits - 2024_01_02-030405.txt");
        assertTrue(fruits.containsWord("apple"));
        assertTrue(fruits.containsWord("banana"));
        // Only apple, the line with a tab-separated note, also lands in Bookmarks; banana does
        // not.
        assertTrue(WordListManager.getInstance().bookmarks.containsWord("apple"));
        assertFalse(WordListManager.getInstance().bookmarks.containsWord("banana"));
        WordListTestSupport.assertUserListShownAfterRestart("Fruits - 2024_01_02-030405.txt", "banana");
    }

    @Test
    public void aDropboxBackupIsMadeListedAndRestored() {
        WordList bookmarks = WordListManager.getInstance().bookmarks;
        bookmarks.logWord("apple");
        Intent intent = new Intent().putExtra("RESTORE_WORDLIST", true);
        // With no token stored, the screen starts Dropbox's AuthActivity as soon as it is set up.
        ActivityController<DropboxListActivity> controller = Robolectric.buildActivity(DropboxListActivity.class, intent).setup();
        DropboxListActivity activity = controller.get();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

        // Dropbox's sign-in answers with a token, and the screen comes back.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "local-token")
                .putExtra("UID", "1");
        // Pausing and resuming is what makes the screen read AuthActivity.result. The value stored
        // as the token is the ACCESS_SECRET extra.
        controller.pause().resume();
        idle();
        assertEquals("local-token", DictBoxApp.getSettings().optString("DROPBOX_TOKEN_V2"));

        // Menu item 1 opens the BackupDialog fragment. "Backup now" uploads a backup, which the
        // list then shows as its only row.
        shadowOf(activity).clickMenuItem(1);
        idle();
        DialogFragment backup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BackupDialog");
        backup.getDialog().findViewById(R.id.btnBackupNow).performClick();
        idle();
        ListView list = activity.findViewById(R.id.listWords);
        assertEquals(1, list.getAdapter().getCount());

        synchronized (bookmarks) {
            bookmarks.words.clear();
        }
        // Row 0 is the backup just made, and confirming the restore brings apple back into the
        // emptied Bookmarks.
        tapAndConfirm(list, 0);

        assertTrue(bookmarks.containsWord("apple"));
    }

    @Test
    public void aDropboxExportIsImportedAsAList() throws Exception {
        // The token is stored directly, so the screen lists files without starting sign-in.
        DictBoxApp.putSetting("DROPBOX_TOKEN_V2", "local-token");
        FileUtils.writeStringToFile(new File(DictBoxApp.getFilesPath(), "dropbox/exports/Fruits.txt"),
                "apple\ta fruit\nbanana", "UTF-8");
        // The empty "old" folder is listed as a second row but is disabled, so the count is 2 and
        // row 1 cannot be tapped.
        FileUtils.forceMkdir(new File(DictBoxApp.getFilesPath(), "dropbox/exports/old"));

        DropboxListActivity activity = Robolectric.buildActivity(DropboxListActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.listWords);
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(1));

        tapAndConfirm(list, 0);

        WordList fruits = WordListManager.getInstance().findWordList("Fruits.txt");
        // The text after the tab on the apple line becomes that word's notes.
        assertEquals("a fruit", fruits.findByWord("apple").notes);
        assertTrue(fruits.containsWord("banana"));
        WordListTestSupport.assertUserListShownAfterRestart("Fruits.txt", "banana");
    }
}
