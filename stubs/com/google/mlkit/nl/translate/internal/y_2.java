// Stand-in for an ML Kit translate internal (own code): the languages translation supports.
package com.google.mlkit.nl.translate.internal;

import app.translate.DictLanguages;

public class y_2 {
    public boolean isSupported(String language) {
        return language != null && DictLanguages.getCodes().contains(language);
    }
}
