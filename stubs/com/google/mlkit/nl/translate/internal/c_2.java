// Stand-in for an ML Kit translate internal (own code): a language's model name, which is its code.
package com.google.mlkit.nl.translate.internal;

import app.translate.DictLanguages;

public class c_2 {
    public static String e(String language) {
        return DictLanguages.getLanguageCode(language);
    }
}
