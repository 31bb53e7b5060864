/*
 * Drives the launcher and the navigation screen under Robolectric against the Backend started
 * before each test, and checks what the screens show and what the app writes to the "MyPrefs"
 * shared preferences. Each test builds activities directly, takes the intent the splash screen
 * started from its shadow, and builds the next screen from that intent. Results from background
 * work are awaited with waitFor, which advances the main looper clock and sleeps in real time. The
 * helpers read the drawer menu of the NavigationView, the fragment in R.id.container and that
 * fragment's ViewPager. Preferences are committed before an activity is built because the screen
 * reads them during setup.
 */
package com.velrator.plingd.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.NavigationActivity;
import com.velrator.plingd.activity.OffersFragment;
import com.velrator.plingd.activity.SettingsFragment;
import com.velrator.plingd.activity.SplashActivity;
import com.velrator.plingd.activity.StoreTabFragment;
import com.velrator.plingd.util.AppSettings;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Every test builds activities that send requests to Backend, so it is started before each
        // one.
        Backend.ensureRunning();
        // This is the same preferences file whose UID, OFFERSYNC and PREF_OFFERS values the app is
        // checked to have written, so the tests read and write through this handle.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /** Launcher -> signup and sync in the background -> store tabs on "Online" with the server's categories. */
    @Test
    public void launcherOpensStoreTabsWithTheServersCategories() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen finishes itself once it has started the next screen; Robolectric does
        // not launch that screen, so the started intent is taken from the shadow.
        assertTrue(splash.isFinishing());
        assertNotNull("art folder set", AppSettings.artDir);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());

        // Building from the splash screen's intent gives the navigation screen the same extras a
        // real start would.
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        TabLayout tabs = (TabLayout) nav.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // The tab shown is the one at the pager's current index; a fresh start is expected to land
        // on the "Online" page.
        assertEquals("Online", String.valueOf(tabs.getTabAt(((ViewPager) nav.findViewById(R.id.pager)).getCurrentItem()).getText()));
        // Categories come from the server on a background thread, so the texts are polled rather
        // than asserted once.
        waitFor(() -> shownText(nav, "New Releases") && shownText(nav, "Top Hits"));

        // signup stored the server's UID; the offer sync stored the server's offers switch
        waitFor(() -> prefs.getString("UID", null) != null && prefs.getLong("OFFERSYNC", -1) > 0);
        // This is read only after the wait above, because the offer sync is what stores the
        // switch.
        assertTrue(prefs.getBoolean("PREF_OFFERS", false));
        // a second start signs up no more, and now shows the offers item
        int signups = Backend.posted("signup").size();
        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        NavigationActivity nav2 = Robolectric.buildActivity(NavigationActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        assertTrue(drawerItemVisible(nav2, R.id.offers));
        waitFor(() -> shownText(nav2, "Top Hits"));
        // This is compared only after "Top Hits" shows, so the second start's background work has
        // had time to post.
        assertEquals(signups, Backend.posted("signup").size());
    }

    /** The offers item follows PREF_OFFERS; the store entries open the tabs on their own page, a fresh start on "Online". */
    @Test
    public void drawerShowsOffersOnlyWhenActiveAndOpensTheTabsOnTheSavedPage() {
        // The saved name "playlist" is set so the test shows that a fresh screen still opens on
        // page 1 and does not restore the saved page.
        prefs.edit().putBoolean("PREF_OFFERS", false).putString("NavigationActivity.name", "playlist").commit();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        assertFalse(drawerItemVisible(nav, R.id.offers));
        // Pages: 0 is offline songs, 1 is online songs, 2 is playlists, as the picks below check.
        assertEquals(1, currentPage(nav));

        pick(nav, R.id.playlists);
        assertEquals("playlist", prefs.getString("NavigationActivity.name", null));
        assertEquals(2, currentPage(nav));
        pick(nav, R.id.offline_songs);
        assertEquals(0, currentPage(nav));
        pick(nav, R.id.online_songs);
        assertEquals(1, currentPage(nav));

        prefs.edit().putBoolean("PREF_OFFERS", true).commit();
        // The drawer reads PREF_OFFERS when the screen is set up, so a new activity is built to
        // see the change.
        assertTrue(drawerItemVisible(Robolectric.buildActivity(NavigationActivity.class).setup().get(), R.id.offers));
    }

    /** Back leaves one screen at a time, the toolbar's offers screen too, and leaves the app from the store tabs. */
    @Test
    public void backStepsOneScreenAndFinishesOnTheStoreTabs() {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        pick(nav, R.id.settings);
        assertTrue(shown(nav) instanceof SettingsFragment);
        // The toolbar action is passed as a RoboMenuItem carrying only the id, with no inflated
        // menu.
        nav.onOptionsItemSelected(new RoboMenuItem(R.id.action_offer));
        idle();
        assertTrue(shown(nav) instanceof OffersFragment);

        // Each back press pops one fragment back-stack entry: offers, then settings.
        nav.onBackPressed();
        idle();
        assertTrue(shown(nav) instanceof SettingsFragment);
        nav.onBackPressed();
        idle();
        assertTrue(shown(nav) instanceof StoreTabFragment);
        assertFalse(nav.isFinishing());
        // With the store tabs shown and nothing left to pop, back finishes the activity.
        nav.onBackPressed();
        assertTrue(nav.isFinishing());
    }

    /** Turned, the screen shows the store tabs again and the old one leaves the event bus. */
    @Test
    public void aRecreatedScreenShowsTheStoreAndTheOldOneLeavesTheEventBus() {
        ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class).setup();
        NavigationActivity old = screen.get();
        // recreate runs the full destroy and create cycle, so the old instance must have
        // unregistered from the default EventBus on the way out.
        screen.recreate();
        idle();
        assertFalse(EventBus.getDefault().isRegistered(old));
        assertTrue(shown(screen.get()) instanceof StoreTabFragment);
    }

    /**
     * performIdentifierAction returns false if the menu has no item with that id, so a missing
     * entry fails here. The one-second idle then lets the fragment transaction and its posts run.
     */
    private static void pick(NavigationActivity nav, int itemId) {
        NavigationView view = (NavigationView) nav.findViewById(R.id.navigation_view);
        assertTrue(view.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    private static boolean drawerItemVisible(NavigationActivity nav, int itemId) {
        return ((NavigationView) nav.findViewById(R.id.navigation_view)).getMenu().findItem(itemId).isVisible();
    }

    /**
     * The pager is looked up inside the fragment currently in the container, so this only works
     * while a tabbed fragment is shown.
     */
    private static int currentPage(NavigationActivity nav) {
        return ((ViewPager) shown(nav).getView().findViewById(R.id.pager)).getCurrentItem();
    }

    private static Fragment shown(NavigationActivity nav) {
        return nav.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Exact, case-sensitive match, checked depth first. Only the visibility flags count; whether
     * the view is on screen is not checked.
     */
    private static boolean shownText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shownText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * The search starts at the pager, so texts in the toolbar or the drawer are not counted.
     */
    private static boolean shownText(Activity a, String text) {
        return shownText(a.findViewById(R.id.pager), text);
    }

    private static void idle() {
        // Advances the main looper clock by one second and runs every post that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Polls for at most 30 s of real time and fails with "timed out". Each round moves the looper
     * clock 100 ms and sleeps 50 ms, so network threads can finish and deliver to the main thread.
     * An interrupt is turned into an AssertionError.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
