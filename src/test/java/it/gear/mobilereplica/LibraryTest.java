/*
 * Checks the library, which lists downloaded issues grouped by product, and the bookmarks section.
 * Most tests build their starting state with the helpers of IssueTest, NewsstandTest and
 * ReaderTest, then move between sections with the drawer and with lifecycle calls on
 * mainController. Grids are measured and laid out by hand before their cells are read, because a
 * GridView makes child views only on layout. State the main screen should pick up on its return,
 * such as a section request or a removed mark, is set while that screen is stopped and checked
 * after restart and resume.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.radaee.reader.PDFReaderAct;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public class LibraryTest extends AppTestCase {

    /** Tech Monthly and two editions of Daily News (one sold only in the shop) downloaded, then the library. */
    static MobileReplicaActivity libraryWithTwoProducts() {
        // Three issues are downloaded across two products: the single-issue one, then both
        // editions of the other.
        MobileReplicaActivity activity = IssueTest.startWithTechDownloaded();
        NewsstandTest.openIssues(activity, "Daily News");
        for (String edition : new String[] {"Morning edition", "Shop edition"}) {
            cell(activity, edition).findViewById(R.id.button_open).performClick();
            waitUntil("the download", () -> NewsstandTest.text(cell(activity, edition), R.id.button_open).equals("Read"));
        }
        // Back leaves the product's issue list.
        activity.onBackPressed();
        section(activity, "Library");
        // The library shows one cell per product, so the three issues give two cells.
        waitUntil("the library's products", () -> cellCount(activity) == 2);
        return activity;
    }

    @Test
    public void theLibraryShowsTheProductsAndAProductsIssuesAndOpensOne() {
        MobileReplicaActivity activity = libraryWithTwoProducts();
        // a rotation, which the screen handles itself, rebuilds the grid in place
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        // The same two product cells must come back after the grid is rebuilt.
        waitUntil("the library's products again", () -> cellCount(activity) == 2);
        // A product with several issues offers Open, which lists its issues; the single-issue
        // product reads directly.
        assertEquals("Open", NewsstandTest.text(cell(activity, "Daily News"), R.id.button_open));
        assertEquals("Read", NewsstandTest.text(cell(activity, "Tech Monthly"), R.id.button_open));
        cell(activity, "Daily News").findViewById(R.id.button_open).performClick();
        // Two issue cells take the place of the product cells, the morning edition first.
        waitUntil("the product's issues", () -> cellCount(activity) == 2 && NewsstandTest.text(cell(activity, ""), R.id.image_title).startsWith("Morning edition"));
        Shadows.shadowOf(activity.getApplication()).clearNextStartedActivities();
        cell(activity, "Shop edition").findViewById(R.id.button_open).performClick();
        Intent reader = IssueTest.readerStartedBy(activity);
        // The shop-only edition was tapped, not the first one listed.
        assertEquals("news.2026.10", reader.getStringExtra("ID"));
        // sold only in the shop: the password comes from the issue's signature
        assertNotNull(ReaderTest.openReader(reader).get().findViewById(R.id.PDFView));
        activity.onBackPressed();
        // Back from the issue list returns to the product cells; the check below then counts
        // download receivers, where a second registration on re-entry would give two.
        waitUntil("the library's products", () -> findCell(activity, "Tech Monthly") != null && findCell(activity, "Daily News") != null);
        // the screen was started again by hand, in and out of the product: its download receiver is there once
        assertEquals(1, Shadows.shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("it.gear.mobilereplica.DOWNLOAD_FINISHED")).count());
    }

    @Test
    public void aRequestForTheLibraryOrTheNewsstandOpensThatSection() {
        MobileReplicaActivity activity = start();
        // The request flag is set while the screen is stopped, so it is there to be read as the
        // screen comes back through restart and resume.
        mainController.pause().stop();
        DataHolder.setGoToScaffale(true);
        mainController.restart().resume();
        waitUntil("the library", () -> NewsstandTest.titleText(activity).equals("Library"));
        mainController.pause().stop();
        DataHolder.setGoToEdicola(true);
        mainController.restart().resume();
        waitUntil("the newsstand", () -> NewsstandTest.titleText(activity).equals("Newsstand"));
    }

    @Test
    public void inCategoryOrderEachCategoryShowsItsProductAndATapOpensTheRowsProduct() {
        MobileReplicaActivity activity = libraryWithTwoProducts();
        // Only the drawer row is tapped; the grids appear in place of the single one.
        drawerRow(activity, "Category");
        // After the switch the product grid's parent holds one grid per category, two here for two
        // categories.
        ViewGroup rows = (ViewGroup) grid(activity).getParent();
        waitUntil("a grid for each category", () -> rows.getChildCount() == 2);
        View[] cells = new View[2];
        for (int row = 0; row < 2; row++) {
            GridView grid = (GridView) rows.getChildAt(row);
            // Each row grid is laid out at 1080 by 5000 pixels so its cells exist; each holds one
            // product.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 5000);
            assertEquals(1, grid.getChildCount());
            cells[row] = grid.getChildAt(0);
        }
        // Rows keep the library's buttons: Open for the product with several issues, Read for the
        // single one.
        assertEquals("News", NewsstandTest.text(cells[0], R.id.category));
        assertEquals("Open", NewsstandTest.text(cells[0], R.id.button_open));
        assertEquals("Technology", NewsstandTest.text(cells[1], R.id.category));
        assertEquals("Read", NewsstandTest.text(cells[1], R.id.button_open));
        Shadows.shadowOf(activity.getApplication()).clearNextStartedActivities();
        // Read in a category row opens the reader straight away.
        cells[1].findViewById(R.id.button_open).performClick();
        assertEquals("tech.2026.12", IssueTest.readerStartedBy(activity).getStringExtra("ID"));
    }

    @Test
    public void selectedIssuesAreDeletedAfterTheConfirmation() {
        MobileReplicaActivity activity = libraryWithTwoProducts();
        // allCells lays the grid out so the cell's position can be found and checked.
        GridView grid = allCells(activity);
        int tech = grid.indexOfChild(cell(activity, "Tech Monthly"));
        grid.setItemChecked(tech, true);
        // Idling lets the checked item take effect on screen before the action view is looked up.
        idle();
        // Found from the window's decor view by its numeric id; tapping it brings up the
        // confirmation.
        activity.getWindow().getDecorView().findViewById(210584).performClick();
        press(dialogWith("Delete the selected issues?"), DialogAction.POSITIVE);
        // Confirming removes the stored record and the PDF file, which is looked for in the folder
        // PDFController gives for that name.
        assertNull(PDFController.getInstance().getIssueInfo(activity, "tech.2026.12"));
        assertFalse(new File(PDFController.getInstance().getAppPdfFolderPath(activity, "tech.2026.12.pdf"), "tech.2026.12.pdf").exists());
        // With its only issue gone the product's cell leaves too: two products become one.
        waitUntil("one product left", () -> cellCount(activity) == 1);
    }

    @Test
    public void aMarkedPageOfAShopOnlyIssueOpensFromTheBookmarksSection() {
        MobileReplicaActivity activity = start();
        NewsstandTest.openIssues(activity, "Daily News");
        // Only the shop-sold edition is downloaded here.
        cell(activity, "Shop edition").findViewById(R.id.button_open).performClick();
        waitUntil("the download", () -> NewsstandTest.text(cell(activity, "Shop edition"), R.id.button_open).equals("Read"));
        Shadows.shadowOf(activity.getApplication()).clearNextStartedActivities();
        cell(activity, "Shop edition").findViewById(R.id.button_open).performClick();
        ActivityController<PDFReaderAct> reader = ReaderTest.openReader(IssueTest.readerStartedBy(activity));
        // Marks the page the reader opens on; the reader is destroyed before the main screen comes
        // back.
        reader.get().findViewById(R.id.action_bookmarks).performClick();
        reader.pause().stop().destroy();
        activity.onBackPressed();
        section(activity, "Bookmarks and notes");
        // Cards are laid out by hand so the first one exists as a view to tap.
        GridView cards = (GridView) activity.findViewById(R.id.bookmarks_notes_grid);
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 5000);
        cards.getChildAt(0).performClick();
        // Finding the reader's PDF view after the card tap shows the shop-only issue opened again
        // from its mark.
        assertNotNull(ReaderTest.openReader(IssueTest.readerStartedBy(activity)).get().findViewById(R.id.PDFView));
    }

    @Test
    public void theBookmarksSectionOpensAMarkedPageAndDeletesAMark() {
        ActivityController<PDFReaderAct> reader = ReaderTest.openTech();
        ReaderTest.swipeLeft(ReaderTest.view(reader.get()));
        // getPageno is zero-based: 1 is the second page, shown on the card as Page 2.
        waitUntil("page 2", () -> ReaderTest.view(reader.get()).getPageno() == 1);
        reader.get().findViewById(R.id.action_bookmarks).performClick();
        reader.pause().stop().destroy();
        // mainController holds the main screen from the last start().
        MobileReplicaActivity activity = mainController.get();
        section(activity, "Bookmarks and notes");
        GridView cards = (GridView) activity.findViewById(R.id.bookmarks_notes_grid);
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 5000);
        assertEquals(1, cards.getChildCount());
        assertEquals("Page 2", NewsstandTest.text(cards.getChildAt(0), R.id.card_main_inner_simple_subtitle));
        Shadows.shadowOf(activity.getApplication()).clearNextStartedActivities();
        cards.getChildAt(0).performClick();
        Intent page = IssueTest.readerStartedBy(activity);
        // The card for Page 2 starts the reader with PageToShow 1, the same zero-based index.
        assertEquals(1, page.getIntExtra("PageToShow", -1));
        cards.getChildAt(0).performLongClick();
        press(dialogWith("Delete this bookmark?"), DialogAction.POSITIVE);
        // The bookmark lookup takes the page as numbered for display, 2, while the intent carried
        // 1.
        assertFalse(PDFController.getInstance().doesBookmarkExists(activity, "tech.2026.12.pdf", 2));
        // The adapter empties at once, without leaving the section.
        assertEquals(0, cards.getAdapter().getCount());
    }

    @Test
    public void theLastMarkRemovedInTheReaderLeavesTheBookmarksSection() {
        ActivityController<PDFReaderAct> reader = ReaderTest.openTech();
        // Marks the page the reader opens on, the only mark this test makes.
        reader.get().findViewById(R.id.action_bookmarks).performClick();
        reader.pause().stop().destroy();
        MobileReplicaActivity activity = mainController.get();
        section(activity, "Bookmarks and notes");
        GridView cards = (GridView) activity.findViewById(R.id.bookmarks_notes_grid);
        // The count is read from the adapter, which is filled before any layout.
        assertEquals(1, cards.getAdapter().getCount());
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 5000);
        cards.getChildAt(0).performClick();
        ActivityController<PDFReaderAct> again = ReaderTest.openReader(IssueTest.readerStartedBy(activity));
        // The main screen is stopped while the second reader is in front, as on a device, so the
        // return below runs restart and resume.
        mainController.pause().stop();
        // Tapping the action again on the marked page removes the mark.
        again.get().findViewById(R.id.action_bookmarks).performClick();
        again.pause().stop().destroy();
        mainController.restart().resume();
        // Back in the section, no card is left and the empty message shows instead.
        assertEquals(0, ((GridView) activity.findViewById(R.id.bookmarks_notes_grid)).getAdapter().getCount());
        assertEquals("No bookmarks or notes yet.", NewsstandTest.text(activity.findViewById(R.id.message_holder), R.id.empty_message));
    }
}
