package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;

import java.util.function.Function;

/**
 * Operator rights state model. States:
 * {@link EntityAccessType#FULL FULL} -> {@link EntityAccessType#READ READ} -> {@link EntityAccessType#NO NO}
 */
public final class EntityAccessStateModel<T>
        implements StateModel<T, EntityAccessType> {

    private final Function<? super T, ? extends EntityAccessType> stateProvider;

    /**
     * Instantiates new {@link EntityAccessStateModel} with specified state provider
     * @param stateProvider State provider providing actual state from stored map
     */
    public EntityAccessStateModel(Function<? super T, ? extends EntityAccessType> stateProvider) {
        this.stateProvider = stateProvider;
    }

    @Override
    public EntityAccessType getCurrent(T item) {
        return stateProvider.apply(item);
    }

    @Override
    public EntityAccessType getNext(EntityAccessType state) {
        // Clicking cycles FULL to READ to NO and back to FULL. Adding an enum value requires a
        // case here, or the switch will not compile.
        return switch (state) {
            case FULL -> EntityAccessType.READ;
            case READ -> EntityAccessType.NO;
            case NO -> EntityAccessType.FULL;
        };
    }

    @Override
    public boolean isStateAvailable(T item, EntityAccessType state) {
        // Every state is allowed for every item, so the full cycle is always reachable.
        return true;
    }
}
