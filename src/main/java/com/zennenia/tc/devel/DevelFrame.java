/*
 * Builds a developer diagnostics dialog whose constructor places dozens of fixed-position buttons.
 * Each button is wired to a handler that sends a raw message over the Server connection, opens
 * another test dialog, or edits JSON entities through JsonEntityProvider. Handlers that target one
 * device follow the same path: checkDcConnection, then askForDevId and askForInt, stopping on the
 * -1 sentinel before any message is built. Device memory transfers and the global-lock test run on
 * new threads, so their blocking calls stay off the Swing event thread. The five JSON entity
 * windows share one JsonEntitiesStructuresHolder captured in the constructor and fill their ID
 * lists through getKeys. Static testDb helpers send blocking select requests and print the decoded
 * rows to standard output.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.JsonEntitiesStructuresHolder;
import com.zennenia.tc.db.orm.provider.JsonFilter;
import com.zennenia.tc.db.orm.provider.jsonEntity.JsonEntity;
import com.zennenia.tc.db.orm.provider.jsonEntity.JsonEntityProvider;
import com.zennenia.tc.devel.rtspinteraction.HttpRtspDialog;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.extdbsyncV2.onec.QueryEditDialog;
import com.zennenia.tc.platform.scapi.ScInstance;
import com.zennenia.tc.platform.win32.DisplayMonitors;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.platform.win32.WinTools;
import com.zennenia.tc.reports.fw2.Report;
import com.zennenia.tc.reports.nu2.EmployeeCard;
import com.zennenia.tc.reports.onec.Onec;
import com.zennenia.tc.reports.onec.OnecFactory;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.GlobalLock;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.NumberTextField;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVarGroup;
import com.zennenia.tc.unit1.fw.UnitMemory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

/**
 * The constructor is protected, so the static execute() is the entry point that builds the dialog
 * over MainWindow and shows it. Every button, listener and derived flag is fixed when the dialog
 * is constructed.
 */
public class DevelFrame extends TCDialog {
    /**
     * Uses absolute positioning throughout. Full-width rows sit at x=20 with width 700, and later
     * rows split that width into seven 100-pixel columns at x=20, 120, 220, 320, 420, 520 and 620,
     * each row 20 pixels below the previous one. Adding a button means picking a free slot in this
     * grid by hand.
     */
    protected DevelFrame(JFrame xOwner) {
        super(xOwner, Common.getStr("DevelFrame.Title"));
        // The 740 by 700 size leaves room for the last button row, which starts at y=620 and ends
        // at y=640. Rows added below that fall outside the visible area unless the size grows.
        setSize(740, 700);
        center();
        // With a null layout manager each child is drawn exactly at its setBounds rectangle. A
        // child added without bounds keeps a zero size and stays invisible.
        setLayout(null);
        // Both warning lines use the ERROR foreground colour and localized text from
        // Common.getStr, so their wording comes from the string resources.
        JLabel xWarningLabel1 = new JLabel(Common.getStr("DevelFrame.Warn1"));
        xWarningLabel1.setBounds(20, 20, 700, 20);
        xWarningLabel1.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
        add(xWarningLabel1);
        JLabel xWarningLabel2 = new JLabel(Common.getStr("DevelFrame.Warn2"));
        xWarningLabel2.setBounds(20, 40, 700, 20);
        xWarningLabel2.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
        add(xWarningLabel2);
        // The three tracer buttons call methods that send the same GATE_ASYNC_SETTRACERTARGET
        // message. The methods differ only in the integer payload: 0, 1 or 2.
        JButton xButton1 = new JButton(Common.getStr("DevelFrame.cmd.tracerTargetNull"));
        xButton1.setHorizontalAlignment(SwingConstants.LEFT);
        xButton1.setBounds(20, 80, 700, 20);
        xButton1.setFocusPainted(false);
        add(xButton1);
        xButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dcTracerTargetToNull();
            }
        });
        JButton xButton2 = new JButton(Common.getStr("DevelFrame.cmd.tracerTargetStdout"));
        xButton2.setHorizontalAlignment(SwingConstants.LEFT);
        xButton2.setBounds(20, 100, 700, 20);
        xButton2.setFocusPainted(false);
        add(xButton2);
        xButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dcTracerTargetToStdout();
            }
        });
        JButton xButton3 = new JButton(Common.getStr("DevelFrame.cmd.tracerTargetFile"));
        xButton3.setHorizontalAlignment(SwingConstants.LEFT);
        xButton3.setBounds(20, 120, 700, 20);
        xButton3.setFocusPainted(false);
        add(xButton3);
        xButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dcTracerTargetToFile();
            }
        });
        JButton xButton35 = new JButton("");
        xButton35.setHorizontalAlignment(SwingConstants.LEFT);
        xButton35.setBounds(20, 140, 700, 20);
        xButton35.setFocusPainted(false);
        add(xButton35);
        xButton35.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
            }
        });
        // Opens PinFrame for one device, but only after the connection check and the device-ID
        // prompt in devPinControl succeed.
        JButton xButton4 = new JButton(Common.getStr("DevelFrame.cmd.pinControl"));
        xButton4.setHorizontalAlignment(SwingConstants.LEFT);
        xButton4.setBounds(20, 160, 700, 20);
        xButton4.setFocusPainted(false);
        add(xButton4);
        xButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                devPinControl();
            }
        });
        // Sends a payload-free async request for a debug dump. The label names the file the
        // request is meant to produce, but nothing here checks that the file appears.
        JButton xButton5 = new JButton("Request ./server/sphinxd/dump.txt file creation");
        xButton5.setHorizontalAlignment(SwingConstants.LEFT);
        xButton5.setBounds(20, 200, 700, 20);
        xButton5.setFocusPainted(false);
        add(xButton5);
        xButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                requestDebugDump();
            }
        });
        // Sends a variable read request for a prompted device and variable index, then reports
        // either the reply or a timeout in an info dialog.
        JButton xButton6 = new JButton("send get var request");
        xButton6.setHorizontalAlignment(SwingConstants.LEFT);
        xButton6.setBounds(20, 220, 700, 20);
        xButton6.setFocusPainted(false);
        add(xButton6);
        xButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                getVar();
            }
        });
        // Each of the three extmem buttons prompts for device, start address and length, then does
        // its work on a background thread. Lengths are limited to 1..4194304 bytes.
        JButton xButton7 = new JButton("read extmem region");
        xButton7.setHorizontalAlignment(SwingConstants.LEFT);
        xButton7.setBounds(20, 260, 700, 20);
        xButton7.setFocusPainted(false);
        add(xButton7);
        xButton7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                extMemRead();
            }
        });
        JButton xButton8 = new JButton("write extmem region");
        xButton8.setHorizontalAlignment(SwingConstants.LEFT);
        xButton8.setBounds(20, 280, 700, 20);
        xButton8.setFocusPainted(false);
        add(xButton8);
        xButton8.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                extMemWrite();
            }
        });
        JButton xButton9 = new JButton("test extmem region (write, and then read)");
        xButton9.setHorizontalAlignment(SwingConstants.LEFT);
        xButton9.setBounds(20, 300, 700, 20);
        xButton9.setFocusPainted(false);
        add(xButton9);
        xButton9.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                extMemTest();
            }
        });
        // Reads the device's date and time variables and shows them as one formatted string.
        JButton xButton10 = new JButton("get rtc date/time");
        xButton10.setHorizontalAlignment(SwingConstants.LEFT);
        xButton10.setBounds(20, 340, 700, 20);
        xButton10.setFocusPainted(false);
        add(xButton10);
        xButton10.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                getRtcTime();
            }
        });
        JButton xButton10a = new JButton("show win32 thread stack size");
        xButton10a.setHorizontalAlignment(SwingConstants.LEFT);
        xButton10a.setBounds(20, 360, 700, 20);
        xButton10a.setFocusPainted(false);
        add(xButton10a);
        xButton10a.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                showThreadStackSize();
            }
        });
        // SqlPool.dump is called directly on the event dispatch thread, so the dialog does not
        // respond until the call returns.
        JButton xButton11 = new JButton("dump sql pool");
        xButton11.setHorizontalAlignment(SwingConstants.LEFT);
        xButton11.setBounds(20, 380, 700, 20);
        xButton11.setFocusPainted(false);
        add(xButton11);
        xButton11.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                SqlPool.dump();
            }
        });
        JButton xButton12 = new JButton("Memory monitor");
        xButton12.setHorizontalAlignment(SwingConstants.LEFT);
        xButton12.setBounds(20, 420, 700, 20);
        xButton12.setFocusPainted(false);
        add(xButton12);
        xButton12.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                onMemMonitor();
            }
        });
        JButton xButton13 = new JButton("SCM GUI");
        xButton13.setHorizontalAlignment(SwingConstants.LEFT);
        xButton13.setBounds(20, 440, 700, 20);
        xButton13.setFocusPainted(false);
        add(xButton13);
        xButton13.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                ScmDialog.execute(DevelFrame.this);
            }
        });
        // From here on, buttons are 100 pixels wide; y=460 is the first of the seven-column rows.
        JButton xButton14 = new JButton("port control");
        xButton14.setHorizontalAlignment(SwingConstants.LEFT);
        xButton14.setBounds(20, 460, 100, 20);
        xButton14.setFocusPainted(false);
        add(xButton14);
        xButton14.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                devPortControl();
            }
        });
        JButton xButton15 = new JButton("");
        xButton15.setHorizontalAlignment(SwingConstants.LEFT);
        xButton15.setBounds(120, 460, 100, 20);
        xButton15.setFocusPainted(false);
        add(xButton15);
        xButton15.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                // QueryEditDialog is opened with this dialog as owner and the argument 1; its
                // result is not used.
                QueryEditDialog x = new QueryEditDialog(DevelFrame.this, 1);
                x.execute();
            }
        });
        JButton xButton15a = new JButton("x1");
        xButton15a.setHorizontalAlignment(SwingConstants.LEFT);
        xButton15a.setBounds(220, 460, 100, 20);
        xButton15a.setFocusPainted(false);
        // Wrapping the text in <html> makes Swing render the tooltip as HTML, so each <br> starts
        // a new line and the ten numbered rows appear stacked.
        xButton15a.setToolTipText("<html>01 xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx <br>" + "02 xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx <br>" + "03 xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx <br>" + "04 xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx <br>" + "05 xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx <br>" + "06 xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx <br>" + "07 xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx <br>" + "08 xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx <br>" + "09 xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx <br>" + "10 xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx xxxxxxxxxxxxxxxxxxx </html>");
        add(xButton15a);
        xButton15a.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                // x1 runs synchronously on the event thread. The dismiss-delay change below
                // happens only after its report calls return or their exception has been printed.
                x1();
                // This changes the shared ToolTipManager. After the first click, every tooltip in
                // the application, not only this one, stays up until the pointer leaves its
                // component.
                ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
            }
        });
        JButton xButton15b = new JButton("extevent");
        xButton15b.setHorizontalAlignment(SwingConstants.LEFT);
        xButton15b.setBounds(320, 460, 100, 20);
        xButton15b.setFocusPainted(false);
        add(xButton15b);
        xButton15b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                Dialog1.execute(DevelFrame.this);
            }
        });
        JButton xButton15c = new JButton("component");
        xButton15c.setHorizontalAlignment(SwingConstants.LEFT);
        xButton15c.setBounds(420, 460, 100, 20);
        xButton15c.setFocusPainted(false);
        add(xButton15c);
        xButton15c.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                Dialog2.execute(DevelFrame.this);
            }
        });
        JButton xButton15d = new JButton("server[]");
        xButton15d.setHorizontalAlignment(SwingConstants.LEFT);
        xButton15d.setBounds(520, 460, 100, 20);
        xButton15d.setFocusPainted(false);
        add(xButton15d);
        xButton15d.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                ManyClientsTestDialog.execute(DevelFrame.this);
            }
        });
        JButton xButton15e = new JButton("alarm line");
        xButton15e.setHorizontalAlignment(SwingConstants.LEFT);
        xButton15e.setBounds(620, 460, 100, 20);
        xButton15e.setFocusPainted(false);
        add(xButton15e);
        xButton15e.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                // Uses the same guard sequence as the device helpers. A missing connection, or a
                // cancelled or invalid device ID, ends the handler before AlarmLineTestDialog
                // opens.
                if (!checkDcConnection())
                    return;
                int iDev = askForDevId();
                if (iDev == -1)
                    return;
                AlarmLineTestDialog.execute(DevelFrame.this, iDev);
            }
        });

        JButton xButton16 = new JButton("test glock");
        xButton16.setHorizontalAlignment(SwingConstants.LEFT);
        xButton16.setBounds(20, 480, 100, 20);
        xButton16.setFocusPainted(false);
        add(xButton16);
        xButton16.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                testGLock();
            }
        });

        JButton xButton16x = new JButton("PhotoEdPan");
        xButton16x.setHorizontalAlignment(SwingConstants.LEFT);
        xButton16x.setBounds(120, 480, 100, 20);
        xButton16x.setFocusPainted(false);
        add(xButton16x);
        xButton16x.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                PhotoPanelTestDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton17 = new JButton("DB EXT");
        xButton17.setHorizontalAlignment(SwingConstants.LEFT);
        xButton17.setBounds(220, 480, 100, 20);
        xButton17.setFocusPainted(false);
        add(xButton17);
        xButton17.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                DbExtDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton18 = new JButton("ActiveX");
        xButton18.setHorizontalAlignment(SwingConstants.LEFT);
        xButton18.setBounds(320, 480, 100, 20);
        xButton18.setFocusPainted(false);
        add(xButton18);
        xButton18.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                ActiveXTestDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton19 = new JButton("VideoPanel");
        xButton19.setHorizontalAlignment(SwingConstants.LEFT);
        xButton19.setBounds(420, 480, 100, 20);
        xButton19.setFocusPainted(false);
        add(xButton19);
        xButton19.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                VideoPanelTestDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton20 = new JButton("IIDK");
        xButton20.setHorizontalAlignment(SwingConstants.LEFT);
        xButton20.setBounds(520, 480, 100, 20);
        xButton20.setFocusPainted(false);
        add(xButton20);
        xButton20.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                IidkDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton21 = new JButton("SyncDb");
        xButton21.setHorizontalAlignment(SwingConstants.LEFT);
        xButton21.setBounds(620, 480, 100, 20);
        xButton21.setFocusPainted(false);
        add(xButton21);
        xButton21.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                SyncDbDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton22 = new JButton("MonInfo");
        xButton22.setHorizontalAlignment(SwingConstants.LEFT);
        xButton22.setBounds(20, 500, 100, 20);
        xButton22.setFocusPainted(false);
        add(xButton22);
        xButton22.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                getMonitorsInfo();
            }
        });

        JButton xButton23 = new JButton("TestDialog");
        xButton23.setHorizontalAlignment(SwingConstants.LEFT);
        xButton23.setBounds(120, 500, 100, 20);
        xButton23.setFocusPainted(false);
        add(xButton23);
        xButton23.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                TestDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton24 = new JButton("MonPanV3");
        xButton24.setHorizontalAlignment(SwingConstants.LEFT);
        xButton24.setBounds(220, 500, 100, 20);
        xButton24.setFocusPainted(false);
        add(xButton24);
        xButton24.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                MonViewsTestDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton25 = new JButton("");
        xButton25.setHorizontalAlignment(SwingConstants.LEFT);
        xButton25.setBounds(320, 500, 100, 20);
        xButton25.setFocusPainted(false);
        add(xButton25);
        xButton25.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
            }
        });

        JButton xButton26 = new JButton("req cancel");
        xButton26.setHorizontalAlignment(SwingConstants.LEFT);
        xButton26.setBounds(420, 500, 100, 20);
        xButton26.setFocusPainted(false);
        add(xButton26);
        xButton26.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                RequestCancelDialog.execute(DevelFrame.this);
            }
        });

        // Evaluated once, when the dialog is built. Log editing is enabled by the Jsjf_H flag
        // alone, or by demo mode together with SwDemoLogEdit. Changing the configuration later has
        // no effect on a dialog that is already open.
        final boolean logEditEnabled =
            Configuration.get().getValueBoolean("Jsjf_H") ||
                (ModuleManager.get().isDemo() && Configuration.get().getValueBoolean("SwDemoLogEdit"));

        // The label reflects the flag. When the flag is false, the button stays clickable but its
        // listener does nothing.
        JButton xButton27 = new JButton(logEditEnabled ? "Log" : "108");
        xButton27.setHorizontalAlignment(SwingConstants.LEFT);
        xButton27.setBounds(520, 500, 100, 20);
        xButton27.setFocusPainted(false);
        add(xButton27);
        xButton27.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                // The anonymous listener reads the constructor's local variable, which is why
                // logEditEnabled is declared final.
                if (logEditEnabled) {
                    LogRegDialog.execute(DevelFrame.this);
                }
            }
        });

        JButton xButton28 = new JButton("Usr act sim");
        xButton28.setHorizontalAlignment(SwingConstants.LEFT);
        xButton28.setBounds(620, 500, 100, 20);
        xButton28.setFocusPainted(false);
        add(xButton28);
        xButton28.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                // Disposes first, so this dialog is gone before UsrActSimDialog.execute() runs;
                // that call takes no owner. Most of the owner-less dialogs below use the same
                // order.
                dispose();
                UsrActSimDialog.execute();
            }
        });

        JButton xButton29 = new JButton("DevTest");
        xButton29.setHorizontalAlignment(SwingConstants.LEFT);
        xButton29.setBounds(20, 520, 100, 20);
        xButton29.setFocusPainted(false);
        add(xButton29);
        xButton29.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                DevTest.execute(DevelFrame.this);
            }
        });

        JButton xButton30 = new JButton("TimerDebug");
        xButton30.setHorizontalAlignment(SwingConstants.LEFT);
        xButton30.setBounds(120, 520, 100, 20);
        xButton30.setFocusPainted(false);
        add(xButton30);
        xButton30.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                TimerDebug.execute();
            }
        });

        JButton xButton31 = new JButton("Delegation");
        xButton31.setHorizontalAlignment(SwingConstants.LEFT);
        xButton31.setBounds(220, 520, 100, 20);
        xButton31.setFocusPainted(false);
        add(xButton31);
        xButton31.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                // Unlike logEditEnabled, this flag is read on every click, so toggling
                // Devel.EnableDelegationUi takes effect without reopening the dialog.
                boolean fEnabled = Configuration.get().getValueBoolean("Devel.EnableDelegationUi");
                if (fEnabled) {
                    DelegationUi.execute(DevelFrame.this);
                }
            }
        });

        JButton xButton32 = new JButton("rtsp/Macroscop");
        xButton32.setHorizontalAlignment(SwingConstants.LEFT);
        xButton32.setBounds(320, 520, 100, 20);
        xButton32.setFocusPainted(false);
        add(xButton32);
        xButton32.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                HttpRtspDialog.execute();
            }
        });

        JButton xButton33 = new JButton("VideoNet");
        xButton33.setHorizontalAlignment(SwingConstants.LEFT);
        xButton33.setBounds(420, 520, 100, 20);
        xButton33.setFocusPainted(false);
        add(xButton33);
        xButton33.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                VideoNetDialog.execute();
            }
        });

        JButton xButton36 = new JButton("PhotoX");
        xButton36.setHorizontalAlignment(SwingConstants.LEFT);
        xButton36.setBounds(20, 540, 100, 20);
        xButton36.setFocusPainted(false);
        add(xButton36);
        xButton36.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                // Builds a one-element ID set containing 13 and runs the EmployeeCard report for
                // it, passing null to execute.
                Set<Integer> set = new HashSet<>();
                set.add(13);
                Report x = new EmployeeCard(set);
                x.execute(null);
            }
        });

        JButton xButton34 = new JButton("send ewclid lpr event");
        xButton34.setHorizontalAlignment(SwingConstants.LEFT);
        xButton34.setBounds(520, 520, 100, 20);
        xButton34.setFocusPainted(false);
        add(xButton34);
        xButton34.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                sendEwclidLprEvent();
            }
        });

        JButton xButton37 = new JButton("Devline");
        xButton37.setHorizontalAlignment(SwingConstants.LEFT);
        xButton37.setBounds(620, 520, 100, 20);
        xButton37.setFocusPainted(false);
        add(xButton37);
        xButton37.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                DevlineDialog.execute();
            }
        });

        JButton xButton38 = new JButton("reset all");
        xButton38.setHorizontalAlignment(SwingConstants.LEFT);
        xButton38.setBounds(120, 540, 100, 20);
        xButton38.setFocusPainted(false);
        add(xButton38);
        xButton38.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                resetAllDevices();
            }
        });

        JButton xButton39 = new JButton("Scanify");
        xButton39.setHorizontalAlignment(SwingConstants.LEFT);
        xButton39.setBounds(220, 540, 100, 20);
        xButton39.setFocusPainted(false);
        add(xButton39);
        xButton39.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                try {
                    // Reads the ScapiRoot path and initialises the instance from scapi.ini. It
                    // then creates a scanner using the configured name.
                    String scapiRoot = Configuration.get().getValue("ScapiRoot");
                    ScInstance scInstance = new ScInstance(scapiRoot);
                    scInstance.setupContext("scapi.ini");
                    String scannerName = Configuration.get().getValue("ScapiScannerName");
                    // An empty ScapiScannerName is turned into null before createTWAINScanner, so
                    // an unset name and an empty one reach the scanner call the same way.
                    if ("".equals(scannerName)) {
                        scannerName = null;
                    }

                    scInstance.createTWAINScanner(scannerName);
                }
                catch (Exception e) {
                    System.out.println("e: " + e);
                }

            }
        });

        JButton xButton40 = new JButton("Dev Event");
        xButton40.setHorizontalAlignment(SwingConstants.LEFT);
        xButton40.setBounds(320, 540, 100, 20);
        xButton40.setFocusPainted(false);
        add(xButton40);
        xButton40.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                DevEventDialog.execute();
            }
        });

        JButton xButton41 = new JButton("Oif");
        xButton41.setHorizontalAlignment(SwingConstants.LEFT);
        xButton41.setBounds(420, 540, 100, 20);
        xButton41.setFocusPainted(false);
        add(xButton41);
        xButton41.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                OifDialog.execute();
            }
        });

        JButton xButton42 = new JButton("MES");
        xButton42.setHorizontalAlignment(SwingConstants.LEFT);
        xButton42.setBounds(520, 540, 100, 20);
        xButton42.setFocusPainted(false);
        add(xButton42);
        xButton42.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                MiscMesDialog.execute();
            }
        });

        JButton xButton43 = new JButton("FramesGrabber Event Emulation");
        xButton43.setHorizontalAlignment(SwingConstants.LEFT);
        xButton43.setBounds(620, 540, 100, 20);
        xButton43.setFocusPainted(false);
        add(xButton43);
        xButton43.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                // Here execute() comes before dispose(), the reverse of the neighbouring buttons.
                // This dialog therefore stays open until FramesGrabberDialog.execute() returns.
                FramesGrabberDialog.execute();
                dispose();
            }
        });

        JButton xButton44 = new JButton("AutoUpdate");
        xButton44.setHorizontalAlignment(SwingConstants.LEFT);
        xButton44.setBounds(20, 560, 100, 20);
        xButton44.setFocusPainted(false);
        add(xButton44);
        xButton44.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                AutoUpdateDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton45 = new JButton("ModbusDbg");
        xButton45.setHorizontalAlignment(SwingConstants.LEFT);
        xButton45.setBounds(120, 560, 100, 20);
        xButton45.setFocusPainted(false);
        add(xButton45);
        xButton45.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                ModbusDbgDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton46 = new JButton("MiscNpTestPass");
        xButton46.setHorizontalAlignment(SwingConstants.LEFT);
        xButton46.setBounds(220, 560, 100, 20);
        xButton46.setFocusPainted(false);
        add(xButton46);
        xButton46.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                // Uses the same reversed order as the frames-grabber button:
                // MiscNpPassDialog.execute() runs first and this dialog is disposed afterwards.
                MiscNpPassDialog.execute();
                dispose();
            }
        });

        JButton xButton47 = new JButton("BS");
        xButton47.setHorizontalAlignment(SwingConstants.LEFT);
        xButton47.setBounds(320, 560, 100, 20);
        xButton47.setFocusPainted(false);
        add(xButton47);
        xButton47.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                BsDlg.execute();
            }
        });

        JButton xButton48 = new JButton(Common.getStr("Misc.ParkingDbMigrationDialog.Button"));
        xButton48.setHorizontalAlignment(SwingConstants.LEFT);
        xButton48.setBounds(420, 560, 100, 20);
        xButton48.setFocusPainted(false);
        add(xButton48);
        xButton48.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                ParkingDbMigrationDialog.execute();
            }
        });

        JButton xButton49 = new JButton("Android");
        xButton49.setHorizontalAlignment(SwingConstants.LEFT);
        xButton49.setBounds(520, 560, 100, 20);
        xButton49.setFocusPainted(false);
        add(xButton49);
        xButton49.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                AndroidDialog.execute();
            }
        });

        JButton xButton50 = new JButton("Ecos Keys");
        xButton50.setHorizontalAlignment(SwingConstants.LEFT);
        xButton50.setBounds(620, 560, 100, 20);
        xButton50.setFocusPainted(false);
        add(xButton50);
        xButton50.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                EcosKeysDialog.execute();
            }
        });

        JButton xButton51 = new JButton("EMail");
        xButton51.setHorizontalAlignment(SwingConstants.LEFT);
        xButton51.setBounds(20, 580, 100, 20);
        xButton51.setFocusPainted(false);
        add(xButton51);
        xButton51.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                EMailDialog.execute();
            }
        });

        JButton xButton52 = new JButton("Wacom");
        xButton52.setHorizontalAlignment(SwingConstants.LEFT);
        xButton52.setBounds(120, 580, 100, 20);
        xButton52.setFocusPainted(false);
        add(xButton52);
        xButton52.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                WacomDialog.execute();
            }
        });

        JButton xButton53 = new JButton("Desfire EV1 cleanup");
        xButton53.setHorizontalAlignment(SwingConstants.LEFT);
        xButton53.setBounds(220, 580, 100, 20);
        xButton53.setFocusPainted(false);
        add(xButton53);
        xButton53.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                MifareDesfireEv1CleanupDialog.execute(DevelFrame.this);
            }
        });

        // Buttons 54 to 58 skip setHorizontalAlignment and setFocusPainted. They keep Swing's
        // default centred text and focus highlight, unlike the rest of the grid.
        JButton xButton54 = new JButton("LogStream");
        xButton54.setBounds(320, 580, 100, 20);
        add(xButton54);
        xButton54.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                // The dialog is constructed with this frame as owner and shown with setVisible.
                // Whether that call blocks depends on the dialog's modality.
                LogStreamDialog d = new LogStreamDialog(DevelFrame.this);
                d.setVisible(true);
            }
        });

        JButton xButton55 = new JButton("Comp. visib.");
        xButton55.setBounds(420, 580, 100, 20);
        add(xButton55);
        xButton55.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                ComponentVisibility d = new ComponentVisibility(DevelFrame.this);
                d.setVisible(true);
            }
        });

        JButton xButton56 = new JButton("TestEmail");
        xButton56.setBounds(520, 580, 100, 20);
        add(xButton56);
        xButton56.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                TestEmailDialog dialog = new TestEmailDialog(DevelFrame.this);
                dialog.setVisible(true);
            }
        });

        JButton xButton57 = new JButton("TestSM");
        xButton57.setBounds(620, 580, 100, 20);
        add(xButton57);
        xButton57.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                SmDialog dialog = new SmDialog(DevelFrame.this);
                dialog.setVisible(true);
            }
        });

        JButton xButton58 = new JButton("Shtrih M");
        xButton58.setBounds(20, 600, 100, 20);
        add(xButton58);
        xButton58.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                ShtrihMDialog d = new ShtrihMDialog(DevelFrame.this);
                d.setVisible(true);
            }
        });

        JButton xButton59 = new JButton("Promet");
        xButton59.setHorizontalAlignment(SwingConstants.LEFT);
        xButton59.setBounds(120, 600, 100, 20);
        xButton59.setFocusPainted(false);
        add(xButton59);
        xButton59.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                dispose();
                PrometDialog.execute();
            }
        });

        JButton xButton60 = new JButton("GetInfoGate");
        xButton60.setHorizontalAlignment(SwingConstants.LEFT);
        xButton60.setBounds(220, 600, 100, 20);
        xButton60.setFocusPainted(false);
        add(xButton60);
        xButton60.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                GetInfoGateDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton61 = new JButton("OSDP");
        xButton61.setHorizontalAlignment(SwingConstants.LEFT);
        xButton61.setBounds(320, 600, 100, 20);
        xButton61.setFocusPainted(false);
        add(xButton61);
        xButton61.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                OsdpDialog.execute(DevelFrame.this);
            }
        });

        JButton xButton62 = new JButton("Vzor MQTT");
        xButton62.setHorizontalAlignment(SwingConstants.LEFT);
        xButton62.setBounds(420, 600, 100, 20);
        xButton62.setFocusPainted(false);
        add(xButton62);
        xButton62.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent xEvent) {
                VzorMqttDialog.execute(DevelFrame.this);
            }
        });


        JButton xButton63 = new JButton("Card Info");
        xButton63.setHorizontalAlignment(SwingConstants.LEFT);
        xButton63.setBounds(520, 600, 100, 20);
        xButton63.setFocusPainted(false);
        add(xButton63);
        // Inside a lambda, this still refers to the DevelFrame instance. MifareInfoDialog
        // therefore gets the same owner that the anonymous classes reach through DevelFrame.this.
        xButton63.addActionListener(xEvent -> {
            MifareInfoDialog.execute(this);
        });


        // One holder instance is fetched here and captured by the five JSON entity lambdas. Each
        // lambda lists types with getAvailableEntities and reads a type's layout with
        // getEntityStructure.
        JsonEntitiesStructuresHolder jsonEntitiesStructuresHolder = JsonEntitiesStructuresHolder.getInstance();

        JButton xButton71 = new JButton("Get Entities");
        xButton71.setHorizontalAlignment(SwingConstants.LEFT);
        xButton71.setBounds(20, 620, 100, 20);
        xButton71.setFocusPainted(false);
        add(xButton71);
        xButton71.addActionListener(xEvent -> {
            // The developer dialog is disposed before the new window opens. The entity windows are
            // plain JFrames without an owner, so they outlive it.
            this.dispose();
            JFrame selectionFrame = new JFrame("Entities");
            // DISPOSE_ON_CLOSE releases this window when it is closed. The other entity windows
            // keep JFrame's default close operation, which only hides them.
            selectionFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            selectionFrame.setSize(600, 600);
            // The entity windows also use absolute layout: the type selector at y=30, the ID
            // selector at y=70, the text or editor area from y=120 to y=520, and an action button
            // below that.
            selectionFrame.setLayout(null);
            selectionFrame.setVisible(true);
            JTextArea textArea = new JTextArea();
            textArea.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(textArea);
            scrollPane.setBounds(20, 120, 500, 400);
            Set<String> entitiesType = jsonEntitiesStructuresHolder.getAvailableEntities();
            // The combo box lists types in the iteration order of the Set returned by the holder.
            FilterableComboBox entityTypeComboBox = new FilterableComboBox(entitiesType.toArray(new String[0]));
            entityTypeComboBox.setBounds(50, 30, 200, 30);
            selectionFrame.add(entityTypeComboBox);
            selectionFrame.add(scrollPane);
            // Each action replaces the text with the structure JSON of the chosen type. Nothing is
            // shown until the user picks a type, because the listener only reacts to actions.
            entityTypeComboBox.addActionListener(e -> {
                String selectedEntity = (String) entityTypeComboBox.getSelectedItem();
                textArea.setText(jsonEntitiesStructuresHolder.getEntityStructure(selectedEntity).toString());
            });

            selectionFrame.toFront();
            selectionFrame.requestFocus();
            selectionFrame.requestFocusInWindow();
        });

        JButton xButton72 = new JButton("Get JsonEntity");
        xButton72.setHorizontalAlignment(SwingConstants.LEFT);
        xButton72.setBounds(120, 620, 100, 20);
        xButton72.setFocusPainted(false);
        add(xButton72);
        xButton72.addActionListener(xEvent -> {
            this.dispose();
            JFrame selectionFrame = new JFrame("Select JsonEntity");
            selectionFrame.setSize(600, 600);
            selectionFrame.setLayout(null);
            selectionFrame.setVisible(true);
            JTextArea textArea = new JTextArea();
            textArea.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(textArea);
            scrollPane.setBounds(20, 120, 500, 400);
            Set<String> entitiesType = jsonEntitiesStructuresHolder.getAvailableEntities();
            FilterableComboBox entityTypeComboBox = new FilterableComboBox(entitiesType.toArray(new String[0]));
            entityTypeComboBox.setBounds(50, 30, 200, 30);
            selectionFrame.add(entityTypeComboBox);
            // Pre-fills the ID selector for whichever type is selected at first. String.valueOf
            // turns a null selection into the text "null", which is then passed to getKeys as the
            // entity name.
            FilterableComboBox entityComboBox = new FilterableComboBox(getKeys(String.valueOf(entityTypeComboBox.getSelectedItem())).toArray(new String[0]));
            entityComboBox.setBounds(50, 70, 200, 30);
            selectionFrame.add(entityComboBox);
            // Changing the type rebuilds the ID list from getKeys and selects the first entry.
            // That selection in turn fires the item listener, which loads the entity.
            entityTypeComboBox.addActionListener(e -> {
                String selectedEntity = (String) entityTypeComboBox.getSelectedItem();
                entityComboBox.removeAllItems();
                getKeys(selectedEntity).forEach(entityComboBox::addItem);
                entityComboBox.setSelectedIndex(0);
            });
            // Loads the entity with the chosen ID and prints the read result. IDs come from
            // getKeys as decimal strings, so parseInt accepts them.
            entityComboBox.addItemListener(e -> {
                String selectedEntity = (String) entityTypeComboBox.getSelectedItem();
                // A null selection is skipped, so no parse or read is attempted when the ID list
                // has no selected item.
                if (entityComboBox.getSelectedItem() != null) {
                    try {
                        // The filter is a JSON object such as
                        // {"fieldName":"ID","type":"EQ","value":42}, asking the provider for
                        // entities whose ID equals 42. The whole result list is shown through
                        // toString.
                        textArea.setText(
                                JsonEntityProvider
                                        .getInstance()
                                        .read(
                                                selectedEntity,
                                                new JsonFilter(
                                                        new JSONObject()
                                                                .put("fieldName", "ID")
                                                                .put("type", "EQ")
                                                                .put("value", Integer.parseInt((String) entityComboBox.getSelectedItem()))
                                                )
                                        ).toString()
                        );
                    } catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException exception) {
                        // Read failures are only logged; the text area keeps its previous content.
                        Common.logException(exception);
                    }
                }
            });
            selectionFrame.add(scrollPane);
            selectionFrame.toFront();
            selectionFrame.requestFocus();
            selectionFrame.requestFocusInWindow();
        });

        JButton xButton73 = new JButton("Create JsonEntity");
        xButton73.setHorizontalAlignment(SwingConstants.LEFT);
        xButton73.setBounds(220, 620, 100, 20);
        xButton73.setFocusPainted(false);
        add(xButton73);
        xButton73.addActionListener(xEvent -> {
            this.dispose();
            // In the create window, picking a type builds one labelled editor per field. Save
            // sends the collected values to the provider as a new entity.
            JFrame creationFrame = new JFrame("JsonEntity Creation");
            creationFrame.setSize(600, 600);
            creationFrame.setLayout(null);
            creationFrame.setVisible(true);
            JPanel creationPanel = new JPanel();
            creationPanel.setLayout(new GridBagLayout());
            JScrollPane scrollPane = new JScrollPane(creationPanel);
            scrollPane.setBounds(20, 120, 500, 400);
            Set<String> entitiesType = jsonEntitiesStructuresHolder.getAvailableEntities();
            FilterableComboBox entityTypeComboBox = new FilterableComboBox(entitiesType.toArray(new String[0]));
            entityTypeComboBox.setBounds(50, 30, 200, 30);
            creationFrame.add(entityTypeComboBox);
            // Maps each field name to its editor. The type listener rebuilds the map and the Save
            // handler reads it, so Save always uses the fields of the most recently selected type.
            Map<String, JTextField> editors = new HashMap<>();
            entityTypeComboBox.addActionListener(e -> {
                String selectedEntity = (String) entityTypeComboBox.getSelectedItem();
                // Removes the previous type's editors from both the panel and the map, so stale
                // fields are neither shown nor saved.
                creationPanel.removeAll();
                editors.clear();
                int y = 0;
                JSONObject structure = jsonEntitiesStructuresHolder.getEntityStructure(selectedEntity);
                try {
                    // The structure is read as a Fields array of objects, each with Name and Type.
                    // A missing key throws JSONException, which is logged and stops building the
                    // remaining rows.
                    JSONArray fields = structure.getJSONArray("Fields");
                    for (int i = 0; i < fields.length(); i++) {
                        JSONObject field = fields.getJSONObject(i);
                        String fieldName = field.getString("Name");
                        // The ID field gets no editor, so the value sent on Save never contains an
                        // ID entry.
                        if (fieldName.equals("ID")) {
                            continue;
                        }
                        String fieldType = field.getString("Type");
                        // Each field takes one GridBag row: the label goes in column 0 and, for
                        // known types, the editor in column 1. Both are anchored west with a
                        // 5-pixel top and left inset.
                        creationPanel.add(new JLabel(fieldName), new GridBagConstraints(0, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
                        // Only String and Number types get an editor. Any other type leaves a
                        // label with an empty second column, and y still advances. For Fields [ID,
                        // Title:String, Count:Number], Title fills row 0 and Count fills row 1.
                        switch (fieldType) {
                            case "String": {
                                editors.put(fieldName, new JTextField(20));
                                creationPanel.add(editors.get(fieldName), new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
                                break;
                            }
                            case "Number": {
                                editors.put(fieldName, new NumberTextField(0, 100));
                                creationPanel.add(editors.get(fieldName), new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
                                break;
                            }
                        }
                        y++;
                    }
                } catch (JSONException exception) {
                    Common.logException(exception);
                }

                // revalidate and repaint are needed because components were removed and added
                // after the panel was already displayed.
                creationPanel.revalidate();
                creationPanel.repaint();
            });
            // Save reads the selected type and the editors map when it is clicked, not when the
            // window was built.
            JButton saveButton = new JButton("Save");
            saveButton.setBounds(20, 520, 60, 40);
            saveButton.addActionListener(e -> {
                String selectedEntity = (String) entityTypeComboBox.getSelectedItem();
                try {
                    JSONObject value = new JSONObject();
                    for (String key : editors.keySet()) {
                        // NumberTextField is stored in a map of JTextField, so it is a JTextField
                        // subclass. It is tested first so numeric fields are saved through
                        // getValue rather than as raw text. With the example fields above, Save
                        // sends {"Title":"abc","Count":5}.
                        if (editors.get(key) instanceof NumberTextField) {
                            value.put(key, ((NumberTextField) editors.get(key)).getValue());
                        } else {
                            value.put(key, editors.get(key).getText());
                        }
                    }
                    // No ID is chosen here, so the entity is built with key -1 and with only the
                    // fields taken from the editors.
                    JsonEntityProvider
                            .getInstance()
                            .create(new JsonEntity(selectedEntity, -1, value));
                } catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException exception) {
                    // On failure the error is logged and the window stays open with its inputs, so
                    // the user can retry. Only a successful create reaches dispose.
                    Common.logException(exception);
                    return;
                }
                creationFrame.dispose();
            });
            creationFrame.add(scrollPane);
            creationFrame.add(saveButton);
            creationFrame.toFront();
            creationFrame.requestFocus();
            creationFrame.requestFocusInWindow();
        });

        JButton xButton74 = new JButton("Remove JsonEntity");
        xButton74.setHorizontalAlignment(SwingConstants.LEFT);
        xButton74.setBounds(320, 620, 100, 20);
        xButton74.setFocusPainted(false);
        add(xButton74);
        xButton74.addActionListener(xEvent -> {
            this.dispose();
            JFrame selectionFrame = new JFrame("Select JsonEntity");
            selectionFrame.setSize(600, 600);
            selectionFrame.setLayout(null);
            selectionFrame.setVisible(true);
            JTextArea textArea = new JTextArea();
            textArea.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(textArea);
            scrollPane.setBounds(20, 120, 500, 400);
            Set<String> entitiesType = jsonEntitiesStructuresHolder.getAvailableEntities();
            FilterableComboBox entityTypeComboBox = new FilterableComboBox(entitiesType.toArray(new String[0]));
            entityTypeComboBox.setBounds(50, 30, 200, 30);
            selectionFrame.add(entityTypeComboBox);
            FilterableComboBox entityComboBox = new FilterableComboBox(getKeys(String.valueOf(entityTypeComboBox.getSelectedItem())).toArray(new String[0]));
            entityComboBox.setBounds(50, 70, 200, 30);
            selectionFrame.add(entityComboBox);
            entityTypeComboBox.addActionListener(e -> {
                String selectedEntity = (String) entityTypeComboBox.getSelectedItem();
                entityComboBox.removeAllItems();
                getKeys(selectedEntity).forEach(entityComboBox::addItem);
                entityComboBox.setSelectedIndex(0);
            });
            entityComboBox.addItemListener(e -> {
                String selectedEntity = (String) entityTypeComboBox.getSelectedItem();
                if (entityComboBox.getSelectedItem() != null) {
                    try {
                        textArea.setText(
                                JsonEntityProvider
                                        .getInstance()
                                        .read(
                                                selectedEntity,
                                                new JsonFilter(
                                                        new JSONObject()
                                                                .put("fieldName", "ID")
                                                                .put("type", "EQ")
                                                                .put("value", Integer.parseInt((String) entityComboBox.getSelectedItem()))
                                                )
                                        ).toString()
                        );
                    } catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException exception) {
                        Common.logException(exception);
                    }
                }
            });

            // Remove first re-reads the entity by its ID, then passes the object it read to the
            // provider's remove.
            JButton removeButton = new JButton("Remove");
            removeButton.setBounds(20, 520, 80, 40);
            removeButton.addActionListener(e -> {
                String selectedEntityType = (String) entityTypeComboBox.getSelectedItem();
                int selectedEntityKey;
                try {
                    // Integer.parseInt(null) also throws NumberFormatException. An empty selection
                    // therefore ends the handler without touching the provider.
                    selectedEntityKey = Integer.parseInt((String) entityComboBox.getSelectedItem());
                } catch (NumberFormatException ex) {
                    return;
                }
                try {
                    JsonEntity toRemove = null;
                    // The nested try handles read failures itself and leaves toRemove null.
                    // Nothing is removed in that case, yet the window is still disposed at the
                    // end.
                    try {
                        // Takes the first entity of the result list, so only one match of the EQ
                        // filter on ID is used.
                        toRemove = JsonEntityProvider
                                .getInstance()
                                .read(
                                        selectedEntityType,
                                        new JsonFilter(
                                                new JSONObject()
                                                        .put("fieldName", "ID")
                                                        .put("type", "EQ")
                                                        .put("value", selectedEntityKey)
                                        )
                                ).get(0);
                    } catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException exception) {
                        Common.logException(exception);
                    }
                    if (toRemove != null) {
                        JsonEntityProvider
                                .getInstance()
                                .remove(toRemove);
                    }
                } catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException exception) {
                    // This outer catch covers failures of remove itself; they are logged and the
                    // window stays open.
                    Common.logException(exception);
                    return;
                }

                selectionFrame.dispose();
            });

            selectionFrame.add(removeButton);
            selectionFrame.add(scrollPane);
            selectionFrame.toFront();
            selectionFrame.requestFocus();
            selectionFrame.requestFocusInWindow();
        });

        JButton xButton75 = new JButton("Update JsonEntity");
        xButton75.setHorizontalAlignment(SwingConstants.LEFT);
        xButton75.setBounds(420, 620, 100, 20);
        xButton75.setFocusPainted(false);
        add(xButton75);
        xButton75.addActionListener(xEvent -> {
            this.dispose();
            // The update window combines the ID selector with per-field editors. It loads the
            // chosen entity into the editors and saves edits back under the same key.
            JFrame updateFrame = new JFrame("JsonEntity Update");
            updateFrame.setSize(600, 600);
            updateFrame.setLayout(null);
            updateFrame.setVisible(true);
            JPanel updatePanel = new JPanel();
            updatePanel.setLayout(new GridBagLayout());
            JScrollPane scrollPane = new JScrollPane(updatePanel);
            scrollPane.setBounds(20, 120, 500, 400);
            Set<String> entitiesType = jsonEntitiesStructuresHolder.getAvailableEntities();
            FilterableComboBox entityTypeComboBox = new FilterableComboBox(entitiesType.toArray(new String[0]));
            entityTypeComboBox.setBounds(50, 30, 200, 30);
            updateFrame.add(entityTypeComboBox);
            FilterableComboBox entityComboBox = new FilterableComboBox(getKeys(String.valueOf(entityTypeComboBox.getSelectedItem())).toArray(new String[0]));
            entityComboBox.setBounds(50, 70, 200, 30);
            updateFrame.add(entityComboBox);
            Map<String, JTextField> editors = new HashMap<>();
            // The type listener rebuilds the editors exactly as the create window does, then
            // refills the ID list for the new type.
            entityTypeComboBox.addActionListener(e -> {
                String selectedEntity = (String) entityTypeComboBox.getSelectedItem();
                updatePanel.removeAll();
                editors.clear();
                int y = 0;
                JSONObject structure = jsonEntitiesStructuresHolder.getEntityStructure(selectedEntity);
                try {
                    JSONArray fields = structure.getJSONArray("Fields");
                    for (int i = 0; i < fields.length(); i++) {
                        JSONObject field = fields.getJSONObject(i);
                        String fieldName = field.getString("Name");
                        if (fieldName.equals("ID")) {
                            continue;
                        }
                        String fieldType = field.getString("Type");
                        updatePanel.add(new JLabel(fieldName), new GridBagConstraints(0, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
                        switch (fieldType) {
                            case "String": {
                                editors.put(fieldName, new JTextField(20));
                                updatePanel.add(editors.get(fieldName), new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
                                break;
                            }
                            case "Number": {
                                editors.put(fieldName, new NumberTextField(0, 100));
                                updatePanel.add(editors.get(fieldName), new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
                                break;
                            }
                        }
                        y++;
                    }
                } catch (JSONException exception) {
                    Common.logException(exception);
                }

                // Emptying the list can fire the item listener with no selection, which the parse
                // guard below turns into an early return. Refilling the list then loads the first
                // ID.
                entityComboBox.removeAllItems();
                // setSelectedIndex(0) runs after each add, so the selection stays on the first ID.
                // The IDs are unordered strings from getKeys.
                for (String item : getKeys(String.valueOf(entityTypeComboBox.getSelectedItem())).toArray(new String[0])) {
                    entityComboBox.addItem(item);
                    entityComboBox.setSelectedIndex(0);
                }

                updatePanel.revalidate();
                updatePanel.repaint();
            });

            // Loads the selected entity into the editors whenever the ID selection changes.
            entityComboBox.addItemListener(e -> {
                String selectedEntityType = (String) entityTypeComboBox.getSelectedItem();
                int selectedEntityKey;
                try {
                    // parseInt rejects a null or non-numeric selection, ending the handler before
                    // any read.
                    selectedEntityKey = Integer.parseInt((String) entityComboBox.getSelectedItem());
                } catch (NumberFormatException ex) {
                    return;
                }
                if (selectedEntityType == null) {
                    return;
                }
                JsonEntity jsonEntity = null;
                try {
                    jsonEntity = JsonEntityProvider
                            .getInstance()
                            .read(
                                    selectedEntityType,
                                    new JsonFilter(
                                            new JSONObject()
                                                    .put("fieldName", "ID")
                                                    .put("type", "EQ")
                                                    .put("value", selectedEntityKey)
                                    )
                            ).get(0);
                } catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException exception) {
                    Common.logException(exception);
                }
                if (jsonEntity != null) {
                    // Each editor is filled from the entity's value by field name; String.valueOf
                    // turns a number into text such as "5". A field missing from the stored value
                    // throws JSONException, which is logged for that field only, so the other
                    // editors are still filled.
                    for (String field : editors.keySet()) {
                        try {
                            editors.get(field).setText(String.valueOf(jsonEntity.value.get(field)));
                        } catch (JSONException exception) {
                            Common.logException(exception);
                        }
                    }
                }
            });

            // Save re-reads the entity by the selected ID and rebuilds its whole value from the
            // editors.
            JButton saveButton = new JButton("Save");
            saveButton.setBounds(20, 520, 60, 40);
            saveButton.addActionListener(e -> {
                String selectedEntityType = (String) entityTypeComboBox.getSelectedItem();
                int selectedKey = -1;
                // oldJsonEntity is set to null inside the try so that it is definitely assigned on
                // every path that continues; the catch returns.
                JsonEntity oldJsonEntity;
                try {
                    // Parsing the selection before any read means a missing ID ends the handler
                    // without touching the provider.
                    selectedKey = Integer.parseInt((String) entityComboBox.getSelectedItem());
                    oldJsonEntity = null;
                } catch (NumberFormatException ex) {
                    return;
                }

                try {
                    oldJsonEntity = JsonEntityProvider
                            .getInstance()
                            .read(
                                    selectedEntityType,
                                    new JsonFilter(
                                            new JSONObject()
                                                    .put("fieldName", "ID")
                                                    .put("type", "EQ")
                                                    .put("value", selectedKey)
                                    )
                            ).get(0);
                } catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException exception) {
                    // A failed read leaves oldJsonEntity null. The update is then skipped, but the
                    // window is still disposed below.
                    Common.logException(exception);
                }

                if (oldJsonEntity != null) {
                    try {
                        JSONObject value = new JSONObject();
                        for (String key : editors.keySet()) {
                            if (editors.get(key) instanceof NumberTextField) {
                                value.put(key, ((NumberTextField) editors.get(key)).getValue());
                            } else {
                                value.put(key, editors.get(key).getText());
                            }
                        }
                        // The editors never include ID, so the stored key is put back into the
                        // value before updating. The name and key are carried over from the entity
                        // that was read.
                        value.put("ID", oldJsonEntity.key);
                        JsonEntity newJsonEntity = new JsonEntity(oldJsonEntity.name, oldJsonEntity.key, value);
                        JsonEntityProvider
                                .getInstance()
                                .update(newJsonEntity);
                    } catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException exception) {
                        // An update failure is logged and returns early, keeping the window open
                        // for another attempt.
                        Common.logException(exception);
                        return;
                    }
                }
                updateFrame.dispose();
            });
            updateFrame.add(scrollPane);
            updateFrame.add(saveButton);
            updateFrame.toFront();
            updateFrame.requestFocus();
            updateFrame.requestFocusInWindow();
        });

        JButton xButton76 = new JButton("Rewrite Ecos");
        xButton76.setHorizontalAlignment(SwingConstants.LEFT);
        xButton76.setBounds(520, 620, 100, 20);
        xButton76.setFocusPainted(false);
        add(xButton76);
        xButton76.addActionListener(e -> {
            try {
                // Builds a raw async message with the numeric header 434, not a named
                // ServerProtocol constant, and a single int payload of 0.
                Message message = new Message();
                message.putAsyncHeader(434);
                message.putInt(0);
                Server.get().sendAsync(message);
            } catch (Exception ex) {
                // Failures are shown to the user as an error dialog containing the exception
                // message.
                Common.error(this, ex.getMessage());
            }
        });
    }

    /**
     * Reads every entity of the given type with a null filter and returns their keys as decimal
     * strings. Collecting into a Set<Integer> first drops repeated keys: keys 3, 3 and 12 become
     * {"3","12"}. The result is a HashSet, so callers see IDs in no defined order. A failed read
     * is logged and yields an empty set.
     */
    private Set<String> getKeys(String entityName) {
        Set<Integer> keys = new HashSet<>();
        try {
            JsonEntityProvider.getInstance().read(
                    entityName,
                    null
            ).forEach(each -> {
                keys.add(each.key);
            });
        } catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException exception) {
            Common.logException(exception);
        }
        return keys.stream().map(String::valueOf).collect(Collectors.toSet());
    }

    /**
     * Creates a fresh dialog over MainWindow on every call. No instance is cached, so each call
     * rebuilds all buttons and re-reads logEditEnabled.
     */
    public static void execute() {
        DevelFrame xInstance = new DevelFrame(MainWindow.get());
        xInstance.setVisible(true);
    }

    //*************** DC *************

    // returns true if connected to DC, or false if not. shows error message in that case.
    public static boolean checkDcConnection() {
        // Static so other code can use the same guard. The error is shown without an owner window
        // because no dialog instance is needed.
        if (Server.get().isConnected())
            return true;
        Common.errorNoOwner(Common.getStr("DevelFrame.noConnectionWithDc"));
		return false;
    }
    /**
     * Sends GATE_ASYNC_SETTRACERTARGET with payload 0; the two sibling methods send 1 and 2. Any
     * exception goes to Common.fatalError rather than a plain error dialog.
     */
    void dcTracerTargetToNull() {
        if (!checkDcConnection())
            return;
        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETTRACERTARGET);
            xMessage.putInt(0);
            Server.get().sendAsync(xMessage);
        }
        catch (Exception xE) {
            Common.fatalError(this, xE.toString());
        }
    }
    /**
     * The payload-1 variant of the tracer-target message, with the same guard and error handling.
     */
    void dcTracerTargetToStdout() {
        if (!checkDcConnection())
            return;
        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETTRACERTARGET);
            xMessage.putInt(1);
            Server.get().sendAsync(xMessage);
        }
        catch (Exception xE) {
            Common.fatalError(this, xE.toString());
        }
    }
    /**
     * The payload-2 variant of the tracer-target message, with the same guard and error handling.
     */
    void dcTracerTargetToFile() {
        if (!checkDcConnection())
            return;
        try {
            Message xMessage = new Message();
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_SETTRACERTARGET);
            xMessage.putInt(2);
            Server.get().sendAsync(xMessage);
        }
        catch (Exception xE) {
            Common.fatalError(this, xE.toString());
        }
    }

    // returns -1 on error
    int askForDevId() {
        // A cancelled prompt returns -1 silently. Any other invalid input also returns -1, but
        // only after an error dialog.
        String s = Common.askForString(this, "Device ID:");
        if (s == null)
            return -1;
        int i = -1;
        // The digits-only pattern rejects signs, spaces and letters; in those cases i stays -1 and
        // fails the range check. For example, "70000" parses but exceeds 65535, and "abc" never
        // parses, so both show the range error and return -1.
        if (Pattern.matches("[0-9]+", s))
            i = Integer.parseInt(s);
        if (i < 1 || i > 65535) {
            Common.error(this, "Wrong device ID, it should be in range [1-65535]");
            i = -1;
        }
        return i;
    }

    // returns -1 on error
    int askForInt(String sName, int iMin, int iMax) {
        // Because -1 signals failure, the range must not include negative values. Bad bounds are
        // reported through Common.fatalError before any prompt.
        if (iMin < 0 || iMax < iMin)
            Common.fatalError(this, "askForInt: iMin<0 || iMax<iMin");
        String s = Common.askForString(this, sName);
        if (s == null)
            return -1;
        int i = -1;
        if (Pattern.matches("[0-9]+", s))
            i = Integer.parseInt(s);
        // Example: askForInt("len", 1, 4194304) with input "0" parses to 0, which is below iMin.
        // It shows "len should be in range [1-4194304]" and returns -1.
        if (i < iMin || i > iMax) {
            Common.error(this, sName + " should be in range [" + iMin + "-" + iMax + "]");
            i = -1;
        }
        return i;
    }

    void devPinControl() {
        if (!checkDcConnection())
            return;
        int iDev = askForDevId();
        if (iDev == -1)
            return;
        PinFrame.execute(this, iDev);
    }

    void devPortControl() {
        if (!checkDcConnection())
            return;
        int iDev = askForDevId();
        if (iDev == -1)
            return;
        PortFrame.execute(this, iDev);
    }

    /**
     * Collects a device ID and a variable index in 0..255, then sends an asynchronous request
     * whose answer arrives in the listener.
     */
    void getVar() {
        if (!checkDcConnection())
            return;
        final int iDev = askForDevId();
        if (iDev == -1)
            return;
        int iVar = askForInt("variable index", 0, 255);
        if (iVar == -1)
            return;
        Message xMsg = new Message();
        // getVarRequest fills the message. It is then sent with a 5000 ms timeout and a listener
        // that gets either the reply or the timeout.
        xMsg.getVarRequest(iDev, iVar);
        Server.get().sendRequest(xMsg, 5000, new ServerReplyListener() {
            public void onReplyReceived(Message xMessage) {
                // The reply carries three ints, in order: device ID, variable index and value. If
                // extraction fails partway, the values already read are discarded and only the
                // error notice appears.
                int iDevId = -1, iVarId = -1, iVarValue = 0;
                try {
                    iDevId = xMessage.extractInt();
                    iVarId = xMessage.extractInt();
                    iVarValue = xMessage.extractInt();
                } catch (java.lang.Exception xE) {
                    Common.logException(xE);
                    Common.info(DevelFrame.this, "wrong get var reply");
                    return;
                }
                Common.info(DevelFrame.this, "got get var reply. iDevId=" + iDevId +
                    ", iVarId=" + iVarId + ", iVarValue=" + iVarValue);
            }
            // Called when no reply arrives within the 5000 ms passed to sendRequest.
            public void onReplyTimedout() {
                Common.info(DevelFrame.this, "get var timed out");
            }
        });
    }

    /**
     * Prompts for device, address and length, in that order. Any cancel or invalid value stops the
     * method before a thread starts.
     */
    void extMemRead() {
        if (!checkDcConnection())
            return;
        final int iDev = askForDevId();
        if (iDev == -1)
            return;
        final int iAddr = askForInt("addr", 0, Integer.MAX_VALUE);
        if (iAddr == -1)
            return;
        // The upper bound 4194304 equals 4 × 1024 × 1024, that is 4 MiB per transfer.
        final int iLen = askForInt("len", 1, 4194304);
        if (iLen == -1)
            return;
        // readFromDevice runs on a new thread so the Swing event thread keeps working during the
        // transfer. The result dialogs are raised from that worker thread.
        Thread th = new Thread(new Runnable() {
            public void run() {
                UnitMemory xUnitMemory = new UnitMemory(iAddr, iLen);
                // A result code of 0 means success. Any other code is shown together with its text
                // from extMemResultCodeToStr.
                int r = xUnitMemory.readFromDevice(iDev, false, null, 0.0, 0.0);
                if (r != 0)
                    Common.info(DevelFrame.this, "read result code: " + r +
                        " (" + UnitMemory.extMemResultCodeToStr(r) + ")");
                else {
                    try {
                        // The buffer is saved as debug.bin, a path relative to the process working
                        // directory.
                        xUnitMemory.saveBin(new File("debug.bin"));
                        Common.info(DevelFrame.this, "read done, file debug.bin has been created in gui root dir");
                    } catch (java.lang.Exception xE) {
                        Common.logException(xE);
                        Common.info(DevelFrame.this, "read done, but got the following exception during file saving: " + xE);
                    }
                }
            }
        });
        th.start();
    }

    /**
     * Uses the same prompts as extMemRead and sends the buffer of a freshly constructed UnitMemory
     * for that range. No bytes are set here before the write.
     */
    void extMemWrite() {
        if (!checkDcConnection())
            return;
        final int iDev = askForDevId();
        if (iDev == -1)
            return;
        final int iAddr = askForInt("addr", 0, Integer.MAX_VALUE);
        if (iAddr == -1)
            return;
        final int iLen = askForInt("len", 1, 4194304);
        if (iLen == -1)
            return;
        Thread th = new Thread(new Runnable() {
            public void run() {
                UnitMemory xUnitMemory = new UnitMemory(iAddr, iLen);
                // Result handling mirrors the read: 0 reports "write done", and any other code is
                // shown with its text.
                int r = xUnitMemory.writeToDevice(iDev, false, null, 0.0, 0.0);
                if (r != 0)
                    Common.info(DevelFrame.this, "write result code: " + r +
                        " (" + UnitMemory.extMemResultCodeToStr(r) + ")");
                else
                    Common.info(DevelFrame.this, "write done");
            }
        });
        th.start();
    }

    // test pattern byte for an address: sum of the address bytes
    byte extMemTestFunc(int iAddr) {
        // The four address bytes are added and the sum is cut to 8 bits. Example: 0x01020304 gives
        // 1+2+3+4 = 10, while 0x0000FFFF gives 255+255 = 510, which casts to (byte)-2, i.e. 0xFE.
        int r = (iAddr >> 0 & 255) + (iAddr >> 8 & 255) + (iAddr >> 16 & 255) + (iAddr >> 24 & 255);
        return (byte) r;
    }

    /**
     * A write-then-read check: it fills the range with the address pattern, writes it, reads it
     * back and logs each address whose byte differs.
     */
    void extMemTest() {
        if (!checkDcConnection())
            return;
        final int iDev = askForDevId();
        if (iDev == -1)
            return;
        final int iAddr = askForInt("addr", 0, Integer.MAX_VALUE);
        if (iAddr == -1)
            return;
        final int iLen = askForInt("len", 1, 4194304);
        if (iLen == -1)
            return;
        Thread th = new Thread(new Runnable() {
            public void run() {
                UnitMemory xUnitMemory = new UnitMemory(iAddr, iLen);
                try {
                    // Sets one pattern byte for every address in [iAddr, iAddr + iLen).
                    for (int a = iAddr; a < iAddr + iLen; a++)
                        xUnitMemory.setByte(a, extMemTestFunc(a));
                } catch (java.lang.Exception xE) {
                    Common.fatalError(DevelFrame.this, xE.toString());
                }
                int r = xUnitMemory.writeToDevice(iDev, false, null, 0.0, 0.0);
                if (r != 0)
                    Common.info(DevelFrame.this, "write result code: " + r +
                        " (" + UnitMemory.extMemResultCodeToStr(r) + ")");
                else {
                    Common.info(DevelFrame.this, "write done");
                    // The read reuses the buffer that was written, and the comparison below reads
                    // it back with getByte.
                    r = xUnitMemory.readFromDevice(iDev, false, null, 0.0, 0.0);
                    if (r != 0)
                        Common.info(DevelFrame.this, "read result code: " + r +
                            " (" + UnitMemory.extMemResultCodeToStr(r) + ")");
                    else {
                        Common.info(DevelFrame.this, "read done");
                        try {
                            PrintStream xLogStream = null;
                            for (int a = iAddr; a < iAddr + iLen; a++) {
                                // Addresses 8 and 9 are never compared, so they are not reported
                                // even when their bytes differ.
                                if (
                                    a == 8 || a == 9
                                )
                                    continue;
                                // The & 255 turns the signed pattern byte into 0..255 before
                                // comparing; for example, (byte)-2 becomes 254.
                                if (xUnitMemory.getByte(a) != (extMemTestFunc(a) & 255)) {
                                    // The log file is created only on the first mismatch. A clean
                                    // run leaves no extMemTestLog.txt and shows no message after
                                    // "read done". Each failing address is written on its own
                                    // line.
                                    if (xLogStream == null)
                                        xLogStream = new PrintStream("extMemTestLog.txt");
                                    xLogStream.println(a);
                                }
                            }
                            if (xLogStream != null) {
                                xLogStream.close();
                                Common.info(DevelFrame.this, "found some errors, see extMemTestLog.txt in gui root for the list of addresses");
                            }
                        } catch (java.lang.Exception xE) {
                            Common.fatalError(DevelFrame.this, xE.toString());
                        }
                    }
                }
            }
        });
        th.start();
    }

    void getRtcTime() {
        if (!checkDcConnection())
            return;
        int iDev = askForDevId();
        if (iDev == -1)
            return;
        // Variables 15 and 16 are read in one group update, then looked up through the
        // DevVar.FE_VAR_DATE and FE_VAR_TIME constants.
        DevVarGroup varGroup = new DevVarGroup();
        varGroup.add(15);    // date
        varGroup.add(16);    // time
        if (!varGroup.updateFromDevice(iDev))
            Common.info(this, "failed to get date/time var");
        // Fields are packed one per byte: day in bits 0-7, month in bits 8-15 and the year offset
        // from 2000 in bits 16-23. Time holds seconds, minutes and hours in the same byte
        // positions. Example: the time value 0x0E1E05 yields 14:30:05.
        int iDay = (varGroup.getVarValue(DevVar.FE_VAR_DATE) >> 0) & 255;
        int iMonth = (varGroup.getVarValue(DevVar.FE_VAR_DATE) >> 8) & 255;
        int iYear = 2000 + ((varGroup.getVarValue(DevVar.FE_VAR_DATE) >> 16) & 255);
        int iSec = (varGroup.getVarValue(DevVar.FE_VAR_TIME) >> 0) & 255;
        int iMin = (varGroup.getVarValue(DevVar.FE_VAR_TIME) >> 8) & 255;
        int iHour = (varGroup.getVarValue(DevVar.FE_VAR_TIME) >> 16) & 255;
        Common.info(this, String.format("%04d-%02d-%02d %02d:%02d:%02d",
            iYear, iMonth, iDay, iHour, iMin, iSec));
    }

    /**
     * Opens MemFrame for a prompted device after the usual connection and ID checks.
     */
    void onMemMonitor() {
        if (!checkDcConnection())
            return;
        int iDev = askForDevId();
        if (iDev == -1)
            return;
        MemFrame.execute(this, iDev);
    }

    void requestDebugDump() {
        if (!checkDcConnection())
            return;
        try {
            Message xMessage = new Message();
            // The debug-dump message carries only its header; no device or argument is sent.
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_DEBUGDUMP);
            Server.get().sendAsync(xMessage);
        }
        catch (Exception xE) {
            Common.fatalError(this, xE.toString());
        }
    }

    //+++ test select

    public static void testDbSelect() {
        // Runs the six request types one after another. Each call blocks for up to 10 s, so
        // calling this on the event thread freezes the UI for that long on every timeout.
        testDbSelectRequest(1);
        testDbSelectRequest(2);
        testDbSelectRequest(3);
        testDbSelectRequest(4);
        testDbSelectRequest(5);
        testDbSelectRequest(6);
    }

    /**
     * Sends one GATE_DBSELECT_REQUEST and prints the reply rows to standard output. reqType
     * selects both the request and the row layout decoded below.
     */
    public static void testDbSelectRequest(int reqType) {
        try {
            Message xMessage = new Message();
            xMessage.putRequestHeader(ServerProtocol.GATE_DBSELECT_REQUEST);
            xMessage.putInt(reqType);
            // Only types 2, 4 and 6 carry the two paging ints, fixed here at skip 1 and forward 2.
            if (reqType == 2 || reqType == 4 || reqType == 6) {
                xMessage.putInt(1); // skip
                xMessage.putInt(2); // forward
            }
            System.out.println(">>> Sending request " + reqType);
            // ServerRequestor.request blocks for up to 10000 ms; a null reply is treated as a
            // timeout.
            xMessage = ServerRequestor.request(xMessage, 10000);
            if (xMessage == null) {
                System.out.println("Error. Request timed out.");
                return;
            }
            try {
                int resultCode = xMessage.extractInt();
                System.out.println("Got reply. resultCode=" + resultCode);
                // A non-zero result code ends decoding after it is printed. Rows follow as
                // length-prefixed records, and the loop stops at the first length that is zero or
                // negative.
                if (resultCode == 0) {
                    int rowDataLen;
                    do {
                        // The length is only tested against zero, never used to skip bytes. Each
                        // branch must therefore extract exactly the fields of its row, or the next
                        // length read is misaligned.
                        rowDataLen = xMessage.extractInt();
                        // Types 1, 3 and 5 return a single count per row; types 2, 4 and 6 return
                        // records with several fields.
                        if (rowDataLen > 0 && reqType == 1) {
                            int cnt = xMessage.extractInt();
                            System.out.println("<<< Request result row: " + cnt);
                        }
                        else if (rowDataLen > 0 && reqType == 2) {
                            int id = xMessage.extractInt();
                            int pid = xMessage.extractInt();
                            String type = xMessage.extractStr();
                            String name = xMessage.extractStr();
                            String pos = xMessage.extractStr();
                            // The code key arrives as 8 raw bytes and is printed as hex through
                            // Common.binToHex.
                            String codekey = Common.binToHex(xMessage.extractBin(8));
                            int location = xMessage.extractInt();
                            System.out.println("<<< Request result row: " + id + ", " + pid +
                                ", " + type + ", " + name + ", " + pos + ", " + codekey + ", " + location);
                        }
                        else if (rowDataLen > 0 && reqType == 3) {
                            int cnt = xMessage.extractInt();
                            System.out.println("<<< Request result row: " + cnt);
                        }
                        else if (rowDataLen > 0 && reqType == 4) {
                            int id = xMessage.extractInt();
                            String name = xMessage.extractStr();
                            System.out.println("<<< Request result row: " + id + ", " + name);
                        }
                        else if (rowDataLen > 0 && reqType == 5) {
                            int cnt = xMessage.extractInt();
                            System.out.println("<<< Request result row: " + cnt);
                        }
                        else if (rowDataLen > 0 && reqType == 6) {
                            int id = xMessage.extractInt();
                            String type = xMessage.extractStr();
                            String hwconf = xMessage.extractStr();
                            int zonea = xMessage.extractInt();
                            int zoneb = xMessage.extractInt();
                            System.out.println("<<< Request result row: " + id + ", " + type +
                                ", " + hwconf + ", " + zonea + ", " + zoneb);
                        }
                    } while (rowDataLen > 0);
                }
            } catch (Exception xE) {
                // Failures while decoding the reply are logged and printed here. The outer catch
                // handles failures while building or sending the request.
                Common.logException(xE);
                System.out.println("Error. Exception: " + xE.toString());
            }
        }
        catch (Exception xE) {
            Common.logException(xE);
            System.out.println("Error. Exception: " + xE.toString());
        }
    }

    /**
     * Requests type-4 rows one at a time: each call skips the given number of rows and asks for
     * one. With skip 2, the third row is requested.
     */
    public static void testDbSelectZonesByOne(int skip) {
        try {
            Message xMessage = new Message();
            xMessage.putRequestHeader(ServerProtocol.GATE_DBSELECT_REQUEST);
            xMessage.putInt(4);
            xMessage.putInt(skip); // skip
            xMessage.putInt(1); // forward
            System.out.println(">>> Sending request");
            xMessage = ServerRequestor.request(xMessage, 10000);
            if (xMessage == null) {
                System.out.println("Error. Request timed out.");
                return;
            }
            try {
                int resultCode = xMessage.extractInt();
                System.out.println("Got reply. resultCode=" + resultCode);
                if (resultCode == 0) {
                    int rowDataLen;
                    do {
                        rowDataLen = xMessage.extractInt();
                        // Rows share the type-4 layout of ID then name, and the loop ends at the
                        // first non-positive length, just as in testDbSelectRequest.
                        if (rowDataLen > 0) {
                            int id = xMessage.extractInt();
                            String name = xMessage.extractStr();
                            System.out.println("<<< Request result row: " + id + ", " + name);
                        }
                    } while (rowDataLen > 0);
                }
            } catch (Exception xE) {
                Common.logException(xE);
                System.out.println("Error. Exception: " + xE.toString());
            }
        }
        catch (Exception xE) {
            Common.logException(xE);
            System.out.println("Error. Exception: " + xE.toString());
        }
    }

    //--- test select

    private void testGLock() {
        // The lock is taken on a worker thread and held for 10 s, so the sleep does not block the
        // UI.
        Thread th = new Thread(new Runnable() {
            public void run() {
                // Lock number 1 is created with MainWindow. The lock() result is printed, and
                // unlock runs after the sleep whether or not lock succeeded.
                GlobalLock xGlobalLock = new GlobalLock(1, MainWindow.get());
                System.out.println("xGlobalLock.lock(): " + xGlobalLock.lock());
                Common.sleep(10000);
                xGlobalLock.unlock();
            }
        });
        th.start();
    }

    private void x1() {
        try {
            // c1 and c2 are one-element hour-type lists, one for each of the two employee entries
            // below.
            Vector<String> c1 = new Vector<String>();
            c1.add("Я");
            Vector<String> c2 = new Vector<String>();
            c2.add("Н");
            Onec x = OnecFactory.createInstance();

            // The report period starts and ends at the same moment. The same employee code and
            // name is begun twice: first with day 14 set to 1.0 hours of the c1 type, then with
            // 2.0 hours of the c2 type.
            x.beginReport(Common.parseDateTime("2018-12-14 00:00:00"), Common.parseDateTime("2018-12-14 00:00:00"));
            x.beginEmp("0000-00030", "Иванова Мария Петровна");
            x.setHours(14, 1.0);
            x.setHoursType(14, c1);
            x.endEmp();
            x.beginEmp("0000-00030", "Иванова Мария Петровна");
            x.setHours(14, 2.0);
            x.setHoursType(14, c2);
            x.endEmp();
            x.endReport();
        }
        catch (Exception e) {
            // Exceptions are only printed to standard error.
            e.printStackTrace();
        }
    }

    private void showThreadStackSize() {
        // Queries the Win32 limit through WinTools and shows the raw number without conversion.
        int x = WinTools.getMaxThreadStackSize();
        Common.info(this, "Max thread stack size is " + x);
    }

    private void getMonitorsInfo() {
        try {
            // Shows the monitor count first and then one info dialog per monitor, so n monitors
            // mean n + 1 dialogs in a row.
            DisplayMonitors.Monitor[] monitors = DisplayMonitors.get().getMonitors();
            Common.info(this, "Monitors number = " + monitors.length);
            for (int i=0; i<monitors.length;i++) {
                Common.info(this, "x = " + monitors[i].getX() +
                    "\ny = " + monitors[i].getY() +
                    "\nwidth = " + monitors[i].getWidth() +
                    "\nheight = " + monitors[i].getHeight() +
                    "\nname = " + monitors[i].getName() +
                    "\nmain = "+monitors[i].getMain());
            }
        } catch (NativeWin32Exception xE) {
            // Native failures are shown as an error dialog containing the exception message.
            Common.error(this, xE.getMessage());
        }
    }

    private void resetAllDevices() {
        try {
            // The mask is first filled by setAllAvailable(false). The loop then clears every ID in
            // 1..65535 that TurnStateData reports as offline, so only IDs that are both set and
            // online remain.
            ApMask apMask = new ApMask();
            apMask.setAllAvailable(false);
            for (int i=1; i<65536; i++) {
                if (apMask.get(i) && !TurnStateData.get().isApOnline(i))
                    apMask.clear(i);
            }
            // The count is printed before the connection check, so it appears even when no reset
            // is sent.
            System.out.println("ap-s to reset: "+apMask.getCount());

            if (!checkDcConnection())
                return;
            // Sends one GATE_ASYNC_RESETDEVICE message per remaining ID, each with reset type 1.
            // The 1..65535 loop covers the same ID range that askForDevId accepts.
            for (int i=1; i<65536; i++){
                if (apMask.get(i)) {
                    Message xMessage = new Message();
                    xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_RESETDEVICE);
                    xMessage.putInt(i); // device
                    xMessage.putInt(1); // reset type
                    Server.get().sendAsync(xMessage);
                }
            }

        }
        catch (Exception xE) {
            // Any exception stops the loop, so devices after the failing one get no reset.
            Common.fatalError(this, xE.toString());
        }
    }

    private void sendEwclidLprEvent() {
        if (!checkDcConnection())
            return;
        try {
            Message xMessage = new Message();
            // Uses the raw numeric header 135 rather than a ServerProtocol constant. The payload
            // is an int 1, seventeen zero bytes and two fixed strings.
            xMessage.putAsyncHeader(135);
            xMessage.putInt(1);
            for (int i=0; i<16; i++)
                xMessage.putByte((byte)0);
            xMessage.putByte((byte)0);
            xMessage.putStr("a123aa12");
            xMessage.putStr("test");
            Server.get().sendAsync(xMessage);
        }
        catch (Exception xE) {
            // Unlike the other senders, failures here are logged and printed rather than passed to
            // Common.fatalError.
            Common.logException(xE);
            System.out.println("Error. Exception: " + xE.toString());
        }
    }

}
