/*
 * Extracts the first .pos-body element from the HTML that d returns for a word and adds a line
 * break after each .runon inside it.
 */
package com.dalvifen.dictbox;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PosDict extends AbstractDict {

	public PosDict(String path, boolean lazyLoad) {
		super(path, lazyLoad);
	}

	public String extractPosBody(String inputStr) {
		String body = d(inputStr);
		if (body != null) {
			Document doc = Jsoup.parse(body);
			Element posBody = doc.select(".pos-body").first();
			if (posBody != null) {
				Elements runons = posBody.select(".runon");
				int count = runons.size();
				for (int i = 0; i < runons.size(); i++) {
					runons.get(i).after("<br>");
				}
				// Returns an empty string when there are no .runon elements, when .pos-body is
				// missing or when d returns null.
				if (count > 0) {
					return posBody.toString();
				}

			}

		}
		return "";
	}

}
