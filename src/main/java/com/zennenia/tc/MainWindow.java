/*
 * Builds and runs the client's single main frame: a menu bar, a left panel for choosing tabs, a
 * card-layout centre that shows the chosen tab, and a status bar. `get()` creates the instance and
 * calls `init()`, which registers each tab class with the chooser only when the user's flags,
 * licence fields, configuration values or globals allow it. `init()` then adds each tab's panel to
 * the card layout under its canonical class name, and `call()` uses that same key to switch cards
 * when the selection changes. `init()` also subscribes to server connection changes, server async
 * messages and desktop card readers, and `onCardReadImpl()` passes card reads on to the selected
 * tab. `onExit()` saves window geometry and the selected tab id into `Session`, and the next
 * `init()` and first `componentShown` read them back.
 */
package com.zennenia.tc;

import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.Ecos.EcosTab;
import com.zennenia.tc.Integration.KeyGuard.KeyGuardTab;
import com.zennenia.tc.Integration.Skyros.VideonetExternalPlayerController;
import com.zennenia.tc.Integration.textgate.TextGate;
import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.alarmtab.AlarmTab;
import com.zennenia.tc.archivetab.ArchiveTab;
import com.zennenia.tc.audit.AuditService;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.autoparktab.AutoParkTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.devel.DevelFrame;
import com.zennenia.tc.eventtab.EventTab;
import com.zennenia.tc.guestappltab.GuestApplTab;
import com.zennenia.tc.guestmngtab.GuestMngTab;
import com.zennenia.tc.guests.GuestRuleBindings;
import com.zennenia.tc.hwtab.HwTabV2;
import com.zennenia.tc.misc.accounting.MiscAccountingTab;
import com.zennenia.tc.misc.afp.AfpAdminTab;
import com.zennenia.tc.misc.afp.AfpIssueTab;
import com.zennenia.tc.misc.afp.AfpReport;
import com.zennenia.tc.misc.algont.operatortab.MiscAlgontPassesTab;
import com.zennenia.tc.misc.algont.securitytab.MiscAlgontPassInfoTab;
import com.zennenia.tc.misc.bycardsdemo.ByCardsDemoTab;
import com.zennenia.tc.misc.cerberbadges.CerberBadgesTab;
import com.zennenia.tc.misc.diningroom.DiningRoomReportsTab;
import com.zennenia.tc.misc.diningroom.DiningRoomTab;
import com.zennenia.tc.misc.exptimevalidation1.ExpTimeValidationTab;
import com.zennenia.tc.misc.faces.MiscFacesDemoTab;
import com.zennenia.tc.misc.faces2.MiscFacesDemo2Tab;
import com.zennenia.tc.misc.fitnessentrytab.FitnessEntryTab;
import com.zennenia.tc.misc.galsorders.DepartmentTab;
import com.zennenia.tc.misc.galsorders.ManufactureTab;
import com.zennenia.tc.misc.igs.IgsRegistryTab;
import com.zennenia.tc.misc.impactdvtab.ImpactdvTab;
import com.zennenia.tc.misc.itemassigment.MiscItemAssigmentTab;
import com.zennenia.tc.misc.magentrytab.MagEntryTab;
import com.zennenia.tc.misc.marskpp.MarsKppTab;
import com.zennenia.tc.misc.mes.workstations.MiscMesPermissionsHandler;
import com.zennenia.tc.misc.mes.workstations.autotab.MiscMesAutoTab;
import com.zennenia.tc.misc.mes.workstations.wagontab.MiscMesWagonTab;
import com.zennenia.tc.misc.miscminutecounter.MiscMinuteCounterTab;
import com.zennenia.tc.misc.molockers.MOLockersTab;
import com.zennenia.tc.misc.nimelfsin.MiscNimelfsinTab;
import com.zennenia.tc.misc.nimelparking.NpTab;
import com.zennenia.tc.misc.personalsearchtab.PersonalSearchTab;
import com.zennenia.tc.misc.ptsexitreasonstab.PtsExitReasonsTab;
import com.zennenia.tc.misc.queue.QueueTab;
import com.zennenia.tc.misc.simonsvossclub1.SimonsVossClubTab;
import com.zennenia.tc.misc.simonsvossclub2.tabs.CardsEditTab;
import com.zennenia.tc.misc.simonsvossclub2.tabs.FaceControlTab;
import com.zennenia.tc.misc.staypaytab.StayPayTab;
import com.zennenia.tc.misc.tariff.avtosearchtab.AvtoSearchTab;
import com.zennenia.tc.misc.tariff.tariffpaytab.TariffPayTab;
import com.zennenia.tc.misc.tariff.tarifftab.TariffTab;
import com.zennenia.tc.misc.vvmanager.VVTab;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.modules.ui2.LicenceDialog;
import com.zennenia.tc.monitoringV3.MonitoringTabV3;
import com.zennenia.tc.odtab.ODTab;
import com.zennenia.tc.param.ParamEditDialog;
import com.zennenia.tc.parking.pay.ParkingPayTab;
import com.zennenia.tc.parking.tariff.ParkingTariffTab;
import com.zennenia.tc.patrol.PatrolTab;
import com.zennenia.tc.payaccountmngtab.PayAccountMngTab;
import com.zennenia.tc.payacctypetab.PayAccTypeTab;
import com.zennenia.tc.paydectab.PayDecTab;
import com.zennenia.tc.paydesktab.PayDeskTab;
import com.zennenia.tc.paydesktablite.PayDeskTabLite;
import com.zennenia.tc.payinctab.PayIncTab;
import com.zennenia.tc.paymenutab.PayMenuTab;
import com.zennenia.tc.personaltab.PersonalTab;
import com.zennenia.tc.plantab.PlanTab;
import com.zennenia.tc.platform.win32.DisplayMonitors;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reports.onec.OnecTools;
import com.zennenia.tc.reportstab.ReportsTab;
import com.zennenia.tc.rulestab.RulesTab;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerResult;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.FileViewerProcess;
import com.zennenia.tc.tools.Informer;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.printer.PrintersManager;
import com.zennenia.tc.unit1.ui.ServerSyncDbOperationDialog;
import com.zennenia.tc.unit1.ui.WriteDbOperationDialog;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.ChangePassFrameV2;
import com.zennenia.tc.view.Theme;
import com.zennenia.tc.view.ThemeManager;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderSubscriber;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * The single application frame, reached through `get()`. As the chooser's entity callback it
 * receives selection changes in `call()`. As a reader subscriber it gets card keys and reader
 * errors. As a `Notifier` it tells its listeners in `onExit()` before state is saved.
 */
public class MainWindow extends JFrame implements EntityNotifier.Callback<MainWindowTab>, ReaderSubscriber, Notifier 
{    
    /**
     * This one key serves as both the menu item's localized label and the name of the audit point
     * created in `onChangeOwnPasswordClick()`.
     */
    public static final String LOCALE_CHANGE_OWN_PASSWORD = "Main.Menu.File.ChangeOwnPassword";
    
    // single instance
    protected static MainWindow mainWindow = null;            
  
    /**
     * Default minimum frame size; `init()` replaces each value only when the matching
     * configuration value is positive.
     */
    protected int minWidth = 1188;
    protected int minHeight = 864;
    
    /**
     * Frame widths at or above this value give the chooser its full width. Narrower frames get the
     * folded width (see `updateLeftPanelWidth`).
     */
    private static int MINWIDTH_FOR_FULL_TABCHOOSE = 1238;
    private static int TABCHOOSE_FOLDEDWIDTH = 50;
    private static int TABCHOOSE_FULLWIDTH = 200;
    
    /**
     * Holds the tab chooser in the WEST region. It is hidden when at most one tab is registered,
     * and its preferred width is recomputed on every resize.
     */
    protected JPanel leftPanel;
    
    protected JMenuBar jMenuBar;
    /**
     * Both developer items are always built and given accelerators, but they are added to the File
     * menu only when DevelMode is configured.
     */
    protected JMenuItem develMenuItem;
    protected JMenuItem emulCardReadMenuItem;
    /**
     * Keeps the registered tabs and the current selection, and calls back into `call()` when the
     * selection changes.
     */
    protected TabChoosePanel tabChoosePanel;
    
    /**
     * Centre panel whose `CardLayout` holds one card per registered tab, keyed by the tab's
     * canonical class name.
     */
    protected JPanel tabPanel;
    protected CardLayout tabPanelLayout;
    /**
     * Read only on the first `componentShown`, where it can put an initially selected monitoring
     * tab into full screen.
     */
    protected boolean fullScreenOnStartUp = false;
    /**
     * Non-null only while the settings dialog opened from the File menu is executing;
     * `getParamEditDialog()` returns it during that time.
     */
    private ParamEditDialog paramEditDialog = null;
    
    private ThemeManager themeManager = ThemeManager.getInstance();
    
    /**
     * Shutdown path shared by File > Exit, Alt+X and the window close button. It can be cancelled
     * at the exit-password prompt or at the unsaved-data prompt. Once past both, it ends the
     * server session, notifies listeners, saves state, stops the gate, kills the viewer process
     * and exits.
     */
    public void onExit()
    {
        // если опция для пользователя включена
        if (ActiveUser.getUser().isAskPasswordForExit()) {
            // A refused or cancelled password returns before anything is saved or stopped, so the
            // window stays open unchanged.
            if (!AskPasswordForExitDialog.execute(this)) {
                return;
            }
        }
        
        // Only the currently selected tab is checked for modified data; other registered tabs are
        // not asked.
        MainWindowTab selectedTab = tabChoosePanel.getSelectedTab();
        
        if (selectedTab != null) {
            
            if (selectedTab.isTabDataModified()) {
                // Answering no to the confirmation leaves the application running with the tab's
                // edits still in place.
                if (!Common.askConfirm(get(), Common.getStr("Main.TabDataModified.ExitConfirm.Text"), Common.getStr("Main.TabDataModified.ExitConfirm.Title"))) {
                    return;
                }
            }
            
            // The selected tab gets its focus-lost notification here, before the session ends and
            // the process exits.
            selectedTab.onFocusLost();
        }
        
        // A failed end-of-session request is only reported to the user; shutdown continues either
        // way.
        try {
            Server.get().endOauthSessionRequest();
        } catch (Exception ex) {
            Common.infoNoOwner("EndOfSession request failed: " + ex.getMessage());
        }
        
        // Notifier listeners run before geometry is saved and before the gate is stopped.
        notifyNotifierListeners();
        
        // These values are read back by `init()` on the next start to restore position, size and
        // extended state.
        Session.setParam("MainWindow.Position.X", getX());
        Session.setParam("MainWindow.Position.Y", getY());
        Session.setParam("MainWindow.Position.W", getWidth());
        Session.setParam("MainWindow.Position.H", getHeight());
        Session.setParam("MainWindow.ExtendedState", getExtendedState());
        // Stores the selected tab's canonical class name, the same id that `preCreateTab` and
        // `selectTab` receive on the next start. It stores an empty string when no tab was
        // selected.
        Session.setParam("MainWindow.selectedTab", selectedTab == null ? "" : selectedTab.getClass().getCanonicalName());
        
        TextGate.get().stopGate();
        
        // Destroys an external viewer process left running and clears the static reference so it
        // is not destroyed twice.
        if (FileViewerProcess.proc != null) {
            FileViewerProcess.proc.destroy();
            FileViewerProcess.proc = null;
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_BIOSMART)) {
            if (Globals.get().getInt("BS_FP_ENABLED") == 1) {
            }
        }
        
        // Leaves through `Common.exit` with the default exit code; everything above has to finish
        // before this call.
        Common.exit(SystemExitCode.DEFAULT.getExitCode());
    }
    
    /**
     * Builds the menus, panels, tabs, listeners and integrations. `get()` calls it exactly once,
     * right after the constructor. Because `mainWindow` is already assigned by then, calls to
     * `get()` made while this runs return this same instance.
     */
    protected void init()
    {
        Configuration.get().getValueBoolean("Rev1CompatibilityMode");
        // The title carries the login in brackets, for example "<title> [operator]".
        setTitle(Common.getStr("Main.Title") + " [" + ActiveUser.getUser().getLogin() + "]");
        
        // A zero or negative configured value keeps the default of 1188 by 864.
        if (Configuration.get().getValueInt("MainWindow_MinWidth") > 0) {
            minWidth = Configuration.get().getValueInt("MainWindow_MinWidth");
        }
        
        if (Configuration.get().getValueInt("MainWindow_MinHeight") > 0) {
            minHeight = Configuration.get().getValueInt("MainWindow_MinHeight");
        }
        
        setMinimumSize(new Dimension(minWidth, minHeight));
        // Starting bounds at the origin with the minimum size. Saved session geometry below may
        // replace them.
        setBounds(0, 0, minWidth, minHeight);
        
        // restore window pos from session
        int iExtendedState = Session.getParamI("MainWindow.ExtendedState");
        
        // A negative stored extended state starts the window maximized; any other value restores
        // the saved geometry.
        if (iExtendedState >= 0) {
            int x = Session.getParamI("MainWindow.Position.X");
            int y = Session.getParamI("MainWindow.Position.Y");
            int w = Session.getParamI("MainWindow.Position.W");
            int h = Session.getParamI("MainWindow.Position.H");
            
            // Saved bounds are used only when both sizes are positive and the window was not
            // maximized. For example, a state of 0 with W=1400 and H=900 gives `setBounds(x, y,
            // 1400, 900)`. A maximized state falls back to the minimum size at the origin, which
            // is the size the window returns to when un-maximized.
            if (w > 0 && h > 0 && iExtendedState != JFrame.MAXIMIZED_BOTH) {
                setBounds(x, y, w, h);
            }
            else {
                setBounds(0, 0, minWidth, minHeight);
            }
            
            // An iconified state is not restored, so the window never starts minimized; it stays
            // in the default normal state instead.
            if (iExtendedState != JFrame.ICONIFIED) {
                setExtendedState(iExtendedState);
            }
        }
        else {
            setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
        
        // The frame icon is loaded through `Common` from the resource name.
        Image xIcon = Common.createImageIcon("icon-main.gif").getImage();
        setIconImage(xIcon);
        
        getContentPane().setLayout(new BorderLayout());
        
        //====================================================================================================================
        // MENU BAR 
        //====================================================================================================================
        jMenuBar = new JMenuBar();
        jMenuBar.setBorderPainted(false);
        setJMenuBar(jMenuBar);
        
        // Each File item below is added only when its user flag, licence or configuration
        // condition holds, except Exit, which is always present.
        final JMenu xFileMenu = new JMenu(Common.getStr("Main.Menu.File"));
        jMenuBar.add(xFileMenu);
            
            if (ActiveUser.getFlag("USER_CHOWNPASS")) {
                final JMenuItem xChangeOwnPasswordMenuItem = new JMenuItem(Common.getStr(LOCALE_CHANGE_OWN_PASSWORD));
                xFileMenu.add(xChangeOwnPasswordMenuItem);
                xChangeOwnPasswordMenuItem.addActionListener(e -> onChangeOwnPasswordClick());
            }
            
            if (ActiveUser.getFlag("USER_LOCALSETTINGS")) {
                final JMenuItem xSettingsMenuItem = new JMenuItem(Common.getStr("Main.Menu.File.Settings"));
                xFileMenu.add(xSettingsMenuItem);
                // The field holds the dialog while `execute()` runs and is cleared when it
                // returns, which is what `getParamEditDialog()` relies on.
                xSettingsMenuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent xEvent) {
                        paramEditDialog = new ParamEditDialog(MainWindow.this);
                        paramEditDialog.execute();
                        paramEditDialog = null;
                    }
                });
            }

            // The item is always created and wired, but it reaches the menu only for users with
            // the module-control flag.
            final JMenuItem xModManagerV2MenuItem = new JMenuItem(Common.getStr("Main.Menu.File.ModManager"));
            if (ActiveUser.getFlag("USER_CNTLMODULES")) {  
                xFileMenu.add(xModManagerV2MenuItem);
            }
            xModManagerV2MenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    // In demo builds the licence dialog is replaced by an informational message.
                    if (ModuleManager.get().isDemo()) {
                        Common.info(MainWindow.get(), Common.getStr("Common.FunctionDisabledInDemoBuild"));
                        return;
                    }
                    
                    LicenceDialog.execute(MainWindow.this);
                }
            });
            
            develMenuItem = new JMenuItem(Common.getStr("Main.Menu.File.Devel"));
            if (Configuration.get().getValueBoolean("DevelMode")) {
                xFileMenu.add(develMenuItem);
            }
            develMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_MASK));
            develMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    DevelFrame.execute();
                }
            });

            // Feeds a fixed card key through the readers manager. Because this window subscribes
            // to that manager later in `init()`, the key travels the normal read path to the
            // selected tab.
            emulCardReadMenuItem = new JMenuItem(Common.getStr("Main.Menu.File.EmulCardRead"));
            if (Configuration.get().getValueBoolean("DevelMode")) {
                xFileMenu.add(emulCardReadMenuItem);
            }
            emulCardReadMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK));
            emulCardReadMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    DesktopReadersManager.get().emulateCardRead("1811223300000000");
                }
            });
            
            // The same licence value also decides, near the end of `init()`, whether the issue and
            // admin tabs are added.
            if (ModuleManager.get().getInt(LicenceField.MISC_AFP) > 0) {
                final JMenuItem xAfpReportMenuItem = new JMenuItem(Common.getStr("Misc.Afp.ReportMenuItem"));
                xFileMenu.add(xAfpReportMenuItem);
                xAfpReportMenuItem.addActionListener(e -> AfpReport.execute());
            }
            
            final JMenuItem xExitMenuItem = new JMenuItem(Common.getStr("Main.Menu.File.Exit"));
            xFileMenu.add(xExitMenuItem);
            // Alt+X goes through `onExit()`, exactly like the close button.
            xExitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_MASK));
            xExitMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onExit();
                }
            });
        
        JMenu xViewMenu = new JMenu(Common.getStr("Main.Menu.View"));
        jMenuBar.add(xViewMenu);
            JMenu xThemeMenu = new JMenu(Common.getStr("Main.Menu.View.Theme"));
            xViewMenu.add(xThemeMenu);
                    
            ButtonGroup xThemeButtonGroup = new ButtonGroup();
            
            Theme xCurrentTheme = themeManager.getCurrentTheme();
            
            // One radio item per available theme. The button group keeps only one selected, and
            // the item equal to the current theme starts out checked.
            for (final Theme xTheme: themeManager.getThemes())
            {
                JMenuItem xThemeMenuItem = new JRadioButtonMenuItem(xTheme.toString());
                xThemeMenuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Stores the chosen theme through the manager and then shows a localized
                        // notice to the user.
                        themeManager.setTheme(xTheme);
                        Common.info(get(), Common.getStr("Main.Menu.View.Theme.Info"));
                    }
                });
                xThemeMenu.add(xThemeMenuItem);
                xThemeButtonGroup.add(xThemeMenuItem);
                xThemeButtonGroup.setSelected(xThemeMenuItem.getModel(), xCurrentTheme.equals(xTheme));
            }
        
        JMenu xEditMenu = new JMenu(Common.getStr("Edit.Title"));
        jMenuBar.add(xEditMenu);
            
            // One `TransferActionListener` is shared by Cut, Copy and Paste. Each item's action
            // command is set to the name of the matching `TransferHandler` action.
            TransferActionListener actionListener = new TransferActionListener();
            
            JMenuItem menuItem = new JMenuItem(Common.getStr("Edit.Cut"));
            menuItem.setActionCommand((String) TransferHandler.getCutAction().getValue(Action.NAME));
            menuItem.addActionListener(actionListener);
            // Standard Ctrl+X, Ctrl+C and Ctrl+V accelerators. Alt+X on the File menu is a
            // separate binding for Exit.
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
            xEditMenu.add(menuItem);

            menuItem = new JMenuItem(Common.getStr("Edit.Copy"));
            menuItem.setActionCommand((String) TransferHandler.getCopyAction().getValue(Action.NAME));
            menuItem.addActionListener(actionListener);
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
            xEditMenu.add(menuItem);

            menuItem = new JMenuItem(Common.getStr("Edit.Paste"));
            menuItem.setActionCommand((String) TransferHandler.getPasteAction().getValue(Action.NAME));
            menuItem.addActionListener(actionListener);
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
            xEditMenu.add(menuItem);
        
        final JMenu xHelpMenu = new JMenu(Common.getStr("Main.Menu.Help"));
        jMenuBar.add(xHelpMenu);
            
            final JMenuItem xAboutMenuItem = new JMenuItem(Common.getStr("Main.Menu.Help.About"));
            xHelpMenu.add(xAboutMenuItem);
            xAboutMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    AboutDialog.execute(MainWindow.this);
                }
            });
        
        //==============================================================================================
        // TABS PANEL
        //==============================================================================================
        tabPanel = new JPanel();
        // The layout is kept in a field because `call()` must show cards by key on this same
        // `CardLayout`.
        tabPanel.setLayout(tabPanelLayout = new CardLayout());
        
        getContentPane().add(tabPanel, BorderLayout.CENTER);
        
        //================================================================
        // LEFT PANEL: tab switch panel
        //================================================================
        tabChoosePanel = new TabChoosePanel();
        // Registers this window so that the chooser's selection changes arrive in `call()`.
        tabChoosePanel.addEntityListener(this);

        leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout());
        leftPanel.add(tabChoosePanel, BorderLayout.CENTER);

        getContentPane().add(leftPanel, BorderLayout.WEST);
        
        //================================================================
        // TABS
        //================================================================
        
        if (Configuration.get().getValueBoolean("Misc_VVReport")) {
            // Tabs are registered in the order of these checks. Each one needs its own mix of
            // configuration, user flag, licence and global values.
            tabChoosePanel.addTab(VVTab.class);
        }
        
        if (Configuration.get().getValueBoolean("Misc_PtsExitReasonsTab")) {
            tabChoosePanel.addTab(PtsExitReasonsTab.class);
        }
        
        if (ActiveUser.getFlag("USER_T_HW")) {
            tabChoosePanel.addTab(HwTabV2.class);
        }
        
        // All three conditions must hold: the user flag, a positive key count in the licence, and
        // a non-zero global switch.
        if (ActiveUser.getFlag("USER_T_KEYGUARD") && ModuleManager.get().getInt(LicenceField.INTEGRATION_KEYGUARD_KEY_COUNT) > 0 && 
            Globals.get().getInt("KEYGUARD_ENABLED") != 0) 
        {
            tabChoosePanel.addTab(KeyGuardTab.class);
        }
        
        if (ActiveUser.getFlag("USER_T_ECOS") && ModuleManager.get().isEcosEnabled() &&
            Globals.get().getInt("ECOS_ENABLED") != 0) 
        {
            tabChoosePanel.addTab(EcosTab.class);
        }
        
        if (ActiveUser.getFlag("USER_T_MOLOCKERS") && !Configuration.get().getValueBoolean("Misc_MoLockersTabDisabled") && 
            ModuleManager.get().getInt(LicenceField.INTEGRATION_MOLOCKERS_COUNT) > 0 &&
            Globals.get().getInt("MISC_LOCKERS_ENABLED") != 0) 
        {
            tabChoosePanel.addTab(MOLockersTab.class);
        }
        
        if (Globals.get().getInt("MISC_ACCOUNTING_ENABLED") > 0) {
            tabChoosePanel.addTab(MiscAccountingTab.class);
        }
        
        if (ActiveUser.getFlag("USER_T_PLANS")) {
            tabChoosePanel.addTab(PlanTab.class);
        }
        
        // This tab and the one added under the same configuration key further down exclude each
        // other. With USER_T_MON set, the key decides which of the two appears.
        if (ActiveUser.getFlag("USER_T_MON") && !Configuration.get().getValueBoolean("Misc_sv2_Replace_Monitoring_with_FaceControl")) {
            tabChoosePanel.addTab(MonitoringTabV3.class);
        }
        
        if (Globals.get().getInt("MISC_ITEMSASS_ENABLED") > 0) {
            tabChoosePanel.addTab(MiscItemAssigmentTab.class);
        }

        if (Globals.get().getInt("MISC_BYCARDSDEMO") > 0) {
            tabChoosePanel.addTab(ByCardsDemoTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_PARKING) && ActiveUser.getFlag("USER_T_PARKINGTARIFFS")) {
            tabChoosePanel.addTab(ParkingTariffTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_PARKING) && ActiveUser.getFlag("USER_T_PARKINGPAY")) {
            tabChoosePanel.addTab(ParkingPayTab.class);
        }
        
        if (Configuration.get().getValueBoolean("MarsKppTabEnabled")) {
            tabChoosePanel.addTab(MarsKppTab.class);
        }
        
        if (Configuration.get().getValueBoolean("Misc_showStayPayTab")) {
            tabChoosePanel.addTab(StayPayTab.class);
        }
        
        if (Configuration.get().getValueBoolean("Misc_SpSrtPayTab")) {
            tabChoosePanel.addTab(TariffPayTab.class);
        }
        
        if (Configuration.get().getValueBoolean("Misc_SpSrtTariffTab")) {
            tabChoosePanel.addTab(TariffTab.class);
        }
        
        if (Configuration.get().getValueBoolean("Misc_SpSrtAvtoSearch")) {
            tabChoosePanel.addTab(AvtoSearchTab.class);
        }
        
        if (Configuration.get().getValueBoolean("Misc_showImpactDvTab")) {
            tabChoosePanel.addTab(ImpactdvTab.class);
        }
        
        // Uses the same user flag as the monitoring tab; only the configuration value separates
        // the two.
        if (ActiveUser.getFlag("USER_T_MON") && Configuration.get().getValueBoolean("Misc_SimonsVossV1")) {
            tabChoosePanel.addTab(SimonsVossClubTab.class);
        }
        
        if (Configuration.get().getValueBoolean("Misc_ExpTimeValidationTab")) {
            tabChoosePanel.addTab(ExpTimeValidationTab.class);
        }
        
        if (ActiveUser.getFlag("USER_T_MON") && Configuration.get().getValueBoolean("Misc_sv2_Replace_Monitoring_with_FaceControl")) {
            tabChoosePanel.addTab(FaceControlTab.class);
        }
        
        if (Globals.get().getInt("MISC_FACEDEMO_ENABLED") > 0) {
            tabChoosePanel.addTab(MiscFacesDemoTab.class);
        }
        
        // The tab class itself decides whether it is enabled, and the user's face flag must also
        // be set.
        if (MiscFacesDemo2Tab.isTabEnabled() && ActiveUser.getFlag("USER_T_FACE")) {
            tabChoosePanel.addTab(MiscFacesDemo2Tab.class);
        }
                
        // Any configured port value, empty or not, enables this tab; only a missing key skips it.
        if (Configuration.get().getValue("Misc.MagEntryTab.ComPort") != null) {
            tabChoosePanel.addTab(MagEntryTab.class);
        }
        
        if (Configuration.get().getValueBoolean("EnablePayIncTab") && ModuleManager.get().getBool(LicenceField.MODULE_PAY) && ActiveUser.getFlag("USER_T_PAYINC")) {            
            tabChoosePanel.addTab(PayIncTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_PAY) && ActiveUser.getFlag("USER_T_PAYDESK")) {            
            tabChoosePanel.addTab(PayDeskTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_PAY) && ActiveUser.getFlag("USER_T_PAYDESKLITE")) {
             tabChoosePanel.addTab(PayDeskTabLite.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_PAY) && ActiveUser.getFlag("USER_T_PAYACC")) {
             tabChoosePanel.addTab(PayAccTypeTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_PAY) && ActiveUser.getFlag("USER_T_PAYACCMNG")) {
             tabChoosePanel.addTab(PayAccountMngTab.class);
        }
                
        // Either the configuration switch or a positive licence value is enough on its own, and no
        // user flag is checked.
        if (Configuration.get().getValueBoolean("EnablePayDecTab") || ModuleManager.get().getInt(LicenceField.MISC_PAY_DEC_TAB) > 0) {
             tabChoosePanel.addTab(PayDecTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_PAY) && ActiveUser.getFlag("USER_T_PAYMENU")) {            
            tabChoosePanel.addTab(PayMenuTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_PAY) && Configuration.get().getValueBoolean("DiningRoomTabEnabled")) {            
            tabChoosePanel.addTab(DiningRoomTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_PAY) && Configuration.get().getValueBoolean("DiningRoomReportsTabEnabled")) {            
            tabChoosePanel.addTab(DiningRoomReportsTab.class);
        }
        
        if (Globals.get().getInt("MISC_IGSNEON_ENABLE") > 0) {
            tabChoosePanel.addTab(IgsRegistryTab.class);
        }
        
        // The personal tab and the cards edit tab below exclude each other. The same configuration
        // value picks one of them for users with USER_T_PERSONAL.
        if (ActiveUser.getFlag("USER_T_PERSONAL") && !Configuration.get().getValueBoolean("Misc_sv2_Replace_Personal_with_Cards")) {
            tabChoosePanel.addTab(PersonalTab.class);
        }
        
        if (ActiveUser.getFlag("USER_T_PERSONAL") && Configuration.get().getValueBoolean("Misc_sv2_Replace_Personal_with_Cards")) {
            tabChoosePanel.addTab(CardsEditTab.class);
        }
        
        if (ActiveUser.getFlag("USER_T_PERSONAL") && Configuration.get().getValueBoolean("Misc_PersonalSearchTab")) {
            tabChoosePanel.addTab(PersonalSearchTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_PAY) && Configuration.get().getValueBoolean("Misc_FitnessEntryTabOn")) {
            tabChoosePanel.addTab(FitnessEntryTab.class);
        }
        
        if (ActiveUser.getFlag("USER_T_RULES")) {
            tabChoosePanel.addTab(RulesTab.class);
        }
       
        if (ModuleManager.get().getBool(LicenceField.EXTENSION_PATROL)) {
            tabChoosePanel.addTab(PatrolTab.class);
        }
       
        if (ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME) && ActiveUser.getFlag("USER_T_OD")) {
            tabChoosePanel.addTab(ODTab.class);
        }
        
        if (Configuration.get().getValueBoolean("Misc_Gals_Orders.Department") && ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME)) {
            tabChoosePanel.addTab(DepartmentTab.class);
        }
        
        if (Configuration.get().getValueBoolean("Misc_Gals_Orders.Manufacture") && ModuleManager.get().getBool(LicenceField.MODULE_WORKTIME)) {
            tabChoosePanel.addTab(ManufactureTab.class);
        }
       
        if (ModuleManager.get().getBool(LicenceField.MODULE_AUTOPARK) && ActiveUser.getFlag("USER_T_AUTOPARK")) {
            tabChoosePanel.addTab(AutoParkTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_GUEST) && ActiveUser.getFlag("USER_APPLS_SEE_CURRENT")) {
            tabChoosePanel.addTab(GuestApplTab.class);
        }
        
        if (ModuleManager.get().getBool(LicenceField.MODULE_GUEST) && ActiveUser.getFlag("USER_T_GUESTS")) {
            tabChoosePanel.addTab(GuestMngTab.class);
        }
        
        // Without the school module, the event tab needs the notifications or event module plus
        // the user flag. With the school module, only the configuration switch decides, and no
        // user flag is checked.
        if (!ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL))
        {
            if ((ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) || ModuleManager.get().getBool(LicenceField.MODULE_EVENT)) && ActiveUser.getFlag("USER_T_EVENTS")) {
                tabChoosePanel.addTab(EventTab.class);   
            }
        }
        else {
            if (Configuration.get().getValueBoolean("EnableEventsTabInSchool")) {
                tabChoosePanel.addTab(EventTab.class);   
            }
        }
        
        if (ActiveUser.getFlag("USER_T_ALARM")) {
            tabChoosePanel.addTab(AlarmTab.class);
        }
        
        if (ActiveUser.getFlag("USER_T_ARCHIVE")) {
            tabChoosePanel.addTab(ArchiveTab.class);
        }
        
        if (ReportsTab.isTabEnabled()) {
            tabChoosePanel.addTab(ReportsTab.class);
        }
        
        if (Globals.get().getInt("MISC_MINUTECNTR") == 1) {
            tabChoosePanel.addTab(MiscMinuteCounterTab.class);
        }
        
        // Both manufacturing tabs need the global switch to equal exactly 1, and each has its own
        // per-user permission, so a user may get one tab without the other.
        if (Globals.get().getInt("MISC_MES_ENABLED") == 1 && MiscMesPermissionsHandler.get().isActionAllowedForUser("AutoTabEnabled", ActiveUser.getId())) {
            tabChoosePanel.addTab(MiscMesAutoTab.class);
        }
        
        if (Globals.get().getInt("MISC_MES_ENABLED") == 1 && MiscMesPermissionsHandler.get().isActionAllowedForUser("WagonTabEnabled", ActiveUser.getId())) {
            tabChoosePanel.addTab(MiscMesWagonTab.class);
        }
        
        if (Globals.get().getInt("MISC_NP_ENABLED") > 0) {
            tabChoosePanel.addTab(NpTab.class);
        }
        
        if (Globals.get().getInt("MISC_CERBERBADGES") > 0) {
            tabChoosePanel.addTab(CerberBadgesTab.class);
        }
        
        if (Globals.get().getInt("MISC_QUEUE") > 0) {
            tabChoosePanel.addTab(QueueTab.class);
        }
        
        if (Globals.get().getInt("MISC_NIMELFSIN_ENABLED") > 0) {
            tabChoosePanel.addTab(MiscNimelfsinTab.class);
        }
        
        // Checkpoint 1 with client type 1 gives the passes tab, and checkpoint 1 with any other
        // client type gives the pass info tab. Checkpoint 2 always gives the passes tab, and other
        // ids add neither.
        if (Globals.get().getInt("MISC_ALGONT_CHECKPOINT_ENABLED") > 0) {
            int checkpointId = Configuration.get().getValueInt("MISC_ALGONT_CHECKPOINT_ID");
            if (checkpointId == 1) {
                if (Configuration.get().getValueInt("MISC_ALGONT_CLIENT_TYPE") == 1) {
                    tabChoosePanel.addTab(MiscAlgontPassesTab.class);
                }
                else {
                    tabChoosePanel.addTab(MiscAlgontPassInfoTab.class);
                }
            }
            else if (checkpointId == 2) {
                tabChoosePanel.addTab(MiscAlgontPassesTab.class);
            }
        }
        
        // Both tabs are added together, but never for the login "accred".
        if (ModuleManager.get().getInt(LicenceField.MISC_AFP) > 0 && !"accred".equals(ActiveUser.getUser().getLogin())) {
            tabChoosePanel.addTab(AfpIssueTab.class);
            tabChoosePanel.addTab(AfpAdminTab.class);
        }
        
        // The saved tab id is given to the chooser here, before the loop below asks each
        // registered tab for its panel.
        tabChoosePanel.preCreateTab(Session.getParam("MainWindow.selectedTab"));                    
   
        // Each tab's panel becomes a card keyed by its canonical class name. `call()` must use the
        // same key, so renaming the key here breaks tab switching.
        for (int i = 0; i < tabChoosePanel.getTabsCount(); ++i) {
            MainWindowTab tab = tabChoosePanel.getTabByIndex(i);
            tabPanel.add(tab.getTabPanel(), tab.getClass().getCanonicalName());
        }
        
        // With zero or one registered tab there is nothing to choose, so the whole left panel is
        // hidden.
        if (tabChoosePanel.getTabsCount() <= 1) {
            leftPanel.setVisible(false);            
        }
                
        //================================================================
        // STATUS PANEL
        //================================================================
        
        getContentPane().add(new StatusBar(), BorderLayout.SOUTH);
        
        //================================================================
        // EVENTS HOOK
        //================================================================
        
        addWindowListener(new WindowAdapter() {
            // Closing the window runs the same path as File > Exit.
            public void windowClosing(WindowEvent e) {
                onExit();
            }
        });
        // Swing must not hide or dispose the frame by itself; otherwise a cancelled `onExit()`
        // would still close the window.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        
        // Connection changes are passed to the Swing event thread before
        // `onSphinxdConnectStateChange()` runs, so UI code there runs on that thread.
        Server.get().addConnectionStateListener(new ServerConnectionStateListener() {
            public void onConnectionStateChanged() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        onSphinxdConnectStateChange();
                    }
                });
            }
        });        
        
        // From here on, card keys and reader errors arrive through `desktopReaderProcessKey` and
        // `desktopReaderProcessError`.
        DesktopReadersManager.get().addSubscriber(this);        
        
        //================================================================
        // PRINTERS
        //================================================================
        
        PrintersManager.get().update();
        
        //================================================================
        // FOCUS
        //================================================================
        
        setFocusableWindowState(true);
        setFocusable(true);
               
        // The first show restores the tab selection. Every resize recomputes the chooser width.
        addComponentListener(new ComponentAdapter() {
            // Set after the first show, so later shows (for example after restoring from
            // minimized) keep whatever tab the user chose.
            private boolean beenDone = false;
         
            public void componentShown(ComponentEvent e) {
                requestFocus();
                
                // избежать повторного захвата selectedTab
                if (!beenDone) {
                    String sLastSelectedTabId = Session.getParam("MainWindow.selectedTab");
                    // An empty or unknown saved id is expected to leave the selection null, in
                    // which case the default tab is chosen if any tab exists.
                    tabChoosePanel.selectTab(sLastSelectedTabId);
                    
                    if (tabChoosePanel.getSelectedTab() == null) {
                        if (tabChoosePanel.getTabsCount() > 0) {
                            tabChoosePanel.selectDefaultTab();
                        }
                    }
                    
                    // поддержка режима fullscreen для вкладки мониторинга
                    if ((tabChoosePanel.getSelectedTab() instanceof MonitoringTabV3) && 
                        (MainWindow.this.fullScreenOnStartUp || 
                        Session.getParamI("MonitoringV3", "isFullScreen") != 0)) 
                    {
                        // The monitoring tab goes full screen when it is the selected tab and
                        // either the startup flag was set or the session remembers full screen as
                        // non-zero.
                        MonitoringTabV3 monitoringTabV3 = (MonitoringTabV3)tabChoosePanel.getSelectedTab();
                        monitoringTabV3.setFullScreen(true);
                    }
                    
                    beenDone = true;
                }
            }
            
            public void componentResized(ComponentEvent e) {
                // The new preferred width takes effect on the layout's next pass.
                updateLeftPanelWidth();    
            }
        });
        
        // Users who must enter a password to exit get a window that is always on top, has no
        // decorations and covers the main monitor.
        if (ActiveUser.getUser().isAskPasswordForExit()) {
            setAlwaysOnTop(true);
            
            if (Common.getOsType() == OsType.WINDOWS) {
                // `setUndecorated` is only allowed while the frame is not yet displayable, so this
                // block has to run before the window is first shown.
                setUndecorated(true);
            } else {
                getRootPane().setWindowDecorationStyle(javax.swing.JRootPane.NONE);
                setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            }
            
            try {
                // If the main monitor cannot be found, the error is logged and shown, and the
                // window keeps the bounds it had before.
                setBounds(DisplayMonitors.get().getMainMonitor().getRect());
            } catch (NativeWin32Exception xE) {
                Common.logException(xE);
                Common.error(get(), Common.getStr("MonitoringV3.AddEditFrameDialog.MonitorsNotFoundError"));
            }
        }
        
        // Started here and stopped again in `onExit()`.
        TextGate.get().startGate();
        
        OnecTools.convertConf();
        
        Informer.setParent(this);
        
        // Extracts the message text. If the buffer runs out, the exception is logged and an empty
        // string goes to the informer.
        ServerAsyncListener serverAsyncListener = message -> {
            StringBuilder sb = new StringBuilder();
            try {
                sb.append(message.extractStr());
            } catch (Message.EndOfBufferException exception) {
                Common.logException(exception);
            }
            // The informer is updated on the Swing event thread.
            SwingUtilities.invokeLater(() -> Informer.get().addMessage(sb.toString()));
        };
        
        // informer message signal
        Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_NOTIFY, serverAsyncListener);
        
        // Only acts when the message's uuid equals this client's server uuid. Messages for other
        // sessions are ignored.
        ServerAsyncListener serverAsyncEndOfSessionListener = new ServerAsyncListener() {
            public void onAsyncReceived(Message message) {
                try {
                    String uuid = message.extractStr();
                    String localUuid = Server.get().getUuid();
                    if (uuid.equals(localUuid)) {
                        int errorCode = message.extractInt();
                        // Codes 1, 2 and 3 map to token-invalid, cannot-refresh and token-expired
                        // messages; any other code reports that the session was closed. For
                        // example, a message carrying this client's uuid and code 3 shows the
                        // token-expired text through `fatalError`.
                        switch (errorCode) {
                            case 1:
                                Common.fatalError(get(), ServerResult.SERVER_REPORTS_TOKEN_NOT_VALID.getMsgText()); break;
                            case 2:
                                Common.fatalError(get(), ServerResult.SERVER_REPORTS_CANNOT_REFRESH_TOKEN.getMsgText()); break;
                            case 3:
                                Common.fatalError(get(), ServerResult.SERVER_REPORTS_TOKEN_EXPIRED.getMsgText()); break;
                            default:
                                Common.fatalError(get(), ServerResult.SERVER_REPORTS_SESSION_WAS_CLOSED.getMsgText());  
                        }
                        
                    } 
                } catch (Message.EndOfBufferException exception) {
                    Common.logException(exception);
                }
            }
        };
        
        // end of session signal
        Server.get().addAsyncListener(356, serverAsyncEndOfSessionListener);
        
        // The returned instances are not kept; these calls only make sure each one is obtained
        // during startup, after the UI exists.
        UserLog.init();
        
        AuditService.get();
        
        GuestRuleBindings.get();
    }
    
    /**
     * Runs before `init()`. On Windows it creates a named pipe for the first CCTV server whose
     * type is VIDEONET, using that server's first parameter.
     */
    protected MainWindow()
    {
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }
            public void windowLostFocus(WindowEvent e) {
                // reset mouse pointer image
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });
        if (Common.getOsType() == OsType.WINDOWS) {
            for (CCTVServer s : CCTVServersManager.get().getServers()) {
                if (s.getServerType() == CCTVServer.CCTVServerType.VIDEONET) {
                    VideonetExternalPlayerController.createNamedPipe(s.getParam1());
                    // Only the first matching server gets a pipe; any further ones are skipped.
                    break;
                }
            }
        }        
    }

    /**
     * Returns null in every non-client app type, so callers outside the client must handle null.
     * In the client, the first call builds the window and runs `init()`, and later calls return
     * the same object.
     */
    public static MainWindow get()
    {
        if (AppTypeHolder.getAppType() != AppTypeHolder.AppType.CLIENT) {
            return null;
        }
        
        if (mainWindow == null) {
            mainWindow = new MainWindow();
            mainWindow.init();
        }
        return mainWindow;
    }
    
    /**
     * Compares by identity, so only the exact instance held by the chooser matches.
     */
    public boolean isTabSelected(MainWindowTab xTab) 
    {
        return (tabChoosePanel.getSelectedTab() == xTab);
    }
    
    public MainWindowTab getSelectedTab() {
        return tabChoosePanel.getSelectedTab();
    }
    
    /**
     * Hands the request to `SyncDb` as a sync request and does no writing itself.
     */
    public void notifyNeedWriteDb() 
    {
        SyncDb.get().requestSync();
    }
    
    /**
     * Empty here. It runs on the Swing event thread each time the server connection state changes.
     */
    public void onSphinxdConnectStateChange() {
    }
    
    /**
     * Reader callback. The local class keeps key and uid so that `onCardReadImpl` runs later on
     * the Swing event thread.
     */
    public void desktopReaderProcessKey(String sKey, String sUid)
    {
        class CardReadHandler implements Runnable
        {
            private String key, uid;
            
            public CardReadHandler(String key, String uid)
            {
                this.key = key;
                this.uid = uid;
            }
            
            public void run() 
            {
                onCardReadImpl(key, uid);    
            }
        }
        
        SwingUtilities.invokeLater(new CardReadHandler(sKey, sUid));
    }
    
    /**
     * Shows the reader error over the active window, unless a modal dialog is showing. If no
     * window is active, nothing is shown.
     */
    public void desktopReaderProcessError(ReaderError error) {
        SwingUtilities.invokeLater(() -> {

            Window active = null;
            for (Window w: Window.getWindows()) {
                if (w.isShowing()) {
                    if (w instanceof JDialog) {
                        if (((JDialog) w).isModal()) {
                            // Returning from the lambda drops the error completely while any modal
                            // dialog is on screen.
                            return;
                        }
                    }
                }
                // When several windows report active, the last one in the list is used.
                if (w.isActive()) {
                    active = w;
                }
            }
            if (active != null) {
                Common.error(active, error.toString());
            }
        });
    }
    
    /**
     * Card reads are dropped while any showing modal dialog exists. Otherwise the key and uid go
     * to the selected tab, or nowhere if no tab is selected.
     */
    private void onCardReadImpl(String sKey, String sUid) 
    {
        for (Window w: Window.getWindows()) {
            if (w.isShowing()) {
                if (w instanceof JDialog) {
                    if (((JDialog) w).isModal()) {
                        return;
                    }
                }
            }
        }
        
        MainWindowTab selectedTab = tabChoosePanel.getSelectedTab();
        
        if (selectedTab != null) {
            selectedTab.onTabCardRead(sKey, sUid);
        }
    }
    
    /**
     * Draws the resource image centred horizontally, with two text lines centred below it. The
     * whole block is centred vertically in a transparent ARGB image of the target size.
     */
    protected ImageIcon makeIcon(int targetWidth, int targetHeight, String iconResourceName, String iconText1, String iconText2, Color iconTextColor)
    {
        ImageIcon sourceImageIcon = Common.createImageIcon(iconResourceName);
        Image sourceImage = sourceImageIcon.getImage();
        
        int imageWidth = sourceImageIcon.getIconWidth();
        int imageHeight = sourceImageIcon.getIconHeight();
        
        BufferedImage image = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
	Graphics2D imageGraphics = (Graphics2D)image.getGraphics();
        
        // A 9-point version of the frame's font is used both to measure and to draw both lines.
        Font font = this.getFont().deriveFont(9.0f);
        
        Rectangle2D textBounds = font.getStringBounds(iconText1, imageGraphics.getFontRenderContext());
	int textBoundsWidth1 = (int)textBounds.getWidth();
	int textBoundsHeight1 = (int)textBounds.getHeight();
	
        textBounds = font.getStringBounds(iconText2, imageGraphics.getFontRenderContext());
	int textBoundsWidth2 = (int)textBounds.getWidth();
	int textBoundsHeight2 = (int)textBounds.getHeight();
        
        // Block height is the image plus both text heights. For example, a 64x64 target, a 32x32
        // image and two 12-pixel lines give 56, so the image sits at (16, 4).
        int totalHeight = imageHeight + textBoundsHeight1 + textBoundsHeight2;
        
        int iconXPos = image.getWidth() / 2 - imageWidth / 2;
        int iconYPos = image.getHeight() / 2 - totalHeight / 2;
        
        imageGraphics.drawImage(sourceImage, iconXPos, iconYPos, null);
        
        int string1XPos = image.getWidth() / 2 - textBoundsWidth1 / 2;
        int string1YPos = iconYPos + imageHeight;
        
        int string2XPos = image.getWidth() / 2 - textBoundsWidth2 / 2;
        int string2YPos = iconYPos + imageHeight + textBoundsHeight1;
                
        imageGraphics.setFont(font);
        imageGraphics.setColor(iconTextColor);
        imageGraphics.drawString(iconText1, string1XPos, string1YPos + textBoundsHeight1);
        imageGraphics.drawString(iconText2, string2XPos, string2YPos + textBoundsHeight2);
        
        return new ImageIcon(image);
    }
    
    /**
     * Returns silently when disconnected and shows a notice in demo builds. Otherwise the server's
     * sync policy chooses the dialog: a positive policy opens the server sync dialog, and zero or
     * less opens the write-all dialog.
     */
    public void onWriteDbAllClick() 
    {                
        if (!Server.get().isConnected()) {
            return;
        }
        
        if (ModuleManager.get().isDemo()) {
            Common.info(this, Common.getStr("Common.FunctionDisabledInDemoBuild"));
            return;
        }
        
        int syncDbPolicy = Server.get().getServerInfo().getSyncDbPolicy();
        
        if (syncDbPolicy > 0) {
            ServerSyncDbOperationDialog.execute(this);
        }
        else {        
            WriteDbOperationDialog.executeWriteAllAccessable(this);
        }
    }

    /**
     * Selection callback from the chooser. A null tab hides the centre panel. Any other tab shows
     * the card registered under its canonical class name in `init()`.
     */
    @Override
    public void call(MainWindowTab tab) 
    {
        if (tab == null) {
            tabPanel.setVisible(false);
        }
        else {
            tabPanel.setVisible(true);
            tabPanelLayout.show(tabPanel, tab.getClass().getCanonicalName());
        }        
        // Re-lays out and repaints the frame so the panel's visibility change and the card switch
        // appear at once.
        validate();
        repaint();
    }
        
    /**
     * A null id is ignored, and the current selection stays.
     */
    public void selectTab(String tabId) 
    {
        if (tabId != null) {
            tabChoosePanel.selectTab(tabId);
        }
    }
    
    /**
     * A null id returns null without asking the chooser.
     */
    public MainWindowTab findTabById(String id) {
        if (id != null) {
            return tabChoosePanel.findTabById(id);
        }
        return null;
    }
    
    /**
     * Reports whether `get()` has already built the window, without creating it.
     */
    public static boolean isCreated() {
        return mainWindow != null;
    }
    
    /**
     * Only takes effect if set before the window is first shown, because the flag is read on the
     * first `componentShown`.
     */
    public void setFullScreenOnStartUp(boolean fullscreen) {
        this.fullScreenOnStartUp = fullscreen;
    }
    
    /**
     * ForceTabSwitchFold always gives the folded 50 pixels. Otherwise a frame 1238 pixels or wider
     * gets 200 and a narrower one gets 50; for example, 1240 gives 200 and 1200 gives 50. The
     * layout uses only the preferred width for the WEST region, so the height of 800 does not
     * limit the panel.
     */
    private void updateLeftPanelWidth()
    {
        //TODO: move magic numbers to server configuration
        int w;
        if (Configuration.get().getValueBoolean("ForceTabSwitchFold")) {
            w = TABCHOOSE_FOLDEDWIDTH;
        }
        else {
            w = getWidth() >= MINWIDTH_FOR_FULL_TABCHOOSE ? TABCHOOSE_FULLWIDTH : TABCHOOSE_FOLDEDWIDTH;
        }
        
        leftPanel.setPreferredSize(new Dimension(w, 800));
    }

    private void onChangeOwnPasswordClick()
    {
        // Returns when the connection check returns true, which it is expected to do when
        // disconnected, after showing its own error.
        if (Server.get().showErrorIfNotConnected()) {
            return;
        }
        // A root audit point of button type, named by the same locale key as the menu label, is
        // passed to the password frame along with this window and -1.
        final AuditPoint passAuditPoint = AuditPoint.createRoot(AuditPointType.BUTTON, LOCALE_CHANGE_OWN_PASSWORD);
        ChangePassFrameV2.execute(passAuditPoint, get(), -1);
    }

    /**
     * Returns the settings dialog opened from the menu while it runs. Otherwise it returns a new
     * dialog owned by this window, which is not stored in the field.
     */
    public ParamEditDialog getParamEditDialog() {
        return paramEditDialog != null ? paramEditDialog : new ParamEditDialog(this);
    }
}
