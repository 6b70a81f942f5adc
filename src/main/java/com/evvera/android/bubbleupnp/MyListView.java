/*
 * ListView that lets one key, D-pad right unless setShowPopupKey changes it, open the selected
 * row's overflow button, mapping the adapter selection to an on-screen child first.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.real1.bebin2tv.R;

public class MyListView extends ListView {

    int _showPopupKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;

    public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public View getSelectedItemView() {
        int pos = getSelectedItemPosition();
        if (pos == AdapterView.INVALID_POSITION)
            return null;
        // Child views exist only for visible rows, so the position is made relative: selection 12
        // with first visible 10 gives child 2, and an off-screen selection gives null.
        pos = pos - getFirstVisiblePosition();
        if (pos < 0 || pos >= getChildCount()) {
            return null;
        }
        return getChildAt(pos);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == _showPopupKeyCode) {
            View itemView = getSelectedItemView();

            if (itemView != null) {
                View overflowView = itemView.findViewById(R.id.button_overflow);

                // A hidden or absent overflow button lets the key fall through to the normal list
                // handling.
                if (overflowView != null && overflowView.getVisibility() == VISIBLE) {
                    overflowView.performClick();
                    return true;
                }
            }
        }
        try {
            return super.onKeyDown(keyCode, event);
        } catch (NullPointerException e) {
            // a failure in the base key handling is treated as consumed
            return true;
        }
    }

    public void setShowPopupKey(int keyCode) {
        _showPopupKeyCode = keyCode;
    }

}
