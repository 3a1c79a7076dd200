package com.zennenia.tc.Integration.KeyGuard;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.DayTimeFieldValidator;
import com.zennenia.tc.ui.ToolButton;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.MaskFormatter;

public class KeyGuardTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, EntityNotifier.Callback<String> {

    private TimeZonesPanel timeZonesPanel;

    private final boolean canEdit = ActiveUser.getFlag("USER_T_KEYGUARD_EDIT");

    private class TimeZonesPanel extends JPanel {

        TimeZonesTablePanel tzTablePanel;
        TimeZonesSettingsButtonsPanel tzSettingsButtonsPanel;

        private class TimeZonesSettingsPanel extends JPanel {

            public static final int MAX_INTERVALS = 10;

            JLabel lName = new JLabel(Common.getStr("KeyGuard.TimeZonesSettingsPanel.lName.Text"));
            JTextField tfName = new TextFieldWithContextMenu();
            TzIntervalButtonsPanel tzIntervalButtonsPanel = new TzIntervalButtonsPanel();
            JPanel tzIntervalsPanel = new JPanel();
            ArrayList<TzIntervalPanel> intervals;
            EmptyValidator nameValidator;

            public TimeZonesSettingsPanel() {
                tzIntervalsPanel.setLayout(new BoxLayout(tzIntervalsPanel, BoxLayout.Y_AXIS));
                intervals = new ArrayList<TzIntervalPanel>();
                nameValidator = new EmptyValidator(23);
                nameValidator.bindTo(tfName);

                tfName.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        // Action keys such as arrows and function keys do not edit the text, so
                        // they do not enable the save buttons.
                        if (!e.isActionKey()) {
                            tzSettingsButtonsPanel.enableButtons(true);
                        }
                    }
                });

                JPanel namePanel = new JPanel();
                namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
                namePanel.add(Box.createHorizontalStrut(5));
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(lName);
                namePanel.add(Box.createHorizontalStrut(1));
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(tfName);
                namePanel.add(Box.createHorizontalGlue());
                namePanel.add(Box.createHorizontalStrut(1));

                JPanel topPanel = new JPanel();
                // A large maximum width combined with a capped height keeps the top area from
                // taking up vertical space in the BorderLayout.
                topPanel.setMaximumSize(new Dimension(9999, 100));
                topPanel.setLayout(new GridBagLayout());
                GridBagConstraints gbc = new GridBagConstraints();

                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.insets.top = 10;
                gbc.insets.bottom = 20;
                gbc.insets.left = 15;
                gbc.insets.right = 3;
                gbc.fill = GridBagConstraints.NONE;
                gbc.anchor = GridBagConstraints.EAST;
                topPanel.add(lName, gbc);

                gbc.gridx = 1;
                gbc.gridy = 0;
                gbc.insets.top = 10;
                gbc.insets.bottom = 20;
                gbc.insets.left = 0;
                gbc.insets.right = 15;
                gbc.weightx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.anchor = GridBagConstraints.WEST;
                topPanel.add(tfName, gbc);

                gbc.gridx = 0;
                gbc.gridy = 1;
                gbc.insets.top = 0;
                gbc.insets.bottom = 15;
                gbc.insets.left = 15;
                gbc.insets.right = 15;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.EAST;
                gbc.gridwidth = 2;

                topPanel.add(tzIntervalButtonsPanel, gbc);

                setLayout(new BorderLayout());
                add(topPanel, BorderLayout.NORTH);
                add(tzIntervalsPanel, BorderLayout.CENTER);

                // The repaint is deferred until after construction, so the layout is refreshed
                // once the panel is realised.
                SwingUtilities.invokeLater(() -> tzIntervalsPanel.updateUI());

                if (!canEdit) {
                    Common.enableComponents(this, false);
                }
            }

            public void updateData(TzOverviewData tod) {
                // Clearing first means a failed or skipped load never shows intervals from the
                // previously selected time zone.
                clearData();

                // Ids below 1 mean nothing has been selected or the time zone has not been saved,
                // so the form is left empty. The form is also left empty when the server is
                // disconnected.
                if (tod != null && tod.getId() >= 1 && Server.get().isConnected()) {
                    tfName.setText(tod.getName());
                    SqlConnection sqlConnection = SqlPool.alloc();
                    ResultSet resultSet;

                    try {
                        resultSet = sqlConnection.query("SELECT * FROM KR_KG_TZ WHERE TYPE='INTERVAL' AND PARENT_ID=" + tod.getId() + " ORDER BY ID ASC");
                        // The limit is checked after next(), so at most MAX_INTERVALS rows are
                        // loaded and any further rows in the result are ignored.
                        while (resultSet.next() && intervals.size() < MAX_INTERVALS) {
                            TzIntervalPanel tip = new TzIntervalPanel(tod.getId());
                            tip.setId(resultSet.getInt("ID"));
                            tip.setStartTime(resultSet.getInt("INTERVAL_START_HOUR"), resultSet.getInt("INTERVAL_START_MIN"));
                            tip.setEndTime(resultSet.getInt("INTERVAL_END_HOUR"), resultSet.getInt("INTERVAL_END_MIN"));
                            // valueOf throws IllegalArgumentException for a stored type that has
                            // no matching enum constant. That exception is not a SQLException, so
                            // it escapes this catch, although the connection is still released in
                            // finally.
                            tip.setIntervalType(KgUtils.INTERVAL_TYPE.valueOf(resultSet.getString("INTERVAL_TYPE")));

                            // This removal must drop the panel from both the intervals list and
                            // the container, because getIntervals and the validators read only the
                            // list.
                            tip.addRemoveButtonAction(action -> {
                                intervals.remove(tip);
                                tzIntervalsPanel.remove(tip);
                                tzIntervalsPanel.updateUI();
                                tzSettingsButtonsPanel.enableButtons(true);
                            });

                            intervals.add(tip);
                            tzIntervalsPanel.add(tip);
                            // Loaded rows follow the edit permission. Rows added through the add
                            // button do not call this, but the whole settings panel is already
                            // disabled when editing is not allowed.
                            Common.enableComponents(tip, canEdit);
                            tip.setVisible(true);
                        }

                        // Buttons are disabled after loading because filling the fields from the
                        // database is not a user edit. This has to come after the loop, in case
                        // any listener fired while the fields were populated.
                        tzSettingsButtonsPanel.enableButtons(false);

                        // The panel is refreshed on the event thread after all rows have been
                        // added, rather than once per row.
                        SwingUtilities.invokeLater(() -> tzIntervalsPanel.updateUI());
                    } catch (SQLException xEx) {
                        Common.logException(xEx);
                    } finally {
                        SqlPool.release(sqlConnection);
                    }
                } else {
                    tzSettingsButtonsPanel.enableButtons(false);
                }
            }

            public void clearData() {
                tfName.setText(null);
                intervals.clear();
                tzIntervalsPanel.removeAll();
                // The update is deferred so that the container is revalidated after removeAll,
                // even when clearData is followed straight away by new additions.
                SwingUtilities.invokeLater(() -> tzIntervalsPanel.updateUI());
            }

            /**
             * This returns false at the first row whose start or end field fails its validator. An
             * empty list passes.
             */
            public boolean validateTime() {
                for (TzIntervalPanel tip : intervals) {
                    if (!tip.validateTime()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * This checks only the order within each row. Overlaps between different rows are not
             * checked.
             */
            public boolean validateTimeSpans() {
                for (TzIntervalPanel tip : intervals) {
                    if (!tip.validateTimeSpan()) {
                        return false;
                    }
                }
                return true;
            }

            public boolean validateName() {
                return nameValidator.validate();
            }

            public String getTzName() {
                // The name is trimmed, so leading and trailing spaces are never passed on as part
                // of the name.
                return tfName.getText().trim();
            }

            public List<TzIntervalData> getIntervals() {
                List<TzIntervalData> result = new ArrayList<>();
                for (TzIntervalPanel tip : intervals) {
                    String startTime = tip.getStartTime();
                    String endTime = tip.getEndTime();
                    result.add(new TzIntervalData(
                            tip.getId(),
                            tip.getIntervalType(),
                            Integer.valueOf(startTime.substring(0, 2)),
                            Integer.valueOf(startTime.substring(3)),
                            Integer.valueOf(endTime.substring(0, 2)),
                            Integer.valueOf(endTime.substring(3)),
                            tip.getParentId()
                    ));
                }
                return result;
            }

            private class TzIntervalButtonsPanel extends JPanel {
                private ToolButton bAddInterval;

                public TzIntervalButtonsPanel() {
                    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                    add(Box.createHorizontalGlue());
                    add(Box.createHorizontalStrut(5));
                    bAddInterval = new ToolButton("add-item");

                    bAddInterval.setFocusPainted(false);
                    bAddInterval.setMinimumSize(new Dimension(50, 30));
                    bAddInterval.setPreferredSize(new Dimension(50, 30));
                    bAddInterval.setMaximumSize(new Dimension(50, 30));

                    bAddInterval.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Adding is silently ignored once MAX_INTERVALS rows exist, which
                            // keeps the form within the same cap used when loading.
                            if (intervals.size() < MAX_INTERVALS) {
                                // A new row takes its parent from the time zone currently selected
                                // in the table, and it keeps id -1 until it has been saved.
                                TzIntervalPanel tip = new TzIntervalPanel(timeZonesPanel.tzTablePanel.getSelectedTimeZoneId());
                                tip.addRemoveButtonAction(action -> {
                                    intervals.remove(tip);
                                    tzIntervalsPanel.remove(tip);
                                    tzIntervalsPanel.updateUI();
                                    tzSettingsButtonsPanel.enableButtons(true);
                                });
                                intervals.add(tip);
                                tzIntervalsPanel.add(tip);
                                tzIntervalsPanel.updateUI();
                                tip.setVisible(true);
                                tzSettingsButtonsPanel.enableButtons(true);
                            }
                        }
                    });

                    add(bAddInterval);
                    add(Box.createHorizontalStrut(5));
                }
            }

            public class TzIntervalPanel extends JPanel {
                private FilterableComboBox cbType;
                private JLabel lStart;
                private FlexibleTextField tfStart;
                private JLabel lEnd;
                private FlexibleTextField tfEnd;
                private ToolButton bRemoveInterval;
                private JPanel mainPanel;
                private DayTimeFieldValidator startTimeValidator;
                private DayTimeFieldValidator endTimeValidator;
                private KeyListener keyListener;
                private int id = -1;
                private int parentId = -1;
                private boolean suppressCbTypeListener = false;

                public TzIntervalPanel(int parentId) {
                    this.parentId = parentId;

                    MaskFormatter xTimeFormatter = null;
                    try {
                        xTimeFormatter = new MaskFormatter("##:##");
                        // With '0' as the placeholder, a partially typed time such as "1_:__"
                        // reads as a full "10:00" rather than containing blanks.
                        xTimeFormatter.setPlaceholderCharacter('0');
                    } catch (Exception xE) {
                        Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + xE);
                    }

                    cbType = new FilterableComboBox();
                    for (KgUtils.INTERVAL_TYPE intervalType : KgUtils.INTERVAL_TYPE.values()) {
                        cbType.addItem(intervalType);
                    }
                    cbType.setSelectedIndex(0);
                    cbType.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mousePressed(MouseEvent e) {
                            super.mousePressed(e);
                            tzSettingsButtonsPanel.enableButtons(true);
                        }
                    });
                    cbType.addItemListener(new ItemListener() {
                        @Override public void itemStateChanged(ItemEvent e) {
                            if (!suppressCbTypeListener) {
                                tzSettingsButtonsPanel.enableButtons(true);
                            }
                        }
                    });

                    lStart = new JLabel(Common.getStr("KeyGuard.TzIntervalPanel.lStart.Text"));
                    lEnd = new JLabel(Common.getStr("KeyGuard.TzIntervalPanel.lEnd.Text"));
                    tfStart = new FlexibleTextField(xTimeFormatter);
                    tfStart.setValue("00:00");
                    tfStart.setCycleSelectionMode(true);
                    tfStart.setGainedFocusSelectionMode(true);

                    tfEnd = new FlexibleTextField(xTimeFormatter);
                    tfEnd.setValue("00:00");
                    tfEnd.setCycleSelectionMode(true);
                    tfEnd.setGainedFocusSelectionMode(true);

                    bRemoveInterval = new ToolButton("smallclose");
                    bRemoveInterval.setText(Common.getStr("KeyGuard.Buttons.Remove.Text"));
                    bRemoveInterval.setFocusPainted(false);
                    bRemoveInterval.setPreferredSize(new Dimension(16, 16));
                    // This listener only hides the row. The listener added through
                    // addRemoveButtonAction is what actually removes the row from the list and
                    // from the layout.
                    bRemoveInterval.addActionListener(e -> bRemoveInterval.getParent().setVisible(false));

                    startTimeValidator = new DayTimeFieldValidator();
                    startTimeValidator.bindTo(tfStart);
                    endTimeValidator = new DayTimeFieldValidator();
                    endTimeValidator.bindTo(tfEnd);

                    keyListener = new KeyAdapter() {
                        @Override
                        public void keyPressed(KeyEvent e) {
                            if (!e.isActionKey()) {
                                tzSettingsButtonsPanel.enableButtons(true);
                            }
                        }
                    };
                    tfStart.addKeyListener(keyListener);
                    tfEnd.addKeyListener(keyListener);

                    mainPanel = new JPanel();
                    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

                    mainPanel.add(Box.createHorizontalStrut(5));
                    mainPanel.add(cbType);
                    mainPanel.add(Box.createHorizontalStrut(10));
                    mainPanel.add(lStart);
                    mainPanel.add(Box.createHorizontalStrut(5));
                    mainPanel.add(tfStart);
                    mainPanel.add(Box.createHorizontalStrut(10));
                    mainPanel.add(lEnd);
                    mainPanel.add(Box.createHorizontalStrut(5));
                    mainPanel.add(tfEnd);
                    mainPanel.add(Box.createHorizontalStrut(10));
                    JPanel buttonPanel = new JPanel();
                    buttonPanel.setMaximumSize(new Dimension(18, 18));
                    buttonPanel.setLayout(new BorderLayout());
                    buttonPanel.add(bRemoveInterval, BorderLayout.CENTER);
                    mainPanel.add(buttonPanel);

                    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

                    add(mainPanel);
                    add(Box.createVerticalStrut(5));
                }

                public void addRemoveButtonAction(ActionListener al) {
                    bRemoveInterval.addActionListener(al);
                }

                public boolean validateTime() {
                    return startTimeValidator.validate() && endTimeValidator.validate();
                }

                public boolean validateTimeSpan() {
                    try {
                        // The pattern is "HH", so hours 00 to 23 are parsed, and a value such as
                        // 24:00 fails here.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
                        LocalTime startTime = LocalTime.parse(tfStart.getText(), formatter);
                        LocalTime endTime = LocalTime.parse(tfEnd.getText(), formatter);

                        // Start equal to end passes, and only start after end fails. For example,
                        // 09:00 to 09:00 is accepted, but 18:00 to 08:00 is rejected, so an
                        // interval cannot wrap past midnight.
                        if (startTime.compareTo(endTime) > 0) {
                            return false;
                        }

                        return true;
                    } catch (DateTimeParseException xEx) {
                        Common.logException(xEx);
                    }
                    return false;
                }

                public int getParentId() {
                    return parentId;
                }

                public void setParentId(int parentId) {
                    this.parentId = parentId;
                }

                public void setIntervalType(KgUtils.INTERVAL_TYPE type) {
                    // The flag stops a programmatic selection from marking the form as changed. It
                    // must be reset afterwards, or later user choices would be ignored.
                    suppressCbTypeListener = true;
                    cbType.setSelectedItem(type);
                    suppressCbTypeListener = false;
                }

                public void setStartTime(int h, int m) {
                    tfStart.setText(String.format("%02d:%02d", h, m));
                }

                public void setEndTime(int h, int m) {
                    tfEnd.setText(String.format("%02d:%02d", h, m));
                }

                public void setId(int id) {
                    this.id = id;
                }

                public KgUtils.INTERVAL_TYPE getIntervalType() {
                    return (KgUtils.INTERVAL_TYPE)(cbType.getSelectedItem());
                }

                public String getStartTime() {
                    return tfStart.getText().trim();
                }

                public String getEndTime() {
                    return tfEnd.getText().trim();
                }

                public int getId() {
                    return id;
                }

                @Override
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) {
                        return new Dimension(0, 0);
                    }
                    return new Dimension(parent.getWidth(), 25);
                }

                @Override
                public Dimension getMaximumSize() {
                    return getPreferredSize();
                }

                public void clearData() {
                    // Resetting selects MONDAY without marking the form dirty and sets id to 0.
                    // Both times are set to 00:00.
                    setIntervalType(KgUtils.INTERVAL_TYPE.MONDAY);
                    setId(0);
                    setStartTime(0, 0);
                    setEndTime(0, 0);
                }

            }
        }
    }

}
