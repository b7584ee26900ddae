/*
 * Pairs a language code with its name, written in the default locale's language. Options sort by
 * that name.
 */
package com.dalvifen.dictbox.model;

import java.util.Locale;

public class LanguageOption implements Comparable<LanguageOption> {
	public String code;
	public String displayName;
	public String prefix = "";

	/**
	 * The process-wide default locale is switched to the code's locale, named in the saved
	 * original locale, then restored. For example, "zh_CN" maps to SIMPLIFIED_CHINESE, since new
	 * Locale(code) would treat the whole string as a language.
	 */
	public LanguageOption(String code) {
		this.code = code;
		Locale defaultLocale = Locale.getDefault();
		try {
			final Locale locale = new Locale(code);
			switch (code) {
			case "zh_CN":
				Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
				break;
			case "zh_TW":
				Locale.setDefault(Locale.TRADITIONAL_CHINESE);
				break;
			default:
				Locale.setDefault(locale);
				break;
			}
			displayName = Locale.getDefault().getDisplayName(defaultLocale);
		} catch (Exception e) {
			// The finally-style restore below still runs after this fallback.
			displayName = "Unknown";
		}
		Locale.setDefault(defaultLocale);
	}

	public LanguageOption(String code, String displayName) {
		this.code = code;
		this.displayName = displayName;
	}

	@Override
	public int compareTo(LanguageOption another) {
		// Plain String ordering, so it is case-sensitive rather than locale collation.
		return this.displayName.compareTo(another.displayName);
	}
}
