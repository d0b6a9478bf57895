/*
 * Shows the problems a driver can report on the current booking, a shorter list when the intent
 * extra "arrived" is true, and maps each row to a server problem id and a cancel flag. Picking a
 * row opens a confirmation, either a yes/no dialog or a dialog with a street-level image of the
 * cached coordinates. Confirming starts APIService with the endpoint, key:value arguments and a
 * ServerResultReceiver. onResult turns the returned status and the cancel flag into this
 * activity's result and finishes. Receiver, progress state and cancel flag sit in the static
 * ReportState so a recreated instance picks up a request still in flight.
 */
package com.solvovo.tappsista.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.APIService;
import com.solvovo.tappsista.utils.ServerResultReceiver;
import com.solvovo.tappsista.utils.TappsistaApplication;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProblemActivity extends ListActivity implements ServerResultReceiver.ResultListener {

    /**
     * Row texts shown before arrival; their order must match the cases of the second switch in
     * onListItemClick.
     */
    String[] messages;
    String[] arrivedMessages;

    /**
     * One flag per row of messages, true where that row's action cancels the booking, matching the
     * cancel argument in onListItemClick (row 2 calls showAddressDialog(3, true), so its flag is
     * true); the adapter paints rows with false in aqua.
     */
    boolean[] cancelFlags = {false, false, true, true};
    /**
     * Same rule for arrivedMessages: row 0 reports an address problem, row 1 cancels.
     */
    boolean[] arrivedFlags = {false, true};

    /**
     * Set in onCreate and read in onListItemClick, so the list shown and the switch used always
     * agree.
     */
    private static boolean arrived;

    private ServerResultReceiver receiver;
    private String bookingKey;
    private String driverKey;
    TappsistaApplication app;
    ProgressDialog progressDialog;

    /**
     * True from onCreate or onResume until onPause or onDestroy; public and static so other code
     * can ask whether this screen is in front.
     */
    public static boolean visible;

    AppPreferences appPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        visible = true;

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        messages = new String[]{getString(R.string.carrera_trancon_message),
                getString(R.string.carrera_incomplete_address_message),
                getString(R.string.carrera_address_not_found),
                getString(R.string.carrera_stranded)};

        arrivedMessages = new String[]{
                getString(R.string.carrera_incomplete_address_message),
                getString(R.string.carrera_client_not_found)
        };

        // Defaults to false, so an intent without the extra gets the four-row pre-arrival list.
        arrived = getIntent().getBooleanExtra("arrived", false);

        if(arrived)
            setListAdapter(new ProblemListAdapter(this, arrivedMessages, arrivedFlags));
        else
            setListAdapter(new ProblemListAdapter(this, messages, cancelFlags));

        app = (TappsistaApplication)getApplication();

        // Takes over the receiver stored by onRetainNonConfigurationInstance, so a report already
        // handed to APIService still reaches this screen after recreation; a new receiver is made
        // only when none is stored.
        receiver = ReportState.receiver;

        if(receiver == null) {
            receiver = new ServerResultReceiver(new Handler());
        }

        // onPause detaches the listener and onResume attaches it again.
        receiver.setListener(this);

        // Puts back the progress dialog that the previous instance dismissed during a
        // configuration change while a report was pending.
        if (ReportState.progressShowing) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Reportando Problema");
            progressDialog.setMessage(getResources().getText(R.string.please_wait));
            progressDialog.show();
        }

        appPreferences = new AppPreferences(getApplicationContext());

        // Read once here and sent with every report this screen makes.
        bookingKey = appPreferences.getCache().getBookingId();
        driverKey = appPreferences.getDriverKey();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Each case passes the server problem id and whether the report cancels; the arrived
        // address row uses id 2, the same id as the pre-arrival address row.
        if(arrived) {
            switch (position) {
                case 0:
                    showAddressDialog(2, false);
                    break;
                case 1:
                    reportProblem(4, true);
                    break;
            }
        } else {
            // Pre-arrival rows: 0 reports id 12 and 3 cancels with id 6 through the yes/no dialog,
            // while 1 and 2 go through the image dialog with ids 2 and 3.
            switch (position) {

                case 0:
                    reportProblem(12, false);
                    break;
                case 1:
                    showAddressDialog(2, false);
                    break;
                case 2:
                    showAddressDialog(3, true);
                    break;
                case 3:
                    reportProblem(6, true);
                    break;
            }
        }
    }

    /**
     * Asks for confirmation, then hands the problem to APIService; the answer comes back through
     * receiver to onResult.
     */
    public void reportProblem(final int problem_id, final boolean cancel) {
        // The question asked depends on cancel: the cancel confirmation or the problem
        // confirmation string.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (cancel) {
            builder.setMessage(getString(R.string.carrera_confirmation_cancel));
        } else {
            builder.setMessage(getString(R.string.carrera_confirmation_problem));
        }

        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stays up until onResult receives code 2 or 3.
                progressDialog = new ProgressDialog(ProblemActivity.this);
                progressDialog.setTitle("Reportando Problema");
                progressDialog.setMessage(getResources().getText(R.string.please_wait));
                progressDialog.show();

                Intent intent = new Intent(ProblemActivity.this, APIService.class);

                // First element is the endpoint, the rest are "name:value" pairs, e.g.
                // "problem_id:12" for the first pre-arrival row; the position sent comes from the
                // application object, not from the cached booking coordinates.
                ArrayList<String> args = new ArrayList<String>();
                args.add("https://api.ridehail.example/api/v3/tappsista/bookings/problem");
                args.add("booking_key:" + bookingKey);
                args.add("driver_key:" + driverKey);
                args.add("problem_id:" + problem_id);
                args.add("lat:" + Double.toString(app.getLatitude()));
                args.add("lon:" + Double.toString(app.getLongitude()));

                // The service answers through this receiver, which forwards to onResult while a
                // listener is attached.
                intent.putExtra("receiver", receiver);
                intent.putStringArrayListExtra("args", args);
                startService(intent);

                // Kept statically so onResult, even on a recreated instance, can turn the
                // server status into the right activity result.
                ReportState.cancelling = cancel;
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });


        AlertDialog alert = builder.create();
        alert.show();
        // An AlertDialog's views exist only after show(), so the styling has to follow it.
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setTypeface(null, Typeface.BOLD);
        messageText.setTextColor(Color.WHITE);
        messageText.setTextSize(20);

        // One params object is shared by both buttons; weight 1 on each splits the row evenly,
        // with 3-pixel margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(3, 3, 3, 3);
        layoutParams.weight = 1.0f;

        alert.findViewById(android.R.id.button1).setBackgroundResource(R.drawable.green_button);
        ((Button)alert.findViewById(android.R.id.button1)).setTextColor(Color.WHITE);
        ((Button)alert.findViewById(android.R.id.button1)).setTextSize(20);
        alert.findViewById(android.R.id.button1).setLayoutParams(layoutParams);

        alert.findViewById(android.R.id.button2).setBackgroundResource(R.drawable.red_button);
        ((Button)alert.findViewById(android.R.id.button2)).setTextColor(Color.WHITE);
        ((Button)alert.findViewById(android.R.id.button2)).setTextSize(20);
        alert.findViewById(android.R.id.button2).setLayoutParams(layoutParams);

    }

    public void showAddressDialog(final int problem_id, final boolean cancel) {
        String urlImage = "https://maps.googleapis.com/maps/api/streetview?size=400x400&location={lat_lon}&fov=90&heading=235&pitch=10&key=YOUR_API_KEY";


        // The image shows the cached coordinates joined as "lat,lon" into the placeholder, while
        // the report below sends the application's current position.
        String latLon = appPreferences.getCache().getLat() + ","
                + appPreferences.getCache().getLon();
        urlImage = urlImage.replace("{lat_lon}", latLon);

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.confirm_problem_address_help);
        dialog.setTitle(R.string.report_problem);

        ImageView image = (ImageView) dialog.findViewById(R.id.image_address);
        // Picasso fetches the image in the background and fills the view when it arrives, so the
        // dialog opens before the image does.
        Picasso.with(this).load(urlImage).into(image);

        TextView confirmTitle = (TextView) dialog.findViewById(R.id.confirm_problem);

        if (cancel) {
            confirmTitle.setText(getString(R.string.carrera_confirmation_cancel));
        } else {
            confirmTitle.setText(getString(R.string.carrera_confirmation_problem));
        }

        Button close = (Button) dialog.findViewById(R.id.close_problem);
        Button reportProblem = (Button) dialog.findViewById(R.id.report_problem);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Sends the same request as the yes button in reportProblem; this button is the
        // confirmation itself, and the dialog closes once the service is started.
        reportProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressDialog = new ProgressDialog(ProblemActivity.this);
                progressDialog.setTitle("Reportando Problema");
                progressDialog.setMessage(getResources().getText(R.string.please_wait));
                progressDialog.show();

                Intent intent = new Intent(ProblemActivity.this, APIService.class);

                ArrayList<String> args = new ArrayList<String>();
                args.add("https://api.ridehail.example/api/v3/tappsista/bookings/problem");
                args.add("booking_key:" + bookingKey);
                args.add("driver_key:" + driverKey);
                args.add("problem_id:" + problem_id);
                args.add("lat:" + Double.toString(app.getLatitude()));
                args.add("lon:" + Double.toString(app.getLongitude()));

                intent.putExtra("receiver", receiver);
                intent.putStringArrayListExtra("args", args);
                startService(intent);

                ReportState.cancelling = cancel;

                dialog.dismiss();
            }
        });


        dialog.show();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // On a configuration change the receiver and whether progress is showing go into
        // ReportState, and the dialog is dismissed so it does not stay tied to the old window;
        // onCreate of the new instance reads both back. The return value is null since everything
        // travels through ReportState.
        ReportState.receiver = receiver;
        if (progressDialog != null) {
            ReportState.progressShowing = progressDialog.isShowing();
            progressDialog.dismiss();
        } else {
            ReportState.progressShowing = false;
        }
        return null;
    }

    @Override
    public void onPause() {
        visible = false;
        // Results arriving from here on have no listener in this instance until onResume sets it
        // again.
        receiver.setListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        visible = true;
        receiver.setListener(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        visible = false;
        super.onDestroy();
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        JSONObject response;
        int status;

        // Code 1 is handled as "in progress", code 2 as a reply carrying "json", code 3 as a
        // failed request.
        switch (resultCode) {
            case 1:
                // A recreated instance may have no dialog yet, so one is built; otherwise the
                // existing one is shown again if hidden.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle("Reportando Problema");
                    progressDialog.setMessage(getResources().getText(R.string.please_wait));
                    progressDialog.show();
                } else {
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                }
                break;

            case 2:
                if (progressDialog != null)
                    progressDialog.dismiss();

                // Cleared so a later recreation does not bring the progress dialog back.
                ReportState.progressShowing = false;

                String jsonString = resultData.getString("json");
                try {
                    response = new JSONObject(jsonString);
                    status = response.getInt("status");
                    // Status 1 gives RESULT_OK when the report cancelled, otherwise
                    // RESULT_CANCELED; status 3 gives RESULT_OK when cancelling, otherwise the
                    // code 3. Any other status leaves the screen open with no message.
                    if (status == 1) {
                        setResult(ReportState.cancelling ? RESULT_OK : RESULT_CANCELED);
                        finish();
                    } else if (status == 3) {
                        setResult(ReportState.cancelling ? RESULT_OK : 3);
                        finish();
                    }
                    break;
                } catch (Exception e) {
                    // an unreadable response is told like a failed request, once
                    Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                    break;
                }

            case 3:

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                ReportState.progressShowing = false;

                // Only the toast is shown; the screen stays open so the driver can pick a row
                // again.
                Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    /**
     * Feeds the rows of one string array and paints them by the matching flag array; highlights
     * must be at least as long as items.
     */
    private class ProblemListAdapter extends BaseAdapter {

        private String[] items;
        private Context context;
        private boolean[] highlights;

        public ProblemListAdapter(Context context, String[] items, boolean[] highligths) {
            this.items = items;
            this.context = context;
            this.highlights = highligths;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the root layout parameters of problem_item are not
                // applied.
                row = inflater.inflate(R.layout.problem_item, null);
            }

            ((TextView) row.findViewById(R.id.message)).setText(items[position]);
            // Only rows whose flag is false get the aqua background; rows flagged true keep the
            // layout's own.
            if (!highlights[position]) {
                ((LinearLayout) row.findViewById(R.id.destroyer)).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.aqua_button));
            }

            return row;
        }
    }

    /**
     * Static fields outlive any single instance of the activity, carrying a pending report across
     * recreation within the same process.
     */
    private static class ReportState {
        public static ServerResultReceiver receiver;
        public static boolean progressShowing;
        public static boolean cancelling;
    }
}
