/*
 * Runs one Content AI recognition pass behind a wait dialog and returns the document the user
 * confirms in a preview dialog, or null on any failure. Callers set the owner dialog, source and
 * document type through the setters, then call execute. execute checks engine initialisation and
 * applies scanner settings when scanning. It then recognises from the scanner or a file, builds
 * the document from the engine's result and hands it to the preview.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.platform.contentaiapi.ContentAIImpl;
import com.zennenia.tc.tools.WaitDialogBlank;

import javax.swing.JDialog;

public class DocRecognitionContentAI {
	
	private JDialog ownerDialog = null;
	private Source source = Source.SCANNER;

	/**
	 * Defaults used when setDocumentType is not called are PASSPORT_RU with no preferred language;
	 * both are passed to DocumentContentAI when the document is built.
	 */
	DocType documentType = DocType.PASSPORT_RU;
	DocLang preferredLang = null;
	DocumentContentAI document = null;
	
	/**
	 * Holds the last boolean reported by the engine; on the scanner path it first carries the
	 * settings result, then is overwritten by the recognition result.
	 */
	boolean recog = false;
	
	public void setOwnerDialog(JDialog ownerDialog) {
		this.ownerDialog = ownerDialog;	
	}
	
	public void setSource(Source source) {
		this.source = source;
	}
	
	public void setDocumentType(DocType docType, DocLang preferredLang) {
		this.documentType = docType;
		this.preferredLang = preferredLang;
	}
	
	/**
	 * Each failure branch hides the wait dialog, shows a localized error and returns null; any
	 * exception is logged and also yields null.
	 */
	public DocumentContentAI execute() {
		WaitDialogBlank wDB = null;
		try {
			wDB = new WaitDialogBlank(ownerDialog);
			wDB.setText(Common.getStr("DocRecognition.RecognProgressText"));
			wDB.showDialog();

			if (!ContentAIImpl.get().isInitSuccess()) {
				wDB.hideDialog();
				Common.error(ownerDialog, Common.getStr("ContentAI.InitializationFail"));
				return null;
			}
			
			if (source == Source.SCANNER) {
				// The fixed TWAIN settings string is used only when the picture-mode key is absent
				// and the resolution reads as 0. If either is configured, a minimal settings
				// string is built from the two keys, with a missing or blank value falling back to
				// Grayscale and 300.
				if (Configuration.get().getValue("ContentAIDocRecogPictureMode") == null && 
						Configuration.get().getValueInt("ContentAIDocRecogResolution") == 0) {
					recog = ContentAIImpl.get().setScannerSettings("<settings interface-type=\"Twain\" brightness=\"50\" brightness-control=\"Manual\" delay=\"0\" duplex-mode=\"false\" paper-bottom=\"0\" paper-left=\"0\" paper-right=\"0\" paper-size=\"A4\" paper-top=\"0\" pause-between-pages=\"false\" picture-mode=\"Grayscale\" resolution=\"300\" rotation-angle=\"Rotation0\" stop-between-pages=\"false\" use-feeder=\"true\" allow-multi-pages=\"false\" />");
				} else {
					String pictureMode = Configuration.get().getValue("ContentAIDocRecogPictureMode");
					if (pictureMode == null || "".equals(pictureMode)) {
						pictureMode = "Grayscale";
					}
					String resolution = Configuration.get().getValue("ContentAIDocRecogResolution");
					if (resolution == null || "".equals(resolution)) {
						resolution = "300";
					}
					recog = ContentAIImpl.get().setScannerSettings("<settings interface-type=\"None\" picture-mode=\""+pictureMode+"\" resolution=\""+resolution+"\" />");
				}
				
				if (!recog) {
					wDB.hideDialog();
					Common.error(ownerDialog, Common.getStr("ContentAI.Fail01"));
					return null;
				}
				
				recog = ContentAIImpl.get().scanAndRecognize(documentType.getContentAIId());
				
				Common.log("Content AI scanner recognized: " + recog);
			} else if (source == Source.FILE) {
				recog = ContentAIImpl.get().recognize(source.filePath, documentType.getContentAIId());
				
				Common.log("Content AI file recognized: " + recog);
			}
			
			if (!recog) {
				wDB.hideDialog();
				Common.error(ownerDialog, Common.getStr("ContentAI.NoDocumentInImage"));
				return null;
			}

			document = getDocument();
			
			// The wait dialog is hidden here before the preview; the early returns and the catch
			// block hide it as well.
			wDB.hideDialog();
			
			DocRecResultPreviewContentAI previewDialog = new DocRecResultPreviewContentAI(ownerDialog, document);
			
			previewDialog.execute();
			
			// The returned value is whatever the preview dialog yields, so it may differ from the
			// document built by getDocument.
			document = previewDialog.getResult();
			
			return document;
		} catch (Exception e) {
			if (wDB != null) {
				wDB.hideDialog();
			}
			Common.logException(e);
			return null;
		}
	}
	
	private DocumentContentAI getDocument() {
		// The document is built from the current type and preferred language, then filled by
		// fillValues; execute calls this only after recognition reported success.
		DocumentContentAI docContentAI = new DocumentContentAI(documentType, preferredLang);
		
		docContentAI.fillValues();
		
		return docContentAI;
	}

}
