/*
 * Robolectric tests that open each side screen of NavigationActivity from its navigation drawer
 * and check what the screen shows. They also check what it writes to the "MyPrefs" preferences and
 * the ActiveAndroid tables, which intents it starts, and which JSON bodies reach Backend. setUp
 * calls Backend.ensureRunning and keeps the application before each test. The static helpers click
 * drawer items, find views and pager pages, simulate flicks, and search posted bodies. Background
 * work is awaited through waitFor, which keeps running main-looper tasks until a condition holds.
 * Within one test, later steps read rows, files and preferences written by earlier steps.
 */
package com.velrator.plingd.side;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.AboutTabFragment;
import com.velrator.plingd.activity.AlbumOnlineFragment;
import com.velrator.plingd.activity.FeedbackFragment;
import com.velrator.plingd.activity.InviteFragment;
import com.velrator.plingd.activity.MovieNewsFragment;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.activity.OfferExpantion;
import com.velrator.plingd.activity.OffersFragment;
import com.velrator.plingd.activity.SettingsFragment;
import com.velrator.plingd.activity.SplashActivity;
import com.velrator.plingd.activity.StoreTabFragment;
import com.velrator.plingd.activity.AboutPageFragment;
import com.velrator.plingd.activity.TermsOfUseFragment;
import com.velrator.plingd.activity.PrivacyPolicyFragment;
import com.velrator.plingd.activity.UpdateInviteFragment;
import com.velrator.plingd.activity.Youtube;
import com.velrator.plingd.domain.OfferDn;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.extras.MyIntro;
import com.velrator.plingd.extras.OfferSyncTask;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Side screens driven from the drawer against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {

    /**
     * Robolectric's application for the current test, used for the preferences file and for its
     * shadow, which records every started activity intent.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before every test, so each screen opened later finds Backend already started.
        Backend.ensureRunning();
        app = RuntimeEnvironment.getApplication();
    }

    // ---- helpers

    static void waitFor(String what, BooleanSupplier done) {
        // Deadline is sixty seconds from the first call; the condition is checked before any
        // waiting, so an already true condition returns after one idle.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Queued main-thread tasks only run when the looper is idled, so without this step
            // callbacks from background tasks would never land and the loop could only time out.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Wrapped in an unchecked exception because waitFor declares none and is called
                // from lambdas and tests alike.
                throw new IllegalStateException(e);
            }
        }
        // One more idle after the condition turns true, so UI updates posted in the same pass run
        // before the caller's assertions.
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs() {
        // Every key the tests seed or check (PREF_OFFERS, incentiveUid, phone_st, quality and
        // cache flags) lives in this private file.
        return app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    private static NavigationActivity openDrawerItem(int id) {
        // setup() takes the activity through create, start, resume and visible, so the drawer and
        // its menu exist before the click.
        NavigationActivity act = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        clickDrawerItem(act, id);
        return act;
    }

    private static void clickDrawerItem(NavigationActivity act, int id) {
        NavigationView nav = (NavigationView) act.findViewById(R.id.navigation_view);
        // performIdentifierAction returns false when no item with that id is found or handled, so
        // a wrong id fails here; the idle then runs the fragment transaction the click posts.
        assertTrue(nav.getMenu().performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Fragment shown(NavigationActivity act) {
        // Whatever fragment currently sits in the container is the screen the drawer last chose.
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View root, int id) {
        // Casts without checking, so an id that is absent or not a TextView throws rather than
        // returning text.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page view of a pager that shows the given text in the TextView id. */
    private static View page(ViewGroup pager, int id, String shows) {
        // Only pages the pager has attached are its children, and their child order need not
        // follow adapter position, so pages are matched by their text rather than by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(id);
            if (v != null && shows.equals(((TextView) v).getText().toString())) return pager.getChildAt(i);
        }
        // Throwing AssertionError makes a missing page a test failure instead of a null returned
        // to the caller.
        throw new AssertionError("no page shows " + shows);
    }

    /** Flicks a finger up or down the middle of the view, from and to the given fractions of its height. */
    private static void swipe(View v, float from, float to) {
        // All events of one gesture share this down time; each later event is stamped 10 ms after
        // the previous one.
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, h = v.getHeight();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, h * from, 0));
        for (int i = 1; i <= 8; i++) {
            // Eight moves spaced evenly between the two fractions; with from 0.5, to 0.05 and a
            // height of 800, move 4 lands at 800 × (0.5 − 0.45 × 4 / 8) = 220.
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, h * (from + (to - from) * i / 8), 0));
        }
        // The up event at t + 90 ends the gesture exactly at the target fraction; the idle then
        // lets the pager run the page change it settles on.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 90, android.view.MotionEvent.ACTION_UP, x, h * to, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first, parent before children, so index 0 of the result is the first text in layout
     * order; Button and EditText extend TextView and are collected too.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static Button button(View v, String label) {
        // The match is on the exact, case-sensitive label, so "NEXT" will not find "Next".
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        // Null when no button in the tree carries the label; callers that then click it fail with
        // a NullPointerException.
        return null;
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so two calls in a row see two different starts,
        // and a call returns null once none remain.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String sharedText(Intent chooser) {
        // Share actions wrap the real intent in a chooser; the text shared sits in the wrapped
        // intent's EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static boolean postedWith(String endpoint, String field, String value) {
        // Scans every body Backend recorded for the endpoint; a body matches only when the field
        // is present, not JSON null, and its string value equals value, e.g.
        // {"phoneNumber":"9800000002"} for field phoneNumber.
        for (JsonElement e : Backend.posted(endpoint)) {
            JsonElement f = e.getAsJsonObject().get(field);
            if (f != null && !f.isJsonNull() && value.equals(f.getAsString())) return true;
        }
        return false;
    }

    // ---- 12. offers

    @Test
    public void offersAreSyncedShownAndOpened() {
        // Launching the splash screen starts the offer sync; the first wait needs all four rows
        // and the PREF_OFFERS flag.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("offers synced", () -> new Select().from(OfferDn.class).execute().size() == 4
                && prefs().getBoolean("PREF_OFFERS", false));
        // A second wait, because offer rows are saved before their audio has finished downloading.
        waitFor("offer audio", () -> new Select().from(OfferDn.class).where("IsDownloaded = 1").execute().size() == 4);
        assertTrue(new File(AppSettings.artDir, "OF_31").exists());
        assertTrue(new File(AppSettings.artDir, ".AU_31").exists());

        NavigationActivity act = openDrawerItem(R.id.offers);
        assertTrue(shown(act) instanceof OffersFragment);
        ViewPager pager = (ViewPager) act.findViewById(R.id.vertical_viewpager_ofr);
        assertEquals(4, pager.getAdapter().getCount());
        // The counter text "1 / 4" picks out the first offer's page among the attached ones.
        View first = page(pager, R.id.count_n, "1 / 4");
        assertEquals("Listen to Kayal Nights and win passes.", text(first, R.id.rec_ofr_description));

        first.findViewById(R.id.rec_ofr_image).performClick();
        Intent open = nextStarted();
        assertEquals(OfferExpantion.class.getName(), open.getComponent().getClassName());
        // Default 0 lets a missing extra fail the comparison with 31.
        assertEquals(31, open.getIntExtra("ofId", 0));
        // Building the detail from the captured intent hands it the same ofId the list sent.
        OfferExpantion detail = Robolectric.buildActivity(OfferExpantion.class, open).setup().get();
        assertEquals("Kayal Nights week", text(detail.getWindow().getDecorView(), R.id.offer_name));
        detail.findViewById(R.id.offer_like).performClick();
        OfferDn stored = new Select().from(OfferDn.class).where("eid = ?", 31).executeSingle();
        assertEquals(1, stored.likeCount);
        assertEquals(1, stored.vCount);

        // an offer the device does not hold closes the detail at once
        Intent gone = new Intent(app, OfferExpantion.class).putExtra("ofId", 99);
        // Checked right after setup, so the detail must give up while being created when no row
        // has eid 99.
        assertTrue(Robolectric.buildActivity(OfferExpantion.class, gone).setup().get().isFinishing());

        // toolbar offer action opens the offers, their menu goes back to the store
        NavigationActivity act2 = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        shadowOf(act2).clickMenuItem(R.id.action_offer);
        ShadowLooper.idleMainLooper();
        // The toolbar action shows the offers under the tag "offer", so the fragment is looked up
        // by tag rather than through the container.
        assertTrue(act2.getSupportFragmentManager().findFragmentByTag("offer").isVisible());
        shadowOf(act2).clickMenuItem(R.id.action_store);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(act2) instanceof StoreTabFragment);
    }

    @Test
    public void offersComingSoonWhileInactive() {
        NavigationActivity act = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        NavigationView nav = (NavigationView) act.findViewById(R.id.navigation_view);
        // Each test starts from fresh preferences and an empty database, so no offers have synced:
        // the drawer item stays hidden and the toolbar action shows the coming-soon panel.
        assertFalse(nav.getMenu().findItem(R.id.offers).isVisible());
        shadowOf(act).clickMenuItem(R.id.action_offer);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, act.findViewById(R.id.offer_coming_soon_rl).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.offer_rec_rl).getVisibility());
    }

    @Test
    public void offerSyncSendsCountersAndDropsWithdrawnOffers() {
        MediaLibrary.getArtDir(app);
        OfferDn old = new OfferDn();
        old.externalId = 77;
        old.name = "Withdrawn";
        // 86,400,000 ms is one day, so the local offer has not expired; the sync has to drop it
        // for another reason.
        old.endDate = System.currentTimeMillis() + 86_400_000L;
        // An unusual counter value so the posted body can be recognised by it.
        old.vCount = 4242;
        old.ready = true;
        old.saveWithChecksum();

        new OfferSyncTask(app).execute();
        waitFor("withdrawn offer dropped", () -> new Select().from(OfferDn.class).where("eid = ?", 77).executeSingle() == null
                && new Select().from(OfferDn.class).execute().size() == 4);
        boolean sent = false;
        for (JsonElement rq : Backend.posted("offer")) {
            JsonElement current = rq.getAsJsonObject().get("current");
            // Raw JSON text is searched, so the check relies on compact serialisation without
            // spaces and on the id being sent as the string "77".
            sent |= current != null && current.toString().contains("\"vCount\":4242") && current.toString().contains("\"id\":\"77\"");
        }
        assertTrue(sent);
    }

    // ---- 13. invite and win

    @Test
    public void joinShowsTicketsThenInviteAndUpdateContact() throws Exception {
        NavigationActivity act = openDrawerItem(R.id.invite_win);
        View root = shown(act).getView();
        assertTrue(shown(act) instanceof InviteFragment);
        assertEquals(View.VISIBLE, root.findViewById(R.id.joining_ll).getVisibility());

        // an empty form is refused
        root.findViewById(R.id.join_in).performClick();
        assertNotNull(((EditText) root.findViewById(R.id.name_in)).getError());
        assertNotNull(((EditText) root.findViewById(R.id.phone_in)).getError());

        // nanoTime makes the name unique, so postedWith matches this run's request and not one
        // left by an earlier run.
        String name = "Asha " + System.nanoTime();
        ((EditText) root.findViewById(R.id.name_in)).setText(name);
        ((EditText) root.findViewById(R.id.phone_in)).setText("9800000001");
        root.findViewById(R.id.join_in).performClick();
        waitFor("tickets", () -> root.findViewById(R.id.ticket_ll).getVisibility() == View.VISIBLE);
        // A freshly joined contest starts with zero tickets.
        assertEquals("0", text(root, R.id.num_of_ticket));
        assertTrue(text(root, R.id.contest_details_txt).startsWith("Invite friends to Plingd"));
        // The id saved on joining is the referrer code the invite must carry.
        String uid = prefs().getString("incentiveUid", null);
        assertTrue(postedWith("incentive", "name", name));

        // the invite carries the referrer id; a friend who signs up with it earns a ticket
        root.findViewById(R.id.invite_in).performClick();
        assertTrue(sharedText(nextStarted()).endsWith("referrer=" + uid));
        // Signs up a friend directly, with a unique device id and this user's referrer, then
        // reopens the screen so the ticket count is fetched again and must read 1.
        post("signup", "{\"version\":\"1.2\",\"deviceId\":\"friend-" + System.nanoTime() + "\",\"referrer\":\"" + uid + "\"}");
        clickDrawerItem(act, R.id.invite_win);
        View again = shown(act).getView();
        waitFor("a ticket", () -> again.findViewById(R.id.ticket_ll).getVisibility() == View.VISIBLE);
        assertEquals("1", text(again, R.id.num_of_ticket));

        // update contact: prefilled, saved and posted
        again.findViewById(R.id.update_contact).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(act) instanceof UpdateInviteFragment);
        View form = shown(act).getView();
        assertEquals(name, text(form, R.id.name_in));
        ((EditText) form.findViewById(R.id.phone_in)).setText("9800000002");
        form.findViewById(R.id.join_in).performClick();
        // The phone number reaches preferences synchronously on the click; only the post is
        // awaited.
        assertEquals("9800000002", prefs().getString("phone_st", null));
        waitFor("contact update posted", () -> postedWith("incentive", "phoneNumber", "9800000002"));
    }

    @Test
    public void aContestTheServerDoesNotKnowShowsTheJoinFormAgain() {
        // commit writes before returning, so the screen reads the unknown id when it opens, and
        // the test expects the join form back with the progress bar hidden.
        prefs().edit().putString("incentiveUid", "INV-gone").commit();
        View root = shown(openDrawerItem(R.id.invite_win)).getView();
        waitFor("join form", () -> root.findViewById(R.id.joining_ll).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.progressBar3).getVisibility());
    }

    private static void post(String endpoint, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", 80, "/pds/api/" + endpoint).openConnection();
        c.setDoOutput(true);
        // The stream is closed before the response code is read, so the whole body is sent first.
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    // ---- 14. film news

    @Test
    public void newsPagesShareTrailerAndAlbum() {
        NavigationActivity act = openDrawerItem(R.id.film_news);
        assertTrue(shown(act) instanceof MovieNewsFragment);
        ViewPager pager = (ViewPager) act.findViewById(R.id.vertical_viewpager_news);
        // Eleven pages are ten news items plus a trailing loading page.
        waitFor("first news page", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 11);
        View first = page(pager, R.id.title_news, "Monsoon Letters: news 1");
        // a flick up on the picture turns to the next news item, a flick down back
        swipe(pager, 0.5f, 0.05f);
        assertEquals(1, pager.getCurrentItem());
        swipe(pager, 0.05f, 0.5f);
        assertEquals(0, pager.getCurrentItem());

        first.findViewById(R.id.movie_share).performClick();
        assertTrue(sharedText(nextStarted()).contains("http://songs.example/share/nw601"));
        first.findViewById(R.id.movie_trailer).performClick();
        Intent trailer = nextStarted();
        // The trailer button hands its video id to the Youtube activity through VIDEO_ID.
        assertEquals("vid0601", trailer.getStringExtra("VIDEO_ID"));
        Youtube yt = Robolectric.buildActivity(Youtube.class, trailer).setup().get();
        // The activity's content holds a WebView as its first child, which must have loaded the
        // watch URL for that id.
        WebView video = (WebView) ((ViewGroup) yt.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/watch?v=vid0601", shadowOf(video).getLastLoadedUrl());

        // the loading page after the tenth item fetches page 2, the one after that ends the feed
        pager.setCurrentItem(10, false);
        waitFor("second news page", () -> pager.getAdapter().getCount() == 13);
        pager.setCurrentItem(12, false);
        waitFor("end of the feed", () -> pager.getAdapter().getCount() == 12);

        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // Index 1 is set first so the second item's page is attached before it is searched for.
        page(pager, R.id.title_news, "Kayal Nights: news 2").findViewById(R.id.movie_song).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(act) instanceof AlbumOnlineFragment);
    }

    @Test
    public void linkedNewsIsAddedOnceAndEachPageFetchedOnce() {
        // Earlier news posts are counted so only this test's page requests are read.
        int before = Backend.posted("news").size();
        // The linked item is put in front of the feed: one linked item, ten fetched items and the
        // loading page give the 12 awaited below.
        Intent link = new Intent(app, NavigationActivity.class).putExtra("fragment", "MovieNews")
                .putExtra("LINK_OBJECT", "{\"id\":699,\"title\":\"Linked news\",\"contentType\":0}");
        NavigationActivity act = Robolectric.buildActivity(NavigationActivity.class, link).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) act.findViewById(R.id.vertical_viewpager_news);
        waitFor("first news page", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 12);
        // the loading page built again while its page is on the way asks for no other page
        pager.setCurrentItem(11, false);
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(11, false);
        // Fourteen pages: one linked item, ten plus two fetched items, and the loading page.
        waitFor("second news page", () -> pager.getAdapter().getCount() == 14);
        List<Integer> pages = new ArrayList<>();
        JsonArray posted = Backend.posted("news");
        for (int i = before; i < posted.size(); i++) pages.add(posted.get(i).getAsJsonObject().get("pageNo").getAsInt());
        assertEquals(List.of(1, 2), pages);

        // an album from the pager, then Back: the linked news is not added again
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        page(pager, R.id.title_news, "Kayal Nights: news 2").findViewById(R.id.movie_song).performClick();
        ShadowLooper.idleMainLooper();
        // Coming back from the album must keep the count at 14 and the pager on item 2, so the
        // linked news is not prepended again.
        act.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(14, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
    }

    // ---- 15. settings

    @Test
    public void settingsAreSavedAndCacheCleared() throws Exception {
        String dir = MediaLibrary.getDownloadDir(app);
        File cached = new File(dir, "s.9001");
        File kept = new File(dir, "s.9002");
        assertTrue(cached.createNewFile() && kept.createNewFile());
        Song c = new Song();
        c.externalId = 9001;
        c.path = cached.getAbsolutePath();
        // downloaded 2 marks the song the cache clear removes; kept stays at 1 with its file, and
        // lost has 1 but no file on disk.
        c.downloaded = 2;
        c.explicitFlag = 20991231;
        c.save();
        Song k = new Song();
        k.externalId = 9002;
        k.path = kept.getAbsolutePath();
        k.downloaded = 1;
        k.explicitFlag = 20991231;
        k.save();
        Song lost = new Song(); // downloaded, but its file has gone
        lost.externalId = 9003;
        lost.path = new File(dir, "s.9003").getAbsolutePath();
        lost.downloaded = 1;
        lost.explicitFlag = 20991231;
        lost.save();

        NavigationActivity act = openDrawerItem(R.id.settings);
        assertTrue(shown(act) instanceof SettingsFragment);
        View root = shown(act).getView();
        ((Spinner) root.findViewById(R.id.stream_quality_spinner)).setSelection(0);
        ((Spinner) root.findViewById(R.id.offline_quality_spinner)).setSelection(1);
        // Each check box click flips its setting; the assertions read PREF_ADD_TO_MYSONGS as true
        // and PREF_CLEAR_CACHE stored as false.
        root.findViewById(R.id.add_mysong_cb).performClick();
        root.findViewById(R.id.clear_cache_cb).performClick();
        ShadowLooper.idleMainLooper();
        // Spinner position 0 for streaming saves "l", position 1 for offline saves "m".
        assertEquals("l", prefs().getString("PREF_SONG_QUALITY", null));
        assertEquals("m", prefs().getString("PREF_DOWNLOAD_QUALITY", null));
        assertTrue(prefs().getBoolean("PREF_ADD_TO_MYSONGS", false));
        assertFalse(prefs().getBoolean("PREF_CLEAR_CACHE", true));

        root.findViewById(R.id.clear_cache_btn).performClick();
        // The button is disabled at once, while the clear itself is awaited afterwards.
        assertFalse(root.findViewById(R.id.clear_cache_btn).isEnabled());
        waitFor("cached song file removed", () -> !cached.exists());
        assertTrue(kept.exists());
        Song after = new Select().from(Song.class).where("ExternalId = ?", 9001).executeSingle();
        // The cleared song drops to 0; the song whose file had gone is set to −1, and kept keeps
        // its file.
        assertEquals(0, after.downloaded);
        assertEquals(-1, ((Song) new Select().from(Song.class).where("ExternalId = ?", 9003).executeSingle()).downloaded);

        // opened again, the screen shows what was saved
        clickDrawerItem(act, R.id.settings);
        // Reopening builds a new settings fragment, which must read the saved positions back into
        // both spinners.
        View again = shown(act).getView();
        assertEquals(0, ((Spinner) again.findViewById(R.id.stream_quality_spinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.offline_quality_spinner)).getSelectedItemPosition());
    }

    // ---- 16. help

    @Test
    public void helpPagesThroughFiveSlides() {
        NavigationActivity act = openDrawerItem(R.id.help);
        // Help starts the MyIntro activity rather than swapping a fragment into the container.
        Intent help = nextStarted();
        assertEquals(MyIntro.class.getName(), help.getComponent().getClassName());
        MyIntro intro = Robolectric.buildActivity(MyIntro.class, help).setup().get();
        View window = intro.getWindow().getDecorView();
        ViewPager pager = null;
        // Every slide's view shares the pager as parent, so any attached slide leads to it.
        for (Fragment f : intro.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null) pager = (ViewPager) f.getView().getParent();
        }
        assertEquals(5, pager.getAdapter().getCount());
        String[] titles = {"Online store", "Search", "Player", "Downloads", "Playlists"};
        for (int i = 0; i < 5; i++) {
            assertEquals(i, pager.getCurrentItem());
            Fragment slide = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            assertEquals(titles[i], texts(slide.getView(), new ArrayList<>()).get(0));
            // NEXT is pressed after each of the first four slides; on the fifth it is hidden and
            // DONE finishes the intro.
            if (i < 4) button(window, "NEXT").performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, button(window, "NEXT").getVisibility());
        button(window, "DONE").performClick();
        assertTrue(intro.isFinishing());
    }

    // ---- 17. about

    @Test
    public void aboutShowsThreeTabsAndReloadsAfterAnError() {
        NavigationActivity act = openDrawerItem(R.id.about_us);
        assertTrue(shown(act) instanceof AboutTabFragment);
        TabLayout tabs = (TabLayout) act.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Privacy Policy", tabs.getTabAt(2).getText().toString());
        ViewPager pager = (ViewPager) act.findViewById(R.id.pager);
        // Selecting a tab makes its page load its URL, which urlIn then reads from the WebView
        // shadow.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertEquals("https://www.streamapp.example/privacy_policy.html", urlIn(act, PrivacyPolicyFragment.class));
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        assertEquals("https://www.music-store.example/terms_of_use.html", urlIn(act, TermsOfUseFragment.class));
        String url = "https://www.music-store.example/about_us.html";
        assertEquals(url, urlIn(act, AboutPageFragment.class));

        View root = tab(act, AboutPageFragment.class).getView();
        WebView web = (WebView) root.findViewById(R.id.terms_webView);
        // Reports a load failure through the screen's own WebViewClient, which must hide the web
        // view and show the error text.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.errortext).getVisibility());
        // Loading a blank page first means the final URL check can only pass if tapping the error
        // text reloads the page URL.
        web.loadUrl("about:blank");
        root.findViewById(R.id.errortext).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.errorimage).getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // the pages leave with their screen
        clickDrawerItem(act, R.id.feedback);
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof AboutPageFragment || f instanceof TermsOfUseFragment || f instanceof PrivacyPolicyFragment);
        }
    }

    private static Fragment tab(NavigationActivity act, Class<?> type) {
        // Searches the shown screen's child fragments and compares the exact class, so subclasses
        // do not match.
        for (Fragment f : shown(act).getChildFragmentManager().getFragments()) {
            if (f.getClass() == type) return f;
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static String urlIn(NavigationActivity act, Class<?> type) {
        return shadowOf((WebView) tab(act, type).getView().findViewById(R.id.terms_webView)).getLastLoadedUrl();
    }

    // ---- 18. feedback

    @Test
    public void feedbackIsSentAndEmptyFeedbackRefused() {
        NavigationActivity act = openDrawerItem(R.id.feedback);
        assertTrue(shown(act) instanceof FeedbackFragment);
        View root = shown(act).getView();
        EditText email = (EditText) root.findViewById(R.id.email);
        EditText feedback = (EditText) root.findViewById(R.id.feedback);

        // A unique address lets the test show later that the refused attempt never reached
        // Backend.
        String refused = "empty-" + System.nanoTime() + "@example.com";
        email.setText(refused);
        shadowOf(act).clickMenuItem(R.id.action_send);
        // The refusal marks the feedback field and leaves the typed email in place.
        assertEquals("Enter Feedback", feedback.getError().toString());
        assertEquals(refused, email.getText().toString());

        String sent = "Lovely app " + System.nanoTime();
        email.setText("w13@example.com");
        feedback.setText(sent);
        shadowOf(act).clickMenuItem(R.id.action_send);
        // A sent message clears the feedback field at once; the post arrives asynchronously.
        assertEquals("", feedback.getText().toString());
        waitFor("feedback at the stand-in", () -> postedWith("feedback", "text", sent));
        assertFalse(postedWith("feedback", "email", refused));
    }

    // ---- 19. rate app

    @Test
    public void rateAppOpensTheStoreOrSaysThereIsNone() {
        NavigationActivity act = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // With activity checking on, starting an intent no activity resolves throws, so the app
        // takes its toast branch.
        shadowOf(app).checkActivities(true);
        clickDrawerItem(act, R.id.rate_app);
        // The toast text is compared exactly, leading space included.
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velrator.plingd"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.store.example";
        store.activityInfo.name = "com.store.example.Details";
        // Registering a resolver for the market intent lets the second click start it, which
        // records the intent with the same data URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        clickDrawerItem(act, R.id.rate_app);
        assertEquals(market.getData(), nextStarted().getData());
    }
}
