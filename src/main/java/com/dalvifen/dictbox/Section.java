package com.dalvifen.dictbox;

import java.util.List;

/**
 * One dictionary's result for a word: its meaning, and the meanings of related headwords as
 * subsections.
 */
public class Section {
	public String title;
	public String body;
	public AbstractDict dictionary;
	public List<Section> subsections;

	/**
	 * The body followed by each subsection, headed by its own headword.
	 */
	public String toHtml() {
		StringBuilder html = new StringBuilder(body == null ? "" : body);
		if (subsections != null) {
			for (Section sub : subsections) {
				html.append("<div class='subsection'><b>").append(sub.title).append("</b><br/>")
						.append(sub.toHtml()).append("</div>");
			}
		}
		return html.toString();
	}
}
