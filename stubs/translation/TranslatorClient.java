// Stand-in for ML Kit's translation engine (own code): translates through English with the word tables of two
// language models (lines "english<TAB>word"); the longest known phrase of up to four words wins, other words stay.
package translation;

import com.google.mlkit.nl.translate.internal.c_2;
import com.google.mlkit.nl.translate.internal.e_2;
import com.google.mlkit.nl.translate.internal.s_2;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modelinternal.ModelFileHelper;

/**
 * Reads both model files on every call and maps each run of words back to English, then into the
 * target table; a run stops at anything other than spaces between words, and a capital first
 * letter carries over to the translation, unlike ML Kit's neural translation, which uses no such
 * tables.
 */
public class TranslatorClient {
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}']+");
    private static final int MAX_PHRASE = 4;

    private final ModelFileHelper files;

    public TranslatorClient(e_2 downloader, ModelFileHelper files, s_2 utils) {
        this.files = files;
    }

    public String translate(String source, String target, String text) throws IOException {
        return translate(readTable(modelFile(source)), readTable(modelFile(target)), text);
    }

    private File modelFile(String language) throws IOException {
        File file = files.getModelFile(c_2.e(language));
        if (!file.isFile())
            throw new IOException("No model downloaded for " + language);
        return file;
    }

    /** English (lower case) to the language's word. */
    public static Map<String, String> readTable(File file) throws IOException {
        Map<String, String> table = new HashMap<>();
        for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t");
            if (parts.length == 2 && !line.startsWith("#"))
                table.put(parts[0].trim().toLowerCase(Locale.ROOT), parts[1].trim());
        }
        return table;
    }

    public static String translate(Map<String, String> sourceTable, Map<String, String> targetTable, String text) {
        Map<String, String> toEnglish = new HashMap<>();
        for (Map.Entry<String, String> e : sourceTable.entrySet())
            toEnglish.putIfAbsent(e.getValue().toLowerCase(Locale.ROOT), e.getKey());
        List<int[]> words = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        while (m.find())
            words.add(new int[] {m.start(), m.end()});
        StringBuilder out = new StringBuilder();
        int copied = 0;
        for (int i = 0; i < words.size(); ) {
            String translation = null;
            int length = 0;
            StringBuilder phrase = new StringBuilder();
            for (int n = 1; n <= MAX_PHRASE && i + n <= words.size(); n++) {
                int[] w = words.get(i + n - 1);
                if (n > 1) {
                    if (!text.substring(words.get(i + n - 2)[1], w[0]).trim().isEmpty())
                        break;
                    phrase.append(' ');
                }
                phrase.append(text.substring(w[0], w[1]).toLowerCase(Locale.ROOT));
                String english = toEnglish.get(phrase.toString());
                if (english != null && targetTable.containsKey(english)) {
                    translation = targetTable.get(english);
                    length = n;
                }
            }
            if (translation == null) {
                i++;
                continue;
            }
            int start = words.get(i)[0];
            if (Character.isUpperCase(text.charAt(start)) && !translation.isEmpty())
                translation = translation.substring(0, 1).toUpperCase(Locale.ROOT) + translation.substring(1);
            out.append(text, copied, start).append(translation);
            copied = words.get(i + length - 1)[1];
            i += length;
        }
        return out.append(text.substring(copied)).toString();
    }
}
