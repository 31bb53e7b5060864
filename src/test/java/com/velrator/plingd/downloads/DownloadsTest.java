package com.velrator.plingd.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.LinkActivity;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.model.MediaItem;
import com.velrator.plingd.service.DownloadService;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.MediaLibrary;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private Application app;
    private SharedPreferences prefs;
    private String uid;
    private ServiceController<DownloadService> service;
    private int startId;

    @Before
    public void setUp() {
        System.out.println("DEBUG setup t=" + System.currentTimeMillis());
        Backend.ensureRunning();
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        app = org.robolectric.RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // a user of its own, so this test's song requests can be told from others'
        uid = "w11-" + System.nanoTime();
        prefs.edit().putString("UID", uid).commit();
        // 200 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 102400, 51200, 51200);
    }

    /** Hands the intents started for DownloadService to one service instance, as the system does. */
    private void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("DEBUG deliver " + i + " t=" + System.currentTimeMillis());
            if (!DownloadService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(DownloadService.class, i).create();
            service.get().onStartCommand(i, 0, ++startId);
        }
    }

    /** Delivers service starts and idles the main looper until the condition holds, at most 20 s. */
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits for the service's current worker thread to end (after a pause or a cancel). */
    private static void joinWorker() throws Exception {
        Field f = DownloadService.class.getDeclaredField("currentDownload");
        f.setAccessible(true);
        Thread worker = (Thread) f.get(null);
        if (worker != null) worker.join(10_000);
    }

    private static Song song(long externalId) {
        return new Select().from(Song.class).where("ExternalId = ?", externalId).executeSingle();
    }

    /** The scrambled file the stand-in serves for a song at quality h. */
    private static byte[] served(long externalId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://tunebox.example/m/" + externalId + "/h/check").openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** This test's song requests that carried a Range header: "id range" each, oldest first. */
    private List<String> rangeRequests() {
        List<String> out = new ArrayList<>();
        for (JsonElement e : Backend.posted("media")) {
            JsonObject o = e.getAsJsonObject();
            String path = o.get("path").getAsString();
            if (path.endsWith("/" + uid) && o.has("range") && !o.get("range").isJsonNull()) {
                out.add(path.split("/")[2] + " " + o.get("range").getAsString());
            }
        }
        return out;
    }

    /** Queues an album's songs the way its download-all does (syncSong, resetDownloadState). */
    private List<Long> queueAlbum(int albumId) throws Exception {
        String json = ApiClient.postForString(app, "https://tunes.example/pds/api/album",
                "{\"version\":\"1.2\",\"uuid\":\"" + uid + "\",\"id\":" + albumId + "}");
        MediaItem[] items = new Gson().fromJson(JsonParser.parseString(json).getAsJsonObject().get("songs"), MediaItem[].class);
        List<Long> ids = new ArrayList<>();
        for (MediaItem item : items) {
            MediaLibrary.resetDownloadState(MediaLibrary.syncSongAndAlbum(item, app));
            ids.add(item.getId());
        }
        return ids;
    }

    private static NavigationActivity openQueue(NavigationActivity nav) {
        ((NavigationView) nav.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.download_queue, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return nav;
    }

    private static View row(NavigationActivity nav, long externalId) {
        ListView list = nav.findViewById(R.id.scroll_downloads);
        return list.findViewById((int) externalId);
    }

    private static String text(NavigationActivity nav, int id) {
        return ((TextView) nav.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadAllOnAnAlbumFillsTheQueueScreenAndDownloadsEverySongInOrder() throws Exception {
        Robolectric.buildActivity(LinkActivity.class, new Intent(app, LinkActivity.class)
                .setData(Uri.parse("http://tunes.example/share/ab201/monsoon_letters"))).setup();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("album", () -> "Monsoon Letters".equals(text(nav, R.id.album_name)));
        shadowOf(app).clearStartedServices();

        nav.findViewById(R.id.dwnlodall_album).performClick();
        long[] ids = {5001, 5002, 5003};
        for (long id : ids) assertEquals(-2, song(id).downloaded);

        // the queue screen lists them while they download
        openQueue(nav);
        ListView list = nav.findViewById(R.id.scroll_downloads);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.pause_container).getVisibility());
        assertEquals("Mazha Nilavu", ((TextView) row(nav, 5001).findViewById(R.id.dwnTitle)).getText().toString());

        waitFor("downloads", () -> {
            for (long id : ids) if (song(id).downloaded != 1) return false;
            return true;
        });
        waitFor("last row done", () -> row(nav, 5003).findViewById(R.id.dwnProgress).getVisibility() != View.VISIBLE);
        for (long id : ids) {
            Song s = song(id);
            assertEquals("h", s.quality);
            assertArrayEquals(served(id), Files.readAllBytes(new File(s.path).toPath()));
            // the screen took the progress reports, then the row turned into a delete button
            assertTrue(((ProgressBar) row(nav, id).findViewById(R.id.dwnProgress)).getProgress() > 0);
            assertEquals(View.VISIBLE, row(nav, id).findViewById(R.id.dwnCancel).getVisibility());
        }
        assertEquals(Arrays.asList("5001 bytes=0-", "5002 bytes=0-", "5003 bytes=0-"), rangeRequests());
        assertTrue(MediaLibrary.getPendingDownloads().isEmpty());

        // opened again, the queue is empty
        nav.onBackPressed();
        openQueue(nav);
        assertEquals(0, ((ListView) nav.findViewById(R.id.scroll_downloads)).getAdapter().getCount());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.no_downloads_rl).getVisibility());
    }

    @Test
    public void pauseStopsTheDownloadAndResumeContinuesFromTheBytesAlreadyThere() throws Exception {
        List<Long> ids = queueAlbum(202);
        long first = ids.get(0);
        NavigationActivity nav = openQueue(Robolectric.buildActivity(NavigationActivity.class).setup().get());
        assertEquals(getString(R.string.text_pause_download), text(nav, R.id.pause_text));
        deliver();
        nav.findViewById(R.id.pause_btn).performClick();
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
        joinWorker();
        assertTrue(prefs.getBoolean("PREF_PAUSE_DOWNLOAD", false));
        assertEquals(getString(R.string.text_start_download), text(nav, R.id.pause_text));
        assertFalse(DownloadService.isDownloadActive());

        // a start while paused only says so
        Messages listener = new Messages();
        EventBus.getDefault().register(listener);
        app.startService(new Intent(app, DownloadService.class).setAction("com.velrator.DWN_START"));
        deliver();
        EventBus.getDefault().unregister(listener);
        assertEquals(Arrays.asList(R.string.download_paused), listener.seen);
        Thread.sleep(300);
        for (long id : ids) assertEquals(-2, song(id).downloaded);

        // 40000 bytes of the first song are on disk when the queue screen is opened again
        byte[] body = served(first);
        File part = new File(MediaLibrary.getDownloadDir(app) + "/." + first);
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(body, 0, 40000);
        }
        nav.onBackPressed();
        openQueue(nav);
        ProgressBar progress = row(nav, first).findViewById(R.id.dwnProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40000 * 100 / body.length, progress.getProgress());

        nav.findViewById(R.id.pause_btn).performClick();
        waitFor("downloads", () -> {
            for (long id : ids) if (song(id).downloaded != 1) return false;
            return true;
        });
        assertEquals(getString(R.string.text_pause_download), text(nav, R.id.pause_text));
        assertFalse(prefs.getBoolean("PREF_PAUSE_DOWNLOAD", false));
        assertEquals(first + " bytes=40000-", rangeRequests().get(rangeRequests().size() - 3));
        for (long id : ids) assertArrayEquals(served(id), Files.readAllBytes(new File(song(id).path).toPath()));
    }

    @Test
    public void cancelRemovesTheFileAndTheRowAndTheLastOneEmptiesTheQueue() throws Exception {
        prefs.edit().putBoolean("PREF_PAUSE_DOWNLOAD", true).commit();
        List<Long> ids = queueAlbum(203);
        File part = new File(MediaLibrary.getDownloadDir(app) + "/." + ids.get(0));
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(served(ids.get(0)), 0, 30000);
        }
        NavigationActivity nav = openQueue(Robolectric.buildActivity(NavigationActivity.class).setup().get());
        for (int n = 0; n < ids.size(); n++) {
            long id = ids.get(n);
            row(nav, id).findViewById(R.id.dwnCancel).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("cancel", () -> song(id).downloaded == 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(part.exists());
            assertEquals(ids.size() - n - 1, ((ListView) nav.findViewById(R.id.scroll_downloads)).getAdapter().getCount());
            assertEquals(ids.size() - n - 1, MediaLibrary.getPendingDownloads().size());
        }
        assertEquals(View.VISIBLE, nav.findViewById(R.id.no_downloads_rl).getVisibility());
        assertEquals(null, nav.findViewById(R.id.pause_container));
        assertTrue(rangeRequests().isEmpty());
    }

    @Test
    public void lowSpaceWarnsButTheDownloadStillRuns() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 102400, 5120, 5120);
        System.out.println("DEBUG q0 t=" + System.currentTimeMillis());
        List<Long> ids = queueAlbum(204);
        System.out.println("DEBUG q1 t=" + System.currentTimeMillis() + ids);
        Messages listener = new Messages();
        EventBus.getDefault().register(listener);
        android.os.StatFs st = new android.os.StatFs(Environment.getExternalStorageDirectory().getPath());
        System.out.println("DEBUG statfs " + st.getBlockSize() + " " + st.getAvailableBlocks() + " " + Environment.getExternalStorageDirectory());
        app.startService(new Intent(app, DownloadService.class).setAction("com.velrator.DWN_START"));
        deliver();
        EventBus.getDefault().unregister(listener);
        assertEquals(Arrays.asList(R.string.insufficient_space), listener.seen);
        waitFor("downloads", () -> {
            for (long id : ids) if (song(id).downloaded != 1) return false;
            return true;
        });
        System.out.println("DEBUG end t=" + System.currentTimeMillis());
    }

    /** Records the messages the app posts for its snackbars. */
    public static class Messages {
        final List<Integer> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(MessageConfig m) {
            seen.add(m.duration);
        }
    }

    private String getString(int id) {
        return app.getString(id);
    }
}
