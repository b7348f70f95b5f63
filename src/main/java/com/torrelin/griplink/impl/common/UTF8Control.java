package com.torrelin.griplink.impl.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads the localized properties bundles (GriplinkLocals[_xx].properties) as UTF-8. Java 8 reads
 * properties bundles as ISO-8859-1, which would garble umlauts and other non-ASCII texts.
 */
public class UTF8Control extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// Class bundles are left to the default lookup; only properties files are read here.
		if (!"java.properties".equals(format)) {
			return super.newBundle(baseName, locale, format, loader, reload);
		}

		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream stream = loader.getResourceAsStream(resourceName);

		// No file for this locale: null lets ResourceBundle try the next candidate locale.
		if (stream == null) {
			return null;
		}

		try {
			return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
		} finally {
			stream.close();
		}
	}

}
