/*
 * Fills a template with the driver's URL-encoded name, email and phone from preferences, but only
 * when the template carries the [DOC] tag; that tag is then removed either way. Each placeholder
 * is matched together with its leading "=", so a template like "u?a=name[DOC]" becomes "u?a="
 * followed by the encoded name.
 */
package com.solvovo.tappsista.utils;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TemplateUtils {

	private static final String SEPARATOR = "=";
	private static final String CHARSET = "UTF-8";

	private static final String DOC_TAG = "[DOC]";
	private static final String NAME_PLACEHOLDER = SEPARATOR + "name";
	private static final String EMAIL_PLACEHOLDER = SEPARATOR + "e-mail";
	private static final String PHONE_PLACEHOLDER = SEPARATOR + "cellphone";

	public static String fillTemplate(String template, AppPreferences preferences) {
		String filledTemplate = template;
		if (template.contains(DOC_TAG)) {
			String id = preferences.getId();
			// The first replacement starts from template and the later ones work on
			// filledTemplate, so all three substitutions add up.
			if (template.contains(NAME_PLACEHOLDER)) {
				filledTemplate = template.replace(
						NAME_PLACEHOLDER, SEPARATOR + urlEncode(preferences.getDriverName(id)));
			}
			if (template.contains(EMAIL_PLACEHOLDER)) {
				filledTemplate = filledTemplate.replace(
						EMAIL_PLACEHOLDER, SEPARATOR + urlEncode(preferences.getDriverEmail(id)));
			}
			if (template.contains(PHONE_PLACEHOLDER)) {
				filledTemplate = filledTemplate.replace(
						PHONE_PLACEHOLDER, SEPARATOR + urlEncode(preferences.getDriverPhone(id)));
			}
		}
		return filledTemplate.replace(DOC_TAG, "");
	}
	
	/**
	 * Encodes in form style, so spaces become "+"; a null input throws NullPointerException
	 * instead of giving an empty string.
	 */
	public static String urlEncode(String data) {
		String encodedData = "";
        try {
            encodedData = URLEncoder.encode(data, CHARSET);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedData;
	}
}
