/*
 * Stand-in for the card-number library: one conversion step of a card number.
 */
package com.bridalio.user.cards;

public interface ICardConverter {

	String convert(String card, ReaderType readerType);
}
