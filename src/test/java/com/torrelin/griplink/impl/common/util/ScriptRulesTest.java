package com.torrelin.griplink.impl.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrelin.griplink.impl.common.UTF8Control;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * Rules for text that goes into generated URScript or text fields: number literals, string
 * literal escaping, and UTF-8 bundles.
 */
public class ScriptRulesTest {

	@Test
	public void numbersIgnoreLocaleAndHaveNoExponent() {
		Locale saved = Locale.getDefault();
		try {
			// A German default locale must not turn the decimal point into a comma.
			Locale.setDefault(Locale.GERMANY);
			assertEquals("1234.5", NumberStrings.toUi(1234.5));
			assertEquals("-0.25", NumberStrings.toUrScript(-0.25));
		} finally {
			Locale.setDefault(saved);
		}
		assertEquals("5.0", NumberStrings.toUrScript(5));
		assertEquals("0.00001", NumberStrings.toUrScript(1e-5));
		assertEquals("10000000.0", NumberStrings.toUrScript(1e7));
		assertEquals("0.0", NumberStrings.toUrScript(-0.0));
	}

	@Test
	public void uiTextReadsBackToTheSameValue() {
		double[] values = { 0.1 + 0.2, -3.25, 1e-7, 123456789.125, 42.0, Double.NaN };
		for (double v : values) {
			assertEquals(Double.valueOf(v), Double.valueOf(Double.parseDouble(NumberStrings.toUi(v))));
		}
	}

	@Test
	public void nonFiniteNumbersAreNoScriptLiteral() {
		for (double v : new double[] { Double.NaN, Double.POSITIVE_INFINITY }) {
			try {
				NumberStrings.toUrScript(v);
				fail("no literal expected for " + v);
			} catch (IllegalArgumentException expected) {
				// refused
			}
		}
	}

	@Test
	public void escapedTextStaysInsideItsLiteral() {
		String tricky = "He said \"hi\"\\ C:\\dir\\\r\nnext line \\";
		// Popup texts keep their line breaks as escapes and read back unchanged.
		assertEquals(tricky.replace("\r\n", "\n"), readLiteral(ScriptText.escPopup(tricky)));
		// Single-line texts get a space instead of the line break.
		assertEquals("a b \"q\" \\", readLiteral(ScriptText.esc("a\nb \"q\" \\")));
		// The Setgripconfig tag: quotes stripped and backslashes doubled for the device's own
		// literal before esc; the script then hands the device exactly that text.
		String tagNorm = "C:\\x\"y".replace("\"", "").replace("\\", "\\\\");
		assertEquals("C:\\\\\\\\xy", ScriptText.esc(tagNorm));
		assertEquals("C:\\\\xy", readLiteral(ScriptText.esc(tagNorm)));
	}

	@Test
	public void utf8BundleKeepsNonAsciiCharacters() {
		ResourceBundle bundle = ResourceBundle.getBundle("ScriptRulesTestBundle", Locale.GERMAN, new UTF8Control());
		assertEquals("Gr\u00f6\u00dfe \u00b5m \u2013 \u00e4\u00f6\u00fc", bundle.getString("TEXT"));
	}

	/**
	 * Reads escaped text the way a double-quoted URScript literal is read. Fails on a raw quote
	 * or line break (which would end the literal or the line) and on a dangling backslash.
	 */
	private static String readLiteral(String escaped) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < escaped.length(); i++) {
			char c = escaped.charAt(i);
			if (c == '"' || c == '\n' || c == '\r') {
				fail("raw " + (int) c + " at " + i + " in " + escaped);
			}
			if (c == '\\') {
				if (++i >= escaped.length()) {
					fail("dangling backslash in " + escaped);
				}
				char e = escaped.charAt(i);
				sb.append(e == 'n' ? '\n' : e);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
