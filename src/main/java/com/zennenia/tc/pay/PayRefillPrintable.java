package com.zennenia.tc.pay;

import com.zennenia.tc.Common;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.util.Date;

/**
 * One-page check of an account refill: operator, date and check number, the refill text with its
 * value, and the sum.
 */
class PayRefillPrintable extends PayCheckPrintable
{
   private final String text;
   private final double value;

   /**
    * Throws IllegalArgumentException for a null or empty text or a value that is not above zero.
    */
   public PayRefillPrintable(int checkNumber, String operator, String text, double value)
   {
      super(checkNumber, operator);
      if (text == null || text.isEmpty())
         throw new IllegalArgumentException();
      if (Double.compare(value, 0) <= 0)
         throw new IllegalArgumentException();

      this.text = text;
      this.value = value;
   } // PayRefillPrintable

   @Override
   protected void print(Graphics2D graphics, PageFormat format) throws PrinterException
   {
      Font xFont = Common.getDefaultFont().deriveFont((float) (PT_IN_MM * 3));
      graphics.setFont(xFont);

      final double dLeft = format.getImageableX();
      final double dRight = format.getImageableX() + format.getImageableWidth();
      // The line height is measured in the font just set, so setFont must come first.
      final double dLine = getStringHeight("0", graphics); // NOI18N
      // drawString takes the baseline as y, so the first line sits one line height below the top
      // of the imageable area.
      double dY = format.getImageableY() + dLine;

      String sSeparator = createSeparator('*', graphics, format);
      graphics.drawString(sSeparator, (float) dLeft, (float) dY);
      dY += dLine;
      // Centred: the left edge plus half of the width the text leaves free.
      graphics.drawString(operator, (float) (dLeft + (format.getImageableWidth() - getStringWidth(operator, graphics)) / 2.0), (float) dY);
      dY += dLine;
      graphics.drawString(sSeparator, (float) dLeft, (float) dY);
      dY += dLine;

      graphics.drawString(Common.dateToStrNoSec(new Date()), (float) dLeft, (float) dY);
      String sNumber = Common.getStr("CheckPrint.CheckNumber") + " " + checkNumber;
      // Right-aligned: the text ends at the right edge of the imageable area.
      graphics.drawString(sNumber, (float) (dRight - getStringWidth(sNumber, graphics)), (float) dY);
      // Two line steps leave one blank line before the refill text.
      dY += dLine * 2;

      // Uses the default locale, so the decimal separator may be a comma. With a point separator,
      // 150.5 prints as "= 150.50".
      String sValue = String.format("= %.2f", value);
      graphics.drawString(text, (float) dLeft, (float) dY);
      dY += dLine;
      graphics.drawString(sValue, (float) (dRight - getStringWidth(sValue, graphics)), (float) dY);
      dY += dLine;
      graphics.drawString(sSeparator, (float) dLeft, (float) dY);
      dY += dLine;

      // The sum line is bold. sValue is measured again after the bold font is set on graphics.
      graphics.setFont(xFont.deriveFont(Font.BOLD));
      graphics.drawString(Common.getStr("CheckPrint.Sum"), (float) dLeft, (float) dY);
      graphics.drawString(sValue, (float) (dRight - getStringWidth(sValue, graphics)), (float) dY);
   } // print
} // class PayRefillPrintable
