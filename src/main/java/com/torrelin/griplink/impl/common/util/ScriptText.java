package com.torrelin.griplink.impl.common.util;

/**
 * Makes text safe to place between the double quotes of a URScript string literal. URScript
 * reads backslash escapes in such literals (the generated script itself uses "\n"), so a
 * backslash and a double quote are escaped, and line breaks, which would end the script line,
 * are never written raw.
 */
public final class ScriptText {

	private ScriptText() {}

	/**
	 * For single-line texts (the retry hint prefix, a preset tag): line breaks become spaces.
	 *
	 * @param text the text, null gives ""
	 * @return the escaped text, without the surrounding quotes
	 */
	public static String esc(String text) {
		return escape(text, false);
	}

	/**
	 * For popup messages and titles: line breaks are kept as "\n" escapes, so a message such as
	 * "text\n\nplease stop" keeps its blank line in the popup.
	 *
	 * @param text the text, null gives ""
	 * @return the escaped text, without the surrounding quotes
	 */
	public static String escPopup(String text) {
		return escape(text, true);
	}

	private static String escape(String text, boolean keepLineBreaks) {
		if (text == null) {
			return "";
		}
		// "\r\n" and a lone "\r" count as one line break.
		String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
		StringBuilder sb = new StringBuilder(normalized.length() + 8);
		for (int i = 0; i < normalized.length(); i++) {
			char c = normalized.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '"') {
				sb.append("\\\"");
			} else if (c == '\n') {
				sb.append(keepLineBreaks ? "\\n" : " ");
			} else if (c < 0x20 || c == 0x7F) {
				// Other control characters (tab, ...) have no place in a script line.
				sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
