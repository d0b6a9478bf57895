/*
 * Declares the Retrofit endpoint for migration data: a GET whose path carries the driver key, with
 * user-agent and x-imei headers taken from the arguments, answered with JSON parsed into
 * MigrationData.
 */
package com.solvovo.tappsista.easyMigration.remote;

import com.solvovo.tappsista.easyMigration.model.MigrationData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface EasyServices {
    @GET("migration/driver/{driverKey}")
    Call<MigrationData> getMigrationData(@Path("driverKey") String driverKey,
                                         @Header("user-agent") String userAgent,
                                         @Header("x-imei") String deviceImei);
}
