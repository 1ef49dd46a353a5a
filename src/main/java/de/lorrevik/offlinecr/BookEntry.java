/*
 * Plain data holder for one item, with protected fields and no methods or constructors.
 */
package de.lorrevik.offlinecr;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class BookEntry {

	protected Integer number;
	protected Integer itemNum;
	protected String checksum;
	protected String size;
	protected String color;
	protected String article;
	protected BigDecimal price;

	/**
	 * Sale fields, kept apart from the listed price.
	 */
	protected BigDecimal soldPrice;
	protected String ident;
	protected LocalDateTime tsSold;
}
