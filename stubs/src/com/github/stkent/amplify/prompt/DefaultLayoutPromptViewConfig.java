// Stand-in for the Amplify library (com.github.stkent.amplify.prompt.DefaultLayoutPromptViewConfig):
// the colours of a DefaultLayoutPromptView; a colour left unset keeps the platform look.
package com.github.stkent.amplify.prompt;

public class DefaultLayoutPromptViewConfig {

    final Integer backgroundColor;
    final Integer titleTextColor;
    final Integer subtitleTextColor;
    final Integer positiveButtonTextColor;
    final Integer positiveButtonBackgroundColor;
    final Integer negativeButtonTextColor;
    final Integer negativeButtonBackgroundColor;

    private DefaultLayoutPromptViewConfig(Builder b) {
        backgroundColor = b.backgroundColor;
        titleTextColor = b.titleTextColor;
        subtitleTextColor = b.subtitleTextColor;
        positiveButtonTextColor = b.positiveButtonTextColor;
        positiveButtonBackgroundColor = b.positiveButtonBackgroundColor;
        negativeButtonTextColor = b.negativeButtonTextColor;
        negativeButtonBackgroundColor = b.negativeButtonBackgroundColor;
    }

    public static class Builder {

        private Integer backgroundColor;
        private Integer titleTextColor;
        private Integer subtitleTextColor;
        private Integer positiveButtonTextColor;
        private Integer positiveButtonBackgroundColor;
        private Integer negativeButtonTextColor;
        private Integer negativeButtonBackgroundColor;

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setTitleTextColor(int color) {
            titleTextColor = color;
            return this;
        }

        public Builder setSubtitleTextColor(int color) {
            subtitleTextColor = color;
            return this;
        }

        public Builder setPositiveButtonTextColor(int color) {
            positiveButtonTextColor = color;
            return this;
        }

        public Builder setPositiveButtonBackgroundColor(int color) {
            positiveButtonBackgroundColor = color;
            return this;
        }

        public Builder setNegativeButtonTextColor(int color) {
            negativeButtonTextColor = color;
            return this;
        }

        public Builder setNegativeButtonBackgroundColor(int color) {
            negativeButtonBackgroundColor = color;
            return this;
        }

        public DefaultLayoutPromptViewConfig build() {
            return new DefaultLayoutPromptViewConfig(this);
        }
    }
}
