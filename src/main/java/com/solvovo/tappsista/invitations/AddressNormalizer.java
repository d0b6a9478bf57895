/*
 * Rewrites Spanish number words that follow a street-type word into ordinal words, so "calle dos"
 * becomes "calle segunda", then rejoins the words with AddressUtils.joinWords. Matching is exact
 * and case-sensitive on whitespace-separated words.
 */
package com.solvovo.tappsista.invitations;

import java.util.Arrays;
import java.util.List;

public class AddressNormalizer {

    private static final String[] STREET_TYPES = {
            "calle", "carrera", "cra.", "cll.", "cll", "cra", "kra"
    };

    private static final String[] ORDINALS = {
        "primera", "segunda", "tercera", "cuarta", "quinta", "sexta", "séptima", "octava", "novena", "décima"
    };

    public static final String[] NUMBERS = {
            "un", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve", "diez"
    };

    public static String normalize(String address) {
        // Leading whitespace yields an empty first word, and a null address throws
        // NullPointerException.
        String[] words = address.split("\\s+");
        List<String> NUMBERS_LIST = Arrays.asList(NUMBERS);
        List<String> ORDINALS_LIST = Arrays.asList(ORDINALS);
        List<String> STREET_TYPES_LIST = Arrays.asList(STREET_TYPES);

        // Starts at 1 because each word is judged by the word before it, so a one-word address
        // only gets rejoined.
        for (int i = 1; words.length > i; i++ ) {
            String current = words[i];
            String prev = words[i-1];
            if (NUMBERS_LIST.contains(current) && STREET_TYPES_LIST.contains(prev)) {
                // NUMBERS and ORDINALS line up by index: "tres" at 2 maps to "tercera" at 2, and
                // "un" maps to "primera".
                int wordIndex = NUMBERS_LIST.indexOf(current);
                if (wordIndex < ORDINALS_LIST.size() && wordIndex >= 0) {
                    String ordinal = ORDINALS_LIST.get(wordIndex);
                    words[i] = ordinal;
                }
            }
        }

        return AddressUtils.joinWords(words);
    }
}
