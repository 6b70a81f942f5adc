package app.audio;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.params.HttpClientParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

/**
 * HTTP requests asked only for their status or headers (the body is not read), timeouts, and the
 * body read as bytes.
 */
public class HttpUtils {

	/** Reads the body of a successful response; another status throws HttpResponseException. */
	public static class ByteArrayHandler implements ResponseHandler<byte[]> {
		@Override
		public byte[] handleResponse(HttpResponse response) throws IOException {
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status >= 300) {
				EntityUtils.consume(entity);
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
			return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
		}
	}

	/** Limits connecting and each wait for data to timeoutMs. */
	@SuppressWarnings("deprecation")
	public static void setTimeout(HttpRequestBase request, int timeoutMs) {
		HttpConnectionParams.setConnectionTimeout(request.getParams(), timeoutMs);
		HttpConnectionParams.setSoTimeout(request.getParams(), timeoutMs);
	}

	/**
	 * Sends a GET with the given headers (none when null) and returns the response without its
	 * body: the request must be aborted once read. timeoutMs 0 keeps the client's timeouts.
	 */
	@SuppressWarnings("deprecation")
	private static HttpResponse head(HttpClient client, HttpGet request, Map<String, String> headers, int timeoutMs, boolean followRedirects) throws IOException {
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet())
				request.setHeader(header.getKey(), header.getValue());
		}
		if (timeoutMs > 0)
			setTimeout(request, timeoutMs);
		HttpClientParams.setRedirecting(request.getParams(), followRedirects);
		return client.execute(request);
	}

	public static String getContentType(HttpClient client, String url, Map<String, String> headers) throws IOException {
		return getContentType(client, url, headers, 0);
	}

	/** The response's Content-Type, or null when it has none. */
	public static String getContentType(HttpClient client, String url, Map<String, String> headers, int timeoutMs) throws IOException {
		HttpGet request = new HttpGet(url);
		try {
			Header contentType = head(client, request, headers, timeoutMs, true).getFirstHeader("Content-Type");
			return contentType == null ? null : contentType.getValue();
		} finally {
			request.abort();
		}
	}

	/** The named response headers that are present, by name. */
	public static Map<String, String> getHeaders(HttpClient client, String url, Map<String, String> headers, List<String> names, int timeoutMs) throws IOException {
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = head(client, request, headers, timeoutMs, true);
			Map<String, String> result = new HashMap<>();
			for (String name : names) {
				Header header = response.getFirstHeader(name);
				if (header != null)
					result.put(name, header.getValue());
			}
			return result;
		} finally {
			request.abort();
		}
	}

	public static int getStatusCode(HttpClient client, String url, int timeoutMs, boolean followRedirects) throws IOException {
		HttpGet request = new HttpGet(url);
		try {
			return head(client, request, null, timeoutMs, followRedirects).getStatusLine().getStatusCode();
		} finally {
			request.abort();
		}
	}

	/** A response to a request from byte 0 can be seeked when it is partial or accepts byte ranges. */
	public static boolean isSeekable(HttpResponse response, String url) {
		if (response.getStatusLine().getStatusCode() == 206)
			return true;
		Header acceptRanges = response.getFirstHeader("Accept-Ranges");
		return acceptRanges != null && "bytes".equalsIgnoreCase(acceptRanges.getValue().trim());
	}

	/** Asks for the whole stream as a byte range and tells whether the server can seek in it. */
	public static boolean isSeekable(HttpClient client, String url, Map<String, String> headers, int timeoutMs) throws IOException {
		HttpGet request = new HttpGet(url);
		request.setHeader("Range", "bytes=0-");
		try {
			return isSeekable(head(client, request, headers, timeoutMs, true), url);
		} finally {
			request.abort();
		}
	}

	/**
	 * Asks for the stream from its second byte: some servers that answer a request from byte 0 in
	 * full still serve later ranges.
	 */
	public static boolean isRangeSeekable(HttpClient client, String url, int timeoutMs) throws IOException {
		HttpGet request = new HttpGet(url);
		request.setHeader("Range", "bytes=1-");
		try {
			return head(client, request, null, timeoutMs, true).getStatusLine().getStatusCode() == 206;
		} finally {
			request.abort();
		}
	}

	/** The URL reached after following at most maxRedirects redirects. */
	public static String getFinalUrl(HttpClient client, int maxRedirects, String url, int timeoutMs) throws IOException {
		URI uri = URI.create(url);
		for (int i = 0; i < maxRedirects; i++) {
			HttpGet request = new HttpGet(uri);
			try {
				HttpResponse response = head(client, request, null, timeoutMs, false);
				Header location = response.getFirstHeader("Location");
				if (response.getStatusLine().getStatusCode() / 100 != 3 || location == null)
					break;
				uri = uri.resolve(location.getValue());
			} finally {
				request.abort();
			}
		}
		return uri.toString();
	}
}
