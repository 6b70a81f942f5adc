/*
 * Feeds a DocumentFile to the Android media APIs as a MediaDataSource. The file is opened through
 * the ContentResolver on the first readAt, and each read is positional on its FileChannel. close
 * releases the stream and the descriptor and clears them, so a later read reopens the file. Any
 * IOException during a read closes the source before it is rethrown.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import android.content.ContentResolver;
import android.media.MediaDataSource;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.utils.FileUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

class MediaFileDataSource extends MediaDataSource {
	DocumentFile file;
	ParcelFileDescriptor descriptor;
	FileInputStream inputStream;


	static private final Logger logger = Logger.getLogger(MediaFileDataSource.class.getName());

    public static boolean supportsFile(DocumentFile file) {
        return FileUtils.isExternalStorageUri(file.getUri()) || FileUtils.isMediaUri(file.getUri());
    }

    @Override
	public void close() throws IOException {
		if (inputStream != null) {
			IOUtils.closeQuietly(inputStream);
		}
		if (descriptor != null) {
			IOUtils.closeQuietly(descriptor);
		}

		inputStream = null;
		descriptor = null;
	}

	@Override
	public long getSize() throws IOException {
		return file.length();
	}

	@Override
	public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
		try {
			if (inputStream == null) {

                ContentResolver contentResolver = BubbleUpnpApp.getInstance2().getContentResolver();

				descriptor = contentResolver.openFileDescriptor(file.getUri(), "r");
				if (descriptor == null)
					throw new IOException("failed to get parcel fd");

				inputStream = new FileInputStream(descriptor.getFileDescriptor());
			}

			FileChannel ch = inputStream.getChannel();
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			((Buffer) bb).position(offset);
			// A positional read leaves the channel position untouched; at end of file, read
			// returns -1, which min keeps as the end-of-stream signal.
			return Math.min(ch.read(bb, position), size);
		} catch (IOException e) {
			logger.warning(Log.getStackTraceString(e));
			close();
			throw e;
		}
	}
}
