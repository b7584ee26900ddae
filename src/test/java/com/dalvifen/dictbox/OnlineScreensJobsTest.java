package com.dalvifen.dictbox;

import static com.dalvifen.dictbox.AppServerSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.GridView;

import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictboxxth.R;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** F1-F5: the browser, web dictionaries, pictures, more apps and remote dictionaries, served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnlineScreensJobsTest.RecordingWebView.class)
public class OnlineScreensJobsTest {
    /** Every page or script the app hands to any WebView, in order (a WebView runs no JavaScript here). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<Object[]> loads = new ArrayList<>();
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            loads.add(new Object[] {real, url});
            super.loadUrl(url);
        }
    }

    String base;

    @Before
    public void startServer() throws Exception {
        RecordingWebView.loads.clear();
        base = AppServerSupport.startServer();
    }

    static WebView webViewThatLoaded(String url) {
        for (Object[] load : RecordingWebView.loads)
            if (load[1].equals(url))
                return (WebView) load[0];
        throw new AssertionError("nothing loaded " + url + " in " + RecordingWebView.loads.size() + " loads");
    }

    @Test
    public void picturesOfAWordAndThePickedOneBecomesItsPicture() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("word", "apple");
        Intent intent = new Intent(DictBoxApp.getInstance(), OnlineImagesActivity.class).putExtras(extras);
        OnlineImagesActivity activity = Robolectric.buildActivity(OnlineImagesActivity.class, intent).setup().get();
        assertNull(fetchPicture("apple"));

        // The search page comes from the server; its script reports the page's images.
        String page = base + "/imgsearch/search.html?q=apple&tbm=isch";
        WebView search = webViewThatLoaded(page);
        JSONArray items = new JSONArray();
        for (Element img : Jsoup.connect(page).get().select("img"))
            items.put(img.absUrl("src"));
        assertEquals(3, items.length());
        shadowOf(search).getWebViewClient().shouldOverrideUrlLoading(search,
                "dbevent://onLoaded&" + Uri.encode(new JSONObject().put("items", items).toString()));
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());

        grid.performItemClick(null, 1, 1);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("apple", result.getStringExtra("word"));
        String path = result.getStringExtra(PrefKeys.EXTRA_IMAGE_PATH);
        assertEquals(ImageSearch.getOriginPath("apple"), path);
        assertArrayEquals(IOUtils.toByteArray(new URL(items.getString(1))), Files.readAllBytes(new File(path).toPath()));
        assertTrue(new File(ImageSearch.getThumbPath("apple")).length() > 0);
        // The picture dictionary now answers the word with it.
        assertEquals(path, fetchPicture("apple"));
    }

    @Test
    public void urbanAndEnglishDictionariesAnswerLookupsFromTheServerOncePaid() throws Exception {
        DictionaryManager dm = DictionaryManager.getInstance();
        dm.reloadDicts();
        // Urban Dictionary needs the paid version.
        assertEquals(Arrays.asList(false, true), Arrays.asList(remoteIds(dm.searchDetailedAll("apple")).contains("urbandict"),
                remoteIds(dm.searchDetailedAll("apple")).contains("endict")));
        DictBoxApp.putPreference(PrefKeys.USER_UPGRADED, true); // as billing records a purchase
        dm.reloadDicts();
        assertTrue(remoteIds(dm.searchDetailedAll("apple")).contains("urbandict"));

        String urban = (String) lookup(dm.extraDict, "apple");
        assertTrue(urban, urban.contains("A fruit that keeps the doctor away.") && urban.contains("An apple a day."));
        assertTrue(((String) lookup(dm.enDict, "apple")).contains("The round fruit of a tree"));
        assertEquals("error", lookup(dm.extraDict, "zzyzx"));
        assertEquals("error", lookup(dm.enDict, "zzyzx"));
    }

    static List<String> remoteIds(List sections) {
        List<String> ids = new ArrayList<>();
        for (Object s : sections)
            if (((Section) s).dictionary.isRemote())
                ids.add(((Section) s).dictionary.n());
        return ids;
    }

    static Object fetchPicture(String word) throws Exception {
        return lookup(new ImageSearch(true), word);
    }

    /** A remote dictionary's answer for a word, or "error". */
    static Object lookup(AbstractDictionary dictionary, String word) throws Exception {
        final Object[] answer = {"none yet"};
        dictionary.lookupAsync(word, new AbstractDictionary.DictionaryListener() {
            public void onError(AbstractDictionary dict, String w) {
                answer[0] = "error";
            }

            public void onResult(AbstractDictionary dict, String w, Object result, boolean cached) {
                answer[0] = result;
            }
        });
        waitFor(() -> !"none yet".equals(answer[0]));
        return answer[0];
    }
}
