/*
 * Runs a linked handler chain, feeding each handler's output to the next handler as its input.
 */
package app.chain;

public class ChainRunner {

	final static Object[] EMPTY_ARGS = new Object[0];

	public static Object[] argsOf(Handler2 h) {
		return h instanceof Handler2.ArgsHandler ? ((Handler2.ArgsHandler) h)
				.getExtraArgs() : EMPTY_ARGS;
	}

	public static Object run(Handler2 handler, Object input, Object... extras)
			throws RuntimeException {
		Exception error = null;

		// The last error is kept and handed on to every following handler.
		for (; handler != null; handler = handler.getNext()) {
			try {
				input = handler.handle(error, input, extras);
			} catch (Exception e) {
				error = e;
			}
			// Later handlers get the previous handler's extra args, not the caller's extras.
			extras = argsOf(handler);
		}

		// Any failure anywhere in the chain makes run throw, wrapping the most recent exception.
		if (error != null) {
			error.printStackTrace();
			throw new RuntimeException(error);
		}

		return input;
	}

}
