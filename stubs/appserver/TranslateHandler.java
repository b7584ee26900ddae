// Stand-in for the app server's translation endpoint (own code): GET /translate?sl=<code>&tl=<code>&q=<text> answers
// the text translated with the word tables in files/models/translate, the tables the offline language models are made of.
// (and /translate_a/t, the main screen's online translation, the same as a JSON array)
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import translation.TranslatorClient;

public class TranslateHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        File from = table(params.get("sl")), to = table(params.get("tl"));
        if (from == null || to == null || params.get("q") == null) {
            AppServer.reply(ex, 400, "unsupported language pair");
            return;
        }
        String text = TranslatorClient.translate(TranslatorClient.readTable(from), TranslatorClient.readTable(to), params.get("q"));
        // The main screen's online translation (/translate_a/t) reads the answer as a JSON array.
        if (ex.getRequestURI().getPath().startsWith("/translate_a/"))
            text = new org.json.JSONArray().put(text).toString();
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        AppServer.reply(ex, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    private static File table(String language) {
        File file = new File(new File(AppServer.root, "models/translate"), language + ".tsv");
        return language != null && language.matches("[A-Za-z_]+") && file.isFile() ? file : null;
    }
}
