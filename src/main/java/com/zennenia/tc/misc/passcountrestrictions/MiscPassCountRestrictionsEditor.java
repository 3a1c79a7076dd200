/*
 * Provides a Swing panel for editing one person's limits on pass count per day and per month,
 * stored as rows of MISC_PASSCNTRESTR keyed by PERSONAL_ID and RESTRICTION_TYPE 'DAY' or 'MONTH'.
 * The loaders, reached through dbToPanelImpl, fill each checkbox, number field and status label
 * from those rows and then clear the two changed flags. User edits set the flags and notify
 * listeners. apply uses the flags to delete the changed rows and insert fresh ones with a count of
 * zero and today's start date, while reset zeroes one row's count in place.
 */
package com.zennenia.tc.misc.passcountrestrictions;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personaltab.AbstractLazyEditor;
import com.zennenia.tc.personaltab.MainPersonalTree;
import com.zennenia.tc.tools.IntTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class MiscPassCountRestrictionsEditor extends AbstractLazyEditor {
    /**
     * Set by any user toggle or edit of the day controls. apply reads it to decide whether the DAY
     * row is deleted and rewritten. The loaders clear it after they have finished setting text.
     */
    private boolean restrictInDayChanged;
    private JCheckBox restrictInDayCheckBox;
    private IntTextField restrictInDayField;
    private JLabel currentPassInDayCount;
    private JButton resetPassInDayCount;
    /**
     * Month counterpart of restrictInDayChanged, read by apply for the MONTH row.
     */
    private boolean restrictInMonthChanged;
    private JCheckBox restrictInMonthCheckBox;
    private IntTextField restrictInMonthField;
    private JLabel currentPassInMonthCount;
    private JButton resetPassInMonthCount;

    /**
     * The PERSONAL_ID that reset writes to. It is -1 after the no-person loader, and
     * updateControlsState then keeps both reset buttons disabled.
     */
    private int currentPersonalId;
    /**
     * The limits read by the last single-person load, or -1 when that person has no row of the
     * type. reset shows them as the remaining count because it has just set the count to zero.
     */
    private int dayRestriction;
    private int monthRestriction;
    /**
     * Global defaults put into the fields whenever the panel is cleared or loaded. A value of 0
     * means the field is left empty.
     */
    private int dayDefault, monthDefault;

    public MiscPassCountRestrictionsEditor() {
        super();

        // Absolute positioning. Each limit takes two 25-pixel rows: the checkbox at x 5, then the
        // field, status label and reset button at x 25, 100 and 375.
        setLayout(null);

        int x = 5;
        int y = 5;

        restrictInDayCheckBox = new JCheckBox(Common.getStr("Misc.PassRestrictionsEditor.restrictInDay"));
        restrictInDayCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRestrictInDayCheckBoxPressed();
            }
        });
        restrictInDayCheckBox.setBounds(x, y, 350, 20);
        add(restrictInDayCheckBox);

        y += 25;
        x = 25;

        dayDefault = Globals.get().getInt("MISC_PASSCNTRESTR_DAYDEF");
        // A default of 0 is passed as null, so the field starts empty instead of showing 0.
        restrictInDayField = new IntTextField(dayDefault == 0 ? null : dayDefault, 11);
        restrictInDayField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // undo an insertion that leaves the field without a valid integer
                try {
                    // An empty field throws here, so an insertion that leaves the text empty or
                    // non-numeric is removed again, once this notification is over (a document
                    // cannot be changed from its own listener). That removal fires removeUpdate,
                    // which still marks the field changed.
                    Integer.valueOf(restrictInDayField.getText());
                } catch(NumberFormatException xE) {
                    SwingUtilities.invokeLater(() -> {
                        try {
                            e.getDocument().remove(e.getOffset(), e.getLength());
                        } catch(BadLocationException e1) { }
                    });
                    return;
                }
                restrictInDayChanged = true;
                MiscPassCountRestrictionsEditor.this.notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // Every removal counts as a change, including the one done by setText. This is why
                // the loaders clear the flags only after setting text.
                restrictInDayChanged = true;
                MiscPassCountRestrictionsEditor.this.notifyNotifierListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) { }
        });
        restrictInDayField.setBounds(x, y, 70, 20);
        add(restrictInDayField);

        x += 75;
        currentPassInDayCount = new JLabel();
        currentPassInDayCount.setBounds(x, y, 270, 20);
        add(currentPassInDayCount);

        x += 275;
        resetPassInDayCount = new JButton(Common.getStr("Misc.PassRestrictionsEditor.reset"));
        resetPassInDayCount.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The reset writes to the database at once and does not wait for apply, so the
                // user must confirm it first.
                if(Common.askConfirm(MainWindow.get(), Common.getStr("Misc.PassRestrictionsEditor.askConfirmForResetDayPass")))
                    reset("DAY");
            }
        });
        resetPassInDayCount.setBounds(x, y, 100, 20);
        add(resetPassInDayCount);

        y += 25;
        x = 5;

        restrictInMonthCheckBox = new JCheckBox(Common.getStr("Misc.PassRestrictionsEditor.restrictInMonth"));
        restrictInMonthCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRestrictInMonthCheckBoxPressed();
            }
        });
        restrictInMonthCheckBox.setBounds(x, y, 350, 20);
        add(restrictInMonthCheckBox);

        y += 25;
        x = 25;

        monthDefault = Globals.get().getInt("MISC_PASSCNTRESTR_MONDEF");
        restrictInMonthField = new IntTextField(monthDefault == 0 ? null : monthDefault, 11);
        restrictInMonthField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // undo an insertion that leaves the field without a valid integer, as for the day
                // limit: apply would delete the stored month limit and fail to write the new one
                try {
                    Integer.valueOf(restrictInMonthField.getText());
                } catch(NumberFormatException xE) {
                    SwingUtilities.invokeLater(() -> {
                        try {
                            e.getDocument().remove(e.getOffset(), e.getLength());
                        } catch(BadLocationException e1) { }
                    });
                    return;
                }
                restrictInMonthChanged = true;
                MiscPassCountRestrictionsEditor.this.notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // As for the day field, a removal counts as a change even when it comes from
                // setText in a loader.
                restrictInMonthChanged = true;
                MiscPassCountRestrictionsEditor.this.notifyNotifierListeners();
            }

            @Override
            public void changedUpdate(DocumentEvent e) { }
        });
        restrictInMonthField.setBounds(x, y, 70, 20);
        add(restrictInMonthField);

        x += 75;

        currentPassInMonthCount = new JLabel();
        currentPassInMonthCount.setBounds(x, y, 270, 20);
        add(currentPassInMonthCount);

        x += 275;
        resetPassInMonthCount = new JButton(Common.getStr("Misc.PassRestrictionsEditor.reset"));
        resetPassInMonthCount.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(Common.askConfirm(MainWindow.get(), Common.getStr("Misc.PassRestrictionsEditor.askConfirmForResetMonthPass")))
                    reset("MONTH");
            }
        });
        resetPassInMonthCount.setBounds(x, y, 100, 20);
        add(resetPassInMonthCount);

        y += 20;
        x = 5;

        // Called at construction with both checkboxes unselected, so both fields start read-only.
        updateControlsState();
    }

    /**
     * Ties each field's editability and label state to its checkbox. Each reset button needs both
     * a loaded person and a selected checkbox, because reset's UPDATE targets currentPersonalId.
     */
    private void updateControlsState() {
        restrictInDayField.setEditable(restrictInDayCheckBox.isSelected());
        currentPassInDayCount.setEnabled(restrictInDayCheckBox.isSelected());
        resetPassInDayCount.setEnabled(currentPersonalId == -1 ? false : restrictInDayCheckBox.isSelected());

        restrictInMonthField.setEditable(restrictInMonthCheckBox.isSelected());
        currentPassInMonthCount.setEnabled(restrictInMonthCheckBox.isSelected());
        resetPassInMonthCount.setEnabled(currentPersonalId == -1 ? false : restrictInMonthCheckBox.isSelected());
    }

    /**
     * Runs only on a user click. setSelected from code fires no ActionEvent, so the loaders and
     * apply can change the checkbox without marking the day limit changed.
     */
    private void onRestrictInDayCheckBoxPressed() {
        restrictInDayField.setEditable(restrictInDayCheckBox.isSelected());
        currentPassInDayCount.setEnabled(restrictInDayCheckBox.isSelected());
        resetPassInDayCount.setEnabled(currentPersonalId == -1 ? false : restrictInDayCheckBox.isSelected());

        restrictInDayChanged = true;
        notifyNotifierListeners();
    }

    /**
     * Month counterpart of onRestrictInDayCheckBoxPressed. It applies the same control rules and
     * marks only the month limit changed.
     */
    private void onRestrictInMonthCheckBoxPressed() {
        restrictInMonthField.setEditable(restrictInMonthCheckBox.isSelected());
        currentPassInMonthCount.setEnabled(restrictInMonthCheckBox.isSelected());
        resetPassInMonthCount.setEnabled(currentPersonalId == -1 ? false : restrictInMonthCheckBox.isSelected());

        restrictInMonthChanged = true;
        notifyNotifierListeners();
    }

    /**
     * Restarts the period for one existing row of the given type. If the person has no such row,
     * the UPDATE matches nothing, but the label is still rewritten. On a database error the user
     * sees a message and the label keeps its old text.
     */
    private void reset(String restrictionType) {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();

            Date d = new Date();

            // The count goes to zero and the period start becomes today, so the stop date shown
            // below is computed from now.
            connection.update("UPDATE MISC_PASSCNTRESTR " +
                    "SET CURRENT_PASS_COUNT = 0, " +
                    "START_DATE = '" + Common.formatDate(d) + "' " +
                    "WHERE RESTRICTION_TYPE = '" + restrictionType + "' AND PERSONAL_ID = " + currentPersonalId);

            // The stop date is the day after the start. For example, starting on day 15 of month 3
            // gives 16.03; starting on the last day of a month rolls over to day 1 of the next
            // month.
            if(restrictionType.equals("DAY")) {
                Calendar cal = new GregorianCalendar();
                cal.setTime(d);
                cal.add(Calendar.DATE, 1);
                String stopDate = String.format("%02d.%02d.%4d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.YEAR));

                currentPassInDayCount.setText(String.format(Common.getStr("Misc.PassRestrictionsEditor.currentPass"),
                        stopDate, dayRestriction));
            } else if (restrictionType.equals("MONTH")) {
                Calendar cal = new GregorianCalendar();
                cal.setTime(d);
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DATE, 1);
                String stopDate = String.format("%02d.%02d.%4d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.YEAR));

                currentPassInMonthCount.setText(String.format(Common.getStr("Misc.PassRestrictionsEditor.currentPass"),
                        stopDate, monthRestriction));
            }
        } catch(SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            if(connection != null)
                SqlPool.release(connection);
        }
    }

    @Override
    protected void dbToPanelImpl(PersonalDataItem[] currentItems, MainPersonalTree.SelectionKind selectionKind) {
        // These selection kinds do not name a single person, so the panel is cleared. Otherwise
        // the first selected item is the one loaded.
        if(selectionKind.isMultSelection() || selectionKind.isRootPresent() || selectionKind.isSingleEmpDep() ||
                selectionKind.isSingleAutoDep() || selectionKind.isSingleGuestDep())
            setParamsToPanel();
        else
            setParamsToPanel(currentItems[0].id);
    }

    /**
     * Shows defaults with both limits off and no status text. The flags are cleared last because
     * the setText calls above fire the document listeners.
     */
    public void setParamsToPanel() {
        currentPersonalId = -1;
        restrictInDayCheckBox.setSelected(false);
        restrictInMonthCheckBox.setSelected(false);
        restrictInDayField.setText("" + (dayDefault == 0 ? "" : dayDefault));
        restrictInMonthField.setText("" + (monthDefault == 0 ? "" : monthDefault));
        currentPassInDayCount.setText("");
        currentPassInMonthCount.setText("");

        restrictInDayChanged = false;
        restrictInMonthChanged = false;

        updateControlsState();
    }

    /**
     * Resets the controls to "no restriction", then turns on each type that has a row. A person
     * with only a DAY row therefore keeps the month shown as unrestricted.
     */
    public void setParamsToPanel(int personalItemId) {
        currentPersonalId = personalItemId;
        dayRestriction = -1;
        monthRestriction = -1;
        restrictInDayCheckBox.setSelected(false);
        restrictInMonthCheckBox.setSelected(false);
        currentPassInDayCount.setText(Common.getStr("Misc.PassRestrictionsEditor.noRestriction"));
        currentPassInMonthCount.setText(Common.getStr("Misc.PassRestrictionsEditor.noRestriction"));
        restrictInDayField.setText("" + (dayDefault == 0 ? "" : dayDefault));
        restrictInMonthField.setText("" + (monthDefault == 0 ? "" : monthDefault));
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            ResultSet rs = connection.query("SELECT RESTRICTION_TYPE, RESTRICTION, START_DATE, " +
                    "CURRENT_PASS_COUNT " +
                    "FROM MISC_PASSCNTRESTR " +
                    "WHERE PERSONAL_ID = " + personalItemId);

            // Any other RESTRICTION_TYPE value is ignored. If there are duplicate rows of one
            // type, the last one read wins.
            while(rs.next()) {
                String restrictionType = rs.getString("RESTRICTION_TYPE");
                if(restrictionType.equals("DAY")) {
                    restrictInDayCheckBox.setSelected(true);
                    dayRestriction = rs.getInt("RESTRICTION");
                    restrictInDayField.setText(String.valueOf(dayRestriction));

                    Date d = rs.getDate("START_DATE");
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(d);
                    cal.add(Calendar.DATE, 1);
                    String stopDate = String.format("%02d.%02d.%4d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1,
                            cal.get(Calendar.YEAR));

                    // The label shows remaining passes, never below zero. For example, a limit of
                    // 10 with a count of 4 shows 6, and a count of 12 gives -2, which is clamped
                    // to 0.
                    int lastPassCount = dayRestriction - rs.getInt("CURRENT_PASS_COUNT");
                    if(lastPassCount < 0)
                        lastPassCount = 0;

                    currentPassInDayCount.setText(String.format(Common.getStr("Misc.PassRestrictionsEditor.currentPass"),
                            stopDate, lastPassCount));
                } else if(restrictionType.equals("MONTH")) {
                    restrictInMonthCheckBox.setSelected(true);
                    monthRestriction = rs.getInt("RESTRICTION");
                    restrictInMonthField.setText(String.valueOf(monthRestriction));

                    Date d = rs.getDate("START_DATE");
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(d);
                    cal.add(Calendar.MONTH, 1);
                    cal.set(Calendar.DATE, 1);
                    String stopDate = String.format("%02d.%02d.%4d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1,
                            cal.get(Calendar.YEAR));

                    int lastPassCount = monthRestriction - rs.getInt("CURRENT_PASS_COUNT");
                    if(lastPassCount < 0)
                        lastPassCount = 0;

                    currentPassInMonthCount.setText(String.format(Common.getStr("Misc.PassRestrictionsEditor.currentPass"),
                            stopDate, lastPassCount));
                }
            }

            // Cleared here because the setText calls in the loop and above set the flags through
            // the document listeners. On an SQLException this step is skipped.
            restrictInDayChanged = false;
            restrictInMonthChanged = false;

            updateControlsState();
        } catch (SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            if(connection != null)
                SqlPool.release(connection);
        }
    }

    /**
     * Resets the controls to defaults and clears both flags without touching the database or
     * currentPersonalId. A following apply then finds no change and writes nothing.
     */
    public void applyAsNew(int personalItemId) {
        restrictInDayCheckBox.setSelected(false);
        restrictInMonthCheckBox.setSelected(false);
        restrictInDayField.setText("" + (dayDefault == 0 ? "" : dayDefault));
        restrictInMonthField.setText("" + (monthDefault == 0 ? "" : monthDefault));
        currentPassInDayCount.setText(Common.getStr("Misc.PassRestrictionsEditor.noRestriction"));
        currentPassInMonthCount.setText(Common.getStr("Misc.PassRestrictionsEditor.noRestriction"));

        restrictInDayChanged = false;
        restrictInMonthChanged = false;

        updateControlsState();
    }

    /**
     * An empty field unchecks its box so that no row is inserted for it. The changed flag, which
     * emptying the field already set through removeUpdate, still drives the delete.
     */
    public void apply(int personalItemId) {
        if(restrictInDayField.getText().equals(""))
            restrictInDayCheckBox.setSelected(false);
        if(restrictInMonthField.getText().equals(""))
            restrictInMonthCheckBox.setSelected(false);
        updateControlsState();


        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            String query = "";

            // Only the types whose flag is set are deleted. For example, if only the day changed,
            // the MONTH row stays as it is. If both changed, every row of the person goes,
            // whatever its type.
            if(restrictInDayChanged && restrictInMonthChanged) {
                query = "DELETE FROM MISC_PASSCNTRESTR WHERE PERSONAL_ID = " + personalItemId;
            } else if(restrictInDayChanged) {
                query = "DELETE FROM MISC_PASSCNTRESTR WHERE RESTRICTION_TYPE = 'DAY' " +
                        "AND PERSONAL_ID = " + personalItemId;
            } else if(restrictInMonthChanged) {
                query = "DELETE FROM MISC_PASSCNTRESTR WHERE RESTRICTION_TYPE = 'MONTH' " +
                        "AND PERSONAL_ID = " + personalItemId;
            }

            // If neither flag is set the query stays empty and the database is not touched.
            if(!query.equals("")) {
                connection.update(query);

                // A new row is inserted only for a changed type whose box is still checked. An
                // unchecked box leaves the type deleted. If the text does not parse, the insert is
                // skipped and no row of that type remains.
                if(restrictInDayChanged && restrictInDayCheckBox.isSelected()) {
                    int restriction = 0;
                    try {
                        restriction = Integer.parseInt(restrictInDayField.getText());

                        connection.update("INSERT INTO MISC_PASSCNTRESTR (PERSONAL_ID, RESTRICTION_TYPE, " +
                                "RESTRICTION, CURRENT_PASS_COUNT, START_DATE) " +
                                "VALUES " +
                                "(" + personalItemId + ", 'DAY', " + restriction + ", 0, " +
                                "'" + Common.formatDate(new Date()) + "')");
                    } catch(NumberFormatException e) { }
                }

                if(restrictInMonthChanged && restrictInMonthCheckBox.isSelected()) {
                    int restriction = 0;
                    try {
                        restriction = Integer.parseInt(restrictInMonthField.getText());

                        connection.update("INSERT INTO MISC_PASSCNTRESTR (PERSONAL_ID, RESTRICTION_TYPE, " +
                                "RESTRICTION, CURRENT_PASS_COUNT, START_DATE) " +
                                "VALUES " +
                                "(" + personalItemId + ", 'MONTH', " + restriction + ", 0, " +
                                "'" + Common.formatDate(new Date()) + "')");
                    } catch(NumberFormatException e) { }
                }
            }
        } catch(SQLException xE) {
            Common.logException(xE);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        } finally {
            if(connection != null)
                SqlPool.release(connection);
        }
    }

    /**
     * Uses the caller's connection and lets SQLException propagate. The ids are joined into a
     * list, so {5, 9} becomes "(5,9)", and an empty collection gives "()".
     */
    public void deleteFromDb(SqlConnection connection, Collection<Integer> empIds) throws SQLException {
        String empIdsStr = empIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",", "(", ")"));
        connection.update("DELETE FROM MISC_PASSCNTRESTR " +
                "WHERE PERSONAL_ID IN " + empIdsStr);
    }

    /**
     * Wraps the collection form for one id. It takes its own pooled connection, always releases
     * it, and reports a failure to the user instead of throwing.
     */
    public void deleteFromDb(int personalItemId) {
        SqlConnection connection = null;
        try {
            connection = SqlPool.alloc();
            deleteFromDb(connection, Collections.singleton(personalItemId));
        } catch(SQLException sqlException) {
            Common.logException(sqlException);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            if(connection != null)
                SqlPool.release(connection);
        }
    }

    public static boolean isFunctionEnabled() {
        // The feature is on when the global setting MISC_PASSCNTRESTR is any value other than 0.
        return Globals.get().getInt("MISC_PASSCNTRESTR") != 0;
    }
}
