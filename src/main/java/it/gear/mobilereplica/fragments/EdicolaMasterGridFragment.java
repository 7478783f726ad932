/*
 * A Fragment that shows issue covers in a grid, each cell with a title, a number or year line, a
 * category, a status icon, an open or download button, a spinner and a download progress bar.
 * initLayout builds the GridView, the inner ImageAdapter and a scroll listener, and the adapter
 * reads its data from the outer vectors and arrays that callers fill through the setters. The item
 * count starts at whatever setItemsCount gives it and grows by gridVisibleThreshold each time the
 * last cell is drawn. Cover bitmaps come from EdicolaDetailsImageLoaderTask instances started by
 * resetFragmentVariables, by the listener when scrolling stops, and by startNewDownloadTask, and
 * each is kept in runningImageLoaderTasks so cancelImageLoadingTasks can stop them. Subclasses
 * plug in through handleItemClickAction, onImageLoadingComplete and handleLoadTask.
 */
package it.gear.mobilereplica.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.tasks.EdicolaDetailsImageLoaderTask;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.widgets.TextProgressBar;

import java.util.Vector;

@SuppressLint({ "InflateParams", "NewApi" })
public class EdicolaMasterGridFragment extends Fragment {
    // Static, so one value covers every instance; it becomes true when onImageLoadingComplete
    // returns true, after which no new loader task is started, and nothing here sets it back to
    // false.
    protected static boolean noMoreImagedownload = false;

    // Read only while a cell is bound, so changing it shows up on the next redraw, not at once.
    private boolean activateSpinner;
    private Vector<String> imagesTitles;
    private Vector<Bitmap> imagesToShow;
    private String mIssueCategory;
    private String[] imageUrls;
    private ImageAdapter mAdapter;
    private AbsListView.OnScrollListener onScrollListener;
    // Number of cells the adapter reports, which grows in batches as the user reaches the last
    // cell.
    private int itemsCount = 0;
    // Batch size for paging and loading; with 12, resetFragmentVariables loads 18 covers and
    // startNewDownloadTask loads 6 at a time.
    protected int gridVisibleThreshold = 12;
    // Per-position flags that turn on the white title colours and the spinner;
    // handleImageDownloaded clears the flag once the cover is in.
    private Vector<Boolean> showIcon;
    private Vector<Boolean> showDownloadIcon;
    private DisplayMetrics dm;
    private boolean isTablet = true;
    // Screen diagonal in inches, worked out in resetFragmentVariables and used to pick cover
    // margins on phones.
    private double diagonalInch;
    private GridView gridView;
    private Vector<EdicolaDetailsImageLoaderTask> runningImageLoaderTasks;
    private String[] hash;
    // While false, handleImageDownloaded drops every result; nothing in this class sets it to
    // true.
    protected boolean handleLoadTask = false;

    // Active downloads, matched to cells by position in getView so the right cell shows the bar
    // and its last progress.
    protected Vector<DownloadProgressInfo> mLvl2DownloadProgressInfo;

    // Returns the grid itself as the root view; isTablet and diagonalInch keep their defaults
    // (true and 0) until resetFragmentVariables runs.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initLayout pads the grid with these metrics
        dm = getResources().getDisplayMetrics();
        initLayout();

        return gridView;
    }

    // Empty hook; both the cover and the open button call it with scope 0, the position stored in
    // the clicked view's tag, and the view two levels above the clicked one.
    protected void handleItemClickAction(int iScope, int iPosition, View iView) {
        // DA FAR DEFINIRE AL FRAGMENT DI ULTIMO LIVELLO
    }
    
    // Must run after the view exists, because it reads getView(); it refreshes screen data,
    // rebuilds the grid when allowed and starts the first loader task from index 0.
    protected void resetFragmentVariables() {
        dm = getResources().getDisplayMetrics();
        isTablet = Common.isTablet(getActivity(), dm);
        // Example: 1080 by 1920 pixels at 480 dpi gives sqrt(1166400 + 3686400), about 2202.9,
        // divided by 480, about 4.59 inches.
        diagonalInch = Math.sqrt((dm.widthPixels * dm.widthPixels) + (dm.heightPixels * dm.heightPixels)) / dm.densityDpi;
        // rimuovo l'attuale layout ed aggiungo quello nuovo
        FrameLayout fragmentView = (FrameLayout) getView();

        // The root is rebuilt only when it is empty or its first child is a SwipeRefreshLayout;
        // any other content is left alone and the old grid and adapter stay.
        if (fragmentView != null && ((fragmentView.getChildCount() > 0 && fragmentView.getChildAt(0) instanceof SwipeRefreshLayout) || fragmentView.getChildCount() == 0)) {
            fragmentView.removeAllViews();
            initLayout();

            fragmentView.addView(gridView);
        }

        if (runningImageLoaderTasks == null)
            runningImageLoaderTasks = new Vector<EdicolaDetailsImageLoaderTask>();
        
        if (!noMoreImagedownload) {
            // One and a half batches, so the first load covers the visible cells plus some below
            // them; with 12 this is 18.
            int threshold = gridVisibleThreshold + (gridVisibleThreshold / 2);
            EdicolaDetailsImageLoaderTask downloadTask = new EdicolaDetailsImageLoaderTask(getActivity(),
                                                                                            threshold,
                                                                                            imageUrls,
                                                                                            hash,
                                                                                            mAdapter,
                                                                                            0);
            downloadTask.execute();
            // Kept so cancelImageLoadingTasks can cancel it later.
            runningImageLoaderTasks.add(downloadTask);
        }

    }

    // UTILIZZATO PER AGGIORNARE IL ADAPTER CON IL NUMERO DI ELEMENTI
    public void setItemsCount(int iItemsCount) {
        // Notifies through the grid's current adapter; before initLayout has built the grid only
        // the count is stored.
        itemsCount = iItemsCount;

        // RICHIAMO IL NOTIFY DATA CHANGE
        if (gridView != null)
            ((ImageAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }

    // Redraws the visible cells without changing the count, for example after changeImageAt.
    protected void invalidateGridView() {
        if (gridView != null)
            gridView.invalidateViews();
    }

    // Replaces the listener built in initLayout, so load-on-idle and the activity scroll reports
    // stop unless the new listener does them; a later initLayout puts the built-in one back.
    protected void setGridLoadOnScrollListener(AbsListView.OnScrollListener iScrollListener) {
        this.onScrollListener = iScrollListener;
        if (gridView != null)
            gridView.setOnScrollListener(this.onScrollListener);
    }

    public void setImagesTitles(Vector<String> iImagesTitles) {
        this.imagesTitles = null;
        // The caller's vector itself is kept, so later changes the caller makes to it show up on
        // the next redraw.
        this.imagesTitles = iImagesTitles;
    }

    public void setImagesToShow(Vector<Bitmap> iImagesToShow) {
        this.imagesToShow = null;
        this.imagesToShow = iImagesToShow;
    }

    public void changeImageAt(int iPosition, Bitmap iImage) {
        // Positions outside the vector are ignored; no redraw is triggered here.
        if (imagesToShow != null && imagesToShow.size() > iPosition) {
            imagesToShow.set(iPosition, iImage);
        }
    }

    public void setShowIcon(Vector<Boolean> iShowIcon) {
        this.showIcon = null;
        this.showIcon = iShowIcon;
    }

    public void setShowDownloadIcon(Vector<Boolean> iShowDownloadIcon) {
        // A true entry switches the button to the download label and icon; missing or false
        // entries show the read label.
        this.showDownloadIcon = iShowDownloadIcon;
    }

    public void setIssueCategory(String iIssueCategory) {
        // The same category text goes on every cell.
        this.mIssueCategory = iIssueCategory;
    }

    // ATTIVA SPINNER
    public void startAnimatedSpinner() {
        // Affects only cells whose showIcon flag is true, and only when they are next bound.
        activateSpinner = true;
    }

    public void stopAnimatedSpinner() {
        activateSpinner = false;
    }

    public void setImageUrls(String[] iImageUrls) {
        // The same array is handed to every loader task, and handleImageDownloaded overwrites
        // loaded entries with marker strings.
        imageUrls = iImageUrls;
    }

    public String[] getImageUrls() {
        return imageUrls;
    }

    // FEATURE PLUGGABLE: TRUE BLOCCA I DOWNLOAD SUCCESSIVI
    protected boolean onImageLoadingComplete(int iFilter, int iPosition, Bitmap iBitmap, String iLoadedImageUrl) {
        // The default lets loading go on; an override that returns true stops all further loader
        // tasks through noMoreImagedownload.
        return false;
    }

    protected void cancelImageLoadingTasks() {
        // Cancels with interruption, then empties the list; does nothing when no list exists yet.
        int tasksCount = 0;
        for (; runningImageLoaderTasks != null && tasksCount < runningImageLoaderTasks.size(); tasksCount++) {
            runningImageLoaderTasks.get(tasksCount).cancel(true);
        }
        if (runningImageLoaderTasks != null)
            runningImageLoaderTasks.clear();
    }

    public String[] getHash() {
        return hash;
    }

    public void setHash(String[] iHash) {
        // Passed with imageUrls to every loader task this class starts.
        this.hash = iHash;
    }

    /************************************************ CLASSE ADAPTER CHE CI PERMETTE DI POPOLARE I COMPONENTI DELLA GRIGLIA **********************************/
    public class ImageAdapter extends BaseAdapter {
        /**
         * Inflates each new cell from the image_edicola layout.
         */
        private LayoutInflater inflater;

        public ImageAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            // Shares itemsCount with the outer class, so either setItemsCount changes what the
            // grid shows.
            return itemsCount;
        }

        @Override
        public Object getItem(int position) {
            // Cells find their data by position in the outer vectors, and clicks read the position
            // from view tags, so no item object or id is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Paging: drawing the last cell while more titles exist raises the count by one batch,
            // capped at the title count; with 12 cells and 30 titles it goes to 24, then 30, then
            // stays.
            if ((position == getCount() - 1) && imagesTitles != null) {
                if (itemsCount < imagesTitles.size()) {
                    // The setItemsCount called below is the adapter's own, which notifies the grid
                    // at once.
                    int total = itemsCount + gridVisibleThreshold;

                    if (total > imagesTitles.size()) {
                        total = imagesTitles.size();
                    }
                    // richiamando questo
                    // quindi si andrà a caricare
                    // l'ulteriore lotto coperte
                    setItemsCount(total);

                }
            }

            Level2ViewHolder viewHolder;

            // A new cell looks up its child views once and caches them in a holder; recycled cells
            // reuse that holder from the tag.
            if (convertView == null) {
                // CENSIMENTO COMPONENTI DI LIVELLO 2 SUL RELATIVO LAYOUT
                convertView = inflater.inflate(R.layout.image_edicola, null);
                viewHolder = new Level2ViewHolder();
                viewHolder.background = convertView.findViewById(R.id.background);
                viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
                viewHolder.status = (ImageView) convertView.findViewById(R.id.status);
                viewHolder.title = (TextView) convertView.findViewById(R.id.image_title);
                viewHolder.category = (TextView) convertView.findViewById(R.id.category);
                viewHolder.numYear = (TextView) convertView.findViewById(R.id.number_year);
                viewHolder.openButton = (Button) convertView.findViewById(R.id.button_open);
                viewHolder.spinner = (ImageView) convertView.findViewById(R.id.spinner_icon);
                viewHolder.details = (RelativeLayout) convertView.findViewById(R.id.details_holder);

                viewHolder.progressBar = (TextProgressBar) convertView.findViewById(R.id.download_progressBar);

                // SETTAGGIO DIMENSIONE DEL TITOLO E MANIPOLAZIONE DIMENSIONE
                // CALCOLATA DEL LAYOUT
                if (!isTablet) {
                    RelativeLayout.LayoutParams paramsTextTitle = (RelativeLayout.LayoutParams) viewHolder.title.getLayoutParams();
                    // Converts 140 dp to pixels; at 480 dpi this is 140 * 480 / 160 = 420.
                    paramsTextTitle.width = (140 * dm.densityDpi) / 160; // larghezza
                                                                         // nRiga
                    viewHolder.title.setLayoutParams(paramsTextTitle);
                }

                // MANIPOLAZIONE DIMENSIONE IMMAGINE COPERTINA
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewHolder.cover.getLayoutParams();

                // MARGINI DELLA COPERTINA IN BASE ALLA DIAGONALE DELLO SCHERMO
                if (!isTablet) {
                    // Phones from 3.7 up to 6.95 inches get a 2 px left margin and larger phones a
                    // 17 px top margin; smaller phones and tablets keep the layout's own margins.
                    if (diagonalInch >= 3.7 && diagonalInch < 6.95)
                        params.setMargins(2, 0, 0, 0);
                    else if (diagonalInch >= 6.95)
                        params.setMargins(0, 17, 0, 0);
                }

                viewHolder.cover.setLayoutParams(params);

                ViewGroup.LayoutParams paramsPB = viewHolder.progressBar.getLayoutParams();
                // The bar is the cover width less a seventh, by integer division; a 420 px cover
                // gives 420 - 60 = 360.
                paramsPB.width = params.width - params.width / 7;
                viewHolder.progressBar.setLayoutParams(paramsPB);

                // DEFINIZIONE DELL'HANDLER PER IL CLICK SULLA COPERTINA
                viewHolder.cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The tag is reset on every bind, so a recycled cell reports its
                            // current position; any exception, such as a missing tag, is caught
                            // and ignored.
                            handleItemClickAction(0, (Integer) v.getTag(), (View) v.getParent().getParent());
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                });

                viewHolder.openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Same handling as the cover click, so both views open the same item.
                            handleItemClickAction(0, (Integer) v.getTag(), (View) v.getParent().getParent());
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                });

                // icona di stato visibile di default
                viewHolder.status.setVisibility(View.VISIBLE);

                // vecchie intestazioni in grassetto
                viewHolder.title.setTypeface(null, Typeface.BOLD);
                viewHolder.numYear.setTypeface(null, Typeface.BOLD);

                // RILETTURA DIMENSIONI COPERTINA
                // CALCOLATE IN PRECEDENZA CON SPECIFICA PER MARGINE
                ViewGroup.LayoutParams paramsRect = viewHolder.details.getLayoutParams();
                // The details overlay and the background take the cover's height so they line up
                // with it.
                paramsRect.height = params.height;
                viewHolder.details.setLayoutParams(paramsRect);

                ViewGroup.LayoutParams paramsBack = viewHolder.background.getLayoutParams();
                paramsBack.height = params.height;
                viewHolder.background.setLayoutParams(paramsBack);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (Level2ViewHolder) convertView.getTag();
            }
            
            // A recycled cell that moves to another position hides its bar so an old download's
            // progress does not carry over; the loop at the end shows it again when this position
            // has a download. A new holder starts at position 0, so for position 0 the bar is not
            // hidden here.
            if (viewHolder.position != position){
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            viewHolder.position = position;
            viewHolder.cover.setTag(position);
            viewHolder.openButton.setTag(position);


            if (imagesTitles != null && imagesTitles.size() > position) {

                // SEPARAZIONE DEL TITOLO DA NUMERO/ANNO
                String title = imagesTitles.get(position).trim();
                // The part before the first newline becomes the title and the rest the number
                // line; a title with no newline leaves both text views as they were.
                if (title.contains("\n")) {
                    String titolo = title.substring(0, title.indexOf("\n"));
                    String year = title.substring(title.indexOf("\n") + 1, title.length());
                    viewHolder.title.setText(titolo);
                    viewHolder.numYear.setText(year);
                }
            }

            // imagesToShow must hold an entry for each position below itemsCount, since this read
            // has no bounds or null check.
            viewHolder.cover.setImageBitmap(imagesToShow.get(position));

            viewHolder.category.setText(mIssueCategory);

            // When the flag is true and the spinner is on, a rotating spinner is shown, with a
            // smaller icon on phones; otherwise any running animation is cleared and the spinner
            // hidden.
            if (showIcon != null && position < showIcon.size()) {
                if (showIcon.get(position)) {
                    if (imagesTitles != null) {
                        viewHolder.status.setImageResource(R.drawable.download);
                        viewHolder.title.setTextColor(getResources().getColor(
                                                                                R.color.bianco));
                        viewHolder.numYear.setTextColor(getResources().getColor(
                                                                                R.color.bianco));
                    }

                    if (activateSpinner) {// SETTAGGIO IMMAGINE DI SPINNER
                        if (isTablet)
                            viewHolder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin));
                        else
                            viewHolder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin_small));
                        viewHolder.spinner.startAnimation(AnimationUtils.loadAnimation(
                                                                                        getActivity(),
                                                                                        R.anim.rotate));
                        viewHolder.spinner.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.spinner.clearAnimation();
                        viewHolder.spinner.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.spinner.clearAnimation();
                    viewHolder.spinner.setVisibility(View.GONE);
                }
            }
            // Set after the block above, so this status icon replaces the one the showIcon branch
            // set.
            if (showDownloadIcon != null && position < showDownloadIcon.size() && showDownloadIcon.get(position)) {
                viewHolder.openButton.setText(R.string.download);
                viewHolder.status.setImageResource(R.drawable.download);
            } else {
                viewHolder.openButton.setText(R.string.read);
                viewHolder.status.setImageResource(R.drawable.issue_detail_view);
            }
            // Every entry for this position shows the bar at its last progress and is given this
            // cell's holder.
            for (int j = 0; mLvl2DownloadProgressInfo != null && j < mLvl2DownloadProgressInfo.size(); j++) {
                if (mLvl2DownloadProgressInfo.get(j).getPosition() == position) {
                    viewHolder.progressBar.setTag("");
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.progressBar.setProgress(mLvl2DownloadProgressInfo.get(j).getLastProgress());
                    mLvl2DownloadProgressInfo.get(j).setViewHolder(viewHolder);
                }
            }

            return convertView;
        }

        public void setItemsCount(int iItemsCount) {
            // Unlike the outer setItemsCount, this always notifies, since it is the adapter
            // itself.
            itemsCount = iItemsCount;
            // RICHIAMO IL NOTIFY DATA CHANGE
            notifyDataSetChanged();
        }

        /**
         * Turns a loaded cover into grid data: a null bitmap becomes the error cover and its URL
         * entry becomes an error marker, and a loaded one gets a plain marker. It stores the
         * bitmap, asks for a redraw on the UI thread so it can be called from another thread, then
         * clears the spinner flag, so imagesToShow and showIcon must be large enough for the
         * position.
         */
        public void handleImageDownloaded(final int iPositionInList, Bitmap iLoadedImage, String iUrl) {
            if (handleLoadTask) {
                if (iLoadedImage == null) {
                    iLoadedImage = BitmapFactory.decodeResource(getResources(), R.drawable.error_cover);
                    imageUrls[iPositionInList] = "NoLoad--" + "Error";
                } else {
                    imageUrls[iPositionInList] = "NoLoad";
                }

                // Both branches run the hook and then store the bitmap in the same way.
                if (!isTablet && diagonalInch < 6.5) { // %MEDIUM
                    if (onImageLoadingComplete(0, iPositionInList, iLoadedImage, iUrl))
                        noMoreImagedownload = true;

                    imagesToShow.set(iPositionInList, iLoadedImage);
                } else { // %XLARGE
                    if (onImageLoadingComplete(0, iPositionInList, iLoadedImage, iUrl))
                        noMoreImagedownload = true;

                    imagesToShow.set(iPositionInList, iLoadedImage);
                }

                // The grid may only be touched on the UI thread, so the redraw is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (gridView != null)
                            gridView.invalidateViews();
                    }
                });

                // FALSE = Rimuovo spinner
                showIcon.set(iPositionInList, false);

            }
        }

        /**
         * Loads the batch half the batch size before oldStartIndex: with 12 and an old start of
         * 30, it loads 6 covers from 24. Nothing starts when the new index would be 0 or less, or
         * once loading has been stopped.
         */
        public void startNewDownloadTask(int oldStartIndex) {
            int threshold = gridVisibleThreshold / 2;
            int newStartIndex = oldStartIndex - threshold;
            if (newStartIndex > 0 && !noMoreImagedownload) {

                EdicolaDetailsImageLoaderTask downloadTask = new EdicolaDetailsImageLoaderTask(getActivity(),
                                                                                                threshold,
                                                                                                imageUrls,
                                                                                                hash,
                                                                                                mAdapter,
                                                                                                newStartIndex);
                downloadTask.execute();
                runningImageLoaderTasks.add(downloadTask);
            }
        }

        /**
         * Removes the first entry that is the same object as the task; a task not in the list
         * changes nothing.
         */
        public void removeDownloadTask(EdicolaDetailsImageLoaderTask task) {
            for (int i = 0; i < runningImageLoaderTasks.size(); i++) {
                if (runningImageLoaderTasks.get(i) == task) {
                    runningImageLoaderTasks.remove(i);
                    break;
                }
            }
        }
    }

    // Builds a new listener, grid and adapter each time, so mAdapter then points to the new
    // adapter; any exception is caught and ignored, which can leave gridView null.
    private void initLayout() {
        try {
            onScrollListener = new AbsListView.OnScrollListener() {
                static final int ITEMS_THRESHOLD = 1;

                int lastFvi = 0;

                private int firstVisibleItem;
                private int visibleItemCount;

                // When scrolling stops, loads the covers visible in the last onScroll call;
                // runningImageLoaderTasks must already exist, which resetFragmentVariables
                // ensures.
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (!noMoreImagedownload) {
                            EdicolaDetailsImageLoaderTask downloadTask = new EdicolaDetailsImageLoaderTask(
                                                                                                            getActivity(),
                                                                                                            visibleItemCount,
                                                                                                            imageUrls,
                                                                                                            hash,
                                                                                                            mAdapter,
                                                                                                            firstVisibleItem);
                            downloadTask.execute();
                            runningImageLoaderTasks.add(downloadTask);
                        }
                    }
                }

                // Remembers the visible range for onScrollStateChanged and reports to the activity
                // how near the top the grid is and which way it moved.
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    this.firstVisibleItem = firstVisibleItem;
                    this.visibleItemCount = visibleItemCount;

                    // Notifica la direzione dello scroll
                    MobileReplicaActivity.onMainContentScrolled(firstVisibleItem <= ITEMS_THRESHOLD ? 0
                            : Integer.MAX_VALUE, lastFvi - firstVisibleItem > 0 ? Integer.MIN_VALUE
                            : lastFvi == firstVisibleItem ? 0 : Integer.MAX_VALUE);
                    lastFvi = firstVisibleItem;
                }
            };

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                                                                                        Context.LAYOUT_INFLATER_SERVICE);
            gridView = (GridView) inflater.inflate(R.layout.grid_view, null);
            mAdapter = new ImageAdapter(getActivity());
            gridView.setAdapter(mAdapter);
            // Initialise tag
            gridView.setTag(0);

            // LASCIO SELEZIONE ANCORA AD UNA IN MODALITA' NORMALE
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            // ASSEGNO LISTENER CHE ANALIZZA LA POSIZIONE DELLA GRIGLIA
            gridView.setOnScrollListener(onScrollListener);

            // SE NECESSARIO VERIFICO SE L'ACTION BAR è VISIBILE ED IN CASO
            // IMPOSTO UN PADDING SUPERIORE
            TypedValue tv = new TypedValue();
            // Top padding clears the action bar plus 17 dp; with a 56 dp bar at density 3 this
            // gives 168 + 51 = 219 px on top and 30 px below.
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int iActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                                                                                dm);
                int top = (int) (iActionBarHeight + (17 * dm.density));
                gridView.setPadding(0, top, 0, (int) (10 * dm.density));
            }

        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    // questa classe contiene le view con i dettagli sull'issue
    public static class Level2ViewHolder {
        View background;
        ImageView cover;
        ImageView status;
        TextView title;
        TextView category;
        TextView numYear;
        Button openButton;
        ImageView spinner;
        RelativeLayout details;
        TextProgressBar progressBar;
        /**
         * Position this holder was last bound to, used to tell when a recycled cell changes item.
         */
        int  position;
    }
    
}
