/*
 * Shows the employees under one department as a tickable list, with a photo of the focused
 * employee and Submit and Discard buttons. setDep fills the shared data vector from the personal
 * data holder, with every row ticked and the rows sorted by name. The list model, the renderer and
 * getResultSet all read that vector. Pressing a row toggles its tick, the header label ticks or
 * clears every row, and the list's own single selection only decides which photo is shown. Submit
 * passes an event to the one registered listener and Discard passes null. The status line exists
 * only when the PAYDESK_LITE_STATUSLINE setting is above zero, so every update to it is guarded by
 * the same check.
 */
package com.zennenia.tc.paydesktablite;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.personal.PersonalDataItemAction;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PersonalSelectionGroupList extends JPanel {
    /**
     * The header label and the cell renderer share these icons to draw the ticked and unticked
     * states.
     */
    public final ImageIcon CHECKBOX_SELECTED = Common.createImageIcon("checkbox-selected.png"),
                           CHECKBOX_NORMAL = Common.createImageIcon("checkbox-normal.png");
    private JLabel selectAllLabel;
    /**
     * State of the header "select all" toggle; it is changed only by onSelectAll and setDep.
     */
    private boolean isAllSelected;
    private JList empList;
    private JLabel miscSummaryLabel;
    private RowListModel xListModel;
    private PhotoPanel photoPanel;
    private JButton submitButton, discardButton;
    private LineBorder defaultBorder, selectedBorder, focusedBorder;

    private ActionListener listener;

    /**
     * Backing store for the list model; a row's index here equals its index in empList, which the
     * handlers use through getSelectedIndex.
     */
    private Vector<Row> data;

    /**
     * One employee entry whose isSelected field is the tick mark, kept apart from the JList
     * selection; a new row starts ticked to match setDep's all-selected state.
     */
    class Row implements Comparable {
        private int id, depId;
        private String name, dep;
        private boolean isSelected;

        private Row(int id, String name, int parentId) {
            this.id=id;
            this.name=name;
            // The parent id is kept as the department id; the department name stays empty until
            // setDep resolves it from its name map.
            depId =parentId;
            dep ="";
            this.isSelected=true;
        }

        void changeSelection() {
            this.isSelected=!this.isSelected;
        }

        @Override
        public String toString() {
            StringBuilder nameLine=new StringBuilder();
            if (Globals.get().getInt("PAYDESK_LITE_NUMERATION")>0) {
                for (int i=0; i<data.size(); i++ ) {
                    if (this.id==data.get(i).id){
                        nameLine.append(String.valueOf(i+1)).append(". ");
                        break;
                    }
                }
            }
            // The department is shown in parentheses only when the row has a positive parent id;
            // with an unresolved name this yields "Name ()".
            if ((depId>0)) {
                return nameLine.append(name).append(" (").append(dep).append(")").toString();
            } else {
                return nameLine.append(name).toString();
            }
        }

        @Override
        public int compareTo(Object o) {
            // Orders by name so that Collections.sort in setDep lists employees alphabetically,
            // using String's case-sensitive ordering.
            return (name!=null)?name.compareTo(((Row)o).name):-1;
        }
    }

    public PersonalSelectionGroupList() {
        super();
        init();
    }

    /**
     * Reads data live on every call, so after any change to the rows one of the fire methods must
     * run for the list to repaint.
     */
    class RowListModel extends AbstractListModel {

        public int getSize() {
            return data.size();
        }

        public Object getElementAt(int index) {
            return data.get(index);
        }

        public void fireGlobalUpdate() {
            fireContentsChanged(this, 0, getSize() - 1);
        }

        public void fireItemUpdate(int index) {
            fireContentsChanged(this, index, index);
        }

    }

    /**
     * A single instance is reused for every cell, so each call resets the icon, the text, the
     * colours and the border rather than relying on earlier state.
     */
    class CheckListCellRenderer extends JPanel implements ListCellRenderer {
        private JLabel checkBox;
        private JLabel textField;

        public CheckListCellRenderer() {
            super();
            setLayout(new BorderLayout());
            checkBox = new JLabel(CHECKBOX_NORMAL);
            checkBox.setFont(PayDeskTabLite.PAYDESKLITE_BIGFONT);
            checkBox.setOpaque(true);
            checkBox.setMinimumSize(new Dimension(50, 35));
            checkBox.setPreferredSize(new Dimension(50, 35));
            add(checkBox,BorderLayout.WEST);
            textField = new JLabel();
            textField.setFont(PayDeskTabLite.PAYDESKLITE_BIGFONT);
            textField.setOpaque(true);
            add(textField,BorderLayout.CENTER);
        }

        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
            Row row = (Row) value;
            // Ticked rows get the theme background mixed with the look-and-feel selection colour
            // at a 0.2 weight; unticked rows get the plain theme background.
            Color col=row.isSelected?
                    ColorHandler.mixTwoColors(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor(),UIManager.getLookAndFeelDefaults().getColor("List.selectionBackground"), 0.2f):
                    ColorHandler.BackgroundColor.THEME_DESKTOP.getColor();
            checkBox.setIcon(row.isSelected?CHECKBOX_SELECTED:CHECKBOX_NORMAL);
            checkBox.setBackground(col);
            textField.setText(row.toString());
            textField.setBackground(col);
            // The focused row always gets the black border; otherwise ticked rows use the focus
            // border colour and unticked rows a border matching the background.
            setBorder(isSelected?focusedBorder:(row.isSelected?selectedBorder:defaultBorder));
            return this;
        }
    }

    /**
     * Called once from the constructor; it builds the list on the left, the optional status line
     * below, and the photo and buttons on the right.
     */
    private void init() {
        setLayout(new BorderLayout());
        listener=null;
        data=new Vector<>();
        Font f=PayDeskTabLite.PAYDESKLITE_BIGFONT;

        focusedBorder=new LineBorder(Color.BLACK, 2);
        defaultBorder=new LineBorder(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor(), 2);
        selectedBorder=new LineBorder(UIManager.getLookAndFeelDefaults().getColor("Component.focusedBorderColor"), 2);
        xListModel = new RowListModel();
        empList=new JList(xListModel);
        empList.setFont(f);
        empList.setCellRenderer(new CheckListCellRenderer());
        // Single selection makes getSelectedIndex name exactly the one row the handlers act on.
        empList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        empList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                onSelectionChanged();
            }
        });
        // mousePressed fires even when the pressed row is already selected, so pressing the same
        // row again toggles its tick back.
        empList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                onMouseClicked();
            }
        });

        JScrollPane listScroll = new JScrollPane(empList);
            // Wide 40-pixel scroll bars with large arrows and 16-pixel steps make the list easy to
            // scroll.
            listScroll.getVerticalScrollBar().setUnitIncrement(16);
            listScroll.getVerticalScrollBar().setPreferredSize(new Dimension(40, 40));
            listScroll.getVerticalScrollBar().setUI(new BigArrowsBasicScrollBarUI());
            listScroll.getHorizontalScrollBar().setUnitIncrement(16);
            listScroll.getHorizontalScrollBar().setPreferredSize(new Dimension(40, 40));
            listScroll.getHorizontalScrollBar().setUI(new BigArrowsBasicScrollBarUI());
        JPanel xNorthPanel=new JPanel(new BorderLayout());
            xNorthPanel.setPreferredSize(new Dimension(10, 35));
            selectAllLabel = new JLabel(CHECKBOX_NORMAL);
            selectAllLabel.setFont(PayDeskTabLite.PAYDESKLITE_BIGFONT);
            selectAllLabel.setOpaque(true);
            selectAllLabel.setMinimumSize(new Dimension(50, 35));
            selectAllLabel.setPreferredSize(new Dimension(50, 35));
            selectAllLabel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
            xNorthPanel.add(selectAllLabel,BorderLayout.WEST);
            // Both the checkbox label and the caption next to it toggle all rows, so either one
            // can be pressed.
            selectAllLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    onSelectAll();
                }
            });
            JLabel xSelectAllNoteLabel = new JLabel(Common.getStr("PayDeskTab.OrderControl.SelectAllEmployees"));
            xSelectAllNoteLabel.setFont(PayDeskTabLite.PAYDESKLITE_BIGFONT);
            xSelectAllNoteLabel.setOpaque(true);
            xSelectAllNoteLabel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
            xNorthPanel.add(xSelectAllNoteLabel,BorderLayout.CENTER);
            xSelectAllNoteLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    onSelectAll();
                }
            });
        JPanel xCenterPanel=new JPanel(new BorderLayout());
            xCenterPanel.add(xNorthPanel,BorderLayout.NORTH);
            xCenterPanel.add(listScroll,BorderLayout.CENTER);

        add(xCenterPanel, BorderLayout.CENTER);
        // Here is placed center scroll component

        if (Globals.get().getInt("PAYDESK_LITE_STATUSLINE")>0) {
            // Created only under this setting; elsewhere miscSummaryLabel stays null, which is why
            // every setText call repeats the check.
            miscSummaryLabel=new JLabel();
            add(miscSummaryLabel,BorderLayout.SOUTH);
            miscSummaryLabel.setFont(PayDeskTabLite.PAYDESKLITE_BIGFONT);
            miscSummaryLabel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        }

        // Creating panels and buttons at the right panel
        Dimension rDim = new Dimension(300, 300);
        JPanel rightPanel = new JPanel();
            rightPanel.setLayout(new BorderLayout());
        add(rightPanel, BorderLayout.EAST);
        photoPanel = new PhotoPanel();
            photoPanel.setPreferredSize(rDim);
        rightPanel.add(photoPanel, BorderLayout.NORTH);
        JPanel rightBottomPanel = new JPanel();
            // A null layout lets the two buttons be placed by absolute bounds, stacked 60 pixels
            // apart.
            rightBottomPanel.setLayout(null);
            rightBottomPanel.setPreferredSize(new Dimension(300, 120));
        rightPanel.add(rightBottomPanel,BorderLayout.SOUTH);
        // Creating buttons
        submitButton = new JButton(Common.getStr("PayDeskTab.OrderControl.Submit"));
            submitButton.setFont(f);
            submitButton.setBounds(10, 0, 280, 50);
        rightBottomPanel.add(submitButton);
            submitButton.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    onSubmitClick();
                }
            });
        discardButton = new JButton(Common.getStr("PayDeskTab.OrderControl.Discard"));
            discardButton.setFont(f);
            discardButton.setBounds(10, 60, 280, 50);
        rightBottomPanel.add(discardButton);
            discardButton.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    onDiscardClick();
                }
            });
    }

    /**
     * Flips the header state and then forces every row to match it. The summary is set directly to
     * all-of-all or none-of-all, for example 5 of 5 or 0 of 5, before the list repaints and the
     * Submit state is recomputed.
     */
    private void onSelectAll() {
        isAllSelected=!isAllSelected;
        selectAllLabel.setIcon(!isAllSelected?
                CHECKBOX_NORMAL:
                CHECKBOX_SELECTED
        );
        if (isAllSelected) {
            for (Row r:data) {
                if (!r.isSelected){
                    r.changeSelection();
                }
            }
            if (Globals.get().getInt("PAYDESK_LITE_STATUSLINE")>0) {
                miscSummaryLabel.setText(Common.getStr("PayDeskLiteStatus.SummarySelection",data.size(), data.size()));
            }
        }
        if (!isAllSelected) {
            for (Row r:data) {
                if (r.isSelected){
                    r.changeSelection();
                }
            }
            if (Globals.get().getInt("PAYDESK_LITE_STATUSLINE")>0) {
                miscSummaryLabel.setText(Common.getStr("PayDeskLiteStatus.SummarySelection",0, data.size()));
            }
        }
        xListModel.fireGlobalUpdate();
        updateControlsState();
    }
    /**
     * Shows the photo for the focused row; if the holder has no item for that id, the photo panel
     * is left as it was.
     */
    private void onSelectionChanged() {
        int selection = empList.getSelectedIndex();
        if (selection==-1) {
            photoPanel.setEmp(-1, null);
            return;
        }
        PersonalDataItem xPDI= Database.getPersonalDataHolder().getById(data.get(selection).id);
        if (xPDI!=null) {
            if (xPDI.isPhotoAvailable()) {
                // The current date is passed along with the id when the employee has a photo;
                // otherwise the panel is cleared with -1.
                photoPanel.setEmp(data.get(selection).id, new Date());
            } else {
                photoPanel.setEmp(-1, null);
            }
        }
    }
    /**
     * Toggles the tick of the selected row and repaints only that cell. The status line is
     * recounted from all rows even when nothing is selected: with 3 of 5 rows ticked, the summary
     * gets 3 and 5.
     */
    private void onMouseClicked() {
        int selection = empList.getSelectedIndex();
        if (selection!=-1) {
            data.get(selection).changeSelection();
            xListModel.fireItemUpdate(selection);
            updateControlsState();
        }
        if (Globals.get().getInt("PAYDESK_LITE_STATUSLINE")>0) {
            int iSelected=0;
            for (Row row : data ) {
                iSelected+=(row.isSelected?1:0);
            }
            miscSummaryLabel.setText(Common.getStr("PayDeskLiteStatus.SummarySelection",iSelected, data.size()));
        }
    }

    /**
     * Resets the view to a new department with every row ticked and the header ticked. Employees
     * under depId become rows, while every other item, plus depId itself, goes into an id-to-name
     * map used to label rows. For example, a row whose parent is 7 is labelled with the name
     * stored for 7.
     */
    public void setDep(int depId) {
        isAllSelected=true;
        selectAllLabel.setIcon(CHECKBOX_SELECTED);
        data.clear();
        final HashMap<Integer, String> deps=new HashMap<>();
        deps.put(depId,Database.getPersonalDataHolder().getById(depId).name);
        Database.getPersonalDataHolder().doActionForId(depId, new PersonalDataItemAction() {
            @Override
            public void doAction(PersonalDataItem xTarget) {
                if (xTarget.isEmp()) {
                    data.add(new Row(xTarget.id, xTarget.name, xTarget.parentId));
                } else {
                    deps.put(xTarget.id, xTarget.name);
                }
            }
        });
        // Names are resolved only after the walk, because a department item may be visited after
        // its employees.
        for (Row r: data) {
            if (r.depId>0) {
                String depName= deps.get(r.depId);
                if (depName!=null) r.dep=depName;
            }
        }
        Collections.sort( data );
        // If a row was focused, clearing the selection triggers onSelectionChanged, which clears
        // the photo for the new list.
        empList.clearSelection();
        xListModel.fireGlobalUpdate();
        updateControlsState();
        if (Globals.get().getInt("PAYDESK_LITE_STATUSLINE")>0) {
            miscSummaryLabel.setText(Common.getStr("PayDeskLiteStatus.SummarySelection",data.size(), data.size()));
        }
    }
    /**
     * Submit sends a non-null event with id -1 and an empty command, and Discard sends null, so
     * the listener tells the two apart by checking for null.
     */
    private void onSubmitClick() {
        fireAction(new ActionEvent(this, -1, ""));
    }
    private void onDiscardClick() {
        fireAction(null);
    }

    /**
     * Only one listener is kept; a new call replaces the old one, and passing null silences both
     * buttons.
     */
    public void setActionListener(ActionListener l) {
        listener=l;
    }
    private void fireAction(ActionEvent e) {
        if (listener!=null) {
            listener.actionPerformed(e);
        }
    }

    /**
     * Builds a fresh set of the ids of ticked rows; an empty list or no ticks gives an empty set.
     */
    public Set<Integer> getResultSet() {
        Set<Integer> emps=new HashSet<>();
        for (Row r : data) {
            if (r.isSelected) {
                emps.add(r.id);
            }
        }
        return emps;
    }

    /**
     * Submit is enabled only when at least one row is ticked, so an empty department leaves it
     * disabled.
     */
    private void updateControlsState() {
        boolean sel=false;
        for (Row r : data) {
            if (r.isSelected) {
                sel=true; break;
            }
        }
        submitButton.setEnabled(sel);
    }
}
