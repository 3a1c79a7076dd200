package com.zennenia.tc;

import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field with specified limit on input text length (the one-line form of RestrictedArea).
 */
public class RestrictedField extends TextFieldWithContextMenu
{
  /**
   * Document that rejects insertions exceeding the maximum length
   */
  public static class RestrictedDocument extends PlainDocument
  {
    /**
     * The default means no length limit.
     */
    public int maxLength = Integer.MAX_VALUE;

    public RestrictedDocument()
    {
    }

    public RestrictedDocument( int iMaxLength )
    {
      maxLength = iMaxLength;
    }

    /**
     * The limit covers the whole document after the insert. Example: limit 5 with 3 characters
     * present rejects a pasted "abc" completely.
     */
    @Override
    public void insertString( int offset, String str, AttributeSet attr ) throws BadLocationException
    {
      // A null insert is ignored.
      if( str == null )
        return;
      // As in RestrictedArea, an insert that would exceed the limit is dropped whole.
      if( ( getLength() + str.length() ) <= maxLength )
        super.insertString( offset, str, attr );
    }
  }

  public RestrictedField( int iMaxLength )
  {
    super();
    // The document is installed after super(), so all later input goes through the length check.
    setDocument( new RestrictedDocument( iMaxLength ) );
  }

}
