package com.velrator.plingd.store;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
    }
    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + (v.getId() > 0x7f000000 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "") + (v.getVisibility() != 0 ? " vis=" + v.getVisibility() : "");
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    @Test
    public void explore() throws Exception {
        Backend.ensureRunning();
        NavigationActivity act = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        View main = act.findViewById(R.id.mainLayout);
        waitFor("store", () -> act.findViewById(R.id.mainLayout) != null && ((ViewGroup) act.findViewById(R.id.mainLayout)).getChildCount() > 2);
        dump(act.findViewById(R.id.scroll_store), "");
        ViewGroup ml = (ViewGroup) act.findViewById(R.id.mainLayout);
        View card = ((ViewGroup) ml.getChildAt(1)).getChildAt(0);
        card.performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.Fragment f = act.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println(System.currentTimeMillis() % 1000000 + " FRAG " + f);
        com.paging.listview.PagingListView lv = (com.paging.listview.PagingListView) f.getView().findViewById(R.id.storelistview);
        waitFor("page", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        System.out.println("COUNT " + lv.getAdapter().getCount());
        for (int i = 0; i < 40; i++) { lv.setSelection(lv.getAdapter().getCount() - 1); ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        System.out.println("COUNT " + lv.getAdapter().getCount());
        lv.setSelection(0); ShadowLooper.idleMainLooper();
        View first = ((ViewGroup) ((ViewGroup) lv.getChildAt(0)).getChildAt(0)).getChildAt(0);
        first.performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.Fragment af = act.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println(System.currentTimeMillis() % 1000000 + " FRAG " + af);
        waitFor("songs", () -> af.getView().findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        dump(af.getView(), "");
        af.getView().findViewById(R.id.info_album).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.Fragment inf = act.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println(System.currentTimeMillis() % 1000000 + " FRAG " + inf);
        waitFor("info", () -> inf.getView().findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        dump(inf.getView(), "");
        act.onBackPressed(); ShadowLooper.idleMainLooper();
        android.support.v4.app.Fragment af2 = act.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println(System.currentTimeMillis() % 1000000 + " FRAG " + af2);
        android.support.v7.widget.RecyclerView rv = (android.support.v7.widget.RecyclerView) af2.getView().findViewById(R.id.albumSongList);
        rv.measure(0,0); rv.layout(0,0,1000,2000);
        System.out.println("ROWS " + rv.getChildCount());
        rv.getChildAt(0).findViewById(R.id.context_menu).performClick();
        android.widget.PopupMenu pm = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(R.id.song_info));
        ShadowLooper.idleMainLooper();
        android.support.v4.app.Fragment si = act.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println(System.currentTimeMillis() % 1000000 + " FRAG " + si);
        waitFor("sinfo", () -> si.getView().findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        dump(si.getView(), "");
    }
}
