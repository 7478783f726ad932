/*
 * Stand-in for the floating action button library's menu (modified build with hide, show,
 * createLabels and onPreMenuExpanded): a column of buttons with their labels under a main
 * button; a tap on the main button expands or collapses it.
 */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionsMenu extends LinearLayout {
	private final List<FloatingActionButton> buttons = new ArrayList<FloatingActionButton>();
	private FloatingActionButton mainButton;
	private OnFloatingActionsMenuUpdateListener listener;
	private boolean expanded;

	public FloatingActionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.RIGHT);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof FloatingActionButton) buttons.add((FloatingActionButton) getChildAt(i));
		}
		mainButton = new FloatingActionButton(getContext());
		mainButton.setImageResource(android.R.drawable.ic_input_add);
		mainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expanded) collapse();
				else expand();
			}
		});
		addView(mainButton);
		createLabels();
		setButtonsVisible(false);
	}

	/** Puts each button's label, with its current title, just before the button. */
	public void createLabels() {
		for (FloatingActionButton button : buttons) {
			View label = button.getLabelView();
			if (label.getParent() != null) ((ViewGroup) label.getParent()).removeView(label);
			addView(label, indexOfChild(button));
			label.setVisibility(button.getVisibility());
		}
	}

	/**
	 * Visibility switches at once here, with no animation, unlike the library's menu, which
	 * animates the buttons in and out.
	 */
	public void expand() {
		if (listener != null) listener.onPreMenuExpanded();
		expanded = true;
		setButtonsVisible(true);
		if (listener != null) listener.onMenuExpanded();
	}

	public void collapse() {
		if (!expanded) return;
		expanded = false;
		setButtonsVisible(false);
		if (listener != null) listener.onMenuCollapsed();
	}

	public void hide() {
		setVisibility(GONE);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	private void setButtonsVisible(boolean visible) {
		for (FloatingActionButton button : buttons) {
			button.setVisibility(visible ? VISIBLE : GONE);
			button.getLabelView().setVisibility(visible ? VISIBLE : GONE);
		}
	}

	public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
		this.listener = listener;
	}

	public interface OnFloatingActionsMenuUpdateListener {
		void onPreMenuExpanded();

		void onMenuExpanded();

		void onMenuCollapsed();
	}
}
