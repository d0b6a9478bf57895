/*
 * Steps a user through six tutorial images with Next and Back buttons. The position is kept in
 * currentStep between 1 and 6, and after each move the step text is formatted with the current
 * step and the total of 6 and the matching image is drawn. Next gives way to Finish on the last
 * step and Back is hidden on the first, and going back from step 6 swaps Finish for Next again.
 * Finish sets a static completion flag, which other code reads through isTutorialCompleted, and
 * then calls onFragmentFinished on the hosting TutorialActivity.
 */
package com.solvovo.tappsista.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

/**
 * A six-step image walkthrough. Finish marks the tutorial completed and tells TutorialActivity to
 * move on.
 */
public class EmergencyTutorialFragment extends Fragment {

    public static final String TAG = EmergencyTutorialFragment.class.getSimpleName();

    /**
     * Static and public, so it outlives the fragment and its view; once Finish sets it, it stays
     * true until something resets it.
     */
    public static boolean tutorialCompleted;
    /**
     * One-based position, kept within 1..6 because both buttons check the bound before changing
     * it.
     */
    private int currentStep = 1;
    private ImageView stepImage;
    private TextView stepText;
    private ImageButton nextButton;
    private ImageButton backButton;
    private Button finishButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_emergency_tutorial, container, false);

        stepText = (TextView) v.findViewById(R.id.stepTutorial);
        // The format string receives the current step and the fixed total of 6.
        stepText.setText(String.format(
                getResources().getString(R.string.paso_d_de_d),
                currentStep, 6));

        stepImage = (ImageView) v.findViewById(R.id.imageViewStep);
        nextButton = (ImageButton) v.findViewById(R.id.imageButtonNext);
        backButton = (ImageButton) v.findViewById(R.id.imageButtonBack);
        finishButton = (Button) v.findViewById(R.id.imageButtonFinalizar);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At step 6 the tap does nothing; Finish is the only way forward.
                if (currentStep < 6) {
                    currentStep++;

                    stepText.setText(String.format(
                            getResources().getString(R.string.paso_d_de_d),
                            currentStep, 6)
                    );

                    // Example: from step 5, Next moves to 6, hides Next and shows Finish.
                    if (currentStep == 6) {
                        nextButton.setVisibility(View.GONE);
                        finishButton.setVisibility(View.VISIBLE);
                    }

                    // The step is at least 2 after the increment, so this shows Back.
                    if (currentStep == 1) {
                        backButton.setVisibility(View.GONE);
                    } else {
                        backButton.setVisibility(View.VISIBLE);
                    }

                    updateStepImage();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStep > 1) {
                    currentStep--;

                    // After the decrement the step is at most 5, so this check always passes and
                    // the swap depends only on whether Finish is showing. Example: from 6, Back
                    // moves to 5, hides Finish and shows Next.
                    if (currentStep != 6) {
                        if (finishButton.getVisibility() == View.VISIBLE) {
                            nextButton.setVisibility(View.VISIBLE);
                            finishButton.setVisibility(View.GONE);
                        }
                    }

                    // Back hides itself at step 1, and a tap on Next shows it again.
                    if (currentStep == 1) {
                        backButton.setVisibility(View.GONE);
                    }

                    stepText.setText(String.format(
                            getResources().getString(R.string.paso_d_de_d),
                            currentStep, 6)
                    );

                    updateStepImage();
                }
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before calling the activity, so the flag is already true during
                // onFragmentFinished.
                setTutorialCompleted(true);
                // The cast requires the host to be TutorialActivity.
                TutorialActivity activity = (TutorialActivity) getActivity();
                activity.onFragmentFinished();
            }
        });

        // Draws the image for the current step on first display, so a new fragment shows
        // tutorial_1.
        updateStepImage();
        return v;
    }

    private void updateStepImage() {
        // Step n shows drawable tutorial_n; any value outside 1..6 falls back to the first image.
        switch (currentStep) {
            case 1:
                stepImage.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_1));
                break;

            case 2:
                stepImage.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_2));
                break;

            case 3:
                stepImage.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_3));
                break;

            case 4:
                stepImage.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_4));
                break;

            case 5:
                stepImage.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_5));
                break;

            case 6:
                stepImage.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_6));
                break;

            default:
                stepImage.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_1));
                break;
        }
    }

    public static boolean isTutorialCompleted() {
        return tutorialCompleted;
    }

    public static void setTutorialCompleted(boolean tutorialCompleted) {
        EmergencyTutorialFragment.tutorialCompleted = tutorialCompleted;
    }

}
