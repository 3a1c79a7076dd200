/*
 * Converts six-digit YYMMDD dates read from an MRZ into dd.MM.uuuu strings by choosing the
 * century. Birth and issue dates try the 2000s first and fall back to the 1900s when that reading
 * lands after today. Expiry dates may lie ahead, so they fall back only when the 2000s reading is
 * more than 20 years away. Lombok's UtilityClass makes every member static.
 */
package com.zennenia.tc.docrecog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
@UtilityClass
public class MrzDateNormalizer {

	private final DateTimeFormatter outputFormat = DateTimeFormatter.ofPattern("dd.MM.uuuu");

	private final int maxExpiryFutureYears = 20;

	public String normalizeBirthDate(String birthDateStr) {
		final LocalDate today = LocalDate.now();
		// For example, 850312 read as 2085 lies after today, so it becomes 12.03.1985.
		LocalDate date = toDate(birthDateStr, 2000);
		if (date.isAfter(today)) {
			date = toDate(birthDateStr, 1900);
		}
		return date.format(outputFormat);
	}

	public String normalizeIssueDate(String issueDateStr) {
		final LocalDate today = LocalDate.now();
		LocalDate date = toDate(issueDateStr, 2000);
		if (date.isAfter(today)) {
			date = toDate(issueDateStr, 1900);
		}
		return date.format(outputFormat);
	}

	public String normalizeExpiryDate(String expiryDateStr, @Nullable String issueDateStr) {
		final LocalDate maxFutureDate = LocalDate.now().plusYears(maxExpiryFutureYears);
		final LocalDate issueDate = issueDateStr != null
				? LocalDate.parse(issueDateStr, outputFormat) : null;
		LocalDate date = toDate(expiryDateStr, 2000);
		// Fall back to the 1900s only if the 2000s reading is too far ahead and still after the issue date
		if (date.isAfter(maxFutureDate)) {
			if (issueDate == null || toDate(expiryDateStr, 1900).isAfter(issueDate)) {
				date = toDate(expiryDateStr, 1900);
			}
		}
		return date.format(outputFormat);
	}

	/**
	 * An impossible month or day, such as 851340, passes the six-digit check but makes
	 * LocalDate.of throw.
	 */
	private LocalDate toDate(String yyMMdd, int century) {
		validate(yyMMdd);
		final int year = century + Integer.parseInt(yyMMdd.substring(0, 2));
		final int month = Integer.parseInt(yyMMdd.substring(2, 4));
		final int day = Integer.parseInt(yyMMdd.substring(4, 6));
		return LocalDate.of(year, month, day);
	}

	private void validate(String yyMMdd) {
		if (!yyMMdd.matches("\\d{6}")) {
			throw new IllegalArgumentException("Date must be in YYMMDD format");
		}
	}
}
