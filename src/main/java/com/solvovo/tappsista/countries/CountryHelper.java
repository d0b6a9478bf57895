/*
 * Wraps one Country constant and forwards most calls to it, adding the work that spans countries:
 * applying the locale, loading the remote country configuration, shaping the booking input field
 * and formatting fares. Loading runs in order: loadCountryConfig starts an AsyncTask that posts to
 * the config endpoint, onPostExecute falls back to a bundled resource when the request yields
 * nothing, and applyCountryConfig parses the JSON, picks the region for the driver coordinates,
 * applies the locale and saves the settings to AppPreferences. The configLoaded flag records
 * whether that last step succeeded, and it is static, so every helper instance sees the same
 * value.
 */
package com.solvovo.tappsista.countries;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.activities.MenuTappsistaActivity;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.GeoUtils;
import com.solvovo.tappsista.utils.InputValidator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryHelper {

	 /**
	  * Replaced by getCountry() each time a configuration is applied.
	  */
	 private Country country;

	 /**
	  * Static, so each constructor call resets it to false for all instances.
	  */
	 private static boolean configLoaded;

	 public CountryHelper(Country country) {
	  this.country = country;
	  configLoaded=false;
	 }

	 public void applyLocale(Context context){
	  Locale locale = new Locale(country.getLanguage(), country
	    .getIsoCode());
	  // Sets the JVM-wide default locale, affecting all later default-locale formatting such as
	  // the DecimalFormat in formatFare.
	  Locale.setDefault(locale);
	  Configuration config = new Configuration();
	  config.locale = locale;
	  // Pushes the locale into the context's resources so later string lookups use it.
	  context.getResources().updateConfiguration(config,
	    context.getResources().getDisplayMetrics());
	 }

	 public boolean isValidPlate(String plate) {
	  return country.isValidPlate(plate);
	 }

	 public boolean isValidPhone(String phone) {
	  return country.isValidPhone(phone);
	 }

	 public String getCountryName() {
	  return country.getCountryName();
	 }

	 public String getCountryCode() {
	  return country.getCountryCode();
	 }
	 
	 public Map<String, Float> getZoneFares(AppPreferences appPreferences){
	  return country.getZoneFares(appPreferences);
	 }
	 
	 public String getDefaultFare(){
	  return country.getDefaultFare();
	 }
	 
	 public String getZoneUrl(AppPreferences appPreferences){
	  return country.getZoneUrl(appPreferences);
	 }

	 // Downloads the country configuration and applies it when the request finishes
	 public  void loadCountryConfig(Context contex, AppPreferences appPreferences,LatLng driverCoords){
	  // The result arrives asynchronously; getConfigLoaded stays false until onPostExecute has
	  // applied a configuration.
	  new CountryConfigTask(contex,appPreferences,driverCoords).execute("https://api.taxi-service.example/api/v3/driver-app/drivers/countryconfig");
	 }
	 public  void applyCountryConfig(String jsonCountryConfig,AppPreferences appPreferences,LatLng driverCoords){
	  try{
		   JSONObject service = new JSONObject(jsonCountryConfig);
		   // The version is saved before the rest is parsed, so it stays stored even if a later
		   // field is missing and the catch runs.
		   appPreferences.setVersionJsonCountryConfig(service.getInt("version"));
		   JSONArray countries = service.getJSONArray("country");
		
		   // GeoUtils.findRegion picks the country entry for the driver coordinates; its "config"
		   // object supplies every value saved below.
		   JSONObject result = GeoUtils.findRegion(driverCoords, countries);
		   JSONObject config = result.getJSONObject("config");
		
		   // Whatever region was found, the country constant always comes from getCountry().
		   this.country=getCountry();
		   applyLocale(appPreferences.getContext());
		
		   String base = config.getString("url_base");
		   // The server URL is the region's base URL followed by a fixed path suffix produced by
		   // AppUtils.hexToString.
		   String serverUrl = base + AppUtils.hexToString("2f6170692f76332f7461707073697374612f");
		   JSONObject currency = config.getJSONObject("currency");
		
		   appPreferences.saveCountryConfig(
				serverUrl, 
				config.getString("num_emergency"),
				config.getString("num_support"),
				config.getString("country_abbreviation"),
				config.getInt("country_code"),
				config.getString("polygon"),
				config.getString("bucket_name"),
				currency.getString("format"),
				currency.getString("name"),
				currency.getInt("precision"),
				currency.getString("unit"),
				currency.getString("separator"),
				currency.getString("decimal"),
				config.getString("bucket_name_documents"),
				config.getString("register_documents")
		   );

		   // Set only after every field has been read and saved.
		   configLoaded=true;

	  }catch (Exception e) {
		   // Any failure, including malformed JSON or a missing key, is absorbed here and only
		   // reported through the flag.
		   configLoaded=false;
	  }
	 }
	 public static Country getCountry() {
	  return Country.COLOMBIA;
	 }
	 /**
	  * Resource id of the bundled raw cities file, shared by all instances.
	  */
	 public static int getCitiesResId(){
	  return R.raw.cities;
	 }
	 public boolean isValidPrice(String price, Activity activity) {
	  return country.isValidPrice(price, activity);
	 }

	 public InputFilter getInputFilter(Activity activity) {
	  return country.getInputFilter(activity);
	 }

	 public float roundFare(float fare) {
	  return country.roundFare(fare);
	 }

	 /**
	  * This inner class is non-static so onPostExecute can call applyCountryConfig on this helper.
	  */
	 private class CountryConfigTask extends AsyncTask<String, Void, String>{

	  private Context context;
	  private AppPreferences appPreferences;
	  private LatLng driverCoords;

	  public  CountryConfigTask(Context context, AppPreferences appPreferences, LatLng driverCoords){
	   this.context=context;
	   this.appPreferences=appPreferences;
	   this.driverCoords=driverCoords;
	  }

	  /**
	   * Runs off the main thread; a failed request returns null, which onPostExecute handles.
	   */
	  @Override
	  protected  String doInBackground(String... url){
	   String result=null;
	   try{
		   // Posts to the single URL passed to execute, with a null body.
		   result=ServerController.post(url[0], null);
	   } catch(Exception e){
		   e.printStackTrace();
	   }
	   return result;
	  }

	  // Falls back to the bundled configuration when the request failed
	  @Override
	  protected  void onPostExecute(String jsonCountryConfig){
	    // A null result means the request failed, so the bundled configuration is decoded with
	    // AppUtils.hexToString and used instead.
	    if(jsonCountryConfig==null)
	    	jsonCountryConfig= AppUtils.hexToString(context.getString(R.string.country_services));
        // Runs on the main thread, so saving preferences and applying the locale happen there.
        applyCountryConfig(jsonCountryConfig,appPreferences, driverCoords);
	  }

	 }

	 public boolean getConfigLoaded(){
	  return configLoaded;
	 }

	 public void setConfigLoaded(boolean configLoaded){
	  this.configLoaded=configLoaded;
	 }
	 //Hides the "Fare table" button
	 public void hideFareTable(MenuTappsistaActivity menuTappsistaActivity){
	  country.hideFareTable(menuTappsistaActivity);
	 }
	 //Parses the rates json obtained from the service and saves it
	 //to the app preferences.
	 public void parseRates(AppPreferences appPreferences, String response) throws Exception{
	  country.parseRates(appPreferences,response);
	 }

	 /**
	  * A complete rate set switches the field to unit entry; otherwise the driver types a money
	  * value.
	  */
	 public void configureBookingInput(Activity activity){
	  if(isBookingComplete(activity))
	   configureUnitsField(activity);
	  else
	   configureValueField(activity);
	 }

	 /**
	  * Allows at most getMaxUnitsLength() characters, which is 3 for COLOMBIA.
	  */
	 private void configureUnitsField(Activity activity){
	  InputFilter digitFilter  = InputValidator.createDigitsOnlyFilter();
	  InputFilter lengthFilter = new InputFilter.LengthFilter(country.getMaxUnitsLength());

	  TextView textView = (TextView) activity.findViewById(R.id.textView_fillUp_Booking_Units);
	  EditText inputText = (EditText) activity.findViewById(R.id.editText_unitsBooking);

	  // The key listener limits the keyboard, while the filters also check pasted or
	  // programmatically set text.
	  inputText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
	  inputText.setFilters(new InputFilter[] { digitFilter, lengthFilter });
	  inputText.setHint(R.string.hint_fill_up_units_booking);
	  textView.setText(R.string.fill_up_units_booking);
	 }

	 private void configureValueField(Activity activity){
	  EditText inputText = (EditText) activity.findViewById(R.id.editText_unitsBooking);
	  InputFilter lengthFilter = new InputFilter.LengthFilter(country.getMaxValueLength());

	  // Filters run in array order: first the country's input filter, then the length cap of
	  // getMaxValueLength(), which is 6 for COLOMBIA.
	  inputText.setFilters(new InputFilter[] { getInputFilter(activity), lengthFilter });
	  // Unlike the units field, this one accepts '.' and ',' from the keyboard.
	  inputText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
	  inputText.setHint(R.string.hint_fill_up_booking_value);
	  ((TextView) activity.findViewById(R.id.textView_fillUp_Booking_Units)).setText(R.string.fill_up_units_booking_value);
	 }

	 public boolean isBookingComplete(Activity activity){
	  return country.isBookingComplete(activity);
	 }

	 /**
	  * Uses the default locale's number pattern with separators replaced by the first character of
	  * each stored separator string; an empty stored string throws
	  * StringIndexOutOfBoundsException.
	  */
	 public static String formatFare(float fare, AppPreferences appPreferences){
	  DecimalFormat formatter = new DecimalFormat();
	     DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	     symbols.setDecimalSeparator(appPreferences.getDecimalSeparator().charAt(0));
	     symbols.setGroupingSeparator(appPreferences.getSeparator().charAt(0));

	     formatter.setDecimalFormatSymbols(symbols);

	  // The currency unit and a space come before the number, as in a unit followed by the
	  // formatted fare.
	  return appPreferences.getUnit() +" "+ formatter.format(fare);
	 }

	 public double parsePrice(String priceString){
	  return country.parsePrice(priceString);
	 }

	 /**
	  * Each entry has the form "name|lat,lng", for example "Cali|3.45,-76.54", which maps "Cali"
	  * to that LatLng.
	  */
	 public static HashMap<String,LatLng> parseCityCenters(String[] citiesCenters){

	   	HashMap<String,LatLng> parsedCities = new HashMap<String,LatLng>(citiesCenters.length);
	   	String[] coordinates;
	   	Double lat, lng;
	   	for(String cityCenter: citiesCenters){
	    // The limit of 2 splits only at the first '|'; an entry without '|' throws
	    // ArrayIndexOutOfBoundsException.
	    coordinates=cityCenter.split("\\|",2);
	    lat = Double.valueOf(coordinates[1].split(",")[0]);
	    lng = Double.valueOf(coordinates[1].split(",")[1]);
	    // A duplicate name keeps the later coordinates.
	    parsedCities.put(coordinates[0], new LatLng(lat, lng));
	   	}
	   	return parsedCities;
	 }

	 public LatLng getZoneCenter(AppPreferences appPreferences){
	  return country.getZoneCenter(appPreferences);
	 }

}
