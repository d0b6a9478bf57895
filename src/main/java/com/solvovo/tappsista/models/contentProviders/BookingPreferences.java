/*
 * Keeps the state of one booking in a SharedPreferences store, one key per value, so it lasts
 * until clearBookingData removes it. saveBooking and saveBookingRequest write a whole booking in
 * one edit, the single-value setters change parts of it, and the getters read each key back with a
 * fixed default when it is absent. Coordinates are kept as text. The route is a growing string of
 * "lat_lon" entries that appendLocationParams and parseLatLng turn back into the latest position.
 */
package com.solvovo.tappsista.models.contentProviders;

import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.utils.DirectInvitation;
import com.solvovo.tappsista.utils.InputValidator;

import java.util.ArrayList;

public class BookingPreferences {

	public final static String EMPTY_STRING = "";
	public final static int DEFAULT_STATUS = 0;
	public final static boolean DEFAULT_FLAG = false;
	public final static float DEFAULT_UNITS = 0;
	/**
	 * Every read and write goes through this store; setPreferences points all later calls at
	 * another one.
	 */
	private SharedPreferences preferences;
		
	public BookingPreferences(SharedPreferences preferences){
		this.preferences = preferences;
	}
	public SharedPreferences getPreferences() {
		return preferences;
	}

	public void setPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}
	/**
	 * Returns 0 if no status was ever written; clearBookingData leaves this key in place, so a
	 * status outlives the booking data.
	 */
	public int getStatus() {
		return preferences.getInt("status", DEFAULT_STATUS);
	}

	/**
	 * Coordinates are stored as text and come back null when absent, so callers must parse them
	 * and check for null.
	 */
	public String getLat() {
		return preferences.getString("lat", null);
	}
	public String getBookingType(){
		return preferences.getString("booking_type", null);
	}

	public String getBookingId(){
		return preferences.getString("booking_id", null);
	}

	public String getLon() {
		return preferences.getString("lon", null);
	}

	public String getNbh() {
		return preferences.getString("nbh", null);
	}

	public String getTime() {
		return preferences.getString("time", null);
	}

	public String getCode() {
		return preferences.getString("code", null);
	}

	public String getPass() {
		return preferences.getString("pass", null);
	}

	public String getAdd() {
		return preferences.getString("add", null);
	}

	public String getAd2() {
		return preferences.getString("ad2", null);
	}

	public String getFare() {
		return preferences.getString("fare", EMPTY_STRING);
	}

	public float getTip() {
		return preferences.getFloat("tip", 0);
	}
	/**
	 * Defaults to 1, unlike the int status, which defaults to 0.
	 */
	public int getSupportChat() {
		return preferences.getInt("supportChat", 1);
	}

	public String getDestAdd() {
		return preferences.getString("destadd", EMPTY_STRING);
	}

	public String getPaymentMethod() {
		return preferences.getString("payment_method", "0");
	}

	public String getRoute() {
		return preferences.getString("route", "");
	}

	public String getRecipientName() {
		return preferences.getString("recipient_name", "");
	}

	/**
	 * Boxes the stored float, which reads 0 when absent; clearBookingData does not remove this
	 * key.
	 */
	public Float getRouteTime() {
		return preferences.getFloat("routeTime", 0f);
	}
	public boolean isStatusMessaging() {
		return preferences.getBoolean("statusMessaging", false);
	}

	public float getUnitsBooking() {
		return preferences.getFloat("unitsBooking", 0);
	}

	public boolean isTipHelp() {
		return preferences.getBoolean("tiphelp", false);
	}

	/**
	 * While true, messages from the location reply are shown through the pickup display.
	 */
	public boolean isPending() {
		return preferences.getBoolean("pending", false);
	}

	/**
	 * "0", the default, makes every wrong secure code count towards the attempt limit.
	 */
	public String getCodeMode() {
		return preferences.getString("code_mode", "0");
	}

	/**
	 * Each setter opens its own editor and calls apply, so readers see the new value at once while
	 * the disk write runs in the background.
	 */
	public void setPending(boolean mode_pending) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("pending", mode_pending);
		editor.apply();
	}

	public void setLat(String lat) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("lat", lat);
		editor.apply();
	}

	public void setLon(String lon) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("lon", lon);
		editor.apply();
	}

	public void setTime(String time) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("time", time);
		editor.apply();
	}

	public void setAdd(String address) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("add", address);
		editor.apply();
	}

	public void setStatus(int status) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("status", status);
		editor.apply();
	}

	public void setPushEnabled(boolean push_enabled) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("push_enabled", push_enabled);
		editor.apply();
	}
	/**
	 * Joins the new text straight onto the stored route with no separator, so the caller must
	 * supply the ';' and the "lat_lon" form that parseLatLng expects; "4.6_-74.1" followed by
	 * ";4.7_-74.0" gives "4.6_-74.1;4.7_-74.0".
	 */
	public void appendRoute(String route){
		String history = getRoute();
		history += route;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("route", history);
		editor.apply();
	}

	public void setRouteTime(Float duration) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("routeTime", duration);
		editor.apply();
	}

	public void setUnitsBooking(String unitsBooking) {
		SharedPreferences.Editor editor = preferences.edit();
		// Text that InputValidator does not accept as a decimal is stored as 0: "2.5" stores 2.5f,
		// and "abc" stores 0.
		float value = InputValidator.isDecimalNumber(unitsBooking) ?
				Float.parseFloat(unitsBooking) : DEFAULT_UNITS;

		editor.putFloat("unitsBooking", value);
		editor.apply();
	}

	/**
	 * Removes the per-booking keys in one edit; status, routeTime, tiphelp and code_mode are not
	 * in the list and keep their values.
	 */
	public void clearBookingData() {
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove("push_enabled");
		edit.remove("lat");
		edit.remove("booking_id");
		edit.remove("booking_type");
		edit.remove("lon");
		edit.remove("nbh");
		edit.remove("time");
		edit.remove("code");
		edit.remove("pass");
		edit.remove("add");
		edit.remove("ad2");
		edit.remove("pending");
		edit.remove("fare");
		edit.remove("tip");
		edit.remove("destadd");
		edit.remove("payment_method");
		edit.remove("route");
		edit.remove("supportChat");
		edit.remove("statusMessaging");
		edit.remove("unitsBooking");
		edit.remove("recipient_name");
		edit.apply();
	}
	/**
	 * Writes all fields in one editor so they are applied together. The response must not be null,
	 * and a null tip throws when it is unboxed for putFloat. The "code" key receives the passenger
	 * phone, and booking_type is not touched.
	 */
	public void saveBooking(String bookingId, DirectInvitation response,
			String address, String passengerPhone, String passengerName, String nextAddress,
			Float tip, String fareType, String destAddress, String paymentMethodID,
			String route, int supportChat, boolean statusMessaging, String recipientName) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("booking_id", bookingId);
		edit.putString("pass", passengerName);
		edit.putString("add", address);
		edit.putString("ad2", nextAddress);
		edit.putString("nbh", response.getVehicleType()); // the "nbh" key holds
															// the vehicle type
		edit.putString("code", passengerPhone);
		edit.putString("fare", fareType);
		edit.putFloat("tip", tip);
		edit.putString("lat", response.getLatitude());
		edit.putString("lon", response.getLongitude());
		edit.putString("time",response.getTime());
		edit.putString("destadd", destAddress);
		edit.putString("payment_method", paymentMethodID);
		edit.putString("route", route);
		edit.putInt("supportChat", supportChat);
		edit.putBoolean("statusMessaging", statusMessaging);
		edit.putString("recipient_name",recipientName);
		edit.apply();
	}
	/**
	 * Tags the booking with the DirectInvitation booking type and stores the phone as booking_id;
	 * lat and lon are turned into text with String.valueOf.
	 */
	public void saveBookingRequest(String phone, String passenger,
								   String paymentMethodID, String address, double lat,
								   double lon, String airport, int supportChat) {

		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("booking_type", DirectInvitation.BookingType.TAG);
		edit.putString("booking_id", phone);
		edit.putString("pass", passenger);
		edit.putString("payment_method", paymentMethodID);
		edit.putString("add", address);
		edit.putString("lat", String.valueOf(lat));
		edit.putString("lon", String.valueOf(lon));
		edit.putInt("supportChat", supportChat);
		edit.apply();
	}
	/**
	 * Adds the latest known position to the given list and returns that same list; if neither the
	 * route nor the location history has a value, the list comes back unchanged.
	 */
	public ArrayList<String> appendLocationParams(ArrayList<String> parameters) {
		double lat;
		double lon;
		String location;
		location = getRoute();
		// The saved route is preferred; the service history is used only when the route is empty.
		if (location.equals(EMPTY_STRING))
			location = LocationService.getLocationHistory();
		if (location != null && !location.equals(EMPTY_STRING)) {
			LatLng latLng = parseLatLng(location);
			lat = latLng.latitude;
			lon = latLng.longitude;

			// A route ending in "4.7_-74.0" adds "lat:4.7" and "lon:-74.0".
			parameters.add("lat:" + lat);
			parameters.add("lon:" + lon);
		}					

		return parameters;
	}
	// the route is a ';'-separated list of "lat_lon" entries; the last one is returned
	public LatLng parseLatLng(String route) {
		// split drops trailing empty parts, so a route ending in ';' still yields its last entry;
		// an entry with no '_' or with non-numeric text throws.
		String[] latlngs = route.split(";");
		double lat = Double.valueOf(latlngs[latlngs.length - 1].split("_")[0]);
		double lng = Double.valueOf(latlngs[latlngs.length - 1].split("_")[1]);
		return new LatLng(lat, lng);
	}
}
