package com.zennenia.tc.hwtab.confedit.dto;

import org.jspecify.annotations.Nullable;

/**
 * @param vendorCode	if not null and equal to 000000 then it's one of the Sigur readers
 */
public record ReaderInfo(
	@Nullable String vendorCode,
	@Nullable String modelNumber,
	@Nullable Short firmwareVersion
) {


	/**
	 * Needs both the "000000" vendor code and a model number; a null vendor code never matches
	 * because equals is called on the literal.
	 */
	public boolean isSigurReader() {
		return "000000".equals(vendorCode) && modelNumber != null;
	}
}
