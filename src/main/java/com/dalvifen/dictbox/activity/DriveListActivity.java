/*
 * Lists the plain-text files in a Drive folder named "exports", found under a folder titled "Dict
 * Box", and imports a chosen file as a word list. onCreate builds an auto-managed GoogleApiClient,
 * and each onConnected call starts DriveFilesLoader. That task requests a sync, finds the folder
 * pair through findFileIdInFolder, queries the folder's text/plain children and fills the adapter.
 * Tapping an item asks for confirmation and then runs DriveFileImporter. It reads the file, adds
 * its tab-separated lines to a word list named after the file, and copies entries that have notes
 * into the bookmarks list. findFileIdInFolder fills the searchResult and folderResult fields, and
 * the loader's onPostExecute releases them. syncAllowed turns off further sync attempts once a
 * rate-limited status is seen.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi.DriveContentsResult;
import com.google.android.gms.drive.DriveApi.MetadataBufferResult;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;

import app.adapter.FileListAdapter;

import app.util.PathUtils;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class DriveListActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemClickListener{
    private ListView listView;
    private FileListAdapter adapter;
    private GoogleApiClient apiClient;
    /**
     * Once set to false by DriveFilesLoader, it stays false for the rest of the activity's life,
     * and every later load returns early.
     */
    private boolean syncAllowed=true;
    /**
     * Kept as fields so DriveFilesLoader.onPostExecute can release these buffers after the
     * background lookup has finished with them.
     */
    MetadataBufferResult searchResult;
    MetadataBufferResult folderResult;

    // this is invoked by DriveFilesLoader
    private String findFileIdInFolder(String folderName, String fileName) {
        // Uses blocking await calls, so it must run off the main thread, as DriveFilesLoader does.
        // A title filter can match several root children, so the loop below takes the first match
        // that is an editable folder and not trashed.
        Query filter = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, folderName)).build();
        searchResult = (MetadataBufferResult) Drive.DriveApi.getRootFolder(getClient()).queryChildren(getClient(), filter).await();

        if (!searchResult.getStatus().isSuccess()) {
            return null;
        }

        boolean found =false;
        Metadata data =null;
        for (Metadata meta : searchResult.getMetadataBuffer()) {
            if (meta.getTitle().equals(folderName) &&  meta.isFolder() && !meta.isTrashed() && meta.isEditable()) {
                found = true;
                data = meta;
                break;
            }
        }
        if (!found || data == null) {
            return null;
        }

        // get folder
        DriveFolder folder = data.getDriveId().asDriveFolder();
        if (folder == null) {
            return null;
        }
        // Second level: inside the matched folder, looks for a child with the given title that is
        // itself an editable folder and not trashed, and returns its id as a string.
        filter = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, fileName)).build();
        folderResult = (MetadataBufferResult)folder.queryChildren(getClient(), filter).await();
        if (!folderResult.getStatus().isSuccess()) {
            return null;
        }

        found = false;
        for(Metadata metadata : folderResult.getMetadataBuffer()) {
            if (metadata.getTitle().equals(fileName) && metadata.isFolder() && !metadata.isTrashed() && metadata.isEditable()) {
                found = true;
                data = metadata;
                break;
            }
        }
        if (found) {
            // The encoded id is turned back into a DriveId by DriveId.decodeFromString in
            // DriveFilesLoader.
            return  data.getDriveId().encodeToString();
        } else {
            return null;
        }
    }

    private void buildApiClient() {
        if (apiClient == null) {
            // Auto-manage lets the library connect and disconnect the client with the activity
            // lifecycle and sends failures to onConnectionFailed; a successful connection reaches
            // onConnected, which starts loading. The null check keeps a single client per
            // activity.
            apiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .build();
        }
    }

    private class DriveFileImporter extends AsyncTask<Metadata, Void, Boolean> {

        ProgressDialog progressDialog;
        String dictName;
        String content;
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(
                    DriveListActivity.this,
                    getString(R.string.text_importing), getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Metadata... arg0) {
            Metadata file = arg0[0];
            // The sanitized title becomes both the word-list name and the name shown in the toast.
            dictName = PathUtils.sanitize(file.getTitle());
            try {
                DriveFile driveFile = file.getDriveId().asDriveFile();
                if (driveFile != null) {
                    // Blocking open in read-only mode; a failed status ends the import with false
                    // before any contents are touched.
                    DriveContentsResult result = driveFile.open(getClient(),
                            DriveFile.MODE_READ_ONLY, null).await();
                    if (!result.getStatus().isSuccess()) {
                        return false;
                    }

                    DriveContents contents = result.getDriveContents();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(contents.getInputStream()));
                        content = IOUtils.toString(reader);
                    } finally {
                        // The contents are released right after reading. If reading throws, they
                        // are still released, and content stays null, so the import is reported
                        // as failed.
                        contents.discard(getClient());
                    }
                }
            } catch (Exception e) {
                // Exceptions are only logged; content stays null, so the method returns false and
                // onPostExecute does nothing.
                e.printStackTrace();
            }
            if (content != null)
                return true;
            else return false;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressDialog.dismiss();
            if (success) {
                if (content != null) {
                    // Each line is split on tabs and lines are handled from last to first. One
                    // field gives a word with an empty note, and two fields give a word and a
                    // note: "apple\tfruit" becomes word "apple" with note "fruit". A line with
                    // three or more fields leaves word empty and is skipped.
                    String[] lines = content.split("\n");
                    WordListItem item = new WordListItem(dictName, dictName, 2);
                    // An existing list with the same name is reused, so importing the same file
                    // again adds to that list.
                    WordList importedList = WordListManager.getInstance().getOrCreateWordList(item.name);
                    WordList defaultList = WordListManager.getInstance().bookmarks;
                    boolean needSave = false;
                    for (int i= lines.length-1; i>=0; i--) {
                        String[] comps = lines[i].split("\t");
                        String word="", mean="";
                        if (comps.length == 1) {
                            word = comps[0];
                        } else if (comps.length == 2) {
                            word = comps[0];
                            mean = comps[1];
                        }
                        if (word!= null && !word.equals("")) {
                            importedList.addWordWithNotes(word, mean);
                            // Only words with a non-empty note that are not already bookmarked go
                            // into bookmarks. needSave records whether that happened, so bookmarks
                            // are saved only when they changed.
                            if (mean != null && mean.length() > 0) {
                                if (!defaultList.containsWord(word)) {
                                    needSave = true;
                                    defaultList.addWordWithNotes(word, mean);
                                }
                            }
                        }
                    }
                    importedList.save(true);
                    if (needSave) {
                        defaultList.save(true);
                    }
                    WordListManager.getInstance().saveAll();
                    DictBoxApp.getInstance().adsDisabled = true;
                    Toast.makeText(DriveListActivity.this, "Imported as " +dictName, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    private class DriveFilesLoader extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog progressDialog;
        MetadataBufferResult result;
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(
                    DriveListActivity.this,
                    getString(R.string.text_loading), getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                if (!syncAllowed)
                    return false;
                // Blocking sync request. On a failed status, the else branch may disable further
                // syncs, and the method falls through to return false.
                com.google.android.gms.common.api.Status status= Drive.DriveApi.requestSync(apiClient).await();
                if (status.isSuccess()) {
                    String folderId = findFileIdInFolder("Dict Box", "exports");
                    if (folderId == null || folderId.length() == 0) {
                        return false;
                    }
                    Log.d("text", "LoadFilesTask:" + folderId);
                    DriveId driveId = DriveId.decodeFromString(folderId);
                    if (driveId == null) {
                        return false;
                    }
                    DriveFolder folder = driveId.asDriveFolder();
                    SortOrder sortOrder = new SortOrder.Builder().addSortAscending(SortableField.TITLE).build();
                    // Only text/plain children are listed, sorted by title ascending.
                    Query query = new Query.Builder().setSortOrder(sortOrder).addFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain")).build();
                    result = (MetadataBufferResult) folder.queryChildren(getClient(), query).await();
                    if (result == null)
                        return false;
                    return true;
                } else {
                    // status code of a rate-limited sync request
                    if (status.getStatusCode() == 1507) {
                        syncAllowed = false;
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }

            return false;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressDialog.dismiss();
            // The adapter is replaced only on success; a failed load leaves the previous list on
            // screen.
            if (success && result!=null) {
                adapter.clear();
                adapter.addAll(result.getMetadataBuffer());
            }
            // The lookup buffers from findFileIdInFolder are released here on every outcome. The
            // result buffer is not released, because its metadata entries were just handed to the
            // adapter.
            if (folderResult!=null) folderResult.release();
            if (searchResult!=null) searchResult.release();
            // Because syncAllowed never resets, this toast appears after every load once the rate
            // limit has been hit.
            if (!syncAllowed) {
                Toast.makeText(DriveListActivity.this, "Sync requests are rate limited. Please try later!", Toast.LENGTH_LONG).show();
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_lists);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.listWords);
        adapter = new FileListAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        buildApiClient();
    }

    @Override
    protected void onDestroy() {
        try {
            if (apiClient != null)
                apiClient.disconnect();
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("text","loadDriveFiles");
        // Every connection, including a reconnection, reloads the file list.
        loadDriveFiles();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        showToast(connectionResult.getErrorMessage());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Adapter items are the Drive Metadata entries added by DriveFilesLoader; the entry is
        // final so the dialog listener can pass it to the importer.
        final Metadata file = (Metadata)adapterView.getAdapter().getItem(i);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Import File :" + file.getTitle());
        builder.setCancelable(true);
        builder.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The import starts only on the positive button; the negative button just
                        // closes the dialog.
                        new DriveFileImporter().execute(file);

                    }
                });

        builder.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        switch (i) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private void loadDriveFiles() {
        DriveFilesLoader loader = new DriveFilesLoader();
        ApiUtils.executeTask(loader, new Void[0]);
    }

    private void showToast(String message) {
        Toast.makeText(DriveListActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the client built in onCreate; the background tasks and findFileIdInFolder use it for
     * every Drive call.
     */
    GoogleApiClient getClient() {
        return apiClient;
    }
}
