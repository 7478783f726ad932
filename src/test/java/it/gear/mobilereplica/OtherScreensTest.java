/*
 * Robolectric tests of the screens other than the newsstand. They cover settings and their info
 * pages, the feedback mail, the about page, the social button, device sync on login and logout,
 * the first-run tour and the guide, back-to-exit and session restart, and crash reporting with
 * push and analytics logging. Tests start from start() or from a SplashActivity, take each
 * launched intent with nextStarted, and build the next activity from that intent so its extras
 * carry over. Server-side effects are read from the fake server's lists under a lock on each list.
 * Some tests change process-wide state such as Global.def_view, the external storage state and the
 * default uncaught exception handler.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.radaee.pdf.Global;

import it.gear.mobilereplica.activities.HtmlActivity;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.SettingsActivity;
import it.gear.mobilereplica.activities.SplashActivity;
import it.gear.mobilereplica.base.R;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class OtherScreensTest extends AppTestCase {

    /** Taps the settings row with the given title. */
    static void tapPreference(SettingsActivity settings, String title) {
        // The settings list is the ListView of the PreferenceFragment in content_frame. Each
        // adapter item is a Preference, and its title is compared as a string, so a null title
        // becomes "null" and never matches a real title.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.preference.Preference) list.getAdapter().getItem(i)).getTitle()))) {
                // The row view is made through the adapter's getView rather than taken from the
                // list's children, so the click does not depend on rows having been laid out. idle
                // then lets the click's effects run before the caller checks them.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Reached only when no row's title matches, which makes a renamed setting fail loudly
        // instead of doing nothing.
        fail("no setting " + title);
    }

    static SettingsActivity openSettings(MobileReplicaActivity activity) {
        // The Info drawer row starts settings through an intent action, which is checked before
        // the activity is built from that same intent.
        drawerRow(activity, "Info");
        Intent intent = nextStarted(activity);
        assertEquals(activity.getString(R.string.settings_activity_action), intent.getAction());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    @Test
    public void settingsChangeThePageCurlAndShowTheInfoPagesAndTheVersion() {
        MobileReplicaActivity activity = start();
        SettingsActivity settings = openSettings(activity);
        tapPreference(settings, "Page curl effect");
        // After the tap the PDF library's global view mode is expected to be 2.
        assertEquals(2, Global.def_view);
        settings.onBackPressed();
        // Leaving settings sets a result intent whose VIEW_MODE_CHANGED flag tells the caller that
        // the view mode was changed.
        assertTrue(Shadows.shadowOf(settings).getResultIntent().getBooleanExtra("VIEW_MODE_CHANGED", false));

        settings = openSettings(activity);
        tapPreference(settings, "Privacy");
        // The Privacy row starts an HtmlActivity whose ContentUrl extra names a bundled asset
        // page. The built activity must show the title and load exactly that URL.
        Intent page = nextStarted(settings);
        assertEquals("file:///android_asset/privacy/mr_privacy_en.html", page.getStringExtra("ContentUrl"));
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, page).setup().get();
        assertEquals("Privacy", html.getTitle().toString());
        assertEquals("file:///android_asset/privacy/mr_privacy_en.html", Shadows.shadowOf(findWebView(html)).getLastLoadedUrl());

        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        // The Version preference's summary shows the app's version name.
        assertEquals("1.0", fragment.findPreference("Version").getSummary().toString());
    }

    static WebView findWebView(Activity activity) {
        // Relies on the WebView being the first child of the activity's content view; any other
        // layout throws a ClassCastException.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void feedbackMailsTheZippedReport() throws Exception {
        MobileReplicaActivity activity = start();
        // External storage is marked mounted before the tap, because the report is attached as a
        // file the test then opens by path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsActivity settings = openSettings(activity);
        tapPreference(settings, "Send feedback");
        Intent chooser = nextStarted(settings);
        // The chooser wraps the real mail intent in EXTRA_INTENT. The recipient list and
        // attachment are read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"support@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        File report = new File(((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attachment is a zip archive, and its report.txt entry must contain the device
        // information section.
        try (ZipFile zip = new ZipFile(report)) {
            String text = new String(zip.getInputStream(zip.getEntry("report.txt")).readAllBytes(), "UTF-8");
            assertTrue(text.contains("Device_info"));
        }
    }

    @Test
    public void aboutShowsItsPage() {
        MobileReplicaActivity activity = start();
        drawerRow(activity, "About");
        Intent intent = nextStarted(activity);
        HtmlActivity about = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        assertEquals("About", about.getTitle().toString());
        assertEquals("file:///android_asset/about/about_en.html", Shadows.shadowOf(findWebView(about)).getLastLoadedUrl());
    }

    @Test
    public void theSocialButtonOpensTheServersPageOrSaysItIsOffline() {
        MobileReplicaActivity activity = start();
        View social = activity.findViewById(R.id.floating_btn_one_social);
        assertEquals(View.VISIBLE, social.getVisibility());
        // Online, the click opens a dialog holding a WebView. Offline, the same click only shows
        // the no-connection message.
        social.performClick();
        assertNotNull(dialogWith("Follow us").findViewById(R.id.webview));
        NewsstandTest.setOnline(activity, false);
        social.performClick();
        dialogWith("No internet connection: cannot open Twitter!");
    }

    /** The user's name makes a slash in the device status's Base64 path segment. */
    @Test
    public void logInAndLogOutAreSentToTheDeviceSync() {
        MobileReplicaActivity activity = start();
        // Baselines taken before login, so the waits below need strictly more matching actions
        // than already existed and ignore earlier tests' records.
        long adds = deviceActions("add", "clo\u00e9@example.org");
        long removes = deviceActions("remove", "clo\u00e9@example.org");
        AccountTest.login(activity, "clo\u00e9@example.org", "cloe");
        waitUntil("the device added", () -> deviceActions("add", "clo\u00e9@example.org") > adds);
        waitUntil("the welcome text", () -> AccountTest.loginText(activity).startsWith("Welcome"));
        // Logging out must send a remove action for the same user id that the login added.
        AccountTest.logOut(activity);
        waitUntil("the device removed", () -> deviceActions("remove", "clo\u00e9@example.org") > removes);
    }

    static long deviceActions(String action, String user) {
        // Counts recorded device actions whose action and userId both match. optString yields an
        // empty string for a missing key, so entries lacking either key never match a real
        // argument.
        synchronized (server.getDeviceActions()) {
            return server.getDeviceActions().stream().filter(d -> action.equals(d.optString("action")) && user.equals(d.optString("userId"))).count();
        }
    }

    @Test
    public void theFirstRunTourGoesThroughTheDrawerOnceAndTheGuideShowsTheNewsstands() {
        // A fresh splash start leads to the main activity with the first-run tour. Pressing the
        // showcase button must open the drawer.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MobileReplicaActivity activity = Robolectric.buildActivity(MobileReplicaActivity.class, nextStarted(splash)).setup().get();
        waitUntil("the newsstand", () -> cellCount(activity) == 4);
        assertNotNull(tour(activity));
        tour(activity).findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        frames(activity);
        assertTrue(((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.drawer)));
        closeTour(activity);
        // shown once: the next start has no tour
        assertNull(tour(Robolectric.buildActivity(MobileReplicaActivity.class).setup().get()));

        // The Guide row brings the tour back on demand, with the main showcase view marked as
        // shown.
        drawerRow(activity, "Guide");
        assertNotNull(tour(activity));
        assertTrue(activity.isMainCaseViewShown());
        closeTour(activity);
    }

    @Test
    public void backTwiceExitsAndAnExpiredSessionRestarts() {
        MobileReplicaActivity activity = start();
        // The first back only shows the toast and keeps the activity. The second back finishes it.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MobileReplicaActivity again = start();
        // The controller is paused and stopped before PauseTime is edited, so the later start sees
        // the backdated value. 31 * 60 * 1000 = 1,860,000 ms puts the pause 31 minutes in the
        // past.
        mainController.pause().stop();
        again.getSharedPreferences(again.getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit()
                .putLong("PauseTime", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        // Earlier started activities are cleared so that nextStarted returns the restart that the
        // start triggers.
        Shadows.shadowOf(again.getApplication()).clearNextStartedActivities();
        mainController.start();
        Intent restart = nextStarted(again);
        assertEquals("it.gear.mobilereplica.activities.SplashActivity", restart.getComponent().getClassName());
        // The restart goes to SplashActivity with FLAG_ACTIVITY_CLEAR_TASK set, so the old task is
        // replaced instead of stacked.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aCrashIsSavedAndPostedAtTheNextStartAndPushAndAnalyticsAreCalled() throws Exception {
        start();
        // a worker thread's crash is shown on the main thread
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash in a download");
        });
        // join waits until the worker has thrown, so the dialog check runs after the handler has
        // dealt with the crash.
        worker.start();
        worker.join();
        dialogWith("An unexpected error occurred.");
        // the main thread's crash, after which its looper is gone, goes to the system's handler, which ends the app
        Throwable[] ended = new Throwable[1];
        // setStatic swaps the stored system handler for a lambda that records the throwable and
        // returns the previous value. The finally block puts that value back so later tests keep
        // the real handler.
        Object system = setStatic(MobileReplicaActivity.class, "systemExceptionHandler", (Thread.UncaughtExceptionHandler) (t, e) -> ended[0] = e);
        try {
            IllegalStateException crash = new IllegalStateException("crash on the main screen");
            // Calling the default handler with the main looper's thread stands for a crash on the
            // main thread. The same exception object must reach the system handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(android.os.Looper.getMainLooper().getThread(), crash);
            assertSame(crash, ended[0]);
        } finally {
            setStatic(MobileReplicaActivity.class, "systemExceptionHandler", system);
        }
        // The next start posts both saved stack traces to the server. The test waits until each
        // crash's message appears in some trace.
        start();
        waitUntil("the traces at the server", () -> server.getTraces().stream().anyMatch(t -> t.get("stacktrace").contains("crash on the main screen"))
                && server.getTraces().stream().anyMatch(t -> t.get("stacktrace").contains("crash in a download")));
        // Push registration and analytics are checked only through their log output under their
        // own tags.
        assertTrue(ShadowLog.getLogsForTag("GearGcmManager").stream().anyMatch(l -> l.msg.contains("http://gcm.example/pushserver/console/android/register.php")));
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(l -> l.msg.contains("&ea=start")));
    }
}
