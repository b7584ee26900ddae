/*
 * Pulls two sections out of the HTML that d returns for a word: the main meaning block and the
 * synonyms block. Both methods turn each group's .gt-cd-cl entries into a comma-separated run by
 * putting a comma before every entry after the first. Both return an empty string when d gives
 * null or the section is missing.
 */
package com.dalvifen.dictbox;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ThesaurusDict extends AbstractDict {

    public ThesaurusDict(String path, boolean lazyLoad) {
        super(path, lazyLoad);
    }

	public String extractMainMeaning(String inputStr) {
		String body = d(inputStr);
        if (body !=null)
        {
            Document doc = Jsoup.parse(body);
            Element posBody = doc.select(".gt-cd-mmd").first();
            if (posBody!=null)
            {
                 Elements synBody = posBody.select(".gt-def-synonym");
                for (Element syn: synBody){
                    Elements evs = syn.select(".gt-cd-cl");
                    int index=0;
                    for (Element e: evs) {
                        // The index restarts for each group, so entries a, b, c become a, ", b",
                        // ", c" and read as "a, b, c".
                        if (index>0) {
                            String lastEntryStr = e.html();
                            lastEntryStr = ", " + lastEntryStr.trim();
                            e.html(lastEntryStr);
                        }
                        index++;
                    }

                }

                return posBody.toString();
            }
        }
		return "";
	}
	public String extractSynonyms(String inputStr) {
		String body = d(inputStr);
        if (body !=null)
        {
            Document doc = Jsoup.parse(body);
            Element posBody = doc.select(".gt-cd-mss").first();
            if (posBody!=null)
            {
                Elements synBody = posBody.select(".gt-syn-span");
                int count = synBody.size();
                for (Element syn: synBody){
                    Elements evs = syn.select(".gt-cd-cl");
                    int index=0;
                    for (Element e: evs) {
                        if (index>0) {
                            String lastEntryStr = e.html();
                            lastEntryStr = ", " + lastEntryStr.trim();
                            e.html(lastEntryStr);
                        }
                        else{
                            // Only the first entry of each synonym group gets the bold class.
                            e.addClass("bold");
                        }
                        index++;
                    }

                }

                // Unlike extractMainMeaning, a section with no .gt-syn-span groups gives an empty
                // string.
                if (count>0) {
                    return posBody.toString();
                }
            }
        }
		return "";
	}

}
