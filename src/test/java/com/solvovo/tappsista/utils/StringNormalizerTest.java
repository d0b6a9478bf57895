/*
 * Checks that removeAccents turns á, ú and ñ into plain letters while keeping case, commas and
 * spaces.
 */
package com.solvovo.tappsista.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringNormalizerTest {
    @Test
    public void removeAccentsMapsEachAccentedLetterToItsPlainOne() {
        assertEquals("Bogota, Cucuta y Espinal Nino", StringNormalizer.removeAccents("Bogotá, Cúcuta y Espinal Niño"));
    }
}
