/*
 * Copies the body of an HTTP response into a file or a caller's stream, and accepts only 2xx
 * responses that have a body. Both paths run through copy. downloadToFile logs a failure and
 * returns false. download throws IOException and aborts its request in every case.
 */
package app.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

/**
 * Downloads of a URL's body to a file or a stream.
 */
public class DownloadUtils {

	private static final Logger LOG = Logger.getLogger(DownloadUtils.class.getName());

	public static boolean downloadToFile(HttpClient client, HttpUriRequest request, File file) {
		return downloadToFile(client, request, file, false);
	}

	/**
	 * Writes the body of a successful response to the file, gunzipped when asked. Returns false on
	 * any failure; a partial file is deleted.
	 */
	public static boolean downloadToFile(HttpClient client, HttpUriRequest request, File file, boolean gunzip) {
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// Integer division keeps only 200 to 299: 206 gives 2, 304 gives 3.
			if (status / 100 != 2 || entity == null) {
				LOG.warning(String.format("download of %s failed: HTTP %d", request.getURI(), status));
				// The body is never read here, so aborting releases the connection.
				request.abort();
				return false;
			}
			// With gunzip, GZIPInputStream reads the gzip header as it is built. A body that is
			// not gzip then throws IOException before the file is opened.
			try (InputStream raw = entity.getContent();
			     InputStream in = gunzip ? new GZIPInputStream(raw) : raw;
			     OutputStream out = new FileOutputStream(file)) {
				copy(in, out);
			}
			return true;
		} catch (IOException e) {
			LOG.warning(String.format("download of %s failed: %s", request.getURI(), e));
			request.abort();
			// Drops whatever part of the file was written before the failure.
			file.delete();
			return false;
		}
	}

	/** Writes the body of a successful response to out; returns the number of bytes written. */
	public static long download(HttpClient client, OutputStream out, URI uri) throws IOException {
		HttpGet request = new HttpGet(uri);
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status / 100 != 2 || response.getEntity() == null)
				throw new IOException(String.format("download of %s failed: HTTP %d", uri, status));
			try (InputStream in = response.getEntity().getContent()) {
				return copy(in, out);
			}
		} finally {
			// Runs after success too, so the connection is let go without reading any rest of the
			// body.
			request.abort();
		}
	}

	private static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16 * 1024];
		long total = 0;
		int n;
		// Only -1 ends the loop. A read of 0 bytes writes and counts nothing.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}
}
