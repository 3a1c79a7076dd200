/*
 * Tests fill the report templates on the classpath through XlsReportWriter and read the written
 * bytes back with jxl to check cell text. Every test calls the writer in the same order:
 * setColumnState (if any) before the first row, then beginRow, setValue and endRow for each row,
 * and end last. The helpers template, written and rowText are shared by all tests, and rowText
 * turns a sheet row into one string so that contains checks can match neighbouring cells. The last
 * test writes through XlReportWriterFactory to a temporary file and checks the format by the
 * file's first byte.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.reports.fw.ReportingException;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The report templates shipped in resources/reports and the XLS writer that fills them: named
 * template rows are copied with their %FIELD% markers replaced, column groups can be dropped.
 */
class ReportTemplatesTest {

    /**
     * Loads a template by its bare name from /resources/reports with an .xls suffix; a missing
     * resource fails here with the name as message, so the writer is never handed a null stream.
     */
    private static InputStream template(String name) {
        InputStream in = ReportTemplatesTest.class.getResourceAsStream("/resources/reports/" + name + ".xls");
        assertTrue(in != null, name);
        return in;
    }

    /**
     * Parses the written bytes again with jxl and returns the first sheet, so the checks see the
     * output as a reader of the file would.
     */
    private static Sheet written(ByteArrayOutputStream out) throws Exception {
        return Workbook.getWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet(0);
    }

    /**
     * Joins each cell's text with a trailing '|', e.g. cells "Sales" and "Smith John" give
     * "Sales|Smith John|", which lets one contains check prove both the values and their order.
     */
    private static String rowText(Sheet sheet, int row) {
        StringBuilder sb = new StringBuilder();
        for (jxl.Cell c : sheet.getRow(row)) sb.append(c.getContents()).append('|');
        return sb.toString();
    }

    @Test
    void absentEmployeesListIsWrittenIntoItsTemplate() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XlsReportWriter w = XlsReportWriterFactory.createInstance(template("absent"), out);
        w.beginRow("HEAD");
        w.setValue("DATEBEG", "01.03.2024");
        w.endRow();
        for (String fio : new String[] {"Smith John", "Brown Anna"}) {
            w.beginRow("ROW");
            w.setValue("FIO", fio);
            w.setValue("DEP", "Sales");
            w.endRow();
        }
        w.end();

        Sheet sheet = written(out);
        // the head block (values and captions) and one line per employee
        assertEquals(4, sheet.getRows());
        // HEAD is written once and fills rows 0 and 1, so the two ROW lines land on rows 2 and 3.
        assertTrue(rowText(sheet, 0).contains("01.03.2024"));
        assertTrue(rowText(sheet, 2).contains("Sales|Smith John|"));
        assertTrue(rowText(sheet, 3).contains("Sales|Brown Anna|"));
        // markers without a value are left empty, not printed
        assertFalse(rowText(sheet, 3).contains("%"));
    }

    @Test
    void droppedColumnGroupLeavesTheReport() throws Exception {
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        ByteArrayOutputStream reduced = new ByteArrayOutputStream();
        // The same template is written twice, with DEP kept for full (out == full is true) and
        // dropped for reduced, so the outputs differ only by that column group.
        for (ByteArrayOutputStream out : List.of(full, reduced)) {
            XlsReportWriter w = XlsReportWriterFactory.createInstance(template("access"), out);
            // Set before the first beginRow; the value for DEP is still set below, so the dropped
            // column must swallow it rather than fail.
            w.setColumnState("DEP", out == full);
            w.beginRow("ROW");
            w.setValue("ACCESS_OBJECT", "Smith John");
            w.setValue("DEP", "Sales");
            w.endRow();
            w.end();
        }
        assertTrue(rowText(written(full), 0).contains("Sales"));
        assertFalse(rowText(written(reduced), 0).contains("Sales"));
        assertTrue(rowText(written(reduced), 0).contains("Smith John"));
        // Dropping the DEP group removes exactly one column: if the full sheet has n columns, the
        // reduced one has n - 1.
        assertEquals(written(full).getColumns() - 1, written(reduced).getColumns());
    }

    @Test
    void rowMissingFromTheTemplateIsAnError() throws Exception {
        XlsReportWriter w = XlsReportWriterFactory.createInstance(template("alarmlog"), new ByteArrayOutputStream());
        // The error comes from beginRow itself, before any value is set for the unknown row.
        assertThrows(ReportingException.class, () -> w.beginRow("NOSUCHROW"));
    }

    @Test
    void everyShippedTemplateOpens() throws Exception {
        // One known template locates the reports folder, which may be a directory on disk or an
        // entry inside a jar.
        URL dir = ReportTemplatesTest.class.getResource("/resources/reports/absent.xls");
        List<String> names = new ArrayList<>();
        if ("jar".equals(dir.getProtocol())) {
            // A jar resource path has the form file:/path/app.jar!/resources/reports/absent.xls;
            // the text between "file:" and '!' is the jar's own path.
            String jar = dir.getPath().substring("file:".length(), dir.getPath().indexOf('!'));
            try (JarFile jf = new JarFile(new File(jar))) {
                jf.stream().map(e -> e.getName())
                        .filter(n -> n.startsWith("resources/reports/") && n.endsWith(".xls"))
                        .forEach(n -> names.add(n.substring("resources/reports/".length(), n.length() - 4)));
            }
        } else {
            // For a directory, the sibling .xls files are listed and their four-character ".xls"
            // suffix is stripped to get template names.
            for (String f : new File(dir.toURI()).getParentFile().list((d, n) -> n.endsWith(".xls")))
                names.add(f.substring(0, f.length() - 4));
        }
        // Guards against a scan that silently finds too few templates and so checks almost
        // nothing.
        assertTrue(names.size() > 40, "templates found: " + names.size());
        for (String name : names) {
            // Each template is opened and closed with no rows, first by the XLS writer and then by
            // the XLSX writer, each on a fresh stream.
            XlsReportWriter w = XlsReportWriterFactory.createInstance(template(name), new ByteArrayOutputStream());
            w.end();
            // the xlsx writer copies the template's page setup, which must hold a valid print scale
            new XlsxReportWriter(template(name), new ByteArrayOutputStream()).end();
        }
    }

    @Test
    void headValuesStayWhenOptionalColumnsAreDropped() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XlsReportWriter w = XlsReportWriterFactory.createInstance(template("allevents"), out);
        // Three optional columns are dropped before the head row is written, and the head's date
        // values must survive this.
        for (String col : new String[] {"POS", "CODEKEY", "CODEKEYDESC"}) w.setColumnState(col, false);
        w.beginRow("HEAD");
        w.setValue("CREATION", "02.03.2024 10:00:00");
        w.setValue("DATEBEG", "01.03.2024 00:00:00");
        w.setValue("DATEEND", "01.03.2024 23:59:00");
        w.endRow();
        w.end();

        StringBuilder head = new StringBuilder();
        Sheet sheet = written(out);
        // The head values may sit on any row of the head block, so all rows are joined and
        // searched.
        for (int r = 0; r < sheet.getRows(); r++) head.append(rowText(sheet, r));
        assertTrue(head.toString().contains("01.03.2024 00:00:00"));
        assertTrue(head.toString().contains("01.03.2024 23:59:00"));
    }

    @Test
    void exportsFindEveryRowAndFieldTheirWritersFill() throws Exception {
        // template -> the rows its writer begins, each with the fields it sets (DiningRoomReport,
        // the controller configuration editor's export, the card list export)
        String[] emp = {"LINENUMBER", "DEP", "TABNUMBER", "SURNAME", "NAME", "ADDITIONALNAME"};
        String[] head = {"HEAD", "CREATION", "DATEBEG", "DATEEND"};
        // Maps a template name to the rows to write; in each array the first element is the row
        // name and the rest are its fields.
        Map<String, String[][]> exports = Map.of(
                "misc_dinner_room1", new String[][] {{"HEAD", "CREATION"}, concat("ROW", emp, "SHIFT1", "SHIFT2", "EXTRAFAT")},
                "misc_dinner_room2", new String[][] {head, concat("ROW", emp, "DATE", "TIME", "SUM")},
                "misc_dinner_room3", new String[][] {head, concat("ROW", emp, "TICKETNUMBER", "SUM"), {"TOTAL", "TICKETNUMBER", "SUM"}},
                "misc_dinner_room4", new String[][] {head, {"ROW", "LINENUMBER", "DEP", "TICKETNUMBER", "SUM"}, {"TOTAL", "TICKETNUMBER", "SUM"}},
                "device_conf", new String[][] {{"HEAD"}, {"ROW-APNAME", "APNAME"}, {"ROW-PARAMVALUE", "PARAM", "VALUE"},
                        {"ROW-BOOLPARAM", "PARAM"}, {"ROW-NEWAP"}},
                "misc_simonsvossclub2", new String[][] {{"ROW", "NAME", "SURNAME", "OCC", "REC", "AL", "PHONE", "PIN", "COMMENT", "KEY"}});
        for (Map.Entry<String, String[][]> export : exports.entrySet()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XlsReportWriter w = XlsReportWriterFactory.createInstance(template(export.getKey()), out);
            for (String[] row : export.getValue()) {
                w.beginRow(row[0]);
                // Each value is row name, dot, field, e.g. "TOTAL.SUM", unique per row and field,
                // so finding it proves that exact marker was filled.
                for (int f = 1; f < row.length; f++) w.setValue(row[f], row[0] + "." + row[f]);
                w.endRow();
            }
            w.end();

            StringBuilder text = new StringBuilder();
            Sheet sheet = written(out);
            for (int r = 0; r < sheet.getRows(); r++) text.append(rowText(sheet, r));
            for (String[] row : export.getValue())
                for (int f = 1; f < row.length; f++)
                    assertTrue(text.toString().contains(row[0] + "." + row[f]), export.getKey() + ": " + row[0] + "." + row[f]);
            // No '%' left anywhere means every marker was either replaced or blanked.
            assertFalse(text.toString().contains("%"), export.getKey() + ": " + text);
        }
    }

    @Test
    void writerFollowsTheFormatOfItsFileNotTheConfiguredOne() throws Exception {
        // Picks the format opposite to the configured one: when the configuration is not XLS, xls
        // is true and the file is created as xls.
        boolean xls = XlCfg.getType() != XlCfg.Type.XLS;
        XlFile file = XlFile.createTmp("tc-test", true, xls);
        XlOutputStream out = file.getOutputStream();
        XlReportWriterFactory.createInstance("absent", out).end();
        out.close();
        // an xls file is an OLE2 compound document (D0 CF 11 E0), an xlsx file a zip archive (PK)
        byte first = Files.readAllBytes(file.getFile().toPath())[0];
        // Expects 0xD0 for an xls file and 'P' for an xlsx file, matching the flag the file was
        // created with.
        assertEquals(xls ? (byte) 0xD0 : (byte) 'P', first, file.getFile().getName());
    }

    /**
     * Flattens a row name, a field array and extra fields, e.g. concat("ROW", {"DEP"}, "SUM")
     * gives {"ROW", "DEP", "SUM"}.
     */
    private static String[] concat(String row, String[] fields, String... more) {
        List<String> all = new ArrayList<>(List.of(row));
        all.addAll(List.of(fields));
        all.addAll(List.of(more));
        return all.toArray(new String[0]);
    }
}
