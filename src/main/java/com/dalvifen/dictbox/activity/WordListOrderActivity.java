/*
 * Lets the user reorder, rename, delete, create and export the app's word lists, and starts the
 * import and restore screens. An editable, drag-sortable list is built from the "wordlist-info"
 * settings array, and every change to it is written back in adapter order by saveOrder; a second
 * list holds four fixed built-in lists that can be selected but not reordered. The checked flag on
 * each WordListItem is the shared selection state: the row checkboxes set it,
 * updateButtonVisibility reads it, and the rename, delete and export paths act on it. An export
 * goes through showCloudChooser, then showExportDialog, then either DropboxExportTask directly or
 * a pending flag that onResume or onConnected picks up once Dropbox auth or the Drive client is
 * ready.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.DropboxHelper;
import com.dalvifen.dictbox.model.NameComparator;
import com.dalvifen.dictbox.model.WordListItem;
import com.dalvifen.dictboxxth.R;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import app.flashcard.ListPopupDialog;
import app.flashcard.NameInputDialogFragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dropbox.DropboxSessionManager;

public class WordListOrderActivity extends BaseActivity implements
        View.OnClickListener, NameInputDialogFragment.NameInputListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Dialog owned by showProgress and hideProgress, used only by the rename flow; each export or
     * unlink task keeps its own dialog field.
     */
    ProgressDialog progressDialog;
    private boolean initialized;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateUnlinkVisibility checks it
     * before use.
     */
    MenuItem unlinkMenuItem;
    /**
     * Kept so onDestroy can cancel a rename that is still running.
     */
    AsyncTask renameTask;
    /**
     * Built lazily by connectDrive the first time a Drive export is confirmed; stays null for
     * sessions that use only Dropbox.
     */
    GoogleApiClient driveClient;
    /**
     * Both search results are held as fields so DriveExportTask can release them after all files
     * are written, not inside findOrCreateDriveFolder.
     */
    DriveApi.MetadataBufferResult searchResult;
    DriveApi.MetadataBufferResult folderSearchResult;

    DragSortListView dragListView;
    DragSortListView nonEditListView;
    /**
     * adapter wraps wordLists and is the only list that saveOrder persists; nonEditAdapter wraps
     * the four built-in lists created in onCreate.
     */
    WordListAdapter adapter;
    WordListAdapter nonEditAdapter;
    /**
     * Replaced by a fresh list on every reloadLists, so references taken before onResume go stale.
     */
    List wordLists;

    TextView renameButton;
    TextView deleteButton;
    TextView exportButton;

    private boolean resumed2;
    /**
     * Set when an export must wait for Dropbox authentication or a Drive connection;
     * startDriveExport and onResume clear it, so a confirmed export runs at most once.
     */
    private boolean exportPending;

    String logTag = "ReOrderActivity";

    /**
     * -1 until a choice is made, then 1 after the first cloud entry and 2 after the second; the
     * positive button in showExportDialog and onResume branch on it.
     */
    int cloudTarget = -1;
    /**
     * Overwritten from the DRIVE_EXPORT_FOLDER_ID setting on each writeListToDriveFile call, so it
     * only mirrors the stored value.
     */
    private String driveFolderId = "";
    /**
     * Cleared when the Drive status code is 1507 and never set back in this class, so later Drive
     * exports from the same activity instance skip all Drive work and end as "FAIL".
     */
    private boolean driveSyncAllowed = true;
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Remove first, then insert at the target index: dragging from 0 to 2 in
                    // [A,B,C] gives [B,C] and then [B,C,A]. The new order is saved right away.
                    WordListItem item = (WordListItem) adapter.getItem(from);

                    adapter.remove(item);
                    adapter.insert(item, to);

                    saveOrder();
                }
            };


    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // The notification reset runs first because it needs the item's id, which is
                    // read from the adapter while the item is still there.
                    resetWordListNotification(((WordListItem) adapter.getItem(which)).fileName);
                    WordListManager.getInstance().removeWordList(((WordListItem) adapter.getItem(which)).fileName);
                    adapter.remove(adapter.getItem(which));
                    // Saving after removal drops the list's entry from the stored "wordlist-info"
                    // array.
                    saveOrder();
                }
            };


    /**
     * Asks before a drag-list removal; only the positive button passes the position on to removeItem of
     * the list view, and the negative button does nothing.
     */
    private DragSortListView.ConfirmRemoveListener confirmRemoveListener =
            new DragSortListView.ConfirmRemoveListener() {
                @Override
                public void confirmRemove(final int i) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WordListOrderActivity.this);
                    // The message is the resource text, then the list name, then "'?", so the
                    // resource string is expected to end with an opening quote.
                    builder.setMessage(getString(R.string.msg_confirm_delete_items)+((WordListItem) adapter.getItem(i)).name+"'?");

                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dragListView.removeItem(i);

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
            };
    boolean busy = false;

    /**
     * Required by NameInputListener; this screen takes no action on it.
     */
    @Override
    public void onListsSelected(String name, boolean item, List bookmarks) {

    }

    /**
     * Adapter shared by both lists; only the row layout differs, and each row mirrors and updates
     * its item's checked flag.
     */
    private class WordListAdapter extends ArrayAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // A holder is created only when super.getView inflated a new row; a recycled row
            // already carries the holder set the first time.
            if (v != convertView && v != null) {
                RowViewHolder holder = new RowViewHolder();
                TextView textView = (TextView) v.findViewById(R.id.tv_word);
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBoxSelection);
                holder.textView = textView;
                holder.checkBox = checkBox;
                v.setTag(holder);

            }

            RowViewHolder holder = (RowViewHolder) v.getTag();
            final WordListItem item = (WordListItem) getItem(position);
            holder.textView.setText(item.name);

            // The old listener is detached before setChecked, otherwise binding a recycled row
            // would fire the listener of the item that row showed before and overwrite that item's
            // checked flag.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.checked);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The item's flag, not the checkbox, is the selection that rename, delete and
                    // export later read, so it must be updated before the buttons are recomputed.
                    item.checked = isChecked;
                    updateButtonVisibility();
                }
            });

            return v;
        }

        /**
         * Used for the built-in lists with a caller-supplied row layout; R.id.tv_word must exist
         * in that layout because getView looks it up.
         */
        public WordListAdapter(List objects, int viewId) {

            super(WordListOrderActivity.this, viewId,
                    R.id.tv_word, objects);

        }
        /**
         * Used for the editable lists with the reorder row layout.
         */
        public WordListAdapter(List objects) {

            super(WordListOrderActivity.this, R.layout.listview_item_reorder,
                    R.id.tv_word, objects);

        }
    }

    /**
     * Caches the two row views so getView does not search the row again for recycled rows.
     */
    private class RowViewHolder {

        public TextView textView;
        public CheckBox checkBox;

    }


    /**
     * Appends a new list whose id equals its name, has WordListManager store the list set, then
     * rebuilds the adapter from stored list info so the new entry shows.
     */
    private void addWordList(String name, String id) {
        wordLists.add(new WordListItem(name, id, 2));
        WordListManager.getInstance().saveWordLists(wordLists);
        reloadLists();
        WordListManager.getInstance().getWordList(id);
        WordListManager.getInstance().saveAll();
        DictBoxApp.getInstance().adsDisabled = true;
    }

    /**
     * Blocking lookup of a top folder and a subfolder in Drive, creating whichever is missing, and
     * storing the subfolder's id under DRIVE_EXPORT_FOLDER_ID. It must run off the main thread
     * because every call awaits. It returns true only when that id was stored, and false on any
     * status for which isSuccess() is false.
     */
    private boolean findOrCreateDriveFolder(String folderName, String subFolderName) {
        MetadataChangeSet changeSet;
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, folderName))
                .build();

        // The result is kept in a field so the export task can release it later.
        searchResult = (DriveApi.MetadataBufferResult)
                Drive.DriveApi.getRootFolder(getDriveClient()).queryChildren(getDriveClient(), query).await();

        if (!searchResult.getStatus().isSuccess())
            return false;


        boolean  foundFolder = false;
        Metadata lastMetadata = null;

        // lastMetadata tracks each entry visited; when a match breaks the loop it holds the match,
        // otherwise it holds the last entry.
        for (Metadata tempMetadata : searchResult.getMetadataBuffer()) {
            lastMetadata = tempMetadata;

            if (tempMetadata.getTitle().equals(folderName)) {
                if (tempMetadata.isFolder()
                        && !tempMetadata.isTrashed()
                        && tempMetadata.isEditable()) {
                    foundFolder = true;
                    break;
                }
            }
        }

        // With no matching top folder, both levels are created: first the top folder, then the
        // subfolder inside it.
        if (!foundFolder) {
            // Create the folder
            changeSet =  new MetadataChangeSet.Builder().setTitle(folderName).build();

            DriveFolder.DriveFolderResult driveFolderResult = (DriveFolder.DriveFolderResult) Drive.DriveApi.getRootFolder(getDriveClient())
                    .createFolder(getDriveClient(), changeSet)
                    .await();

            if (!driveFolderResult.getStatus().isSuccess())
                return false;

            // The new top folder becomes the parent for the subfolder created next.
            DriveFolder folder = driveFolderResult.getDriveFolder().getDriveId().asDriveFolder();
            changeSet = new MetadataChangeSet.Builder().setTitle(subFolderName).build();
            driveFolderResult = (DriveFolder.DriveFolderResult) folder
                    .createFolder(getDriveClient(), changeSet)
                    .await();

            if (!driveFolderResult.getStatus().isSuccess())
                return false;

            // The new subfolder's id is stored so writeListToDriveFile can read it back.
            DictBoxApp.putSetting(PrefKeys.DRIVE_EXPORT_FOLDER_ID, driveFolderResult.getDriveFolder().getDriveId().encodeToString());
            return true;
        } else {
            DriveFolder folder;
            // lastMetadata is always non-null here, because foundFolder can only be true after at
            // least one loop pass.
            if (lastMetadata != null) {
                folder = lastMetadata.getDriveId().asDriveFolder();
                if(folder == null)
                    return false;

                query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, subFolderName))
                        .build();

                // The subfolder search runs inside the found top folder only, so a same-named
                // folder elsewhere is not matched.
                folderSearchResult = (DriveApi.MetadataBufferResult)
                        folder.queryChildren(getDriveClient(), query).await();

                if (!folderSearchResult.getStatus().isSuccess())
                    return false;
                Metadata subMetadata = null;
                boolean subFolderFound = false;
                for (Metadata tempMetadata : folderSearchResult.getMetadataBuffer()) {
                    subMetadata = tempMetadata;

                    if (tempMetadata.getTitle().equals(subFolderName)) {
                        if (tempMetadata.isFolder()
                                && !tempMetadata.isTrashed()
                                && tempMetadata.isEditable()) {
                            subFolderFound = true;
                            break;
                        }
                    }
                }
                // The break leaves subMetadata on the matching entry, so its id is the one stored.
                if (subFolderFound) {
                    DriveId driveId = subMetadata.getDriveId();
                    DictBoxApp.putSetting(PrefKeys.DRIVE_EXPORT_FOLDER_ID, driveId.encodeToString());
                    return true;
                } else {

                    // Create the folder
                    changeSet = new MetadataChangeSet.Builder()
                            .setTitle(subFolderName).build();
                    DriveFolder.DriveFolderResult subFolderResult = (DriveFolder.DriveFolderResult) folder.createFolder(
                            getDriveClient(), changeSet).await();

                    if (!subFolderResult.getStatus().isSuccess())
                        return false;

                    DictBoxApp.putSetting(PrefKeys.DRIVE_EXPORT_FOLDER_ID, subFolderResult.getDriveFolder().getDriveId().encodeToString());
                    return true;

                }

            }
        }
        // Reached only when the top folder matched but lastMetadata is null.
        return false;
    }

    /**
     * Guarded by exportPending so a later onConnected does not start a second export; the flag is
     * cleared after the task is queued.
     */
    private void startDriveExport() {
        if(exportPending){
            ApiUtils.executeTask(new DriveExportTask(), new Void[0]);
            exportPending = false;
        }

    }

    /**
     * Shows the unlink item only while a Dropbox session is linked; called after the menu is
     * built, on resume and after unlinking.
     */
    private void updateUnlinkVisibility() {
        if(DropboxSessionManager.getInstance().isLinked()) {
            if(unlinkMenuItem != null)
                unlinkMenuItem.setVisible(true);
        } else {
            if(unlinkMenuItem != null)
                unlinkMenuItem.setVisible(false);
        }
    }

    /**
     * Builds the Drive client only when none exists and does nothing when one is already set; this
     * activity is handed to the builder as the listener for the callbacks it implements.
     */
    private void connectDrive() {
        if (driveClient== null) {
            driveClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .build();
        }


    }


    /**
     * Rebuilds both the data list and the adapter from settings, so any checked flags on the
     * editable list are lost and the buttons are recounted; the built-in list is not touched.
     */
    private void reloadLists(){
        wordLists = loadWordLists();
        adapter = new WordListAdapter(wordLists);
        dragListView.setAdapter(adapter);
        updateButtonVisibility();

    }

    /**
     * Shows a toast only when ApiUtils reports no network; callers continue either way.
     */
    private void showNoInternetMessage(){
        if(!ApiUtils.isNetworkAvailable())
            Toast.makeText(WordListOrderActivity.this, "No internet Connection. Please try later!", Toast.LENGTH_SHORT).show();

    }

    /**
     * Offers the two cloud targets. In import mode the chosen target's list screen opens;
     * otherwise the export confirmation opens. cloudTarget is set in both modes, so it later
     * decides how onResume handles a pending Dropbox export.
     */
    private void showCloudChooser(final  boolean importMode) {
        List datas = new ArrayList();
        datas.add("Dropbox");
        datas.add("Google Drive");

        FragmentManager manager = getSupportFragmentManager();
        final ListPopupDialog dialog = new ListPopupDialog();
        dialog.items = datas;
        dialog.title = "Choose Cloud Storage";

        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                if (position == 0) {
                    cloudTarget = 1;

                    if (importMode) {
                        Intent intent = new Intent(WordListOrderActivity.this,
                                DropboxListActivity.class);
                        startActivity(intent);
                    } else {
                        showExportDialog(getString(R.string.text_to_dropbox));
                    }
                }
                if (position == 1) {
                    cloudTarget = 2;
                    if (importMode) {
                        Intent intent = new Intent(WordListOrderActivity.this, DriveListActivity.class);
                        startActivity(intent);
                    } else {
                        showExportDialog(getString(R.string.text_to_drive));

                    }
                }

                dialog.dismiss();
            }

        });

        // Errors from showing the dialog are only printed, so no chooser appears and no export
        // starts.
        try {
            dialog.show(manager, "ListPopup");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the confirmation text from the checked names of both lists, comma-joined with no
     * spaces: checked "A" in the editable list and "B" in the built-ins gives "A,B".
     */
    private void showExportDialog(String msg) {
        String listnames = "";
        for(int i = 0; i< adapter.getCount(); i++){
            if(((WordListItem) adapter.getItem(i)).checked) {
                if(!listnames.equals(""))
                    listnames += ",";
                listnames += ((WordListItem) adapter.getItem(i)).name;
            }
        }
        for(int i = 0; i< nonEditAdapter.getCount(); i++){
            if(((WordListItem) nonEditAdapter.getItem(i)).checked) {
                if(!listnames.equals(""))
                    listnames += ",";
                listnames += ((WordListItem) nonEditAdapter.getItem(i)).name;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(WordListOrderActivity.this);
        builder.setMessage(getString(R.string.text_export)+" \""+listnames+"\" "+msg);
        builder.setCancelable(true);
        builder.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With cloudTarget still -1 no case matches and the OK button does
                        // nothing.
                        switch(cloudTarget){
                            case 1:
                                // When not linked, authentication starts and the export waits in
                                // exportPending; onResume runs it after the user returns linked,
                                // or drops it otherwise.
                                if (!DropboxSessionManager.getInstance().isLinked()) {
                                    Auth.startOAuth2Authentication(WordListOrderActivity.this,DropboxSessionManager.getInstance().getAppKey());
                                    exportPending = true;
                                } else {
                                    ApiUtils.executeTask(new DropboxExportTask(), new Void[0]);
                                }
                                break;
                            case 2:
                                // The missing-network toast does not stop the flow; the Drive path
                                // still continues below.
                                if (!ApiUtils.isNetworkAvailable()) {
                                    showNoInternetMessage();
                                }
                                // Every branch sets exportPending; when the client is connected,
                                // startDriveExport runs at once, otherwise connectDrive is called
                                // and onConnected is expected to start the export.
                                if (driveClient == null) {
                                    exportPending = true;
                                    connectDrive();
                                } else if (driveClient.isConnected()) {
                                    exportPending = true;
                                     startDriveExport();
                                } else {
                                    exportPending = true;
                                    connectDrive();
                                }
                                break;
                        }
                    }
                });
        builder.setNegativeButton(
                getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

    /**
     * If the WORDLISTNOTIFICATION setting names the list being removed, it falls back to "History"
     * so it does not point at a list that no longer exists.
     */
    private void resetWordListNotification(String id){
        if(DictBoxApp.getSettings().has("WORDLISTNOTIFICATION")){
            if(DictBoxApp.getSettings().optString("WORDLISTNOTIFICATION").equals(id)){
                try {
                    DictBoxApp.getSettings().put("WORDLISTNOTIFICATION", "History");
                    DictBoxApp.saveSettings();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes every checked editable list. The index moves on only when nothing was removed,
     * because removal shifts later items down: for [A✓,B✓,C] A goes at index 0, B moves to 0 and
     * goes, then C stays and i becomes 1. Built-in lists are never removed here.
     */
    public void deleteSelected(){
        int i = 0;
        while (i < adapter.getCount()) {
            if (((WordListItem) adapter.getItem(i)).checked){
                resetWordListNotification(((WordListItem) adapter.getItem(i)).fileName);
                WordListManager.getInstance().removeWordList(((WordListItem) adapter.getItem(i)).fileName);
                adapter.remove(adapter.getItem(i));

            } else {
                i++;
            }
        }
        // One save after the loop writes the surviving order once, not once per removal.
        saveOrder();
        renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        exportButton.setVisibility(View.GONE);
    }


    /**
     * The parameter holds the new name typed by the user; it must pass ApiUtils.isValidName and
     * not match an existing list before RenameListTask runs with it.
     */
    @Override
    public void onRenameListName(final String id) {
        if (ApiUtils.isValidName(id)) {
            WordList list = WordListManager.getInstance().findWordList(id);
            if(list == null){
                renameTask = new RenameListTask();
                ApiUtils.executeTask(renameTask, new String[]{id});
            }
            else {
                Toast.makeText(this, "Can't create " + id+". Please try another name.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(WordListOrderActivity.this, "Invalid name", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * The typed name becomes both the display name and the id, so the duplicate check on it also
     * prevents duplicate ids.
     */
    @Override
    public void onNewListName(final String listId) {
        if (ApiUtils.isValidName(listId)) {
            WordList list = WordListManager.getInstance().findWordList(listId);
            if(list == null){
                addWordList(listId, listId);
            }
            else {
                Toast.makeText(this, "Can't create " + listId+". Please try another name.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(WordListOrderActivity.this, "Invalid name", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * A missing or non-array "wordlist-info" entry is printed and treated as an empty array, so
     * the screen starts with no editable lists.
     */
    public JSONArray getWordListInfo() {
        try {
            return DictBoxApp.getSettings().getJSONArray("wordlist-info");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Rebuilds items in stored order, one WordListItem per JSON object; saveOrder writes the same
     * array back.
     */
    public List loadWordLists() {
        List wordLists = new ArrayList();

        JSONArray listInfo = getWordListInfo();
        for (int i = 0; i < listInfo.length(); i++) {
            JSONObject json = (JSONObject) listInfo.opt(i);
            WordListItem wordList = new WordListItem(json);
            wordLists.add(wordList);
        }
        return wordLists;
    }

    /**
     * Clears the checked flags in both lists, redraws them and hides all action buttons; every
     * export task ends here.
     */
    public void clearSelection(){
        for(int i = 0; i< adapter.getCount(); i++){
            ((WordListItem) adapter.getItem(i)).checked= false;
        }
        adapter.notifyDataSetChanged();
        for(int i = 0; i< nonEditAdapter.getCount(); i++){
            ((WordListItem) nonEditAdapter.getItem(i)).checked= false;
        }
        nonEditAdapter.notifyDataSetChanged();
        renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        exportButton.setVisibility(View.GONE);

    }
    /**
     * Persists the editable list as the JSON of each item in current adapter order, then has
     * WordListManager save all lists. A settings failure is only printed and WordListManager still
     * saves.
     */
    public void saveOrder() {
        JSONArray listInfo = new JSONArray();
        for (int i = 0; i < adapter.getCount(); i++) {
            listInfo.put(((WordListItem) adapter.getItem(i)).json);
        }
        try {
            DictBoxApp.getSettings().put("wordlist-info", listInfo);

            DictBoxApp.saveSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
        WordListManager.getInstance().saveAll();
        DictBoxApp.getInstance().adsDisabled = true;
    }

    /**
     * Counts checked items in each list. One editable item shows all three buttons and several
     * hide rename. Any built-in selection alongside editable ones hides rename and delete: count 1
     * with countReadonly 1 leaves only export. Built-ins alone (count 0, countReadonly 2) also
     * show only export.
     */
    public void updateButtonVisibility(){
        int count=0;
        for(int i = 0; i< adapter.getCount(); i++){
            if(((WordListItem) adapter.getItem(i)).checked){
                count++;
            }
        }
        int countReadonly=0;
        for(int i = 0; i< nonEditAdapter.getCount(); i++){
            if(((WordListItem) nonEditAdapter.getItem(i)).checked){
                countReadonly++;
            }
        }

        if(count == 1){
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.VISIBLE);
        }
        else if (count>1){
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.VISIBLE);

        }
        else {
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
        }

        if(count>=1){
            if(countReadonly>0){
                renameButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }

        }
        else {
            if(countReadonly>0){
                exportButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Any dialog already showing is dismissed first so two never stack; nothing is shown while the
     * activity is finishing.
     */
    public void showProgress(String msg){
        if(progressDialog!=null)
            progressDialog.dismiss();

        if(isFinishing())
            return;
        progressDialog = ProgressDialog.show(this, msg, getString(R.string.text_please_wait));
        progressDialog.setCancelable(false);
    }
    /**
     * The field is always reset to null, even when the activity is finishing and the dialog is
     * left alone.
     */
    public void hideProgress(){
        if(progressDialog!=null && !isFinishing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Request code 1 shows the returned DriveId when the result is OK and then closes this screen
     * whatever the result was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    showToast("Selected folder's ID: " + (DriveId) data.getParcelableExtra(
                            "response_drive_id"));
                }
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * Rename starts from the first checked editable name; the dialog reports back through
     * onRenameListName.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_Rename:
                String  listName ="";
                for(int i = 0; i< adapter.getCount(); i++){
                    if(((WordListItem) adapter.getItem(i)).checked){
                        listName=((WordListItem) adapter.getItem(i)).name;
                        break;
                    }
                }

                final FragmentManager manager = getSupportFragmentManager();
                NameInputDialogFragment nameDialog = new NameInputDialogFragment();
                nameDialog.setType(1);
                nameDialog.setName(listName);
                nameDialog.setListener((NameInputDialogFragment.NameInputListener) this);

                nameDialog.show(manager, "AddNewBookMarkDialog");
                break;
            case R.id.tv_Delete:
                // The confirmation lists only editable names, matching deleteSelected, which
                // ignores built-in lists.
                listName ="";
                for(int i = 0; i< adapter.getCount(); i++){
                    if(((WordListItem) adapter.getItem(i)).checked){
                        if(!listName.equals(""))
                            listName +=",";
                        listName+=((WordListItem) adapter.getItem(i)).name;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(WordListOrderActivity.this);
                builder.setMessage(getString(R.string.msg_confirm_delete_items)+listName+"'?");
                builder.setCancelable(true);
                builder.setPositiveButton(
                        getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteSelected();

                            }
                        });
                builder.setNegativeButton(
                        getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
                break;
            case R.id.tv_Export:
                showCloudChooser(false);
                break;
        }
    }

    /**
     * Other failure codes are ignored, and exportPending stays set until a later connection or
     * export clears it.
     */
    @Override
    public void onConnectionFailed(ConnectionResult conn) {
        if(conn!=null && conn.getErrorCode() == ConnectionResult.NETWORK_ERROR){
            showNoInternetMessage();
        }
    }

    /**
     * Sets up both lists, the action buttons and the drag listeners; the lists themselves are
     * filled in onResume through reloadLists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorderlistview);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dragListView = (DragSortListView) findViewById(R.id.dragSortListView);
        nonEditListView = (DragSortListView) findViewById(R.id.nonEditListView);
        List nonEdits = new ArrayList();
        nonEditAdapter = new WordListAdapter(nonEdits, R.layout.listview_item_non_reoder);


        // The four built-in lists exist only in memory on this screen and are never written by
        // saveOrder.
        nonEdits.add(new WordListItem(getString(R.string.wordlist_history), "History", 1));
        nonEdits.add(new WordListItem(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
        nonEdits.add(new WordListItem(getString(R.string.wordlist_remember), "Remembered", 1));
        nonEdits.add(new WordListItem(getString(R.string.wordlist_notes), "Notes", 6));


         nonEditListView.setAdapter(nonEditAdapter);



        renameButton = (TextView) findViewById(R.id.tv_Rename);
        deleteButton = (TextView) findViewById(R.id.tv_Delete);
        exportButton = (TextView) findViewById(R.id.tv_Export);
        // All buttons start hidden until a row is checked and updateButtonVisibility runs.
        renameButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        exportButton.setVisibility(View.GONE);
        renameButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);

        // The float view manager is built on the drag list and set before the listeners, so the
        // list can draw dragged rows.
        SimpleFloatViewManager dragFloatView = new SimpleFloatViewManager(dragListView);
        dragFloatView.setBackgroundColor(Color.TRANSPARENT);

        dragListView.setFloatViewManager(dragFloatView);
        dragListView.setDropListener(dropListener);
        dragListView.setRemoveListener(removeListener);
        dragListView.setConfirmRemoveListener(confirmRemoveListener);

        resumed2 = false;
        exportPending = false;

        initialized = false;
    }



    /**
     * Caches the unlink item so later link changes can show or hide it without rebuilding the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.activity_manage_wordlist, menu);
        unlinkMenuItem = menu.findItem(R.id.action_unlink_dropbox);
        updateUnlinkVisibility();

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Dismisses the rename dialog and cancels a running rename before the activity goes away;
     * errors from disconnect() on the Drive client are ignored.
     */
    @Override
    protected void onDestroy() {
        hideProgress();

        if(renameTask != null)
            renameTask.cancel(true);
        try {
            if(driveClient != null)
                driveClient.disconnect();
        } catch (Exception ex){

        }
        super.onDestroy();
    }

    /**
     * action_add opens an editable name dialog that answers through onNewListName; action_backup
     * is consumed with no action; the restore entry opens the Dropbox list with RESTORE_WORDLIST
     * set to true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add:
                final FragmentManager manager = getSupportFragmentManager();
                final NameInputDialogFragment nameDialog = new NameInputDialogFragment();
                nameDialog.setType(0);
                nameDialog.setListener(this);
                nameDialog.setCallback(this);
                nameDialog.setEditable(true);
                nameDialog.show(manager, "AddNewBookMarkDialog");
                return true;
            case R.id.action_unlink_dropbox:
                unlinkDropbox();
                return true;
            case R.id.action_backup:
                return true;
            case R.id.action_import:
                Intent intent = new Intent(this, DropboxListActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_import_data:
                showCloudChooser(true);
                return true;
            case R.id.action_import_drive:
                Intent intentDrive = new Intent(this, DriveListActivity.class);
                startActivity(intentDrive);
                return true;
            case R.id.action_restore:
                Intent intent2 = new Intent(this, DropboxListActivity.class);
                intent2.putExtra("RESTORE_WORDLIST", true);

                startActivity(intent2);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Reloads lists, so selections made before leaving are cleared. Then it stores any Dropbox
     * token and finishes or drops a Dropbox export that was waiting for authentication.
     */
    @Override
    protected void onResume() {
        super.onResume();

        reloadLists();

        // Whenever Auth.getOAuth2Token returns a non-empty token on resume, it is saved under
        // DROPBOX_TOKEN_V2 and given to DropboxHelper, even if it was saved before.
        if (Auth.getOAuth2Token() != null && Auth.getOAuth2Token().length() > 0) {
            String token = Auth.getOAuth2Token();
            try {
                DictBoxApp.getSettings().put("DROPBOX_TOKEN_V2", token);
                    DictBoxApp.saveSettings();
            } catch (JSONException e) {
                e.printStackTrace();
            }


            DropboxHelper.setToken(token);
        }

        // Only the Dropbox target is handled here; a pending Drive export is instead started by
        // onConnected.
        if(cloudTarget == 1) {
            if(exportPending && DropboxSessionManager.getInstance().isLinked()) {
                ApiUtils.executeTask(new DropboxExportTask(), new Void[0]);
                exportPending = false;
            }
            else {
                exportPending = false;
                clearSelection();
            }

        }

        updateUnlinkVisibility();

    }

    /**
     * May return null before connectDrive runs; the export task only calls it after a Drive export
     * was set up.
     */
    private GoogleApiClient getDriveClient() {
        return driveClient;
    }


    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    private void unlinkDropbox() {
        new DropboxUnlinkTask().execute();
    }

    /**
     * Connection is the trigger for a Drive export that showExportDialog left pending.
     */
    @Override
    public void onConnected(Bundle arg0) {
         startDriveExport();
    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    /**
     * Exports each checked list of both adapters as one text file in the Drive export subfolder
     * and reports one of four outcomes to onPostExecute.
     */
    private class DriveExportTask extends
            AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;


        /**
         * Returns true only when a file was created. An empty list, a missing folder id, a failed
         * contents request or any exception gives false, and the caller counts that as a failure.
         */
        private boolean writeListToDriveFile(WordListItem listItem) {

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy:MM:dd-HHmmss");
                String dateTime = dateFormat.format(new Date());
                // The file name is the list name, " - ", a timestamp in the yyyy:MM:dd-HHmmss
                // pattern, then ".txt".
                String filename = listItem.name + " - " + dateTime + ".txt";

                WordList wordList = WordListManager.getInstance()
                        .getWordList(listItem.fileName);
                if (wordList.getWordCount() <= 0) {
                    return false;
                }
                // Sorting a clone keeps the stored order of the list's words unchanged.
                ArrayList wordsort = (ArrayList) ((ArrayList) wordList.words).clone();
                Collections.sort(wordsort, new NameComparator());
                String strWords = "";
                // Entries are joined with newlines and the last has none, so three words give
                // "w1n1\nw2n2\nw3n3", where each word is followed by its formatted notes.
                for (int i = 0; i < wordsort.size(); i++) {
                    if (i < (wordList.getWordCount() - 1)) {
                        strWords += ((WordEntry) wordsort.get(i)).word
                                + ((WordEntry) wordsort.get(i))
                                .getFormattedNotes() + "\n";
                    } else {
                        strWords += ((WordEntry) wordsort.get(i)).word
                                + ((WordEntry) wordsort.get(i))
                                .getFormattedNotes();
                    }
                }

                // Reads the folder id that findOrCreateDriveFolder stored just before, so that
                // method must succeed first.
                driveFolderId = DictBoxApp.getSettings().optString(PrefKeys.DRIVE_EXPORT_FOLDER_ID, "");
                DriveId driveId = DriveId.decodeFromString(driveFolderId);
                if (driveFolderId.length() == 0) {
                    return false;
                }

                if (driveId != null && driveId.asDriveFolder().getDriveId() != null) {
                    DriveApi.DriveContentsResult driveContentResult = (DriveApi.DriveContentsResult) Drive.DriveApi.newDriveContents(getDriveClient())
                            .await();
                    if (driveContentResult.getStatus().isSuccess()) {
                        DriveContents driveContents = null;
                            driveContents = driveContentResult.getDriveContents();
                        OutputStream outputStream = driveContents.getOutputStream();
                        Writer writer = new OutputStreamWriter(outputStream);
                        try {
                            writer.write(strWords);
                            // Closing the writer before creating the file makes sure the written
                            // text is in the contents passed to the create call.
                            writer.close();
                        } catch (IOException exd) {
                            Log.e(logTag, "write failed", exd);
                        }

                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(filename).setMimeType("text/plain")
                                .build();


                        // Create the file in the export folder
                        DriveFolder.DriveFileResult fileResult = (DriveFolder.DriveFileResult) driveId.asDriveFolder()
                                .createFile(getDriveClient(), changeSet, driveContents)
                                .await();
                        // The method only returns true after the create call's status passes isSuccess().
                        if (!fileResult.getStatus().isSuccess()) {
                            return false;
                        } else {
                            return true;
                        }
                    }

                }
            }catch (Exception ex){
                ex.printStackTrace();
                return false;
            }
            return false;

        }


        /**
         * The status call must pass isSuccess() before the folder lookup and writes run. Outcome: every
         * checked list written gives "SUCCESS", at least one gives "SOMEFAIL", none gives failRet,
         * which stays "FAIL" unless the rate-limit code switched it to "RATE_LIMIT". For example 3
         * checked with 2 written gives "SOMEFAIL".
         */
        @Override
        protected String doInBackground(Void... arg0) {
            String bRet = "FAIL";

            try {

                String failRet = "FAIL";
                int iSuccess = 0;
                int iTotal = 0;
                if (driveSyncAllowed ) {
                    com.google.android.gms.common.api.Status status = (com.google.android.gms.common.api.Status) Drive.DriveApi.requestSync(driveClient)
                            .await();
                    if (!status.isSuccess()) {
                        // 1507: Drive rate limit exceeded
                        if(status.getStatusCode() == 1507){
                            driveSyncAllowed = false;
                            failRet = "RATE_LIMIT";
                        }
                    } else if (findOrCreateDriveFolder("Dict Box","exports")) {
                        for (int k = 0; k < adapter.getCount(); k++) {
                            if (((WordListItem) adapter.getItem(k)).checked) {
                                iTotal++;
                                boolean success = writeListToDriveFile((WordListItem) adapter.getItem(k));
                                if (success)
                                    iSuccess++;
                            }
                        }
                        for (int k = 0; k < nonEditAdapter.getCount(); k++) {
                            if (((WordListItem) nonEditAdapter.getItem(k)).checked) {
                                iTotal++;
                                boolean success = writeListToDriveFile((WordListItem) nonEditAdapter.getItem(k));
                                if (success)
                                    iSuccess++;
                            }
                        }

                    }

                }

                // Buffers from both folder searches are released once all writes that relied on
                // them are done.
                if (folderSearchResult != null)
                    folderSearchResult.release();

                if (searchResult != null)
                    searchResult.release();

                // iTotal > 0 is required here, so with nothing checked the result falls through to
                // failRet.
                if (iTotal > 0 && iSuccess == iTotal)
                    bRet = "SUCCESS";
                else if (iSuccess > 0)
                    bRet = "SOMEFAIL";
                else
                    bRet = failRet;
            } catch (Exception ex){

            }
            return bRet;
        }

        @Override
        protected void onPostExecute(String bRet) {
            super.onPostExecute(bRet);
            // The dialog is always dismissed first, then the toast for the outcome is shown; the
            // selection is cleared for every outcome.
            progressDialog.dismiss();

            if (bRet.equals("SUCCESS")) {
                Toast.makeText(WordListOrderActivity.this,
                        getString(R.string.msg_export_drive_sucess),
                        Toast.LENGTH_LONG).show();
            } else if (bRet.equals("SOMEFAIL")) {
                Toast.makeText(WordListOrderActivity.this,
                        getString(R.string.msg_export_drive_some_fail),
                        Toast.LENGTH_LONG).show();
            } else if (bRet.equals("FAIL")) {
                Toast.makeText(WordListOrderActivity.this,
                        getString(R.string.msg_export_fail), Toast.LENGTH_LONG)
                        .show();
            } else if (bRet.equals("RATE_LIMIT")) {
                Toast.makeText(WordListOrderActivity.this,
                        "Sync requests are rate limited. Please try later!", Toast.LENGTH_LONG)
                        .show();
            }
            clearSelection();
        }

        /**
         * The dialog cannot be cancelled, so the user waits until the export ends.
         */
        @Override
        protected void onPreExecute() {

            progressDialog = ProgressDialog.show(WordListOrderActivity.this,
                    getString(R.string.text_exporting),
                    getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);

            super.onPreExecute();
        }
    }
    /**
     * Drops the Dropbox link: the token is revoked first, then the stored token is blanked, the
     * helper's token cleared and AuthActivity.result reset.
     */
    private class DropboxUnlinkTask extends
            AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;


        @Override
        protected String doInBackground(Void... arg0) {



            if(DropboxSessionManager.getInstance().isLinked()){
                try {
                    // If revocation throws DbxException, the stored setting, clearToken and the
                    // AuthActivity reset below are skipped, so the session stays linked.
                    DropboxHelper.getClient().auth().tokenRevoke();
                    DictBoxApp.getSettings().put("DROPBOX_TOKEN_V2", "");
                    DictBoxApp.saveSettings();
                    DropboxHelper.clearToken();
                   AuthActivity.result = null;
                } catch (DbxException e) {
                    e.printStackTrace();
                    return "FAIL";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

             // "FAIL" is returned above when revocation fails; onPostExecute then shows a toast
             // before refreshing the menu item.
             return "";
        }

        @Override
        protected void onPostExecute(String bRet) {
            super.onPostExecute(bRet);
            progressDialog.dismiss();

            if (bRet.equals("FAIL")) {
                Toast.makeText(WordListOrderActivity.this,
                        "Unlink failed. Please try later!", Toast.LENGTH_LONG).show();
            }
            updateUnlinkVisibility();
        }

        @Override
        protected void onPreExecute() {

            progressDialog = ProgressDialog.show(WordListOrderActivity.this,
                    "Unlink Dropbox",
                    getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);

            super.onPreExecute();
        }
    }
    /**
     * Uploads each checked list of both adapters to the Dropbox exports folder and reports
     * "SUCCESS", "SOMEFAIL" or "FAIL".
     */
    private class DropboxExportTask extends
            AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        /**
         * Builds the same sorted, newline-joined text as the Drive export and uploads it; an empty
         * list, a null client or an upload error gives false.
         */
        private boolean writeListToDropboxFile(WordListItem listItem) {

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy:MM:dd-HHmmss");
                String dateTime = dateFormat.format(new Date());
                String filename = listItem.name + " - " + dateTime + ".txt";

                WordList wordList = WordListManager.getInstance()
                        .getWordList(listItem.fileName);
                if (wordList.getWordCount() <= 0) {
                    return false;
                }
                ArrayList wordsort = (ArrayList) ((ArrayList) wordList.words).clone();
                Collections.sort(wordsort, new NameComparator());
                String strWords = "";
                for (int i = 0; i < wordsort.size(); i++) {
                    if (i < (wordList.getWordCount() - 1)) {
                        strWords += ((WordEntry) wordsort.get(i)).word
                                + ((WordEntry) wordsort.get(i))
                                .getFormattedNotes() + "\n";
                    } else {
                        strWords += ((WordEntry) wordsort.get(i)).word
                                + ((WordEntry) wordsort.get(i))
                                .getFormattedNotes();
                    }
                }
                // Text is sent as UTF-8 bytes to "/exports/" plus the timestamped name; overwrite
                // mode replaces a file with the same name, which only happens when the same list
                // is exported twice within one second.
                ByteArrayInputStream in = new ByteArrayInputStream(strWords.getBytes("UTF-8"));
                DbxClientV2Base client = DropboxHelper.getClient();
                if(client != null) {
                    client.files().uploadBuilder("/exports/" + filename)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(in);
                    return true;
                }
            }catch (IOException ex) {
                Log.d("text", "error" + ex.getMessage());
                return false;
            } catch (DbxException ex) {
                Log.d("text", "error" + ex.getMessage());
            }
            return false;

        }


        @Override
        protected String doInBackground(Void... arg0) {
            String bRet = "FAIL";
            int iSuccess = 0;
            int iTotal = 0;
            for (int k = 0; k < adapter.getCount(); k++) {
                if (((WordListItem) adapter.getItem(k)).checked) {
                    iTotal++;
                    boolean success = writeListToDropboxFile((WordListItem) adapter.getItem(k));
                    if (success)
                        iSuccess++;
                }
            }
            for (int k = 0; k < nonEditAdapter.getCount(); k++) {
                if (((WordListItem) nonEditAdapter.getItem(k)).checked) {
                    iTotal++;
                    boolean success = writeListToDropboxFile((WordListItem) nonEditAdapter.getItem(k));
                    if (success)
                        iSuccess++;
                }
            }
            // Unlike the Drive task there is no iTotal > 0 check, so with nothing checked 0 equals
            // 0 and the result is "SUCCESS".
            if (iSuccess == iTotal)
                bRet = "SUCCESS";
            else if (iSuccess > 0)
                bRet = "SOMEFAIL";
            return bRet;
        }

        @Override
        protected void onPostExecute(String bRet) {
            super.onPostExecute(bRet);
            progressDialog.dismiss();

            // Any result other than the two success values, including the default "FAIL", shows
            // the generic failure toast.
            if (bRet.equals("SUCCESS")) {
                Toast.makeText(WordListOrderActivity.this,
                        getString(R.string.msg_export_sucess),
                        Toast.LENGTH_LONG).show();
            } else if (bRet.equals("SOMEFAIL")) {
                Toast.makeText(WordListOrderActivity.this,
                        getString(R.string.msg_export_some_fail),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(WordListOrderActivity.this,
                        getString(R.string.msg_export_fail), Toast.LENGTH_LONG)
                        .show();
            }
            clearSelection();
        }

        @Override
        protected void onPreExecute() {

            progressDialog = ProgressDialog.show(WordListOrderActivity.this,
                    getString(R.string.text_exporting),
                    getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);

            super.onPreExecute();
        }
    }
    /**
     * Renames the first checked editable list to params[0] under the progress dialog from
     * showProgress.
     */
    class RenameListTask extends AsyncTask<String, Void, Void> {

        String newName;

        @Override
        protected Void doInBackground(String... params) {
            newName = params[0];
            return null;
        }

        /**
         * Renames on the main thread and refreshes the list, then hides the progress dialog that
         * onPreExecute opened through showProgress.
         */
        @Override
        protected void onPostExecute(Void result) {
            String listName = newName;
            WordList wordList=null;
            for(int i = 0; i< adapter.getCount(); i++){
                WordListItem item = (WordListItem) adapter.getItem(i);
                if(!item.checked)
                    continue;

                // Only the first checked item is renamed, because the loop breaks after it; the
                // list being renamed is looked up by the old id before the id changes.
                wordList= WordListManager.getInstance().getWordList(item.fileName);
                item.name=listName;
                // The id becomes the new name too, and refresh() runs before saveOrder, which
                // writes each item's json.
                item.fileName= listName;
                item.refresh();
                saveOrder();
                DictBoxApp.getInstance().adsDisabled = true;
                break;
            }
            // A copy of the list under the new name is added to WordListManager, which is then
            // told of the rename and marked dirty; this is skipped when no checked item was found.
            if(wordList != null){
                WordList newWordList = WordListManager.getInstance().cloneWithName(wordList, listName);
                WordListManager.getInstance().wordLists.add(newWordList);
                WordListManager.getInstance().onListRenamed(listName);
                WordListManager.getInstance().setDirty(true);
            }
            adapter.notifyDataSetChanged();

            super.onPostExecute(result);
            hideProgress();

        }

        @Override
        protected void onPreExecute() {

            showProgress(getString(R.string.text_renaming));
            super.onPreExecute();
        }
    }
}
