/*
 * Loads guest cards from the database into an in-memory list, keeps that list sorted, and updates
 * it as cards are issued, taken back or changed. updateFromDb stores the chosen Filter and text
 * filter, then updateCardsFromDb runs the filter's SQL. It skips rows rejected by the
 * personal-data prefilter or by the text filter, builds GuestCard objects and sorts them. Sorting
 * uses the current SortMode and SortDirection, combined in a GuestCardsComparator subclass; the
 * reload and the three card event methods all end with doSort. The event methods use the stored
 * filter to decide whether to update an entry in place, add one or drop it.
 */
package com.zennenia.tc.guests;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.PersonalDataFilter;
import com.zennenia.tc.personal.ReportRestrictionDepPrefilter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class GuestCardsHolder
{
	/**
	 * Each filter supplies the query that selects rows and a predicate that says whether a card
	 * may stay listed after it is taken back. The ONLY_ACTIVE variants select open bindings
	 * (DATEFIN IS NULL) of available cards, joined to the issuing employee's name and the
	 * application number. The ALL variants add free cards that have no open binding. Every query
	 * yields the same eight columns in the same order, which both UNION and updateCardsFromDb rely
	 * on.
	 */
	public enum Filter
	{
		ONLY_ACTIVE
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.Filter.OnlyActive" );
			}
			@Override
			public final String getSql()
			{
				return
					  "SELECT "
					+     "GUESTBINDINGS.CARD_ID AS CARD_ID, "
					+     "GUESTBINDINGS.DATECRE AS DATECRE, "
					+     "GUESTBINDINGS.DATEFIN AS DATEFIN, "
					+     "GUESTBINDINGS.NAME AS NAME, "
					+     "GUESTBINDINGS.DATEEXP AS DATEEXP, "
					+     "GUESTBINDINGS.TYPE AS TYPE, "
					+     "PERSONAL.NAME AS EMP_NAME, "
					+     "GSTAPPL.NUMBER AS NUMBER "
					+ "FROM "
					+     "GUESTBINDINGS "
					+ "LEFT JOIN "
					+     "PERSONAL ON GUESTBINDINGS.EMP_ID=PERSONAL.ID "
					+ "LEFT JOIN "
					+     "GSTAPPL ON GUESTBINDINGS.APPL_ID=GSTAPPL.ID "
					+ "WHERE "
					+     "DATEFIN IS NULL "
					+     "AND CARD_ID IN "
					+         "(SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE')";
			}
			@Override
			public final boolean isItemFiltered( GuestCard xItem )
			{
				// Under an active-only filter, a card whose status is CLOSED after being taken
				// back no longer belongs in the list.
				return xItem.getStatus() != GuestCard.Status.CLOSED;
			}
		},
		ALL
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.Filter.AllCards" );
			}
			@Override
			public final String getSql()
			{
				// The second SELECT puts ID and NAME in the CARD_ID and NAME positions; UNION
				// takes its column names from the first SELECT, so these rows read back as CARD_ID
				// and NAME with null dates, TYPE and NUMBER.
				return ONLY_ACTIVE.getSql() + " UNION "
					+ "SELECT "
					+     "ID, "
					+     "NULL, "
					+     "NULL, "
					+     "NAME, "
					+     "NULL, "
					+     "NULL, "
					+     "NULL, "
					+     "NULL "
					+ "FROM "
					+     "PERSONAL "
					+ "WHERE "
					+    "TYPE='EMP' "
					+     "AND "
					+     "EMP_TYPE='GUEST' "
					+     "AND "
					+     "STATUS='AVAILABLE' "
					+     "AND NOT "
					+     "ID IN "
					+         "(SELECT CARD_ID FROM GUESTBINDINGS WHERE DATEFIN IS NULL)";
			}
			@Override
			public final boolean isItemFiltered( GuestCard xItem )
			{
				// Free cards are listed under this filter, so a taken-back card stays in the list.
				return true;
			}
		},
		ONLY_ACTIVE_GUEST_CARD
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.Filter.OnlyGuestCards" );
			}
			@Override
			public final String getSql()
			{
				return
					  "SELECT "
					+     "GUESTBINDINGS.CARD_ID AS CARD_ID, "
					+     "GUESTBINDINGS.DATECRE AS DATECRE, "
					+     "GUESTBINDINGS.DATEFIN AS DATEFIN, "
					+     "GUESTBINDINGS.NAME AS NAME, "
					+     "GUESTBINDINGS.DATEEXP AS DATEEXP, "
					+     "GUESTBINDINGS.TYPE AS TYPE, "
					+     "PERSONAL.NAME AS EMP_NAME, "
					+     "GSTAPPL.NUMBER AS NUMBER "
					+ "FROM "
					+     "GUESTBINDINGS "
					+ "LEFT JOIN "
					+     "PERSONAL ON GUESTBINDINGS.EMP_ID=PERSONAL.ID "
					+ "LEFT JOIN "
					+     "GSTAPPL ON GUESTBINDINGS.APPL_ID=GSTAPPL.ID "
					+ "WHERE "
					+     "DATEFIN IS NULL "
					+     "AND CARD_ID IN "
					+         "(SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND EMP_TYPE='GUEST')";
			}
			@Override
			public final boolean isItemFiltered( GuestCard xItem )
			{
				return xItem.getStatus() != GuestCard.Status.CLOSED;
			}
		},
		ONLY_ACTIVE_QR_CODE
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.Filter.OnlyQrCodes" );
			}
			@Override
			public final String getSql()
			{
				return
					  "SELECT "
					+     "GUESTBINDINGS.CARD_ID AS CARD_ID, "
					+     "GUESTBINDINGS.DATECRE AS DATECRE, "
					+     "GUESTBINDINGS.DATEFIN AS DATEFIN, "
					+     "GUESTBINDINGS.NAME AS NAME, "
					+     "GUESTBINDINGS.DATEEXP AS DATEEXP, "
					+     "GUESTBINDINGS.TYPE AS TYPE, "
					+     "PERSONAL.NAME AS EMP_NAME, "
					+     "GSTAPPL.NUMBER AS NUMBER "
					+ "FROM "
					+     "GUESTBINDINGS "
					+ "LEFT JOIN "
					+     "PERSONAL ON GUESTBINDINGS.EMP_ID=PERSONAL.ID "
					+ "LEFT JOIN "
					+     "GSTAPPL ON GUESTBINDINGS.APPL_ID=GSTAPPL.ID "
					+ "WHERE "
					+     "DATEFIN IS NULL "
					+     "AND CARD_ID IN "
					+         "(SELECT ID FROM PERSONAL WHERE STATUS='AVAILABLE' AND EMP_TYPE='QR_CODE')";
			}
			@Override
			public final boolean isItemFiltered( GuestCard xItem )
			{
				return xItem.getStatus() != GuestCard.Status.CLOSED;
			}
		},
		ALL_CARDS
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.Filter.AllCards" );
			}
			@Override
			public final String getSql()
			{
				return ONLY_ACTIVE_GUEST_CARD.getSql() + " UNION "
					+ "SELECT "
					+     "ID, "
					+     "NULL, "
					+     "NULL, "
					+     "NAME, "
					+     "NULL, "
					+     "NULL, "
					+     "NULL, "
					+     "NULL "
					+ "FROM "
					+     "PERSONAL "
					+ "WHERE "
					+    "TYPE='EMP' "
					+     "AND "
					+     "EMP_TYPE='GUEST' "
					+     "AND "
					+     "STATUS='AVAILABLE' "
					+     "AND NOT "
					+     "ID IN "
					+         "(SELECT CARD_ID FROM GUESTBINDINGS WHERE DATEFIN IS NULL)";
			}
			@Override
			public final boolean isItemFiltered( GuestCard xItem )
			{
				return true;
			}
		},
		ALL_QR_CODES
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.Filter.AllCards" );
			}
			@Override
			public final String getSql()
			{
				return ONLY_ACTIVE_QR_CODE.getSql() + " UNION "
					+ "SELECT "
					+     "ID, "
					+     "NULL, "
					+     "NULL, "
					+     "NAME, "
					+     "NULL, "
					+     "NULL, "
					+     "NULL, "
					+     "NULL "
					+ "FROM "
					+     "PERSONAL "
					+ "WHERE "
					+    "TYPE='EMP' "
					+     "AND "
					+     "EMP_TYPE='QR_CODE' "
					+     "AND NOT "
					+     "ID IN "
					+         "(SELECT CARD_ID FROM GUESTBINDINGS WHERE DATEFIN IS NULL)";
			}
			@Override
			public final boolean isItemFiltered( GuestCard xItem )
			{
				return true;
			}
		};
		abstract String getSql();
		/**
		 * Returning true keeps the item in the list; guestCardTaken removes it on false.
		 */
		abstract boolean isItemFiltered( GuestCard xItem );
	}

	/**
	 * Maps each sort key to a comparator built for a given direction; doSort asks for a new
	 * comparator on every sort.
	 */
	public enum SortMode
	{
		BY_CARD_NAME
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.SortMode.ByCardName" );
			}
			@Override
			public final Comparator<GuestCard> getComparator( SortDirection xDir )
			{
				return new CardNameComparator( xDir );
			}
		},
		BY_DATE_CRE
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.SortMode.ByDateCre" );
			}
			@Override
			public final Comparator<GuestCard> getComparator( SortDirection xDir )
			{
				return new DateCreComparator( xDir );
			}
		},
		BY_GUEST_NAME
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.SortMode.ByGuestName" );
			}
			@Override
			public final Comparator<GuestCard> getComparator( SortDirection xDir )
			{
				return new GuestNameComparator( xDir );
			}
		},
		BY_REMAINING_TIME
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.SortMode.ByRemainingTime" );
			}
			@Override
			public final Comparator<GuestCard> getComparator( SortDirection xDir )
			{
				return new RemainingTimeComparator( xDir );
			}
		},
		BY_APPL_NUMBER
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.SortMode.ByApplNumber" );
			}
			@Override
			public final Comparator<GuestCard> getComparator( SortDirection xDir )
			{
				return new ApplNumberComparator( xDir );
			}
		};
		public abstract Comparator<GuestCard> getComparator( SortDirection xDir );
	}

	public enum SortDirection
	{
		ASCENDING
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.SortDirection.Ascending" );
			}
			@Override
			public final int getMultiplier()
			{
				return 1;
			}
		},
		DESCENDING
		{
			@Override
			public final String toString()
			{
				return Common.getStr( "Guests.SortDirection.Descending" );
			}
			@Override
			public final int getMultiplier()
			{
				return -1;
			}
		};
		/**
		 * 1 keeps the sign from realCompare, and -1 reverses it.
		 */
		public abstract int getMultiplier();
	}

	/**
	 * Splits a comparison into realCompare, the key of the sort mode, which the direction can
	 * reverse, and additionalCompare, a tie-break that is never reversed. Example: DESCENDING with
	 * realCompare giving 3 returns -3, but if realCompare gives 0 the tie-break result is returned
	 * unchanged in either direction.
	 */
	protected static abstract class GuestCardsComparator
		implements Comparator<GuestCard>
	{
		public GuestCardsComparator( SortDirection xDir )
		{
			sortDir = xDir;
		}

		@Override
		public int compare( GuestCard x1, GuestCard x2 )
		{
			int iResult = realCompare( x1, x2 );
			if( iResult != 0 )
			{
				return iResult * sortDir.getMultiplier();
			}
			return additionalCompare( x1, x2 );
		}

		public abstract int realCompare( GuestCard x1, GuestCard x2 );

		/**
		 * Puts cards with a creation date (issued) before cards without one, then orders by card
		 * name. Example: issued versus free returns -1, so the issued card comes first; two issued
		 * or two free cards fall through to the name comparison.
		 */
		protected int additionalCompare( GuestCard x1, GuestCard x2 )
		{
			Date xDate1 = x1.getDateCre();
			Date xDate2 = x2.getDateCre();
			if( ( xDate1 == null ) && ( xDate2 != null ) )
			{
				return 1;
			}
			if( ( xDate1 != null ) && ( xDate2 == null ) )
			{
				return -1;
			}
			return x1.getName().compareTo( x2.getName() );
		}

		protected SortDirection sortDir;
	}

	private enum TextFilterType {

		NO_FILTER,
		BY_GUEST_NAME,
		BY_GUEST_NAME_AND_GUEST_CARD_NUMBER,
		BY_GUEST_NAME_AND_GUEST_CARD_NUMBER_RANGE
	}

	/**
	 * Requires a non-null string. Empty gives NO_FILTER, "12" gives a card number, "5-20" gives a
	 * range, and anything else, such as "-" or "05", becomes a guest name search.
	 */
	private static TextFilterType identifyTextFilterType(String textFilter) {

		if (textFilter.isEmpty()) {

			return TextFilterType.NO_FILTER;
		}

		if (textFilter.matches("^[1-9]\\d*$")) { // Note that leading zeros are not allowed

			return TextFilterType.BY_GUEST_NAME_AND_GUEST_CARD_NUMBER;
		}

		// Only the lower bound must start with 1-9; the upper bound may start with zero, so "3-05"
		// still counts as a range.
		if (textFilter.matches("^[1-9]\\d*-[0-9]\\d*$")) {

			return TextFilterType.BY_GUEST_NAME_AND_GUEST_CARD_NUMBER_RANGE;
		}

		return TextFilterType.BY_GUEST_NAME;
	}

	protected static class CardNameComparator
		extends GuestCardsComparator
	{
		public CardNameComparator( SortDirection xDir )
		{
			super( xDir );
		}

		@Override
		public final int realCompare( GuestCard x1, GuestCard x2 )
		{
			return x1.getName().compareTo( x2.getName() );
		}
	}

	protected static class DateCreComparator
		extends GuestCardsComparator
	{
		public DateCreComparator( SortDirection xDir )
		{
			super( xDir );
		}

		@Override
		public int realCompare( GuestCard x1, GuestCard x2 )
		{
			Date xDate1 = x1.getDateCre();
			Date xDate2 = x2.getDateCre();
			// A pair involving a card without a creation date ties here, so the tie-break places
			// issued cards first whatever the direction.
			if( ( xDate1 == null ) || ( xDate2 == null ) )
			{
				return 0;
			}
			return xDate1.compareTo( xDate2 );
		}
	}

	protected static class GuestNameComparator
		extends GuestCardsComparator
	{
		public GuestNameComparator( SortDirection xDir )
		{
			super( xDir );
		}

		@Override
		public final int realCompare( GuestCard x1, GuestCard x2 )
		{
			// Cards without a creation date have a null guest name, because updateCardsFromDb
			// clears it, so such pairs are left to the tie-break.
			if( ( x1.getDateCre() == null ) || ( x2.getDateCre() == null ) )
			{
				return 0;
			}
			return x1.getGuestName().compareTo( x2.getGuestName() );
		}
	}

	protected static class RemainingTimeComparator
		extends GuestCardsComparator
	{
		public RemainingTimeComparator( SortDirection xDir )
		{
			super( xDir );
		}

		@Override
		public final int realCompare( GuestCard x1, GuestCard x2 )
		{
			Date xDate1 = x1.getDateExp();
			Date xDate2 = x2.getDateExp();
			// An earlier expiry compares lower, so ASCENDING lists the soonest-expiring cards
			// first; a missing expiry ties.
			if( ( xDate1 == null ) || ( xDate2 == null ) )
			{
				return 0;
			}
			if( xDate1.after( xDate2 ) )
			{
				return 1;
			}
			if( xDate1.before( xDate2 ) )
			{
				return -1;
			}
			return 0;
		}
	}

	protected static class ApplNumberComparator
		extends GuestCardsComparator
	{
		public ApplNumberComparator( SortDirection xDir )
		{
			super( xDir );
		}

		@Override
		public final int realCompare( GuestCard x1, GuestCard x2 )
		{
			// Rows with a NULL NUMBER column were read with getInt, which gives 0, so free cards
			// sort as application number 0.
			int x1ApplNumber = x1.getApplNumber();
			int x2ApplNumber = x2.getApplNumber();
			return Integer.compare(x1ApplNumber, x2ApplNumber);
		}
	}

	public final int getCardsCount()
	{
		return data.size();
	}

	public final GuestCard getCard( int index )
	{
		return data.get( index );
	}

	public final int indexOf( GuestCard xCard )
	{
		return data.indexOf( xCard );
	}

	/**
	 * Linear search over the current list; returns the first card with that id, or null if none.
	 */
	public GuestCard getById( int iId )
	{
		GuestCard xResult = null;
		for( Iterator<GuestCard> xIter = data.iterator(); xIter.hasNext(); )
		{
			GuestCard xCard = xIter.next();
			if( xCard.getId() == iId )
			{
				xResult = xCard;
				break;
			}
		}
		return xResult;
	}

	/**
	 * Reloading personal data first means the per-row lookups in updateCardsFromDb see current
	 * data. The filter and text are stored and used again by later event calls.
	 */
	public void updateFromDb( Filter xFilter, boolean bUpdatePersonal, String xFilterString )
	{
		if( bUpdatePersonal )
		{
			Database.getPersonalDataHolder().updateFromDb();
		}
		filter = xFilter;
		filterString = xFilterString;
		updateCardsFromDb();
	}

	/**
	 * Passing false lets a caller change both mode and direction and then sort only once.
	 */
	public void setSortMode( SortMode xMode, boolean bDoSort )
	{
		sortMode = xMode;
		if( bDoSort )
		{
			doSort();
		}
	}

	public void setSortDirection( SortDirection xDir, boolean bDoSort )
	{
		sortDir = xDir;
		if( bDoSort )
		{
			doSort();
		}
	}

	public GuestCard guestCardIssued(
		int iCardId,
		Date xDateCre,
		Date xDateExp,
		String sName,
		int applNumber
	)
	{
		GuestCard xResult = null;
		// Under ALL, ALL_CARDS and ALL_QR_CODES, free cards are already in the list, so the
		// existing entry is updated. With any other filter, or if the card is absent, a new entry
		// is added.
		if( ( filter == Filter.ALL ) || ( filter == Filter.ALL_CARDS ) || ( filter == Filter.ALL_QR_CODES ) )
		{
			xResult = getById( iCardId );
		}
		if( xResult != null )
		{
			xResult.setDateCre( xDateCre );
			xResult.setGuestName( sName );
			xResult.setDateExp( xDateExp );
			xResult.updateStatus();
		}
		else
		{
			// Uses personal data for the card from the holder; applNumber is only used when a new
			// entry is created here.
			PersonalDataItem xItem = Database.getPersonalDataHolder().getById( iCardId );
			xResult = new GuestCard( iCardId, xItem, xDateCre, xDateExp, sName, applNumber );
			data.add( xResult );
		}
		doSort();
		return xResult;
	}

	/**
	 * index is the card's position in the current sorted list. The card is cleared and its status
	 * recomputed, and it is removed before re-sorting, so the index still points at the same card.
	 */
	public void guestCardTaken( int index )
	{
		GuestCard xItem = data.get( index );
		xItem.setDateCre( null );
		xItem.setGuestName( null );
		xItem.setDateExp( null );
		xItem.updateStatus();
		if( !filter.isItemFiltered( xItem ) )
		{
			data.remove( index );
		}
		doSort();
	}

	/**
	 * Matches by id and copies the creation date, guest name and expiry; an unknown id changes
	 * nothing except the sort.
	 */
	public void guestCardChanged( GuestCard xGuestCard )
	{
		GuestCard card = getById( xGuestCard.getId() );
		if( card != null )
		{
			card.setDateCre( xGuestCard.getDateCre() );
			card.setGuestName( xGuestCard.getGuestName() );
			card.setDateExp( xGuestCard.getDateExp() );
			card.updateStatus();
		}
		doSort();
	}

	protected void updateCardsFromDb()
	{
		// Clearing first means a null filter or a failed query leaves no stale cards behind.
		data.clear();

		if( filter == null )
		{
			return;
		}

		SqlConnection xSqlConnection = null;

		try
		{
			// The connection is released in finally, whether the loop completes or throws.
			xSqlConnection = SqlPool.alloc();
			ResultSet xResult = xSqlConnection.query( filter.getSql() );
			while( xResult.next() )
			{
				int iCardId = xResult.getInt( "CARD_ID" );
				PersonalDataItem xItem = Database.getPersonalDataHolder().getById( iCardId );
				// Rows whose personal item the report restriction prefilter rejects are skipped
				// before any other work.
				if( !personalFilter.isFiltered( xItem ) )
				{
					continue;
				}
				Date xDateFin = xResult.getTimestamp( "DATEFIN" );
				Date xDateCre = xResult.getTimestamp( "DATECRE" );
				Date xDateExp = xResult.getTimestamp( "DATEEXP" );
				String sName = Common.bytesToStr( xResult.getBytes( "NAME" ) );
				String type = xResult.getString( "TYPE" );
				int applNumber = xResult.getInt( "NUMBER" );

				// Bindings of type "EMP" show the joined employee's name instead of the binding's
				// own NAME.
				if( "EMP".equals( type ) )
				{
					sName = Common.bytesToStr( xResult.getBytes( "EMP_NAME" ) );
				}
				// A finished binding is treated as a free card: clearing the creation date also
				// clears the guest name and expiry below.
				if( xDateFin != null )
				{
					xDateCre = null;
				}
				if( xDateCre == null )
				{
					sName = null;
					xDateExp = null;
				}
				// The text filter sees the personal item's card name and the guest name after
				// clearing, so a free card matches only by card number or by "-".
				if( !doesObjectMatchTextFilter( filterString, xItem.isGuest(), xItem.name, sName ) )
				{
					continue;
				}
				data.add(
					new GuestCard( iCardId, xItem, xDateCre, xDateExp, sName, applNumber )
				);
			}
		}
		catch( SQLException xE )
		{
			// Cards added before the error remain in data, because nothing clears the list here.
			Common.log( "Error accessing DB: " + xE );
			Common.fatalError(
				MainWindow.get(),
				Common.getStr( "Common.fatalErrorMessage" )
			);
		}
		finally
		{
			SqlPool.release( xSqlConnection );
		}

		doSort();
	}

	/**
	 * Returns whether a card passes the text filter. A number matches guest cards whose name ends
	 * with "№ " plus that number, for example "Card № 12" with "12". A range keeps guest cards
	 * whose number lies within the bounds, inclusive. Non-guest cards, card names without a
	 * number, and non-matching cards fall back to a guest name search.
	 */
	private static boolean doesObjectMatchTextFilter(String textFilter, boolean isGuest, String guestCardName, String guestName) {

		TextFilterType textFilterType = identifyTextFilterType(textFilter);

		if (textFilterType == TextFilterType.NO_FILTER) {

			return true;
		}

		if (textFilterType == TextFilterType.BY_GUEST_NAME_AND_GUEST_CARD_NUMBER) {

			// The filter is digits only, so it is literal in the pattern; "12" does not match "№
			// 112", because "№ " must come directly before it.
			if (guestCardName.matches("^.*№ " + textFilter + "$") && isGuest) {

				return true;
			}
			else {

				return filterByGuestName(textFilter, guestName);
			}
		}

		if (textFilterType == TextFilterType.BY_GUEST_NAME_AND_GUEST_CARD_NUMBER_RANGE) {

			if (guestCardName.matches("^.*№ [1-9]\\d*$") && isGuest) {

				// Takes the digits after the last "№ " and splits the range at the hyphen. With
				// "5-20", card № 25 is outside and survives only if its guest name contains
				// "5-20", while card № 7 falls through to return true. Digit strings beyond int
				// range make parseInt throw NumberFormatException.
				int cardNumber = Integer.parseInt(guestCardName.substring(guestCardName.lastIndexOf("№ ") + 2));
				if (cardNumber > Integer.parseInt(textFilter.substring(textFilter.indexOf("-") + 1)) || cardNumber < Integer.parseInt(textFilter.substring(0, textFilter.indexOf("-")))) {

					if (!filterByGuestName(textFilter, guestName)) {

						return false;
					}
				}
			}
			else {

				return filterByGuestName(textFilter, guestName);
			}
		}

		if (textFilterType == TextFilterType.BY_GUEST_NAME) {

			if (!filterByGuestName(textFilter, guestName)) {

				return false;
			}
		}

		return true;
	}

	/**
	 * Case-insensitive substring match on the guest name. The filter "-" alone matches cards with
	 * no guest name, and any other filter rejects them.
	 */
	private static boolean filterByGuestName(String textFilter, String guestName) {

		if (guestName == null && textFilter.equals("-")) {

			return true;
		}

		return guestName != null && guestName.toLowerCase().contains(textFilter.toLowerCase());
	}

	/**
	 * Collections.sort is stable, so cards that compare equal keep their previous relative order.
	 */
	protected void doSort()
	{
		Comparator<GuestCard> xComparator = sortMode.getComparator( sortDir );
		Collections.sort( data, xComparator );
	}

	/**
	 * Backs the index-based accessors; indices change after every sort.
	 */
	protected ArrayList<GuestCard> data = new ArrayList<GuestCard>();
	protected SortMode sortMode = SortMode.BY_REMAINING_TIME;
	protected SortDirection sortDir = SortDirection.ASCENDING;
	/**
	 * A null filter makes a reload leave the list empty.
	 */
	protected Filter filter = Filter.ONLY_ACTIVE;
	protected String filterString = "";
	/**
	 * Used to check each row's personal item while loading.
	 */
	private final PersonalDataFilter personalFilter = new ReportRestrictionDepPrefilter();
}
