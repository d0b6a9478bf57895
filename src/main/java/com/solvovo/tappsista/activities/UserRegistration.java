/*
 * Holds the fields a user enters to register, including two phone numbers, a password, plates and
 * a city id, and converts them to and from a JSON object under fixed key names. toJson writes
 * every field, with the password as given, and fromJson reads the same keys back into a new
 * instance. The key constants, toJson and fromJson must therefore change together when a field is
 * added or renamed. Both methods swallow exceptions: toJson returns whatever object it built, and
 * fromJson returns null.
 */
package com.solvovo.tappsista.activities;

import java.io.Serializable;

import org.json.JSONObject;

public class UserRegistration implements Serializable {

    private String lastName;
    private String name;
    private String cellPhone;
    private String cellPhone2;
    private String email;
    private String cedula;
    private String password;
    private String plates;
    private int cityId;

    /**
     * These key strings are the JSON names read and written below. city_id uses an underscore,
     * while the other keys are camelCase.
     */
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_NAME = "name";
    private static final String KEY_CELL_PHONE = "cellPhone";
    private static final String KEY_CELL_PHONE2 = "cellPhone2";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CEDULA = "cedula";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PLATES = "plates";
    private static final String KEY_CITY_ID = "city_id";

    public UserRegistration(String lastName, String name, String cellPhone, String cellPhone2, String email, String cedula,
                            String password, String plates, int cityId) {
        this.lastName = lastName;
        this.name = name;
        this.cellPhone = cellPhone;
        this.cellPhone2 = cellPhone2;
        this.email = email;
        this.cedula = cedula;
        this.password = password;
        this.plates = plates;
        this.cityId = cityId;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getCellPhone2() {
        return cellPhone2;
    }

    public void setCellPhone2(String cellPhone2) {
        this.cellPhone2 = cellPhone2;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCedula() {
        return cedula;
    }

    public void setCedula(String cedula) {
        this.cedula = cedula;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPlates() {
        return plates;
    }

    public void setPlates(String plates) {
        this.plates = plates;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    /**
     * org.json drops a key when put is given a null value, so a null field is absent from the
     * output rather than written as null.
     */
    public String toJson() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put(KEY_LAST_NAME, lastName);
            object.put(KEY_NAME, name);
            object.put(KEY_CELL_PHONE, cellPhone);
            object.put(KEY_CELL_PHONE2, cellPhone2);
            object.put(KEY_EMAIL, email);
            object.put(KEY_CEDULA, cedula);
            object.put(KEY_PASSWORD, password);
            object.put(KEY_PLATES, plates);
            object.put(KEY_CITY_ID, cityId);
        } catch (Exception ex) {

        }
        // object is already set before any put runs, so an exception from a put still returns the
        // text of the keys added before it.
        return object.toString();
    }

    public static UserRegistration fromJson(String json) {
        UserRegistration registration = null;
        try {
            // Every key is required, because getString and getInt throw when a key is missing. A
            // JSON string lacking any field, including one written from a registration with a null
            // field, yields null instead of an instance.
            JSONObject object = new JSONObject(json);
            // getInt also throws when city_id cannot be converted to an int, which likewise ends
            // in a null result.
            registration = new UserRegistration(
                    object.getString(KEY_LAST_NAME),
                    object.getString(KEY_NAME),
                    object.getString(KEY_CELL_PHONE),
                    object.getString(KEY_CELL_PHONE2),
                    object.getString(KEY_EMAIL),
                    object.getString(KEY_CEDULA),
                    object.getString(KEY_PASSWORD),
                    object.getString(KEY_PLATES),
                    object.getInt(KEY_CITY_ID));
        } catch (Exception ex) {

        }
        return registration;
    }

}
