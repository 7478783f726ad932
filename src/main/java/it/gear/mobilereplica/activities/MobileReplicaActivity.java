/*
 * Runs the app's main screen: a toolbar, a navigation drawer of sections, and one content fragment
 * at a time for the edicola, the scaffale and the bookmarks and notes. A drawer click on a
 * fragment section is queued in the drawer toggle, and the fragment is swapped in onDrawerClosed
 * through setFragment and handleFragmentsNavigation. Most checks read the content fragment at
 * index 0 of the fragment manager's list, or the position of mCurrentSection (0 edicola, 1
 * scaffale, 2 bookmarks). onPause stores the pause time, and onStart restarts the app from its
 * launcher entry once 30 minutes have passed. The toolbar and its auto-hide counters are static,
 * so the static onMainContentScrolled can drive them without an instance.
 */
package it.gear.mobilereplica.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.gear.gcm.GearGcmManager;
import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.fragments.BookmarksNotesFragment;
import it.gear.mobilereplica.fragments.EdicolaFragment;
import it.gear.mobilereplica.fragments.ScaffaleFragment;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.tasks.DeviceStatusTask;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.tasks.RegisterUserTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.SocialHandler;
import it.gear.mobilereplica.utils.exceptionhandler.ExceptionHandler;
import it.gear.mobilereplica.widgets.materialdrawer.MaterialActionBarDrawerToggle;
import it.gear.mobilereplica.widgets.materialdrawer.MaterialDrawerSection;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Activity principale: gestisce la toolbar, il drawer di navigazione e i fragment
 * di edicola, scaffale e segnalibri/note.
 */
public class MobileReplicaActivity extends ActionBarActivity {


    static {
            // Runs once, when the class is first initialised and before any instance exists. If
            // the native library cannot be found, System.loadLibrary throws UnsatisfiedLinkError
            // and the class cannot be used at all.
            System.loadLibrary("rdpdf");
    }

    //The drawer layout
    private DrawerLayout mDrawerLayout;

    //The drawer container and sections
    private RelativeLayout mDrawer;
    /**
     * Scrolling list of the top sections and divisors. The bottom sections are also moved in here
     * when the whole drawer is taller than the screen.
     */
    private LinearLayout mDrawerSections;
    /**
     * Fixed footer that holds the bottom sections while they fit. It is emptied when they are
     * moved into mDrawerSections.
     */
    private LinearLayout mBottomSections;
    private ImageView mUsercover;
    /**
     * Header area that shows the login text and, on click, opens either the logout flow or the
     * login and registration flow.
     */
    private RelativeLayout mUserLoginSec;
    /**
     * The "press again to close" toast, kept so a second back press within the interval can cancel
     * it before the activity closes.
     */
    private Toast closeToast;
    /**
     * Step index of the main showcase tour. Each tour click runs the case for the current value
     * and then adds one, covering steps 0 to 6.
     */
    private int mCaseViewCounter = 0;
    /**
     * Set in onCreateOptionsMenu and null until then, so both progress methods check it before
     * use.
     */
    private Menu mainMenu;
    /**
     * Static, so every instance shares one Bundle through getBundle and setBundle. This class only
     * stores it.
     */
    private static Bundle bundle = new Bundle();
    /**
     * Sections in the order they were added. addSection gives each one its index in this list as
     * its position, which setSelectedSection and the order listener depend on.
     */
    private List<MaterialDrawerSection> mSectionList;
    /**
     * Footer sections. Their positions start at 10000, so syncSectionsState never mistakes one of
     * them for a top section.
     */
    private List<MaterialDrawerSection> mBottomSectionList;
    /**
     * Besides driving the drawer indicator, this object holds the section requested by a click
     * until the drawer finishes closing.
     */
    private MaterialActionBarDrawerToggle mDrawerToggle;

    //The toolbar elements
    private static Toolbar mToolbar;

    //Data to auto hide the toolbar on scroll
    private static int mActionBarAutoHideMinY = 0;
    /**
     * Scroll accumulated in one direction. It is reset whenever a scroll delta has the opposite
     * sign.
     */
    private static int mActionBarAutoHideSignal = 0;
    /**
     * Largest scroll delta, in pixels, that is counted in a single call. Larger moves are clamped
     * to plus or minus this value.
     */
    private static int mActionBarAutoHideSensivity = 0;
    /**
     * Last state applied to the toolbar, so the animation only runs when the state actually
     * changes.
     */
    private static boolean mActionBarShown = true; //Default should be true

    //Defines the selected section
    private MaterialDrawerSection mCurrentSection;
    /**
     * 0 or 1, chosen by selectDefaultSection. Tour step 4 compares it with the current section to
     * return to the landing section.
     */
    private int mDefaultSection;

    //Defines the static section
    private MaterialDrawerSection mEdicolaSection;
    /**
     * The first three sections keep positions 0, 1 and 2. Code across the class tests these
     * numbers directly, so they must be added first and in this order.
     */
    private MaterialDrawerSection mLibrarySection;
    private MaterialDrawerSection mFavNoteSection;
    private MaterialDrawerSection mGuideSection;
    private MaterialDrawerSection mInfoSection;

    //Defines the order and dates section
    private int mEdicolaLastOrder = MRConstants.ORDER_BY_DATE;
    /**
     * Last order applied to the scaffale. Clicking the same order again does nothing, and
     * returning to the scaffale highlights this order.
     */
    private int mLibraryLastOrder = MRConstants.ORDER_BY_DATE;
    /**
     * Header of the order group. It is a listener-type section with no target, so clicking it only
     * closes the drawer.
     */
    private MaterialDrawerSection mOrderSection;
    /**
     * The three order subsections share mOrderSectionListener. The order passed to the fragments
     * is each subsection's list position: 4, 5 and 6 for category, date and title when the group
     * is built. highlightCorrectOrder compares that value against the MRConstants order values.
     */
    private MaterialDrawerSection mCatSubSection;
    private MaterialDrawerSection mDateSubSection;
    private MaterialDrawerSection mTitleSubSection;
    /**
     * Generated view id of the divisor after the order group, so showHideOrderSection can hide it
     * together with the group.
     */
    private int mOrderSectionId;

    //Flag to reset the scaffale
    private static boolean shouldResetScaffale = false;

    /** The uncaught exception handler of the system, read before the app sets its own: it ends the app. */
    private static Thread.UncaughtExceptionHandler systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    //Time of the last back press, used to confirm the closing of the app
    private long lastBackPressTime = 0;

    //Showcase view to present the features of the app
    private ShowcaseView mMainShowCaseView;
    /**
     * Tip overlay for the edicola, built by showEdicolaCaseView. It is rebuilt after a rotation
     * and counts as a shown showcase for isMainCaseViewShown.
     */
    private ShowcaseView mEdicolaShowCase;
    /**
     * Set at tour step 4 when the edicola has no tip to show, so that step 5 hides the tour
     * instead of moving to the edicola item.
     */
    private boolean mShouldHideCaseView = false;

    //Social button
    private SocialHandler socialHandler;
    /**
     * Single social button, used when exactly one social item is stored. The floating menu next to
     * it is hidden in that case.
     */
    private FloatingActionButton mSocialFABOne;
    private FloatingActionsMenu mSocialFABMore;


    /**
     * Holds the EasyTracker instance used to send the destroy and new-login events.
     */
    protected EasyTracker finishTracker = null;

    /**
     * Builds the screen in a set order. The content view and toolbar come first, because
     * setSupportActionBar, the social buttons and the tour all read those views. The crash handler
     * and push registration follow. The drawer is built before selectDefaultSection, which reads
     * mSectionList, and the tour is started last, once the toolbar buttons exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //Setup the toolbar
        mToolbar = (Toolbar)  findViewById(R.id.toolbar);
        // After this call, the toolbar serves as the action bar, so the menu and the home button
        // below attach to it.
        setSupportActionBar(mToolbar);

        //Init the social floating button
        mSocialFABOne = (FloatingActionButton) findViewById(R.id.floating_btn_one_social);
        mSocialFABMore = (FloatingActionsMenu) findViewById(R.id.floating_btn_more_social);

        //Load And show social button
        if (getResources().getBoolean(R.bool.show_twitter)) {
            // handleSocial reads the two button fields assigned just above, so it must run after
            // them.
            handleSocial();
        }

        //Values used to auto hide the toolbar
        mActionBarAutoHideMinY = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_min_y);
        // Both values are converted to pixels here, so the scroll amounts passed to
        // onMainContentScrolled are compared in pixels.
        mActionBarAutoHideSensivity = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_sensivity);

        // Set up an uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                // Installed process-wide for every thread; the exception reporter registered
                // below saves the crash's trace first, then hands it on to this handler. A crash
                // of the main thread has ended its looper, so the system's handler ends the app;
                // another thread's crash shows the dialog on the main thread.
                if (t == Looper.getMainLooper().getThread()) {
                    if (systemExceptionHandler != null) systemExceptionHandler.uncaughtException(t, ex);
                    return;
                }
                // The dialog has to be created on the main thread, so the crash of another thread
                // is posted there. That thread ends once this handler returns, and OK on the
                // dialog finishes this activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MobileReplicaDialog unhandledException = new MobileReplicaDialog(
                                MobileReplicaActivity.this,
                                getString(R.string.unhandled_exception_message),
                                getString(R.string.button_ok),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });
                        unhandledException.show();
                    }
                });
            }
        });

        //Register the exception reporter
        ExceptionHandler.register(this, "http://dr.example/trace/index.php");

        // Registration happens only when push is enabled. onResume resumes the same service under
        // the same flag.
        if (getResources().getBoolean(R.bool.enable_push_notification)) {
            //Start the notification service or activate it in case is already started
            GearGcmManager.getInstance().takeOffWithSenderID(
                    this,
                    "GCM_SENDER_ID",
                    "http://gcm.example/pushserver/console/android/register.php"
            );
        }


        //Setup The Drawer
        initDrawerLayout();
        // Needs the sections built by initDrawerLayout, because it picks one from mSectionList and
        // shows its fragment.
        selectDefaultSection();

        //The edicola starts in the order saved at the last start (LoadEdicolaLevel1Task)
        mEdicolaLastOrder = DataHolder.currentOrder;
        // The subsection fields are only assigned when the order group is built, so the highlight
        // is guarded by the same flag.
        if(getResources().getBoolean(R.bool.handle_order_by)){
            highlightCorrectOrder(mEdicolaLastOrder);
        }

        //Show the case view presenting the features of the app
        initMainShowCaseView();
    }

    /**
     * Synchronising after onCreate's state restore makes the drawer indicator match whether the
     * drawer came back open or closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    /**
     * Restart all in case the session expired (30 minutes after pause)
     */
    @Override
    protected void onStart() {
        // Runs before super.onStart and reads the time stored by onPause. When it starts the
        // launcher intent, the rest of onStart still runs for this instance.
        checkSessionState();

        super.onStart();

        //Tracker
        if (getResources().getBoolean(R.bool.use_easy_tracker)) {
            // Paired with activityStop in onStop under the same flag, so every start is matched by
            // a stop.
            EasyTracker.getInstance(this).activityStart(this);
        }

        //Show the scaffale main level when requested by the intent
        if (getIntent().getBooleanExtra("OpenScaffale", false)) {
            // A request to open the scaffale switches away only from the edicola, at position 0.
            // The bookmarks section is left as it is.
            if (mCurrentSection.getPosition() == 0) {
                setSelectedSection(1);
            }
            // The extra is removed so that a later onStart with the same intent does not switch
            // sections again.
            getIntent().removeExtra("OpenScaffale");
        }

        //Go to the section requested through the DataHolder
        if (DataHolder.isGoToEdicola()) {
            // The DataHolder flags act once: each is cleared after its switch. When both are set,
            // the edicola wins and the scaffale flag stays set for the next start.
            setSelectedSection(0);
            DataHolder.setGoToEdicola(false);
        } else if (DataHolder.isGoToScaffale()) {
            setSelectedSection(1);
            DataHolder.setGoToScaffale(false);
        }


    }

    /**
     * Stops the tracker under the same flag that onStart used to start it.
     */
    @Override
    protected void onStop() {
        //Tracker: stopped as often as onStart started it
        if (getResources().getBoolean(R.bool.use_easy_tracker)) {
            EasyTracker.getInstance(this).activityStop(this);
        }

        super.onStop();
    }

    /**
     * commit() writes synchronously, so the pause time is stored before the activity goes further
     * into the background. checkSessionState measures from it.
     */
    @Override
    protected void onPause() {

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("PauseTime", System.currentTimeMillis());
        editor.commit();

        super.onPause();
    }

    /**
     * Resumes the push service started in onCreate, under the same flag.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (getResources().getBoolean(R.bool.enable_push_notification)) {
            //Resume the push service
            GearGcmManager.getInstance().resumeFlight();
        }

    }

    /**
     * Requests with code 1245975 go to PurchaseManager. Code 11111, or any other result while an
     * EdicolaFragment is first in the fragment list, is passed to that fragment. Other results are
     * dropped here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (requestCode == 1245975) {
            PurchaseManager.handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 11111 || (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().get(0) instanceof EdicolaFragment)) {
            EdicolaFragment edicolaFragment = (EdicolaFragment) getSupportFragmentManager().getFragments().get(0);
            edicolaFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The destroy event is sent before super.onDestroy, while the activity and its string
     * resources are still available.
     */
    @Override
    protected void onDestroy() {
        //Tracker
        if (getResources().getBoolean(R.bool.use_easy_tracker)) {
            finishTracker = EasyTracker.getInstance(this);
            finishTracker.send(MapBuilder.createEvent(
                    getString(R.string.ga_mobile_replica),
                    getString(R.string.ga_destroy),
                    getString(R.string.ga_destroy_msg),
                    null).build());
        }

        super.onDestroy();


    }

    /**
     * Four steps follow a configuration change. A visible edicola tip is hidden and rebuilt 150 ms
     * later. The change is passed to the drawer toggle. The drawer header is measured again, and
     * the footer sections are moved to wherever they now fit. An open social dialog is reopened.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mEdicolaShowCase != null && mEdicolaShowCase.isShown()) {
            mEdicolaShowCase.hide();    //Hide the case view
            // The Handler is bound to the main looper, because this callback runs on the main
            // thread. The delay gives the new layout a chance to complete before the tip is built.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    showEdicolaCaseView();
                }
            }, 150);
        }

        // Without this, the drawer indicator would keep the sizes of the old configuration.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);

        // Measuring has to wait for the next layout, because the drawer width is not updated yet
        // inside this callback.
        if (mDrawer != null) {

            // First set the variables post drawer sheet inflation
            ViewTreeObserver vto = mDrawer.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    int width = mDrawer.getWidth();
                    float density = getResources().getDisplayMetrics().density;
                    // The header is 16:9 of the drawer width using integer math. For example, a
                    // width of 1080 px gives 1080 * 9 / 16 = 607 px.
                    int headerheight = width * 9 / 16;

                    // From Lollipop, 24 dp is added to the cover itself, which is 72 px at density
                    // 3, so 607 becomes 679.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        headerheight += (int) (24 * density);

                    mUsercover.setLayoutParams(new RelativeLayout.LayoutParams(-1, headerheight));

                    // Below KitKat, 25 dp is added only to the height used in the fit check, not
                    // to the cover.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        headerheight += (int) (25 * density);


                    // Get the total height of the drawer with all sections
                    int heightDrawer = (int) (16 * density + 1 + headerheight + mDrawerSections.getHeight() +
                            48 * density * (mBottomSectionList.size()));

                    //And add the divisor as separation between the up sections list and the bottom fixed sections
                    View divisor = new View(MobileReplicaActivity.this);
                    // A new divisor is made on every pass, but it is only attached when views
                    // actually move.
                    divisor.setBackgroundColor(Color.parseColor("#e0e0e0")); // Color off all divisor in activity

                    // Check if it fits on the device
                    if (heightDrawer >= Common.getScreenHeight(MobileReplicaActivity.this)) {

                        // A non-empty footer means the sections are still there and must be moved.
                        // An empty footer means they already sit at the end of the scrolling list.
                        if (mBottomSections.getChildCount() > 0) {
                            // removeAllViews detaches the section views first. addView throws if a
                            // child still has a parent, so this must come before the loop.
                            mBottomSections.removeAllViews();
                            LinearLayout.LayoutParams paramDivisor = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    1);
                            paramDivisor.setMargins(0, (int) (8 * density), 0, (int) (8 * density));
                            // This divisor uses the same 8 dp margins as addDivisor, matching the
                            // divisors of the top list.
                            mDrawerSections.addView(divisor, paramDivisor);

                            for (MaterialDrawerSection s : mBottomSectionList) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        (int) (48 * density));

                                // Each bottom section is 48 dp high. This matches the 48 dp per
                                // section counted in heightDrawer.
                                mDrawerSections.addView(s.getView(), params);
                            }

                        }
                    } else {
                        // When the drawer fits and the footer is empty, the bottom sections are
                        // moved back out of the scrolling list.
                        if (mBottomSections.getChildCount() == 0) {
                            // The two removals take off the divisor and the single bottom section
                            // added at the end of the list. That count holds because
                            // initDrawerSections puts only the about section in
                            // mBottomSectionList.
                            mDrawerSections.removeViewAt(mDrawerSections.getChildCount() - 1);
                            mDrawerSections.removeViewAt(mDrawerSections.getChildCount() - 1);

                            LinearLayout.LayoutParams paramDivisor = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    1);
                            // The footer divisor has no margins, unlike the one placed inside the
                            // scrolling list.
                            mBottomSections.addView(divisor, paramDivisor);

                            for (MaterialDrawerSection s : mBottomSectionList) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        (int) (48 * density));

                                mBottomSections.addView(s.getView(), params);
                            }
                        }

                    }

                    // Removing the listener makes this work run once per configuration change.
                    // Left registered, it would move the sections again on every layout pass.
                    ViewTreeObserver obs = mDrawer.getViewTreeObserver();
                    // The removal method was renamed in Jelly Bean, so older devices call the
                    // deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        //RECREATE THE SOCIAL handler
        if (getResources().getBoolean(R.bool.show_twitter)) {
            // The social dialog is rebuilt only when it is open. handleSocial returns at once here
            // because socialHandler is still set, so initDialog reopens the same handler for the
            // new configuration.
            if (socialHandler != null && socialHandler.isShowing()) {
                socialHandler.closeDialog();

                handleSocial();
                socialHandler.initDialog(MobileReplicaActivity.this);
            }
        }
    }

    /**
     * Activity.setTitle(int) passes its text through this method too, so every title, including
     * those set with resource ids, goes to the toolbar's own title view.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) mToolbar.findViewById(R.id.title)).setText(title);
    }

    /**
     * Static flag with no reader inside this class. It lives as long as the process, not the
     * activity.
     */
    public static boolean isShouldResetScaffale() {
        return shouldResetScaffale;
    }

    public static void setShouldResetScaffale(boolean shouldResetScaffale) {
        MobileReplicaActivity.shouldResetScaffale = shouldResetScaffale;
    }

    /**
     * The menu is kept so that showProgressInActionBar can toggle the progress item later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.digital_replica_menu, menu);

        mainMenu = menu;

        return true;
    }


    /**
     * On a top-level view, the drawer toggle handles the home icon and opens or closes the drawer.
     * On a child view the indicator is disabled, and home acts as back through
     * mToolbarToggleListener. Any other item falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        //Check if the home is a navigation icon (for details fragment)
        if (!isCurrentFragmentChild()) {
            // The toggle returns true only for the home item, so other items reach the super call
            // below.
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return result;
            }
        } else {
            int itemId = item.getItemId();
            switch (itemId) {
                case android.R.id.home:
                    mToolbarToggleListener.onClick(null);
                    return result;

            }
        }

        result = super.onOptionsItemSelected(item);
        return result;
    }


    /**
     * Runs after each invalidateOptionsMenu from the drawer callbacks. The menu is cleared while
     * the drawer is open. On child views the order group and the drawer indicator are hidden, so
     * the toolbar shows a back arrow.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clear menu if drawer is open
        if (mDrawerLayout.isDrawerOpen(mDrawer))
            menu.clear();

        //Check and handle the fragment that is to be shown with drawer or return buttons
        if (isCurrentFragmentChild()) {
            showHideOrderSection(false);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            showHideOrderSection(true);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }


        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Back is handled in layers. An open scaffale selection is closed first. Otherwise
     * applyBackAction may consume the press. Only when neither does is the purchase helper
     * disposed and the activity closed.
     */
    @Override
    public void onBackPressed() {
        boolean passBackEffect = false;

        //Close the selction menu for scaffale
        if (isLibraryCurrentSection()) {
            // Index 0 is the shown content fragment, because setFragment removes the previous
            // fragment before adding the new one.
            ScaffaleFragment scaffale = (ScaffaleFragment) getSupportFragmentManager().getFragments().get(0);

            if (scaffale != null && scaffale.actionMode != null && scaffale.isActionModeON) {
                scaffale.closeActionMode();
                passBackEffect = true;
            }
        }

        // applyBackAction is skipped after the action mode was closed, so one press never both
        // ends a selection and moves up a level.
        if (!passBackEffect && !applyBackAction(true)) {

            if (getResources().getBoolean(R.bool.enable_inapp_purchase))
                PurchaseManager.disposeIap();

            super.onBackPressed();
        }
    }

    /**
     * This is used to move out of a scaffale directory or the details views to the previous parent
     * with alert if need to
     *
     * @param backPressed true if called by the back button
     * @return true if the back action has been handled here
     */
    private boolean applyBackAction(boolean backPressed) {
        // Handles four cases in order: a scaffale sub-level returns to the top level; a running
        // edicola download shows a warning; an edicola sub-level restores the top-level list;
        // otherwise the two-press exit applies. The method returns true when the press is
        // consumed.
        boolean result = true;

        //Check and remove from the nolevel scaffale fragment what is shown
        if (isLibraryCurrentSection()) {
            ScaffaleFragment scaffale = (ScaffaleFragment) getSupportFragmentManager().getFragments().get(0);

            // isScaffaleActive false means a directory inside the scaffale is shown, so back moves
            // up to the top level.
            if (scaffale != null && !scaffale.isScaffaleActive()) {
                // The data is prepared again for the top level, then the fragment's own onStart is
                // called directly so its start-up work reruns before redrawing.
                scaffale.prepareScaffaleFragmentData(this, true);
                scaffale.updateDataToShow();
                scaffale.onStart();

                scaffale.invalidateFragment();

                // Restores the top-level title and drawer indicator that the sub-level had
                // replaced.
                setTitle(R.string.scaffale_title);
                mDrawerToggle.setDrawerIndicatorEnabled(true);

                return result;
            }
        } else if (mCurrentSection.getPosition() != 2 && getSupportFragmentManager().getFragments().get(0) instanceof EdicolaFragment) {
            EdicolaFragment edicola = (EdicolaFragment) getSupportFragmentManager().getFragments().get(0);

            // The fragment at index 0 was just checked to be an EdicolaFragment, so this cast is
            // what that check guards.
            if (edicola != null) {

                //DOWNLOAD WARNING ALSO ON BACK PRESS
                if (edicola.checkDownloadInProgress()) {
                    // While a download runs, the press is consumed and only the warning is shown,
                    // so the edicola stays on screen.
                    MobileReplicaDialog downloadWarning = new MobileReplicaDialog(
                            this,
                            getString(
                                    R.string.download_in_progess_warning
                            )
                    );
                    downloadWarning.show();
                    return result;
                }

                // edicolaActive false means a sub-level is shown. The full product list is
                // restored from the controller's backup before redrawing.
                if (!edicola.edicolaActive) {
                    DataHolder.mEdicolaProducts = MobileReplicaController.getEdicolaProductsBackup();
                    edicola.updateDataToShow();

                    setTitle(R.string.edicola_title);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);

                    return result;
                }
            }
        }

        // lastBackPressTime starts at 0, so the first press always shows the toast and records its
        // time. A second press before that time plus BACK_BUTTON_PRESS_INTERVAL reaches the else
        // branch and returns false, so the activity closes.
        if ((backPressed) && (lastBackPressTime < (System.currentTimeMillis() - MRConstants.BACK_BUTTON_PRESS_INTERVAL))) {
            closeToast = Toast.makeText(this, R.string.close_app_message, Toast.LENGTH_LONG);
            closeToast.show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            // The toast may still be on screen from the first press, so it is cancelled as the app
            // closes.
            if (closeToast != null)
                closeToast.cancel();
            result = false;
        }

        return result;
    }

    /**
     * Check the state of the session and reset in case 30 minutes passed
     */
    private void checkSessionState() {
        // Compares the current time with the pause time stored by onPause. Once 30 minutes have
        // passed, the app restarts from its launcher activity.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        // On a first start no time is stored, so the default is now and the difference is about
        // zero.
        long pauseTime = sharedPref.getLong("PauseTime", System.currentTimeMillis());
        long diff = System.currentTimeMillis() - pauseTime;

        // toMinutes truncates. A difference of 1,800,000 ms is 30 minutes and restarts the app;
        // 1,799,999 ms is 29 minutes and does not.
        if (TimeUnit.MILLISECONDS.toMinutes(diff) >= 30) {
            // Restart the app with splash and session reset
            Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // CLEAR_TASK together with NEW_TASK removes every activity of the task, this one
            // included, so the launcher activity starts on an empty task.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Static accessors: every instance of the activity reads and replaces one shared Bundle.
     */
    public static Bundle getBundle() {
        return bundle;
    }

    public static void setBundle(Bundle bundle) {
        MobileReplicaActivity.bundle = bundle;
    }


    /**
     * @brief Show or hide the progress bar in the actionbar
     * @param start
     */
    public void showProgressInActionBar(final boolean start){

        // new Handler() binds to the calling thread's looper, so callers need one, such as the
        // main thread. The visibility change runs on a later turn of that looper. If the menu has
        // not been created yet, the request is dropped.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The menu may lack the progress item, so the item is looked up before it is
                // changed.
                if(mainMenu != null && mainMenu.findItem(R.id.menuItemProgress) != null){
                    if(start){
                        mainMenu.findItem(R.id.menuItemProgress).setVisible(true);
                    }
                    else{
                        mainMenu.findItem(R.id.menuItemProgress).setVisible(false);
                    }
                }

            }
        });
    }

    /**
     * Return the status of progress bar in the actionbar
     */
    public boolean isProgressVisibleInActionBar(){
        // Returns false before onCreateOptionsMenu has run, or when the menu has no progress item.
        if(mainMenu != null && mainMenu.findItem(R.id.menuItemProgress) != null){
            return mainMenu.findItem(R.id.menuItemProgress).isVisible();
        }
        return false;
    }


    /**
     * Builds the drawer in order: finds the views, sets the drawer width, creates and registers
     * the toggle, and registers a one-shot layout listener. Sections and the login header are
     * added synchronously afterwards, so the listener already sees every section when it measures
     * after the first layout.
     */
    private void initDrawerLayout() {
        //The drawer layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //The drawer sections
        mDrawer = (RelativeLayout) findViewById(R.id.drawer);
        mDrawerSections = (LinearLayout) findViewById(R.id.sections);
        mBottomSections = (LinearLayout) findViewById(R.id.bottom_sections);
        mUsercover = (ImageView) findViewById(R.id.user_cover);
        mUserLoginSec = (RelativeLayout) findViewById(R.id.user_login);

        //List that has the sectios
        mSectionList = new LinkedList<MaterialDrawerSection>();
        mBottomSectionList = new LinkedList<MaterialDrawerSection>();

        //Get the main elements positioned
        DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) mDrawer.getLayoutParams();
        // The width is computed from the screen, not read from the layout. getDrawerWidth gives
        // the rules.
        drawerParams.width = getDrawerWidth(getResources());
        mDrawer.setLayoutParams(drawerParams);


        // create ActionBarDrawerToggle
        mDrawerToggle = new MaterialActionBarDrawerToggle(
                this,                      /* host Activity */
                mDrawerLayout,             /* DrawerLayout object */
                R.string.nothing,
                R.string.nothing
        ) {
            // Called when drawer is closed
            public void onDrawerClosed(View view) {
                // The menu is rebuilt for the closed drawer, and the sections that a click
                // disabled become clickable again.
                invalidateOptionsMenu();    // Need to refresh menus
                setDrawerTouchable(true);

                // A fragment section clicked in the drawer is only queued. The swap happens here,
                // after the close animation, so the fragment change does not run while the drawer
                // is still moving.
                if (hasRequest()) {
                    MaterialDrawerSection requested = getRequestedSection();
                    // syncSectionsState has already made the requested section current at click
                    // time, so both fragments are the same and setFragment skips the extra remove.
                    setFragment(requested.getTargetFragment(),
                            requested.getTitle(),
                            mCurrentSection.getTargetFragment()
                    );
                    // Clearing the request keeps a later close that did not come from a section
                    // click from swapping the fragment again.
                    removeRequest();
                }


                // Keeps the indicator in step with the closed state after the fragment switch.
                mDrawerToggle.syncState();
            }

            // Called when a drawer is opened
            public void onDrawerOpened(View drawerView) {
                // The menu is rebuilt so onPrepareOptionsMenu can clear it while the drawer is
                // open.
                invalidateOptionsMenu();
                mDrawerToggle.syncState();
            }

            // Called whenever the position of the drawer changes
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // On child views the slide value is pinned to 1, its top value, so the indicator
                // stays in its end state while the drawer moves.
                if (isCurrentFragmentChild()) {
                    super.onDrawerSlide(drawerView, 1); //Max value in case of return events
                } else {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            }

            // Called when a drawer status changes
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };
        // When the indicator is disabled on child views, toolbar navigation clicks reach this
        // listener, which goes back.
        mDrawerToggle.setToolbarNavigationClickListener(mToolbarToggleListener);
        mDrawerToggle.syncState();
        // The toggle receives the drawer's open, close and slide events, which drive the callbacks
        // defined above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // These two calls make the navigation button appear and accept clicks, for both the drawer
        // indicator and the back arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // First set the variables post drawer sheet inflation
        ViewTreeObserver vto = mDrawer.getViewTreeObserver();
        // Uses the same measurement as onConfigurationChanged, but on the first layout it only
        // places the bottom sections: into the scrolling list when the drawer is too tall,
        // otherwise into the footer.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The width is only known after layout, which is why this work runs in a layout
                // listener and not directly in initDrawerLayout.
                int width = mDrawer.getWidth();
                float density = getResources().getDisplayMetrics().density;

                //Handle the drawer head for kitkat+ and smallers
                int headerheight = width * 9 / 16;

                // Same rule as for rotation: 24 dp is added to the cover height from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    headerheight += (int) (24 * density);
                }

                //Layout the new header dimensions
                mUsercover.setLayoutParams(new RelativeLayout.LayoutParams(-1, headerheight));

                // Below KitKat, 25 dp more is counted only for the fit check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    headerheight += (int) (25 * density);
                }

                // Get the total height of the drawer with all sections
                int heightDrawer = (int) (16 * density + 1 + headerheight + mDrawerSections.getHeight() +
                        48 * density * (mBottomSectionList.size()));

                //And add the divisor as separation between the up sections list and the bottom fixed sections
                View divisor = new View(MobileReplicaActivity.this);
                // One divisor is made per pass and attached in whichever branch runs below.
                divisor.setBackgroundColor(Color.parseColor("#e0e0e0")); // Color off all divisor in activity
                LinearLayout.LayoutParams paramDivisor;

                // Check if it fits on the device
                if (heightDrawer >= Common.getScreenHeight(MobileReplicaActivity.this)) {

                    // Too tall: the divisor gets 8 dp margins and the bottom sections follow it at
                    // the end of the scrolling list.
                    paramDivisor = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1);
                    paramDivisor.setMargins(0, (int) (8 * density), 0, (int) (8 * density));
                    mDrawerSections.addView(divisor, paramDivisor);

                    // Each 48 dp row matches the 48 dp per bottom section counted in the height
                    // estimate.
                    for (MaterialDrawerSection s : mBottomSectionList) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                (int) (48 * density));

                        mDrawerSections.addView(s.getView(), params);
                    }

                } else {
                    // Fits: a plain one-pixel divisor and the bottom sections go into the fixed
                    // footer.
                    paramDivisor = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1);
                    // The footer divisor has no margins, the same as in the rotation path.
                    mBottomSections.addView(divisor, paramDivisor);

                    for (MaterialDrawerSection s : mBottomSectionList) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                (int) (48 * density));

                        mBottomSections.addView(s.getView(), params);
                    }
                }


                // The listener is removed so the sections are placed only once. The rotation path
                // handles later moves.
                ViewTreeObserver obs = mDrawer.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

        //Set the drawer header image
        mUsercover.setImageDrawable(getResources().getDrawable(R.drawable.header));

        //Init sections, use the sections list as param
        initDrawerSections();

        //Init The user ID and login section
        initUserLoginSection();
    }

    /**
     * Phones in portrait get the screen width minus 56 dp: 1080 px at density 3 gives 1080 - 168 =
     * 912 px. Wider screens and landscape get 320 dp, which is 960 px at density 3.
     */
    public static int getDrawerWidth(Resources res) {
        // smallestScreenWidthDp exists from API 13. Older devices use the current width in dp,
        // which is widthPixels divided by density.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Below 600 dp smallest width and not in landscape counts as a phone in portrait.
            if (res.getConfiguration().smallestScreenWidthDp < 600 && res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return (int) (res.getDisplayMetrics().widthPixels - 56 * res.getDisplayMetrics().density);
            } else {
                return (int) (320 * res.getDisplayMetrics().density);
            }
        } else {
            // 600 dp wide or wider, or landscape, gets the fixed 320 dp width.
            if (((res.getDisplayMetrics().widthPixels / res.getDisplayMetrics().density) >= 600) || (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                return (int) (320 * res.getDisplayMetrics().density);
            } else {
                return (int) (res.getDisplayMetrics().widthPixels - 56 * res.getDisplayMetrics().density);
            }
        }
    }

    /**
     * The last constructor argument is the target kind read back by getTarget in
     * mMaterialSectionListener: 0 shows a fragment, 1 starts an activity, 2 is a listener. This
     * overload makes a fragment section.
     */
    private MaterialDrawerSection newSection(String title, int icon, int iconSelected, Fragment target) {
        // The click listener set below decides what happens from the target kind given here.
        MaterialDrawerSection section = new MaterialDrawerSection(this, 1, true, 0);
        section.setOnClickListener(mMaterialSectionListener);

        section.setIcon(getResources().getDrawable(icon), getResources().getDrawable(iconSelected));
        section.setTitle(title);
        section.setTarget(target);

        return section;
    }

    /**
     * Activity section: clicking it starts the intent, and the current section stays unchanged.
     */
    private MaterialDrawerSection newSection(String title, int icon, int iconSelected, Intent target) {
        MaterialDrawerSection section = new MaterialDrawerSection(this, 1, true, 1);
        section.setOnClickListener(mMaterialSectionListener);

        section.setIcon(getResources().getDrawable(icon), getResources().getDrawable(iconSelected));
        section.setTitle(title);
        section.setTarget(target);

        return section;
    }

    /**
     * Listener section with an icon, used for the guide. The drawer-level click only closes the
     * drawer.
     */
    private MaterialDrawerSection newSection(String title, int icon, int iconSelected, MaterialDrawerSection.MaterialSectionListener target) {
        MaterialDrawerSection section = new MaterialDrawerSection(this, 1, true, 2);
        section.setOnClickListener(mMaterialSectionListener);

        section.setIcon(getResources().getDrawable(icon), getResources().getDrawable(iconSelected));
        section.setTitle(title);
        section.setTarget(target);

        return section;
    }

    /**
     * Listener-kind section with no target, used for the order header, so a click only closes the
     * drawer.
     */
    private MaterialDrawerSection newSection(String title, int icon, int iconSelected) {
        MaterialDrawerSection section = new MaterialDrawerSection(this, 1, true, 2);
        section.setOnClickListener(mMaterialSectionListener);

        section.setTitle(title);
        section.setIcon(getResources().getDrawable(icon), getResources().getDrawable(iconSelected));

        return section;
    }

    /**
     * Section without icon, made with 3 as its second constructor argument. The order subsections
     * use it, each with mOrderSectionListener as target.
     */
    private MaterialDrawerSection newSection(String title, MaterialDrawerSection.MaterialSectionListener target) {
        // Still target kind 2, so mMaterialSectionListener treats these subsections like any
        // listener section.
        MaterialDrawerSection section = new MaterialDrawerSection(this, 3, true, 2);
        section.setOnClickListener(mMaterialSectionListener);

        section.setTitle(title);
        section.setTarget(target);

        return section;
    }

    /**
     * The int overloads of addSection resolve the title string, build the section with the
     * matching newSection and append it through addSection(MaterialDrawerSection).
     */
    private MaterialDrawerSection addSection(
            int title,
            int icon,
            int iconSelected,
            Fragment fragment
    ) {
        return addSection(
                newSection(
                        getString(title),
                        icon,
                        iconSelected,
                        fragment
                )
        );
    }

    /**
     * Same as above for an activity section.
     */
    private MaterialDrawerSection addSection(
            int title,
            int icon,
            int iconSelected,
            Intent intent
    ) {
        return addSection(
                newSection(
                        getString(title),
                        icon,
                        iconSelected,
                        intent
                )
        );
    }

    /**
     * Same as above for a section with a listener target.
     */
    private MaterialDrawerSection addSection(
            int title,
            int icon,
            int iconSelected,
            MaterialDrawerSection.MaterialSectionListener target
    ) {
        return addSection(
                newSection(
                        getString(title),
                        icon,
                        iconSelected,
                        target
                )
        );
    }

    /**
     * Same as above for a section with no target, the order header.
     */
    private MaterialDrawerSection addSection(
            int title,
            int icon,
            int iconSelected
    ) {
        return addSection(
                newSection(
                        getString(title),
                        icon,
                        iconSelected
                )
        );
    }

    /**
     * Same as above for an icon-less subsection.
     */
    private MaterialDrawerSection addSection(
            int title,
            MaterialDrawerSection.MaterialSectionListener target

    ) {
        return addSection(
                newSection(
                        getString(title),
                        target
                )
        );
    }

    /**
     * Gives the section the current list size as its position before adding it, so positions equal
     * list indexes: the first section gets 0, the next 1.
     */
    private MaterialDrawerSection addSection(MaterialDrawerSection mSection) {
        // setSelectedSection relies on this equality when it looks a section up by position with
        // mSectionList.get.
        mSection.setPosition(mSectionList.size());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (48 * getResources().getDisplayMetrics().density));

        // The section goes into the list before its view is added. This keeps the list and the
        // drawer's rows in the same order.
        mSectionList.add(mSection);

        mSection.getView().getParent();

        // Every section row is 48 dp high, the same height the drawer-height estimate assumes.
        mDrawerSections.addView(mSection.getView(), params);

        return mSection;
    }

    /**
     * The order of the calls sets the positions: edicola 0, scaffale 1, bookmarks 2; the order
     * group 3 to 6 when enabled; then the guide and info. Divisors are views only and take no
     * position. Each fragment is created once here and reused on every switch.
     */
    private void initDrawerSections() {
        // The fragment created here stays the section's target for the life of the activity. Later
        // switches reuse this instance.
        mEdicolaSection = addSection(
                R.string.edicola_title,
                R.drawable.ic_content_copy_grey600_24dp,
                R.drawable.ic_content_copy_grey600_24dp_sel,
                new EdicolaFragment()
        );

        mLibrarySection = addSection(
                R.string.scaffale_title,
                R.drawable.ic_get_app_grey600_24dp,
                R.drawable.ic_get_app_grey600_24dp_sel,
                new ScaffaleFragment()
        );

        //Bookmark and notes section
        mFavNoteSection = addSection(
                R.string.show_bookmarks_and_notes,
                R.drawable.ic_book_grey600_24dp,
                R.drawable.ic_book_grey600_24dp_sel,
                new BookmarksNotesFragment()
        );

        //The divisor after the main three content
        addDivisor();

        //Handle the order by section if needed to be handled into code
        if (getResources().getBoolean(R.bool.handle_order_by)) {
            // Built only when ordering is handled here. Otherwise the order fields stay null, and
            // every use of them is guarded by the same flag.
            mOrderSection = addSection(
                    R.string.menu_ordina,
                    R.drawable.ic_swap_vert_circle_grey600_24dp,
                    R.drawable.ic_swap_vert_circle_grey600_24dp
            );

            // All three subsections share one listener. It tells them apart by position, which is
            // why their order here matters.
            mCatSubSection = addSection(
                    R.string.order_by_category,
                    mOrderSectionListener

            );

            mDateSubSection = addSection(
                    R.string.order_by_date,
                    mOrderSectionListener

            );

            mTitleSubSection = addSection(
                    R.string.order_by_title,
                    mOrderSectionListener
            );

            // The divisor closing the order group keeps its id, so it can be hidden with the
            // group.
            mOrderSectionId = addDivisor();
        }

        //The guide section
        mGuideSection = addSection(
                R.string.help,
                R.drawable.ic_help_grey600_24dp,
                R.drawable.ic_help_grey600_24dp_sel,
                mGuideSectionListener
        );

        //The static info about the app
        Intent infoIntent = new Intent(getString(R.string.settings_activity_action));
        // An activity section: it opens the activity for the settings action, and the current
        // section does not change.
        mInfoSection = addSection(
                R.string.info,
                R.drawable.ic_info_grey600_24dp,
                R.drawable.ic_info_grey600_24dp_sel,
                infoIntent
        );


        //The footer and static sections
        Intent aboutIntent = new Intent(getString(R.string.html_activity_action));
        // Italian devices get the Italian about page, and every other language gets the English
        // one.
        if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("it"))
        {
            aboutIntent.putExtra("ContentUrl", "file:///android_asset/about/about_it.html");
        }else {
            aboutIntent.putExtra("ContentUrl", "file:///android_asset/about/about_en.html");
        }

        aboutIntent.putExtra("Title", getString(R.string.about));
        // The about section is built but not added to the scrolling list here. The layout listener
        // places it once the drawer's height is known.
        MaterialDrawerSection mAboutSection = newSection(
                getString(R.string.about),
                R.drawable.about,
                R.drawable.about,
                aboutIntent);

        // With 10000 added, the first bottom section gets position 10000, far from the top
        // positions compared in syncSectionsState.
        mAboutSection.setPosition(mBottomSectionList.size() + 10000);
        mBottomSectionList.add(mAboutSection);
    }

    /**
     * @brief Handle the visibility of the order group based on app config
     * @param show
     */
    private void showHideOrderSection(boolean show) {

        // If the flag resource cannot be found, the exception is caught and visibility stays as it
        // is. When the flag is false, the null order fields are never touched.
        try {
            // IF DEVICE FEATURE suppor order by criteria
            if (getResources().getBoolean(R.bool.handle_order_by)) {
                // The header, the three subsections and the closing divisor are shown or hidden
                // together.
                if (show) {
                    mOrderSection.getView().setVisibility(View.VISIBLE);
                    mCatSubSection.getView().setVisibility(View.VISIBLE);
                    mDateSubSection.getView().setVisibility(View.VISIBLE);
                    mTitleSubSection.getView().setVisibility(View.VISIBLE);
                    mDrawerLayout.findViewById(mOrderSectionId).setVisibility(View.VISIBLE);
                } else {
                    mOrderSection.getView().setVisibility(View.GONE);
                    mCatSubSection.getView().setVisibility(View.GONE);
                    mDateSubSection.getView().setVisibility(View.GONE);
                    mTitleSubSection.getView().setVisibility(View.GONE);
                    mDrawerLayout.findViewById(mOrderSectionId).setVisibility(View.GONE);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.getMessage();
        }
    }

    /**
     * Casts the first fragment in the list, so it expects the edicola to be shown. The tip has no
     * target and shows only a title and message, and it is built only when the fragment allows it.
     */
    private void showEdicolaCaseView() {
        EdicolaFragment edicolaFragment = (EdicolaFragment) getSupportFragmentManager().getFragments().get(0);

        // canShowCaseView lets the fragment refuse the tip, for example when it has nothing to
        // point at.
        if (edicolaFragment != null && edicolaFragment.canShowCaseView()) {
            mEdicolaShowCase = new ShowcaseView.Builder(this)
                    .setStyle(R.style.MRShowcaseTheme)
                    .setTarget(Target.NONE)
                    .setContentTitle(R.string.case_edicola_title)
                    .setContentText(R.string.case_edicola_message)
                    .build();
        }
    }

    /**
     * Turns clicks on or off for both lists. It is switched off when a section is clicked and back
     * on in onDrawerClosed.
     */
    private void setDrawerTouchable(boolean isTouchable) {

        for (MaterialDrawerSection section : mSectionList) {
            section.setTouchable(isTouchable);
        }

        for (MaterialDrawerSection section : mBottomSectionList) {
            section.setTouchable(isTouchable);
        }
    }

    /**
     * Makes the given section current and unselects every other section by comparing positions.
     * The given section itself is left as it is.
     */
    private void syncSectionsState(MaterialDrawerSection section) {

        mCurrentSection = section;
        int position = section.getPosition();

        // Positions are unique because top sections use list indexes and bottom ones start at
        // 10000.
        for (MaterialDrawerSection mySection : mSectionList) {
            if (position != mySection.getPosition()) {
                mySection.unSelect();
            }
        }

        for (MaterialDrawerSection mySection : mBottomSectionList) {
            if (position != mySection.getPosition()) {
                mySection.unSelect();
            }
        }
    }

    /**
     * Adds a grey one-pixel line with 8 dp margins to the scrolling list. It is not put in
     * mSectionList, so it does not shift section positions.
     */
    private int addDivisor() {
        View view = new View(this);
        view.setBackgroundColor(Color.parseColor("#e0e0e0"));
        // A generated id lets the view be found again later with findViewById.
        view.setId(Common.generateViewId());

        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        params.setMargins(0, (int) (8 * density), 0, (int) (8 * density));
        mDrawerSections.addView(view, params);
        return view.getId();
    }


    /**
     * Sets the title, runs handleFragmentsNavigation against the already-updated mCurrentSection,
     * removes the shown fragment synchronously, and then queues the replace, which is
     * asynchronous.
     */
    private void setFragment(Fragment fragment, String title, Fragment oldFragment) {
        setTitle(title);
        handleFragmentsNavigation();

        // The content fragment is read at index 0 of the fragment manager's list, so the shown one
        // is removed, freeing that place, before the new one is added.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (shown != null && shown != fragment) getSupportFragmentManager().beginTransaction().remove(shown).commitNow();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // A separate old fragment is removed in the same transaction as the replace, unless it is
        // the new fragment itself.
        if (oldFragment != null && oldFragment != fragment) {
            ft.remove(oldFragment);

        }

        // commit() only queues the change, so the new fragment is shown after the pending
        // transaction runs, not when this method returns.
        ft.replace(R.id.fragment_holder, fragment).commit();
    }

    /**
     * Position 1 means true, and positions 0 and 2 mean false. Any other position falls back to
     * the type of the fragment at index 0, and no current section means false.
     */
    public boolean isLibraryCurrentSection() {

        boolean result = true;
        if (mCurrentSection != null) {

            /* Check if the current section is scaffale or edicola first */
            if (mCurrentSection.getPosition() == 1) {
                return result;
            } else if (mCurrentSection.getPosition() == 0 || mCurrentSection.getPosition() == 2) {
                return !result;
            } else {
                // The fragment manager's list can be null when no fragment was ever added, so it
                // is checked before index 0 is read.
                if (getSupportFragmentManager().getFragments() != null) {
                    if (getSupportFragmentManager().getFragments().get(0) instanceof ScaffaleFragment) {
                        return result;
                    } else if (getSupportFragmentManager().getFragments().get(0) instanceof EdicolaFragment) {
                        return !result;
                    }
                }
            }
        }
        return !result;
    }

    /**
     * Swaps at once, without the drawer-close queueing, to the section at this list index.
     * mCurrentSection must already be set, which selectDefaultSection does in onCreate.
     */
    public void setSelectedSection(final int position) {

        // The previous section is unselected first, so only one section appears selected.
        mCurrentSection.unSelect();
        mCurrentSection = mSectionList.get(position);
        mCurrentSection.select();

        setFragment(mCurrentSection.getTargetFragment(),
                mCurrentSection.getTitle(),
                null
        );
    }


    /**
     * Dispatches a drawer click by the section's target kind. Clicks are ignored while either
     * showcase is shown, so the tour cannot be interrupted by navigation.
     */
    MaterialDrawerSection.MaterialSectionListener mMaterialSectionListener = new MaterialDrawerSection.MaterialSectionListener() {

        @Override
        public void onClick(MaterialDrawerSection section) {
            // isMainCaseViewShown also covers the edicola tip, so a click is ignored while that
            // tip is on screen too.
            if (!isMainCaseViewShown()) {
                switch (section.getTarget()) {
                    case 0: // Fragment target
                        // Clicking the section already shown just closes the drawer.
                        if (section == mCurrentSection) {
                            mDrawerLayout.closeDrawer(mDrawer);
                            return;
                        } else {
                            // Clicks are disabled until onDrawerClosed runs the queued request.
                            // This keeps a second click from queueing another section mid-close.
                            setDrawerTouchable(false);
                            mDrawerToggle.addRequest(section);
                            mDrawerLayout.closeDrawer(mDrawer);
                        }
                        break;
                    case 1: // Activity target
                        // The activity starts right away, and the drawer closes behind it.
                        startActivity(section.getTargetIntent());
                        mDrawerLayout.closeDrawer(mDrawer);
                        break;

                    case 2: // Listener target
                        // Clicks stay disabled until onDrawerClosed turns them back on.
                        mDrawerLayout.closeDrawer(mDrawer);
                        setDrawerTouchable(false);
                        break;
                }
                // Only fragment sections become the current section, even before their fragment is
                // shown: intent sections open another activity, and listener sections (guide,
                // order) act on the current one.
                if (section.getTarget() == 0) {
                    syncSectionsState(section);

                }
            }
        }
    };


    /**
     * The clicked subsection's position is the order value. It is applied only to the scaffale or
     * edicola at its top level, remembered per fragment, and then checked in the drawer. In any
     * other case nothing changes and no box is checked.
     */
    private MaterialDrawerSection.MaterialSectionListener mOrderSectionListener = new MaterialDrawerSection.MaterialSectionListener() {

        @Override
        public void onClick(MaterialDrawerSection section) {
            // For example, the title subsection at position 6 passes 6 as the order.
            int mOrder = section.getPosition();

            if (getSupportFragmentManager().getFragments() != null) {

                if (getSupportFragmentManager().getFragments().get(0) instanceof ScaffaleFragment) {

                    // Choosing the order already applied returns at once, so the content is not
                    // sorted again.
                    if (mLibraryLastOrder == mOrder) return;

                    ScaffaleFragment library = (ScaffaleFragment) getSupportFragmentManager().getFragments().get(0);
                    // On a scaffale sub-level the order is neither applied nor remembered.
                    if (library != null && library.isScaffaleActive()) {
                        library.orderScreenContent(mOrder);

                        //Remember the new order for each return to the library
                        mLibraryLastOrder = mOrder;

                    } else {
                        return;
                    }
                } else if (getSupportFragmentManager().getFragments().get(0) instanceof EdicolaFragment) {

                    // The edicola keeps its own last order, separate from the scaffale's.
                    if (mEdicolaLastOrder == mOrder) return;

                    EdicolaFragment edicola = (EdicolaFragment) getSupportFragmentManager().getFragments().get(0);
                    if (edicola != null && edicola.edicolaActive) {
                        edicola.orderScreenContent(mOrder);

                        //Remember the new order for each return to the edicola
                        mEdicolaLastOrder = mOrder;
                    } else {
                        return;
                    }

                } else {
                    // The bookmarks fragment has no ordering, so the click changes nothing.
                    return;
                }

                // Reached only after an order was applied, so the checked box always matches the
                // shown content.
                highlightCorrectOrder(mOrder);
            }
        }
    };


    /**
     * Shows the tip of whichever fragment is shown. Like section clicks, it is ignored while a
     * showcase is open.
     */
    private MaterialDrawerSection.MaterialSectionListener mGuideSectionListener = new MaterialDrawerSection.MaterialSectionListener() {

        @Override
        public void onClick(MaterialDrawerSection section) {
            if (!isMainCaseViewShown()) {
                try {
                    // The guide is an action rather than a place, so its row is unselected at
                    // once.
                    section.unSelect();

                    //Show the guide of the current fragment
                    if (isLibraryCurrentSection()) {
                        ScaffaleFragment library = (ScaffaleFragment) getSupportFragmentManager().getFragments().get(0);
                        if (library != null && library.isScaffaleActive()) {
                            library.showCaseView(true);
                        }
                    } else if (getSupportFragmentManager().getFragments().get(0) instanceof BookmarksNotesFragment) {
                        BookmarksNotesFragment bookmarksNotesFragment = (BookmarksNotesFragment) getSupportFragmentManager().getFragments().get(0);
                        if (bookmarksNotesFragment != null) {
                            bookmarksNotesFragment.showCaseView(true);
                        }
                    } else if (getSupportFragmentManager().getFragments().get(0) instanceof EdicolaFragment) {
                        showEdicolaCaseView();
                    }
                } catch (Exception e) {
                }
            }
        }
    };


    /**
     * Runs from setFragment, after mCurrentSection already points at the new section. The scaffale
     * and edicola rebuild the social button and refresh their data, then highlight their own last
     * order. The bookmarks section hides both social buttons.
     */
    private void handleFragmentsNavigation() {

        if (isLibraryCurrentSection()) {
            //Social button
            if (getResources().getBoolean(R.bool.show_twitter)) {
                socialHandler = null;
                handleSocial();
            }

            // Only a scaffale at its top level is prepared again. A sub-level keeps its data.
            ScaffaleFragment scaffaleFragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
            if (scaffaleFragment != null && scaffaleFragment.isScaffaleActive()) {
                scaffaleFragment.prepareScaffaleFragmentData(this, true);
            }

            //Select correct ordering by if is menu item
            if (getResources().getBoolean(R.bool.handle_order_by)) {
                highlightCorrectOrder(mLibraryLastOrder);
            }

        } else if (mCurrentSection.getPosition() != 2) {
            //Social button
            if (getResources().getBoolean(R.bool.show_twitter)) {
                // Clearing socialHandler makes handleSocial read the stored items again and
                // rebuild the button.
                socialHandler = null;
                handleSocial();
            }

            // The target is cast to EdicolaFragment here, for every position except 1 and 2.
            EdicolaFragment edicolaFragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
            if (edicolaFragment != null) {
                edicolaFragment.updateScreenTitle();
                edicolaFragment.renewSession();
            }


            //Select correct ordering by if is menu item
            if (getResources().getBoolean(R.bool.handle_order_by)) {
                highlightCorrectOrder(mEdicolaLastOrder);
            }
        }else if (mCurrentSection.getPosition() == 2){
            // Hidden by id, which covers both the single button and the floating menu.
            findViewById(R.id.floating_btn_one_social).setVisibility(View.GONE);
            findViewById(R.id.floating_btn_more_social).setVisibility(View.GONE);

        }
    }

    /**
     * Checks the box of the given order and clears the other two, so at most one box is checked.
     * An order outside the three constants leaves every box as it is, and the order group must be
     * built before this is called.
     */
    private void highlightCorrectOrder(int mOrder) {

        // The cases use MRConstants values, while the order listener passes subsection positions,
        // so the two must agree for a box to be checked.
        switch (mOrder) {
            case MRConstants.ORDER_BY_CATEGORY:
                mCatSubSection.changeCheckBoxState(true);
                mDateSubSection.changeCheckBoxState(false);
                mTitleSubSection.changeCheckBoxState(false);

                break;
            case MRConstants.ORDER_BY_DATE:
                mDateSubSection.changeCheckBoxState(true);
                mCatSubSection.changeCheckBoxState(false);
                mTitleSubSection.changeCheckBoxState(false);

                break;
            case MRConstants.ORDER_BY_TITLE:
                mTitleSubSection.changeCheckBoxState(true);
                mDateSubSection.changeCheckBoxState(false);
                mCatSubSection.changeCheckBoxState(false);

                break;

        }

    }

    /**
     * Goes back when the toolbar navigation is clicked on a child fragment
     */
    private View.OnClickListener mToolbarToggleListener = new View.OnClickListener() {

        // Also called directly with a null view from onOptionsItemSelected, so the view is never
        // read.
        @Override
        public void onClick(View v) {

            if (isCurrentFragmentChild()) {
                onBackPressed();
            }

        }
    };

    /**
     * Each delta is clamped to plus or minus the sensitivity and added to the directional signal.
     * With a sensitivity of 10, a delta of 25 counts as 10. The show or hide decision depends only
     * on currentY: with a minimum of 100, y = 50 shows the toolbar and y = 150 hides it.
     */
    public static void onMainContentScrolled(int currentY, int deltaY) {
        // The clamp keeps one fast fling from counting more than one step of the sensitivity.
        if (deltaY > mActionBarAutoHideSensivity) {
            deltaY = mActionBarAutoHideSensivity;
        } else if (deltaY < -mActionBarAutoHideSensivity) {
            deltaY = -mActionBarAutoHideSensivity;
        }

        // The signs multiply to a negative number only when the delta opposes the accumulated
        // direction. A zero on either side adds instead.
        if (Math.signum(deltaY) * Math.signum(mActionBarAutoHideSignal) < 0) {
            // deltaY is a motion opposite to the accumulated signal, so reset signal
            mActionBarAutoHideSignal = deltaY;
        } else {
            // add to accummulated signal
            mActionBarAutoHideSignal += deltaY;
        }

        // The toolbar stays visible near the top of the content and hides once the content is
        // scrolled past the minimum.
        boolean shouldShow = currentY < mActionBarAutoHideMinY;
        autoShowOrHideActionBar(shouldShow);
    }

    /**
     * Returning early on an unchanged state keeps repeated scroll events from restarting the same
     * animation.
     */
    private static void autoShowOrHideActionBar(boolean show) {
        if (show == mActionBarShown) {
            return;
        }

        mActionBarShown = show;
        onActionBarAutoShowOrHide(show);
    }

    /**
     * ViewPropertyAnimator starts on its own at the next frame, so no start call is needed. Both
     * directions take 500 ms with deceleration.
     */
    private static void onActionBarAutoShowOrHide(boolean shown) {
        if (mToolbar != null) {
            if (shown) {
                mToolbar.animate()
                        .translationY(0)
                        .alpha(1)
                        .setDuration(500)
                        .setInterpolator(new DecelerateInterpolator());
            } else {
                // Moving up by the toolbar's bottom edge places it fully above the top of its
                // parent.
                mToolbar.animate()
                        .translationY(-mToolbar.getBottom())
                        .alpha(0)
                        .setDuration(500)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }
    }

    /**
     * The stored user data is read as an array, where the text "null" in either of the first two
     * entries means no user. The click handler reads it again because login state can change after
     * this method runs.
     */
    private void initUserLoginSection() {

        // At start-up, the welcome text is set only when a user is stored. Otherwise the layout's
        // own text stays.
        String[] mUserCredentials = MobileReplicaController.getInstance().getUserData(this);

        // Both entries must be real values. One missing is enough to treat the user as logged out.
        if (!mUserCredentials[0].equals("null") && !mUserCredentials[1].equals("null"))
            ((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(
                    getString(R.string.welcome_user_text) + " " + mUserCredentials[0]
            );


        // The click handler chooses the logout flow when a user is stored, and the login or
        // registration flow otherwise.
        mUserLoginSec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Close the drawer
                mDrawerLayout.closeDrawer(mDrawer);

                // Read again at click time, because a login or logout may have happened since the
                // header was built.
                String[] mUserCredentials = MobileReplicaController.getInstance().getUserData(MobileReplicaActivity.this);


                if (!mUserCredentials[0].equals("null") && !mUserCredentials[1].equals("null")) {

                    String content = mUserCredentials[0] + getString(R.string.logout_message);

                    // Italian appends the app name and a question mark to the logout message.
                    // Other languages use it as it is.
                    if (Locale.getDefault().getLanguage().equals("it")) {
                        content += " " + getString(R.string.app_name) + "?";
                    }

                    MaterialDialog mLogoutDialog = new MaterialDialog.Builder(MobileReplicaActivity.this)
                            .title(R.string.logout)
                            .content(content)
                            .positiveText(R.string.logout)
                            .negativeText(R.string.button_cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {

                                    // Runs only after the second confirmation. It deletes the
                                    // stored PDFs and the user, records and syncs the removal when
                                    // enabled, clears the session fields, resets the header text
                                    // and notifies the current section.
                                    View.OnClickListener deleteAllAction = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {
                                            PDFController.getInstance().deleteAll(MobileReplicaActivity.this);
                                            MobileReplicaController.getInstance().deleteCurrentUser(MobileReplicaActivity.this);

                                            // The sync record uses DataHolder.mUser, so it has to
                                            // be written before mUser is cleared below.
                                            if (getResources().getBoolean(R.bool.users_sync)) {
                                                //Inserisco i log di removed all device
                                                MobileReplicaController.getInstance().insertDeviceSyncIntoAppDB(MobileReplicaActivity.this,
                                                        "remove",
                                                        DataHolder.mUser);

                                                //Effettuo il sync
                                                new DeviceStatusTask(
                                                        MobileReplicaActivity.this,
                                                        MobileReplicaController.getInstance().getDeviceSync(MobileReplicaActivity.this)
                                                ).execute();
                                            }


                                            // Clearing the session key and user marks the app as
                                            // logged out for any code that reads DataHolder.
                                            DataHolder.mSessionKey = "";
                                            DataHolder.mUser = "";


                                            ((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(
                                                    getString(R.string.no_user_text)
                                            );

                                            // Passing false lets the scaffale and bookmarks
                                            // refresh their content, since they react only to a
                                            // logout.
                                            onLoginStatusChanged(false);

                                        }

                                    };


                                    // A second confirmation warns that everything will be deleted.
                                    // Cancel has no listener and only closes it.
                                    MobileReplicaDialog jumpToPageDialog = new MobileReplicaDialog(
                                            MobileReplicaActivity.this,
                                            getString(R.string.delete_all_warning_message),
                                            getString(R.string.button_continue),
                                            deleteAllAction,
                                            getString(R.string.button_cancel),
                                            null
                                    );

                                    jumpToPageDialog.show();
                                }


                            })
                            .show();
                } else {
                    // With registration disabled, the header goes straight to the login dialog.
                    if (getResources().getBoolean(R.bool.enable_registration)) {

                        // autoDismiss(false) keeps the dialog open until a button handler
                        // dismisses it. Both handlers do so before opening the next dialog.
                        MaterialDialog mRegistrationMenu = new MaterialDialog.Builder(MobileReplicaActivity.this)
                                .title(R.string.registration)
                                .autoDismiss(false)
                                .content(R.string.register)
                                .positiveText(R.string.register_login)
                                .negativeText(R.string.register_registration)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // Dismissing first keeps the two dialogs from being
                                        // stacked on screen.
                                        dialog.dismiss();

                                        normalLogin();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        // The registration form is opened with autoDismiss off, so
                                        // an invalid email leaves it open.
                                        dialog.dismiss();

                                        new MaterialDialog.Builder(MobileReplicaActivity.this)
                                                .title(R.string.registration)
                                                .autoDismiss(false)
                                                .customView(R.layout.registration_layout, true)
                                                .positiveText(R.string.register_button)
                                                .negativeText(R.string.button_cancel)
                                                .callback(new MaterialDialog.ButtonCallback() {
                                                    @Override
                                                    public void onPositive(MaterialDialog dialog) {

                                                        // registrationTopPress closes the form only when the
                                                        // email is valid.
                                                        registrationTopPress(dialog);
                                                    }

                                                    @Override
                                                    public void onNegative(MaterialDialog dialog) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                })
                                .show();

                    } else {
                        // Without registration, this is the same login dialog the registration
                        // menu's positive button opens.
                        normalLogin();
                    }
                }

            }
        });
    }

    /**
     * A valid email starts the registration task and closes the form at once. The task reports its
     * result in a dialog when it finishes. An invalid email shows an error over the form and
     * leaves it open.
     */
    private void registrationTopPress(MaterialDialog dialog) {
        View mRegistrationView = dialog.getCustomView();

        EditText mEmailEdit = (EditText) mRegistrationView.findViewById(R.id.email_edit);
        String email = mEmailEdit.getText().toString();

        // Common.isEmailValid decides the branch. Only a valid address starts the task.
        if (Common.isEmailValid(email)) {
            // The task registers in the background; its result, when it comes, shows the
            // outcome.
            new RegisterUserTask(this, email) {
                @Override
                protected void onPostExecute(Boolean mResult) {
                    String dialogMessage;

                    if (mResult) {
                        dialogMessage = getString(R.string.registration_ok);
                    } else {
                        dialogMessage = getString(R.string.registration_ko);
                    }

                    MobileReplicaDialog registrationDialog = new MobileReplicaDialog(
                            MobileReplicaActivity.this,
                            dialogMessage
                    );

                    registrationDialog.show();
                }
            }.execute();

            // The form closes without waiting for the task's result.
            dialog.dismiss();

        } else {
            // The form stays open behind this error, so the address can be corrected.
            MobileReplicaDialog errorDialog = new MobileReplicaDialog(
                    this,
                    getString(R.string.wrong_email)
            );
            errorDialog.show();
        }
    }

    /**
     * Builds the login dialog with autoDismiss off, so Enter keeps it open until a login succeeds.
     * Cancel closes it.
     */
    private void normalLogin() {
        //USER LOGIN
        MaterialDialog mLoginDialog = new MaterialDialog.Builder(MobileReplicaActivity.this)
                .title(R.string.login_btn_enter)
                .autoDismiss(false)
                .customView(R.layout.login_layout, true)
                .positiveText(R.string.login_btn_enter)
                .negativeText(R.string.button_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    // Empty fields are flagged separately, so both errors can show at once. The
                    // login task starts only when both fields have text.
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        View mLoginView = dialog.getCustomView();

                        final TextView messageText = (TextView) mLoginView.findViewById(R.id.error_msg);
                        final EditText mUsernameEdit = (EditText) mLoginView.findViewById(R.id.username_edit);
                        final EditText mPasswordEdit = (EditText) mLoginView.findViewById(R.id.password_edit);
                        final String password = mPasswordEdit.getText().toString();
                        final String username = mUsernameEdit.getText().toString();

                        // StringUtils.isEmpty treats both null and "" as empty.
                        if (StringUtils.isEmpty(username)) {
                            mUsernameEdit.setError(
                                    getString(R.string.username_field_hint)
                                            + " " + getString(R.string.not_valid_message)
                            );
                        }

                        if (StringUtils.isEmpty(password)) {
                            mPasswordEdit.setError(
                                    getString(R.string.password_field_hint)
                                            + " " + getString(R.string.not_valid_message)
                            );
                        }

                        // Both fields must have text before the task is created.
                        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {

                            mUsernameEdit.clearFocus();
                            mPasswordEdit.clearFocus();
                            // The keyboard is hidden while the request runs, so the result message
                            // below can be seen.
                            getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            );
                            // The callback fills in the dialog's message view or closes the
                            // dialog, depending on the returned state.
                            LoginTask task = new LoginTask(
                                    MobileReplicaActivity.this,
                                    username,
                                    password,
                                    new Callbacks.IVerifyLoginCallback() {
                                        @Override
                                        public void onLoginVerified(int loginState) {
                                            // Three states are handled. Any other value changes
                                            // nothing and leaves the dialog open.
                                            switch (loginState) {
                                                case 1: // Login succeeded
                                                    messageText.setVisibility(View.GONE);

                                                    //Tracker
                                                    if (getResources().getBoolean(R.bool.use_easy_tracker)) {
                                                        finishTracker = EasyTracker.getInstance(MobileReplicaActivity.this);
                                                        finishTracker.send(MapBuilder.createEvent(
                                                                getString(R.string.ga_mobile_replica),
                                                                getString(R.string.ga_new_login),
                                                                getString(R.string.ga_new_login_msg),
                                                                null).build());
                                                    }


                                                    // Only a successful login closes the dialog.
                                                    // Failures leave it open with a message.
                                                    dialog.dismiss();
                                                    onLoginStatusChanged(true);

                                                    ((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(
                                                            getString(R.string.welcome_user_text) + " " + DataHolder.mUser
                                                    );
                                                    break;

                                                // A wrong login keeps the dialog open and shows the
                                                // error, so the user can try again.
                                                case 2: // Login failed
                                                    messageText.setVisibility(View.VISIBLE);
                                                    messageText.setText(R.string.pref_connection_state_login_failed);
                                                    break;

                                                case 3: // Connection error
                                                    messageText.setVisibility(View.VISIBLE);
                                                    messageText.setText(R.string.pref_connection_state_connection_error);
                                                    break;
                                            }
                                        }
                                    },
                                    false
                            );
                            // Runs the login request. The dialog stays open until the callback
                            // reports a state.
                            task.execute();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();


        // The custom view exists once the dialog is built, so its fields can get listeners right
        // after show().
        View mLoginView = mLoginDialog.getCustomView();
        ((EditText) mLoginView.findViewById(R.id.username_edit)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // An error is cleared when the field loses focus with text in it. An empty field
                // keeps its error.
                if (!hasFocus) {
                    if (StringUtils.isNotEmpty(((EditText) v).getText().toString())) {
                        ((EditText) v).setError(null);
                    }
                }
            }
        });

        ((EditText) mLoginView.findViewById(R.id.password_edit)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    if (StringUtils.isNotEmpty(((EditText) v).getText().toString())) {
                        ((EditText) v).setError(null);
                    }
                }
            }
        });
    }

    /**
     * The library and bookmarks sections refresh only on logout; the edicola refreshes on both
     * login and logout, when it is shown next if another section is shown.
     */
    private void onLoginStatusChanged(boolean loggedin) {
        // When the edicola is not shown, a flag makes it reload the next time it is shown.
        if (isLibraryCurrentSection() || mCurrentSection.getPosition() == 2) DataHolder.mShouldReloadEdicola = true;
        // The scaffale and the bookmarks refresh only on logout, when their content may have
        // changed. The edicola refreshes on both login and logout.
        if (isLibraryCurrentSection()) {
            ScaffaleFragment scaffaleFragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
            if (scaffaleFragment != null && !loggedin) {
                //Aggiorniamo
                scaffaleFragment.refreshScaffale();
            }

        } else if (mCurrentSection.getPosition() == 2) {
            BookmarksNotesFragment bookmarksNotesFragment = (BookmarksNotesFragment) mCurrentSection.getTargetFragment();
            if (bookmarksNotesFragment != null && !loggedin) {
                bookmarksNotesFragment.refreshContent();
            }

        } else {
            // Reached for every position other than 1 and 2, and casts the target to
            // EdicolaFragment.
            EdicolaFragment edicolaFragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
            if (edicolaFragment != null) {
                edicolaFragment.onRefreshEdicola();
            }
        }
    }

    /**
     * Chooses the landing section and shows it at once. mDefaultSection is reset to 0 on every
     * call, because tour step 4 calls this again.
     */
    private void selectDefaultSection() {
        mDefaultSection = 0;
        // A resource value of 0 asks for the scaffale when it holds issues. Any other value lands
        // on the edicola.
        int selectedItem = getResources().getInteger(R.integer.default_selected_navigation_item);

        // For example, with the resource at 0 and three downloaded issues, the scaffale at
        // position 1 is chosen.
        if (selectedItem == 0) {
            Issue[] result = PDFController.getInstance().getScaffaleLevel1(this);

            if (result != null && result.length > 0) {
                mDefaultSection = 1;
            }
        }

        // Guards against an empty section list, in which case no fragment is shown.
        if (mSectionList.size() > mDefaultSection) {
            mCurrentSection = mSectionList.get(mDefaultSection);

            mCurrentSection.select();
            setFragment(mCurrentSection.getTargetFragment(),
                    mCurrentSection.getTitle(),
                    null
            );
        }
    }


    /**
     * Points the tour's first step at the toolbar's first ImageButton, which is the navigation
     * button, or at the whole toolbar when there is none. Orientation is locked to the current one
     * until the tour ends and releases it.
     */
    private void initMainShowCaseView() {
        View addTargetView = mToolbar;

        // The loop stops at the first ImageButton child. Later buttons are ignored.
        for (int i = 0; i < mToolbar.getChildCount(); i++) {
            Class buttonClass = ImageButton.class;
            View child = mToolbar.getChildAt(i);

            if (buttonClass.isInstance(child)) {
                addTargetView = child;
                break;
            }
        }

        ViewTarget addTarget = new ViewTarget(addTargetView);

        // Locking the orientation keeps a rotation from moving the highlighted views during the
        // tour.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // singleShot with the id 42 makes ShowcaseView show this tour only once for that id,
        // remembered across starts.
        mMainShowCaseView = new ShowcaseView.Builder(this)
                .setStyle(R.style.MRShowcaseTheme)
                .setTarget(addTarget)
                .setContentTitle(R.string.case_1_title)
                .setContentText(R.string.case_1_message)
                .singleShot(42)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click runs the step for the current counter and then advances it.
                        // Steps 0 to 4 open the drawer and point at the next section. Step 5
                        // closes the drawer and either ends the tour or points at the first
                        // edicola item. Step 6 ends the tour.
                        switch (mCaseViewCounter) {

                            case 0: // Drawer
                                // Each step reopens the drawer in case it was closed, so the
                                // highlighted section is visible.
                                if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.openDrawer(mDrawer);
                                }

                                if (mEdicolaSection != null && mEdicolaSection.getView() != null) {
                                    mMainShowCaseView.setShowcase(
                                            new ViewTarget(mEdicolaSection.getView()),
                                            true
                                    );

                                    mMainShowCaseView.setContentTitle(getString(R.string.case_2_title));
                                    mMainShowCaseView.setContentText(getString(R.string.case_2_message));
                                }

                                break;

                            case 1: // Edicola
                                if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.openDrawer(mDrawer);
                                }

                                if (mLibrarySection != null && mLibrarySection.getView() != null) {
                                    mMainShowCaseView.setShowcase(
                                            new ViewTarget(mLibrarySection.getView()),
                                            true
                                    );

                                    mMainShowCaseView.setContentTitle(getString(R.string.case_3_title));
                                    mMainShowCaseView.setContentText(getString(R.string.case_3_message));
                                }
                                break;

                            case 2: // Library
                                if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.openDrawer(mDrawer);
                                }

                                if (mFavNoteSection != null && mFavNoteSection.getView() != null) {
                                    mMainShowCaseView.setShowcase(
                                            new ViewTarget(mFavNoteSection.getView()),
                                            true
                                    );

                                    mMainShowCaseView.setContentTitle(getString(R.string.case_4_title));
                                    mMainShowCaseView.setContentText(getString(R.string.case_4_message));
                                }

                                break;

                            case 3: // Fav & Notes - scroll
                                if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.openDrawer(mDrawer);
                                }

                                if (mGuideSection != null && mGuideSection.getView() != null) {
                                    // The drawer is scrolled down to the guide section, which may
                                    // be below the visible part of the list.
                                    findViewById(R.id.drawer_Scroll).scrollTo(
                                            mGuideSection.getView().getLeft(),
                                            mGuideSection.getView().getBottom()
                                    );

                                    mMainShowCaseView.setShowcase(
                                            new ViewTarget(mGuideSection.getView()),
                                            true
                                    );

                                    mMainShowCaseView.setContentTitle(getString(R.string.case_5_title));
                                    mMainShowCaseView.setContentText(getString(R.string.case_5_message));
                                }

                                break;

                            case 4: // Information
                                if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.openDrawer(mDrawer);
                                }

                                if (mInfoSection != null && mInfoSection.getView() != null) {
                                    mMainShowCaseView.setShowcase(
                                            new ViewTarget(mInfoSection.getView()),
                                            true
                                    );

                                    mMainShowCaseView.setContentTitle(getString(R.string.case_6_title));
                                    mMainShowCaseView.setContentText(getString(R.string.case_6_message));
                                }

                                //Attach drawer to the corrisponding main section
                                if (mDefaultSection != mCurrentSection.getPosition()) {
                                    // Returns to the landing section, in case a section click
                                    // earlier in the tour moved away from it.
                                    selectDefaultSection();
                                }

                                //Handle the first possible landing on edicola
                                if (mCurrentSection.getPosition() == 0) {
                                    // On the edicola, a missing fragment or one with no tip to
                                    // show makes the next click the last.
                                    EdicolaFragment edicolaFragment = (EdicolaFragment) mCurrentSection.getTargetFragment();

                                    // Sets the close label now and flags step 5 to hide the tour.
                                    if (edicolaFragment == null || !edicolaFragment.canShowCaseView()) {
                                        mMainShowCaseView.setButtonText(getString(R.string.drawer_close));
                                        mShouldHideCaseView = true;
                                    }
                                }

                                break;

                            case 5:
                                if (mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.closeDrawer(mDrawer);
                                }

                                // The flag is reset and the tour hidden here. The counter still
                                // advances, but the hidden view takes no further clicks.
                                if (mShouldHideCaseView) {
                                    mShouldHideCaseView = false;


                                    mMainShowCaseView.hide();
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

                                    break;
                                } else {
                                    // Otherwise, on the edicola, the last step points at the first
                                    // item's button.
                                    if (mCurrentSection.getPosition() == 0) {
                                        EdicolaFragment edicolaFragment = (EdicolaFragment) mCurrentSection.getTargetFragment();

                                        if (edicolaFragment != null && edicolaFragment.canShowCaseView()) {
                                            mMainShowCaseView.setShowcase(
                                                    new ViewTarget(edicolaFragment.getFirstItemButton()),
                                                    true
                                            );

                                            mMainShowCaseView.setContentTitle(getString(R.string.case_edicola_title));
                                            mMainShowCaseView.setContentText(getString(R.string.case_edicola_message));
                                        }
                                    }
                                }

                                // Step 5 switches the label to close, so step 6 is the final
                                // click.
                                mMainShowCaseView.setButtonText(getString(R.string.drawer_close));
                                break;

                            case 6:
                                if (mDrawerLayout.isDrawerOpen(mDrawer)) {
                                    mDrawerLayout.closeDrawer(mDrawer);
                                }

                                // Hiding the tour also returns orientation control to the user.
                                mMainShowCaseView.hide();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

                                break;
                        }

                        // The counter advances after every step, including the step that hides the
                        // tour.
                        mCaseViewCounter++;
                    }
                })
                .build();

        // The tour opens with the "next" label, which steps 4 and 5 later change to close.
        mMainShowCaseView.setButtonText(getString(R.string.next));
    }

    /**
     * True while either the main tour or the edicola tip is visible. Section and guide clicks are
     * ignored during that time.
     */
    public boolean isMainCaseViewShown() {
        return (mMainShowCaseView != null && mMainShowCaseView.isShown())
                || (mEdicolaShowCase != null && mEdicolaShowCase.isShown());
    }

    /**
     * A child view is a scaffale below its top level, or an edicola whose edicolaActive is false.
     * The bookmarks section is never a child.
     */
    private boolean isCurrentFragmentChild() {
        boolean result = true;

        // For the scaffale, the section's target is the fragment itself, not the fragment
        // manager's list.
        if (isLibraryCurrentSection()) {
            ScaffaleFragment scaffaleFragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
            if (scaffaleFragment != null && !scaffaleFragment.isScaffaleActive()) {
                return result;
            }
        } else if (mCurrentSection.getPosition() != 2) {
            // The instanceof check keeps the cast safe for any section whose target is not an
            // EdicolaFragment.
            if (mCurrentSection.getTargetFragment() != null && (mCurrentSection.getTargetFragment() instanceof EdicolaFragment)) {
                EdicolaFragment edicolaFragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
                if (!edicolaFragment.edicolaActive) {
                    return result;
                }
            }
        }

        return !result;
    }


    /**
     * Set up the Social Button when exactly one social item with URL/HTML is stored
     */
    public void handleSocial() {

        //SOCIAL MANAGEMENT

        if (socialHandler == null) {
            // Builds the social button only when no handler exists yet. Callers set socialHandler
            // to null to force a rebuild.
            SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
            boolean firstLoad = preferences.getBoolean("SocialTableExist", false);

            // The social items are read only when the stored flag says their table exists.
            if (firstLoad) {
                SocialItem[] mSocialItem = MobileReplicaController.getInstance().getSocial(this);

                // The button is set up only for exactly one item. Other counts leave both buttons
                // as they were.
                if (mSocialItem.length == 1) {
                    mSocialFABOne.setVisibility(View.VISIBLE);
                    mSocialFABMore.setVisibility(View.GONE);
                    mSocialFABOne.setImageResource(R.drawable.composer_icn_plus_normal);

                    String titolo = mSocialItem[0].getDescr();
                    String html;
                    boolean isUrl = false;
                    String width = mSocialItem[0].getWidth();
                    String height = mSocialItem[0].getHeight();
                    final String social = mSocialItem[0].getSocialName();

                    // A non-empty URL puts the handler in URL mode. Otherwise the item's HTML is
                    // used.
                    if (mSocialItem[0].getUrl().length() != 0) {
                        html = mSocialItem[0].getUrl();
                        isUrl = true;
                    } else {
                        html = mSocialItem[0].getHtml();
                    }

                    // Keeps the handler so later taps and a rotation reuse this same dialog.
                    socialHandler = new SocialHandler(titolo, html, width, height, isUrl);

                    // Color.parseColor throws IllegalArgumentException when the stored background
                    // color is not a valid color string.
                    mSocialFABOne.setColorNormal(Color.parseColor(mSocialItem[0].getBackgroundColor()));
                    mSocialFABOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Connectivity is checked on every tap. Offline, an alert naming the
                            // social network is shown instead of the content.
                            boolean isOnline = SocialHandler.isOnline(MobileReplicaActivity.this);
                            if (isOnline) {
                                socialHandler.initDialog(MobileReplicaActivity.this);
                            } else {
                                socialHandler.initAlertDialog(MobileReplicaActivity.this, getResources().getString(R.string.no_internet_connection_social) + social + "!");
                            }
                        }
                    });
                }
            }

        }
    }


}
