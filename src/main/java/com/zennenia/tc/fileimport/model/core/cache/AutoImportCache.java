/*
 * Caches the state numbers already recorded for one application id and loads the shared
 * side-parameter cache along with them. containsStateNumberInApplication checks a number against
 * the cache, and addToStateNumbersInApplication records a new one. Numbers added during a run
 * therefore count as present in later checks.
 */
package com.zennenia.tc.fileimport.model.core.cache;

import com.zennenia.tc.db.orm.repository.GuestApplCarRepository;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

public class AutoImportCache implements ImportCache {

  public record AutoInApplication(String stateNumber) {}
  @Getter(AccessLevel.PACKAGE)
  private final Set<AutoInApplication> stateNumbersInApplication = new HashSet<>();
  private final GuestApplCarRepository guestApplCarRepository;
  @Getter
  private final SideParamImportCache sideParamImportCache;
  private final int applId;

  public AutoImportCache(SideParamImportCache sideParamImportCache, GuestApplCarRepository guestApplCarRepository, int applId) {
    this.sideParamImportCache = Objects.requireNonNull(sideParamImportCache);
    this.guestApplCarRepository = Objects.requireNonNull(guestApplCarRepository);
    this.applId = applId;
  }

  @Override
  public void load() throws SQLException {
    // Adds to the existing set without clearing it; repeats collapse because the record compares
    // by value.
    loadAutoInApplication();
    sideParamImportCache.load();
  }

  private void loadAutoInApplication() throws SQLException {
    stateNumbersInApplication.addAll(guestApplCarRepository.getAllAutoInApplication(applId));
  }

  public boolean containsStateNumberInApplication(@Nullable String stateNumber) {
    // Null or empty numbers never match. Otherwise it scans for an exact, case-sensitive equal, so
    // abc123 does not match ABC123.
    if (stateNumber == null || stateNumber.isEmpty()) return false;
    for(AutoInApplication auto: stateNumbersInApplication) {
      if (auto.stateNumber().equals(stateNumber)) return true;
    }
    return false;
  }

  public void addToStateNumbersInApplication(String stateNumber) {
    stateNumbersInApplication.add(new AutoInApplication(stateNumber));
  }


}
