/*
 * Starts the smart search service through a Robolectric ServiceController and feeds it copied
 * text. A sentence of several words must show no dialog, while " happy " must show the service's
 * dialog with the trimmed word, load the flashcard page, fill the meaning HTML and add the word to
 * history. The bookmark button then adds it to bookmarks, and the see-more button closes the
 * dialog and starts MainActivity with the word in its "word" extra. The controller is built inside
 * the test and destroyed in tearDown.
 */
package com.dalvifen.dictbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvifen.dictbox.AppServerSupport;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.WordListManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** I10: smart search, started as the main screen starts it; a copied word opens its meaning. */
@RunWith(RobolectricTestRunner.class)
public class SmartSearchJobsTest {
    ServiceController<SmartSearchService> controller;

    @Before
    public void setUp() throws Exception {
        AppServerSupport.startServer();
        ServiceFloatingJobsTest.installBundledDicts();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        ServiceFloatingJobsTest.forgetWordLists();
    }

    @Test
    public void copiedWordOpensItsMeaning() throws Exception {
        // The service is created and then given one start command with no flags and start id 1,
        // the same order a system start uses.
        controller = Robolectric.buildService(SmartSearchService.class,
                new Intent(DictBoxApp.getInstance(), SmartSearchService.class)).create().startCommand(0, 1);
        SmartSearchService service = controller.get();

        ServiceFloatingJobsTest.copy("a long sentence that is not one word to look up");
        assertTrue(ShadowDialog.getLatestDialog() == null);

        ServiceFloatingJobsTest.copy(" happy ");
        assertTrue(service.dialog.isShowing());
        assertEquals("happy", service.wordInput.getText().toString());
        // The flashcard page loads asynchronously, so the test waits until the web view's last
        // loaded URL is the service's flashcard URL before it marks the page as loaded.
        AppServerSupport.waitFor(() -> service.getFlashcardUrl().equals(shadowOf(service.webView).getLastLoadedUrl()));
        ServiceFloatingJobsTest.pageLoaded(service.webView);
        assertTrue(service.meaningHtml.contains("feeling or showing pleasure"));
        // Once the page has loaded, the last URL is the javascript call that hides the loading
        // image, so that call must come after the flashcard URL.
        assertEquals("javascript:hideFlashCardIndicator('img-loading');", shadowOf(service.webView).getLastLoadedUrl());
        assertTrue(WordListManager.getInstance().history.containsWord("happy"));

        service.bookmarkButton.performClick();
        assertTrue(WordListManager.getInstance().bookmarks.containsWord("happy"));

        service.seeMoreButton.performClick();
        assertFalse(service.dialog.isShowing());
        Intent opened = shadowOf(DictBoxApp.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("happy", opened.getStringExtra("word"));
    }
}
