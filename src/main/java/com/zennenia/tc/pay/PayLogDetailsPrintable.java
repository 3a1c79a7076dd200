/*
 * Draws a receipt for logged payment details onto a printer page. It prints an asterisk separator
 * sized to the printable width, the centred operator name, the date and document number, then
 * either one employee line or several tab-separated ones. Each detail row takes two lines: the
 * item name fetched from the database, then price × quantity with a right-aligned sum. A bold
 * total ends the page. Every size is configured in millimetres and turned into points by
 * multiplying by 72 / 25.4.
 */
package com.zennenia.tc.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Scanner;

/**
 * Prints payment details for printer
 */
class PayLogDetailsPrintable extends PayCheckPrintable {
    private PayLogDetails details;
    private String empName;
    private String empTabid;

    public PayLogDetailsPrintable(int checkNumber, String operator, PayLogDetails details, String empName, String empTabid) {
        super(checkNumber, operator);
        // Rejecting empty details means print always draws at least one item row.
        if (details == null) throw new IllegalArgumentException();
        if (details.getCount() < 1) throw new IllegalArgumentException();
        if (empName == null) throw new IllegalArgumentException();
        if (empTabid == null) throw new IllegalArgumentException();

        this.details = details;
        this.empName = empName;
        this.empTabid = empTabid;
    }

    @Override
    protected void print(Graphics2D graphics, PageFormat format) throws PrinterException {
        //получить опции
        int iCheckTopMarginMM = Configuration.get().getValueInt("CheckTopMargin");
        int iCheckLeftMargin = Configuration.get().getValueInt("CheckLeftMargin");
        int iCheckRightMargin = Configuration.get().getValueInt("CheckRightMargin");

        // 2.834645669291339 converts millimetres to points
        int iFontSizeInMM = 3;
        // Three millimetres is about 8.5 points.
        Font xFont = Common.getDefaultFont().deriveFont((float) (2.834645669291339 * iFontSizeInMM));
        if (Configuration.get().getValueBoolean("PayDeskCheckIsBold"))
            xFont = xFont.deriveFont(Font.BOLD);
        graphics.setFont(xFont);

        //разделитель
        String sSeparator = new String("");
        double dWidthVisual = 0;
        GlyphVector gv;
        // Adds one asterisk at a time until the drawn width reaches the printable width, so the
        // line can overshoot by up to one character; a 58 mm check with 2 mm margins needs about
        // 153 points.
        do {
            sSeparator += "*";
            gv = xFont.createGlyphVector(graphics.getFontRenderContext(), sSeparator);
            dWidthVisual = gv.getVisualBounds().getWidth();
        }
        while (dWidthVisual < 2.834645669291339 * (Configuration.get().getValueInt("CheckWidth") - iCheckLeftMargin - iCheckRightMargin));
        graphics.drawString(sSeparator, (float) (2.834645669291339 * iCheckLeftMargin), (float) (2.834645669291339 * (iFontSizeInMM + iCheckTopMarginMM)));

        //имя залы
        gv = xFont.createGlyphVector(graphics.getFontRenderContext(), operator);
        dWidthVisual = gv.getVisualBounds().getWidth();
        // Centred across the full check width, not the area between the margins.
        graphics.drawString(operator, Math.round(2.834645669291339 * Configuration.get().getValueInt("CheckWidth") / 2.0 - dWidthVisual / 2.0), (float) (2.834645669291339 * (iFontSizeInMM * 2 + iCheckTopMarginMM)));

        //разделитель
        graphics.drawString(sSeparator, (float) (2.834645669291339 * iCheckLeftMargin), (float) (2.834645669291339 * (iFontSizeInMM * 3 + iCheckTopMarginMM)));

        //дата
        graphics.drawString(Common.dateToStrNoSec(new Date()), (float) (2.834645669291339 * iCheckLeftMargin), (float) (2.834645669291339 * (iFontSizeInMM * 4 + iCheckTopMarginMM)));

        //номер документа
        String sCurrentString = Common.getStr("CheckPrint.CheckNumber") + " " + String.valueOf(checkNumber);
        gv = xFont.createGlyphVector(graphics.getFontRenderContext(), sCurrentString);
        dWidthVisual = gv.getVisualBounds().getWidth();
        // Right-aligned by subtracting the measured text width from the right margin's X.
        graphics.drawString(sCurrentString, (float) (2.834645669291339 * (Configuration.get().getValueInt("CheckWidth") - iCheckRightMargin) - dWidthVisual), (float) (2.834645669291339 * (iFontSizeInMM * 4 + iCheckTopMarginMM)));

        //имя официанта
        int iAdditionalNamesLines = 0;
        if (Globals.get().getInt("PAY_MULTIBILL") == 0) {
            graphics.drawString(String.format("%s (%s)", empName, empTabid), (float) (2.834645669291339 * iCheckLeftMargin), (float) (2.834645669291339 * (iFontSizeInMM * 5 + iCheckTopMarginMM)));
        } else {
            Scanner xScanner = new Scanner(empName);
            xScanner.useDelimiter("\t");
            while (xScanner.hasNext()) {
                String sNameTabidLine = xScanner.next();
                if (sNameTabidLine != null) {
                    graphics.drawString(String.format("%s", sNameTabidLine), (float) (2.834645669291339 * iCheckLeftMargin), (float) (2.834645669291339 * (iFontSizeInMM * (5 + iAdditionalNamesLines) + iCheckTopMarginMM)));
                    iAdditionalNamesLines++;
                }
            }
            // Leaves the number of extra lines after the first, e.g. 3 names drawn gives 2.
            iAdditionalNamesLines--;
            xScanner.close();
        }

        int iYPos = 0;
        iCheckTopMarginMM += iFontSizeInMM * 7;
        if (Globals.get().getInt("PAY_MULTIBILL") > 0)
            iCheckTopMarginMM += iFontSizeInMM * iAdditionalNamesLines;

        SqlConnection xConnection = null;
        // Each row borrows a pooled connection for its name lookup and gives it back in finally.
        for (int iItem = 0; iItem < details.getCount(); iItem++) {
            sCurrentString = new String("");
            try {
                xConnection = SqlPool.alloc();
                ResultSet xSqlRes = xConnection.query("SELECT SHORTNAME,NAME FROM PAYMENUITEMS WHERE id=" + details.getRow(iItem).itemId);
                xSqlRes.next();
                String shortName = Common.bytesToStr(xSqlRes.getBytes("SHORTNAME"));
                String fullName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
                // The short name is preferred when it is non-empty.
                sCurrentString = shortName.length() != 0 ? shortName : fullName;
                xSqlRes.close();
            } catch (Exception xE) {
                Common.logException(xE);
                Common.infoNoOwner(Common.getStr("Common.errorAccessingDb"));
                return;
            } finally {
                SqlPool.release(xConnection);
            }

            //название блюда (краткое, если есть)
            graphics.drawString(sCurrentString, (float) (2.834645669291339 * iCheckLeftMargin), (float) (2.834645669291339 * (iFontSizeInMM * iYPos + iCheckTopMarginMM)));

            //строка цена * кол-во
            if (details.getRow(iItem).countValue % 1 == 0) {
                graphics.drawString(String.format("%.2f * %.0f", details.getRow(iItem).costValue, details.getRow(iItem).countValue), (float) (2.834645669291339 * iCheckLeftMargin), (float) (2.834645669291339 * (iFontSizeInMM * (iYPos + 1) + iCheckTopMarginMM)));
            } else {
                graphics.drawString(String.format("%.2f * %.2f", details.getRow(iItem).costValue, details.getRow(iItem).countValue), (float) (2.834645669291339 * iCheckLeftMargin), (float) (2.834645669291339 * (iFontSizeInMM * (iYPos + 1) + iCheckTopMarginMM)));
            }

            //сумма
            sCurrentString = String.format("= %.2f", details.getRow(iItem).costValue * details.getRow(iItem).countValue);
            gv = xFont.createGlyphVector(graphics.getFontRenderContext(), sCurrentString);
            dWidthVisual = gv.getVisualBounds().getWidth();

            graphics.drawString(sCurrentString, (float) (2.834645669291339 * (Configuration.get().getValueInt("CheckWidth") - iCheckRightMargin) - dWidthVisual), (float) (2.834645669291339 * (iFontSizeInMM * (iYPos + 1) + iCheckTopMarginMM)));
            // Two lines per row: the name and the price line.
            iYPos += 2;
        }

        //разделитель
        graphics.drawString(sSeparator, (float) (2.834645669291339 * iCheckLeftMargin), (float) (2.834645669291339 * (iFontSizeInMM * iYPos + iCheckTopMarginMM)));

        //строка суммы
        xFont = Common.getDefaultFont().deriveFont((float) (2.834645669291339 * (iFontSizeInMM))).deriveFont(Font.BOLD);
        graphics.setFont(xFont);
        sCurrentString = String.format("= %.2f", details.getTotal());
        gv = xFont.createGlyphVector(graphics.getFontRenderContext(), sCurrentString);
        dWidthVisual = gv.getVisualBounds().getWidth();

        String sSum = Common.getStr("CheckPrint.Sum");
        // The pre-increment puts the total one line below the closing separator.
        graphics.drawString(sSum, (float) (2.834645669291339 * iCheckLeftMargin), (float) (2.834645669291339 * (iFontSizeInMM * ++iYPos + iCheckTopMarginMM)));
        graphics.drawString(String.format("= %.2f", details.getTotal()), (float) (2.834645669291339 * (Configuration.get().getValueInt("CheckWidth") - iCheckRightMargin) - dWidthVisual), (float) (2.834645669291339 * (iFontSizeInMM * iYPos + iCheckTopMarginMM)));
    }
}
