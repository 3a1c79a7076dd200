/*
 * Builds the guest-access settings page and copies its values between the controls and two stores:
 * the global settings reached through Globals.get(), and the GUEST_CLOSEONEXIT column of the
 * DEVICES table through DbCommonRequests. cfgToPanel loads the stored values into the controls,
 * validateData checks the expiry-minutes field, and panelToCfg writes the controls back. Every
 * editable control calls notifyChangeListeners when it changes. A toggle of the employee-blocking
 * checkbox is remembered, so that saving also requests a database sync.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.DbCommonRequests;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.tools.editor.ApChooserField;
import com.zennenia.tc.tools.editor.CheckboxPanel;
import com.zennenia.tc.tools.editor.OptionalData;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.Dimension;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class GuestEditTab extends ParamEditTab
{
    public static String NAME = Common.getStr("GuestParamEditTab.Title");

    JTextField expTimeTextField;
    IntValueTextFieldValidator minutesValidator;

    CheckboxPanel<ApMask> closeOnExitAPs;
    JCheckBox guestRequireApplCheck;
    JCheckBox blockEmpWhileGuestCheck;
    /**
     * Set by the blocking checkbox's action listener and cleared at the end of cfgToPanel, so it
     * is true only if the user toggled that box since the last load. Toggling twice, back to the
     * original state, still leaves it true. panelToCfg reads it to decide whether to request a
     * sync.
     */
    boolean isBlockEmpWhileGuestChanged = false;
    JPanel sendQrToGuestViaEmail;
    JCheckBox sendQrToGuestViaEmailCheck;
    HelpButton sendQrToGuestViaEmailHelp;
    JCheckBox qrMoxaSideParam;


    public GuestEditTab()
    {
        setLayout(new MigLayout("flowy"));

        JPanel xExpTime = new JPanel(new MigLayout("inset 3, flowx"));
        add(xExpTime);
        JLabel xExpTimeLabel = new JLabel(Common.getStr("GuestParamEditTab.DefaultExpiredTime"));
        xExpTime.add(xExpTimeLabel);
        expTimeTextField = new TextFieldWithContextMenu(1);
        expTimeTextField.setMinimumSize(new Dimension(60, 20));
        xExpTime.add(expTimeTextField);
        // Insert and remove events cover typing, pasting and setText, so the setText in cfgToPanel
        // also reaches notifyChangeListeners. changedUpdate reports only attribute changes, which
        // this text field does not need.
        expTimeTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e) { notifyChangeListeners(); }
            public void removeUpdate(DocumentEvent e) { notifyChangeListeners(); }
            public void changedUpdate(DocumentEvent e) {}
        });
        JLabel xMinLabel = new JLabel(Common.getStr("GuestParamEditTab.DefaultExpiredTime.min"));
        xExpTime.add(xMinLabel);
        // Bound to the expiry field and checked later by validateData. With a minimum of 0,
        // negative minutes are rejected and 0 itself passes.
        minutesValidator = new IntValueTextFieldValidator();
        minutesValidator.setMin(0L);
        minutesValidator.bindTo(expTimeTextField);

        guestRequireApplCheck = new JCheckBox(Common.getStr("GuestParamEditTab.guestRequireAppl"));
        guestRequireApplCheck.addActionListener( e -> notifyChangeListeners() );
        add(guestRequireApplCheck);

        // panelToCfg treats the isPresent flag of this panel's OptionalData as the enabled setting
        // and its actualData as the chosen access points.
        closeOnExitAPs = new CheckboxPanel<>(
                Common.getStr("GuestParamEditTab.CloseOnExit"),
                new ApChooserField());
        closeOnExitAPs.addNotifierListener(this::notifyChangeListeners);
        add(closeOnExitAPs);

        blockEmpWhileGuestCheck = new JCheckBox(Common.getStr("GuestParamEditTab.BlockEmpWhileGuest"));
        blockEmpWhileGuestCheck.addActionListener(e ->
        {
            isBlockEmpWhileGuestChanged = true;
            notifyChangeListeners();
        });
        add(blockEmpWhileGuestCheck);

	    sendQrToGuestViaEmail = new JPanel(new MigLayout("inset 0, flowx"));
	    add(sendQrToGuestViaEmail);
	    sendQrToGuestViaEmailCheck = new JCheckBox(Common.getStr("GuestParamEditTab.QRCodes.sendQRCodesToGuestViaEmail"));
	    sendQrToGuestViaEmailCheck.addActionListener(e -> notifyChangeListeners());
	    sendQrToGuestViaEmail.add(sendQrToGuestViaEmailCheck);
	    sendQrToGuestViaEmailHelp = new HelpButton(
			    Common.getStr("GuestParamEditTab.QRCodes.sendQRCodesToGuestViaEmail.Help"));
	    sendQrToGuestViaEmail.add(sendQrToGuestViaEmailHelp);
	    qrMoxaSideParam = new JCheckBox(Common.getStr("GuestParamEditTab.QRCodes.putCodeToMoxaSideparam"));
	    qrMoxaSideParam.addActionListener(e -> notifyChangeListeners());
	    add(qrMoxaSideParam);

    }

    public void panelToCfg()
    {
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, so
        // validateData must pass before this runs.
        Globals.get().setInt("DEF_GUEST_EXPTIME",
                Integer.parseInt(expTimeTextField.getText()));

        // The supplied fallback is disabled with an empty ApMask. When it is used, the enabled
        // flag is stored as 0 and an empty id set is written.
        OptionalData<ApMask> closeOnExitData =
                Common.getOrDefaultSafe(
                        closeOnExitAPs::getData,
                        new OptionalData<>(false, new ApMask()));

        Globals.get().setInt("GUEST_CLOSEONEXIT_ENABLED", closeOnExitData.isPresent ? 1 : 0);

        try {
            // When the feature is off, an empty set is passed, so no device id is written as
            // enabled even if access points are still picked in the chooser. A database error here
            // is only logged, and the settings below are still saved.
            DbCommonRequests.writeEnabledOfIdSetToDb(
                    "DEVICES",
                    "ID",
                    "GUEST_CLOSEONEXIT",
                    closeOnExitData.isPresent ? closeOnExitData.actualData.toSet() : Collections.emptySet()
            );
        }
        catch (SQLException xSQLE)
        {
            Common.logException(xSQLE);
        }

        Globals.get().setInt("GUEST_REQUIREAPPL",
                guestRequireApplCheck.isSelected() ? 1 : 0);
        Globals.get().setInt("GUEST_BLOCKEMPWHILEGUEST",
                blockEmpWhileGuestCheck.isSelected() ? 1 : 0);

	    Globals.get().setInt("GUEST_QR_CODES_SEND_EMAIL",
			    sendQrToGuestViaEmailCheck.isSelected() ? 1 : 0);
	    Globals.get().setInt("GUEST_QR_CODES_PUT_TO_MOXA_SIDEPARAMS",
			    qrMoxaSideParam.isSelected() ? 1 : 0);



        // Only a change to employee blocking triggers a sync request; the other guest settings are
        // written without one. The flag is not cleared here, so saving again without a reload
        // requests the sync again.
        if (isBlockEmpWhileGuestChanged)
        {
            SyncDb.get().requestSync();
        }
    }

    public void cfgToPanel()
    {
        expTimeTextField.setText(String.valueOf(Globals.get().getInt("DEF_GUEST_EXPTIME")));
        try
        {
            boolean closeOnExitEnabled =
                    (Globals.get().getInt("GUEST_CLOSEONEXIT_ENABLED") == 1);
            Set<Integer> selectedHWIds = DbCommonRequests.readIdSetOfEnabledFromDb(
                    "DEVICES",
                    "ID",
                    "GUEST_CLOSEONEXIT"
            );
            // With no enabled device row, setData is skipped and the panel keeps whatever it
            // showed before, including its enabled state, whatever GUEST_CLOSEONEXIT_ENABLED
            // holds.
            if (!selectedHWIds.isEmpty())
            {
                closeOnExitAPs.setData(
                        new OptionalData<>(closeOnExitEnabled, new ApMask(selectedHWIds))
                );
            }
        } catch (SQLException xSQLE)
        {
            Common.logException(xSQLE);
        }
        guestRequireApplCheck.setSelected((Globals.get().getInt("GUEST_REQUIREAPPL") == 1));
        blockEmpWhileGuestCheck.setSelected((Globals.get().getInt("GUEST_BLOCKEMPWHILEGUEST") == 1));

	    // The side-parameter QR option is shown only when MISC_BARCODE is 1. Its selection is
	    // still loaded here and saved by panelToCfg while it is hidden.
	    qrMoxaSideParam.setVisible(Globals.get().getInt("MISC_BARCODE") == 1);
	    sendQrToGuestViaEmailCheck
			    .setSelected( Globals.get().getInt( "GUEST_QR_CODES_SEND_EMAIL") == 1);
	    qrMoxaSideParam
			    .setSelected(Globals.get().getInt("GUEST_QR_CODES_PUT_TO_MOXA_SIDEPARAMS") == 1);

        // setSelected does not fire action listeners, so loading never sets this flag. The reset
        // discards a toggle made before this reload, so the next save requests a sync only for new
        // user changes.
        isBlockEmpWhileGuestChanged = false;
    }

    public boolean validateData()
    {
        // Only the expiry field is checked. On failure an info message is shown and false is
        // returned.
        if (!minutesValidator.validate())
        {
            Common.info(this, Common.getStr("GuestParamEditTab.WrongTimeFormat"));
            return false;
        }

        return true;
    }
}
