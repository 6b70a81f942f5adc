/*
 * Shows DIDL items either as grid tiles or as list rows, depending on the gridMode flag.
 * getItemViewType and createView both ask viewTypeFor, so the type Android records for a position
 * always matches the layout that was inflated for it. bindView then picks its binding path from
 * the holder class stored in the view's tag. Changing gridMode changes the type reported for every
 * non-null item.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.MenuListAdapter;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.real1.bebin2tv.R;

public class GridListAdapter extends BasePlaylistAdapter<DIDLItem> {
    boolean gridMode;

    public GridListAdapter(Activity ctx) {
        super(ctx);
    }

    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
    }

    /**
     * A null item gets IGNORE_ITEM_VIEW_TYPE, which keeps its view out of recycling. Otherwise 0
     * is a grid tile and 1 a list row, the two types that getViewTypeCount declares.
     */
    private int viewTypeFor(DIDLObject item) {
        if (item == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        if (gridMode) {
            return 0;
        }

        return 1;
    }

    private class IconViewHolder extends BasePlaylistAdapter<DIDLItem>.ItemViewHolder {
        public IconViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
        }

        ImageView icon;
    }


    @Override
    public void bindView(View convertView) {
        // The tag is the holder that createView stored, so its class shows which layout this view
        // was built from.
        MenuListAdapter.ViewHolder holder = (MenuListAdapter.ViewHolder) convertView.getTag();
        if (holder instanceof IconViewHolder) {
            super.bindView(convertView);
            IconViewHolder iconViewHolder = (IconViewHolder) convertView.getTag();
            // Only list rows load album art here; grid holders are bound through their own
            // initView instead.
            com.evvera.android.bubbleupnp.AppUtils.loadAlbumArtDefault(iconViewHolder.item, iconViewHolder.icon, null);
        } else {
            holder.initView(convertView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypeFor((DIDLItem) getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    protected View createView(DIDLItem item, ViewGroup parent, int viewType) {
        View view = null;
        MenuListAdapter.ViewHolder holder = null;

        switch (viewTypeFor(item)) {
            case 0:
                view = inflater.inflate(R.layout.grid_item_single_line, parent, false);
                view.findViewById(R.id.button_overflow).setVisibility(View.GONE);
                // The tile size comes from the parent's column width, so in grid mode the parent
                // must be a GridView or this cast throws.
                holder = new DIDLObjectAdapter.GridIconHolder(view, AppUtils.getColumnWidth((GridView) parent));
                break;
            case 1:
                view = inflater.inflate(R.layout.radio_item, parent, false);
                holder = new IconViewHolder(view);
                break;
        }
        // view is still null when viewTypeFor returned IGNORE_ITEM_VIEW_TYPE for a null item,
        // because no case matches; nothing can be tagged then.
        if (view != null) {
            view.setTag(holder);
        }
        return view;
    }
}
