/*
 * Covers the sentence translator screen. The first test waits for the first-run install to finish,
 * then checks that typing leads, after a one-second pause, to JavaScript that passes the
 * Base64-encoded meaning to the translator page. The second test checks that an install started
 * before the screen opened still reaches its end and clears the app's task field after the screen
 * is destroyed. Both tests share DictBoxApp.getInstance().dataLoadTask, which holds the running
 * install and is set to null when it finishes.
 */
package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.dalvifen.dictbox.AppServerSupport;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryLoadTask;
import com.dalvifen.dictboxxth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** E4: the sentence translator shows the meaning as you type, from its first run's dictionary install. */
@RunWith(RobolectricTestRunner.class)
public class SentTranslatorJobsTest {

    @Test
    public void typedWordShowsItsMeaning() throws Exception {
        SentTranslatorMainActivity activity = Robolectric.buildActivity(SentTranslatorMainActivity.class).setup().get();
        SentTranslatorMainActivityFragment fragment = (SentTranslatorMainActivityFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_sent_translator);
        // The first run installs the bundled dictionaries behind a progress dialog.
        AppServerSupport.waitFor(() -> DictBoxApp.getInstance().dataLoadTask == null);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The page is loaded only once the install is done.
        assertEquals("file:///android_asset/js/translator.html", shadowOf(fragment.webView).getLastLoadedUrl());

        // Two edits in a row: only the last text, "book", is expected to be looked up.
        fragment.inputField.setText("boo");
        fragment.inputField.setText("book");
        // The lookup waits one second after the last edit. After 999 ms nothing has been
        // evaluated; one more millisecond reaches the delay.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(fragment.webView).getLastEvaluatedJavascript());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        String js = shadowOf(fragment.webView).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("setDictionaryMeaning('"));
        // The prefix setDictionaryMeaning(' is 22 characters long, and the three characters after
        // the encoded argument are dropped. What remains is decoded from Base64 to UTF-8 HTML.
        String html = new String(Base64.decode(js.substring(22, js.length() - 3), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(html.contains("a set of printed pages"));
        // Runs any remaining posted work so it does not spill into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingDuringTheFirstInstallLetsItFinish() throws Exception {
        // The task is only constructed, not run. The activity finds it in the app field and
        // attaches its listener to it.
        DictionaryLoadTask task = new DictionaryLoadTask(false); // an install in progress
        DictBoxApp.getInstance().dataLoadTask = task;
        // The screen is taken through its whole life and destroyed while the install is still
        // listed as running.
        Robolectric.buildActivity(SentTranslatorMainActivity.class).setup().pause().stop().destroy();
        // Progress and finish reach the listener after the screen is gone; finishing must still
        // clear the app field.
        task.listener.onProgress(42);
        task.listener.onFinished();
        assertNull(DictBoxApp.getInstance().dataLoadTask);
    }
}
