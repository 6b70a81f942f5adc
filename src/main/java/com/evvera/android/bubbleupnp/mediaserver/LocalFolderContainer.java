/*
 * Serves one folder reached through the Storage Access Framework as a ContentDirectory container.
 * When no folder was passed in, browse2 resolves it from a tree URI saved in preferences under
 * "storage-volume-uri-" plus containerId. It then lists the folder, drops unnamed and optionally
 * hidden entries, sorts folders before files by collated name, and converts each entry with
 * contentDirectory.fileToDIDLObject. Child folders and playlists get their own handlers. When a
 * folder has no subfolder and its tracks form one album, cover art is attached and the result is
 * reduced to the tracks sorted by track number.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.mediaserver.prefs.FilesystemPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.real1.bebin2tv.R;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

import org.apache.commons.lang3.StringUtils;

public class LocalFolderContainer extends ContentDirectoryServiceImpl.ContainerHandler {

	final ContentDirectoryServiceImpl contentDirectory;
	/**
	 * Null until browse2 resolves it from preferences; child handlers receive their folder
	 * directly.
	 */
	DocumentFile folder;

	static private final Logger logger = Logger.getLogger(LocalFolderContainer.class.getName());

	LocalFolderContainer(ContentDirectoryServiceImpl contentDirectory, String folderId) {
		this(contentDirectory, folderId, null);
	}

	LocalFolderContainer(ContentDirectoryServiceImpl contentDirectory, String containerId, DocumentFile folder) {
		super(containerId);
		this.contentDirectory = contentDirectory;
		this.folder = folder;
	}

	/**
	 * Makes the same choice as the Dropbox cover lookup: folder.jpg in any case wins, otherwise
	 * the first png or jpg in sorted order. Names are never null here because sortFiles drops
	 * unnamed entries.
	 */
	private DocumentFile findCoverFile(DocumentFile[] files) {
		DocumentFile coverFile = null;

		for (DocumentFile file : files) {
			String fileLowerName = file.getName().toLowerCase(Locale.US);

			// favor folder.jpg over other images.
			if (fileLowerName.equals("folder.jpg")) {
				coverFile = file;
				break;
			}

			if (coverFile != null)
				continue;

			String extension = CommonUtils.extensionOf(fileLowerName);
			if (extension == null)
				continue;

			extension = extension.toLowerCase(Locale.US);
			if (extension.equals("png") || extension.equals("jpg"))
				coverFile = file;
		}
		return coverFile;
	}

	/**
	 * Only entries for which p() holds and whose mime type passes AudioFormats.isKnownMime or MediaFormats.isVideoMimeType are counted. Entries
	 * with no mime type are skipped.
	 */
	private int countImageFiles(DocumentFile[] files) {
		// browse2 compares this count with the configured maximum to set fastMode.
		int total = 0;
		for (DocumentFile file : files) {
			if (!file.isFile())
				continue;

			String name = file.getName();
			String mime = MimeTypeUtils.getMimeType(name);
			if (mime == null)
				continue;
			if (AudioFormats.isKnownMime(mime) || MediaFormats.isVideoMimeType(mime))
				total++;
		}
		return total;
	}

	/**
	 * Maps a volume uuid to a StorageVolume: one fixed identifier selects the primary volume, any
	 * other value is matched against each volume's uuid, and null is returned when nothing
	 * matches.
	 */
	public static StorageVolume getStorageVolume(String uuid) {
		StorageManager sm = (StorageManager) BubbleUpnpApp.getInstance2().getSystemService(
				Context.STORAGE_SERVICE);
		if ("931f99ae-6b6c-4b8d-88d7-344a5ad84a0f".equals(uuid))
			return sm.getPrimaryStorageVolume();

		for (StorageVolume volume : sm.getStorageVolumes()) {
			if (uuid.equals(volume.getUuid()))
				return volume;
		}
		return null;
	}

	/**
	 * Returns false when the tracks do not form one album or the cover file has no mime type;
	 * otherwise it returns true, even when no art could be attached, and browse2 then reorders the
	 * listing as an album. Without a cover file, the first track's embedded picture is extracted
	 * to disk and attached to every track, and failures for single tracks are ignored.
	 */
	private boolean addAlbumArt(List<MusicTrack> tracks, DocumentFile[] files) {
		if (!isSameAlbum(tracks))
			return false;

		DocumentFile coverFile = findCoverFile(files);

		if (coverFile == null) {
			// fall back to a cover file obtained for the first track
			File coverFileOnDisk = MediaItemMetadata.extractEmbeddedPicture(tracks.get(0));
			if (coverFileOnDisk != null) {
				for (MusicTrack track : tracks) {
					try {
						contentDirectory.addDIDLObjectFileCover(track, coverFileOnDisk);
					} catch (Exception ignored) {
					}
				}
			}
		}

		if (coverFile == null)
			return true;

		String mimeType = coverFile.getType();
		if (mimeType == null)
			return false;

		// Only PNG and JPEG covers are used, each advertised with the large profile of the same
		// format; any other type returns true without art.
		DLNAProfiles profile = null;
		if (DLNAProfiles.PNG_TN.getContentFormat().equals(mimeType))
			profile = DLNAProfiles.PNG_LRG;
		else if (DLNAProfiles.JPEG_TN.getContentFormat().equals(mimeType))
			profile = DLNAProfiles.JPEG_LRG;
		else
			return true;

		try {
			String extension = MimeTypeUtils.getExtension(mimeType);
			// The stream URL is built from the cover's URI with the format's extension appended,
			// then encoded as a path; for example, a URI u with a JPEG type becomes u plus "."
			// plus that extension before encoding.
			String filenameLarge = String.format("%s.%s", coverFile.getUri().toString(), extension);
			filenameLarge = ContentDirectoryServiceImpl.encodeFilenameURLPath(filenameLarge);

			String coverThumbnailUrl = contentDirectory.makeStreamUrl(filenameLarge);

			for (MusicTrack track : tracks) {
				MediaItemMetadata.addAlbumArtUri(track, coverThumbnailUrl, profile);
			}
		} catch (Exception e) {
			logger.warning("failed to generate url: " + e);
			org.seamless.util.Exceptions.restoreInterrupt(e);
		}

		return true;
	}

	/**
	 * Tracks form one album when all share the first track's non-empty album and each has a
	 * distinct track number. For example, album X with numbers 1, 2, 2 fails on the second 2, and
	 * a missing number also fails. If the first track has no album tag, unique titles decide
	 * instead. An empty list never counts as an album.
	 */
	private boolean isSameAlbum(List<MusicTrack> tracks) {
		if (tracks.isEmpty())
			return false;

		String album = tracks.get(0).getAlbum();
		if (StringUtils.isEmpty(album)) {
			return AppUtils.hasUniqueTrackTitles(tracks);
		}

		List<Integer> trackNumbers = new ArrayList<Integer>();
		for (MusicTrack track : tracks) {
			if (!album.equals(track.getAlbum()))
				return false;
			Integer tn = track.getOriginalTrackNumber();
			if (tn == null || trackNumbers.contains(tn))
				return false;

			trackNumbers.add(tn);
		}
		return true;
	}

	/**
	 * Drops entries without a name and, when the preference is on, names starting with ".";
	 * returns the folders, then the files, each group sorted by collated name.
	 */
	private DocumentFile[] sortFiles(DocumentFile[] files) {
		List<DocumentFile> fileList = new ArrayList<DocumentFile>();
		List<DocumentFile> folderList = new ArrayList<DocumentFile>();

		boolean hideHidden = FilesystemPrefsActivity.isHideHiddenFiles(BubbleUpnpApp.getInstance2());

		for (DocumentFile file : files) {
			String filename = file.getName();
			if (filename == null) {
				Uri uri = file.getUri();
				logger.warning(String.format("discarding file with no filename: %s", uri));
				continue;
			}

			if (hideHidden && filename.startsWith("."))
				continue;

			if (file.isDirectory())
				folderList.add(file);
			else
				fileList.add(file);
		}

		Collections.sort(folderList, fileComparator);
		Collections.sort(fileList, fileComparator);
		folderList.addAll(fileList);

		return folderList.toArray(new DocumentFile[folderList.size()]);
	}

	@Override
	public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
		if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !contentDirectory.isFSL()) {
			return contentDirectory.genReqLicensedVersionItem(containerId);
		}

		if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isFilesystemRemoteEnabled(BubbleUpnpApp.getInstance2())) {
			return contentDirectory.genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.local_storage_and_mount_points);
		}

		if (folder == null) {
			String preferenceKey = String.format("%s%s", "storage-volume-uri-", containerId);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
			String uri = prefs.getString(preferenceKey, null);
			if (uri == null) {
				// A missing URI means no access was saved for this id, and it is reported as a
				// permission error.
				throw new Exception(BubbleUpnpApp.getInstance2().getString(R.string.no_permission_to_access_this_storage_device));
			}

            folder = DocumentFile.fromTreeUri(BubbleUpnpApp.getInstance2(), Uri.parse(uri));
        }

		if (folder == null || !folder.canRead())
			throw new Exception(BubbleUpnpApp.getInstance2().getString(R.string.unable_to_read_this_folder));

        DocumentFile files[] = new androidx.documentfile.provider.CachedDocumentFile(folder).listFiles();
		List<DIDLObject> childList = new ArrayList<DIDLObject>();
		List<DocumentFile> trackFiles = new ArrayList<DocumentFile>();
		List<MusicTrack> trackList = new ArrayList<MusicTrack>();

		files = sortFiles(files);

		boolean childFolderFound = false;
		// fastMode is true when there are fewer audio and video files than the configured maximum;
		// it is passed to every fileToDIDLObject call.
		boolean fastMode = countImageFiles(files) < FilesystemPrefsActivity.getMaxFileCountForMetadata(BubbleUpnpApp.getInstance2());

		List<DocumentFile> subtitles = new ArrayList<DocumentFile>();
		// Subtitles are collected first so each video conversion can see all of them, including
		// those sorted after the video.
		for (DocumentFile file : files) {
			String extension = CommonUtils.extensionOf(file.getName());
			if (CommonUtils.SUBTITLE_EXTENSIONS.contains(extension)) {
				subtitles.add(file);
			}
		}

		for (DocumentFile file : files) {
			// The interrupt flag is checked for each entry, so a cancelled browse stops between
			// files.
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException();
			DIDLObject obj = contentDirectory.fileToDIDLObject(file, containerId, fastMode, subtitles);

			if (obj == null)
				continue;

			if (obj instanceof Container) {
				ContentDirectoryServiceImpl.ContainerHandler handler;
				if (obj instanceof PlaylistContainer) {
					handler = new PlaylistContainer2(contentDirectory, obj.getId(), file);
				} else {
                    // The child handler is given u() of an androidx.documentfile.provider.CachedDocumentFile entry, not the entry itself.
                    DocumentFile handlerFile = file instanceof androidx.documentfile.provider.CachedDocumentFile ? ((androidx.documentfile.provider.CachedDocumentFile) file).getWrappedFile() : file;
                    handler = new LocalFolderContainer(contentDirectory, obj.getId(), handlerFile);
					// Only a real subfolder, not a playlist, blocks the album treatment below.
					childFolderFound = true;
				}
				contentDirectory.addContainer(childList, (Container) obj, handler);
			} else {
				childList.add(obj);
				if (obj instanceof MusicTrack) {
					trackFiles.add(file);
					trackList.add((MusicTrack) obj);
				}
			}
		}

		// add folder cover if this folder contains no subfolder
		if (!childFolderFound) {
			// When addAlbumArt returns true, the listing is replaced by the tracks alone, so
			// images, videos and playlists in an album folder are left out of the result.
			if (addAlbumArt(trackList, files)) {
				Collections.sort(trackList, MediaItemMetadata.trackNumberComparator);
				childList = new ArrayList<DIDLObject>(trackList);
			}
		}

		return childList;
	}

	static final FileNameComparator fileComparator = new FileNameComparator();

	/**
	 * Compares display names with a collator for the default locale; callers must pass named
	 * entries, which sortFiles ensures.
	 */
	static class FileNameComparator implements Comparator<DocumentFile> {
		app.audio.CollatorWrapper collator = new app.audio.CollatorWrapper(Collator.getInstance());

		@Override
        public int compare(DocumentFile fileA, DocumentFile fileB) {
			return collator.compare(fileA.getName(), fileB.getName());
		}
	}
}
