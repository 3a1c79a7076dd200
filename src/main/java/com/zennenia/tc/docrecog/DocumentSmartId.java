/*
 * Holds one recognised document from a second recogniser: an image, a document type, text values
 * keyed by field type, and rectangles for photo and signature regions. fromSmartIdString turns raw
 * field names into types. A graphic field is cropped from the image on request, and a failed crop
 * is logged and returned as null. A flag records whether the source was a webcam, and it starts
 * true.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;

public class DocumentSmartId {
    public enum TextFieldType {
        SURNAME, NAME, PATRONYMIC, BIRTHDATE, SERIES, NUMBER, BIRTHPLACE, 
        GENDER, AUTHORITY, AUTHORITY_CODE, ISSUE_DATE, FULL_MRZ, DRVLIC_EXPIRATION, DESCRIPTION;

        @Override
        public String toString() {
            return Common.getStr( "SmartID.Field." + this.name() );
        }
        
        /**
         * Matching is case-sensitive and by substring, tested in order, so the first rule that
         * fits wins. For example, "authority_code" also contains "authority" and becomes
         * AUTHORITY_CODE only because that test comes first. Only "name" is compared exactly, so
         * "first_name" does not become NAME.
         */
        public static TextFieldType fromSmartIdString(String str) {
            if ( str == null || str.isEmpty() )
                return null;
        
            if ( str.contains( "surname" ) )
                return SURNAME;
            
            if ( str.equals("name") )
                return NAME;
            
            if ( str.contains("patronymic") )
                return PATRONYMIC;
            
            if ( str.contains("birthdate") || str.contains("birth_date") )
                return BIRTHDATE;
            
            if ( str.contains("series") )
                return SERIES;
           
            // This test runs after the series test, so a string holding both words becomes SERIES.
            if ( str.contains("number") )
                return NUMBER;
            
            if ( str.contains("birthplace") )
                return BIRTHPLACE;
            
            if ( str.contains("gender") )
                return GENDER;
            
            if ( str.contains("authority_code") )
                return AUTHORITY_CODE;
            
            if ( str.contains("authority") )
                return AUTHORITY;
            
            if ( str.contains("issue_date") )
                return ISSUE_DATE;
            
            if ( str.contains("full_mrz") )
                return FULL_MRZ;
            
            if ( str.contains("description") )
                return DESCRIPTION;
            
            if ( str.contains("expiration_date") || str.contains("expiry_date") )
                return DRVLIC_EXPIRATION;
            
            return null;
        }
    }
    
    public enum GraphicFieldType {
        PHOTO, SIGNATURE;
    }
    
    @Getter
    private boolean fromWebcam = true;
    
    @Getter @Setter
    private Image      image   = null;
    
    @Getter @Setter
    private DocType    docType = DocType.DT_NOT_DEFINED;
    
    @Getter @Setter
    private Map<TextFieldType, String>    fields 
            = new HashMap<>();
    
    @Getter
    private Map<GraphicFieldType, Rectangle> graphicFields 
            = new TreeMap<>();

    public Image getGraphicFieldImage(GraphicFieldType type) {
        Rectangle rect = graphicFields.get(type);
        if ( rect == null )
            return null;
        else {
            try {
                return ((BufferedImage)image).getSubimage(rect.x, rect.y, 
                                                          rect.width, rect.height);
            } catch ( RasterFormatException E ) {
                Common.logException(E);
                return null;
            }
        }
    }

    public void setGraphicFields(Map<GraphicFieldType, Rectangle> graphicFields) {
        this.graphicFields = graphicFields;
    }

    public void setFromWebcam(boolean fromWebcam) {
        this.fromWebcam = fromWebcam;
    }
}
