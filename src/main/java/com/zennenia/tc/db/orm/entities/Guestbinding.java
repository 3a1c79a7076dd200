package com.zennenia.tc.db.orm.entities;

import lombok.Getter;
import lombok.Setter;

import java.util.Date;

/**
 * A GUESTBINDINGS row: a guest card issued to a guest of an application, with the guest's
 * document data. id is set once the row is stored.
 */
@Getter
public class Guestbinding {
    /**
     * Only id can change. It is written once the row is stored, and every other field is fixed at
     * construction.
     */
    @Setter
    private int id;
    private final int cardId;
    private final Date dateCre;
    private final Date dateExp;
    private final String docType;
    private final String docName;
    private final String name;
    private final Date birthdate;
    private final String series;
    private final String number;
    private final String email;
    private final String comment;
    private final String lrpNumber;
    private final int applId;
    private final int comeTo;

    /**
     * Arguments are stored as given, without checks. The Date objects are kept by reference, so
     * changing one later also changes this record.
     */
    public Guestbinding(int cardId, Date dateCre, Date dateExp, String docType, String docName, String name,
                        Date birthdate, String series, String number, String email, String comment,
                        String lrpNumber, int applId, int comeTo) {
        this.cardId = cardId;
        this.dateCre = dateCre;
        this.dateExp = dateExp;
        this.docType = docType;
        this.docName = docName;
        this.name = name;
        this.birthdate = birthdate;
        this.series = series;
        this.number = number;
        this.email = email;
        this.comment = comment;
        this.lrpNumber = lrpNumber;
        this.applId = applId;
        this.comeTo = comeTo;
    }
}
