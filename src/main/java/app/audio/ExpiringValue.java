/*
 * Pairs a value with a deadline of Clock.now() plus the TTL; isExpired turns true once the clock
 * passes it.
 */
package app.audio;

import timing.Clock;

public class ExpiringValue<T> {

	T value;
	long expiryMillis;

	public ExpiringValue(T value, int ttlMillis) {
		this.value = value;
		expiryMillis = Clock.now() + ttlMillis;
	}

	public T getValue() {
		return value;
	}

	public boolean isExpired() {
		return Clock.now() > expiryMillis;
	}
}
