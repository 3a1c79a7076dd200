/*
 * Prints payment and refill receipts by one of three methods read from configuration: not at all,
 * through a Java print service on a narrow check, or through the ShtrihMPrinter class on a COM
 * port. The two public entry points check their arguments, call PrintMethod.fromConfiguration and
 * hand off to one private method per device. The print-service paths advance a shared check
 * counter in Globals and pick the configured printer, or else the system default. They then build
 * a page format from configured millimetre sizes and pass a Printable subclass to a PrinterJob.
 * Failures from either device are wrapped in PrintException, whose message and stack trace fold in
 * the whole cause chain.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.pay.shtrihm.ShtrihMException;
import com.zennenia.tc.pay.shtrihm.ShtrihMPrinter;
import com.zennenia.tc.tools.DebugTrace;
import com.zennenia.tc.tools.printer.PrintersManager;
import com.zennenia.tc.users.ActiveUser;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

public class PayCheck
{
   private static final double PT_IN_INCH = 72.0;
   private static final double MM_IN_INCH = 25.4;
   /**
    * Points per millimetre, about 2.835, used to turn configured millimetre sizes into Java2D
    * points, which are 1/72 inch.
    */
   private static final double PT_IN_MM = PT_IN_INCH / MM_IN_INCH;

   /**
    * The constructors are private, so only PayCheck can create this exception; callers only catch
    * it.
    */
   public static class PrintException extends Exception
   {
      private PrintException(String message, Throwable  cause)
      {
         super(message, cause);
      } // PrintException

      private PrintException(String message)
      {
         this(message, null);
      } // PrintException

      private PrintException(Throwable cause)
      {
         this("", cause);
      } // PrintException

      @Override
      public String getMessage()
      {
         // Joins this message with each cause's message, one per line. Wrapping a PrinterException
         // "busy" through PrintException(Throwable) gives an empty first part, so the result is
         // "\nbusy". A cause with no message adds the text "null".
         StringBuilder builder = new StringBuilder();
         builder.append(super.getMessage());

         Throwable t = this.getCause();
         while (t != null)
         {
            String m = t.getMessage();
            builder.append("\n"); // NOI18N this line needn't translation
            builder.append(m);
            t = t.getCause();
         } // while

         return builder.toString();
      } // getMessage

      @Override
      public StackTraceElement[] getStackTrace() // NO_UCD
      {
         // Merges the cause chain into one trace that is innermost first.
         List<StackTraceElement> list = new LinkedList();
         for (StackTraceElement e : super.getStackTrace())
            list.add(e);

         Throwable t = getCause();
         while (t != null)
         {
            List<StackTraceElement> l = new LinkedList();
            // Copies a cause's frames only up to the first frame already in the list, so a tail
            // shared with an outer trace appears once.
            for (StackTraceElement e : t.getStackTrace())
               if (list.contains(e))
                  break;
               else
                  l.add(e);
            // Inserting at the front puts deeper causes ahead of the frames gathered so far.
            list.addAll(0, l);

            t = t.getCause();
         } // while

         StackTraceElement[] stack = new StackTraceElement[list.size()];
         for (int i = 0; i < stack.length; i++)
            stack[i] = list.get(i);

         return stack;
      } // getStackTrace
   } // class PrintException

   public enum PrintMethod
   {
      NOT_PRINT,
      PRINTER,
      FR_RETAIL_01K
      ;

      public static PrintMethod fromConfiguration()
      {
         final String name = Configuration.get().getValue("PayCheckPrintMethod");
         // Matches the stored text against constant names exactly and case-sensitively; a missing
         // or unknown value falls through to the older boolean flag below.
         for (PrintMethod method : PrintMethod.values())
            if (
                  method.name().equals(name)
               ) return method;

         // fall back to the plain check print flag
         if (Configuration.get().getValueBoolean("IsCheckPrint"))
            return PRINTER;
         else
            return NOT_PRINT;
      } // fromConfiguration


      public void toConfiguration()
      {
         // Stores the constant's name, which is the exact text fromConfiguration matches on its
         // next read.
         Configuration.get().setValue("PayCheckPrintMethod", name());
      } // toConfiguration


      @Override
      public String toString()
      {
         // Returns a localized label keyed by the constant name, not the name itself.
         return Common.getStr("PayCheck.PrintMethod." + name());
      } // toString
   } // enum PrintMethod


   public static void printPayLogDetails(PayLogDetails xDetails, String sEmpName, String sEmpTabid) throws PrintException
   {
      // Needs at least one row and non-null name and tab id; the FR_RETAIL_01K path uses only the
      // rows.
      if (xDetails == null)
         throw new IllegalArgumentException();
      if (xDetails.getCount() < 1)
         throw new IllegalArgumentException();
      if (sEmpName == null)
         throw new IllegalArgumentException();
      if (sEmpTabid == null)
         throw new IllegalArgumentException();

      // The method is read again on every call, so a configuration change applies to the next
      // receipt.
      PrintMethod method = PrintMethod.fromConfiguration();
      if (method == PrintMethod.NOT_PRINT)
         return;
      else if (method == PrintMethod.PRINTER)
         printPayLogDetailsPrinter(xDetails, sEmpName, sEmpTabid);
      else if (method == PrintMethod.FR_RETAIL_01K)
         printPayLogDetailsFrRetail01K(xDetails);
      else
         throw new IllegalStateException();
   } // printPayLogDetails

   public static void printRefill(double dValue) throws PrintException
   {
      // Double.compare also treats -0.0 as below 0.0, so zero, negative zero and negative amounts
      // are all rejected.
      if (Double.compare(dValue, 0.0) <= 0)
         throw new IllegalArgumentException();

      String sText = Configuration.get().getValue("PayCheckRefillText");
      if (sText == null)
         sText = Common.getStr("PayCheck.DefaultRefillText"); // NOI18N this is exception from autolocalize group
      // A text that is set but empty also falls back to the localized default.
      if (sText.isEmpty())
         sText = Common.getStr("PayCheck.DefaultRefillText");

      PrintMethod method = PrintMethod.fromConfiguration();
      if (method == PrintMethod.NOT_PRINT)
         return;
      else if (method == PrintMethod.PRINTER)
         printRefillPrinter(sText, dValue);
      else if (method == PrintMethod.FR_RETAIL_01K)
         printRefillFrRetail01K(sText, dValue);
      else
         throw new IllegalStateException();
   } // printRefill

   /**
    * Sizes the page to the rows being printed. Two font lines per row plus eight fixed lines, at 3
    * mm per line, with the configured top and bottom margins added.
    */
   private static void printPayLogDetailsPrinter(PayLogDetails xDetails, String sEmpName, String sEmpTabid) throws PrintException
   {
      // current number of print check
      int iCheckNumber = Globals.get().getInt("PAY_CHECK_NUMBER") + 1;
      // The counter is stored before the printer is looked up, so a failed or absent printer still
      // uses up a number.
      Globals.get().setInt("PAY_CHECK_NUMBER", iCheckNumber);

      PrintService xPrinter = lookupConfigurationPrintService();
      if (xPrinter == null)
         xPrinter = PrintServiceLookup.lookupDefaultPrintService();
      if (xPrinter == null)
         throw new PrintException(Common.getStr("PayCheck.NoPrinter")); // NOI18N this is exception from autolocalize group

      // The configured width is enlarged by 1 mm for both the media area and the paper width.
      int iCheckWidth = Configuration.get().getValueInt("CheckWidth") + 1;
      int iFontSizeInMM = 3;
      int iCheckTopMarginMM = Configuration.get().getValueInt("CheckTopMargin");
      int iCheckBottomMarginMM = Configuration.get().getValueInt("CheckBottomMargin");

      // Example: 3 rows with 5 mm margins give (3*2+8)*3 + 5 + 5 = 52 mm, about 147.4 pt. That is
      // below the 100 mm minimum applied to the paper below.
      double dCheckHeight = (
            (xDetails.getCount()*2+8)*iFontSizeInMM + iCheckTopMarginMM + iCheckBottomMarginMM
            ) * PT_IN_MM;

      //Смотрим сколько строк с ФИО нужно напечатать, если это групповая плата
      int iAddNamesLines = 0;

      // For a group payment, sEmpName holds several names separated by tabs, and each name after
      // the first needs one more 3 mm line.
      if (Globals.get().getInt("PAY_MULTIBILL") > 0)
      {
         Scanner xScanner = new Scanner(sEmpName);
         xScanner.useDelimiter("\t");

         while (xScanner.hasNext())
         {
            String sNextLine = xScanner.next();

            if (sNextLine == null)
               break;

            iAddNamesLines++;
         }
         // первая строка с ФИО уже учтена в высоте чека
         iAddNamesLines--;

         // Example: "A\tB\tC" gives three tokens and two extra lines, adding 6 mm. An empty name
         // gives no tokens, so the count is -1 and the check is shortened by one line.
         dCheckHeight += (iAddNamesLines * iFontSizeInMM) * PT_IN_MM;

         xScanner.close();
      }

      // сообщаем принтеру что чек именно таких размеров
      HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
      // The same height as dCheckHeight, kept here in whole millimetres for the media attribute.
      // It has no 100 mm minimum, unlike the Paper height.
      int iAreaHeight = 
            (xDetails.getCount()*2+8)*iFontSizeInMM + iCheckTopMarginMM + iCheckBottomMarginMM;

      if (Globals.get().getInt("PAY_MULTIBILL") > 0)
      {
         iAreaHeight += iAddNamesLines * iFontSizeInMM;


      }

      MediaPrintableArea area = new MediaPrintableArea(
            0,
            0,
            iCheckWidth,
            iAreaHeight,
            MediaPrintableArea.MM //physicalUnits (int) – the units in which x, y, width and height parameters are expressed, MIL or MM.
            );

      attributes.add(area);

      // сообщаем системе какой размер у чека вывода
      PageFormat pageFormat = new PageFormat(); //Ориентация листа и его размеры
      Paper paper = new Paper(); //Формат вывода в accordatsii от PageFormat
      // The paper height and the imageable height both take the larger of the computed height and
      // the 100 mm floor, so short checks still get a full-length page.
      paper.setSize(//заставляет принтер делать этикетки запрошенного размера
            (iCheckWidth/MM_IN_INCH) * PT_IN_INCH,//переводим мм в точки
               (dCheckHeight >= 283.46456692913387) ? dCheckHeight : 283.46456692913387); //добавляет ограничение на минимальный размер чека (100 мм)

      paper.setImageableArea( //Задает поле чека (рамку внутри которой на полотне печатается)double imageableX, double imageableY, double imageableWidth, double imageableHeight
            0,
            0,
            (iCheckWidth/MM_IN_INCH) * PT_IN_INCH, //переводим мм в точки
            (dCheckHeight >= 283.46456692913387) ? dCheckHeight : 283.46456692913387); //добавляет ограничение на минимальный размер чека (100 мм)

      pageFormat.setPaper(paper);

      PrinterJob printJob = PrinterJob.getPrinterJob();
      try
      {
         printJob.setPrintService(xPrinter);  //Выбор принтера на вывод
         printJob.setCopies(1);//кол-во копий
         printJob.setJobName(Common.getStr("CheckPrint.JobName")); // NOI18N this is exception from autolocalize group
         // The operator login is taken from the active user at print time and is printed along
         // with the number taken above.
         printJob.setPrintable(new PayLogDetailsPrintable(iCheckNumber, ActiveUser.getUser().getLogin(), xDetails, sEmpName, sEmpTabid), pageFormat); //Задание класса, для формирования страниц
         // The attribute set passes the millimetre printable area to the print service along with
         // the point-based PageFormat.
         printJob.print(attributes);
      }
      catch (PrinterException ex)
      {
         // Only PrinterException is wrapped here; other runtime failures from the job pass through
         // unchanged.
         throw new PrintException(ex);
      }
   } // printPayLogDetailsPrinter

   private static void printPayLogDetailsFrRetail01K(PayLogDetails xDetails) throws PrintException
   {
      ShtrihMPrinter printer = null;

      String sComPort = Configuration.get().getValue("PayCheckFrRetail01KComPort");
      // An unset or empty port falls back to COM1.
      if ((sComPort == null) || sComPort.isEmpty())
         sComPort = "COM1";

      int iPassword = Configuration.get().getValueInt("PayCheckFrRetail01KPassword");
      // Passwords below 1, including an unset value read as 0, become 1.
      if (iPassword < 1)
         iPassword = 1;

      try
      {
         // If open throws, printer stays null and the finally block has nothing to close.
         printer = ShtrihMPrinter.open(sComPort);
         printer.printPayLogDetails(iPassword, xDetails);
      }
      catch (ShtrihMException ex)
      {
         throw new PrintException(ex);
      }
      finally
      {
         // Closing in finally releases the port whether printing worked or a ShtrihMException was
         // wrapped.
         if (printer != null)
            printer.close();
      } // finally
   } // printPayLogDetailsFrRetail01K

   /**
    * Unlike the payment check, keeps the printer's default paper size and only moves the imageable
    * area inside it to match the configured margins.
    */
   private static void printRefillPrinter(String sText, double dValue) throws PrintException
   {
      PrintService xPrinter = lookupConfigurationPrintService();
      if (xPrinter == null)
         xPrinter = PrintServiceLookup.lookupDefaultPrintService();
      if (xPrinter == null)
         throw new PrintException(Common.getStr("PayCheck.NoPrinter")); // NOI18N this is exception from autolocalize group

      try
      {
         // current number of print check
         int iCheckNumber = Globals.get().getInt("PAY_CHECK_NUMBER") + 1;
         // The counter is advanced only after a printer has been found.
         Globals.get().setInt("PAY_CHECK_NUMBER", iCheckNumber);

         String sOperator = ActiveUser.getUser().getLogin();

         PrinterJob xJob = PrinterJob.getPrinterJob();
         xJob.setPrintService(xPrinter);

         PageFormat xFormat = xJob.defaultPage();
         Paper xPaper = xFormat.getPaper();
         DebugTrace.trace("default page format = [" + PayCheckPrintable.pageFormatToString(xFormat) + "]"); // NOI18N
         DebugTrace.trace("default paper = [" + PayCheckPrintable.paperToString(xPaper) + "]"); // NOI18N

         int iWidthMm = Configuration.get().getValueInt("CheckWidth");
         int iMarginLeftMm = Configuration.get().getValueInt("CheckLeftMargin");
         int iMarginRightMm = Configuration.get().getValueInt("CheckRightMargin");
         int iMarginTopMm = Configuration.get().getValueInt("CheckTopMargin");
         int iMarginBottomMm = Configuration.get().getValueInt("CheckBottomMargin");

         // Origins are rounded up and extents rounded down so the area stays inside the margins.
         // Example: a width of 80 mm with left and right margins of 3 mm gives x = ceil(8.50) = 9
         // pt and width = floor(74 * 2.835 = 209.76) = 209 pt.
         double dImageableXPt = Math.ceil(iMarginLeftMm * PT_IN_MM);
         double dImageableYPt = Math.ceil(iMarginTopMm * PT_IN_MM);
         double dImageableWidthPt = Math.floor((iWidthMm-iMarginLeftMm-iMarginRightMm) * PT_IN_MM);
         // The height comes from the default paper, less both margins rounded up.
         double dImageableHeightPt = Math.floor(xPaper.getHeight() - Math.ceil((iMarginTopMm+iMarginBottomMm) * PT_IN_MM));
         xPaper.setImageableArea(dImageableXPt, dImageableYPt, dImageableWidthPt, dImageableHeightPt);

         xFormat.setPaper(xPaper);
         DebugTrace.trace("new page format = [" + PayCheckPrintable.pageFormatToString(xFormat) + "]"); // NOI18N
         DebugTrace.trace("new paper = [" + PayCheckPrintable.paperToString(xFormat.getPaper()) + "]"); // NOI18N

         // validatePage may change the requested area to fit what the service supports; the
         // validated copy is the one printed.
         xFormat = xJob.validatePage(xFormat);
         DebugTrace.trace("validated page format = [" + PayCheckPrintable.pageFormatToString(xFormat) + "]"); // NOI18N
         DebugTrace.trace("validated paper = [" + PayCheckPrintable.paperToString(xFormat.getPaper()) + "]"); // NOI18N

         xJob.setCopies(1);
         xJob.setJobName(Common.getStr("CheckPrint.JobName")); // NOI18N this is exception from autolocalize group
         xJob.setPrintable(new PayRefillPrintable(iCheckNumber, sOperator, sText, dValue), xFormat);
         xJob.print();
      }
      catch (PrinterException ex)
      {
         throw new PrintException(ex);
      }
   } // printRefillPrinter

   private static void printRefillFrRetail01K(String sText, double dValue) throws PrintException
   {
      ShtrihMPrinter printer = null;

      // Same port and password defaults as the payment path.
      String sComPort = Configuration.get().getValue("PayCheckFrRetail01KComPort");
      if ((sComPort == null) || sComPort.isEmpty())
         sComPort = "COM1";

      int iPassword = Configuration.get().getValueInt("PayCheckFrRetail01KPassword");
      if (iPassword < 1)
         iPassword = 1;

      try
      {
         printer = ShtrihMPrinter.open(sComPort);
         printer.printRefill(iPassword, sText, dValue);
      }
      catch (ShtrihMException ex)
      {
         throw new PrintException(ex);
      }
      finally
      {
         if (printer != null)
            printer.close();
      } // finally
   } // printRefillFrRetail01K

   private static PrintService lookupConfigurationPrintService()
   {
      // Returns null when no printer name is configured, the manager has no list, or no service
      // has exactly that name. Callers then use the system default.
      String sName = Configuration.get().getValue("CheckActivePrinter");
      if (sName == null)
         return null;

      PrintService[] xPrinters = PrintersManager.get().getPrintersData();
      if (xPrinters == null)
         return null;

      for (PrintService xPrinter : xPrinters)
         if (sName.equals(xPrinter.getName()))
            return xPrinter;

      return null;
   } // lookupConfigurationPrintService
} // class PayCheck
