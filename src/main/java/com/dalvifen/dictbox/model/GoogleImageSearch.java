package com.dalvifen.dictbox.model;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvifen.dictbox.AbstractDictionary;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleImageSearch  {

    Context context;
    WebView webView;
    /**
     * The part of format before its first '?'. Pages must start with it before the script is
     * injected; for the default format it is the server address plus /imgsearch/search.html.
     */
    String url;
    /** The search page's address with %s for the query: the app settings' "image-search-url", else the app server's. */
    String format;
    String assetPath = "js/gimages.js";
    String query = "";
    /**
     * Null until the first loadScript call, then kept even when reading failed, in which case it
     * stays the empty string.
     */
    String scriptCache;
    AbstractDictionary.DictionaryListener session;

    /**
     * Non-empty once the script has run for the current load, which stops a second injection;
     * loadSearch clears it before each new page.
     */
    HashMap processed = new HashMap();

    public GoogleImageSearch (Context context) {
        this.context = context;
        format = DictBoxApp.getAppSettingsJson().optString("image-search-url",
                ApiUtils.buildUrl("/imgsearch/search.html?q=%s&tbm=isch"));
        // Splitting on the escaped '?' drops the query string, so only the page address is used
        // for matching.
        url = format.split("\\?")[0];
        assetPath = "js/gimages.js";
    }

    private void loadSearch(final String query) {


        try {
            // The WebView and its clients are created once and reused by every later search.
            if (webView == null) {
                webView = new WebView(context);
                WebSettings settings;
                settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setUserAgentString("Mozilla/5.0 (Linux; Android 14) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/120.0.6099.144 Mobile Safari/537.36");
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // A later finish of a matching page, such as a reload, does nothing while
                        // processed still holds its entry.
                        if (url.startsWith(GoogleImageSearch.this.url) && processed.isEmpty()) {
                            processed.put("processed", 1);
                            // The script text is wrapped as "(...)()" and run at once. loadScript
                            // joins lines with no separator, so the asset must still parse as one
                            // line.
                            String jsScriptString = "(" + loadScript().replace("MAX_COUNT", "" + GoogleImageSearch.this.maxCount) + ")()";
                            webView.loadUrl("javascript:" + jsScriptString);
                        }

                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // Failures of subresources such as images go to the default handling; only
                        // a main-frame failure reports a null result.
                        if (!request.isForMainFrame()) {
                            super.onReceivedError(view, request, error);
                        } else if (listener != null) {
                            listener.onResult(GoogleImageSearch.this.query, null, session);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        boolean overridden = false;
                        if (url.contains("dbevent://onLoaded")) {
                            overridden = true;
                            String param = url.replace("dbevent://onLoaded&", "");
                            parseResults(param, true);
                        } else if (url.contains("dbevent://onDivContentChange")) {
                            overridden = true;
                            String param = url.replace("dbevent://onDivContentChange&", "");
                            parseResults(param, false);
                        }

                        // Other URLs get the default WebViewClient decision; event URLs return
                        // true so the WebView does not navigate to them.
                        if (!overridden) {
                            return super.shouldOverrideUrlLoading(view, url);
                        }

                        return true;
                    }

                    // This older callback reports a null result for any error, without the
                    // main-frame check.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if (listener != null) {
                            listener.onResult(GoogleImageSearch.this.query, null, session);
                        }
                    }
                });
            }

            // An encoding failure here throws and falls into the catch below, so neither onLoading
            // nor any result is reported.
            String sUrl = buildUrl(query);
            if (listener != null) {
                listener.onLoading();
            }

            // The old load is stopped and replaced by a blank page before processed is cleared, so
            // a late finish of the previous page cannot use the cleared flag.
            webView.stopLoading();
            webView.loadUrl("about:blank");
            processed.clear();
            webView.loadUrl(sUrl);

        } catch (Exception exception) {

        }
    }

    /**
     * Aborts the current page by loading a blank one; no listener call is made.
     */
    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }

    public void search(final String query) {

        this.query = query;
        loadSearch(query);
    }

    /**
     * Reads the asset once, joining its lines without newlines, and returns the cached text on
     * every later call.
     */
    String loadScript() {
        if (scriptCache == null) {
            scriptCache = "";
            try {
                InputStream is = context
                        .getAssets().open(assetPath);

                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                String line;
                for (; (line = reader.readLine()) != null; ) {
                    scriptCache += line;
                }
                is.close();
            } catch (Exception ex) {

            }
        }

        return scriptCache;
    }

    /**
     * Puts the UTF-8 form-encoded query into format's %s. For example, "red fox" becomes
     * "red+fox".
     */
    public String buildUrl(String query) throws UnsupportedEncodingException {


        String url = String.format(format,

                URLEncoder.encode(query, "UTF-8"));
        return url;

    }

    /**
     * Expects JSON of the form {"items":[...]} with image URL strings. With no items array,
     * jsonArray is null and the loop throws into the catch, which reports a null result.
     */
    public void parseResults(String jsonString, boolean result) {
        try {
            List<String> results = new ArrayList<String>();
            jsonString = Uri.decode(jsonString);
            JSONObject item = new JSONObject(jsonString);
            JSONArray jsonArray = item.optJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                String src = jsonArray.getString(i);
                results.add(src);
            }
            if (listener != null) {
                // With maxCount 1 only the first URL goes to onResult; any other maxCount sends
                // the whole list to onImagesFound. An empty list reports null.
                if (results.size() > 0) {
                    if (maxCount == 1) {
                        listener.onResult(query, results.get(0), session);
                    } else {
                        listener.onImagesFound(query, results, session);
                    }
                } else {
                    listener.onResult(query, null, session);
                }
            }
        } catch (Exception exception) {
            listener.onResult(query, null, session);
        }
    }

    public void setSession(AbstractDictionary.DictionaryListener session) {
        this.session = session;
    }

    /**
     * A null url in onResult means nothing was found or the page or parse failed.
     */
    public interface ImageSearchListener {
        void onResult(String query, String url, AbstractDictionary.DictionaryListener session);
        void onImagesFound(String query, List<String> images, AbstractDictionary.DictionaryListener session);
        void onLoading();
    }

    ImageSearchListener listener;

    public void setListener(ImageSearchListener listener) {
        this.listener = listener;
    }

    /**
     * It is read when the script is injected, so it must be set before the search page finishes
     * loading.
     */
    int maxCount = 1;

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }
}
