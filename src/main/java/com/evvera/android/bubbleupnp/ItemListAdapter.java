/*
 * Shows play queue items as rows with album art and colors the title of the queue's selected item
 * with the accent color. Each row's PlaylistItemViewHolder wraps a three-line holder that does the
 * text and art binding, with the play queue as its label formatter.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

public class ItemListAdapter extends BasePlaylistAdapter<DIDLItem> {

	private static final Logger log = Logger.getLogger(ItemListAdapter.class.getName());

	private class PlaylistItemViewHolder extends BasePlaylistAdapter<DIDLItem>.ItemViewHolder {
		DIDLObjectAdapter.ThreeLineItemHolder itemHolder;
		final int accentColor;

		public PlaylistItemViewHolder(View convertView) {
			super(convertView, false);
			itemHolder = new DIDLObjectAdapter.ThreeLineItemHolder(convertView);
			itemHolder.labelFormatter = playQueue;
			accentColor = ContextCompat.getColor(convertView.getContext(), R.color.colorAccent);
		}

		@Override
		public void initView(View convertView) {
			// The inner holder has its own fields, so the current item, position and parent are
			// copied in before it binds.
			itemHolder.parentGroup = parentGroup;
			itemHolder.item = item;
			itemHolder.position = position;
			
	        itemHolder.initView(convertView);
	        updatePlaybackIcon();

	        // The selected item is matched by reference. The else branch resets the title style,
	        // because otherwise a recycled row would keep the accent color.
	        if (item == playQueue.getSelectedItem()) {
                titleView.setTextColor(accentColor);
            }
            else {
            	TextViewCompat.setTextAppearance(titleView, R.style.TextAppearanceListItemTitle);
            }
	    }
	}

	public ItemListAdapter(Activity activity) {
		super(activity);
	}

	@Override
	protected View createView(DIDLItem obj, ViewGroup parent, int position) {
		View v = inflater.inflate(R.layout.list_item_two_lines_with_album_art, parent, false);
		v.setTag(new PlaylistItemViewHolder(v));
		// The activated drawable lets the row reflect the list's activated state.
		v.setBackground(ThemeColors.getActivatedDrawable());
		return v;
	};

}
