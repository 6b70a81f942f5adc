/*
 * A cancellation flag that can be chained: a token with a parent forwards every read and write to
 * the root, so cancelling any token in a chain cancels them all, and throwIfCancelled raises the
 * root's reason.
 */
package app.audio;

import java.util.logging.Logger;

public class CancelToken implements CancellableTask {

	@SuppressWarnings("serial")
	public static class CancelledException extends Exception {
		public CancelledException(String reason) {
			super(reason);
		}
	}
	@SuppressWarnings("unused")
	private static final Logger LOG = Logger.getLogger(CancelToken.class
			.getName());
	CancelToken parent;

	String reason;

	boolean cancelled = false;

	private void setReason(String reason) {
		if (parent == null) {
			this.reason = reason;
		} else {
			parent.setReason(reason);
		}
	}

	/**
	 * True only for the call that flips the root flag; repeat calls return false.
	 */
	public boolean cancel() {
		if (isCancelled()) {
			// already cancelled?
			return false;
		}
		if (parent == null) {
			cancelled = true;
			return true;
		} else {
			return parent.cancel();
		}
	}

	/**
	 * The reason is set before the check, so it replaces the root's reason even when the token is
	 * already cancelled.
	 */
	public boolean cancelWithReason(String reason) {
		setReason(reason);
		return cancel();
	}

	public void throwIfCancelled() throws CancelledException {
		if (parent == null) {
			if (cancelled) {
				throw new CancelledException(reason);
			}
		} else {
			parent.throwIfCancelled();
		}
	}

	@Override
	public boolean isCancelled() {
		if (parent == null) {
			return cancelled;
		} else {
			return parent.isCancelled();
		}
	}

}
