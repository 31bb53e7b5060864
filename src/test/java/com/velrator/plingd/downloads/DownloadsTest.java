/*
 * Runs the download queue end to end under Robolectric against the Backend server. Songs are
 * queued the way an album's download-all does, and the intents the app starts for DownloadService
 * and MusicPlayerService are handed to them by deliver. waitFor then idles the main looper until
 * the database, the queue screen's rows or the recorded media requests match. Each test uses its
 * own UID so that Backend's recorded requests can be filtered to it. setUp resets the player's
 * static state and tearDown waits out the static download worker, since statics outlive a test in
 * the shared JVM.
 */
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
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.LinkActivity;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.activity.SearchSeeAllFragment;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.extras.adapters.SongListAdapter;
import com.velrator.plingd.extras.adapters.SearchSongsAdapter;
import com.velrator.plingd.model.AlbumItem;
import com.velrator.plingd.event.MessageConfig;
import com.velrator.plingd.model.MediaItem;
import com.velrator.plingd.service.DownloadService;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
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
    /**
     * Fresh per test through nanoTime; the media paths end with it, and requests() filters on
     * that.
     */
    private String uid;
    /**
     * Created on the first intent for each service, then reused, so every start reaches one
     * instance as on a device.
     */
    private ServiceController<DownloadService> service;
    private ServiceController<MusicPlayerService> player;
    /**
     * Rises across both services, giving each onStartCommand a distinct id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Backend must be running before any request the activities or queueAlbum make.
        Backend.ensureRunning();
        app = org.robolectric.RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // a user of its own, so this test's song requests can be told from others'
        uid = "w11-" + System.nanoTime();
        prefs.edit().putString("UID", uid).commit();
        // the player's process-wide state starts fresh (the test JVM keeps static fields)
        AppSettings.currentPlaylist = null;
        // Reflection is needed to reset these private static fields between tests.
        setStatic(MusicPlayerService.class, "currentSong", null);
        setStatic(MusicPlayerService.class, "playerState", MusicPlayerService.PlayerState.Init);
        // 200 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 102400, 51200, 51200);
    }

    @After
    public void tearDown() throws Exception {
        // the service's worker is static, as in one app process: let it end before the next test
        Field f = DownloadService.class.getDeclaredField("currentDownload");
        f.setAccessible(true);
        // The field is read again after each join, so a worker that was replaced by a later one is
        // waited for too; clearing it afterwards gives the next test no leftover worker.
        for (Thread worker; (worker = (Thread) f.get(null)) != null && worker.isAlive(); ) worker.join(30_000);
        f.set(null, null);
        // Only set when some test delivered a player intent.
        if (player != null) player.destroy();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Hands the intents started for the download service and the player each to one instance, as the system does. */
    private void deliver() {
        // Drains every recorded service start; intents for any other component are taken off the
        // list and ignored.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (DownloadService.class.getName().equals(i.getComponent().getClassName())) {
                if (service == null) service = Robolectric.buildService(DownloadService.class, i).create();
                service.get().onStartCommand(i, 0, ++startId);
            } else if (MusicPlayerService.class.getName().equals(i.getComponent().getClassName())) {
                if (player == null) player = Robolectric.buildService(MusicPlayerService.class, i).create();
                player.get().onStartCommand(i, 0, ++startId);
            }
        }
    }

    /** Delivers service starts and idles the main looper until the condition holds, at most 30 s. */
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each round delivers starts, runs pending main-thread work, then checks; the 20 ms sleep
        // lets the download thread make progress between rounds.
        long end = System.currentTimeMillis() + 30_000;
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
        // Does nothing when no worker was ever started.
        if (worker != null) worker.join(10_000);
    }

    private static Song song(long externalId) {
        // Songs are looked up by the server id, not the local row id.
        return new Select().from(Song.class).where("ExternalId = ?", externalId).executeSingle();
    }

    /** The scrambled file the stand-in serves for a song at quality h. */
    private static byte[] served(long externalId) throws Exception {
        // The path ends in "check" rather than this test's uid, so these reads never appear in
        // requests().
        HttpURLConnection c = (HttpURLConnection) new URL("http://tunebox.example/m/" + externalId + "/h/check").openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** This test's song requests, oldest first: "id range" each (range "-" when none was asked). */
    private List<String> requests() {
        List<String> out = new ArrayList<>();
        for (JsonElement e : Backend.posted("media")) {
            JsonObject o = e.getAsJsonObject();
            String path = o.get("path").getAsString();
            // Only this test's requests count, since Backend keeps those of earlier tests too.
            if (path.endsWith("/" + uid)) {
                // For path "/m/5001/h/uid", split("/") gives "", "m", "5001", "h", uid, so index 2
                // is 5001; the entry becomes "5001 bytes=0-".
                out.add(path.split("/")[2] + " " + (o.has("range") && !o.get("range").isJsonNull() ? o.get("range").getAsString() : "-"));
            }
        }
        return out;
    }

    /** The requests that asked for a range: the ones the download writes to the file. */
    private List<String> rangeRequests() {
        List<String> out = new ArrayList<>(requests());
        // Drops entries with no range, such as the player's streaming requests.
        out.removeIf(r -> r.endsWith(" -"));
        return out;
    }

    /** Queues an album's songs the way its download-all does (syncSong, resetDownloadState). */
    private List<Long> queueAlbum(int albumId) throws Exception {
        // Nothing here starts DownloadService; each test does that by itself or through the queue
        // screen.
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
        // The rows carry the song's externalId as their view id.
        return list.findViewById((int) externalId);
    }

    private static IntentFilter downloadInfo() {
        // The filter takes broadcasts that carry CATEGORY_DEFAULT as well as those with no
        // category.
        IntentFilter filter = new IntentFilter("com.velrator.DOWNLOAD_INFO");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static boolean showsDelete(View row) {
        // A finished row's cancel button turns into the delete icon.
        return drawableOf(row.findViewById(R.id.dwnCancel)) == R.drawable.deleteicon;
    }

    private static String text(NavigationActivity nav, int id) {
        return ((TextView) nav.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadAllOnAnAlbumFillsTheQueueScreenAndDownloadsEverySongInOrder() throws Exception {
        // The share link opens the album; LinkActivity hands on to NavigationActivity, which is
        // built from that recorded start.
        Robolectric.buildActivity(LinkActivity.class, new Intent(app, LinkActivity.class)
                .setData(Uri.parse("http://tunes.example/share/ab201/monsoon_letters"))).setup();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting on the album title ensures the album page, with its download-all button, has
        // loaded.
        waitFor("album", () -> "Monsoon Letters".equals(text(nav, R.id.album_name)));
        // Starts recorded while loading are dropped, so deliver later sees only those from the
        // download-all.
        shadowOf(app).clearStartedServices();

        nav.findViewById(R.id.dwnlodall_album).performClick();
        long[] ids = {5001, 5002, 5003};
        // Download-all marks each song -2 at once, before any service has run.
        for (long id : ids) assertEquals(-2, song(id).downloaded);

        // the queue screen lists them while they download
        openQueue(nav);
        ListView list = nav.findViewById(R.id.scroll_downloads);
        // All three songs are listed, and the pause controls show while downloads are waiting.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.pause_container).getVisibility());
        assertEquals("Mazha Nilavu", ((TextView) row(nav, 5001).findViewById(R.id.dwnTitle)).getText().toString());

        // each progress report shows on its row as it comes
        final List<String> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only in-progress reports (-1) count. A report is recorded when the row's bar is
                // visible and already shows the reported value; the assertion below expects
                // exactly one such report per song, in queue order.
                if (intent.getIntExtra("com.velrator.IS_COMPLTD", 0) != -1) return;
                long id = intent.getLongExtra("com.velrator.SONGEID", 0);
                ProgressBar bar = row(nav, id).findViewById(R.id.dwnProgress);
                if (bar.getVisibility() == View.VISIBLE && bar.getProgress() == intent.getIntExtra("VAR_DOWNLOADED", -1)) {
                    shown.add(String.valueOf(id));
                }
            }
        }, downloadInfo());
        // deliver inside waitFor hands the download-all's start to the service.
        waitFor("downloads", () -> {
            for (long id : ids) if (song(id).downloaded != 1) return false;
            return true;
        });
        // The row can change after the database does, so this waits separately.
        waitFor("last row done", () -> showsDelete(row(nav, 5003)));
        for (long id : ids) {
            Song s = song(id);
            assertEquals("h", s.quality);
            // The file on disk is byte for byte what the media host serves, still scrambled.
            assertArrayEquals(served(id), Files.readAllBytes(new File(s.path).toPath()));
            // the row turned into a delete button
            assertTrue(showsDelete(row(nav, id)));
            assertEquals(View.INVISIBLE, row(nav, id).findViewById(R.id.dwnProgress).getVisibility());
        }
        assertEquals(Arrays.asList("5001", "5002", "5003"), shown);
        // Each song was fetched once, from byte 0, in queue order.
        assertEquals(Arrays.asList("5001 bytes=0-", "5002 bytes=0-", "5003 bytes=0-"), rangeRequests());
        assertTrue(MediaLibrary.getPendingDownloads().isEmpty());

        // a downloaded song plays from its file: nothing more is asked of the server
        int asked = requests().size();
        row(nav, 5002).findViewById(R.id.btnplay).performClick();
        waitFor("playing", () -> MusicPlayerService.getPlayerState() == MusicPlayerService.PlayerState.Playing
                && MusicPlayerService.getCurrentSong().externalId == 5002);
        assertEquals(asked, requests().size());

        // opened again, the queue is empty
        nav.onBackPressed();
        openQueue(nav);
        assertEquals(0, ((ListView) nav.findViewById(R.id.scroll_downloads)).getAdapter().getCount());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.no_downloads_rl).getVisibility());
    }

    @Test
    public void pauseStopsTheDownloadAndResumeContinuesFromTheBytesAlreadyThere() throws Exception {
        // Songs of album 202 are queued; opening the queue screen records the service start that
        // deliver hands over.
        List<Long> ids = queueAlbum(202);
        NavigationActivity nav = openQueue(Robolectric.buildActivity(NavigationActivity.class).setup().get());
        // While nothing is paused, the button offers to pause.
        assertEquals(getString(R.string.text_pause_download), text(nav, R.id.pause_text));
        deliver();
        nav.findViewById(R.id.pause_btn).performClick();
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
        // The worker must have stopped before its partial file is measured.
        joinWorker();
        assertTrue(prefs.getBoolean("PREF_PAUSE_DOWNLOAD", false));
        assertEquals(getString(R.string.text_start_download), text(nav, R.id.pause_text));
        assertFalse(DownloadService.isDownloadActive());
        // the song the worker was on stays queued with what it had written
        List<Song> left = MediaLibrary.getPendingDownloads();
        assertFalse(left.isEmpty());
        long first = left.get(0).externalId;
        // A partial download sits in the download dir as "." followed by the externalId.
        File part = new File(MediaLibrary.getDownloadDir(app) + "/." + first);
        long written = part.length();

        // a start while paused only says so
        Messages listener = new Messages();
        EventBus.getDefault().register(listener);
        // Starting while paused posts download_paused as the only message and starts no worker.
        app.startService(new Intent(app, DownloadService.class).setAction("com.velrator.DWN_START"));
        deliver();
        EventBus.getDefault().unregister(listener);
        assertEquals(Arrays.asList(R.string.download_paused), listener.seen);
        // Gives a wrongly started worker time to show, by shrinking the queue or growing the file.
        Thread.sleep(300);
        assertEquals(left.size(), MediaLibrary.getPendingDownloads().size());
        assertEquals(written, part.length());

        // 40000 bytes of the song are on disk when the queue screen is opened again
        byte[] body = served(first);
        // The partial file is replaced by the first 40000 served bytes, so the resume point is
        // known exactly.
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(body, 0, 40000);
        }
        nav.onBackPressed();
        openQueue(nav);
        ProgressBar progress = row(nav, first).findViewById(R.id.dwnProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Integer progress, e.g. a 100000-byte body gives 40000 * 100 / 100000 = 40.
        assertEquals(40000 * 100 / body.length, progress.getProgress());

        // The same button now resumes, and the text goes back to pause.
        nav.findViewById(R.id.pause_btn).performClick();
        deliver();
        assertEquals(getString(R.string.text_pause_download), text(nav, R.id.pause_text));
        waitFor("downloads", () -> {
            for (long id : ids) if (song(id).downloaded != 1) return false;
            return true;
        });
        assertFalse(prefs.getBoolean("PREF_PAUSE_DOWNLOAD", false));
        List<String> asked = rangeRequests();
        // The resumed run makes the last left.size() range requests, the first of them for the
        // partial song; with 3 songs left that is the third from the end, asking from byte 40000.
        assertEquals(first + " bytes=40000-", asked.get(asked.size() - left.size()));
        for (long id : ids) assertArrayEquals(served(id), Files.readAllBytes(new File(song(id).path).toPath()));
    }

    @Test
    public void cancelRemovesTheFileAndTheRowAndTheLastOneEmptiesTheQueue() throws Exception {
        // Album 203 is queued and then paused at once, so no download runs while rows are
        // cancelled.
        List<Long> ids = queueAlbum(203);
        NavigationActivity nav = openQueue(Robolectric.buildActivity(NavigationActivity.class).setup().get());
        deliver();
        nav.findViewById(R.id.pause_btn).performClick();
        deliver();
        joinWorker();
        // the song the paused worker was on has part of its file
        long current = MediaLibrary.getPendingDownloads().get(0).externalId;
        File part = new File(MediaLibrary.getDownloadDir(app) + "/." + current);
        // 30000 bytes stand in the current song's partial file; cancelling must remove them.
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(served(current), 0, 30000);
        }
        for (int n = 0; n < ids.size(); n++) {
            long id = ids.get(n);
            // Each cancel asks for confirmation, and the positive button confirms it.
            row(nav, id).findViewById(R.id.dwnCancel).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the player is told the song left (PLAYLIST), not the download service
            shadowOf(Looper.getMainLooper()).idle();
            int toPlayer = 0;
            // getAllStartedServices holds every start so far, so at least one PLAYLIST intent must
            // have gone to the player.
            for (Intent i : shadowOf(app).getAllStartedServices()) {
                if ("com.velrator.PLAYLIST".equals(i.getAction())) {
                    assertEquals(MusicPlayerService.class.getName(), i.getComponent().getClassName());
                    toPlayer++;
                }
            }
            assertTrue(toPlayer > 0);
            // waitFor delivers that intent, then waits for the song to be marked not downloaded.
            waitFor("cancel", () -> song(id).downloaded == 0);
            assertFalse(new File(MediaLibrary.getDownloadDir(app) + "/." + id).exists());
            // After the n-th cancel, ids.size() - n - 1 rows remain.
            assertEquals(ids.size() - n - 1, ((ListView) nav.findViewById(R.id.scroll_downloads)).getAdapter().getCount());
        }
        assertFalse(part.exists());
        assertTrue(MediaLibrary.getPendingDownloads().isEmpty());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.no_downloads_rl).getVisibility());
        // With the queue empty, the pause controls are gone from the layout altogether.
        assertEquals(null, nav.findViewById(R.id.pause_container));
    }

    @Test
    public void songsQueuedAfterTheQueueRanDryCanBeCancelledOnTheResumedScreen() throws Exception {
        List<Long> first = queueAlbum(202);
        org.robolectric.android.controller.ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class).setup();
        NavigationActivity nav = openQueue(screen.get());
        // The first album downloads fully while the screen is shown.
        waitFor("downloads", () -> showsDelete(row(nav, first.get(first.size() - 1))));
        // the last download took the pause controls away; more songs are queued while the screen is left
        screen.pause();
        prefs.edit().putBoolean("PREF_PAUSE_DOWNLOAD", true).commit();
        List<Long> ids = queueAlbum(203);
        // On resume the screen has to reload its rows; otherwise the new songs' rows would not be
        // found for cancelling.
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        for (long id : ids) {
            row(nav, id).findViewById(R.id.dwnCancel).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("cancel", () -> song(id).downloaded == 0);
        }
        assertEquals(View.VISIBLE, nav.findViewById(R.id.no_downloads_rl).getVisibility());
    }

    @Test
    public void lowSpaceWarnsButTheDownloadStillRuns() throws Exception {
        // 5120 available blocks, a tenth of setUp's 200 MB, which the app reports as too little
        // space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 102400, 5120, 5120);
        List<Long> ids = queueAlbum(204);
        Messages listener = new Messages();
        EventBus.getDefault().register(listener);
        app.startService(new Intent(app, DownloadService.class).setAction("com.velrator.DWN_START"));
        deliver();
        EventBus.getDefault().unregister(listener);
        // The warning is the only message, yet all songs still finish below.
        assertEquals(Arrays.asList(R.string.insufficient_space), listener.seen);
        waitFor("downloads", () -> {
            for (long id : ids) if (song(id).downloaded != 1) return false;
            return true;
        });
    }

    @Test
    public void searchedSongsShowDoneWaitingOrDownloadAndADownloadThereEndsDone() throws Exception {
        queueAlbum(204);
        app.startService(new Intent(app, DownloadService.class).setAction("com.velrator.DWN_START"));
        // Song 5012 belongs to album 204; waiting for it means that album finished.
        waitFor("album 204", () -> song(5012).downloaded == 1);
        // The pause flag keeps album 208 waiting, so the search sees waiting songs.
        prefs.edit().putBoolean("PREF_PAUSE_DOWNLOAD", true).commit();
        queueAlbum(208);
        // the queue holds only the waiting songs, not the finished ones
        assertEquals(Arrays.asList(5022L, 5023L, 5024L), externalIds(MediaLibrary.getPendingDownloads()));

        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        SearchSeeAllFragment seeAll = new SearchSeeAllFragment();
        // A song search for "Sandhya", whose results include a finished, a waiting and a not
        // queued song.
        seeAll.setSearch("Sandhya", "SONG");
        nav.getSupportFragmentManager().beginTransaction().replace(R.id.container, seeAll, "search2").commit();
        // Results load through the network, so this waits for the 5036 row.
        waitFor("results", () -> nav.findViewById(R.id.storelistview).findViewById(5036) != null);
        View list = nav.findViewById(R.id.storelistview);
        // 5012 done, 5024 waiting, 5036 neither.
        View done = list.findViewById(5012), waiting = list.findViewById(5024), other = list.findViewById(5036);
        assertEquals(R.drawable.downloadcomplete, drawableOf(done.findViewById(R.id.btndownload)));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.dwnWait).getVisibility());
        assertEquals(View.INVISIBLE, waiting.findViewById(R.id.btndownload).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.btndownload).getVisibility());
        assertTrue(drawableOf(other.findViewById(R.id.btndownload)) != R.drawable.downloadcomplete);

        // downloading from the list: the row waits, then its receiver marks it done
        prefs.edit().putBoolean("PREF_PAUSE_DOWNLOAD", false).commit();
        other.findViewById(R.id.btndownload).performClick();
        // The row shows the wait icon at once, before any download work.
        assertEquals(View.VISIBLE, other.findViewById(R.id.dwnWait).getVisibility());
        waitFor("5036 done", () -> drawableOf(other.findViewById(R.id.btndownload)) == R.drawable.downloadcomplete);
        assertEquals(1, song(5036).downloaded);
        // The run the tap started also finished the album songs that were waiting.
        assertEquals(1, song(5024).downloaded);
    }

    /**
     * A media server unlike the stand-in: it ignores Range and sends each song's whole file (200),
     * or, cut, sends part of a chunked body and drops the line. Returns its song URL base.
     */
    private static String mediaServer(boolean cut) throws Exception {
        // Port 0 picks a free port on loopback; 50 is the accept backlog.
        java.net.ServerSocket server = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try (java.net.Socket s = server.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                    // "GET /m/5001/h/uid HTTP/1.1" gives "/m/5001/h/uid", and index 2 after
                    // splitting on "/" is 5001.
                    long id = Long.parseLong(in.readLine().split(" ")[1].split("/")[2]);
                    while (!in.readLine().isEmpty()) ;
                    // The cut answer sends 50000 zero bytes rather than the song.
                    byte[] body = cut ? new byte[50000] : served(id);
                    // Cut: chunk size c350 (50000) and the bytes, with no closing chunk, then the
                    // socket closes. Otherwise: the whole file with Content-Length and 200,
                    // whatever range was asked.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + (cut
                            ? "Transfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(body.length)
                            : "Content-Length: " + body.length + "\r\n") + "\r\n").getBytes());
                    s.getOutputStream().write(body);
                } catch (Exception e) {
                    // the app dropped the line (its first request is for the length alone)
                }
            }
        });
        // A daemon thread does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/m/";
    }

    /** Points the queued songs at another media server. */
    private static void servedBy(String media, List<Long> ids) {
        for (long id : ids) {
            Song s = song(id);
            s.rqKey = media + id;
            s.save();
        }
    }

    @Test
    public void aServerThatIgnoresTheRangeGetsTheFileStartedOver() throws Exception {
        List<Long> ids = queueAlbum(205);
        servedBy(mediaServer(false), ids);
        // part of each file is on disk from an earlier run
        for (long id : ids) {
            // A 30000-byte partial file per song; since the server answers 200 with the whole
            // file, the result must equal it with no repeated start.
            try (FileOutputStream out = new FileOutputStream(MediaLibrary.getDownloadDir(app) + "/." + id)) {
                out.write(served(id), 0, 30000);
            }
        }
        app.startService(new Intent(app, DownloadService.class).setAction("com.velrator.DWN_START"));
        waitFor("downloads", () -> {
            for (long id : ids) if (song(id).downloaded != 1) return false;
            return true;
        });
        for (long id : ids) assertArrayEquals(served(id), Files.readAllBytes(new File(song(id).path).toPath()));
    }

    @Test
    public void cancellingASongWhoseDownloadBrokeOffEndsAtOnce() throws Exception {
        List<Long> ids = queueAlbum(206);
        servedBy(mediaServer(true), ids);
        app.startService(new Intent(app, DownloadService.class).setAction("com.velrator.DWN_START"));
        deliver();
        // The static field holds the service's current worker thread.
        Field f = DownloadService.class.getDeclaredField("currentDownload");
        f.setAccessible(true);
        Thread worker = (Thread) f.get(null);
        // The worker's own private flag, set once its connection has dropped.
        Field failed = worker.getClass().getDeclaredField("failed");
        failed.setAccessible(true);
        waitFor("the line to drop", () -> (Boolean) failed.get(worker));

        long first = MediaLibrary.getPendingDownloads().get(0).externalId;
        // The first song still queued is cancelled while its download is broken off.
        app.startService(new Intent(app, DownloadService.class).setAction("com.velrator.DWN_CANCEL")
                .putExtra("com.velrator.SONGEID", first));
        long start = System.currentTimeMillis();
        deliver();
        // The cancel must come back within 1000 ms, without waiting on the broken line.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(0, song(first).downloaded);
    }

    @Test
    public void aDownloadTapWhoseSavingFailsLeavesNoTransactionOpen() throws Exception {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        View root = nav.findViewById(R.id.container);
        // a song the server sent without its expiry: saving it throws
        MediaItem item = new Gson().fromJson("{id:5090,title:'Thira',artist:'Arun Vale',albumId:'290',albumName:'Kadal',"
                + "artS:'http://media-host.example/img/al201_s.png',key:'http://tunebox.example/m/5090'}", MediaItem.class);
        // The search list, like the album list below, saves the tapped song before queueing it.
        SearchSongsAdapter searched = new SearchSongsAdapter(nav, "SONG", root);
        searched.addMoreItems(Arrays.asList(item));
        searched.getView(0, null, null).findViewById(R.id.btndownload).performClick();
        // The failed save must not leave the database inside a transaction.
        assertFalse(ActiveAndroid.getDatabase().inTransaction());

        // The album id matches the item's albumId "290".
        AlbumItem album = new AlbumItem();
        album.setId("290");
        SongListAdapter albumSongs = new SongListAdapter(nav, Arrays.asList(item), "A", null, album, null, null, root);
        RecyclerView.ViewHolder row = albumSongs.onCreateViewHolder(new FrameLayout(nav), 0);
        // The row is bound by hand, since no RecyclerView lays it out.
        albumSongs.bindViewHolder((SongListAdapter.SongViewHolder) row, 0);
        row.itemView.findViewById(R.id.btndownload).performClick();
        // Same check for the album list's download button.
        assertFalse(ActiveAndroid.getDatabase().inTransaction());
    }

    private static List<Long> externalIds(List<Song> songs) {
        List<Long> out = new ArrayList<>();
        for (Song s : songs) out.add(s.externalId);
        return out;
    }

    private static int drawableOf(View image) {
        // The resource id the button's drawable was created from, through the Robolectric shadow.
        return shadowOf(((ImageButton) image).getDrawable()).getCreatedFromResId();
    }

    /** Records the messages the app posts for its snackbars. */
    public static class Messages {
        final List<Integer> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(MessageConfig m) {
            // Keeps the string resource id of each message, in order of posting.
            seen.add(m.messageId);
        }
    }

    private String getString(int id) {
        // Resolves a string resource for comparing texts on screen.
        return app.getString(id);
    }
}
