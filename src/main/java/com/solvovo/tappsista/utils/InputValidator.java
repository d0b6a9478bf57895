/*
 * Checks user input: static predicates test strings against length, digit and email rules,
 * hasEmptyFields scans the direct children of a form, and InputFilter instances block typed or
 * pasted text that breaks a character rule. Each filter works all or nothing on the inserted
 * chunk: it returns an empty string to drop the whole chunk if any character fails, and null to
 * accept it unchanged.
 */
package com.solvovo.tappsista.utils;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;

import java.util.regex.Pattern;

public class InputValidator {
    public static final int MIN_LENGTH_SHORT = 3;
    public static final int MIN_LENGTH_MEDIUM = 4;
    public static final int MAX_LENGTH = 12;
    public static final int MIN_LENGTH_LONG = 5;
    protected static final String ALPHANUMERIC_PATTERN = "^[a-zA-Z0-9]*$";
    protected static final String ALPHABETIC_PATTERN = "[a-zA-Z]+";
    /**
     * Child position that hasEmptyFields skips; it counts all children, not only EditTexts.
     */
    private static final int EXCLUDED_CHILD_INDEX = 6;

    /**
     * Accepts 5 to 12 characters that parse as a double, e.g. "12345" passes and "1234" fails on
     * length. Because parseDouble also takes signs, a decimal point and exponents, "1.5e3" passes
     * too. A null code throws NullPointerException.
     */
    public static boolean isValidNumericCode(String code) {
        boolean is_valid = false;
        // Checks the code's length.
        if (code.length() > MIN_LENGTH_MEDIUM && code.length() <= MAX_LENGTH) {
            // Checks that the code is a valid number.
            is_valid = isNumeric(code);
        }
        return is_valid;
    }

    private static boolean isNumeric(final String stringObject) {
        try {
            // Anything parseDouble accepts counts as numeric, including surrounding whitespace and
            // "NaN".
            Double.parseDouble(stringObject);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public static boolean hasMinimumLength(String content) {
        // True for five or more characters.
        return content.length() >= InputValidator.MIN_LENGTH_LONG;
    }

    public static boolean isAllDigits(String content) {
        final int length = content.length();

        for (int i = 0; i < length; i++) {
            // Character.isDigit also accepts non-ASCII digits.
            if (!Character.isDigit(content.charAt(i))) {
                return false;
            }
        }
        // An empty string skips the loop and returns false here.
        return (length > 0);
    }

    public static boolean isDecimalNumber(String content) {
        // One or more digits, then optionally one dot and more digits; matches() needs the whole
        // string to fit, so "12." and ".5" fail.
        return Pattern.matches("\\d+(\\.{1}\\d+)?", content);
    }

    public static boolean isLongNonNumeric(String content) {
        // True for more than three characters that do not parse as a number, e.g. "abcd" is true
        // and "1234" is false.
        return content.length() > InputValidator.MIN_LENGTH_SHORT
                && !isNumeric(content);
    }

    /**
     * Validates an email address with {@link Patterns#EMAIL_ADDRESS} and
     * rejects addresses starting with a dot.
     * 
     * @param target
     *            an possible email address
     * @return true if email address is valid, otherwise false
     */
    public static boolean isValidEmail(CharSequence target) {
        // The order of the checks keeps charAt(0) from running on null or empty input.
        return (target != null && !TextUtils.isEmpty(target)
                && Patterns.EMAIL_ADDRESS.matcher(target).matches() && target
                .charAt(0) != '.');
    }

    /**
     * Method to check the presence of empty fields.
     * @param rootView the ViewGroup containing all the EditTexts.
     * @return true if empty fields are present.
     */
    public static boolean hasEmptyFields(ViewGroup rootView) {
        int emptyFields = 0;
        // Only direct children are checked, so EditTexts nested in child layouts are not visited.
        // A field holding only spaces does not count as empty.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            if (i != EXCLUDED_CHILD_INDEX) {
                View currentView = rootView.getChildAt(i);
                if (currentView instanceof EditText) {
                    EditText currentField = (EditText) currentView;
                    if (currentField.getText().toString()
                            .equalsIgnoreCase("")) {
                        emptyFields++;
                    }
                }
            }
        }
        return emptyFields > 0;
    }
    
    /**
     * Drops the whole inserted chunk if it has any space character, so pasting "a b" inserts
     * nothing.
     */
    public static final InputFilter NO_SPACE_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isSpaceChar(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };
    
    /**
     * Digits, spaces and punctuation in the chunk make the whole chunk be dropped.
     */
    public static final InputFilter LETTERS_ONLY_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetter(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };
    
    /**
     * Returns a new filter instance on each call, using the same all-or-nothing rule for digits.
     */
    public static InputFilter createDigitsOnlyFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
    }
    
    public static InputFilter createCountryDigitFilter(final Activity activity) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                // Preferences are read on every filter call, so a changed separator takes effect
                // at once. The stored separator must contain a non-blank character, because
                // charAt(0) runs after trim.
                AppPreferences appPreferences = new AppPreferences(activity.getApplicationContext());
                char separatorChar = appPreferences.getDecimalSeparator().trim().charAt(0);
                for (int i = start; i < end; i++) {
                    // Digits and the separator pass, e.g. with "," the chunk "12,5" is kept and
                    // "12.5" is dropped.
                    if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != separatorChar) {
                        return "";
                    }
                }
                return null;
            }
        };
    }
    
    /**
     * True only when the symbol appears exactly once, e.g. '.' in "1.5" gives true, while "1.5.2"
     * and "15" give false.
     */
    public static boolean hasSingleOccurrence(String string, char symbol) {
        int symbolCount = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == symbol) {
                symbolCount++;
            }
        }
        return symbolCount == 1;
    }

}
