package com.dalvifen.dictbox;

import static com.dalvifen.dictbox.AppServerSupport.startServer;
import static com.dalvifen.dictbox.AppServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.activity.OfflineTranslationActivity;
import com.dalvifen.dictboxxth.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** E1-E3: offline translation data, offline and online translation, the translator screen, with the app server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TranslationJobsTest {
    DictBoxApp app;

    @Before
    public void setUp() throws Exception {
        startServer();
        app = DictBoxApp.getInstance();
        OfflineDictManager.instance = null;
    }

    /** The row of a language in the offline data list. */
    static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textView)).getText().toString().equals(label))
                return row;
        }
        return null;
    }

    static String state(ListView list, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Button) row(list, label).findViewById(R.id.buttonDownload)).getText().toString();
    }

    @Test
    public void offlineDataScreenDownloadsAndUninstallsALanguage() throws Exception {
        // As the main screen's menu opens it (drawer item 23).
        OfflineTranslationActivity activity = Robolectric.buildActivity(OfflineTranslationActivity.class,
                new Intent(app, OfflineTranslationActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.listViewDicts);
        waitFor(() -> list.getChildCount() == 5);
        File modelFile = new File(app.getFilesDir(), "translate_models/vi.tsv");
        assertEquals("Download", state(list, "Vietnamese"));

        row(list, "Vietnamese").findViewById(R.id.imgDownload).performClick();
        waitFor(() -> state(list, "Vietnamese").equals("Installed"));
        assertTrue(modelFile.isFile());
        assertEquals("Download", state(list, "French"));

        // Back later: the screen opens with the language installed; Installed -> Uninstall -> confirm.
        activity.finish();
        activity = Robolectric.buildActivity(OfflineTranslationActivity.class,
                new Intent(app, OfflineTranslationActivity.class)).setup().get();
        ListView list2 = activity.findViewById(R.id.listViewDicts);
        waitFor(() -> list2.getChildCount() == 5 && state(list2, "Vietnamese").equals("Installed"));
        row(list2, "Vietnamese").findViewById(R.id.imgDownload).performClick();
        assertEquals("Uninstall", state(list2, "Vietnamese"));
        row(list2, "Vietnamese").findViewById(R.id.imgDownload).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> state(list2, "Vietnamese").equals("Download"));
        assertFalse(modelFile.exists());
    }
}
