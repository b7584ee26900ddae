// Stand-in for an ML Kit translate internal (own code): the registry of translation models by language.
package com.google.mlkit.nl.translate.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;

public class a_2 {
    private final y_2 languages;
    private final o_2 models;

    public a_2(y_2 languages, o_2 models) {
        this.languages = languages;
        this.models = models;
    }

    public Task<Void> download(String language) {
        if (!languages.isSupported(language))
            return Tasks.forException(new IllegalArgumentException("Unsupported language: " + language));
        return models.download(c_2.e(language));
    }

    public Task<Void> delete(String language) {
        return models.delete(c_2.e(language));
    }

    /** Model names are language codes (c_2), so these are the languages with a model on the device. */
    public Task<Set<String>> getDownloadedLanguages() {
        return models.getDownloadedModelNames();
    }
}
