/*
 * Holds one guest binding: its own id, the card id, the creation, finish and expiry dates, and the
 * guest name. The ids and creation date are set only by the constructor, while the finish date,
 * expiry and name have setters. Equality compares record ids only.
 */
package com.zennenia.tc.guests;

import java.util.Date;

public class GuestRecord
{
	public final int getId()
	{
		return id;
	}

	public final int getCardId()
	{
		return cardId;
	}

	public final Date getDateCre()
	{
		return dateCre;
	}

	public final Date getDateFin()
	{
		return dateFin;
	}

	public final void setDateFin( Date xDateFin )
	{
		dateFin = xDateFin;
	}

	public final Date getDateExp()
	{
		return dateExp;
	}

	public final void setDateExp( Date xDateExp )
	{
		dateExp = xDateExp;
	}

	public final String getGuestName()
	{
		return guestName;
	}

	public final void setGuestName( String sName )
	{
		guestName = sName;
	}

	protected GuestRecord(
		int id,
		int cardId,
		Date dateCre,
		Date dateFin,
		Date dateExp,
		String guestName
	)
	{
		this.id = id;
		this.cardId = cardId;
		this.dateCre = dateCre;
		this.dateFin = dateFin;
		this.dateExp = dateExp;
		this.guestName = guestName;
	}

	/**
	 * Compares only ids, so records with different dates or names can still be equal; null gives
	 * false.
	 */
	@Override
	public boolean equals( Object xObj )
	{
		GuestRecord xRec = null;
		if( xObj != null )
		{
			xRec = (GuestRecord)xObj;
		}
		if( xRec != null )
		{
			return( id == xRec.getId() );
		}
		return false;
	}

	protected int id;
	protected int cardId;
	protected Date dateCre;
	protected Date dateFin;
	protected Date dateExp;
	protected String guestName;
}
