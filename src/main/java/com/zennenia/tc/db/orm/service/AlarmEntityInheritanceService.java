/*
 * Maintains operator access rows for alarm groups as they are created or removed, writing through
 * the alarm-group binding repository and then mirroring each change into the active user's
 * in-memory set of accessible groups. Deletion drops every row of the non-line alarms passed in.
 * Creation copies the parent's rows to the new group and can add a full-access row for the
 * creator. Database writes come before the in-memory update, so a thrown SQLException leaves that
 * set untouched.
 */
package com.zennenia.tc.db.orm.service;

import com.zennenia.tc.alarm.Alarm;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.userrights.AlmGroupBindUserRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityBindingRepository;
import com.zennenia.tc.param.operatorrights.bindings.AlmGroupBindUser;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.users.ActiveUser;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class AlarmEntityInheritanceService implements EntityInheritanceService<Alarm> {

    @Override
    public void deleteBindings(SqlConnection connection, Collection<? extends Alarm> objects) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(objects);

        // Line alarms are skipped and get no group rows removed; collecting to a set drops
        // repeated ids, so each id is deleted and evicted once.
        Set<Integer> idSet = objects.stream()
                .filter(alarm -> !alarm.isLine())
                .map(Alarm::getId)
                .collect(Collectors.toSet());

        //Удаляем групповые доступы
        UserEntityBindingRepository<AlmGroupBindUser> repo = RepositoryProvider.getInstance()
                .getRepository(AlmGroupBindUserRepository.class);
        repo.deleteByEntityIds(connection, idSet);
        // The method reference evaluates getUser() once, so every id is removed from the same user
        // object.
        idSet.forEach(ActiveUser.getUser() :: deleteAccessibleAlmGroupOnTheFly);

    }

    @Override
    public void addBindings(SqlConnection connection, Alarm object) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(object);

        //Устаналиваем полные права создателю группы событий
        int id = ActiveUser.getId();
        Collection<AlmGroupBindUser> almGroupBindUsers =
                Collections.singleton(
                        new AlmGroupBindUser(id,
                                object.getId(),
                                EntityAccessType.FULL));

        UserEntityBindingRepository<AlmGroupBindUser> repo =
                RepositoryProvider.getInstance()
                        .getRepository(AlmGroupBindUserRepository.class);

        //Тянем права на родительский объект
        Collection<AlmGroupBindUser> groupBindings =
                repo.getByEntityIds(Collections.singleton(object.getParentId()));

        //Создаем коллекцию, которая описывает права операторов на новую группу.
        //Добавляем только существующим операторам
        Collection<AlmGroupBindUser> legacyBindings =
                groupBindings.stream()
                        .filter(groupBinding -> groupBinding.userId() != id)
                        .map(groupBinding ->
                                new AlmGroupBindUser(groupBinding.userId(), object.getId(), groupBinding.access())
                        )
                        .toList();

        //Записываем все права
        if (ActiveUser.getUser().isAlmGroupRestriction()) {
            // The creator gets its own full-access row only when group restriction is on; the
            // filter above also drops the creator's parent row, so with the flag off no row for
            // the creator is written here.
            repo.save(connection, id, almGroupBindUsers);
        }
        repo.save(connection, legacyBindings);
        ActiveUser.getUser().addAccessibleAlmGroupOnTheFly(object.getId());
    }
}
