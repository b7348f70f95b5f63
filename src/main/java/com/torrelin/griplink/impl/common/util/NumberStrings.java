package com.torrelin.griplink.impl.common.util;

import java.math.BigDecimal;

/**
 * Locale-free number texts for text fields and for URScript. Both use '.' as decimal separator,
 * no grouping and no exponent, whatever the JVM's default locale is.
 */
public final class NumberStrings {

	private NumberStrings() {}

	/**
	 * Text for a text field. The views read it back with Double.parseDouble, which gives the same
	 * value again; NaN and infinity are written as "NaN" and "Infinity", which it also accepts.
	 *
	 * @param value the value
	 * @return e.g. "12.5", "0.0001", "10000000.0"
	 */
	public static String toUi(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return Double.toString(value);
		}
		return plain(value);
	}

	/**
	 * URScript float literal, e.g. "12.5", "-3.0" or "0.0001". URScript has no literal for NaN or
	 * infinity, and a command parameter such as a position or force cannot be one, so those
	 * values are refused instead of writing a script that names an undefined variable.
	 *
	 * @param value the value
	 * @return the literal
	 * @throws IllegalArgumentException if the value is NaN or infinite
	 */
	public static String toUrScript(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException("No URScript literal for the value " + value);
		}
		return plain(value);
	}

	/**
	 * Shortest decimal that reads back as the same double (the digits of Double.toString),
	 * written without exponent and with at least one fractional digit.
	 */
	private static String plain(double value) {
		if (value == 0.0) {
			// Also covers -0.0.
			return "0.0";
		}
		String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
		return (text.indexOf('.') < 0) ? text + ".0" : text;
	}

}
