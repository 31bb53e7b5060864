package com.velrator.plingd.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.SplashActivity;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.model.AlbumRS;
import com.velrator.plingd.model.MediaItem;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ZzW9Look {
    static void idle(long ms) throws Exception { long e = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < e) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50);} }
    static void png(Activity a, String f) throws Exception {
        View d = a.getWindow().getDecorView(); Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b)); try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
    @Test
    public void look() throws Exception {
        Backend.ensureRunning();
        Activity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(3000);
        Intent next;
        while ((next = shadowOf(a).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue;
            a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            idle(3000);
        }
        System.out.println("on " + a);
        String json = ApiClient.postForString(a, "https://streamapp.example/pds/api/album", "{\"id\":201,\"version\":\"1.2\"}");
        AlbumRS rs = new Gson().fromJson(json, AlbumRS.class);
        Album album = MediaLibrary.saveAlbum(rs.getAlbum(), a);
        for (MediaItem mi : rs.getSongs()) { Song s = MediaLibrary.syncSong(mi, album, a); s.downloaded = 1; s.save(); }
        for (String q : new String[]{"zzz", "monsoon", "mazha"}) {
            MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery(q, true);
            idle(1500);
            StringBuilder sb = new StringBuilder(); texts(a.findViewById(R.id.container), sb);
            System.out.println(q + ": " + sb);
            png(a, "/tmp/w9/search-" + q + ".png");
        }
        ViewGroup ll = a.findViewById(R.id.search_ll);
        ll.getChildAt(ll.getChildCount() - 1).findViewById(R.id.seeall_link).performClick();
        idle(4000);
        StringBuilder sb = new StringBuilder(); texts(a.findViewById(R.id.container), sb);
        System.out.println("seeall: " + sb);
        png(a, "/tmp/w9/seeall.png");
    }
}
