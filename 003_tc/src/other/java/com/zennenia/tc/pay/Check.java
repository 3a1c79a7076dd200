/*
 * Prints a client receipt on a roll printer. printCheck advances a stored check counter, picks the
 * printer and sizes one page from the item count, then gives a PrintInterface to a PrinterJob.
 * When the job renders page 0, that PrintInterface calls generateCheckToPrint, which draws the
 * header, one two-row block per item and a bold total. Sizes and margins come from Configuration
 * in millimetres and are turned into Java2D points (1/72 inch) through PT_IN_MM.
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

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

/**
 * Class to print client check
 */
public class Check {
	private static final double PT_IN_INCH = 72.0;
	private static final double MM_IN_INCH = 25.4;
	/**
	 * About 2.8346 points per millimetre; every millimetre value from Configuration is multiplied
	 * by this before it is used as a drawing coordinate.
	 */
	private static final double PT_IN_MM = PT_IN_INCH / MM_IN_INCH;
	
	/**
	 * Adapter between PrinterJob and generateCheckToPrint; setDetailsRecord must be called before
	 * the job prints, because print reads only these fields.
	 */
	private static class PrintInterface implements Printable {
		private PayLogDetails m_xDetailsRecord;
		private int m_iCheckNumber;
		private String m_sClientName;
		private String m_sClientTabId;
		private String m_sUserLogin;
		
		public void setDetailsRecord(PayLogDetails detailsRecord, int iCheckNumber, String sClientName, String sClientTabId, String sUserLogin) {
			m_xDetailsRecord = detailsRecord;
			m_iCheckNumber = iCheckNumber;
			m_sClientName = sClientName;
			m_sClientTabId = sClientTabId;
			m_sUserLogin = sUserLogin;
		}
		
		@Override
		public int print(Graphics graphicsObj, PageFormat pageForm,
				int pageNo) {
			
			// The job keeps asking for pages until it gets NO_SUCH_PAGE, so the receipt is always
			// a single tall page.
			if (pageNo > 0) {
	            return Printable.NO_SUCH_PAGE;
	        }
	        
	        Graphics2D obj2D = (Graphics2D)graphicsObj;
	        
	        generateCheckToPrint(m_xDetailsRecord, m_iCheckNumber, m_sClientName, m_sClientTabId, m_sUserLogin, obj2D);
			
			return Printable.PAGE_EXISTS;
		}
	}
	
	/**
	 * Method generates check
	 * @param detailsRecord Data of bill
	 * @param obj2D Graphics to draw the check on
	 */
	private static void generateCheckToPrint(PayLogDetails detailsRecord, int iCheckNumber, String sClientName, String sClientTabId, String sUserLogin, Graphics2D obj2D) {
        
		// All three margins are in millimetres; the top margin is later shifted to mark where the
		// item rows start.
		int iCheckTopMarginMM = Configuration.get().getValueInt("CheckTopMargin");
		int iCheckLeftMargin = Configuration.get().getValueInt("CheckLeftMargin");
		int iCheckRightMargin = Configuration.get().getValueInt("CheckRightMargin");
        
        int iFontSizeInMM = 3;
		// A 3 mm font is 3 × 2.8346 = 8.50 points, which the int cast turns into 8.
		Font xFont = new Font("SansSerif", ((Configuration.get().getValueBoolean("PayDeskCheckIsBold")) ? Font.BOLD : Font.PLAIN), (int)(PT_IN_MM*iFontSizeInMM));
        
        obj2D.setFont(xFont);
        
        String sSeparator = new String();
        double dWidthVisual = 0;
        GlyphVector gv;
        
        // строим разделитель из звёздочек на всю ширину чека
        do {
        	// Stars are added until the measured width reaches CheckWidth minus both margins, so
        	// the last star may run past it. With width 58 and margins 2 and 2 that is 54 mm, or
        	// about 153 pt. The do-while yields at least one star even if that width is zero or
        	// negative.
        	sSeparator += "*";
        	
        	gv = xFont.createGlyphVector(obj2D.getFontRenderContext(), sSeparator);
            dWidthVisual = gv.getVisualBounds().getWidth();
        
        } while (dWidthVisual < PT_IN_MM*(Configuration.get().getValueInt("CheckWidth")-iCheckLeftMargin-iCheckRightMargin));

        // Y is the text baseline; row n sits at (n × font size + top margin) mm, and the header
        // uses rows 1 to 5.
        obj2D.drawString(sSeparator, (float)(PT_IN_MM*(iCheckLeftMargin)), (float)(PT_IN_MM*(iFontSizeInMM+iCheckTopMarginMM)));
                
        // выведем имя пользователя
        String sCurrentString = sUserLogin;
        gv = xFont.createGlyphVector(obj2D.getFontRenderContext(), sCurrentString);
        dWidthVisual = gv.getVisualBounds().getWidth();
        
        // The login is centred on the full CheckWidth, not on the area between the margins.
        obj2D.drawString(sCurrentString, Math.round(PT_IN_MM*Configuration.get().getValueInt("CheckWidth")/2.0 - dWidthVisual/2.0), (float)(PT_IN_MM*(iFontSizeInMM*2+iCheckTopMarginMM)));
        
        obj2D.drawString(sSeparator, (float)(PT_IN_MM*(iCheckLeftMargin)), (float)(PT_IN_MM*(iFontSizeInMM*3+iCheckTopMarginMM)));
        
   		// Выведем дату и номер чека
        obj2D.drawString(Common.dateToStrNoSec(new Date()), (float)(PT_IN_MM*(iCheckLeftMargin)), (float)(PT_IN_MM*(iFontSizeInMM*4+iCheckTopMarginMM)));
        
        sCurrentString = Common.getStr("CheckPrint.CheckNumber") + " " + String.valueOf(iCheckNumber);
        gv = xFont.createGlyphVector(obj2D.getFontRenderContext(), sCurrentString);
        dWidthVisual = gv.getVisualBounds().getWidth();
        
        // Right-aligned: x is the right edge minus the measured width of the text.
        obj2D.drawString(sCurrentString, (float)(PT_IN_MM*(Configuration.get().getValueInt("CheckWidth") - iCheckRightMargin)-dWidthVisual), (float)(PT_IN_MM*(iFontSizeInMM*4+iCheckTopMarginMM)));
        
   		// Выведем клиента, за которого пробивается чек
   		obj2D.drawString(String.format("%s (%s)", sClientName, sClientTabId), (float)(PT_IN_MM*(iCheckLeftMargin)), (float)(PT_IN_MM*(iFontSizeInMM*5+iCheckTopMarginMM)));
        
   		// выведем позиции
   		int iYPos = 0;
   		// Item rows start at row 7, leaving row 6 empty; from here iYPos counts rows from this
   		// shifted origin.
   		iCheckTopMarginMM += iFontSizeInMM*7;
   		SqlConnection xConnection = null;
   		
        // Each item takes two rows, its name at iYPos and price, quantity and line total at
        // iYPos+1.
        for (int iItem=0; iItem<detailsRecord.getCount(); iItem++) {
        	sCurrentString = new String();
        	
        	try {
	    		// A pooled connection is taken for each item and always released in finally. If
	    		// the lookup fails, drawing stops at this point while print still reports
	    		// PAGE_EXISTS.
	    		xConnection = SqlPool.alloc();
	    		ResultSet xSqlRes = xConnection.query("SELECT SHORTNAME,NAME FROM PAYMENUITEMS WHERE id="+detailsRecord.getRow(iItem).itemId);
	    		xSqlRes.next();
	    		String shortName = Common.bytesToStr(xSqlRes.getBytes("SHORTNAME"));
	    		String fullName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
	    		// The short name is preferred, and the full name is used when the short one is
	    		// empty.
	    		sCurrentString = (shortName.length()!=0) ? shortName : fullName;
	    		xSqlRes.close();
	    	} catch (Exception xE) {
	    		Common.logException(xE);
	    		Common.infoNoOwner(Common.getStr("Common.errorAccessingDb"));
	    		return;
	    	} finally {
	    		SqlPool.release(xConnection);
	    	}
        	
        	obj2D.drawString(sCurrentString, (float)(PT_IN_MM*(iCheckLeftMargin)), (float)(PT_IN_MM*(iFontSizeInMM*iYPos + iCheckTopMarginMM)));
        	
            // Whole quantities are printed without decimals: cost 12.5 and count 3.0 give "12.50 *
            // 3", while count 0.5 gives "12.50 * 0.50". The decimal separator follows the default
            // locale.
            if (detailsRecord.getRow(iItem).countValue % 1.0 == 0.0)
            	obj2D.drawString(String.format("%.2f * %.0f", detailsRecord.getRow(iItem).costValue, detailsRecord.getRow(iItem).countValue), (float)(PT_IN_MM*(iCheckLeftMargin)), (float)(PT_IN_MM*(iFontSizeInMM*(iYPos+1) + iCheckTopMarginMM)));
            else 
            	obj2D.drawString(String.format("%.2f * %.2f", detailsRecord.getRow(iItem).costValue, detailsRecord.getRow(iItem).countValue), (float)(PT_IN_MM*(iCheckLeftMargin)), (float)(PT_IN_MM*(iFontSizeInMM*(iYPos+1) + iCheckTopMarginMM)));
            
            // The line total is computed here as cost × count, for example 12.5 × 3 giving "=
            // 37.50".
            sCurrentString = String.format("= %.2f", detailsRecord.getRow(iItem).costValue * detailsRecord.getRow(iItem).countValue);
            
            gv = xFont.createGlyphVector(obj2D.getFontRenderContext(), sCurrentString);
            dWidthVisual = gv.getVisualBounds().getWidth();
            
            obj2D.drawString(sCurrentString, (float)(PT_IN_MM*(Configuration.get().getValueInt("CheckWidth") - iCheckRightMargin)-dWidthVisual), (float)(PT_IN_MM*(iFontSizeInMM*(iYPos+1) + iCheckTopMarginMM)));
            
            iYPos += 2;
        }
        
        // After the loop iYPos equals twice the item count, so the closing separator takes the row
        // after the last item.
        obj2D.drawString(sSeparator, (float)(PT_IN_MM*(iCheckLeftMargin)), (float)(PT_IN_MM*(iFontSizeInMM*iYPos + iCheckTopMarginMM)));
        
        // The total is always bold, whatever PayDeskCheckIsBold says.
        xFont = new Font("SansSerif", Font.BOLD, (int)(PT_IN_MM*iFontSizeInMM));
        obj2D.setFont(xFont);
        
        gv = xFont.createGlyphVector(obj2D.getFontRenderContext(), String.format("= %.2f", detailsRecord.getTotal()));
        dWidthVisual = gv.getVisualBounds().getWidth();
        
        // ++iYPos moves to row 2 × count + 1, and the label and amount share that row. The amount
        // comes from getTotal and is not summed from the lines drawn above.
        obj2D.drawString(Common.getStr("CheckPrint.Sum"), (float)(PT_IN_MM*(iCheckLeftMargin)), (float)(PT_IN_MM*(iFontSizeInMM*(++iYPos) + iCheckTopMarginMM)));
        obj2D.drawString(String.format("= %.2f", detailsRecord.getTotal()), (float)(PT_IN_MM*(Configuration.get().getValueInt("CheckWidth") - iCheckRightMargin)-dWidthVisual), (float)(PT_IN_MM*(iFontSizeInMM*(iYPos) + iCheckTopMarginMM)));
        
	}
	
	/**
	 * Method prints check
	 * @param detailsRecord Data of bill
	 */
	public static boolean printCheck(PayLogDetails detailsRecord, String sClientName, String sClientTabId) {
		// The counter is raised and saved before a printer is found, so a return of false or a
		// failed print still uses up a number.
		int iCheckNumber = Globals.get().getInt("PAY_CHECK_NUMBER");
		iCheckNumber++;
		Globals.get().setInt("PAY_CHECK_NUMBER", iCheckNumber);
		
		PrintService printer = null;
		
	    // The configured printer is matched by its exact name among the services PrintersManager
	    // returns; if no name is set or none matches, the default service is used.
	    if (Configuration.get().getValue("CheckActivePrinter")!=null) {
	        PrintService[] printers = PrintersManager.get().getPrintersData();
	        if (printers != null)
	        for (PrintService ps : printers) {
	        	if (Configuration.get().getValue("CheckActivePrinter").equals(ps.getName())) {
	        		// нашли выбранный
	        		printer = ps; 
	        		break; 
	        	}
	        }
	    }
	
	    // если не нашли выбранный принтер или
	    // принтер не выбран
	    if (printer == null) {
	    	// выбираем принтер по умолчанию
	    	if (PrintServiceLookup.lookupDefaultPrintService()==null) {
	    		// False is returned only when no printer is available at all; printing errors are
	    		// caught below and the method still returns true.
	    		return false;
	    	}
	    	printer = PrintServiceLookup.lookupDefaultPrintService();
	    }
	        
	    // One millimetre is added to the configured width for both the printable area and the
	    // paper.
	    int iCheckWidth = Configuration.get().getValueInt("CheckWidth")+1;
	    int iFontSizeInMM = 3;
	    int iCheckTopMarginMM = Configuration.get().getValueInt("CheckTopMargin");
		int iCheckBottomMarginMM = Configuration.get().getValueInt("CheckBottomMargin");
	    
	    // Длина чека: 8 строк заголовка и итога
	    // плюс по 2 строки на каждую позицию, в пунктах
	    double dCheckHeight = ((detailsRecord.getCount()*2+8)*iFontSizeInMM + iCheckTopMarginMM + iCheckBottomMarginMM) * PT_IN_MM;
	    
	    // create the PrintRequestAttributeSet and set the printable area
	    HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
	
	    // Gives the same height as dCheckHeight but in millimetres and without the minimum applied
	    // to the paper. With 3 items, top margin 5 and bottom 10: (3×2+8)×3+15 = 57 mm.
	    MediaPrintableArea area = new MediaPrintableArea(0, 0, 
	    		                                         iCheckWidth, 
	    		                                         (detailsRecord.getCount()*2+8)*iFontSizeInMM+ iCheckTopMarginMM + iCheckBottomMarginMM, 
	    		                                         MediaPrintableArea.MM);
	    
	    // add all of the attributes to the PrintRequestAttributeSet
	    attributes.add(area);
	
	    // create a new PageFormat object
	    PageFormat pageFormat = new PageFormat();
	    
	    // create a new Paper object and set its imageable area to the appropriate values
	    Paper paper = new Paper();
	    // 283.4645… pt is exactly 100 mm (100 × 72 / 25.4), so the paper is never shorter than 100
	    // mm; the 57 mm example above becomes 100 mm.
	    paper.setSize((iCheckWidth/MM_IN_INCH)*PT_IN_INCH, (dCheckHeight>=283.46456692913387d)?dCheckHeight:283.46456692913387d);
	    paper.setImageableArea(0.0d, 0.0d, (iCheckWidth/MM_IN_INCH)*PT_IN_INCH, (dCheckHeight>=283.46456692913387d)?dCheckHeight:283.46456692913387d);
	    
	    // set the page format's paper to the paper object
	    pageFormat.setPaper(paper);
	    
	    // create a new PrinterJob
	    PrinterJob printJob = PrinterJob.getPrinterJob();
	    
	    // update the printJob's associated printer.
	    try {
	    	// setPrintService and print can throw PrinterException; it is logged and printed to
	    	// the console, and the caller still gets true.
	    	printJob.setPrintService(printer);
            printJob.setCopies(1);
            printJob.setJobName(Common.getStr("CheckPrint.JobName"));
            PrintInterface printInterface = new PrintInterface();
            // The active user's login is read now and then drawn centred under the first
            // separator.
            printInterface.setDetailsRecord(detailsRecord, iCheckNumber, sClientName, sClientTabId, ActiveUser.getUser().getLogin());
            printJob.setPrintable(printInterface, pageFormat);
        
            // print the file
            printJob.print(attributes);
        } catch (PrinterException xE) {
        	Common.logException(xE);
            System.out.println(xE.getMessage());
        }
	    
	    return true;
	}
}
