/*
 * Stand-in for the floating action button library in the modified build the app calls (the
 * published 1.10.1 lacks getLabelView and the menu's hide/show/createLabels): a round colour
 * button with an icon and a title shown in its label.
 */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

public class FloatingActionButton extends ImageButton {
	private final GradientDrawable background = new GradientDrawable();
	private TextView label;
	private String title;

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		background.setShape(GradientDrawable.OVAL);
		setColorNormal(0xFFE91E63);
		setBackground(background);
	}

	public void setTitle(String title) {
		this.title = title;
		getLabelView().setText(title);
	}

	public String getTitle() {
		return title;
	}

	/** The label shown beside the button while its menu is expanded. */
	public TextView getLabelView() {
		if (label == null) label = new TextView(getContext());
		return label;
	}

	public void setIcon(int resId) {
		setImageResource(resId);
	}

	public void setColorNormal(int color) {
		background.setColor(color);
	}

	public void setColorNormalResId(int resId) {
		setColorNormal(getResources().getColor(resId));
	}

	/** There is no separate pressed drawable: the pressed colour shows as the normal one. */
	public void setColorPressedResId(int resId) {
		setColorNormalResId(resId);
	}
}
