// Stand-in for the Amplify library (com.github.stkent.amplify.prompt.BasePromptViewConfig): the
// three questions a prompt view asks (user opinion, then positive or critical feedback), each
// with a title and its positive and negative button labels.
package com.github.stkent.amplify.prompt;

public class BasePromptViewConfig {

    final String userOpinionQuestionTitle;
    final String userOpinionQuestionPositiveButtonLabel;
    final String userOpinionQuestionNegativeButtonLabel;
    final String positiveFeedbackQuestionTitle;
    final String positiveFeedbackQuestionPositiveButtonLabel;
    final String positiveFeedbackQuestionNegativeButtonLabel;
    final String criticalFeedbackQuestionTitle;
    final String criticalFeedbackQuestionPositiveButtonLabel;
    final String criticalFeedbackQuestionNegativeButtonLabel;

    private BasePromptViewConfig(Builder b) {
        userOpinionQuestionTitle = b.userOpinionQuestionTitle;
        userOpinionQuestionPositiveButtonLabel = b.userOpinionQuestionPositiveButtonLabel;
        userOpinionQuestionNegativeButtonLabel = b.userOpinionQuestionNegativeButtonLabel;
        positiveFeedbackQuestionTitle = b.positiveFeedbackQuestionTitle;
        positiveFeedbackQuestionPositiveButtonLabel = b.positiveFeedbackQuestionPositiveButtonLabel;
        positiveFeedbackQuestionNegativeButtonLabel = b.positiveFeedbackQuestionNegativeButtonLabel;
        criticalFeedbackQuestionTitle = b.criticalFeedbackQuestionTitle;
        criticalFeedbackQuestionPositiveButtonLabel = b.criticalFeedbackQuestionPositiveButtonLabel;
        criticalFeedbackQuestionNegativeButtonLabel = b.criticalFeedbackQuestionNegativeButtonLabel;
    }

    public static class Builder {

        private String userOpinionQuestionTitle;
        private String userOpinionQuestionPositiveButtonLabel;
        private String userOpinionQuestionNegativeButtonLabel;
        private String positiveFeedbackQuestionTitle;
        private String positiveFeedbackQuestionPositiveButtonLabel;
        private String positiveFeedbackQuestionNegativeButtonLabel;
        private String criticalFeedbackQuestionTitle;
        private String criticalFeedbackQuestionPositiveButtonLabel;
        private String criticalFeedbackQuestionNegativeButtonLabel;

        public Builder setUserOpinionQuestionTitle(String text) {
            userOpinionQuestionTitle = text;
            return this;
        }

        public Builder setUserOpinionQuestionPositiveButtonLabel(String text) {
            userOpinionQuestionPositiveButtonLabel = text;
            return this;
        }

        public Builder setUserOpinionQuestionNegativeButtonLabel(String text) {
            userOpinionQuestionNegativeButtonLabel = text;
            return this;
        }

        public Builder setPositiveFeedbackQuestionTitle(String text) {
            positiveFeedbackQuestionTitle = text;
            return this;
        }

        public Builder setPositiveFeedbackQuestionPositiveButtonLabel(String text) {
            positiveFeedbackQuestionPositiveButtonLabel = text;
            return this;
        }

        public Builder setPositiveFeedbackQuestionNegativeButtonLabel(String text) {
            positiveFeedbackQuestionNegativeButtonLabel = text;
            return this;
        }

        public Builder setCriticalFeedbackQuestionTitle(String text) {
            criticalFeedbackQuestionTitle = text;
            return this;
        }

        public Builder setCriticalFeedbackQuestionPositiveButtonLabel(String text) {
            criticalFeedbackQuestionPositiveButtonLabel = text;
            return this;
        }

        public Builder setCriticalFeedbackQuestionNegativeButtonLabel(String text) {
            criticalFeedbackQuestionNegativeButtonLabel = text;
            return this;
        }

        public BasePromptViewConfig build() {
            return new BasePromptViewConfig(this);
        }
    }
}
