/*
 * Reads a JPEG's EXIF orientation with the metadata-extractor library and turns it into an Android
 * Matrix that undoes the stored rotation or mirroring. readExifMatrix finds the orientation tag in
 * the first IFD0 directory and maps it through matrixForOrientation. It then compares the sub-IFD
 * pixel size with the caller's decoded size, but only to log a warning. Null means no transform
 * applies or the metadata could not be read.
 */
package app.image.exif;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

public class ExifOrientation {

	private static final Logger logger = Logger.getLogger(
		ExifOrientation.class.getName());

	/**
	 * Returns the transform for an EXIF orientation value, or null when
	 * the image needs none.
	 */
	public static Matrix matrixForOrientation(int type) {
		// Orientation 1 and any value outside 2 to 8 fall through to null, so callers draw such
		// images unchanged.
		switch(type) {
			case 2: {
				Matrix m = new Matrix();
				m.setScale(-1.0f, 1.0f);
				return m;
			}
			case 3: {
				Matrix m = new Matrix();
				m.setRotate(180.0f);
				return m;
			}
			case 4: {
				Matrix m = new Matrix();
				m.setScale(1.0f, -1.0f);
				return m;
			}
			case 5: {
				Matrix m = new Matrix();
				m.setRotate(90.0f);
				// postScale applies the mirror after the rotation, so the image is rotated first
				// and flipped second.
				m.postScale(-1.0f, 1.0f);
				return m;
			}
			case 6: {
				Matrix m = new Matrix();
				m.setRotate(90.0f);
				return m;
			}
			case 7: {
				Matrix m = new Matrix();
				m.setRotate(270.0f);
				m.postScale(-1.0f, 1.0f);
				return m;
			}
			case 8: {
				Matrix m = new Matrix();
				m.setRotate(270.0f);
				return m;
			}
			case 1:
			default:
				return null;
		}
	}

	public static Matrix readExifMatrix(
		InputStream stream,
		int jpegWidth,
		int jpegHeight)
	{
		try {
			com.drew.metadata.Metadata metadata = com.drew.imaging.jpeg.JpegMetadataReader.readMetadata(stream);
			com.drew.metadata.Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (directory == null) {
				return null;
			}
			// 274: EXIF orientation tag
			if (!directory.containsTag(274)) {
				return null;
			}
			Matrix m = matrixForOrientation(directory.getInt(274));
			if (m == null) {
				return null;
			}

			com.drew.metadata.Directory jpegDirectory =
				metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			try {
				// 40962 / 40963: EXIF image width / height tags
				if (jpegDirectory != null &&
					jpegDirectory.containsTag(40962) &&
					jpegDirectory.containsTag(40963))
				{
					int exifWidth = jpegDirectory.getInt(40962);
					int exifHeight = jpegDirectory.getInt(40963);
					// The decoded size must divide the EXIF size evenly. For example, EXIF
					// 4000x3000 over a 1000x750 decode passes. Zero sizes are checked first so the
					// modulo never divides by zero.
					if (jpegWidth == 0 || jpegHeight == 0 ||
						exifWidth % jpegWidth != 0 ||
						exifHeight % jpegHeight != 0)
					{
						logger.warning(String.format(
							"image has conflicting size " +
								"(jpeg: %dx%d, exif: %dx%d)",
							jpegWidth, jpegHeight, exifWidth, exifHeight));
					}
				}
			}
			catch (com.drew.metadata.MetadataException e) {
			}

			// A size conflict only logs, and the orientation matrix is still returned.
			return m;

		}
		catch (com.drew.metadata.MetadataException e) {
			logger.warning("cannot get EXIF tag: " + e);
			return null;
		}
		catch (com.drew.imaging.jpeg.JpegProcessingException | IOException e) {
			if (!e.toString().equals("not a jpeg file")) {
				logger.warning("error reading JPEG metadata: " + e);
			}
			return null;
		}
		finally {
			// The stream is closed on every path, including success, so callers must not read it
			// afterwards.
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

}
