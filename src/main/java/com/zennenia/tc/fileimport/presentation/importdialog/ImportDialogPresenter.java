/*
 * Runs the import dialog for one chosen file. It reads the file's column headers, picks the auto
 * or guest content panel from the configured import type, builds and fills the dialog, wires its
 * buttons and shows it. On Import it asks the content panel for a rule and checks it with a
 * validator of the matching type. A failed check shows a warning and leaves the dialog open. A
 * passing check opens the progress dialog with the same rule, headers, config and reader, and then
 * disposes this dialog.
 */
package com.zennenia.tc.fileimport.presentation.importdialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.fileimport.model.core.config.ImportConfig;
import com.zennenia.tc.fileimport.model.core.filereader.ApachePoiService;
import com.zennenia.tc.fileimport.model.core.filereader.TableColumn;
import com.zennenia.tc.fileimport.model.core.importrules.AutoImportRule;
import com.zennenia.tc.fileimport.model.core.importrules.GuestImportRule;
import com.zennenia.tc.fileimport.model.core.importrules.ImportRule;
import com.zennenia.tc.fileimport.presentation.importdialog.contetnt.PanelPresenter;
import com.zennenia.tc.fileimport.presentation.importdialog.contetnt.auto.AutoPanelPresenter;
import com.zennenia.tc.fileimport.presentation.importdialog.contetnt.guests.GuestPanelPresenter;
import com.zennenia.tc.fileimport.presentation.progress.ImportProgressDialog;
import com.zennenia.tc.fileimport.presentation.progress.uivalidation.AutoImportUIValidator;
import com.zennenia.tc.fileimport.presentation.progress.uivalidation.GuestImportUIValidator;
import com.zennenia.tc.fileimport.presentation.progress.uivalidation.UIValidator;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.poi.EmptyFileException;

/**
 * Work of class using Model-View-Presenter pattern.
 * Main class of import dialog.
 */
public class ImportDialogPresenter {

    private ImportDialog view;
    private PanelPresenter<? extends ImportRule> panelPresenter;
    private final File file;
    private final ApachePoiService fileReader;
    private final ImportConfig importConfig;
    private List<TableColumn> headers;

    private ImportDialogPresenter(File file, ImportConfig importConfig) {
        this.file = file;
        this.fileReader = new ApachePoiService(file);
        this.importConfig = importConfig;
    }

    /**
     * The order is required: the headers feed the content panel, the dialog wraps that panel, and
     * setup and listeners need the dialog.
     */
    public static void of(File file, ImportConfig importConfig) {
        ImportDialogPresenter presenter = new ImportDialogPresenter(file, importConfig);
        presenter.loadHeadersOfFile();
        presenter.createView();
        presenter.setUpView();
        presenter.addListeners();
        presenter.display();
    }

    /**
     * A read failure or an empty file is logged and shown as an error, then rethrown unchecked, so
     * of stops before any dialog is built.
     */
    private void loadHeadersOfFile() {
        try {
            headers = fileReader.getHeaders();
        } catch (IOException ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), Common.getStr("GuestAppl.Import.Error.FileReader"));
            throw new RuntimeException(ex);
        } catch (EmptyFileException ex) {
            Common.logException(ex);
            Common.error(MainWindow.get(), Common.getStr("GuestAppl.Import.EmptyFileMessage"));
            throw new RuntimeException(ex);
        }
    }

    private void createView() {
        createContent();
        // The import name from the config becomes the dialog title.
        view = new ImportDialog(importConfig.importName(), panelPresenter.getView());
    }

    private void createContent() {
        // Only AUTO and GUESTS have content panels. Any other import type stops the dialog from
        // being built.
        switch (importConfig.currentImportType()) {
            case AUTO -> panelPresenter = AutoPanelPresenter.of(headers);
            case GUESTS -> panelPresenter = GuestPanelPresenter.of(headers);
            default -> throw new IllegalStateException("No matching condition for creation content");
        }
    }

    private void display() {
        view.setLocationRelativeTo(MainWindow.get());
        view.toFront();
        view.setVisible(true);
    }

    private void setUpView() {
        view.setSourceFilePathField(file.getPath());
        view.setNotEditableSourceFilePathField();
    }

    private void addListeners() {
        view.addActionListenerToImportButton(actionListenerToImportButton());
        view.addActionListenerToCancelButton(actionListenerToCancelButton());
    }

    // action listener

    private ActionListener actionListenerToImportButton() {
        return e -> {
            // The rule is built fresh from the panel's current selections on each click.
            ImportRule importRule = panelPresenter.getImportRule();

            UIValidator uiValidator = createUIValidation(importRule);
            if (!uiValidator.validate()) {
                Common.warning(MainWindow.get(), uiValidator.getInfoText());
                return;
            }

            // This dialog is passed in as the progress dialog's owner and is disposed only
            // afterwards.
            ImportProgressDialog.of(view, Common.getStr("GuestAppl.Import.ProgressDialog.Title"), importRule, headers, importConfig, fileReader);
            view.dispose();
        };
    }
    private UIValidator createUIValidation(ImportRule rule) {
        // The casts depend on createContent having chosen the panel with the same switch, so an
        // AUTO import always yields an AutoImportRule.
        return switch (importConfig.currentImportType()) {
            case AUTO -> new AutoImportUIValidator((AutoImportRule) rule);
            case GUESTS -> new GuestImportUIValidator((GuestImportRule) rule);
            default -> throw new IllegalStateException("No matching condition for creation content");
        };
    }

    private ActionListener actionListenerToCancelButton() {
        return e -> view.dispose();
    }
}
