/*
 * Stand-in for the card-number library: the kinds of card reader a number comes from.
 */
package com.bridalio.user.cards;

public enum ReaderType {
	UNKNOWN;
}
