/*
 * Keeps the driver app's settings and session data in a private SharedPreferences file, exposing
 * them as typed getters and setters that each open their own editor and apply the change. Country
 * setup, rates, fare zones, districts, fees and registration documents are saved as whole values
 * or JSON strings and parsed again on read, usually returning null or a default when parsing
 * fails. Push counts are gathered over five-minute windows by recordPushMetrics and posted through
 * the ServerController service when a window ends. Recent messages pass through the recentMessages
 * stack, which getRecentMessages must load before it is pushed or joined. A booking cache lives in
 * a second file named after the stored id.
 */
package com.solvovo.tappsista.models.contentProviders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvovo.tappsista.activities.DocumentInfo;
import com.solvovo.tappsista.activities.UserRegistration;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.countries.CountryHelper;
import com.solvovo.tappsista.easyMigration.model.MigrationData;
import com.solvovo.tappsista.easyMigration.remote.EasyServiceClient;
import com.solvovo.tappsista.preferences.DriverPreferencesTask;
import com.solvovo.tappsista.models.booking.FareZone;
import com.solvovo.tappsista.models.booking.TextLine;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.ServerResultReceiver;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppPreferences {

    /**
     * Returned by getVersion until setVersion has stored a value.
     */
    public static final String DEFAULT_VERSION = "---";
    /**
     * Opened once in the constructor; every instance getter and setter uses it, except the cache,
     * which uses its own per-id file.
     */
    private SharedPreferences preferences;
    /**
     * Used to open other preference files, read resources and strings, reach system services and
     * start the metrics service. setContext replaces it, but preferences stays bound to the file
     * opened with the first one.
     */
    private Context context;
    /**
     * Working copy rebuilt by getRecentMessages. pushRecentMessage and joinRecentMessages read
     * this field directly, so it must be loaded first; until then it is null.
     */
    private Stack<String> recentMessages;
    /**
     * Created on the first getCache call for the id stored at that moment; a later setId does not
     * move an existing cache to another file.
     */
    private BookingPreferences cache;
    /**
     * Cap kept by pushRecentMessage; the oldest message is dropped to make room for a new one.
     */
    private static final int  MAX_RECENT_MESSAGES = 10;

    /**
     * Static and built when the class loads, so the no-argument Handler binds to the looper of the
     * thread that loads this class. Its override passes each result straight to the superclass.
     */
    private static final ServerResultReceiver metricsReceiver= new ServerResultReceiver(new Handler()){
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
        }
    };

    public AppPreferences(Context context){
        this.context = context;
        // The file name must stay in step with isUpgraded, which opens the same file by name.
        preferences = context.getSharedPreferences("co.solvovo.tappsista", Context.MODE_PRIVATE);
    }

    // GENERAL METHODS

    public boolean isRegistered(){
        // "000" is the default marking no registration; any other stored id, even an empty string,
        // counts as registered.
        return !preferences.getString("id", "000").equals("000");
    }

    /**
     * resetSession removes this key, so the check reads false again after a session reset.
     */
    public boolean isDriverLoggedIn(){
        return !preferences.getString("driver_key", "No_login").equals("No_login");
    }

    /**
     * Reads a separate file, not the main one; clearTappsistaPreferences empties that same file,
     * after which this returns false.
     */
    public static boolean hasSavedCedula(Context context){
        SharedPreferences pref = context.getSharedPreferences("solvovo.tappsista", Context.MODE_PRIVATE);
        return pref.getString("cedula", null) != null;
    }

    /**
     * Static so it can be checked without building an instance; it reads the flag that setUpgraded
     * writes.
     */
    public static boolean isUpgraded(Context context){
        SharedPreferences pref = context.getSharedPreferences("co.solvovo.tappsista", Context.MODE_PRIVATE);
        return pref.getBoolean("upgraded", false);
    }


    public boolean isSalesman(){
        // Defaults to true when setSalesman has never run.
        return preferences.getBoolean("salesman",true);
    }

    public String getId(){return preferences.getString("id", "000");}
    public String getDriverKey(){return preferences.getString("driver_key", "No_login");}
    /**
     * Per-driver values use keys built as "driver#" + key + suffix; for driver key "abc" the email
     * lives under "driver#abc_email". The setters build the same keys, so the pattern must match
     * on both sides.
     */
    public String getDriverEmail(String driverKey){return preferences.getString("driver#" + driverKey + "_email", null);}
    public String getDriverName(String driverKey){return preferences.getString("driver#" + driverKey + "_name", null);}
    public String getVoucherCode(){return preferences.getString("voucher_code", null);}
    public String getDriverPhone(String driverKey){return preferences.getString("driver#" + driverKey + "_phone", null);}
    /**
     * Zero until something is stored; resetDriverTotal puts it back to 0.
     */
    public int getDriverTotal(String driverKey){return preferences.getInt("driver#" + driverKey + "_total", 0);}
    /**
     * Written only by setTimeIfNewDay; 0 means no time stored yet.
     */
    public long getTime(){return preferences.getLong("time", 0);}
    public String getStatisticsUrl(){return preferences.getString("statisticsURL", null);}

    /**
     * Returns an empty string when there is no telephony service; otherwise whatever
     * TelephonyManager reports, which needs the phone-state permission at run time.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String deviceID = "";
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE) );
        if (telephonyManager != null) {
            deviceID = telephonyManager.getDeviceId();
        }
        return deviceID;
    }

    public String getVersion() { return preferences.getString("Version", DEFAULT_VERSION);}

    // CHARGE

    public String getChargeMessage(){return preferences.getString("charge_message", null);}
    /**
     * An unset status reads as 1, which hasInsufficientCredit treats as allowing services.
     */
    public int getChargeStatus(){return preferences.getInt("charge_status", 1);}
    /**
     * Charge status 2 means the driver's credit does not cover new services; 1 and 3 allow them.
     */
    public boolean hasInsufficientCredit(){return getChargeStatus() == 2;}

    //STATUS ACTIVITY

    public int getStatusBooking(){ return preferences.getInt("statusBooking", 1);}
    public float getTimeBooking(){ return preferences.getFloat("timeBooking", 0);}

    /**
     * Splits the stored string on the marker and feeds each non-empty piece through
     * pushRecentMessage, so duplicates are dropped and the cap applies. The stored text begins
     * with the marker, so the first piece is empty and is skipped. For
     * "#SEPARATOR_PUSH_MESSAGES#a#SEPARATOR_PUSH_MESSAGES#b" the pieces are "", "a" and "b",
     * giving the stack [a, b]. The returned stack is the field itself, so changes a caller makes
     * to it show up in a later join.
     */
    public Stack<String> getRecentMessages() {
        recentMessages = new Stack<>();
        String messages = preferences.getString("recent_messages", null);
        if(messages != null){
            String[] arrMessages = messages.split("#SEPARATOR_PUSH_MESSAGES#");
            for(String message: arrMessages){
                if(!message.equals("")){
                    pushRecentMessage(message);
                }
            }

        }
        return recentMessages;
    }

    public boolean isPanicTutorialDisabled() {
        // Defaults to true, so the tutorial counts as disabled until it is set otherwise.
        return preferences.getBoolean("panic_tutorial_disabled", true);
    }

    public int getAutoBookingCounter(){
        return preferences.getInt("auto_booking_counter", 0);
    }


    //SETTERS

    public void setPanicTutorialDisabled(boolean state) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("panic_tutorial_disabled", state);
        editor.apply();
    }

    public void setAutoBookingCounter(int count){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("auto_booking_counter", count);
        editor.apply();
    }

    public void setTimeBooking(float time){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("timeBooking", time);
        editor.apply();
    }
    public void setStatusBooking(int status){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("statusBooking", status);
        editor.apply();
    }
    public void setVoucherCode(String voucherCode){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("voucher_code", voucherCode);
        editor.apply();
    }
    public void setGcmId(String gcmId){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gcmId", gcmId);
        // Saves the moment the push id was stored, in epoch milliseconds, next to the id in the
        // same apply.
        editor.putLong("gcm_timestamp", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }
    public void setId(String id){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("id", id);
        editor.apply();
    }
    public void setDriverKey(String driverKey){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("driver_key", driverKey);
        editor.apply();
    }
    public void setDriverEmail(String driverKey, String driverEmail){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("driver#" + driverKey + "_email", driverEmail);
        editor.apply();
    }
    public void setDriverName(String driverKey, String driverName){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("driver#" + driverKey + "_name", driverName);
        editor.apply();
    }
    public void setChargeMessage(String message){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("charge_message", message);
        editor.apply();
    }
    public void setChargeStatus(int status){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("charge_status", status);
        editor.apply();
    }

    public String getDriverCityName(){
        // An empty string means updateDriverCityName has not run or found no match.
        return preferences.getString("driver_city_name", "");
    }

    public void updateDriverCityName(int id){
        // When the id is not found or the resource cannot be read, an empty name is stored,
        // replacing any earlier one.
        String cityName = findCityName(id);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("driver_city_name", cityName);
        editor.apply();
    }

    /**
     * Scans the city list in the raw JSON resource chosen by CountryHelper and returns the name of
     * the first entry whose id matches. An entry without "id" counts as id 0, so a lookup for 0
     * stops at the first such entry. Any read or parse error is swallowed and gives an empty
     * string.
     */
    private String findCityName(int id){
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        String countryAbbreviation = appPreferences.getCountryAbbreviation();

        String cityName = "";
        int fileResourceId = 0;
        fileResourceId = CountryHelper.getCitiesResId();
        try {
            String cities = AppUtils.readRawResource(context, fileResourceId);
            JSONArray jsonArray = new JSONArray(cities);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int cityID = 0;
                if(jsonObject.has("id")){
                    cityID = jsonObject.getInt("id");
                }
                if(id == cityID){
                    if(jsonObject.has("name")){
                        cityName = jsonObject.getString("name");
                    }
                    i = jsonArray.length(); // get out of the loop
                }
            }

        } catch (Exception e) {

        }
        return cityName;
    }

    public static void clearTappsistaPreferences(Context context){
        // Clears the separate file that hasSavedCedula reads; the main file is untouched.
        SharedPreferences pref = context.getSharedPreferences("solvovo.tappsista", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    public void setDriverPhone(String driverKey, String driverPhone){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("driver#" + driverKey + "_phone", driverPhone);
        editor.apply();
    }
    public void setVersion(String version){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Version", version);
        editor.apply();
    }
    /**
     * The payment account numbers are stored as plain strings, and their getters return an empty
     * string when nothing has been saved.
     */
    public void setDaviPlataNumber(String daviPlataNumber){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("driverDaviPlataNumber", daviPlataNumber);
        editor.apply();
    }
    public void setTransferAvalNumber(String transferAvalNumber){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("driverTransferAvalNumber", transferAvalNumber);
        editor.apply();
    }

    public void saveCountryConfig(String urlBase, String num_emergency, String num_support,
                                  String countryAbbreviation, int countryCode, String polygon, String bucketName, String format,
                                  String currencyName, int precision, String unit, String separator, String decimal, String bucketNameDocuments, String registerDocuments){
        // One editor and one apply store the whole country setup together. The currency values go
        // under generic keys ("name", "precision", "unit", "separator", "decimal"), which
        // getCurrencyName and the formatting getters read back.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("url_base", urlBase);
        editor.putString("num_emergency", num_emergency);
        editor.putString("num_support", num_support);
        editor.putString("country_abbreviation", countryAbbreviation);
        editor.putInt("country_code", countryCode);
        editor.putString("polygon", polygon);
        editor.putString("bucket_name", bucketName);

        editor.putString("format", format);
        editor.putString("name", currencyName);
        editor.putInt("precision", precision);
        editor.putString("unit", unit);
        editor.putString("separator", separator);
        editor.putString("decimal", decimal);

        editor.putString("bucket_name_documents", bucketNameDocuments);
        editor.putString("register_documents", registerDocuments);
        editor.apply();
    }

    public void setLocationRadius(Double radius){
        SharedPreferences.Editor editor = preferences.edit();
        // The radius must not be null, because it is unboxed here; it is narrowed to float since
        // SharedPreferences has no double type.
        editor.putFloat("location_radius",radius.floatValue());
        editor.apply();
    }



    public void setLocationPeriod(int locationPeriod) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("location_period",locationPeriod);
        editor.apply();
    }

    public Float getLocationRadius(){
        // Defaults to 5000 when no radius has been saved; the value comes back boxed.
        return preferences.getFloat("location_radius",5000);
    }

    public int getLocationPeriod(){
        // Defaults to 45 when no period has been saved.
        return preferences.getInt("location_period",45);
    }

    public String getDocumentsBucketName(){
        return preferences.getString("bucket_name_documents", "");
    }

    public boolean isEmergencyButtonEnabled(){
        return preferences.getBoolean("emergency_button_status", false);
    }

    public String getUrlBase(String defaultValue){
        return preferences.getString("url_base", defaultValue);
    }

    public String getApiBaseUrl(){
        // Gives the fixed default base until saveCountryConfig has stored url_base, after which
        // the stored value wins.
        return this.getUrlBase("https://api.rides.example/api/v3/driver/");
    }

    public String getEmergencyNumber(){
        return preferences.getString("num_emergency", "");
    }

    public String getSupportNumber(){
        return preferences.getString("num_support", "");
    }

    public String getCountryAbbreviation(){
        return preferences.getString("country_abbreviation", "");
    }

    /**
     * Currency defaults (peso, precision 0, "$", "," for thousands, "." for decimals) apply until
     * saveCountryConfig has run.
     */
    public String getCurrencyName(){ return preferences.getString("name", "peso"); }

    public int getPrecision(){ return preferences.getInt("precision", 0); }

    public String getUnit(){ return preferences.getString("unit", "$"); }

    public String getSeparator(){ return preferences.getString("separator", ","); }

    public String getDecimalSeparator(){ return preferences.getString("decimal", "."); }

    public String getDaviPlataNumber(){
        return preferences.getString("driverDaviPlataNumber", "");
    }

    public String getTransferAvalNumber(){
        return preferences.getString("driverTransferAvalNumber", "");
    }

    public String getRecentBookings(){
        return preferences.getString("recent_bookings", "");
    }

    public int getTotalBookingsAlert(){
        return preferences.getInt("total_bookings_alert", 0);
    }
    public int getTotalBookingsList(){
        return preferences.getInt("total_bookings_list", 0);
    }

    public int getTotalPushesMetrics(){
        return preferences.getInt("total_pushes_metrics", 0);
    }

    public int getMinimumFare(){
        // The key keeps this spelling; both saveStandardRates and saveWhiteRates write to it, so
        // any rename must change all three places.
        return preferences.getInt("minumumFare", 0);
    }

    public int getChargeUnitPrice(){
        // Only saveStandardRates writes this key; after saveWhiteRates it keeps its earlier value,
        // or 0.
        return preferences.getInt("chargeUnitPrice", 0);
    }

    public int getNightHolidayCharge(){
        return preferences.getInt("nightHolidayCharge", 0);
    }

    public int getHomePickUp(){
        return preferences.getInt("homePickUp", 0);
    }

    public boolean isNightHolidayActive(){
        return preferences.getBoolean("nightHolidayState", false);
    }

    public int getChargeDistance(){
        return preferences.getInt("chargeDistance", 0);
    }

    public int getChargeTime(){
        return preferences.getInt("chargeTime", 0);
    }

    public int getTaxiType(){
        // Reads 1 after saveStandardRates, 2 after saveWhiteRates, and 0 before either has run.
        return preferences.getInt("taxiType", 0);
    }

    public int getMessagingService(){
        // Defaults to 5000 until one of the rate savers stores a value.
        return preferences.getInt("messagingService", 5000);
    }

    public String getLastDriverKey(){
        // Written by resetSession with the driver key that was active when the session was reset.
        return preferences.getString("lastDriverKey", null);
    }

    public int getConditionsVoucher(){
        return preferences.getInt("conditionsVoucher", 0);
    }

    /**
     * Expects a JSON array of objects with "name" and "file_name", plus "path_file" once
     * setDocumentPath has run; entries with a path get the three-argument DocumentInfo. Malformed
     * JSON, or an entry missing a required field, ends in the catch and returns null rather than a
     * partial list, so callers must handle null.
     */
    public List<DocumentInfo> getRegisterDocuments(){
        List<DocumentInfo> documentsList = new ArrayList<>();
        try {
            String documents = preferences.getString("register_documents", null);
            JSONArray jsonArray = new JSONArray(documents);
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject json = jsonArray.getJSONObject(i);
                String name = json.getString("name");
                String file_name = json.getString("file_name");
                if(json.has("path_file")){
                    String path = json.getString("path_file");
                    DocumentInfo documentInfo_i = new DocumentInfo(name, file_name, path);
                    documentsList.add(documentInfo_i);
                } else {
                    DocumentInfo documentInfo_i = new DocumentInfo(name, file_name);
                    documentsList.add(documentInfo_i);
                }

            }
        } catch (Exception e){
            documentsList = null;
        }
        return  documentsList;
    }

    /**
     * Expects [{"coordinates":[{"lat":..,"lon":..}],"startCharge":n}], where "lon" becomes the
     * longitude. Every zone is tagged "terminal". Any parse error returns null instead of a
     * partial list.
     */
    public List<FareZone> getTerminals(){
        List<FareZone> terminals = new ArrayList<>();
        try {
            String jsonTerminals = preferences.getString("jsonTerminals", null);
            JSONArray jsonArray = new JSONArray(jsonTerminals);
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray jsonArrayCoors = jsonObject.getJSONArray("coordinates");
                List<LatLng> coordinates = new ArrayList<>();
                for(int j = 0; j < jsonArrayCoors.length(); j++){
                    JSONObject jsonCoor = jsonArrayCoors.getJSONObject(j);
                    double lat = jsonCoor.getDouble("lat");
                    double lng = jsonCoor.getDouble("lon");
                    LatLng latLng = new LatLng(lat, lng);
                    coordinates.add(latLng);
                }
                int startCharge =jsonObject.getInt("startCharge");
                FareZone terminal = new FareZone(startCharge, "terminal", coordinates);
                terminals.add(terminal);
            }
        } catch (Exception e){
            terminals = null;
        }
        return terminals;
    }

    /**
     * Parses the same shape as getTerminals, but from jsonAirports, with each zone tagged
     * "airport". Both rate savers overwrite this JSON, and a parse error returns null.
     */
    public List<FareZone> getAirports(){
        List<FareZone> airports = new ArrayList<>();
        try {
            String jsonAirports = preferences.getString("jsonAirports", null);
            JSONArray jsonArray = new JSONArray(jsonAirports);
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray jsonArrayCoors = jsonObject.getJSONArray("coordinates");
                List<LatLng> coordinates = new ArrayList<>();
                for(int j = 0; j < jsonArrayCoors.length(); j++){
                    JSONObject jsonCoor = jsonArrayCoors.getJSONObject(j);
                    double lat = jsonCoor.getDouble("lat");
                    double lng = jsonCoor.getDouble("lon");
                    LatLng latLng = new LatLng(lat, lng);
                    coordinates.add(latLng);
                }
                int startCharge =jsonObject.getInt("startCharge");
                FareZone airport = new FareZone(startCharge, "airport", coordinates);
                airports.add(airport);
            }
        } catch (Exception e){
            airports = null;
        }
        return airports;
    }

    // BOOKINGS LIST

    public void clearRecentBookings(){
        SharedPreferences.Editor editor = preferences.edit();
        // After removal getRecentBookings falls back to an empty string.
        editor.remove("recent_bookings");
        editor.apply();
    }

    public void addRecentBooking(String bookingId){
        SharedPreferences.Editor editor = preferences.edit();
        // Appends with a leading space and no duplicate check: after clearing, adding "12" then
        // "34" stores " 12 34".
        editor.putString("recent_bookings", getRecentBookings() + " " + bookingId);
        editor.apply();
    }

    // METRICS
    public void recordPushMetrics(){
        // A window runs for five minutes from its first push. Inside it, the count grows and the
        // start time is stamped only when the count becomes 1. Once five minutes have passed, the
        // finished window's counts are sent first, while they are still stored. After that a new
        // window starts at count 1 and the alert and list counters go back to 0.
        if(isWithinInvitationWindow()){
            int pushesMetrics = getTotalPushesMetrics() + 1;
            SharedPreferences.Editor editor = preferences.edit();
            if (pushesMetrics == 1){
                editor.putLong("timestamp_push_count_invitations_solvovo", Calendar.getInstance().getTimeInMillis());
            }
            editor.putInt("total_pushes_metrics", pushesMetrics);
            editor.apply();
        }else{
            //send metrics if that is not the first push
            long pushCountTimestamp = getPushCountTimestamp();

            if(pushCountTimestamp != 0) {
                // Called before the reset editor is created, so the metrics it reads are still the
                // finished window's values.
                sendMetricsIfAvailable();
            }
            //reseting counts
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("timestamp_push_count_invitations_solvovo", Calendar.getInstance().getTimeInMillis());
            editor.putInt("total_pushes_metrics", 1);
            editor.putInt("total_bookings_alert", 0);
            editor.putInt("total_bookings_list", 0);
            editor.apply();
        }
    }

    private void sendMetricsIfAvailable() {
        // With no current activity nothing is sent, and the reset in recordPushMetrics then
        // discards that window's counts.
        if(TappsistaApplication.getCurrentActivity() != null){
            sendPushMetrics();
        }
    }

    /**
     * True when no window has started (timestamp 0) or less than five minutes have passed. With
     * the window stamped at time T, T + 299,999 ms is inside and T + 300,000 ms is outside because
     * the test uses >=. A clock set back gives a negative difference, which stays inside.
     */
    private boolean isWithinInvitationWindow() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long pushCountTimestamp =  getPushCountTimestamp();

        boolean insideSlotTime = true;
        int slotTime = 5 * 60 * 1000; // conversion to miliseconds
        if(pushCountTimestamp !=0 && (currentTime - pushCountTimestamp) >= slotTime){
            insideSlotTime = false;
        }
        return insideSlotTime;
    }

    public long getPushCountTimestamp(){
        return preferences.getLong("timestamp_push_count_invitations_solvovo", 0);
    }

    public void incrementBookingsAlert() {
        // Counts invitation alerts shown in the current window; recordPushMetrics resets it to 0
        // when a new window starts.
        int totalBookingsAlert = getTotalBookingsAlert() + 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("total_bookings_alert", totalBookingsAlert);
        editor.apply();
    }

    public void incrementBookingsList() {
        // Counts invitation pushes in the current window; it is reset together with the alert
        // counter.
        int totalBookingsList = getTotalBookingsList() + 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("total_bookings_list", totalBookingsList);
        editor.apply();
    }



    public void setStatisticsUrl(String statisticsUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("statisticsURL", statisticsUrl);
        editor.apply();
    }

    public void saveStandardRates(int chargeDistance, int chargeTime,
                                  int minFare, int chargeUnitPrice,
                                  int nightHolidayCharge, int homePickUp,
                                  int messagingService, String jsonAirports, String jsonTerminals){

        // Stores every standard rate and both zone JSON strings in one apply, and marks the rate
        // type as 1 for getTaxiType.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("chargeDistance", chargeDistance);
        editor.putInt("chargeTime", chargeTime);
        editor.putInt("minumumFare", minFare);
        editor.putInt("chargeUnitPrice", chargeUnitPrice);
        editor.putInt("nightHolidayCharge", nightHolidayCharge);
        editor.putInt("homePickUp", homePickUp);
        editor.putInt("messagingService", messagingService);
        editor.putString("jsonAirports", jsonAirports);
        editor.putString("jsonTerminals", jsonTerminals);
        editor.putInt("taxiType", 1);
        editor.apply();
    }

    public void saveWhiteRates(int whiteStartCharge, int minFare,
                               int chargeDistance, int chargeTime,
                               int chargeUnitPriceDistance,
                               int chargeUnitPriceTime,
                               int nightHolidayCharge, int homePickUp,
                               int messagingService, String jsonAirports, String jsonTerminals){
        // Writes its own start charge and separate distance and time unit prices, leaving
        // chargeUnitPrice as it was. It also replaces the shared zone JSON and sets the rate type
        // to 2.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("whiteStartCharge", whiteStartCharge);
        editor.putInt("minumumFare", minFare);
        editor.putInt("chargeDistance", chargeDistance);
        editor.putInt("chargeTime", chargeTime);
        editor.putInt("chargeUnitPriceDistance", chargeUnitPriceDistance);
        editor.putInt("chargeUnitPriceTime", chargeUnitPriceTime);
        editor.putInt("nightHolidayCharge", nightHolidayCharge);
        editor.putInt("homePickUp", homePickUp);
        editor.putInt("messagingService", messagingService);
        editor.putString("jsonAirports", jsonAirports);
        editor.putString("jsonTerminals", jsonTerminals);
        editor.putInt("taxiType", 2);
        editor.apply();
    }

    public List<DriverPreferencesTask.PreferenceItem> getAvailableFeatures() {
        // The "[]" default makes Gson return an empty list before anything is stored. The key
        // keeps the spelling used by setAvailableFeatures. Malformed JSON makes Gson throw, since
        // nothing here catches it.
        String jsonAvailableFeatures = preferences.getString("availabeFeatures", "[]");
        // The TypeToken subclass keeps the element type at run time, so Gson builds PreferenceItem
        // objects rather than generic maps.
        Type listType = new TypeToken<List<DriverPreferencesTask.PreferenceItem>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(jsonAvailableFeatures, listType);
    }

    public void setAvailableFeatures(String jsonAvailabeFeatures){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("availabeFeatures", jsonAvailabeFeatures);
        editor.apply();
    }

    @Nullable
    public MigrationData getMigrationData() {
        String json = preferences.getString("migration_data", null);
        // Gson returns null for a null string, so this is null until setMigrationData runs and
        // again after resetSession removes the key.
        return new Gson().fromJson(json, MigrationData.class);
    }

    public void setMigrationData(MigrationData migrationData) {
        String toJson = new Gson().toJson(migrationData);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("migration_data", toJson);
        editor.apply();
    }

    /**
     * Fetches the migration data for the stored driver id and this device in the background and
     * stores it. Without a stored id nothing is fetched; a failed or empty reply leaves the stored
     * data as it was.
     */
    public static void prepareMigration(Activity activity) {
        final AppPreferences appPreferences = new AppPreferences(activity.getApplicationContext());
        if (!appPreferences.isRegistered()) {
            return;
        }
        // The callback refers only to appPreferences, which is built on the application context,
        // so a slow reply keeps no reference to the activity.
        EasyServiceClient.fetchMigrationData(appPreferences.getId(), getDeviceId(activity), new Callback<MigrationData>() {
            @Override
            public void onResponse(Call<MigrationData> call, Response<MigrationData> response) {
                if (response.isSuccessful() && response.body() != null) {
                    appPreferences.setMigrationData(response.body());
                }
            }

            @Override
            public void onFailure(Call<MigrationData> call, Throwable t) {
            }
        });
    }


    public void addRecentMessage(String json) {
        // Reloads the stack from storage before pushing, so messages saved by other instances are
        // kept. The stored string is rewritten even when the message was a duplicate and nothing
        // changed.
        recentMessages = getRecentMessages();
        boolean isAdded = pushRecentMessage(json);
        String joinedMessages = joinRecentMessages();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("recent_messages", joinedMessages);
        editor.apply();
    }

    /**
     * Needs recentMessages to be loaded. A message equal to one already held is ignored and false
     * is returned. At the cap, the bottom element (the oldest) is removed before pushing: with
     * m1..m10 held, pushing m11 leaves m2..m11. Since every insertion comes through here, the
     * stack never holds more than ten messages.
     */
    public boolean pushRecentMessage(String json) {
        boolean result = false;
        int total = recentMessages.size();
        if(!recentMessages.contains(json)){
            if(total == MAX_RECENT_MESSAGES) {
                String firstMessage = recentMessages.firstElement();
                recentMessages.remove(firstMessage);
            }

            recentMessages.push(json);
            result = true;
        }

        return result;
    }

    /**
     * Puts the marker before each message, so the result starts with it and an empty stack gives
     * "". [a, b] becomes "#SEPARATOR_PUSH_MESSAGES#a#SEPARATOR_PUSH_MESSAGES#b", which
     * getRecentMessages splits back into a and b.
     */
    public String joinRecentMessages(){
        String result = "";
        for (int i = 0; i < recentMessages.size(); i++){
            result = result +"#SEPARATOR_PUSH_MESSAGES#"+recentMessages.elementAt(i);
        }
        return result;
    }

    public void resetDriverTotal(String driverKey) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("driver#" + driverKey + "_total", 0);
        editor.apply();
    }



    public void setTimeIfNewDay(long timeInMilli) {
        // Days are compared as yyyyMMdd strings in the device's default time zone. A stored 08:00
        // stays when called at 15:00 the same day, and is replaced on the first call of the next
        // day. As a result the stored time is the first one seen each day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        long timeActual = preferences.getLong("time", 0);
        if(timeActual != 0){
            Date date = new Date(timeActual);
            Date currentDate = new Date(timeInMilli);
            String dateString = simpleDateFormat.format(date);
            String currentDateString = simpleDateFormat.format(currentDate);
            if(dateString.equals(currentDateString)){
                return;
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("time", timeInMilli);
        editor.apply();
    }

    public void setNightHolidayState(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("nightHolidayState", state);
        editor.apply();
    }

    public void setUpgraded(boolean upgraded){
        // Writes the main file that the static isUpgraded reads.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("upgraded", upgraded);
        editor.apply();
    }

    public void setSalesman(boolean isSalesman){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("salesman", isSalesman);
        editor.apply();
    }

    private void initCache() {
        // Each driver id gets its own file, "co.solvovo.tappsista." plus the id; before
        // registration the id is "000". The local variable shadows the field, so the main
        // preferences are not replaced.
        String fileName = "co.solvovo.tappsista." + getId();
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        cache = new BookingPreferences(preferences);
    }

    public  BookingPreferences getCache() {
        // Lazy creation, so the id is read only on first use by this instance.
        if (cache == null) {
            initCache();
        }
        return cache;
    }

    public void resetSession(){
        // Keeps the outgoing key as lastDriverKey, or "No_login" if nobody was logged in, then
        // removes the login and migration data. Id, country setup and rates stay in place.
        String driverKey = getDriverKey();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastDriverKey", driverKey);
        editor.remove("driver_key");
        editor.remove("migration_data");
        editor.apply();
    }

    public void setBookingDecimalValue(String bookingDecimalValue){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("bookingDecimalValue", bookingDecimalValue);
        editor.apply();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The device's audio settings (AudioManager), whose mode a screen may switch while it is open.
     */
    public AudioManager getSoundSettings() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setContext(Context context) {
        // Only later resource, string and service lookups use the new context; preferences is not
        // reopened.
        this.context = context;
    }

    public String getBucketName() {
        return preferences.getString("bucket_name", "");
    }

    public int getVersionJsonCountryConfig() {
        // Returns 0 until setVersionJsonCountryConfig stores a version.
        return preferences.getInt("versionJsonCountryConfig", 0);
    }

    public void setDistricts(String jsonDistricts) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores raw JSON that getDistricts parses on each call.
        editor.putString("districts", jsonDistricts);
        editor.apply();
    }

    public void setFees(String jsonFees) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores raw JSON that getFee searches on each call.
        editor.putString("fees", jsonFees);
        editor.apply();
    }

    /**
     * Expects [{"id":..,"name":..}] and reads ids as strings. Any parse error returns null rather
     * than a partial list.
     */
    public List<TextLine> getDistricts(){
        List<TextLine> districts = new ArrayList<>();
        try {
            String sDistricts = preferences.getString("districts", null);
            JSONArray jsonArray = new JSONArray(sDistricts);
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String name = jsonObject.getString("name");
                TextLine textLine = new TextLine(id, name);
                districts.add(textLine);
            }
        } catch (Exception e){
            districts = null;
        }
        return  districts;
    }

    public String getFee(String origin, String destination){
        // This resource string is returned when no origin and destination pair matches or when the
        // fees cannot be read.
        String feeResult = context.getString(R.string.rate_empty_cost);
        // Finds origin entries equal to origin and, inside each, the destination whose "d" equals
        // destination, then formats its "v". For
        // [{"origin":"1","destinations":[{"d":"2","v":8500}]}], getFee("1","2") formats 8500. The
        // break only leaves the inner loop, so a later entry with the same origin can overwrite
        // the result.
        try {
            String fees = preferences.getString("fees", null);
            JSONArray jsonArray = new JSONArray(fees);
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String idOrigin = jsonObject.getString("origin");
                if(idOrigin.equals(origin)) {
                    JSONArray jsonArrayDestinations = jsonObject.getJSONArray("destinations");
                    for (int j = 0; j < jsonArrayDestinations.length(); j++) {
                        JSONObject destination_j = jsonArrayDestinations.getJSONObject(j);
                        String d = destination_j.getString("d");
                        if (d.equals(destination)) {
                            TappsistaApplication.getRegion(this.context);
                            AppPreferences appPreferences = new AppPreferences(this.context);
                            feeResult = CountryHelper.formatFare((float)destination_j.getDouble("v"), appPreferences);
                            break;
                        }
                    }
                }

            }
        } catch (Exception e){

        }
        return  feeResult;
    }

    public void setConditionsVoucher(int typeCondition) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("conditionsVoucher", typeCondition);
        editor.apply();
    }

    public void setLastLocation(double lat, double lon){
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as text so the full double survives, since SharedPreferences has no double type;
        // getLastLocation parses it back.
        editor.putString("latitude", String.valueOf(lat));
        editor.putString("longitude", String.valueOf(lon));
        editor.apply();
    }

    public void setSpeed(float speed) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("speed", speed);
        editor.apply();
    }

    public LatLng getLastLocation(Context context){
        // The fallback from LocationService is fetched even when stored coordinates exist, and is
        // used only for a coordinate that was never saved.
        LatLng lastLatLng = LocationService.getLastKnownLatLng(context);

        String currentLat = preferences.getString("latitude", lastLatLng.latitude+"");
        String currentLon = preferences.getString("longitude", lastLatLng.longitude+"");

        double lat = Double.parseDouble(currentLat);
        double lon = Double.parseDouble(currentLon);
        return new LatLng(lat, lon);
    }

    public void setRequestRidesConfiguration(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("request_rides_configuration", status);
        editor.apply();
    }

    public boolean isRequestRidesEnabled() {
        // Defaults to false until setRequestRidesConfiguration stores a value.
        return preferences.getBoolean("request_rides_configuration", false);
    }

    public void setVersionJsonCountryConfig(int versionCountryConfig) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("versionJsonCountryConfig", versionCountryConfig);
        editor.apply();
    }

    public void setDocumentPath(String path, String filename){
        // Sets "path_file" on the first document whose file_name matches, then writes the whole
        // array back, even when nothing matched. A read or parse error is swallowed and the stored
        // list is left unchanged. getRegisterDocuments then builds that entry with its path.
        try {
            String documents = preferences.getString("register_documents", null);
            JSONArray jsonArray = new JSONArray(documents);

            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject json = jsonArray.getJSONObject(i);
                String filename_i = json.getString("file_name");
                if(filename_i.equals(filename)){
                    json.put("path_file", path);
                    i = jsonArray.length();
                }
            }

            String docs_modifications = jsonArray.toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("register_documents", docs_modifications);
            editor.apply();

        } catch (Exception e){

        }

    }

    public void setProfilePhotoPath(String pathPhoto){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("path_profile_photo", pathPhoto);
        editor.apply();
    }

    public String getProfilePhotoPath(){
        // Returns an empty string when no photo path has been saved.
        return preferences.getString("path_profile_photo","");
    }

    public void setRegisterInformationFlag(boolean hasInformation){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("flag_register_information", hasInformation);
        editor.apply();
    }

    public boolean hasRegisterInformation(){
        // Defaults to false until setRegisterInformationFlag stores a value.
        return preferences.getBoolean("flag_register_information", false);
    }

    public void setPreviousRegisterInformation(UserRegistration user) {
        JSONObject json = null;
        try {
            // Parsing the output of toJson into a JSONObject means only valid JSON is stored. If
            // parsing fails, the exception is swallowed and the previous value stays.
            json = new JSONObject(user.toJson());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("previous_register_information", json.toString());
            editor.apply();
        } catch (Exception e){

        }
    }


    public UserRegistration getPreviousRegisterInformation(){
        UserRegistration previusUser = null;
        // Nothing stored reads as an empty string, and this method then returns null without
        // calling fromJson.
        String user_json = preferences.getString("previous_register_information", "");
        if(!TextUtils.isEmpty(user_json)) {
            previusUser = UserRegistration.fromJson(user_json);
        }
        return previusUser;

    }

    public void setRidesDisabled(boolean ridesDisabled){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("rides_disabled", ridesDisabled);
        editor.apply();
    }

    public boolean isRidesDisabled(){
        // Defaults to false until setRidesDisabled stores a value.
        return preferences.getBoolean("rides_disabled",false);
    }


    public void sendPushMetrics() {
        // Each value is sent as a "name:value" string in the out_data extra. The counts are read
        // at call time, which is why recordPushMetrics calls this before resetting them.
        List<String> params = new ArrayList<>();
        params.add("driver_key:"+ getDriverKey());
        params.add("total_pushes:"+ getTotalPushesMetrics());
        params.add("invitation_pushes:"+ getTotalBookingsList());
        params.add("shown_invitations:"+ getTotalBookingsAlert());
        params.add("day_timestamp:"+getPushCountTimestamp());

        // Starts ServerController as a service on the application context, sending a POST to a
        // fixed endpoint that does not depend on url_base; the reply goes to metricsReceiver.
        Intent commIntent = new Intent(context.getApplicationContext(), ServerController.class);
        // The cast holds because params was created as an ArrayList.
        commIntent.putStringArrayListExtra("out_data", (ArrayList<String>) params);
        commIntent.putExtra("uri", "https://api.rides.example/api/v3/driver/drivers/savepushmetrics");
        commIntent.putExtra("receiver", metricsReceiver);
        commIntent.putExtra("http_verb", "POST");
        context.getApplicationContext().startService(commIntent);
    }
}
