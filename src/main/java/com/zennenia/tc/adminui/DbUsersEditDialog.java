/*
 * Lets an administrator pick the database server kind (internal MySQL, external MySQL or external
 * MS SQL) and edit its connection settings, which are read from and written back to DbUsersCfg.
 * The constructor builds one absolutely positioned panel per server kind, registers only the kinds
 * allowed by the OS and software edition in `panels`, and the serverChooser combo swaps the
 * visible panel through onSelectionChange and changePanel. cfgToPanel fills every field from the
 * stored configuration. onTestClick builds a throwaway configuration from the visible fields and
 * reads a version row over a fresh connection. onOkClick validates the fields, compares each one
 * with the stored value and writes only the changed keys. On Windows it also stops the Sphinxd
 * service, starts the database, resets the internal root password and deregisters the Sphinxd
 * service as the change requires.
 */
package com.zennenia.tc.adminui;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.zennenia.tc.RestrictedPasswordField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.adminui.dbservice.DbPassDialogV2;
import com.zennenia.tc.adminui.servicecntl.ScmConnection;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState.State;
import com.zennenia.tc.db.DbUsersCfg;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnection.DbmsType;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/** Dialog to edit DbUsers configuration */
public class DbUsersEditDialog extends TCDialog {
	/**
	 * Holds the internal MySQL root password in memory and shows only whether it is set or empty,
	 * never the password itself; the button opens DbPassDialogV2 seeded with the current value.
	 */
	private class InternalPassPanel extends JPanel {
		final JLabel internalxDbPassStatus;
		/**
		 * Stays null until setPassword runs; the dialog constructor calls it through cfgToPanel
		 * with the stored internal password before the dialog is shown.
		 */
		String pass = null;

		InternalPassPanel() {
			JLabel xDbPassStatusLabel = new JLabel(Common.getStr("AdminUI.DbPass.Status"));
			xDbPassStatusLabel.setBounds(15,20,70,20);
			add(xDbPassStatusLabel);

			internalxDbPassStatus = new JLabel();
			internalxDbPassStatus.setBorder(new LineBorder(Color.BLACK));
			internalxDbPassStatus.setBounds(90,20,180,20);
			add(internalxDbPassStatus);

			JButton dbPassChaButton = new JButton(Common.getStr("AdminUI.DbPass.Cha"));
			dbPassChaButton.setBounds(280,20,100,20);
			dbPassChaButton.setFocusPainted(false);
			add(dbPassChaButton);

			dbPassChaButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent xEvent) {
					// Only a non-null result replaces the held password, so a null result from the
					// password dialog leaves both the value and the status label unchanged.
					String s = DbPassDialogV2.execute(DbUsersEditDialog.this, InternalPassPanel.this.pass);
					if (s != null) {
						InternalPassPanel.this.setPassword(s);
					}
				}
			});
		}

		void setPassword(String pass) {
			// Only the exact empty string shows the Empty status: "" gives DbPassStatus.Empty,
			// while "abc" or null gives DbPassStatus.Set.
			internalxDbPassStatus.setText(Common.getStr(!"".equals(pass) ? "DbPassStatus.Set" : "DbPassStatus.Empty"));
			this.pass = pass;
		}

		String getPassword() { return pass; }
	}

	/** Combo box to select dbms */
    private final JComboBox<DbmsType> serverChooser;
    /** Panels for every Database server type */
    private final Map<DbmsType, JPanel> panels = new LinkedHashMap<DbmsType, JPanel>();

    /**
     * The test button is hidden while internal MySQL is selected; onSelectionChange toggles it.
     */
    private final JButton ok, cancel, test;
    private final InternalPassPanel internPassPanel;
    /**
     * The MySQL fields below are read and compared in onOkClick whatever server kind is selected,
     * so their values persist across panel switches.
     */
    private final JTextField externMysqlHost;
    private final JTextField externMysqlPort;
    private final JTextField externMysqlLogin;
    private final JPasswordField externMysqlPass;
    private final JCheckBox externMysqlLocalService;
    private final JLabel externMysqlServiceNameLabel;
    private final JTextField externMysqlServiceName;
    private final JTextField externMsSqlHost;
    /**
     * Index 0 means connect by port and index 1 means connect by instance name; the single text
     * field next to it holds whichever of the two is chosen.
     */
    private final JComboBox<String> externMsSqlConnTo;
    private final JTextField externMsSqConnToField;
    private final JTextField externMsSqlDbName;
    /**
     * Index 0 is Windows authentication and index 1 is simple login/password authentication;
     * onAuthChange and onOkClick rely on this order.
     */
    private final JComboBox<String> externMsSqlAuth;
    private final JLabel externMsSqlLoginLabel;
    private final JTextField externMsSqlLogin;
    private final JLabel externMsSqlPassLabel;
    private final JPasswordField externMsSqlPass;
    private final JLabel externMsSqlConnLabel;
    /**
     * Index 0 is pipe and index 1 is TCP; cfgToPanel sets the index from mssql.connectionType, and
     * onAuthChange enables the combo only under simple authentication.
     */
    private final JComboBox<String> externMsSqlConnType;
    private final JCheckBox externMsSqlLocalService;
    private final JLabel externMsSqlServiceNameLabel;
    private final JTextField externMsSqlServiceName;

    /**
     * The server panel currently added to the dialog; it is null only until the first changePanel
     * call.
     */
    private JPanel curPanel = null;
    /**
     * All three server panels share this height, and the constructor places the test button below
     * it, so changing the height moves the buttons too.
     */
    private static final int PANEL_HEIGHT = 230;
	/**
	 * Uses a null layout, so every component gets explicit bounds. All three server panels occupy
	 * the same rectangle at 10,35, which is why changePanel keeps exactly one of them added at a
	 * time.
	 */
	private DbUsersEditDialog(JFrame owner) {
        super(owner, Common.getStr("AdminUI.db.EditDialog.Title"));
		setResizable(false);
		setLayout(null);

        // The internal server panel holds only the root password sub-panel; host, port and login
        // are not editable for the internal kind.
        JPanel internalServerPanel = new JPanel();
        internalServerPanel.setBounds(10,35,390,PANEL_HEIGHT);
        internalServerPanel.setLayout(null);
        {
        	internPassPanel = new InternalPassPanel();
        	internPassPanel.setBorder(new TitledBorder(Common.getStr("AdminUI.DbPass.Title")));
        	internPassPanel.setBounds(0, 0, 390, 50);

        	internPassPanel.setLayout(null);
			internalServerPanel.add(internPassPanel);
        }
        
        JPanel externMysqlServerPanel = new JPanel();
        externMysqlServerPanel.setBounds(10,35,390,PANEL_HEIGHT);
        externMysqlServerPanel.setLayout(null);

        JLabel host = new JLabel(Common.getStr("AdminUI.db.EditDialog.Host"));
        host.setBounds(0,0,150,20);
        externMysqlServerPanel.add(host);
        externMysqlHost = new JTextField();
        externMysqlHost.setBounds(150,0,240,20);
        externMysqlServerPanel.add(externMysqlHost);

        JLabel port = new JLabel(Common.getStr("AdminUI.db.EditDialog.Port"));
        port.setBounds(0,25,150,20);
        externMysqlServerPanel.add(port);
        externMysqlPort = new JTextField();
        externMysqlPort.setBounds(150, 25, 240, 20);
        externMysqlServerPanel.add(externMysqlPort);

        JLabel login = new JLabel(Common.getStr("AdminUI.db.EditDialog.Login"));
        login.setBounds(0,50,150,20);
        externMysqlServerPanel.add(login);
        externMysqlLogin = new JTextField();
        externMysqlLogin.setBounds(150, 50, 240, 20);
        externMysqlServerPanel.add(externMysqlLogin);

        JLabel pass = new JLabel(Common.getStr("AdminUI.db.EditDialog.Pass"));
        pass.setBounds(0, 75, 150, 20);
        externMysqlServerPanel.add(pass);
        externMysqlPass = new RestrictedPasswordField(15);
        externMysqlPass.setBounds(150, 75, 240, 20);
        externMysqlServerPanel.add(externMysqlPass);

        // The service name row starts hidden; onMysqlLocalServiceClick shows it only while the
        // local service checkbox is checked.
        externMysqlServiceNameLabel = new JLabel(Common.getStr("AdminUI.db.EditDialog.ServiceName"));
        externMysqlServiceNameLabel.setBounds(0,125,150,20);
        externMysqlServiceNameLabel.setVisible(false);
        externMysqlServiceName = new JTextField();
        externMysqlServiceName.setBounds(150, 125, 240, 20);
        externMysqlServiceName.setVisible(false);
        externMysqlLocalService = new JCheckBox(Common.getStr("AdminUI.db.EditDialog.LocalService"));
        externMysqlLocalService.setBounds(0,100,350,20);
        externMysqlLocalService.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				onMysqlLocalServiceClick();
			}
        });
        
        JButton myHelpButton = new JButton(Common.createImageIcon("toolicon-smallhelp-normal.png"));
        myHelpButton.setBounds(370,100,20,20);
        myHelpButton.setFocusPainted(false);
        myHelpButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onHelpClicked();
			}
		});
		// The local service checkbox, service name row and help button are placed on the MySQL
		// panel only on Windows. On other systems they still exist and onOkClick still reads them,
		// but they keep their loaded values.
		boolean isWin=Common.getOsType() == OsType.WINDOWS;
        if(isWin) {
        	externMysqlServerPanel.add(externMysqlServiceNameLabel);
        	externMysqlServerPanel.add(externMysqlLocalService);
        	externMysqlServerPanel.add(externMysqlServiceName);
        	externMysqlServerPanel.add(myHelpButton);
        }

        JPanel externMsSqlServerPanel = new JPanel();
        externMsSqlServerPanel.setBounds(10,35,390,PANEL_HEIGHT);
        externMsSqlServerPanel.setLayout(null);

        // Running row offset: each row is 20 px high plus a 5 px gap, hence the steps of 25.
        int y=0;
        JLabel mshost = new JLabel(Common.getStr("AdminUI.db.EditDialog.Host"));
        mshost.setBounds(0,y,150,20);
        externMsSqlServerPanel.add(mshost);
        externMsSqlHost = new JTextField();
        externMsSqlHost.setBounds(150,y,240,20);
        externMsSqlServerPanel.add(externMsSqlHost);

        y+=25;
        JLabel externMsSqlConnToLabel = new JLabel(Common.getStr("AdminUI.db.EditDialog.ConnTo"));
        externMsSqlConnToLabel.setBounds(0,y,150,20);
        externMsSqlServerPanel.add(externMsSqlConnToLabel);
        externMsSqlConnTo = new JComboBox<String>();
        externMsSqlConnTo.addItem(Common.getStr("AdminUI.db.EditDialog.ConnTo.Port"));
        externMsSqlConnTo.addItem(Common.getStr("AdminUI.db.EditDialog.ConnTo.Instance"));
        externMsSqlConnTo.setBounds(150,y,105,20);
        // Switching between port and instance clears the field, so a port such as 1433 is never
        // kept as an instance name or the reverse. cfgToPanel therefore sets the index before it
        // sets the text.
        externMsSqlConnTo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				externMsSqConnToField.setText("");
			}
		});
        externMsSqlServerPanel.add(externMsSqlConnTo);
        externMsSqConnToField = new JTextField();
        externMsSqConnToField.setBounds(260, y, 130, 20);
        externMsSqlServerPanel.add(externMsSqConnToField);

        y+=25;
        JLabel dbName = new JLabel(Common.getStr("AdminUI.db.EditDialog.DbName"));
        dbName.setBounds(0,y,150,20);
        externMsSqlServerPanel.add(dbName);
        externMsSqlDbName = new JTextField();
        externMsSqlDbName.setBounds(150,y,240,20);
        externMsSqlServerPanel.add(externMsSqlDbName);

        y+=25;
        externMsSqlConnLabel = new JLabel(Common.getStr("AdminUI.db.EditDialog.Connection"));
        externMsSqlConnLabel.setBounds(0,y,150,20);
         externMsSqlConnType = new JComboBox<String>();
        externMsSqlConnType.setBounds(150,y,240,20);
        externMsSqlConnType.addItem(Common.getStr("AdminUI.db.EditDialog.Connection.Pipe"));
        externMsSqlConnType.addItem(Common.getStr("AdminUI.db.EditDialog.Connection.TCP"));

        // The authentication row takes the same y as the connection-type widgets created just
        // above, and only the authentication widgets are added to the panel.
        JLabel auth = new JLabel(Common.getStr("AdminUI.db.EditDialog.Auth"));
        auth.setBounds(0,y,150,20);
        externMsSqlServerPanel.add(auth);
        externMsSqlAuth = new JComboBox<String>();
        externMsSqlAuth.setBounds(150,y,240,20);
        externMsSqlAuth.addItem(Common.getStr("AdminUI.db.EditDialog.Auth.WinAuth"));
        externMsSqlAuth.addItem(Common.getStr("AdminUI.db.EditDialog.Auth.SimpleAuth"));
        // The login and password rows depend on the authentication choice, so each change re-runs
        // onAuthChange.
        externMsSqlAuth.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				onAuthChange();
			}
		});
        externMsSqlServerPanel.add(externMsSqlAuth);

        y+=25;
        externMsSqlLoginLabel = new JLabel(Common.getStr("AdminUI.db.EditDialog.Login"));
        externMsSqlLoginLabel.setBounds(0,y,150,20);
        externMsSqlServerPanel.add(externMsSqlLoginLabel);
        externMsSqlLogin = new JTextField();
        externMsSqlLogin.setBounds(150, y, 240, 20);
        externMsSqlServerPanel.add(externMsSqlLogin);

        y+=25;
        externMsSqlPassLabel = new JLabel(Common.getStr("AdminUI.db.EditDialog.Pass"));
        externMsSqlPassLabel.setBounds(0, y, 150, 20);
        externMsSqlServerPanel.add(externMsSqlPassLabel);
        externMsSqlPass = new RestrictedPasswordField(15);
        externMsSqlPass.setBounds(150, y, 240, 20);
        externMsSqlServerPanel.add(externMsSqlPass);

        y+=25; // Help button for local service checkbox
        // Built after the login and password rows, so its y follows them; the service name row
        // goes one row lower.
        externMsSqlLocalService = new JCheckBox(Common.getStr("AdminUI.db.EditDialog.LocalService"));
        externMsSqlLocalService.setBounds(0,y,350,20);
        externMsSqlServerPanel.add(externMsSqlLocalService);
        JButton msHelpButton = new JButton(Common.createImageIcon("toolicon-smallhelp-normal.png"));
        
        msHelpButton.setBounds(370,y,20,20);
        msHelpButton.setFocusPainted(false);
        msHelpButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onHelpClicked();
			}
		});
        externMsSqlServerPanel.add(msHelpButton);

        y+=25;
        externMsSqlServiceNameLabel = new JLabel(Common.getStr("AdminUI.db.EditDialog.ServiceName"));
        externMsSqlServiceNameLabel.setBounds(0,y,150,20);
        externMsSqlServiceNameLabel.setVisible(false);
        externMsSqlServerPanel.add(externMsSqlServiceNameLabel);
        externMsSqlServiceName = new JTextField();
        externMsSqlServiceName.setBounds(150, y, 240, 20);
        externMsSqlServiceName.setVisible(false);
        externMsSqlServerPanel.add(externMsSqlServiceName);

        y+=25;

        // Attached only after the service name label and field exist, because the handler toggles
        // their visibility.
        externMsSqlLocalService.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				onMsSqlLocalServiceClick();
			}
        });

        // Offered kinds: on Windows, internal MySQL always, plus both external kinds when
        // getSwType equals "enterprise"; on other systems only external MySQL. The LinkedHashMap
        // keeps this insertion order for the combo.
        if (isWin) {
            panels.put(DbmsType.INTERNAL_MYSQL, internalServerPanel);
            if (Common.getSwType().equals("enterprise")) {
                panels.put(DbmsType.EXTERNAL_MYSQL, externMysqlServerPanel);
                panels.put(DbmsType.EXTERNAL_MSSQL, externMsSqlServerPanel);
            }
        }
        else {
            panels.put(DbmsType.EXTERNAL_MYSQL, externMysqlServerPanel);
        }

        JLabel serverType = new JLabel(Common.getStr("AdminUI.db.EditDialog.DbmsType"));
        serverType.setBounds(10,10,150,20);
        add(serverType);
        serverChooser = new JComboBox<DbmsType>();
        serverChooser.setBounds(160,10,240,20);
        // Adding the first item to the empty combo selects it. The item listener is attached only
        // after this loop, so these additions do not call onSelectionChange before the test button
        // it touches has been created.
        for (DbmsType s: panels.keySet())
            serverChooser.addItem(s);

        serverChooser.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				onSelectionChange();
			}
		});
        add(serverChooser);
        
        // Places the test button under the panels: 230 panel height plus 20 combo height plus 15
        // gives y = 265.
        y = externMsSqlServerPanel.getHeight()+serverChooser.getHeight()+15;

        test = new JButton(Common.getStr("AdminUI.db.EditDialog.Test"));
        test.setBounds(10,y,390,30);
        test.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onTestClick();
			}
		});
        add(test);
        
        // Moves below the test button: 265 + 30 + 10 gives y = 305, so OK and Cancel end at 335
        // inside the fixed 380 px dialog height.
        y+=test.getHeight()+10;

        ok = new JButton(Common.getStr("Common.ok"));
        ok.setBounds(10,y,190,30);
        ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOkClick();
			}
		});
        add(ok);

        cancel = new JButton(Common.getStr("Common.cancel"));
        cancel.setBounds(210,y,190,30);
        cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancelClick();
			}
		});
        add(cancel);
        
        setSize(420, 380);
        
        // Runs only after every widget and listener exists. The two local-service handlers are
        // then called by hand because JCheckBox.setSelected does not fire action events, so the
        // service name rows would otherwise keep their initial hidden state.
        cfgToPanel();
        onMysqlLocalServiceClick();
        onMsSqlLocalServiceClick();
        center();
    }

	/**
	 * Shared by both help buttons; it only shows the localized explanation of the local service
	 * option.
	 */
	private void onHelpClicked() {
		Common.info(this, Common.getStr("AdminUI.db.EditDialog.LocalService.Info"));
	}
	/**
	 * Reads a fresh DbUsersCfg from its file and copies each value into its widget, then selects
	 * the stored server kind and shows its panel.
	 */
	private void cfgToPanel() {
        DbUsersCfg conf = new DbUsersCfg();
        conf.loadFromCfg();
        
        internPassPanel.setPassword(conf.getPass(DbmsType.INTERNAL_MYSQL));
        externMysqlHost.setText(conf.getValue("mysql.host"));
        externMysqlPort.setText(conf.getValue("mysql.port"));
        externMysqlLogin.setText(conf.getValue("mysql.login"));
        externMysqlPass.setText(conf.getPass(DbmsType.EXTERNAL_MYSQL));
        externMysqlLocalService.setSelected(conf.isLocalService(DbmsType.EXTERNAL_MYSQL));
        externMysqlServiceName.setText(conf.getServiceName(DbmsType.EXTERNAL_MYSQL));

        externMsSqlHost.setText(conf.getValue("mssql.host"));
        // A stored mssql.port of 0 selects instance mode (index 1) and shows mssql.instance. Any
        // other port, for example 1433, selects port mode (index 0) and shows that port.
        externMsSqlConnTo.setSelectedIndex((conf.getValueInt("mssql.port") == 0) ? 1 : 0);
        externMsSqConnToField.setText((conf.getValueInt("mssql.port") == 0)
          ? conf.getValue("mssql.instance") : conf.getValue("mssql.port"));
        externMsSqlDbName.setText(conf.getValue("mssql.database"));
        // Only the exact value "TCP" selects index 1; any other value, including a missing one,
        // falls back to pipe.
        externMsSqlConnType.setSelectedIndex("TCP".equals(conf.getValue("mssql.connectionType"))?1:0);
        // Only the exact value "windows" selects Windows authentication; anything else selects
        // simple authentication.
        externMsSqlAuth.setSelectedIndex("windows".equals(conf.getValue("mssql.auth"))?0:1);
        externMsSqlLogin.setText(conf.getValue("mssql.login"));
        externMsSqlPass.setText(conf.getPass(DbmsType.EXTERNAL_MSSQL));
        externMsSqlLocalService.setSelected(conf.isLocalService(DbmsType.EXTERNAL_MSSQL));
        externMsSqlServiceName.setText(conf.getServiceName(DbmsType.EXTERNAL_MSSQL));
        // If the stored kind is not among the offered kinds, a non-editable JComboBox ignores
        // setSelectedItem and keeps its first entry. onSelectionChange is called explicitly
        // because re-selecting the current item fires no item event, and a panel must be shown
        // either way.
        serverChooser.setSelectedItem(conf.getDbmsType());
        onSelectionChange();
    }

    /** Show dialog to edit dbusers.cfg */
    public static boolean execute(JFrame owner) {
        // The constructor already loads the current configuration and picks the initial panel, so
        // showing the dialog is the only remaining step.
        DbUsersEditDialog d = new DbUsersEditDialog(owner);
        d.setVisible(true);
        return false;
    }

    /** Validate input */
    private boolean isValidate() {
        // An empty MySQL port is allowed. A non-empty one must parse to 1..65535: "abc" fails to
        // parse and stays 0, and "70000" is out of range, so both are rejected.
        if (externMysqlPort.getText().length() > 0) {
            int mysqlPort = 0;
            try { mysqlPort = Integer.parseInt(externMysqlPort.getText()); }
            catch(Exception e) { /* NOP */ }
            if (mysqlPort < 1 || mysqlPort > 65535) {
                Common.info(this, Common.getStr("AdminUI.db.EditDialog.Test.badMyPort"));
                return false;
            }
        }
        // In port mode the MS SQL field must hold a valid port, and unlike the MySQL port an empty
        // field is rejected because it parses to nothing and stays 0.
        if (externMsSqlConnTo.getSelectedIndex() == 0) {
          int mssqlPort = 0;
          try { mssqlPort = Integer.parseInt(externMsSqConnToField.getText()); }
            catch(Exception e) { /* NOP */ }
          if (mssqlPort < 1 || mssqlPort > 65535) {
            Common.info(this, Common.getStr("AdminUI.db.EditDialog.Test.badMsPort"));
            return false;
          }
        }

        DbmsType newDbms = (DbmsType)serverChooser.getSelectedItem();

        if (newDbms == DbmsType.EXTERNAL_MSSQL) {
            if (externMsSqlHost.getText().length() == 0) {
                Common.info(this, Common.getStr("AdminUI.db.EditDialog.Test.badMsHost"));
                return false;
            }
            if (externMsSqlDbName.getText().length() == 0) {
                Common.info(this, Common.getStr("AdminUI.db.EditDialog.Test.badMsDbName"));
                return false;
            }
            // A service name is required only while the local service checkbox is checked.
            if (externMsSqlLocalService.isSelected() && externMsSqlServiceName.getText().length() == 0) {
                Common.info(this, Common.getStr("AdminUI.db.EditDialog.badMsServiceName"));
                return false;
            }
        } else if (newDbms == DbmsType.EXTERNAL_MYSQL) {
            if (externMysqlHost.getText().length() == 0) {
                Common.info(this, Common.getStr("AdminUI.db.EditDialog.Test.badMyHost"));
                return false;
            }
            if (externMysqlLocalService.isSelected() && externMysqlServiceName.getText().length() == 0) {
                Common.info(this, Common.getStr("AdminUI.db.EditDialog.badMyServiceName"));
                return false;
            }
        }
        return true;
    }

    /**
     * Validates the fields, diffs each one against a freshly loaded config, then writes connection
     * keys, the internal root password and service keys in separate stages. Each user refusal or
     * failed service step returns early and leaves the dialog open.
     */
    private void onOkClick() {
        if (!isValidate())
            return;

        DbUsersCfg conf = new DbUsersCfg();
        conf.loadFromCfg();

        DbmsType newDbms = (DbmsType)serverChooser.getSelectedItem();
        DbmsType oldDbms = conf.getDbmsType();
        boolean dbmsChanged = newDbms != oldDbms;
        // Compares the in-memory internal password with the stored one; this flag drives only the
        // root password stage, not the connection re-init.
        boolean bIntRoot = !internPassPanel.getPassword().equals(conf.getPass(DbmsType.INTERNAL_MYSQL));
        boolean yHost = !externMysqlHost.getText().equals(conf.getValue("mysql.host"));
        boolean yPort = !externMysqlPort.getText().equals(conf.getValue("mysql.port"));
        boolean yLogin = !externMysqlLogin.getText().equals(conf.getValue("mysql.login"));
        boolean yPass = !externMysqlPass.getText().equals(conf.getPass(DbmsType.EXTERNAL_MYSQL));
        boolean yLs = externMysqlLocalService.isSelected() != conf.isLocalService(DbmsType.EXTERNAL_MYSQL);
        boolean ySn = !externMysqlServiceName.getText().equals(conf.getServiceName(DbmsType.EXTERNAL_MYSQL));
        boolean sHost = !externMsSqlHost.getText().equals(conf.getValue("mssql.host"));
        int port = conf.getValueInt("mssql.port");
        // Compares the modes first: port mode selected counts as 1, and a stored port above 0
        // counts as 1. When the modes match, the field text is compared with the key that mode
        // uses. Example: stored port 1433, port mode selected with text "1434" means the modes
        // match, the text differs, and the flag is true.
        boolean sConnVia = ((externMsSqlConnTo.getSelectedIndex() == 0)?1:0) != ((port>0)?1:0);
        if (!sConnVia)
          sConnVia = ! externMsSqConnToField.getText().equals(conf.getValue((port>0)?"mssql.port":"mssql.instance"));
        boolean sDb = !externMsSqlDbName.getText().equals(conf.getValue("mssql.database"));
        int authIdx = "windows".equals(conf.getValue("mssql.auth"))?0:1;
        boolean sAuth = externMsSqlAuth.getSelectedIndex() != authIdx;
        boolean sLogin = !externMsSqlLogin.getText().equals(conf.getValue("mssql.login"));
        boolean sPass = !externMsSqlPass.getText().equals(conf.getPass(DbmsType.EXTERNAL_MSSQL));
        boolean sLs = externMsSqlLocalService.isSelected() != conf.isLocalService(DbmsType.EXTERNAL_MSSQL);
        boolean sSn = !externMsSqlServiceName.getText().equals(conf.getServiceName(DbmsType.EXTERNAL_MSSQL));
        // generalChanged covers the connection settings that require saving and re-initialising
        // SqlConnectionFactory. The local-service and service-name flags and the root password
        // change are handled in later stages.
        boolean generalChanged = dbmsChanged || yHost || yPort || yLogin || yPass || sHost || sConnVia || sDb || sAuth || sLogin || sPass;
        boolean smthChanged = bIntRoot || generalChanged || yLs || ySn || sLs || sSn;
        // With nothing changed the dialog just closes: no backup, no service checks, no save.
        if (!smthChanged) {
        	dispose();
        	return;
        }

        // Backuping dbusers.cfg here:
        DbUsersCfg.backupConfigurationFile();

        // The Sphinxd service must be stopped or not registered before any change is written. If
        // the user declines, or stopping fails, the method returns after the backup with nothing
        // saved.
        if (ServiceMonitor.get().getSphinxdState().getState() != State.NOT_REGISTERED
            && ServiceMonitor.get().getSphinxdState().getState() != State.SERVICE_STOPPED) {
            if (!Common.askConfirm(this, Common.getStr("DbPassDialog.SdShouldBeStopped")))
                return;
            StopSphinxdDialog.execute(this);
            if (ServiceMonitor.get().getSphinxdState().getState() != State.SERVICE_STOPPED) {
    			Common.error(this, Common.getStr("AdminUI.db.EditDialog.SphinxdStopError"));
    			return;
            }
        }

        if (generalChanged) {
	        // The server kind is stored as "internal", "mysql" or "mssql"; any kind other than the
	        // two external ones maps to "internal".
	        if (dbmsChanged) {
	            String type = "internal";
	        	if (newDbms == DbmsType.EXTERNAL_MSSQL) type = "mssql";
	        	else if (newDbms == DbmsType.EXTERNAL_MYSQL) type = "mysql";
	        	conf.setValue("dbServerType", type);
	        }
	        if (yHost) conf.setValue("mysql.host", externMysqlHost.getText());
	        if (yPort) conf.setValue("mysql.port", externMysqlPort.getText());
	        if (yLogin) conf.setValue("mysql.login", externMysqlLogin.getText());
	        if (yPass) conf.setPass("mysql.pass", externMysqlPass.getText());

	        if (Common.getOsType() == OsType.WINDOWS) {
	        	// Data from Internal DBMS(mysql) panel not stored
	            if (sHost) conf.setValue("mssql.host",externMsSqlHost.getText());
	            // Port and instance are stored as exclusive values: the unused key is blanked.
	            // This keeps the port-equals-0 rule that cfgToPanel and getHumanMessage use to
	            // detect instance mode.
	            if (sConnVia) {
	              if (externMsSqlConnTo.getSelectedIndex() == 0) {
	                conf.setValue("mssql.port", externMsSqConnToField.getText());
	                conf.setValue("mssql.instance","");
	              } else {
	                conf.setValue("mssql.port", "");
                        conf.setValue("mssql.instance", externMsSqConnToField.getText());
                      }
                    }
	            if (sDb) conf.setValue("mssql.database",externMsSqlDbName.getText());
	            if (sAuth) conf.setValue("mssql.auth", (externMsSqlAuth.getSelectedIndex()==0)?"windows":"simple");
	            if (sLogin) conf.setValue("mssql.login", externMsSqlLogin.getText());
	            if (sPass) conf.setPass("mssql.pass", externMsSqlPass.getText());
	        }
	        // Saves the file, rebuilds the connection factory from the new values and clears the
	        // monitor's cached database state so it is read again.
	        conf.saveToCfg();
	        SqlConnectionFactory.init(conf);
	        ServiceMonitor.get().clearDbState();
        }

        // On non-Windows systems the flow ends here, so the root password, service deregistration
        // and the localService and serviceName keys are not handled.
        if (Common.getOsType() != OsType.WINDOWS) {
            dispose();
            return;
        }
		// The root password is changed on the server only when internal MySQL was already in use
		// and is still selected; otherwise the user is told that a root change needs the internal
		// server, and the flow continues to the service stage.
		if (bIntRoot) {
			if (oldDbms == DbmsType.INTERNAL_MYSQL && !dbmsChanged) {
	            // Changing the root password needs a running database, so the user is asked to
	            // start it. Sphinxd is checked again after the database is started.
	            if (ServiceMonitor.get().getDbState().getState() != State.SERVICE_RUNNING) {
	                if (!Common.askConfirm(this, Common.getStr("DbPassDialog.DbShouldBeRunning")))
	                    return;
	                StartDbDialog.execute(this);
	                if (ServiceMonitor.get().getDbState().getState() != State.SERVICE_RUNNING) {
	        			Common.error(this, Common.getStr("AdminUI.db.EditDialog.DbStartError"));
	        			return;
	                }
	    		}
	    		if (ServiceMonitor.get().getSphinxdState().getState() != State.NOT_REGISTERED
	    			&& ServiceMonitor.get().getSphinxdState().getState() != State.SERVICE_STOPPED) {
	    			if (!Common.askConfirm(this, Common.getStr("DbPassDialog.SdShouldBeStopped")))
	    				return;
	    			StopSphinxdDialog.execute(this);
	    			if (ServiceMonitor.get().getSphinxdState().getState() != State.SERVICE_STOPPED) {
	    				Common.error(this, Common.getStr("AdminUI.db.EditDialog.SphinxdStopError"));
	    				return;
	    			}
	    		}
	    		SqlConnection dbConnection = null;
	    		try {
	    			try {
	    				// The connection comes from the factory, which already reflects any
	    				// connection settings saved in the earlier stage.
	    				dbConnection = SqlConnectionFactory.createSqlConnection();
	    			} catch (Exception e) {
	    				throw e;
	    			}

	    			conf.setPass("internal.root", conf.getValue("internal.root"));
	    			conf.saveToCfg();

	    			// If this throws, the error is shown and the dialog stays open. The stored
	    			// password stays the old one.
	    			dbConnection.initMysqlRoot(internPassPanel.getPassword());
	    			// Stored and saved only after initMysqlRoot has succeeded on the server. The
	    			// factory is then rebuilt so later connections use the new password.
	    			conf.setPass("internal.root", internPassPanel.getPassword());
	    			conf.saveToCfg();
	    			SqlConnectionFactory.init(conf);
	    			ServiceMonitor.get().clearDbState();
	    		} catch(Exception e) {
	    			Common.logException(e);
	    			Common.error(this, Common.getStr("AdminUI.db.EditDialog.Test.n")+"["+e.getMessage()+"].");
	    			return;
	    		} finally {
	    			// The connection is closed on both the success path and the error path.
	    			if (dbConnection != null) {
	    				dbConnection.close();
	    				dbConnection = null;
	    			}
	    		}
			}
			else {
				Common.info(this, Common.getStr("AdminUI.db.EditDialog.RootNeedInternal"));
			}
		}
		// after changing internal root or switching to another dbms
		String oldServiceName = conf.isLocalService(oldDbms) ? conf.getServiceName(oldDbms) : null;
		// The old name is taken only when the old kind was marked as a local service in conf;
		// otherwise it is null. The new name is the default MySQL service name for internal, the
		// field text for an external kind with the checkbox checked, and null otherwise.
		String newServiceName = ServiceCommon.getMysqlServiceName(); // default for internal MySQL
		if (newDbms == DbmsType.EXTERNAL_MYSQL) {
			newServiceName = externMysqlLocalService.isSelected() ? externMysqlServiceName.getText() : null;
		} else if (newDbms == DbmsType.EXTERNAL_MSSQL) {
			newServiceName = externMsSqlLocalService.isSelected() ? externMsSqlServiceName.getText() : null;
		} 
		// Worked cases: null to null is false; null to "X" is true; "X" to null is true; "X" to
		// "Y" is true; "X" to "X" is false. The old name was read from conf before the service
		// keys are updated below, which is why those updates come after this check.
		boolean needDereg = false;
		if (oldServiceName == null) {
			needDereg = newServiceName != null;
		} else {
			needDereg = !(oldServiceName.equals(newServiceName));
		}
		// If the DB service name changed, stop Sphinxd and deregister its service
		if (needDereg) {
            if (ServiceMonitor.get().getSphinxdState().getState() != State.NOT_REGISTERED
          		  && ServiceMonitor.get().getSphinxdState().getState() != State.SERVICE_STOPPED) {
            	if (!Common.askConfirm(this, Common.getStr("DbPassDialog.SdShouldBeStopped")))
            		return;
            	StopSphinxdDialog.execute(this);
            	if (ServiceMonitor.get().getSphinxdState().getState() != State.SERVICE_STOPPED) {
            		Common.error(this, Common.getStr("AdminUI.db.EditDialog.SphinxdStopError"));
            		return;
      			}
            }
			// A failure to delete the Sphinxd service is ignored, so the new database service name
			// is recorded even when no such service was registered. The recorded name may be null.
			try {
				ScmConnection.get().deleteService(ServiceCommon.getSphinxdServiceName());
			} catch(Exception e) { /* NOP */ } 
			ServiceCommon.get().setDbServiceName(newServiceName);
		}
		// These keys are written only now, after the deregistration decision, and are saved even
		// when no connection setting changed.
		if (yLs) conf.setValue("mysql.localService",
				externMysqlLocalService.isSelected() ? "1" : "0");
		if (ySn) conf.setValue("mysql.serviceName", externMysqlServiceName.getText());
		if (sLs) conf.setValue("mssql.localService",
				externMsSqlLocalService.isSelected() ? "1" : "0");
		if (sSn) conf.setValue("mssql.serviceName", externMsSqlServiceName.getText());
		conf.saveToCfg();
		dispose();
	}
	
    private void onCancelClick() {
        dispose();
    }

    /**
     * Removes the previous panel before adding the new one, because all panels share the same
     * bounds; with the null layout a repaint is enough to show the swap.
     */
    private void changePanel(JPanel newPanel) {
        if (curPanel != null)
            remove(curPanel);
        curPanel = newPanel;
        add(curPanel);
        repaint();
    }

    /**
     * Hides the test button for internal MySQL. For MS SQL, the auth and connection combos have
     * their UI refreshed and onAuthChange re-syncs the login rows with the selected
     * authentication.
     */
    private void onSelectionChange() {
        DbmsType type = (DbmsType) serverChooser.getSelectedItem();
        changePanel(panels.get(type));
        test.setVisible(type != DbmsType.INTERNAL_MYSQL);
        if(type == DbmsType.EXTERNAL_MSSQL) {
        	externMsSqlAuth.updateUI();
            externMsSqlConnType.updateUI();
            onAuthChange();
        }
    }

    /**
     * Shows the MySQL service name row only while local service is checked; the constructor and
     * the checkbox listener both call it.
     */
    private void onMysqlLocalServiceClick() {
		boolean b = externMysqlLocalService.isSelected();
		externMysqlServiceName.setVisible(b);
		externMysqlServiceNameLabel.setVisible(b);
    }
    /**
     * Same toggle for the MS SQL service name row.
     */
    private void onMsSqlLocalServiceClick() {
		boolean b = externMsSqlLocalService.isSelected();
		externMsSqlServiceName.setVisible(b);
		externMsSqlServiceNameLabel.setVisible(b);
    }

    /**
     * Index 1 (simple authentication) enables the connection-type widgets and shows login and
     * password; Windows authentication disables and hides them.
     */
    private void onAuthChange() {
        boolean b = externMsSqlAuth.getSelectedIndex() == 1;
        externMsSqlConnLabel.setEnabled(b);
        externMsSqlConnType.setEnabled(b);
        externMsSqlLoginLabel.setVisible(b);
        externMsSqlPassLabel.setVisible(b);
        externMsSqlLogin.setVisible(b);
        externMsSqlPass.setVisible(b);
    }

    /**
     * Repeats the validation for the selected external kind only and fills a DbUsersCfg that is
     * never loaded from or saved to file. It then opens a connection and reads the DBVER row from
     * PARAMI. The outcome is shown to the user; nothing is stored.
     */
    private void onTestClick() {
        DbmsType type = (DbmsType) serverChooser.getSelectedItem();
        if (type != DbmsType.EXTERNAL_MSSQL && type != DbmsType.EXTERNAL_MYSQL)
            return;

        int iDbVer = -1;
        int port = 0;
        SqlConnection xConnection = null;
        DbUsersCfg xDbUsersCfg = new DbUsersCfg();

        try {
            if (type == DbmsType.EXTERNAL_MSSQL) {
                if (externMsSqlHost.getText().length() == 0) {
                    Common.info(this, Common.getStr("AdminUI.db.EditDialog.Test.badMsHost"));
                    return;
                }
                String host = externMsSqlHost.getText();
                String instance = "";
                // In instance mode port stays 0, and the test config gets mssql.port "0";
                // getHumanMessage treats that as instance or pipe mode.
                if (externMsSqlConnTo.getSelectedIndex() == 0) {
                  try { port = Integer.parseInt(externMsSqConnToField.getText()); }
                  catch(Exception e) { /* NOP */ }
                  if (port < 1 || port > 65535) {
                    Common.info(this, Common.getStr("AdminUI.db.EditDialog.Test.badMsPort"));
                    return;
                  }
                } else {
                  instance = externMsSqConnToField.getText();
                }
                if (externMsSqlDbName.getText().length() == 0) {
                    Common.info(this, Common.getStr("AdminUI.db.EditDialog.Test.badMsDbName"));
                    return;
                }
                String db = externMsSqlDbName.getText();

                boolean isWinAuth=externMsSqlAuth.getSelectedIndex() == 0;
                String login = isWinAuth ? "" : externMsSqlLogin.getText(); // TODO проверку корректности
                String pass = isWinAuth ? "" : externMsSqlPass.getText();

                xDbUsersCfg.setValue("dbServerType", "mssql");
                xDbUsersCfg.setValue("mssql.auth", (isWinAuth)?"windows":"simple");
                xDbUsersCfg.setValue("mssql.host", host);
                xDbUsersCfg.setValue("mssql.instance", instance);
                xDbUsersCfg.setValue("mssql.database", db);
                // The test always requests TCP, whatever the connection-type combo shows.
                xDbUsersCfg.setValue("mssql.connectionType","TCP");
                xDbUsersCfg.setValue("mssql.port",Integer.toString(port));
                xDbUsersCfg.setValue("mssql.login", login);
                xDbUsersCfg.setValue("mssql.pass", pass);
            } else { // DbmsType.EXTERNAL_MYSQL // Test button is not shown for INTERNAL MySQL
                if (externMysqlHost.getText().length() == 0) {
                    Common.info(this, Common.getStr("AdminUI.db.EditDialog.Test.badMyHost"));
                    return;
                }
                String host = externMysqlHost.getText();

                // An empty MySQL port leaves port at 0, so the test config gets mysql.port "0".
                if (externMysqlPort.getText().length() > 0) {
                    try { port = Integer.parseInt(externMysqlPort.getText()); }
                    catch(Exception e) { /* NOP */ }
                    if (port < 1 || port > 65535) {
                        Common.info(this, Common.getStr("AdminUI.db.EditDialog.Test.badMyPort"));
                        return;
                    }
                }

                String login = externMysqlLogin.getText();
                String pass = externMysqlPass.getText();

                xDbUsersCfg.setValue("dbServerType", "mysql");
                xDbUsersCfg.setValue("mysql.host", host);
                xDbUsersCfg.setValue("mysql.port", Integer.toString(port));
                xDbUsersCfg.setValue("mysql.login", login);
                xDbUsersCfg.setValue("mysql.pass", pass);
            }
            xConnection = SqlConnection.createConnection(xDbUsersCfg, "TC-DB-MAIN", false);
            // First reads the PARAMVALUE column. On any SQLException, including a missing row
            // making getInt fail, it retries with a VALUE column. A failure of the retry goes to
            // the outer SQLException handler.
            try {
                ResultSet xSqlRes = xConnection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='DBVER'");
                xSqlRes.next();
                iDbVer = xSqlRes.getInt("PARAMVALUE");
            } catch (SQLException e) {
                ResultSet xSqlRes = xConnection.query("SELECT VALUE FROM PARAMI WHERE NAME='DBVER'");
                xSqlRes.next();
                iDbVer = xSqlRes.getInt("VALUE");
            }
        } catch (SQLException e) {
            Common.error(this, getHumanMessage(e, xDbUsersCfg));
            return;
        } catch (Exception e) {
            Common.logException(e);
            e.printStackTrace();
            Common.error(this,Common.getStr("AdminUI.db.EditDialog.Test.n")+"["+e.getMessage()+"].");
            return;
         } finally {
            if (xConnection != null)
                xConnection.close();
            xConnection = null;
        }
        // Every failure returns before this point, so iDbVer is the value read from the database;
        // a stored negative value shows the 42S02 error text instead of success.
        if (iDbVer > -1)
            Common.info(this,Common.getStr("AdminUI.db.EditDialog.Test.00000"));
        else
            Common.error(this,Common.getStr("AdminUI.db.EditDialog.Test.42S02"));
    }

    /**
     * Maps SQL states that have a localized text to the key AdminUI.db.EditDialog.Test plus the
     * state; for example, 28000 becomes AdminUI.db.EditDialog.Test.28000. S1000 counts only for MS
     * SQL, and 08003 or HY000 only for MS SQL with mssql.port 0. Any other state, such as 08003
     * from MySQL, gets the generic text with the state, error code and message.
     */
    private static String getHumanMessage(SQLException e, DbUsersCfg cfg) {
    	String state = e.getSQLState();
    	String msg = null;
    	if ("08S01".equals(state)   // Invalid MySQL address / port
    		|| "08S03".equals(state) // Fake MySQL ?
    		|| "28000".equals(state) // Wrong login or password for MySQL
    		|| "42S02".equals(state) // Database is invalid
    		|| "42S22".equals(state) // Unknown column in database
    		|| "42000".equals(state) // Wrong login or password for MSSQL
    		|| (cfg.getValue("dbServerType").equals("mssql") &&
    				("S1000".equals(state)  // Invalid mssql instance
    				|| (cfg.getValueInt("mssql.port") == 0 && ("08003".equals(state) || "HY000".equals(state))) // Wrong named pipe
    				))) {
    		msg = Common.getStr("AdminUI.db.EditDialog.Test."+state);
    	} else {
    		msg = Common.getStr("AdminUI.db.EditDialog.Test.n") + "["+e.getSQLState() +
        			"], [" + e.getErrorCode() + "], [" + e.getMessage() + "].";
    	}
    	return msg;
    }
}
