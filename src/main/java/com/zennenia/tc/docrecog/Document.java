/*
 * Holds the outcome of recognizing one identity document: a document type, a page image, an
 * optional person photo, and a map from integer field codes to FieldData entries with the text
 * value, warning and error flags, and optionally the image and rectangle where the field sits.
 * Callers fill a Document through setType, setImage, setField and setPersonPhoto and read it back
 * through the getters. getField never returns null. createTestDocuments builds two sample
 * documents from bundled resources, and both share one emulated image that exports as a
 * quarter-size JPEG.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.platform.scapi.ScError;
import com.zennenia.tc.platform.scapi.ScImage;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/** Represents a recognized document
 */
public class Document {
    /**
     * Field codes are the keys for setField and getField and run from 1 to FIELDS_COUNT with no
     * gaps. createTestDocuments loops over exactly this range.
     */
    public static final int FIELD_DOCSER = 1;  // Document series
    public static final int FIELD_DOCNUM = 2;  // Document num
    public static final int FIELD_NAME = 3; // Human first name
    public static final int FIELD_SURNAME = 4; // Human surname
    public static final int FIELD_SECNAME = 5; // Human second name
    public static final int FIELD_BIRTHDATE = 6;
    public static final int FIELD_ISSUEDATE = 7;
    public static final int FIELD_ISSUEDBY = 8;
    public static final int FIELD_MRZ = 9;
    
    /**
     * Must equal the highest field code, since loops take the codes as 1 through FIELDS_COUNT.
     */
    public static final int FIELDS_COUNT = 9; 
    
	//--------------------------------------------------------------------------------------------------
    
    public static class FieldData {
        /**
         * These defaults give an empty, unflagged field with no image or rectangle, which is what
         * getField returns for a code that was never set.
         */
        public String value = "";
        public boolean warningFlag = false;
        public boolean errorFlag = false;
        private ScImage image = null;
        /**
         * Location of the field within image when known, otherwise null. In the test data only one
         * field has a rectangle.
         */
        private Rectangle rect = null;
        
        public FieldData() {
        }
        
        public FieldData(String value, boolean warningFlag, boolean errorFlag, ScImage image, Rectangle rect) {
            this.value = value;
            this.warningFlag = warningFlag;
            this.errorFlag = errorFlag;
            this.image = image;
            this.rect = rect;
        }
        
        /**
         * Appends (W) and then (E) after the value, so value "X" with both flags set prints
         * "X(W)(E)".
         */
        @Override public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(value);
            if (warningFlag) {
                sb.append("(W)");
            }
            if (errorFlag) {
                sb.append("(E)");
            }
            return sb.toString();
        }
        
        public String getValue() {
            return value;
        }
        
        public boolean getWarningFlag() {
            return warningFlag;
        }
        
        public boolean getErrorFlag() {
            return errorFlag;
        }
        
        public ScImage getImage() {
            return image;
        }
        
        public Rectangle getRect() {
            return rect;
        }
    }
    
	//--------------------------------------------------------------------------------------------------

    private com.zennenia.tc.docrecog.DocType type;
    /**
     * Keyed by the FIELD_ constants. Calling setField again with the same code replaces the
     * earlier entry.
     */
    private HashMap<Integer,FieldData> fields = new HashMap<Integer, FieldData>();
    private ScImage image = null;
    private Image personPhoto = null;
    
    public com.zennenia.tc.docrecog.DocType getType() {
        return type;
    }
    
    public void setType(com.zennenia.tc.docrecog.DocType type) {
        this.type = type;
    }
    
    public void setField(int field, FieldData data) {
        fields.put(field, data);
    }
    
    /**
     * For a missing code, or one stored as null, each call returns a fresh default FieldData.
     * Changes made to that object are not kept in the document.
     */
    public FieldData getField(int field) {
        FieldData r = fields.get(field);
        if (r == null) {
            r = new FieldData();
        }
        return r;
    }
    
    public void setImage(ScImage image) {
        this.image = image;
    }
    
    public ScImage getImage() {
        return image;
    }

    @Override public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Document[type=" + type);
        // Keys are sorted so fields print in code order whatever the HashMap order is, e.g.
        // "Document[type=PASSPORT,1=...,2=...]".
        ArrayList<Integer> keysList = new ArrayList<Integer>(fields.keySet());
        Collections.sort(keysList);
        for(Integer k: keysList) {
            sb.append(",").append(k).append("=").append(fields.get(k));
        }
        sb.append("]");
        return sb.toString();
    }

    public static List<Document> createTestDocuments() {
        ArrayList<Document> r = new ArrayList<Document>();
        Image image = Common.createImageIcon("docrec-demo-pass_and_dr.jpg").getImage();
        // Wraps an AWT image and overrides getImage and exportJpeg so both work from that image
        // directly.
        class ScImageEmul extends ScImage {
            Image image;
            
            public ScImageEmul(Image image) {
                super(null, 0);
                this.image = image;
            }
            
            @Override 
            public Image getImage() throws ScError {
                return image;
            }
            
            @Override 
            public void exportJpeg(String imagePath, long jpegQuality) throws ScError {
                try {
                    int w = image.getWidth(null);
                    int h = image.getHeight(null);
                    // The export is scaled to a quarter, so a 2000x1600 source is written as
                    // 500x400. The int casts truncate, so a side under 4 pixels becomes 0.
                    double scale = 0.25;
                    int w1 = (int) (w * scale);
                    int h1 = (int) (h * scale);
                    BufferedImage xRenderedImage = new BufferedImage (w1, h1, BufferedImage.TYPE_INT_RGB);
                    xRenderedImage.getGraphics().drawImage(image, 0, 0, w1, h1, null);
                    ImageIO.write(xRenderedImage, "JPG", new File(imagePath));
                }
                catch (Exception e) {
                    Common.logException(e);
                    System.out.println("ScImageEmul.exportJpeg(): " + e);
                }
            }
        }

        ScImageEmul scImage = new ScImageEmul(image);
        // i=1 builds a passport and i=2 a driver's document, and both hold the same scImage
        // instance.
        for (int i = 1; i <= 2; i++) {
            Document doc = new Document();
            r.add(doc);
            doc.setType(i == 1 ? com.zennenia.tc.docrecog.DocType.PASSPORT : com.zennenia.tc.docrecog.DocType.DRIVERS);
            doc.setImage(scImage);
            
            for (int j = 1; j <= Document.FIELDS_COUNT; j++) {
                // The flags mark document 1's second name as a warning and document 2's birth date
                // as an error. Only document 1's name field gets a rectangle.
                boolean warningFlag = i == 1 && j == FIELD_SECNAME;
                boolean errorFlag = i == 2 && j == FIELD_BIRTHDATE;
                Rectangle rect;
                if (i == 1 && j == FIELD_NAME) {
                    rect = new Rectangle(936, 1398, 188, 45);
                }
                else {
                    rect = null;
                }
                // Values come from string resources keyed "Document.Test.<doc>.<field>", e.g.
                // "Document.Test.2.6" for the second document's birth date.
                Document.FieldData fd = new Document.FieldData(Common.getStr("Document.Test." + i + "." + j), warningFlag, errorFlag, scImage, rect);
                doc.setField(j, fd);
            }
            // The person photo is loaded from a bundled resource for each document.
            doc.setPersonPhoto(Common.createImageIcon("default-photo-emp.gif").getImage());
        }

        return r;
    }

    public void setPersonPhoto(Image value) {
        personPhoto = value;
    }
    
    public Image getPersonPhoto() {
        return personPhoto;
    }
}
