/*
 * Shows the names of images attached to one owner (an employee or a guest binding) in a read-only
 * field, with a button that opens a dialog to edit them, and stores new images. setObjID picks the
 * owner and reloads the names from PERSONALIMG in ORDER_IDX order; the button opens
 * AttachedImgDialog for that owner and reloads the names once the dialog's execute returns.
 * addImage stores the resized image in IMGDATA and links it through a new PERSONALIMG row, all in
 * one transaction. An audit record is written only for PERSON owners that have an audit point.
 * objID stays 0 until setObjID is called.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditField;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.audit.entity.AuditValuesMap;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import lombok.Setter;

import org.jspecify.annotations.Nullable;

public class AttachedImgPanel extends JPanel {
    public static final String LOCALE_CHANGE = "PersonalTab.Edit.AttachedImg.Cha";

    /**
     * Each constant gives the PERSONALIMG column that holds the owner id. That column name is used
     * in every query here and is also passed to the dialog.
     */
    public enum AttachObjType {
        PERSON {
            @Override
            public String getIdField() {
                return "EMP_ID";
            }
        },
        GUEST_BINDING {
            @Override
            public String getIdField() {
                return "GB_ID";
            }
        };

        public abstract String getIdField();
    }

    protected JTextField label;
    protected JButton button;
    /**
     * Owner id matched against the column of objType; the button and the instance addImage always
     * use its current value.
     */
    protected int objID;
    @Setter
    private boolean isImgDialogEditable;
    private AttachObjType objType;

    protected AttachObjType attachObjType;

    /**
     * Parent for the button's audit point and the point used when auditing added images; it is
     * null when the one-argument constructor is used.
     */
    private final @Nullable AuditPoint auditPoint;

    /**
     * Swing does not pass the enabled state on to child components, so the button is switched
     * here; the field is read-only either way.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.button.setEnabled(enabled);
    }

    public AttachedImgPanel(AttachObjType attachObjType) {
        this(null, attachObjType);
    }

    /**
     * The layout is null, so all bounds are absolute. A PERSON owner gets a 365-px field at x=0,
     * other owners a 170-px field at x=5, and the 100-px button sits right after the field.
     */
    public AttachedImgPanel(@Nullable AuditPoint parenPanelAuditPoint, AttachObjType attachObjType) {
        this.auditPoint = parenPanelAuditPoint;
        this.setLayout(null);
        setOpaque(false);
        this.isImgDialogEditable = true;
        objType = attachObjType;
        if (attachObjType == AttachObjType.PERSON) {
            this.label = new JTextField(" ");
            this.label.setEditable(false);
            this.label.setBounds(0, 0, 365, 20);
            this.label.setHorizontalAlignment(SwingConstants.LEFT);
            add(this.label);
            this.button = new JButton(Common.getStr("PersonalTab.Edit.AttachedImg.Cha"));
            this.button.setBounds(365, 0, 100, 20);
        } else {
            this.label = new JTextField(" ");
            this.label.setEditable(false);
            this.label.setBounds(5, 0, 170, 20);
            this.label.setHorizontalAlignment(SwingConstants.LEFT);
            add(this.label);
            this.button = new JButton(Common.getStr("PersonalTab.Edit.AttachedImg.Cha"));
            this.button.setBounds(175, 0, 100, 20);
        }
        // After the dialog's execute returns, the names are read again so changes made in the
        // dialog show up in the field.
        this.button.addActionListener(e -> {
            AuditPoint ap = AuditPoint.createNullable(AuditPointType.BUTTON, LOCALE_CHANGE, auditPoint);
            AttachedImgDialog xAttachedImgDialog = new AttachedImgDialog(ap, MainWindow.get(), objID, objType.getIdField());
            xAttachedImgDialog.execute(isImgDialogEditable);
            updateImgNamesLabel();
        });
        add(this.button);
        this.attachObjType = attachObjType;
    }

    public void setObjID(int objID) {
        this.objID = objID;
        updateImgNamesLabel();
    }

    /**
     * Joins the owner's image names with ", " in ORDER_IDX order. Rows "a" and "b" give "a, b, ",
     * which is trimmed to "a, b"; no rows gives the localized "none" text. The field is set to "0"
     * first, so after a database error it shows 0, and the connection is released in finally on
     * both paths.
     */
    private void updateImgNamesLabel() {
        SqlConnection xSqlConnection = null;

        try {
            StringBuffer imgNames = new StringBuffer();
            label.setText(Integer.toString(0));

            xSqlConnection = SqlPool.alloc();
            ResultSet xSqlRes = xSqlConnection.query(
                    "SELECT NAME FROM PERSONALIMG WHERE " + objType.getIdField() + "=" + objID + " ORDER BY ORDER_IDX");
            while (xSqlRes.next()) {
                imgNames.append(xSqlRes.getString("NAME"));
                imgNames.append(", ");
            }
            if (imgNames.length() > 2) {
                imgNames.setLength(imgNames.length() - 2);
            } else if (imgNames.length() == 0) {
                imgNames.append(Common.getStr("PersonalTab.Edit.AttachedImgPanel.None"));
            }

            label.setText(imgNames.toString());
        } catch (Exception xE) {
            xE.printStackTrace();
            Common.error(MainWindow.get(),
                    "updateImgCount: " + Common.getStr("Common.errorAccessingDb") + ": " + xE);
            return;
        } finally {
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /**
     * Uses this panel's audit point and current owner, then refreshes the names shown.
     */
    public void addImage(java.awt.Image image, String imageName) {
        addImageImpl(this.auditPoint, objType, objID, image, imageName);
        updateImgNamesLabel();

    }

    /**
     * Passes no audit point, so no audit record is written, and no panel field is refreshed.
     */
    public static void addImage(AttachObjType objType, int objId, java.awt.Image image, String imageName) {
        addImageImpl(null, objType, objId, image, imageName);
    }

    /**
     * Every step runs inside one SyncTransaction, and commit is reached only if all of them
     * succeed. Any exception is printed and shown as a database error instead of being thrown.
     */
    private static void addImageImpl(@Nullable AuditPoint auditPoint, AttachObjType objType, int objId, java.awt.Image image, String imageName) {
        int nextOrderIdx = 0;
        try (SyncTransaction transaction = new SyncTransaction()) {
            ResultSet xSqlRes = transaction.compute(connection -> connection.query("SELECT MAX(ORDER_IDX) AS R FROM PERSONALIMG WHERE " + objType.getIdField() + "=" + objId));
            // MAX returns one row. With no images it is SQL NULL, which getInt reads as 0, so the
            // index is 1; with a current maximum of 3 the new index is 4.
            nextOrderIdx = xSqlRes.next() ? xSqlRes.getInt("R") + 1 : 1;

            // The image is scaled to fit within 1920×1920 before its bytes are stored.
            byte[] imgData = new SQLImage(image)
                    .resizeToFit(new java.awt.Dimension(1920, 1920))
                    .getRaster();
            transaction.update("INSERT INTO IMGDATA (DATA) VALUES (?) ", imgData);
            int imgDataId = transaction.compute(connection -> connection.queryLastAutoId("IMGDATA"));
            transaction.update(String.format("INSERT INTO PERSONALIMG (ORDER_IDX,%s,NAME,IMGDATA_ID) VALUES (%d,%d,?,?)", objType.getIdField(), nextOrderIdx, objId),
                    imageName, imgDataId);
            // GUEST_BINDING owners pass null here, so saveAddAudit returns without writing a
            // record for them.
            saveAddAudit(transaction, objType == AttachObjType.PERSON ? auditPoint : null, objId, imageName);

            transaction.commit();
        } catch (Exception xE) {
            xE.printStackTrace();
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb") + ": " + xE);
        }
    }

    /**
     * Records the image name as the new attachment value, linked to the owner id. The record goes
     * through the caller's transaction, so it is committed together with the inserts.
     */
    private static void saveAddAudit(SyncTransaction transaction, @Nullable AuditPoint addAuditPoint, int objId, String imageName) throws SQLException {
        if (addAuditPoint == null) {
            return;
        }

        // The owner is looked up as a personal data item by id, so the audit record is built as
        // for an employee; only PERSON owners get here with an audit point.
        PersonalDataItem item = Database.getPersonalDataHolder().getById(objId);
        var object = AuditObject.of(item);
        var description = AuditDescription.of(AuditAction.EMP_ATTACHMENT_ADD, item.name, imageName);
        var newValues = new AuditValuesMap();
        newValues.add(AuditField.EMP_ATTACHMENT, imageName);
        var auditLog = AuditLog.builder(addAuditPoint, description)
                .newValues(newValues)
                .firstObject(object)
                .objLink(objId)
                .build();

        transaction.audit(auditLog);
    }
}
