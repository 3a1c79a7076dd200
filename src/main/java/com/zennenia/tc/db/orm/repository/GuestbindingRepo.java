/*
 * Inserts a guest binding row through the inherited executeQuery and returns the same object with
 * its new id set.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.orm.entities.Guestbinding;

public class GuestbindingRepo extends Repository {
    public Guestbinding save(Guestbinding guestbinding)
    {
        return executeQuery(connection -> {
            String query = "INSERT INTO GUESTBINDINGS (APPL_ID, CARD_ID, DATECRE, DATEEXP, DOCTYPE, NAME, DOCNAME, BIRTHDATE, SERIES, NUMBER, COMMENT, LPRNUMBER, EMAIL, COMETO) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Binds fourteen values in the column order of the insert; getLrpNumber fills
            // LPRNUMBER.
            connection.update(query,
                    guestbinding.getApplId(),
                    guestbinding.getCardId(),
                    guestbinding.getDateCre(),
                    guestbinding.getDateExp(),
                    guestbinding.getDocType(),
                    guestbinding.getName(),
                    guestbinding.getDocName(),
                    guestbinding.getBirthdate(),
                    guestbinding.getSeries(),
                    guestbinding.getNumber(),
                    guestbinding.getComment(),
                    guestbinding.getLrpNumber(),
                    guestbinding.getEmail(),
                    guestbinding.getComeTo());
            // Read right after the insert on the same connection and written onto the object
            // passed in, so the caller's own instance is changed as well as returned.
            int id = connection.queryLastAutoId("GUESTBINDINGS");
            guestbinding.setId(id);
            return guestbinding;
        });
    }

    @Override
    public Class<?> getType() {
        return GuestbindingRepo.class;
    }
}
