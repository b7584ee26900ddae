package com.dalvifen.dictbox.model;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalvifen.dictbox.OfflineDictManager;
import com.dalvifen.dictboxxth.R;

/**
 * Runs translation on the device through a model that must already exist for the language pair; it
 * reuses the online translator's state and listener fields.
 */
public class OfflineTranslator extends OnlineTranslator {


    public OfflineTranslator(Context context) {
        super(context);
        // Type 9 matches the id given to the state in initState and is passed back through every
        // listener callback.
        translatorType = 9;
    }

    @Override
    public void translate(String aString, String sourceLanguage, String destinationLanguage) {
        String mlKitSourceLang = OfflineDictManager.getInstance().toMlKitLanguage(sourceLanguage);
        String mlKitDestLang = OfflineDictManager.getInstance().toMlKitLanguage(destinationLanguage);
        boolean translatorExist = OfflineDictManager.getInstance().hasTranslator(mlKitSourceLang, mlKitDestLang);
        // A missing model fails at once, before onTranslateStart, so listeners may see a failure
        // with no start.
        if (!translatorExist) {
            state.resultStatus = 2;
            state.result = context.getString(R.string.msg_translate_fail);
            if (listener != null) {
                listener.onTranslateFailed(translatorType);
            }
            return;
        }
        u5.e_2 options =
                new u5.e_2.a_2()
                        .b(mlKitSourceLang)
                        .c(mlKitDestLang)
                        .a();
        u5.d_2 translator =
                u5.c_2.a(
                        options
                );

        // Status 2 marks a translation in progress; the success callback sets it to 1, while
        // failures leave it at 2 and only change resultStatus.
        state.status = 2;
        if (this.listener != null) {
            this.listener.onTranslateStart(translatorType);
        }

        if (translator == null) {
            state.resultStatus = 2;
            state.result = context.getString(R.string.msg_translate_fail);
            if (listener != null) {
                listener.onTranslateFailed(translatorType);
            }
            return;
        }
        translator
                .z0(aString)
                .h(
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String translatedText) {
                                state.status = 1;
                                state.resultStatus = 1;
                                state.result = translatedText;
                                // Unlike the failure paths, this call does not check listener for
                                // null.
                                listener.onTranslateResult(translatorType, translatedText, true);
                            }
                        })
                .f(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        state.resultStatus = 2;
                        state.result = context.getString(R.string.msg_translate_fail);
                        if (listener != null) {
                            listener.onTranslateFailed(translatorType);
                        }
                    }
                });
    }


    /**
     * Uses the same language mapping and model check as translate, so a true result means
     * translate will not fail early for a missing model.
     */
    public boolean canTranslate(String sourceLanguage, String destinationLanguage) {
        String mlKitSourceLang = OfflineDictManager.getInstance().toMlKitLanguage(sourceLanguage);
        String mlKitDestLang = OfflineDictManager.getInstance().toMlKitLanguage(destinationLanguage);
        boolean translatorExist = OfflineDictManager.getInstance().hasTranslator(mlKitSourceLang, mlKitDestLang);
        if (!translatorExist) {
            return false;
        }

        return true;
    }


    @Override
    void initState() {
        state = new TranslatorState("Offline Translator", 9, R.drawable.ic_icon_firebase);
    }
}
