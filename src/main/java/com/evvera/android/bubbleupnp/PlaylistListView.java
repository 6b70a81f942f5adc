/*
 * List of DIDL objects whose selection comes from the playlist adapter's own selected position
 * instead of the list's focus selection.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import java.util.logging.Logger;

public class PlaylistListView extends DIDLObjectListView {
	private static final Logger log = Logger
            .getLogger(PlaylistListView.class.getName());


	public PlaylistListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BasePlaylistAdapter getPlaylistAdapter() {
		return (BasePlaylistAdapter) getInputAdapter();
	}

	@Override
	public int getSelectedItemPosition() {
		BasePlaylistAdapter adapter = getPlaylistAdapter();
		// No adapter yet gives -1, the same value as AdapterView.INVALID_POSITION.
		if (adapter == null)
			return -1;
		return adapter.getSelectedPosition();
	}

	// scrolls the selected item towards the middle when it is not well inside the visible range
	public boolean ensureSelectionVisible() {
		int selectionPosition = getSelectedItemPosition();
		if (selectionPosition == AdapterView.INVALID_POSITION)
			return false;

		// The selection counts as visible only above the last three visible rows; with rows 10 to
		// 20 shown, 17 stays put while 18 and 19 move.
		if (selectionPosition >= getFirstVisiblePosition() && selectionPosition < getLastVisiblePosition() - 2)
			return false;

		// Half the visible span is subtracted, so 19 with rows 10 to 20 shown puts row 14 first;
		// the result is clamped at 0.
		int firstVisiblePosition = Math.max(selectionPosition - (getLastVisiblePosition() - getFirstVisiblePosition()) / 2, 0);
		setSelection(firstVisiblePosition);
		return true;
	}
}
