/*
 * Handles access rows for plan floors, but only for floors marked as catalogs; other floors are
 * ignored on both create and delete. Creation copies the parent's rows onto the new catalog and
 * can add a full-access row for the creator. Deletion removes the rows of every catalog passed in.
 * This service reads the active user's id and restriction flag but, unlike the other services
 * here, does not update the user's in-memory accessible sets.
 */
package com.zennenia.tc.db.orm.service;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.userrights.PlanFloorBindUserRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityBindingRepository;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.PlanFloorBindUser;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.users.ActiveUser;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class PlanFloorEntityInheritanceService implements EntityInheritanceService<PlanFloor> {

    @Override
    public void deleteBindings(SqlConnection connection, Collection<? extends PlanFloor> objects) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(objects);

        // Non-catalog floors are dropped before deletion, matching the early return in
        // addBindings; duplicate ids collapse in the set.
        Set<Integer> idSet = objects.stream()
                .filter(PlanFloor :: isCatalog)
                .map(PlanFloor::getId)
                .collect(Collectors.toSet());

        //Удаляем привязки к плану связи
        UserEntityBindingRepository<PlanFloorBindUser> planFloorBindUserRepository =
                RepositoryProvider.getInstance().getRepository(PlanFloorBindUserRepository.class);

       planFloorBindUserRepository.deleteByEntityIds(connection, idSet);
    }

    @Override
    public void addBindings(SqlConnection connection, PlanFloor planFloor) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(planFloor);

        // Returning before any read or write means a non-catalog floor gets no rows at all, not
        // even for its creator.
        if (!planFloor.isCatalog()) {
            return;
        }

        //Устаналиваем полные права создателю узла
        int id = ActiveUser.getId();

        Collection<PlanFloorBindUser> userRules =
                Collections.singleton(
                        new PlanFloorBindUser(id,
                                planFloor.getId(),
                                EntityAccessType.FULL));

        PlanFloorBindUserRepository repo = RepositoryProvider.getInstance()
                .getRepository(PlanFloorBindUserRepository.class);

        //Тянем права на родительский объект
        Collection<PlanFloorBindUser> depBindings =
                repo.getByEntityIds(Collections.singleton(planFloor.getParentId()));

        //Создаем коллекцию, которая описывает права операторов на новый каталог,
        // добавляем только существующим операторам
        Collection<PlanFloorBindUser> legacyBindings =
                depBindings.stream()
                        .filter(depBinding -> depBinding.userId() != id)
                        .map(depBinding ->
                                new PlanFloorBindUser(depBinding.userId(), planFloor.getId(), depBinding.access())
                        )
                        .toList();

        //Записываем все права
        if (ActiveUser.getUser().isPlanFloorsRestriction()) {
            // With plan-floor restriction on, the creator, e.g. user 7, gets a full-access row;
            // parent rows for users 3 and 7 yield one copied row for user 3 only.
            repo.save(connection, id, userRules);
        }
        repo.save(connection, legacyBindings);
    }
}
