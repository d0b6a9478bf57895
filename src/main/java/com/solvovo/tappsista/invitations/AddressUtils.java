/*
 * Rewrites a passenger address into lowercase words. Abbreviations become full Spanish words, and
 * numbers and unit-prefixed amounts are spelled out through NumberSpeller. The result then passes
 * through AddressNormalizer, and the configured unit symbol is stripped. Unit, separators and
 * currency name come from AppPreferences, so the same address can give different text per region.
 * The class also plays short raw sound resources, blocking the caller until each one finishes.
 */
package com.solvovo.tappsista.invitations;

import android.content.Context;
import android.media.MediaPlayer;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressUtils {
  /**
   * Runs the same pipeline as normalizeAddress but expands abbreviations first. The unit is
   * lowercased before it is removed because joinWords lowercases every token; e.g. with unit "$",
   * any "$" left in the result is deleted and the ends trimmed.
   */
  public static String expandAndNormalize(Context context, String passengerAddress) {
    AppPreferences appPreferences = new AppPreferences(context);
    final String expandedAddress = expandAbbreviations(passengerAddress);
    final String normalizedAddress = normalizeTokens(expandedAddress, appPreferences);
    final String address = AddressNormalizer.normalize(normalizedAddress);
    final String unit = appPreferences.getUnit().toLowerCase();

    return address.replace(unit, "").trim();
  }

  public static String normalizeAddress(Context context, String passengerAddress) {
    AppPreferences appPreferences = new AppPreferences(context);
    final String normalizedAddress = normalizeTokens(passengerAddress, appPreferences);
    final String address = AddressNormalizer.normalize(normalizedAddress);
    final String unit = appPreferences.getUnit().toLowerCase();

    return address.replace(unit, "").trim();
  }

  /**
   * The replacements are plain, case-sensitive substring swaps applied in order, and the spaces
   * around each inserted word keep it apart from its neighbours. E.g. "cll 5 #12-30" becomes "
   * calle  5  número 12 30"; the extra spaces collapse later in the whitespace split.
   */
  private static String expandAbbreviations(String passengerAddress) {
    return passengerAddress.replace("#", " número ")
        .replace(" no ", " número ")
        .replace(" No ", " número ")
        .replace(" nO ", " número ")
        .replace(" no. ", " número ")
        .replace(" No. ", " número ")
        .replace(" NO. ", " número ")
        .replace(" nO. ", " número ")
        .replace("-", " ")
        .replace("kra", " carrera ")
        .replace("cra", " carrera ")
        .replace("cll", " calle ")
        .replace("apt", " apartamento ");
  }

  /**
   * The calling thread spins until the sound ends, then releases the player. MediaPlayer.create
   * returns null when the resource cannot be played, and start() then throws.
   */
  public static void playWhistle(Context context, boolean isMvic) {
    MediaPlayer mediaPlayer;

    if (isMvic) {
      mediaPlayer = MediaPlayer.create(context, R.raw.voucher_whistle);
    } else {
      mediaPlayer = MediaPlayer.create(context, R.raw.whistle);
    }

    mediaPlayer.start();

    // Blocks until playback finishes
    while (mediaPlayer.isPlaying()) {

    }
    // Releasing only after the loop sees playback stop keeps the player from being freed
    // mid-sound.
    mediaPlayer.release();
  }

  /**
   * Uses the same blocking start, wait and release sequence as playWhistle, with the reminder
   * sound.
   */
  public static void playReminder(Context context) {
    MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.reminder);

    mediaPlayer.start();

    // Blocks until playback finishes
    while (mediaPlayer.isPlaying()) {

    }
    mediaPlayer.release();
  }

  public static String normalizeTokens(String address, AppPreferences appPreferences) {
    String unit = appPreferences.getUnit();
    // Escapes "$" and "." so the unit can sit inside a regex; any other regex metacharacters in
    // the unit are left unescaped.
    unit = unit.replace("$", "\\$");
    unit = unit.replace(".", "\\.");

    // Removes spaces after the unit, e.g. "$ 5.000" becomes "$5.000", so the amount stays one
    // token for the split below.
    address = address.replaceAll(unit + " +", unit);

    final String[] tokens = address.split("\\s+");
    final int tokensCount = tokens.length;

    // Each token is normalized on its own, then joinWords lowercases the rejoined string.
    for (int i = 0; tokensCount > i; i++) {
      tokens[i] = normalizeToken(tokens[i], appPreferences);
    }

    return joinWords(tokens);
  }

  private static String normalizeToken(String token, AppPreferences appPreferences) {
    final String separator = "\\" + appPreferences.getSeparator();
    final String decimalSeparator = "\\" + appPreferences.getDecimalSeparator();
    final String unit = appPreferences.getUnit();
    final String currencyName = appPreferences.getCurrencyName();

    // Matches one optional thousands group, digits, and up to two decimals. E.g. with "." as
    // separator and "," as decimal separator, "12.500,50" matches as "12.", "500" and ",50". Each
    // separator is escaped with a leading backslash.
    final String REGEX_1 = "((\\d+" + separator + ")?\\d+(" + decimalSeparator + "{1}\\d{0,2})?)";
    Pattern pattern1 = Pattern.compile(REGEX_1);
    // Both matchers run on the original token
    Matcher matcher1 = pattern1.matcher(token);

    String unitReplacement = unit.replace("$", "\\$");
    unitReplacement = unitReplacement.replace(".", "\\.");
    // Uses the same number shape but requires the unit first, with optional spaces between the
    // unit and the digits.
    final String REGEX_2 = "(" + unitReplacement + "( )*(\\d+" + separator + ")?\\d+(" + decimalSeparator + "{1}\\d{0,2})?)";
    Pattern pattern2 = Pattern.compile(REGEX_2);
    Matcher matcher2 = pattern2.matcher(token);

    // The unit-prefixed amount is spelled with isMVIC true before plain numbers are handled with
    // false.
    token = replaceNumbers(appPreferences.getContext(), token, matcher2, true, appPreferences.getUnit(), currencyName);

    token = replaceNumbers(appPreferences.getContext(), token, matcher1, false, appPreferences.getUnit(), currencyName);

    token = token.trim();


    return token;
  }

  /**
   * Only the first match is used, and its groups 0 through groupCount-1 are visited. Each non-null
   * group has the unit stripped. If 1 to 8 characters remain, the value is parsed and spelled;
   * otherwise it is kept as digits padded with spaces, e.g. "123456789" stays numeric. Every
   * occurrence of the group text in the token is replaced.
   */
  private static String replaceNumbers(Context context, String token, Matcher matcher, boolean isMVIC, String unit, String currencyName) {
    if (matcher.find()) {
      for (int i = 0; matcher.groupCount() > i; i++) {
        String curNumber = matcher.group(i);

        if (curNumber != null) {

          String curNumberCopy = curNumber.replace(unit, "");

          if (curNumberCopy.length() > 0 && curNumberCopy.length() < 9) {
            curNumberCopy = " " + NumberSpeller.toWords(parseNumber(context, curNumberCopy), isMVIC, currencyName) + " ";
          } else {
            curNumberCopy = " " + curNumberCopy + " ";
          }
          token = token.replace(matcher.group(i), curNumberCopy);
        }
      }
    }
    return token;
  }

  /**
   * Prefixes each token with a space, lowercases the whole string and trims the leading space; an
   * empty array gives an empty string.
   */
  public static String joinWords(String[] tokens) {
    String joinedWords = "";
    for (String token : tokens) {
      joinedWords += " " + token;
    }

    joinedWords = joinedWords.toLowerCase().trim();
    return joinedWords;
  }

  /**
   * Delegates to the current region's parsePrice, so the separators are read according to that
   * region.
   */
  private static double parseNumber(Context context, String value) {
    return TappsistaApplication.getRegion(context.getApplicationContext()).parsePrice(value);
  }
}
