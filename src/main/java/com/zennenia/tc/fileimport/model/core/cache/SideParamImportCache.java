/*
 * Loads all available personal entries, each an id, a type tag and a name, and resolves a name to
 * an id within one type.
 */
package com.zennenia.tc.fileimport.model.core.cache;

import com.zennenia.tc.db.orm.repository.PersonalRepo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Кэш общих сторонних данных импорта.
 * */
public class SideParamImportCache implements ImportCache {

  private final PersonalRepo personalRepo;
  @Getter(AccessLevel.PACKAGE)
  private final List<PersonalDTOForImport> allAvailPersonal = new ArrayList<>();

  public SideParamImportCache(PersonalRepo personalRepo) {
    this.personalRepo = Objects.requireNonNull(personalRepo);
  }

    @Override
    public void load() throws SQLException {
      // Appends to the list without clearing it, so each call adds the full result again.
      this.allAvailPersonal.addAll(personalRepo.getAllAvailPersonal());
    }


  public int getEmpIdByName(String empName){
    // Returns the id of the first entry with this exact name and type EMP, or -1 if none matches;
    // getDepIdByName does the same for type DEP.
    for(PersonalDTOForImport dto: allAvailPersonal){
      if (dto.name().equals(empName) && dto.type().equals("EMP")) {
        return dto.id();
      }
    }
    return -1;
  }

  public int getDepIdByName(String depName){
    for(PersonalDTOForImport dto: allAvailPersonal){
      if (dto.name().equals(depName) && dto.type().equals("DEP")) {
        return dto.id();
      }
    }
    return -1;
  }

  public record PersonalDTOForImport(int id, String type, String name) {}
}
