package org.common.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a URL query ("a=1&b=two"), decoded.
 */
public class QueryParams {

	private final Map<String, String> params = new LinkedHashMap<>();

	/** A null or empty query has no parameters; of a repeated name the first value counts. */
	public QueryParams(String query) {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = decode(eq == -1 ? pair : pair.substring(0, eq));
			String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
			if (!params.containsKey(name))
				params.put(name, value);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	/** The value of the parameter, null when absent. */
	public String get(String name) {
		return params.get(name);
	}
}
