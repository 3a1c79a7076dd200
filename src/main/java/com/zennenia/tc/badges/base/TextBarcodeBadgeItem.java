/*
 * Renders a barcode from a text template. With employee data, variables in the text are resolved
 * against employee and static variable sources; the designer uses a fixed digit string instead.
 * CODE39 and CODE128 are drawn as text in barcode fonts after framing characters, and a checksum
 * for CODE128, are added. EAN13 is drawn through the Barbecue library. The size comes from the
 * inherited fit search, restricted to single-line layouts. The settings persist in the BINDATA,
 * PARAM1 and BARCODE_TYPE columns.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.StringVarResolver;
import com.zennenia.tc.tools.VarDataSourceComposite;
import com.zennenia.tc.tools.VarDataSourceStatic;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JDialog;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeException;
import net.sourceforge.barbecue.BarcodeFactory;
import net.sourceforge.barbecue.output.OutputException;

public class TextBarcodeBadgeItem extends TextBadgeItem {
    private String text = "";
    private boolean isShowBarcodeText = false;
    private BarcodeType barcodeType = BarcodeType.CODE39;
    /**
     * Number of digits the EAN13 value is cut to or zero-padded to before createEAN13.
     */
    private static final int EAN13_LENGTH = 12;
    
    public String getText(){ return text; }
    public void setText(String value){ text = value; }
    
    public BarcodeType getBarcodeType() { return barcodeType; }
    public void setBarcodeType(BarcodeType type) { barcodeType = type; }
  
    
	@Override
    public void render(BadgeSourceData sourceData, Graphics2D target, int aDX, int aDY, boolean isSelected) {
        
        String s = text;
        
        // Employee variables are added to the composite before the static ones, and the resolver
        // then expands the template against both.
        if(sourceData != null) {
            EmpVarsSet empVarsSet = new EmpVarsSet();
            empVarsSet.setEmp(sourceData.getEmpId());
            VarDataSourceComposite varDataSource = new VarDataSourceComposite();
            varDataSource.add(empVarsSet);
            varDataSource.add(new VarDataSourceStatic());
            StringVarResolver stringVarResolver = new StringVarResolver(varDataSource); 
            s = stringVarResolver.resolve(s);
        }
        else s = "0000000000000";
        
        if (barcodeType == BarcodeType.CODE39 && !s.isEmpty()) {
            // Code 39 uses the asterisk as its start and stop character, so the text is framed
            // with one on each side.
            s =  '*' +s+ '*';
        }
        else if (barcodeType == BarcodeType.CODE128 && !s.isEmpty()) {       
            // The weighted sum starts from the start value 104 and adds each character's value
            // times its position, then takes the result mod 103. Characters up to '~' count as
            // ch−32, higher ones as ch−100, and the two listed characters count as 0. For "AB":
            // 104 + 33·1 + 34·2 = 205, and 205 mod 103 = 102.
            int checkSum = 0;
            char chStart = 'h'; // = character 'h' = decimal number 104 = CODE128B.START_CODE.code
            checkSum = chStart;
            char chStop = '\u00ce';
            int nPosition = 1;           
            for(char ch : s.toCharArray()) {
                int value;
                if (ch > '~') {
                    if (ch == '\u00cf' || ch == '\u00c2') {
                        value = 0;
                    }
                    else {
                        value = ch - 32 - 68;
                    }
                }
                else {
                    value = ch - 32;
                }                                                
                checkSum += value*nPosition;
                nPosition++;
            }
            checkSum = checkSum % 103;                        
            // A checksum of 0 maps to (char)207, checksums 95 to 106 map to checksum+100, and all
            // others map to checksum+32. The 102 from "AB" gives 134, which lies in 127 to 138, so
            // it becomes (char)202.
            char chCheck = (char)(checkSum+32 >= 127 && checkSum+32 <= 138 || checkSum+32 == 32 ? (checkSum+32 == 32 ? (char)207 : checkSum + 32 + 68) : checkSum+32);          
            s =  "\u00cc" +s+ chCheck + chStop;             
        }
        else if(barcodeType == BarcodeType.EAN13) {
        }
        
        // Empty text is not wrapped above and draws nothing here.
        if(s != null  && !s.isEmpty())
            renderTextBarcode(new String[]{s}, target, aDX, aDY);
        
        if(isSelected) renderSelectionBounds(target, aDX, aDY); // элемент выбран
        else if(sourceData==null) renderDefaultBounds(target, aDX, aDY); // отображается шаблон
	}
            
    protected void renderTextBarcode(String[] text, Graphics2D target, int aDX, int aDY){
        // Works like renderText, but any layout of more than one line is skipped. Wrapping
        // therefore only makes that size fail. Fit is measured with the normal text font, not the
        // barcode font, which is drawn at 1.5 times the size.
        for(int iFontSize=defaultFontSize;iFontSize>=minFontSize;iFontSize--){
            String[] layout;
            // Подбираем размер шрифта
            if((layout=doesTextFit(text, target.getFontRenderContext(), iFontSize))!=null){
                if(layout.length!=1) // Штрих-код должен умещаться в одну строку        
                    continue;                
                renderTextBarcodeLayout(layout[0], iFontSize, target, aDX, aDY);
                return; // Выбрали размер шрифта.
            }
        }
    }
      
    protected void renderTextBarcodeLayout(String text, int fontSize, Graphics2D target, int aDX, int aDY){
        AffineTransform originalAT = target.getTransform();
        
        if(getRotate()!=0)
            target.rotate(getRotate()/(180/Math.PI), aDX + getX() + getWidth()/2, aDY + getY() + getHeight()/2); // Rotate
        
        if(barcodeType == BarcodeType.CODE39 || barcodeType == BarcodeType.CODE128) {
            Font font;
            // The barcode font is chosen by type and read from the classpath on every call rather
            // than cached. It is scaled to 1.5 times the chosen size, so 40 becomes 60.
            InputStream is = barcodeType==BarcodeType.CODE39 ? getClass().getResourceAsStream("/resources/fonts/FREE3OF9.TTF") : getClass().getResourceAsStream("/resources/fonts/code128.ttf");
            
            try{
                font = Font.createFont(Font.TRUETYPE_FONT, is);
                font = font.deriveFont(Font.PLAIN, (float)(fontSize*1.5));
                target.setFont(font);
            }
            catch(FontFormatException | IOException e){
                Common.logException("Can't create the font, error: ", e);
                return;
            }
            
            Rectangle2D bounds = font.getStringBounds(text, target.getFontRenderContext());
            int w=(int)bounds.getWidth();
            int curX = alignment.getX(getWidth(), w);
            target.setColor(fontColor);
            
            // The bars' baseline sits at 70% of the element height, leaving the lower part for the
            // readable text drawn at the bottom edge.
            target.drawString(text, aDX + getX() + curX, (float)(aDY + getY() + getHeight()*0.7));
            if(getShowBarcodeTextValue()) {
                // For CODE128 the first character and the last two (the prefix, the check
                // character and the stop character) are cut, so only the data shows; CODE39 shows
                // its asterisks.
                text = barcodeType == BarcodeType.CODE128 ? text.substring(1, text.length()-2) : text;
                // The readable text uses the cached text font at 60% of the size, so 40 gives 24.
                target.setFont(getFontForSize((int) (fontSize * 0.6)));
                bounds = target.getFont().getStringBounds(text, target.getFontRenderContext());
                w=(int)bounds.getWidth();
                curX = alignment.getX(getWidth(), w);
                target.drawString(text, aDX + getX() + curX, aDY + getY() + getHeight() - 1);                
            }
        }
        else if(barcodeType == BarcodeType.EAN13) {
            try {
                String value = text.trim();
                // The value is trimmed and cut to 12 characters. It must pass the validator as an
                // integer from 0 to Long.MAX_VALUE, or nothing is drawn.
                value = value.length() > EAN13_LENGTH ? value.substring(0, EAN13_LENGTH) : value;
                IntValueTextFieldValidator intValidator = new IntValueTextFieldValidator(); 
                intValidator.setMin(0L);
                intValidator.setMax(Long.MAX_VALUE);
                
                if(intValidator.validate(value)) {
                    if(value.length() < EAN13_LENGTH) {
                        String format = "%1$" + EAN13_LENGTH + "s";
                        // A short value is padded with leading zeros: "123" is right-aligned in 12
                        // spaces and becomes "000000000123".
                        value = String.format(format, value).replace(" ", "0");
                    }
                    Barcode barcode = BarcodeFactory.createEAN13(value);
                    // The bar width scales with the element width, so 500/140 = 3.57 rounds to 4.
                    // The bars take the full element height.
                    barcode.setBarWidth(Math.round(getWidth()/140.0F));
                    barcode.setBarHeight(getHeight());
                    barcode.setDrawingText(getShowBarcodeTextValue());
                    barcode.setForeground(fontColor);
                    
                    // The transform is translated so the barcode draws at the element origin. The
                    // clip is limited to the element box plus one pixel so bars beyond it are cut,
                    // and both clip and transform are restored afterwards.
                    AffineTransform atTemp = target.getTransform();
                    target.translate(aDX + getX(), aDY + getY());
                    Shape shapeTemp = target.getClip();
                    target.setClip(0,0, getWidth()+1, getHeight()+1);
                    barcode.draw(target, 0, 0);
                    target.setClip(shapeTemp);
                    target.setTransform(atTemp);                    
                }
            }
            catch(BarcodeException e) {
                Common.logException(e);
            }
            catch(OutputException e) {
                Common.logException(e);
            }
        }
         
        if(getRotate()!=0) target.setTransform(originalAT);
    }
    
    @Override
    public void readParam(JDialog owner, ResultSet sqlRes){
        super.readParam(owner, sqlRes);

        try{
            // BINDATA holds the template text, PARAM1 the show-text flag and BARCODE_TYPE the enum
            // name. An unknown type name throws IllegalArgumentException from valueOf, which is
            // not caught here.
            text=Common.bytesToStr(sqlRes.getBytes("BINDATA"));
            setShowBarcodeTextValue(sqlRes.getBoolean("PARAM1"));
            barcodeType = BarcodeType.valueOf(sqlRes.getString("BARCODE_TYPE"));
        }
        catch(SQLException e){}
    }
    
    @Override
	public void getParam(BadgeSqlUpdateData updateData){
        super.getParam(updateData);
        // The template text is written as a bound byte value, and the flag and type are written
        // inline, mirroring the columns read in readParam.
        updateData.queryStr.add("BINDATA=?");
        updateData.queryParams.add(Common.strToBytes(text));
        updateData.queryStr.add("PARAM1="+(getShowBarcodeTextValue()?1:0));
        updateData.queryStr.add("BARCODE_TYPE='"+getBarcodeType().name()+ "'");
    }

    public boolean getShowBarcodeTextValue() {
        return isShowBarcodeText;
    }
    public void setShowBarcodeTextValue(boolean bShow) {
        isShowBarcodeText = bShow;
    }    
}
