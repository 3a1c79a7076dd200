/*
 * Swing panel for choosing a reporting period in one of three ways: a named preset, a fixed
 * from/to date-time range, or a pair of day offsets counted back from today. It also has static
 * helpers that turn a stored period name and parameter string into concrete start and end dates.
 * The combo selection decides which controls are visible. The fixed-period pickers and the day
 * spinners sit in the same grid cells, so onPeriodComboSelectionChanged must show only one set.
 * Every edit in the combo, pickers or spinners calls notifyNotifierListeners, and listeners then
 * read the values through the getters. PeriodDates and LastDays carry those values and convert
 * them to and from comma-separated strings.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class PeriodEditor extends JPanel implements Notifier {
	/**
	 * resolvePeriodDatesFromParams parses these constant names with valueOf, and toString uses
	 * them to look up the localized label the combo shows, so renaming a constant affects both.
	 */
	public enum PeriodType {
		TODAY, YESTERDAY, LAST_WEEK,
		LAST_MONTH, CURRENT_WEEK, CURRENT_MONTH,
		FIXED_PERIOD, LAST_7_DAYS, LAST_30_DAYS,
		LAST_DAYS;

		@Override
		public String toString() {
			return Common.getStr("PeriodType."+name());
		}
	}
    
	/**
	 * Mutable holder for a start and end instant. Either may be null, and getDatesAsString then
	 * treats the period as absent.
	 */
	public static class PeriodDates {
		public Date fromDate = null;
		public Date toDate = null;

		public PeriodDates(Date xFromDate, Date xToDate) {
			fromDate = xFromDate;
			toDate = xToDate;
		}

		/**
		 * Expects two comma-separated yyyy-MM-dd HH:mm:ss values. Null, empty or wrong-count input
		 * leaves both fields unchanged. A parse failure is logged; if it happens on the second
		 * part, fromDate keeps its newly parsed value while toDate keeps its old one.
		 */
		public void setDatesFromString( String sDates) {
			if (sDates == null || sDates.isEmpty()) return; // no period dates.
			String[] sDatesArr = sDates.split(",");
			if (sDatesArr.length != 2){return;} // bad period Dates format.
			try {
				// A new SimpleDateFormat is built per call because that class keeps mutable parse
				// state and is not thread-safe.
				DateFormat xDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				fromDate = xDF.parse(sDatesArr[0]);
				toDate = xDF.parse(sDatesArr[1]);
			} catch (ParseException xPE) {
				Common.logException(xPE);
                xPE.printStackTrace();
			}
		}

		/**
		 * Returns an empty string unless both ends are set; otherwise joins the two
		 * Common.formatDatetime texts with a comma.
		 */
		public String getDatesAsString() {
			if (fromDate == null || toDate == null) return "";
			return String.format("%s,%s", Common.formatDatetime(fromDate), Common.formatDatetime(toDate));
		}

		@Override
		public String toString() {
			// If both ends fall on the same day after truncDate, only that date is printed,
			// without time. Otherwise both ends are printed with their times, between the
			// localized From and To words.
			if (!Common.truncDate(fromDate).equals(Common.truncDate(toDate))) {
				return Common.getStr("PeriodDates.From") +" "+ Common.formatDatetime(fromDate)+" "+
						Common.getStr("PeriodDates.To")+" "+  Common.formatDatetime(toDate);
			} else {
				return Common.dateToStrNoTime(fromDate);
			}
		}
		/**
		 * Makes the same same-day choice as toString, but prints both ends without time.
		 */
		public String toStringWithoutTime() {
			if (!Common.truncDate(fromDate).equals(Common.truncDate(toDate))) {
				return Common.getStr("PeriodDates.From") +" "+ Common.dateToStrNoTime(fromDate)+" "+
						Common.getStr("PeriodDates.To")+" "+  Common.dateToStrNoTime(toDate);
			} else {
				return Common.dateToStrNoTime(fromDate);
			}
		}
	}

	/**
	 * Day offsets counted back from today: fromLastDays for the start and toLastDays for the end.
	 * The editor's spinners keep both at zero or more, and normalizeLastDays keeps fromLastDays no
	 * smaller than toLastDays.
	 */
	public static class LastDays {
		public int fromLastDays;
		public int toLastDays;

		public LastDays(int fromLastDays, int toLastDays) {
			this.fromLastDays = fromLastDays;
			this.toLastDays = toLastDays;
		}

		/**
		 * Parses a "from,to" pair of integers such as "7,1". Null, empty or wrong-count input
		 * leaves both fields unchanged. A bad number is logged, and fromLastDays may already have
		 * been updated by then.
		 */
		public void setLastDaysFromString( String sLastDays) {
			if (sLastDays == null || sLastDays.isEmpty()) return; // no lastDays.
			String[] sLastDaysArr = sLastDays.split(",");
			if (sLastDaysArr.length != 2){return;} // bad lastDays format.
			try {
				fromLastDays = Integer.parseInt(sLastDaysArr[0]);
				toLastDays = Integer.parseInt(sLastDaysArr[1]);
			} catch (NumberFormatException xNFE) {
				Common.logException(xNFE);
			}
		}

		/**
		 * A negative offset on either side yields an empty string instead of a pair.
		 */
		public String getLastDaysAsString() {
			if (fromLastDays < 0 || toLastDays < 0) return "";
			return String.format("%s,%s", Integer.toString(fromLastDays), Integer.toString(toLastDays));
		}
	}

	private FilterableComboBox periodCombo;
	private JLabel fromLabel;
	private SpnxDatePicker fromDateChooser;
	private SpnxTimePicker fromTimeField;
	private JLabel toLabel;
	private SpnxDatePicker toDateChooser;
	private SpnxTimePicker toTimeField;
	private JLabel fromDays0Label;
	private JSpinner fromDaysSpinner;
	private JLabel toDays1Label;
	private JLabel toDays0Label;
	private JSpinner toDaysSpinner;
	private JLabel fromToDaysTipLabel;
	
	/**
	 * Extra switch set by setTimeFieldsVisibility. Time fields show only when this is true and
	 * FIXED_PERIOD is selected. Whenever they are hidden, getPeriodDates uses fixed times instead
	 * of their values.
	 */
	private boolean isTimeFieldsVisible = true;


	public PeriodEditor() {
		setLayout(new GridBagLayout());

		JLabel periodLabel = new JLabel(Common.getStr("PeriodType"));
		periodCombo = new FilterableComboBox();
		add(periodLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		add(periodCombo, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,0), 0, 0));
		// Items are added before the action listener is attached, so filling the combo sends no
		// notifications.
		for (PeriodType ePT: PeriodType.values()) {
			periodCombo.addItem(ePT);
		}
		// Visibility is updated before listeners are notified because getPeriodDates checks the
		// time fields' visibility to decide whether to use their values.
		periodCombo.addActionListener(e -> {
			onPeriodComboSelectionChanged();
			notifyNotifierListeners();
 		});


		fromLabel = new JLabel(Common.getStr("PeriodType.FIXED_PERIOD.From")+" ");
		add(fromLabel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		fromDateChooser = new SpnxDatePicker(true, false);
		
		add(fromDateChooser, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		fromDateChooser.addPropertyChangeListener("value", evt -> notifyNotifierListeners());

		fromTimeField = new SpnxTimePicker(true, false);
		// The time starts at 00:00 until setPeriodDates replaces it.
		fromTimeField.setSelectedTime(0,0);
		add(fromTimeField, new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		fromTimeField.addPropertyChangeListener("value", evt -> notifyNotifierListeners());

		/// LAST_DAYS fromDays spinner BEGIN
		fromDays0Label = new JLabel(Common.getStr("PeriodType.FIXED_PERIOD.From")+" ");
		// Occupies the same cell as fromLabel. Only onPeriodComboSelectionChanged prevents the
		// fixed-period and last-days controls from showing together.
		add(fromDays0Label, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		// A minimum of 0 keeps the offsets non-negative, so getLastDays never yields values that
		// getLastDaysAsString would reject.
		fromDaysSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		add(fromDaysSpinner, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		// Listeners are notified before normalizeLastDays runs. If it raises fromDaysSpinner, that
		// spinner's own change listener fires and notifies again with the corrected pair.
		fromDaysSpinner.addChangeListener(e -> {
			notifyNotifierListeners();
			normalizeLastDays();
		});
		toDays1Label = new JLabel(Common.getStr("PeriodType.LAST_DAYS.Days"));
		add(toDays1Label, new GridBagConstraints(3, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		/// LAST_DAYS fromDays spinner END

		/// FIXED_PERIOD toDates datepickers BEGIN
		toLabel = new JLabel(Common.getStr("PeriodType.FIXED_PERIOD.Before")+" ");
		add(toLabel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		toDateChooser = new SpnxDatePicker(true, false);
		add(toDateChooser, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		toDateChooser.addPropertyChangeListener("value", evt -> notifyNotifierListeners());
		toTimeField = new SpnxTimePicker(true, false);
		toTimeField.setSelectedTime(0,0);
		add(toTimeField, new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		toTimeField.addPropertyChangeListener("value", evt -> notifyNotifierListeners());
		/// FIXED_PERIOD toDates datepickers END


		/// LAST_DAYS toDays spinner BEGIN
		toDays0Label = new JLabel(Common.getStr("PeriodType.FIXED_PERIOD.Before")+" ");
		// Shares the cell with toLabel, like the from-side pair above.
		add(toDays0Label, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		toDaysSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		add(toDaysSpinner, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		// Raising toDays above fromDays makes normalizeLastDays lift fromDays to match; for
		// example, from 3 and to 5 becomes from 5 and to 5.
		toDaysSpinner.addChangeListener(e -> {
			notifyNotifierListeners();
			normalizeLastDays();
		});
		fromToDaysTipLabel = new JLabel(Common.getStr("PeriodType.LAST_DAYS.Tip"));
		add(fromToDaysTipLabel, new GridBagConstraints(3, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,0), 0, 0));
		fromToDaysTipLabel.setFont(fromToDaysTipLabel.getFont().deriveFont(Font.ITALIC));
		/// LAST_DAYS toDays spinner END

	}

	public void setPeriodType(PeriodType ePeriodType) {
		periodCombo.setSelectedItem(ePeriodType);
	}

	/**
	 * The date pickers receive the day truncated by truncDate, and the time fields receive the
	 * short time text. If either end is null, both ends are set to the current day and time
	 * instead. The argument itself must not be null.
	 */
	public void setPeriodDates(PeriodDates xPeriodDates) {
		if(xPeriodDates.fromDate!=null && xPeriodDates.toDate!=null) {
			//todo: Извлечь часы из внутри дейта пикера.
			fromDateChooser.setSelectedDate(Common.truncDate(xPeriodDates.fromDate));
			fromTimeField.setText(Common.formatTimeShort( xPeriodDates.fromDate));
			toDateChooser.setSelectedDate(Common.truncDate(xPeriodDates.toDate));
			toTimeField.setText(Common.formatTimeShort( xPeriodDates.toDate));
		}else{
			Date xDate = new Date();
			fromDateChooser.setSelectedDate(Common.truncDate(xDate));
			fromTimeField.setText(Common.formatTimeShort(xDate));
			toDateChooser.setSelectedDate(Common.truncDate(xDate));
			toTimeField.setText(Common.formatTimeShort(xDate));

		}
	}

	/**
	 * Each setValue can fire the spinners' change listeners, so normalizeLastDays may raise the
	 * from value as a side effect.
	 */
	public void setLastDates(LastDays xLastDays) {
		fromDaysSpinner.setValue(xLastDays.fromLastDays);
		toDaysSpinner.setValue(xLastDays.toLastDays);
	}

	public PeriodType getPeriodType() {
		return (PeriodType)periodCombo.getSelectedItem();
	}

	/**
	 * Combines each picked day with its time text. When a time field is hidden, the start defaults
	 * to 00:00 and the end to 23:59, so the range spans from the first day's start to the last
	 * minute of the last day.
	 */
	public PeriodDates getPeriodDates() {
		//todo: Извлечь часы из внутри дейта пикера.
		return new PeriodDates(
				Common.createDate(fromDateChooser.getSelectedDate(), fromTimeField.isVisible() ? fromTimeField.getSelectedTimeAsString() : "00:00", false),
		        Common.createDate(toDateChooser.getSelectedDate(), toTimeField.isVisible() ? toTimeField.getSelectedTimeAsString() : "23:59", false));
	}

	/**
	 * The casts hold because both number models were created with int arguments, which box to
	 * Integer.
	 */
	public LastDays getLastDays() {
		return new LastDays((Integer)fromDaysSpinner.getValue(), (Integer)toDaysSpinner.getValue());
	}

	/**
	 * The fixed-period and last-days controls overlap in the grid, so each set is shown only for
	 * its own type, and both are hidden for the presets.
	 */
	private void onPeriodComboSelectionChanged() {
		boolean isFixedPeriodControlsVisible = periodCombo.getSelectedItem()==PeriodType.FIXED_PERIOD;
		fromLabel.setVisible(isFixedPeriodControlsVisible);
		fromDateChooser.setVisible(isFixedPeriodControlsVisible);
		fromTimeField.setVisible(isFixedPeriodControlsVisible && isTimeFieldsVisible);

		toLabel.setVisible(isFixedPeriodControlsVisible);
		toDateChooser.setVisible(isFixedPeriodControlsVisible);
		toTimeField.setVisible(isFixedPeriodControlsVisible && isTimeFieldsVisible);

		boolean isLastDaysControlsVisible = periodCombo.getSelectedItem()==PeriodType.LAST_DAYS;
		fromDays0Label.setVisible(isLastDaysControlsVisible);
		fromDaysSpinner.setVisible(isLastDaysControlsVisible);
		toDays1Label.setVisible(isLastDaysControlsVisible);
		toDays0Label.setVisible(isLastDaysControlsVisible);
		toDaysSpinner.setVisible(isLastDaysControlsVisible);
		fromToDaysTipLabel.setVisible(isLastDaysControlsVisible);
	}

	/**
	 * An empty name means TODAY. Any other name must match a constant exactly, or valueOf throws
	 * IllegalArgumentException. FIXED_PERIOD and LAST_DAYS are resolved here from periodParams
	 * because resolveNonFixedDates returns null for them.
	 */
	public static PeriodDates resolvePeriodDatesFromParams(String periodName, String periodParams) {
		PeriodType ePeriodType = PeriodType.valueOf(periodName.equals("") ? "TODAY" : periodName);
		if (ePeriodType == PeriodType.FIXED_PERIOD) {
			PeriodEditor.PeriodDates xPeriodDates = new PeriodEditor.PeriodDates(null, null);
			// Empty or malformed params leave both dates null.
			xPeriodDates.setDatesFromString(periodParams);
			return xPeriodDates;
		} else if (ePeriodType == PeriodType.LAST_DAYS) {
			Date xDate1 = new Date();
			Date xDate2 = new Date();
			PeriodEditor.LastDays xLastDays = new PeriodEditor.LastDays(0,0);
			xLastDays.setLastDaysFromString(periodParams);

			// Starts from today after truncDate and the instant 1 ms before the next day, then
			// shifts each back by its offset. For example, "7,1" moves the start by -7 days and
			// the end by -1 day, while "0,0" covers just today.
			xDate1 = Common.truncDate(xDate1);
			xDate2.setTime(Common.addDaysToDate(xDate1, 1).getTime()-1);
			xDate1.setTime(Common.addDaysToDate(xDate1, -1*xLastDays.fromLastDays).getTime());
			xDate2.setTime(Common.addDaysToDate(xDate2, -1*xLastDays.toLastDays).getTime());

			return new PeriodEditor.PeriodDates(xDate1, xDate2);
		}

		return resolveNonFixedDates(ePeriodType);
	}


	/**
	 * Each preset yields an inclusive range from a truncated day start to 1 ms before a following
	 * day start. Returns null for FIXED_PERIOD and LAST_DAYS, which need parameters.
	 */
	public static PeriodDates resolveNonFixedDates(PeriodType ePeriodType) {
		Date xDate1 = new Date();
		Date xDate2 = new Date();
		switch (ePeriodType) {
			case TODAY:
				xDate1 = Common.truncDate(xDate1);
				xDate2.setTime(Common.addDaysToDate(xDate1, 1).getTime()-1);
				break;
			case YESTERDAY:
				// Subtracts a fixed 24 hours from now before truncating, which lands on
				// yesterday's date.
				xDate1 = Common.truncDate(new Date(xDate1.getTime()-1000L*60*60*24));
				xDate2.setTime(Common.addDaysToDate(xDate1, 1).getTime()-1);
				break;
			case LAST_7_DAYS: {
				Calendar xCal = Common.createCalendar();
				xCal.setTime(Common.truncDate(xCal.getTime()));
				xCal.add(Calendar.DAY_OF_MONTH,1);
				xCal.setTimeInMillis(xCal.getTimeInMillis()-1);
				xDate2 = xCal.getTime();

				// Truncating the end-of-today instant brings it back to today's start. Going back
				// 6 more days makes seven days including today.
				xCal.setTime(Common.truncDate(xCal.getTime()));
				xCal.add(Calendar.DAY_OF_MONTH,-6);
				xDate1 = xCal.getTime();
			} break;
			case LAST_30_DAYS: {
				Calendar xCal = Common.createCalendar();

				xCal.setTime(Common.truncDate(xCal.getTime()));
				xCal.add(Calendar.DAY_OF_MONTH,1);
				xCal.setTimeInMillis(xCal.getTimeInMillis()-1);
				xDate2 = xCal.getTime();

				xCal.setTime(Common.truncDate(xCal.getTime()));
				// Going back 29 days and including today gives thirty days.
				xCal.add(Calendar.DAY_OF_MONTH,-29);
				xDate1 = xCal.getTime();
			} break;
			case CURRENT_WEEK: {
				Calendar xCal = Common.createCalendar();

				xCal.setTime(Common.truncDate(xCal.getTime()));
				xCal.add(Calendar.DAY_OF_MONTH,1);
				xCal.setTimeInMillis(xCal.getTimeInMillis()-1);
				xDate2 = xCal.getTime();

				xCal.setTime(Common.truncDate(xCal.getTime()));
				// Step back to the most recent Monday (today if it is Monday), whatever day the
				// calendar's locale starts its weeks on.
				xCal.add(Calendar.DAY_OF_MONTH, -((xCal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7));
				// Example for the step above: on a Wednesday DAY_OF_WEEK is 4, so (4 - 2 + 7) % 7
				// = 2 days back; on a Sunday it is 1, which gives 6 days back.
				xDate1 = xCal.getTime();

				} break;

			case LAST_WEEK: {
				Calendar xCal = Common.createCalendar();
				xCal.setTime(Common.truncDate(xCal.getTime()));
				// Moves to the first day of the current week as the calendar defines it, unlike
				// CURRENT_WEEK, which uses Monday. Subtracting one week of milliseconds then gives
				// the start of last week; 604800000 still fits in an int.
				xCal.set(Calendar.DAY_OF_WEEK, xCal.getFirstDayOfWeek());
				xCal.setTimeInMillis(xCal.getTimeInMillis() -1000*60*60*24*7);
				xDate1 = xCal.getTime();
				// Adding the week back and subtracting 1 ms ends the range just before the current
				// week begins.
				xCal.setTimeInMillis(xCal.getTimeInMillis() +1000*60*60*24*7);
				xCal.setTimeInMillis(xCal.getTimeInMillis() -1);
				xDate2 = xCal.getTime();

			} break;

			case LAST_MONTH: {
				Calendar xCal = Common.createCalendar();
				xCal.setTime(Common.truncDate(xCal.getTime()));
				// In January this sets month -1, which a lenient Calendar rolls into December of
				// the previous year.
				xCal.set(Calendar.MONTH, xCal.get(Calendar.MONTH)-1);
				xCal.set(Calendar.DAY_OF_MONTH,1);
				xDate1 = xCal.getTime();

				// One day past the month's last day rolls to the 1st of the following month, and
				// subtracting 1 ms gives the last millisecond of last month. For a 30-day month,
				// day 31 becomes the next month's 1st.
				xCal.set(Calendar.DAY_OF_MONTH, xCal.getActualMaximum(Calendar.DAY_OF_MONTH)+1);
				xCal.setTimeInMillis(xCal.getTimeInMillis() -1);
				xDate2 = xCal.getTime();
			} break;

			case CURRENT_MONTH: {
				Calendar xCal = Common.createCalendar();

				xCal.setTime(Common.truncDate(xCal.getTime()));
				xCal.add(Calendar.DAY_OF_MONTH,1);
				xCal.setTimeInMillis(xCal.getTimeInMillis()-1);
				xDate2 = xCal.getTime();

				xCal.setTime(Common.truncDate(xCal.getTime()));
				// The start is the 1st of the current month at the truncated time; the end stays
				// at the end of today.
				xCal.set(Calendar.DAY_OF_MONTH,1);
				xDate1 = xCal.getTime();
			} break;

			default: return(null);
		}
		return(new PeriodEditor.PeriodDates(xDate1, xDate2));
	}

	/**
	 * Keeps the from offset at least as large as the to offset, so the start never falls after the
	 * end. It only ever raises fromDaysSpinner.
	 */
	private void normalizeLastDays() {
		//todo: make int getLastDays(fromLastDays, toLastDays)
		if((int)fromDaysSpinner.getValue()<(int)toDaysSpinner.getValue()) fromDaysSpinner.setValue(toDaysSpinner.getValue());
	}

	/**
	 * Reapplies all visibility rules at once, so it works whether it is called before or after
	 * setPeriodType.
	 */
	public void setTimeFieldsVisibility(boolean isVisible) {
		isTimeFieldsVisible = isVisible;
		onPeriodComboSelectionChanged();
	}
}
