/*
 * Lists media server devices as library entries, adding an overflow menu that AppUtils fills for
 * the tapped device and a library content description on each row's icon after the base class
 * binds it. The menu reads showDetails and multiSelectEnabled from the base adapter each time it
 * opens.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.evvera.android.utils.ActionCallback;
import com.evvera.android.utils.MenuListAdapter;
import com.real1.bebin2tv.R;

import java.util.List;

public class LibraryItemAdapter extends DeviceListAdapter {

	public LibraryItemAdapter(final Activity activity, final Context context,
	                          final AndroidUpnpService upnpService, List<org.jupnp.model.meta.Device> devices)
	{
		super(context, upnpService, devices);

		setMenuConfigWithoutAnchor(R.id.button_overflow, new ActionCallback<org.jupnp.model.meta.Device, MenuListAdapter.ItemPosition>() {
			@Override
			public void accept(PopupMenu popupMenu, org.jupnp.model.meta.Device item, MenuListAdapter.ItemPosition p) {
				AppUtils.populateMediaServerMenu(popupMenu, activity, context, upnpService, item, showDetails, multiSelectEnabled);
			}
		});
	}

	@Override
	protected void bindView(View view)
	{
		super.bindView(view);

		DeviceViewHolder holder = (DeviceViewHolder) view.getTag();
		holder.icon.setContentDescription(view.getContext().getString(R.string.library));
	}

}
