/*
 * Robolectric tests of the app's start and its newsstand screen. Each test either starts the main
 * screen through the shared test base or drives the splash activity directly, then checks views,
 * the shared DataHolder fields and the stored preferences. Login data saved before the start
 * changes what the start does: an accepted user is logged in, while a refused one must dismiss an
 * error dialog before the splash moves on with the OpenScaffale extra. The order test checks that
 * the drawer choice survives a freshProcess and a second start, reading the drawer and the grid
 * through marked and titleAt.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.SplashActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.utils.DataHolder;

import com.afollestad.materialdialogs.DialogAction;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.Test;

public class StartAndNewsstandTest extends AppTestCase {

    @Test
    public void startShowsTheNewsstandWithTheServersProducts() {
        MobileReplicaActivity activity = start();
        // first run: the renderer's maps copied, the app activated with the server's base URL
        assertTrue(new java.io.File(activity.getFilesDir(), "cmaps/cmaps1").exists());
        assertEquals("https://localhost/api/", DataHolder.mBaseUrl);
        assertEquals("Newsstand", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The returned cells are unused; only the lookups for these four titles run.
        cell(activity, "Daily News");
        cell(activity, "Tech Monthly");
        cell(activity, "Art Review");
        cell(activity, "Sport Weekly");
    }

    @Test
    public void aSplashLeftAndShownAgainClosesOnceTheMainScreenStarts() {
        // The splash is set up, stopped and brought back before anything else; the test then needs
        // only the activity it starts next and the splash finishing.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop();
        splash.restart().resume();
        nextStarted(splash.get());
        waitUntil("the splash to close", () -> splash.get().isFinishing());
    }

    @Test
    public void aStoredUserIsLoggedInAtTheStart() {
        // Saved before start(), so the start reads this login; the check below then expects the
        // open button on the Sport Weekly cell.
        MobileReplicaController.getInstance().saveUserData(RuntimeEnvironment.getApplication(), "mario@example.org", "secret", true);
        MobileReplicaActivity activity = start();
        assertEquals("mario@example.org", DataHolder.mUser);
        assertEquals("Welcome mario@example.org", ((TextView) activity.findViewById(R.id.login_text)).getText().toString());
        assertEquals(View.VISIBLE, cell(activity, "Sport Weekly").findViewById(R.id.button_open).getVisibility());
    }

    @Test
    public void aStoredUserTheServerRefusesLeadsToTheLibrary() {
        // Same user with a password the test server refuses; the error dialog's positive button is
        // pressed before the activity the splash started is read.
        MobileReplicaController.getInstance().saveUserData(RuntimeEnvironment.getApplication(), "mario@example.org", "changed", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        press(dialogWith("Wrong user name or password."), DialogAction.POSITIVE);
        assertTrue(nextStarted(splash).getBooleanExtra("OpenScaffale", false));
    }

    @Test
    public void orderByTitleFromTheDrawerIsAppliedAndRemembered() {
        MobileReplicaActivity activity = start();
        drawerRow(activity, "Title");
        waitUntil("the grid in title order", () -> titleAt(activity, 0).startsWith("Art Review"));
        assertTrue(titleAt(activity, 1).startsWith("Daily News"));
        // After choosing Title the app stores 6 under OrderType in MyPref, and the next start
        // reads it back.
        assertEquals(6, activity.getSharedPreferences("MyPref", 0).getInt("OrderType", 0));
        // the next start comes up in title order, marked in the drawer, and the other orders apply
        freshProcess();
        MobileReplicaActivity again = start();
        assertTrue(titleAt(again, 0).startsWith("Art Review"));
        assertTrue(marked(again, "Title"));
        assertFalse(marked(again, "Date"));
        drawerRow(again, "Date");
        // Each new order is awaited with waitUntil rather than checked once, as with the first
        // check after a drawer tap.
        waitUntil("the grid in date order", () -> titleAt(again, 0).startsWith("Daily News") && titleAt(again, 1).startsWith("Tech Monthly"));
        drawerRow(again, "Category");
        waitUntil("the grid in category order", () -> titleAt(again, 0).startsWith("Art Review") && titleAt(again, 1).startsWith("Daily News") && titleAt(again, 2).startsWith("Sport"));
    }

    /** Whether the drawer's order row with the given title is marked. */
    static boolean marked(MobileReplicaActivity activity, String order) {
        // Only children that are rows with a CheckBox as their last child count as order rows, and
        // their first child must be the TextView holding the title.
        ViewGroup sections = (ViewGroup) activity.findViewById(R.id.sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            if (!(sections.getChildAt(i) instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) sections.getChildAt(i);
            View box = row.getChildAt(row.getChildCount() - 1);
            if (box instanceof CheckBox && ((TextView) row.getChildAt(0)).getText().toString().equals(order)) return ((CheckBox) box).isChecked();
        }
        // A title with no such row throws instead of returning false, so a renamed row fails the
        // test rather than reading as unmarked.
        throw new AssertionError("no order row " + order);
    }

    static String titleAt(MobileReplicaActivity activity, int index) {
        cell(activity, "");
        // getChildAt gives null past the last child, so an index beyond the grid throws a
        // NullPointerException here; callers compare with startsWith, so only the leading product
        // name must match.
        return ((TextView) grid(activity).getChildAt(index).findViewById(R.id.image_title)).getText().toString().trim();
    }
}
