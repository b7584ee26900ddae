/*
 * Translates text on the device through app.translate's Translator, reporting through the state
 * and listener inherited from OnlineTranslator. Both languages are normalized by
 * OfflineDictManager and checked as an installed pair. A Translator is then built for the pair,
 * and its asynchronous success or failure updates state and calls the listener. Success stores the
 * translation in state.result; every failure path stores the msg_translate_fail string instead and
 * signals onTranslationDone.
 */
package com.dalvifen.dictbox.model;

import android.content.Context;

import app.translate.Translator;
import app.translate.TranslatorFactory;
import app.translate.TranslatorOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalvifen.dictbox.OfflineDictManager;
import com.dalvifen.dictboxxth.R;

public class OfflineTranslator extends OnlineTranslator {


    public OfflineTranslator(Context context) {
        super(context);
        // Fixed at 9, the same id initState gives the state, so listeners can tell which
        // translator called.
        translatorType = 9;
    }

    @Override
    public void translate(String aString, String sourceLanguage, String destinationLanguage) {
        String mlKitSourceLang = OfflineDictManager.getInstance().normalizeLang(sourceLanguage);
        String mlKitDestLang = OfflineDictManager.getInstance().normalizeLang(destinationLanguage);
        boolean translatorExist = OfflineDictManager.getInstance().isPairInstalled(mlKitSourceLang, mlKitDestLang);
        // A missing model fails at once, before onTranslatingStarted, so listeners may see a failure
        // with no start.
        if (!translatorExist) {
            state.resultStatus = 2;
            state.result = context.getString(R.string.msg_translate_fail);
            if (listener != null) {
                listener.onTranslationDone(translatorType);
            }
            return;
        }
        TranslatorOptions options =
                new TranslatorOptions.TranslatorOptionsBuilder()
                        .setSourceLanguage(mlKitSourceLang)
                        .setTargetLanguage(mlKitDestLang)
                        .build();
        Translator translator =
                TranslatorFactory.create(
                        options
                );

        // Status is set only after the pair check; success later sets it to 1, and the failure
        // paths in this class leave it as it is.
        state.status = 2;
        if (this.listener != null) {
            this.listener.onTranslatingStarted(translatorType);
        }

        // Unlike the missing-pair case, this failure comes after onTranslatingStarted has already
        // been sent.
        if (translator == null) {
            state.resultStatus = 2;
            state.result = context.getString(R.string.msg_translate_fail);
            if (listener != null) {
                listener.onTranslationDone(translatorType);
            }
            return;
        }
        // The result arrives through task listeners, so state and listener change after translate
        // has returned.
        translator
                .translate(aString)
                .addOnSuccessListener(
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String translatedText) {
                                // Success sets both status and resultStatus to 1 and keeps the
                                // text in state as well as passing it on.
                                state.status = 1;
                                state.resultStatus = 1;
                                state.result = translatedText;
                                // Like the failure paths, this call checks listener for
                                // null.
                                if (listener != null) {
                                    listener.onTranslationReceived(translatorType, translatedText, true);
                                }
                            }
                        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Sets the same resultStatus and message as the synchronous failure paths
                        // above.
                        state.resultStatus = 2;
                        state.result = context.getString(R.string.msg_translate_fail);
                        if (listener != null) {
                            listener.onTranslationDone(translatorType);
                        }
                    }
                });
    }


    /**
     * Runs the same normalized installed-pair check as translate without touching state, so a
     * caller can avoid the immediate failure path.
     */
    public boolean canTranslate(String sourceLanguage, String destinationLanguage) {
        String mlKitSourceLang = OfflineDictManager.getInstance().normalizeLang(sourceLanguage);
        String mlKitDestLang = OfflineDictManager.getInstance().normalizeLang(destinationLanguage);
        boolean translatorExist = OfflineDictManager.getInstance().isPairInstalled(mlKitSourceLang, mlKitDestLang);
        if (!translatorExist) {
            return false;
        }

        return true;
    }


    @Override
    void initState() {
        // Replaces state with one named "Offline Translator" and id 9, matching translatorType.
        state = new TranslatorState("Offline Translator", 9, R.drawable.ic_icon_firebase);
    }
}
