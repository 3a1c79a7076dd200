/*
 * Imports card rows from the first sheet of a user-chosen .xls or .xlsx workbook into the IGS
 * registry table, showing progress and a log in a cancelable dialog. execute picks the file and
 * starts the dialog, whose progressProcess hook runs progressProcessImpl. That method reads the
 * title row to find the IdRf, number and optional uid columns, then parses each data row and
 * replaces the stored card for it. workbook and inputStream are fields so that progressProcess can
 * close them however the import ends. Each warning or error also turns off close-after-completion,
 * and somethingChanged reports whether any row reached the database calls.
 */
package com.zennenia.tc.misc.igs;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.tools.KeepPathFileChooser;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

class IgsImport extends ProgressDialog {

    private File file;
    /**
     * execute returns this flag; it is set just before the first database call of the run.
     */
    private boolean somethingChanged = false;
    private InputStream inputStream = null;
    private Workbook workbook = null;

    private IgsImport(JFrame owner, File file)
    {
        super(
            owner,
            Common.getStr("MiscIgs.IgsRegistryImport.Title")
        );

        this.file = file;
        // Shows the log text field and allows cancelling; close-after-completion starts on, and
        // any logged problem turns it off.
        setTextFieldVisible(true);
        setCancelable(true, null);
        setCloseAfterCompletion(true);
    }

    public static boolean execute(JFrame owner)
    {
        ExtFileFilter xFilter = new ExtFileFilter(Common.getStr("MiscIgs.IgsRegistryImport.FilesDesc"));
        xFilter.addExtension("xls");
        xFilter.addExtension("xlsx");
        KeepPathFileChooser xFileChooser = new KeepPathFileChooser("MiscIgs.IgsRegistryImport.LastDir");
        xFileChooser.setFileFilter(xFilter);
        int result = xFileChooser.showOpenDialog(owner);
        // Dismissing the chooser imports nothing and reports no change.
        if (result != JFileChooser.APPROVE_OPTION) return false;
        File xFile = xFileChooser.getSelectedFile();

        IgsImport instance = new IgsImport(owner, xFile);
        instance.start();

        // Read after start returns, so it holds what the import run set; a failure before the
        // first row is written leaves it false.
        return instance.somethingChanged;
    }

    @Override
    protected void progressProcess() {
        // Any exception that escapes the import, including database failures from the card calls,
        // is logged here instead of propagating; the finally block closes the workbook before the
        // stream it was read from.
        try {
            progressProcessImpl();
        }
        catch (Exception e) {
            addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.UnknownError") + " " + e);
            setCloseAfterCompletion(false);
        }
        finally {
            closeQuietly(workbook);
            closeQuietly(inputStream);
        }
    }

    /**
     * Closes a possibly null resource and swallows any close error, so a failed close cannot
     * replace the import's own outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception e) { }
    }

    /**
     * Turns a cell into text. Formulas use their cached result type, and booleans become the
     * localized yes or no label. Numbers are truncated to a whole long, so 12.9 gives "12", and
     * blank, error or other cells give an empty string.
     */
    private String getCellValue(Cell c)
    {
        CellType t = c.getCellTypeEnum();
        if(t==CellType.FORMULA) t = c.getCachedFormulaResultTypeEnum();
        if(t==CellType.BOOLEAN) return Common.getStr(c.getBooleanCellValue()?"common.yes":"common.no");
        if(t==CellType.NUMERIC) return Long.toString((long)c.getNumericCellValue());
        if(t==CellType.STRING) return c.getStringCellValue();

        return "";
    }

    private void progressProcessImpl() throws Exception
    {
        // Reset first so the finally block in progressProcess sees only what this call opened; if
        // opening fails partway, whatever was assigned is still closed there.
        inputStream = null;
        workbook = null;
        try {
            inputStream = new FileInputStream(file);
            workbook = WorkbookFactory.create(inputStream);
        }
        catch(Exception e) {
            addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.FailedToOpen") + " " + e);
            setCloseAfterCompletion(false);
            return;
        }

        int sheetsCount = workbook.getNumberOfSheets();
        if (sheetsCount < 1) {
            addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.NoSheets"));
            setCloseAfterCompletion(false);
            return;
        }

        // Extra sheets are only warned about; reading continues with the first sheet.
        if(sheetsCount>1){
            addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.MoreThanOneSheet"));
            setCloseAfterCompletion(false);
        }
        Sheet sheet = workbook.getSheetAt(0);

        // titles
        Row row = sheet.getRow(0);
        if (row == null) {
            addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.NoTitleRow"));
            setCloseAfterCompletion(false);
            return;
        }
        // getLastCellNum is one past the last cell index, so it serves directly as the loop bound;
        // POI returns -1 for a row with no cells.
        int cellCount = row.getLastCellNum();
        if (cellCount < 1) {
            addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.NoTitleRow"));
            setCloseAfterCompletion(false);
            return;
        }
        int mfUidCol = -1;
        int mfDataCol = -1;
        int msDataCol = -1;
        // Titles are matched exactly and case-sensitively after trimming. For a repeated title the
        // first column wins, and unknown non-empty titles are logged but do not stop the import.
        for(int col=0;col<cellCount;++col){
            Cell cell = row.getCell(col);
            if(cell==null) continue;

            String cellValue = getCellValue(cell).trim();
            if ("number".equals(cellValue)) {
                if(msDataCol>=0) {
                    addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.DublicatedColumnName") + " number");
                    setCloseAfterCompletion(false);
                }else{
                    msDataCol = col;
                }
            }else if ("IdRf".equals(cellValue)) {
                if(mfDataCol>=0) {
                    addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.DublicatedColumnName") + " IdRf");
                    setCloseAfterCompletion(false);
                }else{
                    mfDataCol = col;
                }
            }else if ("uid".equals(cellValue)) {
                if(mfUidCol>=0) {
                    addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.DublicatedColumnName") + " uid");
                    setCloseAfterCompletion(false);
                }else{
                    mfUidCol = col;
                }
            }else if(cellValue.length()>0){
                addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.UnknownColumnName") + " " + cellValue);
                setCloseAfterCompletion(false);
            }
        }
        // IdRf and number are required; uid is optional and stays -1 when absent.
        if(mfDataCol<0) {
            addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.ColumnMissing") + " IdRf");
            setCloseAfterCompletion(false);
            return;
        }
        if(msDataCol<0) {
            addLogLine(Common.getStr("MiscIgs.IgsRegistryImport.Log.ColumnMissing") + " number");
            setCloseAfterCompletion(false);
            return;
        }

        // data
        int lastRow = sheet.getLastRowNum();
        // Row 0 holds the titles, so data starts at 1. Progress is rowNum as a percentage of
        // lastRow, so row 2 of 4 gives 50. A cancel request stops between rows and leaves rows
        // already written in place.
        for(int rowNum=1;rowNum<=lastRow;++rowNum){
            setProgressValue( ((double)rowNum / lastRow) * 100.0 );
            if (toBeTerminated()) return;

            row = sheet.getRow(rowNum);
            if(row==null) continue;

            long mfUid = 0L;
            long mfData = 0L;
            long msData = 0L;

            Cell cell = row.getCell(mfDataCol);
            if(cell==null){
                // Logged row numbers are rowNum+1, the 1-based row a spreadsheet shows, so sheet
                // row index 1 is reported as row 2.
                addLogLine(String.format(Common.getStr("MiscIgs.IgsRegistryImport.Log.RowSkippedDueToEmptyField"), rowNum+1, "IdRf"));
                setCloseAfterCompletion(false);
                continue;
            }
            String cellValue = getCellValue(cell).trim();
            try{
                // The trimmed text must be a plain decimal long, so a boolean cell's yes or no
                // text or a text cell such as "1.5" fails here and skips the row.
                mfData = Long.parseLong(cellValue);
            }
            catch(Exception e){
                addLogLine(String.format(Common.getStr("MiscIgs.IgsRegistryImport.Log.RowSkippedDueToInvalidField"), rowNum+1, "IdRf", cellValue));
                setCloseAfterCompletion(false);
                continue;
            }

            cell = row.getCell(msDataCol);
            if(cell==null){
                addLogLine(String.format(Common.getStr("MiscIgs.IgsRegistryImport.Log.RowSkippedDueToEmptyField"), rowNum+1, "number"));
                setCloseAfterCompletion(false);
                continue;
            }
            cellValue = getCellValue(cell).trim();
            try{
                msData = Long.parseLong(cellValue);
            }
            catch(Exception e){
                addLogLine(String.format(Common.getStr("MiscIgs.IgsRegistryImport.Log.RowSkippedDueToInvalidField"), rowNum+1, "number", cellValue));
                setCloseAfterCompletion(false);
                continue;
            }

            // The uid cell is read as hexadecimal through MF_UID.dbStringToValue, so "1A2B" gives
            // 6699, and a numeric cell 1234 becomes the text "1234" and then 0x1234, which is
            // 4660. Missing or unreadable uid values leave mfUid at 0.
            if(mfUidCol>=0){
                cell = row.getCell(mfUidCol);
                if(cell!=null){
                    try {
                        mfUid = IgsRegistry.CardField.MF_UID.dbStringToValue(getCellValue(cell).trim());
                    }
                    catch(Exception e) {
                        // just pass empty mfUid
                    }
                }
            }

            // Import
            System.out.println("DEBUG: mfUid="+mfUid+", mfData="+mfData+", msData="+msData);
            IgsCard c = new IgsCard();
            c.id = -1;
            c.mfUid = mfUid;
            c.mfData = mfData;
            c.msData = msData;
            // The flag is set before the database calls, so it is true even if one of them throws;
            // for each row deleteDbRowWithThisMfData runs before insertDbRow.
            somethingChanged = true;
            c.deleteDbRowWithThisMfData();
            c.insertDbRow();
        }
    }

} // class IgsImport
