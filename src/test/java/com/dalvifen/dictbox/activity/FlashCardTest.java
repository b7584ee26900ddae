/*
 * Tests the flash-card path from the list screen through a deck's word list into the card pager,
 * and the card speaker's sound download. Decks come from listOf, which fills History with dated
 * words, and forgetLists nulls the WordListManager after each test. FlashCardActivity relies on
 * FlashcardService, so bindFlashcardService registers the service's binder with the shadow
 * application before the activity is built. Results of taps and background work are read only
 * after idling the main looper.
 */
package com.dalvifen.dictbox.activity;

import static com.dalvifen.dictbox.WordListTestSupport.listOf;
import static com.dalvifen.dictbox.WordListTestSupport.reloadLists;
import static com.dalvifen.dictbox.WordListTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.AppServerSupport;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.service.FlashcardService;
import com.dalvifen.dictboxxth.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

import appserver.AppServer;

import java.time.Duration;

import app.flashcard.FlashCardFragment;

/** C4: from the flash-card list screen to a deck's words, then the cards, auto-play and the settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class FlashCardTest {
    @After
    public void forgetLists() {
        // Runs after each test, so the next test reads lists from their files instead of reusing
        // this test's loaded lists.
        reloadLists();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void bindFlashcardService() {
        // Robolectric connects no bound service on its own; registering this binder under the
        // service's component lets the activity's bindService reach it.
        FlashcardService service = Robolectric.setupService(FlashcardService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FlashcardService.class), service.onBind(null));
    }

    /** Flash cards, the History deck (the given words), Study: the shown cards. */
    static FlashCardActivity studyHistory(String... words) {
        listOf("History", words);
        ListFlashCardActivity lists = Robolectric.buildActivity(ListFlashCardActivity.class).setup().get();
        // Tapping row 0 starts the deck's preview screen.
        shadowOf((ListView) lists.findViewById(R.id.listWords)).performItemClick(0);
        // The extras of the started preview intent are copied into an intent for
        // FlashCardActivity, skipping the word-list screen.
        Intent study = new Intent(lists, FlashCardActivity.class).putExtras(shadowOf(lists).getNextStartedActivity());
        bindFlashcardService();
        return Robolectric.buildActivity(FlashCardActivity.class, study).setup().visible().get();
    }

    @Test
    public void deckOpensFromTheListScreenAndAutoPlayMovesThroughTheCards() {
        // Three words, with map recorded oldest and ticket newest.
        listOf("History", "map", "road", "ticket");

        ListFlashCardActivity lists = Robolectric.buildActivity(ListFlashCardActivity.class).setup().get();
        shadowOf((ListView) lists.findViewById(R.id.listWords)).performItemClick(0);
        Intent preview = shadowOf(lists).getNextStartedActivity();
        assertEquals(FlashCardWordListActivity.class.getName(), preview.getComponent().getClassName());

        FlashCardWordListActivity words = Robolectric.buildActivity(FlashCardWordListActivity.class, preview).setup().get();
        idle();
        assertEquals(3, ((ListView) words.findViewById(R.id.listViewWords)).getCount());
        words.findViewById(R.id.btnStudy).performClick();
        Intent study = shadowOf(words).getNextStartedActivity();

        bindFlashcardService();
        FlashCardActivity cards = Robolectric.buildActivity(FlashCardActivity.class, study).setup().get();
        idle();
        ViewPager pager = cards.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        FlashCardFragment first = (FlashCardFragment) cards.getSupportFragmentManager().getFragments().get(0);
        // The first card is ticket, the word recorded last, so the cards run newest first.
        assertEquals("ticket", ((TextView) first.getView().findViewById(R.id.tv_Word)).getText().toString());

        // a tap on the card shows the next view mode; the tick marks the word remembered
        first.getView().findViewById(R.id.layout_flashcard_container).performClick();
        // A tap on the card container moves viewMode to MODE_IMAGE_ONLY.
        assertEquals(FlashCardFragment.MODE_IMAGE_ONLY, cards.viewMode);
        first.getView().findViewById(R.id.imgBookMark).performClick();
        assertTrue(WordListManager.getInstance().learned.containsWord("ticket"));
        // a tap on the meaning page shows the next view mode too, and hides the spinner its touch showed
        View meaning = first.getView().findViewById(R.id.webViewMeaning);
        long t = SystemClock.uptimeMillis();
        // A down event, then an up 50 ms later at the same point, forms a tap on the meaning view.
        meaning.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        meaning.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(FlashCardFragment.MODE_ALL, cards.viewMode);
        // loadingView, shown by that touch, is hidden again.
        assertEquals(View.GONE, cards.loadingView.getVisibility());

        // A RoboMenuItem carries the settings id straight to onOptionsItemSelected, without
        // inflating a menu.
        cards.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        idle();
        DialogFragment settings = (DialogFragment) cards.getSupportFragmentManager().findFragmentByTag("FlashCardSettingsDialog");
        ((CheckBox) settings.getView().findViewById(R.id.checkBox)).setChecked(true);
        // Checking the box stores the auto-play setting at once, which ApiUtils reads back.
        assertTrue(ApiUtils.isFlashcardAutoPlay());

        // Advancing the looper clock four seconds lets the auto-play timer run, so the pager moves
        // from card 0 to card 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void speakerFetchesTheCardsSoundOnAFreshInstall() throws Exception {
        // The app is started with the local server before the sound path is stubbed.
        AppServerSupport.launchApp();
        byte[] sound = {'I', 'D', '3', 1, 2};
        // Requests for the en sound of apple get these bytes.
        AppServer.handle("/sounds/en/apple", ex -> AppServer.reply(ex, 200, sound));
        FlashCardActivity cards = studyHistory("apple");
        idle();
        View card = cards.getSupportFragmentManager().getFragments().get(0).getView();

        card.findViewById(R.id.imgSound).performClick();
        // The progress bar appears as soon as the speaker is tapped and is hidden once the fetch
        // is done.
        assertEquals(View.VISIBLE, card.findViewById(R.id.soundProgressBar).getVisibility());
        waitFor(() -> card.findViewById(R.id.soundProgressBar).getVisibility() == View.GONE);
        // The fetched bytes are stored unchanged under the files path at sounds/en/apple.
        assertArrayEquals(sound, Files.readAllBytes(new File(DictBoxApp.getFilesPath(), "sounds/en/apple").toPath()));
    }
}
