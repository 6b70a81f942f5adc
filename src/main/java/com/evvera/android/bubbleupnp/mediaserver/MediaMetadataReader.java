/*
 * Adapts Android's MediaMetadataRetriever to the MetadataExtractor interface. Each call passes
 * straight through to the one retriever owned by the instance, and release ends its use.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/**
 * android MediaMetadataRetriever wrapper.
 */
public class MediaMetadataReader implements MetadataExtractor {
	final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	
	@Override
	public void setDataSource(String pathOrUrl, Map<String, String> headers) throws Exception {
		// A null header map is replaced with an empty one before it is passed on.
		if (headers == null)
			headers = new HashMap<String, String>();
		retriever.setDataSource(pathOrUrl, headers);		
	}

	@Override
	public String extractMetadata(int key) {
		return retriever.extractMetadata(key);
	}

	@Override
	public byte[] getEmbeddedPicture() {
		return retriever.getEmbeddedPicture();
	}
	
	@Override
	public void release() {
		try {
			retriever.release();
		} catch (Throwable t) {
			// Any failure from release, checked or unchecked, propagates unchanged; rethrow's
			// return type only lets this be written as a throw.
			throw rethrow(t);
		}
	}

	// rethrows any exception, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
