/*
 * Wraps a MaterialDialog in three shapes selected by dialogToCreate. These are a message with an
 * OK button, the same with an action run on OK, or a message with two caller-labelled buttons that
 * each run their own action. Each constructor stores its arguments, takes the dialog_title string
 * when no title is given, and builds the dialog at once through createDialog. The instance is then
 * ready for show(), dismiss() and setOnCancelListener().
 */
package it.gear.mobilereplica.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;

public class MobileReplicaDialog
{

  /**
   * Built at the end of each constructor; show, dismiss and setOnCancelListener forward to it and
   * do nothing while it is null.
   */
  private MaterialDialog alertDialog;
  private Context context;
  private int dialogToCreate; // 1 = semplice
							  // 2 = semplice
  							  // 3 = doppio
  
  private String titolo;
  private String messaggio;
  
  private String testoBottone1;
  private View.OnClickListener listener1;
  
  private String testoBottone2;
  private View.OnClickListener listener2;
  
  public MobileReplicaDialog(Context context, String title, String messageD)
  {
	this.context = context;
	this.titolo = title;
	this.messaggio = messageD;
	this.dialogToCreate = 1;
	
	// createDialog runs last so that it sees every field assigned above.
	this.createDialog();	
  }
  
  public MobileReplicaDialog(Context context, String messageD)
  {
	this.context = context;
	this.titolo = new String(context.getResources().getString(R.string.dialog_title));
	this.messaggio = messageD;
	this.dialogToCreate = 1;

	this.createDialog();
  }
  
  public MobileReplicaDialog(Context context, String title, String messageD, String buttonLabel, View.OnClickListener listener)
  {
	this.context = context;
	this.titolo = title;
	this.messaggio = messageD;
	this.testoBottone1 = buttonLabel;
	this.listener1 = listener;
	this.dialogToCreate = 2;
	
	this.createDialog();
  }
  
  public MobileReplicaDialog(Context context, String messageD, String buttonLabel, View.OnClickListener listener)
  {
	this.context = context;
	this.titolo = new String(context.getResources().getString(R.string.dialog_title));
	this.messaggio = messageD;
	this.testoBottone1 = buttonLabel;
	this.listener1 = listener;
	this.dialogToCreate = 2;

	this.createDialog();
  }
  
  public MobileReplicaDialog(Context context, String title, String messageD, String buttonLabel1, View.OnClickListener listener1, String buttonLabel2, View.OnClickListener listener2)
  {
	this.context = context;
	this.titolo = title;
	this.messaggio = messageD;
	this.testoBottone1 = buttonLabel1;
	this.listener1 = listener1;
	this.testoBottone2 = buttonLabel2;
	this.listener2 = listener2;
	this.dialogToCreate = 3;
	
	this.createDialog();
  }
  
  public MobileReplicaDialog(Context context, String messageD, String buttonLabel1, View.OnClickListener listener1,
		  												String buttonLabel2, View.OnClickListener listener2)
  {
	this.context = context;
	this.titolo = new String(context.getResources().getString(R.string.dialog_title));
	this.messaggio = messageD;
	this.testoBottone1 = buttonLabel1;
	this.listener1 = listener1;
	this.testoBottone2 = buttonLabel2;
	this.listener2 = listener2;
	this.dialogToCreate = 3;
	
	this.createDialog();
  }
  
  // ----------------------------------------------------------------------
  
  public void show()
  {
	if (alertDialog != null)
	  alertDialog.show();
  }
  
  public void dismiss()
  {
	if (alertDialog != null)
	  alertDialog.dismiss();
  }
  
  /**
   * Cancelling is separate from the button callbacks set in createDialog, so a cancel listener is
   * the only hook for back or outside taps.
   */
  public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
  {
	if (alertDialog != null)
	  alertDialog.setOnCancelListener(onCancelListener);
  }
  
  // -----------------------------------------------------------------------
  
  protected void createDialog()
  {

	// Copies the stored fields into a new builder. A dialogToCreate other than 1, 2 or 3 matches
	// no case, so the dialog is built with no title, text or buttons.
	MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
	switch (dialogToCreate)
	{
	case 1:
	{
	  builder.title(titolo);
	  builder.content(messaggio);
	  builder.positiveText(R.string.button_ok);
	  break;
	}
	  
	case 2:
	{
	  builder.title(titolo);
	  builder.content(messaggio);
	  builder.positiveText(R.string.button_ok);
	  
	  // Listeners are invoked with a null view, so a listener passed in must not use its View
	  // argument.
	  builder.callback(new MaterialDialog.ButtonCallback() {
												  
		@Override
		public void onPositive(MaterialDialog dialog) {
		  if (listener1 != null)
			  listener1.onClick(null);
		  super.onPositive(dialog);
		}												  												
	  });
	  	
	  break;
	}
	  
	case 3:
	{
	  builder.title(titolo);
	  builder.content(messaggio);
	  // Here the button texts come from the caller. Cases 1 and 2 use the OK string resource
	  // instead.
	  builder.positiveText(testoBottone1);
	  builder.negativeText(testoBottone2);
	  
	  builder.callback(new MaterialDialog.ButtonCallback() {
												  
		@Override
		public void onPositive(MaterialDialog dialog) {
		  if (listener1 != null)
			  listener1.onClick(null);
		  super.onPositive(dialog);
		}
		
		@Override
		public void onNegative(MaterialDialog dialog) {
			  if (listener2 != null)
				  listener2.onClick(null);
			  super.onNegative(dialog);
		}
												  												
	  });
	  break;
	}
	}
	alertDialog = builder.build();
  }
}
