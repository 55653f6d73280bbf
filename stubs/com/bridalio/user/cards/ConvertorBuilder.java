/*
 * Stand-in for the card-number library. It knows the blank conversion only, which keeps a card as
 * read; the library's named conversions are not rebuilt here.
 */
package com.bridalio.user.cards;

import java.util.Collections;
import java.util.List;

public final class ConvertorBuilder {

	private ConvertorBuilder() {
	}

	public static List<ICardConverter> build(String conversion) {
		if (conversion != null && !conversion.trim().isEmpty()) {
			throw new IllegalArgumentException("Card conversion not available in this stand-in: " + conversion);
		}
		return Collections.<ICardConverter>singletonList((card, readerType) -> card);
	}
}
