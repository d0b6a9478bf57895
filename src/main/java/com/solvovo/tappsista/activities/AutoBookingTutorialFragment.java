/*
 * Plays one spoken instruction each time the fragment resumes and, when it ends or cannot start,
 * hands control back to TutorialActivity through onFragmentFinished. onResume passes the text and
 * a completion callback to speakText, which creates the TextToSpeech engine on first use and
 * speaks once the engine has initialized. A failed init instead schedules finishNarration on the
 * Timer after ten seconds. finishNarration stops both paths, counts the utterance in a static
 * counter shared by all instances, and posts the hand-off to the UI thread.
 */
package com.solvovo.tappsista.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.invitations.AddressUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Speaks an instruction when resumed. Once it finishes or fails, it tells TutorialActivity, which
 * moves on.
 */
public class AutoBookingTutorialFragment extends Fragment {

    public static final String TAG = AutoBookingTutorialFragment.class.getSimpleName();

    /**
     * Static, so the count outlives each fragment instance; other code reads or resets it through
     * the accessors at the end.
     */
    private static int utteranceCount;
    private TextToSpeech tts;
    private TutorialActivity activity;
    /**
     * Sent as the utterance id only in the first speak call, the one made from onInit.
     */
    private final String utteranceId = "AudioID";
    /**
     * Holds the delayed fallback task; a new Timer is made on each resume because a cancelled
     * Timer cannot schedule again.
     */
    private Timer timer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept so finishNarration can call back into the host; the cast requires the host to be
        // TutorialActivity.
        activity = (TutorialActivity) getActivity();
        return inflater.inflate(R.layout.fragment_auto_booking_tutorial, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        speakText(getString(R.string.autobooking_tuto_dialog), new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String s) {
                finishNarration();
            }
        });

        timer = new Timer();
    }

    private void finishNarration() {
        // Cancelling drops a pending ten-second fallback, so it does not fire after the narration
        // has already ended; purge clears the cancelled task from the queue.
        timer.cancel();
        timer.purge();
        tts.stop();

        utteranceCount += 1;
        // Timer tasks run on the timer's own thread, so the call into the activity is posted to
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onFragmentFinished();
            }
        });
    }

    public void speakText(final String text, final TextToSpeech.OnUtteranceCompletedListener completionListener) {
        // The engine initializes asynchronously, so the first call speaks from onInit; later calls
        // reuse the engine and speak straight away.
        if (tts == null) {
            tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {

                    if (status == TextToSpeech.SUCCESS) {
                        try {
                            // Selects Spanish as spoken in Spain before speaking.
                            tts.setLanguage(new Locale("spa", "ESP"));

                            HashMap<String, String> params = new HashMap<>();
                            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

                            // Registered before speak so the end of this utterance reaches the
                            // caller's listener.
                            tts.setOnUtteranceCompletedListener(completionListener);

                            // QUEUE_ADD appends to anything already queued instead of interrupting
                            // it.
                            tts.speak(AddressUtils.normalizeAddress(getActivity(), text), TextToSpeech.QUEUE_ADD, params);
                        } catch (Exception e) {
                            // Move on after a delay if speech could not start
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    finishNarration();
                                }
                            }, 10000);
                        }
                    } else {
                        // Initialization failed, so no speech or completion callback will come;
                        // after 10000 ms the fallback ends the narration anyway.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                finishNarration();
                            }
                        }, 10000);
                    }
                }
            });
        } else {
            // Later calls pass no params, so they carry no utterance id.
            tts.speak(AddressUtils.normalizeAddress(getActivity(), text), TextToSpeech.QUEUE_ADD, null);
        }
    }

    @Override
    public void onDestroy() {
        // The engine was created by this fragment and holds a service connection.
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    public static int getUtteranceCount() {
        return utteranceCount;
    }

    public static void setUtteranceCount(int utteranceCount) {
        AutoBookingTutorialFragment.utteranceCount = utteranceCount;
    }

}
