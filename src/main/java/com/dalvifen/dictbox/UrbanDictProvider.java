package com.dalvifen.dictbox;

/**
 * Online provider that passes lookups to DictionaryFetcher; a null word is ignored, so the
 * callback is never called for it.
 */
public class UrbanDictProvider extends Dictionary {
    @Override
    public void lookupWord(String word, Dictionary.DictionaryCallback callback) {
        if(word != null) {
            DictionaryFetcher.getInstance().searchUrbanDictionary(callback, this, word);
        }
    }

    @Override
    public String getTitle() {
        return "Urban Dictionary";
    }

    @Override
    public String getDictId() {
        return "urbandict";
    }

    @Override
    public String getHtmlTemplate(String word) {
        // The page holds an empty image with an element id that the lookup result is expected to
        // fill.
        return "<div style='text-align:left' id='urbandict-def'> <img style='max-width:95%; max-height:300px'  class='db' /> </div>";
    }
}
