/*
 * Extends a drag-sort list with nested scrolling and a D-pad right shortcut. On Lollipop and later
 * the platform's own nested scrolling methods are used. On older versions a
 * NestedScrollingChildHelper is created, every nested-scrolling override forwards to it, and
 * touches pass through handleNestedTouch. That method offers each vertical move to the scrolling
 * parent before and after the list scrolls. Touch and key handling catch some exceptions from the
 * superclass and report the event as handled.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

import com.mobeta.android.dslv.DragSortListView;

public class DIDLObjectListView extends DragSortListView implements NestedScrollingChild {
	/**
	 * Reused output arrays for the nested dispatch calls; only index 1, the vertical axis, is
	 * read.
	 */
	private final int[] nestedConsumed = new int[2];
	private final int[] nestedOffset = new int[2];
	private static final Logger log = Logger.getLogger(DIDLObjectListView.class.getName());

	/**
	 * Created only before Lollipop; null means the platform implementation handles nested
	 * scrolling.
	 */
	private NestedScrollingChildHelper nestedScrollHelper;
	public interface OnKeyDownListener {
		public boolean onKeyDown(int keyCode, KeyEvent event);
	}
	/**
	 * Total vertical shift applied for the parent during the current gesture; it is reset on
	 * ACTION_DOWN and added to each event so the list sees a continuous stream.
	 */
	private int scrollOffset;
	/**
	 * Adjusted y of the previous event, used to compute each move's delta.
	 */
	private int lastTouchY;
	OnKeyDownListener keyDownListener;


	public DIDLObjectListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!AppUtils.isLollipopOrLater()) {
			nestedScrollHelper = new NestedScrollingChildHelper(this);
		}
	}

	/**
	 * Works on a copy from MotionEvent.obtain, so offsetting never changes the caller's event.
	 * Actions other than down, move, up and cancel never reach the list and return false.
	 */
	private boolean handleNestedTouch(MotionEvent event) {
		MotionEvent nestedEvent = MotionEvent.obtain(event);
		boolean handled = false;

		int action = MotionEventCompat.getActionMasked(nestedEvent);

		if (action == MotionEvent.ACTION_DOWN) {
			scrollOffset = 0;
		}

		// Shift the start point to match the offset we used to adjust the following events.
		nestedEvent.offsetLocation(0, scrollOffset);
		int nestedY = (int) nestedEvent.getY();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				handled = super.onTouchEvent(nestedEvent);
				lastTouchY = nestedY;
				startNestedScroll(SCROLL_AXIS_VERTICAL);
				break;

			case MotionEvent.ACTION_MOVE: {
				// Positive deltaY means the finger moved up; for example, lastTouchY 100 and
				// nestedY 70 give 30.
				int deltaY = lastTouchY - nestedY;
				// Try Nested pre scrolling
				if (dispatchNestedPreScroll(0, deltaY, nestedOffset, nestedConsumed)) {
					// Update the touch offset to match the scroll so the motion we send the ListView
					// is adjusted to look like the scroll is done of its own accord.
					deltaY -= nestedOffset[1];
					// In these calls nestedOffset receives what the parent consumed and
					// nestedConsumed receives the window shift. With 10 consumed and a 10 shift,
					// deltaY goes from 30 to 20, lastTouchY becomes 60, and scrollOffset grows by
					// 10.
					lastTouchY = nestedY - nestedConsumed[1];
					nestedEvent.offsetLocation(0, nestedConsumed[1]);
					// Keep a running tally of how much scrolling we've done so we can keep
					// our touch event as similar to the original event stream as possible.
					scrollOffset += nestedConsumed[1];
				}
				handled = super.onTouchEvent(nestedEvent);
				// Try Nested scrolling with the remaining delta.
				if (dispatchNestedScroll(0, nestedConsumed[1], 0, deltaY, nestedConsumed)) {
					// Update our event offset again
					nestedEvent.offsetLocation(0, nestedConsumed[1]);
					scrollOffset += nestedConsumed[1];
					lastTouchY -= nestedConsumed[1];
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				handled = super.onTouchEvent(nestedEvent);
				stopNestedScroll();
				break;

			case MotionEvent.ACTION_CANCEL:
				handled = super.onTouchEvent(nestedEvent);
				stopNestedScroll();
				break;
		}

		return handled;
	}


	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedScrollHelper == null ? super.dispatchNestedFling(velocityX, velocityY, consumed) :
				nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}


	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedScrollHelper == null ? super.dispatchNestedPreFling(velocityX, velocityY) :
				nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return nestedScrollHelper == null ? super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow) :
				nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return nestedScrollHelper == null ? super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow) :
				nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	/**
	 * Converts the adapter position to a child index; for example, selected 12 with first visible
	 * 10 gives child 2. Returns null when nothing is selected or the row is off screen.
	 */
	public View getSelectedItemView() {
		int index = getSelectedItemPosition();
		if (index == -1)
			return null;
		int firstViewIndex = index - getFirstVisiblePosition();
		return (firstViewIndex >= 0 && firstViewIndex < getChildCount()) ? getChildAt(firstViewIndex) : null;
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return nestedScrollHelper == null ? super.hasNestedScrollingParent() :
				nestedScrollHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedScrollHelper == null ? super.isNestedScrollingEnabled() :
				nestedScrollHelper.isNestedScrollingEnabled();
	}

	/**
	 * D-pad right clicks the selected row's visible overflow button, or else gives the listener a
	 * chance to handle it. All other keys, and D-pad right when neither handles it, go to the
	 * superclass; a NullPointerException from the superclass is caught and the key reported as
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			View itemView = getSelectedItemView();
			if (itemView != null) {
				View overflowButton = itemView.findViewById(R.id.button_overflow);
				if (overflowButton != null && overflowButton.getVisibility() == View.VISIBLE) {
					overflowButton.performClick();
					return true;
				}
			}
			if (keyDownListener != null)
				if(keyDownListener.onKeyDown(keyCode, event))
					return true;
		}

		try {
			return super.onKeyDown(keyCode, event);
		} catch (NullPointerException e) {
		}

		return true;
	}

	/**
	 * Either exception type from the list is caught and the touch is reported as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			return (nestedScrollHelper == null) ? super.onTouchEvent(event) :
					handleNestedTouch(event);
		} catch (IndexOutOfBoundsException | IllegalArgumentException e) {
			return true;
		}
	}


	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		if (nestedScrollHelper == null) {
			super.setNestedScrollingEnabled(enabled);
		} else {
			nestedScrollHelper.setNestedScrollingEnabled(enabled);
		}
	}

	/**
	 * Replaces any earlier listener; null removes it.
	 */
	public void setOnOnKeyDown(OnKeyDownListener l) {
		keyDownListener = l;
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return nestedScrollHelper == null ? super.startNestedScroll(axes) :
				nestedScrollHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		if (nestedScrollHelper == null) {
			super.stopNestedScroll();
		} else {
			nestedScrollHelper.stopNestedScroll();
		}
	}
}
