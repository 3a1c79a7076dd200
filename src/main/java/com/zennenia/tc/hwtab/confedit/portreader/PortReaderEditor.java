/*
 * Swing panel for editing port reader rows, laid out like the port map editor: + and - buttons
 * above a table backed by PortReaderTableDataModel and PortReaderTableColumnModel. setData and
 * getData pass rows through the data model, and updateButtons runs after loads, adds, deletes and
 * selection changes. validate both checks the rows and writes them into a DeviceConf, so calling
 * it changes that configuration.
 */
package com.zennenia.tc.hwtab.confedit.portreader;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.unit1.fw.DevVar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PortReaderEditor extends JPanel
{

    private JPanel topPanel;
    private JButton addButton;
    private JButton delButton;

    private JScrollPane bottomPane;
    private PortReaderTableColumnModel tableColumnModel;

    private PortReaderTableDataModel tableDataModel;
    private JTable table;

    public PortReaderEditor(DevVar.ConfigurationStyle style)
    {
        super();
        setLayout(new BorderLayout());

        topPanel = new JPanel();
        // With a null layout the buttons are placed by their setBounds calls.
        topPanel.setLayout(null);
        topPanel.setPreferredSize(new Dimension(1000,30));
        add(topPanel, BorderLayout.NORTH);

        addButton = new JButton("+");
        topPanel.add(addButton);
        addButton.setBounds(5,5,50,20);
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onAddClick();
            }
        });

        delButton = new JButton("-");
        topPanel.add(delButton);
        delButton.setBounds(60,5,50,20);
        delButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onDelClick();
            }
        });


        tableColumnModel = new PortReaderTableColumnModel(style);
        tableDataModel = new PortReaderTableDataModel();
        table = new JTable(tableDataModel, tableColumnModel);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setRowHeight(21);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                onTableSelectionChanged();
            }
        });

        bottomPane = new JScrollPane(table);
        add(bottomPane, BorderLayout.CENTER);
    }

    public void setData(ArrayList<PortReaderTableDataModel.PortReaderData> data)
    {
        tableDataModel.setData(data);
        updateButtons();
    }

    public ArrayList<PortReaderTableDataModel.PortReaderData> getData()
    {
        return tableDataModel.getData();
    }

    /**
     * There is no row limit here, so only the delete button changes state; it is enabled while at
     * least one row is selected.
     */
    private void updateButtons()
    {
        delButton.setEnabled(table.getSelectedRowCount()>0);
    }

    private void onTableSelectionChanged()
    {
        updateButtons();
    }

    public void onAddClick()
    {
        tableDataModel.addNew();
        updateButtons();
    }

    public void onDelClick()
    {
        int[] rows = table.getSelectedRows();
        if ((rows == null) || (rows.length < 1)) return;
        // An active edit is stopped so its value lands before any row is removed. Rows are then
        // deleted from the highest index down, so earlier removals do not shift the rest.
        if (table.getCellEditor() != null)
            table.getCellEditor().stopCellEditing();
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--)
        {
            int row = rows[i];
            tableDataModel.delRow(row);
        }
        updateButtons();
    }

    /**
     * Stops at the first problem, appending one numbered message and returning 1; otherwise it
     * returns 0. Rows written before the failing one stay in conf.
     */
    public int validate(StringBuilder sb, int n, DeviceConf conf)
    {
        // Both parameters are zeroed before any row writes, so with no rows they are left at 0.
        conf.setParam(36, 0);
        conf.setParam(37, 0);

        Vector<PortReaderTableDataModel.PortReaderData> added = new Vector<>();

        for (PortReaderTableDataModel.PortReaderData data : tableDataModel.getData())
        {
            // Each row is compared with every earlier row, and a match on access point and
            // direction ends validation at once.
            for (PortReaderTableDataModel.PortReaderData portReader : added)
            {
                if ( portReader.isEqualsApAndDirection( data ) )
                {
                    sb
                            .append(n++)
                            .append(". ")
                            .append(
                                    Common.getStr("DeviceConfEditor.Error.EqualsApAndDirection")
                            );
                    return 1;
                }
            }

            // The row joins the compared list before it is written. A false result from
            // writeToConfig is reported with the equal-port-readers message.
            added.add(data);
            if (!data.writeToConfig(conf))
            {
                sb
                    .append(n++)
                    .append(". ")
                    .append(
                            Common.getStr("DeviceConfEditor.Error.EqualsPortReaders")
                    );
                return 1;
            }
        }
        return 0;
    }
}
