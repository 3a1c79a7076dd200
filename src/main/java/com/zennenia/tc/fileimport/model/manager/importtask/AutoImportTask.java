/*
 * Imports one spreadsheet row per call as a vehicle record of a guest application. A row that
 * passes the validator is mapped to an entity and saved, and its side parameter values are
 * filtered and saved with the new record's id, all in one transaction; after commit the plate
 * number is added to the import cache. Rows that fail validation are dropped without a message
 * from this class, and a database error is logged and reported through the listener.
 */
package com.zennenia.tc.fileimport.model.manager.importtask;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.GuestApplCarRepository;
import com.zennenia.tc.db.orm.repository.SideParamValuesRepository;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.ImportMessage;
import com.zennenia.tc.fileimport.model.core.cache.AutoImportCache;
import com.zennenia.tc.fileimport.model.core.entities.GuestApplCarEntity;
import com.zennenia.tc.fileimport.model.core.entities.SideParamValueEntity;
import com.zennenia.tc.fileimport.model.core.filtering.SideParamImportFilter;
import com.zennenia.tc.fileimport.model.core.importrules.AutoImportRule;
import com.zennenia.tc.fileimport.model.core.mapping.AutoImportMapper;
import com.zennenia.tc.fileimport.model.core.validation.AutoImportValidator;
import com.zennenia.tc.sideparam.SideParamType;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.apache.poi.ss.usermodel.Cell;

public class AutoImportTask extends ImportTask {

    private final AutoImportValidator validation;
    private final AutoImportMapper importMapper;
    private final SideParamImportFilter sideParamImportFilter;
    private final AutoImportRule importRule;
    /**
     * Kept in its own field with the narrower type because the base class holds the cache
     * privately as a plain ImportCache.
     */
    private final AutoImportCache importCache;
    private final GuestApplCarRepository guestApplCarRepository;
    private final SideParamValuesRepository sideParamValuesRepository;

    public AutoImportTask(BlockingQueue<ImportMessage> rowQueue,
                          AutoImportCache importCache,
                          ImportListener importListener,
                          AutoImportValidator autoImportValidator,
                          AutoImportMapper autoImportMapper,
                          SideParamImportFilter sideParamImportFilter,
                          AutoImportRule importRule,
                          GuestApplCarRepository guestApplCarRepository,
                          SideParamValuesRepository sideParamValuesRepository) {
        super(rowQueue, importCache, importListener);
        this.importCache = Objects.requireNonNull(importCache);
        this.validation = Objects.requireNonNull(autoImportValidator);
        this.importMapper = Objects.requireNonNull(autoImportMapper);
        this.sideParamImportFilter = Objects.requireNonNull(sideParamImportFilter);
        this.importRule = Objects.requireNonNull(importRule);
        this.guestApplCarRepository = Objects.requireNonNull(guestApplCarRepository);
        this.sideParamValuesRepository = Objects.requireNonNull(sideParamValuesRepository);
    }

    @Override
    protected void execute(List<Cell> row) {
        if (validation.validate(row)) {
            try (SyncTransaction transaction = new SyncTransaction()) {
                GuestApplCarEntity car = importMapper.mapRowToEntity(row);
                // save returns the id of the stored row, which links the side parameter values
                // saved below to this vehicle.
                int objId = transaction.compute(connection -> guestApplCarRepository.save(connection, car));
                List<SideParamValueEntity> filteredSideParams = sideParamImportFilter.importFilter(row, objId, SideParamType.TableId.GUEST_APPLCARS);
                // Skipping the batch when the filter keeps nothing avoids calling saveAll with an
                // empty list.
                if (!filteredSideParams.isEmpty()) {
                    transaction.execute(connection -> sideParamValuesRepository.saveAll(connection, filteredSideParams));
                }
                transaction.commit();
                // The cache is updated only after commit, so it records plate numbers whose rows
                // reached the database.
                importCache.addToStateNumbersInApplication(car.lpNumber());
            } catch (SQLException e) {
                Common.logException(e);
                importListener.onLogError(Common.getStr("GuestAppl.Import.Auto.DB.Error", row.get(importRule.stateNumberColumn().index())));
            }
        }
    }
}
