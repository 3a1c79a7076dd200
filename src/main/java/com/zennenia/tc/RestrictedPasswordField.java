package com.zennenia.tc;

import javax.swing.JPasswordField;

/**
 * Password field with specified limit on input text length.
 */
public class RestrictedPasswordField extends JPasswordField
{
  public RestrictedPasswordField( int iMaxLength )
  {
    super();
    // Uses RestrictedField's document, so input that would pass the limit is dropped whole.
    setDocument( new RestrictedField.RestrictedDocument( iMaxLength ) );
  }
}
