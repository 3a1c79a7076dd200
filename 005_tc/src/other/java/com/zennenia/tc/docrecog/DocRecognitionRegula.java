/*
 * Runs one Regula recognition pass and turns the native result into a DocumentRegula. The input
 * comes either from the scanner or from an image file named by the Source value, and source
 * defaults to SCANNER. The native call fills a type id, a portrait rectangle string and a map of
 * numeric field ids to text. The id becomes a DocType, the rectangle becomes a GF_PORTRAIT entry
 * and the map becomes the text fields. The result is then shown in a preview dialog owned by
 * ownerDialog, and whatever that dialog returns is what execute returns, so the setters must be
 * called before execute.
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

	public void setOwnerDialog(JDialog dialog) {
		ownerDialog = dialog;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public void setDocumentType(DocType docType, DocLang preferredLang) {
		documentType = docType;
		this.preferredLang = preferredLang;
	}

	public DocumentRegula execute() {
		if (source == Source.SCANNER) {
			String[] extraOutput = new String[2];
			byte[] imageData = new byte[5 * 1024 * 1024];
			HashMap<Integer, String> ocrData = new HashMap<Integer, String>();
			// A return of -1 means no document was ready. Any other value is treated as a Regula
			// document type id and mapped through DocType.fromRegulaTypeId, where unknown ids
			// become OTHER.
			long ret = RegulaImpl.scan(imageData, extraOutput, ocrData);
			if (ret == -1) {
				Common.error(MainWindow.get(), Common.getStr("Regula.DocumentIsNotReady"));
				return null;
			}
			document = new DocumentRegula();
			document.setDocType(DocType.fromRegulaTypeId((int) ret));
			try {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageData));
				document.setImage(img);
				// The portrait rectangle arrives as left,top,right,bottom, so 10,20,110,170
				// becomes Rectangle(10, 20, 100, 150). Only IOException is caught here, so a
				// string with fewer than four parts or a non-numeric part propagates out of
				// execute.
				String portraitRect = extraOutput[1];
				if (portraitRect != null && !portraitRect.isEmpty()) {
					String[] split = portraitRect.split(",");
					int left = Integer.parseInt(split[0]);
					int top = Integer.parseInt(split[1]);
					int right = Integer.parseInt(split[2]);
					int bottom = Integer.parseInt(split[3]);
					document.getGraphicFields().put(DocumentRegula.FieldType.GF_PORTRAIT,
							new Rectangle(left, top, right - left, bottom - top));
				}
			} catch (IOException e) {
				// A failed image read is only logged and the portrait rectangle is skipped. The
				// document still gets its type and OCR fields, with no image set.
				Common.logException(e);
			}
			// Scanner data goes through fillDocumentByOcrData, which also turns '^' into spaces
			// and normalizes the MRZ dates.
			document.fillDocumentByOcrData(ocrData);
		} else if (source == Source.FILE) {
			String[] extraOutput = new String[1];
			HashMap<Integer, String> ocrData = new HashMap<Integer, String>();
			// Here -1 and -2 are error codes, each with its own message; any other value is the
			// type id.
			long ret = RegulaImpl.scanFileImage(source.filePath, extraOutput, ocrData);
			if (ret == -1) {
				Common.error(MainWindow.get(), Common.getStr("Regula.FileScanNotSupported"));
				return null;
			}
			if (ret == -2) {
				Common.error(MainWindow.get(), Common.getStr("Regula.FileScanFail"));
				return null;
			}
			try {
				document = new DocumentRegula();
				document.setDocType(DocType.fromRegulaTypeId((int) ret));
				document.setImage(ImageIO.read(new File(source.filePath)));
				String portraitRect = extraOutput[0];
				if (portraitRect != null && !portraitRect.isEmpty()) {
					String[] split = portraitRect.split(",");
					int left = Integer.parseInt(split[0]);
					int top = Integer.parseInt(split[1]);
					int right = Integer.parseInt(split[2]);
					int bottom = Integer.parseInt(split[3]);
					document.getGraphicFields().put(DocumentRegula.FieldType.GF_PORTRAIT,
							new Rectangle(left, top, right - left, bottom - top));
				}
				// File results skip fillDocumentByOcrData. Ids are mapped one by one, unknown ones
				// are dropped, and the text is stored as returned, without '^' replacement or date
				// normalization.
				LinkedHashMap<DocumentRegula.FieldType, String> fields = new LinkedHashMap<>();
				for (Map.Entry<Integer, String> e : ocrData.entrySet()) {
					DocumentRegula.FieldType fieldType =
							DocumentRegula.FieldType.fromRegulaId(e.getKey());
					if (fieldType != null)
						fields.put(fieldType, e.getValue());
				}
				document.setFields(fields);
			} catch (IOException e) {
				Common.logException(e);
			}
		}
		// The preview opens for both sources once a scan succeeded. For FILE, the document may
		// lack an image or fields if reading the file failed.
		DocRecResultPreviewRegula previewDialog = new DocRecResultPreviewRegula(ownerDialog, document);
		previewDialog.execute();
		document = previewDialog.getResult();
		return document;
	}
}
