/*
 * Shows two lists, renderers and media servers, each under a header that counts the devices left
 * out. Device lists arrive through onDevicesAdded and onDevicesRemoved; each builds a fresh
 * adapter, stores the list for click lookups, checks the current device and refreshes its header.
 * In normal mode, tapping a row makes that device active through the UPnP service. In standalone
 * mode, set by the isStandaloneMode argument, rows have no click handling, non-busy devices are
 * dropped, checked rows are not highlighted and a help item is added. The filter menu switches the
 * show-all preference.
 */
package com.evvera.android.bubbleupnp;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.evvera.android.bubbleupnp.renderer.UpnpRenderer;
import com.evvera.android.utils.DisplayUtils;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.mediaserver.MediaServer;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class DevicesFragment extends MainFragmentBase {
	private static final Logger log = Logger.getLogger(DevicesFragment.class.getName());

	private MyListView rendererList;
	private MyListView serverList;
	
	/**
	 * These hold the same list objects given to the adapters, so a click position indexes the row
	 * the user saw.
	 */
	private List<org.jupnp.model.meta.Device> renderers = new ArrayList<>();
	private List<org.jupnp.model.meta.Device> mediaServers = new ArrayList<>();
	/**
	 * Filled by removeHiddenDevices only in standalone mode and zero otherwise; the headers
	 * subtract them when computing the hidden count.
	 */
	int hiddenServerCount, hiddenRendererCount;
	boolean standaloneMode;

	private TextView rendererHeader;

	private TextView libraryHeader;

	private void rescanDevices() {
		// Does nothing until the service is bound; onServiceReady calls it again once it is.
		if (upnpService == null)
			return;
		upnpService.performDeviceSearch();
	}
	
	/**
	 * Removes in place every device for which isDeviceBusy returns false and returns how many
	 * went. For example, three devices with one busy leaves one and returns 2. Removals are
	 * collected first because removing while iterating would throw
	 * ConcurrentModificationException.
	 */
	private int removeHiddenDevices(List<org.jupnp.model.meta.Device> devices) {
		List<org.jupnp.model.meta.Device> hiddenDevices = new ArrayList<>();
		
		
		for (org.jupnp.model.meta.Device dev: devices) {
			if (!upnpService.isDeviceBusy(dev)) {
				hiddenDevices.add(dev);
			}
		}
		
		for (org.jupnp.model.meta.Device dev: hiddenDevices) {
			devices.remove(dev);
		}
		
		return hiddenDevices.size();
		
	}

	/**
	 * The count and the lower-cased hidden label are appended only when the count is positive,
	 * then the first letter is capitalized. With header text libraries, count 2 and label hidden
	 * this gives Libraries (2 hidden), while count 0 gives just Libraries. Locale.US keeps the
	 * digits and lower-casing independent of the device locale.
	 */
	public static String formatHeader(int id, int hiddenCount) {

		String header = BubbleUPnPBaseApplication.getInstance2().getString(id);
		if (hiddenCount > 0) {
			header = String.format(Locale.US, "%s (%d %s)",
					header,
					hiddenCount,
					BubbleUPnPBaseApplication.getInstance2().getString(R.string.hidden).toLowerCase(Locale.US));
		}
		header = org.apache.commons.lang3.StringUtils.capitalize(header);
		return header;
	}

	private void updateLibraryHeader() {
		if (upnpService == null)
			return;

		// Total servers known to the service, minus those removed in standalone mode, minus those
		// shown. For example, 6 known, 1 removed and 4 listed gives 1. Showing all devices forces
		// 0.
		int hiddenCount = DisplayPrefsActivity.isShowAllDevices()?0:upnpService.getMediaServers().size() - hiddenServerCount - mediaServers.size();

		libraryHeader.setText(formatHeader(R.string.libraries, hiddenCount));
	}
	
	private void selectCurrentServer() {
		if (mediaServer == null)
			return;
		
		// The device is looked up in the adapter's own list; -1 means it is not listed and the
		// check state is left alone. The data-set change is sent either way so bindView restyles
		// the rows.
		int idx = ((DeviceListAdapter) serverList.getAdapter()).getDevices().indexOf(mediaServer.getDevice());
		if (idx != -1)
			serverList.setItemChecked(idx, true);
		((DeviceListAdapter) serverList.getAdapter()).notifyDataSetChanged();
	}


	private void selectCurrentRenderer() {
		if (renderer == null)
			return;
		int idx = ((DeviceListAdapter) rendererList.getAdapter()).getDevices().indexOf(renderer.getDevice());
		if (idx != -1)
			rendererList.setItemChecked(idx, true);
		((DeviceListAdapter) rendererList.getAdapter()).notifyDataSetChanged();
	}

	private void updateRendererHeader() {
		// Same arithmetic as the library header, but with no null check on the service; its caller
		// here checks first.
		int hiddenCount = DisplayPrefsActivity.isShowAllDevices()?0:upnpService.getRenderers().size() - hiddenRendererCount - renderers.size();
		rendererHeader.setText(formatHeader(R.string.renderers, hiddenCount));
	}
	

	@Override
	public MainTabActivity getMainTabActivity() {
		// Returns null when hosted by HideDevicesActivity; any other host is cast to
		// MainTabActivity.
		if (getActivity() instanceof HideDevicesActivity)
			return null;
		return (MainTabActivity) getActivity();
	}
	
	
	@Override
	protected void activate() {
		super.activate();

		// The rescan is requested even before the fragment is added; the checks below only guard
		// the UI update.
		rescanDevices();
		
		if (!isAdded())
			return;
		
		if (upnpService == null) {
			return;
		}

		// The action bar icon becomes the active renderer's device icon, or the launcher icon when
		// there is no renderer manager.
		UpnpRenderer rendererManager = upnpService.getRendererManager();
		if (rendererManager == null) {
			getMainTabActivity().getSupportActionBar().setIcon(R.drawable.ic_launcher);
			return;
		}

		getMainTabActivity().getSupportActionBar().setIcon(new BitmapDrawable(getResources(), upnpService.getDeviceIcon(rendererManager.getDevice())));
	}
	

	@Override
	public void onDevicesAdded(List<org.jupnp.model.meta.Device> renderers) {
		if (!isAdded())
			return;
		if (upnpService == null) {
			return;
		}

		// In the renderer list, the device action transfers current playback to the chosen
		// renderer.
		AppUtils.DeviceAction rendererAction = new AppUtils.DeviceAction() {

			@Override
			public void execute(org.jupnp.model.meta.Device renderer) {
				transferPlaybackTo(getActivity(), renderer);
			}

			
		};
	
		// Filtering happens before the adapter is built, so the adapter never sees the removed
		// devices.
		if (standaloneMode)
			hiddenRendererCount = removeHiddenDevices(renderers);
		
		DeviceListAdapter adapter = new RendererListView(getActivity(), getActivity(), upnpService, renderers, rendererAction);
		adapter.setShowDetails(true);
		if (standaloneMode) {
			adapter.enableMultiSelect();
			adapter.setHighlightChecked(false);
		}
		rendererList.setAdapter(adapter);

		// Stored before updateRendererHeader, which subtracts renderers.size().
		this.renderers = renderers;
		selectCurrentRenderer();	
		updateRendererHeader();		
	}

	@Override
	public void onDevicesRemoved(List<org.jupnp.model.meta.Device> mediaServers) {
		if (!isAdded())
			return;
		if (upnpService == null) {
			return;
		}
		
		if (standaloneMode)
			hiddenServerCount = removeHiddenDevices(mediaServers);


		// The list handled here fills the media server list through a LibraryItemAdapter,
		// mirroring the renderer path above.
		DeviceListAdapter adapter = new LibraryItemAdapter(getActivity(), getActivity(), upnpService, mediaServers);
		adapter.setShowDetails(true);
		if (standaloneMode) {
			adapter.enableMultiSelect();
			adapter.setHighlightChecked(false);
		}
		serverList.setAdapter(adapter);
	
		this.mediaServers = mediaServers;
		selectCurrentServer();
		updateLibraryHeader();
	}

	
	@Override
	public void onServiceReady() {
		rescanDevices();
	}
	@Override
	public void onDeviceRemoved(org.jupnp.model.meta.Device device) {
		
		// Only asks both adapters to redraw; the lists themselves are not changed here.
		if ((rendererList != null) && (rendererList.getAdapter() != null)) {
			((BaseAdapter) rendererList.getAdapter()).notifyDataSetChanged();
		}
		
		if ((serverList != null) && (serverList.getAdapter() != null)) {
			((BaseAdapter) serverList.getAdapter()).notifyDataSetChanged();
		}	
	}
	

	
	@Override
	public void addExtraMenuItems(Menu menu) {
		// Items 403 and 404 share group 402, and exactly one of them is checked from the show-all
		// preference.
		SubMenu filterMenu = menu.addSubMenu(Menu.NONE, 401, Menu.NONE, R.string.filter);
		filterMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		boolean isShowAllDevices = DisplayPrefsActivity.isShowAllDevices();

		
		MenuItem item = filterMenu.add(402, 403, Menu.NONE, R.string.all);
		item.setCheckable(true);
		item.setChecked(isShowAllDevices);

		
		item = filterMenu.add(402, 404, Menu.NONE, R.string.not_hidden);
		item.setCheckable(true);
		item.setChecked(!isShowAllDevices);
		
		
		if (standaloneMode) {
			item= menu.add(Menu.NONE, 406, Menu.NONE, R.string.help);
			item.setIcon(AppUtils.createColoredIconDrawable(AppUtils.materialIcons.getHelp(), ThemeColors.getControlNormalColor()));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments mean normal mode.
		standaloneMode = getArguments() != null && getArguments().getBoolean("isStandaloneMode", false);
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        
		LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.devices, container, false);
		// Tablets lay the two lists side by side instead of stacked.
		if (DisplayUtils.isTablet(getActivity()))
			rl.setOrientation(LinearLayout.HORIZONTAL);
		
		rendererHeader = (TextView)rl.findViewById(R.id.select_renderer_header);
		libraryHeader = (TextView)rl.findViewById(R.id.select_library_header);

		rendererList = (MyListView) rl.findViewById(R.id.renderer_list);
		rendererList.setShowPopupKey(KeyEvent.KEYCODE_DPAD_CENTER);
		ViewCompat.setNestedScrollingEnabled(rendererList, true);
		if (!standaloneMode) {
			rendererList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					if (upnpService == null)
						return;
					
					// The position indexes renderers, the same list the current adapter shows.
					org.jupnp.model.meta.Device renderer = renderers.get(position);
					if (renderer == null) 
						return;
	
					upnpService.setActiveDevice(renderer);
				}
			});
		}

		serverList = (MyListView) rl.findViewById(R.id.media_server_list);
		serverList.setShowPopupKey(KeyEvent.KEYCODE_DPAD_CENTER);
		ViewCompat.setNestedScrollingEnabled(serverList, true);
		if (!standaloneMode) {
			serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					if (upnpService == null)
						return;
					
					org.jupnp.model.meta.Device device = mediaServers.get(position);
					if (device == null) 
						return;
					
					upnpService.setActiveMediaServer(device);
				}
			});
		}
				
        return rl;
					
    }


	
	
	/**
	 * After the base class stores the new server, the check mark moves to it in the list.
	 */
	@Override
	protected void setMediaServer(MediaServer mediaServer) {
		super.setMediaServer(mediaServer);
		selectCurrentServer();
	}

	@Override
	public void setRenderer(AbstractRenderer renderer) {
		super.setRenderer(renderer);
		selectCurrentRenderer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items the base class handles never reach the switch below.
		if (super.onOptionsItemSelected(item))
			return true;
		
		switch (item.getItemId()) {
	
		// Each filter choice saves the preference and calls invalidateOptions so the menu's
		// checked state is rebuilt; 400 flips the current value instead of setting it.
		case 403:
			DisplayPrefsActivity.setShowAllDevices(true);
			invalidateOptions();
			break;	
		case 404:
			DisplayPrefsActivity.setShowAllDevices(false);
			invalidateOptions();
			break;
			
		case 400:
			
			DisplayPrefsActivity.setShowAllDevices(!DisplayPrefsActivity.isShowAllDevices());
			invalidateOptions();
			break;		
		
		case 406:
			AppUtils.openHelpPage(getActivity());
			break;
			
		}
		
		return true;
	}
	
}
