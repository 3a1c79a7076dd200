/*
 * Shows one device's OSDP settings in an OsdpEditPanel with an apply button. The settings record
 * is loaded from the repository, or created when none exists. While the tab is open,
 * status-manager changes for the device are turned into per-port connection status and reader
 * info. A server gate subscription delivers per-port task lists. setData registers both feeds and
 * onDispose removes them, so onDispose must be called when the tab is discarded.
 */
package com.zennenia.tc.hwtab.confedit;

import com.zennenia.tc.Common;
import com.zennenia.tc.StatusManager.SmEntity;
import com.zennenia.tc.StatusManager.SmListener;
import com.zennenia.tc.StatusManager.SmListenerAwtAdapter;
import com.zennenia.tc.StatusManager.SmParam;
import com.zennenia.tc.StatusManager.SmParamLog;
import com.zennenia.tc.StatusManager.SmStatus;
import com.zennenia.tc.StatusManager.StatusManager;
import com.zennenia.tc.db.orm.entities.OsdpData;
import com.zennenia.tc.db.orm.repository.OsdpDeviceSettingsRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hwtab.confedit.dto.ReaderInfo;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

public class OsdpEditTab extends JPanel implements ServerAsyncListener {

    OsdpData data;
    /**
     * Fetched once when the tab is built and used by the constructor to load or create the record.
     */
    OsdpDeviceSettingsRepo repo = RepositoryProvider.getInstance().getRepository(OsdpDeviceSettingsRepo.class);

    private final OsdpEditPanel osdpEditPanel = new OsdpEditPanel();

    /**
     * Only entity changes are acted on; full updates and deletions are ignored.
     */
    private final SmListenerAwtAdapter smListenerAA = new SmListenerAwtAdapter(new SmListener() {
        @Override
        public void onEntityFullUpdate() {

        }

        @Override
        public void onEntityChanged( SmEntity e ) {
            // The port number is the part of the entity id after the first dot, so "x.3" gives
            // port 3. A suffix that is not a number gives port 0, and an id with no dot is
            // ignored.
            String fullId = e.getId();
            int dotPos = fullId.indexOf(".");
            if( dotPos == -1 )
                return;
            try {
                if( e.getParamCount() <= 0 )
                    return;

                int portNumber = Common.parseIntFromStringOrZero( fullId.substring(dotPos + 1) );
                SmParam stateSmParam = null;
                SmParam vendorSmParam = null;
                SmParam modelNumberSmParam = null;
                SmParam firmwareMajorSmParam = null;
                SmParam firmwareMinorSmParam = null;
                // If the same parameter type appears more than once, the last one wins.
                for( int paramIdx = 0; paramIdx < e.getParamCount(); paramIdx++ )
                {
                    SmParam smParam = e.getParam(paramIdx);
                    if( "State".equals(smParam.getType()) )
                        stateSmParam = smParam;
                    if( "VendorCode".equals(smParam.getType()) )
                        vendorSmParam = smParam;
                    if( "ModelNumber".equals(smParam.getType()) )
                        modelNumberSmParam = smParam;
                    if( "FirmwareMajor".equals(smParam.getType()) )
                        firmwareMajorSmParam = smParam;
                    if( "FirmwareMinor".equals(smParam.getType()) )
                        firmwareMinorSmParam = smParam;
                }

                // The status stays ERROR unless the vendor parameter has a log. Firmware is
                // decoded only when that vendor log reports OK.
                SmStatus smStatus = SmStatus.ERROR;
                String vendorCode = null;
                String modelNumber = null;
                Short firmwareVersion = null;

                if( vendorSmParam != null && vendorSmParam.getLastLog() != null ){
                    vendorCode = vendorSmParam.getLastLog().getText();
                    smStatus = vendorSmParam.getLastLog().getStatus();
                }
                if( modelNumberSmParam != null && modelNumberSmParam.getLastLog() != null ){
                    modelNumber = modelNumberSmParam.getLastLog().getText();
                }
                if( smStatus == SmStatus.OK &&
                        firmwareMajorSmParam != null && firmwareMajorSmParam.getLastLog() != null &&
                        firmwareMinorSmParam != null && firmwareMinorSmParam.getLastLog() != null )
                {
                    // Minor goes into the first byte and major into the second, and ByteBuffer
                    // reads big-endian by default. Example: major 2 and minor 5 give 0x0502, which
                    // is 1282.
                    ByteBuffer buffer = ByteBuffer.allocate( Short.BYTES );
                    buffer
                            .put( (byte) Common.parseIntFromStringOrZero( firmwareMinorSmParam.getLastLog().getText()) )
                            .put( (byte) Common.parseIntFromStringOrZero( firmwareMajorSmParam.getLastLog().getText() ) )
                            .position(0)
                    ;
                    firmwareVersion = buffer.getShort();
                }

                // Without a state parameter, a state log and a status, nothing reaches the panel,
                // even if vendor or model data was found.
                if( stateSmParam == null )
                    return;
                SmParamLog stateParamLog = stateSmParam.getLastLog();
                if( stateParamLog == null )
                    return;
                SmStatus readerConnectionStatus = stateParamLog.getStatus();
                if( readerConnectionStatus == null )
                    return;
                osdpEditPanel.updateConnectionInfo( portNumber, readerConnectionStatus );
                osdpEditPanel.setReaderInfo( portNumber, new ReaderInfo( vendorCode, modelNumber, firmwareVersion ));
            } catch (IndexOutOfBoundsException ignored) {
            }

        }

        @Override
        public void onEntityDeleted(SmEntity e) {

        }
    });

    public OsdpEditTab( int deviceId ) {
        setLayout( new GridBagLayout() );
        // The panel sits in row 0 and stretches horizontally. The apply button sits in row 1 and
        // takes the vertical weight, so it stays at the top right of the leftover space.
        add( osdpEditPanel, new GridBagConstraints(
                0, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets( 10, 5,0,5),
                5, 5
        ));

        JButton saveButton = new JButton( Common.getStr("Common.apply") );
        saveButton.addActionListener( e -> {
            // The success message also appears when nothing had changed, because saveData returns
            // true in that case.
            if( saveData() ) {
                Common.info(this, Common.getStr("OsdpEditPanel.AppliedSuccessful"));
            }
        });
        add( saveButton, new GridBagConstraints(
                0, 1, 1, 1, 0, 1,
                GridBagConstraints.FIRST_LINE_END,
                GridBagConstraints.NONE,
                new Insets( 5, 5,0,5),
                0, 0
        ));

        // An existing record is loaded; otherwise a new one is created for this device id.
        setData( repo.contains(deviceId) ? repo.loadData(deviceId) : repo.createNew(deviceId) );
    }

    public void setData( OsdpData data )
    {
        this.data = data;
        osdpEditPanel.setData(data);
        // The listener is removed first and added again afterwards, so each setData call ends with
        // one registration. The current reader states are pushed to the panel in between, so the
        // panel starts from a snapshot before change events arrive.
        StatusManager.get().delFullOsdpDataListener(data.deviceId, smListenerAA);
        StatusManager.get().getOsdpReadersState(data.deviceId).forEach(osdpEditPanel::updateConnectionInfo);
        StatusManager.get().addFullOsdpDataListener(data.deviceId, smListenerAA);
        // Subscribed again on each setData call; onDispose undoes it.
        Server.simpleGateSubscribe(401, this);
    }

    public boolean saveData() {
        try {
            // With no edits, this returns true and the repository is not touched.
            if( !osdpEditPanel.isChanged() )
                return true;
            // If the panel data is incomplete, getData throws. The catch then shows the errors and
            // returns false, and the data field is left as it was.
            data = osdpEditPanel.getData();
            RepositoryProvider.getInstance().getRepository(OsdpDeviceSettingsRepo.class).saveData(data);

            // reload data
            osdpEditPanel.setData(RepositoryProvider.getInstance().getRepository(OsdpDeviceSettingsRepo.class).loadData(this.data.deviceId));
            // The panel is reset to the record as reloaded from the repository, so what it shows
            // matches what was stored.
            return true;
        } catch (IncompleteEntityException ex) {
            ex.showErrors();
            return false;
        }
    }

    public boolean isUsedPort(int port) {
        try {
            // Panel data that is incomplete counts as an unused port.
            return osdpEditPanel.getData().deviceMap.get(port).isUsed;
        } catch (IncompleteEntityException ignored) {
        }
        return false;
    }

    public void onDispose() {
        // Guards against data being null when the tab is disposed.
        if( data != null )
            StatusManager.get().delFullOsdpDataListener(data.deviceId, smListenerAA);

        Server.simpleGateUnsubscribe(401, this);
    }

    @Override
    public void onAsyncReceived(Message message) {
        // Builds a map from port number to the task types for this device only.
        HashMap<Integer, List<Integer>> map = new HashMap<>();
        try {
            // Layout: an entry count, then for each entry the device, the port, a task count and
            // that many task-type ints.
            int allTaskSize = message.extractInt();
            for( int i = 0; i < allTaskSize; i++ ) {
                int ap = message.extractInt();
                int portNumber = message.extractInt();
                int taskCount = message.extractInt();
                for( int taskNumber = 0; taskNumber < taskCount; taskNumber++ ) {
                    int type = message.extractInt();
                    // Task types of other devices are still read, so the buffer stays aligned for
                    // the next entry.
                    if( data.deviceId != ap)
                        continue;
                    map.computeIfAbsent(portNumber, p -> new ArrayList<>()).add(type);
                }
            }
            // Runs only if the whole message parsed. On end of buffer, the partial map is dropped
            // and the panel keeps its old task data.
            osdpEditPanel.updateTaskData(map);
        } catch (Message.EndOfBufferException exception) {
            Common.logException(exception);
        }
    }
}
