/*
 * Document source, scanner or file; each constant carries one shared, mutable filePath.
 */
package com.zennenia.tc.docrecog;

public enum Source
{
  SCANNER,
  FILE;
  
  public String filePath;
}
