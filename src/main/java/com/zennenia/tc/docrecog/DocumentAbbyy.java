/*
 * Builds, for a chosen document type and preferred language, the list of recognition fields to
 * read. It then fills each field's text, rectangle, quality score or decoded image by querying the
 * AbbyyImpl singleton. The constructor, or a later call to setFieldsByDocumentType, clears and
 * rebuilds two ordered sets: fields for text and imageFields for images. fillValues walks both
 * sets by each type's id string and finishes by title-casing the person-name fields. Lookups
 * search the text set before the image set, and the name getters fall back from the plain name
 * type to its _EX variant.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.abbyyapi.AbbyyImpl;
import com.zennenia.tc.tools.Base64;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;

import javax.imageio.ImageIO;

public class DocumentAbbyy {
	
	/**
	 * Mutable out-parameter that AbbyyImpl.getFieldRect fills in. It is a non-static inner class,
	 * so it needs an enclosing DocumentAbbyy instance, which fillValues supplies implicitly. All
	 * four ints stay 0 until something writes them.
	 */
	public class AbbyyFieldRect {
		public int left;
		public int top;
		public int width;
		public int height;
		
		@Override
		public String toString() {
			// Diagnostic text only; Field.setRect reads the public ints directly and never parses
			// this string.
			return "Left: " + left + "; Top: " + top + "; Widtht: " + width + "; Height: " + height;
		}
	}
	
	/**
	 * Each constant's name() is the suffix of two resource keys read through Common.getStr, so
	 * renaming a constant changes both keys it resolves. The _EX constants are alternatives to
	 * their plain counterparts; setFieldsByDocumentType picks one set per layout by language or
	 * engine version.
	 */
	public enum FieldType {
		ISSUEDBY, // FPR - issued by
		DATEOFISSUE, // FPR - issued date
		DEPARTMENTCODE, // department code
		LASTNAME, // common - last name
		FIRSTNAME, // common - first name
		MIDDLENAME, // common - middle name
		LASTNAME_EX, // common - last name with extended characters set
		FIRSTNAME_EX, // common - first name with extended characters set
		MIDDLENAME_EX, // common - middle name with extended characters set
		DATEOFBIRTH, // common - date of birth
		PLACEOFBIRTH, // common - place of birth
		SERIES, // common - series
		NUMBER, // common - number
		/**
		 * PHOTO, FULLIMAGE and BARCODE are only ever added to imageFields in this class, so
		 * fillValues decodes their engine value as image data rather than storing it as text.
		 */
		PHOTO,
		FULLIMAGE,
		MRZ, // FPR - MRZ string
		CODEOFISSUINGSTATE, // FPR - code of issuing state
		NATIONALITY, // foreign passport - nationality
		DATEOFEXPIRY, // foreign passport - date of exiry
		PERSONALCODE, // foreign passport - personal code
		SPEC_DESCRIPTION, // foreign passport - specimen description
		SEX, // common - sex
		RESIDENCE,
		MARITALSTATUS,
		PIN, // KZ - PIN code
		SPECIALMARKS, // KZ - special marks
		RACE, // national race
		REGISTRATIONNUMBER, // registration number of vehicle
		VIN, // vehicle 17 symbols number
		MARKMODEL, // VR: Vehicle mark model
		VEHICLETYPE, // VR: Vehicle type
		VEHICLECATEGORY, // VR: Category of vehicle
		VEHICLEMANUFACTUREYEAR, // VR: Manufacture year of vehicle
		ENGINEMODEL, // VR: Model of vehicle's engine
		ENGINENUMBER, // VR: Number of vehicle's engine
		CHASSISNUMBER, // VR: Vehicle chassis number
		BODYSNUMBER, // VR: Vehicle body number
		COLOR, // VR: vehicle color
		ENGINEPOWER, // VR: Power of vehicle engine
		ENGINEVOLUME, // VR: VOlume of engine
		PASSPORTSERIES, // VR: Series of owner passport
		PASSPORTNUMBER, // VR: Number of onwer passport
		MAXLOADEDWEIGHT, // VR: Max. loaded weight
		UNLOADEDWEIGHT, // VR: Unloaded weight
		NAME, // Name of an organization or individual (as stated in the document)
		PRIMARYSTATEREGISTRATIONNUMBER, // Primary State Registration Number (OGRN)
		TAXPAYERIDENTIFICATIONNUMBER, // Taxpayer Identification Number
		TAXPAYERREGISTRATIONREASONCODE, // Taxpayer Registration Reason Code
		REGISTRATIONAUTHORITY, // Registration Authority
		REGISTRATIONAUTHORITYCODE, // Registration Authority code
		DATEOFREGISTRATION, // Date of Registration
		INVITATIONNUMBER, // Visa: invitation number
		VISAID, // Visa: visa ID
		VISANUMBER, // Visa: visa number
		COUNTRY, // common - country
		DISTRICT, // common - region
		CITY, // common - city
		STREET, // common - street
		HOUSENUMBER, // common - house number
		BUILDINGNUMBER, // common - building number
		APPARTMENTNUMBER, // common - appartment number
		SEX_EX, // common - sex with extended symbols
		NATIONALITY_EX, // common - nationality with extended symbols
		RACE_EX, // common - race with extended symbols
		DATEOFBIRTH_EX, // common - date of birth with extended symbols
		PLACEOFBIRTH_EX, // common - place of birth with extended symbols
		ISSUEDBY_EX, // common - issued by with extended symbols
		DATEOFISSUE_EX, // common - date of issue with extended symbols
		BARCODE,
		;
		
		/**
		 * Builds the id passed to every AbbyyImpl query in fillValues; for LASTNAME it resolves
		 * the key "Abbyy.FieldId.LASTNAME". The same constant therefore always queries the same
		 * engine field.
		 */
		public String toStringId() {
			return Common.getStr("Abbyy.FieldId." + this.name());
		}
		
		/**
		 * Because this override returns a resource label, string concatenation and logging show
		 * that label rather than the constant name; use name() or toStringId() when an identifier
		 * is needed.
		 */
		@Override
		public String toString() {
			return Common.getStr("Abbyy.Field." + this.name());
		}
	}
	
	/**
	 * Holds one field's recognition result. Only the type is fixed at construction; value, rect
	 * and image stay null and quality stays 0 until fillValues or a caller sets them. Field does
	 * not override equals or hashCode, so the sets holding Fields compare them by identity. Two
	 * Field objects with the same type are both kept, and lookups return the first one inserted.
	 */
	public static class Field {
		private String value;
		private FieldType type;
		private Rectangle rect;
		private Image image;
		/**
		 * Stored exactly as returned by AbbyyImpl.getFieldQuality; this class neither checks its
		 * range nor uses it in any decision.
		 */
		private long quality;
		
		public Field(FieldType type) {
			this.type = type;
		}
		
		public void setValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Converts the engine's text value into an image: the Base64 text becomes bytes, and
		 * ImageIO reads them from an in-memory stream. ImageIO.read returns null without throwing
		 * when no installed reader recognises the bytes, so image can become null silently. On
		 * IOException the error is only logged and image keeps whatever it held before.
		 */
		public void setImageDataValue(String imageData) {
			byte[] imageBytes = Base64.decode(imageData);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(imageBytes);
			try {
				image = ImageIO.read(inputStream);
			} catch (IOException e) {
				Common.logException(e);
			}
		}
		
		/**
		 * Lets a caller supply an image directly, without the Base64 decoding path.
		 */
		public void setImageValue(Image imageValue) {
			image = imageValue;
		}
		
		public Image getImageValue() {
			return image;
		}
		
		/**
		 * A null argument leaves rect as it was, so it stays null if never set. Otherwise a new
		 * Rectangle copies the four ints, and later changes to the AbbyyFieldRect do not reach it.
		 * For example, left 10, top 20, width 100, height 30 gives x=10, y=20, w=100, h=30, with
		 * the right edge at 110. fillValues always passes a non-null object, so if the engine
		 * leaves it untouched the field gets a 0×0 rectangle at the origin instead of null.
		 */
		public void setRect(AbbyyFieldRect abbyyFieldRect) {
			if (abbyyFieldRect != null) {
				rect = new Rectangle();
				rect.setBounds(abbyyFieldRect.left, abbyyFieldRect.top, abbyyFieldRect.width, abbyyFieldRect.height);
			}
		}
		
		public Rectangle getRect() {
			return rect;
		}
		
		public void setQuality(long newQuality) {
			this.quality = newQuality;
		}
		
		public long getQuality() {
			return this.quality;
		}
		
		public FieldType getType() {
			return type;
		}
	}
	
	/**
	 * documentType is recorded by setFieldsByDocumentType and returned by getDocumentType; both
	 * fields are package-visible and stay null until the constructor runs.
	 */
	DocType	documentType	= null;
	DocLang	preferredLang	= null;
	
	/**
	 * LinkedHashSet keeps insertion order, so fillValues, normalizeNames and getFieldByType visit
	 * fields in the order the switch adds them. Both sets are public and their getters return the
	 * same objects, so anything a caller adds or removes changes what fillValues queries next.
	 */
	public LinkedHashSet<Field> fields = new LinkedHashSet<Field>();
	public LinkedHashSet<Field> imageFields = new LinkedHashSet<Field>();
	
	public LinkedHashSet<Field> getFields() {
		return fields;
	}
	
	public LinkedHashSet<Field> getImageFields() {
		return imageFields;
	}
	
	// Fill fields with data from Abbyy processed document
	public void fillValues() {
		// Each text field triggers three engine queries with the same id: value, rectangle and
		// quality, in that order.
		for (Field field : fields) {
			field.setValue(AbbyyImpl.get().getField(field.getType().toStringId()));

			// A fresh rectangle holder per field keeps one field's coordinates from carrying over
			// to the next if the engine writes nothing for it.
			AbbyyFieldRect abbyyRect = new AbbyyFieldRect();
			AbbyyImpl.get().getFieldRect(field.getType().toStringId(), abbyyRect);
			field.setRect(abbyyRect);
			
			field.setQuality(AbbyyImpl.get().getFieldQuality(field.getType().toStringId()));
		}
		
		// For image fields the engine's string value is treated as Base64 image data. Only
		// FULLIMAGE also receives a rectangle, so PHOTO and BARCODE keep a null rect after
		// filling.
		for (Field field : imageFields) {
			field.setImageDataValue(AbbyyImpl.get().getField(field.getType().toStringId()));
			if (field.getType() == FieldType.FULLIMAGE) {
				AbbyyFieldRect abbyyRect = new AbbyyFieldRect();
				AbbyyImpl.get().getFieldRect(field.getType().toStringId(), abbyyRect);
				field.setRect(abbyyRect);
			}
		}
		
		// Runs after all values are read, so it title-cases the freshly stored names; image fields
		// are not touched.
		normalizeNames();
	}
	
	/**
	 * Switching on a null docType throws NullPointerException, so a document type is required
	 * here.
	 */
	public DocumentAbbyy(DocType docType, DocLang preferredLang) {
		setFieldsByDocumentType(docType, preferredLang);
	}

	/**
	 * Clearing both sets first means a second call replaces the whole layout and discards any
	 * values already read for the old one. Type and language are stored before the switch, so
	 * getDocumentType reflects the new type even when the default branch adds nothing. For that
	 * branch both sets stay empty, fillValues then has nothing to query, and the name getters
	 * return "".
	 */
	public void setFieldsByDocumentType(DocType docType, DocLang preferredLang) {
		fields.clear();
		imageFields.clear();

		documentType = docType;
		this.preferredLang = preferredLang;
		
		// Inside the switch, preferredLang is the parameter, which shadows the field of the same
		// name; both hold the same value after the assignment above.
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
				// EN selects the _EX last and first names; any other language, null included,
				// selects the plain ones. This layout has no middle name either way, so
				// getMiddleName returns "".
				if (preferredLang == DocLang.EN) {
					fields.add(new Field(FieldType.LASTNAME_EX));
					fields.add(new Field(FieldType.FIRSTNAME_EX));
				} else {	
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
				// The field list depends on AbbyyImpl.getVersion(). VERSION_1_5_0 gives 17 vehicle
				// fields plus FULLIMAGE. VERSION_1_5_2 adds series, number, owner names and
				// address parts, for 29 text fields plus FULLIMAGE. Any other version leaves both
				// sets empty.
				if (AbbyyImpl.getVersion() == AbbyyImpl.Version.VERSION_1_5_0) {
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
					
					imageFields.add(new Field(FieldType.FULLIMAGE));
				} else if (AbbyyImpl.getVersion() == AbbyyImpl.Version.VERSION_1_5_2) {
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
				} else {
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
				// The language test runs the other way from the foreign-passport cases: RU selects
				// the three _EX names, and every other language, EN and null included, selects the
				// plain names.
				if (preferredLang == DocLang.RU) {
					fields.add(new Field(FieldType.LASTNAME_EX));
					fields.add(new Field(FieldType.FIRSTNAME_EX));
					fields.add(new Field(FieldType.MIDDLENAME_EX));
				} else {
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
				// VERSION_1_5_0 reads 12 text fields. VERSION_1_5_2 reads only the three names,
				// the birth date and PIN, and lists PHOTO before FULLIMAGE. Any other version
				// leaves both sets empty.
				if (AbbyyImpl.getVersion() == AbbyyImpl.Version.VERSION_1_5_0) {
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
				} else if (AbbyyImpl.getVersion() == AbbyyImpl.Version.VERSION_1_5_2) {
					fields.add(new Field(FieldType.LASTNAME));
					fields.add(new Field(FieldType.FIRSTNAME));
					fields.add(new Field(FieldType.MIDDLENAME));
					fields.add(new Field(FieldType.DATEOFBIRTH));
					fields.add(new Field(FieldType.PIN));
					
					imageFields.add(new Field(FieldType.PHOTO));
					imageFields.add(new Field(FieldType.FULLIMAGE));
				}
				break;
				
            // Unlike ID_KZ, this layout does not check the engine version; it always uses the same
            // 12 text fields as ID_KZ on VERSION_1_5_0.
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
   				
            // Same language rule as the other foreign passports, EN picking the _EX last and first
            // names; this layout also reads PIN after MRZ.
            case FOREIGN_PASSPORT_KZ:
				fields.add(new Field(FieldType.ISSUEDBY));
				fields.add(new Field(FieldType.CODEOFISSUINGSTATE));
				fields.add(new Field(FieldType.DATEOFISSUE));
				if (preferredLang == DocLang.EN) {
					fields.add(new Field(FieldType.LASTNAME_EX));
					fields.add(new Field(FieldType.FIRSTNAME_EX));
				} else {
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
				// With EN only the _EX last and first names are read, so no middle-name field
				// exists and getMiddleName returns "". Any other language reads all three plain
				// names.
				if (preferredLang == DocLang.EN) {
					fields.add(new Field(FieldType.LASTNAME_EX));
					fields.add(new Field(FieldType.FIRSTNAME_EX));
				} else {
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
				// Same language rule as DRIVERLICENSE_KZ: EN drops the middle name, and any other
				// language reads three plain names.
				if (preferredLang == DocLang.EN) {
					fields.add(new Field(FieldType.LASTNAME_EX));
					fields.add(new Field(FieldType.FIRSTNAME_EX));
				} else {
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
				fields.add(new Field(FieldType.SERIES));
				fields.add(new Field(FieldType.NUMBER));

				imageFields.add(new Field(FieldType.FULLIMAGE));
				imageFields.add(new Field(FieldType.PHOTO));
				break;

			case PASSPORT_TJ:
				// Both conditions must hold, VERSION_1_5_2 and language TJ, to read the ten _EX
				// fields; otherwise the ten plain counterparts are read. NUMBER is added in either
				// case. normalizeNames reformats only the three name types from either branch, so
				// SEX_EX and the other _EX values are stored unchanged.
				if (AbbyyImpl.getVersion() == AbbyyImpl.Version.VERSION_1_5_2 && preferredLang == DocLang.TJ) {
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
				// EN reads only last and first _EX names, so there is no middle-name field; any
				// other language reads three plain names.
				if (preferredLang == DocLang.EN) {
					fields.add(new Field(FieldType.LASTNAME_EX));
					fields.add(new Field(FieldType.FIRSTNAME_EX));
				} else {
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
				// BARCODE goes through the same Base64 image decoding as PHOTO, and like PHOTO it
				// gets no rectangle in fillValues.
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
				// Unlike most foreign passports here, EN selects all three _EX names, including
				// the middle name.
				if (preferredLang == DocLang.EN) {
					fields.add(new Field(FieldType.LASTNAME_EX));
					fields.add(new Field(FieldType.FIRSTNAME_EX));
					fields.add(new Field(FieldType.MIDDLENAME_EX));
				} else {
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
				fields.add(new Field(FieldType.SERIES));
				fields.add(new Field(FieldType.NUMBER));		
				
				imageFields.add(new Field(FieldType.FULLIMAGE));
				imageFields.add(new Field(FieldType.PHOTO));
				break;

			// Same field set and language rule as FOREIGN_PASSPORT_KZ, except that PIN is not
			// read.
			case FOREIGN_PASSPORT_UA:
				fields.add(new Field(FieldType.ISSUEDBY));
				fields.add(new Field(FieldType.CODEOFISSUINGSTATE));
				fields.add(new Field(FieldType.DATEOFISSUE));
				if (preferredLang == DocLang.EN) {
					fields.add(new Field(FieldType.LASTNAME_EX));
					fields.add(new Field(FieldType.FIRSTNAME_EX));
				} else {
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

			// Types not listed leave both sets empty; see the note on the method above.
			default:
				break;
		}
	}

	/**
	 * Returns the type passed to the most recent setFieldsByDocumentType call.
	 */
	public DocType getDocumentType() {
		return documentType;
	}
	
	/**
	 * Linear search of the text set first, then the image set, in insertion order; the first Field
	 * whose type matches wins. Returns null when the type is not part of the current layout. For
	 * example, PHOTO is found only in the second loop, and LASTNAME_EX returns null for layouts
	 * that chose LASTNAME.
	 */
	public Field getFieldByType(FieldType fieldType) {
		for( Field field : fields ) {
			if(field.getType() == fieldType) {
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
	
	/**
	 * Title-cases the six person-name types in the text set and leaves every other field alone.
	 * Case conversion uses the JVM default locale. Only the first character is raised, so "
	 * IVANOV " becomes "Ivanov" and "ANNA-MARIA" becomes "Anna-maria".
	 */
	private void normalizeNames(){
		for (Field f : fields) {
			FieldType t = f.getType();
			if (t!=FieldType.LASTNAME &&t!=FieldType.FIRSTNAME &&t!=FieldType.MIDDLENAME &&
					t!=FieldType.LASTNAME_EX &&t!=FieldType.FIRSTNAME_EX &&t!=FieldType.MIDDLENAME_EX){
				continue;
			}
			String s = f.getValue();
			// A field the engine returned nothing for stays null rather than becoming an empty
			// string.
			if (s==null){
				continue;
			}
			s=s.trim();
			// Values under two characters after trimming are skipped, and because setValue is not
			// called, their untrimmed original is kept; for example " A" stays " A".
			if (s.length()<2){
				continue;
			}
			s = s.substring(0, 1).toUpperCase()+s.substring(1).toLowerCase();
			f.setValue(s);
		}
	}
	
	/**
	 * Tries LASTNAME first and falls back to LASTNAME_EX, because each layout holds one or the
	 * other. Returns "" only when neither type is in the layout. If the field exists but was never
	 * filled, this returns null rather than "".
	 */
	public String getLastName(){
		Field f = getFieldByType(FieldType.LASTNAME);
		if (f != null){
			return f.getValue();
		}
		f = getFieldByType(FieldType.LASTNAME_EX);
		if (f !=null){
			return f.getValue();
		}
		return "";
	}
	
	/**
	 * Same lookup order and empty-versus-null rule as getLastName, applied to FIRSTNAME and
	 * FIRSTNAME_EX.
	 */
	public String getFirstName(){
		Field f = getFieldByType(FieldType.FIRSTNAME);
		if (f != null){
			return f.getValue();
		}
		f = getFieldByType(FieldType.FIRSTNAME_EX);
		if (f !=null){
			return f.getValue();
		}
		return "";
	}
	
	/**
	 * Same rule applied to middle names. Layouts that read only _EX last and first names under EN
	 * have no middle-name field at all, so this returns "" for them.
	 */
	public String getMiddleName(){
		Field f = getFieldByType(FieldType.MIDDLENAME);
		if (f != null){
			return f.getValue();
		}
		f = getFieldByType(FieldType.MIDDLENAME_EX);
		if (f !=null){
			return f.getValue();
		}
		return "";
	}
}
