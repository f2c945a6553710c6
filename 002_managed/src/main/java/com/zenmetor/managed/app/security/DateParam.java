/*
 * Wraps one query-parameter date. valueOf gives JAX-RS its string factory, and the parsing happens
 * once, in the constructor.
 */
package com.zenmetor.managed.app.security;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * A day given as a query parameter (ISO yyyy-MM-dd); its value is the start of that day.
 */
public class DateParam {

	private final String text;
	private final long epochMillis;

	private DateParam(final String text) {
		this.text = text;
		// LocalDate.parse throws DateTimeParseException for text that is not yyyy-MM-dd, so
		// valueOf fails. For example, 1970-01-02 gives 86400000.
		this.epochMillis = LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	public static DateParam valueOf(final String text) {
		return new DateParam(text);
	}

	public long longValue() {
		return epochMillis;
	}

	public String stringValue() {
		return text;
	}

}
