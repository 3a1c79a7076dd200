/*
 * Maintains per-operator rows for access rules: deletion removes the rows of the given rules and
 * evicts their ids from the active user's set, and creation gives a new rule rows derived from its
 * parent. Two repositories take part, one read and one written: the parent's rows come from the
 * rule-catalog bindings, and the new rows are saved as rule bindings. The creator's full-access
 * row depends on the same rule restriction flag the catalog service uses.
 */
package com.zennenia.tc.db.orm.service;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.AccessRuleOverview;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityBindingRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserRuleDepsRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserRulesRepository;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.UserRuleDeps;
import com.zennenia.tc.param.operatorrights.bindings.UserRules;
import com.zennenia.tc.users.ActiveUser;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class RuleEntityInheritanceService implements EntityInheritanceService<AccessRuleOverview> {
    @Override
    public void deleteBindings(SqlConnection connection, Collection<? extends AccessRuleOverview> objects) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(objects);

        // Collecting to a set means a rule listed twice is deleted and evicted once.
        Set<Integer> idSet = objects.stream()
                .map(AccessRuleOverview::getId)
                .collect(Collectors.toSet());

        //Удаляем привязки к правилам
        UserEntityBindingRepository<UserRules> rulesRepo = RepositoryProvider.getInstance()
                .getRepository(UserRulesRepository.class);
        rulesRepo.deleteByEntityIds(connection, idSet);
        idSet.forEach(ActiveUser.getUser() :: deleteAccessibleRuleOnTheFly);
    }

    @Override
    public void addBindings(SqlConnection connection, AccessRuleOverview object) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(object);

        //Устаналиваем полные права создателю правила
        int id = ActiveUser.getId();
        EntityAccessType accessType = EntityAccessType.FULL;
        Collection<UserRules> userRules = Collections.singleton(new UserRules(id, object.getId(), accessType));

        UserEntityBindingRepository<UserRules> rulesRepo =
                RepositoryProvider.getInstance().getRepository(UserRulesRepository.class);
        // Read-only here: the parent id is looked up among catalog rows, which are turned into
        // rule rows for the new rule.
        UserEntityBindingRepository<UserRuleDeps> depsRepo =
                RepositoryProvider.getInstance().getRepository(UserRuleDepsRepository.class);

        //Тянем права на родительский объект
        Collection<UserRuleDeps> depBindings =
                depsRepo.getByEntityIds(connection, Collections.singleton(object.getParentId()));

        //Создаем коллекцию, которая описывает права операторов на новое правило,
        // добавляем только существующим операторам
        Collection<UserRules> legacyBindings =
                depBindings.stream()
                        .filter(depBinding -> depBinding.userId() != id)
                        .map(depBinding -> new UserRules(depBinding.userId(), object.getId(), depBinding.access())
                        )
                        .toList();

        //Записываем все права
        if (ActiveUser.getUser().isRulesRestriction()) {
            // For creator 7 and parent catalog rows for users 3 and 7, this writes a full-access
            // row for 7 when restriction is on, and the next save adds user 3's row with the
            // access the catalog gave it.
            rulesRepo.save(connection, id, userRules);
        }
        rulesRepo.save(connection, legacyBindings);
        // Runs after both saves, so a thrown SQLException never adds the rule to the user's
        // in-memory set.
        ActiveUser.getUser().addAccessableRuleOnTheFly(object);
    }
}
