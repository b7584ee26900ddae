/*
 * Lets the user pick a source or a target language for the app's translation pair from a list, and
 * also install or remove offline dictionaries per language. On creation the current pair is read
 * from DictBoxApp preferences, and the recent-language lists are loaded from JSON arrays stored
 * there. The inner LanguageAdapter then builds the rows from those lists and from the activity's
 * current mode. A row tap saves the new pair and the updated recents straight away, and leaving
 * through back or Done returns RESULT_OK with a "change_languages" flag. Download, install and
 * uninstall controls in each row read their state from OfflineDictManager, and this activity
 * listens to that manager only between onStart and onStop.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.translate.DownloadRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.OfflineDictManager;
import com.dalvifen.dictbox.model.LanguageOption;
import com.dalvifen.dictboxxth.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import model.RemoteModelManager;
import org.json.JSONArray;

/**
 * Acts as the list's row-click handler and as the OfflineDictManager download listener. Nearly all
 * state lives in the activity's fields, which the inner adapter reads directly.
 */
public class LanguageActivity extends BaseActivity implements AdapterView.OnItemClickListener, OfflineDictManager.DownloadListener {
    /**
     * Codes shown under "All languages". The first entry, "auto", is a pseudo-code that
     * toLanguageItems keeps only when translating from a source, and a few codes are not
     * two-letter ones (for example "ceb", "zh_CN").
     */
    private static String[] languageCodes = {
            "auto",
            "af", // Afrikaans
            "ar", // Arabic
            "az", // Azerbaijani
            "be", // Belarusian
            "bg", // Bulgarian
            "bn", // Bengali
            "bs", // Bosnian
            "ca", // Catalan
            "ceb", // Cebuano
            "cs", // Czech
            "cy", // Welsh
            "da", // Danish
            "de", // German
            "el", // Greek
            "en", // English
            "eo", // Esperanto
            "es", // Spanish
            "et", // Estonian
            "eu", // Basque
            "fa", // Persian (Farsi)
            "fi", // Finnish
            "fr", // French
            "ga", // Irish
            "gl", // Galician
            "gu", // Gujarati
            "ha", // Hausa
            "hi", // Hindi
            "hmn", // Hmong
            "hr", // Croatian
            "ht", // Haitian
            "hu", // Hungarian
            "hy", // Armenian
            "id", // Indonesian
            "ig", // Igbo
            "is", // Icelandic
            "it", // Italian
            "iw", // Hebrew
            "ja", // Japanese
            "jw", // Javanese
            "ka", // Georgian
            "kk", // Kazakh
            "km", // Khmer
            "kn", // Kannada
            "ko", // Korean
            "ku", // Kurdish
            "la", // Latin
            "lo", // Lao
            "lt", // Lithuanian
            "lv", // Latvian
            "mg", // Malagasy
            "mi", // Maori
            "mk", // Macedonian
            "ml", // Malayalam
            "mn", // Mongolian
            "mr", // Marathi
            "ms", // Malay
            "mt", // Maltese
            "my", // Myanmar
            "ne", // Nepali
            "nl", // Dutch
            "no", // Norwegian
            "ny", // Nyanja
            "pa", // Punjabi
            "pl", // Polish
            "pt", // Portuguese
            "ps", // Pashto
            "ro", // Romanian
            "ru", // Russian
            "si", // Sinhala
            "sk", // Slovak
            "sl", // Slovenian
            "so", // Somali
            "sq", // Albanian
            "sr", // Serbian
            "st", // Sesotho
            "su", // Sundanese
            "sv", // Swedish
            "sw", // Swahili
            "ta", // Tamil
            "te", // Telugu
            "tg", // Tajik
            "th", // Thai
            "tl", // Filipino
            "tr", // Turkish
            "uk", // Ukrainian
            "ur", // Urdu
            "uz", // Uzbek
            "vi", // Vietnamese
            "yi", // Yiddish
            "yo", // Yoruba
            "zh_CN", // Chinese (Simplified)
            "zh_TW", // Chinese (Traditional)
            "zu", // Zulu
    };
    /**
     * True while the list edits the source language and false for the target. Both toLanguageItems
     * and getView read this live field, so it must be set before an adapter is built or redrawn.
     */
    boolean isSourceMode = true;
    RadioButton targetRadio;
    RadioButton sourceRadio;
    String sourceLanguage = "";
    String targetLanguage = "";
    LanguageAdapter adapter;
    /**
     * Raw lists of code strings, most recent first and capped at four entries by addRecentSource
     * and addRecentTarget. They stay null until loadRecentLanguages runs.
     */
    List recentSourceLangs;
    List recentTargetLangs;
    ListView languageList;
    /**
     * Set on the first real row pick. onBackPressed uses it to choose between returning a result
     * and plain finishing.
     */
    boolean languageChosen;
    /**
     * Read from the launching intent. When set, the direction comes from translateFrom, the
     * segmented control is hidden, and a pick closes the screen at once.
     */
    boolean translateMode = false;
    boolean translateFrom = true;
    /**
     * Runs on every radio click, not only on a change of state. It rebuilds the adapter so that
     * the recents section and the optional "auto" row match the new direction.
     */
    View.OnClickListener radioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Is the button now checked?
            boolean checked = ((RadioButton) v).isChecked();

            // Check which radio button was clicked
            if (v.getId() == R.id.radioSource) {
                if (checked) isSourceMode = true;
                recreateAdapter();
            } else if (v.getId() == R.id.radioTarget) {
                if (checked) isSourceMode = false;
                recreateAdapter();

            }
        }
    };
    Button doneButton;

    /**
     * Returns the shared static array itself, so any write by a caller changes this screen's list
     * as well.
     */
    public static String[] getLanguageCodes() {
        return languageCodes;
    }

    /**
     * Builds a fresh adapter instead of reloading the current one, because the adapter's
     * recentMode is fixed when it is constructed.
     */
    private void recreateAdapter() {
        if (isSourceMode) {
            adapter = new LanguageAdapter(true);
            languageList.setAdapter(adapter);
        } else {
            adapter = new LanguageAdapter(false);
            languageList.setAdapter(adapter);
        }
    }

    /**
     * Wraps each code in a LanguageOption in input order. "auto" survives only when translateMode
     * and isSourceMode are both true. For example, ["auto","en"] gives one item outside translate
     * mode and two when translating from a source.
     */
    private List toLanguageItems(List codes) {
        List list = new ArrayList();
        for (int i = 0; i < codes.size(); i++) {
            if (((String) codes.get(i)).equals("auto")) {
                if (translateMode && isSourceMode) {
                    list.add(new LanguageOption(((String) codes.get(i))));
                }
            } else {
                list.add(new LanguageOption(((String) codes.get(i))));
            }
        }
        return list;
    }

    /**
     * Rebuilds the current adapter's rows in place and asks the list to redraw. Both branches do
     * the same thing.
     */
    private void reloadAdapter() {
        if (isSourceMode) {
            adapter.reloadItems();
            adapter.notifyDataSetChanged();
        } else {
            adapter.reloadItems();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves or inserts the code at the front, trims the list to four, then persists it. With [en,
     * es, fr, vi], adding "de" gives [de, en, es, fr], and adding "fr" gives [fr, en, es, vi].
     * remove(String) here removes by value, and remove(size - 1) removes by index.
     */
    private void addRecentSource(String sourceLangCode) {
        if (recentSourceLangs.contains(sourceLangCode)) {
            recentSourceLangs.remove(sourceLangCode);
        }
        recentSourceLangs.add(0, sourceLangCode);
        if (recentSourceLangs.size() > 4) {
            recentSourceLangs.remove(recentSourceLangs.size() - 1);
        }
        saveRecentSource();
    }

    /**
     * Same move-to-front, cap-at-four and persist steps as addRecentSource, applied to the target
     * list.
     */
    private void addRecentTarget(String targetLangCode) {
        if (recentTargetLangs.contains(targetLangCode)) {
            recentTargetLangs.remove(targetLangCode);
        }
        recentTargetLangs.add(0, targetLangCode);
        if (recentTargetLangs.size() > 4) {
            recentTargetLangs.remove(recentTargetLangs.size() - 1);
        }

        saveRecentTarget();
    }

    /**
     * The caller gets RESULT_OK with change_languages set to true. The language pair itself was
     * already written to preferences by saveLanguagePair.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("change_languages", true);
        // Activity finished ok, return the data
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    /**
     * Opens the path inside the app's assets. A missing asset is caught as an IOException and
     * yields null, and getView hides the flag view on null.
     */
    public Bitmap loadFlagBitmap(String fileName) {
        AssetManager assetManager = getApplicationContext().getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(fileName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            // handle exception
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Any exception from the preferences lookup is logged and replaced by an empty array, which
     * loadRecentLanguages then fills with defaults.
     */
    public JSONArray getRecentSourceJson() {
        try {
            JSONArray recentWordArray = DictBoxApp.getPreferences().getJSONArray("lang-source-recent");
            return recentWordArray;

        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONArray jsEmpty = new JSONArray();

        return jsEmpty;
    }

    /**
     * Same fallback to an empty array as getRecentSourceJson, for the "lang-target-recent" key.
     */
    public JSONArray getRecentTargetJson() {
        try {
            JSONArray recentWordArray = DictBoxApp.getPreferences().getJSONArray("lang-target-recent");
            return recentWordArray;

        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONArray jsEmpty = new JSONArray();

        return jsEmpty;

    }

    /**
     * Must run before any LanguageAdapter is built, because the adapter constructor reads both
     * lists. optString turns a non-string entry into a string and does not throw.
     */
    public void loadRecentLanguages() {
        recentSourceLangs = new ArrayList();
        JSONArray recentWordsArray = getRecentSourceJson();
        for (int i = 0; i < recentWordsArray.length(); i++) {
            String item = recentWordsArray.optString(i);
            recentSourceLangs.add(item);
        }
        // Defaults are used only when nothing usable was stored. Source and target defaults differ
        // in their first two entries, so a fresh install opens with distinct leading choices.
        if (recentSourceLangs.size() == 0) {
            recentSourceLangs.add("en");
            recentSourceLangs.add("es");
            recentSourceLangs.add("fr");
            recentSourceLangs.add("vi");
        }

        recentTargetLangs = new ArrayList();
        recentWordsArray = getRecentTargetJson();
        for (int i = 0; i < recentWordsArray.length(); i++) {
            String item = recentWordsArray.optString(i);
            recentTargetLangs.add(item);
        }
        if (recentTargetLangs.size() == 0) {
            recentTargetLangs.add("es");
            recentTargetLangs.add("en");
            recentTargetLangs.add("fr");
            recentTargetLangs.add("vi");
        }

    }

    /**
     * Rewrites the whole "lang-source-recent" array from the in-memory list, then saves
     * preferences. A failure is only logged.
     */
    public void saveRecentSource() {
        JSONArray recentWordsArray = new JSONArray();
        for (int i = 0; i < recentSourceLangs.size(); i++) {
            recentWordsArray.put(recentSourceLangs.get(i));
        }

        try {
            DictBoxApp.getPreferences().put("lang-source-recent", recentWordsArray);
            DictBoxApp.savePreferences();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always writes both keys together, so a change to one side re-saves the other unchanged.
     * savePreferences runs only if both puts succeed.
     */
    void saveLanguagePair(String source, String target) {
        try {
            DictBoxApp.getPreferences().put("GTSource", source);
            DictBoxApp.getPreferences().put("GTTarget", target);
            DictBoxApp.getInstance();
            DictBoxApp.savePreferences();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveRecentTarget() {
        JSONArray recentWordsArray = new JSONArray();
        for (int i = 0; i < recentTargetLangs.size(); i++) {
            recentWordsArray.put(recentTargetLangs.get(i));
        }

        try {
            DictBoxApp.getPreferences().put("lang-target-recent", recentWordsArray);
            DictBoxApp.savePreferences();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // After a pick, the screen returns RESULT_OK. Otherwise it finishes with no result set,
        // which Android reports to the caller as RESULT_CANCELED.
        if (languageChosen)
            finishWithResult();
        else {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_down);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are optional. Without them the screen is in plain mode and starts on the
        // source side.
        if (getIntent() != null && getIntent().getExtras() != null) {
            translateMode = getIntent().getExtras().getBoolean("translate_box_app", false);
            translateFrom = getIntent().getExtras().getBoolean("translate_box_app_translate_from", true);
        }
        // Plain mode hides the action bar. Translate mode keeps it and shows a title for the
        // direction.
        if (!translateMode) getSupportActionBar().hide();

        if (translateMode) {
            if (translateFrom) setTitle("Translate From");
            else
                setTitle("Translate To");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_language);
        languageChosen = false;
        languageList = (ListView) findViewById(R.id.listLanguage);
        ImageView btnClose = (ImageView) findViewById(R.id.btnClose);

        // Closes without calling setResult, even if a language was already picked and saved.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageActivity.this.finish();
            }
        });
        doneButton = (Button) findViewById(R.id.btnDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageActivity.this.onBackPressed();
            }
        });
        // Hidden until a pick in plain mode calls showDoneButton. Done goes through onBackPressed,
        // so it returns the result.
        doneButton.setVisibility(View.GONE);
        sourceRadio = (RadioButton) findViewById(R.id.radioSource);
        targetRadio = (RadioButton) findViewById(R.id.radioTarget);
        // In translate mode, the intent decides the direction and overrides the default source
        // mode.
        if (translateMode) isSourceMode = translateFrom;
        if (isSourceMode) sourceRadio.setChecked(true);
        else
            targetRadio.setChecked(true);

        sourceRadio.setOnClickListener(radioClickListener);
        targetRadio.setOnClickListener(radioClickListener);

        // An empty or failed read falls back below: source becomes "en" and target comes from the
        // device locale.
        try {
            sourceLanguage = DictBoxApp.getPreferences().optString("GTSource");
            targetLanguage = DictBoxApp.getPreferences().optString("GTTarget");
        } catch (Exception ex) {
            ex.printStackTrace();
            sourceLanguage = "";
            targetLanguage = "";
        }
        if (sourceLanguage.equals("")) {
            sourceLanguage = "en";
        }
        // Uses the device language if it is listed and is not English, and otherwise uses "es".
        // Locale "de" gives "de", "en" gives "es", and "zh" gives "es" because only "zh_CN" and
        // "zh_TW" are listed.
        if (targetLanguage.equals("")) {
            String defaultLang = Locale.getDefault().getLanguage();
            if (defaultLang.equals("en") || !Arrays.asList(languageCodes).contains(defaultLang))
                defaultLang = "es";
            targetLanguage = defaultLang;
        }

        // Loading comes first, then the current pair is pushed to the front of the recents. This
        // order puts the active languages at the top and persists them before the adapter reads
        // the lists.
        loadRecentLanguages();
        addRecentSource(sourceLanguage);
        addRecentTarget(targetLanguage);

        if (isSourceMode) {
            adapter = new LanguageAdapter(true);
            languageList.setAdapter(adapter);
        } else {
            adapter = new LanguageAdapter(false);
            languageList.setAdapter(adapter);
        }
        languageList.setOnItemClickListener(this);

        // Translate mode fixes one direction, so the source/target switch is removed from view.
        if (translateMode) {
            ViewGroup segmentedGroup = (ViewGroup) findViewById(R.id.segmentedGroup);
            segmentedGroup.setVisibility(View.GONE);
        }

    }

    /**
     * The null check covers calls made before loadRecentLanguages has created the list.
     */
    boolean isRecentSource(String code) {
        if (recentSourceLangs == null) return false;
        return recentSourceLangs.contains(code);
    }

    boolean isRecentTarget(String code) {
        if (recentTargetLangs == null) return false;
        return recentTargetLangs.contains(code);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isSourceMode) {
            // Position 0 is always the "Recent languages" header. The second header is caught by
            // the code check just below.
            if (position > 0) {
                String code = (String) adapter.getItem(position);
                if (!code.equals(LanguageAdapter.VIEW_TYPE_HEADER)) {
                    languageChosen = true;

                    // A language that is already recent is not moved to the front, so its place in
                    // the list stays the same.
                    if (!isRecentSource(code)) addRecentSource(code);
                    // The redraw runs on a later layout pass, so the check mark still shows the
                    // code assigned just after this call.
                    reloadAdapter();
                    sourceLanguage = code;

                    // The pair is saved on every pick, before the screen closes. Leaving through
                    // the close button therefore still keeps the choice.
                    saveLanguagePair(sourceLanguage, targetLanguage);

                    // Plain mode lets the user keep choosing and exit with Done. Translate mode
                    // returns to the caller immediately.
                    if (!translateMode) showDoneButton();
                    else
                        onBackPressed();
                }
            }

        } else {
            // Same flow as the source branch, applied to the target list and targetLanguage.
            if (position > 0) {
                String code = (String) adapter.getItem(position);
                if (!code.equals(LanguageAdapter.VIEW_TYPE_HEADER)) {
                    languageChosen = true;
                    if (!isRecentTarget(code)) addRecentTarget(code);
                    reloadAdapter();
                    targetLanguage = code;

                    saveLanguagePair(sourceLanguage, targetLanguage);

                    if (!translateMode) showDoneButton();
                    else
                        onBackPressed();

                }
            }

        }

    }

    private void showDoneButton() {
        doneButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered only while the activity is visible, so state changes redraw
        // the rows only during that time.
        OfflineDictManager.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        OfflineDictManager.getInstance().removeListener(this);
    }

    @Override
    public void onDownloadSuccess(String code) {
    }

    @Override
    public void onDownloadFailure(String code) {
    }

    @Override
    public void onStateChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Rows are laid out as a "Recent languages" header, the recent codes, an "All languages"
     * header, then every listed code in sorted order. For example, source mode with recents [en,
     * es, fr, vi] gives headers at positions 0 and 5.
     */
    private class LanguageAdapter extends BaseAdapter {
        LayoutInflater inflater;

        /**
         * The direction captured at construction. reloadItems uses it, while toLanguageItems and
         * getView read the activity's live isSourceMode.
         */
        boolean recentMode;
        private List<LanguageOption> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns the row's code string rather than the LanguageOption. Header rows return
         * "view_header".
         */
        @Override
        public Object getItem(int i) {
            return items.get(i).code;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private String getTitle(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position).displayName;
            } else {
                return "";
            }
        }

        private void deleteLanguage(final String lang) {
            // The progress dialog is modal and cannot be cancelled, so the user waits until the
            // delete succeeds or fails. Both callbacks dismiss it.
            final ProgressDialog progress = ProgressDialog.show(LanguageActivity.this, getString(R.string.text_deleting), getString(R.string.text_please_wait));
            progress.setCancelable(false);
            final DownloadRequest request = new DownloadRequest.DownloadRequestBuilder(lang).build();

            RemoteModelManager.getInstance().deleteDownloadedModel(request).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // The manager's installed set is updated only after the model deletion
                    // succeeds, and then the rows are redrawn to show the download icon again.
                    OfflineDictManager.getInstance().removeInstalled(lang);
                    LanguageActivity.this.adapter.notifyDataSetChanged();

                    progress.dismiss();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                    // On failure only the dialog is closed. The row keeps the prefix it had, and
                    // the next redraw resets it from the manager's state.
                    progress.dismiss();
                }
            });


        }

        public boolean isSupported(String lang) {
            if (OfflineDictManager.getInstance().isSupported(lang)) {
                return true;
            }

            return false;
        }

        /**
         * Out-of-range positions count as not downloadable. Header rows never reach this check
         * because getView routes them to the header branch.
         */
        private boolean isDownloadable(int position) {
            if (position < 0 || position >= items.size()) return false;
            String lang = items.get(position).code;
            boolean result = isSupported(lang);

            return (result);
        }

        public void startDownload(String lang) {
            OfflineDictManager.getInstance().downloadDict(lang);
        }

        /**
         * The parameter shadows the activity field. Only recentMode takes its value, while the
         * filtering inside toLanguageItems follows the activity's isSourceMode.
         */
        public LanguageAdapter(boolean isSourceMode) {
            this.recentMode = isSourceMode;

            items.add(new LanguageOption("view_header", "Recent languages"));
            if (isSourceMode) {
                items.addAll(toLanguageItems(recentSourceLangs));
            } else {
                items.addAll(toLanguageItems(recentTargetLangs));
            }
            items.add(new LanguageOption("view_header", "All languages"));
            List all = toLanguageItems(Arrays.asList(languageCodes));
            // Orders the all-languages section by LanguageOption's own ordering. The recents
            // section keeps its most-recent-first order.
            Collections.sort(all);

            items.addAll(all);

            // Uses the application context for inflation, so rows do not hold a reference to the
            // activity through the inflater.
            inflater = LayoutInflater.from(DictBoxApp.getInstance().getApplicationContext());
        }

        /**
         * Rebuilds the rows in the same layout as the constructor, so recents added since
         * construction appear at the top.
         */
        public void reloadItems() {
            items.clear();
            items.add(new LanguageOption("view_header", "Recent languages"));
            if (recentMode) {
                items.addAll(toLanguageItems(recentSourceLangs));
            } else {
                items.addAll(toLanguageItems(recentTargetLangs));
            }
            items.add(new LanguageOption("view_header", "All languages"));
            List all = toLanguageItems(Arrays.asList(languageCodes));
            Collections.sort(all);
            items.addAll(all);


        }

        /**
         * The code value that marks a row as a section header, both in items and in onItemClick.
         */
        static final String VIEW_TYPE_HEADER = "view_header";

        @Override

        public View getView(final int position, View view, ViewGroup parent) {

            // Header and language rows use different layouts. getViewTypeCount is not overridden,
            // so a recycled view may be of either kind, and the tag type is checked before the
            // view is reused.
            if (items.get(position).code.equals(VIEW_TYPE_HEADER)) {
                final HeaderHolder holder;

                if (view == null) {
                    view = inflater.inflate(R.layout.listview_item_header, parent, false);

                    holder = new HeaderHolder();
                    holder.a = (TextView) view.findViewById(R.id.tvTitle);

                    view.setTag(holder);
                } else {
                    // A tag of the other holder type means the recycled view has the wrong layout,
                    // so a new one is inflated instead.
                    Object tag = view.getTag();
                    if (tag instanceof HeaderHolder) {
                        holder = (HeaderHolder) view.getTag();
                    } else {
                        view = inflater.inflate(R.layout.listview_item_header, parent, false);
                        holder = new HeaderHolder();
                        holder.a = (TextView) view.findViewById(R.id.tvTitle);

                        view.setTag(holder);

                    }
                }
                holder.a.setText(getTitle(position));

            } else {

                final ItemHolder holder;

                if (view == null) {
                    view = inflater.inflate(R.layout.listview_item_language, parent, false);

                    holder = new ItemHolder();
                    holder.a = (TextView) view.findViewById(R.id.txtLangName);

                    holder.b = (ImageView) view.findViewById(R.id.imgSelection);
                    holder.c = (ImageView) view.findViewById(R.id.imgFlag);
                    holder.d = (ProgressBar) view.findViewById(R.id.circle_view);

                    holder.e = (ImageView) view.findViewById(R.id.imgDownload);

                    view.setTag(holder);
                } else {
                    Object tag = view.getTag();
                    if (tag instanceof ItemHolder) {
                        holder = (ItemHolder) view.getTag();
                    } else {
                        view = inflater.inflate(R.layout.listview_item_language, parent, false);

                        holder = new ItemHolder();
                        holder.a = (TextView) view.findViewById(R.id.txtLangName);
                        holder.b = (ImageView) view.findViewById(R.id.imgSelection);
                        holder.c = (ImageView) view.findViewById(R.id.imgFlag);
                        holder.d = (ProgressBar) view.findViewById(R.id.circle_view);

                        holder.e = (ImageView) view.findViewById(R.id.imgDownload);


                        view.setTag(holder);
                    }
                }
                // The mark is hidden first, then shown only on the row whose code equals the side
                // currently being edited. This clears any mark left from a recycled row.
                holder.b.setVisibility(View.GONE);
                if (isSourceMode) {
                    if (items.get(position).code.equals(sourceLanguage)) {
                        holder.b.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (items.get(position).code.equals(targetLanguage)) {
                        holder.b.setVisibility(View.VISIBLE);
                    }
                }

                holder.a.setText(getTitle(position));

                // Flags load from assets by code. For example, "en" reads "flags_big/flag_en.png"
                // and a code with no asset hides the flag. Each bind decodes the file again.
                String flagFileName = "flag_" + items.get(position).code + ".png";
                String flagFilePath = "flags_big/" + flagFileName;
                Bitmap bitmap = loadFlagBitmap(flagFilePath);
                if (bitmap != null) {
                    holder.c.setImageBitmap(bitmap);
                    holder.c.setVisibility(View.VISIBLE);
                } else {
                    holder.c.setVisibility(View.GONE);

                }

                // prefix is reset from OfflineDictManager on every bind: download by default,
                // installing while a download runs, installed once done. Any local state the click
                // handler set is overwritten on the next redraw.
                if (isDownloadable(position)) {
                    items.get(position).prefix = LanguageActivity.this.getString(R.string.text_download);

                    holder.e.setVisibility(View.VISIBLE);

                    holder.e.setImageResource(R.drawable.ic_action_download_dict);
                    holder.d.setVisibility(View.GONE);
                    holder.e.setEnabled(true);

                    String langCode = items.get(position).code;

                    // While downloading, the button is disabled and the progress view is shown, so
                    // taps cannot start a second download.
                    if (OfflineDictManager.getInstance().isDownloading(langCode)) {
                        items.get(position).prefix = LanguageActivity.this.getString(R.string.text_installing);

                        // currently download, show stop mark and progress circle
                        holder.d.setVisibility(View.VISIBLE);
                        holder.e.setImageResource(R.drawable.ic_action_download_stop);

                        holder.e.setEnabled(false);


                    } else if (OfflineDictManager.getInstance().isInstalled(langCode)) {
                        items.get(position).prefix = LanguageActivity.this.getString(R.string.text_instaled);

                        holder.e.setImageResource(R.drawable.ic_action_download_done);
                    }
                    // The row position is stored on the button, because the listener runs later
                    // and the holder may by then be bound to another row.
                    holder.e.setTag(position);
                    holder.e.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final ImageView button = (ImageView) view;

                            final int index = (int) button.getTag();
                            // Guards against a stale position if the rows were rebuilt with fewer
                            // entries after this row was bound.
                            if (index >= items.size()) return;
                            final LanguageOption item = items.get(index);
                            // The first tap on an installed row only arms removal by switching the
                            // prefix and icon. A second tap, in the branch below, asks for
                            // confirmation.
                            if (item.prefix.equals(LanguageActivity.this.getString(R.string.text_instaled))) {
                                // first mode

                                item.prefix = LanguageActivity.this.getString(R.string.text_uninstall);
                                button.setImageResource(R.drawable.ic_action_trash);
                            } else if (item.prefix.equals(LanguageActivity.this.getString(R.string.text_uninstall))) {
                                // second mode
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Yes deletes the model for the row's code. No restores
                                        // the installed prefix and redraws so the done icon comes
                                        // back.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                //Yes button clicked

                                                final String lang = items.get(index).code;

                                                deleteLanguage(lang);

                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                item.prefix = LanguageActivity.this.getString(R.string.text_instaled);

                                                LanguageActivity.this.adapter.notifyDataSetChanged();
                                                break;
                                        }
                                    }
                                };
                                // The dialog cannot be cancelled, so the armed prefix is always
                                // resolved by a Yes or a No.
                                new AlertDialog.Builder(LanguageActivity.this)
                                        .setMessage("Are you sure to uninstall '" + item.displayName + "'?")
                                        .setPositiveButton(LanguageActivity.this.getString(R.string.yes), dialogClickListener)
                                        .setNegativeButton(LanguageActivity.this.getString(R.string.no), dialogClickListener)
                                        .setCancelable(false)
                                        .show();
                            } else {
                                // download mode

                                // check network and download files
                                if (!ApiUtils.isNetworkAvailable()) {
                                    // When offline, the handler returns before changing any row
                                    // state, so the row stays in download mode.
                                    Toast.makeText(LanguageActivity.this, "Download data requires an internet connection", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // The button is disabled before the download starts so a quick
                                // second tap cannot queue the same download again.
                                button.setEnabled(false);

                                final String lang = items.get(index).code;

                                startDownload(lang);

                                // The "starting" prefix lasts only until the next redraw, which
                                // shows installing once OfflineDictManager reports the download.
                                item.prefix = LanguageActivity.this.getString(R.string.text_starting);

                                button.setImageResource(R.drawable.ic_action_download_stop);
                                holder.d.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // Languages that OfflineDictManager does not support show no download control
                    // or progress.
                    holder.e.setVisibility(View.GONE);
                    holder.d.setVisibility(View.GONE);

                }

            }

            return view;

        }

        /**
         * Caches the header row's text view so recycled header rows skip findViewById.
         */
        class HeaderHolder {
            TextView a;
        }

        /**
         * Caches the language row's child views, looked up once in getView, so recycled rows skip
         * findViewById. The tag type also marks which layout a view was inflated from.
         */
        class ItemHolder {
            TextView a;
            ImageView b;
            ImageView c;
            ProgressBar d;
            ImageView e;

        }
    }

}
