/*
 * Holds one recognised document: its image, its document type, text values keyed by field type,
 * and rectangles that locate graphic fields in the image. Numeric ids become field types through
 * fromRegulaId, and text is read back by type. A graphic field is cropped from the stored image
 * using its rectangle, so the image must be set before any crop.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.TreeMap;

public class DocumentRegula {
    public enum FieldType {
        NUMBER,
        FIRSTNAME, MIDDLENAME, LASTNAME,
        SEX, DATEOFBIRTH, PLACEOFBIRTH, NATIONALITY,
        AUTHORITY_CODE, AUTHORITY_NAME,
        CODEOFISSUINGSTATE,  
        REGISTRATION_DATE,
        ISSUE_DATE, DATE_OF_EXPIRY,
        MRZ, DESCRIPTION, GF_PORTRAIT;
        
        // Maps a Regula field type id to a field type, or null if it is not handled
        public static FieldType fromRegulaId( int nRegulaId ) {
            // Several types accept two ids, a small one and a large one, that map to the same
            // constant. Any id without a case gives null, so callers must handle a null type; for
            // example 8 and 68747272 both give LASTNAME, while 7 gives null.
            switch ( nRegulaId ) {
                case 2:
                    return NUMBER;
                
                case 68747272:
                case 8:
                    return LASTNAME;
                    
                case 68747273:    
                case 9:
                    return FIRSTNAME;
                    
                case 68747393:
                case 129:
                    return MIDDLENAME;
                    
                case 68747269:    
                case 5:
                    return DATEOFBIRTH;
                    
                case 6:    
                case 68747270:
                    return PLACEOFBIRTH;
                    
                case 73:
                    return AUTHORITY_CODE;
                
                    
                case 68747276:    
                case 12:
                    return SEX;
                    
                case 1:
                    return CODEOFISSUINGSTATE;
                  
                case 68747288:    
                case 24:
                    return AUTHORITY_NAME;
                
                case 68747334:
                case 70:
                    return REGISTRATION_DATE;
                
                case 4:
                    return ISSUE_DATE;
                    
                case 3:
                    return DATE_OF_EXPIRY;
                 
                case 51:
                case 172:
                    return MRZ;
                    
                case 26:    
                    return NATIONALITY;
                    
                default:
                    return null;
            }
        }
        
        @Override
        public String toString() {
            // Builds a lookup key from a fixed prefix and the constant name, such as
            // "Regula.Field.SEX" for SEX, so the display text is whatever Common.getStr returns
            // for that key.
            return Common.getStr( "Regula.Field." + this.name() );
        }
    };
    
    private BufferedImage image = null;
    private DocType docType = DocType.DT_NOT_DEFINED;
    /**
     * TreeMap orders enum keys by declaration, so iteration lists fields as declared, with NUMBER
     * first.
     */
    private Map<FieldType, String> fields = new TreeMap<>();
    private Map<FieldType, Rectangle> graphicFields = new TreeMap<>();

    public Map<FieldType, Rectangle> getGraphicFields() {
        return graphicFields;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show up here.
     */
    public void setGraphicFields(Map<FieldType, Rectangle> graphicFields) {
        this.graphicFields = graphicFields;
    }

    public Image getGraphicFieldImage( FieldType eFieldType ) {
        Rectangle rect = graphicFields.get(eFieldType);
        // A type with no rectangle gives null instead of a crop.
        if ( rect == null )
            return null;
        else
            return image.getSubimage( rect.x, rect.y, rect.width, rect.height );
    }
    
    public String getFieldByType(FieldType eFieldType) {
        return fields.get(eFieldType);
    }
    
    /**
     * Returns the live map, so a caller that edits it changes this document's fields.
     */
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
}
