package com.zennenia.tc.apmodemanagement;

import static com.zennenia.tc.apmodemanagement.APModeManagement.NONE;

import com.zennenia.tc.apmodemanagement.APModeManagementValidator.ValidationResult;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.EmpDevManagementRepo;
import com.zennenia.tc.db.orm.repository.EmpDevManagementRepo.EmpDevManagement;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.HwDataHolder;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.tools.SyncDb;
import com.zennenia.tc.users.ActiveUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Holds the editable state of AP mode management for the selected employees. Every mutator that
 * changes rows ends by notifying the listeners so views redraw.
 */
@Getter
public class APModeManagementModel {

    // core data
    private final List<AccessPoint> accessPoints = new ArrayList<>();
    /**
     * Keyed by employee id. In single selection mode it holds only the first employee's PIN, and
     * multiple selection mode loads nothing here.
     */
    private final Map<Integer, String> empPins = new HashMap<>();
    private final Set<Integer> selectedEmpsSet = new HashSet<>();
    private boolean isEditable = true;
    /**
     * Picks both how dbToModel loads and how modelToDb saves. Changing the mode does not reload,
     * so dbToModel must run again before saving.
     */
    private boolean isSingleSelectionMode = true;

    // AP ids loaded from the database
    private final Set<Integer> initialApsSet = new HashSet<>();
    // AP ids available for the selected emps
    private final Set<Integer> availableAPIdsSet = new HashSet<>();
    // emp-device management records loaded from the database
    private final Set<EmpDevManagement> initialEDMSet = new HashSet<>();

    // db data
    private final HwDataHolder hwData;
    private final PersonalRepo personalRepo;
    private final EmpDevManagementRepo empDevManagementRepo;
    private final DevbindingsRepo devbindingsRepo;

    // listeners
    private final List<ModelChangeListener> listeners = new ArrayList<>();

    // pin validation
    private final APModeManagementValidator validator;

    // audit
    @Nullable
    private final AuditPoint auditPoint;
    private final APModeManagementAuditService apModeManagementAuditService;

    public APModeManagementModel(AuditPoint auditPoint) {
        this(
                Database.getHwDataHolder(),
                RepositoryProvider.getInstance().getRepository(PersonalRepo.class),
                RepositoryProvider.getInstance().getRepository(EmpDevManagementRepo.class),
                RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class),
                new APModeManagementValidator(),
                auditPoint,
                new APModeManagementAuditService(Database.getHwDataHolder())
        );
    }


    APModeManagementModel(
            HwDataHolder hwData,
            PersonalRepo personalRepo,
            EmpDevManagementRepo empDevManagementRepo,
            DevbindingsRepo devbindingsRepo,
            APModeManagementValidator validator,
            AuditPoint auditPoint,
            APModeManagementAuditService apModeManagementAuditService
    ) {
        this.hwData = hwData;
        this.personalRepo = personalRepo;
        this.empDevManagementRepo = empDevManagementRepo;
        this.devbindingsRepo = devbindingsRepo;
        this.validator = validator;
        this.auditPoint = auditPoint;
        this.apModeManagementAuditService = apModeManagementAuditService;
    }

    public void addModelChangeListener(ModelChangeListener listener) {
        listeners.add(listener);
    }

    private void notifyModelChanged() {
        for (ModelChangeListener listener : listeners) {
            listener.onModelChanged();
        }
    }

    private void notifySinglePinUpdated(ValidationResult validationResult) {
        for (ModelChangeListener listener : listeners) {
            listener.onSinglePinUpdated(validationResult);
        }
    }

    /**
     * Loads AP data and PIN(s) for the selected employee(s) both in single and multiple selection
     * mode. Populates the model with data for access points and PIN(s) based on the current selected
     * employee(s).
     *
     * @throws SQLException if a database access error occurs during data loading
     */
    public void dbToModel() throws SQLException {
        // Every derived set is cleared before loading, because modelToDb diffs the current rows
        // against initialApsSet and initialEDMSet. Stale ids left there would be turned into
        // deletions.
        accessPoints.clear();
        empPins.clear();
        initialApsSet.clear();
        availableAPIdsSet.clear();
        initialEDMSet.clear();

        // nothing to load when no emps are selected
        if (!selectedEmpsSet.isEmpty()) {
            if (isSingleSelectionMode) {
                // The set is a HashSet, so "first" is whatever its iterator yields. With exactly
                // one employee selected that is that employee.
                int empId = getFirstEmpId();
                accessPoints.addAll(loadAPDataForSingleEmp(empId));
                empPins.put(empId, loadEmpPin(empId));

                // The validator keeps the loaded PIN so that saving can tell whether it changed
                // and the uniqueness check can accept it unchanged.
                validator.setInitialPinValue(empPins.get(empId));
                availableAPIdsSet.addAll(devbindingsRepo.getDevicesForEmp(empId));
            } else {
                // These rows are built with the "can have NONE" flag, so NONE in them means "leave
                // each employee's current value as is".
                accessPoints.addAll(loadAPDataForMultipleEmps(selectedEmpsSet));
                // empPins are not loaded in multiple selection mode
                availableAPIdsSet.addAll(devbindingsRepo.getCommonDevicesForEmps(selectedEmpsSet));
            }
        }

        notifyModelChanged();
    }

    void updateAccessPoint(int index, AccessPoint newPoint) {
        accessPoints.set(index, newPoint);
        notifyModelChanged();
    }

    /**
     * Loads and returns a list of access point data for a single employee identified by empId.
     *
     * @param empId the ID of the employee for whom AP data is being loaded
     * @return a list of AccessPoint objects representing the identified Aps
     * @throws SQLException if a database access error occurs
     */
    private List<AccessPoint> loadAPDataForSingleEmp(int empId) throws SQLException {
        List<AccessPoint> apDataList = new ArrayList<>();

        Set<EmpDevManagement> empDevManagements = empDevManagementRepo.getAllEmpDevManagementByEmpId(empId);
        initialEDMSet.addAll(empDevManagements);

        for (EmpDevManagement empDevManagement : empDevManagements) {
            int apId = empDevManagement.getDevId();
            // hwData must know the AP and its parent. The parent's name is shown as the catalog
            // name.
            String apName = hwData.getById(apId).getName();
            int parentId = hwData.getById(apId).getParentId();
            String apCatalogName = hwData.getById(parentId).getName();
            APModeManagement apModeManagement = empDevManagement.getModeManagement();
            APModeManagementMethod apModeManagementMethod = empDevManagement.getModeManagementMethod();
            apDataList.add(new AccessPoint(
                    apId,
                    apName,
                    apCatalogName,
                    apModeManagement,
                    apModeManagementMethod
            ));
            initialApsSet.add(apId);
        }

        sortAccessPointsList(apDataList);
        return apDataList;
    }

    /**
     * Loads and returns a list of access point data for the specified employees.
     *
     * @param empSet a set of employee IDs for whom AP data will be retrieved
     * @return a list of AccessPoint objects representing the identified Aps
     * @throws SQLException if a database access error occurs while fetching AP data
     */
    private List<AccessPoint> loadAPDataForMultipleEmps(Set<Integer> empSet) throws SQLException {
        List<AccessPoint> apDataList = new ArrayList<>();

        // the rows are built from AP ids only, the loaded records are kept for saving
        Set<Integer> apIds = empDevManagementRepo.getAllDevicesByEmpIds(empSet);
        // Kept per employee so that saving can compare each employee's own row against the shared
        // value.
        initialEDMSet.addAll(empDevManagementRepo.getAllEmpDevManagementByEmpIds(empSet));

        for (Integer apId : apIds) {
            String apName = hwData.getById(apId).getName();
            int parentId = hwData.getById(apId).getParentId();
            String apCatalogName = hwData.getById(parentId).getName();
            apDataList.add(new AccessPoint(
                    apId,
                    apName,
                    apCatalogName,
                    true
            ));
            initialApsSet.add(apId);
        }

        sortAccessPointsList(apDataList);
        return apDataList;
    }

    private void sortAccessPointsList(List<AccessPoint> apDataList) {
        // Sorts in place by name. A null name would throw a NullPointerException.
        apDataList.sort(Comparator.comparing(AccessPoint::getApName));
    }

    /**
     * Loads the APs management PIN code for a given employee ID from the database.
     *
     * @param empId the unique ID of the employee whose APs PIN is to be loaded
     * @return the APs management PIN code as a String
     * @throws SQLException if any database access error occurs during the retrieval of the PIN
     */
    private String loadEmpPin(int empId) throws SQLException {
        return personalRepo.getAPManagementPin(empId);
    }


    /**
     * Saves the current state of APs and mode management information to the database. Delegates to
     * the single or multiple selection handler based on the active selection mode.
     *
     * @throws SQLException if a database access error occurs during the update operation
     */
    public void modelToDb() throws SQLException {
        if (isSingleSelectionMode) {
            modelToDbSingleSelection();
        } else {
            modelToDbMultipleSelection();
        }
    }

    /**
     * Updates the database based on changes between the initial and current state of APs and their
     * modes associated with the employee. This method handles insertion, updates, and deletion of
     * AP modes, saving audit records and applying updates to the repository.
     *
     * @throws SQLException if a database access error occurs
     */
    private void modelToDbSingleSelection() throws SQLException {
        int selectedEmpId = getFirstEmpId();
        // A missing PIN makes equals return false, so it counts as updated. A null initial PIN
        // throws a NullPointerException.
        boolean isPinUpdated = !validator.getInitialPinValue().equals(empPins.get(selectedEmpId));

        Set<AccessPoint> apSetForUpdate = new HashSet<>();
        Set<AccessPoint> apSetForInsertion = new HashSet<>();
        // Deleted ids are the loaded ids minus the ids still shown. For example, loaded {1,2,3}
        // and shown {2,4} gives deletions {1,3}; 4 is inserted and 2 is checked for changes.
        Set<Integer> apIdSetForDeletion = new HashSet<>(initialApsSet);

        Set<Integer> accessPointIds = accessPoints.stream()
                .map(AccessPoint::getApId)
                .collect(Collectors.toSet());

        apIdSetForDeletion.removeAll(accessPointIds); // Remove current IDs from retained IDs set

        // splitting the APs into the sets for update and insertion
        for (AccessPoint accessPoint : accessPoints) {
            if (initialApsSet.contains(accessPoint.getApId())) {
                apSetForUpdate.add(accessPoint);
            } else {
                apSetForInsertion.add(accessPoint);
            }
        }

        // filling the set for insertion
        Set<EmpDevManagement> edmSetToInsert = convertAccessPointsToEmpDevManagementObjects(
                selectedEmpId,
                apSetForInsertion
        );

        //filling the sets for updating
        Set<EmpDevManagement> updatedModeSet = new HashSet<>();
        Set<EmpDevManagement> updatedMethodSet = new HashSet<>();
        Set<EmpDevManagement> edmSetToUpdate = convertAccessPointsToEmpDevManagementObjects(
                selectedEmpId,
                apSetForUpdate
        );

        // toMap throws on a duplicate dev id. This holds because single mode loads the records of
        // one employee only.
        Map<Integer, EmpDevManagement> initialEDMMap = this.initialEDMSet.stream()
                .collect(Collectors.toMap(EmpDevManagement::getDevId, e -> e));

        for (EmpDevManagement empDevManagement : edmSetToUpdate) {
            EmpDevManagement initial = initialEDMMap.get(empDevManagement.getDevId());

            // A null entry would mean the AP is in initialApsSet without a loaded record; such a
            // row is skipped.
            if (initial != null) {
                if (!empDevManagement.getModeManagement().equals(initial.getModeManagement())) {
                    updatedModeSet.add(empDevManagement);
                }
                if (!empDevManagement.getModeManagementMethod().equals(initial.getModeManagementMethod())) {
                    updatedMethodSet.add(empDevManagement);
                }
            }
        }

        // Only rows whose mode or method really differ are written, so unchanged APs produce no
        // update and no audit entry.
        edmSetToUpdate.removeIf(
                edm -> !updatedModeSet.contains(edm)
                        && !updatedMethodSet.contains(edm)
        );

        // All writes and audit records share one transaction. Nothing is kept unless commit is
        // reached; leaving the try block without committing drops the whole batch.
        try (SyncTransaction transaction = new SyncTransaction()) {
            transaction.execute(connection -> empDevManagementRepo
                    .deleteEmpDevManagementsByEmpId(connection, selectedEmpId, apIdSetForDeletion)
            );
            transaction.execute(connection -> empDevManagementRepo
                    .updateEmpDevManagements(connection, edmSetToUpdate)
            );
            transaction.execute(connection -> empDevManagementRepo
                    .insertEmpDevManagements(connection, edmSetToInsert)
            );
            if (isPinUpdated) {
                transaction.execute(connection -> personalRepo
                                .updateAPManagementPin(connection, selectedEmpId, empPins.get(selectedEmpId))
                );
            }

            apModeManagementAuditService.saveRemoveAPAudit(
                    transaction,
                    auditPoint,
                    Set.of(selectedEmpId),
                    apIdSetForDeletion
            );

            apModeManagementAuditService.saveUpdateAPAudit(
                    transaction,
                    auditPoint,
                    updatedModeSet,
                    updatedMethodSet
            );

            apModeManagementAuditService.saveAddAPAudit(transaction, auditPoint, edmSetToInsert);

            if (isPinUpdated) {
                apModeManagementAuditService.saveUpdatePinAudit(
                        transaction,
                        auditPoint,
                        Set.of(selectedEmpId)
                );
            }

            transaction.commit();
        }

        // Sync is requested only after the transaction has closed, so it sees the committed state.
        SyncDb.get().requestSync();
    }

    /**
     * Performs multiple database updates to associate AP mode and method changes with a set of
     * employees. Updates existing records and inserts new ones based on changes.
     *
     * @throws SQLException if a database access error occurs
     */
    private void modelToDbMultipleSelection() throws SQLException {
        // With department restriction on, employees the user may not edit are left out of every
        // write and audit below.
        Set<Integer> empsToUpdate = getEditableEmps(selectedEmpsSet);

        Set<EmpDevManagement> empDevManagementSetToInsert = new HashSet<>();
        Set<EmpDevManagement> empDevManagementSetToUpdateMode = new HashSet<>();
        Set<EmpDevManagement> empDevManagementSetToUpdateMethod = new HashSet<>();

        // The key joins employee and device with "_" because the same device appears once per
        // employee. For example, employee 7 on device 12 gives "7_12".
        Map<String, EmpDevManagement> initialEDMMap = this.initialEDMSet.stream()
                .collect(Collectors.toMap(edm -> edm.getEmpId() + "_" + edm.getDevId(), edm -> edm));

        Set<Integer> apIdSetForDeletion = new HashSet<>(initialApsSet);
        Set<Integer> accessPointIds = accessPoints.stream()
                .map(AccessPoint::getApId)
                .collect(Collectors.toSet());

        apIdSetForDeletion.removeAll(accessPointIds); // Remove current IDs from retained IDs set

        try (SyncTransaction transaction = new SyncTransaction()) {
            // Removed APs are deleted only for editable employees, and only when a removed id was
            // one of the loaded ones.
            transaction.execute(connection -> empDevManagementRepo
                    .deleteEmpDevManagementsByEmpIds(connection, empsToUpdate, apIdSetForDeletion)
            );

            for (AccessPoint accessPoint : accessPoints) {
                // For rows loaded for several employees, NONE in a field means "keep each
                // employee's value", so only the fields that are set are written in bulk by device
                // id.
                if (accessPoint.isCanHaveNoneValues()) {
                    if (accessPoint.getApModeManagement() != NONE && accessPoint.getApModeManagementMethod() != APModeManagementMethod.NONE) {
                        transaction.execute(connection -> empDevManagementRepo
                                .updateEmpDevManagementsByDevId(
                                        connection,
                                        accessPoint.getApId(),
                                        empsToUpdate,
                                        accessPoint.getApModeManagement(),
                                        accessPoint.getApModeManagementMethod()
                                ));
                    } else if (accessPoint.getApModeManagement() != NONE) {
                        transaction.execute(connection -> empDevManagementRepo
                                .updateEmpDevManagementsByDevIdOnlyModeManagement(
                                        connection,
                                        accessPoint.getApId(),
                                        empsToUpdate,
                                        accessPoint.getApModeManagement()
                                ));
                    } else if (accessPoint.getApModeManagementMethod() != APModeManagementMethod.NONE) {
                        transaction.execute(connection -> empDevManagementRepo
                                .updateEmpDevManagementsByDevIdOnlyModeManagementMethod(
                                        connection,
                                        accessPoint.getApId(),
                                        empsToUpdate,
                                        accessPoint.getApModeManagementMethod()
                                ));
                    }

                    // These sets only feed the audit here. The bulk writes above already updated
                    // the database.
                    for (Integer empId : empsToUpdate) {
                        EmpDevManagement newEDMValues = new EmpDevManagement(
                                empId,
                                accessPoint.getApId(),
                                accessPoint.getApModeManagement(),
                                accessPoint.getApModeManagementMethod()
                        );

                        String key = empId + "_" + accessPoint.getApId();
                        EmpDevManagement existingEDM = initialEDMMap.get(key);

                        if (existingEDM != null) {
                            if (accessPoint.getApModeManagement() != NONE && accessPoint.getApModeManagementMethod() != APModeManagementMethod.NONE) {
                                if (accessPoint.getApModeManagement() != existingEDM.getModeManagement()) {
                                    empDevManagementSetToUpdateMode.add(newEDMValues);
                                }
                                if (accessPoint.getApModeManagementMethod() != existingEDM.getModeManagementMethod()) {
                                    empDevManagementSetToUpdateMethod.add(newEDMValues);
                                }
                            } else if (accessPoint.getApModeManagement() != NONE && accessPoint.getApModeManagement()
                                    != existingEDM.getModeManagement()) {
                                empDevManagementSetToUpdateMode.add(newEDMValues);
                            } else if (accessPoint.getApModeManagementMethod() != APModeManagementMethod.NONE && accessPoint.getApModeManagementMethod()
                                    != existingEDM.getModeManagementMethod()) {
                                empDevManagementSetToUpdateMethod.add(newEDMValues);
                            }
                        }
                    }
                } else {
                    // Rows added in this session have both values set. Each employee gets an
                    // update if a record exists for them and an insert if not.
                    for (Integer empId : empsToUpdate) {
                        EmpDevManagement newEDMValues = new EmpDevManagement(
                                empId,
                                accessPoint.getApId(),
                                accessPoint.getApModeManagement(),
                                accessPoint.getApModeManagementMethod()
                        );

                        String key = empId + "_" + accessPoint.getApId();
                        EmpDevManagement existingEDM = initialEDMMap.get(key);

                        if (existingEDM != null) {

                            if (!newEDMValues.getModeManagement()
                                    .equals(existingEDM.getModeManagement())) {
                                empDevManagementSetToUpdateMode.add(newEDMValues);
                            }
                            if (!newEDMValues.getModeManagementMethod()
                                    .equals(existingEDM.getModeManagementMethod())) {
                                empDevManagementSetToUpdateMethod.add(newEDMValues);
                            }
                        } else {
                            empDevManagementSetToInsert.add(newEDMValues);
                        }
                    }

                    // A record whose mode and method both changed is in both sets. Collecting into
                    // a set should leave one full update for it.
                    Set<EmpDevManagement> setForFullUpdate = Stream
                            .concat(
                                    empDevManagementSetToUpdateMode.stream(),
                                    empDevManagementSetToUpdateMethod.stream())
                            .filter(edm -> Objects.equals(edm.getDevId(), accessPoint.getApId()))
                            .collect(Collectors.toSet());

                    // The sets keep growing across loop passes, so only this AP's records are
                    // taken from them; records from earlier APs are not written again here.
                    transaction.execute(connection -> empDevManagementRepo
                            .updateEmpDevManagements(connection, setForFullUpdate)
                    );
                }
            }

            transaction.execute(connection -> empDevManagementRepo
                    .insertEmpDevManagements(connection, empDevManagementSetToInsert)
            );

            // The audit for removals lists every editable employee for each removed id, whether or
            // not that employee had the row.
            apModeManagementAuditService.saveRemoveAPAudit(transaction, auditPoint, empsToUpdate, apIdSetForDeletion);

            apModeManagementAuditService.saveUpdateAPAudit(
                    transaction,
                    auditPoint,
                    empDevManagementSetToUpdateMode,
                    empDevManagementSetToUpdateMethod
            );

            apModeManagementAuditService.saveAddAPAudit(transaction, auditPoint, empDevManagementSetToInsert);

            transaction.commit();
        }

        SyncDb.get().requestSync();
    }

    public Set<Integer> getEditableEmps(Set<Integer> selectedEmpsSet) {
        Set<Integer> editableEmps;
        if (ActiveUser.getUser().isDepRestriction()) {
            editableEmps = selectedEmpsSet.stream()
                    .filter(empId -> ActiveUser.getUser().canEditPersonalDataItem(Database.getPersonalDataHolder().getById(empId).getDepId()))
                    .collect(Collectors.toSet());
        } else {
            // Returns the caller's own set, not a copy, when no restriction applies.
            editableEmps = selectedEmpsSet;
        }
        return editableEmps;
    }

    /**
     * Transforms a set of AccessPoints into a set of EmpDevManagement objects.
     *
     * @param empId        the ID of the employee
     * @param accessPoints the set of AccessPoints to be converted
     * @return a set of EmpDevManagement objects populated from the given AccessPoints
     */
    private Set<EmpDevManagement> convertAccessPointsToEmpDevManagementObjects(
            int empId,
            Set<AccessPoint> accessPoints
    ) {
        Set<EmpDevManagement> empDevManagementSet = new HashSet<>();
        for (AccessPoint accessPointForUpdate : accessPoints) {
            empDevManagementSet.add(new EmpDevManagement(
                            empId,
                            accessPointForUpdate.getApId(),
                            accessPointForUpdate.getApModeManagement(),
                            accessPointForUpdate.getApModeManagementMethod()
                    )
            );
        }
        return empDevManagementSet;
    }

    /**
     * Sets a new set of selected employee IDs and synchronizes the AP data with the database.
     * Clears existing access points and PINs, updates the selected employees list, and loads AP
     * data for the newly selected employees.
     *
     * @param empsSet the new set of employee IDs to be selected
     * @throws SQLException if a database access error occurs while loading AP data
     */
    public void setSelectedEmpsSet(Set<Integer> empsSet) throws SQLException {
        accessPoints.clear();
        selectedEmpsSet.clear();
        empPins.clear();

        // Copied into the model's own set, so the caller's set can change afterwards without
        // effect.
        selectedEmpsSet.addAll(empsSet);

        dbToModel();
    }

    public void setSingleSelectionMode() {
        isSingleSelectionMode = true;
        notifyModelChanged();
    }

    public void setMultipleSelectionMode() {
        isSingleSelectionMode = false;
        notifyModelChanged();
    }

    public boolean isSingleSelectionMode() {
        return isSingleSelectionMode;
    }

    public boolean isMultipleSelectionMode() {
        return !isSingleSelectionMode;
    }

    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
        notifyModelChanged();
    }

    void removeAccessPoints(int[] positions) {
        // Sorts the caller's array in place. Removing from the highest index down keeps the lower
        // indices valid. Out-of-range positions are ignored.
        Arrays.sort(positions);
        for (int i = positions.length - 1; i >= 0; i--) {
            if (positions[i] >= 0 && positions[i] < accessPoints.size()) {
                accessPoints.remove(positions[i]);
            }
        }
        notifyModelChanged();
    }

    void removeAccessPoints(Set<Integer> apsForDeletion) {
        accessPoints.removeIf(item -> apsForDeletion.contains(item.getApId()));
        notifyModelChanged();
    }

    void addAccessPoints(Set<HwDataItem> itemsForAddition) {
        for (HwDataItem item : itemsForAddition) {
            String apCatalogName = hwData.getById(item.getParentId()).getName();
            AccessPoint accessPoint = new AccessPoint(
                    item.getId(),
                    item.getName(),
                    apCatalogName,
                    false
            );
            accessPoints.add(accessPoint);
        }
        sortAccessPointsList(accessPoints);
        notifyModelChanged();
    }

    void validatePinValue(String pinValue) {
        notifySinglePinUpdated(validator.validatePinValue(pinValue));
    }

    /**
     * Assigns a new list of PIN codes to the currently selected employees in the model. Ensures that
     * the number of provided PIN codes matches the number of selected employees.
     *
     * @param newPins list of new PIN codes to be assigned
     * @throws IllegalStateException if the number of PIN codes differs from the number of selected employees
     */
    void setNewPins(List<String> newPins) {
        empPins.clear();

        // PINs are assigned in the HashSet's iteration order, so the list order matches no
        // particular employee order. The map is cleared even when the exception is thrown.
        if (newPins.size() == selectedEmpsSet.size()) {
            int pinIndex = 0;
            for (Integer empId : selectedEmpsSet) {
                empPins.put(empId, newPins.get(pinIndex));
                pinIndex++;
            }
        } else {
            throw new IllegalStateException("The number of pins is not equal to the number of emps.");
        }
    }

    void updateFirstPinValue(String pinValue) {
        empPins.put(getFirstEmpId(), pinValue);
    }


    int getFirstEmpId() {
        // Throws NoSuchElementException when nothing is selected.
        return selectedEmpsSet.iterator().next();
    }

    public void updateAvailableAPIdsToSet(Set<Integer> newSet) {
        // Rows for APs that are no longer available are dropped together with the set, so they
        // cannot be saved.
        accessPoints.removeIf(accessPoint -> !newSet.contains(accessPoint.getApId()));

        availableAPIdsSet.clear();
        availableAPIdsSet.addAll(newSet);
        notifyModelChanged();
    }

    public void updateAvailableAPIdsToAdd(Set<Integer> newSet) {
        availableAPIdsSet.addAll(newSet);
        notifyModelChanged();
    }

    public void updateAvailableAPIdsToRemove(Set<Integer> newSet) {
        accessPoints.removeIf(accessPoint -> newSet.contains(accessPoint.getApId()));

        availableAPIdsSet.removeAll(newSet);
        notifyModelChanged();
    }

    public void pinsToDb() throws SQLException {
        try (SyncTransaction transaction = new SyncTransaction()) {
            // Writes every PIN held in empPins, changed or not, and audits all of them.
            for (Integer empId : empPins.keySet()) {
                transaction.execute(connection -> personalRepo
                        .updateAPManagementPin(connection, empId, empPins.get(empId))
                );
            }
            apModeManagementAuditService.saveUpdatePinAudit(transaction, auditPoint, empPins.keySet());

            transaction.commit();
        }

        SyncDb.get().requestSync();
    }

    public Map<Object, Collection<Object>> getCommonAvailableAPsMap() {
        return hwData.getTreeDataFiltered(item -> availableAPIdsSet.contains(item.getId()));
    }

    /**
     * Checks if the given PIN is unique. Always true in multiple selection mode and for the
     * initially loaded PIN.
     *
     * @param empPin the PIN to be validated
     * @return true if the PIN is unique; false otherwise
     */
    public boolean isPinUnique(String empPin) throws SQLException {
        if (isMultipleSelectionMode()) return true;
        // Accepting the loaded PIN lets an employee keep their own PIN without it clashing with
        // itself in the database.
        return empPin.equals(validator.getInitialPinValue()) ||
                personalRepo.isApManagementPinUnique(empPin);
    }

    public interface ModelChangeListener {

        void onModelChanged();

        void onSinglePinUpdated(ValidationResult validationResult);
    }

}
