/*
 * Replays a log written by LoggedXlsReportWriter. It reads XlsReportWriter.log line by line,
 * splits each line on tabs and calls the matching writer method. A "XlsReportWriter" line creates
 * the writer, so it must come before other recognized lines. Other call names, such as
 * setColumnState, are ignored.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.URL;

public class TestRunXlsReportWriter
{
  private XlsReportWriter xlsWriter=null;
  private boolean autoRowInProgress=false;
  private byte[] parseHexStr(String sval)
  {
    // Skips the two-character prefix and reads two hex digits per byte, so "0x4142" gives bytes
    // 0x41 and 0x42; a pair that fails to parse stays 0.
    int iBinDataLen=(sval.length()-2)/2;
    byte[] bBinData=new byte[iBinDataLen];
    for (int iOffset=0;iOffset<iBinDataLen;iOffset++)
    {
      try
      {
        bBinData[iOffset]=(byte)Integer.parseInt(sval.substring(2+2*iOffset,2+2*iOffset+2),16);
      }
      catch (Exception e)
      {
      }
    }
    return bBinData;
  }
  private String decodeStr(String s)
  {
    return Common.bytesToStr(parseHexStr(s));
  }
  public void runImpl()
  {
    try
    {
      BufferedReader in=new BufferedReader(new FileReader("XlsReportWriter.log"));
      String line;
      while((line=in.readLine())!=null)
      {
        String[] sa=line.split("\t");
        if(sa.length>=1 && "XlsReportWriter".equals(sa[0]))
        {
          // The logged template name is not used; every replay fills the allevents.xls template.
          URL xUrl=new TestBigXls().getClass().getClassLoader().getResource("resources/reports/allevents.xls");
          FileOutputStream outputStream=new FileOutputStream(new File("test.xls"));
          xlsWriter=XlsReportWriterFactory.createInstance(xUrl,outputStream);
        }
        else if(sa.length>=2 && "beginRow".equals(sa[0]))
        {
          String row=sa[1];
          // AUTOHEAD and AUTOEND rows are not started; the flag makes the next endRow be skipped
          // too, keeping begin and end calls paired.
          if("AUTOHEAD".equals(row) || "AUTOEND".equals(row))
              autoRowInProgress=true;
          else xlsWriter.beginRow(sa[1]);
        }
        else if(sa.length>=3 && "setValue".equals(sa[0]))
        {
          String field=sa[1];
          String value=sa[2];
          // A logged '' stands for an empty string, and a 0x-prefixed value is decoded from hex
          // back to text.
          if("''".equals(value)) value="";
          else if(value.startsWith("0x"))value=decodeStr(value);
          xlsWriter.setValue(field,value);
        }
        else if(sa.length>=1 && "endRow".equals(sa[0]))
        {
          if(autoRowInProgress) autoRowInProgress=false;
          else xlsWriter.endRow();
        }
        else if(sa.length>=1 && "end".equals(sa[0]))
        {
          xlsWriter.end();
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("ERROR: "+e);
    }
  }
  public static void run()
  {
    TestRunXlsReportWriter x=new TestRunXlsReportWriter();
    x.runImpl();
  }
}
