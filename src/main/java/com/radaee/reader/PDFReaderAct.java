/*
 * Hosts a PDF reader screen for a file path passed by intent, with a thumbnail strip, an overlaid
 * toolbar, a floating menu for bookmarks and notes, and in-document search. onCreate opens the
 * Document, retrying with a derived password when the file asks for one, binds the PDFReader and
 * PDFThumbView to it, and jumps to the requested or last saved page. The reader's PDFView events
 * arrive here and are either handled, such as taps toggling the toolbar and thumbnails under a
 * 7-second auto-hide timer, or forwarded back to m_vPDF. Search results live in the PDFController
 * singleton, and the prev/next buttons walk that shared vector. Annotation edits only set
 * needToSave, and onDestroy's clearPDFVariables writes them out together with the last page. A
 * positive SamplePages extra turns on preview mode, where most features show a blocked-feature
 * dialog and swiping past the last sample page offers a purchase.
 */
package com.radaee.reader;

import android.animation.ObjectAnimator;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewThumb;

import it.gear.mobilereplica.activities.MRNoteActivity;
import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.activities.PDFSearchResultActivity;
import it.gear.mobilereplica.activities.TocActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.tasks.LoadBookmarksAndNotesTask;
import it.gear.mobilereplica.tasks.LoadPDFIndexTask;
import it.gear.mobilereplica.tasks.SearchPDFTask;
import it.gear.mobilereplica.tasks.SendByMailTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.ShareHandler;

import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PDFReaderAct extends ActionBarActivity implements PDFView.PDFViewListener, PDFReader.PDFReaderListener,
        PDFViewThumb.PDFThumbListener, Callbacks.ISearchResultCallback, Callbacks.IBookmarksNotesCallback {
    /**
     * 1-based page whose note should open once OnPageChanged reports that page; it is only acted
     * on while openNoteD is true, and onBookmarksNotesItemSelected sets both together.
     */
    private int pageNumD = -7;
    /**
     * Number of preview pages from the SamplePages extra, which defaults to -1; any value above 0
     * limits the document and sets blockAllFeatures.
     */
    private int samplePages = 0;
    /**
     * Path from the PDFPath extra; it is reused when reopening with a password and handed to
     * SearchPDFTask.
     */
    private String filePath;

    private Toolbar mToolbar;
    /**
     * One toast instance is reused so fast page changes replace its text instead of queueing a new
     * toast per page.
     */
    private Toast pagesToast;

    private ShowcaseView mReaderShowCaseView;
    /**
     * Index of the current tutorial step, reset by initShowCaseView and advanced on every click of
     * the showcase button.
     */
    private int mCaseViewCounter = 0;

    private SearchView searchView;
    /**
     * Set with pageNumD when a note is chosen for a page that is not yet on screen, and cleared
     * once OnPageChanged opens that note.
     */
    private boolean openNoteD = false;
    /**
     * True from a submitted query until closeSearch; page changes, configuration changes and zoom
     * changes all check it to keep the search buttons and highlights in step.
     */
    private boolean searching = false;
    /**
     * Set when an annotation is added or removed; only clearPDFVariables reads it, saving the
     * document at most once on teardown.
     */
    private boolean needToSave = false;
    /**
     * Last submitted query, reused to re-highlight matches each time a result page is shown.
     */
    private String searchQuery;
    /**
     * True while the action mode acts on an existing highlight annotation rather than a text
     * selection; it picks the menu item and the teardown path.
     */
    private boolean annotClicked = false;

    /**
     * Created only when enable_social_share is true; onActivityResult forwards to it only under
     * the same flag, so it is never used while null.
     */
    private CallbackManager mFBCallbackManager;

    /**
     * File name part of filePath; PDFController keys bookmarks, notes and search results by it.
     */
    private String currentFilename;
    /**
     * ID extra used as the key for the last opened page and last opened date.
     */
    private String currentFileID;
    private String currentFileMeseAnno;
    private String currentTitle;
    private String currentTitleSuffix;
    private String currentNumber;
    private String currentYear;
    private String currentCode;

    /**
     * Set only in openWithPassword, so for files that opened without a password these stay null
     * and false; the thumbnail, mail and share helpers receive them as they are.
     */
    private String sku;
    private boolean onlyShop;
    private String signature;
    /**
     * True in preview mode; bookmarks, notes, mail, share, search and thumbnails then show the
     * blocked-feature dialog instead.
     */
    private boolean blockAllFeatures = false;
    /**
     * 1-based page of the last result shown; showSearchActionBar(-1) finds this page in the
     * results to set the prev/next state.
     */
    private int searchedPageNo;

    /**
     * Auto-hide timer for the toolbar and thumbnails; null whenever none is running.
     */
    private CountDownTimer mActionBarTimer;
    /**
     * Recomputed on every key event, so it is true only if the latest key was Back while an action
     * mode was open.
     */
    private boolean mBackWasPressedInActionMode = false;

    /**
     * Container of the floating close, prev, next and list buttons shown during a search; looked
     * up again by each method that uses it.
     */
    private RelativeLayout mSearchActionsHolder;
    private FloatingActionButton mPrev;
    private FloatingActionButton mNext;
    private FloatingActionButton mClose;
    private FloatingActionButton mSearch;

    /**
     * Reader view bound to m_doc in onCreate; null before a successful open and after onDestroy,
     * which several callbacks check.
     */
    private PDFReader m_vPDF = null;
    private PDFThumbView m_vThumb = null;
    /**
     * Opened in onCreate; its page count feeds the page toast, and it is handed to the search,
     * bookmark and index tasks.
     */
    private Document m_doc = new Document();
    /**
     * Non-null while a selection or annotation action mode is open; OnPDFLongPressed starts no
     * second mode while it is set.
     */
    private ActionMode mActionMode;
    private FloatingActionsMenu mActionMenu;

    /**
     * Action mode started by a long press: it either deletes the pressed highlight or, when
     * finished by any path except Back or Cancel, applies markup to the selected text.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A highlight press offers only delete; a text selection offers only Cancel, whose
            // fixed ID 210684 is matched in onActionItemClicked.
            if (annotClicked) {
                menu.add(Menu.FIRST, MRConstants.MODIFY_FINISH_MENU_ITEM, 1, R.string.button_delete).setIcon(R.drawable.trash_start);
            } else {
                menu.add(Menu.FIRST, 210684, 1, R.string.button_cancel);
            }
            return true;
        }

        // Returning false tells the framework the menu built in onCreateActionMode was not
        // changed.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                // Removing the annotation changes the document, so needToSave makes
                // clearPDFVariables save it later.
                case MRConstants.MODIFY_FINISH_MENU_ITEM:
                    m_vPDF.PDFRemoveAnnot();
                    needToSave = true;
                    mode.finish();
                    break;

                case 210684:
                    // A non-null tag is how onDestroyActionMode tells Cancel apart from the done
                    // button; with the tag set no markup is applied.
                    mode.setTag("Cancel");
                    mode.finish();
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        // Runs however the mode ends. Markup is applied only for a text selection that was not
        // left by Back or Cancel; then annotation mode or selection mode is closed in the reader,
        // and every flag is reset for the next long press. Any exception is ignored, so teardown
        // does not crash after the reader is gone.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            try {
                if (!mBackWasPressedInActionMode && !annotClicked && mode.getTag() == null) {
                    m_vPDF.PDFSetSelMarkup(0);
                    needToSave = true;
                }
                // Clearing the reference lets OnPDFLongPressed start a new action mode.
                mActionMode = null;
                if (annotClicked) {
                    m_vPDF.PDFEndAnnot();
                } else {
                    m_vPDF.PDFSetSelect();
                    m_vPDF.clearSelection();
                }
                annotClicked = false;
                mBackWasPressedInActionMode = false;
            } catch (Exception e) {
            }

        }
    };

    /**
     * Sets global reader options, opens the file and, only if that succeeds, builds the view,
     * restores the page and sets up the tutorial. An OutOfMemoryError anywhere in this path shows
     * a dialog that restarts the app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which runs further down.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        Global.Init(this);
        // Global.def_view is chosen before PDFOpen: 6 when dual view is enabled, otherwise 2 or 3
        // from the curl preference, whose default comes from a resource. updateSearchResult steps
        // two pages in landscape only when it is 6.
        if (getResources().getBoolean(R.bool.enable_pdf_dual_view)) {
            Global.def_view = 6;
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean(getString(R.string.page_curl_effect), getResources().getBoolean(R.bool.enable_curl_effect)))
                Global.def_view = 2;
            else
                Global.def_view = 3;
        }

        // The SDK and callback manager exist only when social sharing is enabled; every later use
        // is guarded by the same resource flag.
        if (getResources().getBoolean(R.bool.enable_social_share)) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            mFBCallbackManager = CallbackManager.Factory.create();
        }

        try {
            m_doc.Close();
            // A missing PDFPath extra makes the next line throw, which the OutOfMemoryError catch
            // below does not handle.
            filePath = getIntent().getStringExtra("PDFPath");
            currentFilename = filePath.substring(filePath.lastIndexOf(47) + 1);
            currentFileID = getIntent().getStringExtra("ID");

            // 0 means opened and -1 means a password is needed. Every other code, and a password
            // that fails too, shows the error dialog, which finishes the activity on OK.
            int ret = m_doc.Open(filePath, "");
            switch (ret) {
                case 0:
                    break;
                case -1:
                    ret = openWithPassword();
                    if (ret != 0) showErrorAndExit(getString(R.string.pdf_open_problem));
                    break;
                case -2:
                case -3:
                case -10:
                default:
                    showErrorAndExit(getString(R.string.pdf_open_problem));
            }

            // On any failure the layout is never set, so the error dialog appears over an empty
            // activity and OK finishes it.
            if (ret == 0) {
                setContentView(R.layout.pdf_main);
                m_vPDF = (PDFReader) findViewById(R.id.PDFView);
                // This activity is passed as both listeners, so the reader's view events come back
                // to the PDFView and PDFReader callbacks below.
                m_vPDF.PDFOpen(m_doc, false, this, this);

                mToolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(mToolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                // The index is built 150 ms later on the thread pool, and only when the document
                // has outlines; the TOC menu item is shown under the same check.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (m_doc.GetOutlines() != null)
                            new LoadPDFIndexTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_doc);
                    }
                }, 150);

                m_vThumb = (PDFThumbView) findViewById(R.id.PDFThumb);
                // The thumbnail strip reports taps and scrolls to OnPageClicked and
                // OnThumbsScrolled.
                m_vThumb.thumbOpen(m_doc, this);

                // The zoom step is a float dimension read through TypedValue; OnPDFZoomEnd reads
                // the same resource again to fade the buttons.
                TypedValue outValue = new TypedValue();
                getResources().getValue(R.dimen.pdf_zoom_step, outValue, true);
                Global.zoomStep = outValue.getFloat();

                currentFileMeseAnno = getIntent().getStringExtra("MeseAnno");
                currentTitle = getIntent().getStringExtra("Title");
                currentTitleSuffix = getIntent().getStringExtra("IssueTitleSuffix");
                currentNumber = getIntent().getStringExtra("IssueNumber");
                currentYear = getIntent().getStringExtra("IssueYear");
                currentCode = getIntent().getStringExtra("Code");
                samplePages = getIntent().getIntExtra("SamplePages", -1);

                // For example SamplePages 5 limits the document to 5 pages and blocks features; a
                // leftward fling on page index 4 then opens the purchase dialog.
                if (samplePages > 0) {
                    blockAllFeatures = true;
                    m_doc.setPagesLimit(samplePages);
                }

                // An explicit PageToShow index wins over the saved last page; -1 from either
                // source leaves the reader on its first page.
                int pageIndex = getIntent().getIntExtra("PageToShow", -1);
                if (pageIndex != -1) {
                    m_vPDF.PDFGotoPage(pageIndex);
                } else {
                    int index = PDFController.getInstance().getLastOpenedPage(this, currentFileID);
                    if (index != -1) {
                        m_vPDF.PDFGotoPage(index);
                    }
                }

                // Shows the page toast too, so it needs m_vPDF to be bound.
                setTitle();
                // Must run before the show/hide calls below, since both use mActionMenu.
                initFloatingActionButtons();
                initShowCaseView(false);
                // A single-shot tutorial that was already seen is not showing, so the chrome hides
                // for full reading; otherwise the toolbar and thumbnails stay visible while the
                // tutorial steps through toolbar targets.
                if (mReaderShowCaseView != null && !mReaderShowCaseView.isShowing()) {
                    hideThumbsView(true);
                    getSupportActionBar().hide();
                } else
                    showThumbsView();
            }
        } catch (OutOfMemoryError e) {
            // OK relaunches the app's launch intent with CLEAR_TOP and finishes this activity.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            };
            MobileReplicaDialog dialog = new MobileReplicaDialog(this, getString(R.string.pdf_out_of_memory_message), getString(R.string.button_ok), listener);
            dialog.show();
        }
    }

    /**
     * Reopens the file with a password built from the issue SKU and returns the Open result. With
     * no SKU it returns -1, which onCreate treats as a failure. The document is closed before each
     * reopen.
     */
    private int openWithPassword() {
        int ret;
        sku = PDFController.getInstance().getIssueSku(this, currentFileID);
        // The SKU stored for this file ID comes first; the Sku extra is only a fallback.
        if (StringUtils.isEmpty(sku)) sku = getIntent().getStringExtra("Sku");
        if (StringUtils.isNotEmpty(sku)) {
            onlyShop = getIntent().getBooleanExtra("OnlyShop", false);
            // OnlyShop issues build their password from the SKU together with the Signature extra.
            if (onlyShop) {
                signature = getIntent().getStringExtra("Signature");
                m_doc.Close();
                String mPassword = Common.getOnlyShopPassword(this, sku, signature);
                ret = m_doc.Open(filePath, mPassword);
            } else {
                // An odd-length SKU loses its last character, e.g. seven characters become six;
                // the trimmed value stays in the sku field, so later thumbnail, mail and share
                // calls receive it too.
                if (sku.length() % 2 != 0) {
                    sku = sku.substring(0, sku.length() - 1);
                }
                m_doc.Close();
                ret = m_doc.Open(filePath, Common.getPdfPassword(sku, getPackageName()));
            }
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * The dialog does not block; the activity stays until OK is tapped, and then finishes.
     */
    private void showErrorAndExit(String message) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        };
        MobileReplicaDialog dialog = new MobileReplicaDialog(this, message, getString(R.string.button_ok), listener);
        dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Stamps the last opened date on each start; a failure is swallowed, and Thread.interrupted()
     * clears the current thread's interrupt flag.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            PDFController.getInstance().updateLastOpenedDate(this, currentFileID, new Date());
        } catch (Exception e) {
            Thread.interrupted();
        }
    }

    /**
     * An active search is closed first, and then the default Back behaviour still runs, so Back
     * always leaves the reader.
     */
    @Override
    public void onBackPressed() {
        if (searching) {
            closeSearch();
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Read by onDestroyActionMode to skip applying markup when the action mode is left with Back.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        mBackWasPressedInActionMode = mActionMode != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK;
        return super.dispatchKeyEvent(event);
    }

    /**
     * clearPDFVariables must run before PDFClose, because it saves through m_vPDF and reads its
     * page number.
     */
    @Override
    protected void onDestroy() {
        try {
            clearPDFVariables();

            if (m_vPDF != null) {
                m_vPDF.PDFClose();
                m_vPDF = null;
            }

            if (m_doc != null) {
                m_doc = null;
            }

            if (pagesToast != null) {
                pagesToast.cancel();
                pagesToast = null;
            }

            super.onDestroy();
            System.gc();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Teardown bookkeeping: it ends any search, saves pending annotation edits when the reader
     * allows saving, stores the current page that onCreate restores next time, and closes the
     * thumbnails. Exceptions are swallowed so onDestroy can continue.
     */
    private void clearPDFVariables() {
        try {
            if (searching) {
                closeSearch();
            }
            if (needToSave) {
                // Saving depends on both needToSave and PDFCanSave, and needToSave is cleared
                // either way, so an unsavable change is dropped.
                if ((m_vPDF != null) && m_vPDF.PDFCanSave()) m_vPDF.PDFSave();
                needToSave = false;
            }
            // Stored as the 0-based index, matching what onCreate passes to PDFGotoPage.
            if (m_vPDF != null)
                PDFController.getInstance().saveLastOpenedPage(PDFReaderAct.this, currentFileID, m_vPDF.getPageno());

            if (m_vThumb != null) m_vThumb.thumbClose();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles, so the
     * activity is not recreated and fields such as searching survive. Highlights are reset, then
     * redrawn if the current page holds results.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        m_vPDF.getPDFViewer().vFindEnd();

        if (searching && doesPageExistInSearchResult(m_vPDF.getPageno() + 1)) {
            m_vPDF.PDFFindStart(searchQuery, false, false, m_vPDF.getPageno());
            m_vPDF.findAll();
        }

        setTitle();
        // Rebuilding the menu runs onPrepareOptionsMenu again for the new configuration.
        invalidateOptionsMenu();

        // A tutorial on screen is rebuilt after 150 ms with forceShow, so it reappears from its
        // first step even though it is single-shot.
        if (mReaderShowCaseView != null && mReaderShowCaseView.isShown()) {
            mReaderShowCaseView.hide();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initShowCaseView(true);
                }
            }, 150);
        }
    }

    /**
     * Inflates the menu and wires the search view; a submitted query starts the search task and
     * puts the screen into search mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                // Results are delivered through PDFController; registering this activity as the
                // callback means onSearchResultItemSelected receives the chosen page.
                new SearchPDFTask(PDFReaderAct.this, currentFilename, m_doc, query, filePath).execute();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                PDFController.getInstance().setSearchResultCallback(PDFReaderAct.this);
                searching = true;
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the default SearchView behaviour.
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the tutorial shows, opening search is undone at once.
                if (mReaderShowCaseView != null && mReaderShowCaseView.isShown()) {
                    searchView.clearFocus();
                    searchView.setIconified(true);
                } else {
                    // Stops auto-hide so the toolbar stays while typing; outside preview mode
                    // closeSearch clears any earlier search before a new one.
                    cancelActionBarTimer();
                    if (blockAllFeatures) {
                        showBlockedFeaturesMessage(getString(R.string.search_blocked_message));
                        searchView.clearFocus();
                    } else
                        closeSearch();
                }
            }
        });
        return true;
    }

    /**
     * While the tutorial shows, every item is ignored and reported as handled. Otherwise the item
     * is dispatched, and the superclass result is returned as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (mReaderShowCaseView == null || !mReaderShowCaseView.isShown()) {
            cancelActionBarTimer();
            if (item.getItemId() == R.id.mainmenu_send_by_mail || item.getItemId() == R.id.mainmenu_share_by_mail)
                handleSendByMailAction();
            else if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            } else if (item.getItemId() == R.id.mainmenu_show_bookmarks) {
                handleBookmarksNotesAction();
            } else if (item.getItemId() == R.id.share_facebook) {
                // The share type numbers 1, 2 and 3 match the cases in handleShareAction.
                handleShareAction(1);
            } else if (item.getItemId() == R.id.share_twitter) {
                handleShareAction(2);
            } else if (item.getItemId() == R.id.share_linkedin) {
                handleShareAction(3);
            } else if (item.getItemId() == R.id.show_toc) {
                // The chosen entry comes back in onActivityResult as the INDEX extra.
                Intent i = new Intent(this, TocActivity.class);
                startActivityForResult(i, MRConstants.TOC_ACTIVITY_REQUEST_CODE);
            } else if (item.getItemId() == R.id.menu_help) {
                initShowCaseView(true);
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Adjusts item visibility each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (m_doc.GetOutlines() != null)
            menu.findItem(R.id.show_toc).setVisible(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // ENABLE_PDF_SHARE defaults to true; when false both share items are hidden.
        if (!prefs.getBoolean("ENABLE_PDF_SHARE", true)) {
            menu.findItem(R.id.mainmenu_share).setVisible(false);
            menu.findItem(R.id.mainmenu_share_by_mail).setVisible(false);
        }

        // Checked after the preference, so with social sharing off the mail share item is made
        // visible even when ENABLE_PDF_SHARE hid it.
        if (!getResources().getBoolean(R.bool.enable_social_share)) {
            menu.findItem(R.id.share_facebook).setVisible(false);
            menu.findItem(R.id.share_twitter).setVisible(false);
            menu.findItem(R.id.share_linkedin).setVisible(false);
            menu.findItem(R.id.mainmenu_share).setVisible(false);
            menu.findItem(R.id.mainmenu_share_by_mail).setVisible(true);
        }
        return true;
    }

    /**
     * The title ends up as the app name; the page toast for the current page is shown as a side
     * effect.
     */
    private void setTitle() {
        String title = currentTitle;
        if ((currentTitleSuffix != null) && (currentTitleSuffix.length() > 0)) title += " " + currentTitleSuffix;
        title += " - " + currentNumber + " / " + currentYear;

        title = getString(R.string.app_name);
        setTitle(title);

        showToastWithPageNumber(m_vPDF.getPageno());
    }

    /**
     * Shows the toolbar and thumbnails and starts the 7-second hide timer. In preview mode the
     * blocked message appears instead of the thumbnails, on every tap that shows the chrome.
     */
    private void showThumbsView() {
        if (!getSupportActionBar().isShowing())
            getSupportActionBar().show();

        // Search mode uses a slower slide, 500 ms, next to the search buttons' bounce.
        long duration;
        if (searching)
            duration = 500;
        else
            duration = 300;

        mToolbar.animate().translationY(0).setDuration(duration).setInterpolator(new DecelerateInterpolator()).start();

        startActionBarTimer();
        if (blockAllFeatures) {
            showBlockedFeaturesMessage(getString(R.string.thumbnails_blocked_message));
        } else {
            m_vThumb.setVisibility(View.VISIBLE);
            // Scrolling the strip is posted 50 ms after it becomes visible.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_vThumb.thumbGotoPage(m_vPDF.getPageno());
                }
            }, 50);

            // The floating menu and the thumbnails are never visible together; hideThumbsView
            // shows it again.
            mActionMenu.hide();
            if (searching) {
                // The search buttons drop from -100 to 0 with a bounce.
                ObjectAnimator animY = ObjectAnimator.ofFloat(mSearchActionsHolder, "translationY", -100, 0);
                animY.setDuration(1100);
                animY.setInterpolator(new BounceInterpolator());
                animY.start();
            }
        }
    }

    /**
     * Hides the toolbar and thumbnails and shows the floating menu. forceHide lets the tutorial
     * hide the chrome while it is on screen.
     */
    private void hideThumbsView(boolean forceHide) {
        try {
            // The second condition skips the work when the screen is already in its hidden state:
            // thumbnails gone, menu shown and toolbar not shown.
            if ((mReaderShowCaseView == null || !mReaderShowCaseView.isShowing() || forceHide) && !(m_vThumb.getVisibility() == View.GONE && mActionMenu.isShown() && !mToolbar.isShown())) {
                // Moving up by the toolbar's bottom coordinate takes it fully off screen.
                mToolbar.animate().translationY(-mToolbar.getBottom()).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();

                if (m_vThumb != null) m_vThumb.setVisibility(View.GONE);

                mActionMenu.show();
                cancelActionBarTimer();
                if (searching) {
                    ObjectAnimator animY = ObjectAnimator.ofFloat(mSearchActionsHolder, "translationY", 0, -100);
                    animY.setDuration(1200);
                    animY.setInterpolator(new BounceInterpolator());
                    animY.start();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Takes a 0-based page: index 0 of a 12-page document shows "(1/12) ".
     */
    private void showToastWithPageNumber(int pageno) {
        String pageText = ((pageno + 1) + "/" + m_doc.GetPageCount());
        String currentPrefix = "(" + pageText + ") ";
        if (pagesToast == null) {
            pagesToast = Toast.makeText(this, currentPrefix, Toast.LENGTH_LONG);
        } else {
            pagesToast.setText(currentPrefix);
        }
        pagesToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        pagesToast.show();
    }

    /**
     * Loads the list in a task and registers this activity so onBookmarksNotesItemSelected gets
     * the selection.
     */
    private void handleBookmarksNotesAction() {
        if (blockAllFeatures) {
            showBlockedFeaturesMessage(getString(R.string.bookmarks_notes_blocked_message));
        } else {
            new LoadBookmarksAndNotesTask(this, currentFilename, m_doc).execute();
            PDFController.getInstance().setBookmarksNotesCallback(this);
        }
    }

    /**
     * pageNum is 1-based. A note for the page already shown opens at once. Otherwise the reader
     * moves there and the request is kept: from index 2, choosing a note on page 7 goes to index 6
     * and stores 7, and OnPageChanged(6) then opens it.
     */
    @Override
    public void onBookmarksNotesItemSelected(int pageNum, boolean openNote) {
        if (m_vPDF.getPageno() + 1 == pageNum && openNote) {
            handleNoteAction(pageNum);
        } else {
            m_vPDF.PDFGotoPage(pageNum - 1);
            pageNumD = pageNum;
            openNoteD = openNote;
        }
    }

    /**
     * Toggles the bookmark on the current page, stored 1-based; a new bookmark also gets a page
     * thumbnail.
     */
    private void handleBookmarkAction() {
        if (blockAllFeatures) {
            showBlockedFeaturesMessage(getString(R.string.bookmarks_blocked_message));
        } else {
            PDFController pdfController = PDFController.getInstance();
            int pageIndex = m_vPDF.getPageno();
            if (pdfController.doesBookmarkExists(this, currentFilename, pageIndex + 1)) {
                pdfController.deleteBookmark(this, currentFilename, pageIndex + 1, currentFileID);
            } else {
                pdfController.insertBookmark(this, currentFilename, pageIndex + 1, currentFileID, currentTitle, currentFileMeseAnno, currentCode);
                pdfController.getPageThumbnailBitmap(this, currentFilename, (pageIndex + 1), m_doc, sku, signature, onlyShop);
            }
        }
    }

    /**
     * The current note travels as OldNote so onActivityResult can tell insert, update and delete
     * apart.
     */
    private void handleNoteAction(int pageNum) {
        if (blockAllFeatures) {
            showBlockedFeaturesMessage(getString(R.string.notes_blocked_message));
        } else {
            Intent intent = new Intent(getBaseContext(), MRNoteActivity.class);
            intent.putExtra("OldNote", PDFController.getInstance().getPageNote(this, currentFilename, pageNum));
            startActivityForResult(intent, MRConstants.NOTE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Note results use the page on screen when the editor returns. A TOC pick moves the reader,
     * except past the preview limit. Any other result goes to the Facebook callback manager when
     * social sharing is on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MRConstants.NOTE_ACTIVITY_REQUEST_CODE) {
            int pageNum = m_vPDF.getPageno() + 1;
            // A cancel that still carries data deletes the page note; a cancel without data
            // changes nothing.
            if (resultCode == RESULT_CANCELED && data != null) {
                PDFController.getInstance().deleteNote(this, currentFilename, pageNum, PDFController.getInstance().getBookmarksCount(this, currentFilename), currentFileID);
            } else if (resultCode == RESULT_OK) {
                String enteredNote = data.getData().toString();
                String oldNote = data.getStringExtra("OldNote");
                // With the same text nothing happens; an empty old note means insert plus
                // thumbnail; an emptied note means delete; anything else is an update.
                if (!enteredNote.equals(oldNote)) {
                    if (oldNote.equals("")) {
                        PDFController.getInstance().insertNote(this, currentFilename, pageNum, enteredNote, currentFileID, currentTitle, currentFileMeseAnno, currentCode);
                        PDFController.getInstance().getPageThumbnailBitmap(this, currentFilename, (pageNum), m_doc, sku, signature, onlyShop);
                    } else {
                        if (enteredNote.equals("")) {
                            PDFController.getInstance().deleteNote(this, currentFilename, pageNum, PDFController.getInstance().getBookmarksCount(this, currentFilename), currentFileID);
                        } else {
                            PDFController.getInstance().updateNote(this, currentFilename, pageNum, enteredNote);
                        }

                    }
                }
            }
        } else if (requestCode == MRConstants.TOC_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            int index = data.getIntExtra("INDEX", -1);
            // In preview mode an index above samplePages shows the purchase dialog instead of
            // moving.
            if (samplePages > 0 && index > (samplePages)) {
                handlePreviewMode();
            } else {
                m_vPDF.PDFGotoPage(index);
            }
        } else if (getResources().getBoolean(R.bool.enable_social_share)) {
            // Only reached for request codes other than the note and TOC codes, or for TOC results
            // that are not OK or have no data.
            mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSendByMailAction() {
        if (blockAllFeatures) {
            showBlockedFeaturesMessage(getString(R.string.mail_blocked_message));
        } else {
            // The page is passed 1-based; the Handler is created here on the main thread for the
            // task to use.
            new SendByMailTask(this, currentFilename, currentTitle, (m_vPDF.getPageno() + 1), new Handler(), sku, onlyShop, currentFileID).execute();
        }
    }

    private void showBlockedFeaturesMessage(String messageVariable) {
        // The shared template's £ placeholder is replaced with the feature-specific text.
        MobileReplicaDialog dialog = new MobileReplicaDialog(this, getString(R.string.blocked_features_message).replace("£", messageVariable));
        dialog.show();
    }

    /**
     * Leaves search mode, clears highlights and the query, notifies any close-activity callback
     * held by PDFController, and hides the search buttons. Errors are swallowed.
     */
    private void closeSearch() {
        try {
            // Cleared first, so search mode is off even if a later step throws.
            searching = false;
            m_vPDF.getPDFViewer().vFindEnd();
            searchView.setQuery("", false);
            if (PDFController.getInstance().getCloseActivityCallback() != null)
                PDFController.getInstance().getCloseActivityCallback().onCloseActivity();

            mSearchActionsHolder = (RelativeLayout) findViewById(R.id.search_actions_holder);
            mSearchActionsHolder.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * pageNum from the results list is 1-based and is converted to an index for
     * renderSearchResultPage.
     */
    @Override
    public void onSearchResultItemSelected(int pageNum) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        renderSearchResultPage(pageNum - 1);
    }

    /**
     * Takes a 0-based index: zooms out to the minimum scale if needed, moves there, highlights the
     * matches, and refreshes the search buttons against the new searchedPageNo.
     */
    private void renderSearchResultPage(int srchPageIndex) {
        // Scale is only lowered, never raised, when showing a result.
        if (m_vPDF.getPDFViewer().vGetScale() > m_vPDF.getPDFViewer().vGetMinScale())
            m_vPDF.PDFSetScale(m_vPDF.getPDFViewer().vGetMinScale());
        m_vPDF.PDFGotoPage(srchPageIndex);
        m_vPDF.PDFFindStart(searchQuery, false, false, srchPageIndex);
        m_vPDF.findAll();
        setTitle();
        searchedPageNo = srchPageIndex + 1;
        // -1 makes showSearchActionBar find searchedPageNo in the results instead of comparing a
        // given page to the first and last result.
        showSearchActionBar(-1);
    }

    /**
     * Shows the search buttons, rewires their listeners on each call, and sets prev/next enabled
     * state. The results vector is treated as ascending by page, with the first and last entries
     * as bounds. An empty vector leaves the buttons as they were.
     */
    private void showSearchActionBar(int pageno) {
        mSearchActionsHolder = (RelativeLayout) findViewById(R.id.search_actions_holder);
        mSearchActionsHolder.setVisibility(View.VISIBLE);
        mClose = (FloatingActionButton) mSearchActionsHolder.findViewById(R.id.action_close);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        mPrev = (FloatingActionButton) mSearchActionsHolder.findViewById(R.id.action_prev);
        mPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSearchResult(false);
            }
        });

        mNext = (FloatingActionButton) mSearchActionsHolder.findViewById(R.id.action_next);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSearchResult(true);
            }
        });

        Vector<PDFSearchResult> results = PDFController.getInstance().getSearchResultsVector();
        for (int i = 0; i < results.size(); i++) {
            PDFSearchResult current = results.get(i);
            // A given page only matters against the first and last result, so the loop always
            // stops on its first pass. With results on pages 3, 8 and 15: page 8 enables both, 15
            // or more disables next, and 3 or less disables prev.
            if (pageno != -1) {
                if (pageno > results.get(0).getPageNumber() && pageno < results.get(results.size() - 1).getPageNumber()) {
                    mPrev.setIcon(R.drawable.ic_chevron_left_white_24dp);
                    mPrev.setEnabled(true);
                    mNext.setIcon(R.drawable.ic_chevron_right_white_24dp);
                    mNext.setEnabled(true);
                } else if (pageno >= results.get(results.size() - 1).getPageNumber()) {
                    mPrev.setIcon(R.drawable.ic_chevron_left_white_24dp);
                    mPrev.setEnabled(true);
                    mNext.setIcon(R.drawable.ic_chevron_right_grey600_24dp);
                    mNext.setEnabled(false);
                } else if (pageno <= results.get(0).getPageNumber()) {
                    mPrev.setIcon(R.drawable.ic_chevron_left_grey600_24dp);
                    mPrev.setEnabled(false);
                    mNext.setIcon(R.drawable.ic_chevron_right_white_24dp);
                    mNext.setEnabled(true);
                }

                if (results.size() == 1 && results.get(0).getPageNumber() == pageno) {
                    mPrev.setIcon(R.drawable.ic_chevron_left_grey600_24dp);
                    mPrev.setEnabled(false);
                    mNext.setIcon(R.drawable.ic_chevron_right_grey600_24dp);
                    mNext.setEnabled(false);
                }
                break;
            } else if (current.getPageNumber() == searchedPageNo) {
                // Without a given page, only an entry equal to searchedPageNo changes the buttons;
                // if none matches they keep their previous state.
                mPrev.setIcon(R.drawable.ic_chevron_left_white_24dp);
                mPrev.setEnabled(true);
                mNext.setIcon(R.drawable.ic_chevron_right_white_24dp);
                mNext.setEnabled(true);

                if (searchedPageNo == results.get(results.size() - 1).getPageNumber()) {
                    mNext.setIcon(R.drawable.ic_chevron_right_grey600_24dp);
                    mNext.setEnabled(false);
                }

                if (searchedPageNo == results.get(0).getPageNumber()) {
                    mPrev.setIcon(R.drawable.ic_chevron_left_grey600_24dp);
                    mPrev.setEnabled(false);
                }

                if (results.size() == 1 && results.get(0).getPageNumber() == searchedPageNo) {
                    mPrev.setIcon(R.drawable.ic_chevron_left_grey600_24dp);
                    mPrev.setEnabled(false);
                    mNext.setIcon(R.drawable.ic_chevron_right_grey600_24dp);
                    mNext.setEnabled(false);
                }
                break;
            }
        }

        // Opens the full result list for the same query.
        mSearch = (FloatingActionButton) mSearchActionsHolder.findViewById(R.id.action_search_list);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PDFReaderAct.this, PDFSearchResultActivity.class);
                intent.putExtra("QUERY", searchQuery);
                startActivity(intent);
            }
        });
    }

    /**
     * Jumps to the next or previous result page from the current page.
     */
    private void updateSearchResult(boolean next) {
        Vector<PDFSearchResult> results = PDFController.getInstance().getSearchResultsVector();
        int pageNum = m_vPDF.getPageno() + 1;
        int step = 1;
        // Two pages show side by side in landscape dual view, so next must skip at least two
        // pages: from page 4 with results on 5 and 9, 5 is skipped and 9 is shown.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && Global.def_view == 6) {
            step = 2;
        }
        // Scans for the first result at or after the current page: next takes it if far enough
        // ahead, prev takes the one before it. With results 3, 8 and 15 on page 8, prev shows page
        // 3.
        for (int i = 0; i < results.size(); i++) {
            PDFSearchResult current = results.get(i);
            if (current.getPageNumber() >= pageNum) {
                if (next && current.getPageNumber() - pageNum >= step) {
                    renderSearchResultPage(current.getPageNumber() - 1);
                    break;
                } else if (!next && (i - 1 >= 0 || current.getPageNumber() < pageNum)) {
                    renderSearchResultPage(results.get(i - 1).getPageNumber() - 1);
                    break;
                }
            } else if (!next && m_vPDF.getPageno() > results.get(results.size() - 1).getPageNumber() - 1) {
                // When the current page lies past the last result, prev jumps to the last result:
                // from page 20 with results 3, 8 and 15 it shows page 15.
                renderSearchResultPage(results.get(results.size() - 1).getPageNumber() - 1);
                break;
            }
        }
    }

    /**
     * Linear scan with a 1-based page number; false for an empty vector.
     */
    private boolean doesPageExistInSearchResult(int pageNum) {
        Vector<PDFSearchResult> results = PDFController.getInstance().getSearchResultsVector();
        boolean result = false;
        for (int i = 0; i < results.size(); i++) {
            PDFSearchResult current = results.get(i);
            if (current.getPageNumber() == pageNum) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A thumbnail tap restarts the hide timer, so the chrome stays another 7 seconds.
     */
    @Override
    public void OnPageClicked(int pageno) {
        m_vPDF.PDFGotoPage(pageno);
        cancelActionBarTimer();
        startActionBarTimer();
    }

    /**
     * Scrolling stops auto-hide with no restart, so the chrome stays until the next thumbnail or
     * page tap.
     */
    @Override
    public void OnThumbsScrolled() {
        cancelActionBarTimer();
    }

    @Override
    public void OnPageModified(int pageno) {
    }

    /**
     * pageno is 0-based. The search buttons and highlights follow the new page; so do the
     * thumbnails, the toast and the floating menu. A pending note for this page opens.
     */
    @Override
    public void OnPageChanged(int pageno) {
        if (m_vPDF != null) {
            if (searching) {
                showSearchActionBar(pageno + 1);
                if (doesPageExistInSearchResult(pageno + 1)) {
                    m_vPDF.PDFFindStart(searchQuery, false, false, pageno);
                    m_vPDF.findAll();
                }
            }
            // Thumbnails only follow while visible; showThumbsView syncs them when they reappear.
            if (m_vThumb != null && m_vThumb.getVisibility() == View.VISIBLE) m_vThumb.thumbGotoPage(pageno);
            showToastWithPageNumber(pageno);
            mActionMenu.collapse();
            if (openNoteD && pageNumD == pageno + 1) {
                handleNoteAction(pageNumD);
                openNoteD = false;
            }
        }
    }

    @Override
    public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot) {
    }

    @Override
    public void OnSelectEnd(String text) {
    }

    @Override
    public void OnOpenURI(String uri) {
    }

    @Override
    public void OnOpenMovie(String path) {
    }

    @Override
    public void OnOpenSound(int[] paras, String path) {
    }

    @Override
    public void OnOpenAttachment(String path) {
    }

    @Override
    public void OnOpen3D(String path) {
    }

    /**
     * These PDFView callbacks arrive here because onCreate passed this activity to PDFOpen, and
     * are forwarded to the reader.
     */
    @Override
    public void OnPDFPageChanged(int pageno) {
        if (m_vPDF != null) m_vPDF.OnPDFPageChanged(pageno);
    }

    /**
     * After the reader handles the double tap, OnPDFZoomEnd updates the button fade for the new
     * scale.
     */
    @Override
    public boolean OnPDFDoubleTapped(float x, float y) {
        boolean result = m_vPDF.OnPDFDoubleTapped(x, y);
        OnPDFZoomEnd();
        return result;
    }

    /**
     * Always consumes the tap: a link annotation is followed when annotations are enabled outside
     * preview mode; otherwise the tap toggles the chrome.
     */
    @Override
    public boolean OnPDFSingleTapped(float x, float y) {
        Page.Annotation annot = m_vPDF.getAnnotationFromPointOnClickAnnot(x, y);
        // type 2: link annotation
        if (annot != null && annot.GetType() == 2 && getResources().getBoolean(R.bool.enable_pdf_annotations) && !blockAllFeatures) {
            vibrate(100);
            m_vPDF.handletAnnotLink();
        } else if (m_vThumb != null && m_vThumb.getVisibility() == View.VISIBLE)
            hideThumbsView(false);
        else if (m_vThumb != null && m_vThumb.getVisibility() == View.GONE)
            showThumbsView();

        return true;
    }

    /**
     * Works only when annotations are enabled and no action mode is open. A highlight under the
     * finger opens delete mode; anything else starts text selection. The action mode is then
     * started from the toolbar.
     */
    @Override
    public void OnPDFLongPressed(float x, float y) {

        if (getResources().getBoolean(R.bool.enable_pdf_annotations) && mActionMode == null) {
            vibrate(100);
            Page.Annotation annot = m_vPDF.getAnnotationFromPoint(x, y);
            // type 9: highlight annotation
            if (annot != null && annot.GetType() == 9) {
                annotClicked = true;
                m_vPDF.handletAnnotLongPressed();
            } else
                m_vPDF.PDFSetSelect();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            mActionMode = toolbar.startActionMode(mActionModeCallback);
        }
    }

    @Override
    public void OnPDFShowPressed(float x, float y) {
    }

    @Override
    public void OnPDFSelectEnd() {
    }

    /**
     * Fades the floating menu and search buttons as the page zooms in, using min scale m and zoom
     * step s.
     */
    @Override
    public void OnPDFZoomEnd() {
        try {
            TypedValue outValue = new TypedValue();
            getResources().getValue(R.dimen.pdf_zoom_step, outValue, true);
            PDFView mView = m_vPDF.getPDFViewer();
            float mZoomFactor = mView.vGetMinScale() + outValue.getFloat();
            // At or above m+s alpha is 0.57, at or below m it is 1, and in between it is
            // (m+s)/scale*0.57.
            if (mView.vGetScale() >= mZoomFactor) {
                float mAlpha = 0.57f;
                mActionMenu.setAlpha(mAlpha);
                if (searching && mSearchActionsHolder != null) mSearchActionsHolder.setAlpha(mAlpha);
            } else if (mView.vGetScale() <= mView.vGetMinScale()) {
                float mAlpha = 1f;
                mActionMenu.setAlpha(mAlpha);
                if (searching && mSearchActionsHolder != null) mSearchActionsHolder.setAlpha(mAlpha);
            } else {
                // With m 1, s 0.5 and scale 1.2 this gives 1.5/1.2*0.57 = 0.7125; just above m it
                // nears (m+s)/m*0.57.
                float mAlpha = (mZoomFactor / mView.vGetScale()) * 0.57f;
                mActionMenu.setAlpha(mAlpha);
                if (searching && mSearchActionsHolder != null) mSearchActionsHolder.setAlpha(mAlpha);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Returning true consumes the fling so the reader does not turn the page.
     */
    @Override
    public boolean OnPDFFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        // A leftward swipe, where the start x exceeds the end x, on the last sample page index
        // opens the purchase dialog instead of paging.
        if (samplePages > 0 && m_vPDF.getPageno() == samplePages - 1 && e1.getX() > e2.getX()) {
            handlePreviewMode();
            result = true;
        } else if (e1.getX() < 50) {
            // Flings starting within 50 pixels of the left edge are consumed without any action.
            result = true;
        }
        return result;
    }

    @Override
    public void OnPDFFound(boolean found) {
        if (m_vPDF != null) m_vPDF.OnPDFFound(found);
    }

    @Override
    public void OnPDFInvalidate(boolean post) {
        if (m_vPDF != null) m_vPDF.OnPDFInvalidate(post);
    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
        if (m_vPDF != null) m_vPDF.OnPDFPageDisplayed(canvas, vpage);
    }


    @Override
    public void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2) {
    }

    /**
     * Sets the 1-based page that showSearchActionBar(-1) looks up in the results.
     */
    public void setSearchedPageNo(int searchedPageNo) {
        this.searchedPageNo = searchedPageNo;
    }

    /**
     * Uses the platform Vibrator service, which needs the VIBRATE permission.
     */
    private void vibrate(int milliseconds) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    /**
     * Builds the share text and a cover image of page 0, then hands them to the chosen helper.
     * Preview mode shows the mail-blocked message here as well. Exceptions are swallowed.
     */
    private void handleShareAction(int shareType) {
        try {
            if (blockAllFeatures) {
                showBlockedFeaturesMessage(getString(R.string.mail_blocked_message));
            } else {
                // § is replaced by the issue title and £ by the app name in the share template.
                String message = getString(R.string.share_browsing_message).replace("§", currentTitle).replace("£", getString(R.string.app_name));
                Bitmap coverBitmap;
                switch (shareType) {
                    case 1: {
                        // Facebook uses factor 0.8f for the cover image; Twitter and LinkedIn use
                        // 1.5f.
                        coverBitmap = PDFController.getInstance().createImageAttachmentBitmap(this, currentFilename, 0, 0.8f, sku, onlyShop, currentFileID);
                        ShareHandler.shareViaFacebook(this, mFBCallbackManager, "book", "app_namespace:browse", currentTitle, "http://shop.example/mobile-apps", coverBitmap);
                        break;
                    }
                    case 2:
                        coverBitmap = PDFController.getInstance().createImageAttachmentBitmap(this, currentFilename, 0, 1.5f, sku, onlyShop, currentFileID);
                        ShareHandler.shareViaTwitter(this, message, coverBitmap);
                        break;
                    case 3:
                        coverBitmap = PDFController.getInstance().createImageAttachmentBitmap(this, currentFilename, 0, 1.5f, sku, onlyShop, currentFileID);
                        ShareHandler.shareViaLinkedin(this, message, coverBitmap);
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * OK only dismisses the dialog; the purchase button sets the shared DataHolder flag and
     * finishes this activity.
     */
    private void handlePreviewMode() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DataHolder.mStartPurchaseProcedures = true;
                finish();
            }
        };
        MobileReplicaDialog dialog = new MobileReplicaDialog(this, getString(R.string.blocked_features_message).replace("£", getString(R.string.view_all_pdf_blocked_message)), getString(R.string.button_ok), null, getString(R.string.purchase_btn), listener);
        dialog.show();
    }

    /**
     * Interval and total are both 7000 ms, so onTick does nothing useful and only onFinish
     * matters.
     */
    private void startActionBarTimer() {
        final long mActionBarTimerCountDown = 7000;
        mActionBarTimer = new CountDownTimer(mActionBarTimerCountDown, mActionBarTimerCountDown) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Not forced, so a tutorial on screen keeps the chrome visible.
                hideThumbsView(false);
            }
        }.start();
    }

    /**
     * Null-safe, and clearing the field lets later calls know no timer runs.
     */
    private void cancelActionBarTimer() {
        if (mActionBarTimer != null) {
            mActionBarTimer.cancel();
            mActionBarTimer = null;
        }
    }

    /**
     * Runs before the floating menu expands, so its labels and colours reflect the current page's
     * bookmark and note.
     */
    private void changeFloatingActionButtonsLabel() {
        int pageIndex = m_vPDF.getPageno();
        FloatingActionButton bookmarksAction = (FloatingActionButton) findViewById(R.id.action_bookmarks);
        FloatingActionButton notesAction = (FloatingActionButton) findViewById(R.id.action_note);
        if (PDFController.getInstance().doesBookmarkExists(this, currentFilename, (pageIndex + 1))) {
            bookmarksAction.setTitle(getString(R.string.menu_remove_bookmark));
            bookmarksAction.setColorNormalResId(R.color.floating_btn_status_changed);
            bookmarksAction.setColorPressedResId(R.color.floating_btn_status_changed);

        } else {
            bookmarksAction.setTitle(getString(R.string.menu_add_bookmark));
            bookmarksAction.setColorNormalResId(R.color.floating_btn_bg);
            bookmarksAction.setColorPressedResId(R.color.floating_btn_bg);
        }

        String pageNote = PDFController.getInstance().getPageNote(this, currentFilename, (pageIndex + 1));
        // Null and empty text both count as no note.
        if (pageNote != null && !pageNote.equals("")) {
            notesAction.setTitle(getString(R.string.modify_note));
            notesAction.setColorNormalResId(R.color.floating_btn_status_changed);
            notesAction.setColorPressedResId(R.color.floating_btn_status_changed);
        } else {
            notesAction.setTitle(getString(R.string.add_note));
            notesAction.setColorNormalResId(R.color.floating_btn_bg);
            notesAction.setColorPressedResId(R.color.floating_btn_bg);
        }
        // Label views are rebuilt so the new titles appear.
        mActionMenu.createLabels();
    }

    /**
     * Wires the bookmark and note buttons and their label views to the same actions, and refreshes
     * the labels before each expansion.
     */
    private void initFloatingActionButtons() {
        // Bookmarks
        FloatingActionButton bookmarksAction = (FloatingActionButton) findViewById(R.id.action_bookmarks);
        bookmarksAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the tutorial shows, a click only collapses the menu.
                if (mReaderShowCaseView == null || !mReaderShowCaseView.isShown())
                    handleBookmarkAction();

                mActionMenu.collapse();
            }
        });
        bookmarksAction.getLabelView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReaderShowCaseView == null || !mReaderShowCaseView.isShown())
                    handleBookmarkAction();

                mActionMenu.collapse();
            }
        });

        // Notes
        FloatingActionButton notesAction = (FloatingActionButton) findViewById(R.id.action_note);
        notesAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mReaderShowCaseView == null || !mReaderShowCaseView.isShown())
                    handleNoteAction(m_vPDF.getPageno() + 1);

                mActionMenu.collapse();
            }
        });
        notesAction.getLabelView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReaderShowCaseView == null || !mReaderShowCaseView.isShown())
                    handleNoteAction(m_vPDF.getPageno() + 1);

                mActionMenu.collapse();
            }
        });

        // Menu
        mActionMenu = (FloatingActionsMenu) findViewById(R.id.floating_btn_actions);
        // Labels are rebuilt on every expansion, so they track bookmark and note changes made
        // while the menu was closed.
        mActionMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onPreMenuExpanded() {
                changeFloatingActionButtonsLabel();
            }

            @Override
            public void onMenuExpanded() {

            }

            @Override
            public void onMenuCollapsed() {

            }
        });
    }

    /**
     * Builds the tutorial overlay; forceShow skips the single-shot check, as the help item and
     * configuration changes need.
     */
    private void initShowCaseView(boolean forceShow) {
        mCaseViewCounter = 0;
        ShowcaseView.Builder mReaderCaseViewBuilder = new ShowcaseView.Builder(this);
        mReaderCaseViewBuilder.setStyle(R.style.MRShowcaseTheme);
        mReaderCaseViewBuilder.setTarget(Target.NONE);
        if (isSamsungS6()) {
            mReaderCaseViewBuilder.setContentTitle(R.string.case_1_reader_title_S6);
            mReaderCaseViewBuilder.setContentText(R.string.case_1_reader_message_S6);
        } else {
            mReaderCaseViewBuilder.setContentTitle(R.string.case_1_reader_title);
            mReaderCaseViewBuilder.setContentText(R.string.case_1_reader_message);
        }
        // singleShot(44) makes the library show this tutorial only once for that ID; on later
        // launches the built view is not showing, which onCreate checks.
        if (!forceShow)
            mReaderCaseViewBuilder.singleShot(44);
        mReaderCaseViewBuilder.setOnClickListener(mShowCaseClickListener);

        // When isSamsungS6() is true the tutorial has one step, so its button reads close instead
        // of next.
        mReaderShowCaseView = mReaderCaseViewBuilder.build();
        if (isSamsungS6())
            mReaderShowCaseView.setButtonText(getString(R.string.drawer_close));
        else
            mReaderShowCaseView.setButtonText(getString(R.string.next));
    }

    /**
     * Advances the tutorial on each click of its button, using mCaseViewCounter.
     */
    private View.OnClickListener mShowCaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isSamsungS6()) {
                // With isSamsungS6() true the first click hides the tutorial and forces the chrome
                // away; later clicks only raise the counter.
                switch (mCaseViewCounter) {
                    case 0:
                        try {
                            mReaderShowCaseView.hide();
                            hideThumbsView(true);
                        } catch (Exception e) {
                        }
                        break;
                }
                mCaseViewCounter++;
            } else {
                switch (mCaseViewCounter) {
                    case 0:
                        // Second step: spotlight the toolbar's search item.
                        mReaderShowCaseView.setShowcase(new ViewTarget(mToolbar.findViewById(R.id.menu_search)), true);
                        mReaderShowCaseView.setContentTitle(getString(R.string.case_2_reader_title));
                        mReaderShowCaseView.setContentText(getString(R.string.case_2_reader_message));
                        break;
                    case 1:
                        // Third step: hide the chrome, spotlight the floating button anchor, and
                        // move the close button to the bottom left.
                        hideThumbsView(true);
                        mReaderShowCaseView.setShowcase(new ViewTarget(findViewById(R.id.float_btn_show_case)), true);
                        mReaderShowCaseView.setContentTitle(getString(R.string.case_3_reader_title));
                        mReaderShowCaseView.setContentText(getString(R.string.case_3_reader_message));
                        mReaderShowCaseView.setButtonText(getString(R.string.drawer_close));
                        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        // 12 dp in pixels, e.g. 36 px at density 3.0.
                        int margin = Float.valueOf(12 * getResources().getDisplayMetrics().density).intValue();
                        lps.setMargins(margin, margin, margin, margin);
                        mReaderShowCaseView.setButtonPosition(lps);
                        break;
                    // The last click hides the tutorial; later clicks only raise the counter.
                    case 2:
                        try {
                            mReaderShowCaseView.hide();
                        } catch (Exception e) {
                        }
                        break;
                }
                mCaseViewCounter++;
            }
        }
    };

    /**
     * True when the manufacturer string matches ignoring case and Build.MODEL occurs anywhere in
     * the fixed pipe-separated list.
     */
    private boolean isSamsungS6() {
        String phoneModel = "|SM-G920F|SM-G920I|SM-G920X|SAMSUNG-SM-G920AZ|SAMSUNG-SM-G920A|SM-G920W8|SM-G9200|SM-G9208|SM-G9209|SM-G920K|SM-G920L|SM-G920T1|SM-G920S|SM-G920P|SM-G920T|SM-G920R4|SM-G920V|SCV31|SM-G925F|SM-G925I|SM-G925X|SAMSUNG-SM-G925A|SM-G925W8|SM-G9250|SM-G925K|SM-G925L|SM-G925S|SM-G925P|SM-G925T|SM-G925R4|SM-G925V|";
        // The model is quoted, so regex characters in it are literal; find() matches substrings,
        // so "SM-G920" matches inside "SM-G920F".
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung") && Pattern.compile(Pattern.quote(android.os.Build.MODEL), Pattern.CASE_INSENSITIVE).matcher(phoneModel).find();
    }
}
