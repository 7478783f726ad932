/*
 * Shows the document's table of contents as a dialog near the top right, with no content view of
 * its own. Tapping a row returns that row's Integer tag as INDEX with RESULT_OK. Cancelling the
 * dialog, including a touch outside it, finishes with no result. If DataHolder has no index data,
 * no dialog is shown and nothing here finishes the activity.
 */
package it.gear.mobilereplica.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.widgets.TreeListAdapter;

public class TocActivity extends ActionBarActivity
{
	
	private AlertDialog mDialog;
	private AlertDialog.Builder mTocDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ListView mTocList = new ListView(this);
		
		int ceruleo = getResources().getColor(R.color.ceruleo);
		// The divider fades from transparent to the ceruleo color and back across the row width,
		// and it is drawn 2 pixels high.
		int kGradientColors[] = new int[] {0x00000000, ceruleo, 0x00000000};
	    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, kGradientColors);
	    mTocList.setDivider(g);
	    mTocList.setDividerHeight(2);
	    
	    if (DataHolder.getIndexData()!=null) {
	    	TreeListAdapter mTreeListAdapter = new TreeListAdapter(this, DataHolder.getIndexData().getFigli(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row view's tag must be an Integer, which becomes the INDEX extra.
					int index = (Integer) v.getTag();
					Intent intent = new Intent();
					intent.putExtra("INDEX", index);
					setResult(RESULT_OK, intent);
					finish();
				}
	    	});
	    	mTocList.setAdapter(mTreeListAdapter);
	    	
	    	mTocDialog = new AlertDialog.Builder(this);
	    	mTocDialog.setView(mTocList);
	        mTocDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
	        
	        mDialog = mTocDialog.create();
	        
	        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();  
	        params.gravity = Gravity.TOP | Gravity.RIGHT;
	        // Sets the window's y to 100 pixels, which moves the dialog down from the top edge set
	        // by the gravity.
	        params.y = 100;
	        
	        mDialog.getWindow().setAttributes(params); 
	        mDialog.setCanceledOnTouchOutside(true);

	        mDialog.show();
	    }
	}

	@Override
	protected void onDestroy() {
		// the dialog goes with the activity, whether a row was tapped or it is recreated
		if (mDialog != null) mDialog.dismiss();
		super.onDestroy();
	}
}
