package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.DropboxHelper;
import com.dalvifen.dictboxxth.R;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.gson.GsonBuilder;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.adapter.DropboxFileAdapter;
import app.flashcard.BackupDialog;
import app.util.PathUtils;
import dropbox.DropboxSessionManager;

/**
 * The app's Dropbox files: the word lists exported to /exports, one imported as a list on a tap,
 * or, with the extra RESTORE_WORDLIST, the backups in /backups, one restored on a tap. The menu
 * opens the backup settings (BackupDialog), whose "Backup now" writes every word list into one
 * backup file. An account not yet linked goes through Dropbox's sign-in first; coming back still
 * unlinked closes the screen.
 */
public class DropboxListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        BackupDialog.BackupDialogListener {
    static final String EXPORTS = "/exports";
    static final String BACKUPS = "/backups";
    static final int MENU_BACKUP = 1;

    DropboxFileAdapter adapter;
    final List<Metadata> files = new ArrayList<Metadata>();
    boolean restoreMode;
    boolean authStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_lists);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        restoreMode = getIntent().getBooleanExtra("RESTORE_WORDLIST", false);

        ListView listView = (ListView) findViewById(R.id.listWords);
        adapter = new DropboxFileAdapter(this, files);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String token = Auth.getOAuth2Token();
        if (token != null && token.length() > 0) {
            DictBoxApp.putSetting("DROPBOX_TOKEN_V2", token);
            DropboxHelper.setToken(token);
        }
        if (DropboxSessionManager.getInstance().isLinked()) {
            loadFiles();
        } else if (!authStarted) {
            authStarted = true;
            Auth.startOAuth2Authentication(this, DropboxSessionManager.getInstance().getAppKey());
        } else {
            finish();
        }
    }

    void loadFiles() {
        ApiUtils.executeTask(new FilesLoader(), restoreMode ? BACKUPS : EXPORTS);
    }

    /** Lists one folder; a missing folder or any error gives an empty list. */
    class FilesLoader extends AsyncTask<String, Void, List<Metadata>> {
        @Override
        protected List<Metadata> doInBackground(String... folder) {
            try {
                return DropboxHelper.getClient().files().listFolder(folder[0]).getEntries();
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<Metadata>();
            }
        }

        @Override
        protected void onPostExecute(List<Metadata> result) {
            files.clear();
            files.addAll(result);
            adapter.notifyDataSetChanged();
            if (files.isEmpty())
                Toast.makeText(DropboxListActivity.this, getString(R.string.msg_no_files), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Metadata file = files.get(position);
        new AlertDialog.Builder(this)
                .setMessage((restoreMode ? "Restore backup :" : "Import File :") + file.getName())
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ApiUtils.executeTask(new FileDownloader(), file.getPathDisplay());
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /** Reads one file; onPostExecute imports it as a word list or restores the backup in it. */
    class FileDownloader extends AsyncTask<String, Void, String> {
        String path;

        @Override
        protected String doInBackground(String... paths) {
            path = paths[0];
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DropboxHelper.getClient().files().download(path).download(out);
                return out.toString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String content) {
            String message = getString(R.string.msg_import_fail);
            try {
                if (content != null && restoreMode) {
                    restoreBackup(new JSONObject(content));
                    message = getString(R.string.msg_restore_done);
                } else if (content != null) {
                    message = "Imported as " + importList(PathUtils.getFileName(path), content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(DropboxListActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lines "word" or "word<TAB>notes", as the exports are written, go into the list named after
     * the file.
     */
    String importList(String fileName, String content) {
        String name = PathUtils.sanitize(fileName);
        WordList list = WordListManager.getInstance().getOrCreateWordList(name);
        for (String line : content.split("\n")) {
            String[] comps = line.split("\t", 2);
            if (comps[0].trim().length() > 0)
                list.addWordWithNotes(comps[0].trim(), comps.length > 1 ? comps[1] : "");
        }
        list.save(true);
        DictBoxApp.getInstance().adsDisabled = true;
        return name;
    }

    /**
     * Each list of the backup takes back its words, and the user's lists it names rejoin
     * "wordlist-info".
     */
    void restoreBackup(JSONObject backup) throws Exception {
        JSONObject lists = backup.getJSONObject("lists");
        for (Iterator<String> it = lists.keys(); it.hasNext(); ) {
            String fileName = it.next();
            WordList saved = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                    .fromJson(lists.getJSONObject(fileName).toString(), WordList.class);
            WordList list = WordListManager.getInstance().getWordList(fileName);
            synchronized (list) {
                list.words = saved.words != null ? saved.words : list.words;
            }
            list.save(true);
        }
        JSONArray info = DictBoxApp.getPreferences().optJSONArray("wordlist-info");
        if (info == null)
            info = new JSONArray();
        JSONArray savedInfo = backup.optJSONArray("wordlist-info");
        for (int i = 0; savedInfo != null && i < savedInfo.length(); i++) {
            JSONObject item = savedInfo.getJSONObject(i);
            boolean present = false;
            for (int k = 0; k < info.length(); k++)
                present |= item.optString("file-name").equals(info.getJSONObject(k).optString("file-name"));
            if (!present)
                info.put(item);
        }
        DictBoxApp.putSetting("wordlist-info", info);
    }

    /** Writes every word list file and "wordlist-info" into one backup file. */
    class BackupTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                WordListManager.getInstance().saveAll();
                JSONObject lists = new JSONObject();
                File[] listFiles = new File(WordListManager.getDataFolder("")).listFiles();
                for (int i = 0; listFiles != null && i < listFiles.length; i++) {
                    String name = listFiles[i].getName();
                    if (listFiles[i].isFile() && name.endsWith(".json"))
                        lists.put(name.substring(0, name.length() - 5),
                                new JSONObject(FileUtils.readFileToString(listFiles[i], "UTF-8")));
                }
                JSONObject backup = new JSONObject();
                backup.put("lists", lists);
                backup.put("wordlist-info", DictBoxApp.getPreferences().optJSONArray("wordlist-info"));
                String date = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date());
                DropboxHelper.getClient().files().uploadBuilder(BACKUPS + "/wordlists - " + date + ".json")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(new ByteArrayInputStream(backup.toString().getBytes("UTF-8")));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Toast.makeText(DropboxListActivity.this,
                    getString(success ? R.string.msg_backup_done : R.string.msg_backup_fail), Toast.LENGTH_SHORT).show();
            if (restoreMode)
                loadFiles();
        }
    }

    @Override
    public void onBackupToggled(boolean enabled) {
        DictBoxApp.putSetting("BACKUP_ENABLED", enabled);
    }

    @Override
    public void onRestoreRequested() {
        restoreMode = true;
        loadFiles();
    }

    @Override
    public void onBackupNowRequested() {
        ApiUtils.executeTask(new BackupTask());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_BACKUP, Menu.NONE, R.string.text_backup_settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case MENU_BACKUP:
                BackupDialog dialog = new BackupDialog();
                dialog.switchEnabled = true;
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), "BackupDialog");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
