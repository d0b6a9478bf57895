/*
 * Holds the Colombia checks that Country.COLOMBIA delegates to: phone numbers of ten characters
 * beginning with 3, plates of three letters then three digits, prices that are whole multiples of
 * 100, and a digits-only input filter taken from InputValidator.
 */
package com.solvovo.tappsista.countries;

import android.app.Activity;
import android.text.InputFilter;

import com.solvovo.tappsista.utils.InputValidator;

public class PhoneAndPlateValidator extends InputValidator {

	 private static final int PLATE_LENGTH = 6;
	 private static final int PHONE_LENGTH = 10;

	 private static final String PHONE_PREFIX = "3";

	 public static boolean isPhone(String str) {
	  // Only length and the leading "3" are checked, so "3001234567" passes.
	  return (str.length() == PHONE_LENGTH)	 &&
		  (str.startsWith(PHONE_PREFIX));
	 }

	 public static boolean isPlate(String str) {
	  boolean isValid = false;
	  // Requires six ASCII letters or digits before splitting into two halves of three.
	  if (str.length() == PLATE_LENGTH && str.matches("^[a-zA-Z0-9]*$")) {
	   String firstThree = str.substring(0, 3);
	   String secondThree = str.substring(3);
	   // Letters first, digits last: "ABC123" passes, "123ABC" fails.
	   isValid = firstThree.matches("[a-zA-Z]+") && isAllDigits(secondThree);
	  }
	  return isValid;
	 }

	 /**
	  * The activity is ignored; the filter comes from InputValidator.createDigitsOnlyFilter().
	  */
	 public static InputFilter getInputFilter(Activity activity) {
	  return createDigitsOnlyFilter();
	 }

	 public static boolean isRoundPrice(String str){
	  // "12300" gives true and "12350" false; digit strings beyond the int range make
	  // Integer.valueOf throw NumberFormatException.
	  return isAllDigits(str) ? Integer.valueOf(str) % 100 == 0 : false;
	 }

}
