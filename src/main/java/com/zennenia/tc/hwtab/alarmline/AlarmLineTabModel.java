/*
 * Backs the alarm line tab: it holds the alarm lines loaded for the current hardware selection,
 * answers the view's questions about them, and saves edits. setSelectedItems must run before
 * getSelectedAlarmLine or either save, and dbToPanel runs the registered listeners only when there
 * is something to show. Both save paths validate first and report failures through the callback
 * instead of throwing. Each then writes and audits only the lines whose values changed, inside one
 * SyncTransaction that is committed last.
 */
package com.zennenia.tc.hwtab.alarmline;

import com.zennenia.tc.Common;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.audit.entity.SystemAuditValue;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.repository.AlarmLineRepository;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hwtab.HwTabV2;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLine;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineComboMode;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineDisarm;
import com.zennenia.tc.hwtab.alarmline.dto.AlarmLineMode;
import com.zennenia.tc.hwtab.alarmline.dto.update.MultipleAlarmLineUpdateRequest;
import com.zennenia.tc.hwtab.alarmline.dto.update.SingleAlarmLineUpdateRequest;
import com.zennenia.tc.tools.PinUtils;
import com.zennenia.tc.tools.validation.ValidationResult;
import com.zennenia.tc.tools.validation.ValidationTools;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;

public class AlarmLineTabModel {

    private final AlarmLineRepository repository;
    private final @NonNull AuditPoint auditPoint;

    /**
     * Held in a HashSet, so registering the same Runnable twice runs it once, in no defined order.
     */
    private final Collection<Runnable> listeners = new HashSet<>();

    /**
     * Starts as NOTHING, and any kind other than SINGLE_DEV, NOTHING included, counts as a
     * multiple selection.
     */
    private HwTabV2.SelectionKind selectionType;
    private Collection<AlarmLine> selectedAlarmLines;

    public AlarmLineTabModel(@NonNull AuditPoint auditPoint, AlarmLineRepository repository) {
        this.auditPoint = auditPoint;
        this.repository = repository;
        this.selectionType = HwTabV2.SelectionKind.NOTHING;
        this.selectedAlarmLines = Collections.emptyList();
    }

    void addDataChangeListener(Runnable l) {
        listeners.add(l);
    }

    boolean isMultipleSelection() {
        return selectionType != HwTabV2.SelectionKind.SINGLE_DEV;
    }

    boolean isAlarmLinesSelectionContainsPinMode() {
        return selectedAlarmLines.stream()
                .anyMatch(it -> it.mode() == AlarmLineMode.PIN || it.mode() == AlarmLineMode.PIN_AND_CARD);
    }

    /**
     * An empty pin string is how a line without a pin shows up.
     */
    public boolean isAlarmLinesSelectionContainWithoutPin() {
        return selectedAlarmLines.stream()
                .anyMatch(it -> it.pin().isEmpty());
    }

    public boolean shouldShowTab() {
        return !selectedAlarmLines.isEmpty();
    }

    /**
     * A new PIN is generated on each call and nothing is stored here.
     */
    String getGeneratedPin() {
        return String.valueOf(PinUtils.generateArmingPin());
    }

    /**
     * The kind is stored before the query, so if the query fails the kind is updated while the
     * lines from the previous selection stay. The exception is logged and rethrown.
     */
    public void setSelectedItems(Collection<HwDataItem> items, HwTabV2.SelectionKind selectionType) throws SQLException {
        this.selectionType = selectionType;
        try {
            selectedAlarmLines = repository.getByItems(items);
        } catch (SQLException e) {
            Common.logException(e);
            throw e;
        }
    }

    public void dbToPanel() {
        if (shouldShowTab()) {
            fireDataChanged();
        }
    }

    /**
     * Throws if nothing is selected or the selection kind is not SINGLE_DEV, so callers must check
     * first.
     */
    AlarmLine getSelectedAlarmLine() {
        if (!shouldShowTab() || isMultipleSelection()) {
            throw new IllegalStateException("Requested single alarm line, but multiple selection");
        }

        return selectedAlarmLines.stream().findFirst().orElseThrow(() -> new IllegalStateException("No alarm line selected"));
    }

    private void fireDataChanged() {
        for (Runnable l : listeners) {
            l.run();
        }
    }

    /**
     * The request's pin is used only when the new mode needs one, so switching away from PIN modes
     * keeps the stored pin. Id, type and delay always come from the old line. Nothing is written
     * when the rebuilt line equals the old one.
     */
    void save(SingleAlarmLineUpdateRequest request, Consumer<String> validationCallback) throws SQLException {
        final ValidationResult validationResult = validateSingleAlarmLineUpdateRequest(request);
        if (!validationResult.isValid()) {
            validationCallback.accept(validationResult.toString());
            return;
        }

        AlarmLine oldAlarmLine = getSelectedAlarmLine();

        String pin = request.mode() == AlarmLineMode.PIN || request.mode() == AlarmLineMode.PIN_AND_CARD ?
                request.pin() : oldAlarmLine.pin();
        AlarmLine updatedAlarmLine = new AlarmLine(
                oldAlarmLine.id(), oldAlarmLine.type(), oldAlarmLine.delay(),
                request.mode(),
                pin,
                request.disarm()
        );

        if (!Objects.equals(oldAlarmLine, updatedAlarmLine)) {
            try (SyncTransaction syncTransaction = new SyncTransaction()) {
                // The update and its audit entry share the transaction, and commit() comes after
                // both.
                syncTransaction.execute(con -> repository.update(con, updatedAlarmLine));

                saveAudit(syncTransaction, auditPoint, oldAlarmLine, updatedAlarmLine);

                syncTransaction.commit();
            } catch (SQLException e) {
                Common.logException(e);
                throw e;
            }
        }
    }

    /**
     * A null mode or disarm in the request keeps each line's own value. With changePin, each line
     * gets the shared request pin or its own generated one. Without it, every PIN line lacking a
     * pin gets one generated pin. For example, for three PIN lines, two of them empty, those two
     * share one new pin and the third keeps its own.
     */
    void save(MultipleAlarmLineUpdateRequest request, Consumer<String> validationCallback) throws Exception {
        final ValidationResult validationResult = validateMultipleAlarmLineUpdateRequest(request);
        if (!validationResult.isValid()) {
            validationCallback.accept(validationResult.toString());
            return;
        }

        Map<Integer, AlarmLine> updatedAlarmLineHolder = new HashMap<>();
        String sharedPinIfAbsent = null;
        for (AlarmLine oldAlarmLine : selectedAlarmLines) {
            AlarmLineMode mode = request.mode() != null ? request.mode() : oldAlarmLine.mode();

            String pin;
            if (mode == AlarmLineMode.PIN || mode == AlarmLineMode.PIN_AND_CARD) {
                if (request.changePin()) {
                    pin = request.sharedPin() ? request.pin() : String.valueOf(PinUtils.generateArmingPin());
                } else {
                    if (oldAlarmLine.pin().isEmpty()) {
                        // set shared pin to all alarm lines, that doesn't have yet
                        if (sharedPinIfAbsent == null) {
                            sharedPinIfAbsent = String.valueOf(PinUtils.generateArmingPin());
                        }

                        pin = sharedPinIfAbsent;
                    } else {
                        pin = oldAlarmLine.pin();
                    }
                }
            } else {
                pin = oldAlarmLine.pin();
            }

            AlarmLineDisarm disarm = request.disarm() == null ? oldAlarmLine.disarm() : request.disarm();

            updatedAlarmLineHolder.put(
                    oldAlarmLine.id(),

                    new AlarmLine(
                            oldAlarmLine.id(), oldAlarmLine.type(), oldAlarmLine.delay(),
                            mode,
                            pin,
                            disarm
                    )
            );
        }

        // All updates run before any audit entry is written, and both loops skip unchanged lines
        // in the same way.
        try (SyncTransaction syncTransaction = new SyncTransaction()) {
            for (AlarmLine oldAlarmLine : selectedAlarmLines) {
                AlarmLine updatedAlarmLine = updatedAlarmLineHolder.get(oldAlarmLine.id());
                if (!Objects.equals(oldAlarmLine, updatedAlarmLine)) {
                    syncTransaction.execute(con -> repository.update(con, updatedAlarmLine));
                }
            }

            for (AlarmLine oldAlarmLine : selectedAlarmLines) {
                AlarmLine updatedAlarmLine = updatedAlarmLineHolder.get(oldAlarmLine.id());
                if (!Objects.equals(oldAlarmLine, updatedAlarmLine)) {
                    saveAudit(syncTransaction, auditPoint, oldAlarmLine, updatedAlarmLine);
                }
            }

            syncTransaction.commit();
        } catch (Exception e) {
            Common.logException(e);
            throw e;
        }
    }

    /**
     * The hardware item is looked up by the alarm line id, which supplies the audit subject, name
     * and AP link. Only changed fields are recorded, and a changed pin is logged as SECRET instead
     * of its value.
     */
    private void saveAudit(SyncTransaction syncTransaction, @NonNull AuditPoint auditPoint, AlarmLine oldAlarmLine, AlarmLine updatedAlarmLine) throws SQLException {
        HwDataItem hwItem = Database.getHwDataHolder().getById(oldAlarmLine.id());

        AuditObject subjectObject = AuditObject.of(hwItem);
        AuditDescription auditDescription = AuditDescription.of(AuditAction.AP_ALARM_UPDATE, hwItem.getName());

        AuditValuesMap newValues = new AuditValuesMap();
        if (updatedAlarmLine.mode() != oldAlarmLine.mode()) {
            newValues.add(AuditField.AP_ALARM_MODE, AlarmLineComboMode.of(updatedAlarmLine.mode()).toString());
        }
        if (!Objects.equals(updatedAlarmLine.pin(), oldAlarmLine.pin())) {
            newValues.add(AuditField.AP_ALARM_PIN, SystemAuditValue.SECRET);
        }
        if (updatedAlarmLine.disarm() != oldAlarmLine.disarm()) {
            newValues.add(AuditField.AP_ALARM_DISARM, updatedAlarmLine.disarm().toString());
        }

        AuditLog auditLog = AuditLog.builder(auditPoint, auditDescription)
                .newValues(newValues)
                .firstObject(subjectObject)
                .apLink(hwItem.getId())
                .build();
        syncTransaction.audit(auditLog);
    }

    /**
     * The pin is checked only when the requested mode uses one, matching when save takes the
     * request's pin.
     */
    private ValidationResult validateSingleAlarmLineUpdateRequest(SingleAlarmLineUpdateRequest request) {
        ValidationResult result = new ValidationResult();
        if (request.mode() == AlarmLineMode.PIN || request.mode() == AlarmLineMode.PIN_AND_CARD) {
            result.addErrors(ValidationTools.validateArmingPin(request.pin()));
        }
        return result;
    }

    /**
     * Only a user-typed shared pin is validated; pins generated per line or kept from before are
     * not checked.
     */
    private ValidationResult validateMultipleAlarmLineUpdateRequest(MultipleAlarmLineUpdateRequest request) {
        ValidationResult result = new ValidationResult();
        if (request.changePin() && request.sharedPin()) {
            result.addErrors(ValidationTools.validateArmingPin(request.pin()));
        }
        return result;
    }
}
