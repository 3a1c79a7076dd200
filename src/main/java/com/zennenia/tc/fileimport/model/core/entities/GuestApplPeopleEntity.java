/*
 * Holds one imported person record under an applId: type, empId, name, an optional birth date,
 * document fields, comment and email.
 */
package com.zennenia.tc.fileimport.model.core.entities;

import java.sql.Date;

import org.jspecify.annotations.Nullable;

public record GuestApplPeopleEntity(int applId, String type, int empId, String name, @Nullable Date birthDate,
                                    String docType, String docName, String docNumber,
                                    String comment, String email) {
}
