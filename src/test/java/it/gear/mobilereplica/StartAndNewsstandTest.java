package it.gear.mobilereplica;

import static org.junit.Assert.*;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.SplashActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.utils.DataHolder;

import com.afollestad.materialdialogs.DialogAction;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

public class StartAndNewsstandTest extends AppTestCase {

    @Test
    public void startShowsTheNewsstandWithTheServersProducts() {
        MobileReplicaActivity activity = start();
        assertEquals("Newsstand", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        cell(activity, "Daily News");
        cell(activity, "Tech Monthly");
        cell(activity, "Art Review");
        cell(activity, "Sport Weekly");
    }

    @Test
    public void aStoredUserIsLoggedInAtTheStart() {
        MobileReplicaController.getNewInstance().saveUserData(RuntimeEnvironment.getApplication(), "mario@example.org", "secret", true);
        MobileReplicaActivity activity = start();
        assertEquals("mario@example.org", DataHolder.mUser);
        assertEquals("Welcome mario@example.org", ((TextView) activity.findViewById(R.id.login_text)).getText().toString());
        assertEquals(View.VISIBLE, cell(activity, "Sport Weekly").findViewById(R.id.button_open).getVisibility());
    }

    @Test
    public void aStoredUserTheServerRefusesLeadsToTheLibrary() {
        MobileReplicaController.getNewInstance().saveUserData(RuntimeEnvironment.getApplication(), "mario@example.org", "changed", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        press(dialogWith("Wrong user name or password."), DialogAction.POSITIVE);
        assertTrue(nextStarted(splash).getBooleanExtra("OpenScaffale", false));
    }

    @Test
    public void orderByTitleFromTheDrawerIsAppliedAndRemembered() {
        MobileReplicaActivity activity = start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(activity.findViewById(R.id.drawer));
        idle();
        drawerRow(activity, "Title").performClick();
        idle();
        waitUntil("the grid in title order", () -> titleAt(activity, 0).startsWith("Art Review"));
        assertTrue(titleAt(activity, 1).startsWith("Daily News"));
        assertEquals(6, activity.getSharedPreferences("MyPref", 0).getInt("OrderType", 0));
        System.out.println("drawer open " + drawer.isDrawerOpen(activity.findViewById(R.id.drawer)));
        drawer.openDrawer(activity.findViewById(R.id.drawer));
        idle();
        drawerRow(activity, "Category").performClick();
        idle();
        waitUntil("the grid in category order", () -> titleAt(activity, 0).startsWith("Art Review") && titleAt(activity, 1).startsWith("Daily News") && titleAt(activity, 2).startsWith("Sport"));
    }

    static String titleAt(MobileReplicaActivity activity, int index) {
        cell(activity, "");
        return ((TextView) grid(activity).getChildAt(index).findViewById(R.id.image_title)).getText().toString().trim();
    }

    static View drawerRow(MobileReplicaActivity activity, String title) {
        LinearLayout sections = (LinearLayout) activity.findViewById(R.id.sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View row = sections.getChildAt(i);
            if (row instanceof LinearLayout && ((LinearLayout) row).getChildCount() > 0) {
                for (int j = 0; j < ((LinearLayout) row).getChildCount(); j++) {
                    View child = ((LinearLayout) row).getChildAt(j);
                    if (child instanceof TextView && !(child instanceof android.widget.CheckBox) && ((TextView) child).getText().toString().equals(title)) return row;
                }
            }
        }
        throw new AssertionError("no drawer row " + title);
    }
}
