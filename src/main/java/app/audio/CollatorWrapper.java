package app.audio;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders strings by the given Collator (the locale's rules rather than char codes).
 */
public class CollatorWrapper implements Comparator<String> {

	private final Collator collator;

	public CollatorWrapper(Collator collator) {
		this.collator = collator;
	}

	@Override
	public int compare(String a, String b) {
		return collator.compare(a, b);
	}
}
