/*
 * Shows one device's current firmware model and revision beside those of a candidate McuFile, and
 * asks whether to update that device. The constructor places every component at fixed coordinates,
 * fills in the values, and chooses a warning text by comparing the two models and revisions.
 * Depending on that comparison it may disable the Update button. The static execute method builds
 * and shows the dialog, then returns the shared Decision object. Each of the three button handlers
 * writes the checkbox states and its own two flags into that object before disposing the dialog.
 */
package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.unit1.fw.BoardVariantInfo;
import com.zennenia.tc.unit1.fw.ControllerInfo;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.McuFile;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class UpdateCodeActionDialog extends TCDialog {

    /**
     * Mutable result object handed back to the caller of execute. Its setters are package-private
     * except setCancelAll, so mostly this dialog's own handlers fill it in.
     */
    static class Decision {
        private boolean saveMemory;
        private boolean saveDecision;
        private boolean updateCurrentDevice;
        private boolean cancelAll;

        public boolean isSaveMemory() {
            return saveMemory;
        }

        public boolean isSaveDecision() {
            return saveDecision;
        }

        public boolean isUpdateCurrentDevice() {
            return updateCurrentDevice;
        }

        public boolean isCancelAll() {
            return cancelAll;
        }

        Decision(boolean saveMemory, boolean saveDecision, boolean updateCurrentDevice, boolean cancelAll) {
            this.saveMemory = saveMemory;
            this.saveDecision = saveDecision;
            this.updateCurrentDevice = updateCurrentDevice;
            this.cancelAll = cancelAll;
        }

        void setSaveMemory(boolean saveMemory) {
            this.saveMemory = saveMemory;
        }

        void setSaveDecision(boolean saveDecision) {
            this.saveDecision = saveDecision;
        }

        void setUpdateCurrentDevice(boolean updateCurrentDevice) {
            this.updateCurrentDevice = updateCurrentDevice;
        }

        public void setCancelAll(boolean cancelAll) {
            this.cancelAll = cancelAll;
        }
    }

    private final JLabel apField;
    private final JLabel currentModelField;
    private final JLabel currentVersionField;
    private final JLabel newModelField;
    private final JLabel newVersionField;
    private final JLabel newDateField;
    private final JTextArea commentTextArea;
    private final JCheckBox saveMemoryCheck;
    private final JCheckBox applyToAllCheck;
    /**
     * Starting values: no memory save, apply-to-all on, no update, no cancel-all. If the dialog
     * closes without any button being pressed, execute returns exactly these values, so the caller
     * sees a plain skip with saveDecision still true.
     */
    private final UpdateCodeActionDialog.Decision decision = new UpdateCodeActionDialog.Decision(
            false,
            true,
            false,
            false
    );

    /**
     * The layout is null, so every component is positioned with setBounds and the dialog height is
     * computed by hand from the running y coordinate. A newController value of true hides the
     * comment panel and skips the whole comparison, leaving Update always enabled.
     */
    public UpdateCodeActionDialog(Window xOwner, int iDevice, int iCurrentBranch, int iCurrentSubBranch, int iCurrentRevision, McuFile xMcuFile, boolean newController) {
        super(xOwner, Common.getStr("Unit1.UpdateCodeActionDialog.Title"));
        setResizable(false);
        setLayout(null);

        // Running top edge for the next row. Each block adds its own height plus a 5-pixel gap.
        int y = 15;

        JLabel xApLabel = new JLabel(Common.getStr("Unit1.UpdateCodeActionDialog.ApLabel"));
        add(xApLabel);
        xApLabel.setBounds(10, y, 100, 20);
        apField = new JLabel();
        apField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        add(apField);
        apField.setBounds(110, y, 100, 20);

        y += 25;

        JPanel xCurrentStatePanel = new JPanel();
        xCurrentStatePanel.setBorder(new TitledBorder(Common.getStr("Unit1.UpdateCodeActionDialog.CurrentState")));
        add(xCurrentStatePanel);
        xCurrentStatePanel.setBounds(10, y, 570, 80);
        xCurrentStatePanel.setLayout(null);

        JLabel xCurrentModelLabel = new JLabel(Common.getStr("Unit1.UpdateCodeActionDialog.CurrentState.ModelLabel"));
        xCurrentStatePanel.add(xCurrentModelLabel);
        xCurrentModelLabel.setBounds(10, 20, 320, 20);
        currentModelField = new JLabel();
        currentModelField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        xCurrentStatePanel.add(currentModelField);
        currentModelField.setBounds(260, 20, 300, 20);
        JLabel xCurrentVersionLabel = new JLabel(Common.getStr("Unit1.UpdateCodeActionDialog.CurrentState.RevLabel"));
        xCurrentStatePanel.add(xCurrentVersionLabel);
        xCurrentVersionLabel.setBounds(10, 45, 320, 20);
        currentVersionField = new JLabel();
        currentVersionField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        xCurrentStatePanel.add(currentVersionField);
        currentVersionField.setBounds(260, 45, 300, 20);

        // getHeight returns 80 here only because setBounds already sized the panel; with no layout
        // manager nothing else would size it. Starting from y = 40, this gives 40 + 80 + 5 = 125
        // for the next panel.
        y += xCurrentStatePanel.getHeight() + 5;

        JPanel xNewStatePanel = new JPanel();
        xNewStatePanel.setBorder(new TitledBorder(Common.getStr("Unit1.UpdateCodeActionDialog.New")));
        add(xNewStatePanel);
        xNewStatePanel.setBounds(10, y, 570, 105);
        xNewStatePanel.setLayout(null);

        JLabel xNewModelLabel = new JLabel(Common.getStr("Unit1.UpdateCodeActionDialog.New.ModelLabel"));
        xNewStatePanel.add(xNewModelLabel);
        xNewModelLabel.setBounds(10, 20, 320, 20);
        newModelField = new JLabel();
        newModelField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        xNewStatePanel.add(newModelField);
        newModelField.setBounds(260, 20, 300, 20);
        JLabel xNewVersionLabel = new JLabel(Common.getStr("Unit1.UpdateCodeActionDialog.New.RevLabel"));
        xNewStatePanel.add(xNewVersionLabel);
        xNewVersionLabel.setBounds(10, 45, 320, 20);
        newVersionField = new JLabel();
        newVersionField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        xNewStatePanel.add(newVersionField);
        newVersionField.setBounds(260, 45, 300, 20);
        JLabel xNewDateLabel = new JLabel(Common.getStr("Unit1.UpdateCodeActionDialog.New.DateLabel"));
        xNewStatePanel.add(xNewDateLabel);
        xNewDateLabel.setBounds(10, 70, 320, 20);
        newDateField = new JLabel();
        newDateField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        xNewStatePanel.add(newDateField);
        newDateField.setBounds(260, 70, 300, 20);

        y += xNewStatePanel.getHeight() + 5;

        JPanel xCommentPanel = new JPanel();
        xCommentPanel.setBorder(new TitledBorder(Common.getStr("Unit1.UpdateCodeActionDialog.Comment")));
        // The panel is sized and filled even for a new controller, but it is added to the dialog
        // and counted in y only in the branch below.
        xCommentPanel.setBounds(10, y, 570, 200);
        xCommentPanel.setLayout(new BorderLayout());

        // The area is read-only and wraps at word boundaries. It takes the panel's background so
        // it reads as a message, and uses the error foreground colour for the warning texts.
        commentTextArea = new TextAreaWithContextMenu();
        xCommentPanel.add(commentTextArea, BorderLayout.CENTER);
        commentTextArea.setEditable(false);
        commentTextArea.setLineWrap(true);
        commentTextArea.setWrapStyleWord(true);
        commentTextArea.setBackground(xCommentPanel.getBackground());
        commentTextArea.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());

        // For an existing controller y grows by 205, from 235 to 440. For a new controller the
        // comment block takes no space, and after the extra 10 the buttons sit at 245 instead of
        // 450.
        if (!newController) {
            add(xCommentPanel);
            y += xCommentPanel.getHeight() + 5;
        }
        y += 10;

        JButton xUpdateButton = new JButton(Common.getStr("Unit1.UpdateCodeActionDialog.Action.Update"));
        add(xUpdateButton);
        xUpdateButton.setBounds(10, y, 250, 30);
        xUpdateButton.addActionListener(e -> onUpdateClick());

        JButton xSkipButton = new JButton(Common.getStr("Unit1.UpdateCodeActionDialog.Action.CancelThis"));
        add(xSkipButton);
        xSkipButton.setBounds(330, y, 250, 30);
        xSkipButton.addActionListener(e -> onSkipClick());

        JButton xCancelAllButton = new JButton(Common.getStr("Unit1.UpdateCodeActionDialog.Action.CancelAll"));
        add(xCancelAllButton);
        // Cancel All sits 35 pixels under Skip in the same column, so the next y step of 75 clears
        // both button rows.
        xCancelAllButton.setBounds(330, y + 35, 250, 30);
        xCancelAllButton.addActionListener(e -> onCancelAllClick());

        y += 75;

        saveMemoryCheck = new JCheckBox(Common.getStr("Unit1.UpdateCodeActionDialog.Action.SaveMemory"));
        add(saveMemoryCheck);
        saveMemoryCheck.setBounds(10, y, 580, 20);
        y += 20;
        applyToAllCheck = new JCheckBox(Common.getStr("Unit1.UpdateCodeActionDialog.Action.ApplyToAll"));
        add(applyToAllCheck);
        applyToAllCheck.setBounds(10, y, 550, 20);

        y += 20;

        // y already points past the last checkbox row, and 40 more pixels are added below it. For
        // an existing controller y ends at 565, giving a 600 by 605 dialog; for a new controller
        // it ends at 340, giving 600 by 380.
        setSize(600, (y + 40));

        center();

        String expStr = Common.getStr("Unit1.UpdateCodeActionDialog.Experemental");

        apField.setText(Integer.toString(iDevice));

        currentModelField.setText(formatMCUDeviceName(iCurrentBranch, iCurrentSubBranch));
        // Revision 0 is never passed to parseSwRevision; it is shown as the experimental label
        // instead. The same rule applies to the new revision below.
        currentVersionField.setText(iCurrentRevision == 0 ? expStr : Common.parseSwRevision(iCurrentRevision));

        newModelField.setText(formatMCUDeviceName(xMcuFile.getBranch(), xMcuFile.getSubBranch()));
        newVersionField.setText(xMcuFile.getRevision() == 0 ? expStr : Common.parseSwRevision(xMcuFile.getRevision()));
        newDateField.setText(xMcuFile.getRevisionDate());

        // Decision tree, checked in this order: a different branch or sub-branch blocks the
        // update; a new revision of 0 warns as experimental; then newer, older and equal are told
        // apart. Only a different model, or an older revision with downgrades disabled, disables
        // Update.
        if (!newController) {
            // Both branch and sub-branch must match. For example, the same branch with sub-branch
            // 1 against 2 still counts as a different model and blocks the update.
            if ((iCurrentBranch != xMcuFile.getBranch()) || (iCurrentSubBranch != xMcuFile.getSubBranch())) {
                // Different device
                commentTextArea.setText(Common.getStr("Unit1.UpdateCodeActionDialog.Comment.DiffModel"));
                // Disabling Update while forcing save-memory on and locking it means Skip or
                // Cancel All will always report saveMemory as true for a mismatched model.
                xUpdateButton.setEnabled(false);
                saveMemoryCheck.setEnabled(false);
                saveMemoryCheck.setSelected(true);
            } else {
                // This test comes before any numeric comparison, so an experimental image is never
                // labelled older, even though 0 is below every real revision. It also applies when
                // the current revision is 0 as well.
                if (xMcuFile.getRevision() == 0) {
                    // New revision is experimental
                    commentTextArea.setText(String.format(
                            "%s\n\n%s", // Format string
                            Common.getStr("Unit1.UpdateCodeActionDialog.Comment.NewIsZero"),
                            Common.getStr("Unit1.UpdateCodeActionDialog.Comment.Warning")
                    ));
                } else {
                    // Example: current 5 and new 7 gives the newer-version warning, and Update
                    // stays enabled.
                    if (iCurrentRevision < xMcuFile.getRevision()) {
                        // New revision is newer
                        commentTextArea.setText(String.format(
                                "%s\n\n%s", // Format string
                                Common.getStr("Unit1.UpdateCodeActionDialog.Comment.NewGtCur"),
                                Common.getStr("Unit1.UpdateCodeActionDialog.Comment.Warning")
                        ));
                    } else {
                        // Example: current 7 and new 5 reaches this branch. The outcome then
                        // depends only on the AllowMcuDowngrade setting.
                        if (iCurrentRevision > xMcuFile.getRevision()) {
                            // New revision is older; downgrade only if configured
                            if (Configuration.get().getValueBoolean("AllowMcuDowngrade")) {
                                // Downgrade allowed: the older-version text plus the common
                                // warning is shown, and Update stays enabled.
                                commentTextArea.setText(String.format(
                                        "%s\n\n%s", // Format string
                                        Common.getStr("Unit1.UpdateCodeActionDialog.Comment.NewLtCur"),
                                        Common.getStr("Unit1.UpdateCodeActionDialog.Comment.Warning")
                                ));
                            } else {
                                // Downgrade not allowed: only the disabled-downgrade text is
                                // shown, without the common warning appended.
                                commentTextArea.setText(
                                        Common.getStr("Unit1.UpdateCodeActionDialog.Comment.NewLtCurDisabled")
                                );
                                xUpdateButton.setEnabled(false);
                                saveMemoryCheck.setEnabled(false);
                                saveMemoryCheck.setSelected(true);
                            }
                        } else {
                            // Equal
                            commentTextArea.setText(String.format(
                                    "%s\n\n%s", // Format string
                                    Common.getStr("Unit1.UpdateCodeActionDialog.Comment.NewEqCur"),
                                    Common.getStr("Unit1.UpdateCodeActionDialog.Comment.Warning")
                            ));
                        }
                    }
                }
            }
        }

        // Runs after all the branches above, so the final checkbox states come from the decision
        // object, except that a save-memory selection forced by a branch is kept.
        saveMemoryCheck.setSelected(saveMemoryCheck.isSelected() || decision.isSaveMemory());
        applyToAllCheck.setSelected(decision.isSaveDecision());
    }

    /**
     * Builds the dialog and shows it, then returns the decision field of that same instance. The
     * caller reads whatever the button handlers wrote, or the field's initial values if no button
     * was used.
     */
    public static UpdateCodeActionDialog.Decision execute(Window xOwner, int iDevice, int iCurrentBranch, int iCurrentSubBranch, int iCurrentRevision, McuFile xMcuFile, boolean newController) {
        UpdateCodeActionDialog xInstance = new UpdateCodeActionDialog(xOwner, iDevice, iCurrentBranch, iCurrentSubBranch, iCurrentRevision, xMcuFile, newController);
        xInstance.setVisible(true);
        return xInstance.decision;
    }

    /**
     * Update, Skip and Cancel All all copy both checkbox states in the same way. They differ only
     * in the updateCurrentDevice and cancelAll flags: true/false here, false/false for Skip, and
     * false/true for Cancel All.
     */
    void onUpdateClick() {
        decision.setSaveMemory(saveMemoryCheck.isSelected());
        decision.setSaveDecision(applyToAllCheck.isSelected());
        decision.setUpdateCurrentDevice(true);
        decision.setCancelAll(false);
        this.dispose();
    }

    void onSkipClick() {
        decision.setSaveMemory(saveMemoryCheck.isSelected());
        decision.setSaveDecision(applyToAllCheck.isSelected());
        decision.setUpdateCurrentDevice(false);
        decision.setCancelAll(false);
        this.dispose();
    }

    /**
     * Cancel All still records saveMemory and saveDecision from the checkboxes, so those values
     * reach the caller alongside the cancel flag.
     */
    void onCancelAllClick() {
        decision.setSaveMemory(saveMemoryCheck.isSelected());
        decision.setSaveDecision(applyToAllCheck.isSelected());
        decision.setUpdateCurrentDevice(false);
        decision.setCancelAll(true);
        this.dispose();
    }

    /**
     * For a branch that ControllerInfo reports as serial, the text is the branch name followed by
     * the board-variant name in parentheses. For any other branch, subBranchId is ignored and only
     * the branch name is shown.
     */
    private static String formatMCUDeviceName(int branchId, int subBranchId) {
        if (ControllerInfo.isSerialController(branchId)) {
            return String.format("%s (%s)", DevVar.branchToStr(branchId), BoardVariantInfo.getBoardVariantName(branchId, subBranchId));
        } else {
            return DevVar.branchToStr(branchId);
        }
    }
}
