/*
 * Reuses the parent adapter's row view for each device but hides its overflow button before
 * returning it, so rows from this adapter offer no overflow action.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.real1.bebin2tv.R;

import java.util.List;

public class NoOverflowDeviceAdapter extends DeviceListAdapter {
    public NoOverflowDeviceAdapter(Context context, AndroidUpnpService upnpService, List<org.jupnp.model.meta.Device> devices) {
        super(context, upnpService, devices);
    }

    @Override
    protected View createView(org.jupnp.model.meta.Device device, ViewGroup viewGroup, int position) {
        View v = super.createView(device, viewGroup, position);
        // findViewById returns null if the parent's row layout lacks button_overflow, and the next
        // call would then throw.
        View buttonOverflow = v.findViewById(R.id.button_overflow);
        buttonOverflow.setVisibility(View.GONE);
        return v;
    }
}
