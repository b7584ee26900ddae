/*
 * Tracks downloads of offline language models and which ones are installed, and notifies
 * registered listeners of changes. downloadDict records a pending request in downloads. On success
 * or failure it notifies every DownloadListener and calls refreshInstalled. refreshInstalled
 * merges the models that RemoteModelManager reports into installed, and then syncState drops
 * pending entries that are now installed and signals the listeners. startPairDownload is a
 * separate path that downloads a source and target translation model and reports only to the
 * single OfflineListener.
 */
package com.dalvifen.dictbox;

import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import app.translate.DictLanguages;
import app.translate.DownloadRequest;
import app.translate.Translator;
import app.translate.TranslatorFactory;
import app.translate.TranslatorOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.DownloadConditions;
import model.RemoteModelManager;

public class OfflineDictManager {
    protected static OfflineDictManager instance;
    private OfflineListener listener;

    /**
     * Holds DownloadListener objects added through addListener, which never adds null.
     */
    private List listeners = new ArrayList();
    /**
     * Pending DownloadRequest objects, keyed by the language passed to downloadDict. After a
     * successful download an entry stays until syncState finds a matching installed request.
     */
    HashMap downloads = new HashMap();
    /**
     * DownloadRequest objects reported as downloaded. refreshInstalled only adds to this set, so
     * entries leave only through removeInstalled.
     */
    Set installed = new HashSet();

    private OfflineDictManager() {

    }

    public static OfflineDictManager getInstance() {
        if (instance == null) {
            instance = new OfflineDictManager();
        }
        return instance;
    }
    private void syncState()
    {
        // Requests already reported as installed are dropped from downloads, so isDownloading stays
        // true only while a download is still pending.
        for (Object dre: installed)
        {
            DownloadRequest request=(DownloadRequest)dre;
            if (downloads.containsKey(request.getLanguage()))
            {
                downloads.remove(request.getLanguage());
            }
        }

        // Listeners are notified after the cleanup, so isDownloading already gives the new state
        // when onStateChanged runs.
        for (Object listener: listeners)
        {
            if (listener!=null)
            {
                ((DownloadListener)listener).onStateChanged();
            }
        }
    }

    public interface DownloadListener {

       public void onDownloadSuccess(String lang);
       public void onDownloadFailure(String lang);
        void onStateChanged();

    }

    public interface OfflineListener {

        public void onOfflineReady();
        public void onOfflineStarted();
        public void onOfflineFailed();

        public void onOfflineError();
    }
    /**
     * Maps iw to he and zh_CN to zh and returns any other code unchanged. A null argument throws
     * NullPointerException at equals.
     */
    public  String normalizeLang(String lang)
    {
        if (lang.equals("iw"))
            return "he";
        if (lang.equals("zh_CN"))
            return "zh";
        return lang;
    }
    /**
     * Does nothing below Lollipop, or while a download for this language is pending. Repeated
     * calls therefore start at most one download per language at a time.
     */
    public void downloadDict(String lang)
    {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
        {
            return;
        }
        if (downloads.containsKey(lang))
            return;
        RemoteModelManager dictionaryClient = RemoteModelManager.getInstance();
        DownloadConditions translatorDownloadOptions = new DownloadConditions.Builder().requireWifi().build();
        final DownloadRequest  request=new DownloadRequest.DownloadRequestBuilder(lang)
                .build();
        // Stored before the download starts, so a second call made during the download returns at
        // the duplicate check.
        downloads.put(lang, request);
        dictionaryClient.download(request, translatorDownloadOptions).addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                for (Object listener: listeners)
                {
                    if (listener!=null)
                    {
                        ((DownloadListener)listener).onDownloadSuccess(request.getLanguage());
                      }
                }
                // refreshInstalled then picks up the new model, and its syncState clears the
                // pending entry.
                refreshInstalled();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Removing the entry here lets a later downloadDict call try this language again.
                downloads.remove(request.getLanguage());
                for (Object listener: listeners)
                {
                    if (listener!=null)
                    {
                        ((DownloadListener)listener).onDownloadFailure(request.getLanguage());
                    }
                }
                refreshInstalled();
            }
        });
    }

    public void startPairDownload(String srclang, String tarlang)
    {
        // An unsupported language shows a toast and reports onOfflineError without starting any
        // download. isSupported normalises the codes itself.
        if (!isSupported(srclang) || !isSupported(tarlang))
        {
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Offline mode isn't available for " + ApiUtils.getLocalizedDisplayName(srclang)+ "-"+  ApiUtils.getLocalizedDisplayName(tarlang), Toast.LENGTH_SHORT).show();
            if (listener!=null)
            {
                listener.onOfflineError();
            }
            return;
        }
        // Normalised after the check, so TranslatorOptions gets he or zh instead of iw or zh_CN.
        srclang=normalizeLang(srclang);
        tarlang=normalizeLang(tarlang);
        final Translator translator = TranslatorFactory.create(
                new TranslatorOptions.TranslatorOptionsBuilder()
                        .setSourceLanguage(srclang)
                        .setTargetLanguage(tarlang)
                        .build());
        DownloadConditions translatorDownloadOptions = new DownloadConditions.Builder().requireWifi().build();

        if (listener!=null)
        {
            listener.onOfflineStarted();
        }
        translator.downloadModel(translatorDownloadOptions).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // With a listener set, success is reported only to it and installed is not
                // refreshed here. Without one, refreshInstalled updates installed and notifies the
                // DownloadListeners.
                if (listener!=null)
                {
                    listener.onOfflineReady();
                }
                else
                    refreshInstalled();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (listener!=null)
                {
                    listener.onOfflineFailed();
                }
            }
        });
    }
    /**
     * Compares the code as given, without normalizeLang.
     */
    public boolean isInstalled(String lang)
    {
        for (Object dre: installed) {
            DownloadRequest request = (DownloadRequest)dre;

            if (TextUtils.equals(request.getLanguage(), lang)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns 1 when DictLanguages lists the code, and -1 when it does not or the lookup throws.
     * Unlike isSupported, this method does not normalise the code.
     */
    public int checkSupportIndex(String lang)
    {
        try {
            if (DictLanguages.getCodes().contains(lang)) {
                return 1;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }
    public boolean isSupported(String lang)
    {
        lang=normalizeLang(lang);

        if(DictLanguages.getCodes().contains(lang)) {
            return true;
        }
        return false;
    }
    public void refreshInstalled()
    {
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
        {
            return;
        }
        // New models are added to installed and nothing is removed. A failure leaves installed
        // unchanged and does not call syncState.
        RemoteModelManager.getInstance().getDownloadedModels(DownloadRequest.class)
                .addOnSuccessListener(new OnSuccessListener<Set<DownloadRequest>>() {
                    @Override
                    public void onSuccess(Set<DownloadRequest> downloadRequests) {
                        if (downloadRequests!=null)
                        {
                            installed.addAll(downloadRequests);
                        }
                        syncState();

                    }
                }) .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });

    }

    /**
     * Removes only the first request whose language equals lang and leaves the downloads map
     * untouched.
     */
    public void removeInstalled(String lang)
    {
        DownloadRequest targetRequest=null;
        for (Object dre: installed)
        {
            DownloadRequest request=(DownloadRequest)dre;

            if (TextUtils.equals(request.getLanguage(), lang))
            {
              targetRequest=request;
                break;
            }
        }
        if (targetRequest!=null)
        {
            installed.remove(targetRequest);
        }
    }


    /**
     * Counts installed requests that match either normalised code and needs two matches. With en
     * and fr installed, the pair en, fr counts 1 + 1 = 2 and returns true. With only en installed,
     * the pair en, en also counts 2, because one request matches both checks.
     */
    public boolean isPairInstalled(String srclang, String tarlang)
    {
        int count=0;
        for (Object dre: installed)
        {
            DownloadRequest request=(DownloadRequest)dre;

            if (request.getLanguage().equals(normalizeLang(srclang)))
            {
                count++;
            }
            if (request.getLanguage().equals(normalizeLang(tarlang)))
            {
                count++;
            }
        }
        return (count>=2);
    }

    public void addListener(DownloadListener listener)
    {
        if (listener!=null)
            listeners.add(listener);
    }
    /**
     * Returns true from the downloadDict call until the download fails or syncState finds the
     * language installed.
     */
    public boolean isDownloading(String lang) {

        if (downloads.containsKey(lang))
            return true;

        return false;
    }

    public void removeListener(DownloadListener listener)
    {
        if (listener!=null)
            listeners.remove(listener);
    }
    /**
     * Holds a single OfflineListener, and a new one replaces the old. Passing null stops
     * startPairDownload's callbacks.
     */
    public void setListener(OfflineListener listener) {
        this.listener = listener;
    }

}
