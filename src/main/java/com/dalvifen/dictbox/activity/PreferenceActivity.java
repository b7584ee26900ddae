/*
 * Settings screen built from a SettingsAdapter list. Tapping a row switches on the row's kind to
 * open a dialog, start another screen or clear a cache, and the adapter calls back into this
 * activity for external dictionaries and clipboard lookup. Choices made in the list dialogs are
 * written with DictBoxApp.putPreference, and the adapter is rebuilt so the rows reflect them.
 * Preferences are saved in onStop, or at once for theme and clipboard choices. Storage permission
 * uses request code 105: onExternalDictsEnabled requests it, and onRequestPermissionsResult either
 * reloads dictionaries or offers the app details settings screen. pendingSettingsReturn makes
 * onResume retry the data directory after the user returns from that screen.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.adapter.SettingsAdapter;
import app.flashcard.ListPopupDialog;
import app.flashcard.NotificationDialogFragment;
import app.flashcard.VoiceLangDialog;
import app.flashcard.WordListDialog;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.DictsManagerActivity;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.TtsSoundPlayer;
import com.dalvifen.dictbox.model.LanguageOption;
import com.dalvifen.dictbox.model.MenuItemData;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PreferenceActivity extends BaseActivity implements OnItemClickListener, WordListDialog.WordListDialogListener, VoiceLangDialog.VoiceLangListener, SettingsAdapter.ActionListener {

    ListView listView;
    SettingsAdapter adapter;
    /**
     * Set just before opening the system app details screen; onResume reads it once and then
     * clears it.
     */
    boolean pendingSettingsReturn = false;

    /**
     * Below API 23 nothing is requested, since permissions there are granted at install time.
     */
    private void requestPermission(String permission, int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{permission}, code);
        }
    }

    /**
     * Called after a preference changes, so the list is rebuilt from a fresh adapter. The listener
     * and the click handler are attached again, as in onCreate.
     */
    private void reloadAdapter() {
        adapter = new SettingsAdapter(this);
        listView.setAdapter(adapter);
        adapter.setListener(this);
        listView.setOnItemClickListener(this);
    }

    private void showVoiceLangDialog() {
        FragmentManager fm = getSupportFragmentManager();
        VoiceLangDialog voiceLangDialog = new VoiceLangDialog();
        voiceLangDialog.setListener(this);
        voiceLangDialog.show(fm, "VoiceLangDialog");
    }

    /**
     * Does nothing below API 23 or when the permission is already granted. When the system says a
     * rationale is due, message is shown in a non-cancelable dialog: OK requests the permission,
     * and Cancel only calls notifyDataSetChanged on the adapter. Otherwise the permission is
     * requested directly. The outcome arrives in onRequestPermissionsResult under code.
     */
    private void requestPermissionWithRationale(final String permission, final int code, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermission(permission, code);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(message).setPositiveButton(getString(R.string.ok), dialogClickListener)
                            .setNegativeButton(getString(R.string.cancel), dialogClickListener).setCancelable(false).show();
                } else {
                    requestPermission(permission, code);
                }
            }
        }
    }

    /**
     * Starts the app's launch intent in a new task, clearing the current one, then kills this
     * process so the app starts over. Callers must save anything they need first, since onStop's
     * save will not run.
     */
    private void restartApp() {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        System.exit(0);
    }

    /**
     * The list position maps to the order the labels are added: 0 stores ACCENT_US and 1 stores
     * ACCENT_UK. Both rebuild the adapter and set overlayChecked. Any tap dismisses the dialog.
     */
    private void showAccentDialog() {

        List<String> items = new ArrayList<String>();
        items.add("American English");
        items.add("British English");
        FragmentManager fm = getSupportFragmentManager();
        final ListPopupDialog dialog = new ListPopupDialog();
        dialog.items = items;
        dialog.title = "Choose Accent Speaker";

        dialog.setItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    DictBoxApp.putPreference(PrefKeys.ACCENT_KEY, PrefKeys.ACCENT_US);
                    reloadAdapter();
                    DictBoxApp.getInstance().overlayChecked = true;
                }

                if (position == 1) {
                    DictBoxApp.putPreference(PrefKeys.ACCENT_KEY, PrefKeys.ACCENT_UK);
                    reloadAdapter();
                    DictBoxApp.getInstance().overlayChecked = true;
                }
                dialog.dismiss();
            }

        });

        // Showing a dialog fragment can throw, for example once the activity's state has been
        // saved. The error is only printed, and the screen stays as it was.
        try {
            dialog.show(fm, "ListPopup");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Automatic at position 0 stores true and Offline First at position 1 stores false under
     * SOUND_SOURCE_KEY; each then rebuilds the list.
     */
    private void showSoundSourceDialog() {

        List<String> items = new ArrayList<String>();
        items.add("Automatic");
        items.add("Offline First");
        FragmentManager fm = getSupportFragmentManager();
        final ListPopupDialog dialog = new ListPopupDialog();
        dialog.items = items;
        dialog.title = "Choose Sound Source";

        dialog.setItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    DictBoxApp.putPreference(PrefKeys.SOUND_SOURCE_KEY, true);
                    reloadAdapter();
                }

                if (position == 1) {
                    DictBoxApp.putPreference(PrefKeys.SOUND_SOURCE_KEY, false);
                    reloadAdapter();
                }
                dialog.dismiss();
            }

        });

        try {
            dialog.show(fm, "ListPopup");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Positions 0, 1 and 2 store the matching theme value 0, 1 or 2 both in the app preferences
     * and through ApiUtils.saveTheme. Each saves the preferences immediately and then restarts the
     * app. The save has to come first, because restartApp kills the process before onStop could
     * save.
     */
    private void showThemeDialog() {
        List<String> items = new ArrayList<String>();
        items.add("System");
        items.add("Light");
        items.add("Dark");
        FragmentManager fm = getSupportFragmentManager();
        final ListPopupDialog dialog = new ListPopupDialog();
        dialog.items = items;
        dialog.title = "Choose Theme";

        dialog.setItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    DictBoxApp.putPreference(PrefKeys.THEME_KEY, 0);
                    ApiUtils.saveTheme(getApplicationContext(), 0);
                    try {
                        DictBoxApp.savePreferences();
                    } catch (Exception ex) {
                        Log.e("", "err");
                    }
                    restartApp();
                }

                if (position == 1) {
                    DictBoxApp.putPreference(PrefKeys.THEME_KEY, 1);
                    ApiUtils.saveTheme(getApplicationContext(), 1);
                    try {
                        DictBoxApp.savePreferences();
                    } catch (Exception ex) {
                        Log.e("", "err");
                    }
                    restartApp();
                }
                if (position == 2) {
                    DictBoxApp.putPreference(PrefKeys.THEME_KEY, 2);
                    ApiUtils.saveTheme(getApplicationContext(), 2);
                    try {
                        DictBoxApp.savePreferences();
                    } catch (Exception ex) {
                        Log.e("", "err");
                    }
                    restartApp();
                }

                dialog.dismiss();
            }

        });

        try {
            dialog.show(fm, "ListPopup");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only when the app reports external data. After mkdirs, if the path still is not a
     * directory, for example because a plain file sits there, it is deleted and creation is tried
     * once more. All exceptions are swallowed.
     */
    private void ensureDataDirectory() {
        if (DictBoxApp.getInstance().hasExternalData()) {
            try {
                String dataPath = DictBoxApp.getInstance().getExternalDataPath();
                File dataDir = new File(dataPath);
                dataDir.mkdirs();
                if (!dataDir.exists() || !dataDir.isDirectory()) {
                    dataDir.delete();
                    dataDir.mkdirs();
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.listWords);
        adapter = new SettingsAdapter(this);
        listView.setAdapter(adapter);
        adapter.setListener(this);
        listView.setOnItemClickListener(this);

        DictBoxApp.getInstance().showFullAd(false);
        // Also called from onResume after the user returns from the app details settings screen.
        ensureDataDirectory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 105 is the code used by onExternalDictsEnabled. The result arrays are not read; the
        // permission is checked again through the app instead.
        if (requestCode == 105) {

            if (DictBoxApp.getInstance().hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DictionaryManager.getInstance().reloadDicts();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Permission denied with checking "Do not ask again".
                        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Set before leaving the app, so the next onResume retries
                                    // creating the data directory.
                                    pendingSettingsReturn = true;
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        };

                        // The dialog has only a positive button and is cancelable, so dismissing
                        // it simply leaves the permission denied.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(
                                getString(R.string.text_ask_external_explanation))
                                .setPositiveButton(getString(R.string.text_go_to_settings), dialogClickListener)
                                .setCancelable(true).show();
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row is a MenuItemData whose kind picks the action. Kinds not listed below fall
        // through to default and do nothing.
        MenuItemData item = (MenuItemData) adapter.getItem(position);
        switch (item.kind) {
            case GETPROVERSION: {

                // Any failure to open the pro URL, such as no app that can handle it, is ignored.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(DictBoxApp.getInstance().getProUrl()));
                    startActivity(i);
                } catch (Exception ex) {

                }
                break;
            }
            case VOICE_ACCENT: {
                showAccentDialog();
                break;
            }
            case MANAGEWEBDICTS: {
                startActivity(new Intent(this, ReOrderActivity.class));
                break;
            }
            case MANAGEDICTS: {
                startActivity(new Intent(this, DictsManagerActivity.class));
                break;
            }
            case THEMES: {
                showThemeDialog();
                break;
            }
            case ONLINE_OFFLINE_SOUND: {
                showSoundSourceDialog();
                break;
            }
            case OFFLINE_TRANSLATOR:
                startActivity(new Intent(this, OfflineTranslationActivity.class));
                break;
            case WORDREMINDER: {
                FragmentManager fm = getSupportFragmentManager();
                NotificationDialogFragment notificationDialog = new NotificationDialogFragment();
                notificationDialog.setListener(this);
                // The dialog reports back to this activity through the listener set just above.
                notificationDialog.show(fm, "NotificationDialog");
                break;
            }
            case VOICE_LANG_DETECTION:
                showVoiceLangDialog();
                break;
            case WORD_OVERLAY:
                startActivity(new Intent(this, WordOverlaySettingActivity.class));
                break;
            // The cache is cleared only after Yes, and the list is rebuilt afterwards; No just
            // closes the dialog.
            case CLEAR_AUDIO_CACHE: {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                TtsSoundPlayer.getInstance().clearSoundCache();
                                reloadAdapter();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.text_confirm_clear_sound_cache)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
                break;
            }
            // Same confirm-then-clear flow as the audio cache, applied to downloaded pictures.
            case CLEAR_IMAGE_CACHE: {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ImageSearch.clearPictures();
                                reloadAdapter();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.text_confirm_clear_image_cache)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
                break;
            }
            case INSTALL_TTS: {
                // If the speech engine package is installed, its install-voice-data action is
                // opened directly. Otherwise a Yes/No dialog offers its store page. Both paths set
                // overlayChecked before leaving and only print a failed launch.
                if (DictBoxApp.isPackageInstalled(
                        "com.google.android.tts", this)) {
                    try {
                        DictBoxApp.getInstance().overlayChecked = true;
                        Intent ttsInstallIntent = new Intent();
                        ttsInstallIntent.setPackage("com.google.android.tts");
                        ttsInstallIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                        startActivity(ttsInstallIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    try {
                                        DictBoxApp.getInstance().overlayChecked = true;
                                        Intent ttsInstallIntent = new Intent(Intent.ACTION_VIEW);
                                        ttsInstallIntent
                                                .setData(Uri.parse("market://details?id=com.google.android.tts"));
                                        startActivity(ttsInstallIntent);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.text_ask_install_google_tts)).setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }

                break;
            }
            default: {
                break;
            }

        }

    }


    /**
     * Required by WordListDialogListener, which this screen implements; nothing happens here.
     */
    @Override
    public void onWordListAction(WordListItem item) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Runs on every resume, including returns from the screens and system pages opened
            // above, so the rows are redrawn with current state.
            adapter.toggleNotification(false);
            adapter.notifyDataSetChanged();
        }
        if (pendingSettingsReturn) {
            ensureDataDirectory();
        }
        // Cleared whether or not it was set, so the directory retry happens only on the first
        // resume after the settings trip.
        pendingSettingsReturn = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Persists choices made on this screen each time it leaves the foreground; a failure
            // is only logged.
            DictBoxApp.savePreferences();
        } catch (Exception ex) {
            Log.e("", "err");
        }
    }

    @Override
    public void onExternalDictsEnabled() {
        // Uses request code 105, so the user's answer is handled in onRequestPermissionsResult.
        requestPermissionWithRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                105, getString(R.string.text_ask_external_explanation));
    }

    @Override
    public void onWordCopied(WordListItem item, String phonetic) {

    }

    @Override
    public void onWordListSelected(WordListItem item) {
        // Items of type 5 are not saved as the last word list.
        if (item.type != 5) {
            try {
                // The name goes straight into the preferences object; a JSONException from put is
                // only printed.
                DictBoxApp.getPreferences().put(PrefKeys.LAST_WORD_LIST_KEY, item.name);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    public void onVoiceLangSelected(String lang) {
        // LanguageOption supplies the display name for the toast, while the raw lang value is what
        // gets stored.
        LanguageOption lo = new LanguageOption(lang);
        Toast.makeText(this, "Switched to " + lo.displayName, Toast.LENGTH_SHORT).show();
        DictBoxApp.putPreference(PrefKeys.LANGUAGE_KEY, lang);
        reloadAdapter();
    }

    @Override
    public void onDismissed(String dismissType) {

    }

    @Override
    public void onClipboardLookupEnabled() {
        // Agree stores false under CLIPBOARD_KEY and saves at once. Deny only calls
        // notifyDataSetChanged on the adapter.
        DialogInterface.OnClickListener dialogClickListener =  (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    DictBoxApp.putPreference(PrefKeys.CLIPBOARD_KEY, false);
                    try {
                        DictBoxApp.savePreferences();
                    } catch (Exception ex) {
                        Log.e("", "err");
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        } ;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permit app to utilize Clipboard Data").setMessage(getString(R.string.text_ask_to_use_clipboard))
                .setPositiveButton(getString(R.string.agree), dialogClickListener)
                .setNegativeButton(getString(R.string.deny), dialogClickListener).show();
    }
}
