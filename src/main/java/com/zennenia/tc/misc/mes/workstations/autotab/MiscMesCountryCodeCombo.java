/*
 * Filterable combo box listing every known country code by its text form, with RUS preselected;
 * the selection is mapped back to a country code by comparing text forms.
 */
package com.zennenia.tc.misc.mes.workstations.autotab;

import com.zennenia.tc.tools.FilterableComboBox;

public class MiscMesCountryCodeCombo extends FilterableComboBox {
	public MiscMesCountryCodeCombo() {
		for (MiscMesAutoJob.CountryCode c : MiscMesAutoJob.CountryCodeHolder.get().getCountryCodes())
			addItem(c.toString());
		setSelectedItem(MiscMesAutoJob.CountryCodeHolder.get().getByCode("RUS").toString());
	}
	
	public MiscMesAutoJob.CountryCode getSelectedCountry() {
		String selected = (String)getSelectedItem();
		for (MiscMesAutoJob.CountryCode c : MiscMesAutoJob.CountryCodeHolder.get().getCountryCodes())
			if (c.toString().equals(selected))
				return c;
		// Reached when nothing is selected or the text matches no known code.
		return null;
	}
}
