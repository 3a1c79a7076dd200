/*
 * Abstract base for objects placed on a floor plan. It holds each object's position, size,
 * rotation, line, fill and font styling and text, plus its links to a floor, access point, zone,
 * alarm, camera channel and target floor, and stores them in the PLANOBJECTS table. Setters that
 * persist change a field only when the value differs and then call persistNotifyModified;
 * saveChangesToDb later picks an insert or an update from the persist state. loadFromDb reads back
 * the same encodings the save methods write, such as the line color packed with transparency into
 * one int and null colors stored as 0. The rendering helpers wrap text and place a name label
 * under the object, using the rendering context's zoom and coordinate conversion, while subclasses
 * supply paint, the type and hit testing.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.repository.PlanObjectRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.plan.actions.PlanAction;
import com.zennenia.tc.plan.objparamui.ObjPropEditors;
import com.zennenia.tc.plan.ui.RenderingContext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Subclasses must supply getType, whose constant name is written to the TYPE column, and paint.
 * The hit-testing, cursor, mouse and action hooks below default to doing nothing.
 */
public abstract class PlanObject extends PlanEntity {
   /**
    * Rendering styles are stored by constant name in RENDERING_STYLE. toString returns the label
    * looked up under a key built from that name, for example
    * "PlanObject.RenderingStyle.RED_GREEN".
    */
   public static enum RenderingStyle {BLACK_WHITE, BLUE_YELLOW, RED_BLUE, RED_GREEN;
      public String toString() {return Common.getStr("PlanObject.RenderingStyle."+name());}
   }
   
   /**
    * Figure drawn for an alarm line object, stored by name in PLANOBJECTS.ALARM_ICON.
    */
   public static enum AlarmIcon {ICON1, ICON2, ICON3, ICON4, ICON5, ICON6, ICON7, ICON8, ICON9, ICON10,
      ICON11, ICON12, ICON13, ICON14}

   public static final int ALARM_LINE_NOT_SET = -1;
   /**
    * Row key in PLANOBJECTS; it stays -1 until assigned. equals and hashCode look at this field
    * alone.
    */
   protected int id = -1;
   protected int floorId = -1;
   protected int apId = 0;
   protected int zoneId = 0;
   protected int alarmId = -1;
   protected String name = "";
   /**
    * Position and size are in real plan coordinates; the rendering context turns them into screen
    * pixels through realToScreen.
    */
   protected double xPos = 0;
   protected double yPos = 0;
   protected double width = 0;
   protected double height = 0;
   protected double lineWidth = 1;
   /**
    * A null line color is saved as SQL NULL by both save methods.
    */
   protected Color lineColor = null;
   /**
    * A null fill color is saved as 0, and loadFromDb turns 0 back into null.
    */
   protected Color fillColor = null;
   /**
    * Kept as the low byte of the packed LINE_COLOR value, so only whole values from 0 to 255 come
    * back unchanged after a save and load.
    */
   protected double transparency = 0xff;
   protected int zPos = 0;
   protected double fontSize = 12.0;
   /**
    * A null font color is saved as 0 and read back as null.
    */
   protected Color fontColor = Color.BLACK;
   protected String text = "";
   protected Align textHAlign = Align.CENTER;
   protected Align textVAlign = Align.CENTER;
   protected boolean textWordWrap = false;
   /**
    * Display state only; the save methods never write it.
    */
   protected boolean isSelected = false;
   protected double angle = 0;
   /**
    * When not -1, setWidth and setHeight keep height equal to width times this ratio.
    */
   protected double aspectRatio = -1;
   protected RenderingStyle renderingStyle;
   /**
    * The constructor replaces the null with a fresh channel. loadFromDb and the save methods read
    * its server id and three parameters.
    */
   protected VideoChannel camChannel = null;
   protected boolean colorIndication = true;
   protected boolean autoText = true;
   protected int targetFloorId = 0;
   protected AlarmIcon alarmIcon = AlarmIcon.ICON1;
   
   /**
    * Gives fonts by display size (fontSize times zoom). Text wrapping, name painting and name
    * measurement all use it.
    */
   protected FontCache fontCache = new FontCache();
   
   //**************************************************************************
   public PlanObject() {
      super();
      // Overrides some field initializers: zoneId and zPos start at -1 rather than 0, and
      // lineColor starts black instead of null. fillColor stays null and transparency stays 0xff.
      id = -1;
      floorId = -1;
      apId = 0;
      zoneId = -1;
      alarmId = -1;
      name = "";
      xPos = 0;
      yPos = 0;
      width = 0;
      height = 0;
      zPos = -1;
      lineWidth = 1.0;
      lineColor = Color.BLACK;
      angle = 0;
      // Every object starts with a channel, so setVideoChannel, loadFromDb and the save methods
      // can call it without a null check.
      camChannel = new VideoChannel();
      renderingStyle = RenderingStyle.BLACK_WHITE;
   }
   
   //**************************************************************************
   public @Override boolean equals(Object obj) {
      // Identity is the id alone. Objects of different subclasses with the same id are equal, and
      // unsaved objects still holding -1 all compare equal to one another.
      if (null == obj) return false;
      if (!(obj instanceof PlanObject)) return false;
      PlanObject objImpl = (PlanObject)obj;
      return (objImpl.id == this.id);   
   }
   
   //**************************************************************************
   public @Override int hashCode() {
      // Consistent with equals, since both use only the id.
      return this.id;
   }
   
   //**************************************************************************
   public abstract PlanObjectType getType();
   
   //**************************************************************************
   public int getId() {
      return id;
   }
   public void setId(int value) {
      // Unlike most setters here, id, floor and name changes do not call persistNotifyModified.
      id = value;
   }
      
   //****************************************************************************
   public int getFloorId() {
      return floorId;
   }
   public void setFloorId(int value) {
      floorId = value;
   }
   
   //**************************************************************************
   public String getName() {
      return name;
   }
   public void setName(String value) {
      name = value;
   }
   
   //**************************************************************************
   public double getXPos() {
      return xPos;
   }
   public void setXPos(double value) {
      // Only an actual change calls persistNotifyModified. Most setters below repeat this pattern,
      // so assigning the current value leaves the persist state as it was.
      if (xPos != value) {
         xPos = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public double getYPos() {
      return yPos;
   }
   public void setYPos(double value) {
      if (yPos != value) {
         yPos = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public double getWidth() {
      return width;
   }
   public void setWidth(double value) {
      if (width != value) {
         // With a fixed ratio the height follows the width: ratio 0.5 and setWidth(200) give
         // height 100. The equality check looks only at width, so a call with the current width
         // leaves the height alone.
         if (getAspectRatio() != -1)   height = value * getAspectRatio();
         width = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public double getHeight() {
      return height;
   }   
   public void setHeight(double value) {
      if (height != value) {
         // This is the inverse of setWidth: ratio 0.5 and setHeight(100) give width 200.
         if (getAspectRatio() != -1)   width = value / getAspectRatio();
         height = value;
         persistNotifyModified();
      }
   }

   //**************************************************************************
   public int getApId() {
      return apId;
   }   
   public void setApId(int value) {
      if (apId != value) {
         apId = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public int getZoneId() {
      return zoneId;
   }   
   public void setZoneId(int value) {
      if (zoneId != value) {
         zoneId = value;
         persistNotifyModified();
      }
   }

   //**************************************************************************
   public int getAlarmId() {
      return alarmId;
   }   
   public void setAlarmId(int value) {
      if (alarmId != value) {
         alarmId = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public boolean getColorIndication() {
      return colorIndication;
   }   
   public void setColorIndication(boolean value) {
      if (colorIndication != value) {
         colorIndication = value;
         persistNotifyModified();
      }
   }   
   
   //**************************************************************************
   public int getZPos() {
      return zPos;
   }   
   public Rectangle2D.Double getBounds() {
      // A new rectangle is built on each call, so callers may change it without moving the object.
      Rectangle2D.Double rect = new Rectangle2D.Double();
      rect.x = xPos; rect.y = yPos;
      rect.width = width;
      rect.height = height;
      return rect;
   }
   
   //**************************************************************************
   public boolean isIntersectByRect(Rectangle2D.Double value) {
      // Overlap test against a rectangle in the same real coordinates. A rectangle whose right
      // edge lies exactly on xPos still counts, while one whose bottom edge lies exactly on yPos
      // does not.
      return (value.x < (xPos+width) && value.y < (yPos+height) &&
         (value.x + value.width) >= xPos && (value.y + value.height) > yPos
         );
   }
   
   public void setZPos(int value) {
      if (zPos != value) {
         zPos = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public void setSelected(boolean value) {
      // Selection does not touch the persist state.
      isSelected = value;
   }   
   public boolean getSelected() {
      return isSelected;
   }

   //**************************************************************************
   // Returnes line width in real coordinates.
   public double getLineWidth() {
      return lineWidth;
   }
   public void setLineWidth(double value) {
      if (lineWidth != value) {
         lineWidth = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public Color getLineColor() {
      return lineColor;
   }
   public void setLineColor(Color value) {
      // Colors are compared by reference, as in the fill and font color setters, so an equal but
      // separate Color instance still marks the object modified.
      if (lineColor != value) {
         lineColor = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public Color getFillColor() {
      return fillColor;
   }
   public void setFillColor(Color value) {
      if (fillColor != value) {
         fillColor = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public void setFillColorIndication(Color value) {
      // Changes the fill without calling persistNotifyModified. The new color is written only when
      // the object is NEW or some other change makes it MODIFIED.
      if (fillColor != value) {
         fillColor = value;

      }
   }
   
   //**************************************************************************
   public double getTransparency() {
      return transparency;
   }   
   public void setTransparency(double value) {
      if (transparency != value) {
         transparency = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public double getFontSize() {
      return fontSize;
   }
   public void setFontSize(double value) {
      if (fontSize != value) {
         fontSize = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public Color getFontColor() {
      return fontColor;
   }   
   public void setFontColor(Color value) {
      if (fontColor != value) {
         fontColor = value;
         persistNotifyModified();
      } 
   }
   
   //**************************************************************************
   public String getText() {
      return text;
   }   
   public void setText(String value) {
      // Compares content, unlike the reference checks used for colors.
      if (!text.equals(value)) {
         text = value;
         persistNotifyModified();
      } 
   }
   
   //**************************************************************************
   public Align getTextHAlign() {
      return textHAlign;
   }   
   public void setTextHAlign(Align value) {
      if (!textHAlign.equals(value)) {
         textHAlign = value;
         persistNotifyModified();
      } 
   }

   //**************************************************************************
   public Align getTextVAlign() {
      return textVAlign;
   }   
   public void setTextVAlign(Align value) {
      if (!textVAlign.equals(value)) {
         textVAlign = value;
         persistNotifyModified();
      } 
   }
   
   //**************************************************************************
   public boolean getTextWordWrap() {
      return textWordWrap;
   }   
   public void setTextWordWrap(boolean value) {
      if (textWordWrap != value) {
         textWordWrap = value;
         persistNotifyModified();
      } 
   }
   
   //**************************************************************************
   public double getAngle() {
      return angle;
   }   
   public void addAngle(double value) {
      // Adds to the angle without wrapping it, so 350 plus 20 stores 370.
      if (0 != value) {
         this.angle += value;
         persistNotifyModified();
      } 
   }
   public void setAngle(double value) {
      if (angle != value) {
         this.angle = value;
         persistNotifyModified();
      } 
   }

   //**************************************************************************
   public VideoChannel getVideoChannel() {
      return camChannel;
   }
   public void setVideoChannel(VideoChannel videoChannel) {
      // Uses VideoChannel.equals for the change test, and stores the passed instance itself.
      if (!camChannel.equals(videoChannel)) {
         camChannel = videoChannel;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public double getAspectRatio() {
      return aspectRatio;
   }
   // -1 means undefined.
   // If you want allocation by inset size (and aspect ratio after) 
   // then call setXXXX before call setAspectRatio call.
   public void setAspectRatio(double value) {
      // Only stores the ratio. It neither resizes the object nor calls persistNotifyModified, and
      // the ratio is not among the columns the save methods write.
      if (aspectRatio != value) {
         aspectRatio = value;
      }
   }

   //**************************************************************************
   public RenderingStyle getRenderingStyle() {
      return renderingStyle;
   }
   public void setRenderingStyle(RenderingStyle value) {
      if (renderingStyle != value) {
         renderingStyle = value;
         persistNotifyModified();
      }
   }
   
   //**************************************************************************
   public boolean getAutoText() {
      return autoText;
   }
   public void setAutoText(boolean value) {
      if (autoText != value) {
         autoText = value;
         persistNotifyModified();
      }
   }   

   //**************************************************************************
   // Floor shown when the object is double clicked (0: none).
   public int getTargetFloorId() {
      return targetFloorId;
   }
   public void setTargetFloorId(int value) {
      if (targetFloorId != value) {
         targetFloorId = value;
         persistNotifyModified();
      }
   }

   //**************************************************************************
   public AlarmIcon getAlarmIcon() {
      return alarmIcon;
   }
   public void setAlarmIcon(AlarmIcon value) {
      if (alarmIcon != value) {
         alarmIcon = value;
         persistNotifyModified();
      }
   }

   //**************************************************************************
   // Tooltip shown over the object on the plan; null for none.
   public String getToolTipText() {
      return null;
   }

   //**************************************************************************
   // Objects the active user may not see are left out when the plan is loaded.
   public boolean isVisibleForActiveUser() {
      return true;
   }

   //**************************************************************************
   public void loadFromDb(ResultSet row) throws SQLException, NumberFormatException {
      // Reads one PLANOBJECTS row, so the result set must carry every column named here. Position,
      // size, line width and font size are read as text and parsed with Double.valueOf, which
      // throws NumberFormatException on a malformed value.
      id = row.getInt("ID");
      floorId = row.getInt("FLOORID");
      apId = row.getInt("APID");
      zoneId = row.getInt("ZONEID");
      xPos = Double.valueOf(row.getString("XPOS"));
      yPos = Double.valueOf(row.getString("YPOS"));
      width = Double.valueOf(row.getString("WIDTH"));
      height = Double.valueOf(row.getString("HEIGHT"));
      zPos = row.getInt("ZPOS");
      
      // angle
      this.angle = row.getDouble("ANGLE");
   
      // CAM
      camChannel.setFromSqlRow(row, "CAM_", false, false); 

      // line color = red. green, blue, transparency
      int c = row.getInt("LINE_COLOR");
      // Unpacks the four bytes written by the save methods, red highest and transparency lowest.
      // For 0xFF8000C0 this gives red 255, green 128, blue 0 and transparency 192. The unsigned
      // shifts keep each part within 0 to 255 even when the int is negative.
      int red = c >>> 24;
      int green = (c<<8) >>>24;
      int blue = (c<<16) >>>24;
      transparency =  ((c<<24) >>>24);
      // A NULL LINE_COLOR column reads as 0 through getInt, which gives black with transparency 0
      // rather than a null color.
      lineColor = new Color(red, green, blue);
      
      // line width
      lineWidth = Double.valueOf(row.getString("LINE_WIDTH"));
      
      // text
      text = Common.bytesToStr(row.getBytes("TEXT"));
      // font size
      fontSize = Double.valueOf(row.getString("TEXT_FONTSIZE"));
      // font color
      c = row.getInt("TEXT_FONTCOLOR");   
      // Treats 0 as no color, matching the save methods, which write 0 for null. An opaque color's
      // getRGB carries alpha 0xFF in its top byte, so it is never 0; new Color(int) ignores those
      // alpha bits on the way back.
      fontColor = (c == 0) ? null : new Color(c);
      // text aligns
      textHAlign = Align.valueOf(row.getString("TEXT_HALIGN"));
      textVAlign = Align.valueOf(row.getString("TEXT_VALIGN"));
      // word wrap
      textWordWrap = row.getBoolean("TEXT_WORDWRAP");

      // fill color
      c = row.getInt("FILL_COLOR");
      // Uses the same 0-as-null rule as the font color.
      fillColor = (c == 0) ? null : new Color(c);

      // A NULL style column falls back to BLACK_WHITE; any other value must be an exact constant
      // name.
      String s = row.getString("RENDERING_STYLE");
      this.renderingStyle = (s == null) ? RenderingStyle.BLACK_WHITE:
            RenderingStyle.valueOf(row.getString("RENDERING_STYLE"));

      this.alarmId = row.getInt("ALARMID");
      
      this.colorIndication = row.getBoolean("ALARM_COLORIND");
      this.autoText = row.getBoolean("AUTOTEXT");
      this.targetFloorId = row.getInt("TARGET_FLOOR");
      // A NULL column keeps the default icon.
      String sIcon = row.getString("ALARM_ICON");
      if (sIcon != null) this.alarmIcon = AlarmIcon.valueOf(sIcon);
   }
         
   //**************************************************************************
   public abstract void paint(RenderingContext rc);

   //**************************************************************************
   // Test is the object crosses the view rect or not.
   protected boolean crossesViewRect(RenderingContext rc) {
      // The base answers true for any context, so an object whose subclass does not override this
      // is never reported as outside the view.
      return true;
   }

   //**************************************************************************
   // Returnes cursor what will be used when move mouse over this object
   // in select mode.
   public Cursor getMoveOverCursor(RenderingContext rc, double x, double y, boolean isGroupSelected) {
      // Null here means the object asks for no special cursor.
      return null;
   }
   
   //**************************************************************************
   // Called when mouse clicked.
   // Returns true if object responded to the press action.
   public boolean onMousePressed(RenderingContext rc, double x, double y, 
            int modifiers, boolean isGroupMove, InputHandlerActions actions) {
      return false;
   }
   
   //**************************************************************************
   public boolean isSelectedByRect(double x, double y, double w, double h) {
      // The base object is never hit by rectangle or point selection; shapes that can be picked
      // override both.
      return false;
   }
   
   //**************************************************************************
   public boolean isSelectedByPoint(RenderingContext rc, double x, double y) {
      return false;
   }
   
   //**************************************************************************
   protected String[] getTextLines(RenderingContext rc) {
      // Without word wrap the whole text comes back as a single line.
      if (!textWordWrap) return new String[]{text};
         
      // Measurement happens in screen units: the font is scaled by the zoom and compared with the
      // width after realToScreen.
      double dispFontSize = fontSize * rc.getZoom();
      Font font = fontCache.getFont(dispFontSize); 
      double ws = rc.realToScreen(width);
      Vector<String> lines = new Vector<String>(10, 10);
      StringBuffer sb = new StringBuffer(text.length());
      int nextPos;
      // Greedy wrap at spaces: each token runs from pos up to the next space, and pos then steps
      // past that space. For "ab cd ef" the tokens are "ab", "cd" and "ef"; if only two fit, the
      // lines are "ab cd" and "ef".
      for (int pos=0; pos<text.length(); pos = nextPos+1) {
         // The search starts at pos+1, so a space sitting at pos stays inside the token instead of
         // ending it.
         nextPos = text.indexOf(' ', pos+1);
         if (nextPos < 0) nextPos = text.length();
         String token = text.substring(pos, nextPos);
         Rectangle2D newCurLineBounds = font.getStringBounds(sb.toString() + 
                 ((sb.length() == 0) ? "" : " ") +  token, 
                 rc.getGraphics().getFontRenderContext());
         if (newCurLineBounds.getWidth() <= ws) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(token);
         } else {
            // A token that would overflow starts a new line. A token wider than the box on its own
            // is kept whole on its own line and never split.
            if (sb.length() > 0) {
               lines.add(sb.toString());
               sb.setLength(0);
            }
            sb.append(token);
         }
      } 
      // Flushes the last line; an empty text gives an empty array.
      if (sb.length() > 0) lines.add(sb.toString());
      return lines.toArray(new String[0]);
   }
   
   //**************************************************************************
   protected void paintName(RenderingContext rc, String sName) {
      // Nothing is drawn for a null or empty name.
      if ((null == sName) || (sName.length() < 1))   return;
      
      // font
      double dispFontSize = fontSize * rc.getZoom();
      Font usingFont = fontCache.getFont(dispFontSize); 
      rc.getGraphics().setColor(fontColor);
      rc.getGraphics().setFont(usingFont);
      // The layout is used only for the glyph height, which moves the baseline down from the
      // rectangle's top so the text sits inside the rectangle.
      TextLayout textLayout = new TextLayout(sName, usingFont, 
              rc.getGraphics().getFontRenderContext());
      // The rectangle is in screen coordinates, page offset included.
      Rectangle xRect = getNameRectangle(rc, sName);
      rc.getGraphics().drawString(sName, xRect.x, (int)(xRect.y+textLayout.getBounds().getHeight()));    
      if (getSelected()) {
         // A selected object also gets a frame around its name label.
         PlanObjectTools.setSelectionStrokeAndColor(rc.getGraphics());
         rc.getGraphics().drawRect(xRect.x, xRect.y, xRect.width, xRect.height);
      }
   }   

   //**************************************************************************
   protected boolean isNameSelectedByPoint(RenderingContext rc, String sName, double x, double y) {
      if ((null == sName) || (sName.length() < 1))   return false;
      
      // selection tolerance of 4 screen pixels around the name
      double nearPxM = rc.screenToReal(4.0);
      Rectangle xRect = getNameRectangle(rc, sName);
      // getNameRectangle adds the page offset. Removing it brings the rectangle back to what
      // screenToReal converts, so it can be compared with the real x and y.
      xRect.x -= rc.getPageRectX(); xRect.y -= rc.getPageRectY();
      // Inclusive test, widened by the tolerance on every side.
      return x >= rc.screenToReal(xRect.x) - nearPxM &&
              y >= rc.screenToReal(xRect.y) -  nearPxM &&
              x <= rc.screenToReal(xRect.x) + rc.screenToReal(xRect.width) + nearPxM &&
              y <= rc.screenToReal(xRect.y) + rc.screenToReal(xRect.height) + nearPxM; 
   }   
      
   //**************************************************************************
   public Rectangle getNameRectangle(RenderingContext rc, String sName) {
      // Object box in screen pixels, shifted by the page origin; the int casts drop fractions.
      int xs = (int)(rc.realToScreen(xPos) + rc.getPageRectX());
      int ys = (int)(rc.realToScreen(yPos) + rc.getPageRectY());
      int ws = (int)rc.realToScreen(width);
      int hs = (int)rc.realToScreen(height);

      // font
      double dispFontSize = fontSize * rc.getZoom();
      Font usingFont = fontCache.getFont(dispFontSize); 
      // As a side effect this leaves the font set on the graphics context.
      rc.getGraphics().setFont(usingFont);

      // measre label rectangle
      Rectangle2D lineBounds = usingFont.getStringBounds(sName, rc.getGraphics().getFontRenderContext());
      double y0s = ys + hs + lineBounds.getHeight()/4;
      double x = xs + (ws - lineBounds.getWidth())/2 ;
      return new Rectangle((int)x, (int)y0s, (int)lineBounds.getWidth(), (int)lineBounds.getHeight());
   }

   //**************************************************************************
   public ObjPropEditors createPropEditors() {
      // Base objects offer an empty editor set.
      return new ObjPropEditors();
   }
   
   //**************************************************************************
   public PlanAction[] createActions() {
      // Returns null rather than an empty array when the object offers no actions.
      return null;
   }
   
   //**************************************************************************
   public void saveChangesToDb() {
      // Dispatches on the persist state: NEW inserts, MODIFIED updates, and INSYNC or any other
      // state writes nothing. This base path passes no extra columns.
      if (getPersistState() == PlanEntity.PersistState.INSYNC) return;
      if (getPersistState() == PlanEntity.PersistState.NEW) {
         saveAsNew(null, null);
         return;
      }
      if (getPersistState() == PlanEntity.PersistState.MODIFIED) {
         saveAsModified(null);
         return;
      }
   }
   
   //**************************************************************************
   // Saves the object through the plan object repository on the transaction's connection, so
   // all objects of a plan are committed together. New objects get their id from the database.
   public void saveChangesToDb(SyncTransaction transaction) throws SQLException {
      // Returning before execute keeps unchanged objects from touching the transaction at all.
      if (getPersistState() == PlanEntity.PersistState.INSYNC) return;
      transaction.execute(connection -> {
         // While this field is set, saveAsNew and saveAsModified go through saveInTransaction
         // instead of taking a pooled connection. The finally block clears it so a later save
         // outside a transaction uses the pool again.
         transactionConnection = connection;
         try {
            saveChangesToDb();
         } finally {
            transactionConnection = null;
         }
      });
      // saveInTransaction stores a repository SQLException instead of throwing it inside the
      // lambda. It is cleared before being rethrown, so the next save starts without a stale
      // error.
      if (transactionError != null) {
         SQLException e = transactionError;
         transactionError = null;
         throw e;
      }
   }

   // Set while saveChangesToDb(SyncTransaction) runs: saveAsNew and saveAsModified then write
   // through the repository on this connection (with the extra columns subclasses pass).
   private SqlConnection transactionConnection = null;
   private SQLException transactionError = null;

   /**
    * Returns false when no transaction is active, so the caller falls back to its own pooled
    * connection. Once a connection is set it returns true even when the write failed, keeping the
    * failure in transactionError, so the caller never runs its pooled write as well.
    */
   private boolean saveInTransaction(boolean isNew, String extraFields, String extraValues) {
      if (transactionConnection == null) return false;
      try {
         PlanObjectRepository repository = RepositoryProvider.getInstance().getRepository(PlanObjectRepository.class);
         if (isNew)
            repository.savePlanObject(transactionConnection, this, extraFields, extraValues);
         else
            repository.updatePlanObject(transactionConnection, this, extraFields);
         // Reached only when the repository call did not throw, so a failed write leaves the
         // persist state unchanged.
         persistNotifyInSync();
      } catch (SQLException e) {
         transactionError = e;
      }
      return true;
   }

   //**************************************************************************
   protected void saveAsNew(String extraFields, String extraValues) {
      if (saveInTransaction(true, extraFields, extraValues)) return;
      SqlConnection xSqlConnection = null;
      try {
         xSqlConnection = SqlPool.alloc();
         // Deleting first makes the insert replace any row already stored under this id.
         String sQuery = 
            String.format("DELETE FROM PLANOBJECTS WHERE ID=%d", id);
         xSqlConnection.update(sQuery);
         
         // Extra column and value lists from subclasses are appended after a comma only when
         // longer than one character, so null, empty and one-character strings add nothing.
         String extraFieldsPostfix = 
                 ((null != extraFields && extraFields.length() > 1) ? "," + extraFields : "");
         String extraValuesPostfix = 
                 ((null != extraValues && extraValues.length() > 1) ? "," + extraValues : "");

         // Packs red, green, blue and transparency into one int, red in the top byte: red 255,
         // green 128, blue 0 and transparency 192 give 0xFF8000C0, which loadFromDb splits back.
         int lineColorA = 0;
         if (this.lineColor != null) {
            lineColorA = this.lineColor.getRed();
            lineColorA <<= 8; lineColorA |= this.lineColor.getGreen();
            lineColorA <<= 8; lineColorA |= this.lineColor.getBlue();
            lineColorA <<= 8; lineColorA |= (int)this.transparency;    
         }
         String lineColorStr = null == lineColor?"NULL" : Integer.toString(lineColorA);

         // The null locale turns off localization, so %f always writes a dot decimal point with
         // six fraction digits (12.5 becomes 12.500000), which Double.valueOf in loadFromDb
         // parses. The first argument fills the %s inside the column list, ahead of every VALUES
         // placeholder. The four ? markers are TEXT and the three camera parameters, bound in that
         // order below.
         sQuery = String.format((java.util.Locale)null,
            "INSERT INTO PLANOBJECTS (ID,TYPE," +
            "FLOORID,APID,ZONEID,ALARMID,TARGET_FLOOR,XPOS,YPOS,WIDTH,HEIGHT,ZPOS," +
            "LINE_COLOR,LINE_WIDTH,FILL_COLOR,TEXT," +
            "TEXT_FONTSIZE,TEXT_FONTCOLOR," +
            "TEXT_HALIGN,TEXT_VALIGN,TEXT_WORDWRAP,ANGLE," +
            "CAM_SERVER_ID,CAM_PARAM1,CAM_PARAM2,CAM_PARAM3%s," +
            "RENDERING_STYLE,ALARM_COLORIND,AUTOTEXT,ALARM_ICON) " +
            "VALUES (%d,'%s',%d,%d,%d,%d,%d,'%f','%f','%f','%f',%d,%s," +
            "'%f',%d,?,'%f',%d,'%s','%s',%d,%f," +
            "'%s',?,?,?%s,'%s',%d,%d,'%s')",
            extraFieldsPostfix, id,
            this.getType().name(), this.floorId, this.apId, this.zoneId, 
            this.alarmId, this.targetFloorId, this.xPos, this.yPos, this.width, this.height, 
            this.zPos, lineColorStr, 
            this.lineWidth, ((this.fillColor==null)?0:this.fillColor.getRGB()), 
            // TEXT,
            this.fontSize, ((this.fontColor==null)?0:this.fontColor.getRGB()),
            this.textHAlign.name(), this.textVAlign.name(),
            (this.textWordWrap?1:0), this.angle,
            this.camChannel.getServerId(), 
            // CAM_PARAM1,CAM_PARAM2,CAM_PARAM3,
            extraValuesPostfix, 
            this.renderingStyle.name(), (this.colorIndication?1:0),
            (autoText?1:0), this.alarmIcon.name());
         
         // Text and camera parameters are passed as byte parameters
         xSqlConnection.update(sQuery, 
                 Common.strToBytes(this.text), 
                 Common.strToBytes(this.camChannel.getParam1()),
                 Common.strToBytes(this.camChannel.getParam2()),
                 Common.strToBytes(this.camChannel.getParam3()));
         // Only a fully successful insert marks the object in sync.
         persistNotifyInSync();
      } catch (Exception xE) {
         // Any failure, including a format error, is logged and reported as a fatal database error
         // rather than thrown; the finally block still releases the connection.
         Common.logException(xE);
         System.out.println(xE);               
         xE.printStackTrace();
         Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));        
      } finally {
         SqlPool.release(xSqlConnection);
      } 
   }

   //**************************************************************************
   protected void saveAsModified(String extraPairs) {
      // extraPairs are column=value assignments. In a transaction they go to the repository as its
      // extra fields argument, with no extra values.
      if (saveInTransaction(false, extraPairs, null)) return;
      SqlConnection xSqlConnection = null;
      try {
         xSqlConnection = SqlPool.alloc();
         // Uses the same more-than-one-character rule as the insert's extra lists.
         String extraPairsPostfix = 
                 ((null != extraPairs && extraPairs.length() > 1) ? "," + extraPairs : "");
         
         // Uses the same color packing as saveAsNew, with a null color again written as SQL NULL.
         int lineColorA = 0;
         if (this.lineColor != null) {
            lineColorA = this.lineColor.getRed();
            lineColorA <<= 8; lineColorA |= this.lineColor.getGreen();
            lineColorA <<= 8; lineColorA |= this.lineColor.getBlue();
            lineColorA <<= 8; lineColorA |= (int)this.transparency;    
         }
         String lineColorStr = null == lineColor?"NULL" : Integer.toString(lineColorA);
         
         // Follows the same locale and byte-parameter rules as the insert. Here the placeholders
         // follow the SET order, and the id comes last for the WHERE clause.
         String sQuery = String.format((java.util.Locale)null,
                 "UPDATE PLANOBJECTS SET TYPE='%s'," +
 "FLOORID=%d,APID=%d,ZONEID=%d,ALARMID=%d,TARGET_FLOOR=%d,XPOS='%f',YPOS='%f',WIDTH='%f',HEIGHT='%f',ZPOS=%d," +
 "LINE_COLOR=%s,LINE_WIDTH='%f',FILL_COLOR=%d,TEXT=?," +
 "TEXT_FONTSIZE='%f',TEXT_FONTCOLOR=%d,TEXT_HALIGN='%s',TEXT_VALIGN='%s'," +
 "TEXT_WORDWRAP=%d,ANGLE=%f,CAM_SERVER_ID='%s'," +
 "CAM_PARAM1=?,CAM_PARAM2=?,CAM_PARAM3=?%s,RENDERING_STYLE='%s',ALARM_COLORIND=%d," +
 "AUTOTEXT=%d,ALARM_ICON='%s' " +
 "WHERE ID=%d",
            this.getType().name(), this.floorId, this.apId, this.zoneId, this.alarmId, this.targetFloorId,
            this.xPos, this.yPos, this.width, this.height, this.zPos, lineColorStr,
            this.lineWidth, ((this.fillColor==null)?0:this.fillColor.getRGB()),
            // TEXT
            this.fontSize, ((this.fontColor==null)?0:this.fontColor.getRGB()),
            this.textHAlign.name(), this.textVAlign.name(), 
            (this.textWordWrap?1:0), this.angle, this.camChannel.getServerId(),
            // CAM_PARAM1=?,CAM_PARAM2=?,CAM_PARAM3=?
            extraPairsPostfix,
            this.renderingStyle.name(), (this.colorIndication?1:0), 
            (autoText?1:0), this.alarmIcon.name(),
            this.id); 
         // Text and camera parameters are passed as byte parameters
         xSqlConnection.update(sQuery, 
                 Common.strToBytes(this.text), 
                 Common.strToBytes(this.camChannel.getParam1()),
                 Common.strToBytes(this.camChannel.getParam2()),
                 Common.strToBytes(this.camChannel.getParam3()));
         // Marks the object in sync only after the update ran without an exception.
         persistNotifyInSync();
      } catch (Exception xE) {
         // Unlike saveAsNew, failures here are logged and reported but not printed to standard
         // output.
         Common.logException(xE);   
         Common.fatalErrorNoOwner(Common.getStr("Common.errorAccessingDb"));        
      } finally {
         SqlPool.release(xSqlConnection);
      } 
   }                  
}
