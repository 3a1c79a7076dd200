/*
 * Runs one recognition through the shared AbbyyImpl instance, either by scanning a page or by
 * reading a file, then opens a preview dialog where the user confirms the result. Callers set the
 * owner dialog, the source and the document type first, because execute() reads them; the defaults
 * are scanner and PASSPORT_RU. execute() returns the document confirmed in the preview. It returns
 * null on initialization failure, rejected scanner settings, no recognized document, Cancel in the
 * preview, or any exception.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.platform.abbyyapi.AbbyyImpl;
import com.zennenia.tc.tools.WaitDialogBlank;

import javax.swing.JDialog;

public class DocRecognitionAbbyy {

    private javax.swing.JDialog ownerDialog = null;
    private Source source = Source.SCANNER;

    DocType documentType = DocType.PASSPORT_RU;
    DocLang preferredLang = null;
    DocumentAbbyy document = null;
    /**
     * Holds the success of each step in turn: scanner settings first, then scanning or file
     * recognition.
     */
    boolean recog = false;

    public void setOwnerDialog(javax.swing.JDialog ownerDialog) {
        this.ownerDialog = ownerDialog;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void setDocumentType(DocType docType, DocLang preferredLang) {
        this.documentType = docType;
        this.preferredLang = preferredLang;
    }

    public DocumentAbbyy execute() {
        WaitDialogBlank wDB = null;
        try {
            // The wait dialog is hidden before the preview opens or before any error is shown.
            wDB = new WaitDialogBlank(this.ownerDialog);
            wDB.setText(Common.getStr("DocRecognition.RecognProgressText"));
            wDB.showDialog();

            if (!AbbyyImpl.get().isInitSuccess()) {
                wDB.hideDialog();
                Common.error(this.ownerDialog, Common.getStr("Abbyy.InitializationFail"));
            } else {
                if (this.source == Source.SCANNER) {
                    // The built-in Twain settings (grayscale, 300 dpi, A4, feeder) apply only when
                    // neither picture mode nor resolution is configured. Setting either one
                    // switches to settings built from the configuration.
                    if (Configuration.get().getValue("AbbyyDocRecogPictureMode") == null
                            && Configuration.get().getValueInt("AbbyyDocRecogResolution") == 0) {
                        recog = AbbyyImpl.get().setScannerSettings(
                            "<settings interface-type=\"Twain\" brightness=\"50\" brightness-control=\"Manual\" delay=\"0\" duplex-mode=\"false\" paper-bottom=\"0\" paper-left=\"0\" paper-right=\"0\" paper-size=\"A4\" paper-top=\"0\" pause-between-pages=\"false\" picture-mode=\"Grayscale\" resolution=\"300\" rotation-angle=\"Rotation0\" stop-between-pages=\"false\" use-feeder=\"true\" allow-multi-pages=\"false\" />");
                    } else {
                        String pictureMode = Configuration.get().getValue("AbbyyDocRecogPictureMode");
                        // A missing or empty value falls back to Grayscale or 300, so configuring
                        // only one of the two still yields a complete settings string.
                        if (pictureMode == null || "".equals(pictureMode)) {
                            pictureMode = "Grayscale";
                        }
                        String resolution = Configuration.get().getValue("AbbyyDocRecogResolution");
                        if (resolution == null || "".equals(resolution)) {
                            resolution = "300";
                        }
                        recog = AbbyyImpl.get().setScannerSettings(
                            "<settings interface-type=\"None\" picture-mode=\"" + pictureMode + "\" resolution=\"" + resolution + "\" />");
                    }
                    // Rejected settings end the call here, before any scan.
                    if (!recog) {
                        wDB.hideDialog();
                        Common.error(this.ownerDialog, Common.getStr("Abbyy.Fail01"));
                        return null;
                    } else {
                        recog = AbbyyImpl.get().scanAndRecognize(this.documentType.getAbbyyId());
                        Common.log("Abbyy scanner recognized: " + recog);
                    }
                } else if (this.source == Source.FILE) {
                    // The file path is carried by the Source value itself.
                    recog = AbbyyImpl.get().recognize(this.source.filePath, this.documentType.getAbbyyId());
                    Common.log("Abbyy file recognized: " + recog);
                }

                // Reached for both sources; false means scanning or file recognition did not
                // succeed.
                if (!recog) {
                    wDB.hideDialog();
                    Common.error(this.ownerDialog, Common.getStr("Abbyy.NoDocumentInImage"));
                } else {
                    // The document is built and filled before the wait dialog closes and the
                    // preview opens.
                    this.document = getDocument();

                    wDB.hideDialog();

                    DocRecResultPreviewAbbyy previewDialog = new DocRecResultPreviewAbbyy(this.ownerDialog, this.document);

                    previewDialog.execute();
                    // null if the user cancelled the preview.
                    this.document = previewDialog.getResult();
                    return this.document;
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown from the preview, is logged and reaches the
            // caller only as a null result.
            Common.logException(e);
            if (wDB != null) {
                wDB.hideDialog();
            }
            return null;
        }
        return null;
    }

    /**
     * Creates a document of the configured type and preferred language and has it fill in its own
     * values.
     */
    private DocumentAbbyy getDocument() {
        DocumentAbbyy docAbbyy = new DocumentAbbyy(this.documentType, this.preferredLang);
        docAbbyy.fillValues();
        return docAbbyy;
    }
}
