package com.velrator.plingd.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.model.MediaItem;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app as a user drives it: the navigation screen, views found by their text, the player service. */
final class LibraryTesting {
    NavigationActivity activity;
    private ServiceController<MusicPlayerService> service;

    /** Fresh process state (the test JVM keeps static fields between tests), the backend up, the app started. */
    LibraryTesting() throws Exception {
        Backend.ensureRunning();
        for (String name : new String[]{"currentSong", "exoPlayer", "adPlayer", "mediaPlayer"}) set(name, null);
        set("playerState", MusicPlayerService.PlayerState.Init);
        AppSettings.currentPlaylist = null;
        AppSettings.playHistory = new ArrayList<>();
        MediaLibrary.getArtDir(RuntimeEnvironment.getApplication());
    }

    private static void set(String name, Object value) throws Exception {
        Field f = MusicPlayerService.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    NavigationActivity start() {
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        idle();
        return activity;
    }

    /** A song of the catalogue saved the way the album screen saves it, then marked downloaded. */
    static Song downloaded(long id, String title, String albumId, String albumName) {
        MediaItem item = new Gson().fromJson("{id:" + id + ",title:'" + title + "',artist:'Arun Vale',albumId:'" + albumId
                + "',albumName:'" + albumName + "',artS:'http://media-host.example/img/al" + albumId + "_s.png',key:'http://tunebox.example/m/" + id + "',skey:'k" + id
                + "',expiry:'20991231'}", MediaItem.class);
        Song s = MediaLibrary.syncSongAndAlbum(item, RuntimeEnvironment.getApplication());
        s.downloaded = 1;
        s.save();
        return s;
    }

    void drawer(int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Runs posts, started-service commands and layout. */
    void idle() {
        for (int i = 0; i < 3; i++) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            Thread.sleep(20);
            idle();
        }
    }

    /** Hands the player's commands to one MusicPlayerService; other services' commands are dropped. */
    private void deliver() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (intent.getComponent() != null && MusicPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) service = Robolectric.buildService(MusicPlayerService.class).create();
                service.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    View root() {
        return activity.findViewById(R.id.container);
    }

    /** The shown text views' texts under root, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !(v instanceof android.widget.EditText) && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The shown text view with this text (under root). */
    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the view showing text, or the nearest clickable view around it. */
    void click(String text) {
        View v = find(root(), text);
        if (v == null) throw new AssertionError("not shown: " + text + " in " + texts(root()));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The row views of the song list (RecyclerView id) by title. */
    View row(int listId, String title) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), title) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + texts(list));
    }

    /** Binds a row of the song list to the song at position, as the list does with a recycled row. */
    @SuppressWarnings("unchecked")
    void rebind(int listId, View row, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), position);
    }

    /** The colour of a row's title. */
    static int titleColor(View row) {
        return ((TextView) row.findViewById(R.id.firstLine)).getCurrentTextColor();
    }

    /** Picks an item of a row's song menu. */
    void songMenu(int listId, String title, int itemId) {
        row(listId, title).findViewById(R.id.context_menu).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }
}
