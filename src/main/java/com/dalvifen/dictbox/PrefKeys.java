package com.dalvifen.dictbox;

/**
 * Keys of the app's preferences, Intent extras and events, with the few fixed values that go with
 * them. Names that callers use for one setting hold one value.
 */
public class PrefKeys {
    public static final String LOG_TAG = "DictBox";
    // Base URL of the app's server (dictionary lists, app config); defaults to R.string.server_url.
    public static final String SERVER_URL = "server-url";
    // Whether the user bought the upgrade; only billing writes it.
    public static final String USER_UPGRADED = "user_upgraded";

    // App settings (sound URL templates, app config) live in one JSON object under one key.
    public static final String SETTINGS = "app-settings";
    public static final String APP_SETTINGS_KEY = SETTINGS;
    public static final String KEY_SOUND_SETTINGS = SETTINGS;
    public static final String SOUND_SETTINGS = SETTINGS;
    public static final String KEY_APP_CONFIG = SETTINGS;
    public static final String CONFIG_ID_KEY = "config-id";

    // Word-list events: WordList posts them, FirebaseManager sends them on.
    public static final String EVENT_WORD_ACTION = "word-actions";
    public static final String WORD_ACTIONS_EVENT = EVENT_WORD_ACTION;
    public static final String ACTION_ADD = "add";
    public static final String ACTION_REMOVE = "remove";
    public static final String ACTION_DELETE = ACTION_REMOVE;
    public static final String EVENT_SYNC = "sync-event";
    public static final String EVENT_REFRESH_WORD = "refresh-word";
    public static final String EVENT_HIDDEN_DICTS_CHANGED = "hidden-dicts-changed";
    public static final String DATE_KEY = "creation-date";

    // Account and backup
    public static final String USER_ID = "user-id";
    public static final String USER_NAME = "user-name";
    // Sync runs while the auto-backup switch is on.
    public static final String SYNC_ENABLED = "auto-backup";
    public static final String FIRST_SYNC_DONE = "first-sync-done";
    public static final String AUTO_BACKUP = "auto-backup";
    public static final String DRIVE_EXPORT_FOLDER_ID = "drive-export-folder-id";
    public static final int maxBackupScheduleDays = 30;

    // Dictionaries
    public static final String NEW_DICTS_KEY = "new-dicts";
    public static final String KEY_DICT_ORDER = "dict-order";
    public static final String DICT_NAME = "dict-name";
    public static final String PREF_DICTS_PROMPT_SHOWN = "dicts-prompt-shown";
    // Urban Dictionary and other extra dictionaries are for upgraded users only.
    public static final boolean extrasNeedUpgrade = true;

    // Web dictionaries chosen by the user, in order, under one key.
    public static final String ONLINE_DICTS = "online-dicts";
    public static final String ONLINE_DICTS_KEY = ONLINE_DICTS;
    public static final String SAVED_DICTS = ONLINE_DICTS;
    public static final String BOOKMARKS = ONLINE_DICTS;
    public static final String ONLINE_DICT_INDEX = "online-dict-index";
    public static final String PREF_ONLINE_INDEX = ONLINE_DICT_INDEX;
    public static final String ONLINE_SEARCH_ENABLED = "online-search-enabled";

    // Display
    public static final String THEME_KEY = "theme";
    // The meanings' text size: a percentage (the Settings slider, 100..200) of the WebView's
    // default font size, which the main screen stores at its first start.
    public static final String TEXT_ZOOM = "text-zoom";
    public static final String FONT_SIZE = TEXT_ZOOM;
    public static final String KEY_TEXT_SIZE = TEXT_ZOOM;
    public static final String DEFAULT_FONT_SIZE = "default-font-size";
    public static final String KEY_FONT_SIZE = DEFAULT_FONT_SIZE;
    public static final String PREF_SHOW_MEANINGS = "show-meanings";
    public static final String KEY_SHOW_MEANING = PREF_SHOW_MEANINGS;
    public static final String KEY_KEEP_SCROLL = "keep-scroll";
    public static final String LIST_SCROLL_POSITION = "list-scroll-position";
    public static final String WORDLIST_SCROLL_POSITION = "wordlist-scroll-position";
    public static final String TRANSLATOR_HISTORY_SCROLL_POSITION = "translator-history-scroll-position";
    public static final String BOOKMARK_TAB = "bookmark-tab";
    public static final String BOOKMARK_LIST_POSITION = "bookmark-list-position";
    public static final String DISABLE_PREVIEW_DEFINITION = "disable-preview-definition";
    public static final String DISABLE_WORD_SUGGESTION = "disable-word-suggestion";
    public static final String DISABLE_IMAGE_SEARCH = "disable-image-search";
    public static final String DISABLE_EXTERNAL_DICTS = "disable-external-dicts";
    public static final String DISABLE_SPELL_CHECK = "disable-spell-check";
    public static final String PREF_EXTRA_MODE = "extra-mode";

    // Sound and voice
    public static final String ACCENT_KEY = "accent";
    public static final String ACCENT_US = "us";
    public static final String ACCENT_UK = "uk";
    public static final String SOUND_SOURCE_KEY = "sound-source";
    public static final String SOUND_SPEED_RATE = "sound-speed-rate";
    public static final String KEY_SOUND_FLAG = "off";
    public static final String KEY_SOUND_TEXT = "title";
    public static final String PLAY_SENTENCE = "play-sentence";
    public static final String AUTOPLAY_PREF = "autoplay";
    public static final String KEY_AUTOPLAY_OFF = "autoplay-off";
    public static final String KEY_NO_AUTO_SPEAK = KEY_AUTOPLAY_OFF;
    public static final String PREF_SOUND_ON = "sound-on";
    public static final String MUTE_AUTO_PRONUNCIATION = "mute-auto-pronunciation";
    public static final String LANGUAGE_KEY = "voice-language";
    public static final String KEY_LANGUAGE = LANGUAGE_KEY;
    public static final String VOICE_SEARCH_LANGUAGE = LANGUAGE_KEY;
    public static final String PREF_TRANSLATOR_LANG = "translator-lang";

    // Clipboard and floating window
    // Set to true turns clipboard lookup off; the settings row and its consent store it.
    public static final String CLIPBOARD_KEY = "disable-clipboard-lookup";
    public static final String KEY_CLIPBOARD_LOOKUP = CLIPBOARD_KEY;
    public static final String KEY_CLIPBOARD_SEARCH = "clipboard-lookup";
    public static final String DISABLE_CLIPBOARD_LOOKUP = "disable-clipboard-lookup";
    public static final String AUTO_CLIPBOARD = "live-translation-enabled";
    public static final String CLIPBOARD_AUTO_POPUP = "live-translation-option";
    public static final String CLIPBOARD_ON_START = CLIPBOARD_KEY;
    public static final String DISABLE_QUICK_SEARCH_NOTIFICATION = "disable-quick-search-notification";
    public static final String LIVE_TRANSLATION_ENABLED = "live-translation-enabled";
    public static final String LIVE_TRANSLATION_OPTION = "live-translation-option";
    public static final String LIVE_TRANSLATION_REQUESTED = "live-translation-requested";
    public static final String KEY_AUTO_TRANSLATE = "auto-translate";
    public static final String LOOKUP_ON_DONE_OPTION = "lookup-on-done-option";

    // Word lists, reminders and overlay
    public static final String LAST_WORD_LIST_KEY = "last-word-list";
    public static final String NOTIFICATION_WORD_LIST = "WORDLISTNOTIFICATION";
    public static final String KEY_REMINDER_WORDLIST = NOTIFICATION_WORD_LIST;
    public static final String SELECTED_WORDLIST = NOTIFICATION_WORD_LIST;
    public static final int MAX_WORDS_PER_DAY = 20;
    public static final String MEMORIZED_SUFFIX = "\u2713";
    public static final String WORD_OVERLAY_ENABLED = "word-overlay-enabled";
    public static final String OVERLAY_ENABLED = WORD_OVERLAY_ENABLED;
    public static final String OVERLAY_FILE_NAME = "overlay-file-name";
    public static final String OVERLAY_TITLE = "overlay-title";

    // Ads consent
    public static final String PREF_ADS_CONSENT_SHOWN = "ads-consent-shown";
    public static final String PREF_ADS_ENABLED = "ads-enabled";

    // Intent extras
    public static final String EXTRA_WORD = "word";
    public static final String EXTRA_IMAGE_PATH = "image-path";
    public static final String EXTRA_SHOW_FLOATING = "show-search";
    public static final String EXTRA_FROM_PROCESS_TEXT = "show-search";
    public static final String EXTRA_SHOW_SEARCH = "show-search";
    public static final String EXTRA_STOP_SERVICE = "stop-service";

    public static final String SHARE_MESSAGE_FORMAT =
            "Look words up with this dictionary: https://play.google.com/store/apps/details?id=%s";
}
