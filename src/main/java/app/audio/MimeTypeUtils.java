package app.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * MIME types and file extensions of every media kind: audio (AudioFormats), video (MediaFormats)
 * and pictures (ImageFormats), asked in that order, then SRT subtitles. Unknown types and extensions give null.
 */
public class MimeTypeUtils {

	/** The MIME type of a file, from the extension of its name or path. */
	public static String getMimeType(String fileName) {
		if (fileName == null)
			return null;
		String extension = CommonUtils.extensionOf(CommonUtils.fileNameOf(fileName));
		return extension == null ? null : getMimeTypeFromExtension(extension);
	}

	public static String getMimeTypeFromExtension(String extension) {
		if (extension == null)
			return null;
		String ext = extension.toLowerCase(Locale.ROOT);
		String mime = AudioFormats.getMimeByExtension(ext);
		if (mime == null)
			mime = MediaFormats.getMimeTypeForExtension(ext);
		if (mime == null)
			mime = ImageFormats.getMimeTypeForExtension(ext);
		// subtitles, as the servers' subtitle addresses name them (the servlets refuse a type-less file)
		if (mime == null && ext.equals("srt"))
			mime = "text/srt";
		return mime;
	}

	/** The usual file extension for a MIME type. */
	public static String getExtension(String mimeType) {
		if (mimeType == null)
			return null;
		String extension = AudioFormats.getExtensionByMime(mimeType);
		if (extension == null)
			extension = MediaFormats.getExtensionForMimeType(mimeType);
		if (extension == null)
			extension = ImageFormats.getExtensionForMimeType(mimeType);
		return extension;
	}

	/**
	 * The MIME types that name the same format, the given one included; empty for an unknown
	 * type.
	 */
	public static List<String> getEquivalentMimeTypes(String mimeType) {
		List<String> mimeTypes = MediaFormats.getEquivalentMimeTypes(mimeType);
		if (mimeTypes == null && AudioFormats.isKnownMime(mimeType))
			mimeTypes = AudioFormats.getMimeAliases(mimeType);
		return mimeTypes == null ? Collections.<String>emptyList() : mimeTypes;
	}

	/**
	 * A new list of the MIME types in lower case ("audio/L16" keeps its case), each once, in their
	 * first order.
	 */
	public static List<String> normalize(List<String> mimeTypes) {
		Set<String> result = new LinkedHashSet<>();
		for (String mimeType : mimeTypes) {
			if (mimeType == null)
				continue;
			String mime = mimeType.trim();
			if (!mime.regionMatches(true, 0, "audio/L", 0, 7))
				mime = mime.toLowerCase(Locale.ROOT);
			result.add(mime);
		}
		return new ArrayList<>(result);
	}

	/** Lower case, without a leading dot; "jpeg" is "jpg". */
	public static String normalizeExtension(String extension) {
		if (extension == null)
			return null;
		String ext = extension.trim().toLowerCase(Locale.ROOT);
		if (ext.startsWith("."))
			ext = ext.substring(1);
		return "jpeg".equals(ext) ? "jpg" : ext;
	}
}
