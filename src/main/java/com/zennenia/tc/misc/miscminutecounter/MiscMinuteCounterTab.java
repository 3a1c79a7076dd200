/*
 * Shows how many minutes an employee has left when their card is read, then falls back to an entry
 * prompt after five seconds. A card read resolves the key to an employee id and stores it in
 * empId, which the card handler, the focus handler and the reset timer's thread all share under a
 * lock on the tab. The display is then filled from two personal side parameters, an enabled flag
 * and a minute limit, with the employee's number, name and parent name in the bottom area. Each
 * new card cancels the pending reset and starts a new five-second one.
 */
package com.zennenia.tc.misc.miscminutecounter;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesHolder;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

public class MiscMinuteCounterTab extends MainWindowTab {
    public static String ICON_NAME = "icon-people.png";
    public static String ICON_TEXT = Common.getStr("MiscMinuteCounterTab.IconText");
    public static String TOOLTIP_TEXT = Common.getStr("MiscMinuteCounterTab.TooltipText");

    private JPanel centerPanel;
    private JLabel centerRemainLabel;
    private JLabel centerCounterLabel;
    private JLabel centerMinuteLabel;
    private JPanel bottomPanel;
    private JTextArea bottomArea;
    private TimerTask hideTask;
    private Timer hideTimer;

    /**
     * -1 means nothing is on screen, so updateControlsState does nothing. 0 makes it show the
     * unknown-key text, and any other value is used as an employee id for the side-parameter and
     * personal-data lookups.
     */
    private int empId = -1;
    @Override
    public void onFocusGet() {
        // Redraws the last card's data while its five-second window is open; after a reset empId
        // is -1 and the call returns at once.
        updateControlsState();
    }

    @Override
    public void onFocusLost() {
    }

    @Override
    public void onTabCardRead(String sKey, String sUid) {
        // Holding the tab's lock keeps the timer thread's toInitialState from running between
        // storing empId and filling the labels, so the reset cannot blank a half-drawn card.
        synchronized (this) {
            empId = EmpTools.getEmpIdByKey(sKey);
            updateControlsState();
            delayedReset();
        }
    }

    /**
     * Each call cancels the previous Timer and creates a new one, so only the latest card's reset
     * fires, 5000 ms after that card, on the Timer's own thread.
     */
    private void delayedReset() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        hideTimer = new Timer();
        hideTask = new TimerTask() {
            @Override
            public void run() {
                toInitialState(true);
            }
        };
        hideTimer.schedule(hideTask, 5000);
    }

    /**
     * With isPrompt true, empId goes back to -1 and the prompt text is shown at 60 pt. With false,
     * only the text is blanked and empId is kept; updateControlsState uses this to clear the
     * previous employee's values before drawing new ones.
     */
    private void toInitialState(boolean isPrompt) {
        synchronized (this) {
            if (isPrompt) {
                empId = -1;
                centerCounterLabel.setFont(centerCounterLabel.getFont().deriveFont(60.f));
                centerCounterLabel.setText(Common.getStr("MiscMinuteCounterTab.EnterPrompt"));
            } else {
                centerCounterLabel.setText("");
            }
            centerRemainLabel.setText("");
            centerMinuteLabel.setText("");
            bottomArea.setText("");
        }
    }

    @Override
    public void discardChanges() {
    }

    @Override
    public boolean isTabDataModified() {
        return false;
    }

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    /**
     * Both parameter indexes are looked up by their localized names on every call. The counter is
     * shown at 200 pt only when the enabled flag is exactly "1" and the limit parses as an int.
     * For example, a limit of "21" shows 21 with the singular-form words, while "abc" or a
     * disabled flag shows the unlimited text at 60 pt.
     */
    private void updateControlsState() {
        if (empId == -1) {
            return;
        }

        if (empId == 0) {
            centerCounterLabel.setFont(centerCounterLabel.getFont().deriveFont(60.f));
            centerCounterLabel.setText(Common.getStr("MiscMinuteCounterTab.UnknownKey"));
        } else {
            int iEnabledParamIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("MiscMinuteCounterTab.EnabledParamName"));
            int iLimitParamIdx = SideParamTypesHolder.get().getParamIdxByName(SideParamType.TableId.PERSONAL, Common.getStr("MiscMinuteCounterTab.LimitParamName"));

            // If either side parameter is not defined, every label is left as it was, including
            // the bottom area.
            if (iEnabledParamIdx != -1 && iLimitParamIdx != -1) {
                toInitialState(false);
                SqlConnection xSqlConn = null;
                try {
                    xSqlConn = SqlPool.alloc();
                    if (xSqlConn != null) {
                        if (SideParamTypesHolder.get().getSideparamValue(xSqlConn, SideParamType.TableId.PERSONAL, empId, iEnabledParamIdx).equals("1")) {
                            try {
                                int iMinutes = Integer.parseInt(SideParamTypesHolder.get().getSideparamValue(xSqlConn, SideParamType.TableId.PERSONAL, empId, iLimitParamIdx));
                                centerRemainLabel.setText(getRemainWord(iMinutes));
                                centerCounterLabel.setFont(centerCounterLabel.getFont().deriveFont(200.f));
                                centerCounterLabel.setText(String.valueOf(iMinutes));
                                centerMinuteLabel.setText(getMinuteWord(iMinutes));
                            } catch (NumberFormatException xNFE) {
                                centerCounterLabel.setFont(centerCounterLabel.getFont().deriveFont(60.f));
                                centerCounterLabel.setText(Common.getStr("MiscMinuteCounterTab.Unlimited"));
                            }
                        } else {
                            centerCounterLabel.setFont(centerCounterLabel.getFont().deriveFont(60.f));
                            centerCounterLabel.setText(Common.getStr("MiscMinuteCounterTab.Unlimited"));
                        }
                    }
                } catch (SQLException xSQLE) {
                    Common.logException(xSQLE);
                    xSQLE.printStackTrace();
                } catch (NumberFormatException xNFE) {
                    Common.logException(xNFE);
                    xNFE.printStackTrace();
                } finally {
                    // Runs whether allocation or the queries failed, so the pooled connection goes
                    // back even after an SQLException. If alloc returned null, null is passed
                    // here.
                    SqlPool.release(xSqlConn);
                    xSqlConn = null;
                }
                // Read from the in-memory personal data holder after the connection is released. A
                // parentId of 0 leaves the third line of the text empty.
                PersonalDataItem xEmp = Database.getPersonalDataHolder().getById(empId);

                final String fio;
                final String number;
                final String division;
                String text;

                fio = xEmp.name;
                number = xEmp.number;
                division = (xEmp.parentId != 0) ? Database.getPersonalDataHolder().getById(xEmp.parentId).name : "";

                text = number + "\n" + fio + "\n" + division;
                bottomArea.setText(text);
            }
        }
    }

    /**
     * Builds the labels in a fixed vertical stack inside a 630-pixel-high block: the remain word
     * in a 150-pixel strip, then the counter, then a 240-pixel minute word. Below it sits a
     * 170-pixel bottom panel. It ends in the prompt state, so empId starts at -1.
     */
    public MiscMinuteCounterTab() {
        setLayout(new BorderLayout());
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        add(centerPanel, BorderLayout.CENTER);

        JPanel xCommonPanel = new JPanel();
        xCommonPanel.setLayout(new BorderLayout());
        centerPanel.add(xCommonPanel, BorderLayout.NORTH);
        xCommonPanel.setPreferredSize(new Dimension(10, 630));
        {
            JPanel xRemainPanel = new JPanel();
            xRemainPanel.setLayout(new BorderLayout());
            xCommonPanel.add(xRemainPanel, BorderLayout.NORTH);
            xRemainPanel.setPreferredSize(new Dimension(10, 150));
            {
                centerRemainLabel = new JLabel();
                xRemainPanel.add(centerRemainLabel, BorderLayout.SOUTH);
                centerRemainLabel.setHorizontalAlignment(SwingConstants.CENTER);
                centerRemainLabel.setFont(centerRemainLabel.getFont().deriveFont(60.0f));
            }
        }
        {
            JPanel xCountPanel = new JPanel();
            xCountPanel.setLayout(new BorderLayout());
            xCommonPanel.add(xCountPanel, BorderLayout.CENTER);
            {
                centerCounterLabel = new JLabel();
                xCountPanel.add(centerCounterLabel, BorderLayout.CENTER);
                centerCounterLabel.setHorizontalAlignment(SwingConstants.CENTER);
                centerCounterLabel.setVerticalAlignment(SwingConstants.TOP);
                centerCounterLabel.setFont(centerCounterLabel.getFont().deriveFont(200.0f));
            }
        }
        {
            centerMinuteLabel = new JLabel();
            xCommonPanel.add(centerMinuteLabel, BorderLayout.SOUTH);
            centerMinuteLabel.setHorizontalAlignment(SwingConstants.CENTER);
            centerMinuteLabel.setVerticalAlignment(SwingConstants.TOP);
            centerMinuteLabel.setPreferredSize(new Dimension(10, 240));
            centerMinuteLabel.setFont(centerMinuteLabel.getFont().deriveFont(80.0f));
        }

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.setPreferredSize(new Dimension(10, 170));
        add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.setBorder(new EtchedBorder());
        bottomPanel.setFont(bottomPanel.getFont().deriveFont(20.0f));
        {
            JPanel xSpacePanel = new JPanel();
            xSpacePanel.setPreferredSize(new Dimension(10, 10));
            bottomPanel.add(xSpacePanel, BorderLayout.WEST);
        }
        {
            bottomArea = new TextAreaWithContextMenu();
            bottomPanel.add(bottomArea, BorderLayout.CENTER);
            bottomArea.setFont(bottomArea.getFont().deriveFont(40.0f));
            // Giving the read-only area the panel's background makes it blend into the panel like
            // a label.
            bottomArea.setBackground(bottomPanel.getBackground());
            bottomArea.setEditable(false);
        }

        toInitialState(true);
    }

    /**
     * Picks one of three localized word forms from the last digit. Form 1 is for endings 1 (1, 21,
     * 101), form 2 for 2 to 4 (3, 24), and form 0 for 0 and 5 to 9 (25, 30). Only the whole value
     * 11 to 19 is forced to form 0, so 112 ends in 2 and gets form 2. A negative count has a
     * negative remainder and ends at form 1.
     */
    private String getMinuteWord(int iMinutes) {
        if (iMinutes >= 11 && iMinutes <= 19) {
            return Common.getStr("MiscMinuteCounterTab.Minute.0");
        }
        if (iMinutes % 10 >= 2 && iMinutes % 10 <= 4) {
            return Common.getStr("MiscMinuteCounterTab.Minute.2");
        }
        if (iMinutes % 10 == 0 || (iMinutes % 10 >= 5 && iMinutes % 10 <= 9)) {
            return Common.getStr("MiscMinuteCounterTab.Minute.0");
        }
        return Common.getStr("MiscMinuteCounterTab.Minute.1");
    }

    /**
     * Form 1 is used only when the last digit is 1 and the value is not 11 to 19. So 21 and 111
     * get form 1, while 11 and 12 get form 0.
     */
    private String getRemainWord(int iMinutes) {
        if (iMinutes >= 11 && iMinutes <= 19) {
            return Common.getStr("MiscMinuteCounterTab.Remain.0");
        }
        if (iMinutes % 10 == 1) {
            return Common.getStr("MiscMinuteCounterTab.Remain.1");
        }
        return Common.getStr("MiscMinuteCounterTab.Remain.0");
    }
}
