/*
 * Shows the current PDF search hits as a list inside a dialog pinned to the top right and hands
 * the chosen page to PDFController. The result vector and the selection callback both come from
 * the PDFController singleton; this activity reads the vector and passes the picked page number
 * back. It also registers itself as the controller's close callback, so the controller can end it
 * through onCloseActivity, and onDestroy removes that registration if it still points here.
 * Picking a row, cancelling the dialog or a close request each dismisses the dialog and finishes
 * the activity.
 */
package it.gear.mobilereplica.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.utils.Callbacks;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class PDFSearchResultActivity extends ListActivity implements Callbacks.ICloseActivityCallback {
	/**
	 * Result vector taken from the controller. The adapter reads it on every call, and null counts
	 * as no results.
	 */
	private Vector<PDFSearchResult> listData;
	private AlertDialog.Builder searchResult;
	private String query;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		query = getIntent().getStringExtra("QUERY");

		listData = PDFController.getInstance().getSearchResultsVector();

		// Inizializzazione dell'alert dialog con layout personalizzato
		ListView searchResultList = new ListView(this);

		// Transparent at both ends with the ceruleo color in the middle, so each 2-pixel divider
		// fades toward the edges.
		int[] colors = {0,getResources().getColor(R.color.ceruleo), 0};
		searchResultList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
		
	
		searchResultList.setDividerHeight(2);

		SearchListAdapter adapter = new SearchListAdapter();
		searchResultList.setAdapter(adapter);

		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				// The position indexes the vector directly because the adapter shows its items in
				// order, one row each.
				PDFController.getInstance().getSearchResultCallback().onSearchResultItemSelected(listData.get(position).getPageNumber());
				if (dialog != null)
					dialog.dismiss();
				finish();
			}
		});

		searchResult = new AlertDialog.Builder(this);
		searchResult.setView(searchResultList);

		searchResult.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (dialogInterface != null)
					dialogInterface.dismiss();
				finish();					
			}
		});

		dialog = searchResult.create();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		// With TOP gravity, this offset moves the dialog 100 pixels down from the top edge.
		params.y = 100;
		dialog.getWindow().setAttributes(params);

		dialog.show();

		// From here on, the controller can close this activity through onCloseActivity.
		PDFController.getInstance().setCloseActivityCallback(this);		
		
	}

	private class SearchListAdapter implements ListAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * Observers are never stored or notified, so the list only picks up vector changes when it
		 * queries the adapter again on its own.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return (listData == null) ? 0 : listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. Only a null convertView is inflated and tagged with a ViewHolder,
			// and later calls reuse that tag's cached views.
			ViewHolder holder = null;
			PDFSearchResult rowData = (PDFSearchResult) getItem(position);
			if (null == convertView) {
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.search_result_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();
			TextView pageNumber = holder.getPageNumber();
			pageNumber.setText(Integer.toString(rowData.getPageNumber()));
			TextView lineSnippet = holder.getLineSnippet();
			String lineString = rowData.getLineSnippet();
			SpannableString lineText = new SpannableString(lineString);
			try {
				// indexOfIgnoreCase finds the first case-insensitive match: for query "pdf" in "My
				// PDF file" it returns 3, and characters 3 to 6 are bolded. With no match it
				// returns -1, setSpan throws, and the catch leaves the snippet plain.
				if (query != null)
					lineText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), StringUtils.indexOfIgnoreCase(lineString, query), StringUtils.indexOfIgnoreCase(lineString, query) + query.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			catch (Exception e) {}
			lineSnippet.setText(lineText);
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			// Same answer as getCount() == 0, including a null vector.
			return (listData == null || listData.size() == 0) ? true : false;
		}

		private class ViewHolder {

			/**
			 * Each is looked up on first use and cached, so findViewById runs at most once per
			 * field for each row view.
			 */
			private TextView pageNumber = null;
			private TextView lineSnippet = null;
			private View mRow;

			public ViewHolder(View row) {
				mRow = row;
			}

			public TextView getPageNumber() {
				if (null == pageNumber) {
					pageNumber = (TextView) mRow.findViewById(R.id.page_num);
				}
				return pageNumber;
			}

			public TextView getLineSnippet() {
				if (null == lineSnippet) {
					lineSnippet = (TextView) mRow.findViewById(R.id.line_snippet);
				}
				return lineSnippet;
			}
		}
	}

	/**
	 * Close request from the controller, registered in onCreate. It closes like a row click but
	 * reports no page.
	 */
	@Override
	public void onCloseActivity() {
		if (dialog != null)
			dialog.dismiss();
		finish();
	}

	@Override
	protected void onDestroy() {
		// neither the dialog nor the controller's callback outlives the activity
		if (dialog != null)
			dialog.dismiss();
		if (PDFController.getInstance().getCloseActivityCallback() == this)
			PDFController.getInstance().setCloseActivityCallback(null);
		super.onDestroy();

	}
}
