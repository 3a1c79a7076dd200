package com.zennenia.tc.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A holder that covers fired personnel as well as the normal items; the shared instance starts
 * empty and is loaded on first use.
 */
public final class FiredPersonalDataHolder extends PersonalDataHolder {
    private final static PersonalDataHolder instance = new FiredPersonalDataHolder();

    /**
     * The instance reloads from the database while its map is empty, so also on first use.
     */
    public static PersonalDataHolder getInstance() {
        if (instance.idToItem.isEmpty() ) {
            instance.updateFromDb();
        }

        return instance;
    }

    private FiredPersonalDataHolder() {
    }

    @Override
    public synchronized void updateFromDb() {
        super.updateFromDb();
        updateFiredFromDb();
    }

    public synchronized void updateFiredFromDb() {
        List<PersonalDataItem> personalDataItems = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).getFiltered("STATUS='FIRED'");
        Map<Integer, PersonalDataItem> firedObjectsMap = personalDataItems.stream().collect(Collectors.toMap(e -> e.id, Function.identity()));

        idToItem.putAll(firedObjectsMap);

        // Children lists are rebuilt for every item with the fired ones included. Items whose
        // parentId is -2 get no parent entry; a parent that is not in the map becomes a null key.
        idToItem.forEach((k, v) -> {
            if (v.parentId != -2 ) {
                itemToChildren.computeIfAbsent(idToItem.get(v.parentId), e -> new ArrayList<>()).add(v);
            }
        });

        itemToChildren.values().forEach(v -> v.sort(PersonalDataItem.comparator));
    }

}
