/*
 * One journey through the word overlay: a list is saved, the settings screen picks that list and
 * switches the overlay on, and a real OverlayService responds to a screen-off broadcast by opening
 * OverlayActivity. That activity shows a word from the list and speaks it. The row helper both
 * builds and clicks a settings row, so each call returns a view that reflects the adapter's
 * current state.
 */
package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.dictboxxth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

/** H3: the word overlay, from its settings screen to the word shown when the screen goes off. */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {

    /**
     * getView with no view to reuse builds a new row from the current data. That is why the test
     * calls row again after a change to read the updated subtitle.
     */
    private View row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        list.performItemClick(view, position, position);
        return view;
    }

    @Test
    public void chooseAListToggleOnAndSeeAWordWhenTheScreenGoesOff() {
        // Two words are saved so the overlay has a list to show. Which word appears is not fixed,
        // so later checks accept either one and match its meaning to it.
        WordList words = WordListManager.getInstance().getWordList("travel");
        words.addOrUpdateWord("harbour", "a sheltered port", "", "", "", true, false);
        words.addOrUpdateWord("voyage", "a long journey", "", "", "", true, false);
        WordListManager.getInstance().saveWordList("travel", words);

        WordOverlaySettingActivity settings = Robolectric.buildActivity(WordOverlaySettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.listWords);

        // Choose a list: the word-list row opens the list picker, whose answer names the list.
        row(list, 1);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(ListFlashCardActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("select_a_word_list", false));
        // receiveResult delivers the picker's answer as if it had finished. The file name picks
        // the list, and the title becomes the row's subtitle.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("word_fileNameSave", "travel").putExtra("word_title", "Travel"));
        assertEquals("Travel", ((TextView) row(list, 1).findViewById(R.id.tv_Des)).getText().toString());

        // Toggle on: the overlay service starts and the choice is kept.
        ((SwitchCompat) row(list, 0).findViewById(R.id.switchButton)).setChecked(true);
        // Switching on starts the service from the settings screen, so the Intent is read from
        // that activity's shadow.
        Intent service = shadowOf(settings).getNextStartedService();
        assertEquals(OverlayService.class.getName(), service.getComponent().getClassName());
        assertTrue(DictBoxApp.getPreferences().optBoolean(PrefKeys.WORD_OVERLAY_ENABLED));

        // The service is built from the recorded Intent and started, so it is running before the
        // screen-off broadcast is sent.
        OverlayService overlayService = Robolectric.buildService(OverlayService.class, service).create().startCommand(0, 1).get();
        settings.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Robolectric delivers broadcasts through the main looper, so idling lets the service
        // react before its started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(overlayService).getNextStartedActivity();
        assertEquals(OverlayActivity.class.getName(), shown.getComponent().getClassName());

        ActivityController<OverlayActivity> controller = Robolectric.buildActivity(OverlayActivity.class, shown).setup();
        OverlayActivity overlay = controller.get();
        String word = ((TextView) overlay.findViewById(R.id.tvWord)).getText().toString();
        // The word is passed as the failure message, so a failure shows what was displayed.
        assertTrue(word, Arrays.asList("harbour", "voyage").contains(word));
        String meaning = ((TextView) overlay.findViewById(R.id.tvMeaning)).getText().toString();
        assertEquals(word.equals("harbour") ? "a sheltered port" : "a long journey", meaning);

        // The speaker asks the overlay to speak the word once its speech engine is ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // The overlay first starts the voice-data check for a result. Answering with
        // CHECK_VOICE_DATA_PASS lets it go on to set up speech, and idling finishes that setup.
        Intent check = shadowOf(overlay).getNextStartedActivityForResult().intent;
        shadowOf(overlay).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        overlay.findViewById(R.id.btnSpeak).performClick();
        // The most recently created engine records the text it was last asked to speak.
        assertEquals(word, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Toggle off: the service is stopped.
        ((SwitchCompat) row(list, 0).findViewById(R.id.switchButton)).setChecked(false);
        // Switching off stops the service and clears the enabled flag.
        assertEquals(OverlayService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        assertFalse(DictBoxApp.getPreferences().optBoolean(PrefKeys.WORD_OVERLAY_ENABLED));
    }
}
