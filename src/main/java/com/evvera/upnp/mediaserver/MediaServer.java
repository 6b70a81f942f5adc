/*
 * Wraps one UPnP media server device seen by a jUPnP control point and drives its ContentDirectory
 * and ConnectionManager services. Paged Browse and Search requests return BrowseResult objects
 * whose DIDL-Lite XML is parsed, adjusted per server (bracket encoding, host and port rewrite),
 * then appended to DIDLContainer trees. Model and manufacturer checks choose page sizes and search
 * criteria for each server. shuffleLibrary fills a queue of random positions in a server-side
 * search, and nextItem consumes it one item or one album at a time under the object's lock.
 * Supported mime types load on a background thread that the constructor starts.
 */
package com.evvera.upnp.mediaserver;

import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.evvera.upnp.utils.didl.Resource;
import com.evvera.upnp.utils.didl.ProtocolInfo2;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.StopWatch;
import app.upnp.dlna.DlnaProtocols;
import app.upnp.dlna.action.ReflectiveOutputAction;
import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.VendorTypes;

/**
 * One instance exists per discovered device. The constructor rejects devices without a
 * ContentDirectory service, so every constructed object has one.
 */
public class MediaServer {

	private static final Logger logger = Logger.getLogger(MediaServer.class.getName());
	
	private ControlPoint controlPoint;
	private org.jupnp.model.meta.Device device;
	/**
	 * Required: the constructor throws when it is missing.
	 */
	private Service contentDirectoryService;
	/**
	 * Optional: methods that need it return null or log instead.
	 */
	private Service connectionManagerService;
	/**
	 * Vendor restart service. It is null when absent, and restart then does nothing.
	 */
	private Service restartService;
	
	/**
	 * Filled by loadMimeTypes on the background thread. Each load replaces it with a new list, so
	 * a reader can see it empty or partly filled before loading ends.
	 */
	private List<String> mimeTypes = new ArrayList<String>();
	/**
	 * Object ID "0" is the ContentDirectory root. setRootContainer replaces it and
	 * clearRootContainer empties it.
	 */
	private DIDLContainer rootContainer = new DIDLContainer("0");
	/**
	 * Null until fetchSearchCapabilities first runs. After that it is never null, and it is an
	 * empty list when the action failed.
	 */
	private List<String> searchCapabilities = null;

	/**
	 * Shuffled positions into the current search result set. nextItem consumes them from the
	 * front, and the field is null when no shuffle is active.
	 */
	List<Integer> shuffleOrder;
	/**
	 * Queue mode: 0 picks single audio items and 1 picks whole albums, as getSearchCriteria shows.
	 */
	int mode;
    /**
     * Tracks of the album being played in mode 1. cachedItemIndex is the next one to return, and
     * the list is null between albums.
     */
    List<DIDLItem> cachedItems;
    int cachedItemIndex;

	public static class CurrentConnectionInfo
	{
		/**
		 * The strings match the public field names below, in the same order.
		 */
		public static final String[] fieldNames = 
		{ 	
			"rcsID",
			"avTransportID",
			"protocolInfo",
			"peerConnectionManager",
			"peerConnectionID",
			"direction",
			"status"
		};
		
		public int rcsID; // I4
		public int avTransportID; // I4
		public String protocolInfo; // String.
		public String peerConnectionManager; // String.
        public int peerConnectionID; // I4.
		public String direction;
		public String status;
		
	}
	
	public static class ProtocolInfo
	{
		public static final String[] fieldNames = 
		{ 	
			"source",
			"sink"
		};
		
		public String source = "";
		public String sink = "";
		
	}

	/**
	 * A class to hold the results of a ContentDirectory Search or Browse
	 */
	public static class BrowseResult
	{
		/**
		 * Names of the result's output fields. startingIndex and didl are not listed; didl is
		 * parsed from didlXML afterwards.
		 */
		public static final String[] fieldNames = 
		{ 	
			"didlXML",
			"numberReturned",
			"totalMatches",
			"updateID",
		};
			
		public String didlXML = null;
		public long numberReturned;
		public long startingIndex;
		public long totalMatches;
		public long updateID;
		
		/**
		 * Parsed form of didlXML. When nothing came back, searchWithFilter and browseWithParams
		 * set it to an empty DIDLLite, so callers need not check for null.
		 */
		public DIDLLite didl = null;

	}

	
	/**
	 * Throws before setting any field for the two excluded vendor device types and when no
	 * ContentDirectory exists. A missing ConnectionManager only logs a warning. Mime types load
	 * asynchronously, so getMimeTypes may still be empty right after construction.
	 */
	public MediaServer(ControlPoint controlPoint, org.jupnp.model.meta.Device device) throws Exception {

		if (device.getType().implementsVersion(VendorTypes.ZONE_PLAYER)) // Sonos ZonePlayer
			throw new Exception("excluding Sonos ZonePlayer root device");		

		if (device.getType().implementsVersion(VendorTypes.DENON_AIOS_DEVICE)) // Denon AIOS
			throw new Exception("excluding Denon AIOS root device");		
		
		String deviceName = device.getDetails().getFriendlyName();
		this.contentDirectoryService = device.findService(new UDAServiceType("ContentDirectory"));
		
		if (this.contentDirectoryService == null)
			throw new Exception(deviceName + ": cannot find service ContentDirectory");
		
		this.connectionManagerService = device.findService(new UDAServiceType("ConnectionManager"));
		if (this.connectionManagerService == null)			
			logger.warning(deviceName + ": cannot find service ConnectionManager");
		
		this.restartService = device.findService(VendorTypes.RESTART_SERVICE);
		
		this.controlPoint = controlPoint;
		this.device = device;
		
		// Each construction creates its own single-thread executor for this one task.
		BasicThreadFactory.Builder threadFactoryBuilder = new BasicThreadFactory.Builder();
		threadFactoryBuilder.namingPattern("MediaServer-FetchSupportedMimeType");
		Executors.newSingleThreadExecutor(threadFactoryBuilder.build()).execute(new Runnable() {
            @Override
            public void run() {
            	loadMimeTypes();        		
            }
        });	
		
		logger.info(deviceName + ": constructed successfully");
	}

	/**
	 * Checks whether the manufacturer or the manufacturer URL identifies a Kathrein device.
	 */
	private boolean isKathreinDevice() {		
		ManufacturerDetails manufacturerInfo = device.getDetails().getManufacturerDetails();
		return ("http://www.kathrein.de".equals(manufacturerInfo.getManufacturer())) ||
				(manufacturerInfo.getManufacturerURI() != null && "http://www.kathrein.de".equals(manufacturerInfo.getManufacturerURI().toString()));
	}		
	
	private boolean isMaruSys() {
		String dlnaMfr = device.getDetails().getManufacturerDetails().getManufacturer();
		if (dlnaMfr == null) return false;
		return dlnaMfr.equals("MaruSys");
	}	
	
	private boolean isOcapDevice() {
		return "OCAP Device".equals(device.getDetails().getModelDetails().getModelName());
	}	

	private boolean isSkiftaDevice() {
		String dlnaModelName = device.getDetails().getModelDetails().getModelName();
		if (dlnaModelName == null) return false;
		return dlnaModelName.equals("Skifta Device");
	}

	// percent-encodes square brackets in a URL
	private static String encodeBrackets(String url) {
		// replaceEach returns null for null input, so a missing album art URI stays null. For
		// example, a/[1].mp3 becomes a/%5B1%5D.mp3.
		return StringUtils.replaceEach(
				url,
				new String[] { "[", "]"},
				new String[] { "%5B", "%5D"});
	}
	
	/**
	 * Returns the RequestedCount for the next page: 0 requests everything at once,
	 * -1 requests a single large page whose size is taken as the total.
	 */
	private long getBrowseDelay(long totalBrowsed, int mode) {
		// Mode 1 and three server models take everything in one request. Mode 2 and two other
		// models use the single-large-page scheme, which callers turn into RequestedCount 5000.
		if (mode == 1 || isSkiftaDevice() || isBebin2TV() || isOcapDevice())
			return 0;
	
		if (mode == 2 || isMaruSys() || isKathreinDevice())
			return -1;
		
		// Otherwise pages are bounded. The first page asks for 16 objects only when nothing is
		// loaded yet; later pages ask for 500, or 100 for the model matched by
		// isWindowsMediaPlayer. Example: 1200 children arrive as 16 + 500 + 500 + 184.
		long delay = 500;
		
		if (totalBrowsed == 0)
			delay = 16;
		else if (isWindowsMediaPlayer())
			delay = 100;
		
		return delay;
	}
	
	public boolean isFoobar2000() {
		// Checks the model description rather than the model name that the other checks here use.
		String dlnaModelName = device.getDetails().getModelDetails().getModelDescription();
		if (dlnaModelName == null) return false;
		return dlnaModelName.contains("foobar2000");
	}
	
	public boolean isFritzBox() {
		String dlnaModelName = device.getDetails().getModelDetails().getModelName();
		if (dlnaModelName == null) return false;
		return dlnaModelName.contains("FRITZ!Box");
	}

	public boolean isJplayFemtoServer(){
		return ("JPLAY FemtoServer".equals(device.getDetails().getModelDetails().getModelName()));
	}
	
	public boolean isKazooServer() {
		return ("Kazoo Server".equals(device.getDetails().getModelDetails().getModelName()));
	}
	
	public boolean isMinimServer() {
		return ("MinimServer".equals(device.getDetails().getModelDetails().getModelName()));
	}

	public boolean isPlexMediaServer() {
		return ("Plex Media Server".equals(device.getDetails().getModelDetails().getModelName()));
	}
	
    public boolean isTethered() {
    	// Depends only on the friendly name.
    	return getName().endsWith("[tether]");
    }
	
	private boolean isAppServer() {
		return "Mediacast Media Server".equals(device.getDetails().getModelDetails().getModelName());
	}

	/** This app's own media server (local or remote): it resizes images on request (w=). */
	public boolean supportsWildcard() {
		return isAppServer();
	}

	/** Items of this app's own servers keep their addresses, so saved playlists play them later. */
	public boolean isSavedPlaylistCompatible() {
		return isAppServer();
	}

	/** Track numbers above 1000 pack the disc number (disc * 1000 + track), as Android's media store does. */
	public boolean supportsDiscNumbers() {
		return isAppServer();
	}

	/** Reached over the internet (a remote network link), not on this device or its network. */
	public boolean isRemoteServer() {
		// Non-remote devices, such as local or proxied ones, are never remote here. The descriptor
		// host is resolved by name, which can mean a DNS lookup on the calling thread, and a
		// lookup failure also gives false.
		if (!(device instanceof RemoteDevice))
			return false;
		try {
			java.net.InetAddress address = java.net.InetAddress.getByName(((RemoteDevice) device).getIdentity().getDescriptorURL().getHost());
			return !(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress());
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** The server has a web page (its presentation URL), e.g. to configure it. */
	public boolean hasWebConfig() {
		return device.getDetails().getPresentationURI() != null;
	}

	public boolean isWindowsMediaPlayer() {
		String dlnaModelName = device.getDetails().getModelDetails().getModelName();
		if (dlnaModelName == null) return false;
		return dlnaModelName.contains("Windows Media Player"); 
	}
	
	public boolean isWildMediaServer() {
		String dlnaModelName = device.getDetails().getModelDetails().getModelName();
		if (dlnaModelName == null) return false;
		return dlnaModelName.contains("Wild Media Server"); 
	}
	
	public boolean isXbmc() {
		String dlnaMfr = device.getDetails().getManufacturerDetails().getManufacturer();
		String dlnaModelName = device.getDetails().getModelDetails().getModelName();
		// Either the manufacturer or the model name may match; a null value is skipped.
		return (dlnaMfr != null && dlnaMfr.contains("XBMC")) ||
				(dlnaModelName != null && (dlnaModelName.contains("XBMC") || dlnaModelName.contains("Kodi")));
	}		
	
	public static interface BrowseListener {
		/**
		 * Called after each page with the container, the running object count, the server's total,
		 * and the page both parsed and raw. Throwing InterruptedException ends the browse.
		 */
		public void onBrowseProgress(DIDLContainer folder, long totalIndex, long totalMatches, DIDLLite didl, String didlXml) throws InterruptedException;
	}
	
	/**
	 * Bracket encoding runs before the host rewrite. Both change the objects in bRes.didl in
	 * place.
	 */
	void postProcessBrowse(BrowseResult bRes) {
		encodeResourceUris(bRes);
		setResourceHostAndPort(bRes);
	}
	
	public void setResourceHostAndPort(BrowseResult bRes) {
		// Only devices reached through the proxy bridge get their resource addresses rewritten, to
		// the host and port of the proxy callback endpoint.
		if (!(device instanceof org.jupnp.bridge.link.proxy.ProxyLocalDevice)) {
			return;
		}

		org.jupnp.bridge.link.proxy.ProxyLocalDevice rDevice = (org.jupnp.bridge.link.proxy.ProxyLocalDevice) device;
		URL rRootDescUrl = rDevice.getIdentity().getEndpoint().getCallback();
		
		// HTTPS endpoints keep the server's own addresses.
		if ("https".equals(rRootDescUrl.getProtocol()))
			return;
		
		String host = rRootDescUrl.getHost();
		if ("127.0.0.1".equals(host))
			host = "localhost";
		
		for (DIDLObject didlObject : bRes.didl.getObjects()) {
			DlnaProtocols.replaceHostPortInObject(didlObject, host, rRootDescUrl.getPort(), false);
		}
	}
	
	public void resetQueue() {
		// Dropping the album cache makes the next mode-1 nextItem call fetch another album.
		cachedItems = null;
		cachedItemIndex = 0;
	}

	public void restart() throws org.jupnp.model.action.ActionException {
		if (restartService == null)
			return;
		UpnpAction restartAction = new UpnpAction(controlPoint, restartService, "Restart");
		// Blocks until the Restart action returns or fails.
		restartAction.awaitResult(); 
	}

	public void fetchSearchCapabilities() {
		// The action runs at most once per instance. A failed call stores an empty list, so later
		// checks treat nothing as searchable and never retry.
		if (searchCapabilities != null)
			return;

		String deviceName = device.getDetails().getFriendlyName();		
		
		String sc = null;
		try {
			logger.info(deviceName + ": getting search capabilities");
			sc = getSearchCapabilities();
			logger.info(deviceName + ": search capabilities: " + sc);			
		} catch (Exception e1) {
			logger.warning(deviceName + ": error getting search capabilities: " + e1.toString());
		}
		
		if (sc == null)
			searchCapabilities = new ArrayList<String>();
		else
			searchCapabilities = Arrays.asList(StringUtils.split(sc, ','));			
	}
	
	public void browseAll(String parentID, DIDLContainer rootDidlContainer,
			String filter, BrowseListener listener, int mode) throws org.jupnp.model.action.ActionException, BadXmlException, InterruptedException {
		long progress = rootDidlContainer.getChildren().getCount();
		long delay = getBrowseDelay(progress, mode);
		BrowseResult bRes = null;
		
		do {
			// A delay of -1 becomes one large request of 5000 objects. Each search waits up to 30
			// seconds.
			bRes = search(parentID, filter, "*", progress, (delay == -1) ? 5000 : delay, "", 30000);
			postProcessBrowse(bRes);
			// In that scheme the server's counts are replaced by the page size, so the loop ends
			// after this page.
			if (delay == -1)
				bRes.totalMatches = bRes.numberReturned = bRes.didl.getCount();
			
			rootDidlContainer.addChildren(bRes.didl);
			progress += bRes.numberReturned;
			
			// The container counts as loaded only when progress lands exactly on the total.
			if (progress == bRes.totalMatches)
				rootDidlContainer.setLoaded(true);
			
			if (listener != null)
				listener.onBrowseProgress(rootDidlContainer, progress, bRes.totalMatches, bRes.didl, bRes.didlXML);
			
			// The listener has already seen this empty page when the exception is thrown.
			if ((bRes.numberReturned == 0) && (bRes.totalMatches != 0))
				throw new org.jupnp.model.action.ActionException(-1, "unexpected: library returned 0 items and totalMatches not 0");
			
			// Later pages get the larger size because progress is now non-zero.
			delay = getBrowseDelay(progress, mode);

		} while (progress < bRes.totalMatches);
		logger.info("finished searching: got " + rootDidlContainer.getChildren().getCount() + " objects");
	}
	
	public BrowseResult search(String containerId, String criteria, String filter,
		long startingIndex, long requestedCount, String sort, int timeout) throws org.jupnp.model.action.ActionException, BadXmlException  {
		// Passes no content filter and keeps the caller's timeout.
		return searchWithFilter(null, null, containerId, criteria, filter, startingIndex, requestedCount, sort, timeout);
		
	}

	/**
	 * Generic UPnP ContentDirectory search.
	 * 
	 * @param contentFilterNamespace
	 *            filter namespace. Can be <code>null</code>.
	 * @param contentFilterLocalname
	 *            filter localname. Can be <code>null</code>.
	 * @param containerId
	 *            container ID to search in.
	 * @param criteria
	 *            search criteria.
	 * @param filter
	 *            filter.
	 * @param startingIndex
	 *            start index.
	 * @param requestedCount
	 *            number of items to return.
	 * @param sort
	 *            sort criteria.
	 * @param timeout
	 *            action timeout in milliseconds.
	 * @return {@link BrowseResult}
	 * @throws org.jupnp.model.action.ActionException
	 * @throws BadXmlException
	 * @see #browseDirect(String, boolean, String, long, long, String)
	 */
	public BrowseResult searchWithFilter(String contentFilterNamespace, String contentFilterLocalname, String containerId, String criteria, String filter,
			long startingIndex, long requestedCount, String sort, int timeout) throws org.jupnp.model.action.ActionException, BadXmlException  {
		
		ReflectiveOutputAction<BrowseResult> action = new ReflectiveOutputAction<BrowseResult>(controlPoint, contentDirectoryService, "Search", BrowseResult.class);

		action.addArgument("ContainerID", containerId);
		action.addArgument("SearchCriteria", criteria);
		action.addArgument("Filter", filter);
		// All arguments are sent as strings, so numbers are converted by concatenation.
		action.addArgument("StartingIndex", "" + startingIndex);
		action.addArgument("RequestedCount", "" + requestedCount);
		action.addArgument("SortCriteria", sort);
		
		action.setTimeoutMs(timeout);
		
		BrowseResult bRes = action.getReturnValue();
		
		// Zero returned objects or an empty XML string give an empty DIDLLite without parsing, so
		// bRes.didl is never null on return.
		if (bRes.numberReturned <= 0 || bRes.didlXML.length() <= 0)
		{
			bRes.didl = new DIDLLite(); // dummy empty DIDLLite
			return bRes;
		}
		
		try {
			bRes.didl = DIDLLite.create(bRes.didlXML);
			bRes.didl.setOwner(this);
		} catch (Exception e) {
			// A parse failure keeps the raw XML and the device in the BadXmlException.
			throw new BadXmlException(device, e, "Search Action", bRes.didlXML);			
		}
		
		return bRes;
	}

    public void setRootContainer(DIDLContainer rootContainer) {
        this.rootContainer = rootContainer;
    }

	/**
	 * Checks if device has service {@link g#g}.
	 * 
	 * @return <code>true</code> if it has the service <code>false</code>
	 *         otherwise.
	 */
	public boolean supportsRestart() {
		// True exactly when the constructor found the vendor restart service.
		return restartService != null;
	}

	/** A MinimServer on this network: its library is rescanned through its web interface. */
	public boolean supportsRescan() {
		// triggerRescan reads the descriptor host from a RemoteDevice identity, which is why the
		// type is checked.
		return isMinimServer() && (device instanceof RemoteDevice);
	}
	
	public boolean usesSlowBrowse() {
		return isBebin2TV() || isMinimServer();
	}
	
	/**
	 * Browses the direct children of rootFolder with the same paging as browseAll, but with a
	 * two-minute timeout per page. With loadContents false, pages only reach the listener; the
	 * folder is neither filled nor marked loaded. Unlike browseAll, a zero-object page with a
	 * non-zero total marks the folder loaded and stops without throwing.
	 */
	public void browseContainer(DIDLContainer rootFolder, boolean loadContents, BrowseListener listener, int mode) throws org.jupnp.model.action.ActionException, BadXmlException, InterruptedException {
		long progress = rootFolder.getChildren().getCount();

		long delay = getBrowseDelay(progress, mode);
		BrowseResult bRes = null;
		
		do {
			bRes = browseDirect(rootFolder.getId(), true, "*", progress, (delay == -1) ? 5000 : delay, "");
			
			postProcessBrowse(bRes);
			
			// Single-large-page scheme: the parsed count replaces both server counts, which ends
			// the loop.
			if (delay == -1)				
				bRes.totalMatches = bRes.numberReturned = bRes.didl.getCount();

			if (loadContents)
				rootFolder.addChildren(bRes.didl);
			
			progress += bRes.numberReturned;
			
			if (loadContents && progress == bRes.totalMatches)
				rootFolder.setLoaded(true);
			
			if (listener != null)
				listener.onBrowseProgress(rootFolder, progress, bRes.totalMatches, bRes.didl, bRes.didlXML);
			
			if ((bRes.numberReturned == 0) && (bRes.totalMatches != 0)) {
				logger.warning("Server returned 0 items and totalMatches not 0");
				rootFolder.setLoaded(true);
				break;
			}

			delay = getBrowseDelay(progress, mode);

		} while (progress < bRes.totalMatches);
		// Logs the server's total, not the number of children held.
		logger.info(String.format(Locale.ROOT, "finished browsing: got %s objects", bRes.totalMatches));
	}					
	
	/**
	 * A missing model number gives false. Otherwise the comparison follows
	 * CommonUtils.isVersionNewer.
	 */
	public boolean isBebinVersionSupported() {
		if  (!(device instanceof RemoteDevice) || !isBebin2TV())
			return false;
		
		String dlnaModelVersion = device.getDetails().getModelDetails().getModelNumber();
		if (dlnaModelVersion == null)
			return false;
		
		return CommonUtils.isVersionNewer(dlnaModelVersion, "3.4.1");
	}
	
	public BrowseResult browseWithParams(String contentFilterNamespace, String contentFilterLocalname, String objectID, boolean browseChildren, String filter,
			long startingIndex, long requestedCount, String sort, int timeout) throws org.jupnp.model.action.ActionException, BadXmlException {

		ReflectiveOutputAction<BrowseResult> action = new ReflectiveOutputAction<BrowseResult>(controlPoint, contentDirectoryService, "Browse", BrowseResult.class);
			
		action.addArgument("ObjectID", objectID);
		// BrowseDirectChildren lists a container's children, while BrowseMetadata returns the
		// object itself.
		action.addArgument("BrowseFlag", browseChildren ? "BrowseDirectChildren" : "BrowseMetadata");
		action.addArgument("Filter", filter);
		action.addArgument("StartingIndex", "" + startingIndex);
		action.addArgument("RequestedCount", "" + requestedCount);
		action.addArgument("SortCriteria", sort);
				
		action.setTimeoutMs(timeout);
		
		BrowseResult bRes = action.getReturnValue();
		
		if (bRes.numberReturned <= 0 || StringUtils.isEmpty(bRes.didlXML))
		{
			bRes.didl = new DIDLLite(); // dummy empty DIDLLite
		}
		else {				
			try {
				bRes.didl = DIDLLite.create(bRes.didlXML);
				bRes.didl.setOwner(this);
			} catch (Exception e) {
				throw new BadXmlException(device, e, "Browse action", bRes.didlXML);			
			}
		}		
				
		// A mismatch is only logged. bRes keeps the server's NumberReturned, which the browse
		// loops add to their progress.
		if (bRes.numberReturned != bRes.didl.getCount())
			logger.warning(String.format(Locale.ROOT, "NumberReturned != DIDL item count (%d != %d)", bRes.numberReturned, bRes.didl.getCount()));
		
		return bRes;
	}


	public BrowseResult browseDirect(String objectID, boolean browseChildren, String filter,
			long startingIndex, long requestedCount, String sort) throws org.jupnp.model.action.ActionException, BadXmlException {

		return browseWithParams(null, null, objectID, browseChildren, filter, startingIndex, requestedCount, sort, DEFAULT_TIMEOUT);
	}

	
    /**
     * Two minutes, used by browseDirect for every Browse page.
     */
    private static final int DEFAULT_TIMEOUT = 120000;    
	
	/**
	 * Three outcomes: null when no ConnectionManager exists, so liveness is unknown; true when
	 * GetProtocolInfo answered; false when it threw.
	 */
	public Boolean checkIsAlive() {
        try {        
            ProtocolInfo pi = getProtocolInfo();
            
            // getProtocolInfo returns null if no connection manager service
            if (pi == null)
                return null;
            return true;
        }
       	catch (Exception e1)
        {
			logger.warning("checkIsAlive: " + e1);
            return false;
        }
	}
	
	public void clearRootContainer() {
		rootContainer.clear();
	}
	
	/**
	 * Returns true once the request is queued, not when it succeeds; failures are only logged on
	 * the worker thread. The form field sub=Rescan is posted to port 9790 on the descriptor host.
	 */
	public boolean triggerRescan(final HttpClient handler) {
		if (!supportsRescan())
			return false;
		
		URL rRootDescUrl = ((RemoteDevice) device).getIdentity().getDescriptorURL();
		// A null descriptor URL or host returns false without sending anything.
		if (rRootDescUrl == null)
			return false;
		
		final String host = rRootDescUrl.getHost();
		if (host == null)
			return false;
		
		BasicThreadFactory.Builder threadFactoryBuilder = new BasicThreadFactory.Builder();
		threadFactoryBuilder.namingPattern("MediaServer-MinimServerRescan");
		// Each call gets a fresh single-thread executor, which runs the POST off the caller's
		// thread.
		Executors.newSingleThreadExecutor(threadFactoryBuilder.build()).submit(new Runnable()
        {
            @Override
            public void run() {
            	try {
	            	cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase request = new HttpPost(String.format("http://%s:9790", host));
	        		List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
	        		args.add(new BasicNameValuePair("sub", "Rescan"));
	        		
	        		request.setEntity(new cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity(args));
	        		handler.execute(request);
            	}
            	catch (Exception e) {
        			logger.warning("request failed: " + e);
            	}
            }
        });
				
		return true;
	}

	/**
	 * Reads the source value of GetProtocolInfo, a comma-separated list of protocol info entries,
	 * and keeps the content format of each; for example, http-get:*:audio/mpeg:* adds audio/mpeg.
	 * Entries that fail to parse are logged and skipped. A missing service, a null source or an
	 * action failure leaves the list empty.
	 */
	public void loadMimeTypes() {
		// The new list is published before it is filled.
		mimeTypes = new ArrayList<String>();
		String deviceName = device.getDetails().getFriendlyName();
	
		String protocolInfoSource = null;
		ProtocolInfo deviceProtocolInfo;
		
		try {		
			deviceProtocolInfo = getProtocolInfo();

			if (deviceProtocolInfo == null) {				
				logger.warning(deviceName + ": cannot get ProtocolInfo: no ConnectionManager service");
				return;
			}

			protocolInfoSource = deviceProtocolInfo.source;
			
			if (protocolInfoSource == null) {
				logger.warning(deviceName + ": cannot get ProtocolInfo: null source value");
				return;
			}
		} catch (org.jupnp.model.action.ActionException e1) {
			logger.warning(deviceName + ": cannot get ProtocolInfo: " + e1);
			return;
		}
		
		String[] protocols = StringUtils.split(protocolInfoSource, ',');
		
		for (String protocol : protocols) {
			try {
				ProtocolInfo2 protocolInfo = new ProtocolInfo2(protocol);
				mimeTypes.add(protocolInfo.getContentFormat());
			} catch (Exception e) {
				logger.warning(deviceName + ": cannot get ProtocolInfo: " + e);
			}				
		}
		
		logger.info(device.getDetails().getFriendlyName() + " supported mime-types: " + mimeTypes);
	}
	
	public void encodeResourceUris(BrowseResult bRes) {
		
		// Only servers matched by isDLink get square brackets percent-encoded in resource, album
		// art and thumbnail URIs. Containers are not touched.
		if (!isDLink())
			return;
		
		for (DIDLItem item : bRes.didl.getItems()) {
			for (Resource res : item.getResources())
				res.setURI(encodeBrackets(res.getURI()));
			
			item.setAlbumArtURI(encodeBrackets(item.getAlbumArtURI()));
			item.setAlbumArtURIThumbnail(encodeBrackets(item.getAlbumArtURIThumbnail()));
		}
	}
	
	public org.jupnp.model.meta.Device getDevice() {
		return device;
	}
	
	/**
	 * Gets the name.
	 * 
	 * @return the name of the media server
	 */
	public String getName() {
		return device.getDetails().getFriendlyName();
	}
	
	/**
	 * Gets the object at path below the root container.
	 * 
	 * @param path
	 *            path of object
	 * @return the root container if path is empty, otherwise the object at path
	 */
	public DIDLObject getObjectByPath2(List<String> path)
	{
		if (path.isEmpty())
			return getRootContainer();

		return getRootContainer().getObjectByPath(path);
	}

	/**
	 * Gets the protocol info as reported by the device, containing the
	 * supported mime-types and profiles.
	 * 
	 * @return {@link ProtocolInfo} for the device, or <code>null</code> if there
	 *         is no ConnectionManager service
	 * @throws org.jupnp.model.action.ActionException
	 */

	public ProtocolInfo getProtocolInfo() throws org.jupnp.model.action.ActionException {
		// Null means no ConnectionManager, which callers handle differently from an exception.
		if (connectionManagerService == null)
			return null;

		ReflectiveOutputAction<ProtocolInfo> action = new ReflectiveOutputAction<ProtocolInfo>(
				controlPoint, connectionManagerService, "GetProtocolInfo", ProtocolInfo.class);
		action.setTimeoutMs(UpnpAction.defaultTimeoutMs);
		return action.getReturnValue();
	}
	
	public DIDLContainer getRootContainer() {
		return rootContainer;
	}
	
	/**
	 * Gets the search capabilities.
	 * 
	 * @return the search capabilities as a CSV string.
	 * @throws org.jupnp.model.action.ActionException
	 */
	public String getSearchCapabilities() throws org.jupnp.model.action.ActionException {
		SingleOutputAction<String>  action = new SingleOutputAction<String>(controlPoint, contentDirectoryService, "GetSearchCapabilities");
		// Five-second limit for this small query.
		action.setTimeoutMs(5000);
		return action.getReturnValue();
	}

	public int getQueueMode() {
		return mode;
	}

	String getSearchCriteria() {
        // Any mode other than 0 or 1 gives an empty criteria string.
        String criteria = "";
        if (mode == 0)
            criteria = "upnp:class derivedfrom \"object.item.audioItem\"";
        else if (mode == 1) {
            
            // For two server models, the album query carries an extra title clause that matches
            // any title.
            if (isFoobar2000() || isBebin2TV())
                criteria = "(upnp:class = \"object.container.album.musicAlbum\" and dc:title contains \"\")";
            else
                criteria = "upnp:class = \"object.container.album.musicAlbum\"";
        }
        return criteria;
    }

    /**
     * Returns null when no shuffle is active or a fetch found nothing, and DIDLItem.NullItem when
     * the queue is used up. Mode 0 pops one random position and searches for the single audio item
     * there. Mode 1 pops a random album position, loads that album in full, then returns its
     * tracks in order on later calls before moving to another album.
     */
    public synchronized DIDLItem nextItem(int timeout) throws org.jupnp.model.action.ActionException, BadXmlException {
        if (shuffleOrder == null)
            return null;
        else if (shuffleOrder.isEmpty() && cachedItems == null)
            // EOF
            return DIDLItem.NullItem;
            
        String criteria = getSearchCriteria();
        
        if (mode == 0)
        {
	        // For example, shuffleOrder [2, 0, 1] requests StartingIndex 2 and RequestedCount 1,
	        // leaving [0, 1]. The position is consumed even if the search finds nothing. The
	        // isBebin2TV model gets 30 seconds instead of the caller's timeout.
	        BrowseResult result = search("0", criteria, "*", shuffleOrder.remove(0), 1, "", isBebin2TV() ? 30000 : timeout);
	        if (result.didl.getItems().isEmpty()) {
	            logger.warning("search returned no item");
	            return null;
	        }
	        return result.didl.getItems().get(0);
        }
        else if (mode == 1)
        {
        	if (cachedItems == null) {
        		cachedItemIndex = 0;
        		BrowseResult result = search("0", criteria, "*", shuffleOrder.remove(0), 1, "", isBebin2TV() ? 30000 : timeout);
	        	if (result.didl.getContainers().isEmpty()) {
	        		logger.warning("search returned no container");
	        		return null;
	        	}
	        	
	        	DIDLContainer container = result.didl.getContainers().get(0);
	        	try {
					// Mode 1 requests all children in a single page.
					browseContainer(container, true, null, 1);
				} catch (InterruptedException e) {
					// An interrupt leaves cachedItems null, so the next call moves on to another
					// album.
					return null;
				}
	        	cachedItems = container.getChildren().getItems();
	        	if (cachedItems.isEmpty()) {
	        		resetQueue();
	        		return null;
	        	}
        	}
        	DIDLItem item = cachedItems.get(cachedItemIndex++);
        	// After the last track the cache is cleared, so the next call fetches another album. A
        	// three-track album returns indexes 0, 1 and 2, then resets.
        	if (cachedItemIndex == cachedItems.size())
        		resetQueue();
        	return item;
        }

        return null;
    }
    
    /**
     * May be empty or still filling while the constructor's background load runs.
     */
    public List<String> getMimeTypes() {
		return mimeTypes;
	}

    @Override
	public String toString() {
		return device.getDetails().getFriendlyName();
	}

	public String getUDN() {
		return device.getIdentity().getUdn().getIdentifierString();
	}

	/**
	 * Checks the argument against the search capabilities, not the mime type list. The first call
	 * may block on the GetSearchCapabilities action.
	 */
	public boolean supportsMimeType(String mimeType) {
		fetchSearchCapabilities(); 
		
		// * means every search capability is supported
		if (searchCapabilities.contains("*"))
			return true;
		return searchCapabilities.contains(mimeType);
	}
	
	/**
	 * An empty list gives true.
	 */
	public boolean hasSearchCapabilities(List<String> mimeTypes) {
		for (String mimeType : mimeTypes) {
			if (!supportsMimeType(mimeType))
				return false;
		}
		return true;
	}
	
	/**
	 * Resets the queue, then runs a one-result search with the mode's criteria to learn
	 * totalMatches. It fills shuffleOrder with 0 to totalMatches-1 in random order. Returns false
	 * when that search fails and true otherwise; with zero matches shuffleOrder stays null, so
	 * nextItem returns null rather than NullItem.
	 */
	public synchronized boolean shuffleLibrary(int timeout, int mode) {
        shuffleOrder = null;
        this.mode = mode;
        resetQueue();
        
        StopWatch sw = new StopWatch();
        BrowseResult result = null;
        
        try {
        	result = search("0", getSearchCriteria(), "*", 0, 1, "", timeout);
        } catch (UpnpAction.GenericActionException e) {
        	logger.warning("cannot initialize shuffle mode: " + e);
        	return false;
        } catch (Exception e) {
        	logger.warning("cannot initialize shuffle mode: " + e);
        	return false;
        }
        
        logger.info("total items: " + result.totalMatches);
        if (result.totalMatches == 0) {
            logger.warning("no item returned!");
            return true;
        }

        shuffleOrder = new ArrayList<>();
        for (int i=0;i<result.totalMatches; i++)
            shuffleOrder.add(i);
        // Eight successive shuffles, each with a fresh Random.
        for (int i = 0; i < 8; ++i)
            Collections.shuffle(shuffleOrder, new Random());
        sw.logElapsed("initialized library shuffle mode ");
        return true;
    }

	public boolean isBebin2TV() {
		String modelName = device.getDetails().getModelDetails().getModelName();
			
		if (modelName == null)
			return false;
			
		return modelName.equals("Bebin2TV Media Server");
	}

	public boolean isDLink() {
		String dlnaMfr = device.getDetails().getManufacturerDetails().getManufacturer();
		if (dlnaMfr == null)
			return false;
		// Substring match on the manufacturer string.
		return dlnaMfr.contains("D-Link");
	}	
	
}
