/*
 * Pairs a BookEntry with its own soldPrice, a field BookEntry also declares.
 */
package de.lorrevik.offlinecr;

import java.math.BigDecimal;

public class CartEntry {
	
	protected BigDecimal soldPrice;
	protected BookEntry entry;

}
