package com.zennenia.tc.personal;

import com.zennenia.tc.db.Database;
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
 * from a copy of the main holder's map.
 */
public final class FiredPersonalDataHolder extends PersonalDataHolder {
    private final static PersonalDataHolder instance = new FiredPersonalDataHolder(Database.getPersonalDataHolder());
    private static volatile boolean firedLoaded;

    /**
     * The instance reloads from the database on first use and while its map is empty.
     */
    public static PersonalDataHolder getInstance() {
        if (!firedLoaded || instance.idToItem.isEmpty() ) {
            instance.updateFromDb();
            firedLoaded = true;
        }

        return instance;
    }

    public FiredPersonalDataHolder(PersonalDataHolder dataHolder) {
        idToItem.putAll(dataHolder.idToItem);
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
