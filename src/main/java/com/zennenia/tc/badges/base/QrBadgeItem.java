/*
 * Draws a QR code element on a badge. With employee data it loads that person's key set and
 * encodes the first QR-type key, or else the last entry of the person's stored code keys. With no
 * source data it encodes a fixed sample payload for the designer. Rotation by getRotate degrees is
 * applied around the element centre. The element is square because width and height read and write
 * one size field.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.guestmngtab.qrcode.QrCodeGenerator;
import com.zennenia.tc.personaltab.KeySet;
import com.zennenia.tc.personaltab.KeyType;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Optional;

public class QrBadgeItem extends BadgeItem{
   
  
    @Override
    public void render(BadgeSourceData sourceData, Graphics2D target, int aDX, int aDY, boolean isSelected){
        // Rotation is applied to target around the element centre; the caller's transform is
        // restored before this call returns.
        AffineTransform savedTransform = target.getTransform();
        // getRotate is in degrees, and dividing by 180/π converts it to radians, so 90 becomes
        // π/2; the pivot is the element centre shifted by the aDX, aDY badge offset.
        if(getRotate()!=0)
            target.rotate(getRotate()/(180/Math.PI), aDX + getX() + getWidth()/2, aDY + getY() + getHeight()/2); // Rotate
        
        if(sourceData != null) {
            // real data on the form
            BufferedImage bufferedImage = null;
            try {
                 // If getById yields null, reading currentItem.id throws a NullPointerException,
                 // which the first catch below handles.
                 PersonalDataItem currentItem = Database.getPersonalDataHolder().getById(sourceData.getEmpId());                
                
                KeySet keySet = new KeySet();
                                
                keySet.load(currentItem.id);              
                // Only the first QR-type entry in the loaded set is used; any others are ignored.
                Optional<KeySet.Item> qrItem = keySet.items.stream().filter(item -> item.type==KeyType.QR).findFirst();
                byte[] code;
                if (qrItem.isPresent()) {
                    code = qrItem.get().codekey;
                } else {
                    // This fallback needs at least one code key, because on an empty list
                    // keys.get(-1) throws IndexOutOfBoundsException, which this method does not
                    // catch.
                    ArrayList<PersonalDataItem.CodeKey> keys = currentItem.keys;                    
                    code = keys.get(keys.size()-1).key;
                }
                bufferedImage = QrCodeGenerator.generateQrCodeImage(code);
                // Drawn at the badge offset plus getX/getY, like the rotation centre, and with width
                // used for both sides.
                target.drawImage(bufferedImage, aDX + getX(), aDY + getY(), getWidth(), getWidth(), null);
            } catch (NullPointerException e) { // something bad happened. we have no data here!
                // The caller's transform is put back before the exception is wrapped and rethrown,
                // so the rotation is not left on target for the caller.
                target.setTransform(savedTransform);
                throw new IllegalArgumentException(e);
            } catch (SQLException e) {
                // A database failure is only logged and no image is drawn; execution continues to
                // the selection bounds and the transform restore.
                Common.logException(e);
            }
        }
        else { 
            // sample (default) data on the form design dialog
                
            BufferedImage bufferedImage = QrCodeGenerator.generateQrCodeImage(bytes);
            target.drawImage(bufferedImage, aDX + getX(), aDY + getY(), getWidth(), getWidth(), null);
        }
        
        if(isSelected){
            renderSelectionBounds(target, aDX, aDY);
        }
        target.setTransform(savedTransform);
    }
    
    @Override
    public int getHeight() {
        return size;
    }

    @Override
    public int getWidth() {
        return size;
    }

    @Override
    public boolean isCustomDefaultBadgeSize() {
        return customDefaultBadgeSize;
    }
    
    /**
     * Values of 1 or less are ignored. Setting either side changes both, so setHeight(300) also
     * makes getWidth return 300.
     */
    @Override
    public void setWidth(int w) {
        if (w > 1)
            size = w;
    }
    
    @Override
    public void setHeight(int h) {
        if (h > 1)
            size = h;
    }
    
    /**
     * Set to true here and only reported through isCustomDefaultBadgeSize.
     */
    private boolean customDefaultBadgeSize = true;
    /**
     * Shared side length in pixels for both getWidth and getHeight, starting at 500.
     */
    private int size = 500;
    /**
     * Fixed payload encoded for the designer preview when no employee is bound.
     */
    private static final byte[] bytes = {0x18, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
}
