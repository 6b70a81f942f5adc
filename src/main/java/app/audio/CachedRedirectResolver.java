/*
 * Resolves an http or https URI to the place its redirect chain ends and remembers each answer for
 * one minute. The public resolve methods go through resolveCached, which keys the cache by URI and
 * header hash and, on a miss or an expired entry, calls followRedirects. That method sends one
 * request per hop with the client's own redirect handling switched off. It follows the Location of
 * each 3xx response, recurses with one fewer hop left and drops Authorization once a hop leaves
 * the origin. Request failures fall back to the last URI reached instead of throwing.
 */
package app.audio;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CachedRedirectResolver {

	private static final Logger LOG = Logger.getLogger(CachedRedirectResolver.class.getName());
	boolean useAlternateRequest;

	/**
	 * Matched exactly against the URI host; such URIs come back unchanged with no request sent,
	 * and a subdomain of a listed host is not covered.
	 */
	private static List<String> noRedirectHosts = Arrays.asList("newlook.lol",
			"universeiptv.com");
	/**
	 * Keyed as the URI, an underscore and the header map's hash; an expired entry is overwritten
	 * on its next lookup but not removed.
	 */
	Hashtable<String, ExpiringValue<URI>> cache = new Hashtable<>();
	private String userAgent;
	/**
	 * At most eight requests per resolution; a chain still redirecting after the eighth ends at
	 * that eighth request's URI, because the budget exception is caught one level up.
	 */
	private int maxRedirects = 8;
	final cz.msebera.android.httpclient.client.HttpClient client;

	public CachedRedirectResolver(cz.msebera.android.httpclient.client.HttpClient client) {
		this.client = client;
	}

	/**
	 * Each call handles one hop and recurses on a redirect; maxRedirects counts the requests still
	 * allowed, this one included.
	 */
	private URI followRedirects(URI uri, int maxRedirects,
			Map<String, String> extraHeaders) throws MalformedURLException {
		String scheme = uri.getScheme();
		// Checked on every hop, so a redirect to a non-http scheme fails that hop; startsWith also
		// admits https.
		if (scheme == null || !scheme.startsWith("http")) {
			throw new MalformedURLException("not a http uri: " + uri);
		}
		// The host exclusion comes before the budget check, so a chain that reaches an excluded
		// host returns it even with no budget left.
		if (!isRedirectAllowed(uri)) {
			LOG.info("getRedirectFinalURI: disabled for " + uri.getHost());
			return uri;
		}
		if (maxRedirects <= 0) {
			throw new MalformedURLException("Too much redirects");
		}
		cz.msebera.android.httpclient.client.methods.HttpRequestBase req = null;
		if (useAlternateRequest) {
			req = new cz.msebera.android.httpclient.client.methods.HttpHead(uri);
		} else {
			req = new cz.msebera.android.httpclient.client.methods.HttpGet(uri);
		}
		try {

			if (userAgent != null) {
				req.setHeader("User-Agent", userAgent);
			}
			if (extraHeaders != null) {
				for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
					req.setHeader(e.getKey(), e.getValue());
				}
			}
			// Fresh params with redirecting off make the client hand back the 3xx response itself,
			// so this method sees and counts every hop.
			final cz.msebera.android.httpclient.params.BasicHttpParams ctx = new cz.msebera.android.httpclient.params.BasicHttpParams();
			req.setParams(ctx);
			cz.msebera.android.httpclient.client.params.HttpClientParams.setRedirecting(ctx, false);
			final cz.msebera.android.httpclient.HttpResponse responseForRequest = client.execute(req);
			final int responseCode = responseForRequest.getStatusLine().getStatusCode();
			// Any 3xx counts, 304 included; any other code ends the chain at this URI, and a
			// non-200 such as 404 is only logged.
			boolean isRedirect = responseCode / 100 == 3;
			if (!isRedirect) {
				if (responseCode != HttpURLConnection.HTTP_OK) {
					LOG.warning(String.format("request response code: %s: %s",
							uri, responseCode));
				}
				return uri;
			}
			cz.msebera.android.httpclient.Header locationHeader = responseForRequest.getFirstHeader("Location");
			// MalformedURLException extends IOException, so this throw is caught just below: the
			// hop is logged and its URI returned instead.
			if (locationHeader == null || locationHeader.getValue() == null
					|| locationHeader.getValue().length() == 0) {
				throw new MalformedURLException(
						"bad redirect: missing or empty Location header");
			}
			URI newUri = new URI(locationHeader.getValue());
			LOG.info("found redirect: " + newUri);
			// relative redirect: resolve against the current scheme and authority
			if (newUri.getHost() == null) {
				newUri = uri.resolve(newUri);
			}
			// A MalformedURLException from a deeper hop, for its scheme, an unparsable Location or
			// an exhausted budget, is an IOException and is caught here, so this hop's URI is
			// returned.
			return followRedirects(newUri, maxRedirects - 1,
					headersForRedirect(uri, newUri, extraHeaders));
		} catch (IOException | IllegalArgumentException e) {
			LOG.warning(String.format("request failed on: %s: %s", uri, e));
			return uri;
		} catch (URISyntaxException e) {
			throw new MalformedURLException("bad redirect URI: " + e);
		} finally {
			// Runs after any deeper hops return, so each hop's request stays open until the chain
			// below it finishes.
			req.abort();
		}
	}

	private boolean isRedirectAllowed(URI uri) {
		return !noRedirectHosts.contains(uri.getHost());
	}

	private static Map<String, String> headersForRedirect(URI from, URI to,
			Map<String, String> headers) {
		if (headers == null || isSameOrigin(from, to)) {
			return headers;
		}
		Map<String, String> ret = new HashMap<>();
		for (Map.Entry<String, String> e : headers.entrySet()) {
			if (!"Authorization".equalsIgnoreCase(e.getKey())) {
				ret.put(e.getKey(), e.getValue());
			}
		}
		return ret;
	}

	/**
	 * Scheme and host compare case-insensitively and ports through effectivePort; a null scheme or
	 * host on the first URI means different origins.
	 */
	private static boolean isSameOrigin(URI a, URI b) {
		String schemeA = a.getScheme();
		String hostA = a.getHost();
		return schemeA != null && schemeA.equalsIgnoreCase(b.getScheme())
				&& hostA != null && hostA.equalsIgnoreCase(b.getHost())
				&& effectivePort(a) == effectivePort(b);
	}

	private static int effectivePort(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	public URI resolve(URI uri) throws MalformedURLException {

		return resolveCached(uri, null);
	}

	/**
	 * With a null header the map stays empty, whose hash is 0, so the key ends in _0, apart from
	 * resolve's key, which ends in a bare underscore.
	 */
	public URI resolveWithAuthorization(URI uri, String authorizationHeader)
			throws MalformedURLException {
		Map<String, String> headers = new HashMap<>();
		if (authorizationHeader != null) {
			headers.put("Authorization", authorizationHeader);
		}
		return resolveCached(uri, headers);
	}

	public URI resolveCached(URI uri, Map<String, String> headers)
			throws MalformedURLException {
		// The key holds the map's hash, not its contents, so two maps with equal hashes share one
		// entry.
		String key = String.format("%s_%s", uri, headers == null ? ""
				: headers.hashCode());
		ExpiringValue<URI> val = cache.get(key);
		if (val == null || val.isExpired()) {
			URI ret = followRedirects(uri, maxRedirects, headers);
			// Fallback URIs from failed requests are cached too, for 60000 ms; an exception leaves
			// the cache untouched.
			val = new ExpiringValue<>(ret, 1000 * 60);
			cache.put(key, val);
		}
		return val.getValue();
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

}
