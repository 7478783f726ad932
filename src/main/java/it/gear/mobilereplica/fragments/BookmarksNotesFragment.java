package it.gear.mobilereplica.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.utils.Common;
import it.gmariotti.cardslib.library.cards.material.MaterialLargeImageCard;
import it.gmariotti.cardslib.library.cards.material.MaterialLargeImageCardThumbnail;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.view.CardGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Bookmarks and Notes view content fragment
 * 
 */
public class BookmarksNotesFragment extends Fragment
{
	
	/** Views properties */
	private CardGridView mGridView = null;
	private View mFragmentView;
	private ArrayList<Card> mCards;
	private CardGridArrayAdapter mCardArrayAdapter;
	private ArrayList<PageAttachments> mPages;
	private ShowcaseView mCaseView;
	
	/**
	 * Set after a PDF is opened and cleared in onStart once the content is reloaded.
	 */
	private boolean needToRefresh = false;
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);	
		
		// Prepare data to show inside the cards' grid
		prepareDataToShow();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Main view to set
		mFragmentView = inflater.inflate(R.layout.bookmarks_notes_layout, container, false);
				
		// Build the cards
		initCards();
		
		// Eventually, show the showcase view
		if (mPages != null && mPages.size() > 0)
		{
			showCaseView(false);
		}
		
		return mFragmentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (needToRefresh)
		{
			refreshContent();
			needToRefresh = false;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Simply re-initialize the cards
		initCards();
		
		if(mCaseView!=null && mCaseView.isShown()){
			mCaseView.hide();
			// The showcase is rebuilt after 150 ms with forceShow, so its single-shot id cannot
			// suppress it a second time.
			new Handler().postDelayed(new Runnable() {
		        public void run() {
		            showCaseView(true);
		    }
		}, 150);
		}
	}
	
	/**
	 * Reload bookmarks and notes and rebuild the cards
	 * 
	 */
	public void refreshContent()
	{
		if (mPages != null) mPages.removeAll(mPages);
		// The old cards go too, also when no page is left to make new ones
		if (mCardArrayAdapter != null) mCardArrayAdapter.clear();
		prepareDataToShow();
		initCards();
	}
	
	/**
	 * Show showcase
	 */
	public void showCaseView(boolean forceShow){
		
		
		if (mPages == null || mPages.size() == 0) { return; }
		
		ShowcaseView.Builder mFavShowCaseViewBuilder = new ShowcaseView.Builder(getActivity());
		mFavShowCaseViewBuilder.setStyle(R.style.MRShowcaseTheme);
		mFavShowCaseViewBuilder.setTarget(Target.NONE);
		mFavShowCaseViewBuilder.setContentTitle(R.string.case_4_title);
		mFavShowCaseViewBuilder.setContentText(R.string.case_4_message);
     
		// Without forceShow, the single-shot id limits the showcase to one display. A forced show
		// skips it so the showcase comes back after a rotation.
		if (!forceShow){ mFavShowCaseViewBuilder.singleShot(45); }
		
		mCaseView = mFavShowCaseViewBuilder.build();
		 
	}
	
	/**
	 * Extracts bookmarks and notes through the PDF controller
	 */
	private void prepareDataToShow()
	{
		// A null mPages means there is nothing to show. initCards and the thumbnail loader then do
		// nothing.
		mPages = null;
		PDFController controller = PDFController.getInstance();
		PageAttachments[] pages = controller.getAllNotesAndBookmarks(getActivity());
		
		if (pages != null && pages.length != 0)
		{
			mPages = new ArrayList<PageAttachments>(Arrays.asList(pages));
		}
		else
		{
			// The empty message and retry button are looked up in the activity, because this can
			// run from onAttach before the fragment view exists.
			TextView warning = (TextView)getActivity().findViewById(R.id.empty_message);
			
			// Compose warning message
			String message = getString(R.string.no_notes_bookmarks_message);
			SpannableString text = new SpannableString(message);
			text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, message.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);  
			
			warning.setText(text);
			warning.setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Create the cards and set them to the grid
	 */
	private void initCards()
	{
		//Init an array of Cards
		if (mPages != null)
		{
			mCards = new ArrayList<Card>();
			
			for (int i=0; i < mPages.size(); i++)
			{
				final PageAttachments mCurrentCell = mPages.get(i);
		
				//Create a Card
				MaterialLargeImageCard card = MaterialLargeImageCard.with(getActivity())
                .setTitle(mCurrentCell.getPdfTitle())
                
                //Set the page number as subtitle
                .setSubTitle(getString(R.string.text_page) + " " + mCurrentCell.getPageNum())

                //Set an external drawable to Avatar ImageView
                .useDrawableExternal(new MaterialLargeImageCard.DrawableExternal() {
                    @Override
                    public void setupInnerViewElements(ViewGroup parent, View viewImage) {
                        ((ImageView) viewImage).setImageResource(R.drawable.place_holder);
                    }
                })

                //supplemental actions
                .setupSupplementalActions(R.layout.bookmarks_notes_supplemental_actions, null)
                .build();

				//Set onClick listener
				card.setOnClickListener(new Card.OnCardClickListener() {
					@Override
					public void onClick(Card card, View view) {
						
						// Open the page's PDF unless the main showcase is shown
						if (!((MobileReplicaActivity)getActivity()).isMainCaseViewShown())
							showPdf(mCurrentCell);
					}
				});
				
				// Enable long click
				card.setLongClickable(true);
				card.setOnLongClickListener(new Card.OnLongCardClickListener()
				{
					@Override
					public boolean onLongClick(Card card, View view)
					{
						String message;
						
						if (mCurrentCell.isBookmarked())
						{
							message = getString(R.string.bookmark_deletion_confirm);
						}
						else
						{
							message = getString(R.string.note_deletion_confirm);
						}
						
						
	            		new MobileReplicaDialog(getActivity(), message, getString(R.string.button_continue), new View.OnClickListener() {
	            			@Override
	            			public void onClick(View arg0) 
	            			{
	            				if (mCurrentCell.isBookmarked())
	            				{
	            					// The id is the file name up to its last dot, e.g. "issue.pdf"
	            					// gives "issue". A name without a dot makes substring(0, -1)
	            					// throw.
	            					PDFController.getInstance().deleteBookmark(getActivity(), mCurrentCell.getPdfName(), mCurrentCell.getPageNum(), mCurrentCell.getPdfName().substring(0, mCurrentCell.getPdfName().lastIndexOf('.')));
	            				}
	            				else
	            				{
	            					PDFController.getInstance().deleteNote(getActivity(), mCurrentCell.getPdfName(), mCurrentCell.getPageNum(), PDFController.getInstance().getBookmarksCount(getActivity(), mCurrentCell.getPdfName()), mCurrentCell.getPdfName().substring(0, mCurrentCell.getPdfName().lastIndexOf('.')));
	            				}
	                			// The page, its card and the adapter are updated together so the
	                			// grid matches mPages.
	                			mPages.remove(mCurrentCell);
	                			mCards.remove(card);
	                			mCardArrayAdapter.notifyDataSetChanged();
	            			}
	            		}, getString(R.string.button_cancel), null).show();
						
						// Notify event handled
						return true;
					}
				});
				
				mCards.add(card);
			}
			
			// Set the cards to the grid
			mCardArrayAdapter = new CardGridArrayAdapter(getActivity(), mCards)
			{
				/**
				 * Override the get view by default grid
				 */
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					// get the default view to override
					View mItemView = super.getView(position, convertView, parent);
					
					// remove padding from subtitle
					((TextView)mItemView.findViewById(R.id.card_main_inner_simple_subtitle)).setPadding(0, 0, 0, 0);
					
					// Set text colors
					((TextView)mItemView.findViewById(R.id.card_main_inner_simple_title)).setTextColor(getResources().getColor(R.color.grid_card_text_color));
					((TextView)mItemView.findViewById(R.id.card_main_inner_simple_subtitle)).setTextColor(getResources().getColor(R.color.grid_card_text_color));
					
					// Hide issue icons bar
					((LinearLayout)mItemView.findViewById(R.id.ic1).getParent()).setVisibility(View.GONE);
					
					return mItemView;
				}
			};
		
			//Set the adapter to the list view; check grid view existence
			mGridView = (CardGridView) mFragmentView.findViewById(R.id.bookmarks_notes_grid);
            
			// The inflated layout may not contain the grid; in that case no adapter, listener or
			// padding is set, but thumbnails are still prepared.
			if (mGridView != null){
				mGridView.setColumnWidth(getResources().getDimensionPixelOffset(R.dimen.material_card_width));
				
				mGridView.setAdapter(mCardArrayAdapter);
				
				// Notify the activity about scroll position and direction
				mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
				{	
					// Prepare values for scroll directions detection
					int lastFvi = 0;
					static final int ITEMS_THRESHOLD = 1;
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {}
		
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
						int scrollDirection = 0;
						// Toggle the hide/show status of the ActionBar depending upon the scroll orientation of a list view
						int topEdge = firstVisibleItem <= ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE;
						
						// Check scroll direction
						if (lastFvi - firstVisibleItem > 0) 
						{
							// The first visible item decreased, so the grid moved toward its top.
							// An unchanged item leaves direction 0.
							scrollDirection = Integer.MIN_VALUE;
				        }
						else if (lastFvi == firstVisibleItem) {}
				        else 
				        {
				        	scrollDirection = Integer.MAX_VALUE;
				        }
						
						MobileReplicaActivity.onMainContentScrolled(topEdge, scrollDirection);
						// Remembered so the next call can compare against it.
						lastFvi = firstVisibleItem;
							
					}
				});

				// Set mGridView top padding to avoid ActionBar overlap; first find ActionToolbar height
				TypedValue tv = new TypedValue();
				DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
				if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) 
				{
					// Set a 17dp padding
					int layoutPadding = (int) (TypedValue.complexToDimensionPixelSize(tv.data, displayMetrics) + 17.0f * displayMetrics.density);
					mGridView.setPadding(0, layoutPadding, 0, (int)(10.0f * displayMetrics.density));
				}
			}
			
			// Prepare the cards thumbs
			prepareCardsThumbs();
		}
	}
	
	private void showPdf(PageAttachments issueToShow)
	{
		if (issueToShow.getPdfName() != null)
		{
			String mPdfPath = PDFController.getInstance().getAppPdfFolderPath(getActivity(), issueToShow.getPdfName()) + issueToShow.getPdfName(); 
			File file = new File(mPdfPath);
			// Check if file exists
			boolean fileExists = file!=null?file.exists():false;
			if (fileExists)
			{
		       	//Get the issue info
				Issue mIssue = new Issue();
				
				mIssue.setIssueTitle(issueToShow.getPdfNumYear());
				mIssue.setProdCode(issueToShow.getPdfCode());
				mIssue.setSku(issueToShow.getSku());
				mIssue.setLastIssueHash(issueToShow.getHash());
				mIssue.setProdTitle(issueToShow.getPdfTitle());
				mIssue.setId(issueToShow.getPdfName().substring(0, issueToShow.getPdfName().lastIndexOf('.')));
				mIssue.setSamplePages(0);
				mIssue.setIssueNumber(issueToShow.getNumber());
				mIssue.setIssueYear(issueToShow.getYear());
				mIssue.setIssueTitleSuffix(issueToShow.getSuffix());
				mIssue.setPdfFileName(issueToShow.getPdfName());
				mIssue.setOnlyShop(issueToShow.isOnly_shop());
				
				new CheckIssueVersionTask(getActivity()).execute(mIssue, mPdfPath, issueToShow.getPageNum() - 1, -1, -1, null);
				// The next onStart reloads bookmarks and notes, since the list may change while
				// the PDF is open.
				needToRefresh = true;
			}
		}
	}
	
	/**
	 * Draw the cards thumbnail
	 */
	private void prepareCardsThumbs()
	{
		//Execute thumb loading to the first 6 thumbs
		CardThumbnailLoaderTask mThumbLoadTask = new CardThumbnailLoaderTask();
		// The first batch covers indices 0 to 5; later batches of 2 are started from
		// onPostExecute.
		mThumbLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 6, 0);
	}
	
	/**
	 * Add bookmark and notes indicators to image thumbnail
	 * 
	 * @param original - the original thumbnail
	 * @param withBookmark - page has bookmark
	 * @param withNotes - page has notes
	 * 
	 * @return thumbnail with the bookmark and notes indicators
	 */
	private Bitmap addBookmarkNoteIndicator(Bitmap original, boolean withBookmark, boolean withNotes)
	{
		Bitmap finalBitmap;
		
		try
		{
			//Define the final bitmap
			finalBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_4444);
			
			//Define elements to draw on
			Canvas canvas = new Canvas(finalBitmap);
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	
			//Rounded drawing of this element
			canvas.drawRoundRect(new RectF(0, 0, original.getWidth(), original.getHeight()), 4, 4, mPaint);
			// Redrawing the two lower quadrants square leaves only the top corners rounded with
			// radius 4.
			canvas.drawRect(new RectF(original.getWidth()/2, original.getHeight()/2, original.getWidth(), original.getHeight()), mPaint);
			canvas.drawRect(new RectF(0, original.getHeight()/2, original.getWidth()/2, original.getHeight()), mPaint);
			
			// Bitmap drawing element definition
			Paint mPaint1 = new Paint();
			mPaint1.setDither(true);
			mPaint1.setFilterBitmap(true);
			
			//Bookmark and notes offset
			int offset = 5;
			
			// Note indicator bitmap decoding
			Bitmap mNoteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.note_indicator);
			// The indicators are drawn at half their decoded size.
			mNoteBitmap = Common.scaleBitmap(mNoteBitmap, mNoteBitmap.getWidth()/2, mNoteBitmap.getHeight()/2);
			
			// Bookmark indicator bitmap decoding
			Bitmap mBookmarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_indicator);
			mBookmarkBitmap = Common.scaleBitmap(mBookmarkBitmap, mBookmarkBitmap.getWidth()/2, mBookmarkBitmap.getHeight()/2);
			
			// Draw the indicators
			if (withBookmark && !withNotes)
			{
				// Top-right corner, inset 5px. With width 200 and indicator 20, it spans x 175-195
				// and y 5-25.
				canvas.drawBitmap(mBookmarkBitmap, null, new Rect(original.getWidth() - mBookmarkBitmap.getWidth() - offset, offset, original.getWidth() - offset, mBookmarkBitmap.getHeight() + offset), mPaint1);
			}
			else if (withNotes && !withBookmark)
			{
				canvas.drawBitmap(mNoteBitmap, null, new Rect(original.getWidth()  - mNoteBitmap.getWidth() - offset, offset, original.getWidth() - offset, mNoteBitmap.getHeight() + offset), mPaint1);
			}
			else if (withNotes && withBookmark)
			{
				canvas.drawBitmap(mBookmarkBitmap, null, new Rect(original.getWidth() - mBookmarkBitmap.getWidth() - offset, offset, original.getWidth() - offset, mBookmarkBitmap.getHeight() + offset), mPaint1);
				// The note sits left of the bookmark with a 5px gap. With width 200, bookmark 20
				// and note 16, the note spans 154-170 and the bookmark 175-195.
				canvas.drawBitmap(mNoteBitmap, null, new Rect(original.getWidth()  - mNoteBitmap.getWidth()- mBookmarkBitmap.getWidth() - 10, offset, original.getWidth() - mBookmarkBitmap.getWidth() - 10, mNoteBitmap.getHeight() + offset), mPaint1);
			}
		}
		catch (Exception e)
		{
			// Return the initial bitmap as fallback
			finalBitmap = original;
		}
		
		return finalBitmap;
	}
	
	/**
	 * Compute the thumbnails in background
	 */
	class CardThumbnailLoaderTask extends AsyncTask<Object, Void, Void>
	{
		private int mThreshold;
		private int mStartIndex;

		@Override
		protected Void doInBackground(Object... params) 
		{
			mThreshold = (Integer)params[0];
			mStartIndex = (Integer)params[1];

			try 
			{
				// Parallely load half of thumbnails cycling odd and even pages
				new DownloadHalfOddEven(true).start();
				// Odd indices run on a separate thread while even indices run on this task's
				// worker thread, so the two halves of a batch are drawn in parallel.
				new DownloadHalfOddEven(false).run();
			}
			catch (Exception e) 
			{
				e.getMessage();
			}

			return null;
		}

		class DownloadHalfOddEven extends Thread
		{
			private boolean mLoadOdd;

			public DownloadHalfOddEven(boolean odd)
			{
				mLoadOdd = odd;
			}

			public void run()
			{
				try
				{
					// Scan threshold image thumbnails, starting
					// from mStartIndex
					for (int i = mStartIndex, mCount = 0; mPages != null && i < mPages.size() && mCount < mThreshold && !isCancelled(); mCount++, i++)
					{
						if ((mLoadOdd && (i & 1) != 0) || (!mLoadOdd && (i & 1) == 0))
						{
							final int mCurrent = i;
							final PageAttachments mCurrentPage = mPages.get(mCurrent);

							// Load the page thumbnail and add the indicators
							final Bitmap mThumb, mPageThumb;

							mThumb = PDFController.getInstance().getPageThumbnailBitmap(getActivity(), mCurrentPage.getPdfName(), mCurrentPage.getPageNum(), null, mCurrentPage.getSku(), mCurrentPage.getSignature(), mCurrentPage.isOnly_shop());
							// The note indicator is shown when the page has a non-null note.
							mPageThumb =  addBookmarkNoteIndicator(mThumb, mCurrentPage.isBookmarked(), mCurrentPage.getNote() != null);

							// Set image and UI notification
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// Set image thumbnail to the corresponding card
										if (mCardArrayAdapter != null )
											{
												// Cards are in the same order as the pages, and a
												// deletion removes both, so the page's index now is
												// its card's.
												MaterialLargeImageCard mCard = (MaterialLargeImageCard)mCardArrayAdapter.getItem(mPages.indexOf(mCurrentPage));
												MaterialLargeImageCardThumbnail thumb = mCard.getCardThumbnail();
												thumb.setExternalCardThumbnail(new MaterialLargeImageCard.DrawableExternal()
												{
												    @Override
												    public void setupInnerViewElements(ViewGroup viewGroup, View view) {
												        ImageView mThumb = (ImageView)view;
												        mThumb.setImageBitmap(mPageThumb);
												    }
												});
											
												mCardArrayAdapter.notifyDataSetChanged();
											}
									} catch (Exception e) {
										// Do nothing; simply avoid crash
									}
								}
							});
						}
					}
				} 
				catch (Exception ex)
				{
					ex.getMessage();
				}
			}
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			// Check for stop thumbnail loading condition
			final int newStartIndex = mThreshold + mStartIndex;
			if (mPages != null && newStartIndex > 0 && newStartIndex <  mPages.size())
			{
				CardThumbnailLoaderTask mThumbLoadTask = new CardThumbnailLoaderTask();
				mThumbLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2, newStartIndex);
			}
		}
	}
}
