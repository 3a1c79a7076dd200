/*
 * Backs a dialog that copies one user's entity-access rights to other users picked in a tree. init
 * loads the source user's rights and the root rights, pushes each restriction flag and its
 * availability into the view, registers one handler per entity kind, and fills the target tree
 * asynchronously. Each onSelect handler opens a chooser seeded from the shared rights object and,
 * when a selection comes back, replaces one binding set in that object. apply then copies the
 * view's flags into the same object, validates it, and saves it for every leaf user under the
 * selected paths in one transaction while a progress tracker runs.
 */
package com.zennenia.tc.personal.userentityrights;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Ecos.EcosCatalogAccess;
import com.zennenia.tc.Integration.Ecos.EcosCatalogStateView;
import com.zennenia.tc.Integration.Ecos.EcosObjectStateModel;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.db.orm.entities.EcosDeviceEquipmentOverviewEntity;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.param.operatorrights.bindings.AlmGroupBindUser;
import com.zennenia.tc.param.operatorrights.bindings.BoolAccessType;
import com.zennenia.tc.param.operatorrights.bindings.DevBindUser;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.MonUsers;
import com.zennenia.tc.param.operatorrights.bindings.PlanFloorBindUser;
import com.zennenia.tc.param.operatorrights.bindings.RepBindUser;
import com.zennenia.tc.param.operatorrights.bindings.ReportUserDep;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosDevices;
import com.zennenia.tc.param.operatorrights.bindings.UserEcosObjects;
import com.zennenia.tc.param.operatorrights.bindings.UserRightTemplates;
import com.zennenia.tc.param.operatorrights.bindings.UserRuleDeps;
import com.zennenia.tc.param.operatorrights.bindings.UserRules;
import com.zennenia.tc.param.operatorrights.chooser.AbstractCatalogStateView;
import com.zennenia.tc.param.operatorrights.chooser.FilterableTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.HwDataItemAccessStateView;
import com.zennenia.tc.param.operatorrights.chooser.KeepPathTreeFilterStrategy;
import com.zennenia.tc.param.operatorrights.chooser.StateModel;
import com.zennenia.tc.param.operatorrights.chooser.StateView;
import com.zennenia.tc.param.operatorrights.chooser.StatefulTreeChooser;
import com.zennenia.tc.param.operatorrights.chooser.StatefulTreeChooserWithDepLimitations;
import com.zennenia.tc.param.operatorrights.chooser.TreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.param.operatorrights.chooser.UserAccessibleTreeBuilder;
import com.zennenia.tc.param.operatorrights.chooser.UserEntityAccessStateModel;
import com.zennenia.tc.param.operatorrights.entityrights.UserEntityRights;
import com.zennenia.tc.param.operatorrights.entityrights.UserRightsSaveSettings;
import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.reports.fw2.ReportTypes;
import com.zennenia.tc.tools.CachedDataSource;
import com.zennenia.tc.tools.CachedTreeDataSource;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.ui.progresstracker.ProgressController;
import com.zennenia.tc.ui.progresstracker.ProgressTracker;
import com.zennenia.tc.users.ActiveUser;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import reactor.core.scheduler.Schedulers;

/**
 * This class provides data to the view and handles view actions/events.
 */
@Builder
public final class UserEntityRightsCopyPresenter {

    /**
     * Global parameter read in init; the ECOS section is shown only when its value is greater than
     * zero and the module manager also reports ECOS enabled.
     */
    private static final String ECOS_ENABLED_PARAM = "ECOS_ENABLED";
    // User whose rights are copied
    private final int sourceUserId;
    private final int rootUserId;
    private final UserEntityRightsCopyDialog view;
    private final UserEntityRightsService copyService;
    private final UserEntityRightsUsersDataSource usersDataSource;
    private final CachedTreeDataSource<PersonalDataItem> personalDataSource;
    private final CachedDataSource<ReportTypes.Item, Integer> reportsDataSource;
    private final CachedDataSource<RoleItem, Integer> rolesDataSource;
    private final CachedDataSource<MonView, Integer> monViewDataSource;
    private final CachedTreeDataSource<HwDataItem> devicesDataSource;
    private final CachedTreeDataSource<AccessRuleOverviewEntity> rulesDataSource;
    private final CachedTreeDataSource<Alarm> alarmGroupsDataSource;
    private final CachedTreeDataSource<EcosDeviceEquipmentOverviewEntity> ecosDataSource;
    private final CachedTreeDataSource<PlanFloor> planFloorsDataSource;
    /**
     * Null until init runs; every handler and apply require it, handlers replace binding sets in
     * it in place, and apply saves whatever it holds at that moment.
     */
    private @Nullable UserEntityRights rights;

    /**
     * Setups handling of all callbacks
     */
    public void init() {
        // The source user's rights become the working object that every handler edits and apply
        // saves; rootRights is only read to limit what the view offers.
        rights = copyService.get(sourceUserId);
        UserEntityRights rootRights = copyService.getRoot();

        // Collectors.toMap throws IllegalStateException if two report items share an id. Entries
        // of the source's reports not found as keys are dropped, so they get no name in the list
        // shown beside the reports restriction.
        Map<Integer, ReportTypes.Item> reportTypes = reportsDataSource.getAll().stream()
            .collect(Collectors.toMap(ReportTypes.Item::getId, Function.identity()));
        List<String> reports = rights.getReports().stream()
            .filter(reportTypes::containsKey)
            .map(id -> reportTypes.get(id).getName())
            .toList();

        // NOT_CHANGE is never offered. Other options pass when their strength is at most the
        // root's, or when they equal the source's current restriction, so the source's own value
        // stays selectable even if it is stronger than the root allows.
        List<Profile.MonViewAccessRules> availableMonViewRestrictions =
            Arrays.stream(Profile.MonViewAccessRules.values())
                .filter(restriction -> restriction != Profile.MonViewAccessRules.NOT_CHANGE)
                .filter(restriction -> restriction.getStrength() <= rootRights.getMonViewsRestriction().getStrength()
                    || restriction == rights.getMonViewsRestriction())
                .toList();

        view.setRolesRestriction(rights.isRolesRestriction());
        // A restriction checkbox is unavailable only when both the source and the root have it on;
        // for example source on and root off gives true, source on and root on gives false. The
        // same rule repeats for every boolean restriction below.
        view.setRolesRestrictionAvailable(!rights.isRolesRestriction() || !rootRights.isRolesRestriction());
        view.addRolesSelectionListener(this::onSelectRoles);

        view.setDevicesRestriction(rights.isDevicesRestriction());
        view.setDevicesRestrictionAvailable(!rights.isDevicesRestriction() || !rootRights.isDevicesRestriction());
        view.addDevicesSelectionListener(this::onSelectDevices);

        view.setDepartmentsRestriction(rights.isDepartmentsRestriction());
        view.setDepartmentsRestrictionAvailable(!rights.isDepartmentsRestriction()
            || !rootRights.isDepartmentsRestriction());
        view.addDepartmentsSelectionListener(this::onSelectDepartments);

        view.setRulesRestriction(rights.isRulesRestriction());
        view.setRulesRestrictionAvailable(!rights.isRulesRestriction() || !rootRights.isRulesRestriction());
        view.addRulesSelectionListener(this::onSelectRules);

        view.setAlarmGroupsRestriction(rights.isAlmGroupsRestriction());
        view.setAlarmGroupsRestrictionAvailable(!rights.isAlmGroupsRestriction()
            || !rootRights.isAlmGroupsRestriction());
        view.addAlarmGroupsSelectionListener(this::onSelectAlarmGroups);

        view.setEcosRestriction(rights.isEcosRestriction());
        view.setEcosRestrictionAvailable(!rights.isEcosRestriction() || !rootRights.isEcosRestriction());
        view.addEcosSelectionListener(this::onSelectEcos);
        view.setEcosVisible(Globals.get().getInt(ECOS_ENABLED_PARAM) > 0 && ModuleManager.get().isEcosEnabled());

        // Options are set before the value; the filter above guarantees the source's value is
        // among them unless it is NOT_CHANGE.
        view.setMonViewsRestrictionAvailable(availableMonViewRestrictions);
        view.setMonViewsRestriction(rights.getMonViewsRestriction());
        view.addMonViewsSelectionListener(this::onSelectMonViews);

        view.setPlanFloorsRestriction(rights.isPlanFloorsRestriction());
        view.setPlanFloorsRestrictionAvailable(!rights.isPlanFloorsRestriction()
            || !rootRights.isPlanFloorsRestriction());
        view.addPlanFloorsSelectionListener(this::onSelectPlanFloors);

        view.setReportsRestriction(rights.isReportsRestriction(), reports);
        view.setReportsRestrictionAvailable(!rights.isReportsRestriction() || !rootRights.isReportsRestriction());
        view.addReportsSelectionListener(this::onSelectReports);

        // apply receives the tree paths the user selected as copy targets.
        view.setApplyListener(this::apply);

        // The future completes off the UI thread; whenCompleteAsync with the UI executor moves the
        // view update there. On failure result is null, so only the error branch runs: it logs and
        // shows a generic database error.
        buildUsersTree()
            .whenCompleteAsync((result, error) -> {
                if (result != null) {
                    view.setUsers(result);
                }
                if (error != null) {
                    Common.logException(error);
                    view.showError(Common.getStr("Common.errorAccessingDb"));
                }
            }, ExecutorProvider.uiAsync());
    }

    /**
     * Saves the current rights for every user under the given paths; the source itself and other
     * excluded users cannot be targets because buildUsersTree filters them out.
     */
    private void apply(List<TreePath> paths) {
        Objects.requireNonNull(rights, "presenter must be initialized");
        // An empty selection returns before anything else, so the view's flags are not copied into
        // rights either.
        if (paths.isEmpty()) {
            return;
        }

        // Flags are read from the view only here, so toggling them has no effect until apply;
        // binding sets already replaced by the handlers are kept as they are.
        rights.setRolesRestriction(view.isRolesRestriction());
        rights.setDevicesRestriction(view.isDevicesRestriction());
        rights.setDepartmentsRestriction(view.isDepartmentsRestriction());
        rights.setRulesRestriction(view.isRulesRestriction());
        rights.setAlmGroupsRestriction(view.isAlarmGroupsRestriction());
        rights.setEcosRestriction(view.isEcosRestriction());
        // Throws NullPointerException if the view has no mon view restriction selected.
        rights.setMonViewsRestriction(Objects.requireNonNull(view.getMonViewsRestriction()));
        rights.setPlanFloorsRestriction(view.isPlanFloorsRestriction());
        rights.setReportsRestriction(view.isReportsRestriction());

        // When validation fails the user may cancel, which saves nothing, or accept, which
        // replaces rights with its normalized form; later applies in the same dialog then start
        // from the normalized rights.
        if (!copyService.validate(rights)) {
            if (!Common.askConfirm(view, Common.getStr("UserEntityRightsCopyPresenter.ValidationError"))) {
                return;
            } else {
                rights = copyService.normalize(rights);
            }
        }

        // Collect all target destinations for copying rights
        Set<TreeNode> nodes = new HashSet<>();
        // A set is used because selected paths can overlap: selecting a department and also one of
        // its users enumerates that user twice but stores it once.
        for (TreePath path : paths) {
            // depthFirstEnumeration includes the node itself, so a selected leaf is collected
            // directly and a selected inner node contributes all of its descendants.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            Iterator<TreeNode> iterator = node.depthFirstEnumeration().asIterator();
            while (iterator.hasNext()) {
                TreeNode nextNode = iterator.next();
                nodes.add(nextNode);
            }
        }

        // Leaf nodes are copy targets
        Set<Integer> userIds = nodes.stream()
            .map(DefaultMutableTreeNode.class::cast)
            .filter(DefaultMutableTreeNode::isLeaf)
            .map(DefaultMutableTreeNode::getUserObject)
            .map(PersonalDataItem.class::cast)
            .map(item -> item.id)
            .collect(Collectors.toSet());

        // Set from the reactive callbacks, which cannot assign a local variable, and read once
        // setVisible returns.
        AtomicBoolean error = new AtomicBoolean(false);
        ProgressTracker tracker = new ProgressTracker(view,
            Common.getStr("UserEntityRightsCopyPresenter.ProgressTrackerTitle"));
        // A single track reports progress for the whole save.
        tracker.setCanExpand(false);
        ProgressController controller = tracker.addTrack();
        // The save publisher is subscribed on the IO executor and its signals are published on the
        // UI executor, which is why the callbacks assert they run on the AWT thread.
        try (SyncTransaction transaction = new SyncTransaction()) {
            copyService.save(transaction, rights, UserRightsSaveSettings.getDefault(), userIds)
                .subscribeOn(Schedulers.fromExecutor(ExecutorProvider.ioBound()))
                .publishOn(Schedulers.fromExecutor(ExecutorProvider.uiAsync()))
                .doOnError(SQLException.class, e -> {
                    // Only SQLException is handled here, because doOnError filters by type: the
                    // transaction is closed, the error logged, the flag set and the tracker
                    // disposed. A close failure also sets the flag.
                    ThreadAssertions.requireAWTThread();
                    try {
                        transaction.close();
                    } catch (SQLException e1) {
                        error.set(true);
                    }
                    Common.logException(e);
                    error.set(true);
                    tracker.dispose();
                })
                .doOnComplete(() -> {
                    // Runs after every target has been processed, so the commit covers all users
                    // together. A failed commit sets the error flag, yet the tracker still
                    // switches to the completion title.
                    ThreadAssertions.requireAWTThread();
                    try {
                        transaction.commit();
                    } catch (SQLException e) {
                        error.set(true);
                    }
                    tracker.setTitle(Common.getStr("UserEntityRightsCopyPresenter.ProgressTrackerCompleteTitle"));
                    controller.onComplete();
                })
                .subscribe(controller::onProgress);
            tracker.setVisible(true);
        } catch (SQLException e) {
            Common.logException(e);
            error.set(true);
        }
        // One generic database error message covers every failure path.
        if (error.get()) {
            view.showError(Common.getStr("Common.errorAccessingDb"));
        }
    }

    /**
     * Waits for the users data source to load, then builds a tree of personal data filtered down
     * to users whose rights may be overwritten.
     */
    private CompletableFuture<TreeNode> buildUsersTree() {
        return usersDataSource.load().thenApply(ignored -> {
            TreeBuilder<PersonalDataItem> treeBuilder = new FilterableTreeBuilder<>(
                personalDataSource.getTreeBuilder(),
                new KeepPathTreeFilterStrategy<>(personalDataSource.getTreeBuilder(),
                    item -> {
                        // A user is kept only if the data source knows the id, the active user may
                        // edit that user's department, and it is neither the source user, the
                        // active user nor the account with login Administrator; for example the
                        // active user's own entry is dropped even when editable.
                        Optional<UserEntityRightsUser> user = usersDataSource.getById(item.id);
                        return user.isPresent()
                            && ActiveUser.getUser().canEditPersonalDataItem(item.getDepId())
                            && item.id != sourceUserId
                            && item.id != ActiveUser.getId()
                            && !"Administrator".equals(user.get().login());
                    }
                )
            );
            // The filtered builder supplies the root and children; the last argument passes
            // !isEmp() to TreeUtils.buildTree.
            return TreeUtils.buildTree(
                treeBuilder.getRoot(),
                treeBuilder::getChildren,
                item -> !item.isEmp());
        });
    }

    /**
     * Replaces the role bindings with an explicit FULL or NO entry for every active role.
     */
    private void onSelectRoles() {
        Objects.requireNonNull(rights, "presenter must be initialized");
        // Only roles with status ACTIVE are offered; toMap throws on a duplicate role id.
        Map<Integer, RoleItem> allRoles = rolesDataSource.getAll().stream()
            .filter(template -> template.getStatus().equals(RoleItem.Status.ACTIVE))
            .collect(Collectors.toMap(RoleItem::getId, Function.identity()));
        // The preselection keeps only source roles that are still active.
        List<RoleItem> selectedRoles = rights.getRoles().stream()
            .filter(allRoles::containsKey)
            .map(allRoles::get)
            .toList();
        HashSet<Integer> set = ObjectsChooser.execute(view, allRoles.values(), selectedRoles).stream()
            .map(RoleItem::getId)
            .collect(Collectors.toCollection(HashSet::new));
        // Example: active roles 1, 2 and 3 with only 2 chosen give 2 FULL, 1 NO and 3 NO. Bindings
        // for inactive roles disappear, since setRoles replaces the whole set.
        Set<UserRightTemplates> result = allRoles.values().stream()
            .filter(template -> set.contains(template.getId()))
            .map(template -> new UserRightTemplates(rights.getProfileId(), template.getId(), BoolAccessType.FULL))
            .collect(Collectors.toSet());
        allRoles.values().stream()
            .filter(template -> !set.contains(template.getId()))
            .forEach(template -> result.add(
                new UserRightTemplates(rights.getProfileId(), template.getId(), BoolAccessType.NO)));
        rights.setRoles(result);
    }

    /**
     * Opens a device tree whose initial states come from the current device access; if the chooser
     * returns nothing, devices stay unchanged.
     */
    private void onSelectDevices() {
        Objects.requireNonNull(rights, "presenter must be initialized");
        TreeBuilder<HwDataItem> treeBuilder = new UserAccessibleTreeBuilder<>(devicesDataSource.getTreeBuilder());
        StateModel<HwDataItem, EntityAccessType> stateModel =
            new UserEntityAccessStateModel<>(item -> rights.getDeviceAccess(item.getId()));
        StateView<HwDataItem, EntityAccessType> stateView = new HwDataItemAccessStateView();
        StatefulTreeChooser.execute(Common.getStr("UserTab.chaAp.title"), treeBuilder, stateModel, stateView, view)
            .ifPresent(map -> {
                // Every entry of the returned map becomes one binding, and the new set replaces
                // the old one.
                Set<DevBindUser> bindings = map.entrySet().stream()
                    .map(entry -> new DevBindUser(rights.getProfileId(),
                        entry.getKey().getId(),
                        entry.getValue()))
                    .collect(Collectors.toSet());
                rights.setDevices(bindings);
            });
    }

    /**
     * Opens the department chooser with per-department creation limits; if the chooser returns
     * nothing, the departments stay unchanged.
     */
    private void onSelectDepartments() {
        Objects.requireNonNull(rights, "presenter must be initialized");
        // The personal data tree is filtered with !isEmp() before UserAccessibleTreeBuilder wraps
        // it.
        TreeBuilder<PersonalDataItem> treeBuilder = new UserAccessibleTreeBuilder<>(
            new FilterableTreeBuilder<>(personalDataSource.getTreeBuilder(),
                new KeepPathTreeFilterStrategy<>(personalDataSource.getTreeBuilder(), item -> !item.isEmp())));
        StateModel<PersonalDataItem, EntityAccessType> stateModel =
            new UserEntityAccessStateModel<>(item -> rights.getDepartmentAccess(item.getDepId()));
        StateView<PersonalDataItem, EntityAccessType> stateView = new AbstractCatalogStateView<>(pdi -> !pdi.isEmp());

        // Only bindings with a non-null creationLimit enter the map, keyed by empId; toMap throws
        // IllegalStateException if two of them share an empId.
        Map<Integer, Integer> limitsDepMap = rights.getDepartments().stream()
            .filter(binding -> binding.creationLimit() != null)
            .collect(Collectors.toMap(ReportUserDep::empId, ReportUserDep::creationLimit));
        StatefulTreeChooserWithDepLimitations.execute(Common.getStr("UserTab.setAccessableDeps.Title"), treeBuilder,
                stateModel, stateView, false, limitsDepMap, view)
            .ifPresent(map -> {
                // Each new binding takes its limit from limitsDepMap by department id, or null
                // when the map has no entry for it.
                Set<ReportUserDep> bindings = map.entrySet().stream()
                    .map(entry -> new ReportUserDep(rights.getProfileId(),
                        entry.getKey().getDepId(),
                        entry.getValue(),
                        limitsDepMap.get(entry.getKey().getDepId())))
                    .collect(Collectors.toSet());
                rights.setDepartments(bindings);
            });
    }

    /**
     * Rules and rule catalogs share one tree; the catalog flag decides which access the state
     * model reads and which set the result goes into.
     */
    private void onSelectRules() {
        Objects.requireNonNull(rights, "presenter must be initialized");
        TreeBuilder<AccessRuleOverviewEntity> treeBuilder =
            new UserAccessibleTreeBuilder<>(rulesDataSource.getTreeBuilder());
        StateModel<AccessRuleOverviewEntity, EntityAccessType> stateModel = new UserEntityAccessStateModel<>(
            item -> item.isCatalog() ? rights.getRuleDepsAccess(item.getId()) : rights.getRulesAccess(item.getId()));
        StateView<AccessRuleOverviewEntity, EntityAccessType> stateView =
            new AbstractCatalogStateView<>(AccessRuleOverviewEntity::isCatalog);
        StatefulTreeChooser.execute(Common.getStr("UserTab.setAccessableRules.Title"), treeBuilder, stateModel,
                stateView, false, view)
            .ifPresent(map -> {
                Set<UserRuleDeps> userRuleDeps = new HashSet<>();
                Set<UserRules> userRules = new HashSet<>();
                // The map is split: catalogs become rule dependency bindings, other entities
                // become rule bindings, and both sets are replaced together so neither keeps stale
                // entries.
                map.forEach((entity, state) -> {
                    if (entity.isCatalog()) {
                        UserRuleDeps binding = new UserRuleDeps(rights.getProfileId(), entity.getId(), state);
                        userRuleDeps.add(binding);
                    } else {
                        UserRules binding = new UserRules(rights.getProfileId(), entity.getId(), state);
                        userRules.add(binding);
                    }
                });
                rights.setRuleDeps(userRuleDeps);
                rights.setRules(userRules);
            });
    }

    /**
     * The alarm group tree is filtered with !isLine(), and the same test drives the state view.
     */
    private void onSelectAlarmGroups() {
        Objects.requireNonNull(rights, "presenter must be initialized");
        TreeBuilder<Alarm> treeBuilder = new UserAccessibleTreeBuilder<>(new FilterableTreeBuilder<>(
            alarmGroupsDataSource.getTreeBuilder(), alarm -> !alarm.isLine()));
        StateModel<Alarm, EntityAccessType> stateModel =
            new UserEntityAccessStateModel<>(item -> rights.getAlmGroupAccess(item.getId()));
        StateView<Alarm, EntityAccessType> stateView = new AbstractCatalogStateView<>(alarm -> !alarm.isLine());
        StatefulTreeChooser.execute(Common.getStr("UserTab.setAccessableAlmGroups.Title"), treeBuilder, stateModel,
                stateView, view)
            .ifPresent(map -> {
                // One binding per returned entry; the new set replaces the previous alarm group
                // bindings.
                Set<AlmGroupBindUser> bindings = map.entrySet().stream()
                    .map(entry -> new AlmGroupBindUser(rights.getProfileId(),
                        entry.getKey().getId(),
                        entry.getValue()))
                    .collect(Collectors.toSet());
                rights.setAlmGroups(bindings);
            });
    }

    /**
     * ECOS devices and objects share one tree, like rules: catalog entries map to device access
     * and all other entries to object access.
     */
    private void onSelectEcos() {
        Objects.requireNonNull(rights, "presenter must be initialized");
        TreeBuilder<EcosDeviceEquipmentOverviewEntity> treeBuilder =
            new UserAccessibleTreeBuilder<>(ecosDataSource.getTreeBuilder());
        StateModel<EcosDeviceEquipmentOverviewEntity, EcosCatalogAccess> stateModel =
            new EcosObjectStateModel(item -> item.isCatalog()
                ? rights.getEcosDeviceAccess(item.getId())
                : rights.getEcosObjectAccess(item.getId()));
        StateView<EcosDeviceEquipmentOverviewEntity, EcosCatalogAccess> stateView =
            new EcosCatalogStateView<>(EcosDeviceEquipmentOverviewEntity::isCatalog);

        StatefulTreeChooser.execute(Common.getStr("OperatorRightsEditTab.RestrictAccessToEcosObjects.Title"),
                treeBuilder, stateModel, stateView, true, view)
            .ifPresent(map -> {
                Set<UserEcosDevices> userEcosObjectsDeps = new HashSet<>();
                Set<UserEcosObjects> userEcosObjects = new HashSet<>();
                // Catalogs become device bindings and other entities become object bindings; both
                // sets are replaced together.
                map.forEach((entity, state) -> {
                    if (entity.isCatalog()) {
                        UserEcosDevices binding = new UserEcosDevices(rights.getProfileId(), entity.getId(), state);
                        userEcosObjectsDeps.add(binding);
                    } else {
                        UserEcosObjects binding = new UserEcosObjects(rights.getProfileId(), entity.getId(), state);
                        userEcosObjects.add(binding);
                    }
                });
                rights.setEcosDevices(userEcosObjectsDeps);
                rights.setEcosObjects(userEcosObjects);
            });
    }

    /**
     * Replaces the monitoring view bindings with an explicit FULL or NO entry for every view from
     * the data source, with no status filter.
     */
    private void onSelectMonViews() {
        Objects.requireNonNull(rights, "presenter must be initialized");
        Map<Integer, MonView> allViews = monViewDataSource.getAll().stream()
            .collect(Collectors.toMap(MonView::getId, Function.identity()));
        List<MonView> selectedViews = rights.getMonViews().stream()
            .filter(allViews::containsKey)
            .map(allViews::get)
            .toList();
        HashSet<Integer> set = ObjectsChooser.execute(view, allViews.values(), selectedViews).stream()
            .map(MonView::getId)
            .collect(Collectors.toCollection(HashSet::new));
        // Inside these lambdas view is the MonView parameter, not the dialog field. Example: views
        // 4 and 5 with 4 chosen give 4 FULL and 5 NO.
        Set<MonUsers> result = allViews.values().stream()
            .filter(view -> set.contains(view.getId()))
            .map(view -> new MonUsers(rights.getProfileId(), view.getId(), BoolAccessType.FULL))
            .collect(Collectors.toSet());
        allViews.values().stream()
            .filter(view -> !set.contains(view.getId()))
            .forEach(view -> result.add(
                new MonUsers(rights.getProfileId(), view.getId(), BoolAccessType.NO)));
        rights.setMonViews(result);
    }

    /**
     * Opens the plan floor chooser; if nothing is returned, the plan floor bindings stay
     * unchanged.
     */
    private void onSelectPlanFloors() {
        Objects.requireNonNull(rights, "presenter must be initialized");

        // The floor tree is filtered with isCatalog, and the same test drives the state view.
        TreeBuilder<PlanFloor> treeBuilder = new UserAccessibleTreeBuilder<>(
            new FilterableTreeBuilder<>(planFloorsDataSource.getTreeBuilder(), PlanFloor::isCatalog));
        StateModel<PlanFloor, EntityAccessType> stateModel =
            new UserEntityAccessStateModel<>(item -> rights.getPlanFloorAccess(item.getId()));
        StateView<PlanFloor, EntityAccessType> stateView = new AbstractCatalogStateView<>(PlanFloor::isCatalog);

        StatefulTreeChooser.execute(Common.getStr("Common.Select"), treeBuilder, stateModel, stateView, view)
            .ifPresent(map -> {
                Set<PlanFloorBindUser> bindings = map.entrySet().stream()
                    .map(entry -> new PlanFloorBindUser(rights.getProfileId(),
                        entry.getKey().getId(),
                        entry.getValue()))
                    .collect(Collectors.toSet());
                rights.setPlanFloors(bindings);
            });
    }

    /**
     * Replaces report bindings with an explicit FULL or NO entry for every report in the data
     * source; toMap throws on a duplicate report id.
     */
    private void onSelectReports() {
        Objects.requireNonNull(rights, "presenter must be initialized");
        Map<Integer, ReportTypes.Item> allReports = reportsDataSource.getAll().stream()
            .collect(Collectors.toMap(ReportTypes.Item::getId, Function.identity()));
        List<ReportTypes.Item> selectedReports = rights.getReports().stream()
            .filter(allReports::containsKey)
            .map(allReports::get)
            .toList();
        HashSet<Integer> set = ObjectsChooser.execute(view, allReports.values(), selectedReports).stream()
            .map(ReportTypes.Item::getId)
            .collect(Collectors.toCollection(HashSet::new));
        // Example: reports 7 and 8 with 8 chosen give 8 FULL and 7 NO, and source reports unknown
        // to the data source are dropped.
        Set<RepBindUser> result = allReports.values().stream()
            .filter(report -> set.contains(report.getId()))
            .map(report -> new RepBindUser(rights.getProfileId(), report.getId(), BoolAccessType.FULL))
            .collect(Collectors.toSet());
        allReports.values().stream()
            .filter(report -> !set.contains(report.getId()))
            .forEach(report -> result.add(
                new RepBindUser(rights.getProfileId(), report.getId(), BoolAccessType.NO)));
        rights.setReports(result);
    }
}
