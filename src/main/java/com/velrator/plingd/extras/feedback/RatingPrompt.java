/*
 * Listens to the answers on a rating prompt and acts only on "yes". A yes to the positive-feedback
 * question opens the app's store page through a market: URI. A yes to the critical-feedback
 * question starts the feedback mail that EmailComposer last built. When no app can take the
 * intent, or no mail intent exists, a long toast shows the given message instead.
 */
package com.velrator.plingd.extras.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.github.stkent.amplify.prompt.BasePromptView;

/**
 * Follows the answers of the rating prompt: agreeing to rate opens the store page of the app,
 * agreeing to give feedback opens the feedback e-mail (extras.mail.EmailComposer).
 */
public class RatingPrompt {

    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static RatingPrompt instance;

    private RatingPrompt() {
    }

    /**
     * synchronized so that two threads calling at once cannot each create their own instance.
     */
    public static synchronized RatingPrompt getInstance(Context context) {
        if (instance == null) {
            instance = new RatingPrompt();
        }
        return instance;
    }

    /**
     * Replaces any listener the view already had, so the prompt follows only the activity passed
     * in the latest call.
     */
    public void showPrompt(final Activity activity, BasePromptView promptView) {
        promptView.setOnQuestionAnsweredListener(new BasePromptView.OnQuestionAnsweredListener() {
            @Override
            public void onQuestionAnswered(int question, boolean positive) {
                // Any "no" answer is ignored, whatever the question.
                if (!positive) {
                    return;
                }
                if (question == BasePromptView.POSITIVE_FEEDBACK_QUESTION) {
                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                    open(activity, new Intent(Intent.ACTION_VIEW, uri), " unable to find market app");
                } else if (question == BasePromptView.CRITICAL_FEEDBACK_QUESTION) {
                    open(activity, com.velrator.plingd.extras.mail.EmailComposer.feedbackIntent(activity), " unable to find mail app");
                }
            }
        });
    }

    /**
     * Starts the intent or shows the missing message; the message is shown as given, leading space
     * included.
     */
    private static void open(Activity activity, Intent intent, String missing) {
        try {
            // feedbackIntent returns null until some mail has been built, and that case is sent to
            // the same toast as a missing handler app.
            if (intent == null) {
                throw new ActivityNotFoundException();
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The application context is used for the toast.
            Toast.makeText(activity.getApplicationContext(), missing, Toast.LENGTH_LONG).show();
        }
    }
}
