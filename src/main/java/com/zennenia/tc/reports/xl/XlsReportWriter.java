/*
 * Builds a legacy binary Excel report with the jxl library by repeatedly copying named blocks of
 * rows from a template sheet into a new workbook. The template's cell A1 must read "TEMPLATE V1".
 * Column A names row blocks, row 1 names column groups, and everything from B2 onward is the
 * material that gets copied. initInstance parses those names into TemplateRow and TemplateCol
 * objects, then creates the output sheet with the template's settings and column widths. Callers
 * then run beginRow, any of the set methods, and endRow for each block; endRow substitutes
 * placeholders and writes cells, formats, merges, row heights, page breaks and images at
 * resultCurrentRow. end adds the AUTOHEAD and AUTOEND blocks, drops disabled columns and writes
 * the file, and the State field rejects calls made out of this order.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.tools.DateUtils;
import com.zennenia.tc.tools.StringVarDataSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import jxl.Cell;
import jxl.CellType;
import jxl.CellView;
import jxl.Image;
import jxl.Range;
import jxl.Sheet;
import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.write.Blank;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class XlsReportWriter implements XlReportWriter {

    /**
     * Limit on cumulative output rows that beginRow checks against rowCount; only the AUTOEND
     * block may push the total to or past it.
     */
    public static final int MAX_ROW_COUNT = 65535;

    /**
     * Lifecycle of a writer: NOTHING_YET_WRITTEN until the first beginRow, ROW_IN_PROGRESS between
     * beginRow and endRow, BETWEEN_ROWS after endRow, and CLOSED after end or a failed
     * initialisation.
     */
    public enum State {
        NOTHING_YET_WRITTEN, BETWEEN_ROWS, ROW_IN_PROGRESS, CLOSED
    }

    /**
     * Checked at the top of every public mutator so that rows, values and column changes arrive in
     * the order described above.
     */
    protected State state;

    protected Workbook templateWorkbook = null;
    protected Sheet templateSheet = null;
    /**
     * Row blocks keyed by the name found in column A; initInstance fills it and rejects a name
     * that appears in two separate runs of rows.
     */
    protected Map<String, TemplateRow> templateRows = new HashMap<>();
    /**
     * Column groups keyed by the name found in row 1, with bounds already expressed as output
     * column indices.
     */
    protected Map<String, TemplateCol> templateCols = new HashMap<>();
    /**
     * Groups switched off through setColumnState; deleteRequiredColsFromResult removes their
     * columns just before the workbook is written.
     */
    protected Set<TemplateCol> colsToRemove = new HashSet<>();

    protected WritableWorkbook resultWorkbook = null;
    protected WritableSheet resultSheet = null;
    /**
     * Index of the next free output row; endRow writes the current block starting here and then
     * advances it by the block's height.
     */
    protected int resultCurrentRow;

    /**
     * Values for the block in progress, keyed by placeholder name; beginRow clears them so that
     * nothing carries over to the next block.
     */
    protected Map<String, String> fieldValues = new HashMap<>();
    /**
     * Fallback lookup for placeholders that have no entry in fieldValues; it is also reset by
     * beginRow.
     */
    protected StringVarDataSource fieldVarDataSource = null;
    /**
     * Images to place in the cells whose placeholder has the same name; they are cleared per block
     * like fieldValues.
     */
    protected Map<String, BufferedImage> fieldImgValues = new HashMap<>();

    /**
     * Every drawing on the template sheet, loaded once by initInstance; each TemplateRow keeps the
     * ones that lie inside its rows.
     */
    protected List<ReportImage> templateImages = new ArrayList<>();

    /**
     * Block chosen by beginRow and consumed by endRow; it is null whenever no row is in progress.
     */
    protected TemplateRow currentRowTemplate = null;
    /**
     * Cache of output formats that lives for all blocks. A key is either a template CellFormat,
     * shared by plain cells, or a TemplateCell, for date/time cells and cells inside merged
     * ranges, which need their own format.
     */
    protected Map<Object, WritableCellFormat> cellFormatHash;

    /**
     * Running total of output rows requested so far, counted in template rows per block; it is
     * passed to the callback and compared with MAX_ROW_COUNT.
     */
    protected long rowCount = 0;
    protected XlReportWriter.Callback callback = null;

    /**
     * Snapshot of one named block of template rows: its cells, merged ranges, row heights, page
     * breaks and images. All positions are relative to the block's top row and to column B.
     */
    class TemplateRow {
        
        /**
         * A single template cell together with its row offset in the block and its column offset
         * from column B. The column offset is also the output column, because column A is not
         * copied.
         */
        class TemplateCell {

            int rowOffset;
            int colOffset;
            Cell template;

            public TemplateCell(int rowOffset, int colOffset, Cell cell) {
                this.rowOffset = rowOffset;
                this.colOffset = colOffset;
                this.template = cell;
            }

        }

        /**
         * Merged area inside a block, stored as inclusive row and column offsets in the same
         * coordinates as TemplateCell.
         */
        class TemplateCellRange {

            int minRowOffset;
            int minColOffset;
            int maxRowOffset;
            int maxColOffset;

            public TemplateCellRange(int minRowOffset, int minColOffset, int maxRowOffset, int maxColOffset) {
                this.minRowOffset = minRowOffset;
                this.minColOffset = minColOffset;
                this.maxRowOffset = maxRowOffset;
                this.maxColOffset = maxColOffset;
            }

        }

        String rowName;
        int rowCount;
        int colCount;
        CellView[] rowView;
        List<Integer> rowPageBreaks;
        List<TemplateCell> cells;
        List<TemplateCellRange> cellRanges;
        List<ReportImage> images;

        /**
         * Captures template rows topRow..bottomRow inclusive. Any size or merge problem closes the
         * whole writer before the exception is thrown, so the instance can't be used after it.
         */
        public TemplateRow(String rowName, int topRow, int bottomRow) throws ReportingException {
            this.rowName = rowName;
            cells = new ArrayList<>();
            cellRanges = new ArrayList<>();
            images = new ArrayList<>();
            rowCount = bottomRow - topRow + 1;
            // Column A holds the block names and is excluded, so a sheet five columns wide gives
            // four data columns.
            colCount = templateSheet.getColumns() - 1;
            if ((rowCount < 1) || (colCount < 1)) {
                closeInstance();
                throw new ReportingException("Bad row template size: " + rowCount + "*" + colCount);
            }
            rowView = new CellView[rowCount];
            for (int iRow = 0; iRow < rowCount; iRow++) {
                rowView[iRow] = templateSheet.getRowView(topRow + iRow);
            }
            // Page breaks are kept only when they fall inside this block, rebased to block
            // offsets. With topRow 10, a break at row 12 is stored as 2.
            rowPageBreaks = new ArrayList<>();
            int[] rowBreaks = templateSheet.getRowPageBreaks();
            if (rowBreaks != null) {
                for (int i : rowBreaks) {
                    if (i < topRow || i >= topRow + rowCount) {
                        continue;
                    }
                    rowPageBreaks.add(i - topRow);
                }
            }
            // Cells are stored row by row, left to right; template column 1 + iCol is read, so
            // column A never reaches the output.
            for (int iRow = 0; iRow < rowCount; iRow++) {
                for (int iCol = 0; iCol < colCount; iCol++) {
                    Cell cell = templateSheet.getCell(1 + iCol, topRow + iRow);
                    cells.add(new TemplateCell(iRow, iCol, cell));
                }
            }
            // Every merged range on the sheet is checked for every block. A range may not touch
            // column A or row 1, it is kept only when both its top and bottom rows lie in this
            // block, and one that straddles the block's edge is an error.
            Range[] allMergedCells = templateSheet.getMergedCells();
            for (Range range : allMergedCells) {
                Cell c1 = range.getTopLeft();
                Cell c2 = range.getBottomRight();
                int y1 = c1.getRow();
                int x1 = c1.getColumn();
                int y2 = c2.getRow();
                int x2 = c2.getColumn();
                if ((x1 < 1) || (y1 < 1)) {
                    closeInstance();
                    throw new ReportingException("Merged cells outside template area");
                }
                boolean b1 = (y1 >= topRow) && (y1 <= bottomRow);
                boolean b2 = (y2 >= topRow) && (y2 <= bottomRow);
                if (b1 && b2) {
                    // Rebased to block offsets: a range B11:C12 in a block starting at row 10
                    // becomes rows 1..2, columns 0..1.
                    int ry1 = y1 - topRow;
                    int rx1 = x1 - 1;
                    int ry2 = y2 - topRow;
                    int rx2 = x2 - 1;
                    cellRanges.add(new TemplateCellRange(ry1, rx1, ry2, rx2));
                } else if (b1 || b2) {
                    closeInstance();
                    throw new ReportingException("Merged cells group intersects row template named \"" + rowName + "\"");
                }
            }
            // Image coordinates are in fractional column and row units. An image is taken into
            // this block when it starts at or below topRow, ends no lower than the bottom edge of
            // bottomRow, and starts at or right of column B.
            int columns = templateSheet.getColumns() - 1;
            for (ReportImage img : templateImages) {
                double y = img.y;
                double x = img.x - 1.0;
                double width = img.width;
                double height = img.height;
                if ((y >= topRow) && (y + height <= bottomRow + 1) && (x >= 0) && (x + width <= columns + 1)) {
                    // The image's own coordinates are overwritten with block-relative ones, so
                    // that flushTemplateImages only has to add resultCurrentRow.
                    img.x = x;
                    img.y = y - topRow;
                    images.add(img);
                }
            }
        }

    }

    /**
     * Named column group with inclusive output column bounds; the name argument is used only as
     * the map key in templateCols.
     */
    class TemplateCol {

        int minCol;
        int maxCol;

        public TemplateCol(String sName, int iMinCol, int iMaxCol) {
            this.minCol = iMinCol;
            this.maxCol = iMaxCol;
        }
    }

    /**
     * Parses the template and prepares the output. Its steps run in a fixed order: open and
     * validate the template, load images, scan the block names down column A, scan the group names
     * across row 1, create the output sheet and copy the settings, then copy the column widths. A
     * failure after the template has opened calls closeInstance before throwing.
     */
    protected void initInstance(InputStream templateInput, OutputStream output) throws ReportingException {
        cellFormatHash = new HashMap<>();

        try {
            templateWorkbook = Workbook.getWorkbook(templateInput);
            templateSheet = templateWorkbook.getSheet(0);
        } catch (Exception xE) {
            throw new ReportingException("Error opening template: " + xE);
        }

        // At least a name column plus one data column and a header row plus one data row are
        // required.
        int templateRowCount = templateSheet.getRows();
        int templateColCount = templateSheet.getColumns();
        if ((templateRowCount < 2) || (templateColCount < 2)) {
            closeInstance();
            throw new ReportingException("Bad template sheet size: " + templateRowCount + "*" + templateColCount);
        }
        Cell cell = templateSheet.getCell(0, 0);
        if (!"TEMPLATE V1".equals(cell.getContents())) {
            closeInstance();
            throw new ReportingException("Bad template signature, \"TEMPLATE V1\" is expected");
        }
        // Images are loaded before the row scan because the TemplateRow constructor picks its
        // images from templateImages.
        int imagesCount = templateSheet.getNumberOfImages();
        for (int i = 0; i < imagesCount; i++) {
            templateImages.add(new ReportImage(templateSheet.getDrawing(i)));
        }

        // Scans down column A, grouping consecutive rows with the same non-empty name into one
        // block. The extra pass at row == templateRowCount uses "" as a sentinel so that the last
        // block is closed. Example: rows 1-2 named "hdr" and row 3 named "item" in a four-row
        // sheet give hdr = rows 1..2 and item = row 3.
        boolean isRowInProgress = false;
        String rowName = "";
        int rowTop = -1;
        for (int row = 1; row < templateRowCount + 1; row++) {
            String name;
            if (row == templateRowCount) {
                name = "";
            } else {
                name = templateSheet.getCell(0, row).getContents();
            }
            // A change of name ends the current block. The next name either starts a new block at
            // once or, when blank, leaves the following rows unassigned.
            if (isRowInProgress) {
                if (!rowName.equals(name)) {
                    if (templateRows.get(rowName) != null) {
                        closeInstance();
                        throw new ReportingException("Dublicated row found in the template, row name: " + rowName);
                    }
                    TemplateRow newTemplateRow = new TemplateRow(rowName, rowTop, row - 1);
                    templateRows.put(rowName, newTemplateRow);
                    if ("".equals(name)) {
                        rowName = "";
                        rowTop = -1;
                        isRowInProgress = false;
                    } else {
                        rowName = name;
                        rowTop = row;
                        isRowInProgress = true;
                    }
                }
            } else {
                if (!"".equals(name)) {
                    rowName = name;
                    rowTop = row;
                    isRowInProgress = true;
                }
            }
        }

        // Same grouping across row 1, with a "" sentinel pass past the last column. Each group is
        // stored shifted left by one into output columns: a group spanning template columns 2..3
        // (C..D) is stored as 1..2.
        boolean isColInProgress = false;
        String colName = "";
        int colLeft = -1;
        for (int col = 1; col < templateColCount + 1; col++) {
            String name;
            if (col < templateColCount) {
                name = templateSheet.getCell(col, 0).getContents();
            } else {
                name = "";
            }
            if (isColInProgress) {
                if (!colName.equals(name)) {
                    if (templateCols.get(colName) != null) {
                        closeInstance();
                        throw new ReportingException("Dublicated col found in the template, col name: " + colName);
                    }
                    TemplateCol newTemplateCol = new TemplateCol(colName, colLeft - 1, col - 1 - 1);
                    templateCols.put(colName, newTemplateCol);
                    if ("".equals(name)) {
                        colName = "";
                        colLeft = -1;
                        isColInProgress = false;
                    } else {
                        colName = name;
                        colLeft = col;
                        isColInProgress = true;
                    }
                }
            } else {
                if (!"".equals(name)) {
                    colName = name;
                    colLeft = col;
                    isColInProgress = true;
                }
            }
        }

        // The output sheet takes the template sheet's name and becomes the only sheet of the new
        // workbook.
        try {
            resultWorkbook = Workbook.createWorkbook(output);
            resultSheet = resultWorkbook.createSheet(templateSheet.getName(), 0);
        } catch (IOException xE) {
            closeInstance();
            throw new ReportingException("Failed to create report: " + xE);
        }
        SheetSettings to = resultSheet.getSettings();
        SheetSettings from = templateSheet.getSettings();

        to.setAutomaticFormulaCalculation(from.getAutomaticFormulaCalculation());
        to.setBottomMargin(from.getBottomMargin());
        to.setCopies(from.getCopies());
        to.setDefaultColumnWidth(from.getDefaultColumnWidth());
        to.setDefaultRowHeight(from.getDefaultRowHeight());
        to.setDisplayZeroValues(from.getDisplayZeroValues());
        to.setFitHeight(from.getFitHeight());
        to.setFitToPages(from.getFitToPages());
        to.setFitWidth(from.getFitWidth());
        to.setFooterMargin(from.getFooterMargin());
        to.setHeaderMargin(from.getHeaderMargin());
        to.setHidden(from.isHidden());
        to.setHorizontalCentre(from.isHorizontalCentre());
        to.setHorizontalFreeze(from.getHorizontalFreeze());
        to.setHorizontalPrintResolution(from.getHorizontalPrintResolution());
        to.setLeftMargin(from.getLeftMargin());
        to.setNormalMagnification(from.getNormalMagnification());
        to.setPageBreakPreviewMagnification(from.getPageBreakPreviewMagnification());
        to.setPageBreakPreviewMode(from.getPageBreakPreviewMode());
        to.setPageStart(from.getPageStart());
        to.setProtected(from.isProtected());
        to.setRecalculateFormulasBeforeSave(from.getRecalculateFormulasBeforeSave());
        to.setRightMargin(from.getRightMargin());
        to.setScaleFactor(from.getScaleFactor());
        to.setSelected(from.isSelected());
        to.setShowGridLines(from.getShowGridLines());
        to.setTopMargin(from.getTopMargin());
        to.setVerticalCentre(from.isVerticalCentre());
        to.setVerticalFreeze(from.getVerticalFreeze());
        to.setVerticalPrintResolution(from.getVerticalPrintResolution());
        to.setZoomFactor(from.getZoomFactor());
        to.setPrintGridLines(from.getPrintGridLines());
        to.setPrintHeaders(from.getPrintHeaders());

        // Print area and print titles are copied only when both corners exist, and with the
        // template's coordinates unchanged.
        Range r = from.getPrintArea();
        if ((r != null) && (r.getTopLeft() != null && r.getBottomRight() != null)) {
            to.setPrintArea(r.getTopLeft().getColumn(), r.getTopLeft().getRow(), r.getBottomRight().getColumn(), r.getBottomRight().getRow());
        }
        r = from.getPrintTitlesCol();
        if ((r != null) && (r.getTopLeft() != null && r.getBottomRight() != null)) {
            to.setPrintTitlesCol(r.getTopLeft().getColumn(), r.getBottomRight().getColumn());
        }
        r = from.getPrintTitlesRow();
        if ((r != null) && (r.getTopLeft() != null && r.getBottomRight() != null)) {
            to.setPrintTitlesRow(r.getTopLeft().getRow(), r.getBottomRight().getRow());
        }
        // The page setup and protection copies below are attempted together; any exception is
        // logged and initialisation goes on without the remaining settings of this block.
        try {
            to.setOrientation(from.getOrientation());
            to.setFooter(from.getFooter());
            to.setHeader(from.getHeader());
            to.setPageOrder(from.getPageOrder());
            to.setPaperSize(from.getPaperSize());
            to.setPassword(from.getPassword());
            to.setPasswordHash(from.getPasswordHash());
        } catch (Exception x) {
            x.printStackTrace(); 
            Common.logException(x);
        }

        int v;
        CellView cv;
        // Output column col - 1 takes the width of template column col. A width above 256 is
        // treated as 1/256-character units and turned into characters, so 2560 becomes 10.
        for (int col = 1; col < templateColCount; col++) {
            cv = templateSheet.getColumnView(col);
            v = cv.getSize();
            if (v > 256) {
                v = v / 256;
            }
            resultSheet.setColumnView(col - 1, v);
        }

        resultCurrentRow = 0;
        state = State.NOTHING_YET_WRITTEN;
    }

    /**
     * Releases both workbooks, suppressing errors from closing the output, and forgets the row
     * templates. After it runs, every state-checked method rejects further calls.
     */
    protected void closeInstance() {
        if (resultWorkbook != null) {
            resultSheet = null;
            try {
                resultWorkbook.close();
            } catch (Exception e) {
            }
            resultWorkbook = null;
        }
        templateRows.clear();
        if (templateWorkbook != null) {
            templateSheet = null;
            templateWorkbook.close();
            templateWorkbook = null;
        }
        state = State.CLOSED;
    }

    /**
     * Reads the template from the given stream; initInstance does all of the setup.
     */
    XlsReportWriter(InputStream templateInput, OutputStream output) throws ReportingException {
        initInstance(templateInput, output);
    }

    /**
     * Opens the template from a URL; an I/O error while opening is reported as a
     * ReportingException.
     */
    XlsReportWriter(URL templateURL, OutputStream output) throws ReportingException {
        try {
            InputStream templateInput = templateURL.openStream();
            initInstance(templateInput, output);
        } catch (IOException xE) {
            throw new ReportingException("Error opening template: " + xE);
        }
    }

    /**
     * Looks up the template by report name. A readable file "<root>/gui/extres/reports/<name>.xls"
     * under Common.getRootPath() takes precedence over the classpath resource
     * "resources/reports/<name>.xls".
     */
    XlsReportWriter(String reportName, OutputStream output) throws ReportingException {
        try {
            String extReportFileName = Common.getRootPath() + "/gui/extres/reports/" + reportName + ".xls";
            File extReportFile = new File(extReportFileName);
            if (extReportFile.canRead()) {
                InputStream templateInput = new FileInputStream(extReportFile);
                initInstance(templateInput, output);
            } else {
                URL templateURL = getClass().getClassLoader().getResource("resources/reports/" + reportName + ".xls");
                InputStream templateInput = templateURL.openStream();
                initInstance(templateInput, output);
            }
        } catch (IOException xE) {
            throw new ReportingException("Error opening template: " + xE);
        }
    }

    @Override
    public void setColumnState(String columnName, boolean isAvailable) throws ReportingException {
        if (state != State.NOTHING_YET_WRITTEN) {
            throw new ReportingException("setColumnState: wrong instance state");
        }
        TemplateCol col = templateCols.get(columnName);
        if (col == null) {
            return;
        }
        if (isAvailable) {
            colsToRemove.remove(col);
        } else {
            colsToRemove.add(col);
        }
    }

    @Override
    public void beginRow(String rowName) throws ReportingException, EndRequest {
        if (callback != null) {
            callback.call(rowCount);
        }
        if ((state != State.NOTHING_YET_WRITTEN) && (state != State.BETWEEN_ROWS)) {
            throw new ReportingException("beginRow: wrong instance state");
        }
        
        // On the first block, any AUTOHEAD template is emitted ahead of the requested row. The
        // nested call passes "AUTOHEAD" itself, so it doesn't recurse again, though the callback
        // is invoked once more.
        if ((state == State.NOTHING_YET_WRITTEN) && (!"AUTOHEAD".equals(rowName)) && isRowAvailable("AUTOHEAD")) {
            beginRow("AUTOHEAD");
            endRow();
        }
        
        TemplateRow templateRow = templateRows.get(rowName);
        if (templateRow == null) {
            throw new ReportingException("no such row: " + rowName);
        }
        // The total is increased before the limit is checked. With 65530 rows already counted, a
        // 5-row block reaches 65535 and is rejected unless it is AUTOEND.
        rowCount += templateRow.rowCount;
        if ((rowCount >= MAX_ROW_COUNT) && (!"AUTOEND".equals(rowName))) {
            throw new ReportingException(Common.getStr("XlsReportWriter.ManyRowsError"), true);
        }
        currentRowTemplate = templateRow;
        fieldValues.clear();
        fieldVarDataSource = null;
        fieldImgValues.clear();
        state = State.ROW_IN_PROGRESS;
    }

    /**
     * An explicit setValue wins over the value source; a name found in neither yields "", so the
     * cell is written blank rather than failing.
     */
    private String getVarValue(String varName) throws ReportingException {
        if (state != State.ROW_IN_PROGRESS) {
            throw new ReportingException("getVarValue: wrong instance state");
        }
        String varValue = null;
        varValue = fieldValues.get(varName);
        if (varValue != null) {
            return varValue;
        }
        if (fieldVarDataSource != null) {
            varValue = fieldVarDataSource.getVarValue(varName);
        }
        if (varValue == null) {
            varValue = "";
        }
        return varValue;
    }

    @Override
    public void endRow() throws ReportingException {
        if (state != State.ROW_IN_PROGRESS) {
            throw new ReportingException("endRow: wrong instance state");
        }
        if (currentRowTemplate == null) {
            throw new ReportingException("endRow: wrong instance state! no current row, this shouldn't ever happen");
        }
        List<TemplateRow.TemplateCell> templateCells = currentRowTemplate.cells;
        for (TemplateRow.TemplateCell templateCell : templateCells) {
            int rowOffset = templateCell.rowOffset;
            int colOffset = templateCell.colOffset;
            Cell tCell = templateCell.template;
            // The marker tests run in order, and that order matters: "%name%" is tried before
            // "%name", and "###" before "##" before "#", since each shorter prefix also matches
            // the longer ones. For example, "##start" is read as a time for variable "start", not
            // as a date for "#start".
            String sCellText = tCell.getContents();
            String varName = "";
            boolean isDate = false;
            boolean isTime = false;
            boolean isDateTime = false;
            // Markers: %var% / %var value, ###var date-time, ##var time, #var date, $key localized string
            if ((sCellText.length() > 2) && (sCellText.startsWith("%") && sCellText.endsWith("%"))) {
                varName = sCellText.substring(1, sCellText.length() - 1);
                sCellText = getVarValue(varName);
            } else if ((sCellText.length() > 1) && (sCellText.startsWith("%"))) {
                varName = sCellText.substring(1, sCellText.length());
                sCellText = getVarValue(varName);
            } else if ((sCellText.length() > 3) && (sCellText.startsWith("###"))) {
                isDateTime = true;
                varName = sCellText.substring(3);
                sCellText = getVarValue(varName);
            } else if ((sCellText.length() > 2) && (sCellText.startsWith("##"))) {
                isTime = true;
                varName = sCellText.substring(2);
                sCellText = getVarValue(varName);
            } else if ((sCellText.length() > 1) && (sCellText.startsWith("#"))) {
                isDate = true;
                varName = sCellText.substring(1);
                sCellText = getVarValue(varName);
            } else if ((sCellText.length() > 1) && (sCellText.startsWith("$"))) {
                String strName = sCellText.substring(1, sCellText.length());
                sCellText = Common.getStr(strName);
            }
            CellFormat tFormat = tCell.getCellFormat();
            // Date, time and merged-range cells get a per-cell format, so the borders and date
            // patterns added below never leak into other cells that share the same template
            // format.
            Object formatKey = !isDate && !isTime && !isDateTime && !isInMergedRange(colOffset, rowOffset) ? tFormat : templateCell;
            WritableCellFormat targetFormat = cellFormatHash.get(formatKey);
            // The format is built, and borders are copied, only on a cache miss; later blocks
            // reuse the cached format unchanged.
            if (targetFormat == null) {
                if (tFormat == null) {
                    targetFormat = new WritableCellFormat();
                } else if (isDate) {
                    DateFormat dateFormat = new DateFormat("dd/mm/yyyy");
                    targetFormat = new WritableCellFormat(dateFormat);
                    try {
                        targetFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
                        targetFormat.setAlignment( Alignment.CENTRE );
                    } catch (WriteException e) {
                        throw new RuntimeException( e );
                    }
                } else if (isTime) {
                    DateFormat dateFormat = new DateFormat("h:mm");
                    targetFormat = new WritableCellFormat(dateFormat);
                    try {
                        targetFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
                        targetFormat.setAlignment( Alignment.CENTRE );
                    } catch (WriteException e) {
                        throw new RuntimeException( e );
                    }
                } else if (isDateTime) {
                    DateFormat dateFormat = new DateFormat("dd/mm/yyyy h:mm");
                    targetFormat = new WritableCellFormat(dateFormat);
                    try {
                        targetFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
                        targetFormat.setAlignment( Alignment.CENTRE );
                    } catch (WriteException e) {
                        throw new RuntimeException( e );
                    }
                } else {
                    targetFormat = new WritableCellFormat(tFormat);
                }
                // Only plain cells outside merged ranges share a cached format per template
                // format; date cells and merged-range cells keep one per template cell.
                cellFormatHash.put(formatKey, targetFormat);
                // A cell inside a merged range inherits the right and bottom borders of the
                // range's bottom-right template cell. That way the merged area is drawn with the
                // outer edge defined on that corner cell.
                BorderLineStyle rightBorderLine = null;
                Colour rightBorderColour = null;
                BorderLineStyle bottomBorderLine = null;
                Colour bottomBorderColour = null;
                List<TemplateRow.TemplateCellRange> templateCellRanges = currentRowTemplate.cellRanges;
                for (TemplateRow.TemplateCellRange templateCellRange : templateCellRanges) {
                    int y1 = templateCellRange.minRowOffset;
                    int x1 = templateCellRange.minColOffset;
                    int y2 = templateCellRange.maxRowOffset;
                    int x2 = templateCellRange.maxColOffset;
                    if ((x1 <= colOffset) && (colOffset <= x2) && (y1 <= rowOffset) && (rowOffset <= y2)) {
                        for (TemplateRow.TemplateCell cell : templateCells) {
                            if (cell.colOffset == x2 && cell.rowOffset == y2) {
                                CellFormat bottomRightFormat = cell.template.getCellFormat();
                                if (bottomRightFormat != null) {
                                    rightBorderLine = bottomRightFormat.getBorder(Border.RIGHT);
                                    rightBorderColour = bottomRightFormat.getBorderColour(Border.RIGHT);
                                    bottomBorderLine = bottomRightFormat.getBorder(Border.BOTTOM);
                                    bottomBorderColour = bottomRightFormat.getBorderColour(Border.BOTTOM);
                                }
                                break;
                            }
                        }
                    }
                }
                try {
                    if ((rightBorderLine != null) && (rightBorderColour != null)) {
                        targetFormat.setBorder(Border.RIGHT, rightBorderLine, rightBorderColour);
                    }
                    if ((bottomBorderLine != null) && (bottomBorderColour != null)) {
                        targetFormat.setBorder(Border.BOTTOM, bottomBorderLine, bottomBorderColour);
                    }
                } catch (Exception xE) {
                    throw new ReportingException("failed to set cell borders, error: " + xE);
                }
            }
            Object newCell;
            // An empty template cell always yields a Blank that keeps its format. A date or time
            // marker whose value is empty falls through to a text label holding "".
            if (tCell.getType() == CellType.EMPTY) {
                newCell = new Blank(colOffset, resultCurrentRow + rowOffset, targetFormat);
            } else if (isDateTime && !sCellText.isEmpty()) {
                newCell = new DateTime(colOffset, resultCurrentRow + rowOffset, DateUtils.strToDate(sCellText), targetFormat);
            } else if (isDate && !sCellText.isEmpty()) {
                newCell = new DateTime(colOffset, resultCurrentRow + rowOffset, DateUtils.strToDate(sCellText), targetFormat);
            } else if (isTime && !sCellText.isEmpty()) {
                // Time values are written as numbers from DateUtils.strToTimeAsDouble and
                // displayed through the "h:mm" format.
                newCell = new jxl.write.Number(colOffset, resultCurrentRow + rowOffset, DateUtils.strToTimeAsDouble(sCellText), targetFormat);
            } else {
                newCell = new Label(colOffset, resultCurrentRow + rowOffset, sCellText, targetFormat);
            }
            try {
                resultSheet.addCell((WritableCell) newCell);
                // varName stays "" for cells without a variable marker, so only cells with a
                // matching setImage entry get a picture.
                addImageImpl(varName, colOffset, rowOffset);
            } catch (Exception xE) {
                throw new ReportingException("failed to write cell, error: " + xE);
            }
        }
        // Template images and the row and merge steps below all use resultCurrentRow, so they must
        // run before it is advanced at the end.
        flushTemplateImages();
        int iRow = 0;
        try {
            // Each output row takes the height of its template row.
            for (; iRow < currentRowTemplate.rowCount; iRow++) {
                CellView tView = currentRowTemplate.rowView[iRow];
                resultSheet.setRowView(resultCurrentRow + iRow, tView.getSize());
            }
        } catch (Exception xE) {
            throw new ReportingException("failed to set row params, error: " + xE);
        }
        // Merges are replayed at the output offset; the template column shift is already built
        // into the stored offsets.
        List<TemplateRow.TemplateCellRange> templateCellRanges = currentRowTemplate.cellRanges;
        try {
            for (TemplateRow.TemplateCellRange templateCellRange : templateCellRanges) {
                int y1 = templateCellRange.minRowOffset;
                int x1 = templateCellRange.minColOffset;
                int y2 = templateCellRange.maxRowOffset;
                int x2 = templateCellRange.maxColOffset;
                resultSheet.mergeCells(x1, resultCurrentRow + y1, x2, resultCurrentRow + y2);
            }
        } catch (Exception xE) {
            throw new ReportingException("failed to merge cells, error: " + xE);
        }
        try {
            for (Integer row : currentRowTemplate.rowPageBreaks) {
                resultSheet.addRowPageBreak(resultCurrentRow + row);
            }
        } catch (Exception xE) {
            throw new ReportingException("failed to add row page break, error: " + xE);
        }
        // The next block starts right after this one, and the instance returns to BETWEEN_ROWS so
        // that beginRow or end can follow.
        resultCurrentRow += currentRowTemplate.rowCount;
        state = State.BETWEEN_ROWS;
        currentRowTemplate = null;
    }

    @Override
    public void setValue(String fieldName, String value) throws ReportingException {
        if (state != State.ROW_IN_PROGRESS) {
            throw new ReportingException("setValue: wrong instance state");
        }
        fieldValues.put(fieldName, value);
    }

    @Override
    public void setValueSource(StringVarDataSource valueSource) throws ReportingException {
        if (state != State.ROW_IN_PROGRESS) {
            throw new ReportingException("setValueSource: wrong instance state");
        }
        fieldVarDataSource = valueSource;
    }

    @Override
    public void setImage(String fieldName, BufferedImage img) throws ReportingException {
        if (state != State.ROW_IN_PROGRESS) {
            throw new ReportingException("setImage: wrong instance state");
        }
        fieldImgValues.put(fieldName, img);
    }

    @Override
    public void end() throws ReportingException {
        if ((state != State.NOTHING_YET_WRITTEN) && (state != State.BETWEEN_ROWS)) {
            throw new ReportingException("end: wrong instance state");
        }
        // With the callback cleared, the nested beginRow calls can't throw EndRequest, which is
        // why the catches below treat it as impossible.
        setCallback(null);
        if ((state == State.NOTHING_YET_WRITTEN) && isRowAvailable("AUTOHEAD")) {
            try {
                beginRow("AUTOHEAD");
            } catch (EndRequest endRequest) {
                throw new IllegalStateException(); // no callback is set, so this can't happen
            }
            endRow();
        }
        // AUTOEND is exempt from the row limit in beginRow, so the closing block can still be
        // written near the limit.
        if (isRowAvailable("AUTOEND")) {
            try {
                beginRow("AUTOEND");
            } catch (EndRequest endRequest) {
                throw new IllegalStateException(); // no callback is set, so this can't happen
            }
            endRow();
        }
        // Columns have to be removed before write; the cell data is final only after AUTOEND.
        deleteRequiredColsFromResult();
        try {
            resultWorkbook.write();
            // resultWorkbook is nulled after a successful close so that closeInstance does not
            // close it a second time.
            resultWorkbook.close();
            resultWorkbook = null;
        } catch (IOException | WriteException xE) {
            throw new ReportingException("failed to write sheet, error: " + xE);
        }
        templateImages.clear();
        state = State.CLOSED;
        closeInstance();
    }

    @Override
    public boolean isRowAvailable(String rowName) {
        return templateRows.get(rowName) != null;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Adds the block's template images shifted down to the output row where the block starts.
     */
    private void flushTemplateImages() throws ReportingException {
        for (ReportImage img : currentRowTemplate.images) {
            resultSheet.addImage(new WritableImage(img.x, img.y + resultCurrentRow, img.width, img.height, img.data));
        }
    }

    /**
     * Deletes the output columns of every disabled group while keeping merged ranges and column
     * widths consistent. Merges are recorded and undone first, columns are removed right to left,
     * widths are reapplied at their new positions, and finally the surviving merges are rebuilt,
     * clipped and shifted.
     */
    protected void deleteRequiredColsFromResult() throws ReportingException {
        if (colsToRemove.size() == 0) {
            return;
        }
        class TmpRangeRecord {

            int x1;
            int y1;
            int x2;
            int y2;
            String value;
        }

        // Each merge is recorded with its corners and top-left text, null when that cell is empty,
        // so the text can be restored if the top-left column disappears.
        List<TmpRangeRecord> tmpRanges = new ArrayList<>();
        Range[] origRanges = resultSheet.getMergedCells();
        for (Range r : origRanges) {
            Cell c1 = r.getTopLeft();
            Cell c2 = r.getBottomRight();
            TmpRangeRecord x = new TmpRangeRecord();
            x.x1 = c1.getColumn();
            x.y1 = c1.getRow();
            x.x2 = c2.getColumn();
            x.y2 = c2.getRow();
            x.value = (c1.getType() == CellType.EMPTY) ? null : c1.getContents();
            tmpRanges.add(x);
        }

        for (Range r : origRanges) {
            resultSheet.unmergeCells(r);
        }

        // Flags indexed by output column; they are set from the TemplateCol bounds, which are
        // already output indices.
        boolean removeCol[] = new boolean[templateSheet.getColumns()];
        for (TemplateCol col : colsToRemove) {
            int minCol = col.minCol;
            int maxCol = col.maxCol;
            for (int colIndex = minCol; colIndex <= maxCol; colIndex++) {
                removeCol[colIndex] = true;
            }
        }

        // Widths are saved before removal because removeColumn shifts the columns that follow.
        CellView[] originalColumnViews = new CellView[resultSheet.getColumns()];
        for (int colIndex = 0; colIndex < originalColumnViews.length; colIndex++) {
            originalColumnViews[colIndex] = resultSheet.getColumnView(colIndex);
        }

        // Going from right to left keeps the indices of columns not yet removed valid.
        for (int colIndex = (removeCol.length - 1); colIndex >= 0; colIndex--) {
            if (removeCol[colIndex]) {
                resultSheet.removeColumn(colIndex);
            }
        }

        // Each kept column moves left by the number of removed columns before it. With flags
        // [false, true, false], column 2 takes shift 1 and its saved width goes to column 1.
        for (int iBeforeDelete = 0; iBeforeDelete < originalColumnViews.length; iBeforeDelete++) {
            if (removeCol[iBeforeDelete]) {
                continue;
            }
            int shift = 0;
            for (int k = iBeforeDelete - 1; k >= 0; k--) {
                if (removeCol[k]) {
                    shift++;
                }
            }
            if (shift > 0) {
                resultSheet.setColumnView(iBeforeDelete - shift, originalColumnViews[iBeforeDelete]);
            }
        }

        // Each range's edges are trimmed inward past removed columns, and a range whose columns
        // are all removed (x1 > x2) is dropped. Rows never change.
        for (TmpRangeRecord range : tmpRanges) {
            int x1 = range.x1;
            int y1 = range.y1;
            int x2 = range.x2;
            int y2 = range.y2;

            for (; x1 < removeCol.length; x1++) {
                if (!removeCol[x1]) {
                    break;
                }
            }
            for (; x2 >= 0; x2--) {
                if (!removeCol[x2]) {
                    break;
                }
            }
            // x1sub counts the removed columns left of the new left edge, and x2sub those left of
            // the new right edge. Example: range 1..3 with column 1 removed gives x1 = 2 and x2 =
            // 3, x1sub = x2sub = 1, so the range is merged again as 1..2.
            if (x1 <= x2) {
                int x1sub = 0;
                int x2sub = 0;
                for (int colIndex = 0; colIndex < x2; colIndex++) {
                    if (removeCol[colIndex] && (colIndex < x1)) {
                        x1sub++;
                    }
                    if (removeCol[colIndex]) {
                        x2sub++;
                    }
                }

                // When the original top-left column was removed, its text is rewritten into the
                // new top-left cell, keeping that cell's current format.
                if ((x1 != range.x1) && (range.value != null)) {
                    CellFormat tFormat = resultSheet.getCell(x1 - x1sub, y1).getCellFormat();
                    WritableCellFormat targetFormat;
                    if (tFormat == null) {
                        targetFormat = new WritableCellFormat();
                    } else {
                        targetFormat = new WritableCellFormat(tFormat);
                    }
                    WritableCell targetCell = new Label(x1 - x1sub, y1, range.value, targetFormat);
                    try {
                        resultSheet.addCell(targetCell);
                    } catch (Exception xE) {
                        throw new ReportingException("failed to write cell, error: " + xE);
                    }
                }

                x1 -= x1sub;
                x2 -= x2sub;

                try {
                    resultSheet.mergeCells(x1, y1, x2, y2);
                } catch (Exception xE) {
                    throw new ReportingException("failed to merge cells, error: " + xE);
                }
            }
        }
    }

    /**
     * Places the image set for varName inside the cell at the given block offset, or inside the
     * whole merged range that contains it. The image is scaled to fit with its aspect ratio kept
     * and centred, then stored as JPEG.
     */
    private void addImageImpl(String varName, int colOffset, int rowOffset) throws Exception {
        BufferedImage img = fieldImgValues.get(varName);
        if (img == null) {
            return;
        }
        List<TemplateRow.TemplateCellRange> templateCellRanges = currentRowTemplate.cellRanges;
        int x = colOffset;
        int y = rowOffset;
        int w = 1;
        int h = 1;
        for (TemplateRow.TemplateCellRange templateCellRange : templateCellRanges) {
            int y1 = templateCellRange.minRowOffset;
            int x1 = templateCellRange.minColOffset;
            int y2 = templateCellRange.maxRowOffset;
            int x2 = templateCellRange.maxColOffset;
            if ((x1 <= colOffset) && (colOffset <= x2) && (y1 <= rowOffset) && (rowOffset <= y2)) {
                x = x1;
                y = y1;
                w = x2 - x1 + 1;
                h = y2 - y1 + 1;
                break;
            }
        }
        // Sizes are converted to points so that the aspect ratios can be compared: a column width
        // in characters times 5.25, and a row height in twentieths of a point divided by 20.
        double[] colWidthInPt = new double[w];
        double[] rowHeightInPt = new double[h];
        double areaWidth = 0;
        for (int colIdx = x, wIdx = 0; colIdx < w + x; colIdx++, wIdx++) {
            double size = resultSheet.getColumnView(colIdx).getSize();
            if (size > 256) {
                size = size / 256;
            }
            colWidthInPt[wIdx] = size * 5.25;
            areaWidth += colWidthInPt[wIdx];
        }
        double areaHeight = 0;
        for (int rowIdx = y, hIdx = 0; rowIdx < h + y; rowIdx++, hIdx++) {
            double size = currentRowTemplate.rowView[rowIdx].getSize() / 20.0;
            rowHeightInPt[hIdx] = size;
            areaHeight += size;
        }
        double areaAr = areaWidth / areaHeight;
        double imgAr = (double) img.getWidth() / img.getHeight();
        double dstX = x;
        double dstY = resultCurrentRow + y;
        double dstWidth = w;
        double dstHeight = h;
        // Fit the image into the area keeping its aspect ratio, centered along the spare dimension
        if (areaAr > imgAr) {
            // The area is relatively wider than the image, so the image takes the full height and
            // is centred horizontally. Example: two 50pt columns, 50pt tall, square image gives a
            // width of 50pt and offsets 25..75pt. The loop turns them into column 0.5 and width
            // 1.0 (0.5 from the first column plus 25/50 of the second).
            double dstWidthInPt = areaHeight * imgAr;
            double dstXOffset = (areaWidth - dstWidthInPt) / 2;
            double dstWidthOffset = dstXOffset + dstWidthInPt;
            double temp = 0;
            double xx = 0;
            dstX = 0;
            for (int k = 0; k < colWidthInPt.length; k++) {
                temp += colWidthInPt[k];
                if (temp >= dstXOffset) {
                    // dstX == 0 marks that the start column has not been found yet. Once found,
                    // whole columns add 1 to the width, and the final column adds its partial
                    // fraction.
                    if (dstX == 0) {
                        dstX = k + (dstXOffset - temp + colWidthInPt[k]) / colWidthInPt[k];
                        if (temp >= dstWidthOffset) {
                            dstWidth = (dstWidthOffset - dstXOffset) / colWidthInPt[k];
                            break;
                        } else {
                            xx = (k + 1) - dstX;
                        }
                    } else if (temp >= dstWidthOffset) {
                        dstWidth = xx + (dstWidthOffset - (temp - colWidthInPt[k])) / colWidthInPt[k];
                        break;
                    } else {
                        xx += 1;
                    }
                }
            }
            dstX += x;
        } else {
            // The area is relatively taller, or has the same ratio, so the image takes the full
            // width and is centred vertically. The same offset-to-fraction walk is done over the
            // row heights.
            double dstHeightInPt = areaWidth / imgAr;
            double dstYOffset = (areaHeight - dstHeightInPt) / 2;
            double dstHeightOffset = dstYOffset + dstHeightInPt;
            double temp = 0;
            double yy = 0;
            dstY = 0;
            for (int k = 0; k < rowHeightInPt.length; k++) {
                temp += rowHeightInPt[k];
                if (temp >= dstYOffset) {
                    if (dstY == 0) {
                        dstY = k + (dstYOffset - temp + rowHeightInPt[k]) / rowHeightInPt[k];
                        if (temp >= dstHeightOffset) {
                            dstHeight = (dstHeightOffset - dstYOffset) / rowHeightInPt[k];
                            break;
                        } else {
                            yy = (k + 1) - dstY;
                        }
                    } else if (temp >= dstHeightOffset) {
                        dstHeight = yy + (dstHeightOffset - (temp - rowHeightInPt[k])) / rowHeightInPt[k];
                        break;
                    } else {
                        yy += 1;
                    }
                }
            }
            dstY += (y + resultCurrentRow);
        }
        ByteArrayOutputStream outputStram = new ByteArrayOutputStream();
        // ImageIO.write returns false when no JPEG writer accepts the image type; the image is
        // then redrawn onto an opaque RGB copy, with transparent parts filled white, and written
        // again.
        if (!ImageIO.write(img, "jpg", outputStram)) {
            BufferedImage rgbImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgbImg.createGraphics();
            g.drawImage(img, 0, 0, Color.WHITE, null);
            g.dispose();
            ImageIO.write(rgbImg, "jpg", outputStram);
        }
        // The position and size are in fractional column and row units, as WritableImage expects.
        resultSheet.addImage(new WritableImage(dstX, dstY, dstWidth, dstHeight, outputStram.toByteArray()));
    }

    /**
     * Tests whether a block-relative cell position lies inside any merged range of the current
     * block; endRow uses it to choose the format cache key.
     */
    private boolean isInMergedRange(int colOffset, int rowOffset) {
        for (TemplateRow.TemplateCellRange r : currentRowTemplate.cellRanges) {
            if ((r.minColOffset <= colOffset) && (colOffset <= r.maxColOffset) && (r.minRowOffset <= rowOffset) && (rowOffset <= r.maxRowOffset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Image placed by column and row position, with width and height in column and row units, plus
     * the raw image bytes.
     */
    static class ReportImage {

        double x;
        double y;
        double width;
        double height;
        byte[] data;

        public ReportImage(double x, double y, double width, double height, byte[] data) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.data = data;
        }

        /**
         * Copies a template drawing's position, size and bytes; TemplateRow later rewrites x and y
         * to block-relative values.
         */
        public ReportImage(Image img) {
            this.x = img.getColumn();
            this.y = img.getRow();
            this.width = img.getWidth();
            this.height = img.getHeight();
            this.data = img.getImageData();
        }

    }

}
