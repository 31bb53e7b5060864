package com.velrator.plingd.extras.mail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Composes the feedback e-mail: a mailto intent to the recipient with the app's name as subject.
 * The last one built is kept as the app's feedback mail (see feedbackIntent).
 */
public class EmailComposer {

    private static String feedbackRecipient;

    private final Activity activity;
    private String recipient;

    private EmailComposer(Activity activity) {
        this.activity = activity;
    }

    public static EmailComposer with(Activity activity) {
        return new EmailComposer(activity);
    }

    public EmailComposer setRecipient(String recipient) {
        this.recipient = recipient;
        return this;
    }

    public Intent build() {
        feedbackRecipient = recipient;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + " feedback");
        return intent;
    }

    /** The feedback mail to the recipient last built, or null when none was built yet. */
    public static Intent feedbackIntent(Activity activity) {
        return feedbackRecipient == null ? null : with(activity).setRecipient(feedbackRecipient).build();
    }
}
