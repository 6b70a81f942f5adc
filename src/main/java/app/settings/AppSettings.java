package app.settings;

import app.audio.CancelToken;

/**
 * What the media server may show the client of the request being handled on this thread. The code
 * handling a request sets it (setRequest) and clears it when done; with none set, the request is
 * the app's own: local, unrestricted.
 */
public class AppSettings {

	/** The client of one request. */
	public static class Request {
		final boolean remote;
		final boolean restricted;
		final boolean trusted;
		final boolean localDevice;
		final boolean showFolderPathName;
		volatile boolean cancelled;

		/**
		 * remote: from another device; restricted: remote browsing limits apply; trusted: allowed
		 * everything despite them; localDevice: from this device; showFolderPathName: items carry
		 * their folder path.
		 */
		public Request(boolean remote, boolean restricted, boolean trusted, boolean localDevice, boolean showFolderPathName) {
			this.remote = remote;
			this.restricted = restricted;
			this.trusted = trusted;
			this.localDevice = localDevice;
			this.showFolderPathName = showFolderPathName;
		}

		/** The client gave up: the work for it stops at its next checkCancelled. */
		public void cancel() {
			cancelled = true;
		}
	}

	private static final Request LOCAL = new Request(false, false, true, true, false);

	private static final ThreadLocal<Request> current = new ThreadLocal<>();

	public static void setRequest(Request request) {
		current.set(request);
	}

	public static void clearRequest() {
		current.remove();
	}

	private static Request request() {
		Request request = current.get();
		return request == null ? LOCAL : request;
	}

	public static boolean isRemoteRequest() {
		return request().remote;
	}

	public static boolean isRestrictedRequest() {
		return request().restricted;
	}

	public static boolean isTrustedRequest() {
		return request().trusted;
	}

	public static boolean isLocalDeviceRequest() {
		return request().localDevice;
	}

	public static boolean isShowFolderPathName() {
		return request().showFolderPathName;
	}

	public static void checkCancelled() throws CancelToken.CancelledException {
		if (request().cancelled)
			throw new CancelToken.CancelledException("request cancelled by the client");
	}

	/** This build has no trial period. */
	public static boolean isTrialActive() {
		return false;
	}
}
