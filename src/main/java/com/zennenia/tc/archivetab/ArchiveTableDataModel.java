/*
 * Table model for the archive tab. updateFromDb rebuilds the event list by running the database
 * log parser through a filter and a formatter, whose output comes back to onFormattedLog; it then
 * sorts the list and notifies the table. getValueAt maps each column ordinal from
 * ArchiveTableColumnModel to display text, resolving employees and departments through the
 * personal data holder. The filter parameters saved by the last updateFromDb feed the header of
 * the spreadsheet export, which writes the same events row by row inside a progress dialog.
 */
package com.zennenia.tc.archivetab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.logdb.AlkoFilter;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.logdb.LogFormatter;
import com.zennenia.tc.logdb.LogFormatterEventDispatcher;
import com.zennenia.tc.logdb.LogItem;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.reports.fw.DeviceOverviewData;
import com.zennenia.tc.reports.xl.XlCfg;
import com.zennenia.tc.reports.xl.XlFile;
import com.zennenia.tc.reports.xl.XlOutputStream;
import com.zennenia.tc.reports.xl.XlReportWriter;
import com.zennenia.tc.reports.xl.XlReportWriterFactory;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.EventTypeFilterPanel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

class ArchiveTableDataModel extends AbstractTableModel implements LogFormatterEventDispatcher {
	
	/* EventRecord - запись в модели таблицы */
	static class EventRecord {
		public Date date;
		public long frameTs;
		public int ap; // -1 - undefined
		public int emp; // 0 - сотрудник не указан
		public LogEventDispatcher.Direction2 direction;
		public String text; // текст события в колонке "событие"
		public byte[] codeKey; // ключ кодоносителя
	}
	
	/**
	 * Rows in display order. onFormattedLog fills the list during updateFromDb, and it is
	 * reordered once by the chosen sort order afterwards.
	 */
	protected Vector<EventRecord> events = new Vector<EventRecord>();
	
	@Override
	public int getRowCount() {
		return events.size();
	}
	
	@Override
	public int getColumnCount() {
		return 108;
	}
	
	/**
	 * Column index c is compared with Column ordinals, which matches because
	 * ArchiveTableColumnModel gives each TableColumn its ordinal as model index; a row index
	 * outside the list gives null.
	 */
	@Override
	public Object getValueAt(int r, int c) {
		if( r<0 || r>=events.size() ) {
			return null;
		}
		
		EventRecord ev = events.get(r);
		
		if( c == ArchiveTableColumnModel.Column.COLUMN_TIME.ordinal() ) {
			return Common.formatDatetime(ev.date);
		} else if( c == ArchiveTableColumnModel.Column.COLUMN_AP.ordinal() ) {
			final int iAp = ev.ap;
			// Only positive access point numbers are shown; 0 and the undefined -1 both show the
			// bracketed "none" text. Names are used only if they were enabled at the last load,
			// because deviceOverviewData is created then.
			if( iAp > 0 ) {
				return showApNames && deviceOverviewData!=null ?
						deviceOverviewData.getReportApName(iAp) : Integer.toString(iAp);
			} else { return Common.getStr("common.noInBrackets"); }
		} else if( c == ArchiveTableColumnModel.Column.COLUMN_DIR.ordinal() ) {
			return ev.direction.toReportStr();
		} else if( c == ArchiveTableColumnModel.Column.COLUMN_TEXT.ordinal() ) {
			return ev.text;
		} else if( c == ArchiveTableColumnModel.Column.COLUMN_DEP.ordinal() ) {
			PersonalDataItem depItem = null;
			// The department is the employee's parent item. Emp 0, a missing employee or a missing
			// parent yields the "none" text.
			if( ev.emp > 0 ) {
				PersonalDataItem empItem = personalHolder.getById(ev.emp);
				if( empItem != null ) {
					depItem = personalHolder.getById(empItem.parentId);
				}
			}
			
			return depItem == null ?
					Common.getStr("common.noInBrackets") : depItem.name;
		} else if( c == ArchiveTableColumnModel.Column.COLUMN_CODEKEY.ordinal() ) {
			final byte[] key = ev.codeKey;
			if( key == null ) {
				return "";
			}
			
			// The display format is chosen from the key bytes themselves before they are turned
			// into text.
			return CodeKeyDispFormat.detect(key).keyToString(key);
		} else if( c == ArchiveTableColumnModel.Column.COLUMN_CODEKEY_DESC.ordinal() ) {
			PersonalDataItem empItem = personalHolder.getById(ev.emp);
			// Returns the description of the first of the employee's keys whose bytes equal the
			// event's key; no match gives an empty string.
			if( empItem != null && empItem.keys != null ) {
				for( PersonalDataItem.CodeKey ck : empItem.keys ) {
					if( Arrays.equals(ck.key, ev.codeKey) ) {
						return ck.description;
					}
				}
			}
			
			return "";
		} else if( c == ArchiveTableColumnModel.Column.COLUMN_EMP.ordinal() ) {
			final int iEmp = ev.emp;
			PersonalDataItem xItem = null;
			if( iEmp>0 ) {
				xItem = personalHolder.getById(iEmp);
			}
			if( xItem == null ) {
				return Common.getStr("common.noInBrackets");
			} else {
				final String sNum = xItem.number;
				final String sName = xItem.name;
				// Fired prefix, then the personnel number in brackets if it is non-empty, then the
				// name. A number of 17 gives "(17) " followed by the name; an empty number gives
				// just the name.
				return String.format("%1$s%2$s%3$s",
						xItem.isFired() ? PersonalDataItem.FIRED_PREFIX : "",
						!sNum.isEmpty() ? "(" + sNum + ") " : "",
							sName);
			}
		} else {
			return "???";
		}
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		
	}
	
	private PersonalDataFiltered personalHolder;
	
	public ArchiveTableDataModel(PersonalDataFiltered holder) {
		Objects.requireNonNull(holder);
		
		this.personalHolder = holder;
	}
	
	/**
	 * This and the following row accessors return -1, Direction2.X or null for an index outside
	 * the current list instead of throwing.
	 */
	int getEmpByRow(int idx) {
		if( idx<0 || idx>=events.size() ) {
			return -1;
		}
		
		return events.get(idx).emp;
	}
	
	int getApByRow(int idx) {
		if( idx<0 || idx>=events.size() ) {
			return -1;
		}
		
		return events.get(idx).ap;
	}
	
	LogEventDispatcher.Direction2 getDirectionByRow(int idx) {
		if( idx<0 || idx>=events.size() ) {
			return LogEventDispatcher.Direction2.X;
		}
		
		return events.get(idx).direction;
	}
	
	Date getDateByRow(int idx) {
		if( idx<0 || idx>=events.size() ) {
			return null;
		}
		
		return events.get(idx).date;
	}
	
	public EventRecord getEvent(int idx) {
		if( idx<0 || idx>=events.size() ) {
			return null;
		}
		
		return events.get(idx);
	}
	
	/**
	 * Snapshot of the last applied filter, set by updateFromDb. The spreadsheet export reads it
	 * for its header and for the over-limit warning row.
	 */
	Date applyDate;
	Date date1;
	Date date2;
	ApMask apMask; // set clone() :(
	Set<Integer> empIdSet;
	boolean includeEmp0;
	boolean includeAp0;
	boolean overLimit;
	ArchiveTableSortOrder sortOrder;
	/**
	 * Computed once when the class loads and not read from the configuration again afterwards.
	 */
	protected static final int MAX_DISPLAYED_EVENTS = getMaxDisplayedEvents();
	
	// true - в колонке AP показываются имена точек доступа, false - номера
	boolean showApNames = false;
	/**
	 * Set by updateFromDb only if showApNames is true at that moment. While it is null, getValueAt
	 * and the export fall back to access point numbers.
	 */
	DeviceOverviewData deviceOverviewData = null;
	
	public void updateFromDb(Date date1, Date date2, ApMask apMask, HashSet<Integer> personal,
							boolean includeEmp0, boolean includeAp0, Set<EventType> eventTypeMask,
							AlkoFilter alkoFilter, ArchiveTableSortOrder sortOrder) {
		events.clear();
		// Keeps only IDs that resolve to employee items, dropping unknown IDs and non-employee
		// items, so that the same set goes to both the filter and the parser.
		Set<Integer> empIdSet = personal.stream()
				.filter(id -> {
					PersonalDataItem item = personalHolder.getById(id);
					return item != null && item.isEmp();
				})
				.collect(Collectors.toSet());
		
		// The chain runs from the parser to logFilter, which passes matching records to
		// logFormatter, which calls onFormattedLog here to append rows; the filter also caps the
		// count at MAX_DISPLAYED_EVENTS.
		LogFormatter logFormatter = new LogFormatter();
		logFormatter.setDispatcher(this);
		LogFilter logFilter = EventTypeFilterPanel.createLogFilter(eventTypeMask);
		logFilter.setLogEventDispatcher(logFormatter);
		logFilter.setEmpIdSet(empIdSet);
		logFilter.setApIdSet(apMask);
		logFilter.setDateBegin(date1);
		logFilter.setDateEnd(date2);
		logFilter.setAlkoFilter(alkoFilter);
		logFilter.setLimit(MAX_DISPLAYED_EVENTS);

		boolean fetchEmpId0 = includeEmp0;
		boolean fetchApId0 = includeAp0;

		// The parser's own fetch settings narrow what is read by date, employee and access point,
		// with separate switches for records that lack an employee or an access point.
		LogParserUi logParserUi = new LogParserUi(MainWindow.get(), Common.getStr("ArchiveTab.ApplyingFilter"));
		logParserUi.getLogParser().setEventDispatcher2(logFilter);
		logParserUi.getLogParser().setDateRange(date1, date2);
		logParserUi.getLogParser().setFetchEmpIdSet(empIdSet);
		logParserUi.getLogParser().setFetchEmpId0(fetchEmpId0);
		logParserUi.getLogParser().setFetchApIdSet(apMask);
		logParserUi.getLogParser().setFetchApId0(fetchApId0);
		logParserUi.start();
		
		// The flag is kept so that the export can add its warning row.
		if(logParserUi.getLogParser().isOverLimit() ) {
			Common.info(MainWindow.get(),
					String.format(Common.getStr("ArchiveTab.ApplyingFilter.OverLimit"), MAX_DISPLAYED_EVENTS));
			overLimit = true;
		} else {
			overLimit = false;
		}
		
		applyDate = new Date();
		this.date1 = date1;
		this.date2 = date2;
		this.apMask = apMask.clone();
		this.empIdSet = empIdSet;
		this.includeEmp0 = includeEmp0;
		this.sortOrder = sortOrder;
		this.includeAp0 = includeAp0;
		
		if( showApNames ) {
			deviceOverviewData = new DeviceOverviewData();
		} else {
			deviceOverviewData = null;
		}
		
		// Sorting happens once, after start() returns, so the table and the export see the same
		// order.
		Collections.sort(events, sortOrder);
		
		fireTableDataChanged();
	}
	
	/**
	 * Called by the LogFormatter for each record that passes the filter; copies the item's fields
	 * into a new row at the end of the list.
	 */
	@Override
	public void onFormattedLog(LogItem logItem) {
		EventRecord event = new EventRecord();
		event.date = logItem.getDate();
		event.frameTs = logItem.getFrameTs();
		event.ap = logItem.getAp();
		event.emp = logItem.getEmp();
		event.direction = logItem.getDir();
		event.text = logItem.getArchiveEventStr();
		event.codeKey = logItem.getKey();
		events.add(event);
	}
	
	/**
	 * Runs the spreadsheet export in a progress dialog that cannot be cancelled and closes itself
	 * when done.
	 */
	class SaveXlsProgressDialog extends ProgressDialog {
		private final XlFile file;
		
		public SaveXlsProgressDialog(XlFile file) {
			super(MainWindow.get(), Common.getStr("ArchiveTab.toolbar.toxls.savingXls"));
			this.file = file;
			setCancelable(false, null);
			setTextFieldVisible(false);
			setCloseAfterCompletion(true);
		}
		
		@Override
		protected void progressProcess() {
			XlOutputStream outputStream = null;
			try {
				outputStream = this.file.getOutputStream();
				XlReportWriter xlReportWriter = XlReportWriterFactory.createInstance("archivereport",
						outputStream);
				// The optional columns follow the same global switches as the on-screen columns,
				// read at export time.
				boolean showColumnDep = Globals.get().getInt("ARCHIVE_COL_DEP")>0;
				boolean showColumnCodekey = Globals.get().getInt("ARCHIVE_COL_CODEKEY")>0;
				boolean showColumnCodekeyDesc = Globals.get().getInt("ARCHIVE_COL_CODEKEY_DESC")>0;
				xlReportWriter.setColumnState("DEP", showColumnDep);
				xlReportWriter.setColumnState("CK", showColumnCodekey);
				xlReportWriter.setColumnState("CKDESC", showColumnCodekeyDesc);
				// The header row holds when the filter was applied, its date range and the access
				// point list.
				xlReportWriter.beginRow("HEAD");
				xlReportWriter.setValue("DATEFILTER", Common.formatDatetime(applyDate));
				xlReportWriter.setValue("DATEBEG", Common.formatDatetime(date1));
				xlReportWriter.setValue("DATEEND", Common.formatDatetime(date2));
				xlReportWriter.setValue("AP", Common.getApList(apMask));
				xlReportWriter.endRow();
				int written = 0;
				for( EventRecord event : events ) {
					String codeKeyDesc = "";
					// Progress is updated every 100 rows. With 250 events it is set at rows 0, 100
					// and 200, to 0, 40 and 80 percent.
					if( written % 100 == 0 ) {
						setProgressValue(100.0f * written / events.size());
					}
					int emp = event.emp;
					// Events with an employee use the REGULAR row layout with number, name and
					// optional department; all others use NOEMP. A missing employee record leaves
					// "?" in those fields.
					if( emp > 0 ) {
						xlReportWriter.beginRow("REGULAR");
						
						String name = "?";
						String tabNumber = "?";
						PersonalDataItem item = personalHolder.getById(emp);
						if( item != null ) {
							name = item.isFired() ?
									PersonalDataItem.FIRED_PREFIX + item.name : item.name;
							tabNumber = item.number;
						}
						
						if( showColumnDep ) {
							String dep = "?";
							if( item != null ) {
								PersonalDataItem xDepItem = personalHolder.getById(item.parentId);
								if( xDepItem != null ) {
									dep = xDepItem.name;
								}
							}
							
							xlReportWriter.setValue("DEP", dep);
						}
						
						// The loop has no break, so if several of the employee's keys match, the
						// description of the last match is written.
						if( showColumnCodekeyDesc && item != null && item.keys != null ) {
							for( PersonalDataItem.CodeKey key : item.keys ) {
								if( Arrays.equals(key.key, event.codeKey) ) {
									codeKeyDesc = key.description;
								}
							}
						}
						
						xlReportWriter.setValue("NUMBER", tabNumber );
						xlReportWriter.setValue("FIO", name);
					} else {
						xlReportWriter.beginRow("NOEMP");
					}
					
					xlReportWriter.setValue("DATE", Common.formatDate(event.date));
					xlReportWriter.setValue("TIME", Common.formatTime(event.date));
					// Only -1 gets the "none" text here; any other value, 0 included, is written
					// as a number or as a name.
					if( event.ap == -1 ) {
						xlReportWriter.setValue("AP", Common.getStr("common.noInBrackets"));
					} else {
						String sAp = showApNames && deviceOverviewData!=null ?
								deviceOverviewData.getReportApName(event.ap) : Integer.toString(event.ap);
						xlReportWriter.setValue("AP", sAp);
					}
					xlReportWriter.setValue("DIR", event.direction.toReportStr());
					xlReportWriter.setValue("EVENT", event.text);
					
					if( showColumnCodekey ) {
						String codeKey = event.codeKey != null ?
								CodeKeyDispFormat.detect(event.codeKey).keyToString(event.codeKey) : "";
						xlReportWriter.setValue("CK", codeKey);
					}
					
					if( showColumnCodekeyDesc ) {
						xlReportWriter.setValue("CKDESC", codeKeyDesc);
					}
					xlReportWriter.endRow();
					written++;
				}
				// Closing rows follow the table. The over-limit warning row is added only if the
				// last load reached the cap.
				xlReportWriter.beginRow("TABLEEND");
				xlReportWriter.endRow();
				if( overLimit ) {
					xlReportWriter.beginRow("OVERLIMITWRN");
					xlReportWriter.endRow();
				}
				
				// For more than 5000 rows, the dialog shows its text field with a note before
				// end() is called.
				if( written > 5000 ) {
					setTextFieldVisible(true);
					addLogLine(Common.getStr("ArchiveTab.toolbar.toxls.savingCanTakeTime"));
				}
				xlReportWriter.end();
				
			} catch( Exception xE ) {
				// Any failure is shown to the user. The stream is still closed in finally, and a
				// failure while closing is only logged.
				Common.error(this,
						Common.getStr("ArchiveTab.toolbar.toxls.errorSavingXls") + xE.toString());
			} finally {
				try {
					if( outputStream != null ) {
						outputStream.close();
					}
				} catch(IOException xE) {
					Common.logException(xE);
				}
			}
		}
	}
	
	/**
	 * Starts the export dialog, which writes whatever rows the list holds at that time.
	 */
	public void saveXls(XlFile file) {
		SaveXlsProgressDialog saveXlsProgressDialog =
				new SaveXlsProgressDialog(file);
		
		saveXlsProgressDialog.start();
	}
	
	/**
	 * Affects names only for data loaded afterwards, because deviceOverviewData is created only in
	 * updateFromDb.
	 */
	public void setShowApNames(boolean value) {
		showApNames = value;
	}
	
	public void setPersonalDataHolder(PersonalDataFiltered holder) {
		Objects.requireNonNull(holder);
		this.personalHolder = holder;
	}
	
	/**
	 * A configured value of 0 or below gives 65000. Otherwise the value is capped by the report
	 * format's row limit, so 1000 stays 1000 if the format allows at least that many rows.
	 */
	private static int getMaxDisplayedEvents() {
		// значение из конфигурации, не больше максимума строк формата отчёта
		final int maxValueFromConfigFile =
				Configuration.get().getValueInt("ArchiveTab.MaxDisplayedEvents");
		return maxValueFromConfigFile <= 0 ? 65000 :
				Math.min(XlCfg.getType().getMaxRowsForFormat(), maxValueFromConfigFile);
	}
}
