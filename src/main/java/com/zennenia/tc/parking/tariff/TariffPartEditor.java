/*
 * Swing panel that edits one TariffPart: its trimmed name, a list of daytime intervals for each
 * day, and three price rows with S and D values, the first two rows also holding a T value. edit
 * copies a part into the widgets while the suppress flag is raised, so the setText and combo calls
 * made there do not write back. After that, each document or item listener writes the parsed value
 * straight into the part and tells the registered TariffPartEditorListener objects through
 * notifyDataChanged or notifyNameChanged. T and D durations are stored in minutes and shown in
 * hours whenever they divide evenly by 60. The day table chooses which 1-based day's interval list
 * the daytime table shows, and the plus and minus buttons append or delete intervals in that list.
 */
package com.zennenia.tc.parking.tariff;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implements Notifier.Callback so the daytime table can report its own cell edits through call(),
 * which passes them on as onDataChanged.
 */
public class TariffPartEditor extends JPanel implements Notifier.Callback {

    /**
     * Part being edited, or null before the first edit call. Every widget listener dereferences
     * it, and content is kept hidden while it is null, so the user cannot reach those listeners
     * without a part.
     */
    private TariffPart data;

    /**
     * Holds every widget; it stays invisible until edit receives a non-null part.
     */
    private JPanel content;

    private JLabel nameLabel;
    private JTextField nameField;

    /**
     * Row index r of this table stands for day r + 1 in the part's interval holder.
     */
    private TariffDayTable dayTable;
    private JButton addButton;
    private JButton removeButton;

    /**
     * Shows the DaytimeList of the selected day, or nothing when no day is selected.
     */
    private TariffPartDaytimeTable dayTimeTable;
    private JScrollPane dayTimeTablePane;

    /**
     * The T, S and D widgets form three price rows: row one uses the 1 widgets, row two the 2
     * widgets, and row three only s3 and d3, with no T entry. Each T and D field shows a whole
     * number in the unit its combo selects, while the model holds minutes.
     */
    private JLabel t1Label;
    private JTextField t1Field;
    private TimeCombo t1Combo;

    private JTextField s1Field;
    private JLabel s1Label;

    private JTextField d1Field;
    private TimeCombo d1Combo;

    private JLabel t2Label;
    private JTextField t2Field;
    private TimeCombo t2Combo;

    private JTextField s2Field;
    private JLabel s2Label;

    private JTextField d2Field;
    private TimeCombo d2Combo;

    private JLabel t3Label;

    private JTextField s3Field;
    private JLabel s3Label;

    private JTextField d3Field;

    private TimeCombo d3Combo;

    /**
     * Offers two localized items, hour and minute. The unit is found by comparing the selected
     * item with a fresh Common.getStr lookup, so it relies on that lookup returning equal text
     * each time.
     */
    private class TimeCombo extends FilterableComboBox {

        public TimeCombo() {
            addItem(Common.getStr("Parking.TimeCombo.Hour"));
            addItem(Common.getStr("Parking.TimeCombo.Minute"));
        }

        /**
         * Returns false when nothing is selected. The field listeners then apply no factor, which
         * means the value is taken as minutes.
         */
        public boolean isHour() {
            return Common.getStr("Parking.TimeCombo.Hour").equals(getSelectedItem());
        }

        public boolean isMinute() {
            return Common.getStr("Parking.TimeCombo.Minute").equals(getSelectedItem());
        }

        /**
         * Selecting a different item fires the item listeners, so edit calls this only while
         * suppress is raised, keeping the stored value from being rescaled.
         */
        public void setHour() {
            setSelectedItem(Common.getStr("Parking.TimeCombo.Hour"));
        }

        public void setMinute() {
            setSelectedItem(Common.getStr("Parking.TimeCombo.Minute"));
        }
    }

    /**
     * True only while edit is copying a part into the widgets. Every document and item listener
     * returns at once while it is set, so loading neither writes values back, rescales durations
     * nor notifies listeners.
     */
    private boolean suppress;

    /**
     * onDataChanged fires for edits to T, S and D values, units and intervals; onNameChanged fires
     * only for edits to the name field.
     */
    public static interface TariffPartEditorListener {

        public void onDataChanged();

        public void onNameChanged();
    }

    /**
     * Called in registration order; a listener registered twice is called twice.
     */
    private ArrayList<TariffPartEditorListener> listeners = new ArrayList<>();

    /**
     * Builds the whole widget tree but leaves content hidden; edit with a non-null part must be
     * called before anything is shown.
     */
    public TariffPartEditor() {
        super();

        setLayout(new BorderLayout());

        content = new JPanel();
        content.setLayout(new GridBagLayout());

        nameLabel = new JLabel(Common.getStr("Parking.TariffPartEditor.NameLabel"));
        content.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        nameField = new TextFieldWithContextMenu();
        // Every insertion or removal outside loading writes the trimmed text into the part and
        // fires onNameChanged. changedUpdate stays empty because plain-text documents report
        // attribute changes through it, not text.
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if(suppress) return;

                data.setName(nameField.getText().trim());
                notifyNameChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if(suppress) return;

                data.setName(nameField.getText().trim());
                notifyNameChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        content.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // Fixed insets replace the ones TitledBorder would compute: 20 pixels on top leave room
        // for the title, 10 on the other sides.
        TitledBorder border = new TitledBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor())) {
            private Insets insets = new Insets(20, 10, 10, 10);

            @Override
            public Insets getBorderInsets(Component c) {
                return insets;
            }
        };
        border.setTitle(Common.getStr("Parking.TariffPartEditor.DayTimeBorder"));
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBorder(border);

        // Enabled state is managed elsewhere: edit disables it, and the day-table listener enables
        // it only while a day row is selected.
        addButton = new JButton("+");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onAddButtonClicked();
            }
        });
        addButton.setFocusPainted(false);
        // Minimum, preferred and maximum sizes are all 45x15, so with fill NONE GridBagLayout
        // keeps both buttons at exactly that size.
        addButton.setMinimumSize(new Dimension(45, 15));
        addButton.setPreferredSize(new Dimension(45, 15));
        addButton.setMaximumSize(new Dimension(45, 15));
        panel.add(addButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        removeButton = new JButton("-");
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRemoveButtonClicked();
            }
        });
        removeButton.setFocusPainted(false);
        removeButton.setMinimumSize(new Dimension(45, 15));
        removeButton.setPreferredSize(new Dimension(45, 15));
        removeButton.setMaximumSize(new Dimension(45, 15));
        panel.add(removeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        dayTable = new TariffDayTable();
        // Adjusting events are skipped, so the work runs once per finished selection. With no row
        // selected, both buttons are disabled and the daytime table is emptied through
        // setData(null). Row r loads the list for day r + 1, so the first row loads day 1. The
        // daytime selection is cleared so that a later remove cannot use a row index left over
        // from another day's list.
        dayTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if(e.getValueIsAdjusting()) return;

                int selected = dayTable.getSelectedRow();
                if(selected < 0) {
                    addButton.setEnabled(false);
                    removeButton.setEnabled(false);

                    dayTimeTable.setData(null);
                    dayTimeTable.clearSelection();

                    return;
                }

                addButton.setEnabled(true);
                removeButton.setEnabled(true);

                dayTimeTable.setData(data.getDayTimeIntervalHolder().getDaytimelList(selected + 1));
                dayTimeTable.clearSelection();
            }
        });
        dayTable.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        panel.add(dayTable, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        dayTimeTable = new TariffPartDaytimeTable();
        // Edits made inside the daytime table arrive here and are forwarded to editor listeners as
        // onDataChanged.
        dayTimeTable.addTableListener(this::call);
        dayTimeTablePane = new JScrollPane(dayTimeTable);
        // gridwidth 3 lets the table span columns 1 to 3, under the buttons that sit in columns 1
        // and 2.
        panel.add(dayTimeTablePane, new GridBagConstraints(1, 1, 3, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

        content.add(panel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        border = new TitledBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor())) {
            private Insets insets = new Insets(20, 10, 10, 10);

            @Override
            public Insets getBorderInsets(Component c) {
                return insets;
            }
        };
        border.setTitle(Common.getStr("Parking.TariffPartEditor.PriceBorder"));
        panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBorder(border);

        // Price grid columns: 0 row label, 1 T field, 2 T unit, 3 dash, 4 S field, 5 S label, 6 D
        // field, 7 D unit.
        t1Label = new JLabel(Common.getStr("Parking.TariffPartEditor.T1"));
        panel.add(t1Label, new GridBagConstraints(0, 0, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        t1Field = new TextFieldWithContextMenu();
        t1Field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if(suppress) return;

                // Listeners are told before parsing, so they hear of every keystroke, including
                // text that is then rejected and leaves the model unchanged.
                notifyDataChanged();

                try {
                    // Converts the whole number to minutes: "2" with hour selected stores 120,
                    // with minute stores 2. Negative values are dropped, and text that is not an
                    // integer, the empty field included, throws NumberFormatException and is
                    // ignored.
                    int t1 = Integer.parseInt(t1Field.getText().trim());
                    if (t1 < 0) return;

                    if (t1Combo.isHour()) t1 *= 60;
                    data.setT1(t1);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if(suppress) return;

                notifyDataChanged();

                try {
                    int t1 = Integer.parseInt(t1Field.getText().trim());
                    if(t1 < 0) return;

                    if(t1Combo.isHour()) t1 *= 60;
                    data.setT1(t1);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        panel.add(t1Field, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        t1Combo = new TimeCombo();
        // Handles only the SELECTED event of a switch, because one change fires DESELECTED for the
        // old item and SELECTED for the new one.
        t1Combo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(suppress) return;
                if(e.getStateChange() == ItemEvent.DESELECTED) return;

                notifyDataChanged();

                // The field text stays as typed and the stored minutes are rescaled to match it.
                // With field "2" in minutes the model holds 2; switching to hour stores 120, and
                // switching back stores 120 / 60 = 2.
                if (t1Combo.isHour()) data.setT1(data.getT1() * 60);
                else if (t1Combo.isMinute()) data.setT1(data.getT1() / 60);
            }
        });
        panel.add(t1Combo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(new JLabel("-"), new GridBagConstraints(3, 0, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // Same flow as the T fields but without unit conversion: any non-negative double is
        // stored, so "1.5" stores 1.5 and "-1" is dropped.
        s1Field = new TextFieldWithContextMenu();
        s1Field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if(suppress) return;

                notifyDataChanged();
                try {
                    double s1 = Double.parseDouble(s1Field.getText().trim());
                    if (s1 < 0) return;

                    data.setS1(s1);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if(suppress) return;

                notifyDataChanged();
                
                try {
                    double s1 = Double.parseDouble(s1Field.getText().trim());
                    if (s1 < 0) return;

                    data.setS1(s1);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        panel.add(s1Field, new GridBagConstraints(4, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        s1Label = new JLabel(Common.getStr("Parking.TariffPartEditor.S"));
        panel.add(s1Label, new GridBagConstraints(5, 0, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        d1Field = new TextFieldWithContextMenu();
        d1Field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if(suppress) return;

                notifyDataChanged();

                try {
                    int d1 = Integer.parseInt(d1Field.getText().trim());
                    // Unlike T, zero is rejected as well as negatives, so D only ever receives
                    // positive values from this field; "3" with hour selected stores 180.
                    if(d1 <= 0) return;

                    if(d1Combo.isHour()) d1 *= 60;
                    data.setD1(d1);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if(suppress) return;

                notifyDataChanged();
                
                try {
                    int d1 = Integer.parseInt(d1Field.getText().trim());
                    if(d1 <= 0) return;

                    if(d1Combo.isHour()) d1 *= 60;
                    data.setD1(d1);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        panel.add(d1Field, new GridBagConstraints(6, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        d1Combo = new TimeCombo();
        // Same rescaling as t1Combo: switching to hour multiplies the stored D by 60 and switching
        // to minute divides by 60.
        d1Combo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(suppress) return;
                if(e.getStateChange() == ItemEvent.DESELECTED) return;

                notifyDataChanged();
                
                if (d1Combo.isHour()) data.setD1(data.getD1() * 60);
                else if (d1Combo.isMinute()) data.setD1(data.getD1() / 60);
            }
        });
        panel.add(d1Combo, new GridBagConstraints(7, 0, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        t2Label = new JLabel(Common.getStr("Parking.TariffPartEditor.T2"));
        panel.add(t2Label, new GridBagConstraints(0, 1, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        // Second-row T value, parsed, checked and converted exactly as t1Field is, using t2Combo
        // for the unit.
        t2Field = new TextFieldWithContextMenu();
        t2Field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if(suppress) return;
                
                notifyDataChanged();

                try {
                    int t2 = Integer.parseInt(t2Field.getText().trim());
                    if (t2 < 0) return;

                    if (t2Combo.isHour()) t2 *= 60;
                    data.setT2(t2);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if(suppress) return;
                
                notifyDataChanged();
                
                try {
                    int t2 = Integer.parseInt(t2Field.getText().trim());
                    if (t2 < 0) return;

                    if (t2Combo.isHour()) t2 *= 60;
                    data.setT2(t2);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        panel.add(t2Field, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        t2Combo = new TimeCombo();
        // Rescales the stored T2 on a unit switch, as t1Combo does for T1.
        t2Combo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(suppress) return;
                if(e.getStateChange() == ItemEvent.DESELECTED) return;

                notifyDataChanged();
                
                if (t2Combo.isHour()) data.setT2(data.getT2() * 60);
                else if (t2Combo.isMinute()) data.setT2(data.getT2() / 60);
            }
        });
        panel.add(t2Combo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        panel.add(new JLabel("-"), new GridBagConstraints(3, 1, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // Second-row S value; non-negative doubles are stored, other text is ignored.
        s2Field = new TextFieldWithContextMenu();
        s2Field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if(suppress) return;
                
                notifyDataChanged();
                try {
                    double s2 = Double.parseDouble(s2Field.getText().trim());
                    if (s2 < 0) return;

                    data.setS2(s2);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if(suppress) return;
                
                notifyDataChanged();
                try {
                    double s2 = Double.parseDouble(s2Field.getText().trim());
                    if (s2 < 0) return;

                    data.setS2(s2);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        panel.add(s2Field, new GridBagConstraints(4, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        s2Label = new JLabel(Common.getStr("Parking.TariffPartEditor.S"));
        panel.add(s2Label, new GridBagConstraints(5, 1, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // Second-row D value; only positive integers are accepted, multiplied by 60 when d2Combo
        // shows hours.
        d2Field = new TextFieldWithContextMenu();
        d2Field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if(suppress) return;
                
                notifyDataChanged();

                try {
                    int d2 = Integer.parseInt(d2Field.getText().trim());
                    if (d2 <= 0) return;

                    if (d2Combo.isHour()) d2 *= 60;
                    data.setD2(d2);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if(suppress) return;
                
                notifyDataChanged();
                
                try {
                    int d2 = Integer.parseInt(d2Field.getText().trim());
                    if (d2 <= 0) return;

                    if (d2Combo.isHour()) d2 *= 60;
                    data.setD2(d2);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        panel.add(d2Field, new GridBagConstraints(6, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        d2Combo = new TimeCombo();
        // Rescales the stored D2 on a unit switch, as d1Combo does for D1.
        d2Combo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(suppress) return;
                if(e.getStateChange() == ItemEvent.DESELECTED) return;

                notifyDataChanged();
                
                if (d2Combo.isHour()) data.setD2(data.getD2() * 60);
                else if (d2Combo.isMinute()) data.setD2(data.getD2() / 60);
            }
        });
        panel.add(d2Combo, new GridBagConstraints(7, 1, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // Row three has the T3 label and the dash but no T field or unit combo, so columns 1 and 2
        // stay empty in this row.
        t3Label = new JLabel(Common.getStr("Parking.TariffPartEditor.T3"));
        panel.add(t3Label, new GridBagConstraints(0, 2, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        panel.add(new JLabel("-"), new GridBagConstraints(3, 2, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // Third-row S value, handled like s1Field.
        s3Field = new TextFieldWithContextMenu();
        s3Field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if(suppress) return;
                
                notifyDataChanged();
                try {
                    double s3 = Double.parseDouble(s3Field.getText().trim());
                    if (s3 < 0) return;

                    data.setS3(s3);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if(suppress) return;
                
                notifyDataChanged();
                try {
                    double s3 = Double.parseDouble(s3Field.getText().trim());
                    if (s3 < 0) return;

                    data.setS3(s3);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        panel.add(s3Field, new GridBagConstraints(4, 2, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        s3Label = new JLabel(Common.getStr("Parking.TariffPartEditor.S"));
        panel.add(s3Label, new GridBagConstraints(5, 2, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        // Third-row D value; only positive integers are accepted, converted to minutes through
        // d3Combo.
        d3Field = new TextFieldWithContextMenu();
        d3Field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                if(suppress) return;
                
                notifyDataChanged();

                try {
                    int d3 = Integer.parseInt(d3Field.getText().trim());
                    if (d3 <= 0) return;

                    if (d3Combo.isHour()) d3 *= 60;
                    data.setD3(d3);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if(suppress) return;
                
                notifyDataChanged();

                try {
                    int d3 = Integer.parseInt(d3Field.getText().trim());
                    if (d3 <= 0) return;

                    if (d3Combo.isHour()) d3 *= 60;
                    data.setD3(d3);
                } catch (NumberFormatException e1) {

                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });
        panel.add(d3Field, new GridBagConstraints(6, 2, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        d3Combo = new TimeCombo();
        // Rescales the stored D3 on a unit switch, as d1Combo does for D1.
        d3Combo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(suppress) return;
                if(e.getStateChange() == ItemEvent.DESELECTED) return;

                notifyDataChanged();
                
                if (d3Combo.isHour()) data.setD3(data.getD3() * 60);
                else if (d3Combo.isMinute()) data.setD3(data.getD3() / 60);
            }
        });
        panel.add(d3Combo, new GridBagConstraints(7, 2, 1, 1, 0.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        content.add(panel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        add(content, BorderLayout.CENTER);
        // Hidden until edit receives a part, so no listener can run while data is null.
        content.setVisible(false);
    }

    /**
     * No duplicate check, so adding the same listener twice makes it run twice per change.
     */
    public void addEditorListener(TariffPartEditorListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes one registration, the first equal entry, and does nothing if the listener is not
     * registered.
     */
    public void removeEditorListener(TariffPartEditorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterates the ArrayList directly, so a listener must not add or remove editor listeners from
     * inside its callback, or the for-each loop throws ConcurrentModificationException.
     */
    private void notifyDataChanged() {
        for (TariffPartEditorListener l : listeners) {
            l.onDataChanged();
        }
    }

    private void notifyNameChanged() {
        for (TariffPartEditorListener l : listeners) {
            l.onNameChanged();
        }
    }

    /**
     * Works only while a day row is selected; the button is also disabled otherwise.
     */
    private void onAddButtonClicked() {
        int selected = dayTable.getSelectedRow();
        if (selected < 0) return;

        int day = selected + 1;
        TariffPartDaytimeHolder.DaytimeList list = data.getDayTimeIntervalHolder().getDaytimelList(day);

        // The new interval runs from minute 0 to 24 * 60 - 1 = 1439, the last minute of the day,
        // so it covers the whole day until the user narrows it in the table.
        list.add(new TariffPartDaytimeHolder.Daytime(0, 24 * 60 - 1));

        // The table is refreshed before selecting, so the new row exists. The last row index is
        // size - 1; a third interval becomes row 2.
        dayTimeTable.updateData();

        dayTimeTable.setRowSelectionInterval(list.size() - 1, list.size() - 1);

        notifyDataChanged();
    }

    /**
     * getSelectedRow returns -1 when no day is selected, which makes day 0 here.
     */
    private void onRemoveButtonClicked() {
        int day = dayTable.getSelectedRow() + 1;
        if (day == 0) return;

        int selected = dayTimeTable.getSelectedRow();
        if (selected < 0) return;

        TariffPartDaytimeHolder.DaytimeList list = data.getDayTimeIntervalHolder().getDaytimelList(day);
        // Uses the daytime table's selected row as the list index.
        list.remove(selected);

        // Refreshes the table, then clears its selection so the same row index is not removed
        // again by a second click.
        dayTimeTable.updateData();
        dayTimeTable.clearSelection();

        notifyDataChanged();
    }

    /**
     * A null part only hides content and returns; the widgets keep the previous part's values but
     * cannot be reached.
     */
    public void edit(TariffPart data) {
        this.data = data;

        if(this.data == null) {
            content.setVisible(false);
            return;
        }
        
        // Raised before any widget is touched; every setText and setSelectedItem below would
        // otherwise write back into the part or notify listeners.
        suppress = true;
        nameField.setText(this.data.getName());

        addButton.setEnabled(false);
        removeButton.setEnabled(false);

        // When a row was selected, this runs the day-table listener, which empties the daytime
        // table, so no interval list from the previous part stays visible.
        dayTable.clearSelection();

        // A duration divisible by 60 is shown in hours, otherwise in minutes: 120 shows "2" hours,
        // 90 shows "90" minutes, and 0 shows "0" hours. The combo is set before the text so the
        // pair matches when loading ends.
        int t1 = this.data.getT1();
        if (t1 % 60 == 0) {
            t1Combo.setHour();
            t1Field.setText(String.valueOf(t1 / 60));
        } else {
            t1Combo.setMinute();
            t1Field.setText(String.valueOf(t1));
        }

        int t2 = this.data.getT2();
        if (t2 % 60 == 0) {
            t2Combo.setHour();
            t2Field.setText(String.valueOf(t2 / 60));
        } else {
            t2Combo.setMinute();
            t2Field.setText(String.valueOf(t2));
        }

        // String.valueOf(double) always shows a decimal point, so a price of 2 appears as "2.0".
        s1Field.setText(String.valueOf(this.data.getS1()));
        s2Field.setText(String.valueOf(this.data.getS2()));
        s3Field.setText(String.valueOf(this.data.getS3()));

        int d1 = this.data.getD1();
        if (d1 % 60 == 0) {
            d1Combo.setHour();
            d1Field.setText(String.valueOf(d1 / 60));
        } else {
            d1Combo.setMinute();
            d1Field.setText(String.valueOf(d1));
        }

        int d2 = this.data.getD2();
        if (d2 % 60 == 0) {
            d2Combo.setHour();
            d2Field.setText(String.valueOf(d2 / 60));
        } else {
            d2Combo.setMinute();
            d2Field.setText(String.valueOf(d2));
        }

        int d3 = this.data.getD3();
        if (d3 % 60 == 0) {
            d3Combo.setHour();
            d3Field.setText(String.valueOf(d3 / 60));
        } else {
            d3Combo.setMinute();
            d3Field.setText(String.valueOf(d3));
        }

        // content is shown only after every field is filled, and suppress is lowered last, so only
        // edits made by the user after loading reach the part.
        content.setVisible(true);

        suppress = false;
    }

    @Override
    public Dimension getPreferredSize() {
        Container parent = getParent();
        if (parent == null) return new Dimension(0, 0);

        return new Dimension(2 * parent.getWidth() / 3, 330);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public void call() {
        notifyDataChanged();
    }
}
