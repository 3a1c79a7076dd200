/*
 * Provides a main-window tab for searching people. A search field with Search and duplicate-search
 * buttons sits on top, a single-selection results table on the left, and a photo panel above an
 * employee panel on the right. Both search actions delegate to the table's data model. Selection
 * changes in the table pass the chosen row's ID to the two panels through showSelectedEmp. The tab
 * holds no editable data, so its MainWindowTab hooks for focus and discarding do nothing.
 */
package com.zennenia.tc.misc.personalsearchtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.monitoring.templateblocks.EmpPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PersonalSearchTab extends MainWindowTab {
    public static String ICON_NAME = "icon-people.png";
    public static String ICON_TEXT = "";
    /**
     * Evaluated once when the class loads, so the tooltip keeps the string Common returned at that
     * moment.
     */
    public static String TOOLTIP_TEXT = Common.getStr("misc.PersonalSearchTab.Title");

    JPanel topPanel;
    JLabel searchLabel;
    JTextField searchField;
    JPanel topRightPanel;
    JButton searchButton;
    JButton searchDoublesButton;
    JPanel bottomPanel;
    JScrollPane leftScroll;
    JTable table;
    SearchResultTableColumnModel tableColumnModel;
    SearchResultTableDataModel tableDataModel;
    JPanel rightPanel;
    PhotoPanel photoPanel;
    EmpPanel empPanel;

    public PersonalSearchTab() {
        super();
        initComponents();
    }

    /**
     * Builds the layout in nested blocks, the top bar first and then the bottom area, and finishes
     * by showing the empty selection; the constructor calls it once.
     */
    private void initComponents() {
        setLayout(new BorderLayout());

        //top panel
        {
            topPanel = new JPanel();
            // In the NORTH slot only the height of 20 is used; BorderLayout stretches the width to
            // fill the tab.
            topPanel.setPreferredSize(new Dimension(1000, 20));
            topPanel.setLayout(new BorderLayout());
            add(topPanel, BorderLayout.NORTH);
            {
                searchLabel = new JLabel(Common.getStr("misc.PersonalSearchTab.SearchLabel"));
                topPanel.add(searchLabel, BorderLayout.WEST);

                searchField = new TextFieldWithContextMenu();
                topPanel.add(searchField, BorderLayout.CENTER);
                // A JTextField fires its action when Enter is pressed, so Enter runs the same
                // search as the button.
                searchField.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onSearchClick();
                    }
                });

                topRightPanel = new JPanel();
                // Gives the button pair a preferred width of 300 in the EAST slot; the search
                // field in CENTER takes the remaining width.
                topRightPanel.setPreferredSize(new Dimension(300, 20));
                topPanel.add(topRightPanel, BorderLayout.EAST);
                topRightPanel.setLayout(new BorderLayout());
                {
                    searchButton = new JButton(Common.getStr("misc.PersonalSearchTab.SearchButton"));
                    topRightPanel.add(searchButton, BorderLayout.WEST);
                    searchButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            onSearchClick();
                        }
                    });

                    searchDoublesButton = new JButton(Common.getStr("misc.PersonalSearchTab.SearchDoublesButton"));
                    topRightPanel.add(searchDoublesButton, BorderLayout.CENTER);
                    searchDoublesButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            onSearchDoublesClick();
                        }
                    });
                }
            }

        }

        //bottom panel
        {
            bottomPanel = new JPanel();
            bottomPanel.setLayout(new BorderLayout());
            add(bottomPanel, BorderLayout.CENTER);

            //left scroll
            {
                tableColumnModel = new SearchResultTableColumnModel();
                tableDataModel = new SearchResultTableDataModel();
                // Both models are kept in fields because showSelectedEmp reads rows from
                // tableDataModel directly rather than through the table.
                table = new JTable(tableDataModel, tableColumnModel);
                leftScroll = new JScrollPane(table);
                leftScroll.setPreferredSize(new Dimension(600, 1000));
                bottomPanel.add(leftScroll, BorderLayout.WEST);
                // With single selection, getMinSelectionIndex in showSelectedEmp is simply the one
                // selected row, or -1 when there is none.
                table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // Skips events fired while the selection is still adjusting, so the panels
                        // reload once per settled selection instead of on every intermediate step.
                        if (!e.getValueIsAdjusting()) {
                            showSelectedEmp();
                        }
                    }
                });
            }

            //right panel
            {
                rightPanel = new JPanel();
                rightPanel.setLayout(new BorderLayout());
                bottomPanel.add(rightPanel, BorderLayout.CENTER);

                //photo panel
                photoPanel = new PhotoPanel();
                rightPanel.add(photoPanel, BorderLayout.CENTER);

                //emp panel
                empPanel = new EmpPanel();
                // In the SOUTH slot only the height of 400 applies; the photo panel in CENTER
                // fills the space left above it.
                empPanel.setPreferredSize(new Dimension(400, 400));
                rightPanel.add(empPanel, BorderLayout.SOUTH);
            }
        }

        // No row is selected yet, so this call clears both panels by passing ID -1.
        showSelectedEmp();
    }

    @Override
    public JPanel getTabPanel() {
        return this;
    }

    @Override
    public void onFocusGet() {
        // ignore
    }

    @Override
    public void onFocusLost() {
        // ignore
    }

    @Override
    public boolean isTabDataModified() {
        return false;
    }

    @Override
    public void discardChanges() {
        // ignore
    }

    private void onSearchClick() {
        tableDataModel.searchFor(searchField.getText());
    }

    private void onSearchDoublesClick() {
        tableDataModel.searchForDoubles();
    }

    private void showSelectedEmp() {
        int idx = table.getSelectionModel().getMinSelectionIndex();
        // A single Date is created so both panels receive the same time value.
        Date now = new Date();
        // The bounds check also handles a selection index outside the current data, for example
        // index 5 when only 3 rows remain; in that case both panels get -1.
        if (idx >= 0 && idx < tableDataModel.data.size()) {
            int id = tableDataModel.data.get(idx).id;
            photoPanel.setEmp(id, now);
            empPanel.setEmp(id, now);
        } else {
            photoPanel.setEmp(-1, now);
            empPanel.setEmp(-1, now);
        }
    }
}
