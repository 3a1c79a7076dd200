/*
 * For each available employee who passes the owner filter, replays that employee's pass log for
 * one calendar month. Only passes through perimeter devices and the configured smoking-room device
 * are used. The code sums time on the territory and time in the smoking room, then hands both
 * totals and the employee's name to the event dispatcher. A caller sets the date range, and
 * optionally the filter, progress dialog and dispatcher, before calling parse(), which borrows a
 * pooled connection. The four long counters are shared: the per-employee loop zeroes them, the
 * anonymous pass handler updates them during the log parse, and the loop then reads the totals.
 */
package com.zennenia.tc.misc.kurilka;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.server.ApMask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class KurilkaParser {

	// Диапазон отчета, настраивается потребителем класса
	Date date1 = null; 
	Date date2 = null;

	KurilkaEventDispatcher eventDispatcher = null;
	ProgressDialog progressDialog = null;
	double progressMin = 0;
	double progressMax = 0;
	IdFilter ownerFilter = null;
	ApMask apMask;

	/**
	 * Milliseconds accumulated for the current employee; the entry fields hold the timestamp of an
	 * open IN pass, with 0 meaning no pass is open.
	 */
	private long territoryTime = 0;
	private long smokingTime = 0;
	private long entryToTerritoryTime = 0;
	private long entryToSmokeTime = 0;

	// Исключения
	public class KurilkaParserException extends Exception {
		public KurilkaParserException(String s) {
			super(s);
		}
	};

	public void setDateRange(Date xDate1, Date xDate2) {
		// Both dates must be non-null because they are cloned.
		date1 = (Date)xDate1.clone();
		date2 = (Date)xDate2.clone();
	}

	public IdFilter getOwnerFilter() {
		return(ownerFilter);
	}

	public void setOwnerFilter(IdFilter value) {
		ownerFilter = value;
	}

	public void setProgressDialog(ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax) {
		progressDialog = xProgressDialog;
		progressMin = dProgressMin;
		progressMax = dProgressMax;
	}

	// Устанавливает даспетчер событий, перед вызовом parse()
	public void setEventDispatcher(KurilkaEventDispatcher xDispatcher) {
		eventDispatcher = xDispatcher;
	}

	// Реализация без обработки исключений; вызывается из parse()
	private void parseImpl(SqlConnection xSqlConnection) throws SQLException, XlReportWriter.EndRequest, DbLogParser.DbLogParserException, ReportingException {

		// Вычисляем список девайсов приметра, к которым относится отчет
		apMask = new ApMask();
		// The mask holds every device flagged as controlling the perimeter plus the configured
		// smoking-room device, and only these devices' passes are fetched below.
		String sQuery = "SELECT ID FROM DEVICES WHERE CONTROLSPERIMETER=1 OR ID=" + Configuration.get().getValueInt("Misc_SpecKurilkaAp");
		ResultSet xSqlRes = xSqlConnection.query(sQuery);
		if (xSqlRes==null) return;
		while (xSqlRes.next())
			apMask.set(xSqlRes.getInt("ID"));

		// Вычисляем границы отчетного периода
		Calendar xCalBegin = Common.createCalendar();
		xCalBegin.setTime(date1);
		// The period is the whole calendar month containing date1, from day 1 at 00:00 to the last
		// day at 23:59 (day 30 for a 30-day month); seconds and milliseconds keep date1's values
		// because this set overload leaves them untouched.
		xCalBegin.set(xCalBegin.get(Calendar.YEAR), xCalBegin.get(Calendar.MONTH), 1, 0, 0);
		Calendar xCalEnd = Common.createCalendar();
		xCalEnd.setTime(date1);
		xCalEnd.set(xCalEnd.get(Calendar.YEAR), xCalEnd.get(Calendar.MONTH), xCalEnd.getActualMaximum(Calendar.DAY_OF_MONTH), 23,59);
		
		// Готовим where-строку
		StringBuffer sb = new StringBuffer();
		sb.append("STATUS='AVAILABLE' AND TYPE='EMP'");
		// The ID list is put into SQL only when the filter can be optimized; otherwise the filter
		// is checked for each available employee below.
		if (ownerFilter!=null && ownerFilter.isActive() && ownerFilter.canBeOptimized()) {
	        sb.append(" AND ID IN (");
	        sb.append(ownerFilter.getWhereList());
	        sb.append(")");
	    }
		sb.append(" ORDER BY ID");
		// The same clause feeds both the COUNT query and the ID query, so the progress total
		// matches the rows the loop walks.
		String whereStr = sb.toString();

		// Считаем количество сотрудников, попадающих под фильтр - для прогресс-бара
		int iCount = 0;
		// The count is only needed for the progress fraction; with a dialog and no matching
		// employees the method returns without reporting anything.
		if (progressDialog != null) {

			sQuery = "SELECT COUNT(*) AS R FROM PERSONAL WHERE " + whereStr;
			xSqlRes = xSqlConnection.query(sQuery);
			if (xSqlRes==null) return;
			xSqlRes.next();
			iCount = xSqlRes.getInt("R");
			xSqlRes.close();
			if (iCount<1) return;  
		}

		// Получаем присутствующий список сотрудников и запускаем их анализ
		sQuery = "SELECT ID FROM PERSONAL WHERE " + whereStr;
		xSqlRes = xSqlConnection.query(sQuery);
		int processed = 0;
		if (xSqlRes==null) return;
		while (xSqlRes.next()) {

			// Обновляем индикатор
			if (progressDialog != null && processed%100==0) {
				// Progress is refreshed every 100 rows, starting at row 0, and also counts rows
				// the filter later skips; for example, 200 of 250 rows gives 0.8, which is 80 on a
				// 0 to 100 range.
				double d = processed; d /= iCount;
				progressDialog.setProgressValue(progressMin + (progressMax - progressMin) * d);
			}
			processed++;
			if (ownerFilter!=null && !ownerFilter.isFiltered(xSqlRes.getInt("ID")))
				continue;

			// Загрузить и обработать записи о проходах
			Set<Integer> empSet = new HashSet<>();
			// Each employee gets a fresh log parser limited to that employee's ID and the masked
			// devices over the computed month.
			empSet.add(xSqlRes.getInt("ID"));
			DbLogParser xDbLogParser = new DbLogParser();
			xDbLogParser.setDateRange(xCalBegin.getTime(), xCalEnd.getTime());
			xDbLogParser.setFetchEmpIdSet(empSet);
			xDbLogParser.setFetchEmpId0(false);
			xDbLogParser.setFetchApIdSet(apMask);
			xDbLogParser.setFetchApId0(false);
			// обработчик проходов: накапливает время на территории и в курилке
			xDbLogParser.setEventDispatcher2(new LogEventAdapter() {
				// Smoking-room passes are tested first, so they never touch territory time; any
				// other masked device counts as a territory entry or exit.
				@Override
				public void on2PassDetected2(Date xDate, long frameTs, int iDev, 
						LogEventDispatcher.Direction2 eDirection, int eReason, int alkoValue, int iEmp, byte[] bKey) {
					// проход IN через точку курилки - засекаем начало
					if(apMask.get(iDev) && (iDev == Configuration.get().getValueInt("Misc_SpecKurilkaAp")) && 
							(eDirection == LogEventDispatcher.Direction2.IN)) {
						entryToSmokeTime = xDate.getTime();
					}
					// проход OUT через точку курилки - интервалы длиннее часа не учитываются
					else if(apMask.get(iDev) && (iDev == Configuration.get().getValueInt("Misc_SpecKurilkaAp")) && 
							(eDirection == LogEventDispatcher.Direction2.OUT)) {
						if(entryToSmokeTime == 0) return;
						// An OUT with no open IN is ignored; otherwise the interval is added only
						// if it is at most one hour, e.g. IN at 10:00 and OUT at 10:15 adds 900000
						// ms, while OUT at 11:30 adds nothing.
						smokingTime += (xDate.getTime() - entryToSmokeTime) > (60*60*1000) ? 0 : (xDate.getTime() - entryToSmokeTime);
						entryToSmokeTime = 0;
					}
					// проходим на территорию
					else if(apMask.get(iDev) && (eDirection == LogEventDispatcher.Direction2.IN)) {
						entryToTerritoryTime = xDate.getTime();
					}
					// выходим с территории
					else if(apMask.get(iDev) && (eDirection == LogEventDispatcher.Direction2.OUT)) {
						if(entryToTerritoryTime == 0) return;
						// Territory intervals have no upper limit; clearing the entry makes a
						// second OUT without a new IN add nothing.
						territoryTime += (xDate.getTime() - entryToTerritoryTime);
						entryToTerritoryTime = 0;
					}
				}
			});
			// обнуляем счетчики
			territoryTime = 0;
			// The counters must be zeroed before xDbLogParser.parse() triggers the handler,
			// otherwise totals would carry over from the previous employee.
			smokingTime = 0;
			entryToTerritoryTime = 0;
			entryToSmokeTime = 0;
			// вызов парсера логов
			xDbLogParser.parse();
			// Передаем статистику
			if (eventDispatcher!=null)
				eventDispatcher.onLogRow(Database.getPersonalDataHolder().getById(xSqlRes.getInt("ID")).name, 
						territoryTime, smokingTime);
		}
	}

	// Публичный метод — стартует анализ и вызовы обработчиков событий функции-обработчика событий
	public void parse() throws KurilkaParserException, ReportingException, XlReportWriter.EndRequest {
		SqlConnection xConnection = null;
		try {
			
			// SQL and log-parse errors are wrapped in KurilkaParserException with the original
			// text, ReportingException and EndRequest pass through, and the finally block returns
			// the connection to the pool on every path.
			xConnection = SqlPool.alloc();
			parseImpl(xConnection);
		} catch (SQLException e) {
			throw new KurilkaParserException("Error downloading log data from db: " + e.toString());
		} catch (DbLogParser.DbLogParserException e) {
			throw new KurilkaParserException("Error parsing log data: " + e.toString());
		} finally {
			SqlPool.release(xConnection);
		}
	}
}
