/*
 * Holds the migration record that Gson fills from the service's JSON, mapping its snake_case keys
 * onto these fields, plus two fixed web page addresses kept as constants.
 */
package com.solvovo.tappsista.easyMigration.model;

import com.google.gson.annotations.SerializedName;

public class MigrationData {
    @SerializedName("previous_brand_id")
    public String previousBrandId;
    @SerializedName("easy_id")
    public String easyId;
    @SerializedName("document")
    public String document;
    @SerializedName("overlap")
    public boolean overlap;

    public static final String TERMS_URL = "http://www.partner-co.example/terminos/terminos-condiciones.html";
    public static final String DRIVER_INDEX_URL = "http://www.partner-co.example/bodapp/conductor/index.html";
}
