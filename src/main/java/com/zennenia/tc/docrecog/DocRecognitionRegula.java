/*
 * Reads an identity document through the Regula component, either from the scanner or from an
 * image file. It turns the returned type code, image, portrait box and OCR values into a
 * DocumentRegula. Callers set the owner dialog and source, then call execute, which shows a
 * preview dialog and returns its result, or null when the Regula call returns an error code. The
 * document type comes from the code Regula returns, not from the type given to setDocumentType.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.platform.regula.RegulaImpl;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Year;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

public class DocRecognitionRegula {
	
	private JDialog ownerDialog = null;
	private Source source = Source.SCANNER;

	DocType documentType = DocType.PASSPORT_RU;
	DocLang preferredLang = null;
	DocumentRegula document = null;
	
	long recogCode = -1;
	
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
	
	public DocumentRegula execute() {
		
		// Any scan return other than -1 is treated as a Regula type code and mapped through
		// DocType.fromRegulaTypeId, so an unknown code gives OTHER. Error messages here are
		// parented to the main window, while the preview uses ownerDialog.
		if (source == Source.SCANNER) {
			final String[] extraOutput = new String[2];
			// Fixed-size buffer passed to the scan call; ImageIO then decodes it as an image
			// stream.
			final byte[] imageData = new byte[5242880];
			final HashMap<Integer, String> ocrData = new HashMap<>();
			
			long ret = RegulaImpl.scan(imageData, extraOutput, ocrData);
			
			if (ret == -1) {
				Common.error(MainWindow.get(), Common.getStr("Regula.DocumentIsNotReady"));
				return null;
			}
			
			document = new DocumentRegula();
			
			document.setDocType(DocType.fromRegulaTypeId((int)ret));
	
			try {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageData));
				document.setImage(img);
				
				// Slot 1 of the extra output holds the portrait box as left,top,right,bottom,
				// which is converted to x, y, width, height, so 10,20,110,170 becomes a rectangle
				// at (10,20) sized 100 by 150.
				String portraitRect = extraOutput[1];
				if (portraitRect != null && !portraitRect.isEmpty()) {
					String[] split = portraitRect.split(",");
					
					int left = Integer.parseInt(split[0]);
					int top = Integer.parseInt(split[1]);
					int right = Integer.parseInt(split[2]);
					int bottom = Integer.parseInt(split[3]);
					
					document.getGraphicFields().put(DocumentRegula.FieldType.GF_PORTRAIT, new Rectangle(left, top, right-left, bottom-top));
				}
			} catch (IOException e) {
				Common.logException(e);
			}
			
			// OCR ids with no matching FieldType are dropped; in scanner results every '^' is
			// replaced by a space.
			for (Map.Entry<Integer, String> e : ocrData.entrySet()) {
				DocumentRegula.FieldType fieldType = DocumentRegula.FieldType.fromRegulaId(e.getKey());
				if (fieldType != null) {
					document.getFields().put(fieldType, e.getValue().replace('^', ' '));
				}
			}
			
			String issueDateStr = document.getFieldByType(DocumentRegula.FieldType.ISSUE_DATE);
			// The issue date arrives as YYMMDD and is rewritten as D.M.YYYY without zero padding.
			// For example, 230514 becomes 14.5.2023, while 990514 gives 14.5.1999 because 2099 is
			// past the current year. If a part is not numeric, the exception is logged and the raw
			// value stays in place.
			if (issueDateStr != null && issueDateStr.length() >= 6) {
				try {
					int issueYear = Integer.parseInt(issueDateStr.substring(0,2));
					int issueMonth = Integer.parseInt(issueDateStr.substring(2,4));
					int issueDay = Integer.parseInt(issueDateStr.substring(4));
					
					issueDateStr = issueDay + "." + issueMonth + "." + (((issueYear + 2000) > Year.now().getValue()) ? "19" : "20") + String.format("%02d", issueYear);
					
					document.getFields().put(DocumentRegula.FieldType.ISSUE_DATE, issueDateStr);
				}catch (NumberFormatException e) {
					Common.logException(e);
				}
			}
		} else if (source == Source.FILE) {
			final String[] extraOutput = new String[1];
			final HashMap<Integer, String> ocrData = new HashMap<>();
			
			// For files, -1 and -2 are distinct errors and any other return is taken as the type
			// code; slot 0 of the extra output carries the portrait box in the same format as the
			// scanner path.
			long ret = RegulaImpl.scanFileImage(source.filePath, extraOutput, ocrData);
			
			if (ret == -1) {
				Common.error(MainWindow.get(), Common.getStr("Regula.FileScanNotSupported"));
				return null;
			} else if (ret == -2) {
				Common.error(MainWindow.get(), Common.getStr("Regula.FileScanFail"));
				return null;
			}
			
			try {
				document = new DocumentRegula();
				
				document.setDocType(DocType.fromRegulaTypeId((int)ret));
				
				// The preview image is read straight from the file; if reading fails, the
				// IOException is logged and the field map below is never set.
				document.setImage(ImageIO.read(new File(source.filePath)));
				
				String portraitRect = extraOutput[0];
				if (portraitRect != null && !portraitRect.isEmpty()) {
					String[] split = portraitRect.split(",");
					
					int left = Integer.parseInt(split[0]);
					int top = Integer.parseInt(split[1]);
					int right = Integer.parseInt(split[2]);
					int bottom = Integer.parseInt(split[3]);

					document.getGraphicFields().put(DocumentRegula.FieldType.GF_PORTRAIT, new Rectangle(left, top, right-left, bottom-top));
				}
				
				// File OCR values are kept as returned, without the '^' replacement, in an
				// insertion-ordered map that replaces the document's field map.
				LinkedHashMap<DocumentRegula.FieldType, String> fields = new LinkedHashMap<>();
				for (Map.Entry<Integer, String> e : ocrData.entrySet()) {
					DocumentRegula.FieldType fieldType = DocumentRegula.FieldType.fromRegulaId(e.getKey());
					if (fieldType != null) {
						fields.put(fieldType, e.getValue());
					}
				}
				document.setFields(fields);
			} catch (IOException e) {
				Common.logException(e);
			}
		}
		
		// Both source paths end in the preview dialog, whose result becomes the return value.
		DocRecResultPreviewRegula previewDialog = new DocRecResultPreviewRegula(ownerDialog, document);
		
		previewDialog.execute();
		
		document = previewDialog.getResult();
		
		return document;
	}

}
