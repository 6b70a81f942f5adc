package app.audio;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Picture types by MIME type and file extension, the pictures' counterpart of AudioFormats and
 * MediaFormats.
 */
public class ImageFormats {

	/** Insertion order: the first extension listed for a type is its usual one. */
	static Map<String, String> extensionToMime = new LinkedHashMap<>();

	static {
		extensionToMime.put("jpg", "image/jpeg");
		extensionToMime.put("jpeg", "image/jpeg");
		extensionToMime.put("jpe", "image/jpeg");
		extensionToMime.put("png", "image/png");
		extensionToMime.put("gif", "image/gif");
		extensionToMime.put("bmp", "image/bmp");
		extensionToMime.put("webp", "image/webp");
		extensionToMime.put("heic", "image/heic");
		extensionToMime.put("heif", "image/heif");
		extensionToMime.put("tif", "image/tiff");
		extensionToMime.put("tiff", "image/tiff");
	}

	public static Set<String> getSupportedExtensions() {
		return extensionToMime.keySet();
	}

	public static String[] getSupportedMimeTypes() {
		return extensionToMime.values().stream().distinct().toArray(String[]::new);
	}

	public static String getMimeTypeForExtension(String extension) {
		return extension == null ? null : extensionToMime.get(extension.toLowerCase(Locale.ROOT));
	}

	public static String getExtensionForMimeType(String mimeType) {
		if (mimeType == null)
			return null;
		String mime = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
		for (Map.Entry<String, String> entry : extensionToMime.entrySet()) {
			if (entry.getValue().equals(mime))
				return entry.getKey();
		}
		return null;
	}

	/** A known picture type, or any "image/" type. */
	public static boolean isImageMimeType(String mimeType) {
		return getExtensionForMimeType(mimeType) != null
				|| (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("image/"));
	}
}
