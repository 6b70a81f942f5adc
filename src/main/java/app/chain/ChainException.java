/*
 * Unchecked wrapper that records which handler failed, along with the cause.
 */
package app.chain;

public class ChainException extends RuntimeException {
	final Handler2 handler;

	public ChainException(Handler2 handler, Throwable cause) {
		super(cause);
		this.handler = handler;
	}

}
