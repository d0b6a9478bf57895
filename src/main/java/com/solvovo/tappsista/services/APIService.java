/*
 * Runs one HTTP request for each queued intent on the IntentService worker thread and reports
 * progress to the caller's ResultReceiver. The intent carries three extras: the receiver under
 * "receiver", a string list under "args", and a RequestMethod under its class-name key.
 * processRequest turns the list into form parameters and calls ServerHelper.sendWithRetry. On a
 * response it sends the body and status code to the receiver.
 */
package com.solvovo.tappsista.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.solvovo.tappsista.models.booking.JsonResponse;
import com.solvovo.tappsista.utils.ServerHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class APIService extends IntentService {
    public enum RequestMethod {
        POST,
        PUT;

        /**
         * Evaluates to "RequestMethod", and callers must store the enum under exactly this extra
         * key.
         */
        public static final String EXTRA_KEY = RequestMethod.class.getSimpleName();
    }

    public APIService(String name) {
        super(name);
    }

    public APIService() {
        // Android creates services through this no-argument constructor, and the name labels the
        // worker thread.
        super("DriverAPiService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        processRequest(intent);
    }

    private void processRequest(Intent intent) {
        ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
        ArrayList<String> vars = intent.getStringArrayListExtra("args");
        RequestMethod methodName = (RequestMethod) intent.getSerializableExtra(RequestMethod.EXTRA_KEY);
        // 1: running, 2: succeeded, 3: failed
        resultReceiver.send(1, Bundle.EMPTY);

        // With a missing or empty "args" list, the receiver gets only the running code and never a
        // final result.
        if (vars != null && vars.size() > 0) {
            List<BasicNameValuePair> params = new ArrayList<>();

            // the first entry is the url, the rest are "name:value" pairs
            for (int i = 1; i < vars.size(); i++) {
                // "phone:123" becomes name "phone" and value "123". In "a:b:c" only "a" and "b"
                // are kept, and an entry with no colon is skipped.
                String[] values = vars.get(i).split(":");
                if (values.length > 1 && values[0] != null && values[1] != null) {
                    params.add(new BasicNameValuePair(values[0], values[1]));
                }
            }

            // A null response is reported as failure code 3, with an empty bundle.
            JsonResponse response = ServerHelper.sendWithRetry(vars.get(0), params, methodName, true);

            if (response != null) {
                Bundle bundle = new Bundle();
                bundle.putString("json", response.getBody().toString());
                bundle.putInt("statusCode", response.getCode());

                resultReceiver.send(2, bundle);
            } else {
                resultReceiver.send(3, Bundle.EMPTY);
            }
        }
    }
}
