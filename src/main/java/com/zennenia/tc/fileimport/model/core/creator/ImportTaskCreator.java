/*
 * Builds a ready-to-run import task from a config, an import rule, a listener and the queue that
 * the file reader fills. The config's import type picks the branch. AUTO wires car-row pieces
 * around a GuestApplCarRepository. GUESTS wires people-row pieces around a
 * GuestApplPeopleRepository and a DocumentRepo. In each branch the repositories come from the
 * RepositoryProvider singleton, and a fresh SideParamImportCache is wrapped in a type-specific
 * cache keyed by applId. That cache feeds the validator, mapper and side-param filter handed to
 * the task. Nothing is kept between calls, so each task gets its own caches.
 */
package com.zennenia.tc.fileimport.model.core.creator;

import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.GuestApplCarRepository;
import com.zennenia.tc.db.orm.repository.GuestApplPeopleRepository;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.SideParamValuesRepository;
import com.zennenia.tc.fileimport.model.core.ImportListener;
import com.zennenia.tc.fileimport.model.core.ImportMessage;
import com.zennenia.tc.fileimport.model.core.cache.AutoImportCache;
import com.zennenia.tc.fileimport.model.core.cache.GuestImportCache;
import com.zennenia.tc.fileimport.model.core.cache.SideParamImportCache;
import com.zennenia.tc.fileimport.model.core.config.GuestImportConfig;
import com.zennenia.tc.fileimport.model.core.config.ImportConfig;
import com.zennenia.tc.fileimport.model.core.filtering.SideParamImportFilter;
import com.zennenia.tc.fileimport.model.core.importrules.AutoImportRule;
import com.zennenia.tc.fileimport.model.core.importrules.GuestImportRule;
import com.zennenia.tc.fileimport.model.core.importrules.ImportRule;
import com.zennenia.tc.fileimport.model.core.mapping.AutoImportMapper;
import com.zennenia.tc.fileimport.model.core.mapping.GuestImportMapper;
import com.zennenia.tc.fileimport.model.core.mapping.SideParamImportMapper;
import com.zennenia.tc.fileimport.model.core.validation.AutoImportValidator;
import com.zennenia.tc.fileimport.model.core.validation.GuestImportValidator;
import com.zennenia.tc.fileimport.model.core.validation.sideparam.SideParamAutoValidator;
import com.zennenia.tc.fileimport.model.core.validation.sideparam.SideParamGuestValidator;
import com.zennenia.tc.fileimport.model.manager.importtask.AutoImportTask;
import com.zennenia.tc.fileimport.model.manager.importtask.GuestImportTask;
import com.zennenia.tc.fileimport.model.manager.importtask.ImportTask;
import com.zennenia.tc.sideparam.SideParamTypesHolder;

import java.util.concurrent.BlockingQueue;

public class ImportTaskCreator {
    /**
     * For AUTO the rule must be an AutoImportRule, and for GUESTS a GuestImportRule. In both cases
     * the config must be a GuestImportConfig, or the casts throw ClassCastException. The rowQueue
     * is handed unchanged to the task.
     */
    public ImportTask createImportTask(ImportConfig importConfig, ImportRule importRule, ImportListener importListener,
                                       BlockingQueue<ImportMessage> rowQueue) {
        return switch (importConfig.currentImportType()) {
            case AUTO -> createAutoImportTask((AutoImportRule) importRule, (GuestImportConfig) importConfig,
                    importListener, rowQueue);
            case GUESTS -> createGuestImportTask((GuestImportRule) importRule, (GuestImportConfig) importConfig,
                    importListener, rowQueue);
            // Reached only by an enum constant other than AUTO and GUESTS, and ImportTypeEnum
            // declares no others.
            default -> throw new IllegalStateException("No matching condition for import");
        };
    }

    /**
     * Wires the car import: applId from the config scopes both the cache and the mapper, and the
     * state-number column index is handed to the side-param validator.
     */
    private AutoImportTask createAutoImportTask(AutoImportRule autoImportRule, GuestImportConfig guestImportConfig,
                                                ImportListener importListener, BlockingQueue<ImportMessage> rowQueue) {
        PersonalRepo personalRepo =  RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
        GuestApplCarRepository guestApplCarRepository = RepositoryProvider.getInstance().getRepository(
                GuestApplCarRepository.class);
        SideParamValuesRepository sideParamValuesRepository = RepositoryProvider.getInstance().getRepository(SideParamValuesRepository.class);
        // A new cache for each task, built on PersonalRepo; it is passed into AutoImportCache and
        // later reached through getSideParamImportCache().
        SideParamImportCache sideParamImportCache = new SideParamImportCache(personalRepo);
        AutoImportCache autoImportCache = new AutoImportCache(sideParamImportCache, guestApplCarRepository,
                guestImportConfig.applId());
        AutoImportValidator autoImportValidator = new AutoImportValidator(autoImportRule, importListener, autoImportCache);
        AutoImportMapper autoImportMapper = new AutoImportMapper(autoImportRule, guestImportConfig.applId());
        SideParamImportMapper sideParamImportMapper = new SideParamImportMapper(autoImportCache.getSideParamImportCache());
        // The filter checks each side-param rule against the row with SideParamAutoValidator, maps
        // accepted cells with the mapper built above, and resolves param names through the shared
        // SideParamTypesHolder.
        SideParamImportFilter sideParamImportFilter = new SideParamImportFilter(autoImportRule.sideParams(),
                new SideParamAutoValidator(autoImportRule.stateNumberColumn().index(), importListener,
                        autoImportCache.getSideParamImportCache()),
                sideParamImportMapper, SideParamTypesHolder.get());
        return new AutoImportTask(rowQueue, autoImportCache, importListener, autoImportValidator, autoImportMapper,
                sideParamImportFilter, autoImportRule, guestApplCarRepository, sideParamValuesRepository);
    }

    /**
     * Mirrors the car branch for people rows: GuestImportCache also gets DocumentRepo, the mapper
     * gets the cache as well as applId, and the side-param validator gets the name column index
     * instead of the state-number column.
     */
    private GuestImportTask createGuestImportTask(GuestImportRule guestImportRule, GuestImportConfig guestImportConfig,
                                                  ImportListener importListener, BlockingQueue<ImportMessage> rowQueue) {
        GuestApplPeopleRepository guestApplPeopleRepository = RepositoryProvider.getInstance().getRepository(
                GuestApplPeopleRepository.class);
        DocumentRepo documentRepo = RepositoryProvider.getInstance().getRepository(DocumentRepo.class);
        SideParamValuesRepository sideParamValuesRepository = RepositoryProvider.getInstance().getRepository(
                SideParamValuesRepository.class);
        PersonalRepo personalRepo = RepositoryProvider.getInstance().getRepository(PersonalRepo.class);
        SideParamImportCache sideParamImportCache = new SideParamImportCache(personalRepo);
        GuestImportCache guestImportCache = new GuestImportCache(sideParamImportCache, guestApplPeopleRepository,
                documentRepo, guestImportConfig.applId());
        GuestImportValidator guestImportValidator = new GuestImportValidator(guestImportRule, guestImportCache, importListener);
        GuestImportMapper guestImportMapper = new GuestImportMapper(guestImportRule, guestImportCache, guestImportConfig.applId());
        // Unlike the car branch, the SideParamImportMapper is created inline here, using the
        // side-param cache taken from the guest cache.
        SideParamImportFilter sideParamImportFilter = new SideParamImportFilter(guestImportRule.sideParams(),
                new SideParamGuestValidator(guestImportRule.nameColumn().index(), importListener,
                        guestImportCache.getSideParamImportCache()),
                new SideParamImportMapper(guestImportCache.getSideParamImportCache()), SideParamTypesHolder.get());
        return new GuestImportTask(rowQueue, guestImportCache, importListener, guestImportValidator, guestImportMapper,
                sideParamImportFilter, guestImportRule, guestApplPeopleRepository,
                sideParamValuesRepository);
    }

}
