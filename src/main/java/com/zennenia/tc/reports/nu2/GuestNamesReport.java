/*
 * Lists the passes made during a chosen period by guests picked in the parameter panel.
 * generateReport reads the guest bindings overlapping the period and keeps those whose person
 * matches a selected guest. These go into two parallel lists, while the earliest binding start and
 * the latest binding end are tracked. It then parses the event log for the bound cards over that
 * range. Each pass event reaches onPass, which finds the binding of that card active at the event
 * time and writes one row. Progress spans 0–50 for the database phase and 50–100 for log parsing.
 */
package com.zennenia.tc.reports.nu2;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.guestappltab.GuestApplGuest;
import com.zennenia.tc.guestappltab.GuestApplPerson;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.fw2.ReportParamPanel;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.users.ActiveUser;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class GuestNamesReport extends Report {

    private final DocumentRepo documentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);

    private GuestNamesReportParamPanel params;
    /**
     * Device names for the AP column, created in execute for each run.
     */
    private DeviceOverviewData devices;
    /**
     * Set when writing a row fails and returned by the dispatcher's isOverLimit; reset to false
     * just before parsing.
     */
    private boolean stop;

     /**
      * Card binding period read from the current GUESTBINDINGS row; a null dateFin means the
      * binding has no end.
      */
     private static class GuestBindingData {
        private int cardId;
        private Date dateCre;
        private Date dateFin;
        private int comeTo;

        public GuestBindingData(ResultSet data) throws SQLException {
            cardId = data.getInt("CARD_ID");
            dateCre = data.getTimestamp("DATECRE");
            dateFin = data.getTimestamp("DATEFIN");
            comeTo = data.getInt("COMETO");
        }

        public int getCardId() {
            return cardId;
        }
        public Date getDateCre() {
            return dateCre;
        }
        public Date getDateFin() {
            return dateFin;
        }
        public int getComeTo() { return comeTo; }
    }

    /**
     * guests and data are parallel: index i of each comes from the same binding row, and onPass
     * relies on that pairing.
     */
    private ArrayList<GuestApplPerson> guests = new ArrayList<GuestApplPerson>();
    private ArrayList<GuestBindingData> data = new ArrayList<GuestBindingData>();

    protected void generateReport() throws  ReportingException, XlReportWriter.EndRequest, IOException,
                                                                    DbLogParser.DbLogParserException {
        xlsBegin("guestnames");
        xlsWriter().beginRow("HEAD");
        xlsWriter().setValue("CREATION", Common.dateToStr(new Date()));
        xlsWriter().setValue("DATEBEG", Common.dateToStr(params.getDatetime1()));
        xlsWriter().setValue("DATEEND", Common.dateToStr(params.getDatetime2()));
        xlsWriter().endRow();

        Date minCreDate = null;
        Date maxFinDate = null;

        /* Делаем первый запрос. Ищем в базе данных подходящие пары - "фамилия" - "карточка".
           Если таковые есть и даты начала и окончания привязки подходят, тогда еще раз проверяем по списку.
           Вычисляем минимальный минимальный DATECRE, максимальный DATEFIN, и ни одного пустого! Потом читаем лог. */

        SqlConnection connection = SqlPool.alloc();
        try {

          Date  paramsFrom  = params.getDatetime1();
          // The period end is extended by one minute, so 12:30 becomes 12:31; the query, the
          // binding end and the log range all use this extended bound.
          Date  paramsTill  = new Date(params.getDatetime2().getTime() + 60000);

          minCreDate = null;
          maxFinDate = null;


          // Only GuestApplPerson entries are kept, converted with toLowerCase, the same conversion
          // each row goes through before the lookup.
          Set<GuestApplGuest> paramsGuests = new HashSet<GuestApplGuest>();
          for (GuestApplGuest guest : params.getGuests()) {
            if (guest instanceof GuestApplPerson)
                paramsGuests.add(((GuestApplPerson) guest).toLowerCase());
          }

          /* Формируем запрос */

          StringBuffer where = new StringBuffer();
          where.append("WHERE ");

          /* 1 условие: карта привязалась до конца периода */

          where.append("(");
          where.append("DATECRE <= '" + Common.formatDatetime(paramsTill) + "'");
          where.append(" AND ");

          /* 2 условие: карта не достояна до начала периода */

          where.append("(");
          where.append("DATEFIN >= '" + Common.formatDatetime(paramsFrom) + "'");
          where.append(" OR ");
          where.append("DATEFIN IS NULL");
          where.append(")");

          where.append(")");

          /* Получаем количество записей */

          String query  = "SELECT COUNT(*) AS COUNT FROM GUESTBINDINGS " + where.toString();
          // count serves only to stop early when nothing overlaps and to scale progress.
          int    count  = 0;

          ResultSet result = connection.query(query);
          if (result.next()) {
            count = result.getInt("COUNT");
          }

          // Nothing overlaps the period, so the report ends with only the header row.
          if (count == 0) {
            setProgressValue(100);
            xlsEnd(true);
            return;
          }

          /* Получаем данные */
          query = "SELECT CARD_ID, DATECRE, DATEFIN, NAME, BIRTHDATE, DOCTYPE, DOCNAME, EMAIL, "
                    + connection.getConcatStr("SERIES", "NUMBER") + " AS DOCNUMBER, COMMENT, COMETO, TYPE, EMP_ID FROM GUESTBINDINGS " + where.toString();

          result  = connection.query(query);
          int processed = 0;

          while (result.next()) {

            /* Показываем прогресс */
            double persent = (double) processed / count;
            processed++;

            // The fraction is taken before the increment, so with count 200 the 100th row gives 50
            // * 99 / 200 = 24.75.
            setProgressValue(50 * persent);

            /* Получаем данные по гостю */
            GuestApplPerson p = new GuestApplPerson(result, false);
            // Rows of unselected guests are skipped before their binding data is read.
            if (!paramsGuests.contains(p.toLowerCase())) continue;

            /* Получаем данные об его карворде */
            GuestBindingData d = new GuestBindingData(result);

            /* Проверяем даты */
            Date dateCre = d.getDateCre();
            // A binding with no start is dropped, so every kept binding has a start for minCreDate
            // and for the match in onPass.
            if (dateCre == null) continue;

            // Both lists are appended together to keep their indices aligned.
            guests.add(p);
            data.add(d);

            if (minCreDate == null || dateCre.compareTo(minCreDate) < 0) {
              minCreDate = dateCre;
            }

            // Once any kept binding is open-ended or ends at or after paramsTill, maxFinDate stays
            // paramsTill; otherwise it is the latest end, so ends of 10:00 and 11:00 with
            // paramsTill 12:01 give 11:00.
            Date dateFin = d.getDateFin();
            if (dateFin == null) {
              maxFinDate = paramsTill;
            } else if (dateFin.compareTo(paramsTill) >= 0) {
              maxFinDate = paramsTill;
            } else if (maxFinDate == null) {
              maxFinDate = dateFin;
            } else if (maxFinDate.compareTo(dateFin) < 0) {
              maxFinDate = dateFin;
            }
          }

          /* Нет карт с подходящими датами. */

          if (data.isEmpty() && guests.isEmpty()) {
            setProgressValue(100);
            xlsEnd(true);
            return;
          }

          // An end taken from a binding is extended by one second, so 11:00:00 becomes 11:00:01;
          // an end equal to paramsTill is kept as is.
          if (maxFinDate.compareTo(paramsTill) != 0) {
              maxFinDate = new Date(maxFinDate.getTime()+1000);
          }

          setProgressValue(50);

          /* Парсим сформировавшийся набор данных */
          Set<Integer> cards = new HashSet<Integer>();
          // A card with several bindings appears once in the set.
          for (GuestBindingData d : data) {
            cards.add(d.getCardId());
          }

          LogFilter filter = new LogFilter();
          filter.setEmpIdSet(cards);
          // The filter gets the binding range clamped to the period: the later of the two starts
          // and the earlier of the two ends, since the one-second extension can pass paramsTill.
          filter.setDateBegin(minCreDate.after(paramsFrom)?minCreDate:paramsFrom);
          filter.setDateEnd(maxFinDate.after(paramsTill)?paramsTill:maxFinDate);
          filter.loadFilter("GUEST_NAMES_REPORT");

          // Forwards each pass event to onPass and reports stop as the over-limit state.
          filter.setLogEventDispatcher(new LogEventAdapter() {
            @Override
            public boolean isOverLimit() {
              return stop;
            }

            @Override
            public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) throws XlReportWriter.EndRequest {
              onPass(xDate, iDev, eDirection, eReason, alkoValue, iEmp, bKey);
            }
          });

          DbLogParser parser = new DbLogParser();
          // The parser reads over the unclamped binding range, which can start before the period,
          // while the filter holds the clamped dates.
          parser.setDateRange(minCreDate, maxFinDate);
          parser.setProgressDialog(this, 50.0, 100.0);
          parser.setFetchEmpIdSet(cards);
          parser.setFetchEmpId0(false);
          parser.setEventDispatcher2(filter);

          stop = false;
          // A false result from parse ends the method here, before xlsEnd.
          if (!parser.parse()) {
            return;
          }

          xlsEnd(true);
        } catch (SQLException ex) {
          // Logged and shown without an owner window; the connection is still released in finally.
          Common.logException(ex);
          Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
          return;
        } finally {
          SqlPool.release(connection);
        }
    }

    public ReportParamPanel createReportParamPanel() {
      return new GuestNamesReportParamPanel();
    }
      
    @Override
    public void execute(ReportParamPanel xReportParamPanel) {
      if (!(xReportParamPanel instanceof GuestNamesReportParamPanel)) {
        Common.error(MainWindow.get(), Common.getStr("Common.genericInternalError"));
        return;
      }

      devices = new DeviceOverviewData();

      params = (GuestNamesReportParamPanel) xReportParamPanel;
      // An empty guest selection stops the report before the progress dialog is set up.
      if (params.getGuests().isEmpty()) {
        Common.info(this, Common.getStr("GuestApplNamesReport.GuestsEmpty"));
        return;
      }

      setProgressValue(0);
      setCancelable(true, null);
      setTextFieldVisible(true);
      clearLog();
      setCloseAfterCompletion(true);

      start();

      params = null;
      xlsFree();
    }
      
    public void onPass(Date xDate, int iDev, LogEventDispatcher.Direction2 eDirection, int eReason,
                       int alkoValue, int iEmp,
                       byte[] bKey) throws com.zennenia.tc.reports.xl.XlReportWriter.EndRequest {
         // Passes at devices the active user may not see are dropped before any lookup.
         if (!ActiveUser.getUser().canSeeAp(iDev)) {
            return;
         } else {
            // Takes the first binding of this card whose period holds the event time, with both
            // ends inclusive; an open-ended binding matches any time from its start, so for card 7
            // bound 09:00–10:00 and again from 14:00 with no end, an event at 15:00 matches the
            // second.
            int pos = -1;
            for (int i = 0; i < data.size(); i++) {
              GuestBindingData d = data.get(i);
              if (d.getCardId() == iEmp) {
                if (xDate.compareTo(d.getDateCre()) >= 0) {
                  if (d.getDateFin() == null) {
                    pos = i;
                    break;
                  } else if (xDate.compareTo(d.getDateFin()) <= 0) {
                    pos = i;
                    break;
                  }
                }
              }
            }
            // Events outside every binding of the card produce no row.
            if (pos == -1) return;

            GuestApplPerson g = guests.get(pos);
            GuestBindingData d = data.get(pos);

            try {
              xlsWriter().beginRow("ROW");
              xlsWriter().setValue("DATE", Common.formatDate(xDate));
              xlsWriter().setValue("TIME", Common.formatTime(xDate));

              xlsWriter().setValue("AP", devices.getReportApName(iDev));
              xlsWriter().setValue("DIR", eDirection.toReportStr());

              // CARD is left unset when no personal data item has the card's ID.
              PersonalDataItem item = Database.getPersonalDataHolder().getById(d.getCardId());
              if (item != null) {
                xlsWriter().setValue("CARD", item.name);
              }
              xlsWriter().setValue("NAME", g.getName());

              String birthDate = g.getBirthDate() != null ? Common.formatDate(g.getBirthDate()) : "";
              xlsWriter().setValue("BIRTHDATE", birthDate);

              StringBuffer sb = new StringBuffer();

              String docType = g.getDocType();
              // With no Document of that name the raw type string is shown; otherwise OTHER shows
              // the guest's own document name and any other type the document's localName.
              Document document = documentRepo.getByName(docType);

              if (document == null) {
                sb.append(docType);
              } else {
                sb.append(docType.equals(DocType.OTHER.name()) ? g.getDocName() : document.localName);
              }

              sb.append(" ");
              sb.append(g.getDocNumber());

              xlsWriter().setValue("DOC", sb.toString());

              // A positive COMETO is looked up and left unset when not found; zero or less shows
              // the "not specified" text.
              if (d.getComeTo() > 0) {
                item = Database.getPersonalDataHolder().getById(d.getComeTo());
                if (item != null) {
                  xlsWriter().setValue("COMETO", item.name);
                }
              } else {
                xlsWriter().setValue("COMETO", Common.getStr("GuestApplNamesReport.ComeTo.NotSpecified"));
              }

              xlsWriter().setValue("DESCRIPTION", g.getComment());
              xlsWriter().endRow();
            } catch (ReportingException xE) {
              stop = true;
            }
         }
     }


}
