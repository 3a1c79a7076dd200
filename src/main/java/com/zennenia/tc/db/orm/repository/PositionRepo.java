/*
 * Serves the position list from POSITIONS_LIST, ordered by POSITION, through a result cache, so
 * the query runs only when the cache has no entry.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.cache.CacheController;
import com.zennenia.tc.db.orm.cache.ResultCache;
import com.zennenia.tc.db.orm.entities.Position;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PositionRepo extends Repository {

    /**
     * Created through the shared CacheController with a five-minute setting.
     */
    private final ResultCache<Integer, List<Position>> cache =
            CacheController.getInstance().createCache(5, TimeUnit.MINUTES);

    /**
     * Package-private, so only code in this package can create it.
     */
    PositionRepo(){

    }

    public List<Position> getAllPositions() {
        // The whole list lives under the single key 0, and the query runs only when that key is
        // absent.
        return cache.computeIfAbsent(0, key ->
                executeQuery(connection -> {
                    final String query = "SELECT ID,POSITION FROM POSITIONS_LIST ORDER BY POSITION";
                    final ResultSet resultSet = connection.query(query);
                    final ArrayList<Position> positions = new ArrayList<>();
                    while (resultSet.next()) {
                        positions.add(new Position(resultSet.getInt("ID"), resultSet.getString("POSITION")));
                    }
                    return positions;
                })
        );
    }

    @Override
    public Class<?> getType() {
        return PositionRepo.class;
    }
}
