/*
 * Builds a spreadsheet report listing the items of one pay menu. setPayMenuItem stores the menu,
 * then generateReport starts an XL report and copies each item's name, number, unit and cost text
 * into records. It sorts them by name and then number, writes a HEAD row and one ROW per record,
 * and ends and opens the report. toBeTerminated is checked while collecting and while writing, so
 * a stop request cuts a loop short but still reaches endReport.
 */
package com.zennenia.tc.paymenutab;

import com.zennenia.tc.Common;
import com.zennenia.tc.pay.PayMenu;
import com.zennenia.tc.pay.PayMenuItem;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * Excel report for a PayMenu
 */
public class MenuReporter extends Reporter
{

	/**
	 * Must be set through setPayMenuItem before generateReport runs, which reads it without a null
	 * check.
	 */
	private PayMenu menu;
	private Vector<PayMenuItem> items;
	

	/**
	 * The only constructor
	 */
	protected MenuReporter() 
	{
		super(false);
	}
	
	private class PayMenuItemReportRecord
	{
		String itemName;
		String number;
		String unit;
		String cost;
	}
	
	/**
	 * Filled by generateReport and read by dumpResult; sortData reorders it in place between the
	 * two.
	 */
	private Vector<PayMenuItemReportRecord> itemRecords = new Vector<PayMenuItemReportRecord>();
	
	/**
	 * Inner implementation of report
	 * @throws ReportingException
	 * @throws EndRequest
	 */
	@Override
	protected void generateReport() 
		throws 
		ReportingException,
		com.zennenia.tc.reports.xl.XlReportWriter.EndRequest
	{
		beginReport(Destination.DEST_XL, "menu");
		
		items = menu.getItems();
		for(PayMenuItem x : items)
		{
			if (toBeTerminated())
			{
				break;
			}
			PayMenuItemReportRecord record = new PayMenuItemReportRecord();
			record.itemName = x.getName();
			record.number = x.getNumber();
			record.unit = x.getUnitName();
			// Only fixed-cost items show their first cost parameter; every other cost type shows a
			// notation string from the resources.
			record.cost = (x.getCostType() == PayMenuItem.CostType.FIXED) ? x.getCostParam1() : Common.getStr("PayMenuTab.ItemParams.Cost.ByParam.Notation");
			
			itemRecords.add(record);
		}
		
		// Sorting runs after the whole list is collected, so rows are written in name order rather
		// than menu order.
		sortData();
		
		dumpResult();
		
		endReport();
		
		openReport();
	}
	
	/**
	 * Set menu to be reported
	 * @param menu
	 * @throws ReportingException
	 */
	void setPayMenuItem(PayMenu menu)
		throws ReportingException
	{
		this.menu = menu;
	}

	/**
	 * Write the report header row
	 * @throws ReportingException
	 * @throws EndRequest
	 */
	protected void dumpHead() 
		throws 
		com.zennenia.tc.reports.fw.ReportingException, 
		com.zennenia.tc.reports.xl.XlReportWriter.EndRequest
	{
		String sName = menu.getName();
		String startDate = Common.dateToStr(menu.getStartDate());
		String endDate = Common.dateToStr(menu.getEndDate());
		xlWriter.beginRow("HEAD");
		xlWriter.setValue("CREATION", Common.dateToStr(new Date()));
		xlWriter.setValue("MENU_NAME", sName);
		xlWriter.setValue("START_DATE", startDate);
		xlWriter.setValue("END_DATE", endDate);
		xlWriter.endRow();
	}

	/**
	 * Dump data to be reported.
	 * @throws EndRequest
	 */
	void dumpResult() 
		throws 
		XlReportWriter.EndRequest
	{
		try
		{
			// The header row is written before any item row, so it comes first in the sheet.
			dumpHead();			
			for (PayMenuItemReportRecord item : itemRecords)
			{
				if (toBeTerminated())
				{
					break;
				}
				xlWriter.beginRow("ROW");
				xlWriter.setValue("NAME", item.itemName);
				xlWriter.setValue("NUMBER", item.number);
				xlWriter.setValue("UNIT", item.unit);
				xlWriter.setValue("COST", item.cost);
				xlWriter.endRow();
			}
		}
		catch (ReportingException xE)
		{
			// A ReportingException is logged and stops the remaining rows, but it is not rethrown,
			// so generateReport still goes on to endReport.
			Common.logException(xE);
		}
	}


	/**
	 * Sort records by item name, then by number
	 */
	private void sortData()
	{
		Comparator<PayMenuItemReportRecord> comparator = null;
		comparator = new Comparator<PayMenuItemReportRecord>()
			{
				@Override
				public int compare(PayMenuItemReportRecord x1, PayMenuItemReportRecord x2)
				{
						// Names and numbers compare as text, so ("Tea", "10") sorts before ("Tea",
						// "2").
						int compareByName = x1.itemName.compareTo(x2.itemName);
						return (compareByName == 0) ? x1.number.compareTo(x2.number) : compareByName;
				}				
			};
		if (comparator != null)
		{
			Collections.sort(itemRecords, comparator);
		}
	}
}
