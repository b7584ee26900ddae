package com.dalvifen.dictbox.model;

/**
 * What a translator shows about itself and its last request: status 2 while translating and 1 once
 * done; resultStatus 1 for a translation and 2 for a failure, with result holding the text or the
 * failure message.
 */
public class TranslatorState {
	public String name;
	public int type;
	public int iconRes;
	public int status;
	public int resultStatus;
	public String result;

	public TranslatorState(String name, int type, int iconRes) {
		this.name = name;
		this.type = type;
		this.iconRes = iconRes;
	}
}
