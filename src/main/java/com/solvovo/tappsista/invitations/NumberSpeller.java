/*
 * Turns a double into Spanish words by splitting it into a whole part and a fraction rounded to
 * two digits. The whole part is spelled by the recursive spell, and then either a currency name
 * with cents or a "punto" decimal part is appended. spell works in magnitude bands: below thirty,
 * tens, hundreds, thousands and millions. Each band recurses on its quotient and remainder and
 * carries the shortened flag down, so a final "uno" becomes "un" where a noun follows.
 */
package com.solvovo.tappsista.invitations;

/**
 * Spells numbers in Spanish words for speech, e.g. 125 gives "ciento veinticinco" and 21000 as
 * money in "peso" gives "veintiún mil pesos".
 */
public class NumberSpeller {
  private static final String[] UNITS = {"cero", "uno", "dos", "tres", "cuatro", "cinco", "seis",
      "siete", "ocho", "nueve", "diez", "once", "doce", "trece", "catorce", "quince", "dieciséis",
      "diecisiete", "dieciocho", "diecinueve", "veinte", "veintiuno", "veintidós", "veintitrés",
      "veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve"};
  private static final String[] TENS = {"", "", "", "treinta", "cuarenta", "cincuenta", "sesenta",
      "setenta", "ochenta", "noventa"};
  private static final String[] HUNDREDS = {"", "ciento", "doscientos", "trescientos",
      "cuatrocientos", "quinientos", "seiscientos", "setecientos", "ochocientos", "novecientos"};

  /**
   * The whole part is spelled and two decimals at most follow: as cents after "con" for money, or
   * after "punto" otherwise (4.5 gives "cuatro punto cinco"). Money ends with the currency name,
   * in the plural unless the amount is one.
   */
  public static String toWords(double value, boolean isMoney, String currencyName) {
    long whole = (long) Math.floor(Math.abs(value));
    // Cents are rounded, so 2.999 gives 100; the next step carries that into the whole part,
    // making 3 with no cents.
    long cents = Math.round((Math.abs(value) - whole) * 100);
    if (cents == 100) {
      whole++;
      cents = 0;
    }
    // The sign is spelled once in front and everything else works on the absolute value; money
    // passes shortened so 21 pesos reads "veintiún".
    String words = (value < 0 ? "menos " : "") + spell(whole, isMoney);
    if (isMoney) {
      // "un millón de pesos", but "un millón cien pesos"
      if (whole >= 1000000 && whole % 1000000 == 0) {
        words += " de";
      }
      // Only exactly one takes the singular, so zero is plural: "cero pesos".
      words += " " + (whole == 1 ? currencyName : plural(currencyName));
      if (cents > 0) {
        words += " con " + spell(cents, false) + " centavos";
      }
    } else if (cents > 0) {
      // A round tenth drops its zero (0.5 gives cents 50, read "cinco"), and a single-digit value
      // gets a leading "cero" (0.05 gives "cero cinco"); otherwise both digits read as one number
      // (0.25 gives "veinticinco").
      String decimals = cents % 10 == 0 ? spell(cents / 10, false)
          : (cents < 10 ? "cero " : "") + spell(cents, false);
      words += " punto " + decimals;
    }
    return words;
  }

  /**
   * With shortened set, a final "uno" becomes "un" ("veintiún"), as before "mil" or a noun.
   */
  private static String spell(long n, boolean shortened) {
    // Every number under thirty is a single word in UNITS, which is why TENS only starts at
    // "treinta".
    if (n < 30) {
      String word = UNITS[(int) n];
      if (shortened && n == 1) {
        return "un";
      }
      // Only 1 and 21 change in shortened form; 31, 41 and so on reach here as 1 through the tens
      // branch and become "y un".
      return shortened && n == 21 ? "veintiún" : word;
    }
    if (n < 100) {
      String tens = TENS[(int) (n / 10)];
      return n % 10 == 0 ? tens : tens + " y " + spell(n % 10, shortened);
    }
    if (n < 1000) {
      // Exactly 100 is "cien"; 101 to 199 use HUNDREDS[1], "ciento".
      if (n == 100) {
        return "cien";
      }
      String hundreds = HUNDREDS[(int) (n / 100)];
      return n % 100 == 0 ? hundreds : hundreds + " " + spell(n % 100, shortened);
    }
    if (n < 1000000) {
      long thousands = n / 1000;
      // One thousand is bare "mil"; other multipliers are spelled shortened, so 21000 gives
      // "veintiún mil" and 101000 gives "ciento un mil".
      String words = thousands == 1 ? "mil" : spell(thousands, true) + " mil";
      return n % 1000 == 0 ? words : words + " " + spell(n % 1000, shortened);
    }
    long millions = n / 1000000;
    // Millions follow the same pattern; values of a billion or more still land here, e.g.
    // 2,000,000,000 gives millions 2000 and reads "dos mil millones".
    String words = millions == 1 ? "un millón" : spell(millions, true) + " millones";
    return n % 1000000 == 0 ? words : words + " " + spell(n % 1000000, shortened);
  }

  private static String plural(String noun) {
    if (noun.isEmpty()) {
      return noun;
    }
    char last = Character.toLowerCase(noun.charAt(noun.length() - 1));
    // Nouns ending in a vowel, accented á, é and ó included, take "s" and all others "es": "peso"
    // gives "pesos" and "dólar" gives "dólares".
    return "aeiouáéó".indexOf(last) >= 0 ? noun + "s" : noun + "es";
  }
}
