package com.velrator.plingd.extras;

import android.os.Bundle;

import com.velrator.plingd.R;

public class MyIntro extends com.github.paolorotolo.appintro.a_2 {
    /**
     * Adds help_screen1 to help_screen5 in this order.
     */
    @Override
    public void b(Bundle savedInstanceState) {
        a(LayoutFragment.newInstance(R.layout.help_screen1));
        a(LayoutFragment.newInstance(R.layout.help_screen2));
        a(LayoutFragment.newInstance(R.layout.help_screen3));
        a(LayoutFragment.newInstance(R.layout.help_screen4));
        a(LayoutFragment.newInstance(R.layout.help_screen5));

    }

    @Override
    public void b() {

    }

    @Override
    public void d() {

    }

    /**
     * a() and c() both finish the activity; b() and d() do nothing.
     */
    @Override
    public void a() {
        finish();
    }

    @Override
    public void c() {
        finish();
    }
}
