package com.velrator.plingd.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrator.backend.Backend;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README), not a test: the normal test run leaves it out by name.
 * <pre>mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen="Film News"]</pre>
 * Runs the app under Robolectric from its launcher (SplashActivity) with the backend stand-in up,
 * follows the activities it opens, optionally picks the drawer item whose title (or id name) is
 * given in -Dscreen, then saves the window as target/screen.png (-Dpng=other path) and prints the
 * texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        long t0 = System.currentTimeMillis();
        Backend.ensureRunning();
        Activity current = launch();
        String screen = System.getProperty("screen", "").trim();
        if (!screen.isEmpty()) {
            MenuItem item = drawerItem(current, screen);
            if (item != null && !item.isVisible()) {
                // The offers item shows only once an offer sync has set PREF_OFFERS: start again,
                // as a user opening the app a second time.
                System.out.println("(" + item.getTitle() + " is hidden on this start; starting the app again)");
                current.finish();
                current = launch();
                item = drawerItem(current, screen);
            }
            if (item == null) {
                throw new IllegalArgumentException("no drawer item '" + screen + "'; items: " + drawerTitles(current));
            }
            DrawerLayout drawer = (DrawerLayout) current.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START, false);
            settle(current, 500);
            System.out.println("Drawer item: " + item.getTitle());
            NavigationView nav = (NavigationView) current.findViewById(R.id.navigation_view);
            nav.getMenu().performIdentifierAction(item.getItemId(), 0);
            current = follow(current);
            settle(current, 3000);
        }
        File png = new File(System.getProperty("png", "target/screen.png"));
        save(current, png);

        System.out.println("Screen: " + current.getClass().getSimpleName() + " (picture: " + png.getAbsolutePath() + ")");
        List<String> texts = new ArrayList<>();
        texts(current.getWindow().getDecorView(), texts);
        for (String t : texts) System.out.println("  " + t);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            List<String> dt = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dt);
            for (String t : dt) System.out.println("  " + t);
        }
        if (!screen.isEmpty()) System.out.println("Drawer items: " + drawerTitles(current));
        System.out.println("(" + (System.currentTimeMillis() - t0) / 1000 + " s)");
    }

    /** Starts the launcher and follows the activities it opens; waits until the screen settles. */
    private static Activity launch() {
        Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        current = follow(current);
        settle(current, 4000);
        return current;
    }

    /** Follows started activities; an intent no activity of the app answers is only printed. */
    private static Activity follow(Activity current) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                allow(current);
                continue;
            }
            if (next.getComponent() == null) {
                System.out.println("Started outside the app: " + next);
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("Opens " + cls.getSimpleName());
                current = Robolectric.buildActivity(cls, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (ClassNotFoundException e) {
                System.out.println("Started outside the app: " + next);
            }
        }
        return current;
    }

    /** Answers the app's permission request as a user who taps "Allow". */
    private static void allow(Activity a) {
        ShadowActivity.PermissionsRequest rq = shadowOf(a).getLastRequestedPermission();
        System.out.println("Asks for " + String.join(", ", rq.requestedPermissions) + ": allowed");
        shadowOf(a.getApplication()).grantPermissions(rq.requestedPermissions);
        int[] granted = new int[rq.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, rq.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
        // the way the system's answer comes back, so the activity's request counts as done
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", rq.requestCode, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets posts and background work run: at least minMs, then until the texts stop changing (at most 20 s). */
    private static void settle(Activity a, long minMs) {
        long start = System.currentTimeMillis();
        String last = "";
        long stableSince = start;
        Bitmap frame = null;
        while (System.currentTimeMillis() - start < 20_000) {
            // the app's clock goes with the real one, so animations and delayed posts run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // and a frame is drawn, as on a screen: drawing moves the drawer's slide along
            View decor = a.getWindow().getDecorView();
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                if (frame == null) frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(frame));
            }
            List<String> t = new ArrayList<>();
            texts(a.getWindow().getDecorView(), t);
            String now = t.toString();
            long time = System.currentTimeMillis();
            if (!now.equals(last)) {
                last = now;
                stableSince = time;
            }
            if (time - start >= minMs && time - stableSince >= 1500) break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem drawerItem(Activity a, String name) {
        View nav = a.findViewById(R.id.navigation_view);
        if (!(nav instanceof NavigationView)) return null;
        Menu menu = ((NavigationView) nav).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String id = a.getResources().getResourceEntryName(item.getItemId());
            if (String.valueOf(item.getTitle()).trim().equalsIgnoreCase(name) || id.equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    private static List<String> drawerTitles(Activity a) {
        List<String> titles = new ArrayList<>();
        View nav = a.findViewById(R.id.navigation_view);
        if (nav instanceof NavigationView) {
            Menu menu = ((NavigationView) nav).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) titles.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        return titles;
    }

    /** Texts of the TextViews (buttons, edits, tabs, toolbar) that are visible on the screen. */
    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
            else if (((TextView) v).getHint() != null) out.add("[" + ((TextView) v).getHint() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    private static void save(Activity a, File png) throws Exception {
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            canvas.drawColor(0x99000000);
            View dv = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
