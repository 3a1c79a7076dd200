/*
 * Builds a spreadsheet of black-list applications created within a chosen period, with one row per
 * person or car attached to an application. execute checks the period from the parameter panel and
 * starts the report. generateReport then runs three queries on one pooled connection: the
 * applications, then their people, then their cars, each joined back through a map keyed by
 * application ID. The time, creator and comment of an application go only on its first row.
 * Applications with no people or cars produce no rows.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GstApplBlackListReport extends Report {
  /**
   * One listed person or car: the person's name or the licence plate, a space-joined parameter
   * string, and the object's own comment.
   */
  class Obj {
    public String name;
    public String params;
    public String comment;
  }
  
  /**
   * One application row from GSTAPPL; objs stays null until a person or car row refers to it.
   */
  class Item {
    public int id;
    public int userId;
    public Date time;
    public String comment;
    public ArrayList<Obj> objs;
  }
  
  /**
   * Set in execute so generateReport can read the period, and reset to null once start returns.
   */
  private GstApplBlackListReportParamPanel reportParamPanel = null;
  
  public ReportParamPanel createReportParamPanel() {
    return new GstApplBlackListReportParamPanel();
  }
  
  /**
   * Rejects any panel not of the expected type, and a period with a missing bound or a start after
   * its end, before configuring the progress dialog.
   */
  public void execute(ReportParamPanel xReportParamPanel) {
    if (!(xReportParamPanel instanceof GstApplBlackListReportParamPanel)) {
      Common.error(this, Common.getStr("Common.genericInternalError"));
      return;
    }
    reportParamPanel = (GstApplBlackListReportParamPanel)xReportParamPanel;
    
    if (reportParamPanel.getDatetime1() == null || reportParamPanel.getDatetime2() == null) {
      Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
      return;
    }
    // Equal bounds pass this check, so a zero-length period is accepted.
    if (reportParamPanel.getDatetime1().after(reportParamPanel.getDatetime2())) {
      Common.info(this, Common.getStr("ReportsTab.WrongPeriod"));
      return;
    }
    
    setProgressValue(0);
    setCancelable(true, null);
    setTextFieldVisible(false);
    setCloseAfterCompletion(true);
    start();

    // Reset after start returns, together with the spreadsheet writer.
    reportParamPanel = null;
    xlsFree();
  }
  
  @Override
  protected void generateReport() throws ReportingException, XlReportWriter.EndRequest, IOException {
    // The HEAD row gets no values; all data goes into ROW rows.
    xlsBegin("gstappl_blacklist");
    xlsWriter().beginRow("HEAD");
    xlsWriter().endRow();
    
    // items keeps the CREATEDTIME order for output, while itemsById lets each people and car row
    // find its application by ID.
    ArrayList<Item> items = new ArrayList<Item>();
    HashMap<Integer, Item> itemsById = new HashMap<Integer, Item>();
    
    SqlConnection sqlConnection = null;
    try {
      sqlConnection = SqlPool.alloc();
      
      // Both bounds are inclusive; the same period and TYPE filter is repeated as a subquery in
      // the next two queries, so they return only rows of these applications.
      String query = String.format("SELECT ID,CREATEDTIME,COMMENT,OWNER_ID FROM GSTAPPL WHERE CREATEDTIME>='%s' AND CREATEDTIME<='%s' AND TYPE='BLACK_LIST' ORDER BY CREATEDTIME", Common.formatDatetime(reportParamPanel.getDatetime1()), Common.formatDatetime(reportParamPanel.getDatetime2()));
      ResultSet sqlRes = sqlConnection.query(query);
      while (sqlRes.next()) {
        Item item = new Item();
        item.id = sqlRes .getInt("ID");
        item.userId = sqlRes.getInt("OWNER_ID");
        item.time = sqlRes.getTimestamp("CREATEDTIME");
        // Text columns are read as bytes and converted with Common.bytesToStr, here and below.
        item.comment = Common.bytesToStr(sqlRes.getBytes("COMMENT"));
        items.add(item);
        itemsById.put(item.id, item);
      }
      
      setProgressValue(33.0);
      
      query = String.format("SELECT APPL_ID,NAME,BIRTHDATE,DOCTYPE,DOCNAME,DOCNUMBER,COMMENT FROM GSTAPPL_PEOPLE WHERE APPL_ID IN (SELECT ID FROM GSTAPPL WHERE CREATEDTIME>='%s' AND CREATEDTIME<='%s' AND TYPE='BLACK_LIST')", Common.formatDatetime(reportParamPanel.getDatetime1()), Common.formatDatetime(reportParamPanel.getDatetime2()));
      sqlRes = sqlConnection.query(query);
      while (sqlRes.next()) {
        // A row whose APPL_ID is not among the loaded applications is skipped.
        Item item = itemsById.get(sqlRes.getInt("APPL_ID"));
        if (item == null)
          continue;
        
        // params joins birth date, document type name and document number, each added only when
        // present and separated by single spaces; a birth date and a number with no type name give
        // "date number".
        StringBuilder sb = new StringBuilder(); 
        
        Date bd = sqlRes.getDate("BIRTHDATE");
        if (bd != null) {
          sb.append(Common.formatDate(bd));
        }
        
        // A DOCTYPE that is null or not an enum name makes valueOf throw, which leaves OTHER.
        DocType docType = DocType.OTHER;
        try {
          docType = DocType.valueOf(sqlRes.getString("DOCTYPE"));
        } catch (Exception e) {}
        
        // For OTHER the free-text DOCNAME is shown; any other type is shown by its enum toString.
        String docTypeName = docType==DocType.OTHER?Common.bytesToStr(sqlRes.getBytes("DOCNAME")):docType.toString();
        if (docTypeName!=null && docTypeName.length()>0) {
          if (sb.length() > 0) sb.append(" ");
          sb.append(docTypeName);        
        }
        
        String docNumber = Common.bytesToStr(sqlRes.getBytes("DOCNUMBER"));
        if (docNumber!=null && docNumber.length()>0) {
          if (sb.length() > 0) sb.append(" ");
          sb.append(docNumber);        
        }
        
        Obj obj = new Obj();
        obj.name = Common.bytesToStr(sqlRes.getBytes("NAME"));
        obj.params = sb.toString();
        obj.comment = Common.bytesToStr(sqlRes.getBytes("COMMENT"));
        
        // Created lazily, so an application with no people or cars keeps a null list.
        if (item.objs == null) {
          item.objs = new ArrayList<Obj>(); 
        }
        item.objs.add(obj);
      }
      
      setProgressValue(66.0);
      
      query = String.format("SELECT APPL_ID,LPNUMBER,MODEL,COLOR,COMMENT FROM GSTAPPL_CAR WHERE APPL_ID IN (SELECT ID FROM GSTAPPL WHERE CREATEDTIME>='%s' AND CREATEDTIME<='%s' AND TYPE='BLACK_LIST')", Common.formatDatetime(reportParamPanel.getDatetime1()), Common.formatDatetime(reportParamPanel.getDatetime2()));
      sqlRes = sqlConnection.query(query);
      while (sqlRes.next()) {
        Item item = itemsById.get(sqlRes.getInt("APPL_ID"));
        if (item == null)
          continue;
        
        // For cars, params joins model and colour with a space, and the licence plate becomes the
        // object name.
        StringBuilder sb = new StringBuilder(); 
        
        String model = Common.bytesToStr(sqlRes.getBytes("MODEL"));
        if (model!=null && model.length()>0) {
          if (sb.length() > 0) sb.append(" ");
          sb.append(model);        
        }
        
        String color = Common.bytesToStr(sqlRes.getBytes("COLOR"));
        if (color!=null && color.length()>0) {
          if (sb.length() > 0) sb.append(" ");
          sb.append(color);        
        }

        Obj obj = new Obj();
        obj.name = Common.bytesToStr(sqlRes.getBytes("LPNUMBER"));
        obj.params = sb.toString();
        obj.comment = Common.bytesToStr(sqlRes.getBytes("COMMENT"));

        if (item.objs == null) {
          item.objs = new ArrayList<Obj>(); 
        }
        item.objs.add(obj);
      }
    } catch (Exception e) {
      Common.logException(e);
      Common.error(this, Common.getStr("Common.errorAccessingDb"));
    } finally {
      SqlPool.release(sqlConnection);
      sqlConnection = null;
    }

    setProgressValue(90.0);
    
    // Skips applications whose list was never created or is empty.
    for (Item item : items) {
      if (item.objs == null) {
        continue;
      }
      if (item.objs.size() < 1) {
        continue;
      }
      boolean first = true;
      for (Obj obj : item.objs) {
        xlsWriter().beginRow("ROW");
        
        // Later rows of the same application do not set TIME, CREATEDBY and COMMENT.
        if (first) {
          xlsWriter().setValue("TIME", Common.formatDatetime(item.time));
          PersonalDataItem userItem = Database.getPersonalDataHolder().getById(item.userId);
          // An owner ID not found in the personal data holder is shown as "?".
          xlsWriter().setValue("CREATEDBY", userItem==null?"?":userItem.name);
          xlsWriter().setValue("COMMENT", item.comment);
          first = false;
        }
        
        xlsWriter().setValue("OBJNAME", obj.name);
        xlsWriter().setValue("OBJPARAMS", obj.params);
        xlsWriter().setValue("OBJCOMMENT", obj.comment);
        xlsWriter().endRow();
      }
    }
    
    setProgressValue(100.0);
    xlsEnd(true);
  }
}
