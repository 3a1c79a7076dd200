/*
 * Stress-tests XlsReportWriter by filling a template from the classpath with many generated rows
 * and writing the result to test.xls in the working directory. Each run writes one HEAD row first,
 * then loops over beginRow, setValue calls and endRow, and finishes with end() before closing the
 * stream. Any exception is printed and the run stops.
 */
package com.zennenia.tc.reports.xl;

import com.zennenia.tc.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TestBigXls
{
  public static void run1()
  {
    try
    {
      URL xUrl=new TestBigXls().getClass().getClassLoader().getResource("resources/reports/allevents.xls");
      FileOutputStream outputStream=new FileOutputStream(new File("test.xls"));
      XlsReportWriter xlsWriter=XlsReportWriterFactory.createInstance(xUrl,outputStream);
      xlsWriter.beginRow("HEAD");
      xlsWriter.endRow();
      GregorianCalendar cal=new GregorianCalendar();
      cal.setTime(new Date());
      // Each row is "REGULAR" with about 90% chance (random above 0.1) and then also fills NUMBER
      // (0 to 9999) and FIO; otherwise it is a "NOEMP" row without them.
      for (int i=0;i<10000;i++)
      {
        boolean empDefined=Math.random()>0.1;
        xlsWriter.beginRow(empDefined ? "REGULAR":"NOEMP");
        xlsWriter.setValue("DATE",Common.formatDate(cal.getTime()));
        xlsWriter.setValue("TIME",Common.formatTime(cal.getTime()));
        xlsWriter.setValue("AP",Integer.toString((int)(Math.random()*10.0)));
        xlsWriter.setValue("DIR",Common.getStr(Math.random()>0.5 ? "report.fw.dir.in":"report.fw.dir.out"));
        xlsWriter.setValue("EVENT","something happened");
        if (empDefined)
        {
          xlsWriter.setValue("NUMBER",Integer.toString((int)(Math.random()*10000.0)));
          xlsWriter.setValue("FIO","Derren Brown");
        }
        xlsWriter.endRow();
        // Moving the calendar by one day and one minute per row gives every row a distinct date
        // and time, spreading 10000 rows over about 27 years.
        cal.add(Calendar.DAY_OF_MONTH,1);
        cal.add(Calendar.MINUTE,1);
      }
      xlsWriter.end();
      outputStream.close();
      xlsWriter=null;
      outputStream=null;
    }
    catch (Exception e)
    {
      System.out.println(e);
    }
  }
  public static void run2()
  {
    try
    {
      URL xUrl=new TestBigXls().getClass().getClassLoader().getResource("resources/reports/personal.xls");
      FileOutputStream outputStream=new FileOutputStream(new File("test.xls"));
      XlsReportWriter xlsWriter=XlsReportWriterFactory.createInstance(xUrl,outputStream);
      xlsWriter.beginRow("HEAD");
      xlsWriter.endRow();
      // Writes 50000 identical rows from the personal.xls template, testing output size rather
      // than varied content.
      for (int i=0;i<50000;i++)
      {
        xlsWriter.beginRow("ROW");
        xlsWriter.setValue("FIO","Ivanov Ivan");
        xlsWriter.setValue("DEP","Department");
        xlsWriter.setValue("POSITION","Manager");
        xlsWriter.setValue("NUMBER","12345");
        xlsWriter.setValue("RULE","Rule");
        xlsWriter.setValue("KEY","123,12312");
        xlsWriter.setValue("AP","1,2,3");
        xlsWriter.endRow();
      }
      xlsWriter.end();
      outputStream.close();
      xlsWriter=null;
      outputStream=null;
    }
    catch (Exception e)
    {
      System.out.println(e);
    }
  }
}
