/*
 * Shows a list of related apps and opens the one the user taps. The list comes from the JSON
 * string in the "MOREAPP" intent extra, parsed directly in onCreate. When that extra is null or
 * empty, MoreAppsTask fetches the list from the server instead. Both paths copy each object's
 * title, bundleid, icon-url and targeturl into a MoreAppInfo and pass the list to AppListAdapter.
 * A tap sends a VIEW intent to the item's target URL, or to a market link built from its bundle
 * id.
 */
package com.dalvifen.dictbox.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.AppListAdapter;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.MoreAppInfo;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelatedAppActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    ListView listView;
    String moreAppsJson;

    /**
     * An AsyncTask whose parameters are the language code, package name and version name, in
     * that order. The result is the response body, or null on failure. onPostExecute uses it to
     * show either the list or an error dialog.
     */
    private class MoreAppsTask extends AsyncTask<String, Void, String> {
        /**
         * Filled on the background thread and read only in onPostExecute, after doInBackground has
         * returned.
         */
        List apps = new ArrayList();
        String bundleId;
        String languageCode;
        ProgressDialog progressDialog;
        String versionName;

        MoreAppsTask() {
        }

        /**
         * Only the language code goes into the request URL. The bundle id and version are stored
         * but not sent.
         */
        @Override
        protected String doInBackground(String... strArr) {
            this.languageCode = strArr[0];
            this.bundleId = strArr[1];
            this.versionName = strArr[2];
            String url = ApiUtils.buildUrl(String.format("/dictboxapp/more_apps.json?&lang=%s", new Object[]{this.languageCode}));
            try {
                String body = ApiUtils.fetchBodySafe(url);
                // A null or empty body leaves apps empty. An empty body is still returned as a
                // success and shows an empty list, while null leads to the error dialog.
                if (body != null && !body.equals("")) {
                    JSONArray jSONArray = new JSONArray(body);
                    for (int i = 0; i < jSONArray.length(); i++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i);
                        MoreAppInfo moreAppInfo = new MoreAppInfo();
                        moreAppInfo.title = jSONObject.optString("title", "");
                        moreAppInfo.bundleId = jSONObject.optString("bundleid", "");
                        moreAppInfo.iconUrl = jSONObject.optString("icon-url", "");
                        moreAppInfo.targetUrl = jSONObject.optString("targeturl", "");
                        this.apps.add(moreAppInfo);
                    }
                }
                return body;
            } catch (Exception unused) {
                // Any network or parse exception returns null, so the error dialog appears even if
                // some apps were already added.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String str) {
            Dialog dialog = this.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            // Results are applied only while the activity is not finishing, so a task that ends
            // after the user leaves does not touch the closing screen.
            if (str != null) {
                if (!RelatedAppActivity.this.isFinishing()) {
                    RelatedAppActivity.this.listView.setAdapter(new AppListAdapter(this.apps));
                }
            } else if (!RelatedAppActivity.this.isFinishing()) {
                ApiUtils.showMessageDialog(RelatedAppActivity.this, null, "Can't connect to server. Please check your network connection");
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog can be dismissed with back, but nothing here ties that to cancelling the
            // task.
            this.progressDialog = ProgressDialog.show(RelatedAppActivity.this, "Loading..", "Please wait...");
            this.progressDialog.setCancelable(true);
            super.onPreExecute();
        }
    }

    MoreAppsTask loadTask;

    private void loadMoreApps() {
        String languageCode = DictBoxApp.getInstance().getLanguageCode();
        String packageName = getApplicationContext().getPackageName();
        String versionName;
        try {
            // Falls back to "1.0" if the package lookup fails.
            versionName = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0";
        }
        this.loadTask = new MoreAppsTask();
        this.loadTask.execute(new String[]{languageCode, packageName, versionName});
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_preference);
        this.moreAppsJson = getIntent().getStringExtra("MOREAPP");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.listView = (ListView) findViewById(R.id.listWords);
        this.listView.setOnItemClickListener(this);
        String str = this.moreAppsJson;
        // A missing or empty extra starts the network load. Otherwise the list is parsed here with
        // no progress dialog, and a parse failure leaves the list without an adapter and shows no
        // message.
        if (str == null || str.equals("")) {
            loadMoreApps();
            return;
        }
        try {
            JSONArray jSONArray = new JSONArray(this.moreAppsJson);
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                MoreAppInfo moreAppInfo = new MoreAppInfo();
                moreAppInfo.title = jSONObject.optString("title", "");
                moreAppInfo.bundleId = jSONObject.optString("bundleid", "");
                moreAppInfo.iconUrl = jSONObject.optString("icon-url", "");
                moreAppInfo.targetUrl = jSONObject.optString("targeturl", "");
                arrayList.add(moreAppInfo);
            }
            this.listView.setAdapter(new AppListAdapter(arrayList));
        } catch (Exception unused) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MoreAppsTask moreAppsTask = this.loadTask;
        if (moreAppsTask != null) {
            // Cancelling the task on destroy means AsyncTask will not run onPostExecute for it, so
            // its result is not shown on a destroyed activity.
            moreAppsTask.cancel(true);
            Dialog dialog = moreAppsTask.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        MoreAppInfo moreAppInfo = (MoreAppInfo) adapterView.getItemAtPosition(i);
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            if (moreAppInfo.targetUrl == null || moreAppInfo.targetUrl.length() <= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("market://details?id=");
                sb.append(moreAppInfo.bundleId);
                intent.setData(Uri.parse(sb.toString()));
            } else {
                intent.setData(Uri.parse(moreAppInfo.targetUrl));
            }
            startActivity(intent);
        } catch (Exception unused) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }
}
