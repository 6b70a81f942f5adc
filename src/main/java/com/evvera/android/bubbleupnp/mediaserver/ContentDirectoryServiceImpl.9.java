package com.evvera.android.bubbleupnp.mediaserver;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.LibraryPrefsActivity;
import com.evvera.android.bubbleupnp.PlaylistUtils;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AndroidLibraryPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.StorageVolumeFinder;
import com.real1.bebin2tv.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import app.audio.BitFlags;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.item.AudioItem;

import app.contentdirectory.BaseContentDirectoryService;
import app.settings.AppSettings;

public class ContentDirectoryServiceImpl extends BaseContentDirectoryService {
	
	public interface Callback2 {
		void onContentChanged();
	}
	
	/**
	 * Generic container class used for plain folders and separators.
	 */
	public static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");

	
	protected class RootFolderSearch extends SearchQuery {
		public RootFolderSearch(String s) throws PatternSyntaxException {
			super(s);
		}
		
		@Override
		public String extractGroup(String s) {
			// Returning "" signals a match and null signals no match. Here the request only has to
			// start with the query string.
			return s.startsWith(regex) ? "" : null;
		}

		@Override
		public List<DIDLObject> browseItems(String parentId, String filter, SortCriterion[] orderby) throws Exception {
			return new FolderHandler("0").browse2(orderby);
		}
	}

	protected class AllTracksSearch extends SearchQuery {
		public AllTracksSearch(String s) throws PatternSyntaxException {
			super(s);
		}

		@Override
		public String extractGroup(String s) {
			// Unlike the other searches, this one needs an exact match of the whole string.
			return s.equals(regex) ? "" : null;
		}

		@Override
		public List<DIDLObject> browseItems(String parentId, String filter, SortCriterion[] orderby) throws Exception {
			return new AudioContainerHandler("0", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).browse2(orderby);
		}
	}
	
	protected class PlaylistSearch extends SearchQuery {
		public PlaylistSearch() throws PatternSyntaxException {
			super("upnp:class derivedfrom \"object.container.playlistContainer\"");
		}

		@Override
		public String extractGroup(String s) {
			return s.startsWith(regex) ? "" : null;
		}

		@Override
		public List<DIDLObject> browseItems(String parentId, String filter,	SortCriterion[] orderby) throws Exception {
			// Merges the results of both playlist handlers into one list.
			MultiContainer multi = new MultiContainer(PlaylistSearch.class.getName());
			multi.addContainer2(new PlaylistHandler(null));
			multi.addContainer2(new PlaylistsHandler(null));
			return multi.browse2(orderby);
		}
	}
	
	
	protected class ImageContainerSearch extends SearchQuery {
		public ImageContainerSearch(String s) throws PatternSyntaxException {
			super(s);
		}

		@Override
		public String extractGroup(String s) {
			return s.startsWith(regex) ? "" : null;			
		}

		@Override
		public List<DIDLObject> browseItems(String parentId, String filter, SortCriterion[] orderby) throws Exception {
			List<DIDLObject> result = new ArrayList<>();
			
			// Flattens the image buckets: each bucket's own handler is browsed and its items are
			// collected. A bucket whose id has no registered handler is logged and skipped.
			for (DIDLObject didlObject: new ImageBucketsHandler(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), 
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI).browse2(null)) {
				ContainerHandler handler = getContainerHandler(didlObject.getId());
				
				if (handler == null) {
	    			log.warning("cannot find container handler for id: " + didlObject.getId());
	    			continue;
				}
				
				result.addAll(handler.browse2(null));
			}
			return result;
		}
	}
	
	class CloudSearchResult {
		final String handlerId;
		final List<DIDLObject> items;

		CloudSearchResult(String handlerId, List<DIDLObject> items) {
			this.handlerId = handlerId;
			this.items = items;
		}
	}
	
	static class SeparatorContainer extends Container {
		public SeparatorContainer(String parentID, String title) {
			// Id is "separator/<parent>/<lowercased title>", for example parent "0" and title
			// "Local" give "separator/0/local". Locale.US keeps the lowercasing the same whatever
			// the device locale is.
			super("separator/" + parentID + "/" + title.toLowerCase(Locale.US), parentID, title, null, CONTAINER_CLASS, null);
		}
	}
	
	class PlaylistsHandler extends ContainerHandler {
		PlaylistsHandler(String containerId) {
			super(containerId);
		}
		
		@Override
		public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
			// Remote requests get an error item instead of playlists unless remote browsing of
			// saved playlists is allowed.
			if (AppSettings.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isSavedPlaylistsRemoteBrowsingEnabled(BubbleUpnpApp.getInstance2())) {
				return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.saved_playlists);
			}

			List<DIDLObject> result = new ArrayList<>();

			for (String playlistName : PlaylistUtils.getFilteredPlaylistNames(null)) {
				// Each playlist's id is the parent id, a slash and the playlist name, and it is
				// browsed by its own items handler.
				PlaylistContainer container = new PlaylistContainer(containerId + "/" + playlistName, containerId, playlistName, _mediaServer.getServerDevice().getDeviceInfo().getDisplayName(), null);
				addContainer(result, container, new PlaylistItemsContainerHandler(container.getId(), playlistName));
			}
			return result;
		}
	}
	
	protected class MusicRootBrowser extends ContainerHandler {
		MusicRootBrowser(String containerId) {
			super(containerId);
		}
		
		@Override
		public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
			if (AppSettings.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isMusicRemoteBrowsingEnabled(BubbleUpnpApp.getInstance2())) {
				return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.music);
			}

			List<DIDLObject> result = new ArrayList<>();
			addMusicContainers(result, containerId);
			return result;
		}
	}
	
	/**
	 * Builds the root listing: local media, storage folders, custom mount points, audio cast and
	 * saved playlists, then the cloud providers. Each entry is gated by a bit of _contentFlags and
	 * by the request kind.
	 */
	protected class SonosContainerHandler extends ContainerHandler {
	    
        @Override
        public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {       
	
	        List<DIDLObject> result = new ArrayList<>();

	        boolean accessAllowed = isAccessAllowed();
	        
	        if (_externalStorageAvailable) {
		        if (BitFlags.isBitSet(_contentFlags, 2048)) {
		        	// Equivalent to "remote, or music enabled locally": remote requests get the
		        	// music entry whatever the local pref is, and MusicRootBrowser applies the
		        	// remote check when it is browsed.
		        	if ((!AppSettings.isRemoteRequest() && AndroidLibraryPrefsActivity.isMusicEnabled(_context)) || AppSettings.isRemoteRequest()) {
						if (_isMusicFolderAtRoot) {
							addMusicContainers(result, containerId);
						} else {
							Container musicContainer = new Container(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.music), null, CONTAINER_CLASS, null);
							addContainer(result, musicContainer, new MusicRootBrowser(musicContainer.getId()));
						}
					}
		        	if (!BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
						if ((!AppSettings.isRemoteRequest() && AndroidLibraryPrefsActivity.isVideoEnabled(_context)) || AppSettings.isRemoteRequest()) {
							Container videoContainer = new Container(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.video), null, CONTAINER_CLASS, null);
							addRequiresReadExternaStoragePermissionMetadata(videoContainer);
							
							MultiContainer multi = new MultiContainer(videoContainer.getId()) {
								@Override
								public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
									// The remote video check runs when this container is browsed,
									// not when it is listed, so remote clients still see the
									// entry.
									if (AppSettings.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isVideoRemoteBrowsingEnabled(BubbleUpnpApp.getInstance2())) {
										return genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.video);
									}
									return super.browse2(orderby);
								}
							};
							
							// Unsorted so the "[All videos]" entry added first stays ahead of the
							// buckets.
							multi.setSorted(false);
							multi.addContainer2(new ContainerHandler(null) {
								@Override
								public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
									List<DIDLObject> result = new ArrayList<>();
									Container allVideos = new Container(containerId + "/all_videos", containerId, String.format("[%s]", BubbleUpnpApp.getInstance2().getString(R.string.all_videos)), null, CONTAINER_CLASS, null);
									addContainer(result, allVideos, new FolderHandler(allVideos.getId()));
									return result;
								}
							});
							multi.addContainer2(new BucketsHandler(null, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
							addContainer(result, videoContainer, multi);
						}
						if ((!AppSettings.isRemoteRequest() && AndroidLibraryPrefsActivity.isImagesEnabled(_context)) || AppSettings.isRemoteRequest()) {
							Container imageContainer = new Container(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.images), null, CONTAINER_CLASS, null);
							addRequiresReadExternaStoragePermissionMetadata(imageContainer);
							addContainer(result, imageContainer, new ImageBucketsHandler(imageContainer.getId(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
						}
					}
		        } 
		        
				if (!AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 8)) {
					if (!com.evvera.android.bubbleupnp.AppUtils.isScopedStorageUsed()) {
						// A raw filesystem folder for the storage root, offered only when scoped
						// storage is not in use.
						Container internalStorageFolder = new StorageFolder(_externalStorageRoot, containerId, BubbleUpnpApp.getInstance2().getString(R.string.internal_storage), null, null, null);
						addRequiresReadExternaStoragePermissionMetadata(internalStorageFolder);
						addContainer(result, internalStorageFolder, new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, internalStorageFolder.getId()));
					}

	                StorageManager storageManager = (StorageManager) BubbleUpnpApp.getInstance2().getSystemService(Context.STORAGE_SERVICE);

		            // Before Nougat, storage is found through the SD card path and a fixed list of
		            // USB mount paths. From Nougat on, it is found through StorageManager volumes.
		            if (!AppUtils.isNougatOrLater()) {
		                String sdcardPath = AppUtils.getExternalSdCardPath(_context);
		                
		                if (sdcardPath != null) {
		                	// Adds a trailing slash so the id has the same form as the other
		                	// folder ids.
		                	Container sdcardFolder = new StorageFolder(sdcardPath + "/", containerId, BubbleUpnpApp.getInstance2().getString(R.string.external_sd_card), null, null, null);
		                	addRequiresReadExternaStoragePermissionMetadata(sdcardFolder);
		                	addContainer(result, sdcardFolder, new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, sdcardFolder.getId()));
		                }
		                
		                for (String usbPath : StorageVolumeFinder.USB_MOUNT_PATHS) {
		                	File usbFile = new File(usbPath);

		                	if (usbFile.isDirectory() && usbFile.canRead()) {
	                			File files[] = usbFile.listFiles();
		                		// listFiles returns null when the directory cannot be listed; an
		                		// empty directory is treated as having nothing mounted.
		                		if (files != null && files.length > 0) {
		                			String usbStorageDescription = null;
		                			try {
			                			if (AppUtils.isMarshmallowOrLater() && storageManager != null) {
			        	                	StorageVolume storageVolume = storageManager.getStorageVolume(usbFile);
			        	                	if (storageVolume != null) {
			        	                		usbStorageDescription = storageVolume.getDescription(BubbleUpnpApp.getInstance2());
			        	                	}
			        	                }
		                			} catch (NoSuchMethodError ignored) {}

		                			if (usbStorageDescription == null)  {
		                				usbStorageDescription = BubbleUpnpApp.getInstance2().getString(R.string.usb_storage);
		                			}

		    			            Container usbStorageFolder = new StorageFolder(usbPath, containerId, usbStorageDescription,
		    			            		null, null, null);
		    			            addContainer(result, usbStorageFolder, new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, usbStorageFolder.getId()));
		    			            // Only the first USB mount path that is readable and non-empty
		    			            // is listed; the rest are not checked.
		    			            break;
		                		}
		                	}
		                }
		                
		            } else {
		                if (storageManager != null) {
		                	List<StorageVolume> mountedVolumes = new ArrayList<>();

		                    // With scoped storage, volumes are browsed through document handlers
		                    // keyed by uuid rather than by path.
		                    if (com.evvera.android.bubbleupnp.AppUtils.isScopedStorageUsed()) {
								for (StorageVolume volume : storageManager.getStorageVolumes()) {
									// Keeps the primary volume, plus non-primary volumes only if
									// removable, mounted and with a uuid, since the uuid becomes
									// the container id.
									if (!volume.isPrimary() && (!volume.isRemovable() || volume.getUuid() == null || !Environment.MEDIA_MOUNTED.equals(volume.getState()))) {
										continue;
									}

									String uuid;
									String description;

									// The primary volume always gets this fixed id instead of its
									// own uuid, so its container id stays the same on every
									// browse.
									if (volume.isPrimary()) {
										// fixed id standing for the primary storage volume
										uuid = "931f99ae-6b6c-4b8d-88d7-344a5ad84a0f";
										description = BubbleUpnpApp.getInstance2().getString(R.string.internal_storage);
									} else {
										uuid = volume.getUuid();
										description = volume.getDescription(BubbleUpnpApp.getInstance2());
									}

									Container document = new StorageFolder(uuid, containerId, description, null, null, null);
									addContainer(result, document, new DocumentFolderHandler(ContentDirectoryServiceImpl.this, document.getId()));
								}
							} else {
								for (String path : AppUtils.getExternalStorageDirs(_context)) {
									StorageVolume volume = storageManager.getStorageVolume(new File(path));

									String description;
									// A path with no matching volume is still listed, under a
									// generic label, and is not recorded in mountedVolumes.
									if (volume == null) {
										description = BubbleUpnpApp.getInstance2().getString(R.string.unknown);
									} else {
										description = volume.getDescription(_context);
										mountedVolumes.add(volume);
									}

									Container filesystem = new StorageFolder(path + "/", containerId, description, null, null, null);
									addRequiresReadExternaStoragePermissionMetadata(filesystem);
									addContainer(result, filesystem, new FolderDirectoryContainer(ContentDirectoryServiceImpl.this, filesystem.getId()));
								}

								// Second pass over all volumes. Those already listed through a
								// filesystem path are in mountedVolumes and skipped, so a volume
								// never appears twice; this relies on StorageVolume equality.
								for (StorageVolume volume : storageManager.getStorageVolumes()) {
									if (volume.getUuid() == null) {
										continue;
									}
									// Removable, mounted volumes with no filesystem path from
									// getExternalStorageDirs are exposed by uuid through a
									// document handler instead.
									if (volume.isRemovable() && !volume.isPrimary() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && !mountedVolumes.contains(volume)) {
										Container document = new StorageFolder(volume.getUuid(), containerId, volume.getDescription(BubbleUpnpApp.getInstance2()), null, null, null);
										addContainer(result, document, new DocumentFolderHandler(ContentDirectoryServiceImpl.this, document.getId()));
									}
								}
							}
		                }			                
		            }   	                	
				}

				if (!AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 16)) {
					addCustomMountPointContainer(result, "custom_mount_point1",
					   "custom_mount_point1_display_title");
				}		

				if (!AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 32)) {
					addCustomMountPointContainer(result, "custom_mount_point2",
					   "custom_mount_point2_display_title");
				}		
				
				// Audio cast is listed only for remote requests that are neither restricted nor
				// from the local device.
				if (BitFlags.isBitSet(_contentFlags, 4096) && !AppSettings.isRestrictedRequest() && !AppSettings.isLocalDeviceRequest() && AppSettings.isRemoteRequest() && AudioCastPrefsActivity.isAudioCastSupported()) {
					Container audioCastFolder = new Container("audio_cast_folder", containerId, _context.getString(R.string.audio_cast), null, CONTAINER_CLASS, null);
					addContainer(result, audioCastFolder, new AudioCastContainerHandler(audioCastFolder.getId(), ContentDirectoryServiceImpl.this));
				}

				// Saved playlists appear only for remote requests that are not restricted.
				if ((!AppSettings.isRestrictedRequest() && AppSettings.isRemoteRequest()) && LibraryPrefsActivity.isSavedPlaylistsEnabled()) {
					Container playlistsFolder = new Container("saved_playlists", containerId, _context.getString(R.string.saved_playlists), null, CONTAINER_CLASS, null);
					addContainer(result, playlistsFolder, new PlaylistsHandler(playlistsFolder.getId()));
				}					
				
				// The "Local" separator goes to index 0 only when at least one local entry was
				// added, so it never heads an empty section.
				if (accessAllowed && !result.isEmpty()) {
					result.add(0, new SeparatorContainer(containerId, BubbleUpnpApp.getInstance2().getString(R.string.local)));
				}
				
				boolean dropboxEnabled = !AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 256);
				boolean gDriveEnabled = !AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 512) && com.evvera.android.bubbleupnp.AppUtils.isGmsOrNotNeeded();
				boolean gphotosEnabled = !BubbleUpnpApp.getInstance2().isLegacyAndroid() && !AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 8192) && com.evvera.android.bubbleupnp.AppUtils.isGmsAvailable();
				boolean onedriveEnabled = !AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 1024);
				boolean boxEnabled = !AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 16384);
				// Tidal and Qobuz only need the request to be local, trusted or from the local
				// device. They do not check the restricted flag.
				boolean tidalEnabled = (!AppSettings.isRemoteRequest() || AppSettings.isTrustedRequest() || AppSettings.isLocalDeviceRequest()) && BitFlags.isBitSet(_contentFlags, 32768);
				boolean qobuzEnabled = (!AppSettings.isRemoteRequest() || AppSettings.isTrustedRequest() || AppSettings.isLocalDeviceRequest()) && BitFlags.isBitSet(_contentFlags, 65536);

				// The "Cloud" separator depends only on accessAllowed, not on whether any cloud
				// entry follows.
				if (accessAllowed) {
					result.add(new SeparatorContainer(containerId, BubbleUpnpApp.getInstance2().getString(R.string.cloud)));
				}
				
				// The cloud entries appear in the order of the blocks below, not in the order the
				// flags were computed.
				if (qobuzEnabled) {
					Container qobuzContainer = new Container("qobuz", containerId, BubbleUpnpApp.getInstance2().getString(R.string.qobuz), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(qobuzContainer, "qobuz2", DLNAProfiles.JPEG_TN);
					addContainer(result, qobuzContainer, new QobuzContentProvider(ContentDirectoryServiceImpl.this));
				}

				if (tidalEnabled) {
					Container tidalContainer = new Container("tidal", containerId, BubbleUpnpApp.getInstance2().getString(R.string.tidal), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(tidalContainer, "tidal", DLNAProfiles.PNG_TN);
					addContainer(result, tidalContainer, new TidalRootContainer(ContentDirectoryServiceImpl.this));
				}
				
				if (gDriveEnabled) {
					// The container id comes from the handler, so the listed entry and its handler
					// always agree.
					ContainerHandler rootHandler = new GoogleDriveDirectory("gdrive://root", ContentDirectoryServiceImpl.this);
					Container gdriveContainer = new Container(rootHandler.getContainerId(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.google_drive), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(gdriveContainer, "gdrive", DLNAProfiles.PNG_TN);
					addContainer(result, gdriveContainer, rootHandler);
				}

				if (gphotosEnabled) {
					Container gphotosContainer = new Container("gphotos://", containerId, _context.getString(R.string.google_photos), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(gphotosContainer, "gphotos", DLNAProfiles.PNG_TN);
					addContainer(result, gphotosContainer, new GooglePhotosDirectory(ContentDirectoryServiceImpl.this));
				}

				if (dropboxEnabled) {
					ContainerHandler rootHandler = new DropboxFolderContainer("db://", ContentDirectoryServiceImpl.this);
					Container dboxContainer = new Container(rootHandler.getContainerId(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.dropbox), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(dboxContainer, "dropbox", DLNAProfiles.PNG_TN);
					addContainer(result, dboxContainer, rootHandler);
				}

				if (boxEnabled) {
					ContainerHandler rootHandler = new BoxDirectory("box://0", ContentDirectoryServiceImpl.this);
					Container boxContainer = new Container(rootHandler.getContainerId(), containerId, BubbleUpnpApp.getInstance2().getString(R.string.box), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(boxContainer, "box", DLNAProfiles.PNG_TN);
					addContainer(result, boxContainer, rootHandler);
				}
				
				if (onedriveEnabled) {
					ContainerHandler rootHandler = new OneDriveDirectory("skydrive://", ContentDirectoryServiceImpl.this);
					Container onedriveContainer = new Container(rootHandler.getContainerId(), containerId, _context.getString(R.string.onedrive), null, CONTAINER_CLASS, null);
					addObjectAlbumArtProperty(onedriveContainer, "onedrive", DLNAProfiles.PNG_TN);
					addContainer(result, onedriveContainer, rootHandler);
				}
							
	            // A zero flag word enables nothing. The message is appended after any separators
	            // already in the list.
	            if (_contentFlags == 0) {
	                result.addAll(genErrorMessageItem(containerId, _context.getString(R.string.no_content)));
	            }
				
	        } else {
	        	if (!AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 16)) {
					addCustomMountPointContainer(result, "custom_mount_point1",
					   "custom_mount_point1_display_title");
				}		

				if (!AppSettings.isRestrictedRequest() && BitFlags.isBitSet(_contentFlags, 32)) {
					addCustomMountPointContainer(result, "custom_mount_point2",
					   "custom_mount_point2_display_title");
				}		
				
				// Without external storage only the custom mount points can appear. The error item
				// is added only when neither of them was.
				if (result.isEmpty()) {
					// A single audio item carrying the warning icon stands in for the message, so
					// clients show text instead of an empty folder.
					AudioItem errorItemInfo = new AudioItem("1", containerId, _context.getString(R.string.external_storage_not_accessible), null);
					addObjectAlbumArtPropertyWarningIcon(errorItemInfo);
		            result.add(errorItemInfo);	        		
	        	}
	        }
	        
	        return result;
		}
	}
	
	protected String _externalStorageRoot;
	/**
	 * Bit mask of enabled content; each bit tested in SonosContainerHandler turns one root entry
	 * on.
	 */
	protected int _contentFlags = 130952;
	/**
	 * When false, the root listing only offers custom mount points or an error item.
	 */
	boolean _externalStorageAvailable = false;
	/**
	 * When true, the music containers are added straight into the root instead of under a "Music"
	 * folder.
	 */
	boolean _isMusicFolderAtRoot = false;
	protected final AndroidUpnpService _context;
}
