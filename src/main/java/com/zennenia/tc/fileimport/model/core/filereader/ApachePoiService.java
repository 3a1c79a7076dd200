/*
 * Reads the first sheet of a spreadsheet file with Apache POI, and getHeaders and readRowsToQueue
 * each reopen the file. getHeaders turns row 0 into trimmed TableColumn titles with their real
 * column indices. readRowsToQueue then sends, for each data row, the cells at those indices to a
 * BlockingQueue, followed by a CompleteMessage.
 */
package com.zennenia.tc.fileimport.model.core.filereader;

import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.ImportMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.apache.poi.EmptyFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ApachePoiService {
    private final File file;

    public ApachePoiService(File file) {
        this.file = Objects.requireNonNull(file);
    }

    protected DataFormatter createDataFormatter() {
        return new DataFormatter();
    }

    protected FileInputStream createInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public List<TableColumn> getHeaders() throws IOException {
        try (InputStream is = createInputStream();
             Workbook workbook = WorkbookFactory.create(is)) {

            Sheet sheet = workbook.getSheetAt(0);
            Row headerRow = sheet.getRow(0);

            // A sheet without a row 0 is reported as EmptyFileException, not as an empty list.
            if (headerRow == null) throw new EmptyFileException();

            DataFormatter formatter = createDataFormatter();
            List<TableColumn> headers = new ArrayList<>();

            // POI iteration visits only defined cells, so a sheet with cells in columns 0 and 2
            // and nothing in 1 gives indices 0 and 2.
            for (Cell cell : headerRow) {
                String value = formatter.formatCellValue(cell).trim();
                headers.add(new TableColumn(cell.getColumnIndex(), value));
            }

            return headers;
        }
    }

    public void readRowsToQueue(BlockingQueue<ImportMessage> rowQueue, List<TableColumn> headers, ImportListener importListener) throws IOException, InterruptedException {
        try (InputStream is = createInputStream();
             Workbook workbook = WorkbookFactory.create(is)) {
            Sheet sheet = workbook.getSheetAt(0);
            int firstDataRowIndex = 1;
            int lastRowNum = sheet.getLastRowNum();
            // getLastRowNum is zero-based and row 0 is the header, so a header plus 5 data rows
            // gives 5.
            importListener.setTotalRowsCount(lastRowNum);

            for (int i = firstDataRowIndex; i <= lastRowNum; i++) {
                Row row = sheet.getRow(i);
                if (row == null) continue;

                List<Cell> values = new ArrayList<>();
                for (TableColumn header : headers) {
                    int colIndex = header.index();
                    // Absent and blank cells both become null, keeping one entry per header in
                    // header order.
                    Cell cell = row.getCell(colIndex, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);

                    values.add(cell);
                }

                // put blocks while the queue is full; termination is checked only after the row is
                // queued.
                rowQueue.put(new ImportMessage.RowMessage(values));
                if (importListener.shouldBeTerminated()) return;
            }
        } finally {
            // Sent after a normal end, an early return or an exception, so the consumer gets an
            // end marker in each case.
            rowQueue.put(new ImportMessage.CompleteMessage());
        }
    }
}
