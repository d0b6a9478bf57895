/*
 * Replaces accented vowels, ñ and ç with plain letters, one character at a time.
 */
package com.solvovo.tappsista.utils;

public class StringNormalizer {
    public static String removeAccents(String text) {
        // The two strings pair up by index, so they must stay the same length.
        String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
        String finalString = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";

        for (int i = 0; i < original.length(); i++) {
            text = text.replace(original.charAt(i), finalString.charAt(i));
        }

        return text;
    }
}
