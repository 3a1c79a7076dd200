/*
 * Reader task that writes the five vCard fields it was given onto a presented card; executeImpl
 * requires a non-null card and hands the fields to the Ultralight card's emission call.
 */
package com.zennenia.tc.reader.mifare;

import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mifare.Ultralight.MifareUltralightCard;

import java.util.Objects;

public class VCardEmissionTask extends PcscCardReaderTask {
	
	private final String fn;
	private final String org;
	private final String title;
	private final String email;
	private final String tel;
	
	@Override
	protected void executeImpl(PcscCard card) throws PcscException {
		// A null card fails here; a card that is not a MifareUltralightCard fails at the cast with
		// ClassCastException.
		Objects.requireNonNull(card);
		((MifareUltralightCard) card).performVCardEmission(fn, org, title, email, tel);	
	}
	
	public VCardEmissionTask(String fn, String org, String title, String email, String tel) {
		this.fn = fn;
		this.org = org;
		this.title = title;
		this.email = email;
		this.tel = tel;
	}

	@Override
	public boolean treatMfPlusSl1AsOther() {
		return false;
	}
}
