/*
 * Runs the app's sync paths end to end under Robolectric against the Backend server, and reads
 * back the request bodies the server recorded through Backend.posted. setUp makes sure the server
 * is running and gives each test a fresh ANDROID_ID, so postedBy can pick out this run's request
 * among everything the server still holds from earlier runs. Background work is awaited with
 * waitFor, which idles the main looper between polls so that callbacks posted to it get to run.
 * The tests cover sign-up from an install referrer, opening an album from a push message, link
 * routing, usage upload with location, song expiry renewal and both version-gate dialogs.
 */
package com.velrator.plingd.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.AlbumOnlineFragment;
import com.velrator.plingd.activity.LinkActivity;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.activity.SplashActivity;
import com.velrator.plingd.domain.Audit;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.receivers.InstallReferrer;
import com.velrator.plingd.service.GcmMessageHandler;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    /**
     * Opened under the same name the app's stored values are asserted in (UID, userstatus,
     * sentTokenToServer), so the tests see what the app wrote.
     */
    private SharedPreferences prefs;
    /**
     * Written as ANDROID_ID and then matched against the "deviceId" field of posted bodies and the
     * referrer's utm_source; System.nanoTime keeps it different from run to run.
     */
    private String deviceId;

    @Before
    public void setUp() {
        Backend.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // a device of its own, so this run's posts can be told from other tests' posts
        deviceId = "w14-" + System.nanoTime();
        // The signup test asserts that the app posts this value as its deviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is one instance for the whole process, so a sticky event left by
        // one test would otherwise be delivered to subscribers registering in the next.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Idles the main looper until the condition holds, at most 20 s. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition, so a condition that turns true on the
        // last poll still passes; with 50 ms sleeps that is roughly 400 polls plus idle time.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Runs the tasks queued on the main looper, where results from background threads are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Gives the first body posted to the endpoint whose key, read as a string, equals value;
     * bodies without the key are skipped, and null means none matched.
     */
    private JsonObject postedBy(String endpoint, String key, String value) {
        for (JsonElement e : Backend.posted(endpoint)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && value.equals(o.get(key).getAsString())) return o;
        }
        return null;
    }

    /**
     * Gives null while no dialog is showing or the latest one was dismissed, so waitFor keeps
     * polling until the expected text appears.
     */
    private String latestDialogText() {
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) return null;
        // android.R.id.message is the platform's message view in an AlertDialog; a dialog without
        // it also gives null.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void installReferrerOpensTheSplashThatSignsUpAndStoresTheUid() throws Exception {
        // The app needs a Google account on the device, and its name comes back as the signup
        // email asserted below.
        shadowOf(AccountManager.get(app)).addAccount(new Account("listener@mail.example", "com.google"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=" + deviceId));
        // Delivers the broadcast; the receiver's reaction is to start the splash screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        // setup runs the whole splash lifecycle, which starts NavigationActivity at once while
        // sign-up finishes in the background, hence the wait for UID.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        assertEquals(NavigationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        waitFor("UID", () -> prefs.getString("UID", null) != null);

        JsonObject signup = postedBy("signup", "deviceId", deviceId);
        assertEquals("listener@mail.example", signup.get("email").getAsString());
        assertEquals("utm_source=" + deviceId, signup.get("referrer").getAsString());
        assertNotNull(signup.get("gcmToken"));
        // the stand-in knows this device as the user it handed out
        String again = ApiClient.postForString(app, "https://service.example/pds/api/signup",
                "{\"version\":\"1.2\",\"deviceId\":\"" + deviceId + "\"}");
        assertEquals(JsonParser.parseString(again).getAsJsonObject().get("uuid").getAsString(), prefs.getString("UID", null));
        assertTrue(prefs.getBoolean("userstatus", false));
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
    }

    @Test
    public void pushNotificationOpensTheLinkedAlbum() throws Exception {
        // The extras carry the push payload; the image is fetched from the media host before the
        // notification is built.
        Intent message = new Intent(app, GcmMessageHandler.class)
                .putExtra("title", "New album")
                .putExtra("message", "Monsoon Letters is out")
                .putExtra("imageUrl", "http://media-host.example/img/al201_b.png")
                .putExtra("url", "http://tunes.example/share/ab201/monsoon_letters");
        // create() then startCommand(flags 0, startId 1) drives the service as the system would
        // for one message.
        Robolectric.buildService(GcmMessageHandler.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, so a second notify for the same message would also
        // fail here.
        waitFor("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull("the message's image", notification.extras.get(Notification.EXTRA_PICTURE));

        // getSavedIntent exposes the intent wrapped inside the notification's PendingIntent.
        Intent link = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LinkActivity.class.getName(), link.getComponent().getClassName());
        ActivityController<LinkActivity> linkActivity = Robolectric.buildActivity(LinkActivity.class, link).setup();
        // LinkActivity only forwards: it starts the next activity and finishes itself.
        assertTrue(linkActivity.get().isFinishing());
        Intent open = shadowOf(app).getNextStartedActivity();

        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, open).setup().get();
        // Idling commits the fragment transaction the activity queued for the forwarded intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AlbumOnlineFragment);
        // The album's name arrives after an asynchronous fetch, so it is polled rather than
        // asserted once.
        waitFor("album", () -> "Monsoon Letters".equals(
                ((TextView) nav.findViewById(R.id.album_name)).getText().toString()));
    }

    @Test
    public void linksThatNameNoScreenJustOpenTheApp() {
        // Each of these URLs must fall through to a plain start: NavigationActivity with no
        // "fragment" extra.
        for (String url : new String[]{"http://tunes.example/share/sg5001/mazha_nilavu", "http://tunes.example/about", "http://tunes.example/share/abx/y"}) {
            Robolectric.buildActivity(LinkActivity.class, new Intent(app, LinkActivity.class).setData(android.net.Uri.parse(url))).setup();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(NavigationActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(null, open.getStringExtra("fragment"));
        }
        // Unlike the loop's URLs, this host and path lead to a specific screen.
        Robolectric.buildActivity(LinkActivity.class, new Intent(app, LinkActivity.class)
                .setData(android.net.Uri.parse("http://songs.example/share/nw601"))).setup();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Compared by simple class name because MovieNewsFragment is not imported here.
        assertEquals("MovieNewsFragment", nav.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
    }

    @Test
    public void usageRecordsGoUpWithTheirLocationAndAreThenDeleted() throws Exception {
        // A stored UID lets the upload run without signing up first; the posted uuid is asserted
        // to be this value.
        prefs.edit().putString("UID", "uid-" + deviceId).commit();
        // Permission, an enabled network provider and a last known location together give the app
        // coordinates to attach to the audit record.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(9.93);
        here.setLongitude(76.26);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) nav.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.film_news, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(new Select().from(Audit.class).where("ty = ?", "NWSV").executeSingle());

        // the next start sends them
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waiting for both the post and an empty Audit table shows the rows are deleted only after
        // they were sent.
        waitFor("usage upload", () -> postedBy("usage", "deviceId", deviceId) != null
                && new Select().from(Audit.class).execute().isEmpty());
        JsonObject usage = postedBy("usage", "deviceId", deviceId);
        assertEquals("uid-" + deviceId, usage.get("uuid").getAsString());
        JsonObject news = null;
        // The records sit two levels down, under audits.audits; the loop keeps the last NWSV entry
        // it finds.
        for (JsonElement e : usage.getAsJsonObject("audits").getAsJsonArray("audits")) {
            if ("NWSV".equals(e.getAsJsonObject().get("t").getAsString())) news = e.getAsJsonObject();
        }
        assertEquals(9.93, news.get("la").getAsDouble(), 1e-6);
        assertEquals(76.26, news.get("lo").getAsDouble(), 1e-6);
    }

    @Test
    public void expiryAnswerRenewsSongsAndAnExpiredSongShowsTheExpiredDialog() throws Exception {
        // The expiry request carries this UID, which is how this run's request is found below.
        prefs.edit().putString("UID", "uid-" + deviceId).commit();
        Song old = new Song();
        old.externalId = 5002;
        old.title = "Nilavu Raavu";
        old.explicitFlag = 20200101;
        old.save();

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Polls until the server's answer has overwritten the saved value with the renewed one.
        waitFor("expiry", () -> new Select().from(Song.class).where("ExternalId = ?", 5002).<Song>executeSingle().explicitFlag == 20991231);
        JsonObject asked = null;
        // Matched by uuid because requests from other runs are kept under the same endpoint.
        for (JsonElement e : Backend.posted("expiry")) {
            if (("uid-" + deviceId).equals(e.getAsJsonObject().get("uuid").getAsString())) asked = e.getAsJsonObject();
        }
        // The request must list exactly the one saved song.
        assertEquals("[5002]", asked.getAsJsonArray("songIds").toString());

        // a song past its expiry date goes when the cache is cleaned, with the expired notice
        Song expired = new Song();
        expired.externalId = 5003;
        expired.explicitFlag = 20200101;
        expired.save();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        ((NavigationView) nav.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        nav.findViewById(R.id.clear_cache_btn).performClick();
        String text = app.getString(R.string.msg_app_expired);
        waitFor("expired dialog", () -> text.equals(latestDialogText()));
        // The expired song is gone, while 5002, renewed by the exchange, stays.
        assertEquals(null, new Select().from(Song.class).where("ExternalId = ?", 5003).executeSingle());
        assertNotNull(new Select().from(Song.class).where("ExternalId = ?", 5002).executeSingle());
    }

    @Test
    public void versionGateShowsTheForcedAndTheOptionalUpdateDialog() throws Exception {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty settings object changes nothing and answers the values in force, which are kept
        // to restore later.
        JsonObject before = Backend.config(new JsonObject());
        String min = before.get("minVersion").getAsString(), current = before.get("currentVersion").getAsString();
        String force = app.getString(R.string.msg_force_update), update = app.getString(R.string.msg_app_update);
        try {
            // opening the store again asks the server again; the gate's window stays short
            Backend.setVersions("9.0", "9.0");
            try {
                ((NavigationView) nav.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.online_songs, 0);
                waitFor("forced update dialog", () -> force.equals(latestDialogText()));
            } finally {
                // Restored straight away, even on failure, so that later requests from this or
                // other tests see the normal versions.
                Backend.setVersions(min, current);
            }
            // The forced dialog must not be cancelable, unlike the optional one checked below.
            assertTrue(!shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
            ShadowDialog.getLatestDialog().dismiss();

            // minVersion back at its old value and only currentVersion raised means the app is
            // outdated but still allowed, which gives the optional prompt.
            Backend.setVersions(min, "9.0");
            try {
                ((NavigationView) nav.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.online_songs, 0);
                waitFor("update dialog", () -> update.equals(latestDialogText()));
            } finally {
                Backend.setVersions(min, current);
            }
            assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        } finally {
            // updatePromptShown is static, so it outlives this test; left true, later tests in the
            // same JVM could get no update prompt.
            AppSettings.updatePromptShown = false;
        }
    }
}
