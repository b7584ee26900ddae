/*
 * Builds an HTML block of example sentences for a word. f keeps at most six whole-word matches
 * from the list that super.k returns and looks each one up with super.f. It colours that result's
 * list items green and wraps it with the sentence in a bulleted div tagged with a language.
 */
package com.dalvifen.dictbox;

import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ExamplesDict extends AbstractDict {

	public ExamplesDict(String path, boolean lazyLoad) {
		super(path, lazyLoad);
	}
    private String formatSentence(String sentence)
    {
        String lang="en";
        // The lang attribute falls back to en while the field z is null.
        if (z!=null)
            lang=z;
        String inputStr = "<div class='sents'><div class='sent' lang='%s'>\u2022&nbsp; %s<input class='b-sspk'/></div></div>";
         return String.format(inputStr, lang, sentence);
    }


    /**
     * Replaces any existing style attribute on every li element and returns only the body's inner
     * HTML.
     */
    public String colorListItems(String html) {
        Document doc = Jsoup.parse(html);
        Elements  liList = doc.select("li");
        for (Element e: liList)
        {
            e.attr("style", "color:#006400");
        }
        return doc.body().html();
    }

	@Override
	public String f(String word) {
		int count=0;
		String result = "";

		List<String> listSuggestions = super.k(word, true);
	
		for (String w : listSuggestions) {
			try{
			String wordRegex = ".*\\b%s\\b.*";

			// keep only suggestions that contain the word as a whole word
		    String regex = String.format(wordRegex, Pattern.quote(word.toLowerCase()));
			if (w.toLowerCase().matches(regex) || w.equalsIgnoreCase(word)) {
				String body = super.f(w);
				String listItem = "";
				if (body == null)
					continue;

                listItem = colorListItems(body);

				result += String.format("<ul><li>%s %s </li></ul>",
						formatSentence(w), listItem);

				count++;

				if (count >= 6) {
					break;
				}

			}
			}catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		// Returns null rather than an empty string when nothing was added, including when every
		// lookup threw or returned null.
		if (result.length() == 0)
			result = null;
		return result;

	}

}
