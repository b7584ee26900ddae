package app.flashcard;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.util.Base64Encoder;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictboxxth.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OnlineDictFragment extends Fragment {

  public String word = "";
  WebView webView;
  String url;
  public boolean googleTranslate;
  boolean translateRegistered = false;
  RelativeLayout progressView;
  LayoutInflater inflater;

  /**
   * Builds a self-running JavaScript snippet that creates a script element, puts the Base64Encoder
   * output of the js/google.js asset in it as text, and appends it to the page head; it runs
   * through a javascript: URL.
   */
  private void injectGoogleScript() {

    String script = "(function() {var script = document.createElement('script');script.setAttribute('type', 'text/javascript');";

    String jsFunction = ApiUtils.readAsset("js/google.js");
    script += String.format("script.appendChild(document.createTextNode('%s'));",
        Base64Encoder.encode(jsFunction));
    script += "document.getElementsByTagName('head').item(0).appendChild(script);})()";
    if (webView != null) {
      webView.loadUrl("javascript:" + script);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Requires arguments holding at least "url" and "word".
    url = getArguments().getString("url");
    word = getArguments().getString("word");
    if (getArguments().containsKey("google_translate")) {
      googleTranslate = true;
    } else {
      googleTranslate = false;
      // For example, the word "ice cream" fills "__WORD__" as "ice%20cream".
      url = url.replace("__WORD__", Uri.encode(word));
    }
  }

  private class DictWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // The loading overlay is hidden after every finished page, including redirects.
      if (progressView != null) {
        progressView.setVisibility(View.GONE);
      }

      Log.d("text", "loaded content:" + url);
      if (googleTranslate) {
        if (url.contains("translate.google.com")) {
            // translateRegistered keeps the injection to one per fragment, even when more
            // translate pages load later.
            if (!translateRegistered) {
                injectGoogleScript();
                if (webView != null) {
                    webView.loadUrl("javascript:registerGTEvents();");
                }
                translateRegistered = true;
            }
        }
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url.contains("dbevent://")) {
        String[] params = url.replace("dbevent://", "").split("&");
        String methodName = null;
        String param = null;

        methodName = params[0];
        if (params.length > 1) {
          param = params[1];

        }
        try {

          java.lang.Class<OnlineDictFragment> clas = OnlineDictFragment.class;
          // getMethod finds only public methods with a (WebView, String) signature; any lookup or
          // call failure is printed and dropped.
          Method method = clas.getMethod(methodName, WebView.class, String.class);
          method.invoke(OnlineDictFragment.this, view, param);

        } catch (Exception e) {
          e.printStackTrace();
        }

        // The event URL is always consumed, so the WebView never tries to open it.
        return true;
      }
      return super.shouldOverrideUrlLoading(view, url);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    this.inflater = inflater;
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_onlinedicts, container,
        false);
    progressView = (RelativeLayout) rootView.findViewById(R.id.progressView);
    webView = (WebView) rootView.findViewById(R.id.webViewMeaning);
    webView.setWebChromeClient(new WebChromeClient());
    webView.getSettings().setAllowFileAccess(true);
    webView.setWebViewClient(new DictWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(url);
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pauses and destroys the view, then clears the field, so later calls such as
    // injectGoogleScript pass through their null checks.
    pauseWebView();
    if (webView != null) {
      webView.destroy();
    }
    webView = null;
  }

  private void pauseWebView() {
    if (webView != null) {
      try {
        // Calls WebView.onPause through reflection; each kind of reflective failure is printed and
        // ignored.
        Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
            .invoke(webView, (Object[]) null);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

}
