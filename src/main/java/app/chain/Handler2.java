/*
 * Handler contract: handle takes the prior error, the input and extras, and getNext links the
 * chain.
 */
package app.chain;

public interface Handler2<IN, OUT> {
	public OUT handle(Exception error, IN input, Object... extras)
			throws Exception;

	public Handler2 getNext();

	public static interface ArgsHandler<IN, OUT, MORE> extends Handler2<IN, OUT> {
		public MORE[] getExtraArgs();
	}

}
