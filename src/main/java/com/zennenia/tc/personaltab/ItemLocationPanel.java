/*
 * Shows where an employee was last located (zone name and the time it was recorded) and, for users
 * with the zone-setting flag, lets them pick a zone to move that employee to. updateForEmp must be
 * called to select an employee: it stores the id in shared state, refreshes both read-only fields
 * and enables or disables the button. The button's handler reads that stored id, sends an
 * asynchronous move request to the server and then writes an audit entry in its own transaction.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.zones.Zone;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personal.PersonalLocationData;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.editor.ObjectChooser;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.jspecify.annotations.NonNull;

public class ItemLocationPanel extends JPanel {
    public static final String LOCALE_TITLE = "PersonalTab.Location.Title";

    private final JPanel locationValPanel = new JPanel(new GridBagLayout());
    private final JTextField locationValLabel = new JTextField();
    private final JButton locationValButton = new JButton("...");
    private final JTextField locationActValLabel = new JTextField();
    /**
     * Id of the employee last passed to updateForEmp; 0 means none, and the button stays disabled
     * while it is 0.
     */
    private int currentEmpId = 0;
    /**
     * Sub-tab audit point nested under the personal tab's point, used as the origin of every audit
     * entry this panel writes.
     */
    private final @NonNull AuditPoint auditPoint;

    public ItemLocationPanel(@NonNull AuditPoint personalTabAuditPoint) {
        super();
        this.auditPoint = AuditPoint.createNonNull(AuditPointType.SUB_TAB, LOCALE_TITLE, Objects.requireNonNull(personalTabAuditPoint));
        setBorder(new TitledBorder(new EmptyBorder(5, 5, 5, 5), Common.getStr(LOCALE_TITLE)));
        setLayout(new GridBagLayout());
        
        JLabel locationLabel = new JLabel(Common.getStr("PersonalTab.Location.Val"));
        locationLabel.setHorizontalAlignment(JLabel.RIGHT);
        add(locationLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 50, 0, 0), 0, 4));

        locationValLabel.setEditable(false);
        // The value field sits in its own nested panel so the optional button can be placed
        // directly to its right in the same grid cell.
        locationValPanel.add(
            locationValLabel,
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                4
            )
        );

        add(locationValPanel, new GridBagConstraints(1, 0, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 300), 0, 4));

        JLabel locationActLabel = new JLabel(Common.getStr("PersonalTab.Location.Act"));
        locationActLabel.setHorizontalAlignment(JLabel.RIGHT);
        add(locationActLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 50, 0, 0), 0, 4));

        locationActValLabel.setEditable(false);
        add(locationActValLabel, new GridBagConstraints(1, 1, 2, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 300), 0, 4));


        // Without the flag the button is never added, so the setEnabled calls in updateForEmp have
        // no visible effect.
        if (ActiveUser.getFlag("USER_T_PERSONAL_SETZONE")) {
            locationValButton.setPreferredSize(new Dimension(50, 20));
            locationValPanel.add(locationValButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            // Starts disabled until updateForEmp enables it for a real, editable employee.
            locationValButton.setEnabled(false);
            locationValButton.addActionListener((e) -> {
                // A null choice sends nothing and writes no audit entry.
                var zone = ObjectChooser.choose(ZonesProvider.getInstance().getAll());

                if (zone != null) {
                    moveCurrentEmpToZone(zone);
                }
            });
        }
    }

    public void updateForEmp(int empId) {
        currentEmpId = empId;
        // Stays true when no item is found for the id, so the button is then enabled by the id
        // check alone.
        boolean canEdit = true;
        PersonalDataItem item = PersonalDataHolder.getInstance().getById(currentEmpId);

        if (item != null) {
            // Editing needs permission for the item's department, and global items are never
            // editable here.
            canEdit = ActiveUser.getUser().canEditPersonalDataItem(item.getDepId()) && !item.isGlobal;
        }

        locationValButton.setEnabled((currentEmpId > 0) && canEdit);
        PersonalLocationData.EmpLocationInfo locInfo = PersonalLocationData.get().getEmpLocation(currentEmpId);
        int zoneId = locInfo.getZoneId();
        Date actTime = locInfo.getActTime();
        // With no employee, a negative zone id or no recorded time, both fields read "Unknown";
        // for example, zoneId -1 shows "Unknown" even if a time exists.
        if ((currentEmpId == 0) || (zoneId < 0) || (actTime == null)) {
            locationValLabel.setText(Common.getStr("PersonalTab.Location.Unknown"));
            locationActValLabel.setText(Common.getStr("PersonalTab.Location.Unknown"));
        } else {
            Zone zone = ZonesProvider.getInstance().get(zoneId);
            // A zone id the provider doesn't know still shows something, e.g. id 7 becomes "???
            // (id=7)".
            String zoneName = zone == null ? String.format("??? (id=%d)", zoneId) : zone.name;
            // A known zone with a null name returns early, leaving both fields with whatever text
            // the previous employee set.
            if (zoneName == null)
                return;

            locationValLabel.setText(zoneName);
            locationActValLabel.setText(Common.dateToStr(actTime));
        }
    }

    private void moveCurrentEmpToZone(Zone zone) {
        try {
            Message xMessage = new Message();
            // The payload is the header, then the employee id, then the zone id, in that order.
            xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_MOVEEMPTOZONE);
            xMessage.putInt(currentEmpId);
            xMessage.putInt(zone.id);
            // The request is fire-and-forget; this method does not refresh the fields, so they
            // show the new zone only after a later updateForEmp call.
            Server.get().sendAsync(xMessage);
        } catch (Message.EndOfBufferException xE) {
            Common.logException(xE);
            Common.fatalError(MainWindow.get(), "Message.EndOfBufferException");
        }

        // The item is looked up again by the current id; a null result writes no audit entry.
        PersonalDataItem item = PersonalDataHolder.getInstance().getById(currentEmpId);
        if (item == null) {
            return;
        }
        // The description names both the employee and the zone, while the value map records only
        // the new zone name and no previous value.
        var description = AuditDescription.of(AuditAction.EMP_LOCATION_UPDATE, item.name, zone.name);
        AuditValuesMap newValues = new AuditValuesMap();
        newValues.add(AuditField.ZONE_NAME, zone.name);
        AuditObject firstObject = AuditObject.of(item);
        AuditObject secondObject = AuditObject.of(zone);
        var auditLog = AuditLog.builder(auditPoint, description)
            .newValues(newValues)
            .firstObject(firstObject)
            .secondObject(secondObject)
            .objLink(currentEmpId)
            .build();

        // The transaction is closed by try-with-resources; an SQL failure is only logged, and the
        // move request has already been sent by then.
        try (SyncTransaction transaction = new SyncTransaction()) {
            transaction.audit(auditLog);
            transaction.commit();
        } catch (SQLException e) {
            Common.logException(e);
        }
    }
}
