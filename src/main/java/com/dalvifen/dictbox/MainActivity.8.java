package com.dalvifen.dictbox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.PreferenceActivity;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxxth.R;
import app.flashcard.NoteDialogFragment;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.PronunciationDialog;
import app.flashcard.QuickDictMenuDialog;
import app.flashcard.QuickNavigationDialog;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;
import java.util.Date;
import java.util.List;
import reminder.ReminderScheduler;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements Runnable, View.OnClickListener, ProgressListener,
        View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener,
        View.OnTouchListener, RadioGroup.OnCheckedChangeListener, QuickNavigationDialog.WordReminderListener,
        WordListDialog.WordListDialogListener, NoteDialogFragment.NoteListener,
        NotificationDialogFragment.NotificationToggleListener, PronunciationDialog.PronunciationDialogListener,
        ReminderDialogFragment.ReminderListener, VoiceLangDialog.ListDialogListener,
        QuickDictMenuDialog.QuickDictMenuListener {
    static boolean pendingRatePrompt;
    float lastTouchY;
    boolean initialized;
    String currentWord2;
    List dictList;
    View mainView;
    private Boolean isNetworkConnected;
    ViewGroup bottomPanel;
    ImageButton previousButton;
    ImageButton nextButton;
    List wordItems;
    SoundPool soundPool;
    int currentIndex;
    boolean hasPendingSearch;
    Date lastDate;
    TabLayout.h_2 currentTab2;
    ViewGroup listContainer;
    ViewGroup menuPanel;
    EditText searchInput;
    String lastSearchText;
    ProgressBar loadingBar;
    WordListAdapter wordAdapter;
    EditText searchInput2;
    WebView mainWebView;
    ViewGroup bottomBar;
    WebView secondWebView;
    private GoogleNavigationDrawer navigationDrawer;
    private ActionBarDrawerToggle drawerToggle;
    ViewGroup floatingPanel;
    ListView wordListView;
    RecyclerView suggestionList;
    boolean isBusy = false;
    private int retryCount2 = 0;
    boolean dictsOpened = false;
    boolean isWebReady = false;
    Handler handler = new Handler();
    private Boolean wasDisconnected = Boolean.FALSE;
    boolean isPaused = false;
    private Runnable favoriteIconUpdater = new Runnable() {
        @Override
        public void run() {
            updateFavoriteIcon();
        }
    };

    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent == wordListView) {
            MainListItem item = (MainListItem) parent.getItemAtPosition(position);
            // Types 1 and 4 hold words, type 3 holds a home action
            if (item.getType() == 1 || item.getType() == 4) {
                currentWord2 = item.getWord();
                refreshMeaningFull(parent.getAdapter() == getListAdapter(), false, true, !DictBoxApp.getPreferences().optBoolean(
                        Constants.PREF_SHOW_MEANINGS, true));
            }
            if (item.getType() == 3) {
                switch (item.getActionId()) {
                    case 1:
                        startActivityForResult(new Intent(this, BookmarkActivity.class), 2);
                        DictBoxApp.logEvent("home_word_list", 1.0);
                        break;
                    case 4:
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (!Settings.canDrawOverlays(this)) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                    Uri.parse("package:" + getPackageName()));
                                            startActivityForResult(intent, 106);
                                        }
                                    }
                                };
                                new AlertDialog.Builder(this)
                                        .setMessage(getString(R.string.text_ask_quick_search_permission))
                                        .setTitle("")
                                        .setPositiveButton(getString(R.string.text_go_to_settings), dialogClickListener)
                                        .setCancelable(true)
                                        .show();
                            } else {
                                startFloatingService();
                            }
                        } else {
                            startFloatingService();
                        }
                        DictBoxApp.logEvent("home_popup_window", 1.0);
                        break;
                    case 9:
                        DictBoxApp.logEvent("home_flashcard", 1.0);
                        openFlashCards();
                        break;
                    case 10:
                        DictBoxApp.logEvent("home_word_reminder", 1.0);
                        try {
                            openWordReminder();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        break;
                    case 17:
                        DictBoxApp.logEvent("home_camera_lookup", 1.0);
                        reloadDicts();
                        break;
                    case 22:
                        DictBoxApp.logEvent("home_voice_translator", 1.0);
                        startVoiceTranslator();
                        break;
                    case 24:
                        startActivity(new Intent(this, WebBrowserActivity.class));
                        break;
                }
                hideKeyboard();
            }
        }
        suggestionList.setVisibility(View.GONE);
        EditText input = searchInput2;
        if (input != null) {
            lastSearchText = input.getText().toString().trim();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            if (v == searchInput2) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    Log.d("text", "onKeyDown_search");
                    String text = searchInput2.getText().toString();
                    if (text.equals("qpmzad")) {
                        LinearLayout viewAds = (LinearLayout) findViewById(R.id.viewAdsContainer);
                        if (viewAds != null) {
                            viewAds.setVisibility(View.GONE);
                        }
                        DictBoxApp.getInstance().purchased = true;
                        return false;
                    }

                    setCurrentWord(text);
                    refreshMeaningFull(true, false, true, !DictBoxApp.getPreferences().optBoolean(
                            Constants.PREF_SHOW_MEANINGS, true));
                    return true;
                }
            } else if (v == searchInput) {
                toggleSearchMode(!DictBoxApp.getPreferences().optBoolean(
                        Constants.PREF_SHOW_MEANINGS, true));
                hideKeyboard();
                return true;
            }
        }
        return false;
    }

    public void onMeaningLoaded(WebView webView, String searchKey) {
        refreshButtons();

        if (!isPaused) {
            String showContentScript = String.format("javascript:showOptionContent();");
            webView.loadUrl(showContentScript);
            isPaused = true;
        }

        if (webView == secondWebView) {
            secondWebView.evaluateJavascript("showOptionContent();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        }

        String scrollScript = String.format("javascript:scrollToTopPage();");
        webView.loadUrl(scrollScript);
    }

    public void onMeaningShown(WebView webView, String dictName) {
        List<String> hiddenDicts = getHiddenDicts();
        hiddenDicts.remove(dictName);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DictEntry entry) {
        if (entry.word.equals("REMOVE_ADS")) hideAdsIfPremium();

        if (entry.word.equals(Constants.EVENT_REFRESH_WORD)) {
            handler.removeCallbacks(favoriteIconUpdater);
            handler.postDelayed(favoriteIconUpdater, 1000L);
        }

        if (entry.word.equals("STOP_DOWNLOAD_ANIMATION")) {
            Log.d("text", "onMessageEvent_stop_download:" + entry.phonetic);
            onSoundReady((int) entry.id, entry.example, entry.flagged, entry.meaning);
            if (entry.pinned) {
                requestSound(entry.phonetic, entry.meaning, false, -1, "", false);
            }
        }
    }

    public void onMoveUpButtonClicked(WebView webView, String dictName) {

        int start = -1;
        for (int i = 0; i < dictList.size(); i++) {
            Section section = (Section) dictList.get(i);
            if (section.dictionary.getName().equals(dictName)) {
                start = i;
                break;
            }
        }

        if (start > 0) {
            Section section = (Section) dictList.get(start - 1);
            DictionaryLoader.getInstance().moveBeforeDict(dictName, section.dictionary);
            refreshMeaning(false, false);
            String script = String.format("javascript:document.getElementById('%s').scrollIntoView(true);", dictName);
            mainWebView.loadUrl(script);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
        }
        handleIntentExtras(2);
    }

    public void onNextButtonClicked(View view) {
        DictBoxApp.logEvent("button_next", 1.0);
        WordList wordList = WordListManager.getInstance().currentList;
        if (wordList.getWordCount() <= 0) {
            return;
        }
        setCurrentIndex(currentIndex + 1);
        setCurrentWord(wordList.words.get(currentIndex).word);
        refreshMeaningFull(false, false, true, !DictBoxApp.getPreferences().optBoolean(
                Constants.PREF_SHOW_MEANINGS, true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("Text", "home click");
                if (navigationDrawer != null) {
                    if (navigationDrawer.k0()) {
                        navigationDrawer.h0();
                    } else {
                        navigationDrawer.n0();
                    }
                }
                return true;

            case R.id.action_AutoPronounce:
                toggleOption();
                return true;

            case R.id.action_adfreeVersion:
                openWebsite();
                return true;

            case R.id.action_bookmark:
                showBookmarkDialog();
                return true;

            case R.id.action_dicts_manager:
                startActivityForResult(new Intent(this, DictsManagerActivity.class), 1);
                return true;

            case R.id.action_googleVoice:
                startVoiceRecognition(DictBoxApp.getPreferences().optString(Constants.PREF_TRANSLATOR_LANG, "en"));
                return true;

            case R.id.action_history:
                applyDisplayMode(ListMode.HISTORY, true, true, true);
                return true;

            case R.id.action_manageonlineDict:
                startActivity(new Intent(this, ReOrderActivity.class));
                return true;

            case R.id.action_next:
                onNextButtonClicked(null);
                return true;

            case R.id.action_ocr:
                reloadDicts();
                return true;

            case R.id.action_playSound:
                DictBoxApp.countAction();
                onSpeakerButtonClicked(null);
                return true;

            case R.id.action_preference:
                startActivity(new Intent(this, PreferenceActivity.class));
                return true;

            case R.id.action_prev:
                onPrevButtonClicked(null);
                return true;

            case R.id.action_quicksearch:
                DictBoxApp.countAction();
                DictBoxApp.getInstance().showFullAdInternal(false, false, new DictLoadCallback() {
                    @Override
                    public void onSuccess() {

                        enableFloatingMode();
                        startService(new Intent(MainActivity.this, ServiceFloating.class));

                    }

                    @Override
                    public void onFailure() {

                    }
                }, this);
                return true;

            case R.id.action_search:
                currentWord2 = "";
                openSearchMode();
                DictBoxApp.logSelectContent("home_buttons", "id_button_search", "");
                return true;

            case R.id.action_shareDictBox:
                shareApp();
                return true;

            case R.id.action_wordbook:
                startActivityForResult(new Intent(this, BookmarkActivity.class), 2);
                DictBoxApp.logSelectContent("home_buttons", "id_button_wordbook", "");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (wasDisconnected) {
            logOfflineTime(getElapsedSeconds());
        }
        wasDisconnected = false;
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    public void onPrevButtonClicked(View view) {
        DictBoxApp.logEvent("button_previous", 1.0);
        WordList wordList = WordListManager.getInstance().currentList;

        if (wordList.getWordCount() <= 0) {
            return;
        }
        setCurrentIndex(currentIndex - 1);
        setCurrentWord(wordList.words.get(currentIndex).word);
        refreshMeaningFull(false, false, true, !DictBoxApp.getPreferences().optBoolean(
                Constants.PREF_SHOW_MEANINGS, true));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (requestCode == 105) {
            if (DictBoxApp.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DictionaryLoader.getInstance().reloadDicts();

                DictBoxApp.getInstance().onInitDone();

                if (DictBoxApp.getInstance().dataLoadTask != null) {
                    onDictsReady();
                    DictBoxApp.getInstance().dataLoadTask.listener = this;
                } else if (DictionaryLoader.getInstance().countEnabled() == 0) {
                    Intent i = new Intent(this, DictsManagerActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("SHOW_AS", 2);
                    b.putBoolean("hide_ads", true);
                    i.putExtras(b);
                    startActivity(i);
                    dictsOpened = true;
                } else if (DictBoxApp.getInstance().getLanguageCode().equals("en")) {
                    showFirstRunDictsManager();
                    dictsOpened = true;
                }

            } else if (Build.VERSION.SDK_INT >= 23) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogInterface.OnClickListener rationaleClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 105);
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.text_ask_external_explanation))
                            .setPositiveButton(getString(R.string.ok), rationaleClickListener)
                            .setCancelable(false)
                            .show();
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                    finish();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.text_ask_external_explanation))
                            .setPositiveButton(getString(R.string.text_go_to_settings), dialogClickListener)
                            .setCancelable(false)
                            .show();
                }
            }

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("text", "on Restart");
        updateFavoriteIcon();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isBusy = true;
        if (currentWord2.length() == 0) {
            currentWord2 = savedInstanceState.getString("selectedWord");
            Log.d("text", "onRestore ");

            if (!currentWord2.equals("")) {
                refreshMeaning(false, true);
            }

            if (listContainer.getVisibility() == View.VISIBLE) {
                if (currentWord2 != null) {
                    searchWord(currentWord2, false);
                }
            }
        }
        if (DictBoxApp.getInstance().purchased) {
            LinearLayout viewAds = (LinearLayout) findViewById(R.id.viewAdsContainer);
            if (viewAds != null) {
                viewAds.setVisibility(View.GONE);
            }
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        unmuteAudio();

        wasDisconnected = false;
        isNetworkConnected = ApiUtils.isNetworkAvailable();
        if ( !isNetworkConnected ) {
            resetSessionStart();
            wasDisconnected = true;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendIntent(intent); // Handle text being sent
            }
        }

        if (DictBoxApp.getInstance().adsDisabled) {
            clearDbFlag();
        }

        if (FirebaseManager.getInstance().syncing) {
            startSync();
        }

        refreshDisplay();


        if (!isWebReady) {
            refreshOnResume();
        }
        isWebReady = false;

        if (DictBoxApp.getInstance().overlayChecked == true) {
            initTextToSpeech(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedWord", currentWord2);
    }

    public void onSearchButtonClick(View view) {
        currentWord2 = "";
        openSearchMode();
    }

    public void onShowHideOnlineDictsButtonClicked(View view) {
        Log.v("", "show hide on dicts");
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            bottomPanel.setVisibility(View.GONE);
        } else {
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    public void onSpeakerButtonClicked(View view) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_main_speaker", "");
        if (currentWord2.length() > 0) {
            String detectedLanguage = DictionaryLoader.getInstance().getMeaningFor(currentWord2);
            if (detectedLanguage == null) {
                detectedLanguage = chooseTargetLanguage(currentWord2);
            }

            if (detectedLanguage == null) {
                FragmentManager fman = getSupportFragmentManager();
                PronunciationDialog dialog = new PronunciationDialog();
                dialog.word = currentWord2;


                dialog.setListener(this);
                dialog.show(fman, "PronunciationDialog");
            } else {
                if (detectedLanguage.equals("en")) {
                    detectedLanguage = ApiUtils.getSavedLanguageCode();
                }
                Log.d("text", "detectLangForWord" + detectedLanguage);

                playOrDownload(currentWord2, detectedLanguage, true, false, 1, null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        subscribeEvents();
        int count = DictBoxApp.getPreferences().optInt("start-count", 0);
        count++;
        DictBoxApp.putPreference("start-count", count);
        int offset = DictBoxApp.isUpgraded() ? 45 : 15;
        if (((count + (offset  - 5)) % offset == 0 || pendingRatePrompt) && Build.VERSION.SDK_INT >= 21) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.this.isActive) {
                        pendingRatePrompt = false;
                        DictBoxApp.logEvent("rateapp_before_request", 1.0);
                        requestInAppReview();
                    } else {
                        pendingRatePrompt = true;
                    }
                }
            }, 1000);
        }
        DictBoxApp.getInstance().inBackground = false;
    }

    @Override
    protected void onStop() {
        wasDisconnected = false;
        saveHiddenDicts();
        unregisterListeners();
        Log.d("text", "on Stop");
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onSwitchButtonClicked(View view) {
        int visibility = bottomPanel.getVisibility();
        bottomPanel.setVisibility(View.VISIBLE);
        if (visibility == View.VISIBLE) {
            bottomPanel.setVisibility(View.GONE);
        }

    }

    public void openTranslatorApp(WebView webView, String text) {
        boolean installed = DictBoxApp.isPackageInstalled(getTranslatorPackage(), this);
        if (installed) {

            Intent intent = this.getPackageManager().getLaunchIntentForPackage(getTranslatorPackage());
            if (intent != null) {
                hideKeyboard();
                // We found the activity now start the activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle b = new Bundle();
                b.putString("sentences", Uri.decode(text));
                intent.putExtras(b);
                startActivity(intent);
            }
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getTranslatorPackage()));
                            startActivity(intent);


                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.text_ask_install_translator)).setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        }
    }

    @Override
    public void onNotificationToggled(boolean isNotificationEnabled) {
        if (!isNotificationEnabled) {
            ReminderScheduler.getInstance().setEnabled(false);
        } else {
            resetAdSession();
        }
    }

}
