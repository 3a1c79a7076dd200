/*
 * Shows a dialog that lists every row of the PATROL table as a checkbox and lets the user pick
 * several rule IDs. Each constructor calls initComponents, which builds the scrollable checkbox
 * area and the select-all, OK and cancel buttons, and then calls resetState to fill the checkboxes
 * from the database. The rulesSet map from rule ID to checkbox is the state that all the other
 * methods read and write. A caller passes the IDs to pre-check to execute, which shows the dialog
 * and returns the OK flag, and then reads the chosen IDs with getSelectedRulesIdSet.
 */
package com.zennenia.tc.patrol;

import static com.zennenia.tc.Common.getStr;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *
 * окно для выбора нескольких id правил патруля
 * 
 */
public class PatrolRuleChooserFrame extends TCDialog {

    private JPanel contentPanel;

    /**
     * Maps each PATROL row ID to its checkbox. It is filled by resetState and is the only source
     * for pre-selection, the select-all state and the result set. Being a HashMap, it iterates in
     * no fixed order, while the checkboxes are laid out in query order.
     */
    private HashMap<Integer, JCheckBox> rulesSet = new HashMap<Integer, JCheckBox>();

    private JButton selectAllButton;
    /**
     * True when every checkbox is checked. It decides whether the select-all button checks or
     * unchecks them all, and which of its two labels the button shows.
     */
    private boolean flagAllButtonsSelected = false;

    /**
     * Set true only by doOk. doCancel and the windowClosed listener set it false.
     */
    private boolean flagOkResult = false;

    private void initComponents() {
            setResizable(true);
            setSize(770, 625);
            setMinimumSize(new Dimension(770, 625));
            center();
            setLayout(new BorderLayout());
            addWindowListener(new WindowAdapter() {
                    @Override public void windowClosed(WindowEvent e) {
                            flagOkResult = false;
                    }
            });

            contentPanel = new JPanel();
            // With a null layout, resetState places each checkbox by absolute bounds and sets this
            // panel's preferred size, so the scroll pane knows how tall the content is.
            contentPanel.setLayout(null);

            JScrollPane xScrollPane = new JScrollPane(contentPanel);
            add(xScrollPane, BorderLayout.CENTER);
            xScrollPane.getVerticalScrollBar().setUnitIncrement(16);

            JPanel xButtomPanel = new JPanel();
            xButtomPanel.setPreferredSize(new Dimension(0, 43));
            xButtomPanel.setLayout(new BorderLayout());
            add(xButtomPanel, BorderLayout.SOUTH);

            JPanel xButtonPanel = new JPanel();
            xButtonPanel.setPreferredSize(new Dimension(600, 0));
            xButtonPanel.setLayout(null);
            xButtomPanel.add(xButtonPanel, BorderLayout.EAST);

            // The buttons sit at fixed x positions 192, 342 and 472 in the 600-pixel-wide east
            // panel, each 120 wide, so the cancel button ends at 592.
            int x = 192;

            selectAllButton = new JButton(getStr("ChooserCommon.SelectAll"));
            selectAllButton.setBounds(x, 7, 120, 30);
            xButtonPanel.add(selectAllButton);
            selectAllButton.addActionListener(new ActionListener() {
                            @Override public void actionPerformed(ActionEvent xEvent) {
                                    selectAllToggle();
                            }
                    });

            x += 150;
            JButton xOkButton = new JButton(getStr("Common.ok"));
            xOkButton.setBounds(x, 7, 120, 30);
            xButtonPanel.add(xOkButton);
            xOkButton.addActionListener(new ActionListener() {
                            @Override public void actionPerformed(ActionEvent xEvent) {
                                    doOk();
                            }
                    });

            x += 130;
            JButton xCancelButton = new JButton(getStr("Common.cancel"));
            xCancelButton.setBounds(x, 7, 120, 30);
            xButtonPanel.add(xCancelButton);
            xCancelButton.addActionListener(new ActionListener() {
                            @Override public void actionPerformed(ActionEvent xEvent) {
                                    doCancel();
                            }
                    });

            // Runs after selectAllButton is created, because resetState enables or disables that
            // button by the row count.
            resetState();  
    }

    public PatrolRuleChooserFrame(JFrame xOwner) {
            super(xOwner,getStr("PatrolRuleChooserFrame.DefaultTitle"));
            initComponents();
    }
    public PatrolRuleChooserFrame(JFrame xOwner, String title) {
            super(xOwner,title);
            initComponents();
    }

    public PatrolRuleChooserFrame(JDialog xOwner) {
            super(xOwner,getStr("PatrolRuleChooserFrame.DefaultTitle"));
            initComponents();
    }    
    public PatrolRuleChooserFrame(JDialog xOwner, String title) {
            super(xOwner,title);
            initComponents();
    }


    /**
     * Pre-checks the given IDs, refreshes the select-all label, shows the dialog and returns the
     * OK flag as it stands when setVisible returns. IDs with no loaded rule are skipped by
     * selectRuleCheckBox. A null set ends in an IllegalArgumentException.
     */
    public boolean execute(Set<Integer> set) {
        if (null == set)
        {
            setVisible(true);
            throw new IllegalArgumentException();
        }    
        // активировать чекбоксы для идшников в сете.
        for (Integer idVal : set) {
            selectRuleCheckBox(idVal);    
        }
        updateAllButtonState();
        setVisible(true);
        return isOkResult();
    }
    /**
     * Scans the checkboxes and stops at the first unchecked one. Example: with rules 4 and 7 and
     * only 4 checked, the flag is false and the label reads SelectAll; with both checked it reads
     * SelectNone. With no rules the flag is true, but resetState has then disabled the button.
     */
    private void updateAllButtonState() {
        flagAllButtonsSelected = true;
        for (Map.Entry<Integer, JCheckBox> xCheck : rulesSet.entrySet()) {
          if (!xCheck.getValue().isSelected()) { flagAllButtonsSelected = false; break;}   
        }
        selectAllButton.setText(flagAllButtonsSelected ? getStr("ChooserCommon.SelectNone") : getStr("ChooserCommon.SelectAll"));
    }
    private void selectRuleCheckBox(int iRuleId) {
        if (rulesSet.containsKey(iRuleId)) {
            rulesSet.get(iRuleId).setSelected(true);
        }         
    }
    
    /**
     * Queries all PATROL rows ordered by start date, then ID, and adds one 500 by 20 pixel
     * checkbox per row at y = 20 * i. Example: three rows land at y 0, 20 and 40, and the panel's
     * preferred height becomes 60, which drives vertical scrolling. Each checkbox's listener
     * refreshes the select-all label on every click.
     */
    private void resetState() {
        SqlConnection xSqlConn = null;
        try {
            xSqlConn = SqlPool.alloc();
            String query = "SELECT ID,NAME,DESCRIPTION,STARTDATE,ENDDATE FROM PATROL ORDER BY STARTDATE ASC, ID";
            ResultSet xSqlRes = xSqlConn.query(query);

            int i = 0;
            rulesSet.clear();

            while (xSqlRes.next()) {
                PatrolItemInfo patrolItemInfo = new PatrolItemInfo(xSqlRes);
                JCheckBox xTempCheck = new JCheckBox(patrolItemInfo.toString());
                rulesSet.put(patrolItemInfo.getId(), xTempCheck);
                contentPanel.add(xTempCheck);
                xTempCheck.setBounds(10, 20 * i, 500, 20);
                i++;
                xTempCheck.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        updateAllButtonState();
                    }
                    
                });
            }

            contentPanel.setPreferredSize(new Dimension(0, 20 * i));
            selectAllButton.setEnabled(i > 0);
        } catch (SQLException xSQLE) {
            Common.logException(xSQLE);
            xSQLE.printStackTrace();
            return;
        } finally {
            SqlPool.release(xSqlConn);
        }
    }
    
    /**
     * doOk and doCancel differ only in the flag they record before the dialog is disposed.
     */
    private void doOk() {
            flagOkResult = true;
            dispose();
    }

    private void doCancel() {
            flagOkResult = false;
            dispose();  
    }

    // достаём результат
    public Set<Integer> getSelectedRulesIdSet() 
    {
          // Collects the ID of every checked checkbox into a new set on each call. The set is
          // empty when no rule is checked.
          Set<Integer> result = new HashSet<Integer>();
          // результата нет если не нажали ок 
          if (!isOkResult()) return result;

          for (Map.Entry<Integer, JCheckBox> val : rulesSet.entrySet()) {
              if (val.getValue().isSelected()) result.add(val.getKey());   
          }   

         return result;
    }


    // переключает флаг и выставляет все чекбоксы в соответствующее ему состояние
    private void selectAllToggle() {
        // Sets every checkbox to the opposite of the current flag and then flips the flag.
        // Starting from false, all boxes get checked and the label becomes SelectNone; a second
        // press unchecks them all and restores SelectAll.
        for (Map.Entry<Integer, JCheckBox> val : rulesSet.entrySet()) {
            val.getValue().setSelected(!flagAllButtonsSelected);
        }
        flagAllButtonsSelected = !flagAllButtonsSelected;
        selectAllButton.setText(flagAllButtonsSelected ? getStr("ChooserCommon.SelectNone") : getStr("ChooserCommon.SelectAll"));
    }

    /**
     * @return the flagOkResult
     */
    public boolean isOkResult() {
        return flagOkResult;
    }
    
    /*
        Класс представляющий данные по одному правилу из db-таблицы Patrol.
        Содержит методы для загрузки данных и метод получения текстового описания.
    */

    private class PatrolItemInfo {

        /**
         * Row values are read once in the constructor. Within this file, only id and toString are
         * used.
         */
        private int id;
        private String name;
        private String desc;
        private java.util.Date startDate;
        private java.util.Date endDate;

        /**
         * Reads the columns of the current row by name, so the caller must already have advanced
         * the ResultSet with next(). NAME and DESCRIPTION are fetched as bytes and turned into
         * text by Common.bytesToStr.
         */
        public PatrolItemInfo(ResultSet xRes) throws SQLException {
            
            this.id = xRes.getInt("ID");
            this.name = Common.bytesToStr(xRes.getBytes("NAME"));
            this.desc = Common.bytesToStr(xRes.getBytes("DESCRIPTION"));
            this.startDate = xRes.getDate("STARTDATE");
            this.endDate = xRes.getDate("ENDDATE");
        }

        /**
         * @return the id
         */
        public int getId() {
            return id;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the desc
         */
        public String getDesc() {
            return desc;
        }

        /**
         * @return the startDate
         */
        public java.util.Date getStartDate() {
            return startDate;
        }

        /**
         * @return the endDate
         */
        public java.util.Date getEndDate() {
            return endDate;
        }
        
        /**
         * Builds the checkbox label from the name and the start and end dates in parentheses,
         * adding the description after a colon when it is not empty. Example: name A, dates D1 and
         * D2 and an empty description give A (D1 - D2).
         */
        @Override
        public String toString() {
            // Null start or end dates are shown as text.
            if (this.desc.isEmpty()) {
                return this.name + " (" + this.startDate + " - " + this.endDate + ")";
            } else {
                return this.name + " (" + this.startDate + " - " + this.endDate + " :"+ this.desc+")";
            }
            
        }
    }

}
