/*
 * Runs the parking exit payment screen: a card read checks the workstation's access point, the
 * tariffs, the card owner, the department and the latest open parking pass, then shows the stay
 * and its cost. onTabCardRead fills the shared fields (passId, apId, key, empId, empName, in and
 * out times, ruleTariffId, correct) and always ends by calling update(). update() draws those
 * fields and either selects the rule's tariff, whose selection event reaches price(), or calls
 * price() itself. price() splits the stay over the tariff parts' daily intervals and fills costs.
 * onAllowButtonClicked sends the open command, stores the tariff and costs on the pass, logs the
 * exit, resets the fields and calls update() again.
 */
package com.zennenia.tc.parking.pay;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.parking.tariff.TariffOverviewData;
import com.zennenia.tc.parking.tariff.TariffPart;
import com.zennenia.tc.parking.tariff.TariffPartDaytimeHolder;
import com.zennenia.tc.parking.tariff.TariffTable;
import com.zennenia.tc.personal.EmpTools;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

public class ParkingPayTab extends MainWindowTab
{
    public static String ICON_NAME = "icon-tab-parkingpay.png";
    public static String ICON_TEXT = Common.getStr("Parking.PayTab.Title");
    public static String TOOLTIP_TEXT = Common.getStr("Parking.PayTab.ToolTip");
    
    /**
     * Applied to every component in the content panel by font() and set directly on the cell
     * renderer, which is not part of that component tree.
     */
    private static final float FONT_SIZE = 22f;
    
    private JPanel content;
    private JLabel nameLabel; //Employee name
    private JLabel nameValueLabel;
    private JLabel inTimeLabel; //Footprint in time
    private JLabel inTimeValueLabel;
    private JLabel outTimeLabel; //Footprint out time
    private JLabel outTimeValueLabel;
    private JLabel durationLabel; //Parking duration
    private JLabel durationValueLabel;
    private TariffTable tariffTable; //Tariff list
    private TariffTableCellRenderer tariffTableRenderer;
    private JScrollPane tariffTablePane;
    private JLabel costLabel; //Parking cost
    private JLabel costValueLabel;
    private JButton allowButton; //Allow access button
    
    /**
     * Renders each tariff cell with the hotkey digit that selects its row, matching
     * SelectTariffAction: row 0 shows "1: ", row 8 shows "9: ", row 9 shows "0: ", and rows from
     * 10 on get no prefix.
     */
    private class TariffTableCellRenderer extends JLabel
            implements TableCellRenderer
    {
        private Color background;
        private Color selectionBackground;
        private Color foreground;
        private Color selectionForeground;
        
        TariffTableCellRenderer()
        {
            setFont(getFont().deriveFont(FONT_SIZE));
            setOpaque(true);
            // The colours are read once, when the renderer is built, and kept in fields.
            background = UIManager.getLookAndFeelDefaults().getColor("Table.background");
            selectionBackground = UIManager.getLookAndFeelDefaults().getColor("Table.selectionBackground");
            foreground = UIManager.getLookAndFeelDefaults().getColor("Table.foreground");
            selectionForeground = UIManager.getLookAndFeelDefaults().getColor("Table.selectionForeground");
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            StringBuffer sb = new StringBuffer();
            // For example, row 4 gets the prefix "5: " and row 9 gets "0: ", so each visible digit
            // equals the key that selects that row.
            if (row >= 0 && row < 10)
                if (row == 9)
                    sb.append("0: ");
                else
                    sb.append(row+1).append(": ");
            sb.append(value);
            setText(sb.toString());
            // The renderer is opaque, so it must set both colours on every call; otherwise a
            // reused label would keep the previous cell's selection colours.
            setBackground(isSelected ? selectionBackground : background);
            setForeground(isSelected ? selectionForeground : foreground);
            return this;
        }
    };
    
    /**
     * Id of the PARKING_PASSES row being closed. A negative value makes onAllowButtonClicked skip
     * the database write.
     */
    private int passId = 0; //Pass ID
    private int apId = 0; //AP
    /**
     * Card key parsed from the reader string. It is also used to decide whether a second card read
     * may replace the current one.
     */
    private byte[] key = null; //Current key
    /**
     * Set to -1 at the start of each card read and replaced by the owner's id once the key is
     * found.
     */
    private int empId = 0; //Current employee ID
    private String empName = null; //Current employee name
    private Date inDatetime = null; //Footprint time in
    private Date outDatetime = null; //Footprint time out
    /**
     * Set to true only at the very end of a card read that passed every check. update() and
     * onAllowButtonClicked do nothing useful while it is false.
     */
    private boolean correct = false; //Required data is present (employee identification is not a part), can show
    
    private ArrayList<TariffOverviewData> tariffs = new ArrayList<TariffOverviewData>(); //List of available tariffs
    /**
     * Taken from the first matching access rule. When it is non-zero, user changes to the table
     * selection are blocked and update() selects this tariff instead.
     */
    private int ruleTariffId = 0; //Tariff to show from the rules, 0 if none show all tariffs
    
    /**
     * Filled by price() only when the whole stay has been priced, with one entry for every part of
     * the tariff. onAllowButtonClicked inserts these entries and adds them up.
     */
    private Map<Integer,Double> costs =  new HashMap<Integer,Double>(); //Key - tariff part ID, value - cost
    
    public ParkingPayTab()
    {
        //Init GUI
        setLayout(new BorderLayout());
        
        //Content
        content = new JPanel();
        // Column 0 holds the captions and column 1 holds bordered value labels that take all extra
        // width. The rows are name, entry, exit, duration, the tariff table across both columns,
        // cost, the button, and a filler panel that takes the remaining height so the rows stay at
        // the top.
        content.setLayout(new GridBagLayout());
        
        //Name
        nameLabel = new JLabel(Common.getStr("Parking.PayTab.Name"));
        content.add(nameLabel,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        nameValueLabel = new JLabel();
        nameValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        content.add(nameValueLabel,new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        
        //Entry time
        inTimeLabel = new JLabel(Common.getStr("Parking.PayTab.InTime"));
        content.add(inTimeLabel,new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        inTimeValueLabel = new JLabel();
        inTimeValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        content.add(inTimeValueLabel,new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        
        //Out time
        outTimeLabel = new JLabel(Common.getStr("Parking.PayTab.OutTime"));
        content.add(outTimeLabel,new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        outTimeValueLabel = new JLabel();
        outTimeValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        content.add(outTimeValueLabel,new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        
        //Duration
        durationLabel = new JLabel(Common.getStr("Parking.PayTab.Duration"));
        content.add(durationLabel,new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        durationValueLabel = new JLabel();
        durationValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        content.add(durationValueLabel,new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        
        //Tariffs
        tariffTableRenderer = new TariffTableCellRenderer();
        // Mouse clicks and keyboard navigation go through changeSelection, so they are ignored
        // while a rule fixes the tariff. The setRowSelectionInterval calls in update() and
        // SelectTariffAction go to the selection model directly and do not pass through this
        // override.
        tariffTable = new TariffTable()
            {
                @Override
                public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend)
                {
                    if (ruleTariffId != 0) return;
                    super.changeSelection(rowIndex, columnIndex, toggle, extend);
                }
            };
        tariffTable.setDefaultRenderer(Object.class, tariffTableRenderer);
        tariffTable.setData(tariffs);
        // Each finished selection change reprices the stay. This includes the selection update()
        // makes for a rule tariff, which is how price() runs in that case.
        tariffTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    if (e.getValueIsAdjusting()) return;
                    price();
                }
            });
        // A focused JTable handles Enter itself (by default it moves to the next row) before any
        // binding on the content panel is consulted, so the table needs its own binding to make
        // Enter allow access.
        tariffTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"allow");
        tariffTable.getActionMap().put("allow",new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (!allowButton.isEnabled()) return;
                    onAllowButtonClicked();
                }
            });
        // The table is one third as tall as its parent panel. Before the pane is added to a parent
        // it asks for no space at all.
        tariffTablePane = new JScrollPane(tariffTable)
            {
                @Override
                public Dimension getPreferredSize()
                {
                    Container parent = getParent();
                    if (parent == null)
                        return new Dimension(0, 0);
                    return new Dimension(super.getPreferredSize().width, parent.getHeight()/3);
                }
            };
        content.add(tariffTablePane,new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        
        //Cost
        costLabel = new JLabel(Common.getStr("Parking.PayTab.Cost"));
        content.add(costLabel,new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        costValueLabel = new JLabel();
        costValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        content.add(costValueLabel,new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        
        //Allow access button
        allowButton = new JButton(Common.getStr("Parking.PayTab.Allow"));
        allowButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    onAllowButtonClicked();
                }
            });
        content.add(allowButton,new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        
        //Invisible panel
        content.add(new JPanel(),new GridBagConstraints(0, 7, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        
        add(content,BorderLayout.CENTER);
        // Stays hidden until a successful card read; update() shows and hides it from then on.
        content.setVisible(false);
        
        //Font
        font(content);
        
        //Enter key allows access
        content.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).
            put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"allow");
        // Uses the same enabled check as the button, so Enter cannot allow access while price() or
        // update() has disabled the button.
        content.getActionMap().put("allow",new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (!allowButton.isEnabled()) return;
                    onAllowButtonClicked();
                }
            });
        // Maps a hotkey digit to a row: 1 to 9 select rows 0 to 8 and 0 selects row 9. Scrolling
        // is deferred with invokeLater so that it runs after the selection change and any pending
        // layout.
        class SelectTariffAction extends AbstractAction
        {
            private int index;
            
            public SelectTariffAction(int index)
            {
                this.index = index;
            }
            
            public void actionPerformed(ActionEvent e)
            {
                if (index < 0 || index > 9) return;
                // For digits 1 to 9 the target row is index-1, so a digit equal to the row count
                // still selects the last row. With 3 rows, key 3 selects row 2 and key 4 does
                // nothing.
                if (index > tariffTable.getRowCount()) return;
                if (ruleTariffId != 0) return;
                if (index == 0)
                {
                    // Key 0 means the tenth row, which exists only when there are at least 10
                    // tariffs.
                    if (tariffTable.getRowCount() < 10) return;
                    tariffTable.setRowSelectionInterval(9,9);
                    SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                tariffTable.scrollRectToVisible(
                                    tariffTable.getCellRect(9,0,true));
                            }
                        });
                }
                else
                {
                    tariffTable.setRowSelectionInterval(index-1,index-1);
                    SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                tariffTable.scrollRectToVisible(
                                    tariffTable.getCellRect(index-1,0,true));
                            }
                        });
                }
            }
        }
        // The binding names include the key code, and the top-row and keypad digits have different
        // key codes. Because of this, the keypad bindings below add to these ones instead of
        // replacing them.
        for (int i=KeyEvent.VK_0;i<=KeyEvent.VK_9;++i)
        {
            content.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(i,0),"tariff"+i);
            content.getActionMap().put("tariff"+i,new SelectTariffAction(i-KeyEvent.VK_0));
        }
        for (int i=KeyEvent.VK_NUMPAD0;i<=KeyEvent.VK_NUMPAD9;++i)
        {
            content.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(i,0),"tariff"+i);
            content.getActionMap().put("tariff"+i,new SelectTariffAction(i-KeyEvent.VK_NUMPAD0));
        }
    }
    
    /**
     * Recursively sets FONT_SIZE on a container and all of its children. A JTable also gets row
     * height 30 and a larger header font. An exception while handling one child is swallowed, and
     * the remaining children are still processed.
     */
    private void font(Container container)
    {
        container.setFont(container.getFont().deriveFont(FONT_SIZE));
        if (container instanceof JTable)
        {
            ((JTable)container).setRowHeight(30);
            ((JTable)container).getTableHeader().setFont(tariffTable.getTableHeader().getFont().deriveFont(FONT_SIZE));
        }
        for (Component c : container.getComponents())
            try
            {
                font((Container)c);
            }
            catch (Exception e)
            {}
    }
    
    /**
     * Nothing happens unless a card read has succeeded and the server connection is up. The open
     * command is sent first; if sending it fails, the error is only logged and the pass is still
     * written, logged and cleared.
     */
    private void onAllowButtonClicked()
    {
        if (!correct) return;
        if (!Server.get().isConnected()) return;
        try
        {
            //Allow access
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_REMOTEKD2);
            xMessage.putInt(2);
            xMessage.putInt(apId);
            xMessage.putByte((byte)1);
            xMessage.putInt(empId);
            Server.get().sendAsync(xMessage);
        }
        catch(Exception ex)
        {
            Common.logException(ex);
        }
        //Write amount to DB
        SqlConnection connection = SqlPool.alloc();
        try
        {
            // Returning here still runs the finally block, which releases the connection. It also
            // leaves the whole method, so the user log entry and the field reset below are skipped
            // as well.
            if (passId < 0) return;
            // With a single tariff the table is hidden and has no selection, so the only tariff is
            // used. Otherwise the selected row is used; price() enables the button only when a row
            // is selected.
            int tariffId = tariffs.size() == 1? tariffs.get(0).getId() : tariffs.get(tariffTable.getSelectedRow()).getId();
            connection.update("UPDATE PARKING_PASSES SET TARIFF_ID = "+tariffId+" WHERE ID = "+passId);
            // Old cost rows are deleted before the inserts, so allowing the same pass again does
            // not duplicate them. costs holds an entry for every tariff part, including zero ones,
            // so each part gets its own row.
            connection.update("DELETE FROM PARKING_PASS_COSTS WHERE PASS_ID = "+passId);
            for (Map.Entry<Integer,Double> entry : costs.entrySet())
                connection.update("INSERT INTO PARKING_PASS_COSTS (PASS_ID,TARIFF_PART_ID,COST)"+
                    " VALUES ("+passId+","+entry.getKey()+","+entry.getValue()+")");
        }
        catch (SQLException ex)
        {
            Common.logException(ex);
            Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            SqlPool.release(connection);
            connection = null;
        }
        //User log
        double cost = 0.0;
        // Adds up the same per-part amounts that price() summed for the cost label.
        for (Map.Entry<Integer,Double> entry : costs.entrySet())
            cost += entry.getValue();
        // The exit time written to the log is taken now, not from outDatetime, so it can be later
        // than the time shown on screen.
        UserLog.log(apId,empId,Common.getStr("Parking.PayTab.UserLog.OnAllowButtonClicked",
            CodeKeyDispFormat.detect(key).keyToString(key),
            empName,
            Common.formatDatetime(inDatetime),
            Common.formatDatetime(new Date()),
            tariffs.size() == 1? tariffs.get(0).getName(): tariffs.get(tariffTable.getSelectedRow()).getName(),
            cost,
            apId));
        //Clear the variables
        passId = 0;
        apId = 0;
        key = null;
        empId = 0;
        empName = null;
        inDatetime = null;
        outDatetime = null;
        ruleTariffId = 0;
        correct = false;
        //Update the tab
        update();
    }
    
    /**
     * Redraws the panel from the shared fields. The button is enabled first and then disabled for
     * missing data; price(), reached directly or through the selection listener, can disable or
     * re-enable it afterwards.
     */
    private void update()
    {
        if (!correct)
        {
            content.setVisible(false);
            return;
        }
        allowButton.setEnabled(true);
        //Name
        nameValueLabel.setText(empName == null? Common.getStr("Parking.PayTab.NoData") : empName);
        //In time and duration
        if (inDatetime == null)
        {
            // A pass row can have a null ENTRY_TIME; without an entry time there is no duration or
            // cost, so access cannot be allowed.
            inTimeValueLabel.setText(Common.getStr("Parking.PayTab.NoData"));
            durationValueLabel.setText(Common.getStr("Parking.PayTab.NoData"));
            allowButton.setEnabled(false);
        }
        else
        {
            inTimeValueLabel.setText(Common.formatDatetime(inDatetime));
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // outDatetime is always set by the time correct is true. Example: 93784 s gives 1 day;
            // the remaining 7384 s give 2 hours; the remaining 184 s give 3 minutes and 4 seconds.
            long s = timeUnit.convert(outDatetime.getTime() - inDatetime.getTime(),TimeUnit.MILLISECONDS);
            long days = 0;
            long hours = 0;
            long minutes = 0;
            long seconds = 0;
            days = s/86400;
            s -= days*24*60*60;
            hours = s/3600;
            s -= hours*60*60;
            minutes = s/60;
            seconds = s%60;
            StringBuffer sb = new StringBuffer();
            boolean formattedStringStarted = false;
            // Leading zero units are left out, but once a unit has been printed every smaller unit
            // follows. For example, 3601 s reads as 1 hour 0 minutes 1 second, and 59 s shows only
            // seconds.
            if (days > 0)
            {
                sb.append(days).append(Common.getStr("Parking.PayTab.Duration.Days")).append(" ");
                formattedStringStarted = true;
            }
            if (hours > 0 || formattedStringStarted)
            {
                sb.append(hours).append(Common.getStr("Parking.PayTab.Duration.Hours")).append(" ");
                formattedStringStarted = true;
            }
            if (minutes > 0 || formattedStringStarted)
            {
                sb.append(minutes).append(Common.getStr("Parking.PayTab.Duration.Minutes")).append(" ");
                formattedStringStarted = true;
            }
            sb.append(seconds).append(Common.getStr("Parking.PayTab.Duration.Seconds"));
            durationValueLabel.setText(sb.toString());
        }
        //Out time
        outTimeValueLabel.setText(Common.formatDatetime(outDatetime));
        //Tariffs
        tariffTablePane.setVisible(tariffs.size() > 1);
        // Selecting the rule's row fires the selection listener, which prices the stay. Selection
        // is cleared on each card read, so this always counts as a change. If the rule's tariff is
        // not in the list, no row is selected and price() is not called from here.
        if (ruleTariffId != 0)
        {
            for (int i=0;i<tariffs.size();++i)
                if (tariffs.get(i).getId() == ruleTariffId)
                {
                    tariffTable.setRowSelectionInterval(i,i);
                    // The cell rectangle is taken now and scrolled to later, after the selection
                    // change has been handled.
                    final Rectangle r = tariffTable.getCellRect(i,0,true);
                    SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                tariffTable.scrollRectToVisible(r);
                            }
                        });
                    break;
                }
        }
        else
            price();
        //Show
        content.setVisible(true);
    }
    
    /**
     * Finds the chosen tariff, loads its parts and their daily intervals, then walks a time cursor
     * from entry to exit, adding each part's share of the stay. If the cursor cannot reach the
     * exit exactly, the cost shows no data and access stays disabled.
     */
    private void price()
    {
        int selectedTariffIdx = tariffs.size() == 1? 0 : tariffTable.getSelectedRow();
        if (selectedTariffIdx < 0)
        {
            costValueLabel.setText(Common.getStr("Parking.PayTab.NoData"));
            allowButton.setEnabled(false);
            return;
        }
        debugLog("Selected Tariff: "+tariffs.get(selectedTariffIdx).getName());
        if (inDatetime == null)
        {
            costValueLabel.setText(Common.getStr("Parking.PayTab.NoData"));
            allowButton.setEnabled(false);
            return;
        }
        Calendar inTimeCal = new GregorianCalendar();
        Calendar outTimeCal = new GregorianCalendar();
        inTimeCal.setTime(inDatetime);
        outTimeCal.setTime(outDatetime);
        debugLog("Entry time: "+inTimeCal.getTime());
        debugLog("Exit time: "+outTimeCal.getTime());
        //Load data
        ArrayList<TariffPart> parts = new ArrayList<TariffPart>();
        SqlConnection connection = SqlPool.alloc();
        try
        {
            ArrayList<Integer> partIds = new ArrayList<Integer>();
            //Load all parts
            ResultSet r = connection.query("SELECT * FROM PARKING_TARIFF_PARTS WHERE"+
                " TARIFF_ID = "+tariffs.get(selectedTariffIdx).getId());
            while (r.next())
            {
                TariffPart p = new TariffPart(r);
                partIds.add(p.getId());
                parts.add(p);
            }
            // A tariff without parts cannot cover any time. Returning here also keeps the IN list
            // below from being empty.
            if (parts.isEmpty())
            {
                costValueLabel.setText(Common.getStr("Parking.PayTab.NoData"));
                allowButton.setEnabled(false);
                return;
            }
            //Load time intervals
            String list = partIds.toString();
            list = list.substring(1,list.length()-1);
            r = connection.query("SELECT * FROM PARKING_TARIFF_PART_DAYTIMES WHERE"+
                " TARIFF_PART_ID IN ("+list+")");
            while (r.next())
            {
                int id = r.getInt("TARIFF_PART_ID");
                int day = r.getInt("DAY_NUMBER");
                int begin = r.getInt("BEGIN_TIME");
                int end = r.getInt("END_TIME");
                for (TariffPart part : parts)
                    if (id == part.getId())
                    {
                        //Add to the part
                        TariffPartDaytimeHolder.DaytimeList l = part.getDayTimeIntervalHolder().getDaytimelList(day);
                        // The stored times are divided by 60 into the unit the pricing loop treats
                        // as minutes; it multiplies them by 60000 to get milliseconds. Rows whose
                        // day number has no list in the holder are ignored.
                        if (l != null) l.add(new TariffPartDaytimeHolder.Daytime(begin/60,end/60));
                    }
            }
        }
        catch (SQLException ex)
        {
            Common.logException(ex);
            Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
            costValueLabel.setText(Common.getStr("Parking.PayTab.NoData"));
            allowButton.setEnabled(false);
            return;
        }
        finally
        {
            SqlPool.release(connection);
            connection = null;
        }
        //Pricing
        debugLog("Beginning calculation");
        // In each pass of the do loop, the milliseconds since midnight are computed once. Every
        // part's intervals for the current weekday are then compared with that value. Each match
        // moves the cursor forward by the time it covers, and the loop stops when a pass finds no
        // match.
        Map<Integer,Long> milliseconds = new HashMap<Integer,Long>(); //Key is part ID, value is milliseconds in it
        boolean matched;
        do
        {
            debugLog("Time we are now processing: "+inTimeCal.getTime());
            long time = inTimeCal.getTimeInMillis() - Common.truncDate(inTimeCal.getTime()).getTime();
            debugLog("Milliseconds from day's start: "+time);
            matched = false;
            //Find the time period we are currently in
            for (TariffPart part : parts)
            {
                debugLog("Checking part: "+part.getName()+"( id="+part.getId()+" )");
                // Converts Calendar's Sunday-first numbering to Monday=1 through Sunday=7. For
                // example, Wednesday (Calendar value 4) becomes 3 and Sunday (1) becomes 7.
                int day = inTimeCal.get(Calendar.DAY_OF_WEEK); //DAY_OF_WEEK is in the range [1;7] -- Sunday;Monday;...
                if (day == Calendar.SUNDAY)
                    day = 7;
                else
                    --day;
                debugLog("Day number: "+day);
                TariffPartDaytimeHolder.DaytimeList list = part.getDayTimeIntervalHolder().getDaytimelList(day);
                for (TariffPartDaytimeHolder.Daytime interval : list)
                    if (time >= interval.getBegin()*60*1000 && time < interval.getEnd()*60*1000)
                    {
                        matched = true;
                        debugLog("Matched interval: "+interval.getBeginString()+"-"+interval.getEndString());
                        //Add milliseconds to the total
                        int end = interval.getEnd() == 1439? interval.getEnd()+1 : interval.getEnd();
                        // The time taken is the smaller of the rest of the interval and the rest
                        // of the stay. For example, at 08:00 (28,800,000 ms) in an interval ending
                        // at minute 600 (10:00), 7,200,000 ms remain; if the exit is 30 minutes
                        // away, only 1,800,000 ms are added.
                        long millis = Math.min(end*60*1000 - time, outTimeCal.getTimeInMillis() - inTimeCal.getTimeInMillis());
                        debugLog("Milliseconds to add: "+millis);
                        inTimeCal.add(Calendar.MILLISECOND, (int)millis);
                        Long m = milliseconds.get(part.getId());
                        if (m == null) m = (long)0;
                        milliseconds.put(part.getId(), m + millis);
                        debugLog("Added: "+millis+" milliseconds");
                        debugLog("Time now : "+inTimeCal.getTime());
                        // Pricing happens only when the cursor lands exactly on the exit time,
                        // which the second bound of the Math.min above makes possible. A stay with
                        // no length is priced at once with zero minutes.
                        if (inTimeCal.compareTo(outTimeCal) == 0)
                        {
                            //Calculate price
                            costs.clear();
                            for (TariffPart part1 : parts)
                            {
                                debugLog("Now processing part: "+part1.getName()+" ( id="+part1.getId()+" )");
                                // Every part gets an entry, zero if no time fell into it, so
                                // onAllowButtonClicked writes one cost row per part.
                                costs.put(part1.getId(),(double)0);
                                Long millis1 = milliseconds.get(part1.getId());
                                if (millis1 == null) continue;
                                // Partial minutes round up: 90,001 ms is 1 whole minute plus 1 ms,
                                // so it counts as 2 minutes.
                                Integer m1 = (int)(millis1/1000/60); //Minutes in our part
                                if (millis1 - m1*60L*1000 > 0) ++m1;
                                debugLog("Minutes in part: "+m1);
                                //S1
                                int p = 0;
                                // Stage 1 covers the first T1 minutes; any minutes beyond T1 go on
                                // to stage 2 pricing.
                                if (part1.getT1() > 0)
                                {
                                    // Charges S1 for each started D1-minute block within the first
                                    // T1 minutes. For example, with T1=60, D1=15, S1=2 and 100
                                    // minutes, the first 60 minutes are 4 blocks costing 8, and 40
                                    // minutes go on to stage 2.
                                    p = Math.min(part1.getT1(),m1) / part1.getD1() +
                                        (Math.min(part1.getT1(),m1) % part1.getD1() == 0? 0:1);
                                    debugLog("Part's P1: "+p);
                                    costs.put(part1.getId(), costs.get(part1.getId()) + part1.getS1() * p);
                                    debugLog("Part's cost now: "+costs.get(part1.getId()));
                                    m1 -= Math.min(part1.getT1(), m1);
                                    debugLog("Part's minutes now: "+m1);
                                    // When stage 1 consumed all minutes, the later stages are
                                    // skipped.
                                    if (m1 == 0) continue;
                                }
                                //S2
                                p = Math.min(part1.getT2(),m1) / part1.getD2() +
                                    (Math.min(part1.getT2(),m1) % part1.getD2() == 0? 0:1);
                                debugLog("Part's P2: "+p);
                                costs.put(part1.getId(), costs.get(part1.getId()) + part1.getS2() * p);
                                debugLog("Part's cost now: "+costs.get(part1.getId()));
                                m1 -= Math.min(part1.getT2(), m1);
                                debugLog("Part's minutes now: "+m1);
                                if (m1 == 0) continue;
                                //S3
                                while (m1 > 0)
                                {
                                    costs.put(part1.getId(), costs.get(part1.getId()) + part1.getS3());
                                    debugLog("Part's cost now: "+costs.get(part1.getId()));
                                    m1 -= part1.getD3();
                                    debugLog("Part's minutes now: "+m1);
                                }
                            }
                            //Summarize
                            double cost = 0.0;
                            for (Map.Entry<Integer,Double> entry : costs.entrySet())
                                cost += entry.getValue();
                            debugLog("Cost summary: "+cost);
                            // The total is shown as Double.toString gives it, for example 14.0.
                            costValueLabel.setText(Double.toString(cost));
                            allowButton.setEnabled(true);
                            return;
                        }
                    }
            }
        }
        while(matched);
        costValueLabel.setText(Common.getStr("Parking.PayTab.NoData"));
        allowButton.setEnabled(false);
    }
    
    //Overriden from MainWindowTab
    public JPanel getTabPanel() {return this;}
    /**
     * The update is queued rather than run at once, so it happens after the tab switch has
     * finished.
     */
    public void onFocusGet()
    {
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    update();
                }
            });
    }
    
    public void onFocusLost() {}
    
    /**
     * The tab has nothing to save, so it never reports changes and discarding is a no-op.
     */
    public boolean isTabDataModified() {return false;}
    
    public void discardChanges() {}
    
    /**
     * Handles a card read. When MISC_PARKING_PAYTABIGN2CARD is positive and a valid read is on
     * screen, a different card is ignored so the current payment is kept, while the same card is
     * processed again. Every return path goes through the finally block, which calls update().
     */
    public void onTabCardRead(String keyStr,String uidStr)
    {
        //If we expect the same person
        if (Globals.get().getInt("MISC_PARKING_PAYTABIGN2CARD") > 0 && key != null && correct)
            if (!Common.areKeysEqual(key,Common.strToKey(keyStr))) return;
        //Clear the variables
        passId = 0;
        apId = 0;
        key = null;
        // -1 rather than 0 marks that the card owner is not known yet during this read.
        empId = -1;
        empName = null;
        inDatetime = null;
        outDatetime = null;
        ruleTariffId = 0;
        correct = false;
        //Query DB
        SqlConnection connection = SqlPool.alloc();
        try
        {
            key = Common.strToKey(keyStr);
            //Determine AP
            apId = Configuration.get().getValueInt("Parking.Ap");
            if (apId <= 0)
            {
                UserLog.log(Common.getStr("Parking.PayTab.UserLog.OnCardRead.Error",
                        CodeKeyDispFormat.detect(key).keyToString(key),
                        Common.getStr("Parking.PayTab.UnknownAp")));
                Common.info(MainWindow.get(),Common.getStr("Parking.PayTab.UnknownAp"));
                return;
            }
            ApMask aps = new ApMask();
            aps.parseString(Globals.get().getString("PARKING_APS"));
            if (!aps.get(apId))
            {
                UserLog.logAp(apId,
                    Common.getStr("Parking.PayTab.UserLog.OnCardRead.Error",
                        CodeKeyDispFormat.detect(key).keyToString(key),
                        Common.getStr("Parking.PayTab.IncorrectAp")));
                Common.info(MainWindow.get(),Common.getStr("Parking.PayTab.IncorrectAp"));
                return;
            }
            //Load tariff list
            tariffs.clear();
            ResultSet r = connection.query("SELECT * FROM PARKING_TARIFFS ORDER BY NAME");
            while (r.next())
                tariffs.add(new TariffOverviewData(r));
            tariffTable.update();
            tariffTable.clearSelection();
            //If the list is empty, report an error
            if (tariffs.isEmpty())
            {
                UserLog.logAp(apId,
                    Common.getStr("Parking.PayTab.UserLog.OnCardRead.Error",
                        CodeKeyDispFormat.detect(key).keyToString(key),
                        Common.getStr("Parking.PayTab.Tariffs")));
                Common.info(MainWindow.get(),Common.getStr("Parking.PayTab.Tariffs"));
                return;
            }
            //Get card owner data
            EmpTools.EmpKeyInfo keyInfo = EmpTools.getEmpKeyInfo(key);
            if (keyInfo == null)
            {
                UserLog.logAp(apId,
                    Common.getStr("Parking.PayTab.UserLog.OnCardRead.Error",
                        CodeKeyDispFormat.detect(key).keyToString(key),
                        Common.getStr("Parking.PayTab.UnknownCard")));
                Common.info(MainWindow.get(),Common.getStr("Parking.PayTab.UnknownCard"));
                return;
            }
            empId = keyInfo.empId;
            int parentId = keyInfo.parentId;
            //Check for the AP, one of the rules needs to have it and to be valid
            r = connection.query("SELECT PARKING_TARIFF_ID FROM ACCESSRULES"+
                " WHERE STATUS='AVAILABLE'"+
                " AND RULETYPE='NORMAL'"+
                " AND (POWERIDX=15"+
                " OR (STARTDATE<='" + Common.formatDate(new Date()) + "'"+
                " AND ENDDATE>='" + Common.formatDate(new Date()) + "'))"+
                " AND ID IN (SELECT RULE_ID FROM RULEBINDINGS WHERE PERSONAL_ID="+empId+
                " AND ID IN (SELECT RULE_ID FROM DEVRULEBINDINGS WHERE DEV_ID="+apId+"))"+
                " ORDER BY POWERIDX");
            if (r.next()) ruleTariffId = r.getInt("PARKING_TARIFF_ID");
            //Check for the card type
            String list = Globals.get().getString("PARKING_DEPS");
            if (list.isEmpty())
            {
                UserLog.log(apId,empId,
                    Common.getStr("Parking.PayTab.UserLog.OnCardRead.Error",
                        CodeKeyDispFormat.detect(key).keyToString(key),
                        Common.getStr("Parking.PayTab.IncorrectCard")));
                Common.info(MainWindow.get(),Common.getStr("Parking.PayTab.IncorrectCard"));
                return;
            }
            boolean needProcessCard = false;
            String[] depIds = list.split(",");
            //Walk up the department tree
            while (true)
            {
                for (String s : depIds)
                    try
                    {
                        int depId = Integer.parseInt(s);
                        if (depId == parentId) {needProcessCard = true; break;}
                    }
                    catch (NumberFormatException ex)
                    {}
                if (parentId == 0) break;
                r = connection.query("SELECT PARENT_ID FROM PERSONAL WHERE ID="+parentId);
                if (!r.next()) break;
                parentId = r.getInt("PARENT_ID");
            }
            if (!needProcessCard)
            {
                UserLog.log(apId,empId,
                    Common.getStr("Parking.PayTab.UserLog.OnCardRead.Error",
                        CodeKeyDispFormat.detect(key).keyToString(key),
                        Common.getStr("Parking.PayTab.IncorrectCard")));
                Common.info(MainWindow.get(),Common.getStr("Parking.PayTab.IncorrectCard"));
                return;
            }
            //Get employee name
            r = connection.query("SELECT NAME FROM PERSONAL WHERE ID = "+empId);
            // The name is stored as bytes. If no row is found, empName stays null and update()
            // shows no data.
            if (r.next()) empName = Common.bytesToStr(r.getBytes("NAME"));
            //Check for footprint
            r = connection.query("SELECT ID, ENTRY_TIME, EXIT_TIME FROM PARKING_PASSES"+
                " WHERE EMP_ID="+empId+
                " ORDER BY ENTRY_TIME DESC LIMIT 1");
            if (!r.next()) //Footprint not present. We are not responsible
            {
                UserLog.log(apId, empId,
                    Common.getStr("Parking.PayTab.UserLog.OnCardRead.Error",
                        CodeKeyDispFormat.detect(key).keyToString(key),
                        Common.getStr("Parking.PayTab.AlreadyOutside")));
                Common.info(MainWindow.get(),
                    Common.getStr("Parking.PayTab.AlreadyOutside"));
                return;
            }
            else
            {
                passId = r.getInt("ID");
                inDatetime = r.getTimestamp("ENTRY_TIME");
                if (r.getTimestamp("EXIT_TIME") != null) //Exit is present. We are not responsible
                {
                    UserLog.log(apId, empId,
                        Common.getStr("Parking.PayTab.UserLog.OnCardRead.Error",
                            CodeKeyDispFormat.detect(key).keyToString(key),
                            Common.getStr("Parking.PayTab.AlreadyOutside")));
                    Common.info(MainWindow.get(),
                        Common.getStr("Parking.PayTab.AlreadyOutside"));
                    return;
                }
                else //Footprint is present, so the user is going out now
                {
                    outDatetime = new Date();
                    // An exit earlier than the entry, which happens when this workstation's clock
                    // is behind the stored entry time, is rejected.
                    if (outDatetime.compareTo(inDatetime) < 0) //Out time is smaller, error
                    {
                        UserLog.log(apId, empId,
                            Common.getStr("Parking.PayTab.UserLog.OnCardRead.Error",
                                CodeKeyDispFormat.detect(key).keyToString(key),
                                Common.getStr("Parking.PayTab.WrongTimeInterval",
                                    Common.formatDatetime(inDatetime),Common.formatDatetime(outDatetime))));
                        Common.info(MainWindow.get(),
                            Common.getStr("Parking.PayTab.WrongTimeInterval",
                                Common.formatDatetime(inDatetime),Common.formatDatetime(outDatetime)));
                        return;
                    }
                    else
                    {
                        // This is the only place that sets correct to true, after every check has
                        // passed.
                        correct = true;
                        UserLog.log(apId,empId,
                            Common.getStr("Parking.PayTab.UserLog.OnCardRead",
                                CodeKeyDispFormat.detect(key).keyToString(key),
                                empName,
                                inDatetime == null?
                                    Common.getStr("Parking.PayTab.NoData") :
                                    Common.formatDatetime(inDatetime),
                                Common.formatDatetime(outDatetime),
                                apId));
                        return;
                    }
                }
            }
        }
        catch (SQLException ex)
        {
            Common.logException(ex);
            // The error dialog appears only if this tab is showing; otherwise the failure is only
            // logged.
            if (MainWindow.get().getSelectedTab() == this)
                Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
            return;
        }
        finally
        {
            SqlPool.release(connection);
            connection = null;
            // Runs on every path, including early returns and database errors. On failure correct
            // is still false, so the panel is hidden.
            update();
        }
    }
    
    /**
     * Prints only when the DebugParking configuration value is true. The text is encoded to UTF-8
     * and then decoded with the platform's default charset.
     */
    private void debugLog(String s)
    {
        if (!Configuration.get().getValueBoolean("DebugParking")) return;
        try
        {
            System.out.println(new String(s.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException ex)
        {
            System.out.println(s);
        }
    }
}
