/*
 * Checks nine-character numbers starting with 9, plates of seven characters with a dash at index
 * 3, and decimal prices whose fraction has the stored precision and ends in 5 or 0. Separator and
 * precision come from AppPreferences each time, and the input filter allows only digits and that
 * separator.
 */
package com.solvovo.tappsista.countries;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.InputValidator;

public class PriceValidator extends InputValidator {

	 private static final int    PLATE_LENGTH 	 = 7;
	 private static final int    NUMBER_LENGTH 	 = 9;
	 private static final String NUMBER_PREFIX 	 = "9";
	 private static final int    ZERO_DIGIT 		 = 0;
	 private static final int    FIVE_DIGIT 		 = 5;
	 private static final String SEPARATOR 			 = "-";
	 private static final char   SEPARATOR_CHAR 	 = '-';

	 public static boolean isNumeric(String str) {
	  // "912345678" passes; only length and the leading "9" are checked.
	  return (str.length() == NUMBER_LENGTH)	 &&
		  (str.startsWith(NUMBER_PREFIX));
	 }

	 public static boolean isValidDashedPlate(String str) {
	  boolean isValid = false;
	  // The dash must sit at index 3, so the part before it has exactly three characters.
	  if (str.length() == PLATE_LENGTH && str.charAt(3) == SEPARATOR_CHAR) {
	   String beforeSeparator = str.split(SEPARATOR)[0];
	   String afterSeparator  = str.split(SEPARATOR)[1];
	   if (beforeSeparator.matches("^[a-zA-Z0-9]*$") &&
			   afterSeparator.matches("^[a-zA-Z0-9]*$")) {

	    String firstChar = String.valueOf(beforeSeparator.charAt(0));
	    String secondChar= String.valueOf(beforeSeparator.charAt(1));
	    String thirdChar = String.valueOf(beforeSeparator.charAt(2));

	    // Two plate shapes pass: letter, digit, letter then digits, as "A1B-234", or three letters
	    // then digits, as "ABC-123".
	    isValid = (firstChar.matches("[a-zA-Z]+") && isAllDigits(secondChar) && thirdChar.matches("[a-zA-Z]+") && isAllDigits(afterSeparator)) ||
				  (beforeSeparator.matches("[a-zA-Z]+")	&& isAllDigits(afterSeparator));
	   }
	  }
	  return isValid;
	 }

	 public static boolean isValidRoundedPrice(String str, Activity activity) {
	  AppPreferences appPreferences = new AppPreferences(activity.getApplicationContext());
	  char separator = appPreferences.getDecimalSeparator().trim().charAt(0);
	  int  precision = appPreferences.getPrecision();

	  // No separator means true; otherwise the separator must pass hasSingleOccurrence and not end
	  // the text, and the fraction must have exactly precision digits ending in 5 or 0. With '.'
	  // and precision 2, "12.50" passes while "12.53" and "12.5" fail. '.' is escaped because
	  // split takes a regular expression.
	  return !str.contains(String.valueOf(separator)) ? true : hasSingleOccurrence(str, separator) && str.charAt(str.length()-1) != separator ? str.split( separator == '.' ? "\\.": String.valueOf(separator))[1].length() == precision && (str.split(separator == '.' ? "\\.": String.valueOf(separator))[1].endsWith(String.valueOf(FIVE_DIGIT)) || str.split(separator == '.' ? "\\.": String.valueOf(separator))[1].endsWith(String.valueOf(ZERO_DIGIT))): false;
	 }

	 public static InputFilter getPriceFilter(final Activity activity) {

	  return new InputFilter() {

	   @Override
	   public CharSequence filter(CharSequence source, int start, int end,
			 Spanned dest, int dstart, int dend) {

	    // Reads the separator on each call, so a changed setting applies at once; a blank value
	    // makes charAt(0) throw.
	    AppPreferences appPreferences = new AppPreferences(activity.getApplicationContext());
	    char separator = appPreferences.getDecimalSeparator().trim().charAt(0);

	    for (int i = start; i < end; i++) {
	     // Any character other than a digit or the separator rejects the whole inserted chunk.
	     if (!Character.isDigit(source.charAt(i)) && source.charAt(i)!=separator) {
	      return "";
	     }
	    }
	    return null;
	   }
	  };
	 }

}
