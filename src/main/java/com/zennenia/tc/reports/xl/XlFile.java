/*
 * Wraps the target File of a spreadsheet report, made as a temp file, from a save dialog or from a
 * base name. It opens an output stream whose format follows the file's extension, and open hands
 * the file to FileViewerProcess.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.tools.FileViewerProcess;
import com.zennenia.tc.tools.KeepPathFileChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

public class XlFile {

    private final File file;

    
    private XlFile(final File file) {
        this.file = file;
    }

    /**
     * Uses the configured format's extension; returns null if the temp file cannot be created.
     */
    public static XlFile createTmp(final String prefix, final boolean deleteOnExit) {
        try {
            final File file = File.createTempFile(prefix, XlCfg.getType().getFileExtension());
            if (deleteOnExit) {
                file.deleteOnExit();
            }
            return new XlFile(file);
        } catch (final IOException e) {
            return null;
        }
    }
    
    /**
     * Same as above, but the flag picks .xls or .xlsx whatever the configured format is.
     */
    public static XlFile createTmp(final String prefix, final boolean deleteOnExit, boolean isXlsFile) {
        File file;
        try {
                file = File.createTempFile(prefix, isXlsFile ? ".xls" : ".xlsx");                
            if (deleteOnExit) {
                file.deleteOnExit();
            }
            return new XlFile(file);
        } catch (final IOException e) {
            return null;
        }
    }

    public XlOutputStream getOutputStream() throws IOException {
        // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
        // is used, and it is rejected unless it is exactly xls or xlsx in any case.
        String extension = file.getName().substring(file.getName()
                .lastIndexOf(".") + 1);
        XlCfg.Type type = XlCfg.Type.fromFileExtension(extension);
        if (type == null) {
            throw new IOException("Invalid extension: " + extension);
        }
        return new XlOutputStream(new FileOutputStream(file), type);
    }
    
    public static XlFile chooseOnDisk() {
        XlCfg.Type type = XlCfg.getType();
        final ExtFileFilter xFilter = new ExtFileFilter(
                Common.getStr("XlFile.toolbar.ExcelFilesDesc." + type.name()));
        xFilter.addExtension(type.getFileExtensionNoDot());
        KeepPathFileChooser xFileChooser
                = new KeepPathFileChooser("XlFile.toXlsClick.LastDir");
        xFileChooser.setDialogTitle(Common.getStr("XlFile.toolbar.Title"));
        xFileChooser.setFileFilter(xFilter);
        int r = xFileChooser.showSaveDialog(null);
        // Returns null when the dialog is cancelled or closed.
        if (r != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = xFileChooser.getSelectedFile();
        // Appends the configured extension when the chosen file does not already have it, so "out"
        // becomes "out.xlsx" under XLSX.
        if (!type.getFileExtensionNoDot().equals(ExtFileFilter.getExtension(file))) {
            file = new File(file.toString() + type.getFileExtension());
        }
        return new XlFile(file);
    }

    public static XlFile create(String name) {
        File file = new File(name + XlCfg.getType().getFileExtension());
        return new XlFile(file);
    }

    public void open() {
    	FileViewerProcess.processStart(file);        
    }
    

    public File getFile() {
        return file;
    }
    
}
