/*
 * Holds one instance of each repository, created once when the class is initialized, and hands
 * them out by type. getRepository scans the list and returns the first entry whose getType() is
 * the requested class. A repository is therefore found only if its getType() returns exactly the
 * class callers ask for, not merely its runtime class. Every caller of getInstance() shares the
 * same repository objects.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.orm.repository.userrights.AlmGroupBindUserRepository;
import com.zennenia.tc.db.orm.repository.userrights.DevBindUserRepository;
import com.zennenia.tc.db.orm.repository.userrights.MonUsersRepository;
import com.zennenia.tc.db.orm.repository.userrights.PlanFloorBindUserRepository;
import com.zennenia.tc.db.orm.repository.userrights.RepBindUserRepository;
import com.zennenia.tc.db.orm.repository.userrights.ReportUserDepRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityRightsRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserRightTemplatesRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserRuleDepsRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserRulesRepository;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RepositoryProvider {

    /**
     * Built during class initialization, so every repository constructor in the list runs the
     * first time RepositoryProvider is used.
     */
    private static final RepositoryProvider INSTANCE = new RepositoryProvider(getRepositories());
    /**
     * Set once in the constructor; no method adds or removes repositories afterwards.
     */
    private final List<? extends Repository> repositories;

    /**
     * List order decides lookup when several entries report the same type, because getRepository
     * returns the earliest match.
     */
    private static List<Repository> getRepositories() {
        return Stream.of(
                new AccessRuleRepo(),
                new AccessRuleOverviewRepo(),
                new AccessRuleCatalogRepo(),
                new ZoneRepo(),
                new PersonalRepo(),
                new PositionRepo(),
                new SaltoUserRepo(),
                new SoaaKeyRepo(),
                new OsdpDeviceSettingsRepo(),
                new OsdpEncryptProfileRepo(),
                new SystemLogRepo(),
                new EventsTypeRepo(),
                new ClassRepo(),
                new VisitPurposeRepo(),
                new DocumentRepo(),
                new VisitPlaceRepo(),
                new GuestApplDataRepo(),
                new GuestApplDataRepo(),
                new GuestbindingRepo(),
                new RulebindingRepo(),
                new DevbindingsRepo(),
                new ProfilesRepo(),
                new GuestPhotoRepository(),
                new RolesRepository(),
                new MonViewsRepository(),
                new DevBindUserRepository(),
                new ReportUserDepRepository(),
                new UserRulesRepository(),
                new UserRuleDepsRepository(),
                new UserEntityRightsRepository(),
                new DepRuleBindingsRepo(),
                new AlmGroupBindUserRepository(),
                new AlarmRepository(),
                new PlanFloorBindUserRepository(),
                new PlanFloorRepository(),
                new AccessPointProfileRepo(),
                new PersonalLockRepo(),
                new EcosEquipmentRepo(),
                new EcosEquipmentListRepo(),
                new EcosEquipmentListBindingRepo(),
                new EcosAccessScheduleRepo(),
                new EcosStorageDeviceRepo(),
                new AlarmLineRepository(),
                new ControllerInfoRepository(),
                new DeviceRepository(),
                new DeviceSecurityDataRepository(),
                new SecurityProfileRepository(),
                new BioTemplatesRepository(),
                new PlanObjectRepository(),
                new GuestApplCarRepository(),
                new GuestApplPeopleRepository(),
                new SideParamValuesRepository(),
                new EmpDevManagementRepo(),
                new UserRightTemplatesRepository(),
                new MonUsersRepository(),
                new RepBindUserRepository()
        ).collect(Collectors.toList());
    }

    /**
     * Private so that the static INSTANCE is the only provider.
     */
    private RepositoryProvider(List<? extends Repository> repositories) {
        this.repositories = repositories;
    }

    public static RepositoryProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Compares Class objects with ==, so a superclass or interface passed as repoClass matches
     * nothing. The unchecked cast relies on the matched entry's getType() naming its own class.
     * For example, getRepository(ProfilesRepo.class) returns the ProfilesRepo entry because its
     * getType() returns ProfilesRepo.class. An unknown class throws RuntimeException instead of
     * returning null.
     */
    public <T extends Repository> T getRepository(Class<T> repoClass) {
        return repositories.stream()
                .filter(repo -> repo.getType() == repoClass)
                .map((repo) -> (T) repo)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("unknown repository"));
    }

}
