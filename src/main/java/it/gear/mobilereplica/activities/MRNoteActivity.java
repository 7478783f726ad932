/*
 * Shows one note-editing dialog over an activity with no layout of its own and reports the outcome
 * through the activity result. onCreate inflates the text field, fills it from the "OldNote"
 * extra, sizes it by screen diagonal and orientation through handleEditDims, and builds the
 * dialog; onConfigurationChanged repeats the sizing. Save, back and a tap outside all go through
 * saveNote and return RESULT_OK, while delete returns RESULT_CANCELED. Every one of these paths
 * then finishes the activity.
 */
package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.MRConstants;

public class MRNoteActivity extends Activity {
	/**
	 * The note text received at start, sent back unchanged as the "OldNote" extra next to the
	 * edited text.
	 */
	private String oldNote;
	EditText noteInput;
	MaterialDialog noteDialog;

	/**
	 * Called when the screen configuration changes (eg. display rotation)
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Pixel diagonal over densityDpi gives an approximate size in inches: 1080x1920 at 480 dpi
		// gives sqrt(4852800), about 2203 px, or about 4.59 inches.
		double diagonalInch = (Math.sqrt((dm.widthPixels * dm.widthPixels) + (dm.heightPixels * dm.heightPixels))) / dm.densityDpi;
		
		// Reapplies the line count so the field matches the new orientation.
		handleEditDims(noteInput, diagonalInch);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		oldNote = getIntent().getStringExtra("OldNote");

		// Creazione del layout da inserire nel dialog
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View editText = inflater.inflate(R.layout.edit_text, null);

		noteInput = (EditText) editText;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double diagonalInch = (Math.sqrt((dm.widthPixels * dm.widthPixels) + (dm.heightPixels * dm.heightPixels))) / dm.densityDpi;		
		// Baseline line count, replaced by handleEditDims for screens that fall inside one of its
		// size bands.
		noteInput.setMinLines(MRConstants.NOTE_EDIT_TEXT_MIN_LINES);
		
		handleEditDims(noteInput, diagonalInch);

		// Lets the field scroll once the text grows past the fixed line count.
		noteInput.setMovementMethod(new ScrollingMovementMethod());

		// Se è stata passata una nota vecchia, inserisco la stringa all'interno dell'EditText
		if (!oldNote.equals("")) {
			noteInput.setText(oldNote);
			// Alla fine della stringa, ma per far cio' passo ad una funzione la lunghezza della stringa
			noteInput.setSelection(oldNote.length());
		}

		// Creazione del dialog
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		builder.title(R.string.note_title);
		builder.customView(editText, true);
		builder.positiveText(R.string.button_save);
		builder.negativeText(R.string.button_delete);

		builder.callback(new MaterialDialog.ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {
				saveNote();
				finish();
				super.onPositive(dialog);
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				Intent intent = new Intent();
				// The "delete" button returns RESULT_CANCELED with an empty intent, which the
				// caller reads as removing the note. The dialog cancels itself on this button, so
				// its cancel listener, which saves, is removed first.
				dialog.setOnCancelListener(null);
				setResult(RESULT_CANCELED, intent);
				finish();
				super.onNegative(dialog);
			}
		});

		noteDialog = builder.build();
		// Asks the window to resize, rather than pan, when the keyboard opens.
		noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Back or a tap outside cancels the dialog, and this listener turns that into a save.
		// Leaving the dialog therefore keeps the edit unless delete was pressed.
		noteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				saveNote();
				finish();
			}
		});

		noteDialog.show();
		noteDialog.setCanceledOnTouchOutside(true);
		
		noteInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(hasFocus){
					//Set keyboard show AFTER window resize
				    noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}

			}
		});
	}
	
	/**
	 * Fixes the field to an exact height by setting max and min to the same count, chosen by
	 * diagonal band and orientation. Under 4.35 inches it uses 5 portrait or 2 landscape, 4.35 to
	 * 6.77 uses 8 or 2, 6.77 to 9.00 uses 14 or 3, and over 9.00 uses 18 or 6. The 4.59-inch
	 * example above gets 8 lines in portrait.
	 */
	private void handleEditDims(EditText edit, double diagonalInch) {
		
		/**
		 * 
		 * FIXME: SONO NUMERI CHE IMPALANO
		 * 
		 * */
		if (diagonalInch > 6.77 && diagonalInch < 9.00) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				edit.setMaxLines(3);
				edit.setMinLines(3);
			} else {
				edit.setMaxLines(14);
				edit.setMinLines(14);
			}
		} else if (diagonalInch > 9.00) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				edit.setMaxLines(6);
				edit.setMinLines(6);
			} else {
				edit.setMaxLines(18);
				edit.setMinLines(18);
			}
		} else if (diagonalInch < 6.77 && diagonalInch > 4.35) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				edit.setMaxLines(2);
				edit.setMinLines(2);
			} else {
				edit.setMaxLines(8);
				edit.setMinLines(8);
			}
		} else if (diagonalInch < 4.35) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				edit.setMaxLines(2);
				edit.setMinLines(2);
			} else {
				edit.setMaxLines(5);
				edit.setMinLines(5);
			}
		}
	}

	/**
	 * Salva la nota nell'intent
	 */
	private void saveNote() {
		Intent intent = new Intent();
		// The edited text is carried as the intent's data URI, not as an extra, so it is read back
		// through getData().
		intent.setData(Uri.parse(noteInput.getText().toString()));
		intent.putExtra("OldNote", oldNote);
		// Only sets the result; both callers finish() right after to deliver it.
		setResult(RESULT_OK, intent);
	}
}
