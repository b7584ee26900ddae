/*
 * Shows, for one language code, a list of downloadable dictionaries fetched as JSON on a
 * background task, and lets the user start a download or uninstall installed ones from each row.
 * onCreateView reads the language from the hosting DictsManagerActivity, sets the title, and
 * either starts DictListLoader or, when the code is empty, hands off to the empty-list listener or
 * leaves the screen. The loader parses the JSON into DictRecord objects and passes them to
 * showDicts, which builds the adapter and registers the fragment for download callbacks with the
 * application object. Progress and finish callbacks redraw rows, and DOWNLOAD_DICT events from the
 * event bus start downloads. onDestroy removes the download listener, cancels the loader and
 * closes its dialog.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import rjsv.circularview.CircleView;

public class DictsOfLangFragment extends Fragment implements DownloadTask.DownloadListener {
    /**
     * Set in onCreateView; showDicts attaches the adapter to it and onDownloadProgress refreshes
     * single rows in it.
     */
    ListView listView;
    DictDownloadAdapter adapter;
    /**
     * An empty code means there is nothing to load; onCreateView then takes the empty-list path
     * instead of starting the loader.
     */
    String langCode="";
    DictListLoader loadTask;
    /**
     * Records last passed to showDicts; the fragment registers for download callbacks only after
     * this is set, so onDownloadProgress always has an array to scan.
     */
    DictRecord[] dicts;
    /**
     * Passed into the offline list URL and saved with the instance state; in this class it is
     * assigned only when that state is restored.
     */
    boolean hdOnly;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, or in onDestroy if the fragment goes
     * away first.
     */
    ProgressDialog progressDialog;
    /**
     * Makes the empty-list listener fire at most once per fragment instance; a later empty view
     * creation goes back or finishes the activity instead.
     */
    boolean emptyHandled = false;
    /**
     * Callback for the case where no language code is available to list.
     */
    public interface EmptyListListener {
        void onEmptyList();
    }

    public EmptyListListener listener;

    public DictsOfLangFragment() {

    }
    /**
     * Temporarily makes the language code the default locale, reads its display name in English
     * (for example "de" gives "German") as the title, then restores the previous default. Any
     * exception, such as no attached activity, is swallowed and leaves the title unchanged.
     */
    private void applyLocaleTitle() {
        try {
            Locale prevLocale = Locale.getDefault();
            Locale.setDefault(new Locale(langCode));
            String locLangCode = Locale.getDefault().getDisplayName(Locale.US);
            getActivity().setTitle(locLangCode);
            Locale.setDefault(prevLocale);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs in three steps: onPreExecute shows a progress dialog, doInBackground fetches the list
     * body, and onPostExecute on the main thread parses it and fills the list.
     */
    public class DictListLoader extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... langs) {
            // The URL depends on both the language and the hdOnly flag; any fetch error yields
            // null instead of propagating.
            String url = DictBoxApp.getOfflineDictsUrl(langs[0], hdOnly);
            Log.d("text", "offline dicts: " + url);
            try {
                return ApiUtils.fetchBodySafe(url);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            // Dismissed before parsing so the dialog closes on both the success and failure paths.
            progressDialog.dismiss();

            try {
                // Expects an array of objects with "id", "title", "download-url" and an optional
                // "dict-ids" array; a missing required key throws, and the whole list falls to the
                // failure branch. For {"id":"a","title":"T","download-url":"u"}, the record gets
                // items ["a"], description "T" and name "u".
                JSONArray result = new JSONArray(json);
                DictRecord[] datas = new DictRecord[result.length()];
                for (int i = 0; i < result.length(); i++) {
                    DictRecord di = new DictRecord();
                    JSONObject js = result.getJSONObject(i);

                    di.items = new ArrayList<String>();
                    di.items.add(js.getString("id"));

                    di.description = js.getString("title");
                    di.name = js.getString("download-url");
                    // When present, "dict-ids" replaces the list rather than extending it, so the
                    // single "id" entry is dropped.
                    if (js.has("dict-ids"))
                        di.items = ApiUtils.jsonArrayToList(js.getJSONArray("dict-ids"));
                    datas[i] = di;
                }
                showDicts(datas, true);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure an empty list is still installed through showDicts, which also
                // registers the download listener, and a connection-failure message is shown if
                // the activity is still attached.
                showDicts(new DictRecord[]{}, false);
                if (getActivity() != null) {
                    ApiUtils.showMessageDialog(getActivity(), null, getString(R.string.msg_connect_fail));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Cancelling only closes the dialog; the task keeps running and onPostExecute still
            // fills the list.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.text_loading), getString(R.string.text_please_wait));
            progressDialog.setCancelable(true);
            super.onPreExecute();
        }

    }

    /**
     * The download URL is the key: only the first record whose name equals the task's URL has its
     * row refreshed, and a task for a URL not in this list changes nothing.
     */
    @Override
    public void onDownloadProgress(DownloadTask task, int progress) {
        Log.v("", "url: " + task.url);
        Log.v("", "progress: " + progress);
        for (DictRecord di : dicts) {
            if (di.name.equals(task.url)) {
                ApiUtils.refreshListItem(listView, di);
                break;
            }
        }
    }
    /**
     * Does nothing once the activity is gone or finishing, or before the list has loaded. The
     * logged item id is the first entry of the record's items, or "unknown" when the list is
     * empty.
     */
    public void startDownload(DictRecord dictRecord) {
        if (getActivity() != null && !getActivity().isFinishing() && adapter != null) {
            List itemIds = dictRecord.items;
            String itemId = "unknown";
            if (itemIds.size() > 0) {
                itemId = (String) itemIds.get(0);
            }
            DictBoxApp.logSelectContent("downloaddict", itemId, "");
            requestDownload(dictRecord);
            DictBoxApp.getInstance().fullAdCounter++;
            // Redraws the rows so getView finds the new task and shows its progress.
            adapter.notifyDataSetChanged();
            DictBoxApp.logEvent("download_dict", 1.0);
        }
    }

    /**
     * Ignored while detached. The fragment is added as a download listener each time this runs,
     * after dicts and adapter are set, so the callbacks can rely on both.
     */
    public void showDicts(DictRecord[] datas, boolean success) {
        if (getActivity() != null) {
            dicts = datas;
            adapter = new DictDownloadAdapter(getActivity(), R.layout.listview_item_dict_download, datas);
            listView.setAdapter(adapter);
            DictBoxApp.getInstance().addDownloadListener(this);
        }
    }

    /**
     * Draws one row per record and derives each row's state from the running download task and the
     * installed dictionaries.
     */
    public class DictDownloadAdapter extends ArrayAdapter {
        int layoutRes;
        DictRecord[] dicts;
        Context context;

        public DictDownloadAdapter(Context context, int resource, DictRecord[] items) {
            super(context, resource, items);
            this.dicts = items;
            this.layoutRes = resource;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views keep the previous row's widgets, so everything is reset below to the
            // plain download state before the current record's state is applied.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutRes, parent, false);

            }

            final DictRecord dict = dicts[position];
            String text = dict.description;
            TextView textView = view.findViewById(R.id.textView);

            textView.setText(text);
            textView.setTag(dict);
            // Looked up by download URL; a non-null task means the download is running or
            // finishing.
            DownloadTask task = DictBoxApp.getInstance().findDownloadTask(dict.name);
            final CircleView circleView = (CircleView) view.findViewById(R.id.circle_view);
            final ImageView iconView = (ImageView) view.findViewById(R.id.imgDownload);
            final Button button = (Button) view
                    .findViewById(R.id.buttonDownload);
            button.setText(getString(R.string.text_download));
            iconView.setImageResource(R.drawable.ic_action_download_dict);
            circleView.setProgressValue(0);
            circleView.setVisibility(View.GONE);
            button.setEnabled(true);
            iconView.setEnabled(true);

            // With no task, the row counts as installed if any one of the record's dictionary ids
            // is present.
            if (task == null) {
                boolean isInstalled = false;
                for (Object diName : dict.items) {
                    if (DictionaryManager.getInstance().hasDict((String) diName)) {
                        isInstalled = true;
                        break;
                    }
                }
                if (isInstalled) {
                    button.setText(getString(R.string.text_instaled));
                    iconView.setImageResource(R.drawable.ic_action_download_done);
                }
            } else {
                // Below 1 the percent is shown on the button and the circle; otherwise the row
                // shows installing with a full circle.
                if (task.progress < 1) {
                    button.setText(task.percent + "%");
                    circleView.setProgressValue(task.percent);
                    circleView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.ic_action_download_stop);
                } else {
                    button.setText(getString(R.string.text_installing));
                    circleView.setProgressValue(100);
                    circleView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.ic_action_download_stop);

                }
                // Both controls stay disabled for as long as a task exists, so a second download
                // of the same record cannot be started from this row.
                button.setEnabled(false);
                iconView.setEnabled(false);
            }
            // The position is stored so the click handler can find its record in dicts.
            button.setTag(position);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The button works as a small state machine keyed on its current text: the
                    // installed label switches it to uninstall with a trash icon, the uninstall
                    // label opens a confirmation dialog, and any other text starts a download.
                    if (button.getText()
                            .equals(getString(R.string.text_instaled))) {
                        button.setText(getString(R.string.text_uninstall));
                        iconView.setImageResource(R.drawable.ic_action_trash);
                    } else if (button.getText().equals(
                            getString(R.string.text_uninstall))) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Yes deletes the installed ids, No restores the installed label;
                                // either way the adapter refresh redraws the row from the real
                                // installed state.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Every installed dictionary id of the record is deleted.
                                        for (Object diName : dict.items) {
                                            if (DictionaryManager.getInstance().hasDict((String) diName)) {
                                                DictionaryManager.getInstance().deleteDict((String) diName);
                                            }
                                        }
                                        button.setText(getString(R.string.text_download));
                                        adapter.notifyDataSetChanged();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        button.setText(getString(R.string.text_instaled));
                                        adapter.notifyDataSetChanged();

                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getActivity());
                        // The message is the localized prefix followed by the description and a
                        // closing quote and question mark.
                        builder.setMessage(
                                getString(R.string.msg_confirm_delete_items)
                                        + dict.description
                                        + "'?")
                                .setPositiveButton(getString(R.string.yes), listener)
                                .setNegativeButton(getString(R.string.no), listener)
                                .setCancelable(false).show();
                    } else {
                        // Download path: it logs the first item id (or "unknown"), disables the
                        // button against repeated taps and reads the record through the stored
                        // position.
                        List itemIds = dict.items;
                        String itemId = "unknown";
                        if (itemIds.size() > 0) {
                            itemId = (String) itemIds.get(0);
                        }
                        DictBoxApp.logSelectContent("downloaddict", itemId, "");
                        view.setEnabled(false);
                        int pos = (Integer) view.getTag();
                        DictRecord di = dicts[pos];
                        Log.v("", "di: " + di.name);

                        requestDownload(di);
                        button.setText(getString(R.string.text_starting));
                        // This path shows the full-screen ad immediately, while the icon path
                        // increments the ad counter and requests an ad instead.
                        DictBoxApp.getInstance().showFullAd(true);
                    }
                }

            });
            iconView.setTag(position);
            // The icon follows the same three states as the button but uses a fixed English
            // confirmation message, and on download it also switches the icon and shows the
            // progress circle at once.
            iconView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ImageView imgDownload = (ImageView) view;
                    if (button.getText()
                            .equals(getString(R.string.text_instaled))) {
                        button.setText(getString(R.string.text_uninstall));
                        imgDownload.setImageResource(R.drawable.ic_action_trash);
                    } else if (button.getText().equals(getString(R.string.text_uninstall))) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        for (Object diName : dict.items) {
                                            if (DictionaryManager.getInstance().hasDict((String) diName)) {
                                                DictionaryManager.getInstance().deleteDict((String) diName);
                                            }
                                        }
                                        button.setText(getString(R.string.text_download));
                                        adapter.notifyDataSetChanged();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        button.setText(getString(R.string.text_instaled));
                                        adapter.notifyDataSetChanged();

                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getActivity());
                        builder.setMessage(
                                "Are you sure to uninstall '"
                                        + dict.description
                                        + "'?")
                                .setPositiveButton(getString(R.string.yes), listener)
                                .setNegativeButton(getString(R.string.no), listener)
                                .setCancelable(false).show();
                    } else {
                        // Returns early when detached, because the cast and the string lookups
                        // below need an attached activity.
                        if (getActivity() == null) {
                            return;
                        }
                        // The host must be a DictsManagerActivity, or this cast throws.
                        DictsManagerActivity activity = (DictsManagerActivity) getActivity();

                        List itemIds = dict.items;
                        String itemId = "unknown";
                        if (itemIds.size() > 0) {
                            itemId = (String) itemIds.get(0);
                        }

                        view.setEnabled(false);
                        int pos = (Integer) view.getTag();
                        DictRecord di = dicts[pos];
                        Log.v("", "di: " + di.name);

                        requestDownload(di);
                        DictBoxApp.getInstance().fullAdCounter++;

                        button.setText(getString(R.string.text_starting));
                        imgDownload.setImageResource(R.drawable.ic_action_download_stop);
                        circleView.setVisibility(View.VISIBLE);
                        DictBoxApp.logEvent("download_dict", 1.0);

                        DictBoxApp.getInstance().requestFullAd(true, true, null, null);
                    }
                }

            });

            return view;
        }
    }

    /**
     * The download URL is passed as the key; findDownloadTask and onDownloadProgress later match
     * tasks against this same value.
     */
    public void requestDownload(final DictRecord di) {
        DictBoxApp.getInstance().startDownload(di.name, true);

    }
    /**
     * Runs after onCreateView, so a restored language code replaces the one read from the activity
     * only after the list request has already started.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v("", "DictsOfLangs" + langCode);
        if (savedInstanceState != null) {
            langCode = savedInstanceState.getString("mLangCode");
            hdOnly = savedInstanceState.getBoolean("hdonly");
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be a DictsManagerActivity; its options menu is switched to this screen's
        // menu and rebuilt.
        DictBoxApp.logEvent("dicts_of_lang_fragment_create", 1.0);

        DictsManagerActivity activity = (DictsManagerActivity) getActivity();
        activity.menuResId = R.menu.dicts_of_lang_menu;
        activity.supportInvalidateOptionsMenu();

        // A null code from the activity is turned into an empty string, so the equals check below
        // never meets null.
        langCode = activity.getLangCode();
        if (langCode == null) {
            langCode = "";
        }
        applyLocaleTitle();

        View rootView = inflater.inflate(R.layout.fragment_dicts_of_lang,
                container, false);
        listView = (ListView) rootView.findViewById(R.id.listViewDicts);
        // Empty code: the listener gets the first chance; later, or when there is no listener, the
        // fragment pops the back stack or finishes the activity if the stack is empty.
        if (langCode.equals("")) {
            if (listener != null && !emptyHandled) {
                listener.onEmptyList();
                emptyHandled = true;
            } else {
                FragmentManager fm = getFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    activity.finish();
                }
            }
        } else {
            // A new loader is started on every view creation, and only the latest one is kept for
            // cancellation.
            loadTask = new DictListLoader();
            loadTask.execute(new String[]{langCode});
        }

        return rootView;
    }

    public void setEmptyListener(EmptyListListener listener) {
        this.listener = listener;
    }

    /**
     * Unregistering first stops repeated onStart calls from registering twice, which EventBus
     * rejects with an exception.
     */
    public void onStart() {
        super.onStart();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Registration is kept here and removed only in onDetach, so events are still handled while
     * the fragment is stopped.
     */
    public void onStop() {
        super.onStop();
    }

    /**
     * Cancels the loader with interruption and closes its dialog if it is still showing, so a
     * result arriving later does not update a destroyed view.
     */
    public void onDestroy() {
        super.onDestroy();
        DictBoxApp.getInstance().removeDownloadListener(this);
        Log.d("text", "fragment destroy");

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The fragment is only registered after showDicts has created the adapter, so it is set
     * whenever this callback can arrive.
     */
    @Override
    public void onDownloadFinished(DownloadTask task, boolean success) {
        adapter.notifyDataSetChanged();
    }

    /**
     * The keys must match those read in onActivityCreated.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mLangCode", langCode);
        outState.putBoolean("hdonly", hdOnly);
        Log.v("", "onSaveInstanceState" + langCode);
    }

    /**
     * Delivered on the main thread; only events whose word is "DOWNLOAD_DICT" and that carry a
     * record start a download.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DictEntry event) {
        if (event.word.equals("DOWNLOAD_DICT")) {
            DictRecord dictRecord = event.tag;
            if (dictRecord != null) {
                startDownload(dictRecord);
            }
        }
    }
}
