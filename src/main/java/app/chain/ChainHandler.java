/*
 * Base for chain handlers that also act as event listeners: onEvent calls handle with no prior
 * error and rethrows any exception as a ChainException naming this handler.
 */
package app.chain;

import app.events.Events.Listener;

public abstract class ChainHandler<IN, OUT> implements Handler2<IN, OUT>,
		Listener<IN> {

	protected Handler2 next = null;

	@Override
	public abstract OUT handle(Exception error, IN input, Object... extras)
			throws Exception;

	@Override
	public Handler2 getNext() {
		return next;
	}

	@Override
	public void onEvent(IN event, Object... extras) {
		try {
			handle(null, event, extras);
		} catch (Exception e) {
			throw new ChainException(this, e);
		}

	}

}
