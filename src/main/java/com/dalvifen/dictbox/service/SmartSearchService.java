package com.dalvifen.dictbox.service;

import android.app.Dialog;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictboxxth.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import org.apache.commons.io.FileUtils;

import app.util.Base64Encoder;
import app.util.StringUtils;

/**
 * As the key listener it is attached to the word box, so a hardware Enter key runs the same search
 * as the soft keyboard's Done action.
 */
public class SmartSearchService extends Service implements BaseAnimatorUpdateListener.TouchEventListener, View.OnKeyListener {

    /**
     * Results of the latest search, kept so that onPageFinished can inject them if the flashcard
     * page finishes loading after the results arrived.
     */
    String meaningHtml;
    List meanings;
    SoundPool soundPool;
    /**
     * Read only in the delayed word-link handler, which drops a click that falls within 1000 ms of
     * this time; while it is null that check is skipped.
     */
    Date lastPageLoadTime;
    /**
     * Time of the last word-link click, used to ignore repeated clicks that come less than a
     * second apart.
     */
    Date lastWordLinkTime;
    /**
     * The word the window currently shows; while it is empty, searchWord, the speaker button and
     * the bookmark icon update all do nothing.
     */
    String currentWord;
    String meaningTemplate;
    /**
     * True only after the flashcard asset page has finished loading; searchWord injects results
     * directly only when it is set, and otherwise reloads the page.
     */
    boolean pageLoaded;
    private WindowManager windowManager;
    private float dialogWidth;
    private float dialogHeight;
    int screenWidth;
    int screenHeight;
    int counter = 0;
    /**
     * Only its x and y are read later, as the position that the dialog's own layout params copy.
     */
    private WindowManager.LayoutParams overlayParams;
    WindowManager.LayoutParams  dialogParams;
    Rect visibleRect = new Rect();
    int[] screenLocation = new int[2];

    /**
     * At most one dialog is live at a time, because showMeaningDialog returns early while this one
     * is showing.
     */
    BaseAnimatorUpdateListener dialog;
    ProgressBar soundProgressBar;
    ImageButton speakerButton;
    EditText wordInput;
    Button seeMoreButton;

    ImageButton bookmarkButton;

    ImageButton openAppButton;

    WebView webView;

    ViewGroup adsContainer;

    /**
     * Set to false each time a dialog is shown and to true by the dismiss listener.
     */
    boolean dismissed;
    FirebaseAnalytics analytics;


    @Override
    public void onCreate() {
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
        currentWord = "";
        // A pool with one stream, so at most one pronunciation sound plays at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // create a floatingwindow at top-left corner
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The screen size must be known before the dialog is laid out; showMeaningDialog reads it
        // again because it can change while the service runs.
        updateScreenSize();
        overlayParams = new  WindowManager.LayoutParams(
                 WindowManager.LayoutParams.WRAP_CONTENT,
                 WindowManager. LayoutParams.WRAP_CONTENT,
                 WindowManager.LayoutParams.TYPE_PHONE,
                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y offsets from the screen's top-left corner.
        overlayParams.gravity =  Gravity.LEFT | Gravity.TOP;
        overlayParams.x = 0;
        overlayParams.y = 100;

        dismissed = false;
        // Registered here and removed in onDestroy, so clipboard lookups work for as long as the
        // service lives.
        registerClipListener();

    }

    private void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth =  metrics.widthPixels;
        screenHeight =  metrics.heightPixels;
    }


    /**
     * Streams the response straight into outputFile, with both timeouts given in milliseconds. If
     * reading fails, the partial file is deleted before the exception is rethrown, so callers see
     * file.exists() as false and can move on to another URL.
     */
    public static void downloadFile(URL url, File outputFile, int connectTimeOut, int readTimeout) throws IOException {
        URLConnection uc = url.openConnection();
        uc.setConnectTimeout(connectTimeOut);
        uc.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36");
        uc.setRequestProperty("Accept-Language","en-US,en;q=0.5");
        uc.setReadTimeout(readTimeout);
        try {
            FileUtils.copyInputStreamToFile(uc.getInputStream(), outputFile);
        } catch (IOException e) {
            outputFile.delete();
            throw e;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removal has to happen before the static field is cleared: getClipListener would
        // otherwise build a new object, and removing that object would not match the one that was
        // registered.
        unregisterClipListener();
        // The anonymous listener holds on to this service instance, so clearing the field lets a
        // later instance build its own listener.
        clipListener = null;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (soundPool != null)
            soundPool.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; clients can only start it.
        return null;
    }

    /**
     * Any failure is swallowed, which means clipboard lookups simply never start.
     */
    private void registerClipListener() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(getClipListener());
        } catch (Exception e) {

        }

    }

    private void unregisterClipListener() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(getClipListener());
        } catch (Exception e) {

        }

    }

    /**
     * Clipboard search is on by default: it is enabled when the key is absent, and otherwise only
     * when the stored value is true.
     */
    private boolean isClipboardSearchEnabled() {
        return !DictBoxApp.getPreferences().has(PrefKeys.KEY_CLIPBOARD_SEARCH) || DictBoxApp.getPreferences().optBoolean(PrefKeys.KEY_CLIPBOARD_SEARCH, false);

    }

    private static ClipboardManager.OnPrimaryClipChangedListener clipListener;

    /**
     * Lazily created once and then reused, so add and remove get the same object, which removal
     * needs in order to match.
     */
    ClipboardManager.OnPrimaryClipChangedListener getClipListener() {
        if (clipListener == null) {
            clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {


                    try {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                        if (clipboard.getPrimaryClip() != null) {
                            // Only the first clip item is used; a clip without text makes getText
                            // return null, and the resulting exception is caught below, so the
                            // change is ignored.
                            String word = clipboard.getPrimaryClip().getItemAt(0)
                                    .getText().toString().trim();

                            // Only trimmed text of 1 to 29 characters opens the window; a copied
                            // 40-character sentence, for example, is ignored.
                            if (word != null && word.length() < 30 && word.length() > 0 && isClipboardSearchEnabled()) {
                                showMeaningDialog(word);
                            }
                        }
                    } catch (Exception ex) {

                    }


                }
            };
        }
        return clipListener;

    }

    private void showMeaningDialog(final String word) {
        updateScreenSize();
        // If a dialog is already showing, a new copy does nothing, and the word on screen stays
        // the same.
        Dialog dialog = this.dialog;
        if (dialog != null && dialog.isShowing())
            return;

        DictBoxApp.logSelectContent("livetranslate", "id_livetranslate", "");
        // A fresh dialog is built on the application context for every lookup, because a service
        // has no activity to host one.
        dialog = new BaseAnimatorUpdateListener(getApplicationContext(), R.style.NewDialog);
        this.dialog = (BaseAnimatorUpdateListener) dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setContentView(R.layout.smart_search_window);

        // A system alert window type lets the dialog appear from a service, which has no activity
        // window to attach to (from API 26 on, only the application overlay type is allowed).
        this.dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

        // The width is always the full screen. The height is 270 dp, or 220 dp when
        // ApiUtils.screenType is 0.
        dialogWidth = screenWidth ;
        dialogHeight = ApiUtils.dpToPx(270);
        if (ApiUtils.screenType == 0) {
            dialogWidth = screenWidth;
            dialogHeight = ApiUtils.dpToPx(220);
        }
        this.dialog.getWindow().setLayout((int)dialogWidth, (int)dialogHeight);
        dialogParams = this.dialog.getWindow().getAttributes();
        dialogParams.gravity = Gravity.LEFT | Gravity.TOP;
        // This places the dialog flush with the bottom edge: with a 1920 px screen and a 270 dp
        // height of 810 px at density 3, y becomes 1110.
        overlayParams.y = (int)(screenHeight - dialogHeight);
        dialogParams.x = overlayParams.x;
        dialogParams.y = overlayParams.y;

        // Read on every show; buildMeaningHtml fills its placeholders once for each result
        // section.
        meaningTemplate = ApiUtils.readAsset("js/meaning_template.html");

        adsContainer = (LinearLayout)this.dialog.findViewById(R.id.viewAdsContainer);


        webView = (WebView) this.dialog.findViewById(R.id.webViewMeanings);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                Log.v("webview", message);
                return super.onJsAlert(view, url, message, result);
            }
        });
        // All content updates are done by JavaScript calls into the asset page, so scripting must
        // be on before the page loads.
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new MeaningWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // When this load finishes, onPageFinished sets pageLoaded and injects whatever meanings
        // are stored.
        webView.loadUrl(getFlashcardUrl());
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Below API 23 the long press is consumed, so the page's default long-press
                // handling does not run; from API 23 on it runs as usual.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            }
        });
        wordInput = (EditText) this.dialog.findViewById(R.id.editTextWord);
        wordInput.setText(word);
        wordInput.setSelection(word.length());
        wordInput.setOnKeyListener(this);
        wordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger on the word box moves the dialog up to y = 150, and
                // moveDialogToBottom moves it back down after a search. Returning false lets the
                // EditText still handle the touch for focus and cursor placement.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    resetDialogPosition();

                return false;
            }
        });

        wordInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        wordInput.setImeActionLabel(getResources().getString(R.string.action_done), EditorInfo.IME_ACTION_DONE);
        wordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // onCreateActionMode returns false, so the selection action mode never starts and the word
        // box shows no cut, copy or paste menu.
        wordInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // A null event means the soft keyboard sent an action. Done searches, Next and Go
                // are consumed without doing anything, and any other action is passed on to the
                // system.
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String word = wordInput.getText().toString();
                        currentWord = word;
                        // The last argument auto-plays the pronunciation unless the
                        // KEY_NO_AUTO_SPEAK key exists, whatever value it holds.
                        searchWord(true, false, false, !DictBoxApp.getPreferences().has(PrefKeys.KEY_NO_AUTO_SPEAK));
                        hideKeyboard();
                        moveDialogToBottom();
                    } else if (actionId == EditorInfo.IME_ACTION_NEXT
                            || actionId == EditorInfo.IME_ACTION_GO) {

                    } else {
                        return false; // let system handles
                    }
                } else if (actionId == EditorInfo.IME_NULL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    } else {
                        return true; // done fully processed
                    }
                } else {
                    return false; // let system handle all other key events
                }

                return true;

            }
        });


        // Must be set before updateBookmarkIcon and searchWord below, because both of them read
        // currentWord.
        currentWord = word;

        soundProgressBar = (ProgressBar) this.dialog.findViewById(R.id.soundProgressBar);
        soundProgressBar.setVisibility(View.GONE);
        seeMoreButton = (Button) this.dialog.findViewById(R.id.btnSeeMore);
        seeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user click to see more
                SmartSearchService.this.dialog.dismiss();

                Intent intent = new Intent(SmartSearchService.this, MainActivity.class);
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK;
                // CLEAR_TASK replaces any existing app task. MainActivity receives the word in the
                // "word" extra.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle b = new Bundle();
                b.putString("word", currentWord);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        speakerButton = (ImageButton) this.dialog.findViewById(R.id.btnPlaySound);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSpeakerButtonClicked(null);
            }
        });
        // Does exactly what See More does: it dismisses the window and opens MainActivity on the
        // current word.
        openAppButton = (ImageButton) this.dialog.findViewById(R.id.buttonOpenApp);
        openAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user click to see more
                SmartSearchService.this.dialog.dismiss();

                Intent intent = new Intent(SmartSearchService.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle b = new Bundle();
                b.putString("word", currentWord);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        bookmarkButton = (ImageButton) this.dialog.findViewById(R.id.buttonBookmarkAddRemove);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleBookmark();

            }
        });

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;


            }
        });

        // Order on show: set the bookmark icon, start the search with history but without
        // speaking, then show the window.
        updateBookmarkIcon();
        dismissed = false;
        searchWord(true, false, false, false);
        this.dialog.show();
    }

    /**
     * Each toggle is saved immediately, and only then is the icon refreshed, so it matches the
     * saved state.
     */
    private void toggleBookmark() {
        if (WordListManager.getInstance().bookmarks.containsWord(currentWord)) {
            WordListManager.getInstance().bookmarks.removeEntry(currentWord);
            WordListManager.getInstance().bookmarks.save(true);
            updateBookmarkIcon();
        } else {
            WordListManager.getInstance().bookmarks.incrementWord(currentWord);
            WordListManager.getInstance().bookmarks.save(true);
            updateBookmarkIcon();
        }
    }

    private void updateBookmarkIcon() {
        // With an empty word the icon is left as it was.
        if (currentWord.length() > 0) {

            if (WordListManager.getInstance().bookmarks.containsWord(currentWord)) {
                bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
            }

        }
    }

    @Override
    public void onDialogTouchEvent(MotionEvent ev) {

    }

    /**
     * Builds one template block per Section and concatenates them, so an empty list gives an empty
     * string. A section is skipped when its dictionary's H() returns true. Jsoup parses each
     * section's HTML so images can be filtered before the markup is put into the template.
     */
    public String buildMeaningHtml(List meanings, String word) {
        String html = "";
        Iterator it = meanings.iterator();
        while (it.hasNext()) {
            Section section = (Section) it.next();
            if (section.dictionary.H()) {
                continue;
            }
            Document doc = Jsoup.parse(section.toHtml());
            Elements img = doc.select("img");
            Iterator itAtrs = img.iterator();
            while (itAtrs.hasNext()) {
                Element ele = (Element) itAtrs.next();
                String classImg =ele.attr("class");
                // Only images whose class starts with "db" are kept: class "dbicon" stays, while
                // "icon-db" or an image with no class attribute is removed.
                if (classImg != null && classImg.indexOf("db") == 0) {
                    continue;
                }
                ele.remove();
            }
            // doc.html() returns the whole re-serialised document, not just the section fragment.
            String inner = doc.html();
            String new_html = meaningTemplate.replace("__DICT_ID__", section.dictionary.n());
            new_html = new_html.replace("__DICT_NAME__", section.dictionary.l());
            new_html = new_html.replace("__DICT_WORD__", section.title);
            new_html = new_html.replace("__DICT_MEANING__", inner);
            if (section.dictionary.H()) {
                new_html = new_html.replace("__DISPLAY__", "display:none;");
            } else {
                new_html = new_html.replace("__DISPLAY__", "display:block;");
            }

            html += new_html;
        }

        return html;

    }

    public String getFlashcardUrl() {

        return "file:///android_asset/js/meaning_flashcard.html";
    }

    /**
     * addHistory records the word in history, updateInput copies currentWord into the word box,
     * forceSpeak is passed on to loadMeanings, and playSleepDueWord becomes playSound's
     * play-after-load flag.
     */
    public void searchWord(final boolean addHistory, final boolean updateInput, final boolean forceSpeak, final boolean playSleepDueWord) {
        // Returns before the WebView is touched, so no loading indicator appears for an empty
        // word.
        if (currentWord.length() <= 0) {
            return;
        }
        if (updateInput) {
            if (wordInput != null)
                wordInput.setText(currentWord);
        }
        if (addHistory) {
            WordListManager.getInstance().addToHistory(currentWord);
        }

        // Shows the page's loading indicator straight away; loadMeanings hides it again.
        String urlString = String.format("javascript:showFlashCardIndicator('%s');", "img-loading");
        webView.loadUrl(urlString);
        webView.scrollTo(0, 0);

        // The word is captured here, and the posted result is dropped if currentWord has changed
        // since then, so a slow earlier search cannot overwrite a newer one.
        final String word = currentWord;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // Both the dictionary lookup and the HTML building run off the main thread; only
                // the field updates and WebView calls are posted back.
                final List foundMeanings = DictionaryManager.getInstance().searchDetailedAll(word);
                final String foundHtml = buildMeaningHtml(foundMeanings, word);
                final boolean finalForceSpeak = forceSpeak;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!word.equals(currentWord))
                            return;
                        meanings = foundMeanings;
                        meaningHtml = foundHtml;
                        // If the page is not ready, it is reloaded instead, and onPageFinished
                        // injects the meanings stored just above.
                        if (pageLoaded) {
                            loadMeanings(meanings, meaningHtml, webView, currentWord, finalForceSpeak);
                        } else
                        webView.loadUrl(getFlashcardUrl());
                        updateBookmarkIcon();
                    }
                });
            }
        });
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();




        // Sound loading starts at once, at the same time as the lookup, not after it finishes.
        playSound(currentWord, null, playSleepDueWord, false);


    }

    /**
     * Sends the HTML to the page and switches it to tap mode, then hides the loading indicator.
     * When meanings is null, only the indicator is hidden. A stored meaningHtml is reused, and the
     * HTML is rebuilt only when it is null.
     */
    public void loadMeanings(List meanings, String meaningHtml, WebView webView, String word, boolean speak) {
        if (meanings != null) {
            final String html =  (meaningHtml == null) ? buildMeaningHtml(meanings, word) : meaningHtml;
            // An empty JSON array, sent as the second argument of setMeaningContent.
            JSONArray arr = new JSONArray();
            // The HTML is passed through Base64Encoder.encode before being placed inside single quotes of the
            // JavaScript call.
            webView.loadUrl(String.format("javascript:setMeaningContent('%s','%s');", Base64Encoder.encode(html), arr.toString()));
            webView.loadUrl(String
                    .format("javascript:switchToTapMode(null);"));

            String urlString = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
            this.webView.loadUrl(urlString);
            if (bookmarkButton != null)
                bookmarkButton.setEnabled(true);
        } else {
            String urlString = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
            this.webView.loadUrl(urlString);
        }
    }
    /**
     * Plays the current word's sound, downloading it first if it is not cached.
     */
    public void onSpeakerButtonClicked(View view) {

        if (currentWord.length() > 0)
            playSound(currentWord, null, true, false);
    }

    /**
     * Resolves a missing locale from the word's source language; with no locale nothing is loaded.
     * playAfterLoad stays true only when a locale exists and playback was asked for. Flags reach
     * the task as the strings "true" or "false", and the fourth one is the inverse of
     * updateCacheOnly. Any exception is swallowed.
     */
    void playSound(String word, String locale ,boolean playAfterLoad, boolean updateCacheOnly) {
        try {
            if (locale == null) {
                locale = DictionaryManager.getInstance().findSourceLanguage(word);
            }
            if (locale != null && playAfterLoad == true)
                playAfterLoad = true;
            else playAfterLoad = false;

            if (locale != null) {
                showSoundProgress(true);
                ApiUtils.executeTask(new SoundLoadTask(), new String[]{word, locale, "" + playAfterLoad, "" + !updateCacheOnly});
            }
        } catch (Exception e) {


        }
    }

    /**
     * The spinner and the speaker button take turns in the same place: exactly one of them is
     * visible.
     */
    private void showSoundProgress(boolean show) {
        if (show) {
            soundProgressBar.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.GONE);
        } else {
            soundProgressBar.setVisibility(View.GONE);
            speakerButton.setVisibility(View.VISIBLE);
        }
    }
    public void scrollToTop(WebView webView, String url) {
        webView.scrollTo(0, 0);
    }
    public String getSoundPath(String locale) {
        // Sound files are stored as sounds/<locale>/<word> under the app files path; an empty
        // locale gives the sounds base folder.
        return DictBoxApp.getInstance().getFilesPath() + "/sounds/" + locale;
    }
    /**
     * Canonical paths resolve ".." and symbolic links. Adding the separator keeps "/files/sounds2"
     * from counting as inside "/files/sounds", and a folder does not count as inside itself.
     */
    private boolean isInsideFolder(File base, File f) {
        try {
            String basePath = base.getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(wordInput.getWindowToken(), 0);
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v == wordInput && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            String word = wordInput.getText().toString();
            currentWord = word;
            searchWord(true, false, false, !DictBoxApp.getPreferences().has(PrefKeys.KEY_NO_AUTO_SPEAK));
            hideKeyboard();
            moveDialogToBottom();
            return true;
        }
        return false;
    }
    private void resetDialogPosition() {
        if (dialogParams != null) {
            // A fixed 150 px from the top, whatever the screen height.
            overlayParams.y = 150;
            dialogParams.x = overlayParams.x;
            dialogParams.y = 150;
            if (dialog != null){
                dialog.getWindow().setAttributes(dialogParams);
            }
        }
    }

    private void moveDialogToBottom() {
        if (dialogParams != null) {
            // Recomputes the bottom-aligned position from the screen size and dialog height
            // measured in showMeaningDialog.
            overlayParams.y  = (int) (screenHeight - dialogHeight);
            dialogParams.x = overlayParams.x;
            dialogParams.y = overlayParams.y;
            if (dialog != null){
                dialog.getWindow().setAttributes(dialogParams);
            }
        }
    }



    /**
     * Parameters are passed as strings in this order: word, language, play-after-load flag, cache
     * flag. doInBackground fills the fields, and onPostExecute reads them on the main thread.
     */
    public class SoundLoadTask extends AsyncTask<String, Void, File> {
        int soundId;
        volatile String word;
        String lang;
        boolean playAfterLoad;
        boolean useCache;
        // Do the long-running work in here
        @Override
        protected File doInBackground(String... strings) {
            word = strings[0];
            lang = strings[1];
            playAfterLoad = Boolean.parseBoolean(strings[2]);
            useCache = Boolean.parseBoolean(strings[3]);


            String destfolder = getSoundPath(lang);
            File dir = new File(destfolder);
            final File file = new File(destfolder + "/" + word);
            // The language folder must lie inside the sounds base, and the file inside the
            // language folder; a word such as "../../x" resolves outside and makes the task return
            // null.
            if (!isInsideFolder(new File(getSoundPath("")), dir) || !isInsideFolder(dir, file)) {
                return null;
            }
            dir.mkdirs();
            // A file that is already cached skips downloading altogether.
            if (file.exists() == false) {
                List<String> urls = new ArrayList<String>();
                String template = null;
                try {
                    // The fallback template comes from the app settings, and the per-language URL
                    // list from the stored app config. A missing key stops the reading there,
                    // keeping whatever was collected so far.
                    template = DictBoxApp.getAppSettingsJson().getJSONObject("general-sound-url-and-langs").getString("url");
                    JSONArray arr = DictBoxApp.getPreferences().getJSONObject(PrefKeys.KEY_APP_CONFIG).getJSONObject("sound_urls_and_langs").getJSONArray(lang);
                    for (int i = 0; i < arr.length() ; i++) {
                        urls.add(arr.getString(i));
                    }
                }
                catch (Exception e) {

                }
                // Used only when the configured list is empty, with __LANG__ filled in.
                if (urls.size() == 0 && template != null)
                    urls.add(template.replace("__LANG__", lang));

                // try each url until one downloads
                for (int i = 0; i < urls.size(); i++) {
                    try {
                        File dest = file;
                        // The word is URL-encoded before substitution, so "ice cream" becomes
                        // "ice%20cream".
                        String url = urls.get(i).replace("__WORD__", Uri.encode(word));

                        downloadFile(new URL(url), dest, 5000, 5000);
                        // Loading right after the download checks that the file decodes; a nonzero
                        // status deletes it, so the next request downloads it again.
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                if (status != 0)
                                    file.delete();
                            }
                        });
                        soundPool.load(file.getAbsolutePath(), 1);

                        // The first successful download ends the loop; when the last URL fails,
                        // the loop just ends with no file.
                        break;
                    } catch (Exception e) {
                        if (i < urls.size() - 1) {
                            continue;
                        }
                    }
                }
            }

            // A last attempt that reads "general-sound-url-and-langs" from the stored app config
            // rather than from the app settings, with shorter 3-second timeouts.
            if (file.exists() == false) {
                try {
                    JSONObject settings = DictBoxApp.getPreferences().getJSONObject(PrefKeys.KEY_APP_CONFIG);

                    String pronunceUrl = (String)settings.getJSONObject("general-sound-url-and-langs").get("url");
                    pronunceUrl = pronunceUrl.replace("__LANG__", lang).replace("__WORD__", Uri.encode(word));
                    downloadFile(new URL(pronunceUrl), file, 3000, 3000);
                    return file;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            // The file may not exist here; onPostExecute checks that before playing.
            return file;
        }

        // This is called when doInBackground() is finished
        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);

            // A null language means doInBackground returned before reading its parameters, so there is
            // nothing to update.
            if (lang == null)
                return;
            // Plays only when a file exists on disk and playback was asked for; otherwise the task
            // just hides the spinner.
            if (result != null && result.exists() && playAfterLoad) {

                // The listener is set on the shared pool, replacing any earlier one. It deletes a
                // file that fails to decode and plays only the sample whose id this task stored.
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (status != 0)
                            result.delete();
                        else if (sampleId == soundId)
                            soundPool.play(soundId, 1, 1, 1, 0, 1);
                    }
                });
                soundId = soundPool.load(result.getAbsolutePath(), 1);
            }
            showSoundProgress(false);
        }

    }

    public class MeaningWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the flashcard asset URL counts as a loaded page; any other URL clears
            // pageLoaded, so the next search reloads the page.
            if (view == webView) {
                if (url.equals(getFlashcardUrl())) {
                    pageLoaded = true;
                    loadMeanings(meanings, meaningHtml, view, currentWord, false);
                } else {
                    pageLoaded = false;
                }
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.indexOf("bword://") >= 0) {
                String word = Uri.decode(url.replace("bword://", ""));
                String[] strToReplace = new String[] { ".",",","?","'","\"",";",":","!","|","/"};
                for (int i = 0; i < strToReplace.length; i++) {
                    word = word.replace(strToReplace[i], "");
                }
                currentWord = word;
                if (wordInput != null)
                    wordInput.setText(word);

                searchWord(false, false,false, false);
                return true;
            }
            if (url.contains("dbevent://")) {
                String json;

                String eventAndData = url.replace("dbevent://", "");
                String[] arr = eventAndData.split("&");
                String event = arr[0];
                if (arr.length > 1) {
                    json = arr[1];
                } else {
                    json = null;
                }
                if (event.equals("onDictSpeakerClicked")) {
                    onDictSpeakerClicked(webView, json);
                }
                if (event.equals("webview_onWLinkClicked")) {
                    onWordLinkClicked(webView, json);
                }
                if (event.equals("onMeaningLoaded")) {
                    scrollToTop(webView, json);
                }
                if (event.equals("webview_onExSpeakerClicked")) {
                    onExSpeakerClicked(webView, json);
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
        /**
         * Each click updates the timestamp, even one that is ignored, so a run of clicks less than
         * a second apart keeps being dropped.
         */
        public void onWordLinkClicked(final WebView webView, final String json) {
            // ignore repeated clicks within a second
            Date now = new Date();
            long diff = 0;
            if (lastWordLinkTime != null) {
                diff = now.getTime() - lastWordLinkTime.getTime();
            }
            boolean rapid = false;
            if (lastWordLinkTime != null && Math.abs(diff) < 1000) {
                rapid = true;
            }
            lastWordLinkTime = new Date();
            if (rapid)
                return;

            Handler handler = new Handler();
            // The search runs 500 ms later on the current thread's looper, unless a page load was
            // recorded less than a second before that.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lastPageLoadTime != null) {
                        Date now = new Date();
                        long diff = now.getTime() - lastPageLoadTime.getTime();
                        Log.v("", "diff: " + diff);
                        if (Math.abs(diff) < 1000) {
                            return;
                        }
                    }
                    List<String> lineWords = new ArrayList<String>();

                    try {

                        JSONArray arrJson = new JSONArray(Uri.decode(json));
                        for (int i = 0; i < arrJson.length(); i++) {
                            String word = arrJson.optString(i);
                            if (word != null)
                                lineWords.add(word);
                        }
                    } catch (Exception ex) {
                        Log.v("", "exc: " + ex.toString());
                    }
                    // Uses the element at index 1 of the decoded JSON array, strips punctuation,
                    // and searches it with history.
                    String word = lineWords.get(1);
                    String word2 = StringUtils.stripChars(word, ".,?'\";:!|/");
                    currentWord = word2;
                    if (wordInput != null)
                        wordInput.setText(word2);

                    searchWord(true, false, false, false);
                    return;
                }
            }, 500);
        }
        public void onExSpeakerClicked(WebView webView, String json) {

            // The language is read from the "lang" key of the URL-decoded JSON; a parse failure
            // leaves it null and nothing plays.
            String lang = null;
            try {
                JSONObject objJson = new JSONObject(Uri.decode(json));
                lang = objJson.optString("lang");

            } catch (Exception ex) {
                Log.v("", "exc: " + ex.toString());
            }
            if (lang == null)
                return;
            playSound(currentWord, lang, true, false);
        }
        /**
         * The event data here is a dictionary name. The dictionary's z field is passed as the
         * locale; when it is null, playSound looks up the language itself, and the task is told
         * not to use its cache.
         */
        public void onDictSpeakerClicked(WebView webView, String dict) {
            String word = currentWord;
            StarDict dict2 = DictionaryManager.getInstance().findDictByName(dict);
            if (dict2 != null) {
                playSound(word, dict2.z, true, (dict2.z == null) ? true: false);
            }
        }
    }

}
