/*
 * Imports one spreadsheet row per call as a person of a guest application. A valid row is mapped
 * to a person entity and saved, and the side parameter values kept by the filter are saved against
 * the new id in the same transaction. After commit the person's name, birth date, document type
 * and number go into the import cache; invalid rows are skipped quietly, and a database error is
 * logged and reported through the listener with the row's name cell.
 */
package com.zennenia.tc.fileimport.model.manager.importtask;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.GuestApplPeopleRepository;
import com.zennenia.tc.db.orm.repository.SideParamValuesRepository;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.ImportMessage;
import com.zennenia.tc.fileimport.model.core.cache.GuestImportCache;
import com.zennenia.tc.fileimport.model.core.entities.GuestApplPeopleEntity;
import com.zennenia.tc.fileimport.model.core.entities.SideParamValueEntity;
import com.zennenia.tc.fileimport.model.core.filtering.SideParamImportFilter;
import com.zennenia.tc.fileimport.model.core.importrules.GuestImportRule;
import com.zennenia.tc.fileimport.model.core.mapping.GuestImportMapper;
import com.zennenia.tc.fileimport.model.core.validation.GuestImportValidator;
import com.zennenia.tc.sideparam.SideParamType;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.apache.poi.ss.usermodel.Cell;

public class GuestImportTask extends ImportTask {

    private final GuestImportValidator importValidation;
    private final GuestImportMapper importMapper;
    private final SideParamImportFilter sideParamImportFilter;
    private final GuestImportRule importRule;
    /**
     * Typed as GuestImportCache for addToPeopleInApplication; the base class keeps its own private
     * reference as a plain ImportCache and only loads it.
     */
    private final GuestImportCache importCache;
    private final GuestApplPeopleRepository guestApplPeopleRepository;
    private final SideParamValuesRepository sideParamValuesRepository;

    public GuestImportTask(BlockingQueue<ImportMessage> rowQueue,
                           GuestImportCache importCache,
                           ImportListener importListener,
                           GuestImportValidator guestImportValidator,
                           GuestImportMapper guestImportMapper,
                           SideParamImportFilter sideParamImportFilter,
                           GuestImportRule importRule,
                           GuestApplPeopleRepository guestApplPeopleRepository,
                           SideParamValuesRepository sideParamValuesRepository) {
        super(rowQueue, importCache, importListener);
        this.importCache = Objects.requireNonNull(importCache);
        this.importValidation = Objects.requireNonNull(guestImportValidator);
        this.importMapper = Objects.requireNonNull(guestImportMapper);
        this.sideParamImportFilter = Objects.requireNonNull(sideParamImportFilter);
        this.importRule = Objects.requireNonNull(importRule);
        this.guestApplPeopleRepository = Objects.requireNonNull(guestApplPeopleRepository);
        this.sideParamValuesRepository = Objects.requireNonNull(sideParamValuesRepository);
    }

    @Override
    protected void execute(List<Cell> row) {
        // Validation alone decides whether the row is touched; a false result still counts as
        // processed in the base loop.
        if (importValidation.validate(row)) {
            try (SyncTransaction transaction = new SyncTransaction()) {
                GuestApplPeopleEntity person = importMapper.mapRowToEntity(row);
                // The returned id ties the side parameter rows to this person, so the person must
                // be saved before filtering.
                int objId = transaction.compute(connection -> guestApplPeopleRepository.save(connection, person));
                List<SideParamValueEntity> filteredSideParams = sideParamImportFilter.importFilter(row, objId, SideParamType.TableId.GUEST_APPLPEOPLE);
                // When the filter keeps nothing, saveAll is not called.
                if (!filteredSideParams.isEmpty()) {
                    transaction.execute(connection -> sideParamValuesRepository.saveAll(connection, filteredSideParams));
                }
                // Nothing is written permanently until this commit; if an earlier step throws
                // SQLException, both the commit and the cache update are skipped.
                transaction.commit();
                importCache.addToPeopleInApplication(person.name(),
                        person.birthDate(), person.docType(), person.docNumber());
            } catch (SQLException e) {
                // Exceptions other than SQLException are not caught here and leave execute, and
                // with it the base run loop.
                Common.logException(e);
                importListener.onLogError(Common.getStr("GuestAppl.Import.Guests.DB.Error", row.get(importRule.nameColumn().index())));
            }
        }
    }
}
