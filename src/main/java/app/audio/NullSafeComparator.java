package app.audio;

import java.util.Comparator;

/**
 * Hands non-null values to the given comparator; null sorts after every value.
 */
public class NullSafeComparator<T> implements Comparator<T> {

	private final Comparator<T> comparator;

	public NullSafeComparator(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	@Override
	public int compare(T a, T b) {
		if (a == null)
			return b == null ? 0 : 1;
		if (b == null)
			return -1;
		return comparator.compare(a, b);
	}
}
