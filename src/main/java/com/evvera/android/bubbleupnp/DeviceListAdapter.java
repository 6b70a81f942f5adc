/*
 * Adapts a list of UPnP devices into single-line rows with an icon for a ListView. createView
 * inflates each row and tags it with a DeviceViewHolder, and bindView fills in the name and icon
 * through the UPnP service. bindView also styles the row by the ListView's checked state. The
 * adapter reads the list it was given directly, so getDevices returns that same list, and changes
 * to it show on the next refresh.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvera.android.utils.MenuListAdapter;
import com.real1.bebin2tv.R;

import io.github.inflationx.calligraphy3.CalligraphyUtils;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.List;
import java.util.logging.Logger;

public class DeviceListAdapter extends AbstractDeviceListAdapter<org.jupnp.model.meta.Device> {
	private static final Logger log = Logger.getLogger(DeviceListAdapter.class.getName());

	protected AndroidUpnpService upnpService;
	protected List<org.jupnp.model.meta.Device> devices;
	protected boolean multiSelectEnabled;
	protected boolean showDetails;
	protected class DeviceViewHolder extends ViewHolder<org.jupnp.model.meta.Device> {
		ImageView icon;
		TextView title;
		
		public DeviceViewHolder(View v) {
			icon = (ImageView) v.findViewById(R.id.icon);
			title = (TextView) v.findViewById(R.id.title);
			
			// Text size is read from the display preference once, when the row is created, not on
			// each bind.
			com.evvera.android.utils.AppUtils.setTextSizeAdjusted(DisplayPrefsActivity.getListGridTextSize(), title);
		}
	}

	/**
	 * True by default; when false, no row is drawn as checked, whatever the ListView's state.
	 */
	private boolean highlightChecked = true;

	public DeviceListAdapter(Context context,
			AndroidUpnpService upnpService,
			List<org.jupnp.model.meta.Device> devices) {
		super(context);
		this.upnpService = upnpService;
		this.devices = devices;
	}

	public void enableMultiSelect() {
		multiSelectEnabled = true;
	}
	
	@Override
	protected View createView(org.jupnp.model.meta.Device obj, ViewGroup parent, int position) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.list_item_single_line_with_avatar, parent, false);
		v.setTag(new DeviceViewHolder(v));
		return v;
	};

	
	@Override
	protected void bindView(View view) {
		
		DeviceViewHolder dvh = (DeviceViewHolder) view.getTag();
		// Without the service the row is left untouched, so a recycled view keeps the previous
		// device's text and icon.
		if (upnpService == null)
			return;
		AppUtils.setDeviceName(upnpService, dvh.title, (org.jupnp.model.meta.Device) dvh.item, showDetails);
		if (dvh.icon != null) {
			Bitmap bitmap = upnpService.getRendererIcon((org.jupnp.model.meta.Device) dvh.item);
			dvh.icon.setImageBitmap(bitmap);
		}

		// the checked item is only highlighted when highlighting is enabled
		boolean isActivated = highlightChecked && ((ListView) dvh.parentGroup).isItemChecked(dvh.position);
		// Checked rows get the primary color and bold font, others the secondary color and regular
		// font. Both are set on every bind because rows are recycled, and the cast means this
		// adapter must sit in a ListView.
		dvh.title.setTextColor(isActivated?textColorPrimary:textColorSecondary);

		AssetManager assets = view.getContext().getAssets();
		String fontName = isActivated?"fonts/Roboto-Bold.ttf":"fonts/Roboto-Regular.ttf";
		CalligraphyUtils.applyFontToTextView(dvh.title, TypefaceUtils.load(assets, fontName));
	}

	@Override
	public int getCount() {
		// Count and items come straight from the devices list, so adapter positions equal
		// positions in that list.
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	public List<org.jupnp.model.meta.Device> getDevices() {
		return devices;
	}
	
	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
	}

	public void setHighlightChecked(boolean enabled) {
		highlightChecked = enabled;
	}

}
