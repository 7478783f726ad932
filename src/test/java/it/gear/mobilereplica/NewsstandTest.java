/*
 * Robolectric tests of the newsstand screens: an offline start that falls back to the library and
 * recovers through the retry button, pull to refresh, opening a product's issues and going back,
 * downloading an issue, opening a PDF already on disk, and the confirmation asked before a large
 * download. Each test builds an activity through the AppTestCase helpers and clicks views with
 * performClick. It then waits on conditions read from the view tree or from the fake server's call
 * log. Network state is faked on the ConnectivityManager shadow through setOnline, which other
 * test classes also call, so it must run before the code under test looks at the network.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.SplashActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NewsstandTest extends AppTestCase {

    /**
     * Online installs a connected, available NetworkInfo of type TYPE_MOBILE (subtype 0) as the
     * active network. Offline sets the active network to null, which Android code reads as having
     * no connection at all.
     */
    static void setOnline(Context context, boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Casts the view with the given id inside cell to a TextView. A missing id or a view of
     * another kind throws, which fails the calling test rather than returning a default.
     */
    static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** Opens a product's issues (level 2) from its open button. */
    static void openIssues(MobileReplicaActivity activity, String product) {
        // The first wait accepts the product name in either the activity title or the R.id.title
        // TextView. The second wait requires the grid to have children and the cell that
        // cell(activity, "") returns to show a non-empty image title. Callers therefore find the
        // issue cells already filled in when they look them up by title.
        cell(activity, product).findViewById(R.id.button_open).performClick();
        waitUntil("the issues of " + product, () -> activity.getTitle().toString().equals(product) || titleText(activity).equals(product));
        waitUntil("the issue cells", () -> grid(activity) != null && grid(activity).getChildCount() > 0 && text(cell(activity, ""), R.id.image_title).length() > 0);
    }

    /**
     * Tests compare this text with screen names such as "Library" and "Newsstand" to tell which
     * level is showing.
     */
    static String titleText(MobileReplicaActivity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void offlineStartLeadsToTheLibraryAndTheRetryButtonLoadsTheNewsstand() {
        // The network goes down before the splash is built, so its startup check meets no
        // connection and shows the connection-problem dialog.
        setOnline(RuntimeEnvironment.getApplication(), false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        press(dialogWith("Connection problem"), DialogAction.POSITIVE);
        // The intent the splash started is passed unchanged to the built activity, so the
        // OpenScaffale extra decides that it opens on the library.
        Intent library = nextStarted(splash);
        assertTrue(library.getBooleanExtra("OpenScaffale", false));
        MobileReplicaActivity activity = Robolectric.buildActivity(MobileReplicaActivity.class, library).setup().get();
        waitUntil("the empty library", () -> titleText(activity).equals("Library")
                && text(activity.findViewById(R.id.message_holder), R.id.empty_message).equals("Your library is empty."));
        // The first-run tour is dismissed so that the following drawer tap reaches the drawer.
        closeTour(activity);

        drawerRow(activity, "Newsstand");
        waitUntil("the retry button", () -> activity.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
        assertEquals("No internet connection.", text(activity.findViewById(R.id.message_holder), R.id.empty_message));

        // Going back online before the retry click lets the reload succeed and list the four
        // products.
        setOnline(activity, true);
        activity.findViewById(R.id.retry_button).performClick();
        waitUntil("the products", () -> cellCount(activity) == 4);
        cell(activity, "Daily News");
    }

    @Test
    public void pullToRefreshAsksTheServerAgainOrSaysItCannotOffline() throws Exception {
        MobileReplicaActivity activity = start();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) grid(activity).getParent();
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field and called directly, with no touch gesture. The count of productList calls taken
        // beforehand lets the test require exactly one new request.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        int lists = count("productList");
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil("a new product list", () -> count("productList") == lists + 1);
        waitUntil("the products again", () -> cellCount(activity) == 4);

        setOnline(activity, false);
        // The swipe layout is looked up again from the current grid after the reload, and the
        // listener is read from that layout.
        swipe = (SwipeRefreshLayout) grid(activity).getParent();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        dialogWith("Unable to update. No internet connection.!");
        // Offline, the refresh only shows the dialog and sends no request, so the count stays at
        // the earlier total plus one.
        assertEquals(lists + 1, count("productList"));
    }

    /**
     * Counts recorded server calls by prefix, so "productList" also matches any longer call that
     * starts with it. The loop holds the list returned by getCalls as its lock, so it does not
     * interleave with other code that synchronizes on that list.
     */
    static int count(String call) {
        int n = 0;
        synchronized (server.getCalls()) {
            for (String c : server.getCalls()) if (c.startsWith(call)) n++;
        }
        return n;
    }

    @Test
    public void aProductsIssuesOpenAtLevelTwoAndBackReturns() {
        MobileReplicaActivity activity = start();
        openIssues(activity, "Daily News");
        // The product has three issues. The first one shows Download because its PDF is not yet on
        // disk.
        assertEquals(3, cellCount(activity));
        assertEquals("Download", ((Button) cell(activity, "Morning edition").findViewById(R.id.button_open)).getText().toString());
        cell(activity, "Weekend edition");
        cell(activity, "Shop edition");
        // Back from level 2 returns to the newsstand title with its four product cells.
        activity.onBackPressed();
        waitUntil("the newsstand again", () -> titleText(activity).equals("Newsstand") && cellCount(activity) == 4);
    }

    @Test
    public void downloadingAnIssueSavesItAndShowsItInTheLibrary() throws Exception {
        MobileReplicaActivity activity = start();
        openIssues(activity, "Daily News");
        cell(activity, "Morning edition").findViewById(R.id.button_open).performClick();
        // The open button's label turning to Read marks the end of the download. Only after that
        // are the file, the stored issue info and the broadcast checked.
        waitUntil("the download to finish", () -> ((Button) cell(activity, "Morning edition").findViewById(R.id.button_open)).getText().toString().equals("Read"));
        File pdf = new File(PDFController.getInstance().getAppPdfFolderPath(activity, "news.2026.12.pdf"), "news.2026.12.pdf");
        assertTrue(pdf.exists());
        // The saved file must match the server's PDF byte for byte in length, which catches a
        // truncated write.
        assertEquals(server.getIssues().pdf("news.2026.12").length, pdf.length());
        assertNotNull(PDFController.getInstance().getIssueInfo(activity, "news.2026.12"));
        // the download's notification was shown under the next notification id
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getInt("DR_NOTIFICATION_ID", 0));
        // The broadcast is searched among all intents the application sent, matching both the
        // action and the product code extra.
        assertTrue(Shadows.shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "it.gear.mobilereplica.DOWNLOAD_FINISHED".equals(i.getAction()) && "NEWS".equals(i.getStringExtra("PROD_CODE"))));
        // After the download, the library's first level lists the product the issue belongs to.
        assertEquals("Daily News", PDFController.getInstance().getScaffaleLevel1(activity)[0].getProdTitle());
    }

    @Test
    public void anIssueAlreadyThereAsAPreviewFileOpensWithoutADownload() throws Exception {
        MobileReplicaActivity activity = start();
        openIssues(activity, "Daily News");
        // The test waits for the covers to finish loading first. That way the later spinner check
        // reflects only the click, not covers still arriving.
        waitUntil("the covers", () -> cell(activity, "Weekend edition").findViewById(R.id.spinner_icon).getVisibility() == View.GONE);
        File pdf = new File(PDFController.getInstance().getAppPdfFolderPath(activity, "news.2026.12.pdf"), "news.2026.12.pdf");
        // The server's own bytes are written to the path a download would use, so the app finds
        // the issue already present.
        java.nio.file.Files.write(pdf.toPath(), server.getIssues().pdf("news.2026.12"));
        int downloads = count("pdf/sku/news.2026.12");
        // Clearing earlier started activities makes sure the intent inspected next is the one this
        // click started.
        Shadows.shadowOf(activity.getApplication()).clearNextStartedActivities();
        cell(activity, "Morning edition").findViewById(R.id.button_open).performClick();
        assertEquals("news.2026.12", IssueTest.readerStartedBy(activity).getStringExtra("ID"));
        // An unchanged count of requests for this PDF proves that the open used the file on disk
        // and sent nothing to the server.
        assertEquals(downloads, count("pdf/sku/news.2026.12"));
        assertEquals("Read", text(cell(activity, "Morning edition"), R.id.button_open));
        // the other issues keep their icons: no spinner over a loaded cover
        assertEquals(View.GONE, cell(activity, "Weekend edition").findViewById(R.id.spinner_icon).getVisibility());
    }

    @Test
    public void aLargeIssueOffWifiAsksBeforeDownloading() {
        MobileReplicaActivity activity = start();
        openIssues(activity, "Daily News");
        // The request count for the large issue is taken before the prompt, so both answers can be
        // checked against it.
        int downloads = count("pdf/sku/news.2026.11");
        cell(activity, "Weekend edition").findViewById(R.id.button_open).performClick();
        press(dialogWith("larger than 5 MB"), DialogAction.NEGATIVE);
        // idle lets any queued work run, so a download wrongly started by the negative answer
        // would already show in the count.
        idle();
        assertEquals(downloads, count("pdf/sku/news.2026.11"));
        cell(activity, "Weekend edition").findViewById(R.id.button_open).performClick();
        // A second click brings the prompt back. The positive answer lets the download run until
        // the issue info is stored.
        press(dialogWith("larger than 5 MB"), DialogAction.POSITIVE);
        waitUntil("the large download", () -> PDFController.getInstance().getIssueInfo(activity, "news.2026.11") != null);
    }
}
