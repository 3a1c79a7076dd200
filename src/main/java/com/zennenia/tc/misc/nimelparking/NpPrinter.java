/*
 * Prints one page on A6 paper that holds the same set of fields twice: a pass number, the date,
 * the time, a localized label, the lp text and the comeTo value. Callers build an instance and
 * call execute(), which runs run() on a new thread. run() sets up the paper, reads the pass
 * counter from the PARAMI table and advances it, then hands this object to a PrinterJob as its
 * Printable. The print system then calls print() to draw the text. passNumber is the shared state:
 * run() must store it before print() reads it.
 */
package com.zennenia.tc.misc.nimelparking;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

public class NpPrinter implements Printable, Runnable {
	
	/**
	 * Points per inch; used with MM_IN_INCH to turn millimetre layout positions into printer
	 * points.
	 */
	private static final double PT_IN_INCH = 72;
	private static final double MM_IN_INCH = 25.4;
	
	private Date time;
	private String lp;
	private String comeTo;
	/**
	 * Written by run() from the database before printerJob.print() starts, and read by print().
	 */
	private int passNumber;
	
	/**
	 * Loaded once when the class initializes and shared by every instance; it is drawn on both
	 * halves.
	 */
	private static final String amString = Common.getStr("Misc.Np.Printer.A/M");
	
	public NpPrinter(Date time, String lp, String comeTo) {
		trace("called. time=[" + Common.formatDatetime(time) + "]. lp=[" + lp + "]. comeTo=[" + comeTo +"]");
		this.time = time;
		this.lp = lp;
		this.comeTo = comeTo;
	}

	/**
	 * Each call starts its own thread, so the database access, the print dialog and the spooling
	 * do not block the caller.
	 */
	public void execute() {
		new Thread(this).start();
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

		trace("called. page=" + pageIndex + ". page format = [" + describePageFormat(pageFormat) + "]");

		// Only page 0 exists, so returning NO_SUCH_PAGE for any later index ends the job after one
		// page.
		if (pageIndex > 0) {
			trace("going to exit due to no such page");
			return NO_SUCH_PAGE;
		}
		
		String passNumberString = Integer.toString(passNumber);
		SimpleDateFormat sdf = null;
		sdf = new SimpleDateFormat("yyyy.MM.dd");
		String dateString = sdf.format(time);
		sdf = new SimpleDateFormat("HH:mm");
		String timeString = sdf.format(time);
		String lpString = lp + "  =";
		String comeToString = comeTo;
		// When comeTo ends in a parenthesized integer, only that integer is printed: "North gate
		// (12)" prints "12", while "Lobby (A)" fails parseInt and the whole text stays.
		if (comeTo.endsWith(")")) {
			int idx = comeTo.lastIndexOf("(");
			if (idx != -1) {
				String s = comeTo.substring(idx + 1 , comeTo.length() - 1);
				// simple check: did we find a number?
				try {
					Integer.parseInt(s);
					comeToString = s;
				} catch (NumberFormatException xException){ }
			}
		}
		
		// 72 / 25.4 is about 2.835 points per millimetre. The margins are turned into millimetres
		// so each position below can be written as millimetres from the sheet edge.
		double scale = PT_IN_INCH / MM_IN_INCH;
		double marginX = pageFormat.getImageableX() / scale;
		double marginY = pageFormat.getImageableY() / scale;

		Graphics2D graphics2d = (Graphics2D)graphics;

		GraphicsConfiguration config = graphics2d.getDeviceConfiguration();
		graphics2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		// The graphics are reset to the device default transform and then normalized, so user
		// space is 72 units per inch whatever the device resolution.
		graphics2d.setTransform(config.getDefaultTransform());
		graphics2d.transform(config.getNormalizingTransform());
		
		// half-voucher
		
		graphics2d.setFont(new Font("Times New Roman", Font.BOLD | Font.ITALIC, 20));
		// (80-5),24
		graphics2d.drawString(passNumberString, (int)((75 - marginX) * scale), (int)((24 - marginY) * scale));

		graphics2d.setFont(new Font("Times New Roman", Font.PLAIN, 20));
		// Each position is (mm - margin) * scale, truncated to int. With zero margins, the date at
		// (27, 37) mm lands at (76, 104) points.
		graphics2d.drawString(dateString, (int)((27 - marginX) * scale), (int)((37 - marginY) * scale));
		// 75-2,37
		graphics2d.drawString(timeString, (int)((73 - marginX) * scale), (int)((37 - marginY) * scale));

		graphics2d.setFont(new Font("Times New Roman", Font.PLAIN, 15));
		// 20-4,50	
		graphics2d.drawString(amString, (int)((16 - marginX) * scale), (int)((50 - marginY) * scale));
		
		graphics2d.setFont(new Font("Times New Roman", Font.PLAIN, 20));
		graphics2d.drawString(lpString, (int)((27 - marginX) * scale), (int)((50 - marginY) * scale));
		graphics2d.drawString(comeToString, (int)((82 - marginX) * scale), (int)((50 - marginY) * scale));

		graphics2d.setFont(new Font("Times New Roman", Font.BOLD, 15));
		// The second half repeats the first block 76 mm lower (37 becomes 113, 50 becomes 126),
		// with the pass number at (71, 101) mm in a smaller bold font.
		graphics2d.drawString(passNumberString, (int)((71 - marginX) * scale), (int)((101 - marginY) * scale));

		graphics2d.setFont(new Font("Times New Roman", Font.PLAIN, 20));
		graphics2d.drawString(dateString, (int)((27 - marginX) * scale), (int)((113 - marginY) * scale));
		// 75-2,113
		graphics2d.drawString(timeString, (int)((73 - marginX) * scale), (int)((113 - marginY) * scale));

		graphics2d.setFont(new Font("Times New Roman", Font.PLAIN, 15));
		// 20-4,126
		graphics2d.drawString(amString, (int)((16 - marginX) * scale), (int)((126 - marginY) * scale));

		graphics2d.setFont(new Font("Times New Roman", Font.PLAIN, 20));
		graphics2d.drawString(lpString, (int)((27 - marginX) * scale), (int)((126 - marginY) * scale));
		graphics2d.drawString(comeToString, (int)((82 - marginX) * scale), (int)((126 - marginY) * scale));
		
		return PAGE_EXISTS;
	}

	@Override
	public void run() {
		trace("started");

		trace("going to configure paper");

		// A6 is 105 x 148 mm, about 4.13 x 5.83 inches, which is about 298 x 420 points after
		// multiplying by PT_IN_INCH.
		MediaSize mediaSize = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A6);
		double paperWidth = mediaSize.getSize(MediaSize.INCH)[0];
		double paperHeight = mediaSize.getSize(MediaSize.INCH)[1];
		
		// make ready the paper with given size
		Paper p = new Paper();
		p.setSize(paperWidth * PT_IN_INCH, paperHeight * PT_IN_INCH);
		
		// the constructor above sets paper to US Letter.
		// so, if this code is to work with any paper size,
		// the imageable area should be resized too.
		// we are resizing it to be the same size as the paper;
		// this is not possible in various cases (the printer
		// might need margins to print on the paper), but
		// let's hope we're lucky here
		p.setImageableArea(0, 0, paperWidth * PT_IN_INCH, paperHeight * PT_IN_INCH);
		
		trace("paper=[" + describePaper(p) + "]" );
		
		trace("going to look for default print service");
		
		// find the system's default printer
		PrintService pS = PrintServiceLookup.lookupDefaultPrintService();
		
		// A null service is handled later by asking the user for a printer through the print
		// dialog.
		if (pS != null)
			trace("default print service = [" + pS.toString() + "] found");
		else
			trace("no default print service found");
		
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		
		trace("going to configure page format");
		
		// get the page format
		PageFormat pageFormat = printerJob.defaultPage();
		// set the paper to it
		pageFormat.setPaper(p);
		
		trace("page format = [" + describePageFormat(pageFormat) + "]");
		
		try {
			trace("going to get pass number");
			SqlConnection connection = SqlPool.alloc();
			try {
				// The stored value is the number printed on this job. The row is then set to that
				// value plus one, so the next job gets the next number.
				ResultSet r = connection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='MISC_NP_PASS'");
				r.next();
				passNumber = r.getInt("PARAMVALUE");
				trace("pass number = " + passNumber);
				// JDBC getInt returns 0 for SQL NULL. A zero value stops the job with an error
				// before the counter is updated.
				if (passNumber == 0) {
					Common.error(MainWindow.get(), Common.getStr("Misc.Np.Printer.PassNumberError"));
					trace("going to exit due to pass number = 0");
					return;
				}
				// The counter is advanced before printing, so a cancelled dialog or a failed print
				// still uses up this number.
				connection.update("UPDATE PARAMI SET PARAMVALUE=" + (passNumber + 1) + " WHERE NAME='MISC_NP_PASS'");
			} catch (SQLException xcp) {
				Common.logException(xcp);
				Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
				trace("going to exit due to exception = [" + xcp.toString() + "]");
				return;
			} finally {
				// Runs on every path, including the early returns above, so the pooled connection
				// is always handed back.
				SqlPool.release(connection);
				connection = null;
			}
		
			// With a default printer the job goes straight to it. Without one, the user picks a
			// printer, and cancelling ends run() without printing.
			trace("going to configure printer job");
		
			// set the name of the job
			printerJob.setJobName(Common.getStr("Misc.Np.Printer.PrintJob"));
		
			// set the job's page format
			printerJob.setPrintable(this, pageFormat);
		
			// do we have a system's default printer?
			if (pS != null)
				// go for it
				printerJob.setPrintService(pS);
			else {
				// no default printer, ask for one
				if (! printerJob.printDialog()) {
					trace("going to exit due to print dialog has been canceled");
					return;
				}
			}

			trace("printer job = [" + describePrinterJob(printerJob) + "]");
		
			// The print system may call print() more than once for page 0. print() only reads
			// fields, so each call draws the same content.
			trace("going to print now");
		
			// present the job to the spooler/printer
			// this normally will return immediately with no output --
			// remember the spooler system is separate from Java
			printerJob.print();
		} catch (PrinterException xcp) {
			// A PrinterException from setting the service or from print() is logged and shown to
			// the user with its message.
			Common.logException(xcp);
			Common.error(MainWindow.get(), Common.getStr("Misc.Np.Printer.PrintError", xcp.getMessage()));
		}
	}
	
	private void trace(String xMsg) {
		// Tracing is active only while the MiscNpDebug setting is true; otherwise nothing is built
		// or written.
		if (! Configuration.get().getValueBoolean("MiscNpDebug")) 
			return;
		StringBuffer buf = new StringBuffer();
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// The first frame of this class is trace() itself, so frame i + 1 is its caller, whose
		// class, method and line prefix the message.
		for (int i = 0; i < stackTrace.length; i++) {
			if (stackTrace[i].getClassName().equals(this.getClass().getName())) {
				buf.append(stackTrace[i + 1].getClassName());
				buf.append(" -- ");
				buf.append(stackTrace[i + 1].getMethodName() + "()");
				buf.append(" -- ");
				buf.append("line=" + stackTrace[i + 1].getLineNumber());
				buf.append(" -- ");
				break;
			}
		}
		buf.append(xMsg);
		System.out.println(buf.toString());
	}
	
	/**
	 * Formats the paper size and imageable area in points to two decimals; used only for trace
	 * output.
	 */
	private String describePaper(Paper p) {
		String res = "size=(" + String.format("%.2f", p.getWidth()) + "x" + String.format("%.2f", p.getHeight()) + ") in PTs. ";
		res += "imageable area = [ (" + String.format("%.2f", p.getImageableX()) + "x" + String.format("%.2f", p.getImageableY()) + ") -> (" + String.format("%.2f", p.getImageableWidth()) + "x" + String.format("%.2f", p.getImageableHeight()) + ") in PTs]";
		return res;
	}
	
	/**
	 * Formats the same figures as describePaper, but for a PageFormat, so orientation is reflected
	 * in width and height.
	 */
	private String describePageFormat(PageFormat pf) {
		String res = "size=(" + String.format("%.2f", pf.getWidth()) + "x" + String.format("%.2f", pf.getHeight()) + ") in PTs. ";
		res += "imageable area = [ (" + String.format("%.2f", pf.getImageableX()) + "x" + String.format("%.2f", pf.getImageableY()) + ") -> (" + String.format("%.2f", pf.getImageableWidth()) + "x" + String.format("%.2f", pf.getImageableHeight()) + ") in PTs]";
		return res;
	}

	/**
	 * Job name, user and copy count, used only in the trace before printing.
	 */
	private String describePrinterJob(PrinterJob pj) {
		return "name=[" + pj.getJobName() + "]. user=[" + pj.getUserName() + "]. copies=" + pj.getCopies();
	}
}
