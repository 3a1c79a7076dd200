package com.zennenia.tc.misc.tariff.tariffdb;

/**
 * Receives one onTariff call per tariff, then onTariffResult.
 */
public interface TariffEventDispatcher {
	void onTariffResult();
	void onTariff(
		int 				id,
		String				Sname
	);
}
