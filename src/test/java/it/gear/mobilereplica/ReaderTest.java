/*
 * Robolectric tests of the PDF reader PDFReaderAct on a downloaded issue. They cover opening it
 * with its password, page turns and the remembered last page, a failed password, the table of
 * contents, search, bookmarks, notes, the bookmarks-and-notes list, mail and share, the help tour
 * and highlights. openTech downloads and opens one issue and keeps its intent in readerIntent, so
 * a test can reopen the same issue with openReader. Child screens are found with started and built
 * from their intent; when the reader needs their result, the test hands it back with
 * receiveResult. Touches are built as MotionEvents, and page points become pixels through the view
 * width divided by 420.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.radaee.reader.PDFReader;
import com.radaee.reader.PDFReaderAct;

import it.gear.mobilereplica.activities.BookmarksNotesDialog;
import it.gear.mobilereplica.activities.MRNoteActivity;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.PDFSearchResultActivity;
import it.gear.mobilereplica.activities.TocActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends AppTestCase {
    /**
     * Set by openTech and read by later steps that reopen the issue, so a test must call openTech
     * before using it.
     */
    static Intent readerIntent;

    /** Downloads Tech Monthly from the newsstand and opens it from there, as a reader would. */
    static ActivityController<PDFReaderAct> openTech() {
        // The issue is downloaded first and then opened from its cell, so the reader intent
        // carries what the newsstand would pass.
        MobileReplicaActivity activity = IssueTest.startWithTechDownloaded();
        cell(activity, "Tech Monthly").findViewById(R.id.button_open).performClick();
        readerIntent = IssueTest.readerStartedBy(activity);
        return openReader(readerIntent);
    }

    static ActivityController<PDFReaderAct> openReader(Intent intent) {
        // setup takes the reader through create, start and resume. Closing its tour lets touches
        // reach the PDF view.
        ActivityController<PDFReaderAct> reader = Robolectric.buildActivity(PDFReaderAct.class, intent).setup();
        closeTour(reader.get());
        return reader;
    }

    static PDFReader view(Activity reader) {
        return (PDFReader) reader.findViewById(R.id.PDFView);
    }

    static MotionEvent at(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    /** A quick swipe from right to left over the view: the next page. */
    static void swipeLeft(android.view.View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 200, 0));
        idle();
    }

    static void menu(Activity reader, int id) {
        // A RoboMenuItem carrying only the id is passed straight to onOptionsItemSelected,
        // skipping any real menu; idle runs what the handler posted.
        reader.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Started activities are popped from the queue until one targets the wanted class, and
        // others popped on the way are dropped. The one-element array lets the lambda keep the
        // match it found.
        Intent[] next = new Intent[1];
        waitUntil("the " + type.getSimpleName(), () -> (next[0] = Shadows.shadowOf(from.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    @Test
    public void anIssueOpensWithItsPasswordTurnsPagesAndKeepsTheLastPage() {
        ActivityController<PDFReaderAct> reader = openTech();
        // The view numbers pages from 0, and the toast shows one-based page and total with a
        // trailing space, for example "(2/2) " for index 1.
        assertEquals(0, view(reader.get()).getPageno());
        swipeLeft(view(reader.get()));
        waitUntil("page 2", () -> "(2/2) ".equals(ShadowToast.getTextOfLatestToast()));
        // the thumbnails strip goes back to the first page
        reader.get().OnPageClicked(0);
        waitUntil("page 1", () -> "(1/2) ".equals(ShadowToast.getTextOfLatestToast()));
        view(reader.get()).PDFGotoPage(1);
        idle();
        // Destroying the reader stores the last page it showed. Reopening from the same intent
        // must land on index 1 again.
        reader.pause().stop().destroy();
        assertEquals(1, PDFController.getInstance().getLastOpenedPage(reader.get(), "tech.2026.12"));
        assertEquals(1, view(openReader(readerIntent).get()).getPageno());
        // a password whose digest begins with a zero byte keeps its 32 digits
        assertEquals("00c85c2132df0998033985eff3baf2fd", it.gear.mobilereplica.utils.Common.getPdfPassword("news.2024.25", "it.gear.mobilereplica.base"));
    }

    static ListView list(android.app.Dialog dialog) {
        // Searches the whole decor view of the dialog, since the list sits somewhere inside its
        // layout.
        return findList(dialog.getWindow().getDecorView());
    }

    static ListView findList(android.view.View view) {
        // Depth first in child order: the first ListView met is returned, or null when the tree
        // has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anIssueWhosePasswordFailsSaysItCannotBeOpened() {
        openTech();
        // The reader intent is copied with its ID and Sku extras replaced. The reader then cannot
        // open the file and must say so, and it finishes when the dialog is confirmed.
        Intent other = new Intent(readerIntent).putExtra("ID", "unknown").putExtra("Sku", "other.sku");
        PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, other).setup().get();
        press(dialogWith("The issue cannot be opened."), DialogAction.POSITIVE);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void theIndexGoesToThePageOfAnEntry() {
        ActivityController<PDFReaderAct> reader = openTech();
        // The index data must be loaded before the menu opens the table of contents, or the list
        // would be empty.
        waitUntil("the index", () -> it.gear.mobilereplica.utils.DataHolder.getIndexData() != null);
        menu(reader.get(), R.id.show_toc);
        TocActivity toc = started(reader.get(), TocActivity.class);
        ListView entries = list(ShadowDialog.getLatestDialog());
        // Measuring and laying out the list to 600 by 600 makes it create rows. Row 1 holds the
        // entry whose page is checked.
        entries.measure(0, 0);
        entries.layout(0, 0, 600, 600);
        TextView phones = (TextView) entries.getChildAt(1).findViewById(R.id.row_cell_text_multilevel);
        assertEquals("Phones", phones.getText().toString());
        phones.performClick();
        assertTrue(toc.isFinishing());
        // The result of the finished table of contents is delivered to the reader by hand, and it
        // moves the view to index 1.
        Shadows.shadowOf(reader.get()).receiveResult(new Intent(reader.get(), TocActivity.class), Shadows.shadowOf(toc).getResultCode(), Shadows.shadowOf(toc).getResultIntent());
        waitUntil("the page of the entry", () -> view(reader.get()).getPageno() == 1);
    }

    static SearchView searchView(Activity reader) {
        return (SearchView) ((android.support.v7.widget.Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
    }

    @Test
    public void searchListsTheHitsAndGoesToThePageOfOne() {
        ActivityController<PDFReaderAct> reader = openTech();
        // Submitting a query with no hits only shows a dialog. A query with hits starts the
        // results screen.
        searchView(reader.get()).setQuery("zebra", true);
        dialogWith("No results found.");
        searchView(reader.get()).setQuery("batteries", true);
        PDFSearchResultActivity results = started(reader.get(), PDFSearchResultActivity.class);
        ListView hits = list(ShadowDialog.getLatestDialog());
        assertEquals(1, hits.getAdapter().getCount());
        // The single hit reports page 2, and after choosing it the view reports index 1.
        assertEquals(2, PDFController.getInstance().getSearchResultsVector().get(0).getPageNumber());
        assertTrue(PDFController.getInstance().getSearchResultsVector().get(0).getLineSnippet().contains("bigger batteries"));
        hits.performItemClick(null, 0, 0);
        assertTrue(results.isFinishing());
        waitUntil("the page of the hit", () -> view(reader.get()).getPageno() == 1);
        // After the jump the search bar stays visible. Its next button is disabled because there
        // is only one hit, and close hides the bar.
        assertEquals(android.view.View.VISIBLE, reader.get().findViewById(R.id.search_actions_holder).getVisibility());
        assertFalse(reader.get().findViewById(R.id.action_next).isEnabled());
        reader.get().findViewById(R.id.action_close).performClick();
        assertEquals(android.view.View.GONE, reader.get().findViewById(R.id.search_actions_holder).getVisibility());
    }

    @Test
    public void theBookmarkButtonAddsAndRemovesTheBookmarkOfThePage() {
        ActivityController<PDFReaderAct> reader = openTech();
        // The bookmark is stored under the file name and page 1 while the view shows index 0.
        reader.get().findViewById(R.id.action_bookmarks).performClick();
        assertTrue(PDFController.getInstance().doesBookmarkExists(reader.get(), "tech.2026.12.pdf", 1));
        ((com.getbase.floatingactionbutton.FloatingActionsMenu) reader.get().findViewById(R.id.floating_btn_actions)).expand();
        assertEquals("Remove bookmark", ((com.getbase.floatingactionbutton.FloatingActionButton) reader.get().findViewById(R.id.action_bookmarks)).getTitle());
        reader.get().findViewById(R.id.action_bookmarks).performClick();
        assertFalse(PDFController.getInstance().doesBookmarkExists(reader.get(), "tech.2026.12.pdf", 1));
    }

    /** The note screen for the page, its text written and saved or deleted, its result given back. */
    static void note(ActivityController<PDFReaderAct> reader, String text) {
        // Each call opens a new note screen for the current page and hands its result back to the
        // reader.
        reader.get().findViewById(R.id.action_note).performClick();
        MRNoteActivity note = started(reader.get(), MRNoteActivity.class);
        MaterialDialog dialog = dialogWith("Note");
        // A null text presses the negative button, which deletes the note. Any other text is typed
        // in and saved with the positive button.
        if (text == null) {
            press(dialog, DialogAction.NEGATIVE);
        } else {
            ((EditText) dialog.getCustomView()).setText(text);
            press(dialog, DialogAction.POSITIVE);
        }
        Shadows.shadowOf(reader.get()).receiveResult(new Intent(reader.get(), MRNoteActivity.class), Shadows.shadowOf(note).getResultCode(), Shadows.shadowOf(note).getResultIntent());
    }

    @Test
    public void aNoteIsWrittenChangedAndDeleted() {
        ActivityController<PDFReaderAct> reader = openTech();
        note(reader, "read again");
        assertEquals("read again", PDFController.getInstance().getPageNote(reader.get(), "tech.2026.12.pdf", 1));
        note(reader, "read twice");
        assertEquals("read twice", PDFController.getInstance().getPageNote(reader.get(), "tech.2026.12.pdf", 1));
        note(reader, null);
        // A deleted note reads back as an empty string, not null.
        assertEquals("", PDFController.getInstance().getPageNote(reader.get(), "tech.2026.12.pdf", 1));
    }

    @Test
    public void theIssuesBookmarksAndNotesListGoesToThePageAndOpensItsNote() {
        ActivityController<PDFReaderAct> reader = openTech();
        menu(reader.get(), R.id.mainmenu_show_bookmarks);
        // With nothing saved, the menu only shows the empty-list dialog.
        dialogWith("This issue has no bookmarks or notes.");
        swipeLeft(view(reader.get()));
        waitUntil("page 2", () -> view(reader.get()).getPageno() == 1);
        // The note is written on index 1, and the view then returns to index 0, so choosing the
        // entry must move the page.
        note(reader, "batteries");
        view(reader.get()).PDFGotoPage(0);
        waitUntil("page 1", () -> view(reader.get()).getPageno() == 0);
        menu(reader.get(), R.id.mainmenu_show_bookmarks);
        BookmarksNotesDialog marks = started(reader.get(), BookmarksNotesDialog.class);
        ListView list = findList(marks.getWindow().getDecorView());
        assertEquals(1, list.getAdapter().getCount());
        // Choosing the only entry closes the list, jumps to index 1 and opens that page's note
        // screen with the old text in OldNote.
        list.performItemClick(null, 0, 0);
        assertTrue(marks.isFinishing());
        waitUntil("page 2", () -> view(reader.get()).getPageno() == 1);
        MRNoteActivity note = started(reader.get(), MRNoteActivity.class);
        assertEquals("batteries", note.getIntent().getStringExtra("OldNote"));
    }

    @Test
    public void aPageIsSentByMailWithItsImageAndNote() {
        ActivityController<PDFReaderAct> reader = openTech();
        // A note is saved first so the mail text can be checked for it. Storage is marked mounted
        // so the page image can be written to a file.
        note(reader, "look at this");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menu(reader.get(), R.id.mainmenu_send_by_mail);
        Intent[] chooser = new Intent[1];
        // The chooser is taken from the started activities; the real ACTION_SEND intent is its
        // EXTRA_INTENT.
        waitUntil("the mail", () -> (chooser[0] = Shadows.shadowOf(reader.get().getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Tech Monthly", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("look at this"));
        android.net.Uri image = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached page image must exist as a non-empty file at the Uri's path.
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @Test
    public void sharingGoesToTheInstalledAppOrSaysItIsMissing() throws Exception {
        ActivityController<PDFReaderAct> reader = openTech();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menu(reader.get(), R.id.share_linkedin);
        // With the app absent, the share gives an alert instead of an intent.
        waitUntil("the missing app", () -> latestAlertText().contains("The LinkedIn app is not installed."));
        // the Twitter app installed, as a device has it: its activity that takes images sent
        android.content.ComponentName twitter = new android.content.ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
        // The registered activity accepts ACTION_SEND of image/jpeg in the default category, so
        // the package manager resolves the share to it.
        android.content.IntentFilter send = android.content.IntentFilter.create(Intent.ACTION_SEND, "image/jpeg");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(reader.get().getPackageManager()).addActivityIfNotPresent(twitter);
        Shadows.shadowOf(reader.get().getPackageManager()).addIntentFilterForActivity(twitter, send);
        menu(reader.get(), R.id.share_twitter);
        Intent[] shared = new Intent[1];
        // The share intent is targeted at that app's package and carries the standard sharing
        // text.
        waitUntil("the share", () -> (shared[0] = Shadows.shadowOf(reader.get().getApplication()).getNextStartedActivity()) != null
                && "com.twitter.android".equals(shared[0].getPackage()));
        assertEquals("I am reading Tech Monthly with Mobile Replica", shared[0].getStringExtra(Intent.EXTRA_TEXT));
    }

    static String latestAlertText() {
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no alert exists, so the contains check in a wait never
        // meets null; a null message becomes "null".
        return alert == null ? "" : String.valueOf(Shadows.shadowOf(alert).getMessage());
    }

    @Test
    public void theHelpTourShowsAgainFromTheMenu() {
        ActivityController<PDFReaderAct> reader = openTech();
        // openReader already closed the tour, so none shows until the help menu asks for it again.
        assertNull(tour(reader.get()));
        menu(reader.get(), R.id.menu_help);
        assertNotNull(tour(reader.get()));
        closeTour(reader.get());
    }

    /** A long press on the view at page point (x, y), from the top left of the page. */
    static void longPress(Activity reader, float x, float y) {
        // A width of 840 pixels gives 2 pixels per point, so the point (50, 84) is pressed at
        // pixels (100, 168).
        PDFReader pdf = view(reader);
        float pixelsPerPoint = pdf.getWidth() / 420f;
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up 1000 ms apart at the same spot make a long press, with idle after each so
        // the view handles them in turn.
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * pixelsPerPoint, y * pixelsPerPoint, 0));
        idle();
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x * pixelsPerPoint, y * pixelsPerPoint, 0));
        idle();
    }

    static com.radaee.pdf.Page.Annotation annotationAt(Activity reader, float x, float y) {
        // Uses the same width / 420 scaling as longPress, so both address the same page point.
        float pixelsPerPoint = view(reader).getWidth() / 420f;
        return view(reader).getAnnotationFromPoint(x * pixelsPerPoint, y * pixelsPerPoint);
    }

    @Test
    public void aLongPressHighlightsAWordAndAnotherRemovesTheHighlight() {
        ActivityController<PDFReaderAct> reader = openTech();
        // The long press selects a word; closing the action mode leaves the highlight on the page.
        longPress(reader.get(), 50, 84);
        android.view.View decor = reader.get().getWindow().getDecorView();
        decor.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
        idle();
        // Destroying and reopening the reader checks that the highlight is saved, as an annotation
        // of type 9, at that point.
        reader.pause().stop().destroy();

        ActivityController<PDFReaderAct> again = openReader(readerIntent);
        assertEquals(9, annotationAt(again.get(), 50, 84).GetType());
        // A long press on the highlight and a click on the view with id 210584 remove it. After
        // another reopen, no annotation is left at the point.
        longPress(again.get(), 50, 84);
        again.get().getWindow().getDecorView().findViewById(210584).performClick();
        idle();
        again.pause().stop().destroy();
        assertNull(annotationAt(openReader(readerIntent).get(), 50, 84));
    }
}
