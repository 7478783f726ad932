/*
 * Drives a product's issues from the newsstand into the reader: downloading, opening with a
 * version check against the backend, taking a newer version, and previewing sample pages. Each
 * test goes through the app's screens with the helpers of AppTestCase, then reads the backend's
 * record of calls and its issues. The reader is seen only as the intent the main screen starts,
 * except in the preview test, which builds the reader activity from that intent. The truncated-PDF
 * switch is reset in a finally block because one backend, started once per class, serves every
 * test.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.radaee.reader.PDFReaderAct;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public class IssueTest extends AppTestCase {

    /**
     * Polls the application's queue of started activities until one carries the PDF viewer action;
     * getNextStartedActivity removes each intent it returns, so earlier starts with another action
     * are dropped along the way. The one-element array lets the lambda hand the matching intent
     * out. Callers clear the queue first when an earlier reader start could match.
     */
    static Intent readerStartedBy(MobileReplicaActivity activity) {
        Intent[] next = new Intent[1];
        waitUntil("the reader to start", () -> (next[0] = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity()) != null
                && activity.getString(R.string.pdf_viewer_activity_action).equals(next[0].getAction()));
        return next[0];
    }

    /**
     * Reads the label of the open button in the product's cell; cell fails the test when no cell
     * has that title.
     */
    static String buttonText(MobileReplicaActivity activity, String product) {
        return ((Button) cell(activity, product).findViewById(R.id.button_open)).getText().toString();
    }

    /** Tech Monthly has one issue: its button downloads it, then reads it. */
    static MobileReplicaActivity startWithTechDownloaded() {
        MobileReplicaActivity activity = start();
        assertEquals("Download", buttonText(activity, "Tech Monthly"));
        cell(activity, "Tech Monthly").findViewById(R.id.button_open).performClick();
        // The button's label is the only sign of progress read here: Download before, Read once
        // the issue is stored.
        waitUntil("the download", () -> buttonText(activity, "Tech Monthly").equals("Read"));
        return activity;
    }

    @Test
    public void aSingleIssueProductDownloadsFromTheNewsstandThenOpensUpToDate() {
        MobileReplicaActivity activity = startWithTechDownloaded();
        // The download leaves a stored record for the issue.
        assertNotNull(PDFController.getInstance().getIssueInfo(activity, "tech.2026.12"));
        // Cleared so that readerStartedBy sees only what this tap starts.
        Shadows.shadowOf(activity.getApplication()).clearNextStartedActivities();
        cell(activity, "Tech Monthly").findViewById(R.id.button_open).performClick();
        Intent reader = readerStartedBy(activity);
        assertEquals("tech.2026.12", reader.getStringExtra("ID"));
        assertTrue(new File(reader.getStringExtra("PDFPath")).exists());
        // Opening a downloaded issue asks the backend to compare its hash, even with nothing
        // changed.
        assertTrue(server.getCalls().stream().anyMatch(c -> c.startsWith("checkHash/") && c.contains("/sku/tech.2026.12/")));
    }

    @Test
    public void aNewerVersionIsDownloadedBeforeOpening() throws Exception {
        MobileReplicaActivity activity = startWithTechDownloaded();
        // The backend now serves a different file and hash for the same sku, so the check on
        // opening finds a mismatch.
        server.getIssues().newVersion("tech.2026.12");
        Shadows.shadowOf(activity.getApplication()).clearNextStartedActivities();
        cell(activity, "Tech Monthly").findViewById(R.id.button_open).performClick();
        press(dialogWith("A new version of this issue"), DialogAction.POSITIVE);
        Intent reader = readerStartedBy(activity);
        byte[] newPdf = server.getIssues().pdf("tech.2026.12");
        // Equal sizes show the stored file was replaced by the new bytes; the recorded hash then
        // moves to the new version's.
        assertEquals(newPdf.length, new File(reader.getStringExtra("PDFPath")).length());
        assertEquals(server.getIssues().hash(server.getIssues().find("tech.2026.12")), PDFController.getInstance().getLastIssueHash(activity, "tech.2026.12"));
    }

    @Test
    public void aNewVersionCutShortIsNotKeptAsTheNewVersion() throws Exception {
        MobileReplicaActivity activity = startWithTechDownloaded();
        String hash = PDFController.getInstance().getLastIssueHash(activity, "tech.2026.12");
        server.getIssues().newVersion("tech.2026.12");
        // The backend now sends truncated PDFs; the finally block turns this off for the class's
        // other tests.
        server.setCutPdfs(true);
        try {
            Shadows.shadowOf(activity.getApplication()).clearNextStartedActivities();
            cell(activity, "Tech Monthly").findViewById(R.id.button_open).performClick();
            press(dialogWith("A new version of this issue"), DialogAction.POSITIVE);
            Intent reader = readerStartedBy(activity);
            // The truncated download is not left at the path the reader is given.
            assertFalse(new File(reader.getStringExtra("PDFPath")).exists());
            // the old version stays recorded, so the new one is asked for at the next opening
            assertEquals(hash, PDFController.getInstance().getLastIssueHash(activity, "tech.2026.12"));
        } finally {
            server.setCutPdfs(false);
        }
    }

    @Test
    public void aPreviewOpensTheSamplePagesAndPurchaseFromItEndsUnpaid() {
        MobileReplicaActivity activity = start();
        View art = cell(activity, "Art Review");
        assertEquals(View.VISIBLE, art.findViewById(R.id.preview_button).getVisibility());
        assertEquals("Price \u20ac 2,99", ((android.widget.TextView) art.findViewById(R.id.price)).getText().toString());
        art.findViewById(R.id.preview_button).performClick();
        Intent intent = readerStartedBy(activity);
        // One sample page is passed to the reader in the intent.
        assertEquals(1, intent.getIntExtra("SamplePages", 0));

        // Built by hand from the intent, since Robolectric records started activities without
        // launching them.
        ActivityController<PDFReaderAct> reader = Robolectric.buildActivity(PDFReaderAct.class, intent).setup();
        closeTour(reader.get());
        reader.get().findViewById(R.id.action_bookmarks).performClick();
        // Marks are refused in a preview; the positive button closes the notice.
        press(dialogWith("Bookmarks is available in the full issue"), DialogAction.POSITIVE);
        // a swipe past the last sample page offers the purchase
        reader.get().OnPDFFling(android.view.MotionEvent.obtain(0, 0, 0, 300, 100, 0), android.view.MotionEvent.obtain(0, 0, 0, 100, 100, 0), -1000, 0);
        // The fling above moves from x 300 to x 100 at -1000 pixels per second, leftward past the
        // single sample page; on the dialog it brings, the negative button finishes the reader.
        press(dialogWith("The whole issue is available"), DialogAction.NEGATIVE);
        assertTrue(reader.get().isFinishing());

        // The main screen shows the unpaid outcome after a pause and resume, as when the closing
        // reader uncovers it.
        mainController.pause().resume();
        dialogWith("The purchase was not completed.: payment not completed");
    }
}
