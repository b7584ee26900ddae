// Stand-in for ML Kit's list of translation languages (own code): the languages the app server has models for.
package app.translate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DictLanguages {
    private static final List<String> CODES = Collections.unmodifiableList(Arrays.asList("de", "en", "es", "fr", "vi"));

    private DictLanguages() {
    }

    public static List<String> getCodes() {
        return CODES;
    }

    /** The code of a supported language, or null. */
    public static String getLanguageCode(String language) {
        return CODES.contains(language) ? language : null;
    }
}
