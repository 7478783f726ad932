/*
 * Builds one drawer row in code and handles its clicks and its selected look. The constructor lays
 * out a horizontal row, adding an icon only for type 1 and a non-clickable check box only for type
 * 3; any other type gives a title-only row. The selection state drives the background, the bold
 * title and which of the two icons shows. A click selects the row, runs the general listener, then
 * acts on the target kind fixed at construction, while the fragment, intent and listener targets
 * are only stored for callers to read.
 */
package it.gear.mobilereplica.widgets.materialdrawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the navigation drawer: an icon and a title (icon type 1) or a title with a check box
 * (icon type 3). Its target is a fragment (0), an intent (1) or a listener (2).
 */
public class MaterialDrawerSection implements View.OnClickListener {

	public static final int TARGET_ACTIVITY = 1;
	public static final int TARGET_LISTENER = 2;

	private static final int SELECTED_COLOR = Color.parseColor("#e0e0e0");

	private final LinearLayout view;
	private final TextView text;
	private ImageView icon;
	private CheckBox checkBox;
	private final int target;
	/**
	 * Set from outside; this class only stores and returns it.
	 */
	private int position;
	/**
	 * When false, clicks are ignored entirely: no selection and no listener calls.
	 */
	private boolean touchable = true;
	private boolean selected = false;
	private Drawable iconNormal;
	private Drawable iconSelected;
	private String title;

	private Fragment targetFragment;
	private Intent targetIntent;
	private MaterialSectionListener targetListener;
	private MaterialSectionListener listener;

	/**
	 * Sizes are in dp scaled by screen density; at density 2.0 the 16dp side padding becomes 32
	 * pixels and the icon 48x48.
	 */
	public MaterialDrawerSection(Context context, int iconType, boolean hasRipple, int target) {
		this.target = target;
		float density = context.getResources().getDisplayMetrics().density;

		view = new LinearLayout(context);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
		view.setClickable(true);
		view.setOnClickListener(this);

		if (iconType == 1) {
			icon = new ImageView(context);
			view.addView(icon, new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density)));
		}

		text = new TextView(context);
		text.setTextColor(Color.parseColor("#212121"));
		text.setTextSize(14);
		text.setPadding((int) (32 * density), 0, 0, 0);
		// Width 0 with weight 1 lets the title take all the space between the icon and the check
		// box.
		view.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		if (iconType == 3) {
			checkBox = new CheckBox(context);
			// The box itself isn't clickable, so touches reach the row, and its state changes only
			// through changeCheckBoxState.
			checkBox.setClickable(false);
			view.addView(checkBox);
		}
	}

	/**
	 * The row is selected, then its own listener runs; an intent row is unselected again, and a
	 * listener row then calls its target listener.
	 */
	@Override
	public void onClick(View v) {
		if (!touchable) {
			return;
		}
		select();
		if (listener != null) {
			listener.onClick(this);
		}
		// Target 0 (fragment) matches neither branch and stays selected; an intent row loses its
		// highlight right after the listener runs.
		if (target == TARGET_ACTIVITY) {
			unSelect();
		} else if (target == TARGET_LISTENER && targetListener != null) {
			targetListener.onClick(this);
		}
	}

	public void select() {
		selected = true;
		view.setBackgroundColor(SELECTED_COLOR);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		// The icon switches only when a selected drawable was given; otherwise the current one
		// stays.
		if (icon != null && iconSelected != null) {
			icon.setImageDrawable(iconSelected);
		}
	}

	public void unSelect() {
		selected = false;
		view.setBackgroundColor(Color.TRANSPARENT);
		text.setTypeface(Typeface.DEFAULT);
		if (icon != null && iconNormal != null) {
			icon.setImageDrawable(iconNormal);
		}
	}

	public void setTouchable(boolean isTouchable) {
		touchable = isTouchable;
	}

	public void changeCheckBoxState(boolean checked) {
		if (checkBox != null) {
			checkBox.setChecked(checked);
		}
	}

	public void setIcon(Drawable normal, Drawable selected) {
		iconNormal = normal;
		iconSelected = selected;
		if (icon != null) {
			// this.selected is the row state, shadowed here by the parameter named selected; the
			// drawable chosen matches the current state.
			icon.setImageDrawable(this.selected ? selected : normal);
		}
	}

	public void setTitle(String title) {
		this.title = title;
		text.setText(title);
	}

	public String getTitle() {
		return title;
	}

	public void setOnClickListener(MaterialSectionListener listener) {
		this.listener = listener;
	}

	public void setTarget(Fragment target) {
		targetFragment = target;
	}

	public void setTarget(Intent target) {
		targetIntent = target;
	}

	public void setTarget(MaterialSectionListener target) {
		targetListener = target;
	}

	public Fragment getTargetFragment() {
		return targetFragment;
	}

	public Intent getTargetIntent() {
		return targetIntent;
	}

	public int getTarget() {
		return target;
	}

	public View getView() {
		return view;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public interface MaterialSectionListener {
		void onClick(MaterialDrawerSection section);
	}
}
