// Stand-in for the spell-check server the main screen asks (own code): GET /spell/spelljs.php?w=<word> answers the
// script that sets 'spellSug' to links of the English words (the translation tables' English column) nearest to the word.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import translation.TranslatorClient;

public class SpellHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String word = "";
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith("w="))
                word = URLDecoder.decode(pair.substring(2), "UTF-8").toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>(TranslatorClient.readTable(new File(AppServer.root, "models/translate/en.tsv")).keySet());
        StringBuilder links = new StringBuilder();
        for (int limit = 1; limit <= 2 && links.length() == 0; limit++)
            for (String candidate : words)
                if (!candidate.contains(" ") && distance(word, candidate) == limit)
                    links.append("<a href=\"#\">").append(candidate).append("</a> ");
        AppServer.reply(ex, 200, "document.getElementById('spellSug').innerHTML = '" + links + "';");
    }

    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++)
            prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++)
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }
}
