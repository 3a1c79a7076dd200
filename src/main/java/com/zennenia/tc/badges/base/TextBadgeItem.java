/*
 * Base for badge text elements. It holds font, colour, alignment and size limits, and renders
 * lines by stepping the font size down from defaultFontSize to minFontSize until doesTextFit
 * returns a layout that fits the element box. When allowed, overlong lines are wrapped at spaces.
 * Fonts are cached per size, and the setters that change glyph style clear that cache. readParam
 * and getParam load and store the settings as database columns.
 */
package com.zennenia.tc.badges.base;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.swing.JDialog;

public class TextBadgeItem extends BadgeItem {
    /**
     * Lower end of the font-size search in renderText; setMinFontSize accepts only 1 to 500.
     */
    protected int minFontSize=8;
    protected int defaultFontSize=50;
    protected String fontName="";
    protected Color fontColor=Color.BLACK;
    protected boolean fontBold=false;
    protected boolean fontItalic=false;
    protected boolean allowExtraLineBreaks=true;

    /**
     * getX returns the left offset of a line of width iElemWidth inside a box of width
     * iTotalWidth. For a box of 200 and a line of 120, LEFT gives 0, CENTER gives 40 and RIGHT
     * gives 80; a line wider than the box gives a negative offset for CENTER and RIGHT.
     */
    public enum Alignment{
        LEFT{
            public int getX(int iTotalWidth, int iElemWidth){return 0;}
            public  String toString() {return Common.getStr("Badges.base.align.left");}
        },
        CENTER{
            public int getX(int iTotalWidth, int iElemWidth){return (iTotalWidth-iElemWidth)/2;}
            public  String toString() {return Common.getStr("Badges.base.align.center");}
        },
        RIGHT{
            public int getX(int iTotalWidth, int iElemWidth){return iTotalWidth-iElemWidth;}
            public  String toString() {return Common.getStr("Badges.base.align.right");}
        };
        /**
         * toString returns a localized label, not the constant name; persistence uses name() in
         * getParam and valueOf in readParam instead.
         */
        public abstract String toString();
        public abstract int getX(int iTotalWidth, int iElemWidth); 
    };

    protected Alignment alignment=Alignment.LEFT;
    /**
     * Cache keyed by point size and filled lazily by getFontForSize. Bold, italic and font-name
     * setters clear it, while colour is applied at draw time and needs no clearing.
     */
    protected Hashtable<Integer, Font> fonts=new Hashtable();
    
    public int getMinFontSize(){return minFontSize;}
    /**
     * Values outside 1 to 500 are ignored and the previous size is kept.
     */
    public void setMinFontSize(int value){
        if(value>0&&value<=500) minFontSize=value;
    }
    public int getDefaultFontSize(){return defaultFontSize;}
    public void setDefaultFontSize(int value){
        if(value>0&&value<=500) defaultFontSize=value;
    }

    public boolean getAllowExtraBreaks(){return allowExtraLineBreaks;}
    public void setAllowExtraBreaks(boolean value){allowExtraLineBreaks = value;}

    public boolean getFontBold(){return fontBold;}
    public void setFontBold(boolean value){
        fontBold=value;
        fonts.clear(); // invalidate fonts bitmaps
    }
    public boolean getFontItalic(){return fontItalic;}
    public void setFontItalic(boolean value){
        fontItalic=value;
        fonts.clear(); // invalidate fonts bitmaps
    }
    
    public Alignment getAlignment(){return alignment;}
    public void setAlignment(Alignment value){
        alignment=value;
    }

    public String getFontName(){return fontName;}
    public void setFontName(String value){
        fontName=value;
        fonts.clear(); // invalidate fonts bitmaps
    }
  
    public Color getColor(){return fontColor;}
    public void setColor(Color value){fontColor=value;}
  
    protected Font createFont(int fontSize){
        // When this configuration flag is set, the font comes from a TTF file under the root path
        // and is derived as PLAIN, so fontName, fontBold and fontItalic have no effect; a load
        // failure is logged and yields null.
        if (Configuration.get().getValueBoolean("TextBadgeItem.UseBuiltinFont")) {
            try {
                File fontFile = new File(Common.getRootPath()+"/gui/extres/arial.ttf");
                Font font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
                font = font.deriveFont(Font.PLAIN, fontSize);
                return font;
            } catch(Exception e) {
                Common.log("NITEL-DEBUG: Failed to load font, e: "+e);
                Common.logException(e);
                return null;
            }
        }
        else {
            Font font=null;
            int fontStyle = Font.PLAIN;
            if(fontBold) fontStyle|=Font.BOLD;
            if(fontItalic) fontStyle|=Font.ITALIC;

            // A null or empty name skips straight to the bundled font. An exception from the Font
            // constructor is swallowed and also falls through to it.
            if(fontName!=null && fontName.length()>0) {
                try{
                    font = new Font(fontName, fontStyle, fontSize);
                }catch(Exception e){
                }
            }
            if(font==null) {
                try{
                    // Fallback font loaded from the classpath and styled through deriveFont; if
                    // that fails, the error is logged and null is returned.
                    InputStream is = TextBadgeItem.class.getClassLoader().getResourceAsStream("resources/fonts/badge.ttf");
                    font = Font.createFont(Font.TRUETYPE_FONT, is);
                    font = font.deriveFont(fontStyle, fontSize);
                }
                catch(Exception e){
                    Common.log("Can't create the font, error: "+e.getMessage());
                    return null;
                }
            }
            return font;
        }
    }

    protected Font getFontForSize(int fontSize){
        Font font=fonts.get(fontSize);
        if(font==null){
            font=createFont(fontSize);
            fonts.put(fontSize, font);
        }
        return font;
    }

    /**
     * Returns the lines to draw at this size, or null if they do not fit. Each line must be no
     * wider than getWidth, and the line heights are subtracted from getHeight. A line that is too
     * wide is split at runs of spaces: trailing words are dropped until the head fits, and the
     * dropped words become a new next line. Because the loop reads textRes.length each time, that
     * inserted line is checked, and split again if needed, on the next pass.
     */
    protected String[] doesTextFit(String[] text, FontRenderContext fontRenderContext, int fontSize){
        Font font=getFontForSize(fontSize);
        if(font==null) return null;
        // The clone keeps the writes below, such as textRes[i]=s1, off the caller's array.
        String[] textRes=text.clone();
        int restOfHeight=getHeight();
        Pattern breakPattern = Pattern.compile(" +");
        StringBuilder breakBuilder = new StringBuilder(100);

        for(int i=0;i<textRes.length;i++){
            String s=textRes[i];
            Rectangle2D bounds = font.getStringBounds(s, fontRenderContext);
            int w=(int)bounds.getWidth();
            int h=(int)bounds.getHeight();
            if(w > getWidth()&&allowExtraLineBreaks){// try to insert an additional line break
                String[] tokens = breakPattern.split(s);
                // The first pass rebuilds the whole line with single spaces, and each later pass
                // drops one more trailing word. For "John Ronald Smith" the candidates are the
                // full string, then "John Ronald", then "John". The loop stops at the first word
                // even if it is still too wide.
                int iTopIdxToTake = tokens.length;
                while(iTopIdxToTake>0 && w > getWidth()){// decrease heading part of the string
                    iTopIdxToTake--;
                    breakBuilder.setLength(0);
                    for(int iToken=0; iToken<=iTopIdxToTake; iToken++){
                        breakBuilder.append(tokens[iToken]);
                        if(iToken != iTopIdxToTake) breakBuilder.append(" ");
                    }
                    bounds = font.getStringBounds(breakBuilder.toString(), fontRenderContext);
                    w=(int)bounds.getWidth();
                    h=(int)bounds.getHeight();
                }
                if(iTopIdxToTake<0) return null; // word is too big
                String s1 = breakBuilder.toString();
                if(iTopIdxToTake+1 < tokens.length){// split worked and the string should be broken
                    breakBuilder.setLength(0);
                    // Every tail token is followed by a space, because iToken never equals
                    // iTopIdxToTake in this loop, so s2 ends with a space; renderText trims only
                    // the final line.
                    for(int iToken=iTopIdxToTake+1; iToken<tokens.length; iToken++){
                        breakBuilder.append(tokens[iToken]);
                        if(iToken != iTopIdxToTake) breakBuilder.append(" ");
                    }
                    String s2 = breakBuilder.toString();
                    //create new string arr
                    String[] textResTmp = new String[textRes.length+1];
                    for(int itmp=0; itmp<textResTmp.length; itmp++){
                        if(itmp<i)      textResTmp[itmp] = textRes[itmp];
                        else if(itmp==i)    textResTmp[itmp] = s1;
                        else if(itmp==i+1)  textResTmp[itmp] = s2;
                        else                textResTmp[itmp] = textRes[itmp-1];
                    }
                    textRes = textResTmp;
                }
                else{// fail to insert the line break
                    // Reached when every token was kept, either for a one-word line or for one
                    // that fits once runs of spaces become single spaces; the rebuilt line
                    // replaces the original.
                    textRes[i]=s1;
                }
            }
            if(w > getWidth() || h > restOfHeight) return null;//no
            restOfHeight-=h;
        }

        return textRes;
    }

    /**
     * Lines are stacked from the element's top edge using the rounded height of each line's string
     * bounds. Rotation is applied around the element centre and undone after drawing.
     */
    protected void renderTextLayout(String[] text, int fontSize, Graphics2D target, int aDX, int aDY){
        Font font=getFontForSize(fontSize);
        // Without a font nothing is drawn; the event is only logged.
        if(font==null){ Common.log("NITEL-DEBUG: xFont==null"); return;}
        target.setFont(font);
        int iCurY=0;
        AffineTransform originalAT = target.getTransform();
        if(getRotate()!=0)
            target.rotate(getRotate()/(180/Math.PI), aDX + getX() + getWidth()/2, aDY + getY() + getHeight()/2); // Rotate
        for(String s: text){
            Rectangle2D bounds = font.getStringBounds(s, target.getFontRenderContext());
            int w=(int)bounds.getWidth();
            int h=(int)bounds.getHeight();

            // horizontal alignment of the line
            int iCurX=alignment.getX(getWidth(), w);

            target.setColor(fontColor);
            // drawString takes a baseline, so adding h places each line below the ones already
            // drawn.
            target.drawString(s, aDX + getX()+iCurX, aDY + getY()+iCurY+h);

            iCurY+=h;
        }
        if(getRotate()!=0) target.setTransform(originalAT);
    }

    protected void renderText(String[] text, Graphics2D target, int aDX, int aDY){
        // The sizes are tried from largest to smallest, and the first that fits is used. With the
        // defaults of 50 and 8 that is at most 43 attempts, and if none fits nothing is drawn.
        for(int fontSize=defaultFontSize;fontSize>=minFontSize;fontSize--){
            // select suitable font size
            String[] layout;
            if((layout=doesTextFit(text, target.getFontRenderContext(), fontSize))!=null){
                // Trimming removes the trailing space that a wrapped tail line carries; the lines
                // before it are left as they are.
                if(layout.length!=0) layout[layout.length-1]=layout[layout.length-1].trim();
                renderTextLayout(layout, fontSize, target, aDX, aDY);
                return; //done, selected font size
            }
        }
    }

    /**
     * Lines shown for the item in the badge designer, where no employee is bound; a plain text
     * item shows an empty line.
     */
    protected String[] getSampleText(){
        return new String[]{""};
    }
    
	@Override
	public void render(BadgeSourceData sourceData, Graphics2D target, int aDX, int aDY, boolean isSelected){
        // In this base class only the designer gets text, one empty line. With source data nothing
        // is drawn except the selection frame.
        if(sourceData==null) {
            // sample text on the form design dialog
            String s[] = new String[1];
            s[0] = "";
            renderText(s, target, aDX, aDY);
        }
        if(isSelected) renderSelectionBounds(target, aDX, aDY); // selected
        else if(sourceData==null) renderDefaultBounds(target, aDX, aDY); // not selected
	}
    
    @Override
    public void readParam(JDialog owner, ResultSet sqlRes){
        // Common item columns are read by the superclass first.
        super.readParam(owner, sqlRes);

        try{
            // The two sizes go through their setters, so stored values outside 1 to 500 leave the
            // current ones in place. A SQLException part-way through leaves the later fields
            // unchanged, because it is caught silently.
            setMinFontSize(sqlRes.getInt("FONT_MIN"));
            setDefaultFontSize(sqlRes.getInt("FONT_DEF"));
            fontName=Common.bytesToStr(sqlRes.getBytes("FONT_NAME"));
            fontColor=new Color(sqlRes.getInt("FONT_COLOR_R"), sqlRes.getInt("FONT_COLOR_G"), sqlRes.getInt("FONT_COLOR_B"));
            fontBold=sqlRes.getBoolean("FONT_BOLD");
            fontItalic=sqlRes.getBoolean("FONT_ITALIC");
            setAllowExtraBreaks(sqlRes.getBoolean("EBA"));
            // ALIGN holds the enum name written by getParam. An unknown name makes valueOf throw
            // IllegalArgumentException, which this catch does not cover.
            setAlignment(Alignment.valueOf(sqlRes.getString("ALIGN")));
        }
        catch(SQLException e){
        }
    }
    
    @Override
	public void getParam(BadgeSqlUpdateData updateData){
        super.getParam(updateData);
        // Numbers and flags are written inline, with booleans as 1 or 0. The font name goes in as
        // a bound value for the "?" placeholder, so its position in queryParams must line up with
        // the placeholders, including any the superclass adds.
        updateData.queryStr.add("FONT_MIN="+getMinFontSize());
        updateData.queryStr.add("FONT_DEF="+getDefaultFontSize());
        updateData.queryStr.add("FONT_NAME=?");
        updateData.queryParams.add(fontName);
        updateData.queryStr.add("FONT_COLOR_R="+fontColor.getRed());
        updateData.queryStr.add("FONT_COLOR_G="+fontColor.getGreen());
        updateData.queryStr.add("FONT_COLOR_B="+fontColor.getBlue());
        updateData.queryStr.add("FONT_BOLD="+(fontBold?1:0));
        updateData.queryStr.add("FONT_ITALIC="+(fontItalic?1:0));
        updateData.queryStr.add("EBA="+(getAllowExtraBreaks()?1:0));
        updateData.queryStr.add("ALIGN='"+getAlignment().name()+"'");
    }
}
