/*
 * Preference holding editable text whose dialog can also be confirmed from the soft keyboard's
 * Done key and opened or closed from code. Each constructor hooks that keyboard action onto the
 * preference's EditText, and when the dialog is built the cursor is placed after any existing
 * text.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class MREditTextPreferences extends EditTextPreference {

    public MREditTextPreferences(Context context) {
        super(context);
        addDoneAction();
    }
    
    public MREditTextPreferences(Context context, AttributeSet attributes) {
        super(context, attributes);
        addDoneAction();
    }

    public MREditTextPreferences(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        addDoneAction();
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        super.onAddEditTextToDialogView(dialogView, editText);
        // An absent or empty field is left alone; otherwise setting the selection at the text
        // length puts the cursor after the last character, so typing appends to the current value.
        if (editText == null || editText.getText().length() == 0)
            return;
        editText.setSelection(editText.getText().length());
    }

    public void doShowDialog() {
        // Opens the dialog with no saved instance state.
        showDialog(null);
    }

    public void closeDialog() {
        getDialog().dismiss();
    }
    
    private void addDoneAction() {
        getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so the field keeps its default handling for
                // them.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // Reporting the positive button before dismissing makes the dismiss count as a
                    // confirmation, so the typed text is saved as if OK had been pressed.
                    onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                    getDialog().dismiss();
                    return true;
                }
                return false;
            }
        });
     
    }

}
