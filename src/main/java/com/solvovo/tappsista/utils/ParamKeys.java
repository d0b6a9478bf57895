/*
 * Groups the server's form-field names into two nested holders, a check-in set and a sign-up set.
 * The fields the two share are aliases in the sign-up set of the check-in constants, so both
 * requests always send the same names.
 */
package com.solvovo.tappsista.utils;

/**
 * Names of the form fields sent to the server, as "name:value" entries of ServerController's
 * out_data, so no name may contain ':'.
 */
public class ParamKeys {

    /**
     * Check-in (login) fields.
     */
    public static class ExtraKeys {
        /**
         * These are compile-time constant strings that the compiler copies into calling classes,
         * so callers must be recompiled after a change.
         */
        public static final String ID_NUMBER = "cedula";
        public static final String PASSWORD = "password";
        public static final String DEVICE_KEY = "device_key";
        public static final String SENDER_ID = "sender_id";
    }

    /**
     * Sign-up form fields; the device fields are also sent at check-in.
     */
    public static class ProfileFormKeys {
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        /**
         * Aliasing the check-in constant instead of repeating the literal keeps a renamed check-in
         * field in step with sign-up.
         */
        public static final String ID_NUMBER = ExtraKeys.ID_NUMBER;
        public static final String PASSWORD = ExtraKeys.PASSWORD;
        public static final String PHONE = "phone_number";
        public static final String PHONE_2 = "phone_number_2";
        public static final String CITY_ID = "city_id";
        public static final String EMAIL = "email";
        public static final String PLATES = "plates";
        // The app version, sent at check-in under the same name.
        public static final String APP_VERSION = "v";
        public static final String MANUFACTURER = "manufacturer";
        public static final String MODEL = "model";
        public static final String OS_VERSION = "os_version";
        public static final String INITIAL_FLAG = "initial_flag";
        /**
         * The device fields are aliased the same way: a change in ExtraKeys carries over to both
         * forms.
         */
        public static final String DEVICE_KEY = ExtraKeys.DEVICE_KEY;
        public static final String SENDER_ID = ExtraKeys.SENDER_ID;
    }
}
