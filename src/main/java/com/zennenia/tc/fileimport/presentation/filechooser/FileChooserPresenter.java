/*
 * Shows a Swing open-file dialog that starts in the directory remembered in the application
 * configuration. When the user approves, it saves the dialog's current directory back to the
 * configuration, flushes it, sets fileSelected and opens the import dialog for the chosen file.
 * The factory runs this whole sequence before it returns, so a caller reads isFileSelected only to
 * learn what the user did.
 */
package com.zennenia.tc.fileimport.presentation.filechooser;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.fileimport.model.core.config.ImportConfig;
import com.zennenia.tc.fileimport.presentation.importdialog.ImportDialogPresenter;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import lombok.Getter;

public class FileChooserPresenter {

    private final JFileChooser view;
    @Getter
    private boolean fileSelected;
    private final String lastDirCfg;
    private final ImportConfig importConfig;

    private FileChooserPresenter(JFileChooser fileChooser, ImportConfig importConfig) {
        fileSelected = false;
        this.view = fileChooser;
        // Configuration key under which the last browsed directory is stored and read back.
        this.lastDirCfg = "ImportFrame.execute.LastDir";
        this.importConfig = importConfig;
    }

    public static FileChooserPresenter of(JFileChooser fileChooser, Component parent, ImportConfig importConfig) {
        FileChooserPresenter presenter = new FileChooserPresenter(fileChooser, importConfig);
        presenter.initCurrentDir();
        presenter.runDialog(parent);
        return presenter;
    }

    private void initCurrentDir() {
        String sLastDir = Configuration.get().getValue(lastDirCfg);
        File xLastDir = null;
        if (sLastDir != null) {
            xLastDir = new File(sLastDir);
        }
        // A null directory, when nothing is stored yet, lets JFileChooser fall back to its default
        // directory.
        this.view.setCurrentDirectory(xLastDir);
    }

    private void runDialog(Component parent) {
        int result = this.view.showOpenDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            File xLastDir = this.view.getCurrentDirectory();
            String sLastDir = xLastDir.getPath();
            Configuration.get().setValue(lastDirCfg, sLastDir);
            // Flushing right after the write keeps the directory even if the import dialog that
            // opens next throws.
            Configuration.get().flush();
            fileSelected = true;

            initDialogPresenter();
        }
    }

    private void initDialogPresenter() {
        ImportDialogPresenter.of(view.getSelectedFile(), importConfig);
    }
}
