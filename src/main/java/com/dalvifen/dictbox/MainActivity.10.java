package com.dalvifen.dictbox;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.SuggestionAdapter;
import app.flashcard.NoteDialogFragment;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.PronunciationDialog;
import app.flashcard.QuickDictMenuDialog;
import app.flashcard.QuickNavigationDialog;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictboxxth.R;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;

public class MainActivity extends BaseActivity implements Runnable, View.OnClickListener, ProgressListener, View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.WordReminderListener, WordListDialog.WordListDialogListener, NoteDialogFragment.NoteListener, NotificationDialogFragment.NotificationToggleListener, PronunciationDialog.PronunciationDialogListener, ReminderDialogFragment.ReminderListener, VoiceLangDialog.ListDialogListener, QuickDictMenuDialog.QuickDictMenuListener {

    EditText searchInput;
    ListView wordListView;
    WebView mainWebView;
    WebView secondWebView;
    TabLayout.h_2 currentTab;
    Date lastSpeakTime;

    List dictList;
    int currentIndex;
    ProgressDialog progressDialog;
    int retryCount;
    Toast toast;

    SoundPool soundPool;
    public boolean autoplay = true;

    ViewGroup bottomPanel;
    String currentWord2;
    List recentWords;
    SuggestionAdapter suggestionAdapter;
    boolean initialized;
    boolean isBusy = false;

    private class DictWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setEmptyViewVisible(false);
            injectTapScript();
            if (tapModeWebView != null) {
                tapModeWebView.loadUrl("javascript:switchToTapMode();");
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("dbevent://")) {
                String[] arr = url.replace("dbevent://", "").split("&");
                String methodName = arr[0];
                String param = null;
                if(arr.length > 1){
                    param = arr[1];
                }
                try{
                    Method method;
                    method = MainActivity.class.getMethod(methodName, WebView.class, String.class);
                    method.invoke(MainActivity.this, view,param);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public void onShowOnlineActivityButtonClicked(View viewg){
        this.openOnlineActivity(mainWebView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.retryCount = (int)event.getX();
        return false;
    }

    @Override
    public void run() {
    }

    public void upgradeToUnlock(WebView webView, String url){
        this.refreshDicts();
    }

    public void webview_openWebDictionaries(WebView webView, String url) {
        this.openOnlineActivity(webView);
    }

    public void webview_switchToTapModeDone(WebView webView, String url) {
        Log.d("text", "webview_switchToTapModeDone:" + url);
    }

    public void clearPendingUpdate() {
        DictBoxApp.getInstance().pendingUpdate = false;
    }

    public class WordListAdapter extends BaseAdapter implements WordUpdateListener {
        WordEntryInfo[] words;
        Context context;
        LayoutInflater inflater;

        public WordListAdapter(Context context, WordEntryInfo[] words) {
            this.words = words;
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }
        @Override
        public void refreshWord(String word) {
            int firstPosition = wordListView.getFirstVisiblePosition();
            int wantedChild = 0;
            for (int i = firstPosition; i <= wordListView.getLastVisiblePosition(); i++) {
                if (i < 0 || i >= words.length) {
                    continue;
                }
                if(words[i].getWord().equals(word)) {
                    wantedChild = i;
                    View view = wordListView.getChildAt(wantedChild - firstPosition);
                    wordListView.getAdapter().getView(wantedChild,view, wordListView);
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return (words != null ? words.length : 0);
        }

        @Override
        public Object getItem(int index) {
            return words[index];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public int getItemViewType(int position) {
            return words[position].getStyle();
        }

        private class WordViewHolder {
            TextView title;
            TextView subtitle;
            ImageButton bookmarkButton;
            ImageButton deleteButton;
            ImageButton speakerButton;
            ProgressBar soundProgress;
            FrameLayout speakerFrame;
        }

        private class NativeAdHolder {
            TemplateView template;
            public void bindView(View view) {
                this.template = (TemplateView) view.findViewById(R.id.item_template);
            }
        }

        private class FeatureViewHolder {
            TextView featureName;
            TextView featureDescription;
            ImageView featureIcon;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            int viewType = getItemViewType(position);
            if(viewType == 3){
                FeatureViewHolder holder;
                if (view == null) {
                    holder = new FeatureViewHolder();
                    view = inflater.inflate(R.layout.listview_item_feature, parent, false);
                    holder.featureIcon = (ImageView) view.findViewById(R.id.imgFeatureIcon);
                    holder.featureName = (TextView) view.findViewById(R.id.tvFeature);
                    holder.featureDescription = (TextView) view.findViewById(R.id.tvFeatureDes);
                    view.setTag(holder);
                } else {
                    if (view.getTag() instanceof FeatureViewHolder) {
                        holder = (FeatureViewHolder) view.getTag();
                    }else{
                        holder = new FeatureViewHolder();
                        view = inflater.inflate(R.layout.listview_item_feature, parent, false);
                        holder.featureIcon = (ImageView) view.findViewById(R.id.imgFeatureIcon);
                        holder.featureName = (TextView) view.findViewById(R.id.tvFeature);
                        holder.featureDescription = (TextView) view.findViewById(R.id.tvFeatureDes);
                        view.setTag(holder);

                    }
                }
                WordEntryInfo wordInfo = words[position];
                holder.featureName.setText(wordInfo.getWord());
                holder.featureIcon.setImageResource(wordInfo.getSection());
                holder.featureDescription.setText(wordInfo.getHint());
            }else if(viewType == 2){
                NativeAdHolder holder;
                if (view == null) {
                    holder = new NativeAdHolder();
                    view = inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);
                    holder.bindView(view);
                    view.setTag(holder);
                } else {
                    if (!(view.getTag() instanceof NativeAdHolder)) {
                        holder = new NativeAdHolder();
                        view = inflater.inflate(R.layout.listview_item_native_ads_template, parent, false);
                        holder.bindView(view);
                        view.setTag(holder);
                    }else{
                        holder = (NativeAdHolder) view.getTag();
                    }
                }

            }else if(viewType == 1 || viewType == 4) {
                WordViewHolder holder;
                if (view == null) {
                    holder = new WordViewHolder();
                    view = inflater.inflate(R.layout.listview_item_word, parent, false);
                    holder.title = (TextView) view.findViewById(R.id.textView);
                    holder.subtitle = (TextView) view.findViewById(R.id.textViewSub);
                    holder.bookmarkButton = (ImageButton) view.findViewById(R.id.listBookMark);
                    holder.deleteButton = (ImageButton) view.findViewById(R.id.buttonDelete);
                    holder.speakerFrame = (FrameLayout) view.findViewById(R.id.frameSpeaker);
                    holder.speakerButton = (ImageButton) view.findViewById(R.id.buttonSpeaker);
                    holder.soundProgress = (ProgressBar) view.findViewById(R.id.soundProgressBar);
                    view.setTag(holder);
                }else {
                    if (view.getTag() instanceof WordViewHolder) {
                        holder = (WordViewHolder) view.getTag();
                    }else{
                        holder = new WordViewHolder();
                        view = inflater.inflate(R.layout.listview_item_word, parent, false);
                        holder.title = (TextView) view.findViewById(R.id.textView);
                        holder.subtitle = (TextView) view.findViewById(R.id.textViewSub);
                        holder.bookmarkButton = (ImageButton) view.findViewById(R.id.listBookMark);
                        holder.deleteButton = (ImageButton) view.findViewById(R.id.buttonDelete);
                        holder.speakerFrame = (FrameLayout) view.findViewById(R.id.frameSpeaker);
                        holder.speakerButton = (ImageButton) view.findViewById(R.id.buttonSpeaker);
                        holder.soundProgress = (ProgressBar) view.findViewById(R.id.soundProgressBar);
                        view.setTag(holder);
                    }
                }

                WordEntryInfo wordInfo = words[position];
                final String curWord = wordInfo.getWord();
                holder.title.setTypeface(null, Typeface.BOLD);
                holder.title.setTextColor(getResources().getColor(R.color.primary_text_color));
                holder.title.setText(curWord);
                holder.title.setTag(curWord);
                holder.subtitle.setVisibility(View.GONE);
                if (autoplay && !wordInfo.isHidden() ) {
                    //research and update here
                    if(wordInfo.getMeaning() != null && wordInfo.getMeaning().length() > 0){
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.subtitle.setText(wordInfo.getMeaning());
                    }else {
                        if (DictionaryManager.getInstance().hasCachedMeaning(curWord)) {
                            holder.subtitle.setVisibility(View.VISIBLE);
                            holder.subtitle.setText(DictionaryManager.getInstance().getCachedMeaning(curWord));

                        } else {
                            holder.subtitle.setVisibility(View.VISIBLE);
                            holder.subtitle.setText("");
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (position >= wordListView.getFirstVisiblePosition() && position <= wordListView.getLastVisiblePosition() ) {
                                        DictionaryManager.getInstance().loadMeetingAsync(curWord, WordListAdapter.this);
                                    }
                                }
                            }, 300);
                        }
                    }

                } else {
                    holder.subtitle.setVisibility(View.GONE);
                    holder.subtitle.setText(wordInfo.getHint());
                }

                holder.bookmarkButton.setTag(position);
                holder.bookmarkButton.setVisibility(View.VISIBLE);
                holder.bookmarkButton.setFocusable(false);
                if (WordListManager.getInstance().bookmarks.isBookmarked(wordInfo.getWord())) {
                    holder.bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
                } else {
                    holder.bookmarkButton.setImageResource(R.drawable.ic_action_star_0);
                }
                holder.bookmarkButton.setOnClickListener(favoriteClickListener);

                holder.deleteButton.setVisibility(View.GONE);
                if (wordInfo.isFlagged()) {
                    holder.speakerButton.setVisibility(View.GONE);
                    holder.soundProgress.setVisibility(View.VISIBLE);
                } else {
                    holder.speakerButton.setVisibility(View.VISIBLE);
                    holder.soundProgress.setVisibility(View.GONE);
                }
                holder.speakerButton.setTag(position);
                holder.speakerFrame.setVisibility(View.GONE);
                holder.speakerButton.setTag(position);
                holder.speakerButton.setOnClickListener(speakClickListener);

                holder.deleteButton.setFocusable(false);
                holder.speakerButton.setFocusable(false);

                holder.title.setLines(1);
                holder.title.setMaxLines(1);
                holder.title.setEllipsize(null);

                holder.subtitle.setLines(1);
                holder.subtitle.setMaxLines(1);
                holder.subtitle.setEllipsize(null);

                holder.subtitle.setTypeface(null, Typeface.NORMAL); // in normal view
                holder.subtitle.setTextColor(getResources().getColor(R.color.second_text_color));

                if (wordInfo.isHidden()) {
                    if (wordInfo.getStyle() == 4) {
                        holder.subtitle.setVisibility(View.GONE);
                        holder.bookmarkButton.setVisibility(View.VISIBLE);
                        holder.speakerFrame.setVisibility(View.VISIBLE);
                        holder.title.setLines(0);
                        holder.title.setMaxLines(3);
                        holder.title.setEllipsize(TextUtils.TruncateAt.END);
                        holder.title.setText(wordInfo.getHint());

                    } else {
                        holder.title.setText(getString(R.string.translate_online));
                        holder.subtitle.setVisibility(View.GONE);
                        holder.title.setTextColor(getResources().getColor(R.color.material_blue_500));
                        holder.title.setTypeface(null, Typeface.NORMAL);

                        holder.bookmarkButton.setVisibility(View.GONE);
                        holder.speakerFrame.setVisibility(View.GONE);
                    }
                    holder.subtitle.setText(wordInfo.getHint());
                }
                return view;
            }
            return view;
        }

    }

    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    public class SoundLoadTask extends AsyncTask {
        int soundId;
        volatile String word;
        boolean playSound;
        String lang;
        boolean showPronunciationToast;
        boolean isInCacheOnly;
        boolean useAltSource;
        String message;
        int maxAttempts;

        public SoundLoadTask() {
            initDefaults();
        }

        private void initDefaults() {
            useAltSource = false;
            message = "";
            maxAttempts = 5;
        }

        protected File downloadSound(String... params) {
            int urlIndex = 0;
            word = params[0];
            lang = params[1];
            playSound = Boolean.parseBoolean(params[2]);
            showPronunciationToast = Boolean.parseBoolean(params[3]);
            isInCacheOnly = Boolean.parseBoolean(params[4]);
            String soundDir = getSoundPath(lang);
            new File(soundDir).mkdirs();
            final File soundFile = new File(soundDir + "/" + word);
            if (!soundFile.exists() && !isInCacheOnly) {
                List urls = new ArrayList<>();
                String generalUrl = null;
                try {
                    generalUrl = DictBoxApp.getAppConfig().getJSONObject("general-sound-url-and-langs").getString("url");
                    JSONArray jsonArray = DictBoxApp.getPreferences().getJSONObject(PrefKeys.KEY_SOUND_SETTINGS)
                            .getJSONObject("sound_urls_and_langs").getJSONArray(lang);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        urls.add(jsonArray.getString(i));
                    }
                } catch (Exception ex) {
                }
                if (urls.size() == 0 && generalUrl != null) {
                    urls.add(generalUrl.replace("__LANG__", lang));
                }
                // try each configured source until one download succeeds
                while (urlIndex < urls.size()) {
                    try {
                        String soundUrl = ((String) urls.get(urlIndex)).replace("__WORD__", Uri.encode(word));
                        downloadFile(new URL(soundUrl), soundFile, 5000, 5000);
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                                if (status != 0) {
                                    soundFile.delete();
                                }
                            }
                        });
                        soundPool.load(soundFile.getAbsolutePath(), 1);
                        break;
                    } catch (Exception ex) {
                        if (urlIndex >= urls.size() - 1) {
                            break;
                        }
                        urlIndex++;
                    }
                }
            }
            if (!soundFile.exists() && !isInCacheOnly) {
                try {
                    String soundUrl = ((String) DictBoxApp.getPreferences().getJSONObject(PrefKeys.KEY_SOUND_SETTINGS)
                            .getJSONObject("general-sound-url-and-langs").get("url")).replace("__LANG__", lang)
                            .replace("__WORD__", Uri.encode(word));
                    downloadFile(new URL(soundUrl), soundFile, 3000, 3000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return soundFile;
        }

        protected void onSoundFileReady(File file) {
            super.onPostExecute(file);
            onSoundLoadFinished(maxAttempts, message, useAltSource, lang);
            if (lang == null) {
                return;
            }
            if (file.exists()) {
                if (playSound) {
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                            soundPool.play(SoundLoadTask.this.soundId, 1.0F, 1.0F, 1, 0, SoundSettings.getPlaybackRate());
                        }
                    });
                    soundId = soundPool.load(file.getAbsolutePath(), 1);
                }
            } else if (playSound && SoundSettings.canSpeakWithTts()) {
                speakWithTts(word, lang, showPronunciationToast, maxAttempts, message, useAltSource);
            }
            if (playSound && showPronunciationToast) {
                Locale locale = new Locale(lang);
                Toast currentToast = toast;
                if (currentToast != null) {
                    currentToast.cancel();
                }
                toast = Toast.makeText(MainActivity.this, "Pronounced in " + locale.getDisplayName(), Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onSoundLoadStarted(maxAttempts, message, useAltSource, lang);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadSound((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSoundFileReady((File) result);
        }
    }

    public class BrowserWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String currentUrl) {
            super.onPageFinished(webView, currentUrl);
            if (webView == mainWebView) {
                if (currentUrl.equals(getMeaningPageUrl())) {
                    initialized = true;
                    MainActivity.this.showMeanings(dictList, webView, currentWord2, true);
                } else {
                    initialized = false;
                }
                updateTabTitles();
            }
            else if (webView == secondWebView) {
                if (searchInput.getText() != null) {
                    String word = searchInput.getText().toString();

                    List dictList = DictionaryManager.getInstance().searchDetailedAll(word);
                    MainActivity.this.showMeanings(dictList, secondWebView, word, false);
                }
                updateTabTitles();
                findViewById(R.id.layoutMiddleBar).invalidate();
            }
            else {
                Log.v("", "cells:" + currentUrl);
            }



        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            if (url.indexOf("bword://") >= 0) {
                String word = Uri.decode(url.replace("bword://", ""));
                String[] chars = {".", ",", "?", "'", "\"", ";", ":", "!", "|", "/"};
                for (String ch : chars) {
                    word = word.replace(ch, "");
                }
                searchInput.setText(word);
                performLookup(!DictBoxApp.getPreferences().optBoolean(PrefKeys.KEY_SHOW_MEANING, true));
                return true;
            } else if (url.contains("dbevent://")) {
                Log.d("text", "dbEVENTLOG :" + url);
                String[] arr = url.replace("dbevent://", "").split("&");
                String methodName = arr[0];
                String param = null;
                if(arr.length > 1){
                    param = arr[1];
                }
                try{
                    Method method;
                    method = MainActivity.class.getMethod(methodName, WebView.class, String.class);
                    method.invoke(MainActivity.this,webView, param);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return true;
            } else if (url.contains("http://") || url.contains("https://")) {
                openExternalUrl(url);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(webView, url);
            }
        }
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            lastSpeakTime = new Date();
            doubleTapOnWebView(null, "");
            return true;
        }
    }

}
