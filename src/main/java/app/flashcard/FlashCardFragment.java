/*
 * Shows one flashcard page with the word, a cached picture, and a WebView that renders dictionary
 * meanings through JavaScript calls into a bundled HTML page. Each time the page becomes visible,
 * a background MeaningLoader builds meaning HTML from local dictionaries into meaningScript. If
 * nothing is found, loadMeaningDictionaries picks a language pair and asks a WordTranslator, whose
 * result arrives in onMeaningResult. When the WebView page finishes loading, applyFlashCardMode
 * switches the page into flashcard mode and replays any meaning already prepared, then the picture
 * is fetched. Taps cycle the view modes, and the hosting FlashCardActivity is told about mode
 * changes, bookmarks, missing words and image-change requests.
 */
package app.flashcard;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.AbstractDictionary;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictbox.TtsSoundPlayer;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordTranslator;
import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictboxxth.R;
import app.util.Base64Encoder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;

public class FlashCardFragment extends Fragment implements AbstractDictionary.DictionaryListener, View.OnClickListener {
    /**
     * The three view modes must stay consecutive numbers, because cycleViewMode steps through them
     * by incrementing and wraps past MODE_ALL.
     */
    public static final int MODE_WORD_ONLY = 1;
    public static final int MODE_IMAGE_ONLY = 2;
    public static final int MODE_ALL = 3;
    ViewGroup rootView;
    public String currentWord;
    RelativeLayout imageContainer;
    MeaningLoader meaningTask;
    TextView wordView;
    ImageView changeImageButton;
    ImageView bookmarkButton;
    private GestureDetector gestureDetector;
    public int slotId;
    WebView webView;
    ImageView flashImage;
    ImageView soundButton;
    ProgressBar soundProgress;
    ProgressBar loadingProgress;
    ViewGroup flashcardContainer;
    ConstraintLayout contentLayout;
    /**
     * Configured in onCreate to read from its cache only, and used by fetchPicture under a
     * per-slot tag.
     */
    ImageSearch imageCache = new ImageSearch(false);
    /**
     * Timestamp of the last sound-button request, passed to the player as a request id so
     * onMessageEvent can tell when that playback has finished.
     */
    long soundRequestTime;
    String logTag = "FlashCardFragment";
    boolean meaningReady = false;
    /**
     * Becomes true only in applyFlashCardMode, after the page has loaded. Until then, prepared
     * meaning scripts are stored and not sent to the WebView.
     */
    boolean flashCardMode = false;
    /**
     * Empty means no meaning is ready yet. Otherwise it is a javascript: URL carrying
     * Base64-encoded meaning HTML, kept so it can be replayed once the page is ready.
     */
    String meaningScript = "";
    public boolean hasLoadedMeaning = false;
    /**
     * Per-dictionary HTML block with __DICT_ID__, __DICT_NAME__, __DICT_WORD__ and
     * __DICT_MEANING__ placeholders, filled by buildMeaningPage and buildMeaningHtml.
     */
    String template = ApiUtils.readAsset("js/meaning_template_flashcard.html");
    /**
     * Overwritten from the activity in onCreateView, so a new page opens in the same mode as the
     * others.
     */
    int viewMode = MODE_WORD_ONLY;
    protected boolean nightMode = false;
    Section currentResult;
    WordTranslator dictionary;
    /**
     * Example: from MODE_ALL (3) the increment gives 4, which wraps to MODE_WORD_ONLY (1). The new
     * mode is applied locally before the activity is told.
     */
    private void cycleViewMode() {
        viewMode++;
        if (viewMode > MODE_ALL) {
            viewMode = MODE_WORD_ONLY;
        }
        applyViewMode();
        if ((FlashCardActivity)getActivity() != null) {
            ((FlashCardActivity)getActivity()).onViewModeChanged(viewMode);
        }

    }
    /**
     * Receives the image-load callback started by fetchPicture. When the load finishes, it shows
     * the downloaded picture and hides both the activity's and this page's loading indicators.
     * Errors are ignored, so the indicators stay visible.
     */
    AbstractDictionary.DictionaryListener meaningListener = new AbstractDictionary.DictionaryListener() {
        @Override
        public void onResult(AbstractDictionary dict, String text, Object results, boolean done) {
            showCachedImage();
            setLoadingVisible(false);
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onError(AbstractDictionary dict, String text) {

        }
    };
    LayoutInflater inflater;
    /**
     * onPageFinished reacts only to URLs containing "meaning_flashcard", which both the day and
     * night asset pages from getFlashCardUrl match. Returning false from shouldOverrideUrlLoading
     * lets the WebView load links itself.
     */
    public class MeaningWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url.contains("meaning_flashcard")) {
                onPageLoaded(true, false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return false;

        }
    }

    /**
     * Returning true from onSingleTapUp makes gestureDetector.onTouchEvent report a single tap,
     * which the WebView touch listener turns into a view-mode change.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return true;
        }
    }
    /**
     * onPreExecute and onPostExecute run on the main thread and talk to the WebView.
     * doInBackground only builds meaningScript off the main thread. If the page is not yet in
     * flashcard mode, a ready script is not sent here; applyFlashCardMode replays it later.
     */
    private class MeaningLoader extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // "img-loading" is the element id the page script shows and hides as its loading
            // indicator.
            String js = String.format("javascript:showFlashCardIndicator('%s');", "img-loading");
            if (webView != null)
                webView.loadUrl(js);
        }

        @Override
        protected String doInBackground(String... urls) {
            prepareMeaningHtml();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (flashCardMode) {
                String js = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");

                // An empty script means no local dictionary produced content, so the online
                // translator is tried instead.
                if (meaningScript.equals(""))
                    loadMeaningDictionaries();
                else {
                    if (webView != null) {
                        webView.loadUrl(js);
                        webView.loadUrl(meaningScript);
                    }
                }
            } else {
                if (meaningScript.equals(""))
                    loadMeaningDictionaries();
            }
        }


    }
    /**
     * Needs currentResult to be set, which happens in loadMeaningDictionaries. The meaning is
     * inserted unescaped, so the caller must escape it; onMeaningResult does this.
     */
    private String buildMeaningPage(String meaning) {
        String result = template.replace("__DICT_ID__", currentResult.dictionary.n()).replace("__DICT_NAME__", currentResult.dictionary.l()).replace("__DICT_WORD__", TextUtils.htmlEncode(currentResult.title)).replace("__DICT_MEANING__", meaning);
        return result;
    }
    /**
     * Calls WebView.onPause through reflection. Any reflection failure is printed and otherwise
     * ignored.
     */
    private void pauseWebView() {
        if (webView != null)
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);

            } catch(IllegalAccessException e) {
                e.printStackTrace();

            } catch(IllegalArgumentException e) {
                e.printStackTrace();

            } catch(InvocationTargetException e) {
                e.printStackTrace();

            } catch(NoSuchMethodException e) {
                e.printStackTrace();

            } catch (ClassNotFoundException e) {
                e.printStackTrace();

            }
    }
    /**
     * Delegates to the hosting activity and does nothing once the fragment is detached.
     */
    private void setLoadingVisible(boolean visible) {
        FlashCardActivity activity = (FlashCardActivity)getActivity();
        if (activity != null) {
            activity.setLoadingVisible(visible);
        }



    }
    /**
     * If the original picture is already on disk, it is shown at once. Otherwise a load is started
     * and meaningListener shows it later. The tag uses slotId so onDestroy can cancel exactly this
     * page's requests.
     */
    private void fetchPicture() {
        if (ImageSearch.hasOriginImage(currentWord)) {
            showCachedImage();
        } else {
            setLoadingVisible(true);
            imageCache.tag = "pic_dict_" + slotId;
            imageCache.loadImage(currentWord, meaningListener);
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The caller must ensure webView is non-null. After switching the page into flashcard mode, it
     * hides the indicator and sends any meaning prepared earlier.
     */
    private void applyFlashCardMode() {
        String js;
        js = String.format("javascript:setFlashCardMode()");
        webView.loadUrl(js);
        flashCardMode = true;
        if (!meaningScript.equals("")) {
            js = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
            webView.loadUrl(js);

            webView.loadUrl(meaningScript);

        }
    }

    /**
     * Shows a green tick when the word is in the learned list. For a null or empty word the icon
     * is left unchanged.
     */
    private void updateBookmarkIcon() {
        if (currentWord != null && currentWord.length() > 0) {
            if (WordListManager.getInstance().learned.containsWord(currentWord)) {
                bookmarkButton.setImageResource(R.drawable.ic_action_tick_green);
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_action_tick);
            }
        }
    }
    /**
     * MODE_IMAGE_ONLY pins the image container's bottom to the content layout's bottom and lets it
     * fill the layout. MODE_ALL clears that constraint and fixes the image height at 180dp,
     * leaving room for the WebView. Any other value changes nothing.
     */
    private void applyViewMode() {
        switch (viewMode) {
            case MODE_WORD_ONLY:
                contentLayout.setVisibility(View.GONE);
                wordView.setVisibility(View.VISIBLE);
                break;
            case MODE_IMAGE_ONLY:
                wordView.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                set.clone(contentLayout);
                set.connect(R.id.imageViewContainer, ConstraintSet.BOTTOM, R.id.layout_flashcard_content, ConstraintSet.BOTTOM, 0);
                set.applyTo(contentLayout);

                ConstraintLayout.LayoutParams laySelect = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

                imageContainer.setLayoutParams(laySelect);
                break;
            case MODE_ALL:
                webView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                wordView.setVisibility(View.GONE);
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(contentLayout);
                set2.clear(R.id.imageViewContainer, ConstraintSet.BOTTOM );

                set2.applyTo(contentLayout);

                ConstraintLayout.LayoutParams laySelect2 = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ApiUtils.dpToPx(180));
                imageContainer.setLayoutParams(laySelect2);

                break;
        }
    }
    /**
     * Returns the language code of the best dictionary match for the word, or null if there is
     * none. It is used by the sound button when the source dictionaries don't know the word. With
     * a non-English UI it tries English and the UI language. Otherwise it tries English first,
     * then every source language plus English.
     */
    private String findMeaningForWord(String word) {
        String bestLang = null;
        String currentLanguage = DictBoxApp.getInstance().getLanguageCode();
        if (currentLanguage != null && !currentLanguage.equals("en")) {
            bestLang = DictionaryManager.getInstance().bestMatchDefault(word, Arrays.asList("en", currentLanguage));
        } else {
            bestLang = DictionaryManager.getInstance().bestMatchDefault(word, Arrays.asList("en"));
            if (bestLang == null || !bestLang.equals("en")) {
                List sourceLangs = DictionaryManager.getInstance().getSourceLanguages(true);
                sourceLangs.add("en");

                bestLang = DictionaryManager.getInstance().bestMatchDefault(word, sourceLangs);


            }
        }
        return bestLang;
        }
    /**
     * Results are expected to be a String and are HTML-escaped inside a gray span. A final result
     * becomes meaningScript and is sent only if the page is already in flashcard mode. Partial or
     * null results only hide the loading indicator.
     */
    private void onMeaningResult(AbstractDictionary dict, String text, boolean done, Object results, String viewTag) {
        String js;
        if (results != null) {
            String meaning = String.format("<span style='color:gray'>%s</span>", TextUtils.htmlEncode((String) results));
            if (done) {
                // Base64 output contains no quotes, so the HTML cannot break the single-quoted
                // JavaScript string argument.
                meaningScript = String.format("javascript:setMeaningContent('%s','%s');", Base64Encoder.encode(buildMeaningPage(meaning)), "");

                if (webView != null && flashCardMode) {
                    js = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");


                    webView.loadUrl(js);
                    webView.loadUrl(meaningScript);
                }

            } else {

                if (flashCardMode && webView != null) {
                    js = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                    webView.loadUrl(js);
                }
            }

        } else {
            if (flashCardMode && webView != null) {
                js = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                webView.loadUrl(js);
            }
        }
    }
    @Override
    public void onResult(AbstractDictionary dict, String text, Object results, boolean done) {
    }

    @Override
    public void onError(AbstractDictionary dict, String text) {

    }

    /**
     * Called by MeaningWebClient when the flashcard page has loaded. This is the point where
     * meaning injection and picture loading start.
     */
    public void onPageLoaded(boolean success, boolean imageMode) {

        if (webView != null) applyFlashCardMode();
        if (flashImage != null) {
            flashImage.setVisibility(View.VISIBLE);
            fetchPicture();
        }
    }

    /**
     * Decodes the whole file on the calling thread. If no file exists, the current image is left
     * as it is.
     */
    void showCachedImage() {
        String origin = ImageSearch.getOriginPath(currentWord);
        File fOrigin = new File(origin);
        if (fOrigin.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(fOrigin.getAbsolutePath());
            flashImage.setImageBitmap(bmp);
        }
    }

    /**
     * Sound: the language comes from the source dictionaries, falling back to findMeaningForWord.
     * With no language found the activity reports the word as not found. Otherwise the button is
     * swapped for a spinner until onMessageEvent sees the matching request id. Bookmark: sets
     * adsDisabled and then delegates to the activity.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgSound) {
            String lang = DictionaryManager.getInstance().findSourceLanguage(currentWord);
            if (lang == null) {

                lang = findMeaningForWord(currentWord);
            }
            if (lang == null) {
                FlashCardActivity fa = (FlashCardActivity) getActivity();
                if (fa != null) {
                    fa.onWordNotFound(currentWord);
                }
            }else {
                if (soundButton != null && soundProgress != null) {
                    soundButton.setVisibility(View.GONE);
                    soundProgress.setVisibility(View.VISIBLE);
                }
                soundRequestTime = System.currentTimeMillis();
                TtsSoundPlayer.getInstance().playWordAuto(currentWord, false, soundRequestTime);
            }
        }
        if (view.getId() == R.id.imgBookMark) {
            DictBoxApp.getInstance().adsDisabled = true;
            FlashCardActivity fa = (FlashCardActivity) getActivity();
            if (fa != null)
                fa.onBookmarkClicked(slotId, currentWord);
        }
    }
    /**
     * The image cache is set up here, before onCreateView or fetchPicture can use it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageCache.locked = true;
        imageCache.useCacheOnly = true;
        imageCache.useLoader = true;
        gestureDetector = new GestureDetector(this.getContext(), new GestureHandler());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = (ViewGroup)inflater.inflate(R.layout.flashcard_adapter, container, false);
        flashcardContainer = (ViewGroup)rootView.findViewById(R.id.layout_flashcard_container);
        contentLayout = (ConstraintLayout)rootView.findViewById(R.id.layout_flashcard_content);
        imageContainer = (RelativeLayout)rootView.findViewById(R.id.imageViewContainer);

        flashcardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleViewMode();
            }
        });
        flashImage = (ImageView)rootView.findViewById(R.id.imgViewFlashCard);
        soundButton = (ImageView)rootView.findViewById(R.id.imgSound);
        soundButton.setOnClickListener(this);
        soundProgress = rootView.findViewById(R.id.soundProgressBar);
        loadingProgress = rootView.findViewById(R.id.loadingProgressBar);
        bookmarkButton = (ImageView)rootView.findViewById(R.id.imgBookMark);
        bookmarkButton.setOnClickListener(this);
        updateBookmarkIcon();
        webView = (WebView)rootView.findViewById(R.id.webViewMeaning);
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings s = webView.getSettings();
        s.setAllowFileAccess(true);

        webView.setWebViewClient(new MeaningWebClient()); // click links open in app
        webView.getSettings().setJavaScriptEnabled(true);

        // A tap cycles the view mode and consumes the event. Down and up events only toggle the
        // activity's loading indicator. Returning false lets the WebView keep scrolling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    setLoadingVisible(false);
                    cycleViewMode();
                    return true;
                }
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setLoadingVisible(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setLoadingVisible(false);
                        break;
                }
                return false;
            }
        });
        // Must run before loadUrl, so that getFlashCardUrl picks the night or day page.
        updateNightMode();
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(getFlashCardUrl());
        wordView = (TextView)rootView.findViewById(R.id.tv_Word);
        wordView.setText(currentWord);
        wordView.setVisibility(View.GONE);
        // applyViewMode may show the word again, depending on the mode read from the activity
        // here.
        FlashCardActivity fa = (FlashCardActivity)getActivity();
        if (fa != null) {
            viewMode = fa.viewMode;
        }
        applyViewMode();
        changeImageButton = rootView.findViewById(R.id.imgChangeImage);
        if (fa != null) {
            if (fa.isChangeImageHidden()) {
                changeImageButton.setVisibility(View.GONE);
            } else {
                changeImageButton.setVisibility(View.VISIBLE);
            }
        }
        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashCardActivity fa = (FlashCardActivity)getActivity();
                if (fa != null) {
                    fa.changeImage(currentWord);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * webView is nulled so that late MeaningLoader or translator callbacks skip their JavaScript
     * calls. Image requests are cancelled with the same tag fetchPicture used, and the translator
     * is released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        pauseWebView();
        webView = null;
        meaningListener = null;
        if (imageCache != null) imageCache.cancelRequests("pic_dict_" + slotId);
        if (meaningTask != null) {
            meaningTask.cancel(true);
        }
        if (dictionary != null) {
            dictionary.release();
            dictionary.setListener(null);
        }

    }
    /**
     * Delivered on the main thread. Only the event whose id equals the last sound-button timestamp
     * restores the button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DictEntry dict) {
        if (soundRequestTime == dict.id) {
            if (soundButton != null && soundProgress != null) {
                soundButton.setVisibility(View.VISIBLE);
                soundProgress.setVisibility(View.GONE);
            }
        }

    }
    /**
     * Events are received only between onStart and onStop; a playback that finishes while the page
     * is stopped leaves the spinner showing.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Any night-mode value other than yes or no leaves nightMode unchanged.
     */
    public void updateNightMode() {
        try {
            switch (getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    nightMode = true;
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    nightMode = false;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Remote dictionaries are skipped, and one filled template is appended per local section, so
     * no local sections gives an empty string. Images are removed unless their class starts with
     * "db". Example: class "dbicon" is kept; "photo" or a missing class (indexOf gives -1) is
     * removed.
     */
    public String buildMeaningHtml(List sections, String text) {
        String html = "";

        for (int i = 0; i < sections.size(); i++) {
            Section s = (Section) sections.get(i);

            if (s.dictionary.isRemote()) continue;
            //remove images
            org.jsoup.nodes.Document docHTML = Jsoup.parse(s.toHtml());
            org.jsoup.select.Elements elements = docHTML.select("img");

            for (org.jsoup.nodes.Element img : elements) {
                if (img.attr("class") != null && img.attr("class").indexOf("db") == 0) {



                } else
                img.remove();

            }
            String html2 = docHTML.html();

            html += template.replace("__DICT_ID__", s.dictionary.n()).replace("__DICT_NAME__", s.dictionary.l()).replace("__DICT_WORD__", TextUtils.htmlEncode(s.title)).replace("__DICT_MEANING__", html2);
        }

        return html;
    }
    /**
     * Every time the page becomes visible, a new MeaningLoader starts, and the word is spoken if
     * hasLoadedMeaning is still false.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            meaningTask = new MeaningLoader();
            meaningTask.execute(new String[]{""});
            if (!hasLoadedMeaning) {
                playSound("setUserVisibleHint");
            }
        }
    }
    /**
     * Runs on the background thread. If there is no local HTML, meaningScript is left as it was,
     * which sends onPostExecute to the translator path.
     */
    void prepareMeaningHtml() {
        String html;
        List sections = DictionaryManager.getInstance().searchDetailed(currentWord, false);
        html = buildMeaningHtml(sections, currentWord);
        if (!html.equals("")) {
            meaningScript = String.format("javascript:setMeaningContent('%s','%s');", Base64Encoder.encode(html), "");

        }
    }
    /**
     * Chooses a source and target language. Example with UI "fr": best match "fr" or none gives
     * fr→en, and best match "en" gives en→fr. With an English UI, a word found in English gives
     * en→first target language. Otherwise it gives best source language→en, with "en" as fallback.
     * An en→en pair has nothing to translate, so only the indicator is hidden.
     */
    void loadMeaningDictionaries() {
        String sourceLang = "en";
        String targetLang = "en";
        String currentLanguage = DictBoxApp.getInstance().getLanguageCode();
        if (currentLanguage != null && !currentLanguage.equals("en")) {
            String bestLang = DictionaryManager.getInstance().bestMatchDefault(currentWord, Arrays.asList("en", currentLanguage));
            if (bestLang == null) {
                bestLang = currentLanguage;
            }
            if (!bestLang.equals("en")) {
                sourceLang = currentLanguage;
                targetLang = "en";
            } else {
                sourceLang = "en";
                targetLang = currentLanguage;
            }

        } else {
            String bestLang = DictionaryManager.getInstance().bestMatchDefault(currentWord, Arrays.asList("en"));
            if (bestLang == null || !bestLang.equals("en")) {
                //search all sources plus en
                List sourceLangs = DictionaryManager.getInstance().getSourceLanguages(true);
                sourceLangs.add("en");

                bestLang = DictionaryManager.getInstance().bestMatchDefault(currentWord, sourceLangs);
                if (bestLang == null) {
                    bestLang = "en";
                }
                sourceLang = bestLang;
                targetLang = "en";

            } else {
                //search targetlanguage
                sourceLang = "en";
                List langs = null;
                langs =  DictionaryManager.getInstance().getTargetLanguages(true);
                if (langs != null && langs.size() > 0) {

                    targetLang = (String)langs.get(0);

                } else {
                    targetLang = "en";
                }
            }
        }


        if (sourceLang.equals("en") && targetLang.equals("en")) {
            if (flashCardMode && webView != null) {
                String js = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");

                webView.loadUrl(js);
            }

        } else {
            // Any previous translator is released before a new one is made, so only one listener
            // can deliver results. currentResult must be filled before translate, because
            // buildMeaningPage reads it.
            List sections = new ArrayList();
            currentResult = new Section();
            currentResult.title = currentWord;
            if (dictionary != null) {
                dictionary.release();
                dictionary.setListener(null);
            }
            dictionary = new WordTranslator(getContext(), sourceLang, targetLang, true);
            dictionary.init();
            currentResult.dictionary = dictionary;
            currentResult.body = dictionary.getMeaning(currentWord);
            dictionary.translate(currentWord, new AbstractDictionary.DictionaryListener() {
                @Override
                public void onResult(AbstractDictionary dict, String text, Object results, boolean done) {
                    onMeaningResult(dict, text, done, results, null);
                }
                @Override
                public void onError(AbstractDictionary dict, String text) {
                }
            });
        }

    }
    /**
     * Passes 0 as the request id, so no spinner is tied to this automatic playback.
     */
    private void playSound (String from) {
        TtsSoundPlayer.getInstance().playWordAuto(currentWord, false, 0);
    }
    /**
     * Both asset names contain "meaning_flashcard", which MeaningWebClient checks for.
     */
    public String getFlashCardUrl() {
        if (isNightMode()) {
            return "file:///android_asset/js/meaning_flashcard_night.html";
        } else
            return "file:///android_asset/js/meaning_flashcard.html";
    }
    public boolean isNightMode() {
        return nightMode;
    }

}
