/*
 * Device list adapter for renderers: each row's overflow button opens a popup menu filled by
 * AppUtils.populateRendererMenu with the given device action, and each row's icon gets a renderer
 * content description.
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

import org.jupnp.model.meta.Device;

public class RendererListView extends DeviceListAdapter {

    public RendererListView(final Activity activity, final Context context, final AndroidUpnpService upnpService, List<Device> deviceList, final AppUtils.DeviceAction action) {
        super(context, upnpService, deviceList);

        setMenuConfigWithoutAnchor(R.id.button_overflow, new ActionCallback<Device, MenuListAdapter.ItemPosition>() {
            @Override
            public void accept(PopupMenu anchor, Device device, MenuListAdapter.ItemPosition position) {
                // showDetails and multiSelectEnabled are read each time a menu opens, so they
                // reflect the adapter's state at that moment.
                AppUtils.populateRendererMenu(anchor, activity, context, upnpService,
                        device, action, showDetails, multiSelectEnabled);
            }
        });

    }

    @Override
    protected void bindView(View v) {
        super.bindView(v);
        // Depends on the superclass having stored a DeviceViewHolder as the row view's tag.
        DeviceViewHolder holder = (DeviceViewHolder)v.getTag();
        holder.icon.setContentDescription(v.getContext().getString(R.string.renderer));

    }

}
