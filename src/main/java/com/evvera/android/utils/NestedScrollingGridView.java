/*
 * A GridView that takes part in nested scrolling. When AppUtils.isLollipopOrLater() is false, it
 * routes every NestedScrollingChild call through a NestedScrollingChildHelper and drives nested
 * scrolls from its own touch handling; otherwise it uses the platform support. Whether the helper
 * exists decides the path for the view's whole life.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

/**
 * Grid view that dispatches nested scrolling events.
 */
public class NestedScrollingGridView extends GridView implements NestedScrollingChild {

    /**
     * Reused output arrays for the dispatch calls; index 1 holds the vertical value, the only axis
     * used.
     */
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    private NestedScrollingChildHelper mChildHelper;
    private int mLastY;
    /**
     * Sum of the window shifts reported by the parent since ACTION_DOWN, added to each event's y
     * so GridView sees coordinates that include the view's movement.
     */
    private int mNestedOffsetY;

    public NestedScrollingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!AppUtils.isLollipopOrLater() ) {
            mChildHelper = new NestedScrollingChildHelper(this);
        }
    }

    /**
     * Touch handling that dispatches nested scroll events, used when the platform does not do it itself.
     */
    private boolean myTouchEvent(MotionEvent ev) {
        boolean eventHandled = false;
        final MotionEvent vtev = MotionEvent.obtain(ev);

        final int action = MotionEventCompat.getActionMasked(vtev);

        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0;
        }
        // The shift is applied before y is read, so y and every later delta use the adjusted
        // coordinate.
        vtev.offsetLocation(0, mNestedOffsetY);
        int y = (int) vtev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                eventHandled = super.onTouchEvent(vtev);
                mLastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; for example, mLastY 500 and y 480 give deltaY
                // 20.
                int deltaY = mLastY - y;
                // If the parent consumes 5 first and the view moves up by 5 (offset -5), deltaY
                // drops to 15, mLastY becomes 485, and the event and the running sum shift by -5.
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    deltaY -= mScrollConsumed[1];
                    mLastY = y - mScrollOffset[1];
                    vtev.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                }

                eventHandled = super.onTouchEvent(vtev);
                // Offers the remaining deltaY to the parent as unconsumed; any further shift it
                // reports is applied to the event, the running sum and mLastY.
                if (dispatchNestedScroll(0, mScrollOffset[1], 0, deltaY, mScrollOffset)) {
                    vtev.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY -= mScrollOffset[1];
                }

                break;

            case MotionEvent.ACTION_UP:
                eventHandled = super.onTouchEvent(vtev);
                stopNestedScroll();
                break;
            // Cancel also ends the nested scroll here.
            case MotionEvent.ACTION_CANCEL:
                eventHandled = super.onTouchEvent(vtev);
                stopNestedScroll();
                break;
        }

        // Actions not listed, such as secondary pointer events, skip GridView and return false.
        return eventHandled;
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        // Each nested-scrolling override picks the helper or the platform version by the same null
        // check.
        return mChildHelper == null ? super.dispatchNestedFling(velocityX, velocityY, consumed) :
                mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper == null ? super.dispatchNestedPreFling(velocityX, velocityY) :
                mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper == null ? super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow) :
                mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper == null ? super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow) : mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper == null ? super.hasNestedScrollingParent() : mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper == null ? super.isNestedScrollingEnabled() : mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // A NullPointerException from GridView's key handling is swallowed, and the key counts
            // as handled.
            return super.onKeyDown(keyCode, event);
        } catch (NullPointerException e) {
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Only the helper path uses myTouchEvent; on both paths the two caught exceptions are
            // swallowed, and the event counts as handled.
            return mChildHelper == null ? super.onTouchEvent(ev) : myTouchEvent(ev);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return true;
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        if (mChildHelper == null) {
            super.setNestedScrollingEnabled(enabled);
        } else {
            mChildHelper.setNestedScrollingEnabled(enabled);
        }
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper == null ? super.startNestedScroll(axes) : mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if (mChildHelper == null) {
            super.stopNestedScroll();
        } else {
            mChildHelper.stopNestedScroll();
        }
    }
}
