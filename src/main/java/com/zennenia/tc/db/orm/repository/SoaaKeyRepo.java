/*
 * Reports whether the MF_C_SOAA_ENABLED entry in PARAMI equals 1. The answer is kept in a
 * ResultCache that CacheController creates with a five-minute time setting, under the single key
 * Keys.ENABLED.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.orm.cache.CacheController;
import com.zennenia.tc.db.orm.cache.ResultCache;

import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

public class SoaaKeyRepo extends Repository {

    private final ResultCache<Keys, Boolean> resultCache = CacheController.getInstance().createCache(5, TimeUnit.MINUTES);

    /**
     * Package-private, so only code in this package can create an instance.
     */
    SoaaKeyRepo() {
    }

    public boolean isEnabled() {
        // The query runs only when the cache has to compute a value for ENABLED. A missing PARAMI
        // row, or any value other than 1, gives false.
        return resultCache.computeIfAbsent(Keys.ENABLED, key -> executeQuery(connection -> {
            ResultSet r = connection.query("SELECT PARAMVALUE FROM PARAMI WHERE NAME='MF_C_SOAA_ENABLED'");
            if (r.next()) {
                return r.getInt("PARAMVALUE") == 1;
            }
            return false;
        }));
    }

    @Override
    public Class<?> getType() {
        return SoaaKeyRepo.class;
    }

    enum Keys {
        ENABLED
    }
}
