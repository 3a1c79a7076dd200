/*
 * Finds network devices by broadcasting a one-byte UDP request once a second from each
 * broadcast-capable local interface, lists the replies in a table, and lets the user view and edit
 * the settings of the selected devices. A background DiscoverThread does all sending and
 * receiving: it polls non-blocking channels, parses each datagram as a get-conf or set-conf reply,
 * passes it to the registered EthMsgListener objects, and hands table changes to the Swing event
 * thread. The shared Vector data holds one reply per MAC address. Each reply is stamped with its
 * arrival time in param1, and entries silent for more than three seconds are dropped. Callers go
 * through execute, which builds the dialog, opens the channels in init and starts discovery before
 * showing it; onOkClick, or closing the window, stops the thread and closes the channels.
 */
package com.zennenia.tc.adminui.eth;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.eth.EthGetConfReply;
import com.zennenia.tc.eth.EthGetConfReplyV3;
import com.zennenia.tc.eth.EthInputDevicePasswordDialog;
import com.zennenia.tc.eth.EthSetConfReply;
import com.zennenia.tc.eth.EthTools;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class EthConfigDialog
    extends TCDialog
    implements EthMsgServer
    {
    /**
     * Model column indexes used by getValueAt; ColumnModel creates its columns with the same
     * indexes 0, 1 and 2.
     */
    private static final int COLUMN_SN  = 0,
                             COLUMN_MAC = 1,
                             COLUMN_IP  = 2;

    /**
     * Read-only table model over the outer data vector. Every read locks data because tasks posted
     * by the discovery thread replace, append and remove entries.
     */
    private final class DataModel
        extends AbstractTableModel
        {

        @Override
        public int getRowCount()
            {
            synchronized ( data )
                {
                return data.size();
                }
            }

        @Override
        public int getColumnCount()
            {
            // Fixed at three to match COLUMN_SN, COLUMN_MAC and COLUMN_IP.
            return 3;
            }

        @Override
        public Object getValueAt(int row, int column)
            {
            synchronized ( data )
                {
                // A row removed between the table reading the row count and asking for a cell gives
                // null instead of an exception.
                if ( row < 0 || row >= data.size() )
                    {
                    return null;
                    }
                EthGetConfReply rowData = data.get( row );
                // Placeholder kept when the serial number is null or the column index is not one
                // of the three known ones.
                String r = "???";
                if ( column == COLUMN_SN )
                    {
                    r = rowData.getSerialNumber() == null ? r : rowData.getSerialNumber();
                    }
                else if ( column == COLUMN_MAC )
                    {
                    r = EthTools.formatMac( rowData.getMac() );
                    }
                else if ( column == COLUMN_IP )
                    {
                    r = EthTools.formatIp( rowData.getIp() );
                    }
                return r;
                }
            }

        /**
         * No cell is editable, so editing in the table cannot reach setValueAt.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
            {
            return false;
            }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
            {
            }

        }

    private final DataModel dataModel = new DataModel();

    /**
     * Builds the three columns with model indexes that match the COLUMN_ constants and localized
     * header text. Because this column model is passed to JTable, the table does not build its own
     * columns from the data model.
     */
    private static final class ColumnModel
        extends DefaultTableColumnModel
        {
        public ColumnModel()
            {
            TableColumn column;

            column = new TableColumn( 0 );
            column.setHeaderValue( Common.getStr( "AdminUI.Eth.Table.Sn" ) );
            addColumn( column );

            column = new TableColumn( 1 );
            column.setHeaderValue( Common.getStr( "AdminUI.Eth.Table.Mac" ) );
            addColumn( column );

            column = new TableColumn( 2 );
            column.setHeaderValue( Common.getStr( "AdminUI.Eth.Table.Ip" ) );
            addColumn( column );
            }
        }

    /**
     * Background loop that broadcasts the discovery request, prunes stale devices and drains
     * incoming datagrams. start and stop only set flags, and the loop checks toBeStopped between
     * passes, so stop returns before the thread has finished.
     */
    private final class DiscoverThread
        implements
        Runnable
        {
        /**
         * toBeStopped asks the loop to end at its next check. stopped is true before start and
         * again after run finishes; while it is true, stop does nothing.
         */
        protected boolean toBeStopped = false,
                          stopped     = true;

        public DiscoverThread()
            {
            }

        /**
         * Resets both flags under the lock and launches a fresh thread that runs this object, each
         * time it is called.
         */
        public void start()
            {
            synchronized ( this )
                {
                stopped = false;
                toBeStopped = false;
                new Thread( this ).start();
                }
            }

        public void stop()
            {
            synchronized ( this )
                {
                if ( stopped )
                    {
                    return;
                    }
                toBeStopped = true;
                }
            }

        /**
         * Handles one device's configuration reply. Listeners are notified directly on the
         * discovery thread, while the table update is posted to the Swing event thread. Devices
         * are matched by MAC: an unchanged reply only refreshes the timestamp, a changed one
         * replaces the row and fires an update, and an unknown MAC is appended as a new row. For
         * example, if the device in row 2 answers with a new IP, element 2 becomes the new packet,
         * row 2 is repainted, and its param1 is set to the current time.
         */
        private void processGetConfReply(InetAddress senderAddress, EthGetConfReply packet)
            {
            synchronized ( ethMsgListeners )
                {
                for ( EthMsgListener l : ethMsgListeners )
                    {
                    l.onEthGetConfReply( senderAddress, packet );
                    }
                }

            SwingUtilities.invokeLater( () -> {
            synchronized ( data )
                {
                for ( int i = 0; i < data.size(); i++ )
                    {
                    EthGetConfReply cur = data.get( i );
                    if ( EthTools.compareMac( cur.getMac(), packet.getMac() ) )
                        {
                        if ( !cur.equals( packet ) )
                            {
                            data.setElementAt( packet, i );
                            dataModel.fireTableRowsUpdated( i, i );
                            }
                        // The timestamp goes on whatever now sits at index i, which is the new
                        // packet when it replaced the old one, so the three-second pruning always
                        // sees the latest arrival.
                        data.get( i ).setParam1( System.nanoTime() );
                        return;
                        }
                    }

                // No MAC matched, so this is a new device. The insert event uses the new last
                // index, which is the size minus one.
                data.add( packet );
                dataModel.fireTableRowsInserted( data.size() - 1, data.size() - 1 );
                data.get( data.size() - 1 ).setParam1( System.nanoTime() );
                }
            } );
            }

        /**
         * Handles a reply to a configuration write, first passing it to every listener. The method
         * reacts itself only when expectSetConfReply is set. A wrong-password flag shows an error
         * and resets every device's timestamp, so the three-second pruning counts from that
         * moment. The flag is then cleared, so later replies are not handled this way.
         */
        private void processSetConfReply(InetAddress senderAddress, EthSetConfReply packet)
            {
            synchronized ( ethMsgListeners )
                {
                for ( EthMsgListener l : ethMsgListeners )
                    {
                    l.onEthSetConfReply( senderAddress, packet );
                    }
                }

            if ( expectSetConfReply )
                {
                if ( packet.isWrongPass() )
                    {
                    Common.error( EthConfigDialog.this, Common.getStr( "AdminUI.Eth.WrongPassword" ) );

                    // Обновляем метки времени всех приборов
                    synchronized ( data )
                        {
                        for ( EthGetConfReply datum : data )
                            {
                            datum.setParam1( System.nanoTime() );
                            }
                        }
                    }
                expectSetConfReply = false;
                }
            }

        /**
         * Dispatches one received datagram, trying the get-conf parser first and the set-conf
         * parser second. Each getFromBuffer call gets the backing array and the received byte
         * count, and a null result means the bytes are not that kind of message. A datagram that
         * neither parser accepts produces only the debug log lines.
         */
        private void processIncomingMsg(InetAddress senderAddress, ByteBuffer buffer)
            {
            debugLog( "processIncomingMsg() start point. " + buffer.toString() );
            {
            byte[] packet = buffer.array();
            // After channel.receive, the buffer's position equals the number of bytes written, so
            // it serves as the message length without flipping the buffer.
            int len = buffer.position();

                {
                EthGetConfReply getConfReply = EthGetConfReply.getFromBuffer( packet, len );
                if ( getConfReply != null )
                    {
                    debugLog( "processIncomingMsg() processGetConfReply start" );
                    processGetConfReply( senderAddress, getConfReply );
                    // Returning here keeps a datagram accepted as a get-conf reply from also being
                    // offered to the set-conf parser.
                    return;
                    }
                }

                {
                EthSetConfReply setConfReply = EthSetConfReply.getFromBuffer( packet, len );
                if ( setConfReply != null )
                    {
                    debugLog( "processIncomingMsg() processSetConfReply start" );
                    processSetConfReply( senderAddress, setConfReply );
                    }
                }
            }
        debugLog( "processIncomingMsg() end point." );
            }

        /**
         * Runs until toBeStopped is set. Each pass does a broadcast and stale-device sweep at most
         * once per second, drains every channel, and then pauses for 50 ms. One 256-byte buffer is
         * reused for every datagram, so receive cuts any longer datagram to that size.
         */
        @Override
        public void run()
            {
            ByteBuffer buffer = ByteBuffer.allocate( 256 );

            // The local addresses are read once at start. Datagrams from them are this host's own
            // broadcasts coming back, and the loop below skips them.
            Vector<InetAddress> hostAddresses = EthTools.getHostAddresses();

                {
                byte[] getConfData = new byte[1];
                getConfData[0] = 2;
                // Starting two seconds in the past puts the first pass over the one-second
                // interval, so the first request goes out at once instead of after a second.
                long time0 = System.nanoTime() - 2000000000L;
                while ( !toBeStopped )
                    {
                    long time = System.nanoTime();
                    if ( time - time0 >= 1000000000L )
                        {
                        time0 = time;
                        // One buffer serves all channels. Rewinding after each send puts its
                        // position back to zero, so the next channel sends the whole single byte
                        // again.
                        ByteBuffer byteBuffer = ByteBuffer.wrap(getConfData);
                        for ( DatagramChannel channel : channels )
                            {
                            try
                                {
                                debugLog( "Sending getConf to " + channel.getLocalAddress() );
                                // A failure on one channel is logged and the loop moves on, so one
                                // broken interface does not stop requests on the others.
                                channel.send( byteBuffer, EthTools.BROADCAST_SOCKET_ADDRESS );
                                byteBuffer.rewind();
                                }
                            catch ( Exception e )
                                {
                                Common.logException( e );
                                }
                            }

                        // Удаляем приборы, с которыми ассоциация потеряна (не приходят ответы уже
                        // более 3 секунд)
                        SwingUtilities.invokeLater( () -> {
                        // Runs on the event thread, the same thread as the inserts and updates
                        // from processGetConfReply. Walking from the last index down keeps the
                        // indexes not yet visited valid after each remove. A device last heard 3.5
                        // s ago is removed, while one heard 2.9 s ago stays. The selection is read
                        // before fireTableDataChanged resets it and is restored afterwards by
                        // object identity, so surviving devices stay selected.
                        Set<Integer> items = new HashSet<>();
                        long now = System.nanoTime();
                        synchronized ( data )
                            {
                            for ( int i = data.size() - 1; i >= 0; i-- )
                                {
                                EthGetConfReply xCur = data.get( i );
                                if ( now - xCur.getParam1() > 3000000000L )
                                    {
                                    data.remove( i );
                                    items.add( i );
                                    }
                                }
                            }
                        // The table is notified only when at least one device was removed, so a
                        // quiet sweep does not disturb the selection.
                        if ( !items.isEmpty() )
                            {
                            EthGetConfReply[] selectedDevice = getSelectedItems();
                            dataModel.fireTableDataChanged();
                            restoreSelection( selectedDevice );
                            }
                        } );
                        }

                    try
                        {
                        // A non-blocking receive returns null once the channel has no datagram
                        // waiting, which ends the do-while, so every queued datagram on a channel
                        // is handled before the next channel. An exception skips the remaining
                        // channels for this pass, and the next pass starts again from the first
                        // channel.
                        for ( DatagramChannel channel : channels )
                            {
                            InetAddress    senderAddress;
                            do
                                {
                                // Clearing resets the position to zero and the limit to capacity,
                                // so each datagram is written from the start of the buffer.
                                buffer.clear();
                                SocketAddress sender = channel.receive( buffer );
                                senderAddress = sender == null ? null : ( (InetSocketAddress)sender ).getAddress();
                                if ( senderAddress != null )
                                    {
                                    // Если прием из рассылки и не самими собой
                                    boolean bLocal = false;
                                    for ( InetAddress hostAddress : hostAddresses )
                                        {
                                        if ( senderAddress.equals( hostAddress ) )
                                            {
                                            bLocal = true;
                                            break;
                                            }
                                        }
                                    if ( !bLocal )
                                        {
                                        processIncomingMsg( senderAddress, buffer );
                                        }
                                    }
                                }
                            while ( senderAddress != null );
                            }
                        }
                    catch ( Exception e )
                        {
                        Common.logException( e );
                        }

                    try
                        {
                        // The pause keeps the polling loop from spinning and bounds how long a
                        // reply waits before it is read. sleep is static, so it pauses the
                        // discovery thread itself.
                        Thread.currentThread().sleep( 50 );
                        }
                    catch ( Exception e )
                        {
                        }
                    }
                }
            // Reached only after toBeStopped has been seen. notify wakes any thread waiting on
            // this object for the loop to finish.
            stopped = true;
            synchronized ( this )
                {
                notify();
                }
            }

        }

    private final JTable                table;
    private final NetworkParametersPanel networkParamPanel;

    /**
     * One reply per device in arrival order, shared between the discovery thread and the event
     * thread. The model and the discovery code lock the vector itself around their access.
     */
    private final Vector<EthGetConfReply> data = new Vector<>();

    /**
     * One channel per broadcast-capable local address, filled by init. Every broadcast and every
     * receive goes through all of them.
     */
    private List<DatagramChannel> channels;

    /**
     * Set to null by onOkClick, so later calls skip stopping it again.
     */
    private       DiscoverThread discoverThread   = new DiscoverThread();
    /**
     * When true, the next set-conf reply is handled by processSetConfReply itself, which then
     * clears the flag.
     */
    private       boolean        expectSetConfReply = false;
    /**
     * Listeners receive every parsed reply on the discovery thread. Adding, removing and iterating
     * all lock the vector.
     */
    private final Vector<EthMsgListener> ethMsgListeners  = new Vector<EthMsgListener>();

    /**
     * Private, so instances come only from execute, which also runs init before showing the
     * dialog.
     */
    private EthConfigDialog(JFrame owner)
        {
        super( owner, Common.getStr( "AdminUI.Eth.Title" ) );
        setSize( 720, 380 );
        center();

        GridBagConstraints c;

        setLayout( new GridBagLayout() );

        JPanel mainPanel = new JPanel( new GridBagLayout() );
        mainPanel.setBorder( new TitledBorder( Common.getStr( "AdminUI.Eth.Table.Title" ) ) );
            {
            // autoCreateRowSorter lets the user sort rows, so view and model indexes can differ.
            // Every step between the table selection and data therefore goes through
            // convertRowIndexToModel or convertRowIndexToView.
            table = new JTable( dataModel, new ColumnModel() );
            table.setAutoCreateRowSorter( true );
            JScrollPane tableScroll = new JScrollPane( table );
            table.getSelectionModel().setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
            // Ignoring adjusting events refreshes the details panel once per finished selection
            // change instead of repeatedly during a drag.
            table.getSelectionModel().addListSelectionListener(e -> {
                if ( !e.getValueIsAdjusting() )
                    onSelectionChange();
            });
            // Any model change also refreshes the panel, so updates to or removals of selected
            // devices show without a new selection.
            dataModel.addTableModelListener( e -> onSelectionChange() );

            networkParamPanel = new NetworkParametersPanel( this );

            JButton okButton = new JButton( Common.getStr( "AdminUI.Eth.Ok" ) );
            okButton.setFocusPainted( false );
            okButton.addActionListener(  e -> onOkClick());

            // The table cell has weight 3.0 against the panel's 1.0, so the table gets most of the
            // extra width.
            c = new GridBagConstraints( 0, 0, GridBagConstraints.RELATIVE, 1, 3.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 0 ), 0, 0 );
            mainPanel.add( tableScroll, c );

            c = new GridBagConstraints( 1, 0, GridBagConstraints.REMAINDER, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 );
            mainPanel.add( networkParamPanel, c );

            c = new GridBagConstraints( 0, 0, 2, GridBagConstraints.RELATIVE, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 );
            add( mainPanel, c );
            c = new GridBagConstraints( 0, 1, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 5.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 );
            add( new JPanel(), c );
            c = new GridBagConstraints( 1, 1, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 );
            add( okButton, c );
            }

        // Closing the window takes the same path as OK, so the thread is stopped and the channels
        // are closed either way.
        addWindowListener( new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e)
                {
                onOkClick();
                }
            }
        );
        }

    /**
     * Opens a channel for each address before starting discovery. If any open or bind fails, the
     * channels already opened are closed, the error is logged and shown, and false is returned
     * without starting the thread; execute then abandons the dialog. With no addresses, the list
     * stays empty and the thread still starts, with nothing to send or receive on.
     */
    public boolean init(JFrame owner) {
      try
          {
          channels = new ArrayList<>();
          for ( SocketAddress address : getSocketAddresses() )
              {
              channels.add( createChannel( address ) );
              }
          }
      catch ( Exception e1 )
          {
              // At this point channels holds only the channels opened before the failure.
              if ( !channels.isEmpty() )
                  {
                  try
                      {
                      for ( DatagramChannel channel : channels )
                          channel.close();
                      }
                  catch ( Exception e2 )
                      {
                      Common.logException( e2 );
                      }
                  }
          Common.logException( e1 );
          Common.error( owner, Common.getStr( "AdminUI.Eth.FailedToBindMngSocket" ) );
          return false;
          }

      discoverThread.start();
      return true;
    }

    /**
     * Non-blocking mode lets the single discovery thread poll many channels without waiting on any
     * one. Broadcast is enabled because all requests go to EthTools.BROADCAST_SOCKET_ADDRESS. Any
     * failure reaches init as an IOException.
     */
    private DatagramChannel createChannel(SocketAddress socketAddress) throws IOException
        {
        DatagramChannel channel = DatagramChannel.open();
        channel.configureBlocking( false );
        channel.socket().bind( socketAddress );
        channel.socket().setBroadcast( true );
        return channel;
        }

    /**
     * Collects a bind address on port 3303 for every address of an up, non-loopback interface that
     * reports a broadcast address. InterfaceAddress reports no broadcast for IPv6 addresses, so
     * only IPv4 addresses are picked. A host with two such interfaces yields two socket addresses,
     * and so two channels.
     */
    private List<SocketAddress> getSocketAddresses() throws IOException
        {
        List<SocketAddress> socketAddresses = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements())
            {
            NetworkInterface networkInterface = interfaces.nextElement();
            if ( !networkInterface.isUp() || networkInterface.isLoopback() )
                continue;
            for ( InterfaceAddress address : networkInterface.getInterfaceAddresses() )
                {
                if ( address.getBroadcast() != null )
                    {
                    InetAddress inetAddress = address.getAddress();
                    socketAddresses.add( new InetSocketAddress( inetAddress, 3303 ) );
                    Common.log( "Active interface detected: " + inetAddress );
                    }
                }
            }
        return socketAddresses;
        }

    /**
     * Shows an info message and stops when EthTools reports no host addresses; otherwise builds
     * the dialog, opens the channels and shows it. The early onSelectionChange call finds no
     * selection and hides the parameters group before the dialog appears.
     */
    public static void execute(JFrame owner) {
      Vector<InetAddress> hostAddress = EthTools.getHostAddresses();

      if ( hostAddress == null || hostAddress.size() == 0 )
          {
          Common.info( owner, Common.getStr( "AdminUI.Eth.NoIpV4Ifaces" ) );
          return;
          }

      EthConfigDialog instance = new EthConfigDialog( owner );
      if ( !instance.init( owner ) )
          {
          return;
          }

      instance.onSelectionChange();

      instance.setVisible( true );
    }

    /**
     * Stops discovery and releases the sockets before disposing the dialog. Exceptions while
     * closing channels are ignored.
     */
    public void onOkClick()
        {
        if ( discoverThread != null )
            {
            discoverThread.stop();
            discoverThread = null;
            }

        try
            {
            for ( DatagramChannel channel : channels )
                channel.close();
            }
        catch ( Exception e )
            {
            }

        dispose();
        }

    /**
     * Maps the table's selected view rows to their replies in data. Returns null when nothing is
     * selected or data is empty. Otherwise it returns an array that can be shorter than the
     * selection, because rows whose model index is past the end of data, or that the sorter cannot
     * map, are skipped.
     */
    private EthGetConfReply[] getSelectedItems() {
        int[] rows = table.getSelectedRows();

        if ( rows == null || rows.length < 1 || data.isEmpty() )
            {
            return null;
            }

        List<EthGetConfReply> result = new ArrayList<EthGetConfReply>();
        for ( int row : rows )
            {
            try
                {
                int idx = table.convertRowIndexToModel( row );
                // The index is checked again because data may have shrunk since the selection was
                // read.
                EthGetConfReply getConfReply = idx < data.size() ? data.get( idx ) : null;
                if ( getConfReply != null ) {
                    result.add( getConfReply );
                }
                }
            catch ( IndexOutOfBoundsException e )
                {
                }
            }
        return result.toArray(new EthGetConfReply[0]);
    }

    /**
     * Reselects rows by object identity, not equality, converting each model index to its current
     * view index. Entries no longer in data are simply not found. A null or empty array leaves the
     * selection untouched.
     */
    private void restoreSelection(EthGetConfReply[] itemsForSelect) {
        if ( itemsForSelect == null || itemsForSelect.length == 0 )
            {
            return;
            }

        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.clearSelection();
        for (int i = 0; i < data.size(); i++)
            {
            EthGetConfReply rowObj = data.get(i);
            for ( EthGetConfReply selected : itemsForSelect )
                {
                if ( rowObj == selected )
                    {
                    int viewRow = table.convertRowIndexToView( i );
                    selectionModel.addSelectionInterval( viewRow, viewRow );
                    break;
                    }
                }
            }
        }

    /**
     * Passes the current selection to the details panel. It is called from the selection listener,
     * the model listener and once from execute.
     */
    private void onSelectionChange() {
        EthGetConfReply[] selectedItems = getSelectedItems();
        networkParamPanel.showSelectedData( selectedItems );
    }

    /**
     * Listeners added here start receiving replies on the discovery thread from the next parsed
     * datagram.
     */
    @Override
    public void addEthMsgListener(EthMsgListener l)
        {
        synchronized ( ethMsgListeners )
            {
            ethMsgListeners.add( l );
            }
        }

    @Override
    public void removeEthMsgListener(EthMsgListener l)
        {
        synchronized ( ethMsgListeners )
            {
            ethMsgListeners.remove( l );
            }
        }

    /**
     * Broadcasts the same bytes on every channel, rewinding between sends so each channel gets the
     * full message. An exception ends the loop, so later channels skip this message; it is logged
     * and not reported to the caller.
     */
    @Override
    public void sendMngMessage(byte[] msg)
        {
        try
            {
            ByteBuffer byteBuffer = ByteBuffer.wrap(msg);
            for ( DatagramChannel channel : channels )
                {
                debugLog( "Sending setConf to " + channel.getLocalAddress() );
                channel.send( byteBuffer, EthTools.BROADCAST_SOCKET_ADDRESS );
                byteBuffer.rewind();
                }
            }
        catch ( Exception e )
            {
            Common.logException( e );
            }
        }


    /**
     * Right-hand panel that shows the selected devices' settings in display-only fields, with Edit
     * and Add buttons that open EthDevConfigDialog2. The parameter group is hidden while nothing
     * is selected.
     */
    private static final class NetworkParametersPanel
        extends JPanel
        {
        private static final int TF_SIZE = 10;


        private final EthConfigDialog ethConfigDialogParent;

        private final JPanel controllerParametersPanel;

        private final JLabel snLabel;

        private final JTextField macTF  = new TextFieldWithContextMenu( TF_SIZE ),
                                 snTF   = new TextFieldWithContextMenu( TF_SIZE ),
                                 ipTF   = new TextFieldWithContextMenu( TF_SIZE ),
                                 dataPortTF = new TextFieldWithContextMenu( TF_SIZE ),
                                 maskTF   = new TextFieldWithContextMenu( TF_SIZE ),
                                 gatewayTF   = new TextFieldWithContextMenu( TF_SIZE ),
                                 serverAddressTF   = new TextFieldWithContextMenu( TF_SIZE );

        public NetworkParametersPanel(EthConfigDialog parent)
            {
            super( new GridBagLayout() );
            ethConfigDialogParent = parent;

            GridBagConstraints c;

            controllerParametersPanel = new JPanel( new GridBagLayout() );
            controllerParametersPanel.setBorder( new TitledBorder( Common.getStr( "AdminUI.Eth.NetworkParameters" ) ) );
            controllerParametersPanel.setVisible( false );

            JButton editButton = new JButton( Common.getStr( "AdminUI.Eth.Edit" ) );
            editButton.setFocusPainted( false );
            editButton.addActionListener( e -> onEditClick());

            // The fields only display values; changes go through the dialog opened by Edit.
            macTF.setEditable( false );
            snTF.setEditable( false );
            ipTF.setEditable( false );
            dataPortTF.setEditable( false );
            maskTF.setEditable( false );
            gatewayTF.setEditable( false );
            serverAddressTF.setEditable( false );

            JLabel macLabel = new JLabel( Common.getStr( "AdminUI.Eth.Conf.Mac" ) );
            JLabel ipLabel = new JLabel( Common.getStr( "AdminUI.Eth.Conf.Ip" ) );
            snLabel = new JLabel( Common.getStr( "AdminUI.Eth.Conf.SerialNumber" ) );
            JLabel dataPortLabel = new JLabel( Common.getStr( "AdminUI.Eth.Conf.DataPort" ) );
            JLabel maskLabel = new JLabel( Common.getStr( "AdminUI.Eth.Conf.Mask" ) );
            JLabel gatewayLabel = new JLabel( Common.getStr( "AdminUI.Eth.Conf.Gw" ) );
            JLabel serverAddress = new JLabel( Common.getStr( "AdminUI.Eth.Conf.ServerAddress" ) );

            JButton addButton = new JButton( Common.getStr( "AdminUI.Eth.Add" ) );
            addButton.setFocusPainted( false );
            addButton.addActionListener( e -> onAddClick());

            // Labels go in column 0 and fields in column 1. y counts rows so each label lines up
            // with its field.
            int x = 0, y=0;

            // Левый столбец
            c = new GridBagConstraints( x, y++, GridBagConstraints.RELATIVE, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( macLabel, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.RELATIVE, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( snLabel, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.RELATIVE, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( ipLabel, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.RELATIVE, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( dataPortLabel, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.RELATIVE, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( maskLabel, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.RELATIVE, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( gatewayLabel, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( serverAddress, c );

            // Правый столбец
            x++;
            y = 0;
            c = new GridBagConstraints( x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( macTF, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( snTF, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( ipTF, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( dataPortTF, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( maskTF, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( gatewayTF, c );

            c = new GridBagConstraints( x, y++, GridBagConstraints.REMAINDER, GridBagConstraints.RELATIVE, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 );
            controllerParametersPanel.add( serverAddressTF, c );

            // y is 7 after the seven rows, so the Edit button spans both columns below them.
            c = new GridBagConstraints( 0, y++, 2, GridBagConstraints.REMAINDER, 1.0, 0.0, GridBagConstraints.PAGE_END, GridBagConstraints.HORIZONTAL, new Insets( 10, 5, 5, 5 ), 0, 0 );
            controllerParametersPanel.add( editButton, c );

            c = new GridBagConstraints( 0, 0, GridBagConstraints.REMAINDER, GridBagConstraints.RELATIVE, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 );
            add( controllerParametersPanel, c );

            c = new GridBagConstraints( 0, 1, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.PAGE_END, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 );
            add( addButton, c );
            }

        public void showSelectedData(EthGetConfReply[] selectedData) {
            boolean isNotVisible = selectedData == null || selectedData.length <= 0;
            controllerParametersPanel.setVisible( !isNotVisible );

            if ( isNotVisible )
                return;

            if (selectedData.length == 1)
            {
                EthGetConfReply getConfData = selectedData[0];

                byte[] mac = getConfData.getMac();
                String serialNumber = getConfData.getSerialNumber();
                byte[] ip = getConfData.getIp();
                int dataPort = getConfData.getDataPort();
                byte[] mask = getConfData.getNetMask();
                byte[] gateway = getConfData.getGateway();
                byte[] serverAddress = getConfData.getPeer();
                showGetConfData(mac, serialNumber, ip, dataPort, mask, gateway, serverAddress);
            }
            else
                {
                byte[] macToShow = selectedData[0].getMac();
                String snToShow = selectedData[0].getSerialNumber();
                byte[] ipToShow = selectedData[0].getIp();
                int dataPortToShow = selectedData[0].getDataPort();
                byte[] maskToShow = selectedData[0].getNetMask();
                byte[] gatewayToShow = selectedData[0].getGateway();
                byte[] serverAddressToShow = selectedData[0].getPeer();
                for (EthGetConfReply getConfReply : selectedData)
                    {
                    // The length check keeps a cleared field cleared without further comparisons.
                    // The first reply is compared with itself and always matches.
                    if ( macToShow.length > 0 && !Arrays.equals( macToShow, getConfReply.getMac() ) )
                        {
                        macToShow = new byte[0];
                        }
                    if ( ipToShow.length > 0 && !Arrays.equals( ipToShow, getConfReply.getIp() ) )
                        {
                        ipToShow = new byte[0];
                        }
                    if ( maskToShow.length > 0 && !Arrays.equals( maskToShow, getConfReply.getNetMask() ) )
                        {
                        maskToShow = new byte[0];
                        }
                    if ( gatewayToShow.length > 0 && !Arrays.equals( gatewayToShow, getConfReply.getGateway() ) )
                        {
                        gatewayToShow = new byte[0];
                        }
                    if ( serverAddressToShow.length > 0 && !Arrays.equals( serverAddressToShow, getConfReply.getPeer() ) )
                        {
                        serverAddressToShow = new byte[0];
                        }
                    if( !getConfReply.getSerialNumber().isEmpty() )
                        {
                        snToShow = "...";
                        }
                    // A port of 0 marks mixed ports, so the port is cleared only while it is still
                    // positive.
                    if( dataPortToShow > 0 && !(dataPortToShow == getConfReply.getDataPort()) )
                        dataPortToShow = 0;
                    }
                showGetConfData(macToShow, snToShow, ipToShow, dataPortToShow, maskToShow, gatewayToShow, serverAddressToShow);
                }
            }

        /**
         * An empty array, or a port that is not positive, is printed as "...". The serial-number
         * row is hidden when the string is empty.
         */
        private void showGetConfData(byte[] mac, String serialNumber, byte[] ip, int dataPort, byte[] mask, byte[] gateway, byte[] serverAddress) {
            macTF.setText( mac.length > 0 ? EthTools.formatMac( mac ) : "..." );
            ipTF.setText( ip.length > 0 ? EthTools.formatIp( ip ) : "..." );
            dataPortTF.setText( dataPort > 0 ? String.valueOf( dataPort ) : "..." );
            maskTF.setText( mask.length > 0 ? EthTools.formatIp( mask ) : "..." );
            gatewayTF.setText( gateway.length > 0 ? EthTools.formatIp( gateway ) : "..." );
            serverAddressTF.setText( serverAddress.length > 0 ? EthTools.formatIp( serverAddress ) : "..." );
            snTF.setVisible( !serialNumber.isEmpty() );
            snLabel.setVisible( !serialNumber.isEmpty() );
            snTF.setText( serialNumber );
        }

        /**
         * Opens the device dialog in ADD mode with no rows.
         */
        private void onAddClick() {
            EthDevConfigDialog2 d = new EthDevConfigDialog2( EthDevConfigDialog2.Mode.ADD, ethConfigDialogParent, null );
            d.execute();
            }

        /**
         * Does nothing when nothing is selected. If any selected reply is an EthGetConfReplyV3, a
         * password is asked for first, and cancelling aborts. One row opens EDIT_SINGLE and
         * several rows open EDIT_MULT. The entered password is passed on only when one was asked
         * for.
         */
        private void onEditClick() {
            EthGetConfReply[] rows = ethConfigDialogParent.getSelectedItems();
            if ( rows == null || rows.length < 1 )
                return;

            boolean isAskForPassword = Arrays.stream( rows ).anyMatch( e -> e instanceof EthGetConfReplyV3 );
            char[] currentPassword = null;

            if ( isAskForPassword )
                {
                EthInputDevicePasswordDialog.InputResult inputResult = EthInputDevicePasswordDialog.execute( ethConfigDialogParent, rows );
                if ( !inputResult.result )
                    return;

                currentPassword = inputResult.password;
                }

            EthDevConfigDialog2 d = new EthDevConfigDialog2( rows.length > 1 ? EthDevConfigDialog2.Mode.EDIT_MULT : EthDevConfigDialog2.Mode.EDIT_SINGLE, ethConfigDialogParent, rows );
            if(currentPassword != null)
                {
                d.setCurrentPassword(currentPassword);
                }
            d.execute();
        }

    }

    /**
     * Writes to the common log only when EthTools.IS_DEBUG_MODE is set.
     */
    private void debugLog(String message)
        {
        if ( EthTools.IS_DEBUG_MODE )
            Common.log( message );
        }

}
