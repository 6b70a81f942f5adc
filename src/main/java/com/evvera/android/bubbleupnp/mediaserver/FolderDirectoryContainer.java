/*
 * Answers a browse request for one filesystem directory, whose path is the container id, with a
 * list of DIDL objects. browse2 first applies the remote-access checks, then orders the entries
 * with sortFiles and uses countMediaFiles to decide whether per-file metadata is read. It then
 * hands each entry, along with the folder's subtitle files, to the service for conversion.
 * Subfolders and playlists come back as containers bound to new FolderDirectoryContainer or
 * PlaylistContainer2 handlers, which is how browsing descends. A folder with no subfolder and no
 * video can be turned by addThumbnailResources into an album sorted by track.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.mediaserver.prefs.FilesystemPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.real1.bebin2tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.CommonUtils;
import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;

import app.settings.AppSettings;
import com.evvera.android.utils.BaseApplication;

public class FolderDirectoryContainer extends ContentDirectoryServiceImpl.ContainerHandler {

	final ContentDirectoryServiceImpl service;
	private static final Logger LOGGER = Logger.getLogger(FolderDirectoryContainer.class.getName());

	FolderDirectoryContainer(ContentDirectoryServiceImpl service,
			String containerId) {
		super(containerId);
		this.service = service;
	}

	/**
	 * A name equal to "folder.jpg" in any letter case wins at once; otherwise the first png or jpg
	 * in array order is kept, so [b.jpg, folder.jpg] gives folder.jpg and [b.jpg, c.png] gives
	 * b.jpg.
	 */
	private File findCoverImage(File[] files) {
		File coverFile = null;

		for (File file : files) {
			String lcName = file.getName().toLowerCase(Locale.US);

			if (lcName.equals("folder.jpg")) {
				return file;
			}

			if (coverFile == null) {
				String ext = CommonUtils.extensionOf(lcName);

				if (ext != null) {
					ext = ext.toLowerCase(Locale.US);

					if (ext.equals("png") || ext.equals("jpg")) {
						coverFile = file;
					}
				}
			}
		}

		return coverFile;
	}

	/**
	 * Only regular files with a recognised audio or video MIME type are counted; subfolders and
	 * unknown extensions add nothing.
	 */
	private int countMediaFiles(File[] files) {
		int num = 0;

		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}

			String mimeType = MimeTypeUtils.getMimeType(file.getName());

			if (mimeType == null) {
				continue;
			}

			if (AudioFormats.isKnownMime(mimeType)
					|| MediaFormats.isVideoMimeType(mimeType)) {
				++num;
			}
		}

		return num;
	}

	/**
	 * Returns false when the folder should stay a plain listing, either because
	 * AppUtils.hasUniqueTrackNumbers rejects the tracks or because the cover's MIME type is
	 * unknown; otherwise it returns true. Without a folder image, the first track's embedded
	 * picture is tried.
	 */
	private boolean addThumbnailResources(List<MusicTrack> musicTrackList,
			List<File> files, File[] lazyFiles) {
		if (!AppUtils.hasUniqueTrackNumbers(musicTrackList)) {
			return false;
		}

		File coverFile = findCoverImage(lazyFiles);

		if (coverFile == null) {
			coverFile = MediaItemMetadata
					.extractEmbeddedPicture(musicTrackList.get(0));
		}

		if (coverFile == null) {
			return true;
		}

		String mimeType = MimeTypeUtils.getMimeType(coverFile.getPath());

		if (mimeType == null) {
			return false;
		}

		DLNAProfiles profileLrg;
		DLNAProfiles profileTn;

		// The cover's MIME type picks a matching pair of large and thumbnail DLNA profiles; any
		// type other than PNG or JPEG leaves the tracks without art but still returns true.
		if (DLNAProfiles.PNG_TN.getContentFormat().equals(mimeType)) {
			profileLrg = DLNAProfiles.PNG_LRG;
			profileTn = DLNAProfiles.PNG_TN;
		} else if (DLNAProfiles.JPEG_TN.getContentFormat().equals(mimeType)) {
			profileLrg = DLNAProfiles.JPEG_LRG;
			profileTn = DLNAProfiles.JPEG_TN;
		} else {
			return true;
		}

		try {
			String itemURL = ContentDirectoryServiceImpl
					.encodeFilenameURLPath(coverFile.getPath());

			String coverURL = service.makeStreamUrl(itemURL);
			// The thumbnail URL is the cover's stream path with a "/thumbgen" prefix, while the
			// large image is streamed as is.
			String thumbnailURL = service.makeStreamUrl("/thumbgen"
					+ itemURL);

			for (MusicTrack musicTrack : musicTrackList) {
				MediaItemMetadata.addAlbumArtUri(musicTrack, coverURL,
						profileLrg);
				MediaItemMetadata.addAlbumArtUri(musicTrack, thumbnailURL,
						profileTn);
			}

		} catch (Exception e) {
			// A URL failure is only logged, and the method still returns true, so album mode goes
			// ahead without art.
			LOGGER.warning("failed to generate url: " + e);
			BaseApplication.logError(e);
		}

		return true;
	}

	private File[] sortFiles(File[] childList) {
		List<File> folderList = new ArrayList<File>();
		List<File> fileList = new ArrayList<File>();
		BubbleUpnpApp app = BubbleUpnpApp.getInstance2();

		boolean hidden = FilesystemPrefsActivity.isHideHiddenFiles(app);

		for (File file : childList) {
			// Hidden entries are skipped only while the hide-hidden-files preference is on.
			if (hidden && file.isHidden()) {
				continue;
			}

			if (service.isExcludedRemoteDir(file)) {
				continue;
			}

			if (file.isDirectory())
				folderList.add(file);
			else
				fileList.add(file);
		}

		// Folders and files are sorted separately with the same collator, and all folders are
		// placed before any file.
		Collections.sort(folderList, ContentDirectoryServiceImpl.filenameCollator);
		Collections.sort(fileList, ContentDirectoryServiceImpl.filenameCollator);
		folderList.addAll(fileList);

		return folderList.toArray(new File[folderList.size()]);
	}

	@Override
	public List<DIDLObject> browse2(SortCriterion[] criterias) throws Exception {

		// A remote request without FSL gets a single licensed-version item; this check runs before
		// the remote-browsing preference is read.
		if (AppSettings.isRemoteRequest() && !service.isFSL()) {
			return service.genReqLicensedVersionItem(containerId);
		}

		if (AppSettings.isRemoteRequest()
				&& !MediaServerRemoteBrowsingPrefsActivity.isFilesystemRemoteEnabled(BubbleUpnpApp.getInstance2())) {
			return service.genRemoteBrowsingDisabledErrorMessageItem(
					containerId, R.string.local_storage_and_mount_points);
		}

		File parentDir = new File(this.containerId);

		File[] files = parentDir.listFiles();

		// listFiles returns null when the path is not a readable directory, and that becomes a
		// thrown exception instead of an empty list.
		if (files == null) {
			String errMsg;
			errMsg = "not a directory: " + containerId;

			LOGGER.warning(errMsg);
			throw new Exception(errMsg);
		}

		List<DIDLObject> resultList = new ArrayList<DIDLObject>();

		files = sortFiles(files);

		boolean showFolderPathName = AppSettings.isShowFolderPathName();

		// Metadata is read only while the media file count is below the configured maximum: with a
		// maximum of 500, exactly 500 media files turn it off.
		boolean doMetadata = countMediaFiles(files) < FilesystemPrefsActivity
				.getMaxFileCountForMetadata(BubbleUpnpApp.getInstance2());

		boolean hasDirectory = false;
		boolean hasVideoItem = false;

		List<File> trackFiles = new ArrayList<File>();
		List<MusicTrack> musicTrackList = new ArrayList<MusicTrack>();

		List<File> subtitleFiles = new ArrayList<File>();
		for (File file : files) {
			// Every subtitle file in the folder is collected up front, and the whole list is
			// passed with each entry's conversion.
			if (!CommonUtils.SUBTITLE_EXTENSIONS.contains(CommonUtils.extensionOf(file.getName())))
				continue;
			subtitleFiles.add(file);
		}

		for (File file : files) {
			// Checking for interruption on each entry lets a cancelled browse stop partway through
			// a large folder.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}

			DIDLObject didlObject = service.fileToDIDLObject(file, containerId, doMetadata, subtitleFiles);

			if (didlObject == null) {
				continue;
			}

			if (didlObject instanceof Container) {
				ContentDirectoryServiceImpl.ContainerHandler containerHandler;
				if (didlObject instanceof PlaylistContainer) {
					containerHandler = new PlaylistContainer2(service,
							didlObject.getId(), file, parentDir);
				} else {
					containerHandler = new FolderDirectoryContainer(service,
							didlObject.getId());
					// Only a plain subfolder sets hasDirectory, so a playlist does not block album
					// mode.
					hasDirectory = true;
				}
				service.addContainer(resultList, (Container) didlObject,
						containerHandler);
			} else {
				resultList.add(didlObject);
				if (didlObject instanceof MusicTrack) {
					trackFiles.add(file);
					musicTrackList.add((MusicTrack) didlObject);
				} else if (didlObject instanceof VideoItem) {
					hasVideoItem = true;
				}

				if (showFolderPathName) {
					service.addMSFolderPathMetadata(didlObject, file.getPath());
				}
			}
		}

		// a folder holding only music tracks is presented as an album sorted by track
		if (!hasDirectory && !hasVideoItem) {
			if (addThumbnailResources(musicTrackList, trackFiles, files)) {
				Collections.sort(musicTrackList,
						MediaItemMetadata.trackNumberComparator);
				// The result is replaced by the sorted tracks alone, so playlists and other items
				// added earlier are left out of it.
				resultList = new ArrayList<DIDLObject>(musicTrackList);
			}
		}

		return resultList;
	}

}
