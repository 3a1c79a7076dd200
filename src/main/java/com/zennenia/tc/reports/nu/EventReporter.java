/*
 * Builds a spreadsheet report of IN and OUT passes through perimeter access points for the
 * selected people over a date range, with one group of rows per person per day. generateReport
 * sets up the log parser and filter, picks a template, writes the header through begin(), and then
 * runs the parse. During the parse, the dispatcher callback adds each pass to a per-person vector
 * in data for the current day, and rewindDays closes each finished day as later events arrive. In
 * NORMAL mode closeDay writes rows at once; the grouped modes copy each day into records, which
 * end() writes after parsing, grouped by person or by date. Row building pairs passes into IN and
 * OUT cells and fills a placeholder where a direction has no pass.
 */
package com.zennenia.tc.reports.nu;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.logdb.LogEventAdapter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.fw.Reporter;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.rules.DayTime;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.users.ActiveUser;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class EventReporter extends Reporter {
	/**
	 * Scratch calendar shared by PassEvent.getTimeAsStr and rewindDays, so each use must set its
	 * time before reading fields from it.
	 */
	GregorianCalendar gregorianCalendarTemp = Common.createCalendar();

	public enum Mode {
		PERSONAL, AUTOPARK
	};

	public enum ShowMode {
		NORMAL, BY_NAMES, BY_DEPNAMES, BY_DATES
	}

	/**
	 * Режим формирования отчёта
	 */
	private Mode eventReporterMode = Mode.PERSONAL;

	/**
	 * Сокращать ФИО сотрудника
	 */
	private boolean shortFio = false;

	/**
	 * Исключать отсутствующий списочный состав
	 */
	private boolean excludeAbsence = false;

	/**
	 * Отображать колонку с правилом доступа
	 */
	private boolean ruleColumn = false;

	/**
	 * Отображать колонку с должностью сотрудника
	 */
	private boolean posColumn = false;

	/**
	 * Отображать полное наименование подразделения
	 */
	private boolean showFullDepName = false;

	/**
	 * Отображать полное наименование зоны доступа
	 */
	private boolean showFullApName = false;

	/**
	 * NORMAL writes each day's rows as soon as that day closes; BY_NAMES, BY_DEPNAMES and BY_DATES
	 * buffer the days in records and write them in end().
	 */
	private ShowMode showMode = ShowMode.NORMAL;

	/**
	 * Отображать примечание
	 */
	private boolean showNote = false;

	/**
	 * Текущий день в циклах построения отчёта
	 */
	Date currentDay = null;

	/**
	 * Данные одного пика
	 */
	class PassEvent {
		/**
		 * One accepted pass: its direction (only IN or OUT reach here), the access point id and
		 * the event time.
		 */
		LogEventDispatcher.Direction2 direction;
		int ap;
		Date time;

		/**
		 * Returns the full time when the global MISC_EVTRPT_FULLTIME is non-zero; otherwise hours
		 * and minutes are folded into minutes since midnight for DayTime, e.g. 13:05 gives 13*60+5
		 * = 785.
		 */
		public String getTimeAsStr() {
			if (showFullTime)
				return Common.formatTime(time);
			// Только часы и минуты

			gregorianCalendarTemp.setTime(time);
			int hour = gregorianCalendarTemp.get(Calendar.HOUR_OF_DAY);
			int minute = gregorianCalendarTemp.get(Calendar.MINUTE);
			int iTime = hour * 60 + minute;
			return new DayTime(iTime).getStr();
		}
	}

	/**
	 * Вектора событий в данном дне
	 */
	HashMap<Integer, Vector<PassEvent>> data = new HashMap<Integer, Vector<PassEvent>>();

	/**
	 * Snapshot of one person's passes on one day, used only by the grouped show modes.
	 */
	class Record {
		Date date;
		int empId;
		Vector<PassEvent> passEvents;
	}

	/**
	 * Filled by closeDay day after day, and within a day in empSortedData order, so end() can rely
	 * on that order.
	 */
	Vector<Record> records = new Vector<Record>();

	/**
	 * Set only for PERSONAL with NORMAL from the Misc_EventReportMrf setting; when true, rows get
	 * an ID cell, the header dates are left out and the access point number is dropped from time
	 * cells.
	 */
	private boolean mrfMode = false;

	/**
	 * Read from the global MISC_EVTRPT_FULLTIME at the start of each generateReport.
	 */
	private boolean showFullTime = false;

	public EventReporter() {
		super(false, true);
	}

	public void setMode(Mode eValue) {
		eventReporterMode = eValue;
	}

	public void setShortFio(boolean bValue) {
		shortFio = bValue;
	}

	public void setExcludeAbsence(boolean bValue) {
		excludeAbsence = bValue;
	}

	public void setShowNote(boolean bValue) {
		showNote = bValue;
	}

	public void setDisplayRuleColumn(boolean bValue) {
		ruleColumn = bValue;
	}

	public void setDisplayPosColumn(boolean bValue) {
		posColumn = bValue;
	}

	public void setDisplayFullDepName(boolean bValue) {
		showFullDepName = bValue;
	}

	public void setDisplayFullApName(boolean bValue) {
		showFullApName = bValue;
	}

	public void setShowMode(ShowMode showMode) {
		this.showMode = showMode;
	}

	/**
	 * Person id to DESCRIPTION text, filled only in AUTOPARK mode with notes shown.
	 */
	private HashMap<Integer, String> noteMap = new HashMap<Integer, String>();
	/**
	 * Memo for getFullDepName, keyed by department id.
	 */
	private HashMap<Integer, String> depIdToFullName = new HashMap<Integer, String>();

	/**
	 * Генерация отчёта
	 */
	protected void generateReport() throws Exception {
		// Must be set before parsing, because every PassEvent formats its time through this flag.
		showFullTime = Globals.get().getInt("MISC_EVTRPT_FULLTIME") != 0;

		DeviceOverviewData xDeviceOverviewData = new DeviceOverviewData();
		// Only passes at perimeter access points are fetched and kept, both by the parser and by
		// the filter below.
		ApMask xPerimApMask = xDeviceOverviewData.getPerimiterApMask();

		// Перечитать данные по сотрудникам
		empSortedData = RepositoryProvider.getInstance().getRepository(PersonalRepo.class)
				.getFiltered("STATUS='AVAILABLE' AND TYPE = 'EMP' ORDER BY NAME");

		// Сортируем сотрудников по имени или по подразделению
		if (showMode == ShowMode.BY_NAMES)
			sortEmpListByName();
		else
			sortEmpListByDepName();

		// Устанавливаем параметры фильтрации
		dbLogParser.setFetchEmpId0(false);
		// The parser and the filter get the same person set and point mask, and records with id 0
		// are not fetched.
		dbLogParser.setFetchEmpIdSet(personalSelection);
		dbLogParser.setFetchApId0(false);
		dbLogParser.setFetchApIdSet(xPerimApMask);
		LogFilter xLogFilter = new LogFilter();
		xLogFilter.setEmpIdSet(personalSelection);
		xLogFilter.setApIdSet(xPerimApMask);
		xLogFilter.setDateBegin(dateBeg);
		xLogFilter.setDateEnd(dateEnd);
		// The filter is loaded under the EVENT_REPORT key; its dispatcher receives the passes that
		// get past it.
		xLogFilter.loadFilter("EVENT_REPORT");
		// Callback run for each pass during dbLogParser.parse(); it is what drives day closing and
		// row output.
		xLogFilter.setLogEventDispatcher(new LogEventAdapter() {
			public void on2PassDetected2(Date xDate, long frameTs, int iDev, LogEventDispatcher.Direction2 eDirection,
										 int eReason, int alkoValue, int iEmp, byte bKey[]) throws XlReportWriter.EndRequest {
				// Passes with a direction other than IN or OUT are dropped before any day is
				// rewound.
				if (eDirection != LogEventDispatcher.Direction2.OUT && eDirection != LogEventDispatcher.Direction2.IN) {
					// skip
					return;
				}

				// Проворачиваем дни до текущей
				// закрываем предыдущий и открываем новый
				rewindDays(xDate);

				PassEvent xPassEvent = new PassEvent();
				xPassEvent.direction = eDirection;
				xPassEvent.ap = iDev;
				xPassEvent.time = xDate;
				// The pass is stored after rewindDays, so it goes into the vector for its own day;
				// people without a vector in data (outside personalSelection) are ignored.
				Vector<PassEvent> xPassEvents = data.get(Integer.valueOf(iEmp));
				if (xPassEvents == null)
					return;

				// Passes at points the active user cannot see are dropped, but the day rewind
				// above has already happened for them.
				if (ActiveUser.getUser().canSeeAp(xPassEvent.ap))
					xPassEvents.add(xPassEvent);
			}
		});

		// Template choice: PERSONAL+NORMAL picks the mrf template or the dated one,
		// BY_NAMES/BY_DEPNAMES pick the names template, BY_DATES picks the dated one, and AUTOPARK
		// always uses events_auto.
		if (eventReporterMode == Mode.PERSONAL) {
			if (showMode == ShowMode.NORMAL) {
				mrfMode = Configuration.get().getValueBoolean("Misc_EventReportMrf");
				beginReport(Destination.DEST_XL, mrfMode ? "events_personal_dates_mrf" : "events_personal_dates");
			} else if (showMode == ShowMode.BY_NAMES || showMode == ShowMode.BY_DEPNAMES)
				beginReport(Destination.DEST_XL, "events_personal_names");
			else if (showMode == ShowMode.BY_DATES)
				beginReport(Destination.DEST_XL, "events_personal_dates");

			// Column visibility is set after beginReport and before any row is written; RULE/POS
			// apply only to PERSONAL and NOTE only to AUTOPARK.
			xlWriter.setColumnState("RULE", ruleColumn);
			xlWriter.setColumnState("POS", posColumn);
		} else {
			beginReport(Destination.DEST_XL, "events_auto");
			xlWriter.setColumnState("NOTE", showNote);
		}
		xlWriter.setColumnState("IN_APNAME", showFullApName);
		xlWriter.setColumnState("OUT_APNAME", showFullApName);

		// begin() must come after beginReport, since it writes the HEAD row and fills data, which
		// the callback needs before parse starts.
		begin();

		// подгрузим из БД свежую структуру подразделений
		Database.getPersonalDataHolder().updateFromDb();

		// The point names are synced before parsing, because setPassCellsValue reads them while
		// rows are being written.
		if (showFullApName) {
			// Обновляем локальную структуру наименований тер. устройств
			TurnStateData.get().sync();
		}

		// Кешируем описания
		if (eventReporterMode == Mode.AUTOPARK && showNote) {
			// Loads DESCRIPTION for the selected people once, so row output does not query per
			// person.
			SqlConnection xSqlConnection = SqlPool.alloc();

			IdFilter xIdFilter = new IdFilter();
			xIdFilter.setIdSet(personalSelection);
			xIdFilter.setActive(true);
			xIdFilter.setFilterId0(false);

			StringBuilder sQuery = new StringBuilder();
			sQuery.append("SELECT ID,DESCRIPTION FROM PERSONAL");
			// When the filter can be turned into an ID IN list, SQL narrows the rows; otherwise
			// the table is read whole and each id is checked with isFiltered.
			boolean filterCanBeOptimized = xIdFilter.canBeOptimized();
			if (filterCanBeOptimized)
				sQuery.append(" WHERE ID IN (").append(xIdFilter.getWhereList()).append(")");

			ResultSet xSqlRes = null;
			try {
				xSqlRes = xSqlConnection.query(sQuery.toString());
				if (xSqlRes != null) {
					while (xSqlRes.next()) {
						int id = xSqlRes.getInt("ID");
						// Rows for which isFiltered returns false are skipped.
						if (!filterCanBeOptimized && !xIdFilter.isFiltered(id))
							continue;
						noteMap.put(id, Common.bytesToStr(xSqlRes.getBytes("DESCRIPTION")));
					}
				}
			} catch (Exception xE) {
				// A failed query is logged and the report goes on without notes.
				Common.logException(xE);
				xE.printStackTrace();
			} finally {
				// The pooled connection is returned in finally, whether or not the query failed.
				SqlPool.release(xSqlConnection);
				xSqlConnection = null;
			}
		}

		// parse() runs the callback above for each fetched event, in order, over the date range.
		dbLogParser.setProgressDialog(this, 0.0, 100.0);
		dbLogParser.setEventDispatcher2(xLogFilter);
		dbLogParser.setDateRange(dateBeg, dateEnd);
		dbLogParser.parse();

		// end() closes the remaining days and writes the grouped output; endReport and openReport
		// follow only after that.
		end();
		endReport();

		openReport();
	}

	/**
	 * Вывод заголовка отчёта
	 */
	protected void begin() throws ReportingException, XlReportWriter.EndRequest {
		// One empty vector per selected person; an id that is missing here has its passes dropped
		// and its rows skipped.
		for (Integer xEmp : personalSelection) {
			data.put(xEmp, new Vector<PassEvent>());
		}

		xlWriter.beginRow("HEAD");
		// In mrf mode the HEAD row is still written, but without the creation and range dates.
		if (!mrfMode) {
			xlWriter.setValue("CREATION", Common.dateToStr(new Date()));
			xlWriter.setValue("DATEBEG", Common.dateToStr(dateBeg));
			xlWriter.setValue("DATEEND", Common.dateToStr(dateEnd));
		}
		xlWriter.endRow();

		// Sets currentDay to the range start, which rewindDays needs as its starting point.
		openDay(dateBeg);
	}

	/**
	 * Обработка нового дня
	 *
	 * @param xDate
	 *            - текущая дата
	 */
	protected void openDay(Date xDate) {
		// The vectors are cleared in place rather than replaced, so the keys of data stay the
		// selected people.
		currentDay = xDate;
		for (Integer xEmp : data.keySet()) {
			Vector<PassEvent> xPassEvents = data.get(xEmp);
			xPassEvents.clear();
		}
	}

	/**
	 * Обрабатываем сотрудника
	 *
	 * @param xEmp
	 *            - сотрудник
	 */
	private void dumpEmpRows(PersonalDataItem xEmp) throws ReportingException, XlReportWriter.EndRequest {
		// Writes one person's rows for currentDay straight to the sheet, using the passes gathered
		// in data.
		int iEmp = xEmp.id;
		Vector<PassEvent> xPassEvents = data.get(Integer.valueOf(iEmp));
		if (xPassEvents == null) {
			return;
		}
		// With excludeAbsence, a person with no passes that day gets no row at all.
		if (xPassEvents.size() == 0 && excludeAbsence) {
			return;
		}

		// The row text comes from the refreshed personal holder; a person missing from it is
		// skipped silently.
		PersonalDataItem xItem = Database.getPersonalDataHolder().getById(iEmp);
		if (xItem == null) {
			return;
		}

		String sDate = Common.formatDate(currentDay);
		// PERSONAL shows name and number; AUTOPARK shows position in the NAME cell, name in the
		// NUMBER cell and the number in TABNUMBER.
		String sName = eventReporterMode == Mode.PERSONAL ? xItem.name : xItem.position;
		if (shortFio)
			sName = Common.shortFIO(sName);
		String sNumber = eventReporterMode == Mode.PERSONAL ? xItem.number : xItem.name;

		// Если для текущего дня событий нет, выводится строка без проходов
		if (xPassEvents.size() == 0) {
			xlWriter.beginRow("ROWEMPTY");
			if (mrfMode) {
				xlWriter.setValue("ID", Integer.toString(xEmp.id));
			}
			xlWriter.setValue("DATE", sDate);
			xlWriter.setValue("NAME", sName);
			xlWriter.setValue("NUMBER", sNumber);
			if (eventReporterMode == Mode.AUTOPARK) {
				xlWriter.setValue("TABNUMBER", xItem.number);
				if (showNote)
					xlWriter.setValue("NOTE", noteMap.get(Integer.valueOf(iEmp)));
			}
			if (eventReporterMode == Mode.PERSONAL)
				xlWriter.setValue("DEP", getDep(xEmp));
			if (ruleColumn) {
				// With no pass there is no access point, so -1 is passed where the event rows pass
				// the first pass's point.
				AccessRule xRule = findApplRule(iEmp, currentDay, -1);
				String sRule = xRule == null ? "" : xRule.getName();
				xlWriter.setValue("RULE", sRule);
			}
			if (posColumn)
				xlWriter.setValue("POS", xItem.position);

			xlWriter.endRow();
			return;
		}

		// Созданные строки не нулевые
		LogEventDispatcher.Direction2 eFirstDirectionInRow = eventReporterMode == Mode.PERSONAL ? LogEventDispatcher.Direction2.IN
				: LogEventDispatcher.Direction2.OUT;
		// Placeholder text written into each IN and OUT cell when a row opens; real times
		// overwrite it.
		String sNoInBrackets = Common.getStr("common.noInBrackets");
		PassEvent xPassEvent;
		// bNextRowIsFirst picks ROW for the first row of the day and ROWCONT after it; bRowOpen
		// tracks whether a row is waiting for its second cell.
		boolean bNextRowIsFirst = true;
		boolean bRowOpen = false;
		LogEventDispatcher.Direction2 eNextDirection = null;
		Iterator<PassEvent> it = xPassEvents.iterator();
		// PERSONAL example (first direction IN): IN 8:00, OUT 12:00, OUT 13:00, IN 14:00 gives the
		// rows [IN 8:00, OUT 12:00], [placeholder, OUT 13:00], [IN 14:00, placeholder].
		while (it.hasNext()) {
			xPassEvent = it.next();

			// Если строка ещё не создана
			if (!bRowOpen) {
				if (bNextRowIsFirst) {
					xlWriter.beginRow("ROW");
					if (mrfMode) {
						xlWriter.setValue("ID", Integer.toString(xEmp.id));
					}
					xlWriter.setValue("DATE", sDate);
					xlWriter.setValue("NAME", sName);
					xlWriter.setValue("NUMBER", sNumber);
					if (eventReporterMode == Mode.AUTOPARK) {
						xlWriter.setValue("TABNUMBER", xItem.number);
						if (showNote)
							xlWriter.setValue("NOTE", noteMap.get(Integer.valueOf(iEmp)));
					}
					if (eventReporterMode == Mode.PERSONAL)
						xlWriter.setValue("DEP", getDep(xEmp));

					xlWriter.setValue("OUT", sNoInBrackets);
					xlWriter.setValue("IN", sNoInBrackets);
					if (ruleColumn) {
						AccessRule xRule = findApplRule(iEmp, currentDay, xPassEvent.ap);
						String sRule = xRule == null ? "" : xRule.getName();
						xlWriter.setValue("RULE", sRule);
					}
					if (posColumn)
						xlWriter.setValue("POS", xItem.position);
				} else {
					xlWriter.beginRow("ROWCONT");
					if (mrfMode) {
						xlWriter.setValue("ID", Integer.toString(xEmp.id));
					}
					xlWriter.setValue("DATE", sDate);
					xlWriter.setValue("NAME", sName);
					xlWriter.setValue("NUMBER", sNumber);
					if (eventReporterMode == Mode.AUTOPARK) {
						xlWriter.setValue("TABNUMBER", xItem.number);
						if (showNote)
							xlWriter.setValue("NOTE", noteMap.get(Integer.valueOf(iEmp)));
					}
					if (eventReporterMode == Mode.PERSONAL)
						xlWriter.setValue("DEP", getDep(xEmp));
					xlWriter.setValue("OUT", sNoInBrackets);
					xlWriter.setValue("IN", sNoInBrackets);
				}

				bNextRowIsFirst = false;
				bRowOpen = true;

				// Each new row expects the first direction of the mode: IN for PERSONAL, OUT for
				// AUTOPARK.
				eNextDirection = eFirstDirectionInRow;
			}

			// On a mismatch, the expected cell stays as the placeholder and the pass is put in its
			// own direction's cell.
			if (eNextDirection != xPassEvent.direction) {
				// Не совпало направление, значит нет события, переносим на
				// следующую строку
				eNextDirection = xPassEvent.direction;
				// If the pass has the first direction, a row that already holds a first-direction
				// pass is closed, and a ROWCONT row is opened for the new pass.
				if (eNextDirection == eFirstDirectionInRow) {
					xlWriter.endRow();

					xlWriter.beginRow("ROWCONT");
					if (mrfMode) {
						xlWriter.setValue("ID", Integer.toString(xEmp.id));
					}
					xlWriter.setValue("DATE", sDate);
					xlWriter.setValue("NAME", sName);
					xlWriter.setValue("NUMBER", sNumber);
					if (eventReporterMode == Mode.AUTOPARK) {
						xlWriter.setValue("TABNUMBER", xItem.number);
						if (showNote)
							xlWriter.setValue("NOTE", noteMap.get(Integer.valueOf(iEmp)));
					}
					if (eventReporterMode == Mode.PERSONAL)
						xlWriter.setValue("DEP", getDep(xEmp));
					xlWriter.setValue("OUT", sNoInBrackets);
					xlWriter.setValue("IN", sNoInBrackets);
				}
			}

			// The current pass is written into the cell for eNextDirection.
			setPassCellsValue(eNextDirection, xPassEvent);

			// The expected direction flips after each pass; when it returns to the first
			// direction, the pair is complete and the row closes.
			eNextDirection = (eNextDirection == LogEventDispatcher.Direction2.OUT) ? LogEventDispatcher.Direction2.IN
					: LogEventDispatcher.Direction2.OUT;
			if (eNextDirection == eFirstDirectionInRow) {
				xlWriter.endRow();
				bRowOpen = false;
			}
		}

		// A trailing pass with no partner leaves a row open, so it is closed here.
		if (bRowOpen) {
			xlWriter.endRow();
		}
	}

	/**
	 * Формирование итогов за текущий день
	 */
	private void closeDay() throws XlReportWriter.EndRequest {
		// Before begin() sets currentDay, there is nothing to close.
		if (currentDay == null)
			return;

		if (showMode == ShowMode.NORMAL) {
			try {
				// A ReportingException is caught outside the loop, so it ends output for the rest
				// of that day's people.
				for (PersonalDataItem xEmp : empSortedData) {
					if (toBeTerminated()) {
						// дальше не интересно
						return;
					}
					dumpEmpRows(xEmp);
				}
			} catch (ReportingException xE) {
				Common.logException(xE);
			}
		} else if (showMode == ShowMode.BY_NAMES || showMode == ShowMode.BY_DEPNAMES || showMode == ShowMode.BY_DATES) {
			// Grouped modes only buffer: one Record per selected person per day, including days
			// with no passes.
			for (PersonalDataItem empData : empSortedData) {
				if (data.get(empData.id) == null)
					continue;
				Record record = new Record();
				record.empId = empData.id;
				record.date = currentDay;
				// The vector is copied because openDay clears the shared vectors for the next day.
				record.passEvents = new Vector<PassEvent>(data.get(empData.id));
				records.add(record);
			}
		}
	}

	/**
	 * Переход на текущие сутки
	 *
	 * @param xDate
	 *            - дата
	 */
	private void rewindDays(Date xDate) throws XlReportWriter.EndRequest {
		// Target day fields are read once; each pass of the loop then compares them with
		// currentDay.
		gregorianCalendarTemp.setTime(xDate);
		int year2 = gregorianCalendarTemp.get(Calendar.YEAR);
		int month2 = gregorianCalendarTemp.get(Calendar.MONTH);
		int day2 = gregorianCalendarTemp.get(Calendar.DAY_OF_MONTH);
		// Moves forward one day at a time, closing each day until currentDay falls on the same
		// calendar day as xDate. Example: currentDay on the 1st and a pass on the 3rd close the
		// 1st and the 2nd.
		for (;;) {
			gregorianCalendarTemp.setTime(currentDay);

			int year1 = gregorianCalendarTemp.get(Calendar.YEAR);
			int month1 = gregorianCalendarTemp.get(Calendar.MONTH);
			int day1 = gregorianCalendarTemp.get(Calendar.DAY_OF_MONTH);

			// Нашли текущее число
			if (year1 == year2 && month1 == month2 && day1 == day2)
				return;

			closeDay();

			// The next day is computed from the shared calendar, and openDay then clears the
			// vectors for it.
			gregorianCalendarTemp.add(GregorianCalendar.DATE, 1);
			openDay(gregorianCalendarTemp.getTime());
		}
	}

	/**
	 * Завершение обработки
	 */
	private void end() throws XlReportWriter.EndRequest {
		// Closes every day before dateEnd's day; the day reached is then closed explicitly.
		rewindDays(dateEnd);
		// дошли до конца, обрабатываем последний дне
		closeDay();

		// Names modes: for each person in sorted order, every buffered day of theirs is written in
		// day order.
		if (showMode == ShowMode.BY_NAMES || showMode == ShowMode.BY_DEPNAMES) {
			for (PersonalDataItem xEmp : empSortedData) {
				if (toBeTerminated()) {
					// дальше не интересно
					return;
				}
				// The NAME cell is filled only on the first group of rows written for the person.
				boolean bShowName = true;
				for (Record rec : records) {
					if (rec.empId == xEmp.id) {
						try {
							dumpEmpRowsByNamesOrDates(xEmp, rec, bShowName, showMode);
							// Without excludeAbsence, the first record always writes a row, so the
							// name is shown only once.
							if (!excludeAbsence && bShowName) {
								bShowName = false;
								continue;
							}
							// With excludeAbsence, an empty record writes nothing, so the name
							// stays pending until a record with passes is written.
							if (rec.passEvents.size() != 0 && bShowName)
								bShowName = false;
						} catch (ReportingException xE) {
							Common.logException(xE);
						}
					}
				}
			}
		} else if (showMode == ShowMode.BY_DATES) {
			// Dates mode: walks the days from dateBeg while they are before dateEnd and writes
			// that day's records in their buffered order.
			GregorianCalendar xGregorianCalendar = Common.createCalendar();
			xGregorianCalendar.setTime(dateBeg);

			while (xGregorianCalendar.getTime().before(dateEnd)) {
				boolean bShowDate = true;

				for (Record rec : records) {
					// Records match by exact Date equality with the calendar time, not only by
					// calendar day.
					if (rec.date.equals(xGregorianCalendar.getTime())) {
						for (PersonalDataItem xEmp : empSortedData) {
							if (toBeTerminated()) {
								// дальше не интересно
								return;
							}
							// Each record is written once, under its person, and then the person
							// search stops.
							if (rec.empId == xEmp.id) {
								try {
									dumpEmpRowsByNamesOrDates(xEmp, rec, bShowDate, showMode);
									if (!excludeAbsence && bShowDate) {
										bShowDate = false;
										break;
									}
									if (rec.passEvents.size() != 0 && bShowDate)
										bShowDate = false;
									break;
								} catch (ReportingException xE) {
									Common.logException(xE);
									break;
								}
							}
						}
					}
				}

				xGregorianCalendar.add(Calendar.DATE, 1);
			}
		}
	}

	/**
	 * Обрабатываем сотрудника при режиме группировке по алфавиту или дате
	 *
	 * @param xEmp
	 *            - сотрудник
	 * @param rec
	 *            - события сотрудника за день
	 * @param bShow
	 *            - выводить ли дату или имя в сгруппированной строке
	 * @param showMode
	 *            - режим группировки отчёта
	 */
	private void dumpEmpRowsByNamesOrDates(PersonalDataItem xEmp, Record rec, boolean bShow, ShowMode showMode)
			throws ReportingException, XlReportWriter.EndRequest {
		// Same pairing as dumpEmpRows, but for a buffered Record; bShow lets the grouped modes
		// leave the repeated date or name blank.
		Vector<PassEvent> xPassEvents = rec.passEvents;
		if (xPassEvents.size() == 0 && excludeAbsence) {
			return;
		}

		PersonalDataItem xItem = Database.getPersonalDataHolder().getById(rec.empId);
		if (xItem == null) {
			return;
		}

		String sDate = Common.formatDate(rec.date);
		String sName = eventReporterMode == Mode.PERSONAL ? xItem.name : xItem.position;
		if (shortFio)
			sName = Common.shortFIO(sName);
		String sNumber = eventReporterMode == Mode.PERSONAL ? xItem.number : xItem.name;

		// Если для текущего дня событий нет, выводится строка без проходов
		if (xPassEvents.size() == 0) {
			xlWriter.beginRow("ROWEMPTY");
			if (mrfMode) {
				xlWriter.setValue("ID", Integer.toString(xEmp.id));
			}
			// DATE is left out only in BY_DATES when bShow is false; NAME is left out only in the
			// names modes when bShow is false.
			if (bShow || showMode != ShowMode.BY_DATES)
				xlWriter.setValue("DATE", sDate);
			if (bShow || !(showMode == ShowMode.BY_NAMES || showMode == ShowMode.BY_DEPNAMES))
				xlWriter.setValue("NAME", sName);
			xlWriter.setValue("NUMBER", sNumber);
			if (eventReporterMode == Mode.PERSONAL)
				xlWriter.setValue("DEP", getDep(xEmp));
			if (ruleColumn) {
				AccessRule xRule = findApplRule(rec.empId, rec.date, -1);
				String sRule = xRule == null ? "" : xRule.getName();
				xlWriter.setValue("RULE", sRule);
			}
			if (posColumn)
				xlWriter.setValue("POS", xItem.position);

			xlWriter.endRow();
			return;
		}

		// Созданные строки не нулевые
		LogEventDispatcher.Direction2 eFirstDirectionInRow = eventReporterMode == Mode.PERSONAL ? LogEventDispatcher.Direction2.IN
				: LogEventDispatcher.Direction2.OUT;
		String sNoInBrackets = Common.getStr("common.noInBrackets");
		PassEvent xPassEvent;
		boolean bNextRowIsFirst = true;
		boolean bRowOpen = false;
		LogEventDispatcher.Direction2 eNextDirection = null;
		Iterator<PassEvent> it = xPassEvents.iterator();
		while (it.hasNext()) {
			xPassEvent = it.next();

			// Если строка ещё не создана
			if (!bRowOpen) {
				if (bNextRowIsFirst) {
					xlWriter.beginRow("ROW");
					if (mrfMode) {
						xlWriter.setValue("ID", Integer.toString(xEmp.id));
					}
					if (bShow || showMode != ShowMode.BY_DATES)
						xlWriter.setValue("DATE", sDate);
					if (bShow || !(showMode == ShowMode.BY_NAMES || showMode == ShowMode.BY_DEPNAMES))
						xlWriter.setValue("NAME", sName);
					xlWriter.setValue("NUMBER", sNumber);
					if (eventReporterMode == Mode.PERSONAL)
						xlWriter.setValue("DEP", getDep(xEmp));

					xlWriter.setValue("OUT", sNoInBrackets);
					xlWriter.setValue("IN", sNoInBrackets);
					if (ruleColumn) {
						AccessRule xRule = findApplRule(rec.empId, rec.date, xPassEvent.ap);
						String sRule = xRule == null ? "" : xRule.getName();
						xlWriter.setValue("RULE", sRule);
					}
					if (posColumn)
						xlWriter.setValue("POS", xItem.position);
				} else {
					// ROWCONT rows always write both DATE and NAME, whatever bShow is.
					xlWriter.beginRow("ROWCONT");
					if (mrfMode) {
						xlWriter.setValue("ID", Integer.toString(xEmp.id));
					}
					xlWriter.setValue("DATE", sDate);
					xlWriter.setValue("NAME", sName);
					xlWriter.setValue("NUMBER", sNumber);
					if (eventReporterMode == Mode.PERSONAL)
						xlWriter.setValue("DEP", getDep(xEmp));
					xlWriter.setValue("OUT", sNoInBrackets);
					xlWriter.setValue("IN", sNoInBrackets);
				}

				bNextRowIsFirst = false;
				bRowOpen = true;

				eNextDirection = eFirstDirectionInRow;
			}

			if (eNextDirection != xPassEvent.direction) {
				// Не совпало направление, значит нет события, переносим на
				// следующую строку
				eNextDirection = xPassEvent.direction;
				if (eNextDirection == eFirstDirectionInRow) {
					xlWriter.endRow();

					xlWriter.beginRow("ROWCONT");
					if (mrfMode) {
						xlWriter.setValue("ID", Integer.toString(xEmp.id));
					}
					xlWriter.setValue("DATE", sDate);
					xlWriter.setValue("NAME", sName);
					xlWriter.setValue("NUMBER", sNumber);
					if (eventReporterMode == Mode.PERSONAL)
						xlWriter.setValue("DEP", getDep(xEmp));
					xlWriter.setValue("OUT", sNoInBrackets);
					xlWriter.setValue("IN", sNoInBrackets);
				}
			}

			setPassCellsValue(eNextDirection, xPassEvent);

			eNextDirection = (eNextDirection == LogEventDispatcher.Direction2.OUT) ? LogEventDispatcher.Direction2.IN
					: LogEventDispatcher.Direction2.OUT;
			if (eNextDirection == eFirstDirectionInRow) {
				xlWriter.endRow();
				bRowOpen = false;
			}
		}

		if (bRowOpen) {
			xlWriter.endRow();
		}
	}

	/**
	 * Установки значений пика
	 *
	 * @param dir
	 *            - направление
	 * @param event
	 *            - событие
	 */
	private void setPassCellsValue(LogEventDispatcher.Direction2 dir, PassEvent event) throws ReportingException {
		// With full point names, the time and the point name go into separate cells, e.g. OUT and
		// OUT_APNAME.
		if (showFullApName) {
			xlWriter.setValue(dir == LogEventDispatcher.Direction2.OUT ? "OUT" : "IN", event.getTimeAsStr());
			xlWriter.setValue((dir == LogEventDispatcher.Direction2.OUT ? "OUT_APNAME" : "IN_APNAME"),
					TurnStateData.get().getApName(event.ap));
		} else {
			// Otherwise the point number is added in brackets after the time, e.g. point 12 gives
			// "<time> (12)", except in mrf mode.
			String sValue = event.getTimeAsStr();
			if (!mrfMode) {
				sValue = sValue + " (" + event.ap + ")";
			}
			xlWriter.setValue((dir == LogEventDispatcher.Direction2.OUT ? "OUT" : "IN"), sValue);
		}
	}

	/**
	 * The short form is the direct parent's name; the full form is the parent chain built by
	 * getFullDepName; either gives "" when a lookup fails.
	 */
	private String getDep(PersonalDataItem empData) {
		if (showFullDepName) {
			PersonalDataItem emp = Database.getPersonalDataHolder().getById(empData.id);
			if (emp == null)
				return "";
			return getFullDepName(emp.parentId, 30);
		} else {
			PersonalDataItem dep = Database.getPersonalDataHolder().getById(empData.parentId);
			if (dep == null)
				return "";
			return dep.name;
		}
	}

	/**
	 * Builds "ancestor, ..., parent" names recursively, at most deepLimit levels deep, e.g. dep 5
	 * "Shop" under 3 "Plant" under id 0 gives "Plant, Shop".
	 */
	private String getFullDepName(int id, int deepLimit) {
		if (deepLimit <= 0)
			return "";
		// Ids below 1 end the chain, so the top department adds no prefix.
		if (id < 1)
			return "";
		// The cached value is reused for later rows and for departments that share ancestors.
		String name = depIdToFullName.get(Integer.valueOf(id));
		if (name != null)
			return name;
		PersonalDataItem dep = Database.getPersonalDataHolder().getById(id);
		if (dep == null)
			return "";
		// The parent part is built first; an empty parent part leaves just this department's name.
		String parentName = getFullDepName(dep.parentId, deepLimit - 1);
		name = dep.name;
		if (parentName != null && parentName.length() > 0)
			name = parentName + ", " + name;
		// The result is cached even when deepLimit cut the chain short.
		depIdToFullName.put(Integer.valueOf(id), name);
		return name;
	}
}
