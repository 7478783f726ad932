/*
 * Shows a storefront in two levels on one fragment: a grid of products, and after a drill-down a
 * grid of the issues of one product, with edicolaActive choosing which level is live. Product data
 * comes from DataHolder static fields. updateDataToShow then builds parallel per-category vectors
 * of cover URLs, hashes, pending flags and bitmaps. ImageAdapter binds those vectors to grid
 * cells, and EdicolaDetailsImageLoaderTask fills in missing covers through handleImageDownloaded
 * and onImageLoadingComplete. Clicks open level 2, fetch issue details, start DownloadPdfTask or
 * open a PDF, with running downloads tracked in downloadProgressInfo by product code or in
 * mLvl2DownloadProgressInfo by position. Purchases go through PurchaseManager or a subscription
 * activity, and the fragment hands itself to these tasks as their listener.
 */
package it.gear.mobilereplica.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.tasks.EdicolaDetailsImageLoaderTask;
import it.gear.mobilereplica.tasks.HandlePurchaseTask;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel2Task;
import it.gear.mobilereplica.tasks.RetrieveIssueDetailsTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.widgets.TextProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

@SuppressLint({ "InflateParams", "NewApi" })
public class EdicolaFragment extends EdicolaMasterGridFragment implements Callbacks.EdicolaListener,
    PurchaseManager.PurchaseProcedureListener {

  // Cached in onAttach and read later for tablet detection, diagonalInch and the phone title width
  // in getView.
  private DisplayMetrics dm;
  // Holds one entry per running level-1 or preview download, matched by product code. getView
  // re-points each entry at the cell now showing that product, so progress follows recycled cells.
  // The list is kept across data rebuilds.
  protected Vector<DownloadProgressInfo> downloadProgressInfo;
  // Static, so it outlives instances; updateScreenTitle falls back to it when the level-2 issue
  // array is empty.
  private static String title;
  // Indexed [category][position] like hash, categorizedDownloaded and categorizedIssuesCovers.
  // Each slot is a full cover URL to fetch, "NoLoad" once a cover is in hand, or "NoLoad--Error"
  // after a failed fetch.
  private Vector<Vector<String>> imageUrls;
  private Vector<Vector<String>> hash;
  private FrameLayout fragmentLayout;
  private TextView warning;
  // Counts distinct level-2 issue positions whose cover has arrived; compared with issues.length
  // to decide that all level-2 covers are in.
  private int downloadedCovers = 0;
  // Counts distinct level-1 products with a cover, whether the cover was decoded from stored bytes
  // or fetched later; reaching products.size() ends the action-bar progress.
  private int downloadedCoversLvl1 = 0;
  // Sets the count handed to EdicolaDetailsImageLoaderTask as startDownloadingFrom: 8 + 8 / 2 = 12
  // for the first batch in restoreCoversDownload, 8 / 2 = 4 for later lazy batches.
  private int grid1VisibleThreshold = 8;
  // Sets how far the lazy loader reaches outside the visible window. On idle scroll, first visible
  // item 10 becomes start 8. In startNewCoverLazyDownloadTask it widens the upper limit by 2.
  private int coverToLoadBefore = 2;
  private EdicolaFragment.ImageAdapter mGridAdapter;
  private Vector<Vector<Bitmap>> categorizedIssuesCovers;
  private Vector<Product> products;
  private Vector<Vector<Product>> categorizedProducts;
  // True means the cover for that product is still pending, so getView shows the spinner;
  // onImageLoadingComplete sets it false.
  private Vector<Vector<Boolean>> categorizedDownloaded;
  // Level-2 flags, one per issue: true means not yet downloaded, so the download icon shows. It is
  // the inverse of Issue.isAlreadyDownloaded.
  private Vector<Boolean> downloaded;
  // Level-2 issues, copied from DataHolder.issues, which is then cleared. Later calls with no new
  // data reuse this array.
  private Issue[] issues;
  // Product code of the last item that entered the purchase or download path;
  // startPurchaseProcedure looks the product up by this code, including when it is started later
  // from onResume.
  private String mPurchaseProdCode;
  // Purchase URL of the first store entry of the product being bought; set in
  // startPurchaseProcedure and sent with the transaction in onPurchaseFlowFinished.
  private String mPurchaseProdUrl;
  // Time of the last PDF opened; previews requested within 6000 ms of it are ignored.
  private long lastPDFShownTime = 0;
  // When false, getView still shows or hides spinners but neither starts nor clears their
  // rotation. updateScreenData sets it true at level 1, and opening level 2 sets it false.
  private boolean activateSpinner;
  // Screen diagonal in inches, from the pixel size over densityDpi. For example 1080×1920 at 480
  // dpi gives sqrt(4852800) ≈ 2203 / 480 ≈ 4.59. It is compared with 3.7, 4.5, 6.5 and 6.95 for
  // layout choices.
  private double diagonalInch;
  private boolean isTablet = true;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private GridView mEdicolaGrid;
  // True while the product grid is shown, false at the issue level; most methods branch on it.
  public boolean edicolaActive = true;
  // Starts true. updateDataToShow sets it false when any product lacks a cover, and it returns to
  // true once every cover has arrived. Cover loading and canShowCaseView are gated on it.
  public boolean allCoversDownloaded = true;
  // Deduplicates cover arrivals so each index is counted once. Level 1 stores indexes into
  // products, level 2 stores issue positions, and it is replaced on each rebuild.
  private Vector<Integer> downloadedCoversIndexes = new Vector<Integer>();
  // Lets anonymous listeners pass the fragment itself, since this inside them is the listener
  // object.
  private EdicolaFragment edicola = this;
  // Null when no cover loading batch is active; startNew tasks only register themselves while it
  // is non-null, and cancelEdicola1ImageLoadingTasks cancels and nulls it.
  private Vector<EdicolaDetailsImageLoaderTask> runningImageLoaderTasks;

  // Returns true if any level-1 or level-2 download entry exists; refresh and opening level 2 are
  // refused while this holds.
  public boolean checkDownloadInProgress() {

    return ((downloadProgressInfo != null && downloadProgressInfo.size() > 0) ||
        (mLvl2DownloadProgressInfo != null && mLvl2DownloadProgressInfo.size() > 0));

  }

  // Display values are computed before the data update because updateDetailDataToShow reads
  // isTablet and diagonalInch. The branch re-enters whichever level was active before the attach.
  @Override
  public void onAttach(Activity activity) {

    super.onAttach(activity);
    dm = getResources().getDisplayMetrics();
    isTablet = Common.isTablet(getActivity(), dm);
    diagonalInch =
        Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) / dm.densityDpi;
    if (edicolaActive)
      updateDataToShow();
    else
      updateDetailDataToShow();
  }

  // At level 1 the fragment inflates its own swipe-to-refresh grid, and at level 2 the superclass
  // builds the view. The local variable shadows the field of the same name.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View mSwipeRefreshLayout;

    if (edicolaActive) {

      initEdicolaLayout();
      mSwipeRefreshLayout = this.mSwipeRefreshLayout;
    } else {

      mSwipeRefreshLayout = super.onCreateView(inflater, container, savedInstanceState);
    }

    // The fragment's root is a FrameLayout holding the content, as the code casting getView() expects.
    FrameLayout root = new FrameLayout(getActivity());
    root.addView(mSwipeRefreshLayout);
    return root;
  }

  // fragmentLayout can only be captured once the view exists; at level 2 it is always re-read
  // because the superclass view may have been rebuilt.
  @Override
  public void onStart() {

    super.onStart();
    updateScreenData();
    if (fragmentLayout == null || edicolaActive == false)
      fragmentLayout = (FrameLayout) getView();
  }

  @Override
  public void onResume() {

    super.onResume();
    // The static flag lets a purchase asked for elsewhere run once this fragment is visible;
    // clearing it afterwards keeps it from repeating on the next resume.
    if (DataHolder.mStartPurchaseProcedures == true) {
      startPurchaseProcedure();
      DataHolder.mStartPurchaseProcedures = false;
    }
  }

  public void onDestroy() {
    // Any failure while cancelling is swallowed so super.onDestroy still runs.
    try {
      cancelImageLoadingTasks();
    } catch (Exception e) {
    }
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    super.onConfigurationChanged(newConfig);
    // Level 1 rebuilds the whole grid layout so resource sizes for the new orientation apply. The
    // refresh indicator is stopped first because the new layout replaces it.
    if (edicolaActive) {

      if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
        mSwipeRefreshLayout.setRefreshing(false);
      }
      if (fragmentLayout.equals(getView()) == false) {

        fragmentLayout = (FrameLayout) getView();
      }
      fragmentLayout.removeAllViews();
      initEdicolaLayout();
      fragmentLayout.addView(mSwipeRefreshLayout);
    } else {
      fragmentLayout = (FrameLayout) getView();
      fragmentLayout.removeAllViews();
      resetFragmentVariables();
    }
    LinearLayout message_holder = (LinearLayout) getActivity().findViewById(R.id.message_holder);
    // The message row stacks vertically only on small screens (under 4.5 inches) in portrait, and
    // stays horizontal otherwise.
    if (diagonalInch < 4.5 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

      message_holder.setOrientation(LinearLayout.VERTICAL);
    } else
      message_holder.setOrientation(LinearLayout.HORIZONTAL);
    updateScreenTitle();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any RESULT_OK returns before super, whether or not REFRESH is set. Only other results, or an
    // exception while reading the extra, reach the superclass.
    if (resultCode == Activity.RESULT_OK) {
      try {
        if (data != null && data.getBooleanExtra("REFRESH", false) == true) {
          onRefreshEdicola();
        }
        return;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // Rebuilds level 1 from DataHolder.mEdicolaProducts as a single category. Bitmap decoding runs
  // on a background thread while a blocking progress dialog is shown. With no products the grid is
  // emptied and the empty-store warning is shown instead.
  public void updateDataToShow() {
    try {
      if (getActivity() != null) {
        // Cover loaders are stopped first because they write into the vectors that are about to be
        // replaced.
        cancelImageLoadingTasks();
        products = DataHolder.mEdicolaProducts;
        if (products != null && products.size() >= 1) {
          warning = (TextView) getActivity().findViewById(R.id.empty_message);
					if (warning != null) {
						warning.setVisibility(View.GONE);
						getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
					}
          edicolaActive = true;
          categorizedProducts = new Vector<Vector<Product>>();
          categorizedProducts.add(products);
          AsyncTask<Void, Void, Void> handleIssues =
              new AsyncTask<Void, Void, Void>() {
                ProgressDialog mProgressDialog;

                protected void onPreExecute() {

                  mProgressDialog =
                      ProgressDialog.show(getActivity(), "", getString(R.string.loading_wait_message), true,
                          false);
                  if (fragmentLayout != null) {

                    if (getView() != null && !fragmentLayout.equals(getView())) {

                      fragmentLayout = (FrameLayout) getView();
                    }
                    // The layout is rebuilt when the root is empty or its first child is a
                    // GridView or LinearLayout; a SwipeRefreshLayout child, the level-1 layout, is
                    // kept as is.
                    if ((fragmentLayout.getChildCount() > 0 &&
                        (fragmentLayout.getChildAt(0) instanceof GridView || fragmentLayout.getChildAt(0) instanceof LinearLayout))
                        || fragmentLayout.getChildCount() == 0) {

                      fragmentLayout.removeAllViews();
                      initEdicolaLayout();
                      fragmentLayout.addView(mSwipeRefreshLayout);
                    }
                  }
                }

                // Runs off the UI thread and rebuilds the parallel vectors so that each product
                // gets exactly one slot in each, at the same [category][position].
                protected Void doInBackground(Void... arg) {

                  int width = getResources().getDimensionPixelSize(R.dimen.cover_width);
                  int height = getResources().getDimensionPixelSize(R.dimen.cover_height);
                  downloadedCovers = 0;
                  handleLoadTask = false;
                  downloadedCoversLvl1 = 0;
                  runningImageLoaderTasks = null;
                  imageUrls = new Vector<Vector<String>>();
                  hash = new Vector<Vector<String>>();
                  downloadedCoversIndexes = new Vector<Integer>();
                  Vector<String> issuesTitles = new Vector<String>();
                  categorizedDownloaded = new Vector<Vector<Boolean>>();
                  categorizedIssuesCovers = new Vector<Vector<Bitmap>>();
                  // Not reset when present, so downloads started before a rebuild keep their
                  // progress entries.
                  if (downloadProgressInfo == null)
                    downloadProgressInfo = new Vector<DownloadProgressInfo>();
                  for (int i = 0; categorizedProducts != null && i < categorizedProducts.size(); i++) {

                    Vector<String> imgU = new Vector<String>();
                    Vector<String> h = new Vector<String>();
                    Vector<Boolean> d = new Vector<Boolean>();
                    Vector<Bitmap> ic = new Vector<Bitmap>();
                    Vector<Product> currentCategory = categorizedProducts.get(i);
                    for (int j = 0; j < currentCategory.size(); j++) {
                      issuesTitles.add(categorizedProducts.get(i).get(j).getProductTitle());
                      h.add(categorizedProducts.get(i).get(j).getLastIssueHash());
                      byte[] immagine = categorizedProducts.get(i).get(j).getCover();
                      // A product without a cover gets a URL sized to the cover dimensions; with
                      // width 200 and height 300 it ends
                      // "/platform/android/width/200/height/300/format/png/resampling/bicubic". A
                      // null bitmap and a pending flag hold its place.
                      if (immagine == null) {
                        allCoversDownloaded = false;
                        imgU.add(DataHolder.mBaseUrl + categorizedProducts.get(i).get(j).getImageUrl()
                            + "/platform/android/width/" + width + "/height/" + height +
                            "/format/png/resampling/bicubic");
                        ic.add(null);
                        d.add(true);
                      } else {
                        // A stored cover is decoded, scaled only if its size differs from the
                        // target, and counted as already loaded; its "NoLoad" URL marks it as
                        // nothing to fetch.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(immagine, 0, immagine.length);
                        imgU.add("NoLoad");
                        downloadedCoversLvl1++;
                        if (bitmap.getWidth() != width || bitmap.getHeight() != height)
                          bitmap = Common.scaleBitmap(bitmap, width, height);
                        ic.add(bitmap);
                        d.add(false);
                      }
                    }
                    imageUrls.add(imgU);
                    hash.add(h);
                    categorizedDownloaded.add(d);
                    categorizedIssuesCovers.add(ic);
                  }
                  return null;
                }

                // Back on the UI thread, the cover loader starts only if some cover is missing.
                // The refresh indicator is then stopped.
                protected void onPostExecute(Void result) {

                  if (allCoversDownloaded == false) {
                    ((MobileReplicaActivity) getActivity()).showProgressInActionBar(true);
                    restoreCoversDownload();
                  }
                  updateScreenData();
                  if (mGridAdapter != null) {
                    mGridAdapter.notifyDataSetChanged();
                  }
                  mProgressDialog.dismiss();
                  if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                  }
                  // After 200 ms the orientation lock set by onRefreshEdicola is released, unless
                  // the case view is on screen.
                  final Handler handler = new Handler();
                  handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      if (getActivity() != null &&
                          !((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                  }, 200);
                }
              };
          // The thread-pool executor keeps this task from queueing behind other AsyncTasks on the
          // serial executor.
          handleIssues.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
          setImagesToShow(null);
          // Which empty message is shown depends on DataHolder.mShowGoogleError.
          showErrorInEdicola(DataHolder.mShowGoogleError ? getString(R.string.edicola_empty_google_warning) :
              getString(R.string.edicola_empty_warning));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void cancelEdicola1ImageLoadingTasks() {

    // Each loader is cancelled with interrupt allowed, then the list is nulled so
    // restoreCoversDownload can start a fresh batch.
    for (int i = 0; runningImageLoaderTasks != null && i < runningImageLoaderTasks.size(); i++) {
      runningImageLoaderTasks.get(i).cancel(true);
    }
    runningImageLoaderTasks = null;
  }

  // Switches to level 2 from DataHolder.issues, or from the kept array if none is pending. With no
  // issues at all it falls back to level 1. All failures are swallowed.
  public void updateDetailDataToShow() {
    try {
      cancelEdicola1ImageLoadingTasks();
      ((MobileReplicaActivity) getActivity()).showProgressInActionBar(false);
      if (DataHolder.issues != null)
        issues = DataHolder.issues;
      if (issues == null || (issues != null && issues.length == 0)) {
        MobileReplicaController controller = MobileReplicaController.getInstance();
        products = controller.getEdicolaProductsBackup();
        updateDataToShow();
        return;
      }
      edicolaActive = false;
      downloadedCovers = 0;
      handleLoadTask = true;
      noMoreImagedownload = false;
      downloadedCoversIndexes = new Vector<Integer>();
      String[] hash = new String[issues.length];
      String imgU[] = new String[issues.length];
      Vector<String> issuesTitles = new Vector<String>();
      Vector<Bitmap> issuesCovers = new Vector<Bitmap>();
      downloaded = new Vector<Boolean>();
      Vector<Boolean> spinner = new Vector<Boolean>();
      mLvl2DownloadProgressInfo = new Vector<DownloadProgressInfo>();
      SimpleDateFormat curFormater = new SimpleDateFormat("d MMMM, yyyy", Locale.getDefault());
      int width = getResources().getDimensionPixelSize(R.dimen.cover_width_lvl_2);
      int height = getResources().getDimensionPixelSize(R.dimen.cover_height_lvl_2);
      // Each title is the issue title, an optional " (suffix)", then a new line with the formatted
      // date, such as "5 March, 2015" in the default locale, or with only the issue year when the
      // date's year is beyond 2100.
      for (int i = 0; i < issues.length; i++) {
        String title = issues[i].getIssueTitle();
        if (issues[i].getIssueTitleSuffix() != null && issues[i].getIssueTitleSuffix().length() > 0)
          title += " (" + issues[i].getIssueTitleSuffix() + ")";
        if (Common.getYearFromDate(issues[i].getIssueDate()) > 2100)
          title += "\n" + issues[i].getIssueYear();
        else
          title += "\n" + curFormater.format(issues[i].getIssueDate());
        // Tablets and devices of 6.5 inches or more get two leading spaces. Smaller phones get the
        // bare title and a visible threshold of 6.
        if (isTablet || (isTablet == false && diagonalInch >= 6.5))
          issuesTitles.add("  " + title);
        else {
          issuesTitles.add(title);
          gridVisibleThreshold = 6;
        }
        Bitmap bitmap = null;
        byte[] immand = issues[i].getCover();
        // A missing cover shows the placeholder drawable and gets a fetch URL at level-2 cover
        // size; spinner is true only for these issues.
        if (immand == null) {
          bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.place_holder);
          imgU[i] =
              DataHolder.mBaseUrl + issues[i].getImageUrl() + "/platform/android/width/" + width + "/height/" +
                  height + "/format/png/resampling/bicubic";
        } else {
          bitmap = BitmapFactory.decodeByteArray(immand, 0, immand.length);
          imgU[i] = "NoLoad";
        }
        hash[i] = issues[i].getLastIssueHash();
        if (bitmap.getWidth() != width || bitmap.getHeight() != height)
          bitmap = Common.scaleBitmap(bitmap, width, height);
        issuesCovers.add(bitmap);
        downloaded.add(!issues[i].isAlreadyDownloaded());
        spinner.add(immand == null);
      }
      // Cleared so a later call with no new issues reuses the array kept in this fragment.
      DataHolder.issues = null;
      // The grid starts with at most gridVisibleThreshold items; for example 20 issues on a small
      // phone give 6, while 4 issues give 4.
      if (issues.length > gridVisibleThreshold)
        setItemsCount(gridVisibleThreshold);
      else
        setItemsCount(issues.length);
      setImagesTitles(issuesTitles);
      setImagesToShow(issuesCovers);
      setShowIcon(spinner);
      setShowDownloadIcon(downloaded);
      setImageUrls(imgU);
      setHash(hash);
      // issues[0] is safe here because an empty array returned earlier.
      setIssueCategory(issues[0].getCategory());
      startAnimatedSpinner();
      updateScreenData();
    } catch (Exception e) {

    }

  }

  @Override
  public void onDownloadFinishedSuccessfully(int position, int mDownloadMode, String prodCode) {

    // A book download marks the product with that code as downloaded. Other modes flip the level-2
    // flag at position so the download icon hides.
    if (mDownloadMode == MRConstants.DOWNLOAD_BOOK) {
      for (int i = 0; categorizedProducts != null && i < categorizedProducts.size(); i++) {
        Vector<Product> currentCategory = categorizedProducts.get(i);
        for (int j = 0; j < currentCategory.size(); j++) {
          if (categorizedProducts.get(i).get(j).getProductCode().equals(prodCode)) {
            categorizedProducts.get(i).get(j).setDownloaded(true);
            mGridAdapter.notifyDataSetChanged();
          }
        }
      }
    } else {
      downloaded.setElementAt(false, position);
      issues[position].setAlreadyDownloaded(true);
      setShowDownloadIcon(downloaded);
    }
    // The progress entry is dropped before redrawing, so the cell no longer shows a bar.
    removeDownloadTask(position, prodCode);
    invalidateGridView();
  }

  // Removes at most one level-1 entry, the first with the given code, and at most one level-2
  // entry, the first at the given position. Both lists are checked on every call.
  @Override
  public synchronized void removeDownloadTask(int position, String prodCode) {

    for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++) {
      if (downloadProgressInfo.get(i).getCode().equals(prodCode)) {
        downloadProgressInfo.remove(i);
        break;
      }
    }
    for (int i = 0; mLvl2DownloadProgressInfo != null && i < mLvl2DownloadProgressInfo.size(); i++) {
      if (mLvl2DownloadProgressInfo.get(i).getPosition() == position) {
        mLvl2DownloadProgressInfo.remove(i);
        break;
      }
    }
  }

  // Sets the screen title and checks the downloaded flags against PDFController. An item marked
  // downloaded whose stored cover or info is missing is flipped back to not downloaded. The
  // options menu is refreshed at the end.
  public void updateScreenTitle() {
    if (getActivity() != null) {
      warning = (TextView) getActivity().findViewById(R.id.empty_message);
      if (edicolaActive == false) {
        // An empty or null issue array keeps the previous static title.
        title = (issues != null && issues.length != 0) ? issues[0].getProdTitle() : title;
        getActivity().setTitle(title);
        for (int i = 0; i < issues.length && issues != null; i++)
          if (issues[i].isAlreadyDownloaded()) {
            if (PDFController.getInstance().getIssueCover(getActivity(), issues[i].getId()) == null) {
              issues[i].setAlreadyDownloaded(false);
              downloaded.setElementAt(true, i);
              setShowDownloadIcon(downloaded);
            }
          }
        if (warning != null) {
          warning.setVisibility(View.GONE);
					getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
        }
        invalidateGridView();
      } else {
        // At level 1 the warning is hidden only when there are products to show.
        if (warning != null && products != null && products.size() > 0) {
          warning.setVisibility(View.GONE);
					getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
        }
        for (int i = 0; categorizedProducts != null && i < categorizedProducts.size(); i++) {
          Vector<Product> currentCategory = categorizedProducts.get(i);
          for (int j = 0; j < currentCategory.size(); j++)
            if (categorizedProducts.get(i).get(j).isDownloaded()) {
              // Product details are cleared too, so the next click goes through
              // startDownloadProcess again.
              if (PDFController.getInstance().getIssueInfo(getActivity(),
                  categorizedProducts.get(i).get(j).getProductDetails().getId()) == null) {
                categorizedProducts.get(i).get(j).setDownloaded(false);
                categorizedProducts.get(i).get(j).setProductDetails(null);
                mGridAdapter.notifyDataSetChanged();
              }
            }
        }
      }
      getActivity().invalidateOptionsMenu();
    }

  }

  // Maps a grid cell to its index in the flat products list by product code. With one category
  // holding the same list, the result equals position when codes are unique. It returns -1 when
  // nothing matches or any lookup throws.
  public int getProductPosition(int categoryPosition, int PositionInProductList) {
    try {
      for (int i = 0; products != null && i < products.size(); i++)
        if (products.get(i).getProductCode()
            .equals(categorizedProducts.get(categoryPosition).get(PositionInProductList).getProductCode()))
          return i;
    } catch (Exception e) {
    }
    return -1;
  }

  // Keeps, in their original order, the maps whose value for key contains value, ignoring case;
  // maps lacking the key or holding null for it are dropped.
  public Vector<HashMap<String, String>> filterSearch(
      Vector<HashMap<String, String>> filteredMetaData, String key, String value) {
    Vector<HashMap<String, String>> filteredSearch = new Vector<HashMap<String, String>>();
    for (HashMap<String, String> metaData : filteredMetaData) {
      if (metaData.containsKey(key) && metaData.get(key) != null
          && metaData.get(key).toLowerCase().contains(value.toLowerCase()))
        filteredSearch.add(metaData);
    }
    return filteredSearch;
  }

  // Keeps products whose code is any value of a filtered metadata map that also has a "pcode" key.
  // codeAlreadyExists stops a product matched by several maps from being added twice. Order
  // follows DataHolder.mEdicolaProducts.
  public Vector<Product> filterProduct() {
    Vector<Product> filteredProducts = new Vector<Product>();
    for (int i = 0; DataHolder.mEdicolaProducts != null && i < DataHolder.mEdicolaProducts.size(); i++) {
      Product prod = DataHolder.mEdicolaProducts.get(i);
      for (HashMap<String, String> metaData : DataHolder.mFilteredMetaData) {
        if (metaData.containsKey("pcode") && metaData.containsValue(prod.getProductCode()) &&
            !codeAlreadyExists(filteredProducts, prod.getProductCode())) {
          filteredProducts.add(prod);
        }
      }
    }
    return filteredProducts;
  }

  private boolean codeAlreadyExists(Vector<Product> filteredProducts, String productCode) {
    for (int i = 0; filteredProducts != null && i < filteredProducts.size(); i++) {
      if (filteredProducts.get(i).getProductCode().equals(productCode))
        return true;
    }
    return false;
  }

  // Stores a fetched cover and reports whether every cover is now in. A result counts only if the
  // URL still contains the item's image URL, so late results for data that has since changed are
  // ignored.
  @Override
  public boolean onImageLoadingComplete(int categoryPosition, int position, Bitmap bitmap, String imageUrl) {
    if (!edicolaActive && issues != null && issues.length > position &&
        imageUrl.contains(issues[position].getImageUrl())) {
      issues[position].setCover(Common.convertBitmapToByteArray(getActivity(), bitmap));
      if (!downloadedCoversIndexes.contains(position)) {
        downloadedCoversIndexes.add(position);
        downloadedCovers++;
      }
      // When all level-2 covers are in, the scroll listener that drives further loading is
      // removed.
      if (downloadedCovers >= issues.length && getActivity() != null) {
        setGridLoadOnScrollListener(null);
        return true;
      }
    } else if (edicolaActive) {
      // At level 1 the cover is written to the product, to the grid bitmap vector and to the
      // backup copy, and its spinner flag is cleared; the return value tells the caller whether
      // all products now have covers.
      int positionInList = getProductPosition(categoryPosition, position);
      if (products != null && positionInList != -1 &&
          imageUrl.contains(products.get(positionInList).getImageUrl())) {
        products.get(positionInList).setCover(Common.convertBitmapToByteArray(getActivity(), bitmap));
        categorizedIssuesCovers.get(categoryPosition).setElementAt(bitmap, position);
        categorizedDownloaded.get(categoryPosition).setElementAt(false, position);
        MobileReplicaController.setEdicolaProductsBackup(products);
        if (!downloadedCoversIndexes.contains(positionInList)) {
          downloadedCoversIndexes.add(positionInList);
          downloadedCoversLvl1++;
        }
        return downloadedCoversLvl1 >= products.size();
      }
    }
    return false;
  }

  // Starts a fresh level-1 load when nothing is loaded at either level or a reload was requested.
  // Offline it shows the connectivity error and leaves mShouldReloadEdicola set, so the next call
  // tries again.
  public void renewSession() {

    if (getActivity() != null) {

      // The offline dialog appears only when products are already on screen.
      if (SettingsController.isOnline(getActivity()) == false && products != null)
        new MobileReplicaDialog(getActivity(), getString(R.string.connection_problem_message)).show();
      if ((products == null || products.size() <= 0) && (issues == null || issues.length <= 0) ||
          DataHolder.mShouldReloadEdicola == true) {

        products = null;
        categorizedProducts = null;
        issues = null;
        edicolaActive = true;

        MobileReplicaController controller = MobileReplicaController.getInstance();
        String UserDataResult[] = controller.getUserData(getActivity());

        if (SettingsController.isOnline(getActivity()) == false) {
          showErrorInEdicola(getString(R.string.connectivity_error_message));
        } else {
          // Both user fields equal to the string "null" mean no stored user, which is recorded as
          // an empty DataHolder.mUser.
          if (UserDataResult[0].equals("null") && UserDataResult[1].equals("null")) {
            DataHolder.mUser = "";
          } else {
            DataHolder.mUser = UserDataResult[0];
          }
          new LoadEdicolaLevel1Task(getActivity(), this, UserDataResult[1]).execute();
          DataHolder.mShouldReloadEdicola = false;
        }
      }
    }
  }

  @Override
  public void onEdicolaLoaded() {

    // Uses the same rule as the pre-load step: the level-1 layout is rebuilt only if the root is
    // empty or holds a GridView or LinearLayout.
    if (fragmentLayout != null && ((fragmentLayout.getChildCount() > 0 &&
        (fragmentLayout.getChildAt(0) instanceof GridView || fragmentLayout.getChildAt(0) instanceof LinearLayout))
        || fragmentLayout.getChildCount() == 0)) {

      fragmentLayout.removeAllViews();
      initEdicolaLayout();
      fragmentLayout.addView(mSwipeRefreshLayout);
    }
    // updateDataToShow finishes on its own task, so the following calls run before the new covers
    // are decoded.
    updateDataToShow();
    updateScreenData();
    ((MobileReplicaActivity) getActivity()).handleSocial();
  }

  @Override
  public void showErrorInEdicola(String errorMessage) {

    // Forces level 1 so later screen updates take the level-1 path.
    edicolaActive = true;
    warning = (TextView) getActivity().findViewById(R.id.empty_message);
    SpannableString sp = new SpannableString(errorMessage);
    // The whole message is bolded.
    sp.setSpan(new StyleSpan(Typeface.BOLD), 0, errorMessage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    warning.setText(sp);
    warning.setVisibility(View.VISIBLE);
    LinearLayout message_holder = (LinearLayout) getActivity().findViewById(R.id.message_holder);
    if (diagonalInch < 4.5 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

      message_holder.setOrientation(LinearLayout.VERTICAL);
    } else {
      message_holder.setOrientation(LinearLayout.HORIZONTAL);
    }
		// Retry re-runs renewSession, which reloads only if there is still nothing to show or a
		// reload is pending.
		final Button retry = (Button) message_holder.findViewById(R.id.retry_button);
		retry.setVisibility(View.VISIBLE);
		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
        renewSession();
			}
		});

  }

  // Handles fetched issue details. A preview request that needs no download hides the bar and
  // opens the preview. Other requests that need no download, outside book mode, do nothing. The
  // rest attach the details to the product in book mode, then download, asking first for large
  // files off Wi-Fi. Errors are swallowed.
  @Override
  public void onIssueInfoLoaded(final Issue mIssue, final int mPosition, boolean mDownloadFile,
                                final View mGridCell, final int mDownloadMode) {
    try {
      if (!mDownloadFile && mDownloadMode != MRConstants.DOWNLOAD_BOOK) {
        if (mDownloadMode == MRConstants.DOWNLOAD_PREVIEW) {
          mGridCell.findViewById(R.id.download_progressBar).setVisibility(View.GONE);
          showPdf(mIssue, true, 0, mPosition);
        }
      } else {
        if (mDownloadMode == MRConstants.DOWNLOAD_BOOK) {
          for (int i = 0; categorizedProducts != null && i < categorizedProducts.size(); i++) {
            Vector<Product> currentCategory = categorizedProducts.get(i);
            for (int j = 0; j < currentCategory.size(); j++) {
              if (currentCategory.get(j).getProductCode().equals(mIssue.getProdCode())) {
                currentCategory.get(j).setProductDetails(mIssue);
                // The break only leaves the inner loop; the outer loop still visits every
                // category.
                break;
              }
            }
          }
        }
        // Large files need a confirmation when not on Wi-Fi
        if (mIssue.getPdfSize() > MRConstants.BYTE_LIMIT &&
            SettingsController.wifiConnection(getActivity()) == false) {
          View.OnClickListener downloadAction = new View.OnClickListener() {

            public void onClick(View arg0) {

              downloadPdf(mGridCell, mIssue, mPosition, mDownloadMode);
            }

          };
          new MobileReplicaDialog(getActivity(), getString(R.string.download_pdf_confirm),
              getString(R.string.button_continue), downloadAction, getString(R.string.button_cancel), null).show();
        } else
          downloadPdf(mGridCell, mIssue, mPosition, mDownloadMode);
      }
    } catch (Exception e) {
    }
  }

  // Locks the orientation to the current one so a rotation during reload does not rebuild the
  // layout; onPostExecute or the last cover arrival releases it. Nulling products makes
  // renewSession reload.
  @Override
  public void onRefreshEdicola() {
    try {
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      else
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      DataHolder.mShouldReloadEdicola = true;
      products = null;
      renewSession();
    } catch (Exception e) {
    }
  }

  // Reorders the current level by category, date or title, and saves the choice under "OrderType"
  // in "MyPref" when save_last_oder is true, otherwise saves ORDER_BY_DATE. Every branch returns
  // early when there are no products, even at level 2.
  public void orderScreenContent(int selectedOrder) {

    MobileReplicaController controller = MobileReplicaController.getInstance();

    if (selectedOrder == MRConstants.ORDER_BY_CATEGORY) {

      if (products == null || products.size() == 0)
        return;
      DataHolder.currentOrder = MRConstants.ORDER_BY_CATEGORY;
      if (getResources().getBoolean(R.bool.save_last_oder))
        getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            .putInt("OrderType", DataHolder.currentOrder).commit();
      else
        getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("OrderType", MRConstants.ORDER_BY_DATE)
            .commit();
      if (edicolaActive) {
        products = controller.orderProducts(getActivity(), products, MRConstants.ORDER_BY_CATEGORY);
        // The reordered data is published back to DataHolder because the update methods read from
        // there.
        DataHolder.mEdicolaProducts = products;
        updateDataToShow();
      } else {

        issues = controller.orderIssues(issues, MRConstants.ORDER_BY_CATEGORY);
        DataHolder.issues = issues;
        updateDetailDataToShow();
      }
    } else if (selectedOrder == MRConstants.ORDER_BY_DATE) {

      if (products == null || products.size() == 0)
        return;
      DataHolder.currentOrder = MRConstants.ORDER_BY_DATE;
      if (getResources().getBoolean(R.bool.save_last_oder))
        getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            .putInt("OrderType", DataHolder.currentOrder).commit();
      else
        getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("OrderType", MRConstants.ORDER_BY_DATE)
            .commit();
      if (edicolaActive) {
        products = controller.orderProducts(getActivity(), products, MRConstants.ORDER_BY_DATE);
        DataHolder.mEdicolaProducts = products;
        updateDataToShow();
      } else {
        issues = controller.orderIssues(issues, MRConstants.ORDER_BY_DATE);
        DataHolder.issues = issues;
        updateDetailDataToShow();
      }
    } else if (selectedOrder == MRConstants.ORDER_BY_TITLE) {

      if (products == null || products.size() == 0)
        return;
      DataHolder.currentOrder = MRConstants.ORDER_BY_TITLE;
      if (getResources().getBoolean(R.bool.save_last_oder))
        getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
            .putInt("OrderType", DataHolder.currentOrder).commit();
      else
        getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("OrderType", MRConstants.ORDER_BY_DATE)
            .commit();
      if (edicolaActive) {
        products = controller.orderProducts(getActivity(), products, MRConstants.ORDER_BY_TITLE);
        DataHolder.mEdicolaProducts = products;
        updateDataToShow();
      } else {

        issues = controller.orderIssues(issues, MRConstants.ORDER_BY_TITLE);
        DataHolder.issues = issues;
        updateDetailDataToShow();
      }
    }
  }

  private void downloadPdf(final View mGridCell, final Issue mIssue, final int mPosition, int mDownloadMode) {

    if (getResources().getBoolean(R.bool.enable_search))
      ;

    // Level-2 downloads go here. The task starts only if the cell still shows mPosition, so a cell
    // recycled for another issue starts nothing.
    if (mDownloadMode != MRConstants.DOWNLOAD_BOOK && mDownloadMode != MRConstants.DOWNLOAD_PREVIEW) {
      final Level2ViewHolder viewHolder = (Level2ViewHolder) mGridCell.getTag();
      if (viewHolder.position == mPosition) {
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setTag("");
        viewHolder.progressBar.setProgress(0);
        if (isTablet)
          viewHolder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin));
        else
          viewHolder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin_small));
        viewHolder.spinner.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
        // The task gets issues[mPosition] from the fragment's own array rather than the mIssue
        // argument.
        DownloadPdfTask downloadPdfTask =
            new DownloadPdfTask(getActivity(), issues[mPosition], mPosition, edicola,
                new Callbacks.DownloadProgressListener() {

                  @Override
                  public void onProgressUpdate(int position, int progress, String code) {
                    // Progress is matched by position and written both to the stored holder and to
                    // the holder captured at start.
                    for (int i = 0; i < mLvl2DownloadProgressInfo.size(); i++) {
                      if (mLvl2DownloadProgressInfo.get(i).getPosition() == position) {
                        mLvl2DownloadProgressInfo.get(i).setLastProgress(progress);
                        mLvl2DownloadProgressInfo.get(i).getViewHolder().progressBar.setProgress(progress);
                        viewHolder.progressBar.setProgress(progress);
                        break;
                      }
                    }
                  }

                  @Override
                  public void onProgressFinished(int position, String code) {
                    for (int i = 0; i < mLvl2DownloadProgressInfo.size(); i++) {
                      if (mLvl2DownloadProgressInfo.get(i).getPosition() == position) {
                        mLvl2DownloadProgressInfo.get(i).getViewHolder().progressBar.setVisibility(View.GONE);
                        mLvl2DownloadProgressInfo.get(i).getViewHolder().spinner.clearAnimation();
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.spinner.clearAnimation();
                        break;
                      }
                    }

                  }
                }, mDownloadMode);
        downloadPdfTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The entry is added after the task starts; handleItemClickAction checks this list to
        // avoid a second download at the same position.
        DownloadProgressInfo dpi = new DownloadProgressInfo();
        dpi.setPosition(mPosition);
        dpi.setViewHolder(viewHolder);
        mLvl2DownloadProgressInfo.add(dpi);
      }
    } else {
      // Book and preview downloads are keyed by product code, and getView keeps the entry's holder
      // pointed at the cell now showing that product.
      final EdicolaViewHolder viewHolder = (EdicolaViewHolder) mGridCell.getTag();
      DownloadPdfTask downloadPdfTask =
          new DownloadPdfTask(getActivity(), mIssue, mPosition, edicola, new Callbacks.DownloadProgressListener() {

            @Override
            public void onProgressUpdate(int position, int progress, String code) {
              // Updates are dropped while level 2 is shown, since no level-1 cells exist then.
              if (edicolaActive) {
                for (int i = 0; i < downloadProgressInfo.size(); i++) {
                  if (downloadProgressInfo.get(i).getCode().equals(code)) {
                    downloadProgressInfo.get(i).setLastProgress(progress);
                    downloadProgressInfo.get(i).getEdicolaViewHolder().progressBar.setProgress(progress);
                    viewHolder.progressBar.setProgress(progress);
                    return;
                  }
                }
              } else {
                return;
              }
            }

            @Override
            public void onProgressFinished(int position, String code) {
              if (edicolaActive) {
                for (int i = 0; i < downloadProgressInfo.size(); i++) {
                  if (downloadProgressInfo.get(i).getCode().equals(code)) {
                    downloadProgressInfo.get(i).getEdicolaViewHolder().progressBar.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    return;
                  }
                }
              } else {
                return;
              }
            }
          }, mDownloadMode);
      downloadPdfTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      DownloadProgressInfo dpi = new DownloadProgressInfo();
      dpi.setCode(mIssue.getProdCode());
      dpi.setEdicolaViewHolder(viewHolder);
      downloadProgressInfo.add(dpi);
    }
  }

  // Opens a downloaded PDF. A preview goes straight to the viewer. A full issue first goes through
  // CheckIssueVersionTask, which may return a new cover. With no file name or no file on disk
  // nothing happens. Previews within 6000 ms of the last open are ignored: opened at 0 ms, a
  // request at 4000 ms is skipped and one at 6500 ms opens.
  @Override
  public void showPdf(Issue mIssue, boolean preview, int positionInList, int position) {

    if (mIssue.getPdfFileName() == null)
      return;
    if (preview && System.currentTimeMillis() - lastPDFShownTime < 6000L)
      return;
    boolean fileExists = false;
    String mPdfPath =
        PDFController.getInstance().getAppPdfFolderPath(getActivity(), mIssue.getPdfFileName()) +
            mIssue.getPdfFileName();
    File file = null;
    if (mPdfPath != null)
      file = new File(mPdfPath);
    if (file != null)
      fileExists = file.exists();
    if (fileExists) {
      if (preview == true)
        Common.goToPdfViewer(getActivity(), mPdfPath, mIssue.getIssueTitle(), mIssue.getProdCode(),
            mIssue.getSku(), mIssue.getProdTitle(), mIssue.getId(), mIssue.getSamplePages(), -1,
            mIssue.getIssueNumber(), mIssue.getIssueYear(), mIssue.getIssueTitleSuffix(), mIssue.getSignature(),
            mIssue.isOnlyShop());
      else
        new CheckIssueVersionTask(getActivity()).execute(mIssue, mPdfPath, -1, positionInList, position,
            new Callbacks.IssueVersionUpdateListener() {

              @Override
              public void onIssueVersionUpdated(int positionInList, int position, String newHash, byte[] cover,
                                                Bitmap bitmap) {
                try {
                  // The new cover replaces the old one in the model, in the shown bitmaps and, at
                  // level 1, in the backup copy before the grid redraws.
                  if (edicolaActive) {
                    products.get(position).setCover(cover);
                    categorizedIssuesCovers.get(positionInList).setElementAt(bitmap, position);
                    MobileReplicaController.setEdicolaProductsBackup(products);
                    if (mEdicolaGrid != null)
                      mEdicolaGrid.invalidateViews();
                  } else {
                    issues[position].setCover(cover);
                    changeImageAt(position, bitmap);
                    invalidateGridView();
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
      lastPDFShownTime = System.currentTimeMillis();
    }
  }

  // Routes a tap. At level 1, products with several issues open level 2 unless a download is
  // running, and single-issue products are downloaded or opened. At level 2, downloaded issues
  // open, and others are downloaded after the connectivity, duplicate and size checks. Nothing
  // happens while the main case view is shown.
  @Override
  protected void handleItemClickAction(int positionInList, final int position, final View view) {

    if (((MobileReplicaActivity) getActivity()).isMainCaseViewShown() == true)
      return;
    if (edicolaActive) {
      if (categorizedProducts.get(positionInList).get(position).getIssuesCount() > 1) {
        if (checkDownloadInProgress()) {
          new MobileReplicaDialog(getActivity(), getString(R.string.download_in_progess_warning)).show();
        } else {
          stopAnimatedSpinner();
          activateSpinner = false;
          new LoadEdicolaLevel2Task(getActivity(), categorizedProducts.get(positionInList).get(position), edicola)
              .executeOnExecutor(
                  AsyncTask.THREAD_POOL_EXECUTOR);
          // The current products and categories are saved so level 1 can be restored after level
          // 2.
          MobileReplicaController.setEdicolaProductsBackup(products);
          DataHolder.categorizedProducts = categorizedProducts;
        }
      } else {
        Issue issue = categorizedProducts.get(positionInList).get(position).getProductDetails();
        if (issue == null || !categorizedProducts.get(positionInList).get(position).isDownloaded())
          startDownloadProcess(positionInList, position, MRConstants.DOWNLOAD_BOOK, view);
        else
          showPdf(issue, false, positionInList, position);
      }
    } else {
      if (issues[position].isAlreadyDownloaded())
        showPdf(issues[position], false, 0, position);
      else {
        if (SettingsController.isOnline(getActivity()) == false) {
          new MobileReplicaDialog(getActivity(), getString(R.string.connectivity_error_message)).show();
        } else {
          // A cover that failed to load is cleared on the issue.
          if (getImageUrls()[position].contains("NoLoad--Error")) {
            issues[position].setCover(null);
          }
          // A download already running at this position makes the tap do nothing.
          for (int i = 0; mLvl2DownloadProgressInfo != null && i < mLvl2DownloadProgressInfo.size(); i++) {
            if (mLvl2DownloadProgressInfo.get(i).getPosition() == position)
              return;
          }
          Context context = getActivity();
          // If checkPreviewFile accepts the file already on disk for this name and size, it is
          // registered in the app database and opened with no download, and the issue is marked
          // downloaded.
          if (PDFController.getInstance().checkPreviewFile(context, issues[position].getPdfFileName(),
              issues[position].getPdfSize())) {
            PDFController.getInstance().insertPDFIntoAppDB(context, issues[position]);
            showPdf(issues[position], false, 0, position);
            downloaded.setElementAt(false, position);
            issues[position].setAlreadyDownloaded(true);
            setShowDownloadIcon(downloaded);
            invalidateGridView();
            return;
          }
          // This uses the same BYTE_LIMIT (5 × 1024 × 1024 bytes) and Wi-Fi check as
          // onIssueInfoLoaded, so keep the two in step.
          if (issues[position].getPdfSize() > MRConstants.BYTE_LIMIT &&
              SettingsController.wifiConnection(context) == false) {
            View.OnClickListener downloadAction = new View.OnClickListener() {

              public void onClick(View arg0) {

                downloadPdf(view, issues[position], position, MRConstants.DOWNLOAD_LEVEL_2);
              }

            };
            new MobileReplicaDialog(context, getString(R.string.download_pdf_confirm),
                getString(R.string.button_continue), downloadAction, getString(R.string.button_cancel),
                null).show();
          } else
            downloadPdf(view, issues[position], position, MRConstants.DOWNLOAD_LEVEL_2);

        }
      }
    }
  }

  private void startDownloadProcess(int positionInList, int position, int mDownloadMode, View view) {
    try {
      // Records the product code, which startPurchaseProcedure also reads later, then returns if
      // that product is already downloading.
      mPurchaseProdCode = categorizedProducts.get(positionInList).get(position).getProductCode();
      for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++) {
        if (downloadProgressInfo.get(i).getCode().equals(mPurchaseProdCode))
          return;
      }
      // The tapped view's grandparent is taken as the cell root that holds download_progressBar;
      // the layout must keep that nesting.
      View previewView = (View) view.getParent().getParent();
      Product product = categorizedProducts.get(positionInList).get(position);
      new RetrieveIssueDetailsTask(getActivity(), product.getIssuesUrl(), position, this, previewView,
          mDownloadMode, product.getProductCode(), product.getProductTitle())
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      // The bar is shown at 0 right away, before the details task reports back through this
      // fragment.
      final ProgressBar progressBar = (ProgressBar) previewView.findViewById(R.id.download_progressBar);
      progressBar.setVisibility(View.VISIBLE);
      progressBar.setTag("");
      progressBar.setProgress(0);
    } catch (Exception e) {
      e.getMessage();
    }
  }

  public void updateScreenData() {
    // A reload starts when flagged or when no products are held, unless the library section is
    // current.
    if ((DataHolder.mShouldReloadEdicola || products == null) &&
        !((MobileReplicaActivity) getActivity()).isLibraryCurrentSection()) {
      renewSession();
    }
    if (edicolaActive && products != null) {
      activateSpinner = true;
    } else {
      resetFragmentVariables();
    }
    updateScreenTitle();
  }

  public void restoreCoversDownload() {
    // Starts a batch only if none is running and some cover is missing. The 150 ms delay lets the
    // grid and adapter settle, and the first task starts at index 0 with a count of 12.
    if ((runningImageLoaderTasks == null || runningImageLoaderTasks.size() == 0) && allCoversDownloaded == false) {
      final Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          runningImageLoaderTasks = new Vector<EdicolaDetailsImageLoaderTask>();
          int startDownloadingFrom = grid1VisibleThreshold + grid1VisibleThreshold / 2;
          EdicolaDetailsImageLoaderTask task =
              new EdicolaDetailsImageLoaderTask(getActivity(), startDownloadingFrom, imageUrls, hash,
                  mGridAdapter, 0);
          task.execute();
          runningImageLoaderTasks.add(task);
        }
      }, 150);
    }
  }

  private void startPurchaseProcedure() {
    try {
      // If the in-app billing setup failed, its error is shown and nothing else happens.
      if (PurchaseManager.mIapSuccess == false)
        new MobileReplicaDialog(getActivity(), getString(R.string.inapp_cannot_connect_title),
            PurchaseManager.mIapError).show();
      else {
        for (int i = 0; categorizedProducts != null && i < categorizedProducts.size(); i++) {
          Vector<Product> currentCategory = categorizedProducts.get(i);
          for (int j = 0; j < currentCategory.size(); j++) {
            if (categorizedProducts.get(i).get(j).getProductCode().equals(mPurchaseProdCode)) {
              // Only the first store entry's purchase URL is used. Types other than the two
              // handled ones record the URL and do nothing more.
              mPurchaseProdUrl = categorizedProducts.get(i).get(j).getStoreInfos().get(0).getPurchaseUrl();
              if (categorizedProducts.get(i).get(j).getType().equalsIgnoreCase("inapp_non_consumable"))
                PurchaseManager.launchPurchaseFlow(getActivity(),
                    categorizedProducts.get(i).get(j).getStoreInfos().get(0).getStoreProductId(),
                    1245975, this);
              if (categorizedProducts.get(i).get(j).getType().equalsIgnoreCase("inapp_subscription")) {
                // The product is handed to the subscription activity through DataHolder before
                // that activity starts.
                DataHolder.mProductToPurchase = categorizedProducts.get(i).get(j);
                startActivityForResult(new Intent(getString(R.string.subscription_activity_action)),
                    11111);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onPurchaseFlowFinished(boolean mPurchaseFlowSuccess, String mPurchaseFlowError, String transactionId,
                                     String sku, long purchaseTime, String itemType) {
    try {
      if (mPurchaseFlowSuccess == false) {
        new MobileReplicaDialog(getActivity(), getString(R.string.inapp_purchase_canceled) + ": " +
            mPurchaseFlowError).show();
      } else {
        // The purchase is recorded locally first, then HandlePurchaseTask gets the transaction and
        // the URL saved in startPurchaseProcedure.
        MobileReplicaController.getInstance().updatePurchaseInfo(getActivity(), sku, transactionId, 0, 0, 0);
        new HandlePurchaseTask(getActivity()).execute(transactionId, mPurchaseProdUrl, this, sku, null);
      }
    } catch (Exception e) {
    }
  }

  // Builds a new level-1 layout on each call: refresh handling, a grid with a new adapter for
  // category 0, and click and scroll listeners. It ends by restarting cover loading when needed.
  // Callers add mSwipeRefreshLayout to the root afterwards.
  private void initEdicolaLayout() {

    mSwipeRefreshLayout =
        (SwipeRefreshLayout) getActivity().getLayoutInflater().inflate(R.layout.edicola_list, null);
    mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN);
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        if (SettingsController.isOnline(getActivity()) == true) {
          // A refresh is refused while downloads run, and the indicator is stopped by hand because
          // no reload will stop it.
          if (checkDownloadInProgress()) {
            new MobileReplicaDialog(getActivity(), getString(R.string.download_in_progess_warning)).show();
            mSwipeRefreshLayout.setRefreshing(false);
          } else {
            DataHolder.setShowDialogRefresh(false);
            onRefreshEdicola();
          }
        } else {
          new MobileReplicaDialog(getActivity(), getString(R.string.dialog_title), getString(R.string.impossibile_aggiornare) +
              getString(R.string.connectivity_error_message) + "!").show();
          mSwipeRefreshLayout.setRefreshing(false);
        }
      }
    });
    mEdicolaGrid = (GridView) mSwipeRefreshLayout.findViewById(R.id.grid_view);
    mGridAdapter = new EdicolaFragment.ImageAdapter(getActivity(), 0);
    mEdicolaGrid.setAdapter(mGridAdapter);
    mEdicolaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        // The grid's tag must hold the category index as an Integer; clicks read it to find the
        // product.
        int positionInList = (Integer) a.getTag();
        handleItemClickAction(positionInList, position, v);
      }
    });
    mEdicolaGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.level_1_column_width));
    mEdicolaGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

      private int lastFvi = 0;
      private final static int ITEMS_THRESHOLD = 1;

      public void onScrollStateChanged(AbsListView view, int scrollState) {

        // When scrolling stops, lazy loading restarts 2 items before the first visible one, or at
        // that item if it is 0 or 1.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          DataHolder.firstVisibleItem =
              DataHolder.firstVisibleItem < coverToLoadBefore ? DataHolder.firstVisibleItem :
                  DataHolder.firstVisibleItem - coverToLoadBefore;
          mGridAdapter.startNewCoverLazyDownloadTask(DataHolder.firstVisibleItem);
        }
      }

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Reports whether the list is at the top (first visible 0 or 1 gives 0, otherwise
        // MAX_VALUE) and the direction. For example a first visible item going from 5 to 3 gives
        // MIN_VALUE, 5 to 8 gives MAX_VALUE, and no change gives 0.
        int scrollDirection = 0;
        int scrollPosition = firstVisibleItem <= ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE;
        if (lastFvi - firstVisibleItem > 0) {
          scrollDirection = Integer.MIN_VALUE;
        } else if (lastFvi != firstVisibleItem) {
          scrollDirection = Integer.MAX_VALUE;
        }
        MobileReplicaActivity.onMainContentScrolled(scrollPosition, scrollDirection);
        this.lastFvi = firstVisibleItem;
        // The visible window is shared through DataHolder so the lazy loader can bound its start
        // index.
        DataHolder.firstVisibleItem = firstVisibleItem;
        DataHolder.visibleItemCount = visibleItemCount;
      }
    });
    TypedValue tv = new TypedValue();
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      // Pads the grid below the action bar plus 17 dp. If the bar resolves to 168 px at density 3,
      // the top padding is 168 + 51 = 219 px and the bottom padding 30 px. The refresh indicator
      // is offset to the same height.
      int actionBarHeight =
          TypedValue.complexToDimensionPixelSize(tv.data, displayMetrics) + (int) (17.f * displayMetrics.density);
      mEdicolaGrid.setPadding(0, actionBarHeight, 0, (int) (10.f * displayMetrics.density));
      mSwipeRefreshLayout.setProgressViewOffset(false, 0, actionBarHeight);
    }
    restoreCoversDownload();
  }

  public boolean canShowCaseView() {

    // The case view needs level 1 with products and all covers loaded.
    return edicolaActive && allCoversDownloaded && products != null && products.size() > 0;
  }

  // Returns the open button for subscription or non_consumable products, otherwise the preview
  // button. The type comes from the first visible product and the button from the grid's first
  // child. Any failure gives null.
  public View getFirstItemButton() {

    try {
      if (mEdicolaGrid != null) {
        int position = mEdicolaGrid.getFirstVisiblePosition();
        if (categorizedProducts.get(0).get(position).getType().equalsIgnoreCase("subscription") ||
            categorizedProducts.get(0).get(position).getType().equalsIgnoreCase("non_consumable"))
          return ((RelativeLayout) mEdicolaGrid.getChildAt(0)).findViewById(R.id.button_open);
        else
          return ((RelativeLayout) mEdicolaGrid.getChildAt(0)).findViewById(R.id.preview_button);
      }
    } catch (Exception e) {
    }
    return null;
  }

  // Caches one cell's subviews; position and code name the product it currently shows, which
  // getView uses to spot a recycled cell.
  public static class EdicolaViewHolder {

    int position;
    ImageView cover;
    ImageView spinner;
    TextView title;
    TextView category;
    TextView numYear;
    TextView description;
    Button openButton;
    TextView price;
    Button previewButton;
    Button purchaseButton;
    RelativeLayout rettangolo;
    public TextProgressBar progressBar;
    View background;
    String code;
  }

  // Binds one category of categorizedProducts, chosen by positionInList, to grid cells. It also
  // relays loader results and starts new cover loader tasks.
  public class ImageAdapter extends BaseAdapter {

    private int positionInList;
    private LayoutInflater inflater;

    public ImageAdapter(Context c, int propertiesListIndex) {

      this.positionInList = propertiesListIndex;
      inflater = (LayoutInflater) c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Shows the empty-store error as a side effect when the category is missing or empty and the
     * warning view was found; returns 0 when there are no categories.
     */
    @Override
    public int getCount() {

      try {
        if ((categorizedProducts == null || (categorizedProducts != null && categorizedProducts
            .get(positionInList).size() == 0)) && warning != null) {
          String errorMessage =
              DataHolder.mShowGoogleError ? getString(R.string.edicola_empty_google_warning) :
                  getString(R.string.edicola_empty_warning);
          showErrorInEdicola(errorMessage);
        }
      } catch (Exception e) {
      }
      return categorizedProducts == null ? 0 : categorizedProducts.get(positionInList).size();
    }

    @Override
    public Object getItem(int arg0) {

      return null;
    }

    @Override
    public long getItemId(int arg0) {

      return 0;
    }

    @Override
    public View getView(int position, View rowView, final ViewGroup parent) {
      try {
        final EdicolaViewHolder viewHolder;
        // A new cell is inflated and wired once. Its listeners read the position from the clicked
        // view's tag, so they stay correct after recycling.
        if (rowView == null) {
          rowView = inflater.inflate(R.layout.image_edicola, null);
          viewHolder = new EdicolaViewHolder();
          viewHolder.background = rowView.findViewById(R.id.background);
          viewHolder.price = (TextView) rowView.findViewById(R.id.price);
          viewHolder.cover = (ImageView) rowView.findViewById(R.id.cover);
          viewHolder.description = (TextView) rowView.findViewById(R.id.descr);
          viewHolder.title = (TextView) rowView.findViewById(R.id.image_title);
          viewHolder.category = (TextView) rowView.findViewById(R.id.category);
          viewHolder.numYear = (TextView) rowView.findViewById(R.id.number_year);
          viewHolder.openButton = (Button) rowView.findViewById(R.id.button_open);
          viewHolder.spinner = (ImageView) rowView.findViewById(R.id.spinner_icon);
          viewHolder.previewButton = (Button) rowView.findViewById(R.id.preview_button);
          viewHolder.purchaseButton = (Button) rowView.findViewById(R.id.purchase_button);
          viewHolder.rettangolo = (RelativeLayout) rowView.findViewById(R.id.details_holder);
          viewHolder.progressBar = (TextProgressBar) rowView.findViewById(R.id.download_progressBar);
          if (isTablet == false) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
            // Phone titles are fixed at 140 dp in pixels; at 480 dpi that is 480 × 140 / 160 = 420
            // px.
            params.width = dm.densityDpi * 140 / DisplayMetrics.DENSITY_DEFAULT;
            viewHolder.title.setLayoutParams(params);
          }
          FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewHolder.cover.getLayoutParams();
          if (isTablet == false) {
            // Phone covers get a 2 px left margin from 3.7 to under 6.95 inches and a 17 px top
            // margin at 6.95 or more; smaller phones and tablets keep the layout margins.
            if (diagonalInch >= 3.7 && diagonalInch < 6.95) {
              params.setMargins(2, 0, 0, 0);
            } else if (diagonalInch >= 6.95) {
              params.setMargins(0, 17, 0, 0);
            }
          }
          viewHolder.cover.setLayoutParams(params);
          ViewGroup.LayoutParams params1 = viewHolder.progressBar.getLayoutParams();
          // The bar is six sevenths of the cover width; a 280 px cover gives 280 - 40 = 240 px.
          params1.width = params.width - (params.width / 7);
          viewHolder.progressBar.setLayoutParams(params1);
          viewHolder.cover.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
              try {
                int position = (Integer) v.getTag();
                // Tapping a cover acts only for subscription and non_consumable products, which
                // have no preview or purchase buttons.
                if (categorizedProducts.get(positionInList).get(position).getType()
                    .equalsIgnoreCase("non_consumable") ||
                    categorizedProducts.get(positionInList).get(position).getType()
                        .equalsIgnoreCase("subscription")) {
                  handleItemClickAction(positionInList, position, v);
                }
              } catch (Exception e) {
              }
            }
          });
          viewHolder.openButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
              handleItemClickAction(positionInList, (Integer) v.getTag(), v);
            }
          });
          viewHolder.previewButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
              if (((MobileReplicaActivity) getActivity()).isMainCaseViewShown() == false) {
                startDownloadProcess(positionInList, (Integer) v.getTag(), MRConstants.DOWNLOAD_PREVIEW, v);
              }
            }
          });
          viewHolder.purchaseButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
              if (((MobileReplicaActivity) getActivity()).isMainCaseViewShown() == false) {
                mPurchaseProdCode = categorizedProducts.get(positionInList).get((Integer) v.getTag())
                    .getProductCode();
                startPurchaseProcedure();
              }
            }
          });
          viewHolder.price.setTextColor(getResources().getColor(R.color.red));
          viewHolder.title.setTypeface(null, Typeface.BOLD);
          viewHolder.numYear.setTypeface(null, Typeface.BOLD);
          ViewGroup.LayoutParams imgLayoutParam = viewHolder.rettangolo.getLayoutParams();
          // The details panel and background are given the cover's height so the cell parts line
          // up.
          imgLayoutParam.height = params.height;
          viewHolder.rettangolo.setLayoutParams(imgLayoutParam);
          ViewGroup.LayoutParams imgLayoutParam2 = viewHolder.background.getLayoutParams();
          imgLayoutParam2.height = params.height;
          viewHolder.background.setLayoutParams(imgLayoutParam2);
          rowView.setTag(viewHolder);
        } else {
          viewHolder = (EdicolaViewHolder) rowView.getTag();
        }
        // A cell rebound to another product hides its bar; the loop at the end shows it again if
        // that product is downloading.
        if (viewHolder.position != position)
          viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.position = position;
        viewHolder.code = categorizedProducts.get(positionInList).get(position).getProductCode();
        viewHolder.cover.setTag(position);
        viewHolder.openButton.setTag(position);
        viewHolder.previewButton.setTag(position);
        viewHolder.purchaseButton.setTag(position);
        // The open button reads open for multi-issue products, read when downloaded, preview when
        // only shop is 1, and download otherwise.
        if (categorizedProducts.get(positionInList).get(position).getIssuesCount() > 1)
          viewHolder.openButton.setText(R.string.open);
        else if (categorizedProducts.get(positionInList).get(position).isDownloaded())
          viewHolder.openButton.setText(R.string.read);
        else {
          if (categorizedProducts.get(positionInList).get(position).getOnlyShop() != null &&
              categorizedProducts.get(positionInList).get(position).getOnlyShop() == 1) {
            viewHolder.openButton.setText(R.string.preview_btn);
          } else {
            viewHolder.openButton.setText(R.string.download);
          }
        }
        String title = categorizedProducts.get(positionInList).get(position).getProductTitle();
        if (title != null) {
          viewHolder.title.setText(title);
        }
        if (categorizedIssuesCovers != null && categorizedIssuesCovers.size() > positionInList &&
            categorizedIssuesCovers.get(positionInList) != null)
          viewHolder.cover.setImageBitmap(categorizedIssuesCovers.get(positionInList).get(position));
        String numYear =
            (getString(R.string.number).toUpperCase(Locale.getDefault()) + " " +
                categorizedProducts.get(positionInList).get(position).getLastIssueNumber()) +
                " - " + categorizedProducts.get(positionInList).get(position).getLastIssueYear();
        viewHolder.numYear.setText(numYear);
        // With handle_order_by off, the title and the second line show the issue number and year
        // instead, and the category text is left as it was.
        if (!getResources().getBoolean(R.bool.handle_order_by)) {
          viewHolder.title.setText(getString(R.string.number).toUpperCase(Locale.getDefault())
              + " " + categorizedProducts.get(positionInList).get(position).getLastIssueNumber());
          viewHolder.numYear.setText(getString(R.string.order_by_category).toUpperCase(Locale.getDefault())
              + " " + categorizedProducts.get(positionInList).get(position).getLastIssueYear());
        } else {
          viewHolder.category.setVisibility(View.VISIBLE);
          viewHolder.category.setText(categorizedProducts.get(positionInList).get(position).getCategory());
        }
        // Subscription and non_consumable products show only the open button. Other types show the
        // price, preview and purchase, with a starting-from label when several store entries
        // exist.
        if (categorizedProducts.get(positionInList).get(position).getType().equalsIgnoreCase("subscription") ||
            categorizedProducts.get(positionInList).get(position).getType()
                .equalsIgnoreCase("non_consumable")) {
          viewHolder.price.setVisibility(View.GONE);
          viewHolder.openButton.setVisibility(View.VISIBLE);
          viewHolder.previewButton.setVisibility(View.GONE);
          viewHolder.purchaseButton.setVisibility(View.GONE);
        } else {
          viewHolder.openButton.setVisibility(View.GONE);
          viewHolder.previewButton.setVisibility(View.VISIBLE);
          viewHolder.purchaseButton.setVisibility(View.VISIBLE);

          viewHolder.price.setVisibility(View.VISIBLE);
          String startingLabel = getString(R.string.price);
          if (categorizedProducts.get(positionInList).get(position).getStoreInfos() != null &&
              categorizedProducts.get(positionInList).get(position).getStoreInfos().size() > 1)
            startingLabel = getString(R.string.starting_from);
          if (categorizedProducts.get(positionInList).get(position).getType()
              .equalsIgnoreCase("inapp_subscription"))
            viewHolder.purchaseButton.setText(R.string.subscribe_btn);
          else
            viewHolder.purchaseButton.setText(R.string.purchase_btn);
          viewHolder.price.setText(startingLabel + " " +
              categorizedProducts.get(positionInList).get(position).getPriceToShow());
        }
        if (StringUtils
            .isNotEmpty(categorizedProducts.get(positionInList).get(position).getDescription())) {
          // The description is read as a size in bytes and rounded to MB. "5242880" gives 5, while
          // "400000" rounds to 0 and the text is not set. Non-numeric text throws, and the catch
          // skips the rest of this binding.
          int downloadSizeInMb =
              Math.round(Float.parseFloat(categorizedProducts.get(positionInList).get(position)
                  .getDescription()) / (1024f * 1024f));
          if (downloadSizeInMb > 0) {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description
                .setText(getString(R.string.download_size).replace("\u00a7", downloadSizeInMb + ""));
          }
        }
        // Pending covers show the spinner, whose rotation is started or cleared only while
        // activateSpinner is true.
        if (categorizedDownloaded != null && positionInList < categorizedDownloaded.size() &&
            categorizedDownloaded.get(positionInList) != null &&
            categorizedDownloaded.get(positionInList).size() > 0) {
          if (position < categorizedDownloaded.get(positionInList).size()) {
            if (categorizedDownloaded.get(positionInList).get(position)) {
              if (activateSpinner) {
                if (isTablet)
                  viewHolder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin));
                else
                  viewHolder.spinner
                      .setImageDrawable(getResources().getDrawable(R.drawable.icn_spin_small));
                viewHolder.spinner
                    .startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
              }
              viewHolder.spinner.setVisibility(View.VISIBLE);
            } else {
              if (activateSpinner) {
                viewHolder.spinner.clearAnimation();
              }
              viewHolder.spinner.setVisibility(View.GONE);
            }
          }
        }
        for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++) {
          if (downloadProgressInfo.get(i).getCode()
              .equals(categorizedProducts.get(positionInList).get(position).getProductCode())) {
            viewHolder.progressBar.setTag("");
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setProgress(downloadProgressInfo.get(i).getLastProgress());
            downloadProgressInfo.get(i).setEdicolaViewHolder(viewHolder);
          }
        }
      } catch (Exception e) {
        e.getMessage();
      }
      return rowView;
    }

    /**
     * Receives a loader result for [i][j]. A null bitmap becomes the error cover and marks the
     * slot "NoLoad--Error"; a real one marks it "NoLoad". The grid and action-bar progress are
     * then updated on the UI thread.
     */
    public void handleImageDownloaded(int i, int j, Bitmap bitmap, String imageUrl) {
      try {
        if (bitmap == null) {
          bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.error_cover);
          imageUrls.get(i).setElementAt("NoLoad--Error", j);
        } else {
          imageUrls.get(i).setElementAt("NoLoad", j);
        }
        // allCoversDownloaded turns true once onImageLoadingComplete says every cover is in.
        if (onImageLoadingComplete(i, j, bitmap, imageUrl)) {
          allCoversDownloaded = true;
        }
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              if (mEdicolaGrid != null)
                mEdicolaGrid.invalidateViews();
              // With all covers in, the action-bar progress goes away and a pending refresh is
              // ended with its orientation lock released. Otherwise the progress shows only at
              // level 1 outside the library section.
              if (downloadedCoversLvl1 >= products.size()) {
                ((MobileReplicaActivity) getActivity()).showProgressInActionBar(false);
                if (mSwipeRefreshLayout.isRefreshing()) {
                  mSwipeRefreshLayout.setRefreshing(false);
                  getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                getActivity().invalidateOptionsMenu();
              } else {
                if (!((MobileReplicaActivity) getActivity()).isProgressVisibleInActionBar() && edicolaActive &&
                    !((MobileReplicaActivity) getActivity()).isLibraryCurrentSection()) {
                  ((MobileReplicaActivity) getActivity()).showProgressInActionBar(true);
                  getActivity().invalidateOptionsMenu();
                }
              }
            } catch (Exception e) {
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void startNewDownloadTask(int startSingleTaskFrom) {

      // Starts one batch at startSingleTaskFrom with a count of 4, only for indexes above 0 and
      // below the product count while covers are missing.
      int startDownloadingFrom = grid1VisibleThreshold / 2;
      if (products != null && startSingleTaskFrom > 0 && startSingleTaskFrom < products.size() &&
          allCoversDownloaded == false) {
        EdicolaDetailsImageLoaderTask task =
            new EdicolaDetailsImageLoaderTask(getActivity(), startDownloadingFrom, imageUrls, hash,
                mGridAdapter, startSingleTaskFrom);
        task.execute();
        if (runningImageLoaderTasks != null)
          runningImageLoaderTasks.add(task);
      }
    }

    public void startNewCoverLazyDownloadTask(int startSingleTaskFrom) {

      // Like startNewDownloadTask but also accepts 0. The start must also be no later than first
      // visible + visible count + 2; with 10 and 6 that limit is 18.
      int startDownloadingFrom = grid1VisibleThreshold / 2;
      if (products != null && startSingleTaskFrom >= 0 && startSingleTaskFrom < products.size() &&
          startSingleTaskFrom <=
              (DataHolder.firstVisibleItem + DataHolder.visibleItemCount + coverToLoadBefore) &&
          allCoversDownloaded == false) {
        EdicolaDetailsImageLoaderTask task =
            new EdicolaDetailsImageLoaderTask(getActivity(), startDownloadingFrom, imageUrls, hash,
                mGridAdapter, startSingleTaskFrom);
        task.execute();
        if (runningImageLoaderTasks != null)
          runningImageLoaderTasks.add(task);
      }
    }

    public void startNewPlaceHolderLazyDownloadTask(int startIndex) {

      // Feeds the placeholder as a finished download for every flat index from startIndex up to
      // the end of the visible window. Nothing happens if startIndex is already past it.
      for (int i = 0; startIndex + i < DataHolder.firstVisibleItem + DataHolder.visibleItemCount; i++) {
        int[] displayPosition = getTwoIndexFromPosition(startIndex + i, imageUrls);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.place_holder);
        handleImageDownloaded(displayPosition[0], displayPosition[1], bitmap, "place_holder");
      }
    }

    /**
     * Turns a flat index into [category, position]. With category sizes 3 and 4, index 5 gives {1,
     * 2}. An index past the end returns {0, 0}.
     */
    public int[] getTwoIndexFromPosition(int position, Vector<Vector<String>> imageUrls1Lv) {

      int[] index = new int[2];
      int counter = 0;
      for (int i = 0; imageUrls1Lv != null && i < imageUrls1Lv.size(); i++) {
        for (int j = 0; j < imageUrls1Lv.get(i).size(); j++) {
          if (counter == position) {
            index[0] = i;
            index[1] = j;
            return index;
          } else {
            counter++;
          }
        }
      }
      return index;
    }

    public void removeDownloadTask(EdicolaDetailsImageLoaderTask task) {

      // Removes the first entry that is the same task object; nothing happens if the list is null
      // or lacks it.
      for (int i = 0; EdicolaFragment.this.runningImageLoaderTasks != null &&
          i < runningImageLoaderTasks.size(); i++) {
        if (runningImageLoaderTasks.get(i) == task) {
          runningImageLoaderTasks.remove(i);
          return;
        }
      }
    }
  }
}
