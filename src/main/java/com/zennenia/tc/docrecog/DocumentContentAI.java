/*
 * Describes which values should be read from a recognized document of a given type, and fetches
 * those values from the ContentAIImpl recognition engine. The constructor or
 * setFieldsByDocumentType chooses text fields and image fields from the document type, the engine
 * version and a preferred language. Each choice is an empty Field keyed by a FieldType. fillValues
 * then asks the engine for each field's text, rectangle and quality, decodes Base64 image data for
 * the image fields, and recases personal names. Callers read results through getFieldByType, the
 * name getters or the two live sets. setFieldsByDocumentType must come before fillValues, and
 * calling it again discards all earlier results.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.contentaiapi.ContentAIImpl;
import com.zennenia.tc.tools.Base64;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;

import javax.imageio.ImageIO;

/**
 * Holds two insertion-ordered sets of Field objects and the document type they were built for.
 * This class only clears and refills the sets and never reassigns them. References taken from
 * getFields or getImageFields therefore stay valid, but the next setFieldsByDocumentType call
 * empties them.
 */
public class DocumentContentAI {

    /**
     * Mutable out-parameter passed to ContentAIImpl.getFieldRect and then copied by Field.setRect.
     * It is an inner, non-static class, so creating one needs an enclosing DocumentContentAI
     * instance; fillValues supplies it implicitly through this.
     */
    public class ContentAIFieldRect {
        public int left;
        public int top;
        public int width;
        public int height;

        @Override
        public String toString() {
            // Builds a single-line text of the four coordinates for display. Nothing in this class
            // parses it back.
            String retStr;
            retStr = "Left: " + left + "; "
                    + "Top: " + top + "; "
                    + "Widtht: " + width + "; "
                    + "Height: " + height;
            return retStr;
        }
    }
    /**
     * Names every value the engine can be asked for. Each constant maps to two resource strings
     * that Common.getStr looks up under its exact name(). Renaming a constant therefore changes
     * both the engine identifier and the display label, and both need matching resource entries.
     * setFieldsByDocumentType chooses between the _EX constants and their plain counterparts by
     * preferred language.
     */
    public enum FieldType {
	ISSUEDBY, DATEOFISSUE, DEPARTMENTCODE, LASTNAME, FIRSTNAME, MIDDLENAME, LASTNAME_EX, FIRSTNAME_EX, MIDDLENAME_EX,
	DATEOFBIRTH, PLACEOFBIRTH, SERIES, NUMBER, PHOTO, FULLIMAGE, MRZ, CODEOFISSUINGSTATE, 
	NATIONALITY, DATEOFEXPIRY, PERSONALCODE, SPEC_DESCRIPTION, SEX, RESIDENCE, MARITALSTATUS,
        PIN, SPECIALMARKS, RACE,
        REGISTRATIONNUMBER, VIN, MARKMODEL, VEHICLETYPE, VEHICLECATEGORY, VEHICLEMANUFACTUREYEAR, ENGINEMODEL, ENGINENUMBER, CHASSISNUMBER, BODYSNUMBER, COLOR, ENGINEPOWER, ENGINEVOLUME, PASSPORTSERIES, PASSPORTNUMBER, MAXLOADEDWEIGHT, UNLOADEDWEIGHT,
        NAME, PRIMARYSTATEREGISTRATIONNUMBER, TAXPAYERIDENTIFICATIONNUMBER, TAXPAYERREGISTRATIONREASONCODE, REGISTRATIONAUTHORITY, REGISTRATIONAUTHORITYCODE, DATEOFREGISTRATION,
        INVITATIONNUMBER, VISAID, VISANUMBER, COUNTRY, DISTRICT, CITY, STREET, HOUSENUMBER, BUILDINGNUMBER, APPARTMENTNUMBER,
        SEX_EX, NATIONALITY_EX, RACE_EX, DATEOFBIRTH_EX, PLACEOFBIRTH_EX, ISSUEDBY_EX, DATEOFISSUE_EX, BARCODE;        

	/**
	 * Gives the identifier that fillValues passes to every ContentAIImpl query for this type. For
	 * LASTNAME the key looked up is ContentAI.FieldId.LASTNAME.
	 */
	public String toStringId() {
            return Common.getStr("ContentAI.FieldId." + this.name());
        }

        @Override
	public String toString() {
            return Common.getStr("ContentAI.Field." + this.name());
        }
    }

    /**
     * One requested value. The type is fixed at construction, while value, image and rectangle
     * start as null and quality as 0 until fillValues sets them. Field does not override equals or
     * hashCode, so the sets compare entries by identity. Two Fields of the same type can both be
     * held, and getFieldByType then returns the one added first.
     */
    public static class Field {
	private String value;
	private FieldType type;
	private Rectangle rect;
        private Image image;
        /**
         * Confidence figure from ContentAIImpl.getFieldQuality. It stays 0 for image fields,
         * because fillValues never queries their quality.
         */
        private long quality;
                
	public Field(FieldType type) {
            this.type = type;
	}
		
	public void setValue(String val) {
            value = val;
	}
		
	public String getValue() {
            return value;
	}

        /**
         * Decodes Base64 text to bytes and lets ImageIO choose a reader from the byte content.
         * ImageIO.read returns null when no registered reader recognizes the data, so the image
         * can become null without any error. On an IOException the exception is only logged and
         * the previous image is kept.
         */
        public void setImageDataValue(String imageData) {
            byte[] imageBytes = Base64.decode(imageData);
            ByteArrayInputStream imageStream = new ByteArrayInputStream(imageBytes);
            try {
                this.image = ImageIO.read(imageStream);
            } catch (IOException ioException) {
                Common.logException(ioException);
            }
        }

        /**
         * Stores an already decoded image directly, with no Base64 step. fillValues uses
         * setImageDataValue instead of this setter.
         */
        public void setImageValue(Image imageValue) {
            this.image = imageValue;
        }

        public Image getImageValue() {
            return image;
        }
                
        /**
         * Copies the coordinates into a new java.awt.Rectangle, so later changes to the
         * ContentAIFieldRect do not reach the stored rectangle. A null argument leaves any
         * existing rectangle unchanged. For left 10, top 20, width 300 and height 40, the stored
         * rectangle spans x 10 to 310 and y 20 to 60.
         */
        public void setRect(ContentAIFieldRect contentAIFieldRect) {
            if (contentAIFieldRect != null) {
                rect = new Rectangle();
                rect.setBounds(contentAIFieldRect.left, contentAIFieldRect.top, contentAIFieldRect.width, contentAIFieldRect.height);
            }
        }
                
        public Rectangle getRect() {
            return rect;
        }
                
        public void setQuality(long val) {
            quality = val;
        }
                
        public long getQuality() {
            return quality;
                }
                
	public FieldType getType() {
            return type;
        }
    }
	
    /**
     * Type from the latest setFieldsByDocumentType call, returned by getDocumentType. It is
     * assigned before the switch runs.
     */
    DocType documentType = null;
    /**
     * Kept copy of the language choice. The switch in setFieldsByDocumentType reads the parameter
     * of the same name, not this field.
     */
    DocLang preferredLang = null;
    /**
     * Text fields. The order of the add calls in setFieldsByDocumentType is the order in which
     * fillValues queries them, normalizeNames visits them and getFieldByType finds them.
     */
    public LinkedHashSet<Field> fields = new LinkedHashSet<Field>();
    /**
     * Image fields. fillValues fills only their image, plus a rectangle for FULLIMAGE, and
     * normalizeNames never visits them.
     */
    public LinkedHashSet<Field> imageFields = new LinkedHashSet<Field>();

    /**
     * Returns the live set, not a copy. A caller that adds or removes entries changes what
     * fillValues will query.
     */
    public LinkedHashSet<Field> getFields() {
	return fields;
    }

    /**
     * Returns the live image set, so changes made by callers affect which images fillValues
     * decodes.
     */
    public LinkedHashSet<Field> getImageFields() {
	return imageFields;
    }

    /**
     * Asks the engine once per requested field and stores the answers in the Field objects that
     * setFieldsByDocumentType built. It must therefore run after that method, which the
     * constructor already calls. Text fields receive value, rectangle and quality. Image fields
     * receive decoded image data, and only FULLIMAGE also receives a rectangle, so getRect stays
     * null for PHOTO and BARCODE. Name recasing runs last because it works on the fetched values.
     */
    public void fillValues() {
        for (Field field : fields) {
            // One field uses the same toStringId key for its value, rectangle and quality lookups.
            field.setValue(ContentAIImpl.get().getField(field.getType().toStringId()));
            // A new rectangle object for each field keeps one field's coordinates from reaching
            // another, although setRect copies them anyway.
            ContentAIFieldRect contentAIRect = new ContentAIFieldRect();
            ContentAIImpl.get().getFieldRect(field.getType().toStringId(), contentAIRect);
            field.setRect(contentAIRect);
            field.setQuality(ContentAIImpl.get().getFieldQuality(field.getType().toStringId()));
            }
        
        for (Field field : imageFields) {
            // For an image type, the engine's field text is treated as Base64 image data, not
            // readable text.
            field.setImageDataValue(ContentAIImpl.get().getField(field.getType().toStringId()));
            if (field.getType() == FieldType.FULLIMAGE) {
                ContentAIFieldRect contentAIRect = new ContentAIFieldRect();
                ContentAIImpl.get().getFieldRect(field.getType().toStringId(), contentAIRect);
                field.setRect(contentAIRect);
            }
        }

        // Recasing happens after both loops, so names hold fetched text rather than null when it
        // runs.
        normalizeNames();
    }
	
    /**
     * Builds the field sets at once, so a new instance is ready for fillValues. docType must not
     * be null, because switching on a null enum throws NullPointerException.
     */
    public DocumentContentAI(DocType docType, DocLang preferredLang) {
        setFieldsByDocumentType(docType, preferredLang);
    }

    /**
     * Rebuilds both sets for a document type. Any previously filled Field is discarded, so
     * fillValues must run again. Types with no case here leave both sets empty. So do the
     * version-gated cases when the engine is not VERSION_1_5_5. In that state fillValues does
     * nothing and the name getters return the empty string.
     */
    public void setFieldsByDocumentType(DocType docType, DocLang preferredLang) {
        // Clearing keeps the same set objects, so references callers already hold see the new
        // contents rather than a stale copy.
        fields.clear();
        imageFields.clear();
	
	documentType = docType;
        this.preferredLang = preferredLang;
		
        // Language checks compare with ==, so a null preferredLang falls into the else branches
        // and selects the plain name types.
        switch (docType) {
            case PASSPORT_RU:
                    fields.add(new Field(FieldType.ISSUEDBY));
                    fields.add(new Field(FieldType.DATEOFISSUE));
                    fields.add(new Field(FieldType.DEPARTMENTCODE));
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    fields.add(new Field(FieldType.MIDDLENAME));
                    fields.add(new Field(FieldType.DATEOFBIRTH));
                    fields.add(new Field(FieldType.PLACEOFBIRTH));
                    fields.add(new Field(FieldType.SERIES));
                    fields.add(new Field(FieldType.NUMBER));
                    fields.add(new Field(FieldType.SEX));
                    imageFields.add(new Field(FieldType.FULLIMAGE));
                    imageFields.add(new Field(FieldType.PHOTO));
		break;
            case PASSPORT_RU_BOTTOM:
		fields.add(new Field(FieldType.LASTNAME));
                fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.MIDDLENAME));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.SERIES));
                fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.SEX));		  
                imageFields.add(new Field(FieldType.FULLIMAGE));
                imageFields.add(new Field(FieldType.PHOTO));
                break;
            case FOREIGN_PASSPORT_RU:
                fields.add(new Field(FieldType.MRZ));
                fields.add(new Field(FieldType.ISSUEDBY));
                fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.CODEOFISSUINGSTATE));
                // EN selects the _EX name types; any other language, null included, selects the
                // plain ones. Several foreign passports and driver licences below repeat this
                // pattern.
                if (preferredLang == DocLang.EN) {
                    fields.add(new Field(FieldType.LASTNAME_EX));
                    fields.add(new Field(FieldType.FIRSTNAME_EX));
                    }
                else {
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                }
                fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.NATIONALITY));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.DATEOFEXPIRY));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.SEX));
                imageFields.add(new Field(FieldType.FULLIMAGE));
                imageFields.add(new Field(FieldType.PHOTO));
                break;
            case TAXPAYERIDENTIFICATIONNUMBER_RU:
                fields.add(new Field(FieldType.NAME));
                fields.add(new Field(FieldType.SEX));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.PRIMARYSTATEREGISTRATIONNUMBER));
                fields.add(new Field(FieldType.TAXPAYERIDENTIFICATIONNUMBER));
                fields.add(new Field(FieldType.TAXPAYERREGISTRATIONREASONCODE));
                fields.add(new Field(FieldType.REGISTRATIONAUTHORITY));
                fields.add(new Field(FieldType.REGISTRATIONAUTHORITYCODE));
                fields.add(new Field(FieldType.DATEOFREGISTRATION));
                fields.add(new Field(FieldType.SERIES));
                fields.add(new Field(FieldType.NUMBER));
                break;
            case SOCIALSECURITYNUMBER_RU:
                fields.add(new Field(FieldType.NUMBER));
                imageFields.add(new Field(FieldType.FULLIMAGE));
                break;
            case DRIVERLICENSE_RU:
                fields.add(new Field(FieldType.LASTNAME));
                fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.MIDDLENAME));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.SERIES));
                fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.DATEOFEXPIRY));
                imageFields.add(new Field(FieldType.FULLIMAGE));
                imageFields.add(new Field(FieldType.PHOTO));
                break;
            case BIRTHCERTIFICATE_RU:
                fields.add(new Field(FieldType.DEPARTMENTCODE));
                fields.add(new Field(FieldType.LASTNAME));
		fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.MIDDLENAME));
                fields.add(new Field(FieldType.SEX));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.ISSUEDBY));
                fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.SERIES));
                fields.add(new Field(FieldType.NUMBER));
                imageFields.add(new Field(FieldType.FULLIMAGE));
                break;
            case VISA_RU:
                fields.add(new Field(FieldType.LASTNAME));
                fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.NATIONALITY));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.SEX));
                fields.add(new Field(FieldType.INVITATIONNUMBER));
                fields.add(new Field(FieldType.VISAID));
                fields.add(new Field(FieldType.VISANUMBER));
                fields.add(new Field(FieldType.MRZ));
                imageFields.add(new Field(FieldType.FULLIMAGE));
                break;
            case VEHICLETITLE_RU:
                fields.add(new Field(FieldType.VIN));
                fields.add(new Field(FieldType.NUMBER));
                imageFields.add(new Field(FieldType.FULLIMAGE));
                break;
            case VEHICLEREGISTRATION_RU:
                // Vehicle registration fields are requested only with engine VERSION_1_5_5. With
                // any other version this type yields two empty sets.
                if (ContentAIImpl.getVersion() == ContentAIImpl.Version.VERSION_1_5_5) {
                    fields.add(new Field(FieldType.REGISTRATIONNUMBER));
                    fields.add(new Field(FieldType.VIN));
                    fields.add(new Field(FieldType.MARKMODEL));
                    fields.add(new Field(FieldType.VEHICLETYPE));
                    fields.add(new Field(FieldType.VEHICLECATEGORY));
                    fields.add(new Field(FieldType.VEHICLEMANUFACTUREYEAR));
                    fields.add(new Field(FieldType.ENGINEMODEL));
                    fields.add(new Field(FieldType.ENGINENUMBER));
                    fields.add(new Field(FieldType.CHASSISNUMBER));
                    fields.add(new Field(FieldType.BODYSNUMBER));
                    fields.add(new Field(FieldType.COLOR));
                    fields.add(new Field(FieldType.ENGINEPOWER));
                    fields.add(new Field(FieldType.ENGINEVOLUME));
                    fields.add(new Field(FieldType.PASSPORTSERIES));
                    fields.add(new Field(FieldType.PASSPORTNUMBER));
                    fields.add(new Field(FieldType.MAXLOADEDWEIGHT));
                    fields.add(new Field(FieldType.UNLOADEDWEIGHT));
                    fields.add(new Field(FieldType.SERIES));
                    fields.add(new Field(FieldType.NUMBER));
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    fields.add(new Field(FieldType.MIDDLENAME));
                    fields.add(new Field(FieldType.COUNTRY));
                    fields.add(new Field(FieldType.DISTRICT));
                    fields.add(new Field(FieldType.CITY));
                    fields.add(new Field(FieldType.STREET));
                    fields.add(new Field(FieldType.HOUSENUMBER));
                    fields.add(new Field(FieldType.BUILDINGNUMBER));
                    fields.add(new Field(FieldType.APPARTMENTNUMBER));
                    imageFields.add(new Field(FieldType.FULLIMAGE));
                }
                break;
            case FOREIGN_PASSPORT_MRZ:
                fields.add(new Field(FieldType.MRZ));
                fields.add(new Field(FieldType.CODEOFISSUINGSTATE));
                fields.add(new Field(FieldType.LASTNAME));
                fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.NATIONALITY));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.DATEOFEXPIRY));
                fields.add(new Field(FieldType.PERSONALCODE));
                fields.add(new Field(FieldType.SEX));
                imageFields.add(new Field(FieldType.FULLIMAGE));
                imageFields.add(new Field(FieldType.PHOTO));
		break;
            case ID_AZ:
                fields.add(new Field(FieldType.LASTNAME));
                fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.MIDDLENAME));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));		
                fields.add(new Field(FieldType.SERIES));
                fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.MRZ));		
                fields.add(new Field(FieldType.ISSUEDBY));
                fields.add(new Field(FieldType.DATEOFISSUE));
		fields.add(new Field(FieldType.RESIDENCE));
                fields.add(new Field(FieldType.SEX));
                fields.add(new Field(FieldType.MARITALSTATUS));
                imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
                break;
            case FOREIGN_PASSPORT_AZ:
                fields.add(new Field(FieldType.MRZ));
                fields.add(new Field(FieldType.ISSUEDBY));
                fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.CODEOFISSUINGSTATE));
                if (preferredLang == DocLang.EN) {
                    fields.add(new Field(FieldType.LASTNAME_EX));
                    fields.add(new Field(FieldType.FIRSTNAME_EX));
                    }
                else {
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    }
                fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.NATIONALITY));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.SEX));
                fields.add(new Field(FieldType.DATEOFEXPIRY));
                imageFields.add(new Field(FieldType.FULLIMAGE));
                imageFields.add(new Field(FieldType.PHOTO));
                break;
            case PASSPORT_BY:
                fields.add(new Field(FieldType.ISSUEDBY));
                fields.add(new Field(FieldType.DATEOFISSUE));
                // Unlike the EN checks elsewhere, this case selects the _EX types when the
                // language is RU and the plain types otherwise.
                if (preferredLang == DocLang.RU ) {
                    fields.add(new Field(FieldType.LASTNAME_EX));
                    fields.add(new Field(FieldType.FIRSTNAME_EX));
                    fields.add(new Field(FieldType.MIDDLENAME_EX));
                    }
                else {
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    fields.add(new Field(FieldType.MIDDLENAME));
                    }
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.NUMBER));		  
		imageFields.add(new Field(FieldType.FULLIMAGE));
                imageFields.add(new Field(FieldType.PHOTO));
                break;
            case FOREIGN_PASSPORT_BY:
		fields.add(new Field(FieldType.MRZ));
		fields.add(new Field(FieldType.LASTNAME));
		fields.add(new Field(FieldType.FIRSTNAME));
		fields.add(new Field(FieldType.DATEOFBIRTH));
		fields.add(new Field(FieldType.PLACEOFBIRTH));
		fields.add(new Field(FieldType.NATIONALITY));
		fields.add(new Field(FieldType.PERSONALCODE));
		fields.add(new Field(FieldType.ISSUEDBY));
		fields.add(new Field(FieldType.DATEOFISSUE));
		fields.add(new Field(FieldType.DATEOFEXPIRY));
		fields.add(new Field(FieldType.NUMBER));
        fields.add(new Field(FieldType.SEX));
		imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
		break;
            case ID_KZ:
                // Any engine version other than VERSION_1_5_5 leaves both sets empty for this
                // type. ID_KZ_BOTHSIDES below has no such check.
                if (ContentAIImpl.getVersion() == ContentAIImpl.Version.VERSION_1_5_5) {
                    // 1.5.5
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    fields.add(new Field(FieldType.MIDDLENAME));
                    fields.add(new Field(FieldType.DATEOFBIRTH));
                    fields.add(new Field(FieldType.PIN));
                    imageFields.add(new Field(FieldType.PHOTO));
                    imageFields.add(new Field(FieldType.FULLIMAGE));
                }
		break;
            case ID_KZ_BOTHSIDES:
                fields.add(new Field(FieldType.LASTNAME));
                fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.MIDDLENAME));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PIN));
                fields.add(new Field(FieldType.NUMBER));
		fields.add(new Field(FieldType.PLACEOFBIRTH));
		fields.add(new Field(FieldType.NATIONALITY));
		fields.add(new Field(FieldType.ISSUEDBY));
		fields.add(new Field(FieldType.DATEOFISSUE));
		fields.add(new Field(FieldType.DATEOFEXPIRY));
                fields.add(new Field(FieldType.MRZ));
                imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
                break;
            case FOREIGN_PASSPORT_KZ:
                fields.add(new Field(FieldType.ISSUEDBY));
                fields.add(new Field(FieldType.CODEOFISSUINGSTATE));
                fields.add(new Field(FieldType.DATEOFISSUE));
                if (preferredLang == DocLang.EN) {
                    fields.add(new Field(FieldType.LASTNAME_EX));
                    fields.add(new Field(FieldType.FIRSTNAME_EX));
                }
                else {
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                }
                fields.add(new Field(FieldType.NUMBER));
		fields.add(new Field(FieldType.NATIONALITY));
                fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.SEX));
                fields.add(new Field(FieldType.DATEOFEXPIRY));
                fields.add(new Field(FieldType.MRZ));
                fields.add(new Field(FieldType.PIN));
		imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
                break;
            case DRIVERLICENSE_KZ:
		// Under EN only the last and first name are requested. Neither middle-name type is present
		// then, so getMiddleName returns the empty string for this document.
		if (preferredLang == DocLang.EN) {
                    fields.add(new Field(FieldType.LASTNAME_EX));
                    fields.add(new Field(FieldType.FIRSTNAME_EX));
                    }
                else {
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    fields.add(new Field(FieldType.MIDDLENAME));
                    }
                fields.add(new Field(FieldType.DATEOFBIRTH));
		fields.add(new Field(FieldType.PLACEOFBIRTH));
		fields.add(new Field(FieldType.SERIES));
		fields.add(new Field(FieldType.NUMBER));
		fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.DATEOFEXPIRY));
                fields.add(new Field(FieldType.RESIDENCE));
                fields.add(new Field(FieldType.SPECIALMARKS));
		imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
                break;
            case ID_KG:
		fields.add(new Field(FieldType.LASTNAME));
		fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.MIDDLENAME));
                fields.add(new Field(FieldType.SEX));
                fields.add(new Field(FieldType.NATIONALITY));
                fields.add(new Field(FieldType.RACE));
		fields.add(new Field(FieldType.DATEOFBIRTH));
		fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.PERSONALCODE));
                fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.MARITALSTATUS));
                fields.add(new Field(FieldType.RESIDENCE));
                fields.add(new Field(FieldType.ISSUEDBY));
                fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.DATEOFEXPIRY));
		fields.add(new Field(FieldType.MRZ));
		imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
                break;
            case DRIVERLICENSE_KG:
		if (preferredLang == DocLang.EN) {
                    fields.add(new Field(FieldType.LASTNAME_EX));
                    fields.add(new Field(FieldType.FIRSTNAME_EX));
                    }
                else {
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    fields.add(new Field(FieldType.MIDDLENAME));
                    }
                fields.add(new Field(FieldType.DATEOFBIRTH));
		fields.add(new Field(FieldType.PLACEOFBIRTH));
		fields.add(new Field(FieldType.RESIDENCE));
		fields.add(new Field(FieldType.ISSUEDBY));
		fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.DATEOFEXPIRY));
		fields.add(new Field(FieldType.SERIES)); // ВУ
		fields.add(new Field(FieldType.NUMBER));
		imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
                break;
            case PASSPORT_TJ:
                // The _EX branch runs only when both conditions hold. It requests the _EX sex,
                // nationality, race, date and issuer types as well as the name types; otherwise
                // the plain types are used. NUMBER and both images are added in either branch.
                if (ContentAIImpl.getVersion() == ContentAIImpl.Version.VERSION_1_5_5 && preferredLang == DocLang.TJ) {
                    fields.add(new Field(FieldType.LASTNAME_EX));
                    fields.add(new Field(FieldType.FIRSTNAME_EX));
                    fields.add(new Field(FieldType.MIDDLENAME_EX));
                    fields.add(new Field(FieldType.SEX_EX));
                    fields.add(new Field(FieldType.NATIONALITY_EX));
                    fields.add(new Field(FieldType.RACE_EX));
                    fields.add(new Field(FieldType.DATEOFBIRTH_EX));
                    fields.add(new Field(FieldType.PLACEOFBIRTH_EX));
                    fields.add(new Field(FieldType.ISSUEDBY_EX));
                    fields.add(new Field(FieldType.DATEOFISSUE_EX));
                } else {
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    fields.add(new Field(FieldType.MIDDLENAME));
                    fields.add(new Field(FieldType.SEX));
                    fields.add(new Field(FieldType.NATIONALITY));
                    fields.add(new Field(FieldType.RACE));
                    fields.add(new Field(FieldType.DATEOFBIRTH));
                    fields.add(new Field(FieldType.PLACEOFBIRTH));
                    fields.add(new Field(FieldType.ISSUEDBY));
                    fields.add(new Field(FieldType.DATEOFISSUE));
                }
		fields.add(new Field(FieldType.NUMBER));
		imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
		break;
            case FOREIGN_PASSPORT_TJ:
                if (preferredLang == DocLang.EN ) {
                    fields.add(new Field(FieldType.LASTNAME_EX));
                    fields.add(new Field(FieldType.FIRSTNAME_EX));
                    }
                else {
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    fields.add(new Field(FieldType.MIDDLENAME));
                    }
                fields.add(new Field(FieldType.SEX));
		fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.NATIONALITY));
                fields.add(new Field(FieldType.ISSUEDBY));
                fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.DATEOFEXPIRY));
                fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.MRZ));
		imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
                break;
            case ID_TJ:
		fields.add(new Field(FieldType.LASTNAME));
		fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.MIDDLENAME));
		fields.add(new Field(FieldType.DATEOFBIRTH));
		fields.add(new Field(FieldType.PLACEOFBIRTH));		
		fields.add(new Field(FieldType.SERIES));
		fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.MRZ));		
		fields.add(new Field(FieldType.ISSUEDBY));
		fields.add(new Field(FieldType.DATEOFISSUE));
		fields.add(new Field(FieldType.RESIDENCE));
                fields.add(new Field(FieldType.SEX));
                fields.add(new Field(FieldType.MARITALSTATUS));
		imageFields.add(new Field(FieldType.PHOTO));
		// BARCODE is decoded like any image, but fillValues fetches no rectangle for it.
		imageFields.add(new Field(FieldType.BARCODE));
		imageFields.add(new Field(FieldType.FULLIMAGE));
		break;
            case PASSPORT_UZ:
                fields.add(new Field(FieldType.LASTNAME));
                fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.MIDDLENAME));
                fields.add(new Field(FieldType.SEX));
                fields.add(new Field(FieldType.NATIONALITY));
                fields.add(new Field(FieldType.RACE));
                fields.add(new Field(FieldType.DATEOFBIRTH));
		fields.add(new Field(FieldType.PLACEOFBIRTH));
		fields.add(new Field(FieldType.ISSUEDBY));
		fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.NUMBER));
		imageFields.add(new Field(FieldType.PHOTO));
		imageFields.add(new Field(FieldType.FULLIMAGE));
                break;
            case FOREIGN_PASSPORT_UZ:
                if (preferredLang == DocLang.EN ) {
                    fields.add(new Field(FieldType.LASTNAME_EX));
                    fields.add(new Field(FieldType.FIRSTNAME_EX));
                    fields.add(new Field(FieldType.MIDDLENAME_EX));
                    }
                else {
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    fields.add(new Field(FieldType.MIDDLENAME));
                    }
                fields.add(new Field(FieldType.SEX));
		fields.add(new Field(FieldType.DATEOFBIRTH));
                fields.add(new Field(FieldType.PLACEOFBIRTH));
                fields.add(new Field(FieldType.NATIONALITY));
                fields.add(new Field(FieldType.ISSUEDBY));
                fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.DATEOFEXPIRY));
                fields.add(new Field(FieldType.NUMBER));
                fields.add(new Field(FieldType.MRZ));
		imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
                break;
            case DRIVERLICENSE_UZ:
		fields.add(new Field(FieldType.LASTNAME));
                fields.add(new Field(FieldType.FIRSTNAME));
                fields.add(new Field(FieldType.MIDDLENAME));
		fields.add(new Field(FieldType.DATEOFBIRTH));
		fields.add(new Field(FieldType.PLACEOFBIRTH));			 
		fields.add(new Field(FieldType.RESIDENCE));
		fields.add(new Field(FieldType.ISSUEDBY));
		fields.add(new Field(FieldType.DATEOFISSUE));
                fields.add(new Field(FieldType.SERIES)); //ВУ
		fields.add(new Field(FieldType.NUMBER));
                imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
                break;
            case FOREIGN_PASSPORT_UA:
		fields.add(new Field(FieldType.ISSUEDBY));
		fields.add(new Field(FieldType.CODEOFISSUINGSTATE));
		fields.add(new Field(FieldType.DATEOFISSUE));
                if (preferredLang == DocLang.EN ) {
                    fields.add(new Field(FieldType.LASTNAME_EX));
                    fields.add(new Field(FieldType.FIRSTNAME_EX));
                    }
                else {
                    fields.add(new Field(FieldType.LASTNAME));
                    fields.add(new Field(FieldType.FIRSTNAME));
                    }
		fields.add(new Field(FieldType.NUMBER));
		fields.add(new Field(FieldType.NATIONALITY));
		fields.add(new Field(FieldType.DATEOFBIRTH));
		fields.add(new Field(FieldType.PLACEOFBIRTH));
		fields.add(new Field(FieldType.SEX));
		fields.add(new Field(FieldType.DATEOFEXPIRY));
		fields.add(new Field(FieldType.MRZ));
                imageFields.add(new Field(FieldType.FULLIMAGE));
		imageFields.add(new Field(FieldType.PHOTO));
		break;
        }
    }

    /**
     * Returns the type given to the most recent setFieldsByDocumentType call.
     */
    public DocType getDocumentType() {
        return this.documentType;
    }
        
    /**
     * Linear search that checks text fields before image fields and returns the first match in
     * insertion order. It returns null when the type was not requested for the current document.
     * It finds the Field even before fillValues has run, in which case the value is still null.
     */
    public Field getFieldByType(FieldType fieldType) {
        for (Field field : fields) {
            if (field.getType() == fieldType) {
                return field;
            }
        }

        for (Field field : imageFields) {
            if (field.getType() == fieldType) {
                return field;
            }
        }
		
        return null;
	}

    // Name fields: first letter upper case, the rest lower case
    private void normalizeNames() {
        // Visits only the six name types among the text fields. For "  IVANOV " the trimmed text
        // becomes "Ivanov". "ANNA-MARIA" becomes "Anna-maria", because only the first character is
        // upper-cased. toUpperCase and toLowerCase here use the default locale.
        for (Field f : fields) {
            FieldType t = f.getType();
            if (t == FieldType.LASTNAME || t == FieldType.FIRSTNAME || t == FieldType.MIDDLENAME ||
                    t == FieldType.LASTNAME_EX || t == FieldType.FIRSTNAME_EX || t == FieldType.MIDDLENAME_EX) {
                String s = f.getValue();
                if (s == null)
                    continue;
                s = s.trim();
                // A null value, an empty one or a single character after trimming is not written
                // back. Such a value keeps its original case and surrounding spaces.
                if (s.length() < 2)
                    continue;
                s = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                f.setValue(s);
            }
        }
    }

    /**
     * Prefers LASTNAME and falls back to LASTNAME_EX only when no LASTNAME Field exists, not when
     * its value is null. It returns the empty string only when neither type was requested. It may
     * return null if the chosen Field has not been filled yet.
     */
    public String getLastName() {
        Field f = getFieldByType(FieldType.LASTNAME);
        if (f != null) {
            return f.getValue();
        }
        f = getFieldByType(FieldType.LASTNAME_EX);
        if (f != null) {
            return f.getValue();
        }
        return "";
    }

    /**
     * Same lookup order as getLastName, trying FIRSTNAME and then FIRSTNAME_EX, with the same null
     * and empty-string outcomes.
     */
    public String getFirstName() {
        Field f = getFieldByType(FieldType.FIRSTNAME);
        if (f != null) {
            return f.getValue();
        }
        f = getFieldByType(FieldType.FIRSTNAME_EX);
        if (f != null) {
            return f.getValue();
        }
        return "";
    }

    /**
     * Tries MIDDLENAME and then MIDDLENAME_EX. Several document types request neither, and for
     * them the result is the empty string.
     */
    public String getMiddleName() {
        Field f = getFieldByType(FieldType.MIDDLENAME);
        if (f != null) {
            return f.getValue();
        }
        f = getFieldByType(FieldType.MIDDLENAME_EX);
        if (f != null) {
            return f.getValue();
        }
        return "";
    }
}
