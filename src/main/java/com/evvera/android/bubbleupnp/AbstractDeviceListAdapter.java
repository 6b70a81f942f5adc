package com.evvera.android.bubbleupnp;

import android.content.Context;

import com.evvera.android.utils.MenuListAdapter;

/**
 * A list of devices whose rows can be made unselectable, for a list shown only to inform.
 */
public abstract class AbstractDeviceListAdapter<T> extends MenuListAdapter<T> {

    private boolean selectable = true;

    public AbstractDeviceListAdapter(Context context) {
        super(context);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return selectable;
    }

    @Override
    public boolean isEnabled(int position) {
        return selectable && super.isEnabled(position);
    }
}
