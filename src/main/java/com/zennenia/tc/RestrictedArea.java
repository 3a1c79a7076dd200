/*
 * Text area whose document drops any insertion that would push the total text length past
 * maxLength. A rejected string is dropped whole, not truncated.
 */
package com.zennenia.tc;

import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text area with specified limit on input text length.
 */
public class RestrictedArea extends TextAreaWithContextMenu
{
  protected int maxLength;

  /**
   * Document that rejects insertions exceeding the maximum length
   */
  protected class RestrictedDocument extends PlainDocument
  {
    @Override
    public void insertString( int offset, String str, AttributeSet attr ) throws BadLocationException
    {
      if( str == null )
        return;
      // Example: with maxLength 10 and 8 characters present, pasting 3 characters inserts nothing.
      if( ( getLength() + str.length() ) <= maxLength )
        super.insertString( offset, str, attr );
    }
  }

  public int getMaxLength()
  {
    return maxLength;
  }

  /**
   * Only affects later insertions; text already present is not trimmed.
   */
  public void setMaxLength( int iMaxLength )
  {
    maxLength = iMaxLength;
  }

  public RestrictedArea( int rows, int columns, int iMaxLength )
  {
    super( rows, columns );
    maxLength = iMaxLength;
    // The document is installed after super() returns, so the inner document reads this instance's
    // maxLength.
    setDocument( new RestrictedDocument() );
  }
}
