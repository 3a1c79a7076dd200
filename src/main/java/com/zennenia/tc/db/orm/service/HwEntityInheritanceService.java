/*
 * Keeps device operator access rows in step with hardware items, using one binding repository
 * resolved when the class loads. Deletion removes every row of the given items and evicts their
 * ids from the active user's accessible set. Creation copies the parent item's rows onto the new
 * item, can add a full-access row for the creator, then adds the new id to that set.
 */
package com.zennenia.tc.db.orm.service;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.userrights.DevBindUserRepository;
import com.zennenia.tc.db.orm.repository.userrights.UserEntityBindingRepository;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.param.operatorrights.bindings.DevBindUser;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.users.ActiveUser;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class HwEntityInheritanceService implements EntityInheritanceService<HwDataItem> {

    /**
     * Static, so the provider is asked once per class load and all instances share this
     * repository.
     */
    private static final UserEntityBindingRepository<DevBindUser> repository =
            RepositoryProvider.getInstance().getRepository(DevBindUserRepository.class);


    @Override
    public void deleteBindings(SqlConnection connection, Collection<? extends HwDataItem> objects) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(objects);

        // A list, not a set, so repeated ids are passed on and evicted as many times as they
        // occur.
        List<Integer> idList = objects.stream()
                .map(HwDataItem::getId)
                .toList();

        //Удаляем права
        repository.deleteByEntityIds(connection, idList);
        idList.forEach(ActiveUser.getUser() :: deleteAccessibleApOnTheFly);
    }

    @Override
    public void addBindings(SqlConnection connection, HwDataItem object) throws SQLException {
        Objects.requireNonNull(connection);
        Objects.requireNonNull(object);

        //Устаналиваем полные права создателю точки
        int userId = ActiveUser.getId();

        //Тянем права на родительский объект
        HwDataItem parent = Database.getHwDataHolder().getById(object.getParentId());
        // The parent must be present in the hardware holder, since its id is read from the item
        // returned there.
        Collection<DevBindUser> depBindings =
                repository.getByEntityIds(Collections.singleton(parent.getId()));

        //Создаем коллекцию, которая описывает права операторов на новый узел
        Collection<DevBindUser> legacyBindings = depBindings.stream()
                        .filter(devBindUser -> devBindUser.userId() != userId)
                        .map(devBindUser -> new DevBindUser(devBindUser.userId(), object.getId(), devBindUser.access()))
                        .toList();

        //Добавляем доступ к узлу
        Collection<DevBindUser> ownBinding =
                Collections.singleton(new DevBindUser(userId, object.getId(), EntityAccessType.FULL));

        //Сохраняем права
        if (ActiveUser.getUser().isApRestriction()) {
            // Only under device restriction does the creator get a full-access row; the creator's
            // parent row is filtered out above either way.
            repository.save(connection, userId, ownBinding);
        }
        repository.save(connection, legacyBindings);
        ActiveUser.getUser().addAccessibleApOnTheFly(object.getId());
    }
}
