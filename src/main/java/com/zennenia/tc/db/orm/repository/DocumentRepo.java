/*
 * Keeps the DOCUMENTS table and an in-memory snapshot in step. getDocuments reloads the snapshot
 * from the table, and getById and setDocuments work only against that snapshot, so getDocuments
 * must have run for them to see current rows. For default documents the stored NAME is a
 * document-type name and the display name comes from DocType.fromString; for other documents both
 * names are the same. getByName, createDocument, updateDocument, deleteDocument and
 * isVisibleDocumentInComboBoxes go straight to the database and leave the snapshot unchanged.
 */
package com.zennenia.tc.db.orm.repository;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.tools.Changes;
import com.zennenia.tc.tools.editor.IncompleteEntityException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Repository for Document entity
 */
public class DocumentRepo extends Repository {

    /**
     * Snapshot filled only by getDocuments. setDocuments uses it as the base when it diffs against
     * the caller's list.
     */
    private final List<Document> data = new ArrayList<>();

    @Override
    public Class<?> getType() {
        return DocumentRepo.class;
    }

    /**
     * Searches the snapshot in order. A missing id throws NullPointerException instead of
     * returning null.
     */
    public Document getById(int id) {
        for (Document document : data) {
            if (document.id == id)
                return document;
        }
        throw new NullPointerException("Document is not found");
    }

    public Document getByName(String name) {
        // The name is embedded as a quoted literal with single quotes doubled. String.valueOf
        // turns a null name into 'null'.
        String query = "SELECT ID, NAME, IS_DEFAULT, IS_VISIBLE_IN_COMBOBOXES FROM DOCUMENTS WHERE NAME='" + String.valueOf(name).replace("'", "''") + "'";
        try (ResultSet sqlRes = SqlConnection.staticQuery(query)) {
            if (sqlRes.next()) {
                boolean isDefault = sqlRes.getBoolean("IS_DEFAULT");
                // Default rows get their display name from DocType, other rows reuse the stored
                // name. If the row is missing or the read fails, the method returns null, and only
                // a failure is logged.
                return new Document(sqlRes.getInt("ID"), name, sqlRes.getBoolean("IS_DEFAULT"),
                        isDefault ? DocType.fromString(name).toString() : name,
                        sqlRes.getBoolean("IS_VISIBLE_IN_COMBOBOXES"));
            }
        } catch (IncompleteEntityException | SQLException e) {
            Common.logException(e);
        }
        return null;
    }

    public Document createDocument(Document document) {
        // The insert and queryLastAutoId run in the same callback, so the id read back belongs to
        // this insert. A null id is treated as a failed insert.
        Integer documentId = executeQuery(sqlConnection -> {
            sqlConnection.update("INSERT INTO DOCUMENTS (NAME, IS_DEFAULT, IS_VISIBLE_IN_COMBOBOXES) VALUES (?, ?, ?)",
                    document.name, document.isDefault, document.isVisibleInComboBoxes);
            return sqlConnection.queryLastAutoId("DOCUMENTS");
        });
        if (documentId == null)
            return null;
        try {
            return new Document(documentId, document.name, document.isDefault, document.localName, document.isVisibleInComboBoxes);
        } catch (IncompleteEntityException e) {
            Common.logException(e);
            return null;
        }
    }

    public void  deleteDocument(Document document) {
        executeUpdateQuery(sqlConnection -> sqlConnection.update("DELETE FROM DOCUMENTS WHERE ID = " + document.id));
    }


    public void updateDocument(Document document) {
        executeUpdateQuery(sqlConnection -> {
            // Non-default documents write localName into NAME, while default ones keep their fixed
            // name. IS_DEFAULT is never changed by an update.
            sqlConnection.update("UPDATE DOCUMENTS SET NAME = ?, IS_VISIBLE_IN_COMBOBOXES = ? WHERE ID = ?",
                    document.isDefault ? document.name : document.localName,
                    document.isVisibleInComboBoxes, document.id);
        });
    }

    public List<Document> getDocuments() {
        // The snapshot is cleared first, so a read that fails partway leaves it only partly
        // filled. The caller gets a copy of the list, so adding or removing entries does not
        // change the snapshot, though the Document objects are shared.
        data.clear();
        try {
            ResultSet sqlRes = SqlConnection.staticQuery("SELECT ID, NAME, IS_DEFAULT, IS_VISIBLE_IN_COMBOBOXES FROM DOCUMENTS");
            while (sqlRes.next()) {
                boolean isDefault = sqlRes.getBoolean("IS_DEFAULT");
                String name = sqlRes.getString("NAME");
                data.add(new Document(sqlRes.getInt("ID"), name, isDefault,
                        isDefault ? DocType.fromString(name).toString() : name,
                        sqlRes.getBoolean("IS_VISIBLE_IN_COMBOBOXES")));
            }
        } catch (IncompleteEntityException | SQLException e) {
            Common.logException(e);
        }
        return new ArrayList<>(data);
    }

    public void setDocuments(List<Document> documents) {
        // Rows are matched by id against the snapshot. This method does not refresh the snapshot
        // afterwards, so call getDocuments before another setDocuments or the same changes are
        // computed again.
        Changes<Document> changes = Changes.getChanges(data, documents, (t1,t2) -> t1.id.equals(t2.id));
        // One pooled connection serves every statement and is released in finally. The first
        // SQLException stops the remaining statements, then it is logged and shown to the user.
        SqlConnection connection = SqlPool.alloc();
        try {
            for (int i = 0; i < changes.toAdd.size(); i++) {
                connection.update("INSERT INTO DOCUMENTS (NAME, IS_DEFAULT, IS_VISIBLE_IN_COMBOBOXES) VALUES (?, ?, ?)",
                        changes.toAdd.get(i).isDefault ? changes.toAdd.get(i).name : changes.toAdd.get(i).localName,
                        changes.toAdd.get(i).isDefault, changes.toAdd.get(i).isVisibleInComboBoxes);
            }
            if (!changes.toRemove.isEmpty()) {
                // For removed ids 3 and 7 this builds "(3,7)", which is appended directly after
                // IN.
                String idsString = changes.toRemove.stream()
                        .map(i -> String.valueOf(i.id))
                        .collect(Collectors.joining(",", "(", ")"));
                connection.update("DELETE FROM DOCUMENTS WHERE ID IN" + idsString);
            }
            if (!changes.toChange.isEmpty()) {
                for (int i = 0; i < changes.toChange.size(); i++) {
                    connection.update("UPDATE DOCUMENTS SET NAME = ?, IS_VISIBLE_IN_COMBOBOXES = ?" +
                                    " WHERE ID = ?",
                            changes.toChange.get(i).isDefault ? changes.toChange.get(i).name : changes.toChange.get(i).localName,
                            changes.toChange.get(i).isVisibleInComboBoxes, changes.toChange.get(i).id);
                }
            }
        } catch (SQLException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + e);
        } finally {
            SqlPool.release(connection);
        }
    }


    /**
     * Looks the row up by the enum constant name, which is what default documents store as NAME. A
     * null result from executeQuery counts as not visible.
     */
    public boolean isVisibleDocumentInComboBoxes(DocType docType) {
        Boolean visible = executeQuery(sqlConnection -> {
            ResultSet result = sqlConnection.query("SELECT IS_VISIBLE_IN_COMBOBOXES FROM DOCUMENTS WHERE NAME=?", docType.name());
            result.next();
            return result.getBoolean(1);
        });
        return visible != null && visible;
    }
}
