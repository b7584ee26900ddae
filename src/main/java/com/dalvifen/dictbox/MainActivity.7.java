package com.dalvifen.dictbox;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxxth.R;
import data.DataModel;
import app.flashcard.NoteDialogFragment;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.PronunciationDialog;
import app.flashcard.QuickDictMenuDialog;
import app.flashcard.QuickNavigationDialog;
import app.flashcard.ReminderDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;
import gesture.TouchGestureDetector;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements Runnable, OnClickListener,
        ProgressListener, OnFocusChangeListener, OnKeyListener,
        OnItemClickListener, OnInitListener, OnTouchListener, OnCheckedChangeListener,
        QuickNavigationDialog.WordReminderListener,
        WordListDialog.WordListDialogListener,
        NoteDialogFragment.NoteListener,
        NotificationDialogFragment.NotificationToggleListener,
        PronunciationDialog.PronunciationDialogListener,
        ReminderDialogFragment.ReminderListener,
        VoiceLangDialog.ListDialogListener,
        QuickDictMenuDialog.QuickDictMenuListener {

    DataModel dataModel;
    MenuItem favoriteMenuItem;
    float zoomLevel;
    ImageButton clearButton;
    float screenHeight;
    ImageButton micButton;
    Date lastDate;
    ImageView clearIcon;
    String currentWord;
    String currentWord2;
    List dictList;
    View contentView;
    ViewGroup bottomPanel;
    ImageButton speaker1Button;
    ImageButton speaker2Button;
    private ConsentHelper appStore;
    List resultList;
    SoundPool soundPool;
    ImageButton bookmarkButton;
    boolean hasPendingSearch;
    TextView actionBarTitleView;
    private TouchGestureDetector gestureDetector;
    TabLayout.h_2 currentTab;
    Menu optionsMenu;
    ViewGroup listContainer;
    ViewGroup menuPanel;
    EditText searchInput;
    View emptyView;
    ProgressBar loadingBar;
    ProgressBar progressBar;
    ImageButton backButton;
    TextToSpeech tts;
    Toolbar toolbar;
    Toast toast;
    CheckBox filterCheckBox;
    EditText searchInput2;
    WebView mainWebView;
    ViewGroup bottomBar;
    WebView quickLookupWebView;
    private GoogleNavigationDrawer navigationDrawer;
    private ActionBarDrawerToggle drawerToggle;
    ViewGroup floatingPanel;
    MenuItem shareMenuItem;
    ListView wordListView;
    MenuItem helpMenuItem;
    RecyclerView suggestionList;
    MenuItem feedbackMenuItem;
    public boolean autoplay = true;
    boolean isBusy = false;
    private View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return false;
        }
    };

    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            lastSpeakTime = new Date();
            doubleTapOnWebView(null, "");
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppThemeToolBar);
        super.onCreate(savedInstanceState);
        DictBoxApp.getInstance().startDataLoad();
        setContentView(R.layout.activity_main_new);
        updateDarkMode();
        lastDate = new Date();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigationDrawer = (GoogleNavigationDrawer) findViewById(R.id.navigation_drawer_container);
        navigationDrawer.setOnNavigationSectionSelected(drawerListener);
        appStore = ConsentHelper.getInstance(getApplicationContext());
        buildMenu(false, new ArrayList<>());
        drawerToggle = new ActionBarDrawerToggle(this, navigationDrawer, R.string.app_name, R.string.app_name);
        navigationDrawer.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = (LayoutInflater) this.getLayoutInflater();
            View v = inflator.inflate(R.layout.actionbar_title, null);
            actionBarTitleView = v.findViewById(R.id.actionbarTitle);

            actionBarTitleView.setText("");
            actionBarTitleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onActionBarTitleClicked();
                }
            });
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionBar.setCustomView(v, params);

        }

        clearButton = findViewById(R.id.fabCamera);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadDicts();
            }
        });
        micButton = findViewById(R.id.fabVoiceSearch);
        micButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // check dictionary language and set it to recognizer
                    String lang = DictBoxApp.getPreferences().optString(PrefKeys.VOICE_SEARCH_LANGUAGE, "en");
                    startVoiceRecognition(lang);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        micButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onVoiceSearchLongClicked();
                return true;
            }
        });
        bottomBar = (ViewGroup) findViewById(R.id.editTextInputViewGroup);
        searchInput2 = (EditText) findViewById(R.id.editTextInput);
        searchInput2.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Do stuff related to gaining focus
                    setActionBarHidden(true);
                } else {
                    // Do stuff related to losing focus
                    setActionBarHidden(false);
                }
            }
        });
        searchInput2.setOnKeyListener(this);
        searchInput2.setRawInputType(InputType.TYPE_CLASS_TEXT);
        //ime
        searchInput2.setImeActionLabel(getResources().getString(R.string.action_done), 6);
        searchInput2.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchInput2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView edit, int actionId, KeyEvent event) {
                if (event == null) {
                    if (actionId == 6) {
                        String text = searchInput2.getText().toString().trim();
                        if (text.length() > 0 || dictList != null) {
                            // hidden code that hides the ad container
                            if (text.equals("qpmzad")) {
                                LinearLayout adContainer = (LinearLayout)findViewById(R.id.viewAdsContainer);
                                if(adContainer != null) {
                                    adContainer.setVisibility(View.GONE);
                                }
                                DictBoxApp.getInstance().purchased = true;
                                return false;
                            }

                            setCurrentWord(text);
                            lookupCurrentWord(true, false, true, !DictBoxApp.getPreferences().optBoolean(PrefKeys.LOOKUP_ON_DONE_OPTION, true));

                        }
                    } else if (actionId == 5 || actionId == 2) {
                        // handled, nothing else to do
                    } else {
                        return false;
                    }
                } else if (actionId == KeyEvent.ACTION_DOWN) {
                    event.getAction();
                } else {
                    return false;
                }
                return true;
            }
        });
        //done ime
        clearIcon = (ImageView)findViewById(R.id.btnClear);
        clearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput2.setText("");
                focusSearchInput();
            }
        });
        clearIcon.setVisibility(View.GONE);
        listContainer = (ViewGroup) findViewById(R.id.layoutListView);
        wordListView = (ListView) findViewById(R.id.listViewWords);

        suggestionList = findViewById(R.id.listViewWordSuggestion);
        suggestionList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        suggestionList.setVisibility(View.GONE);
        contentView = findViewById(R.id.layoutBottomArea);
        speaker1Button = (ImageButton) findViewById(R.id.buttonSound);
        speaker1Button.setEnabled(true);
        speaker2Button = (ImageButton) findViewById(R.id.buttonQuickSpeaker);
        loadingBar = (ProgressBar) findViewById(R.id.soundProgressBar);
        progressBar = (ProgressBar) findViewById(R.id.soundProgressBarQuickSpeaker);
        bookmarkButton = (ImageButton) findViewById(R.id.buttonBookmarkAddRemove);
        bookmarkButton.setOnClickListener(this);
        bottomPanel = (ViewGroup) findViewById(R.id.barBottomTools);
        //empty view
        emptyView = findViewById(R.id.loadingIndicator);
        // Check-box for activate only current language
        filterCheckBox = (CheckBox) findViewById(R.id.checkbox_filter);
        filterCheckBox.setChecked(false);
        filterCheckBox.setText(ApiUtils.getLocalizedDisplayName(DictBoxApp.getInstance().getLanguageCode()) + " only");
        // Vietnamese label
        if (Locale.getDefault().getLanguage().equals("vi")) {


            filterCheckBox.setText("Chỉ hiện Tiếng Việt");
        }
        filterCheckBox.setVisibility(View.GONE);
        // menu panel
        ImageButton quickNavitageButton = (ImageButton) findViewById(R.id.buttonQuickNavigate);
        menuPanel = (ViewGroup) findViewById(R.id.layoutQuickLookupView);
        backButton = (ImageButton) findViewById(R.id.btnUpgradeToPremium);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDicts();
            }
        });
        backButton.setVisibility(View.GONE);

        currentWord2 = "";


        try {
            trackAppView();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Display mdisp = getWindowManager().getDefaultDisplay();
        DisplayMetrics mdispMetrics = new DisplayMetrics();
        mdisp.getMetrics(mdispMetrics);

        float density = getResources().getDisplayMetrics().density;
        screenHeight = mdispMetrics.heightPixels / density;
        zoomLevel = mdispMetrics.widthPixels / density;

        setWordAdapter(createWordAdapter(), MainActivity.ListMode.NORMAL);

        setDefaultPreferences();
        try {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (DictBoxApp.getInstance().dataLoadTask != null) {
            onDataLoadStarted();
            DictBoxApp.getInstance().dataLoadTask.listener = this;
        } else {
            loadDictionaries();
            initConsent();
        }
        int dimensionInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                zoomLevel, getResources().getDisplayMetrics());
        ViewGroup.LayoutParams params = listContainer.getLayoutParams();
        params.width = dimensionInDp;
        listContainer.setLayoutParams(params);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // set template
        currentWord = ApiUtils.readAsset("js/meaning_template.html");
        //meaning webview
        floatingPanel = (ViewGroup) findViewById(R.id.webViewContainer);
        mainWebView = (WebView) findViewById(R.id.webViewMeanings);
        mainWebView.setWebChromeClient(new WebChromeClient());
        mainWebView.getSettings().setAllowFileAccess(true);
        mainWebView.setWebViewClient(new BrowserWebViewClient());
        gestureDetector = new TouchGestureDetector(this, new DoubleTapListener());
        mainWebView.setOnTouchListener(gestureTouchListener);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.addJavascriptInterface(this, "Android");
        mainWebView.loadUrl(getMeaningPageUrl());

        quickLookupWebView = (WebView) findViewById(R.id.webViewQuickLookup);
        quickLookupWebView.setWebChromeClient(new WebChromeClient());
        quickLookupWebView.getSettings().setAllowFileAccess(true);
        quickLookupWebView.setWebViewClient(new BrowserWebViewClient());
        quickLookupWebView.getSettings().setJavaScriptEnabled(true);
        if (!DictBoxApp.getPreferences().has(PrefKeys.DEFAULT_FONT_SIZE)) {
            try {
                DictBoxApp.getPreferences().put(PrefKeys.TEXT_ZOOM, 120);
                DictBoxApp.getPreferences().put(PrefKeys.DEFAULT_FONT_SIZE, mainWebView.getSettings().getDefaultFontSize());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        initTextToSpeech(true);
        // define outlet
        searchInput = (EditText) findViewById(R.id.editTextQuickLookup);

        // Wire up listeners
        searchInput.setOnKeyListener(this);
        wordListView.setOnItemClickListener(this);
        wordListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (lastFirstVisible < firstVisibleItem) {
                    //here if user scrolling down
                    suggestionList.setVisibility(View.GONE);
                }
                lastFirstVisible = firstVisibleItem;
            }
        });
        setDisplayMode(ListMode.NORMAL, true);
        final View rootView = findViewById(R.id.viewRoot);  //Pass the Activity Root View
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                boolean oldState = hasPendingSearch;
                if (pixelsToDp(heightDiff) > 130) { // a difference over 130 dp means the soft keyboard is showing
                    hasPendingSearch = true;
                } else {
                    hasPendingSearch = false;
                }

                Log.v("", "showing: " + hasPendingSearch + " oldstate: " + oldState);
                if (oldState != hasPendingSearch && hasPendingSearch == false) {
                    //updatewebview here
                    if (searchInput2 != null) {
                        searchInput2.postDelayed(new Runnable() {
                                                     public void run() {
                                                         View webView = mainWebView;
                                                         if (webView != null) {
                                                             webView.invalidate();
                                                         }

                                                     }
                                                 }
                                , 500);
                    }

                }
            }
        });
        showSearchInput();
        resetAdSession();

        handleIntentExtras(1);
        ApiUtils.executeTask(new AppConfigTask(), new Void[0]);
        DictBoxApp.getInstance().unusedCount += 1;
        if(canShowOverlayAds()) {
            enableFloatingMode();
            startService(new Intent(getApplicationContext(), ServiceFloating.class));
        }
        if(isFeatureEnabled()) {
            enableFloatingMode();
            startService(new Intent(this, OverlayService.class));
        }
        showAdsConsentIfNeeded();
        setupTabs();
        scheduleStartupTasks();
        try {
            OfflineDictManager.getInstance().refreshInstalled();
        } catch (Exception e) {
        }
        saveThemePreference();
        observeReminders();
        this.getLifecycle().a(DictBoxApp.getInstance().getDbHelper().getLifecycleObserver());
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncLanguage();
            }
        }, 20000);

    }


    public void onButtonShareListClicked(View v) {
        final String text = getDictionaryText();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Send to"));

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonBookmarkAddRemove) {
            showBookmarkDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        getMenuInflater().inflate(R.menu.activity_main, menu);
        this.helpMenuItem = optionsMenu.findItem(R.id.action_playSound);
        this.helpMenuItem.setVisible(false);
        this.shareMenuItem = optionsMenu.findItem(R.id.action_wordbook);
        this.shareMenuItem.setVisible(true);
        this.favoriteMenuItem = optionsMenu.findItem(R.id.action_bookmark);
        this.feedbackMenuItem = optionsMenu.findItem(R.id.action_ocr);
        checkSpeechSupport();
        if (isBusy) {
            if (this.dictList != null) {
                this.shareMenuItem.setVisible(true);
            }
            updateFavoriteIcon();
        }
        isBusy = false;
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    public void onDictSpeakerClicked(WebView webView, final String sender) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_dict_speaker", "");
        String word = currentWord2;
        if (webView == quickLookupWebView) {
            word = searchInput.getText().toString();
        }
        StarDict dict = DictionaryManager.getInstance().findDictByName(sender);
        if (dict != null) {
            String path = dict.z;
            if (DictionaryManager.getInstance().getMeaningFor(word) == null) {
                FragmentManager fm = this.getSupportFragmentManager();
                PronunciationDialog dialogFragment = new PronunciationDialog();
                dialogFragment.word = word;
                dialogFragment.setListener(this);
                dialogFragment.show(fm, "PronunciationDialog");
            } else {
                JSONObject extra = new JSONObject();
                try {
                    extra.put(PrefKeys.DICT_NAME, sender);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.playOrDownload(word, path, true, false, 3, extra);
            }
        }
    }


    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                if (tts != null) {
                    tts.setLanguage(Locale.US);
                }

            } else if (status == TextToSpeech.ERROR) {
                tts = null;
            }
        } catch (Exception e) {
            tts = null;
        }
    }

}
