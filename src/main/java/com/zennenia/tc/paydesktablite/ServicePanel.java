/*
 * Swing panel that shows a batch of employee order results: a colored list of rows on the left,
 * and for the selected row a photo, a templated info text and the order details on the right, with
 * pause and close buttons above an optional status line. setEmpSet sorts the incoming rows into
 * the shared data vector, refreshes the list model and selects the first row, and that selection
 * drives onSelectionChanged to fill the right side. Display options come from Globals settings,
 * read once here and re-read by an entity listener whenever a matching key changes. Pause and
 * close both go through fireAction to the single listener registered with setActionListener.
 */
package com.zennenia.tc.paydesktablite;

import static com.zennenia.tc.paydesktablite.PayDeskTabLite.PAYDESKLITE_BIGFONT;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.monitoring.templateblocks.EmpTextPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.paydesktablite.PayDeskTabLite.EmpOrderInfoRow;
import com.zennenia.tc.sound.SoundCondition;
import com.zennenia.tc.sound.SoundEffectManager;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ServicePanel extends JPanel {

    private final JList empOrderList;
    private final JScrollPane listScroll;
    private final RowListModel listModel;
    private final JTextArea empResultTextArea;
    private final PhotoPanel photoPanel;
    private final EmpTextPanel empTextPanel;
    private final JButton closeButton;
    private final JButton pauseButton;
    /**
     * Stays null unless PAYDESK_LITE_STATUSLINE was above zero when the panel was built, so every
     * use must check for null.
     */
    private JLabel miscSummaryLabel;

    /**
     * Backing store read directly by RowListModel; setEmpSet replaces its contents, and getData
     * hands out this same instance, so outside edits stay invisible until the model fires an
     * update.
     */
    private final Vector<EmpOrderInfoRow> data;
    /**
     * Holds one listener only; setActionListener replaces any earlier one.
     */
    private ActionListener listener;

    /**
     * Keeps no copy of its own: size and elements are read live from data on each call.
     */
    class RowListModel extends AbstractListModel {

        @Override
        public int getSize() {
            return data.size();
        }

        @Override
        public Object getElementAt(int index) {
            return data.get(index);
        }

        /**
         * Tells the JList that every row may have changed, because setEmpSet swaps the whole
         * content rather than reporting single adds or removes.
         */
        public void fireGlobalUpdate() {
            fireContentsChanged(this, 0, getSize() - 1);
        }
    }

    public ServicePanel() {
        setLayout(new BorderLayout());

        data = new Vector<>();

        listModel = new RowListModel();
        empOrderList = new JList<EmpOrderInfoRow>(listModel);
        empOrderList.setFont(PAYDESKLITE_BIGFONT);
        // Single selection lets getSelectedIndex name the one row that the right side shows.
        empOrderList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        empOrderList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                onSelectionChanged();
            }
        });
        empOrderList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {

                final JLabel xLabel = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                EmpOrderInfoRow row = (EmpOrderInfoRow) value;
                // Rows with result true get success colors and all others get error colors; the
                // border on the next line reuses the foreground just set, so this order matters.
                xLabel.setBackground(row.result ? ColorHandler.BackgroundColor.SUCCESS.getColor() : ColorHandler.BackgroundColor.ERROR.getColor());
                xLabel.setForeground(row.result ? ColorHandler.ForegroundColor.SUCCESS.getColor() : ColorHandler.ForegroundColor.ERROR.getColor());
                xLabel.setBorder(new LineBorder(xLabel.getForeground()));
                return xLabel;
            }

        });

        listScroll = new JScrollPane(empOrderList);
        // The list is hidden by setEmpSet when it holds fewer than two rows, so this size only
        // counts when there is a real choice.
        listScroll.setPreferredSize(new Dimension(500, 50));
        listScroll.getVerticalScrollBar().setUnitIncrement(16);
        listScroll.getVerticalScrollBar().setPreferredSize(new Dimension(40, 40));
        listScroll.getVerticalScrollBar().setUI(new BigArrowsBasicScrollBarUI());
        listScroll.getHorizontalScrollBar().setUnitIncrement(16);
        listScroll.getHorizontalScrollBar().setPreferredSize(new Dimension(40, 40));
        listScroll.getHorizontalScrollBar().setUI(new BigArrowsBasicScrollBarUI());

        this.add(listScroll, BorderLayout.WEST);

        final JPanel xRightPanel = new JPanel();
        xRightPanel.setLayout(new BorderLayout());
        this.add(xRightPanel, BorderLayout.CENTER);
        // The photo takes half the parent's size, for example a parent of 800 by 600 gives 400 by
        // 600, and 0 by 0 before the panel has a parent; the minimum size is kept equal to the
        // preferred size.
        photoPanel = new PhotoPanel() {
            @Override
            public java.awt.Dimension getPreferredSize() {
                Container parent = getParent();
                if (parent == null) {
                    return new Dimension(0, 0);
                } else {
                    return new Dimension(parent.getWidth() / 2, parent.getHeight());
                }
            }

            @Override
            public java.awt.Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };

        xRightPanel.add(photoPanel, BorderLayout.CENTER);

        // Sized the same way as the photo, so the two share the right panel side by side.
        empTextPanel = new EmpTextPanel(false) {
            @Override
            public java.awt.Dimension getPreferredSize() {
                Container parent = getParent();
                if (parent == null) {
                    return new Dimension(0, 0);
                } else {
                    return new Dimension(parent.getWidth() / 2, parent.getHeight());
                }
            }

            @Override
            public java.awt.Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        empTextPanel.setPopupMenuEnabled(false);

        // Has to run after empTextPanel is assigned, since it calls setTemplate on it.
        setEmpTextPanelTemplate();

        empTextPanel.setVisible(Globals.get().getInt("PAYDESK_LITE_SHOWEMPINFO") == 1);
        empTextPanel.setProcessHtml(Globals.get().getInt("PAYDESK_USEHTML") == 1);
        xRightPanel.add(empTextPanel, BorderLayout.EAST);

        empTextPanel.setFontSizeOnEmpTextPanel(Globals.get().getInt("PAYDESK_FONT_SIZE"));

        JPanel xRightBottomPanel = new JPanel();
        xRightBottomPanel.setLayout(new BorderLayout());
        xRightPanel.add(xRightBottomPanel, BorderLayout.SOUTH);

        empResultTextArea = new TextAreaWithContextMenu();
        empResultTextArea.setEditable(false);
        empResultTextArea.setLineWrap(true);
        empResultTextArea.setWrapStyleWord(true);
        empResultTextArea.setBackground(this.getBackground());
        empResultTextArea.setForeground(this.getForeground());
        empResultTextArea.setFont(PAYDESKLITE_BIGFONT);
        JScrollPane empTextAreaScroll = new JScrollPane(empResultTextArea);
        empTextAreaScroll.setPreferredSize(new Dimension(300, 200));
        empTextAreaScroll.getVerticalScrollBar().setUnitIncrement(16);
        empTextAreaScroll.getVerticalScrollBar().setPreferredSize(new Dimension(40, 40));
        empTextAreaScroll.getVerticalScrollBar().setUI(new BigArrowsBasicScrollBarUI());
        empTextAreaScroll.getHorizontalScrollBar().setUnitIncrement(16);
        empTextAreaScroll.getHorizontalScrollBar().setPreferredSize(new Dimension(40, 40));
        empTextAreaScroll.getHorizontalScrollBar().setUI(new BigArrowsBasicScrollBarUI());

        xRightBottomPanel.add(empTextAreaScroll, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        xRightBottomPanel.add(bottomPanel, BorderLayout.SOUTH);

        JPanel buttonsPanel = new JPanel();
        // With no layout manager the buttons are placed by their bounds; the 430 pixel width
        // covers pause at 20 to 190 and close at 200 to 420.
        buttonsPanel.setLayout(null);
        buttonsPanel.setPreferredSize(new Dimension(430, 70));
        bottomPanel.add(buttonsPanel, BorderLayout.EAST);

        Font middleFont = getFont().deriveFont(28f);
        pauseButton = new JButton(Common.getStr("PayDeskTabLite.Pause"));
        pauseButton.setBounds(20, 10, 170, 50);
        pauseButton.setFont(middleFont);
        pauseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Pause sends a null event while close sends the real one, so the listener can
                // tell them apart; the button stays disabled until the next setEmpSet enables it
                // again.
                fireAction(null);
                pauseButton.setEnabled(false);
            }
        });
        buttonsPanel.add(pauseButton);

        closeButton = new JButton(Common.getStr("PayDeskTabLite.Close"));
        closeButton.setBounds(200, 10, 220, 50);
        closeButton.setFont(middleFont);
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireAction(e);
            }
        });
        buttonsPanel.add(closeButton);

        if (Globals.get().getInt("PAYDESK_LITE_STATUSLINE") > 0) {
            miscSummaryLabel = new JLabel();
            this.add(miscSummaryLabel, BorderLayout.SOUTH);
            miscSummaryLabel.setFont(PAYDESKLITE_BIGFONT);
            miscSummaryLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        }

        // Each branch re-reads only the setting whose key changed and applies it to the text
        // panel.
        Globals.get().addEntityListener(t -> {
            if ("PAYDESK_EMPINFOTEXT".equals(t)) {
                setEmpTextPanelTemplate();
            } else if ("PAYDESK_LITE_SHOWEMPINFO".equals(t)) {
                empTextPanel.setVisible(Globals.get().getInt("PAYDESK_LITE_SHOWEMPINFO") == 1);
            } else if ("PAYDESK_USEHTML".equals(t)) {
                empTextPanel.setProcessHtml(Globals.get().getInt("PAYDESK_USEHTML") == 1);
                // After the HTML mode changes, the selected row's text is rebuilt so that it
                // renders in the new mode; with no selection the panel is emptied.
                int selected = empOrderList.getSelectedIndex();
                if (selected < 0) {
                    empTextPanel.setValue(null);
                    return;
                }
                EmpOrderInfoRow row = data.get(selected);
                EmpVarsSet evs = new EmpVarsSet();
                evs.setEmp(row.id);
                empTextPanel.setValue(evs);
            } else if ("PAYDESK_FONT_SIZE".equals(t)) {
                empTextPanel.setFontSizeOnEmpTextPanel(Globals.get().getInt("PAYDESK_FONT_SIZE"));
            }
        });
    }

    /**
     * Sorts the caller's list in place, which needs EmpOrderInfoRow to be comparable and the list
     * to be modifiable, and then copies it into data.
     */
    public void setEmpSet(List<EmpOrderInfoRow> emps) {
        data.clear();
        sortData(emps);
        data.addAll(emps);
        listModel.fireGlobalUpdate();
        // Clearing first makes selecting index 0 a real change even when row 0 was already
        // selected, so onSelectionChanged runs for the new rows; with an empty list nothing stays
        // selected.
        empOrderList.clearSelection();
        if (data.size() > 0) {
            empOrderList.setSelectedIndex(0);
        }
        listScroll.setVisible(data.size() > 1);
        pauseButton.setEnabled(true);

        // The null check covers the setting being raised after construction, when no label was
        // ever made.
        if (Globals.get().getInt("PAYDESK_LITE_STATUSLINE") > 0 && miscSummaryLabel != null) {
            int ok = 0;
            for (EmpOrderInfoRow row : emps) {
                ok += (row.result ? 1 : 0);
            }
            int total = emps.size();

            miscSummaryLabel.setText(Common.getStr("PayDeskLiteStatus.SummaryWithdraw", ok, total));
            miscSummaryLabel.setOpaque(true);
            // With three rows of which two succeeded, ok is 2 and total is 3, which gives error
            // colors and the fail sound; an empty list gives 0 of 0 and takes the success branch.
            if (ok < total) {
                miscSummaryLabel.setBackground(ColorHandler.BackgroundColor.ERROR.getColor());
                miscSummaryLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
                SoundEffectManager.onConditionTriggered(SoundCondition.PAYDESK_FAIL);
            } else {
                miscSummaryLabel.setBackground(ColorHandler.BackgroundColor.SUCCESS.getColor());
                miscSummaryLabel.setForeground(ColorHandler.ForegroundColor.SUCCESS.getColor());
                SoundEffectManager.onConditionTriggered(SoundCondition.PAYDESK_SUCC);
            }
        }

    }

    /**
     * Wraps one row in a list and takes the same path as a whole batch.
     */
    public void setEmp(EmpOrderInfoRow emp) {
        List<EmpOrderInfoRow> v = new ArrayList<>();
        v.add(emp);
        setEmpSet(v);
    }

    private void sortData(List<EmpOrderInfoRow> emps) {
        // Lists of zero or one row are already in order, so the sort is skipped.
        if (emps.size() <= 1) {
            return;
        }
        Collections.sort(emps);
    }

    private void onSelectionChanged() {
        int sel = empOrderList.getSelectedIndex();
        // Index -1 means no selection: details, photo and info text are all blanked.
        if (sel == -1) {
            empResultTextArea.setText("");
            photoPanel.setEmp(-1, null);
            empTextPanel.setValue(null);
        } else {
            EmpOrderInfoRow row = data.get(sel);
            empResultTextArea.setText(row.orderDetails);
            // When no personal data record exists, the photo panel is cleared.
            PersonalDataItem xPDI = Database.getPersonalDataHolder().getById(row.id);
            if (xPDI != null) {
                // The photo is shown only for a record that reports one available, and it is
                // passed the current time; a record without a photo clears the panel just as a
                // missing record does.
                if (xPDI.isPhotoAvailable()) {
                    photoPanel.setEmp(row.id, new Date());
                } else {
                    photoPanel.setEmp(-1, null);
                }
            } else {
                photoPanel.setEmp(-1, null);
            }
            EmpVarsSet evs = new EmpVarsSet();
            evs.setEmp(row.id);
            empTextPanel.setValue(evs);
        }
        // Visibility is applied again on every selection change, following the current setting.
        empTextPanel.setVisible(Globals.get().getInt("PAYDESK_LITE_SHOWEMPINFO") == 1);
        // Moves the caret to the start so that new details are shown from the top and not at an
        // old scroll position.
        empResultTextArea.setCaretPosition(0);
    }

    public void setActionListener(ActionListener l) {
        this.listener = l;
    }

    private void fireAction(ActionEvent e) {
        if (listener != null) {
            listener.actionPerformed(e);
        }
    }

    /**
     * A countdown of 5 shows the localized close label followed by "(5)"; 0 shows the plain label.
     */
    public void updateCloseButtonText(int countdownValue) {
        if (countdownValue == 0) {
            closeButton.setText(Common.getStr("PayDeskTabLite.Close"));
        } else {
            closeButton.setText(String.format("%s (%d)", Common.getStr("PayDeskTabLite.Close"), countdownValue));
        }
    }

    private void setEmpTextPanelTemplate() {
        String template = Globals.get().getString("PAYDESK_EMPINFOTEXT");
        // Only this exact placeholder is resolved: the leading "$" is dropped and the rest is
        // looked up through Common.getStr; any other value is used as the template as it stands.
        if ("$PayDeskTab.EmpInfoText".equals(template)) {
            template = Common.getStr(template.substring(1));
        }
        empTextPanel.setTemplate(template);
    }

    /**
     * Returns the live vector that backs the list, not a copy.
     */
    public Vector<EmpOrderInfoRow> getData() {
        return data;
    }
}
