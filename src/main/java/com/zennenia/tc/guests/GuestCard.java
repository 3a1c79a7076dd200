/*
 * Holds one guest card: its id, linked personal data, creation and expiry dates, guest name and
 * application number, plus a records holder created for the same id. Status is worked out from the
 * dates when the card is built and again whenever the expiry date is set. updateStatusExp can
 * force EXPIRED without any date check. Equality and hashing use the id alone.
 */
package com.zennenia.tc.guests;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;

import java.util.Date;

public class GuestCard {
	public GuestCard(int id, PersonalDataItem xData, Date xDateCre, Date xDateExp, String sGuestName, int applNumber) {
		this.id = id;
		data = xData;
		dateCre = xDateCre;
		dateExp = xDateExp;
		guestName = sGuestName;
		this.applNumber = applNumber;
		updateStatus();
		// The records holder is created once per card and keyed by the card id.
		recordsHolder = new GuestRecordsHolder(id);
	}
	
	public final int getId() {
		return id;
	}

	/**
	 * Falls back to a localized no-data text when no personal data is linked.
	 */
	public final String getName() {
		if (data == null)
			return NO_DATA;
		return data.name;
	}
	
	public PersonalDataItem getDataItem() {
		if (data == null)
			return null;
		return data;
	}
	
	public final Date getDateCre() {
		return dateCre;
	}
	
	/**
	 * Status is not recomputed here, only in setDateExp.
	 */
	public final void setDateCre(Date xDateCre) {
		dateCre = xDateCre;
	}
	
	public final Date getDateExp() {
		return dateExp;
	}
	
	public final void setDateExp(Date xDateExp) {
		dateExp = xDateExp;
		updateStatus();
	}
	
	public final String getGuestName() {
		return guestName;
	}
	
	public final void setGuestName(String sName) {
		guestName = sName;
	}
	
	public final Status getStatus() {
		return status;
	}
	
	public int getApplNumber() {
		return applNumber;
	}
	
	public void setApplNumber(int applNumber) {
		this.applNumber = applNumber;
	}
	
	public final GuestRecordsHolder getRecordsHolder() {
		return recordsHolder;
	}
	
	/**
	 * Sets EXPIRED regardless of the dates, and stays so until setDateExp recomputes the status.
	 */
	public final void updateStatusExp() {
		status = Status.EXPIRED;
	}
	
	@Override
	public boolean equals(Object xObj) {
		GuestCard xCard = (GuestCard) xObj;
		if (xCard == null)
			return false;
		return (id == xCard.getId());
	}
	
	@Override
	public int hashCode() {
		return id;
	}
	
	/**
	 * Each constant's toString returns the localized label, for display.
	 */
	public enum Status {
		ACTIVE {
			@Override
			public final String toString() {
				return Common.getStr("Guests.Status.Active");
			}
		},
		EXPIRED {
			@Override
			public final String toString() {
				return Common.getStr("Guests.Status.Expired");
			}
		},
		CLOSED {
			@Override
			public final String toString() {
				return Common.getStr("Guests.Status.Closed");
			}
		};
	}
	
	/**
	 * A missing creation date means CLOSED, even if an expiry date is set. A null expiry date
	 * counts as never expiring, so the status is ACTIVE.
	 */
	protected void updateStatus() {
		if (dateCre == null) {
			status = Status.CLOSED;
		} else if ((dateExp != null) && dateExp.before(new Date())) {
			status = Status.EXPIRED;
		} else {
			status = Status.ACTIVE;
		}
	}
	
	protected PersonalDataItem data = null;
	protected Date dateCre = null;
	protected Date dateExp = null;
	protected String guestName = null;
	protected Status status = Status.ACTIVE;
	protected int id = -1;
	protected int applNumber;
	protected GuestRecordsHolder recordsHolder = null;
	
	/**
	 * Resolved once, when the class is loaded.
	 */
	protected final static String NO_DATA = Common.getStr("Guests.NoData");
}
