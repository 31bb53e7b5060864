/*
 * Exercises the online store screens of NavigationActivity under Robolectric against Backend: the
 * home listing, paged category grids, album and artist pages, album and song info, offers,
 * carousels, likes, play-all and download-all, sharing and the rating row. A test opens a screen
 * with openStore or openAlbum, or puts a fragment into R.id.container with show, then polls with
 * waitFor until the network results appear. The requests the app sent are read back from
 * Backend.posted. serverDown replaces ApiClient's static client through reflection with one whose
 * DNS leads nowhere, and serverBack, which also runs after every test, sets that field to null
 * again. Static state such as AppSettings.currentPlaylist, MusicPlayerService.currentSong and the
 * Backend config outlives a test, so it is reset in setUp or in finally blocks.
 */
package com.velrator.plingd.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.paging.listview.PagingListView;
import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.AlbumInfoFragment;
import com.velrator.plingd.activity.AlbumOnlineFragment;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.activity.SongInfoFragment;
import com.velrator.plingd.activity.SplashActivity;
import com.velrator.plingd.activity.StoreFragment;
import com.velrator.plingd.activity.StoreView;
import com.velrator.plingd.event.StoreReloadEvent;
import com.velrator.plingd.domain.Album;
import com.velrator.plingd.domain.OfferDn;
import com.velrator.plingd.domain.PlaylistSong;
import com.velrator.plingd.domain.Song;
import com.velrator.plingd.service.MusicPlayerService;
import com.velrator.plingd.util.MediaLibrary;
import com.velrator.plingd.util.ApiClient;
import com.velrator.plingd.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

/** Online store: home, category page, album/category/artist page, album info, song info. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * The home texts in screen order. The lists are compared with equals, so order and count both
     * matter, and both category titles and item names appear.
     */
    private static final List<String> HOME = List.of("New Releases", "Top Hits", "Top Artists", "Playlists", "Kayal Nights", "Meera Kiran");
    /**
     * The activity is shared by the helpers. openAlbumFragment builds one only when none exists,
     * so an album page opened after openStore stays in the same activity.
     */
    private NavigationActivity act;

    @Before
    public void setUp() {
        Backend.ensureRunning();
        // Also static, so it is set at the start of every test instead of relying on an earlier
        // one.
        ApiClient.ready = true;
        AppSettings.currentPlaylist = null; // static: a new process starts without one
    }

    @After
    public void serverBack() throws Exception {
        // Clears the client a test may have swapped in with serverDown, so the next test starts
        // with the server reachable.
        clientField().set(null, null);
    }

    // ---- the jobs, through the screens ----

    @Test
    public void homeShowsCategoriesAndACategoryPagesOn() {
        openStore();
        assertEquals(HOME, cardTexts(mainLayout()));
        ViewPager carousel = (ViewPager) act.findViewById(R.id.slider);
        assertEquals(3, carousel.getAdapter().getCount());

        // "New Releases" (16 albums, pages of 10): the grid asks page 1, 2, then 3, which is empty, and stops.
        int before = catRequests("101").size();
        clickText(mainLayout(), "New Releases");
        PagingListView grid = grid();
        waitFor("first page", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Scrolling to the last row is what makes the grid ask for the next page; the poll stops
        // once three requests for category 101 have been seen.
        scrollToEnd(grid, () -> catRequests("101").size() - before >= 3);
        // The empty third page's reply is given time to arrive, and the scroll below then shows
        // that no fourth page is asked for, which the page list asserts.
        settle(1500);
        scrollToEnd(grid, () -> true);
        List<Integer> pages = new ArrayList<>();
        for (JsonObject e : catRequests("101").subList(before, catRequests("101").size())) pages.add(e.get("pageNo").getAsInt());
        assertEquals(List.of(1, 2, 3), pages);
        assertEquals(9, grid.getAdapter().getCount()); // 8 rows of two + the rating row
        // ListView keeps child views only for rows in view, so the grid is scrolled back to the
        // top before its first card texts are read.
        grid.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertTrue(cardTexts(grid).contains("Lamp Post")); // newest first

        // a second category: "Top Artists" lists its artists
        act.onBackPressed();
        ShadowLooper.idleMainLooper();
        clickText(mainLayout(), "Top Artists");
        PagingListView artists = grid();
        waitFor("artists", () -> cardTexts(artists).contains("Meera Kiran"));
    }

    @Test
    public void albumShowsSongsInfoCreditsAndSongInfo() {
        openAlbum("202");
        assertEquals("Kayal Nights", text(R.id.album_name));
        assertEquals("3 Songs", text(R.id.album_no_of_songs));
        assertEquals(List.of("Nilavu Thira", "Kaattu Pranayam", "Poove Kaattu"), songTitles());

        act.findViewById(R.id.info_album).performClick();
        AlbumInfoFragment info = shown(AlbumInfoFragment.class);
        // The credits load in a separate request; the scroll view becomes visible only once they
        // have arrived.
        waitFor("album credits", () -> info.getView().findViewById(R.id.album_info_scrollView).getVisibility() == View.VISIBLE);
        assertEquals("Kayal Nights", text(R.id.album_info_album_name));
        assertTrue(cardTexts(act.findViewById(R.id.album_info_music_name_ll)).size() > 0);
        assertTrue(cardTexts(act.findViewById(R.id.album_info_label_ll)).size() > 0);

        // a song's menu opens its info; a singer's name opens the artist page with the artist's songs
        act.onBackPressed();
        ShadowLooper.idleMainLooper();
        songRow(0).findViewById(R.id.context_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the song_info item, as a tap on that
        // item would do.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.song_info));
        ShadowLooper.idleMainLooper();
        SongInfoFragment songInfo = shown(SongInfoFragment.class);
        waitFor("song credits", () -> songInfo.getView().findViewById(R.id.song_info_scrollView).getVisibility() == View.VISIBLE);
        assertEquals("Nilavu Thira", text(R.id.song_info_song_name));
        assertEquals("Kayal Nights", text(R.id.song_info_album_name));
        List<String> singers = cardTexts(act.findViewById(R.id.song_info_singer_name_ll));
        assertFalse(singers.isEmpty());
        assertFalse(cardTexts(act.findViewById(R.id.song_info_lyrics_name_ll)).isEmpty());
        clickText(act.findViewById(R.id.song_info_singer_name_ll), singers.get(0));
        // Called only for its type assertion; the artist page is an AlbumOnlineFragment.
        shown(AlbumOnlineFragment.class);
        waitFor("artist page", () -> act.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        // The artist page shows the artist's name in the same album_name view.
        assertEquals(singers.get(0), text(R.id.album_name));
        assertFalse(songTitles().isEmpty());
    }

    @Test
    public void offersBarAndSponsorCarousels() {
        // Only the splash screen's offer sync is wanted here; the wait below holds until four
        // OfferDn rows match "r = 1".
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("offers", () -> new Select().from(OfferDn.class).where("r = 1").execute().size() == 4);
        openStore();
        assertTrue(cardTexts(mainLayout()).contains("4 OFFERS FOR YOU"));
        // a sponsored album and a sponsored collection show their offer's carousel images
        openAlbumFromStore("Top Hits");
        assertEquals(3, ((ViewPager) act.findViewById(R.id.album_ofr_slide).findViewById(R.id.slider)).getAdapter().getCount());
        // On a sponsored album the offer carousel appears and album_rel_rl is hidden.
        assertEquals(View.GONE, act.findViewById(R.id.album_rel_rl).getVisibility());
    }

    @Test
    public void sponsorCarouselShowsEachSlideItsBannerOpensTheOfferAndItStopsWithThePage() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("offers", () -> new Select().from(OfferDn.class).where("r = 1").execute().size() == 4);
        openAlbum("203"); // sponsored by offer 31, two slides
        AlbumOnlineFragment page = shown(AlbumOnlineFragment.class);
        ViewPager slides = (ViewPager) act.findViewById(R.id.album_ofr_slide).findViewById(R.id.slider);
        // The slide moves without a touch, so reaching index 1 shows that the page's timer
        // advances it.
        waitFor("second slide", () -> slides.getCurrentItem() == 1);
        act.findViewById(R.id.album_ofr_slide).performClick();
        // The banner tap starts an activity with the offer's id in the "ofId" extra.
        assertEquals(31, shadowOf(act).getNextStartedActivity().getIntExtra("ofId", 0));
        // The timer is read through reflection before leaving, because the page drops out of reach
        // once it is popped.
        Timer timer = (Timer) field(page, "slideTimer");
        act.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertStopped(timer);
    }

    @Test
    public void storeCarouselShowsEachSlideAndOneTimerRunsWhileThePageIsShown() throws Exception {
        openStore();
        ViewPager slides = (ViewPager) act.findViewById(R.id.slider);
        waitFor("third slide", () -> slides.getCurrentItem() == 2);
        // "this$0" is the field the Java compiler gives an inner class instance for its enclosing
        // instance, so this reads the store view that owns the carousel adapter.
        Object store = field(slides.getAdapter(), "this$0");
        Timer first = (Timer) field(store, "slideTimer");
        // a reload whose listing differs from the cache renders again
        prefs().edit().putString("CONF_STORE_CACHE", "{}").commit();
        ((StoreView) store).onEvent(new StoreReloadEvent());
        // Compared by identity: a new Timer object means the page rendered again.
        waitFor("second render", () -> field(store, "slideTimer") != first);
        // The old timer must be cancelled when the new one starts, so only one runs at a time.
        assertStopped(first);
        openAlbumFragment("202");
        // Opening an album page must stop the store's current timer as well.
        assertStopped((Timer) field(store, "slideTimer"));
    }

    // ---- the rules ----

    @Test
    public void cachedStoreShowsWithoutServerAndIsReplacedByTheServers() throws Exception {
        // A cached listing holding one category, so its description alone shows while the server
        // is unreachable.
        String stale = "{\"item\":[{\"cid\":999,\"name\":\"Old\",\"desc\":\"Old Category\",\"cType\":\"A\",\"isize\":1}]}";
        prefs().edit().putString("CONF_STORE_CACHE", stale).commit();
        // The server is cut off before the activity is built, so the first store request fails and
        // only the cache can fill the home.
        serverDown();
        act = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        waitFor("cached home", () -> mainLayout() != null && cardTexts(mainLayout()).equals(List.of("Old Category")));
        serverBack();
        // openStore builds a new activity with the server back and waits for the server's listing
        // to replace the cached one.
        openStore(); // the cached listing first, then the server's replaces it
        assertEquals(HOME, cardTexts(mainLayout()));
        // The cache is rewritten with the server's listing.
        assertTrue(prefs().getString("CONF_STORE_CACHE", "").contains("Kayal Nights"));
    }

    @Test
    public void unreachableServerShowsErrorsAndRetries() throws Exception {
        serverDown();
        act = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // home: a snackbar whose action goes to My Songs
        waitFor("snackbar", () -> find(act.getWindow().getDecorView(), "Could not connect to the store") != null);
        // The snackbar's action is a sibling of its message, so the search starts from the
        // message's parent.
        clickText((View) find(act.getWindow().getDecorView(), "Could not connect to the store").getParent(), "My Songs");
        // The "My Songs" action moves the pager to page 0.
        assertEquals(0, ((ViewPager) act.findViewById(R.id.pager)).getCurrentItem());

        // category page: error view, then a tap retries once the server answers
        StoreFragment category = new StoreFragment();
        // The category page is built by hand from a small JSON item, because home could not load
        // its cards while the server was down.
        category.setCategory(new Gson().fromJson("{\"cid\":101,\"cType\":\"A\"}", com.velrator.plingd.model.StoreItem.class));
        show(category);
        waitFor("error view", () -> act.findViewById(R.id.errortext).getVisibility() == View.VISIBLE);
        serverBack();
        int before = catRequests("101").size();
        // Tapping the error text retries the load.
        act.findViewById(R.id.errortext).performClick();
        PagingListView grid = grid();
        waitFor("grid after retry", () -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() > 0);
        // The error view is set to INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, act.findViewById(R.id.errortext).getVisibility());
        // The first request after the retry asks for page 1, so paging starts again from the
        // beginning.
        assertEquals(1, catRequests("101").get(before).get("pageNo").getAsInt()); // paging starts at page 1

        // album page: the same
        serverDown();
        openAlbumFragment("205");
        waitFor("album error", () -> act.findViewById(R.id.errortext).getVisibility() == View.VISIBLE);
        serverBack();
        // The error image retries as well.
        act.findViewById(R.id.errorimage).performClick();
        waitFor("album after retry", () -> act.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        assertEquals("Evening Train", text(R.id.album_name));

        // an album or a song the server does not know: the same error view
        openAlbumFragment("299");
        waitFor("unknown album error", () -> act.findViewById(R.id.errortext).getVisibility() == View.VISIBLE);
        com.velrator.plingd.domain.Song unknown = new com.velrator.plingd.domain.Song();
        // externalId 9999 is a song the server does not know.
        unknown.externalId = 9999;
        SongInfoFragment info = new SongInfoFragment();
        info.setSong(unknown);
        show(info);
        waitFor("unknown song error", () -> info.getView().findViewById(R.id.errortext).getVisibility() == View.VISIBLE);
    }

    @Test
    public void likeTogglesAndIsKeptForTheNextVisit() {
        openAlbum("206");
        ImageView like = (ImageView) act.findViewById(R.id.like_album);
        // getCreatedFromResId tells which drawable resource the heart was loaded from.
        assertEquals(R.drawable.greyheart, shadowOf(like.getDrawable()).getCreatedFromResId());
        like.performClick();
        // The like is stored in the Album table under ExternalId 206 and albumtype "A", as
        // storedAlbum reads it.
        assertTrue(storedAlbum(206).liked);
        assertEquals(R.drawable.redheart, shadowOf(like.getDrawable()).getCreatedFromResId());
        // A new fragment reads the stored like, so the red heart shows on the next visit.
        openAlbum("206");
        ImageView again = (ImageView) act.findViewById(R.id.like_album);
        assertEquals(R.drawable.redheart, shadowOf(again.getDrawable()).getCreatedFromResId());
        again.performClick();
        assertFalse(storedAlbum(206).liked);
        assertEquals(R.drawable.greyheart, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playAllQueuesTheSongsAndDownloadAllTheirDownloads() {
        openAlbum("204");
        act.findViewById(R.id.playall_album).performClick();
        // Play-all starts the player service with the PLAYLIST action and fills the default
        // playlist in album order.
        assertEquals("com.velrator.PLAYLIST", shadowOf(act).getNextStartedService().getAction());
        List<String> queued = new ArrayList<>();
        for (PlaylistSong p : MediaLibrary.getDefaultPlaylistEntries()) queued.add(p.song.title);
        assertEquals(List.of("Poove Mounam", "Mazha Poove", "Kanavu Sandhya"), queued);

        act.findViewById(R.id.dwnlodall_album).performClick();
        assertEquals("com.velrator.DWN_START", shadowOf(act).getNextStartedService().getAction());
        // The count is read straight from the ActiveAndroid database by raw SQL.
        android.database.Cursor c = com.activeandroid.ActiveAndroid.getDatabase().rawQuery("select count(*) from Song where IsDownloaded = -2", null);
        c.moveToFirst();
        assertEquals(3, c.getInt(0)); // all three wait in the download queue
        c.close();
    }

    @Test
    public void anAlbumRowBoundAgainShowsItsOwnSong() throws Exception {
        openAlbum("204");
        // Plays the first song and queues the second for download, so the rows below have
        // different states to show.
        songRow(0).findViewById(R.id.btnplay).performClick();
        songRow(1).findViewById(R.id.btndownload).performClick();
        Song playing = MediaLibrary.findSongByExternalId(5010);
        playing.downloaded = 1;
        playing.save();
        Field current = MusicPlayerService.class.getDeclaredField("currentSong");
        current.setAccessible(true);
        // currentSong is static in MusicPlayerService, so it is set through reflection and cleared
        // in the finally block below for the other tests.
        current.set(null, playing);
        try {
            // the page again, now with a downloaded playing song, a waiting one and a plain one
            openAlbum("204");
            View row = songRow(2);
            // One row view is bound to each position in turn, so anything left over from the
            // previous binding would show in the assertions.
            rebind(row, 0);
            // The playing song's title is drawn in blue.
            assertEquals(ContextCompat.getColor(act, R.color.blue), ((TextView) row.findViewById(R.id.firstLine)).getCurrentTextColor());
            rebind(row, 1);
            assertEquals(ContextCompat.getColor(act, R.color.text_dark), ((TextView) row.findViewById(R.id.firstLine)).getCurrentTextColor());
            // A song waiting for download shows dwnWait.
            assertEquals(View.VISIBLE, row.findViewById(R.id.dwnWait).getVisibility());
            rebind(row, 2);
            ImageView download = (ImageView) row.findViewById(R.id.btndownload);
            assertEquals(View.VISIBLE, download.getVisibility());
            assertEquals(View.INVISIBLE, row.findViewById(R.id.dwnWait).getVisibility());
            assertEquals(R.drawable.download_black, shadowOf(download.getDrawable()).getCreatedFromResId());
            rebind(row, 0);
            // After going back to the downloaded song, the download button keeps no click listener
            // from its binding at position 2.
            assertFalse(download.hasOnClickListeners());
        } finally {
            current.set(null, null);
        }
    }

    @Test
    public void playAllOfAnAlbumWithASongWithoutExpiryLeavesNoTransactionOpen() {
        // Song 5012 gets an empty expiry for this test only; the finally block restores the value
        // the other tests expect.
        Backend.config(new Gson().fromJson("{\"expiry\":{\"5012\":\"\"}}", JsonObject.class));
        try {
            openAlbum("204");
            act.findViewById(R.id.playall_album).performClick();
            // An open transaction left behind would show here as inTransaction being true.
            assertFalse(com.activeandroid.ActiveAndroid.getDatabase().inTransaction());
        } finally {
            Backend.config(new Gson().fromJson("{\"expiry\":{\"5012\":\"20991231\"}}", JsonObject.class));
        }
    }

    @Test
    public void shareAndRatingPrompt() {
        openAlbum("201");
        act.findViewById(R.id.share_album).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        // The share intent is wrapped in a chooser and travels as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listen to songs from \"Monsoon Letters\" on plingd music. http://tunes.example/share/ab201/monsoon_letters",
                share.getStringExtra(Intent.EXTRA_TEXT));
        act.findViewById(R.id.whatsapp).performClick();
        // No app answers these share targets under Robolectric, so each shows a toast.
        assertEquals("No Whatsapp", ShadowToast.getTextOfLatestToast());
        act.findViewById(R.id.facebook).performClick();
        assertEquals("No facebook app", ShadowToast.getTextOfLatestToast());

        // the grid's rating row: "I love it" then "Ok" asks the store (a toast without one);
        // "Could be better" then "Ok" writes the feedback mail
        openStore();
        clickText(mainLayout(), "New Releases");
        PagingListView grid = grid();
        // The wait needs more than four rows, so row 4, selected below, exists.
        waitFor("prompt row", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 4);
        // Waiting for all nine rows stops a late page from replacing the rows while they are
        // clicked.
        scrollToEnd(grid, () -> grid.getAdapter().getCount() == 9); // all pages in: the rows stay as they are
        settle(1000);
        grid.setSelection(4);
        ShadowLooper.idleMainLooper();
        // With checkActivities on, starting an intent no activity resolves throws, so the store
        // request fails and the toast appears; it is switched off again after.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickText(grid, "I Love It");
        clickText(grid, "Ok, Sure");
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // invalidateViews rebinds the rows, putting the prompt row back in its first state.
        grid.invalidateViews(); // a fresh prompt row
        ShadowLooper.idleMainLooper();
        clickText(grid, "Could Be Better");
        clickText(grid, "Ok, Sure");
        // "Could Be Better" then "Ok, Sure" starts a SENDTO intent to the feedback address.
        Intent mail = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:dev@mail.example", mail.getDataString());
    }

    // ---- helpers ----

    private void openStore() {
        act = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // "Meera Kiran" is the last HOME text, so waiting for it means the server's listing has
        // been rendered.
        waitFor("store home", () -> mainLayout() != null && cardTexts(mainLayout()).contains("Meera Kiran"));
    }

    /** Opens an album page as a grid card does (selectAlbumItem, then into the container). */
    private void openAlbum(String id) {
        openAlbumFragment(id);
        waitFor("album " + id, () -> act.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
    }

    private void openAlbumFragment(String id) {
        // An existing activity is reused, so the album page goes onto the back stack of the
        // current screen.
        if (act == null) act = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        com.velrator.plingd.model.AlbumItem album = new com.velrator.plingd.model.AlbumItem();
        album.setId(id);
        AlbumOnlineFragment f = new AlbumOnlineFragment();
        // The album is selected before show, so the fragment has its id when its view is created
        // and the load starts.
        f.selectAlbumItem(album);
        show(f);
    }

    private void openAlbumFromStore(String card) {
        clickText(mainLayout(), card);
        shown(AlbumOnlineFragment.class);
        waitFor(card, () -> act.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
    }

    private void show(Fragment f) {
        // Added to the back stack, so onBackPressed returns to the previous fragment. The idle
        // runs the commit.
        act.getSupportFragmentManager().beginTransaction().replace(R.id.container, f).addToBackStack("pstack").commit();
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        // Runs pending transactions first, so the fragment just committed is the one found.
        ShadowLooper.idleMainLooper();
        Fragment f = act.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue("shown: " + f, type.isInstance(f));
        return (T) f;
    }

    private PagingListView grid() {
        return (PagingListView) shown(StoreFragment.class).getView().findViewById(R.id.storelistview);
    }

    private ViewGroup mainLayout() {
        return (ViewGroup) act.findViewById(R.id.mainLayout);
    }

    private RecyclerView songList() {
        RecyclerView rv = (RecyclerView) act.findViewById(R.id.albumSongList);
        // Measured at 1080 px wide with unbounded height, so every song gets a laid-out child;
        // child index i is then song position i.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv;
    }

    /** Binds a song row to the song at position, as the list does with a recycled row. */
    @SuppressWarnings("unchecked")
    private void rebind(View row, int position) {
        RecyclerView rv = (RecyclerView) act.findViewById(R.id.albumSongList);
        // Calls the adapter's bind directly on the row's holder, as the list does when it reuses a
        // row for another position.
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(row), position);
    }

    private View songRow(int i) {
        return songList().getChildAt(i);
    }

    private List<String> songTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView rv = songList();
        for (int i = 0; i < rv.getChildCount(); i++) titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.firstLine)).getText().toString());
        return titles;
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private void scrollToEnd(PagingListView grid, BooleanSupplier done) {
        waitFor("paging", () -> {
            // Each poll selects the last row again, so rows added by a new page move the selection
            // to the new end.
            grid.setSelection(grid.getAdapter().getCount() - 1);
            return done.getAsBoolean();
        });
    }

    private static List<JsonObject> catRequests(String cid) {
        List<JsonObject> mine = new ArrayList<>();
        // Request bodies are matched on cid as a string, so the server's numeric or string form
        // both match.
        for (JsonElement e : Backend.posted("cat")) if (cid.equals(e.getAsJsonObject().get("cid").getAsString())) mine.add(e.getAsJsonObject());
        return mine;
    }

    private static Album storedAlbum(long id) {
        // Album type "A" is the same filter the like is stored under.
        return new Select().from(Album.class).where("ExternalId = ? and albumtype = ?", id, "A").executeSingle();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /** The texts of the visible TextViews under root, in order (cards, credits, bars). */
    static List<String> cardTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Null-safe, so a view missing from the layout gives an empty list. Only visibility flags
        // are checked, and empty texts are skipped.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static View find(View v, String text) {
        // Depth first in child order, with an exact match on the whole text; the first match wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the first clickable view holding the text (the text itself, or a card around it). */
    private static void clickText(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertNotNull("nothing to click around " + text, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The app's next requests find no server: its hosts resolve to an address nothing listens on. */
    private static void serverDown() throws Exception {
        // Set into ApiClient's static client field; serverBack sets it to null again.
        clientField().set(null, new OkHttpClient.Builder()
                .dns(host -> Collections.singletonList(InetAddress.getByAddress(host, new byte[]{127, 0, 0, 2}))).build());
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so a field declared in a
            // superclass is not found.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A cancelled Timer takes no new task. */
    private static void assertStopped(Timer timer) {
        try {
            // The 60 s delay keeps the empty task from running during the test if the timer is
            // still live. fail's AssertionError is not an IllegalStateException, so the catch
            // below does not swallow it.
            timer.schedule(new TimerTask() { public void run() { } }, 60_000);
            fail("the carousel timer still runs");
        } catch (IllegalStateException expected) {
        }
    }

    private static Field clientField() throws Exception {
        Field f = ApiClient.class.getDeclaredField("client");
        f.setAccessible(true);
        return f;
    }

    /**
     * Keeps running the main looper for ms of real time, giving background replies time to arrive.
     */
    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Polls for at most 30 s of real time, running the main looper and sleeping 50 ms between
     * checks. One more idle after success runs the posts the result queued, before the caller
     * asserts.
     */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
    }
}
