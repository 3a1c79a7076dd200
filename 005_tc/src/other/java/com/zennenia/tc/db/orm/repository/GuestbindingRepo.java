/*
 * Stores and looks up guest card bindings in GUESTBINDINGS, running each operation as a lambda
 * that the inherited executeQuery calls with a SqlConnection.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.orm.entities.Guestbinding;

import java.sql.ResultSet;

public class GuestbindingRepo extends Repository {

    public Guestbinding save(Guestbinding guestbinding) {
        return executeQuery((SqlConnection connection) -> {
            String query =
                    "INSERT INTO GUESTBINDINGS (APPL_ID, CARD_ID, DATECRE, DATEEXP, DOCTYPE, NAME, DOCNAME, BIRTHDATE, SERIES, NUMBER, COMMENT, LPRNUMBER, EMAIL, COMETO) "
                            +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Values are bound in the same order as the fourteen columns listed above, so adding
            // or moving a column means changing both the list and this argument order.
            connection.update(query, guestbinding.getApplId(),
                    guestbinding.getCardId(), guestbinding.getDateCre(),
                    guestbinding.getDateExp(), guestbinding.getDocType(),
                    guestbinding.getName(),
                    guestbinding.getDocName(), guestbinding.getBirthdate(),
                    guestbinding.getSeries(),
                    guestbinding.getNumber(), guestbinding.getComment(),
                    guestbinding.getLrpNumber(),
                    guestbinding.getEmail(), guestbinding.getComeTo());
            // Runs after the insert on the same connection to read the id just generated for
            // GUESTBINDINGS. The caller's object receives that id and is itself returned.
            int id = connection.queryLastAutoId("GUESTBINDINGS");
            guestbinding.setId(id);
            return guestbinding;
        });
    }

    public boolean hasGuestCardBeenIssued(int guestCardId) {
        return (boolean) executeQuery((SqlConnection connection) -> {
            // A binding counts as issued while its DATEFIN is still NULL. Any such row for the
            // card makes rs.next() return true.
            String query = "SELECT ID FROM GUESTBINDINGS WHERE CARD_ID = ? AND DATEFIN IS NULL";
            try (ResultSet rs = connection.query(query, guestCardId)) {
                return rs.next();
            }
        });
    }

    @Override
    public Class<?> getType() {
        return GuestbindingRepo.class;
    }
}
