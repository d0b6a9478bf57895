/*
 * Checks plates, filters price input and validates decimal prices, with the decimal separator read
 * from AppPreferences on every check. Plates have six or seven letters or digits, three letters
 * first and digits at the end, and prices allow only digits and that separator.
 */
package com.solvovo.tappsista.countries;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.InputValidator;

public class PlateValidator extends InputValidator {

	 private static final int PLATE_SHORT_LENGTH = 6;
	 private static final int PLATE_LONG_LENGTH  = 7;

	 public static boolean isNumeric(String str) {
	  // True only for strings longer than seven characters.
	  return str.length() > PLATE_LONG_LENGTH;
	 }

	 public static boolean isValidPlate(String str) {
	  boolean isValid = false;
	  // Accepts six or seven ASCII letters or digits before splitting.
	  if ((str.length() == PLATE_SHORT_LENGTH || str.length() == PLATE_LONG_LENGTH) &&
			  str.matches("^[a-zA-Z0-9]*$")){
	   String firstThree = str.substring(0, 3);
	   // Tail starts at index 4, so "ABC1234" checks "234" and "ABC123" checks "23"; index 3 only
	   // has to be a letter or digit.
	   String lastThree = str.substring(4);
	   isValid = firstThree.matches("[a-zA-Z]+") && isAllDigits(lastThree);
	  }
	  return isValid;
	 }

	 public static InputFilter getPriceFilter(final Activity activity) {

	  return new InputFilter() {

	   @Override
	   public CharSequence filter(CharSequence source, int start, int end,
			 Spanned dest, int dstart, int dend) {

	    // A fresh AppPreferences is created on each filter call, so a changed separator takes
	    // effect immediately; a blank separator makes charAt(0) throw.
	    AppPreferences appPreferences = new AppPreferences(activity.getApplicationContext());
	    char separator = appPreferences.getDecimalSeparator().trim().charAt(0);

	    for (int i = start; i < end; i++) {
	     // One bad character rejects the whole inserted chunk by returning "", while null keeps
	     // the text as typed.
	     if (!Character.isDigit(source.charAt(i)) && source.charAt(i)!=separator) {
	      return "";
	     }
	    }
	    return null;
	   }
	  };
	 }

	 public static boolean isValidDecimal(String priceString, Activity activity){
	  AppPreferences appPreferences = new AppPreferences(activity.getApplicationContext());
	  char separator = appPreferences.getDecimalSeparator().trim().charAt(0);


	  // Text without the separator always passes; with it, the separator must pass
	  // hasSingleOccurrence and may not be the last character, so with '.' "12.5" passes and "12."
	  // fails.
	  return priceString.contains(String.valueOf(separator)) ?
			 hasSingleOccurrence(priceString, separator) && !(priceString.charAt(priceString.length() - 1) == (separator))
			 : true;
	 }

}
