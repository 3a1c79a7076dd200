/*
 * Swing panel for editing mappings from a logic line and access point to a port. A strip of + and
 * - buttons sits above a table whose cells are edited through PortMapTableColumnModel's combo
 * boxes and stored in PortMapTableDataModel. setData loads rows into the data model and getData
 * reads them back. Every load, add, delete and selection change re-runs updateButtons, so the
 * buttons follow the row count and the selection. validate only reads the rows: it appends
 * numbered messages to the caller's StringBuilder and returns how many it added.
 */
package com.zennenia.tc.hwtab.confedit.portmap;

import com.zennenia.tc.Common;
import com.zennenia.tc.unit1.fw.DevVar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PortMapEditor extends JPanel
{
    /**
     * Row cap. The add button is disabled once the table reaches it. setData does not enforce it,
     * so validate reports data that was loaded beyond it.
     */
    private int maxMappingsCount = 43;

    private JPanel topPanel;
    private JButton addButton;
    private JButton delButton;

    private JScrollPane bottomPane;
    private PortMapTableColumnModel tableColumnModel;

    private PortMapTableDataModel tableDataModel;
    private JTable table;
    private DevVar.ConfigurationStyle style;

    public PortMapEditor(DevVar.ConfigurationStyle style)
    {
        super();
        setLayout(new BorderLayout());

        this.style = style;

        topPanel = new JPanel();
        // With a null layout the buttons are placed by their setBounds calls, and the preferred
        // size keeps the strip 30 pixels tall in the north slot.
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


        tableColumnModel = new PortMapTableColumnModel(style);
        tableDataModel = new PortMapTableDataModel();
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

    public void setData(ArrayList<PortMapEntry> data)
    {
        tableDataModel.setData(data);
        updateButtons();
    }

    public ArrayList<PortMapEntry> getData()
    {
        return tableDataModel.getData();
    }

    private void updateButtons()
    {
        // With 42 rows the add button stays enabled, and after the 43rd row it is disabled. The
        // delete button needs at least one selected row.
        addButton.setEnabled(tableDataModel.getRowCount()<maxMappingsCount);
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
        // An edit in progress is ended first, so the editor's value is committed to its own row
        // before row indices shift under it.
        if (table.getCellEditor() != null)
            table.getCellEditor().stopCellEditing();
        // Rows are deleted from the highest index down, so the remaining indices stay valid. For
        // selected rows 1 and 3, removing 3 then 1 works, whereas removing 1 first would move the
        // old row 3 to index 2.
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--)
        {
            int row = rows[i];
            tableDataModel.delRow(row);
        }
        updateButtons();
    }

    /**
     * Each problem is written as "n. message" with a running n. For n=3 and two problems, the
     * messages are numbered 3 and 4 and the result is 2.
     */
    public int validate(StringBuilder sb, int n)
    {
        int startN = n;

        ArrayList<PortMapEntry> data = tableDataModel.getData();

        // --- 1. Check for amount of the mappings ---
        if (data.size()>maxMappingsCount)
        {
            sb
                .append(n++)
                .append(". ")
                .append(
                    String.format(
                        Common.getStr("PortMapEditor.Error.MoreThanMaxMappings"),
                        maxMappingsCount,
                        data.size()
                    )
                );
        }

        // --- 2. Check for in/in, out/out positions ---
        for (PortMapEntry entry : data)
        {
            // A row is an error when the source line and the target port disagree on being an
            // output. Double quotes in their names are swapped for single quotes before
            // formatting.
            if ( entry.getSourceLine().isOut() != entry.getTargetPort().isOut() )
            {
                sb
                    .append(n++)
                    .append(". ")
                    .append(
                        String.format(
                                Common.getStr("PortMapEditor.Error.TypeError"),
                                entry.getSourceLine().toString().replace("\"","'"),
                                entry.getSourceLine().getTypeStr(),
                                entry.getTargetPort().toString().replace("\"","'"),
                                entry.getTargetPort().getTypeStr()
                        )
                    );
            }
        }


        // --- 3. Check for lines duplicates ---
        // --- 4. Check for use out ports more one time ---
        // Map key - source bit index (line*4+ap)
        // Map value - use counter
        Hashtable<Integer,Integer> lineToUsageCounter = new Hashtable<>();
        Hashtable<Integer,Integer> outPortToUsageCounter = new Hashtable<>();

        for (PortMapEntry entry : data)
        {
            int line = ((entry.getSourceLine().getLine()))*4+entry.getSourceAp();
            int port = entry.getTargetPort().getPort();

            // Put to line usage
            if ( lineToUsageCounter.get(line) == null )
            {
                lineToUsageCounter.put(line, 1);
            }
            else
            {
                lineToUsageCounter.put(line, lineToUsageCounter.get(line)+1);
            }

            // Put to port usage
            // Only for out ports
            if (entry.getTargetPort().isOut())
            {
                if ( outPortToUsageCounter.get(port) == null )
                {
                    outPortToUsageCounter.put(port, 1);
                }
                else
                {
                    outPortToUsageCounter.put(port, outPortToUsageCounter.get(port)+1);
                }
            }
        }

        for (Integer line : lineToUsageCounter.keySet())
        {
            if ( lineToUsageCounter.get(line) > 1 )
            {
                int lineIndex = line >> 2;
                int lineAp    = (line & 3)+1;
                sb
                    .append(n++)
                    .append(". ")
                    .append(
                        String.format(
                                Common.getStr("PortMapEditor.Error.LineUsedMoreThanOnce"),
                                (new LogicLine(lineIndex)).toString().replace("\"","'"),
                                lineAp
                        )
                    );
            }
        }

        for (Integer port : outPortToUsageCounter.keySet())
        {
            if ( outPortToUsageCounter.get(port) > 1 )
            {
                sb
                    .append(n++)
                    .append(". ")
                    .append(
                        String.format(
                                Common.getStr("PortMapEditor.Error.OutPortUsedMoreThanOnce"),
                                (new Port(port,false)).getBasicName().replace("\"","'")
                        )
                    );
            }
        }
    
        return n-startN;
    }
}
