/*
 * Runs a checkpoint tab for vehicles: device log events from the subscribed access points are
 * parsed, matched to employees, and collected into a group waiting at the gate, shown in a list
 * with green and red lamp outputs. A guard's card read, or the access button, either opens the
 * gate or, by a random draw, first asks for an inspection; the deny button and a per-second
 * countdown end the wait instead. Once opened, the group is copied into lastAccessGroup, whose
 * pass records addLogs later sends to the server. The group list, current access point, countdown
 * and inspection flag are shared by all these paths, and countLock guards the countdown and the
 * clears.
 */
package com.zennenia.tc.misc.marskpp;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.logdb.LogFormatterInPlace;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.ui.ColorHandler.BackgroundColor;
import com.zennenia.tc.tools.ui.ColorHandler.BorderColor;
import com.zennenia.tc.tools.ui.ColorHandler.ForegroundColor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TimerTask;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Acts both as the tab's panel and as the listener that receives device events for the access
 * points in apMask.
 */
public class MarsKppTab extends MainWindowTab implements DevEventListener {
    public static String ICON_NAME = "icon-car.png";
    public static String ICON_TEXT = Common.getStr("Misc.MarsKpp.MarsKppTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("Misc.MarsKpp.MarsKppTab.Title");

    public static final Font NORMAL_FONT = Common.getDefaultFont().deriveFont(12.0f);
    public static final Font BOLD_FONT = Common.getDefaultFont().deriveFont(Font.BOLD, 12.0f);
    public static final Font INSPECTION_FONT = Common.getDefaultFont().deriveFont(Font.BOLD, 54.0f);


    /**
     * Seconds left in the current wait; 0 means no wait is running, and only the step from 1 to 0
     * in onTimer ends a wait.
     */
    private int countdownValue = 0;
    /**
     * Guards countdownValue and the clearing or first filling of empRows and currentAp, done by
     * addRow, onTimer, setTimer and resetTimer.
     */
    private final Object countLock = new Object();

    private JList empList;
    private EmpListModel empListModel;
    private JScrollPane scrollList;
    private JLabel inspectionLabel;
    private LineBorder successBorder;
    private LineBorder errorBorder;

    private JButton accessPassBtn;
    private JButton deniedPassBtn;

    private ApMask apMask;
    private LogFilter logFilter;
    private DbLogParser logParser;
    private LogFormatterInPlace logFormatter;


    /**
     * The three lamp methods send nothing while this is -1, so any clear must come after the lamps
     * are switched off.
     */
    private int currentAp = -1; //ID открытой двери, -1 если нет

    private int ruleGuardId;   //ID правила с охраной
    private int ruleEmpsId;    //ID правила с сотрудниками

    private int timeFirstTimer;    //время ожидания подтверждения проезда (сек)
    private int timeSecondTimer;    //время ожидания решение охранника (сек)
    private int probPercent;   //вероятность выборочной проверки (%)
    private int greenPort;     //номер выхода для зеленой лампы
    private int redPort;     //номер выхода для красной лампы
    private int inspectionPort;     //номер выхода для сигнала проверки

    /**
     * While true, new employee reads are not added to the group, and the next guard read or access
     * click opens the gate without a new draw.
     */
    private boolean inspectionMode = false;   //признак "ожидаем решение охранника"

    /**
     * Group currently waiting at the gate, read directly by the list model; every row has the
     * direction of the first row and no two rows share a key.
     */
    private ArrayList<EmpRow> empRows;
    /**
     * Refilled from empRows when the gate opens; used by addLogs and by onLog to spot a member of
     * that group reading again.
     */
    private ArrayList<EmpRow> lastAccessGroup; //последняя пропущенная группа


    @Override
    public JPanel getTabPanel() {
        return this;
    }

    @Override
    public void onFocusGet() {
    }

    @Override
    public void onFocusLost() {
    }

    @Override
    public boolean isTabDataModified() {
        // Nothing on this tab is edited, so there is never anything to save or discard.
        return false;
    }

    @Override
    public void discardChanges() {
    }

    public MarsKppTab() {
        init();
    }

    private void init() {
        setLayout(new BorderLayout());

        empRows = new ArrayList<EmpRow>();
        lastAccessGroup = new ArrayList<EmpRow>();

        logFilter = new LogFilter();
        // Parser, filter and formatter form a chain: parsed records go to the filter, and what it
        // passes reaches the formatter, whose isDataAvail onLog later checks.
        logFilter.loadFilter("MARS_KPP");

        logParser = new DbLogParser();
        logParser.setEventDispatcher2(logFilter);

        logFormatter = new LogFormatterInPlace();
        logFilter.setLogEventDispatcher(logFormatter);

        successBorder = new LineBorder(ForegroundColor.SUCCESS.getColor(), 2);
        errorBorder = new LineBorder(BorderColor.ERROR.getColor(), 2);

        inspectionLabel = new JLabel(Common.getStr("Misc.MarsKpp.MarsKppTab.Inspection"));
        inspectionLabel.setPreferredSize(new Dimension(1000, 200));
        inspectionLabel.setHorizontalAlignment(JLabel.CENTER);
        inspectionLabel.setFont(INSPECTION_FONT);
        inspectionLabel.setForeground(ForegroundColor.ERROR.getColor());
        inspectionLabel.setVisible(false);

        empListModel = new EmpListModel();
        empList = new JList<EmpRow>(empListModel);
        empList.setFont(NORMAL_FONT);
        empList.setCellRenderer(new EmpListCellRenderer());
        empList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollList = new JScrollPane(empList);
        scrollList.setVisible(true);

        JPanel xCenterPanel = new JPanel(new BorderLayout());
        xCenterPanel.add(inspectionLabel, BorderLayout.NORTH);
        xCenterPanel.add(scrollList, BorderLayout.CENTER);
        add(xCenterPanel, BorderLayout.CENTER);

        JPanel xBottomPanel = new JPanel(new GridLayout(1, 2));
        xBottomPanel.setPreferredSize(new Dimension(1000, 50));
        add(xBottomPanel, BorderLayout.SOUTH);

        accessPassBtn = new JButton(Common.getStr("Misc.MarsKpp.MarsKppTab.AccessPass"));
        accessPassBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onAccessPassBtnClick();
            }
        });
        xBottomPanel.add(accessPassBtn);

        deniedPassBtn = new JButton(Common.getStr("Misc.MarsKpp.MarsKppTab.DeniedPass"));
        deniedPassBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDeniedPassBtnClick();
            }
        });
        xBottomPanel.add(deniedPassBtn);

        apMask = new ApMask();
        // Without a MarsKppTabApMask setting the mask stays cleared when it is handed to subscribe
        // below.
        apMask.clear();
        String sLine = Configuration.get().getValue("MarsKppTabApMask");
        if (sLine != null) {
            apMask.parseString(sLine);
        }

        // A configured value of 0 falls back to 180 seconds for both waits.
        timeFirstTimer = Configuration.get().getValueInt("MarsKppTabFirstTimer");
        if (timeFirstTimer == 0) {
            timeFirstTimer = 180;
        }

        timeSecondTimer = Configuration.get().getValueInt("MarsKppTabSecondTimer");
        if (timeSecondTimer == 0) {
            timeSecondTimer = 180;
        }

        probPercent = Configuration.get().getValueInt("MarsKppTabProbability");
        // Only values from 1 to 100 are kept; e.g. 0 or 150 becomes 50.
        if (probPercent <= 0 || probPercent > 100) {
            probPercent = 50;
        }

        // Output numbers default to 17, 18 and 19 when the setting reads as 0.
        greenPort = Configuration.get().getValueInt("MarsKppTabGreenPort");
        if (greenPort == 0) {
            greenPort = 17;
        }

        redPort = Configuration.get().getValueInt("MarsKppTabRedPort");
        if (redPort == 0) {
            redPort = 18;
        }

        inspectionPort = Configuration.get().getValueInt("MarsKppTabInspectionPort");
        if (inspectionPort == 0) {
            inspectionPort = 19;
        }

        // Both IDs stay -1 if a rule name is not found or the query fails, and the binding queries
        // in onLog then run with -1.
        ruleGuardId = -1;
        ruleEmpsId = -1;
        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM ACCESSRULES WHERE NAME=? AND POWERIDX=14", Common.getStr("Misc.MarsKpp.MarsKppTab.GuardRuleName"));
            if (xSqlRes.next()) {
                ruleGuardId = xSqlRes.getInt("ID");
            }
            xSqlRes = xSqlConnection.query("SELECT ID FROM ACCESSRULES WHERE NAME=? AND POWERIDX=14", Common.getStr("Misc.MarsKpp.MarsKppTab.EmpRuleName"));
            if (xSqlRes.next()) {
                ruleEmpsId = xSqlRes.getInt("ID");
            }
        } catch (SQLException xE) {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } finally {
            // Released in finally so the pooled connection goes back on both success and SQL
            // failure.
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }

        DevEventManager.get().subscribe(this, apMask);

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> onTimer());
            }
        };

        // Both buttons start disabled because the group is empty.
        updateControlState();

        // The countdown is kept in whole seconds, one tick per second, starting one second after
        // the tab is built; each tick runs on the Swing event thread, as the buttons and device
        // events do.
        Common.getTimer().scheduleAtFixedRate(timerTask, 1000, 1000);
    }


    private void onAccessPassBtnClick() {
        // The click only counts while a group has opened a wait; it follows the guard's path with
        // a null name, which selects the GUI log text.
        if (currentAp != -1) {
            checkNeedInspection(currentAp, null);
        }
    }

    private void onDeniedPassBtnClick() {
        // Each waiting row is logged as denied, then resetTimer clears the group without opening;
        // lastAccessGroup is left as it was.
        for (EmpRow xEmpRow : empRows) {
            UserLog.log(xEmpRow.getApId(), xEmpRow.getEmpId(), Common.getStr("Misc.MarsKpp.MarsKppTab.DeniedPassGui"));
        }
        resetTimer();
    }


    /**
     * Only onLog reacts to device events; begin, end and alarm events are ignored.
     */
    @Override
    public void onOprBegin(Date logTime, int apHint, int empHint,
                           LogEventDispatcher.Direction2 dir, boolean policyAllows) {

    }

    @Override
    public void onOprEnd(Date logTime, int apHint, int empHint,
                         LogEventDispatcher.Direction2 dir) {

    }

    @Override
    public void onAlarmLog(Date logTime, int apHint, int empHint, int lineId,
                           int oldState, int newState) {
    }

    @Override
    public void onLog(Date logTime, int apHint, int empHint, byte[] logData,
                      String customData) {

        // openAp puts this same -108 value into its message, and a log event carrying it triggers
        // addLogs instead of normal processing.
        if(empHint == -108) {
            addLogs();
            return;
        }

        // Cleared before parsing so that isDataAvail reflects only this record; a parse error is
        // logged and the event dropped.
        logFormatter.clear();
        try {

            logParser.parseRecord(logTime, apHint, empHint, 0, logData, customData);
        } catch (Exception xE) {
            Common.logException(xE);
            return;
        }
        // No formatted data means the filter dropped the record or it held nothing to show, so it
        // is ignored.
        if (!logFormatter.isDataAvail()) {
            return;
        }

        SqlConnection xSqlConnection = null;
        try {
            xSqlConnection = SqlPool.alloc();

            PersonalDataItem pdi = null;
            String name = "";
            byte[] codekey = null;
            // empHint 0 marks an unknown key: its name comes from resources and its key from the
            // parsed record. A known ID without a personal record leaves name empty and codekey
            // null.
            if (empHint != 0) {
                //определяем имя и код сотрудника для отображения в списке
                pdi = Database.getPersonalDataHolder().getById(empHint);
                if (pdi != null) {
                    name = pdi.name;
                    // Only the employee's first key is shown and compared with later reads.
                    codekey = pdi.keys.get(0).key;
                }
            } else {
                //неизвестный ключ
                name = Common.getStr("Misc.MarsKpp.MarsKppTab.Unknown");
                codekey = logFormatter.getLogItem().getKey();
            }

            //1. проверяем, имеет ли сотрудник правило с охраной (ruleGuardId)
            ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM RULEBINDINGS WHERE PERSONAL_ID=? AND RULE_ID=?", empHint, ruleGuardId);
            // A binding to the guard rule makes this read a guard's decision, and the read is
            // never added to the list.
            if (xSqlRes.next()) {

                // With no waiting group the gate opens at once; openAp then keeps the previous
                // lastAccessGroup because empRows is empty.
                if(empRows.isEmpty()) {
                    //если охранник проехал первым
                    openAp(apHint);

                    UserLog.log(apHint, empHint, Common.getStr("Misc.MarsKpp.MarsKppTab.OpenApWithEmptyList"));

                    return;
                } else {
                    //если охранник проехал следом за всеми остальными
                    checkNeedInspection(apHint, name);

                    return;
                }
            }

            //2. проверяем, имеет ли сотрудник правило с сотрудниками (ruleEmpsId)
            xSqlRes = xSqlConnection.query("SELECT * FROM RULEBINDINGS WHERE PERSONAL_ID=? AND RULE_ID=?", empHint, ruleEmpsId);

            //определим направление
            byte dir = -1;
            // IN is coded as 2 and OUT as 1; any other direction stays -1.
            if (logFormatter.getLogItem().getDir() == LogEventDispatcher.Direction2.IN) {
                dir = 2;
            } else if (logFormatter.getLogItem().getDir() == LogEventDispatcher.Direction2.OUT) {
                dir = 1;
            }

            //направление не определено - ничего не делаем
            if(dir != -1 ) {

                //если общий список не пуст
                if(!lastAccessGroup.isEmpty()) {
                    //если повторно прошел последний сотрудник группы - сбрасываем группу
                    if(Common.areKeysEqual(lastAccessGroup.get(lastAccessGroup.size()-1).getCodekey(), logFormatter.getLogItem().getKey())
                            && lastAccessGroup.get(lastAccessGroup.size()-1).getDir() == dir) {
                        lastAccessGroup.clear();
                        return;
                    } else {
                        boolean isAdd = true;
                        //если ключ с тем же направлением уже есть в группе - ничего не делаем
                        for (EmpRow xER : lastAccessGroup) {
                            if(Common.areKeysEqual(xER.getCodekey(), logFormatter.getLogItem().getKey()) && xER.getDir() == dir) {
                                isAdd = false;
                                break;
                            }
                        }
                        //если проверка не идет, то добавляем в список
                        if(isAdd && inspectionMode == false) {
                            // Rows are only added while no inspection is pending, so the group is
                            // fixed once the draw asks for inspection.
                            addRow(new EmpRow(name, codekey, empHint, xSqlRes.next(), apHint, dir));
                        }
                    }
                } else if(inspectionMode == false) {
                    //если список пуст
                    addRow(new EmpRow(name, codekey, empHint, xSqlRes.next(), apHint, dir));
                }
            }
        } catch (SQLException xE) {
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + xE);
        } catch (Exception xE) {
            Common.logException(xE);
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    private void openAp(int iApHint) {
        // Sends a remote open for the access point, carrying the group's direction and the -108
        // value that onLog recognises, then stores the group and ends the wait.
        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_REMOTEKD2);
            xMessage.putInt(2);
            xMessage.putInt(iApHint);
            // Without waiting rows, as when a guard arrives first, the direction defaults to 2,
            // the IN code used in onLog.
            byte dir = 2;
            if (!empRows.isEmpty()) {
                dir = empRows.get(0).getDir();
            }
            xMessage.putByte(dir);
            xMessage.putInt(-108); //по этому признаку onLog вызывает addLogs
            Server.get().sendAsync(xMessage);
        } catch (Exception xE) {
            Common.logException(xE);
        }

        //запоминаем пропущенную группу
        setLastAccessGroup();
        resetTimer();
    }

    private void setStateGreenPort(boolean on) {
        // Each lamp method sets one output on the current access point to 1 or 0 and sends nothing
        // while no wait is running.
        if (currentAp == -1) {
            return;
        }
        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETPORT);
            xMessage.putInt(currentAp);
            xMessage.putInt(greenPort);
            xMessage.putInt(on ? 1 : 0);
            Server.get().sendAsync(xMessage);
        } catch (Exception xE) {
            Common.logException(xE);
        }
    }

    private void setStateRedPort(boolean on) {
        if (currentAp == -1) {
            return;
        }
        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETPORT);
            xMessage.putInt(currentAp);
            xMessage.putInt(redPort);
            xMessage.putInt(on ? 1 : 0);
            Server.get().sendAsync(xMessage);
        } catch (Exception xE) {
            Common.logException(xE);
        }
    }

    private void setStateInspectionPort(boolean on) {
        if (currentAp == -1) {
            return;
        }
        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETPORT);
            xMessage.putInt(currentAp);
            xMessage.putInt(inspectionPort);
            xMessage.putInt(on ? 1 : 0);
            Server.get().sendAsync(xMessage);
        } catch (Exception xE) {
            Common.logException(xE);
        }
    }


    private void addRow(EmpRow row) {
        // Held under countLock, the lock under which the timer tick clears empRows and currentAp.
        synchronized (countLock) {
            // The first row starts the wait: it fixes the access point and the first countdown and
            // enables the buttons; later rows do neither.
            if (empRows.isEmpty()) {
                currentAp = row.getApId();
                setTimer(timeFirstTimer);
                empRows.add(row);
                // Each added row lights green if it has access and red if not, and earlier lamps
                // are not switched off, so a mixed group can light both.
                if (row.isHaveAccess()) {
                    setStateGreenPort(true);
                } else {
                    setStateRedPort(true);
                }
                empListModel.fireGlobalUpdate();
                updateControlState();
            } else {
                //если машина поехала в обратную сторону - список не добавляется
                if (empRows.get(0).getDir() == row.getDir()) {
                    //дубликатов в списке быть не должно
                    for (EmpRow xER : empRows) {
                        if(Common.areKeysEqual(xER.getCodekey(), row.getCodekey())) {
                            return;
                        }
                    }
                    empRows.add(row);
                    if (row.isHaveAccess()) {
                        setStateGreenPort(true);
                    } else {
                        setStateRedPort(true);
                    }
                    empListModel.fireGlobalUpdate();
                }
            }
        }
    }

    /* ТРИГГЕР ИНСПЕКЦИИ */
    private boolean getBoolWithFixChance(int percent) {
        // A fresh Random per call; nextInt(100) yields 0 to 99, so percent 50 is true for 50 of
        // 100 values and percent 100 is always true.
        Random random = new Random();
        return random.nextInt(100) < percent;
    }

    private void checkNeedInspection(int iApHint, String guardName) {
        // A second call after an inspection was drawn opens the gate without drawing again; the
        // guard name, or null for the button, only picks the log text.
        if (inspectionMode) {
            //решение вынесено и выполняется
            if(guardName == null) {
                //пропускаем по кнопке
                for (EmpRow xEmpRow : empRows) {
                    UserLog.log(xEmpRow.getApId(), xEmpRow.getEmpId(), Common.getStr("Misc.MarsKpp.MarsKppTab.AccessPassGui"));
                }
            } else {
                //пропускаем по приложению охранника
                for (EmpRow xEmpRow : empRows) {
                    UserLog.log(xEmpRow.getApId(), xEmpRow.getEmpId(), Common.getStr("Misc.MarsKpp.MarsKppTab.AccessPassGuard", guardName));
                }
            }
            //открываем
            openAp(iApHint);
        } else {
            // The draw happens once per group, on the first button press or guard read.
            inspectionMode = getBoolWithFixChance(probPercent);

            if (inspectionMode) {
                //нужна проверка
                inspectionLabel.setVisible(true);
                setStateInspectionPort(true);
                // The inspection wait replaces what is left of the first countdown; if nobody
                // decides in time, onTimer logs an inspection timeout.
                setTimer(timeSecondTimer);
                //пишем в журнал лог об этом
                UserLog.logAp(iApHint, Common.getStr("Misc.MarsKpp.MarsKppTab.ActInspection"));
            } else {
                //пропускаем без проверки
                if (guardName == null) {
                    for (EmpRow xEmpRow : empRows) {
                        UserLog.log(xEmpRow.getApId(), xEmpRow.getEmpId(), Common.getStr("Misc.MarsKpp.MarsKppTab.AccessPassGui"));
                    }
                } else {
                    //пропускаем по приложению охранника
                    for (EmpRow xEmpRow : empRows) {
                        UserLog.log(xEmpRow.getApId(), xEmpRow.getEmpId(), Common.getStr("Misc.MarsKpp.MarsKppTab.AccessPassGuard", guardName));
                    }
                }
                //открываем
                openAp(iApHint);
            }
        }
    }


    /* УПРАВЛЕНИЕ */
    private void updateControlState() {
        // Buttons are usable only while a group waits.
        accessPassBtn.setEnabled(!empRows.isEmpty());
        deniedPassBtn.setEnabled(!empRows.isEmpty());
    }


    /*ТАЙМЕР */
    private void onTimer() {
        // Runs on each one-second tick; a countdown of 0 means idle, so e.g. setTimer(180) ends
        // the wait on the 180th tick after it.
        synchronized (countLock) {
            if (countdownValue > 0) {
                countdownValue--;
                if (countdownValue == 0) {
                    // Lamps are switched off before currentAp is cleared, since they send nothing
                    // once it is -1.
                    setStateGreenPort(false);
                    setStateRedPort(false);
                    setStateInspectionPort(false);
                    //пишем в журнал что истекло время ожидания
                    for (EmpRow xEmpRow : empRows) {
                        // Each waiting row is logged with the timeout text that matches the stage,
                        // using 0 as access point if none is set.
                        UserLog.log(currentAp == -1 ? 0 : currentAp, xEmpRow.getEmpId(), inspectionMode ? Common.getStr("Misc.MarsKpp.MarsKppTab.TimeoutIspection") : Common.getStr("Misc.MarsKpp.MarsKppTab.TimeoutBringCard"));
                    }
                    currentAp = -1;
                    inspectionMode = false;
                    empRows.clear();
                    empListModel.fireGlobalUpdate();
                    inspectionLabel.setVisible(false);
                    updateControlState();
                }
            }
        }
    }

    /**
     * Only the count changes here; onTimer acts on it at its next tick.
     */
    private void setTimer(int seconds) {
        synchronized (countLock) {
            countdownValue = seconds;
        }
    }

    private void resetTimer() {
        synchronized (countLock) {
            //гасим все выходы
            setStateGreenPort(false);
            setStateRedPort(false);
            setStateInspectionPort(false);

            countdownValue = 0;
            currentAp = -1;
            empRows.clear();
            empListModel.fireGlobalUpdate();
            inspectionMode = false;
            inspectionLabel.setVisible(false);
            updateControlState();
        }
    }

    /* ЛОГИРОВАНИЕ */
    private void addLogs() {
        // Sends one pass record per member of the last opened group, all with the same time; an
        // exception stops the rest and is logged.
        if(lastAccessGroup.isEmpty()) {
            return;
        }
        try {
            Date date = new Date();
            //1. добавление логов
            for (EmpRow xER : lastAccessGroup) {
                Message xMessage = new Message();
                xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_PROCESSPASS);
                xMessage.putBin(xER.getCodekey());
                xMessage.putInt(xER.getApId());
                xMessage.putByte(xER.getDir());
                xMessage.putInt(3);
                xMessage.putByte((byte)1);
                xMessage.putDatetime(date);
                Server.get().sendAsync(xMessage);
            }
        } catch (Exception xE) {
            Common.logException(xE);
        }
    }

    private void setLastAccessGroup() {
        if(empRows.isEmpty()) {
            return;
        }
        lastAccessGroup.clear();
        // A new list copies the rows, so the later clear of empRows in resetTimer does not empty
        // the stored group.
        lastAccessGroup = new ArrayList<EmpRow>(empRows);
    }


    /**
     * Reads empRows live, so every change to it must be followed by fireGlobalUpdate to repaint
     * the list.
     */
    private class EmpListModel extends AbstractListModel {
        @Override
        public int getSize() {
            return empRows.size();
        }

        @Override
        public Object getElementAt(int index) {
            if (index < 0 || index >= empRows.size()) {
                return null;
            }
            return empRows.get(index);
        }

        public void fireGlobalUpdate() {
            // Reports the whole current range as changed, as the model keeps no record of which
            // rows changed.
            fireContentsChanged(this, 0, getSize() - 1);
        }
    }

    private class EmpListCellRenderer extends JLabel implements ListCellRenderer {
        /**
         * One label is reused for every cell, with border, background and font chosen from the
         * row's access flag: bold text on the error colours for rows without access.
         */
        @Override
        public Component getListCellRendererComponent(JList iList, Object iValue,
                                                      int iIndex, boolean isSelected, boolean iCellHasFocus) {
            EmpRow xER = (EmpRow) iValue;
            setText(xER.getStr());
            this.setBorder(xER.isHaveAccess() ? successBorder : errorBorder);
            this.setBackground(xER.isHaveAccess() ?
                    BackgroundColor.SUCCESS.getColor() : BackgroundColor.ERROR.getColor());
            this.setForeground(ForegroundColor.THEME_FONT.getColor());
            this.setFont(xER.isHaveAccess() ? NORMAL_FONT : BOLD_FONT);
            this.setOpaque(true);
            return this;
        }
    }

    /**
     * One card read waiting at the gate: who, which key, whether the employee rule allows them,
     * and where and in which direction they passed.
     */
    private class EmpRow {
        private String text = "";
        private int empId = -1;
        private String name = "";
        private byte[] codekey = null;
        private boolean haveAccess = false;
        private int apId; //точка доступа на которой он проходил
        private byte dir; //направление

        public EmpRow(String iName, byte[] iCodekey, int iEmpId, boolean iHaveAccess, int iApId, byte iDir) {
            name = iName;
            codekey = iCodekey;
            // The display text is built once here, with a null name shown as empty and the key
            // formatted as W26.
            text = Common.getStr("Misc.MarsKpp.MarsKppTab.NameAndCodekey", name != null ? name : "", CodeKeyDispFormat.W26.keyToString(codekey));
            empId = iEmpId;
            haveAccess = iHaveAccess;
            apId = iApId;
            dir = iDir;
        }

        public String getStr() {
            return text;
        }

        public String getName() {
            return name;
        }

        public byte[] getCodekey() {
            return codekey;
        }

        public int getEmpId() {
            return empId;
        }

        public boolean isHaveAccess() {
            return haveAccess;
        }

        public int getApId() {
            return apId;
        }

        public byte getDir() {
            return dir;
        }
    }

}
