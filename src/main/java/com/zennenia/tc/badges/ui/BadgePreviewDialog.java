/*
 * Previews the chosen employees' badges one at a time, and on OK hands the employees to
 * GenerationDialog and writes an audit record per employee. setEmps loads badge ids for the set,
 * builds a flat list with one entry per positive badgeA or badgeB, and shows the first entry. The
 * scrollbar index picks which entry is rendered, through a PageGenerator in PREVIEW mode. The
 * static isPersonalTab flag must be set before construction, because it decides whether the name
 * strip and chooser button exist; execute sets it, builds the dialog, loads the employees and then
 * shows it.
 */
package com.zennenia.tc.badges.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.badges.generator.GenerateMode;
import com.zennenia.tc.badges.generator.PageGenerator;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.tools.ImagePanel;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.jspecify.annotations.Nullable;

public class BadgePreviewDialog extends TCDialog {
    public static final String LOCALE_TITLE = "BadgePreviewDialog.Title";

    /**
     * Static and read by both the constructor and setEmps; the value from the last execute call
     * stays for the next dialog.
     */
    private static boolean isPersonalTab = true;

    private JPanel topPanel;
    private JLabel namesField;
    private JButton namesButton;
    private ImagePanel imagePanel;
    private JScrollBar scroll;
    private JPanel bottomPanel;
    private JPanel bottomRightPanel;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * One previewable badge, an employee id paired with one of their badge ids, so an employee
     * with two badges appears twice.
     */
    private static class Badge {
        public int empId;
        public int badgeId;

        public Badge(int xEmpId, int xBadgeId) {
            empId = xEmpId;
            badgeId = xBadgeId;
        }
    }

    /**
     * emps is the current selection, handed to the chooser and to OK; badges is the flat list that
     * the scrollbar indexes.
     */
    private Set<Integer> emps = new HashSet<>();
    private ArrayList<Badge> badges = new ArrayList<>();
    /**
     * Last rendered entry, compared by reference so the same entry is not rendered twice in a row.
     */
    private Badge displayedBadge = null;
    private final @Nullable AuditPoint auditPoint;

    private BadgePreviewDialog(JFrame parent, @Nullable AuditPoint dialogButtonAuditPoint) {
        super(parent, Common.getStr(LOCALE_TITLE));
        // May be null, in which case onOkClicked writes no audit records.
        auditPoint = AuditPoint.createNullable(AuditPointType.MODAL, LOCALE_TITLE, dialogButtonAuditPoint);
        setLayout(new BorderLayout());
        if (isPersonalTab) {
            topPanel = new JPanel();
            add(topPanel, BorderLayout.NORTH);
            topPanel.setLayout(new BorderLayout());
            namesField = new JLabel();
            namesField.setBorder(BorderFactory.createLineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
            topPanel.add(namesField, BorderLayout.CENTER);
            namesButton = new JButton(Common.getStr("BadgePreviewDialog.EmpsSelected"));
            topPanel.add(namesButton, BorderLayout.EAST);
            namesButton.addActionListener(e -> onNamesButtonClicked());
        }
        imagePanel = new ImagePanel();
        add(imagePanel, BorderLayout.CENTER);
        scroll = new JScrollBar(JScrollBar.VERTICAL);
        add(scroll, BorderLayout.EAST);
        scroll.addAdjustmentListener(e -> onScrollChanged());
        bottomPanel = new JPanel();
        add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.setLayout(new BorderLayout());
        bottomRightPanel = new JPanel();
        // The bottom-right area uses absolute positioning; 500x80 leaves room for two 200x40
        // buttons at x 0 and 260.
        bottomRightPanel.setPreferredSize(new Dimension(500, 80));
        bottomPanel.add(bottomRightPanel, BorderLayout.EAST);
        bottomRightPanel.setLayout(null);
        okButton = new JButton(Common.getStr("Common.ok"));
        bottomRightPanel.add(okButton);
        okButton.setBounds(0, 20, 200, 40);
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(e -> onOkClicked());
        cancelButton = new JButton(Common.getStr("Common.cancel"));
        bottomRightPanel.add(cancelButton);
        cancelButton.setBounds(260, 20, 200, 40);
        cancelButton.addActionListener(e -> onCancelClicked());
        setSize(800, 600);
        setResizable(true);
        center();
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        okButton.requestFocus();
    }

    private void setEmps(Set<Integer> xEmps) {
        emps = xEmps;
        ArrayList<GenerationDialog.EmpBadgeIds> empBadgeIds = new ArrayList<>();
        // A failed load is logged and leaves the list empty, so the dialog shows no names and no
        // image.
        try {
            empBadgeIds = GenerationDialog.loadBadgeIds(xEmps);
        } catch (Exception xE) {
            Common.logException(xE);
        }
        if (isPersonalTab) {
            StringJoiner sj = new StringJoiner(", ");
            for (GenerationDialog.EmpBadgeIds x : empBadgeIds) {
                // The length check runs before each name is added, so the text can pass 200
                // characters by one name before "..." ends it.
                if (sj.length() > 200) {
                    sj.add("...");
                    break;
                } else {
                    sj.add(x.name);
                }
            }
            namesField.setText(sj.toString());
        }
        badges.clear();
        for (GenerationDialog.EmpBadgeIds x : empBadgeIds) {
            // Only positive ids count as badges, so each employee yields zero, one or two entries.
            if (x.badgeA > 0) {
                badges.add(new Badge(x.empId, x.badgeA));
            }
            if (x.badgeB > 0) {
                badges.add(new Badge(x.empId, x.badgeB));
            }
        }
        // With no entries the image is cleared, with one entry the scrollbar is hidden, and with
        // more the scrollbar steps through them.
        if (badges.size() < 1) {
            scroll.setVisible(false);
            imagePanel.setImage(null);
        } else if (badges.size() == 1) {
            scroll.setVisible(false);
            displayBadge(badges.get(0));
        } else {
            // Value 0, extent 1, minimum 0 and maximum size allow positions 0 to size-1; for
            // example, 3 badges allow 0, 1 and 2.
            scroll.setValues(0, 1, 0, badges.size());
            scroll.setVisible(true);
            displayBadge(badges.get(0));
        }
    }

    private void onScrollChanged() {
        int value = scroll.getValue();
        // Ignores scroll values outside the list, which can happen before any entries are loaded.
        if (value < 0 || value >= badges.size()) {
            return;
        }
        displayBadge(badges.get(value));
    }

    private void displayBadge(Badge badge) {
        if (badge == displayedBadge) {
            return;
        }
        // Clears the old image, then renders only this employee and only this badge id into a
        // preview image.
        imagePanel.setImage(null);
        {
            HashSet<Integer> xPersonal = new HashSet<>();
            xPersonal.add(badge.empId);
            PageGenerator pg = new PageGenerator(this, null, null, xPersonal, null, false);
            pg.setPreviewBadgeId(badge.badgeId);
            pg.generate(GenerateMode.PREVIEW);
            BufferedImage img = pg.getPreviewResultImage();
            imagePanel.setImage(img);
        }
        displayedBadge = badge;
    }

    private void onNamesButtonClicked() {
        PersonalChooserFrame2 xEditorFrame = new PersonalChooserFrame2(this);
        xEditorFrame.setSet(emps);
        if (xEditorFrame.execute()) {
            setEmps(xEditorFrame.getSet());
        }
    }

    private void onOkClicked() {
        // Audit records are written after GenerationDialog.execute returns and this dialog is
        // disposed, one per employee, all in one transaction committed at the end.
        GenerationDialog.execute(this, emps);
        dispose();
        if (auditPoint != null) {
            try (SyncTransaction transaction = new SyncTransaction()) {
                for (int emp : emps) {
                    saveAudit(transaction, auditPoint, emp);
                }
                transaction.commit();
            } catch (SQLException e) {
                // On a database error the commit is skipped, the exception is logged and the user
                // sees an error message.
                Common.logException(e);
                Common.error(this, Common.getStr("Common.errorAccessingDb"));
            }
        }
    }


    private void saveAudit(SyncTransaction transaction, AuditPoint point, int emp) throws SQLException {
        PersonalDataItem item = Database.getPersonalDataHolder().getById(emp);
        // Ids that are not employees get no audit row.
        if (!item.isEmp()) {
            return;
        }
        AuditObject firstObject = AuditObject.of(item);
        AuditDescription description = AuditDescription.of(AuditAction.EMP_BADGE_PRINT, item.name);
        AuditLog auditLog = AuditLog.builder(point, description)
                .firstObject(firstObject)
                .objLink(item.id)
                .build();
        transaction.audit(auditLog);
    }

    private void onCancelClicked() {
        dispose();
    }

    /**
     * Overload without an audit point, so OK writes no audit records.
     */
    public static void execute(JFrame parent, Set<Integer> emps, boolean xIsPersonalTab) {
        execute(parent, null, emps, xIsPersonalTab);
    }

    public static void execute(JFrame parent, @Nullable AuditPoint dialogButtonAuditPoint, Set<Integer> emps, boolean xIsPersonalTab) {
        // Set before construction because the constructor reads it.
        isPersonalTab = xIsPersonalTab;
        BadgePreviewDialog instance = new BadgePreviewDialog(parent, dialogButtonAuditPoint);
        instance.setEmps(emps);
        instance.setVisible(true);
    }
}
