/*
 * Onboarding screen on AppIntro that shows five help layouts as slides, each wrapped by
 * LayoutFragment.newInstance.
 */
package com.velrator.plingd.extras;

import android.os.Bundle;

import com.velrator.plingd.R;

public class MyIntro extends com.github.paolorotolo.appintro.AppIntro {
    @Override
    public void init(Bundle savedInstanceState) {
        // Slides appear in the order they are added.
        addSlide(LayoutFragment.newInstance(R.layout.help_screen1));
        addSlide(LayoutFragment.newInstance(R.layout.help_screen2));
        addSlide(LayoutFragment.newInstance(R.layout.help_screen3));
        addSlide(LayoutFragment.newInstance(R.layout.help_screen4));
        addSlide(LayoutFragment.newInstance(R.layout.help_screen5));

    }

    @Override
    public void onNextPressed() {

    }

    @Override
    public void onSlideChanged() {

    }

    /**
     * onSkipPressed() and onDonePressed() both finish the activity; onNextPressed() and
     * onSlideChanged() do nothing.
     */
    @Override
    public void onSkipPressed() {
        finish();
    }

    @Override
    public void onDonePressed() {
        finish();
    }
}
