/*
 * State model for entity access levels that takes current and next states from an
 * EntityAccessStateModel and narrows which states are available by the active user's rights.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.users.ActiveUser;

import java.util.function.Function;

public final class UserEntityAccessStateModel<T> implements StateModel<T, EntityAccessType> {
    private final EntityAccessStateModel<T> stateModel;

    public UserEntityAccessStateModel(Function<? super T, ? extends EntityAccessType> stateProvider) {
        this.stateModel = new EntityAccessStateModel<>(stateProvider);
    }

    @Override
    public EntityAccessType getCurrent(T item) {
        return stateModel.getCurrent(item);
    }

    @Override
    public EntityAccessType getNext(EntityAccessType state) {
        return stateModel.getNext(state);
    }

    @Override
    public boolean isStateAvailable(T item, EntityAccessType state) {
        if (stateModel.isStateAvailable(item, state)) {
            var user = ActiveUser.getUser();

            // A state must pass the base model first; then FULL needs edit rights on the item,
            // READ needs view rights, and NO is always allowed.
            return switch (state) {
                case FULL -> user.canEditEntity(item);
                case READ -> user.canSeeEntity(item);
                case NO -> true;
            };
        }

        return false;
    }
}
