/*
 * Manages ReportUserDep access rows for persons when they are created under a parent or deleted,
 * and mirrors each change into the active user's accessible set. Each row carries a creation limit
 * alongside the access level: the creator's row sets none, and inherited rows copy the parent's.
 * Rows are written before the in-memory set changes, so a thrown SQLException leaves that set as
 * it was.
 */
package com.zennenia.tc.db.orm.service;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.Person;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.userrights.ReportUserDepRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityBindingRepository;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.param.operatorrights.bindings.ReportUserDep;
import com.zennenia.tc.users.ActiveUser;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class PersonalEntityInheritanceService implements EntityInheritanceService<Person> {

    @Override
    public void deleteBindings(SqlConnection connection, Collection<? extends Person> objects) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(objects);

        // Collected into a set, so a person passed twice is deleted and evicted once.
        Set<Integer> idSet = objects.stream()
                .map(Person::getId)
                .collect(Collectors.toSet());

        //Удаляем привязки к подразделению
        UserEntityBindingRepository<ReportUserDep> rulesRepo = RepositoryProvider.getInstance()
                .getRepository(ReportUserDepRepository.class);
        rulesRepo.deleteByEntityIds(connection, idSet);
        idSet.forEach(ActiveUser.getUser() :: deleteAccessableDepOnTheFly);
    }

    @Override
    public void addBindings(SqlConnection connection, Person object) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(object);

        //Устаналиваем полные права создателю физика
        int id = ActiveUser.getId();
        // The creator's row passes null as the creation limit, where inherited rows below copy the
        // parent's value.
        Collection<ReportUserDep> userRules =
                Collections.singleton(
                        new ReportUserDep(id,
                                object.getId(),
                                EntityAccessType.FULL,
                                null));

        ReportUserDepRepository repo = RepositoryProvider.getInstance()
                .getRepository(ReportUserDepRepository.class);

        //Тянем права на родительский объект
        Collection<ReportUserDep> depBindings =
                repo.getByEntityIds(Collections.singleton(object.getParentId()));

        //Создаем коллекцию, которая описывает права операторов на физика.
        //Добавляем только существующим операторам
        Collection<ReportUserDep> legacyBindings =
                depBindings.stream()
                        .filter(depBinding -> depBinding.userId() != id)
                        .map(depBinding ->
                                new ReportUserDep(depBinding.userId(), object.getId(), depBinding.access(),
                                        depBinding.creationLimit())
                        )
                        .toList();

        //Записываем все права
        if (ActiveUser.getUser().isDepRestriction()) {
            // For example, with the creator as user 7 and parent rows for users 3 and 7, only user
            // 3's row is copied to the new person, with its access and creation limit; user 7 gets
            // a row only through this full-access save, when restriction is on.
            repo.save(connection, id, userRules);
        }
        repo.save(connection, legacyBindings);
        ActiveUser.getUser().addAccessableDepOnTheFly(object.getId());
    }
}
