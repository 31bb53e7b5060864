/*
 * Checks that songs from the device's media store are imported into the app's library. The nested
 * DeviceMedia provider is registered under MediaStore.AUTHORITY, so the app's media queries read a
 * fixed table of five audio rows. The first test goes from the drawer's from-phone item through
 * the storage permission request, then checks album grouping, filtering and removal. The second
 * keeps the provider's query waiting on a latch while the screen is paused and stopped. The third
 * sets SDK_INT to Android 7 to check the permission prompt and what a denial does.
 */
package com.velrator.plingd.library;

import static com.velrator.plingd.library.LibraryTesting.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.velrator.plingd.R;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoneSongsTest {

    /** The phone's music as MediaStore serves it: the rows whose is_music is set. */
    public static class DeviceMedia extends ContentProvider {
        /** When set, a query waits for it: the phone is slow to answer. */
        static CountDownLatch hold;
        /**
         * Columns are _id, title, _data, album, is_music. The query drops rows whose last column
         * is 0, so row 12 never reaches the app. Row 14 is marked as music but is an .ogg file,
         * and the first test expects the app itself to leave it out.
         */
        static final Object[][] ROWS = {
                // _id, title, _data, album, is_music
                {11L, "Kadal Kattu", "/sdcard/Music/kadal.mp3", "Road Songs", 1},
                {12L, "Ringtone", "/sdcard/Ringtones/ring.mp3", "Tones", 0},
                {13L, "Long Drive", "/sdcard/Music/drive.mp3", "Road Songs", 1},
                {14L, "Voice Note", "/sdcard/Music/note.ogg", "Notes", 1},
                {15L, "Theme", "/sdcard/Music/theme.mp3", "Film Hits", 1},
        };

        /**
         * Builds a cursor that matches whatever projection the caller asks for. Each music row's
         * values go into a map keyed by MediaStore column name and are read out in projection
         * order, so any requested column missing from the map comes back null. Selection,
         * arguments and sort order are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                // With a latch set, the query waits up to ten seconds so a test can keep the read
                // pending. The result of await is not checked, so on timeout the rows are returned
                // anyway.
                if (hold != null) hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Rethrown unchecked because query cannot declare InterruptedException.
                throw new IllegalStateException(e);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                if ((Integer) row[4] == 0) continue;
                Map<String, Object> values = new HashMap<>();
                values.put(MediaStore.Audio.Media._ID, row[0]);
                values.put(MediaStore.Audio.Media.TITLE, row[1]);
                values.put(MediaStore.Audio.Media.DATA, row[2]);
                values.put(MediaStore.Audio.Media.ALBUM, row[3]);
                // Every row gets the same artist and a duration of 180000 ms, which is three
                // minutes.
                values.put(MediaStore.Audio.Media.ARTIST, "Meera Kiran");
                values.put(MediaStore.Audio.Media.DURATION, "180000");
                Object[] out = new Object[projection.length];
                for (int i = 0; i < out.length; i++) out[i] = values.get(projection[i]);
                cursor.addRow(out);
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as created; the write methods return null or 0 and
         * change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void phoneSongsAreImportedAfterPermissionAndListedByAlbum() throws Exception {
        LibraryTesting app = new LibraryTesting();
        // Registered before the app starts so its MediaStore queries resolve to ROWS.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        NavigationActivity activity = app.start();

        // "From phone" asks for storage access first; the songs are read once it is granted.
        app.drawer(R.id.from_phone);
        // No read may happen before the storage permission has been requested; the request code
        // from that request is then echoed back with a grant.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded on the application shadow as well as delivered through
        // onRequestPermissionsResult, so a later permission check by the app also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The import finishes later, so the test polls until the album list exists and shows Film
        // Hits, the album of the last row.
        app.until(() -> activity.findViewById(R.id.scroll_mySongs) != null
                && texts(activity.findViewById(R.id.scroll_mySongs)).contains("Film Hits"));
        // Film Hits comes before Road Songs. Tones is absent because it is not music, and Notes is
        // absent because its only song, row 14, is rejected.
        assertEquals(asList("Film Hits", "Road Songs"), texts(activity.findViewById(R.id.scroll_mySongs)));
        assertNull("not music, or not an mp3", MediaLibrary.findSongByExternalId(12L));
        assertNull(MediaLibrary.findSongByExternalId(14L));

        ((EditText) activity.findViewById(R.id.filter_mysongs)).setText("road");
        // The test expects the lower-case filter "road" to keep Road Songs and drop Film Hits.
        app.until(() -> !texts(activity.findViewById(R.id.scroll_mySongs)).contains("Film Hits"));
        app.click("Road Songs");
        assertEquals("Road Songs", ((TextView) activity.findViewById(R.id.mysongs_album_name)).getText().toString());
        // The album holds the two Music-folder mp3 rows, 11 and 13.
        assertEquals(asList("Kadal Kattu", "Long Drive"), MySongsTest.titles(app));
        Song song = MediaLibrary.findSongByExternalId(11L);
        assertEquals("/sdcard/Music/kadal.mp3", song.path);

        // Removing a phone song from the app deletes it, with its album link.
        app.songMenu(R.id.mysongList, "Kadal Kattu", R.id.remove_fromlist);
        assertEquals(asList("Long Drive"), MySongsTest.titles(app));
        // Removal deletes the stored Song, not just its list row, so a lookup by external id 11
        // finds nothing.
        assertNull(MediaLibrary.findSongByExternalId(11L));
    }

    @Test
    public void phoneSongsReadWhileTheScreenWasLeftShowWhenItComesBack() throws Exception {
        LibraryTesting app = new LibraryTesting();
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Built through a controller rather than app.start() so the same activity can be paused,
        // stopped, started and resumed.
        ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class).setup();
        app.activity = screen.get();
        // Set after setup so that only the import started from the drawer blocks; its query waits
        // until countDown, which comes after the screen has gone to the background. Once counted
        // down, later awaits on this static latch return at once.
        DeviceMedia.hold = new CountDownLatch(1);
        app.drawer(R.id.from_phone);
        screen.pause().stop();
        DeviceMedia.hold.countDown();
        // Waits for row 15, the last row the provider returns.
        app.until(() -> MediaLibrary.findSongByExternalId(15L) != null);
        // A short sleep followed by idle lets work posted after the import finish before the
        // screen comes back.
        Thread.sleep(200);
        app.idle();
        screen.start().resume();
        app.until(() -> app.activity.findViewById(R.id.scroll_mySongs) != null);
        // The album list built after resume must show what was read while the screen was stopped.
        assertEquals(asList("Film Hits", "Road Songs"), texts(app.activity.findViewById(R.id.scroll_mySongs)));
    }

    @Test
    public void storageIsAskedOnAndroid7AndItsAnswerLeavesTheLocationPromptAlone() throws Exception {
        NavigationActivity activity = new LibraryTesting().start();
        // SDK_INT is a static field, so it is saved and restored in finally to keep later tests on
        // the real level.
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level reads as N only while the menu action runs, so the request path for that
        // level is taken.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.from_phone, 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The storage denial must not be taken as the answer to the location prompt, so the
        // location-denied flag in MyPrefs stays false.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.getSharedPreferences("MyPrefs", 0).getBoolean(AppSettings.locationDeniedKey, false));
    }
}
