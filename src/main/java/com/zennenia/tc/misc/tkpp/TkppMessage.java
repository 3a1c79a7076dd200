/*
 * Shows a single block of wrapped, read-only text inside a thick coloured border. The panel has no
 * layout manager, so a resize listener recomputes the text area's bounds to fill the panel within
 * a 40-pixel inset on each side. It hides the area when no room remains. setText and
 * setBorderColor update the content and the frame, and the colour is not stored.
 */
package com.zennenia.tc.misc.tkpp;

import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

//****************************************************************************************************************************************************
class TkppMessage extends JPanel {
//----------------------------------------------------------------------------------------------------------------------------------------------------

  public final static int BORDER_WIDTH                = 20;
  /**
   * Added to BORDER_WIDTH, this gives the 40-pixel inset between the panel edge and the text on
   * every side.
   */
  public final static int BORDER_CLEARANCE            = 20;

  public final static int PREFFERED_LINE_HEIGHT       = 40;

  public final static int FONT_SIZE                   = 30;

//----------------------------------------------------------------------------------------------------------------------------------------------------

  private JTextArea       textArea;

//----------------------------------------------------------------------------------------------------------------------------------------------------

  public TkppMessage() {
    setLayout(null);

    // The text uses a 30-point copy of the panel's default font.
    Font                  font = getFont().deriveFont( ( float )FONT_SIZE );

    textArea                = new TextAreaWithContextMenu();
    textArea.setFont(font);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    // Word wrapping keeps long text within the width set by updateLayout; the area accepts no
    // edits.
    textArea.setEditable(false);

    add(textArea);

    // The text area has zero size until the first resize event runs updateLayout.
    addComponentListener( new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        updateLayout();
      }
    } );
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  public void setText(String text) {
    textArea.setText(text);
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  public void setBorderColor(Color color) {
    // Each call replaces the whole border with a new one of BORDER_WIDTH thickness.
    setBorder( BorderFactory.createLineBorder(color, BORDER_WIDTH) );
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

  private void updateLayout() {
    boolean               showText = false; 

    int                   width = getWidth();
    int                   height = getHeight();

    // Each dimension loses 80 pixels of inset; a 400 x 200 panel gives a 320 x 120 text area
    // placed at (40, 40).
    int                   textWidth = width - (BORDER_WIDTH + BORDER_CLEARANCE) - (BORDER_WIDTH + BORDER_CLEARANCE);
    int                   textHeight = height - (BORDER_WIDTH + BORDER_CLEARANCE) - (BORDER_WIDTH + BORDER_CLEARANCE);

    // If either dimension is 80 or less, the area is hidden instead of getting a non-positive
    // size, and it shows again once a later resize makes room.
    if (textWidth > 0 && textHeight > 0) {
      textArea.setBounds(BORDER_WIDTH + BORDER_CLEARANCE, BORDER_WIDTH + BORDER_CLEARANCE, textWidth, textHeight);

      showText            = true;
    }

    textArea.setVisible(showText);
  }

//----------------------------------------------------------------------------------------------------------------------------------------------------

} 

//****************************************************************************************************************************************************
