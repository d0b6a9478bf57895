/*
 * Holds the per-country rules for this app as an enum whose constants each implement a set of
 * abstract operations, and COLOMBIA is the only constant. The operations cover locale codes,
 * plate, phone and price checks, input lengths, per-city zone fares with a night surcharge, rate
 * parsing into AppPreferences, fare rounding, and map zone centres. Callers reach these through
 * CountryHelper, which holds one constant and forwards to it. City names are shared keys:
 * getZoneFares, getZoneUrl and getZoneCenter all compare the driver city stored in AppPreferences
 * against the same string constants.
 */
package com.solvovo.tappsista.countries;

import android.app.Activity;
import android.text.InputFilter;
import android.widget.Button;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.activities.MenuTappsistaActivity;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each constant must supply every abstract method declared after its body, so adding a country
 * means implementing all of them in the new constant.
 */
public enum Country {
	 COLOMBIA {

		 // Maximum characters CountryHelper allows in the booking field when it asks for units.
		 private static final int DIGITS_MAX_LENGTH = 3;

		 // Maximum characters CountryHelper allows in the booking field when it asks for a money
		 // value.
		 private static final int VALUE_MAX_LENGTH = 6;

		 // Multiplier applied to every zone fare at night, so 1700 becomes 2210.
		 private static final float NIGHT_SURCHARGE = 1.3f;
		 // With the strict comparison in getZoneFares, the surcharge covers hours 21 to 23 and 0
		 // to 5; hours 20 and 6 pay the day fare.
		 private static final int NIGHT_START_HOUR=20;
		 private static final int NIGHT_END_HOUR=6;

		 public static final String ISO_CODE = "CO";
		 public static final String LANGUAGE = "es";
		 public static final String COUNTRY_NAME = "colombia";
		 public static final String COUNTRY_CODE = "57";

		 // These names must match the driver city stored in AppPreferences exactly, since lookups
		 // use equals and a non-matching name is not found.
		 public static final String BOGOTA 				= "Bogotá";
		 // Accent-free spelling of Bogotá, used only when building the zone URL.
		 public static final String BOGOTA_ASCII		= "Bogota";
		 public static final String BARRANQUILLA  		= "Barranquilla";
		 public static final String CARTAGENA     		= "Cartagena";
		 public static final String CALI     			= "Cali";
		 public static final String MEDELLIN    		= "Medellin";
		 public static final String BUCARAMANGA       	= "Bucaramanga";
		 public static final String ARMENIA  			= "Armenia";
		 public static final String MANIZALES      	    = "Manizales";
		 public static final String PEREIRA             = "Pereira";

		 // City centres used by getZoneCenter; Bogotá also serves as the fallback centre.
		 public static final double BOGOTA_LAT			= 4.676893;
		 public static final double BOGOTA_LNG			= -74.048832;
		 public static final double BARRANQUILLA_LAT	= 11.012818;
		 public static final double BARRANQUILLA_LNG	= -74.826776;
	 	 public static final double CARTAGENA_LAT		= 10.400692;
		 public static final double CARTAGENA_LNG		= -75.557205;
		 public static final double CALI_LAT			= 3.453342;
		 public static final double CALI_LNG			= -76.547133;
		 public static final double MEDELLIN_LAT		= 6.197918;
		 public static final double MEDELLIN_LNG		= -75.574467;
		 public static final double BUCARAMANGA_LAT		= 7.118680;
		 public static final double BUCARAMANGA_LNG		= -73.112386;
		 public static final double ARMENIA_LAT			= 4.536585;
		 public static final double ARMENIA_LNG			= -75.679513;
		 public static final double MANIZALES_LAT		= 5.067936;
		 public static final double MANIZALES_LNG		= -75.512846;
		 public static final double PEREIRA_LAT			= 4.811291;
		 public static final double PEREIRA_LNG			= -75.693268;

		 @Override
		 public String getDefaultFare(){
		  return "10000";
		 }


		 // Builds a fresh map on each call, so the surcharge is never applied twice to the same
		 // map.
		 @Override
		 public Map<String, Float> getZoneFares(AppPreferences appPreferences){
			  // Capacity 9 with load factor 1 lets the nine city entries fit without a rehash.
			  Map<String, Float> zones = new HashMap<String, Float>(9,1f);

			  zones.put(BOGOTA, 		1700f);
			  zones.put(BARRANQUILLA, 	1700f);
			  zones.put(CARTAGENA, 		2300f);
			  zones.put(CALI, 			1700f);
			  zones.put(MEDELLIN, 		1700f);
			  zones.put(BUCARAMANGA, 	1700f);
			  zones.put(ARMENIA, 		2300f);
			  zones.put(MANIZALES,		2300f);
			  zones.put(PEREIRA,		2400f);
			  
			  Calendar calendar = Calendar.getInstance();
			  // The hour comes from the device clock in its default time zone.
			  int hour = calendar.get(Calendar.HOUR_OF_DAY);

			  if( (NIGHT_START_HOUR < hour) ||  (hour < NIGHT_END_HOUR)){
			   // Replacing values of keys that already exist is not a structural change, so this
			   // loop can write into the map it iterates.
			   for(Map.Entry<String, Float> entry : zones.entrySet())
				   zones.put(entry.getKey(), entry.getValue() * NIGHT_SURCHARGE);
			  }
			  return zones;
		 }

		 @Override
		 public boolean isValidPlate(String plate) {
			  // Delegates to PhoneAndPlateValidator, where "ABC123" passes and "AB1234" fails.
			  return PhoneAndPlateValidator.isPlate(plate);
		 }

		 @Override
		 public boolean isValidPhone(String phone) {
			  return PhoneAndPlateValidator.isPhone(phone);
		 }

		 @Override
		 public String getIsoCode() {
			  return ISO_CODE;
		 }

		 @Override
		 public String getLanguage() {
			  return LANGUAGE;
		 }

		 @Override
		 public int getMaxValueLength() {
			  return VALUE_MAX_LENGTH;
		 }

		 @Override
		 public int getMaxUnitsLength() {
			  return DIGITS_MAX_LENGTH;
		 }

		 @Override
		 public String getCountryName() {
			  return COUNTRY_NAME;
		 }

		 @Override
		 public String getCountryCode() {
			  return COUNTRY_CODE;
		 }

		 @Override
		 public boolean isValidPrice(String price, Activity activity) {
			  // The activity is not used here; only whole multiples of 100 pass, such as "12300".
			  return PhoneAndPlateValidator.isRoundPrice(price);
		 }

		 @Override
		 public void hideFareTable(MenuTappsistaActivity menuTappsistaActivity){
		  // The button is made inert by removing its click handling, text and icons rather than by
		  // hiding the view.
		  Button fareTableButton = (Button) menuTappsistaActivity.findViewById(R.id.Menu_Tappsista_Button_Fare_Table);
		  fareTableButton.setClickable(false);
		  fareTableButton.setText("");
		  fareTableButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		 } 
		
		 //Parses the rates json obtained from the service and saves it
		 //to the app preferences.
		 @Override
		 public void parseRates(AppPreferences appPreferences, String response) throws Exception{
		  int startCharge,minimumFare,homePickUp,messagingService,
		   chargeUnitPriceDistance,chargeUnitPriceTime ,chargeDistance,
		   chargeTime, nightHolidayCharge,chargeUnitPrice
		   ;
		  // Expects a top-level "rates" object and, in both branches, a "specialRates" object
		  // holding "airport" and "terminal" arrays; any missing key throws a JSONException out of
		  // this method.
		  final JSONObject jsonResponse = new JSONObject(response);
		
		  JSONObject rates = jsonResponse.getJSONObject("rates");
		
		
		  // The presence of "chargeUnitPriceDistance" picks the rate shape: split distance and
		  // time unit prices go to saveWhiteRates, otherwise a single unit price goes to
		  // saveStandardRates.
		  if(rates.has("chargeUnitPriceDistance")){
		   startCharge                  = rates.getInt("startCharge");
		   // The server key is read as spelled, "minumumFare".
		   minimumFare                  = rates.getInt("minumumFare");
		   chargeUnitPriceDistance      = rates.getInt("chargeUnitPriceDistance");
		   chargeUnitPriceTime          = rates.getInt("chargeUnitPriceTime");
		   nightHolidayCharge           = rates.getInt("nightHolidayCharge");
		   homePickUp                   = rates.getInt("homePickUp");
		   messagingService             = rates.getInt("messagingService");
		   chargeDistance               = rates.getInt("chargeDistance");
		   chargeTime                   = rates.getInt("chargeTime");
		   JSONObject specialRates      = jsonResponse.getJSONObject("specialRates");
		   JSONArray airports           = specialRates.getJSONArray("airport");
		   JSONArray terminals          = specialRates.getJSONArray("terminal");
		
		   // Airport and terminal lists are stored as their JSON text rather than as parsed
		   // objects.
		   appPreferences.saveWhiteRates(
			 startCharge,
			 minimumFare,
			 chargeDistance,
			 chargeTime,
			 chargeUnitPriceDistance,
			 chargeUnitPriceTime,
			 nightHolidayCharge,
			 homePickUp,
			 messagingService,
			 airports.toString(),
		     terminals.toString()
		   );
		
		  }else{
		   chargeDistance               = rates.getInt("chargeDistance");
		   chargeTime                   = rates.getInt("chargeTime");
		   minimumFare                  = rates.getInt("minumumFare");
		   chargeUnitPrice              = rates.getInt("chargeUnitPrice");
		   nightHolidayCharge           = rates.getInt("nightHolidayCharge");
		
		   homePickUp                   = rates.getInt("homePickUp");
		   messagingService             = rates.getInt("messagingService");
		   JSONObject specialRates      = jsonResponse.getJSONObject("specialRates");
		   JSONArray airports           = specialRates.getJSONArray("airport");
		   JSONArray terminals          = specialRates.getJSONArray("terminal");

		   appPreferences.saveStandardRates(
			 chargeDistance,
			 chargeTime,
			 minimumFare,
			 chargeUnitPrice,
			 nightHolidayCharge,
			 homePickUp,
			 messagingService,
			 airports.toString(),
		     terminals.toString()
		   );
		  }
		 }

		 @Override
		 public boolean isBookingComplete(Activity activity){
		  // Rates are read from the application-wide AppPreferences that parseRates filled.
		  AppPreferences appPreferences = ((TappsistaApplication) activity.getApplication()).getDataProvider();
		  // True only when minimum fare, unit price, home pickup and night/holiday charge are all
		  // nonzero, both special-rate lists exist, and the voucher-conditions value is 0;
		  // CountryHelper then asks for units instead of a money value.
		  return appPreferences.getMinimumFare()!=0	&&
					appPreferences.getChargeUnitPrice()!=0  &&
					appPreferences.getHomePickUp()!=0   &&
					appPreferences.getNightHolidayCharge()!=0 &&
					appPreferences.getAirports()!=null	&&
					appPreferences.getTerminals()!=null &&
					appPreferences.getConditionsVoucher()==0 ;
		 }
	
		 @Override
		 public InputFilter getInputFilter(Activity activity) {
		  return PhoneAndPlateValidator.getInputFilter(activity);
		 }

		 @Override
		 public float roundFare(float fare) {
		  // Rounds to the nearest 100 through int arithmetic: 12350 becomes 123.5, rounds to 124
		  // and returns 12400, while 12349 returns 12300.
		  return Math.round((fare/100))*100;
		 }
		 
		 @Override
		 public String getZoneUrl(AppPreferences appPreferences){
		  String driverCity 				= appPreferences.getDriverCityName();
		  // Only Bogotá is swapped for its accent-free spelling; other city names are appended as
		  // stored.
		  String driverCityKeyForURL		= driverCity.equals(BOGOTA) ? BOGOTA_ASCII : driverCity;

		  // The zone URL is a string resource with the city key appended directly, with no
		  // separator added.
		  return appPreferences.getContext().getString(R.string.url_tappsista_zone) + driverCityKeyForURL;
		 }
	
		 @Override
		 public double parsePrice(String priceString) {
		  // Strips grouping commas before parsing, so "12,400" yields 12400.0; any other
		  // non-numeric text throws NumberFormatException.
		  return Double.parseDouble(priceString.replace(",", ""));
		 }

		 @Override
		 public LatLng getZoneCenter(AppPreferences appPreferences){
		  // Throws NullPointerException if no driver city is stored, since equals is called on it.
		  String driverCity 				= appPreferences.getDriverCityName();

		  LatLng bogotaOrigin				= new LatLng(BOGOTA_LAT, BOGOTA_LNG);
		  LatLng barranquillaOrigin 		= new LatLng(BARRANQUILLA_LAT, BARRANQUILLA_LNG);
		  LatLng cartagenaOrigin			= new LatLng(CARTAGENA_LAT, CARTAGENA_LNG);
		  LatLng caliOrigin 				= new LatLng(CALI_LAT, CALI_LNG);
		  LatLng medellinOrigin				= new LatLng(MEDELLIN_LAT, MEDELLIN_LNG);
		  LatLng bucaramangaOrigin			= new LatLng(BUCARAMANGA_LAT, BUCARAMANGA_LNG);
		  LatLng armeniaOrigin				= new LatLng(ARMENIA_LAT, ARMENIA_LNG);
		  LatLng manizalesOrigin			= new LatLng(MANIZALES_LAT, MANIZALES_LNG);
		  LatLng pereiraOrigin				= new LatLng(PEREIRA_LAT, PEREIRA_LNG);

		  // An unknown or differently spelled city falls through to the Bogotá centre.
		  LatLng zoneCenter = driverCity.equals(BOGOTA)      ? bogotaOrigin      :
				              driverCity.equals(BARRANQUILLA)? barranquillaOrigin:
				              driverCity.equals(CARTAGENA)   ? cartagenaOrigin   :
				              driverCity.equals(CALI) 	     ? caliOrigin 		 :
				              driverCity.equals(MEDELLIN)    ? medellinOrigin    :
				              driverCity.equals(BUCARAMANGA) ? bucaramangaOrigin :
				              driverCity.equals(ARMENIA)     ? armeniaOrigin : 
				              driverCity.equals(MANIZALES)	 ? manizalesOrigin  :
				              driverCity.equals(PEREIRA)     ? pereiraOrigin :
				              bogotaOrigin; //Default Center COLOMBIA

		  return zoneCenter;
		 }
	 };

	 public abstract String getIsoCode();

	 public abstract String getLanguage();

	 public abstract int getMaxValueLength();

	 public abstract int getMaxUnitsLength();

	 public abstract boolean isValidPlate(String plate);

	 public abstract boolean isValidPhone(String phone);

	 public abstract String getCountryName();

	 public abstract String getCountryCode();
	 
	 /**
	  * Returns city name to fare, already including any night surcharge.
	  */
	 public abstract Map<String, Float> getZoneFares(AppPreferences appPreferences);
	 
	 public abstract String getDefaultFare();
	 
	 public abstract boolean isValidPrice(String price, Activity activity);

	 public abstract InputFilter getInputFilter(Activity activity);

	 /**
	  * Implementations return the fare snapped to the country's smallest charged step.
	  */
	 public abstract float roundFare(float fare);

	 public abstract String getZoneUrl(AppPreferences appPreferences);

	 public abstract void hideFareTable(MenuTappsistaActivity menuTappsistaActivity);

	 /**
	  * Implementations store the parsed rates in the given preferences and throw when the response
	  * lacks expected fields.
	  */
	 public abstract void parseRates(AppPreferences appPreferences, String response) throws Exception;

	 public abstract boolean isBookingComplete(Activity activity);

	 public abstract double parsePrice(String precioPartes);

	 public abstract LatLng getZoneCenter(AppPreferences appPreferences);
}
