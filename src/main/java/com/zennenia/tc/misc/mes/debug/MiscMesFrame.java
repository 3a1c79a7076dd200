/*
 * Swing window for exchanging MiscMes telegrams by hand. The left side holds a read-only,
 * timestamped log above the RX and TX link status labels, and the right side holds a tab of
 * telegram editors above a Send button. Two factory methods build the same frame and attach either
 * a client or a server handler, register the frame as that handler's event listener and call init;
 * closing the window calls the handler's destroy. Handler events become log entries and status
 * label updates, and a TX link reported off disables Send until it is reported on again. Each
 * panel sizes itself from its parent's current size, using EDITOR_WIDTH and BOTTOM_PANEL_HEIGHT.
 */
package com.zennenia.tc.misc.mes.debug;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class MiscMesFrame extends JFrame implements MiscMesEventListener 
{
    /**
     * getMinimumSize returns the two minimums; EDITOR_WIDTH is the fixed width of the right
     * column, and BOTTOM_PANEL_HEIGHT is the height of the status and send rows, subtracted from
     * the log and tab heights.
     */
    static final int MINIMUM_WIDTH = 1000;
    static final int MINIMUM_HEIGHT = 600;
    static final int EDITOR_WIDTH = 500;
    static final int BOTTOM_PANEL_HEIGHT = 60;

    private JPanel logPanel;
    private JTextArea logArea;
    private JScrollPane logScroll;
    private JPanel linksStatusPanel;
    private JLabel rxLinkLabel;
    private JLabel rxLinkStatusLabel;
    private JLabel txLinkLabel;
    private JLabel txLinkStatusLabel;


    private JPanel editorsPanel;
    private JTabbedPane editorsTabbedPane;
    private JPanel sendButtonPanel;
    private JButton sendButton;

    /**
     * Assigned by the factory methods only after the constructor returns, so it is null during
     * construction; the Send and window-closing handlers read it only when they fire.
     */
    private MiscMesHandler mesHandler;

    /**
     * Private so that frames come only from the factory methods, which attach the handler. The
     * frame is shown before pack and centring.
     */
    private MiscMesFrame() 
    {
        setResizable(true);
        setLayout(new BorderLayout());
        // The initial preferred size copies the main window's current size.
        setPreferredSize(MainWindow.get().getSize());

        // Left column: the parent's width minus EDITOR_WIDTH at full height, so a 1200x700 parent
        // gives 700x700. Before the panel is attached there is no parent, and it reports 0x0.
        logPanel = new JPanel() 
        {
            @Override public Dimension getPreferredSize() 
            {
                Container parent = getParent();
                if (parent == null)
                    return new Dimension(0, 0);
                else 
                {
                    int w = parent.getWidth();
                    int h = parent.getHeight();
                    return new Dimension(w - EDITOR_WIDTH, h);
                }
            }
        };
        logPanel.setLayout(new BorderLayout());
        logArea = new TextAreaWithContextMenu();
        logArea.setLineWrap(true);
        logArea.setEditable(false);
        // The log scroll leaves BOTTOM_PANEL_HEIGHT for the status row: a 1200x700 parent gives
        // 700x640.
        logScroll = new JScrollPane(logArea) 
        {
            @Override public Dimension getPreferredSize() 
            {
                Container parent = getParent();
                if (parent == null)
                    return new Dimension(0, 0);
                else 
                {
                    int w = parent.getWidth();
                    int h = parent.getHeight();
                    return new Dimension(w - EDITOR_WIDTH, h - BOTTOM_PANEL_HEIGHT);
                }
            }
        };
        logPanel.add(logScroll, BorderLayout.NORTH);

        //==== Links status panel
        linksStatusPanel = new JPanel() 
        {
            @Override public Dimension getPreferredSize() 
            {
                Container parent = getParent();
                if (parent == null)
                    return new Dimension(0, 0);
                else 
                {
                    int w = parent.getWidth();
                    return new Dimension(w - EDITOR_WIDTH, BOTTOM_PANEL_HEIGHT);
                }
            }
        };
        // A centred flow layout around one fixed-size, null-layout panel keeps the labels'
        // absolute positions and centres the block as a whole.
        linksStatusPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        JPanel absoluteLinksStatusPanel = new JPanel();
        // With a null layout the setBounds calls below take effect: labels sit at x 5 and 180, on
        // rows y 5 and 30.
        absoluteLinksStatusPanel.setLayout(null);

        rxLinkLabel = new JLabel(Common.getStr("MiscMes.Frame.Link.RX.Status"));
        rxLinkLabel.setBounds(5, 5, 170, 20);
        rxLinkStatusLabel = new JLabel(Common.getStr("MiscMes.Frame.Link.Status.Off"));
        rxLinkStatusLabel.setBounds(180, 5, 200, 20);
        rxLinkStatusLabel.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        rxLinkStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);

        txLinkLabel = new JLabel(Common.getStr("MiscMes.Frame.Link.TX.Status"));
        txLinkLabel.setBounds(5, 30, 170, 20);
        txLinkStatusLabel = new JLabel(Common.getStr("MiscMes.Frame.Link.Status.Off"));
        txLinkStatusLabel.setBounds(180, 30, 200, 20);
        txLinkStatusLabel.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        txLinkStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);

        absoluteLinksStatusPanel.add(rxLinkLabel);
        absoluteLinksStatusPanel.add(rxLinkStatusLabel);
        absoluteLinksStatusPanel.add(txLinkLabel);
        absoluteLinksStatusPanel.add(txLinkStatusLabel);

        // 385 is the status label's x of 180, plus its width of 200, plus a 5 margin; 60 matches
        // BOTTOM_PANEL_HEIGHT.
        absoluteLinksStatusPanel.setPreferredSize(new Dimension(385, 60));

        linksStatusPanel.add(absoluteLinksStatusPanel);

        logPanel.add(linksStatusPanel, BorderLayout.SOUTH);

        add(logPanel, BorderLayout.WEST);

        //==== Editors panel
        editorsPanel = new JPanel() 
        {
            // The right column is always EDITOR_WIDTH wide and takes the parent's full height.
            @Override public Dimension getPreferredSize() 
            {
                Container parent = getParent();
                if (parent == null)
                    return new Dimension(0, 0);
                else 
                {
                    int h = parent.getHeight();
                    return new Dimension(EDITOR_WIDTH, h);
                }
            }
        };
        editorsPanel.setLayout(new BorderLayout());

        editorsTabbedPane = new JTabbedPane() 
        {
            @Override public Dimension getPreferredSize() 
            {
                Container parent = getParent();
                if (parent == null)
                    return new Dimension(0, 0);
                else 
                {
                    int h = parent.getHeight();
                    return new Dimension(EDITOR_WIDTH, h - BOTTOM_PANEL_HEIGHT);
                }
            }
        };
        // The Send handler casts the selected tab to MiscMesTelegramEditor, so any tab added here
        // has to be one.
        editorsTabbedPane.addTab("WatchDog", MiscMesTelegramEditor.createWatchDogEditor());
        editorsTabbedPane.addTab("TruckData1", MiscMesTelegramEditor.createTruckData1Editor());
        editorsTabbedPane.addTab("TruckAcceptance", MiscMesTelegramEditor.createTruckAcceptanceEditor());
        editorsTabbedPane.addTab("TruckData2", MiscMesTelegramEditor.createTruckData2Editor());
        editorsTabbedPane.addTab("TransportExit", MiscMesTelegramEditor.createTransportExitEditor());
        editorsTabbedPane.addTab("TransportTareWeighing", MiscMesTelegramEditor.createTransportTareWeighingEditor());
        editorsTabbedPane.addTab("TransportLoad", MiscMesTelegramEditor.createTransportLoadEditor());
        editorsTabbedPane.addTab("WagonData", MiscMesTelegramEditor.createWagonDataEditor());
        editorsTabbedPane.addTab("WagonNextAction", MiscMesTelegramEditor.createWagonNextActionEditor());
        editorsTabbedPane.addTab("MaterialData", MiscMesTelegramEditor.createMaterialDataEditor());
        editorsTabbedPane.setSelectedIndex(0);

        editorsPanel.add(editorsTabbedPane, BorderLayout.NORTH);

        //==== Send button panel
        sendButtonPanel = new JPanel() 
        {
            // The size is fixed at EDITOR_WIDTH x BOTTOM_PANEL_HEIGHT, but it stays 0x0 until the
            // panel has a parent.
            @Override public Dimension getPreferredSize() 
            {
                Container parent = getParent();
                if (parent == null)
                    return new Dimension(0, 0);
                else 
                {
                    return new Dimension(EDITOR_WIDTH, BOTTOM_PANEL_HEIGHT);
                }
            }
        };
        sendButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        sendButton = new JButton(Common.getStr("MiscMes.Frame.SendButton"));
        // The button's bounds leave a 5 margin on each side and 10 above and below inside the
        // 110x60 panel: 5+100+5 = 110 and 10+40+10 = 60.
        sendButton.setBounds(5, 10, 100, 40);

        sendButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) 
            {
                MiscMesMsg msg;
                try
                {
                    // The selected editor builds the message; if that fails, the exception text is
                    // logged on TX and nothing is sent.
                    msg = ((MiscMesTelegramEditor) editorsTabbedPane.getSelectedComponent()).getMesMsg();
                }
                catch (MiscMesMsg.MiscMesMsgException ex)
                {
                    log(MiscMesHandler.Link.TX, ex.getMessage());
                    return;
                }
                mesHandler.sendMsg(msg);
            }
        });

        JPanel absoluteSendButtonPanel = new JPanel();
        absoluteSendButtonPanel.setLayout(null);
        absoluteSendButtonPanel.add(sendButton);
        absoluteSendButtonPanel.setPreferredSize(new Dimension(110, 60));

        sendButtonPanel.add(absoluteSendButtonPanel);

        editorsPanel.add(sendButtonPanel, BorderLayout.SOUTH);
        add(editorsPanel, BorderLayout.EAST);



        addWindowListener(new WindowAdapter() 
        {
            public void windowClosing(WindowEvent e) 
            {
                // Closing hands cleanup to the handler's destroy; DISPOSE_ON_CLOSE then disposes
                // the frame.
                mesHandler.destroy();
            }
        });


        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setVisible(true);

        pack();
        setLocationRelativeTo(MainWindow.get());

        toFront();
    }

    @Override
    public Dimension getMinimumSize()
    {
        return new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT);
    }

    /**
     * Builds the client window only when the global MISC_MES_ENABLED equals 1; otherwise an error
     * is shown and no frame is created.
     */
    public static void createMesClientWindow()
    {
        if (Globals.get().getInt("MISC_MES_ENABLED") != 1)
        {
            Common.errorNoOwner(Common.getStr("MiscMes.Frame.Client.MISC_MES_ENABLED"));
            return;
        }

        MiscMesFrame frame = new MiscMesFrame();
        frame.setTitle(Common.getStr("MiscMes.Frame.Client.Title"));
        // The listener is added before init so that events raised during init reach this frame.
        frame.mesHandler = new MiscMesClient();
        frame.mesHandler.addMiscMesEventListener(frame);
        frame.mesHandler.init();
        Window clientWindow = new Window(frame);
        clientWindow.setVisible(true);
    }

    /**
     * Server variant: it builds a MiscMesServer from the given host and ports and skips the
     * MISC_MES_ENABLED check.
     */
    public static void createMesServerWindow(String host, int rxPort, int txPort) 
    {
        MiscMesFrame frame = new MiscMesFrame();
        frame.setTitle(Common.getStr("MiscMes.Frame.Server.Title"));
        frame.mesHandler = new MiscMesServer(host, rxPort, txPort);
        frame.mesHandler.addMiscMesEventListener(frame);
        frame.mesHandler.init();
        Window serverWindow = new Window(frame);
        serverWindow.setVisible(true);
    }

    /**
     * Appends a millisecond timestamp, the link and the text for RX and TX; any other link value
     * goes to fatalErrorNoOwner instead of the log. The caret is then moved to the end so the view
     * follows the newest entry.
     */
    private void log(MiscMesHandler.Link link, String info)
    {
        Calendar now = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        if (link == MiscMesHandler.Link.RX || link == MiscMesHandler.Link.TX)
        {
            logArea.append(sdf.format(now.getTime()) + " " + link.toString() + "\n" + info + "\n\n");
        }
        else
        {
            Common.fatalErrorNoOwner(sdf.format(now.getTime()) + " " + link.toString() + "\n" + info);
        }
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    private void onLinkStatusChanged(MiscMesHandler.Link link, int status)
    {
        // 0 shows Off in red and 1 shows On; any other status is fatal. Only the TX link toggles
        // the Send button.
        if (status == 0) // off
        {
            if (link == MiscMesHandler.Link.RX)
            {
                rxLinkStatusLabel.setText("<html><font color='red'>" +  Common.getStr("MiscMes.Frame.Link.Status.Off") + "</font></html>");
            }
            else if (link == MiscMesHandler.Link.TX)
            {
                txLinkStatusLabel.setText("<html><font color='red'>" +  Common.getStr("MiscMes.Frame.Link.Status.Off") + "</font></html>");
                sendButton.setEnabled(false);
            }
            log(link, Common.getStr("MiscMes.Frame.Log.Link.Status.Off"));
        }
        else if (status == 1) // on
        {
            if (link == MiscMesHandler.Link.RX)
            {
                rxLinkStatusLabel.setText(Common.getStr("MiscMes.Frame.Link.Status.On"));
            }
            else if (link == MiscMesHandler.Link.TX)
            {
                txLinkStatusLabel.setText(Common.getStr("MiscMes.Frame.Link.Status.On"));
                sendButton.setEnabled(true);
            }
            log(link, Common.getStr("MiscMes.Frame.Log.Link.Status.On"));
        }
        else MiscMesHandler.fatalError(Common.getStr("MiscMes.Error.Link.Status.Unknown", link.toString(), status));
    }

    /* MiscMesEventListener interface */
    @Override
    public void linkStatusChanged(MiscMesHandler.Link link, int status)
    {
        // Events from the handler are passed straight to onLinkStatusChanged.
        onLinkStatusChanged(link, status);
    }

    @Override
    public void msgTransmitted(MiscMesHandler.Link link, MiscMesMsg msg)
    {
        // validate only chooses between the normal and the Incorrect log text; the message is
        // logged either way.
        if (msg.validate())
            log(link, Common.getStr("MiscMes.Frame.Log.Telegram.Transmitted", msg.toString()));
        else
            log(link, Common.getStr("MiscMes.Frame.Log.Telegram.Transmitted.Incorrect", msg.toString()));
    }

    @Override
    public void msgReceived(MiscMesHandler.Link link, MiscMesMsg msg)
    {
        // As for transmitted messages, an invalid received message is still logged, using the
        // Incorrect text.
        if (msg.validate())
            log(link, Common.getStr("MiscMes.Frame.Log.Telegram.Received", msg.toString()));
        else
            log(link, Common.getStr("MiscMes.Frame.Log.Telegram.Received.Incorrect", msg.toString()));
    }
}
