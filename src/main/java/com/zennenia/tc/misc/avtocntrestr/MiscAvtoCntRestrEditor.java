/*
 * Edits per-person vehicle restrictions (turnstile and gate validity periods, a stay time limit,
 * and wash periods with per-day, per-month and per-period counts) stored as one MISC_AVTOCNTRESTR
 * row per PERSONALID. The editor loads a row into the form with setParamsToPanel, and apply writes
 * the form back with an UPDATE, or first INSERTs a default row and then re-applies. Each checkbox
 * decides whether its controls are enabled, and setActive recomputes every enabled and editable
 * state from those checkboxes. Every edit calls notifyNotifierListeners. The errorMessageShowed
 * flag stops apply and deleteFromDb after one error until the next load.
 */
package com.zennenia.tc.misc.avtocntrestr;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personaltab.AbstractLazyEditor;
import com.zennenia.tc.personaltab.MainPersonalTree;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.SpnxDatePicker;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Scanner;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

/**
 * Misc.AvtoCntRestr - editing of personal edit form
 */
public class MiscAvtoCntRestrEditor extends AbstractLazyEditor {
    private JCheckBox turnCheck;
    private PeriodEditor turnPeriodEditor;
    private JCheckBox gateCheck;
    private PeriodEditor gatePeriodEditor;
    private JCheckBox maxStayingTimeCheck;
    private FlexibleTextField maxStayingTimeField;
    private JCheckBox washCheck;
    private PeriodEditor washPeriodEditor;
    private JCheckBox dayCheck;
    private JTextField byDayField;
    private IntValueTextFieldValidator byDayValidator;
    private JCheckBox monthCheck;
    private JTextField byMonthField;
    private IntValueTextFieldValidator byMonthValidator;
    private JCheckBox byPeriodCheck;
    private JTextField byPeriodField;
    private IntValueTextFieldValidator byPeriodValidator;
    private JCheckBox multSelectionCheck;

    /**
     * Start/end date pickers plus a month-count combo; it is an inner class, so its listeners call
     * the enclosing editor's notify methods.
     */
    private class PeriodEditor extends JPanel {
        private SpnxDatePicker date1;
        private SpnxDatePicker date2;
        private FilterableComboBox monthsBox;

        /**
         * Uses absolute layout. The fixed 405x30 size is what lets callers place it with
         * setLocation alone.
         */
        private PeriodEditor() {
            setLayout(null);
            setSize(405, 30);
            date1 = new SpnxDatePicker(true, false);
            date1.setBounds(0, 0, 150, 30);
            add(date1);
            date1.addPropertyChangeListener ("value", evt -> notifyNotifierListeners());
            date2 = new SpnxDatePicker(true, false);
            date2.setBounds(160, 0, 150, 30);
            add(date2);
            date2.addPropertyChangeListener ("value", evt -> notifyNotifierListeners());
            monthsBox = new FilterableComboBox();
            monthsBox.setBounds(320, 5, 80, 20);
            add(monthsBox);
            // The first combo entry is a label rather than a number. The handler ignores it and
            // resets the combo to it after each pick, so the same month count can be picked again.
            monthsBox.addItem(Common.getStr("Misc.AvtoCntRestr.Months"));
            for (int i = 1; i <= 12; ++i) {
                monthsBox.addItem(Integer.toString(i));
            }
            monthsBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (monthsBox.getSelectedItem().toString().equals(Common.getStr("Misc.AvtoCntRestr.Months"))) {
                        return;
                    }
                    int iMonths = Integer.parseInt(monthsBox.getSelectedItem().toString());
                    Date xDateBegin = new Date();
                    Calendar xCalEnd = Common.createCalendar();
                    // The end date is today plus 31 days per chosen month, rather than calendar
                    // months: picking 3 moves the day of month forward by 93 days from today.
                    xCalEnd.set(Calendar.DAY_OF_MONTH, xCalEnd.get(Calendar.DAY_OF_MONTH) + iMonths * 31);
                    date1.setSelectedDate(xDateBegin);
                    date2.setSelectedDate(xCalEnd.getTime());
                    monthsBox.setSelectedItem(Common.getStr("Misc.AvtoCntRestr.Months"));
                    notifyChangeListeners();
                }
            });
        }

        /**
         * Needs both dates set, with the end on or after the start; equal dates pass. apply calls
         * this on all three editors before writing anything.
         */
        public boolean isPeriodCorrect() {
            if (date1.getSelectedDate() == null || date2.getSelectedDate() == null) {
                return false;
            }
            return (!date2.getSelectedDate().before(date1.getSelectedDate()));
        }

        /**
         * Passes the flag to the two pickers and the combo only; the panel itself is not changed.
         */
        @Override
        public void setEnabled(boolean isEnabled) {
            date1.setEnabled(isEnabled);
            date2.setEnabled(isEnabled);
            monthsBox.setEnabled(isEnabled);
        }

        public Date getStartDate() {
            return date1.getSelectedDate();
        }

        public Date getEndDate() {
            return date2.getSelectedDate();
        }

        /**
         * Setting the pickers fires their "value" listeners, so loading dates also notifies
         * listeners.
         */
        public void setDates(Date xDateBeg, Date xDateEnd) {
            date1.setSelectedDate(xDateBeg);
            date2.setSelectedDate(xDateEnd);
        }
    }

    /**
     * Set after a connection or wrong-period error so that apply and deleteFromDb return at once.
     * Only the two setParamsToPanel overloads clear it.
     */
    private boolean errorMessageShowed=false;

    public MiscAvtoCntRestrEditor() {
        // y accumulates the vertical position of the stacked groups: 10, then 10+113+20=143 for
        // the wash group, then 143+140+20=303 for the multi-selection box. The final 303+20+10=333
        // becomes the preferred height the scroll pane scrolls over.
        int y=10;
        setLayout(new BorderLayout());

        JPanel xMainPanel = new JPanel();
        xMainPanel.setLayout(null);
        JScrollPane xScrollPane = new JScrollPane(xMainPanel);
        add(xScrollPane);
        xScrollPane.getVerticalScrollBar().setUnitIncrement(16);

        JPanel xTurnGatePanel = new JPanel();
        xTurnGatePanel.setLayout(new BorderLayout());
        xTurnGatePanel.setBounds(10, y, 560, 113);
        xMainPanel.add(xTurnGatePanel);
        y+=xTurnGatePanel.getHeight()+20;
        JPanel xDatesPanel = new JPanel();
        xDatesPanel.setLayout(null);
        xTurnGatePanel.add(xDatesPanel, BorderLayout.CENTER);
        turnCheck = new JCheckBox(Common.getStr("Misc.AvtoCntRestr.AP.Turn"));
        turnCheck.setBounds(10, 15, 100, 20);
        xDatesPanel.add(turnCheck);
        turnPeriodEditor = new PeriodEditor();
        turnPeriodEditor.setLocation(110, 10);
        xDatesPanel.add(turnPeriodEditor);
        // Toggling enables the date editor to match. Programmatic setSelected fires no
        // ActionEvent, so loading code must set enabled states itself.
        turnCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyChangeListeners();
                turnPeriodEditor.setEnabled(turnCheck.isSelected());
            }
        });
        turnCheck.setSelected(false);
        turnPeriodEditor.setEnabled(false);
        gateCheck = new JCheckBox(Common.getStr("Misc.AvtoCntRestr.AP.Gate"));
        gateCheck.setBounds(10, 55, 100, 20);
        xDatesPanel.add(gateCheck);
        gatePeriodEditor = new PeriodEditor();
        gatePeriodEditor.setLocation(110, 50);
        xDatesPanel.add(gatePeriodEditor);
        gateCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyChangeListeners();
                gatePeriodEditor.setEnabled(gateCheck.isSelected());
            }
        });
        gateCheck.setSelected(false);
        gatePeriodEditor.setEnabled(false);

        maxStayingTimeCheck = new JCheckBox(Common.getStr("Misc.AvtoCntRestr.StayLimit"));
        maxStayingTimeCheck.setBounds(10, 90, 440, 20);
        xDatesPanel.add(maxStayingTimeCheck);
        // maxStayingTimeField is assigned further down, but this listener only runs on user clicks
        // after construction, when the field exists.
        maxStayingTimeCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyChangeListeners();
                maxStayingTimeField.setEditable(maxStayingTimeCheck.isSelected());
            }
        });
        // "##:##" accepts exactly four digits, and the '0' placeholder fills untyped positions, so
        // the text keeps the hh:mm shape that getMinutesFromText parses.
        MaskFormatter xTimeFormatter = null;
        try {
            xTimeFormatter = new MaskFormatter ("##:##");
            xTimeFormatter.setPlaceholderCharacter('0');
        } catch (Exception xE) {
            Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: "+xE);
        }
        maxStayingTimeField = new FlexibleTextField(xTimeFormatter);
        maxStayingTimeField.setBounds(450, 90, 40, 20);
        xDatesPanel.add(maxStayingTimeField);

        // Only inserts and removes change plain text; changedUpdate reports attribute changes, so
        // it is ignored here and in the other count fields.
        maxStayingTimeField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        JPanel xWashPanel = new JPanel();
        xWashPanel.setLayout(new BorderLayout());
        xWashPanel.setBounds(10, y, 560, 140);
        xMainPanel.add(xWashPanel);
        y+=xWashPanel.getHeight()+20;
        JPanel xCountPanel = new JPanel();
        xCountPanel.setLayout(null);
        xWashPanel.add(xCountPanel, BorderLayout.CENTER);
        washCheck = new JCheckBox(Common.getStr("Misc.AvtoCntRestr.AP.Wash"));
        washCheck.setBounds(10, 10, 100, 20);
        xCountPanel.add(washCheck);
        // Enabling wash enables the three count checkboxes and the wash date editor;
        // setWashParamsEnable also recomputes whether each count field is editable.
        washCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyChangeListeners();
                setWashParamsEnable(washCheck.isSelected());
            }
        });
        washCheck.setSelected(false);
        washPeriodEditor = new PeriodEditor();
        washPeriodEditor.setLocation(110, 10);
        xCountPanel.add(washPeriodEditor);
        washPeriodEditor.setEnabled(false);

        dayCheck = new JCheckBox(Common.getStr("Misc.AvtoCntRestr.ByDay"));
        dayCheck.setBounds(110, 50, 90, 20);
        xCountPanel.add(dayCheck);
        dayCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyChangeListeners();
                byDayField.setEditable(dayCheck.isSelected());
            }
        });

        byDayField = new TextFieldWithContextMenu();
        byDayField.setBounds(200, 50, 40, 20);
        xCountPanel.add(byDayField);
        // Counts must be integers of at least 0, and an empty field also validates. apply writes a
        // count only when its validator passes, its box is checked and the text is non-empty.
        byDayValidator = new IntValueTextFieldValidator();
        byDayValidator.setMin(0);
        byDayValidator.allowEmptyValue(true);
        byDayValidator.bindTo(byDayField);
        byDayField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        monthCheck = new JCheckBox(Common.getStr("Misc.AvtoCntRestr.ByMonth"));
        monthCheck.setBounds(110, 80, 90, 20);
        xCountPanel.add(monthCheck);
        monthCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyChangeListeners();
                byMonthField.setEditable(monthCheck.isSelected());
            }
        });

        byMonthField = new TextFieldWithContextMenu();
        byMonthField.setBounds(200, 80, 40, 20);
        xCountPanel.add(byMonthField);
        byMonthValidator = new IntValueTextFieldValidator();
        byMonthValidator.setMin(0);
        byMonthValidator.allowEmptyValue(true);
        byMonthValidator.bindTo(byMonthField);
        byMonthField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        byPeriodCheck = new JCheckBox(Common.getStr("Misc.AvtoCntRestr.ByPeriod"));
        byPeriodCheck.setBounds(110, 110, 90, 20);
        xCountPanel.add(byPeriodCheck);
        byPeriodCheck.setSelected(false);
        byPeriodCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyChangeListeners();
                byPeriodField.setEditable(byPeriodCheck.isSelected());
            }
        });

        byPeriodField = new TextFieldWithContextMenu();
        byPeriodField.setBounds(200, 110, 40, 20);
        xCountPanel.add(byPeriodField);
        byPeriodValidator = new IntValueTextFieldValidator();
        byPeriodValidator.setMin(0);
        byPeriodValidator.allowEmptyValue(true);
        byPeriodValidator.bindTo(byPeriodField);

        byPeriodField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyChangeListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        // byPeriodField starts read-only until its checkbox is ticked. setWashParamsEnable(false)
        // then disables the whole wash group.
        byPeriodField.setEditable(false);

        setWashParamsEnable(false);
        // Hidden unless several items or a group node are selected. Ticking it activates the form
        // and lets apply write the shown values.
        multSelectionCheck = new JCheckBox(Common.getStr("Misc.AvtoCntRestr.MultSelection"));
        multSelectionCheck.setBounds(10, y, 400, 20);
        multSelectionCheck.setVisible(false);
        xMainPanel.add(multSelectionCheck);
        multSelectionCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyChangeListeners();
                setActive(multSelectionCheck.isSelected());
            }
        });
        y += multSelectionCheck.getHeight() + 10;
        xMainPanel.setPreferredSize(new Dimension(420, y));
    }

    /**
     * The form's own listeners call this; it forwards to the base class notification.
     */
    void notifyChangeListeners() {
        notifyNotifierListeners();
    }

    /**
     * Keeps per-period and per-month counting exclusive. Enabling the period unticks the month
     * box, and disabling it unticks the period box; each field is editable only when allowed and
     * ticked.
     */
    private void enablePeriod(boolean isEnable) {
        byPeriodField.setEditable(isEnable && byPeriodCheck.isSelected());
        byMonthField.setEditable(!isEnable && monthCheck.isSelected());
        if (isEnable && monthCheck.isSelected()) {
            monthCheck.setSelected(false);
        }
        if (!isEnable && byPeriodCheck.isSelected()) {
            byPeriodCheck.setSelected(false);
        }
    }

    /**
     * Resets every restriction to off with zero counts and a 00:00 limit, then saves through
     * apply. For a person without a row this only inserts the default row, since nothing is left
     * selected to trigger the second pass.
     */
    public void applyAsNew(int personalItemId) {
        turnCheck.setSelected(false);
        gateCheck.setSelected(false);
        washCheck.setSelected(false);
        dayCheck.setSelected(false);
        byDayField.setText("0");
        monthCheck.setSelected(false);
        byMonthField.setText("0");
        byPeriodCheck.setSelected(false);
        byPeriodField.setText("0");
        maxStayingTimeCheck.setSelected(false);
        maxStayingTimeField.setText("00:00");
        enablePeriod(false);
        apply(personalItemId);
    }

    /**
     * Writes the form to the database for one person. In multi-selection mode nothing is written
     * until the multi-selection box is ticked. Connection and period errors are shown once and set
     * errorMessageShowed.
     */
    public void apply(int personalItemId) {
        if (multSelectionCheck.isVisible() && !multSelectionCheck.isSelected()) {
            return;
        }
        if (errorMessageShowed) return;
        if (!Server.get().isConnected()) {
            Common.error(MainWindow.get(), Common.getStr("Common.noSphinxd"));
            errorMessageShowed = true;
            return;
        }
        // A date editor is checked even when its restriction is unticked, so an unticked editor
        // with an empty date still blocks the save with the wrong-period message.
        if (turnPeriodEditor.isPeriodCorrect() && gatePeriodEditor.isPeriodCorrect() && washPeriodEditor.isPeriodCorrect()) {
            SqlConnection xSqlConnection = null;
            try {
                java.util.Date xNow = new java.util.Date();
                StringBuffer sb = new StringBuffer();
                xSqlConnection = SqlPool.alloc();
                // The old wash counts are read here so that later lines can tell which limits
                // changed.
                ResultSet xSqlRes = xSqlConnection.query("SELECT PERSONALID,WASH_BY_DAY,WASH_BY_MONTH,WASH_BY_PERIOD FROM MISC_AVTOCNTRESTR WHERE PERSONALID="+personalItemId);
                // An existing row is updated column by column; otherwise the else branch inserts a
                // default row.
                if (xSqlRes.next()) {
                    sb.append("UPDATE MISC_AVTOCNTRESTR SET ");
                    if (turnCheck.isSelected()) {
                        sb.append("TURN_STARTDATE='"+Common.formatDate(turnPeriodEditor.getStartDate()));
                        sb.append("',TURN_ENDDATE='"+Common.formatDate(turnPeriodEditor.getEndDate())+"'");
                    } else {
                        sb.append("TURN_STARTDATE=NULL,TURN_ENDDATE=NULL");
                    }
                    if (gateCheck.isSelected()) {
                        sb.append(",GATE_STARTDATE='"+Common.formatDate(gatePeriodEditor.getStartDate()));
                        sb.append("',GATE_ENDDATE='"+Common.formatDate(gatePeriodEditor.getEndDate())+"'");
                    } else {
                        sb.append(",GATE_STARTDATE=NULL,GATE_ENDDATE=NULL");
                    }
                    sb.append(",PERIM_LIMIT_ON="+(maxStayingTimeCheck.isSelected() ? 1: 0));
                    // hh:mm is stored as whole minutes, so "01:30" is written as 90. Malformed
                    // text throws and ends in the database-error message.
                    sb.append(",PERIM_LIMIT="+Integer.toString(getMinutesFromText(maxStayingTimeField.getText())));
                    // Both start dates are reset to now on every save, whatever changed.
                    sb.append(",START_DAY_DATE='"+Common.formatDate(xNow) + "',START_MONTH_DATE='" + Common.formatDate(xNow)+"'");
                    if (washCheck.isSelected()) {
                        // -1 marks a disabled count; setParamsToPanel reads -1 back as an unticked
                        // box with a read-only field.
                        if (byDayValidator.validate()&& dayCheck.isSelected() && !byDayField.getText().equals("")) {
                            sb.append(",WASH_BY_DAY=" + byDayField.getText());
                        }
                        else {
                            sb.append(",WASH_BY_DAY=-1");
                        }
                        if (byMonthValidator.validate() && monthCheck.isSelected() && !byMonthField.getText().equals("")) {
                            sb.append(",WASH_BY_MONTH=" + byMonthField.getText());
                        }
                        else {
                            sb.append(",WASH_BY_MONTH=-1");
                        }
                        if (byPeriodValidator.validate() && byPeriodCheck.isSelected() && !byPeriodField.getText().equals("")) {
                            sb.append(",WASH_BY_PERIOD=" + byPeriodField.getText());
                        }
                        else {
                            sb.append(",WASH_BY_PERIOD=-1");
                        }
                        sb.append(",WASH_STARTDATE='" + Common.formatDate(washPeriodEditor.getStartDate()) + "',WASH_ENDDATE='" + Common.formatDate(washPeriodEditor.getEndDate())+"'");
                        int iWashByDay = xSqlRes.getInt("WASH_BY_DAY");
                        int iWashByMonth = xSqlRes.getInt("WASH_BY_MONTH");
                        int iWashByPeriod = xSqlRes.getInt("WASH_BY_PERIOD");
                        // The BY_DAY, BY_MONTH and BY_PERIOD columns are set to 0 only when that
                        // limit's value changed. For example, with a stored WASH_BY_DAY of 5,
                        // entering 3 writes BY_DAY=0, while entering 5 again leaves BY_DAY as it
                        // was. Integer.parseInt runs only after the validator has accepted the
                        // text.
                        if ((byDayValidator.validate() && dayCheck.isSelected() && !byDayField.getText().equals("") && (iWashByDay != Integer.parseInt(byDayField.getText())))) {
                            sb.append(",BY_DAY=0");
                        }
                        if (byMonthValidator.validate() && monthCheck.isSelected() && !byMonthField.getText().equals("") && (iWashByMonth != Integer.parseInt(byMonthField.getText()))) {
                            sb.append(",BY_MONTH=0");
                        }
                        if (byPeriodValidator.validate() && byPeriodCheck.isSelected() && !byPeriodField.getText().equals("") && (iWashByPeriod != Integer.parseInt(byPeriodField.getText()))) {
                            sb.append(",BY_PERIOD=0");
                        }
                    } else {
                        sb.append(",WASH_BY_DAY=-1");
                        sb.append(",WASH_BY_MONTH=-1");
                        sb.append(",WASH_BY_PERIOD=-1");
                        sb.append(",WASH_STARTDATE=NULL,WASH_ENDDATE=NULL");
                    }

                    sb.append(" WHERE PERSONALID="+personalItemId);
                    xSqlConnection.update(sb.toString());
                } else {
                    // The default row has no turn, gate or wash dates, -1 for every wash count and
                    // zeros for the limit flags and BY_* columns, with both start dates set to
                    // now.
                    sb.append("INSERT INTO MISC_AVTOCNTRESTR (PERSONALID,TURN_STARTDATE,TURN_ENDDATE,GATE_STARTDATE,GATE_ENDDATE,START_DAY_DATE,START_MONTH_DATE,WASH_BY_DAY,WASH_BY_MONTH,WASH_BY_PERIOD,WASH_STARTDATE,WASH_ENDDATE,PERIM_LIMIT_ON,PERIM_LIMIT,BY_DAY,BY_MONTH,BY_PERIOD)");
                    sb.append(" VALUES ("+personalItemId+",");
                    sb.append("NULL,NULL,");
                    sb.append("NULL,NULL,");
                    sb.append("'"+Common.formatDate(xNow)+"','"+Common.formatDate(xNow)+"'");
                    sb.append(",-1,-1,-1,NULL,NULL");
                    sb.append(",0");
                    sb.append(",0");
                    sb.append(",0,0,0)");
                    xSqlConnection.update(sb.toString());
                    // The second apply finds the new row and takes the UPDATE branch. It takes its
                    // own pooled connection while this one is still held. A ticked stay-limit box
                    // with a 00:00 time alone does not trigger it.
                    if (turnCheck.isSelected() || gateCheck.isSelected() || washCheck.isSelected() || !maxStayingTimeField.getText().equals("00:00")) {
                        apply(personalItemId);
                    }
                }
            } catch (Exception xE) {
                Common.logException(xE);
                Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
                return;
            } finally {
                // Runs on every exit, including the early return above, so the pooled connection
                // goes back to the pool.
                SqlPool.release(xSqlConnection);
                xSqlConnection = null;
            }
        } else {
            // The message is parented to this editor instead of the main window. Setting the flag
            // suppresses repeated messages until the next load.
            Common.error(this, Common.getStr("Misc.AvtoCntRestr.WrongPeriod"));
            errorMessageShowed = true;
        }
    }

    /**
     * Loads one person's row into the form. The wash counts are cleared first, so counts stored as
     * -1 show as empty, unticked fields. Setting checkboxes fires no actions, so the closing
     * setActive(true) recomputes every enabled and editable state.
     */
    public void setParamsToPanel(int personalItemId) {
        clearWashParams();
        errorMessageShowed = false;
        multSelectionCheck.setVisible(false);
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String sQuery = "SELECT TURN_STARTDATE,TURN_ENDDATE,GATE_STARTDATE,GATE_ENDDATE,START_DAY_DATE," +
                    "START_MONTH_DATE,WASH_BY_DAY,WASH_BY_MONTH,WASH_BY_PERIOD,WASH_STARTDATE," +
                    "WASH_ENDDATE,PERIM_LIMIT_ON,PERIM_LIMIT FROM MISC_AVTOCNTRESTR WHERE PERSONALID="+personalItemId;
            ResultSet xSqlRes = xSqlConnection.query(sQuery);
            if (xSqlRes != null && xSqlRes.next()) {
                // A period is shown as active only when both of its dates are stored; otherwise
                // its checkbox is unticked and the old picker dates stay on screen.
                if (xSqlRes.getDate("TURN_STARTDATE") != null && xSqlRes.getDate("TURN_ENDDATE") != null) {
                    turnPeriodEditor.setDates(xSqlRes.getDate("TURN_STARTDATE"), xSqlRes.getDate("TURN_ENDDATE"));
                    turnCheck.setSelected(true);
                } else {
                    turnCheck.setSelected(false);
                    turnPeriodEditor.setEnabled(false);
                }
                if (xSqlRes.getDate("GATE_STARTDATE") != null && xSqlRes.getDate("GATE_ENDDATE") != null) {
                    gatePeriodEditor.setDates(xSqlRes.getDate("GATE_STARTDATE"), xSqlRes.getDate("GATE_ENDDATE"));
                    gateCheck.setSelected(true);
                } else {
                    gateCheck.setSelected(false);
                    gatePeriodEditor.setEnabled(false);
                }
                maxStayingTimeCheck.setSelected(xSqlRes.getInt("PERIM_LIMIT_ON")==1);
                // Minutes are split back into hh:mm, so 90 becomes "01:30".
                maxStayingTimeField.setText(String.format("%02d:%02d", xSqlRes.getInt("PERIM_LIMIT")/60, xSqlRes.getInt("PERIM_LIMIT")%60));
                if (xSqlRes.getDate("WASH_STARTDATE") != null && xSqlRes.getDate("WASH_ENDDATE") != null) {
                    washPeriodEditor.setDates(xSqlRes.getDate("WASH_STARTDATE"), xSqlRes.getDate("WASH_ENDDATE"));
                }
                if (xSqlRes.getInt("WASH_BY_PERIOD") != -1) {
                    byPeriodField.setText(Integer.toString(xSqlRes.getInt("WASH_BY_PERIOD")));
                    byPeriodCheck.setSelected(true);
                } else {
                    byPeriodField.setEditable(false);
                }
                if (xSqlRes.getInt("WASH_BY_MONTH") != -1) {
                    byMonthField.setText(Integer.toString(xSqlRes.getInt("WASH_BY_MONTH")));
                    monthCheck.setSelected(true);
                } else {
                    byMonthField.setEditable(false);
                }
                if (xSqlRes.getInt("WASH_BY_DAY") != -1) {
                    byDayField.setText(Integer.toString(xSqlRes.getInt("WASH_BY_DAY")));
                    dayCheck.setSelected(true);
                } else {
                    byDayField.setEditable(false);
                }
                // The wash checkbox follows the stored wash dates, not the counts. Counts loaded
                // above can sit under an unticked wash box and stay disabled.
                if (xSqlRes.getDate("WASH_STARTDATE") != null && xSqlRes.getDate("WASH_ENDDATE") != null) {
                    washCheck.setSelected(true);
                } else {
                    washCheck.setSelected(false);
                    setWashParamsEnable(false);
                }
            } else {
                turnCheck.setSelected(false);
                turnPeriodEditor.setEnabled(false);
                gateCheck.setSelected(false);
                gatePeriodEditor.setEnabled(false);
                washCheck.setSelected(false);
                setWashParamsEnable(false);
                maxStayingTimeCheck.setSelected(false);
                maxStayingTimeField.setText("00:00");
            }
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            SqlPool.release(xSqlConnection);
        }

        setActive(true);
    }

    @Override
    protected void dbToPanelImpl(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind) {
        if (selectionKind.isMultSelection() || selectionKind.isRootPresent() || selectionKind.isSingleEmpDep() || selectionKind.isSingleAutoDep() || selectionKind.isSingleGuestDep()) {
            setParamsToPanel();
        } else {
            setParamsToPanel(currentItems[0].id);
        }
    }

    /**
     * Prepares the form for a group. The wash counts are cleared, but the period dates and stay
     * time keep whatever was last shown. Everything stays disabled until the multi-selection box
     * is ticked.
     */
    public void setParamsToPanel() {
        clearWashParams();
        errorMessageShowed = false;
        multSelectionCheck.setVisible(true);
        multSelectionCheck.setSelected(false);
        setActive(false);
    }

    /**
     * Each dependent control is enabled only when the form is active and its controlling checkbox
     * is ticked. For example, the day count is editable only if active and dayCheck is ticked, and
     * dayCheck itself is enabled only if active and washCheck is ticked.
     */
    private void setActive(boolean isActive) {
        turnCheck.setEnabled(isActive);
        gateCheck.setEnabled(isActive);
        washCheck.setEnabled(isActive);
        turnPeriodEditor.setEnabled(isActive && turnCheck.isSelected());
        gatePeriodEditor.setEnabled(isActive && gateCheck.isSelected());
        byDayField.setEditable(isActive && dayCheck.isSelected());
        byMonthField.setEditable(isActive && monthCheck.isSelected());
        dayCheck.setEnabled(isActive && washCheck.isSelected());
        monthCheck.setEnabled(isActive && washCheck.isSelected());
        byPeriodCheck.setEnabled(isActive && washCheck.isSelected());
        byPeriodField.setEditable(isActive && byPeriodCheck.isSelected());
        washPeriodEditor.setEnabled(isActive && washCheck.isSelected());
        if (!isActive) {
            maxStayingTimeCheck.setEnabled(false);
            maxStayingTimeField.setEditable(false);
        } else {
            maxStayingTimeCheck.setEnabled(true);
            maxStayingTimeField.setEditable(maxStayingTimeCheck.isSelected());
        }
    }

    /**
     * Each field's editable state is read after its checkbox's enabled state has just been set, so
     * a field is editable only while its box is both enabled and ticked.
     */
    private void setWashParamsEnable(boolean isEnable) {
        dayCheck.setEnabled(isEnable);
        byDayField.setEditable(dayCheck.isEnabled() && dayCheck.isSelected());
        monthCheck.setEnabled(isEnable);
        byMonthField.setEditable(monthCheck.isEnabled() && monthCheck.isSelected());
        byPeriodCheck.setEnabled(isEnable);
        byPeriodField.setEditable(byPeriodCheck.isEnabled() && byPeriodCheck.isSelected());
        washPeriodEditor.setEnabled(isEnable);
    }

    /**
     * Unticks all three counts and empties their fields; the validators allow the empty value.
     */
    private void clearWashParams() {
        dayCheck.setSelected(false);
        monthCheck.setSelected(false);
        byPeriodCheck.setSelected(false);
        byDayField.setText("");
        byMonthField.setText("");
        byPeriodField.setText("");
    }

    /**
     * Deletes the rows of all given ids in one statement. The ids are joined into an IN list such
     * as "(4,7,9)", and an empty collection gives "()". It respects the same error flag and
     * connection check as apply.
     */
    public void deleteFromDb(Collection<Integer> empIds) {
        if (errorMessageShowed) return;
        if (!Server.get().isConnected()) {
            Common.error(MainWindow.get(), Common.getStr("Common.noSphinxd"));
            errorMessageShowed = true;
            return;
        }
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            String empIdsStr = empIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
            xSqlConnection.update("DELETE FROM MISC_AVTOCNTRESTR WHERE PERSONALID IN "+empIdsStr);
        } catch (Exception xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /**
     * Single-id form of the collection delete.
     */
    public void deleteFromDb(int personalItemId) {
        deleteFromDb(Collections.singleton(personalItemId));
    }

    /**
     * The feature is on when the global MISC_AVTOCNTRESTR setting is non-zero.
     */
    public static boolean isFunctionEnabled() {
        return Globals.get().getInt("MISC_AVTOCNTRESTR")!=0;
    }

    /**
     * Parses "hh:mm" as two base-10 integers split at the colon: "02:15" gives 2*60+15 = 135
     * minutes. Text without two numbers throws a Scanner exception to the caller.
     */
    private int getMinutesFromText(String sTime) {
        Scanner xScanner = new Scanner(sTime);
        xScanner.useDelimiter(":");
        return xScanner.nextInt(10)*(60)+xScanner.nextInt(10);
    }
}
