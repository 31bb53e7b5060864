// Stand-in for the Amplify library (com.github.stkent.amplify.prompt.DefaultLayoutPromptView): a
// small prompt built in code: the question title, a subtitle line (shown only with text; no
// subtitles are configured) and a row with the negative and positive buttons.
package com.github.stkent.amplify.prompt;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DefaultLayoutPromptView extends BasePromptView {

    private final TextView titleView;
    private final TextView subtitleView;
    private final Button positiveButton;
    private final Button negativeButton;

    public DefaultLayoutPromptView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        subtitleView = new TextView(context);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setVisibility(GONE);
        addView(subtitleView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, padding / 2, 0, 0);
        negativeButton = new Button(context);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
        positiveButton = new Button(context);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(padding / 2, 0, padding / 2, 0);
        buttons.addView(negativeButton, buttonParams);
        buttons.addView(positiveButton, new LayoutParams(buttonParams));
        addView(buttons, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void applyConfig(DefaultLayoutPromptViewConfig config) {
        if (config.backgroundColor != null) {
            setBackgroundColor(config.backgroundColor);
        }
        if (config.titleTextColor != null) {
            titleView.setTextColor(config.titleTextColor);
        }
        if (config.subtitleTextColor != null) {
            subtitleView.setTextColor(config.subtitleTextColor);
        }
        if (config.positiveButtonTextColor != null) {
            positiveButton.setTextColor(config.positiveButtonTextColor);
        }
        if (config.positiveButtonBackgroundColor != null) {
            positiveButton.setBackgroundColor(config.positiveButtonBackgroundColor);
        }
        if (config.negativeButtonTextColor != null) {
            negativeButton.setTextColor(config.negativeButtonTextColor);
        }
        if (config.negativeButtonBackgroundColor != null) {
            negativeButton.setBackgroundColor(config.negativeButtonBackgroundColor);
        }
    }

    @Override
    protected void showQuestion(String title, String positiveButtonLabel, String negativeButtonLabel) {
        titleView.setText(title);
        positiveButton.setText(positiveButtonLabel);
        negativeButton.setText(negativeButtonLabel);
    }
}
