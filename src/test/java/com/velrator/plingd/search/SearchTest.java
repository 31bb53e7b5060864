/*
 * Drives the app's search under Robolectric against the Backend server: albums are fetched and
 * kept in the local library, the activity is launched, a query is typed into the toolbar search
 * view, and the results fragment's sections are read back from its views. Local sections list only
 * songs marked downloaded, while the "see all" fragment pages through online matches, which the
 * tests count through the bodies the Backend recorded for "searchnew". The helpers share the
 * controller and activity fields, so start() must run before any view helper, and keepAlbum must
 * run before start() when a test needs local data.
 */
package com.velrator.plingd.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.activity.SearchFragment;
import com.velrator.plingd.activity.SearchSeeAllFragment;
import com.velrator.plingd.activity.StoreTabFragment;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.model.AlbumRS;
import com.velrator.plingd.model.MediaItem;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.MediaLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Kept beside the activity so a later intent can be delivered to the same running activity
     * through newIntent.
     */
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity activity;

    @Before
    public void setUp() {
        // Several tests read Backend.posted and every request goes to the Backend, so it is made
        // to run before each test.
        Backend.ensureRunning();
    }

    private void start() {
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        activity = controller.get();
        // Runs what the creation posted to the main looper, such as fragment transactions, before
        // any test reads the views.
        ShadowLooper.idleMainLooper();
    }

    /** Keeps one album of the stand-in as the app does (album answer, saveAlbum, syncSong); downloaded marks it finished. */
    private static void keepAlbum(int id, boolean downloaded) throws Exception {
        // Asks for the album with version "1.2", parses the answer as AlbumRS, saves the album,
        // then syncs each of its songs against the saved album.
        String json = ApiClient.postForString(RuntimeEnvironment.getApplication(),
                "https://streamapp.example/pds/api/album", "{\"id\":" + id + ",\"version\":\"1.2\"}");
        AlbumRS rs = new Gson().fromJson(json, AlbumRS.class);
        Album album = MediaLibrary.saveAlbum(rs.getAlbum(), RuntimeEnvironment.getApplication());
        for (MediaItem mi : rs.getSongs()) {
            Song s = MediaLibrary.syncSong(mi, album, RuntimeEnvironment.getApplication());
            // The flag is written on the row syncSong returned and saved again; without it the
            // songs are known but not downloaded, which gives no local match.
            if (downloaded) {
                s.downloaded = 1;
                s.save();
            }
        }
    }

    private MenuItem searchItem() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    /** Types the query into the toolbar's search view and submits it. */
    private void search(String q) {
        MenuItem item = searchItem();
        // The action view is expanded first; setQuery with true as its second argument also
        // submits the query, as pressing search would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(q, true);
        ShadowLooper.idleMainLooper();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Polls the condition, idling the main looper between checks so results posted from request
     * threads reach the views; it fails after 30 seconds of real time, naming what was awaited.
     */
    private static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Each shown section as "Header: row titles". */
    private List<String> sections() {
        // Reads every child of search_ll, visible or not; with no children the list is empty,
        // which is how the no-results test checks that nothing was shown.
        List<String> out = new ArrayList<>();
        ViewGroup results = activity.findViewById(R.id.search_ll);
        for (int i = 0; i < results.getChildCount(); i++) {
            View section = results.getChildAt(i);
            StringBuilder sb = new StringBuilder(((TextView) section.findViewById(R.id.section_header)).getText() + ":");
            ViewGroup rows = section.findViewById(R.id.search_item_ll);
            for (int r = 0; r < rows.getChildCount(); r++) {
                // Rows are joined by spaces after the header, e.g. "Songs: Nilavu Thira Mazha
                // Nilavu Nilavu Raavu".
                sb.append(' ').append(((TextView) rows.getChildAt(r).findViewById(R.id.firstLine)).getText());
            }
            out.add(sb.toString());
        }
        return out;
    }

    private View section(String header) {
        ViewGroup results = activity.findViewById(R.id.search_ll);
        for (int i = 0; i < results.getChildCount(); i++) {
            View section = results.getChildAt(i);
            if (header.equals(((TextView) section.findViewById(R.id.section_header)).getText().toString())) return section;
        }
        // The failure message lists the shown sections, so a wrong header shows what was there
        // instead.
        throw new AssertionError("no section " + header + " in " + sections());
    }

    /**
     * The Backend keeps every searchnew body in order; from skips those sent before an index taken
     * earlier, so a test sees only its own requests.
     */
    private static List<JsonObject> searches(int from) {
        JsonArray all = Backend.posted("searchnew");
        List<JsonObject> out = new ArrayList<>();
        for (int i = from; i < all.size(); i++) out.add(all.get(i).getAsJsonObject());
        return out;
    }

    @Test
    public void twoQueriesShowTheirLocalMatchesBySectionAndCollapsingLeavesThem() throws Exception {
        keepAlbum(201, true);
        keepAlbum(202, true);
        start();

        search("nilavu");
        assertTrue(shown() instanceof SearchFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_scroll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_results_offline).getVisibility());
        // Albums, lyrics, songs in that order; "nilavu" is in one lyric of Mazha Nilavu and in two titles.
        assertEquals(List.of("Lyrics: Mazha Nilavu", "Songs: Nilavu Thira Mazha Nilavu Nilavu Raavu"), sections());
        assertEquals(View.VISIBLE, section("Songs").findViewById(R.id.seeall_link).getVisibility());

        search("kayal");
        assertEquals(List.of("Albums: Kayal Nights"), sections());
        // A new query replaces the results in place: still one step back to the store.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Collapsing the search view leaves the results: the store comes back and the back stack
        // is empty again.
        searchItem().collapseActionView();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof StoreTabFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void noDownloadedMatchShowsTheNoResultsView() throws Exception {
        // Album 203 is only known to the library (streamed), not downloaded: not a local result.
        keepAlbum(203, false);
        start();

        search("lantern");
        assertTrue(shown() instanceof SearchFragment);
        assertEquals(List.of(), sections());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_results_offline).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void seeAllPagesThroughTheOnlineMatchesOfTheCategoryAndBackReturnsToTheResults() throws Exception {
        keepAlbum(201, true);
        start();
        search("mazha");
        // Taken after the query, so the requests counted below are only those of the see-all
        // pages.
        int before = Backend.posted("searchnew").size();

        section("Songs").findViewById(R.id.seeall_link).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof SearchSeeAllFragment);
        final ListView list = activity.findViewById(R.id.storelistview);
        waitFor("first page", () -> list.getCount() == 10);
        assertEquals("Songs", ((TextView) activity.findViewById(R.id.section_header)).getText().toString());

        // The stand-in has 16 titles with "mazha": page 2 holds 6, which ends the paging.
        list.setSelection(list.getCount() - 1);
        waitFor("second page", () -> list.getCount() == 16);
        // Selecting the last row again after page 2, then idling twenty times with short sleeps,
        // gives a third page the chance to be asked; the count must stay at 16 and the requests at
        // two.
        list.setSelection(list.getCount() - 1);
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        assertEquals(16, list.getCount());
        List<JsonObject> asked = searches(before);
        assertEquals(2, asked.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("mazha", asked.get(i).get("q").getAsString());
            assertEquals("SONG", asked.get(i).get("c").getAsString());
            // Pages are numbered from 1, so the i-th request asks for page i + 1.
            assertEquals(i + 1, asked.get(i).get("pageNo").getAsInt());
        }

        // Back from the see-all page returns to the results fragment, not to the store.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof SearchFragment);
        // The lyrics section's link searches the lyrics category.
        section("Lyrics").findViewById(R.id.seeall_link).performClick();
        ShadowLooper.idleMainLooper();
        waitFor("lyrics page", () -> ((ListView) activity.findViewById(R.id.storelistview)).getCount() > 0);
        // The offset skips the two song pages, so index 0 is the request made by the lyrics link.
        assertEquals("LYRICS", searches(before + 2).get(0).get("c").getAsString());
        assertEquals("Lyrics", ((TextView) activity.findViewById(R.id.section_header)).getText().toString());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The first back leaves the lyrics page, the second leaves the results and returns to the
        // store.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof StoreTabFragment);
    }

    @Test
    public void songMenuOfALocalResultShowsItsLikeAndSharesItsServerId() throws Exception {
        keepAlbum(202, true);
        // The first title match is liked and saved before the activity starts, so its row is built
        // with the liked state.
        Song song = MediaLibrary.searchSongsByTitle("thira").get(0);
        song.liked = true;
        song.save();
        start();
        search("thira");

        ViewGroup rows = section("Songs").findViewById(R.id.search_item_ll);
        rows.getChildAt(0).findViewById(R.id.context_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // A liked song offers only unlike in its menu.
        assertNull(menu.getMenu().findItem(R.id.like_song));
        assertNotNull(menu.getMenu().findItem(R.id.unlike_song));
        // The menu listener is called directly with the share item; the started activity's intent
        // carries the share intent in EXTRA_INTENT.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The link ends with the song's external id and its title in lower case with an
        // underscore.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/sg" + song.externalId + "/nilavu_thira"));
    }

    @Test
    public void seeAllStopsAtAnEmptyPageAndEndsItsLoadingWhenTheRequestFails() throws Exception {
        start();
        // The interceptor runs on OkHttp's threads while the test thread reads the list, hence a
        // thread-safe list.
        List<Integer> pages = new CopyOnWriteArrayList<>();
        // The static client field is replaced by one built from the app's client plus an
        // interceptor; the finally block clears the field so this client does not stay there.
        Field client = ApiClient.class.getDeclaredField("client");
        client.setAccessible(true);
        // The stand-in's answers, but an empty song list for page 2 on, and no answer for lyrics.
        client.set(null, ApiClient.getClient(activity).newBuilder().addInterceptor(chain -> {
            // Every other path goes to the Backend unchanged.
            if (!chain.request().url().encodedPath().endsWith("/searchnew")) return chain.proceed(chain.request());
            Buffer body = new Buffer();
            // The request body is copied into a buffer to read its category, query and page
            // number.
            chain.request().body().writeTo(body);
            JsonObject rq = JsonParser.parseString(body.readUtf8()).getAsJsonObject();
            // The lyrics request fails with an IOException, so the call gets no answer at all.
            if ("LYRICS".equals(rq.get("c").getAsString())) throw new IOException("no answer");
            pages.add(rq.get("pageNo").getAsInt());
            // Page 1 gets the Backend's answer; page 2 and later get a 200 with an empty song
            // list.
            if (rq.get("pageNo").getAsInt() == 1) return chain.proceed(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.get("application/json"), "{\"songs\":[]}")).build();
        }).build());
        try {
            ListView list = seeAll("mazha", "SONG");
            waitFor("first page", () -> list.getCount() == 10);
            list.setSelection(list.getCount() - 1);
            // After the second request, more idling lets any third request be recorded; exactly
            // [1, 2] shows that an empty page ends the paging.
            waitFor("second page", () -> pages.size() == 2);
            for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
            assertEquals(List.of(1, 2), pages);

            seeAll("mazha", "LYRICS");
            // shown() is now the lyrics see-all fragment; its loading view must be hidden even
            // though its request failed.
            waitFor("loading ends", () -> shown().getView().findViewById(R.id.loading).getVisibility() == View.GONE);
        } finally {
            client.set(null, null);
        }
    }

    /**
     * Builds the see-all fragment directly, sets its query and category before the commit, and
     * puts it on the back stack as the app does; the list is taken once the transaction has run.
     */
    private ListView seeAll(String q, String type) {
        SearchSeeAllFragment f = new SearchSeeAllFragment();
        f.setSearch(q, type);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, f).addToBackStack("pstack").commit();
        ShadowLooper.idleMainLooper();
        return f.getView().findViewById(R.id.storelistview);
    }

    @Test
    public void submittedQueryIsKeptAsARecentSuggestionAndPickingItSearches() throws Exception {
        keepAlbum(202, true);
        start();
        search("kayal");

        // The typed prefix "kay" goes as the selection argument; the query is polled because the
        // suggestion may not be written yet when the search returns.
        Uri uri = Uri.parse("content://com.velrator.plingd.util.SearchableProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        waitFor("suggestion", () -> {
            try (Cursor c = activity.getContentResolver().query(uri, null, " ?", new String[]{"kay"}, null)) {
                return c != null && c.moveToFirst()
                        && "kayal".equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        });

        // Collapsing returns to the store, and expanding opens the search view again, as when a
        // user picks a suggestion.
        searchItem().collapseActionView();
        ShadowLooper.idleMainLooper();
        searchItem().expandActionView();
        // The search view sends a picked suggestion back to the activity as a search intent.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kayal"));
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof SearchFragment);
        // The search intent runs the query again, replacing the store with the same album results.
        assertEquals(List.of("Albums: Kayal Nights"), sections());
    }
}
