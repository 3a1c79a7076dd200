package com.zennenia.tc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Base for a tab in the main window; subclasses supply the panel, icon and focus hooks.
 */
public abstract class MainWindowTab extends JPanel {

   // sizes of tab icon png
   public final static int TABICON_WIDTH = 64;
   public final static int TABICON_HEIGHT = 48;

   // instance of the tab icon which will be created lazy
   private ImageIcon tabIcon = null;

   /* Gets the tab display image: built from the tab's static ICON_NAME and ICON_TEXT, which TabChoosePanel reads too. */
   public ImageIcon getTabImageIcon() {
      return makeTabIcon(getStaticField("ICON_NAME"), getStaticField("ICON_TEXT"));
   }

   /* Gets the tab tool tip: the tab's static TOOLTIP_TEXT. */
   public String getTabToolTipText() {
      return getStaticField("TOOLTIP_TEXT");
   }

   private String getStaticField(final String name) {
      try {
         return String.valueOf(getClass().getField(name).get(null));
      } catch (ReflectiveOperationException e) {
         return "";
      }
   }

   /* Ui panel is the real GUI panel shown by tab. */
   abstract public JPanel getTabPanel();

   /* Is called when the tab gains focus. */
   abstract public void onFocusGet();

   /* Is called when the tab looses focus. */
   abstract public void onFocusLost();

   /* Indicate if the tab has modified data that may have to be saved.   */
   abstract public boolean isTabDataModified();

   /* Discards all pending changes. */
   abstract public void discardChanges();

   /* Called when a card is read while this tab is active */
   public void onTabCardRead( final String code, final String uid) {
   }

   public String getId() {
      return getClass().getCanonicalName();
   }

   /**
    * The icon is built once per tab and cached, so later calls ignore their arguments and return
    * the first result.
    */
   protected ImageIcon makeTabIcon( final String iconName,final String iconText) {

      if (tabIcon != null) {
         return tabIcon;
      }

      ImageIcon sourceImageIcon=Common.createImageIcon(iconName);
      Image sourceImage=sourceImageIcon.getImage();

      int imageWidth=sourceImageIcon.getIconWidth();
      int imageHeight=sourceImageIcon.getIconHeight();

      // The canvas is always 64x48; a source image plus text larger than that is clipped.
      BufferedImage image = new BufferedImage(TABICON_WIDTH,TABICON_HEIGHT, BufferedImage.TYPE_INT_ARGB);

      Graphics2D imageGraphics=(Graphics2D)image.getGraphics();
      // font for the icon text
      Font font=new Font("SansSerif", Font.PLAIN, 9);
      // translate font to pixel and get the size in pixel
      Rectangle2D textBounds=font.getStringBounds(iconText,imageGraphics.getFontRenderContext());
      int textBoundsWidth=(int)textBounds.getWidth();
      int textBoundsHeight=(int)textBounds.getHeight();

      // calculate the upper left corner to draw the centered image+text block
      int totalHeight=imageHeight+textBoundsHeight;
      int totalWidth=imageWidth;
      // calculate the left up corner of the whole block (center anchor))

      int iconXPos=image.getWidth()/2 - totalWidth/2;
      // Centres the image+text block vertically. Example: a 32x24 image with 12px text gives
      // totalHeight 36, so iconYPos = 24 - 18 = 6.
      int iconYPos=image.getHeight()/2 - totalHeight/2;

      // draw *centered* the icon image for the button to the BufferedImage
      imageGraphics.drawImage(sourceImage,iconXPos,iconYPos,null);

      int stringXPos=image.getWidth()/2 - textBoundsWidth/2;
      int stringYPos=iconYPos + imageHeight;

      // draw the text centered
      imageGraphics.setFont(font);
      imageGraphics.setColor(Color.BLACK);
      // drawString places the baseline at y, so the text height is added to put the text below the
      // image.
      imageGraphics.drawString(iconText,stringXPos,stringYPos+textBoundsHeight );

      // wrap the BufferedImage in an ImageIcon
      tabIcon=new ImageIcon(image);
      return tabIcon;
   }
}
