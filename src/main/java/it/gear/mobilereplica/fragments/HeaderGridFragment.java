/*
 * Shows a shelf of issue covers as a vertical column of GridViews, one grid per row of the nested
 * image vectors, each bound to an ImageAdapter that knows its row index. Images, titles, badges
 * and categorizedIssues are parallel vectors indexed first by row, then by position; riviste and
 * scaffaleActive are static and shared by every instance. setImagesToShow refreshes the first grid
 * and rebuilds the grids of the other rows. Titles and badges set on their own appear once cells
 * are bound again. A configuration change tears the grids down and rebuilds them the same way
 * onCreateView builds them.
 */
package it.gear.mobilereplica.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;

import java.util.Vector;

public class HeaderGridFragment extends Fragment
{
	
	/**
	 * Static, so every instance shares it; outside category order a cell takes riviste[position]
	 * whatever its row.
	 */
	protected static Issue[] riviste;
	/**
	 * Static too; while true, cells show Read or Open by issue type and take their issue from
	 * categorizedIssues when that is set.
	 */
	protected static boolean scaffaleActive = true;
	protected GridView mScaffaleGrid;
	/**
	 * One inner vector per row, parallel to imagesToShow, read only while scaffaleActive is true.
	 */
	protected Vector<Vector<Issue>> categorizedIssues;
	private ImageAdapter mGridAdapter;
	
	/**
	 * The row count decides how many grids showRows creates, and each row's size is its adapter's
	 * count.
	 */
	private Vector<Vector<Bitmap>> imagesToShow;
	protected Vector<Vector<Bitmap>> padgesToShow;
	private Vector<Vector<String>> imagesTitles;
	
	/**
	 * Indexed by position alone, so one flag applies to that position in every row; a true entry
	 * draws the cell border.
	 */
	private boolean[] itemsCheckedState;

	/**
	 * The container passed to onCreateView, kept so a configuration change can inflate the new
	 * grid against the same parent.
	 */
	private ViewGroup fragmentView;
	
	/**
	 * Both are set in resetFragmentVariables and read when a cell is first inflated; until onStart
	 * runs they keep true and 0.
	 */
	private boolean isTablet = true;
	private double diagonalInch;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fragmentView = container;
		initLayout(inflater, container);
		
		// The fragment's root is a FrameLayout holding the grid, as the code casting getView() expects.
		FrameLayout root = new FrameLayout(getActivity());
		root.addView(rowsHolder());
		showRows();
		return root;
	}

	@Override
	public void onStart ()
	{
		super.onStart();
		
		// Runs on every start, so the first grid gets a fresh adapter and the display metrics are
		// read again.
		resetFragmentVariables();
	}

	protected void resetFragmentVariables ()
	{
		mGridAdapter = new ImageAdapter(getActivity(), 0);
		mScaffaleGrid.setAdapter(mGridAdapter);
		
		mScaffaleGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.level_1_column_width));
		
		DisplayMetrics dm = getResources().getDisplayMetrics();

		isTablet = Common.isTablet(getActivity(), dm);
		
		// Diagonal in inches from pixel size and dpi: 1080 by 1920 at 480 dpi gives sqrt(1080*1080
		// + 1920*1920) ≈ 2202.9, divided by 480 ≈ 4.59.
		diagonalInch = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) / dm.densityDpi;
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// getView() is the FrameLayout root built in onCreateView; when it is null nothing is
		// rebuilt.
		FrameLayout view = (FrameLayout) getView ();

		if (view != null) 
		{
			// The old column goes away, initLayout replaces mScaffaleGrid with a newly inflated
			// grid, and showRows rebuilds the other rows under it.
			view.removeAllViews();
			
			initLayout(getActivity().getLayoutInflater(), fragmentView);
			mGridAdapter = new ImageAdapter(getActivity(), 0);
			mScaffaleGrid.setAdapter(mGridAdapter);
			
			view.addView(rowsHolder());
			showRows();
		}
	}

	protected void invalidateGridView ()
	{
		if (mScaffaleGrid != null)
			mScaffaleGrid.invalidateViews();
	}

	/**
	 * Drops images and titles and gives the first grid a new adapter, whose count is then 0; grids
	 * of other rows stay in the column.
	 */
	protected void resetGrids ()
	{
		imagesToShow = null;
		imagesTitles = null;
		mGridAdapter = new ImageAdapter(getActivity(), 0);
		mScaffaleGrid.setAdapter(mGridAdapter);
	}

	protected void setGridItemChecked (boolean[] checkedState)
	{
		itemsCheckedState = checkedState;
		
		invalidateGridView();
	}

	/**
	 * No refresh here: new titles show when cells are bound again, for example after
	 * setImagesToShow or invalidateGridView.
	 */
	public void setImagesTitles (Vector<Vector<String>> imagesTitles)
	{
		this.imagesTitles = null;
		this.imagesTitles = imagesTitles;
	}
	
	public void setImagesToShow (Vector<Vector<Bitmap>> imagesToShow)
	{
		this.imagesToShow = null;
		this.imagesToShow = imagesToShow;
		
		// The first grid's adapter is notified in place; showRows then replaces the grid of every
		// other row with one bound to the new vectors.
		if (mScaffaleGrid != null && mGridAdapter != null)
			mGridAdapter.notifyDataSetChanged();
		showRows();
	}

	/** A column holding the grid, the first row's; showRows adds the grids of the other rows below it. */
	private View rowsHolder ()
	{
		LinearLayout rows = new LinearLayout(getActivity());
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.addView(mScaffaleGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return rows;
	}

	/**
	 * In category order each row of images after the first gets a grid of its own, with its row
	 * index as its tag and the first grid's item click listener.
	 */
	private void showRows ()
	{
		// With no grid yet, or one not yet placed in the column, nothing happens.
		ViewGroup rows = mScaffaleGrid == null ? null : (ViewGroup) mScaffaleGrid.getParent();
		if (rows == null) return;
		// Keeps child 0, the first grid, and removes the rest; with only that grid, removeViews(1,
		// 0) removes nothing.
		rows.removeViews(1, rows.getChildCount() - 1);
		// With 3 rows, grids for rows 1 and 2 are added; with null or a single row only the first
		// grid stays.
		for (int row = 1; imagesToShow != null && row < imagesToShow.size(); row++)
		{
			GridView grid = (GridView) getActivity().getLayoutInflater().inflate(R.layout.grid_view, rows, false);
			grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.level_1_column_width));
			grid.setTag(row);
			grid.setAdapter(new ImageAdapter(getActivity(), row));
			// Extra grids get no scroll listener, so only the first grid reports scrolling.
			grid.setOnItemClickListener(mScaffaleGrid.getOnItemClickListener());
			rows.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

	/**
	 * Badges per row and position, drawn over matching covers at the next bind; nothing is
	 * refreshed here.
	 */
	public void setExtraIcons (Vector<Vector<Bitmap>> icons) 
	{
		this.padgesToShow = null;
		this.padgesToShow = icons;
	}
	
	private void initLayout (LayoutInflater inflater, ViewGroup container)
	{
		mScaffaleGrid = (GridView) inflater.inflate(R.layout.grid_view, container, false);
		// The grid shows the first row of images (its adapter's position 0), and in category
		// order the item click reads that row index from the grid's tag.
		mScaffaleGrid.setTag(0);
		mScaffaleGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.level_1_column_width));
		
		mScaffaleGrid.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
		    static final int ITEMS_THRESHOLD = 1;
		    int lastFvi = 0;
		    @Override
		        public void onScrollStateChanged(AbsListView view, int scrollState) 
		        {}
		    @Override
		        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
		    	{
		        	// reached is 0 while the first visible item is 0 or 1, else MAX_VALUE;
		        	// direction is MIN_VALUE when the first visible index drops, MAX_VALUE when it
		        	// grows, 0 otherwise. For lastFvi 3 and firstVisibleItem 5 both are MAX_VALUE.
		        	int reached = (firstVisibleItem <= ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE);
		        	int direction;
		        	if (lastFvi - firstVisibleItem > 0)
		        	    direction = Integer.MIN_VALUE; 
		        	else if (lastFvi - firstVisibleItem < 0)
		        	    direction = Integer.MAX_VALUE;
		        	else 
		        	    direction = 0;
		        	// Kept per listener, so each grid built by initLayout starts from 0.
		        	lastFvi = firstVisibleItem;
		        	
		        	MobileReplicaActivity.onMainContentScrolled(reached, direction);
		          }
		});
		
		TypedValue tv = new TypedValue();
        DisplayMetrics metrics = getResources ().getDisplayMetrics ();
        
        // Padding is set only when the theme defines actionBarSize: top clears the action bar plus
        // 17dp, bottom is 10dp. A 112px action bar at density 2 gives a top of 112 + 34 = 146px
        // and a bottom of 20px.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) 
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize ( tv.data, metrics );
                            
            int topPadding = (int) (actionBarHeight + (17.f * metrics.density));
            int bottomPadding = (int) (10.f * metrics.density);
                            
            mScaffaleGrid.setPadding(0, topPadding, 0, bottomPadding);
        }
	}
	
	/**
	 * Adapter for one row: positionInList picks the inner vector of every row-then-position
	 * structure, and the cell position picks the entry within it.
	 */
	public class ImageAdapter extends BaseAdapter
	{
		private int positionInList;
		
		private LayoutInflater inflater;

		public ImageAdapter (Context context, int positionInIssuesList)
		{
			positionInList = positionInIssuesList;
			
			inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Row positionInList must exist in imagesToShow whenever it is non-null; a null row gives
		 * 0 cells.
		 */
		public int getCount () 
		{
			return (imagesToShow != null && imagesToShow.get(positionInList) != null) ? imagesToShow.get(positionInList).size() : 0;
		}
		
		/**
		 * Cells are identified only by position and the hosting grid, not by item or id.
		 */
		public Object getItem (int position)
		{
			return null;
		}

		public long getItemId (int position)
		{
			return 0;
		}

		@SuppressLint("NewApi")
		public View getView (final int position,  View convertView, final ViewGroup parent) 
		{
			ViewHolder viewHolder;
			
			// This branch runs once per inflated cell; everything after it runs on every bind,
			// since recycled cells arrive holding another position's data.
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				
				// Inflated without a parent; descendants of images_holder are then kept from
				// taking focus, so the Button inside does not take it.
				convertView = inflater.inflate(R.layout.image_edicola, null);
				
				((RelativeLayout)convertView.findViewById(R.id.images_holder)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				
				viewHolder.background = convertView.findViewById(R.id.background);
				viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
				viewHolder.title = (TextView) convertView.findViewById(R.id.image_title);
				viewHolder.category = (TextView) convertView.findViewById(R.id.category);
				viewHolder.numYear = (TextView) convertView.findViewById(R.id.number_year);
				viewHolder.openButton = (Button) convertView.findViewById(R.id.button_open);
				viewHolder.issueInfo = (RelativeLayout) convertView.findViewById(R.id.details_holder);
				
				FrameLayout.LayoutParams coverParams = (FrameLayout.LayoutParams)viewHolder.cover.getLayoutParams();
						
				// on non-tablet devices, adjust cover margins according to the screen diagonal
				if (!isTablet)
				{
					// A 4.59-inch phone gets a 2px left margin, a 7-inch one a 17px top margin,
					// and one under 3.7 inches keeps the layout's margins.
					if (diagonalInch >= 3.7 && diagonalInch < 6.95)
					{
						coverParams.setMargins(2, 0, 0, 0);
					}
					else if(diagonalInch >= 6.95)
					{
						coverParams.setMargins(0, 17, 0, 0);
					}
				}
				viewHolder.cover.setLayoutParams(coverParams);
				
				ViewGroup.LayoutParams rectParams = viewHolder.issueInfo.getLayoutParams();
				// Details panel and background take the cover's layout height so all three line
				// up.
				rectParams.height = coverParams.height;
				viewHolder.issueInfo.setLayoutParams(rectParams);
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.background.getLayoutParams();
				params.height = coverParams.height;
				params.topMargin = 0;
				
			
				viewHolder.background.setLayoutParams(params);
				
				
				// Forwards Open to the first grid's item click listener with the grid hosting this
				// cell, no view, the position from the button's tag and id -1; nothing happens
				// while the main case view is shown.
				viewHolder.openButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick (View v)
					{
						if (!((MobileReplicaActivity) getActivity ()).isMainCaseViewShown())
						{
							mScaffaleGrid.getOnItemClickListener().onItemClick((AdapterView<?>) parent, null, (Integer)v.getTag(), -1);
						}
					}
				});
				
				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();
			
			// Tags are reset on every bind because a recycled cell may have shown another
			// position.
			viewHolder.cover.setTag(position); 
			viewHolder.openButton.setTag(position);
			
			// Read is the default; in shelf mode it becomes Open for issues that are not books.
			viewHolder.openButton.setText(R.string.read);
			
			// riviste is indexed by the same position as the images, so it must hold at least
			// getCount() entries; in category order the issue is the one of this row.
			Issue issue = (scaffaleActive && categorizedIssues != null) ? categorizedIssues.get(positionInList).get(position) : riviste[position];
			if (scaffaleActive)
			{
				if(issue.isBook())
					viewHolder.openButton.setText(R.string.read);
				else
					viewHolder.openButton.setText(R.string.open);
				
				// The category is made visible only when handle_order_by is set; outside shelf
				// mode its text is set but its visibility is left as it was.
				if(getResources().getBoolean(R.bool.handle_order_by))
				{
					viewHolder.category.setVisibility(View.VISIBLE);
					viewHolder.category.setText(issue.getCategory());
				}
			}
			else
				viewHolder.category.setText(issue.getCategory());
				
			// Clears any border left from an earlier bind; setBackground is used from Jelly Bean
			// on, where it exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				convertView.findViewById(R.id.images_holder).setBackgroundDrawable(null);
			else
				convertView.findViewById(R.id.images_holder).setBackground(null);
			
			// The title is set only when the row has an entry for this position; one containing a
			// newline is split further below.
			if (imagesTitles != null && imagesTitles.get(positionInList).size() > position)
			{
				String title = imagesTitles.get(positionInList).get(position);

				imagesTitles.get(positionInList).setElementAt(title, position);
				
				viewHolder.title.setText(imagesTitles.get(positionInList).get(position));
			}
			
			Bitmap padge = null;
			// A badge is used only if this row has one at this position; otherwise it stays null
			// and the cover is shown as is.
			if (padgesToShow != null && padgesToShow.get(positionInList) != null && position < padgesToShow.get(positionInList).size())
			{
				padge = padgesToShow.get(positionInList).get(position);
			}
			
			// getCount bounds position by this row's size, so the cover exists here.
			Bitmap bit = imagesToShow.get(positionInList).get(position);
			
			bit = addBitmapEffects(bit, padge);
			
			viewHolder.cover.setImageBitmap(bit);
			
			// The title is split at the first newline. "Name\n42" shows "Name" as the title and
			// "42" in numYear; a title with no newline leaves numYear empty.
			if (imagesTitles != null && imagesTitles.get(positionInList).size() > position && imagesTitles.get(positionInList).get(position).contains("\n"))
			{
				String tmp = imagesTitles.get(positionInList).get(position);
				String title = tmp.substring(0, imagesTitles.get(positionInList).get(position).indexOf("\n"));
				String numYear = tmp.substring((imagesTitles.get(positionInList).get(position).indexOf("\n")+1), tmp.length());
				
				viewHolder.title.setText(title);
				viewHolder.numYear.setText(numYear);
			}
			else
				viewHolder.numYear.setText("");
			
			// The border is drawn only when a flag exists for this position; positions past the
			// array keep the cleared background.
			if (itemsCheckedState != null && itemsCheckedState.length > position)
			{
				if (itemsCheckedState[position])
					convertView.findViewById(R.id.images_holder).setBackgroundDrawable(getResources().getDrawable(R.drawable.grid_cell_border));
				else
					convertView.findViewById(R.id.images_holder).setBackgroundDrawable(null);
			}
			
			return convertView;
		}
		
		// draws the badge over the top-right corner of the cover, using the cover's own width and height
		private Bitmap addBitmapEffects (Bitmap bitmap, Bitmap padge)
		{
			// If either bitmap is null the cover is returned unchanged; otherwise a new ARGB_4444
			// bitmap of the cover's size is returned.
			if (bitmap != null && padge != null) 
			{	
				Paint paintImage = new Paint();
				paintImage.setDither(true);
				paintImage.setFilterBitmap(true);
			
				Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(output);
			
				canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paintImage);
				// The badge target runs from W - pw + 6 to W + 5 and from -3 to ph, sticking out
				// past the right and top edges, which the canvas clips. With W 200 and a 40x30
				// badge the rect is 166,-3 to 205,30, scaling it to 39x33.
				canvas.drawBitmap(padge, new Rect(0, 0, padge.getWidth(), padge.getHeight()), new Rect(bitmap.getWidth()-padge.getWidth()+6, -3, bitmap.getWidth()+5, padge.getHeight()), paintImage);
			
				bitmap = output;
			}
		
			return bitmap;
		}
	}
	
	/**
	 * Child views found once per inflated cell and stored as its tag, so later binds skip
	 * findViewById.
	 */
	static class ViewHolder 
	{
		RelativeLayout issueInfo;
		ImageView cover;
		TextView title;
		TextView category;
		TextView numYear;
        Button openButton;  
        View background;
    }
}
