/*
 * Shows a library of issues as a cover grid on two levels: a top level loaded by getScaffaleLevel1
 * and a detail level with the issues of one product code loaded by getFascicoliForCode.
 * DataHolder.mLibraryIssues is the handoff between them: callers store a list there, then
 * updateDataToShow or updateDetailDataToShow copies it into riviste, builds titles, covers and
 * ribbons, and sets it back to null. The scaffaleActive flag records which level is shown and
 * steers the download receiver, the ordering, the tap handling and the deletion. A multi-choice
 * action mode on the grid marks issues, and a confirm dialog deletes their PDFs and reloads the
 * current level.
 */
package it.gear.mobilereplica.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;

public class ScaffaleFragment extends HeaderGridFragment {
	/**
	 * Number of grid items marked in the action mode; taps open an issue only while it is zero or
	 * less.
	 */
	private int selectedItemsCount = 0;
	/**
	 * Last order that was applied; orderScreenContent changes it only when the list is non-empty,
	 * and category order also blocks deletion on the top level.
	 */
	public int currentOrder = MRConstants.ORDER_BY_DATE;
	/**
	 * One ribbon bitmap or null per shown issue, in the same order as riviste, passed to the grid
	 * as a single group.
	 */
	private Vector<Bitmap> showExtraIcon;
	private boolean isTablet = true;
	private Callbacks.IssueVersionUpdateListener mIssueVersionUpdateListener;
	/**
	 * When true, onCreateActionMode keeps the existing checked array and onDestroyActionMode keeps
	 * the count and grid checks.
	 */
	private boolean isRotating = false;
	public boolean isActionModeON = false;
	/**
	 * One flag per index of riviste, created all false when the action mode starts; the delete
	 * action reads it to choose the PDFs to remove.
	 */
	private boolean[] gridItemscheckedState; 
	/**
	 * One entry per issue, taken from isHasNoteOrFav.
	 */
	private Vector<Boolean> hasAttachments;
	public ActionMode actionMode;
	/**
	 * Static, so the product title stays across instances; the detail level puts it in the action
	 * bar.
	 */
	private static String title;
	private ShowcaseView mScaffaleCaseView;
	private GridMultiChoiceModeListener multiChoiceModeListener;
	
	public Issue[] getRiviste() {
		return riviste;
	}

	/**
	 * Writes the static field through the class name, so every instance sees the new array.
	 */
	public void setRiviste(Issue[] riviste) {
		ScaffaleFragment.riviste = riviste;
	}
	
	public boolean isScaffaleActive(){
		return scaffaleActive;
	}
	
	/**
	 * Returns true and reloads the top level when mustLoad is set or no list is pending, otherwise
	 * leaves the pending list alone and returns false. Current categories are copied to DataHolder
	 * so the next updateDataToShow draws them instead of a flat list.
	 */
	public boolean prepareScaffaleFragmentData(Context context, boolean mustLoad){
		boolean loaded = true;
		
		if(mustLoad || DataHolder.mLibraryIssues == null){
			scaffaleActive = true;
			DataHolder.mLibraryIssues = PDFController.getInstance().getScaffaleLevel1(context);
			if(categorizedIssues != null){
				DataHolder.categorizedIssues = categorizedIssues;
			}
		}
		else{
			loaded = false;
		}
		
		return loaded;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Chooses between the full and the half-size ribbon drawables used in all the builders
		// below.
		isTablet = Common.isTablet(this.getActivity(), getResources().getDisplayMetrics());
		
		// Rebuilds the grid content from the pending DataHolder list for whichever level was last
		// active.
		if(scaffaleActive){
			updateDataToShow();
		}
		else{
			updateDetailDataToShow(false);
		}
	}
	
	/**
	 * On the top level every finished download reloads the whole list. On the detail level it
	 * reloads only when the broadcast's PROD_CODE equals the product code of the first shown
	 * issue.
	 */
	BroadcastReceiver mDownloadFinishedReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(scaffaleActive){
	    		prepareScaffaleFragmentData(ScaffaleFragment.this.getActivity(), true);
	    		updateDataToShow();
	    		invalidateGridView();
	    		setGridListeners();
	    	}
	    	else if(riviste != null && riviste.length > 0 && riviste[0].getProdCode().equals(intent.getStringExtra("PROD_CODE"))){	    		
	    		DataHolder.mLibraryIssues = PDFController.getInstance().getFascicoliForCode(getActivity(), intent.getStringExtra("PROD_CODE")); 
	    		updateDetailDataToShow(true);
	    		invalidateGridView();
	    	}
	    }
	};
	
	@Override
	public void onStop(){
		super.onStop();
		
		// unregisterReceiver throws when the receiver is not registered, so that case is caught
		// and ignored.
		try{
			getActivity().unregisterReceiver(mDownloadFinishedReceiver);
		}
		catch(Exception e){
			//Receiver not registered
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
	
		// onStart is also called directly to refresh the screen: the receiver that is still
		// registered then is taken off first, so it is registered once.
		try{
			getActivity().unregisterReceiver(mDownloadFinishedReceiver);
		}
		catch(Exception e){
			//Receiver not registered
		}
		getActivity().registerReceiver(mDownloadFinishedReceiver,
				new IntentFilter("it.gear.mobilereplica.DOWNLOAD_FINISHED"));
		
		// The activity flag requests one full reload; it is cleared right after, so the next start
		// does not reload again.
		if(MobileReplicaActivity.isShouldResetScaffale()) {
			refreshScaffale();
			MobileReplicaActivity.setShouldResetScaffale(false);
		}
		
		TextView warning = (TextView)getActivity().findViewById(R.id.empty_message);
		
		// The empty-library warning appears only while the library section is current; the retry
		// button is hidden in both branches.
		if((riviste == null || riviste.length == 0) && warning != null && ((MobileReplicaActivity)getActivity()).isLibraryCurrentSection()){
			SpannableString text = new SpannableString(getString(R.string.scaffale_empty_warning)); 
			// The bold span covers the whole warning text.
			text.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.scaffale_empty_warning).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			warning.setText(text);
			warning.setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
		}		
		else{
			
			if(warning != null){
				warning.setVisibility(View.GONE);
				getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
			}
			
			// Passed to CheckIssueVersionTask by showPDF; after an issue version update it reloads
			// the current level, the top level through refreshScaffale and the detail level by
			// product code, and ignores any exception.
			mIssueVersionUpdateListener =  new Callbacks.IssueVersionUpdateListener() {	
			@Override
			public void onIssueVersionUpdated(int positionInList, int position, String newHash, byte[] newCover, Bitmap coverBitmap) {
				try{
				
					if(scaffaleActive){
						refreshScaffale();
					}
					else{
						DataHolder.mLibraryIssues = PDFController.getInstance().getFascicoliForCode(getActivity(),riviste[0].getProdCode());
						updateDetailDataToShow(true);
					}
				}
				catch(Exception e){}
			}
			};
	
			updateScreenTitle();
			
			// The tutorial is shown 100 ms later without forcing, so singleShot applies.
			new Handler().postDelayed(new Runnable() {
		      
		      @Override
		      public void run() {
		    	  showCaseView(false);
		      }
		    }, 100);
		}
	}
	
	/**
	 * Opens nothing when the issue has no PDF name or the file is missing. Otherwise it builds a
	 * copy of the issue with samplePages set to -1 and hands it, the file path, the grid positions
	 * and the version listener to CheckIssueVersionTask. Exceptions are only printed.
	 */
	private void showPDF(Issue selectedIssue, int positionInList, int position) {
		boolean found = false;
		
		try {
			String pdfName = selectedIssue.getPdfFileName();
			if (pdfName != null){
				
				// The folder path from getAppPdfFolderPath is joined directly to the file name
				// with no separator added.
				String mPdfPath = PDFController.getInstance().getAppPdfFolderPath(getActivity(), pdfName) + pdfName;
				
				File file = new File(mPdfPath);
				if (file != null)
					found = file.exists();
				
				if (found) {
					Issue mIssue = new Issue();
					mIssue.setIssueTitle(selectedIssue.getIssueTitle());
					mIssue.setProdCode(selectedIssue.getProdCode());
					mIssue.setSku(selectedIssue.getSku());
					mIssue.setLastIssueHash(selectedIssue.getLastIssueHash());
					mIssue.setProdTitle(selectedIssue.getProdTitle());
					mIssue.setId(selectedIssue.getId());
					mIssue.setSamplePages(-1);
					mIssue.setIssueNumber(selectedIssue.getIssueNumber());
					mIssue.setIssueYear(selectedIssue.getIssueYear());
					mIssue.setIssueTitleSuffix(selectedIssue.getIssueTitleSuffix());
					mIssue.setPdfFileName(selectedIssue.getPdfFileName());
					mIssue.setOnlyShop(selectedIssue.isOnlyShop());
				
					new CheckIssueVersionTask(getActivity()).execute(mIssue, mPdfPath, -1, positionInList, position, mIssueVersionUpdateListener);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		updateScreenTitle();
		
		// A configuration change finishes any open selection and clears the flag.
		if(actionMode != null){
			actionMode.finish();
			isActionModeON = false;
		}
		
		
		// A visible tutorial is hidden and built again 150 ms later with forceShow set, so
		// singleShot is skipped and it shows again in the new layout.
		if(mScaffaleCaseView != null && mScaffaleCaseView.isShown()){
			mScaffaleCaseView.hide();
			
			new Handler().postDelayed(new Runnable() {
				 
				  @Override
				  public void run() {
					  showCaseView(true);
				  }
			}, 150);
		}
	}
	
	/**
	 * Acts only while the library section is current. On the top level an empty list shows the
	 * warning and returns before the options menu and grid listeners are refreshed. On the detail
	 * level it sets the action bar title, reloads the product's issues and rebuilds only the
	 * ribbons. Any exception is ignored.
	 */
	public void updateScreenTitle(){
		try{
			if(((MobileReplicaActivity)getActivity()).isLibraryCurrentSection()){
				if(scaffaleActive){
					TextView warning = (TextView)getActivity().findViewById(R.id.empty_message);
					if((riviste == null || riviste.length <= 0) && warning != null){
						//Empty library warning
						SpannableString text = new SpannableString(getString(R.string.scaffale_empty_warning)); 
						text.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.scaffale_empty_warning).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						warning.setText(text);
						warning.setVisibility(View.VISIBLE);
						getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
						
						return;
					}
				}
				else{
					if(riviste != null && riviste.length > 0){
						title = riviste[0].getProdTitle();
					}
					
					
					// In portrait, a display exactly 600 px wide gets a blank title; otherwise
					// titles longer than 13 characters keep their first 12 plus "...", so a
					// 20-character title becomes 15 characters.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						if(getResources().getDisplayMetrics().widthPixels == 600){
							title = " ";
						}
						else{
							if(title.length() > 13)
								title = title.substring(0,12) + "...";
						}
					}
					
					getActivity().setTitle(title);	
					if(riviste != null){
						// riviste[0] supplies the product code; the reloaded list is also stored
						// as the pending DataHolder list.
						riviste = PDFController.getInstance().getFascicoliForCode(getActivity(), riviste[0].getProdCode());
						DataHolder.mLibraryIssues = riviste;
						showExtraIcon.removeAllElements();
						
						for (int i = 0; riviste != null && i < riviste.length; i++) {
							hasAttachments.add(riviste[i].isHasNoteOrFav());
	
							// An issue with no last-opened date, or one whose year is 1970 or
							// earlier, counts as never opened and gets the single-item ribbon.
							if (riviste[i].getLastOpenedDate() == null || Common.getYearFromDate(riviste[i].getLastOpenedDate()) <= 1970) {
								if(isTablet){
									showExtraIcon.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovo));
								}
								else{
									showExtraIcon.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovo_half));
								}
							}
							else {
								showExtraIcon.add(null);
							}
						}
						
						// The grid takes a list of groups, so the flat list is wrapped as one
						// group.
						Vector<Vector<Bitmap>> padges = new Vector<Vector<Bitmap>>();
						padges.add(showExtraIcon);
						setExtraIcons(padges);
						
						invalidateGridView();
					}
				}
				// Rebuilds the options menu for the level now shown.
				getActivity().invalidateOptionsMenu();
				
				setGridListeners();
			}
		}
		catch(Exception e){
		}
	}
	
	/**
	 * Top-level builder: takes the pending list into riviste. A null list clears the grid, shows
	 * the warning and returns. Pending categories are drawn and consumed instead of the flat list.
	 * Otherwise each issue gets a title, a cover scaled to the cover dimensions and a ribbon, and
	 * the pending list is cleared.
	 */
	public void updateDataToShow(){
		scaffaleActive = true;
		Vector<String> issuesTitles;
		Vector<Bitmap> issuesCovers;
		
		MobileReplicaController controller = MobileReplicaController.getInstance();
		riviste = DataHolder.mLibraryIssues;
		
		TextView warning = (TextView)getActivity().findViewById(R.id.empty_message);
		
		if(riviste == null){
			setImagesToShow(null);
			if(warning != null){
				//Empty library warning
				SpannableString text = new SpannableString(getString(R.string.scaffale_empty_warning)); 
				text.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.scaffale_empty_warning).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				warning.setText(text);
				warning.setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
			}
			return;
		}
		else{
			if(warning != null){
				warning.setVisibility(View.GONE);
				getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
			}
		}
		

		if(DataHolder.categorizedIssues != null){
			// Pending categories are shown once and then cleared, so the next call builds the flat
			// list.
			controller.orderRivista(riviste, MRConstants.ORDER_BY_CATEGORY);
			
			showCategorizedIssues(DataHolder.categorizedIssues);
			DataHolder.categorizedIssues = null;
			
			return;
		}
		else{
			issuesTitles = new Vector<String>();
			issuesCovers = new Vector<Bitmap>();
			showExtraIcon = new Vector<Bitmap>();
		}
		
		int width = getResources().getDimensionPixelSize(R.dimen.cover_width);
		int height = getResources().getDimensionPixelSize(R.dimen.cover_height);
		
		// Day, full month name and year, with the month name in the device locale.
		SimpleDateFormat curFormater = new SimpleDateFormat("d MMMM, yyyy", Locale.getDefault());
		
		for (int i = 0; i < riviste.length; i++) {
			// A title is the product title, then " (suffix)" when a suffix exists, then a newline
			// and the date; for example title X with suffix Y becomes "X (Y)" plus the date line.
			String title = riviste[i].getProdTitle();
			if(riviste[i].getIssueTitleSuffix() != null &&
					riviste[i].getIssueTitleSuffix().length() > 0) {
						title += " (" + riviste[i].getIssueTitleSuffix() + ")";
			}
			// When the issue date's year is above 2100, only the issue year is shown on the second
			// line.
			if(Common.getYearFromDate(riviste[i].getIssueDate()) > 2100) {
				title += "\n" + riviste[i].getIssueYear();
			}
			else {			
				title += "\n" + curFormater.format(riviste[i].getIssueDate());
			}		
			issuesTitles.add(title);

			byte[] immagini = riviste[i].getCover();	
			// A cover that does not decode or decodes to zero width or height is replaced by
			// error_cover.
			Bitmap bitmap = BitmapFactory.decodeByteArray(immagini, 0, immagini.length);
			if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
				Bitmap cover = BitmapFactory.decodeResource(getResources(), R.drawable.error_cover );
				issuesCovers.add(cover);
			} 
			else {
				//Scale cover
				if(bitmap.getWidth()!=width || bitmap.getHeight()!=height){
					bitmap = Common.scaleBitmap(bitmap, width, height);
				}
				issuesCovers.add(bitmap);
			}
			
			// Books get the single-item ribbon when never opened. Other entries use
			// getCountNotOpened: more than 1 gives ribbon_nuovi, exactly 1 gives ribbon_nuovo, and
			// 0 gives no ribbon.
			if (riviste[i].isBook()) {
				if (riviste[i].getLastOpenedDate() == null || Common.getYearFromDate(riviste[i].getLastOpenedDate()) <= 1970) {
					if(isTablet){
						showExtraIcon.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovo));
					}
					else{
						showExtraIcon.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovo_half));
					}
				}
				else {
					showExtraIcon.add(null);
				}			
			}
			else {
				if (riviste[i].getCountNotOpened() > 1) {
					if(isTablet){
						showExtraIcon.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovi));
					}
					else{
						showExtraIcon.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovi_half));
					}
				}
				else if(riviste[i].getCountNotOpened() == 1) {
					if(isTablet){
						showExtraIcon.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovo));
					}
					else{
						showExtraIcon.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovo_half));
					}
				}
				else {
					showExtraIcon.add(null);
				}
			}
		}
		
		// Consumes the pending list, so a later prepareScaffaleFragmentData with mustLoad false
		// loads again.
		DataHolder.mLibraryIssues = null;
	
		Vector<Vector<String>> titles = new Vector<Vector<String>>();
		titles.add(issuesTitles);
		setImagesTitles(titles);
		
		Vector<Vector<Bitmap>> covers = new Vector<Vector<Bitmap>>();
		covers.add(issuesCovers);
		setImagesToShow(covers);
		
		Vector<Vector<Bitmap>> padges = new Vector<Vector<Bitmap>>();
		padges.add(showExtraIcon);
		setExtraIcons(padges);
	}
	
	/**
	 * Detail-level builder. Without refresh it acts only when a list is pending. With refresh and
	 * no list it empties the grid. Titles come from the issue title, and covers are used at their
	 * decoded size. Every issue gets hasAttachments and the never-opened ribbon rule.
	 */
	public void updateDetailDataToShow(boolean refresh){
		scaffaleActive = false;
		
		if(refresh || DataHolder.mLibraryIssues != null){
			riviste = DataHolder.mLibraryIssues;
			
			if(riviste == null) {
				if(refresh){
					setImagesToShow(null);
					invalidateGridView();
				}
				return;
			}
			
			Vector<String> issuesTitles = new Vector<String>();
			Vector<Bitmap> issuesCovers = new Vector<Bitmap>();
			hasAttachments = new Vector<Boolean>();
			showExtraIcon = new Vector<Bitmap>();
			
			SimpleDateFormat curFormater = new SimpleDateFormat("d MMMM, yyyy", Locale.getDefault());
			
			for (int i = 0; i < riviste.length; i++) {
				String title = riviste[i].getIssueTitle();
				if(riviste[i].getIssueTitleSuffix() != null &&
						riviste[i].getIssueTitleSuffix().length() > 0) {
							title += " (" + riviste[i].getIssueTitleSuffix() + ")";
				}
				if(Common.getYearFromDate(riviste[i].getIssueDate()) > 2100) {
					title += "\n" + riviste[i].getIssueYear();
				}
				else {			
					title += "\n" + curFormater.format(riviste[i].getIssueDate());
				}		
				issuesTitles.add(title);
	
				byte[] immagini = riviste[i].getCover();	
				Bitmap bitmap = BitmapFactory.decodeByteArray(immagini, 0, immagini.length);
				if (bitmap == null) {
					Bitmap cover = BitmapFactory.decodeResource(getResources(), R.drawable.error_cover );
					issuesCovers.add(cover);
				} 
				else {
					issuesCovers.add(bitmap);
				}
				
				hasAttachments.add(riviste[i].isHasNoteOrFav());
				
				if (riviste[i].getLastOpenedDate() == null || Common.getYearFromDate(riviste[i].getLastOpenedDate()) <= 1970)  {
					if(isTablet){
						showExtraIcon.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovo));
					}
					else{
						showExtraIcon.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovo_half));
					}
				}
				else {
					showExtraIcon.add(null);
				}
			}
		
			// Consumes the pending list, as on the top level.
			DataHolder.mLibraryIssues = null;
		
			Vector<Vector<String>> titles = new Vector<Vector<String>>();
			titles.add(issuesTitles);
			setImagesTitles(titles);
			
			Vector<Vector<Bitmap>> covers = new Vector<Vector<Bitmap>>();
			covers.add(issuesCovers);
			setImagesToShow(covers);
			
			Vector<Vector<Bitmap>> padges = new Vector<Vector<Bitmap>>();
			padges.add(showExtraIcon);
			setExtraIcons(padges);
			
			if(refresh){				
				// Calling onStart re-registers the receiver once, rebuilds the version listener
				// and calls updateScreenTitle for the new product.
				onStart();
				invalidateGridView();
			}
		}
	}

	public void invalidateFragment() {
		invalidateGridView();
	}
	
	/**
	 * On the top level the current categories are dropped first, so prepareScaffaleFragmentData
	 * does not restore them and taps use the flat riviste.
	 */
	public void orderScreenContent(int mOrder){
		
		if(scaffaleActive){
			categorizedIssues = null;
		}
		
		MobileReplicaController controller = MobileReplicaController.getInstance();
		
		// The category order groups issues by category. With a single issue its one category is built here.
		// With more, orderRivista is called and its categories are read from DataHolder. A null or
		// empty list leaves currentOrder unchanged.
		if(mOrder == MRConstants.ORDER_BY_CATEGORY){
			
			if(riviste != null && riviste.length != 0){
				if(riviste.length == 1){
					categorizedIssues = new Vector<Vector<Issue>>();
					Vector<Issue> onlyCategory = new Vector<Issue>();
					onlyCategory.add(riviste[0]);
					categorizedIssues.add(onlyCategory);
					DataHolder.categorizedIssues = categorizedIssues;
				}
				else{
					controller.orderRivista(riviste, MRConstants.ORDER_BY_CATEGORY);
				}
				
				showCategorizedIssues(DataHolder.categorizedIssues);
				DataHolder.categorizedIssues = null;
				
				currentOrder = MRConstants.ORDER_BY_CATEGORY;
			}
			else{
				return;
			}
		}
		else if(mOrder == MRConstants.ORDER_BY_DATE){
			// The grid is reset, the sorted list becomes the pending list, and the current level
			// is rebuilt from it.
			if(riviste != null && riviste.length != 0){
				resetGrids();
				riviste = controller.orderRivista(riviste, MRConstants.ORDER_BY_DATE);
				DataHolder.mLibraryIssues = riviste;
				
				if(scaffaleActive){
					updateDataToShow();
					invalidateGridView();
				}
				else{
					// The detail rebuild with refresh also repaints the grid through onStart and
					// invalidateGridView.
					updateDetailDataToShow(true);
				}
	
				currentOrder = MRConstants.ORDER_BY_DATE;
			}
			else{
				return;
			}
		}
		else if(mOrder == MRConstants.ORDER_BY_TITLE){
			// On the detail level the grids are reset but nothing is rebuilt and currentOrder
			// keeps its value.
			if(riviste != null && riviste.length != 0){
				resetGrids();
				// The title order applies only on the top level.
				if(scaffaleActive){
					riviste = controller.orderRivista(riviste, MRConstants.ORDER_BY_TITLE);
					DataHolder.mLibraryIssues = riviste;
					updateDataToShow();
					invalidateGridView();
					currentOrder = MRConstants.ORDER_BY_TITLE;
				}
			}
			else{
				return;
			}
		}
	}
	
	/**
	 * Builds one grid group per category, each with a cover and a ribbon per issue, using the same
	 * ribbon rule as products on the top level. The list is stored in the field last, and taps
	 * read it to find the issue at a group index and position.
	 */
	private void showCategorizedIssues(Vector<Vector<Issue>> categorizedIssues){
		
		Vector<Vector<String>> catTitles = new Vector<Vector<String>>();
		Vector<Vector<Bitmap>> catCovers = new Vector<Vector<Bitmap>>();
		Vector<Vector<Bitmap>> padges = new Vector<Vector<Bitmap>>();
		
		int width = getResources().getDimensionPixelSize(R.dimen.cover_width);
		int height = getResources().getDimensionPixelSize(R.dimen.cover_height);
		
		for(int i=0; categorizedIssues != null && i<categorizedIssues.size(); i++){
			Vector<String> issuesTitles = new Vector<String>();
			Vector<Bitmap> issuesCovers = new Vector<Bitmap>();
			Vector<Bitmap> showPadge = new Vector<Bitmap>();
	
			Vector<Issue> currentCategory = categorizedIssues.get(i);
			
			// Covers that fail to decode get error_cover, and the rest are scaled to the cover
			// dimensions.
			for(int j=0; j<currentCategory.size(); j++){
				issuesTitles.add(currentCategory.get(j).getCategory());
				
				byte[] immagini = currentCategory.get(j).getCover();	
				Bitmap bitmap = BitmapFactory.decodeByteArray(immagini, 0, immagini.length);
				if (bitmap == null) {
					Bitmap cover = BitmapFactory.decodeResource(getResources(), R.drawable.error_cover );
					issuesCovers.add(cover);
				} 
				else {
					//Scale cover
					if(bitmap.getWidth()!=width || bitmap.getHeight()!=height){
						bitmap = Common.scaleBitmap(bitmap, width, height);
					}
					issuesCovers.add(bitmap);
				}
				
				if(currentCategory.get(j).getCountNotOpened() > 1){
					if(isTablet){
						showPadge.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovi));
					}
					else{
						showPadge.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovi_half));
					}
				}
				else if(currentCategory.get(j).getCountNotOpened() == 1){
					if(isTablet){
						showPadge.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovo));
					}
					else{
						showPadge.add(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon_nuovo_half));
					}
				}
				else{
					showPadge.add(null);
				}
			}
			
			catTitles.add(issuesTitles);
			catCovers.add(issuesCovers);
			padges.add(showPadge);
		}

		setImagesTitles(null);
		setImagesToShow(catCovers);
		setExtraIcons(padges);
		invalidateFragment();
		this.categorizedIssues = categorizedIssues;
	}
	
	/**
	 * Runs the selection mode used to delete downloaded issues.
	 */
	private class GridMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			
	        switch (item.getItemId()) {
	            // MODIFY_FINISH_MENU_ITEM is the id of the delete item added in onCreateActionMode. Both places
	            // must use the same value.
	            case MRConstants.MODIFY_FINISH_MENU_ITEM: //Delete action
	            	// The mode is finished whether or not anything was selected, and the item
	            	// counts as handled.
	            	if(selectedItemsCount > 0){
	                    deleteSelectedItems();
	                }
	                mode.finish();
		            handled = true;
		            break;
	            default:
	                handled = false;
	                break;
	        }
	        
	        return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			isActionModeON = true;
            // Adds the delete item with the id that onActionItemClicked checks.
            menu.add(1, MRConstants.MODIFY_FINISH_MENU_ITEM, 1, R.string.menu_finish)
                    .setIcon(R.drawable.trash_start)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // The title is the selected count followed by the selected string, and it is updated
            // on each check change.
            mode.setTitle(selectedItemsCount + " " + getString(R.string.selected));
            actionMode = mode;
            
            if(isRotating){
            	isRotating = false;
            }
            else{
				// A new selection starts with every index unchecked, sized to the current riviste.
				gridItemscheckedState = new boolean[riviste.length];
				for(int i=0; i<gridItemscheckedState.length; i++){
					gridItemscheckedState[i] = false;
				}
            }
            
            return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			isActionModeON = false;
			// Unless rotating, the count is reset and the grid's checks are cleared.
			if(!isRotating){
				selectedItemsCount = 0;
				setGridItemChecked(null);
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// On the top level, entries that are not books cannot be deleted: a toast names the
			// product in place of "§", the check is not recorded, and the mode ends if nothing
			// else is selected.
			if(scaffaleActive && !riviste[position].isBook()){
				String mMessage = getString(R.string.cannot_delete_issue_message).replace("§", riviste[position].getProdTitle());
				Toast.makeText(getActivity(), mMessage, Toast.LENGTH_SHORT).show();
				if(selectedItemsCount == 0){
					mode.finish();
				}
			}
			else if(scaffaleActive && currentOrder == MRConstants.ORDER_BY_CATEGORY){
				String mMessage = getString(R.string.cannot_delete_category_issue_message);
				Toast.makeText(getActivity(), mMessage, Toast.LENGTH_SHORT).show();
				if(selectedItemsCount == 0){
					mode.finish();
				}
			} 
			else{
				// Checking raises the count and unchecking lowers it, then the title, the array
				// and the grid's checks are updated.
				if(checked){
					selectedItemsCount++;
				}
				else{
					selectedItemsCount--;
				}
				mode.setTitle(selectedItemsCount + " " + getString(R.string.selected));
				gridItemscheckedState[position] = checked;
				setGridItemChecked(gridItemscheckedState);
			}
		}
	}
	
	/**
	 * Asks for confirmation first; on continue it deletes the PDF of each checked index of
	 * riviste, then reloads the current level.
	 */
	private void deleteSelectedItems(){
		
		View.OnClickListener deleteAction = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for(int i=0; i<gridItemscheckedState.length; i++){
					if(gridItemscheckedState[i]){
						PDFController.getInstance().deletePdf(getActivity(), riviste[i].getPdfFileName(), riviste[i].getId(), riviste[i].getProdCode());
					}
				}
				
				if(scaffaleActive){
					refreshScaffale();
				}
				else{
					// riviste still holds the list from before the deletion, so its first issue
					// gives the product code to reload.
					DataHolder.mLibraryIssues = PDFController.getInstance().getFascicoliForCode(getActivity(),riviste[0].getProdCode());
					
					// When no issues are left for the product, the screen goes back instead of
					// showing an empty detail grid.
					if(DataHolder.mLibraryIssues == null){
						getActivity().onBackPressed();
					}
					else{
						updateDetailDataToShow(true);
					}
				}
			}
		};
	
		MobileReplicaDialog dialog = new MobileReplicaDialog(getActivity(), getString(R.string.pdf_deletion_confirm), 
				getString(R.string.button_continue), deleteAction, getString(R.string.button_cancel), null);
		dialog.show();
	}
	
	/**
	 * Resets the count and checks before finishing, so the grid is cleared even without an action
	 * mode.
	 */
	public void closeActionMode(){
		selectedItemsCount = 0;
		setGridItemChecked(null);
		if(actionMode!=null)
			actionMode.finish();
		isActionModeON = false;
	}
	
	/**
	 * Does nothing until the grid exists, and installs a new multi-choice listener on each call.
	 */
	private void setGridListeners() {
		
		if(mScaffaleGrid != null) {
			multiChoiceModeListener = new GridMultiChoiceModeListener();
			mScaffaleGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			mScaffaleGrid.setMultiChoiceModeListener(multiChoiceModeListener);
			
			mScaffaleGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {                      

	        	@Override
	        	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long newfav_id) {
	                // Returning false leaves the long press to the grid, which in multiple-modal
	                // mode starts the action mode.
	                return false;
	        	}                           
	         });
			
			mScaffaleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps are ignored while items are selected or while either tutorial overlay
					// is shown.
					if(riviste != null && selectedItemsCount <= 0 &&
							!((MobileReplicaActivity)getActivity()).isMainCaseViewShown() &&
							(mScaffaleCaseView == null || !mScaffaleCaseView.isShown())){
						Issue selectedIssue;
						int positionInList = 0;
						
						if(scaffaleActive){
							if(categorizedIssues != null){
								// In category view the tapped grid's tag is read as the category
								// index, and the categories are stored again for the next
								// top-level rebuild.
								positionInList = (Integer) parent.getTag();
								selectedIssue = categorizedIssues.get(positionInList).get(position);
								DataHolder.categorizedIssues = categorizedIssues;
							}
							else{
								selectedIssue = riviste[position];
							}
							
							if(selectedIssue.isBook()){
								showPDF(selectedIssue, positionInList, position);
								// The tapped item's ribbon is removed at once, without a reload.
								padgesToShow.get(positionInList).set(position, null);
							}
							else{
								// An entry that is not a book opens the detail level with that
								// product's issues.
								resetGrids();
								DataHolder.mLibraryIssues = PDFController.getInstance().getFascicoliForCode(getActivity(), selectedIssue.getProdCode());
								updateDetailDataToShow(true);
							}
						}
						else{
							showPDF(riviste[position], positionInList, position);
							
							padgesToShow.get(positionInList).set(position, null);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Reloads the top-level list and rebuilds the grid from it.
	 */
	public void refreshScaffale(){
		DataHolder.mLibraryIssues = PDFController.getInstance().getScaffaleLevel1(getActivity());
		updateDataToShow();
	}
	
	/**
	 * Builds the tutorial only on a non-empty top level with the grid present and the activity's
	 * own tutorial not shown. Without forceShow, singleShot limits it to a single showing.
	 */
	public void showCaseView(boolean forceShow){
		if(scaffaleActive && riviste != null && riviste.length > 0 && 
				!((MobileReplicaActivity)getActivity()).isMainCaseViewShown() &&
				mScaffaleGrid != null){
			
			ShowcaseView.Builder mLibraryShowCaseViewBuilder = new ShowcaseView.Builder(getActivity());
			mLibraryShowCaseViewBuilder.setStyle(R.style.MRShowcaseTheme);
			mLibraryShowCaseViewBuilder.setTarget(Target.NONE);
			mLibraryShowCaseViewBuilder.setContentTitle(R.string.case_library_title);
			mLibraryShowCaseViewBuilder.setContentText(R.string.case_library_message);
			
			if(!forceShow){
				mLibraryShowCaseViewBuilder.singleShot(43);
			}
			
			mScaffaleCaseView = mLibraryShowCaseViewBuilder.build();
		}
	}
}
