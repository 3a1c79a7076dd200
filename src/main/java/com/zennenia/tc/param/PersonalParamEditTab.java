/*
 * Swing settings tab that loads global parameters into checkboxes, a combo box, time and text
 * fields, writes them back, and can email server-issued tokens to chosen employees. cfgToPanel
 * fills the controls from the Globals store while suppressSpuriousChange is set, so the listeners
 * that call fireChanges stay silent; panelToCfg writes the values back, and validateData checks
 * the two notification intervals against each other first. The device chooser and panelToCfg share
 * apMask and isDevicesChanged, so the DEVICES table is rewritten only after a real change. send
 * fills emails, then a wait dialog's progressProcess asks the server for a token per employee,
 * mails its hex form, stores the token, and leaves a message in sendResult for send to show.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.badges.base.PhotoBadgeItem;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.mr.HtmlEmail;
import com.zennenia.tc.personal.EmpsChoosePanel;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.StringVarDataSource;
import com.zennenia.tc.tools.TimeField;
import com.zennenia.tc.tools.WaitDialogWithPicture;
import com.zennenia.tc.tools.editor.NumberTextField;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.email.EMailSender;
import com.zennenia.tc.users.ActiveUser;
import com.dralevel.reader.pcsc.mobile.Mobile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * Uses absolute positioning, and builds the BLE sender row and the notification block only when
 * the licence checks in the constructor pass.
 */
public class PersonalParamEditTab extends ParamEditTab
{
    public static String NAME = Common.getStr("PersonalParamEditTab.Title");

    /**
     * True when any of the notifications, event or school modules is licensed; fixed at
     * construction, and every method checks it before touching the notification controls, which
     * are null otherwise.
     */
    private final boolean ntfyEnabled;

    /**
     * The notification controls below are created only when ntfyEnabled is true.
     */
    private JCheckBox smsSendOfflineCheck;

    private JCheckBox preventTwicePassesCheck;
    private TimeField ignoreTimeIntervalField;

    private JCheckBox delayBeforeSendCheck;
    private TimeField delayBeforeSendField;

    private JTextField devices;
    /**
     * Set by the device chooser and cleared by panelToCfg, which writes the device flags to the
     * database only while this is true.
     */
    private boolean isDevicesChanged = false;
    /**
     * Loaded in cfgToPanel, possibly narrowed to the user's own mask, and replaced by the chooser
     * when the selection differs.
     */
    private ApMask apMask;

    /**
     * The idle-notification controls are always built; the time and email rows are hidden unless
     * this checkbox is selected.
     */
    private final JCheckBox empIdleNtfyCheck;
    private final JLabel empIdleNtfyTimeLabel;
    private final NumberTextField empIdleNtfyTimeField;
    private final JLabel empIdleNtfyEmailsLabel;
    private final JTextField empIdleNtfyEmailsField;

    /**
     * Employee ID to email address, filled by send before the dialog starts and read by
     * progressProcess.
     */
    private Map<Integer, String> emails;
    /**
     * Written by progressProcess and shown by send after the dialog; an empty string means there
     * is nothing to report.
     */
    private String sendResult;

    /**
     * Created only with the BLE sender row, whose button is the only caller of send shown here.
     */
    private EmpsChoosePanel choosePanel;

    private final JCheckBox codekeyDesc;
    private final FilterableComboBox photoAspectSelector;
    private final JCheckBox showSideParamOnCommonPanel;

    /**
     * Starts true so that listener events raised while the panel is built and first loaded do not
     * notify; cfgToPanel clears it at its end.
     */
    private boolean suppressSpuriousChange = true;

    public PersonalParamEditTab()
    {
        this.setLayout(null);

        // Running top coordinate of the next row; each section advances it by its height plus
        // spacing.
        int y = 0;

        // The BLE sender row also needs the global MF_BLE_TAG_MODE to equal the name of
        // Mobile.Mode.ADVANCED.
        if ((ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) ||
             ModuleManager.get().getBool(LicenceField.MODULE_EVENT) || 
             ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL))  &&
             Mobile.Mode.ADVANCED.name().equals(Globals.get().getString("MF_BLE_TAG_MODE")))
        {
            JPanel bleIdSenderPanel = new JPanel(null);
            // y is still 0 here, so the children, positioned with the same y inside the panel, sit
            // at the panel's top.
            bleIdSenderPanel.setBounds(0, y, 720, 20);

            JLabel chooseLabel = new JLabel(Common.getStr("PersonalParamEditTab.SendMobileId"));
            choosePanel = new EmpsChoosePanel(Common.getStr("Common.Select"), 100);
            chooseLabel.setBounds(10, y, 280, 20);
            bleIdSenderPanel.add(chooseLabel);
            choosePanel.setBounds(290, y, 300, 20);
            bleIdSenderPanel.add(choosePanel);

            JButton sendButton = new JButton(Common.getStr("PersonalParamEditTab.SendId"));
            sendButton.addActionListener(e -> send());

            sendButton.setBounds(600, y, 100, 20);

            bleIdSenderPanel.add(sendButton);

            HelpButton helpButton = new HelpButton(Common.getStr("PersonalParamEditTab.SendIdHelp"));
            helpButton.setBounds(700, y, 20, 20);
            bleIdSenderPanel.add(helpButton);

            this.add(bleIdSenderPanel);

            y += 25;
        }

        codekeyDesc = new JCheckBox(Common.getStr("PersonalParamEditTab.codekeyDesc"));
        codekeyDesc.setBounds(10, y, 250, 20);
        codekeyDesc.addActionListener(e -> fireChanges());
        this.add(codekeyDesc);
        y += 25;

        JLabel photoAspectLabel = new JLabel(Common.getStr("PersonalParamEditTab.EditPhotoParams.PhotoAspect"));
        photoAspectLabel.setBounds(10, y,150, 20);
        this.add(photoAspectLabel);

        photoAspectSelector = new FilterableComboBox();
        photoAspectSelector.setBounds(160, y,150, 20);
        this.add(photoAspectSelector);
        // Lists every AspectRatio constant in declaration order; cfgToPanel selects the constant
        // whose name is stored.
        for (PhotoBadgeItem.AspectRatio aspectRatio: PhotoBadgeItem.AspectRatio.values())
        {
            photoAspectSelector.addItem(aspectRatio);
        }

        // Without this user flag the combo is disabled, but panelToCfg still writes whatever item
        // is selected.
        final boolean editBadgesAllowed = ActiveUser.getFlag("USER_T_PERSONAL_BADGES_EDIT");

        photoAspectSelector.setEnabled(editBadgesAllowed);

        photoAspectSelector.addActionListener(e -> fireChanges());
        y += 25;

        showSideParamOnCommonPanel = new JCheckBox(Common.getStr("PersonalParamEditTab.ShowOnCommonPanel"));
        showSideParamOnCommonPanel.setBounds(10, y, 500, 20);
        showSideParamOnCommonPanel.addActionListener(e -> fireChanges());
        this.add(showSideParamOnCommonPanel);
        y += 30;

        // Same licence test as the BLE row, without the tag-mode condition, so this block can
        // appear without that row.
        ntfyEnabled = ModuleManager.get().getBool(LicenceField.MODULE_NOTIFICATIONS) || ModuleManager.get().getBool(LicenceField.MODULE_EVENT) || ModuleManager.get().getBool(LicenceField.MODULE_SCHOOL);
        if (ntfyEnabled)
        {
            JLabel ntfyTitleLabel = new JLabel(Common.getStr("SmsParamEditTab.PersonalNtfyTitle"));
            ntfyTitleLabel.setBounds(10, y, 490, 20);
            this.add(ntfyTitleLabel);
            y += 30;

            smsSendOfflineCheck = new JCheckBox(Common.getStr("SmsParamEditTab.SmsSendOffline"));
            smsSendOfflineCheck.setBounds(10, y, 490, 20);
            smsSendOfflineCheck.addActionListener(e -> fireChanges());
            this.add(smsSendOfflineCheck);
            y += 30;

            preventTwicePassesCheck = new JCheckBox(Common.getStr("SmsParamEditTab.Prevent"));
            preventTwicePassesCheck.setBounds(10, y, 440, 20);
            preventTwicePassesCheck.addActionListener(e -> fireChanges());
            this.add(preventTwicePassesCheck);
            // Advancing only 20 puts the interval label directly under its checkbox, indented to x
            // 30 as a dependent row.
            y += 20;

            JLabel ignoreTimeIntervalLabel = new JLabel(Common.getStr("SmsParamEditTab.IgnoreInterval") + ":");
            ignoreTimeIntervalLabel.setBounds(30, y, 300, 20);
            this.add(ignoreTimeIntervalLabel);
            ignoreTimeIntervalField = new TimeField(70, 100);
            ignoreTimeIntervalField.setLocation(430, y);
            ignoreTimeIntervalField.addEntityListener(e -> fireChanges());
            this.add(ignoreTimeIntervalField);
            y += 30;

            delayBeforeSendCheck = new JCheckBox(Common.getStr("SmsParamEditTab.Delay"));
            delayBeforeSendCheck.setBounds(10, y, 440, 20);
            delayBeforeSendCheck.addActionListener(e -> fireChanges());
            this.add(delayBeforeSendCheck);
            y += 20;

            JLabel delayTimeIntervalLabel = new JLabel(Common.getStr("SmsParamEditTab.DelayIgnoreInterval") + ":");
            delayTimeIntervalLabel.setBounds(30, y, 300, 20);
            this.add(delayTimeIntervalLabel);
            delayBeforeSendField = new TimeField(70, 100);
            delayBeforeSendField.setLocation(430, y);
            delayBeforeSendField.addEntityListener(e -> fireChanges());
            this.add(delayBeforeSendField);
            y += 30;

            // The caption spans two lines, at y and y + 20, with the field and button at y + 10
            // between them; hence the 50 added after the block.
            JLabel devicesA = new JLabel(Common.getStr("SmsParamEditTab.DevicesA"));
            devicesA.setBounds(10, y, 390, 20);
            this.add(devicesA);

            JLabel devicesB = new JLabel(Common.getStr("SmsParamEditTab.DevicesB") + ":");
            devicesB.setBounds(10,y + 20, 390, 20);
            this.add(devicesB);

            devices = new JTextField();
            devices.setEditable(false);
            devices.setBounds(405, y + 10, 105, 20);
            this.add(devices);

            JButton devicesChoose = new JButton(Common.getStr("Common.select"));
            devicesChoose.setBounds(510, y + 10, 90, 20);
            devicesChoose.addActionListener(e ->
            {
                // Opens the chooser on the hardware tree with the current mask preselected and
                // returns the chosen items.
                Set<HwDataItem> set = ObjectsChooser.execute(Common.getStr("PersonalTab.captureKeys.selDevices"), Database.getHwDataHolder().getTreeData(), apMask.toHwDataSet());

                // Group nodes are dropped so the mask holds individual devices only.
                set.removeIf(HwDataItem::isGroup);

                ApMask newApMask = new ApMask((Collection) set);

                // An unchanged selection returns early, leaving isDevicesChanged and the listeners
                // untouched.
                if (newApMask.equals(apMask))
                    return;

                isDevicesChanged = true;
                apMask = newApMask;
                devices.setText(apMask.getString());

                fireChanges();
            });
            this.add(devicesChoose);

            y += 50;
        }

        // One listener shared by both text fields; each document event it forwards runs
        // fireChanges.
        DocumentListener documentListener = new Common.DocumentListenerAdapter(e -> fireChanges());

        empIdleNtfyCheck = new JCheckBox(Common.getStr("PersonalParamEditTab.EmpIdleNtfy.Check"));
        empIdleNtfyCheck.setBounds(10, y, 550, 20);
        // Visibility is updated before listeners are notified.
        empIdleNtfyCheck.addActionListener(e ->
        {
            updateEmpIdleNtfyFieldsVisibility();
            fireChanges();
        });
        add(empIdleNtfyCheck);

        y += 30;

        empIdleNtfyTimeLabel = new JLabel(Common.getStr("PersonalParamEditTab.EmpIdleNtfy.Time"));
        empIdleNtfyTimeLabel.setBounds(30, y, 380, 20);
        add(empIdleNtfyTimeLabel);

        // Holds whole days; cfgToPanel and panelToCfg convert to and from seconds. The width 95 *
        // 2 + 5 below is 195.
        empIdleNtfyTimeField = new NumberTextField(0, Integer.MAX_VALUE);
        empIdleNtfyTimeField.setBounds(405, y, 95 * 2 + 5, 20);
        empIdleNtfyTimeField.getDocument().addDocumentListener(documentListener);
        add(empIdleNtfyTimeField);

        y += 30;

        empIdleNtfyEmailsLabel = new JLabel(Common.getStr("PersonalParamEditTab.EmpIdleNtfy.Emails"));
        empIdleNtfyEmailsLabel.setBounds(30, y, 380, 20);
        add(empIdleNtfyEmailsLabel);

        empIdleNtfyEmailsField = new TextFieldWithContextMenu();
        empIdleNtfyEmailsField.setBounds(405, y, 95 * 2 + 5, 20);
        empIdleNtfyEmailsField.getDocument().addDocumentListener(documentListener);
        add(empIdleNtfyEmailsField);
    }

	@Override
	public boolean validateData()
    {
        if (ntfyEnabled)
        {
            final int value1 = ignoreTimeIntervalField.getSeconds();
            final int value2 = delayBeforeSendField.getSeconds();

            // When both options are on, the delay must be at least the ignore interval: ignore 300
            // s with delay 120 s fails because 120 < 300, while equal values pass.
            if (preventTwicePassesCheck.isSelected() && delayBeforeSendCheck.isSelected() && value2 < value1)
            {
                Common.info(this, String.format(Common.getStr("SmsParamEditTab.MagicCondition"), Common.getStr("SmsParamEditTab.IgnoreInterval"), Common.getStr("SmsParamEditTab.DelayIgnoreInterval")));
                return false;
            }
        }

		return true;
	}

    /**
     * Forwards changes only after cfgToPanel has finished loading.
     */
    private void fireChanges()
    {
        if (!suppressSpuriousChange)
            notifyChangeListeners();
    }

    void send()
    {
        // IDs of the employees picked in the chooser; null or empty means nothing is sent.
        Set<Integer> personalId = choosePanel.getSet();

        if (personalId == null || personalId.isEmpty())
            return;

        // Builds the IN list, e.g. IDs 12, 15 and 40 give "(12,15,40)" in the set's iteration
        // order.
        String where = personalId.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));

        // IDs with no PERSONAL row yield no entry, so they are skipped silently.
        try (ResultSet resultSet = SqlConnection.staticQuery("SELECT ID, EMAIL FROM PERSONAL " + "WHERE ID IN " + where))
        {
            emails = new HashMap<>();

            while (resultSet.next())
            {
                String email = resultSet.getString("EMAIL");

                // One employee with a null, empty or literal "NULL" email stops the whole send
                // with an error before any request is made.
                if (email == null || email.isEmpty() || email.equals("NULL"))
                {
                    Common.errorNoOwner(Common.getStr("PersonalParamEditTab.ErrorNoEmail"));
                    return;
                }

                emails.put(resultSet.getInt("ID"), email);
            }
        }
        catch (SQLException e)
        {
            Common.logException(e);
            Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
            return;
        }

        // progressProcess does all the work inside the wait dialog.
        WaitDialogWithPicture dialog = new WaitDialogWithPicture(MainWindow.get(), Common.getStr("BleIssueDialog.SendDialogTitle"))
        {
            @Override
            protected void progressProcess()
            {
                // Cleared first so an earlier run's message is not shown again.
                sendResult = "";
                // One pooled connection serves all inserts and is released in finally, even when
                // the loop throws.
                SqlConnection sqlConnection = SqlPool.alloc();
                try
                {
                    for (Map.Entry<Integer, String> e : emails.entrySet())
                    {
                        int id = e.getKey();
                        String email = e.getValue();

                        // Ask the server to issue a BLE registration token for the employee
                        Message request = new Message();
                        request.putRequestHeader(ServerProtocol.GATE_MR_REQUEST);
                        request.putInt(1);
                        request.putInt(0);
                        request.putInt(id);

                        // A null reply is treated as a timeout and aborts the remaining employees.
                        Message reply = ServerRequestor.request(request, 2000);
                        if (reply == null)
                            throw new RuntimeException(Common.getStr("ServerResult.REPLY_TIMEDOUT"));

                        // Code 0 leads to the mailing path; any other code throws and stops the
                        // loop.
                        int replyCode = reply.extractInt();
                        if (replyCode == 0)
                        {
                            // The token arrives as a length-prefixed binary block and is turned
                            // into a hex string for the email.
                            int dataLen = reply.extractInt();
                            byte[] data = reply.extractBin(dataLen);
                            String mrid = Common.binToHexRaw(data);

                            // The template variable source resolves only MRID_DATA, to the hex
                            // token, and returns null for any other name.
                            StringVarDataSource vs = varName -> "MRID_DATA".equals(varName) ? mrid : null;

                            HtmlEmail htmlEmail = new HtmlEmail();
                            MimeMultipart multipart = htmlEmail.createMimeMultipart("blereg", vs);

                            String[] toStrArr = email.trim().split(",");
                            InternetAddress[] toArr = new InternetAddress[toStrArr.length];
                            for (int i = 0; i < toStrArr.length; i ++)
                            {
                                String recipient = EMailSender.processIDN(toStrArr[i].trim());
                                toArr[i] = new InternetAddress(recipient);
                            }

                            String subject = Common.getStr("BleIssueDialog.EmailSubject");

                            Session session = EMailSender.getSession();

                            MimeMessage message = new MimeMessage(session);
                            message.setContent(multipart);

                            // The sender address comes from the global EMAIL_SENDER.
                            String emailSender = EMailSender.processIDN(Globals.get().getString("EMAIL_SENDER"));

                            message.setFrom(new InternetAddress(emailSender));
                            message.setRecipients(javax.mail.Message.RecipientType.TO, toArr);

                            // B-encoding in UTF-8 keeps a non-ASCII subject intact in the header.
                            message.setSubject(MimeUtility.encodeText(subject, "utf-8", "B"));

                            message.saveChanges();

                            Transport.send(message);

                            // Each success overwrites this, so after a later failure the catch
                            // leaves only the failure text.
                            sendResult = Common.getStr("BleIssueDialog.SendResult.Ok");

                            // The token row is inserted only after the mail went out; the time is
                            // formatted into the SQL text and the token bytes are bound to the
                            // placeholder.
                            sqlConnection.update(String.format("INSERT INTO BLE_REGTOKENS (CREATEDTIME,OBJTYPE,OBJID,TOKEN) " + "VALUES ('%s',%d,%d,?)",
                                                               Common.formatDatetime(new Date()),
                                                               0,
                                                               id),
                                                 new Object[] { data });
                        }
                        else
                        {
                            throw new RuntimeException(String.format(Common.getStr("BleIssueDialog.ServerReplyErrorCode"),
                                                                     replyCode));
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception ends the loop; employees already handled keep their mails and
                    // rows, and the message is the failure caption followed by the exception's
                    // toString.
                    Common.logException(e);
                    sendResult = Common.getStr("BleIssueDialog.SendResult.Failed") + e;
                }
                finally
                {
                    SqlPool.release(sqlConnection);
                }
            }
        };

        // sendResult is read after start returns; if the query found no rows the loop does nothing
        // and no message appears.
        dialog.start();

        if (!sendResult.isEmpty())
            Common.info(this, sendResult);
    }

    @Override
    public void cfgToPanel()
    {
        suppressSpuriousChange = true;

        codekeyDesc.setSelected(Globals.get().getInt("USE_CODEKEY_DESC") == 1);
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        PhotoBadgeItem.AspectRatio aspectRatio = PhotoBadgeItem.AspectRatio.valueOf(Globals.get().getString("PHOTO_ASPECT_RATIO"));
        photoAspectSelector.setSelectedItem(aspectRatio);
        showSideParamOnCommonPanel.setSelected(Globals.get().getInt("PERSONALTAB_SIDEPRM_ON_COMMON") == 1);

        if (ntfyEnabled)
        {
            smsSendOfflineCheck.setSelected(Globals.get().getInt("SMS_SEND_OFFLINE") == 1);

            preventTwicePassesCheck.setSelected(Globals.get().getInt("SMS_SUPRESS_MPASSES_ENABLE") == 1);
            ignoreTimeIntervalField.setSeconds(Globals.get().getInt("SMS_SUPRESS_MPASSES_DELAY"));

            delayBeforeSendCheck.setSelected(Globals.get().getInt("SMS_SUPRESS_PASSBACK_ENABLE") == 1);
            delayBeforeSendField.setSeconds(Globals.get().getInt("SMS_SUPRESS_PASSBACK_DELAY"));

            // Null when the device read failed, in which case the devices text is left as it was.
            apMask = getCurrentApSms();
            if (apMask != null)
            {
                // A user with an access-point restriction sees only the intersection of the
                // enabled devices and their own mask.
                if (ActiveUser.getUser().isApRestriction())
                    apMask = apMask.andWith(ActiveUser.getUser().getApMask());
                devices.setText(apMask.getString());
            }
        }

        // EMPIDLE_TIME holds seconds and 0 means disabled; it is shown in whole days by integer
        // division, e.g. 259200 gives 3 and 100000 gives 1, with 1 as the default while disabled.
        int time = Globals.get().getInt("EMPIDLE_TIME");
        empIdleNtfyCheck.setSelected(time > 0);
        empIdleNtfyTimeField.setValue(time > 0 ? time / 86400 : 1);
        empIdleNtfyEmailsField.setText(Globals.get().getString("EMPIDLE_EMAILS"));

        // Needed because setSelected does not fire the checkbox's action listener.
        updateEmpIdleNtfyFieldsVisibility();

        suppressSpuriousChange = false;
    }

    @Override
    public void panelToCfg()
    {
        // An item must be selected here, since name() is called on it below.
        PhotoBadgeItem.AspectRatio aspectRatio = (PhotoBadgeItem.AspectRatio)photoAspectSelector.getSelectedItem();

        Globals.get().setInt("USE_CODEKEY_DESC", codekeyDesc.isSelected() ? 1 : 0);
        Globals.get().setString("PHOTO_ASPECT_RATIO", aspectRatio.name());
        Globals.get().setInt("PERSONALTAB_SIDEPRM_ON_COMMON", showSideParamOnCommonPanel.isSelected() ? 1 : 0);

        if (ntfyEnabled)
        {
            Globals.get().setInt("SMS_SEND_OFFLINE", smsSendOfflineCheck.isSelected() ? 1 : 0);

            Globals.get().setInt("SMS_SUPRESS_MPASSES_ENABLE", preventTwicePassesCheck.isSelected() ? 1 : 0);
            Globals.get().setInt("SMS_SUPRESS_MPASSES_DELAY", ignoreTimeIntervalField.getSeconds());

            Globals.get().setInt("SMS_SUPRESS_PASSBACK_ENABLE", delayBeforeSendCheck.isSelected() ? 1 : 0);
            Globals.get().setInt("SMS_SUPRESS_PASSBACK_DELAY", delayBeforeSendField.getSeconds());

            // The device flags are written only after a chooser change; an SQL error is only
            // logged and the flag is still cleared.
            if (isDevicesChanged)
            {
                try
                {
                    // Passes the chosen device IDs to be stored in the SMS column of DEVICES.
                    DbCommonRequests.writeEnabledOfIdSetToDb("DEVICES", "ID", "SMS", apMask.toSet());
                }
                catch (SQLException e)
                {
                    Common.logException(e);
                }
                isDevicesChanged = false;
            }
        }

        // Days become seconds, e.g. 3 gives 259200; an unchecked box stores 0, which cfgToPanel
        // reads as disabled. In int arithmetic more than 24855 days exceeds Integer.MAX_VALUE and
        // wraps.
        int time = 0;
        if (empIdleNtfyCheck.isSelected())
            time = empIdleNtfyTimeField.getValue() * 60 * 60 * 24;
        Globals.get().setInt("EMPIDLE_TIME", time);
        Globals.get().setString("EMPIDLE_EMAILS", empIdleNtfyEmailsField.getText().trim());

        // A log entry is written on every save, whether or not any value changed.
        UserLog.log(Common.getStr("UserLog.badges.globalsChanged"));
    }

    /**
     * Returns null when the read throws (the exception is logged) or yields null, so callers must
     * check before using the mask.
     */
    private ApMask getCurrentApSms()
    {
        Set<Integer> selectedAPs = null;
        try
        {
            selectedAPs = DbCommonRequests.readIdSetOfEnabledFromDb("DEVICES", "ID", "SMS");
        }
        catch (SQLException e)
        {
            Common.logException(e);
        }

        if (selectedAPs == null)
            return null;

        return new ApMask(selectedAPs);
    }


    /**
     * Shows the time and email rows only while the checkbox is selected.
     */
    private void updateEmpIdleNtfyFieldsVisibility()
    {
        final boolean visible = empIdleNtfyCheck.isSelected();
        empIdleNtfyTimeLabel.setVisible(visible);
        empIdleNtfyTimeField.setVisible(visible);
        empIdleNtfyEmailsLabel.setVisible(visible);
        empIdleNtfyEmailsField.setVisible(visible);
    }
}
