package com.zennenia.tc.reports.xl;

import com.zennenia.tc.Common;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.tools.DateUtils;
import com.zennenia.tc.tools.StringVarDataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTMergeCell;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTMergeCells;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

public class XlsxReportWriter implements XlReportWriter {
	/**
	 * Sheet row limit of the XLSX format. beginRow refuses to go past it.
	 */
	public static final int MAX_ROW_COUNT = 1048576;

	public enum State {
		NOTHING_YET_WRITTEN, BETWEEN_ROWS, ROW_IN_PROGRESS, CLOSED
	};

	/**
	 * Handle of the template workbook.
	 */
	protected HSSFWorkbook templateWorkbook = null;
	/**
	 * Handle of the template sheet.
	 */
	protected HSSFSheet templateSheet = null;
	/**
	 * Map of row names to TemplateRow objects
	 */
	protected Map<String, TemplateRow> templateRows = new HashMap<String, TemplateRow>();
	/**
	 * Map of column names to TemplateCol objects
	 */
	protected Map<String, TemplateCol> templateCols = new HashMap<String, TemplateCol>();
	/**
	 * A set of TemplateCol objects that are to be deleted from the result sheet.
	 */
	protected Set<TemplateCol> colsToRemove = new HashSet<TemplateCol>();

	/**
	 * Handle of the result workbook.
	 */

	protected SXSSFWorkbook resultWorkbook = null;

	/**
	 * Handle of the result sheet.
	 */
	protected SXSSFSheet resultSheet = null;

	/**
	 * The current row of the resultSheet we're writing to (the row will change as
	 * we advance from one beginRow/endRow pair to another).
	 */
	protected int resultCurrentRow;

	/**
	 * Collected string values for the current row (as set by {@link #setValue} call
	 * sequence). This map should be cleared after every {@link #beginRow} call.
	 */
	protected Map<String, String> fieldValues = new HashMap<String, String>();
	/**
	 * A callback instance to use when getting values using field names only (as set
	 * by {@link #setValueSource} for the current row).
	 */
	protected StringVarDataSource fieldVarDataSource = null;
	/**
	 * Collected images for the current row (as set by {@link #setImage} call
	 * sequence). This map should be cleared after every {@link #beginRow} call.
	 */
	protected Map<String, BufferedImage> fieldImgValues = new HashMap<String, BufferedImage>();
	/**
	 * Images found in the template workbook
	 */
	protected List<ReportImage> templateImages = new ArrayList<ReportImage>();
	/**
	 * Row we are currently processing (that is, the one we started with
	 * {@link #beginRow} and we're going to process with {@link #endRow}).
	 */
	protected TemplateRow currentRowTemplate = null;

	/** Current expected state of the instance. */
	protected State state;

	/**
	 * Cache of cell styles, indexed by template row, then by row and column offset
	 * within it. It is used only to create each cell style just once. Currently we
	 * keep a separate set of styles for every row. TODO put outside to reduce memory
	 * usage.
	 */
	protected Map<TemplateRow, HashMap<Integer, HashMap<Integer, CellStyle>>> cellFormatHash;
	protected CellStyle emptyCellFormatCache;

	protected OutputStream stream;

	/** Number of rows we've generated so far. */
	protected long rowCount = 0;

	protected Callback callback;
	protected int collCount = 0;

	protected boolean[] removeCol;

	/**
	 * Used to store images information (at this moment only from template)
	 */
	class ReportImage {
		int x1, x2;
		int y1, y2;
		int col1, col2;
		int row1, row2;
		byte[] data;

		public ReportImage(HSSFPicture pict) {
			HSSFClientAnchor clientAnchor = pict.getClientAnchor();
			this.x1 = clientAnchor.getDx1();
			this.x2 = clientAnchor.getDx2();
			this.y1 = clientAnchor.getDy1();
			this.y2 = clientAnchor.getDy2();
			this.col1 = clientAnchor.getCol1();
			this.col2 = clientAnchor.getCol2();
			this.row1 = clientAnchor.getRow1();
			this.row2 = clientAnchor.getRow2();
			data = pict.getPictureData().getData();
		}
	}

	/**
	 * get colums count in template file
	 */
	protected int getColumnsCount(Sheet sheet) {
		// Columns counted include column 0, the row-name column, because getLastCellNum is one
		// past the last cell index. The result also becomes collCount, which TemplateRow and
		// removeCol depend on.
		Iterator<Row> rowIterator = sheet.iterator();
		int max = 0;
		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			if (row.getLastCellNum() > max) {
				max = row.getLastCellNum();
			}
		}
		collCount = max;
		return max;
	}

	/**
	 * This class represents a rectangular row in a template.
	 *
	 */
	class TemplateRow {
		class TemplateCell {
			public TemplateCell(int rowOffset, int colOffset, HSSFCell cell) {
				this.rowOffset = rowOffset;
				this.colOffset = colOffset;
				this.template = cell;
			}

			// offsets within this template
			/** Offset from row beginning in rows. */
			int rowOffset;
			/** Offset from row beginning in columns. */
			int colOffset;
			/** Template cell itself. */
			HSSFCell template;
		};

		/** Name of the row, from the template file. */
		String rowName;
		/** Number of rows that the template consists of. */
		int rowCount;
		/** Top row of the template in the template file. */
		int topRow;
		/** Rows hight. */
		short rowView[];
		/** Row page breaks, as offsets within this template. */
		List<Integer> rowPageBreaks;
		/** 2D array representing template cells, indexed by row and column */
		List<List<TemplateCell>> rows;
		/** Merged cells info */
		List<CellRangeAddress> cellRanges = new ArrayList<CellRangeAddress>();
		/** Pictures info */
		List<ReportImage> images = new ArrayList<>();

		/**
		 * A template row is the block of template sheet lines sharing one name in column 0, from
		 * iTopRow to iBottomRow inclusive. Cells are taken from columns 1 to collCount, so each
		 * line holds collCount entries, one more than the data columns. Empty template cells are
		 * created so that every offset has a cell.
		 */
		public TemplateRow(String sName, int iTopRow, int iBottomRow) throws ReportingException, IOException {
			rows = new ArrayList<List<TemplateCell>>();

			rowName = sName;
			rowCount = iBottomRow - iTopRow + 1;

			if (collCount == 0) {
				collCount = getColumnsCount(templateSheet);
			}

			if (rowCount < 1 || collCount < 1) {
				closeInstance();
				throw new ReportingException("Bad row template size: " + rowCount + '*' + collCount);
			}

			topRow = iTopRow;
			rowView = new short[rowCount];
			for (int iRow = 0; iRow < rowCount; ++iRow) {
				rowView[iRow] = templateSheet.getRow(iTopRow + iRow).getHeight();
			}

			rowPageBreaks = new ArrayList<Integer>();
			int[] rowBreaks = templateSheet.getRowBreaks();
			if (rowBreaks != null) {
				for (int i : rowBreaks) {
					// Only breaks that fall inside this block are kept, as offsets from its top
					// line.
					if (i >= iTopRow && i < iTopRow + rowCount) {
						rowPageBreaks.add(i - iTopRow);
					}
				}
			}

			for (int iRow = 0; iRow < rowCount; ++iRow) {
				List<TemplateCell> cells = new ArrayList<TemplateCell>();
				for (int iCol = 0; iCol < collCount; ++iCol) {
					HSSFCell cell = templateSheet.getRow(iTopRow + iRow).getCell(1 + iCol);
					if (null == cell) {
						cell = templateSheet.getRow(iTopRow + iRow).createCell(1 + iCol);
					}
					cells.add(new TemplateCell(iRow, iCol, cell));
				}
				rows.add(cells);
			}

			// setting merged cells
			List<CellRangeAddress> allMergedCells = templateSheet.getMergedRegions();

			for (CellRangeAddress range : allMergedCells) {
				int y1 = range.getFirstRow();
				int x1 = range.getFirstColumn();
				int y2 = range.getLastRow();
				int x2 = range.getLastColumn();

				// Row 0 holds column names and column 0 holds row names. A merge touching either
				// one cannot belong to any row template.
				if (x1 < 1 || y1 < 1) {
					closeInstance();
					throw new ReportingException("Merged cells outside template area");
				}

				// A merge must lie wholly inside one row template or wholly outside it. A merge
				// crossing its edge would be impossible to repeat per emission, so it is rejected.
				boolean b1 = y1 >= iTopRow && y1 <= iBottomRow;
				boolean b2 = y2 >= iTopRow && y2 <= iBottomRow;

				if (b1 && b2) {
					// convert to row-relative coordinates: rows relative to iTopRow, columns
					// shifted by one because column 0 holds the row names
					int ry1 = y1 - iTopRow;
					int rx1 = x1 - 1;
					int ry2 = y2 - iTopRow;
					int rx2 = x2 - 1;
					cellRanges.add(new CellRangeAddress(ry1, ry2, rx1, rx2));
				} else if (b1 || b2) {
					closeInstance();
					throw new ReportingException("Merged cells group intersects row template named \"" + sName + '\"');
				}
			}
		}
	};

	/**
	 *  This class represents a rectangular col in a template.
	 */
	class TemplateCol {
		public TemplateCol(String sName, int iMinCol, int iMaxCol) {
			minCol = iMinCol;
			maxCol = iMaxCol;
		}

		/** Min col of the template in the template file. */
		int minCol;
		/** Max col of the template in the template file. */
		int maxCol;
	};

	/**
	 * Loads and checks the template, then builds the row and column maps and a result sheet
	 * carrying the template's layout. The template must be an XLS file whose first sheet has
	 * "TEMPLATE V1" in A1. Row names go in column 0 and column names in row 0. On any validation
	 * error, everything opened so far is closed before the ReportingException is thrown.
	 */
	protected void initInstance(InputStream templateInput, OutputStream output) throws ReportingException, IOException {
		cellFormatHash = new HashMap<TemplateRow, HashMap<Integer, HashMap<Integer, CellStyle>>>();
		emptyCellFormatCache = null;

		try {
			templateWorkbook = new HSSFWorkbook(templateInput);
			templateSheet = templateWorkbook.getSheetAt(0);
		} catch (Exception xE) {
			throw new ReportingException("Error opening template: " + xE);
		}

		int templateRowCount = templateSheet.getLastRowNum();
		int templateColCount = getColumnsCount(templateSheet);

		// getLastRowNum is a zero-based index, so the sheet needs at least three lines: the
		// signature line plus rows below it.
		if (templateRowCount < 2 || templateColCount < 2) {
			closeInstance();
			throw new ReportingException("Bad template sheet size: " + templateRowCount + '*' + templateColCount);
		}

		{
			// validate signature
			HSSFCell cell = templateSheet.getRow(0).getCell(0); // TODO check for null
			if (!"TEMPLATE V1".equals(cell.getStringCellValue())) {
				closeInstance();
				throw new ReportingException("Bad template signature, \"TEMPLATE V1\" is expected");
			}
		}

		// collect pictures
		try {
			// The picture count is taken workbook-wide, but shapes are read from the first sheet's
			// drawing in the same order. Any failure is only logged, and the report goes on
			// without template images. Note that templateImages is not handed to
			// TemplateRow.images here.
			int imagesCount = templateWorkbook.getAllPictures().size();
			HSSFPatriarch dp = templateWorkbook.getSheetAt(0).createDrawingPatriarch();
			for (int i = 0; i < imagesCount; i++) {
				templateImages.add(new ReportImage((HSSFPicture) dp.getChildren().get(i)));
			}
		} catch (Exception e) {
			Common.logException(e);
		}

		// collect rows
		{
			boolean isRowInProgress = false;
			String rowName = "";
			int rowTop = -1;
			// The loop runs one line past the last sheet line. That extra line always reads as
			// empty and closes a row template still open at the bottom. Missing lines are created
			// so that getRow never returns null.
			for (int row = 1; row < templateRowCount + 2; ++row) {
				String name;
				if (null == templateSheet.getRow(row)) {
					templateSheet.createRow(row);
				}
				if (null == templateSheet.getRow(row).getCell(0)) {
					name = "";
				} else {
					name = templateSheet.getRow(row).getCell(0).getStringCellValue();
				}

				if (isRowInProgress) {
					if (!rowName.equals(name)) {
						// Each row name may be used by one contiguous block only. A second block
						// with the same name is an error.
						if (templateRows.get(rowName) != null) {
							closeInstance();
							throw new ReportingException("Dublicated row found in the template, row name: " + rowName);
						}
						TemplateRow newTemplateRow = new TemplateRow(rowName, rowTop, row - 1);
						templateRows.put(rowName, newTemplateRow);

						// Adjacent blocks with different names end one template and start the next
						// with no empty line between them.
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
				} else { // outside of row template
					if (!"".equals(name)) {
						rowName = name;
						rowTop = row;
						isRowInProgress = true;
					}
				}
			}
		}

		// collect cols
		{
			boolean isColInProgress = false;
			String colName = "";
			int colLeft = -1;
			// This works like the row scan over row 0. The final pass (col == templateColCount) is
			// forced empty, so a column group running to the last column is still closed.
			for (int col = 1; col < templateColCount + 1; ++col) {
				String name;
				if (col < templateColCount) {
					if (null == templateSheet.getRow(0).getCell(col)) {
						name = "";
					} else {
						name = templateSheet.getRow(0).getCell(col).getStringCellValue();
					}
				} else {
					name = "";
				}

				if (isColInProgress) {
					if (!colName.equals(name)) {
						if (templateCols.get(colName) != null) {
							closeInstance();
							throw new ReportingException("Dublicated col found in the template, col name: " + colName);
						}
						// Column bounds are stored as offsets, sheet column minus one, to match
						// TemplateCell.colOffset and removeCol.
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
				} else { // outside of col template
					if (!"".equals(name)) {
						colName = name;
						colLeft = col;
						isColInProgress = true;
					}
				}
			}
		}

		// create result workbook
		try {
			resultWorkbook = new SXSSFWorkbook(Math.max(SXSSFWorkbook.DEFAULT_WINDOW_SIZE, templateRowCount));
		} catch (Exception e) {
			Common.logException(e);
		}

		// The result sheet keeps the template's name and page, pane, print, header and footer
		// settings.
		resultSheet = resultWorkbook.createSheet(templateSheet.getSheetName());

		// copy sheet properties
		resultSheet.setForceFormulaRecalculation(templateSheet.getForceFormulaRecalculation());

		resultSheet.setMargin(HSSFSheet.BottomMargin, templateSheet.getMargin(HSSFSheet.BottomMargin));

		resultSheet.setDefaultColumnWidth(templateSheet.getDefaultColumnWidth());
		resultSheet.setDefaultRowHeight(templateSheet.getDefaultRowHeight());
		resultSheet.setDisplayZeros(templateSheet.isDisplayZeros());

		resultSheet.setFitToPage(templateSheet.getFitToPage());

		resultSheet.setMargin(HSSFSheet.FooterMargin, templateSheet.getMargin(HSSFSheet.FooterMargin));
		resultSheet.setMargin(HSSFSheet.HeaderMargin, templateSheet.getMargin(HSSFSheet.HeaderMargin));

		// Freeze row
		if (null != templateSheet.getPaneInformation()) {
			if (templateSheet.getPaneInformation().isFreezePane()) {
				resultSheet.createFreezePane(templateSheet.getPaneInformation().getVerticalSplitLeftColumn(),
						templateSheet.getPaneInformation().getHorizontalSplitTopRow(),
						templateSheet.getPaneInformation().getHorizontalSplitPosition(),
						templateSheet.getPaneInformation().getVerticalSplitPosition());
			} else {
				resultSheet.createSplitPane(templateSheet.getPaneInformation().getVerticalSplitLeftColumn(),
						templateSheet.getPaneInformation().getHorizontalSplitTopRow(),
						templateSheet.getPaneInformation().getHorizontalSplitPosition(),
						templateSheet.getPaneInformation().getVerticalSplitPosition(),
						templateSheet.getPaneInformation().getActivePane());
			}
		}

		resultSheet.setHorizontallyCenter(templateSheet.getHorizontallyCenter());

		resultSheet.setMargin(HSSFSheet.LeftMargin, templateSheet.getMargin(HSSFSheet.LeftMargin));

		// print setup, the copy
		resultSheet.getPrintSetup().setCopies(templateSheet.getPrintSetup().getCopies());
		resultSheet.getPrintSetup().setDraft(templateSheet.getPrintSetup().getDraft());
		resultSheet.getPrintSetup().setFitHeight(templateSheet.getPrintSetup().getFitHeight());
		resultSheet.getPrintSetup().setFitWidth(templateSheet.getPrintSetup().getFitWidth());
		resultSheet.getPrintSetup().setFooterMargin(templateSheet.getPrintSetup().getFooterMargin());
		resultSheet.getPrintSetup().setHeaderMargin(templateSheet.getPrintSetup().getHeaderMargin());
		resultSheet.getPrintSetup().setHResolution(templateSheet.getPrintSetup().getHResolution());
		resultSheet.getPrintSetup().setLandscape(templateSheet.getPrintSetup().getLandscape());
		resultSheet.getPrintSetup().setLeftToRight(templateSheet.getPrintSetup().getLeftToRight());
		resultSheet.getPrintSetup().setNoColor(templateSheet.getPrintSetup().getNoColor());
		resultSheet.getPrintSetup().setNoOrientation(templateSheet.getPrintSetup().getNoOrientation());
		resultSheet.getPrintSetup().setNotes(templateSheet.getPrintSetup().getNotes());
		resultSheet.getPrintSetup().setPageStart(templateSheet.getPrintSetup().getPageStart());
		resultSheet.getPrintSetup().setPaperSize(templateSheet.getPrintSetup().getPaperSize());
		resultSheet.getPrintSetup().setScale(templateSheet.getPrintSetup().getScale());
		resultSheet.getPrintSetup().setUsePage(templateSheet.getPrintSetup().getUsePage());
		resultSheet.getPrintSetup().setValidSettings(templateSheet.getPrintSetup().getValidSettings());
		resultSheet.getPrintSetup().setVResolution(templateSheet.getPrintSetup().getVResolution());

		resultSheet.setMargin(HSSFSheet.RightMargin, templateSheet.getMargin(HSSFSheet.RightMargin));
		resultSheet.setSelected(templateSheet.isSelected());

		resultSheet.setDisplayGridlines(templateSheet.isDisplayGridlines());

		resultSheet.setMargin(HSSFSheet.TopMargin, templateSheet.getMargin(HSSFSheet.TopMargin));
		resultSheet.setVerticallyCenter(templateSheet.getVerticallyCenter());

		resultSheet.setPrintGridlines(templateSheet.isPrintGridlines());
		resultSheet.setPrintRowAndColumnHeadings(templateSheet.isPrintRowAndColumnHeadings());

		// footer copy
		resultSheet.getFooter().setCenter(templateSheet.getFooter().getCenter());
		resultSheet.getFooter().setLeft(templateSheet.getFooter().getLeft());
		resultSheet.getFooter().setRight(templateSheet.getFooter().getRight());

		// header copy
		resultSheet.getHeader().setCenter(templateSheet.getHeader().getCenter());
		resultSheet.getHeader().setLeft(templateSheet.getHeader().getLeft());
		resultSheet.getHeader().setRight(templateSheet.getHeader().getRight());

		// The template's first column holds row names, so data column n in the template becomes
		// column n-1 in the result. Rows shift up by one for the same reason.
		for (int col = 1; col < templateColCount; ++col) {
			resultSheet.setColumnWidth(col - 1, templateSheet.getColumnWidth(col));// TODO take into attention removed cols
		}

		for (int row = 1; row < templateRowCount; ++row) {
			resultSheet.createRow(row - 1).setHeight(templateSheet.getRow(row).getHeight());
		}

		// Output starts at the top line. The rows created above only carry template heights and
		// are overwritten as rows are emitted.
		resultCurrentRow = 0;
		state = State.NOTHING_YET_WRITTEN;
	}

	/**
	 * Closes both workbooks and drops the row templates, so the instance cannot be used again. It
	 * is called on failure paths too, so every step allows fields that are still null.
	 */
	protected void closeInstance() throws IOException {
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
	 * Spawns a report that looks like the given template file for writing. The
	 * spawned report should be terminated with a call to {@link #end()}.
	 *
	 * @param templateInput - {@link InputStream} pointing to XLS, presumably
	 *            conforming to our report template format (most importantly, having
	 *            a field called "TEMPLATE V1" in cell A1).
	 * @throws ReportingException
	 * @throws IOException
	 */
	XlsxReportWriter(InputStream templateInput, OutputStream output) throws ReportingException, IOException {
		stream = output;
		initInstance(templateInput, output);
	}

	/**
	 * Spawns a report that looks like the given template file for writing. The
	 * spawned report should be terminated with a call to {@link #end()}.
	 *
	 * @param templateURL - URL pointing to XLS, presumably conforming to our report
	 *            template format (most importantly, having a field called TEMPLATE
	 *            V1 in cell A1).
	 * @throws ReportingException
	 */
	XlsxReportWriter(URL templateURL, OutputStream output) throws ReportingException {
		stream = output;
		try {
			InputStream templateInput = templateURL.openStream();
			initInstance(templateInput, output);
		} catch (IOException xE) {
			throw new ReportingException("Error opening template: " + xE);
		}
	}

	/**
	 * Spawns a report that looks like the given template file for writing. The
	 * spawned report should be terminated with a call to {@link #end()}.
	 *
	 * @param reportName - name of a report template, looked up in the external
	 *            reports directory first, then in Java resources dir.
	 * @throws ReportingException
	 */
	XlsxReportWriter(String reportName, OutputStream output) throws ReportingException {
		stream = output;
		try {
			// An external template file overrides the bundled resource of the same name.
			String extReportFileName = Common.getRootPath() + "/gui/extres/reports/" + reportName + ".xls";
			File extReportFile = new File(extReportFileName);
			if (extReportFile.canRead()) {
				InputStream templateInput = new FileInputStream(extReportFile);
				initInstance(templateInput, output);
			} else {
				URL templateURL = this.getClass().getClassLoader()
						.getResource("resources/reports/" + reportName + ".xls");
				InputStream templateInput = templateURL.openStream();
				initInstance(templateInput, output);
			}
		} catch (IOException xE) {
			throw new ReportingException("Error opening template: " + xE);
		}
	}

	@Override
	public void setColumnState(String columnName, boolean isAvailable) throws ReportingException {
		// Columns can only be hidden or shown before the first row, because column shifting must
		// be the same for every emitted row. Unknown column names are ignored.
		if (state != State.NOTHING_YET_WRITTEN)
			throw new ReportingException("setColumnState: wrong instance state");
		TemplateCol col = templateCols.get(columnName);
		if (col == null)
			return;
		if (isAvailable) {
			colsToRemove.remove(col);
		} else {
			colsToRemove.add(col);
		}

	}

	@Override
	public void beginRow(String rowName) throws ReportingException, EndRequest {
		// The callback gets the number of sheet rows produced before this row. It may throw
		// EndRequest to stop the caller before any state changes.
		if (callback != null)
			callback.call(rowCount);

		if (state != State.NOTHING_YET_WRITTEN && state != State.BETWEEN_ROWS)
			throw new ReportingException("beginRow: wrong instance state");
		// If AUTOHEAD exists and the first row requested is something else, AUTOHEAD is written
		// first. This puts the header on top without the caller asking for it.
		if (state == State.NOTHING_YET_WRITTEN && !"AUTOHEAD".equals(rowName) && isRowAvailable("AUTOHEAD")) {
			// if the caller didn't get around to do the AUTOHEAD, let us do it
			beginRow("AUTOHEAD");
			endRow();
		}

		TemplateRow templateRow = templateRows.get(rowName);
		if (templateRow == null) {
			throw new ReportingException("no such row: " + rowName);
		}

		// The count is raised before the limit check. A row that would pass the sheet's maximum is
		// refused, but the count stays raised. AUTOEND is always allowed, so a report refused for
		// size can still be closed with its footer.
		rowCount += templateRow.rowCount;
		if (rowCount >= MAX_ROW_COUNT && !"AUTOEND".equals(rowName)) {
			throw new ReportingException(Common.getStr("XlsReportWriter.ManyRowsError"), true);
		}

		this.currentRowTemplate = templateRow;

		// Values, value source and images apply to one row only and are reset here, so nothing
		// leaks from the previous row.
		fieldValues.clear();
		this.fieldVarDataSource = null;
		fieldImgValues.clear();

		// Inform the outside world;
		state = State.ROW_IN_PROGRESS;

	}

	private String getVarValue(String varName) throws ReportingException {
		if (state != State.ROW_IN_PROGRESS)
			throw new ReportingException("getVarValue: wrong instance state");

		// Explicit setValue values win over the value source. A missing value becomes "" and never
		// null, so callers can always format the result.
		String varValue = null;

		// first, try this report's varDataSource
		varValue = fieldValues.get(varName);
		if (varValue != null) {
			return varValue;
		}

		// didn't find? then let the caller do their best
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

		// The removal map is rebuilt on every row from colsToRemove. Column states can only change
		// before the first row, so every row sees the same map.
		createRemoveCollumnMap();

		if (state != State.ROW_IN_PROGRESS)
			throw new ReportingException("endRow: wrong instance state");
		if (currentRowTemplate == null)
			throw new ReportingException("endRow: wrong instance state! no current row, this shouldn't ever happen");

		HashMap<Integer, HashMap<Integer, CellStyle>> currentRowCache = cellFormatHash.get(this.currentRowTemplate);
		if (currentRowCache == null) {
			currentRowCache = new HashMap<Integer, HashMap<Integer, CellStyle>>();
			cellFormatHash.put(currentRowTemplate, currentRowCache);
		}

		// Run the field expander, values are looked up through getVarValue
		DataFormatter dataFormatter = new DataFormatter();

		// iterate over every cell to write
		for (int currentTempRow = 0; currentTempRow < currentRowTemplate.rows.size(); ++currentTempRow) {
			List<TemplateRow.TemplateCell> templateCells = currentRowTemplate.rows.get(currentTempRow);
			for (TemplateRow.TemplateCell templateCell : templateCells) {
				// Template cells carry offsets inside the row template. Column offset 0 is
				// template sheet column 1, because column 0 holds row names.
				int firstCellWText = -1, rowOffset = templateCell.rowOffset, colOffset = templateCell.colOffset;
				HSSFCell tCell = templateCell.template;

				String sCellText = dataFormatter.formatCellValue(tCell);

				// a cell inside a merged range takes the text of the range's leftmost cell
				List<CellRangeAddress> templateCellRanges = currentRowTemplate.cellRanges;

				for (CellRangeAddress templateCellRange : templateCellRanges) {
					int y1 = templateCellRange.getFirstRow();
					int x1 = templateCellRange.getFirstColumn();
					int y2 = templateCellRange.getLastRow();
					int x2 = templateCellRange.getLastColumn();
					// A cell inside a merged range is written with the text of the range's
					// leftmost cell in the current template line. Every covered cell therefore
					// gets the same value and style lookup, and the merge in the output shows the
					// first surviving cell's content.
					if (x1 <= colOffset && colOffset <= x2 && y1 <= rowOffset && rowOffset <= y2) {
						sCellText = dataFormatter
								.formatCellValue(currentRowTemplate.rows.get(currentTempRow).get(x1).template);
					}
				}
				String varName = "";
				boolean isDate = false, isTime = false, isDateTime = false;

				// The order of these checks matters. "###" must be tested before "##" and "##"
				// before "#", or date-times would be read as times or dates. "%name%" is tested
				// before "%name" so the trailing percent sign is stripped. The length guards
				// reject a bare marker such as "%" or "##" and leave it as literal text.
				if (sCellText.length() > 2 && sCellText.startsWith("%") && sCellText.endsWith("%")) {
					// replace `%name%` with the value of `name`
					varName = sCellText.substring(1, sCellText.length() - 1);
					// Unknown variables resolve to "", and the cell is then written blank.
					sCellText = getVarValue(varName);
				} else if (sCellText.length() > 1 && sCellText.startsWith("%")) {
					// replace `%name` with the value of `name`
					varName = sCellText.substring(1, sCellText.length());
					sCellText = getVarValue(varName);
				} else if (sCellText.length() > 3 && sCellText.startsWith("###")) {
					// handle dateandtime
					isDateTime = true;
					varName = sCellText.substring(3);
					sCellText = getVarValue(varName);
				} else if (sCellText.length() > 2 && sCellText.startsWith("##")) {
					// handle times
					isTime = true;
					varName = sCellText.substring(2);
					sCellText = getVarValue(varName);
				} else if (sCellText.length() > 1 && sCellText.startsWith("#")) {
					// handle dates
					isDate = true;
					varName = sCellText.substring(1);
					sCellText = getVarValue(varName);
				} else if (sCellText.length() > 1 && sCellText.startsWith("$")) {
					// replace `$name` with the localized string `name`
					String strName = sCellText.substring(1, sCellText.length());

					sCellText = Common.getStr(strName);
				}

				// cache the resulting cell styles so we don't go huge on memory
				CellStyle targetResFormat = null;

				// Styles are cached per template row, then row offset, then column offset. Each
				// template cell gets one result style no matter how many times the row is emitted.
				// Without the cache, large reports would hit the workbook's cell style limit.
				HashMap<Integer, CellStyle> rowCache = currentRowCache.get(rowOffset);
				if (rowCache != null && rowCache.get(colOffset) != null) {
					targetResFormat = rowCache.get(colOffset);
				} else {
					// make local resFormat
					if (tCell != null && tCell.getCellStyle() != null) {
						// Template styles belong to the HSSF workbook and cannot be set on SXSSF
						// cells. Each attribute is copied by hand into a fresh style and font
						// owned by the result workbook.
						targetResFormat = resultWorkbook.createCellStyle();
						HSSFCellStyle targetTempFormat = tCell.getCellStyle();

						targetResFormat.setBorderRight(targetTempFormat.getBorderRightEnum());
						targetResFormat.setBorderLeft(targetTempFormat.getBorderLeftEnum());
						targetResFormat.setBorderBottom(targetTempFormat.getBorderBottomEnum());
						targetResFormat.setBorderTop(targetTempFormat.getBorderTopEnum());

						targetResFormat.setRightBorderColor(targetTempFormat.getRightBorderColor());
						targetResFormat.setLeftBorderColor(targetTempFormat.getLeftBorderColor());
						targetResFormat.setBottomBorderColor(targetTempFormat.getBottomBorderColor());
						targetResFormat.setTopBorderColor(targetTempFormat.getTopBorderColor());

						targetResFormat.setDataFormat(targetTempFormat.getDataFormat());

						// Fill colors are copied only when a pattern is set, so unfilled template
						// cells stay unfilled.
						if (targetTempFormat.getFillPatternEnum() != FillPatternType.NO_FILL) {
							targetResFormat.setFillPattern(targetTempFormat.getFillPatternEnum());
							targetResFormat.setFillForegroundColor(targetTempFormat.getFillForegroundColor());
							targetResFormat.setFillBackgroundColor(targetTempFormat.getFillBackgroundColor());
						}

						targetResFormat.setAlignment(targetTempFormat.getAlignmentEnum());
						targetResFormat.setVerticalAlignment(targetTempFormat.getVerticalAlignmentEnum());
						targetResFormat.setWrapText(targetTempFormat.getWrapText());

						// handle fonts
						HSSFFont tempFont = targetTempFormat.getFont(templateWorkbook);
						Font resFont = resultWorkbook.createFont();

						resFont.setBold(tempFont.getBold());
						resFont.setCharSet(tempFont.getCharSet());
						resFont.setColor(tempFont.getColor());
						resFont.setFontHeight(tempFont.getFontHeight());
						resFont.setFontName(tempFont.getFontName());
						resFont.setFontHeightInPoints(tempFont.getFontHeightInPoints());
						resFont.setItalic(tempFont.getItalic());
						resFont.setStrikeout(tempFont.getStrikeout());
						resFont.setTypeOffset(tempFont.getTypeOffset());
						resFont.setUnderline(tempFont.getUnderline());

						targetResFormat.setFont(resFont);

					} else {
						// Cells without a template style share one empty style across all rows.
						if (emptyCellFormatCache == null) {
							emptyCellFormatCache = resultWorkbook.createCellStyle();
						}
						targetResFormat = emptyCellFormatCache;
					}

					// add borders from layout for merged cells
					HSSFCellStyle border = templateWorkbook.createCellStyle();

					for (CellRangeAddress templateCellRange : templateCellRanges) {
						int y1 = templateCellRange.getFirstRow();
						int x1 = templateCellRange.getFirstColumn();
						int y2 = templateCellRange.getLastRow();
						int x2 = templateCellRange.getLastColumn();
						if (x1 <= colOffset && colOffset <= x2 && y1 <= rowOffset && rowOffset <= y2) {

							for (int s = colOffset; s < y2; s++) {
								if (removeCol[s] == false) {
									firstCellWText = s;
									break;
								}
							}
							// take the borders from the bottom-right cell of the merged range
							for (TemplateRow.TemplateCell cell : templateCells) {
								if (cell.colOffset == x2 && cell.rowOffset == y2) {
									HSSFCellStyle bottomRightFormat = cell.template.getCellStyle();
									border = bottomRightFormat;
									break;
								}
							}
						}
					}

					try {
						if (!(border.getBorderRightEnum().toString() == "NONE"
								&& border.getBorderBottomEnum().toString() == "NONE")) {
							targetResFormat.setBorderBottom(border.getBorderBottomEnum());
							targetResFormat.setBottomBorderColor(border.getBottomBorderColor());
							targetResFormat.setBorderRight(border.getBorderRightEnum());
							targetResFormat.setRightBorderColor(border.getRightBorderColor());
						}
					} catch (Exception xE) {
						throw new ReportingException("failed to set cell borders, error: " + xE);
					}
					if (rowCache == null) {
						rowCache = new HashMap<Integer, CellStyle>();
						currentRowCache.put(rowOffset, rowCache);
					}
					rowCache.put(colOffset, targetResFormat);
				}
				int colNum = colOffset;
				// write cell
				if (removeCol[colOffset] == false) {
					for (int i = 0; i < removeCol.length; i++) {
						if ((colOffset) > i && removeCol[i] == true) {
							colNum--;
						}
					}

					// create row for merged cells
					if (resultSheet.getRow(resultCurrentRow + rowOffset) == null) {
						resultSheet.createRow(resultCurrentRow + rowOffset);
					}

					// Blank cells are created too, so the style with borders and fill still shows.
					resultSheet.getRow(resultCurrentRow + rowOffset).createCell(colNum, CellType.STRING);
					resultSheet.getRow(resultCurrentRow + rowOffset).getCell(colNum).setCellStyle(targetResFormat);

					// write the value according to its kind
					if (sCellText.isEmpty()) {
						resultSheet.getRow(resultCurrentRow + rowOffset).getCell(colNum).setBlank();
					} else if (!isDate && !isDateTime) {
						// Date, time and date-time values are parsed from the supplied string and
						// stored as numbers. Only plain text keeps its string form.
						if (isTime) {
							resultSheet.getRow(resultCurrentRow + rowOffset).getCell(colNum)
									.setCellValue(DateUtils.strToTimeAsDouble(sCellText));
						} else {
							resultSheet.getRow(resultCurrentRow + rowOffset).getCell(colNum).setCellValue(sCellText);
						}
					} else {
						resultSheet.getRow(resultCurrentRow + rowOffset).getCell(colNum)
								.setCellValue(DateUtils.strToDate(sCellText));
					}
					try {
						addImageImpl(varName, colNum, rowOffset);
					} catch (Exception xE) {
						Common.logException(xE);
						throw new ReportingException("failed to write cell, error: " + xE);
					}
				}
			}
		}
		// adjust row height
		for (int i = 0; i < currentRowTemplate.rowCount; ++i) {
			// Row heights are reapplied after writing, because this emission may have just created
			// these rows without a height.
			resultSheet.getRow(resultCurrentRow + i).setHeight(currentRowTemplate.rowView[i]);
		}

		// restore images in result
		flushTemplateImages();

		// merge cells
		List<CellRangeAddress> templateCellRanges = currentRowTemplate.cellRanges;
		int y1, x1, y2, x2;

		try {
			for (CellRangeAddress templateCellRange : templateCellRanges) {
				y1 = templateCellRange.getFirstRow() + resultCurrentRow;
				x1 = templateCellRange.getFirstColumn();
				y2 = templateCellRange.getLastRow() + resultCurrentRow;
				x2 = templateCellRange.getLastColumn();

				Field field;
				XSSFSheet sheet;
				CTWorksheet ct;

				int tempX = 0;
				// Merge bounds are shifted like cell columns. The start moves left by removed
				// columns strictly before x1. The end moves left by removed columns up to and
				// including x2. When every column of the range is removed, x1 ends up greater than
				// x2 and the merge is dropped.
				for (int i = 0; i < removeCol.length; i++) {
					if ((x1) > i && removeCol[i] == true) {
						tempX++;
					}
				}
				x1 = x1 - tempX;
				tempX = 0;
				for (int i = 0; i < removeCol.length; i++) {
					if ((x2) >= i && removeCol[i] == true) {
						tempX++;
					}
				}
				x2 = x2 - tempX;

				// Single-cell ranges are not merged.
				if (!(y1 == y2 && x1 == x2)) {
					if (x1 > x2) {
						continue;
					}
					// add the merge region directly to the underlying worksheet
					field = resultSheet.getClass().getDeclaredField("_sh");
					field.setAccessible(true);
					sheet = (XSSFSheet) field.get(resultSheet);
					Field f = sheet.getClass().getDeclaredField("worksheet");
					f.setAccessible(true);
					ct = (CTWorksheet) f.get(sheet);

					CellRangeAddress cellRangeAddress = new CellRangeAddress(y1, y2, x1, x2);
					CTMergeCells ctMergeCells = ct.isSetMergeCells() ? ct.getMergeCells() : ct.addNewMergeCells();
					CTMergeCell ctMergeCell = ctMergeCells.addNewMergeCell();
					ctMergeCell.setRef(cellRangeAddress.formatAsString());
				}
			}
		} catch (Exception xE) {
			throw new ReportingException("failed to merge cells, error: " + xE);
		}

		// add row page breaks
		try {
			for (Integer row : currentRowTemplate.rowPageBreaks) {
				// Page breaks are stored relative to the template row, so they move with each
				// emission.
				resultSheet.setRowBreak(resultCurrentRow + row);
			}
		} catch (Exception xE) {
			throw new ReportingException("failed to add row page break, error: " + xE);
		}

		// advance to the next free row
		resultCurrentRow += currentRowTemplate.rowCount;

		// Cleanup and inform the outside world
		state = State.BETWEEN_ROWS;
		currentRowTemplate = null;
	}

	@Override
	public void setValue(String fieldName, String value) throws ReportingException {
		if (state != State.ROW_IN_PROGRESS)
			throw new ReportingException("setValue: wrong instance state");
		fieldValues.put(fieldName, value);
	}

	@Override
	public void setValueSource(StringVarDataSource valueSource) throws ReportingException {
		if (state != State.ROW_IN_PROGRESS)
			throw new ReportingException("setValueSource: wrong instance state");
		this.fieldVarDataSource = valueSource;
	}

	@Override
	public void setImage(String fieldName, BufferedImage img) throws ReportingException {
		if (state != State.ROW_IN_PROGRESS)
			throw new ReportingException("setImage: wrong instance state");
		fieldImgValues.put(fieldName, img);
	}

	@Override
	public void end() throws ReportingException {
		if (state != State.NOTHING_YET_WRITTEN && state != State.BETWEEN_ROWS)
			throw new ReportingException("end: wrong instance state");

		// as we're closing shop, we don't want no callbacks here
		setCallback(null);

		// With nothing written yet, the header is still emitted, so an empty report keeps its
		// heading. EndRequest cannot happen here since the callback was cleared, hence
		// IllegalStateException.
		if (state == State.NOTHING_YET_WRITTEN && isRowAvailable("AUTOHEAD")) {
			// this should only happen when the caller hasn't done anything
			try {
				beginRow("AUTOHEAD");
			} catch (XlReportWriter.EndRequest endRequest) {
				throw new IllegalStateException();
			}
			endRow();
		}

		// do the autoend, if it is requested
		if (isRowAvailable("AUTOEND")) {
			try {
				beginRow("AUTOEND");
			} catch (XlReportWriter.EndRequest endRequest) {
				throw new IllegalStateException();
			}
			endRow();
		}

		// no row was written at all
		if (removeCol == null) {
			createRemoveCollumnMap();
		}

		// adjust column widths
		for (int col = 0; col < collCount; ++col) {
			int colNum = col;
			for (int i = 0; i < removeCol.length; i++) {
				if ((col) > i && removeCol[i] == true) {
					colNum--;
				}
			}
			resultSheet.setColumnWidth(colNum, templateSheet.getColumnWidth(col + 1));
		}

		// write out the file
		try {
			resultWorkbook.write(stream);
		} catch (IOException xE) {
			throw new ReportingException("failed to write sheet, error: " + xE);
		}

		templateImages.clear();
		// Cleanup and inform the outside world
		state = State.CLOSED;
		try {
			closeInstance();
		} catch (IOException xE) {
			throw new ReportingException("failed to close instance, error: " + xE);
		}
	}

	@Override
	public boolean isRowAvailable(String rowName) {
		return templateRows.get(rowName) != null;
	}

	@Override
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/*
	 * Restores template images in result
	 */
	private void flushTemplateImages() {
		// Re-adds the pictures of the current template row at their template anchors. The anchors
		// are not moved to this row's position, and the data is always labelled JPEG.
		for (ReportImage img : currentRowTemplate.images) {
			int pictureIndex = resultWorkbook.addPicture(img.data, Workbook.PICTURE_TYPE_JPEG);
			ClientAnchor anchor = resultSheet.getDrawingPatriarch().createAnchor(img.x1, img.y1, img.x2, img.y2,
					img.col1, img.row1, img.col2, img.row2);
			Picture picture = resultSheet.getDrawingPatriarch().createPicture(anchor, pictureIndex);
			picture.resize();
		}
	}

	/**
	 * Builds one flag per template column offset; true means that column is left out of the
	 * output. TemplateCol bounds are already offsets, i.e. sheet column minus one, so they index
	 * straight into this array.
	 */
	protected void createRemoveCollumnMap() {
		removeCol = new boolean[collCount];
		for (TemplateCol col : colsToRemove) {
			int i1 = col.minCol;
			int i2 = col.maxCol;
			for (int i = i1; i <= i2; ++i) {
				removeCol[i] = true;
			}
		}
	}

	/**
	 * Anchors a row image to the cell it belongs to, or to the whole merged range holding that
	 * cell. The anchor spans w columns and h rows from the range's top-left corner. For a 2x3
	 * merge starting at offset (1,0), the anchor runs from column 0, row resultCurrentRow+1 to
	 * column 3, row resultCurrentRow+3. Images are stored as JPEG, or as PNG when the JPEG writer
	 * refuses the source image.
	 */
	private void addImageImpl(String varName, int colOffset, int rowOffset) throws Exception {
		BufferedImage img = fieldImgValues.get(varName);
		if (img == null)
			return;

		// figure the size of the merge group, if any - by looking up the image's binding cell
		List<CellRangeAddress> templateCellRanges = currentRowTemplate.cellRanges;
		// set some defaults
		int x = colOffset;
		int y = rowOffset;
		int w = 1;
		int h = 1;
		for (CellRangeAddress templateCellRange : templateCellRanges) {
			int y1 = templateCellRange.getFirstRow();
			int x1 = templateCellRange.getFirstColumn();
			int y2 = templateCellRange.getLastRow();
			int x2 = templateCellRange.getLastColumn();
			if (x1 <= colOffset && colOffset <= x2 && y1 <= rowOffset && rowOffset <= y2) {
				x = x1;
				y = y1;
				w = x2 - x1 + 1;
				h = y2 - y1 + 1;
				break;
			}
		}

		// now we can nail down the coordinates of the image/merge group
		double dstX = x;
		double dstY = resultCurrentRow + y;

		// anchor the image to the cells of the merge group
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int pictureType = Workbook.PICTURE_TYPE_JPEG;
		if (!ImageIO.write(img, "jpg", outputStream)) {
			outputStream.reset();
			ImageIO.write(img, "png", outputStream);
			pictureType = Workbook.PICTURE_TYPE_PNG;
		}
		int pictureIndex = resultWorkbook.addPicture(outputStream.toByteArray(), pictureType);
		// The passed colOffset is already shifted for removed columns, but merge bounds x1/x2 are
		// template offsets. With removed columns to the left, the merge lookup compares shifted
		// and unshifted coordinates.
		ClientAnchor anchor = resultSheet.createDrawingPatriarch().createAnchor(0, 0, 0, 0, (int) dstX, (int) dstY,
				(int) (dstX + w), (int) (dstY + h));
		resultSheet.getDrawingPatriarch().createPicture(anchor, pictureIndex);
	}
}
