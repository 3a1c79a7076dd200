/*
 * Holds one Regula recognition result: the document type, the page image, the text fields and the
 * rectangles of image regions, with both maps keyed by FieldType. Raw OCR output is a map of
 * numeric Regula field ids to text. fillDocumentByOcrData turns it into fields and rewrites the
 * MRZ dates through MrzDateNormalizer. The getters hand out the live maps, so callers that put
 * into them change this document directly.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DocumentRegula {

	public enum FieldType {
		NUMBER, FIRSTNAME, MIDDLENAME, LASTNAME, SEX, DATEOFBIRTH,
		PLACEOFBIRTH, NATIONALITY, AUTHORITY_CODE, AUTHORITY_NAME,
		CODEOFISSUINGSTATE, REGISTRATION_DATE, ISSUE_DATE, DATE_OF_EXPIRY,
		MRZ, DESCRIPTION, GF_PORTRAIT;

		/**
		 * Several ids can map to one field, for example 9 and 68747273 both give FIRSTNAME. Ids
		 * not listed give null, which callers use to drop them. When two ids for the same field
		 * are both present, the one iterated last wins.
		 */
		public static FieldType fromRegulaId(int fieldId) {
			switch (fieldId) {
				case 2: return NUMBER;
				case 4: return ISSUE_DATE;
				case 3: return DATE_OF_EXPIRY;
				case 70: case 68747334: return REGISTRATION_DATE;
				case 9: case 68747273: return FIRSTNAME;
				case 129: case 68747393: return MIDDLENAME;
				case 8: case 68747272: return LASTNAME;
				case 12: case 68747276: return SEX;
				case 5: case 68747269: return DATEOFBIRTH;
				case 6: case 68747270: return PLACEOFBIRTH;
				case 26: return NATIONALITY;
				case 1: return CODEOFISSUINGSTATE;
				case 24: case 68747288: return AUTHORITY_NAME;
				case 73: return AUTHORITY_CODE;
				case 51: case 172: return MRZ;
			}
			return null;
		}

		@Override
		public String toString() {
			return Common.getStr("Regula.Field."+name());
		}
	}

	private BufferedImage image = null;
	private DocType docType = DocType.DT_NOT_DEFINED;
	/**
	 * TreeMap keeps the fields in enum declaration order, so NUMBER comes first when they are
	 * iterated.
	 */
	private Map<FieldType, String> fields = new TreeMap<FieldType, String>();
	private Map<FieldType, Rectangle> graphicFields = new TreeMap<>();

	public Map<FieldType, Rectangle> getGraphicFields() {
		return graphicFields;
	}

	public void setGraphicFields(Map<FieldType, Rectangle> graphicFields) {
		this.graphicFields = graphicFields;
	}

	public Image getGraphicFieldImage(FieldType fieldType) {
		Rectangle rect = graphicFields.get(fieldType);
		if (rect == null)
			return null;
		// Needs a non-null image whenever a rectangle is stored for the field. The returned
		// subimage shares pixels with the page image, and a rectangle reaching outside the image
		// throws.
		return image.getSubimage(rect.x, rect.y, rect.width, rect.height);
	}

	public String getFieldByType(FieldType fieldType) {
		return fields.get(fieldType);
	}

	public Map<FieldType, String> getFields() {
		return fields;
	}

	public void setFields(Map<FieldType, String> fields) {
		this.fields = fields;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public DocType getDocType() {
		return docType;
	}

	public void setDocType(DocType docType) {
		this.docType = docType;
	}

	public void fillDocumentByOcrData(HashMap<Integer, String> ocrMap) {
		for (Map.Entry<Integer, String> e : ocrMap.entrySet()) {
			FieldType fieldType = FieldType.fromRegulaId(e.getKey());
			if (fieldType != null)
				fields.put(fieldType, e.getValue().replace('^', ' '));
		}
		String dtStr = getFieldByType(FieldType.DATE_OF_EXPIRY);
		// An expiry that contains the MRZ filler '<' is blanked, and the empty string then skips
		// normalization below.
		if (dtStr != null && dtStr.contains("<"))
			fields.put(FieldType.DATE_OF_EXPIRY, "");

		dtStr = getFieldByType(FieldType.DATEOFBIRTH);
		// Only strings without a dot are treated as YYMMDD, and such a string that is not six
		// digits throws from the normalizer. The key is written back even when null, so all three
		// date keys exist afterwards.
		if (dtStr != null && !dtStr.isEmpty() && !dtStr.contains("."))
			dtStr = MrzDateNormalizer.normalizeBirthDate(dtStr);
		fields.put(FieldType.DATEOFBIRTH, dtStr);

		// The issue date must be normalized before the expiry date, because normalizeExpiryDate
		// parses it in dd.MM.uuuu form.
		dtStr = getFieldByType(FieldType.ISSUE_DATE);
		if (dtStr != null && !dtStr.isEmpty() && !dtStr.contains("."))
			dtStr = MrzDateNormalizer.normalizeIssueDate(dtStr);
		fields.put(FieldType.ISSUE_DATE, dtStr);

		dtStr = getFieldByType(FieldType.DATE_OF_EXPIRY);
		if (dtStr != null && !dtStr.isEmpty() && !dtStr.contains("."))
			dtStr = MrzDateNormalizer.normalizeExpiryDate(dtStr,
					getFieldByType(FieldType.ISSUE_DATE));
		fields.put(FieldType.DATE_OF_EXPIRY, dtStr);
	}
}
