/*
 * Keeps access rows for rule catalogs in step with catalog creation and deletion through the
 * rule-catalog binding repository, then updates the active user's in-memory catalog set. A new
 * catalog inherits every parent-catalog row except the creator's, and the creator gets a
 * full-access row when rule restriction is on. The same restriction flag governs rules, which
 * inherit from these catalog rows.
 */
package com.zennenia.tc.db.orm.service;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessRuleCatalog;
import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityBindingRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserRuleDepsRepository;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.UserRuleDeps;
import com.zennenia.tc.users.ActiveUser;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class RuleCatalogEntityInheritanceService implements EntityInheritanceService<AccessRuleCatalog> {
    @Override
    public void deleteBindings(SqlConnection connection, Collection<? extends AccessRuleCatalog> objects) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(objects);

        // Ids are read through the overview entity's getter; the set removes repeats before the
        // delete and eviction.
        Set<Integer> idSet = objects.stream()
                .map(AccessRuleOverviewEntity::getId)
                .collect(Collectors.toSet());
        //Удаляем привязки к каталогам правил
        UserEntityBindingRepository<UserRuleDeps> rulesRepo = RepositoryProvider.getInstance()
                .getRepository(UserRuleDepsRepository.class);
        rulesRepo.deleteByEntityIds(connection, idSet);
        idSet.forEach(ActiveUser.getUser() :: deleteAccessibleRuleDepOnTheFly);
    }

    @Override
    public void addBindings(SqlConnection connection, AccessRuleCatalog object) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(object);

        //Устаналиваем полные права создателю узла
        int id = ActiveUser.getId();
        EntityAccessType accessType = EntityAccessType.FULL;
        Collection<UserRuleDeps> userRuleDeps = Collections.singleton(new UserRuleDeps(id, object.getId(), accessType));

        // Parent rows are read through the overload taking the connection, the same one the saves
        // below use.
        UserEntityBindingRepository<UserRuleDeps> depsRepo =
                RepositoryProvider.getInstance().getRepository(UserRuleDepsRepository.class);

        //Тянем права на родительский объект
        Collection<UserRuleDeps> depBindings =
                depsRepo.getByEntityIds(connection, Collections.singleton(object.getParentId()));

        //Создаем коллекцию, которая описывает права операторов на подразделение,
        // добавляем только существующим операторам
        Collection<UserRuleDeps> legacyBindings =
                depBindings.stream()
                        .filter(depBinding -> depBinding.userId() != id)
                        .map(depBinding -> new UserRuleDeps(depBinding.userId(), object.getId(), depBinding.access())
                        )
                        .toList();

        //Записываем все права
        if (ActiveUser.getUser().isRulesRestriction()) {
            // Example: creator 7, parent rows for users 3 and 7; legacyBindings holds user 3 only,
            // and user 7 is written only here, at full access.
            depsRepo.save(connection, id, userRuleDeps);
        }
        depsRepo.save(connection, legacyBindings);
        // Eviction works by id, but the addition passes the whole catalog object to the active
        // user.
        ActiveUser.getUser().addAccessibleRuleDepOnTheFly(object);
    }
}
