/*
 * Chat string helpers: {key} substitution, & colour codes turned into §, and removal of both
 * forms.
 */
package net.beltaza.welcome.lib.text;

import java.util.Map;

/**
 * Fills {key} placeholders and handles the & and § colour codes.
 */
public final class Text {

	private Text() {
	}

	/**
	 * Null text gives "".
	 */
	public static String apply(String text, Map<String, String> values) {
		if (text == null) {
			return "";
		}
		for (Map.Entry<String, String> value : values.entrySet()) {
			text = text.replace("{" + value.getKey() + "}", value.getValue());
		}
		return text;
	}

	public static String chat(String text) {
		// The match ignores case, so &A becomes §A; only 0-9, a-f, k-o, r and x are converted.
		return text.replaceAll("(?i)&([0-9a-fk-orx])", "§$1");
	}

	public static String strip(String text) {
		return text.replaceAll("(?i)[§&][0-9a-fk-orx]", "");
	}
}
