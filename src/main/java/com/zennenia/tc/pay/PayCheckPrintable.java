/*
 * Base for single-page receipt Printables. It holds the check number and operator login, and
 * PrinterJob calls print for each page. Only page 0 is rendered, through the subclass's
 * print(Graphics2D, PageFormat); the rest report NO_SUCH_PAGE. The text-measuring helpers and
 * separator builder work with the current font of the Graphics2D. The static formatters turn page
 * and paper geometry into text for debug tracing.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.tools.DebugTrace;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

abstract class PayCheckPrintable implements Printable
{
   public static final double PT_IN_INCH = 72.0;
   public static final double MM_IN_INCH = 25.4;
   public static final double PT_IN_MM = PT_IN_INCH / MM_IN_INCH;

   protected final int checkNumber;
   protected final String operator;

   protected PayCheckPrintable(int checkNumber, String operator)
   {
      // Check numbers start at 1, and the operator must be a non-empty string.
      if (checkNumber < 1)
         throw new IllegalArgumentException();
      if (operator == null)
         throw new IllegalArgumentException();
      if (operator.isEmpty())
         throw new IllegalArgumentException();

      this.checkNumber = checkNumber;
      this.operator = operator;
   } // PayCheckPrintable not public


   @Override
   public final int print(Graphics graphics, PageFormat format, int index) throws PrinterException
   {
      // Any index above 0 ends the job after one page.
      if (index > 0)
         return NO_SUCH_PAGE;

      DebugTrace.trace("page format = [" + pageFormatToString(format) + "]"); // NOI18N
      DebugTrace.trace("paper = [" + paperToString(format.getPaper()) + "]"); // NOI18N

      // The cast relies on the printing system passing a Graphics2D.
      print((Graphics2D)graphics, format);
      return PAGE_EXISTS;
   } // print

   protected abstract void print(Graphics2D graphics, PageFormat format) throws PrinterException;

   protected double getStringWidth(String s, Graphics2D g)
   {
      return g.getFontMetrics().getStringBounds(s, g).getWidth();
   } // getStringWidth

   protected double getStringHeight(String s, Graphics2D g)
   {
      return g.getFontMetrics().getStringBounds(s, g).getHeight();
   } // getStringHeight

   /**
    * Builds a run of cPlaceholder that stays narrower than the imageable width. Example: with a
    * width of 200 pt and a 6 pt character, 33 characters measure 198 and are kept; 34 would
    * measure 204 and stop the loop. If one character already reaches the width, the result is
    * empty.
    */
   protected String createSeparator(char cPlaceholder, Graphics2D xGraphics, PageFormat xFormat)
   {
      String sSeparator = ""; // NOI18N it is exception from autolocalize group

      final double dMaxWidth = Math.floor(xFormat.getImageableWidth());
      while (true)
      {
         String sTest = sSeparator + cPlaceholder;
         // Rounding the measured width up and the limit down keeps the line short of the edge
         // despite fractional metrics.
         double dWidth = Math.ceil(getStringWidth(sTest, xGraphics));
         if (dWidth >= dMaxWidth)
            break;
         else
            sSeparator = sTest;
      } // while

      return sSeparator;
   } // createSeparator


   public static String pageFormatToString(PageFormat pf)
   {
      return "size=[" + pf.getWidth() + "x" + pf.getHeight() + "]" + // NOI18N
            ". imageable area = [" + pf.getImageableX() + "," + pf.getImageableY() + "," + pf.getImageableWidth() + "," + pf.getImageableHeight() + "]" + // NOI18N
            ". orientation=" + pf.getOrientation(); // NOI18N
   } // pageFormatToString static

   public static String paperToString(Paper p)
   {
      return "size=[" + p.getWidth() + "x" + p.getHeight() + "]" + // NOI18N
            ". imageable area = [" + p.getImageableX() + "," + p.getImageableY() + "," + p.getImageableWidth() + "," + p.getImageableHeight() + "]"; // NOI18N
   } // paperToString static
} // class PayCheckPrintable
