/*
 * Lets the user pick an indication profile for one reader, given by device, port and bus address.
 * The combo box lists every OSDP_STANDARD profile, plus SSDP profiles when the reader is a Sigur
 * reader. After confirmation, Apply stores the profile id in the reader's OSDP_DEVICES row, flags
 * it for sync and requests a database sync for the device. For an SSDP profile, it also sends an
 * immediate message to the server. Discard only closes the dialog.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.param.ind.repos.IndContext;
import com.zennenia.tc.param.ind.repos.rows.IndicationProfile;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.SyncDb;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFrame;

public class SetIndicationDialog extends TCDialog {

    int deviceId;
    int port;
    int address;
    boolean isSigurReader;
    FilterableComboBox indProfileComboBox = new FilterableComboBox();
    JButton apply = new JButton( Common.getStr( "Common.apply" ) );
    JButton discard = new JButton( Common.getStr( "Common.discard" ) );

    protected SetIndicationDialog(JFrame ownerFrame, int deviceId, int port, int address, boolean isSigurReader) {
        super(ownerFrame, Common.getStr("OsdpEditPanel.SetIndProfile"));
        this.deviceId = deviceId;
        this.port = port;
        this.address = address;
        this.isSigurReader = isSigurReader;
        setLayout(new GridBagLayout());
        apply.addActionListener( e -> onApplyClicked() );
        discard.addActionListener( e -> onDiscardClicked() );

        // SSDP profiles are offered only when isSigurReader is true; OSDP_STANDARD profiles are
        // always offered.
        IndContext.getProfiles().stream()
                .filter(p -> (isSigurReader && p.getType() == IndicationProfile.ProfileType.SSDP) || (p.getType() == IndicationProfile.ProfileType.OSDP_STANDARD) )
                .forEach(indProfileComboBox::addItem);

        add( indProfileComboBox, new GridBagConstraints(
                0, 0, 2, 1, 1, 0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL,
                new Insets( 5, 5, 5, 5 ),
                0, 0
        ) );

        add( apply, new GridBagConstraints(
                0, 1, 1, 1, 1, 0,
                GridBagConstraints.FIRST_LINE_END,
                GridBagConstraints.NONE,
                new Insets( 5, 5, 5, 5 ),
                0, 0
        ) );

        add( discard, new GridBagConstraints(
                1, 1, 1, 1, 0, 0,
                GridBagConstraints.FIRST_LINE_END,
                GridBagConstraints.NONE,
                new Insets( 5, 5, 5, 5 ),
                0, 0
        ) );

        setSize( 450, 100 );
        center();
    }

    private void onApplyClicked() {
        // If the user declines, the dialog stays open with its selection intact.
        if( !Common.askConfirm(this, Common.getStr("OsdpEditPanel.TimeHint") ))
            return;
        // A profile must be selected; with none, requireNonNull throws before any update runs.
        IndicationProfile profile = (IndicationProfile) Objects.requireNonNull(indProfileComboBox.getSelectedItem());
        try {
            // The row is matched by device id and address, not by port. NEED_IND_SYNC is set to 1
            // together with the new profile id.
            SqlConnection.staticUpdate("UPDATE OSDP_DEVICES SET INDPROFILE_ID = " + profile.getId() + ", NEED_IND_SYNC = 1 WHERE DEV_ID = " + deviceId + " AND ADDR = " + address);
            // The database sync is requested only after the update succeeds. The SSDP message
            // below is sent either way.
            SyncDb.get().requestSync(Collections.singletonList(deviceId));
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        }

        if( profile.getType() == IndicationProfile.ProfileType.SSDP )
            try {
                // instant sync
                Message async = new Message();
                // Under this header, this message carries device id, profile id and port, with no
                // leading mode value like the ones in the progress dialog.
                async.putAsyncHeader(341);
                async.putInt(deviceId);
                async.putInt(((IndicationProfile) Objects.requireNonNull(indProfileComboBox.getSelectedItem())).getId());
                async.putInt(port);
                Server.get().sendAsync(async);
            } catch (Message.EndOfBufferException e) {
                Common.logException(e);
            }
        // The dialog closes after Apply even when the database update or the message failed.
        dispose();
    }

    private void onDiscardClicked() {
        dispose();
    }

}
