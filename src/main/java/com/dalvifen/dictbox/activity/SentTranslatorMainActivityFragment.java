/*
 * Looks up the typed text in the dictionaries and shows the first matching entry in a WebView that
 * loads a local translator page. Creating the view starts the app's data load, attaches a progress
 * listener to it, and sets up the WebView after a short delay. Each text change schedules a lookup
 * one second later, which runs only if the text has not changed since. The first section's body is
 * Base64-encoded and passed to the page's setDictionaryMeaning function. Links from the page can
 * fill the input with a tapped word or call a method by name through reflection; web addresses are
 * blocked.
 */
package com.dalvifen.dictbox.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.ProgressListener;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictboxxth.R;

import java.lang.reflect.Method;
import java.util.List;

import app.util.Base64Encoder;

public class SentTranslatorMainActivityFragment extends Fragment implements TextWatcher {
    EditText inputField;
    WebView webView;
    ProgressDialog progressDialog;
    boolean pageLoaded = false;
    /**
     * The most recent text reported by onTextChanged. Each delayed lookup compares against it to
     * drop runs for text that has since changed.
     */
    String lastText;

    void setupDictionaryCallback() {
        DictBoxApp.getInstance().startDataLoad();
        // startDataLoad runs first. If it leaves no dataLoadTask, there is nothing to listen to
        // and the method returns.
        if (DictBoxApp.getInstance().dataLoadTask == null)
        {
            return;
        }

        DictBoxApp.getInstance().dataLoadTask.listener = new ProgressListener() {
            @Override
            public void onProgress(int percent)  {
                if (getView() == null) return;

                // Progress may arrive before onStarted or after the dialog was dismissed, so a
                // dialog is created whenever none is showing. The title then gets the percentage
                // appended, for example " 42%".
                if ((progressDialog == null) || (!progressDialog.isShowing())) {
                    progressDialog = ProgressDialog.show(getContext(), getString(R.string.text_extracting), getString(R.string.text_extract_first_time));
                }

                progressDialog.setTitle(getString(R.string.text_extracting) + " " + percent + "%");
                progressDialog.setMessage(getString(R.string.text_extract_first_time));
            }

            @Override
            public void onFinished() {
                // On finish, dictionary states are cleared and reloaded, preferences are saved,
                // and the task reference is set to null.
                DictionaryManager.getInstance().clearDictStates();

                DictionaryManager.getInstance().reloadDicts();
                DictBoxApp.savePreferences();

                if (progressDialog != null) progressDialog.dismiss();
                DictBoxApp.getInstance().dataLoadTask = null;
            }

            @Override
            public void onStarted() {
                if (getView() == null) return;
                progressDialog = ProgressDialog.show(getContext(), getString(R.string.text_extracting), getString(R.string.text_extract_first_time));
            }
        };
    }

    public String getTranslatorUrl() {
        String filePath = "file:///android_asset/js/translator.html";
        return filePath;
    }
    void setupWebView() {
        // The WebView setup is posted to run 100 ms later on a Handler for the current thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setJavaScriptEnabled(true);

                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Set only for this WebView and only for the exact translator URL.
                        if ((view == webView) && (url.equals(getTranslatorUrl()))) {

                            pageLoaded = true;
                        }
                    }

                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        if (url.indexOf("bword://") >= 0) {
                            String word = Uri.decode(url.replace("bword://", ""));

                            String[] escapeStrings = new String[] {".", ",",  "?",  "'", "\"", ";",":", "!", "|", "/"};
                            for (String str : escapeStrings) {
                                word = word.replace(str, "");
                            }
                            inputField.setText(word);
                            return true;


                        }

                        if (url.contains("dbevent://")) {
                            String eventName = url.replace("dbevent://", "");
                            String[] parts = eventName.split("&");

                            String methodName = parts[0];
                            String param = null;
                            try {
                                if (parts.length > 1) {
                                    param = parts[1];
                                }
                                Method method = SentTranslatorMainActivityFragment.class.getMethod(methodName, WebView.class, String.class);
                                method.invoke(SentTranslatorMainActivityFragment.this,view,param);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return true;
                        }

                        if (url.contains("http://") || url.contains("https://") ) {
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });

                webView.loadUrl(getTranslatorUrl());

            }
        }, 100);
    }

    void showMeaning(Section sec) {

        // The body is Base64-encoded, so quotes or newlines in it cannot break the single-quoted
        // JavaScript string.
        String jscript = String.format("setDictionaryMeaning('%s');", Base64Encoder.encode(sec.body));

        // The script's return value is logged at error level under the tag DBX.
        webView.evaluateJavascript(jscript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.e("DBX", value);
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setupDictionaryCallback();
        View view = (ViewGroup) inflater.inflate(
                R.layout.fragment_sent_translator_main, container, false);

        inputField = (EditText) view.findViewById(R.id.editTextInput_sentTrans);
        // The text is cleared before the watcher is added, so it does not trigger a lookup.
        inputField.setText("");
        inputField.addTextChangedListener(this);

        webView = (WebView) view.findViewById(R.id.webviewContent_sentTrans);
        setupWebView();

        return view;
    }

    @Override
    public void onDestroyView() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Debounces lookups. Each change records the text and schedules a check 1000 ms later, and
        // only a run whose recorded text still matches the field searches. If "ca" then "cat" are
        // typed within a second, the run for "ca" sees "cat" and skips, and the run for "cat"
        // searches. No results leave the previous meaning shown.
        lastText = s.toString();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (lastText.equals(inputField.getText().toString())) {
                    List<Section> sections = DictionaryManager.getInstance().searchDetailedAll(inputField.getText().toString());
                    if (sections.size() > 0) {
                        Section sec = sections.get(0);
                        showMeaning(sec);
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
