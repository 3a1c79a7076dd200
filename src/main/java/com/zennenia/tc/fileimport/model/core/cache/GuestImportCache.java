/*
 * Caches, for one application id, the documents flagged visible in combo boxes and the people
 * already in that application, and also loads the shared side-parameter cache. Document lookups
 * map a name as written in the file to a cached Document by its local name. Person checks compare
 * whole PersonInApplication records, and addToPeopleInApplication puts new people into the same
 * set so that later checks find them.
 */
package com.zennenia.tc.fileimport.model.core.cache;

import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.repository.DocumentRepo;
import com.zennenia.tc.db.orm.repository.GuestApplPeopleRepository;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

public class GuestImportCache implements ImportCache {

  private final GuestApplPeopleRepository guestApplPeopleRepository;
  private final DocumentRepo documentRepo;
  @Getter(AccessLevel.PACKAGE)
  private final List<Document> documents = new ArrayList<>();
  @Getter(AccessLevel.PACKAGE)
  private final Set<PersonInApplication> peopleInApplication = new HashSet<>();
  @Getter
  private final SideParamImportCache sideParamImportCache;
  private final int applId;

  public GuestImportCache(SideParamImportCache sideParamImportCache, GuestApplPeopleRepository guestApplPeopleRepository, DocumentRepo documentRepo, int applId) {
    this.guestApplPeopleRepository = Objects.requireNonNull(guestApplPeopleRepository);
    this.documentRepo = Objects.requireNonNull(documentRepo);
    this.applId = applId;
    this.sideParamImportCache = Objects.requireNonNull(sideParamImportCache);
  }

  @Override
  public void load() throws SQLException {
    // Each step appends to its collection without clearing it; the document list keeps repeats and
    // the people set does not.
    loadDocuments();
    loadGuestInApplication();
    sideParamImportCache.load();
  }

  private void loadDocuments(){
    // Keeps only documents whose getIsVisibleInComboBoxes flag is true.
    documents.addAll(documentRepo.getDocuments().stream()
      .filter(Document::getIsVisibleInComboBoxes)
      .toList());
  }

  /// @param localName Наименование документа в файле
  /// @return автоматически подходящий по маппингу документ
  public @Nullable Document getDocumentByLocalName(String localName) {
    // Returns the first document whose local name equals the argument exactly; later duplicates
    // are never reached.
    for (Document document : documents) {
      if (document.getLocalName().equals(localName)) {
        return document;
      }
    }
    return null;
  }

  /// @param localName Наименование документа в файле
  /// @return наименование из заданного в файле гостя
  public String getDocumentNameByLocalName(String localName) {
    Document document = getDocumentByLocalName(localName);
    // An unmatched local name yields an empty string rather than null.
    if(document != null) return document.getName();
    return "";
  }

  /// @param localName Наименование документа в файле
  /// @return подходит ли запись из файла по маппингу
  public boolean containsDocumentByLocalName(String localName) {
    // The lookup returns null when nothing matches, and the list holds no null because the filter
    // would throw on one, so the result is false. A match is an element of the list, so the result
    // is true.
    return documents.contains(getDocumentByLocalName(localName));
  }

  private void loadGuestInApplication() throws SQLException {
    peopleInApplication.addAll(guestApplPeopleRepository.getPeopleInApplication(applId));
  }

  public boolean containsPersonInPeopleApplication(GuestImportCache.PersonInApplication person) {
    // Record equality compares all four fields, so the same name with another birth date or
    // document number counts as a different person.
    return peopleInApplication.contains(person);
  }

  public void addToPeopleInApplication(String name, @Nullable Date birthDate, String docType, String docNumber) {
    peopleInApplication.add(new GuestImportCache.PersonInApplication(name, birthDate, docType, docNumber));
  }

  public record PersonInApplication(String name, @Nullable Date birthDate, String docType, String docNumber) {}


}
