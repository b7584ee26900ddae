/*
 * Provides a dictionary source that hands lookups to DictionaryFetcher's Urban Dictionary search
 * and returns a fixed display name, key and HTML block.
 */
package com.dalvifen.dictbox;

public class UrbanDictProvider extends AbstractDictionary {
    @Override
    public void lookupAsync(String word, DictionaryListener callback) {
        // A null word is ignored, and the callback is then never called.
        if(word != null) {
            DictionaryFetcher.getInstance().searchUrbanDictionary(callback, this, word);
        }
    }

    @Override
    public String getName() {
        return "Urban Dictionary";
    }

    @Override
    public String n() {
        return "urbandict";
    }

    @Override
    public String f(String word) {
        // The word is not used; the same HTML container with an empty image comes back for every
        // input.
        return "<div style='text-align:left' id='urbandict-def'> <img style='max-width:95%; max-height:300px'  class='db' /> </div>";
    }
}
