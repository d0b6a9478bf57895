/*
 * Sends the migration-data request. A Retrofit instance with a Gson converter is built against the
 * fixed base URL, the EasyServices interface is bound to it, and the call is queued asynchronously
 * with the caller's callback.
 */
package com.solvovo.tappsista.easyMigration.remote;

import com.solvovo.tappsista.easyMigration.model.MigrationData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EasyServiceClient {
    private static final String BASE_URL = "https://api.partner-br.example/";

    /**
     * Builds a new Retrofit client on every call, so nothing is cached between requests.
     */
    private static Retrofit createRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static EasyServices createService() {
        return createRetrofit().create(EasyServices.class);
    }

    public static void fetchMigrationData(String driverKey, String deviceImei, Callback<MigrationData> callback) {
        String userAgent = "ETDA-4.9.45";
        Call<MigrationData> call = createService().getMigrationData(driverKey, userAgent, deviceImei);
        // enqueue returns at once; the callback later receives either the parsed MigrationData or
        // the failure.
        call.enqueue(callback);
    }
}
