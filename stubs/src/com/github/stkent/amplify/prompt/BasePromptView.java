// Stand-in for the Amplify library (com.github.stkent.amplify.prompt.BasePromptView): the
// question flow of a prompt view. It asks the user-opinion question; yes leads to the
// positive-feedback question, no to the critical-feedback question; answering that one hides the
// view. Each answer is told to the OnQuestionAnsweredListener, if one is set.
package com.github.stkent.amplify.prompt;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class BasePromptView extends LinearLayout {

    public static final int USER_OPINION_QUESTION = 0;
    public static final int POSITIVE_FEEDBACK_QUESTION = 1;
    public static final int CRITICAL_FEEDBACK_QUESTION = 2;

    public interface OnQuestionAnsweredListener {
        /** question: one of the *_QUESTION constants; positive: which of its buttons was pressed. */
        void onQuestionAnswered(int question, boolean positive);
    }

    private BasePromptViewConfig config;
    private int question = USER_OPINION_QUESTION;
    private OnQuestionAnsweredListener listener;

    public BasePromptView(Context context) {
        super(context);
    }

    /** Starts (again) with the user-opinion question. */
    public void applyBaseConfig(BasePromptViewConfig config) {
        this.config = config;
        question = USER_OPINION_QUESTION;
        setVisibility(VISIBLE);
        showQuestion(config.userOpinionQuestionTitle, config.userOpinionQuestionPositiveButtonLabel,
                config.userOpinionQuestionNegativeButtonLabel);
    }

    public void setOnQuestionAnsweredListener(OnQuestionAnsweredListener listener) {
        this.listener = listener;
    }

    protected abstract void showQuestion(String title, String positiveButtonLabel, String negativeButtonLabel);

    /** Called by the layout when one of the two buttons is pressed. */
    protected void answer(boolean positive) {
        if (config == null) {
            return;
        }
        int answered = question;
        if (answered == USER_OPINION_QUESTION) {
            if (positive) {
                question = POSITIVE_FEEDBACK_QUESTION;
                showQuestion(config.positiveFeedbackQuestionTitle,
                        config.positiveFeedbackQuestionPositiveButtonLabel,
                        config.positiveFeedbackQuestionNegativeButtonLabel);
            } else {
                question = CRITICAL_FEEDBACK_QUESTION;
                showQuestion(config.criticalFeedbackQuestionTitle,
                        config.criticalFeedbackQuestionPositiveButtonLabel,
                        config.criticalFeedbackQuestionNegativeButtonLabel);
            }
        } else {
            setVisibility(GONE);
        }
        if (listener != null) {
            listener.onQuestionAnswered(answered, positive);
        }
    }
}
