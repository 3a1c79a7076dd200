/*
 * Prints a payment receipt for a PayLogDetails record on a narrow roll printer through
 * java.awt.print. printCheck advances the global PAY_CHECK_NUMBER and picks the printer named by
 * CheckActivePrinter, or else the system default. It then sizes a page CheckWidth+1 mm wide with a
 * height derived from the item count, and hands a PrintInterface to a PrinterJob. The job calls
 * back print, which passes the stored values on to generateCheckToPrint to draw the whole receipt.
 * The layout works in 3 mm rows converted to points, so the height sum in printCheck and the rows
 * drawn in generateCheckToPrint must stay in step.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.tools.printer.PrintersManager;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Scanner;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

public class Check
{
	private static final double PT_IN_INCH = 72.0;
	private static final double MM_IN_INCH = 25.4;
	/**
	 * About 2.835 points per millimetre; every millimetre coordinate is multiplied by it before
	 * drawing.
	 */
	private static final double PT_IN_MM = PT_IN_INCH / MM_IN_INCH;
	
	/**
	 * Carries the receipt data from printCheck to the job's callback, since Printable.print
	 * receives only graphics, format and page index.
	 */
	private static class PrintInterface implements Printable
	{
		private PayLogDetails m_xDetailsRecord;
		private int m_iCheckNumber;
		private String m_sClientName;
		private String m_sClientTabId;
		private String m_sUserLogin;
		
		public PrintInterface()
		{
		}
		
		public void setDetailsRecord(
				PayLogDetails detailsRecord,
				int iCheckNumber,
				String sClientName,
				String sClientTabId,
				String sUserLogin)
        {
			m_xDetailsRecord = detailsRecord;
			m_iCheckNumber = iCheckNumber;
			m_sClientName = sClientName;
			m_sClientTabId = sClientTabId;
			m_sUserLogin = sUserLogin;
        }
		
		@Override
		public int print(Graphics graphicsObj, PageFormat pageForm, int pageNo)
		{
			// The receipt always fits on one page, so any later index tells the job to stop.
			if (pageNo > 0) return Printable.NO_SUCH_PAGE;

			Graphics2D obj2D = (Graphics2D) graphicsObj;
			
			generateCheckToPrint(m_xDetailsRecord, m_iCheckNumber,
								 m_sClientName, m_sClientTabId,
								 m_sUserLogin, obj2D);
			
			return Printable.PAGE_EXISTS;
		}
	}
	
	/**
	 * Each row's baseline sits at (row * 3 + top margin) mm: row 1 separator, 2 centred login, 3
	 * separator, 4 date on the left and check number on the right, 5 onward client lines, then two
	 * rows per item starting at row 7, a separator and the bold total.
	 */
	private static void generateCheckToPrint(
			PayLogDetails detailsRecord,
			int iCheckNumber,
			String sClientName,
			String sClientTabId,
			String sUserLogin,
			Graphics2D obj2D)
	{
	    // Top Margin in mm
	    int iCheckTopMarginMM = Configuration.get().getValueInt("CheckTopMargin");
	    // Left Margin
	    int iCheckLeftMargin = Configuration.get().getValueInt("CheckLeftMargin");
	    // Right Margin
	    int iCheckRightMargin = Configuration.get().getValueInt("CheckRightMargin");
	    // Font size in mm
	    int iFontSizeInMM = 3;
	    
	    // Point size is (int)(2.835 * 3) = 8.
	    Font xFont = new Font("SansSerif", 
	    		Configuration.get().getValueBoolean("PayDeskCheckIsBold") ? 
	    				Font.BOLD : Font.PLAIN,
	    		(int)(PT_IN_MM * iFontSizeInMM));
	    obj2D.setFont(xFont);
	    
	    // Gen separator string
	    String sSeparator = new String();
	    double dWidthVisual = 0;
	    GlyphVector gv;
	    // Appends '*' one at a time until the drawn width reaches the printable width between the
	    // side margins; for example, a 58 mm check with 2 mm margins on each side needs about 54 *
	    // 2.835 = 153 pt of stars.
	    do
	    {
	    	sSeparator += "*";
	    	gv = xFont.createGlyphVector(obj2D.getFontRenderContext(), sSeparator);
	    	dWidthVisual = gv.getVisualBounds().getWidth();
	    } while (dWidthVisual  < PT_IN_MM * (Configuration.get().getValueInt("CheckWidth")
	    		- iCheckLeftMargin - iCheckRightMargin));
	    
	    obj2D.drawString(sSeparator, (float)(iCheckLeftMargin * PT_IN_MM),
	    		(float)((iFontSizeInMM + iCheckTopMarginMM) * PT_IN_MM));
	    
	    // Draw user login (centered)
	    gv = xFont.createGlyphVector(obj2D.getFontRenderContext(), sUserLogin);
	    dWidthVisual = gv.getVisualBounds().getWidth();
	    // Centred on the full check width with the margins ignored: x = width / 2 - text width /
	    // 2.
	    obj2D.drawString(sUserLogin, Math.round(PT_IN_MM * (double)
	    		Configuration.get().getValueInt("CheckWidth") / 2 - dWidthVisual / 2),
    		(float)((iFontSizeInMM * 2 + iCheckTopMarginMM) * PT_IN_MM));
	    
	    // Second Separator
	    obj2D.drawString(sSeparator, (float)(iCheckLeftMargin * PT_IN_MM),
	    		(float)((iFontSizeInMM * 3 + iCheckTopMarginMM) * PT_IN_MM));
	    
	    // Draw date & check number
	    obj2D.drawString(Common.dateToStrNoSec(
	    		new Date()),
	    		(float)(iCheckLeftMargin * PT_IN_MM),
	    		(float)((iFontSizeInMM * 4 + iCheckTopMarginMM) * PT_IN_MM));
	    
	    String sCurrentString = Common.getStr("CheckPrint.CheckNumber") + " " + 
				   String.valueOf(iCheckNumber);
	    
	    gv = xFont.createGlyphVector(obj2D.
	    		getFontRenderContext(), sCurrentString);
	    dWidthVisual = gv.getVisualBounds().getWidth();
	    
	    // Right-aligned: x is the inner edge of the right margin in points minus the text's visual
	    // width.
	    obj2D.drawString(
	    		sCurrentString,
	    		(float)((PT_IN_MM * (Configuration.get().getValueInt("CheckWidth")
	    				- iCheckRightMargin)) - dWidthVisual),
	    		(float)((iFontSizeInMM * 4 + iCheckTopMarginMM) *
	    		PT_IN_MM));
	    
	    // Print client info
	    int iAdditionalNamesLines = 0;
	    // With PAY_MULTIBILL at 0, one line "name (tabid)" is drawn; otherwise sClientName holds
	    // tab-separated lines, each drawn on its own row from row 5, and sClientTabId is not used.
	    if (Globals.get().getInt("PAY_MULTIBILL") == 0)
		    obj2D.drawString(String.format("%s (%s)",
		    		sClientName, sClientTabId),
		    	(float) (iCheckLeftMargin * PT_IN_MM), (float)((iFontSizeInMM * 5 +
		    		iCheckTopMarginMM) * PT_IN_MM));
	    else
	    {
	    	Scanner xScanner = new Scanner(sClientName);
	    	xScanner.useDelimiter("\t");
	    	while(xScanner.hasNext())
	    	{
	    		String sNameTabidLine = xScanner.next();
	    		if (sNameTabidLine != null)
	    		{
	    			obj2D.drawString(String.format("%s",
	    					sNameTabidLine),
	    						(float) (iCheckLeftMargin * PT_IN_MM),
	    						(float)((iFontSizeInMM * (5 + iAdditionalNamesLines) + iCheckTopMarginMM) *
	    								PT_IN_MM));
	    			iAdditionalNamesLines++;
	    		}
	    	}
	    	// Keeps only the rows past the first, which the fixed layout already reserves; three
	    	// names give 2.
	    	iAdditionalNamesLines--;
	    }
	    
	    // Item lines
	    int iYPos = 0;
	    // Items start 7 rows below the top margin, pushed further down by any extra client rows.
	    iCheckTopMarginMM += iFontSizeInMM * 7;
	    if (Globals.get().getInt("PAY_MULTIBILL") > 0)
	    	iCheckTopMarginMM += iFontSizeInMM * iAdditionalNamesLines;
	    
        SqlConnection xConnection = null;
	    
	    for (int iItem = 0; iItem < detailsRecord.getCount(); iItem++)
	    {
			sCurrentString = new String();
    	    
	        try
	        {
	        	// One pooled connection per item, handed back in the finally block on every pass.
	        	xConnection = SqlPool.alloc();
	        	ResultSet xSqlRes = xConnection.query(
	                    "SELECT SHORTNAME,NAME FROM PAYMENUITEMS WHERE id="
	                    + detailsRecord.getRow(iItem).itemId);
	            
	            xSqlRes.next();
	            
	            String shortName = Common.bytesToStr(xSqlRes.getBytes("SHORTNAME"));
	            String fullName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
	            // An empty short name falls back to the full name.
	            sCurrentString = shortName.length() != 0 ? shortName : fullName;
	            
	            xSqlRes.close();
	        }
	        catch (Exception xE)
	        {
	        	Common.logException(xE);
				Common.infoNoOwner(Common.getStr("Common.errorAccessingDb"));
				// A database error stops drawing here, so the remaining items and the total never
				// reach the page.
				return;
	        }
	        finally
	        {
	        	SqlPool.release(xConnection);
	        }
    	    
    	    // Item name
    	    obj2D.drawString(sCurrentString,
    	    		(float) (iCheckLeftMargin * PT_IN_MM),
    	    		(float) ((iFontSizeInMM * iYPos + iCheckTopMarginMM) *
    	    				PT_IN_MM));
    	    
    	    // Item cost
    	    if (detailsRecord.getRow(iItem).countValue % 1.0 == 0.0)
    	    	obj2D.drawString(String.format("%.2f * %.0f",
        	    		detailsRecord.getRow(iItem).costValue, detailsRecord.getRow(iItem).countValue),
        	    		(float)(iCheckLeftMargin * PT_IN_MM),
        	    		(float)((iFontSizeInMM * (iYPos + 1) +
        	    		iCheckTopMarginMM) * PT_IN_MM));
    	    else
    	    	obj2D.drawString(String.format("%.2f * %.2f",
            	    		detailsRecord.getRow(iItem).costValue, detailsRecord.getRow(iItem).countValue),
            	    		(float)(iCheckLeftMargin * PT_IN_MM),
            	    		(float)((iFontSizeInMM * (iYPos + 1) +
            	    		iCheckTopMarginMM) * PT_IN_MM));
    	    
            // Total cost for item
            sCurrentString = String.format("= %.2f", detailsRecord.getRow(iItem).costValue * detailsRecord.getRow(iItem).countValue);
    	    
    	    // Measured so the line total ends flush at the right margin, like the check number.
    	    gv = xFont.createGlyphVector(obj2D.
    	    		getFontRenderContext(), sCurrentString);
    	    dWidthVisual = gv.getVisualBounds().getWidth();
    	    
    	    obj2D.drawString(
    	    		sCurrentString,
	        		(float)((PT_IN_MM * (Configuration.get().getValueInt("CheckWidth")
	        				- iCheckRightMargin)) - dWidthVisual),
	        		(float)((iFontSizeInMM * (iYPos + 1) + iCheckTopMarginMM) *
	        				PT_IN_MM));
    	    
    	    // Two rows per item: the name, then price times count with the line total on the
    	    // right. Whole counts print without decimals (3.0 as "12.50 * 3") and others with two
    	    // (1.5 as "12.50 * 1.50").
    	    iYPos += 2;
	    }
	    
	    // Separator before the total
	    obj2D.drawString(sSeparator, (float)(iCheckLeftMargin * PT_IN_MM),
	    		(float)((iFontSizeInMM * iYPos + iCheckTopMarginMM) * PT_IN_MM));
	    
	    // Draw total
	    xFont = new Font("SansSerif", Font.BOLD,
	    		(int)(PT_IN_MM * iFontSizeInMM));
	    obj2D.setFont(xFont);
	    
	    // Measured with the bold font just set, so the right alignment fits the bold total.
	    gv = xFont.createGlyphVector(obj2D.
	    		getFontRenderContext(), String.format("= %.2f", detailsRecord.getTotal()));
	    dWidthVisual = gv.getVisualBounds().getWidth();
	    
	    String str = Common.getStr("CheckPrint.Sum");
	    
	    // The total sits one row below the separator; with n items that is row 2n+8 below the top
	    // margin, exactly the height printCheck reserves.
	    iYPos++;
	    obj2D.drawString(str,
	    		(float) (iCheckLeftMargin * PT_IN_MM),
	    		(float) ((iFontSizeInMM * iYPos + iCheckTopMarginMM) *
	    				PT_IN_MM));
	    obj2D.drawString(String.format("= %.2f", detailsRecord.getTotal()),
	    		(float)((PT_IN_MM * (Configuration.get().getValueInt("CheckWidth")
	    				- iCheckRightMargin)) - dWidthVisual),
	    		(float)((iFontSizeInMM * iYPos + iCheckTopMarginMM) *
	    				PT_IN_MM));
	}
	
	public static boolean printCheck(PayLogDetails detailsRecord,
			String sClientName, String sClientTabId)
	{
		// Increase global check counter
		int iCheckNumber = Globals.get().getInt("PAY_CHECK_NUMBER");
		// The new number is stored before any printer is looked up, so it advances even when false
		// is returned or printing fails.
		iCheckNumber++;
		Globals.get().setInt("PAY_CHECK_NUMBER", iCheckNumber);
		
		PrintService printer = null;
		
		// A configured name that matches no printer falls through to the system default.
		if (Configuration.get().getValue("CheckActivePrinter") != null)
		{
			PrintService[] printers = PrintersManager.get().getPrintersData();
			if (printers != null)
				for (PrintService ps : printers)
					if (Configuration.get().getValue("CheckActivePrinter")
							.equals(ps.getName()))
					{
						printer = ps;
						break;
					}
		}
		
		if (printer == null)
		{
			// With neither a named nor a default printer, nothing is printed and false is
			// returned.
			if (PrintServiceLookup.lookupDefaultPrintService() == null)
				return false;
			else
				printer = PrintServiceLookup.
					lookupDefaultPrintService();
		}
		
		// Check width in mm
	    int iCheckWidth = Configuration.get().getValueInt("CheckWidth") + 1;
	    // Font size in mm
	    int iFontSizeInMM = 3;
	    // Top Margin in mm
	    int iCheckTopMarginMM = Configuration.get().getValueInt("CheckTopMargin");
	    // Bottom Margin in mm
	    int iCheckBottomMarginMM = Configuration.get().getValueInt("CheckBottomMargin");
	    // Check height in pt
	    double dCheckHeight = ((detailsRecord.getCount() * 2 + 8) * iFontSizeInMM +
	    		iCheckTopMarginMM + iCheckBottomMarginMM) * PT_IN_MM;
	    
	    // Counts tab-separated client lines the same way generateCheckToPrint does, minus the
	    // first, so the page grows by 3 mm per extra client.
	    int iAdditionalNamesLines = 0;
	    if (Globals.get().getInt("PAY_MULTIBILL") > 0)
	    {
	    	Scanner xScanner = new Scanner(sClientName);
	    	xScanner.useDelimiter("\t");
	    	while(xScanner.hasNext())
	    	{
	    		String sNameTabidLine = xScanner.next();
	    		if (sNameTabidLine != null)
	    			iAdditionalNamesLines++;
	    	}
	    	iAdditionalNamesLines--;
	    	dCheckHeight += iAdditionalNamesLines * iFontSizeInMM * PT_IN_MM;
	    }
	    
        HashPrintRequestAttributeSet attributes =
            new HashPrintRequestAttributeSet();
        
        // The same height in whole mm for the printable-area attribute; for example, 4 items with
        // a 5 mm top and a 10 mm bottom margin give (4*2+8)*3+15 = 63 mm.
        int iAreaHeight = (detailsRecord.getCount() * 2 + 8) * iFontSizeInMM +
    	    iCheckTopMarginMM + iCheckBottomMarginMM;
        if (Globals.get().getInt("PAY_MULTIBILL") > 0)
        	iAreaHeight += iAdditionalNamesLines * iFontSizeInMM;
        
        MediaPrintableArea area =
            new MediaPrintableArea(0,0,iCheckWidth,iAreaHeight,MediaPrintableArea.MM);
        
        attributes.add(area);
        
        // Get the print area
        PageFormat pageFormat = new PageFormat();
        
        Paper paper = new Paper();
        // The page is never shorter than 100 mm (about 283.5 pt), so the 63 mm receipt above gets
        // a 100 mm page while the area attribute keeps 63 mm.
        paper.setSize(iCheckWidth / MM_IN_INCH * PT_IN_INCH, dCheckHeight >= 100 * PT_IN_MM ?
        		dCheckHeight : 100 * PT_IN_MM);
        paper.setImageableArea(0, 0, iCheckWidth / MM_IN_INCH * PT_IN_INCH, dCheckHeight >= 100 * PT_IN_MM ?
        		dCheckHeight : 100 * PT_IN_MM);
        pageFormat.setPaper(paper);
        
        // Get a PrinterJob
        PrinterJob printJob = PrinterJob.getPrinterJob();
        
        try
        {
            // setPrintService throws PrinterException for a service that cannot take a Printable,
            // which lands in the catch below.
            printJob.setPrintService(printer);
            
            printJob.setCopies(1);
            printJob.setJobName(Common.getStr("CheckPrint.JobName"));
            
            PrintInterface printInterface = new PrintInterface();
            printInterface.setDetailsRecord(detailsRecord,
            		iCheckNumber, sClientName, sClientTabId,
                    ActiveUser.getUser().getLogin());
            
            printJob.setPrintable(printInterface, pageFormat);
            
            printJob.print(attributes);
        }
        catch (PrinterException xE)
        {
        	Common.logException(xE);
        	System.out.println(xE.getMessage());
        }
        
        // A PrinterException is only logged, so true is still returned once a printer was found.
        return true;
	}
}
