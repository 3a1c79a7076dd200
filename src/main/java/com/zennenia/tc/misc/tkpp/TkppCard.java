/*
 * Lays out a bordered card panel with a square photo on the left and a wrapped, read-only text
 * block to its right. The constructor builds both children and adds a resize listener. Because the
 * panel has no layout manager, each resize recomputes the child bounds by hand from the panel size
 * and hides any child that does not fit. setPhoto and setText fill the children, while
 * setBorderColor draws a thick line border and keeps the colour for getBorderColor.
 */
package com.zennenia.tc.misc.tkpp;

import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

//****************************************************************************************************************************************************
class TkppCard extends JPanel {
//----------------------------------------------------------------------------------------------------------------------------------------------------

  public final static int BORDER_WIDTH                = 20;
  /**
   * Gap between the border and the children, and between photo and text; border plus clearance
   * gives the 40-pixel inset used at every panel edge.
   */
  public final static int BORDER_CLEARANCE            = 20;

  public final static int FONT_SIZE                   = 30;

//----------------------------------------------------------------------------------------------------------------------------------------------------

  private PhotoPanel      photoPanel;
  private JTextArea       textArea;
  /**
   * Stays null until setBorderColor is first called, so getBorderColor returns null before then.
   */
  private Color           borderColor;

//----------------------------------------------------------------------------------------------------------------------------------------------------

  public TkppCard() {
    borderColor = null;

    // With no layout manager, updateLayout places children directly, so they keep zero size until
    // the first resize event.
    setLayout(null);

    // The text uses a 30-point copy of the panel's default font.
    Font                  font = getFont().deriveFont( ( float )FONT_SIZE );

    photoPanel              = new PhotoPanel();

    add(photoPanel);

    textArea                = new TextAreaWithContextMenu();
    textArea.setFont(font);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    // Word wrapping keeps long text inside the fixed width that updateLayout computes; the area is
    // display-only.
    textArea.setEditable(false);

    add(textArea);

    addComponentListener( new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        updateLayout();
      }
    } );
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  public void setPhoto(int empId) {
    // The photo panel receives the employee id together with the current time.
    photoPanel.setEmp(empId, new Date());
  }

  public void setText(String text) {
    textArea.setText(text);
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  public void setBorderColor(Color color) {
    borderColor             = color;
    setBorder( BorderFactory.createLineBorder(color, BORDER_WIDTH) );
  }

  public Color getBorderColor() {
    return borderColor;
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  private void updateLayout() {
    boolean               showPhoto = false;
    boolean               showText = false;

    int                   width = getWidth();
    int                   height = getHeight();

    // The photo is a square whose side is the height minus the 40-pixel inset at top and bottom;
    // height 300 gives a side of 220.
    int                   photoSize = height - (BORDER_WIDTH + BORDER_CLEARANCE) - (BORDER_WIDTH + BORDER_CLEARANCE); 

    // The photo is shown only with a positive size and when the width holds it plus both side
    // insets; with height 300 the width must be at least 300.
    if (photoSize > 0 && width >= ( BORDER_WIDTH + BORDER_CLEARANCE ) * 2 + photoSize) {
      photoPanel.setBounds(BORDER_WIDTH + BORDER_CLEARANCE, BORDER_WIDTH + BORDER_CLEARANCE, photoSize, photoSize);

      showPhoto           = true;

      // Text gets what remains after the left inset, the photo, the 20-pixel gap and the right
      // inset: width 600 with photo 220 gives 600 - 40 - 60 - 220 = 280. Widths from 300 to 320
      // show the photo but no text.
      int                 textWidth = width - (BORDER_WIDTH + BORDER_CLEARANCE) - (BORDER_WIDTH + BORDER_CLEARANCE * 2) - photoSize;

      if (textWidth > 0) {
        // Text starts 20 pixels right of the photo (x = 280 for a 220 photo) and shares the
        // photo's top and height.
        textArea.setBounds(BORDER_WIDTH + BORDER_CLEARANCE * 2 + photoSize, BORDER_WIDTH + BORDER_CLEARANCE, textWidth, photoSize);
  
        showText          = true;
      }
    }

    // Visibility is reset on every resize, so a child hidden while the panel was too small comes
    // back once it fits.
    photoPanel.setVisible(showPhoto);
    textArea.setVisible(showText);
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

} 

//****************************************************************************************************************************************************
