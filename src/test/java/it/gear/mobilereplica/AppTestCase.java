package it.gear.mobilereplica;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.SplashActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.fragments.EdicolaMasterGridFragment;
import it.gear.mobilereplica.fragments.HeaderGridFragment;
import it.gear.mobilereplica.utils.DataHolder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

/**
 * Starts the stand-in backend and runs the app's screens until they show what a test waits for.
 * Conscrypt is off: as a first security provider it breaks the JDK's TLS, which the app's https
 * calls and the backend use.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestCase {
    protected static BackendServer server;
    /** The main screen's controller, from the last start(). */
    protected static ActivityController<MobileReplicaActivity> mainController;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("java.awt.headless", "true");
        server = BackendServer.startDefault();
    }

    /** The app's static state lives as long as the JVM: each test starts as a fresh process would. */
    @Before
    public void freshProcess() {
        // the app leaves cursors open; their leak reports would flood the test output
        dalvik.system.CloseGuard.setEnabled(false);
        // activities start as on a device, which has the system's chooser: an intent that no activity answers throws
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.content.pm.ResolveInfo chooser = new android.content.pm.ResolveInfo();
        chooser.activityInfo = new android.content.pm.ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        DataHolder.mBaseUrl = null;
        DataHolder.mSessionKey = "";
        DataHolder.mUser = "";
        DataHolder.mOldUser = "";
        DataHolder.mEdicolaProducts = null;
        DataHolder.issues = null;
        DataHolder.mLibraryIssues = null;
        DataHolder.categorizedProducts = null;
        DataHolder.categorizedIssues = null;
        DataHolder.mShouldReloadEdicola = false;
        DataHolder.mStartPurchaseProcedures = false;
        DataHolder.currentOrder = 5;
        DataHolder.setIndexData(null);
        PurchaseManager.setPaid(false);
        MobileReplicaController.setEdicolaProductsBackup(null);
        MobileReplicaActivity.setShouldResetScaffale(false);
        setStatic(MobileReplicaActivity.class, "mActionBarShown", true);
        setStatic(HeaderGridFragment.class, "riviste", null);
        setStatic(HeaderGridFragment.class, "scaffaleActive", true);
        setStatic(EdicolaMasterGridFragment.class, "noMoreImagedownload", false);
    }

    /** Sets a static field and returns the value it had. */
    protected static Object setStatic(Class<?> type, String field, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            Object old = f.get(null);
            f.set(null, value);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and its delayed messages) until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws frames of the screen for a second, so that animations (the drawer's) run to their end. */
    protected static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new android.graphics.Canvas(screen));
        }
        idle();
    }

    /** Opens the drawer and taps its row with the given title. */
    protected static void drawerRow(MobileReplicaActivity activity, String title) {
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(activity.findViewById(R.id.drawer));
        frames(activity);
        View row = null;
        for (int id : new int[] {R.id.sections, R.id.bottom_sections}) {
            ViewGroup sections = (ViewGroup) activity.findViewById(id);
            for (int i = 0; i < sections.getChildCount() && row == null; i++) {
                if (sections.getChildAt(i) instanceof ViewGroup) {
                    ViewGroup candidate = (ViewGroup) sections.getChildAt(i);
                    for (int j = 0; j < candidate.getChildCount(); j++) {
                        View child = candidate.getChildAt(j);
                        if (child instanceof TextView && !(child instanceof android.widget.CheckBox) && ((TextView) child).getText().toString().equals(title)) row = candidate;
                    }
                }
            }
        }
        assertNotNull("drawer row " + title, row);
        row.performClick();
        frames(activity);
    }

    /** Goes to a section of the drawer and waits for its title. */
    protected static void section(MobileReplicaActivity activity, String title) {
        drawerRow(activity, title);
        waitUntil("the " + title + " section", () -> ((TextView) activity.findViewById(R.id.title)).getText().toString().equals(title));
        idle();
        closeTour(activity);
    }

    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The next activity the given one started, waited for. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil("an activity to start", () -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The app's start: the splash screen, then the main screen with the newsstand loaded. */
    protected static MobileReplicaActivity start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextStarted(splash);
        assertEquals(splash.getString(R.string.main_activity_action), main.getAction());
        mainController = Robolectric.buildActivity(MobileReplicaActivity.class, main).setup();
        MobileReplicaActivity activity = mainController.get();
        waitUntil("the newsstand grid", () -> grid(activity) != null && grid(activity).getChildCount() > 0);
        closeTour(activity);
        return activity;
    }

    /** The first-run tour over the screen, or null once it is closed. */
    protected static ShowcaseView tour(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView && content.getChildAt(i).isShown()) return (ShowcaseView) content.getChildAt(i);
        }
        return null;
    }

    /** Goes through the tour with its button, as a user does on the first start. */
    protected static void closeTour(Activity activity) {
        for (int step = 0; step < 10 && tour(activity) != null; step++) {
            tour(activity).findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
            idle();
        }
        assertNull("the tour is closed", tour(activity));
    }

    protected static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.grid_view);
    }

    /** The grid laid out tall enough to hold all its cells. */
    protected static GridView allCells(Activity activity) {
        GridView grid = grid(activity);
        if (grid == null) return null;
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        return grid;
    }

    protected static int cellCount(Activity activity) {
        return allCells(activity) == null ? 0 : allCells(activity).getChildCount();
    }

    /** The grid cell whose title is the given text. */
    protected static View cell(Activity activity, String title) {
        View cell = findCell(activity, title);
        assertNotNull("no cell " + title, cell);
        return cell;
    }

    /** The grid cell whose title is the given text, or null. */
    protected static View findCell(Activity activity, String title) {
        GridView grid = allCells(activity);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.image_title);
            if (text != null && text.getText().toString().trim().startsWith(title)) return grid.getChildAt(i);
        }
        return null;
    }

    /** The showing MaterialDialog shown last among those containing the text, waited for. */
    protected static MaterialDialog dialogWith(String text) {
        MaterialDialog[] found = new MaterialDialog[1];
        waitUntil("a dialog with " + text, () -> (found[0] = showing(text)) != null);
        return found[0];
    }

    protected static MaterialDialog showing(String text) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof MaterialDialog && dialog.isShowing() && dialogText(dialog).contains(text)) return (MaterialDialog) dialog;
        }
        return null;
    }

    protected static void press(MaterialDialog dialog, DialogAction button) {
        dialog.getActionButton(button).performClick();
        idle();
    }

    protected static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }


    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
