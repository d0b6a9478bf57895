/*
 * Defines the fixed text labels for analytics events, grouped by the kind of screen element or
 * alert they come from. Each nested group builds its labels by joining a category constant from
 * the outer class, a ": " and a short action text. Changing a category prefix therefore changes
 * every label built from it. All values are compile-time constants, so code that reads them
 * inlines the text and must be recompiled after an edit.
 */
package com.solvovo.tappsista.analytics;

public class EventLabels {
    /**
     * Category prefixes that the nested groups join into labels; for example TEXT_VIEW gives
     * "TextView: Recover Password".
     */
    public static final String BUTTON = "Button";
    public static final String TEXT_VIEW = "TextView";
    public static final String IMAGE_VIEW = "ImageView";
    public static final String OPTION_ITEM_MENU = "OptionItemMenuRydo";

    /**
     * Alert names used as prefixes for the two alert groups below; for example INVITATION_ALERT
     * gives "InvitationAlert: Close Invitation".
     */
    public static final String INVITATION_ALERT = "InvitationAlert";
    public static final String RECOVER_PASSWORD_ALERT = "RecoverPasswordAlert";

    /**
     * Non-static inner class that holds only constants, so its labels can be read through the
     * class name without an EventLabels instance.
     */
    public class RecoverPasswordAlertLabels{
        public static final String RECOVER_PASSWORD_OK = RECOVER_PASSWORD_ALERT + ": Button OK";
        public static final String RECOVER_PASSWORD_CANCEL = RECOVER_PASSWORD_ALERT + ": Button Cancel";
        public static final String RECOVER_PASSWORD_CALL_SUPPORT = RECOVER_PASSWORD_ALERT + ": Button Call Rydo";
    }

    public class InvitationAlertLabels{
        public static final String LESS_THAN_5_MINUTES = INVITATION_ALERT + ": Less than 5 minutes";
        public static final String BETWEEN_5_AND_10_MINUTES = INVITATION_ALERT + ": Between 5 and 10 minutes";
        public static final String CLOSE_INVITATION = INVITATION_ALERT + ": Close Invitation";
        public static final String ACCEPT_INVITATION = INVITATION_ALERT + ": Accept Invitation";
        public static final String REJECT_INVITATION = INVITATION_ALERT + ": Reject Invitation";
        /**
         * This label ends with "= ", so any value placed after it reads as part of the same label.
         */
        public static final String LISTVIEW_BOOKING_CLICK = INVITATION_ALERT + ": Click ListView Bookings Position = ";
        public static final String REMOVE_BOOKING_FROM_LISTVIEW = INVITATION_ALERT + ": Remove Booking from ListView";
    }

    /**
     * Labels for options menu entries, each built from OPTION_ITEM_MENU plus ": ".
     */
    public class OptionItemMenuLabels{
        public static final String EDIT_PROFILE = OPTION_ITEM_MENU + ": Edit Profile";
        public static final String MY_ACCOUNT = OPTION_ITEM_MENU + ": My Account";
        public static final String CALL_SUPPORT = OPTION_ITEM_MENU + ": Call Rydo";
        public static final String HELP = OPTION_ITEM_MENU + ": Help Rydo";
        public static final String DRIVER_ZONE = OPTION_ITEM_MENU + ": Zone Rydo Driver";
        public static final String TUTORIAL = OPTION_ITEM_MENU + ": Tutorial Rydo";
        public static final String RECENT_MESSAGES = OPTION_ITEM_MENU + ": Recent Rydo Messages";
        public static final String LOG_OUT = OPTION_ITEM_MENU + ": Log out";
        public static final String FARE_TABLE_LIMA = OPTION_ITEM_MENU + ": Fare Table Lima";

    }

    public class ImageViewLabels{
        public static final String OPEN_MAIN_MENU = IMAGE_VIEW + ": Open Rydo Menu";
    }

    public class TextViewLabels{
        public static final String DRIVER_NAME_LOGOUT = TEXT_VIEW + ": Driver Name Logout";
        public static final String EXPIRED_ACCOUNT_BANNER = TEXT_VIEW + ": Expired Account From Banner";
        public static final String RECOVER_PASSWORD = TEXT_VIEW + ": Recover Password";
        public static final String HELP_TEXT = TEXT_VIEW + ": Help Rydo";
        public static final String TUTORIAL_TEXT = TEXT_VIEW + ": Tutorial Rydo";
    }

    /**
     * Unlike the other groups, most of these labels spell out "Button: " literally instead of
     * joining the BUTTON constant.
     */
    public class ButtonLabels{
        public static final String REJECT_USER_RATING = "Button: Reject user rating";
        /**
         * These three begin with ": " and hold no category text of their own.
         */
        public static final String PANIC_VIEW = ": Panic View";
        public static final String PANIC_QRF = ": Panic QRF";
        public static final String PANIC_QR6 = ": Panic QR6";
        public static final String PANIC_QR7 = ": Panic QR7";
        public static final String BUSY_AVAILABLE = "Button: Busy/Available";
        public static final String REFERRAL = "Button: Referral";
        public static final String EMERGENCY = "Button: Emergency";
        public static final String LOG_IN = "Button: Log In";
        public static final String LOGIN_REGISTER_BUTTON = "Button: Login Button Register";
        public static final String REGISTER_FROM_REGISTER_ACTIVITY = "Button: Register from RegisterActivity";
        public static final String ALERT_LOCATION_DISABLE_SPLASH = "Button: Alert Location Disable SplashActivity";
        public static final String ALERT_SPLASH_TAXI_DRIVER = "Button: Alert SplashActivity I'm Taxi Driver";
        public static final String ALERT_SPLASH_USER = "Button: Alert SplashActivity I'm User";
        public static final String ALERT_SPLASH_PLAY_STORE = "Button: Alert SplashActivity Go to Google Play Store";
        public static final String ALERT_SPLASH_EXIT = "Button: Alert SplashActivity Exit Rydo";
        public static final String UPLOAD_PROFILE_PHOTO = "Button: Upload Profile Photo";
        public static final String SAVE_EDIT_PROFILE = "Button: Saving and Editing Profile";

        public static final String OPEN_WAZE = "Button: Open Waze";
        public static final String OPEN_ZOOM_ADDRESS = "Button: Open Zoom Address";
        public static final String ARRIVE = "Button: Arrive";
        public static final String OPEN_CHAT = "Button: Open Chat";
        public static final String REJECT_CHAT = "Button: Reject Chat";
        public static final String OPEN_REPORT_PROBLEM = "Button: Open Report a Problem";
        public static final String CONFIRM_CODE = "Button: Confirm Code";
        public static final String OPEN_STANDARD_CHAT_MESSAGES = "Button: Open standard chat messages";
        public static final String OPEN_FINISH_BOOKING_ACTIVITY = "Button: Open FinishBookingActivity";
        public static final String OPEN_CHARGES_FINISH_BOOKING_ACTIVITY = "Button: Open Charges FinishBookingActivity";
        public static final String FINISH_BOOKING = "Button: Finish Booking";
        public static final String SHOW_USER_RATING = "Button: Show user rating";
        public static final String ACCEPT_USER_RATING = "Button: Accept user rating";
    }
}
