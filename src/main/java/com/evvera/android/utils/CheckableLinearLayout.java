/*
 * A LinearLayout whose checked state is that of one CheckedTextView among its direct children,
 * found once after inflation; every Checkable call forwards to it.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

/**
 * Checkable layout containing a {@link CheckedTextView}
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable
{
	private CheckedTextView checkedTextView;

	public CheckableLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	@Override
	public boolean isChecked()
	{
		// Before inflation finishes, or when there is no such child, this reads false and
		// setChecked and toggle do nothing.
		return checkedTextView != null ? checkedTextView.isChecked() : false;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		int childCount = getChildCount();
		// When several children are CheckedTextViews, the last one wins; deeper descendants are
		// not searched.
		for (int i=0; i<childCount; ++i) {
			View view = getChildAt(i);
			if (view instanceof CheckedTextView)
				checkedTextView = (CheckedTextView) view;
		}
	}

	@Override
	public void setChecked(boolean checked)
	{
		if (checkedTextView != null)
			checkedTextView.setChecked(checked);
	}

	@Override
	public void toggle()
	{
		if (checkedTextView != null)
			checkedTextView.toggle();
	}

}
